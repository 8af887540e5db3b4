package unnamed;

/**
 * A packet buffer with a write position.
 */
public class RawBuffer
{
    public byte[] data;
    public int position;

    public RawBuffer(int size)
    {
        data = new byte[size];
    }

    public void advance(int n)
    {
        position += n;
    }
}
