/*
 * Opens the exit popup from main item 9 and answers it twice. The first answer keeps screen 6; the
 * second sends screenId to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exit item's yes/no popup: No (the preset answer) closes it, Yes ends the run loop. */
public class ExitTest {

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(MidletRun.toMainMenu());
    }

    @Test
    public void exitPopupNoStaysYesEndsTheGame() throws Exception {
        MenuTest.main(9, -5);
        assertTrue("popup", MidletRun.waitFor("popupTextId", 57, 2000));
        assertEquals("No is preset", 1, MidletRun.getInt("popupChoice"));
        // '5' answers after two DOWN presses; the popup closes and screen 6 stays.
        MidletRun.pick(-2, 2, 53);
        assertTrue(MidletRun.waitFor("popupChoice", -1, 2000));
        Thread.sleep(300);
        assertEquals(6, MidletRun.getInt("screenId"));
        MidletRun.press(-5);
        assertTrue(MidletRun.waitFor("popupTextId", 57, 2000));
        // One UP moves the choice from No (1) to Yes (0), and FIRE confirms it.
        MidletRun.pick(-1, 1, -5);
        assertTrue("run loop ended", MidletRun.waitForScreen(-1, 2000));
    }
}
