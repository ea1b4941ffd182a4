import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics = null;
    static int screenId;
    static boolean needsRedraw;
    private long lastTick2;
    static int counter;
    /**
     * With Sprite.fadeSteps of 3, edgeInset is 4, hudOffset is 44 and unitSize is 3.
     */
    static final int edgeInset = ((Sprite.fadeSteps - 1) * 1) + 2;
    static final int hudOffset = edgeInset + 40;
    static final int unitSize = 1 * Sprite.fadeSteps;
    public static final int[][] levelTable;
    public static final int[][] hintLimits;
    public static final int[][] difficultyLimits;
    static final int[] colorTable;
    private static GameScreen instance;
    static int score;
    static Random random;
    private static short checksum;
    private static short[] chunkStarts;
    static final int[] columnX;
    static Sprite arrowSprite;
    static Sprite digitSprite;
    static Sprite buttonSprite;
    static AnimationPlayer bgAnim;
    static AnimationPlayer backButton;
    static int lastKeyState;
    static int hintCount2;
    static int cols2;
    static int cursorX;
    static int bonus;
    public static boolean animDone;
    public static boolean animFinished;
    static boolean compactLayout;
    static boolean gameWon;
    static boolean gameLost;
    static Sprite hitEffect;
    static Sprite eraseButton;
    static Sprite arrowSprites;
    static AnimationPlayer buttonNext;
    static AnimationPlayer buttonHelp;
    static AnimationPlayer buttonOptions;
    static AnimationPlayer buttonContinue;
    static AnimationPlayer buttonExit;
    static Sprite introLayer;
    static int difficulty;
    static boolean pendingPause;
    static boolean hardMode;
    static boolean bonus2;
    static int combo2;
    static int difficulty2;
    static int cursorCol2;
    static int cursorCol3;
    static int selectedValue;
    static int confirmAction;
    static boolean flagR;
    public static Board board;
    static boolean inGame;
    static int gameMode2;
    static int subState;
    static String statusText;
    static long elapsedMillis;
    static int combo3;
    static boolean assetsLoaded;
    static int hintsUsed;
    static int baseMoveCount;
    static int hitPoints;
    static int lives;
    static int lastRating;
    static int rating;
    static boolean fastLoad;
    static byte[] levelBytes;
    static int[] commandScript;
    static int[] introScript;
    static int[] pathBack;
    static int[] hintScript;
    static int[] pathOne;
    static int[] pathTwo;
    static int[] exitScript;
    static boolean cursorMoving;
    static int scriptPos;
    static int animStep;
    static int markerIndex;
    static int actionType;
    static int actionValue;
    static boolean confirmLocked;
    static int actionSource;
    static int rowMarkCount;
    static int columnMarkCount;
    static int boxMarkCount;
    static int[] actionData;
    static int targetCell;
    static int currentScript;
    static boolean hasRunningAnim;
    static int eventType;
    static int offsetX;
    static int dialogType;
    static int gameState;
    static final int[] levelCountdowns;
    static int[] actionCounts;
    static int comboCount;
    static int colsDone;
    static int boxesDone;
    static int expertScore;
    static int[] colCounts;
    static int[] achievementLevels;
    static boolean[] achievementChanged;
    static int coinsEarned;
    static int resumeStage;
    static int rewardTimer;
    static int flashTimer;
    static int flashColor;
    static int fadeStep;
    static int fadeTarget;
    static int hitMade;
    static int bestScore3;
    static int bonusTimer3;
    static int rankScore;
    static int rankBonus;
    static int menuTimer;
    static int hintLevel;
    static int coinsBest;
    static int exitCode;
    static int medalC;
    static int lastHitX;
    static int cursorFrame;
    static int medalF;
    static int medalG;

    private static void drawGameScreen2() throws Exception {
        // Parts are anchored at 180, 320, the centre of the 360x640 screen, and each frame carries
        // its own offset.
        arrowSprites.paintSprite(screenGraphics, 4, 180, 320, 0);

        if (!buttonExit.finished)
            buttonExit.drawAt(180, 320, 0, true);
        else
            arrowSprites.paintSprite(screenGraphics, 7, 180, 320, 0);

        int x = arrowSprites.getCellX(0,0);
        int y = arrowSprites.getCellY(0,0);
        int width = arrowSprites.getModuleWidth(0) ;
        int height = arrowSprites.getModuleHeight(0);

        // progress bar width: half the bar plus the board's share of progress
        int num = width * 1000 / (Board.progressMax * 2) * Board.progress / 1000 + width / 2;
        // Scaling by 1000 keeps the division from truncating to zero when the bar is narrower than
        // twice progressMax. Example: width 200, progressMax 50, progress 25 gives 2000*25/1000 +
        // 100 = 150.
        if (num == 1)
            num = 0;
        if (num == 99)
            num = 100;
        screenGraphics.setClip(x + 180, y + 320, num, height);

        if (!buttonContinue.finished)
            buttonContinue.drawAt(180, 320, 0, true);		
        else
            arrowSprites.paintSprite(screenGraphics, 0, 180, 320, 0);

        // Restores the full 360x640 clip, since leaving the bar clip in place would cut off
        // everything drawn after it.
        screenGraphics.setClip(0, 0, 360, 640);
		
        if (isNormalPhase()) {
            drawSoundIcon(true);
            drawVibrateIcon(false);
            arrowSprites.paintSprite(screenGraphics, 8, 180, 320, 0);
        } else {
            drawVibrateIcon(true);
            drawSoundIcon(false);
            arrowSprites.paintSprite(screenGraphics, 9, 180, 320, 0);			
        }

        // The time bar and its animation are not drawn in these substates.
        if (subState != 32 && subState != 9 && subState != 13
                && subState != 8 && subState != 11) {
            arrowSprites.paintSprite(screenGraphics, 10, 180, 320, 0);

            arrowSprites.paintSprite(screenGraphics, 14, 180, 320, 0);
            x = arrowSprites.getCellX(11,0);
            y = arrowSprites.getCellY(11,0);
            width = arrowSprites.getModuleWidth(11);
            height = arrowSprites.getModuleHeight(11);
            // The bar fills over 30 whole seconds. Example: width 90 at 15 s gives 90000/30 =
            // 3000, times 15 is 45000, and divided by 1000 is 45, half the bar.
            num = (int)(width * 1000 / 30 * (elapsedMillis / 1000) / 1000);
            screenGraphics.setClip(x + 180, y +320 - 0, num, height + 0);
            if (elapsedMillis / 1000 == 10) {
                buttonHelp.setAnimation(0, true);
            } else if (elapsedMillis / 1000 == 16 && buttonHelp.animId != 1) {
                buttonHelp.setAnimation(1, true);
            }

            if (elapsedMillis / 1000 > 10)
                buttonHelp.drawAt(180, 320, 0, screenId != 28);
            else
                arrowSprites.paintSprite(screenGraphics, 11, 180, 320, 0);

            screenGraphics.setClip(0, 0, 360, 640);					
        }

        if (!buttonOptions.finished)
            buttonOptions.drawAt(180, 320, 0, true);		
    }

    private static void drawCursor2() {
        if (isNormalPhase()) {
            hitEffect.paintSprite(screenGraphics, 13, columnPixelX(cursorCol2), rowPixelY(cursorCol3), 0);  
        } else {
            hitEffect.paintSprite(screenGraphics, 14, columnPixelX(cursorCol2), rowPixelY(cursorCol3), 0);
        }
    }

    private static void resetStep() {
        scriptPos = 0;
        cursorMoving = true;
        redoStep();
    }

    private static void setGameState(int state) {
        gameState = state;
    }

    /**
     * States 2 to 4 only count when gameMode2 is 6, while isStateOne accepts state 1 in any mode.
     */
    private static boolean isSixthScreenStateTwo() {
        if (gameMode2 == 6 && gameState == 2) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSixthScreenStateOne() {
        if (gameMode2 == 6 && gameState == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSixthScreenStateThree() {
        if (gameMode2 == 6 && gameState == 3) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSixthScreenStateFour() {
        if (gameMode2 == 6 && gameState == 4) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isStateOne() {
        if (gameState == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetBoardState() {
        // -1 means none for these fields. drawSelectionBox treats eventType 0 or below as no box,
        // and processInput tests actionValue against -1.
        dialogType = -1;
        markerIndex = -1;
        animStep = 0;
        targetCell = -1;
        eventType = -1;
        actionValue = -1;
        rowMarkCount = 0;
        columnMarkCount = 0;
        boxMarkCount = 0;
        confirmLocked = false;
        board.clearHighlights();
        hasRunningAnim = false;
    }

    private static void replayActions(int[] script) {
        resetBoardState();
        // Plays the whole array as flat pairs with no segment stops, so it needs an even length.
        for (int i = 0; i < script.length; i += 2)
            applyAction(script[i], script[i + 1]);
    }

    // Moves the script position back to the start of the previous segment; segments end with -1.
    private static void undoStep() {
        if (scriptPos <= 1) {
            scriptPos = 0;
            return;
        }
        // script stays null unless gameState is 1, or gameMode2 is 6 with gameState 2, 3 or 4, so
        // undo and redo must only run in those states.
        int[] script = null;
        if (isStateOne()) {
            script = commandScript;
        } else if (isSixthScreenStateTwo()) {
            script = pathOne;
        } else if (isSixthScreenStateThree()) {
            script = pathTwo;
        } else if (isSixthScreenStateFour()) {
            script = exitScript;
        }
        // Scans back from the last entry before the terminator to the previous -1, then steps past
        // it. It lands on the first command of the segment that ended just before scriptPos.
        // Example with {1,5,2,0,-1,19,40,-1}: from 8 it lands on 5, and from 5 it reaches the
        // start and returns 0. The scan tests every entry, not just types, so an argument equal to
        // -1 would also be read as a segment end.
        for (scriptPos -= 2; script[scriptPos] != -1; scriptPos--)
            if (scriptPos - 1 <= 0) {
                scriptPos = 0;
                return;
            }
        scriptPos++;
    }

    // Runs the commands of the current script segment up to its -1 terminator.
    private static void redoStep() {
        // Highlights, marks and pending dialogs from the previous segment are cleared first, so
        // only the segment being played shows.
        resetBoardState();
        int[] script = null;
        if (isStateOne()) {
            script = commandScript;
        } else if (isSixthScreenStateTwo()) {
            script = pathOne;
        } else if (isSixthScreenStateThree()) {
            script = pathTwo;
        } else if (isSixthScreenStateFour()) {
            script = exitScript;
        }
        // Commands are (type, argument) pairs and a lone -1 ends a segment. scriptPos must sit on
        // a type entry, and every type needs its argument after it. The increment after the loop
        // steps over the -1, so the next call starts on the following segment. If the array ends
        // without a -1, scriptPos ends one past the length.
        while (scriptPos < script.length && script[scriptPos] != -1) {
            applyAction(script[scriptPos], script[scriptPos + 1]);
            scriptPos += 2;
        }
        scriptPos++;
    }

    // Executes one script command of the given type with its argument.
    private static void applyAction(int type, int value) {
        int cellOffsetX = 0;
        int cellOffsetY = 0;
        switch (type) {
        case 1: // '\001'
            actionValue = value;
            statusText = getString(2, actionValue);
            setTextMode(true, false);
            initScreen(1);
            break;

        case 2: // '\002'
            actionType = value;
            break;

        case 18: // '\022'
            dispatchEvent(4);
            targetCell = value;
            break;

        case 3: // '\003'
            for (int col = 0; col < 9; col++)
                board.highlightCell(col, value);

            actionData[rowMarkCount] = value;
            rowMarkCount++;
            break;

        case 4: // '\004'
            for (int row = 0; row < 9; row++)
                board.highlightCell(value, row);

            actionData[columnMarkCount] = value;
            columnMarkCount++;
            break;

        case 5: // '\005'
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++)
                    board.highlightCell(row, col);
            }

            actionData[boxMarkCount] = value;
            boxMarkCount++;
            break;

        case 11: // '\013'
            actionData[boxMarkCount] = value;
            boxMarkCount++;
            break;

        case 13: // '\r'
            eventType = value;
            break;

        case 21: // '\025'
            // A locked confirm stops the 0x10000 key from replaying introScript in processInput
            // until the board state is reset.
            confirmLocked = true;
            dispatchEvent(4);
            targetCell = value;
            break;

        case 15: // '\017'
            if (isStateOne()) {
                int cellX = value % 9;
                int cellY = value / 9;
                board.highlightCell(cellX, cellY);
            } else {
                dialogType = value;
            }
            break;

        case 16: // '\020'
            buttonNext.setAnimation(3, true);
            currentScript = value;
            break;

        case 17: // '\021'
            currentScript = -1;
            break;

        case 23: // '\027'
            markerIndex = value;
            break;

        case 24: // '\030'
            // Value 1 fills every cell from the solution and marks the non-fixed ones revealed.
            // Value 0 clears only non-fixed cells. Other values change nothing.
            if (value == 1) {
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        board.setValue(row, col, board.getSolution(row, col));
                        if (!board.isFixed(row, col))
                            board.markRevealed(row, col);
                    }

                } 
                break;
            }
            if (value == 0) {
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        if (!board.isFixed(row, col)) {
                            board.setValue(row, col, 0);
                            board.unmarkRevealed(row, col);
                        }
                    }
                }

                break;
            }
            break;

        case 12: // '\f'
            hasRunningAnim = true;
            break;

        case 6: // '\006'
            if (isStateOne() || isSixthScreenStateThree()) {
                int x = value % 9;
                int y = value / 9;
                // Places the value chosen by an earlier type 10 command, so a segment must set
                // actionSource before it enters cells.
                board.setValue(x, y, actionSource);
                board.markEntered(x, y);
            } else if (isSixthScreenStateTwo()) {
                selectedValue = value;
                handleActionSelect(confirmAction);
                dispatchEvent(0);
            }
            break;

        case 8: // '\b'
            // Cell arguments are row-major indices 0..80 with x = value % 9 and y = value / 9, so
            // 40 is (4, 4).
            int x = value % 9;
            int y = value / 9;
            board.setValue(x, y, board.getSolution(x, y));
            board.markRevealed(x, y);
            break;

        case 9: // '\t'
            int cellX = value % 9;
            int cellY = value / 9;
            board.setValue(cellX, cellY, 0);
            board.unmarkRevealed(cellX, cellY);
            board.clearNotes(cellX, cellY);
            break;

        case 10: // '\n'
            actionSource = value;
            break;

        case 19: // '\023'
            cursorCol2 = value % 9;
            cursorCol3 = value / 9;
            break;

        case 20: // '\024'
            dispatchEvent(50);
            break;

        case 22: // '\026'
            if (isSixthScreenStateOne() && !inGame) {
                board = new Board();
                board.load(levelBytes);
            }
            if (isSixthScreenStateOne()) {
                assetsLoaded = false;
                hardMode = false;
            } else if (isSixthScreenStateTwo() && inGame) {
                bonus2 = false;
                saveSection(4);
            }
            // Outside a game, state 1 restarts the timer and screen in place, and any other state
            // flushes storage and transitions away.
            if (!inGame) {
                if (isStateOne()) {
                    flagR = true;
                    fastLoad = false;
                    elapsedMillis = 0L;
                    setScreenState(0);
                    dispatchEvent(4);
                } else {
                    flushStorage();
                    // A failure to start the track is ignored so the transition still runs.
                    try {
                        startTrack(0);
                    } catch (Exception exception) {}
                    transitionTo(6, 15, popScroll(), 238, 620);
                }
                break;
            }
            if (offsetX == 2) {
                switchScene(25, 0);
                changeScene(2);
                break;
            }
            if (offsetX == 3) {
                switchScene(25, 0);
                changeScene(11);
                break;
            }
            break;

        case 25: // '\031'
            actionValue = value;
            break;

        case 26: // '\032'
            break;

        case 7: // '\007'
        case 14: // '\016'
        default:
            break;
        }
    }

    private static void processInput() {
        if ((inGame || isSixthScreenStateOne()) && wasPressed(0x10000)
                && !confirmLocked)
            replayActions(introScript);
        switch (actionType) {
        case 0: // '\0'
            if (wasPressed(16416))
                if (actionValue != -1) {
                    // While a message is showing, the first press only clears pendingPause and the
                    // next one advances.
                    if (pendingPause) {
                        pendingPause = false;
                    } else {
                        redoStep();
                    }
                } else
                    redoStep();
            break;

        case 4: // '\004'
            int boxIndex;
            // This is the same row-major index as the cell arguments, so moving the cursor onto
            // targetCell advances to the next segment.
            if ((boxIndex = cursorCol3 * 9 + cursorCol2) == targetCell)
                redoStep();
            if (wasPressed(1023)) {
                // Replaying pathBack clears the board state before the position steps back a
                // segment.
                replayActions(pathBack);
                undoStep();
            }
            break;

        case 6: // '\006'
            if (wasPressed(1023))
                replayActions(hintScript);
            break;
        }
    }

    private static void drawSelectionBox() {
        if (eventType <= 0)
            return;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        if (eventType == 1) {
            x = 21;
            y = 99;
            width = 309;
            height = 68;
        } else if (eventType == 2) {
            x = 55;
            y = 99;
            width = 34;
            height = 309;
        } else if (eventType == 3) {
            x = 21;
            y = 99;
            width = 309;
            height = 34;
        } else if (eventType == 4) {
            x = 21;
            y = 99;
            width = 34;
            height = 309;
        }
        screenGraphics.setColor(0xff00);
        screenGraphics.drawRect(x, y, width, height);
    }

    private static void drawOption(int mode, int index) {
        // While an animation is running, the outline is drawn only on blink-on frames, so it
        // flashes.
        if (!isBlinkOn() && hasRunningAnim)
            return;
        screenGraphics.setColor(0xff0000);
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        // Board cells are 34 pixels from an origin at 21, 99. Mode 0 outlines a row strip, mode 1
        // a column strip and mode 2 a 102-pixel square of 3x3 cells.
        if (mode == 0) {
            x = 21;
            y = 99 + index * 34;
            width = 309;
            height = 34;
        } else if (mode == 1) {
            x = 21 + index * 34;
            y = 99;
            width = 34;
            height = 309;
        } else if (mode == 2) {
            x = 21 + index * 34;
            y = 99;
            width = 102;
            height = 102;
        }
        screenGraphics.drawRect(x, y, width, height);
    }

    private static void handleFireKey() throws Exception {
        if(wasPressed(49184))
            changeState(6, 0, 0);
    }    

    private static void queueEndAction() throws Exception {
        drawSoftKeyLabels(9, -1);   
    } 

    private static void computeRating() {
        // Each row of levelTable holds a [min, max] pair per difficulty at columns difficulty*2
        // and difficulty*2+1. Row 0 is for whole seconds, row 1 for combo3 and row 2 for
        // baseMoveCount. All three are inverted, so lower values score higher.
        int average = (scaleToPercent((int)elapsedMillis / 1000, levelTable[0][difficulty * 2],
                levelTable[0][difficulty * 2 + 1], false) + scaleToPercent(combo3, levelTable[1][difficulty * 2],
                levelTable[1][difficulty * 2 + 1], false) + scaleToPercent(baseMoveCount, levelTable[2][difficulty * 2],
                levelTable[2][difficulty * 2 + 1], false)) / 3;
        // Subtracting one before dividing keeps rating in 0..9. A perfect 100 becomes 99 and
        // rating 9, while averages 0 and 1 both give 0.
        average = average - 1 >= 0 ? average - 1 : 0;
        rating = average / 10;
    }    

    private static void computeScoreBand() {
        if (hitPoints < hintLimits[0][difficulty * 2] && !inGame) {
            rating = 1;
            if (lives - hitPoints > 5)
                rating = 0;
            return;
        }
        if (hitPoints < colorTable[combo2 * 4 + difficulty2 * 2 + 1] && inGame) {
            rating = 1;
            if (lives - hitPoints > 5)
                rating = 0;
            return;
        }
        int hitScore;
        // When inGame the value passed is the maximum itself, so hitScore is always 100 and only
        // the loss score varies.
        if (inGame)
            hitScore = scaleToPercent(hintLimits[0][difficulty * 2 + 1], hintLimits[0][difficulty * 2],
                hintLimits[0][difficulty * 2 + 1], true);
        else
            hitScore = scaleToPercent(hitPoints, hintLimits[0][difficulty * 2], hintLimits[0][difficulty * 2 + 1], true);
        int lossScore = scaleToPercent(lives - hitPoints, hintLimits[1][difficulty * 2], hintLimits[1][difficulty * 2 + 1], false);
        int average = (hitScore + lossScore) / 2;
        average = average - 1 >= 0 ? average - 1 : 0;
        rating = average / 10;
    }

    private static void computeDifficultyRating() {
        if (subState != 8) {
            // Starts at 2 and loses one point for each limit exceeded. Using exactly as many moves
            // as hints forces 0.
            rating = 2;
            if (combo3 > difficultyLimits[0][difficulty * 2])
                rating--;
            if (baseMoveCount > difficultyLimits[1][difficulty * 2])
                rating--;
            if (baseMoveCount == hintsUsed) {
                rating = 0;
                return;
            }			
        } else {
            // Inside this branch subState is 8, so the first term is always 100.
            int average = (((subState != 8 ? 0 : 100) + scaleToPercent(combo3, difficultyLimits[0][difficulty * 2],
                    difficultyLimits[0][difficulty * 2 + 1], false) + scaleToPercent(baseMoveCount, difficultyLimits[1][difficulty * 2],
                    difficultyLimits[1][difficulty * 2 + 1], false)) / 3);
            average = average - 1 >= 0 ? average - 1 : 0;
            rating = average / 10;
        }
    }

    // Clamps value to [min, max] and maps it to 0..100; inverted unless ascending.
    private static int scaleToPercent(int value, int min, int max, boolean ascending) {
        int result = 0;
        int normalized = (value < min ? min : value) <= max ?
            (value < min ? min : value) : max;
        // Requires max > min, since equal bounds divide by zero. Example: value 45, min 30, max 90
        // gives 15*100/60 = 25, or 75 when not ascending. Values outside the range clamp to 0 or
        // 100.
        result = (normalized - min) * 100 / (max - min);
        if (!ascending)
            result = 100 - result;
        return result;
    }

    private static void showRatingStars() throws Exception {
        if (rating == 0) {
            eraseButton.setPaletteIndex(3);
            return;
        }
        // Ratings 1-3, 4-6 and 7-9 pick palettes 2, 1 and 0, and rating 0 picks 3. A rating above
        // 9 leaves the palette unchanged.
        if (rating <= 3) {
            eraseButton.setPaletteIndex(2);
            return;
        }
        if (rating <= 6) {
            eraseButton.setPaletteIndex(1);
            return;
        }
        if (rating <= 9)
            eraseButton.setPaletteIndex(0);
    }

    private static void updateAchievementA() {
        if (achievementLevels[0 + difficulty] >= 5) {
            return;
        }
        // Every 10 counts for the current difficulty earn one level, capped at 5.
        if (colCounts[difficulty] / 10 > achievementLevels[0 + difficulty]) {
            achievementLevels[0 + difficulty] = ((colCounts[difficulty] / 10) > 5 ?
                5 : (colCounts[difficulty] / 10));
            achievementChanged[0 + difficulty] = true;
        }
    }

    private static void updateAchievementB() {
        // Once the level is maxed the counter is reset, so it stops growing.
        if (achievementLevels[5] >= 5) {
            comboCount = 0;
            return;
        }
        if (comboCount / 5 > achievementLevels[5]) {
            achievementLevels[5] = ((comboCount / 5) > 5 ?
                5 : (comboCount / 5));
            achievementChanged[5] = true;
        }
    }

    private static void updateAchievementC() {
        if (achievementLevels[10] >= 5) {
            colsDone = 0;
            return;
        }
        if (colsDone > achievementLevels[10]) {
            achievementLevels[10] = (colsDone > 5 ?
                5 : colsDone);
            achievementChanged[10] = true;
        }
    }

    private static void updateAchievementD() {
        if (achievementLevels[11] >= 5) {
            boxesDone = 0;
            return;
        }
        if (boxesDone / 50 > achievementLevels[11]) {
            achievementLevels[11] = ((boxesDone / 50) > 5 ?
                5 : (boxesDone / 50));
            achievementChanged[11] = true;
        }
    }

    private static void updateRoundAchievement() {
        // Level 12 climbs by one per qualifying call up to 3, and only while it does not exceed
        // the current difficulty. Otherwise that difficulty's count is cleared.
        if (achievementLevels[12] > difficulty) {
            colCounts[difficulty] = 0;
            return;
        }
        if (colCounts[difficulty] >= levelCountdowns[difficulty]) {
            achievementLevels[12] = (achievementLevels[12] + 1 > 3 ?
                3 : (achievementLevels[12] + 1));
            achievementChanged[12] = true;
        }
    }

    private static void updateFirstPlayAchievement() {
        if (achievementLevels[6 + difficulty] > 0) {
            return;
        }
        if (Board.progress > 0) {
            achievementLevels[6 + difficulty] = 1;
            achievementChanged[6 + difficulty] = true;
        }
    }

    private static void updateInactiveAchievement() {
        if (achievementLevels[13] > 0) {
            expertScore = 0;
            return;
        }
        if (expertScore > 50) {
            achievementLevels[13] = 1;
            achievementChanged[13] = true;
        }
    }

    private static String getAchievementText(int index) {
        if (achievementLevels[index] == 0) {
            switch (index) {
            case 0:  
            case 1:  
            case 2:  
            case 3:  
            case 4:  
                return getString(1, 102 + achievementLevels[index]);

            case 5:  
                return getString(1, 102 + achievementLevels[index]);

            case 6:  
                return "";  

            case 7:  
                return "";

            case 8:  
                return "";

            case 9:  
                return "";

            case 10:  
                return getString(1, 102 + achievementLevels[index]);

            case 11:  
                return getString(1, 102 + achievementLevels[index]);

            case 12:  
                return getString(1, 102 + achievementLevels[index]);				

            case 13:  
                return "";				

            case 14:  
                return "";				

            default:
                return getString(1, 102 + achievementLevels[index]);				
            }
        } else {
            switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Level 0 shows the first tier's text and higher levels show their own. Index 12
                // is offset two further, so its level 1 reads string 104.
                return getString(1, 102 + (achievementLevels[index] - 1));

            case 5:  
                return getString(1, 102 + (achievementLevels[index] - 1));

            case 6:  
                return "";  

            case 7:  
                return "";

            case 8:  
                return "";

            case 9:  
                return "";

            case 10:  // '\n'
                return getString(1, 102 + (achievementLevels[index] - 1));

            case 11:  // '\013'
                return getString(1, 102 + (achievementLevels[index] - 1));

            case 12:  // '\f'
                return getString(1, 102 + (achievementLevels[index] + 2 - 1));

            case 13:  // '\r'
                return "";

            case 14:  // '\016'
                return "";

            default:
                return "";
            }    
        }
    }

    private static int getAchievementProgress(int index) {
        int progress = 0;
        if (achievementLevels[index] == 0) {
            // Level 0 returns 5, and single-step achievements return 4 once earned. Tiered ones
            // return level - 1, with index 12 shifted by two as in getAchievementText.
            progress = 5;
        } else {
            switch (index) {
            case 0:  
            case 1:  
            case 2:  
            case 3:  
            case 4:  
                progress = achievementLevels[index] - 1;
                break;

            case 5:  
                progress = achievementLevels[index] - 1;
                break;

            case 6:  
                progress = 4;
                break;

            case 7:  
                progress = 4;
                break;

            case 8:  
                progress = 4;
                break;

            case 9:  
                progress = 4;
                break;

            case 10:  
                progress = achievementLevels[index] - 1;
                break;

            case 11:  
                progress = achievementLevels[index] - 1;
                break;

            case 12:  
                progress = achievementLevels[index] + 2 - 1;
                break;

            case 13:  
                progress = 4;
                break;

            case 14:
                progress = 4;
                break;

            default:
                progress = achievementLevels[index] - 1;				
                break;
            }    
        }
        return progress;
    }

    private static int totalAchievementPoints() {
        int points = 0;
        for (int i = 0; i < 15; i++)
            points += achievementLevels[i];

        // Scaled so that 44 points give 100; for example, 22 points give 50.
        return points * 100 / 44;
    }

    private static String getAchievementDescription(int index) {
        boolean enabled = true;
        int target = 0;
        switch (index) {
        case 0:  
        case 1:  
        case 2:  
        case 3:  
        case 4:  
            if (achievementLevels[index] >= 5) {
                enabled = false;
            } else {
                // The target matches the next level's threshold: level 2 asks for 30, the count at
                // which colCounts / 10 reaches 3.
                target = 10 + achievementLevels[index] * 10;
            }
            break;

        case 5:  
            if (achievementLevels[index] >= 5) {
                enabled = false;
            } else {
                // At this count comboCount / 5 reaches the next level.
                target = 5 + achievementLevels[index] * 5;
            }
            break;

        case 6:  
            if (achievementLevels[index] > 0) {
                enabled = false;
            }
            break;

        case 7:  
            if (achievementLevels[index] > 0) {
                enabled = false;
            }				
            break;

        case 8:  
            if (achievementLevels[index] > 0) {
                enabled = false;
            }				
            break;

        case 9:  
            if (achievementLevels[index] > 0) {
                enabled = false;
            }				
            break;

        case 10:  
            if (achievementLevels[index] >= 5) {
                enabled = false;
            } else {
                target = 5 + achievementLevels[index] * 5;
            }
            break;

        case 11:  
            if (achievementLevels[index] >= 5) {
                enabled = false;
            } else {
                // At this count boxesDone / 50 reaches the next level.
                target = 50 + achievementLevels[index] * 50;
            }
            break;

        case 12:  
            if (achievementLevels[index] >= 3) {
                enabled = false;
            } else {
                // levelCountdowns needs at least three entries, since the level is below 3 here.
                target = levelCountdowns[achievementLevels[index]];
            }
            break;

        case 13:  // '\r'
            if (achievementLevels[index] > 0) {
                enabled = false;
            }				
            break;

        case 14:  // '\016'
            if (achievementLevels[index] > 0) {
                enabled = false;
            }				
            break;

        default:
            break;
        }

        if (enabled) {
            String[] params = null;
            if (index == 12) {
                params = new String[2];
                params[0] = new StringBuffer().append("").append(target).toString();
                params[1] = getString(1, 28 + achievementLevels[index]);
            } else {
                params = new String[1];
                params[0] = new StringBuffer().append("").append(target).toString();
            }
            // Descriptions are read from string 147 + index, and a finished achievement shows
            // string 161 instead.
            return formatMessage(getString(1, 147 + index), params);
        } else {
            return getString(1, 161);
        }
    }

    private static void drawDigitSprite(Graphics graphics, int digit, int index, int x, int y, int palette) {
        if (digit > 0 && digit <= 9) {
            // Frames hold 9 digits per group at digit - 1 + 9 * index, so digit 5 in group 2 is
            // frame 22. Digits outside 1..9 and groups at or past Sprite.fadeSteps draw nothing.
            if (index >= Sprite.fadeSteps)
                return;
            introLayer.setPaletteIndex(palette);
            introLayer.paintSprite(graphics, digit - 1 + 9 * index, x, y, 0);
            return;
        }
    }
}
