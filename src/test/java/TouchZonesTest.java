import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The touch zones: buttons take focus under the pointer, a release on a button sends one FIRE
 * press, a release on a key zone sends that key. The game's own frame loop is paused, so only
 * the test's frames (updateKeys, then updateTouchState, as renderFrame runs them) step.
 */
public class TouchZonesTest {

    private static final Class<?>[] INT = {int.class};
    private static final Class<?>[] XY = {int.class, int.class};

    @BeforeClass
    public static void pauseFrames() throws Exception {
        MidletRun.start();
        // With the frame loop paused, nothing steps except frames(); the sleep lets a frame
        // already under way end.
        MidletRun.set("paused", true);
        Thread.sleep(200);
    }

    @AfterClass
    public static void resumeFrames() throws Exception {
        MidletRun.set("paused", false);
    }

    private static void frames(int n) throws Exception {
        // This is renderFrame's order. Swapping the calls changes the frame in which a press first
        // shows.
        for (int i = 0; i < n; i++) {
            MidletRun.call("updateKeys", new Class<?>[0]);
            MidletRun.call("updateTouchState", new Class<?>[0]);
        }
    }

    private static void pointer(String event, int x, int y) throws Exception {
        MidletRun.call("pointer" + event, XY, x, y);
    }

    private static boolean pressed(int mask) throws Exception {
        return (Boolean) MidletRun.call("wasPressed", INT, mask);
    }

    private static boolean held(int mask) throws Exception {
        return (Boolean) MidletRun.call("isHeld", INT, mask);
    }

    /** Buttons id 7 over y 0..50 and id 9 over y 50..100 (x 0..100), and no key zones. */
    private static void twoButtons() throws Exception {
        MidletRun.call("initButtons", INT, 10);
        Class<?>[] six = {int.class, int.class, int.class, int.class, int.class, int.class};
        // setButton(index, id, x, y, width, height); initKeys(10) adds no key zone.
        MidletRun.call("setButton", six, 0, 7, 0, 0, 100, 50);
        MidletRun.call("setButton", six, 1, 9, 0, 50, 100, 50);
        MidletRun.call("initKeys", INT, 10);
    }

    @Test
    public void pressAndDragFocusTheButtonUnderThePointer() throws Exception {
        twoButtons();
        pointer("Pressed", 50, 75);
        // y 75 is inside the second button, index 1 with id 9.
        assertEquals(1, MidletRun.getInt("focusedIndex"));
        assertEquals(9, MidletRun.call("getSelectedId", new Class<?>[0]));
        assertTrue((Boolean) MidletRun.call("hasFocus", new Class<?>[0]));
        pointer("Dragged", 50, 25);
        assertEquals(7, MidletRun.call("getSelectedId", new Class<?>[0]));
        // Edges are outside: on the shared edge no button is under the pointer, the focus stays.
        pointer("Dragged", 50, 50);
        assertFalse((Boolean) MidletRun.get("hovering"));
        assertEquals(0, MidletRun.getInt("focusedIndex"));
        // A release at x 150, off both buttons, sends no FIRE; eight frames show none held.
        pointer("Released", 150, 25);
        frames(8);
        assertFalse("no FIRE off the buttons", held(16384));
    }

    @Test
    public void releaseOnAButtonSendsOneFirePress() throws Exception {
        twoButtons();
        pointer("Pressed", 50, 25);
        pointer("Released", 50, 25);
        // The release only queues the press. FIRE shows within two frames and is let go within
        // four more.
        assertTrue((Boolean) MidletRun.get("inputPending"));
        frames(2);
        assertTrue(pressed(16384));
        frames(4);
        assertFalse(held(16384));
    }

    @Test
    public void aKeyZoneSendsItsKeyOnReleaseAndLetsItGo() throws Exception {
        twoButtons();
        // A key zone for key 57 over y 200..250. Index 1 is a zone for key 49 over y 300..350,
        // passed false, the disabled zone.
        MidletRun.call("addKey", new Class<?>[] {int.class, int.class, int.class, int.class, int.class},
                57, 0, 200, 100, 50);
        MidletRun.call("setKey", new Class<?>[] {int.class, int.class, int.class, int.class, int.class, int.class,
                boolean.class}, 1, 49, 0, 300, 100, 50, false);
        pointer("Pressed", 50, 225);
        // The press records the code, but nothing is sent until the release.
        assertEquals(57, MidletRun.getInt("pressedKeyCode"));
        frames(2);
        assertFalse("nothing before the release", held(512));
        pointer("Released", 50, 225);
        frames(2);
        assertTrue(pressed(512));
        frames(1);
        // Not left held: a held key would swallow the next press of it, by touch or keypad.
        assertFalse(held(512));
        // After the touch, the keypad press of the same key still registers.
        MidletRun.call("keyPressed", INT, 57);
        frames(1);
        assertTrue(pressed(512));
        MidletRun.call("keyReleased", INT, 57);
        // A disabled zone sends nothing.
        pointer("Pressed", 50, 325);
        pointer("Released", 50, 325);
        frames(3);
        assertFalse(held(2));
    }
}
