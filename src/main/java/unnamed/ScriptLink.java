package unnamed;

import java.util.Vector;

/**
 * A script link under the names the controller uses (the same thing as {@link PropertyFile}).
 */
public class ScriptLink extends PropertyFile {

	private static ScriptLink current = null;
	private static boolean pending = false;

	ScriptLink() {
	}

	public static ScriptLink create(String name, String bookmarkName, String path) {
		ScriptLink link = new ScriptLink();
		link.setProperty("NAME", name);
		// A null bookmark name is stored as "".
		link.setProperty("ADDRESSBOOK_NAME", bookmarkName == null ? "" : bookmarkName);
		link.setProperty("PATH", path);
		return link;
	}

	/**
	 * Searches a copy of the list; the first link with that name wins, null if none.
	 */
	public static ScriptLink find(String name) {
		ScriptLink[] all = list();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getName().equals(name)) {
				return all[i];
			}
		}
		return null;
	}

	/** All links. */
	public static synchronized ScriptLink[] list() {
		// Copied under the class lock, so callers iterate a fixed array.
		Vector v = links();
		ScriptLink[] result = new ScriptLink[v.size()];
		v.copyInto(result);
		return result;
	}

	/** The links shown in the main menu. */
	public static synchronized ScriptLink[] listInMenu() {
		// Keeps the order of the full list.
		Vector v = links();
		Vector r = new Vector();
		for (int i = 0; i < v.size(); i++) {
			if (((ScriptLink) v.elementAt(i)).isInMenu()) {
				r.addElement(v.elementAt(i));
			}
		}
		ScriptLink[] result = new ScriptLink[r.size()];
		r.copyInto(result);
		return result;
	}

	/** The link being made from a file view (button 40). */
	public static void setCurrent(ScriptLink link) {
		current = link;
	}

	public static void setPending(boolean value) {
		pending = value;
	}
}
