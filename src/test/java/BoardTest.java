import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Board's rules on a puzzle record: conflicts, completed units, notes, hints, restart, check. */
public class BoardTest {

    private Board board;

    /** A valid grid: digit (x + 3y + y/3) % 9 + 1 at (x, y). */
    private static int solution(int x, int y) {
        // Each row is the one above shifted by 3, plus one more at each new band, so every row,
        // column and box holds 1..9. Row 0 starts at 1, row 1 at 4, row 3 at 2.
        return (x + 3 * y + y / 3) % 9 + 1;
    }

    /** A 162-byte record of that grid with the cells of row 0 and column 8 left empty. */
    static byte[] record() {
        byte[] data = new byte[162];
        for (int k = 0; k < 81; k++) {
            int x = k % 9;
            int y = k / 9;
            data[81 + k] = (byte) solution(x, y);
            // Row 0 gives 9 empty cells and column 8 gives 8 more below it: 17 in all.
            data[k] = (byte) (y == 0 || x == 8 ? 0 : solution(x, y));
        }
        return data;
    }

    @Before
    public void load() {
        board = new Board();
        board.load(record());
    }

    @Test
    public void loadKeepsGivensSolutionAndOpenCells() {
        assertEquals(17, board.emptyCells);
        assertTrue(board.isFixed(0, 1));
        assertFalse(board.isOpen(0, 1));
        assertTrue(board.isOpen(3, 0));
        assertEquals(solution(3, 0), board.getSolution(3, 0));
        assertTrue(board.hasEmptyCells());
    }

    @Test
    public void aRepeatedDigitConflictsWithItsPeersAndIsCounted() {
        int digit = solution(0, 1);
        // solution(0, 1) is 4. At (1, 0) it meets (0, 1) in the box and (1, 6) in column 1, so
        // three cells conflict.
        board.setValue(1, 0, digit);
        board.recount();
        assertTrue(board.isConflict(1, 0));
        assertTrue("box", board.isConflict(0, 1));
        assertTrue("column", board.isConflict(1, 6));
        assertEquals(3, board.errorCount);
        board.setValue(1, 0, solution(1, 0));
        board.recount();
        assertEquals(0, board.errorCount);
        assertFalse(board.isConflict(1, 0));
    }

    @Test
    public void theLastDigitOfAUnitFlashesItAndAFullGridHasNoEmptyCells() {
        // Row 0, column 8 and the top-right box all still have empty cells, so nothing completes.
        board.setValue(8, 0, solution(8, 0));
        board.markCompletedUnits(8, 0);
        assertFalse(board.pending);
        // below row 0 every column but 8 holds its givens, so this digit completes column 1
        board.setValue(1, 0, solution(1, 0));
        board.markCompletedUnits(1, 0);
        assertTrue(board.pending);
        assertTrue(board.isFlashing(1, 8));
        assertFalse("row 0 is not full", board.isFlashing(0, 0));
        board.clearPending();
        assertFalse(board.isFlashing(1, 8));
        board.fillSolution();
        assertFalse(board.hasEmptyCells());
        assertEquals(0, board.errorCount);
        assertTrue(board.isRevealed(8, 5));
        assertFalse(board.isRevealed(0, 1));
    }

    @Test
    public void hintsRevealTheMostConstrainedCellAndListCandidates() {
        board.setNoteValue(3, 0, 2, 7);
        assertTrue(board.hasNotes(3, 0));
        board.revealCell();
        assertTrue(board.isRevealed(board.revealX, board.revealY));
        assertEquals(solution(board.revealX, board.revealY), board.getValue(board.revealX, board.revealY));
        // 17 empty cells minus the revealed one.
        assertEquals(16, board.emptyCells);
        // (3,0) has only its solution left: its column and box are full of givens
        assertArrayEquals(new short[] {(short) solution(3, 0)}, board.getCandidates(3, 0));
        board.setValue(3, 0, 0);
        board.clearNotes(3, 0);
        assertFalse(board.hasNotes(3, 0));
        // (8,0): its column is empty, its row holds the revealed digit, its box four givens
        assertEquals(5, board.getCandidates(8, 0).length);
    }

    @Test
    public void restartEmptiesThePlayersCellsAndTheCheckCountsSolutions() {
        board.setValue(3, 0, 5);
        board.setNoteValue(4, 0, 0, 1);
        board.restart();
        assertEquals(0, board.getValue(3, 0));
        assertFalse(board.hasNotes(4, 0));
        assertEquals(solution(0, 1), board.getValue(0, 1));
        // Resetting to 0 starts a fresh search instead of resuming the finished one.
        board.checkProgress = 0;
        // Each call does at most STEPS_PER_CALL steps; loop until one reports done.
        while (!board.checkStep()) {
        }
        assertEquals("unique", 1, board.checkResult);
        // Copying the given below (3, 0) repeats it in column 3, so the check stops before
        // searching.
        board.setValue(3, 0, board.getValue(3, 1));
        board.checkProgress = 0;
        while (!board.checkStep()) {
        }
        assertEquals("no solution", 0, board.checkResult);
    }
}
