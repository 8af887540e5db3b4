package unnamed;

/**
 * The PKCS7 padding scheme. Adds padding to increase size of the data to n * block size. Each
 * padded byte will contain the number of bytes needed to pad data. For instance if 5 bytes of padding
 * is needed to increase data to the next 16 bytes block, 5 will be written
 * as a byte value into 5
 * newly appended byte positions. This ensures proper removal of padding.
 *
 */
public class PaddingScheme implements PaddingMethod
{
    /** 
     * Construct object of PKCS7 padding scheme. 
     */
    public PaddingScheme()
    {
    }

    /**
     * Takes no parameters, and the random source is ignored.
     */
    public void setParams( SeededRandom random ) throws IllegalArgumentException { }

    /**
     * Add padding to the block passed in.
     *
     * @param in      the block to pad.
     * @param offset  offset in block to start padding from.
     * @return        the number of bytes added to padding.
     */
    public int addPadding(
        byte[]  in,
        int     offset)
    {
        // The pad byte equals the number of bytes filled. For example, a 16-byte block with offset
        // 11 gets five bytes of value 5. An offset equal to the length writes nothing and returns
        // 0.
        byte    code = (byte)(in.length - offset);

        while (offset < in.length)
        {
            in[offset] = code;
            offset++;
        }

        return code;
    }

    /**
     * Return the number of padding bytes added at the end of the block.
     *
     * @param in   the padded block we are checking.
     * @return     the value of the padding.
     * @throws CipherTextException if the padding is corrupted.
     */
    public int removePadding(
        byte[]  in)
		throws CipherTextException
    {
        // The last byte gives the count, and each of the last count bytes must equal it. A count
        // of 0 passes and returns 0.
        int count = (int)in[in.length - 1] & 0xff;

        if (count > in.length)
        {
        	throw new CipherTextException("pad block corrupted");
        }
        
        for (int i = 1; i <= count; i++)
        {
            if (in[in.length - i] != count)
            {
            	throw new CipherTextException("pad block corrupted");
            }
        }

        return count;
    }
}
