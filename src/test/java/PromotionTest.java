/*
 * Runs the full .jad so that menu items 7 and 8 show, and checks their focus order. It checks that
 * opening each of their screens clears its unseen byte in saveData and that the menu of screen
 * state 70 wraps. Choosing that menu's second entry must store the entry's URL, destroy the MIDlet
 * and make the emulator log a platform request for that URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;

/**
 * The "more games" items of the main menu, their menu and help screens, and choosing an entry,
 * which opens its URL and ends the MIDlet (issue 4). The methods run in name order on one game;
 * the last one ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromotionTest {

    private static final int UP = MidletRunner.UP, DOWN = MidletRunner.DOWN, FIRE = MidletRunner.FIRE,
            BACK = MidletRunner.RIGHT_SOFT;

    /**
     * Reads the static focus field of the Promotion class, loaded through the MIDlet's own class
     * loader.
     */
    private static int menuFocus() throws Exception {
        return (Integer) MidletRunner.promotion("focus");
    }

    /**
     * Screen state 70 opens from main menu item 7; the extra 300 ms lets it take keys.
     */
    private static void openMenu() throws Exception {
        MidletRunner.backToMainMenu();
        MidletRunner.focusOn(7);
        MidletRunner.press(FIRE);
        MidletRunner.waitState(70, 3000);
        Thread.sleep(300);
    }

    @Test
    public void a_bothItemsShown() throws Exception {
        MidletRunner.start();
        MidletRunner.toMainMenu(false);
        assertEquals(1, MidletRunner.item(7, 4));
        assertEquals(1, MidletRunner.item(8, 4));
        assertEquals("unseen menu", 1, MidletRunner.save(22));
        assertEquals("unseen help", 1, MidletRunner.save(23));
        // Unlike the hidden case in MenuTest, four DOWNs from item 3 reach 7 with nothing skipped,
        // and five UPs from 8 return to 3.
        MidletRunner.press(DOWN, DOWN, DOWN, DOWN);
        MidletRunner.expect("focusItem", 7);
        MidletRunner.press(DOWN);
        MidletRunner.expect("focusItem", 8);
        MidletRunner.press(UP, UP, UP, UP, UP);
        MidletRunner.expect("focusItem", 3);
    }

    @Test
    public void b_menuMovesAndGoesBack() throws Exception {
        openMenu();
        assertEquals("seen", 0, MidletRunner.save(22));
        assertEquals(0, menuFocus());
        MidletRunner.press(DOWN);
        MidletRunner.check("down", () -> menuFocus() == 1);
        // From entry 1, the first UP gives 0 and the second wraps to 2.
        MidletRunner.press(UP, UP);
        MidletRunner.check("wraps", () -> menuFocus() == 2);
        MidletRunner.press(BACK);
        MidletRunner.waitLevel(2, 3000);
    }

    @Test
    public void c_helpOpensAndGoesBack() throws Exception {
        MidletRunner.backToMainMenu();
        MidletRunner.focusOn(8);
        MidletRunner.press(FIRE);
        MidletRunner.waitState(72, 3000);
        assertEquals("seen", 0, MidletRunner.save(23));
        Thread.sleep(300);
        MidletRunner.press(BACK);
        MidletRunner.waitLevel(2, 3000);
    }

    @Test
    public void d_choosingAnEntryOpensItsUrlAndEnds() throws Exception {
        String entry = MidletRunner.jadProperty("Promotion-2");
        // The URL is the text after the first comma of Promotion-2, the entry at focus 1, trimmed.
        String url = entry.substring(entry.indexOf(',') + 1).trim();
        // Collects every emulator log message; other threads may add to the list while this one
        // reads it.
        List<String> log = new CopyOnWriteArrayList<>();
        Logger.addAppender(event -> log.add(String.valueOf(event.getMessage())));
        MIDlet midlet = MidletRunner.midlet;
        openMenu();
        MidletRunner.press(DOWN);
        MidletRunner.check("second entry", () -> menuFocus() == 1);
        MidletRunner.press(FIRE);
        MidletRunner.check("url set", () -> url.equals(MidletRunner.promotion("url")));
        assertTrue("destroyed", MidletRunner.waitFor(() -> MidletRunner.destroyed(midlet), 10000));
        assertTrue(log.toString(), MidletRunner.waitFor(() -> log.stream().anyMatch(m -> m.contains(
                "MIDlet requests that the device handle the following URL: " + url)), 5000));
    }
}
