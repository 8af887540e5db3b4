/*
 * Draws text from a single strip bitmap that holds every registered glyph. A character's position
 * in the registered string indexes both the x offset of its glyph within the strip and its advance
 * width. At construction the strip's red channel is turned into alpha. The bitmap is then
 * recolored to the graphics color on demand, and the two previously used colors are kept ready
 * unless the platform reports low memory. Each draw clips to one glyph cell, paints the whole
 * strip shifted so that cell's glyph lands at the pen, then restores the caller's clip.
 */
package unnamed;

class CachedBitmapFont extends TextMeasurer {

    /**
     * X positions of the glyphs inside the strip, indexed in the same order as chars.
     */
    int[] originX;
    /**
     * Advance widths, also used as the clip width of each glyph cell.
     */
    int[] advances;
    /**
     * Strip bitmap in the current color lastColor; touchCache swaps it with cached entries.
     */
    Drawable glyphBitmap;
    /**
     * Two most recently replaced colors, paired slot by slot with cachedGlyphs; both arrays stay
     * null in low-memory mode.
     */
    private int[] cachedColors;
    private Drawable[] cachedGlyphs;
    private String chars;
    /**
     * RGB of glyphBitmap; it starts at 0 because the converted strip is black.
     */
    private int lastColor;
    private int glyphWidth;
    private int glyphHeight;
    /**
     * Working ARGB copy of the strip; it is dropped in low-memory mode and fetched again from the
     * bitmap when needed.
     */
    private int[] pixels;

    public CachedBitmapFont(Drawable fontData, int[] charXOffsets, int[] charWidths,
            String registeredChars) {
        this.originX = charXOffsets;
        this.advances = charWidths;
        this.chars = registeredChars;
        this.glyphWidth = fontData.getWidth();
        this.glyphHeight = fontData.getHeight();

        this.pixels = new int[glyphWidth * glyphHeight];
        fontData.getRGB(pixels, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);

        // the red channel of the font bitmap becomes the alpha channel
        for (int i = 0; i < pixels.length; i++) {
            // For example, 0xFF80FF00 keeps red 0x80 and becomes 0x80000000, which is black with
            // alpha 0x80.
            int alpha = (pixels[i] & 0xff0000) << 8;
            pixels[i] = alpha;
        }

        glyphBitmap = Drawable.createRGBImage(pixels, glyphWidth, glyphHeight);

        // Low-memory mode frees the pixel array; otherwise both cache slots start holding color 0
        // and the black strip.
        if (Platform.getInstance().isLowMemory()) {
            pixels = null;
        } else {
            cachedColors = new int[2];
            cachedGlyphs = new Drawable[cachedColors.length];
            for (int i = 0; i < cachedColors.length; i++) {
                cachedColors[i] = lastColor;
                cachedGlyphs[i] = glyphBitmap;
            }
        }
    }

    public int charWidth(char c) {
        // A character missing from the registered string has width 0 and is never drawn.
        int index = chars.indexOf(c);
        if (index < 0) return 0;
        return advances[index];
    }

    public int getHeight() {
        return glyphHeight;
    }

    /**
     * On a hit, swaps that slot with the current color and bitmap and returns true. On a miss,
     * shifts the entries down one slot, dropping the oldest, stores the current pair in slot 0 and
     * returns false so the caller rebuilds the bitmap.
     */
    private boolean touchCache(int color) {
        if (Platform.getInstance().isLowMemory()) return false;

        for (int i = 0; i < cachedColors.length; i++) {
            if (cachedColors[i] == color) {
                cachedColors[i] = lastColor;
                Drawable temp = cachedGlyphs[i];
                lastColor = color;
                cachedGlyphs[i] = glyphBitmap;
                glyphBitmap = temp;
                return true;
            }
        }

        for (int i = cachedColors.length - 1; i > 0; i--) {
            cachedColors[i] = cachedColors[i - 1];
            cachedGlyphs[i] = cachedGlyphs[i - 1];
        }

        cachedColors[0] = lastColor;
        cachedGlyphs[0] = glyphBitmap;
        return false;
    }

    /**
     * Makes glyphBitmap match g's color, taking it from the cache when possible; otherwise it
     * rewrites every pixel's RGB while keeping that pixel's alpha.
     */
    private void applyColor(OffsetGraphics g) {
        int pixelColor = g.getColor();
        if (pixelColor != lastColor) {
            if (!touchCache(pixelColor)) {
                lastColor = pixelColor & 0xffffff;
                if (pixels == null) {
                    pixels = glyphBitmap.getPixels();
                }
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = lastColor | (pixels[i] & 0xff000000);
                }
                glyphBitmap = Drawable.createRGBImage(pixels, glyphWidth, glyphHeight);
                if (Platform.getInstance().isLowMemory()) {
                    pixels = null;
                }
            }
        }
    }

    void drawChar(OffsetGraphics g, char c, int x, int y) {
        // The clip is saved first because clipRect can only narrow it.
        int cx = g.getClipLocalX();
        int cy = g.getClipLocalY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int i = chars.indexOf(c);
        if (i > -1) {
            applyColor(g);
            g.clipRect(x, y, advances[i], glyphHeight);
            // Shifting by originX puts this glyph's column at x, and the clip hides the
            // neighbouring glyphs.
            g.drawDrawable(glyphBitmap, x - originX[i], y);
        }

        //restore clip
        g.setClip(cx, cy, cw, ch);

    }

    /**
     * Adds inc to the alpha of every non-transparent pixel, capping at 255, and rebuilds the strip
     * in lastColor; fully transparent pixels are skipped so the background stays clear.
     */
    public void adjustAlpha(byte inc){
		if (pixels == null) {
			pixels = glyphBitmap.getPixels();
		}
		for (int i = 0; i < pixels.length; i++) {
			int alpha = (pixels[i] >> 24) & 0xff;
	        if (alpha==0)  
	        	continue;
	        
	        alpha = Math.min(alpha + inc, 255);
	        pixels[i] = (alpha << 24) & 0xff000000 | lastColor;
		}
		glyphBitmap = Drawable.createRGBImage(pixels, glyphWidth, glyphHeight);
		if (Platform.getInstance().isLowMemory()) {
			pixels = null;
		}
	}    

    void drawChars(OffsetGraphics g, char[] chars,
            int offset, int count, int x, int y) {

        applyColor(g);

        int cx = g.getClipLocalX();
        int cy = g.getClipLocalY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Returns early when the whole text line lies above or below the clip.
        if (cy > y + this.getHeight() || cy + ch < y) {
            return;
        }

        for (int pos = 0; pos < count; pos++) {
            char c = chars[offset+pos];
            int i = this.chars.indexOf(c);
            // only draw registered chars
            if (i>=0) {
                g.clipRect(x, y, advances[i], glyphHeight);
                // Glyphs wholly outside the clip are not drawn but still advance x.
                if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                    g.drawDrawable(glyphBitmap, x - originX[i], y);
                }
                x += advances[i];
                g.setClip(cx, cy, cw, ch);
            }
        }

    }

  }
