/*
 * Paints one list row: the icon is centred vertically, then a 3-pixel gap, then the label, which
 * the owning list cuts to the space left before the right padding. The row whose index equals the
 * list's focused index is drawn in white text. The preferred size is the label width plus icon and
 * gap, and the larger of font and icon height, plus padding.
 */
package unnamed;

import decor.Insets;

/**
 * Paints one row of an ItemListView: the icon and the label, cut to the width.
 */
public class ItemRow extends ChangeEvent
{
	/** The index of the row this renderer paints now. */
	public int rowIndex = -1;
	private final ItemListView list;
	private Drawable icon;
	private String text = "";

	public ItemRow(ItemListView list)
	{
		this.list = list;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	public void setText(String text)
	{
		this.text = text == null ? "" : text;
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		int x = getX() + s.getPadding(1);
		int h = getHeight();
		if (icon != null)
		{
			g.drawDrawable(icon, x, getY() + (h - icon.getHeight()) / 2);
			x += icon.getWidth() + 3;
		}
		// Space from the label start to the inner right edge; a row at x 0 with width 100, right
		// padding 4 and a label starting at 40 gives 56.
		int avail = getX() + getWidth() - s.getPadding(3) - x;
		// Without a list or with rowIndex still -1, the full text is drawn uncut and the row is
		// never shown as selected.
		String label = list != null && rowIndex >= 0 ? list.truncateLabel(rowIndex, text, avail) : text;
		boolean selected = list != null && rowIndex >= 0 && rowIndex == list.getFocusedIndex();
		g.setColor(selected ? 0xFFFFFF : s.getForeground());
		g.setTextRenderer(f);
		g.drawString(label, x, getY() + (h - f.getHeight()) / 2);
	}

	protected Dimension calcPreferredSize()
	{
		Insets s = getStyle();
		int w = s.getFont().measureString(text), h = s.getFont().getHeight();
		if (icon != null)
		{
			w += icon.getWidth() + 3;
			h = Math.max(h, icon.getHeight());
		}
		return new Dimension(w + s.getPadding(1) + s.getPadding(3), h + s.getPadding(0) + s.getPadding(2));
	}
}
