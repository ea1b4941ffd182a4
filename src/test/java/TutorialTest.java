import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 6: a tutorial topic played step by step (sub-state 50) back to its menu page 15. */
public class TutorialTest {

    @Test
    public void fireWalksTopicTwoToItsEndIncludingItsTimedSteps() throws Exception {
        ModeRun.play(2, 0, 0, 1);
        ModeRun.untilInt("screenId", 8);
        assertEquals(6, MidletRun.getInt("gameMode2"));
        assertEquals(2, MidletRun.getInt("gameState"));
        for (int i = 0; i < 100 && MidletRun.getInt("screenId") == 8; i++) {
            MidletRun.press(-5);
        }
        ModeRun.until(() -> MidletRun.getInt("screenId") == 6 && MidletRun.getInt("mode") == 15);
    }
}
