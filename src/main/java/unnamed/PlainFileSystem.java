/*
 * Talks FTP over one control session: connect opens it, reads the greeting, can negotiate TLS with
 * AUTH, PBSZ 0 and PROT P, logs in, may drop control TLS with CCC, picks the listing format, sets
 * binary type and can turn on MODE Z. Each FileSystem method calls connect first, so a missing or
 * closed session is opened again on demand. Most of them call disconnect on an IOException, and
 * disconnect closes the session and clears the negotiated flags. Listings and transfers go through
 * openData, which sends PASV, connects to the announced address, sends the command and returns a
 * DataLink whose finish closes the connection and reads the final reply. Listing lines become
 * FileItems through parseMlsx or parseList.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The FTP client (FTPS when the bookmark has SSL/TLS on): one control session,
 * passive data connections, UNIX/Windows LIST and MLSD listings, MODE Z.
 */
public class PlainFileSystem extends FileSystem
{
	private static final Logger log = Logger.getLogger(PlainFileSystem.class);

	/**
	 * Three letters per month, so a month number is its offset divided by 3: "Mar" sits at 6,
	 * giving 2, Calendar's March.
	 */
	private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

	private BookmarkSession session = null;

	/** TLS on the control connection (null when plain or after CCC). */
	private AlertChannel controlTls = null;

	/** PROT P: TLS on every data connection. */
	private boolean protectedData = false;

	/**
	 * Set by connect: list uses MLSD instead of LIST.
	 */
	private boolean mlsd = false;

	/**
	 * Set by connect: LIST lines are parsed in Windows form.
	 */
	private boolean windows = false;

	/**
	 * Set by connect when the server accepts MODE Z; DataLink then wraps data streams to inflate
	 * and deflate.
	 */
	private boolean modeZ = false;

	public PlainFileSystem(Bookmark bookmark)
	{
		super(bookmark);
	}

	// ---- control connection ----

	/** An FTP error reply as an exception carrying the server's text. */
	private CodedException replyError()
	{
		// Uses the text of the last reply the session read.
		return new CodedException(76, session.getReplyText());
	}

	private void expect(int code, int wanted) throws CodedException
	{
		if (code != wanted) {
			throw replyError();
		}
	}

	/** Connects and logs in when there is no open session. */
	private void connect(Task task) throws CodedException
	{
		// Reuses an open session; otherwise all negotiation starts over.
		if (session != null && session.isOpen()) {
			return;
		}
		session = new BookmarkSession(bookmark, new DirectConnection(null, bookmark));
		session.open(task);
		try {
			int code = session.readReply();
			// 120 replies ask the client to wait; the loop reads on until the final greeting,
			// which must be 220.
			while (code == 120) {
				code = session.readReply();
			}
			expect(code, 220);
			boolean ssl = bookmark.get(Bookmark.KEY_FTP_SSL).equals("1");
			// The plain streams are kept so that CCC can switch back to them.
			InputStream plainIn = session.getInputStream();
			OutputStream plainOut = session.getOutputStream();
			if (ssl) {
				// AUTH TLS is tried first and AUTH SSL second; AUTH SSL may answer 234 or 334.
				code = session.command("AUTH TLS");
				if (code != 234) {
					code = session.command("AUTH SSL");
					if (code != 234 && code != 334) {
						throw replyError();
					}
				}
				controlTls = startTls(plainIn, plainOut, task);
				session.setStreams(controlTls.getInputStream(), controlTls.getOutputStream());
				// PBSZ 0 and PROT P put every data connection under TLS as well.
				expect(session.command("PBSZ 0"), 200);
				expect(session.command("PROT P"), 200);
				protectedData = true;
			}
			login();
			// CCC comes only after login, so the credentials still travel over the protected
			// channel.
			if (ssl && bookmark.get(Bookmark.KEY_CCC).equals("1")) {
				if (session.command("CCC") == 200) {
					// The TLS layer is closed and the plain streams saved before AUTH carry the
					// control channel again.
					controlTls.close(true);
					controlTls = null;
					session.setStreams(plainIn, plainOut);
				}
				else {
					// a server without CCC: the control connection stays protected
					log.warn("CCC refused: " + session.getReplyText());
				}
			}
			// An explicit listing setting skips detection; "UNIX" leaves both flags off, and any
			// other value asks SYST and FEAT.
			String listing = bookmark.get(Bookmark.KEY_LISTING);
			if (listing.equals("MLSX")) {
				mlsd = true;
			}
			else if (listing.equals("WINDOWS")) {
				windows = true;
			}
			else if (!listing.equals("UNIX")) {
				if (session.command("SYST") == 215) {
					windows = session.getReplyText().indexOf("Windows") >= 0;
				}
				if (session.command("FEAT") == 211) {
					String feat = session.getReplyText().toUpperCase();
					// FEAT lists one feature per line, with or without a leading space, so both
					// forms of a line starting with MLST are matched.
					mlsd = feat.indexOf("\n MLST") >= 0 || feat.indexOf("\nMLST") >= 0;
					// UTF8 is switched on when announced; listings are decoded as UTF-8 either
					// way.
					if (feat.indexOf("UTF8") >= 0) {
						session.command("OPTS UTF8 ON");
					}
				}
			}
			// Binary type, so file bytes are transferred unchanged.
			expect(session.command("TYPE I"), 200);
			if (bookmark.get(Bookmark.KEY_COMPRESSION).equals("1")) {
				// A refused MODE Z is only logged; transfers then run uncompressed.
				modeZ = session.command("MODE Z") == 200;
				if (!modeZ) {
					log.warn("no MODE Z: " + session.getReplyText());
				}
			}
		}
		catch (IOException e) {
			// A failure during setup closes the half-open session, so the next call starts over.
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
		catch (CodedException e) {
			disconnect();
			throw e;
		}
	}

	private void login() throws IOException, CodedException
	{
		String user = bookmark.get(Bookmark.KEY_USER);
		String password = bookmark.get(Bookmark.KEY_PASSWORD);
		// An anonymous bookmark or an empty user logs in as anonymous, with "guest@" when no
		// password is set.
		if (bookmark.isAnonymous() || user.length() == 0) {
			user = "anonymous";
			if (password.length() == 0) {
				password = "guest@";
			}
		}
		int code = session.command("USER " + user);
		// 331 asks for a password; a 230 reply to USER alone skips PASS.
		if (code == 331) {
			code = session.command("PASS " + password);
		}
		expect(code, 230);
	}

	/** The TLS handshake over a stream pair; the server's certificate goes through CertificateVerifier. */
	private AlertChannel startTls(InputStream in, OutputStream out, Task task) throws IOException
	{
		AlertChannel tls = new AlertChannel(in, out);
		tls.connect(new CertificateVerifier(task.getManager()), bookmark.get(Bookmark.HOST));
		return tls;
	}

	/** Sends a command on a new passive data connection; returns it after the 1xx reply. */
	private DataLink openData(String command, Task task) throws IOException, CodedException
	{
		expect(session.command("PASV"), 227);
		String text = session.getReplyText();
		// For "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)" the text in parentheses is used;
		// without parentheses, everything after the 3-digit code and its separator is used.
		int open = text.indexOf('(');
		int close = text.indexOf(')', open + 1);
		String[] n = splitNumbers(open >= 0 && close > open ? text.substring(open + 1, close) : text.substring(4));
		if (n.length < 6) {
			throw new IOException("Bad PASV reply: " + text);
		}
		String host = n[0] + "." + n[1] + "." + n[2] + "." + n[3];
		if (host.equals("0.0.0.0")) {
			host = bookmark.get(Bookmark.HOST);
		}
		// The port is p1 * 256 + p2, e.g. 19,137 gives 4864 + 137 = 5001.
		int port = Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]);
		// A separate bookmark of the same type carries the data address and keeps the original's
		// interface setting.
		Bookmark target = new Bookmark(bookmark.getType());
		target.set(Bookmark.HOST, host);
		target.set(Bookmark.PORT, String.valueOf(port));
		target.set(Bookmark.KEY_INTERFACE, bookmark.get(Bookmark.KEY_INTERFACE));
		// The data connection is opened before the command is sent, since in passive mode the
		// client connects to the server's port.
		HttpConnection c = new DirectConnection(null, target).open(task);
		try {
			int code = session.command(command);
			// 125 or 150 mean the transfer is starting; any other reply is an error, and the catch
			// blocks close the data connection.
			if (code != 125 && code != 150) {
				throw replyError();
			}
			DataLink link = new DataLink(c);
			// Under PROT P the data connection does its own TLS handshake after the 1xx reply.
			if (protectedData) {
				link.tls = startTls(c.getInputStream(), c.getOutputStream(), task);
			}
			return link;
		}
		catch (IOException e) {
			c.close();
			throw e;
		}
		catch (CodedException e) {
			c.close();
			throw e;
		}
	}

	private static String[] splitNumbers(String s)
	{
		ObjectList parts = new ObjectList(6);
		StringBuffer cur = new StringBuffer();
		// The index runs to s.length() inclusive and reads ',' there, so a trailing number is also
		// added; any non-digit separates numbers, e.g. "a,12,,3" gives "12" and "3".
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ',';
			if (c >= '0' && c <= '9') {
				cur.append(c);
			}
			else if (cur.length() > 0) {
				parts.add(cur.toString());
				cur.setLength(0);
			}
		}
		String[] result = new String[parts.size()];
		parts.toArray(result);
		return result;
	}

	/** A data connection with its optional TLS layer. */
	private class DataLink
	{
		final HttpConnection connection;

		/**
		 * Set by openData when data connections are protected.
		 */
		AlertChannel tls = null;

		DataLink(HttpConnection connection)
		{
			this.connection = connection;
		}

		InputStream input() throws IOException
		{
			InputStream in = tls != null ? tls.getInputStream() : connection.getInputStream();
			// Under MODE Z the input is inflated here and output() deflates what goes out.
			return modeZ ? App.instance.wrapInflating(in) : in;
		}

		OutputStream output() throws IOException
		{
			OutputStream out = tls != null ? tls.getOutputStream() : connection.getOutputStream();
			return modeZ ? App.instance.wrapDeflating(out) : out;
		}

		/** Closes the data connection and reads the transfer's final reply. */
		void finish() throws IOException
		{
			// the TLS streams end with the transfer stream's close()
			connection.close();
			// The final reply must be 226 or 250; otherwise the server's text becomes an
			// IOException.
			int code = session.readReply();
			if (code != 226 && code != 250) {
				throw new IOException(session.getReplyText());
			}
		}
	}

	private static String join(String dir, String name)
	{
		// Avoids a double slash under the root: join("/", "a") is "/a" and join("/x", "a") is
		// "/x/a".
		return dir.equals("/") ? "/" + name : dir + "/" + name;
	}

	// ---- FileSystem ----

	public FileItem getBaseFile(Task task) throws CodedException
	{
		connect(task);
		try {
			String base = bookmark.get(Bookmark.KEY_BASEDIR).trim();
			// An empty or "/" base stays in the login directory; the PWD reply gives the path
			// either way.
			if (base.length() > 0 && !base.equals("/")) {
				expect(session.command("CWD " + base), 250);
			}
			expect(session.command("PWD"), 257);
			return createItem(normalize(parsePwd(session.getReplyText())), true);
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
	}

	/** The path of a 257 reply: 257 "/a ""b""" is current directory. */
	static String parsePwd(String reply)
	{
		// Quotes inside the path are doubled, so 257 "/a ""b""" gives /a "b"; with no quote, the
		// first word after the code is taken, and a reply of four characters or fewer gives "/".
		int start = reply.indexOf('"');
		if (start < 0) {
			String rest = reply.length() > 4 ? reply.substring(4).trim() : "/";
			int sp = rest.indexOf(' ');
			return sp > 0 ? rest.substring(0, sp) : rest;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = start + 1; i < reply.length(); i++) {
			char c = reply.charAt(i);
			if (c == '"') {
				if (i + 1 < reply.length() && reply.charAt(i + 1) == '"') {
					buf.append('"');
					i++;
				}
				else {
					break;
				}
			}
			else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	public FileItem[] list(FileItem dir, boolean flag, Task task) throws CodedException
	{
		connect(task);
		ObjectList items = new ObjectList();
		try {
			// LIST and MLSD run in the directory just entered, not with a path argument.
			expect(session.command("CWD " + dir.getPath()), 250);
			DataLink link = openData(mlsd ? "MLSD" : "LIST", task);
			try {
				InputStream in = link.input();
				ByteArrayOutputStream line = new ByteArrayOutputStream(128);
				int c;
				do {
					c = in.read();
					// A line ends at '\n', or at end of stream if it holds bytes; the bytes are
					// gathered and decoded as UTF-8, so multibyte names survive.
					if (c == '\n' || (c == -1 && line.size() > 0)) {
						String text = new String(line.toByteArray(), "UTF-8");
						line.reset();
						// CRLF line ends lose their '\r'.
						if (text.endsWith("\r")) {
							text = text.substring(0, text.length() - 1);
						}
						FileItem item = mlsd ? parseMlsx(this, dir.getPath(), text) : parseList(this, dir.getPath(), text, windows);
						if (item != null) {
							items.add(item);
						}
					}
					else if (c != -1) {
						line.write(c);
					}
				} while (c != -1);
			}
			finally {
				// The final reply is read even when reading the lines fails, keeping the control
				// channel in step.
				link.finish();
			}
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
		FileItem[] result = new FileItem[items.size()];
		items.toArray(result);
		sort(result);
		return result;
	}

	public FileItem makeDirectory(FileItem parent, String name, Task task) throws CodedException
	{
		connect(task);
		String path = join(parent.getPath(), simpleName(name));
		try {
			// MKD gets the full path, so the session's current directory doesn't matter.
			expect(session.command("MKD " + path), 257);
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
		return createItem(path, true);
	}

	public void rename(FileItem item, String newName, Task task) throws CodedException
	{
		connect(task);
		String parent = item.getParentPath();
		try {
			// RNFR must be answered 350 before RNTO; the new name stays in the same parent folder.
			expect(session.command("RNFR " + item.getPath()), 350);
			expect(session.command("RNTO " + join(parent.length() == 0 ? "/" : parent, simpleName(newName))), 250);
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
	}

	public boolean exists(FileItem item, Task task) throws CodedException
	{
		connect(task);
		if (item.getPath().equals("/")) {
			return true;
		}
		try {
			// When SIZE does not answer 213, a successful CWD counts the item as an existing
			// folder; the session then stays in that folder.
			if (session.command("SIZE " + item.getPath()) == 213) {
				return true;
			}
			return session.command("CWD " + item.getPath()) == 250;
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
	}

	protected void deleteEntry(FileItem item, Task task) throws CodedException
	{
		connect(task);
		try {
			if (item.isDirectory()) {
				// a server won't remove the folder that the session stands in
				String parent = item.getParentPath();
				// Its reply is not checked; RMD reports the error if the change failed.
				session.command("CWD " + (parent.length() == 0 ? "/" : parent));
			}
			// Both RMD and DELE must answer 250.
			expect(session.command((item.isDirectory() ? "RMD " : "DELE ") + item.getPath()), 250);
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
	}

	public void loadAttributes(FileItem item, Task task) throws CodedException
	{
		connect(task);
		try {
			if (!item.isDirectory()) {
				if (session.command("SIZE " + item.getPath()) == 213) {
					// A 213 reply carries its value after the code, e.g. "213 1024" gives 1024.
					item.setSize(Long.parseLong(session.getReplyText().substring(4).trim()));
				}
				if (session.command("MDTM " + item.getPath()) == 213) {
					long t = parseTimeval(session.getReplyText().substring(4).trim());
					// An unreadable MDTM time parses to 0 and leaves the date unchanged.
					if (t > 0) {
						item.setDate(t);
					}
				}
			}
			item.setAttributesLoaded(true);
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
		catch (NumberFormatException e) {
			// A malformed SIZE reply still marks the item loaded, keeping any values set so far.
			item.setAttributesLoaded(true);
		}
	}

	public InputStream openInput(FileItem item, Task task) throws CodedException
	{
		connect(task);
		try {
			// The data connection stays open for the caller; the stream's finish closes it and
			// checks the final reply.
			final DataLink link = openData("RETR " + item.getPath(), task);
			return new TransferInput(link.input()) {
				void finish() throws IOException
				{
					link.finish();
				}
			};
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
	}

	public OutputStream openOutput(FileItem item, Task task) throws CodedException
	{
		connect(task);
		try {
			final DataLink link = openData("STOR " + item.getPath(), task);
			return new TransferOutput(link.output()) {
				void finish() throws IOException
				{
					link.finish();
				}
			};
		}
		catch (IOException e) {
			disconnect();
			throw new CodedException(76, e.getMessage(), e);
		}
	}

	public void logout()
	{
		if (session != null && session.isOpen()) {
			try {
				// A failed QUIT is only logged; the session is closed anyway.
				session.command("QUIT");
			}
			catch (IOException e) {
				log.warn("QUIT: " + e.getMessage());
			}
		}
		disconnect();
	}

	public void disconnect()
	{
		// The session object is kept; the flags are cleared so that the next connect negotiates
		// them again.
		BookmarkSession s = session;
		if (s != null) {
			s.close();
		}
		controlTls = null;
		protectedData = false;
		mlsd = false;
		windows = false;
		modeZ = false;
	}

	// ---- listing parsers ----

	/** One line of a LIST reply (UNIX "ls -l" or Windows/IIS); null for lines that are no entry. */
	static FileItem parseList(FileSystem fs, String dir, String line, boolean windows)
	{
		if (line.length() == 0) {
			return null;
		}
		char c = line.charAt(0);
		// Windows lines start with a date digit, so a leading digit picks the Windows parser even
		// when the server was not detected as Windows.
		if (windows || (c >= '0' && c <= '9')) {
			return parseWindows(fs, dir, line);
		}
		return parseUnix(fs, dir, line);
	}

	/** Splits a line at blanks; starts[i] is where token i begins. */
	private static String[] tokens(String line, int[] starts)
	{
		ObjectList parts = new ObjectList(10);
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			if (i >= line.length()) {
				break;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) != ' ') {
				i++;
			}
			// Only the first starts.length positions are recorded; later tokens are still
			// returned.
			if (parts.size() < starts.length) {
				starts[parts.size()] = start;
			}
			parts.add(line.substring(start, i));
		}
		String[] result = new String[parts.size()];
		parts.toArray(result);
		return result;
	}

	/** drwxr-xr-x 2 user group 4096 Jan  1 12:00 name (or "-> target" for links). */
	static FileItem parseUnix(FileSystem fs, String dir, String line)
	{
		char type = line.charAt(0);
		// Only folders 'd', links 'l' and files '-' are entries; a "total" line or any other line
		// gives null.
		if ("dl-".indexOf(type) < 0) {
			return null;
		}
		int[] starts = new int[64];
		String[] t = tokens(line.replace('\t', ' '), starts);
		int m = -1;
		// The date is found by shape rather than by column: a month name between two numbers (size
		// before, day after), searched from token 3 so the owner and group columns may vary, and m
		// + 3 must still have a recorded start.
		for (int i = 3; i + 2 < t.length && i < starts.length - 3; i++) {
			// The % 3 check keeps a match aligned to a month name, so "anF", a slice of "JanFeb",
			// is not taken.
			if (t[i].length() == 3 && MONTHS.indexOf(t[i]) >= 0 && MONTHS.indexOf(t[i]) % 3 == 0 && isNumber(t[i - 1])
					&& isNumber(t[i + 1])) {
				m = i;
				break;
			}
		}
		if (m < 0 || m + 3 >= t.length) {
			return null;
		}
		// The name is cut from the line itself, so spaces inside it are kept.
		String name = line.substring(starts[m + 3]);
		String target = null;
		// For links, "a -> b" splits into the name a and the target b.
		if (type == 'l') {
			int arrow = name.indexOf(" -> ");
			if (arrow > 0) {
				target = name.substring(arrow + 4);
				name = name.substring(0, arrow);
			}
		}
		if (name.equals(".") || name.equals("..")) {
			return null;
		}
		FileItem item = fs.createItem(join(dir, name), type == 'd');
		item.setSize(Long.parseLong(t[m - 1]));
		item.setDate(unixDate(MONTHS.indexOf(t[m]) / 3, Integer.parseInt(t[m + 1]), t[m + 2]));
		item.setAttributes(t[0]);
		if (target != null) {
			// Relative targets resolve against the listed folder; a target whose last part has no
			// dot is taken to be a folder.
			String tpath = target.startsWith("/") ? normalize(target) : normalize(join(dir, target));
			String tname = tpath.substring(tpath.lastIndexOf('/') + 1);
			item.setLinkTarget(fs.createItem(tpath, tname.indexOf('.') < 0));
		}
		return item;
	}

	private static boolean isNumber(String s)
	{
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** "Jan 1 12:00" (this year, or last year when that lies in the future) or "Jan 1 2020". */
	private static long unixDate(int month, int day, String timeOrYear)
	{
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		int colon = timeOrYear.indexOf(':');
		int year = now.get(Calendar.YEAR);
		int hour = 0;
		int minute = 0;
		try {
			if (colon > 0) {
				hour = Integer.parseInt(timeOrYear.substring(0, colon));
				minute = Integer.parseInt(timeOrYear.substring(colon + 1));
			}
			else {
				year = Integer.parseInt(timeOrYear);
			}
		}
		catch (NumberFormatException e) {
			return 0;
		}
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long t = c.getTime().getTime();
		// A "HH:MM" entry more than a day in the future is moved to last year, e.g. a time listed
		// under a month still ahead of the current one.
		if (colon > 0 && t > now.getTime().getTime() + 24L * 3600 * 1000) {
			c.set(Calendar.YEAR, year - 1);
			t = c.getTime().getTime();
		}
		return t;
	}

	/** 12-10-26  09:00PM  <DIR>  name, or with a size instead of <DIR>. */
	static FileItem parseWindows(FileSystem fs, String dir, String line)
	{
		// Only four token starts are needed: date, time, <DIR> or size, then the name.
		int[] starts = new int[4];
		String[] t = tokens(line, starts);
		if (t.length < 4) {
			return null;
		}
		// The name is the rest of the line from the fourth token, so spaces inside it are kept.
		String name = line.substring(starts[3]);
		boolean isDir = t[2].equalsIgnoreCase("<DIR>");
		if (!isDir && !isNumber(t[2])) {
			return null;
		}
		if (name.equals(".") || name.equals("..")) {
			return null;
		}
		FileItem item = fs.createItem(join(dir, name), isDir);
		if (!isDir) {
			item.setSize(Long.parseLong(t[2]));
		}
		try {
			String[] d = splitNumbers(t[0]);
			String time = t[1].toUpperCase();
			int colon = time.indexOf(':');
			// "09:00PM" becomes hour 21 and "12:30AM" hour 0; a time without a colon or with other
			// bad input throws, and the item keeps no date.
			int hour = Integer.parseInt(time.substring(0, colon));
			int minute = Integer.parseInt(time.substring(colon + 1, colon + 3));
			if (time.endsWith("PM") && hour < 12) {
				hour += 12;
			}
			else if (time.endsWith("AM") && hour == 12) {
				hour = 0;
			}
			int year = Integer.parseInt(d[2]);
			// Two-digit years below 70 become 20xx and the others 19xx, e.g. 05 gives 2005 and 85
			// gives 1985.
			if (year < 100) {
				year += year < 70 ? 2000 : 1900;
			}
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, Integer.parseInt(d[0]) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[1]));
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			item.setDate(c.getTime().getTime());
		}
		catch (RuntimeException e) {
			// no date
		}
		return item;
	}

	/** type=file;size=12;modify=20261210210000; name (MLSD/MLST facts). */
	static FileItem parseMlsx(FileSystem fs, String dir, String line)
	{
		int sp = line.indexOf(' ');
		if (sp < 0) {
			return null;
		}
		// Facts are lowercased before the lookups, while the name after the first space keeps its
		// case.
		String facts = line.substring(0, sp).toLowerCase();
		String name = line.substring(sp + 1);
		String type = fact(facts, "type");
		// cdir and pdir are the listed folder itself and its parent.
		if (type == null || type.equals("cdir") || type.equals("pdir") || name.equals(".") || name.equals("..")) {
			return null;
		}
		boolean isDir = type.equals("dir");
		FileItem item = fs.createItem(join(dir, name), isDir);
		String size = fact(facts, "size");
		if (size != null && isNumber(size)) {
			item.setSize(Long.parseLong(size));
		}
		String modify = fact(facts, "modify");
		if (modify != null) {
			item.setDate(parseTimeval(modify));
		}
		String perm = fact(facts, "perm");
		if (perm != null) {
			item.setAttributes(perm);
		}
		if (type.startsWith("os.unix=symlink") || type.startsWith("os.unix=slink")) {
			item.setLinkTarget(null);
		}
		return item;
	}

	private static String fact(String facts, String key)
	{
		// Prefixing ';' lets the first fact match and keeps a key from matching the end of a
		// longer key; i is also where the key begins in facts, so for "type=dir;size=4;" and
		// "size", i is 9, start is 14 and the value is "4".
		int i = (";" + facts).indexOf(";" + key + "=");
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 1;
		int end = facts.indexOf(';', start);
		return end < 0 ? facts.substring(start) : facts.substring(start, end);
	}

	/** YYYYMMDDhhmmss[.sss] in UTC, as milliseconds; 0 when it can't be read. */
	static long parseTimeval(String s)
	{
		try {
			// Fields are read in GMT since these times are UTC; any fraction after the seconds is
			// ignored, and a short or non-numeric value returns 0.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(s.substring(4, 6)) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(6, 8)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(8, 10)));
			c.set(Calendar.MINUTE, Integer.parseInt(s.substring(10, 12)));
			c.set(Calendar.SECOND, Integer.parseInt(s.substring(12, 14)));
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime().getTime();
		}
		catch (RuntimeException e) {
			return 0;
		}
	}
}
