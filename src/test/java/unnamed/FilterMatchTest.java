/*
 * Checks how Filter.matches treats wildcard and plain patterns, and that Filter equality follows
 * the pattern.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The filter patterns of the file views: wildcards * and ?, else a substring. */
public class FilterMatchTest {

	@Test
	public void wildcardsMatchTheWholeName() {
		Filter f = new Filter("*.txt", false, true);
		assertTrue(f.matches("a.txt"));
		assertTrue(f.matches(".txt"));
		// A wildcard pattern must cover the whole name: a.txt.bak fails because it does not end
		// after .txt, while .txt matches with * covering nothing.
		assertFalse(f.matches("a.txt.bak"));
		assertFalse(f.matches("docs"));

		Filter q = new Filter("?b*.j?g", false, true);
		assertTrue(q.matches("ab.jpg"));
		assertTrue(q.matches("xbyz.jag"));
		assertFalse(q.matches("b.jpg"));
		assertFalse(q.matches("ab.jpeg"));
	}

	@Test
	public void plainPatternIsASubstring() {
		Filter f = new Filter("rep", true, true);
		assertTrue(f.matches("report.doc"));
		assertTrue(f.matches("old-rep"));
		assertFalse(f.matches("Report"));
	}

	@Test
	public void sameFilterIsTheSamePattern() {
		// Filters with the same pattern are equal even when both boolean arguments differ.
		assertTrue(new Filter("*.txt", true, false).equals(new Filter("*.txt", false, true)));
		assertFalse(new Filter("*.txt", true, true).equals(new Filter("*.doc", true, true)));
	}
}
