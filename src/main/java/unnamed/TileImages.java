package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile art is missing: each frame is a blank placeholder, a square in its type's plain colour,
 * frame k inset by k pixels.
 */
public final class TileImages {

    // Per type 0..24: the colours, lighter with a multiplier, darker as a colour clear, then killer,
    // blast, vanishing, lightning and the hit effect.
    static final int[] colors = {
        0xE03030, 0x30B030, 0x3060E0, 0xE0C020, 0xA040C0,
        0xFF9090, 0x90F090, 0x90B0FF, 0xFFF090, 0xE0A0FF,
        0x801818, 0x185818, 0x182C80, 0x806010, 0x502060,
        0, 0x404040, 0xFF8000, 0xFFFFFF, 0, 0x00E0FF, 0, 0, 0, 0xFFFFFF};

    private static Image[][] frames;

    public static void load(int count) {
        frames = new Image[25][];
        for (int type = 0; type < frames.length; type++) {
            if (type > 20 && type < 24) {
                continue;
            }
            frames[type] = new Image[count];
            for (int k = 0; k < count; k++) {
                Image img = Image.createImage(Tile.getWidth(), Tile.getHeight());
                Graphics g = img.getGraphics();
                g.setColor(Game.BACKGROUND);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.setColor(colors[type]);
                g.fillRect(k, k, img.getWidth() - 2 * k - 1, img.getHeight() - 2 * k - 1);
                frames[type][k] = img;
            }
        }
    }

    public static Image[] getFrames(int type) {
        if (frames == null || type < 0 || type >= frames.length) {
            return null;
        }
        return frames[type];
    }

    public static void release() {
        frames = null;
    }
}
