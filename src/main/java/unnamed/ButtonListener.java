package unnamed;

/**
 * Receives the commands (buttons) fired on a dialog.
 */
public interface ButtonListener
{
	/**
	 * dialog is null when the command was fired on a screen that is not a Dialog.
	 */
	void commandAction( Button button, Dialog dialog );
}
