/*
 * Loads a theme text file from the class path into named entries. load reads the file byte by
 * byte, splits it on line feeds, drops carriage returns, and hands each line to parseLine. Each
 * parsed line becomes a Hashtable of string keys and values, stored under the line's first word,
 * and getEntry looks entries up by that name.
 */
package e;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The theme file: plain text (ISO-8859-1), one entry per line,
 * "name key=value key=value ..."; lines starting with '#' are comments.
 * getEntry(name) returns the entry's Hashtable (see d.ThemeManager.setTheme).
 */
public class ThemeResource
{
	private final Hashtable entries = new Hashtable();

	public static ThemeResource load(String path) throws IOException
	{
		InputStream in = ThemeResource.class.getResourceAsStream(path);
		if (in == null)
		{
			throw new IOException("theme not found: " + path);
		}
		try
		{
			ThemeResource r = new ThemeResource();
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1)
			{
				if (c == '\n')
				{
					r.parseLine(line.toString());
					line.setLength(0);
				}
				else if (c != '\r')
				{
					// Each byte becomes one char, which decodes the text as ISO-8859-1.
					line.append((char)c);
				}
			}
			// The last line may have no trailing line feed, so the remaining buffer is parsed
			// after the loop.
			r.parseLine(line.toString());
			return r;
		}
		finally
		{
			in.close();
		}
	}

	private void parseLine(String line)
	{
		line = line.trim();
		if (line.length() == 0 || line.charAt(0) == '#')
		{
			return;
		}
		Hashtable entry = new Hashtable();
		String name = null;
		int i = 0, n = line.length();
		while (i < n)
		{
			while (i < n && line.charAt(i) <= ' ') i++;
			int start = i;
			while (i < n && line.charAt(i) > ' ') i++;
			if (start == i) break;
			String word = line.substring(start, i);
			int eq = word.indexOf('=');
			// The first word is the entry name. Each later word needs an '=' after at least one
			// character; words without '=' or starting with '=' are skipped. For example, "dark
			// font=small color0=000000" gives entry "dark" with two keys.
			if (name == null) name = word;
			else if (eq > 0) entry.put(word.substring(0, eq), word.substring(eq + 1));
		}
		if (name != null)
		{
			// A later line with the same name replaces the earlier entry.
			entries.put(name, entry);
		}
	}

	public Object getEntry(String name)
	{
		return entries.get(name);
	}
}
