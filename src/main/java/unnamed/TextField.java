/*
 * Draws a form text field and edits it in the phone's own editor. Painting and sizing both use one
 * wrapped line list (multi-line fields and labels) or a single line, with password text masked as
 * stars. A FIRE key release or a pointer release on an editable field opens an lcdui TextBox over
 * the current screen. The field stays the TextBox's command listener, so Ok or Cancel returns
 * here, restores the saved screen and repaints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import decor.Insets;

/**
 * A text field of a form. The constraints are those of lcdui TextField
 * (NUMERIC = 2, PASSWORD = 0x10000, NON_PREDICTIVE = 0x80000). Select opens
 * the phone's own text editor (an lcdui TextBox); a field that is not
 * editable is a label.
 */
public class TextField extends ChangeEvent implements CommandListener
{
	/**
	 * The lcdui PASSWORD flag, tested with a bit mask because other constraint bits may be set
	 * alongside it.
	 */
	private static final int PASSWORD = 0x10000;
	private String text = "";
	private int constraints;
	private boolean bordered = true;
	private boolean editable = true;
	private boolean multiline;
	private final int columns;
	/**
	 * The screen shown before the native editor opened, restored and then cleared on Ok or Cancel.
	 */
	private Displayable previous;
	private Command ok, cancel;

	public TextField(int rows, int columns)
	{
		this(rows, columns, 0);
	}

	public TextField(int rows, int columns, int constraints)
	{
		this.columns = columns;
		this.constraints = constraints;
		setFocusable(true);
	}

	public String getText() { return text; }
	public void setText(String text) { this.text = text == null ? "" : text; repaint(); }
	public int getConstraints() { return constraints; }
	public void setConstraints(int constraints) { this.constraints = constraints; }
	public void setBordered(boolean bordered) { this.bordered = bordered; }
	public boolean isEditable() { return editable; }
	public void setEditable(boolean editable) { this.editable = editable; }
	public void setMultiline(boolean multiline) { this.multiline = multiline; }

	/**
	 * A field that is not editable acts as a label and never takes the focus.
	 */
	public boolean isFocusable()
	{
		return editable && super.isFocusable();
	}

	/** The text as shown: stars for a password. */
	private String shownText()
	{
		if ((constraints & PASSWORD) == 0) return text;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) sb.append('*');
		return sb.toString();
	}

	/** The lines shown: one, or the text wrapped to the width for multi-line fields and labels. */
	private Vector lines(TextMeasurer f, int w)
	{
		String shown = shownText();
		Vector v = new Vector();
		// Wraps by width: end grows while the next character fits and is not a newline. Each line
		// takes at least one character, so a very narrow width still advances. For "ab cd" where
		// four characters fit, end stops at 4 (on 'd'), then backs up to the space: "ab " and
		// "cd".
		if (multiline || !editable)
		{
			int start = 0;
			while (start < shown.length())
			{
				int end = start + 1;
				while (end < shown.length() && shown.charAt(end) != '\n'
					&& f.measureString(shown.substring(start, end + 1)) <= w) end++;
				int space = shown.lastIndexOf(' ', end);
				if (end < shown.length() && shown.charAt(end) != '\n' && shown.charAt(end) != ' ' && space > start) end = space + 1;
				v.addElement(shown.substring(start, end));
				// A newline that ended the line is skipped, not shown.
				start = end < shown.length() && shown.charAt(end) == '\n' ? end + 1 : end;
			}
		}
		else if (shown.length() > 0)
		{
			v.addElement(shown);
		}
		return v;
	}

	public void paint(OffsetGraphics g)
	{
		paintBackground(g);
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		int x = getX() + s.getPadding(1), y = getY() + s.getPadding(0);
		if (bordered)
		{
			g.setColor(hasFocus() ? 0x2966B8 : 0x888888);
			g.drawRect(getX(), getY(), getWidth() - 1, getHeight() - 1);
			// A focused field gets a second, inner border.
			if (hasFocus()) g.drawRect(getX() + 1, getY() + 1, getWidth() - 3, getHeight() - 3);
		}
		g.setColor(s.getForeground());
		g.setTextRenderer(f);
		Vector v = lines(f, getWidth() - s.getPadding(1) - s.getPadding(3));
		// Lines past the bottom edge are not drawn.
		for (int i = 0; i < v.size() && y < getY() + getHeight(); i++)
		{
			g.drawString((String)v.elementAt(i), x, y);
			y += f.getHeight();
		}
	}

	protected Dimension calcPreferredSize()
	{
		Insets s = getStyle();
		TextMeasurer f = s.getFont();
		// Wide enough for the current text and for the given number of 'W' characters.
		int w = Math.max(f.measureString(shownText()), f.charWidth('W') * columns);
		// The width is zero before layout, so the line count is only known after the first layout;
		// until then one line is assumed. The +2 is for the border.
		int n = getWidth() > 0 ? Math.max(1, lines(f, getWidth() - s.getPadding(1) - s.getPadding(3)).size()) : 1;
		return new Dimension(w + s.getPadding(1) + s.getPadding(3) + 2,
			n * f.getHeight() + s.getPadding(0) + s.getPadding(2) + 2);
	}

	public boolean wantsKey(int gameAction)
	{
		return gameAction == Layer.FIRE && editable;
	}

	public void keyUp(int code)
	{
		if (editable && Platform.getInstance().getGameAction(code) == Layer.FIRE) edit();
	}

	public void onRelease(int x, int y)
	{
		if (editable) edit();
	}

	/** Opens the native editor on this field's text. */
	public void edit()
	{
		TextBox box;
		// The capacity is at least the text length, so the current text always fits.
		int max = Math.max(256, text.length());
		try
		{
			box = new TextBox(null, text, max, constraints);
		}
		catch (IllegalArgumentException e)
		{
			box = new TextBox(null, "", max, 0);
			try { box.setString(text); } catch (IllegalArgumentException e2) { }
		}
		ok = new Command("Ok", Command.OK, 1);
		cancel = new Command("Cancel", Command.CANCEL, 2);
		box.addCommand(ok);
		box.addCommand(cancel);
		box.setCommandListener(this);
		Display display = Display.getDisplay((MIDlet)App.instance);
		previous = display.getCurrent();
		display.setCurrent(box);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Only Ok copies the edited text back; Cancel keeps the old text.
		if (c == ok) setText(((TextBox)d).getString());
		Display display = Display.getDisplay((MIDlet)App.instance);
		if (previous != null) display.setCurrent(previous);
		previous = null;
		repaint();
	}
}
