/*
 * Runs a TLS 1.0 client over a plain input/output stream pair. connect must finish before the
 * application streams are used: it exchanges hellos, reads the server's certificates, sends an
 * RSA-encrypted pre-master secret, switches the write side to the negotiated block suite, and
 * checks the server's Finished message. Every incoming record passes through readRecord, which
 * decrypts into the shared plain buffer, appends handshake bytes to handshakeBuf and swaps the
 * read suite on ChangeCipherSpec. Afterwards, the application input stream drains plain via fill,
 * the output stream sends records through writeRecord, and close sends close_notify once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.crypto.Cipher;

/**
 * The TLS 1.0 client protocol handler: record layer, handshake (RSA key exchange,
 * CBC-SHA suites), alerts, and the application data streams over a plain stream pair.
 */
public class AlertChannel
{
    private static final Logger log = Logger.forClass(AlertChannel.class);

    static final short CHANGE_CIPHER_SPEC = 20;
    static final short ALERT = 21;
    static final short HANDSHAKE = 22;
    static final short APPLICATION_DATA = 23;

    private static final int MAX_FRAGMENT = 16384;

    /** offered suites: AES128-SHA, AES256-SHA, DES-CBC3-SHA, and the renegotiation SCSV */
    private static final int[] SUITES = { 0x002F, 0x0035, 0x000A, 0x00FF };

    private final InputStream in;
    private final OutputStream out;

    /**
     * Both directions start with the null suite, so the hello messages go out and come in
     * unencrypted until each side's ChangeCipherSpec.
     */
    private CipherPrimitive readSuite = new TlsNullCipherSuite();
    private CipherPrimitive writeSuite = readSuite;
    /**
     * Set only after the client Finished is sent; readRecord moves it into readSuite when the
     * server's ChangeCipherSpec arrives, and rejects a ChangeCipherSpec while it is null.
     */
    private CipherPrimitive pendingSuite = null;
    private int readBlockSize = 0;
    private int pendingBlockSize = 0;

    /**
     * Both buffers leave 512 bytes above the largest fragment, room for the 5-byte header plus MAC
     * and padding added by encryption.
     */
    private final ByteBuf record = new ByteBuf(MAX_FRAGMENT + 512);
    private final ByteBuf plain = new ByteBuf(MAX_FRAGMENT + 512);
    private int plainPos = 0;

    private byte[] handshakeBuf = new byte[0];
    /**
     * Every handshake message sent or received, except HelloRequest, is appended here;
     * finishedData hashes it.
     */
    private final ByteArrayOutputStream handshakeLog = new ByteArrayOutputStream();

    private boolean closed = false;
    private boolean closeSent = false;
    private boolean failed = false;

    private InputStream appIn;
    private OutputStream appOut;

    public AlertChannel(InputStream in, OutputStream out)
    {
        this.in = in;
        this.out = out;
    }

    /** 1 = TLS 1.0 */
    public int getProtocol()
    {
        return 1;
    }

    /**
     * Runs the handshake.
     *
     * @param checker decides on the server's certificates (null accepts them)
     * @param host the host name the certificate is checked against
     * @throws IOException on failure; a refused certificate gives the checker's message
     */
    public void connect(CertificateChecker checker, String host) throws IOException
    {
        // Falls back to a fresh SeededRandom when no application services are registered.
        SeededRandom random = App.services != null ? App.services.getRandom() : new SeededRandom();

        byte[] clientRandom = new byte[32];
        // Bytes 4 to 31 are random; bytes 0 to 3 get the current Unix time in seconds, big-endian,
        // e.g. t = 0x5F000000 gives 5F 00 00 00.
        random.nextBytes(clientRandom, 4, 28);
        long t = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++)
        {
            clientRandom[i] = (byte)(t >> (24 - 8 * i));
        }

        // ClientHello
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(3);
        hello.write(1);
        hello.write(clientRandom, 0, 32);
        // An empty session id, then the two-byte length of the suite list (high byte 0, low byte 8
        // for four suites).
        hello.write(0);
        hello.write(0);
        hello.write(SUITES.length * 2);
        for (int i = 0; i < SUITES.length; i++)
        {
            hello.write(SUITES[i] >> 8);
            hello.write(SUITES[i]);
        }
        // One compression method, the null method.
        hello.write(1);
        hello.write(0);
        writeHandshake(1, hello.toByteArray());
        out.flush();

        // ServerHello
        byte[] msg = readHandshake();
        if (msg[0] != 2 || msg.length < 4 + 38)
        {
            throw fail(10, "ServerHello expected");
        }
        if (msg[4] != 3 || msg[5] != 1)
        {
            throw fail(70, "server wants protocol " + msg[4] + "." + msg[5] + ", only TLS 1.0 is supported");
        }
        byte[] serverRandom = new byte[32];
        System.arraycopy(msg, 6, serverRandom, 0, 32);
        // The session id length sits at index 38 after type, length, version and random; with a
        // 32-byte id, pos = 38 + 32 + 1 = 71, the suite is at 71–72 and compression at 73.
        int pos = 38 + (msg[38] & 0xff) + 1;
        int suite = ((msg[pos] & 0xff) << 8) | (msg[pos + 1] & 0xff);
        if (msg[pos + 2] != 0)
        {
            throw fail(47, "compression not supported");
        }
        String algorithm;
        int keySize;
        switch (suite)
        {
            case 0x002F: algorithm = "AES"; keySize = 16; break;
            case 0x0035: algorithm = "AES"; keySize = 32; break;
            case 0x000A: algorithm = "DESede"; keySize = 24; break;
            default: throw fail(47, "server chose unsupported cipher suite " + Integer.toHexString(suite));
        }
        if (log.isDebugEnabled())
        {
            log.debug("TLS 1.0 suite " + Integer.toHexString(suite));
        }

        // Certificate, CertificateRequest, ServerHelloDone
        Certificate[] chain = null;
        boolean certificateRequested = false;
        // Reads until ServerHelloDone, keeping the last Certificate message and noting a
        // CertificateRequest.
        while (true)
        {
            msg = readHandshake();
            if (msg[0] == 11)
            {
                chain = readCertificates(msg);
            }
            else if (msg[0] == 13)
            {
                certificateRequested = true;
            }
            else if (msg[0] == 14)
            {
                break;
            }
            else
            {
                throw fail(10, "unexpected handshake message " + msg[0]);
            }
        }
        if (chain == null || chain.length == 0)
        {
            throw fail(10, "server sent no certificate");
        }
        if (checker != null)
        {
            String refused = checker.verifyCertificates(chain, host);
            if (refused != null)
            {
                throw fail(42, refused);
            }
        }
        if (certificateRequested)
        {
            // The client has no certificate to offer, so it answers a request with an empty list
            // (three zero length bytes).
            writeHandshake(11, new byte[3]);
        }

        // ClientKeyExchange
        byte[] preMasterSecret = new byte[48];
        random.nextBytes(preMasterSecret, 2, 46);
        // The pre-master secret starts with the offered version 3.1, followed by 46 random bytes.
        preMasterSecret[0] = 3;
        preMasterSecret[1] = 1;
        byte[] encrypted;
        try
        {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, chain[0].getPublicKey());
            encrypted = rsa.doFinal(preMasterSecret);
        }
        catch (Exception e)
        {
            throw fail(80, "RSA key exchange failed: " + e);
        }
        // The encrypted secret gets a two-byte length prefix.
        byte[] kx = new byte[encrypted.length + 2];
        kx[0] = (byte)(encrypted.length >> 8);
        kx[1] = (byte)encrypted.length;
        System.arraycopy(encrypted, 0, kx, 2, encrypted.length);
        writeHandshake(16, kx);

        // The master secret is derived from the client random followed by the server random, in
        // that order.
        byte[] randoms = new byte[64];
        System.arraycopy(clientRandom, 0, randoms, 0, 32);
        System.arraycopy(serverRandom, 0, randoms, 32, 32);
        byte[] masterSecret = new byte[48];
        KeyDerivation.prf(preMasterSecret, KeyDerivation.label("master secret"), randoms, masterSecret);

        TlsBlockCipherSuite cipherSuite = new TlsBlockCipherSuite(new CipherEngine(algorithm), new CipherEngine(algorithm),
            new ByteSink(1), new ByteSink(1), keySize, (short)1);
        cipherSuite.init(1, masterSecret, clientRandom, serverRandom);

        // ChangeCipherSpec, Finished
        writeRecord(CHANGE_CIPHER_SPEC, new byte[] { 1 }, 0, 1);
        // Only records after the ChangeCipherSpec are encrypted, so the write suite changes
        // between the two writes.
        writeSuite = cipherSuite;
        writeHandshake(20, finishedData(masterSecret, "client finished"));
        out.flush();

        pendingSuite = cipherSuite;
        pendingBlockSize = "AES".equals(algorithm) ? 16 : 8;
        // Computed here, after the client Finished entered the log and before the server's
        // Finished is read, so the hash covers exactly the messages the server hashes.
        byte[] expected = finishedData(masterSecret, "server finished");
        msg = readHandshake();
        // readSuite still differs from cipherSuite if the server's Finished came before its
        // ChangeCipherSpec; length 16 is the 4-byte header plus 12 verify bytes.
        if (readSuite != cipherSuite || msg[0] != 20 || msg.length != 16)
        {
            throw fail(10, "Finished expected");
        }
        for (int i = 0; i < 12; i++)
        {
            if (msg[4 + i] != expected[i])
            {
                throw fail(51, "server Finished does not verify");
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("TLS handshake done");
        }
    }

    private Certificate[] readCertificates(byte[] msg) throws IOException
    {
        java.util.Vector certs = new java.util.Vector();
        // Skips the 4-byte message header and the 3-byte length of the whole list; each entry is
        // then a 3-byte length and that many DER bytes, and parsing stops once fewer than 3 bytes
        // remain.
        int pos = 7;
        while (pos + 3 <= msg.length)
        {
            int len = ((msg[pos] & 0xff) << 16) | ((msg[pos + 1] & 0xff) << 8) | (msg[pos + 2] & 0xff);
            pos += 3;
            if (pos + len > msg.length)
            {
                throw fail(50, "bad Certificate message");
            }
            byte[] der = new byte[len];
            System.arraycopy(msg, pos, der, 0, len);
            pos += len;
            try
            {
                certs.addElement(Certificate.getInstance(Asn1Object.fromByteArray(der)));
            }
            catch (IllegalArgumentException e)
            {
                throw fail(42, e.getMessage());
            }
        }
        Certificate[] chain = new Certificate[certs.size()];
        certs.copyInto(chain);
        return chain;
    }

    private byte[] finishedData(byte[] masterSecret, String label)
    {
        // Hashes the logged messages with MD5 and SHA-1, concatenates the two digests and runs
        // them through the PRF with the master secret and label to get 12 bytes.
        byte[] messages = handshakeLog.toByteArray();
        ByteSink md5 = new ByteSink(0);
        ByteSink sha1 = new ByteSink(1);
        byte[] hashes = new byte[md5.getDigestSize() + sha1.getDigestSize()];
        md5.update(messages, 0, messages.length);
        md5.doFinal(hashes, 0);
        sha1.update(messages, 0, messages.length);
        sha1.doFinal(hashes, md5.getDigestSize());
        byte[] verify = new byte[12];
        KeyDerivation.prf(masterSecret, KeyDerivation.label(label), hashes, verify);
        return verify;
    }

    /**
     * Sends a fatal alert if possible, ignoring write errors, and returns the exception for the
     * caller to throw.
     */
    private IOException fail(int description, String message)
    {
        log.warn("TLS failure: " + message);
        try
        {
            sendAlert((short)2, (short)description);
        }
        catch (IOException ignored)
        {
        }
        return new IOException(message);
    }

    public void sendAlert(short level, short description) throws IOException
    {
        // Once a fatal alert or close_notify has gone out, nothing more is sent.
        if (failed || closeSent)
        {
            return;
        }
        if (level == 2)
        {
            failed = true;
        }
        writeRecord(ALERT, new byte[] { (byte)level, (byte)description }, 0, 2);
        out.flush();
    }

    private void writeHandshake(int type, byte[] body) throws IOException
    {
        byte[] msg = new byte[body.length + 4];
        msg[0] = (byte)type;
        msg[1] = (byte)(body.length >> 16);
        msg[2] = (byte)(body.length >> 8);
        msg[3] = (byte)body.length;
        System.arraycopy(body, 0, msg, 4, body.length);
        handshakeLog.write(msg, 0, msg.length);
        writeRecord(HANDSHAKE, msg, 0, msg.length);
    }

    /**
     * Synchronized because the record buffer is shared by every writer; encryption writes from
     * offset 5, leaving room for the header filled in afterwards.
     */
    private synchronized void writeRecord(short type, byte[] data, int offset, int length) throws IOException
    {
        record.reset();
        writeSuite.encrypt(type, data, offset, length, record, 5);
        int size = record.size() - 5;
        byte[] b = record.getBuffer();
        b[0] = (byte)type;
        b[1] = 3;
        b[2] = 1;
        b[3] = (byte)(size >> 8);
        b[4] = (byte)size;
        out.write(b, 0, size + 5);
    }

    /** Reads one complete handshake message (type, 3-byte length, body), hashed into the log. */
    private byte[] readHandshake() throws IOException
    {
        while (true)
        {
            if (handshakeBuf.length >= 4)
            {
                int len = ((handshakeBuf[1] & 0xff) << 16) | ((handshakeBuf[2] & 0xff) << 8) | (handshakeBuf[3] & 0xff);
                // A message may span several records, or one record may hold several; e.g. 10
                // buffered bytes whose header says 20 need 24, so another record is read.
                if (handshakeBuf.length >= len + 4)
                {
                    byte[] msg = new byte[len + 4];
                    System.arraycopy(handshakeBuf, 0, msg, 0, msg.length);
                    byte[] rest = new byte[handshakeBuf.length - msg.length];
                    System.arraycopy(handshakeBuf, msg.length, rest, 0, rest.length);
                    handshakeBuf = rest;
                    if (msg[0] == 0)
                    {
                        continue; // HelloRequest: not hashed, ignored
                    }
                    handshakeLog.write(msg, 0, msg.length);
                    return msg;
                }
            }
            short type = readRecord();
            if (type < 0)
            {
                throw new IOException("connection closed during TLS handshake");
            }
            if (type == APPLICATION_DATA)
            {
                throw fail(10, "application data during handshake");
            }
        }
    }

    /**
     * Reads and handles one record; application data is left in {@link #plain}.
     *
     * @return the record's content type, -1 at the end of the stream
     */
    private short readRecord() throws IOException
    {
        byte[] header = new byte[5];
        if (!readFully(header, true))
        {
            closed = true;
            return -1;
        }
        short type = (short)(header[0] & 0xff);
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        // The limit allows 18432 bytes, the largest fragment plus 2048 for cipher overhead.
        if (type < CHANGE_CIPHER_SPEC || type > APPLICATION_DATA || header[1] != 3 || length > MAX_FRAGMENT + 2048)
        {
            throw fail(10, "not a TLS record");
        }
        byte[] body = new byte[length];
        readFully(body, false);
        // Once a block suite is active, a record must be a non-zero multiple of the block size;
        // with AES, 37 bytes fail.
        if (readBlockSize > 0 && (length == 0 || length % readBlockSize != 0))
        {
            throw fail(20, "bad record length");
        }
        readSuite.decrypt(type, body, 0, length, this, plain);
        plainPos = 0;

        if (type == ALERT)
        {
            byte[] b = plain.getBuffer();
            // Alerts are read as level/description pairs: description 0 marks the peer closed, and
            // a fatal level throws; other warnings are skipped.
            for (int i = 0; i + 1 < plain.size(); i += 2)
            {
                if (b[i + 1] == 0)
                {
                    closed = true;
                }
                else if (b[i] == 2)
                {
                    failed = true;
                    throw new IOException("TLS alert from server: " + (b[i + 1] & 0xff));
                }
            }
            plain.reset();
        }
        else if (type == CHANGE_CIPHER_SPEC)
        {
            if (pendingSuite == null)
            {
                throw fail(10, "unexpected ChangeCipherSpec");
            }
            readSuite = pendingSuite;
            readBlockSize = pendingBlockSize;
            pendingSuite = null;
            plain.reset();
        }
        else if (type == HANDSHAKE)
        {
            byte[] joined = new byte[handshakeBuf.length + plain.size()];
            System.arraycopy(handshakeBuf, 0, joined, 0, handshakeBuf.length);
            System.arraycopy(plain.getBuffer(), 0, joined, handshakeBuf.length, plain.size());
            handshakeBuf = joined;
            plain.reset();
        }
        return type;
    }

    private boolean readFully(byte[] b, boolean eofAllowed) throws IOException
    {
        int n = 0;
        while (n < b.length)
        {
            int r = in.read(b, n, b.length - n);
            if (r < 0)
            {
                if (n == 0 && eofAllowed)
                {
                    return false;
                }
                throw new IOException("connection closed inside a TLS record");
            }
            n += r;
        }
        return true;
    }

    /** Fills {@link #plain} with application data; false at the end of the stream. */
    private boolean fill() throws IOException
    {
        // Non-application records are consumed and discarded, including late handshake messages,
        // until application bytes arrive or the channel is closed or failed.
        while (plainPos >= plain.size())
        {
            if (closed || failed)
            {
                return false;
            }
            short type = readRecord();
            if (type != APPLICATION_DATA)
            {
                plain.reset();
                handshakeBuf = new byte[0];
            }
        }
        return true;
    }

    /**
     * Sends close_notify (once); the underlying streams stay open.
     *
     * @param waitForPeer also read until the server's close_notify (or the end of the stream),
     * as CCC needs before the control connection goes on in plain text
     */
    public void close(boolean waitForPeer) throws IOException
    {
        if (!closeSent && !failed)
        {
            try
            {
                // Buffered application data goes out first so it precedes close_notify.
                if (appOut != null)
                {
                    appOut.flush();
                }
                writeRecord(ALERT, new byte[] { 1, 0 }, 0, 2);
                out.flush();
            }
            catch (IOException e)
            {
                // A write error is swallowed only if the peer has already closed; closeSent is
                // still set so no second attempt is made.
                if (!closed)
                {
                    throw e;
                }
                // the server has closed already
            }
            closeSent = true;
        }
        // Ends when readRecord sees close_notify or the end of the stream, or throws on a fatal
        // alert.
        while (waitForPeer && !closed && !failed)
        {
            readRecord();
            plain.reset();
        }
    }

    public void close() throws IOException
    {
        close(false);
    }

    public InputStream getInputStream()
    {
        if (appIn == null)
        {
            // Created lazily, so every call returns the same stream.
            appIn = new InputStream()
            {
                public int read() throws IOException
                {
                    if (!fill())
                    {
                        return -1;
                    }
                    return plain.getBuffer()[plainPos++] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException
                {
                    if (len == 0)
                    {
                        return 0;
                    }
                    if (!fill())
                    {
                        return -1;
                    }
                    // Returns no more than what remains of the current record, even if len is
                    // larger.
                    int n = Math.min(len, plain.size() - plainPos);
                    System.arraycopy(plain.getBuffer(), plainPos, b, off, n);
                    plainPos += n;
                    return n;
                }

                public int available()
                {
                    return plain.size() - plainPos;
                }

                // Closes the underlying stream without sending close_notify.
                public void close() throws IOException
                {
                    in.close();
                }
            };
        }
        return appIn;
    }

    /**
     * The application data stream: buffered, sent as records on flush();
     * close() sends close_notify and closes the underlying stream.
     */
    public OutputStream getOutputStream()
    {
        if (appOut == null)
        {
            appOut = new OutputStream()
            {
                private final ByteBuf buffer = new ByteBuf(MAX_FRAGMENT);

                public void write(int b) throws IOException
                {
                    buffer.write(b);
                    if (buffer.size() >= MAX_FRAGMENT)
                    {
                        send();
                    }
                }

                public void write(byte[] b, int off, int len) throws IOException
                {
                    while (len > 0)
                    {
                        // Fills the buffer up to one fragment and sends it when full; writing
                        // 20000 bytes to an empty buffer sends 16384 and keeps 3616 until flush.
                        int n = Math.min(len, MAX_FRAGMENT - buffer.size());
                        buffer.write(b, off, n);
                        off += n;
                        len -= n;
                        if (buffer.size() >= MAX_FRAGMENT)
                        {
                            send();
                        }
                    }
                }

                private void send() throws IOException
                {
                    if (failed || closeSent)
                    {
                        throw new IOException("TLS connection closed");
                    }
                    if (buffer.size() > 0)
                    {
                        writeRecord(APPLICATION_DATA, buffer.getBuffer(), 0, buffer.size());
                        buffer.reset();
                    }
                }

                public void flush() throws IOException
                {
                    if (buffer.size() > 0)
                    {
                        send();
                    }
                    out.flush();
                }

                public void close() throws IOException
                {
                    try
                    {
                        AlertChannel.this.close(false);
                    }
                    finally
                    {
                        // The underlying stream is closed even if sending close_notify fails.
                        out.close();
                    }
                }
            };
        }
        return appOut;
    }
}
