/*
 * Wraps one X.509 certificate. getInstance accepts an existing wrapper, DER bytes or an ASN.1
 * value. The constructor parses the bytes once with the platform factory. The getters then read
 * fields from the parsed X509Certificate, and the original bytes are kept for getEncoded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate, parsed by the platform's X.509 certificate factory.
 */
public class Certificate
{
    /**
     * These are the bytes exactly as passed in. getEncoded returns this same array, so a caller
     * that changes it also changes what later callers receive.
     */
    private final byte[] encoded;
    private final X509Certificate cert;

    /**
     * Parsing here makes a bad encoding fail at construction, so every getter works on a
     * certificate that has already been parsed.
     */
    private Certificate(byte[] encoded) throws Exception
    {
        this.encoded = encoded;
        this.cert = (X509Certificate)CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * @param obj the certificate as ASN.1 value ({@link Asn1Object}) or its DER bytes
     */
    public static Certificate getInstance(Object obj)
    {
        if (obj instanceof Certificate)
        {
            return (Certificate)obj;
        }
        try
        {
            // A null, or an object that is neither byte[] nor Asn1Object, fails inside this try
            // with a NullPointerException or ClassCastException. Every bad input therefore leaves
            // as IllegalArgumentException.
            return new Certificate(obj instanceof byte[] ? (byte[])obj : ((Asn1Object)obj).getEncoded());
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("not an X.509 certificate: " + e.getMessage());
        }
    }

    public byte[] getEncoded()
    {
        return encoded;
    }

    public AlgorithmId getSignatureAlgorithm()
    {
        return new AlgorithmId(cert.getSigAlgOID());
    }

    /** The to-be-signed part carries the subject; this class answers for it. */
    public Certificate getTbsCertificate()
    {
        return this;
    }

    public String getSubject()
    {
        return cert.getSubjectX500Principal().getName();
    }

    public String getIssuer()
    {
        return cert.getIssuerX500Principal().getName();
    }

    public String getVersion()
    {
        // getVersion counts from 1, so a v3 certificate gives "3".
        return String.valueOf(cert.getVersion());
    }

    public String getSerialNumber()
    {
        // The serial is lowercase hex with no prefix or padding, e.g. serial 255 gives "ff".
        return cert.getSerialNumber().toString(16);
    }

    public CertTime getStartDate()
    {
        return new CertTime(cert.getNotBefore());
    }

    public CertTime getEndDate()
    {
        return new CertTime(cert.getNotAfter());
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }
}
