/*
 * Holds one component's style and paints its background. A painter object, if set, takes
 * precedence over the plain background colour, and the border is drawn last. Margins and padding
 * are four-element arrays indexed top, left, bottom, right.
 */
package decor;

import style.Background;
import unnamed.OffsetGraphics;
import unnamed.Style;
import unnamed.TextMeasurer;

/**
 * The style of a component: colours, background painter, border, font,
 * margins and padding (index 0 = top, 1 = left, 2 = bottom, 3 = right).
 */
public class Insets
{
	private int foreground = 0x000000;
	private int background = 0xFFFFFF;
	/**
	 * While false, paintBackground fills nothing unless a painter is set; setBackground(int) turns
	 * it on.
	 */
	private boolean opaque = false;
	private Style painter;
	private Border border;
	private TextMeasurer font;
	private final int[] margin = new int[4];
	/**
	 * Default padding is 1 top, 2 left, 1 bottom and 2 right, so an unstyled component still keeps
	 * its text two pixels from the sides.
	 */
	private final int[] padding = {1, 2, 1, 2};

	public Insets()
	{
	}

	public Insets(Insets o)
	{
		foreground = o.foreground;
		background = o.background;
		opaque = o.opaque;
		painter = o.painter;
		border = o.border;
		font = o.font;
		// The values are copied into this object's own arrays, so later margin or padding changes
		// on either style do not reach the other.
		System.arraycopy(o.margin, 0, margin, 0, 4);
		System.arraycopy(o.padding, 0, padding, 0, 4);
	}

	public TextMeasurer getFont()
	{
		// An unset font follows TextMeasurer's default, which ThemeManager.setTheme replaces, so
		// such styles pick up a theme's font size without being touched.
		return font != null ? font : TextMeasurer.getDefault();
	}

	public void setFont(TextMeasurer font) { this.font = font; }

	public int getPadding(int side) { return padding[side]; }
	public int getMargin(int side) { return margin[side]; }

	public void setPadding(int all)
	{
		setPadding(all, all, all, all);
	}

	public void setPadding(int top, int left, int bottom, int right)
	{
		padding[0] = top; padding[1] = left; padding[2] = bottom; padding[3] = right;
	}

	public void setMargins(int top, int left, int bottom, int right)
	{
		margin[0] = top; margin[1] = left; margin[2] = bottom; margin[3] = right;
	}

	public void setBorder(Border border) { this.border = border; }

	public int getForeground() { return foreground; }
	public void setForeground(int color) { foreground = color; }
	public void setColor(int color) { foreground = color; }

	public void setBackground(int color)
	{
		background = color;
		// Clearing the painter is needed because paintBackground prefers a painter over the
		// colour; without it the new colour would never show.
		opaque = true;
		painter = null;
	}

	public void setBackground(Background b) { painter = b; }
	public void setStyle(Style s) { painter = s; }

	public void setOpaque(boolean opaque) { this.opaque = opaque; }

	/** Fills the rectangle with the painter or the background colour, then draws the border. */
	public void paintBackground(OffsetGraphics g, int x, int y, int w, int h)
	{
		if (painter != null)
		{
			painter.paint(g, x, y, w, h);
		}
		else if (opaque)
		{
			g.setColor(background);
			g.fillRect(x, y, w, h);
		}
		// The border comes after the fill so the fill cannot paint over it.
		if (border != null)
		{
			border.paint(g, x, y, w, h);
		}
	}
}
