import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu rows, the appearance screen's arrows and a yes/no popup by touch. On the main page the
 * pointer handlers shift the focus by one from the fourth row and ignore the ninth zone, which
 * the rows' zones must allow for.
 */
public class TouchMenuTest {

    @Test
    public void everyMainRowTheArrowsAndTheExitPopupAnswerTaps() throws Exception {
        assertTrue(MidletRun.toMainMenu());
        int[] items = new int[9];
        for (int row = 0; row < 9; row++) {
            // 53-pixel rows, the first label at y 57..69
            MidletRun.send("pointerDragged", 180, 63 + 53 * row);
            // the host runs the drag between two frames, the next frame moves the highlight; a
            // wrong zone shows as a mismatch below
            MidletRun.waitFor("menuSelection", row + 1, 3000);
            items[row] = MidletRun.getInt("menuSelection");
        }
        // The rows select 1..9 in order, so the shift from the fourth row and the skipped ninth
        // zone line up.
        assertArrayEquals("classic .. exit", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, items);
        // A release opens the row; the drags above only move the highlight.
        MidletRun.send("pointerReleased", 180, 63 + 53 * 5);
        assertTrue("appearance", MidletRun.waitForScreen(28, 10000));
        Thread.sleep(300);
        // the right arrow of the first row, then the left soft key saves and leaves
        MidletRun.tap(340, 188);
        int[] values = (int[]) MidletRun.get("themeChoices");
        assertEquals(1, values[0]);
        MidletRun.tap(40, 600);
        assertTrue(MidletRun.waitForScreen(6, 8000));

        // The ninth row, exit, opens the popup with choice 1.
        MidletRun.tap(180, 63 + 53 * 8);
        assertTrue("exit popup", MidletRun.waitFor("popupChoice", 1, 8000));
        // y 460 is No: the popup closes with choice -1. y 390 below is Yes.
        MidletRun.tap(180, 460);
        assertTrue("No closes it", MidletRun.waitFor("popupChoice", -1, 8000));
        MidletRun.tap(180, 63 + 53 * 8);
        assertTrue(MidletRun.waitFor("popupChoice", 1, 8000));
        MidletRun.tap(180, 390);
        assertEquals("the popup keeps its message", 57, MidletRun.getInt("popupTextId"));
        assertTrue("Yes quits", MidletRun.waitForScreen(-1, 8000));
    }
}
