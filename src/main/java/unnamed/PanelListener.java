/*
 * Forwards pair events to the list's select and treats any range event as a cue to refresh the
 * whole list, ignoring its values.
 */
package unnamed;

import sync.events.PairListener;
import sync.events.RangeListener;

class PanelListener
implements PairListener, RangeListener
{
	private final BaseListView list;
	
	private PanelListener(BaseListView list)
	{
		this.list = list;
	}
	
	public void onPair(int key, int value)
	{
		list.select(key, value);
	}

	public void onRange(int key, int value)
	{
		list.refreshList();
	}

	PanelListener(BaseListView list, AccessTag tag)
	{
		this(list);
	}
}
