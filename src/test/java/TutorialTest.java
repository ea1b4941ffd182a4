/*
 * Starts tutorial topic 2 in mode 6 through ModeRun.play(2, 0, 0, 1) and waits for the board on
 * screen 8. While the game's frames are paused, it applies script command 5 to box 4 directly and
 * checks the cell marks, the box mark and a drawn pixel; it then restores the state it changed.
 * FIRE is then pressed until the tutorial leaves screen 8 and ends on menu page 15 of screen 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 6: a tutorial topic played step by step (sub-state 50) back to its menu page 15. */
public class TutorialTest {

    private static final Class<?>[] TWO_INTS = {int.class, int.class};

    @Test
    public void fireWalksTopicTwoToItsEndIncludingItsTimedSteps() throws Exception {
        ModeRun.play(2, 0, 0, 1);
        ModeRun.untilInt("screenId", 8);
        assertEquals(6, MidletRun.getInt("gameMode"));
        assertEquals(2, MidletRun.getInt("tutorialTopic"));
        boxCommandMarksTheBoxItNames();
        // The cap of 100 presses stops the loop even if the script never leaves screen 8.
        for (int i = 0; i < 100 && MidletRun.getInt("screenId") == 8; i++) {
            MidletRun.press(-5);
        }
        ModeRun.until(() -> MidletRun.getInt("screenId") == 6 && MidletRun.getInt("mode") == 15);
    }

    /** Script command 5 on box 4, the centre one: its cells light up and its outline frames them. */
    private static void boxCommandMarksTheBoxItNames() throws Exception {
        // With frames paused, nothing in the game's loop changes the marks between applyAction,
        // the reads and the drawing below.
        MidletRun.pauseFrames();
        Object board = MidletRun.get("board");
        java.lang.reflect.Method clear = board.getClass().getDeclaredMethod("clearHighlights");
        clear.setAccessible(true);
        clear.invoke(board);
        // blinkMarks is saved here and written back at the end, so the rest of the walk runs with
        // its old value.
        boolean blinking = (Boolean) MidletRun.get("blinkMarks");
        MidletRun.set("blinkMarks", false);
        MidletRun.call("applyAction", TWO_INTS, 5, 4);
        // bit 2 of a cell's marks is its highlight
        byte[][] marks = ModeRun.cells("cellMarks");
        // Cells (3, 3) and (5, 5) are opposite corners of the centre box; (0, 0) lies outside it.
        assertTrue((marks[3][3] & 2) != 0);
        assertTrue((marks[5][5] & 2) != 0);
        assertFalse((marks[0][0] & 2) != 0);
        // the box marks that renderScreen outlines
        assertEquals(1, MidletRun.getInt("boxMarkCount"));
        assertEquals(4, ((int[]) MidletRun.get("markedBoxes"))[0]);
        // drawOption(2, 4) draws into backBuffer, and the single pixel read at (123, 250) must be
        // opaque red, 0xffff0000.
        MidletRun.call("drawOption", TWO_INTS, 2, 4);
        Object image = MidletRun.field(MidletRun.game, "backBuffer").get(MidletRun.screen);
        int[] pixel = new int[1];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(image, pixel, 0, 1, 123, 250, 1, 1);
        assertArrayEquals("the box's left edge", new int[] {0xffff0000}, pixel);
        // Highlights, box marks, blinkMarks and paused go back to how the walk needs them before
        // FIRE presses resume.
        clear.invoke(board);
        MidletRun.set("boxMarkCount", 0);
        MidletRun.set("blinkMarks", blinking);
        MidletRun.set("paused", false);
    }
}
