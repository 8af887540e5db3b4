package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a {@link Graphics} and translates the coordinates given to all drawing
 * methods by the current offset.
 */
public final class OffsetGraphics {
    private Graphics graphics;

    private int offsetX;

    private int offsetY;

    private TextMeasurer textRenderer = TextMeasurer.getDefault();

    private int[] rowBuffer;

    /**
     * Leaves graphics null; setGraphics must be called before any drawing or color call.
     */
    OffsetGraphics() {
    }

    OffsetGraphics(Object obj) {
        // A null argument matches neither type and fails with a NullPointerException on getClass.
        if (obj instanceof Image) {
            // MIDP allows getGraphics only on mutable images; an immutable one throws.
            setGraphics(((Image) obj).getGraphics());
        } else if (obj instanceof Graphics) {
            setGraphics((Graphics) obj);
        } else {
            throw new IllegalArgumentException("Unsupported type for object constructor: " + obj.getClass());
        }
    }

    void setGraphics(Graphics gfx) {
        this.graphics = gfx;
    }

    /**
     * Translate offsetX and offsetY.
     * 
     * @param x
     *            amount to move along x-axis
     * @param y
     *            amount to move along y-axis
     */
    public void translate(int x, int y) {
        // Offsets accumulate and are applied per call; the wrapped Graphics is never translated.
        // translate(-x, -y) undoes a move.
        offsetX += x;
        offsetY += y;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Get current color.
     * 
     * @return color as integer
     */
    public int getColor() {
        return graphics.getColor();
    }

    /**
     * Set the current color.
     * 
     * <pre>
     * int red = 0xFF0000;
     * int blue = 0x0000FF;
     * </pre>
     * 
     * @param color
     *            color as integer
     */
    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void setTextRenderer(TextMeasurer r) {
        textRenderer = r;
    }

    void setFont(Font font) {
        graphics.setFont(font);
    }

    /**
     * Get x-position of the clipping rectangle (local coordinates).
     * 
     * @return x-position of the clipping rectangle
     */
    public int getClipLocalX() {
        // Converts the device clip back to local coordinates. Width and height need no conversion.
        return graphics.getClipX() - offsetX;
    }

    /**
     * Get y-position of the clipping rectangle (local coordinates).
     * 
     * @return y-position of the clipping rectangle
     */
    public int getClipLocalY() {
        return graphics.getClipY() - offsetY;
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void clipRect(int x, int y, int width, int height) {
        // Intersects with the current clip, while setClip replaces it.
        graphics.clipRect(offsetX + x, offsetY + y, width, height);
    }

    /**
     * Set the clipping-area to x, y, width, height.
     * 
     * @param x
     *            left coordinate of the clipping-rectangle
     * @param y
     *            top coordinate of the clipping-rectangle
     * @param w
     *            width of the clipping-rectangle
     * @param h
     *            height of the clipping-rectangle
     */
    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(offsetX + x, offsetY + y, w, h);
    }

    /**
     * Draw a line with startpoint (x1, y1) and endpoint (x2, y2).
     * 
     * @param x1
     *            x-position startpoint
     * @param y1
     *            y-position startpoint
     * @param x2
     *            x-position endpoint
     * @param y2
     *            y-position endpoint
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
    }

    /**
     * Fill rectangle with topleft vertex (x, y), width w and height h with the
     * current color.
     * 
     * @param x
     *            left coordinate of rectangle
     * @param y
     *            top coordinate of rectangle
     * @param w
     *            width of rectangle
     * @param h
     *            height of rectangle
     */
    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(offsetX + x, offsetY + y, w, h);
    }

    /**
     * Draw rectangle with topleft vertex (x, y), width w and height h with the
     * current color.
     * 
     * @param x
     *            left coordinate of rectangle
     * @param y
     *            top coordinate of rectangle
     * @param w
     *            width of rectangle
     * @param h
     *            height of rectangle
     */
    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(offsetX + x, offsetY + y, w, h);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(offsetX + x, offsetY + y, w, h, arcWidth, arcHeight);
    }

    /**
     * Lightens the current color with the given number. (max. white. 0xffffff)
     * 
     * @param c
     *            add this number on each of the red, green and blue components
     *            of the current color, up to maximum <code>0xffffff</code>.
     */
    public void lighten(int c) {

        // Each component is clamped on its own: 0x80F010 lightened by 0x20 gives 0xA0FF30.
        int color = getColor();
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.min(0xFF, r + c);
        g = Math.min(0xFF, g + c);
        b = Math.min(0xFF, b + c);
        color = ((r << 16) & 0xFF0000) | ((g << 8) & 0xFF00) | (b & 0xFF);
        setColor(color);
    }

    /**
     * Darkens the current color with the given number. (max. black: 0x000000)
     * 
     * @param c
     *            substract this number on each of the red, green and blue
     *            components of the current color, down to a minimum of
     *            <code>0x000000</code>.
     */
    public void darken(int c) {
        // Each component is floored on its own: 0x80F010 darkened by 0x20 gives 0x60D000.
        int color = getColor();
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.max(0, r - c);
        g = Math.max(0, g - c);
        b = Math.max(0, b - c);
        color = ((r << 16) & 0xFF0000) | ((g << 8) & 0xFF00) | (b & 0xFF);
        setColor(color);
    }

    /**
     * Fill rounded rectangle with topleft vertex (x,y), width w and height h
     * with the current color.
     * 
     * @param x
     *            left coordinate of rectangle
     * @param y
     *            top coordinate of rectangle
     * @param w
     *            width of rectangle
     * @param h
     *            height of rectangle
     * @param rx
     *            horizontal diameter of the corner arcs
     * @param ry
     *            vertical diameter of the corner arcs
     */
    public void fillRoundRect(int x, int y, int w, int h, int rx, int ry) {
        graphics.fillRoundRect(offsetX + x, offsetY + y, w, h, rx, ry);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(offsetX + x, offsetY + y, width, height, startAngle, arcAngle);
    }

    /**
     * Draws the outline of an arc inside the given bounding rectangle.
     * 
     * @param x
     *            left coordinate of the bounding rectangle
     * @param y
     *            top coordinate of the bounding rectangle
     * @param width
     *            width of the bounding rectangle
     * @param height
     *            height of the bounding rectangle
     * @param startAngle
     *            start angle in degrees
     * @param arcAngle
     *            extent of the arc in degrees
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(offsetX + x, offsetY + y, width, height, startAngle, arcAngle);

    }

    /**
     * Draws a String.
     * 
     * @param s
     *            the String to be displayed.
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     */
    public void drawString(String s, int x, int y) {
        // Text goes through the TextMeasurer with local coordinates rather than straight to the
        // Graphics.
        drawCharArray(s.toCharArray(), 0, s.length(), x, y);
    }

    void drawChar(char c, int x, int y) {
        graphics.drawChar(c, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
    }

    void drawCharsWithFont(Font f, char[] data, int offset, int length, int x, int y) {
        // The font stays set on the Graphics after this call.
        graphics.setFont(f);
        graphics.drawChars(data, offset, length, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a char array.
     * 
     * @param data
     *            the char array to be displayed
     * @param offset
     *            the offset of the start of the text
     * @param length
     *            the length of the text
     * @param x
     *            the x coordinate where the String is to be drawn
     * @param y
     *            the y coordinate where the String is to be drawn
     */
    public void drawCharArray(char[] data, int offset, int length, int x, int y) {
        textRenderer.drawChars(this, data, offset, length, x, y);
    }

    /**
     * Draws a Drawable.
     * 
     * @param drawable
     *            the {@link Drawable} to be displayed
     * @param x
     *            the x coordinate where the Drawable is to be drawn
     * @param y
     *            the y coordinate where the Drawable is to be drawn
     */
    public void drawDrawable(Drawable drawable, int x, int y) {
        drawable.paint(this, x, y);
    }

    void drawImage(Object data, int x, int y) {
        // data must be an Image; any other type fails with a ClassCastException.
        graphics.drawImage((Image) data, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
    }

    void drawImageRegion(Object data, int x, int y, int flip) {
        // A non-zero flip is passed as the drawRegion transform over the whole image; zero draws
        // the image unchanged.
        if (flip != 0) {
            graphics.drawRegion((Image) data, 0, 0, ImageUtil.getWidth(data), ImageUtil.getHeight(data), flip,
                    offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImage(data, x, y);
        }
    }

    public void fillTriangle(int xA, int yA, int xB, int yB, int xC, int yC) {
        graphics.fillTriangle(offsetX + xA, offsetY + yA, offsetX + xB, offsetY + yB, offsetX + xC, offsetY + yC);
    }

    // cleared once drawRGB has failed with negative coordinates
    private static boolean drawRgbAcceptsNegative = true;

    /**
     * Takes local coordinates. Only calls landing at negative device coordinates may fall back to
     * row-by-row drawing.
     */
    void drawRgbClipped(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        x = offsetX + x;
        y = offsetY + y;

        if (x < 0 || y < 0) {

            if (drawRgbAcceptsNegative) {

                try {
                    // The first RuntimeException clears the static flag for all instances; this
                    // call then falls through and draws by rows.
                    graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
                    return;
                } catch (RuntimeException e) {
                    drawRgbAcceptsNegative = false;
                }
            }

            // skip is the number of columns left of x = 0. With x = -3 and width 10, each row
            // starts 3 entries later in rgbData, and 7 pixels are drawn at x = 0.
            int skip = x < 0 ? -x : 0;
            // When x + width is zero or less, no column is visible and nothing is drawn.
            if (x + width > 0) {
                // Row i - 1 of the source is drawn one line at a time, so rows above y = 0 are
                // skipped one by one.
                for (int i = 1; i <= height; i++) {
                    int offs = offset + (i - 1) * scanlength + skip;
                    if (y >= 0) {

                        graphics.drawRGB(rgbData, offs, scanlength, x + skip, y, width - skip, 1, processAlpha);

                    }
                    y++;

                }
            }

        } else {
            graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        }
    }

    /**
     * Draw an arc with a shaded-like fill on it.
     * 
     * @param color1
     *            the shade start color
     * @param color2
     *            the shade end color
     * @param x
     *            the x-position of the circle
     * @param y
     *            the y-position of the circle
     * @param width
     *            the width of the circle
     * @param height
     *            the height of the circle
     */
    public void fillShadedArc(int color1, int color2, int x, int y, int width, int height) {

        // start color components
        final int rS = (color1 >> 16) & 0xFF;
        final int gS = (color1 >> 8) & 0xFF;
        final int bS = color1 & 0xFF;

        // end color components
        final int rE = (color2 >> 16) & 0xFF;
        final int gE = (color2 >> 8) & 0xFF;
        final int bE = color2 & 0xFF;

        // curH keeps the first height as the gradient length, while height shrinks and serves as
        // the position. The outermost ring uses color2 and inner rings move toward color1: with
        // height 10 the second ring is 8/10 of the way.
        int curH = height;

        int oldColor = getColor();

        while (true) {

            // Each ring is 1 pixel inset and 2 pixels smaller, so the loop ends once either size
            // drops to zero.
            if (width <= 0 || height <= 0)
                break;

            this.setGradientColor(rS, gS, bS, rE, gE, bE, curH, height);
            fillArc(x, y, width, height, 0, 360);

            x += 1;
            y += 1;
            width -= 2;

            height -= 2;

        }

        // The caller's color is restored after the gradient.
        setColor(oldColor);
    }

    /**
     * Fills a rectangle with a gradient from a start color to an end color.
     * 
     * @param startColor
     *            start color
     * @param endColor
     *            end color
     * @param x
     *            x coordinate of where to start drawing the gradient
     * @param y
     *            y coordinate of where to start drawing the gradient
     * @param width
     *            width of the area that the gradient should fill
     * @param height
     *            height of the area that the gradient should fill
     * @param horizontal
     *            orientation of the gradient; horizontal if true, vertical if
     *            false.
     */
    public void fillGradientRect(int startColor, int endColor, int x, int y, int width, int height, boolean horizontal) {
        final int rS = (startColor >> 16) & 0xFF;
        final int gS = (startColor >> 8) & 0xFF;
        final int bS = startColor & 0xFF;

        final int rE = (endColor >> 16) & 0xFF;
        final int gE = (endColor >> 8) & 0xFF;
        final int bE = endColor & 0xFF;

        int oldColor = getColor();
        if (horizontal) {
            for (int curAx = 0; curAx < width; curAx++) {
                // Position runs from 0 to width - 1, so the first line has the start color and the
                // last stops one step short of the end color.
                setGradientColor(rS, gS, bS, rE, gE, bE, width, curAx);

                // drawLine includes both endpoints, so each line covers height + 1 pixels.
                drawLine(x + curAx, y, x + curAx, y + height);
            }
        } else {
            for (int curAy = 0; curAy < height; curAy++) {
                setGradientColor(rS, gS, bS, rE, gE, bE, height, curAy);

                drawLine(x, y + curAy, x + width, y + curAy);
            }
        }
        setColor(oldColor);
    }

    /**
     * Called internally by various gradient routines to set the color of the
     * gradient at that position.
     * 
     * @param rS
     *            start red component
     * @param gS
     *            start green component
     * @param bS
     *            start blue component
     * @param rE
     *            end red component
     * @param gE
     *            end green component
     * @param bE
     *            end blue component
     * @param length
     *            number of points on the gradient
     * @param position
     *            the point on the gradient
     */
    private void setGradientColor(int rS, int gS, int bS, int rE, int gE, int bE, int length, int position) {
        // Each interpolated component is shifted and masked into its RGB byte.
        setColor((interpolateComponent(rS, rE, length, position) << 16 & 0xFF0000)
                | (interpolateComponent(gS, gE, length, position) << 8 & 0xFF00)
                | (interpolateComponent(bS, bE, length, position) & 0xFF));
    }

    /**
     * Return the gradient value of one color component at that position.
     * 
     * @param r1
     *            start value of the color component
     * @param r2
     *            end value of the color component
     * @param max
     *            number of points on the gradient
     * @param no
     *            the point on the gradient
     * @return the interpolated component value
     */
    private int interpolateComponent(int r1, int r2, int max, int no) {
        // Callers pass max greater than 0. The distance is truncated toward zero: 0 to 255 at 3 of
        // 10 gives 76.
        if (r1 == r2)
            return r1;

        float percent = (float) no / (float) max;
        int distance = (int) (Math.abs(r1 - r2) * percent);

        if (r1 > r2) {
            return r1 - distance;
        } else {
            return r1 + distance;
        }
    }

    /**
     * Fill a rectangle with the current color at the given alpha.
     * <p>
     * A value of {@code (byte) 0xFF} does a regular {@code fillRect()}, a value
     * of {@code 0} draws nothing. If the platform reports an alpha depth of 2
     * or less, any other alpha is drawn fully opaque.
     * 
     * @param x
     *            left coordinate of the rectangle
     * @param y
     *            top coordinate of the rectangle
     * @param w
     *            width of the rectangle
     * @param h
     *            height of the rectangle
     * @param value
     *            a value for the alpha from {@code 0x00} to {@code 0xFF}; it
     *            will be adjusted if the device doesn't have the necessary
     *            depth.
     */
    public void fillAlphaRect(int x, int y, int w, int h, byte value) {

        final int newColor = getColor();

        // get alpha depth
        Platform p = Platform.getInstance();
        int alphaDepth = p.getAlphaDepth();

        // The byte is sign-extended: (byte) 0x80 becomes -128. Shifted left by 24 it still gives
        // alpha 0x80, because the extra high bits fall off.
        int alpha = value;

        // With a low alpha depth, any non-zero alpha is drawn fully opaque through the drawRGB
        // path.
        if (alphaDepth <= 2 && alpha != 0x00) {
            alpha = 0xFF;
        }

        // Tested on the original byte, so only an exact 0xFF takes the plain fillRect path.
        if (value == (byte) 0xFF) {
            graphics.setColor(newColor);
            graphics.fillRect(offsetX + x, offsetY + y, w, h);
            return;
        }

        if (alpha == 0x00) {
            return;
        }

        // do the alpha
        final int color = (newColor & 0xFFFFFF) | (alpha << 24);

        // The row buffer is reused across calls and only grows. Every row has the same color, so
        // one row serves all lines.
        if (rowBuffer == null || rowBuffer.length < w) {
            rowBuffer = new int[w];
        }

        for (int i = 0; i < w; i++) {
            rowBuffer[i] = color;
        }

        int drawX = offsetX + x;
        int drawY = offsetY + y;

        // Clips on the left: drawX -5 with w 20 becomes drawX 0 with w 15. A rectangle wholly left
        // of 0 keeps a negative drawX and draws no rows.
        if (drawX < 0 && drawX + w > 0) {
            w = drawX + w;
            drawX = 0;
        }

        if (w < 0)
            return;

        for (int i = 0; i < h; i++) {
            // Rows at negative device coordinates are skipped, so drawRGB is never given a
            // negative position here.
            if (drawX >= 0 && drawY + i >= 0)
                graphics.drawRGB(rowBuffer, 0, w, drawX, drawY + i, w, 1, true);

        }
    }

}
