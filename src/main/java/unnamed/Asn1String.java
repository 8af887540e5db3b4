/*
 * Declares one accessor that returns an object's content as a Java String.
 */
package unnamed;

public interface Asn1String {

    public String getText();

}
