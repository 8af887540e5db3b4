/*
 * Collects strings in insertion order and copies them into an array sized by the caller.
 */
package unnamed;

import java.util.Vector;

/**
 * A growing list of names.
 */
public class EntryList {

	private final Vector items;

	public EntryList(int capacity) {
		items = new Vector(capacity);
	}

	public void add(String item) {
		items.addElement(item);
	}

	public int size() {
		return items.size();
	}

	public void toArray(Object target) {
		// target must be an Object[] subtype, such as String[], with at least size() slots.
		// Otherwise the cast or the copy throws.
		items.copyInto((Object[]) target);
	}
}
