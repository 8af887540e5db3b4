/*
 * Draws a one-line row made of an optional icon and then the text, and can slide that text
 * sideways as a ticker. While the panel has focus and a selected style is set, that style paints
 * the background. All scrolling panels share one static Timer, which startScroll creates when it
 * is first needed and releaseTimer cancels. Each panel holds at most one TimerTask; each run moves
 * tickerOffset by 2 pixels and repaints. Paint subtracts the offset from the text's x inside a
 * clip, and the task stops itself once the panel is no longer displayed.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import decor.Insets;

/** A one-line label or soft button: icon and text; the text can run as a ticker. */
public class ListPanel extends Pane
{
	/**
	 * Shared by every ListPanel; after releaseTimer cancels it, the next startScroll creates a new
	 * one.
	 */
	private static Timer tickerTimer;

	private String text;
	private int indent;
	private int spacing = 2;
	private boolean scrollable;
	private Style normalStyle, selectedStyle;
	/**
	 * Pixels the text is shifted left; the timer thread writes it and paint reads it, hence
	 * volatile.
	 */
	private volatile int tickerOffset;
	private TimerTask ticker;

	public ListPanel(Object text, Object icon)
	{
		this.text = text == null ? "" : text.toString();
		if (icon instanceof Drawable) setIcon((Drawable)icon);
	}

	static synchronized void releaseTimer()
	{
		if (tickerTimer != null)
		{
			tickerTimer.cancel();
			tickerTimer = null;
		}
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text == null ? "" : text;
		// A new text restarts the ticker from its left edge.
		tickerOffset = 0;
		repaint();
	}

	public void setIndent(int indent) { this.indent = indent; }
	public void setSpacing(int spacing) { this.spacing = spacing; }
	public void setScrollable(boolean b) { scrollable = b; }
	public boolean isScrollable() { return scrollable; }
	public void setNormalStyle(StyleBuilder s) { normalStyle = s; }
	public void setSelectedStyle(StyleBuilder s) { selectedStyle = s; }

	/** True while the label is on the screen that is shown. */
	public boolean isDisplayed()
	{
		Layer l = getLayer();
		return isVisible() && l != null && Platform.getInstance().isShown(l);
	}

	public synchronized boolean isScrolling()
	{
		return ticker != null;
	}

	public synchronized void startScroll(long delay, boolean rightToLeft)
	{
		// Only one ticker per panel, and only after setScrollable(true).
		if (ticker != null || !scrollable) return;
		// Same lock as the static synchronized releaseTimer, so the shared timer is not created
		// and cancelled at the same time.
		synchronized (ListPanel.class)
		{
			if (tickerTimer == null) tickerTimer = new Timer();
		}
		ticker = new TimerTask()
		{
			public void run()
			{
				if (!isDisplayed())
				{
					stopScroll();
					return;
				}
				// The cycle is the text width plus a 20-pixel gap: for a 100-pixel text the offset
				// runs 0, 2, ... 118 and then wraps to 0; max(1, w) keeps the modulus nonzero.
				int w = getStyle().getFont().stringWidth(text) + 20;
				tickerOffset = (tickerOffset + 2) % Math.max(1, w);
				repaint();
			}
		};
		// First run after at least 500 ms, then every 120 ms.
		tickerTimer.schedule(ticker, Math.max(delay, 500), 120);
	}

	public synchronized void stopScroll()
	{
		if (ticker != null)
		{
			ticker.cancel();
			ticker = null;
		}
		// A shifted text is reset and repainted from its start.
		if (tickerOffset != 0)
		{
			tickerOffset = 0;
			repaint();
		}
	}

	protected Dimension calcPreferredSize()
	{
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		// Padding indices 1 and 3 are the left and right sides, as in paint; 0 and 2 are added
		// vertically below.
		int w = indent + f.stringWidth(text) + s.getPadding(1) + s.getPadding(3);
		int h = f.getHeight();
		Drawable icon = getIcon();
		if (icon != null)
		{
			w += icon.getWidth() + spacing;
			h = Math.max(h, icon.getHeight());
		}
		return new Dimension(w, h + s.getPadding(0) + s.getPadding(2));
	}

	public void paint(OffsetGraphics g)
	{
		Insets s = getStyle();
		Style bg = hasFocus() && selectedStyle != null ? selectedStyle : normalStyle;
		if (bg != null) bg.paint(g, getX(), getY(), getWidth(), getHeight());
		else paintBackground(g);

		TextMeasurer f = s.getFont();
		int x = getX() + s.getPadding(1) + indent;
		Drawable icon = getIcon();
		if (icon != null)
		{
			g.drawDrawable(icon, x, getY() + (getHeight() - icon.getHeight()) / 2);
			x += icon.getWidth() + spacing;
		}
		if (text.length() > 0)
		{
			// Width left for the text between the icon (or indent) and the right padding; a
			// negative width becomes an empty clip.
			int avail = getX() + getWidth() - s.getPadding(3) - x;
			// The current clip is saved here and restored after drawing, so the narrowed clip does
			// not affect later painting.
			int cx = g.getClipLocalX(), cy = g.getClipLocalY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(x, getY(), Math.max(0, avail), getHeight());
			g.setColor(s.getForeground());
			g.setTextRenderer(f);
			g.drawString(text, x - tickerOffset, getY() + (getHeight() - f.getHeight()) / 2);
			g.setClip(cx, cy, cw, ch);
		}
	}
}
