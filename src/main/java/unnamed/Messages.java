/*
 * Maps numeric message ids to English UI texts. The static initializer fills a fixed array once
 * when the class loads, and get looks ids up with a fallback. Ids are sparse and grouped by use,
 * and some texts appear under more than one id, such as "Stop", "Edit", "Rename" and "Bookmark
 * saved.".
 */
package unnamed;

/**
 * The string table: Messages.get(id) returns the text of a message id.
 */
public final class Messages
{
	/**
	 * Size 333 allows ids 0 to 332. The highest id set is 332; any larger id passed to set would
	 * throw ArrayIndexOutOfBoundsException while the class loads.
	 */
	private static final String[] texts = new String[ 333 ];

	static {
		// errors (CodedException / TaskException codes)
		set( 3, "Cannot list file system roots" );
		set( 26, "Cancelled" );
		set( 42, "No bookmark selected" );
		set( 45, "Invalid bookmark" );
		set( 52, "Missing input:" );
		set( 53, "Operation aborted" );
		set( 76, "Error:" );
		set( 83, "Access denied:" );
		set( 84, "Invalid input:" );
		set( 85, "Certificate not accepted" );
		set( 89, "Name already in use" );
		set( 136, "Integrity check failed" );
		set( 137, "Cannot remove certificate" );
		set( 159, "Sending mail failed" );
		set( 327, "Invalid license key" );
		set( 330, "License import failed" );

		// titles, menus, labels
		set( 18, "Confirm" );
		set( 34, "Error" );
		set( 150, "Not available" );
		set( 153, "Question" );
		set( 157, "" );
		set( 163, "Please wait" );
		set( 255, "Filters" );
		set( 258, "Clipboard" );
		set( 265, "Filter removed, showing all files" );
		set( 266, "Certificates" );
		set( 267, "Options" );
		set( 270, "Host keys" );
		set( 271, "Key files" );
		set( 272, "Settings" );
		set( 281, "Bookmarks" );
		set( 282, "Select type" );
		set( 288, "Quick connect" );
		set( 295, "Copy to" );
		set( 296, "Log" );
		set( 305, "Local file system not available" );
		set( 311, "Synchronize" );

		// bookmark and option fields
		set( 120, "Host" );
		set( 121, "User" );
		set( 122, "Password" );
		set( 123, "Port" );
		set( 124, "Share" );
		set( 125, "Domain" );
		set( 127, "Key file" );
		set( 128, "Name" );
		set( 129, "Base directory" );
		set( 130, "Compression" );
		set( 131, "Ciphers" );
		set( 302, "Double-tap time (ms)" );
		set( 303, "Long-press time (ms)" );
		set( 306, "Log level" );
		set( 307, "Log size" );

		// buttons
		set( 132, "Yes" );
		set( 133, "No" );
		set( 147, "Import key" );
		set( 185, "Send" );
		set( 189, "Clear" );
		set( 191, "Back" );
		set( 193, "Edit" );
		set( 195, "Delete" );
		set( 197, "Help" );
		set( 199, "Exit" );
		set( 201, "Select" );
		set( 203, "Stop" );
		set( 205, "Disconnect" );
		set( 207, "Connect" );
		set( 209, "New" );
		set( 211, "Save" );
		set( 213, "Filter" );
		set( 215, "Show all" );
		set( 217, "Sort" );
		set( 219, "Up" );
		set( 221, "Mark" );
		set( 225, "Rename" );
		set( 229, "Open" );
		set( 231, "New connection" );
		set( 241, "Refresh" );
		set( 247, "Copy" );
		set( 249, "Paste" );
		set( 251, "New folder" );
		set( 292, "Cut" );
		set( 294, "Details" );
		set( 308, "Stop" );
		set( 309, "Edit" );
		set( 310, "Run" );
		set( 312, "Link script" );
		set( 319, "OK" );
		set( 320, "Cancel" );
		set( 324, "Set as base dir" );
		set( 331, "Create bookmark" );
		set( 332, "License key" );

		// task status and results
		set( 36, "Connecting to" );
		set( 37, "Connected to " );
		set( 38, "Listing" );
		set( 40, "Removing bookmark" );
		set( 43, "Bookmark removed." );
		set( 44, "Saving bookmark" );
		set( 46, "Bookmark saved." );
		set( 47, "Rename" );
		set( 48, "New name:" );
		set( 49, "Name exists. Overwrite?" );
		set( 54, "Disconnected." );
		set( 55, "failed:" );
		set( 96, "Deleting" );
		set( 97, "Bookmark saved." );
		set( 99, "Disconnecting from " );
		set( 101, "Creating directory" );
		set( 102, "Directory created: " );
		set( 138, "Really delete:" );
		set( 160, "Report sent." );
		set( 161, "Preparing report" );
		set( 164, "Sending mail" );
		set( 259, "Copy finished." );
		set( 329, "License key imported." );

		// certificates
		set( 171, "Unknown certificate. Accept it?" );
		set( 172, "Serial number:" );
		set( 174, "Issuer:" );
		set( 175, "Version:" );
		set( 176, "Valid from:" );
		set( 177, "Valid until:" );
		set( 179, "Signature algorithm:" );
		set( 275, "Certificate rejected." );
		set( 276, "Certificate check failed." );
	}

	private Messages()
	{
	}

	private static void set( final int id, final String text )
	{
		// Setting the same id twice silently replaces the earlier text.
		texts[ id ] = text;
	}

	/**
	 * Returns the text of a message id, or "#id" for an unknown id.
	 */
	public static String get( final int id )
	{
		// Negative, too large and unset ids all fall through to "#id", e.g. get(1) gives "#1" and
		// get(400) gives "#400".
		if ( id >= 0 && id < texts.length && texts[ id ] != null ) {
			return texts[ id ];
		}
		return "#" + id;
	}
}
