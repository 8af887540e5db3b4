/*
 * Keeps its own copy of raw key bytes, taken from a whole array or from a slice of one.
 */
package unnamed;

/**
 * A secret key (the raw key bytes).
 */
public class KeyParameter
{
    private final byte[] key;

    public KeyParameter(byte[] key)
    {
        this(key, 0, key.length);
    }

    public KeyParameter(byte[] key, int offset, int length)
    {
        this.key = new byte[length];
        System.arraycopy(key, offset, this.key, 0, length);
    }

    public byte[] getKey()
    {
        // Returns the internal copy itself, so writes through it alter the stored key.
        return key;
    }
}
