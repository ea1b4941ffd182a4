import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless runner (record stores in memory)
 * and reaches the game's classes through the MIDlet's own class loader, which is the one that
 * finds the resource packs.
 */
final class MidletRun {

    static MIDlet midlet;
    static ClassLoader loader;
    static Class<?> game;
    static Object screen;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--resizableDevice", "360", "640", "GloftPLS2"});
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        loader = midlet.getClass().getClassLoader();
        game = loader.loadClass("GameScreen");
        screen = field(loader.loadClass("GloftPLS2"), "scr").get(null);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static int getInt(String name) throws Exception {
        return field(game, name).getInt(null);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : screen, args);
    }

    /** A key press and release as the host delivers them, a frame apart. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", new Class<?>[] {int.class}, keyCode);
        Thread.sleep(120);
        call("keyReleased", new Class<?>[] {int.class}, keyCode);
        Thread.sleep(120);
    }

    /** From a fresh start: sound on at the question, fire at the title; true once on the menu. */
    static boolean toMainMenu() throws Exception {
        start();
        if (!waitForScreen(12, 15000)) {
            return false;
        }
        press(-6);
        if (!waitForScreen(10, 15000)) {
            return false;
        }
        press(-5);
        return waitForScreen(6, 5000);
    }

    /** Waits until the screen id is `id`; false after `millis`. */
    static boolean waitForScreen(int id, long millis) throws Exception {
        return waitFor("screenId", id, millis);
    }

    /** Waits until the int field holds `value`; false after `millis`. */
    static boolean waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(field) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses the key, a frame pause apart, until the int field holds `value`; false after 25 tries. */
    static boolean pressUntil(int keyCode, String field, int value) throws Exception {
        for (int i = 0; i < 25 && getInt(field) != value; i++) {
            press(keyCode);
            Thread.sleep(300);
        }
        return getInt(field) == value;
    }
}
