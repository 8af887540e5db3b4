package unnamed;

/**
 * A key with the initialisation vector for a chained block cipher.
 */
public class KeyWithIv
{
    private final KeyParameter key;
    private final byte[] iv;

    public KeyWithIv(KeyParameter key, byte[] iv, int offset, int length)
    {
        this.key = key;
        this.iv = new byte[length];
        System.arraycopy(iv, offset, this.iv, 0, length);
    }

    public KeyParameter getKey()
    {
        return key;
    }

    public byte[] getIV()
    {
        return iv;
    }
}
