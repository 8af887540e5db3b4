package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** 
 * DER tagged object.
 */
public class TaggedEncoder extends TaggedObject {

    /**
     * @param tagNo the tag number for this object.
     * @param encoder the base encodable object
     */
    public TaggedEncoder(int tagNo, Encoder encoder) {
    	super(tagNo, encoder);
    }

    /**
     * @param explicit true if an explicitly tagged object.
     * @param tagNo the tag number for this object.
     * @param encoder the base encodable object.
     */
    public TaggedEncoder(boolean explicit, int tagNo, Encoder encoder) {
    	super(explicit, tagNo, encoder);
    }

    /**
     * Create an implicitly tagged object over a default encoder.
     * 
     * @param tagNo the tag number for this object.
     */
    public TaggedEncoder(int tagNo) {
    	// With implicit tagging, the tag replaces the default encoder's own tag.
    	super(false, tagNo, new DefaultEncoder());
    }

    /**
     * Write out the encoding of the object it contains.
     * 
     * @param out the stream to write to
     */
    void writeTo(DerWriter out) throws IOException {
	// 0x80 marks a tagged encoding, 0x20 a constructed one
	if (! this.empty) {
	    // The inner object is encoded in full first, tag and length included.
	    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	    DerWriter dos = new DerWriter(bOut);
	    dos.writeObject(this.obj);
	    dos.close();
	    byte[] str = bOut.toByteArray();
	    if (this.explicit) {
		// Explicit tagging makes the whole inner encoding the content of a constructed context
		// tag. For example, tag 2 gives the identifier 0xA2.
		out.writeEncoded(0xa0 | this.tagNo, str);
	    } else {
		// Implicit tagging replaces only the inner identifier byte and keeps its constructed bit,
		// so tag 2 gives 0xA2 or 0x82. tagNo is ORed into this single byte.
		if ((str[0] & 0x20) != 0) {
		    str[0] = (byte) (0xa0 | this.tagNo);
		} else {
		    str[0] = (byte) (0x80 | this.tagNo);
		}
		out.write(str);
	    }
	} else {
	    //empty
	    out.writeEncoded(0xa0 | this.tagNo, new byte[0]);
	}
    }
}
