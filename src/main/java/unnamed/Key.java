package unnamed;

/**
 * An ASN.1 value that can be compared with another one.
 */
public interface Key
{
}
