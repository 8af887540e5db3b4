package listeners;

/** Told the user's answer about a certificate. */
public class CertificateListener
{
}
