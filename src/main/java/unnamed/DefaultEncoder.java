package unnamed;

/**
 * An empty DER SEQUENCE.
 */
public class DefaultEncoder extends Asn1Object
{
    public DefaultEncoder()
    {
        super(0x30, new byte[0]);
    }
}
