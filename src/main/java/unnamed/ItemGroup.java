package unnamed;

/** A popup menu: a list of Items over the current screen; place() waits for the choice. */
public class ItemGroup extends Layer
{
	private final BaseListView list;
	private final Object lock = new Object();
	private boolean done;
	private Item chosen;

	public ItemGroup(BaseListView list)
	{
		this.list = list;
		add(list);
		initFromSource(list);
		getPaneSet().setLabels("Select", "Cancel");
		// With frame 2, list 60 and panes 20, fitTop needs 82 pixels: for bottomEdge 300 and top
		// 100 it returns 218.
		frame = 2;
	}

	/** The top of the popup: no higher than its content needs above the given bottom edge. */
	int fitTop(int top, int bottomEdge)
	{
		int need = frame + list.getPreferredHeight() + getPaneSet().getPreferredHeight();
		return Math.max(top, bottomEdge - need);
	}

	/** Closes the popup without a choice (another screen was shown). */
	void cancel()
	{
		finish(null);
	}

	/**
	 * Shows the popup inside the given margins over the current screen and
	 * blocks until an item is chosen (returned) or the popup is cancelled (null).
	 * Must not be called on the event thread.
	 */
	public Item place(int top, int bottom, int left, int right, boolean includeTitle)
	{
		// Reset under the lock before showing, so a finish from an earlier use is not taken for
		// this one.
		synchronized (lock)
		{
			done = false;
			chosen = null;
		}
		Platform.getInstance().showPopup(this, top, bottom, left, right);
		try
		{
			synchronized (lock)
			{
				// The loop repeats the wait on a wakeup that did not come from finish().
				while (!done)
				{
					lock.wait();
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		finally
		{
			// The popup is hidden on every way out, including an interrupt.
			Platform.getInstance().hidePopup(this);
		}
		return chosen;
	}

	private void finish(Item item)
	{
		synchronized (lock)
		{
			chosen = item;
			done = true;
			lock.notifyAll();
		}
	}

	private Item selected()
	{
		if (list instanceof ItemListView)
		{
			Object o = ((ItemListView)list).getSelectedItem();
			if (o instanceof Item) return (Item)o;
		}
		return null;
	}

	/**
	 * Left empty so Layer's command-based labels never replace "Select" and "Cancel".
	 */
	void updateSoftKeys()
	{
	}

	void softKey(boolean left)
	{
		finish(left ? selected() : null);
	}

	public void keyUp(int code)
	{
		if (code == CLEAR)
		{
			finish(null);
		}
		else if (code != SOFT_LEFT && code != SOFT_RIGHT && Platform.getInstance().getGameAction(code) == FIRE)
		{
			finish(selected());
		}
		else
		{
			super.keyUp(code);
		}
	}

	public void keyDown(int code)
	{
		// CLEAR is handled entirely on release in keyUp.
		if (code == CLEAR) return;
		super.keyDown(code);
	}

	public void onRelease(int x, int y)
	{
		super.onRelease(x, y);
		// A tap released above or below the popup cancels it.
		if (y < getY() || y >= getY() + getHeight()) finish(null);
	}
}
