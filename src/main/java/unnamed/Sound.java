package unnamed;

import javax.microedition.media.Manager;

/**
 * The sounds are missing: each plays as a short tone.
 */
public final class Sound {

    public static int enabledLevel = 1;

    /**
     * The app property Sound, 0 when it is absent.
     */
    public static int getMode() {
        String mode = GameMidlet.instance.getAppProperty("Sound");
        return mode == null ? 0 : Integer.parseInt(mode.trim());
    }

    public static void play(int id, boolean loop) {
        if (getMode() >= enabledLevel) {
            try {
                Manager.playTone(60 + id % 24, 100, 80);
            } catch (Exception e) {
            }
        }
    }
}
