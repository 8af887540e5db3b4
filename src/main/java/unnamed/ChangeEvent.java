package unnamed;

import decor.Insets;

/**
 * Base of every visual component: bounds relative to the parent, a style,
 * focus and visibility. A component paints its own rectangle at
 * (getX(), getY()) in the coordinates of its parent.
 */
public class ChangeEvent
{
	private int x, y, width, height;
	private ChangeEvent parent;
	private Insets style = new Insets();
	private boolean visible = true;
	private boolean focusable;
	private boolean focused;
	private Dimension preferredSize;

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	/**
	 * Calls layout() so containers re-place their children; setSize does not.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		layout();
	}

	public void setSize(Dimension d)
	{
		width = d.getWidth();
		height = d.getHeight();
	}

	/** Lays out the children after a bounds change; containers override it. */
	public void layout()
	{
	}

	public ChangeEvent getParent() { return parent; }
	public void setParent(ChangeEvent parent) { this.parent = parent; }

	/**
	 * Adds every ancestor's x; no horizontal scroll is applied.
	 */
	public int getAbsoluteX()
	{
		int ax = x;
		for (ChangeEvent p = parent; p != null; p = p.parent) ax += p.x;
		return ax;
	}

	public int getAbsoluteY()
	{
		int ay = y;
		// Subtracting each ancestor's child scroll moves the content of a scrolled container up on
		// screen.
		for (ChangeEvent p = parent; p != null; p = p.parent) ay += p.y - p.getChildScrollY();
		return ay;
	}

	/** The vertical scroll a container applies to its children (0 here). */
	protected int getChildScrollY() { return 0; }

	/**
	 * Uses absolute coordinates; the right and bottom edges are exclusive. Example: absolute x 10
	 * with width 20 covers 10 to 29.
	 */
	public boolean contains(int ax, int ay)
	{
		int lx = getAbsoluteX(), ly = getAbsoluteY();
		return ax >= lx && ay >= ly && ax < lx + width && ay < ly + height;
	}

	/** The layer (screen) this component is on, or null. */
	public Layer getLayer()
	{
		Layer found = null;
		// The walk goes on to the root, so with nested layers the outermost one is returned.
		for (ChangeEvent c = this; c != null; c = c.parent)
		{
			if (c instanceof Layer) found = (Layer)c;
		}
		return found;
	}

	public Insets getStyle() { return style; }
	public void setStyle(Insets style) { this.style = style; }

	public boolean isVisible() { return visible; }
	public void setVisible(boolean v) { visible = v; }

	/**
	 * A hidden component is never focusable.
	 */
	public boolean isFocusable() { return focusable && visible; }
	public void setFocusable(boolean f) { focusable = f; }

	public boolean hasFocus() { return focused; }
	public void setFocus(boolean f) { focused = f; }

	public Dimension getPreferredSize()
	{
		// A set preferred size wins over calcPreferredSize(); a null result from it becomes 0 by
		// 0.
		if (preferredSize != null) return preferredSize;
		Dimension d = calcPreferredSize();
		return d != null ? d : new Dimension(0, 0);
	}

	public void setPreferredSize(Dimension d) { preferredSize = d; }
	public int getPreferredWidth() { return getPreferredSize().getWidth(); }
	public int getPreferredHeight() { return getPreferredSize().getHeight(); }

	/** Computes the preferred size; subclasses override. */
	protected Dimension calcPreferredSize()
	{
		// Paddings 0 and 2 add to the height, and 1 and 3 to the width.
		int h = style.getFont().getHeight() + style.getPadding(0) + style.getPadding(2);
		return new Dimension(style.getPadding(1) + style.getPadding(3), h);
	}

	/** Paints this component at (getX(), getY()); the default paints the background. */
	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
	}

	public void paintBackground(OffsetGraphics g)
	{
		style.paintBackground(g, x, y, width, height);
	}

	public void repaint()
	{
		Platform.getInstance().repaint();
	}

	public void invalidate()
	{
		// The layer handles the redraw; a component with no layer, or the layer itself, repaints
		// the whole platform.
		Layer l = getLayer();
		if (l != null && l != this) l.invalidate();
		else repaint();
	}

	/** True if this component uses the given game action itself (e.g. UP/DOWN in a list). */
	public boolean wantsKey(int gameAction) { return false; }

	public void keyDown(int code) { }
	public void keyUp(int code) { }
	public void keyRepeat(int code) { }
	public void onPress(int x, int y) { }
	public void onDrag(int x, int y) { }
	public void onRelease(int x, int y) { }
}
