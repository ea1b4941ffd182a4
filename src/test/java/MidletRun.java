import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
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
    /** The device's width and height; a test may turn it before the start. */
    static String[] device = {"360", "640"};

    static synchronized void start() throws Exception {
        // Runs once per JVM; later calls return at once and `device` is no longer read.
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--resizableDevice", device[0], device[1], "GloftPLS2"});
        // Waits up to 200 times 50 ms, 10 s, for the MIDlet to appear.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        loader = midlet.getClass().getClassLoader();
        game = loader.loadClass("GameScreen");
        // `scr` is the instance call() invokes non-static methods on.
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

    /**
     * Hands a key event (one code) or pointer event (x, y) to the host, which runs it between two
     * frames as it runs a player's; returns once it has run.
     */
    static void send(String event, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        // The boxed Integer[] goes to invoke as its argument list, one int per parameter.
        DisplayAccess.class.getMethod(event, types).invoke(MIDletBridge.getMIDletAccess().getDisplayAccess(), Arrays.stream(args).boxed().toArray());
        hostDone();
    }

    /** Returns once the host has run every event and frame queued before this call. */
    static void hostDone() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events and frames already queued. The 5 s await result is
        // ignored, so a stuck host only delays the test.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Waits until a frame begun after blinkTick read `tick` has ended, while the loop runs. */
    static void frameAfter(int tick) throws Exception {
        // A negative screen id means the run loop ended, so nothing more is waited for.
        for (int i = 0; i < 250 && getInt("blinkTick") == tick && getInt("screenId") >= 0; i++) {
            Thread.sleep(20);
        }
        if (getInt("screenId") >= 0) {
            hostDone();
        }
    }

    /** A key press and release as the host delivers them, a frame apart; returns after a frame more. */
    static void press(int keyCode) throws Exception {
        send("keyPressed", keyCode);
        // 120 ms put press and release in different frames, as a player's would be.
        Thread.sleep(120);
        send("keyReleased", keyCode);
        // Read after the release, so the frame waited for has seen it.
        int tick = getInt("blinkTick");
        Thread.sleep(120);
        frameAfter(tick);
    }

    /** A tap as the host delivers it: pointer pressed at (x, y), released there a frame later. */
    static void tap(int x, int y) throws Exception {
        send("pointerPressed", x, y);
        Thread.sleep(120);
        send("pointerReleased", x, y);
        int tick = getInt("blinkTick");
        Thread.sleep(250);
        frameAfter(tick);
        // a tap takes several frames to run its course; the next one counts only after it
        waitFor("touchPhase", 1, 5000);
    }

    /** From a fresh start: sound on at the question, fire at the title; true once on the menu. */
    static boolean toMainMenu() throws Exception {
        start();
        // The sound question is screen 12, answered with -6; the title is screen 10, passed with
        // fire.
        if (!waitForScreen(12, 15000)) {
            return false;
        }
        press(-6);
        if (!waitForScreen(10, 15000)) {
            return false;
        }
        press(-5);
        return waitForScreen(6, 10000);
    }

    /** Waits until the screen id is `id`; false after `millis`. */
    static boolean waitForScreen(int id, long millis) throws Exception {
        return waitFor("screenId", id, millis);
    }

    /** Waits until the int field `name` of GameScreen is `value`; false after `millis`. */
    static boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses `key` `times` times, then `select`. */
    static void pick(int key, int times, int select) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
        press(select);
    }

    /** A field of the game's current Board. */
    static Object board(String name) throws Exception {
        Object board = get("board");
        return field(board.getClass(), name).get(board);
    }

    /** Record 1 of the game's save store. */
    static byte[] saveRecord() throws Exception {
        // false: an absent store is not created, so this throws when no save exists.
        RecordStore store = RecordStore.openRecordStore("PlatinumSudoku2", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** On a menu page: `downs` times DOWN, then FIRE; returns once the menu has moved on. */
    static void choose(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            press(-2);
        }
        int page = getInt("mode");
        press(-5);
        // First waits for the page to change or screen 6 to be left (150 polls of 20 ms), then for
        // slide screen 27 to end.
        for (int i = 0; i < 150 && getInt("screenId") == 6 && getInt("mode") == page; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 150 && getInt("screenId") == 27; i++) {
            Thread.sleep(20);
        }
    }

    /** Stops the game's frame loop once the frame in progress has ended; tests then run frames. */
    static void pauseFrames() throws Exception {
        set("paused", true);
        Thread.sleep(200);
    }

    /** The big-endian int at `offset` of the stored save record. */
    static int savedInt(int offset) throws Exception {
        byte[] b = saveRecord();
        // For example, bytes 0, 0, 1, 2 give 258.
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    /** Presses the key, a frame pause apart, until the int field holds `value`; false after 25 tries. */
    static boolean pressUntil(int keyCode, String field, int value) throws Exception {
        // Each try is a press plus 300 ms, so 25 tries allow some 13 s or more.
        for (int i = 0; i < 25 && getInt(field) != value; i++) {
            press(keyCode);
            Thread.sleep(300);
        }
        return getInt(field) == value;
    }
}
