/*
 * Context tag value: a tag number, an explicit flag and optional content. Equality compares tag,
 * emptiness, explicitness and content; the hash combines tag and content.
 */
package unnamed;

/**
 * An ASN.1 context tagged value: [tagNo] obj, explicit or implicit.
 */
public class TaggedObject extends Asn1Object
{
    int tagNo;
    boolean empty = false;
    boolean explicit = true;
    Object obj = null;

    public TaggedObject(int tagNo, Encoder obj)
    {
        this(true, tagNo, obj);
    }

    public TaggedObject(boolean explicit, int tagNo, Encoder obj)
    {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.obj = obj;
        // A null object marks the tag as empty.
        this.empty = obj == null;
    }

    boolean asn1Equals(Key o)
    {
        if (!(o instanceof TaggedObject))
        {
            return false;
        }
        TaggedObject other = (TaggedObject)o;
        return tagNo == other.tagNo && empty == other.empty && explicit == other.explicit
            && (obj == null ? other.obj == null : obj.equals(other.obj));
    }

    public int hashCode()
    {
        // Objects equal under asn1Equals share tagNo and equal content, so they hash alike;
        // explicit and empty are left out of the hash.
        return tagNo ^ (obj == null ? 0 : obj.hashCode());
    }
}
