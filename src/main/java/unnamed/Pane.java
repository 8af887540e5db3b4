package unnamed;

import java.util.Vector;

import sync.events.TaggedValue;
import sync.events.ValueHandler;

/** A label with an icon that reports clicks to its ValueHandlers. */
public class Pane extends ChangeEvent
{
	private final Vector handlers = new Vector();
	private Drawable icon;

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
		repaint();
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public void addValueHandler(ValueHandler h)
	{
		// Duplicates are ignored, so a handler hears each click once.
		if (!handlers.contains(h)) handlers.addElement(h);
	}

	public void removeValueHandler(ValueHandler h)
	{
		handlers.removeElement(h);
	}

	/** Tells the handlers that this pane was clicked. */
	public void click()
	{
		// Dispatches over a copy, so a handler may add or remove handlers without disturbing this
		// round.
		Object[] hs = new Object[handlers.size()];
		handlers.copyInto(hs);
		for (int i = 0; i < hs.length; i++)
		{
			((ValueHandler)hs[i]).handle(new TaggedValue(this));
		}
	}

	public void onRelease(int x, int y)
	{
		if (contains(x, y)) click();
	}
}
