package unnamed;

/**
 * A filter under the names the controller uses (the same thing as {@link Entry}).
 */
public class Filter extends Entry {

	public Filter(String pattern, boolean directories, boolean files) {
		super(pattern, directories, files);
	}

	public boolean showsFiles() {
		return includesFiles();
	}

	public boolean showsDirectories() {
		return includesDirectories();
	}

	public static Filter[] listFilters() {
		return load();
	}
}
