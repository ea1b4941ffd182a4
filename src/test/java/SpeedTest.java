/*
 * Starts a game with ModeRun.play(2, 1, 1, 0) and waits for sub-state 14 with the clock near 60000
 * ms. A wrong digit counts in answersGiven but leaves the cell empty and the cursor in place. A
 * right digit fills the cell and moves the cursor. Filling the last cell counts one board solved
 * and raises levelNumber to 2. A clock set near zero then leads to dialog 16, FIRE to dialog 7,
 * and the right soft key back to screen 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Mode 5: digits typed at the cursor against a 60-second clock, boards in a row, the result. */
public class SpeedTest {

    /**
     * Returns row * 9 + column, the same index that cells()[k % 9][k / 9] reads.
     */
    private static int cursor() throws Exception {
        return MidletRun.getInt("cursorCellY") * 9 + MidletRun.getInt("cursorCellX");
    }

    /**
     * plus 0 types the solution digit and plus 1 the next one, with 9 wrapping to 1. For example,
     * solution 9 with plus 1 gives (9 + 1 - 1) % 9 + 1 = 1, which is key 49.
     */
    private static void answer(int plus) throws Exception {
        int k = cursor();
        MidletRun.press(48 + (ModeRun.cells("solution")[k % 9][k / 9] + plus - 1) % 9 + 1);
    }

    @Test
    public void rightDigitsFillBoardsUntilTheMinuteIsOver() throws Exception {
        ModeRun.play(2, 1, 1, 0);
        ModeRun.untilInt("subState", 14);
        assertEquals(60000L, MidletRun.field(MidletRun.game, "elapsedMillis").getLong(null), 2000L);
        int first = cursor();
        answer(1);
        assertEquals(1, MidletRun.getInt("answersGiven"));
        assertEquals(first, cursor());
        assertEquals(0, ModeRun.cells("values")[first % 9][first / 9]);
        answer(0);
        assertEquals(ModeRun.cells("solution")[first % 9][first / 9], ModeRun.cells("values")[first % 9][first / 9]);
        assertNotEquals(first, cursor());
        ModeRun.solveAllBut(1);
        answer(0);
        answer(0);
        assertEquals(1, MidletRun.getInt("boardsSolved"));
        assertEquals(2, MidletRun.getInt("levelNumber"));
        MidletRun.field(MidletRun.game, "elapsedMillis").setLong(null, 300L);
        ModeRun.until(() -> ModeRun.dialog() == 16);
        MidletRun.press(-5);
        ModeRun.until(() -> ModeRun.dialog() == 7);
        MidletRun.press(-7);
        ModeRun.untilInt("screenId", 6);
    }
}
