package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
* Buffers output written to an underlying stream.
*/

public class BufferedOutput extends BaseOutput
{
   private byte[] buffer;
   /**
    * Number of buffered bytes, from 0 to buffer.length.
    */
   private int count;

   /** Constructor.
   * A buffer with a default size of 512 byte is created.
   * @param stream output stream
   */

   public BufferedOutput (OutputStream stream)
   {
      this (stream, 512);
   }

   /** Constructor.
   * @param stream output stream
   * @param size buffer size in bytes
   */

   public BufferedOutput (OutputStream stream, int size)
   {
      super (stream);
      buffer = new byte[size];
   }

   public synchronized void flush ()
      throws IOException
   {
      if (count > 0) out.write (buffer, 0, count);
      count = 0;
      out.flush ();
   }

   public synchronized void write (int b)
      throws IOException
   {
      // Flushes before storing, so a full buffer is emptied only when another byte arrives.
      if (count == buffer.length) flush ();
      buffer[count] = (byte) (b & 255);
      count++;
   }

   public synchronized void write (byte[] b, int off, int len)
      throws IOException
   {
      // Copies only when the data fits with room to spare. With size 512 and count 500, a len of
      // 11 is buffered, but a len of 12 flushes and is written straight to the stream.
      if (len < buffer.length - count) {
         System.arraycopy (b, off, buffer, count, len);
         count += len;
      } else {
         flush ();
         out.write (b, off, len);
      }
   }

}
