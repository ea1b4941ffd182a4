/*
 * Checks the sound and reset-data items on options page 2 and the board appearance screen, from
 * both the main menu and the pause menu. fresh holds the main record as it is right after start,
 * and the reset test compares against it. The tests run in name order, and each one returns to a
 * known menu page before the next begins.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options page 2 (sound, reset data) and board appearance (screens 29 and 28, record store
 * "gameset") from the main menu and from the pause menu; the pause test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /**
     * FIVE is 53, the character code of the 5 key, which the menus here use as a select key.
     */
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, BACK = -7, FIVE = 53;
    static byte[] fresh;

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(MidletRun.toMainMenu());
        // The saved record at start is the baseline that a data reset must reproduce.
        fresh = record("PlatinumSudoku2");
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void toOptions() throws Exception {
        MenuTest.main(5, FIRE);
        MenuTest.page(2);
    }

    @Test
    public void a_soundItemTurnsSoundOffAndOn() throws Exception {
        toOptions();
        Field enabled = MidletRun.field(MidletRun.loader.loadClass("SoundManager"), "enabled");
        MidletRun.press(FIVE);
        Thread.sleep(600);
        // Key 5 turns the static SoundManager.enabled flag off and FIRE turns it back on. Each
        // press is followed by a 600 ms wait.
        assertFalse(enabled.getBoolean(null));
        MidletRun.press(FIRE);
        Thread.sleep(600);
        assertTrue(enabled.getBoolean(null));
        MenuTest.back(0);
    }

    @Test
    public void b_resetDataAfterYesWritesAFreshRecord() throws Exception {
        // a played game: not the first play any more, and a best score in the record
        MidletRun.set("firstPlay", false);
        // Changing firstPlay and game7Best and saving section 1 makes the record differ from
        // fresh, so the reset has something to undo.
        MidletRun.set("game7Best", 9);
        MidletRun.call("saveSection", new Class<?>[] {int.class}, 1);
        assertFalse(java.util.Arrays.equals(fresh, record("PlatinumSudoku2")));
        toOptions();
        MidletRun.pick(DOWN, 2, FIVE);
        assertTrue("popup", MidletRun.waitFor("popupTextId", 56, 2000));
        // This answers popup 56, and the test waits for popupChoice to become -1.
        MidletRun.pick(-1, 1, FIVE);
        assertTrue(MidletRun.waitFor("popupChoice", -1, 2000));
        byte[] expected = fresh.clone();
        expected[2] = 1; // the reset also sets the career flag bonus2, which a first start leaves clear
        assertArrayEquals(expected, record("PlatinumSudoku2"));
        assertEquals(0, MidletRun.getInt("game7Best"));
        MenuTest.back(0);
    }

    @Test
    public void c_appearanceSavesToGamesetAndCancelRestores() throws Exception {
        MenuTest.main(6, FIRE);
        assertTrue(MidletRun.waitForScreen(28, 10000));
        MidletRun.press(RIGHT);
        MidletRun.pick(DOWN, 1, LEFT);
        MidletRun.press(FIVE);
        MenuTest.page(0);
        assertEquals(6, MidletRun.getInt("menuSelection"));
        // The appearance change was RIGHT on the first row and LEFT on the second, saved with 5,
        // which gives gameset {1, 5, 0}.
        assertArrayEquals(new byte[] {1, 5, 0}, record("gameset"));
        MenuTest.main(6, FIRE);
        assertTrue(MidletRun.waitForScreen(28, 10000));
        MidletRun.press(RIGHT);
        // A RIGHT change left with BACK restores themeChoices to the saved {1, 5, 0} and leaves
        // gameset unchanged.
        MidletRun.press(BACK);
        MenuTest.page(0);
        assertArrayEquals(new int[] {1, 5, 0}, (int[]) MidletRun.get("themeChoices"));
        assertArrayEquals(new byte[] {1, 5, 0}, record("gameset"));
    }

    @Test
    public void d_appearanceFromThePauseMenuGoesBackToIt() throws Exception {
        MenuTest.main(1, FIRE);
        MenuTest.page(4);
        MidletRun.press(FIRE);
        assertTrue(MidletRun.waitForScreen(7, 8000));
        assertTrue(MidletRun.waitFor("loadStep", 6, 10000));
        MidletRun.press(FIVE);
        assertTrue(MidletRun.waitForScreen(8, 10000));
        MidletRun.press(LSK);
        assertTrue(MidletRun.waitForScreen(16, 8000));
        MidletRun.pick(DOWN, 2, FIVE);
        assertTrue(MidletRun.waitForScreen(28, 8000));
        MidletRun.press(BACK);
        assertTrue(MidletRun.waitForScreen(16, 8000));
        // The board is left and entered again through the pause menu, and mode stays 5.
        assertEquals(5, MidletRun.getInt("mode"));
    }
}
