/*
 * An abstract background painter. create returns one that fills the rectangle with the given
 * colour and corner arc sizes.
 */
package style;

import unnamed.OffsetGraphics;
import unnamed.Style;

/** A background painter: a plain or rounded fill. */
public abstract class Background implements Style
{
	public static Background create(final int arcW, final int arcH, final int color)
	{
		return new Background()
		{
			// The arcs and colour are final parameters captured by this anonymous subclass.
			public void paint(OffsetGraphics g, int x, int y, int w, int h)
			{
				g.setColor(color);
				g.fillRoundRect(x, y, w, h, arcW, arcH);
			}
		};
	}

	public abstract void paint(OffsetGraphics g, int x, int y, int w, int h);
}
