/*
 * Abstract ASN.1 NULL value: every instance hashes to 0, prints as NULL and equals any other
 * NullValue, while subclasses supply the DER encoding.
 */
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

    boolean asn1Equals(final Key tObj)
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
