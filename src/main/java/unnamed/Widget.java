/*
 * Paints a focusable component with an optional icon at the left and its text beside it. A FIRE
 * key release or a pointer release calls click, which here only repaints.
 */
package unnamed;

import decor.Insets;

/**
 * A focusable component with a text and an icon that can be clicked.
 */
public class Widget extends ChangeEvent
{
	private String text;
	private Drawable icon;
	private boolean enabled = true;

	public Widget(String text, Drawable icon)
	{
		this.text = text == null ? "" : text;
		this.icon = icon;
		setFocusable(true);
	}

	public String getText() { return text; }
	public void setText(String text) { this.text = text == null ? "" : text; repaint(); }
	public Drawable getIcon() { return icon; }
	public void setIcon(Drawable icon) { this.icon = icon; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	/** Called when the widget is pressed. */
	public void click()
	{
		repaint();
	}

	public void paint(OffsetGraphics g)
	{
		paintWidget(g);
	}

	/** Paints the widget: background, icon and text. */
	public void paintWidget(OffsetGraphics g)
	{
		// The icon and text start inside the padding; the text moves right by the icon width plus
		// a 2-pixel gap.
		paintBackground(g);
		Insets s = getStyle();
		int x = getX() + s.getPadding(1), y = getY() + s.getPadding(0);
		if (icon != null)
		{
			g.drawDrawable(icon, x, y);
			x += icon.getWidth() + 2;
		}
		g.setColor(s.getForeground());
		g.setTextRenderer(s.getFont());
		g.drawString(text, x, y);
		if (hasFocus())
		{
			// Focus is drawn as a one-pixel outline around the whole component.
			g.drawRect(getX(), getY(), getWidth() - 1, getHeight() - 1);
		}
	}

	protected Dimension calcPreferredSize()
	{
		Insets s = getStyle();
		// For example, text 40 wide and 12 high with a 16×16 icon gives 58×16 plus the padding.
		int w = s.getFont().measureString(text), h = s.getFont().getHeight();
		if (icon != null)
		{
			w += icon.getWidth() + 2;
			h = Math.max(h, icon.getHeight());
		}
		return new Dimension(w + s.getPadding(1) + s.getPadding(3), h + s.getPadding(0) + s.getPadding(2));
	}

	protected String typeName()
	{
		return "Button";
	}

	protected String describe()
	{
		return typeName() + "[text = " + text + "]";
	}

	public String toString()
	{
		return describe();
	}

	public boolean wantsKey(int gameAction)
	{
		return gameAction == Layer.FIRE;
	}

	public void keyUp(int code)
	{
		if (Platform.getInstance().getGameAction(code) == Layer.FIRE) click();
	}

	public void onRelease(int x, int y)
	{
		click();
	}
}
