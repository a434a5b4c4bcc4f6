package unnamed;

public final class Ranks {

    // The best scores for ranks 1 to 3.
    public static final int[] thresholds = {5000, 20000, 50000};
}
