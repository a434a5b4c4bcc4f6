/*
 * Keeps the player's progress in static arrays and flags, and moves them to and from record 1 of
 * the RecordStore named profile as one byte blob. load and save read and write the same fields in
 * the same order: sixteen values, four stats, one flag per bonus, a score and an unlocked flag per
 * level, then the saved-game and in-game state. Setters can mark the profile changed, and save
 * writes only while that flag is set. I/O errors are logged, not thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress, kept in one record of the RecordStore "profile".
 */
public final class Profile {

    // Value indices of the round time in seconds and the rounds played; 4 is the bonus percent, 5
    // the level, 6 the coins, 7 the level index last rewarded, 14 the level of a dropped saved game.
    private static final int TIME_LIMIT = 0;
    private static final int ROUNDS = 1;

    /**
     * Ten entries, one per level index, the same count as Tables.levelNumbers.
     */
    public static int[] bestScores = new int[10];
    public static boolean[] unlockedLevels = new boolean[10];

    private static int[] values = new int[16];
    private static int[] stats = new int[4];
    private static boolean[] bonuses = new boolean[Bonuses.types.length];
    private static boolean savedGame;
    private static int savedLevel;
    private static int savedScore;
    private static boolean inGame;
    private static boolean changed;

    static {
        // Defaults for a player with no stored record: a 90-second round, level index 0 unlocked
        // and every bonus on.
        values[TIME_LIMIT] = 90;
        unlockedLevels[0] = true;
        for (int i = 0; i < bonuses.length; i++) {
            bonuses[i] = true;
        }
    }

    /**
     * Reads the stored profile; without one the new profile's values stay.
     */
    public static void load() {
        try {
            // Opening with true creates the store when it is absent, so a first run finds zero
            // records and keeps the defaults.
            RecordStore rs = RecordStore.openRecordStore("profile", true);
            if (rs.getNumRecords() > 0) {
                // Record id 1 is the single record that save adds to an empty store.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = in.readInt();
                }
                for (int i = 0; i < bonuses.length; i++) {
                    bonuses[i] = in.readBoolean();
                }
                for (int i = 0; i < bestScores.length; i++) {
                    // Score and unlock flag alternate per level; this order must match save
                    // exactly, or every later field is misread.
                    bestScores[i] = in.readInt();
                    unlockedLevels[i] = in.readBoolean();
                }
                savedGame = in.readBoolean();
                savedLevel = in.readInt();
                savedScore = in.readInt();
                inGame = in.readBoolean();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Log.print("profile load: " + e);
        }
    }

    /**
     * Writes the profile when it has changed since the last write.
     */
    public static void save() {
        // Skipping when nothing has changed avoids a RecordStore write on each screen switch from
        // Game.setScreen.
        if (!changed) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            for (int i = 0; i < bonuses.length; i++) {
                out.writeBoolean(bonuses[i]);
            }
            for (int i = 0; i < bestScores.length; i++) {
                out.writeInt(bestScores[i]);
                out.writeBoolean(unlockedLevels[i]);
            }
            out.writeBoolean(savedGame);
            out.writeInt(savedLevel);
            out.writeInt(savedScore);
            out.writeBoolean(inGame);

            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("profile", true);
            // The first save adds the record; later saves overwrite record 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            // Cleared only after the write succeeds, so a failed save is tried again on the next
            // call.
            changed = false;
        } catch (Exception e) {
            Log.print("profile save: " + e);
        }
    }

    public static void setChanged(boolean b) {
        changed = b;
    }

    public static int getValue(int i) {
        return values[i];
    }

    public static void setValue(int i, int v, boolean changed) {
        values[i] = v;
        // OR-ing means that passing false never clears a pending change; only setChanged(false) or
        // a successful save does.
        Profile.changed |= changed;
    }

    public static int getTimeLimit() {
        return values[TIME_LIMIT];
    }

    public static void putStat(int i, int v, boolean changed) {
        stats[i] = v;
        Profile.changed |= changed;
    }

    public static boolean isBonusUnlocked(int i) {
        return bonuses[i];
    }

    /**
     * Reads the same bonuses array as isBonusUnlocked.
     */
    public static boolean hasUpgrade(int i) {
        return bonuses[i];
    }

    public static boolean hasSavedGame() {
        return savedGame;
    }

    /**
     * This does not mark the profile changed, so it reaches storage only with some other change.
     */
    public static void setSavedGame(boolean has, int level, int score) {
        savedGame = has;
        savedLevel = level;
        savedScore = score;
    }

    public static int getSavedLevel() {
        return savedLevel;
    }

    /**
     * Also stores the level as value index.
     */
    public static void setSavedLevel(int level, boolean changed, int index) {
        savedLevel = level;
        setValue(index, level, changed);
    }

    public static void setInGame(boolean b) {
        inGame = b;
    }

    public static void endRound() {
        // Each finished round adds one to the round count and marks the profile changed.
        setValue(ROUNDS, values[ROUNDS] + 1, true);
    }

    public static boolean hasReward() {
        // With rewardCoins of length 3, this is true for 1 to 3 rounds played, and getRewardIndex
        // then gives 0 to 2.
        return values[ROUNDS] >= 1 && values[ROUNDS] <= Tables.rewardCoins.length;
    }

    public static int getRewardIndex() {
        return values[ROUNDS] - 1;
    }
}
