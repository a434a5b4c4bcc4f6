/*
 * Runs the game as a full-screen canvas. Its own thread ticks GameBoard about every 50 ms while
 * the board screen shows and no popup is up, then requests a repaint. paint either renders the
 * board, with any popup on top, or draws a message screen of centred text lines. The key and
 * pointer handlers first dismiss a popup, then pass input to the board or move on from a message
 * screen. The ticks, paint and handlers all hold lock, so they never interleave with each other.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: the loop, the board screen, the message screens 10, 13, 16 and 23, and the events.
 * Ticks, painting and the event handlers run under one lock.
 */
public final class Game extends Canvas implements Runnable {

    static final int BOARD = 1;
    static final int BACKGROUND = 0x202040;

    /**
     * GameMidlet.startApp also holds this lock while it sets the game up.
     */
    static final Object lock = new Object();

    static Game instance;

    /**
     * Set when the class loads, so getSeconds counts from then.
     */
    private static final long startTime = System.currentTimeMillis();

    private static int screen;

    // The level index the round plays.
    private static int level;

    Game() {
        instance = this;
        setFullScreenMode(true);
    }

    public static int getSeconds() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Leaving the board saves the profile.
     */
    public static void setScreen(int id) {
        // Only the old screen is checked, so switching to BOARD while already on it also calls
        // Profile.save, which writes only when something has changed.
        if (screen == BOARD) {
            Profile.save();
        }
        screen = id;
    }

    public static void drawBackground(Graphics g) {
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
    }

    /**
     * Plays the highest unlocked level.
     */
    static void startRound() {
        // The loop keeps the last true index: with levels 0, 1 and 3 unlocked, level becomes 3.
        // With none unlocked, the previous level stays.
        for (int i = 0; i < Profile.unlockedLevels.length; i++) {
            if (Profile.unlockedLevels[i]) {
                level = i;
            }
        }
        GameBoard.setupGoals(level);
        GameBoard.reset();
        setScreen(BOARD);
    }

    public void run() {
        while (true) {
            synchronized (lock) {
                // While a popup shows, the tick is skipped, which is how the pause popup freezes
                // play; repaints still go on.
                if (screen == BOARD && !Popup.isShowing()) {
                    GameBoard.tick(0);
                }
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and with it the thread.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            if (screen == BOARD) {
                GameBoard.render(g);
                if (Popup.isShowing()) {
                    Popup.draw(g);
                }
                return;
            }

            drawBackground(g);
            // The screen id also serves as the id of its title text; the second line is Ui's extra
            // text, or blank when that id is negative.
            String[] lines = {
                Resources.getText(screen),
                Ui.screenText >= 0 ? Resources.getText(Ui.screenText) : "",
                "Score " + GameBoard.getScore(),
                "Bonus coins " + GameBoard.getBonusCoins(),
                "Points " + GameBoard.getPoints(),
                "Coins " + Ui.coins,
                "Level " + GameBoard.getLevel(),
                "Next goal " + GameBoard.nextGoal(),
                "Rank " + GameBoard.getRank(Profile.bestScores[level])};
            BitmapFont font = BitmapFont.get(1);
            for (int i = 0; i < lines.length; i++) {
                // Line i's top is at (i + 1) * (height + 6), so with a 16-pixel font the lines
                // start at 22, 44 and 66.
                font.drawString(g, lines[i], font.centerX(lines[i]), (i + 1) * (font.getHeight() + 6));
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            // A press that dismisses the popup is used up and goes no further.
            if (resume()) {
                return;
            }
            if (screen == BOARD) {
                // On the board the raw code is only stored for Screen.getKeys, and a newer press
                // overwrites one not yet read.
                Screen.keys = keyCode;
            } else if (Screen.mapKey(keyCode) == 16) {
                proceed();
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            if (resume()) {
                return;
            }
            if (screen == BOARD) {
                // The menu handler sees the tap before the board's own pointer handler; both get
                // the same argument 3.
                GameBoard.handleMenuPointer(x, y, 3);
                GameBoard.onPointer(x, y, 3);
            } else {
                proceed();
            }
        }
    }

    /**
     * While paused, hides the popup and turns the menu back on.
     */
    private static boolean resume() {
        if (!Popup.isShowing()) {
            return false;
        }
        Popup.hide();
        GameBoard.setMenuActive(true);
        return true;
    }

    /**
     * Fire or a tap on a message screen: 10, 16 and 23 go on through GameBoard, 13 starts a new
     * round.
     */
    private static void proceed() {
        Ui.showScreen(-1);
        // Screen ids without a case only get the Ui call above.
        switch (screen) {
            case 10:
                GameBoard.handleCommand(12);
                break;
            case 16:
                GameBoard.handleCommand(22);
                break;
            case 23:
                GameBoard.handleCommand(31);
                break;
            case 13:
                startRound();
                break;
        }
    }
}
