/*
 * Derives TLS key material into the caller's array, whose length decides how much is produced.
 * label turns ASCII text into bytes. prf XORs the P_MD5 and P_SHA1 streams keyed by the two halves
 * of the secret over label plus seed. legacyKeyBlock chains SHA-1 and MD5 rounds for SSL 3.0.
 */
package unnamed;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivation of TLS 1.0 (the PRF: P_MD5 xor P_SHA1) and of SSL 3.0 (the key block).
 */
public class KeyDerivation
{
    public static byte[] label(String s)
    {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
        {
            // Each char is cut to its low byte, so only text within ISO-8859-1 survives unchanged.
            b[i] = (byte)s.charAt(i);
        }
        return b;
    }

    /**
     * TLS 1.0 PRF(secret, label, seed) filling <code>out</code>.
     */
    public static void prf(byte[] secret, byte[] label, byte[] seed, byte[] out)
    {
        // The halves round up, so an odd-length secret shares its middle byte. For example, 5
        // bytes give s1 = bytes 0..2 and s2 = bytes 2..4.
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);

        byte[] ls = new byte[label.length + seed.length];
        System.arraycopy(label, 0, ls, 0, label.length);
        System.arraycopy(seed, 0, ls, label.length, seed.length);

        // P_SHA1 writes straight into out and P_MD5 into this scratch array; the loop below XORs
        // them together.
        byte[] prf = new byte[out.length];
        hmacHash("HmacMD5", s1, ls, prf);
        hmacHash("HmacSHA1", s2, ls, out);
        for (int i = 0; i < out.length; i++)
        {
            out[i] ^= prf[i];
        }
    }

    /** P_hash(secret, seed) filling <code>out</code>. */
    private static void hmacHash(String algorithm, byte[] secret, byte[] seed, byte[] out)
    {
        try
        {
            Mac mac = Mac.getInstance(algorithm);
            // An empty secret is replaced by a single zero byte, because SecretKeySpec rejects
            // empty keys.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
            byte[] a = seed;
            int pos = 0;
            while (pos < out.length)
            {
                // a starts as the seed. Each round computes A(i) = HMAC(A(i-1)) and outputs
                // HMAC(A(i) + seed); doFinal resets the Mac between steps.
                mac.update(a);
                a = mac.doFinal();
                mac.update(a);
                mac.update(seed);
                byte[] b = mac.doFinal();
                // The last block is cut to fit, e.g. 48 bytes from 20-byte SHA-1 blocks take 20,
                // 20 and 8.
                int n = Math.min(b.length, out.length - pos);
                System.arraycopy(b, 0, out, pos, n);
                pos += n;
            }
        }
        catch (Exception e)
        {
            throw new CipherSuiteException("no " + algorithm + ": " + e);
        }
    }

    /**
     * SSL 3.0 key block: MD5(secret + SHA1("A" + secret + server random + client random)) + ...
     */
    public static void legacyKeyBlock(byte[] secret, byte[] serverRandom, byte[] clientRandom, byte[] out)
    {
        ByteSink md5 = new ByteSink(0);
        ByteSink sha1 = new ByteSink(1);
        byte[] shaOut = new byte[sha1.getDigestSize()];
        byte[] md5Out = new byte[md5.getDigestSize()];
        int pos = 0;
        for (int i = 0; pos < out.length; i++)
        {
            // Round i uses i + 1 copies of the letter 'A' + i: "A", then "BB", then "CCC", and so
            // on.
            byte[] prefix = new byte[i + 1];
            for (int j = 0; j <= i; j++)
            {
                prefix[j] = (byte)('A' + i);
            }
            sha1.update(prefix, 0, prefix.length);
            sha1.update(secret, 0, secret.length);
            sha1.update(serverRandom, 0, serverRandom.length);
            sha1.update(clientRandom, 0, clientRandom.length);
            sha1.doFinal(shaOut, 0);
            md5.update(secret, 0, secret.length);
            md5.update(shaOut, 0, shaOut.length);
            md5.doFinal(md5Out, 0);
            // The final round is cut to the room left in out.
            int n = Math.min(md5Out.length, out.length - pos);
            System.arraycopy(md5Out, 0, out, pos, n);
            pos += n;
        }
    }
}
