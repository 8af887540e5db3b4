/*
 * Compresses everything written to it and forwards the result to a wrapped stream. Each write
 * hands the caller's bytes to a StreamBuffer and drains its output through a 512-byte buffer.
 * finish drains the remaining output with mode 4 and flushes, and end releases the StreamBuffer.
 * close runs both and then closes the wrapped stream, after which the object cannot be used.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibStream extends OutputStream {

    protected StreamBuffer zstream = new StreamBuffer();
    protected int bufferSize = 512;
    /**
     * Mode passed on ordinary writes; it is 0 here.
     */
    protected int flushMode = 0;
    protected byte[] buffer = new byte[bufferSize];
    /**
     * Reused by write(int), so single-byte writes allocate nothing.
     */
    protected byte[] singleByte = new byte[1];

    protected boolean compress;
    protected OutputStream out;

    public ZlibStream(OutputStream out, int level) {
        this(out, level, false);
    }

    public ZlibStream(OutputStream out, int level, boolean nowrap) {
        this.out = out;
        // The nowrap flag is passed through to the deflate setup.
        this.zstream.startDeflateRaw(level, nowrap);
        compress = true;
    }

    public void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return;
        }
        int err;
        zstream.input = b;
        zstream.inputPos = off;
        zstream.inputAvail = len;
        // Each round refills the 512-byte buffer. The loop continues while input remains or the
        // buffer came back full, since a full buffer may mean more output is pending.
        do {
            zstream.output = buffer;
            zstream.outputPos = 0;
            zstream.outputAvail = bufferSize;
            if (compress) {
                err = zstream.continueDeflate(flushMode);
            } else {
                err = zstream.continueInflate(flushMode);
            }
            // Any nonzero result is treated as an error during writing.
            if (err != 0) {
                throw new IOException((compress ? "de" : "in") + "flating: " + zstream.message);
            }
            out.write(buffer, 0, bufferSize - zstream.outputAvail);
        } while (zstream.inputAvail > 0 || zstream.outputAvail == 0);
    }

    public void finish() throws IOException {
        int err;
        do {
            zstream.output = buffer;
            zstream.outputPos = 0;
            zstream.outputAvail = bufferSize;
            if (compress) {
                err = zstream.continueDeflate(4);
            } else {
                err = zstream.continueInflate(4);
            }
            // Here a result of 1 is accepted as well as 0.
            if (err != 1 && err != 0) {
                throw new IOException((compress ? "de" : "in") + "flating: " + zstream.message);
            }
            // Rounds that produce no output write nothing.
            if (bufferSize - zstream.outputAvail > 0) {
                out.write(buffer, 0, bufferSize - zstream.outputAvail);
            }
        } while (zstream.inputAvail > 0 || zstream.outputAvail == 0);
        flush();
    }

    public void end() {
        // A second call, for example close after end, returns at once.
        if (zstream == null) {
            return;
        }
        if (compress) {
            zstream.endDeflate();
        } else {
            zstream.endInflate();
        }
        zstream.release();
        zstream = null;
    }

    public void close() throws IOException {
        // end and the closing of out still run when finish throws; out is then null, so later
        // writes or flushes fail.
        try {
            finish();
        } finally {
            end();
            out.close();
            out = null;
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

}
