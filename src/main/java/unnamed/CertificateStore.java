package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A persistent map from String keys to values (byte[], String or Integer).
 * The subclass decides where it is kept ({@link RmsStore}: a record store).
 * One entry is written as: key (UTF), tag byte (0 byte[], 1 String, 2 Integer), value
 * (byte[]: int length + bytes; String: UTF; Integer: int).
 */
public abstract class CertificateStore {

	/**
	 * Null until the first access, which triggers load().
	 */
	protected Hashtable entries = null;

	/** Reads the stored entries (again). */
	public abstract void load();

	/** Writes all entries. */
	public abstract void save();

	private void ensureLoaded() {
		if (entries == null) {
			load();
		}
	}

	public synchronized Object get(String key) {
		ensureLoaded();
		return entries.get(key);
	}

	/** Sets a value; null removes the entry. */
	public synchronized void put(String key, Object value) {
		ensureLoaded();
		// Changes stay in memory until save() is called.
		if (value == null) {
			entries.remove(key);
		}
		else {
			entries.put(key, value);
		}
	}

	/** Removes every entry whose key starts with the prefix. */
	public synchronized void removeAll(String prefix) {
		// keys() loads the entries and returns an array copy, so entries can be removed safely
		// while looping.
		String[] keys = keys();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].startsWith(prefix)) {
				entries.remove(keys[i]);
			}
		}
	}

	public synchronized String[] keys() {
		ensureLoaded();
		String[] keys = new String[entries.size()];
		int i = 0;
		for (Enumeration e = entries.keys(); e.hasMoreElements();) {
			keys[i++] = (String) e.nextElement();
		}
		return keys;
	}

	static byte[] encode(String key, Object value) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(key);
		if (value instanceof String) {
			out.writeByte(1);
			out.writeUTF((String) value);
		}
		else if (value instanceof Integer) {
			out.writeByte(2);
			out.writeInt(((Integer) value).intValue());
		}
		else {
			// Any value that is neither a String nor an Integer must be a byte[]; other types fail
			// at this cast.
			byte[] data = (byte[]) value;
			out.writeByte(0);
			out.writeInt(data.length);
			out.write(data);
		}
		out.close();
		return bos.toByteArray();
	}

	/** Reads one entry into the table; false at the end of the stream. */
	static boolean decode(DataInputStream in, Hashtable table) throws IOException {
		String key;
		try {
			// End of stream at a key start is the normal end. End of stream inside an entry
			// throws.
			key = in.readUTF();
		}
		catch (EOFException e) {
			return false;
		}
		// Any tag other than 1 or 2 is read as byte[].
		int tag = in.readByte();
		if (tag == 1) {
			table.put(key, in.readUTF());
		}
		else if (tag == 2) {
			table.put(key, new Integer(in.readInt()));
		}
		else {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			table.put(key, data);
		}
		return true;
	}

	static void decode(byte[] record, Hashtable table) throws IOException {
		// Reads one entry only; any bytes after it are ignored.
		decode(new DataInputStream(new ByteArrayInputStream(record)), table);
	}

	/** Reads all entries of a stream (the defaults resource) into the table. */
	static void readAll(InputStream stream, Hashtable table) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		while (decode(in, table)) {
		}
	}
}
