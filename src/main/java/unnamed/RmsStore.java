package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A {@link CertificateStore} kept in a MIDP record store, one record per entry.
 * A store that does not exist yet starts with the entries of the defaults stream.
 */
public class RmsStore extends CertificateStore {

	private final String name;
	private InputStream defaults;
	private boolean readFailed = false;

	public RmsStore(String name, InputStream defaults) {
		this.name = name;
		this.defaults = defaults;
	}

	public synchronized void load() {
		Hashtable table = new Hashtable();
		// True only when the store was missing and the defaults were read; such entries are
		// written at once.
		boolean seeded = false;
		readFailed = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				// A failing record read or decode ends in the general catch, which keeps the
				// entries read so far.
				decode(e.nextRecord(), table);
			}
			e.destroy();
		}
		catch (RecordStoreNotFoundException nf) {
			if (defaults != null) {
				try {
					readAll(defaults, table);
					seeded = true;
				}
				catch (Exception x) {
					// defaults are optional
				}
			}
		}
		catch (Exception x) {
			// the entries read so far are kept; save() does not write over the store
			readFailed = true;
		}
		finally {
			close(rs);
		}
		// The defaults are read at most once; later loads of a missing store start empty.
		if (defaults != null) {
			try {
				defaults.close();
			}
			catch (Exception x) {
			}
			defaults = null;
		}
		// Replaced even after a failed read, with the partial entries.
		entries = table;
		if (seeded) {
			try {
				save();
			}
			catch (RuntimeException x) {
				// kept in memory; written with the next save
			}
		}
	}

	public synchronized void save() {
		if (entries == null) {
			return;
		}
		// save deletes the store first, so a store that could not be read whole is not written
		// over.
		if (readFailed) {
			throw new RuntimeException("failed to save " + name + ": its records could not be read");
		}
		RecordStore rs = null;
		try {
			try {
				// The store is rebuilt from scratch; a failure after the delete leaves it partial
				// or gone.
				RecordStore.deleteRecordStore(name);
			}
			catch (RecordStoreNotFoundException nf) {
			}
			rs = RecordStore.openRecordStore(name, true);
			for (Enumeration e = entries.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				byte[] record = encode(key, entries.get(key));
				rs.addRecord(record, 0, record.length);
			}
		}
		catch (Exception x) {
			throw new RuntimeException("failed to save " + name + ": " + x);
		}
		finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			}
			catch (Exception x) {
			}
		}
	}
}
