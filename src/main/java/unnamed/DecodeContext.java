package unnamed;

/**
 * An ASN.1 OBJECT IDENTIFIER, kept in its dotted form.
 */
public class DecodeContext
{
    /**
     * Kept as given in dotted form; toString returns it unchanged.
     */
    private final String id;

    public DecodeContext(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public String toString()
    {
        return id;
    }
}
