import java.util.Random;

/**
 * The 9x9 sudoku grid of one game: givens, solution, the player's digits, four pencil-mark
 * slots per cell and per-cell marks, plus the checks the screens ask for (conflicts, completed
 * units, candidates), hint reveal, a step-by-step solution counter and the cell finders of the
 * versus-CPU opponent.
 *
 * Cells are always addressed as (x, y) = (column, row), both 0..8; a cell number is y*9 + x.
 * The per-cell arrays are indexed [x][y]. The save code reads and writes them directly, so they
 * are bytes and keep everything needed to resume a game.
 */
final class Board {

    /** Mark bit: the digit was revealed (hint, tutorial, solution fill); drawn as a hint. */
    private static final int REVEALED = 1;
    /** Mark bit: tutorial highlight. */
    private static final int HIGHLIGHT = 2;
    /** Mark bit: the cell belongs to a row, column or box the last move completed. */
    private static final int FLASH = 4;
    /** Mark bit: a cell the player may fill (any non-given cell, or a record's target cell). */
    private static final int OPEN = 8;

    /** Search steps checkStep runs per call, so a long search is spread over frames. */
    private static final int STEPS_PER_CALL = 2000;

    /** Current digit 0..9 per cell, 0 = empty. */
    byte[][] values = new byte[9][9];
    /** Solution digit 1..9 per cell, 0 while unknown (blank board before checkStep). */
    byte[][] solution = new byte[9][9];
    /** 1 for a given of the puzzle: it cannot be erased or noted. */
    byte[][] fixedCells = new byte[9][9];
    /** Mark bits per cell: REVEALED, HIGHLIGHT, FLASH, OPEN. */
    byte[][] cellMarks = new byte[9][9];
    /** Four pencil-mark slots per cell, each a digit 1..9 or 0 for none. */
    byte[][][] notes = new byte[9][9][4];

    /** Where the board came from: 0 blank, 1 puzzle record (load), 2 target record (setRows). */
    int puzzleType;
    /** Number of empty cells, kept by recount() and the loaders. */
    int emptyCells;
    /** Number of filled cells whose digit repeats in their row, column or box. */
    int errorCount;
    /** Moves made since the puzzle was loaded or restarted (not counted while paused). */
    int moveCount;
    /** True while the cells of a just-completed unit carry FLASH marks. */
    boolean pending;
    /** Cell filled by the last revealCell(), or -1. */
    int revealX = -1;
    int revealY = -1;

    /** Search steps done by checkStep; set it to 0 to start a new check. */
    int checkProgress;
    /** Result of the last finished check: 0 no solution, 1 exactly one, 2 several. */
    int checkResult;

    /**
     * Versus balance: player's lead over the CPU, in [-progressMax, progressMax], 0 even, above 0
     * the player is ahead. Reset when a puzzle is loaded; moved by the versus turn code.
     */
    static int progress;
    /** Half range of the versus balance bar: the number of empty cells at load, at least 1. */
    static int progressMax = 1;

    /** While true, markEntered does not count moves (undo restoring a cell). */
    private static boolean paused;
    private static final Random random = new Random();

    // checkStep search state: working grid, used digits per unit, stack of chosen cells with the
    // digits still to try, and the number of solutions found.
    private int[] grid;
    private int[] rowUsed;
    private int[] colUsed;
    private int[] boxUsed;
    private int[] stackCell;
    private int[] stackTodo;
    private int depth = -1;
    private boolean choose;
    private int solutions;

    /** An empty board: no givens, no solution, every cell open. */
    Board() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                cellMarks[x][y] = OPEN;
            }
        }
        // emptyCells stays 0: the save reader counts the empty cells up from here.
    }

    static boolean isSameLine(int a, int b) {
        return a == b;
    }

    static boolean isSameBlock(int x1, int y1, int x2, int y2) {
        return x1 / 3 == x2 / 3 && y1 / 3 == y2 / 3;
    }

    static void setPaused(boolean on) {
        paused = on;
    }

    // ---------------------------------------------------------------- loading

    /**
     * Loads a 162-byte puzzle record: bytes 0..80 givens (cell y*9 + x, 0 = empty), bytes
     * 81..161 the solution. Longer arrays are read up to byte 161 only.
     */
    void load(byte[] data) {
        fill(data, false);
    }

    /**
     * Loads a 243-byte target record: the 162-byte puzzle, then 81 bytes with 1 for each cell
     * the player must fill. Other empty cells are pinned: no bulbs, notes or touch buttons.
     */
    void setRows(byte[] data) {
        fill(data, true);
    }

    /**
     * Needs at least 162 bytes, or 243 with targets. Givens and solution digits are copied
     * unchecked, and the bit masks used elsewhere (1 << v) rely on them being 0..9.
     */
    private void fill(byte[] data, boolean targets) {
        for (int k = 0; k < 81; k++) {
            int x = k % 9;
            int y = k / 9;
            byte given = data[k];
            values[x][y] = given;
            solution[x][y] = data[81 + k];
            fixedCells[x][y] = (byte) (given != 0 ? 1 : 0);
            // A cell is open only when it is not a given. With a target record, it must also be
            // flagged in the third 81-byte block (data[162 + k]).
            boolean open = given == 0 && (!targets || data[162 + k] != 0);
            cellMarks[x][y] = (byte) (open ? OPEN : 0);
            for (int slot = 0; slot < 4; slot++) {
                notes[x][y][slot] = 0;
            }
        }
        puzzleType = targets ? 2 : 1;
        pending = false;
        moveCount = 0;
        revealX = -1;
        revealY = -1;
        // progress is static, so loading any board resets the balance shared by all boards.
        progress = 0;
        recount();
        // The floor of 1 keeps the half range positive even for a board loaded with no empty
        // cells.
        progressMax = emptyCells > 0 ? emptyCells : 1;
    }

    /**
     * Shortens the puzzle: random empty cells get their solution as givens until only n empty
     * cells are left.
     */
    void leaveEmpty(int n) {
        // Recount first: emptyCells may be stale after player moves.
        recount();
        while (emptyCells > n) {
            // Only cells with a known solution qualify. On a blank board this returns -1 and the
            // loop stops instead of writing 0 givens.
            int k = randomEmptyCell(true);
            if (k < 0) {
                break;
            }
            int x = k % 9;
            int y = k / 9;
            values[x][y] = solution[x][y];
            fixedCells[x][y] = 1;
            // Clearing every mark bit removes OPEN and any REVEALED, HIGHLIGHT or FLASH left on
            // the cell.
            cellMarks[x][y] = 0;
            emptyCells--;
        }
        // Recount so errorCount matches the new givens; emptyCells was only kept by the decrement.
        recount();
        // The versus half range follows the shortened puzzle; progress itself is left as it is.
        progressMax = emptyCells > 0 ? emptyCells : 1;
    }

    /** Back to the start of the puzzle: every non-given cell empty, without notes or marks. */
    void restart() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (fixedCells[x][y] == 0) {
                    values[x][y] = 0;
                    // Keeps only OPEN: REVEALED, HIGHLIGHT and FLASH go, and a target record's
                    // pinned cells stay pinned.
                    cellMarks[x][y] &= OPEN;
                    for (int slot = 0; slot < 4; slot++) {
                        notes[x][y][slot] = 0;
                    }
                }
            }
        }
        pending = false;
        // revealX/revealY and the versus balance are left as they are.
        moveCount = 0;
        recount();
    }

    /** Writes the solution into every non-given cell that differs from it, marked revealed. */
    void fillSolution() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Cells whose solution is unknown (0) are skipped, so a blank board is never
                // filled with zeros. Cells already right keep their marks.
                if (fixedCells[x][y] == 0 && solution[x][y] != 0
                        && values[x][y] != solution[x][y]) {
                    values[x][y] = solution[x][y];
                    cellMarks[x][y] |= REVEALED;
                }
            }
        }
        recount();
    }

    // ---------------------------------------------------------------- cells

    int getValue(int x, int y) {
        return values[x][y];
    }

    /** Writes the digit only; the caller follows with the mark and count calls. */
    void setValue(int x, int y, int v) {
        // No range check and no recount: emptyCells and errorCount stay stale until recount().
        values[x][y] = (byte) v;
    }

    int getSolution(int x, int y) {
        return solution[x][y];
    }

    boolean isFixed(int x, int y) {
        return fixedCells[x][y] != 0;
    }

    boolean hasValue(int x, int y) {
        return values[x][y] != 0;
    }

    boolean isEmpty(int x, int y) {
        return values[x][y] == 0;
    }

    boolean isInside(int x, int y) {
        return x >= 0 && x < 9 && y >= 0 && y < 9;
    }

    /** True when the cell's digit also stands in its row, column or box. */
    boolean isConflict(int x, int y) {
        int v = values[x][y];
        // An empty cell never conflicts, even when a peer is empty too.
        if (v == 0) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            if (i != x && values[i][y] == v) {
                return true;
            }
            if (i != y && values[x][i] == v) {
                return true;
            }
            // i % 3 walks the box's columns and i / 3 its rows from the top-left corner. For (4,
            // 7) with i = 5: (3 + 2, 6 + 1) = (5, 7).
            int bx = x / 3 * 3 + i % 3;
            int by = y / 3 * 3 + i / 3;
            // Only the cell itself is skipped. A peer met by both the row or column test and the
            // box test is simply checked twice.
            if ((bx != x || by != y) && values[bx][by] == v) {
                return true;
            }
        }
        return false;
    }

    boolean isOpen(int x, int y) {
        return (cellMarks[x][y] & OPEN) != 0;
    }

    boolean isPinned(int x, int y) {
        return (cellMarks[x][y] & OPEN) == 0;
    }

    boolean isRevealed(int x, int y) {
        return (cellMarks[x][y] & REVEALED) != 0;
    }

    void markRevealed(int x, int y) {
        cellMarks[x][y] |= REVEALED;
    }

    void unmarkRevealed(int x, int y) {
        cellMarks[x][y] &= ~REVEALED;
    }

    boolean isHighlighted(int x, int y) {
        return (cellMarks[x][y] & HIGHLIGHT) != 0;
    }

    void highlightCell(int x, int y) {
        cellMarks[x][y] |= HIGHLIGHT;
    }

    void clearHighlights() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                cellMarks[x][y] &= ~HIGHLIGHT;
            }
        }
    }

    boolean isFlashing(int x, int y) {
        return (cellMarks[x][y] & FLASH) != 0;
    }

    /** Drops the FLASH marks of the last completed unit. */
    void clearPending() {
        pending = false;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                cellMarks[x][y] &= ~FLASH;
            }
        }
    }

    /** After a cell was emptied: it is no longer revealed or flashing. */
    void clearMarks(int x, int y) {
        // HIGHLIGHT and OPEN are kept.
        cellMarks[x][y] &= ~(REVEALED | FLASH);
    }

    /** A digit was placed at (x, y): counts the move unless paused. */
    void markEntered(int x, int y) {
        // Only the counter changes here; the digit, marks and counts are set by the other calls.
        if (!paused) {
            moveCount++;
        }
    }

    /**
     * Marks with FLASH every unit of (x, y) that now holds 1..9 once each, and sets pending when
     * there is one.
     */
    void markCompletedUnits(int x, int y) {
        // Old FLASH marks go first, so only units completed by this move flash, and pending ends
        // false when none was.
        clearPending();
        // Unit numbers as in unitCell: row y, column 9 + x, box 18 + box index. For (4, 7): 7, 13
        // and 18 + 6 + 1 = 25.
        int[] units = { y, 9 + x, 18 + y / 3 * 3 + x / 3 };
        for (int u = 0; u < 3; u++) {
            int seen = 0;
            for (int i = 0; i < 9; i++) {
                int k = unitCell(units[u], i);
                // Bit v per digit seen; an empty cell sets bit 0.
                seen |= 1 << values[k % 9][k / 9];
            }
            // 0x3fe is bits 1..9 with bit 0 clear. Nine cells setting all nine bits means every
            // digit appears exactly once and no cell is empty.
            if (seen == 0x3fe) {
                for (int i = 0; i < 9; i++) {
                    int k = unitCell(units[u], i);
                    cellMarks[k % 9][k / 9] |= FLASH;
                }
                pending = true;
            }
        }
    }

    /** Recomputes emptyCells and errorCount. */
    void recount() {
        // Every cell of a repeat is counted. One digit seen by two peers makes three conflicting
        // cells.
        emptyCells = 0;
        errorCount = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (values[x][y] == 0) {
                    emptyCells++;
                } else if (isConflict(x, y)) {
                    errorCount++;
                }
            }
        }
    }

    boolean hasEmptyCells() {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (values[x][y] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** How many cells hold digit d. */
    int countValue(int d) {
        int count = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (values[x][y] == d) {
                    count++;
                }
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- notes

    short getNoteValue(int x, int y, int slot) {
        return notes[x][y][slot];
    }

    void setNoteValue(int x, int y, int slot, int v) {
        notes[x][y][slot] = (byte) v;
    }

    boolean hasNotes(int x, int y) {
        byte[] slots = notes[x][y];
        return slots[0] != 0 || slots[1] != 0 || slots[2] != 0 || slots[3] != 0;
    }

    void clearNotes(int x, int y) {
        for (int slot = 0; slot < 4; slot++) {
            notes[x][y][slot] = 0;
        }
    }

    // ---------------------------------------------------------------- hints and checks

    /** Digits 1..9 that no other cell of the row, column or box holds, ascending. */
    short[] getCandidates(int x, int y) {
        // The cell's own digit is ignored, so a filled cell lists its own digit when no peer holds
        // it.
        int free = freeDigits(x, y);
        short[] list = new short[bitCount(free)];
        int n = 0;
        for (int d = 1; d <= 9; d++) {
            if ((free & (1 << d)) != 0) {
                list[n++] = (short) d;
            }
        }
        return list;
    }

    /**
     * Fills the empty cell with the fewest candidates from the solution, marks it revealed and
     * keeps it in revealX/revealY (-1 when no empty cell has a known solution).
     */
    void revealCell() {
        int best = -1;
        // 10 is above the nine possible candidates, so the first qualifying cell always wins. Only
        // strictly fewer replaces it, so ties keep the lowest cell number; a cell with 0
        // candidates wins at once.
        int bestCount = 10;
        for (int k = 0; k < 81; k++) {
            int x = k % 9;
            int y = k / 9;
            // Only cells with a known solution qualify, so on a blank board before a finished
            // check nothing is revealed.
            if (values[x][y] == 0 && solution[x][y] != 0) {
                int count = bitCount(freeDigits(x, y));
                if (count < bestCount) {
                    best = k;
                    bestCount = count;
                }
            }
        }
        if (best < 0) {
            revealX = -1;
            revealY = -1;
            return;
        }
        revealX = best % 9;
        revealY = best / 9;
        values[revealX][revealY] = solution[revealX][revealY];
        cellMarks[revealX][revealY] |= REVEALED;
        clearNotes(revealX, revealY);
        // FLASH and completed units are not updated here.
        recount();
    }

    /**
     * One slice of the check: counts the solutions of the digits now on the board (up to two),
     * at most STEPS_PER_CALL search steps per call. Returns true when done; checkResult is then
     * 0 (none, or the digits already conflict), 1 (unique) or 2 (several). When one exists, the
     * first solution found is stored in solution[][]; values are not changed.
     */
    boolean checkStep() {
        // 0 starts a new search; any other value resumes it. After a finished check depth is -1,
        // so further calls return true without work until checkProgress is reset.
        if (checkProgress == 0) {
            startCheck();
        }
        for (int n = 0; n < STEPS_PER_CALL && depth >= 0; n++) {
            checkProgress++;
            searchStep();
        }
        return depth < 0;
    }

    private void startCheck() {
        checkProgress = 1;
        checkResult = 0;
        solutions = 0;
        // Fresh arrays for each check; endCheck drops grid when done.
        grid = new int[81];
        rowUsed = new int[9];
        colUsed = new int[9];
        boxUsed = new int[9];
        // At most one stack entry per empty cell, so 81 entries are enough.
        stackCell = new int[81];
        stackTodo = new int[81];
        depth = 0;
        choose = true;
        for (int k = 0; k < 81; k++) {
            int v = values[k % 9][k / 9];
            if (v != 0) {
                // Givens or entries that already repeat end the check at once with checkResult 0
                // and no search.
                if ((usedAt(k) & (1 << v)) != 0) {
                    depth = -1;
                    return;
                }
                place(k, v);
            }
        }
    }

    /** One search step: choose the next empty cell, or try the next digit of the last choice. */
    private void searchStep() {
        if (choose) {
            int best = -1;
            int bestFree = 0;
            int bestCount = 10;
            // Stops at the first cell with no digit left (count 0). That dead end is pushed at
            // once and popped, so the search backtracks.
            for (int k = 0; k < 81 && bestCount > 0; k++) {
                if (grid[k] == 0) {
                    // Bits 1..9 not yet used by the cell's row, column or box.
                    int free = ~usedAt(k) & 0x3fe;
                    int count = bitCount(free);
                    if (count < bestCount) {
                        best = k;
                        bestFree = free;
                        bestCount = count;
                    }
                }
            }
            choose = false;
            if (best < 0) {
                // Every cell is filled: one more solution.
                solutions++;
                // Only the first solution found is copied into solution[][].
                if (solutions == 1) {
                    for (int k = 0; k < 81; k++) {
                        solution[k % 9][k / 9] = (byte) grid[k];
                    }
                }
                // A second solution ends the search with checkResult 2. After the first, choose
                // stays false, so the next step backtracks and tries further digits.
                if (solutions == 2) {
                    endCheck();
                }
                return;
            }
            stackCell[depth] = best;
            stackTodo[depth] = bestFree;
            depth++;
            return;
        }
        // Stack empty: every branch is explored, so checkResult becomes 0 or 1.
        if (depth == 0) {
            endCheck();
            return;
        }
        int k = stackCell[depth - 1];
        // Undo the digit tried on this cell last time before trying the next one.
        if (grid[k] != 0) {
            unplace(k);
        }
        int todo = stackTodo[depth - 1];
        // All digits tried: pop, so the cell below on the stack gets its next digit on the
        // following step.
        if (todo == 0) {
            depth--;
            return;
        }
        int bit = todo & -todo;
        stackTodo[depth - 1] = todo & ~bit;
        int d = 0;
        while ((1 << d) != bit) {
            d++;
        }
        place(k, d);
        // After placing a digit, the next step chooses the following cell.
        choose = true;
    }

    private void endCheck() {
        checkResult = solutions;
        depth = -1;
        // Only grid is released; the other arrays are replaced on the next start.
        grid = null;
    }

    private int usedAt(int k) {
        int x = k % 9;
        int y = k / 9;
        // Box index is row-major over the 3x3 bands. For x = 4, y = 7: 6 + 1 = 7.
        return rowUsed[y] | colUsed[x] | boxUsed[y / 3 * 3 + x / 3];
    }

    private void place(int k, int d) {
        int x = k % 9;
        int y = k / 9;
        grid[k] = d;
        rowUsed[y] |= 1 << d;
        colUsed[x] |= 1 << d;
        boxUsed[y / 3 * 3 + x / 3] |= 1 << d;
    }

    private void unplace(int k) {
        int x = k % 9;
        int y = k / 9;
        // The mask must be built before grid[k] is zeroed, since it needs the placed digit.
        int bit = ~(1 << grid[k]);
        grid[k] = 0;
        rowUsed[y] &= bit;
        colUsed[x] &= bit;
        boxUsed[y / 3 * 3 + x / 3] &= bit;
    }

    // ---------------------------------------------------------------- versus CPU

    /** Empty cells in the row of (x, y). */
    int emptyInRow(int x, int y) {
        return emptyInUnit(y);
    }

    /** Empty cells in the column of (x, y). */
    int emptyInColumn(int x, int y) {
        return emptyInUnit(9 + x);
    }

    /** Empty cells in the box of (x, y). */
    int emptyInBox(int x, int y) {
        return emptyInUnit(18 + y / 3 * 3 + x / 3);
    }

    /** Technique 1, last empty cell of a row, column or box: its cell number, or -1. */
    int findLastEmptyInUnit() {
        for (int u = 0; u < 27; u++) {
            // Units are scanned in order (rows, then columns, then boxes); the first one with a
            // single empty cell wins.
            if (emptyInUnit(u) == 1) {
                for (int i = 0; i < 9; i++) {
                    int k = unitCell(u, i);
                    if (values[k % 9][k / 9] == 0) {
                        return k;
                    }
                }
            }
        }
        return -1;
    }

    /** Technique 2, an empty cell with only one candidate: its cell number, or -1. */
    int findNakedSingle() {
        for (int k = 0; k < 81; k++) {
            int x = k % 9;
            int y = k / 9;
            // Cells with no candidate left are skipped as well as cells with several.
            if (values[x][y] == 0 && bitCount(freeDigits(x, y)) == 1) {
                return k;
            }
        }
        return -1;
    }

    /** Technique 3, a digit with only one place in a box: its cell number, or -1. */
    int findHiddenSingleInBox() {
        return findHiddenSingle(18);
    }

    /** Technique 4, a digit with only one place in a row: its cell number, or -1. */
    int findHiddenSingleInRow() {
        return findHiddenSingle(0);
    }

    /** Technique 5, a digit with only one place in a column: its cell number, or -1. */
    int findHiddenSingleInColumn() {
        return findHiddenSingle(9);
    }

    /** A random empty cell: its cell number, or -1 when the board is full. */
    int findFallbackCell() {
        return randomEmptyCell(false);
    }

    /** Searches units first..first+8 for a digit that fits exactly one empty cell. */
    private int findHiddenSingle(int first) {
        for (int u = first; u < first + 9; u++) {
            for (int d = 1; d <= 9; d++) {
                int found = -1;
                int count = 0;
                // count 2 means "not single" and ends the scan of this unit early.
                for (int i = 0; i < 9 && count < 2; i++) {
                    int k = unitCell(u, i);
                    int x = k % 9;
                    int y = k / 9;
                    // The digit is already placed in the unit, so it has no hidden single there.
                    if (values[x][y] == d) {
                        count = 2;
                    } else if (values[x][y] == 0 && (freeDigits(x, y) & (1 << d)) != 0) {
                        found = k;
                        count++;
                    }
                }
                // A digit with no possible cell (count 0) yields nothing.
                if (count == 1) {
                    return found;
                }
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Cell number of the i-th cell of a unit: units 0..8 are rows, 9..17 columns, 18..26 boxes
     * (left to right, top to bottom).
     */
    private static int unitCell(int unit, int i) {
        if (unit < 9) {
            return unit * 9 + i;
        }
        if (unit < 18) {
            // One cell per row: unit 12 (column 3), i = 2 gives 2 * 9 + 3 = 21.
            return i * 9 + unit - 9;
        }
        int box = unit - 18;
        // Unit 25 is box 7. With i = 4: (6 + 1) * 9 + 3 + 1 = 67, which is cell (4, 7).
        return (box / 3 * 3 + i / 3) * 9 + box % 3 * 3 + i % 3;
    }

    private int emptyInUnit(int unit) {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            int k = unitCell(unit, i);
            if (values[k % 9][k / 9] == 0) {
                count++;
            }
        }
        return count;
    }

    /** Bit d set for each digit d that no other cell of the row, column or box of (x, y) holds. */
    private int freeDigits(int x, int y) {
        int used = 0;
        for (int i = 0; i < 9; i++) {
            if (i != x) {
                // Empty peers set bit 0, which the final mask drops.
                used |= 1 << values[i][y];
            }
            if (i != y) {
                used |= 1 << values[x][i];
            }
            int bx = x / 3 * 3 + i % 3;
            int by = y / 3 * 3 + i / 3;
            if (bx != x || by != y) {
                used |= 1 << values[bx][by];
            }
        }
        // Example: used bits 0, 1, 2 and 9 (an empty peer and digits 1, 2, 9) leave free digits
        // 3..8.
        return ~used & 0x3fe;
    }

    /** A random empty cell (with a known solution if asked): its cell number, or -1. */
    private int randomEmptyCell(boolean needSolution) {
        // Two passes, count then take the pick-th match, so every eligible cell is equally likely.
        int count = 0;
        for (int k = 0; k < 81; k++) {
            if (values[k % 9][k / 9] == 0 && (!needSolution || solution[k % 9][k / 9] != 0)) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        // nextInt gives 0..count-1, so the second pass returns before reaching the end while the
        // board is unchanged.
        int pick = random.nextInt(count);
        for (int k = 0; k < 81; k++) {
            if (values[k % 9][k / 9] == 0 && (!needSolution || solution[k % 9][k / 9] != 0)) {
                if (pick == 0) {
                    return k;
                }
                pick--;
            }
        }
        return -1;
    }

    private static int bitCount(int bits) {
        int count = 0;
        while (bits != 0) {
            // Clears the lowest set bit, so the loop runs once per set bit: 0b10100 becomes
            // 0b10000, then 0.
            bits &= bits - 1;
            count++;
        }
        return count;
    }
}
