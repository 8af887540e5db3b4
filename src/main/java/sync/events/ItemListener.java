/*
 * Single-method callback that receives one ChangeEvent for each item.
 */
package sync.events;

import unnamed.ChangeEvent;

public interface ItemListener {

	public void onItem(ChangeEvent event);

}
