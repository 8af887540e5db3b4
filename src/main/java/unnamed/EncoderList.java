package unnamed;

import java.util.Vector;

public class EncoderList
{
	private Vector al = new Vector();

	public void add(Encoder vo)
	{
		al.addElement(vo);
	}

	public Encoder get(int i)
	{
		return (Encoder)al.elementAt(i);
	}

	public int size()
	{
		return al.size();
	}
}
