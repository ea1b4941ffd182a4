/*
 * Plays the two mini-games of screen 23 by driving the running game through MidletRun, first with
 * real key presses and polling of its fields, then frame by frame with fields set directly.
 * startGame and endGame wrap a played round. gap and launch choose and fire game A's tiles, while
 * digit and answer choose and type game B's digits. newRound and newUnit reset every field a rule
 * test relies on, so nothing carries over from an earlier test. Test c starts from the menu that
 * test b's endGame leaves on screen 6, so the NAME_ASCENDING order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two mini-games on screen 23 (A: the tile launcher, B: find the missing digits) and their
 * demos, first played from the main menu as a player runs them (tests a, b, c, in this order);
 * the rule tests then run on the loaded games with the frame loop paused, one frame per call.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {

    /**
     * Parameter type lists for MidletRun.call's method lookup: no arguments, or one int.
     */
    private static final Class<?>[] NONE = {};
    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void start() throws Exception {
        assertTrue(MidletRun.toMainMenu());
    }

    /**
     * Element 0 of dialogConfig is the dialog type that the tests compare. It only means something
     * while screen 20 is shown.
     */
    private static int dialogType() throws Exception {
        return ((int[]) MidletRun.get("dialogConfig"))[0];
    }

    /** Main menu: more modes (3rd), page 18 item 9 (3rd), page 3 row `game`, difficulty 0. */
    private static void startGame(int game) throws Exception {
        MidletRun.choose(2);
        MidletRun.choose(2);
        MidletRun.choose(game);
        MidletRun.choose(0);
        // FIRE is sent only once loadStep reaches 6. An earlier press would reach the loader
        // instead of the intro dialog.
        assertTrue("loader", MidletRun.waitFor("loadStep", 6, 10000));
        MidletRun.press(-5);
        assertTrue("intro dialog", MidletRun.waitForScreen(20, 8000));
        // Game 1 (A) opens with dialog type 14 and game 0 (B) with type 19.
        assertEquals(game == 1 ? 14 : 19, dialogType());
        MidletRun.press(-5);
        assertTrue(MidletRun.waitForScreen(23, 8000));
        // 8 - game maps A (1) to gameMode 7 and B (0) to 8, matching the game7State and game8State
        // fields.
        assertEquals(8 - game, MidletRun.getInt("gameMode"));
        // The pause round trip goes from screen 23 to 16 with the left soft key and back with the
        // right soft key before any move is made.
        MidletRun.press(-6);
        assertTrue("pause", MidletRun.waitForScreen(16, 8000));
        MidletRun.press(-7);
        assertTrue("back", MidletRun.waitForScreen(23, 8000));
    }

    /** Result of a lost round, its dialog `type`, "play again?", right soft key to the menu. */
    private static void endGame(String state, int type) throws Exception {
        // A lost round ends in state 5 for game A (dialog 20) or state 8 for game B (dialog 21).
        assertTrue(MidletRun.waitFor(state, type == 20 ? 5 : 8, 8000));
        assertFalse((Boolean) MidletRun.get("allPassed"));
        Thread.sleep(300);
        MidletRun.press(-5);
        assertTrue(MidletRun.waitForScreen(20, 8000));
        assertEquals(type, dialogType());
        MidletRun.press(-5);
        // The second FIRE stays on screen 20 and only changes the dialog type, so it is checked at
        // once without waiting.
        assertEquals("play again?", 7, dialogType());
        MidletRun.press(-7);
        assertTrue("menu", MidletRun.waitForScreen(6, 8000));
    }

    /** Game A's bottom row, first open gap: column, wanted tile, and a tile no gap wants. */
    private static int[] gap() throws Exception {
        // In hiddenSlots[baseRow], a non-negative entry is the column of an open gap. The first
        // gap wants firstGapValue and the second wants secondGapValue.
        int row = MidletRun.getInt("baseRow");
        int[] slots = ((int[][]) MidletRun.get("hiddenSlots"))[row];
        int a = MidletRun.getInt("firstGapValue");
        int b = MidletRun.getInt("secondGapValue");
        // wrong is the smallest value from 1 up that neither gap wants. For example, a = 1 and b =
        // 2 give 3, and a = 2 and b = 5 give 1.
        int wrong = 1;
        while (wrong == a || wrong == b) {
            wrong++;
        }
        // When slots[0] is negative, the second gap's column and value are used.
        return slots[0] >= 0 ? new int[] {slots[0], a, wrong} : new int[] {slots[1], b, wrong};
    }

    /** Game A: UP until the launcher holds `value`, then LEFT or RIGHT held until it is at `col`, FIRE. */
    private static void launch(int col, int value) throws Exception {
        // Each UP press changes nextTile. At most nine presses are made, and the launch goes ahead
        // with whatever tile is held at the end.
        for (int i = 0; i < 9 && MidletRun.getInt("nextTile") != value; i++) {
            MidletRun.press(-1);
        }
        // The arrow key is held until launcherColumn reaches col and then released, so the
        // launcher travels any distance in one hold.
        int key = MidletRun.getInt("launcherColumn") < col ? -4 : -3;
        MidletRun.send("keyPressed", key);
        MidletRun.waitFor("launcherColumn", col, 10000);
        MidletRun.send("keyReleased", key);
        Thread.sleep(150);
        MidletRun.press(-5);
        // Waits up to 150 × 20 ms = 3 s for game7State to return to 0, the state in which the next
        // shot can be fired.
        for (int i = 0; i < 150 && MidletRun.getInt("game7State") != 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    @Test
    public void aPlaysGameAFromTheMenuToTheResult() throws Exception {
        startGame(1);
        assertEquals(3, MidletRun.getInt("rowsInPlay"));
        // Right tiles are fired, at most five times, until the first coins are earned.
        for (int i = 0; i < 5 && MidletRun.getInt("coinsEarned") == 0; i++) {
            int[] gap = gap();
            launch(gap[0], gap[1]);
        }
        assertTrue("a row cleared", MidletRun.getInt("roundScore") > 0);
        // A wrong tile in the gap takes the row and adds two: eight rows end the round.
        for (int i = 0; i < 12 && !(Boolean) MidletRun.get("levelOver"); i++) {
            int[] gap = gap();
            launch(gap[0], gap[2]);
        }
        // Passes type 20, so endGame waits for game7State to reach 5.
        endGame("game7State", 20);
    }

    /**
     * Reads a field of the front entry of patterns, using the Character class from MidletRun's
     * class loader.
     */
    private static int[] unit(String name) throws Exception {
        Object front = ((Object[]) MidletRun.get("patterns"))[0];
        Field f = MidletRun.field(MidletRun.loader.loadClass("Character"), name);
        return (int[]) f.get(front);
    }

    /** Game B: the digit the front unit misses at its current pick, or one it shows. */
    private static int digit(boolean right) throws Exception {
        // For a right digit, shown[currentPick] is used. Otherwise the first index 0..8 that is
        // neither picks[0] nor picks[1] is used: picks {0, 1} give shown[2].
        int[] picks = unit("picks");
        int[] shown = unit("shuffled");
        for (int i = 0; !right && i < 9; i++) {
            if (i != picks[0] && i != picks[1]) {
                return shown[i];
            }
        }
        return shown[MidletRun.getInt("currentPick")];
    }

    /** Game B: presses the digit key whenever a digit is asked, until `done` turns true. */
    private static void answer(boolean right, String done) throws Exception {
        // Polls for up to 300 × 100 ms = 30 s. A done of levelOver waits for that boolean to
        // become true, and any other field waits until it is non-zero.
        for (int i = 0; i < 300 && (done.equals("levelOver") ? !(Boolean) MidletRun.get(done) : MidletRun.getInt(done) == 0); i++) {
            // Keys are pressed only in game8State 0 to 2, the stages that take a digit.
            if (MidletRun.getInt("game8State") < 3) {
                // 48 + d is the character code of digit d's key.
                MidletRun.press(48 + digit(right));
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void bPlaysGameBFromTheMenuToTheResult() throws Exception {
        startGame(0);
        answer(true, "patternsSolved");
        // One right unit at stage 0 and level 0 is worth 300.
        assertEquals("stage 0 (300) + level 0 (0)", 300, MidletRun.getInt("roundScore"));
        // Wrong digits run the stages out, then each costs one of the three lives.
        answer(false, "levelOver");
        assertEquals(0, MidletRun.getInt("patternLives"));
        // Passes type 21, so endGame waits for game8State to reach 8.
        endGame("game8State", 21);
    }

    @Test
    public void cDemosStepToTheirEndAndReturnToTheTutorials() throws Exception {
        MidletRun.choose(2);
        MidletRun.choose(0);
        MidletRun.choose(0);
        assertEquals("tutorials", 15, MidletRun.getInt("mode"));
        // These arrays are indexed by game (0 is A, 1 is B): the state field, the state value the
        // demo stays in, and the number of FIRE steps the demo takes.
        String[] state = {"game7State", "game8State"};
        int[] demo = {9, 12};
        int[] steps = {5, 3};
        for (int game = 0; game < 2; game++) {
            // Row 5 (item 86) is game A's demo, row 4 (item 85) game B's.
            if (game == 1) {
                MidletRun.press(-1);
            }
            // 5 - 5 * game gives row 5 for game A and row 0, after the UP press, for game B.
            MidletRun.choose(5 - 5 * game);
            assertTrue("loader", MidletRun.waitFor("loadStep", 6, 10000));
            MidletRun.press(-5);
            assertTrue(MidletRun.waitForScreen(23, 8000));
            assertEquals(7 + game, MidletRun.getInt("gameMode"));
            // Each FIRE must advance tutorialStep by exactly one while the state holds the demo
            // value. After the last step the demo returns to the tutorials menu.
            for (int step = 0; step < steps[game]; step++) {
                assertEquals(demo[game], MidletRun.getInt(state[game]));
                assertEquals(step, MidletRun.getInt("tutorialStep"));
                MidletRun.press(-5);
                Thread.sleep(200);
            }
            assertTrue(MidletRun.waitForScreen(6, 8000));
            assertTrue(MidletRun.waitFor("mode", 15, 8000));
        }
    }

    /** Runs n frames of game A (b false) or B: keys, update, draw. */
    private static void frames(boolean b, int n) throws Exception {
        // A frame is updateKeys, then the update (runCurrentSceneLoop for B, updateGame for A),
        // then the draw, called in that order on the paused game.
        for (int i = 0; i < n; i++) {
            MidletRun.call("updateKeys", NONE);
            MidletRun.call(b ? "runCurrentSceneLoop" : "updateGame", NONE);
            MidletRun.call(b ? "drawGame8Screen" : "paintFrame", NONE);
        }
    }

    /**
     * The key is pressed and released before the frame, so that frame's updateKeys sees it.
     */
    private static void key(boolean b, int code) throws Exception {
        MidletRun.call("keyPressed", INT, code);
        MidletRun.call("keyReleased", INT, code);
        frames(b, 1);
    }

    /** Game A: launcher at the gap with its tile (or a wrong one), FIRE, frames until state 0. */
    private static void shoot(boolean right) throws Exception {
        // Instead of moving the launcher, the test writes launcherColumn and nextTile directly.
        // One frame runs before FIRE, then up to 100 more until game7State is 0.
        int[] gap = gap();
        MidletRun.set("launcherColumn", gap[0]);
        MidletRun.set("nextTile", right ? gap[1] : gap[2]);
        frames(false, 1);
        key(false, -5);
        for (int i = 0; i < 100 && MidletRun.getInt("game7State") != 0; i++) {
            frames(false, 1);
        }
    }

    /** Game A: right tiles until the bottom row is cleared (a row may have two gaps). */
    private static void clearRow() throws Exception {
        int rows = MidletRun.getInt("rowsInPlay");
        // Up to three right shots, stopping as soon as rowsInPlay drops below its starting count.
        for (int i = 0; i < 3 && MidletRun.getInt("rowsInPlay") == rows; i++) {
            shoot(true);
        }
    }

    /** Game A, three rows, clock at 0, goal 0 (time). */
    private static void newRound(int difficulty, int coins) throws Exception {
        // pauseFrames leaves frames() as the only thing that advances the game. The rows are
        // reset, then three are added.
        MidletRun.pauseFrames();
        MidletRun.set("gameMode", 7);
        MidletRun.set("difficulty", difficulty);
        MidletRun.call("resetTileRows", NONE);
        MidletRun.call("addRows", INT, 3);
        MidletRun.set("coinsEarned", coins);
        MidletRun.set("roundScore", 0);
        MidletRun.set("goalType", 0);
        MidletRun.set("elapsedMillis", 0L);
        MidletRun.set("lastRowSecond", 0);
        MidletRun.set("chainCount", 0);
        MidletRun.set("levelOver", false);
        MidletRun.set("ghostVisible", false);
        MidletRun.set("ghostActive", false);
        // State 0 is set through the game's own setter, not by writing the field.
        MidletRun.call("setGame7State", INT, 0);
    }

    @Test
    public void dHitScoresRowsCoinTierAndDifficulty() throws Exception {
        newRound(1, 3);
        clearRow();
        // Difficulty 1 with 3 coins: 200 + 100 + 100 = 400.
        assertEquals("rows 3 (200) + coins<=3 (100) + difficulty 1 (100)", 400, MidletRun.getInt("roundScore"));
        assertEquals(2, MidletRun.getInt("rowsInPlay"));
        // Raising coinsEarned before each clear moves the score into the next coin tier. Six coins
        // add 200, more than six add 300, so the totals are 400 + 450 = 850 and then 850 + 500 =
        // 1350.
        MidletRun.set("coinsEarned", 6);
        clearRow();
        assertEquals("+ rows 2 (150) + coins<=6 (200) + 100", 850, MidletRun.getInt("roundScore"));
        MidletRun.set("coinsEarned", 7);
        clearRow();
        assertEquals("+ rows 1 (100) + coins>6 (300) + 100", 1350, MidletRun.getInt("roundScore"));
    }

    @Test
    public void eWrongTileAddsRowsAndEightRowsLose() throws Exception {
        newRound(0, 0);
        // A wrong tile scores nothing. Three rows minus the one taken plus two added gives 4.
        shoot(false);
        assertEquals(0, MidletRun.getInt("roundScore"));
        assertEquals("row taken, two added", 4, MidletRun.getInt("rowsInPlay"));
        // Four more rows make eight, and 20 frames reach the lost state 5.
        MidletRun.call("addRows", INT, 4);
        frames(false, 20);
        assertEquals(5, MidletRun.getInt("game7State"));
        assertFalse((Boolean) MidletRun.get("allPassed"));
    }

    @Test
    public void fBonusIsCaughtOnlyUnderTheLauncher() throws Exception {
        // The bonus is placed at bonusX = 28 + 3 × 36 + 12 = 148, over column 3, since columns sit
        // at 28 + 36 × col. Only a launcher in column 3 catches it: three coins and all three rows
        // gone, against no coins and three rows in column 2.
        for (int col = 2; col <= 3; col++) {
            newRound(0, 0);
            MidletRun.call("setGame7State", INT, 8);
            MidletRun.set("ghostVisible", true);
            MidletRun.set("hintCells", new int[] {7, 3});
            MidletRun.set("bonusX", 28 + 3 * 36 + 12);
            MidletRun.set("bonusY", 450);
            MidletRun.set("launcherColumn", col);
            frames(false, 45);
            assertEquals(0, MidletRun.getInt("game7State"));
            assertEquals("coins", col == 3 ? 3 : 0, MidletRun.getInt("coinsEarned"));
            assertEquals("rows", col == 3 ? 0 : 3, MidletRun.getInt("rowsInPlay"));
        }
    }

    @Test
    public void fLauncherMovesOneColumnOnAShortPressEitherWay() throws Exception {
        // LEFT (-3) takes the launcher from column 4 to 3, and RIGHT (-4) takes it to 5.
        int[] keys = {-3, -4};
        for (int i = 0; i < 2; i++) {
            newRound(0, 0);
            MidletRun.set("launcherColumn", 4);
            frames(false, 1);
            // four frames held: 20 px, past the half-way point to the next column centre
            MidletRun.call("keyPressed", INT, keys[i]);
            frames(false, 4);
            MidletRun.call("keyReleased", INT, keys[i]);
            frames(false, 2);
            assertEquals(i == 0 ? 3 : 5, MidletRun.getInt("launcherColumn"));
            // After release, launcherX rests on the column centre: 28 + 36 × 3 = 136 or 28 + 36 ×
            // 5 = 208.
            assertEquals(28 + 36 * (i == 0 ? 3 : 5), MidletRun.getInt("launcherX"));
        }
    }

    /** Game B: a fresh unit queue at `stage`, clock at 0, three lives, goal 0 (time). */
    private static void newUnit(int difficulty, int stage) throws Exception {
        // game8State and stage are both set to stage, so the queue starts at that stage with three
        // lives.
        MidletRun.pauseFrames();
        MidletRun.set("gameMode", 8);
        MidletRun.set("difficulty", difficulty);
        MidletRun.call("initUnits", NONE);
        MidletRun.set("game8State", stage);
        MidletRun.set("stage", stage);
        MidletRun.set("elapsedMillis", 0L);
        MidletRun.set("lastActionTime", 0L);
        MidletRun.set("roundScore", 0);
        MidletRun.set("patternsSolved", 0);
        MidletRun.set("patternLives", 3);
        MidletRun.set("goalType", 0);
        MidletRun.set("levelOver", false);
        MidletRun.set("inputEnabled", true);
    }

    @Test
    public void gSolvedUnitScoresItsStageAndLevel() throws Exception {
        newUnit(1, 1);
        // Up to four tries, each a right digit followed by ten frames, until a unit is solved.
        for (int i = 0; i < 4 && MidletRun.getInt("patternsSolved") == 0; i++) {
            key(true, 48 + digit(true));
            frames(true, 10);
        }
        // Stage 1 at difficulty 1: 200 + 100 = 300.
        assertEquals("stage 1 (200) + level 1 (100)", 300, MidletRun.getInt("roundScore"));
        assertEquals(1, MidletRun.getInt("patternsSolved"));
        assertEquals("next unit starts at stage 0", 0, MidletRun.getInt("game8State"));
    }

    @Test
    public void hWrongDigitAndTimeoutsCostStagesThenLives() throws Exception {
        newUnit(0, 0);
        // A wrong digit on a clock at 0 sets elapsedMillis to 6000 and keeps stage 0.
        key(true, 48 + digit(false));
        frames(true, 10);
        assertEquals("a move limit added", 6000L, MidletRun.get("elapsedMillis"));
        assertEquals(0, MidletRun.getInt("game8State"));
        for (int stage = 1; stage <= 3; stage++) {
            // elapsedMillis of 6001, 12002 and 18003 each pass a limit. The state steps to 1, then
            // 2, then stays at 2, and the third timeout costs a life, taking lives from 3 to 2.
            MidletRun.set("elapsedMillis", 6001L * stage);
            frames(true, 10);
            assertEquals("timed out to the next stage", Math.min(stage, 2), MidletRun.getInt("game8State"));
        }
        assertEquals("life lost in stage 2", 2, MidletRun.getInt("patternLives"));
        // With one life left, the next timeout ends the round in state 8, lost.
        MidletRun.set("patternLives", 1);
        MidletRun.set("elapsedMillis", 30000L);
        frames(true, 10);
        assertEquals(8, MidletRun.getInt("game8State"));
        assertFalse((Boolean) MidletRun.get("allPassed"));
        key(true, -5);
        assertEquals(21, dialogType());
        // Slot 239 holds game B's best score (see test i). A lost round leaves it at 0.
        assertEquals("no best score", 0, MidletRun.savedInt(239));
    }

    @Test
    public void iReachedGoalsStoreBestScoresAndUnlockTheHardLevels() throws Exception {
        for (int game = 0; game < 2; game++) {
            boolean b = game == 1;
            String state = b ? "game8State" : "game7State";
            int score = b ? 3000 : 12000;
            if (b) {
                newUnit(0, 0);
            } else {
                newRound(2, 0);
            }
            // goalType 1 with a score already set is a reached goal. It ends within five frames in
            // state 5 for A or 8 for B.
            MidletRun.set("goalType", 1);
            MidletRun.set("roundScore", score);
            frames(b, 5);
            assertEquals(b ? 8 : 5, MidletRun.getInt(state));
            assertTrue((Boolean) MidletRun.get("allPassed"));
            key(b, -5);
            assertEquals(score, MidletRun.savedInt(b ? 239 : 235));
            assertTrue("hard level unlocked, notice pending", (Boolean) MidletRun.get("unlockNoticePending"));
            // While the state is the unlock-notice one (7 for A, 9 for B), up to four rounds of
            // five frames and FIRE are sent. Afterwards the notice is no longer pending, and the
            // result dialog is 20 for A or 21 for B.
            for (int i = 0; i < 4 && MidletRun.getInt(state) == (b ? 9 : 7); i++) {
                frames(b, 5);
                key(b, -5);
            }
            assertFalse((Boolean) MidletRun.get("unlockNoticePending"));
            assertEquals(20 + game, dialogType());
        }
        assertEquals("game A's total at difficulty 2", 12000, MidletRun.savedInt(113 + 8));
    }
}
