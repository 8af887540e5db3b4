/*
 * Decides whether a server's certificate chain is accepted for a domain, returning null for
 * acceptance or a message text otherwise. Only the first certificate is examined. Its signature
 * algorithm must be a known one. A common name that differs from the domain needs the user's
 * confirmation, which is remembered per domain in a static table. A certificate whose digest
 * matches a stored one is accepted at once; otherwise the user is asked, and an accepted
 * certificate is stored under its common name. The store is loaded on first use into a static
 * field that every static helper goes through.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public class CertificateVerifier implements CertificateChecker
{
    /**
     * Maps a domain to the encoded certificate the user accepted despite a name mismatch; being
     * static, it is shared by all instances.
     */
    private static Hashtable acceptedCerts = new Hashtable(10);

    private static Logger log = Logger.getLogger(CertificateVerifier.class);

    private CommandSource taskManager;

    private static CertificateStore certStore = null;

    /**
     * True only when this domain has a cached certificate with the same digest as the given one; a
     * domain with no entry gives false.
     */
    private static boolean acceptCached(String domain, byte encodedCert[]) throws IOException
    {
        byte cachedCert[] = (byte[])acceptedCerts.get(domain);

        if (cachedCert == null)
        {
            return false;
        }

        if (digestsMatch(cachedCert, 0, cachedCert.length, encodedCert, 0, encodedCert.length))
        {
            if (log.isDebugEnabled())
            {
                log.debug("previously accepted cert.");
            }

            return true;
        }

        return false;
    }

    private static void cacheAccepted(String domain, byte encodedCert[])
    {
        // Hashtable does not accept null values, so a null certificate removes the domain's entry
        // instead.
        if (encodedCert != null)
        {
            acceptedCerts.put(domain, encodedCert);
        }
        else
        {
            acceptedCerts.remove(domain);
        }
    }

    public CertificateVerifier(CommandSource taskManager)
    {
        if (log.isTraceEnabled())
        {
            log.trace(getClass().getName() + " init");
        }

        this.taskManager = taskManager;
    }

    public String verifyCertificates(Certificate certChain[], String domain)
    throws IOException
    {
        // Any value of setting _29 other than 1 turns checking off and accepts every chain. This
        // lies outside the try, so an exception here reaches the caller.
        if (((Integer)App.getSetting("_29")).intValue() != 1)
        {
            if (log.isDebugEnabled())
            {
                log.debug("cert. verif. disabled");
            }

            return null;
         }

        // Every exception thrown in this try, including the IOExceptions and the CodedException
        // below, is caught at the end and returned as message 276.
        try
        {
            if (certChain == null || certChain.length == 0)
            {
                log.warn("no certificates available");

                throw new IOException("No certificate found!");
            }

            // Null entries only produce a warning; the checks that follow look at certChain[0]
            // alone.
            for (int i = 0; i < certChain.length; i++)
            {
                if (certChain[i] == null)
                {
                    log.warn("null certificate at pos: " + i);
                }
            }

            // The OIDs ending in 11, 12 and 13 share one name. Any other OID leaves sigAlgorithm
            // null and ends in the exception below; the name serves only that test.
            String sigAlgorithm = null;
            if (certChain[0].getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.2"))
            {
                sigAlgorithm = "md2WithRSAEncryption";
            }
            else
            {
                if (certChain[0].getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.4"))
                {
                    sigAlgorithm = "md5WithRSAEncryption";
                }
                else
                {
                    if (certChain[0].getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.5"))
                    {
                        sigAlgorithm = "sha-1WithRSAEncryption";
                    }
                    else if (certChain[0].getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.11")
                        || certChain[0].getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.12")
                        || certChain[0].getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.13"))
                    {
                        sigAlgorithm = "sha2WithRSAEncryption";
                    }
                }
            }

            if (sigAlgorithm == null)
            {
                log.warn("unknown signature algorithm: " + certChain[0].getSignatureAlgorithm().getObjectId().getId());

                throw new IOException("Unknown signature algorithm! " + certChain[0].getSignatureAlgorithm().getObjectId().getId());
            }

            // A task is required because both confirm prompts go through its manager.
            Task t = taskManager.getActiveTask();

            if (t == null)
            {
                log.warn("no task running, no certificate check expected");

                throw new IOException("no task running, no certificate check expected!");
            }

            StringBuffer reason = new StringBuffer();

            reason.append(Messages.get(171));
            reason.append("\n");
            reason.append(certificateDetails(certChain[0]));

            if (log.isDebugEnabled())
            {
                log.debug("cert count: " + certChain.length);
                log.debug("cert: " + certChain[0].getIssuer().toString());
            }

            byte encodedCert[] = certChain[0].getEncoded();

            String certCN = commonName(certChain[0]);

            // The comparison ignores case. A mismatch passes if the same certificate was accepted
            // for this domain before; otherwise it passes only after the user confirms, and the
            // certificate is then cached. A refusal throws CodedException 85, which the catch
            // turns into message 276.
            if (!certCN.equalsIgnoreCase(domain))
            {
                if (log.isWarnEnabled())
                {
                    log.warn("domain-target mismatch: " + certCN + "|" + domain);
                }

                if (!acceptCached(domain, encodedCert))
                {
                    if (!t.getManager().confirm(Messages.get(153),
                        "Certificate domain and target don't match.  Continue? \n" +
                        certificateDetails(certChain[0]), t))
                    {
                        throw new CodedException(85);
                    }
                    else
                    {
                        cacheAccepted(domain, encodedCert);
                    }
                }
            }

            // a certificate that is already in the store is accepted
            String[] certIds = listStoredNames();

            // Stored certificates are compared by digest. An identifier with no bytes behind it is
            // removed from the store and skipped.
            if (certIds != null)
            {
                for (int i = 0; i < certIds.length; i++)
                {
                    byte[] storedCert = loadCertBytes(certIds[i]);

                    if (storedCert == null)
                    {
                        log.warn("no such cert, removing entry: " + certIds[i]);
                        removeCertificate(certIds[i]);

                        continue;
                    }

                    if (digestsMatch(encodedCert, 0, encodedCert.length, storedCert, 0, storedCert.length))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("matching certificate: " + certIds[i]);
                        }

                        return null;
                    }
                }
            }

            // Reached only when no stored certificate matches. Acceptance stores the certificate,
            // so the loop above matches it next time; refusal returns message 275.
            boolean accept = t.getManager().confirm(Messages.get(153),
                reason.toString(), t);

            if (accept)
            {
                storeCertificate(certChain[0]);
            }

            if(accept){
                return null;
            }
            else{
                return Messages.get(275);
            }
        }
        catch (Exception e)
        {
            log.error("problem validating certificate ", e);

            return Messages.get(276);
        }
    }

    /**
     * Compares two byte ranges through their digests from ByteSink 1 rather than byte by byte,
     * finishing the one digest object once per range.
     */
    private static boolean digestsMatch(
        byte[] dig1Buf, int dig1Offset, int dig1Len,
        byte[] dig2Buf, int dig2Offset, int dig2Len)
    throws IOException
    {
        ByteSink dig = new ByteSink(1);
        byte[] digest1 = new byte[dig.getDigestSize()];
        byte[] digest2 = new byte[dig.getDigestSize()];

        dig.update(dig1Buf, dig1Offset, dig1Len);
        dig.doFinal(digest1, 0);
        dig.update(dig2Buf, dig2Offset, dig2Len);
        dig.doFinal(digest2, 0);

        return ArrayUtils.areEqual(digest1, digest2);
    }

    /**
     * Only the first call loads the store; later calls return at once because certStore is already
     * set.
     */
    public static final void loadStore() throws CodedException
    {
        if (certStore != null)
        {
            return;
        }

        certStore = App.services.getCertificateStore();

        certStore.load();

        if (log.isDebugEnabled())
        {
            log.debug("certificates loaded");
        }
    }

    /**
     * Returns null for an unknown identifier; bytes that fail to parse as a certificate become
     * CodedException 76.
     */
    public static final Certificate loadCertificate(String certIdentifier) throws CodedException
    {
        loadStore();

        try
        {
            byte[] certBytes = (byte[])certStore.get(certIdentifier);

            if (certBytes == null)
            {
                return null;
            }

            Asn1Object obj = Asn1Object.fromByteArray(certBytes);

            return Certificate.getInstance(obj);
        }
        catch (Exception ioe)
        {
            throw new CodedException(76, "failed to load certificate", ioe);
        }
    }

    public static final byte[] loadCertBytes(String certIdentifier) throws CodedException
    {
        loadStore();

        return (byte[])certStore.get(certIdentifier);
    }

    public static final String[] listStoredNames() throws CodedException
    {
        loadStore();

        return certStore.keys();
    }

    /**
     * Writes null under the identifier and saves the store; any failure, including loading,
     * becomes CodedException 76.
     */
    public static final void removeCertificate(String certIdentifier) throws CodedException
    {
        try
        {
            loadStore();

            certStore.put(certIdentifier, null);

            certStore.save();
        }
        catch (Exception e)
        {
            throw new CodedException(76, "failed to remove certificate: " + certIdentifier, e);
        }
    }

    /**
     * Takes the value after the first "CN=" in the subject's string form, up to a space, comma or
     * newline (character codes 32, 44 and 10). For "O=x, CN=abc, C=y" the value starts at 8 and
     * the loop breaks at the comma at 11, which gives "abc".
     */
    private static final String commonName(Certificate cert) throws CodedException
    {
        String commonName = null;

        String dname = cert.getTbsCertificate().getSubject().toString();

        int index = dname.indexOf("CN=");

        if (index < 0)
        {
            throw new CodedException(76, "failed to get CN from " + dname);
        }

        index += 3;

        int end = 0;

        for (int i = index; i < dname.length(); i++)
        {
            end = i;
            if (dname.charAt(i) == 32 || dname.charAt(i) == 44 || dname.charAt(i) == 10)
            {
                break;
            }
        }

        // When the loop reaches the last character without meeting a delimiter, end points at that
        // character, so it moves one past it to keep that character. "O=x, CN=abc" has length 11,
        // end becomes 11, and the value is again "abc".
        if (end == dname.length() - 1)
        {
            end++;
        }
    
        if (end < 0)
        {
            throw new CodedException(76, "failed to get CN from " + dname);
        }

        commonName = dname.substring(index, end);

        if (log.isDebugEnabled())
        {
            log.debug("CN: " + commonName);
        }

        return commonName;
    }

    /**
     * The common name is the store key, so a certificate with the same common name replaces the
     * stored one.
     */
    public static final void storeCertificate(Certificate cert)
    throws CodedException
    {
        loadStore();

        try
        {
            String certId = commonName(cert);

            certStore.put(certId, cert.getEncoded());

            certStore.save();
        }
        catch (Exception ioe)
        {
            throw new CodedException(76, "failed to store certificate", ioe);
        }
    }

    /**
     * Builds the text shown in prompts: the fingerprints, then a label line and a value line each
     * for version, serial number, start date, end date, issuer and signature algorithm.
     */
    public static final String certificateDetails(Certificate cert)
    {
        ArrayUtils arraysUtil = new ArrayUtils();

        StringBuffer detailedReason = new StringBuffer();

        // This mapping differs from the one in verifyCertificates: it knows the DSA OID but not
        // the three ending in 11 to 13. An unlisted OID leaves null, which StringBuffer appends as
        // the text null.
        String sigAlgorithm = null;
        if (cert.getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.2"))
        {
            sigAlgorithm = "md2WithRSAEncryption";
        }
        else
        if (cert.getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.4"))
        {
            sigAlgorithm = "md5WithRSAEncryption";
        }
        else
        if (cert.getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.1.5"))
        {
            sigAlgorithm = "sha-1WithRSAEncryption";
        }
        else
        if (cert.getSignatureAlgorithm().getObjectId().getId().equals("1.2.840.10040.4.3"))
        {
            sigAlgorithm = "id-dsa-with-sha1";
        }

        if (log.isDebugEnabled())
        {
            log.debug("signature algorithm: " + sigAlgorithm);
        }

        // A fingerprint failure is only logged, and the rest of the details are still built.
        try
        {
            detailedReason.append(arraysUtil.fingerprints(cert.getEncoded()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error("failed to get fingerprints!", e);
        }

        detailedReason.append(Messages.get(175));
        detailedReason.append("\n");
        detailedReason.append(cert.getVersion());
        detailedReason.append("\n");
        detailedReason.append(Messages.get(172));
        detailedReason.append("\n");
        detailedReason.append(cert.getSerialNumber());
        detailedReason.append("\n");
        detailedReason.append(Messages.get(176));
        detailedReason.append("\n");
        detailedReason.append(cert.getStartDate().getTime());
        detailedReason.append("\n");
        detailedReason.append(Messages.get(177));
        detailedReason.append("\n");
        detailedReason.append(cert.getEndDate().getTime());
        detailedReason.append("\n");
        detailedReason.append(Messages.get(174));
        detailedReason.append("\n");
        detailedReason.append(cert.getIssuer());
        detailedReason.append("\n");
        detailedReason.append(Messages.get(179));
        detailedReason.append("\n");
        detailedReason.append(sigAlgorithm);
        detailedReason.append("\n");

        return detailedReason.toString();
    }

}
