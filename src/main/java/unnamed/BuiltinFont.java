/*
 * A TextMeasurer backed by an lcdui Font. Measuring and height go straight to the Font, and
 * drawing goes through OffsetGraphics.drawCharsWithFont with the wrapped font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/** A device font (lcdui Font). */
public class BuiltinFont extends TextMeasurer
{
	/**
	 * A shared medium, plain system font.
	 */
	public static final TextMeasurer standard = new BuiltinFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	private final Font font;

	/** face, style and size are the lcdui Font constants. */
	public BuiltinFont(int face, int style, int size)
	{
		// lcdui gives back the device font that best matches the requested face, style and size.
		font = Font.getFont(face, style, size);
	}

	public int charWidth(char c)
	{
		return font.charWidth(c);
	}

	public int getHeight()
	{
		return font.getHeight();
	}

	public int measureChars(char[] chars, int offset, int length)
	{
		return font.charsWidth(chars, offset, length);
	}

	void drawChar(OffsetGraphics g, char c, int x, int y)
	{
		// A single char is wrapped in a one-element array because drawing goes through the
		// char-array call only.
		g.drawCharsWithFont(font, new char[] { c }, 0, 1, x, y);
	}

	void drawChars(OffsetGraphics g, char[] chars, int offset, int length, int x, int y)
	{
		g.drawCharsWithFont(font, chars, offset, length, x, y);
	}
}
