/*
 * Keeps three timed board effects in static fields: a fever timer counted in wall-clock
 * milliseconds, a lightning bolt counted in ticks, and sparks that move in eight steps from
 * removed tiles toward the score. onMatch adds a multiplier to a MatchResult while fever lasts,
 * and onClear turns each cleared cell of the 7 by 8 GameBoard.cells into a spark. update and
 * updateLate advance the bolt and the sparks, and draw, drawOnTile and drawTop paint them. init,
 * release and cancel all reset the same state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fever, the lightning tile's bolt, and the sparks of removed tiles flying to the score.
 */
public final class Effects {

    private static final int FEVER_MILLIS = 5000;
    private static final int BOLT_TICKS = 6;
    private static final int SPARK_STEPS = 8;

    // When fever ends, 0 when it is off.
    private static long feverEnd;

    private static int boltX;
    private static int boltTicks;

    // Each spark is {x, y, steps taken}.
    private static final Vector sparks = new Vector();

    public static void init() {
        cancel();
    }

    public static void release() {
        cancel();
    }

    public static void trigger() {
        // Triggering again while fever is on moves the end to five seconds from now.
        feverEnd = System.currentTimeMillis() + FEVER_MILLIS;
    }

    public static boolean isActive() {
        return feverEnd != 0;
    }

    public static void updateIdle() {
        // Fever turns off only when this runs after the deadline, so isActive stays true past
        // feverEnd until the next updateIdle.
        if (isActive() && System.currentTimeMillis() >= feverEnd) {
            feverEnd = 0;
        }
    }

    public static void cancel() {
        feverEnd = 0;
        boltTicks = 0;
        sparks.removeAllElements();
    }

    /**
     * While fever lasts a match gets one more multiplier.
     */
    public static void onMatch(MatchResult r) {
        if (isActive()) {
            r.multiplierCount++;
        }
    }

    public static void onClear() {
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                Tile tile = GameBoard.cells[x][y];
                // Clearing the flag here stops the same cell from spawning another spark on a
                // later call.
                if (tile.cleared) {
                    tile.cleared = false;
                    // A spark starts at the tile's centre with step 0.
                    sparks.addElement(new int[] {tile.x + (tile.width >> 1), tile.y + (tile.height >> 1), 0});
                }
            }
        }
    }

    public static MatchResult lightning(Tile tile) {
        // With rows false only the tile's column is emptied, the tile itself included; special
        // tiles in that column stay.
        MatchResult result = Explosions.clearLines(tile, false);
        boltX = tile.x + (tile.width >> 1);
        boltTicks = BOLT_TICKS;
        // The board is told to wait the same six ticks the bolt is shown.
        GameBoard.setFrame(BOLT_TICKS);
        return result;
    }

    public static void update() {
        if (boltTicks > 0) {
            boltTicks--;
        }
    }

    public static void updateLate() {
        // Walking backwards lets removeElementAt drop a spark without skipping the one after it.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            int[] spark = (int[]) sparks.elementAt(i);
            spark[2]++;
            // A spark is removed after its eighth updateLate call.
            if (spark[2] >= SPARK_STEPS) {
                sparks.removeElementAt(i);
            }
        }
    }

    public static void drawOnTile(Graphics g, Tile tile) {
        if (isActive() && !tile.isEmpty()) {
            g.setColor(0xFFFF00);
            g.drawRect(tile.x, tile.y, tile.width - 2, tile.height - 2);
        }
    }

    public static void draw(Graphics g) {
        if (boltTicks > 0) {
            g.setColor(0xFFFFFF);
            int y = GameBoard.getOffsetY();
            // Sixteen segments of half a tile each span eight tile heights, which is the board's
            // height, zigzagging 4 pixels to either side of boltX.
            int step = Tile.getHeight() >> 1;
            for (int i = 0; i < 16; i++) {
                int shift = (i % 2 == 0) ? -4 : 4;
                g.drawLine(boltX - shift, y, boltX + shift, y + step);
                y += step;
            }
        }
    }

    /**
     * The sparks on their way to the score at the top centre, and the seconds of fever left.
     */
    public static void drawTop(Graphics g) {
        int toX = Screen.getWidth() >> 1;
        int toY = Util.percent(10, Screen.getHeight());
        g.setColor(0xFFFF80);
        for (int i = 0; i < sparks.size(); i++) {
            int[] spark = (int[]) sparks.elementAt(i);
            // Linear interpolation: a spark at x 40 heading for toX 120 is drawn at 40 + 80 * 4 /
            // 8 = 80 on step 4.
            int x = spark[0] + (toX - spark[0]) * spark[2] / SPARK_STEPS;
            int y = spark[1] + (toY - spark[1]) * spark[2] / SPARK_STEPS;
            g.fillRect(x - 2, y - 2, 5, 5);
        }
        if (isActive()) {
            BitmapFont font = BitmapFont.get(1);
            // Adding 999 before dividing rounds the remaining milliseconds up, so 4001 ms shows 5
            // and 1 ms shows 1.
            String text = "" + ((feverEnd - System.currentTimeMillis() + 999) / 1000);
            font.drawString(g, text, font.centerX(text), Screen.getHeight() - font.getHeight());
        }
    }
}
