/*
 * A scrollable list component. It keeps a ListModel whose selected index serves as both selection
 * and focus, and sizes every row from the style font and an icon. When the list itself implements
 * ListCallback, it paints the visible rows through that callback. Up and down keys move the
 * selection with wrap-around and scroll it into view. A pointer press selects a row, and a drag
 * past 3 pixels scrolls when touch tracking is on. A release without a drag on the already
 * selected row becomes a select key press and release on the layer.
 */
package unnamed;

import decor.Insets;

import list.ArrayListModel;
import list.ListCallback;
import list.ListModel;

/**
 * A vertical list of rows: the model, the selection, scrolling, keys and
 * pointer, and painting through the row renderer (the ListCallback).
 */
public class BaseListView extends ChangeEvent
{
	/**
	 * Game action codes, compared with what Platform returns from getGameAction for a key code.
	 */
	private static final int UP = 1, DOWN = 6, FIRE = 8;
	private ListModel model = new ArrayListModel();
	private Item prototype;
	private int scrollY;
	private int minimumRows = 1;
	private boolean dirty = true;
	private boolean singleSelect;
	private boolean trackTouch;
	private boolean selectable = true;
	private int widthHint = -1;
	/**
	 * -1 means no press is in progress, so onDrag ignores moves and onRelease cannot count a tap.
	 */
	private int pressY = -1;
	private boolean dragged;

	public BaseListView()
	{
		setFocusable(true);
	}

	public void setModel(ListModel model)
	{
		// A null model becomes an empty one so later calls need no null checks. The scroll resets
		// because the old offset may lie past the new content.
		this.model = model == null ? new ArrayListModel() : model;
		scrollY = 0;
		dirty = true;
		repaint();
	}

	public ListModel getModel()
	{
		return model;
	}

	public void setMinimumRows(int rows) { minimumRows = rows; }
	public void setDirty(boolean dirty) { this.dirty = dirty; }
	public boolean isDirty() { return dirty; }
	public void setSingleSelect(boolean single) { singleSelect = single; }
	public boolean isSingleSelect() { return singleSelect; }
	public void setTrackTouch(boolean track) { trackTouch = track; }
	public void setSelectable(boolean selectable) { this.selectable = selectable; }

	/** Sets the item used to measure the row height. */
	public void setPrototype(Item item)
	{
		prototype = item;
	}

	/** The number of rows. */
	public int getSize()
	{
		return model.size();
	}

	/** The width the labels are cut to (subclasses clear their caches). */
	public void setSize(int width)
	{
		widthHint = width;
	}

	private ListCallback callback()
	{
		// Without a callback, paint draws only the background and the scroll bar check.
		return this instanceof ListCallback ? (ListCallback)this : null;
	}

	/** The size of one row (the width of the list, the height of the tallest content). */
	public Dimension getRowDimension(boolean all)
	{
		Insets s = getStyle();
		// The height is the larger of the font height and the icon height, plus 4: a 14 pixel font
		// with a 16 pixel icon gives rows 20 high. The icon comes from the prototype, else from
		// the first row if it is a FileRef.
		int h = s.getFont().getHeight();
		Object icon = prototype != null ? prototype.getIcon() : null;
		if (icon == null && model.size() > 0 && model.get(0) instanceof FileRef) icon = ((FileRef)model.get(0)).getIcon();
		if (icon instanceof Drawable) h = Math.max(h, ((Drawable)icon).getHeight());
		return new Dimension(getWidth() - s.getPadding(1) - s.getPadding(3), h + 4);
	}

	public int getRowSpacing()
	{
		return 0;
	}

	private int rowPitch()
	{
		// At least 1, so the divisions in paint and rowAt can never divide by zero.
		return Math.max(1, getRowDimension(false).getHeight() + getRowSpacing());
	}

	/** The absolute y of row 0, scroll included. */
	public int getListTop()
	{
		return getAbsoluteY() + getStyle().getPadding(0) - scrollY;
	}

	public int getScrollY()
	{
		return scrollY;
	}

	public void setScrollY(int y)
	{
		int max = getVirtualHeight() - getHeight();
		// The upper bound may be negative when the content is shorter than the view; the outer max
		// then yields 0. For example, with virtual height 200 and height 120, y = 150 clamps to
		// 80.
		scrollY = Math.max(0, Math.min(y, max));
		repaint();
	}

	public int getVirtualHeight()
	{
		Insets s = getStyle();
		return getSize() * rowPitch() + s.getPadding(0) + s.getPadding(2);
	}

	public int getSelectedIndex()
	{
		return model.getSelectedIndex();
	}

	public int getFocusedIndex()
	{
		return model.getSelectedIndex();
	}

	public void setSelectedIndex(int index, boolean scroll)
	{
		model.setSelectedIndex(index);
		if (scroll) scrollTo(index);
		repaint();
	}

	/** Scrolls so that the row is fully visible. */
	private void scrollTo(int index)
	{
		// For example, with a pitch of 20 and 100 visible pixels, row 7 starts at 140; with
		// scrollY at 0, its bottom at 160 lies past 100, so the scroll becomes 60.
		if (index < 0 || getHeight() <= 0) return;
		Insets s = getStyle();
		int pitch = rowPitch();
		int visible = getHeight() - s.getPadding(0) - s.getPadding(2);
		int top = index * pitch;
		if (top < scrollY) setScrollY(top);
		else if (top + pitch > scrollY + visible) setScrollY(top + pitch - visible);
	}

	/** The command buttons of the list (ItemListView: its listeners). */
	public Button[] getActionButtons()
	{
		if (this instanceof ItemListView) return ((ItemListView)this).getItems();
		return new Button[0];
	}

	/** Model callback: the selection moved. */
	public void select(int oldIndex, int newIndex)
	{
		repaint();
	}

	/** Model callback: the content changed. */
	public void refreshList()
	{
		dirty = true;
		invalidate();
	}

	public void setBounds(int x, int y, int w, int h)
	{
		// A negative hint means bounds were never set, so setSize runs on the first layout even if
		// the width is unchanged.
		boolean widthChanged = w != getWidth() || widthHint < 0;
		super.setBounds(x, y, w, h);
		if (widthChanged) setSize(w);
		// Keeps the focused row in view after a resize.
		scrollTo(getFocusedIndex());
	}

	protected Dimension calcPreferredSize()
	{
		// Reserves at least minimumRows rows, so an empty list still takes up space.
		int rows = Math.max(minimumRows, getSize());
		Insets s = getStyle();
		return new Dimension(getWidth(), rows * rowPitch() + s.getPadding(0) + s.getPadding(2));
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		ListCallback cb = callback();
		if (cb == null) return;
		Insets s = getStyle();
		// Saves the caller's clip, because clipRect narrows it and it is restored after painting.
		int cx = g.getClipLocalX(), cy = g.getClipLocalY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(getX(), getY(), getWidth(), getHeight());
		int n = getSize();
		int x = getX() + s.getPadding(1);
		int w = getWidth() - s.getPadding(1) - s.getPadding(3);
		if (n == 0)
		{
			// The empty view takes the slot of the first row.
			ChangeEvent empty = cb.getEmptyView(this);
			if (empty != null)
			{
				empty.setBounds(x, getY() + s.getPadding(0), w, getRowDimension(false).getHeight());
				empty.paint(g);
			}
		}
		else
		{
			int rowH = getRowDimension(false).getHeight();
			int pitch = rowPitch();
			int top = getY() + s.getPadding(0) - scrollY;
			// With scrollY 45 and pitch 20, drawing starts at row 2, which is partly hidden above
			// the top.
			int first = Math.max(0, scrollY / pitch);
			int selected = getFocusedIndex();
			for (int i = first; i < n; i++)
			{
				int y = top + i * pitch;
				// Rows that start below the bottom edge are not drawn, nor any after them.
				if (y >= getY() + getHeight()) break;
				boolean isSelected = i == selected;
				if (isSelected && selectable)
				{
					// The highlight is filled before the row view is painted, so the row content
					// shows on top of it.
					g.setColor(0x2966B8);
					g.fillRect(x, y, w, rowH);
				}
				ChangeEvent row = cb.obtainItemView(this, model.get(i), i, isSelected);
				if (row != null)
				{
					row.setBounds(x, y, w, rowH);
					row.paint(g);
				}
			}
		}
		g.setClip(cx, cy, cw, ch);
		if (getVirtualHeight() > getHeight()) paintScrollBar(g);
	}

	/** Paints after the rows (the scroll bar); subclasses override. */
	protected void paintScrollBar(OffsetGraphics g)
	{
	}

	public boolean wantsKey(int gameAction)
	{
		return gameAction == UP || gameAction == DOWN || gameAction == FIRE;
	}

	public void keyDown(int code)
	{
		int action = Platform.getInstance().getGameAction(code);
		int n = getSize();
		if (n == 0) return;
		int sel = getFocusedIndex();
		// Wraps at both ends: UP from row 0, or with no selection (-1), goes to the last row; DOWN
		// from the last row goes to row 0.
		if (action == UP) setSelectedIndex(sel <= 0 ? n - 1 : sel - 1, true);
		else if (action == DOWN) setSelectedIndex(sel >= n - 1 ? 0 : sel + 1, true);
	}

	public void keyRepeat(int code)
	{
		keyDown(code);
	}

	private int rowAt(int absY)
	{
		int y = absY - getListTop();
		// Positions below the last row give an index of size or more, so callers check the upper
		// bound.
		return y < 0 ? -1 : y / rowPitch();
	}

	public void onPress(int x, int y)
	{
		pressY = y;
		dragged = false;
		int row = rowAt(y);
		// Selects without scrolling, so the row stays under the finger.
		if (row >= 0 && row < getSize()) setSelectedIndex(row, false);
	}

	public void onDrag(int x, int y)
	{
		if (pressY < 0) return;
		// Once movement passes 3 pixels the gesture is a drag until release, so it cannot end as a
		// tap.
		if (Math.abs(y - pressY) > 3) dragged = true;
		if (dragged && trackTouch)
		{
			// Scrolls against the finger's motion. pressY moves along so each step applies only
			// the new distance.
			setScrollY(scrollY + pressY - y);
			pressY = y;
		}
	}

	public void onRelease(int x, int y)
	{
		int row = rowAt(y);
		// onPress has already selected the row under the press, so a tap is a release on that same
		// row with no drag between.
		boolean tap = !dragged && pressY >= 0 && row >= 0 && row < getSize() && row == getFocusedIndex();
		pressY = -1;
		Layer layer = getLayer();
		if (!tap || layer == null) return;
		// a tap on the selected row is a press and release of select on the screen
		layer.keyDown(-5);
		layer.keyUp(-5);
	}
}
