/*
 * Serves images and texts by integer id, building each on its first request and caching it until
 * unload. An image is a mutable Image with the size from getImageWidth and getImageHeight, filled
 * with the single colour from getColor. Texts are read once from /texts.txt as UTF-8 into a table
 * keyed by the number before the first space of each line, and an unknown id gives an empty
 * string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The art is missing: each image is a blank placeholder in one plain colour. Texts come from
 * /texts.txt, one "id text" a line.
 */
public final class Resources {

    private static final Hashtable images = new Hashtable();
    private static Hashtable texts;

    public static Image getImage(int id) {
        // Hashtable keys must be objects, so the id is boxed.
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            img = Image.createImage(getImageWidth(id), getImageHeight(id));
            Graphics g = img.getGraphics();
            g.setColor(getColor(id));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            images.put(key, img);
        }
        return img;
    }

    private static int getColor(int id) {
        switch (id) {
            case 0: return 0xFF8000;
            case 3: return 0x505070;
            case 75: return 0x303060;
            // Ids 25 to 29 take the five TileImages colours in order, so id 27 uses colors[2];
            // every other id is light grey.
            default: return id >= 25 && id <= 29 ? TileImages.colors[id - 25] : 0xC0C0C0;
        }
    }

    // 0 and 3 the pressure bar's fill and frame, 24 the menu button, 25..29 the goal icons, 30 the
    // clock, 75 the goal panel, 127..129 the row images.
    public static int getImageWidth(int id) {
        switch (id) {
            case 0: case 3: return 120;
            case 24: return 40;
            // Measured when the image is first built, and the cached image keeps that width until
            // unload.
            case 75: return Screen.getWidth();
            case 127: case 128: case 129: return 60;
            default: return 12;
        }
    }

    public static int getImageHeight(int id) {
        switch (id) {
            case 0: case 3: return 8;
            case 24: return 40;
            case 75: return 30;
            case 127: return 12;
            case 128: return 14;
            case 129: return 16;
            default: return 12;
        }
    }

    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = Resources.class.getResourceAsStream("/texts.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                // The whole file is buffered first so it can be decoded as UTF-8 in one go. A
                // missing file gives a null stream, and the exception this causes is logged,
                // leaving the table empty.
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                in.close();
                String all = new String(out.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    // Lines are split on line feeds only, so a carriage return before one stays at
                    // the end of that text.
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    int space = line.indexOf(' ');
                    // Lines with no space, or starting with one, are skipped. A non-numeric id
                    // throws and stops the parse, keeping the lines read before it.
                    if (space > 0) {
                        texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
                Log.print("texts: " + e);
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Drops the cached images and texts; they are made again when asked for.
     */
    public static void unload(int group) {
        images.clear();
        texts = null;
    }
}
