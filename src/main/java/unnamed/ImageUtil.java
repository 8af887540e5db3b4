package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads image width and height from objects that must be lcdui Images; any other object fails the
 * cast.
 */
final class ImageUtil
{
	private ImageUtil()
	{
	}

	static int getWidth(Object image)
	{
		return ((Image)image).getWidth();
	}

	static int getHeight(Object image)
	{
		return ((Image)image).getHeight();
	}
}
