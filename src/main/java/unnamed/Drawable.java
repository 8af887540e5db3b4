package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** An image (wraps an lcdui Image). */
public class Drawable
{
	private final Image image;

	private Drawable(Image image)
	{
		this.image = image;
	}

	/** A mutable image to draw on. */
	public static Drawable create(int w, int h)
	{
		return new Drawable(Image.createImage(w, h));
	}

	/** An image from ARGB pixels. */
	public static Drawable createRGBImage(int[] argb, int w, int h)
	{
		// Alpha processing is on, so transparent pixels stay transparent.
		return new Drawable(Image.createRGBImage(argb, w, h, true));
	}

	public static Drawable decode(InputStream in) throws IOException
	{
		return new Drawable(Image.createImage(in));
	}

	public Object getImage()
	{
		return image;
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	/** The icon cell size: the height (icon strips are one row of square icons). */
	public int getSize()
	{
		// For a strip that is one row of square icons, the height equals the width of each icon.
		return image.getHeight();
	}

	public OffsetGraphics getGraphics()
	{
		return new OffsetGraphics(image);
	}

	public int[] getPixels()
	{
		int w = getWidth(), h = getHeight();
		// Holds w * h ints, filled row by row with scan length w; a 16 by 8 image gives 128
		// entries.
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	public void getRGB(int[] argb, int offset, int scan, int x, int y, int w, int h)
	{
		image.getRGB(argb, offset, scan, x, y, w, h);
	}

	public Drawable subImage(int x, int y, int w, int h, boolean keepAlpha)
	{
		// The region is copied with no rotation or mirroring.
		return new Drawable(Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE));
	}

	public void paint(OffsetGraphics g, int x, int y)
	{
		g.drawImage(image, x, y);
	}
}
