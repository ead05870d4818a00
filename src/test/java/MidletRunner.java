import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator without a window and drives it as a user does:
 * keys in, the game's own state read back. Game classes live in the emulator's MIDlet class
 * loader, so they are reached through the running MIDlet by reflection.
 */
final class MidletRunner {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    static MIDlet midlet;
    static Class<?> game;

    static void start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {System.getProperty("midlet.jad", "target/basketball-1.0.0.jad")});
        long end = System.currentTimeMillis() + 20000;
        while (((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == old) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        game = midlet.getClass().getClassLoader().loadClass("GameController");
    }

    /** A fresh start in the same JVM: a new MIDlet class loader, so all game state is new. */
    static void restart() throws Exception {
        if (game != null) {
            set("running", false);
        }
        start();
    }

    static Object get(String name) throws Exception {
        return get(game, null, name);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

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
        return m.invoke(null, args);
    }

    /** Presses a key, holds it for two frames and lets go. */
    static void press(int key) throws Exception {
        hold(key, 200);
    }

    static void hold(int key, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long ms) throws Exception {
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
