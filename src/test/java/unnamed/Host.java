package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator's headless host, once per test JVM, and reaches into the
 * board. Hold Game.lock around each step so that the program's own loop waits.
 */
final class Host {

    static void start() throws Exception {
        if (Game.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "Game.jad", "unnamed.GameMidlet"});
        }
        for (int i = 0; i < 100 && screen() != Game.BOARD; i++) {
            Thread.sleep(50);
        }
    }

    static Object get(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int get(String name) throws Exception {
        return ((Number) get(GameBoard.class, name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int call(String name) throws Exception {
        Method m = GameBoard.class.getDeclaredMethod(name);
        m.setAccessible(true);
        Object result = m.invoke(null);
        return result == null ? 0 : ((Number) result).intValue();
    }

    static int screen() throws Exception {
        return ((Integer) get(Game.class, "screen")).intValue();
    }

    /**
     * Starts a round as the results screen does and ticks through the intro drop.
     */
    static void newRound() throws Exception {
        Game.startRound();
        settle();
    }

    /**
     * Ticks until the board plays again.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 200 && get("state") != 1; i++) {
            GameBoard.tick(0);
        }
    }

    /**
     * Colours with no group of three: each cell differs from its four neighbours. The board is
     * left as after a first move, with hints after the idle delay.
     */
    static void plainBoard() throws Exception {
        set("dirty", Boolean.FALSE);
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                GameBoard.cells[x][y].type = (byte) ((x + 2 * y) % 5);
            }
        }
        GameBoard.clearSelection(false);
    }

    static void tap(int x, int y) {
        Tile tile = GameBoard.cells[x][y];
        Game.instance.pointerReleased(tile.x + 2, tile.y + 2);
    }

    static int count(int type) {
        int n = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 8; y++) {
                if (GameBoard.cells[x][y].type == type) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Waits for the clock to run out and the board to hand over to a message screen.
     */
    static void waitForMessage() throws Exception {
        for (int i = 0; i < 300 && screen() == Game.BOARD; i++) {
            Thread.sleep(50);
        }
    }
}
