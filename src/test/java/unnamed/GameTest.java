/*
 * Drives one round at a time through the running program. Each step holds Game.lock so the
 * program's loop cannot tick alongside the test. A test starts a round with Host.newRound, which
 * settles it to state 1. It often replaces the cells with Host.plainBoard, where no group exists,
 * and then sets single cells so that only the intended group is possible. Time advances only
 * through GameBoard.tick(0), or by waiting outside the lock. Shared state left changed, such as
 * unlocked levels, is put back before the test returns.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a round in play, through the program as GameMidlet starts it.
 */
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void startDropsTheBoardColumnByColumnThenHintsAGroup() throws Exception {
        synchronized (Game.lock) {
            Game.startRound();
            Graphics g = Image.createImage(Screen.getWidth(), Screen.getHeight()).getGraphics();
            // This is the y at which the bottom row, row 7, rests. For example, tiles 20 high and
            // a board offset of 30 give 170.
            int rest = Tile.getHeight() * 7 + GameBoard.getOffsetY();
            GameBoard.render(g);
            assertTrue(GameBoard.cells[0][7].y < rest);
            // Three ticks are enough to land column 0 while column 1 is still falling, which shows
            // the columns drop one after another.
            for (int i = 0; i < 3; i++) {
                GameBoard.tick(0);
            }
            GameBoard.render(g);
            assertEquals(rest, GameBoard.cells[0][7].y);
            assertTrue(GameBoard.cells[1][7].y < rest);

            // Once play resumes, the idle hint must have lit at least one group, and a group has
            // three or more cells.
            Host.settle();
            int highlighted = 0;
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 8; y++) {
                    highlighted += GameBoard.cells[x][y].highlighted ? 1 : 0;
                }
            }
            assertTrue(highlighted >= 3);
        }
    }

    @Test
    public void pauseStopsTheBoardAndAnyKeyResumes() throws Exception {
        // The value is declared outside the lock, because the lock is released for the sleep.
        int before;
        synchronized (Game.lock) {
            Host.newRound();
            before = Host.get("secondsLeft");
            // This taps a point a quarter of image 24's width and height from the screen corner,
            // which the test expects to open the popup.
            Game.instance.pointerReleased(Resources.getImageWidth(24) >> 2, Resources.getImageHeight(24) >> 2);
            assertTrue(Popup.isShowing());
        }
        // The sleep runs without the lock so the program's own loop keeps running during the
        // pause.
        Thread.sleep(2200);
        synchronized (Game.lock) {
            Game.instance.keyPressed(Game.instance.getKeyCode(Canvas.LEFT));
            assertFalse(Popup.isShowing());
            GameBoard.tick(0);
            // More than two seconds passed while paused, yet at most one came off the clock.
            assertTrue(before - Host.get("secondsLeft") <= 1);

            // Key code -6 opens the popup again once a tick has run. A pointer release anywhere,
            // here at (0, 0), closes it.
            Game.instance.keyPressed(-6);
            GameBoard.tick(0);
            assertTrue(Popup.isShowing());
            Game.instance.pointerReleased(0, 0);
            assertFalse(Popup.isShowing());
        }
    }

    @Test
    public void keysMoveTheCursorWrappingAndFireSelects() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            Host.plainBoard();
            // A tick follows each key. The assertions expect the cursor to end at column 6, row 0,
            // so the moves must wrap at the board edges.
            int[] keys = {Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN};
            for (int i = 0; i < keys.length; i++) {
                Game.instance.keyPressed(Game.instance.getKeyCode(keys[i]));
                GameBoard.tick(0);
            }
            assertEquals(6, Host.get("cursorX"));
            assertEquals(0, Host.get("cursorY"));

            // On the plain board, cell (6, 0) is (6 + 0) % 5 = 1. Over eight renders its corner
            // pixel should show both colour 1 (frame 0 fills the corner) and the background (a
            // later frame is inset).
            Image image = Image.createImage(Screen.getWidth(), Screen.getHeight());
            Tile tile = GameBoard.cells[6][0];
            int[] pixel = new int[1];
            boolean inset = false;
            boolean full = false;
            for (int i = 0; i < 8; i++) {
                GameBoard.render(image.getGraphics());
                image.getRGB(pixel, 0, 1, tile.x, tile.y, 1, 1);
                // The mask drops the alpha byte that getRGB returns.
                inset |= (pixel[0] & 0xFFFFFF) == Game.BACKGROUND;
                full |= (pixel[0] & 0xFFFFFF) == TileImages.colors[1];
            }
            assertTrue(inset && full);

            // Cell (4, 0) is already (4 + 0) % 5 = 4 on the plain board. These three cells
            // therefore join it in one colour-4 group that includes the cursor cell.
            GameBoard.cells[5][0].type = 4;
            GameBoard.cells[6][1].type = 4;
            GameBoard.cells[6][0].type = 4;
            Game.instance.keyPressed(Game.instance.getKeyCode(Canvas.FIRE));
            GameBoard.tick(0);
            assertTrue(GameBoard.cells[5][0].removing && GameBoard.cells[6][1].removing && GameBoard.cells[6][0].removing);
        }
    }

    @Test
    public void aTappedGroupScoresCountsItsGoalAndRefills() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            Host.plainBoard();
            // Six of colour 2 in a 3 x 2 block, one of them its x2 multiplier 7.
            for (int x = 0; x < 3; x++) {
                GameBoard.cells[x][0].type = 2;
                GameBoard.cells[x][1].type = 2;
            }
            GameBoard.cells[1][1].type = 7;
            // Host.tap releases the pointer 2 pixels inside the tile, so the tap stays within the
            // cell.
            Host.tap(0, 0);

            // Six tiles at 100 points each make 600, and one multiplier doubles that to 1200. None
            // of the block's plain-board neighbours holds colour 2, so the group is exactly six.
            assertEquals(1200, GameBoard.getScore());
            assertEquals("+600 x2", Host.get(GameBoard.class, "popupText"));
            assertEquals(Resources.getText(4), Host.get(GameBoard.class, "bannerText"));
            assertEquals(6, ((int[]) Host.get(GameBoard.class, "goalProgress"))[4]);
            assertEquals(15, Host.get("pressure"));
            // One spark is made per removed tile.
            assertEquals(6, ((java.util.Vector) Host.get(Effects.class, "sparks")).size());

            // The refill takes two ticks. A third tick moves the board to state 3, and settling
            // must then leave no empty (-1) cell.
            GameBoard.tick(0);
            GameBoard.tick(0);
            assertEquals(2, GameBoard.cells[0][0].type);
            GameBoard.tick(0);
            assertEquals(3, Host.get("state"));
            Host.settle();
            assertEquals(0, Host.count(-1));
        }
    }

    @Test
    public void aMissShowsItsTextAndEasesThePressure() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            Host.plainBoard();
            // Cell (3, 3) is (3 + 6) % 5 = 4, and all four of its neighbours differ, so the tap is
            // a miss. A miss takes the pressure from 10 to 6 and keeps play in state 1.
            Host.set("pressure", new Integer(10));
            Host.tap(3, 3);
            assertEquals(Resources.getText(70), Host.get(GameBoard.class, "bannerText"));
            assertEquals(6, Host.get("pressure"));
            assertEquals(1, Host.get("state"));
        }
    }

    @Test
    public void anIdleBoardHintsAGroupAndShufflesWhenThereIsNone() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            Host.plainBoard();
            // Column 0 gets exactly three cells of colour 4. The neighbours are (1, 0) = 1, (1, 1)
            // = 3, (1, 2) = 0 and (0, 3) = 1, so the group cannot grow.
            GameBoard.cells[0][0].type = 4;
            GameBoard.cells[0][1].type = 4;
            GameBoard.cells[0][2].type = 4;
            // No hint appears before the idle delay. Setting busyUntil a second into the past
            // makes the next tick count as idle.
            GameBoard.tick(0);
            assertFalse(GameBoard.cells[0][0].highlighted);
            Host.set("busyUntil", new Integer(Game.getSeconds() - 1));
            GameBoard.tick(0);
            assertTrue(GameBoard.cells[0][0].highlighted && GameBoard.cells[0][2].highlighted);

            // A plain board has no group, so the idle tick must shuffle. Twenty ticks are enough
            // for the shuffle to finish and leave at least three matches.
            Host.plainBoard();
            Host.set("busyUntil", new Integer(Game.getSeconds() - 1));
            for (int i = 0; i < 20; i++) {
                GameBoard.tick(0);
            }
            assertFalse(((Boolean) Host.get(GameBoard.class, "shuffleActive")).booleanValue());
            assertTrue(Host.call("countMatches") >= 3);

            // A killer tapped while the shuffle plays still lets the board refill.
            Host.plainBoard();
            GameBoard.cells[3][3].type = 16;
            Host.set("busyUntil", new Integer(Game.getSeconds() - 1));
            // Since the board has no group, this idle tick starts the shuffle before the tap.
            GameBoard.tick(0);
            Host.tap(3, 3);
            Host.settle();
            assertEquals(1, Host.get("state"));
        }
    }

    @Test
    public void progressSurvivesARestartAndASavedGameIsDropped() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            // Slots 6 and 5 are read back through GameBoard.loadProgress as coins and level.
            Profile.setValue(6, 42, true);
            Profile.setValue(5, 3, true);
            Profile.setValue(4, 7, true);
            Profile.bestScores[2] = 9000;
            Profile.unlockedLevels[1] = true;
            // Shutting the app down must write the profile. The fields are then cleared in memory
            // so that only Profile.load can bring them back.
            GameMidlet.instance.destroyApp(true);

            Profile.setValue(6, 0, false);
            Profile.bestScores[2] = 0;
            Profile.unlockedLevels[1] = false;
            Profile.load();
            GameBoard.loadProgress();
            assertEquals(42, GameBoard.getCoins());
            assertEquals(3, GameBoard.getLevel());
            assertEquals(7, Profile.getValue(4));
            assertEquals(9000, Profile.bestScores[2]);
            assertTrue(Profile.unlockedLevels[1]);

            // Starting a new round must drop the saved game while slot 14 keeps the 4.
            Profile.setSavedGame(true, 4, 100);
            Host.newRound();
            assertFalse(Profile.hasSavedGame());
            assertEquals(4, Profile.getValue(14));
            // Level 1 is locked again so that later tests start from a locked level 1.
            Profile.unlockedLevels[1] = false;
        }
    }

    @Test
    public void goalsGrowPerLevelAndThePanelShowsFive() throws Exception {
        synchronized (Game.lock) {
            for (int level = 0; level < 3; level += 2) {
                GameBoard.setupGoals(level);
                int[] goals = (int[]) Host.get(GameBoard.class, "goals");
                for (int i = 0; i < goals.length; i++) {
                    // Level 0: 20 + 10..49; level 2: 28 + 14..71.
                    assertTrue(level == 0 ? goals[i] >= 30 && goals[i] < 70 : goals[i] >= 42 && goals[i] < 100);
                }
            }
            GameBoard.reset();
            Host.settle();
            Image image = Image.createImage(Screen.getWidth(), Screen.getHeight());
            GameBoard.render(image.getGraphics());
            int[] row = new int[Screen.getWidth()];
            // Row y = 6 of the rendered panel is scanned. Each step from another colour into one
            // of colours 0 to 4 counts as one icon.
            image.getRGB(row, 0, row.length, 0, 6, row.length, 1);
            int icons = 0;
            // The scan starts at x = 1 because each pixel is compared with its left neighbour.
            for (int x = 1; x < row.length; x++) {
                for (int c = 0; c < 5; c++) {
                    if ((row[x] & 0xFFFFFF) == TileImages.colors[c] && (row[x - 1] & 0xFFFFFF) != TileImages.colors[c]) {
                        icons++;
                    }
                }
            }
            assertEquals(5, icons);
        }
    }

    @Test
    public void specialTilesClearTheirShapeAndScoreTheirCount() throws Exception {
        synchronized (Game.lock) {
            // Each cleared tile scores 100. For the first type, 12 tiles give 1200.
            int[] types = {10, 17, 16, 20};
            // Cleared by each at (3, 3) on the plain board, sparing the colour clear at (3, 0): the
            // 12 tiles of colour 0, 3 x 3, row and column, column.
            int[] counts = {12, 9, 13, 7};
            for (int i = 0; i < types.length; i++) {
                Host.newRound();
                Host.plainBoard();
                GameBoard.cells[3][3].type = (byte) types[i];
                GameBoard.cells[3][0].type = 11;
                int score = GameBoard.getScore();
                Host.tap(3, 3);
                assertEquals(types[i] + ": score", score + counts[i] * 100, GameBoard.getScore());
                assertEquals(11, GameBoard.cells[3][0].type);
                Host.settle();
                // After settling, no empty cell and no tile of type 18 may remain.
                assertEquals(0, Host.count(-1) + Host.count(18));
            }
        }
    }

    @Test
    public void spawnedSpecialsStayWithinTheirCaps() throws Exception {
        synchronized (Game.lock) {
            // Ten rounds are played because any specials spawned during a refill are random.
            for (int i = 0; i < 10; i++) {
                Host.newRound();
                Host.plainBoard();
                // The bottom row already holds seven specials or multipliers. The count must still
                // be seven after a colour-1 group is cleared and refilled, so no new one may
                // appear.
                byte[] full = {17, 17, 9, 20, 16, 10, 11};
                for (int j = 0; j < full.length; j++) {
                    GameBoard.cells[j][7].type = full[j];
                }
                GameBoard.cells[0][0].type = 1;
                GameBoard.cells[1][0].type = 1;
                GameBoard.cells[2][0].type = 1;
                Host.tap(0, 0);
                Host.settle();
                int specials = 0;
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 8; y++) {
                        specials += GameBoard.cells[x][y].isSpecial()
                                || GameBoard.cells[x][y].isMultiplier() ? 1 : 0;
                    }
                }
                assertEquals(full.length, specials);
            }
        }
    }

    @Test
    public void feverDoublesGroupsUntilAMiss() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            Host.plainBoard();
            // Full pressure turns the next group into fever. That group scores a plain 3 × 100 =
            // 300 and resets the pressure to 0.
            Host.set("pressure", new Integer(100));
            GameBoard.cells[0][0].type = 4;
            GameBoard.cells[0][1].type = 4;
            GameBoard.cells[0][2].type = 4;
            Host.tap(0, 0);
            assertTrue(Effects.isActive());
            assertEquals(0, Host.get("pressure"));
            assertEquals(300, GameBoard.getScore());
            Host.settle();

            Host.plainBoard();
            // Cell (6, 1) is already (6 + 2) % 5 = 3 on the plain board. During fever this group
            // shows x2: 300 + 600 = 900.
            GameBoard.cells[6][0].type = 3;
            GameBoard.cells[6][1].type = 3;
            GameBoard.cells[6][2].type = 3;
            Host.tap(6, 0);
            assertEquals("+300 x2", Host.get(GameBoard.class, "popupText"));
            assertEquals(900, GameBoard.getScore());
            assertEquals(0, Host.get("pressure"));
            Host.settle();

            Host.plainBoard();
            // A miss on the single tile at (3, 3) ends the fever.
            Host.tap(3, 3);
            assertFalse(Effects.isActive());
        }
    }

    @Test
    public void meetingAllGoalsWithARankUnlocksTheNextLevel() throws Exception {
        synchronized (Game.lock) {
            Host.newRound();
            // A progress of 99 exceeds every goal the level-0 and level-2 ranges allow. The score
            // sits exactly at the lowest rank threshold.
            Host.set("goalProgress", new int[] {99, 99, 99, 99, 99});
            Host.set("score", new Integer(Ranks.thresholds[0]));
            // Command 12 ends the round, which shows screen 13 and unlocks level index 1. The next
            // release returns to the board at goal level 1.
            GameBoard.handleCommand(12);
            assertEquals(13, Host.screen());
            assertTrue(Profile.unlockedLevels[1]);
            Game.instance.pointerReleased(0, 0);
            assertEquals(Game.BOARD, Host.screen());
            assertEquals(1, Host.get("goalLevel"));
            Profile.unlockedLevels[1] = false;
        }
    }

    @Test
    public void theScoreTableKeepsFiveDescendingWithATopScoreInFront() throws Exception {
        synchronized (Game.lock) {
            GameBoard.setDifficulty(2);
            // The table is reset at difficulty 2. Each round then ends through command 22 with its
            // own score.
            GameBoard.initScores();
            int[] scores = {500, 300, 900, 100, 700, 200, 800};
            for (int i = 0; i < scores.length; i++) {
                Host.newRound();
                Host.set("score", new Integer(scores[i]));
                GameBoard.handleCommand(22);
            }
            // Only the five largest scores are kept, in descending order, so 100 and 200 drop out.
            assertArrayEquals(new int[] {900, 800, 700, 500, 300}, GameBoard.recentScores);
            // This leaves a fresh round for whichever test runs next.
            Host.newRound();
        }
    }
}
