/*
 * Encodes objects onto the DER stream in BER form. Null becomes a NULL element, a DerElement
 * writes itself, an Encoder is first converted to a DerElement, and anything else raises an
 * IOException.
 */
package unnamed;

import java.io.IOException;

/**
 * Output stream for BER encoding, built on {@link DerWriter}.
 */
public class BerWriter extends DerWriter {

    
    public void writeObject(Object object) throws IOException {
        if (object == null) {
            writeNull();
        }else if (object instanceof DerElement) {
        	((DerElement)object).writeTo(this);
        }else if (object instanceof Encoder) {
        	((Encoder)object).toDerElement().writeTo(this);
        }else {
            throw new IOException("object not BEREncodable");
        }       
    }
}
