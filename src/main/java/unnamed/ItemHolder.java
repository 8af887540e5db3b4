/*
 * Keeps children in insertion order in a Vector, with an optional string constraint for each in a
 * Hashtable, and hands placement and preferred size to a Layout (a BoxLayout by default), minus
 * the style's padding. add detaches a child from any other holder and keeps one child per
 * constraint; remove drops the constraint and the parent link. Painting walks the children in
 * order, while hit testing walks them from last to first and descends into nested holders.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import layouts.BoxLayout;
import layouts.Layout;

/** A component that holds children placed by a Layout. */
public class ItemHolder extends ChangeEvent
{
	private final Vector children = new Vector();
	private final Hashtable constraints = new Hashtable();
	private Layout layoutManager;
	private boolean expanding;
	private boolean swipeMode;

	public ItemHolder()
	{
		this(new BoxLayout());
	}

	public ItemHolder(Layout layout)
	{
		this.layoutManager = layout;
		// Holders start with no padding, so by default the layout receives the full bounds.
		getStyle().setPadding(0);
	}

	public void setLayout(Layout layout)
	{
		this.layoutManager = layout;
		invalidate();
	}

	public Layout getLayoutManager()
	{
		return layoutManager;
	}

	public void add(ChangeEvent c)
	{
		add(null, c);
	}

	public void add(String constraint, ChangeEvent c)
	{
		if (c == null) return;
		// A child has one parent holder, so it is taken out of the other one first; re-adding to
		// this holder keeps its place in the order.
		if (c.getParent() instanceof ItemHolder && c.getParent() != this)
		{
			((ItemHolder)c.getParent()).remove(c);
		}
		if (constraint != null)
		{
			// one child per position: a new one replaces the old
			for (int i = children.size() - 1; i >= 0; i--)
			{
				Object old = children.elementAt(i);
				// Constraints compare with equals, so a second child under the same constraint
				// replaces the first; the child itself is skipped, so re-adding it with its own
				// constraint removes nothing.
				if (old != c && constraint.equals(constraints.get(old)))
				{
					remove((ChangeEvent)old);
				}
			}
			constraints.put(c, constraint);
		}
		else
		{
			// Adding without a constraint clears any constraint the child had before.
			constraints.remove(c);
		}
		// Duplicates are never added; a re-added child keeps its earlier position.
		if (!children.contains(c)) children.addElement(c);
		c.setParent(this);
		invalidate();
	}

	public void remove(ChangeEvent c)
	{
		if (children.removeElement(c))
		{
			constraints.remove(c);
			// The parent is cleared only if it still points to this holder.
			if (c.getParent() == this) c.setParent(null);
			invalidate();
		}
	}

	public int getComponentCount()
	{
		return children.size();
	}

	public ChangeEvent getComponentAt(int i)
	{
		return (ChangeEvent)children.elementAt(i);
	}

	public String getConstraint(ChangeEvent c)
	{
		return (String)constraints.get(c);
	}

	public boolean contains(ChangeEvent c)
	{
		// Walks up the parent chain, so this is true for the holder itself and for descendants at
		// any depth, not only direct children.
		for (ChangeEvent p = c; p != null; p = p.getParent())
		{
			if (p == this) return true;
		}
		return false;
	}

	public void setExpanding(boolean b) { expanding = b; }
	public void setOpaque(boolean b) { getStyle().setOpaque(b); }
	public void setSwipeMode(boolean b) { swipeMode = b; }

	public void layout()
	{
		decor.Insets s = getStyle();
		// Padding indices as used here are 0 top, 1 left, 2 bottom, 3 right; the inner size is
		// clamped at zero, so width 10 with side paddings 6 and 6 gives 0, not -2.
		layoutManager.layoutChildren(this, s.getPadding(1), s.getPadding(0),
			Math.max(0, getWidth() - s.getPadding(1) - s.getPadding(3)),
			Math.max(0, getHeight() - s.getPadding(0) - s.getPadding(2)));
	}

	protected Dimension calcPreferredSize()
	{
		Dimension d = layoutManager.getPreferredSize(this);
		decor.Insets s = getStyle();
		return new Dimension(d.getWidth() + s.getPadding(1) + s.getPadding(3),
			d.getHeight() + s.getPadding(0) + s.getPadding(2));
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		// Child coordinates are relative to this holder, so the origin moves by its position for
		// painting and is moved back afterwards.
		g.translate(getX(), getY());
		paintChildren(g);
		g.translate(-getX(), -getY());
	}

	/** Paints the children (in this holder's coordinates), each clipped to its bounds. */
	protected void paintChildren(OffsetGraphics g)
	{
		// The clip is saved so that each child's clipRect narrowing can be undone before the next
		// child is painted.
		int cx = g.getClipLocalX(), cy = g.getClipLocalY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		for (int i = 0; i < children.size(); i++)
		{
			ChangeEvent c = (ChangeEvent)children.elementAt(i);
			// Children wholly outside the clip are skipped; a child whose edge only touches the
			// clip counts as outside.
			if (c.getX() >= cx + cw || c.getY() >= cy + ch || c.getX() + c.getWidth() <= cx || c.getY() + c.getHeight() <= cy)
			{
				continue;
			}
			g.clipRect(c.getX(), c.getY(), c.getWidth(), c.getHeight());
			c.paint(g);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/** Adds the focusable components in this holder, in order, to the vector. */
	public void collectFocusable(Vector into)
	{
		for (int i = 0; i < children.size(); i++)
		{
			ChangeEvent c = (ChangeEvent)children.elementAt(i);
			if (!c.isVisible()) continue;
			// A focusable holder is added itself and not searched further; hidden components and
			// their subtrees are skipped.
			if (c.isFocusable()) into.addElement(c);
			else if (c instanceof ItemHolder) ((ItemHolder)c).collectFocusable(into);
		}
	}

	/** The deepest child at an absolute point, or null. */
	public ChangeEvent componentAt(int ax, int ay)
	{
		// Searches from the last added child so that a later child wins where children overlap;
		// when a nested holder has no deeper match, the holder itself is returned.
		for (int i = children.size() - 1; i >= 0; i--)
		{
			ChangeEvent c = (ChangeEvent)children.elementAt(i);
			if (c.isVisible() && c.contains(ax, ay))
			{
				if (c instanceof ItemHolder)
				{
					ChangeEvent d = ((ItemHolder)c).componentAt(ax, ay);
					if (d != null) return d;
				}
				return c;
			}
		}
		return null;
	}
}
