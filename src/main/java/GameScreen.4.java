import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the whole game. All state is held in static fields, so every input handler and draw
 * routine reads and writes one shared set of values whatever the instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics =
            null; // Reusable graphics context for drawing to the canvas
    static int screenId; // Current screen/state ID controlling game flow
    static boolean needsRedraw;
    private long lastTick2;
    private static long startTime;
    public static final int[] costs = {2, 4, 0};
    static final int unitSize =
            1 * Sprite.fadeSteps;
    static int currentLevel;
    static boolean hasSelection;
    private static GameScreen instance;
    static int score;
    private static byte[] keyBuffer;
    static Sprite alertSprite;
    static Sprite buttonSprite;
    static AnimationPlayer bgAnim;
    static boolean dirty2;
    /**
     * Index of the highlighted menu entry. Its triple starts at actionTable[3 * (hintCount2 + 1)].
     */
    static int hintCount2;
    /**
     * Negative while no dialog is up. 0 takes the first-answer branch, and handlers put it back to
     * -1 after acting.
     */
    static int cols2;
    /**
     * String id shown as the dialog message; reset to -1 together with cols2.
     */
    static int cellsLeft;
    static int mode;
    /**
     * Three ints per entry after a leading triple that is never selected, so there are length / 3
     * - 1 selectable entries.
     */
    static int[] actionTable;
    static int cursorX;
    static int cursorY;
    static boolean altLabels;
    static boolean autoFill2;
    /**
     * Screen saved by resetGame for the main-menu handler to return to.
     */
    static int boardY;
    static boolean focusChanged;
    static int animFrame;
    static int mistakes;
    static int animationStep;
    static int coinCount;
    static int bonus;
    static int badgeY;
    static int combo;
    static int animTick;
    static int badgeIndex;
    /**
     * Back stack of selected indexes, pushed before entering sub-screens.
     */
    static Stack moveHistory;
    static final int[][] levelCounts;
    /**
     * Chosen option per row in mode 14, kept within levelCounts[row].
     */
    static int[] levelIndex;
    static int menuCounter;
    public static boolean soundOn;
    public static boolean animDone;
    public static boolean animFinished;
    static boolean compactLayout;
    /**
     * In the two-button dialog, true while the first button is focused.
     */
    static boolean gameWon;
    static boolean gameLost;
    static boolean locked2;
    public static boolean boardDone;
    static Sprite boardSprite;
    static Sprite tileSprite;
    static int difficulty;
    static int solveCount;
    static int dialogState;
    static Sprite hudSprite;
    static int dialogStep;
    static boolean hardMode;
    static boolean bonus2;
    static int buttonIndex;
    static String[] menuText;
    static int style;
    static int dialogFallback;
    static int[] savedSlots;
    static int cursorIndex;
    static int bonusTimer2;
    public static Board board; // Current sudoku puzzle grid
    static boolean inGame;
    static int gameMode2;
    static int subState;
    static byte[] enabledItems;
    static int subMode;
    static int selectedSlot;
    static int frameCounter;
    static boolean extendedLayout;
    static boolean assetsLoaded;
    static boolean completed;
    static boolean continueFlag;
    static int baseMoveCount;
    static int listOffset;
    static boolean darkMode;
    static int actionValue;
    static int[] actionCounts;
    static int comboCount;
    static int colsDone;
    static int boxesDone;
    static int expertScore;
    static int[] colCounts;
    static int[] achievementLevels;
    static boolean[] achievementChanged;
    static boolean autoSolve;
    static int bestScore3;
    static int exitCode;
    static boolean isLandscape;
    public static Sprite bodyFont; // Primary body font
    static int pressedCount;
    static int focusedIndex;
    static int lastKeyCode;
    static int lastPointerFlags;
    static int keyCount;
    public static boolean inputPending;
    public static boolean animating2;
    public static boolean keyPending;
    static boolean hovering;
    static boolean clickArmed;

    private static void handleBoardKeys() throws Exception {
        pollInput();

        // Tap/click to advance after animation
        if (wasPressed(16416)
                || wasPressed(32768)) {
            animDone = true;
        }

        // Both flags must be set. A press sets animDone, and the press blink sets both when it
        // ends. While a dialog is up, hintCount2 does not move, so the same entry is handled again
        // and the cols2 branches then read the answer.
        if (animFinished && animDone) {
            animFinished = false;
            animDone = false;
            // An entry whose id is active opens a notice instead of dispatching. compactLayout
            // gives that dialog a single button, so the second pass only closes it.
            if (isKeyActive(actionTable[3 * (hintCount2 + 1)])) {
                if (cols2 < 0) {
                    switch (actionTable[3 * (hintCount2 + 1)]) {
                        case 35:
                            startStage(217);
                            break;
                        case 36:
                            startStage(218);
                            break;
                        case 39:
                        case 42:
                            startStage(220);
                            break;
                        case 45:
                            startStage(219);
                            break;
                        default:
                            break;
                    }
                    compactLayout = true;
                } else {
                    cols2 = -1;
                    cellsLeft = -1;
                }
                forceTrack(23);
                return;
            }
            // In mode 22, activation never reaches the dispatch below; it only sets currentLevel.
            if (mode == 22) {
                currentLevel = 420;
                return;
            }
            isLandscape = false;

            /* ---- Dispatch to concrete handler ---- */
            switch (actionTable[3 * (hintCount2 + 1) + 2]) {
                case 1:
                    transitionTo(6, 3, nextScroll(0), 160, 620);
                    return;
                case 2:
                    transitionTo(6, 2, nextScroll(0), 160, 582);
                    return;
                case 3:
                    // The selection is pushed before leaving, so the back key can restore it.
                    moveHistory.push(new Integer(hintCount2));
                    setScene(17);
                    return;
                case 5:
                    moveHistory.push(new Integer(hintCount2));
                    setScene(18);
                    return;
                case 6:
                    if (cols2 < 0) {
                        startStage(57);
                        return;
                    }
                    if (cols2 == 0) {
                        screenId = -1;
                        return;
                    }
                    cols2 = -1;
                    cellsLeft = -1;
                    return;
                case 11:
                    if (extendedLayout) {
                        if (cols2 < 0) {
                            startStage(109);
                            return;
                        }
                        if (cols2 == 0) {
                            // Only the first answer starts a fresh round with prepareBoard(4). Any
                            // answer closes the dialog.
                            resetRound();
                            bonus2 = true;
                            hardMode = true;
                            extendedLayout = false;
                            continueFlag = false;
                            prepareBoard(4);
                            switchScreen(25, 0);
                            setMenuPage(0);
                            inGame = true;
                        }
                        cols2 = -1;
                        cellsLeft = -1;
                        return;
                    }
                    inGame = true;
                    continueFlag = false;
                    switchScreen(25, 0);
                    setMenuPage(0);
                    return;
                case 12:
                    transitionTo(6, 1, nextScroll(0), 160, 620);
                    return;
                case 14:
                    transitionTo(6, 15, nextScroll(0), 108, 620);
                    return;
                case 15:
                    if (completed) {
                        if (cols2 < 0) {
                            startStage(108);
                            cols2 = 0;
                            return;
                        }
                        if (cols2 == 0) {
                            continueFlag = true;
                            gameMode2 = 0;
                            switchScreen(7, 0);
                        } else {
                            dirty2 = true;
                            continueFlag = false;
                            transitionTo(6, 4, nextScroll(0), 200, 620);
                        }
                        cols2 = -1;
                        cellsLeft = -1;
                        return;
                    }
                    transitionTo(6, 4, nextScroll(0), 200, 620);
                    return;
                case 16:
                    transitionTo(6, 7, nextScroll(0), 360, 620);
                    return;
                case 17:
                    gameMode2 = 1;
                    darkMode = false;
                    switchScreen(7, 0);
                    inGame = false;
                    return;
                case 18:
                    if (assetsLoaded) {
                        gameMode2 = 6;
                        selectTopic(1);
                        inGame = false;
                        difficulty = hintCount2;
                        switchScreen(7, 0);
                        return;
                    }
                    difficulty = hintCount2;
                    gameMode2 = 0;
                    continueFlag = false;
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 19:
                    return;
                case 20:
                    // A non-zero enabledItems entry asks for confirmation first; a zero entry
                    // opens directly.
                    if (enabledItems[hintCount2] != 0) {
                        if (cols2 < 0) {
                            startStage(64);
                            return;
                        }
                        if (cols2 == 0) {
                            gameMode2 = 2;
                            subMode = 0;
                            selectedSlot = hintCount2;
                            inGame = false;
                            switchScreen(7, 0);
                        }
                        cols2 = -1;
                        cellsLeft = -1;
                        return;
                    }
                    gameMode2 = 2;
                    subMode = 0;
                    selectedSlot = hintCount2;
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 21:
                    gameMode2 = 2;
                    subMode = 1;
                    selectedSlot = hintCount2;
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 23:
                    // Ignored unless animating2 is set.
                    if (!animating2) {
                        return;
                    }
                    gameMode2 = 3;
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 24:
                    transitionTo(6, 11, nextScroll(0), 160, 620);
                    return;
                case 25:
                    inGame = true;
                    continueFlag = false;
                    if (assetsLoaded && hardMode) {
                        switchScreen(25, 0);
                        menuText = new String[2];
                        String[] args = new String[1];
                        // Inserts string 236 + buttonIndex into string 184. For example,
                        // buttonIndex 2 uses string 238.
                        args[0] = getString(2, 236 + buttonIndex);
                        menuText[0] = formatText(getString(2, 184), args);
                        menuText[1] = getString(2, 185);
                        style = 1;
                        dialogFallback = 2;
                        return;
                    }
                    switchScreen(25, 0);
                    setMenuPage(4);
                    return;
                case 26:
                    transitionTo(6, 12, nextScroll(0), 160, 620);
                    return;
                case 27:
                    transitionTo(6, 13, nextScroll(0), 160, 620);
                    return;
                case 28:
                    difficulty = hintCount2;
                    gameMode2 = 4;
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 29:
                    inGame = false;
                    difficulty = hintCount2;
                    gameMode2 = 7;
                    switchScreen(22, 0);
                    return;
                case 30:
                    difficulty = hintCount2;
                    gameMode2 = 5;
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 31:
                    transitionTo(6, 17, nextScroll(0), 160, 620);
                    return;
                case 33:
                    // Fresh indexes on each visit. Row 2 starts at option 6, so levelCounts[2]
                    // needs at least 7 options.
                    levelIndex = new int[4];
                    levelIndex[2] = 6;
                    transitionTo(6, 14, nextScroll(0), 285, 620);
                    return;
                case 34:
                    moveHistory.push(new Integer(hintCount2));
                    gameMode2 = 6;
                    selectTopic(1);
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 35:
                    moveHistory.push(new Integer(hintCount2));
                    gameMode2 = 6;
                    selectTopic(2);
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 36:
                    currentLevel = 0;
                    transitionTo(6, 22, nextScroll(0), 208, 508);
                    return;
                case 37:
                    inGame = false;
                    difficulty = hintCount2;
                    gameMode2 = 8;
                    switchScreen(22, 0);
                    return;
                case 38:
                    transitionTo(6, 18, nextScroll(0), 160, 620);
                    return;
                case 39:
                    transitionTo(6, 19, nextScroll(0), 360, 620);
                    return;
                case 42:
                    moveHistory.push(new Integer(hintCount2));
                    gameMode2 = 6;
                    selectTopic(3);
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 43:
                    moveHistory.push(new Integer(hintCount2));
                    gameMode2 = 6;
                    selectTopic(4);
                    inGame = false;
                    switchScreen(7, 0);
                    return;
                case 44:
                    moveHistory.push(new Integer(hintCount2));
                    inGame = false;
                    autoSolve = true;
                    difficulty = 0;
                    gameMode2 = 8;
                    switchScreen(22, 0);
                    return;
                case 45:
                    moveHistory.push(new Integer(hintCount2));
                    inGame = false;
                    autoSolve = true;
                    difficulty = 0;
                    gameMode2 = 7;
                    switchScreen(22, 0);
                    return;
                case 46:
                    moveHistory.push(new Integer(hintCount2));
                    openSubmenu();
                    return;
                case 48:
                    moveHistory.push(new Integer(hintCount2));
                    switchScreen(29, 0);
                    break;
                case 49:
                    moveHistory.push(new Integer(hintCount2));
                    boardDone = true;
                    openSubmenu();
                    return;
                default:
                    break;
            }
            return;
        }

        // Handle right soft key (back)
        if (wasPressed(65536) && cols2 < 0) {
            isLandscape = true;
            switch (mode) {
                case 1:
                case 3:
                case 19:
                    transitionTo(6, 18, popScroll(), 160, 620);
                    return;
                case 4:
                case 18:
                    changeState(6, 0, popScroll());
                    return;
                case 6:
                    changeState(16, 5, popScroll());
                    return;
                case 8:
                case 9:
                    transitionTo(6, 7, popScroll(), 360, 620);
                    return;
                case 11:
                case 12:
                case 17:
                    transitionTo(6, 3, popScroll(), 160, 620);
                    break;
                case 13:
                case 14:
                    transitionTo(6, 19, popScroll(), 360, 620);
                    return;
                case 15:
                case 22:
                    transitionTo(6, 1, popScroll(), 160, 620);
                    return;
                case 16:
                    transitionTo(6, 2, popScroll(), 160, 582);
                    return;
                default:
                    break;
            }
        }
    }

    private static void handleSettingsKeys() throws Exception {
        pollInput();
        if (wasPressed(16416) || wasPressed(32768)) {
            animDone = true;
        }
        if (animFinished && animDone) {
            isLandscape = false;
            animFinished = false;
            animDone = false;

            // Unlike the board menu, an active id here is ignored rather than shown as a notice.
            if (isKeyActive(actionTable[3 * (hintCount2 + 1)])) return;
            switch (actionTable[3 * (hintCount2 + 1)]) {
                case 50:
                    moveHistory.push(new Integer(hintCount2));
                    pressedCount = 6;
                    setScene(30);
                    return;
                case 51:
                    // Music on/off
                    MusicPlayer.enabled =
                            !MusicPlayer.enabled;
                    // Turning music off stops channel 0; turning it on restarts track 23.
                    if (!MusicPlayer.enabled) {
                        MusicPlayer.stopChannel(0);
                        return;
                    }
                    forceTrack(23);
                    return;
                case 52:
                    altLabels = !altLabels;
                    return;
                case 53:
                    // Confirm clearing all saved data
                    if (cols2 < 0) {
                        startStage(56);
                        return;
                    }
                    if (cols2 == 0) {
                        byte[] saveData = new byte[1736];
                        board = new Board();
                        resetStats();
                        resetAchievements();
                        // A 9 x 9 grid.
                        board.cellCount = 81;
                        // enabledItems needs at least 5 entries and the achievement arrays at
                        // least 15.
                        for (int i = 0; i < 5; i++) {
                            enabledItems[i] = 0;
                        }
                        for (int i = 0; i < 15; i++) {
                            achievementLevels[i] = 0;
                            achievementChanged[i] = false;
                        }
                        for (int i = 0; i < actionCounts.length; i++) {
                            actionCounts[i] = 0;
                        }
                        comboCount = 0;
                        colsDone = 0;
                        boxesDone = 0;
                        expertScore = 0;
                        for (int i = 0; i < colCounts.length; i++) {
                            colCounts[i] = 0;
                        }
                        dialogState = 0;
                        dialogStep = 0;
                        bestScore3 = 0;
                        exitCode = 0;
                        extendedLayout = false;
                        completed = false;
                        assetsLoaded = true;
                        hardMode = true;
                        bonus2 = true;
                        resetRound();
                        // Pack the reset state, write it, then unpack the same buffer so memory
                        // matches exactly what was stored.
                        packSave(saveData, 5);
                        saveRecord("PlatinumSudoku2", saveData);
                        unpackSave(saveData, 5);
                        // Set after unpackSave, so these values hold whatever it restored.
                        savedSlots[0] = 0;
                        savedSlots[1] = -1;
                        savedSlots[2] = -1;
                    }
                    cols2 = -1;
                    cellsLeft = -1;
                    return;
                case 66:
                    // findSlot gives -1 when nothing is found. Otherwise that slot is opened
                    // directly.
                    if (findSlot() != -1) {
                        gameMode2 = 2;
                        subMode = 0;
                        selectedSlot = findSlot();
                        inGame = false;
                        switchScreen(7, 0);
                        return;
                    }
                    if (cols2 < 0) {
                        startStage(110);
                        return;
                    }
                    if (cols2 == 0) {
                        transitionTo(6, 8, nextScroll(0), 200, 620);
                    }
                    cols2 = -1;
                    cellsLeft = -1;
                    return;
                case 67:
                    // A result of 0 needs confirmation first; any other result goes to screen 9.
                    if (findSlot() == 0) {
                        if (cols2 < 0) {
                            startStage(111);
                            return;
                        }
                        if (cols2 == 0) {
                            gameMode2 = 2;
                            subMode = 0;
                            selectedSlot = findSlot();
                            inGame = false;
                            switchScreen(7, 0);
                        }
                        cols2 = -1;
                        cellsLeft = -1;
                        return;
                    }
                    transitionTo(6, 9, nextScroll(0), 200, 620);
                    return;
                case 87:
                    transitionTo(6, 16, nextScroll(0), 208, 508);
                    break;
                default:
                    break;
            }
            return;
        }
        // Handle right soft key
        if (wasPressed(65536) && cols2 < 0) {
            isLandscape = true;
            if (mode == 7) {
                transitionTo(6, 1, popScroll(), 160, 620);
                return;
            }
            changeState(6, 0, popScroll());
        }
    }

    /**
     * Saves the current screen in boardY before switching, and starts an empty back stack. The
     * main-menu handler returns to boardY.
     */
    private static void resetGame() throws Exception {
        boardY = screenId;
        changeState(16, 5, 0);
        moveHistory = null;
        moveHistory = new Stack();
        // Stop any playing music
        MusicPlayer.stopChannel(0);
        animFrame = 0;
    }

    /**
     * Starts the track for the screen being returned to. Screen 8 uses track 4 in gameMode2 4,
     * else 3. Screen 23 uses track 5 in gameMode2 8, else 6. Other screens start nothing.
     */
    private static void syncScreenButtons() throws Exception {
        if (screenId == 8) {
            if (gameMode2 == 4)
                startTrack(4);
            else startTrack(3);
        }
        if (screenId == 23) {
            if (gameMode2 == 8) startTrack(5);
            else startTrack(6);
        }
    }


    private static boolean isMenuScreen() {
        if (boardY == 8) {
            return true;
        }
        return false;
    }

    private static void handleMainKeys() throws Exception {
        pollInput();
        if (wasPressed(16416) || wasPressed(32768)) {
            animDone = true;
        }
        if (animFinished && animDone) {
            animFinished = false;
            animDone = false;
            switch (actionTable[3 * (hintCount2 + 1)]) {
                case 4:
                    changeState(16, 21, nextScroll(0));
                    return;
                case 5:
                    moveHistory.push(new Integer(hintCount2)); // save current selection for the back stack
                    pressedCount = 16;
                    setScene(30);
                    return;
                case 8:
                    // Resumes the screen saved by resetGame, then restores its name entry, event
                    // and music.
                    setScene(boardY);
                    if (actionValue != -1) {
                        beginNameEntry(actionValue);
                        initScreen(1);
                    }
                    if (isSelectionFirst() && subState == 18) {
                        dispatchEvent(4);
                    }
                    syncScreenButtons();
                    return;
                case 11:
                    if (boardY == 23) {
                        if (cols2 < 0) {
                            startStage(57);
                            return;
                        }
                        if (cols2 == 0) {
                            screenId = -1;
                        }
                        cols2 = -1;
                        cellsLeft = -1;
                        return;
                    }
                    moveHistory.push(new Integer(hintCount2)); // save current selection for the back stack
                    enterScreen(20, new int[]{1, 16, -1, 45, 2, 2});
                    break;
                case 12:
                    moveHistory.push(new Integer(hintCount2)); // save current selection for the back stack
                    setScene(17);
                    return;

                case 13:
                    moveHistory.push(new Integer(hintCount2)); // push current selection for BACK navigation
                    cursorIndex = 8;
                    bonusTimer2 = 16;
                    resetSelection2();
                    return;
                case 14:
                    if (cols2 < 0) {
                        startStage(58);
                        return;
                    }
                    if (cols2 == 0) {
                        // Only the first answer enables autoFill2; any other answer clears it.
                        autoFill2 = true;
                    } else {
                        autoFill2 = false;
                    }
                    cols2 = -1;
                    cellsLeft = -1;
                    return;
                case 15:
                    if (cols2 < 0) {
                        startStage(222);
                        return;
                    }
                    if (cols2 == 0) {
                        // gameMode2 0 and 2 keep the board and move its cursor, and 1 builds a new
                        // board. Other modes only close the dialog.
                        if (gameMode2 == 0) {
                            board.updateLevelCursor2();
                            frameCounter = 0;
                        } else if (gameMode2 == 2) {
                            board.updateLevelCursor2();
                            frameCounter = 0;
                        } else if (gameMode2 == 1) {
                            board = new Board();
                            frameCounter = 0;
                        }
                    }
                    cols2 = -1;
                    cellsLeft = -1;
                    return;
                case 16:
                    // Toggle music: start playing the track, or stop it
                    MusicPlayer.enabled =
                            !MusicPlayer.enabled;
                    if (!MusicPlayer.enabled) {
                        MusicPlayer.stopChannel(0);
                        return;
                    }
                    forceTrack(23);
                    return;
                case 17:
                    if (boardY == 23) {
                        if (cols2 < 0) {
                            startStage(63);
                            return;
                        }
                        if (cols2 == 0) {
                            if (gameMode2 == 8) {
                                clearPiles();
                            }
                            changeState(6, 0, 0);
                        }
                        cols2 = -1;
                        cellsLeft = -1;
                        return;
                    }
                    moveHistory.push(new Integer(hintCount2)); // save current selection for the back stack
                    enterScreen(20, new int[]{1, 16, 6, 44, 2, 2});
                    return;
                default:
                    break;
            }
            return;
        }
        if (wasPressed(65536) && cols2 < 0) {
            if (mode == 5) {
                setScene(boardY);
                if (actionValue != -1) {
                    beginNameEntry(actionValue);
                    initScreen(1);
                }
                if (isSelectionFirst() && subState == 18) {
                    dispatchEvent(4);
                }
                syncScreenButtons();
                return;
            }
            if (mode == 21) {
                changeState(16, 5, popScroll());
            }
        }
    }

    private static void pollInput() throws Exception {
        // Selection and activation run only while no dialog is up (cols2 negative). Otherwise keys
        // go to processKeys, once bgAnim has finished.
        if (cols2 < 0) {
            if (hasFocus() && inputPending) {
                if (isDragging()) {
                    hintCount2 = getSelectedId();
                    gameWon = true;
                } else {
                    // Releasing after a drag activates the entry only while animating2 is set and
                    // mode is not 16.
                    if (gameWon && animating2 && mode != 16) {
                        soundOn = true;
                        gameWon = false;
                    }
                    // A tap on the entry already highlighted activates it when pointer flag 16 is
                    // set. Any other tap only moves the highlight.
                    if (hintCount2 == getSelectedId()
                            && (lastPointerFlags & 16) != 0
                            && mode != 16) {
                        soundOn = true;
                    } else {
                        hintCount2 = getSelectedId();
                    }
                }
                inputPending = false;
            }
            // A select press sets keyPending, so lastKeyCode is cleared on the following poll.
            if (keyPending) {
                lastKeyCode = -1;
                keyPending = false;
            }
            if (screenId == 6 || screenId == 16) {
                if (wasPressed(32)
                        || (wasPressed(16384) && mode != 16)) {
                    soundOn = true;
                    keyPending = true;
                }
                // Key code -6 matches the key region added at the end of drawPuzzleView.
                // focusChanged swallows one such activation.
                if (lastKeyCode == -6 || wasPressed(32768)) {
                    soundOn = true;
                    if (focusChanged) {
                        soundOn = false;
                        focusChanged = false;
                    }
                }
            }
        }
        // ------------------------------------------------------
        // Navigation
        // ------------------------------------------------------
        if (cols2 < 0) {
            // Down key
            if (wasPressed(2304)) {
                if (mode == 9) {
                    // In mode 9, Down stops at the last entry instead of wrapping. It falls back
                    // to entry 0 if the next entry is disabled.
                    if (hintCount2 + 1 >= actionTable.length / 3 - 1)
                        return;
                    hintCount2++;
                    if (enabledItems[hintCount2] == 0)
                        hintCount2 = 0;
                } else {
                    hintCount2++;
                    // Wraps after the last selectable entry. For example, an 18-int table holds 6
                    // triples, so entries 0 to 4 are selectable.
                    if (hintCount2 >= actionTable.length / 3 - 1) {
                        hintCount2 = 0;
                    }
                    // Hidden entries in mode 0 are stepped over. Each check moves one step only,
                    // so two hidden entries in a row are passed only if their ids come in the
                    // order checked.
                    if (mode == 0 && !extendedLayout && actionTable[3 * (hintCount2 + 1)] == 5)
                        hintCount2++;
                    if (
                            mode == 0 && !Capabilities.hasFeatureA() && actionTable[3 * (hintCount2 + 1)] == 15)
                        hintCount2++;
                    if (
                            mode == 0 && !Capabilities.hasFeatureB() && actionTable[3 * (hintCount2 + 1)] == 16)
                        hintCount2++;
                }
            }

            // Up key
            if (wasPressed(1028)) {
                if (mode == 9) {
                    hintCount2--;
                    if (hintCount2 < 0)
                        hintCount2 = actionTable.length / 3 - 1 - 1;
                    // Walks back over disabled entries. enabledItems[0] must be non-zero, or the
                    // index goes below zero.
                    while (enabledItems[hintCount2] == 0)
                        hintCount2--;
                } else {
                    hintCount2--;
                    if (mode == 0 && !extendedLayout
                            && actionTable[3 * (hintCount2 + 1)] == 5)
                        hintCount2--;
                    if (
                            mode == 0 && !Capabilities.hasFeatureA() && actionTable[3 * (hintCount2 + 1)] == 15)
                        hintCount2--;
                    if (
                            mode == 0 && !Capabilities.hasFeatureB() && actionTable[3 * (hintCount2 + 1)] == 16)
                        hintCount2--;
                    // The wrap is checked after the skips, so a skip that passes entry 0 also
                    // lands on the last entry.
                    if (hintCount2 < 0) {
                        hintCount2 = actionTable.length / 3 - 1 - 1;
                    }
                }
            }

            // Left key
            if (mode == 14) {
                if (wasPressed(4112)) {
                    levelIndex[hintCount2] = levelIndex[hintCount2] - 1 < 0
                            ? 0
                            : levelIndex[hintCount2] - 1;
                }
                // Right key
                if (wasPressed(8256)) {
                    // Clamped to the row's option count. With 3 options the index stays within 0
                    // to 2.
                    levelIndex[hintCount2] = levelIndex[hintCount2] + 1 >= levelCounts[hintCount2].length
                            ? levelIndex[hintCount2]
                            : levelIndex[hintCount2] + 1;
                    return;
                }
            }
        } else if (bgAnim.finished) {
            // Keypad input while a dialog is shown
            processKeys();
        }
    }

    /**
     * Draws the dialog over bgAnim: message cellsLeft from string table 1, then one or two
     * buttons, the press blink and the hit regions.
     */
    private static void drawPuzzleView() throws Exception {
        int row = bodyFont.getFrameHeight(0);

        // x 180 is the centre of the 360-wide button regions registered below.
        bgAnim.drawAt(180, 320, 0, true);

        if (bgAnim.finished) {
            String highscore = getString(1, cellsLeft);
            short[] segs = bodyFont.wrapText(highscore, 285);
            bodyFont.setPaletteIndex(1);
            bodyFont.drawWrapped(
                    screenGraphics,
                    highscore,
                    segs,
                    180,
                    275,
                    0,
                    -1,
                    3);

            // Layout follows the font line height. With a row of 20, btnY is 407 and btnY2 is 499.
            int btnY = 267 + row * 7;
            int btnY2 = btnY + 32 + row * 3;

            // Compute button positions
            bonus = btnY + 48 + 2;
            coinCount = btnY2 + 48 + 2;

            // Draw button backgrounds
            if (compactLayout) {
                buttonSprite.paintSprite(
                        screenGraphics,
                        0,
                        180,
                        btnY2 + 48 + 2 - 50,
                        0);
            } else {
                buttonSprite.paintSprite(
                        screenGraphics,
                        0,
                        180,
                        btnY + 48 + 2 - 25,
                        0);
                buttonSprite.paintSprite(
                        screenGraphics,
                        0,
                        180,
                        btnY2 + 48 + 2 - 25,
                        0);
            }

            // Draw button highlights
            if (compactLayout) {
                buttonSprite.paintSprite(
                        screenGraphics,
                        1,
                        180,
                        btnY2 + 48 + 2 - 50,
                        0);
            } else {
                // gameLost records the focused button, true for the first and false for the
                // second. It decides which label blinks.
                if (focusedIndex == 0 && hovering) {
                    buttonSprite.paintSprite(
                            screenGraphics,
                            1,
                            180,
                            btnY + 48 + 2 - 25,
                            0);
                    gameLost = true;
                } else if (focusedIndex == 1 && hovering) {
                    buttonSprite.paintSprite(
                            screenGraphics,
                            1,
                            180,
                            btnY2 + 48 + 2 - 25,
                            0);
                    gameLost = false;
                }

                // A click is consumed here after fixing the choice.
                if (focusedIndex == 0 && clickArmed) {
                    gameLost = true;
                    clickArmed = false;
                } else if (focusedIndex == 1 && clickArmed) {
                    gameLost = false;
                    clickArmed = false;
                }
            }

            // Draw button labels
            if (compactLayout) {
                bodyFont.drawText(
                        screenGraphics,
                        getString(0, 3),
                        180,
                        btnY2 + row - 50 + 45,
                        Graphics.TOP | Graphics.HCENTER);
            } else {

                bodyFont.drawText(
                        screenGraphics,
                        getString(1, 48),
                        180,
                        btnY + row + 26,
                        Graphics.TOP | Graphics.HCENTER);
                bodyFont.drawText(
                        screenGraphics,
                        getString(1, 49),
                        180,
                        btnY2 + row + 26,
                        Graphics.TOP | Graphics.HCENTER);
            }

            // --- Pressed-state blink animation ---
            if (soundOn) {
                resetButtonCount();

                if (!compactLayout) {
                    buttonSprite.paintSprite(
                            screenGraphics,
                            0,
                            180,
                            btnY2 + 48 + 2 - 25,
                            0);
                }

                // Blink animation: alternate colors
                if (animTick % 2 == 0) {
                    bodyFont.setPaletteIndex(1);
                    if (compactLayout) {
                        bodyFont.drawText(
                                screenGraphics,
                                getString(0, 3),
                                180,
                                btnY2 + row - 50 + 45,
                                Graphics.TOP | Graphics.HCENTER);
                    } else if (gameLost) {
                        bodyFont.drawText(
                                screenGraphics,
                                getString(1, 48),
                                180,
                                btnY + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        bodyFont.drawText(
                                screenGraphics,
                                getString(1, 49),
                                180,
                                btnY2 + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    bodyFont.setPaletteIndex(2);
                    if (compactLayout) {
                        bodyFont.drawText(
                                screenGraphics,
                                getString(0, 3),
                                180,
                                btnY2 + row - 50 + 45,
                                Graphics.TOP | Graphics.HCENTER);
                    } else if (gameLost) {
                        bodyFont.drawText(
                                screenGraphics,
                                getString(1, 48),
                                180,
                                btnY + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        bodyFont.drawText(
                                screenGraphics,
                                getString(1, 49),
                                180,
                                btnY2 + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // The other label is redrawn in palette 1 so only the chosen one blinks.
                if (!compactLayout) {
                    bodyFont.setPaletteIndex(1);
                    if (
                            gameLost) bodyFont.drawText(
                            screenGraphics,
                            getString(1, 49),
                            180,
                            btnY2 + row + 26,
                            Graphics.TOP | Graphics.HCENTER);
                    else bodyFont.drawText(
                            screenGraphics,
                            getString(1, 48),
                            180,
                            btnY + row + 26,
                            Graphics.TOP | Graphics.HCENTER);
                }

                // Cleared on every blink frame so a select press during the blink cannot run the
                // action early.
                animDone = false;
                animTick++;

                // Animation complete — reset state
                if (animTick > 10) {
                    soundOn = false;
                    badgeY = 0;
                    animDone = true;
                    animFinished = true;
                    animTick = 0;
                    locked2 = false;
                }
            }
        }
        // Hit regions are rebuilt every frame, even before bgAnim finishes, from the last laid-out
        // bonus and coinCount. They are 96 high, so with coinCount 549 the second starts at 476
        // (451 in the compact layout).
        resetButtonCount();
        initKeys(100);

        // Register menu button hit regions
        if (compactLayout) {
            // Single centered button
            setButton(
                    0,
                    0,
                    0,
                    coinCount -
                            48 -
                            0 -
                            50,
                    360,
                    96);
        } else {
            setButton(
                    0,
                    0,
                    0,
                    bonus -
                            48 -
                            0 -
                            25,
                    360,
                    96);
            setButton(
                    1,
                    1,
                    0,
                    coinCount -
                            48 -
                            0 -
                            25,
                    360,
                    96);
        }

        // Register back key
        addKey(-6, 0, 560, 80, 80);
    }

}
