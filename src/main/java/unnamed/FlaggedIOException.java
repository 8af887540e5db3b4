/*
 * An IOException that carries a fatal flag, which starts false and is changed through setFatal.
 */
package unnamed;

import java.io.IOException;

public class FlaggedIOException extends IOException {

    private boolean fatal = false;

    public FlaggedIOException(String message) {
        super(message);
    }

    public FlaggedIOException() {
    }

    public void setFatal(boolean b) {
        this.fatal = b;
    }

}
