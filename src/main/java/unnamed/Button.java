/*
 * Holds one on-screen button's position, image ids, text id and the command it stands for, with
 * visible, active and selected flags that other code sets and reads.
 */
package unnamed;

public final class Button {

    public int x;
    public int y;
    public int imageId;
    public int pressedImageId;
    public int textId;
    public int command;
    public boolean visible = true;

    /**
     * Package-private and changed through setActive; selected has no setter here.
     */
    boolean active = true;
    boolean selected;

    /**
     * -1 for no pressed image or text; the size is image imageId's.
     */
    public Button(int x, int y, int imageId, int pressedImageId, int textId, int command) {
        this.x = x;
        this.y = y;
        this.imageId = imageId;
        this.pressedImageId = pressedImageId;
        this.textId = textId;
        this.command = command;
    }

    public void setActive(boolean flag) {
        active = flag;
    }
}
