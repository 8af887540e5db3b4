/*
 * Abstract factory that builds a named DerElement within a DecodeContext.
 */
package unnamed;

public abstract class ValueFactory {

   	public abstract DerElement createValue( DecodeContext root, String name );
   	
}
