package unnamed;

/**
 * A command (soft key or menu entry): a label and the listener it is sent to.
 */
public class Button extends Item
{
	private static int nextId = 0;
	private final ButtonListener listener;
	private final int id;
	private Dialog dialog;
	private boolean spacer;

	public Button(ButtonListener listener, String label)
	{
		super(label);
		this.listener = listener;
		// Synchronized so that concurrent constructions get distinct ids.
		synchronized (Button.class)
		{
			id = nextId++;
		}
	}

	public int getIdentifier()
	{
		return id;
	}

	public ButtonListener getListener()
	{
		return listener;
	}

	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog;
	}

	public Dialog getDialog()
	{
		return dialog;
	}

	public void setSpacer(boolean spacer)
	{
		this.spacer = spacer;
	}

	public boolean isSpacer()
	{
		return spacer;
	}

	/**
	 * Fires this command for the given screen: a message view waiting in
	 * getSelectedChoice() takes it first, otherwise the listener gets it.
	 */
	public void fire(Layer layer)
	{
		if (layer instanceof DisplayPanel)
		{
			ChangeEvent source = ((DisplayPanel)layer).getSource();
			// A view that accepts the command consumes it, and the listener is not called.
			if (source instanceof CommandPanel && ((CommandPanel)source).choose(this)) return;
		}
		// Spacers never reach the listener.
		if (spacer || listener == null) return;
		// The dialog is null when the screen is not a Dialog.
		listener.commandAction(this, layer instanceof Dialog ? (Dialog)layer : null);
	}
}
