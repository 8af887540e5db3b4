/*
 * Wraps a byte array as an encodable value. writeTo emits the bytes through DerWriter with tag 10,
 * and equality compares contents byte by byte. The hash is derived from the same bytes, so equal
 * contents give equal hashes.
 */
package unnamed;

import java.io.IOException;

public class DerOctetString extends Asn1Object {

    byte[] data;

    public DerOctetString(byte[] data) {
        this.data = data;
    }

    public BigInteger toBigInteger() {
        return new BigInteger(data);
    }

    void writeTo(DerWriter derOut) throws IOException {
        derOut.writeEncoded(10, data);
    }

    boolean asn1Equals(Key o) {
        if (!(o instanceof DerOctetString)) {
            return false;
        }

        DerOctetString other = (DerOctetString) o;

        if (data.length != other.data.length) {
            return false;
        }

        for (int i = 0; i != data.length; i++) {
            if (data[i] != other.data[i]) {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {
        return toBigInteger().hashCode();
    }
}
