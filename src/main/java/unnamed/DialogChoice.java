package unnamed;

import sync.events.TaggedValue;

/**
 * A command as the list views and tasks name it (the same thing as Button).
 */
public class DialogChoice extends Button
{
	private boolean active = true;

	public DialogChoice(ButtonListener listener, String label)
	{
		super(listener, label);
	}

	public String getName()
	{
		return getLabel();
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	/** Fires the command; the value is the component it came from. */
	public void invoke(TaggedValue value)
	{
		Object src = value == null ? null : value.getValue();
		// Only a ChangeEvent source hands on its layer; any other value, or none, fires with null.
		fire(src instanceof ChangeEvent ? ((ChangeEvent)src).getLayer() : null);
	}
}
