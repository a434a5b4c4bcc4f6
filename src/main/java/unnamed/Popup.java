/*
 * Holds one static text id, with -1 meaning hidden, and draws that text in a black, white-framed
 * box centred on the screen. Game checks isShowing to stop board ticks and lets the next key or
 * tap dismiss the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A centred box with one text.
 */
public final class Popup {

    private static int textId = -1;

    public static boolean isShowing() {
        return textId >= 0;
    }

    public static void show(int id) {
        textId = id;
    }

    public static void hide() {
        textId = -1;
    }

    public static void draw(Graphics g) {
        BitmapFont font = BitmapFont.get(1);
        String text = Resources.getText(textId);
        // The box is the text plus one digit width on each side, and three font lines high with
        // the text on the middle line.
        int w = font.stringWidth(text) + 2 * font.charWidth;
        int h = 3 * font.getHeight();
        int x = (Screen.getWidth() - w) >> 1;
        int y = (Screen.getHeight() - h) >> 1;

        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
        font.drawString(g, text, font.centerX(text), y + font.getHeight());
    }
}
