import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Mouse only, as on a touch screen: sound question, title, main menu, a classic puzzle, a cell,
 * a digit from the pad, pause and resume.
 */
public class TouchPathTest {

    /** Taps the next open cell of the board after cell `after` (row * 9 + column); its index. */
    private static int tapOpenCell(int after) throws Exception {
        Object board = MidletRun.get("board");
        // isOpen(column, row) is private, hence the reflection.
        Method isOpen = board.getClass().getDeclaredMethod("isOpen", int.class, int.class);
        isOpen.setAccessible(true);
        for (int cell = after + 1; cell < 81; cell++) {
            if ((Boolean) isOpen.invoke(board, cell % 9, cell / 9)) {
                // 34-pixel cells from (25, 103)
                MidletRun.tap(25 + 34 * (cell % 9) + 17, 103 + 34 * (cell / 9) + 17);
                assertEquals(cell % 9, MidletRun.getInt("cursorCellX"));
                assertEquals(cell / 9, MidletRun.getInt("cursorCellY"));
                return cell;
            }
        }
        throw new AssertionError("no open cell");
    }

    @Test
    public void tapsLeadIntoAClassicPuzzleAndThroughPause() throws Exception {
        MidletRun.start();
        assertTrue("sound question", MidletRun.waitForScreen(12, 15000));
        // The tap at (40, 600) answers the sound question; later the same point opens the pause
        // menu.
        MidletRun.tap(40, 600);
        assertTrue("title", MidletRun.waitForScreen(10, 15000));
        MidletRun.tap(180, 300);
        assertTrue("main menu", MidletRun.waitForScreen(6, 10000));
        MidletRun.tap(180, 63);
        // Page 4, the difficulties, is still on screen 6.
        assertTrue("difficulties", MidletRun.waitFor("mode", 4, 8000) && MidletRun.waitForScreen(6, 8000));
        // The first classic game of a new player is the tutorial, a job of its own.
        MidletRun.set("firstPlay", false);
        MidletRun.tap(180, 268);
        assertTrue("board loading", MidletRun.waitForScreen(7, 8000));
        assertTrue(MidletRun.waitFor("loadStep", 6, 10000));
        // One tap, though the title's tap was on the same key 5
        MidletRun.tap(180, 300);
        assertTrue("intro dialog", MidletRun.waitForScreen(20, 8000));
        MidletRun.tap(180, 300);
        assertTrue("board", MidletRun.waitForScreen(8, 8000) && MidletRun.waitFor("subState", 4, 10000));
        assertEquals(0, MidletRun.getInt("gameMode"));

        int cell = tapOpenCell(-1);
        Object board = MidletRun.get("board");
        // The board's own array is held, so the polling below sees the entered digit without
        // reading the array again.
        byte[][] values = (byte[][]) MidletRun.field(board.getClass(), "values").get(board);
        int digit = ((byte[][]) MidletRun.field(board.getClass(), "solution").get(board))[cell % 9][cell / 9];
        // the pad: 1-5 from x 36, 6-9 from x 60, 58x42 keys
        MidletRun.tap(new int[] {36, 92, 152, 212, 272, 60, 120, 180, 240}[digit - 1] + 29, digit > 5 ? 489 : 441);
        // Waits up to 150 × 20 ms, 3 s, for the digit.
        for (int i = 0; i < 150 && values[cell % 9][cell / 9] != digit; i++) {
            Thread.sleep(20);
        }
        assertEquals("digit entered", digit, values[cell % 9][cell / 9]);
        assertTrue(MidletRun.waitFor("subState", 4, 8000));
        // The cells answer taps again once cellTapCooldown (25 frames) is out after a pad press.
        Thread.sleep(1200);
        cell = tapOpenCell(cell);

        MidletRun.tap(40, 600);
        assertTrue("pause menu", MidletRun.waitForScreen(16, 8000));
        // Pause is screen 16 with menu page 5. The tap at y 250 resumes, and a cell tap still
        // moves the cursor.
        assertEquals(5, MidletRun.getInt("mode"));
        MidletRun.tap(180, 250);
        assertTrue("resumed", MidletRun.waitForScreen(8, 8000));
        tapOpenCell(cell);
    }
}
