/*
 * Feeds single listing lines to PlainFileSystem's static parsers and checks the path, kind, size
 * and date of the FileItem each returns. parseList reads UNIX and Windows line forms, parseMlsx
 * reads semicolon-separated facts, and parsePwd pulls the quoted folder out of a 257 reply. Lines
 * that are not entries come back as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The FTP listing parsers: UNIX "ls -l", Windows/IIS and MLSD facts. */
public class ListingParserTest
{
	/**
	 * One FTP-bookmark file system, shared by every test here and only passed into the parsers.
	 */
	private final FileSystem fs = new PlainFileSystem(new Bookmark(Bookmark.TYPE_FTP));

	@Test
	public void unixListing()
	{
		// The name keeps its inner space: everything after the year field is the name, joined to
		// "/pub" with a slash.
		FileItem dir = PlainFileSystem.parseList(fs, "/pub", "drwxr-xr-x    2 ftp      ftp          4096 Mar  3  2021 my docs", false);
		assertEquals("/pub/my docs", dir.toString());
		assertTrue(dir.isDirectory());

		// "09:30" stands where a year would be, so only month, day and hour are checked.
		FileItem file = PlainFileSystem.parseList(fs, "/", "-rw-r--r--   1 user group 12345 Jan 15 09:30 a.txt", false);
		assertEquals("/a.txt", file.toString());
		assertTrue(file.isFile());
		assertEquals(12345, file.getSize());
		Calendar c = Calendar.getInstance();
		// Read in the default time zone, unlike the MLSD check below, which uses GMT.
		c.setTime(new java.util.Date(file.getDate()));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
		assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, c.get(Calendar.HOUR_OF_DAY));

		// The relative target "pub/v2" is resolved against the parent "/", giving "/pub/v2".
		FileItem link = PlainFileSystem.parseList(fs, "/", "lrwxrwxrwx 1 root root 7 Feb  1 2020 latest -> pub/v2", false);
		assertTrue(link.isLink());
		assertEquals("/latest", link.toString());
		assertEquals("/pub/v2", link.getLinkTarget().toString());

		// The "total" summary line and the ".." entry both yield null rather than an item.
		assertNull(PlainFileSystem.parseList(fs, "/", "total 12", false));
		assertNull(PlainFileSystem.parseList(fs, "/", "drwxr-xr-x 2 u g 4096 Jan 1 12:00 ..", false));
	}

	@Test
	public void windowsListing()
	{
		// A two-digit year "12-10-26" is accepted, and "<DIR>" in place of a size marks a
		// directory.
		FileItem dir = PlainFileSystem.parseList(fs, "/", "12-10-26  09:05PM       <DIR>          Program Files", false);
		assertEquals("/Program Files", dir.toString());
		assertTrue(dir.isDirectory());

		// With a four-digit year, "11:00AM" gives year 2025 and hour 11.
		FileItem file = PlainFileSystem.parseList(fs, "/x", "01-02-2025  11:00AM                 1024 report.doc", true);
		assertEquals("/x/report.doc", file.toString());
		assertFalse(file.isDirectory());
		assertEquals(1024, file.getSize());
		Calendar c = Calendar.getInstance();
		c.setTime(new java.util.Date(file.getDate()));
		assertEquals(2025, c.get(Calendar.YEAR));
		assertEquals(11, c.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void mlsdListing()
	{
		// The name follows the single space after the last ';' and keeps its own space. The modify
		// fact 20261210213005 reads as 2026-12-10 21:30:05, checked in GMT.
		FileItem file = PlainFileSystem.parseMlsx(fs, "/d", "type=file;size=42;modify=20261210213005;perm=adfrw; notes 1.txt");
		assertEquals("/d/notes 1.txt", file.toString());
		assertTrue(file.isFile());
		assertEquals(42, file.getSize());
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(new java.util.Date(file.getDate()));
		assertEquals(2026, c.get(Calendar.YEAR));
		assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, c.get(Calendar.SECOND));

		// Capitalized fact names "Type" and "Modify" are still recognized.
		FileItem dir = PlainFileSystem.parseMlsx(fs, "/", "Type=dir;Modify=20200101000000; sub");
		assertTrue(dir.isDirectory());
		assertEquals("/sub", dir.toString());

		// The current and parent folder entries (cdir, pdir) yield null.
		assertNull(PlainFileSystem.parseMlsx(fs, "/", "type=cdir; ."));
		assertNull(PlainFileSystem.parseMlsx(fs, "/", "type=pdir; .."));
	}

	@Test
	public void pwdReply()
	{
		// Doubled quotes inside the quoted path collapse to one, so ""b"" becomes "b".
		assertEquals("/a \"b\"", PlainFileSystem.parsePwd("257 \"/a \"\"b\"\"\" is current directory."));
	}
}
