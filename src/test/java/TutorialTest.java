import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The tutorial (mode 4) as a user plays it from the main menu: each step's key, then the game
 * condition that moves it on. Walks are cut short by placing the user's player where the step
 * needs him.
 */
public class TutorialTest {

    /**
     * Char codes of the keys '0' and '5'.
     */
    static final int SHOOT = 48, PASS = 53;

    @Before
    public void openTutorial() throws Exception {
        // A new emulator before each test, so each test starts the tutorial at step 1 with an
        // empty record store.
        MidletRunner.restart();
        MidletRunner.toMainMenu(false);
        // DOWN from item 3 to item 4 opens the tutorial.
        MidletRunner.press(MidletRunner.DOWN, MidletRunner.FIRE);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 4 && step() == 1, 20000));
        assertEquals(4, MidletRunner.getInt("gameMode"));
    }

    static int step() throws Exception {
        return MidletRunner.getInt("tutorialStep");
    }

    static void waitStep(int n, long ms) throws Exception {
        assertTrue("step " + n, MidletRunner.waitFor(() -> step() == n, ms));
    }

    static void place(int i, int x, int y) throws Exception {
        Object a = MidletRunner.actor(i);
        // Position and target are both set; moving only the position would leave the old target
        // values.
        for (String name : new String[] {"posX", "targetX", "posY", "targetY"}) {
            Field f = a.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(a, name.endsWith("X") ? x : y);
        }
    }

    /** Steps 1 to 7, up to where step 7 holds side B's holder, who came back into the left half. */
    static void toStepSevensHold() throws Exception {
        // 1 pass, 2 run over the middle line, 3 pass back
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("shownHintText") == 122, 2000));
        MidletRunner.press(PASS);
        waitStep(2, 5000);
        assertEquals(0x20, MidletRunner.cursorStatic("ruleFlags"));
        // Up to 12 holds of 500 ms, each followed by 200 ms released, about 8.4 s in all, to run
        // over the middle line.
        for (int i = 0; i < 12 && step() == 2; ++i) {
            MidletRunner.hold(MidletRunner.RIGHT, 500);
        }
        waitStep(3, 1000);
        MidletRunner.press(PASS);
        waitStep(4, 5000);
        // 4 shoot; side B inbounds and brings the ball into the left half
        MidletRunner.hold(SHOOT, 800);
        waitStep(5, 20000);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("shownHintText") == 126, 2000));
        // 5 and 6: the steal, next to the frozen holder
        place(0, MidletRunner.field(3, "posX") + (10 << 8), MidletRunner.field(3, "posY"));
        MidletRunner.press(PASS);
        waitStep(6, 3000);
        MidletRunner.press(PASS);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") == 0, 3000));
        // 7 shoot with the meter at the right basket, then steal again when side B comes back
        waitStep(7, 20000);
        MidletRunner.hold(SHOOT, 700);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "state") == 4096, 5000));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.cursorStatic("holdFlag") == 1, 20000));
    }

    @Test
    public void twelveStepsToTheEndText() throws Exception {
        toStepSevensHold();
        // This time player 0 goes 12 << 8 = 3072 to the left of the holder.
        place(0, MidletRunner.field(3, "posX") - (12 << 8), MidletRunner.field(3, "posY"));
        MidletRunner.press(PASS);
        waitStep(8, 3000);
        // 8 block the shot on cue, then take the loose ball
        MidletRunner.hold(SHOOT, 300);
        assertTrue(MidletRunner.waitFor(() -> (MidletRunner.field(8, "state") & 8) != 0, 3000));
        // While the ball has no owner and player 0 is in state 0, he is moved under it, at the
        // ball's y plus its height. This repeats on every poll until he owns the ball.
        assertTrue(MidletRunner.waitFor(() -> {
            if (MidletRunner.field(8, "ballOwner") < 0 && MidletRunner.field(0, "state") == 0) {
                place(0, MidletRunner.field(8, "posX"), MidletRunner.field(8, "posY") + MidletRunner.field(8, "posZ"));
            }
            return MidletRunner.field(8, "ballOwner") == 0;
        }, 8000));
        // 9 alley-oop: key 5 while the timing mark is in its window
        waitStep(9, 20000);
        // Up to five tries: wait up to 3 s for timing frame 4 or 13, then press 5. The loop ends
        // early once promptDone is set.
        for (int i = 0; i < 5 && !(Boolean) MidletRunner.get("promptDone"); ++i) {
            MidletRunner.waitFor(() -> MidletRunner.cursorStatic("timingFrame") == 4 || MidletRunner.cursorStatic("timingFrame") == 13, 3000);
            MidletRunner.press(PASS);
        }
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "state") == 4096, 5000));
        // 10 the special player, 11 the switch, 12 the end text
        waitStep(10, 20000);
        MidletRunner.press(MidletRunner.POUND);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(2, "state") == 37, 2000));
        waitStep(11, 40000);
        Thread.sleep(2000);
        MidletRunner.press(MidletRunner.STAR);
        waitStep(12, 5000);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("rightSoftKeyText") == 54, 2000));
        MidletRunner.press(MidletRunner.RIGHT_SOFT);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 2 && MidletRunner.getInt("screenState") == 2, 15000));
    }

    @Test
    public void exitKeyLeavesFromAMiddleStep() throws Exception {
        MidletRunner.press(PASS);
        waitStep(2, 5000);
        MidletRunner.hold(MidletRunner.RIGHT, 400);
        MidletRunner.press(MidletRunner.RIGHT_SOFT);
        // Screen 3 comes first, with the match actors already released; the main menu follows
        // within 15 s.
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 3, 3000));
        assertNull(MidletRunner.get("sideActors"));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 2 && MidletRunner.getInt("screenState") == 2, 15000));
    }

    @Test
    public void exitWhileStepSevenHoldsLeavesTheNextMatchsHolderFree() throws Exception {
        toStepSevensHold();
        MidletRunner.press(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitLevel(2, 15000);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(9, 5000);
        MatchTest.quickMatch();
        // the shot key held past the meter's window loses the jump ball; side B's holder runs with it
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.cursorStatic("matchPhase") == 2, 20000));
        MidletRunner.hold(SHOOT, 2000);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.cursorStatic("matchPhase") == 0, 5000));
        assertEquals(3, MidletRunner.field(8, "ballOwner"));
        int x = MidletRunner.field(8, "posX");
        // Side B's holder must carry the ball more than 16 << 8 = 4096 from where it was, within 5
        // s.
        assertTrue(MidletRunner.waitFor(() -> Math.abs(MidletRunner.field(8, "posX") - x) > (16 << 8), 5000));
    }
}
