/*
 * Paints the background, then the text offset by the style padding, using index 1 as left and 0 as
 * top. The preferred size is the text width plus paddings 1 and 3, and the font height plus
 * paddings 0 and 2.
 */
package unnamed;

import decor.Insets;

/**
 * A label: one line of text, left aligned or centred.
 */
public class EmptyView extends ChangeEvent
{
	private String text = "";
	private boolean centered;

	public void setText(String text)
	{
		this.text = text == null ? "" : text;
	}

	public String getText()
	{
		return text;
	}

	public void setCentered(boolean centered)
	{
		this.centered = centered;
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		int x = getX() + s.getPadding(1);
		// Centring ignores the padding: with a width of 100 and text 40 wide, the text starts 30
		// in.
		if (centered) x = getX() + (getWidth() - f.measureString(text)) / 2;
		g.setColor(s.getForeground());
		g.setTextRenderer(f);
		g.drawString(text, x, getY() + s.getPadding(0));
	}

	protected Dimension calcPreferredSize()
	{
		Insets s = getStyle();
		return new Dimension(s.getFont().measureString(text) + s.getPadding(1) + s.getPadding(3),
			s.getFont().getHeight() + s.getPadding(0) + s.getPadding(2));
	}
}
