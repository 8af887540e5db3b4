/*
 * Keeps the messages in three parallel vectors guarded by the titles lock, along with a status
 * line, a progress percentage and a list of buttons. paint draws everything top to bottom, shifted
 * by scrollY, wraps text to the width, and records contentHeight. calcPreferredSize and DOWN
 * scrolling use that recorded height, so they reflect the previous paint. A task thread blocks in
 * getSelectedChoice on the buttons vector, and Button.fire calls choose on a press, which hands
 * over the button and wakes that thread.
 */
package unnamed;

import java.util.Vector;

import decor.Insets;

/**
 * The message view: coloured titled messages, a status line, a progress bar
 * and the buttons that become the screen's soft keys. Canvas and DialogView
 * are the same view under the names other files use.
 */
public class CommandPanel extends ChangeEvent
{
	/**
	 * titles, texts and colors share indices and are changed only while holding the titles lock.
	 */
	private final Vector titles = new Vector();
	private final Vector texts = new Vector();
	private final Vector colors = new Vector();
	private final Vector buttons = new Vector();
	private String status;
	private int progress = -1;
	private int scrollY;
	private int contentHeight;
	private boolean waiting;
	private Button chosen;

	public CommandPanel()
	{
		setFocusable(true);
	}

	/** Adds a message with a title bar in the given colour. */
	public void addItem(String title, String text, int color)
	{
		synchronized (titles)
		{
			int last = titles.size() - 1;
			// The last message is refilled instead of a new one being added when its title matches
			// and its text is empty. For example, addItem("Sync", "", c) followed by
			// addItem("Sync", "done", c2) leaves one entry with text "done" and colour c2.
			if (last >= 0 && titles.elementAt(last).equals(title == null ? "" : title)
				&& ((String)texts.elementAt(last)).length() == 0)
			{
				texts.setElementAt(text == null ? "" : text, last);
				colors.setElementAt(new Integer(color), last);
			}
			else
			{
				titles.addElement(title == null ? "" : title);
				texts.addElement(text == null ? "" : text);
				colors.addElement(new Integer(color));
			}
		}
		repaint();
	}

	/** The title of the first message, or "". */
	public String getTitle()
	{
		synchronized (titles)
		{
			return titles.isEmpty() ? "" : (String)titles.elementAt(0);
		}
	}

	/** Replaces all messages by one. */
	public void setHeader(String title, String text, int color)
	{
		synchronized (titles)
		{
			titles.removeAllElements();
			texts.removeAllElements();
			colors.removeAllElements();
		}
		// The scroll resets so the new header is shown from the top.
		scrollY = 0;
		addItem(title, text, color);
	}

	public void setStatusText(String status)
	{
		this.status = status;
		repaint();
	}

	/** Sets the progress in percent; -1 hides the bar. */
	public void setProgress(int progress)
	{
		this.progress = progress;
		repaint();
	}

	public void addButton(Button button)
	{
		buttons.addElement(button);
		Layer layer = getLayer();
		// A layer is told about the button; if the panel is not yet on a layer, the button is only
		// kept in the list.
		if (layer != null) layer.onItemAdded(button);
	}

	public void addCommand(DialogChoice choice)
	{
		addButton(choice);
	}

	public void addChoice(DialogChoice choice)
	{
		addButton(choice);
	}

	public void clearButtons()
	{
		buttons.removeAllElements();
		Layer layer = getLayer();
		if (layer != null) layer.removeAllCommands();
	}

	public void clearCommands()
	{
		clearButtons();
	}

	public void clear()
	{
		clearButtons();
	}

	public Button[] getButtons()
	{
		Button[] result = new Button[buttons.size()];
		buttons.copyInto(result);
		return result;
	}

	/** Blocks the calling (task) thread until one of the buttons is pressed and returns it. */
	public DialogChoice getSelectedChoice()
	{
		synchronized (buttons)
		{
			// chosen is cleared first so that a press left over from an earlier wait cannot end
			// this one at once.
			chosen = null;
			waiting = true;
			try
			{
				while (chosen == null) buttons.wait();
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				waiting = false;
			}
			// An interrupt ends the wait with chosen possibly null, and a chosen Button that is
			// not a DialogChoice also gives null.
			return chosen instanceof DialogChoice ? (DialogChoice)chosen : null;
		}
	}

	/** Takes a pressed button if getSelectedChoice() waits for one; true if it did. */
	boolean choose(Button button)
	{
		synchronized (buttons)
		{
			// false when nobody waits or the button is not this panel's, so Button.fire falls
			// through to the listener.
			if (!waiting || !buttons.contains(button)) return false;
			chosen = button;
			buttons.notifyAll();
			return true;
		}
	}

	/** Splits text into lines that fit the width. */
	private static Vector wrap(String text, TextMeasurer f, int width)
	{
		Vector lines = new Vector();
		int start = 0, n = text.length();
		while (start <= n)
		{
			int nl = text.indexOf('\n', start);
			int end = nl < 0 ? n : nl;
			int lineStart = start;
			// Within each newline-separated paragraph, the cut shrinks one character at a time
			// until the text fits, keeping at least one character, and then moves back to just
			// after the last space so that words stay whole. Empty text yields one empty line.
			while (lineStart < end && f.measureString(text.substring(lineStart, end)) > width)
			{
				int cut = end;
				while (cut > lineStart + 1 && f.measureString(text.substring(lineStart, cut)) > width) cut--;
				int space = text.lastIndexOf(' ', cut);
				// cut becomes space + 1 so the space ends the earlier line, and trim removes it
				// there.
				if (space > lineStart && space < cut) cut = space + 1;
				lines.addElement(text.substring(lineStart, cut).trim());
				lineStart = cut;
			}
			lines.addElement(text.substring(lineStart, end));
			if (nl < 0) break;
			start = nl + 1;
		}
		return lines;
	}

	public void paint(OffsetGraphics g)
	{
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		int x = getX(), w = getWidth(), lh = f.getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(x, getY(), w, getHeight());
		g.setTextRenderer(f);
		int y = getY() - scrollY;
		int pad = s.getPadding(1) + 1;
		int count;
		// The count is read once, and each row is re-read under the lock with a bounds check,
		// because setHeader can shrink the lists during a paint.
		synchronized (titles) { count = titles.size(); }
		for (int i = 0; i < count; i++)
		{
			String title, text;
			int color;
			synchronized (titles)
			{
				if (i >= titles.size()) break;
				title = (String)titles.elementAt(i);
				text = (String)texts.elementAt(i);
				color = ((Integer)colors.elementAt(i)).intValue();
			}
			if (title.length() > 0)
			{
				g.setColor(color);
				g.fillRect(x, y, w, lh + 4);
				g.setColor(0xFFFFFF);
				g.drawString(title, x + pad, y + 2);
				y += lh + 6;
			}
			if (text.length() > 0)
			{
				Vector lines = wrap(text, f, w - 2 * pad);
				g.setColor(0x000000);
				for (int j = 0; j < lines.size(); j++)
				{
					g.drawString((String)lines.elementAt(j), x + pad, y);
					y += lh;
				}
				y += 4;
			}
		}
		if (status != null && status.length() > 0)
		{
			g.setColor(0x555555);
			Vector lines = wrap(status, f, w - 2 * pad);
			for (int j = 0; j < lines.size(); j++)
			{
				g.drawString((String)lines.elementAt(j), x + pad, y);
				y += lh;
			}
			y += 2;
		}
		if (progress >= 0)
		{
			int bw = w - 2 * pad;
			g.setColor(0x888888);
			g.drawRect(x + pad, y, bw - 1, lh / 2 + 2);
			g.setColor(0x2966B8);
			// Progress is capped at 100; with bw = 100 and progress = 50, the fill is 96 * 50 /
			// 100 = 48 px.
			g.fillRect(x + pad + 2, y + 2, (bw - 4) * Math.min(progress, 100) / 100, lh / 2 - 1);
			y += lh / 2 + 6;
		}
		// The total height of the content, without scrolling.
		contentHeight = y + scrollY - getY();
	}

	protected Dimension calcPreferredSize()
	{
		// Before the first paint, contentHeight is 0 and three font lines are assumed.
		return new Dimension(0, contentHeight > 0 ? contentHeight : getStyle().getFont().getHeight() * 3);
	}

	public boolean wantsKey(int gameAction)
	{
		return gameAction == Layer.UP || gameAction == Layer.DOWN;
	}

	public void keyDown(int code)
	{
		int action = Platform.getInstance().getGameAction(code);
		int step = getStyle().getFont().getHeight();
		if (action == Layer.UP) scrollY = Math.max(0, scrollY - step);
		else if (action == Layer.DOWN) scrollY = Math.max(0, Math.min(contentHeight - getHeight(), scrollY + step));
		else return;
		repaint();
	}

	public void keyRepeat(int code)
	{
		keyDown(code);
	}
}
