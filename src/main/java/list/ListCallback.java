package list;

import unnamed.BaseListView;
import unnamed.ChangeEvent;

/**
 * Gives the component that paints one row of a list.
 */
public interface ListCallback
{
	public ChangeEvent obtainItemView(BaseListView list, Object element, int index, boolean isSelected);

	public ChangeEvent getEmptyView(BaseListView list);
}
