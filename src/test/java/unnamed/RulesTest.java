/*
 * Checks the rules beneath the board without playing a round. These cover the random range and
 * sorting in Util, how colours pair with their multipliers, Motion's timing, and the state of a
 * new profile.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the board rests on.
 */
public class RulesTest {

    @Test
    public void randomHasAnExclusiveMaxAndAnEmptyRangeGivesItsMin() {
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 200; i++) {
            // Two hundred draws from random(2, 5) are expected to hit every value from 2 to 4, and
            // never 0 or 1.
            seen[Util.random(2, 5)] = true;
        }
        assertFalse(seen[0] || seen[1]);
        assertTrue(seen[2] && seen[3] && seen[4]);
        assertEquals(4, Util.random(4, 3));
    }

    @Test
    public void sortIsDescendingAndPercentIsOfAHundred() {
        int[] a = {3, 9, 1, 9, 5};
        Util.sort(a);
        // Equal values stay next to each other, and 15% of 200 is 15 * 200 / 100 = 30.
        assertArrayEquals(new int[] {9, 9, 5, 3, 1}, a);
        assertEquals(30, Util.percent(15, 200));
    }

    @Test
    public void coloursPairWithTheirMultipliers() {
        // Colour 2 and multiplier 7 map to each other both ways. Type 17 has no pair and maps to
        // itself.
        assertEquals(7, Tile.pairedType(2));
        assertEquals(2, Tile.pairedType(7));
        assertEquals(17, Tile.pairedType(17));
        MatchResult r = new MatchResult();
        r.multiplierCount = 2;
        // The multiplier is one more than the count, so two multipliers give x3.
        assertEquals(3, r.multiplier());
    }

    @Test
    public void motionMovesByWallTimeAndBlinksBySteps() throws Exception {
        Motion m = new Motion();
        // The move is timed by wall clock, so it has arrived within 600 ms. When returning, it
        // goes back to 0.
        m.start(0, 100);
        assertFalse(m.hasArrived());
        Thread.sleep(600);
        assertTrue(m.hasArrived());
        assertEquals(100, m.getValue());
        m.setReturning(true);
        Thread.sleep(600);
        assertEquals(0, m.getValue());

        // Blinking turns off after two steps and expiry comes after four. With -1 as the second
        // argument, 100 steps never expire.
        m.setSpeed(2, 1);
        assertTrue(m.isBlinkOn());
        m.step();
        m.step();
        assertFalse(m.isBlinkOn());
        assertFalse(m.hasExpired());
        m.step();
        m.step();
        assertTrue(m.hasExpired());
        m.setSpeed(1, -1);
        for (int i = 0; i < 100; i++) {
            m.step();
        }
        assertFalse(m.hasExpired());
    }

    @Test
    public void aNewProfileHasEveryBonusAndRewardsTheFirstRounds() {
        for (int i = 0; i < Bonuses.types.length; i++) {
            assertTrue(Profile.isBonusUnlocked(i));
        }
        assertEquals(90, Profile.getTimeLimit());
        assertTrue(Profile.unlockedLevels[0]);

        Profile.setValue(1, 0, false);
        // Each endRound raises the reward index by one. A reward is available only while the round
        // count is within Tables.rewardCoins.
        assertFalse(Profile.hasReward());
        for (int round = 1; round <= Tables.rewardCoins.length + 1; round++) {
            Profile.endRound();
            assertEquals(round <= Tables.rewardCoins.length, Profile.hasReward());
            assertEquals(round - 1, Profile.getRewardIndex());
        }
    }
}
