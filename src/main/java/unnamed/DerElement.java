package unnamed;

import java.io.IOException;

/**
 * Base of the DER encoded values.
 */
public abstract class DerElement implements Key, Encoder
{
    abstract void writeTo(DerWriter out) throws IOException;

    public DerElement toDerElement()
    {
        return this;
    }
}
