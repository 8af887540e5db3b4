package unnamed;

import java.io.IOException;

/**
 * A Null object.
 *
 */
public abstract class NullValue
    extends Asn1Object
{
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return 0;
    }

    boolean isNullEqual(final DerElement tObj)
    {
        if (!(tObj instanceof NullValue))
        {
            return false;
        }

        return true;
    }

    abstract void writeTo(DerWriter out) throws IOException;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "NULL";
    }
}
