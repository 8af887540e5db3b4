/*
 * Holds a fixed array of strings and a selected index, and paints the current value between two
 * triangle arrows inside a border that is drawn twice when focused. LEFT steps back, RIGHT or FIRE
 * step forward, and a pointer release steps forward, each wrapping around the ends. The box serves
 * as its own Choices list and its own ItemRenderer, so getChoices and getRenderer both return
 * this.
 */
package unnamed;

import a.Choices;
import a.ItemRenderer;

import decor.Insets;

/**
 * A choice of one of several values; left/right (or select) cycle through them.
 */
public class ChoiceBox extends ChangeEvent implements Choices, ItemRenderer
{
	private final String[] values;
	private int selected;
	private final EmptyView cell = new EmptyView();

	public ChoiceBox(String[] values)
	{
		// A null array becomes an empty one, so size() is 0, getSelectedValue() returns null and
		// keyDown and onRelease do nothing.
		this.values = values == null ? new String[0] : values;
		setFocusable(true);
	}

	public void setSelected(int index)
	{
		// An out-of-range index is ignored, but repaint still runs.
		if (index >= 0 && index < values.length) selected = index;
		repaint();
	}

	public int getSelectedIndex()
	{
		return selected;
	}

	public Object getSelectedValue()
	{
		return values.length == 0 ? null : values[selected];
	}

	public Choices getChoices()
	{
		return this;
	}

	public ItemRenderer getRenderer()
	{
		return this;
	}

	public int size()
	{
		return values.length;
	}

	public Object get(int index)
	{
		return values[index];
	}

	public int getSelected()
	{
		return selected;
	}

	/**
	 * The box, index and isSelected arguments are ignored, and every call returns the same cell
	 * with new text, so a caller must draw the cell before calling render again.
	 */
	public ChangeEvent render(ChoiceBox box, Object value, int index, boolean isSelected)
	{
		cell.setText(String.valueOf(value));
		return cell;
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		int h = getHeight();
		g.setColor(hasFocus() ? 0x2966B8 : 0x888888);
		g.drawRect(getX(), getY(), getWidth() - 1, h - 1);
		if (hasFocus()) g.drawRect(getX() + 1, getY() + 1, getWidth() - 3, h - 3);
		// The arrow half-height is half the font height; with a 14 px font, a is 7, each arrow is
		// 7 wide and 14 tall, and the text starts at left + 10.
		int a = f.getHeight() / 2;
		int cy = getY() + h / 2;
		int left = getX() + s.getPadding(1) + 1, right = getX() + getWidth() - s.getPadding(3) - 2;
		g.fillTriangle(left, cy, left + a, cy - a, left + a, cy + a);
		g.fillTriangle(right, cy, right - a, cy - a, right - a, cy + a);
		g.setColor(s.getForeground());
		g.setTextRenderer(f);
		Object v = getSelectedValue();
		if (v != null) g.drawString(v.toString(), left + a + 3, getY() + (h - f.getHeight()) / 2);
	}

	protected Dimension calcPreferredSize()
	{
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		int w = 0;
		// Preferred width is the widest value plus one font height for the two arrows, plus 8 and
		// the side paddings; the height adds 2 for the border.
		for (int i = 0; i < values.length; i++) w = Math.max(w, f.measureString(values[i]));
		return new Dimension(w + f.getHeight() + 8 + s.getPadding(1) + s.getPadding(3),
			f.getHeight() + s.getPadding(0) + s.getPadding(2) + 2);
	}

	public boolean wantsKey(int gameAction)
	{
		// Returning true tells the caller that the box uses these three game actions itself; UP
		// and DOWN are not claimed.
		return gameAction == Layer.LEFT || gameAction == Layer.RIGHT || gameAction == Layer.FIRE;
	}

	public void keyDown(int code)
	{
		if (values.length == 0) return;
		int action = Platform.getInstance().getGameAction(code);
		// Adding values.length - 1 before the modulo keeps the index non-negative: with 3 values
		// and selected 0, (0 + 2) % 3 = 2 wraps to the last value.
		if (action == Layer.LEFT) setSelected((selected + values.length - 1) % values.length);
		else if (action == Layer.RIGHT || action == Layer.FIRE) setSelected((selected + 1) % values.length);
	}

	public void keyRepeat(int code)
	{
		keyDown(code);
	}

	public void onRelease(int x, int y)
	{
		if (values.length > 0) setSelected((selected + 1) % values.length);
	}
}
