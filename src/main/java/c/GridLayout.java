/*
 * Lays out children in a fixed number of equal-width columns, filling rows left to right in child
 * order. Each row is as tall as the tallest preferred height in it, and rows stack from the top
 * without regard to the given height.
 */
package c;

import layouts.Layout;
import unnamed.ChangeEvent;
import unnamed.Dimension;
import unnamed.ItemHolder;

/** Equal columns; each row is as tall as its tallest cell. */
public class GridLayout extends Layout
{
	private final int columns;

	public GridLayout(int columns)
	{
		// The column count is clamped to at least 1, so the width division and the row loops
		// always stay defined.
		this.columns = Math.max(1, columns);
	}

	public void layoutChildren(ItemHolder parent, int x, int y, int w, int h)
	{
		int n = parent.getComponentCount();
		// Integer division leaves any remainder unused at the right. For example, w=100 with 3
		// columns gives cells 33 wide and 1 spare pixel.
		int cw = w / columns;
		for (int row = 0; row * columns < n; row++)
		{
			int rh = 0;
			for (int i = row * columns; i < n && i < (row + 1) * columns; i++)
			{
				// A first pass finds the row height, and a second pass gives every cell in the row
				// that height.
				rh = Math.max(rh, parent.getComponentAt(i).getPreferredHeight());
			}
			for (int i = row * columns; i < n && i < (row + 1) * columns; i++)
			{
				parent.getComponentAt(i).setBounds(x + (i % columns) * cw, y, cw, rh);
			}
			y += rh;
		}
	}

	public Dimension getPreferredSize(ItemHolder parent)
	{
		int n = parent.getComponentCount();
		int h = 0, w = 0;
		for (int row = 0; row * columns < n; row++)
		{
			int rh = 0, rw = 0;
			for (int i = row * columns; i < n && i < (row + 1) * columns; i++)
			{
				ChangeEvent c = parent.getComponentAt(i);
				rh = Math.max(rh, c.getPreferredHeight());
				rw = Math.max(rw, c.getPreferredWidth());
			}
			h += rh;
			// All columns are equally wide, so the preferred width is the widest cell times the
			// column count.
			w = Math.max(w, rw * columns);
		}
		return new Dimension(w, h);
	}
}
