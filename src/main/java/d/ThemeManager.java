package d;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import unnamed.BuiltinFont;
import unnamed.TextMeasurer;

/**
 * The active theme: colours by index, the font size and the look and feel
 * (a Container) that paints the scroll bar and check boxes.
 * A theme entry (see e.ThemeResource) is a Hashtable of String keys:
 * "font" = small|medium|large, "colorN" = hex RGB of colour index N.
 */
public class ThemeManager
{
	private static final ThemeManager instance = new ThemeManager();

	// 0 frame (title, soft keys), 1 list row, 2 body, 5 accent / selection (3 and 4 are not used)
	private final int[] colors = { 0x1F3A5F, 0xFFFFFF, 0xFFFFFF, 0, 0, 0x2966B8 };
	private Container listener = new Container();
	private final Hashtable styles = new Hashtable();

	public static ThemeManager get()
	{
		return instance;
	}

	public void registerListener(Container lookAndFeel)
	{
		listener = lookAndFeel;
	}

	public Container getListener()
	{
		return listener;
	}

	public int getColor(int index)
	{
		return index >= 0 && index < colors.length ? colors[index] : colors[1];
	}

	/** Applies a theme entry; null keeps the current theme. */
	public void setTheme(Object entry)
	{
		if (!(entry instanceof Hashtable))
		{
			return;
		}
		Hashtable t = (Hashtable)entry;
		for (int i = 0; i < colors.length; i++)
		{
			String v = (String)t.get("color" + i);
			if (v != null)
			{
				try
				{
					colors[i] = Integer.parseInt(v, 16);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		String font = (String)t.get("font");
		if (font != null)
		{
			int size = "small".equals(font) ? Font.SIZE_SMALL : "large".equals(font) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
			TextMeasurer.setDefault(new BuiltinFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));
		}
	}

	/** The insets of a themed part; never null. */
	public synchronized ThemeStyle getStyle(String name)
	{
		ThemeStyle s = (ThemeStyle)styles.get(name);
		if (s == null)
		{
			s = new ThemeStyle(1, 4);
			styles.put(name, s);
		}
		return s;
	}
}
