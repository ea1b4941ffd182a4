/*
 * Opens page 14 through ModeRun.menu(2, 1, 0), presses -4 and FIRE, and loads a board at
 * difficulty 1. play() waits for dialog 15 and fires past it into sub-state 4. The clock counts
 * down from 120000 ms, and solving a board brings dialog 15 again with solvedCount 1 and the clock
 * back near 120000. A clock set to 300 ms runs out into dialog 17 at 0, and -7 returns to the main
 * menu in mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 3: options on page 14, boards against the clock, the time-out dialog 17. */
public class TimeChallengeTest {

    private static void play() throws Exception {
        ModeRun.until(() -> ModeRun.dialog() == 15);
        MidletRun.press(-5);
        ModeRun.untilInt("subState", 4);
    }

    @Test
    public void boardsAreSolvedAgainstTheClockUntilItRunsOut() throws Exception {
        ModeRun.menu(2, 1, 0);
        assertEquals(14, MidletRun.getInt("mode"));
        MidletRun.press(-4);
        MidletRun.press(-5);
        ModeRun.load();
        play();
        assertEquals(1, MidletRun.getInt("difficulty"));
        Thread.sleep(1000);
        // Below 119500 after a one-second sleep shows that elapsedMillis falls from 120000 instead
        // of rising.
        assertTrue(MidletRun.field(MidletRun.game, "elapsedMillis").getLong(null) < 119500L);
        ModeRun.solveAllBut(1);
        ModeRun.type(ModeRun.open()[0], 0);
        play();
        assertEquals(1, MidletRun.getInt("solvedCount"));
        assertEquals(120000L, MidletRun.field(MidletRun.game, "elapsedMillis").getLong(null), 1000L);
        // Set-up shortcut: the clock is put near its end instead of waiting for it.
        MidletRun.field(MidletRun.game, "elapsedMillis").setLong(null, 300L);
        ModeRun.until(() -> ModeRun.dialog() == 17);
        assertEquals(0L, MidletRun.field(MidletRun.game, "elapsedMillis").getLong(null));
        MidletRun.press(-7);
        ModeRun.untilInt("screenId", 6);
        assertEquals(0, MidletRun.getInt("mode"));
    }
}
