package unnamed;

/**
 * Receives the commands (buttons) fired on a dialog.
 */
public interface CommandListener2
{
	void commandAction( Button button, Dialog dialog );
}
