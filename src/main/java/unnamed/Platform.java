package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The toolkit's view of the device: the Display, the host canvas, the screen
 * that is shown (and a popup over it), the event thread and the key mapping.
 */
public class Platform
{
	/**
	 * The single instance is created on first use, under the class lock.
	 */
	private static Platform instance;

	private Display display;
	private ScreenHost host;
	/**
	 * Volatile so that isEventThread, called from any thread, sees the thread that the last
	 * callSerially run marked.
	 */
	private volatile Thread eventThread;
	private Layer current;
	private Layer popup;
	private int popupTop, popupBottom, popupLeft, popupRight;
	private int[] connectionSettings = new int[4];

	public static synchronized Platform getInstance()
	{
		if (instance == null)
		{
			instance = new Platform();
		}
		return instance;
	}

	public static Platform current()
	{
		return getInstance();
	}

	/** Binds the toolkit to the MIDlet's Display (called by the splash screen). */
	public static void init(MIDlet midlet)
	{
		getInstance().display = Display.getDisplay(midlet);
	}

	public Display getDisplay()
	{
		return display;
	}

	synchronized ScreenHost getHost()
	{
		if (host == null)
		{
			host = new ScreenHost(this);
		}
		return host;
	}

	/** Shows a screen on the host canvas and puts the host on the display. */
	public void show(Layer layer)
	{
		Layer open;
		// The popup is taken and cleared under the lock but cancelled after it, so the group's
		// cancel code runs without holding this monitor.
		synchronized (this)
		{
			open = popup;
			current = layer;
			popup = null;
		}
		if (open instanceof ItemGroup) ((ItemGroup)open).cancel();
		if (layer != null) layer.invalidate();
		showHost();
	}

	/** Puts the host canvas on the display again (after the splash or a TextBox). */
	public void showHost()
	{
		ScreenHost h = getHost();
		// setCurrent is skipped when the host is already on the display; the repaint happens
		// either way.
		if (display != null && display.getCurrent() != h)
		{
			display.setCurrent(h);
		}
		h.repaint();
	}

	public synchronized Layer getCurrent()
	{
		return current;
	}

	synchronized Layer getPopup()
	{
		return popup;
	}

	/** The screen that receives the keys: the popup if one is up. */
	synchronized Layer getKeyTarget()
	{
		return popup != null ? popup : current;
	}

	public synchronized boolean isShown(Layer l)
	{
		// Nothing counts as shown while another Displayable, such as the TextBox editor, is
		// current.
		return l != null && (l == current || l == popup) && display != null && display.getCurrent() == host;
	}

	void showPopup(Layer p, int top, int bottom, int left, int right)
	{
		synchronized (this)
		{
			popup = p;
			popupTop = top;
			popupBottom = bottom;
			popupLeft = left;
			popupRight = right;
		}
		p.invalidate();
		showHost();
	}

	void hidePopup(Layer p)
	{
		synchronized (this)
		{
			// Only the popup that is up can hide itself; a stale popup changes nothing.
			if (popup != p) return;
			popup = null;
		}
		repaint();
	}

	/** Lays out and paints the current screen and the popup. */
	void paintScreens(OffsetGraphics og, int w, int h)
	{
		Layer base, pop;
		int t, b, l, r;
		// The layers and insets are copied under the lock so that painting does not hold it, and
		// all insets come from the same showPopup.
		synchronized (this)
		{
			base = current;
			pop = popup;
			t = popupTop; b = popupBottom; l = popupLeft; r = popupRight;
		}
		if (base != null)
		{
			base.ensureLayout(0, 0, w, h);
			base.paint(og);
		}
		if (pop != null)
		{
			og.setClip(0, 0, w, h);
			// An ItemGroup may move its top; it gets the lowest y it may reach (h - b).
			if (pop instanceof ItemGroup) t = ((ItemGroup)pop).fitTop(t, h - b);
			// Clamped at 0 so that insets wider than the screen give an empty area; e.g. w 240
			// with l and r of 10 gives 220.
			pop.ensureLayout(l, t, Math.max(0, w - l - r), Math.max(0, h - t - b));
			pop.paint(og);
		}
	}

	void markEventThread()
	{
		eventThread = Thread.currentThread();
	}

	public boolean isEventThread()
	{
		return Thread.currentThread() == eventThread;
	}

	public boolean isDispatchThread()
	{
		return isEventThread();
	}

	public void invokeLater(final Runnable r)
	{
		// Before init there is no Display: the runnable runs at once on the caller's thread, which
		// is not marked as the event thread.
		if (display == null)
		{
			r.run();
			return;
		}
		display.callSerially(new Runnable()
		{
			public void run()
			{
				// Marked on every run so that isEventThread holds inside posted code.
				markEventThread();
				try
				{
					r.run();
				}
				catch (Throwable t)
				{
					// A failing runnable is only printed, so its exception does not leave
					// callSerially.
					t.printStackTrace();
				}
			}
		});
	}

	public void post(Runnable r)
	{
		invokeLater(r);
	}

	public void repaint()
	{
		// Reads the field without creating the host, so before the first show this does nothing.
		ScreenHost h = host;
		if (h != null) h.repaint();
	}

	/** The game action of a key code (lcdui Canvas.getGameAction), 0 if none. */
	public int getGameAction(int code)
	{
		// An invalid key code makes lcdui throw; it is reported as 0, no action.
		try
		{
			return getHost().getGameAction(code);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public int getScreenWidth()
	{
		return getHost().getWidth();
	}

	public int getAlphaDepth()
	{
		// 2 levels, opaque or transparent, while there is no Display.
		return display != null ? display.numAlphaLevels() : 2;
	}

	public boolean isLowMemory()
	{
		return false;
	}

	public boolean showsIcons()
	{
		return true;
	}

	/** Stores the connection settings (sockets, keep-alive, reserved, SOCKS tries). */
	public void configure(int sockets, int keepAlive, int reserved, int socksTries)
	{
		connectionSettings = new int[] { sockets, keepAlive, reserved, socksTries };
	}
}
