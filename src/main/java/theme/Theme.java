/*
 * A shared single instance that gives back the look and feel registered with d.ThemeManager at the
 * time of each call.
 */
package theme;

import d.Container;
import d.ThemeManager;

public class Theme
{
	private static final Theme instance = new Theme();

	public static Theme getDefault()
	{
		return instance;
	}

	/** The active look and feel. */
	public Container getPainter()
	{
		return ThemeManager.get().getListener();
	}
}
