/*
 * Prefixes a frame with a big-endian length and a padding-length byte, then appends random padding
 * so the frame ends on a block boundary.
 */
package unnamed;

public class FrameWriter
{
	private static SeededRandom paddingSource = App.services.getRandom();
	RawBuffer buffer;
	byte[] lengthBytes = new byte[4];

	/** Constructor.
	 * @param buf raw output buffer
	 */

	public FrameWriter (RawBuffer buf)
	{
		buffer = buf;
	}

	/** Resets frame contents. 
	 */

	public void reset ()
	{
		// Reserves five header bytes that writeHeader fills in.
		buffer.position = 5;
	}

	void writeHeader (int blockSize)
	{
		int pos = buffer.position;
		// Example: position 13, block size 8 gives 3, raised to 11; the length, 20, excludes the
		// four length bytes.
		int pad_len = -pos & (blockSize - 1);
		if (pad_len < blockSize) pad_len += blockSize;
		int len = pos + pad_len - 4;
      
		lengthBytes[0] = (byte) (len >>> 24);
		lengthBytes[1] = (byte) (len >>> 16);
		lengthBytes[2] = (byte) (len >>> 8);
		lengthBytes[3] = (byte) (len);
		System.arraycopy (lengthBytes, 0, buffer.data, 0, 4);
		buffer.data[4] = (byte) pad_len;

		synchronized (paddingSource) {
         paddingSource.nextBytes(buffer.data, buffer.position, pad_len);
      }

		buffer.advance (pad_len);
	}
}
