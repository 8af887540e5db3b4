/*
 * Passes records through unchanged. encrypt and decrypt only copy bytes, getVersion returns 0, and
 * init always throws CipherSuiteException.
 */
package unnamed;

public class TlsNullCipherSuite extends CipherPrimitive {

    protected void init(int protocol, byte[] masterSecret, byte[] clientRandom, byte[] serverRandom) {
        throw new CipherSuiteException("Sorry, init of TLS_NULL_WITH_NULL_NULL is forbidden");
    }

    protected void encrypt(short type, byte[] data, int dataStart, int dataLength, ByteBuf out, int start) {
        out.ensureCapacity(dataLength + start);
        // The size is set to start first, so the data lands right after the first start bytes
        // already in out.
        out.setSize(start);
        out.write(data, dataStart, dataLength);
    }

    protected void decrypt(short type, byte[] packet, int dataStart, int dataLength, AlertChannel als, ByteBuf out) {
        out.ensureCapacity(dataLength);
        out.reset();
        out.write(packet, dataStart, dataLength);
    }

    protected short getVersion() {
        return 0;
    }

}
