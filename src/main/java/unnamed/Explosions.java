package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The killer tile: it empties its row and column and a blast grows where it stood.
 */
public final class Explosions {

    private static final int TICKS = 8;

    private static int blastX;
    private static int blastY;
    // The blast's age in ticks, 0 when there is none.
    private static int blastAge;

    public static void init() {
        blastAge = 0;
    }

    public static void release() {
        blastAge = 0;
    }

    public static MatchResult explode(Tile tile) {
        MatchResult result = clearLines(tile, true);
        blastX = tile.x + (tile.width >> 1);
        blastY = tile.y + (tile.height >> 1);
        blastAge = 1;
        GameBoard.setFrame(TICKS);
        return result;
    }

    /**
     * Empties the tile and every non-special tile in its column, and in its row when rows is set.
     * Cells share a column by their x and a row by their y.
     */
    static MatchResult clearLines(Tile tile, boolean rows) {
        MatchResult result = new MatchResult();
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                Tile t = GameBoard.cells[x][y];
                if ((t.x == tile.x || rows && t.y == tile.y) && (t == tile || !t.isSpecial())) {
                    t.type = -1;
                    result.count++;
                }
            }
        }
        return result;
    }

    public static void update() {
        if (blastAge > 0) {
            blastAge++;
            if (blastAge > TICKS) {
                blastAge = 0;
            }
        }
    }

    public static void draw(Graphics g) {
        if (blastAge > 0) {
            int r = blastAge * Tile.getWidth() / 4;
            g.setColor(0xFF8000);
            g.drawArc(blastX - r, blastY - r, 2 * r, 2 * r, 0, 360);
            g.drawArc(blastX - r + 1, blastY - r + 1, 2 * r - 2, 2 * r - 2, 0, 360);
        }
    }
}
