/*
 * Entry point of the app. startApp loads the profile, shows the canvas, sets up the board and
 * starts the first round under Game.lock, then starts the game thread. pauseApp brings up the
 * pause popup, and destroyApp releases the board and saves the profile.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts.
 */
public final class GameMidlet extends MIDlet {

    static GameMidlet instance;

    private Game game;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // A later startApp, as after a pause, returns at once so the game is not set up twice.
        if (game != null) {
            return;
        }
        synchronized (Game.lock) {
            Profile.load();
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            GameBoard.loadProgress();
            GameBoard.initScores();
            // A Mode property that is not a number makes parseInt throw NumberFormatException out
            // of startApp.
            String mode = getAppProperty("Mode");
            if (mode != null) {
                GameBoard.setDifficulty(Integer.parseInt(mode.trim()));
            }
            Game.startRound();
        }
        // The thread starts only after the lock is released.
        new Thread(game).start();
    }

    protected void pauseApp() {
        Screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameBoard.release();
        Profile.save();
    }
}
