import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
    static boolean paused;
    static int screenId;
    static boolean needsRedraw;
    static MIDlet midlet;
    private static boolean starting;
    /**
     * Milliseconds per frame. 41 ms gives about 24 frames per second.
     */
    private static int frameDelay = 41;
    private long lastFrameTime;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    private static long startTime;
    /**
     * (cellSize - 1) * 1 + 2 equals cellSize + 1. For example, a cell size of 20 gives an inset of
     * 21, and hudOffset is then 61.
     */
    static final int edgeInset = (Sprite.cellSize - 1) * 1 + 2;
    /**
     * This reads a static field through a null reference, which Java resolves by type without
     * dereferencing. It therefore cannot throw.
     */
    static final int hudOffset = ((GameScreen) null).edgeInset + 40;
    static final int cellHeight = 1 * Sprite.cellSize;
    static final int cellWidth = Sprite.cellSize;
    public static final int[][] scoreTable;
    public static final int[][] rewardRanges;
    public static final int[][] rewardRangesAlt;
    static final int[] stageValues;
    public static final int[][] parTimes;
    public static final int[][] parScores;
    static int selectedIndex;
    static boolean menuActive;
    long lastPaintTime;
    public static int[][] activeLayout;
    /**
     * -1 means no stored music position.
     */
    static int musicResumePos;
    static boolean resumeLock;
    private static GameScreen instance;
    static Random random;
    private static int loadStep;
    static final int[] colorPalette;
    private static String[][] labelTexts;
    static final int[] barWidths;
    static final int[] columnX;
    static Sprite mainSprite;
    static long idleSince;
    static boolean hintShown;
    static AnimationPlayer bgAnim;
    static boolean showIntro;
    static boolean firstRun;
    static int menuIndex;
    static boolean soundOn;
    static int musicState;
    static int nextMusic;
    static int cursorX;
    static boolean hintMode;
    static boolean noteMode;
    static int prevScreen;
    static int cursorY;
    static boolean keyLocked;
    static boolean dragging;
    static boolean errorShown;
    static int totalScore;
    static int bestScore;
    static int hintsUsed;
    static int mistakes;
    static int moves;
    static int cellsFilled;
    static int bonusPoints;
    static int comboCount;
    static int streak;
    static Stack moveHistory;
    static final int[][] levelCounts;
    static int[] levelIndex;
    static int[] activeKeys;
    static int[] bitMasks;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean firePressed;
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    public static boolean pointerPressed;
    static Sprite[] sprites;
    static Sprite[] altSprites;
    static AnimationPlayer[] anims;
    static AnimationPlayer[] altAnims;
    static int animIndex;
    static boolean showTimer;
    static boolean showErrors;
    static boolean autoNotes;
    static int lifeCount;
    static boolean highlightOn;
    static int selectedRow;
    static int selectedCol;
    static int selectedValue;
    static boolean inputLocked;
    public static byte[] unlockedModes;
    static int[] bestTimes;
    static int[] bestScores;
    static int lastRow;
    static int lastCol;
    static int lastValue;
    static int modeEasy;
    static int modeMedium;
    static int modeHard;
    static boolean tutorialDone;
    static boolean firstLaunch;
    static int scrollSpeed;
    static int scrollOffset;
    static int[] itemX;
    static int[] itemY;
    public static Options options;
    static boolean skipSave;
    static int gameMode;
    static int subState;
    static byte[][] levelData;
    static byte[] enabledItems;
    static int[] modeProgress;
    static int puzzleIndex;
    static short[] statCounters;
    static long lastTick;
    static long elapsedMillis;
    static int timerMinutes;
    static int timerSeconds;
    static boolean onlineEnabled;
    static boolean assetsLoaded;
    static boolean completed;
    static int gridArea;
    static boolean reverseOrder;
    static boolean showHints;
    static int cellTotal;
    static final int[] scoreSteps;
    static final int[][] distributionTable;
    static int[] introScript;
    static int[] endScript;
    static int[] nextScript;
    static int[] hintScript;
    static int[] failScript;
    static int[] storyScript;
    static int[] bonusScript;
    static int[] exitScript;
    static int scriptPos;
    static int[] rowMarks;
    static int[] colMarks;
    static int[] boxMarks;
    static int highlightDigit;
    static final int[] bonusTimes;
    static int[] slotValues;
    static int roundScore;
    static int roundTime;
    static int roundMistakes;
    static int roundHints;
    static int[] rankHistory;
    static int[] keyStates;
    static boolean[] keyFlags;
    static int challengeState;
    static int marginLeft;
    static int marginTop;
    static int marginRight;
    static boolean levelOver;
    static int headerHeight;
    static int footerY;
    static int footerOffset;
    static final int[] bonusTable;
    static final int[] modeOffsets;
    static int challengeLevel;
    static final int[][] challengeTargets;
    static boolean challengeWon;
    static int challengeScore;
    static int[] challengeRecord;
    static boolean challengeStarted;
    static boolean challengeFailed;
    static int countdown;
    static int countdownTimer;
    static int roundIndex;
    static int roundBonus;
    static final int[] timeBonuses;
    static final int[][] duelTargets;
    static final int[] timeLimits;
    static final int[] penalties;
    static final int[] bonusOffsets;
    static Slot[] slots;
    static boolean canContinue;
    static int duelState;
    static int duelRound;
    static int duelScore;
    static String currentSceneResource;
    static String[] resourceNames;
    static int[] puzzleValues;
    static int[][] puzzleGrid;
    static int[] solution;
    static boolean[] fixedCells;
    static int[][] candidates;
    private static int scaleNum;
    private static int scaleDen;
    public static boolean resumeAvailable;
    public static boolean exitRequested;
    public static boolean confirmShown;
    public static boolean menuDirty;
    public static boolean vibrateOn;
    public static int volume;
    public static boolean muted;
    static int contentWidth;
    static boolean dialogOpen;
    static boolean popupOpen;

    static {
        String[] gradeNames = {"D", "C-", "C", "C+", "B-", "B", "B+", "A-", "A", "A+"};
        scoreTable = new int[][]{{240, 600, 600, 1200, 900, 1800, 1200, 2400, 1200, 2400}, {8, 40, 8, 40, 4, 20, 4, 20, 4, 20},
                {2, 10, 4, 20, 8, 30, 16, 40, 16, 40}};
        rewardRanges = new int[][]{{20, 80, 20, 70, 20, 50}, {6, 10, 4, 8, 1, 5}};
        rewardRangesAlt = new int[][]{{20, 40, 10, 30, 0, 20}, {6, 10, 4, 8, 1, 5}};
        int[][] ranges = {{0, 100}, {0, 6}, {0, 40}};
        (new int[1][])[0] = new int[]{6, 10, 4, 8, 1, 5};
        stageValues = new int[]{1, 1, 4, 6, 6, 5, 9, 3, 5, 10, 7, 1, 2, 3, 6, 8, 8, 1, 9, 6, 3, 3, -1, -1};
        // parTimes and parScores each have 5 rows of 10 values, matching the 10 entries of the
        // scoreTable rows.
        parTimes = new int[][]{{22, 22, 18, 14, 10, 9, 8, 7, 6, 5}, {32, 32, 28, 24, 20, 18, 16, 14, 12, 10},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16}, {55, 55, 50, 45, 39, 36, 33, 30, 27, 24},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16}};
        parScores = new int[][]{{10, 10, 20, 30, 40, 50, 60, 70, 75, 80}, {15, 15, 25, 35, 45, 55, 65, 75, 80, 85},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90}, {25, 25, 35, 45, 55, 65, 75, 85, 90, 95},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90}};
        selectedIndex = 0;
        menuActive = false;
        activeLayout = (int[][]) null;
        musicResumePos = -1;
        loadStep = 0;
        colorPalette = new int[]{14, 223, 253};
        labelTexts = new String[colorPalette.length][];
        barWidths = new int[]{125, 125, 125, 125, 100};
        int[] columnDefaults = {50, 50, 50};
        columnX = new int[]{50, 50, 50};
        int[] barDefaults = {125, 125, 125, 125};
        hintShown = false;
        showIntro = false;
        firstRun = true;
        menuIndex = 0;
        soundOn = true;
        musicState = -1;
        nextMusic = -1;
        hintMode = false;
        noteMode = false;
        cursorY = 0;
        keyLocked = false;
        dragging = false;
        errorShown = false;
        totalScore = 0;
        bestScore = 0;
        hintsUsed = 0;
        mistakes = 0;
        moves = 0;
        cellsFilled = 0;
        bonusPoints = 0;
        comboCount = 0;
        streak = 0;
        moveHistory = new Stack<>();
        levelCounts = new int[][]{{0, 1, 2}, {5, 10, 15, 20}, {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160},
                {-1, 15, 30, 45, 60}};
        levelIndex = new int[4];
        // activeKeys, keyStates and keyFlags all hold 15 entries and are indexed alike.
        activeKeys = new int[15];
        // Each entry is a single bit: 1<<19, 1<<1, 1<<3, 1<<7, 1<<9, then 1<<19 again.
        bitMasks = new int[]{524288, 2, 8, 128, 512, 524288};
        leftSoftPressed = false;
        rightSoftPressed = false;
        firePressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        pointerPressed = false;
        char[][] loadingTexts = {{'L', 'O', 'A', 'D', 'I', 'N', 'G', '.', '.', '.'},
                {'C', 'H', 'A', 'R', 'G', 'E', 'M', 'E', 'N', 'T', '.', '.', '.'},
                {'L', '\u00c4', 'D', 'T', '.', '.', '.'}, {'C', 'A', 'R', 'G', 'A', 'N', 'D', 'O', '.', '.', '.'},
                {'C', 'A', 'R', 'I', 'C', 'A', 'M', 'E', 'N', 'T', 'O', '.', '.', '.'},
                {'C', 'A', 'R', 'R', 'E', 'G', 'A', 'N', 'D', 'O', '.', '.', '.'},
                {'A', ' ', 'C', 'A', 'R', 'R', 'E', 'G', 'A', 'R', '.', '.', '.'},
                {'Y', '\u00dc', 'K', 'L', '\u00dc', 'Y', 'O', 'R', '.', '.', '.'},
                {'\u0417', '\u0410', '\u0413', '\u0420', '\u0423', '\u0417', '\u041a', 'A', '.', '.', '.'},
                {'W', 'C', 'Z', 'Y', 'T', 'Y', 'W', 'A', 'N', 'I', 'E', '.', '.', '.'},
                {'N', 'A', '\u010c', '\u00cd', 'T', '\u00c1', 'M', '.', '.', '.'}};
        sprites = new Sprite[2];
        altSprites = new Sprite[2];
        anims = new AnimationPlayer[2];
        altAnims = new AnimationPlayer[2];
        animIndex = 0;
        showTimer = true;
        showErrors = true;
        autoNotes = false;
        lifeCount = 1;
        highlightOn = true;
        // -1 in selectedRow, selectedCol and selectedValue means nothing is selected.
        selectedRow = -1;
        selectedCol = -1;
        selectedValue = -1;
        inputLocked = false;
        unlockedModes = new byte[3];
        bestTimes = new int[3];
        bestScores = new int[3];
        // The last move fields use -1 for none as well.
        lastRow = -1;
        lastCol = -1;
        lastValue = -1;
        modeEasy = 0;
        modeMedium = 1;
        modeHard = 2;
        tutorialDone = false;
        firstLaunch = true;
        scrollSpeed = 25;
        scrollOffset = 0;
        // itemX and itemY are parallel arrays of 21 positions.
        itemX = new int[21];
        itemY = new int[21];
        options = new Options();
        levelData = new byte[5][162];
        enabledItems = new byte[5];
        modeProgress = new int[3];
        puzzleIndex = 0;
        statCounters = new short[4];
        timerMinutes = 0;
        timerSeconds = 0;
        gridArea = 1296;
        reverseOrder = false;
        showHints = true;
        cellTotal = 243;
        scoreSteps = new int[]{350, 340, 330, 320, 310, 300, 290, 275, 250, 235, 220};
        distributionTable = new int[][]{{1, 2, 3, 6, 6, 6}, {1, 2, 3, 6, 6, 6}, {1, 1, 2, 3, 4, 6, 6}, {1, 1, 2, 3, 4, 6},
                {1, 2, 1, 2, 3, 4, 5, 6, 6}, {1, 2, 1, 2, 3, 4, 5, 6}};
        introScript = new int[]{1, 87, 2, 0, -1, 1, 88, 2, 0, -1, 1, 89, 2, 0, -1, 23, 70, 2, 5, -1, 1, 90, 2, 0, -1, 1, 91, 2,
                0, -1, 1, 92, 2, 0, -1, 1, 93, 2, 0, -1, 8, 0, 8, 3, 8, 8, 3, 0, 1, 94, 2, 0, -1, 8, 63, 8, 72, 8, 9, 9,
                3, 9, 8, 4, 0, 1, 95, 2, 0, -1, 9, 63, 9, 72, 8, 19, 8, 20, 5, 0, 1, 96, 2, 0, -1, 9, 0, 9, 9, 9, 19, 9,
                20, 1, 97, 2, 0, -1, 24, 1, 23, 70, 2, 5, -1, 24, 0, 1, 98, 2, 0, -1, 1, 99, 2, 0, -1, 11, 1, 12, 1, 1,
                100, 2, 0, -1, 11, 1, 1, 101, 2, 0, -1, 11, 1, 1, 102, 2, 0, -1, 11, 1, 1, 103, 2, 0, -1, 10, 1, 6, 0,
                6, 9, 11, 1, 13, 1, 15, 0, 15, 5, 15, 9, 15, 17, 1, 104, 2, 0, -1, 9, 0, 9, 9, 11, 1, 10, 1, 6, 19, 15,
                19, 15, 37, 13, 2, 1, 105, 2, 0, -1, 10, 1, 6, 0, 6, 9, 11, 1, 15, 20, 8, 20, 1, 106, 2, 0, -1, 9, 0, 9,
                9, 9, 19, 11, 1, 1, 107, 2, 0, -1, 11, 1, 1, 108, 2, 0, -1, 10, 2, 6, 0, 6, 9, 15, 0, 15, 9, 15, 54, 13,
                4, 11, 1, 1, 109, 2, 0, -1, 8, 19, 15, 19, 11, 1, 1, 110, 2, 0, -1, 9, 0, 9, 9, 11, 1, 1, 111, 2, 0, -1,
                10, 9, 6, 0, 15, 0, 15, 7, 13, 3, 11, 1, 1, 112, 2, 0, -1, 8, 9, 15, 9, 11, 1, 1, 113, 2, 0, -1, 9, 0,
                11, 1, 1, 114, 2, 0, -1, 11, 1, 1, 115, 2, 0, -1, 11, 1, 1, 116, 2, 0, -1, 16, 0, 19, 40, 1, 117, 2, 0,
                -1, 18, 0, 2, 4, -1, 20, 1, 17, 0, 1, 118, 2, 0, -1, 1, 126, 2, 0, -1, 21, 0, 2, 5, -1, 20, 1, 1, 119,
                2, 0, -1, 1, 123, 2, 0, -1, 1, 124, 2, 0, -1, 1, 121, 2, 0, -1, 1, 125, 2, 0, -1, 22, 1, -1};
        endScript = new int[]{22, 1};
        nextScript = new int[]{20, 1, 16, 0, 1, 117, 2, 0};
        hintScript = new int[]{20, 1, 1, 120, 2, 0};
        failScript = new int[]{20, 1, 1, 127, 2, 0};
        storyScript = new int[]{1, 128, 2, 0, -1, 1, 129, 2, 0, -1, 1, 130, 2, 0, -1, 1, 131, 2, 0, -1, 25, 131, 23, 70, 15, 1,
                2, 5, -1, 25, 131, 23, 70, 15, 2, 2, 5, -1, 1, 132, 2, 0, -1, 25, 132, 23, 70, 15, 3, 2, 5, -1, 25, 132,
                23, 70, 15, 4, 2, 5, -1, 1, 133, 15, 9, 2, 0, -1, 25, 133, 23, 70, 15, 5, 2, 5, -1, 1, 134, 15, 6, 2, 0,
                -1, 6, 7, 2, 5, -1, 20, 1, 1, 135, 15, 7, 2, 0, -1, 25, 135, 15, 8, 2, 0, -1, 1, 136, 15, 6, 26, 2, 2,
                0, -1, 1, 137, 15, 6, 2, 0, -1, 22, 1, -1};
        bonusScript = new int[]{1, 138, 15, 1, 2, 0, -1, 1, 139, 15, 2, 2, 0, -1, 1, 140, 15, 3, 2, 0, -1, 1, 141, 2, 0, -1, 1,
                142, 8, 28, 2, 0, -1, 1, 143, 9, 28, 10, 5, 6, 28, 6, 30, 2, 0, -1, 22, 1, -1};
        exitScript = new int[]{1, 144, 15, 1, 2, 0, -1, 1, 145, 15, 1, 2, 0, -1, 1, 146, 15, 2, 2, 0, -1, 1, 147, 15, 3, 2, 0,
                -1, 1, 148, 15, 3, 2, 0, -1, 1, 149, 15, 4, 2, 0, -1, 1, 150, 26, 2, 2, 0, -1, 22, 1, -1};
        scriptPos = -1;
        rowMarks = new int[9];
        colMarks = new int[9];
        boxMarks = new int[9];
        highlightDigit = -1;
        bonusTimes = new int[]{7000, 9000, 12000};
        slotValues = new int[5];
        roundScore = 0;
        roundTime = 0;
        roundMistakes = 0;
        roundHints = 0;
        rankHistory = new int[3];
        keyStates = new int[15];
        keyFlags = new boolean[15];
        marginLeft = 12;
        marginTop = 10;
        marginRight = 0;
        headerHeight = 28;
        footerY = 352;
        footerOffset = 0;
        bonusTable = new int[]{50, 100, 150, 200, 250, 300, 300, 300, 300};
        modeOffsets = new int[]{0, 100, 200};
        challengeLevel = 0;
        challengeTargets = new int[][]{{180, 6000, 30}, {240, 8000, 60}, {300, 12000, 90}};
        challengeWon = false;
        challengeScore = 0;
        challengeRecord = new int[]{0, 0};
        challengeStarted = false;
        challengeFailed = false;
        countdown = 5;
        countdownTimer = 0;
        roundIndex = 0;
        roundBonus = 0;
        timeBonuses = new int[]{30, 60, 90};
        duelTargets = new int[][]{{120, 3000, 20}, {180, 4000, 30}, {240, 5000, 40}};
        timeLimits = new int[]{6000, 5000, 4000};
        penalties = new int[]{300, 200, 100};
        bonusOffsets = new int[]{0, 100, 200};
        slots = new Slot[3];
        canContinue = true;
        duelRound = 0;
        duelScore = 0;
        currentSceneResource = null;
        resourceNames = new String[]{"/15"};
        puzzleValues = null;
        puzzleGrid = (int[][]) null;
        solution = null;
        fixedCells = null;
        candidates = (int[][]) null;
        // A scale of 1/1 leaves sizes unchanged.
        scaleNum = 1;
        scaleDen = 1;
        resumeAvailable = false;
        exitRequested = false;
        confirmShown = false;
        menuDirty = false;
        vibrateOn = true;
        volume = 50;
        muted = false;
        contentWidth = 320;
        dialogOpen = false;
        popupOpen = false;
    }

    public GameScreen(Object owner, Object unused) {
        // A negative screenId marks the screen as not yet initialised, which initGame relies on.
        screenId = -1;
        starting = true;
        midlet = (MIDlet) owner;
        setupDisplay();
        instance = this;
    }

    protected final void initGame() {
        // Setup runs only while screenId is negative, which the constructor guarantees. A second
        // call after a scene is set does nothing.
        if (screenId < 0) {
            // The back buffer is fixed at 360x640, the same size passed to DeviceInfo.init below.
            backBuffer = Image.createImage(360, 640);
            backGraphics = backBuffer.getGraphics();
            random = new Random();
            setScene(0);
            onlineEnabled = false;
            try {
                Object r = GloftPLS2.instance;
                ((MIDlet) r).getAppProperty("HAS-ONLINE");
            } catch (Exception ex) {
            }
            completed = false;
            assetsLoaded = true;
            byte[] data = loadRecordBytes("PlatinumSudoku2");
            DeviceInfo.init(midlet, GloftPLS2.game, 360, 640);
            // The layout table has to be chosen before the saved sections are loaded or a fresh
            // record is built.
            if (DeviceInfo.isAltLayout()) {
                activeLayout = altLayoutTable;
            } else {
                activeLayout = layoutTable;
            }
            // A missing record means first start. Otherwise the sections are read in the order 1,
            // 0, 2, 3, then the extras.
            if (data != null) {
                loadSection(data, 1);
                loadSection(data, 0);
                loadSection(data, 2);
                loadSection(data, 3);
                loadExtras();
            } else {
                // no stored record yet: build a fresh one and save it
                byte[] saveData = new byte[1736];
                // The fresh 1736-byte record is filled with section 5 first. Section 1 is written
                // only after the rank history and key map are reset, and the whole record is
                // stored only after both writes.
                writeSaveState(saveData, 5);
                resetRankHistory();
                initKeyMap();
                writeSaveState(saveData, 1);
                saveRecordBytes("PlatinumSudoku2", saveData);
            }
            (new Thread(this)).start();
        }
    }

    private void releaseImages() {
        // The back buffer and its Graphics are dropped before the collection request so both can
        // be reclaimed.
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    private static void suspendGame() {
        // Nothing happens if the game is already paused or a resume holds the lock. This keeps a
        // repeated suspend from saving twice or overwriting the stored music position.
        if (paused || resumeLock) {
            return;
        }
        try {
            // Progress for mode 0 on screen 8 is saved as section 2 unless skipSave is set. Screen
            // 15 saves section 4.
            if (screenId == 8 && gameMode == 0 && !skipSave) {
                saveSection(2);
            }
            if (screenId == 15) {
                saveSection(4);
            }
            // An active game on screen 8, or a running duel or challenge on screen 23, is reset
            // and remembered in prevScreen. musicResumePos is cleared so that no music position is
            // restored for it.
            if (screenId == 8 && isPlaying()) {
                prevScreen = screenId;
                bgAnim.setAnimation(0, false);
                musicResumePos = -1;
                resetGame();
            } else if (screenId == 23) {
                if (gameMode == 8 && !levelOver && duelState != 10 || gameMode == 7 && !levelOver) {
                    prevScreen = screenId;
                    bgAnim.setAnimation(0, false);
                    musicResumePos = -1;
                    resetGame();
                }
            } else {
                // The music position is captured only when none is stored yet, so a second suspend
                // keeps the first position.
                if (musicResumePos == -1) {
                    if (SoundManager.isPlaying(0)) {
                        musicResumePos = SoundManager.getPlayingTime(0);
                    } else {
                        musicResumePos = -1;
                    }
                }
                SoundManager.stopIfPlaying(0);
            }
            SoundManager.restartWorker();
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
        // paused is set even when the save or sound calls above throw, because the exception is
        // swallowed.
        paused = true;
    }

    private static void resumeGame() {
        if (prevScreen == 11) {
            setScene(11);
        }
        // resumeLock is set before paused is checked. So once a resume has started, later resumes
        // and suspendGame both do nothing while the lock stays set. The scene switch for
        // prevScreen 11 happens before this check and is not affected by the lock.
        if (resumeLock) {
            return;
        }
        resumeLock = true;
        if (!paused) {
            return;
        }
        paused = false;
        // A musicState of -1 means no music, so it stays -1. Any other value is forced to 1.
        if (musicState != -1) {
            musicState = 1;
        }
        // Screen 20 restarts its looping track on resume: track 4 in mode 4, track 3 otherwise.
        // Sound failures are ignored.
        if (screenId == 20) {
            if (gameMode == 4) {
                try {
                    SoundManager.queueLoop(0, 4, 1000, 100, 0);
                } catch (Exception ex) {
                }
            } else {
                try {
                    SoundManager.queueLoop(0, 3, 1000, 100, 0);
                } catch (Exception ex) {
                }
            }
        }
        needsRedraw = true;
        // Key flags are cleared so that a key held across the suspension does not act on return.
        clearKeys();
    }

    public final void hideNotify() {
        suspendGame();
    }

    public final void showNotify() {
        // Returning to the foreground resets the idle timer.
        idleSince = 0L;
        resumeGame();
    }

    private void setupDisplay() {
        // setCurrent is called only when another displayable is showing.
        if (Display.getDisplay(midlet).getCurrent() != this) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        ((Canvas) this).setFullScreenMode(true);
    }

    protected static void resetState() {
        // A negative screenId stops the render loop after its current frame.
        screenId = -1;
    }

    public final void run() {
        try {
            starting = false;
            startTime = System.currentTimeMillis();
            // The render loop runs until screenId turns negative, for example through resetState.
            // It then drops the back buffer and destroys the MIDlet. An exception thrown anywhere
            // in the loop takes the same exit.
            while (screenId >= 0) {
                if (!paused) {
                    long elapsed;
                    // play time only advances in active game states; modes 3 and 5 count down
                    if ((screenId == 8 && subState != 8 && subState != 9 && subState != 13 && subState != 11 && subState != 16 && subState != 17 && subState != 34
                            || screenId == 23 && (gameMode == 7 && challengeState != 5 && challengeState != 7 && challengeState != 9
                            || gameMode == 8 && duelState != 4 && duelState != 9 && duelState != 10 && duelState != 11 && duelState != 8 && duelState != 12))
                            && (elapsed = System.currentTimeMillis() - lastTick) < 2000L) {
                        // Modes 3 and 5 run the clock down, so elapsedMillis shrinks there and can
                        // go below zero if nothing else stops it.
                        if (gameMode != 3 && gameMode != 5) {
                            elapsedMillis += elapsed;
                        } else {
                            elapsedMillis -= elapsed;
                        }
                    }
                    // lastTick is refreshed on every unpaused frame, even outside timed states.
                    // Without this, the first timed frame after a menu would see a huge gap and
                    // the 2000 ms guard would skip it.
                    lastTick = System.currentTimeMillis();
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                }
                // This caps the loop at about one frame per 41 ms (roughly 24 frames per second).
                // It polls in 10 ms sleeps, so a frame can start up to about 10 ms late.
                while (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                    Thread.sleep(10L);
                }
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
        }
        releaseImages();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        long delta = now - lastPaintTime;
        // a long gap between frames means the app was suspended without notification
        if (delta > 7000L && lastPaintTime != 0L) {
            hideNotify();
            showNotify();
        }

        lastPaintTime = now;
        renderFrame(g);
    }
}
