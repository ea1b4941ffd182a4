/*
 * Exercises the rules of modes 1, 3, 4 and 6 with the game's own loop paused, so each frame is one
 * updateKeys plus one updateScene run by the test. start() sets the mode fields, runs the board
 * loader until loadProgress reaches 100, and presses FIRE; key() sends a press and a release with
 * one frame after each. check() drives the empty-grid check through dialog 9 and reads its
 * message, its result and the screen it returns to. The paused flag is set once before all tests
 * and cleared after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the other play modes add, run frame by frame: the game's own loop is paused and the
 * test runs the frames (update and draw of the current screen), so a draw fault shows here.
 */
public class PlayModeRulesTest {

    private static final Class<?>[] NONE = {};
    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void pauseOnTheMenu() throws Exception {
        assertTrue(MidletRun.toMainMenu());
        MidletRun.set("paused", true);
        Thread.sleep(200);
    }

    @AfterClass
    public static void resume() throws Exception {
        MidletRun.set("paused", false);
    }

    /**
     * The condition is tested before every frame, so a condition that already holds runs no frame;
     * past 500 frames the assertion fails. refreshScreen is cleared before each update.
     */
    private static void frames(ModeRun.Check until) throws Exception {
        for (int i = 0; !until.ok(); i++) {
            assertTrue("frames", i < 500);
            MidletRun.call("updateKeys", NONE);
            MidletRun.set("refreshScreen", false);
            MidletRun.call("updateScene", NONE);
        }
    }

    /**
     * The first test sees 1 and fails, which leaves 0; the second sees 0 and succeeds, so exactly
     * one frame runs.
     */
    private static void frame() throws Exception {
        int[] left = {1};
        frames(() -> left[0]-- == 0);
    }

    private static void key(int code) throws Exception {
        MidletRun.call("keyPressed", INT, code);
        frame();
        MidletRun.call("keyReleased", INT, code);
        frame();
    }

    /** As the menus start a mode: its number, then the board loader (screen 7) and fire. */
    private static void start(int mode) throws Exception {
        // inGame false and difficulty 0 are set with the mode, before beginLoading(7, 0) starts
        // the board loader.
        MidletRun.set("gameMode", mode);
        MidletRun.set("inGame", false);
        MidletRun.set("difficulty", 0);
        MidletRun.call("beginLoading", new Class<?>[] {int.class, int.class}, 7, 0);
        frames(() -> MidletRun.getInt("loadProgress") == 100);
        key(-5);
    }

    /**
     * Cells are indexed [column][row] with k = row * 9 + column, and digits past the given ones
     * become 0; so grid(5, 5) puts 5 at (0, 0) and (1, 0) and clears the rest. ModeRun.recount
     * then runs on the new values.
     */
    private static void grid(int... digits) throws Exception {
        byte[][] values = ModeRun.cells("values");
        for (int k = 0; k < 81; k++) {
            values[k % 9][k / 9] = (byte) (k < digits.length ? digits[k] : 0);
        }
        ModeRun.recount();
    }

    private static void check(int dialog10Message, int result, int thenSubState) throws Exception {
        // Key code 42 opens dialog 9; FIRE confirms it, and frames run until the static checkDone
        // becomes true. Only then are dialogConfig[3] and the board's checkResult read.
        key(42);
        assertEquals(9, ModeRun.dialog());
        key(-5);
        frames(() -> MidletRun.field(MidletRun.game, "checkDone").getBoolean(null));
        assertEquals(dialog10Message, ((int[]) MidletRun.get("dialogConfig"))[3]);
        assertEquals(result, ((Integer) ModeRun.boardField("checkResult")).intValue());
        key(-5);
        assertEquals(8, MidletRun.getInt("screenId"));
        assertEquals(thenSubState, MidletRun.getInt("subState"));
    }

    @Test
    public void theEmptyGridCheckEndsPlayOnlyForASolvableGrid() throws Exception {
        start(1);
        key(-5);
        // Conflicting digits: message 72 at once, play goes on.
        grid(5, 5);
        check(72, 0, 4);
        // No digit repeats, yet cell (8, 0) has no digit left: no solution, play goes on.
        grid(1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9);
        check(1, 0, 4);
        // Record 1 of pack 6 gives the 81 givens of a real puzzle; checking it gives result 1 and
        // leaves sub-state 8 instead of 4.
        MidletRun.call("openResourcePack", new Class<?>[] {String.class}, "/6");
        byte[] puzzle = (byte[]) MidletRun.call("readRecord", INT, 1);
        MidletRun.call("closeResource", NONE);
        int[] givens = new int[81];
        for (int k = 0; k < 81; k++) {
            givens[k] = puzzle[k];
        }
        grid(givens);
        check(1, 1, 8);
    }

    @Test
    public void aTimeChallengeRunOutWithNothingSolvedShowsItsPageAndRestarts() throws Exception {
        start(3);
        key(-5);
        frames(() -> MidletRun.getInt("subState") == 4);
        // Setting elapsedMillis to 0 runs the clock out at once. Dialog 17 shows, and one more
        // frame plus FIRE lead to dialog 15 with the clock back at 60000.
        MidletRun.field(MidletRun.game, "elapsedMillis").setLong(null, 0L);
        frames(() -> ModeRun.dialog() == 17);
        frame();
        key(-5);
        assertEquals(15, ModeRun.dialog());
        assertEquals(0, MidletRun.getInt("solvedCount"));
        assertEquals(60000L, MidletRun.field(MidletRun.game, "elapsedMillis").getLong(null));
    }

    @Test
    public void versusMissesAndTimeOutsPassTheTurnAndALostMatchReplays() throws Exception {
        start(4);
        frames(() -> MidletRun.getInt("subState") == 4);
        // The key sent is one above the solution digit, with 9 wrapping to 1 (solution 4 sends 53,
        // solution 9 sends 49). This miss leaves the cell at 0 and progress at 0, and passes the
        // turn (turnPhase 1).
        int k = ModeRun.open()[0];
        MidletRun.set("cursorCellX", k % 9);
        MidletRun.set("cursorCellY", k / 9);
        key(48 + ModeRun.cells("solution")[k % 9][k / 9] % 9 + 1);
        frames(() -> MidletRun.getInt("turnPhase") == 1);
        assertEquals(0, ModeRun.cells("values")[k % 9][k / 9]);
        assertEquals(0, ModeRun.progress().getInt(null));
        frames(() -> MidletRun.getInt("turnPhase") == 0 && MidletRun.getInt("subState") == 4);
        // A single frame with 31001 ms elapsed passes the turn to the computer and restarts the
        // clock below 1000.
        MidletRun.field(MidletRun.game, "elapsedMillis").setLong(null, 31001L);
        frame();
        assertEquals(1, MidletRun.getInt("turnPhase"));
        assertTrue(MidletRun.field(MidletRun.game, "elapsedMillis").getLong(null) < 1000L);
        frames(() -> MidletRun.getInt("turnPhase") == 0 && MidletRun.getInt("subState") == 4);
        // The last cell goes to the player, but the computer leads: the match is lost.
        ModeRun.solveAllBut(1);
        // Progress -2 before the player's last right digit ends at -1: the computer still leads
        // when the board fills.
        ModeRun.progress().setInt(null, -2);
        k = ModeRun.open()[0];
        MidletRun.set("cursorCellX", k % 9);
        MidletRun.set("cursorCellY", k / 9);
        key(48 + ModeRun.cells("solution")[k % 9][k / 9]);
        frames(() -> MidletRun.getInt("subState") == 8);
        assertEquals(-1, ModeRun.progress().getInt(null));
        // FIRE is pressed up to 200 times to reach dialog 6. One more press leaves screen 8 in
        // sub-state 9.
        for (int i = 0; i < 200 && ModeRun.dialog() != 6; i++) {
            key(-5);
        }
        key(-5);
        assertEquals(8, MidletRun.getInt("screenId"));
        assertEquals(9, MidletRun.getInt("subState"));
    }

    @Test
    public void aDigitStepsATutorialMoveBackAndTheRightSoftKeyTurnsTopicOneIntoAGame() throws Exception {
        // Script position 322 and two redoStep calls put topic 1 at its step in sub-state 4. Key
        // 49 then steps back to message 117 at position 331 in sub-state 50. Key -7 turns the
        // tutorial into a mode 0 game in sub-state 4.
        MidletRun.set("tutorialTopic", 1);
        start(6);
        // Topic 1's message 117 (the cursor goes to cell 40), then its step: move it to cell 0.
        MidletRun.set("scriptPos", 322);
        MidletRun.call("redoStep", NONE);
        MidletRun.call("redoStep", NONE);
        assertEquals(4, MidletRun.getInt("subState"));
        key(49);
        assertEquals(117, MidletRun.getInt("actionValue"));
        assertEquals(331, MidletRun.getInt("scriptPos"));
        assertEquals(50, MidletRun.getInt("subState"));
        key(-7);
        assertEquals(0, MidletRun.getInt("gameMode"));
        assertEquals(4, MidletRun.getInt("subState"));
    }
}
