package unnamed;

/**
 * A value moving from one point to another over half a second of wall time, and a blink counted in
 * steps.
 */
public final class Motion {

    private static final int DURATION = 500;

    public boolean returning;

    private int from;
    private int to;
    private long startTime;

    private int period = 1;
    private int count = -1;
    private int steps;

    public void start(int from, int to) {
        this.from = from;
        this.to = to;
        returning = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * With flag set, the value heads back from where it is bound to its starting point.
     */
    public void setReturning(boolean flag) {
        returning = flag;
        startTime = System.currentTimeMillis();
    }

    public int getValue() {
        long elapsed = Math.min(System.currentTimeMillis() - startTime, DURATION);
        int a = returning ? to : from;
        int b = returning ? from : to;
        return a + (int) ((b - a) * elapsed / DURATION);
    }

    public boolean hasArrived() {
        return System.currentTimeMillis() - startTime >= DURATION;
    }

    /**
     * The blink turns every period steps; it expires after count blinks, never for -1.
     */
    public void setSpeed(int period, int count) {
        this.period = period;
        this.count = count;
        steps = 0;
    }

    public void step() {
        steps++;
    }

    public boolean isBlinkOn() {
        return !hasExpired() && (steps / period) % 2 == 0;
    }

    public boolean hasExpired() {
        return count != -1 && steps >= 2 * period * count;
    }
}
