/*
 * Encrypts or decrypts one block per call with a JCE CBC cipher and no padding. init must run
 * before processBlock. The same Cipher object keeps running, so each block continues the chain
 * from the block before it.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher in CBC mode for TLS records ("AES" or "DESede"); the chaining
 * state goes on from one record to the next.
 */
public class CipherEngine
{
    private final String algorithm;
    private final int blockSize;
    private Cipher cipher;

    public CipherEngine(String algorithm)
    {
        this.algorithm = algorithm;
        // Any name other than "AES" is treated as an 8-byte-block cipher, such as DESede.
        this.blockSize = "AES".equals(algorithm) ? 16 : 8;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public void init(boolean forEncryption, KeyWithIv params)
    {
        try
        {
            // Each init builds a fresh Cipher, which restarts the chain from the given IV.
            cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(params.getKey().getKey(), algorithm), new IvParameterSpec(params.getIV()));
        }
        catch (Exception e)
        {
            throw new CipherSuiteException("cipher init failed: " + e);
        }
    }

    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try
        {
            // Always feeds exactly blockSize bytes from inOff and writes that many at outOff. Both
            // arrays must have room for a whole block.
            cipher.update(in, inOff, blockSize, out, outOff);
        }
        catch (Exception e)
        {
            throw new CipherSuiteException("cipher failed: " + e);
        }
    }
}
