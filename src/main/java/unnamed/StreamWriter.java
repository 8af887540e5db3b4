/*
 * Contract for writing len bytes of buf, starting at offset, to an OutputStream and returning an
 * int.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter
{

    public abstract int writeBytes( byte[] buf, int offset, int len, OutputStream out )
    		throws IOException;
    
}
