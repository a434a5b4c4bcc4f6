package unnamed;

/**
 * The tiles a move takes away, and the multipliers among them.
 */
public final class MatchResult {

    public int count;
    public int multiplierType = -1;
    public int multiplierCount;

    public int multiplier() {
        return 1 + multiplierCount;
    }
}
