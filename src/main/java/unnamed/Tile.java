/*
 * One board cell, described by a type code and its pixel rectangle, with highlight, removing and
 * cleared flags that board code and Effects set and read. The shared square size, set by init from
 * the canvas, fits 7 columns across and 8 rows into three quarters of the height. Static helpers
 * classify type codes and pair plain colours with their multiplier forms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One board cell. Types: -1 empty, 0..4 colours, 5..9 the same colours with a x2 multiplier, 10..14
 * colour clears, 16 killer, 17 blast, 18 vanishing, 20 lightning. Types 10 and up are special.
 */
public final class Tile {

    private static int size;

    /**
     * A byte holds every type from -1 for empty up to 20.
     */
    public byte type;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean highlighted;
    public boolean removing;
    public boolean cleared;

    public static void init() {
        // On a 240 by 320 screen: 240 / 7 = 34, and 75 percent of 320 is 240, 240 / 8 = 30, so
        // tiles are 30 pixels square.
        size = Math.min(Screen.getWidth() / 7, Util.percent(75, Screen.getHeight()) / 8);
    }

    public static int getWidth() {
        return size;
    }

    public static int getHeight() {
        return size;
    }

    public static boolean isMultiplier(int t) {
        return t >= 5 && t <= 9;
    }

    public static int pairedType(int t) {
        if (t >= 0 && t <= 4) {
            // Plain colour 2 pairs with multiplier 7, and 7 pairs back with 2; all other types map
            // to themselves.
            return t + 5;
        }
        if (isMultiplier(t)) {
            return t - 5;
        }
        return t;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isEmpty() {
        return type == -1;
    }

    public boolean isMultiplier() {
        return isMultiplier(type);
    }

    public boolean isSpecial() {
        return type >= 10;
    }

    public boolean isColourClear() {
        return type >= 10 && type <= 14;
    }

    public boolean isKiller() {
        return type == 16;
    }

    public boolean isBlast() {
        return type == 17;
    }

    public boolean isLightning() {
        return type == 20;
    }

    public void draw(Graphics g) {
        GameBoard.drawTile(g, type, this, 0);
    }

    public void drawHighlight(Graphics g, boolean on) {
        if (on) {
            g.setColor(0xFFFFFF);
            // The smaller widths draw two nested one-pixel frames, leaving the cell's last two
            // pixel rows and columns outside them.
            g.drawRect(x, y, width - 2, height - 2);
            g.drawRect(x + 1, y + 1, width - 4, height - 4);
        }
    }
}
