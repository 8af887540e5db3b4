/*
 * Tracks at most one selected ListItem among items, with selectedIndex -1 meaning none; selecting
 * also sets the items' own selected flags.
 */
package unnamed;

import java.util.Vector;

public class SelectionModel {
	
	private Vector items = new Vector();
	private int selectedIndex=-1;
		
	public void clearSelection(){
		if (selectedIndex!=-1){
			if (selectedIndex<items.size())
				((ListItem)items.elementAt(selectedIndex)).setSelected(false);
			selectedIndex=-1;
		}
	}
	
	public int getCount() {
		return items.size();
	}
	
	/**
	 * An item that is not in the list gives index -1, so selectIndex throws.
	 */
	public void select(ListItem item) {
		if (item!=null)
			selectIndex(items.indexOf(item));
		else clearSelection();
	}
	
	public void selectIndex(int index) {
		if (index<0 || index>=getCount())
			throw new IllegalArgumentException("Inedx out of bounds");
	
		// The previous item is deselected and repainted, while the new one is only flagged as
		// selected.
		if (selectedIndex!=-1) {
			((ListItem)items.elementAt(selectedIndex)).setSelected(false);
			((ListItem)items.elementAt(selectedIndex)).repaint();
		}
		
		((ListItem)items.elementAt(index)).setSelected(true);
		
		selectedIndex=index;					
	}
	
}
