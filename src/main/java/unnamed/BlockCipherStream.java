/*
 * Encrypts and decrypts byte ranges with a 32-byte key stretched from a password, using CBC over a
 * padded AES engine. encrypt puts 16 random bytes ahead of the data before the blocks are
 * processed, and decrypt removes those 16 bytes afterwards, so each undoes the other. Both set the
 * direction on the one shared cipher and then pass through processBlocks. The hash-prefix pair
 * works in the same way: prependHashPrefix puts a digest of the data at its head, and
 * stripHashPrefix checks that digest and drops it.
 */
package unnamed;

public class BlockCipherStream implements BlockTransform
{
    private KeyParameter key = null;

    private BlockCipher cipher = null;

    /**
     * Static, so every instance draws its prefix bytes from the same application random source.
     */
    private static final SeededRandom random = App.services.getRandom();

    public BlockCipherStream(byte keyData[])
    {
        // A null or empty password leaves key and cipher null.
        if (keyData == null || keyData.length == 0)
        {
            return;
        }

        //convert the password to an array of 32 bytes
        //by copying and concatenating the password into
        //an array.

        byte[] bytes = new byte[32];

        int remaining = bytes.length;
        int offset = 0;

        // Copies the password again and again until all 32 bytes are filled, cutting the last copy
        // to the space left. A 10-byte password is copied at offsets 0, 10, 20 and 30, the last
        // copy taking 2 bytes, while remaining goes 32, 22, 12, 2, -8. A password of 32 bytes or
        // more gives just its first 32 bytes.
        while (remaining > 0)
        {
            System.arraycopy(keyData, 0, bytes, offset, Math.min(keyData.length, bytes.length - offset));
            offset += keyData.length;
            remaining = remaining - keyData.length;
        }

        key = new KeyParameter(bytes);

        cipher = new CbcBlockCipher(new PaddingCipher(new AesEngine()));
    }

    public byte[] encrypt(byte[] data, int offset, int length) throws CipherException
    {
        if (data == null || data.length == 0)
        {
            return new byte[0];
        }

        // init runs on each call because the same cipher object serves both directions.
        cipher.init(true, key);

        byte[] input = new byte[length + 16];

        // The random bytes fill the first block, so through the CBC chaining they change every
        // ciphertext block even when the same data is encrypted twice.
        random.nextBytes(input, 0, 16);

        System.arraycopy(data, offset, input, 16, length);

        return processBlocks(input, 0, input.length);
    }

    public byte[] decrypt(byte[] data, int offset, int length) throws CipherException
    {
        if (data == null || data.length == 0)
        {
            return new byte[0];
        }

        cipher.init(false, key);

        byte[] result = processBlocks(data, offset, length);

        // The whole plaintext, random prefix included, goes back into the shared generator as seed
        // material.
        App.services.getRandom().addSeedMaterial(result);

        // Drops the 16-byte prefix, so the decrypted data must be at least 16 bytes long.
        byte[] newresult = new byte[result.length - 16];
        System.arraycopy(result, 16, newresult, 0, newresult.length);
        
        return newresult;
    }

    private byte[] processBlocks(byte inbuf[], int inOff, int inLen) throws CipherException
    {
        // The reported output size serves as an upper bound; when processBytes and doFinal
        // together write fewer bytes, the buffer is trimmed to the count actually written.
        int outBufLen = cipher.getOutputSize(inLen);
        byte outBuf[] = new byte[outBufLen];

        int out = cipher.processBytes(inbuf, inOff, inLen, outBuf, 0);
        out += cipher.doFinal(outBuf, out);

        if (out < outBufLen)
        {
            byte data[] = new byte[out];
            System.arraycopy(outBuf, 0, data, 0, data.length);

            outBuf = data;
        }

        return outBuf;
    }

	public final byte[] stripHashPrefix(byte data[])
		throws CodedException
	{
		ByteSink hash = new ByteSink(0);
		// Hashes everything after the first digest-size bytes; the result must equal those first
		// bytes exactly, or CodedException 136 is thrown. data must be at least one digest long.
		hash.update(data, hash.getDigestSize(), data.length - hash.getDigestSize());

		byte[] digest = new byte[hash.getDigestSize()];
		hash.doFinal(digest, 0);

		for(int x = 0; x < hash.getDigestSize(); x++)
		{
			if(digest[x] != data[x])
			{
				throw new CodedException(136);
			}
		}

		byte[] newresult = new byte[data.length - hash.getDigestSize()];
		System.arraycopy(data, hash.getDigestSize(), newresult, 0, newresult.length);

		return newresult;
	}

	public final byte[] prependHashPrefix(byte data[], int offset, int length)
	{
		ByteSink hash = new ByteSink(0);
		byte[] prefixed = new byte[length + hash.getDigestSize()];

		// doFinal writes the digest straight into the head of prefixed, and the data follows it,
		// which is the layout stripHashPrefix expects.
		hash.update(data, offset, length); //put the prefix/hash at the head
		hash.doFinal(prefixed, 0);

		System.arraycopy(data, offset, prefixed, hash.getDigestSize(), length); //now append the original data

		return prefixed;
	}
}
