package unnamed;

import java.util.Random;

public final class Util {

    private static final Random random = new Random();

    /**
     * min plus a non-negative draw modulo (max - min), so max is exclusive. random(4, 3) gives 4,
     * as a remainder by -1 is 0.
     */
    public static int random(int min, int max) {
        return min + (random.nextInt() >>> 1) % (max - min);
    }

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    public static long nextSeed() {
        return random.nextLong();
    }

    public static int percent(int p, int v) {
        return p * v / 100;
    }

    /**
     * Sorts in place, largest first.
     */
    public static void sort(int[] a) {
        for (int i = 1; i < a.length; i++) {
            int v = a[i];
            int j = i - 1;
            while (j >= 0 && a[j] < v) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = v;
        }
    }

    public static void setRect(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    public static boolean contains(int[] r, int x, int y) {
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }
}
