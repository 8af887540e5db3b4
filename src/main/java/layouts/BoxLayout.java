package layouts;

import unnamed.ChangeEvent;
import unnamed.Dimension;
import unnamed.ItemHolder;

/**
 * Vertical stack, full width. A single child that is not a container fills the
 * whole height (it scrolls itself, e.g. a list); a single container gets at
 * least the whole height.
 */
public class BoxLayout extends Layout
{
	public void layoutChildren(ItemHolder parent, int x, int y, int w, int h)
	{
		int n = parent.getComponentCount();
		if (n == 1)
		{
			ChangeEvent c = parent.getComponentAt(0);
			int ch = c instanceof ItemHolder ? Math.max(h, c.getPreferredHeight()) : h;
			c.setBounds(x, y, w, ch);
			return;
		}
		for (int i = 0; i < n; i++)
		{
			ChangeEvent c = parent.getComponentAt(i);
			int ch = c.getPreferredHeight();
			c.setBounds(x, y, w, ch);
			y += ch;
		}
	}

	public Dimension getPreferredSize(ItemHolder parent)
	{
		int w = 0, h = 0;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			ChangeEvent c = parent.getComponentAt(i);
			w = Math.max(w, c.getPreferredWidth());
			h += c.getPreferredHeight();
		}
		return new Dimension(w, h);
	}
}
