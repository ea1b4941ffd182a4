/*
 * Calls the game's keyPressed and keyReleased directly, runs updateKeys by hand as one frame, and
 * reads wasPressed and isHeld masks after each frame. Each test releases its key and runs a frame,
 * so the next test starts with no bits set.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key events gathered between two frames are merged by updateKeys into held and pressed masks.
 * The game's own frame loop is paused meanwhile, so only the test's updateKeys calls merge.
 */
public class KeysTest {

    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void pauseFrames() throws Exception {
        MidletRun.start();
        MidletRun.set("paused", true);
        // Waits out the frame in progress; the two manual frames then clear any key state left
        // over from the start.
        Thread.sleep(200);
        frame();
        frame();
    }

    @AfterClass
    public static void resumeFrames() throws Exception {
        MidletRun.set("paused", false);
    }

    private static void frame() throws Exception {
        MidletRun.call("updateKeys", new Class<?>[0]);
    }

    private static boolean pressed(int mask) throws Exception {
        return (Boolean) MidletRun.call("wasPressed", INT, mask);
    }

    private static boolean held(int mask) throws Exception {
        return (Boolean) MidletRun.call("isHeld", INT, mask);
    }

    @Test
    public void pressIsNewForOneFrameAndHeldUntilRelease() throws Exception {
        // Key 53 ('5') sets bit 32. It reads as pressed only in the first frame but stays held
        // until the frame after the release.
        MidletRun.call("keyPressed", INT, 53);
        frame();
        assertTrue(pressed(32));
        assertTrue(held(32));
        frame();
        assertFalse(pressed(32));
        assertTrue(held(32));
        MidletRun.call("keyReleased", INT, 53);
        frame();
        assertFalse(held(32));
    }

    @Test
    public void pressAndReleaseBetweenFramesStillCountsOnce() throws Exception {
        MidletRun.call("keyPressed", INT, -1);
        MidletRun.call("keyReleased", INT, -1);
        frame();
        // Mask 1028 is bits 1024 and 4. A press and release within one frame still show as pressed
        // and held for that frame, and both clear a frame later.
        assertTrue("UP or 2", pressed(1028));
        assertTrue(held(1024));
        frame();
        assertFalse(held(1024));
        assertFalse(pressed(1024));
    }

    @Test
    public void softKeysAndDigitsHaveTheirOwnBits() throws Exception {
        MidletRun.call("keyPressed", INT, -7);
        frame();
        assertTrue(pressed(65536));
        assertFalse(pressed(32768));
        // 1023 covers bits 0 to 9, so soft key -7 sets none of them, and it also leaves bit 32768
        // clear.
        assertFalse(pressed(1023));
        MidletRun.call("keyReleased", INT, -7);
        frame();
    }
}
