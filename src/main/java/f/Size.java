/*
 * A Dimension made from a width and height, adding nothing to it.
 */
package f;

import unnamed.Dimension;

public class Size extends Dimension
{
	public Size(int width, int height)
	{
		super(width, height);
	}
}
