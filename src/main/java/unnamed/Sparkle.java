/*
 * A short-lived dot. spawn places it at a random point in a rectangle and sets alive, each update
 * counts its life down until alive turns false, and draw paints a 3 by 3 yellow square centred on
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sparkle {

    public boolean alive;

    private int x;
    private int y;
    private int life;

    /**
     * Lives at a random point of the rectangle for 5 to 14 updates.
     */
    public void spawn(int x, int y, int w, int h) {
        this.x = Util.random(x, x + w);
        this.y = Util.random(y, y + h);
        life = Util.random(5, 15);
        alive = true;
    }

    public void update() {
        life--;
        if (life <= 0) {
            alive = false;
        }
    }

    public void draw(Graphics g) {
        g.setColor(0xFFFF80);
        g.fillRect(x - 1, y - 1, 3, 3);
    }
}
