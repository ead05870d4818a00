/*
 * Drives one emulated game, started from a .jad copy that has no Promotion entries, by pressing
 * keys and polling the game's static fields through MidletRunner. The path runs through the sound
 * question and the splash to menu level 2, then into levels 9, 10 and 11 opened from it. Each
 * method leaves the game back on level 2, and the next method in name order relies on that; only
 * the first one starts the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game, started from a .jad without Promotion entries, walked through the start, the main
 * menu and the help and about pages (issue 3, jobs 1, 2 and 4). The methods run in name order
 * and share the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Key codes as MidletRunner sends them to the display; the right soft key serves as back
     * throughout.
     */
    private static final int UP = MidletRunner.UP, DOWN = MidletRunner.DOWN, LEFT = MidletRunner.LEFT,
            RIGHT = MidletRunner.RIGHT, FIRE = MidletRunner.FIRE, BACK = MidletRunner.RIGHT_SOFT;

    /**
     * Reads focusItem once, without waiting, unlike expect, which polls it for up to five seconds.
     */
    private static int focus() throws Exception {
        return MidletRunner.getInt("focusItem");
    }

    private static void expect(String name, int value) throws Exception {
        MidletRunner.expect(name, value);
    }

    @Test
    public void a_startAsksForSoundShowsNoticeAndSplash() throws Exception {
        MidletRunner.start(MidletRunner.jadWithoutPromotion());
        MidletRunner.waitLevel(0, 30000);
        // The sound question opens on item 1; UP and FIRE choose item 0, and the musicOn check at
        // the end shows that item 0 turns music on.
        assertEquals("No is focused", 1, focus());
        MidletRunner.press(UP);
        expect("focusItem", 0);
        MidletRunner.press(FIRE);
        MidletRunner.check("notice shown", () -> (Boolean) MidletRunner.get("confirmOpen"));
        // After the notice count, screen state 9 and then menu level 1 must follow before FIRE
        // reaches level 2.
        assertTrue("second notice page", MidletRunner.waitFor(() -> MidletRunner.getInt("confirmCount") == 1, 8000));
        MidletRunner.waitState(9, 8000);
        MidletRunner.waitLevel(1, 20000);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(2, 10000);
        assertTrue((Boolean) MidletRunner.get("musicOn"));
        expect("currentSound", 0);
    }

    @Test
    public void b_upDownWrapSkipSelectBackAndSoftKeys() throws Exception {
        // Column 4 of rows 7 and 8 reads -1 here, while PromotionTest sees 1 in the same cells
        // when the full .jad is used.
        assertEquals("hidden without entries", -1, MidletRunner.item(7, 4));
        assertEquals(-1, MidletRunner.item(8, 4));
        assertEquals(3, focus());
        // Traced from item 3: UP wraps to 10 and DOWN wraps back to 3, then 4, 5 and 6; the next
        // DOWN skips the hidden 7 and 8 and lands on 9, and four UPs climb back to 3.
        int[] keys = {UP, DOWN, DOWN, DOWN, DOWN, DOWN, UP, UP, UP, UP};
        int[] focusAfter = {10, 3, 4, 5, 6, 9, 6, 5, 4, 3};
        for (int i = 0; i < keys.length; ++i) {
            MidletRunner.press(keys[i]);
            expect("focusItem", focusAfter[i]);
            assertTrue("focus drawn", MidletRunner.waitFor(() -> MidletRunner.getInt("firstSelectable") <= focus()
                    && focus() <= MidletRunner.getInt("lastSelectable"), 2000));
        }
        // Soft key texts are string ids, with -1 for none: level 2 has only a left text, while
        // level 9 has both.
        expect("leftSoftKeyText", 54);
        expect("rightSoftKeyText", -1);
        // FIRE on item 3 opens level 9 with its focus on item 26.
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(9, 3000);
        expect("focusItem", 26);
        expect("leftSoftKeyText", 54);
        expect("rightSoftKeyText", 55);
        MidletRunner.press(BACK);
        MidletRunner.waitLevel(2, 3000);
    }

    @Test
    public void c_helpPagesWrap() throws Exception {
        MidletRunner.backToMainMenu();
        MidletRunner.focusOn(6);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(10, 3000);
        expect("menuOffset", 0);
        // Eight pages, 0 to 7: RIGHT past 7 wraps to 0, and LEFT from 0 wraps to 7.
        for (int page = 1; page <= 7; ++page) {
            MidletRunner.press(RIGHT);
            expect("menuOffset", page);
        }
        MidletRunner.press(RIGHT);
        expect("menuOffset", 0);
        MidletRunner.press(LEFT);
        expect("menuOffset", 7);
        MidletRunner.press(BACK);
        MidletRunner.waitLevel(2, 3000);
    }

    @Test
    public void d_aboutPagesWrapAndShowTheVersion() throws Exception {
        MidletRunner.backToMainMenu();
        MidletRunner.focusOn(9);
        MidletRunner.press(FIRE);
        MidletRunner.waitLevel(11, 3000);
        // Here LEFT from page 0 wraps to 20, and RIGHT from 20 goes back to 0.
        MidletRunner.press(LEFT);
        expect("menuOffset", 20);
        MidletRunner.press(RIGHT);
        expect("menuOffset", 0);

        // The page as the game draws it must equal the page drawn from a text that holds the
        // .jad's version in place of the placeholder, and differ from one with another number.
        String[] strings = (String[]) MidletRunner.get("strings");
        String text = strings[30];
        assertTrue(text, text.contains("X.X.X"));
        // The game's paused flag is set and 400 ms pass before drawing from the test thread; the
        // finally block restores string 30 and the flag even when an assertion fails, so later
        // tests see the game as before.
        MidletRunner.set("paused", true);
        Thread.sleep(400);
        try {
            int[] drawn = drawPage();
            strings[30] = text.replace("X.X.X", MidletRunner.jadProperty("MIDlet-Version"));
            int[] expected = drawPage();
            strings[30] = text.replace("X.X.X", "9.9.9");
            int[] other = drawPage();
            assertTrue("version drawn", Arrays.equals(expected, drawn));
            assertFalse("comparison sees the digits", Arrays.equals(other, drawn));
        } finally {
            strings[30] = text;
            MidletRunner.set("paused", false);
        }
        MidletRunner.press(BACK);
        MidletRunner.waitLevel(2, 3000);
    }

    /**
     * Renders off screen: it points the game's graphics field at a fresh 128x128 image, sets
     * needsRedraw, calls the static no-argument drawLevel by reflection, and returns the ARGB
     * pixels row by row with a stride of 128.
     */
    private static int[] drawPage() throws Exception {
        Image image = Image.createImage(128, 128);
        MidletRunner.set("graphics", image.getGraphics());
        MidletRunner.set("needsRedraw", true);
        MidletRunner.call("drawLevel", new Class<?>[0]);
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }
}
