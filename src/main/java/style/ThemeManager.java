package style;

import d.Container;

public class ThemeManager
{
	private static final ThemeManager instance = new ThemeManager();

	public static ThemeManager getInstance()
	{
		return instance;
	}

	/** The active look and feel, which paints scroll bars. */
	public Container getScrollBar()
	{
		return d.ThemeManager.get().getListener();
	}
}
