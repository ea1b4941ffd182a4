/*
 * Each test walks a menu path with the shared helpers. main counts DOWN presses to a main item; go
 * presses a key some number of times, then FIRE, and waits for the page number in mode; back
 * presses BACK and waits for the page. page also waits for screen 6, so the slide screen 27
 * between pages must have ended. The @Before check and each test's closing back presses keep the
 * main page as the starting point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus of screen 6 as a player browses them with keys: pages through the slide screen 27
 * and back, wrap-around, hidden items, locked items, the portal box, help, about, achievements
 * and history. Every test starts and ends on the main page.
 */
public class MenuTest {

    /**
     * FIVE is the '5' key, which selects like FIRE on these pages.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7, FIVE = 53;

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(MidletRun.toMainMenu());
    }

    @Before
    public void onMainPage() throws Exception {
        assertTrue(MidletRun.waitForScreen(6, 8000));
        assertTrue(MidletRun.waitFor("mode", 0, 8000));
    }

    /** Moves down to main item `index` (1 classic ... 9 exit) and selects it with `select`. */
    static void main(int index, int select) throws Exception {
        // Counts DOWN presses over the nine shown items modulo 9: from item 7 to item 3 it takes
        // (3 - 7 + 9) % 9 = 5 presses, and from 9 to 1 it takes one press that wraps.
        MidletRun.pick(DOWN, (index - MidletRun.getInt("menuSelection") + 9) % 9, select);
    }

    static void page(int page) throws Exception {
        assertTrue("page " + page, MidletRun.waitFor("mode", page, 8000));
        assertTrue(MidletRun.waitForScreen(6, 8000));
    }

    /** Presses `key` `times` times, selects with fire and waits for `page`. */
    static void go(int key, int times, int page) throws Exception {
        MidletRun.pick(key, times, FIRE);
        page(page);
    }

    static void back(int page) throws Exception {
        MidletRun.press(BACK);
        page(page);
    }

    @Test
    public void pagesSlideInAndBackRestoresTheItem() throws Exception {
        main(3, FIVE);
        assertTrue("slide", MidletRun.waitForScreen(27, 1000));
        page(18);
        assertEquals(0, MidletRun.getInt("menuSelection"));
        MidletRun.press(BACK);
        assertTrue(MidletRun.waitForScreen(27, 500));
        Thread.sleep(300);
        assertEquals("the backward slide lasts", 27, MidletRun.getInt("screenId"));
        page(0);
        assertEquals(3, MidletRun.getInt("menuSelection"));
    }

    @Test
    public void mainPageWrapsAroundAndSkipsTheHiddenCareerItem() throws Exception {
        // UP serves as the select key here: from item 1 it wraps to 9. '8' then moves down past
        // hidden item 0 to item 1, and '2' moves back up to 9.
        main(1, UP);
        assertEquals("up from the first shown item wraps to exit", 9, MidletRun.getInt("menuSelection"));
        MidletRun.press(56);
        assertEquals("down ('8') wraps past hidden item 0", 1, MidletRun.getInt("menuSelection"));
        MidletRun.press(50);
        assertEquals(9, MidletRun.getInt("menuSelection"));
    }

    @Test
    public void lockedItemShowsItsNoticeAndStays() throws Exception {
        main(3, FIRE);
        page(18);
        go(DOWN, 2, 3);
        go(DOWN, 2, 11);
        // Page 11's item two steps down is locked. It shows notice 217 with choice 1, ignores
        // BACK, and '5' closes it while page 11 stays.
        MidletRun.pick(DOWN, 2, FIRE);
        assertTrue("notice", MidletRun.waitFor("popupTextId", 217, 2000));
        assertEquals(1, MidletRun.getInt("popupChoice"));
        MidletRun.press(BACK);
        assertEquals("back does not close it", 217, MidletRun.getInt("popupTextId"));
        MidletRun.press(FIVE);
        assertTrue(MidletRun.waitFor("popupChoice", -1, 2000));
        Thread.sleep(500);
        assertEquals(11, MidletRun.getInt("mode"));
        assertEquals(6, MidletRun.getInt("screenId"));
        back(3);
        back(18);
        back(0);
    }

    @Test
    public void portalItemShowsTheMessageBoxUntilClosed() throws Exception {
        main(4, FIRE);
        assertTrue(MidletRun.waitForScreen(13, 2000));
        // The portal item sets a static message in DeviceInfo, read here through the MIDlet's
        // class loader.
        assertNotNull(MidletRun.field(MidletRun.loader.loadClass("DeviceInfo"), "message").get(null));
        MidletRun.press(FIRE);
        page(0);
        assertEquals(4, MidletRun.getInt("menuSelection"));
    }

    @Test
    public void helpAndAboutPageWithinTheirRangeAndStartAtTheirFirstPage() throws Exception {
        main(7, FIRE);
        assertTrue(MidletRun.waitForScreen(17, 2000));
        // Six RIGHT presses from page 0 stop at help page 5 instead of wrapping, so LEFT gives 4;
        // wrapping would have given 5. Reopening help starts again at page 0.
        MidletRun.pick(RIGHT, 6, LEFT);
        assertEquals("help has pages 0..5", 4, MidletRun.getInt("helpPage"));
        back(0);
        assertEquals(7, MidletRun.getInt("menuSelection"));
        main(7, FIRE);
        assertTrue(MidletRun.waitForScreen(17, 2000));
        assertEquals(0, MidletRun.getInt("helpPage"));
        back(0);
        main(8, FIRE);
        assertTrue(MidletRun.waitForScreen(18, 2000));
        // Seventeen RIGHT presses stop at about page 16, and the closing '6' leaves it there.
        MidletRun.pick(RIGHT, 17, 54);
        assertEquals("about has pages 0..16", 16, MidletRun.getInt("helpPage"));
        back(0);
        assertEquals(8, MidletRun.getInt("menuSelection"));
    }

    @Test
    public void achievementsListWrapsAndGoesBackToOptions() throws Exception {
        main(5, FIRE);
        page(2);
        go(DOWN, 1, 16);
        // UP from the first achievement wraps to the last, index 13, so the list holds 14 entries.
        // BACK then returns to page 2 with item 1 still highlighted.
        MidletRun.press(UP);
        assertEquals("14 achievements", 13, MidletRun.getInt("menuSelection"));
        back(2);
        assertEquals(1, MidletRun.getInt("menuSelection"));
        back(0);
    }

    @Test
    public void historySelectFinishesTheGraphAndBackStaysOnItsPage() throws Exception {
        main(3, FIRE);
        page(18);
        go(UP, 0, 1);
        go(UP, 1, 22);
        // '5' takes the history graph straight to its full reveal of 420. BACK then returns to
        // page 1 with item 3 highlighted, and the page is still 1 after 800 ms.
        MidletRun.press(FIVE);
        assertTrue("graph shown whole", MidletRun.waitFor("graphReveal", 420, 2000));
        back(1);
        assertEquals(3, MidletRun.getInt("menuSelection"));
        Thread.sleep(800);
        assertEquals(1, MidletRun.getInt("mode"));
        back(18);
        back(0);
    }
}
