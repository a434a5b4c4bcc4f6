/*
 * Lets the program's own loop run a round's clock out while the test waits outside Game.lock. It
 * then checks the message screens in order, each pointer release moving on to the next. Profile
 * slots changed for the test are restored at the end.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end of a round in both modes, on the program's own clock.
 */
public class RoundEndTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void modeOneCountsDownThenAddsTheBonusAndShowsTheResults() throws Exception {
        // Coins are read inside the lock so they can be compared after the round ends.
        int coins;
        synchronized (Game.lock) {
            GameBoard.setDifficulty(1);
            // With slot 0 set to 2, the round starts with 2 seconds left. The slot goes back to 90
            // at the end.
            Profile.setValue(0, 2, false);
            Host.newRound();
            assertEquals(2, Host.get("secondsLeft"));
            // Not a multiple of the four counting steps.
            Host.set("score", new Integer(10100));
            coins = GameBoard.getCoins();
        }
        // The wait happens outside the lock so the program can tick the clock down.
        Host.waitForMessage();
        synchronized (Game.lock) {
            assertEquals(13, Host.screen());
            // The bonus is a percentage of the score. A bonus of 5 would give 10100 + 505 = 10605.
            assertEquals(10100 + Util.percent(GameBoard.levelBonus(coins), 10100), GameBoard.getScore());
            // Mode one awards no coins at all.
            assertEquals(coins, GameBoard.getCoins());
            assertEquals(0, GameBoard.getBonusCoins());
            Game.instance.pointerReleased(0, 0);
            assertEquals(Game.BOARD, Host.screen());
            Profile.setValue(0, 90, false);
            GameBoard.setDifficulty(2);
        }
    }

    @Test
    public void modeTwoTurnsPointsIntoCoinsRewardsLevelsAndTopScores() throws Exception {
        synchronized (Game.lock) {
            // Clearing slots 1, 6 and 7 and reloading makes this a first round on an empty
            // profile.
            Profile.setValue(1, 0, false);
            Profile.setValue(6, 0, false);
            Profile.setValue(7, 0, false);
            GameBoard.loadProgress();
            GameBoard.initScores();
            Host.newRound();
            Host.set("score", new Integer(30000));
            // With no seconds left, the program's next tick ends the round.
            Host.set("secondsLeft", new Integer(0));
        }
        Host.waitForMessage();
        synchronized (Game.lock) {
            // 3 coins for 30000 points and the first round's reward of 5; a 5% bonus.
            assertEquals(23, Host.screen());
            assertEquals(8, GameBoard.getBonusCoins());
            assertEquals(8, Profile.getValue(6));
            // A 5% bonus on 30000 adds 1500.
            assertEquals(31500, GameBoard.getScore());
            Game.instance.pointerReleased(0, 0);
            // Each release advances one screen: 23, then 16 showing the new level, then 10 with
            // this score on top, then 13 with points, then back to the board.
            assertEquals(16, Host.screen());
            assertEquals(Tables.levelNumbers[1], GameBoard.getLevel());
            Game.instance.pointerReleased(0, 0);
            assertEquals(10, Host.screen());
            assertEquals(31500, GameBoard.recentScores[0]);
            Game.instance.pointerReleased(0, 0);
            assertEquals(13, Host.screen());
            // Points: the reward's 3, 1 for the level, 1 per 20000 of score.
            assertEquals(5, GameBoard.getPoints());
            Game.instance.pointerReleased(0, 0);
            assertEquals(Game.BOARD, Host.screen());
        }
    }
}
