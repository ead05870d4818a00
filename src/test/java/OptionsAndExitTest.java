/*
 * Starts the full .jad, declines music and changes each option row of menu level 17, then checks
 * that leaving stores the values in saveData. It then exits through menu level 7. A second run in
 * the same emulator must read the same saved bytes and start a match with them. The three methods
 * share one emulator and run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options saved, the exit item, and the options found again by the next run of the MIDlet in
 * the same emulator (issue 3, jobs 3 and 6). The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsAndExitTest {

    private static final int UP = MidletRunner.UP, DOWN = MidletRunner.DOWN, RIGHT = MidletRunner.RIGHT,
            FIRE = MidletRunner.FIRE;

    private static void expect(String name, int value) throws Exception {
        MidletRunner.expect(name, value);
    }

    @Test
    public void a_optionsChangeAndSave() throws Exception {
        MidletRunner.start();
        MidletRunner.toMainMenu(false);
        assertFalse((Boolean) MidletRunner.get("musicOn"));
        expect("currentSound", -1);
        // From item 3, two DOWNs and FIRE open level 17 with its focus on item 40; each RIGHT
        // moves the focused option from 0 to 1.
        MidletRunner.press(DOWN, DOWN, FIRE);
        MidletRunner.waitLevel(17, 3000);
        expect("focusItem", 40);
        MidletRunner.press(RIGHT);
        expect("difficulty", 1);
        MidletRunner.press(DOWN, RIGHT);
        expect("matchType", 1);
        // Column 5 of item 42 follows the options: it reads 214 after the match type changes and
        // 215 after the length does.
        MidletRunner.check("time limits", () -> MidletRunner.item(42, 5) == 214);
        MidletRunner.press(DOWN, RIGHT);
        expect("matchLength", 1);
        MidletRunner.check("length shown", () -> MidletRunner.item(42, 5) == 215);
        MidletRunner.press(DOWN, RIGHT);
        MidletRunner.check("music on", () -> (Boolean) MidletRunner.get("musicOn"));
        expect("leftSoftKeyText", -1);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(2, 3000);
        assertEquals(1, MidletRunner.save(0));
        assertEquals(1, MidletRunner.save(2));
        assertEquals(1, MidletRunner.save(7));
    }

    @Test
    public void b_exitEndsTheMidlet() throws Exception {
        // The MIDlet is kept from before the exit, because the game's own midlet field reads null
        // afterwards.
        MIDlet midlet = MidletRunner.midlet;
        MidletRunner.press(UP, FIRE);
        MidletRunner.waitLevel(7, 3000);
        expect("focusItem", 23);
        MidletRunner.press(UP, FIRE);
        assertTrue("destroyed", MidletRunner.waitFor(() -> MidletRunner.destroyed(midlet), 10000));
        assertFalse((Boolean) MidletRunner.get("running"));
        assertNull(MidletRunner.get("midlet"));
    }

    @Test
    public void c_nextRunFindsTheOptions() throws Exception {
        // runAgain keeps the record store but no game state, so these bytes must come back from
        // storage.
        MidletRunner.runAgain();
        MidletRunner.toMainMenu(false);
        assertEquals(1, MidletRunner.save(0));
        assertEquals(1, MidletRunner.save(2));
        assertEquals(1, MidletRunner.save(7));
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(9, 3000);
        MidletRunner.press(FIRE);
        expect("gameMode", 2);
        expect("difficulty", 1);
        expect("matchType", 1);
        expect("matchLength", 1);
    }
}
