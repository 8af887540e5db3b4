/*
 * Holds a server bookmark as 25 string slots indexed by key constants, with a type byte that
 * chooses the default port and which fields toString shows. All stored bookmarks are kept in one
 * static Vector, loaded lazily from the store records whose keys start with the prefix. Every
 * store or remove writes that one record and saves the store at once. The name value is the
 * identity: lookups compare it, store replaces a bookmark of equal name, and storedName lets a
 * rename delete the record under the old key. Many constants are aliases that address the same
 * type or slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A server bookmark: its type and its values under int keys.
 * The bookmarks are kept in the RMS store "bookmarksFTP", one record per bookmark
 * (key "bm:" + name, value = {@link #toBytes()}).
 * A bookmark with a timestamp is a temporary (recent quick connect) entry.
 */
public class Bookmark {

	// types (Byte); several names stand for one type
	public static final Byte TYPE_LOCAL = new Byte((byte) 0);
	/**
	 * Aliases share one Byte object, and types are compared by byteValue throughout.
	 */
	public static final Byte TYPE_SECURE = TYPE_LOCAL;
	public static final Byte CACHE_KIND = TYPE_LOCAL;
	public static final Byte TYPE_FTP = new Byte((byte) 1);
	public static final Byte TYPE_HTTP = new Byte((byte) 2);
	public static final Byte TYPE_SMB = new Byte((byte) 3);
	public static final Byte TYPE_SFTP = new Byte((byte) 4);
	public static final Byte TYPE_SCP = new Byte((byte) 5);
	public static final Byte TYPE_MAIL = new Byte((byte) 6);
	public static final Byte GATE_KIND_FIRST = new Byte((byte) 7);
	public static final Byte GATE_KIND_SECOND = new Byte((byte) 8);
	public static final Byte GATE_KIND_THIRD = new Byte((byte) 9);
	public static final Byte GATE_KIND_FOURTH = new Byte((byte) 10);
	public static final Byte GATE_KIND_FIFTH = new Byte((byte) 11);
	public static final Byte MENU_KIND_FIRST = TYPE_FTP;
	public static final Byte MENU_KIND_SECOND = TYPE_SFTP;
	public static final Byte MENU_KIND_THIRD = TYPE_SMB;
	public static final Byte MENU_KIND_FOURTH = TYPE_HTTP;

	/**
	 * Indexed by the type byte, so the order must match the type constants 0 to 11.
	 */
	private static final String[] TYPE_NAMES = { "Local", "FTP", "HTTP", "SMB", "SFTP", "SCP", "Mail",
		"HTTPS Proxy", "HTTP Proxy", "SOCKS4a", "SOCKS5", "SSH Gate" };

	// keys (one set under several names)
	public static final int KEY_NAME = 0;
	public static final int ATTR_NAME = KEY_NAME;
	public static final int NAME = KEY_NAME;
	public static final int NAME_KEY = KEY_NAME;
	public static final int SOURCE_KEY = KEY_NAME;
	public static final int KEY_HOST = 1;
	public static final int ATTR_HOST = KEY_HOST;
	public static final int HOST = KEY_HOST;
	public static final int KEY_PORT = 2;
	public static final int ATTR_PORT = KEY_PORT;
	public static final int PORT = KEY_PORT;
	public static final int KEY_USER = 3;
	public static final int KEY_PASSWORD = 4;
	public static final int KEY_BASEDIR = 5;
	public static final int ATTR_BASEDIR = KEY_BASEDIR;
	public static final int KEY_PROXY = 6;
	public static final int ATTR_GATE = KEY_PROXY;
	public static final int KEY_SSL = 7;
	public static final int KEY_SUPERBASE = 8;
	public static final int KEY_SHARE = 9;
	public static final int KEY_DOMAIN = 10;
	public static final int KEY_INTERFACE = 11;
	public static final int KEY_FTP_SSL = 12;
	public static final int KEY_CCC = 13;
	public static final int KEY_LISTING = 14;
	public static final int KEY_COMPRESSION = 15;
	public static final int KEY_SFTP_COMPRESSION = 16;
	public static final int KEY_KEYFILE = 17;
	public static final int KEY_AES128 = 18;
	public static final int KEY_AES192 = 19;
	public static final int KEY_AES256 = 20;
	public static final int KEY_3DES = 21;
	public static final int KEY_HTTP_COMPRESSION = 22;
	public static final int KEY_EXPECT_CONTINUE = 23;
	public static final int KEY_KEEP_ALIVE = 24;
	/**
	 * Sizes the value array and bounds every key; values read with a key at or above it are
	 * dropped by setValue.
	 */
	private static final int KEY_COUNT = 25;

	private static final String PREFIX = "bm:";

	/** The stored bookmarks (loaded on first use). */
	private static Vector all = null;

	private Byte type;
	/**
	 * A null slot is unset: initialize fills it with a default, and toBytes leaves it out.
	 */
	private String[] values = new String[KEY_COUNT];
	/**
	 * 0 marks a permanent bookmark; any other value marks a temporary one.
	 */
	private long timestamp = 0;
	/** The name this bookmark is stored under, or null. */
	private String storedName = null;

	public Bookmark(Byte type) {
		this.type = type;
		// Every slot gets a default here, so fromBytes only needs to overwrite the values it
		// reads.
		initialize();
	}

	public Byte getType() {
		return type;
	}

	// ---- values ----

	public String getValue(int key) {
		// Out-of-range keys and unset slots both read as "" rather than null.
		String v = (key >= 0 && key < KEY_COUNT) ? values[key] : null;
		return v == null ? "" : v;
	}

	public void setValue(int key, String value) {
		// Keys out of range are ignored without an error.
		if (key >= 0 && key < KEY_COUNT) {
			values[key] = value;
		}
	}

	public String getAttribute(int key) {
		return getValue(key);
	}

	public void setAttribute(int key, String value) {
		setValue(key, value);
	}

	public String get(int key) {
		return getValue(key);
	}

	public void set(int key, String value) {
		setValue(key, value);
	}

	public String getProperty(int key) {
		return getValue(key);
	}

	public void setProperty(int key, String value) {
		setValue(key, value);
	}

	// ---- state ----

	/** Fills every unset value with its default and makes the bookmark a permanent one. */
	public void initialize() {
		// Also resets the timestamp, so calling this on a recent entry makes it permanent.
		timestamp = 0;
		byte t = type.byteValue();
		// Default port by type: for example SCP gives 22, SOCKS4a and SOCKS5 give 1080, and Local
		// or an unknown type gives 0.
		String port = "0";
		if (t == TYPE_FTP.byteValue()) {
			port = "21";
		}
		else if (t == TYPE_HTTP.byteValue() || t == GATE_KIND_SECOND.byteValue()) {
			port = "80";
		}
		else if (t == GATE_KIND_FIRST.byteValue()) {
			port = "443";
		}
		else if (t == TYPE_SMB.byteValue()) {
			port = "445";
		}
		else if (t == TYPE_SFTP.byteValue() || t == TYPE_SCP.byteValue() || t == GATE_KIND_FIFTH.byteValue()) {
			port = "22";
		}
		else if (t == TYPE_MAIL.byteValue()) {
			port = "25";
		}
		else if (t == GATE_KIND_THIRD.byteValue() || t == GATE_KIND_FOURTH.byteValue()) {
			port = "1080";
		}
		// setDefault fills only null slots, so values already set survive, and these specific
		// defaults win over the generic ones from the loop below.
		setDefault(KEY_NAME, "");
		setDefault(KEY_HOST, "");
		setDefault(KEY_PORT, port);
		setDefault(KEY_BASEDIR, "/");
		setDefault(KEY_PROXY, "NONE");
		setDefault(KEY_SUPERBASE, "/");
		setDefault(KEY_LISTING, "AUTO");
		setDefault(KEY_KEYFILE, "NONE");
		setDefault(KEY_AES128, "1");
		setDefault(KEY_AES192, "1");
		setDefault(KEY_AES256, "1");
		setDefault(KEY_3DES, "1");
		setDefault(KEY_KEEP_ALIVE, "1");
		for (int i = 0; i < KEY_COUNT; i++) {
			// Switch flags default to "0" and every other remaining slot to "", so KEY_SSL becomes
			// "0" and KEY_USER becomes "".
			setDefault(i, i == KEY_SSL || i == KEY_FTP_SSL || i == KEY_CCC || i == KEY_COMPRESSION
				|| i == KEY_SFTP_COMPRESSION || i == KEY_HTTP_COMPRESSION || i == KEY_EXPECT_CONTINUE
				|| i == KEY_INTERFACE ? "0" : "");
		}
	}

	private void setDefault(int key, String value) {
		if (values[key] == null) {
			values[key] = value;
		}
	}

	public Bookmark copy() {
		Bookmark b = new Bookmark(type);
		// The copy has no storedName, but storing it under the same name still replaces the
		// original, because store finds it by name.
		System.arraycopy(values, 0, b.values, 0, KEY_COUNT);
		b.timestamp = timestamp;
		return b;
	}

	public void setTimestamp(long time) {
		timestamp = time;
	}

	public void markPermanent() {
		timestamp = 0;
	}

	/** A recent quick-connect entry, kept one per type. */
	public boolean isTemporary() {
		return timestamp != 0;
	}

	public boolean isPinned() {
		return !isTemporary();
	}

	public boolean isAnonymous() {
		// The comparison ignores case, and an empty user is not anonymous.
		return "anonymous".equals(getValue(KEY_USER).toLowerCase());
	}

	public boolean isNoBaseDir() {
		return type.byteValue() == TYPE_MAIL.byteValue() || isProxy() || isGate();
	}

	public boolean isGate() {
		return type.byteValue() == GATE_KIND_FIFTH.byteValue();
	}

	public boolean isProxy() {
		byte t = type.byteValue();
		// Types 7 to 10 are proxies; type 11 counts as a gate instead.
		return t >= GATE_KIND_FIRST.byteValue() && t <= GATE_KIND_FOURTH.byteValue();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: ").append(getValue(KEY_NAME));
		sb.append("\nType: ").append(getTypeName(type));
		byte t = type.byteValue();
		if (t != TYPE_LOCAL.byteValue()) {
			sb.append("\nHost: ").append(getValue(KEY_HOST));
			sb.append("\nPort: ").append(getValue(KEY_PORT));
			sb.append("\nUser: ").append(getValue(KEY_USER));
		}
		if (!isNoBaseDir()) {
			sb.append("\nBase dir: ").append(getValue(KEY_BASEDIR));
		}
		if (t == TYPE_FTP.byteValue()) {
			sb.append("\nSSL/TLS: ").append(onOff(KEY_FTP_SSL));
			sb.append("\nCCC: ").append(onOff(KEY_CCC));
			sb.append("\nListing: ").append(getValue(KEY_LISTING));
			sb.append("\nCompression: ").append(onOff(KEY_COMPRESSION));
		}
		// The proxy line appears only when a proxy is set and is not "NONE".
		if (t != TYPE_LOCAL.byteValue() && !"NONE".equals(getValue(KEY_PROXY)) && getValue(KEY_PROXY).length() > 0) {
			sb.append("\nProxy/Gate: ").append(getValue(KEY_PROXY));
		}
		if (isTemporary()) {
			sb.append("\nRecent connection");
		}
		return sb.toString();
	}

	private String onOff(int key) {
		return "1".equals(getValue(key)) ? "On" : "Off";
	}

	// ---- serialisation ----

	/** type byte, timestamp long, number of values int, then (key int, value UTF) pairs. */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeByte(type.byteValue());
			out.writeLong(timestamp);
			// The count is written first, because fromBytes reads it to know how many pairs
			// follow.
			int n = 0;
			for (int i = 0; i < KEY_COUNT; i++) {
				if (values[i] != null) {
					n++;
				}
			}
			out.writeInt(n);
			for (int i = 0; i < KEY_COUNT; i++) {
				if (values[i] != null) {
					out.writeInt(i);
					out.writeUTF(values[i]);
				}
			}
			out.close();
			return bos.toByteArray();
		}
		catch (IOException e) {
			// The streams write to memory; any IOException is rethrown unchecked so callers need
			// not declare it.
			throw new RuntimeException(e.toString());
		}
	}

	public static Bookmark fromBytes(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The constructor runs initialize, so keys missing from the record keep their defaults.
		// The timestamp read next overrides the 0 that initialize set.
		Bookmark b = new Bookmark(new Byte(in.readByte()));
		b.timestamp = in.readLong();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int key = in.readInt();
			// Keys outside the range are skipped by setValue, and the rest of the record is still
			// read.
			b.setValue(key, in.readUTF());
		}
		return b;
	}

	// ---- statics ----

	public static String getTypeName(Byte type) {
		int t = type.byteValue();
		// Type bytes outside the table give "?".
		return t >= 0 && t < TYPE_NAMES.length ? TYPE_NAMES[t] : "?";
	}

	public static String typeName(Byte type) {
		return getTypeName(type);
	}

	/** The bookmark store (RMS "bookmarksFTP"), which also holds the sync setups, filters and script links. */
	static CertificateStore getStore() {
		return App.instance.getBookmarkStore();
	}

	private static synchronized Vector load() {
		if (all == null) {
			all = new Vector();
			CertificateStore store = getStore();
			String[] keys = store.keys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].startsWith(PREFIX)) {
					try {
						Bookmark b = fromBytes((byte[]) store.get(keys[i]));
						// The stored name comes from the record key, not from the name value, so a
						// later rename can be detected.
						b.storedName = keys[i].substring(PREFIX.length());
						all.addElement(b);
					}
					catch (Exception e) {
						// a broken record is skipped
					}
				}
			}
		}
		return all;
	}

	/**
	 * Not synchronized itself; it is called from synchronized methods. It returns the first
	 * bookmark whose name matches exactly.
	 */
	private static int indexOf(String name) {
		Vector v = load();
		for (int i = 0; i < v.size(); i++) {
			if (((Bookmark) v.elementAt(i)).getValue(KEY_NAME).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static synchronized Bookmark find(String name) {
		int i = indexOf(name);
		// all is sure to be loaded here, because indexOf called load.
		return i < 0 ? null : (Bookmark) all.elementAt(i);
	}

	public static Bookmark findByName(String name) {
		return find(name);
	}

	/** Stores the bookmark under its name, replacing one of the same name. */
	public static synchronized void store(Bookmark b) {
		String name = b.getValue(KEY_NAME);
		// i is the bookmark holding this name, and self is b's own position. Vector.indexOf uses
		// equals, which Bookmark does not override, so the match is by identity. For example, in
		// [A, B], when B is renamed to "A", i is 0 and self is 1, so the old A is removed and B
		// takes its place.
		int i = indexOf(name);
		int self = all.indexOf(b);
		if (self >= 0 && i >= 0 && self != i) {
			all.removeElementAt(i);
			i = all.indexOf(b);
		}
		else if (self >= 0) {
			// b is already listed and no other bookmark has its name, so it is replaced where it
			// stands.
			i = self;
		}
		if (i < 0) {
			all.addElement(b);
		}
		else {
			all.setElementAt(b, i);
		}
		CertificateStore store = getStore();
		if (b.storedName != null && !b.storedName.equals(name)) {
			// renamed: drop the record under the old name
			store.put(PREFIX + b.storedName, null);
		}
		// Set before writing, so the next rename knows which record to delete.
		b.storedName = name;
		store.put(PREFIX + name, b.toBytes());
		store.save();
	}

	public static synchronized void remove(Bookmark b) {
		String name = b.getValue(KEY_NAME);
		// Finds the bookmark by name, so the entry removed is whichever one holds b's name.
		int i = indexOf(name);
		if (i >= 0) {
			((Bookmark) all.elementAt(i)).storedName = null;
			all.removeElementAt(i);
			CertificateStore store = getStore();
			store.put(PREFIX + name, null);
			store.save();
		}
	}

	/** mode 4: the proxies and gates only; any other mode: all bookmarks. */
	public static synchronized Bookmark[] getAll(int mode) {
		Vector v = load();
		Vector r = new Vector();
		for (int i = 0; i < v.size(); i++) {
			Bookmark b = (Bookmark) v.elementAt(i);
			// Mode 4 keeps proxy and gate types; every other mode keeps all bookmarks, in load
			// order.
			if (mode != 4 || b.isProxy() || b.isGate()) {
				r.addElement(b);
			}
		}
		Bookmark[] result = new Bookmark[r.size()];
		r.copyInto(result);
		return result;
	}

	public static String[] getNames(int mode) {
		Bookmark[] b = getAll(mode);
		String[] names = new String[b.length];
		for (int i = 0; i < b.length; i++) {
			names[i] = b[i].getValue(KEY_NAME);
		}
		return names;
	}

	public static String[] listNames() {
		return getNames(0);
	}

	public static String[] listByType(int mode) {
		return getNames(mode);
	}

	/** The first bookmark that goes through the given proxy/gate. */
	public static synchronized Bookmark findUsing(Bookmark gate, boolean includeTemporary) {
		String name = gate.getValue(KEY_NAME);
		Vector v = load();
		for (int i = 0; i < v.size(); i++) {
			Bookmark b = (Bookmark) v.elementAt(i);
			// The gate itself is skipped. A bookmark matches when its proxy value equals the
			// gate's name.
			if (b != gate && name.equals(b.getValue(KEY_PROXY)) && (includeTemporary || !b.isTemporary())) {
				return b;
			}
		}
		return null;
	}

	/** The recent quick-connect bookmark of this type, or null. */
	public static synchronized Bookmark getTemplate(Byte kind) {
		Vector v = load();
		for (int i = 0; i < v.size(); i++) {
			Bookmark b = (Bookmark) v.elementAt(i);
			// Returns the first temporary bookmark of that type in list order.
			if (b.isTemporary() && b.getType().byteValue() == kind.byteValue()) {
				return b;
			}
		}
		return null;
	}

	/** The bookmark of the phone's own file system. */
	public static Bookmark getLocal() {
		// A new bookmark on each call, named "Local"; it is never stored or added to the list.
		Bookmark b = new Bookmark(TYPE_LOCAL);
		b.setValue(KEY_NAME, getTypeName(TYPE_LOCAL));
		return b;
	}

	public static Bookmark getCacheBookmark() {
		return getLocal();
	}

	public static Bookmark getDefault() {
		return getLocal();
	}
}
