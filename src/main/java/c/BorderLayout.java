/*
 * Places a container's children by their constraint strings. North and South take the full width
 * at their preferred height, and West and East take their preferred width in the height left
 * between those strips. Center gets whatever remains. Both layoutChildren and getPreferredSize
 * look up each region through find, so if several children share one constraint, only the first
 * one in child order is used.
 */
package c;

import layouts.Layout;
import unnamed.ChangeEvent;
import unnamed.Dimension;
import unnamed.ItemHolder;

/** "North", "South", "West", "East" at their preferred sizes; "Center" (or no constraint) takes the rest. */
public class BorderLayout extends Layout
{
	private static ChangeEvent find(ItemHolder parent, String where)
	{
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			ChangeEvent c = parent.getComponentAt(i);
			String k = parent.getConstraint(c);
			// A child with a null constraint is matched as "Center", so a child added without a
			// constraint fills the middle.
			if (where.equals(k == null ? "Center" : k)) return c;
		}
		return null;
	}

	public void layoutChildren(ItemHolder parent, int x, int y, int w, int h)
	{
		ChangeEvent n = find(parent, "North"), s = find(parent, "South"),
			west = find(parent, "West"), e = find(parent, "East"), c = find(parent, "Center");
		// These four edges shrink as each edge region is placed, so the order of the steps
		// matters. North and South claim the full width first, which leaves West and East only the
		// height between them. For example, with h=100, North 20 and South 10, the side columns
		// get 70.
		int top = y, bottom = y + h, left = x, right = x + w;
		if (n != null)
		{
			int ph = n.getPreferredHeight();
			n.setBounds(x, top, w, ph);
			top += ph;
		}
		if (s != null)
		{
			int ph = s.getPreferredHeight();
			bottom -= ph;
			s.setBounds(x, bottom, w, ph);
		}
		if (west != null)
		{
			int pw = west.getPreferredWidth();
			west.setBounds(left, top, pw, bottom - top);
			left += pw;
		}
		if (e != null)
		{
			int pw = e.getPreferredWidth();
			right -= pw;
			e.setBounds(right, top, pw, bottom - top);
		}
		if (c != null)
		{
			// Clamped at zero so that Center never gets a negative size when the edge regions'
			// preferred sizes add up to more than the container.
			c.setBounds(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
		}
	}

	private static int pw(ChangeEvent c) { return c == null ? 0 : c.getPreferredWidth(); }
	private static int ph(ChangeEvent c) { return c == null ? 0 : c.getPreferredHeight(); }

	public Dimension getPreferredSize(ItemHolder parent)
	{
		ChangeEvent n = find(parent, "North"), s = find(parent, "South"),
			west = find(parent, "West"), e = find(parent, "East"), c = find(parent, "Center");
		// Width is the largest of North, South and the middle row (West+Center+East). For example,
		// North 60 with a middle row of 30+50+20 gives 100. Height stacks North, South and the
		// tallest middle child.
		int w = Math.max(Math.max(pw(n), pw(s)), pw(west) + pw(c) + pw(e));
		int h = ph(n) + ph(s) + Math.max(ph(c), Math.max(ph(west), ph(e)));
		return new Dimension(w, h);
	}
}
