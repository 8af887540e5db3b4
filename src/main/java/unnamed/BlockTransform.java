package unnamed;

/**
 * Encrypts and decrypts byte blocks of stored data.
 */
public interface BlockTransform
{
    public byte[] encrypt(byte[] data, int offset, int length) throws CipherException;

    public byte[] decrypt(byte[] data, int offset, int length) throws CipherException;
}
