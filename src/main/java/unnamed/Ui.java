package unnamed;

import java.util.Vector;

/**
 * Layers 0..9 of Buttons, the text id the message screens show under their title, and the coin
 * total they show.
 */
public final class Ui {

    private static final Vector[] layers = new Vector[10];

    static int screenText = -1;
    static int coins;

    static {
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Vector();
        }
    }

    public static Vector getLayer(int n) {
        return layers[n];
    }

    /**
     * Empties layer n, or every layer when n is negative.
     */
    public static void clearLayer(int n) {
        for (int i = 0; i < layers.length; i++) {
            if (n < 0 || i == n) {
                layers[i].removeAllElements();
            }
        }
    }

    public static void resetLayers() {
        for (int i = 0; i < layers.length; i++) {
            Widgets.select(layers[i], -1);
        }
    }

    public static void addButton(Button b, int n) {
        layers[n].addElement(b);
    }

    public static void showScreen(int id) {
        screenText = id;
    }

    public static void initCoins(int n) {
        coins = n;
    }

    public static void updateCoins(int n) {
        coins = n;
    }
}
