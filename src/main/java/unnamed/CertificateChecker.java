package unnamed;

import java.io.IOException;

/**
 * Decides whether the certificates a server shows are accepted.
 */
public interface CertificateChecker
{
    /**
     * @return null to accept, otherwise the message why they are refused
     */
    public String verifyCertificates(Certificate[] chain, String domain) throws IOException;
}
