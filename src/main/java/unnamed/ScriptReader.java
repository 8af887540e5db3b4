package unnamed;

/**
 * Small helpers of the lists: sorting names, and whether a network interface can be chosen.
 */
public class ScriptReader {

	public ScriptReader() {
	}

	/** Sorts the names in place, ignoring case. */
	public static void sort(String[] names) {
		if (names == null) {
			return;
		}
		// Stable insertion sort on lower-cased names: {"b", "A", "a"} becomes {"A", "a", "b"},
		// equal keys keeping their order. A null element throws.
		for (int i = 1; i < names.length; i++) {
			String s = names[i];
			String k = s.toLowerCase();
			int j = i - 1;
			while (j >= 0 && names[j].toLowerCase().compareTo(k) > 0) {
				names[j + 1] = names[j];
				j--;
			}
			names[j + 1] = s;
		}
	}

	/** The choice of a network interface (WiFi) is not offered on this platform. */
	public static boolean isSupported() {
		return false;
	}
}
