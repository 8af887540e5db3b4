package unnamed;

import style.Background;

/** Fills with a colour of the active theme (0 = frame, 1 = list row, 5 = accent). */
public class StyleBuilder extends Background implements Style
{
	private final int colorIndex;

	public StyleBuilder(int colorIndex)
	{
		this.colorIndex = colorIndex;
	}

	public void paint(OffsetGraphics g, int x, int y, int w, int h)
	{
		g.setColor(d.ThemeManager.get().getColor(colorIndex));
		g.fillRect(x, y, w, h);
	}
}
