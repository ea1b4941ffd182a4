import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Menu paths, the board and the keys of the play modes, over MidletRun. */
final class ModeRun {

    /** From a fresh start to the main menu, then down-presses + fire on each page in turn. */
    static void menu(int... rows) throws Exception {
        assertTrue("main menu", MidletRun.toMainMenu());
        for (int downs : rows) {
            // The page the presses start on, to tell when fire has moved to another page.
            int page = MidletRun.getInt("mode");
            for (int i = 0; i < downs; i++) {
                MidletRun.press(-2);
            }
            MidletRun.press(-5);
            // Done once the screen is neither menu screen 6 nor 27, or is 6 on a different page.
            until(() -> MidletRun.getInt("screenId") != 6 && MidletRun.getInt("screenId") != 27
                    || MidletRun.getInt("screenId") == 6 && MidletRun.getInt("mode") != page);
        }
    }

    /** A mode's menu path, then its board loader. */
    static void play(int... rows) throws Exception {
        menu(rows);
        load();
    }

    /** The board loader (screen 7): fire once it is full. */
    static void load() throws Exception {
        // Fire only works once the loader shows 100.
        until(() -> MidletRun.getInt("screenId") == 7 && MidletRun.getInt("loadProgress") == 100);
        MidletRun.press(-5);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(Check check) throws Exception {
        // Polls every 20 ms and fails the test after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void untilInt(String field, int value) throws Exception {
        until(() -> MidletRun.getInt(field) == value);
    }

    static int dialog() throws Exception {
        // -1 when no dialog (screen 20) is shown.
        return MidletRun.getInt("screenId") == 20 ? ((int[]) MidletRun.get("dialogConfig"))[0] : -1;
    }

    static Object boardField(String name) throws Exception {
        Object board = MidletRun.get("board");
        return MidletRun.field(board.getClass(), name).get(board);
    }

    static byte[][] cells(String name) throws Exception {
        return (byte[][]) boardField(name);
    }

    static Field progress() throws Exception {
        return MidletRun.field(MidletRun.loader.loadClass("Board"), "progress");
    }

    static void recount() throws Exception {
        Object board = MidletRun.get("board");
        // Run after any direct cell write, so the board's counts match its cells.
        Method m = board.getClass().getDeclaredMethod("recount");
        m.setAccessible(true);
        m.invoke(board);
    }

    /** The open empty cells, row by row, as y * 9 + x. */
    static int[] open() throws Exception {
        byte[][] values = cells("values");
        byte[][] marks = cells("cellMarks");
        int[] list = new int[81];
        int n = 0;
        for (int k = 0; k < 81; k++) {
            // Cells are indexed [x][y]: k = 20 is x 2, y 2. An open cell has value 0 and mark bit
            // 8 set.
            if (values[k % 9][k / 9] == 0 && (marks[k % 9][k / 9] & 8) != 0) {
                list[n++] = k;
            }
        }
        return java.util.Arrays.copyOf(list, n);
    }

    /** Set-up shortcut: writes the solution into all open cells but the last `left`. */
    static void solveAllBut(int left) throws Exception {
        int[] open = open();
        // With left 1 exactly one open cell remains for the keys.
        for (int i = 0; i < open.length - left; i++) {
            int k = open[i];
            cells("values")[k % 9][k / 9] = cells("solution")[k % 9][k / 9];
        }
        recount();
    }

    /** Arrows to cell k (x = k % 9, y = k / 9), then digit d (its solution when d is 0). */
    static void type(int k, int d) throws Exception {
        while (MidletRun.getInt("cursorCellX") != k % 9) {
            // RIGHT when the cursor is left of x, LEFT otherwise; below, DOWN when it is above y.
            MidletRun.press(MidletRun.getInt("cursorCellX") < k % 9 ? -4 : -3);
        }
        while (MidletRun.getInt("cursorCellY") != k / 9) {
            MidletRun.press(MidletRun.getInt("cursorCellY") < k / 9 ? -2 : -1);
        }
        // Digits are only taken in sub-state 4.
        untilInt("subState", 4);
        MidletRun.press(48 + (d != 0 ? d : cells("solution")[k % 9][k / 9]));
    }
}
