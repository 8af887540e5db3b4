package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A sync setup: a name, a source and a target bookmark (by name), and whether to ask
 * before a file is overwritten. The setups are kept in the bookmark store, one record
 * per setup (key "sync:" + name; value: name, source, target as UTF, then the ask flag).
 */
public class SyncSetup {

	private static final String PREFIX = "sync:";

	/** The stored setups (loaded on first use). */
	private static Vector all = null;

	private String entryName = "";
	private String sourceServer = "NONE";
	private String targetServer = "NONE";
	private boolean askBeforeOverwrite = true;
	/** The stored setup that this copy was loaded from (null for a new one). */
	private SyncSetup origin;

	public SyncSetup() {
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String name) {
		entryName = name;
	}

	public String getSourceServer() {
		return sourceServer;
	}

	public void setSourceServer(String name) {
		sourceServer = name;
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String name) {
		targetServer = name;
	}

	public boolean isAskBeforeOverwrite() {
		return askBeforeOverwrite;
	}

	public void setAskBeforeOverwrite(boolean ask) {
		askBeforeOverwrite = ask;
	}

	public String toString() {
		return "Name: " + entryName + "\nSource: " + sourceServer + "\nTarget: " + targetServer
			+ "\nConfirm overwrite: " + (askBeforeOverwrite ? "On" : "Off");
	}

	byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(entryName);
		out.writeUTF(sourceServer);
		out.writeUTF(targetServer);
		out.writeBoolean(askBeforeOverwrite);
		out.close();
		return bos.toByteArray();
	}

	static SyncSetup fromBytes(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		SyncSetup s = new SyncSetup();
		s.entryName = in.readUTF();
		s.sourceServer = in.readUTF();
		s.targetServer = in.readUTF();
		s.askBeforeOverwrite = in.readBoolean();
		return s;
	}

	private static synchronized Vector setups() {
		if (all == null) {
			all = new Vector();
			CertificateStore store = Bookmark.getStore();
			String[] keys = store.keys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].startsWith(PREFIX)) {
					try {
						all.addElement(fromBytes((byte[]) store.get(keys[i])));
					}
					catch (IOException e) {
						// a broken record is skipped
					}
				}
			}
		}
		return all;
	}

	public static synchronized String[] listNames() {
		Vector v = setups();
		String[] names = new String[v.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((SyncSetup) v.elementAt(i)).entryName;
		}
		return names;
	}

	public static String[] getSetupNames() {
		return listNames();
	}

	public static synchronized SyncSetup load(String name) {
		Vector v = setups();
		for (int i = 0; i < v.size(); i++) {
			SyncSetup s = (SyncSetup) v.elementAt(i);
			if (s.entryName.equals(name)) {
				SyncSetup copy = new SyncSetup();
				copy.entryName = s.entryName;
				copy.sourceServer = s.sourceServer;
				copy.targetServer = s.targetServer;
				copy.askBeforeOverwrite = s.askBeforeOverwrite;
				copy.origin = s;
				return copy;
			}
		}
		return null;
	}

	/**
	 * Stores the setup under the name (replacing one of that name and the one it was loaded from);
	 * a null setup deletes the name.
	 */
	public static synchronized void write(String name, Object setup, boolean commit) throws TaskException {
		Vector v = setups();
		SyncSetup from = (setup == null) ? null : ((SyncSetup) setup).origin;
		for (int i = v.size() - 1; i >= 0; i--) {
			SyncSetup s = (SyncSetup) v.elementAt(i);
			if (s == setup || s == from || s.entryName.equals(name)) {
				v.removeElementAt(i);
			}
		}
		if (setup != null) {
			((SyncSetup) setup).entryName = name;
			v.addElement(setup);
		}
		try {
			saveAll(commit);
		}
		catch (RuntimeException e) {
			throw new TaskException(76, "failed to store setup " + name + ": " + e.getMessage());
		}
	}

	public static void storeSetup(String name, SyncSetup setup, boolean commit) throws TaskException {
		write(name, setup, commit);
	}

	/** The first setup whose source or target is this bookmark. */
	public static synchronized SyncSetup findByBookmark(Bookmark bookmark) {
		String name = bookmark.getAttribute(Bookmark.ATTR_NAME);
		Vector v = setups();
		for (int i = 0; i < v.size(); i++) {
			SyncSetup s = (SyncSetup) v.elementAt(i);
			if (s.sourceServer.equals(name) || s.targetServer.equals(name)) {
				return s;
			}
		}
		return null;
	}

	/** Writes every setup to the store (records of removed setups are dropped). */
	public static synchronized void saveAll(boolean commit) {
		Vector v = setups();
		CertificateStore store = Bookmark.getStore();
		store.removeAll(PREFIX);
		try {
			for (int i = 0; i < v.size(); i++) {
				SyncSetup s = (SyncSetup) v.elementAt(i);
				store.put(PREFIX + s.entryName, s.toBytes());
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		store.save();
	}
}
