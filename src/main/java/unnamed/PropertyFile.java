package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A script link: a script file (local "1", on a bookmarked server "2", or a resource "3")
 * under a name, kept as string properties in the bookmark store (key "link:" + name).
 * Every instance is a {@link ScriptLink}.
 */
public class PropertyFile implements FileRef {

	private static final String PREFIX = "link:";

	/** The stored links (loaded on first use). */
	private static Vector all = null;

	protected final Hashtable properties = new Hashtable();

	protected PropertyFile() {
	}

	public String getName() {
		return property("NAME");
	}

	public String getPath() {
		return property("PATH");
	}

	/** The bookmark that holds the script, or null for a script on the phone. */
	public String getBookmarkName() {
		String name = property("ADDRESSBOOK_NAME");
		return name.length() == 0 ? null : name;
	}

	/** "2" when the script is on a bookmarked server, else "1" (the phone's files). */
	public String getLocationType() {
		String bookmark = getBookmarkName();
		return bookmark == null || bookmark.equals(Bookmark.getTypeName(Bookmark.TYPE_LOCAL)) ? "1" : "2";
	}

	public String getTitle() {
		return getName() + " (" + getPath() + ")";
	}

	public void setInMenu(boolean inMenu) {
		setProperty("MENU", inMenu ? "1" : "0");
	}

	boolean isInMenu() {
		return "1".equals(property("MENU"));
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	private String property(String key) {
		String v = (String) properties.get(key);
		return v == null ? "" : v;
	}

	public String getLabel() {
		return getName();
	}

	public Object getIcon() {
		return null;
	}

	public static PropertyFile create(String name, String bookmarkName, String path) {
		return ScriptLink.create(name, bookmarkName, path);
	}

	static synchronized Vector links() {
		if (all == null) {
			all = new Vector();
			CertificateStore store = Bookmark.getStore();
			String[] keys = store.keys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].startsWith(PREFIX)) {
					try {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) store.get(keys[i])));
						ScriptLink link = new ScriptLink();
						int n = in.readInt();
						for (int j = 0; j < n; j++) {
							link.properties.put(in.readUTF(), in.readUTF());
						}
						all.addElement(link);
					}
					catch (IOException e) {
						// a broken record is skipped
					}
				}
			}
		}
		return all;
	}

	public static synchronized PropertyFile[] getAll() {
		Vector v = links();
		PropertyFile[] result = new PropertyFile[v.size()];
		v.copyInto(result);
		return result;
	}

	public static synchronized void add(PropertyFile link) {
		Vector v = links();
		for (int i = v.size() - 1; i >= 0; i--) {
			if (((PropertyFile) v.elementAt(i)).getName().equals(link.getName())) {
				v.removeElementAt(i);
			}
		}
		v.addElement(link);
	}

	public static synchronized void remove(PropertyFile link) {
		links().removeElement(link);
	}

	/** Writes every link (format: int count, then key/value UTF pairs). */
	public static synchronized void saveAll(boolean commit) {
		Vector v = links();
		CertificateStore store = Bookmark.getStore();
		store.removeAll(PREFIX);
		try {
			for (int i = 0; i < v.size(); i++) {
				PropertyFile link = (PropertyFile) v.elementAt(i);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeInt(link.properties.size());
				for (Enumeration e = link.properties.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					out.writeUTF(key);
					out.writeUTF((String) link.properties.get(key));
				}
				out.close();
				store.put(PREFIX + link.getName(), bos.toByteArray());
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		store.save();
	}
}
