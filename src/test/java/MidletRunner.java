import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator without a window and drives it as a user does:
 * keys in, the game's own state read back. Game classes live in the emulator's MIDlet class
 * loader, so they are reached through the running MIDlet by reflection.
 */
final class MidletRunner {

    /**
     * Key codes as the emulator's display takes them: negative codes for the directions, fire and
     * soft keys. STAR and POUND are the char codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;
    /**
     * The system property midlet.jad overrides the default path.
     */
    static final String JAD = System.getProperty("midlet.jad", "target/basketball-1.0.0.jad");

    static MIDlet midlet;
    static Class<?> game;

    static void start() throws Exception {
        start(JAD);
    }

    static void start(String jad) throws Exception {
        // The MIDlet that is current before the start is kept, so that attach waits for a
        // different one.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {jad});
        attach(old);
    }

    /**
     * A fresh start in the same JVM: a new emulator with an empty memory record store and a new
     * MIDlet class loader, so all game state is new. The old MIDlet is ended first, so that its
     * end does not reach the new emulator.
     */
    static void restart() throws Exception {
        end();
        start();
    }

    /** A copy of the .jad beside it (the jar URL is relative) without the Promotion entries. */
    static String jadWithoutPromotion() throws Exception {
        Path jad = Paths.get(JAD);
        Path copy = jad.resolveSibling("no-promotion.jad");
        // Drops every line starting with "Promotion-".
        Files.write(copy, Files.readAllLines(jad).stream().filter(l -> !l.startsWith("Promotion-"))
                .collect(Collectors.toList()));
        return copy.toString();
    }

    /** A property of the .jad the game was built with. */
    static String jadProperty(String name) throws Exception {
        // The first line that starts with the name and a colon wins; the colon keeps Promotion-1
        // from matching Promotion-10. "MIDlet-Version: 1.0.0" gives "1.0.0", and a missing name
        // gives null.
        for (String line : Files.readAllLines(Paths.get(JAD))) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * The next run on the same phone: ends the game as its exit does and starts the MIDlet again in
     * the same emulator, which keeps its memory record store. Only the store stays.
     */
    static void runAgain() throws Exception {
        MIDlet old = end();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach(old);
    }

    /** Stops the game loop, which destroys the MIDlet, and waits for that. */
    private static MIDlet end() throws Exception {
        MIDlet old = midlet;
        if (old != null) {
            set("running", false);
            if (!waitFor(() -> destroyed(old), 20000)) {
                throw new AssertionError("the MIDlet was not destroyed");
            }
            // MicroEmulator then starts its launcher; a start before it has settled fails
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000);
            // The extra half second lets the launcher settle even after the wait above has seen
            // the change.
            Thread.sleep(500);
        }
        return old;
    }

    private static void attach(MIDlet old) throws Exception {
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // The class name passes over MicroEmulator's launcher, which is current between runs,
            // and m != old passes over the ended game.
            return m != null && m != old && m.getClass().getName().equals("GloftNBAU");
        }, 30000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // GameController is loaded through the MIDlet's class loader. The test's own loader would
        // give a distinct class with its own statics, not those of the running game.
        game = midlet.getClass().getClassLoader().loadClass("GameController");
    }

    static boolean destroyed(MIDlet m) throws Exception {
        // destroyed is a field declared on MIDlet itself, so this works for any MIDlet subclass.
        return (Boolean) get(MIDlet.class, m, "destroyed");
    }

    /** From the start, through the sound question (yes or no) and the splash, to the main menu. */
    static void toMainMenu(boolean music) throws Exception {
        waitLevel(0, 30000);
        // The sound question starts on No; UP moves to Yes.
        if (music) {
            press(UP);
        }
        press(FIRE);
        waitState(9, 20000);
        waitLevel(1, 20000);
        press(FIRE);
        waitLevel(2, 10000);
    }

    static void waitState(int state, long ms) throws Exception {
        if (!waitFor(() -> getInt("screenState") == state, ms)) {
            throw new AssertionError("screenState " + getInt("screenState") + ", expected " + state);
        }
    }

    /** Waits for a menu level on the menu screen, then a few frames so that it takes keys. */
    static void waitLevel(int level, long ms) throws Exception {
        if (!waitFor(() -> getInt("screenState") == 2 && getInt("levelId") == level, ms)) {
            throw new AssertionError("screenState " + getInt("screenState") + " level " + getInt("levelId")
                    + ", expected level " + level);
        }
        Thread.sleep(300);
    }

    /** Leaves any screen the back key leaves, up to the main menu. */
    static void backToMainMenu() throws Exception {
        // At most four back presses, and none when already on the main menu; waitLevel then fails
        // if four were not enough.
        for (int i = 0; i < 4 && !(getInt("screenState") == 2 && getInt("levelId") == 2); ++i) {
            press(RIGHT_SOFT);
        }
        waitLevel(2, 3000);
    }

    /** Moves the focus down the current menu to an item. */
    static void focusOn(int item) throws Exception {
        // Only DOWN is pressed, so an item above the focus is reached by wrapping. After 12
        // presses, expect fails and reports the focus reached.
        for (int i = 0; i < 12 && getInt("focusItem") != item; ++i) {
            press(DOWN);
        }
        expect("focusItem", item);
    }

    /** Waits until the game's int field has the value; fails with what it has. */
    static void expect(String name, int value) throws Exception {
        if (!waitFor(() -> getInt(name) == value, 5000)) {
            throw new AssertionError(name + " " + getInt(name) + ", expected " + value);
        }
    }

    /** Waits up to five seconds for a condition the next frames should bring. */
    static void check(String what, Check check) throws Exception {
        if (!waitFor(check, 5000)) {
            throw new AssertionError(what);
        }
    }

    static byte save(int i) throws Exception {
        return ((byte[]) get("saveData"))[i];
    }

    static short item(int i, int column) throws Exception {
        return ((short[][]) get("levelItems"))[i][column];
    }

    static Object promotion(String name) throws Exception {
        return get(midlet.getClass().getClassLoader().loadClass("Promotion"), null, name);
    }

    /** Actor i of the match: players 0..5, or 8 the ball. */
    static Object actor(int i) throws Exception {
        // Index 8 is the ball; any other index is read from the sideActors array.
        return i == 8 ? get("ball") : java.lang.reflect.Array.get(get("sideActors"), i);
    }

    /** An int or boolean (as 1 or 0) field of actor i. */
    static int field(int i, String name) throws Exception {
        Object a = actor(i);
        Object v = get(a.getClass(), a, name);
        // Booleans come back as 1 or 0, and wider numbers are cut to int.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void setField(int i, String name, int value) throws Exception {
        Object a = actor(i);
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(a, value);
    }

    static int cursorStatic(String name) throws Exception {
        Object v = get(game.getClassLoader().loadClass("Cursor"), null, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static Object get(String name) throws Exception {
        return get(game, null, name);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /**
     * A null target reads a static field; setAccessible lets private fields be read.
     */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Static methods of GameController only, since the target is null.
        return m.invoke(null, args);
    }

    /** Presses each key in turn, holding it for two frames. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key takes about 400 ms: held 200 ms, then 200 ms released. Three keys take
            // about 1.2 s.
            hold(key, 200);
        }
    }

    static void hold(int key, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        // The gap after the release keeps two presses of the same key apart.
        Thread.sleep(200);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long ms) throws Exception {
        // Polls every 40 ms and checks once more after the deadline. A ms of 0 still makes one
        // check, and a condition met right at the end still passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(40);
        }
        return check.ok();
    }
}
