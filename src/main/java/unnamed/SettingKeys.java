package unnamed;

/**
 * The bookmark keys under the names the HTTP code uses (the same keys as {@link Bookmark}'s).
 */
public class SettingKeys {

	public static final int HOST = Bookmark.KEY_HOST;
	public static final int PORT = Bookmark.KEY_PORT;
	public static final int USER = Bookmark.KEY_USER;
	public static final int PASSWORD = Bookmark.KEY_PASSWORD;
	public static final int KEEP_ALIVE = Bookmark.KEY_KEEP_ALIVE;

	/** The bookmark type of an HTTP proxy. */
	public static final Byte PROXY_TYPE = Bookmark.GATE_KIND_SECOND;
}
