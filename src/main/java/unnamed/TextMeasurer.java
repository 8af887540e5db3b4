/*
 * Base for fonts that measure and draw text. Subclasses supply per-character width, height and
 * single-character drawing, and the width of any range is the sum of its character widths. Static
 * factories build bitmap or builtin fonts, and a name-keyed registry keeps bitmap fonts for later
 * lookup. The default font falls back to BuiltinFont.standard until one is set.
 */
package unnamed;

import java.util.Hashtable;

public abstract class TextMeasurer {
    private static Hashtable registry = new Hashtable();
    private static TextMeasurer defaultInstance;

    protected TextMeasurer() {
    }

    public static TextMeasurer getRegistered(String string) {
        return (TextMeasurer) registry.get(string);
    }

    public static TextMeasurer register(String string, Drawable bitmap,
            int[] charXOffsets, int[] charWidths,
            String registeredChars) {
        TextMeasurer m = TextMeasurer.create(bitmap,
                charXOffsets,
                charWidths,
                registeredChars);
        // Registering under a name that is already used replaces the earlier font.
        registry.put(string, m);
        return m;
    }

    public static TextMeasurer create(Drawable bitmap, int[] charXOffsets, int[] charWidths,
            String registeredChars) {
        return new CachedBitmapFont(bitmap, charXOffsets, charWidths,
                registeredChars);
    }

    public static TextMeasurer createSolid(int face, int style, int size) {
        return new BuiltinFont(face, style, size);
    }

    public abstract int charWidth(char c);

    public abstract int getHeight();

    /**
     * Sums charWidth over chars[offset] through chars[offset+length-1]; for example, widths 5, 3
     * and 0 give 8.
     */
    public int measureChars(char[] chars, int offset, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result += charWidth(chars[i + offset]);
        }
        return result;
    }

    public int measureRange(String string, int offset, int length) {
        return measureChars(string.toCharArray(), offset, length);
    }

    public int measureString(String string) {
        // Null and empty strings measure 0 without any call to charWidth.
        if (null == string || string.length() == 0) return 0;
        return measureRange(string, 0, string.length());
    }

    public int stringWidth(String string) {
        return measureString(string);
    }

    public int getWidth(String string) {
        return measureString(string);
    }

    abstract void drawChar(OffsetGraphics g, char c, int x, int y);

    /**
     * Advances x by each character's width after drawing it; CachedBitmapFont overrides this
     * method.
     */
    void drawChars(OffsetGraphics g, char[] chars, int offset, int length, int x, int y) {
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            drawChar(g, c, x, y);
            x += charWidth(c);
        }
    }

    public static TextMeasurer getDefault() {
        // The default is resolved lazily, so after setDefault(null) the next call returns the
        // standard font again.
        if (defaultInstance == null) {
            defaultInstance = BuiltinFont.standard;
        }
        return defaultInstance;
    }

    public static void setDefault(TextMeasurer m) {
        defaultInstance = m;
    }

    /**
     * Does nothing here; CachedBitmapFont overrides it.
     */
    public void adjustAlpha(byte alphaIncrement){}

}
