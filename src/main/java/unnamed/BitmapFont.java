/*
 * Wraps three MIDP system fonts in a shared table that is built on first use, so callers pick a
 * font by index and then measure or draw white text with it. Each instance keeps its Font and, in
 * charWidth, the width of the digit zero. centerX reads the canvas width through Screen, so it
 * needs Game.instance to exist.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The glyph art is missing: each font draws with a MIDP system font.
 */
public final class BitmapFont {

    /**
     * Built on the first get call and kept for the rest of the run.
     */
    private static BitmapFont[] fonts;

    public int charWidth;

    private final Font font;

    private BitmapFont(int style, int size) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        charWidth = font.charWidth('0');
    }

    /**
     * 0 score, 1 labels, 2 goal figures.
     */
    public static BitmapFont get(int i) {
        if (fonts == null) {
            fonts = new BitmapFont[] {
                new BitmapFont(Font.STYLE_BOLD, Font.SIZE_LARGE),
                new BitmapFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                new BitmapFont(Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        }
        return fonts[i];
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int centerX(String s) {
        // Halving by a shift centres the text: a 100-pixel string on a 240-pixel screen starts at
        // 70. A string wider than the screen gives a negative x.
        return (Screen.getWidth() - stringWidth(s)) >> 1;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        // Every draw sets this font and white on the Graphics, and both stay set for whatever is
        // drawn next.
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
