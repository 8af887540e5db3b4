package unnamed;

/**
 * Something that has an ASN.1 DER form.
 */
public interface Encoder
{
    /**
     * The DER element that stands for this value.
     */
    public DerElement toDerElement();
}
