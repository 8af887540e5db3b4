package unnamed;

import java.io.IOException;

/**
 * Base class of the cipher and MAC primitives.
 */
abstract public class CipherPrimitive
{
    /**
     * Protocol version id (1 = TLS 1.0, 0 for the null suite).
     */
	protected abstract short getVersion();

    /**
     * Derives the MAC secrets, keys and IVs from the master secret and the randoms.
     * @param protocol 1 = TLS 1.0, otherwise SSL 3.0
     * @param masterSecret the master secret
     * @param clientRandom the client's random
     * @param serverRandom the server's random
     */
    protected abstract void init(int protocol, byte[] masterSecret, byte[] clientRandom, byte[] serverRandom);
   
    /**
     * Protects a record's data (MAC, padding, encryption) into a buffer.
     */
    protected abstract void encrypt(short type, byte[] data, final int dataOffset,
                                        final int dataLength, final ByteBuf out,
                                        final int outOffset
                                       );

    /**
     * Decrypts and checks a received record's data and writes the plain data to a buffer;
     * a bad record is reported to the channel with an alert.
     */
    protected abstract void decrypt(short type, byte[] data, final int dataOffset,
                                         final int dataLength, final AlertChannel channel,
                                         ByteBuf out
                                        ) throws IOException;
}
