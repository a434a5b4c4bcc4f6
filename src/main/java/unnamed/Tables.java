package unnamed;

public final class Tables {

    // Coin totals at which each level index starts; a round earns one coin per 10000 points.
    public static final int[] levelThresholds = {5, 12, 20, 30, 45, 60, 80, 100, 130};

    // One entry more than levelThresholds: the level number and the bonus percent per index.
    public static final int[] levelNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public static final int[] levelBonuses = {5, 6, 7, 8, 9, 10, 11, 12, 13, 15};

    // Per reward index, the first rounds played.
    public static final int[] rewardCoins = {5, 3, 2};
    public static final int[] rewardPoints = {3, 2, 1};
}
