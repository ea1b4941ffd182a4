import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career mode (screen 15, career state `careerScene`), one career played on through the tests in
 * name order: new career, save and continue, a stage won, the last stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    private static final int FIRE = -5, RSK = -7, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(MidletRun.toMainMenu());
    }

    private static int state() throws Exception {
        return MidletRun.getInt("careerScene");
    }

    private static byte[] record() throws Exception {
        // With false the store must already exist; record 1 holds the whole save.
        RecordStore store = RecordStore.openRecordStore("PlatinumSudoku2", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Writes the five section-4 bytes (1731..1735) into the stored record. */
    private static void storeSection4(int... bytes) throws Exception {
        // Read-modify-write of record 1; only bytes 1731..1735 change.
        byte[] data = record();
        for (int i = 0; i < 5; i++) {
            data[1731 + i] = (byte) bytes[i];
        }
        RecordStore store = RecordStore.openRecordStore("PlatinumSudoku2", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    private static byte[] section4() throws Exception {
        // The end index is exclusive: bytes 1731..1735.
        return Arrays.copyOfRange(record(), 1731, 1736);
    }

    private static int call(Object board, String name, int x, int y) throws Exception {
        // Looks up a two-int method by name. Only used for methods that return int, since the
        // result is cast to Integer.
        Method m = board.getClass().getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(board, x, y);
    }

    /**
     * Plays the versus match with the solution digits, each turn on the empty cell with the fewest
     * empty neighbours, up to its result dialog; returns the balance, above 0 when won.
     */
    private static Field playVersusMatch() throws Exception {
        assertTrue("versus match", MidletRun.pressUntil(FIRE, "screenId", 8));
        assertEquals(4, MidletRun.getInt("gameMode"));
        Object board = MidletRun.get("board");
        Method open = board.getClass().getDeclaredMethod("hasEmptyCells");
        open.setAccessible(true);
        while ((Boolean) open.invoke(board)) {
            // Moves are made only in subState 4 with turnPhase 0; otherwise wait 50 ms and look
            // again.
            if (MidletRun.getInt("subState") != 4 || MidletRun.getInt("turnPhase") != 0) {
                Thread.sleep(50);
                continue;
            }
            int best = 0;
            // fewest starts at 10, above the nine empty cells a unit can have.
            for (int k = 0, fewest = 10; k < 81; k++) {
                int x = k % 9, y = k / 9;
                // The smallest of the three unit counts. It is computed for filled cells too, but
                // only empty ones are chosen.
                int n = Math.min(call(board, "emptyInRow", x, y), Math.min(call(board, "emptyInColumn", x, y), call(board, "emptyInBox", x, y)));
                if (call(board, "getValue", x, y) == 0 && n < fewest) {
                    fewest = n;
                    best = k;
                }
            }
            while (MidletRun.getInt("cursorCellX") != best % 9 || MidletRun.getInt("cursorCellY") != best / 9) {
                MidletRun.press(MidletRun.getInt("cursorCellY") != best / 9 ? -2 : RIGHT);
            }
            // 48 + d is the MIDP key code of the digit key d (KEY_NUM0 is 48).
            MidletRun.press(48 + call(board, "getSolution", best % 9, best / 9));
        }
        assertTrue("result dialog", MidletRun.pressUntil(FIRE, "screenId", 20));
        // Returns the static field itself so callers can both read and overwrite the balance.
        return MidletRun.field(board.getClass(), "progress");
    }

    /** Plays versus matches until one is won (a lost one is offered again), back to the career. */
    private static void winVersusMatch() throws Exception {
        // Up to four matches; a lost one is started again from screen 7.
        for (int tries = 0; tries < 4; tries++) {
            // A balance above 0 means the player finished ahead of the CPU.
            boolean won = playVersusMatch().getInt(null) > 0;
            MidletRun.press(FIRE);
            assertTrue("back in the career", MidletRun.waitForScreen(15, 15000));
            if (won) {
                return;
            }
            assertTrue(MidletRun.pressUntil(FIRE, "screenId", 7));
        }
        fail("versus match not won");
    }

    /** A career saved with these section-4 bytes, read back as at start-up, continued to its next game. */
    private static void continueSavedCareer(int... bytes) throws Exception {
        storeSection4(bytes);
        MidletRun.call("loadExtras", new Class<?>[0]);
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(15, 15000));
        assertTrue(MidletRun.pressUntil(FIRE, "screenId", 7));
    }

    @Test
    public void career1_newCareerChoosesAvatarThenTutorialThenMap() throws Exception {
        MidletRun.press(-2);
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(15, 15000));
        assertEquals(0, state());
        MidletRun.press(RIGHT);
        assertEquals(1, MidletRun.getInt("characterIndex"));
        assertTrue("first message", MidletRun.pressUntil(FIRE, "careerScene", 5));
        assertTrue("first tutorial", MidletRun.pressUntil(FIRE, "screenId", 8));
        assertEquals(6, MidletRun.getInt("gameMode"));
        assertEquals(1, MidletRun.getInt("tutorialTopic"));
        // left through the pause menu, a continued career offers the first tutorial again
        MidletRun.press(-6);
        assertTrue(MidletRun.waitForScreen(16, 10000));
        assertTrue(MidletRun.pressUntil(-2, "menuSelection", 3));
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(20, 10000));
        MidletRun.press(-6);
        assertTrue(MidletRun.waitForScreen(6, 10000));
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(15, 15000));
        assertTrue(MidletRun.waitFor("careerScene", 5, 8000));
        assertTrue(MidletRun.pressUntil(FIRE, "screenId", 8));
        // the tutorial's skip key ends it as its last step does
        assertTrue(MidletRun.pressUntil(RSK, "screenId", 15));
        assertTrue("stage map", MidletRun.pressUntil(FIRE, "careerScene", 4));
        byte[] data = record();
        // Byte 4 follows characterIndex, which was set to 1 by the RIGHT press above.
        assertEquals("tutorial done", 0, data[1]);
        assertEquals("avatar", 1, data[4]);
        // over a saved career a new one asks first, then starts without the tutorial
        MidletRun.press(RSK);
        assertTrue(MidletRun.waitForScreen(6, 10000));
        MidletRun.press(-2);
        MidletRun.press(-2);
        MidletRun.press(FIRE);
        assertTrue("asks first", MidletRun.waitFor("popupChoice", 1, 8000));
        MidletRun.press(-1);
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(15, 15000));
        assertEquals(0, state());
        assertTrue(MidletRun.pressUntil(FIRE, "careerScene", 4));
        assertEquals(15, MidletRun.getInt("screenId"));
    }

    @Test
    public void career2_saveAndLeaveThenContinueResumesTheStoredStage() throws Exception {
        MidletRun.pressUntil(FIRE, "careerScene", 4);
        MidletRun.press(RSK);
        assertTrue(MidletRun.waitForScreen(6, 10000));
        // Byte 4 is the unlocked stage count, matching unlockedStages in the later tests.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1}, section4());
        assertEquals("continue item", 0, MidletRun.getInt("menuSelection"));
        // both parts of stage 0 done in an earlier session: the stage resumes at its versus part
        storeSection4(1, 0, 6, 1, 1);
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(15, 15000));
        assertEquals(4, state());
        assertTrue(MidletRun.pressUntil(FIRE, "screenId", 7));
        assertEquals(6, MidletRun.getInt("stageProgress"));
        assertEquals("versus tutorial", 2, MidletRun.getInt("tutorialTopic"));
    }

    @Test
    public void career3_wonStageUnlocksTheNextOnTheMap() throws Exception {
        assertTrue(MidletRun.pressUntil(FIRE, "screenId", 8));
        assertTrue(MidletRun.pressUntil(RSK, "screenId", 15));
        assertTrue(MidletRun.pressUntil(FIRE, "screenId", 7));
        assertEquals(4, MidletRun.getInt("gameMode"));
        winVersusMatch();
        assertTrue(MidletRun.pressUntil(FIRE, "careerScene", 4));
        // Section byte 4 moves with this count, from 1 to 2.
        assertEquals(2, MidletRun.getInt("unlockedStages"));
        // the next stage starts from its first part
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2}, section4());
        // The second RIGHT does not pass the last unlocked stage.
        MidletRun.press(RIGHT);
        MidletRun.press(RIGHT);
        assertEquals("last unlocked stage", 1, MidletRun.getInt("careerStage"));
        MidletRun.press(LEFT);
        assertEquals(0, MidletRun.getInt("careerStage"));
        MidletRun.press(RIGHT);
        assertTrue(MidletRun.pressUntil(FIRE, "careerScene", 10));
        assertTrue(MidletRun.pressUntil(RSK, "careerScene", 4));
        MidletRun.press(RSK);
        assertTrue(MidletRun.waitForScreen(6, 10000));
    }

    @Test
    public void career4_wonTimeChallengeStageReturnsToTheCareer() throws Exception {
        // a career saved at stage 1, whose first part is five boards against the clock
        continueSavedCareer(1, 1, 0, 0, 2);
        assertEquals(3, MidletRun.getInt("gameMode"));
        ModeRun.load();
        for (int board = 0; board < 5; board++) {
            ModeRun.until(() -> ModeRun.dialog() == 15);
            MidletRun.press(FIRE);
            ModeRun.untilInt("subState", 4);
            // Every cell but one is solved, so each board ends on the player's own entry.
            ModeRun.solveAllBut(1);
            ModeRun.type(ModeRun.open()[0], 0);
        }
        ModeRun.until(() -> ModeRun.dialog() == 6);
        MidletRun.press(FIRE);
        assertTrue("back in the career", MidletRun.waitForScreen(15, 15000));
        // Byte 2 went from 0 to 5, one per board won.
        assertArrayEquals(new byte[] {1, 1, 5, 0, 2}, section4());
    }

    @Test
    public void career5_lastStageWonEndsTheCareer() throws Exception {
        // a career saved at its last stage
        continueSavedCareer(1, 5, 3, 0, 6);
        assertEquals(5, MidletRun.getInt("careerStage"));
        // the last opponent (CPU level 6) wins most even matches: the match counts as won
        Field balance = playVersusMatch();
        // At least 1 makes the match count as won whatever the CPU did; a larger lead is kept.
        balance.setInt(null, Math.max(1, balance.getInt(null)));
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(15, 15000));
        assertEquals(6, MidletRun.getInt("unlockedStages"));
        // Asked through the game's class loader; the ending leads to screen 13 on touch devices
        // and screen 6 otherwise.
        Method isTouch = MidletRun.loader.loadClass("DeviceInfo").getDeclaredMethod("isTouchDevice");
        isTouch.setAccessible(true);
        boolean touch = (Boolean) isTouch.invoke(null);
        assertTrue("ending, then the main menu", MidletRun.pressUntil(FIRE, "screenId", touch ? 13 : 6));
        assertEquals(6, section4()[4]);
    }
}
