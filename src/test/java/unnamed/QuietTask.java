/*
 * Implements Task with controls that never report finished or cancelled, so file-system calls run
 * to the end. Progress messages collect in messages and the last percentage in progress.
 */
package unnamed;

/** A task without a controller, for tests that drive a file system directly. */
class QuietTask implements Task
{
	final StringBuffer messages = new StringBuffer();

	/**
	 * Stays -1 until setProgress is first called.
	 */
	int progress = -1;

	public void run() { }
	public int getKind() { return 19; }
	public boolean hasCancelButton() { return true; }
	public boolean hasDisconnectButton() { return false; }
	public void setDialog(DisplayPanel dialog) { }
	public DisplayPanel getDialog() { return null; }
	public boolean isFinished() { return false; }
	public void markFinished() { }
	public boolean isCancelled() { return false; }
	public void pause() { }
	public void resume() { }
	public void setStatus(int status) { }
	public CommandSource getManager() { return null; }
	/**
	 * Never throws, so operations are never stopped as inactive.
	 */
	public void checkActive() throws CodedException { }
	/**
	 * Each message is followed by a newline.
	 */
	public void showProgressMessage(String message) { messages.append(message).append('\n'); }
	public void setProgress(int percentage) { progress = percentage; }
}
