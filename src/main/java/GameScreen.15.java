import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

    public static Graphics graphics = null;

    static int screenId;

    static boolean needsRedraw;

    /**
     * With fadeSteps 4, edgeInset is 5 and unitSize is 4.
     */
    static final int edgeInset = 2 + (Sprite.fadeSteps - 1) * 1;

    static final int unitSize = 1 * Sprite.fadeSteps;

    static int currentLevel;

    static Sprite confirmButton;

    static Sprite alertSprite;

    static boolean hasSaved;

    static int backdropIndex;

    static int mode;

    static int scrollOffset;

    static boolean altLabels;

    static int coinCount;

    static int bonus;

    static int badgeY;

    static int combo;

    static Stack moveHistory;

    static int[] activeKeys;

    static boolean locked2;

    static Sprite[] backgroundLayers;

    static Sprite boardSprite;

    static Sprite tileSprite;

    static Sprite tileLayer;

    static Sprite arrowSprites;

    static int difficulty;

    static int coins;

    static int dialogState;

    static int savedStat;

    static boolean hardMode;

    static int lifeCount;

    static boolean bonus2;

    static int buttonIndex;

    static int combo2;

    static int pageIndex;

    static int difficulty2;

    static int firstButton;

    static int[] cellHints;

    static int[] cellAnswers;

    public static Board board;

    static int subState;

    static byte[][] levelData;

    static byte[] enabledItems;

    static long elapsedMillis;

    static int combo3;

    static int fontOffset;

    static boolean extendedLayout;

    static boolean assetsLoaded;

    static boolean completed;

    static int hintsUsed;

    static int baseMoveCount;

    static boolean fastLoad;

    static int[] actionCounts;

    static int comboCount;

    static int colsDone;

    static int boxesDone;

    static int expertScore;

    static int[] colCounts;

    static int[] achievementLevels;

    static int bestScore3;

    static int exitCode;

    static int touchTarget;

    static int focusedIndex;

    static int pickupCount;

    static int selectedIndex;

    static int pressedKeyCode;

    static int lastPointerFlags;

    static int releaseBits;

    static int buttonCount;

    static int[] buttonIds;

    static int[][] buttonRects;

    static int keyCount;

    static int[] keyCodes;

    static boolean[] keyEnabled;

    static int[][] keyRects;

    private static int touchPhase;

    private static int pointerState;

    public static boolean inputPending;

    public static boolean pendingAction;

    public static boolean dialogOpen;

    public static boolean pointerDown;

    public static boolean touchReleased;

    public static int holdTimer;

    static int lastDragX;

    static boolean hovering;

    static boolean clickArmed;

    // Save record layout: 5 header bytes, section 1 from offset 5, section 2 from 245,
    // section 3 from 916, section 4 at 1731..1735; section 5 loads all of them.
    private static void loadSection(byte[] data, int section) {
        // The 5 header bytes are read on every call, including each nested call made for section
        // 5.
        int i = 0;
        altLabels = data[i++] == 1;
        assetsLoaded = data[i++] == 1;
        bonus2 = data[i++] == 1;
        hardMode = data[i++] == 1;
        buttonIndex = data[i++];
        switch (section) {
            case 5: {
                // Each section seeks its own fixed offset, so order matters only for fields two
                // sections share. For elapsedMillis and combo3, section 2 runs last and wins.
                loadSection(data, 1);
                loadSection(data, 2);
                loadSection(data, 3);
                loadSection(data, 4);
                break;
            }
            case 1: {
                // The record stores seconds; a stored 90 becomes 90000 ms.
                elapsedMillis = readInt(data, i) * 1000;
                i += 4;
                combo3 = readInt(data, i);
                i += 4;
                fontOffset = readInt(data, i);
                i += 4;
                for (int j = 0; j < 15; ++j) {
                    achievementLevels[j] = readInt(data, i);
                    i += 4;
                }
                // Section 1 holds 207 fixed bytes from offset 5, plus 4 bytes per entry of
                // actionCounts and colCounts. Those two lengths together may not exceed 8, or the
                // last byte passes offset 244 into section 2.
                for (int j = 0; j < actionCounts.length; ++j) {
                    actionCounts[j] = readInt(data, i);
                    i += 4;
                }
                comboCount = readInt(data, i);
                i += 4;
                colsDone = readInt(data, i);
                i += 4;
                boxesDone = readInt(data, i);
                i += 4;
                expertScore = readInt(data, i);
                i += 4;
                for (int j = 0; j < colCounts.length; ++j) {
                    colCounts[j] = readInt(data, i);
                    i += 4;
                }
                for (int j = 0; j < 15; ++j) {
                    activeKeys[j] = readInt(data, i);
                    i += 4;
                }
                dialogState = readInt(data, i);
                i += 4;
                savedStat = readInt(data, i);
                i += 4;
                for (int j = 0; j < 21; ++j) {
                    cellHints[j] = data[i++];
                }
                for (int j = 0; j < 21; ++j) {
                    cellAnswers[j] = data[i++];
                }
                bestScore3 = readInt(data, i);
                i += 4;
                exitCode = readInt(data, i);
                i += 4;
                hasSaved = data[i] == 1;
                break;
            }
            case 2: {
                // Section 2 spans 245..915: 3 bytes, then 81 cells of 4 bytes (324), then 81 note
                // sets of 4 bytes (324), then 5 ints (20). It ends exactly where section 3 starts
                // at 916.
                i = 245;
                board = new Board();
                completed = data[i++] == 1;
                board.puzzleType = data[i++];
                difficulty = data[i++];
                for (int j = 0; j < 9; ++j) {
                    for (int k = 0; k < 9; ++k) {
                        board.values[j][k] = data[i++];
                        board.cellStates[j][k] = data[i++];
                        board.cellFlags[j][k] = data[i++];
                        // The mark is read before i advances, so isCellSet sees all four values of
                        // this cell when counting set cells.
                        board.cellMarks[j][k] = data[i];
                        if (board.isCellSet(j, k)) {
                            ++board.setCount;
                        }
                        ++i;
                    }
                }
                for (int j = 0; j < 9; ++j) {
                    for (int k = 0; k < 9; ++k) {
                        board.cellNotes[j][k][0] = data[i++];
                        board.cellNotes[j][k][1] = data[i++];
                        board.cellNotes[j][k][2] = data[i++];
                        board.cellNotes[j][k][3] = data[i++];
                    }
                }
                elapsedMillis = readInt(data, i) * 1000;
                i += 4;
                coins = readInt(data, i);
                i += 4;
                combo3 = readInt(data, i);
                i += 4;
                hintsUsed = readInt(data, i);
                i += 4;
                baseMoveCount = readInt(data, i);
                break;
            }
            case 3: {
                // Five slots of 1 flag byte plus 162 level bytes take 5 * 163 = 815 bytes, ending
                // at 1730 just before the section 4 bytes.
                i = 916;
                for (int j = 0; j < 5; ++j) {
                    enabledItems[j] = data[i++];
                    for (int k = 0; k < 162; ++k) {
                        levelData[j][k] = data[i++];
                    }
                }
                break;
            }
            case 4: {
                // Only a 1 turns extendedLayout on; any other byte leaves its current value. The
                // four extra bytes are read only while it is on.
                if ((data[1731]) == 1) {
                    extendedLayout = true;
                }
                if (extendedLayout) {
                    combo2 = data[1732];
                    pageIndex = data[1733];
                    difficulty2 = data[1734];
                    lifeCount = data[1735];
                }
                break;
            }
        }
    }

    private static void loadExtras() {
        byte[] data;
        // Without a record, extendedLayout is forced off, so the button checks use the standard
        // indices.
        if ((data = loadRecordBytes("PlatinumSudoku2")) == null) {
            extendedLayout = false;
            return;
        }
        loadSection(data, 4);
    }

    private static void loadSaveSlot(int section) {
        byte[] data;
        if ((data = loadRecordBytes("PlatinumSudoku2")) != null) {
            loadSection(data, section);
            return;
        }

        // No record yet: create one from the current state
        writeSaveState(data = new byte[1736], 5);
        saveRecordBytes("PlatinumSudoku2", data);
    }

    private static void saveSection(int section) {
        if (!fastLoad) {
            // Section 2 is written only when fastLoad is set; other sections always are.
            if (section == 2) {
                return;
            }
        }
        byte[] data;
        // Starting from the stored record keeps the bytes writeSaveState leaves alone; with no
        // record those bytes stay zero.
        if ((data = loadRecordBytes("PlatinumSudoku2")) == null) {
            data = new byte[1736];
        }
        writeSaveState(data, section);
        saveRecordBytes("PlatinumSudoku2", data);
    }

    protected final void pointerPressed(int x, int y) {
        // In landscape, rotate the coordinates into portrait space
        if (getWidth() > getHeight()) {
            int t = y;
            y = x;
            // Portrait width is taken as 360: a landscape touch at (100, 50) maps to (310, 100).
            x = 360 - t;
        }
        // Running the drag logic first updates focus and hover for the touched point, except on
        // screen 23.
        if (screenId != 23) {
            pointerDragged(x, y);
        }
        DeviceInfo.trackPointer(x, y);
        clickArmed = false;
        touchReleased = false;
        if (buttonRects != null) {
            for (int index = 0; index < buttonCount; ++index) {
                if (buttonRects[index] == null) continue;
                if (isPointInRect(x, y, buttonRects[index])) {
                    // On screen 6 in mode 0 one button cannot be pressed: index 10 on the large
                    // menu, otherwise 8, or 9 with extendedLayout.
                    if (((DeviceInfo.isLargeMenu() && index == 10) || ((!extendedLayout && !DeviceInfo.isLargeMenu() && index == 8) || (extendedLayout && !DeviceInfo.isLargeMenu() && index == 9))) && screenId == 6 && mode == 0) continue;
                    hovering = true;
                    pendingAction = true;
                    pointerDown = false;
                    return;
                }
                // Reset after each missed button, so when nothing matches, hovering ends false.
                hovering = false;
            }
        }
        if (keyRects != null) {
            for (int index = 0; index < keyCount; ++index) {
                if (keyRects[index] == null || !keyEnabled[index] || !isPointInRect(x, y, keyRects[index])) continue;
                // A press on the key already picked up is ignored until the touch cycle is back to
                // idle (releaseBits 1).
                if (pickupCount == index && releaseBits != 1) return;
                selectedIndex = index;
                pressedKeyCode = keyCodes[selectedIndex];
                if (pressedKeyCode == -6 || pressedKeyCode == -7) {
                    dialogOpen = true;
                }
                pointerDown = true;
                pendingAction = false;
                return;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (getWidth() > getHeight()) {
            int t = y;
            y = x;
            x = 360 - t;
        }
        DeviceInfo.releasePointer(x, y);
        if (screenId == 7) {
            // On screen 7 any release acts as a full press and release of KEY_NUM5 (53).
            keyPressed(53);
            keyReleased(53);
        }
        pendingAction = false;
        pointerDown = false;
        if (screenId != 130) {
            pressedKeyCode = -1;
        }
        dialogOpen = false;
        touchReleased = true;
        pointerState = 1;
        hovering = false;
        // A key cycle already in progress (releaseBits 4 to 15) gets its release bit, which lets
        // updateTouchState leave phase 8.
        if (releaseBits >= 4 && releaseBits < 16) {
            releaseBits |= 16;
        }
        if (buttonRects != null) {
            for (int index = 0; index < buttonCount; ++index) {
                if (locked2) {
                    backdropIndex = focusedIndex;
                }
                if (buttonRects[index] == null) continue;
                if (isPointInRect(x, y, buttonRects[index])) {
                    if (DeviceInfo.isLargeMenu()) {
                        if (!extendedLayout && index == 10 && screenId == 6 && mode == 0) continue;
                        focusedIndex = index;
                    } else if (((!extendedLayout && index == 8) || (extendedLayout && index == 9)) && screenId == 6 && mode == 0) {
                        continue;
                    } else if (mode == 0 && screenId != 26 && screenId != 8 && screenId != 15) {
                        // One slot of the menu is skipped, so later buttons shift by one
                        if (scrollOffset == 0) {
                            // With scrollOffset 0 the gap is after index 3, otherwise after index
                            // 2; index 4 here focuses slot 5.
                            if (index >= 4) {
                                focusedIndex = index + 1;
                            } else {
                                focusedIndex = index;
                            }
                        } else if (index >= 3) {
                            focusedIndex = index + 1;
                        } else {
                            focusedIndex = index;
                        }
                    } else {
                        focusedIndex = index;
                    }
                    // Flag 16 makes updateTouchState send a press of key code -5, with the
                    // matching release a few updates later.
                    lastPointerFlags = 16;
                    inputPending = true;
                    clickArmed = true;
                    touchTarget = 1;
                    touchPhase = 2;
                    return;
                }
                clickArmed = false;
            }
        }
        if (keyRects != null) {
            for (int index = 0; index < keyCount; ++index) {
                if (keyRects[index] == null || !keyEnabled[index] || !isPointInRect(x, y, keyRects[index])) continue;
                if (pickupCount == index) {
                    if (releaseBits != 1) return;
                } else {
                    // pickupCount is assigned first, so the release sent is for the newly touched
                    // key's code.
                    keyReleased(keyCodes[pickupCount = index]);
                }
                selectedIndex = index;
                pickupCount = index;
                // A short remaining hold is raised back to 50 draws, so the pressed digit stays
                // visible.
                if (holdTimer > 0 && holdTimer < 50) {
                    holdTimer = 50;
                }
                touchTarget = 2;
                // releaseBits 2 with touchPhase 2 starts the key cycle: a press on the next
                // update, then phases 4, 8, 16, 32 and 64, back to idle 1.
                releaseBits = 2;
                touchPhase = 2;
                return;
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (getWidth() > getHeight()) {
            int t = y;
            y = x;
            x = 360 - t;
        }
        DeviceInfo.trackPointer(x, y);
        pointerState = 3;
        if (buttonRects != null) {
            for (int index = 0; index < buttonCount; ++index) {
                if (buttonRects[index] == null) continue;
                if (!DeviceInfo.isLargeMenu()) {
                    // This excludes the same button as pointerPressed: index 8, or 9 with
                    // extendedLayout, on screen 6 in mode 0.
                    if (((extendedLayout || index != 8) && (!extendedLayout || index != 9)) || screenId != 6 || mode != 0) {
                        if (mode == 0 && screenId != 26 && screenId != 8 && screenId != 15) {
                            if (isPointInRect(x, y, buttonRects[index])) {
                                // This applies the same one-slot shift as pointerReleased.
                                if (scrollOffset == 0) {
                                    if (index < 4) {
                                        focusedIndex = index;
                                    } else {
                                        focusedIndex = index + 1;
                                    }
                                    inputPending = true;
                                    hovering = true;
                                    touchTarget = 1;
                                    return;
                                }
                                if (index < 3) {
                                    focusedIndex = index;
                                } else {
                                    focusedIndex = index + 1;
                                }
                                inputPending = true;
                                hovering = true;
                                touchTarget = 1;
                                return;
                            }
                            hovering = false;
                            continue;
                        } else if (isPointInRect(x, y, buttonRects[index])) {
                            focusedIndex = index;
                            inputPending = true;
                            hovering = true;
                            touchTarget = 1;
                            return;
                        } else {
                            hovering = false;
                            continue;
                        }
                    }
                    continue;
                } else {
                    if ((extendedLayout || index != 9) || screenId != 6 || mode != 0) {
                        if (isPointInRect(x, y, buttonRects[index])) {
                            focusedIndex = index;
                            if (locked2) {
                                backdropIndex = focusedIndex;
                            }
                            inputPending = true;
                            hovering = true;
                            touchTarget = 1;
                            return;
                        }
                        hovering = false;
                        continue;
                    }
                    continue;
                }
            }
        }
        if (keyRects != null) {
            lastDragX = x;
            for (int index = 0; index < keyCount; ++index) {
                if (keyRects[index] == null || !keyEnabled[index]) continue;
                if (isPointInRect(x, y, keyRects[index])) {
                    selectedIndex = index;
                    holdTimer = 50;
                    pressedKeyCode = keyCodes[selectedIndex];
                    if (pressedKeyCode == -6 || pressedKeyCode == -7) {
                        dialogOpen = true;
                    }
                    return;
                } else if (mode != 16 && screenId != 8 && screenId != 23) {
                    pressedKeyCode = -1;
                }
            }
        }
    }

    // Steps the touch state machine, turning taps into key press and release events
    private void updateTouchState() {
        // The else-if chain moves at most one phase per call, so one tap takes several calls to go
        // from 2 back to idle 1.
        if ((touchPhase & 2) != 0) {
            if (touchTarget == 1) {
                if ((lastPointerFlags & 2) != 0) {
                    lastPointerFlags = 4;
                    touchPhase = 4;
                } else if ((lastPointerFlags & 16) != 0 && screenId != 28) {
                    keyPressed(-5);
                    lastPointerFlags = 32;
                    touchPhase = 4;
                }
            }
            if ((releaseBits & 2) != 0) {
                keyPressed(keyCodes[pickupCount = selectedIndex]);
                releaseBits = 4;
                touchPhase = 4;
            }
        } else if ((touchPhase & 4) != 0) {
            if (touchTarget == 1) {
                if ((lastPointerFlags & 4) != 0) {
                    lastPointerFlags = 8;
                    touchPhase = 8;
                }
                if ((lastPointerFlags & 32) != 0) {
                    lastPointerFlags = 64;
                    touchPhase = 8;
                }
            }
            if ((releaseBits & 4) != 0) {
                releaseBits |= 8;
                touchPhase = 8;
            }
        } else if ((touchPhase & 8) != 0) {
            if (touchTarget == 1) {
                touchPhase = 16;
            }
            // The key path waits here until pointerReleased adds bit 16.
            if ((releaseBits & 8) != 0) {
                if ((releaseBits & 16) != 0) {
                    touchPhase = 16;
                }
            }
        } else if ((touchPhase & 16) != 0) {
            if (touchTarget == 1) {
                if ((lastPointerFlags & 64) != 0 || (lastPointerFlags & 8) != 0) {
                    keyReleased(-5);
                    touchPhase = 32;
                }
            }
            // The key path sends no keyReleased; the press from phase 2 is its only event.
            if ((releaseBits & 16) != 0) {
                pickupCount = selectedIndex;
                releaseBits = 32;
                touchPhase = 32;
            }
        } else if ((touchPhase & 32) != 0) {
            if ((releaseBits & 32) != 0) {
                releaseBits = 64;
            }
            if ((lastPointerFlags & 64) != 0) {
                lastPointerFlags = 8;
            }
            touchPhase = 64;
        } else if ((touchPhase & 64) != 0) {
            if ((releaseBits & 64) != 0) {
                // releaseBits 1 is the idle value that the pointer handlers check before accepting
                // the same key again.
                releaseBits = 1;
            }
            touchPhase = 1;
        }
    }

    private static boolean isDragging() {
        // pointerState 3 is set by a drag, and 1 by a release or an expired hold.
        if (pointerState == 3) {
            return true;
        }
        return false;
    }

    private static boolean isPointInRect(int x, int y, int[] rect) {
        return containsPoint(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    private static boolean containsPoint(int x, int y, int rectX, int rectY, int rectW, int rectH) {
        // Edges are exclusive: rect (36, 420, 58, 42) accepts x 37..93 and y 421..461.
        if (x > rectX && y > rectY && x < rectX + rectW && y < rectY + rectH) {
            return true;
        }
        return false;
    }

    private static boolean hasFocus() {
        // Focus counts only for a button touch (touchTarget 1), not for a key touch.
        if (focusedIndex >= 0 && focusedIndex < buttonCount && touchTarget == 1) {
            return true;
        }
        return false;
    }

    private static void initButtons(int count) {
        focusedIndex = -1;
        buttonCount = 0;
        buttonRects = new int[count][];
        buttonIds = new int[count];
    }

    private static void setButton(int index, int id, int x, int y, int w, int h) {
        // An index below the count overwrites in place, the next index appends, and any higher
        // index is ignored. Appending past the capacity given to initButtons throws
        // ArrayIndexOutOfBoundsException.
        if (index < buttonCount) {
            buttonIds[index] = id;
            buttonRects[index][0] = x;
            buttonRects[index][1] = y;
            buttonRects[index][2] = w;
            buttonRects[index][3] = h;
        } else if (index == buttonCount) {
            buttonIds[buttonCount] = id;
            buttonRects[buttonCount] = new int[]{x, y, w, h};
            ++buttonCount;
        }
    }

    private static void clearButtons() {
        // Keeps the arrays; later setButton calls append fresh rectangles from index 0.
        focusedIndex = -1;
        buttonCount = 0;
    }

    private static void resetButtonCount() {
        // Unlike clearButtons, this keeps focusedIndex.
        buttonCount = 0;
    }

    private static int getSelectedId() {
        // Returns -1 when nothing is focused or no buttons were set up.
        if (buttonIds == null || focusedIndex == -1) {
            return -1;
        }
        return buttonIds[focusedIndex];
    }

    private static void initKeys(int count) {
        // pickupCount -1 means no key has been picked up yet.
        pickupCount = -1;
        keyCount = 0;
        keyRects = new int[count][];
        keyCodes = new int[count];
        keyEnabled = new boolean[count];
    }

    private static void addKey(int keyCode, int x, int y, int w, int h) {
        addKeyAt(keyCount, keyCode, x, y, w, h);
    }

    private static void addKeyAt(int index, int keyCode, int x, int y, int w, int h) {
        setKey(index, keyCode, x, y, w, h, true);
    }

    private static void setKey(int index, int keyCode, int x, int y, int w, int h, boolean enabled) {
        // Same rules as setButton: overwrite below keyCount, append at keyCount, ignore above.
        // Appending past the initKeys capacity throws.
        if (index < keyCount) {
            keyCodes[index] = keyCode;
            keyRects[index][0] = x;
            keyRects[index][1] = y;
            keyRects[index][2] = w;
            keyRects[index][3] = h;
            keyEnabled[index] = enabled;
        } else if (index == keyCount) {
            keyCodes[keyCount] = keyCode;
            keyRects[keyCount] = new int[]{x, y, w, h};
            keyEnabled[keyCount] = enabled;
            ++keyCount;
        }
    }

    private static void setTwoKeys() {
        // Keeps the first two registered keys and drops the rest without clearing the arrays.
        keyCount = 2;
    }

    private static boolean isDigitKey() {
        // Accepts KEY_NUM1..KEY_NUM9 (49..57); KEY_NUM0 (48) belongs to isActionKey.
        if (pressedKeyCode != 49 && pressedKeyCode != 50 && pressedKeyCode != 51 && pressedKeyCode != 52 && pressedKeyCode != 53 && pressedKeyCode != 54 && pressedKeyCode != 55 && pressedKeyCode != 56 && pressedKeyCode != 57) {
            return false;
        }
        return true;
    }

    private static boolean isActionKey() {
        // Star (42), pound (35) and KEY_NUM0 (48).
        if (pressedKeyCode != 42 && pressedKeyCode != 35 && pressedKeyCode != 48) {
            return false;
        }
        return true;
    }

    private static void drawNumberPad() {
        // Tiles switch to palette 1 only while the game is not over.
        if (isGameOver()) {
            boardSprite.setPaletteIndex(0);
            alertSprite.setPaletteIndex(0);
            tileSprite.setPaletteIndex(0);
        } else {
            boardSprite.setPaletteIndex(0);
            alertSprite.setPaletteIndex(0);
            tileSprite.setPaletteIndex(1);
        }
        // Digits 1-5 on the upper row, 6-9 on the lower row
        for (int i = 0; i < 9; ++i) {
            // Frame 2*i is the normal tile and 2*i+1 the pressed one. The upper row sits at x = 36
            // + 60*i (36..276), y 420; the lower row at x = 64 + 60*(i-5) (64..244), y 468.
            if (i >= 5) {
                tileSprite.paintSprite(graphics, 0 + i * 2, 64 + 60 * (i - 5), 468, 0);
                continue;
            }
            tileSprite.paintSprite(graphics, 0 + i * 2, 36 + 60 * i, 420, 0);
        }
        // The pressed frame shows only while touched or dragging, never during a button press or
        // in subState 50.
        if ((subState != 50) && (!touchReleased || isDragging()) && !pendingAction) {
            // Digit keys must sit at key indices firstButton..firstButton+8, so keyCount should
            // equal firstButton when the addKey calls below run.
            if (selectedIndex >= firstButton && selectedIndex < firstButton + 9) {
                if (isDigitKey()) {
                    // Draw the pressed frame of the touched digit
                    if (selectedIndex >= 5 + firstButton && selectedIndex < firstButton + 9) {
                        tileSprite.paintSprite(graphics, 1 + (selectedIndex - firstButton) * 2, 64 + 60 * (selectedIndex - 5 - firstButton), 468, 0);
                    } else {
                        tileSprite.paintSprite(graphics, 1 + (selectedIndex - firstButton) * 2, 36 + 60 * (selectedIndex -
                                firstButton), 420, 0);
                    }
                    // holdTimer counts down once per draw. At 0 the touch is treated as released
                    // and the timer is rearmed to 50.
                    if (holdTimer > 0) {
                        --holdTimer;
                    } else {
                        touchReleased = true;
                        pointerState = 1;
                        holdTimer = 50;
                    }
                }
            }
        }
        // addKey appends at keyCount on every draw, so the key list must be reset before each draw
        // or the arrays overflow.
        addKey(49, 36, 420, 58, 42);
        addKey(50, 92, 420, 58, 42);
        addKey(51, 152, 420, 58, 42);
        addKey(52, 212, 420, 58, 42);
        addKey(53, 272, 420, 58, 42);
        addKey(54, 60, 468, 58, 42);
        addKey(55, 120, 468, 58, 42);
        addKey(56, 180, 468, 58, 42);
        addKey(57, 240, 468, 58, 42);
    }

}
