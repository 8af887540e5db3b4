/*
 * With axis 1, places children left to right, each at its preferred width cut to the space still
 * free, and stretches the last child to the right edge. Every child gets the full height. Any
 * other axis value hands both layout and sizing to BoxLayout's vertical stack.
 */
package layout;

import layouts.BoxLayout;
import unnamed.ChangeEvent;
import unnamed.Dimension;
import unnamed.ItemHolder;

/** Axis 1: children side by side at their preferred widths, the last one takes the rest. Axis 0: a vertical stack. */
public class RowLayout extends BoxLayout
{
	private final int axis;

	public RowLayout(int axis)
	{
		this.axis = axis;
	}

	public void layoutChildren(ItemHolder parent, int x, int y, int w, int h)
	{
		if (axis != 1)
		{
			super.layoutChildren(parent, x, y, w, h);
			return;
		}
		int n = parent.getComponentCount();
		int right = x + w;
		for (int i = 0; i < n; i++)
		{
			ChangeEvent c = parent.getComponentAt(i);
			// For example, with w=100 and preferred widths 40, 80 and 10: the first child gets 40,
			// the second gets min(80,60)=60, and the last gets the remaining 0.
			int cw = i == n - 1 ? Math.max(0, right - x) : Math.min(c.getPreferredWidth(), Math.max(0, right - x));
			c.setBounds(x, y, cw, h);
			x += cw;
		}
	}

	public Dimension getPreferredSize(ItemHolder parent)
	{
		if (axis != 1)
		{
			return super.getPreferredSize(parent);
		}
		int w = 0, h = 0;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			ChangeEvent c = parent.getComponentAt(i);
			w += c.getPreferredWidth();
			// The preferred width sums all children, and the preferred height is the tallest
			// child.
			h = Math.max(h, c.getPreferredHeight());
		}
		return new Dimension(w, h);
	}
}
