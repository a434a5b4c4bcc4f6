package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers over the canvas Game.
 */
public final class Screen {

    // The key code pressed last and not yet cleared; Game stores it.
    static int keys;

    private static final int[] clip = new int[4];

    public static int getWidth() {
        return Game.instance.getWidth();
    }

    public static int getHeight() {
        return Game.instance.getHeight();
    }

    public static boolean isSmall() {
        return getHeight() < 240;
    }

    /**
     * Anchor 0 means TOP | LEFT.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawImageId(Graphics g, int id, int x, int y, int anchor) {
        drawImage(g, Resources.getImage(id), x, y, anchor);
    }

    public static void saveClip(Graphics g) {
        Util.setRect(clip, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void vibrate() {
        Display.getDisplay(GameMidlet.instance).vibrate(200);
    }

    public static int getKeys() {
        return keys;
    }

    public static void clearKeys() {
        keys = 0;
    }

    /**
     * UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, a soft key 64, anything else 0.
     */
    public static int mapKey(int code) {
        if (code == -6 || code == -7) {
            return 64;
        }
        if (code == 0) {
            return 0;
        }
        switch (Game.instance.getGameAction(code)) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16;
            default: return 0;
        }
    }

    /**
     * Shows the pause popup; Game stops the board's ticks while it shows, and a key or a tap
     * resumes.
     */
    public static void pause() {
        Popup.show(9);
    }

    public static void release() {
        clearKeys();
    }
}
