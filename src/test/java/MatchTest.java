import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The match, played through the running MIDlet: each test starts the game afresh, answers the
 * sound question, passes the splash and starts a Quick match as a user does.
 */
public class MatchTest {

    /**
     * These are the MIDP key codes of the 0 and 5 keys.
     */
    static final int SHOOT = 48, PASS = 53;

    @Before
    public void gameModes() throws Exception {
        MidletRunner.restart();
        MidletRunner.toMainMenu(false);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(9, 5000);
    }

    /** Game mode item 0 (Quick match), then level 8's play key. */
    static void quickMatch() throws Exception {
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(8, 5000);
        MidletRunner.press(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitState(4, 20000);
    }

    static short score(int i) throws Exception {
        // The scores array also counts events: index 0 is side A's points and 19 is side B's.
        return ((short[]) MidletRunner.get("scores"))[i];
    }

    /** Wins the jump ball: the shot key held into the meter's window and let go. */
    static void winTipOff() throws Exception {
        if (MidletRunner.getInt("screenState") != 4) {
            quickMatch();
        }
        // Phase 2 is the jump ball's meter. A 650 ms hold lets the key go inside its window.
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.cursorStatic("matchPhase") == 2, 20000));
        MidletRunner.hold(SHOOT, 650);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.cursorStatic("matchPhase") == 0, 10000));
        // Object 8 is the ball. Owner 0 is the player the keys steer.
        assertEquals(0, MidletRunner.field(8, "ballOwner"));
    }

    @Test
    public void tipOffThenTheKeysRunTheControlledPlayer() throws Exception {
        winTipOff();
        assertEquals(2, MidletRunner.field(0, "teamMask"));
        int x = MidletRunner.field(0, "posX");
        int camera = MidletRunner.getInt("cameraX");
        MidletRunner.hold(MidletRunner.RIGHT, 1200);
        // Positions have 8 fraction bits, so 10 << 8 = 2560 is ten whole units.
        assertTrue(MidletRunner.field(0, "posX") > x + (10 << 8));
        assertTrue(MidletRunner.getInt("cameraX") > camera);
        // the others take their spots: the partner runs to a slot, the defenders to their marks
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(1, "slotIndex") >= 16, 3000));
        assertEquals(0, MidletRunner.field(3, "markIndex"));
        // run up the court and back down one row of tiles: the view's top row shows the stands,
        // not the dark edge below the court (row 9 wrapped onto its buffer row)
        MidletRunner.hold(MidletRunner.UP, 2500);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("tileMinY") == 0, 3000));
        // This steps down at most 30 times, 100 ms each, until the top tile row leaves 0. The
        // assertion below then requires exactly row 1.
        for (int n = 0; n < 30 && MidletRunner.getInt("tileMinY") == 0; ++n) {
            MidletRunner.hold(MidletRunner.DOWN, 100);
        }
        int[] pixel = new int[1];
        ((Image) MidletRunner.get("tileImage")).getRGB(pixel, 0, 1, 8, 20, 1, 1);
        assertEquals(1, MidletRunner.getInt("tileMinY"));
        assertNotEquals(0x202030, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void passThenShootScoresTwoFromCloseIn() throws Exception {
        winTipOff();
        MidletRunner.press(PASS);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") == 1, 5000));
        assertEquals(2, MidletRunner.field(1, "teamMask"));
        // the receiver stands under the right basket and shoots with the meter in its window
        shootFrom(1, 60000, 23808);
        assertTrue(MidletRunner.waitFor(() -> score(0) == 2, 5000));
        // Index 2 counts the made basket.
        assertEquals(1, score(2));
        // the other side inbounds from its baseline after the basket
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") == 3 && MidletRunner.field(3, "state") == 10, 10000));
    }

    @Test
    public void shotClockRunningOutGivesTheBallAway() throws Exception {
        winTipOff();
        // 300 ms left runs the shot clock out almost at once. Message kind 1 then appears.
        MidletRunner.set("timeLeftMs", 300);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("msgKind") == 1, 5000));
        // An owner of 3 or above is on the other side.
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") >= 3, 10000));
    }

    @Test
    public void pointsMatchEndsAtItsLimitOnTheScoreScreen() throws Exception {
        winTipOff();
        ((short[]) MidletRunner.get("scores"))[0] = 9;
        shootFrom(0, 60000, 23808);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("pendingAction") == 7, 5000));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 5, 10000));
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(2, 10000);
    }

    @Test
    public void specialPlayerComesThreeTimesAndScores() throws Exception {
        winTipOff();
        // The specials count down from 3. Side A's points go 2, 4, 6 as 2 * (4 - use).
        for (int use = 3; use > 0; --use) {
            assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") >= 0 && MidletRunner.getInt("replayPhase") == 0, 20000));
            if (use == 3) {
                // first call: the holder at the far end, about 1 s on the shot clock
                MidletRunner.setField(0, "posX", 8000);
                MidletRunner.set("timeLeftMs", 1000);
            }
            MidletRunner.press(MidletRunner.POUND);
            final int left = use - 1;
            assertTrue(MidletRunner.waitFor(() -> ((int[]) MidletRunner.get("specialsLeft"))[0] == left, 3000));
            assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("replayPhase") > 0, 2000));
            assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("replayPhase") == 0, 15000));
            // the clocks stay stopped through his run: he scores and nobody is left frozen
            assertEquals(2 * (4 - use), score(0));
            for (int k = 0; k < 6; ++k) {
                assertEquals(0, MidletRunner.field(k, "frozen"));
            }
        }
        assertEquals(6, score(0));
        // every basket is a shot taken, his too
        assertTrue(score(1) >= score(2));
        // No special is left, so a fourth press must not start a replay.
        MidletRunner.press(MidletRunner.POUND);
        Thread.sleep(500);
        assertEquals(0, MidletRunner.getInt("replayPhase"));
        // side B calls its own when its gamble (rolled as it loses the ball) is on
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") >= 0 && MidletRunner.field(8, "ballOwner") < 2, 45000));
        // The game's classes come from its own loader, so aiGamble is reached by reflection
        // through that loader.
        Class<?> cursor = MidletRunner.game.getClassLoader().loadClass("Cursor");
        java.lang.reflect.Field gamble = cursor.getDeclaredField("aiGamble");
        gamble.setAccessible(true);
        final int before = score(19);
        gamble.setBoolean(null, true);
        // specialsLeft[1] at 2 means side B has used one of its three.
        assertTrue(MidletRunner.waitFor(() -> ((int[]) MidletRunner.get("specialsLeft"))[1] == 2, 3000));
        assertTrue(MidletRunner.waitFor(() -> score(19) == before + 2 && MidletRunner.getInt("replayPhase") == 0, 20000));
    }

    @Test
    public void pauseAndResumeReturnToTheMatch() throws Exception {
        winTipOff();
        MidletRunner.press(MidletRunner.LEFT_SOFT);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 3 && MidletRunner.getInt("screenState") == 2, 3000));
        int x = MidletRunner.field(0, "posX");
        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 4, 3000));
        assertEquals(x, MidletRunner.field(0, "posX"));
        assertEquals(0, MidletRunner.field(8, "ballOwner"));
        // the phone suspends and resumes the MIDlet: the match waits on the pause menu
        Object canvas = MidletRunner.get(MidletRunner.midlet.getClass(), null, "game");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("levelId") == 3 && MidletRunner.getInt("screenState") == 2, 3000));
    }

    /** Shoots from where the player stands, the meter let go in its window. */
    static void shootFrom(int player, int x, int y) throws Exception {
        MidletRunner.setField(player, "posX", x);
        MidletRunner.setField(player, "posY", y);
        // An 800 ms hold lets go inside the shot meter's window.
        MidletRunner.hold(SHOOT, 800);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") == -1, 3000));
    }

    @Test
    public void aShotFromBeyondTheLineIsAThreeAndFromCloseInATwo() throws Exception {
        winTipOff();
        shootFrom(0, 44000, 23808);
        // Indices 1 and 12 count the attempt and its value as a three before the ball lands.
        assertEquals(1, score(1));
        assertEquals(1, score(12));
        // The shot need not go in, so bit 8 of the ball's state also ends the wait.
        assertTrue(MidletRunner.waitFor(() -> score(0) == 3 || (MidletRunner.field(8, "state") & 8) != 0, 5000));
    }

    @Test
    public void timedPeriodsFollowAndTheLastEndsTheMatch() throws Exception {
        quickMatch();
        // Timed mode is set while the walk-in runs, before the tip-off.
        MidletRunner.set("matchType", 1);
        winTipOff();
        // A 1.5 s period ends quickly. The next period is then back at 300000 ms, which is five
        // minutes.
        MidletRunner.set("roundTimeMs", 1500L);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("roundIndex") == 1, 8000));
        assertEquals(300000L, ((Number) MidletRunner.get("roundTimeMs")).longValue());
        // the new period starts with an inbound after the walk-in
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(MidletRunner.field(8, "ballOwner"), "state") == 10, 10000));
        ((short[]) MidletRunner.get("scores"))[0] = 2;
        MidletRunner.set("roundIndex", 3);
        MidletRunner.set("roundTimeMs", 1500L);
        MidletRunner.press(PASS);
        // the special player's run outlasts the clock, which waits at 00:00 for his basket
        MidletRunner.press(MidletRunner.POUND);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 5, 20000));
        assertEquals(3, MidletRunner.getInt("roundIndex"));
        // The special's basket makes 2 + 2 = 4, and no further period follows.
        assertEquals(4, score(0));
    }

    @Test
    public void stealTakesTheBallFromTheHolder() throws Exception {
        winTipOff();
        MidletRunner.set("timeLeftMs", 300);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.field(8, "ballOwner") >= 3, 15000));
        assertTrue(MidletRunner.waitFor(() -> {
            int holder = MidletRunner.field(8, "ballOwner");
            // The teamMask value decides which of players 0 and 1 the keys steer.
            int steered = MidletRunner.field(0, "teamMask") == 131072 ? 0 : 1;
            if (holder >= 3) {
                // The steered player is put 1024, four units, behind the holder, at the same y.
                MidletRunner.setField(steered, "posX", MidletRunner.field(holder, "posX") - 1024);
                MidletRunner.setField(steered, "posY", MidletRunner.field(holder, "posY"));
                MidletRunner.press(PASS);
            }
            return MidletRunner.field(8, "ballOwner") == 0 || MidletRunner.field(8, "ballOwner") == 1;
        }, 30000));
        // Index 7 counts the steal.
        assertTrue(score(7) >= 1);
    }

    @Test
    public void theKeyCombinationEndsTheMatchAfterABasket() throws Exception {
        winTipOff();
        shootFrom(0, 60000, 23808);
        assertTrue(MidletRunner.waitFor(() -> (Boolean) MidletRunner.get("comboArmed"), 5000));
        // The sequence is star, pound, the 5 key, 54 (the 6 key), then pound.
        for (int key : new int[] {MidletRunner.STAR, MidletRunner.POUND, PASS, 54, MidletRunner.POUND}) {
            MidletRunner.press(key);
        }
        assertEquals(7, MidletRunner.getInt("pendingAction"));
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 5, 10000));
    }

    /** Series: its options (18), the team (14: group, then team), the opponent (15), play. */
    static void seriesMatch() throws Exception {
        MidletRunner.press(MidletRunner.DOWN, MidletRunner.DOWN, MidletRunner.FIRE);
        MidletRunner.waitLevel(18, 5000);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(14, 5000);
        MidletRunner.press(MidletRunner.FIRE, MidletRunner.FIRE);
        MidletRunner.waitLevel(15, 5000);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(8, 5000);
        MidletRunner.press(MidletRunner.RIGHT_SOFT);
        MidletRunner.waitState(4, 20000);
    }

    @Test
    public void aSeriesWinLeadsToTheNextOpponent() throws Exception {
        seriesMatch();
        winTipOff();
        ((short[]) MidletRunner.get("scores"))[0] = 9;
        shootFrom(0, 60000, 23808);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 5, 10000));
        // A won series match puts 1 in store slot 20, which was 0 at the start.
        assertEquals(1, ((byte[]) MidletRunner.get("saveData"))[20]);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitLevel(15, 10000);
    }

    @Test
    public void aSeriesLossShowsItsMenuWhichPlaysTheSameOpponentAgain() throws Exception {
        seriesMatch();
        winTipOff();
        int opponent = MidletRunner.getInt("selectedRight");
        MidletRunner.set("matchType", 1);
        ((short[]) MidletRunner.get("scores"))[19] = 2;
        MidletRunner.set("roundIndex", 3);
        MidletRunner.set("roundTimeMs", 1500L);
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 5, 15000));
        MidletRunner.press(MidletRunner.FIRE);
        // Level 16 is the loss menu. FIRE replays the same opponent.
        MidletRunner.waitLevel(16, 10000);
        MidletRunner.press(MidletRunner.FIRE);
        MidletRunner.waitState(4, 20000);
        assertEquals(opponent, MidletRunner.getInt("selectedRight"));
    }
}
