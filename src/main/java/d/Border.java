/*
 * Draws a one pixel line in the given colour, exactly as decor.Border does.
 */
package d;

public class Border extends decor.Border
{
	public Border(int color)
	{
		super(color);
	}
}
