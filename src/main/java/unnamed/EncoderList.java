/*
 * Keeps Encoders in insertion order in a Vector and returns them by index, cast back to Encoder.
 */
package unnamed;

import java.util.Vector;

public class EncoderList
{
	private Vector elements = new Vector();

	public void add(Encoder encoder)
	{
		elements.addElement(encoder);
	}

	public Encoder get(int i)
	{
		return (Encoder)elements.elementAt(i);
	}

	public int size()
	{
		return elements.size();
	}
}
