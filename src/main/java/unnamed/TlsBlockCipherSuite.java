/*
 * Protects records with a block cipher plus a MAC. init expands the master secret and both randoms
 * into one key block and slices it into MAC keys, cipher keys and IVs for the write and read
 * directions, so init must run before encrypt or decrypt. encrypt appends the MAC and padding to
 * the data and encrypts the result in place, block by block, in the output buffer. decrypt
 * reverses this within the packet array, checks the padding and MAC, and then either copies the
 * plain data to the output or sends an alert and throws.
 */
package unnamed;

import java.io.IOException;

public class TlsBlockCipherSuite extends CipherPrimitive {
    private static Logger log = Logger.forClass(TlsBlockCipherSuite.class);
    private CipherEngine writeCipher;
    private CipherEngine readCipher;
    private ByteSink writeMac;
    private ByteSink readMac;
    private RecordMac writeHmac;
    private RecordMac readHmac;
    private int keyLength;
    private short version;
    private byte[] readMacBuffer = null;
    private byte[] writeMacBuffer = null;

    protected TlsBlockCipherSuite(CipherEngine writeCipher, CipherEngine readCipher, ByteSink writeMac,
            ByteSink readMac, int keyLength, short version) {
        this.writeCipher = writeCipher;
        this.readCipher = readCipher;
        this.writeMac = writeMac;
        this.readMac = readMac;
        this.keyLength = keyLength;
        this.version = version;
    }

    protected void init(int protocol, byte[] masterSecret, byte[] clientRandom, byte[] serverRandom) {
        // Sized for two cipher keys, two MAC keys and two IVs; for example, 16-byte keys, a
        // 20-byte digest and 16-byte blocks give 104 bytes.
        byte[] keyblock = new byte[2 * keyLength + 2 * writeMac.getDigestSize() + 2 * writeCipher.getBlockSize()];
        // random holds serverRandom followed by clientRandom.
        byte[] random = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, random, serverRandom.length, clientRandom.length);
        System.arraycopy(serverRandom, 0, random, 0, serverRandom.length);

        // Protocol 1 uses the labelled PRF over the joined randoms; any other value takes the
        // legacy derivation, which receives the two randoms separately.
        if (protocol == 1) {
            KeyDerivation.prf(masterSecret, KeyDerivation.label("key expansion"), random, keyblock);
        } else {
            KeyDerivation.legacyKeyBlock(masterSecret, serverRandom, clientRandom, keyblock);
        }

        // The key block is read in this order: write MAC key, read MAC key, write key, read key,
        // write IV, read IV.
        int pos = 0;
        this.writeHmac = new RecordMac(protocol, this.writeMac, keyblock, pos, this.writeMac.getDigestSize());
        pos = pos + this.writeMac.getDigestSize();
        this.readHmac = new RecordMac(protocol, this.readMac, keyblock, pos, this.readMac.getDigestSize());
        pos = pos + this.readMac.getDigestSize();
        // The write IV sits after both keys, at pos plus twice keyLength.
        initCipher(true, this.writeCipher, keyblock, keyLength, pos, keyLength * 2 + pos);
        pos = pos + keyLength;
        // The read IV starts one block after the write IV.
        initCipher(false, this.readCipher, keyblock, keyLength, pos , keyLength + pos
                + this.readCipher.getBlockSize());

        // The MAC buffers are allocated once here and reused for every record.
        this.writeMacBuffer = new byte[this.writeHmac.getSize()];
        this.readMacBuffer = new byte[this.readHmac.getSize()];
    }

    private void initCipher(boolean forEncryption, CipherEngine cipher, byte keyblock[], int keyBytes, 
            int keyPos, int ivPos) {
        KeyParameter key = new KeyParameter(keyblock, keyPos, keyBytes);

        cipher.init(forEncryption, new KeyWithIv(key, keyblock, ivPos, cipher.getBlockSize()));
    }

    protected void encrypt(short type, byte[] data, int dataStart, int dataLength, ByteBuf out, int start) {

        int blocksize = this.writeCipher.getBlockSize();
        // Pads so that the data, MAC and padding-length byte fill whole blocks. For example, with
        // block 16, data 10 and MAC 20, 31 % 16 = 15, so padding is 1 and length is 32. When that
        // sum is already a multiple of the block size, a full block of padding is added.
        int paddingLength = blocksize - (dataLength + this.writeHmac.getSize() + 1) % blocksize;
        int length = dataLength + this.writeHmac.getSize() + paddingLength + 1;

        out.setSize(start + length);

        System.arraycopy(data, dataStart, out.getBuffer(), start, dataLength);
        // The MAC is computed from the record type and the plain data.
        this.writeHmac.calculate(type, data, dataStart, dataLength, this.writeMacBuffer);

        System.arraycopy(this.writeMacBuffer, 0, out.getBuffer(), dataLength + start, this.writeMacBuffer.length);
        int top = dataLength + this.writeMacBuffer.length + start;

        // Writes paddingLength+1 bytes, each equal to paddingLength; the last one serves as the
        // length byte.
        for (int i = 0; i <= paddingLength; i++)
            out.getBuffer()[i + top] = (byte) paddingLength;

        int max = length + start;
        // Since length is a multiple of blocksize, every step encrypts one full block in place.
        for (int encryptPos = start; encryptPos < max; encryptPos += blocksize)
            this.writeCipher.processBlock(out.getBuffer(), encryptPos, out.getBuffer(), encryptPos);
    }

    protected void decrypt(short type, byte[] packet, int dataStart, int dataLength, AlertChannel als, ByteBuf out)
            throws IOException {
        int blocksize = this.readCipher.getBlockSize();
        boolean error = false;

        //Decrypt
        for (int offset = 0; offset < dataLength; offset += blocksize)
            this.readCipher.processBlock(packet, offset + dataStart, packet, offset + dataStart);

        // The last decrypted byte gives the padding length. If the MAC, padding and length byte
        // cannot fit, error is set and padding is treated as 0.
        int paddingLength = packet[dataStart + dataLength - 1] & 0xff;
        if (dataLength - this.readHmac.getSize() - 1 - paddingLength < 0) {
            error = true;
            paddingLength = 0;
            if (log.isDebugEnabled()) log.debug("wrong padding negative");
        } else if (als.getProtocol() == 1) {
            for (int i = 0; i <= paddingLength; i++)
                if ((packet[dataStart + dataLength - 1 - i] & 0xff) != paddingLength) {
                    error = true;
                    if (log.isDebugEnabled()) log.debug("wrong padding");
                }
        }

        // For example, with 32 bytes, MAC 20 and padding 1, 32-20-1-1 = 10 data bytes, with the
        // received MAC at offsets 10 to 29.
        int userDataLength = dataLength - this.readHmac.getSize() - paddingLength - 1;
        if (userDataLength >= 0) {
            this.readHmac.calculate(type, packet, dataStart, userDataLength, this.readMacBuffer);
            for (int i = 0; i < this.readMacBuffer.length; i++) {
                if (packet[dataStart + userDataLength + i] != this.readMacBuffer[i]) {
                    error = true;
                    if (log.isDebugEnabled()) log.debug("wrong mac");
                }
            }
        } else {
            error = true;
        }

        // Padding and MAC failures end the same way: alert (2, 20) is sent, then an IOException is
        // thrown.
        if (error) {
            als.sendAlert((short) 2, (short) 20);
            throw new IOException("bad record mac");
        }
        // The output is cleared and then receives only the data bytes.
        out.ensureCapacity(userDataLength);
        out.reset();
        out.write(packet, dataStart, userDataLength);
    }

    protected short getVersion() {
        return this.version;
    }

}
