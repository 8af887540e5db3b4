package unnamed;

/**
 * Implementations either transform a whole block using a round count, or transform a range of
 * bytes given by offset and length.
 */
public interface ByteTransform 
{
	/**
	 * <code>processBlock(rounds, dataOut, dataIn)</code>
	 * @param rounds
	 * @param dataOut
	 * @param dataIn
	 */
	public void processBlock(int rounds, byte[] dataOut, byte[] dataIn);
	/**
	 * Transforms <code>length</code> bytes of <code>in</code> starting at <code>offsetIn</code>
	 * and stores the result in <code>out</code> starting at <code>offsetOut</code>.
	 * @param in - the input
	 * @param offsetIn - the offset in the input array
	 * @param length - the length in the input array
	 * @param out - the output
	 * @param offsetOut - the offset in the output array
	 */
	public void processBytes(byte[] in, int offsetIn, int length, byte[] out, int offsetOut);
	public int getInputSize();
	public int getOutputSize();
}
