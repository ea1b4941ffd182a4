import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state here is static, so there is one shared screen. screenGraphics starts as null and must
 * be set before any draw method runs.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics = null;
    static int screenId;
    static boolean needsRedraw;
    static int counter;
    static int blinkTick;
    static final int hudOffset = EDGE_INSET + 40;
    static final int moveLimit = EDGE_INSET + 3;
    static final int unitSize = 1 * Sprite.FADE_STEPS;
    static final int cellSize = Sprite.FADE_STEPS;
    static final int[] colorTable;
    private static GameScreen instance;
    private static short checksum;
    private static short[] chunkStarts;
    static final int[] colorPalette;
    static final int[] columnX;
    static boolean hintShown;
    static Sprite background2;
    static Sprite arrowSprite;
    static Sprite alertSprite;
    static Sprite digitSprite;
    static Sprite buttonSprite;
    static AnimationPlayer boardCursor;
    static AnimationPlayer bgAnim;
    static AnimationPlayer backButton;
    static AnimationPlayer downButton;
    static Sprite bannerSprites;
    static int pendingAction2;
    static int hintCount2;
    static int cellsLeft;
    static int mode;
    static int scrollOffset;
    public static boolean soundOn;
    public static boolean animFinished;
    static boolean gameLost;
    static Sprite backdropLayer;
    static Sprite headerSprite;
    static Sprite hitEffect;
    static Sprite bannerImage;
    static Sprite arrowSprites;
    static Sprite musicLayerB;
    static AnimationPlayer boardFrame;
    static AnimationPlayer buttonSpriteL;
    static AnimationPlayer buttonSpriteM;
    static AnimationPlayer buttonSpriteN;
    static AnimationPlayer buttonNext;
    static AnimationPlayer keypadButton;
    static AnimationPlayer confirmButton2;
    static AnimationPlayer frameButton;
    static int difficulty;
    static int labelIndex;
    static int buttonIndex;
    static int combo2;
    static int cursorCol2;
    static int cursorCol3;
    static int selectedValue;
    static int lastMove;
    static int cancelAction;
    static int confirmAction;
    static int animDelay;
    public static Board board;
    static boolean inGame;
    static int gameMode2;
    static int subState;
    static int bonusTimer;
    static int frameCounter;
    static long elapsedMillis;
    static int hitCount;
    static int hitPoints;
    static int heat;
    static boolean flagZ;
    static int menuMode;
    static int cursorY;
    static int progressCount;
    static int bestTime;
    static boolean autoFill;
    static int turnPhase;
    static int hintRow;
    static int hintCol;
    static final int[][] distributionTable;
    static int missStreak;
    static int animStep;
    static int actionValue;
    static boolean confirmLocked;
    static int actionDataCount;
    static int cellValueCount;
    static int cellTimerCount;
    static int[] actionData;
    static int[] cellValue;
    static int[] cellTimer;
    static int currentScript;
    static int dialogType;
    static int messageIndex;
    static int animStepA;
    static int animStepB;
    static int animStepC;
    static int pickedValue;
    static int endStage;
    static int cols;
    static int endFrame;
    static int endDelay;
    static int endCounter;
    static int offsetY;
    static int stateTimer;
    static int bestScore2;
    static int bonus3;
    static int stepCount;
    static int pauseCount;
    static int hitMade;
    public static Sprite fontLarge;
    public static Sprite bodyFont;
    static Sprite counterText;
    static int pressedKey;
    public static boolean dialogOpen;

    /**
     * Only gameMode2 values 0 to 6 draw anything here. SubStates 1, 3, 4 and 10 draw nothing.
     */
    private static void drawCells(Board cells) throws Exception {
        switch (gameMode2) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (subState == 4)
                    return;
                if (subState == 3)
                    return;
                if (subState == 0) {
                    // On confirm, the chosen value is drawn with frame FADE_STEPS - 1 -
                    // bonusTimer. On cancel, the existing digit is drawn with bonusTimer itself,
                    // so the two animate in opposite directions.
                    if (lastMove == confirmAction) {
                        drawDigitSprite(screenGraphics, selectedValue, (cellSize - bonusTimer) - 1,
                                columnPixelX(cursorCol2), rowPixelY(cursorCol3),
                                0);
                    }
                    if (lastMove == cancelAction && board.digitAt(cursorCol2, cursorCol3) > 0) {
                        drawDigitSprite(screenGraphics, board.digitAt(cursorCol2, cursorCol3), bonusTimer,
                                columnPixelX(cursorCol2), rowPixelY(cursorCol3),
                                cellKind(cells, cursorCol2, cursorCol3));
                    }
                } else if (subState == 2) {
                    int spare1 = 0;
                    int spare2 = 0;
                    int frame;
                    // The frame follows animDelay up to FADE_STEPS - 1 and holds there. Once
                    // animDelay passes FADE_STEPS + 1 it drops back to frame 0.
                    if ((frame = animDelay / 1) > Sprite.FADE_STEPS - 1)
                        frame = Sprite.FADE_STEPS - 1;
                    if (animDelay > 1 * (Sprite.FADE_STEPS - 1) + 2)
                        frame = 0;
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            if (cells.hasCandidate(row, col)) {
                                drawDigitSprite(screenGraphics, cells.digitAt(row, col),
                                        frame,
                                        columnPixelX(row),
                                        rowPixelY(col),
                                        cellKind(cells, row, col));
                            }
                        }
                    }
                } else if (subState == 1) {
                    return;
                } else if (subState == 7) {
                    keypadButton.drawAt(180, 320, 0, false);
                } else {
                    if (subState == 6) {
                        if (gameMode2 == 4)
                            ;
                        // Drawing is clipped to the 314x314 board area starting at (20, 98). The
                        // clip must be restored to the full 360x640 screen afterwards, or every
                        // later draw stays clipped.
                        screenGraphics.setClip(10 + 10, 98, 314, 314);
                        keypadButton.drawAt(columnPixelX(board.selectedRow),
                                rowPixelY(board.selectedCol), 0, false);
                        screenGraphics.setClip(0, 0, 360, 640);
                        int delay;
                        // The digit only appears after 10 ticks. From there its frame counts down
                        // from FADE_STEPS - 1 and stops at 0.
                        if ((delay = animDelay - 10) >= 0) {
                            int frameNo;
                            if ((frameNo = Sprite.FADE_STEPS - delay - 1) < 0)
                                frameNo = 0;
                            drawDigitSprite(screenGraphics, cells.digitAt(board.selectedRow, board.selectedCol),
                                    frameNo,
                                    columnPixelX(board.selectedRow),
                                    rowPixelY(board.selectedCol),
                                    cellKind(cells, board.selectedRow, board.selectedCol));
                        }
                    } else if (subState == 10) {
                        return;
                    } else if (subState == 30) {
                        // The frame counts up from 0 once animDelay reaches moveLimit, is capped
                        // at FADE_STEPS - 1, and is drawn with cell kind 2.
                        if (animDelay >= moveLimit) {
                            int frameNo;
                            if ((frameNo = animDelay - moveLimit) > Sprite.FADE_STEPS - 1)
                                frameNo = Sprite.FADE_STEPS - 1;
                            drawDigitSprite(screenGraphics, selectedValue,
                                    frameNo, columnPixelX(cursorCol2),
                                    rowPixelY(cursorCol3),
                                    2);
                        }
                    } else if (subState == 15) {
                        if (animDelay >= 0) {
                            int frameNo;
                            if ((frameNo = Sprite.FADE_STEPS - 1 - animDelay) < 0)
                                frameNo = 0;
                            // autoFill draws with cell kind 0. Otherwise cell kind 2 is used,
                            // matching subState 30.
                            if (autoFill)
                                drawDigitSprite(screenGraphics, selectedValue, frameNo,
                                        columnPixelX(cursorCol2),
                                        rowPixelY(cursorCol3), 0);
                            else
                                drawDigitSprite(screenGraphics, selectedValue,
                                        frameNo,
                                        columnPixelX(cursorCol2),
                                        rowPixelY(cursorCol3),
                                        2);
                        }
                    } else if (subState == 32) {
                        confirmButton2.drawAt(180, 320, 0, false);
                    }
                }
                break;
        }
    }

    /**
     * Only in subState 13 with hitCount 0 to 3 is a frame plus one overlay drawn. Any other
     * hitCount draws nothing.
     */
    private static void drawPhaseButtons() throws Exception {
        if (subState == 13) {
            switch (hitCount) {
                case 0:
                    frameButton.drawAt(180, 320, 0, true);
                    buttonSpriteM.drawAt(180, 320, 0, false);
                    break;
                case 1:
                    frameButton.drawAt(180, 320, 0, true);
                    buttonSpriteL.drawAt(180, 320, 0, false);
                    break;
                case 2:
                    frameButton.drawAt(180, 320, 0, true);
                    boardFrame.drawAt(180, 320, 0, false);
                    break;
                case 3:
                    frameButton.drawAt(180, 320, 0, true);
                    buttonSpriteN.drawAt(180, 320, 0, false);
                    break;
                default:
                    return;
            }
        }
    }

    private static void drawCounterPanel() throws Exception {
        bgAnim.drawAt(180, 320, 0, true);
        // The text and the status bar appear only after the background animation has finished.
        if (bgAnim.finished) {
            int lineHeight = bodyFont.getFrameHeight(0);
            int pad = 0;
            drawText(fontLarge, 1, getString(2, 241),
                    180, 235, 3);
            int titleY = 235 + lineHeight * 2;
            drawText(bodyFont, 1, getString(2, 242),
                    180, titleY, 3);
            if (menuMode == 0) {
                String text = getAchievementText(messageIndex);
                int hintY = titleY + lineHeight * 3 + 2;
                digitSprite.paintSprite(screenGraphics, 7, 180,
                        hintY + 35, 0);
                digitSprite.paintSprite(screenGraphics, 0 + getAchievementProgress(messageIndex),
                        180,
                        hintY + 35, 0);
                int lineY = hintY + lineHeight * 3 + 2;
                drawText(bodyFont, 1, text,
                        180, lineY + 31, 3);
                drawText(bodyFont, 1,
                        getString(1, 88 + messageIndex),
                        180, lineY + lineHeight - 52,
                        3);
            } else if (menuMode == 1) {
                int y2 = titleY + lineHeight * 4;
                String text = getString(2, labelIndex);
                short[] wrapped = fontLarge.wrapText(text, 285);
                fontLarge.setPaletteIndex(1);
                fontLarge.drawWrapped(screenGraphics, text, wrapped,
                        180, y2, 0, -1, 3);
            }
            drawStatusBar();
        }
    }

    private static void renderScreen() throws Exception {
        if (isMenuOpen())
            return;
        if (gameMode2 == 6 && isStateOne()) {
            if (actionDataCount > 0) {
                for (int index = 0; index < actionDataCount; index++)
                    drawOption(0, actionData[index]);
            }
            if (cellValueCount > 0) {
                for (int index = 0; index < cellValueCount; index++)
                    drawOption(1, cellValue[index]);
            }
            if (cellTimerCount > 0) {
                for (int index = 0; index < cellTimerCount; index++)
                    drawOption(2, cellTimer[index]);
            }
            drawSelectionBox();
            if (currentScript != -1) {
                if (screenId != 28) {
                    // currentScript is split as column = value % 9 and row = value / 9, so 13
                    // gives column 4, row 1.
                    int col = currentScript % 9;
                    int row = currentScript / 9;
                    buttonNext.drawAt(columnPixelX(col),
                            rowPixelY(row),
                            0, true);
                    arrowSprite.setPaletteIndex(1);
                    arrowSprite.paintSprite(screenGraphics, 5, 180,
                            320, 0);
                    arrowSprite.setPaletteIndex(0);
                    bodyFont.measureText(getString(2, 240));
                    int maxWidth = Sprite.maxLineWidth;
                    drawText(fontLarge, 0, getString(2, 240),
                            353 + maxWidth / 2,
                            625, 0x28);
                }
            }
        }
        handleTimers();
        if (subState == 33 && isPlaying() && screenId == 8) {
            boardCursor.drawAt(180, cursorY, 0, true);
        }
        // The cursor in gameMode2 0 is drawn only until its animation finishes. In subState 33 it
        // is drawn regardless.
        if (gameMode2 == 0 && isPlaying() && screenId == 8 && !boardCursor.finished) {
            boardCursor.drawAt(180, cursorY, 0, true);
        }
    }

    private static void handleTimers() throws Exception {
        if (subState == 5) {
            paintMenu(1);
        }
        // In subState 50 the menu is painted only off screen 28 and only while actionValue is not
        // -1.
        if (subState == 50) {
            if (screenId != 28) {
                if (actionValue != -1) {
                    paintMenu(1);
                }
            }
        }
    }

    private static void drawStatusBar() throws Exception {
        flagZ = true;
        arrowSprite.setPaletteIndex(1);
        arrowSprite.paintSprite(screenGraphics, 16, 160 + 80,
                320, 0);
        arrowSprite.paintSprite(screenGraphics, 16, 160 - 40,
                320, 0);
        arrowSprite.setPaletteIndex(0);
        drawText(fontLarge, 0, getString(2, 62), 180, 616,
                3);
        // The button list is cleared before key -5 is added over the whole screen, so this panel
        // registers that single key area.
        resetButtonCount();
        addKey(-5, 0, 0, 360, 640);
    }

    private static void drawLevelCounter() throws Exception {
        bannerImage.paintSprite(screenGraphics, 15, 180, 320, 0);
        drawText(counterText, 0, "" + progressCount + "/" + bestTime,
                (0 + 78 + 218 + 0) | 0,
                (14 + 9) | 0, 3);
    }

    private static void drawScoreCounter() throws Exception {
        bannerImage.paintSprite(screenGraphics, 15, 180, 320, 0);
        drawText(counterText, 0, "" + hitPoints,
                (0 + 78 + 218 + 0) | 0,
                (14 + 9) | 0, 3);
    }

    /**
     * The checks are ordered by priority: locked (3), then error (4), then hinted (2), then peer
     * (1). A cell matching none of them stays at 0.
     */
    private static int cellKind(Board board, int row, int col) {
        int kind = 0;
        if (board.isLocked(row, col))
            kind = 3;
        else if (board.isError(row, col))
            kind = 4;
        else if (board.isHinted(row, col))
            kind = 2;
        else if (board.isPeer(row, col))
            kind = 1;
        else if (board.isOpen(row, col))
            kind = 0;
        return kind;
    }

    private static void drawOverlays() throws Exception {
        bodyFont.measureText(getString(2, 240));
        int maxWidth = Sprite.maxLineWidth;
        if (screenId != 16) {
            if (subState == 17) {
                alertSprite.paintSprite(screenGraphics, 1, 180, 320, 0);
                if (pressedKey == -6) {
                    alertSprite.paintSprite(screenGraphics, 5, 180,
                            320, 0);
                }
            } else if (isPlaying()) {
                bannerImage.paintSprite(screenGraphics, 35, 180,
                        320, 0);
                if (pressedKey == -6) {
                    bannerImage.paintSprite(screenGraphics, 37, 180,
                            320, 0);
                }
            }
            // Key -6 is given the 80x80 square at the bottom-left of the 360x640 screen. It is
            // added on every pass except on screen 16.
            addKey(-6, 0, 560, 80, 80);
        }
        // The right-hand button and its key area at x 280 are added only outside gameMode2 3, 4
        // and 5, when frameCounter is non-zero, and outside the listed subStates.
        if (gameMode2 != 4 && gameMode2 != 3 && gameMode2 != 5 && frameCounter != 0 && subState != 50
                && subState != 17 && subState != 8 && subState != 11 && subState != 5 && subState != 6
                && subState != 7 && subState != 34 && subState != 16) {
            bannerImage.paintSprite(screenGraphics, 36, 180, 320, 0);
            if (pressedKey == -7) {
                bannerImage.paintSprite(screenGraphics, 38, 180,
                        320, 0);
            }
            addKey(-7, 270 + 10, 560, 80, 80);
        }
        // In subState 5 only the right banner is painted. The return skips the gameMode2 6 prompt
        // below.
        if (subState == 5) {
            bannerImage.paintSprite(screenGraphics, 36, 180, 320, 0);
            return;
        }
        if (gameMode2 == 6 && (inGame || isPromptShown()) && !confirmLocked) {
            if (dialogOpen)
                arrowSprite.setPaletteIndex(0);
            else
                arrowSprite.setPaletteIndex(1);
            arrowSprite.paintSprite(screenGraphics, 5, 180,
                    320, 0);
            // This key area is widened by 15 and raised by 5 compared with the one above. It is
            // registered again for the same key -7.
            addKey(-7, 270, 560 - 5, 80 + 15, 80);
            arrowSprite.setPaletteIndex(0);
            drawText(fontLarge, 0, getString(2, 240),
                    334 + maxWidth / 2,
                    625, 0x28);
            // Each prompt action blinks between two banner frames: 123 uses 2 and 5, 124 and 136
            // use 4 and 7, and 127 uses 3 and 6.
            if (actionValue == 123 && isPromptShown()) {
                if (isBlinkOn())
                    bannerImage.paintSprite(screenGraphics, 2, 180,
                            320, 0);
                else
                    bannerImage.paintSprite(screenGraphics, 5, 180,
                            320, 0);
            }
            if (actionValue == 124 && isPromptShown()) {
                if (isBlinkOn())
                    bannerImage.paintSprite(screenGraphics, 4, 180,
                            320, 0);
                else
                    bannerImage.paintSprite(screenGraphics, 7, 180,
                            320, 0);
            }
            if (actionValue == 127 && isPromptShown()) {
                if (isBlinkOn())
                    bannerImage.paintSprite(screenGraphics, 3, 180,
                            320, 0);
                else
                    bannerImage.paintSprite(screenGraphics, 6, 180,
                            320, 0);
            }
            if (actionValue == 136 && inGame) {
                if (isBlinkOn())
                    bannerImage.paintSprite(screenGraphics, 4, 180,
                            320, 0);
                else
                    bannerImage.paintSprite(screenGraphics, 7, 180,
                            320, 0);
            }
        }
    }

    private static void drawNumberCounts() throws Exception {
        if (subState == 17) {
            background2.paintSprite(screenGraphics, 40, 180,
                    353, 0);
            drawText(bodyFont, 0, getString(2, 31),
                    180, 170, 3);
            int x = 30;
            int total = 0;
            for (int n = 0; n < 9; n++) {
                // Columns start at x 30 and step 22, so digit 9 sits at x 206.
                drawText(bodyFont, 0, "" + (n + 1), x, 480 - 160 - 30,
                        36);
                int y = 290 - 18;
                int count = board.countValue(n + 1);
                // White (0xFFFFFF) is used for counts up to 9. Red (0xFF0000) marks a digit placed
                // more than nine times.
                int color = 16777215;
                if (count > 9)
                    color = 16711680;
                // at most nine bars are drawn per digit
                int shown = count > 9 ? 9 : count;
                for (int k = 0; k < shown; k++) {
                    screenGraphics.setColor(color);
                    screenGraphics.fillRect(x - 3, y, 9 + 1, 3 + 1);
                    // Bars stack upward from y 272 in 9-pixel steps.
                    y -= 9;
                }
                x += 22;
            }
        }
    }

    private static void drawGridLayers() throws Exception {
        backdropLayer.paintSprite(screenGraphics, 0, 180, 320, 0);
        headerSprite.paintSprite(screenGraphics, 0, 180, 320, 0);
        drawBoard(screenGraphics, board);
    }

    /**
     * Cells are scanned row by row, and the first empty one becomes the cursor. When it returns
     * false, the cursor is left where it was.
     */
    private static boolean selectFirstEmpty() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (board.isEmptyCell(row, col)) {
                    cursorCol2 = row;
                    cursorCol3 = col;
                    return true;
                }
            }
        }
        return false;
    }

    private static void resetTimer() {
        elapsedMillis = 0L;
    }

    private static boolean isHintTimeout() {
        if (gameMode2 != 4)
            return false;
        if (subState != 4 && subState != 1 && subState != 31
                && subState != 18)
            return false;
        // The timeout only applies in gameMode2 4 and while subState is 4, 1, 31 or 18. It fires
        // once more than 31 seconds have passed.
        if (elapsedMillis > 31000L)
            return true;
        return false;
    }

    private static void setTurnPhase(int phase) {
        turnPhase = phase;
    }

    private static void toggleTurnPhase() {
        turnPhase = (turnPhase + 1) % 2;
        // The timer is cleared on every phase change, so isHintTimeout measures time from this
        // switch.
        resetTimer();
        if (turnPhase == 0) {
            setSubState(4);
        } else if (turnPhase == 1) {
            setSubState(31);
            // Outside a game the hint depth is difficulty + 2. In a game it is combo2 + 1.
            int turnLimit = difficulty + 2;
            if (inGame)
                turnLimit = combo2 + 1;
            pickHintCell(turnLimit);
        }
    }

    private static void pickHintCell(int level) {
        int spare = 0;
        int cell;
        // When stuck, the finders are tried strictly from first to fifth, and the first one that
        // returns a cell other than -1 wins.
        if (isStuck(level)) {
            if ((cell = board.findFirstCandidate()) == -1) {
                cell = board.findSecondCandidate();
            }
            if (cell == -1)
                cell = board.findThirdCandidate();
            if (cell == -1)
                cell = board.findFourthCandidate();
            if (cell == -1)
                cell = board.findFifthCandidate();
        } else {
            int kind;
            // Kinds 1 to 5 map to the matching finder, and any other kind falls to
            // findFallbackCell.
            switch (kind = pickWeightedIndex(level)) {
                case 1:
                    cell = board.findFirstCandidate();
                    break;
                case 2:
                    cell = board.findSecondCandidate();
                    break;
                case 3:
                    cell = board.findThirdCandidate();
                    break;
                case 4:
                    cell = board.findFourthCandidate();
                    break;
                case 5:
                    cell = board.findFifthCandidate();
                    break;
                default:
                    cell = board.findFallbackCell();
                    break;
            }
        }
        if (cell == -1)
            cell = board.findFallbackCell();
        // Cells are encoded as row * 9 + col, so 40 gives row 4, col 4. If no finder returns a
        // cell, hintRow, hintCol and animDelay keep their previous values.
        if (cell != -1) {
            animDelay = 0;
            hintRow = cell / 9;
            hintCol = cell % 9;
        }
    }

    private static int pickWeightedIndex(int level) {
        if (level < 1)
            level = 1;
        if (level > 6)
            level = 6;
        // The level is clamped to 1..6, so distributionTable needs at least six rows. A value that
        // repeats within a row is picked more often.
        int row = level - 1;
        int offset = 0;
        int pick = randomRange(0, distributionTable[row].length);
        int value;
        int[] buckets = distributionTable[row];
        value = buckets[pick];
        return value;
    }

    private static void chooseNextValue(int level) {
        if (level < 1)
            level = 1;
        if (level > 6)
            level = 6;
        int spare = 0;
        int flag;
        if (isStuck(level)) {
            flag = 1;
        } else if (rollSuccess(level)) {
            flag = 1;
        } else {
            flag = 0;
        }
        // A success uses the board's own value, clears the miss streak and raises heat. A failure
        // extends the streak, and isStuck then forces a success once the streak reaches its limit.
        if (flag != 0) {
            missStreak = 0;
            selectedValue = board.valueAt(cursorCol2, cursorCol3);
            heat++;
        } else {
            missStreak++;
            selectedValue = randomRange(1, 9);
            if (selectedValue == board.valueAt(cursorCol2, cursorCol3)) {
                // This remaps a random value that happened to equal the board value. The result
                // lies in 1..8 and can never equal the old value. For example, 4 becomes 7, 9
                // becomes 3, and 6 wraps to 0, which is clamped to 1.
                selectedValue = (selectedValue + 3) % 9;
                if (selectedValue <= 0)
                    selectedValue = 1;
            }
        }
    }

    // True once the miss streak reaches a limit that depends on the level and grows with the move count.
    private static boolean isStuck(int level) {
        // Levels 1 to 3 allow a streak of 2, and levels 4 to 6 and any other level allow 1. More
        // than 15 moves adds 1 and more than 30 adds 2, so level 2 at move 20 allows 3.
        int limit = 1;
        switch (level) {
            case 1:
                limit = 2;
                break;
            case 2:
                limit = 2;
                break;
            case 3:
                limit = 2;
                break;
            case 4:
                limit = 1;
                break;
            case 5:
                limit = 1;
                break;
            case 6:
                limit = 1;
                break;
        }
        if (board.moveCount > 30)
            limit += 2;
        else if (board.moveCount > 15)
            limit++;
        if (missStreak >= limit)
            return true;
        return false;
    }

    // Chance out of 10000: a level weight times odds that fall as the cell's conflict counts rise.
    private static boolean rollSuccess(int level) {
        int rowConflicts = board.rowConflicts(cursorCol2, cursorCol3);
        int colConflicts = board.colConflicts(cursorCol2, cursorCol3);
        int boxConflicts = board.boxConflicts(cursorCol2, cursorCol3);
        int percent = 70;
        switch (level) {
            case 1:
                percent = 80;
                break;
            case 2:
                percent = 80;
                break;
            case 3:
                percent = 90;
                break;
            case 4:
                percent = 90;
                break;
            case 5:
                percent = 100;
                break;
            case 6:
                percent = 100;
                break;
        }
        int spare = 0;
        int odds;
        // The branches are tested in order, and the first one uses OR: a single group with at most
        // one conflict gives full odds however crowded the other two are. Reordering the branches
        // changes the result.
        if (rowConflicts <= 1 || colConflicts <= 1
                || boxConflicts <= 1) {
            odds = 100;
        } else if (rowConflicts <= 2 && colConflicts <= 2
                && boxConflicts <= 2) {
            odds = 90;
        } else if (rowConflicts <= 2 || colConflicts <= 2
                || boxConflicts <= 2) {
            odds = 80;
        } else if (rowConflicts <= 3 && colConflicts <= 3
                && boxConflicts <= 3) {
            odds = 70;
        } else if (rowConflicts <= 3 || colConflicts <= 3
                || boxConflicts <= 3) {
            odds = 60;
        } else if (rowConflicts <= 4 || colConflicts <= 4
                || boxConflicts <= 4) {
            odds = 30;
        } else {
            odds = 20;
        }
        // The roll passes when it reaches 10000 minus odds times percent. At level 3 (percent 90)
        // with odds 70 that is 10000 - 6300 = 3700, so rolls from 3700 up succeed; at odds 100 and
        // percent 100 the threshold is 0.
        if (randomRange(0, 10000) >= 10000 - odds * percent)
            return true;
        return false;
    }

    static boolean isNormalPhase() {
        if (turnPhase == 0)
            return true;
        return false;
    }

    private static void drawSoundIcon(boolean visible) throws Exception {
        if (visible) {
            musicLayerB.setPaletteIndex(0);
        } else {
            musicLayerB.setPaletteIndex(1);
        }
        musicLayerB.paintSprite(screenGraphics, 0 + buttonIndex,
                180, 320, 0);
    }

    private static void drawVibrateIcon(boolean visible) throws Exception {
        if (visible) {
            musicLayerB.setPaletteIndex(0);
        } else {
            musicLayerB.setPaletteIndex(1);
        }
        // The icon frame follows combo2 only during a game. Outside a game it is always frame 2.
        int index = 2 + combo2;
        if (!inGame) {
            index = 2;
        }
        musicLayerB.paintSprite(screenGraphics, index, 180, 320, 0);
    }

    private static void drawDialog2() throws Exception {
        // Resetting blinkTick when animStep reaches 10 starts the blinking from a fixed point.
        // Before step 10 the highlighted parts are drawn steadily.
        if (animStep == 10)
            blinkTick = 0;
        if (dialogType == -1) {
            drawSoundIcon(false);
            drawVibrateIcon(false);
            drawProgressBar();
        } else {
            if (dialogType == 1) {
                if (isBlinkOn() || animStep < 10) {
                    drawSoundIcon(true);
                }
                drawVibrateIcon(false);
                drawProgressBar();
            } else {
                if (dialogType == 2) {
                    if (isBlinkOn() || animStep < 10)
                        drawVibrateIcon(true);
                    drawSoundIcon(false);
                    drawProgressBar();
                    return;
                }
                if (dialogType == 3) {
                    drawSoundIcon(true);
                    drawVibrateIcon(false);
                    drawProgressBar();
                    if (isBlinkOn() || animStep < 10) {
                        arrowSprites.paintSprite(screenGraphics, 8, 180,
                                320, 0);
                        hitEffect.paintSprite(screenGraphics, 13,
                                columnPixelX(0), rowPixelY(0), 0);
                    }
                } else if (dialogType == 4) {
                    drawSoundIcon(false);
                    drawVibrateIcon(true);
                    drawProgressBar();
                    if (isBlinkOn() || animStep < 10) {
                        arrowSprites.paintSprite(screenGraphics, 9, 180,
                                320, 0);
                        hitEffect.paintSprite(screenGraphics, 14,
                                columnPixelX(8), rowPixelY(0), 0);
                    }
                } else if (dialogType == 5) {
                    drawSoundIcon(true);
                    arrowSprites.paintSprite(screenGraphics, 8, 180, 320, 0);
                    hitEffect.paintSprite(screenGraphics, 13, columnPixelX(0),
                            rowPixelY(0), 0);
                    drawVibrateIcon(false);
                    drawProgressBar();
                    if (isBlinkOn() || animStep < 10) {
                        drawSelectedCell();
                    }
                } else {
                    if (dialogType == 6) {
                        drawSoundIcon(true);
                        arrowSprites.paintSprite(screenGraphics, 8,
                                180, 320, 0);
                        hitEffect.paintSprite(screenGraphics, 13,
                                columnPixelX(0), rowPixelY(0), 0);
                        drawVibrateIcon(false);
                        drawProgressBar();
                        drawSelectedCell();
                        return;
                    }
                    if (dialogType == 7) {
                        drawVibrateIcon(true);
                        arrowSprites.paintSprite(screenGraphics, 9,
                                180, 320, 0);
                        hitEffect.paintSprite(screenGraphics, 14,
                                columnPixelX(8), rowPixelY(0), 0);
                        drawSoundIcon(false);
                        if (isBlinkOn() || animStep < 10)
                            drawProgressBar();
                        drawSelectedCell();
                    } else {
                        if (dialogType == 8) {
                            drawVibrateIcon(true);
                            arrowSprites.paintSprite(screenGraphics, 9,
                                    180, 320, 0);
                            hitEffect.paintSprite(screenGraphics, 14,
                                    columnPixelX(8), rowPixelY(0), 0);
                            drawSoundIcon(false);
                            drawProgressBar();
                            drawSelectedCell();
                            return;
                        }
                        if (dialogType == 9) {
                            drawSoundIcon(true);
                            arrowSprites.paintSprite(screenGraphics, 8,
                                    180, 320, 0);
                            hitEffect.paintSprite(screenGraphics, 13,
                                    columnPixelX(0), rowPixelY(0), 0);
                            drawVibrateIcon(false);
                            drawProgressBar();
                            drawSelectedCell();
                        }
                    }
                }
            }
        }
    }

    private static void drawSelectedCell() {
        arrowSprites.paintSprite(screenGraphics, 10, 180, 320, 0);
        arrowSprites.paintSprite(screenGraphics, 14, 180, 320, 0);
        int x = arrowSprites.getCellX(11, 0);
        int y = arrowSprites.getCellY(11, 0);
        int w = arrowSprites.getModuleWidth(11);
        int h = arrowSprites.getModuleHeight(11);
        // only the left half of module 11 is shown
        screenGraphics.setClip(180 + x, 320 + y, w / 2, h);
        arrowSprites.paintSprite(screenGraphics, 11, 180, 320, 0);
        screenGraphics.setClip(0, 0, 360, 640);
    }

    private static void drawProgressBar() {
        arrowSprites.paintSprite(screenGraphics, 4, 180, 320, 0);
        arrowSprites.paintSprite(screenGraphics, 7, 180, 320, 0);
        int x = arrowSprites.getCellX(0, 0);
        int y = arrowSprites.getCellY(0, 0);
        int w = arrowSprites.getModuleWidth(0);
        int h = arrowSprites.getModuleHeight(0);
        // clip the bar sprite to the computed fill width
        int width;
        // The fill width is computed in integers, and the division order matters. With w 100,
        // slotCount 10 and slotWidth 5: 100000 / 20 = 5000, times 5 = 25000, / 1000 = 25, plus the
        // half-width 50 gives 75. A result of 1 is forced to 0 and 99 is forced to 100.
        if ((width = w * 1000
                / (Board.slotCount * 2) * Board.slotWidth / 1000 + w / 2) == 1)
            width = 0;
        if (width == 99)
            width = 100;
        screenGraphics.setClip(180 + x, 320 + y, width, h);
        arrowSprites.paintSprite(screenGraphics, 0, 180, 320, 0);
        screenGraphics.setClip(0, 0, 360, 640);
    }

}
