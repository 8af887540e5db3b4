package unnamed;

import java.io.IOException;

/**
 * Base class of the cipher and MAC primitives.
 */
abstract public class CipherPrimitive
{
    /**
     * Authenticator type id.
     */
	protected abstract short getAlgorithm();

    /**
     * Calculates the MAC for the given data using the implemented algorithm
     * @param what  to compute
     * @param dataBlob array holding the data
     * @param tagBlob filled with the MAC
     */
    protected abstract void computeTag(int what, byte[] dataBlob, byte[] tagBlob, byte[] autoGetOfDataOffsetPlusDataLength);
   
    /**
     * Runs an encrypt/decrypt operation on a buffer.
     */
    protected abstract void updateBlock(short doWhat, byte[] dataBlob, final int dataOffset,
                                        final int dataLength, final ByteBuf dataBlobOUT,
                                        final int dataOffsetOUT
                                       );

    /**
     * Runs an encrypt/decrypt operation on the given buffer and writes the result to a stream.
     */
    protected abstract void updateStream(short doWhat, byte[] dataBlob, final int dataOffset,
                                         final int dataLength, final AlertChannel dataBlobOUT,
                                         ByteBuf buffer
                                        ) throws IOException;
}
