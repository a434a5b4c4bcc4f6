/*
 * Draws a layer of buttons, picks which one is marked selected, and turns a pointer release into a
 * board command. The layer Vector is expected to hold only Button objects, since every loop casts
 * each element without checking.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Widgets {

    /**
     * Draws each visible button of the layer, the selected one framed. The five -1 mean none; dx
     * and dy offset every button.
     */
    public static void draw(Graphics g, Vector layer, int a, int b, int c, int d, int e, int dx, int dy) {
        for (int i = 0; i < layer.size(); i++) {
            Button button = (Button) layer.elementAt(i);
            if (!button.visible) {
                continue;
            }
            // The pressed image is used only when the button is selected and has one. The chosen
            // id also sizes the centred label and the frame.
            int id = button.selected && button.pressedImageId >= 0 ? button.pressedImageId : button.imageId;
            int x = button.x + dx;
            int y = button.y + dy;
            Screen.drawImageId(g, id, x, y, 0);
            if (button.textId >= 0) {
                BitmapFont font = BitmapFont.get(1);
                String text = Resources.getText(button.textId);
                // The label is centred on the drawn image: an image 60 wide with text 40 wide
                // starts the text at x + 10. Text wider than the image starts left of x.
                font.drawString(g, text, x + ((Resources.getImageWidth(id) - font.stringWidth(text)) >> 1), y);
            }
            if (button.selected) {
                g.setColor(0xFFFFFF);
                // drawRect covers width + 1 pixels, so the - 1 keeps the frame on the image's own
                // pixels.
                g.drawRect(x, y, Resources.getImageWidth(id) - 1, Resources.getImageHeight(id) - 1);
            }
        }
    }

    /**
     * On code 3 the first active button holding the point sends its command.
     */
    public static void handlePointer(Vector layer, int x, int y, int code) {
        // Other codes do nothing.
        if (code != 3) {
            return;
        }
        int[] rect = new int[4];
        for (int i = 0; i < layer.size(); i++) {
            Button button = (Button) layer.elementAt(i);
            // The hit area is the unpressed image's size at the button's own position, with no dx
            // or dy added.
            Util.setRect(rect, button.x, button.y, Resources.getImageWidth(button.imageId), Resources.getImageHeight(button.imageId));
            // Inactive buttons are passed over even when hit. Where buttons overlap, the earliest
            // in the layer wins.
            if (button.active && Util.contains(rect, x, y)) {
                GameBoard.handleCommand(button.command);
                return;
            }
        }
    }

    /**
     * An index of -1, or any index outside the layer, leaves no button selected, which is how
     * Ui.resetLayers clears every layer.
     */
    public static void select(Vector layer, int index) {
        for (int i = 0; i < layer.size(); i++) {
            ((Button) layer.elementAt(i)).selected = i == index;
        }
    }
}
