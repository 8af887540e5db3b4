package layouts;

import unnamed.Dimension;
import unnamed.ItemHolder;

/** Places the children of an ItemHolder inside a content rectangle (parent coordinates). */
public abstract class Layout
{
	public abstract void layoutChildren(ItemHolder parent, int x, int y, int w, int h);

	/** The preferred size of the content, without the parent's padding. */
	public abstract Dimension getPreferredSize(ItemHolder parent);
}
