package decor;

import unnamed.OffsetGraphics;

/** A one pixel line around a component. */
public class Border
{
	private final int color;

	public Border(int color)
	{
		this.color = color;
	}

	public void paint(OffsetGraphics g, int x, int y, int w, int h)
	{
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
