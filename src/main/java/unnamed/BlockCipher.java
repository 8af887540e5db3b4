/*
 * Wraps a javax.crypto.Cipher named by a transformation string. init must run first: it creates
 * the cipher and sets the mode, key and IV. processBytes then feeds data, getOutputSize sizes
 * buffers, and doFinal finishes the operation. Padding failures come out as CipherTextException
 * and other JCE errors as CipherException.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A buffered block cipher over the platform's javax.crypto.Cipher.
 */
public class BlockCipher
{
    private final String algorithm;
    private final String transformation;
    /**
     * Null until init is called, and replaced on each init, so every init starts an operation with
     * fresh state.
     */
    private Cipher cipher;

    protected BlockCipher(String algorithm, String transformation)
    {
        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    public void init(boolean forEncryption, KeyParameter key)
    {
        try
        {
            cipher = Cipher.getInstance(transformation);
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key.getKey(), algorithm), new IvParameterSpec(new byte[cipher.getBlockSize()]));
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown transformation or a bad key length, becomes an
            // IllegalArgumentException carrying the cause's text.
            throw new IllegalArgumentException("cipher init failed: " + e);
        }
    }

    public int getOutputSize(int length)
    {
        return cipher.getOutputSize(length);
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws CipherException
    {
        try
        {
            // Returns the number of bytes written, which can be fewer than len because the cipher
            // holds back any incomplete block.
            return cipher.update(in, inOff, len, out, outOff);
        }
        catch (Exception e)
        {
            throw new CipherException(e.toString());
        }
    }

    public int doFinal(byte[] out, int outOff) throws CipherException
    {
        try
        {
            return cipher.doFinal(out, outOff);
        }
        catch (javax.crypto.BadPaddingException e)
        {
            // Bad padding on decryption is reported as its own exception type, separate from other
            // cipher errors.
            throw new CipherTextException("pad block corrupted");
        }
        catch (Exception e)
        {
            throw new CipherException(e.toString());
        }
    }
}
