import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The "more games" menu and its help screen, drawn on the game's canvas with the game's text.
 * Entries come from the MIDlet's application properties "Promotion-1", "Promotion-2", ... each
 * "name, URL", and the help text from "Promotion-Help". Choosing an entry sets url, which ends the
 * game loop; GameController then opens it with platformRequest.
 */
public final class Promotion {

    public static String url = null;
    public static boolean menuEnabled = false;
    public static boolean helpEnabled = false;
    private static Vector names = new Vector();
    private static Vector urls = new Vector();
    private static String helpText;
    private static int focus;

    /**
     * Reads the entries and the help text. menuEnabled shows the menu item and helpEnabled the help
     * item of the main menu.
     */
    public static void attach(MIDlet midlet) {
        // Both lists are cleared first, so a second attach replaces the entries rather than adding
        // to them.
        names.removeAllElements();
        urls.removeAllElements();
        String entry;
        // The first missing index ends the list, so an entry after a gap is never read. A
        // malformed entry is skipped but does not stop the loop.
        for (int i = 1; (entry = midlet.getAppProperty("Promotion-" + i)) != null; ++i) {
            int comma = entry.indexOf(',');
            // The entry needs a comma after at least one character. "A, B" gives name "A" and URL
            // "B"; ",B" and "AB" are dropped.
            if (comma > 0) {
                names.addElement(entry.substring(0, comma).trim());
                urls.addElement(entry.substring(comma + 1).trim());
            }
        }
        helpText = midlet.getAppProperty("Promotion-Help");
        menuEnabled = names.size() > 0;
        helpEnabled = helpText != null && helpText.length() > 0;
    }

    public static void openMenu(String title, int item) {
        focus = item;
    }

    public static void drawMenu(Graphics g) {
        drawFrame(12);
        for (int i = 0; i < names.size(); ++i) {
            // Rows are 14 pixels apart from y 24, so entry 2 sits at y 52. Its highlight spans y
            // 50 to 61.
            int y = 24 + i * 14;
            if (i == focus) {
                g.setColor(0x3366CC);
                g.fillRect(4, y - 2, 120, 12);
            }
            GameController.drawText((String) names.elementAt(i), 64, y, 16);
        }
        GameController.leftSoftKeyText = 54;
    }

    /**
     * Events: 21 up, 32 down, 25 select, 26 back. Returns true when the menu is left.
     */
    public static boolean updateMenu(int event) {
        int count = names.size();
        if (event == 21) {
            // Adding count first keeps the operand non-negative, because Java's % keeps a negative
            // sign. With 3 entries, focus 0 moves to (0 + 3 - 1) % 3 = 2.
            focus = (focus + count - 1) % count;
        } else if (event == 32) {
            focus = (focus + 1) % count;
        } else if (event == 25) {
            // Select does not return true. The menu stays open, and the set url ends the loop.
            url = (String) urls.elementAt(focus);
        } else if (event == 26) {
            return true;
        }
        return false;
    }

    public static void openHelp(String title, int page) {
    }

    public static void drawHelp(Graphics g) {
        drawFrame(13);
        GameController.drawText(helpText, 64, 24, 16);
    }

    /**
     * Select or back leave the help screen.
     */
    public static boolean updateHelp(int event) {
        return event == 25 || event == 26;
    }

    // background, title and the back label shared by both screens
    private static void drawFrame(int titleText) {
        // The clip is reset to the full 128 by 128 screen, so a smaller clip left from earlier
        // drawing cannot cut the background.
        GameController.graphics.setClip(0, 0, 128, 128);
        GameController.setColor(0x102040);
        GameController.graphics.fillRect(0, 0, 128, 128);
        GameController.drawText(GameController.strings[titleText], 64, 4, 16);
        GameController.rightSoftKeyText = 55;
    }
}
