/*
 * Starts the MIDlet and waits for the sound question on screen 12, by which time record 1 of the
 * game's record store already holds 1736 bytes. Key -6 there leads to the title on screen 10 with
 * SoundManager.enabled set. FIRE then leads to the main menu on screen 6 in mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: splash, sound question, loading, title, main menu, and the fresh save record. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletRun.start();
    }

    @Test
    public void startReachesTheMainMenuAndStoresTheFreshRecord() throws Exception {
        assertTrue("sound question", MidletRun.waitForScreen(12, 15000));
        // Passing false opens the store without creating it, so the call fails unless the game has
        // already written it.
        RecordStore store = RecordStore.openRecordStore("PlatinumSudoku2", false);
        assertEquals(1736, store.getRecordSize(1));
        store.closeRecordStore();
        MidletRun.press(-6);
        assertTrue("title", MidletRun.waitForScreen(10, 15000));
        assertTrue(MidletRun.field(MidletRun.loader.loadClass("SoundManager"), "enabled").getBoolean(null));
        MidletRun.press(-5);
        assertTrue("main menu", MidletRun.waitForScreen(6, 10000));
        assertEquals(0, MidletRun.getInt("mode"));
    }
}
