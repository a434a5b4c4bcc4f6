/*
 * Runs one timed round of a tile-matching game on a 7 by 8 grid of Tile objects, with all state
 * held in static fields. init builds the board and sets running. After that the host calls tick
 * once per frame for logic (timer, animations, shuffle, keys), render for drawing, and onPointer
 * or handleMenuPointer for touches. release tears everything down. Play is a numbered state
 * machine: state 2 drops the columns in, 1 waits for moves, 6, 4 and 5 remove tiles, 3 refills,
 * and 7 to 10 end the round, count in the bonus and hand over to the next screen, with coins,
 * levels, goals and scores stored through Profile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The states follow fixed paths. The drop goes 2 then 1. A group goes 1, 6, 3, 1. A colour clear
 * or blast goes 1, 4, 3, 1, and setFrame goes 5, 3. When time runs out in 1, 3, 4, 5 or 6 the
 * state becomes 7, and 7, 8, 9 and 10 then follow in turn, moved on by update, startSparkles and
 * the message motion.
 */
public final class GameBoard {

    /**
     * The value is passed to Resources.unload when the board is released.
     */
    public static int getVersion() {
        return 12064;
    }

    /**
     * Clearing running first lets init pass its guard and build a new board while one is live;
     * init replaces the grids or zeroes them rather than relying on release.
     */
    public static void reset() {
        running = false;
        init();
    }

    public static void release() {
        // Only init sets running to true, so a second call, or a call before init, returns here.
        if (!running) {
            return;
        }

        // running goes false before anything is freed; tick and render test it first and so stop
        // touching the grids that are nulled below.
        running = false;

        dropOffsets = null;
        columnCounts = null;
        columnShifts = null;
        matchMarks = null;
        prevTypes = null;
        prevCopy = null;
        hitGrid = null;
        savedMarks = null;
        effectGrid = null;
        menuButton = null;

        Ui.clearLayer(7);

        cells = null;

        stopSparkles();

        TileImages.release();

        messageMotion = null;
        hintBlink = null;

        Effects.cancel();
        Explosions.release();
        Effects.release();

        popupAnim = null;

        shufflePair = null;
        shuffleActive = false;
        warningPlayed = false;
        refillStarted = false;
        refillRows = 0;

        Resources.unload(getVersion());

        Screen.release();
    }

    /**
     * Restarts the round clock at the given number of seconds and also restarts the pressure decay
     * second. Outside the locked end states it also clears hints with the usual 4 second delay
     * before they may show again.
     */
    private static void startStatusTimer(int seconds) {
        secondsLeft = seconds;
        lastSecond = Game.getSeconds();

        saveTime();

        if (!isLocked()) {
            clearSelection(false);
        }
    }

    private static void saveTime() {
        pressureTime = Game.getSeconds();
    }

    /**
     * Takes off at most one unit per call once the clock has passed lastSecond, then moves
     * lastSecond to now, so a gap of several seconds still counts as one. The count never goes
     * below zero.
     */
    private static int countdown() {
        // Once lastSecond has caught up with the clock, further calls in the same second change
        // nothing, which is why update can call this twice in one tick without counting a second
        // twice.
        if (lastSecond < Game.getSeconds()) {
            lastSecond = Game.getSeconds();
            if (secondsLeft > 0) {
                secondsLeft--;
            }
        }
        return secondsLeft;
    }

    /**
     * In state 1, update shows hints once busyUntil is below the current second. With force that
     * is from the next second on; otherwise busyUntil is 4 seconds ahead, e.g. cleared at second
     * 100 gives 104, so hints may return at 105. Releasing hintLocked lets showHints run again,
     * and every highlight and the blink motion are dropped. cells must be allocated.
     */
    public static void clearSelection(boolean force) {
        if (force) {
            busyUntil = Game.getSeconds();
        } else {
            busyUntil = Game.getSeconds() + 4;
        }
        hintLocked = false;

        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 8; j++) {
                cells[i][j].highlighted = false;
            }
        }

        hintBlink = null;
    }

    /**
     * While dirty is set, update resets busyUntil to the current second at the start of each tick,
     * so the idle hint test in state 1 passes only if the clock ticks over between the two reads;
     * hints then come from the showHints call here and at the end of selectCell.
     */
    private static void markDirty() {
        dirty = true;
        showHints();
    }

    /**
     * Called first in every tick. The first switch handles idle work for state 1 only, and the
     * second runs the round clock and the end-of-round sequence.
     */
    private static void update() {
        if (dirty) {
            busyUntil = Game.getSeconds();
        }

        // Every state other than 1 clears the selection on each tick, so no hint highlight
        // survives into animations or the end screens.
        switch (getState()) {
            case 1: {
                if (busyUntil < Game.getSeconds()) {
                    showHints();
                }

                if (hintBlink != null) {
                    hintBlink.step();
                    if (hintBlink.hasExpired()) {
                        clearSelection(false);
                    }
                }

                // Pressure falls by 2 for each second that passes, floored at 0; saveTime and
                // startStatusTimer move the reference second. Left alone, a pressure of 15 reaches
                // 0 after eight seconds: 13, 11, 9, 7, 5, 3, 1, 0.
                if (pressureTime < Game.getSeconds()) {
                    pressureTime = Game.getSeconds();
                    if (pressure > 0) {
                        pressure -= 2;
                        if (pressure < 0) {
                            pressure = 0;
                        }
                    }
                }

                Effects.updateIdle();
                break;
            }
            default: {
                clearSelection(false);
                break;
            }
        }

        // The clock only runs in play, refill and removal states. In state 2 countdown is not
        // called, and animateDrop restarts the clock when the drop ends.
        switch (getState()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                if (countdown() <= 0) {
                    // Time is up: the end message is placed at mid-screen, any running effect is
                    // cancelled, and state 7 holds for 2 seconds with cue 20 from setState.
                    messageMotion.start(Screen.getHeight() >> 1, Screen.getHeight() >> 1);

                    Effects.cancel();

                    setState(7);
                    startStatusTimer(2);
                }

                // The warning cue plays once in the last 10 seconds. warningPlayed stops it
                // repeating until init or release clears the flag.
                if (countdown() <= 10 && !warningPlayed) {
                    if (Sound.getMode() >= Sound.enabledLevel) {
                        Sound.play(27, false);
                    }
                    warningPlayed = true;

                }
                break;

            case 7:
                if (countdown() <= 0) {
                    // After the 2 second pause Profile.endRound is called. In difficulty 2 one
                    // coin is added per full 10000 points, so a score of 35000 gives 3. The coin
                    // total then picks bonusPercent through levelBonus.
                    Profile.endRound();
                    switch (getDifficulty()) {
                        case 2: {
                            int bonus = getScore() / 10000;
                            addBonus(bonus);

                            int coins = bonus + getCoins();
                            Profile.setValue(6, coins, true);
                            setCoins(coins);
                            Ui.updateCoins(coins);
                            break;
                        }
                    }

                    setBonusPercent(levelBonus(getCoins()));

                    // pendingBonus is the part still to be added to the score. bonusDisplay keeps
                    // the full amount for the on-screen line while drawSparkles counts
                    // pendingBonus down.
                    pendingBonus = Util.percent(getBonusPercent(), getScore());
                    bonusDisplay = pendingBonus;

                    messageMotion.start(Screen.getHeight() >> 1, Screen.getHeight() >> 1);

                    // State 8 has no case in this switch; tick calls startSparkles, which moves on
                    // to 9 once the message has arrived.
                    setState(8);
                    return;
                }
                break;

            // After the 2 second pause the bonus counting starts and the message heads back. State
            // 10 follows only once the message arrives, with another 2 seconds on the clock.
            case 9:
                if (countdown() <= 0) {
                    if (!messageMotion.returning) {
                        messageMotion.setReturning(true);

                        stopSparkles();
                        bonusPending = true;
                    }

                    if (messageMotion.hasArrived()) {
                        startStatusTimer(2);

                        setState(10);
                        return;

                    }
                }
                break;

            case 10:
                // After the last 2 seconds handleAction either ends the game or claims a reward,
                // depending on difficulty.
                if (countdown() <= 0) {
                    handleAction();
                }
                break;
        }

    }

    private static int getState() {
        return state;
    }

    /**
     * The cue is chosen from the new state before the state field changes; only states 2 and 7
     * have one.
     */
    private static void setState(int newState) {
        playCue(newState);
        state = newState;
    }

    // States from 7 on belong to the end of a round and block input.
    private static boolean isLocked() {
        if (getState() >= 7) {
            return true;
        }
        return false;
    }

    /**
     * 101 draws from 10..15. 102 draws from 0..10 only when bonus 3 is unlocked and no multiplier
     * is on the board; otherwise it falls through to the default 0..5 range, like any other
     * argument.
     */
    private final static byte pickTile(byte type) {
        int min = 0;
        int max = 0;

        switch (type) {
            case 101: {
                min = 10;
                max = 15;
                break;
            }
            case 102: {
                if (Profile.isBonusUnlocked(3) && countMultipliers() < 1) {
                    min = 0;
                    max = 10;
                    break;
                }
            }
            default: {
                min = 0;
                max = 5;
                break;
            }
        }

        return (byte) Util.random(min, max);
    }

    /**
     * difficulty starts at 2. Values 1 and 2 select branches in init, update, handleAction and
     * finishGame; other values skip all of them.
     */
    public static final void setDifficulty(int mode) {
        difficulty = mode;
    }

    public static final int getDifficulty() {
        return difficulty;
    }

    public static final int getOffsetX(){
        return offsetX;
    }

    public static final int getOffsetY(){
        return offsetY;
    }

    /**
     * Returns at once while a board is running, so release or reset must come first. Tile.init and
     * the fonts are set up before the layout sums that use tile and font sizes, and running is set
     * only at the very end.
     */
    public static void init() {
        if (running) {
            return;
        }

        score = 0;

        shuffleActive = false;
        warningPlayed = false;
        bonusPending = false;

        bonusCoins = 0;
        points = 0;

        refillStarted = false;
        refillRows = 0;

        Tile.init();
        scoreFont = BitmapFont.get(0);
        labelFont = BitmapFont.get(1);

        // hudHeight is the top 5 percent of the screen, raised when needed so that image 0 and one
        // line of the score font fit in it.
        int boardAreaHeight = Util.percent(95, Screen.getHeight());
        hudHeight = Screen.getHeight() - boardAreaHeight;

        if (hudHeight - Resources.getImageHeight(0) - scoreFont.getHeight() < 0) {
            hudHeight = Resources.getImageHeight(0) + scoreFont.getHeight();
        }

        // This works out to hudHeight + (boardAreaHeight - 8 rows) / 2, centring the 8 rows in
        // the space below hudHeight. With hudHeight 16, boardAreaHeight 304 and tile 32: (32 +
        // 304 - 256) >> 1 = 40.
        offsetY = hudHeight << 1;
        offsetY = offsetY + (boardAreaHeight - 8 * Tile.getHeight());
        offsetY = offsetY >> 1;

        // offsetX centres the 7 columns: a width of 240 with 32 px tiles gives (240 - 224) >> 1 =
        // 8.
        offsetX = Screen.getWidth() - (7 * Tile.getWidth());
        offsetX = offsetX >> 1;

        // hudX puts image 30 at the right edge, with a gap of 10 percent of its width.
        hudX = Screen.getWidth() - Resources.getImageWidth(30) - Util.percent(10, Resources.getImageWidth(30));

        // barTop here centres image 0 in the HUD band; drawHud replaces it on every frame.
        barTop = hudHeight - (Resources.getImageHeight(0));
        barTop = barTop >> 1;

        switch (getDifficulty()) {
            case 1: {
                // In difficulty 1 a saved game is discarded. In difficulty 2 it is discarded too,
                // but the saved level is written back through setSavedLevel before the profile is
                // saved.
                if (Profile.hasSavedGame()) {
                    Profile.setSavedGame(false, 0, 0);
                    Profile.setChanged(true);
                    Profile.save();
                }
                break;
            }
            case 2: {
                if (Profile.hasSavedGame()) {
                    int level = Profile.getSavedLevel();
                    Profile.setSavedGame(false, 0, 0);
                    Profile.setSavedLevel(level, true, 14);
                    Profile.setChanged(true);
                    Profile.save();
                }
                break;
            }
        }
        Profile.setInGame(false);

        Ui.clearLayer(-2);
        Ui.resetLayers();
        createMenu();

        // cells and the byte grids are indexed [x][y], 7 wide and 8 tall: the first index is the
        // horizontal position, as setX below shows.
        cells = new Tile[7][8];
        matchMarks = new byte[7][8];
        prevTypes = new byte[7][8];
        prevCopy = new byte[7][8];
        savedMarks = new byte[7][8];

        byte type = 0;
        int runLength = 4;

        int runY = Util.random(0, 7);
        int runX = Util.random(runLength, 3);

        // The run type is drawn again until it is not a multiplier, so the starting run is made of
        // an ordinary tile.
        do {
            type = pickTile((byte) 100);
        } while (Tile.isMultiplier(type));

        int runDone = 0;

        // One row starts with a run of equal tiles so that a first move exists.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 7; x++) {
                cells[x][y] = new Tile();

                cells[x][y].width = Tile.getWidth();
                cells[x][y].height = Tile.getHeight();

                if (y == runY && runDone == 0) {
                    if (runLength > 0) {
                        if (x >= runX) {
                            cells[x][y].type = type;
                            runLength--;
                        }
                    } else {
                        runDone = 1;
                    }
                } else {
                    cells[x][y].type = pickTile((byte) 100);
                }

                // Each tile's screen position is fixed here from its column and row; later code
                // only moves y.
                cells[x][y].setX(Tile.getWidth() * x + getOffsetX());
                cells[x][y].setY(Tile.getHeight() * y + getOffsetY());
            }
        }

        resetGrid();

        int goalCount = 5;
        if (Screen.isSmall()) {
            goalCount -= 2;
        }

        TileImages.load(goalCount);

        // dropOffsets holds one offset per column, and stepCounter indexes the column that
        // animateDrop is currently lowering.
        dropOffsets = new int[7];
        stepCounter = 0;

        frameCounter = 0;
        pressure = 0;
        pressureTime = 0;

        cursorX = 3;
        cursorY = 4;

        // -1 never equals a real cell position, so the first group tapped is never taken for a
        // repeat.
        lastClickX = -1;
        lastClickY = -1;
        lastClickType = -1;

        popupAnim = new Motion();

        // messageMotion carries the status and end-of-round text; states 7 to 9 read its position
        // and arrival.
        messageMotion = new Motion();

        messageMotion.start(Screen.getHeight() >> 1, Screen.getHeight() >> 1);
        messageMotion.setSpeed(1, 2);

        Effects.init();
        Explosions.init();

        // The clock is started here and again when the drop finishes, so time spent on the intro
        // drop is not counted.
        startStatusTimer(Profile.getTimeLimit());
        setState(2);

        clearSelection(false);

        if (getState() == 2) {
            // Every column starts one screen height, less half a tile, above its resting place: a
            // 320 px screen with 32 px tiles gives -304.
            for (int i = 0; i < dropOffsets.length; i++) {
                dropOffsets[i] = -(Screen.getHeight() - (Tile.getHeight() >> 1));
            }
        }

        for (int i = 0; i < goalProgress.length; i++) {
            goalProgress[i] = 0;
        }
        // Setting running last keeps tick and render off the board until it is complete.
        running = true;
    }

    /**
     * Zeroes matchMarks so that no -2 marks from an earlier probe linger; it does nothing once
     * release has dropped the grid.
     */
    private static void clearMarks() {
        if (matchMarks != null) {
            for (int column = 0; column < 7; column++) {
                for (int row = 0; row < 8; row++) {
                    matchMarks[column][row] = 0;
                }
            }
        }

    }

    /**
     * Puts every tile back at its resting y after the drop or refill animations have moved it; x
     * is never changed.
     */
    private static void updateOffsets() {
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 8; row++) {
                cells[column][row].setY(Tile.getHeight() * row + getOffsetY());
            }
        }

    }

    /**
     * Intro drop: one column at a time, indexed by stepCounter, moves down by step per tick until
     * its offset reaches 0. After the seventh column the tiles go back to their resting y, the
     * round timer restarts and play begins in state 1.
     */
    private static void animateDrop() {
        // step is 4.5 tile heights per tick. With 32 px tiles it is 144, so an offset of -304 goes
        // to -160, then -16, and on the third tick -16 + 144 >= 0 ends that column.
        int step = (Tile.getHeight() << 2) + (Tile.getHeight() >> 1);
        if (dropOffsets != null) {
            // Columns after stepCounter keep their full offset and stay above the screen until
            // their turn.
            if (dropOffsets[stepCounter] + step >= 0) {
                dropOffsets[stepCounter] = 0;
                stepCounter++;

                if (stepCounter >= dropOffsets.length) {
                    dropOffsets = null;
                    updateOffsets();
                    startStatusTimer(Profile.getTimeLimit());
                    // markDirty shows the first hints as soon as play begins.
                    markDirty();
                    setState(1);
                    return;
                }
            } else {
                dropOffsets[stepCounter] += step;
            }
        }
    }

    /**
     * Runs every tick in state 3, in two phases switched by refillStarted. On the first tick the
     * top cells of each column get new types: at most sameCount of them of type newType, which
     * differs from lastClickType and is not a multiplier. Every new cell starts maxCount tile
     * heights up, maxCount being the largest count in any column. Later ticks lower them by step
     * until none is above its place. Then state 1 is set and, if no group of three is left,
     * checkShuffle runs.
     */
    private static void animateRefill() {
        try {
            int maxCount = 0;
            // newType and sameCount are drawn on every tick, but only the first tick of a refill
            // uses them.
            byte newType = pickTile((byte) 100);

            while (newType == lastClickType) {
                do {
                    newType = pickTile((byte) 100);
                } while (Tile.isMultiplier(newType));
            }

            // sameCount caps how many new cells, counted across the columns in order, share
            // newType; the others get random types.
            int sameCount = Util.random(0, 5);

            // With tile height 32 and refillRows 3, step is 32 + 16 * 3 = 80. New tiles starting
            // 96 px up go to 16 and then to -64, so the fall ends on the second moving tick.
            int step = Tile.getHeight() + (Tile.getHeight() >> 1) * refillRows;
            if (!refillStarted) {
                for (int column = 0; column < 7; column++) {
                    if (maxCount < columnCounts[column]) {
                        maxCount = columnCounts[column];
                    }
                }

                // refillRows sets the step size for the later ticks; on the first tick it is still
                // 0, as compactColumns left it.
                refillRows = maxCount;

                for (int column = 0; column < 7; column++) {
                    if (columnCounts[column] != 0) {
                        for (int row = 0; row < columnCounts[column]; row++) {
                            // Every new cell in every column starts maxCount tiles up, so all
                            // columns land together. Columns needing 1 and 3 new cells both start
                            // 3 tile heights above their places.
                            columnShifts[column][row] = maxCount * Tile.getHeight();

                            if (sameCount > 0) {
                                cells[column][row].type = newType;
                                sameCount--;
                            } else {
                                cells[column][row].type = pickTile((byte) 100);
                            }
                        }

                        refillStarted = true;
                    }
                }
            } else {
                boolean stop = false;
                for (int column = 0; column < 7; column++) {
                    if (columnCounts[column] != 0) {
                        for (int row = 0; row < columnCounts[column]; row++) {
                            columnShifts[column][row] -= step;
                            // The fall goes on while any new cell is still above its place.
                            if (columnShifts[column][row] > 0) {
                                stop = true;
                            }
                        }
                    }
                }

                if (stop) {
                    return;
                }
                updateOffsets();
                setState(1);

                columnShifts = null;
                columnCounts = null;
                dropOffsets = null;

                refillStarted = false;

                // A count below 3 means no group is left, and checkShuffle then flags a shuffle
                // for updateShuffle.
                if (countMatches() < 3) {
                    checkShuffle(false);
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Advances one vanish frame per tick while drawCells shows frame frameCounter over each
     * type-18 cell. After the last frame those cells become -1 and the columns are compacted for a
     * refill in state 3.
     */
    private static void animateVanish() {
        frameCounter++;
        if (frameCounter >= TileImages.getFrames(18).length) {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 8; y++) {
                    if (cells[x][y].type == 18) {
                        cells[x][y].type = -1;
                    }
                }

            }

            compactColumns();

            stepCounter = 0;
            dropOffsets = new int[7];
            setState(3);

        }
    }

    /**
     * Counts down the ticks set by setFrame, then compacts and refills like animateVanish, without
     * emptying any cells itself.
     */
    private static void waitFrame() {
        // With a frame count of 0 the compaction happens on the first tick in state 5.
        if (frameCounter > 0) {
            frameCounter--;
        } else {
            compactColumns();

            stepCounter = 0;
            dropOffsets = new int[7];
            setState(3);
        }

    }

    /**
     * Clears the marks, ends a shuffle that shares frameCounter (the refill asks for one again)
     * and holds state 5 for frame ticks before the refill.
     */
    public static void setFrame(int frame) {
        clearMarks();
        shuffleActive = false;
        shufflePair = null;
        setState(5);
        frameCounter = frame;
    }

    /**
     * Waits stepCounter ticks, then empties every cell marked removing, may place one special tile,
     * compacts the columns and starts the refill with a fresh pressure timer.
     */
    private static void animateRemoval() {
        // selectCell sets stepCounter to 2, so the cells are emptied on the third tick in state 6:
        // 2 to 1, 1 to 0, then the removal.
        if (stepCounter > 0) {
            stepCounter--;
            return;
        }
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                if (cells[x][y].removing) {
                    cells[x][y].removing = false;
                    cells[x][y].type = -1;
                }
            }
        }
        // spawnBonus runs after the cells are emptied and before compaction, so a special can take
        // one of the freed cells and then shift down with the rest.
        spawnBonus();
        compactColumns();
        stepCounter = 0;

        dropOffsets = new int[7];

        clearMarks();
        // saveTime restarts the pressure decay second after every removal.
        saveTime();
        setState(3);
    }

    /**
     * Draws the pressure bar. Image 3 is the frame, centred across the screen. Image 0 is drawn
     * over it, clipped to a width that grows with currentValue over maxValue, so values above
     * maxValue fill the bar. The clip is restored afterwards so later drawing is not cut.
     */
    private static void drawBar(Graphics g, int maxValue, int currentValue) {
        if (currentValue > maxValue) {
            currentValue = maxValue;
        }

        int top = barTop;
        int width = Util.percent(Util.percent(currentValue, maxValue), Resources.getImageWidth(0));
        int left = (Screen.getWidth() - Resources.getImageWidth(3)) >> 1;

        Screen.drawImageId(g, 3, left, top, 0);
        Screen.saveClip(g);

        g.setClip(left, top, width, Resources.getImageHeight(3));
        Screen.drawImageId(g, 0, left, top, 0);

        Screen.restoreClip(g);
    }

    /**
     * Resets the clip to the whole screen and draws the background and goal icons. It then draws
     * the seconds left beside image 30, shown as 0 in the end states.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
        Game.drawBackground(g);

        drawGoals(g);

        int c = secondsLeft;
        if (isLocked()) {
            c = 0;
        }
        drawGoalRow(g, hudX, 30, "" + c);

        // barTop is recomputed here every frame. drawBar and the score text read it, so render
        // draws the HUD before drawScore.
        barTop = hudHeight - Util.percent(10, Resources.getImageHeight(3));
    }

    /**
     * Hint highlights are drawn only in state 1 and only while hintBlink exists; its blink phase
     * makes them flash.
     */
    private static void drawSelection(Graphics g) {
        switch (getState()) {
            case 1: {
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 8; y++) {
                        if (cells[x][y].highlighted && hintBlink != null) {
                            cells[x][y].drawHighlight(g, hintBlink.isBlinkOn());
                        }
                    }
                }
            }
        }

    }

    /**
     * frame is clamped to the last image, so a counter that runs past the end, as in drawEffects
     * or drawShuffle, holds the final frame. Nothing is drawn for a type with no images.
     */
    public static void drawTile(Graphics g, int tileType, Tile tile, int frame) {
        Image[] tileImages = TileImages.getFrames(tileType);
        if (tileImages != null) {
            if (frame > tileImages.length - 1) {
                frame = tileImages.length - 1;
            }
            Screen.drawImage(g, tileImages[frame], tile.x, tile.y, 0);
        }
    }

    /**
     * States 2 and 3 get their own drawing: state 2 draws nothing here, because drawStatus draws
     * the drop, and state 3 draws the refill with the shifts.
     */
    private static void drawCells(Graphics g) {
        switch (getState()) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 8; y++) {
                        Tile tile = cells[x][y];

                        tile.draw(g);

                        // Vanishing cells get frame frameCounter of animation 18 drawn over the
                        // tile.
                        if (tile.type == 18) {
                            drawTile(g, 18, tile, frameCounter);
                        }

                        Effects.drawOnTile(g, tile);
                    }
                }
                break;
            }

            case 3: {
                try {
                    if (columnShifts != null) {
                        for (int x = 0; x < 7; x++) {
                            for (int y = 0; y < 8; y++) {
                                Tile tile = cells[x][y];
                                int oldY = Tile.getHeight() * y;

                                // Each tile is drawn columnShifts pixels above its place and its y
                                // is put back at once, so onPointer and other readers of tile.y
                                // keep the resting position.
                                tile.setY(oldY + getOffsetY() - columnShifts[x][y]);
                                tile.draw(g);
                                tile.setY(oldY + getOffsetY());

                                Effects.drawOnTile(g, tile);
                            }

                        }

                    }
                } catch (Exception e) {
                }
                break;
            }
        }

        Effects.draw(g);
    }

    /**
     * hitGrid and effectGrid are allocated once and kept across calls; here both are zeroed. In
     * hitGrid, 1 means just cleared and 2 means its flash is playing, and effectGrid holds that
     * flash's current frame.
     */
    public static void resetGrid() {
        if (hitGrid == null) {
            hitGrid = new byte[7][8];
        }

        if (effectGrid == null) {
            effectGrid = new byte[7][8];
        }

        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                hitGrid[x][y] = 0;
                effectGrid[x][y] = 0;
            }
        }

    }

    /**
     * Plays flash animation 24 on cleared cells. It advances one frame per render call rather than
     * per tick, and while Effects.isActive it draws nothing, so the flashes pause.
     */
    private static void drawEffects(Graphics g) {
        if (Effects.isActive()) {
            return;
        }

        if (hitGrid == null || effectGrid == null) {
            return;
        }

        if (TileImages.getFrames(24) == null) {
            return;
        }

        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                if (hitGrid[x][y] == 2) {
                    drawTile(g, 24, cells[x][y], effectGrid[x][y]);
                    effectGrid[x][y]++;

                    if (effectGrid[x][y] < TileImages.getFrames(24).length) {
                        continue;
                    }
                    effectGrid[x][y] = 0;
                    hitGrid[x][y] = 0;
                    continue;
                }

                if (hitGrid[x][y] != 1) {
                    continue;
                }
                // A cell marked 1 by selectCell switches to 2 here and starts drawing on the next
                // render.
                hitGrid[x][y] = 2;
            }
        }
    }

    /**
     * State 2 also draws the dropping tiles here, adding each column's offset to its resting y.
     * State 7 shows text 3 at the message position, and the play states blink text 2 at mid-screen.
     */
    private static void drawStatus(Graphics g) {
        String text = null;
        int pos = 0;

        switch (getState()) {
            default: {
                return;
            }

            case 7: {
                text = Resources.getText(3);
                pos = messageMotion.getValue();
                break;
            }
            case 2:
            {
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 8; y++) {
                        Tile tile = cells[x][y];
                        // The drop is drawn here because drawCells skips state 2. The tiles are
                        // left at the offset y, and updateOffsets resets them when the drop ends.
                        tile.setY(Tile.getHeight() * y + getOffsetY() + dropOffsets[x]);
                        tile.draw(g);
                    }
                }
                text = Resources.getText(1);
                pos = messageMotion.getValue();
                break;
            }
            case 1:
            case 4:
            case 5:
            case 6:{
                text = Resources.getText(2);
                // In the play states messageMotion is stepped only by this draw, so its blink
                // keeps time with rendering.
                messageMotion.step();
                if (messageMotion.isBlinkOn()) {
                    pos = Screen.getHeight() >> 1;
                    break;
                }
                return;
            }
        }
        labelFont.drawString(g, text, labelFont.centerX(text), pos);
    }

    /**
     * Draws nothing until init has run. Each board state draws the HUD, then the tiles, then its
     * effects. Score, status text, cell flashes and the menu overlay follow in every state, on top
     * of the rest.
     */
    public static void render(Graphics g) {
        if (!running) {
            return;
        }
        switch (getState()) {
            default: {
                break;
            }

            case 2: {
                drawHud(g);
                drawCells(g);
                break;
            }

            case 1: {
                drawHud(g);
                drawCells(g);

                // The cursor pulse is drawn only when the sound mode is below Sound.enabledLevel.
                if (Sound.getMode() < Sound.enabledLevel) {
                    drawPulse(g);
                }
                drawSelection(g);

                drawShuffle(g);
                Explosions.draw(g);
                Effects.drawTop(g);
                break;
            }

            case 3: {
                drawHud(g);
                drawCells(g);
                drawShuffle(g);
                Explosions.draw(g);
                Effects.drawTop(g);

                break;
            }
            case 4: case 5: case 6: case 7: case 8: case 9: case 10: {
                drawHud(g);
                drawCells(g);

                drawShuffle(g);
                Explosions.draw(g);
                Effects.drawTop(g);


                drawSparkles(g);
            }
        }

        drawScore(g);
        drawStatus(g);
        drawEffects(g);
        drawOverlay(g);
    }

    /**
     * Logic runs in a fixed order. update comes first, so a state change such as time running out
     * takes effect before this tick's animation step. Shuffle and effect updates are skipped in
     * the locked states. The state's own animation runs next, and keys are read last.
     */
    public static void tick(int k) {
        if (!running) {
            return;
        }

        update();

        if (!isLocked()) {

            updateShuffle();

            Effects.update();

            Explosions.update();
            Effects.updateLate();
        }

        if (sparklesActive()) {
            updateSparkles();
        }

        switch (getState()) {
            default: {
                break;
            }
            case 2: {
                animateDrop();
                break;
            }
            case 3: {
                animateRefill();
                break;
            }
            case 4: {
                animateVanish();
                break;
            }
            case 5: {
                waitFrame();
                break;
            }
            case 6: {
                animateRemoval();
                break;
            }
            case 8: {
                startSparkles();
                break;
            }
        }

        handleKeys();
    }

    /**
     * Marks the group connected to (x, y) in matchMarks with -2 and returns its size. savedMarks
     * keeps a copy of the types from before the fill, because floodFill overwrites matchMarks. An
     * empty (-1) or special start cell returns a zero count and leaves both grids unchanged. With
     * withMultipliers set, multipliers in the group are counted, and the first one seen fixes
     * multiplierType.
     */
    private static MatchResult probeGroup(int x, int y, boolean withMultipliers) {
        MatchResult result = new MatchResult();

        if (x < 0 || x > 7 || y < 0 || y > 8) {
            return result;
        }

        byte type = cells[x][y].type;
        boolean special = cells[x][y].isSpecial();

        if (type == -1) {
            return result;
        }
        if (special) {
            return result;
        }

        // Both grids start as a copy of the current types.
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 8; row++) {
                matchMarks[column][row] = cells[column][row].type;
                savedMarks[column][row] = matchMarks[column][row];
            }
        }

        // floodFill overwrites the group's cells with -2 in matchMarks. Those marks stay after
        // this returns, and selectCell and showHints read them.
        floodFill(x, y, type);

        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 8; row++) {
                if (matchMarks[column][row] == -2) {
                    result.count++;

                    if (withMultipliers) {
                        if (Tile.isMultiplier(savedMarks[column][row])) {
                            if (result.multiplierType == -1) {
                                result.multiplierType = savedMarks[column][row];
                            }
                            result.multiplierCount++;
                        }
                    }
                }
            }
        }

        return result;

    }

    /**
     * Entry point for both pointer and key selection. A group of three or more is marked for
     * removal and handled in state 6 after stepCounter (2) ticks; anything smaller goes to tryClear
     * for special tiles.
     */
    private static void selectCell(int x, int y, boolean withMultipliers) {
        if (isLocked()) {
            return;
        }

        if (Popup.isShowing()) {
            return;
        }

        // When no hints are pending, a tap first clears any shown hint and delays the next one by
        // 4 seconds.
        if (!dirty) {
            clearSelection(false);
        }

        MatchResult result = probeGroup(x, y, withMultipliers);
        if (result.count >= 3) {
            if (dirty) {
                dirty = false;
                clearSelection(false);
            }

            // lastClickType chooses the goal slot in showScore and the type that animateRefill
            // keeps out of newType.
            lastClickType = cells[x][y].type;

            // Ignore a repeated click on an unchanged board.
            boolean changed = false;
            for (int row = 0; row < 8; row++) {
                for (int column = 0; column < 7; column++) {
                    // The outer scan stops at the first cell whose type differs from the snapshot,
                    // or at once when the tap is elsewhere, and then copies the whole board into
                    // prevTypes. Tapping the same group twice with nothing changed in between
                    // finds no such cell, so changed stays false.
                    if (prevTypes[column][row] == cells[column][row].type && lastClickX == x && lastClickY == y) {
                        continue;
                    }
                    for (int row2 = 0; row2 < 8; row2++) {
                        for (int column2 = 0; column2 < 7; column2++) {
                            prevTypes[column2][row2] = cells[column2][row2].type;
                        }
                    }
                    lastClickX = x;
                    lastClickY = y;
                    changed = true;
                    break;
                }
            }

            if (!changed) {
                return;
            }

            Effects.onMatch(result);
            // Outside an Effects run each match adds 10 pressure, or 15 with upgrade 2. Above 110
            // pressure resets to 0 and Effects.trigger runs: with 15 per match and no decay, the
            // eighth match reaches 120 and triggers.
            if (!Effects.isActive()) {
                pressure += 10;

                if (Profile.hasUpgrade(2)) {
                    pressure += 5;
                }
                if(Sound.getMode() >= Sound.enabledLevel || result.multiplierCount == 0)
                    playScoreCue(pressure);
                if (pressure > 110) {
                    pressure = 0;
                    Effects.trigger();
                }
            } else {
                Screen.vibrate();
            }
            showScore(result, x, y, false);

            // Only cells marked -2 by probeGroup that are not special are flagged; setting hitGrid
            // to 1 starts their flash in drawEffects.
            for (int column = 0; column < 7; column++) {
                for (int row = 0; row < 8; row++) {
                    if (matchMarks[column][row] == -2 && !cells[column][row].isSpecial()) {
                        cells[column][row].removing = true;
                        cells[column][row].cleared = true;
                        hitGrid[column][row] = 1;
                    }
                }
            }
            Effects.onClear();

            stepCounter = 2;
            setState(6);

        } else if (!tryClear(x, y)) {
            // A tap on a group smaller than three that also does not activate a special cancels
            // Effects.
            Effects.cancel();
        }

        // A match clears dirty above, so dirty is still set here only when no match was made.
        if (dirty) {
            showHints();
        }
    }

    /**
     * Activates a special tile at (x, y): 10 to 14 clear colours 0 to 4, 16 calls Explosions, 17
     * clears the 3 by 3 block, and 20 calls Effects.lightning. For a special, a repeated click on
     * an unchanged board, checked against prevCopy, returns false at once. Any other type leaves
     * success false, so showScore shows text 70 and takes 4 off the pressure.
     */
    private static boolean tryClear(int x, int y) {
        boolean success = false;
        try {
            Tile tile = cells[x][y];
            MatchResult result = null;

            byte type = tile.type;

            if (tile.isSpecial()) {
                boolean changed = false;
                for (int row = 0; row < 8; row++) {
                    for (int column = 0; column < 7; column++) {
                        if (cells[column][row].type == prevCopy[column][row] && lastClickX == x && lastClickY == y) {
                            continue;
                        }
                        for (int row2 = 0; row2 < 8; row2++) {
                            for (int column2 = 0; column2 < 7; column2++) {
                                prevCopy[column2][row2] = cells[column2][row2].type;
                            }
                        }
                        lastClickX = x;
                        lastClickY = y;
                        changed = true;
                        break;
                    }
                }

                if (!changed) {
                    return false;
                }
                success = false;
            }

            switch (type) {
                case 10: {
                    Sound.play(22, false);
                    // The clicked tile is emptied before clearType runs, so it is removed along
                    // with the colour it clears.
                    tile.type = -1;
                    result = clearType((byte) 0);
                    success = true;
                    break;
                }
                case 11: {
                    Sound.play(22, false);
                    tile.type = -1;
                    result = clearType((byte) 1);
                    success = true;
                    break;
                }
                case 12: {
                    Sound.play(22, false);
                    tile.type = -1;
                    result = clearType((byte) 2);
                    success = true;
                    break;
                }
                case 13: {
                    Sound.play(22, false);
                    tile.type = -1;
                    result = clearType((byte) 3);
                    success = true;
                    break;
                }
                case 14: {
                    Sound.play(22, false);
                    tile.type = -1;
                    result = clearType((byte) 4);
                    success = true;
                    break;
                }
                case 16: {
                    Sound.play(24, false);
                    result = explodeAt(x, y);
                    success = true;
                    break;
                }

                case 17: {
                    Sound.play(21,  false);
                    result = blastArea(x, y);
                    success = true;
                    break;
                }

                case 20: {
                    Sound.play(26, false);
                    result = Effects.lightning(tile);
                    success = true;
                    break;
                }

            }
            // For a tile that is not special, result stays null and success false, so showScore
            // shows only banner 70.
            showScore(result, x, y, !success);

        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Turns every tile of the colour or its paired type into 18, the vanish animation, and enters
     * state 4; animateVanish empties them later. Returns null only when an exception occurs.
     */
    private static MatchResult clearType(byte type) {
        try {
            MatchResult result = new MatchResult();

            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 7; x++) {
                    byte t = cells[x][y].type;
                    if (t == type || t == Tile.pairedType(type)) {
                        cells[x][y].type = 18;
                        result.count++;
                    }
                }

            }
            clearMarks();
            // frameCounter restarts so that animateVanish and drawCells play animation 18 from its
            // first frame.
            frameCounter = 0;
            setState(4);
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Hands the tile to Explosions, whose MatchResult is then scored by tryClear.
     */
    private static MatchResult explodeAt(int x, int y) {
        return Explosions.explode(cells[x][y]);
    }

    /**
     * The centre is always cleared. Each neighbour inside the 7 by 8 board, up to eight, is
     * cleared unless it is special. An interior cell with no specials around it scores 9; a
     * corner scores 4.
     */
    private static MatchResult blastArea(int x, int y) {
        try {
            MatchResult result = new MatchResult();

            // The centre is turned into 18 even though it is the blast tile itself, so the blast
            // is used up.
            cells[x][y].type = 18;
            result.count++;

            if (x > 0) {
                if (!cells[x - 1][y].isSpecial()) {
                    cells[x - 1][y].type = 18;
                    result.count++;
                }
                if (y > 0 && !cells[x - 1][y - 1].isSpecial()) {
                    cells[x - 1][y - 1].type = 18;
                    result.count++;
                }
                if (y < 7 && !cells[x - 1][y + 1].isSpecial()) {
                    cells[x - 1][y + 1].type = 18;
                    result.count++;
                }
            }

            if (x < 6) {
                if (!cells[x + 1][y].isSpecial()) {
                    cells[x + 1][y].type = 18;
                    result.count++;
                }
                if (y > 0 && !cells[x + 1][y - 1].isSpecial()) {
                    cells[x + 1][y - 1].type = 18;
                    result.count++;
                }
                if (y < 7 && !cells[x + 1][y + 1].isSpecial()) {
                    cells[x + 1][y + 1].type = 18;
                    result.count++;
                }
            }
            if (y > 0 && !cells[x][y - 1].isSpecial()) {
                cells[x][y - 1].type = 18;
                result.count++;
            }
            if (y < 7 && !cells[x][y + 1].isSpecial()) {
                cells[x][y + 1].type = 18;
                result.count++;
            }

            clearMarks();
            setState(4);
            frameCounter = 0;
            return result;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts the empty cells per column, then repeats a shift-down pass once per empty cell, each
     * pass setting row 0 to -1. columnCounts keeps the number of empties per column, which
     * animateRefill reads as the number of new tiles at the top. refillStarted is cleared here so
     * that the next animateRefill tick starts a new refill.
     */
    private static void compactColumns() {
        try {
            int column;
            refillStarted = false;
            refillRows = 0;

            columnShifts = new int[7][8];
            columnCounts = new int[7];

            int[] remaining = new int[7];

            for (int row = 0; row < 8; row++) {
                for (column = 6; column > -1; column--) {
                    if (cells[column][row].isEmpty()) {
                        remaining[column]++;
                        columnCounts[column]++;
                    }
                }
            }

            for (column = 0; column < 7; column++) {
                if (remaining[column] > 0) {
                    int x = column;
                    while (remaining[column] > 0) {
                        // Within one pass the scan keeps going up after each shift, so one pass
                        // can close several gaps. Rows near the top can be left holding copies,
                        // which animateRefill overwrites because it retypes the top columnCounts
                        // rows. A column reading A B _ C _ D E F from the top becomes _ A A B C D
                        // E F after the first pass, the second pass changes nothing, and the
                        // refill retypes the two top rows.
                        for (int row = 7; row > -1; row--) {
                            if (cells[x][row].isEmpty()) {
                                for (int row2 = row; row2 > -1; row2--) {
                                    if (row2 - 1 > -1) {
                                        cells[x][row2].type = cells[x][row2 - 1].type;
                                    }
                                }
                            }
                        }
                        cells[x][0].type = -1;

                        remaining[column]--;
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * True as soon as any cell has the type. spawnBonus uses it to keep a second copy of the same
     * colour clear off the board.
     */
    private static boolean hasType(int type) {
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 8; row++) {
                if (cells[column][row].type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws bonus types until one other than 1, 2 or 6 comes up. It then places at most one
     * special tile in the first empty cell, scanning x and then y. Each type has its own cap on
     * the board: blasts 2, multipliers 1, lightning 1, killers 1, and colour clears 2, the last
     * only when that colour clear type is absent. Over the cap, nothing is placed.
     */
    private static void spawnBonus() {
        try {

            boolean add = false;
            // Draws of 1, 2 and 6 are skipped and the loop draws again. Any other draw ends the
            // loop after one attempt, whether or not a tile is placed.
            do {
                int bonusType = Util.random(0, Bonuses.types.length);

                switch (bonusType) {
                    case 1:
                    case 2:
                    case 6:
                        break;
                    default: {
                        add = true;
                        break;
                    }
                }

                if (add) {

                    int emptyX = 0;
                    int emptyY = 0;

                    int blasts = 0;
                    int colourClears = 0;
                    int killers = 0;
                    int lightnings = 0;
                    int multipliers = 0;

                    // A draw above the last index places nothing.
                    if (bonusType <= Bonuses.types.length - 1) {

                        for (int x = 0; x < 7; x++) {
                            for (int y = 0; y < 8; y++) {
                                Tile tile = cells[x][y];

                                if (tile.isBlast()) {
                                    blasts++;
                                }
                                if (tile.isColourClear()) {
                                    colourClears++;
                                }
                                if (tile.isKiller()) {
                                    killers++;
                                }
                                if (tile.isLightning()) {
                                    lightnings++;
                                }
                                if (tile.isMultiplier()) {
                                    multipliers++;
                                }
                            }
                        }

                        // Without an empty cell the indices run past the board and nothing is placed.
                        boolean placed = false;
                        for (emptyX = 0; emptyX < 7; emptyX++) {
                            for (emptyY = 0; emptyY < 8; emptyY++) {
                                if (cells[emptyX][emptyY].isEmpty()) {
                                    placed = true;
                                    break;
                                }
                            }
                            if (placed) {
                                break;
                            }
                        }

                        switch (bonusType) {
                            case 0: {
                                if (Profile.isBonusUnlocked(0) && blasts < 2) {
                                    cells[emptyX][emptyY].type = 17;
                                }
                                break;
                            }
                            case 3: {
                                if (Profile.isBonusUnlocked(3) && multipliers < 1) {
                                    // pickTile(102) draws from its 0 to 10 range under the same
                                    // unlock and multiplier conditions checked here.
                                    cells[emptyX][emptyY].type = pickTile((byte) 102);
                                }
                                break;
                            }
                            case 4: {
                                if (Profile.isBonusUnlocked(4) && lightnings < 1) {
                                    cells[emptyX][emptyY].type = 20;
                                }
                                break;
                            }
                            case 5: {
                                if (Profile.isBonusUnlocked(5) && killers < 1) {
                                    cells[emptyX][emptyY].type = 16;
                                }
                                break;
                            }
                            case 7: {
                                if (Profile.isBonusUnlocked(7) && colourClears < 2) {
                                    byte newType = pickTile((byte) 101);

                                    if (!hasType(newType)) {
                                        cells[emptyX][emptyY].type = newType;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

            } while (!add);
        } catch (Exception e) {
        }
    }

    /**
     * Marks every cell joined to (x, y) through equal or paired types with -2 in matchMarks,
     * searching left, up, down and right in that order. -2 marks a cell already in the group; the
     * start cell itself is marked last, after all four directions.
     */
    private static void floodFill(int x, int y, byte type) {
        try {
            if (type == -1 || type == -2) {
                return;
            }

            int nextColumn = x;
            int nextRow = y;

            // Each pass of a loop marks the next cell in that direction and recurses from it,
            // until countRun finds no match beside the current cell.
            while (countRun(3, type, nextColumn, nextRow) > 0) {
                matchMarks[--nextColumn][nextRow] = -2;
                floodFill(nextColumn, nextRow, type);
            }

            nextColumn = x;
            nextRow = y;

            while (countRun(1, type, nextColumn, nextRow) > 0) {
                matchMarks[nextColumn][--nextRow] = -2;
                floodFill(nextColumn, nextRow, type);
            }

            nextColumn = x;
            nextRow = y;

            while (countRun(2, type, nextColumn, nextRow) > 0) {
                matchMarks[nextColumn][++nextRow] = -2;
                floodFill(nextColumn, nextRow, type);
            }

            nextColumn = x;
            nextRow = y;

            while (countRun(4, type, nextColumn, nextRow) > 0) {
                matchMarks[++nextColumn][nextRow] = -2;
                floodFill(nextColumn, nextRow, type);
            }
            matchMarks[x][y] = -2;
        } catch (Exception e) {
        }
    }

    /**
     * Counts matching cells in a straight line from (x, y), leaving out the cell itself and
     * stopping at the first mismatch or at the edge. dir 1 is up, 2 down, 3 left, 4 right, and
     * anything else gives 0. It reads matchMarks, not cells. If the two cells left of (3, y) match
     * and the third does not, dir 3 gives 2.
     */
    private static int countRun(int dir, byte type, int x, int y) {

        int streak = 0;

        switch (dir) {
            case 1: {
                for (int i = y - 1; i >= 0; i--) {
                    if (matchMarks[x][i] == type || matchMarks[x][i] == Tile.pairedType(type)) {
                        streak++;
                        continue;
                    }
                    break;
                }
                break;
            }
            default: {
                return 0;
            }
            case 2: {
                for (int i = y + 1; i < 8; i++) {
                    if (matchMarks[x][i] == type || matchMarks[x][i] == Tile.pairedType(type)) {
                        streak++;
                        continue;
                    }
                    break;
                }
                break;
            }
            case 3: {
                for (int i = x - 1; i >= 0; i--) {
                    if (matchMarks[i][y] == type || matchMarks[i][y] == Tile.pairedType(type)) {
                        streak++;
                        continue;
                    }
                    break;
                }
                break;
            }
            case 4: {
                for (int i = x + 1; i < 7; i++) {
                    if (matchMarks[i][y] == type || matchMarks[i][y] == Tile.pairedType(type)) {
                        streak++;
                        continue;
                    }
                    break;
                }
            }
        }
        return streak;
    }

    /**
     * Only code 3 selects. The point is tested against each tile's rectangle at its current x and
     * y, column by column. The first hit becomes the cursor before selectCell runs, so keys carry
     * on from the tapped cell.
     */
    public static void onPointer(int x, int y, int code) {

        switch (code) {
            default:
                break;

            case 3: {
                boolean found = false;

                int[] rect = new int[4];

                for (int column = 0; column < 7; column++) {
                    if (found) {
                        return;
                    }
                    for (int row = 0; row < 8; row++) {
                        if (found) {
                            break;
                        }
                        Util.setRect(rect, cells[column][row].x, cells[column][row].y, Tile.getWidth(), Tile.getHeight());

                        if (Util.contains(rect, x, y)) {
                            found = true;

                            cursorX = column;
                            cursorY = row;
                            selectCell(column, row, true);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Each recognised key is cleared, even in the locked states. cursorX wraps over 0..6 and cursorY
     * over 0..7.
     */
    private static void handleKeys() {

        // keys is read once, and every test below uses that same value.
        int keys = Screen.getKeys();

        // Key 64 pauses through handleCommand(7) outside the locked states; the other keys move
        // the cursor or select.
        if(!isLocked() && Screen.mapKey(keys) == 64) {
			handleCommand(7);
			Screen.clearKeys();
		}

        if (Screen.mapKey(keys) == 4) {
            if(!isLocked()) {
                cursorX = (cursorX > 0) ? (cursorX - 1) : 6;
            }
            Screen.clearKeys();
        }
        if (Screen.mapKey(keys) == 8) {
            if(!isLocked()) {
                cursorX = (cursorX < 6) ? (cursorX + 1) : 0;
            }
            Screen.clearKeys();
        }
        if (Screen.mapKey(keys) == 1) {
            if(!isLocked()) {
                cursorY = (cursorY > 0) ? (cursorY - 1) : 7;
            }
            Screen.clearKeys();
        }
        if (Screen.mapKey(keys) == 2) {
            if(!isLocked()) {
                cursorY = (cursorY < 7) ? (cursorY + 1) : 0;
            }
            Screen.clearKeys();
        }
        if (Screen.mapKey(keys) == 16) {
            if(!isLocked()) {
                selectCell(cursorX, cursorY, true);
            }
            Screen.clearKeys();
        }
    }

    /**
     * Draws the cursor tile's frames centred on the tile. frameIndex ping-pongs one step every
     * second call through frameDelay: with 4 frames the index runs 0, 1, 2, 3, 2, 1, 0, each shown
     * for two calls. Vanishing tiles of type 18 get no pulse.
     */
    private static void drawPulse(Graphics g) {
        Tile tile = cells[cursorX][cursorY];

        switch (tile.type) {

            default: {
                Image[] images = TileImages.getFrames(tile.type);
                if (images != null) {
                    Image img = images[frameIndex];
                    int w = img.getWidth();
                    int h = img.getHeight();

                    // (w - tile width) >> 1 centres a larger image, so a 40 px frame over a 32 px
                    // tile starts 4 px to the left.
                    int x = tile.x - (w - Tile.getWidth() >> 1);
                    int y = tile.y - (h - Tile.getHeight() >> 1);

                    Screen.drawImage(g, img, x, y, 0);

                    if (frameDelay > 0) {
                        if (!frameReverse) {
                            frameIndex++;
                            if (frameIndex >= images.length - 1) {
                                frameReverse = true;
                            }
                        } else {
                            frameIndex--;
                            if (frameIndex <= 0) {
                                frameReverse = false;
                            }
                        }

                        frameDelay = 0;
                    } else {
                        frameDelay++;
                    }

                }
                break;
            }
            case 18: {
                break;
            }
        }
    }

    /**
     * Returns the size of the first group of three or more, scanning x then y. With no such group
     * it returns the size found at the last cell probed, which is below 3. Stopping early leaves
     * that group's -2 marks in matchMarks for showHints.
     */
    private static int countMatches() {
        int count = 0;
        boolean matched = false;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                count = probeGroup(x, y, false).count;
                if (count >= 3) {
                    matched = true;
                    break;
                }
            }
            if (matched) {
                break;
            }
        }

        return count;
    }

    /**
     * While a move still exists only the hints are reset, and force makes them eligible again from
     * the next second. Otherwise shuffleActive lets updateShuffle build a line on a later tick.
     */
    private static void checkShuffle(boolean force) {
        if (countMatches() >= 3) {
            clearSelection(force);
            return;
        }
        shuffleActive = true;
    }

    // With no move left, places a pair of equal tiles next to a random tile.
    private static void updateShuffle() {
        if (shuffleActive && shufflePair == null) {
            shufflePair = new Tile[2];
            int tries = 0;
            // If no try fits, the block below still plays the frames and clears shufflePair, so
            // placement is tried again on a later tick.
            while (tries < 56) {
                tries++;
                Util.setSeed(Util.nextSeed());
                // Starting x from 0 to 3 and y from 0 to 4 keeps two steps right or down inside
                // the 7 by 8 board.
                int x = Util.random(0, 3);
                int y = Util.random(0, 4);
                boolean horizontal = Util.random(0, 10) > 5;
                Tile tile = cells[x][y];
                if (!tile.isSpecial() && !tile.isMultiplier()) {
                    byte type = tile.type;
                    if (horizontal) {
                        x++;
                    } else {
                        y++;
                    }
                    if (!cells[x][y].isSpecial() && !cells[x][y].isMultiplier()) {
                        // The first neighbour keeps the new type even if the second is rejected;
                        // the next try starts again from a new random tile.
                        shufflePair[0] = cells[x][y];
                        shufflePair[0].type = type;
                        if (horizontal) {
                            x++;
                        } else {
                            y++;
                        }
                        if (!cells[x][y].isSpecial() && !cells[x][y].isMultiplier()) {
                            shufflePair[1] = cells[x][y];
                            shufflePair[1].type = type;
                            frameCounter = 0;
                            break;
                        }
                    }
                }
            }
        }
        if (shuffleActive && shufflePair != null) {
            // frameCounter counts the flash frames drawn by drawShuffle. After the last one the
            // shuffle ends only if a group of three now exists.
            frameCounter++;
            if (frameCounter >= TileImages.getFrames(18).length) {
                shufflePair = null;
                if (countMatches() >= 3) {
                    clearSelection(false);
                    shuffleActive = false;
                    return;
                }
            }
        }
    }

    /**
     * Plays animation 18 over the two retyped tiles at frame frameCounter.
     */
    private static void drawShuffle(Graphics g) {
        if (shufflePair != null && shuffleActive) {
            for (int i = 0; i < shufflePair.length; i++) {
                Tile tile = shufflePair[i];
                if (tile != null) {
                    drawTile(g, 18, tile, frameCounter);
                }
            }
        }
    }

    /**
     * hintLocked stops this from running again until clearSelection releases it. The cells
     * highlighted are those with -2 marks, which countMatches leaves in matchMarks for the first
     * group it finds. The blink speed differs while dirty is set, and with no group,
     * checkShuffle(true) starts a shuffle.
     */
    private static void showHints() {
        if (hintLocked) {
            return;
        }
        hintLocked = true;

        if (countMatches() >= 3) {
            hintBlink = new Motion();
            if (dirty) {
                hintBlink.setSpeed(3, -1);
            } else {
                hintBlink.setSpeed(2, 4);
            }
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 8; y++) {
                    if (matchMarks[x][y] == -2) {
                        cells[x][y].highlighted = true;
                    }
                }
            }
        } else {
            checkShuffle(true);
        }
    }

    private static void showScore(MatchResult result, int x, int y, boolean specialOnly) {
        String banner = "";
        boolean shown = false;

        // A tap that activates nothing shows banner 70 with no points and costs 4 pressure,
        // floored at 0.
        if (specialOnly) {
            popupText = "";
            bannerText = Resources.getText(70);
            shown = true;
            if (pressure > 0) {
                pressure -= 4;
                if (pressure < 0) {
                    pressure = 0;
                }
            }
        }

        if (result != null) {
            int p = result.count;
            if (result.count >= 3) {
                // Goal slots follow goalIds order, so colours 2 and 4 (paired 7 and 9) land in
                // slots 4 and 2. Progress is counted by lastClickType, the type last clicked in
                // selectCell.
                switch (lastClickType) {
                    case 0: case 5:  goalProgress[0] += result.count;
                    break;
                    case 1: case 6:  goalProgress[1] += result.count;
                    break;
                    case 2: case 7:  goalProgress[4] += result.count;
                    break;
                    case 3: case 8:  goalProgress[3] += result.count;
                    break;
                    case 4: case 9:  goalProgress[2] += result.count;
                    break;
                }
            }

            // The banner depends on group size: 6 to 9 gives text 4, 10 to 12 text 5, 13 to 15
            // text 6, 16 to 17 text 7, and 18 and up text 8. Under 6 the banner is empty.
            if (p >= 6 && p <= 9) {
                banner = Resources.getText(4);
            }
            if (p >= 10 && p <= 12) {
                banner = Resources.getText(5);
            }
            if (p >= 13 && p <= 15) {
                banner = Resources.getText(6);
            }
            if (p >= 16 && p <= 17) {
                banner = Resources.getText(7);
            }
            if (p >= 18) {
                banner = Resources.getText(8);
            }

            bannerText = banner;

            if (result.multiplierCount > 0) {
                Sound.play(23, false);
                popupText = "+" + (p * 100) + " x" + result.multiplier();
            } else {
                popupText = "+" + (p * 100);
            }
            // Each tile is worth 100 times result.multiplier(). Seven tiles with multiplier() 2
            // add 1400, shown as +700 x2 with banner text 4.
            score += p * (100 * result.multiplier());
            shown = true;
        }

        if (shown) {
            // The popup starts half a tile up and left of the tapped cell, rises through popupAnim
            // by up to 35 percent of the screen height, and is hidden by drawScore 550 ms later.
            popupX = cells[x][y].x - (Tile.getWidth() >> 1);
            popupY = cells[x][y].y - (Tile.getHeight() >> 1);
            popupUntil = System.currentTimeMillis() + 550L;
            popupAnim.start(0, Util.percent(35, Screen.getHeight()));
            popupShown = true;
        }
    }

    /**
     * Keeps a text run inside the screen: an x below 1 becomes 0, and a run that would pass the
     * last pixel column is moved left to end there. With a screen 240 wide and a run 50 wide, x
     * 200 becomes 189.
     */
    private static int clampX(int x, int width) {
        if (x < 1) {
            x = 0;
        }

        if (x + width > Screen.getWidth() - 1) {
            x = Screen.getWidth() - 1 - width;
        }

        return x;
    }

    /**
     * Draws the pressure bar, then the score popup while it lasts, then the score centred below
     * the bar at barTop, which drawHud has set this frame.
     */
    private static void drawScore(Graphics g) {
        try {

            // pressure can reach 110 before it resets, so the bar is full from 98 on.
            drawBar(g, 98, pressure);

            if (popupShown) {
                int w1 = scoreFont.stringWidth(popupText);
                int w2 = labelFont.stringWidth(bannerText);

                int cx1 = 0;
                int cx2 = 0;

                // Both lines are centred on the wider one: the narrower one moves right by half
                // the difference.
                if (w1 <= w2) {
                    cx1 = w2 - w1 >> 1;
                } else {
                    cx2 = w1 - w2 >> 1;
                }

                scoreFont.drawString(g, popupText, clampX(popupX + cx1, w1), popupY - popupAnim.getValue());

                labelFont.drawString(g, bannerText, clampX(popupX + cx2, w2), (popupY - popupAnim.getValue()) + labelFont.getHeight() + 1);

                // popupUntil is checked after drawing, so the popup gets one last frame.
                if (popupUntil < System.currentTimeMillis()) {
                    popupShown = false;
                    popupUntil = 0;
                }

            }
        } catch (Exception e) {
        }
        try {

            scoreText = "" + getScore();

            scoreFont.drawString(g, scoreText, scoreFont.centerX(scoreText), barTop + Util.percent(22, Resources.getImageHeight(3)));
        } catch (Exception e) {
        }
    }

    /**
     * Counts the cells whose isMultiplier() is true, skipping null cells.
     */
    private static int countMultipliers() {
        int r = 0;
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 8; row++) {
                if (cells[column][row] != null && cells[column][row].isMultiplier()) {
                    r++;
                }
            }
        }
        return r;
    }

    /**
     * Command 7 pauses and deactivates the menu button, 31 moves to the next level, 12 finishes
     * the round and 22 ends the game; other values do nothing.
     */
    public static void handleCommand(int command) {
        switch (command) {
            case 7: {
                setMenuActive(false);
                Screen.pause();
                return;
            }
            case 31: {
                advanceLevel();
                 break;
            }
            case 12: {
                finishRound();
                break;
            }
            case 22: {
                finishGame();
            }
        }
    }

    /**
     * The menu in layer 8 is drawn, and answers pointers, only outside the locked end states.
     */
    private static void drawOverlay(Graphics g) {
        if (!isLocked()) {
            Widgets.draw(g, Ui.getLayer(8), -1, -1, -1, -1, -1, 0, 0);
        }
    }

    /**
     * Pointers are also ignored when no board is running.
     */
    public static void handleMenuPointer(int x, int y, int code) {
        if (!isLocked() && running) {
            Widgets.handlePointer(Ui.getLayer(8), x, y, code);
        }
    }

    public static void setMenuActive(boolean flag) {
        if (menuButton != null) {
            menuButton.setActive(flag);
        }
    }

    /**
     * Rebuilds layer 8 with one button using image 24, placed an eighth of that image's size from
     * the top-left corner. The button is selected as entry 0 and starts invisible.
     */
    private static void createMenu() {
        Ui.clearLayer(8);

        int y = Resources.getImageHeight(24) >> 3;
        int x = Resources.getImageWidth(24) >> 3;
        menuButton = new Button(x, y, 24, -1, -1, 7);

        Ui.addButton(menuButton, 8);

        Widgets.select(Ui.getLayer(8), 0);
        menuButton.visible = false;
    }

    /**
     * The initial -1 is never played, because the default case returns first.
     */
    private static void playCue(int nextState) {
        int cue = -1;

        switch (nextState) {
            default: {
                return;
            }
            case 2: {
                cue = 25;
                break;
            }
            case 7: {
                cue = 20;
                break;
            }
        }

        Sound.play(cue, false);
    }

    /**
     * Sound ids for the match cue, picked by pressure in playScoreCue.
     */
    private static final int[] scoreCues = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Bonus still to be counted into the score; drawSparkles lowers it to 0.
     */
    private static int pendingBonus;

    /**
     * The full bonus, shown on screen while the count runs.
     */
    private static int bonusDisplay;

    /**
     * Amount added per render while counting, set to a quarter of the bonus.
     */
    private static int bonusStep;

    /**
     * Set when the message heads back in state 9 and cleared on the last, partial step.
     */
    private static boolean bonusPending;

    /**
     * Maps pressure to a cue index of pressure / 10 - 1, clamped to 0..9. Pressure 35 gives index
     * 2, cue 9; pressure 110 gives 10, clamped to 9, cue 16.
     */
    private static void playScoreCue(int progress) {
        int i = progress / 10 - 1;

        if (i < 0) {
            i = 0;
        }
        if (i > scoreCues.length - 1) {
            i = scoreCues.length - 1;
        }

        Sound.play(scoreCues[i], false);
    }

    /**
     * Reads level, bonus percent and coins from Profile values 5, 4 and 6; setLevel and
     * setBonusPercent write the first two straight back.
     */
    public static void loadProgress() {
        setLevel(Profile.getValue(5));
        setBonusPercent(Profile.getValue(4));

        final int amt = Profile.getValue(6);
        setCoins(amt);
        Ui.initCoins(amt);
    }

    public static final int getScore() {
        return score;
    }

    public static final int getPoints() {
        return points;
    }

    private static void addPoints(int v) {
        points += v;

        Sound.play(1, false);
    }

    /**
     * A stored level below 1 is raised to 1 and saved on the first read.
     */
    public static final int getLevel() {
        if (level < 1) {
            setLevel(1);
        }

        return level;
    }

    public static final void setLevel(int v) {
        level = v;
        Profile.setValue(5, v, true);
    }

    private static int getBonusPercent() {
        return bonusPercent;
    }

    private static void setBonusPercent(int v) {
        bonusPercent = v;

        Profile.setValue(4, v, true);
    }

    /**
     * Counts the thresholds at or below v, so the result runs from 0 to levelThresholds.length.
     * levelNumbers and levelBonuses therefore need one entry more than levelThresholds. With
     * thresholds {100, 500}: 50 gives 0, 100 gives 1, 600 gives 2.
     */
    private static int levelIndex(int v) {
        int i;
        for (i = 0; i < Tables.levelThresholds.length && v >= Tables.levelThresholds[i]; i++) {
        }
        return i;
    }

    private static int levelNumber(int v) {
        return Tables.levelNumbers[levelIndex(v)];
    }

    public static final int levelBonus(int v) {
        return Tables.levelBonuses[levelIndex(v)];
    }

    private static void setCoins(int v) {
        coins = v;
    }

    public static final int getCoins() {
        return coins;
    }

    public static final int getBonusCoins() {
        return bonusCoins;
    }

    /**
     * Adds to this round's coin bonus and plays sound 0; the coin total itself is kept by
     * setCoins.
     */
    private static void addBonus(int v) {
        bonusCoins += v;

        Sound.play(0, false);
    }

    /**
     * Returns the threshold one past the current coin level, capped at the last one. With
     * thresholds {100, 500}, 50 coins give index 1, 500, and 600 coins give index 3, capped to 1,
     * also 500.
     */
    public static final int nextGoal() {
        int i = levelIndex(getCoins()) + 1;

        if (i > Tables.levelThresholds.length - 1) {
            i = Tables.levelThresholds.length - 1;
        }

        return Tables.levelThresholds[i];
    }

    /**
     * Called from state 10. Difficulty 1 ends the game; difficulty 2 claims a pending reward or
     * advances the level.
     */
    private static void handleAction() {
        switch (getDifficulty()) {
            case 1: { 
                finishGame();
                break;
            }
            case 2: {
                claimReward();
            }
        }
    }

    /**
     * A pending reward adds rewardCoins[index] to coins, saved as Profile value 6, and
     * rewardPoints[index] to points, then opens screens 31 and 23. Without a reward, advanceLevel
     * decides what follows.
     */
    private static void claimReward() {
        if (Profile.hasReward()) {

            int index = Profile.getRewardIndex();
            int coins = getCoins();
            coins += Tables.rewardCoins[index];

            addBonus(Tables.rewardCoins[index]);

            Profile.setValue(6, coins, true);
            setCoins(coins);

            Ui.updateCoins(coins);

            addPoints(Tables.rewardPoints[index]);

            Ui.showScreen(31);
            
            Game.setScreen(23);
        } else {
            advanceLevel();
        }
    }

    /**
     * Profile value 7 holds the level index last rewarded. A new index sets the level from
     * levelNumber, stores the index, adds 1 point and opens screen 22 and then 16; otherwise the
     * game ends.
     */
    private static void advanceLevel() {
        final int coins = getCoins();
        final int index = levelIndex(coins);

        if (Profile.getValue(7) != index) {
            setLevel(levelNumber(coins));

            Profile.setValue(7, index, true);

            addPoints(1);

            Ui.showScreen(22);

            Game.setScreen(16);
        } else {
            finishGame();
        }
    }

    /**
     * Adds one point per full 20000 of score, so 45000 gives 2. release runs before the difficulty
     * branch but does not clear score, so getScore still reads this round's score. In difficulty 2
     * a score above recentScores[0] is pushed to the front and screen 10 opens without
     * finishRound; otherwise the round is finished and the score inserted.
     */
    private static void finishGame() {
        int points = getScore() / 20000;
        if (points > 0) {
            addPoints(points);
        }

        release();

        switch (getDifficulty()) {
            case 1: {
                finishRound();
                break;
            }
            case 2: {
                if (getScore() > topScore()) {
                    pushScore(getScore());

                    Game.setScreen(10);
                    return;
                }
                finishRound();
                insertScore(getScore());
                break;
            }
        }
    }

    /**
     * Checks the goals against the score, stores points as stat 2, then opens screens 14 and 13.
     */
    private static void finishRound() {
        checkGoals(getScore());
        Profile.putStat(2, getPoints(), true);

        Ui.showScreen(14);
        Game.setScreen(13);
    }

    /**
     * Runs in state 8 once the message arrives. bonusStep is a quarter of the pending bonus, at
     * least 1, so counting takes about four steps. Each of the 15 sparkles respawns inside
     * sparkleRect when it dies. The rectangle's top uses bonusTextY, which drawSparkles sets from
     * the message position in states 8 and 9.
     */
    private static void startSparkles() {
        switch (getState()) {
            default: {
                break;
            }
            case 8: {
                if (messageMotion.hasArrived()) {
                    bonusStep = pendingBonus >> 2;

                    if (bonusStep < 1) {
                        bonusStep = 1;
                    }

                    startStatusTimer(2);
                    sparkleRect = new int[4];
                    sparkleRect[0] = Util.percent(20, Screen.getWidth());
                    sparkleRect[1] = bonusTextY - (labelFont.getHeight() << 1);
                    sparkleRect[2] = Util.percent(60, Screen.getWidth());
                    sparkleRect[3] = (labelFont.getHeight() << 1) + labelFont.getHeight();

                    sparkles = new Sparkle[15];
                    for (int i = 0; i < sparkles.length; i++) {
                        sparkles[i] = new Sparkle();
                        sparkles[i].spawn(sparkleRect[0], sparkleRect[1], sparkleRect[2], sparkleRect[3]);

                    }

                    sparkleActive = true;
                    setState(9);
                }
            }
        }
    }

    /**
     * True only in state 9 after the message has arrived and startSparkles has run.
     */
    private static final boolean sparklesActive() {
        if (messageMotion != null) {
            if (getState() == 9 && messageMotion.hasArrived() && sparkleActive) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Steps each sparkle and respawns dead ones inside sparkleRect, so 15 stay in play while state
     * 9 lasts.
     */
    private static final void updateSparkles() {
        try {

            if (sparkles == null) {
                return;
            }
            for (int i = 0; i < sparkles.length; i++) {
                if (sparkles[i] != null) {
                    sparkles[i].update();
                    if (!sparkles[i].alive) {
                        sparkles[i].spawn(sparkleRect[0], sparkleRect[1], sparkleRect[2], sparkleRect[3]);
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Drops the sparkles and their rectangle; sparklesActive stays false until startSparkles runs
     * again.
     */
    private static void stopSparkles() {
        sparkleActive = false;
        if (sparkles != null) {
            for (int i = 0; i < sparkles.length; i++) {
                sparkles[i] = null;
            }
            sparkles = null;
        }
        sparkleRect = null;
    }

    private static void drawSparkles(Graphics g) {
        if (sparklesActive()) {
            try {

                if (sparkles != null) {
                    for (int i = 0; i < sparkles.length; i++) {
                        if (sparkles[i] != null && sparkles[i].alive) {
                            sparkles[i].draw(g);
                        }
                    }
                }

            } catch (Exception e) {
            }
        }

        // In states 8 and 9 the bonus label and the full bonus are drawn as two lines that move
        // with messageMotion. bonusTextY is left on the second line for startSparkles.
        switch (getState()) {
            default: {
                break;
            }
            case 8:
            case 9: {
                String text = Resources.getText(71) + getBonusPercent() + "%";

                bonusTextY = messageMotion.getValue();

                labelFont.drawString(g, text, labelFont.centerX(text), bonusTextY);
                bonusTextY += labelFont.getHeight();

                text = "" + bonusDisplay;
                labelFont.drawString(g, text, labelFont.centerX(text), bonusTextY);
            }
        }

        // The bonus is counted into the score step by step.
        switch (getState()) {
            default: {
                break;
            }
            case 9:
            case 10: {
                // Counting runs once per render in states 9 and 10. With 1001, bonusStep is 250:
                // four steps leave 1, then 1 < 250 turns the step to 1, clears bonusPending and
                // adds the last point.
                if (pendingBonus > 0 && bonusPending) {
                    if (pendingBonus < bonusStep) {
                        bonusStep = pendingBonus;
                        bonusPending = false;
                    }

                    score += bonusStep;
                    pendingBonus -= bonusStep;
                }
            }
        }

    }

    /**
     * Only the first three ids are set; getRowHeight skips the zero ones.
     */
    public static void initScores() {
        recentScores = new int[5];
        rowImageIds = new int[5];

        rowImageIds[0] = 127;
        rowImageIds[1] = 128;
        rowImageIds[2] = 129;

        rowHeight = 0;
        getRowHeight();
    }

    /**
     * Computed only while rowHeight is 0 or less, as the largest image height among the non-zero
     * ids.
     */
    public static int getRowHeight() {
        try {

            if (rowHeight <= 0) {
                for (int i = 0; i < rowImageIds.length; i++) {
                    if (rowImageIds[i] != 0 && rowHeight < Resources.getImageHeight(rowImageIds[i])) {
                        rowHeight = Resources.getImageHeight(rowImageIds[i]);
                    }
                }
            }

        } catch (Exception e) {
        }

        return rowHeight;
    }

    /**
     * Reads recentScores, so initScores must have run first.
     */
    public static int topScore() {
        return recentScores[0];
    }

    /**
     * Shifts every entry down one place, dropping the last, and puts score first: {9, 8, 7, 6, 5}
     * with 10 becomes {10, 9, 8, 7, 6}.
     */
    private static void pushScore(int score) {
        for (int i = recentScores.length - 2; i > -1; i--) {
            recentScores[i + 1] = recentScores[i];
        }
        recentScores[0] = score;
    }

    /**
     * Adds score to a copy one entry longer, sorts it with Util.sort and keeps the first five, so
     * whichever entry sorts last is dropped.
     */
    private static void insertScore(int score) {
        int[] merged = new int[recentScores.length + 1];

        int i;
        for (i = 0; i < recentScores.length; i++) {
            merged[i] = recentScores[i];
        }

        merged[i] = score;
        Util.sort(merged);
        for (int j = 0; j < recentScores.length; j++) {
            recentScores[j] = merged[j];
        }
    }

    /**
     * Builds six targets and stores level for checkGoals. Each target is base / 5 plus a random
     * amount between min and max, after all three have grown once per level with integer division.
     * For level 2, base goes 100, 120, 144, min reaches 14 and max 72, so each target is 28 plus
     * the random part.
     */
    public static void setupGoals(int level) {
        goalLevel = level;
        goals = new int[6];
        int base = 100;
        int min = 10;
        int max = 50;

        // Each level raises the targets by 20 percent.
        for (int i = 0; i < level; i++) {
            base = base * 1200 / 1000;
            min = min * 1200 / 1000;
            max = max * 1200 / 1000;
        }

        for (int i = 0; i < goals.length; i++) {
            goals[i] = base / 5 + Util.random(min, max);
        }
    }

    /**
     * Draws backdrop image 75, then one icon with a progress/goal row per slot, starting at 22
     * percent of the width and moving right by what drawGoalRow returns. Progress above a goal is
     * cut down to the goal in the stored value as well.
     */
    private static void drawGoals(Graphics g) {
        Screen.drawImageId(g, 75, 0, 0, 0);

        int pos = Util.percent(22, Screen.getWidth());

        if (goals != null) {
            for (int i = 0; i < goalProgress.length; i++) {
                int imageId = goalIds[i];

                if (goalProgress[i] > goals[i]) {
                    goalProgress[i] = goals[i];
                }

                pos += drawGoalRow(g, pos, imageId, goalProgress[i] + "/" + goals[i]);
            }
        }
    }

    /**
     * Draws an icon near the top of the HUD with its text centred below it. It returns the width
     * to advance: the icon plus 35 percent, or the text plus half a character if that is wider. An
     * icon 20 wide gives 27 when 35 percent comes to 7, while text 30 wide with charWidth 8 gives
     * 34, which is used.
     */
    private static int drawGoalRow(Graphics g, int x, int imageId, String text) {
        int y = Util.percent(5, Resources.getImageHeight(75));
        BitmapFont font = BitmapFont.get(2);

        Screen.drawImageId(g, imageId, x, y, 0);

        int imageWidth = Resources.getImageWidth(imageId);
        int textWidth = font.stringWidth(text);

        font.drawString(g, text, imageWidth < textWidth ? x - (textWidth - imageWidth >> 1) : x + (imageWidth - textWidth >> 1), y + Resources.getImageHeight(imageId));

        int advance = imageWidth + Util.percent(35, imageWidth);
        if (advance < textWidth + (font.charWidth >> 1)) {
            advance = textWidth + (font.charWidth >> 1);
        }

        return advance;
    }

    /**
     * Ranks a score from 0 to 3 against Ranks.thresholds. The second test includes thresholds[1]
     * itself, so a score equal to it gets rank 1.
     */
    public static int getRank(int score) {
        if (score < Ranks.thresholds[0]) {
            return 0;
        } else if (score >= Ranks.thresholds[0] && score <= Ranks.thresholds[1]) {
            return 1;
        } else if (score >= Ranks.thresholds[1] && score < Ranks.thresholds[2]) {
            return 2;
        } else if (score >= Ranks.thresholds[2]) {
            return 3;
        }
        return 0;
    }

    /**
     * Keeps the best score for goalLevel in Profile.bestScores. The next level is unlocked, and
     * true returned, only when each of the five progress slots has reached its goal and the best
     * score ranks at least 1. goals must have been built by setupGoals.
     */
    private static boolean checkGoals(int roundScore) {
        if(roundScore > Profile.bestScores[goalLevel]){
            Profile.bestScores[goalLevel] = roundScore;
        }
        boolean isComplete = true;
            for (int i = 0; i < goalProgress.length; i++) {
                if(goalProgress[i] < goals[i]) {
                    isComplete = false;
                    Log.print("requirementsnot passed:" + goalProgress[i] + "/" + goals[i]);
                }
            }
        if(isComplete) {
            if(getRank(Profile.bestScores[goalLevel]) >= 1) {
                if(goalLevel + 1 < Profile.unlockedLevels.length){
                    Profile.unlockedLevels[goalLevel + 1] = true; // unlocks the next level
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The board, indexed [x][y] and shared with other classes; null after release.
     */
    public static Tile[][] cells;
    /**
     * The two tiles retyped by updateShuffle and drawn flashing by drawShuffle; null while no line
     * is placed.
     */
    private static Tile[] shufflePair;
    private static int level;
    private static BitmapFont scoreFont;
    private static int difficulty = 2;
    private static int[] sparkleRect;
    private static boolean sparkleActive = false;
    private static Sparkle[] sparkles;
    /**
     * Y of the bonus amount line, written by drawSparkles and read by startSparkles.
     */
    private static int bonusTextY;
    /**
     * Set by showHints and cleared by clearSelection, so that hints are not recomputed on every
     * tick.
     */
    private static boolean hintLocked = false;
    private static BitmapFont labelFont;
    private static String scoreText;
    private static String bannerText; 
    private static String popupText; 
    private static int popupX;
    private static int popupY;
    /**
     * System time in milliseconds at which drawScore hides the popup.
     */
    private static long popupUntil;
    private static boolean popupShown;
    private static Motion popupAnim; // movement for score and message
    private static int offsetX;
    private static int offsetY;
    /**
     * Top of the pressure bar, which drawHud sets on every frame.
     */
    private static int barTop;
    /**
     * The column index in animateDrop and the tick delay in animateRemoval.
     */
    private static int stepCounter;
    /**
     * Shared count for the vanish frames, waitFrame's delay and the shuffle flash; each of these
     * resets it when it starts.
     */
    public static int frameCounter;
    /**
     * Per-column y offsets of the intro drop.
     */
    private static int[] dropOffsets;
    /**
     * Number of new cells per column, set by compactColumns and read by animateRefill.
     */
    private static int[] columnCounts;
    /**
     * Per-cell distance in pixels above the resting place during a refill.
     */
    private static int[][] columnShifts;
    /**
     * Copy of the types used by probeGroup, in which -2 marks the group found.
     */
    public static byte[][] matchMarks;
    private static byte lastClickType;
    private static int lastClickY;
    private static int lastClickX;
    /**
     * Board snapshots used to ignore a repeated tap: prevTypes for groups and prevCopy for
     * specials.
     */
    private static byte[][] prevTypes;
    private static byte[][] prevCopy;
    private static byte[][] hitGrid;
    public static byte[][] savedMarks;
    private static byte[][] effectGrid;
    private static int hudHeight;
    private static int hudX;
    private static boolean shuffleActive = false;
    private static boolean warningPlayed = false;
    private static int score;
    private static int points;
    /**
     * Seconds left on the current status timer; lastSecond is the clock value last counted.
     */
    private static int secondsLeft;
    private static int lastSecond;
    /**
     * The second after which update may show hints in state 1.
     */
    private static int busyUntil;
    /**
     * Cursor cell, column 0..6 and row 0..7, shared by keys and pointer.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Set by markDirty when play begins and cleared by the first match in selectCell.
     */
    private static boolean dirty;
    /**
     * Ping-pong state of the cursor pulse in drawPulse.
     */
    private static int frameIndex;
    private static int frameDelay; 
    private static boolean frameReverse;
    private static int state;
    private static boolean running = false;
    /**
     * Position of the status and end-of-round text; its arrival and returning flag drive states 8
     * and 9.
     */
    private static Motion messageMotion;
    /**
     * Blink timing of the hint highlights; null when none are shown.
     */
    private static Motion hintBlink;
    /**
     * Fills the bar: matches raise it, idle seconds and failed taps lower it, and going above 110
     * triggers Effects.
     */
    private static int pressure;
    private static int pressureTime;
    private static int bonusPercent;
    private static int coins;
    private static int bonusCoins;
    /**
     * refillStarted switches animateRefill from retyping to lowering; refillRows is the largest
     * column count, used in the fall step.
     */
    private static boolean refillStarted;
    private static int refillRows;
    private static Button menuButton;

    public static int[] recentScores;
    public static int[] rowImageIds;
    private static int rowHeight;
    private static int[] goals;
    private static int goalLevel = 0;
    /**
     * Tiles cleared per goal slot this round, capped at each goal by drawGoals.
     */
    private static int[] goalProgress = {0, 0, 0, 0, 0};
    /**
     * Image ids of the goal icons: slot i of goalProgress is drawn with goalIds[i].
     */
    private static int[] goalIds = {25, 26, 29, 28, 27};
    

    
}
