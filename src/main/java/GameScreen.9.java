import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas members covering the menu panel drawing, key and cursor handling on
// the board, rank history, and small formatting helpers.
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics = null;
    static int screenId;
    static boolean needsRedraw;
    private static long lastTick;
    static int counter;
    static final int unitSize = 1 * Sprite.scale;
    static final int gridSize = Sprite.scale;
    public static final int[][] gradeTimes;
    public static final int[][] percentThresholds;
    static int currentLevel;
    static boolean hasSelection;
    long lastFrameTime;
    static boolean dirty;
    private static GameScreen instance;
    private static InputStream resourceStream;
    private static short resourceIndex;
    private static short resourceCount;
    static final int[] columnX;
    static long savedTime;
    static Sprite iconSprites;
    static Sprite background2;
    static Sprite actionMenu;
    static Sprite bgSprites;
    static AnimationPlayer menuList;
    static AnimationPlayer cursorMenu;
    static AnimationPlayer backButton;
    static int lives;
    static int blinkTimer;
    static int lastKeyState;
    static int hintCount;
    static int cols;
    static int mode;
    static Sprite frameLayer;
    static AnimationPlayer[] buttonSprites;
    static AnimationPlayer boardFrame;
    static AnimationPlayer buttonSpriteL;
    static AnimationPlayer buttonSpriteM;
    static AnimationPlayer buttonSpriteN;
    static AnimationPlayer actionFrame;
    static AnimationPlayer buttonNext;
    static AnimationPlayer clickEffect;
    static AnimationPlayer keypadButton;
    static AnimationPlayer dialogBox;
    static AnimationPlayer frameButton;
    static AnimationPlayer backFrame;
    static int difficulty;
    static Sprite hudSprite;
    static boolean pendingPause;
    static int nameLength;
    static int gameMode;
    static AnimationPlayer buttonRow;
    static int combo2;
    static int[] nTable;
    /**
     * The cursor is cursorCol2 as column and cursorCol3 as row, both kept in 0 to 8.
     */
    static int cursorCol2;
    static int cursorCol3;
    static int selectedValue;
    static int lastMove;
    static int cancelAction;
    static int confirmAction;
    static int animFrame2;
    static int animDelay;
    static int highlightSlot;
    static int[] cellHints;
    static int[] cellAnswers;
    public static Board board;
    static boolean inGame;
    static int gameMode2;
    static int subState;
    static String boardText;
    static int subMode;
    static int[] boardCounts;
    static int animTime;
    static int actionCounter;
    static int animTick2;
    static int bonusTimer;
    static int lastRow;
    static int lastCol;
    static int frameCounter;
    static int bonusPoints;
    static int countB;
    static int countC;
    static short[] cellValues;
    static long elapsedMillis;
    static int hintsUsed;
    static int baseMoveCount;
    static int pendingCount;
    static boolean numberKeyPressed;
    static int textPage;
    static int textX;
    static int textY;
    static int textWidth;
    static int arrowOffset;
    static boolean lockedInput;
    static int progressStep;
    static int markerY;
    static int targetCol;
    static int targetRow;
    static int actionValue;
    static boolean confirmLocked;
    static int offsetX;
    static int dialogType;
    static int gameState;
    static int colsDone;
    static int boxesDone;
    static int menuIndex;
    static int menuCount;
    static int pageIndex;
    static int pageCount;
    static int scrollOffset;
    static int tutorialStep;
    static int bonusTimer3;
    public static Sprite glyphMeasurer;
    static boolean frameDrawn;

    private static void drawMenuPanel(int i1) {
        int i2 = 0;
        if (screenId != 20) resetButtonCount();
        if (subState != 5) addKey(53, 0, 0, 360, 560);
        if (i1 == 1) {
            int i3 = 162;
            if (actionValue == 95 || actionValue == 109 || actionValue == 105 || actionValue == 157 || actionValue == 158) {
                textX = 101;
                textY = 57;
                background2.paintSprite(screenGraphics, 46, 180, 320, 0);
                i3 = -158;
            } else if (cursorCol3 > 4 || actionValue == 150 || actionValue == 136 || actionValue == 123 || actionValue == 124 || actionValue == 127) {
                i2 = 100;
                i3 = -22;
                clearButtons();
                background2.paintSprite(screenGraphics, 48, 180, 320, 0);
            } else {
                background2.paintSprite(screenGraphics, 49, 180, 320, 0);
            }
            // For the -158 case, the y is textY + 117 (57 + 117 = 174) unless on screen 23, where
            // the first formula gives textY + 198.
            if (screenId == 23 || i3 >= -60) {
                buttonRow.drawAt(380, (textY - i2 - 0) + 40 - i3, 0, pendingPause);
            } else {
                buttonRow.drawAt(380, (textY - i2 - 0 - 13 - -158) - 28, 0, pendingPause);
            }
        } else if (i1 == 0) {
            // Until animDelay reaches 20, only the button row is drawn and the text is skipped.
            if (animDelay < 20) {
                buttonRow.draw(false);
                return;
            }
            hudSprite.paintSpriteModules(screenGraphics, 2, 180, 320, 0, 0, 0);
            buttonRow.draw(pendingPause);
            // hasSelection makes the animation of buttonSprites[0] restart only on the first frame
            // it is shown.
            if (!hasSelection) {
                buttonSprites[0].setAnimation(0, true);
                hasSelection = true;
            }
            buttonSprites[0].drawAt(65, 135, 0, true);
        } else if (i1 == 3) {
            i2 = 99;
            background2.paintSprite(screenGraphics, 48, 180, 320, 0);
            buttonRow.drawAt(380, textY - i2 - 43, 0, pendingPause);
        } else if (i1 == 4) {
            i2 = 101;
            background2.paintSprite(screenGraphics, 48, 180, 320, 0);
            buttonRow.drawAt(380, textY - i2 - 41, 0, pendingPause);
        } else if (i1 == 5) {
            i2 = -75;
            background2.paintSprite(screenGraphics, 46, 180, 320, 0);
            buttonRow.drawAt(380, textY - 13 + 52, 0, pendingPause);
        } else if (i1 == 6) {
            background2.paintSprite(screenGraphics, 45, 180, 320, 0);
        }
        // Subtracting -45 adds 45. For panel 3 with textY 57 the text starts at 57 - 99 + 45 = 3.
        int i4 = textY - i2 - -45;
        if (i1 == 4 && gameMode2 == 7) i4 += 0;
        else if (i1 == 6) i4 -= 50;
        glyphMeasurer.setPaletteIndex(0);
        short[] sArray1 = glyphMeasurer.wrapText(boardText, textWidth);
        int i5 = 5 * textPage;
        int i6 = 5;
        if ((textPage + 1) * 5 < sArray1[0]) {
            i6 = 5;
        }
        // Pages hold 5 lines. When the last page would hold one lone word, the previous page shows
        // only 4 lines and the last page starts one line earlier. With 11 lines, page 1 draws
        // lines 5 to 8 and page 2 starts at line 9, so the word is not shown alone.
        if (hasSingleWord()) {
            if (textPage == sArray1[0] / 5) {
                i5 = 5 * textPage - 1;
                i6 = 5;
            } else if (textPage == sArray1[0] / 5 - 1) {
                i5 = 5 * textPage;
                i6 = 4;
            }
        }
        // The arrow shows when more lines follow this page and text is not being revealed, or on
        // an active submenu. It never shows for string 2, 226.
        if ((!pendingPause && (textPage + 1) * 5 < sArray1[0] || isSubmenuActive()) && !boardText.equalsIgnoreCase(getString(2, 226))) {
            drawScrollArrow(textX + 6, i4 + arrowOffset + 25);
        }
        if (pendingPause) {
            // Show the text only up to nameLength characters.
            int i7 = 1;
            for (int i8 = 0; i8 < sArray1[0] && nameLength > sArray1[(i8 * 2) + 1]; i8++) {
                i7++;
            }
            if (i7 > sArray1[0]) {
                i7 = sArray1[0];
            }
            // Entry i*2+1 acts as the end offset of wrapped line i. The partial line is cut at
            // nameLength and the line count shrinks to i7, so drawWrapped draws only the revealed
            // part. i7 is clamped so it never points past the last wrapped line.
            sArray1[((i7 - 1) * 2) + 1] = (short) nameLength;
            sArray1[0] = (short) i7;
        }
        glyphMeasurer.drawWrapped(screenGraphics, boardText, sArray1, textX, i4, i5, i6, 20);
    }

    // True when the wrapped text ends with one lone word on an extra line.
    private static boolean hasSingleWord() {
        short[] sArray1 = glyphMeasurer.wrapText(boardText, textWidth);
        int i1 = sArray1[0] / 5;
        boolean extraLine = sArray1[0] % 5 == 1;
        boolean fl = false;
        if (extraLine && i1 > 0) {
            // Entry (n-2)*2+1 is the end of the next-to-last line, so this substring is the whole
            // last line. n is at least 6 here because n % 5 == 1 and n / 5 > 0, so the index is
            // never negative.
            String s1 = boardText.substring(sArray1[(sArray1[0] - 2) * 2 + 1], boardText.length());
            if (s1.indexOf(" ") == -1) fl = true;
        }
        return fl;
    }

    private static boolean isSubmenuActive() {
        // This applies only on screens 8, 23 and 15.
        if (screenId == 8 || screenId == 23 || screenId == 15) {
            if (gameMode2 == 6 || (gameMode2 == 7 && tutorialStep == 9) || (gameMode2 == 8 && bonusTimer3 == 12) || gameMode == 5) {
                return true;
            }
        }
        return false;
    }

    private static void clearStatusFlags() {
        for (int i1 = 0; i1 < 3; i1++) {
            boardCounts[i1] = 0;
        }
    }

    /**
     * Status entries are 0 when clear and 2 when set. clearStatusFlags resets only indices 0 to 2.
     */
    private static void setStatusFlag(int index) {
        boardCounts[index] = 2;
    }

    private static void handleKeyPress() throws Exception {
        // Only one key group is handled per call. Keys 262144 and 524288 are checked only when key
        // bit 1 was not pressed.
        if (wasPressed(1)) {
            switch (gameMode2) {
                case 0: {
                    if (subState == 4) {
                        dispatchEvent(0);
                        // On a fixed or empty cell the animFrame2 action is played. A cell holding
                        // a player value gets cancelAction, which empties it when the cursor next
                        // moves.
                        if (board.isFixed(cursorCol2, cursorCol3) || board.getValue(cursorCol2, cursorCol3) == 0) {
                            handleActionSelect(animFrame2);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                        return;
                    }
                    // In candidate entry this works as a backspace. It clears the candidate in the
                    // current slot, then steps back one slot, stopping at 0.
                    if (subState == 1) {
                        board.setCandidate(cursorCol2, cursorCol3, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        buttonNext.setAnimation(4 + highlightSlot, true);
                        return;
                    }
                    return;
                }
                case 1: {
                    if (subState == 4) {
                        dispatchEvent(0);
                        if (board.isFixed(cursorCol2, cursorCol3) || board.getValue(cursorCol2, cursorCol3) == 0) {
                            handleActionSelect(animFrame2);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                        return;
                    }
                    if (subMode == 1 && subState == 1) {
                        board.setCandidate(cursorCol2, cursorCol3, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        buttonNext.setAnimation(4 + highlightSlot, true);
                    }
                    return;
                }
                case 2: {
                    if (subMode == 0) {
                        if (subState == 4) {
                            dispatchEvent(0);
                            if (board.isFixed(cursorCol2, cursorCol3) || board.getValue(cursorCol2, cursorCol3) == 0) {
                                handleActionSelect(animFrame2);
                            } else {
                                handleActionSelect(cancelAction);
                            }
                            return;
                        }
                    } else if (subMode == 1) {
                        if (subState == 4) {
                            dispatchEvent(0);
                            if (board.isFixed(cursorCol2, cursorCol3) || board.getValue(cursorCol2, cursorCol3) == 0) {
                                handleActionSelect(animFrame2);
                            } else {
                                handleActionSelect(cancelAction);
                            }
                            return;
                        }
                        if (subState == 1) {
                            board.setCandidate(cursorCol2, cursorCol3, highlightSlot, 0); // erase
                            highlightSlot--;
                            if (highlightSlot < 0) highlightSlot = 0;
                            buttonNext.setAnimation(4 + highlightSlot, true);
                            return;
                        }
                    }
                    return;
                }
                case 3: {
                    if (subState == 4) {
                        dispatchEvent(0);
                        if (board.isFixed(cursorCol2, cursorCol3) || board.getValue(cursorCol2, cursorCol3) == 0) {
                            handleActionSelect(animFrame2);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                        return;
                    }
                    if (subState == 1) {
                        board.setCandidate(cursorCol2, cursorCol3, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        buttonNext.setAnimation(4 + highlightSlot, true);
                    }
                    return;
                }
                case 4: {
                    if (subState == 1) {
                        board.setCandidate(cursorCol2, cursorCol3, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        buttonNext.setAnimation(4 + highlightSlot, true);
                        return;
                    }
                    return;
                }
                // Mode 6 accepts this key only while confirmLocked is set.
                case 6: {
                    if (confirmLocked && subState == 4) {
                        dispatchEvent(0);
                        if (board.isFixed(cursorCol2, cursorCol3) || board.getValue(cursorCol2, cursorCol3) == 0) {
                            handleActionSelect(animFrame2);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        } else {
            if (wasPressed(262144)) {
                switch (gameMode2) {
                    case 0: {
                        if (subState == 4) {
                            setStatusFlag(0);
                            enterScreen(20, new int[]{5, 8, -1, 47, 2, 2});
                            return;
                        }
                        if (subState == 1) {
                            setStatusFlag(0);
                            enterScreen(20, new int[]{5, 8, -1, 47, 2, 2});
                            return;
                        }
                        return;
                    }
                    case 1: {
                        setStatusFlag(2);
                        enterScreen(20, new int[]{9, 8, -1, 66, 2, 2});
                        return;
                    }
                    case 2: {
                        if (subMode == 0) {
                            setStatusFlag(2);
                            enterScreen(20, new int[]{12, 8, -1, 75, 2, 2});
                            return;
                        }
                        // Any other subMode in mode 2 falls through to the outer return, so
                        // nothing happens.
                        if (subMode != 1) break;
                        if (subState == 4) {
                            setStatusFlag(0);
                            enterScreen(20, new int[]{5, 8, -1, 47, 2, 2});
                            return;
                        }
                        if (subState != 1) break;
                        setStatusFlag(0);
                        enterScreen(20, new int[]{5, 8, -1, 47, 2, 2});
                        return;
                    }
                    default:
                        return;
                }
                return;
            }
            if (wasPressed(524288)) {
                switch (gameMode2) {
                    case 0: {
                        // The snapshot is taken before dispatchEvent(1) opens candidate entry, so
                        // it holds the cell as it was before editing. Fixed cells never open
                        // candidate entry.
                        if (subState == 4) {
                            if (!board.isFixed(cursorCol2, cursorCol3)) {
                                saveSnapshot();
                                dispatchEvent(1);
                            }
                            return;
                        }
                        if (subState != 1) break;
                        dispatchEvent(4);
                        return;
                    }
                    case 2: {
                        if (subMode != 1) break;
                        // Unlike modes 0, 3 and 4, this path opens candidate entry without saving
                        // a snapshot.
                        if (subState == 4) {
                            if (!board.isFixed(cursorCol2, cursorCol3)) {
                                dispatchEvent(1);
                            }
                            return;
                        }
                        if (subState != 1) break;
                        dispatchEvent(4);
                        return;
                    }
                    case 4: {
                        if (subState == 4) {
                            // Mode 4 checks for an empty cell instead of a fixed one.
                            if (board.getValue(cursorCol2, cursorCol3) == 0) {
                                saveSnapshot();
                                dispatchEvent(1);
                            }
                            return;
                        }
                        if (subState != 1) break;
                        dispatchEvent(4);
                        return;
                    }
                    case 3: {
                        if (subState == 4) {
                            // Mode 3 also requires board.canPlace for the cell.
                            if (!board.isFixed(cursorCol2, cursorCol3) && board.canPlace(cursorCol2, cursorCol3)) {
                                saveSnapshot();
                                dispatchEvent(1);
                            }
                            return;
                        }
                        if (subState != 1) break;
                        dispatchEvent(4);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    private static void moveCursorByKey() {
        int i1 = 4096; // left
        int i2 = 8192; // right
        int i3 = 1024; // up
        int i4 = 2048; // down
        // The alternate masks add number-key bits to the arrows: 4112 = 4096|16 (key 4), 8256 =
        // 8192|64 (key 6), 1028 = 1024|4 (key 2), 2304 = 2048|256 (key 8), matching the bits read
        // in readNumberKey.
        if (useAltKeys()) {
            i1 = 4112;
            i2 = 8256;
            i3 = 1028;
            i4 = 2304;
        }
        lastRow = cursorCol2;
        lastCol = cursorCol3;
        boolean fl = false;
        // lockedInput stays true only when no arrow was held or the cursor wrapped around an edge.
        // A normal one-cell step clears it.
        lockedInput = true;
        if (isHeld(i3)) { // UP
            fl = true;
            cursorCol3--;
            if (cursorCol3 < 0) {
                cursorCol3 = 8;
            } else {
                lockedInput = false;
            }
        } else if (isHeld(i4)) { // DOWN
            fl = true;
            cursorCol3++;
            if (cursorCol3 > 8) {
                cursorCol3 = 0;
            } else {
                lockedInput = false;
            }
        } else if (isHeld(i1)) { // LEFT
            fl = true;
            cursorCol2--;
            if (cursorCol2 < 0) {
                cursorCol2 = 8;
            } else {
                lockedInput = false;
            }
        } else if (isHeld(i2)) { // RIGHT
            fl = true;
            cursorCol2++;
            if (cursorCol2 > 8) {
                cursorCol2 = 0;
            } else {
                lockedInput = false;
            }
        }
        if (fl) {
            clearKeys();
            // Leaving a cell in subState 0 commits the last action to the cell just left.
            // confirmAction writes selectedValue, and any existing value is cleared first.
            // cancelAction empties it. lastRow holds the old column and lastCol the old row.
            if (subState == 0) {
                if (lastMove == confirmAction) {
                    if (board.getValue(lastRow, lastCol) != 0) {
                        board.setValue(lastRow, lastCol, 0);
                        board.clearMarks(lastRow, lastCol);
                        board.updateCounts();
                    }
                    board.setValue(lastRow, lastCol, selectedValue);
                    board.markChanged(lastRow, lastCol);
                    board.refreshCell(lastRow, lastCol);
                    board.recount();
                } else if (lastMove == cancelAction) {
                    board.setValue(lastRow, lastCol, 0);
                    board.clearMarks(lastRow, lastCol);
                    board.updateCounts();
                }
            }
            dispatchEvent(10);
        }
    }

    /**
     * This moves one cell per call toward (targetCol, targetRow), columns first and then rows,
     * never by the shorter wrapped path. A wrap step returns without dispatchEvent(10).
     */
    private static void moveCursorToTarget() {
        lastRow = cursorCol2;
        lastCol = cursorCol3;
        if (targetCol > cursorCol2) {
            cursorCol2++;
            if (cursorCol2 > 8) {
                cursorCol2 = 0;
                return;
            }
            dispatchEvent(10);
            return;
        }
        if (targetCol < cursorCol2) {
            cursorCol2--;
            if (cursorCol2 < 0) {
                cursorCol2 = 8;
                return;
            }
            dispatchEvent(10);
            return;
        }
        if (targetRow > cursorCol3) {
            cursorCol3++;
            if (cursorCol3 > 8) {
                cursorCol3 = 0;
                return;
            }
            dispatchEvent(10);
            return;
        }
        if (targetRow < cursorCol3) {
            cursorCol3--;
            if (cursorCol3 < 0) {
                cursorCol3 = 8;
                return;
            }
            dispatchEvent(10);
        }
    }

    /**
     * The four slots form a 2x2 grid: 0 1 on top, 2 3 below. Up and down move by 2 and wrap. Left
     * and right both swap within the row. The animation restarts only when the slot changes.
     */
    private static void moveHighlight() {
        int i1 = highlightSlot;
        if (wasPressed(1024)) { // UP
            if (highlightSlot - 2 >= 0) {
                highlightSlot -= 2;
            } else {
                highlightSlot += 2;
            }
        } else if (wasPressed(2048)) { // DOWN
            if (highlightSlot + 2 <= 3) {
                highlightSlot += 2;
            } else {
                highlightSlot -= 2;
            }
        } else if (wasPressed(4096)) { // LEFT
            if (highlightSlot == 0) {
                highlightSlot = 1;
            } else if (highlightSlot == 1) {
                highlightSlot = 0;
            } else if (highlightSlot == 2) {
                highlightSlot = 3;
            } else if (highlightSlot == 3) {
                highlightSlot = 2;
            }
        } else if (wasPressed(8192)) { // RIGHT
            if (highlightSlot == 0) {
                highlightSlot = 1;
            } else if (highlightSlot == 1) {
                highlightSlot = 0;
            } else if (highlightSlot == 2) {
                highlightSlot = 3;
            } else if (highlightSlot == 3) {
                highlightSlot = 2;
            }
        }
        if (i1 != highlightSlot) {
            buttonNext.setAnimation(4 + highlightSlot, true);
        }
    }

    private static void readNumberKey() {
        numberKeyPressed = true;
        // Key bit 1 << n selects digit n: 2 is 1, 4 is 2, up to 512 is 9. Only the first pressed
        // key in this order counts.
        if (wasPressed(2)) { // 1
            selectedValue = 1;
            return;
        } else if (wasPressed(4)) { // 2
            selectedValue = 2;
            return;
        } else if (wasPressed(8)) { // 3
            selectedValue = 3;
            return;
        } else if (wasPressed(16)) { // 4
            selectedValue = 4;
            return;
        } else if (wasPressed(32)) { // 5
            selectedValue = 5;
            return;
        } else if (wasPressed(64)) { // 6
            selectedValue = 6;
            return;
        } else if (wasPressed(128)) { // 7
            selectedValue = 7;
            return;
        } else if (wasPressed(256)) { // 8
            selectedValue = 8;
            return;
        } else if (wasPressed(512)) { // 9
            selectedValue = 9;
            return;
        } else {
            numberKeyPressed = false;
        }
        // Outside subState 0, a frame with no number key resets selectedValue to 0. In subState 0
        // the last number stays selected so moveCursorByKey can write it when the cursor leaves
        // the cell.
        if (subState != 0) {
            selectedValue = 0;
        }
    }

    /**
     * lastMove is read later by moveCursorByKey to decide what to commit. If i1 matches none of
     * the three actions, only lastMove changes.
     */
    private static void handleActionSelect(int i1) {
        lastMove = i1;
        if (i1 == confirmAction) {
            if (gameMode2 != 6) saveSnapshot();
            if (gameMode2 == 4) {
                if (isNormalPhase()) {
                    actionFrame.setAnimation(1, false);
                } else {
                    actionFrame.setAnimation(2, false);
                }
            } else {
                buttonNext.setAnimation(1, false);
            }
            clickEffect.setAnimation(0, false);
            return;
        }
        if (i1 == animFrame2) {
            actionFrame.setAnimation(0, false);
            clickEffect.setAnimation(3, false);
            return;
        }
        if (i1 == cancelAction) {
            // A sound failure is ignored so the action still takes effect.
            try {
                forceTrack(10);
            } catch (Exception e1) {
            }
            saveSnapshot();
            buttonNext.setAnimation(2, false);
            clickEffect.setAnimation(2, false);
        }
    }

    /**
     * This runs only in mode 0. The marker sits at row 1 while the cursor is in rows 3 to 5,
     * otherwise at row 4. progressStep is capped at 4, so the animation index stays between 2 and
     * 5.
     */
    static void updateLevelCursor2() {
        if (gameMode2 != 0) return;
        if (cursorCol3 >= 3 && cursorCol3 < 6) {
            markerY = rowPixelY(1);
        } else {
            markerY = rowPixelY(4);
        }
        progressStep++;
        if (progressStep > 4) progressStep = 4;
        menuList.setAnimation(2 + (progressStep - 1), false);
    }

    private static void dispatchEvent(int i1) {
        // subState is set before any side effect, so a nested dispatchEvent call decides the final
        // state.
        subState = i1;
        frameDrawn = true;
        if (i1 == 6) {
            keypadButton.setAnimation(1, false);
            board.clearBoard();
            // hintsUsed is counted only in modes 0, 2 and 3. It is the divisor in updateTimeRanks.
            if (gameMode2 == 0 || gameMode2 == 2 || gameMode2 == 3) {
                hintsUsed++;
            }
            animDelay = 0;
            return;
        }
        // The marker follows the same row rule as updateLevelCursor2. A negative progressStep uses
        // animation 2.
        if (i1 == 33 && progressStep != 0) {
            if (progressStep > 0) {
                menuList.setAnimation(2 + (progressStep - 1), false);
            } else {
                menuList.setAnimation(2, false);
            }
            if (cursorCol3 < 3) {
                markerY = rowPixelY(4);
                return;
            }
            if (cursorCol3 < 6) {
                markerY = rowPixelY(1);
                return;
            }
            markerY = rowPixelY(4);
            return;
        }
        if (i1 == 33 && progressStep == 0) {
            menuList.setAnimation(13, false);
            if (cursorCol3 < 3) {
                markerY = rowPixelY(4);
                return;
            }
            if (cursorCol3 < 6) {
                markerY = rowPixelY(1);
                return;
            }
            markerY = rowPixelY(4);
            return;
        }
        if (i1 == 7) {
            keypadButton.setAnimation(0, false);
            return;
        }
        if (i1 == 1) {
            highlightSlot = 0;
            buttonNext.setAnimation(4 + highlightSlot, true);
            return;
        }
        if (i1 == 8) {
            animTime = 0;
            if (gameMode2 == 4) {
                animDelay = 0;
                // flushStorage runs before the track starts. Playback errors are ignored so the
                // dialog animation still starts.
                if (Board.levelCount > 0) {
                    flushStorage();
                    try {
                        playTrack(1);
                    } catch (Exception e1) {
                    }
                    dialogBox.setAnimation(2, false);
                    return;
                }
                flushStorage();
                try {
                    playTrack(2);
                } catch (Exception e2) {
                }
                dialogBox.setAnimation(1, false);
                return;
            }
            flushStorage();
            try {
                playTrack(1);
            } catch (Exception e3) {
            }
            frameButton.setAnimation(0, false);
            backFrame.setAnimation(0, false);
            return;
        }
        if (i1 == 9) {
            actionCounter = 0;
            return;
        }
        if (i1 == 10) {
            board.clearPending();
            animTick2 = 0;
            return;
        }
        if (i1 == 0) {
            bonusTimer = 0;
            return;
        }
        if (i1 == 2) {
            animDelay = 0;
            if (board.pending) {
                clickEffect.setAnimation(0, false);
                return;
            }
            clickEffect.setAnimation(8, true);
            return;
        }
        if (i1 == 4) {
            board.clearPending();
            if (gameMode2 != 6) buttonNext.setAnimation(0, true);
            // dispatchEvent(31) replaces subState, so in mode 4 outside the normal phase this call
            // ends with subState 31, not 4. In mode 5, subState ends at 14. The hint cell count is
            // difficulty + 2, or combo2 + 1 while inGame.
            if (gameMode2 == 4 && !isNormalPhase()) {
                dispatchEvent(31);
                int i2 = difficulty + 2;
                if (inGame) i2 = combo2 + 1;
                pickHintCell(i2);
            }
            if (gameMode2 == 5) dispatchEvent(14);
            return;
        }
        if (i1 == 3) {
            buttonNext.setAnimation(0, true);
            return;
        }
        if (i1 == 13) {
            frameButton.setAnimation(0, false);
            boardFrame.setAnimation(0, false);
            buttonSpriteL.setAnimation(0, false);
            buttonSpriteM.setAnimation(0, false);
            buttonSpriteN.setAnimation(0, false);
            return;
        }
        if (i1 == 30) {
            animDelay = 0;
            clickEffect.setAnimation(8, true);
            return;
        }
        if (i1 == 31) {
            return;
        }
        if (i1 == 32) {
            try {
                forceTrack(13);
            } catch (Exception e4) {
            }
            dialogBox.setAnimation(0, false);
            animDelay = 0;
            return;
        }
        if (i1 == 12) {
            animDelay = 0;
            return;
        }
        if (i1 == 15) {
            animDelay = 0;
            return;
        }
        if (i1 == 16) {
            try {
                forceTrack(22);
            } catch (Exception e5) {
            }
            cursorMenu.setAnimation(0, false);
            return;
        }
        if (i1 == 18) {
            buttonNext.setAnimation(3, true);
        }
    }

    private static void setScreenState(int i1) {
        gameMode2 = i1;
    }

    /**
     * This offsets a candidate inside its cell. Even slots go 8 px left and odd slots 8 px right.
     * cellX(0, 1) = 39 + 8 = 47.
     */
    private static int cellX(int i1, int i2) {
        return columnPixelX(i1) + (i2 % 2 == 0 ? -1 : 1) * 8;
    }

    /**
     * Slots 0 and 1 sit 8 px above the cell centre, and slots 2 and 3 sit 8 px below it.
     */
    private static int cellY(int i1, int i2) {
        int y;
        return y = rowPixelY(i1) + (i2 / 2 == 0 ? -1 : 1) * 8;
    }

    /**
     * Each cell is 34 px, plus 2 px after every 3-cell box. Column 3 gives 39 + 102 + 2 = 143, and
     * column 8 gives 39 + 272 + 4 = 315.
     */
    private static int columnPixelX(int i1) {
        return 39 + i1 * 34 + 2 * (i1 / 3);
    }

    /**
     * Rows use the same spacing from y 117. Row 1 gives 151, row 4 gives 255, and row 8 gives 393.
     */
    private static int rowPixelY(int i1) {
        return 117 + i1 * 34 + 2 * (i1 / 3);
    }

    /**
     * The time rank uses whole minutes. 125000 ms gives 2. The search runs from index 9 down and
     * takes the first grade whose time is above the minutes, or 0 if none. Ranks are stored as 1
     * to 10.
     */
    private static void updateTimeRanks() {
        int i1 = 0;
        int i2 = (int) (elapsedMillis / 1000) / 60;
        for (int i3 = 9; i3 >= 0; i3--) {
            // difficulty must index a row with at least 10 entries in both gradeTimes and
            // percentThresholds.
            if (i2 < gradeTimes[difficulty][i3]) {
                i1 = i3;
                break;
            }
        }
        pushRankEntry(0, i1 + 1);
        // With hintsUsed 20 and baseMoveCount 5 this is 75. When hintsUsed is 0, safeDivide
        // returns the numerator, -baseMoveCount * 100.
        int i4 = safeDivide((hintsUsed - baseMoveCount) * 100, hintsUsed);
        int i5 = 0;
        for (int i6 = 9; i6 >= 0; i6--) {
            if (i4 >= percentThresholds[difficulty][i6]) {
                i5 = i6;
                break;
            }
        }
        pushRankEntry(1, i5 + 1);
    }

    /**
     * Both arrays need at least 21 entries. -1 marks an unused slot, and slot 0 starts at 0.
     */
    private static void resetRankHistory() {
        for (int i1 = 0; i1 < 21; i1++) {
            cellHints[i1] = -1;
            cellAnswers[i1] = -1;
        }
        cellHints[0] = 0;
        cellAnswers[0] = 0;
    }

    /**
     * This shifts entries 0 to 19 up one place, dropping index 20, and puts the newest rank at 0.
     * Any other i1 is ignored.
     */
    private static void pushRankEntry(int i1, int i2) {
        switch (i1) {
            case 0:
                for (int i3 = 19; i3 >= 0; i3--) {
                    cellHints[i3 + 1] = cellHints[i3];
                }
                cellHints[0] = i2;
                return;
            case 1:
                for (int i4 = 19; i4 >= 0; i4--) {
                    cellAnswers[i4 + 1] = cellAnswers[i4];
                }
                cellAnswers[0] = i2;
                return;
            default:
                return;
        }
    }

    private static void resetCursor() {
        cursorCol2 = 0;
        cursorCol3 = 0;
    }

    /**
     * This stores the cursor cell before a change: column in bonusPoints, row in countB, the four
     * candidates in cellValues and the value in countC. frameCounter = 1 marks that a snapshot
     * exists.
     */
    private static void saveSnapshot() {
        frameCounter = 1;
        bonusPoints = cursorCol2;
        countB = cursorCol3;
        for (int i1 = 0; i1 < 4; i1++) {
            cellValues[i1] = board.getCandidate(cursorCol2, cursorCol3, i1);
        }
        countC = board.getValue(cursorCol2, cursorCol3);
    }

    /**
     * j1 is in seconds and the result is hours, minutes, seconds separated by ": ". 3725 gives
     * "01: 02: 05". 360000 seconds (100 hours) or more returns "" because hours would need three
     * digits.
     */
    private static String formatElapsed(long j1) {
        if (j1 >= 360000L) {
            return "";
        }
        int i1 = (int) (j1 / 60L);
        int i2 = (int) (j1 % 60L);
        int i3 = i1 / 60;
        int i4 = i1 % 60;
        String s1 = new StringBuffer().append(i3 < 10 ? "0" : "").append(i3).append(": ").toString();
        s1 = new StringBuffer().append(s1).append(i4 < 10 ? "0" : "").append(i4).append(": ").toString();
        s1 = new StringBuffer().append(s1).append(i2 < 10 ? "0" : "").append(i2).toString();
        return s1;
    }

    /**
     * A zero divisor returns the dividend unchanged instead of throwing ArithmeticException.
     */
    private static int safeDivide(int i1, int i2) {
        if (i2 == 0) {
            return i1;
        }
        return i1 / i2;
    }

    /**
     * Only one comma is inserted, before the last three digits: 1234 gives "1,234" and 1234567
     * gives "1234,567". Values below 1000, including negatives, are unchanged.
     */
    private static String formatWithComma(int i1) {
        String s1 = new StringBuffer().append("").append(i1).toString();
        if (i1 >= 1000) {
            s1 = new StringBuffer().append(s1.substring(0, s1.length() - 3)).append(",").append(s1.substring(s1.length() - 3)).toString();
        }
        return s1;
    }

    /**
     * nTable[1] == 5 always ends the game. -1 ends it only with extended assets and outside
     * inGame.
     */
    private static boolean isGameOver() {
        if (nTable[1] == 5) {
            return true;
        }
        if (nTable[1] == -1 && hasExtendedAssets() && !inGame) {
            return true;
        }
        return false;
    }
}
