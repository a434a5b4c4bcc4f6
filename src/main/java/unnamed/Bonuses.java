package unnamed;

public final class Bonuses {

    // Per bonus index, the tile type it places: blast, -, -, multiplier, lightning, killer, -, colour clear.
    public static final int[] types = {17, -1, -1, 5, 20, 16, -1, 10};
}
