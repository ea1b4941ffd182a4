import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A 640x360 screen: the game draws its portrait screen turned, and turns each touch back. */
public class LandscapeTouchTest {

    @Test
    public void pressOnAMenuRowHighlightsThatRow() throws Exception {
        // Must be set before toMainMenu, since the MIDlet starts only once per JVM and reads
        // `device` then.
        MidletRun.device = new String[] {"640", "360"};
        assertTrue(MidletRun.toMainMenu());
        // Portrait row n lies at y 63 + 53 * (n - 1), given here as landscape x. Row 5 is at 275.
        MidletRun.send("pointerDragged", 63 + 53 * 4, 180);
        assertTrue(MidletRun.waitFor("menuSelection", 5, 3000));
        // the first row, at portrait (180, 63), lies at landscape (63, 360 - 180)
        MidletRun.send("pointerPressed", 63, 180);
        // Waits for a whole frame after the press, so the highlight is read before the release
        // selects the row.
        int tick = MidletRun.getInt("blinkTick");
        Thread.sleep(250);
        MidletRun.frameAfter(tick);
        assertEquals(1, MidletRun.getInt("menuSelection"));
        MidletRun.send("pointerReleased", 63, 180);
        assertTrue(MidletRun.waitFor("mode", 4, 8000));
    }
}
