/*
 * Padding scheme contract: optional random source for padding bytes, then adding padding at an
 * offset and removing it.
 */
package unnamed;

/**
 * A block padding scheme.
 */
public interface PaddingMethod
{
    public void setParams(SeededRandom random) throws IllegalArgumentException;

    public int addPadding(byte[] in, int offset);

    public int removePadding(byte[] in) throws CipherTextException;
}
