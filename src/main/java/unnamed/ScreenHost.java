/*
 * Full-screen lcdui canvas that links system callbacks to the toolkit. paint clears to white and
 * lets Platform draw its screens through one reused OffsetGraphics. Each key and pointer callback
 * marks the event thread, passes the event to Platform's key target and asks for a repaint. Errors
 * thrown by layers are printed and not passed on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The lcdui canvas that hosts the toolkit: full screen, paints the current
 * Layer (and a popup over it) and forwards keys and pointer events to it.
 */
public class ScreenHost extends javax.microedition.lcdui.Canvas
{
	private final Platform platform;
	private final OffsetGraphics og = new OffsetGraphics();

	ScreenHost(Platform platform)
	{
		this.platform = platform;
		setFullScreenMode(true);
	}

	protected void paint(Graphics g)
	{
		platform.markEventThread();
		int w = getWidth(), h = getHeight();
		og.setGraphics(g);
		// og keeps its offset between paints, so translating by the negated offset puts the origin
		// back at the screen corner.
		og.translate(-og.getOffsetX(), -og.getOffsetY());
		g.setClip(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		try
		{
			// A failing layer leaves a partly drawn frame instead of ending the lcdui paint call.
			platform.paintScreens(og, w, h);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	protected void sizeChanged(int w, int h)
	{
		Layer l = platform.getCurrent();
		// Only the current layer is invalidated, not the key target.
		if (l != null) l.invalidate();
	}

	protected void keyPressed(int code)
	{
		platform.markEventThread();
		// The key target is asked for separately and may differ from the current layer, for
		// example under a popup.
		Layer l = platform.getKeyTarget();
		try
		{
			if (l != null) l.keyDown(code);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// Repaint runs even with no target or after an error, so the screen always shows the
		// latest state.
		repaint();
	}

	protected void keyReleased(int code)
	{
		platform.markEventThread();
		Layer l = platform.getKeyTarget();
		try
		{
			if (l != null) l.keyUp(code);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		repaint();
	}

	protected void keyRepeated(int code)
	{
		platform.markEventThread();
		Layer l = platform.getKeyTarget();
		try
		{
			if (l != null) l.keyRepeat(code);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		repaint();
	}

	protected void pointerPressed(int x, int y)
	{
		platform.markEventThread();
		Layer l = platform.getKeyTarget();
		try
		{
			if (l != null) l.onPress(x, y);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		repaint();
	}

	protected void pointerDragged(int x, int y)
	{
		platform.markEventThread();
		Layer l = platform.getKeyTarget();
		try
		{
			if (l != null) l.onDrag(x, y);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		repaint();
	}

	protected void pointerReleased(int x, int y)
	{
		platform.markEventThread();
		Layer l = platform.getKeyTarget();
		try
		{
			if (l != null) l.onRelease(x, y);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		repaint();
	}
}
