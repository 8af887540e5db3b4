/*
 * Start screen: initialises Platform for the MIDlet, then paints a solid background with the
 * splash image centred on it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The start screen: the splash image centred on a plain background. */
public class SplashCanvas extends javax.microedition.lcdui.Canvas
{
	private Image image;

	public SplashCanvas(MainMidletFTP midlet, String imageName)
	{
		Platform.init(midlet);
		setFullScreenMode(true);
		try
		{
			// createImage needs an absolute resource path, so a leading '/' is added when it is
			// missing.
			image = Image.createImage(imageName.startsWith("/") ? imageName : "/" + imageName);
		}
		catch (IOException e)
		{
			// A missing image leaves only the background to paint.
			image = null;
		}
	}

	protected void paint(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		g.setColor(0x1F3A5F);
		g.fillRect(0, 0, w, h);
		if (image != null)
		{
			g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
