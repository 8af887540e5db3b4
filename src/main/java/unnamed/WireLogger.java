/*
 * Logs strings at debug level as escaped, quoted lines. logString turns the string into bytes, and
 * logBytes feeds them through one shared reader to dumpStream, which splits on newline and
 * prefixes each line with a tag. The single static instance reuses its reader and string buffer,
 * so each dump runs while holding the reader's lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

class WireLogger {

    public static WireLogger logger = new WireLogger(Logger.forClass(WireLogger.class));
    private Logger log;
    private StringBuffer buffer = new StringBuffer();
    private final ByteReader input = new ByteReader(new byte[0]);

    private WireLogger(Logger log) {
        this.log = log;
    }

    private void dumpStream(String tag, InputStream in) throws IOException {
        buffer.setLength(0);
        int c;
        // Carriage return and newline appear as [\r] and [\n], and other bytes below 0x20 or above
        // 0x7F appear as hex. For example, the bytes A, CR, LF are logged as << "A[\r][\n]".
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                buffer.append("[\\r]");
            } else if (c == '\n') {
                buffer.append("[\\n]\"");
                buffer.insert(0, "\"");
                buffer.insert(0, tag);
                // The line is built even when debug is off; only the logging call is skipped.
                if (log.isDebugEnabled()) {
                    log.debug(buffer.toString());
                }
                buffer.setLength(0);
            } else if (c < 0x20 || c > 0x7F) {
                buffer.append("[0x");
                buffer.append(Integer.toHexString(c));
                buffer.append("]");
            } else {
                buffer.append((char) c);
            }
        }
        // Text after the last newline is logged as a final line, quoted but without [\n].
        if (buffer.length() > 0) {
            buffer.append("\""); //$NON-NLS-1$
            buffer.insert(0, "\""); //$NON-NLS-1$
            buffer.insert(0, tag);
            if (log.isDebugEnabled()) {
                log.debug(buffer.toString());
            }
        }
    }

    public boolean isEnabled() {
        return log.isDebugEnabled();
    }

    private void logBytes(byte[] bytes) throws IOException {
        if (bytes == null) {
            // Null input is rejected before the shared reader is touched.
            throw new IllegalArgumentException("112");
        }
        synchronized (input) {
            input.setData(bytes);
            dumpStream("<< ", input); //$NON-NLS-1$
        }
    }

    public void logString(String string) throws IOException {
        if (string == null) {
            throw new IllegalArgumentException("112"); //$NON-NLS-1$
        }
        logBytes(ArrayUtils.toBytes(string));
    }

}
