/*
 * A screen built from an optional content panel at the top, a scrolling Body and a PaneSet
 * soft-key bar at the bottom; layout stacks them and then sets focus and scrolls to it. Commands
 * added through onItemAdded are sorted by updateSoftKeys into a right key, a left key or a menu.
 * Soft-key releases and bar taps fire them on the event thread, and the menu is shown as a
 * blocking ItemGroup on a worker thread. Up and down keys move focus unless the focused component
 * wants them; other keys and pointer presses go to the focused or pressed component.
 */
package unnamed;

import java.util.Vector;

import action.TapAction;
import layouts.Layout;

/**
 * A screen: a title strip (the content panel), a scrolling body and the
 * soft-key bar. It keeps the commands (Items) that the soft keys and the
 * menu fire, and routes the keys to the focused component.
 */
public class Layer extends Toolbar
{
	/**
	 * Raw key codes; a soft key acts only when its release matches the press recorded in
	 * pressedSoftKey.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
	/**
	 * Game-action values, compared with what Platform.getGameAction returns.
	 */
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

	/** The scrolling body; its children are what add() adds. */
	private static final class Body extends ItemHolder
	{
		/**
		 * Offset of the visible window into the content, kept by clampScroll between 0 and
		 * contentHeight minus the body height.
		 */
		int scrollY;
		int contentHeight;

		protected int getChildScrollY()
		{
			return scrollY;
		}

		public void layout()
		{
			// Children are laid out at the body's own size; the lowest child bottom becomes
			// contentHeight, which may exceed the height and so allows scrolling.
			getLayoutManager().layoutChildren(this, 0, 0, getWidth(), getHeight());
			int h = 0;
			for (int i = 0; i < getComponentCount(); i++)
			{
				ChangeEvent c = getComponentAt(i);
				h = Math.max(h, c.getY() + c.getHeight());
			}
			contentHeight = h;
			clampScroll();
		}

		void clampScroll()
		{
			// With content 300 and height 200, scroll stays within 0 to 100; with content 150 the
			// upper limit is -50, so scroll becomes 0.
			scrollY = Math.max(0, Math.min(scrollY, contentHeight - getHeight()));
		}

		public void paint(OffsetGraphics g)
		{
			g.setColor(d.ThemeManager.get().getColor(2));
			g.fillRect(getX(), getY(), getWidth(), getHeight());
			int cx = g.getClipLocalX(), cy = g.getClipLocalY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(getX(), getY(), getWidth(), getHeight());
			// Moves the origin up by scrollY so that content at y equal to scrollY shows at the
			// body's top; the clip set just before hides everything outside the body.
			g.translate(getX(), getY() - scrollY);
			paintChildren(g);
			g.translate(-getX(), -(getY() - scrollY));
			g.setClip(cx, cy, cw, ch);
		}
	}

	private final Body body = new Body();
	private final PaneSet paneSet = new PaneSet(this);
	private PanelLayout contentPanel;
	private final Vector commands = new Vector();
	private Item defaultItem;
	private Item leftItem, rightItem;
	private Vector menuItems;
	private ChangeEvent focused;
	/**
	 * Starts true, so the first ensureLayout always lays the screen out.
	 */
	private boolean needsLayout = true;
	private boolean bkSource;
	/**
	 * The soft key code last pressed, or 0 when none is pending.
	 */
	private int pressedSoftKey;
	/** Width of the frame around the body (popups). */
	int frame;

	public Layer()
	{
		// Body and bar are parented to the screen but kept in no holder; layout and paint place
		// and draw them directly.
		body.setParent(this);
		paneSet.setParent(this);
		getStyle().setStyle(new StyleBuilder(0));
	}

	// ---- body -------------------------------------------------------

	public void add(String constraint, ChangeEvent c)
	{
		body.add(constraint, c);
	}

	public void remove(ChangeEvent c)
	{
		body.remove(c);
		// Drops the focus if the removed subtree held it.
		if (focused != null && !body.contains(focused)) focused = null;
	}

	public void setLayout(Layout layout)
	{
		body.setLayout(layout);
	}

	public void setContentPanel(PanelLayout panel)
	{
		if (contentPanel != null) contentPanel.setParent(null);
		contentPanel = panel;
		if (panel != null) panel.setParent(this);
		invalidate();
	}

	public PaneSet getPaneSet()
	{
		return paneSet;
	}

	public void setFramed(boolean b) { }
	public void setClosable(boolean b) { }
	public void setActions(TapAction in, TapAction out) { }
	public void setLeftAction(TapAction a) { }
	public void setRightAction(TapAction a) { }
	public boolean isMirrored() { return false; }

	public boolean isBkSource() { return bkSource; }
	public void setBkSource(boolean b) { bkSource = b; }

	public void initFromSource(ChangeEvent c)
	{
		setFocused(c);
	}

	// ---- layout and painting ---------------------------------------

	public void invalidate()
	{
		needsLayout = true;
		repaint();
	}

	/** Lays the screen out if it is invalid or its bounds changed. */
	void ensureLayout(int x, int y, int w, int h)
	{
		// A repeat call with the same bounds and no invalidate since does nothing.
		if (needsLayout || x != getX() || y != getY() || w != getWidth() || h != getHeight())
		{
			needsLayout = false;
			setBounds(x, y, w, h);
		}
	}

	public void layout()
	{
		int w = getWidth(), h = getHeight();
		// The top offset starts at frame and grows by the panel's preferred height; with height
		// 320, frame 0, panel 20 and bar 30, the body sits at y 20 with height 270.
		int th = frame;
		if (contentPanel != null)
		{
			int ph = contentPanel.getPreferredHeight();
			contentPanel.setBounds(0, th, w, ph);
			th += ph;
		}
		int bh = paneSet.getPreferredHeight();
		paneSet.setBounds(0, h - bh, w, bh);
		body.setBounds(frame, th, Math.max(0, w - 2 * frame), Math.max(0, h - th - bh));
		// Focus is reset when it is missing or no longer inside the body, then the view scrolls to
		// it.
		if (focused == null || !body.contains(focused)) focusFirst();
		scrollToFocused();
	}

	public void paint(OffsetGraphics g)
	{
		g.translate(getX(), getY());
		getStyle().paintBackground(g, 0, 0, getWidth(), getHeight());
		if (contentPanel != null) contentPanel.paint(g);
		paintContent(g);
		paneSet.paint(g);
		g.translate(-getX(), -getY());
	}

	/** Paints the body. */
	public void paintContent(OffsetGraphics g)
	{
		body.paint(g);
	}

	// ---- commands and soft keys -----------------------------------

	public void onItemAdded(Item item)
	{
		// Duplicates are ignored; every change recomputes the soft keys.
		if (item != null && !commands.contains(item)) commands.addElement(item);
		updateSoftKeys();
	}

	public void onItemRemoved(Item item)
	{
		commands.removeElement(item);
		updateSoftKeys();
	}

	public void removeAllCommands()
	{
		commands.removeAllElements();
		updateSoftKeys();
	}

	public void setDefaultItem(Item item)
	{
		defaultItem = item;
		updateSoftKeys();
	}

	public int getCommandCount()
	{
		return commands.size();
	}

	public Item getCommand(int i)
	{
		return (Item)commands.elementAt(i);
	}

	private static boolean isBlank(Item it)
	{
		String l = it.getLabel();
		return l == null || l.trim().length() == 0;
	}

	/** Right soft key = the back item (or the last command); left = the single other command or "Menu". */
	synchronized void updateSoftKeys()
	{
		// The default item and commands with blank labels never go to the left key or the menu.
		Vector others = new Vector();
		for (int i = 0; i < commands.size(); i++)
		{
			Item it = (Item)commands.elementAt(i);
			if (it != defaultItem && !isBlank(it)) others.addElement(it);
		}
		// With no default and commands A, B, C, C goes right and A and B form the menu; with only
		// A, A goes left and right stays empty; with default D and A, D goes right and A left.
		Item r = defaultItem;
		if (r == null && others.size() >= 2)
		{
			r = (Item)others.lastElement();
			others.removeElement(r);
		}
		rightItem = r;
		leftItem = others.size() == 1 ? (Item)others.elementAt(0) : null;
		menuItems = others.size() > 1 ? others : null;
		// The left label is the single command's label, "Menu" when there are several, and empty
		// otherwise.
		paneSet.setLabels(leftItem != null ? leftItem.getLabel() : menuItems != null ? "Menu" : "",
			rightItem != null ? rightItem.getLabel() : "");
		invalidate();
	}

	/** A soft key was released (or its pane clicked). */
	void softKey(boolean left)
	{
		Item it;
		Vector menu;
		// Reads the current assignment under the lock that updateSoftKeys holds, then fires
		// outside it.
		synchronized (this)
		{
			it = left ? leftItem : rightItem;
			menu = left ? menuItems : null;
		}
		if (it != null) fire(it);
		else if (menu != null) openMenu(menu);
	}

	/** Fires a command on the event thread. */
	protected void fire(final Item it)
	{
		Platform p = Platform.getInstance();
		// Runs directly when already on the event thread, otherwise queues the call.
		if (p.isEventThread())
		{
			it.fire(this);
		}
		else
		{
			p.invokeLater(new Runnable()
			{
				public void run()
				{
					it.fire(Layer.this);
				}
			});
		}
	}

	/** Shows the commands in a popup (on a worker thread, since place() blocks) and fires the choice. */
	private void openMenu(final Vector items)
	{
		// Runs on its own thread because ItemGroup.place blocks until a choice; errors there are
		// only printed.
		new Thread()
		{
			public void run()
			{
				try
				{
					Item chosen = placeMenu(new ItemGroup(createItemList(items)));
					if (chosen != null) fire(chosen);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}.start();
	}

	protected Item placeMenu(ItemGroup group)
	{
		// The popup's top margin is a third of the screen height; the other margins are zero.
		return group.place(getHeight() / 3, 0, 0, 0, true);
	}

	protected BaseListView createItemList(Vector items)
	{
		ItemListView list = new ItemListView("");
		FileRef[] refs = new FileRef[items.size()];
		for (int i = 0; i < refs.length; i++)
		{
			refs[i] = (FileRef)items.elementAt(i);
		}
		list.setItems(refs);
		return list;
	}

	// ---- focus and keys --------------------------------------------

	public ChangeEvent getFocused()
	{
		return focused;
	}

	public void setFocused(ChangeEvent c)
	{
		// Setting the same component again does nothing, so focus changes are not repeated.
		if (focused == c) return;
		if (focused != null) focused.setFocus(false);
		focused = c;
		if (c != null) c.setFocus(true);
		scrollToFocused();
		repaint();
	}

	private Vector focusables()
	{
		Vector v = new Vector();
		body.collectFocusable(v);
		return v;
	}

	private void focusFirst()
	{
		Vector v = focusables();
		// With nothing focusable, a lone body child still gets focus so that it receives keys;
		// otherwise focus becomes null.
		if (v.size() > 0) setFocused((ChangeEvent)v.elementAt(0));
		else setFocused(body.getComponentCount() == 1 ? body.getComponentAt(0) : null);
	}

	/** The top of c in body content coordinates. */
	private int bodyY(ChangeEvent c)
	{
		int y = 0;
		// Sums the y offsets up to the body, giving a position in content coordinates that does
		// not depend on scroll.
		for (ChangeEvent p = c; p != null && p != body; p = p.getParent()) y += p.getY();
		return y;
	}

	private void scrollToFocused()
	{
		ChangeEvent c = focused;
		// No scrolling when nothing is focused, when focus lies outside the body, or when focus is
		// the body's only direct child and is not a holder.
		if (c == null || !body.contains(c) || c.getParent() == body && body.getComponentCount() == 1 && !(c instanceof ItemHolder))
		{
			return;
		}
		int y = bodyY(c), h = c.getHeight(), bh = body.getHeight();
		// A component taller than the body is aligned to its top; otherwise the view moves just
		// enough to show all of it, e.g. y 250, h 40, body 200 and scroll 0 give scroll 90.
		if (y < body.scrollY || h > bh) body.scrollY = y;
		else if (y + h > body.scrollY + bh) body.scrollY = y + h - bh;
		body.clampScroll();
	}

	private void moveFocus(boolean down)
	{
		Vector v = focusables();
		int i = v.indexOf(focused);
		// The scroll step is the default font height, but at least 8 pixels.
		int step = Math.max(8, TextMeasurer.getDefault().getHeight());
		int next = down ? i + 1 : i - 1;
		// With nothing focused, down starts at the first focusable component and up at the last.
		if (i < 0) next = down ? 0 : v.size() - 1;
		if (next >= 0 && next < v.size())
		{
			ChangeEvent c = (ChangeEvent)v.elementAt(next);
			int y = bodyY(c);
			// content between the fields (labels) comes into view first
			if (down && i >= 0 && y + c.getHeight() > body.scrollY + body.getHeight() + step * 3)
			{
				// While the next field is more than three steps beyond the visible edge, each key
				// press scrolls one step instead of moving focus.
				body.scrollY += step;
			}
			else if (!down && i >= 0 && y < body.scrollY - step * 3)
			{
				body.scrollY -= step;
			}
			else
			{
				setFocused(c);
				c.repaint();
			}
		}
		else
		{
			// Past either end of the focusable list the body only scrolls a step, clamped below.
			body.scrollY += down ? step : -step;
		}
		body.clampScroll();
		repaint();
	}

	private static boolean isSoftKey(int code)
	{
		return code == SOFT_LEFT || code == SOFT_RIGHT || code == CLEAR;
	}

	private boolean traverses(int ga)
	{
		// Up and down traverse focus unless the focused component claims the key through wantsKey.
		return (ga == UP || ga == DOWN) && (focused == null || !focused.wantsKey(ga));
	}

	public void keyDown(int code)
	{
		if (isSoftKey(code))
		{
			pressedSoftKey = code;
			return;
		}
		int ga = Platform.getInstance().getGameAction(code);
		if (traverses(ga)) moveFocus(ga == DOWN);
		else if (focused != null) focused.keyDown(code);
	}

	public void keyRepeat(int code)
	{
		if (isSoftKey(code)) return;
		int ga = Platform.getInstance().getGameAction(code);
		if (traverses(ga)) moveFocus(ga == DOWN);
		else if (focused != null) focused.keyRepeat(code);
	}

	public void keyUp(int code)
	{
		if (isSoftKey(code))
		{
			// A release whose press this screen did not record is ignored.
			if (pressedSoftKey != code) return;
			pressedSoftKey = 0;
			if (code == CLEAR)
			{
				// Clear fires only the default item, never the left key or the menu.
				Item back = defaultItem;
				if (back != null) fire(back);
			}
			else
			{
				softKey(code == SOFT_LEFT);
			}
			return;
		}
		int ga = Platform.getInstance().getGameAction(code);
		// Traversal keys act on press and repeat, so their release is not forwarded.
		if (traverses(ga)) return;
		if (focused != null) focused.keyUp(code);
	}

	// ---- pointer ----------------------------------------------------

	private ChangeEvent pressed;

	public void onPress(int x, int y)
	{
		pressed = null;
		// Coordinates are absolute, hence the getY offsets; presses on the bar or above the body
		// start nothing.
		if (y >= getY() + paneSet.getY() || y < getY() + body.getY()) return;
		// The loop below climbs from the hit component to a focusable ancestor, stopping at a
		// direct child of the body.
		ChangeEvent c = body.componentAt(x, y);
		while (c != null && !c.isFocusable() && c.getParent() != body) c = c.getParent();
		if (c == null) return;
		// A non-focusable direct child still receives the press but not the focus.
		if (c.isFocusable()) setFocused(c);
		pressed = c;
		c.onPress(x, y);
	}

	public void onDrag(int x, int y)
	{
		if (pressed != null) pressed.onDrag(x, y);
	}

	public void onRelease(int x, int y)
	{
		ChangeEvent c = pressed;
		pressed = null;
		// A release on the bar with nothing pressed is a soft-key tap: the left half acts as the
		// left key and the right half as the right key.
		if (y >= getY() + paneSet.getY() && c == null)
		{
			softKey(x < getX() + getWidth() / 2);
			return;
		}
		if (c != null) c.onRelease(x, y);
	}
}
