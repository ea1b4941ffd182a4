/*
 * Creates a puzzle in mode 2, saves it in a slot, then plays it, and finally fills every slot and
 * reuses one. A stock puzzle from resource pack "/6" is written straight into the board except for
 * its last given, which is typed in through the keys. The test then checks the saved record's
 * layout: a flag byte at 916 followed by 162 puzzle bytes. After that it plays the saved puzzle to
 * the end, marks all slots taken, and follows the create path through both confirmation popups
 * into slot 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Mode 2: a puzzle entered in a free slot, validated and saved (record section 3), then played. */
public class MyPuzzlesTest {

    @Test
    public void aValidatedPuzzleIsSavedInItsSlotAndPlayedFromIt() throws Exception {
        // Each number is the count of DOWN presses before FIRE on one menu page, followed by the
        // board loader.
        ModeRun.play(2, 0, 2, 0);
        ModeRun.until(() -> ModeRun.dialog() == 11);
        MidletRun.press(-5);
        ModeRun.untilInt("screenId", 8);
        // The player's grid: a puzzle of the game's own, its last given typed in below.
        MidletRun.call("openResourcePack", new Class<?>[] {String.class}, "/6");
        // Record 1 is cut or padded to 162 bytes. The loop below finds last, the highest of the
        // first 81 cells that holds a given.
        byte[] puzzle = Arrays.copyOf((byte[]) MidletRun.call("readRecord", new Class<?>[] {int.class}, 1), 162);
        MidletRun.call("closeResource", new Class<?>[0]);
        int last = 80;
        while (puzzle[last] == 0) {
            last--;
        }
        for (int k = 0; k < last; k++) {
            ModeRun.cells("values")[k % 9][k / 9] = puzzle[k];
        }
        ModeRun.recount();
        ModeRun.type(last, puzzle[last]);
        ModeRun.untilInt("subState", 4);
        // Key code 42 is the star key, which opens dialog 12 for validation.
        MidletRun.press(42);
        assertEquals(12, ModeRun.dialog());
        MidletRun.press(-5);
        ModeRun.until(() -> MidletRun.field(MidletRun.game, "checkDone").getBoolean(null));
        // checkResult 1 after the check means the puzzle was accepted.
        assertEquals(1, ((Integer) ModeRun.boardField("checkResult")).intValue());
        MidletRun.press(-5);
        ModeRun.until(() -> MidletRun.getInt("screenId") == 6 && MidletRun.getInt("mode") == 7);
        RecordStore store = RecordStore.openRecordStore("PlatinumSudoku2", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The slot's flag is set to 1 and followed by the 162 puzzle bytes. The next slot's flag,
        // at 916 + 163, is still 0.
        assertEquals(1, record[916]);
        assertArrayEquals(puzzle, Arrays.copyOfRange(record, 917, 917 + 162));
        assertEquals(0, record[916 + 163]);

        MidletRun.press(-2);
        MidletRun.press(-5);
        ModeRun.until(() -> MidletRun.getInt("screenId") == 6 && MidletRun.getInt("mode") == 9);
        MidletRun.press(-5);
        ModeRun.load();
        ModeRun.until(() -> ModeRun.dialog() == 11);
        MidletRun.press(-5);
        ModeRun.untilInt("subState", 4);
        assertEquals(1, ModeRun.cells("fixedCells")[last % 9][last / 9]);
        // All open cells but one are filled directly, then the last one is typed so the game's own
        // completion runs.
        ModeRun.solveAllBut(1);
        ModeRun.type(ModeRun.open()[0], 0);
        ModeRun.untilInt("subState", 8);
        // FIRE is pressed, up to 20 times, until dialog 6 appears.
        for (int i = 0; i < 20 && ModeRun.dialog() != 6; i++) {
            MidletRun.press(-5);
        }
        MidletRun.press(-5);
        ModeRun.until(() -> MidletRun.getInt("screenId") == 6 && MidletRun.getInt("mode") == 7);

        // Set-up shortcut: the other four slots are taken too. Create then asks (popup 110) and
        // leads to the slot list, where a taken slot asks again (popup 64) before it is reused.
        Arrays.fill((byte[]) MidletRun.get("enabledItems"), (byte) 1);
        for (int downs : new int[] {0, 2}) {
            for (int i = 0; i < downs; i++) {
                MidletRun.press(-2);
            }
            MidletRun.press(-5);
            // For each popup, the test waits for popupChoice 1, then presses UP and FIRE.
            ModeRun.until(() -> MidletRun.getInt("popupChoice") == 1);
            MidletRun.press(-1);
            MidletRun.press(-5);
            ModeRun.until(() -> MidletRun.getInt("screenId") != 6 || MidletRun.getInt("mode") == 8);
            ModeRun.until(() -> MidletRun.getInt("screenId") != 27);
        }
        ModeRun.load();
        ModeRun.until(() -> ModeRun.dialog() == 11);
        assertEquals(0, MidletRun.getInt("subMode"));
        // Slot 2 is the one chosen from the list, with 0 DOWN presses for the first popup and 2
        // for the second.
        assertEquals(2, MidletRun.getInt("selectedSlot"));
    }
}
