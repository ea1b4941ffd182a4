/*
 * Plays mode 1 from its start dialog 8. One digit is typed in, '*' asks for a check through dialog
 * 9, and FIRE confirms it. Once checkDone is set, dialog 10 reports checkResult 2, and the run
 * then leads through subState 8 and dialog 7 back to main page 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 1: a grid the player fills in, checked by '*' (dialogs 9 and 10). */
public class EmptyGridTest {

    @Test
    public void aCheckedGridWithSeveralSolutionsEndsInPlayAgain() throws Exception {
        ModeRun.play(2, 0, 1);
        ModeRun.until(() -> ModeRun.dialog() == 8);
        MidletRun.press(-5);
        ModeRun.untilInt("screenId", 8);
        assertEquals(1, MidletRun.getInt("gameMode"));
        // values[1][1], read below, is cell 1 * 9 + 1 = 10, the first argument here.
        ModeRun.type(10, 5);
        ModeRun.untilInt("subState", 4);
        MidletRun.press(42);
        assertEquals(9, ModeRun.dialog());
        MidletRun.press(-5);
        ModeRun.until(() -> MidletRun.field(MidletRun.game, "checkDone").getBoolean(null));
        assertEquals(10, ModeRun.dialog());
        assertEquals(2, ((Integer) ModeRun.boardField("checkResult")).intValue());
        MidletRun.press(-5);
        ModeRun.untilInt("subState", 8);
        assertEquals(5, ModeRun.cells("values")[1][1]);
        MidletRun.press(-5);
        ModeRun.until(() -> ModeRun.dialog() == 7);
        MidletRun.press(-7);
        ModeRun.untilInt("screenId", 6);
        assertEquals(0, MidletRun.getInt("mode"));
    }
}
