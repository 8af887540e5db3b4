package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A file name filter: a pattern (wildcards * and ?, or a plain substring when it has none)
 * and whether it applies to files and to folders.
 * All filters are kept in one record "filters" of the bookmark store.
 */
public class Entry implements FileRef {

	private static final String KEY = "filters";

	private final String pattern;
	private final boolean directories;
	private final boolean files;

	public Entry(String pattern, boolean directories, boolean files) {
		this.pattern = pattern;
		this.directories = directories;
		this.files = files;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean includesDirectories() {
		return directories;
	}

	public boolean includesFiles() {
		return files;
	}

	public boolean isFoldersChecked() {
		return directories;
	}

	public boolean isFilesChecked() {
		return files;
	}

	public String getLabel() {
		return pattern;
	}

	public Object getIcon() {
		return null;
	}

	/** Two filters are the same when their patterns are. */
	public boolean equals(Object o) {
		return o instanceof Entry && ((Entry) o).pattern.equals(pattern);
	}

	public int hashCode() {
		return pattern.hashCode();
	}

	/** Whether a name matches the pattern. */
	public boolean matches(String name) {
		if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
			return name.indexOf(pattern) >= 0;
		}
		return match(pattern, 0, name, 0);
	}

	static boolean match(String p, int pi, String s, int si) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				for (int i = si; i <= s.length(); i++) {
					if (match(p, pi + 1, s, i)) {
						return true;
					}
				}
				return false;
			}
			if (si >= s.length() || (c != '?' && c != s.charAt(si))) {
				return false;
			}
			pi++;
			si++;
		}
		return si == s.length();
	}

	public static Entry[] getAll() {
		return Filter.listFilters();
	}

	/** Format: int count, then (pattern UTF, folders boolean, files boolean) per filter. */
	public static void saveAll(Entry[] all) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(all.length);
			for (int i = 0; i < all.length; i++) {
				out.writeUTF(all[i].pattern);
				out.writeBoolean(all[i].directories);
				out.writeBoolean(all[i].files);
			}
			out.close();
			CertificateStore store = Bookmark.getStore();
			store.put(KEY, bos.toByteArray());
			store.save();
		}
		catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	static Filter[] load() {
		byte[] data = (byte[]) Bookmark.getStore().get(KEY);
		if (data == null) {
			return new Filter[0];
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Filter[] all = new Filter[in.readInt()];
			for (int i = 0; i < all.length; i++) {
				all[i] = new Filter(in.readUTF(), in.readBoolean(), in.readBoolean());
			}
			return all;
		}
		catch (java.io.IOException e) {
			return new Filter[0];
		}
	}
}
