/*
 * Starts a game with ModeRun.play(2, 2, 2, 0) in mode 4. The player's right digit raises progress
 * to 1 and passes the turn to the computer. After ModeRun.solveAllBut(1), the player's last right
 * digit fills the board in sub-state 8 with positive progress. FIRE is then pressed up to dialog
 * 6, once more to dialog 7, and -7 returns to screen 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 4: turns against the computer, the winner by Board.progress. */
public class VersusTest {

    /**
     * The player may type only when turnPhase is 0 and the sub-state is 4.
     */
    private static void playersTurn() throws Exception {
        ModeRun.until(() -> MidletRun.getInt("turnPhase") == 0 && MidletRun.getInt("subState") == 4);
    }

    @Test
    public void turnsAlternateUntilTheBoardIsFullAndTheLeaderWins() throws Exception {
        ModeRun.play(2, 2, 2, 0);
        ModeRun.untilInt("screenId", 8);
        assertEquals(4, MidletRun.getInt("gameMode"));
        playersTurn();
        ModeRun.type(ModeRun.open()[0], 0);
        ModeRun.untilInt("turnPhase", 1);
        assertEquals(1, ModeRun.progress().getInt(null));
        playersTurn();
        ModeRun.solveAllBut(1);
        ModeRun.type(ModeRun.open()[0], 0);
        ModeRun.untilInt("subState", 8);
        assertTrue(ModeRun.progress().getInt(null) > 0);
        // At most 20 presses are sent to reach dialog 6, then one more leads on to dialog 7.
        for (int i = 0; i < 20 && ModeRun.dialog() != 6; i++) {
            MidletRun.press(-5);
        }
        MidletRun.press(-5);
        ModeRun.until(() -> ModeRun.dialog() == 7);
        MidletRun.press(-7);
        ModeRun.untilInt("screenId", 6);
    }
}
