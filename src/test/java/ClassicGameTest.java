/*
 * Plays one classic game with real key presses on the running MIDlet, then checks GameScreen
 * fields, the current Board and the stored save record after each step. The helpers build on
 * MidletRun: press waits out board animations, choose walks a menu highlight, moveTo steers the
 * cursor, and enterDigit combines emptyCell, moveTo and the solution grid. Cells are numbered k =
 * y * 9 + x, but the board arrays are indexed [x][y], so cell 10 is values[1][1]. All tests share
 * one game, which is why their name order is fixed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The classic game through its screens, one job per test, in order on one MIDlet: each test
 * starts where the previous one left (a game on screen 8, or the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicGameTest {

    /** Board states that end by themselves: entry, placed digit, hint reveal, intro, cursor. */
    private static final List<Integer> MOVING = Arrays.asList(0, 2, 6, 9, 10);

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(MidletRun.toMainMenu());
    }

    private static int get(String name) throws Exception {
        return MidletRun.getInt(name);
    }

    /** Key presses; on the board each waits out the entry, cursor and hint animations. */
    private static void press(int... keys) throws Exception {
        for (int key : keys) {
            MidletRun.press(key);
            // Polls at most 200 times 20 ms, about 4 seconds, and only while screen 8 shows a
            // subState listed in MOVING; on any other screen the key returns at once.
            for (int i = 0; i < 200 && get("screenId") == 8 && MOVING.contains(get("subState")); i++) {
                Thread.sleep(20);
            }
        }
    }

    /** Moves the highlight of the menu (or pause menu) page to `index` and selects it. */
    private static void choose(int index) throws Exception {
        // Takes at most 12 steps: DOWN (-2) while the highlight is above index and UP (-1) while
        // it is below. FIRE (-5) then selects wherever the highlight stopped.
        for (int i = 0; i < 12 && get("menuSelection") != index; i++) {
            press(get("menuSelection") < index ? -2 : -1);
        }
        press(-5);
    }

    private static void waitFor(String name, int value) throws Exception {
        assertTrue(name + " " + value, MidletRun.waitFor(name, value, 8000));
    }

    /** From the main menu: classic, the difficulty, the loader; true when the intro opened. */
    private static void newGame(int difficulty) throws Exception {
        // Main item 1 opens page 4, whose item `difficulty` starts the loader screen 7; FIRE is
        // pressed only once loadStep reaches 6.
        choose(1);
        waitFor("mode", 4);
        waitFor("screenId", 6);
        choose(difficulty);
        waitFor("screenId", 7);
        waitFor("loadStep", 6);
        press(-5);
    }

    private static byte[][] cells(String name) throws Exception {
        return (byte[][]) MidletRun.board(name);
    }

    private static byte[] notes(int x, int y) throws Exception {
        return ((byte[][][]) MidletRun.board("notes"))[x][y].clone();
    }

    /** The first empty cell from cell `from` on, row by row, as y * 9 + x. */
    private static int emptyCell(int from) throws Exception {
        int k = from;
        // Needs an empty cell at or after `from`; otherwise k runs past 80 and the array index
        // fails. With cells 0 to 2 filled, from 0 gives 3.
        while (cells("values")[k % 9][k / 9] != 0) {
            k++;
        }
        return k;
    }

    /** Arrow keys until the cursor is on cell k. */
    private static void moveTo(int k) throws Exception {
        for (int i = 0; i < 9 && get("cursorCellY") != k / 9; i++) {
            // Moves to the row first, at most 9 presses, then to the column with RIGHT (-4) or
            // LEFT (-3); for k = 30 the target is row 3, column 3.
            press(get("cursorCellY") < k / 9 ? -2 : -1);
        }
        for (int i = 0; i < 9 && get("cursorCellX") != k % 9; i++) {
            press(get("cursorCellX") < k % 9 ? -4 : -3);
        }
        assertEquals("cursor", k, get("cursorCellY") * 9 + get("cursorCellX"));
    }

    /** Writes the right digit into the first empty cell with the keys; returns the cell. */
    private static int enterDigit() throws Exception {
        int k = emptyCell(0);
        moveTo(k);
        // Keys 48 to 57 are the characters '0' to '9', so a solution of 7 is typed as key 55.
        press(48 + solution(k));
        assertEquals(solution(k), value(k));
        return k;
    }

    /** Pause, main menu, confirm: back on the main menu. */
    private static void quitToMenu() throws Exception {
        press(-6);
        waitFor("screenId", 16);
        choose(3);
        waitFor("screenId", 20);
        press(-6);
        waitFor("screenId", 6);
    }

    private static int solution(int k) throws Exception {
        return cells("solution")[k % 9][k / 9];
    }

    private static int value(int k) throws Exception {
        return cells("values")[k % 9][k / 9];
    }

    @Test
    public void a_firstClassicGameOpensTheTutorialLaterOnesAPuzzleOfTheDifficulty() throws Exception {
        newGame(0);
        waitFor("screenId", 8);
        assertEquals("tutorial", 6, get("gameMode"));
        assertEquals("topic", 1, get("tutorialTopic"));
        quitToMenu();
        // the end of the tutorial clears the first-play flag (script command 22)
        MidletRun.set("firstPlay", false);
        // With firstPlay cleared, the same path gives a difficulty 2 puzzle behind intro dialog 0.
        newGame(2);
        waitFor("screenId", 20);
        assertEquals("intro dialog", 0, ((int[]) MidletRun.get("dialogConfig"))[0]);
        press(-5);
        waitFor("screenId", 8);
        waitFor("subState", 4);
        assertEquals(0, get("gameMode"));
        assertEquals(2, get("difficulty"));
        assertEquals(40, get("coins"));
        MidletRun.call("openResourcePack", new Class<?>[] {String.class}, "/6");
        byte[] record = (byte[]) MidletRun.call("readRecord", new Class<?>[] {int.class}, 3);
        // Each puzzle takes 162 bytes of record 3: 81 givens, then 81 solution digits, both in
        // cell order. For puzzleIndex 3 the givens start at byte 486 and the solution at byte 567.
        int at = 162 * get("puzzleIndex");
        for (int k = 0; k < 81; k++) {
            assertEquals(record[at + k], value(k));
            assertEquals(record[at + 81 + k], solution(k));
        }
    }

    @Test
    public void b_playMovesEntersErasesNotesAndUndoes() throws Exception {
        press(-4, -2);
        assertEquals(1, get("cursorCellX"));
        assertEquals(1, get("cursorCellY"));
        int k = enterDigit();
        press(48);
        waitFor("subState", 4);
        assertEquals("erased", 0, value(k));
        // Key -7 undoes the erase; pressed again, it takes that undo back, which leaves the cell
        // empty.
        press(-7);
        assertEquals("undo", solution(k), value(k));
        press(-7);
        assertEquals("redo", 0, value(k));
        // '#' switches to notes entry (subState 1), and '3' and '5' fill the first two of the
        // cell's four note slots.
        press(35, 51, 53);
        assertEquals(1, get("subState"));
        assertArrayEquals(new byte[] {3, 5, 0, 0}, notes(k % 9, k / 9));
        // '0' clears the slot under the highlight (2, empty) and steps back, then clears slot 1
        press(48, 48, 35);
        assertArrayEquals(new byte[] {3, 0, 0, 0}, notes(k % 9, k / 9));
        assertEquals(4, get("subState"));
    }

    @Test
    public void c_hintShopSellsATextACellAndTheDigitCounts() throws Exception {
        int given = 0;
        while (value(given) == 0) {
            given++;
        }
        moveTo(given);
        // '*' opens the hint shop and FIRE buys item 0; on a given cell the purchase is refused
        // through screen 20 and the coins stay at 40.
        press(42, -5);
        assertEquals("refused on a given", 20, get("screenId"));
        assertEquals(40, get("coins"));
        press(-7);
        waitFor("screenId", 8);
        moveTo(emptyCell(0));
        press(42, -5);
        waitFor("subState", 5);
        // Item 0 costs 2 coins and shows a text in subState 5, which up to three BACK presses
        // close.
        assertEquals(38, get("coins"));
        for (int i = 0; i < 3 && get("subState") == 5; i++) {
            press(-7);
        }
        assertEquals(4, get("subState"));
        int empty = (Integer) MidletRun.board("emptyCells");
        // Item 1 costs 4 coins (38 to 34), writes the solution into one cell named by revealX and
        // revealY, and lowers emptyCells by one.
        press(42, -2, -5);
        waitFor("subState", 4);
        assertEquals(34, get("coins"));
        assertEquals(empty - 1, MidletRun.board("emptyCells"));
        int x = (Integer) MidletRun.board("revealX");
        int y = (Integer) MidletRun.board("revealY");
        assertEquals(solution(y * 9 + x), value(y * 9 + x));
        press(42, -2, -2, -5);
        waitFor("subState", 17);
        press(-5);
        waitFor("subState", 4);
    }

    @Test
    public void d_pauseMenuRestartsShowsAppearanceAndHelpAndResumes() throws Exception {
        int k = enterDigit();
        press(-6);
        waitFor("screenId", 16);
        assertEquals(5, get("mode"));
        // Pause item 1 opens page 21. Its item 0 asks with choice 1 preset, and UP then FIRE picks
        // choice 0, which restarts the puzzle and clears undoState.
        choose(1);
        waitFor("mode", 21);
        choose(0);
        waitFor("popupChoice", 1);
        press(-1, -5);
        waitFor("popupChoice", -1);
        assertEquals("restarted", 0, value(k));
        assertEquals(0, get("undoState"));
        // Item 1 of page 21 opens screen 17, and BACK returns to page 21. Item 2 of page 5 opens
        // screen 28, and BACK returns to page 5.
        choose(1);
        waitFor("screenId", 17);
        press(-7);
        waitFor("screenId", 16);
        assertEquals(21, get("mode"));
        press(-7);
        waitFor("mode", 5);
        choose(2);
        waitFor("screenId", 28);
        press(-7);
        waitFor("screenId", 16);
        assertEquals("back to the pause menu", 5, get("mode"));
        choose(0);
        waitFor("screenId", 8);
    }

    @Test
    public void e_hostSuspendSavesTheGameAndShowsItPaused() throws Exception {
        int k = enterDigit();
        // hideNotify must both save and pause. Byte 245 flags a game to continue, and each cell's
        // value sits at 248 + 4 * (x * 9 + y), which is byte 288 for k = 10.
        MidletRun.call("hideNotify", new Class<?>[0]);
        byte[] saved = MidletRun.saveRecord();
        assertEquals("a game to continue", 1, saved[245]);
        assertEquals(solution(k), saved[248 + 4 * (k % 9 * 9 + k / 9)]);
        assertEquals(16, get("screenId"));
        // Twice over, each showNotify must clear paused and each hideNotify must set it again; the
        // sleep gives the loop time to resume.
        for (int i = 0; i < 2; i++) {
            MidletRun.call("showNotify", new Class<?>[0]);
            Thread.sleep(200);
            assertFalse("every resume runs frames again", (Boolean) MidletRun.get("paused"));
            MidletRun.call("hideNotify", new Class<?>[0]);
            assertTrue((Boolean) MidletRun.get("paused"));
        }
        MidletRun.call("showNotify", new Class<?>[0]);
        assertEquals(16, get("screenId"));
        press(-7);
        waitFor("screenId", 8);
    }

    @Test
    public void f_mainMenuSavesTheGameAndThePopupResumesIt() throws Exception {
        int k = emptyCell(0);
        moveTo(k);
        // '#', '2', '#' puts note 2 in the empty cell and leaves notes entry.
        press(35, 50, 35);
        byte[][] values = cells("values");
        byte[][] marks = cells("cellMarks");
        byte[] note = notes(k % 9, k / 9);
        int coins = get("coins");
        quitToMenu();
        assertEquals("a game to continue", 1, MidletRun.saveRecord()[245]);
        // Drops the milliseconds: 73450 ms gives 73, so the restored timer must read at least
        // 73000.
        long seconds = (Long) MidletRun.get("elapsedMillis") / 1000;
        choose(1);
        waitFor("popupChoice", 0);
        press(-5);
        waitFor("screenId", 7);
        waitFor("loadStep", 6);
        press(-5);
        waitFor("screenId", 8);
        assertEquals(4, get("subState"));
        assertTrue(Arrays.deepEquals(values, cells("values")));
        assertTrue(Arrays.deepEquals(marks, cells("cellMarks")));
        assertArrayEquals(note, notes(k % 9, k / 9));
        assertEquals(coins, get("coins"));
        assertTrue((Long) MidletRun.get("elapsedMillis") >= seconds * 1000);
    }

    @Test
    public void g_solvedPuzzleShowsAchievementResultRanksAndPlaysAgain() throws Exception {
        // Nine wins written straight into the game's own array make this win the tenth, which the
        // achievement and save checks below expect.
        int difficulty = get("difficulty");
        ((int[]) MidletRun.get("classicWins"))[difficulty] = 9;
        int last = emptyCell(0);
        byte[][] values = cells("values");
        // Writes the solution into every empty cell after `last` through the board's own array, so
        // typing `last` completes the grid; the cells before it are already filled.
        for (int k = last + 1; k < 81; k++) {
            if (values[k % 9][k / 9] == 0) {
                values[k % 9][k / 9] = (byte) solution(k);
            }
        }
        moveTo(last);
        press(48 + solution(last));
        waitFor("subState", 8);
        // the end animations run before a key goes on
        for (int i = 0; i < 20 && get("subState") == 8; i++) {
            press(-5);
        }
        assertEquals(16, get("subState"));
        assertEquals("achievement page", 1, ((int[]) MidletRun.get("achievementLevels"))[difficulty]);
        press(-5);
        waitFor("screenId", 20);
        assertEquals("result", 6, ((int[]) MidletRun.get("dialogConfig"))[0]);
        Thread.sleep(200);
        assertEquals(100, get("completionPercent"));
        assertTrue(get("rating") > 0);
        press(-5);
        waitFor("screenId", 20);
        assertEquals("rank graph", 18, ((int[]) MidletRun.get("dialogConfig"))[0]);
        for (int i = 0; i < 3 && ((int[]) MidletRun.get("dialogConfig"))[0] == 18; i++) {
            press(-5);
        }
        assertEquals("play again?", 7, ((int[]) MidletRun.get("dialogConfig"))[0]);
        byte[] saved = MidletRun.saveRecord();
        assertEquals("nothing to continue", 0, saved[245]);
        // The win count is stored at 77 + 4 * difficulty + 3, which is byte 88 for difficulty 2,
        // and it must hold 10.
        assertEquals(10, saved[77 + 4 * difficulty + 3]);
        assertTrue("time rank in the history", saved[193] > 0);
        // FIRE on the play-again dialog starts a new puzzle behind intro dialog 0.
        press(-5);
        waitFor("screenId", 20);
        assertEquals("a new puzzle's intro", 0, ((int[]) MidletRun.get("dialogConfig"))[0]);
        assertEquals(0, get("gameMode"));
    }
}
