/*
 * Starts the MIDlet afresh through MidletRunner for each test and follows each of the three game
 * modes from the mode list (level 9) until the match is loaded. Quick match lets the game pick
 * both teams; exhibition picks the left team on level 12 and the right on level 13; series goes
 * through level 18 settings, level 14 team and level 15 opponents. Menu levels are checked with
 * waitLevel and chosen values with expect, and the match counts as running at screenState 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three ways into a match, each from a fresh start of the MIDlet, up to the loaded match
 * (issue 3, job 5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchStartTest {

    private static final int DOWN = MidletRunner.DOWN, LEFT = MidletRunner.LEFT, RIGHT = MidletRunner.RIGHT,
            FIRE = MidletRunner.FIRE;

    /**
     * Reaches level 9, the mode list, whose items the tests choose by pressing DOWN before FIRE.
     */
    private static void toGameModes() throws Exception {
        MidletRunner.restart();
        MidletRunner.toMainMenu(false);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(9, 3000);
    }

    private static void expect(String name, int value) throws Exception {
        MidletRunner.expect(name, value);
    }

    /** Level 8 comes first only until it has been seen; then the match loads at once. */
    private static void matchLoads() throws Exception {
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 3
                || MidletRunner.getInt("levelId") == 8, 3000));
        // A screenState of 2 means level 8 is waiting for its right soft key; otherwise loading
        // (state 3) has already begun.
        if (MidletRunner.getInt("screenState") == 2) {
            Thread.sleep(300);
            MidletRunner.press(MidletRunner.RIGHT_SOFT);
        }
        MidletRunner.waitState(3, 3000);
        // Loading into state 4 may take up to 20 s.
        MidletRunner.waitState(4, 20000);
    }

    @Test
    public void a_quickMatch() throws Exception {
        toGameModes();
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(8, 3000);
        expect("gameMode", 2);
        // The game's own picks must be team indices 0 to 29 and must survive into the loaded
        // match.
        int left = MidletRunner.getInt("selectedLeft"), right = MidletRunner.getInt("selectedRight");
        assertTrue(left >= 0 && left < 30 && right >= 0 && right < 30);
        MidletRunner.press(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitState(3, 3000);
        MidletRunner.waitState(4, 20000);
        expect("selectedLeft", left);
        expect("selectedRight", right);
    }

    @Test
    public void b_exhibitionPicksBothTeams() throws Exception {
        toGameModes();
        MidletRunner.press(DOWN, FIRE);
        MidletRunner.waitLevel(12, 3000);
        expect("gameMode", 1);
        expect("selectedLeft", 0);
        // The first press steps by whole groups of five and FIRE then steps single teams: left
        // goes 0 to 5, then 6; right goes 1 to 25 by wrapping back, then 25 to 29 by wrapping
        // inside its group.
        MidletRunner.press(RIGHT);
        expect("selectedLeft", 5);
        MidletRunner.press(FIRE, RIGHT);
        expect("selectedLeft", 6);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(13, 3000);
        expect("selectedRight", 1);
        MidletRunner.press(LEFT);
        expect("selectedRight", 25);
        MidletRunner.press(FIRE, LEFT);
        expect("selectedRight", 29);
        MidletRunner.press(FIRE);
        matchLoads();
        expect("selectedLeft", 6);
        expect("selectedRight", 29);
    }

    @Test
    public void c_seriesSettingsTeamOpponentMatch() throws Exception {
        toGameModes();
        MidletRunner.press(DOWN, DOWN, FIRE);
        MidletRunner.waitLevel(18, 3000);
        expect("gameMode", 3);
        MidletRunner.press(RIGHT);
        expect("difficulty", 1);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(14, 3000);
        // Save slot 1 holds the difficulty that RIGHT set on level 18.
        assertEquals("series settings saved", 1, MidletRunner.save(1));
        // Team 0: an opponent slot left at the store's 0 would equal it.
        MidletRunner.press(FIRE, RIGHT);
        expect("selectedLeft", 1);
        MidletRunner.press(LEFT);
        expect("selectedLeft", 0);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(15, 3000);
        // Slots 9 and 20 stay 0, while slots 10 to 19 each hold an opponent from 1 to 29, so none
        // of them equals the chosen team 0.
        assertEquals(0, MidletRunner.save(9));
        assertEquals(0, MidletRunner.save(20));
        for (int i = 10; i < 20; ++i) {
            assertTrue("opponent " + i, MidletRunner.save(i) > 0 && MidletRunner.save(i) < 30);
        }
        // The left soft key starts the first series match, whose right side is the opponent stored
        // in slot 10.
        MidletRunner.press(MidletRunner.LEFT_SOFT);
        matchLoads();
        expect("selectedLeft", 0);
        expect("selectedRight", MidletRunner.save(10));
    }
}
