import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

/**
 * The match, played through the running MIDlet: each test starts the game afresh, answers the
 * sound question, passes the splash and starts a Quick match as a user does.
 */
public class MatchTest {

    static final int SHOOT = 48, PASS = 53;

    @Before
    public void quickMatch() throws Exception {
        MidletRunner.restart();
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 0 && MidletRunner.getInt("screenState") == 2, 30000));
        // the first frame of a menu swallows keys, so each key is pressed until it takes
        assertTrue(pressUntil(MidletRunner.FIRE, () -> (Boolean) MidletRunner.get("confirmOpen")));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 1, 30000));
        assertTrue(pressUntil(MidletRunner.FIRE, () -> MidletRunner.getInt("levelId") == 2));
        assertTrue(pressUntil(MidletRunner.FIRE, () -> MidletRunner.getInt("levelId") == 9));
        assertTrue(pressUntil(MidletRunner.FIRE, () -> MidletRunner.getInt("levelId") == 8));
        assertTrue(pressUntil(MidletRunner.RIGHT_SOFT, () -> MidletRunner.getInt("screenState") != 2));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 4, 20000));
    }

    static boolean pressUntil(int key, MidletRunner.Check check) throws Exception {
        return MidletRunner.waitFor(() -> {
            MidletRunner.press(key);
            return check.ok();
        }, 5000);
    }

    static Object actor(int i) throws Exception {
        return i == 8 ? MidletRunner.get("ball") : Array.get(MidletRunner.get("sideActors"), i);
    }

    static int field(int i, String name) throws Exception {
        Object a = actor(i);
        Object v = MidletRunner.get(a.getClass(), a, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void setField(int i, String name, int value) throws Exception {
        Object a = actor(i);
        java.lang.reflect.Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(a, value);
    }

    static int cursorStatic(String name) throws Exception {
        Class<?> c = MidletRunner.game.getClassLoader().loadClass("Cursor");
        return ((Number) MidletRunner.get(c, null, name)).intValue();
    }

    static short score(int i) throws Exception {
        return ((short[]) MidletRunner.get("scores"))[i];
    }

    /** Wins the jump ball: the shot key held into the meter's window and let go. */
    static void winTipOff() throws Exception {
        assertTrue(MidletRunner.waitFor(() -> cursorStatic("matchPhase") == 2, 20000));
        MidletRunner.hold(SHOOT, 650);
        assertTrue(MidletRunner.waitFor(() -> cursorStatic("matchPhase") == 0, 10000));
        assertEquals(0, field(8, "ballOwner"));
    }

    @Test
    public void tipOffThenTheKeysRunTheControlledPlayer() throws Exception {
        winTipOff();
        assertEquals(2, field(0, "teamMask"));
        int x = field(0, "posX");
        int camera = MidletRunner.getInt("cameraX");
        MidletRunner.hold(MidletRunner.RIGHT, 1200);
        assertTrue(field(0, "posX") > x + (10 << 8));
        assertTrue(MidletRunner.getInt("cameraX") > camera);
        // the others take their spots: the partner runs to a slot, the defenders to their marks
        assertTrue(MidletRunner.waitFor(() -> field(1, "slotIndex") >= 16, 3000));
        assertEquals(0, field(3, "markIndex"));
    }

    @Test
    public void passThenShootScoresTwoFromCloseIn() throws Exception {
        winTipOff();
        MidletRunner.press(PASS);
        assertTrue(MidletRunner.waitFor(() -> field(8, "ballOwner") == 1, 5000));
        assertEquals(2, field(1, "teamMask"));
        // the receiver stands under the right basket and shoots with the meter in its window
        setField(1, "posX", 60000);
        setField(1, "posY", 23808);
        MidletRunner.hold(SHOOT, 800);
        assertTrue(MidletRunner.waitFor(() -> score(0) == 2, 5000));
        assertEquals(1, score(2));
        // the other side inbounds from its baseline after the basket
        assertTrue(MidletRunner.waitFor(() -> field(8, "ballOwner") == 3 && field(3, "state") == 10, 10000));
    }

    @Test
    public void shotClockRunningOutGivesTheBallAway() throws Exception {
        winTipOff();
        MidletRunner.set("timeLeftMs", 300);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("msgKind") == 1, 5000));
        assertTrue(MidletRunner.waitFor(() -> field(8, "ballOwner") >= 3, 10000));
    }

    @Test
    public void pointsMatchEndsAtItsLimitOnTheScoreScreen() throws Exception {
        winTipOff();
        ((short[]) MidletRunner.get("scores"))[0] = 9;
        setField(0, "posX", 60000);
        setField(0, "posY", 23808);
        MidletRunner.hold(SHOOT, 800);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("pendingAction") == 7, 5000));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 5, 10000));
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 2 && MidletRunner.getInt("screenState") == 2, 10000));
    }

    @Test
    public void specialPlayerComesThreeTimesAndScores() throws Exception {
        winTipOff();
        for (int use = 3; use > 0; --use) {
            assertTrue(MidletRunner.waitFor(() -> field(8, "ballOwner") >= 0 && MidletRunner.getInt("replayPhase") == 0, 20000));
            MidletRunner.press(MidletRunner.POUND);
            final int left = use - 1;
            assertTrue(MidletRunner.waitFor(() -> ((int[]) MidletRunner.get("countsA"))[0] == left, 3000));
            assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("replayPhase") > 0, 2000));
            assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("replayPhase") == 0, 15000));
        }
        assertEquals(6, score(0));
        MidletRunner.press(MidletRunner.POUND);
        Thread.sleep(500);
        assertEquals(0, MidletRunner.getInt("replayPhase"));
    }

    @Test
    public void pauseAndResumeReturnToTheMatch() throws Exception {
        winTipOff();
        MidletRunner.press(MidletRunner.LEFT_SOFT);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 3 && MidletRunner.getInt("screenState") == 2, 3000));
        int x = field(0, "posX");
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 4, 3000));
        assertEquals(x, field(0, "posX"));
        assertEquals(0, field(8, "ballOwner"));
    }
}
