/*
 * Callback pair that receives a ChangeEvent when a block starts and again when it ends.
 */
package sync.events;

import unnamed.ChangeEvent;

public interface BlockListener {

	public void onStart(ChangeEvent event);
	public void onEnd(ChangeEvent event);

}
