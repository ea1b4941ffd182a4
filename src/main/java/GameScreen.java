import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that is also a Runnable. Nearly all of its state is static, so every GameScreen object
 * and every thread that touches the class shares it.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics = null;
    static boolean paused;
    static int screenId;
    static long frameTime;
    static boolean needsRedraw;
    static MIDlet midlet;
    private static boolean frameBusy;
    /**
     * If read as milliseconds, 41 gives about 24 frames per second (1000 / 41 ≈ 24.4).
     */
    private static int frameDelay = 41;
    private long lastFrameTime;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    static int frameDelta;
    private static long startTime;
    static int counter;
    static int blinkTick;
    /**
     * Equal to the last menuLayouts row with its (15, 2, -1) triple left out: 9 values, three
     * triples.
     */
    static final int[] shortPauseOptions = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    /**
     * Holds the same values as shortPauseOptions but is a distinct array object, so writing into one
     * leaves the other unchanged.
     */
    static final int[] shortPauseOptionsCopy = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    /**
     * Equal to the sixth menuLayouts row with its (13, 2, -1) triple left out: 15 values, five
     * triples.
     */
    static final int[] shortPauseMenu = {-1, 7, -1, 8, 2, -1, 4, 2, -1, 17, 2, -1, 11, 2, -1};
    /**
     * Each row is a flat run of triples, and its length is always a multiple of three. For
     * example, the first row has 33 values (11 triples) and the row starting with 87 has 45. Every
     * row opens with a triple whose middle value is 7. Later triples have 1, 2 or 3 in the middle.
     * A row not cut at a triple boundary would leave a partial group at its end.
     */
    static final int[][] menuLayouts = {{-1, 7, -1, 5, 1, 25, 21, 1, 15, 6, 1, 11, 7, 1, 38, 15, 1, 46, 12, 1, 2, 19, 1, 48, 10,
            1, 3, 11, 1, 5, 14, 1, 6}, {2, 7, -1, 20, 2, 14, 23, 2, 17, 22, 2, 16, 146, 2, 36},
            {12, 7, -1, 51, 2, -1, 87, 2, 13, 53, 2, -1}, {9, 7, -1, 46, 2, 31, 47, 2, 26, 25, 2, 24},
            {21, 7, -1, 28, 2, 18, 29, 2, 18, 30, 2, 18, 31, 2, 18, 32, 2, 18},
            {-1, 7, -1, 8, 2, -1, 4, 2, -1, 13, 2, -1, 17, 2, -1, 11, 2, -1},
            {-1, 7, -1, 20, 2, 19, 21, 2, 19, 22, 2, 19}, {22, 7, -1, 66, 2, -1, 67, 2, -1},
            {-1, 7, -1, 70, 2, 20, 71, 2, 20, 72, 2, 20, 73, 2, 20, 74, 2, 20},
            {-1, 7, -1, 70, 2, 21, 71, 2, 21, 72, 2, 21, 73, 2, 21, 74, 2, 21},
            {-1, 7, -1, 28, 2, 23, 29, 2, 23, 30, 2, 23}, {25, 7, -1, 33, 2, 28, 34, 2, 28, 35, 2, 28, 36, 2, 28},
            {47, 7, -1, 37, 2, 29, 38, 2, 29, 39, 2, 29}, {26, 7, -1, 43, 2, 30, 44, 2, 30, 45, 2, 30},
            {24, 7, -1, 77, 2, 23, 78, 2, 23, 79, 2, 23, 80, 2, 23},
            {20, 7, -1, 81, 2, 34, 82, 2, 35, 83, 2, 42, 84, 2, 43, 85, 2, 44, 86, 2, 45},
            {87, 7, -1, 88, 3, -1, 89, 3, -1, 90, 3, -1, 91, 3, -1, 92, 3, -1, 93, 3, -1, 94, 3, -1, 95, 3, -1, 96, 3,
            -1, 97, 3, -1, 98, 3, -1, 99, 3, -1, 100, 3, -1, 101, 3, -1}, {46, 7, -1, 40, 2, 37, 41, 2, 37, 42, 2, 37},
            {7, 7, -1, 2, 2, 12, 3, 2, 39, 9, 2, 1}, {3, 7, -1, 24, 2, 33, 26, 2, 27},
            {-1, 7, -1, 75, 2, 41, 76, 2, 32}, {-1, 7, -1, 15, 2, -1, 12, 2, -1, 16, 2, -1}};
    /**
     * Same rows as menuLayouts except the first. That row carries one extra triple (16, 1, 49)
     * after (15, 1, 46), so it has 36 values instead of 33. The two tables are separate arrays, so
     * an edit to one never reaches the other.
     */
    static final int[][] altMenuLayouts = {{-1, 7, -1, 5, 1, 25, 21, 1, 15, 6, 1, 11, 7, 1, 38, 15, 1, 46, 16, 1, 49, 12, 1, 2, 19,
            1, 48, 10, 1, 3, 11, 1, 5, 14, 1, 6}, {2, 7, -1, 20, 2, 14, 23, 2, 17, 22, 2, 16, 146, 2, 36},
            {12, 7, -1, 51, 2, -1, 87, 2, 13, 53, 2, -1}, {9, 7, -1, 46, 2, 31, 47, 2, 26, 25, 2, 24},
            {21, 7, -1, 28, 2, 18, 29, 2, 18, 30, 2, 18, 31, 2, 18, 32, 2, 18},
            {-1, 7, -1, 8, 2, -1, 4, 2, -1, 13, 2, -1, 17, 2, -1, 11, 2, -1},
            {-1, 7, -1, 20, 2, 19, 21, 2, 19, 22, 2, 19}, {22, 7, -1, 66, 2, -1, 67, 2, -1},
            {-1, 7, -1, 70, 2, 20, 71, 2, 20, 72, 2, 20, 73, 2, 20, 74, 2, 20},
            {-1, 7, -1, 70, 2, 21, 71, 2, 21, 72, 2, 21, 73, 2, 21, 74, 2, 21},
            {-1, 7, -1, 28, 2, 23, 29, 2, 23, 30, 2, 23}, {25, 7, -1, 33, 2, 28, 34, 2, 28, 35, 2, 28, 36, 2, 28},
            {47, 7, -1, 37, 2, 29, 38, 2, 29, 39, 2, 29}, {26, 7, -1, 43, 2, 30, 44, 2, 30, 45, 2, 30},
            {24, 7, -1, 77, 2, 23, 78, 2, 23, 79, 2, 23, 80, 2, 23},
            {20, 7, -1, 81, 2, 34, 82, 2, 35, 83, 2, 42, 84, 2, 43, 85, 2, 44, 86, 2, 45},
            {87, 7, -1, 88, 3, -1, 89, 3, -1, 90, 3, -1, 91, 3, -1, 92, 3, -1, 93, 3, -1, 94, 3, -1, 95, 3, -1, 96, 3,
            -1, 97, 3, -1, 98, 3, -1, 99, 3, -1, 100, 3, -1, 101, 3, -1}, {46, 7, -1, 40, 2, 37, 41, 2, 37, 42, 2, 37},
            {7, 7, -1, 2, 2, 12, 3, 2, 39, 9, 2, 1}, {3, 7, -1, 24, 2, 33, 26, 2, 27},
            {-1, 7, -1, 75, 2, 41, 76, 2, 32}, {-1, 7, -1, 15, 2, -1, 12, 2, -1, 16, 2, -1}};
    /**
     * final fixes only the reference, and the array is public, so any class can still write its
     * three elements. The same holds for every final array in this class.
     */
    public static final int[] itemPrices = {2, 4, 0};
    /**
     * Frame counts that follow Sprite.fadeSteps (9): edgeInset 10, hudOffset 50, moveLimit 13,
     * unitSize 9, unitPanelHeight 49 and cellSize 9. Changing fadeSteps moves every one of them.
     */
    static final int edgeInset = Sprite.fadeSteps + 1;
    static final int hudOffset = edgeInset + 40;
    static final int moveLimit = edgeInset + 3;
    static final int unitSize = Sprite.fadeSteps;
    static final int unitPanelHeight = unitSize + 40;
    static final int cellSize = Sprite.fadeSteps;
    /**
     * Blank finals: each must get a value exactly once during class initialization. A second
     * assignment, or none, fails to compile.
     */
    public static final int[][] levelTable;
    public static final int[][] hintLimits;
    public static final int[][] difficultyLimits;
    static final int[] careerStageTable;
    public static final int[][] gradeTimes;
    public static final int[][] percentThresholds;
    static int graphReveal;
    static boolean panelAnimStarted;
    long lastPaintTime;
    public static int[][] activeLayout;
    static int suspendedTrack;
    static boolean resumeLocked;
    private static GameScreen instance;
    static int keyState;
    static int keyPressedEdge;
    private static int pressedBuffer;
    private static int releasedBuffer;
    static Random random;
    private static String currentResource;
    /**
     * A stream held in a static field stays open, and keeps its resource, until it is explicitly
     * closed.
     */
    private static InputStream resourceStream;
    private static int streamPosition;
    /**
     * Stored as a short, so only the low 16 bits of any wider recordCount value survive.
     */
    private static short recordCount;
    private static int[] recordOffsets;
    /**
     * A short tops out at 32767, so a word count beyond that wraps to a negative value when stored
     * here.
     */
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] skipBuffer;
    private static int bytesRead;
    static final int[] textCounts;
    private static String[][] labelTexts;
    static final int[] puzzleCounts;
    static final int[] speedPuzzleCounts;
    static Sprite splashSprite;
    static AnimationPlayer splashAnim;
    static long splashElapsed;
    static boolean titleShown;
    static Sprite spriteB;
    static Sprite spriteC;
    static Sprite background;
    static Sprite iconSprites;
    static Sprite background2;
    static Sprite uiSprite;
    static Sprite arrowSprite;
    static Sprite alertSprite;
    static Sprite bgSprites;
    static Sprite achievementSprite;
    static Sprite graphPanel;
    static Sprite buttonSprite;
    static AnimationPlayer boardCursor;
    static AnimationPlayer bgAnim;
    static AnimationPlayer upArrow;
    static AnimationPlayer downArrow;
    static AnimationPlayer leftArrow;
    static AnimationPlayer rightArrow;
    static AnimationPlayer titleAnim;
    static AnimationPlayer backButton;
    static AnimationPlayer downButton;
    static Sprite bannerSprites2;
    static int titleTick;
    static boolean showIntro;
    static boolean section2Dirty;
    static int blinkTimer2;
    static int visibleRows;
    static boolean hasSaved;
    static int menuSelection;
    static int popupChoice;
    static int popupTextId;
    static int mode;
    static int scrollOffset;
    static int[] actionTable;
    static int menuTop;
    static int menuBottom;
    static boolean altKeys;
    static boolean autoFill2;
    static int returnScreenId;
    static int timer;
    static boolean keyLocked;
    static boolean panelVisible;
    static boolean focusChanged;
    static int animFrame;
    static int currentScene;
    static int animationStep;
    static int noButtonY;
    static int yesButtonY;
    static int badgeY;
    static int bonusPoints;
    static int animTick;
    static int streak;
    /**
     * Raw java.util.Stack: elements come back as Object and must be cast. Every push and pop is
     * synchronized, because Stack extends Vector.
     */
    static Stack menuStack;
    static final int[][] levelCounts;
    static int[] levelIndex;
    static int[] lockedItems;
    static boolean cheatActive;
    static int[] sequenceKeys;
    static int sequencePos;
    public static boolean pressBlinking;
    public static boolean animDone;
    public static boolean animFinished;
    static boolean singleButtonPopup;
    static boolean menuDragged;
    static boolean yesFocused;
    static boolean popupActive;
    public static boolean boardDone;
    static Sprite[] backgroundLayers;
    static Sprite resultBannerSprite2;
    static Sprite resultBannerSprite1;
    static Sprite resultBannerSprite0;
    static Sprite resultBannerSprite3;
    static Sprite backdropLayer;
    static Sprite headerSprite;
    static Sprite hitEffect;
    static Sprite cursorSprite;
    static Sprite bulbEffectSprite;
    static Sprite bannerImage;
    static Sprite numberPadSprite;
    static Sprite[] iconImages;
    static Sprite starsSprite;
    static Sprite arrowSprites;
    static Sprite portraitSprite;
    static Sprite cellHighlightSprite;
    static Sprite revealSprite;
    static Sprite outcomeSprite;
    static Sprite frameButtonSprite;
    static Sprite backFrameSprite;
    static Sprite finishEffectSprite;
    static AnimationPlayer[] buttonSprites;
    static AnimationPlayer[] dialogCharacters;
    static AnimationPlayer resultBanner2;
    static AnimationPlayer resultBanner1;
    static AnimationPlayer resultBanner0;
    static AnimationPlayer resultBanner3;
    static AnimationPlayer actionFrame;
    static AnimationPlayer cursorAnim;
    static AnimationPlayer cellHighlight;
    static AnimationPlayer revealEffect;
    static AnimationPlayer outcomeAnim;
    static AnimationPlayer buttonHelp;
    static AnimationPlayer buttonOptions;
    static AnimationPlayer buttonContinue;
    static AnimationPlayer dialogBox;
    static AnimationPlayer frameButton;
    static AnimationPlayer backFrame;
    static AnimationPlayer bulbEffect;
    static AnimationPlayer finishEffect;
    static Sprite boardDigitSprite;
    static int difficulty;
    static int step;
    static Sprite stageMapLayer;
    static AnimationPlayer stageMapAnim;
    static Sprite careerBackdrop;
    static Sprite helpBackLayer;
    static AnimationPlayer helpTextSprite;
    static Sprite hudSprite;
    static Sprite footerLayer;
    static AnimationPlayer footerSprite;
    static int helpPage;
    static int[] dialogConfig;
    static boolean textReveal;
    static int nameLength;
    static int messageLength;
    static String messageText;
    static int paintFlags;
    static int shopSelection;
    static boolean flagP;
    static boolean flagQ;
    static boolean flagR;
    static int coins;
    static boolean unlockNoticePending;
    static int unlockCounter;
    static int savedStatY;
    static int careerScene;
    static int dialogPage;
    static boolean skipRender;
    static boolean useHighlight;
    static boolean animateText;
    static boolean hardMode;
    static AnimationPlayer buttonRow;
    static boolean fullscreen;
    static boolean firstEntry;
    static int unlockedStages;
    static boolean pendingDialog;
    static boolean checkDone;
    static boolean bonus2;
    static int characterIndex;
    static int loadHudSet;
    static int careerStage;
    static boolean moving;
    static String[] menuText;
    static int nextScene;
    static int dialogFallback;
    static boolean playDialog;
    static int stageProgress;
    static int stagePart;
    static boolean challengeIntro;
    static int currentTrack;
    static boolean keepTrack;
    static int cursor;
    public static byte[] saveBuffer;
    static int[] themeChoices;
    static int[] savedThemeChoices;
    static int touchStartX;
    static int parentState;
    static int pendingLayerSet;
    static boolean redrawFlag;
    static int onPressMode;
    static int displayX;
    static int cursorCellX;
    static int cursorCellY;
    static int selectedValue;
    static int lastMove;
    static int cancelAction;
    static int confirmAction;
    static int highlightAction;
    static boolean touchLocked;
    static boolean saveFlag;
    static int animDelay;
    static int highlightSlot;
    static int[] timeRankHistory;
    static int[] percentRankHistory;
    static boolean timerActive;
    public static Board board;
    static boolean inGame;
    static int gameMode;
    static int subState;
    public static int puzzleIndex;
    static String statusText;
    static byte[][] levelData;
    static byte[] enabledItems;
    static int timerX;
    static int subMode;
    static int[] boardCounts;
    static int animTime;
    static int actionCounter;
    static int glideTick;
    static int bonusTimer;
    static int previousCol;
    static int previousRow;
    /** The my-puzzles slot being created or played (menu pages 7/8/9, startGame mode 2). */
    static int selectedSlot;
    static int undoState;
    static int undoCol;
    static int undoRow;
    static int undoCellState;
    static short[] undoNotes;
    static long lastTick;
    static long elapsedMillis;
    static int combo3;
    static int fontOffset;
    static boolean careerSaved;
    static boolean firstPlay;
    static boolean unfinishedGameSaved;
    static boolean continueFlag;
    static int mistakes;
    static int hintsUsed;
    static int lowTimeTicks;
    static int baseMoveCount;
    static long maxTime;
    static long boardStartTime;
    static int boardsSolved;
    static int answersGiven;
    static long bestBoardTime;
    static int coinsSpent;
    static int completionPercent;
    static boolean firstLevel;
    static int totalCells;
    static int remainingCells;
    static int drillBonus;
    static int earnedCoins;
    static int statPlayed;
    static int puzzleVariant;
    static int variantCount;
    static boolean hardestLevel;
    static int puzzleNumber;
    static int bestScore;
    static boolean modeFinished;
    static boolean darkMode;
    static int rating;
    static boolean boardSaveEnabled;
    static byte[] levelBytes;
    static int holdTicks;
    static int loseHoldTicks;
    static boolean highlightDiagonals;
    static int pageOffset;
    static int comboTimer;
    static int bonusCount;
    static int stageCounter;
    static int stageTimer;
    static int heat;
    static boolean numberKeyPressed;
    static int clearedLines;
    static int moveCounter;
    static int levelNumber;
    static int levelTotal;
    static int resultPageType;
    static byte[][] levelMaps;
    static byte[][][] mapData;
    static int progressMarkerY;
    static int solvedCount;
    static long timeUsed;
    static int textPage;
    static final int[] scoreSteps;
    static boolean autoFill;
    static int turnPhase;
    static int textY;
    static int textWidth;
    static final int[][] distributionTable;
    static int arrowOffset;
    static int[] topicOneScript;
    static int[] endTutorialScript;
    static int[] pathBack;
    static int[] hintScript;
    static int[] failScript;
    static int[] topicTwoScript;
    static int[] topicThreeScript;
    static int[] topicFourScript;
    static boolean lockedInput;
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
    static int[] markedRows;
    static int[] markedColumns;
    static int[] markedBoxes;
    static int targetCell;
    static int pointedCell;
    static boolean blinkMarks;
    static int selectionBoxType;
    static int tutorialReturn;
    static int hudHighlight;
    static int tutorialTopic;
    static final int[] levelCountdowns;
    static int effectType;
    static int[] classicWins;
    static int comboCount;
    static int colsDone;
    static int boxesDone;
    static int expertScore;
    static int[] game7ScoreTotals;
    static int[] achievementLevels;
    static boolean[] achievementChanged;
    static int playMode;
    static Sprite tileSprite;
    static Sprite ballImage;
    static Sprite cursorImage;
    static Sprite boardScoreText;
    static Sprite miniGameBackdrop;
    static AnimationPlayer hudButton;
    static AnimationPlayer hudButtonB;
    static AnimationPlayer hudButtonC;
    static AnimationPlayer selectorButton;
    static AnimationPlayer moveButton;
    static AnimationPlayer selectSprite;
    static AnimationPlayer undoButton;
    static boolean allPassed;
    static boolean miniGameTutorial;
    static Character pattern;
    static int tutorialStep;
    static int[][] tiles;
    static int baseRow;
    static int rowsInPlay;
    static int[][] hiddenSlots;
    static int game7State;
    static int launcherColumn;
    static int launcherX;
    static int nextTile;
    static int firstGapValue;
    static int secondGapValue;
    static int shotColumn;
    static int shotY;
    static int shotValue;
    static int shotSpeed;
    static int rowInterval;
    static int lastRowSecond;
    static boolean rowCleared;
    static boolean reachedGap;
    static boolean levelOver;
    static int scrollX;
    static int scrollEndX;
    static int offsetY;
    static int stateTimer;
    static int roundScore;
    static final int[] bonusTable;
    static final int[] dropPoints;
    static int coinTierBonus;
    static int clearStreak;
    static int penaltyRows;
    static int coinsEarned;
    static int goalType;
    static final int[][] game7Goals;
    static boolean catchSoundPlayed;
    static int chainCount;
    static int[] hintCells;
    static boolean ghostVisible;
    static int bonusX;
    static int bonusY;
    static boolean ghostActive;
    static int bonusFallSpeed;
    static int attempts;
    static int hits;
    static int game7Best;
    static final int[] DOUBLE_HIDE_CHANCE;
    static boolean blink;
    static final int[][] GOAL_TARGETS;
    static final int[] MOVE_TIME_LIMITS;
    static final int[] PATTERN_SOLVED_SCORES;
    static final int[] PATTERN_DIFFICULTY_BONUS;
    static Character[] patterns;
    static boolean inputEnabled;
    static int game8State;
    static long lastActionTime;
    static int currentPick;
    static int enteredDigit;
    static int stage;
    static int patternLives;
    static int patternsSolved;
    static int game8Best;
    static int demoFrame;
    static int prevMenuMode;
    static int nextMenuMode;
    static int prevListTop;
    static int prevListBottom;
    static int nextListTop;
    static int nextListBottom;
    static int prevMenuRow;
    static int nextMenuRow;
    static int item15LabelId;
    static int slideOffset;
    static boolean goingBack;
    public static Sprite fontLarge;
    public static Sprite numberFont;
    public static Sprite dialogFont;
    public static Sprite bodyFont;
    static Sprite counterFont;
    static byte[] charMap;
    static int loadStep;
    static int loadProgress;
    static int loadingScreen;
    static int infoPage;
    static int infoOrigin;
    static boolean isFirstFrame;
    static int languageIndex;
    static String textResource;
    static String[] languageResources;
    static boolean refreshScreen;
    static int splashStep;
    /**
     * MIDP counts openRecordStore calls on the same store. The store is only really closed after
     * an equal number of closeRecordStore calls.
     */
    private static RecordStore recordStore;
    static int touchTarget;
    static int focusedIndex;
    static int pickedKeyIndex;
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
    public static boolean softKeyTouched;
    public static boolean pointerDown;
    public static boolean touchReleased;
    public static int holdTimer;
    public static boolean keyPending;
    static int touchX;
    static boolean hovering;
    static boolean clickArmed;
    /** Key index of the number pad's '1': the mode keys drawMenuButtons adds come first. */
    static int firstDigitKey;
    /** Frames the board cells stay without touch buttons after a press on a pad digit. */
    static int cellTapCooldown;

    /** The player AnimationPlayer.advance leaves running while the pause screen is up; none yet. */
    static AnimationPlayer focusedPlayer;
    /** Text box left edge (set by initScreen). */
    static int textX;
    /** Cell picked for a hint. */
    static int hintRow;
    static int hintCol;
    /** Count shown after the progress count in the timed modes. */
    static int cellTotal;
    /** Size of one record of the timed modes' puzzle packs. */
    static int mapSize;
    /** Achievement shown on the result page. */
    static int messageIndex;

    private void renderFrame(Graphics g) {
        // fading guards against re-entry, so a paint that arrives while a frame is still being
        // built is dropped instead of nested.
        if (!paused && !frameBusy) {
            frameBusy = true;
            updateKeys();
            frameTime = System.currentTimeMillis();
            frameDelta = (int) (frameTime - startTime);
            // Capping at one second keeps frame-time timers, such as the splash wait, from jumping
            // after a stall.
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            startTime = frameTime;
            counter += frameDelta;
            blinkTick++;
            // The wrap keeps blinkTick from overflowing.
            if (blinkTick > 100000) {
                blinkTick = 0;
            }
            refreshScreen = false;
            try {
                screenGraphics = backGraphics;
                updateScene();
                if (getWidth() > getHeight()) {
                    // Landscape screen: the portrait back buffer is drawn rotated, in four tiles
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // Transform 6 is Sprite.TRANS_ROT270. Each 180x320 tile of the 360x640 buffer
                    // becomes 320x180, and the four destinations fill a 640x360 area.
                    g.drawRegion(backBuffer, 0, 0, 180, 320, 6, 0, 180, 0);
                    g.drawRegion(backBuffer, 180, 0, 180, 320, 6, 0, 0, 0);
                    g.drawRegion(backBuffer, 0, 320, 180, 320, 6, 320, 180, 0);
                    g.drawRegion(backBuffer, 180, 320, 180, 320, 6, 320, 0, 0);
                } else {
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception ex) {
            }
            // Reached even when drawing threw, so the flags always reset and the next frame is not
            // blocked.
            resumeLocked = false;
            needsRedraw = false;
            frameBusy = false;
        }
    }

    protected final void keyPressed(int i) {
        pressedBuffer |= keyToMask(i);
    }

    protected final void keyReleased(int i) {
        releasedBuffer |= keyToMask(i);
    }

    /**
     * Merges the key events gathered since the last frame. A release stays in releasedBuffer when the
     * key was pressed again in the same interval, so a press and release that both land between
     * two frames still show as held, and as a new press, for one frame before clearing.
     */
    private static void updateKeys() {
        int previous = keyState;
        keyState &= ~releasedBuffer;
        keyState |= pressedBuffer;
        releasedBuffer &= pressedBuffer;
        pressedBuffer = 0;
        // Bits set now but not in the previous frame. wasPressed reads these and isHeld reads
        // keyState.
        keyPressedEdge = keyState & ~previous;
    }

    private static void clearKeys() {
        keyState = 0;
        keyPressedEdge = 0;
        pressedBuffer = 0;
        releasedBuffer = 0;
    }

    private static boolean wasPressed(int i) {
        if ((keyPressedEdge & i) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int i) {
        if ((keyState & i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Digit codes 48 to 57 ('0' to '9') map to bits 0 to 9, and '*' and '#' to bits 18 and 19.
     * Negative codes take bits 10 to 17, 20 and 21. Unlisted codes give 0 and are ignored.
     */
    private static int keyToMask(int i) {
        switch (i) {
            case -110:
                return 2097152;
            case -100:
                return 1048576;
            case -8:
                return 131072;
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The result lies in [min, max): randomBetween(2, 5) gives 2, 3 or 4. Equal bounds return max.
     */
    static int randomBetween(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        }
        return max;
    }

    /**
     * The first header short is the total record count across all chunks, and it closes the last
     * chunk's range in readChunkOffsets. One short per chunk follows, giving that chunk's first
     * record index. Reopening the same name does nothing, so a caller that needs the header read
     * again must clear currentResource first.
     */
    static void openResourcePack(String name) throws Exception {
        if (currentResource != null && name.compareTo(currentResource) == 0) {
            return;
        }
        closeResource();
        currentResource = name;
        resourceStream = openStream(currentResource);
        recordCount = (short) readShort();
        chunkCount = (short) readShort();
        chunkStarts = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short) readShort();
        }
        chunkIndex = 0;
        readChunkOffsets();
    }

    private static InputStream openStream(String path) {
        return getResource(path);
    }

    private static InputStream getResource(String path) {
        // An absolute path such as "/3" resolves from the root of the application's resources,
        // whatever class is used.
        return path.getClass().getResourceAsStream(path);
    }

    // Reads the record offset table of the current chunk file
    private static void readChunkOffsets() throws Exception {
        int count;
        if (chunkIndex == chunkCount - 1) {
            count = recordCount - chunkStarts[chunkIndex];
        } else {
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        recordOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            recordOffsets[i] = readInt();
        }
    }

    /**
     * Resets the position counter, so the next seek reopens the file.
     */
    static void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPosition = 0;
        System.gc();
    }

    // Positions the stream at the given record and returns its size in bytes
    private static int seekRecord(int record) throws Exception {
        int chunk;
        // Picks the last chunk whose first record is not above record.
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > record; chunk--) {}
        if (chunkIndex != chunk) {
            chunkIndex = chunk;
            closeResource();
            // Chunk 0 is the base file and is reopened through openResourcePack so its header is
            // read again. Chunk n is the file "<name>.<n>".
            if (chunkIndex == 0) {
                String name = currentResource;
                currentResource = null;
                openResourcePack(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(chunkIndex).toString());
                readChunkOffsets();
            }
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                String name = currentResource;
                currentResource = null;
                openResourcePack(name);
            } else {
                // Same chunk, stream closed: the cached offsets of this chunk are kept.
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(chunkIndex).toString());
            }
        }
        int local = record - chunkStarts[chunkIndex];
        int offset = recordOffsets[local];
        int size = recordOffsets[local + 1] - recordOffsets[local];
        seekTo(offset);
        // The first byte of a non-empty record is skipped and left out of the size. For example,
        // offsets 100 and 140 leave the stream at 101 and return 39. An empty record returns 0 and
        // skips nothing.
        if (size > 0) {
            readByte();
            size--;
        }
        return size;
    }

    static byte[] readRecord(int record) throws Exception {
        byte[] data;
        readFully(data = new byte[seekRecord(record)], 0, data.length);
        return data;
    }

    /**
     * The stream only reads forward. Seeking back closes it, reopens the same file and skips from
     * 0, and because closeResource reset streamPosition, position is then absolute.
     */
    private static void seekTo(int position) throws Exception {
        if (streamPosition == position) {
            return;
        }
        if (streamPosition > position) {
            closeResource();
            if (chunkIndex == 0) {
                resourceStream = openStream(currentResource);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(chunkIndex).toString());
            }
        } else {
            position -= streamPosition;
        }
        skipBytes(position);
    }

    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        // Skips by reading in blocks of at most 256 bytes.
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Errors are swallowed and give 0. streamPosition advances regardless, so it counts requested
     * bytes, not delivered ones. Multi-byte values are little-endian: bytes 0x34 0x12 read as
     * 0x1234.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception ex) {
        }
        streamPosition++;
        return value;
    }

    private static int readShort() throws Exception {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readInt() throws Exception {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = offset;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception ex) {
        }
        // As in readByte, the counter moves by the full requested length.
        streamPosition += length;
        return length;
    }

    /**
     * readArray reads the stream directly, so the bytes it consumed are added to streamPosition
     * afterwards to keep later seeks correct.
     */
    private static Object readArrayRecord(int record) throws Exception {
        seekRecord(record);
        bytesRead = 0;
        Object result = readArray(resourceStream);
        streamPosition += bytesRead;
        return result;
    }

    private static void setColor(int color) {
        screenGraphics.setColor(color);
    }

    private static void fillRect(int x, int y, int width, int height) {
        screenGraphics.fillRect(x, y, width, height);
    }

    private static void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        screenGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        screenGraphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private static void setClip(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    // low bits give the element type (values above 2 are nested arrays)
    private static Object readArray(InputStream stream) throws Exception {
        // For type 1, width 0 means sign-extended bytes. For type 2, width 0 is signed bytes, 1 is
        // signed shorts, and anything else is 4-byte ints. For types 3 to 7, type & 3 picks byte,
        // short or int elements (2 and 3 both give int). Width 2 makes each child a flat array and
        // any other width a nested one; a child of a different shape fails the array store with
        // ArrayStoreException.
        int header;
        int width = (header = readStreamByte(stream)) >> 4;
        int type = header & 7;
        int length;
        if ((header & 8) != 0) {
            length = readStreamShort(stream);
        } else {
            length = readStreamByte(stream);
        }
        Object result;
        switch (type) {
            case 0:
                {
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        bytes[i] = (byte) readStreamByte(stream);
                    }
                    result = bytes;
                    break;
                }
            case 1:
                {
                    short[] shorts = new short[length];
                    if (width == 0) {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) (byte) readStreamByte(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readStreamShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
            case 2:
                {
                    int[] ints = new int[length];
                    if (width == 0) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (byte) readStreamByte(stream);
                        }
                    } else if (width == 1) {
                        for (int i = 0; i < length; i++) {
                            ints[i] = (short) readStreamShort(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            ints[i] = readStreamInt(stream);
                        }
                    }
                    result = ints;
                    break;
                }
            default:
                {
                    Object[] items;
                    switch (type & 3) {
                        case 0:
                            {
                                if (width == 2) {
                                    items = new byte[length][];
                                    break;
                                }
                                items = new byte[length][][];
                                break;
                            }
                        case 1:
                            {
                                if (width == 2) {
                                    items = new short[length][];
                                    break;
                                }
                                items = new short[length][][];
                                break;
                            }
                        default:
                            {
                                if (width == 2) {
                                    items = new int[length][];
                                    break;
                                }
                                items = new int[length][][];
                                break;
                            }
                    }
                    for (int i = 0; i < length; i++) {
                        items[i] = readArray(stream);
                    }
                    result = items;
                    break;
                }
        }
        return result;
    }

    /**
     * End of stream returns -1 and is not counted, so bytesRead holds only bytes actually read.
     */
    private static int readStreamByte(InputStream stream) throws Exception {
        int read;
        if ((read = stream.read()) >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readStreamShort(InputStream stream) throws Exception {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    private static int readStreamInt(InputStream stream) throws Exception {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    // Loads a table of zero-terminated strings from the given pack
    private static void loadTexts(String pack, int index) throws Exception {
        openResourcePack(pack);
        seekRecord(index);
        // The string count is the low 16 bits of textCounts[index]. The strings replace
        // labelTexts[index], and each byte becomes one char, so only values 0 to 255 appear. The
        // pack stays open afterwards.
        int count = textCounts[index] & 0xffff;
        int table = index;
        StringBuffer buffer = new StringBuffer();
        Vector lines = new Vector();
        int done = 0;
        while (done < count) {
            int ch;
            if ((ch = readByte() & 0xff) == 0) {
                lines.addElement(buffer.toString());
                buffer.setLength(0);
                done++;
                continue;
            }
            buffer.append((char) ch);
        }
        labelTexts[table] = new String[lines.size()];
        lines.copyInto(labelTexts[table]);
    }

    private static String getText(int table, int index) {
        return labelTexts[table][index];
    }

    private static void loadSplash() throws Exception {
        openResourcePack("/3");
        splashSprite = new Sprite();
        splashSprite.load(readRecord(0), 0);
        splashSprite.cacheImages(0, 0, -1, -1);
        splashSprite.releaseCache();
        background = new Sprite();
        background.load(readRecord(10), 0);
        background.cacheImages(0, 0, -1, -1);
        background.releaseCache();
        splashAnim = new AnimationPlayer(splashSprite);
        splashAnim.setAnimation(0, false);
        closeResource();
        splashElapsed = 0L;
        setColor(0);
    }

    private static void freeSplash() {
        splashAnim = null;
        splashSprite = null;
    }

    private static void updateSplash() throws Exception {
        // splashStep goes 0 to load, 1 to wait, then 2 to free and switch to screen 12, one step per
        // frame.
        if (splashStep == 0) {
            loadSplash();
            splashStep = 1;
            return;
        }
        if (splashStep == 1) {
            // splashElapsed is the elapsed-time counter here. With frameDelta capped at 1000,
            // the 5000 ms wait lasts at least six frames.
            splashElapsed += frameDelta;
            if (splashElapsed > 5000L) {
                splashStep = 2;
                return;
            }
        } else if (splashStep == 2) {
            freeSplash();
            textResource = "/15";
            loadResources();
            loadTexts(textResource, 0);
            setScene(12);
        }
    }

    private static void paintSplash() throws Exception {
        setColor(16777215);
        // The logical screen is 360x640. Landscape devices get it rotated in renderFrame.
        fillRect(0, 0, 360, 640);
        splashAnim.drawAt(145, 320, 0, true);
        drawProgressBar(100);
    }

    private static void initLanguageMenu() throws Exception {
        loadResources();
        textResource = "/15";
        languageIndex = 0;
        textResource = languageResources[languageIndex];
        loadTexts(textResource, 0);
        setScene(2);
    }

    private static void updateLanguageMenu() throws Exception {
        // Combined masks accept either of two keys: 16416 is 16384 | 32, 2304 is 2048 | 256, and
        // 1028 is 1024 | 4.
        if (!wasPressed(32768) && !wasPressed(16416)) {
            if (wasPressed(2304)) {
                // This also forgets held keys, so a key still down counts again only after a new
                // press.
                clearKeys();
                languageIndex++;
                if (languageIndex >= languageResources.length) {
                    languageIndex = 0;
                }
                textResource = languageResources[languageIndex];
                loadTexts(textResource, 0);
                // isFirstFrame makes paintLanguageMenu redraw the list.
                isFirstFrame = true;
                return;
            }
            if (wasPressed(1028)) {
                clearKeys();
                languageIndex--;
                if (languageIndex < 0) {
                    languageIndex = languageResources.length - 1;
                }
                textResource = languageResources[languageIndex];
                loadTexts(textResource, 0);
                isFirstFrame = true;
            }
            return;
        }
        textResource = languageResources[languageIndex];
        loadTexts(textResource, 0);
        setScene(12);
    }

    private static void paintLanguageMenu() throws Exception {
        if (isFirstFrame || needsRedraw) {
            if (needsRedraw) {
                textResource = languageResources[languageIndex];
                loadTexts(textResource, 0);
            }
            setColor(0);
            fillRect(0, 0, 360, 640);
            setColor(16711680);
            drawSoftKeyLabels(1, -1);
            // Every entry's table is loaded in turn, so afterwards textResource and table
            // 0 hold the last entry. The selected one is reloaded on confirm.
            for (int i = 0; i < languageResources.length; i++) {
                if (i == languageIndex) {
                    // Rows are 20 pixels apart from 213. The bar covers 11 pixels, starting 3
                    // above the row.
                    drawSelectionBar(213 + i * 20);
                }
                textResource = languageResources[i];
                loadTexts(textResource, 0);
            }
            isFirstFrame = false;
        }
    }

    private static void drawSelectionBar(int y) {
        setColor(16711680);
        fillRect(0, y - 3, 360, 11);
    }

    private static void initSound() throws Exception {
        SoundManager.loadResources();
    }

    private static void loadSound() throws Exception {
        SoundManager.initialize(25);
    }

    private static void updateLoading() throws Exception {
        // Step 6 repeats, since runLoadingStep returns 6 for it. The first pass shows screen 10
        // and later passes go to state 6; startGame(0) runs on every pass. -1 stops loading.
        if (loadStep == 6) {
            if (!titleShown) {
                setScene(10);
                titleShown = true;
            } else {
                setState(6, 0, 0);
            }
            startTrack(0);
            loadProgress = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = runLoadingStep(loadStep);
    }

    // Performs one loading step and returns the next one
    private static int runLoadingStep(int step) throws Exception {
        switch (step) {
            case 0:
                stopAllSounds();
                clearImageCache();
                break;
            case 1:
                loadTexts(textResource, 1);
                loadTexts(textResource, 2);
                loadProgress = 25;
                break;
            case 2:
                background2 = new Sprite();
                uiSprite = new Sprite();
                iconSprites = new Sprite();
                arrowSprite = new Sprite();
                alertSprite = new Sprite();
                bgSprites = new Sprite();
                achievementSprite = new Sprite();
                graphPanel = new Sprite();
                helpBackLayer = new Sprite();
                buttonSprite = new Sprite();
                bannerSprites2 = new Sprite();
                numberPadSprite = new Sprite();
                // Each pack is closed before the next one opens, as only one stream is kept.
                // Records 0 and 10 of "/3" are loaded by loadSplash.
                openResourcePack("/3");
                background2.load(readRecord(1), 0);
                uiSprite.load(readRecord(2), 0);
                iconSprites.load(readRecord(3), 0);
                arrowSprite.load(readRecord(4), 0);
                alertSprite.load(readRecord(5), 0);
                bgSprites.load(readRecord(6), 0);
                achievementSprite.load(readRecord(7), 0);
                graphPanel.load(readRecord(8), 0);
                buttonSprite.load(readRecord(9), 0);
                bannerSprites2.load(readRecord(11), 0);
                closeResource();
                openResourcePack("/5");
                numberPadSprite.load(readRecord(25), 0);
                numberPadSprite.cacheImages(0, 0, -1, -1);
                numberPadSprite.cacheImages(1, 0, -1, -1);
                numberPadSprite.releaseCache();
                closeResource();
                openResourcePack("/11");
                helpBackLayer.load(readRecord(2), 0);
                helpBackLayer.cacheImages(0, 0, -1, -1);
                helpBackLayer.releaseCache();
                closeResource();
                background2.cacheImages(0, 0, -1, -1);
                background2.cacheImages(1, 0, -1, -1);
                background2.releaseCache();
                uiSprite.cacheImages(0, 0, -1, -1);
                uiSprite.releaseCache();
                buttonSprite.cacheImages(0, 0, -1, -1);
                buttonSprite.releaseCache();
                iconSprites.cacheImages(0, 0, -1, -1);
                iconSprites.releaseCache();
                titleAnim = new AnimationPlayer(background2);
                titleAnim.setAnimation(4, true);
                upArrow = new AnimationPlayer(background2);
                upArrow.setAnimation(1, true);
                downArrow = new AnimationPlayer(background2);
                downArrow.setAnimation(0, true);
                leftArrow = new AnimationPlayer(background2);
                leftArrow.setAnimation(2, true);
                rightArrow = new AnimationPlayer(background2);
                rightArrow.setAnimation(3, true);
                backButton = new AnimationPlayer(buttonSprite);
                downButton = new AnimationPlayer(buttonSprite);
                backButton.setAnimation(0, true);
                downButton.setAnimation(1, true);
                arrowSprite.cacheImages(0, 0, -1, -1);
                arrowSprite.cacheImages(1, 0, -1, -1);
                arrowSprite.cacheImages(2, 0, -1, -1);
                arrowSprite.releaseCache();
                new AnimationPlayer(arrowSprite);
                alertSprite.cacheImages(0, 0, -1, -1);
                alertSprite.cacheImages(1, 0, -1, -1);
                alertSprite.releaseCache();
                bgSprites.cacheImages(0, 0, -1, -1);
                bgSprites.releaseCache();
                bgAnim = new AnimationPlayer(bgSprites);
                achievementSprite.cacheImages(0, 0, -1, -1);
                achievementSprite.releaseCache();
                graphPanel.cacheImages(0, 0, -1, -1);
                graphPanel.releaseCache();
                loadProgress = 75;
                break;
            case 5:
                loadSound();
                initSound();
                loadProgress = 100;
                break;
            case 6:
                loadProgress = 100;
                return 6;
            default:
                break;
        }
        step++;
        return step;
    }

    private static void updateTitle() throws Exception {
        // titleTick serves as a frame counter here. Keeping it non-negative keeps titleTick % 14 in 0..13.
        if (titleTick < 0) {
            titleTick = 0;
        }
        titleTick++;
        if (wasPressed(16416)) {
            setState(6, 0, 0);
        }
    }

    private static void paintTitle() throws Exception {
        background.paintSprite(screenGraphics, 0, 180, 320, 0);
        // The first line blinks
        if (titleTick % 14 > 5) {
            initKeys(100);
            addKey(Canvas.KEY_NUM5, 0, 0, 360, 640);
            drawText(fontLarge, 1, getText(1, 60), 180, 600, 3);
        }
        drawText(bodyFont, 1, getText(1, 182), 180, 615, 3);
    }

    /**
     * 15 slots, with -1 marking an empty one.
     */
    private static void initLockedItems() {
        for (int i = 0; i < 15; i++) {
            lockedItems[i] = -1;
        }
        lockItem(35);
        lockItem(36);
        lockItem(45);
        lockItem(39);
        lockItem(42);
    }

    /**
     * Duplicates are ignored, and a key is dropped when all 15 slots are taken.
     */
    private static void lockItem(int key) {
        if (isItemLocked(key)) {
            return;
        }
        for (int i = 0; i < 15; i++) {
            if (lockedItems[i] == -1) {
                lockedItems[i] = key;
                return;
            }
        }
    }

    /**
     * Clears every slot holding key.
     */
    private static void unlockItem(int key) {
        for (int i = 0; i < 15; i++) {
            if (lockedItems[i] == key) {
                lockedItems[i] = -1;
            }
        }
    }

    private static boolean isItemLocked(int key) {
        for (int i = 0; i < 15; i++) {
            if (key == lockedItems[i]) {
                return true;
            }
        }
        return false;
    }

    private static void setState(int screen, int param, int arg) {
        // param 0 resets sequencePos and leaves game mode.
        if (param == 0) {
            sequencePos = 0;
            inGame = false;
        }
        // Entering screen 6 with param 0 stops the music unless track 0 is already playing and
        // attempts is 0. Sound errors are ignored.
        if (screen == 6 && param == 0 && background != null) {
            try {
                if (!SoundManager.isPlaying(0) || touchStartX != 0) {
                    stopAllSounds();
                }
            } catch (Exception ex) {
            }
        }
        // Any switch made from screen 6 starts a fresh menuStack.
        if (screenId == 6) {
            menuStack = null;
            menuStack = new Stack();
        }
        switchState(screen, param, arg, 0, 640);
    }

    private static void switchState(int screen, int param, int arg, int areaTop, int areaBottom) {
        // Leaving gameplay goes through screen 27, which keeps the requested target
        if (screenId == 6 && param != 16 && param != 22 && mode != 16 && mode != 22) {
            // Params 16 and 22, in either mode or param, bypass screen 27. Mode, param, menuTop,
            // menuBottom, area bounds, menuSelection and arg are saved in the fields below.
            prevMenuMode = mode;
            nextMenuMode = param;
            prevListTop = menuTop;
            prevListBottom = menuBottom;
            nextListTop = areaTop;
            nextListBottom = areaBottom;
            prevMenuRow = menuSelection;
            nextMenuRow = arg;
            setScene(27);
            return;
        }
        setScene(screen);
        enterState(param, arg, areaTop, areaBottom);
    }

    /**
     * Pushes menuSelection, not value. value comes back unchanged.
     */
    private static int pushState(int value) {
        menuStack.push(new Integer(menuSelection));
        return value;
    }

    private static int popState() {
        // An empty history yields 0.
        if (menuStack.empty()) {
            return 0;
        }
        return ((Integer) menuStack.pop()).intValue();
    }

	private static void drawPuzzleBase() throws Exception 
	{
	    // Clears the whole 360x640 screen before any layer is drawn. 720/4 and 1280/4 give 180 and
	    // 320, the centre of that area.
	    setColor(0xFFFFFF);
	    fillRect(0, 0, 360, 640);

	    backdropLayer.paintSprite(screenGraphics, 0, 720 / 4, 1280 / 4, 0);

	    // Mode 4 and tutorial topic 2 use frame 28 in place of the usual pair of
	    // board frames 1 and 0.
	    if (!(gameMode == 4) && !isTutorialTopicTwo()) 
	    {
	        bannerImage.paintSprite(screenGraphics, 1, 180, 320, 0);
	        bannerImage.paintSprite(screenGraphics, 0, 180, 320, 0);
	    } else 
	    {
	        bannerImage.paintSprite(screenGraphics, 28, 180, 320, 0);
	    }

	    // Move hints go beneath the header while play continues and on top of it once the game is
	    // over. Keep the two calls on either side of headerSprite.
	    if ((screenId == 8) && !isGameOver()) 
	    {
	        drawMoveHints();
	    }

	    headerSprite.paintSprite(screenGraphics, 0, 180, 328, 0);

	    if ((screenId == 8) && isGameOver()) 
	    {
	        drawMoveHints();
	    }

	    drawMenuButtons();

	    updateCursorEffects();
	    if ((subState == 1) && !isMenuOpen() && (screenId == 8)) 
	    {
	        cursorAnim.drawAt(columnPixelX(cursorCellX),
	                          rowPixelY(cursorCellY),
	                          0,
	                          true);
	    }
	}

	private static void drawMoveHints() throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    if (subState == 50) 
	    {
	        // subState 50 lights fixed cells. The effect advances once per frame, before it is
	        // drawn.
	        if (isTutorialTopicFour() && (hudHighlight == 1))
	        {
	        	bulbEffect.advance();
	            bulbEffect.drawAt(columnPixelX(2), rowPixelY(2), 0, false);
	            bulbEffect.drawAt(columnPixelX(8), rowPixelY(2), 0, false);
	            bulbEffect.drawAt(columnPixelX(4), rowPixelY(4), 0, false);
	            bulbEffect.drawAt(columnPixelX(6), rowPixelY(4), 0, false);

	            bulbEffect.drawAt(columnPixelX(1), rowPixelY(5), 0, false);
	            
	        }

	        if (isTutorialTopicThree() && (hudHighlight == 1))
	        {
	        	bulbEffect.advance();
	            bulbEffect.drawAt(columnPixelX(2), rowPixelY(2), 0, false);
	        }
	    } 
	    else if ((gameMode != 3) && (gameMode != 5)) 
	    {
	        if (subState == 10 && !lockedInput) 
	        {
	            drawAssistHighlights();
	        } 
	        else if (isPlayable()) 
	        {
	            for (int col = 0; col < 9; col++) 
	            {
	                for (int row = 0; row < 9; row++) 
	                {
	                    if (Board.isSameLine(col, cursorCellX)
	                            || Board.isSameLine(row, cursorCellY)
	                            || Board.isSameBlock(col, row, cursorCellX, cursorCellY)
	                            || highlightDiagonals && (cursorCellX == cursorCellY) && (col == row)
	                            || highlightDiagonals && (cursorCellX + cursorCellY == 8) && (col + row == 8)) 
	                    {
	                        // A cell matches at most one branch. Block cells use frame or
	                        // animation 0 and row or column cells use 1.
	                        if ((subState == 30)
	                                && (col == cursorCellX)
	                                && (row == cursorCellY)
	                                && (animDelay < moveLimit)) 
	                        {
	                            cellHighlight.drawAt(columnPixelX(col),
	                                    rowPixelY(row),
	                                    0,
	                                    true);
	                        } 
	                        else if (board.isFixed(col, row) && (subState == 2)) 
	                        {
	                            if (Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                            {
	                                cellHighlight.drawAnimAt(0,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            } 
	                            else 
	                            {
	                                cellHighlight.drawAnimAt(1,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            }
	                        } 
	                        else if (board.hasValue(col, row) && (subState == 2)) 
	                        {
	                            cellHighlight.drawAt(columnPixelX(col),
	                                    rowPixelY(row),
	                                    0,
	                                    false);
	                        } 
	                        else if (subState == 0) 
	                        {
	                            // When lastMove equals highlightAction, every highlighted cell except
	                            // the cursor gets a static cellHighlightSprite frame. The cursor cell falls
	                            // to the animated branch below.
	                            if ((lastMove == highlightAction)
	                                    && ((col != cursorCellX) || (row != cursorCellY))) 
	                            {
	                                if (Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                                {
	                                    cellHighlightSprite.paintSprite(screenGraphics, 0,
	                                            columnPixelX(col), rowPixelY(row), 0);
	                                } 
	                                else 
	                                {
	                                    cellHighlightSprite.paintSprite(screenGraphics, 1,
	                                            columnPixelX(col), rowPixelY(row), 0);
	                                }
	                            } 
	                            else if (Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                            {
	                                cellHighlight.drawAnimAt(0,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            } 
	                            else 
	                            {
	                                cellHighlight.drawAnimAt(1,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            }
	                        } 
	                        else 
	                        {
	                            if (Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                            {
	                                cellHighlightSprite.paintSprite(screenGraphics, 0,
	                                        columnPixelX(col), rowPixelY(row), 0);
	                            } 
	                            else 
	                            {
	                                cellHighlightSprite.paintSprite(screenGraphics, 1,
	                                        columnPixelX(col), rowPixelY(row), 0);
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    } 
	    else 
	    {
	        // No conflict or bulb marks while subState is 8, 9 or 11.
	        if (subState == 9) 
	        {
	            return;
	        }

	        if (subState == 8) 
	        {
	            return;
	        }

	        if (subState == 11) 
	        {
	            return;
	        }

	        boolean marked = false;
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (board.isConflict(col, row)) 
	                {
	                    cellHighlightSprite.paintSprite(screenGraphics, 0,
	                    		columnPixelX(col), rowPixelY(row), 0);
	                } 
	                else if (!board.hasValue(col, row) || (subState != 2)) 
	                {
	                    // Bulbs mark empty cells that are not pinned, and never in subState 0.
	                    if (board.isEmpty(col, row)
	                            && !board.isPinned(col, row)
	                            && (subState != 0)) 
	                    {
	                        bulbEffect.drawAt(columnPixelX(col),
	                                rowPixelY(row),
	                                0,
	                                false);
	                        marked = true;
	                    }
	                }
	            }
	        }

	        // The bulb animation advances only when at least one bulb was drawn in this frame, so
	        // it holds still otherwise.
	        if (marked) 
	        {
	            bulbEffect.advance();
	        }
	    }
	}

	private static boolean isPlayable() 
	{
	    // Not playable in subStates 6, 7, 8, 9, 11, 13 and 32.
	    if ((subState != 8)
	            && (subState != 11)
	            && (subState != 7)
	            && (subState != 6)
	            && (subState != 9)
	            && (subState != 13)) 
	    {
	        return subState != 32;
	    }
	    return false;
	}

	private static void drawAssistHighlights() 
	{
	    // Three phases driven by glideTick. At 1 or less the highlight stays on the previous
	    // position (previousCol as column, previousRow as row). At 2 it shows the cursor plus the linking
	    // cells. At 3 or more it shows the cursor only. Block cells use frame 5 and row or column
	    // cells frame 4.
	    if (glideTick <= 1) 
	    {
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (Board.isSameLine(col, previousCol)
	                        || Board.isSameLine(row, previousRow)
	                        || Board.isSameBlock(col, row, previousCol, previousRow)) 
	                {
	                    if (Board.isSameBlock(col, row, previousCol, previousRow)) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 5,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 4,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }
	            }
	        }
	    } 
	    else if (glideTick >= 3) 
	    {
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (Board.isSameLine(col, cursorCellX)
	                        || Board.isSameLine(row, cursorCellY)
	                        || Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                {
	                    if (Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 5,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 4,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }
	            }
	        }
	    } 
	    else if (glideTick == 2) 
	    {
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (Board.isSameLine(col, cursorCellX)
	                        || Board.isSameLine(row, cursorCellY)
	                        || Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                {
	                    if (Board.isSameBlock(col, row, cursorCellX, cursorCellY)) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 5,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 4,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }

	                // mark the cells linking the previous position to the current one
	                if (cursorCellX != previousCol) 
	                {
	                    // Phase 2 of the move: if the column changed, the old column outside the
	                    // cursor's band of three rows gets frame 8. When the blocks differ, the
	                    // cells that share the cursor's row band and the old column's block band
	                    // get frame 9.
	                    if ((row / 3 != cursorCellY / 3) && (col == previousCol)) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 8,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else if (((cursorCellX / 3) != (previousCol / 3))
	                            && ((row / 3) == (cursorCellY / 3))
	                            && ((col / 3) == (previousCol / 3))) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 9,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                } 
	                else if (cursorCellY != previousRow) 
	                {
	                    if ((col / 3 != cursorCellX / 3) && (row == previousRow)) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 8,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else if (((cursorCellY / 3) != (previousRow / 3))
	                            && ((col / 3) == (cursorCellX / 3))
	                            && ((row / 3) == (previousRow / 3))) 
	                    {
	                        cellHighlightSprite.paintSprite(screenGraphics, 9,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }
	            }
	        }
	    }
	}

	private static void drawMenuButtons() throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    if (isTutorialTopicThree()) 
	    {
	        return;
	    }

	    int baseIndex = 0;
	    switch (gameMode) 
	    {
	        // In mode 6 the layout depends on the sub-state. The first sub-state matches mode 0,
	        // and the fourth matches mode 3 in both frame base and key positions.
	        case 6:
	            if (isTutorialTopicOne()) 
	            {
	                baseIndex = 2;
	                addKey(Canvas.KEY_STAR, 208, 520, 42, 40);
	                addKey(Canvas.KEY_NUM0, 102, 520, 42, 40);
	                addKey(Canvas.KEY_POUND, 156, 520, 42, 40);
	                firstDigitKey = 3;
	            } 
	            else if (isTutorialTopicTwo()) 
	            {
	                baseIndex = 29;
	                addKey(Canvas.KEY_STAR, 208, 520, 42, 40);
	                addKey(Canvas.KEY_POUND, 156, 520, 42, 40);
	                firstDigitKey = 2;
	            } 
	            else if (isTutorialTopicFour()) 
	            {
	                baseIndex = 8;
	                addKey(Canvas.KEY_NUM0, 60, 520, 42, 40);
	                addKey(Canvas.KEY_POUND, 213, 520, 42, 40);
	                firstDigitKey = 2;
	            }
	            break;
	        case 5:
	            firstDigitKey = 0;
	            break;
	        case 4:
	            baseIndex = 29;
	            addKey(Canvas.KEY_POUND, 213, 520, 42, 40);
	            firstDigitKey = 1;
	            break;
	        case 3:
	            baseIndex = 8;
	            addKey(Canvas.KEY_NUM0, 60, 520, 42, 40);
	            addKey(Canvas.KEY_POUND, 213, 520, 42, 40);
	            firstDigitKey = 2;
	            break;
	        case 2:
	            if (subMode == 0) 
	            {
	                baseIndex = 16;
	                addKey(Canvas.KEY_STAR, 265, 520, 42, 40);
	                addKey(Canvas.KEY_NUM0, 60, 520, 42, 40);
	                firstDigitKey = 2;
	            } 
	            else if (subMode == 1) 
	            {
	                baseIndex = 2;
	                addKey(Canvas.KEY_STAR, 265, 520, 42, 40);
	                addKey(Canvas.KEY_NUM0, 60, 520, 42, 40);
	                addKey(Canvas.KEY_POUND, 213, 520, 42, 40);
	                firstDigitKey = 3;
	            }
	            break;
	        case 1:
	            baseIndex = 16;
	            addKey(Canvas.KEY_STAR, 265, 520, 42, 40);
	            addKey(Canvas.KEY_NUM0, 60, 520, 42, 40);
	            firstDigitKey = 2;
	            break;
	        case 0:
	            baseIndex = 2;
	            addKey(Canvas.KEY_STAR, 208, 520, 42, 40);
	            addKey(Canvas.KEY_NUM0, 102, 520, 42, 40);
	            addKey(Canvas.KEY_POUND, 156, 520, 42, 40);
	            firstDigitKey = 3;
	            break;
	        default:
	            break;
	    }

	    // baseIndex stays 0 in mode 5, in unknown modes and in mode 6 when none of its sub-states
	    // match. In those cases no bar is drawn.
	    if (baseIndex != 0) 
	    {
	        for (int k = 0; k < 3; k++) 
	        {
	            bannerImage.paintSprite(screenGraphics, baseIndex + k,
	                    720 / 4, 1280 / 4, 0);
	        }
	        // highlight the selected button
	        if (((!touchReleased) || isDragging())
	                && !pendingAction
	                && !softKeyTouched
	                && (selectedIndex >= 0)
	                && (selectedIndex < firstDigitKey)
	                && isActionKey()) 
	        {
	            if (gameMode == 3) 
	            {
	                bannerImage.paintSprite(screenGraphics,
	                        baseIndex + selectedIndex + 1 + 3,
	                        720 / 4, 1280 / 4, 0);
	            } 
	            else if (gameMode == 4) 
	            {
	                bannerImage.paintSprite(screenGraphics,
	                        baseIndex + selectedIndex + 2 + 3,
	                        720 / 4, 1280 / 4, 0);
	            } 
	            else 
	            {
	                bannerImage.paintSprite(screenGraphics,
	                        baseIndex + selectedIndex + 3,
	                        720 / 4, 1280 / 4, 0);
	            }
	        }
	    }

	    if ((gameMode == 4) || isTutorialTopicTwo()) 
	    {
	        // The versus HUD and its tutorial version (topic 2) are not drawn on screen 20.
	        if (screenId != 20)
	        {
	        	if (isTutorialTopicTwo()) 
	        	{
	        		drawVersusTutorialHud();
	        	}
	        	else
	        	{
	                drawVersusHud();
	        	}
	        }
	    }
	}

	private static void drawStatusText() throws Exception
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    if ((gameMode != 4) && !isTutorialTopicTwo()) 
	    {
	        bannerImage.paintSprite(screenGraphics, 14, 180, 320, 0);
	    }

	    if (isTutorialTopicFour()) 
	    {
	        bannerImage.paintSprite(screenGraphics, 15, 180, 320, 0);
	        // hudHighlight 2 makes the first counter blink and hudHighlight 3 the second. Any other
	        // type shows both steadily.
	        if ((hudHighlight != 2) || isBlinkOn()) 
	        {
	            drawText(counterFont, 0, "100",
	                    128, 23, 17);
	        }
	        if ((hudHighlight != 3) || isBlinkOn()) 
	        {
	            drawText(counterFont, 0, "1/5",
	                    296, 23, 3);
	        }
	    }
	    if (isTutorialTopicThree()) 
	    {
	        bannerImage.paintSprite(screenGraphics, 15, 180, 320, 0);
	        if ((hudHighlight != 2) || isBlinkOn()) 
	        {
	            drawText(counterFont, 0, "100",
	                    128, 23, 17);
	        }
	        if ((hudHighlight != 3) || isBlinkOn()) 
	        {
	            drawText(counterFont, 0, "1",
	                    296, 23, 3);
	        }
	    }

	    if (timerActive) 
	    {
	        if (gameMode == 3) 
	        {
	            drawLevelCounter();
	        }
	        if (gameMode == 5) 
	        {
	            drawScoreCounter();
	        }

	        // Modes 3 and 5 show raw seconds, while other modes go through formatElapsed.
	        if ((gameMode == 3) || (gameMode == 5)) 
	        {
	            // under 15 seconds left the counter blinks
	            if ((elapsedMillis / 1000L) >= 15L) 
	            {
	                drawText(counterFont, 0,
	                        (new StringBuffer()).append("")
	                                .append(elapsedMillis / 1000L).toString(),
	                        128, 23, 17);
	            } 
	            else 
	            {
	                if (lowTimeTicks % 7 != 0) 
	                {
	                    drawText(counterFont, 0,
	                            (new StringBuffer()).append("")
	                                    .append(elapsedMillis / 1000L).toString(),
	                            128, 23, 17);
	                }
	            }
	        } 
	        else 
	        {
	            drawText(counterFont, 0,
	                    formatElapsed(elapsedMillis / 1000L),
	                    128, 23, 17);
	        }
	    }
	}

	private static void drawBoardLayer() throws Exception 
	{
		drawBoard(board);
	}

	private static void drawBoard(Board board) throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        drawCells(screenGraphics, board);
	        return;
	    }

	    if (subState == 9) 
	    {
	        // rows appear one after another, five ticks apart
	        for (int row = 0; row < 9; row++) 
	        {
	            int delta;
	            // Rows fade in one after another, five ticks apart: row r starts once
	            // actionCounter passes 5*r, and its lift grows by one per tick up to
	            // Sprite.fadeSteps - 1. Rows whose delta is still zero or negative are not drawn
	            // at all.
	            if ((delta = actionCounter - 5 * row) > 0) 
	            {
	                int lift;
	                if ((lift = delta) > Sprite.fadeSteps - 1) 
	                {
	                    lift = Sprite.fadeSteps - 1;
	                }

	                // The offset shrinks to zero as the row settles. With actionCounter 12 and row
	                // 2, delta and lift are 2, so offsetY is fadeSteps - 3.
	                int offsetY = Sprite.fadeSteps - 1 - lift;
	                for (int col = 0; col < 9; col++) 
	                {
	                    if (board.hasValue(col, row)) 
	                    {
	                        drawDigitSprite(screenGraphics,
	                                board.getValue(col, row),
	                                offsetY,
	                                columnPixelX(col),
	                                rowPixelY(row),
	                                cellKind(board, col, row));
	                    }
	                }
	            }
	        }
	    } 
	    else if (subState == 8) 
	    {
	        if (gameMode == 1) 
	        {
	            drawCells(screenGraphics, board);
	            drawPhaseButtons();
	            return;
	        }
	        if (gameMode == 4) 
	        {
	            drawCells(screenGraphics, board);
	            // In mode 4, animTime is first raised to hudOffset and the frame ends without
	            // drawing the button. The confirm animation then plays for 30 ticks before
	            // drawPhaseButtons can be reached, and only after outcomeAnim has finished.
	            if (animTime < hudOffset) 
	            {
	                animTime = hudOffset;
	                return;
	            }
	            if (animTime < (hudOffset + 30)) 
	            {
	                outcomeAnim.drawAt(720 / 4, 1280 / 4, 0, false);
	                return;
	            }
	            outcomeAnim.drawAt(720 / 4, 1280 / 4, 0, false);
	            if (outcomeAnim.finished) 
	            {
	                drawPhaseButtons();
	                return;
	            }
	        } 
	        else 
	        {
	            drawCells(screenGraphics, board);

	            frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	            backFrame.drawAt(720 / 4, 1280 / 4, 0, true);
	            if (backFrame.finished && frameButton.finished) 
	            {
	                drawPhaseButtons();
	            }
	        }
	    } 
	    else if (subState == 11) 
	    {
	        drawCells(screenGraphics, board);
	        if (gameMode == 3) 
	        {
	            // A level counted as won needs a positive target in levelCounts[3] and
	            // solvedCount at or above it. A target of 0 always takes the second branch.
	            if (levelCounts[3][levelIndex[3]] > 0
	                    && (solvedCount >= levelCounts[3][levelIndex[3]])) 
	            {
	                outcomeAnim.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (outcomeAnim.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            } 
	            else 
	            {
	                frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	                finishEffect.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (finishEffect.finished && frameButton.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            }
	        } 
	        else if (inGame) 
	        {
	            frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	            // A non-positive elapsedMillis selects finishEffect, otherwise backFrame.
	            if (elapsedMillis <= 0L) 
	            {
	                finishEffect.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (finishEffect.finished && frameButton.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            } 
	            else 
	            {
	                backFrame.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (backFrame.finished && frameButton.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            }
	            if (backFrame.finished && frameButton.finished) 
	            {
	                drawPhaseButtons();
	            }
	        } 
	        else 
	        {
	            frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	            finishEffect.drawAt(720 / 4, 1280 / 4, 0, true);
	            if (finishEffect.finished && frameButton.finished) 
	            {
	                drawPhaseButtons();
	            }
	        }
	    } 
	    else 
	    {
	        drawCells(screenGraphics, board);
	    }
	}

	private static boolean isBlinkOn() 
	{
	    if (screenId == 28) 
	    {
	        return false;
	    }
	    if (screenId == 16) 
	    {
	        return true;
	    }
	    // Outside screens 28 (always off) and 16 (always on), the blink is on for ticks 7..14 of
	    // every 15, which is 8 ticks out of 15.
	    if ((blinkTick % 15) > 6) 
	    {
	        return true;
	    }
	    return false;
	}

	private static void drawCells(Graphics graphics, Board board) throws Exception 
	{
	    for (int col = 0; col < 9; col++) 
	    {
	        for (int row = 0; row < 9; row++) 
	        {
	            // In subState 6 the cell at board.revealX/revealY is left blank. Note that col is
	            // compared with revealX and row with revealY.
	            if ((subState == 6)
	                    && (col == GameScreen.board.revealX)
	                    && (row == GameScreen.board.revealY)) 
	            {
	                continue;
	            }

	            // In subState 0 the cursor cell is left undrawn unless lastMove equals highlightAction.
	            if ((col == cursorCellX)
	                    && (row == cursorCellY)
	                    && (subState == 0)
	                    && (lastMove != highlightAction)) 
	            {
	                continue;
	            }

	            if ((col == cursorCellX)
	                    && (row == cursorCellY)
	                    && (subState == 30)
	                    && (animDelay < moveLimit)) 
	            {
	                drawSprite(graphics, boardDigitSprite, 2, selectedValue,
	                        columnPixelX(col), rowPixelY(row));
	            } 
	            else 
	            {
	                // Given cells in subState 2 skip this block and always reach the plain draw at
	                // the end. Otherwise a cell with a value is drawn here, and in subState 50 it
	                // is drawn only while isBlinkOn() is true.
	                if (!board.isFixed(col, row) || (subState != 2)) 
	                {
	                    if (board.hasValue(col, row)) 
	                    {
	                        if (subState == 50) 
	                        {
	                            if (!isBlinkOn()) 
	                            {
	                                continue;
	                            }
	                        } 
	                        else 
	                        {
	                            drawSprite(graphics, boardDigitSprite, cellKind(board, col, row),
	                                    board.getValue(col, row),
	                                    columnPixelX(col), rowPixelY(row));
	                            continue;
	                        }
	                    } 
	                    else if ((col == cursorCellX)
	                            && (row == cursorCellY)
	                            && (subState == 1)) 
	                    {
	                        for (int noteSlot = 0; noteSlot < 4; noteSlot++) 
	                        {
	                            short noteValue;
	                            if ((noteValue = GameScreen.board.getNoteValue(col, row, noteSlot)) != 0) 
	                            {
	                                bodyFont.paintSprite(graphics, noteValue - 1,
	                                        noteX(col, noteSlot),
	                                        noteY(row, noteSlot),
	                                        0);
	                            }
	                        }
	                        continue;
	                    } 
	                    else if (board.hasNotes(col, row)) 
	                    {
	                        for (int noteSlot = 0; noteSlot < 4; noteSlot++) 
	                        {
	                            short noteValue;
	                            if ((noteValue = GameScreen.board.getNoteValue(col, row, noteSlot)) != 0) 
	                            {
	                                bodyFont.paintSprite(graphics, noteValue - 1,
	                                        noteX(col, noteSlot),
	                                        noteY(row, noteSlot),
	                                        0);
	                            }
	                        }
	                        continue;
	                    }
	                }

	                // Cells reaching here with a value outside 1..9 draw nothing, because
	                // drawSprite rejects such values.
	                drawSprite(graphics, boardDigitSprite, cellKind(board, col, row),
	                        board.getValue(col, row),
	                        columnPixelX(col), rowPixelY(row));
	            }
	        }
	    }
	}

	private static void drawSprite(Graphics graphics, Sprite sprite, int paletteIndex,
	        int value, int x, int y) throws Exception 
	{
	    // Only values 1..9 are drawn, as frames 0..8. Anything else returns before the palette is
	    // changed.
	    if (value <= 0) 
	    {
	        return;
	    }

	    if (value > 9) 
	    {
	        return;
	    }

	    // The palette is set on the shared sprite before every paint. Every caller must pass its
	    // own index and must not rely on the one set by an earlier call.
	    sprite.setPaletteIndex(paletteIndex);
	    sprite.paintSprite(graphics, value - 1, x, y, 0);
	}

	private static void updateCursorEffects() throws Exception
	{
	    if (screenId != 8) 
	    {
	        return;
	    }

	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    switch (gameMode) 
	    {
	        case 6:
	        case 5:
	        case 4:
	        case 3:
	        case 2:
	        case 1:
	        case 0:
	            // Applies only to modes 0..6. Any other mode draws no cursor.
	            if (subState == 18) 
	            {
	                cursorAnim.drawAt(columnPixelX(cursorCellX),
	                        rowPixelY(cursorCellY), 0, true);
	                return;
	            }
	            if (subState == 14) 
	            {
	                cursorAnim.drawAt(columnPixelX(cursorCellX),
	                        rowPixelY(cursorCellY), 0, true);
	                return;
	            } 
	            else if (subState == 4) 
	            {
	                // In subState 4, mode 6 shows only a static icon. Mode 4 and tutorial
	                // topic 2 use drawTurnCursor. Mode 0 adds icon 11 beneath the
	                // animated cursor.
	                if (gameMode == 6) 
	                {
	                    cursorSprite.paintSprite(screenGraphics, 0,
	                            columnPixelX(cursorCellX), rowPixelY(cursorCellY), 0);
	                    return;
	                }
	                if ((gameMode == 4) || isTutorialTopicTwo()) 
	                {
	                	drawTurnCursor();
	                    return;
	                }
	                if (gameMode == 0) 
	                {
	                    cursorSprite.paintSprite(screenGraphics, 11,
	                            columnPixelX(cursorCellX), rowPixelY(cursorCellY), 0);
	                }
	                cursorAnim.drawAt(columnPixelX(cursorCellX),
	                        rowPixelY(cursorCellY), 0, true);
	                return;
	            } 
	            else if (subState == 3) 
	            {
	                cursorAnim.drawAt(columnPixelX(cursorCellX),
	                        rowPixelY(cursorCellY), 0, true);
	                return;
	            } 
	            else if (subState == 0) 
	            {
	                // In subState 0 the action frame shows when lastMove equals highlightAction, and
	                // always in mode 4.
	                if (lastMove == highlightAction || gameMode == 4) 
	                {
	                    actionFrame.drawAt(columnPixelX(cursorCellX),
	                            rowPixelY(cursorCellY), 0, true);
	                    return;
	                }
	            } 
	            else 
	            {
	                if (subState == 2) 
	                {
	                    return;
	                }
	                if (subState == 1) 
	                {
	                    cursorSprite.paintSprite(screenGraphics, 2,
	                            columnPixelX(cursorCellX), rowPixelY(cursorCellY), 0);
	                    return;
	                }
	                if (subState == 5) 
	                {
	                    cursorAnim.drawAt(columnPixelX(cursorCellX),
	                            rowPixelY(cursorCellY), 0, true);
	                    return;
	                }
	                // In subState 10 the marker moves only while input is not locked. Mode 4 is
	                // the exception: on the CPU's turn it moves even when input is locked.
	                if ((subState == 10)
	                        && (!lockedInput
	                        || ((gameMode == 4) && !isPlayerTurn()))) 
	                {
	                    if (glideTick <= 1) 
	                    {
	                        drawMarker(
	                        		columnPixelX(previousCol),
	                                rowPixelY(previousRow));
	                        return;
	                    }
	                    // halfway between the previous and the current cell
	                    if (glideTick == 2) 
	                    {
	                        int dx = (columnPixelX(cursorCellX)
	                                - columnPixelX(previousCol)) / 2;
	                        int dy = (rowPixelY(cursorCellY)
	                                - rowPixelY(previousRow)) / 2;
	                        drawMarker(
	                                columnPixelX(previousCol) + dx,
	                                rowPixelY(previousRow) + dy);
	                        return;
	                    }
	                    if (glideTick >= 3) 
	                    {
	                        drawMarker(columnPixelX(cursorCellX),
	                                rowPixelY(cursorCellY));
	                        return;
	                    }
	                } 
	                else if (subState == 31) 
	                {
	                	drawTurnCursor();
	                	break;
	                }
	            }
	            break;
	        default:
	            return;
	    }
	}

	private static void drawMarker(int x, int y) 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    // Mode 4 picks hitEffect frame 13 or 14 by phase. Other modes use cursorSprite frame 0, with
	    // frame 11 beneath it in mode 0.
	    if (gameMode == 4) 
	    {
	        if (isPlayerTurn()) 
	        {
	            hitEffect.paintSprite(screenGraphics, 13, x, y, 0);
	        } 
	        else 
	        {
	            hitEffect.paintSprite(screenGraphics, 14, x, y, 0);
	        }
	    } 
	    else 
	    {
	        if (gameMode == 0) 
	        {
	            cursorSprite.paintSprite(screenGraphics, 11, x, y, 0);
	        }
	        cursorSprite.paintSprite(screenGraphics, 0, x, y, 0);
	    }
	}

	private static void drawLayers(Board board) throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    drawCellAnimations(board);
	    drawPhaseButtons();

	    // The counter panel is drawn only in subState 16, after the overlay and side panel.
	    if (subState == 16) 
	    {
	        drawCounterPanel();
	    }
	}

    static {
        String[] gradeNames = {"D", "C-", "C", "C+", "B-", "B", "B+", "A-", "A", "A+"};
        levelTable = new int[][]{{240, 600, 600, 1200, 900, 1800, 1200, 2400, 1200, 2400}, {8, 40, 8, 40, 4, 20, 4, 20, 4, 20},
                {2, 10, 4, 20, 8, 30, 16, 40, 16, 40}};
        hintLimits = new int[][]{{20, 80, 20, 70, 20, 50}, {6, 10, 4, 8, 1, 5}};
        difficultyLimits = new int[][]{{20, 40, 10, 30, 0, 20}, {6, 10, 4, 8, 1, 5}};
        int[][] ranges = {{0, 100}, {0, 6}, {0, 40}};
        (new int[1][])[0] = new int[]{6, 10, 4, 8, 1, 5};
        careerStageTable = new int[]{1, 1, 4, 6, 6, 5, 9, 3, 5, 10, 7, 1, 2, 3, 6, 8, 8, 1, 9, 6, 3, 3, -1, -1};
        // gradeTimes and percentThresholds each have 5 rows of 10 values, matching the 10 entries of the
        // scoreTable rows.
        gradeTimes = new int[][]{{22, 22, 18, 14, 10, 9, 8, 7, 6, 5}, {32, 32, 28, 24, 20, 18, 16, 14, 12, 10},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16}, {55, 55, 50, 45, 39, 36, 33, 30, 27, 24},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16}};
        percentThresholds = new int[][]{{10, 10, 20, 30, 40, 50, 60, 70, 75, 80}, {15, 15, 25, 35, 45, 55, 65, 75, 80, 85},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90}, {25, 25, 35, 45, 55, 65, 75, 85, 90, 95},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90}};
        graphReveal = 0;
        panelAnimStarted = false;
        activeLayout = (int[][]) null;
        suspendedTrack = -1;
        bytesRead = 0;
        textCounts = new int[]{14, 223, 253};
        labelTexts = new String[textCounts.length][];
        puzzleCounts = new int[]{125, 125, 125, 125, 100};
        int[] columnDefaults = {50, 50, 50};
        speedPuzzleCounts = new int[]{50, 50, 50};
        int[] barDefaults = {125, 125, 125, 125};
        titleShown = false;
        showIntro = false;
        section2Dirty = true;
        visibleRows = 0;
        hasSaved = true;
        popupChoice = -1;
        popupTextId = -1;
        altKeys = false;
        autoFill2 = false;
        timer = 0;
        keyLocked = false;
        panelVisible = false;
        focusChanged = false;
        animFrame = 0;
        currentScene = 0;
        animationStep = 0;
        noButtonY = 0;
        yesButtonY = 0;
        badgeY = 0;
        bonusPoints = 0;
        animTick = 0;
        streak = 0;
        menuStack = new Stack<>();
        levelCounts = new int[][]{{0, 1, 2}, {5, 10, 15, 20}, {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160},
                {-1, 15, 30, 45, 60}};
        levelIndex = new int[4];
        // lockedItems holds 15 entries.
        lockedItems = new int[15];
        // Each entry is a single bit: 1<<19, 1<<1, 1<<3, 1<<7, 1<<9, then 1<<19 again.
        sequenceKeys = new int[]{524288, 2, 8, 128, 512, 524288};
        pressBlinking = false;
        animDone = false;
        animFinished = false;
        singleButtonPopup = false;
        menuDragged = false;
        yesFocused = false;
        popupActive = false;
        boardDone = false;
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
        backgroundLayers = new Sprite[2];
        iconImages = new Sprite[2];
        buttonSprites = new AnimationPlayer[2];
        dialogCharacters = new AnimationPlayer[2];
        dialogPage = 0;
        hardMode = true;
        fullscreen = true;
        firstEntry = false;
        unlockedStages = 1;
        bonus2 = true;
        // -1 in selectedRow, selectedCol and selectedValue means nothing is selected.
        stageProgress = -1;
        stagePart = -1;
        currentTrack = -1;
        keepTrack = false;
        saveBuffer = new byte[3];
        themeChoices = new int[3];
        savedThemeChoices = new int[3];
        // The last move fields use -1 for none as well.
        cursorCellY = -1;
        selectedValue = -1;
        lastMove = -1;
        cancelAction = 0;
        confirmAction = 1;
        highlightAction = 2;
        touchLocked = false;
        saveFlag = true;
        animDelay = 25;
        highlightSlot = 0;
        // timeRankHistory and percentRankHistory are parallel arrays of 21 positions.
        timeRankHistory = new int[21];
        percentRankHistory = new int[21];
        board = new Board();
        levelData = new byte[5][162];
        enabledItems = new byte[5];
        boardCounts = new int[3];
        undoCellState = 0;
        undoNotes = new short[4];
        combo3 = 0;
        fontOffset = 0;
        loseHoldTicks = 1296;
        highlightDiagonals = false;
        numberKeyPressed = true;
        mapSize = 243;
        scoreSteps = new int[]{350, 340, 330, 320, 310, 300, 290, 275, 250, 235, 220};
        distributionTable = new int[][]{{1, 2, 3, 6, 6, 6}, {1, 2, 3, 6, 6, 6}, {1, 1, 2, 3, 4, 6, 6}, {1, 1, 2, 3, 4, 6},
                {1, 2, 1, 2, 3, 4, 5, 6, 6}, {1, 2, 1, 2, 3, 4, 5, 6}};
        topicOneScript = new int[]{1, 87, 2, 0, -1, 1, 88, 2, 0, -1, 1, 89, 2, 0, -1, 23, 70, 2, 5, -1, 1, 90, 2, 0, -1, 1, 91, 2,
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
        endTutorialScript = new int[]{22, 1};
        pathBack = new int[]{20, 1, 16, 0, 1, 117, 2, 0};
        hintScript = new int[]{20, 1, 1, 120, 2, 0};
        failScript = new int[]{20, 1, 1, 127, 2, 0};
        topicTwoScript = new int[]{1, 128, 2, 0, -1, 1, 129, 2, 0, -1, 1, 130, 2, 0, -1, 1, 131, 2, 0, -1, 25, 131, 23, 70, 15, 1,
                2, 5, -1, 25, 131, 23, 70, 15, 2, 2, 5, -1, 1, 132, 2, 0, -1, 25, 132, 23, 70, 15, 3, 2, 5, -1, 25, 132,
                23, 70, 15, 4, 2, 5, -1, 1, 133, 15, 9, 2, 0, -1, 25, 133, 23, 70, 15, 5, 2, 5, -1, 1, 134, 15, 6, 2, 0,
                -1, 6, 7, 2, 5, -1, 20, 1, 1, 135, 15, 7, 2, 0, -1, 25, 135, 15, 8, 2, 0, -1, 1, 136, 15, 6, 26, 2, 2,
                0, -1, 1, 137, 15, 6, 2, 0, -1, 22, 1, -1};
        topicThreeScript = new int[]{1, 138, 15, 1, 2, 0, -1, 1, 139, 15, 2, 2, 0, -1, 1, 140, 15, 3, 2, 0, -1, 1, 141, 2, 0, -1, 1,
                142, 8, 28, 2, 0, -1, 1, 143, 9, 28, 10, 5, 6, 28, 6, 30, 2, 0, -1, 22, 1, -1};
        topicFourScript = new int[]{1, 144, 15, 1, 2, 0, -1, 1, 145, 15, 1, 2, 0, -1, 1, 146, 15, 2, 2, 0, -1, 1, 147, 15, 3, 2, 0,
                -1, 1, 148, 15, 3, 2, 0, -1, 1, 149, 15, 4, 2, 0, -1, 1, 150, 26, 2, 2, 0, -1, 22, 1, -1};
        scriptPos = -1;
        markedRows = new int[9];
        markedColumns = new int[9];
        markedBoxes = new int[9];
        tutorialTopic = -1;
        levelCountdowns = new int[]{7000, 9000, 12000};
        classicWins = new int[5];
        comboCount = 0;
        colsDone = 0;
        boxesDone = 0;
        expertScore = 0;
        game7ScoreTotals = new int[3];
        achievementLevels = new int[15];
        achievementChanged = new boolean[15];
        shotSpeed = 12;
        rowInterval = 10;
        lastRowSecond = 0;
        scrollX = 28;
        scrollEndX = 352;
        roundScore = 0;
        bonusTable = new int[]{50, 100, 150, 200, 250, 300, 300, 300, 300};
        dropPoints = new int[]{0, 100, 200};
        goalType = 0;
        game7Goals = new int[][]{{180, 6000, 30}, {240, 8000, 60}, {300, 12000, 90}};
        catchSoundPlayed = false;
        chainCount = 0;
        hintCells = new int[]{0, 0};
        ghostVisible = false;
        ghostActive = false;
        bonusFallSpeed = 5;
        attempts = 0;
        hits = 0;
        game7Best = 0;
        DOUBLE_HIDE_CHANCE = new int[]{30, 60, 90};
        GOAL_TARGETS = new int[][]{{120, 3000, 20}, {180, 4000, 30}, {240, 5000, 40}};
        MOVE_TIME_LIMITS = new int[]{6000, 5000, 4000};
        PATTERN_SOLVED_SCORES = new int[]{300, 200, 100};
        PATTERN_DIFFICULTY_BONUS = new int[]{0, 100, 200};
        patterns = new Character[3];
        inputEnabled = true;
        infoOrigin = 0;
        languageIndex = 0;
        textResource = null;
        languageResources = new String[]{"/15"};
        buttonIds = null;
        buttonRects = (int[][]) null;
        keyCodes = null;
        keyEnabled = null;
        keyRects = (int[][]) null;
        // A scale of 1/1 leaves sizes unchanged.
        touchPhase = 1;
        pointerState = 1;
        inputPending = false;
        pendingAction = false;
        softKeyTouched = false;
        pointerDown = false;
        touchReleased = true;
        holdTimer = 50;
        keyPending = false;
        touchX = 320;
        hovering = false;
        clickArmed = false;
    }

    public GameScreen(Object owner, Object unused) {
        // A negative screenId marks the screen as not yet initialised, which initGame relies on.
        screenId = -1;
        frameBusy = true;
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
            initButtons(100);
            initKeys(100);
            setScene(0);
            careerSaved = false;
            try {
                GloftPLS2.instance.getAppProperty("HAS-ONLINE");
            } catch (Exception ex) {
            }
            unfinishedGameSaved = false;
            firstPlay = true;
            byte[] data = loadRecordBytes("PlatinumSudoku2");
            DeviceInfo.init(midlet, GloftPLS2.scr, 360, 640);
            // The layout table has to be chosen before the saved sections are loaded or a fresh
            // record is built.
            if (DeviceInfo.isAltLayout()) {
                activeLayout = altMenuLayouts;
            } else {
                activeLayout = menuLayouts;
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
                initLockedItems();
                writeSaveState(saveData, 1);
                saveRecordBytes("PlatinumSudoku2", saveData);
            }
            (new Thread(this)).start();
        }
    }

    private void releaseBackBuffer() {
        // The back buffer and its Graphics are dropped before the collection request so both can
        // be reclaimed.
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    private static void suspendGame() {
        // Nothing happens if the game is already paused or a resume holds the lock. This keeps a
        // repeated suspend from saving twice or overwriting the stored music position.
        if (paused || resumeLocked) {
            return;
        }
        try {
            // Progress for mode 0 on screen 8 is saved as section 2 unless inGame is set. Screen
            // 15 saves section 4.
            if (screenId == 8 && gameMode == 0 && !inGame) {
                saveSection(2);
            }
            if (screenId == 15) {
                saveSection(4);
            }
            // An active game on screen 8, or a running duel or challenge on screen 23, is reset
            // and remembered in returnScreenId. suspendedTrack is cleared so that no music track is
            // restored for it.
            if (screenId == 8 && canPause()) {
                returnScreenId = screenId;
                bgAnim.setAnimation(0, false);
                suspendedTrack = -1;
                resetGame();
            } else if (screenId == 23) {
                if (gameMode == 8 && !levelOver && game8State != 10 || gameMode == 7 && !levelOver) {
                    returnScreenId = screenId;
                    bgAnim.setAnimation(0, false);
                    suspendedTrack = -1;
                    resetGame();
                }
            } else {
                // The playing track is captured only when none is stored yet, so a second suspend
                // keeps the first track.
                if (suspendedTrack == -1) {
                    if (SoundManager.isPlaying(0)) {
                        suspendedTrack = SoundManager.getPlayingSample(0);
                    } else {
                        suspendedTrack = -1;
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
        if (returnScreenId == 11) {
            setScene(11);
        }
        // resumeLocked is set before paused is checked. So once a resume has started, later resumes
        // and suspendGame both do nothing while the lock stays set. The scene switch for
        // returnScreenId 11 happens before this check and is not affected by the lock.
        if (resumeLocked) {
            return;
        }
        resumeLocked = true;
        if (!paused) {
            return;
        }
        paused = false;
        // A popupChoice of -1 means no answer yet, so it stays -1. Any other value is forced to 1.
        if (popupChoice != -1) {
            popupChoice = 1;
        }
        // Screen 20 restarts its looping track on resume: track 4 in mode 4, track 3 otherwise.
        // Sound failures are ignored.
        if (screenId == 20) {
            if (gameMode == 4) {
                try {
                    SoundManager.queueStart(0, 4, 1000, 100, 0);
                } catch (Exception ex) {
                }
            } else {
                try {
                    SoundManager.queueStart(0, 3, 1000, 100, 0);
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
        splashElapsed = 0L;
        resumeGame();
    }

    private void setupDisplay() {
        // setCurrent is called only when another displayable is showing.
        if (Display.getDisplay(midlet).getCurrent() != this) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        setFullScreenMode(true);
    }

    protected static void resetState() {
        // A negative screenId stops the render loop after its current frame.
        screenId = -1;
    }

    public final void run() {
        try {
            frameBusy = false;
            startTime = System.currentTimeMillis();
            // The render loop runs until screenId turns negative, for example through resetState.
            // It then drops the back buffer and destroys the MIDlet. An exception thrown anywhere
            // in the loop takes the same exit.
            while (screenId >= 0) {
                if (!paused) {
                    long elapsed;
                    // play time only advances in active game states; modes 3 and 5 count down
                    if ((screenId == 8 && subState != 8 && subState != 9 && subState != 13 && subState != 11 && subState != 16 && subState != 17 && subState != 34
                            || screenId == 23 && (gameMode == 7 && game7State != 5 && game7State != 7 && game7State != 9
                            || gameMode == 8 && game8State != 4 && game8State != 9 && game8State != 10 && game8State != 11 && game8State != 8 && game8State != 12))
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
                    repaint();
                    serviceRepaints();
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
        releaseBackBuffer();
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

    private static void enterState(final int newMode, final int startIndex, final int newMenuTop, final int newMenuBottom) {
        mode = newMode;
        // Mode 22 keeps whichever actionTable the previous state left in place.
        if (mode != 22) {
            actionTable = activeLayout[newMode];
        }
        // Later checks overwrite earlier ones, so for mode 21 outside a menu screen shortPauseOptionsCopy
        // wins regardless of gameMode.
        if (mode == 5 && !isMenuScreen()) {
            actionTable = shortPauseMenu;
        }
        if (mode == 21 && (gameMode == 4 || gameMode == 5 || gameMode == 6 || gameMode == 3)) {
            if (gameMode == 5) {
                actionTable = shortPauseOptionsCopy;
            }
            else {
                actionTable = shortPauseOptions;
            }
        }
        if (mode == 21 && !isMenuScreen()) {
            actionTable = shortPauseOptionsCopy;
        }

        //Select label string:
        if (DeviceInfo.getDeviceType() == 2) {
            item15LabelId = 17;
        }
        else
        if (DeviceInfo.getDeviceType() == 1) {
            item15LabelId = 18;
        }
        else {
            item15LabelId = 15;
        }

        // In mode 0 without careerSaved, a start index of 0 becomes 1; every other start index
        // is kept as given.
        menuSelection = ((mode == 0 && !careerSaved && startIndex == 0) ? (startIndex + 1) : startIndex);
        scrollOffset = 0;
        menuTop = newMenuTop;
        menuBottom = newMenuBottom;
    }

    private static void resetMenuSelection() {
        panelVisible = false;
        sequencePos = 0;
        if (panelVisible) {
            unlockedStages = 6;
        }
        // Only sequenceKeys[0] is tested, so sequencePos ends as 0 or 1.
        if (wasPressed(sequenceKeys[sequencePos])) {
            ++sequencePos;
        }
    }

    private static void updateState() throws Exception {
        switch (mode) {
            case 0: {
                // There is no break here, so mode 0 falls through and also runs handleBoardKeys
                // after resetting the selection.
                resetMenuSelection();
            }
            case 19: {
                handleBoardKeys();
                break;
            }
            case 1: {
                handleBoardKeys();
                break;
            }
            case 2: {
                handleSettingsKeys();
                break;
            }
            case 3: {
                handleBoardKeys();
                break;
            }
            case 4: {
                handleBoardKeys();
                break;
            }
            case 7: {
                handleSettingsKeys();
                break;
            }
            case 8: {
                handleBoardKeys();
                break;
            }
            case 9: {
                handleBoardKeys();
                break;
            }
            case 10: {
                handleBoardKeys();
                break;
            }
            case 11: {
                handleBoardKeys();
                break;
            }
            case 12: {
                handleBoardKeys();
                break;
            }
            case 13: {
                handleBoardKeys();
                break;
            }
            case 14: {
                handleBoardKeys();
                break;
            }
            case 15: {
                handleBoardKeys();
                break;
            }
            case 16: {
                handleBoardKeys();
                break;
            }
            case 17: {
                handleBoardKeys();
                break;
            }
            case 18: {
                handleBoardKeys();
                break;
            }
            case 22: {
                handleBoardKeys();
                break;
            }
        }
    }

    private static void handleInput() throws Exception {
        switch (mode) {
            case 5: {
                // Mode 5 ignores main keys until the cursor animation has finished.
                if (bgAnim.finished) {
                    break;
                }
                return;
            }
            case 6: {
                handleBoardKeys();
                return;
            }
            case 21: {
                break;
            }
            default: {
                return;
            }
        }
        handleMainKeys();
    }

    private static void drawState() throws Exception {
        // The background is loaded lazily on the first draw, and the resource stream is closed
        // after caching its images.
        if (GameScreen.background == null) {
            openResourcePack("/3");
            final Sprite background = new Sprite();
            GameScreen.background = background;
            background.load(readRecord(10), 0);
            GameScreen.background.cacheImages(0, 0, -1, -1);
            GameScreen.background.releaseCache();
            closeResource();
            if (mode == 0) {
                // Storage or audio failures are swallowed so the first frame still draws.
                try {
                    stopAllSounds();

                    startTrack(0);
                }
                catch (Exception ex2) {}
            }
        }
        if (background != null) {
            background.paintSprite(screenGraphics, 0, 180, 320, 0);
        }
        switch (mode) {
            case 14: {
                bgSprites.paintSprite(screenGraphics, 1, 180, 320, 0);
                break;
            }
            case 16: {
                alertSprite.paintSprite(screenGraphics, 18, 180, 320, 0);
                achievementSprite.paintSprite(screenGraphics, 10, 180, 320, 0);

                // Upper button, highlighted while pressed
                if( pressedKeyCode == -(1) && pointerDown )
                {
                    screenGraphics.setColor(0xFCBA48);
                }
                else {
                    screenGraphics.setColor(0x532A03);
                }

                screenGraphics.fillRoundRect(480 - 186 - 139, 156, 50, 25, 15, 15);

                if( pressedKeyCode == -(1) && pointerDown )
                {
                    screenGraphics.setColor(0xFFFFFF);
                }
                else {
                    screenGraphics.setColor(0xC67F38);
                }
                // Drawing the outline at y 156 and 157 thickens the border by one pixel.
                screenGraphics.drawRoundRect(480 - 186 - 139, 156, 50, 25, 15, 15);
                screenGraphics.drawRoundRect(480 - 186 - 139, 157, 50, 25, 15, 15);

                // Lower button, highlighted while pressed
                if( pressedKeyCode == -(2) && pointerDown )
                {
                    screenGraphics.setColor(0xFCBA48);
                }
                else {
                    screenGraphics.setColor(0x532A03);
                }
                screenGraphics.fillRoundRect(480 - 186 - 139, 572, 50, 25, 15, 15);

                if( pressedKeyCode == -(2) && pointerDown )
                {
                    screenGraphics.setColor(0xFFFFFF);
                }
                else {
                    screenGraphics.setColor(0xC67F38);
                }
                screenGraphics.drawRoundRect(480 - 186 - 139, 572, 50, 25, 15, 15);
                screenGraphics.drawRoundRect(480 - 186 - 139, 573, 50, 25, 15, 15);

                downArrow.drawAt(180, 560 + 24, 0, true);
                upArrow.drawAt(180, 130 + 41, 0, true);

                drawText(bodyFont, 0, getText(1, 107), 23, 105, 20);

                drawText(bodyFont, 0, (totalAchievementPoints() + "%"), 337, 105, 24);

                panelVisible = true;
                break;
            }
            case 22: {
                alertSprite.paintSprite(screenGraphics, 18, 180, 320, 0);

                drawText(fontLarge, 0, getText(1, 146), 180, 17, 17);

                alertSprite.paintSprite(screenGraphics, 41, 180, 320, 0);
                graphPanel.paintSprite(screenGraphics, 0, (180), 320, 0);

                drawText(bodyFont, 0, getText(1, 144), 20, 103, 20);
                drawText(bodyFont, 0, getText(1, 145), 465, 430, 24);

                drawText(bodyFont, 0, getText(1, 141), 88, 391, 20);
                drawText(bodyFont, 0, getText(1, 142), 88, 401, 20);
                drawText(bodyFont, 0, getText(1, 143), 88, 411, 20);

                drawSoftKeyLabels(1, 2);
                drawHistoryGraph();
                // no menu list here, but a select still blinks before it finishes the graph
                runPressBlink();

                clearButtons();
                setTwoKeys();
                break;
            }
        }
        // Mode 22 draws its own screen and has no menu list.
        if (mode != 22) {
            drawMenuList(menuTop, menuBottom, 1);
        }

        if (cheatActive) {
            setColor(0xFF0000);
            fillRect(0, 0, 3 * 20, 30);

            drawText(fontLarge, 0, ("CHEAT"), 3, 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void updateScrollView() throws Exception {
        final int itemHeight = fontLarge.getFrameHeight(0) + 41;
        if (returnScreenId != 23) {
            drawScene(false);
        }
        else if (gameMode == 7) {
            paintFrame();
        }
        else if (gameMode == 8) {
            drawGame8Screen();
        }
        bgAnim.drawAt(180, 320, 0, true);
        // animFrame is 0 only on the first pass, which presets the upper button and focus;
        // afterwards it cycles 1 to 11.
        if (animFrame == 0) {
            pressedKeyCode = -(1);
            focusChanged = true;

            animFrame += 1;
        }
        else if (animFrame > 10) {
            animFrame = 1;
        }
        else {
            animFrame += 1;
        }

        if (bgAnim.finished)
        {
            // Center the row of items horizontally.
            drawMenuList((640 - (itemHeight * ((actionTable.length / 3) - 1))) / 2, 640, 2);
        }
    }

    private static void drawMenuItems(int lastY, int bottom, int textTable, int menuPage, int selected, int xOffset) throws Exception {
        int itemHeight;
        Sprite gamefont;
        resetButtonCount();
        if (menuPage == 14) {
            bgSprites.paintSprite(screenGraphics, 1, 180 + xOffset, 320, 0);
        }
        itemHeight = fontLarge.getFrameHeight(0) + 41;

        // Visible rows = (bottom - lastY) / itemHeight, e.g. (400 - 100) / 61 = 4 rows; this count is
        // stored in visibleRows.
        visibleRows = (bottom - lastY) / itemHeight;
        // Hidden soft key rows leave room for further items.
        if( menuPage == 0 )
        {
            // Items 15 and 16 are skipped when their soft key is absent, so each missing key frees
            // one row.
            if( !DeviceInfo.hasSoftKeyLeft() )
            {
                ++visibleRows;
            }
            
            if( !DeviceInfo.hasSoftKeyRight() )
            {
                ++visibleRows;
            }
        }

        // Menus 0 and 5 use the large font; all others use the body font.
        if( menuPage != 0 && menuPage != 5 )
        {
            gamefont = bodyFont;
        }
        else
        {
            gamefont = fontLarge;
        }
        // last is exclusive and never exceeds itemCount - 1, where itemCount = actionTable.length
        // / 3 - 1 because entry 0 holds the title.
        int last = Math.min(scrollOffset + visibleRows, (actionTable.length / 3) - 1);

        // Scroll so that the selected item is visible.
        while (selected < scrollOffset) {
            --scrollOffset;
            --last;

            if( menuPage == 0 )
            {
                // In textTable 0, offsets 5 and 4 are stepped over when the matching soft key exists;
                // the downward loop below checks them in reverse order so both directions skip the
                // same positions.
                if( scrollOffset == 5 && DeviceInfo.hasSoftKeyRight() )
                {
                    --scrollOffset;
                    --last;
                }

                if( scrollOffset == 4 && DeviceInfo.hasSoftKeyLeft() )
                {
                    --scrollOffset;
                    --last;
                }
            }
        }
        while (selected >= last) {
            ++scrollOffset;
            ++last;

            if( menuPage == 0 )
            {
                if( scrollOffset == 4 && DeviceInfo.hasSoftKeyLeft() )
                {
                    ++scrollOffset;
                    ++last;
                }

                if( scrollOffset == 5 && DeviceInfo.hasSoftKeyRight() )
                {
                    ++scrollOffset;
                    ++last;
                }
            }
        }

        if( menuPage == 0 )
        {
            // Keeps item code 5 from becoming the first visible row when it would be hidden
            // anyway.
            if( !careerSaved && actionTable[3 * (scrollOffset + 1)] == 5 )
            {
                ++scrollOffset;
                    ++last;
            }
        }

            // Scrolling and skipping may push last past the final item; this clamps it back.
            if (last >= (actionTable.length / 3) - 1)
            {
                last = (actionTable.length / 3) - 1;
            }

        // Menu title
        if( actionTable[0] >= 0 )
        {
            if( menuPage == 16 )
            {
                drawText(fontLarge, 0, (getText(textTable, actionTable[0])), 180 + xOffset, 17, 17);
            }
            else
            {
                if( menuPage != 14 )
                {
                    setColor(0xA74E1B);
                    fillRoundRect(30 + xOffset + 0, 69, 300, 28, 10, 10);
                }
                drawText(fontLarge, 1, (getText(textTable, actionTable[0])), 180 + xOffset, 77, 17);
                // The boxed title pushes the rows down by 5 pixels.
                lastY += 5;
            }
        }
        // lastY advances only for drawn rows, so skipped items leave no gap.
        for (int m = scrollOffset; m < last; m += 1) {
            if (menuPage == 0 && !DeviceInfo.hasSoftKeyLeft() && actionTable[3 * (m + 1)] == 15) {
                continue;
            }
            else if (menuPage == 0 && !DeviceInfo.hasSoftKeyRight() && actionTable[3 * (m + 1)] == 16) {
                continue;
            }
            else if( menuPage == 0 && !careerSaved && actionTable[3 * (m + 1)] == 5 )
            {
                continue;
            }
            else if( menuPage == 9 && enabledItems[m] == 0 )
            {
                continue;
            }
            // A negative third value marks a plain button row whose label gets a suffix from
            // getItemSuffix.
            if( actionTable[3 * (m + 1) + 2] < 0)
            {
                if( actionTable[3 * (m + 1)] == 53 && firstPlay )
                {
                     // Item 53 ends the whole list while firstPlay is set; no later rows are
                     // drawn.
                     break;
                }
                else
                {
                    buttonSprite.paintSprite(screenGraphics, 0, 180 + xOffset, lastY + 48, 0);

                    String extra = "";
                    extra = " " + getItemSuffix(actionTable[3 * (m + 1)], textTable);

                    drawText(gamefont, 1, (getText(textTable, actionTable[3 * (m + 1)]) + extra),   180 + xOffset, lastY + 57, 17);
                }
            }
            else if (menuPage == 14) {
                final String extra = "";
                String text;
                drawText(gamefont, 1, (getText(textTable, actionTable[3 * (m + 1)])), 15 + xOffset, lastY + 57, 20);
                // Row 3 at index 0 shows a fixed string instead of a count, row 0 maps its index
                // to string 28 + index, and row 2 adds a unit string.
                if (m == 3 && levelIndex[m] == 0) {
                    text = extra + getText(2, 19);
                }
                else if (m == 0) {
                    text = extra + getText(textTable, 28 + levelIndex[m]);
                }
                else if (m == 2) {
                    text = extra + levelCounts[m][levelIndex[m]] + " " + getText(2, 86);
                }
                else {
                    text = extra + levelCounts[m][levelIndex[m]];
                }
                drawText(gamefont, 1, (text), 270 + xOffset, lastY + 57, 17);
            }
            else {
                buttonSprite.paintSprite(screenGraphics, 0, 180 + xOffset, lastY + 48, 0);

                if( actionTable[3 * (m + 1)] == 15 )
                {
                    drawText(gamefont, 2, (getText(textTable, item15LabelId)), 180 + xOffset, lastY + 57, 17);
                }
                else
                {
                    drawText(gamefont, 1, (getText(textTable, actionTable[3 * (m + 1)])), 180 + xOffset, lastY + 57, 17);
                }
            }

            lastY += itemHeight;
        }
    }

    private static void handleBoardKeys() throws Exception {
        pollInput();

        // Tap/click to advance after animation
        if (wasPressed(16416)
                || wasPressed(32768)) {
            animDone = true;
        }

        // Both flags must be set. A press sets animDone, and the press blink sets both when it
        // ends. While a dialog is up, menuSelection does not move, so the same entry is handled again
        // and the popupChoice branches then read the answer.
        if (animFinished && animDone) {
            animFinished = false;
            animDone = false;
            // An entry whose id is locked opens a notice instead of dispatching. singleButtonPopup
            // gives that dialog a single button, so the second pass only closes it.
            if (isItemLocked(actionTable[3 * (menuSelection + 1)])) {
                if (popupChoice < 0) {
                    switch (actionTable[3 * (menuSelection + 1)]) {
                        case 35:
                            openPopup(217);
                            break;
                        case 36:
                            openPopup(218);
                            break;
                        case 39:
                        case 42:
                            openPopup(220);
                            break;
                        case 45:
                            openPopup(219);
                            break;
                        default:
                            break;
                    }
                    singleButtonPopup = true;
                } else {
                    popupChoice = -1;
                    popupTextId = -1;
                }
                forceTrack(23);
                return;
            }
            // In mode 22, activation never reaches the dispatch below; it only sets graphReveal.
            if (mode == 22) {
                graphReveal = 420;
                return;
            }
            goingBack = false;

            /* ---- Dispatch to concrete handler ---- */
            switch (actionTable[3 * (menuSelection + 1) + 2]) {
                case 1:
                    switchState(6, 3, pushState(0), 160, 620);
                    return;
                case 2:
                    switchState(6, 2, pushState(0), 160, 582);
                    return;
                case 3:
                    // The selection is pushed before leaving, so the back key can restore it.
                    menuStack.push(new Integer(menuSelection));
                    setScene(17);
                    return;
                case 5:
                    menuStack.push(new Integer(menuSelection));
                    setScene(18);
                    return;
                case 6:
                    if (popupChoice < 0) {
                        openPopup(57);
                        return;
                    }
                    if (popupChoice == 0) {
                        screenId = -1;
                        return;
                    }
                    popupChoice = -1;
                    popupTextId = -1;
                    return;
                case 11:
                    if (careerSaved) {
                        if (popupChoice < 0) {
                            openPopup(109);
                            return;
                        }
                        if (popupChoice == 0) {
                            // Only the first answer starts a fresh round with prepareBoard(4). Any
                            // answer closes the dialog.
                            resetSelection();
                            bonus2 = true;
                            hardMode = true;
                            careerSaved = false;
                            continueFlag = false;
                            saveSection(4);
                            beginLoading(25, 0);
                            changeScene(0);
                            inGame = true;
                        }
                        popupChoice = -1;
                        popupTextId = -1;
                        return;
                    }
                    inGame = true;
                    continueFlag = false;
                    beginLoading(25, 0);
                    changeScene(0);
                    return;
                case 12:
                    switchState(6, 1, pushState(0), 160, 620);
                    return;
                case 14:
                    switchState(6, 15, pushState(0), 108, 620);
                    return;
                case 15:
                    if (unfinishedGameSaved) {
                        if (popupChoice < 0) {
                            openPopup(108);
                            popupChoice = 0;
                            return;
                        }
                        if (popupChoice == 0) {
                            continueFlag = true;
                            gameMode = 0;
                            beginLoading(7, 0);
                        } else {
                            section2Dirty = true;
                            continueFlag = false;
                            switchState(6, 4, pushState(0), 200, 620);
                        }
                        popupChoice = -1;
                        popupTextId = -1;
                        return;
                    }
                    switchState(6, 4, pushState(0), 200, 620);
                    return;
                case 16:
                    switchState(6, 7, pushState(0), 360, 620);
                    return;
                case 17:
                    gameMode = 1;
                    darkMode = false;
                    beginLoading(7, 0);
                    inGame = false;
                    return;
                case 18:
                    if (firstPlay) {
                        gameMode = 6;
                        setGameState(1);
                        inGame = false;
                        difficulty = menuSelection;
                        beginLoading(7, 0);
                        return;
                    }
                    difficulty = menuSelection;
                    gameMode = 0;
                    continueFlag = false;
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 19:
                    return;
                case 20:
                    // A non-zero enabledItems entry asks for confirmation first; a zero entry
                    // opens directly.
                    if (enabledItems[menuSelection] != 0) {
                        if (popupChoice < 0) {
                            openPopup(64);
                            return;
                        }
                        if (popupChoice == 0) {
                            gameMode = 2;
                            subMode = 0;
                            selectedSlot = menuSelection;
                            inGame = false;
                            beginLoading(7, 0);
                        }
                        popupChoice = -1;
                        popupTextId = -1;
                        return;
                    }
                    gameMode = 2;
                    subMode = 0;
                    selectedSlot = menuSelection;
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 21:
                    gameMode = 2;
                    subMode = 1;
                    selectedSlot = menuSelection;
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 23:
                    // Ignored unless touchReleased is set.
                    if (!touchReleased) {
                        return;
                    }
                    gameMode = 3;
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 24:
                    switchState(6, 11, pushState(0), 160, 620);
                    return;
                case 25:
                    inGame = true;
                    continueFlag = false;
                    if (firstPlay && hardMode) {
                        beginLoading(25, 0);
                        menuText = new String[2];
                        String[] args = new String[1];
                        // Inserts string 236 + characterIndex into string 184. For example,
                        // characterIndex 1 uses string 237.
                        args[0] = getText(2, 236 + characterIndex);
                        menuText[0] = formatMessage(getText(2, 184), args);
                        menuText[1] = getText(2, 185);
                        nextScene = 1;
                        dialogFallback = 2;
                        return;
                    }
                    beginLoading(25, 0);
                    changeScene(4);
                    return;
                case 26:
                    switchState(6, 12, pushState(0), 160, 620);
                    return;
                case 27:
                    switchState(6, 13, pushState(0), 160, 620);
                    return;
                case 28:
                    difficulty = menuSelection;
                    gameMode = 4;
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 29:
                    inGame = false;
                    difficulty = menuSelection;
                    gameMode = 7;
                    beginLoading(22, 0);
                    return;
                case 30:
                    difficulty = menuSelection;
                    gameMode = 5;
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 31:
                    switchState(6, 17, pushState(0), 160, 620);
                    return;
                case 33:
                    // Fresh indexes on each visit. Row 2 starts at option 6, so levelCounts[2]
                    // needs at least 7 options.
                    levelIndex = new int[4];
                    levelIndex[2] = 6;
                    switchState(6, 14, pushState(0), 285, 620);
                    return;
                case 34:
                    menuStack.push(new Integer(menuSelection));
                    gameMode = 6;
                    setGameState(1);
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 35:
                    menuStack.push(new Integer(menuSelection));
                    gameMode = 6;
                    setGameState(2);
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 36:
                    graphReveal = 0;
                    switchState(6, 22, pushState(0), 208, 508);
                    return;
                case 37:
                    inGame = false;
                    difficulty = menuSelection;
                    gameMode = 8;
                    beginLoading(22, 0);
                    return;
                case 38:
                    switchState(6, 18, pushState(0), 160, 620);
                    return;
                case 39:
                    switchState(6, 19, pushState(0), 360, 620);
                    return;
                case 42:
                    menuStack.push(new Integer(menuSelection));
                    gameMode = 6;
                    setGameState(3);
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 43:
                    menuStack.push(new Integer(menuSelection));
                    gameMode = 6;
                    setGameState(4);
                    inGame = false;
                    beginLoading(7, 0);
                    return;
                case 44:
                    menuStack.push(new Integer(menuSelection));
                    inGame = false;
                    miniGameTutorial = true;
                    difficulty = 0;
                    gameMode = 8;
                    beginLoading(22, 0);
                    return;
                case 45:
                    menuStack.push(new Integer(menuSelection));
                    inGame = false;
                    miniGameTutorial = true;
                    difficulty = 0;
                    gameMode = 7;
                    beginLoading(22, 0);
                    return;
                case 46:
                    menuStack.push(new Integer(menuSelection));
                    showLoadFailure();
                    return;
                case 48:
                    menuStack.push(new Integer(menuSelection));
                    beginLoading(29, 0);
                    break;
                case 49:
                    menuStack.push(new Integer(menuSelection));
                    boardDone = true;
                    showLoadFailure();
                    return;
                default:
                    break;
            }
            return;
        }

        // Handle right soft key (back)
        if (wasPressed(65536) && popupChoice < 0) {
            goingBack = true;
            switch (mode) {
                case 1:
                case 3:
                case 19:
                    switchState(6, 18, popState(), 160, 620);
                    return;
                case 4:
                case 18:
                    setState(6, 0, popState());
                    return;
                case 6:
                    setState(16, 5, popState());
                    return;
                case 8:
                case 9:
                    switchState(6, 7, popState(), 360, 620);
                    return;
                case 11:
                case 12:
                case 17:
                    switchState(6, 3, popState(), 160, 620);
                    break;
                case 13:
                case 14:
                    switchState(6, 19, popState(), 360, 620);
                    return;
                case 15:
                case 22:
                    switchState(6, 1, popState(), 160, 620);
                    return;
                case 16:
                    switchState(6, 2, popState(), 160, 582);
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
            goingBack = false;
            animFinished = false;
            animDone = false;

            // Unlike the board menu, an active id here is ignored rather than shown as a notice.
            if (isItemLocked(actionTable[3 * (menuSelection + 1)])) return;
            switch (actionTable[3 * (menuSelection + 1)]) {
                case 50:
                    menuStack.push(new Integer(menuSelection));
                    infoOrigin = 6;
                    setScene(30);
                    return;
                case 51:
                    // Music on/off
                    SoundManager.enabled =
                            !SoundManager.enabled;
                    // Turning music off stops channel 0; turning it on restarts track 23.
                    if (!SoundManager.enabled) {
                        SoundManager.stopChannel(0);
                        return;
                    }
                    forceTrack(23);
                    return;
                case 52:
                    altKeys = !altKeys;
                    return;
                case 53:
                    // Confirm clearing all saved data
                    if (popupChoice < 0) {
                        openPopup(56);
                        return;
                    }
                    if (popupChoice == 0) {
                        byte[] saveData = new byte[1736];
                        board = new Board();
                        resetRankHistory();
                        initLockedItems();
                        // A 9 x 9 grid.
                        board.emptyCells = 81;
                        // enabledItems needs at least 5 entries and the achievement arrays at
                        // least 15.
                        for (int i = 0; i < 5; i++) {
                            enabledItems[i] = 0;
                        }
                        for (int i = 0; i < 15; i++) {
                            achievementLevels[i] = 0;
                            achievementChanged[i] = false;
                        }
                        for (int i = 0; i < classicWins.length; i++) {
                            classicWins[i] = 0;
                        }
                        comboCount = 0;
                        colsDone = 0;
                        boxesDone = 0;
                        expertScore = 0;
                        for (int i = 0; i < game7ScoreTotals.length; i++) {
                            game7ScoreTotals[i] = 0;
                        }
                        unlockCounter = 0;
                        savedStatY = 0;
                        game7Best = 0;
                        game8Best = 0;
                        careerSaved = false;
                        unfinishedGameSaved = false;
                        firstPlay = true;
                        hardMode = true;
                        bonus2 = true;
                        resetSelection();
                        // Pack the reset state, write it, then unpack the same buffer so memory
                        // matches exactly what was stored.
                        writeSaveState(saveData, 5);
                        saveRecordBytes("PlatinumSudoku2", saveData);
                        loadSection(saveData, 5);
                        // Set after loadSection, so these values hold whatever it restored.
                        savedThemeChoices[0] = 0;
                        savedThemeChoices[1] = -1;
                        savedThemeChoices[2] = -1;
                    }
                    popupChoice = -1;
                    popupTextId = -1;
                    return;
                case 66:
                    // firstEmptySlot gives -1 when nothing is found. Otherwise that slot is opened
                    // directly.
                    if (firstEmptySlot() != -1) {
                        gameMode = 2;
                        subMode = 0;
                        selectedSlot = firstEmptySlot();
                        inGame = false;
                        beginLoading(7, 0);
                        return;
                    }
                    if (popupChoice < 0) {
                        openPopup(110);
                        return;
                    }
                    if (popupChoice == 0) {
                        switchState(6, 8, pushState(0), 200, 620);
                    }
                    popupChoice = -1;
                    popupTextId = -1;
                    return;
                case 67:
                    // A result of 0 needs confirmation first; any other result goes to screen 9.
                    if (firstEmptySlot() == 0) {
                        if (popupChoice < 0) {
                            openPopup(111);
                            return;
                        }
                        if (popupChoice == 0) {
                            gameMode = 2;
                            subMode = 0;
                            selectedSlot = firstEmptySlot();
                            inGame = false;
                            beginLoading(7, 0);
                        }
                        popupChoice = -1;
                        popupTextId = -1;
                        return;
                    }
                    switchState(6, 9, pushState(0), 200, 620);
                    return;
                case 87:
                    switchState(6, 16, pushState(0), 208, 508);
                    break;
                default:
                    break;
            }
            return;
        }
        // Handle right soft key
        if (wasPressed(65536) && popupChoice < 0) {
            goingBack = true;
            if (mode == 7) {
                switchState(6, 1, popState(), 160, 620);
                return;
            }
            setState(6, 0, popState());
        }
    }

    /**
     * Saves the current screen in returnScreenId before switching, and starts an empty back stack. The
     * main-menu handler returns to returnScreenId.
     */
    private static void resetGame() throws Exception {
        returnScreenId = screenId;
        setState(16, 5, 0);
        menuStack = null;
        menuStack = new Stack();
        // Stop any playing music
        SoundManager.stopChannel(0);
        animFrame = 0;
    }

    /**
     * Starts the track for the screen being returned to. Screen 8 uses track 4 in gameMode 4,
     * else 3. Screen 23 uses track 5 in gameMode 8, else 6. Other screens start nothing.
     */
    private static void syncScreenButtons() throws Exception {
        if (screenId == 8) {
            if (gameMode == 4)
                startTrack(4);
            else startTrack(3);
        }
        if (screenId == 23) {
            if (gameMode == 8) startTrack(5);
            else startTrack(6);
        }
    }

    private static boolean isMenuScreen() {
        if (returnScreenId == 8) {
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
            switch (actionTable[3 * (menuSelection + 1)]) {
                case 4:
                    setState(16, 21, pushState(0));
                    return;
                case 5:
                    menuStack.push(new Integer(menuSelection)); // save current selection for the back stack
                    infoOrigin = 16;
                    setScene(30);
                    return;
                case 8:
                    // Resumes the screen saved by resetGame, then restores its name entry, event
                    // and music.
                    setScene(returnScreenId);
                    if (actionValue != -1) {
                        beginNameEntry(actionValue);
                        initScreen(1);
                    }
                    if (isPlayerTurn() && subState == 18) {
                        dispatchEvent(4);
                    }
                    syncScreenButtons();
                    return;
                case 11:
                    if (returnScreenId == 23) {
                        if (popupChoice < 0) {
                            openPopup(57);
                            return;
                        }
                        if (popupChoice == 0) {
                            screenId = -1;
                        }
                        popupChoice = -1;
                        popupTextId = -1;
                        return;
                    }
                    menuStack.push(new Integer(menuSelection)); // save current selection for the back stack
                    openDialog(20, new int[]{1, 16, -1, 45, 2, 2});
                    break;
                case 12:
                    menuStack.push(new Integer(menuSelection)); // save current selection for the back stack
                    setScene(17);
                    return;

                case 13:
                    menuStack.push(new Integer(menuSelection)); // push current selection for BACK navigation
                    touchStartX = 8;
                    parentState = 16;
                    openAppearanceSettings();
                    return;
                case 14:
                    if (popupChoice < 0) {
                        openPopup(58);
                        return;
                    }
                    if (popupChoice == 0) {
                        // Only the first answer enables autoFill2; any other answer clears it.
                        autoFill2 = true;
                    } else {
                        autoFill2 = false;
                    }
                    popupChoice = -1;
                    popupTextId = -1;
                    return;
                case 15:
                    if (popupChoice < 0) {
                        openPopup(222);
                        return;
                    }
                    if (popupChoice == 0) {
                        // gameMode 0 and 2 keep the board and move its cursor, and 1 builds a new
                        // board. Other modes only close the dialog.
                        if (gameMode == 0) {
                            board.restart();
                            undoState = 0;
                        } else if (gameMode == 2) {
                            board.restart();
                            undoState = 0;
                        } else if (gameMode == 1) {
                            board = new Board();
                            undoState = 0;
                        }
                    }
                    popupChoice = -1;
                    popupTextId = -1;
                    return;
                case 16:
                    // Toggle music: start playing the track, or stop it
                    SoundManager.enabled =
                            !SoundManager.enabled;
                    if (!SoundManager.enabled) {
                        SoundManager.stopChannel(0);
                        return;
                    }
                    forceTrack(23);
                    return;
                case 17:
                    if (returnScreenId == 23) {
                        if (popupChoice < 0) {
                            openPopup(63);
                            return;
                        }
                        if (popupChoice == 0) {
                            if (gameMode == 8) {
                                clearUnits();
                            }
                            setState(6, 0, 0);
                        }
                        popupChoice = -1;
                        popupTextId = -1;
                        return;
                    }
                    menuStack.push(new Integer(menuSelection)); // save current selection for the back stack
                    openDialog(20, new int[]{1, 16, 6, 44, 2, 2});
                    return;
                default:
                    break;
            }
            return;
        }
        if (wasPressed(65536) && popupChoice < 0) {
            if (mode == 5) {
                setScene(returnScreenId);
                if (actionValue != -1) {
                    beginNameEntry(actionValue);
                    initScreen(1);
                }
                if (isPlayerTurn() && subState == 18) {
                    dispatchEvent(4);
                }
                syncScreenButtons();
                return;
            }
            if (mode == 21) {
                setState(16, 5, popState());
            }
        }
    }

    private static void pollInput() throws Exception {
        // Selection and activation run only while no dialog is up (popupChoice negative). Otherwise keys
        // go to processKeys, once bgAnim has finished.
        if (popupChoice < 0) {
            if (hasFocus() && inputPending) {
                if (isDragging()) {
                    menuSelection = getSelectedId();
                    menuDragged = true;
                } else {
                    // Releasing after a drag activates the entry only while touchReleased is set and
                    // mode is not 16.
                    if (menuDragged && touchReleased && mode != 16) {
                        pressBlinking = true;
                        menuDragged = false;
                    }
                    // A tap on the entry already highlighted activates it when pointer flag 16 is
                    // set. Any other tap only moves the highlight.
                    if (menuSelection == getSelectedId()
                            && (lastPointerFlags & 16) != 0
                            && mode != 16) {
                        pressBlinking = true;
                    } else {
                        menuSelection = getSelectedId();
                    }
                }
                inputPending = false;
            }
            // A select press sets keyPending, so pressedKeyCode is cleared on the following poll.
            if (keyPending) {
                pressedKeyCode = -1;
                keyPending = false;
            }
            if (screenId == 6 || screenId == 16) {
                if (wasPressed(32)
                        || (wasPressed(16384) && mode != 16)) {
                    pressBlinking = true;
                    keyPending = true;
                }
                // Key code -6 matches the key region added at the end of drawPopup.
                // focusChanged swallows one such activation.
                if (pressedKeyCode == -6 || wasPressed(32768)) {
                    pressBlinking = true;
                    if (focusChanged) {
                        pressBlinking = false;
                        focusChanged = false;
                    }
                }
            }
        }
        // ------------------------------------------------------
        // Navigation
        // ------------------------------------------------------
        if (popupChoice < 0) {
            // Down key
            if (wasPressed(2304)) {
                if (mode == 9) {
                    // In mode 9, Down stops at the last entry instead of wrapping. It falls back
                    // to entry 0 if the next entry is disabled.
                    if (menuSelection + 1 >= actionTable.length / 3 - 1)
                        return;
                    menuSelection++;
                    if (enabledItems[menuSelection] == 0)
                        menuSelection = 0;
                } else {
                    menuSelection++;
                    // Wraps after the last selectable entry. For example, an 18-int table holds 6
                    // triples, so entries 0 to 4 are selectable.
                    if (menuSelection >= actionTable.length / 3 - 1) {
                        menuSelection = 0;
                    }
                    // Hidden entries in mode 0 are stepped over. Each check moves one step only,
                    // so two hidden entries in a row are passed only if their ids come in the
                    // order checked.
                    if (mode == 0 && !careerSaved && actionTable[3 * (menuSelection + 1)] == 5)
                        menuSelection++;
                    if (
                            mode == 0 && !DeviceInfo.hasSoftKeyLeft() && actionTable[3 * (menuSelection + 1)] == 15)
                        menuSelection++;
                    if (
                            mode == 0 && !DeviceInfo.hasSoftKeyRight() && actionTable[3 * (menuSelection + 1)] == 16)
                        menuSelection++;
                }
            }

            // Up key
            if (wasPressed(1028)) {
                if (mode == 9) {
                    menuSelection--;
                    if (menuSelection < 0)
                        menuSelection = actionTable.length / 3 - 1 - 1;
                    // Walks back over disabled entries. enabledItems[0] must be non-zero, or the
                    // index goes below zero.
                    while (enabledItems[menuSelection] == 0)
                        menuSelection--;
                } else {
                    menuSelection--;
                    if (mode == 0 && !careerSaved
                            && actionTable[3 * (menuSelection + 1)] == 5)
                        menuSelection--;
                    if (
                            mode == 0 && !DeviceInfo.hasSoftKeyLeft() && actionTable[3 * (menuSelection + 1)] == 15)
                        menuSelection--;
                    if (
                            mode == 0 && !DeviceInfo.hasSoftKeyRight() && actionTable[3 * (menuSelection + 1)] == 16)
                        menuSelection--;
                    // The wrap is checked after the skips, so a skip that passes entry 0 also
                    // lands on the last entry.
                    if (menuSelection < 0) {
                        menuSelection = actionTable.length / 3 - 1 - 1;
                    }
                }
            }

            // Left key
            if (mode == 14) {
                if (wasPressed(4112)) {
                    levelIndex[menuSelection] = levelIndex[menuSelection] - 1 < 0
                            ? 0
                            : levelIndex[menuSelection] - 1;
                }
                // Right key
                if (wasPressed(8256)) {
                    // Clamped to the row's option count. With 3 options the index stays within 0
                    // to 2.
                    levelIndex[menuSelection] = levelIndex[menuSelection] + 1 >= levelCounts[menuSelection].length
                            ? levelIndex[menuSelection]
                            : levelIndex[menuSelection] + 1;
                    return;
                }
            }
        } else if (bgAnim.finished) {
            // Keypad input while a dialog is shown
            processKeys();
        }
    }

    /**
     * Draws the dialog over bgAnim: message popupTextId from string table 1, then one or two
     * buttons, the press blink and the hit regions.
     */
    private static void drawPopup() throws Exception {
        int row = bodyFont.getFrameHeight(0);

        // x 180 is the centre of the 360-wide button regions registered below.
        bgAnim.drawAt(180, 320, 0, true);

        if (bgAnim.finished) {
            String highscore = getText(1, popupTextId);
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
            yesButtonY = btnY + 48 + 2;
            noButtonY = btnY2 + 48 + 2;

            // Draw button backgrounds
            if (singleButtonPopup) {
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
            if (singleButtonPopup) {
                buttonSprite.paintSprite(
                        screenGraphics,
                        1,
                        180,
                        btnY2 + 48 + 2 - 50,
                        0);
            } else {
                // yesFocused records the focused button, true for the first and false for the
                // second. It decides which label blinks.
                if (focusedIndex == 0 && hovering) {
                    buttonSprite.paintSprite(
                            screenGraphics,
                            1,
                            180,
                            btnY + 48 + 2 - 25,
                            0);
                    yesFocused = true;
                } else if (focusedIndex == 1 && hovering) {
                    buttonSprite.paintSprite(
                            screenGraphics,
                            1,
                            180,
                            btnY2 + 48 + 2 - 25,
                            0);
                    yesFocused = false;
                }

                // A click is consumed here after fixing the choice.
                if (focusedIndex == 0 && clickArmed) {
                    yesFocused = true;
                    clickArmed = false;
                } else if (focusedIndex == 1 && clickArmed) {
                    yesFocused = false;
                    clickArmed = false;
                }
            }

            // Draw button labels
            if (singleButtonPopup) {
                bodyFont.drawText(
                        screenGraphics,
                        getText(0, 3),
                        180,
                        btnY2 + row - 50 + 45,
                        Graphics.TOP | Graphics.HCENTER);
            } else {

                bodyFont.drawText(
                        screenGraphics,
                        getText(1, 48),
                        180,
                        btnY + row + 26,
                        Graphics.TOP | Graphics.HCENTER);
                bodyFont.drawText(
                        screenGraphics,
                        getText(1, 49),
                        180,
                        btnY2 + row + 26,
                        Graphics.TOP | Graphics.HCENTER);
            }

            // --- Pressed-state blink animation ---
            if (pressBlinking) {
                resetButtonCount();

                if (!singleButtonPopup) {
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
                    if (singleButtonPopup) {
                        bodyFont.drawText(
                                screenGraphics,
                                getText(0, 3),
                                180,
                                btnY2 + row - 50 + 45,
                                Graphics.TOP | Graphics.HCENTER);
                    } else if (yesFocused) {
                        bodyFont.drawText(
                                screenGraphics,
                                getText(1, 48),
                                180,
                                btnY + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        bodyFont.drawText(
                                screenGraphics,
                                getText(1, 49),
                                180,
                                btnY2 + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    bodyFont.setPaletteIndex(2);
                    if (singleButtonPopup) {
                        bodyFont.drawText(
                                screenGraphics,
                                getText(0, 3),
                                180,
                                btnY2 + row - 50 + 45,
                                Graphics.TOP | Graphics.HCENTER);
                    } else if (yesFocused) {
                        bodyFont.drawText(
                                screenGraphics,
                                getText(1, 48),
                                180,
                                btnY + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        bodyFont.drawText(
                                screenGraphics,
                                getText(1, 49),
                                180,
                                btnY2 + row + 26,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }

                // The other label is redrawn in palette 1 so only the chosen one blinks.
                if (!singleButtonPopup) {
                    bodyFont.setPaletteIndex(1);
                    if (
                            yesFocused) bodyFont.drawText(
                            screenGraphics,
                            getText(1, 49),
                            180,
                            btnY2 + row + 26,
                            Graphics.TOP | Graphics.HCENTER);
                    else bodyFont.drawText(
                            screenGraphics,
                            getText(1, 48),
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
                    pressBlinking = false;
                    badgeY = 0;
                    animDone = true;
                    animFinished = true;
                    animTick = 0;
                    popupActive = false;
                }
            }
        }
        // Hit regions are rebuilt every frame, even before bgAnim finishes, from the last laid-out
        // yesButtonY and noButtonY. They are 96 high, so with noButtonY 549 the second starts at 476
        // (451 with singleButtonPopup).
        resetButtonCount();
        initKeys(100);

        // Register menu button hit regions
        if (singleButtonPopup) {
            // Single centered button
            setButton(
                    0,
                    0,
                    0,
                    noButtonY -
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
                    yesButtonY -
                            48 -
                            0 -
                            25,
                    360,
                    96);
            setButton(
                    1,
                    1,
                    0,
                    noButtonY -
                            48 -
                            0 -
                            25,
                    360,
                    96);
        }

        // Register back key
        addKey(-6, 0, 560, 80, 80);
    }

    /**
     * Reads this frame's keys. A key press seen on one call stays visible for exactly one more
     * call, because keyPending clears pressedKeyCode to -1 on the next entry.
     */
    private static void processKeys() throws Exception {
        if (keyPending) {
            pressedKeyCode = -1;
            keyPending = false;
        }
        if (wasPressed(32) || wasPressed(16384)) {
            pressBlinking = true;
            keyPending = true;
        }
        if (pressedKeyCode == -6 || wasPressed(32768)) {
            pressBlinking = true;
        }
        // In a single-button popup the two-way choice is not offered, so the selection keeps its
        // value.
        if (singleButtonPopup)
            return;
        // Toggle between the two choices
        if (wasPressed(2304)) {
            // popupChoice only ever holds 0 or 1. Stepping past either end wraps to the other choice, so
            // 1 + 1 gives 0 and 0 - 1 gives 1.
            popupChoice++;
            if (popupChoice >= 2) {
                popupChoice = 0;
            }
        } else {
            if (wasPressed(1028)) {
                popupChoice--;
                if (popupChoice < 0) {
                    popupChoice = 1;
                }
            }
        }
    }

    /**
     * Prepares a stage with the second choice (popupChoice = 1) preselected and click input disarmed.
     * `stage` is stored as the starting popupTextId.
     */
    private static void openPopup(int stage) throws Exception {
        clickArmed = false;
        popupChoice = 1;
        popupTextId = stage;
        singleButtonPopup = false;
        // Screen 16 keeps its current track and background animation. Every other screen restarts
        // them.
        if (screenId != 16) {
            forceTrack(22);
            bgAnim.setAnimation(0, false);
        }
        popupActive = true;
    }

    /**
     * Tears down the loader and all cached images before reporting. Otherwise the failure path
     * could itself run out of memory.
     */
    private static void showLoadFailure() {
        stopAllSounds();
        clearImageCache();
        // Section 1 is saved only while the board is unfinished. A finished board skips the save
        // and the message below.
        if (!boardDone) {
            hasSaved = false;
            saveSection(1);
        }
        // The text is fetched before sound is stopped. A failure to stop sound is swallowed so the
        // message is still shown.
        String text = getText(1, 0);
        try {
            SoundManager.stopAll();
        } catch (Exception e) {
        }
        // A finished board leaves through the options handler instead of the failure scene. Any
        // exception there is ignored, and the method ends either way.
        if (boardDone) {
            DeviceInfo.clearMessage();
            boardDone = false;
            try {
                updateMessageBox();
                return;
            } catch (Exception e) {
                return;
            }
        }
        DeviceInfo.showMessage(new StringBuffer().append(text).append("...").toString(), 0);
        clearButtons();
        setTwoKeys();
        setScene(13);
    }

    /**
     * Drives loadBoardStep by one stage per call. loadStep -1 means idle, and 6 means loading has
     * finished and the loader is parked.
     */
    private static void updateBoardLoader() throws Exception {
        // The previous screen's background is released before anything is loaded, so both are
        // never held at once.
        if (background != null) {
            background = null;
            System.gc();
        }
        // At stage 6 nothing more is loaded. The screen waits for one of the keys in mask 16416
        // before entering the selected mode, and only then saves section 2 if it is dirty.
        if (loadStep == 6) {
            if (wasPressed(16416)) {
                startGame(gameMode);
                if (section2Dirty) {
                    saveSection(2);
                    section2Dirty = false;
                }
            }
            loadProgress = 100;
        } else if (loadStep == -1) {
            return;
        }
        // At stage 6 loadBoardStep returns 6, so the loader stays parked until loadStep is set
        // elsewhere.
        loadStep = loadBoardStep(loadStep);
    }

    private static void updateAppearanceLoader() throws Exception {
        // At stage 6 the appearance menu opens with the main menu (6) as the screen to go back to.
        if (loadStep == 6) {
            touchStartX = 6;
            parentState = 6;
            openAppearanceSettings();
            loadProgress = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = loadAppearanceStep(loadStep);
    }

    private static void updateCareerLoader() throws Exception {
        if (background != null) {
            background = null;
            System.gc();
        }
        if (loadStep == 6) {
            setScene(15);
            // The action entry for the next phase sits at index 3 * (phase + 1) + 2. For phase 0
            // that is index 5, for phase 2 it is index 11. actionTable must be long enough for the
            // current phase.
            if (actionTable[(3 * (menuSelection + 1)) + 2] == 25) {
                if (firstPlay && hardMode) {
                    setTextMode(true, false);
                    changeScene(5);
                }
            }
            loadProgress = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = loadCareerStep(loadStep);
    }

    /**
     * Drops every gameplay sprite and player so the collector can reclaim them. The buttons array
     * itself is kept, and only its slots are cleared.
     */
    private static void clearLayers() {
        hudButton = null;
        hudButtonB = null;
        hudButtonC = null;
        cursorImage = null;
        miniGameBackdrop = null;
        boardScoreText = null;
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = null;
        }
        boardDigitSprite = null;
        resultBanner2 = null;
        resultBanner1 = null;
        resultBanner0 = null;
        resultBanner3 = null;
        resultBannerSprite2 = null;
        resultBannerSprite1 = null;
        resultBannerSprite0 = null;
        resultBannerSprite3 = null;
        outcomeAnim = null;
        outcomeSprite = null;
        revealEffect = null;
        revealSprite = null;
        cellHighlight = null;
        cellHighlightSprite = null;
        bannerImage = null;
        starsSprite = null;
        cursorAnim = null;
        actionFrame = null;
        bulbEffect = null;
        bulbEffectSprite = null;
        cursorSprite = null;
        hitEffect = null;
        headerSprite = null;
        backdropLayer = null;
        finishEffectSprite = null;
        finishEffect = null;
        buttonOptions = null;
        buttonContinue = null;
        dialogBox = null;
        iconImages = null;
        System.gc();
    }

    private static void releaseHelpData() {
        careerBackdrop = null;
        stageMapAnim = null;
        stageMapLayer = null;
        mapData = null;
        System.gc();
    }

    /**
     * At most one layer is loaded. A section other than 0, 1 or 2 loads nothing.
     */
    private static void loadLayerSet(int section)
            throws Exception {
        if (section == 0) {
            loadBoardDigitSprite();
        }
        if (section == 1) {
            loadHeaderLayer();
        }
        if (section == 2) {
            loadBackdropLayer();
        }
    }

    /**
     * True for mode 0 or in tutorial topic 1 (isTutorialTopicOne). loadBoardStep skips the result
     * banner sprites resultBannerSprite0 to resultBannerSprite3 in exactly these cases.
     */
    private static boolean isStandardSet() {
        if (gameMode == 0) {
            return true;
        } else {
            if (isTutorialTopicOne()) {
                return true;
            }
        }
        return false;
    }

    private static void loadBackdropLayer()
            throws Exception {
        openResourcePack("/5");
        backdropLayer = new Sprite();
        // themeChoices[2] == -1 means no backdrop has been chosen. The standard set outside a game then
        // uses entry 2, and every other case uses entry 0. Any other value is used directly as the
        // entry index.
        if (themeChoices[2] == -1) {
            if (isStandardSet() && !inGame) {
                backdropLayer.load(readRecord(2), 0);
            } else {
                backdropLayer.load(readRecord(0), 0);
            }
        } else {
            backdropLayer.load(readRecord(themeChoices[2]), 0);
        }
        closeResource();
        backdropLayer.cacheImages(0, 0, -1, -1);
        backdropLayer.releaseCache();
    }

    private static void loadHeaderLayer()
            throws Exception {
        openResourcePack("/5");
        headerSprite = new Sprite();
        // Header entries start at 6. The default is entry 11 (6 + 5) for the standard set outside
        // a game, and entry 6 otherwise. An explicit themeChoices[1] of 2 selects entry 8.
        if (themeChoices[1] == -1) {
            if (isStandardSet() && !inGame) {
                headerSprite.load(readRecord(6 + 5), 0);
            } else {
                headerSprite.load(readRecord(6), 0);
            }
        } else {
            headerSprite.load(readRecord(6 + themeChoices[1]), 0);
        }
        closeResource();
        headerSprite.cacheImages(0, 0, -1, -1);
        headerSprite.releaseCache();
    }

    private static void clearImageCache() {
        dialogCharacters[0] = null;
        dialogCharacters[1] = null;
        backgroundLayers[0] = null;
        backgroundLayers[1] = null;
        releaseHelpData();
        releaseImages();
        System.gc();
    }

    private static void loadBoardDigitSprite()
            throws Exception {
        boardDigitSprite = new Sprite();
        openResourcePack("/2");
        boardDigitSprite.load(readRecord(6 + themeChoices[0]), 0);
        closeResource();
        // Every palette of boardDigitSprite is cached before the source data is released.
        for (int index = 0; index < boardDigitSprite.paletteCount; index++) {
            boardDigitSprite.cacheImages(index, 0, -1, -1);
        }
        boardDigitSprite.releaseCache();
    }

    // Runs one step of the staged loader; returns the next stage
    private static int loadBoardStep(int stage)
            throws Exception {
        switch (stage) {
            default:
                break;
            case 0:
                stopAllSounds();
                clearImageCache();
                step = 0;
                actionValue = -1;
                break;
            case 1:
                loadProgress = 15;
                step = 0;
                break;
            case 2:
                // boardDigitSprite is cached over several frames
                ++step;
                if (step == 1) {
                    boardDigitSprite = new Sprite();
                    openResourcePack("/2");
                    boardDigitSprite.load(readRecord(6 + themeChoices[0]), 0);
                    closeResource();
                    loadProgress = 35;
                    break;
                }
                if (step == 2) {
                    // Together the four passes cover palettes 0 to paletteCount - 1. With
                    // paletteCount 8 they cache 0–3, 1–4, 2–5 and 3–7.
                    for (int i = 0; i < boardDigitSprite.paletteCount - 4; ++i) {
                        boardDigitSprite.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 36;
                    break;
                }
                if (step == 3) {
                    for (int i = 1; i < boardDigitSprite.paletteCount - 3; ++i) {
                        boardDigitSprite.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 37;
                    break;
                }
                if (step == 4) {
                    for (int i = 2; i < boardDigitSprite.paletteCount - 2; ++i) {
                        boardDigitSprite.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 38;
                    break;
                }
                if (step == 5) {
                    for (int i = 3; i < boardDigitSprite.paletteCount; ++i) {
                        boardDigitSprite.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 39;
                    break;
                }
                // The source data is released only after all passes. Resetting step to 0 lets the
                // stage advance.
                if (step == 6) {
                    boardDigitSprite.releaseCache();
                    step = 0;
                    loadProgress = 40;
                    break;
                }
                break;
            case 3:
                resultBannerSprite2 = new Sprite();
                resultBannerSprite1 = new Sprite();
                resultBannerSprite0 = new Sprite();
                resultBannerSprite3 = new Sprite();
                openResourcePack("/4");
                // Only the background for the current characterIndex is built. The other slot stays
                // null, since stage 0 cleared both.
                for (int i = 0; i < 2; ++i) {
                    if (i == characterIndex) {
                        backgroundLayers[i] = new Sprite();
                        backgroundLayers[i].load(readRecord(i), 0);
                        backgroundLayers[i].cacheImages(0, 0, -1, -1);
                        backgroundLayers[i].releaseCache();
                        dialogCharacters[i] = new AnimationPlayer(backgroundLayers[i]);
                    }
                }
                iconImages = new Sprite[2];
                buttonSprites = new AnimationPlayer[2];
                for (int i = 0; i < 2; i++) {
                    iconImages[i] = new Sprite();
                    iconImages[i].load(readRecord(2 + i), 0);
                    iconImages[i].cacheImages(0, 0, -1, -1);
                    iconImages[i].releaseCache();
                    buttonSprites[i] = new AnimationPlayer(iconImages[i]);
                }
                // The four result banner sprites are always allocated but are loaded and wrapped in players only
                // outside the standard set. Otherwise the four result banners keep their
                // previous values.
                if (gameMode != 0 && !isTutorialTopicOne()) {
                    resultBannerSprite2.load(readRecord(3), 0);
                    resultBannerSprite1.load(readRecord(4), 0);
                    resultBannerSprite0.load(readRecord(5), 0);
                    resultBannerSprite3.load(readRecord(6), 0);
                }
                // All entries are read while the resource is open. The caching that follows works
                // from the loaded sprites after the stream is closed.
                closeResource();
                if (gameMode != 0 && !isTutorialTopicOne()) {
                    resultBannerSprite2.cacheImages(0, 0, -1, -1);
                    resultBannerSprite2.releaseCache();
                    resultBannerSprite1.cacheImages(0, 0, -1, -1);
                    resultBannerSprite1.releaseCache();
                    resultBannerSprite0.cacheImages(0, 0, -1, -1);
                    resultBannerSprite0.releaseCache();
                    resultBannerSprite3.cacheImages(0, 0, -1, -1);
                    resultBannerSprite3.releaseCache();
                    resultBanner2 = new AnimationPlayer(resultBannerSprite2);
                    resultBanner1 = new AnimationPlayer(resultBannerSprite1);
                    resultBanner0 = new AnimationPlayer(resultBannerSprite0);
                    resultBanner3 = new AnimationPlayer(resultBannerSprite3);
                }
                loadProgress = 50;
                step = 0;
                break;
            case 4:
                backdropLayer = new Sprite();
                headerSprite = new Sprite();
                hitEffect = new Sprite();
                cursorSprite = new Sprite();
                bulbEffectSprite = new Sprite();
                bannerImage = new Sprite();
                numberPadSprite = new Sprite();
                starsSprite = new Sprite();
                cellHighlightSprite = new Sprite();
                revealSprite = new Sprite();
                // The arrow and music sprites exist only in mode 4 or when extra buttons are used.
                // The same condition guards their loading, caching and the four buttons built on
                // them.
                if (gameMode == 4 || isTutorialTopicTwo()) {
                    arrowSprites = new Sprite();
                    portraitSprite = new Sprite();
                }
                outcomeSprite = new Sprite();
                frameButtonSprite = new Sprite();
                backFrameSprite = new Sprite();
                finishEffectSprite = new Sprite();
                openResourcePack("/5");
                // Inside a game the backdrop always follows stageProgress, whatever themeChoices[2] holds.
                if (inGame) {
                    backdropLayer.load(readRecord(stageProgress), 0);
                } else if (themeChoices[2] == -1) {
                    if (isStandardSet()) {
                        backdropLayer.load(readRecord(2), 0);
                    } else {
                        backdropLayer.load(readRecord(0), 0);
                    }
                } else {
                    backdropLayer.load(readRecord(themeChoices[2]), 0);
                }
                if (themeChoices[1] == -1) {
                    if (isStandardSet() && !inGame) {
                        headerSprite.load(readRecord(6 + 5), 0);
                    } else {
                        headerSprite.load(readRecord(6), 0);
                    }
                } else {
                    headerSprite.load(readRecord(6 + themeChoices[1]), 0);
                }
                hitEffect.load(readRecord(12), 0);
                cursorSprite.load(readRecord(13), 0);
                bulbEffectSprite.load(readRecord(14), 0);
                bannerImage.load(readRecord(15), 0);
                numberPadSprite.load(readRecord(25), 0);
                starsSprite.load(readRecord(16), 0);
                cellHighlightSprite.load(readRecord(17), 0);
                revealSprite.load(readRecord(18), 0);
                if (gameMode == 4 || isTutorialTopicTwo()) {
                    arrowSprites.load(readRecord(19), 0);
                    portraitSprite.load(readRecord(20), 0);
                }
                outcomeSprite.load(readRecord(21), 0);
                finishEffectSprite.load(readRecord(22), 0);
                frameButtonSprite.load(readRecord(23), 0);
                backFrameSprite.load(readRecord(24), 0);
                closeResource();
                backdropLayer.cacheImages(0, 0, -1, -1);
                backdropLayer.releaseCache();
                headerSprite.cacheImages(0, 0, -1, -1);
                headerSprite.releaseCache();
                hitEffect.cacheImages(0, 0, -1, -1);
                hitEffect.releaseCache();
                cursorSprite.cacheImages(0, 0, -1, -1);
                cursorSprite.releaseCache();
                bulbEffectSprite.cacheImages(0, 0, -1, -1);
                bulbEffectSprite.releaseCache();
                actionFrame = new AnimationPlayer(hitEffect);
                cursorAnim = new AnimationPlayer(cursorSprite);
                bulbEffect = new AnimationPlayer(bulbEffectSprite);
                bulbEffect.setAnimation(0, true);
                bannerImage.cacheImages(0, 0, -1, -1);
                // bannerImage and numberPadSprite need palettes 0 and 1. starsSprite needs
                // palettes 0 to 3.
                bannerImage.cacheImages(1, 0, -1, -1);
                bannerImage.releaseCache();
                numberPadSprite.cacheImages(0, 0, -1, -1);
                numberPadSprite.cacheImages(1, 0, -1, -1);
                numberPadSprite.releaseCache();
                starsSprite.cacheImages(0, 0, -1, -1);
                starsSprite.cacheImages(1, 0, -1, -1);
                starsSprite.cacheImages(1 + 1, 0, -1, -1);
                starsSprite.cacheImages(2 + 1, 0, -1, -1);
                starsSprite.releaseCache();
                cellHighlightSprite.cacheImages(0, 0, -1, -1);
                cellHighlightSprite.releaseCache();
                cellHighlight = new AnimationPlayer(cellHighlightSprite);
                revealSprite.cacheImages(0, 0, -1, -1);
                revealSprite.releaseCache();
                revealEffect = new AnimationPlayer(revealSprite);
                if (gameMode == 4 || isTutorialTopicTwo()) {
                    arrowSprites.cacheImages(0, 0, -1, -1);
                    arrowSprites.releaseCache();
                    portraitSprite.cacheImages(0, 0, -1, -1);
                    portraitSprite.cacheImages(1, 0, -1, -1);
                    portraitSprite.releaseCache();
                    buttonHelp = new AnimationPlayer(arrowSprites);
                    // All four buttons share one sprite. All but the help button start as
                    // finished, so only it animates at first.
                    buttonOptions = new AnimationPlayer(arrowSprites);
                    buttonContinue = new AnimationPlayer(arrowSprites);
                    dialogBox = new AnimationPlayer(arrowSprites);
                    buttonOptions.finished = true;
                    buttonContinue.finished = true;
                    dialogBox.finished = true;
                }
                outcomeSprite.cacheImages(0, 0, -1, -1);
                outcomeSprite.releaseCache();
                outcomeAnim = new AnimationPlayer(outcomeSprite);
                finishEffectSprite.cacheImages(0, 0, -1, -1);
                finishEffectSprite.releaseCache();
                finishEffect = new AnimationPlayer(finishEffectSprite);
                frameButtonSprite.cacheImages(0, 0, -1, -1);
                frameButtonSprite.releaseCache();
                frameButton = new AnimationPlayer(frameButtonSprite);
                backFrameSprite.cacheImages(0, 0, -1, -1);
                backFrameSprite.releaseCache();
                backFrame = new AnimationPlayer(backFrameSprite);
                loadProgress = 75;
                step = 0;
                break;
            case 5:
                step = 0;
                loadProgress = 100;
                break;
            case 6:
                loadProgress = 100;
                step = 0;
                // Returns without incrementing, so a call at stage 6 keeps the loader at 6.
                return 6;
        }
        // Only move on once the multi-frame step has finished
        if (step == 0) {
            stage++;
        }
        return stage;
    }

    /**
     * loadAppearanceStep does one stage per call and always advances. Unlike loadBoardStep it has no
     * multi-frame stage.
     */
    private static int loadAppearanceStep(int stage)
            throws Exception {
        switch (stage) {
            default:
                break;
            case 0:
                stopAllSounds();
                clearImageCache();
                break;
            case 1:
                clearLayers();
                loadProgress = 15;
                break;
            case 2:
                boardDigitSprite = new Sprite();
                openResourcePack("/2");
                boardDigitSprite.load(readRecord(6 + themeChoices[0]), 0);
                closeResource();
                for (int i = 0; i < boardDigitSprite.paletteCount; i++) {
                    boardDigitSprite.cacheImages(i, 0, -1, -1);
                }
                boardDigitSprite.releaseCache();
                loadProgress = 35;
                break;
            case 3:
                backdropLayer = new Sprite();
                headerSprite = new Sprite();
                bannerImage = new Sprite();
                openResourcePack("/5");
                if (inGame) {
                    backdropLayer.load(readRecord(stageProgress), 0);
                } else if (themeChoices[2] == -1) {
                    if (isStandardSet()) {
                        backdropLayer.load(readRecord(2), 0);
                    } else {
                        backdropLayer.load(readRecord(0), 0);
                    }
                } else {
                    backdropLayer.load(readRecord(themeChoices[2]), 0);
                }
                if (themeChoices[1] == -1) {
                    if (isStandardSet() && !inGame) {
                        headerSprite.load(readRecord(6 + 5), 0);
                    } else {
                        headerSprite.load(readRecord(6), 0);
                    }
                } else {
                    headerSprite.load(readRecord(6 + themeChoices[1]), 0);
                }
                bannerImage.load(readRecord(15), 0);
                closeResource();
                loadProgress = 50;
                break;
            case 4:
                backdropLayer.cacheImages(0, 0, -1, -1);
                backdropLayer.releaseCache();
                headerSprite.cacheImages(0, 0, -1, -1);
                headerSprite.releaseCache();
                bannerImage.cacheImages(0, 0, -1, -1);
                bannerImage.cacheImages(1, 0, -1, -1);
                bannerImage.releaseCache();
                // A fresh board is built on every pass through this stage. It starts unresumed at
                // difficulty 0 and takes its data from entry 0 of resource "/6".
                board = new Board();
                timerActive = false;
                difficulty = 0;
                openResourcePack("/6");
                board.load(readRecord(0));
                closeResource();
                loadProgress = 75;
                break;
            case 5:
                loadProgress = 100;
                break;
            case 6:
                loadProgress = 100;
                return 6;
        }
        stage++;
        return stage;
    }

    private static void clearBoardLayers() {
        board = null;
        boardDigitSprite = null;
        backdropLayer = null;
        headerSprite = null;
        bannerImage = null;
    }

    /**
     * loadCareerStep prepares the career screen (15). Stages 4 and 5 only move the progress value.
     */
    private static int loadCareerStep(int stage)
            throws Exception {
        switch (stage) {
            default:
                break;
            case 0:
                stopAllSounds();
                clearImageCache();
                break;
            case 1:
                clearLayers();
                loadProgress = 15;
                break;
            case 2:
                loadCareerLayers();
                loadProgress = 35;
                break;
            case 3:
                openResourcePack("/4");
                for (int i = 0; i < 2; ++i) {
                    backgroundLayers[i] = new Sprite();
                    backgroundLayers[i].load(readRecord(i), 0);
                    backgroundLayers[i].cacheImages(0, 0, -1, -1);
                    // Career backgrounds cache palettes 0 and 1, and both slots are filled, unlike
                    // loadBoardStep.
                    backgroundLayers[i].cacheImages(1, 0, -1, -1);
                    backgroundLayers[i].releaseCache();
                    dialogCharacters[i] = new AnimationPlayer(backgroundLayers[i]);
                }
                iconImages = new Sprite[2];
                buttonSprites = new AnimationPlayer[2];
                for (int i = 0; i < 2; i++) {
                    iconImages[i] = new Sprite();
                    iconImages[i].load(readRecord(2 + i), 0);
                    iconImages[i].cacheImages(0, 0, -1, -1);
                    iconImages[i].releaseCache();
                    buttonSprites[i] = new AnimationPlayer(iconImages[i]);
                }
                closeResource();
                loadProgress = 50;
                break;
            case 4:
                loadProgress = 75;
                break;
            case 5:
                loadProgress = 100;
                break;
            case 6:
                loadProgress = 100;
                return 6;
        }
        stage++;
        return stage;
    }

    private static void loadCareerLayers()
            throws Exception {
        openResourcePack("/11");
        stageMapLayer = new Sprite();
        stageMapLayer.load(readRecord(0), 0);
        stageMapLayer.cacheImages(0, 0, -1, -1);
        stageMapLayer.releaseCache();
        stageMapAnim = new AnimationPlayer(stageMapLayer);
        careerBackdrop = new Sprite();
        careerBackdrop.load(readRecord(1), 0);
        careerBackdrop.cacheImages(0, 0, -1, -1);
        careerBackdrop.releaseCache();
        helpTextSprite = new AnimationPlayer(helpBackLayer);
        hudSprite = new Sprite();
        hudSprite.load(readRecord(3), 0);
        hudSprite.cacheImages(0, 0, -1, -1);
        hudSprite.releaseCache();
        closeResource();
    }

    private static void loadFooterLayer()
            throws Exception {
        openResourcePack("/13");
        footerLayer = new Sprite();
        // The footer entry is chosen directly by stageProgress, so stageProgress must be a valid entry of
        // "/13".
        footerLayer.load(readRecord(stageProgress), 0);
        footerLayer.cacheImages(0, 0, -1, -1);
        footerLayer.releaseCache();
        footerSprite = new AnimationPlayer(footerLayer);
        closeResource();
    }

    private static void handleSoundKeys()
            throws Exception {
        // Both keys go to scene 5. Mask 65536 leaves with sound disabled, and 32768 leaves with it
        // enabled.
        if (wasPressed(65536)) {
            beginLoading(5, 0);
            SoundManager.enabled = false;
            return;
        }
        if (wasPressed(32768)) {
            beginLoading(5, 0);
            SoundManager.enabled = true;
            return;
        }
    }

    private static void drawSplash()
            throws Exception {
        setColor(0);
        // Clears the full 360×640 screen before the centred title, anchor 3, is drawn at its
        // midpoint.
        fillRect(0, 0, 360, 640);
        drawText(fontLarge, 0, getText(0, 8), 180, 320, 3);
        drawSoftKeyLabels(9, 10);
    }

    // Pages through the 17 info pages
    private static void handleFadeInput()
            throws Exception {
        if (wasPressed(65536)) {
            setState(6, 0, popState());
            return;
        } else if (wasPressed(32768)) {
            return;
        } else if (wasPressed(4112)) {
            // helpPage is clamped to 0..16, one index per page. A press at either end leaves it
            // unchanged.
            helpPage = helpPage - 1 >= 0 ? helpPage - 1 : helpPage;
            return;
        } else if (wasPressed(8256)) {
            helpPage = helpPage + 1 < 17 ? helpPage + 1 : helpPage;
            return;
        }
    }

    private static void drawVersionScreen()
            throws Exception {
        background.paintSprite(screenGraphics, 0, 180, 320, 0);
        background2.paintSprite(screenGraphics, 23, 180, 320, 0);
        setColor(0);
        fillRoundRect(30, 22, 300, 28, 15, 15);
        drawText(fontLarge, 0, getText(1, 11), 180, 27, 17);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 595, 360, 640);
        // Page texts are consecutive string ids 112 to 128, one per helpPage.
        String text = getText(1, 112 + helpPage);
        int indexOf;
        // "XXX" in the page text is replaced by the application version
        if ((indexOf = text.indexOf("XXX")) != -1) {
            // If reading the version property throws, the fixed string below is shown instead.
            Object ignored = null;
            String appProperty;
            try {
                appProperty = GloftPLS2.instance.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                appProperty = "0.2.2";
            }
            // Replaces only the first "XXX". The 3 skips the marker's length.
            text = new StringBuffer().append(text.substring(0, indexOf)).append(appProperty).append(text.substring(indexOf + 3)).toString();
        }
        short[] widths = bodyFont.wrapText(text, 330);
        bodyFont.setPaletteIndex(0);
        bodyFont.drawWrapped(screenGraphics, text, widths, 180, 320, 0, -1, 3);
        // The indicator is one-based, so helpPage 0 shows "1/ 17".
        drawText(bodyFont, 0, new StringBuffer().append(helpPage + 1).append("/ ").append(17).toString(), 180, 624, 33);
        // The left arrow is drawn only past the first page, and the right arrow only before the
        // last (helpPage < 16).
        if (helpPage != 0) {
            // The arrow box uses the lighter colour pair while its key (-3 left, -4 right) is
            // held.
            if (pressedKeyCode == -3) {
                screenGraphics.setColor(16562760);
            } else {
                screenGraphics.setColor(12484154);
            }
            screenGraphics.fillRoundRect(114, 600, 40, 32, 15, 15);
            if (pressedKeyCode == -3) {
                screenGraphics.setColor(13008696);
            } else {
                screenGraphics.setColor(5450243);
            }
            screenGraphics.drawRoundRect(114, 600, 40, 32, 15, 15);
            // The outline is drawn twice, one pixel apart, to thicken its top and bottom edges.
            screenGraphics.drawRoundRect(114, 601, 40, 32, 15, 15);
            arrowSprite.paintSprite(screenGraphics, 8, 141, 613, 0);
        }
        if (helpPage < 16) {
            if (pressedKeyCode == -4) {
                screenGraphics.setColor(16562760);
            } else {
                screenGraphics.setColor(12484154);
            }
            screenGraphics.fillRoundRect(207, 600, 40, 32, 15, 15);
            if (pressedKeyCode == -4) {
                screenGraphics.setColor(13008696);
            } else {
                screenGraphics.setColor(5450243);
            }
            screenGraphics.drawRoundRect(207, 600, 40, 32, 15, 15);
            screenGraphics.drawRoundRect(207, 601, 40, 32, 15, 15);
            arrowSprite.paintSprite(screenGraphics, 9, 216, 613, 0);
        }
        drawSoftKeyLabels(-1, 2);
        // Touch regions are rebuilt on every draw. They are 40×40, slightly taller than the 40×32
        // boxes drawn.
        resetButtonCount();
        addKey(-3, 114, 600, 40, 40);
        addKey(-4, 207, 600, 40, 40);
    }

    /**
     * Same paging as the info pages but over 6 pages, so helpPage stays within 0..5.
     */
    private static void handleMenuInput()
            throws Exception {
        if (wasPressed(65536)) {
            // Back returns to state 6 in mode 0, and to state 16 with value 21 in any other mode.
            if (mode == 0) {
                setState(6, 0, popState());
                return;
            }
            setState(16, 21, popState());
            return;
        } else if (wasPressed(32768)) {
            return;
        } else if (wasPressed(4112)) {
            helpPage = helpPage - 1 >= 0 ? helpPage - 1 : helpPage;
            return;
        } else if (wasPressed(8256)) {
            helpPage = helpPage + 1 < 6 ? helpPage + 1 : helpPage;
            return;
        }
    }

    private static void drawHelpPage() throws Exception {
        // Without a background sprite, the help is drawn over the screen chosen by gameMode. Modes
        // 7 and 8 have their own backgrounds; all others show the game board.
        if (background2 == null) {
            if (gameMode != 7 && gameMode != 8) {
                drawPuzzleBase();
                drawBoard(board);
            } else if (gameMode == 7) {
                paintFrame();
            } else {
                drawGame8Screen();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 595, 360, 640);
        } else {
            background2.paintSprite(screenGraphics, 0, 180, 320, 0);
        }
        uiSprite.paintSprite(screenGraphics, 23, 80, 320, 0);
        uiSprite.paintSprite(screenGraphics, 23, 280, 320, 0);
        uiSprite.paintSprite(screenGraphics, 57, 180, 320, 0);
        // Six pages 0..5: titles use text ids 129..134 and bodies 135..140.
        drawText(dialogFont, 0, getText(1, 129 + helpPage), 180, 27, 17);
        drawText(bodyFont, 0, getText(1, 135 + helpPage), 180, 320, 3);
        screenGraphics.setColor(0);
        // Repaints the bottom bar after the page body, so the counter and buttons sit on black.
        screenGraphics.fillRect(0, 595, 360, 640);
        drawText(bodyFont, 0, (helpPage + 1) + " / " + 6, 180, 624, 33);
        // previous page button
        if (helpPage != 0) {
            // -3 and -4 are the ids of the touch areas added below, so a pressed button draws
            // highlighted.
            if (pressedKeyCode == -3) {
                screenGraphics.setColor(16562760);
            } else {
                screenGraphics.setColor(12484154);
            }
            screenGraphics.fillRoundRect(114, 600, 40, 32, 15, 15);
            if (pressedKeyCode == -3) {
                screenGraphics.setColor(13008696);
            } else {
                screenGraphics.setColor(5450243);
            }
            screenGraphics.drawRoundRect(114, 600, 40, 32, 15, 15);
            // A second outline one pixel lower thickens the border.
            screenGraphics.drawRoundRect(114, 601, 40, 32, 15, 15);
            arrowSprite.paintSprite(screenGraphics, 8, 141, 613, 0);
        }
        // next page button
        if (helpPage < 5) {
            if (pressedKeyCode == -4) {
                screenGraphics.setColor(16562760);
            } else {
                screenGraphics.setColor(12484154);
            }
            screenGraphics.fillRoundRect(207, 600, 40, 32, 15, 15);
            if (pressedKeyCode == -4) {
                screenGraphics.setColor(13008696);
            } else {
                screenGraphics.setColor(5450243);
            }
            screenGraphics.drawRoundRect(207, 600, 40, 32, 15, 15);
            screenGraphics.drawRoundRect(207, 601, 40, 32, 15, 15);
            arrowSprite.paintSprite(screenGraphics, 9, 216, 613, 0);
        }
        drawSoftKeyLabels(-1, 2);
        resetButtonCount();
        addKey(-3, 114, 600, 40, 40);
        addKey(-4, 207, 600, 40, 40);
    }

    private static void updateHelpPage() throws Exception {
        if (wasPressed(65536)) {
            setState(6, 0, 0);
            return;
        }
        if (wasPressed(32768)) {
            return;
        }
    }

    private static void drawBlankScreen() throws Exception {
        setColor(0);
        fillRect(0, 0, 360, 640);
        drawText(dialogFont, 0, getText(1, 8), 180, 10, 17);
        drawSoftKeyLabels(-1, 2);
    }

    private static void openDialog(int screen, int[] config) throws Exception {
        setScene(screen);
        // Copies the caller's array, so later writes such as dialogConfig[4] = 0 change only this
        // dialog. Layout: [0] dialog type, [1] and [2] next screen or state used by the handlers,
        // [3] message text id or -1 for none, [4] soft-key mode, [5] animation.
        dialogConfig = new int[config.length];
        for (int index = 0; index < config.length; index++) {
            dialogConfig[index] = config[index];
        }
        dialogCharacters[characterIndex].setAnimation(dialogConfig[5], true);
        textReveal = false;
        if (dialogConfig[3] != -1) {
            textReveal = true;
            nameLength = 0;
            messageText = getText(2, dialogConfig[3]);
            if (dialogConfig[0] == 0) {
                messageText = formatMessage(messageText, new String[]{"" + bestScore});
            } else if (dialogConfig[0] == 15) {
                String[] args = new String[1];
                if (inGame) {
                    // Practice mode always reports 60 instead of the chosen option value.
                    args[0] = "60";
                } else {
                    args[0] = "" + levelCounts[2][levelIndex[2]];
                }
                messageText = formatMessage(messageText, args);
            } else if (dialogConfig[0] == 16) {
                // With nothing earned, text 84 replaces the message and the music is not changed.
                if (earnedCoins != 0) {
                    messageText = formatMessage(messageText, new String[]{"" + earnedCoins});
                    stopAllSounds();
                    playTrack(1);
                } else {
                    messageText = getText(2, 84);
                }
            } else if (dialogConfig[0] == 6) {
                stopAllSounds();
                if (gameMode == 4) {
                    // In mode 4 the tune depends on whether hints remain.
                    if (Board.progress > 0) {
                        playTrack(1);
                    } else {
                        playTrack(2);
                    }
                } else {
                    playTrack(1);
                }
            } else if (dialogConfig[0] == 17) {
                if (gameMode == 3) {
                    stopAllSounds();
                    playTrack(2);
                }
            } else if (dialogConfig[0] == 20 || dialogConfig[0] == 21) {
                stopAllSounds();
                if (levelOver) {
                    playTrack(1);
                } else {
                    playTrack(2);
                }
            }
            // Length and status text are set only when a message exists.
            messageLength = messageText.length();
            statusText = messageText;
            initScreen(3);
        }
        // Every dialog opens with the first shop item selected.
        shopSelection = 0;
    }

    private static void updateDialog() throws Exception {
        scrollText();
        // Dispatch on dialog type. Types without a case do nothing here.
        switch (dialogConfig[0]) {
            case 0:
                updateSimpleDialog();
                return;
            case 1:
                updateConfirmDialog();
                return;
            case 4:
                updateQuitDialog();
                return;
            case 5:
                updateShop();
                return;
            case 6:
                updateResultDialog();
                return;
            case 7:
                updateRestartDialog();
                return;
            case 8:
                updateSimpleDialog();
                return;
            case 9:
                updateCheckPrompt();
                return;
            case 10:
                updateCheckProgress();
                return;
            case 11:
                updateSimpleDialog();
                return;
            case 12:
                updateSolvePrompt();
                return;
            case 13:
                updateSolveProgress();
                return;
            case 14:
                updateSimpleDialog();
                return;
            case 15:
                updateSimpleDialog();
                return;
            case 16:
                handleStageClear();
                return;
            case 17:
                updateTimeUpDialog();
                return;
            case 18:
                handleStageRetry();
                break;
            case 19:
                updateSimpleDialog();
                return;
            case 20:
                handleStageNext();
                return;
            case 21:
                handleStageNext();
                return;
            default:
                break;
        }
    }

    private static void drawDialogScreen() throws Exception {
        setClip(0, 0, 360, 640);
        if (loadingScreen == 22) {
            drawMiniGameBackdrop();
        } else {
            drawPuzzleBase();
        }
        switch (dialogConfig[0]) {
            case 0:
                drawLevelInfo();
                break;
            case 5:
                drawShop();
                break;
            case 6:
                drawResultStats();
                break;
            case 14:
                drawTargetInfo();
                break;
            case 15:
                drawTimedLevelInfo();
                break;
            case 16:
                drawStageResultStats();
                break;
            case 17:
                drawTimeUpStats();
                break;
            case 18:
                drawHistoryDialog();
                break;
            case 19:
                drawAltTargetInfo();
                break;
            case 20:
                drawGame7Stats();
                break;
            case 21:
                drawGame8Stats();
                break;
            default:
                break;
        }
        // Type 18 draws the animation at its own position and the message at the top.
        if (dialogConfig[0] == 18) {
            dialogCharacters[characterIndex].drawAt(390, 370, 0, textReveal);
            drawHighScoreTable(dialogConfig[3]);
        } else {
            int shift = 0;
            // These dialog types shift the animation 15 px to the right.
            if (dialogConfig[0] == 14 || dialogConfig[0] == 19 || dialogConfig[0] == 5) {
                shift = 15;
            }
            dialogCharacters[characterIndex].drawAt(380 + shift, 353, 0, textReveal);
            drawMenuPanel(6);
        }
        if (dialogConfig[4] == 0) {
            drawSoftKeyLabels(-1, -1);
            // blinking prompt
            if (dialogConfig[0] != 6 && dialogConfig[0] != 21 && dialogConfig[0] != 20 && dialogConfig[0] != 16
                    && dialogConfig[0] != 18) {
                // Blinks: the prompt shows in the second half of every two-second cycle.
                if (System.currentTimeMillis() % 2000L > 1000L) {
                    drawText(dialogFont, 1, getText(1, 60), 180, 53, 3);
                }
            } else if (System.currentTimeMillis() % 2000L > 1000L) {
                // The intro screen puts the prompt at the top; the other result-type screens put
                // it at the bottom.
                if (dialogConfig[0] == 18) {
                    drawText(dialogFont, 1, getText(1, 60), 180, 25, 3);
                } else {
                    drawText(dialogFont, 1, getText(1, 60), 180, 595, 3);
                }
            }
        }
        if (dialogConfig[4] == 2) {
            drawSoftKeyLabels(9, 10);
        }
        if (dialogConfig[4] == 3) {
            drawSoftKeyLabels(-1, -1);
        }
        // For types 5, 7 and 17 the touch areas are left as they are. The shop's item buttons are
        // defined in drawShop earlier in this same draw, and clearing here would drop them.
        if (dialogConfig[0] != 5 && dialogConfig[0] != 7 && dialogConfig[0] != 17) {
            resetButtonCount();
            if (dialogConfig[4] != 2) {
                // Soft-key mode 2 shows soft keys, so no full-screen tap area is added.
                addKey(-5, 0, 0, 360, 640);
            }
            focusChanged = true;
        }
    }

    private static void updateSimpleDialog() throws Exception {
        if (wasPressed(49184)) {
            setScene(dialogConfig[2]);
        }
    }

    private static void drawLevelInfo() throws Exception {
        uiSprite.paintSprite(screenGraphics, 51, 180, 320, 0);
        drawText(bodyFont, 0, getText(2, 25), 32, 234, 20);
        drawText(bodyFont, 0, getText(1, 28 + difficulty), 32, 248, 20);
        drawText(bodyFont, 0, getText(2, 26) + ":", 32, 268, 20);
        // 81 minus the empty cells gives the number of filled cells.
        drawText(bodyFont, 0, "" + (81 - board.emptyCells), 32, 282, 20);
        drawText(bodyFont, 0, getText(2, 27) + ":", 32, 299, 20);
        drawText(bodyFont, 0, "" + coins, 32, 313, 20);
    }

    private static void updateConfirmDialog() throws Exception {
        if (wasPressed(32768)) {
            forceTrack(23);
            // Progress is saved only for mode 0 outside practice.
            if (gameMode == 0 && !inGame) {
                saveSection(2);
            }
            setState(dialogConfig[2], 0, 0);
        }
        if (wasPressed(65536)) {
            forceTrack(23);
            // rowInterval is only ever 10, 8, 6 or 2 (never -1); here it serves as the text id.
            if (rowInterval != -1) {
                beginNameEntry(rowInterval);
                initScreen(1);
            }
            setState(dialogConfig[1], 5, popState());
        }
    }

    private static void updateQuitDialog() throws Exception {
        if (wasPressed(49184)) {
            // Channel 0 is stopped before the confirm sound plays.
            SoundManager.stopChannel(0);
            forceTrack(23);
            if (gameMode == 0 && !inGame) {
                saveSection(2);
            }
            setScene(dialogConfig[2]);
        }
        if (wasPressed(65536)) {
            forceTrack(23);
            setState(dialogConfig[1], 5, popState());
        }
    }

    private static void updateShop() throws Exception {
        if (hasFocus() && keyPending) {
            shopSelection = getSelectedId();
            // Item descriptions use consecutive text ids starting at dialogConfig[3].
            beginNameEntry(dialogConfig[3] + shopSelection);
            keyPending = false;
        }
        if (wasPressed(1028)) {
            // Up and down wrap around the three items 0..2.
            shopSelection = shopSelection - 1 < 0 ? 2 : shopSelection - 1;
            beginNameEntry(dialogConfig[3] + shopSelection);
        }
        if (wasPressed(2304)) {
            shopSelection = shopSelection + 1 > 2 ? 0 : shopSelection + 1;
            beginNameEntry(dialogConfig[3] + shopSelection);
        }
        if (wasPressed(32768) || wasPressed(16416)) {
            switch (shopSelection) {
                case 0:
                    // A hint is refused, with no coins checked or spent, when the board does not
                    // allow one at the cursor.
                    if (!board.isEmpty(cursorCellX, cursorCellY)) {
                        forceTrack(7);
                        beginNameEntry(33);
                        break;
                    }
                    // Coins are taken only when the balance covers the price. coinsSpent feeds the
                    // spent-coins line of the result screen.
                    if (coins >= itemPrices[shopSelection]) {
                        forceTrack(11);
                        coins -= itemPrices[shopSelection];
                        coinsSpent += itemPrices[shopSelection];
                        setScene(dialogConfig[1]);
                        dispatchEvent(5);
                        finishEffect.setAnimation(3, true);
                        short[] candidates;
                        // No candidates shows text 40; a single candidate is appended directly.
                        // Several are joined with text 38 between them, e.g. {3, 7} becomes "3 " +
                        // text 38 + " 7  " before the closing text 37.
                        if ((candidates = board.getCandidates(cursorCellX, cursorCellY)).length == 0) {
                            statusText = getText(2, 40);
                        } else if (candidates.length == 1) {
                            statusText = getText(2, 35) + candidates[0] + "\n" + getText(2, 36);
                        } else {
                            statusText = getText(2, 35);
                            for (int index = 0; index < candidates.length; index++) {
                                statusText = statusText + candidates[index] + " ";
                                if (index != candidates.length - 1) {
                                    statusText = statusText + getText(2, 38);
                                }
                                statusText = statusText + " ";
                            }
                            statusText = statusText + "\n";
                            statusText = statusText + getText(2, 37);
                        }
                        setTextMode(true, false);
                        initScreen(1);
                        break;
                    }
                    forceTrack(7);
                    beginNameEntry(34);
                    break;
                case 1:
                    if (coins >= itemPrices[shopSelection]) {
                        forceTrack(12);
                        coins -= itemPrices[shopSelection];
                        coinsSpent += itemPrices[shopSelection];
                        setScene(dialogConfig[1]);
                        dispatchEvent(6);
                        break;
                    }
                    forceTrack(7);
                    beginNameEntry(34);
                    break;
                case 2:
                    setScene(dialogConfig[1]);
                    dispatchEvent(17);
                    break;
                default:
                    break;
            }
        }
        if (wasPressed(65536)) {
            setScene(dialogConfig[1]);
        }
    }

    private static void drawShop() throws Exception {
        resetButtonCount();
        setButton(0, 0, 19, 110, 120, 20);
        setButton(1, 1, 19, 138, 120, 20);
        setButton(2, 2, 19, 180, 120, 20);
        uiSprite.paintSprite(screenGraphics, 53, 180, 320, 0);
        // Palette 1 highlights the selected item's frame. Palette 0 is restored so later frames
        // draw normally.
        uiSprite.setPaletteIndex(1);
        uiSprite.paintSprite(screenGraphics, 54 + shopSelection, 180, 320, 0);
        uiSprite.setPaletteIndex(0);
        drawText(bodyFont, 0, getText(2, 27) + ": " + coins, 20, 94, 20);
        drawText(dialogFont, shopSelection == 0 ? 1 : 0, getText(2, 29), 74, 112, 17);
        drawText(dialogFont, shopSelection == 1 ? 1 : 0, getText(2, 30), 74, 141, 17);
        drawText(dialogFont, shopSelection == 2 ? 1 : 0, getText(2, 31), 74, 185, 17);
        // The price shown is that of the current selection.
        drawText(bodyFont, 0, getText(2, 28) + ": " + itemPrices[shopSelection], 20, 160, 20);
    }

    private static void updateResultDialog() throws Exception {
        if (wasPressed(49184)) {
            if (gameMode == 0) {
                int[] config = {18, -1, -1, 56, 0, 7};
                suspendedTrack = 0;
                openDialog(20, config);
            } else if (gameMode == 2) {
                switchState(6, 7, 0, 360, 620);
            } else if (gameMode == 3 || gameMode == 4) {
                if (gameMode == 4 && inGame) {
                    beginLoading(25, 0);
                    changeScene(loadHudSet);
                    resetStageSelection();
                    saveSection(4);
                    // Progress is saved before the unlock count changes and again after it.
                    if (Board.progress > 0) {
                        // Finishing the last unlocked level opens the next one, capped at 6.
                        // Example: careerStage 2 with unlockedStages 3 raises it to 4; at careerStage 5
                        // the result 7 is cut to 6.
                        if (careerStage + 1 >= unlockedStages) {
                            unlockedStages = careerStage + 2;
                            if (unlockedStages > 6) {
                                unlockedStages = 6;
                            }
                        }
                        saveSection(4);
                    }
                } else if (gameMode == 3 && inGame) {
                    // A won time-challenge stage ends as the other career stages do.
                    beginLoading(25, 0);
                    stageProgress = careerStageTable[careerStage * 4 + stagePart * 2 + 1];
                    saveSection(4);
                    changeScene(loadHudSet);
                } else if (gameMode == 4 && Board.progress <= 0) {
                    forceTrack(23);
                    startGame(gameMode);
                } else {
                    openDialog(20, new int[]{7, -1, -1, 57, 2, 2});
                }
            }
        }
        // Back leaves to state 6 only in mode 4 with no hints left, outside practice.
        if (wasPressed(65536) && gameMode == 4 && Board.progress <= 0 && !inGame) {
            setState(6, 0, 0);
        }
    }

    private static void drawResultStats() throws Exception {
        uiSprite.paintSprite(screenGraphics, 44, 180, 320, 0);
        int unused = 0;
        // Mode 4 shows only its four stats and returns before the percentage and rating are
        // computed.
        if (gameMode == 4) {
            drawText(bodyFont, 0, getText(2, 180), 12, 21, 20);
            drawText(bodyFont, 0, "" + statPlayed, 249, 21, 24);
            drawText(bodyFont, 0, getText(2, 181), 12, 61, 20);
            drawText(bodyFont, 0, "" + puzzleVariant, 249, 61, 24);
            drawText(bodyFont, 0, getText(2, 182), 12, 101, 20);
            drawText(bodyFont, 0, "" + variantCount, 249, 101, 24);
            drawText(bodyFont, 0, getText(2, 183), 12, 141, 20);
            drawText(bodyFont, 0, "" + puzzleNumber, 249, 141, 24);
            return;
        }
        // Percent of cells filled. Example: 81 cells with 27 remaining gives 5400 / 81. It is
        // recomputed on every draw, before computeRating and the star frame.
        completionPercent = safeDivide((totalCells - remainingCells) * 100, totalCells);
        computeRating();
        // Frames count down from 9, so a higher rating picks a lower frame.
        finishEffectSprite.paintSprite(screenGraphics, 9 - rating, 180, 325, 0);
        // Tracks the y of the closing line: 21 + 40 + 40 = 101 in mode 3, and 21 + 42 + 3 × 40 =
        // 183 otherwise.
        int lineY = 21;
        if (gameMode == 3) {
            // average time per solved level, in milliseconds
            long averageTime = (solvedCount * levelCounts[2][levelIndex[2]] * 1000 - (timeUsed + cellTotal * 5 * 1000))
                    / solvedCount;
            drawText(bodyFont, 0, getText(2, 81) + ":", 12, 21, 20);
            drawText(bodyFont, 0,
                    formatWithComma((int) averageTime / 1000) + "."
                    + (averageTime % 1000L / 10L < 10L ? "0" : "") + averageTime % 1000L / 10L + " "
                    + getText(2, 86), 249, 21, 24);
            lineY += 40;
            drawText(bodyFont, 0, getText(2, 55) + ":", 12, 61, 20);
            drawText(bodyFont, 0, "" + completionPercent + "%", 249, 61, 24);
            lineY += 40;
        } else {
            lineY += 42;
            drawText(bodyFont, 0, getText(2, 53) + ":", 12, 63, 20);
            drawText(bodyFont, 0, formatElapsed(elapsedMillis / 1000L), 249, 63, 24);
            lineY += 40;
            drawText(bodyFont, 0, getText(2, 54) + ":", 12, 103, 20);
            drawText(bodyFont, 0, "" + coinsSpent, 249, 103, 24);
            lineY += 40;
            drawText(bodyFont, 0, getText(2, 55) + ":", 12, 143, 20);
            drawText(bodyFont, 0, "" + completionPercent + "%", 249, 143, 24);
            lineY += 40;
        }
        drawText(bodyFont, 0, getText(2, 239), 12, lineY, 20);
    }

    private static void updateTimeUpDialog() throws Exception {
        if (wasPressed(49184) && gameMode == 3) {
            // Confirm restarts only in mode 3.
            startGame(gameMode);
        }
        if (wasPressed(65536)) {
            setState(6, 0, 0);
        }
    }

    private static void drawTimeUpStats() throws Exception {
        uiSprite.paintSprite(screenGraphics, 44, 180, 320, 0);
        if (gameMode == 3) {
            completionPercent = safeDivide((totalCells - remainingCells) * 100, totalCells);
            computeRating();
            finishEffectSprite.paintSprite(screenGraphics, 9 - rating, 180, 325, 0);
            // Same average as the result screen: allowance minus time used and 5 s per penalty,
            // divided by solvedCount (0 when the time ran out before a board was solved).
            long averageTime = safeDivide((int) (solvedCount * levelCounts[2][levelIndex[2]] * 1000
                    - (timeUsed + cellTotal * 5 * 1000)), solvedCount);
            drawText(bodyFont, 0, getText(2, 81), 12, 21, 20);
            drawText(bodyFont, 0,
                    formatWithComma((int) averageTime / 1000) + "."
                    + (averageTime % 1000L / 10L < 10L ? "0" : "") + averageTime % 1000L / 10L + " "
                    + getText(2, 86), 179, 21, 24);
            drawText(bodyFont, 0, getText(2, 55), 12, 61, 20);
            drawText(bodyFont, 0, "" + completionPercent + "%", 179, 61, 24);
            drawText(bodyFont, 0, getText(2, 239), 12, 101, 20);
        }
    }

    private static void updateRestartDialog() throws Exception {
        if (wasPressed(49184)) {
            forceTrack(23);
            // A cancel target of 23 goes to screen 22 instead of restarting. Otherwise the saved
            // game is marked invalid before the restart.
            if (dialogConfig[1] == 23) {
                beginLoading(22, 0);
            } else {
                continueFlag = false;
                startGame(gameMode);
            }
        }
        if (wasPressed(65536)) {
            forceTrack(23);
            setState(6, 0, 0);
        }
    }

    private static void updateCheckPrompt() throws Exception {
        if (wasPressed(49184)) {
            board.checkProgress = 0;
            board.checkResult = 0;
            checkDone = false;
            // Chained assignment: when errors exist, both checkDone and bonus2 become true.
            // Dialog 10 then opens already finished, with text 72 and soft-key mode 0. With no
            // errors the check runs step by step under text 1 and mode 3.
            bonus2 = checkDone = board.errorCount > 0;
            openDialog(20, new int[]{10, 8, -1, bonus2 ? 72 : 1, bonus2 ? 0 : 3, 2});
        }
        if (wasPressed(65536)) {
            setScene(dialogConfig[1]);
        }
    }

    private static void updateCheckProgress() throws Exception {
        if (checkDone) {
            if (wasPressed(49184)) {
                // Any nonzero check result starts effect 8 on leaving.
                if (board.checkResult != 0) {
                    dispatchEvent(8);
                }
                setScene(dialogConfig[1]);
                return;
            }
        } else {
            // checkStep runs once per update until it returns true. Only then is text 69 +
            // checkResult shown and the prompt enabled, by setting soft-key mode 0 in this
            // dialog's copy of the config.
            checkDone = board.checkStep();
            if (checkDone) {
                beginNameEntry(69 + board.checkResult);
                dialogConfig[4] = 0;
            }
        }
    }

    private static void updateSolvePrompt() throws Exception {
        if (wasPressed(49184)) {
            board.checkProgress = 0;
            board.checkResult = 0;
            checkDone = false;
            // A board with no empty cells is finished at once: checkDone starts true and text 76
            // is shown instead of stepping.
            moving = checkDone = board.emptyCells == 0;
            if (moving) {
                dialogConfig[4] = 0;
            }
            openDialog(20, new int[]{13, 8, -1, moving ? 76 : 1, 0, 2});
        }
        if (wasPressed(65536)) {
            setScene(dialogConfig[1]);
        }
    }

    private static void updateSolveProgress() throws Exception {
        if (checkDone) {
            if (wasPressed(49184)) {
                // Only checkResult 1 saves progress and opens the results overlay; any other
                // result returns to dialogConfig[1].
                if (board.checkResult == 1) {
                    // The slot keeps the entered digits as givens and the solution checkStep found.
                    for (int k = 0; k < 81; k++) {
                        levelData[selectedSlot][k] = board.values[k % 9][k / 9];
                        levelData[selectedSlot][81 + k] = board.solution[k % 9][k / 9];
                    }
                    enabledItems[selectedSlot] = 1;
                    saveSection(3);
                    switchState(6, 7, 0, 360, 620);
                    return;
                }
                setScene(dialogConfig[1]);
                return;
            }
        } else {
            checkDone = board.checkStep();
            if (checkDone) {
                beginNameEntry(77 + board.checkResult);
                dialogConfig[4] = 0;
            }
        }
    }

    private static void drawTargetInfo() throws Exception {
        uiSprite.paintSprite(screenGraphics, 52, 180, 320, 0);
        drawText(bodyFont, 0, getText(2, 25), 32, 184, 20);
        drawText(bodyFont, 0, getText(1, 28 + difficulty), 32, 198, 20);
        drawText(bodyFont, 0, getText(2, 171), 32, 218, 20);
        drawText(bodyFont, 0,
                getText(2, 172 + goalType) + " " + game7Goals[difficulty][goalType] + " " + getText(2, 176 + goalType),
                32, 232, 20);
    }

    private static void drawAltTargetInfo() throws Exception {
        uiSprite.paintSprite(screenGraphics, 52, 180, 320, 0);
        drawText(bodyFont, 0, getText(2, 25), 32, 184, 20);
        drawText(bodyFont, 0, getText(1, 28 + difficulty), 32, 198, 20);
        drawText(bodyFont, 0, getText(2, 171), 32, 218, 20);
        drawText(bodyFont, 0,
                getText(2, 172 + (goalType == 2 ? 3 : goalType)) + " " + GOAL_TARGETS[difficulty][goalType] + " "
                + getText(2, 176 + (goalType == 2 ? 3 : goalType)), 32, 232, 20);
    }

    private static void drawTimedLevelInfo() throws Exception {
        uiSprite.paintSprite(screenGraphics, 51, 180, 320, 0);
        drawText(bodyFont, 0, getText(1, 77) + ":", 32, 234, 20);
        drawText(bodyFont, 0, getText(1, 28 + difficulty), 32, 248, 20);
        drawText(bodyFont, 0, getText(1, 78) + ":", 32, 268, 20);
        drawText(bodyFont, 0, "" + solvedCount, 32, 282, 20);
    }

	private static void handleStageClear() throws Exception {
		if (wasPressed(49184)) {
			if (inGame) {
				beginLoading(25, 0);
				// Each stage owns four careerStageTable entries: index careerStage * 4 + stagePart * 2
				// selects the stage type and the next index holds its target count. For example,
				// careerStage = 2 and stagePart = 1 read entries 10 and 11. The clear passes once
				// boardsSolved reaches that target, and progress is then pinned to it and saved.
				if (boardsSolved >= careerStageTable[careerStage * 4 + stagePart * 2 + 1]) {
					stageProgress = careerStageTable[careerStage * 4 + stagePart * 2 + 1];
					saveFlag = false;
					saveSection(4);
				} else {
					saveFlag = true;
				}
				changeScene(loadHudSet);
			} else {
				openDialog(20, new int[] { 7, 8, -1, 59, 2, 2 });
			}
		}
	}

	private static void drawStageResultStats() throws Exception {

		if (boardsSolved != 0) {
			background2.paintSprite(screenGraphics, 44, 180, 320, 0);
			showRatingStars();

			starsSprite.paintSprite(screenGraphics, 9 - rating, 180, 325, 0);

			drawText(bodyFont, 0, getText(2, 82) + ":", 6 * 2, 7 * 3, 20);
			// The time is shown as whole seconds, a dot, then hundredths, e.g. 12345 ms becomes
			// "12.34". The cast to int applies before the division.
			drawText(bodyFont, 0, formatWithComma((int) bestBoardTime / 1000) + "." + (bestBoardTime % 1000L / 10L < 10L ? "0" : "") + (bestBoardTime % 1000L / 10L) + " " + getText(2, 86), 179, 7 * 3, 24);
			int misses = answersGiven - boardsSolved;
			drawText(bodyFont, 0, getText(2, 83) + ":", 6 * 2, 1 + 20 * 3, 20);
			drawText(bodyFont, 0, misses + "", 179, 1 + 20 * 3, 24);
			// answersGiven must be nonzero here, because the boardsSolved check does not cover it. For
			// example, boardsSolved 3 of answersGiven 12 gives 25.
			int solvedPercent = boardsSolved * 100 / answersGiven;
			drawText(bodyFont, 0, getText(2, 80) + ":", 6 * 2, 33 * 3 + 2, 20);
			drawText(bodyFont, 0, solvedPercent + "%", 179, 33 * 3 + 2, 24);
			drawText(bodyFont, 0, getText(2, 239), 6 * 2, 47 * 3, 20);

	}
	}

	private static void handleStageRetry() throws Exception {
		if (wasPressed(49184)) {
			if (inGame) {
				// In HUD set 6 progress advances one step per retry and stops one short of the
				// target. Any other case marks the stage as fully reached. saveSection(4) runs on
				// both paths.
				if (loadHudSet == 6 && stageProgress < careerStageTable[careerStage * 4 + stagePart * 2 + 1] - 1) {
					stageProgress++;
					startGame(0);
				} else {
					beginLoading(25, 0);
					stageProgress = careerStageTable[careerStage * 4 + stagePart * 2 + 1];
					changeScene(loadHudSet);
				}
				saveSection(4);
			} else {
				// first sector whose both entries are still free
				int historyLength = 21;
				for (int s = 0; s < 21; s++) {
					if (timeRankHistory[s] == -1 && percentRankHistory[s] == -1) {
						historyLength = s;
						break;
					}
				}
				if (graphReveal < historyLength * 20) {
					graphReveal = historyLength * 20;
				} else {
					openDialog(20, new int[] { 7, -1, -1, 57, 2, 2 });
				}
			}
		}
	}

	private static void drawHistoryDialog() throws Exception {


		background2.paintSprite(screenGraphics, 42, 180, 320, 0);


		graphPanel.paintSprite(screenGraphics, 1, 180, 320, 0);




		drawText(bodyFont, 0, getText(1, 144), 20, 1, 20);


		drawText(bodyFont, 0, getText(1, 145), 465, 296, 24);


		drawText(bodyFont, 0, getText(1, 141), 73, 325, 20);

		drawText(bodyFont, 0, getText(1, 142), 73, 340, 20);

		drawText(bodyFont, 0, getText(1, 143), 73, 355, 20);


		drawHistoryGraph();

	}

	private static void drawGame7Stats() throws Exception {

		background2.paintSprite(screenGraphics, 44, 180, 320, 0);

		drawText(bodyFont, 0, getText(2, 244) + ":", 6 * 2, 3 * 7, 20);
		drawText(bodyFont, 0, "" + coinsEarned, 27 * 6, 3 * 7, 24);

		drawText(bodyFont, 0, getText(2, 53) + ":", 6 * 2, 3 * 7 + 40, 20);
		drawText(bodyFont, 0, "" + formatWithComma((int) elapsedMillis / 1000) + " " + getText(2, 86), 27 * 6, 3 * 7 + 40, 24);

		// hits as an integer percentage of attempts, e.g. 30 of 40 gives 75.
		int hitPercent = safeDivide(hits * 100, attempts);
		drawText(bodyFont, 0, getText(2, 245) + ":", 6 * 2, 3 * 7 + 40 * 2, 20);
		drawText(bodyFont, 0, "" + hitPercent + "%", 27 * 6, 3 * 7 + 40 * 2, 24);

		drawText(bodyFont, 0, getText(2, 41) + ":", 6 * 2, 3 * 7 + 40 * 3, 20);
		drawText(bodyFont, 0, "" + formatWithComma(roundScore), 27 * 6, 3 * 7 + 40 * 3, 24);

		drawText(bodyFont, 0, getText(2, 246) + ":", 6 * 2, 3 * 7 + 40 * 4, 20);
		drawText(bodyFont, 0, "" + formatWithComma(game7Best), 27 * 6, 3 * 7 + 40 * 4, 24);
	}

	private static void drawGame8Stats() throws Exception {

		background2.paintSprite(screenGraphics, 44, 180, 320, 0);

		drawText(bodyFont, 0, getText(2, 243) + ":", 6 * 2, 3 * 7, 20);
		drawText(bodyFont, 0, "" + patternsSolved, 27 * 6, 3 * 7, 24);

		drawText(bodyFont, 0, getText(2, 53) + ":", 6 * 2, 3 * 7 + 40, 20);
		drawText(bodyFont, 0, "" + formatWithComma((int) elapsedMillis / 1000) + " " + getText(2, 86), 27 * 6, 3 * 7 + 40, 24);

		int hitPercent = safeDivide((hits * 100), attempts);
		drawText(bodyFont, 0, getText(2, 245) + ":", 6 * 2, 3 * 7 + 40 * 2, 20);
		drawText(bodyFont, 0, "" + hitPercent + "%", 27 * 6, 3 * 7 + 40 * 2, 24);

		drawText(bodyFont, 0, getText(2, 41) + ":", 6 * 2, 3 * 7 + 40 * 3, 20);
		drawText(bodyFont, 0, "" + formatWithComma(roundScore), 27 * 6, 3 * 7 + 40 * 3, 24);

		drawText(bodyFont, 0, getText(2, 246) + ":", 6 * 2, 3 * 7 + 40 * 4, 20);
		drawText(bodyFont, 0, "" + formatWithComma(game8Best), 27 * 6, 3 * 7 + 40 * 4, 24);
	}

	private static void handleStageNext() throws Exception {
		if (wasPressed(49184)) {
			if (inGame) {
				beginLoading(25, 0);
				if (allPassed) {
					stageProgress = careerStageTable[careerStage * 4 + stagePart * 2 + 1];
					saveFlag = false;
					saveSection(4);
				} else {
					saveFlag = true;
				}
				changeScene(loadHudSet);
			} else {
				openDialog(20, new int[] { 7, 23, -1, 59, 2, 2 });
			}
		}
	}

	/**
	 * Each unlock fires at most once, because its key is removed as it is granted. unlockNoticePending flags
	 * that a new label is pending.
	 */
	private static void checkUnlocks() {
		switch (gameMode) {
		case 4:
			if (unlockCounter == 10 && isItemLocked(35)) {
				shopSelection = 248;
				unlockItem(35);
				unlockNoticePending = true;
				break;
			} else if (unlockCounter == 20 && isItemLocked(36)) {
				shopSelection = 249;
				unlockItem(36);
				unlockNoticePending = true;
				break;
			}
			// In mode 4 the counter wraps to 0 past 20, but only on ticks that granted nothing.
			if (unlockCounter > 20) {
				unlockCounter = 0;
			}
			break;

		case 5:
			if (difficulty == 1 && rating >= 5 && isItemLocked(45)) {
				shopSelection = 250;
				unlockItem(45);
				unlockNoticePending = true;
				break;
			}
			break;

		case 7:
			if (isItemLocked(39)) {
				shopSelection = 251;
				unlockItem(39);
				unlockNoticePending = true;
				break;
			}
			break;

		case 8:
			if (isItemLocked(42)) {
				shopSelection = 252;
				unlockItem(42);
				unlockNoticePending = true;
			}
			break;
		}
	}

	private static void updateCareerScreen() throws Exception {
		switch (careerScene) {
		case 0:
			updateAvatarChoice();
			break;

		case 2:
			break;

		case 3:
			break;

		case 4:
			tickLevelSelect();
			break;

		case 5:
			tickDialog();
			break;

		case 6:
			advanceChallenge();
			break;

		case 10:
			tickIntro();
			break;

		}
	}

	private static void drawCareerScreen() throws Exception {
		switch (careerScene) {
		case 0:
			drawAvatarChoice();
			break;

		case 2:
			break;

		case 3:
			break;

		case 4:
			drawLevelSelect();
			break;

		case 5:
			drawDialog();
			break;

		case 10:
			drawIntro();
			break;

		};
	}

	/**
	 * animateText is the inverse of noAnimation. The button row is built from the layer of the
	 * current characterIndex when highlighted, otherwise from the footer.
	 */
	private static void setTextMode(boolean useHighlight, boolean noAnimation) {
		GameScreen.useHighlight = useHighlight;
		animateText = !noAnimation;
		if (GameScreen.useHighlight) {
			buttonRow = new AnimationPlayer(backgroundLayers[characterIndex]);
		} else {
			buttonRow = new AnimationPlayer(footerLayer);
		}
	}

	/**
	 * Every entry resets the page index and the slide counter. Callers must fill menuText and call
	 * setTextMode before entering 5, because this reads menuText[0] and animateText.
	 */
	private static void changeScene(int targetState) {
		checkDone = false;
		refreshScreen = true;
		careerScene = targetState;
		dialogPage = 0;
		animDelay = 0;

		// careerScene is already set to targetState before the redirects below, so states 13 and 14
		// leave it holding a value that updateCareerScreen does not dispatch.
		if (targetState == 5) {
			statusText = menuText[dialogPage];
			initScreen(0);
			if (!animateText) {
				// Without text animation the counter starts at its limit, so tickDialog and
				// drawDialog skip the slide-in.
				animDelay = 2 * 10;
			}
		} else if (targetState == 13) {
			setState(6, 0, 0);
			return;
		} else if (targetState == 14) {
			showLoadFailure();
			return;
		} else if (targetState == 9) {

			menuText = new String[1];

			// The dialog text depends on whether Board still has stacks. With none left, the
			// dialog leads to scene 8 and offers 13 as the back target.
			if (Board.progress > 0) {
				setTextMode(true, false);
				menuText[0] = getText(2, 220 + careerStage);
				nextScene = 4;
				dialogFallback = -1;
				hardMode = false;
				bonus2 = false;
				if (careerStage == 5) {
					if (DeviceInfo.isTouchDevice()) {
						menuText = new String[2];
						menuText[0] = getText(2, 225);
						menuText[1] = getText(2, 226);
					}
					playDialog = true;
				}
			} else {
				setTextMode(false, false);
				menuText[0] = getText(2, 227);
				nextScene = 8;
				dialogFallback = 13;
			}

			changeScene(5);
			return;
		} else if (targetState == 1) {
			gameMode = 6;
			setGameState(1);
			beginLoading(7, 0);
			firstEntry = true;
			tutorialReturn = 2;
			return;
		} else if (targetState == 7) {
			gameMode = 6;
			setGameState(2);
			beginLoading(7, 0);
			tutorialReturn = 3;
			return;
		} else if (targetState == 11) {
			menuText = new String[1];
			String strings[] = new String[1];
			strings[0] = getText(2, 207 + careerStage);
			menuText[0] = formatMessage(getText(2, 200), strings);
			nextScene = 12;
			dialogFallback = -1;
			setTextMode(true, false);
			changeScene(5);
			return;
		} else if (targetState == 12) {
			menuText = new String[1];
			menuText[0] = getText(2, 201 + careerStage);
			nextScene = 8;
			dialogFallback = -1;
			setTextMode(false, false);
			changeScene(5);
			return;
		} else if (targetState == 4) {
			return;
		} else if (targetState == 2) {
			menuText = new String[1];
			menuText[0] = getText(2, 186);
			nextScene = 4;
			pendingDialog = true;
			dialogFallback = -1;
			// Only the first entry after the title animates the text. Later entries show it
			// immediately.
			if (firstEntry) {
				setTextMode(true, false);
			} else {
				setTextMode(true, true);
			}
			firstEntry = false;
			changeScene(5);
			saveSection(4);
			return;
		} else if (targetState == 10) {
			footerSprite.setAnimation(2, false);
			animDelay = 0;
		}
	}

	private static void drawBackdrop() {
		careerBackdrop.paintSpriteModules(screenGraphics, 0, 180, 320, 0, 0, 0);
	}

	private static void resetSelection() {
		characterIndex = 0;
		careerStage = 0;
		stageProgress = 0;
		stagePart = 0;
		unlockedStages = 1;
	}

	private static void resetStageSelection() {
		stageProgress = 0;
		stagePart = 0;
	}

	private static void updateAvatarChoice() throws Exception {
		// animDelay 0 marks the first tick in this scene and runs the one-time reset.
		if (animDelay == 0) {
			resetSelection();
			helpTextSprite.setAnimation(0, true);
			animDelay++;
		}

		// Both directions toggle between the two character buttons, 0 and 1.
		if (wasPressed(4112)) {
			characterIndex += 1;
			characterIndex %= 2;
		} else if (wasPressed(8256)) {
			characterIndex += 1;
			characterIndex %= 2;
		} else if (wasPressed(49184)) {
			saveSection(4);
			if (firstPlay) {
				// Saved progress with hardMode shows a two-page prompt whose back key leads to
				// scene 2 instead of 1.
				if (hardMode) {
					menuText = new String[2];
					String string[] = new String[1];
					string[0] = getText(2, 236 + characterIndex);
					menuText[0] = formatMessage(getText(2, 184), string);
					menuText[1] = getText(2, 185);

					nextScene = 1;
					dialogFallback = 2;
					setTextMode(true, false);
					changeScene(5);
					return;
				}

			}

			menuText = new String[1];
			String string[] = new String[1];
			string[0] = getText(2, 236 + characterIndex);
			menuText[0] = formatMessage(getText(2, 184), string);
			dialogFallback = -1;
			nextScene = 2;
			setTextMode(true, false);




			changeScene(5);
			return;
		}

		if (wasPressed(65536)) {
			setState(6, 0, popState());
		}
	}

	private static void drawAvatarChoice() throws Exception {
		drawBackdrop();

		fullscreen = false;
		resetButtonCount();
		setButton(0, 0, 0, 233, 111, 270);
		setButton(1, 1, 249, 233, 249, 270);
		// A touch selection overrides the key-driven characterIndex once per input.
		if (hasFocus() && inputPending) {
			characterIndex = getSelectedId();
			inputPending = false;
		}

		// The selected button is drawn with palette 1 and module 1, the other with palette 0 and
		// module 0.
		if (characterIndex == 0) {


			backgroundLayers[1].setPaletteIndex(1);
			backgroundLayers[1].paintSpriteModules(screenGraphics, 1, 360, 320, 0, 0, 0);
			backgroundLayers[0].setPaletteIndex(0);
			backgroundLayers[0].paintSpriteModules(screenGraphics, 0, 0, 320, 0, 0, 0);
		} else {


			backgroundLayers[0].setPaletteIndex(1);
			backgroundLayers[0].paintSpriteModules(screenGraphics, 1, 0, 320, 0, 0, 0);
			backgroundLayers[1].setPaletteIndex(0);
			backgroundLayers[1].paintSpriteModules(screenGraphics, 0, 360, 320, 0, 0, 0);
		}

		hudSprite.paintSpriteModules(screenGraphics, 0, 180, 320, 0, 0, 0);


		helpBackLayer.paintSpriteModules(screenGraphics, 0, 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(screenGraphics, 1, 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(screenGraphics, 13, 180, 320, 0, 0, 0);

		drawText(fontLarge, 0, getText(2, 238), 120, 9 * 5 + 10, 3);


		drawSoftKeyLabels(1, 2);

		if (fullscreen) {
			addKey(-5, 38, 37, 111, 270);
		}
		addKey(-5, 55, 349, 125, 22);
	}

	private static void updateLevelCursor() {
		moving = false;
		stageMapAnim.setAnimation(careerStage, true);
		// The hint animation is 2 on the first stage, 1 on the last and 3 in between. With
		// unlockedStages 1, stage 0 counts as the first.
		if (careerStage == 0) {
			helpTextSprite.setAnimation(2, true);
		} else if (careerStage == (unlockedStages - 1)) {
			helpTextSprite.setAnimation(1, true);
		} else {
			helpTextSprite.setAnimation(3, true);
		}
	}

	private static void tickLevelSelect() throws Exception {
		if (animDelay == 0) {
			updateLevelCursor();
			animDelay++;
		}

		if (cheatActive) {
			unlockedStages = 6;
		}

		if (pendingDialog) {
			menuText = new String[1];
			menuText[0] = getText(2, 187 + careerStage);
			nextScene = 4;
			dialogFallback = -1;
			pendingDialog = false;
			setTextMode(true, true);
			changeScene(5);
			checkDone = true;
			return;
		}

		// Input is ignored while the move animation plays. The cursor animation is rebuilt once it
		// finishes.
		if (moving && stageMapAnim.finished) {
			moving = false;
			updateLevelCursor();
		}

		if (!moving) {
			if (hasFocus() && inputPending) {
				careerStage = getSelectedId();
				moving = false;
				stageMapAnim.setAnimation(careerStage, true);
				updateLevelCursor();
				inputPending = false;
			}

			if (wasPressed(4112) && careerStage > 0) {
				moving = true;
				// Move animations: leftward from stage n is 11 + (n - 1) and rightward is 6 + n.
				// For example, n = 3 gives 13 left and 9 right.
				stageMapAnim.setAnimation(5 + 6 + (careerStage - 1), false);
				careerStage--;
			}

			if (wasPressed(8256) && careerStage < (unlockedStages - 1)) {
				moving = true;
				stageMapAnim.setAnimation(5 + 1 + careerStage, false);
				careerStage++;
			}

			if (wasPressed(49184)) {
				loadFooterLayer();
				resetStageSelection();

				// careerStage is captured around loadSaveSlot and written back so the chosen stage is
				// kept whatever the load sets.
				int lastStage = careerStage;
				if (careerStage == (unlockedStages - 1)) {
					loadSaveSlot(4);
				}
				careerStage = lastStage;
				saveSection(4);
				changeScene(10);
			}
		}

		if (wasPressed(65536)) {
			saveSection(4);
			setState(6, 0, 0);
		}
	}

	private static void drawLevelMap() throws Exception {
		drawBackdrop();

		int horizontal = 0, vertical = 0;

		resetButtonCount();

		for (int i = 0; i < unlockedStages; i++) {
			int x = stageMapLayer.getCellX(i, 0);
			int y = stageMapLayer.getCellY(i, 0);

			// Hit boxes for stages 2, 4 and 5 are shifted from the map cell position. Each box is
			// 105 by 100.
			if (i == 2) {
				x -= 15;
				y -= 80;
			} else if (i == 5) {
				x += 20;
				y -= 60;
			}

			if (i == 4) {
				y -= 55;
			}

			setButton(i, i, 180 + x, 320 + y, 21 * 5, 100);
		}

		for (int i = 0; i < unlockedStages; i++) {
			// When idle the selected stage is drawn by stageMapAnim, so its static module is
			// skipped.
			if (!moving && i == careerStage) {
				continue;
			}
			stageMapLayer.paintSpriteModules(screenGraphics, i, 180, 320, 0, 0, 0);
		}

		if (!moving) {
			stageMapAnim.drawAt(180, 320, 0, true);
		}
	}

	private static void drawLevelSelect() throws Exception {
		drawLevelMap();

		if ((careerStage != 0 || unlockedStages != 1) && moving) {
			stageMapAnim.drawAt(180, 320, 0, true);
		}


		helpBackLayer.paintSpriteModules(screenGraphics, 0, 180, 320, 0, 0, 0);
		hudSprite.paintSpriteModules(screenGraphics, 0, 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(screenGraphics, 3 + (careerStage % 2), 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(screenGraphics, 14, 180, 320, 0, 0, 0);
		drawText(fontLarge, 0, getText(2, 235), 120, 9 * 5 + 10, 3);
		drawText(fontLarge, 0, getText(2, 229 + careerStage), 180, 574, 3);

		if(!pendingDialog)
				{
					drawSoftKeyLabels(1, 2);
				}
	}

	private static void tickIntro() throws Exception {
		initKeys(100);
		addKey(-5, 0, 0, 360, 640);
		// Input waits 20 ticks for the slide-in to finish.
		if (animDelay < 2 * 10) {
			animDelay++;
			return;
		}

		if (wasPressed(49184)) {
			// The last unlocked stage shows a story dialog before play starts.
			if (careerStage < (unlockedStages - 1)) {
				changeScene(6);
			} else {
				menuText = new String[1];
				menuText[0] = getText(2, 214 + careerStage);
				nextScene = 6;
				dialogFallback = -1;
				setTextMode(false, true);
				changeScene(5);
			}
		}

		if (wasPressed(65536)) {
			changeScene(4);
		}
	}

	private static void drawIntro() throws Exception {
		drawBackdrop();

		if (animDelay >= 2 * 10) {
			stageMapLayer.paintSpriteModules(screenGraphics, careerStage, 180, 320, 0, 0, 0);
			background2.paintSprite(screenGraphics, 20 * 2, 180, 320, 0);
		}
		background2.paintSprite(screenGraphics, 14 * 2, 180, 320, 0);
		drawText(fontLarge, 0, getText(2, 229 + careerStage), 118, 55, 16 | 1);

		if(animDelay<2*10)
					{
						footerSprite.setPosition(360 + 8 * (2 * 10 - animDelay), 196);
					}
						else
							{
								footerSprite.setPosition(360, 196);
							}

		footerSprite.draw(false);

		if (animDelay >= 2 * 10) {
			drawText(bodyFont, 0, getText(2, 207 + careerStage), 18, 135, 20);

			drawText(bodyFont, 0, getText(2, 229 + careerStage), 18, 149, 20);

			drawText(bodyFont, 0, getText(2, 25), 18, 163, 20);



			helpBackLayer.paintSpriteModules(screenGraphics, 16 + careerStage, 180, 320, 0, 0, 0);

			drawSoftKeyLabels(-1, 2);

			addKey(-5, 0, 0, 360, 640);

			// blink the prompt once per two seconds
			if (System.currentTimeMillis() % 2000L > 1000L) {
				drawText(fontLarge, 1, getText(1, 60), 180, 20, 3);
			}
		}
	}

	private static boolean isLastText() {
		// This is also true for a one-element or empty menuText.
		if (dialogPage >= menuText.length - 1) {
			return true;
		}
		return false;
	}

	private static void tickDialog() throws Exception {
		if (animDelay < 2 * 10) {
			animDelay++;
			return;
		}
		scrollText();

		if (wasPressed(49184)) {
			if (!isLastText()) {
				dialogPage++;
				statusText = menuText[dialogPage];
				initScreen(0);
			} else {
				// Scene 8 bypasses changeScene and starts scene 7 directly, with gameMode 4 and
				// HUD set 9.
				if (nextScene == 8) {
					difficulty = 0;
					gameMode = 4;
					beginLoading(7, 0);
					loadHudSet = 9;
					return;
				}
				// playDialog opens the touch menu on touch devices and state 13 otherwise. It is
				// cleared so that this happens once.
				if (playDialog) {
					if (DeviceInfo.isTouchDevice()) {
						changeScene(14);
					} else {
						changeScene(13);
					}
					playDialog = false;
				} else {
					changeScene(nextScene);
				}
			}
		} else if (dialogFallback != -1 && wasPressed(65536) && isLastText()) {
			changeScene(dialogFallback);
		}
	}

	private static void drawDialog() throws Exception {
		if (checkDone) {
			drawLevelMap();
		} else {
			drawBackdrop();
		}
		if (animDelay < 2 * 10) {
			// Slide-in offset: x = 360 + 8 * (20 - animDelay), so animDelay 0 gives 520, 10 gives
			// 440 and 20 gives the resting 360.
			buttonRow.setPosition(360 + 8 * (2 * 10 - animDelay), 196);
		} else {
			buttonRow.setPosition(360, 196);
		}
		drawMenuPanel(0);
		short[] wrappedLines = counterFont.wrapText(statusText, textWidth);
		// The soft keys switch only on the last message, and only once the current 5-line page
		// reaches the wrapped line count in wrappedLines[0].
		if (isLastText() && !textReveal && (textPage + 1) * 5 >= wrappedLines[0]) {
			if (dialogFallback == -1) {
				drawSoftKeyLabels(-1, -1);
			} else {
				drawSoftKeyLabels(9, 10);
				skipRender = false;
			}
		} else {
			drawSoftKeyLabels(11, -1);
		}

		// skipRender is cleared only on frames that show the two fallback soft keys. The
		// full-screen tap area is left out on those frames, and the flag is set again for the next
		// frame.
		if (skipRender) {
			addKey(-5, 0, 0, 360, 640);
		}
		skipRender = true;
	}

	private static void startStageFromData() {
		// The stage type from the same four-entry block chooses gameMode, difficulty and the
		// scene. Types outside 1 to 9 change nothing.
		switch (careerStageTable[careerStage * 4 + stagePart * 2]) {
		case 1:
			gameMode = 0;
			difficulty = 0;
			beginLoading(7, 0);
			break;

		case 2:
			gameMode = 0;
			difficulty = 1;
			beginLoading(7, 0);
			break;

		case 3:
			gameMode = 0;
			difficulty = 4;
			beginLoading(7, 0);
			break;

		case 4:
			gameMode = 5;
			difficulty = 0;
			beginLoading(7, 0);
			break;

		case 5:
			gameMode = 5;
			difficulty = 1;
			beginLoading(7, 0);
			break;

		case 6:
			gameMode = 3;
			difficulty = 0;
			beginLoading(7, 0);
			break;

		case 7:
			difficulty = 0;
			gameMode = 7;
			beginLoading(22, 0);
			break;

		case 8:
			difficulty = 1;
			gameMode = 7;
			beginLoading(22, 0);
			break;

		case 9:
			// Type 9 takes its difficulty from the paired count entry: 3 gives 0 and any other
			// value gives 1.
			if (careerStageTable[careerStage * 4 + stagePart * 2 + 1] == 3) {
				difficulty = 0;
			} else {
				difficulty = 1;
			}
			inGame = true;
			gameMode = 8;
			beginLoading(22, 0);
		}

	}

	private static void advanceChallenge() throws Exception
	{
		// The checks run in a fixed order: intro message, rounds until the target is reached,
		// second stage, next screen while careerStage < unlockedStages - 1, then win message or screen 11.
		// Each branch returns, so exactly one step happens per call.
		if( challengeIntro == true )
		{
			menuText = new String[1];
			menuText[0] = getText(2, 213);
			nextScene = 6;
			dialogFallback = 13;
			setTextMode(false, false);
			changeScene(5);
			challengeIntro = false;
			return;
		}
		
		// careerStageTable holds four ints per careerStage value, a pair for each of the two stagePart
		// stages, and the +1 entry is the round target. For example, careerStage 1 and stagePart 1
		// read index 4+2+1 = 7.
		if( stageProgress < careerStageTable[4*careerStage + 2*stagePart + 1] )
		{
			startStageFromData();
			loadHudSet = 6;
			return;
		}
		
		// The second stage is entered only when its first entry (4*careerStage + 2) is not -1, and only
		// once, because stagePart stops at 1.
		if( stagePart < 1 && careerStageTable[4*careerStage + 2] != -1 )
		{
			stagePart++;
			stageProgress = 0;
			menuText = new String[1];
			menuText[0] = getText(2, 194 + careerStage);
			nextScene = 6;
			dialogFallback = -1;
			setTextMode(true, false);
			changeScene(5);
			return;
		}
		
		if( careerStage < unlockedStages - 1 )
		{
			changeScene(12);
			return;
		}
		
		if( bonus2 == true )
		{
			menuText = new String[1];
			menuText[0] = getText(2, 199);
			nextScene = 7;
			dialogFallback = 11;
			setTextMode(true, false);
			changeScene(5);
			return;
		}
		
		changeScene(11);
	}

	/**
	 * Any exception from stopAll is swallowed.
	 */
	private static void stopAllSounds()
	{
		try
		{
			SoundManager.stopAll();
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	private static void playTrack(int track) throws Exception
	{
		startTrack(track);
	}

	private static void startTrack(int track) throws Exception
	{
		// -1 means no track.
		if( track == -1 )
			return;
		
		// already playing on channel 0
		if( SoundManager.isPlaying(0) == true && currentTrack == track )
			return;
		
		SoundManager.stopChannel(0);
		// The remembered track is released before switching.
		SoundManager.releaseSample(currentTrack);
		
		// a forced track does not replace the remembered one
		if( keepTrack == true )
			keepTrack = false;
		else
			currentTrack = track;
		
		SoundManager.queuePrepare(0, track, 0);
		SoundManager.loadSample(track);
		SoundManager.queueStart(0, track, 1, 100, 0);
	}

	private static void forceTrack(int track) throws Exception
	{
		keepTrack = true;
		startTrack(track);
	}

	private static boolean isMenuOpen()
	{
		// True for screen 28 unless it was opened from state 16.
		if( screenId == 28 && parentState != 16 )
			return true;
		
		return false;
	}

	private static void openAppearanceSettings()
	{
		cursor = 0;
		setScene( 28 );
		
		pendingLayerSet = -1;
		redrawFlag = false;
		
		byte[] settings = new byte[3];

		// When no settings are stored, only entries still at -1 get defaults.
		if( loadGameSettings( settings ) == null )
		{
			if( inGame == false && themeChoices[2] == -1 )
			{
				if(isStandardSet() == true)
					themeChoices[2] = 2;
				else
					themeChoices[2] = 0;
			}
			if( themeChoices[1] == -1 )
			{
				if( isStandardSet() == true && inGame == false )
					themeChoices[1] = 5;
				else
					themeChoices[1] = 0;
			}
		}
		else
		{
			themeChoices[0] = settings[0];
			themeChoices[1] = settings[1];
			themeChoices[2] = settings[2];
		}
		// savedThemeChoices is the snapshot restored on cancel. While inGame, slot 2 holds careerStage
		// instead of themeChoices[2].
		savedThemeChoices[0] = themeChoices[0];
		savedThemeChoices[1] = themeChoices[1];
		
		if( inGame == true )
			savedThemeChoices[2] = careerStage;
		else
			savedThemeChoices[2] = themeChoices[2];
	}

	private static void revertSettings() throws Exception
	{
		themeChoices[0] = savedThemeChoices[0];
		themeChoices[1] = savedThemeChoices[1];
		themeChoices[2] = savedThemeChoices[2];
	}

	private static void updateSettingsMenu() throws Exception
	{
		// Updates are skipped while a redraw is pending. drawSettingsMenu paints a single frame
		// and clears the flag, and the next update performs the load queued in pendingLayerSet.
		if( redrawFlag == true )
			return;
		
		if( pendingLayerSet != -1 )
			redrawFlag = true;
		
		// pendingLayerSet 5 is a sentinel for "leave the menu after loading". It cannot collide with
		// cursor values, which stay at 0..2.
		if( pendingLayerSet == 5 )
		{
			loadLayerSet(cursor);
			pendingLayerSet = -1;
			
			if(parentState == 16 )
			{
				setState(16, 5, popState());
			}
			else
			{
				clearBoardLayers();
				setState(6, 0, popState());
			}
			return;
		}
		else if( pendingLayerSet != -1 )
		{
			loadLayerSet( pendingLayerSet );
			pendingLayerSet = -1;
			return;
		}
		
		// cancel: restore the previous values
		if( wasPressed(65536) == true )
		{
			revertSettings();
			
			// Cancel does not leave at once. It first reloads the sprite set for the cursor row on
			// the next update, then exits.
			pendingLayerSet = 5;
			redrawFlag = true;
			return;
		}
				
		// confirm: leave the menu and store the values
		if(wasPressed(49184) == true)
		{
			forceTrack( 21 );
			
			if(parentState == 16)
			{
				setState(16, 5, popState());
				syncScreenButtons();
			}
			else
			{
				clearBoardLayers();
				setState(6, 0, popState());
			}
			
			saveGameSettings( saveBuffer );
			return;
		}
		
		int count = 3;
		
		// With a save present, only two rows are shown and the third value cannot be edited.
		if(inGame == true)
			count = 2;
		
		if( hasFocus() == true && inputPending == true )
		{
			cursor = getSelectedId();
			inputPending = false;
		}
		
		if( wasPressed(1028) == true )
		{
			cursor--;
			if(cursor < 0)
				cursor = count - 1;
		}
		if( wasPressed(2304) == true )
		{
			cursor++;
			if(cursor > count - 1)
				cursor = 0;
		}
		
		if( wasPressed(4112) == true )
		{
			// Values wrap within 0..5 and are shown as 1..6.
			themeChoices[cursor]--;
			if(themeChoices[cursor] < 0)
				themeChoices[cursor] = 5;
			
			pendingLayerSet = cursor;
			redrawFlag = true;
			
			// saveBuffer mirrors themeChoices after each change, and confirm saves saveBuffer.
			saveBuffer[0] = (byte)themeChoices[0];
			saveBuffer[1] = (byte)themeChoices[1];
			saveBuffer[2] = (byte)themeChoices[2];
		}
		
		if( wasPressed(8256) == true )
		{
			themeChoices[cursor]++;
			if(themeChoices[cursor] > 5)
				themeChoices[cursor] = 0;
			
			pendingLayerSet = cursor;
			redrawFlag = true;
			
			saveBuffer[0] = (byte)themeChoices[0];
			saveBuffer[1] = (byte)themeChoices[1];
			saveBuffer[2] = (byte)themeChoices[2];
		}
	}

	private static void drawSettingsMenu() throws Exception
	{
		// This is a one-frame placeholder shown before updateSettingsMenu does the queued load.
		if( redrawFlag == true )
		{
			buttonSprite.paintSprite(screenGraphics, 39, 180, 284, 0);
			redrawFlag = false;
			return;
		}
		
		drawScene(false);
		
		background2.paintSprite(screenGraphics, 43, 180, 320, 0);
		
		int initY;
		String[] labels;
		
		// Rows are 60 px apart. Two rows start at y 197 and three at 185.
		if(inGame == true)
		{
			labels = new String[2];
			initY = 197;
		}
		else
		{
			labels = new String[3];
			initY = 185;
			labels[2] = getText(2, 20);
		}
		labels[0] = getText(2, 22);
		labels[1] = getText(2, 21);
		
		arrowSprite.setPaletteIndex(0);
		
		for(int row = 0; row < labels.length; row++)
		{
			if(row == cursor)
			{
				arrowSprite.paintSprite(screenGraphics, 6, 	180, initY + row*60, 0);
			}
			
			drawText(bodyFont, 0, labels[row], 17, 	initY + row*60, 6);
			
			arrowSprite.paintSprite(screenGraphics, 13, 	300, initY + row*60, 0);
			
			drawText(bodyFont, 0, "" + (themeChoices[row] + 1), 	300, 	initY + row*60, 3);
		}
		
		resetButtonCount();
		
		// The soft keys start the frame's key zones, so the -3 and -4 keys below are kept.
		drawSoftKeyLabels(1, 2);
		
		for(int row = 0; row < labels.length; row++)
		{
			setButton(row, row, 15, initY + row * 60 - 12, 220, 23);
			
			if(row == cursor)
			{
				// The -3 and -4 keys are placed only beside the row under the cursor.
				addKey(-3, 240, initY + row * 60 - 24, 45, 55);
				addKey(-4, 318, initY + row * 60 - 24, 45, 55);
			}
		}
		
		focusChanged = true;
	}

	private static void startGame(int mode) throws Exception
	{
		hardestLevel = false;
		clearedLines = 0;
		
		boardCursor.finished = true;
		
		setGameMode(mode);
		
		resetCursor();
		
		board = new Board();
		
		elapsedMillis = 0L;
		bestScore = 0;
		fontOffset = 0;
		undoState = 0;
		
		timerActive = true;
		modeFinished = false;
		
		if( mode == 0 )
		{
			boardSaveEnabled = true;
			
			if(continueFlag == true)
			{
				loadSaveSlot( 2 );
				
				if(difficulty == 4)
					hardestLevel = true;
				
				setScene(8);
				dispatchEvent(4);
			}
			else
			{
				puzzleIndex = randomBetween(0, puzzleCounts[difficulty]);
				puzzleVariant = randomBetween(0, variantCount);
				
				puzzleNumber = 0;
				fontOffset = 0;
				
				for(int level = 0; level < difficulty; level++)
				{
					// Puzzle numbers are global: all variants of every easier difficulty come
					// first, then puzzleIndex*variantCount + variant. For example, variantCount 4,
					// puzzleCounts[0] 10, difficulty 1, index 3, variant 2 gives 40 + 12 + 2 = 54.
					puzzleNumber += variantCount * puzzleCounts[level];
				}
				// Difficulty 4 has no variants, so only the index is added.
				if(difficulty == 4)
				{
					hardestLevel = true;
					puzzleNumber += puzzleIndex;
				}
				else
				{
					puzzleNumber += puzzleIndex * variantCount;
					puzzleNumber += puzzleVariant;
				}
				
				openResourcePack("/6");
				
				byte[] file = readRecord(1 + difficulty);
				byte[] puzzle = new byte[162];
				
				// Each puzzle is a 162-byte record in entry 1 + difficulty of "/6".
				System.arraycopy(file, (162)*puzzleIndex, puzzle, 0, (162));
				
				board.load( puzzle );
				
				closeResource();
								
				if(inGame == true)
				{
					board.leaveEmpty( 12 );
					
					setScene(8);
				}
				else
				{
					openDialog( 20, new int[] {0, -1, 8, 23, 0, 2} );
				}
				
				coins = 40;
				
				mistakes = 0;
				hintsUsed = 0;
				
				dispatchEvent(9);
			}
			
			game7Best = 0;
			
			startTrack(3);
		}
		else if(mode == 1)
		{
			timerActive = false;
			if(darkMode == true)
			{
				setScene(8);
			}
			else
			{
				openDialog(20, new int[] {8, -1, 8, 60, 0, 2});
			}
			
			dispatchEvent(4);
			
			startTrack(3);
		}
		else if(mode == 2)
		{
			if(subMode == 0)
			{
				timerActive = false;
				openDialog(20, new int[] {11, -1, 8, 73, 0, 2});
				
				dispatchEvent(4);
			}
			else if(subMode == 1)
			{								
				mistakes = 0;
				hintsUsed = 0;
				
				fontOffset = 0;
				coins = 40;
				
				board.load( levelData[selectedSlot] );
				
				openDialog(20, new int[] {11, -1, 8, 74, 0, 2});
				
				dispatchEvent(9);
			}
			
			startTrack(3);
		}
		else if(mode == 3)
		{
			puzzleIndex = 0;
			levelNumber = 1;
			levelTotal = levelCounts[1][levelIndex[1]];
			
			byte[] row, entry;
			int i;
			
			// Three pools of 50 map records of 243 bytes each, read from entries 0..2 of "/7".
			// mapSize must be at least 243 or the copies throw.
			mapData = new byte[3][50][mapSize];
			
			lowTimeTicks = 0;
			baseMoveCount = 0;
			
			// difficulty is reassigned here from levelCounts, and it selects which pool the board
			// starts from.
			difficulty = levelCounts[0][levelIndex[0]];
			
			progressMarkerY = 0;
			solvedCount = 0;
			fontOffset = 0;
			mistakes = 0;
			hintsUsed = 0;
			timeUsed = 0L;
			cellTotal = 0;
			
			openResourcePack("/7");
			row = new byte[243];
			
			entry = readRecord(0);
			
			for(i = 0; i < 50; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, mapData[0][i], 0, (243));
			}
			shuffleRows(mapData[0]);
			
			entry = readRecord(1);
			
			for(i = 0; i < 50; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, mapData[1][i], 0, (243));
			}
			shuffleRows(mapData[1]);
			
			entry = readRecord(2);
			
			for(i = 0; i < 50; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, mapData[2][i], 0, (243));
			}
			shuffleRows(mapData[2]);
			
			board.setRows( mapData[difficulty][0] );
			
			closeResource();
			
			openDialog(20, new int[] {15, -1, 8, 24, 0, 2});
			
			coins = 40;
			
			// The table value is in seconds and is converted to milliseconds.
			elapsedMillis = levelCounts[2][levelIndex[2]]*1000;
			
			if(inGame == true)
			{
				levelTotal = careerStageTable[4*careerStage + 2*stagePart + 1];
				// 0xea60 is 60000 ms.
				elapsedMillis = 0x0000ea60;
			}
			
			dispatchEvent(9);
			
			startTrack(3);
		}
		else if(mode == 4)
		{
			timerActive = false;
			puzzleIndex = puzzleIndex = randomBetween(0, puzzleCounts[difficulty]);
			baseMoveCount = 0;
			totalCells = 0;
			remainingCells = 0;
			earnedCoins = 0;
			drillBonus = 0;
			
			statPlayed = 1;
			
			openResourcePack("/6");
			
			byte[] file = readRecord(1+difficulty);
			byte[] puzzle = new byte[162];
			
			System.arraycopy(file, (162)*puzzleIndex, puzzle, 0, (162));
			
			board.load( puzzle );
			
			closeResource();
			
			if(inGame == true)
				board.leaveEmpty( 12 );

			coins = 40;
			
			setScene(8);
			
			setTurnPhase(0);
			
			dispatchEvent(9);
			
			startTrack(4);
		}
		else if(mode == 5)
		{
			levelNumber = 1;
			levelTotal = (speedPuzzleCounts[difficulty]);
			
			boardsSolved = 0;
			answersGiven = 0;
			coinsSpent = 0;
			completionPercent = 0;
			baseMoveCount = 0;
			
			elapsedMillis = 60000L;
			
			// The time scales with the round target: 15 s per round. For example, a target of 4
			// gives 60000 ms.
			if(inGame == true)
				elapsedMillis = 15000 * careerStageTable[4*careerStage + 2*stagePart + 1];
			
			maxTime = elapsedMillis;
			boardStartTime = elapsedMillis;
			bestBoardTime = -1L;
			
			timerActive = true;
			firstLevel = true;
			
			lowTimeTicks = 0;
			
			// The array size and the loop bound both come from speedPuzzleCounts[difficulty], so
			// every row is filled before shuffling.
			levelMaps = new byte[speedPuzzleCounts[difficulty]][mapSize];
			
			openResourcePack("/8");
			
			byte[] entry = readRecord(difficulty);
			byte[] row = new byte[243];
			
			for(int i = 0; i < levelTotal; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, levelMaps[i], 0, (243));
			}
			shuffleRows(levelMaps);
			
			board.setRows( levelMaps[0] );
			
			selectFirstEmpty();
			
			closeResource();
			
			setScene(8);
			
			dispatchEvent(9);
			
			startTrack(3);
		}
		else if(mode == 6)
		{
			timerActive = false;
			
			confirmLocked = false;
			
			openResourcePack("/6");
			
			byte[] file = readRecord(0);
			
			// Keeps a separate copy of the loaded level bytes before they are passed to the board.
			levelBytes = new byte[file.length];
			
			for(int i = 0; i < levelBytes.length; i++)
				levelBytes[i] = file[i];
			
			board.load(file);
			
			closeResource();
			
			setScene(8);
			
			dispatchEvent(50);
			
			resetStep();
			
			startTrack(3);
		}
	}

	private static void updateSudokuGame() throws Exception
	{
		if( touchLocked == false )
			initKeys( 0xc8);
		
		if( hasFocus() == true && inputPending == true && popupActive == false )
		{
			// map the selected button id to a cell of the 9x9 board
			int selected;
			
			// Button ids are row*9 + col. For example, 40 gives column 4, row 4. Ids outside 0..80
			// leave the cursor unchanged.
			if( (selected = getSelectedId()) >= 0 && selected < 9 )
			{
				cursorCellX = selected;
				cursorCellY = 0;
			}
			else if( selected >= 9 && selected < 18 )
			{
				cursorCellX = selected - 9;
				cursorCellY = 1;
			}
			else if( selected >= 18 && selected < 27 )
			{
				cursorCellX = selected - 18;
				cursorCellY = 2;
			}
			else if( selected >= 27 && selected < 36 )
			{
				cursorCellX = selected - 27;
				cursorCellY = 3;
			}
			else if( selected >= 36 && selected < 45 )
			{
				cursorCellX = selected - 36;
				cursorCellY = 4;
			}
			else if( selected >= 45 && selected < 54 )
			{
				cursorCellX = selected - 45;
				cursorCellY = 5;
			}
			else if( selected >= 54 && selected < 63 )
			{
				cursorCellX = selected - 54;
				cursorCellY = 6;
			}
			else if( selected >= 63 && selected < 72 )
			{
				cursorCellX = selected - 63;
				cursorCellY = 7;
			}
			else if( selected >= 72 && selected < 81 )
			{
				cursorCellX = selected - 72;
				cursorCellY = 8;
			}
		
			inputPending = false;
		}
		
		if( wasPressed( 32768 ) == true && canPause() == true )
		{
			// returnScreenId receives screenId before the pause menu opens.
			returnScreenId = screenId;
			
			bgAnim.setAnimation(0, false);
			
			forceTrack( 22 );
			
			pressedKeyCode = -6;
			
			resetGame();
			return;
		}
		
		// undo the last move
		if(wasPressed( 65536 ) && gameMode != 4 && gameMode != 3 && gameMode != 5 && undoState != 0 && (subState == 4 || subState == 1))
		{
			dispatchEvent( 4 );
			
			cursorCellX = undoCol;
			cursorCellY = undoRow;
			
			int previousUndoState = undoState;
			short[] values = new short[4];
			
			for(int i = 0; i < 4; i++)
			{
				values[i] = undoNotes[i];
				undoNotes[i] = board.getNoteValue(cursorCellX, cursorCellY, i);
			}
			
			int previousState = undoCellState;
			undoCellState = board.getValue(cursorCellX, cursorCellY);
			
			undoState = 1;
			
			for(int i = 0; i < 4; i++)
			{
				board.setNoteValue(undoCol, undoRow, i, values[i]);
			}
			
			// State 0 means the stored cell was empty, so it is cleared rather than re-marked.
			if(previousState == 0)
			{
				board.setValue(undoCol, undoRow, 0);
				board.clearMarks(undoCol, undoRow);
				board.recount();
			}
			else
			{
				Board.setPaused(true);
				board.setValue(undoCol, undoRow, previousState);
				board.markEntered(undoCol, undoRow);
				board.unmarkRevealed(undoCol, undoRow);
				Board.setPaused(false);
				
				board.markCompletedUnits(undoCol, undoRow);
				board.recount();
				
				dispatchEvent(2);
			}
			
			// undoState alternates between 1 and 2 on each undo. It is never cleared here, so undo
			// stays available.
			if(previousUndoState == 1)
			{
				undoState = 2;
			}
			
			return;
		}

		// Counts frames played with under 15 seconds left in phases 3 and 5.
		if( (gameMode == 3 || gameMode == 5) && (elapsedMillis / 1000L) < 15L )
		{
			lowTimeTicks++;
		}
		
		runStateTransition();

		// Set before the dispatch below, so the new substate runs in the same frame.
		if(isTurnTimeout())
		{
			dispatchEvent( 32 );
		}
		
		if(subState == 9)
		{
			updateBoardIntro();
		}
		else if(subState == 4)
		{
			updateBoardInput();
		}
		else if(subState == 3)
		{
			handleCellSelect();
		}
		else if(subState == 0)
		{
			updateSelection();
		}
		else if(subState == 18)
		{
			updateTappedCell();
		}
		else if(subState == 2)
		{
			updateEndSequence();
		}
		else if(subState == 1)
		{
			cycleSelector();
		}
		else if(subState == 5)
		{
			updateHintText();
		}
		else if(subState == 6)
		{
			updateCellReveal();
		}
		else if(subState == 7)
		{
			updateRevealAnimation();
		}
		else if(subState == 8)
		{
			updatePuzzleEnd();
		}
		else if(subState == 10)
		{
			updateCursorGlide();
		}
		else if(subState == 11)
		{
			updateRoundEnd();
		}
		else if(subState == 13)
		{
			updateAnimationSequence();
		}
		else if(subState == 14)
		{
			updateSpeedInput();
		}
		else if(subState == 15)
		{
			applyPenalty();
		}
		else if(subState == 12)
		{
			loadLevelStep();
		}
		else if(subState == 30)
		{
			updateCpuMove();
		}
		else if(subState == 31)
		{
			updateCpuTurn();
		}
		else if(subState == 32)
		{
			updateTurnTimeout();
		}
		else if(subState == 50)
		{
			processInput();
		}
		else if(subState == 16)
		{
			updateResultPage();
		}
		else if(subState == 33)
		{
			updateProgressMarker();
		}
		else if(subState == 17)
		{
			checkSkipKey();
		}
	}

	private static void drawScene(boolean withOverlays) throws Exception
	{
		drawPuzzleBase();
		
		drawStatusText();
		
		drawBoardLayer();
		
		renderScreen();
		
		if(isMenuOpen() == false)
			drawNumberCounts();
		
		drawNumberPad();
		
		drawLayers(board);
		
		if(pointerDown == true && isDigitKey() == true)
		{
			resetButtonCount();

			saveFlag = false;
		}
		
		// After a pointer press on a digit key, cell buttons are withheld until cellTapCooldown runs
		// out. The timer is reset to 25 each time it expires.
		if(saveFlag == false)
		{
			if(cellTapCooldown > 0)
				cellTapCooldown--;
			else
			{
				saveFlag = true;
				cellTapCooldown = 25;
			}
		}
		
		if(screenId == 8)
		{
			if(subState == 34)
			{
				drawPopup();
			}
		}
		
		if(withOverlays == true)
		{
			drawOverlays();
		}
		
		int originX = columnPixelX( 0 );
		int originY = rowPixelY(0);
		
		if( screenId == 16 )
		{
			resetButtonCount();
		}
		
		// one touch button per 34x34 board cell
		if( saveFlag == true && screenId != 16 && screenId != 27 && screenId != 28 )
		{
			if( popupActive == false && ( gameMode == 3 || gameMode == 5 ) )
			{
				// In phase 5, all buttons are removed. In phase 3, only open cells get buttons,
				// and none in subState 0.
				if( gameMode == 5 )
				{
					resetButtonCount();
					return;
				}
				
				resetButtonCount();
				
				int buttonIndex = 0;
				int cellIndex = 0;
				
				for(int row = 0; row < 9; row++)
				{
					for(int col = 0; col < 9; col++)
					{
						if( board.isOpen(col, row) == true )
						{
							if( subState != 0 )
							{
								// The button id is cellIndex (row*9 + col), not buttonIndex, so
								// skipped cells leave gaps in ids and updateGame can decode the
								// cell. For example, col 2 spans originX - 14 + 68 for 34 pixels.
								setButton(buttonIndex + 0, cellIndex + 0, 
										originX - 14 + col * 34,
										originY - 14 + row * 34,
										34, 34);
								buttonIndex++;
							}
						}
						
						cellIndex++;
					}
				}
			}
			else
			{
				if(gameMode == 4)
				{
					if(isPlayerTurn() == false)
					{
						resetButtonCount();
						return;
					}
				}
				
				// Phase 6 exposes a single button over the first cell.
				if(gameMode == 6)
				{
					resetButtonCount();
					setButton(0, 0,
							originX - 14,
							originY - 14,
							34, 34);

					return;
				}

				if(touchLocked == false)
				{
					if(popupActive == false)
					{
						if(subState != 50)
							if(subState != 5)
							{
								resetButtonCount();
							
								int buttonIndex = 0;
								int cellIndex = 0;
								
								for(int row = 0; row < 9; row++)
								{
									for(int col = 0; col < 9; col++)
									{
										// In subState 1, only the cursor cell gets a button.
										// cellIndex still advances for every cell, so the button
										// id stays row*9 + col.
										if( subState != 1 || subState == 1 && col == cursorCellX && row == cursorCellY )
										{
											setButton(buttonIndex + 0, cellIndex + 0, 
													originX - 14 + col * 34,
													originY - 14 + row * 34,
													34, 34);
											buttonIndex++;
										}
										cellIndex++;
									}
								}
							}
					}
				}
			}
		}
	}

	private static boolean canPause() throws Exception
	{
		// Pausing is allowed in every substate except those listed.
		if(subState != 8)
		if(subState != 9)
		if(subState != 11)
		if(subState != 13)
		if(subState != 16)
		if(subState != 17)
		if(subState != 34)
			return true;

		return false;
	}

	private static void shuffleRows(byte[][] rows) throws Exception
	{
		byte[] swap;
		
		// Swaps row references only, so the byte arrays are reordered, not copied.
		for(int i = 0; i < rows.length; i++)
		{
			int other = randomBetween(0, rows.length);
			swap = rows[other];
			rows[other] = rows[i];
			rows[i] = swap;
		}
	}

	/**
	 * Returns the first of the five items equal to 0, or -1 when none is.
	 */
	private static int firstEmptySlot() 
	{
		for(int i = 0; i < 5; i++)
			if( enabledItems[i] == 0 )
				return i;
		
		return -1;
	}

	private static void checkSolveHold() throws Exception
	{
		if(isHeld( 1 ) == true)
		{
			holdTicks++;
			// The key must be held for 50 consecutive ticks, and any tick without it resets the
			// count. The counter also resets after the action fires, so each completed hold
			// triggers it once.
			if( holdTicks < 0x00000032 )
				return;
			
			// Only gameMode 0 (classic) counts toward classicWins and unlockCounter.
			if(gameMode == 0)
			{
				classicWins[difficulty]++;
				
				unlockCounter++;
			}
			
			board.fillSolution();
			Board.progress = 3;
			
			stopAllSounds();
			playTrack( 1 );
			dispatchEvent( 8 );
		}
		holdTicks = 0;
	}

	private static void checkLoseHold() throws Exception
	{
		if(isHeld( 262144 ) == true)
		{
			loseHoldTicks++;
			// Same 50-tick hold rule as checkSolveHold.
			if( loseHoldTicks < 0x00000032 )
				return;
			
			board.fillSolution();
			Board.progress = -1;
			dispatchEvent( 8 );
		}
		loseHoldTicks = 0;
	}

	private static boolean isBoardInputState()
	{
		// True only for substates 4, 1, 3 and 18.
		if(subState != 4)
		if(subState != 1)
		if(subState != 3)
		if(subState != 18)
			return false;
		
		return true;
	}

    private static void drawMenuPanel(int panelType) {
        int textShift = 0;
        if (screenId != 20) resetButtonCount();
        if (subState != 5) addKey(Canvas.KEY_NUM5, 0, 0, 360, 560);
        if (panelType == 1) {
            int buttonShift = 162;
            if (actionValue == 95 || actionValue == 109 || actionValue == 105 || actionValue == 157 || actionValue == 158) {
                textX = 101;
                textY = 57;
                background2.paintSprite(screenGraphics, 46, 180, 320, 0);
                buttonShift = -158;
            } else if (cursorCellY > 4 || actionValue == 150 || actionValue == 136 || actionValue == 123 || actionValue == 124 || actionValue == 127) {
                textShift = 100;
                buttonShift = -22;
                clearButtons();
                background2.paintSprite(screenGraphics, 48, 180, 320, 0);
            } else {
                background2.paintSprite(screenGraphics, 49, 180, 320, 0);
            }
            // For the -158 case, the y is textY + 117 (57 + 117 = 174) unless on screen 23, where
            // the first formula gives textY + 198.
            if (screenId == 23 || buttonShift >= -60) {
                buttonRow.drawAt(380, (textY - textShift - 0) + 40 - buttonShift, 0, textReveal);
            } else {
                buttonRow.drawAt(380, (textY - textShift - 0 - 13 - -158) - 28, 0, textReveal);
            }
        } else if (panelType == 0) {
            // Until animDelay reaches 20, only the button row is drawn and the text is skipped.
            if (animDelay < 20) {
                buttonRow.draw(false);
                return;
            }
            hudSprite.paintSpriteModules(screenGraphics, 2, 180, 320, 0, 0, 0);
            buttonRow.draw(textReveal);
            // panelAnimStarted makes the animation of buttonSprites[0] restart only on the first frame
            // it is shown.
            if (!panelAnimStarted) {
                buttonSprites[0].setAnimation(0, true);
                panelAnimStarted = true;
            }
            buttonSprites[0].drawAt(65, 135, 0, true);
        } else if (panelType == 3) {
            textShift = 99;
            background2.paintSprite(screenGraphics, 48, 180, 320, 0);
            buttonRow.drawAt(380, textY - textShift - 43, 0, textReveal);
        } else if (panelType == 4) {
            textShift = 101;
            background2.paintSprite(screenGraphics, 48, 180, 320, 0);
            buttonRow.drawAt(380, textY - textShift - 41, 0, textReveal);
        } else if (panelType == 5) {
            textShift = -75;
            background2.paintSprite(screenGraphics, 46, 180, 320, 0);
            buttonRow.drawAt(380, textY - 13 + 52, 0, textReveal);
        } else if (panelType == 6) {
            background2.paintSprite(screenGraphics, 45, 180, 320, 0);
        }
        // Subtracting -45 adds 45. For panel 3 with textY 57 the text starts at 57 - 99 + 45 = 3.
        int textTop = textY - textShift - -45;
        if (panelType == 4 && gameMode == 7) textTop += 0;
        else if (panelType == 6) textTop -= 50;
        counterFont.setPaletteIndex(0);
        short[] wrappedLines = counterFont.wrapText(statusText, textWidth);
        int firstLine = 5 * textPage;
        int lineCount = 5;
        if ((textPage + 1) * 5 < wrappedLines[0]) {
            lineCount = 5;
        }
        // Pages hold 5 lines. When the last page would hold one lone word, the previous page shows
        // only 4 lines and the last page starts one line earlier. With 11 lines, page 1 draws
        // lines 5 to 8 and page 2 starts at line 9, so the word is not shown alone.
        if (hasSingleWord()) {
            if (textPage == wrappedLines[0] / 5) {
                firstLine = 5 * textPage - 1;
                lineCount = 5;
            } else if (textPage == wrappedLines[0] / 5 - 1) {
                firstLine = 5 * textPage;
                lineCount = 4;
            }
        }
        // The arrow shows when more lines follow this page and text is not being revealed, or on
        // an active submenu. It never shows for string 2, 226.
        if ((!textReveal && (textPage + 1) * 5 < wrappedLines[0] || isSubmenuActive()) && !statusText.equalsIgnoreCase(getText(2, 226))) {
            drawScrollArrow(textX + 6, textTop + arrowOffset + 25);
        }
        if (textReveal) {
            // Show the text only up to nameLength characters.
            int revealedLines = 1;
            for (int lineIndex = 0; lineIndex < wrappedLines[0] && nameLength > wrappedLines[(lineIndex * 2) + 1]; lineIndex++) {
                revealedLines++;
            }
            if (revealedLines > wrappedLines[0]) {
                revealedLines = wrappedLines[0];
            }
            // Entry i*2+1 acts as the end offset of wrapped line i. The partial line is cut at
            // nameLength and the line count shrinks to revealedLines, so drawWrapped draws only the revealed
            // part. revealedLines is clamped so it never points past the last wrapped line.
            wrappedLines[((revealedLines - 1) * 2) + 1] = (short) nameLength;
            wrappedLines[0] = (short) revealedLines;
        }
        counterFont.drawWrapped(screenGraphics, statusText, wrappedLines, textX, textTop, firstLine, lineCount, 20);
    }

    // True when the wrapped text ends with one lone word on an extra line.
    private static boolean hasSingleWord() {
        short[] wrappedLines = counterFont.wrapText(statusText, textWidth);
        int fullPages = wrappedLines[0] / 5;
        boolean extraLine = wrappedLines[0] % 5 == 1;
        boolean singleWord = false;
        if (extraLine && fullPages > 0) {
            // Entry (n-2)*2+1 is the end of the next-to-last line, so this substring is the whole
            // last line. n is at least 6 here because n % 5 == 1 and n / 5 > 0, so the index is
            // never negative.
            String lastLine = statusText.substring(wrappedLines[(wrappedLines[0] - 2) * 2 + 1], statusText.length());
            if (lastLine.indexOf(" ") == -1) singleWord = true;
        }
        return singleWord;
    }

    private static boolean isSubmenuActive() {
        // This applies only on screens 8, 23 and 15.
        if (screenId == 8 || screenId == 23 || screenId == 15) {
            if (gameMode == 6 || (gameMode == 7 && game7State == 9) || (gameMode == 8 && game8State == 12) || careerScene == 5) {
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
            switch (gameMode) {
                case 0: {
                    if (subState == 4) {
                        dispatchEvent(0);
                        // On a fixed or empty cell the highlightAction action is played. A cell holding
                        // a player value gets cancelAction, which empties it when the cursor next
                        // moves.
                        if (board.isFixed(cursorCellX, cursorCellY) || board.getValue(cursorCellX, cursorCellY) == 0) {
                            handleActionSelect(highlightAction);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                        return;
                    }
                    // In candidate entry this works as a backspace. It clears the candidate in the
                    // current slot, then steps back one slot, stopping at 0.
                    if (subState == 1) {
                        board.setNoteValue(cursorCellX, cursorCellY, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        cursorAnim.setAnimation(4 + highlightSlot, true);
                        return;
                    }
                    return;
                }
                case 1: {
                    if (subState == 4) {
                        dispatchEvent(0);
                        if (board.isFixed(cursorCellX, cursorCellY) || board.getValue(cursorCellX, cursorCellY) == 0) {
                            handleActionSelect(highlightAction);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                        return;
                    }
                    if (subMode == 1 && subState == 1) {
                        board.setNoteValue(cursorCellX, cursorCellY, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        cursorAnim.setAnimation(4 + highlightSlot, true);
                    }
                    return;
                }
                case 2: {
                    if (subMode == 0) {
                        if (subState == 4) {
                            dispatchEvent(0);
                            if (board.isFixed(cursorCellX, cursorCellY) || board.getValue(cursorCellX, cursorCellY) == 0) {
                                handleActionSelect(highlightAction);
                            } else {
                                handleActionSelect(cancelAction);
                            }
                            return;
                        }
                    } else if (subMode == 1) {
                        if (subState == 4) {
                            dispatchEvent(0);
                            if (board.isFixed(cursorCellX, cursorCellY) || board.getValue(cursorCellX, cursorCellY) == 0) {
                                handleActionSelect(highlightAction);
                            } else {
                                handleActionSelect(cancelAction);
                            }
                            return;
                        }
                        if (subState == 1) {
                            board.setNoteValue(cursorCellX, cursorCellY, highlightSlot, 0); // erase
                            highlightSlot--;
                            if (highlightSlot < 0) highlightSlot = 0;
                            cursorAnim.setAnimation(4 + highlightSlot, true);
                            return;
                        }
                    }
                    return;
                }
                case 3: {
                    if (subState == 4) {
                        dispatchEvent(0);
                        if (board.isFixed(cursorCellX, cursorCellY) || board.getValue(cursorCellX, cursorCellY) == 0) {
                            handleActionSelect(highlightAction);
                        } else {
                            handleActionSelect(cancelAction);
                        }
                        return;
                    }
                    if (subState == 1) {
                        board.setNoteValue(cursorCellX, cursorCellY, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        cursorAnim.setAnimation(4 + highlightSlot, true);
                    }
                    return;
                }
                case 4: {
                    if (subState == 1) {
                        board.setNoteValue(cursorCellX, cursorCellY, highlightSlot, 0); // erase
                        highlightSlot--;
                        if (highlightSlot < 0) highlightSlot = 0;
                        cursorAnim.setAnimation(4 + highlightSlot, true);
                        return;
                    }
                    return;
                }
                // Mode 6 accepts this key only while confirmLocked is set.
                case 6: {
                    if (confirmLocked && subState == 4) {
                        dispatchEvent(0);
                        if (board.isFixed(cursorCellX, cursorCellY) || board.getValue(cursorCellX, cursorCellY) == 0) {
                            handleActionSelect(highlightAction);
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
                switch (gameMode) {
                    case 0: {
                        if (subState == 4) {
                            setStatusFlag(0);
                            openDialog(20, new int[]{5, 8, -1, 47, 2, 2});
                            return;
                        }
                        if (subState == 1) {
                            setStatusFlag(0);
                            openDialog(20, new int[]{5, 8, -1, 47, 2, 2});
                            return;
                        }
                        return;
                    }
                    case 1: {
                        setStatusFlag(2);
                        openDialog(20, new int[]{9, 8, -1, 66, 2, 2});
                        return;
                    }
                    case 2: {
                        if (subMode == 0) {
                            setStatusFlag(2);
                            openDialog(20, new int[]{12, 8, -1, 75, 2, 2});
                            return;
                        }
                        // Any other subMode in mode 2 falls through to the outer return, so
                        // nothing happens.
                        if (subMode != 1) break;
                        if (subState == 4) {
                            setStatusFlag(0);
                            openDialog(20, new int[]{5, 8, -1, 47, 2, 2});
                            return;
                        }
                        if (subState != 1) break;
                        setStatusFlag(0);
                        openDialog(20, new int[]{5, 8, -1, 47, 2, 2});
                        return;
                    }
                    default:
                        return;
                }
                return;
            }
            if (wasPressed(524288)) {
                switch (gameMode) {
                    case 0: {
                        // The snapshot is taken before dispatchEvent(1) opens candidate entry, so
                        // it holds the cell as it was before editing. Fixed cells never open
                        // candidate entry.
                        if (subState == 4) {
                            if (!board.isFixed(cursorCellX, cursorCellY)) {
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
                            if (!board.isFixed(cursorCellX, cursorCellY)) {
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
                            if (board.getValue(cursorCellX, cursorCellY) == 0) {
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
                            // Mode 3 also requires board.isOpen for the cell.
                            if (!board.isFixed(cursorCellX, cursorCellY) && board.isOpen(cursorCellX, cursorCellY)) {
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
        int leftMask = 4096; // left
        int rightMask = 8192; // right
        int upMask = 1024; // up
        int downMask = 2048; // down
        // The alternate masks add number-key bits to the arrows: 4112 = 4096|16 (key 4), 8256 =
        // 8192|64 (key 6), 1028 = 1024|4 (key 2), 2304 = 2048|256 (key 8), matching the bits read
        // in readNumberKey.
        if (useAltKeys()) {
            leftMask = 4112;
            rightMask = 8256;
            upMask = 1028;
            downMask = 2304;
        }
        previousCol = cursorCellX;
        previousRow = cursorCellY;
        boolean moved = false;
        // lockedInput stays true only when no arrow was held or the cursor wrapped around an edge.
        // A normal one-cell step clears it.
        lockedInput = true;
        if (isHeld(upMask)) { // UP
            moved = true;
            cursorCellY--;
            if (cursorCellY < 0) {
                cursorCellY = 8;
            } else {
                lockedInput = false;
            }
        } else if (isHeld(downMask)) { // DOWN
            moved = true;
            cursorCellY++;
            if (cursorCellY > 8) {
                cursorCellY = 0;
            } else {
                lockedInput = false;
            }
        } else if (isHeld(leftMask)) { // LEFT
            moved = true;
            cursorCellX--;
            if (cursorCellX < 0) {
                cursorCellX = 8;
            } else {
                lockedInput = false;
            }
        } else if (isHeld(rightMask)) { // RIGHT
            moved = true;
            cursorCellX++;
            if (cursorCellX > 8) {
                cursorCellX = 0;
            } else {
                lockedInput = false;
            }
        }
        if (moved) {
            clearKeys();
            // Leaving a cell in subState 0 commits the last action to the cell just left.
            // confirmAction writes selectedValue, and any existing value is cleared first.
            // cancelAction empties it. previousCol holds the old column and previousRow the old row.
            if (subState == 0) {
                if (lastMove == confirmAction) {
                    if (board.getValue(previousCol, previousRow) != 0) {
                        board.setValue(previousCol, previousRow, 0);
                        board.clearMarks(previousCol, previousRow);
                        board.recount();
                    }
                    board.setValue(previousCol, previousRow, selectedValue);
                    board.markEntered(previousCol, previousRow);
                    board.markCompletedUnits(previousCol, previousRow);
                    board.recount();
                } else if (lastMove == cancelAction) {
                    board.setValue(previousCol, previousRow, 0);
                    board.clearMarks(previousCol, previousRow);
                    board.recount();
                }
            }
            dispatchEvent(10);
        }
    }

    /**
     * This moves one cell per call toward (markerIndex, actionType), columns first and then rows,
     * never by the shorter wrapped path. A wrap step returns without dispatchEvent(10).
     */
    private static void moveCursorToTarget() {
        previousCol = cursorCellX;
        previousRow = cursorCellY;
        if (markerIndex > cursorCellX) {
            cursorCellX++;
            if (cursorCellX > 8) {
                cursorCellX = 0;
                return;
            }
            dispatchEvent(10);
            return;
        }
        if (markerIndex < cursorCellX) {
            cursorCellX--;
            if (cursorCellX < 0) {
                cursorCellX = 8;
                return;
            }
            dispatchEvent(10);
            return;
        }
        if (actionType > cursorCellY) {
            cursorCellY++;
            if (cursorCellY > 8) {
                cursorCellY = 0;
                return;
            }
            dispatchEvent(10);
            return;
        }
        if (actionType < cursorCellY) {
            cursorCellY--;
            if (cursorCellY < 0) {
                cursorCellY = 8;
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
        int previousSlot = highlightSlot;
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
        if (previousSlot != highlightSlot) {
            cursorAnim.setAnimation(4 + highlightSlot, true);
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
     * lastMove is read later by moveCursorByKey to decide what to commit. If selectedAction matches none of
     * the three actions, only lastMove changes.
     */
    private static void handleActionSelect(int selectedAction) {
        lastMove = selectedAction;
        if (selectedAction == confirmAction) {
            if (gameMode != 6) saveSnapshot();
            if (gameMode == 4) {
                if (isPlayerTurn()) {
                    actionFrame.setAnimation(1, false);
                } else {
                    actionFrame.setAnimation(2, false);
                }
            } else {
                cursorAnim.setAnimation(1, false);
            }
            cellHighlight.setAnimation(0, false);
            return;
        }
        if (selectedAction == highlightAction) {
            actionFrame.setAnimation(0, false);
            cellHighlight.setAnimation(3, false);
            return;
        }
        if (selectedAction == cancelAction) {
            // A sound failure is ignored so the action still takes effect.
            try {
                forceTrack(10);
            } catch (Exception e1) {
            }
            saveSnapshot();
            cursorAnim.setAnimation(2, false);
            cellHighlight.setAnimation(2, false);
        }
    }

    /**
     * This runs only in mode 0. The marker sits at row 1 while the cursor is in rows 3 to 5,
     * otherwise at row 4. scriptPos is capped at 4, so the animation index stays between 2 and
     * 5.
     */
    static void advanceProgressMarker() {
        if (gameMode != 0) return;
        if (cursorCellY >= 3 && cursorCellY < 6) {
            progressMarkerY = rowPixelY(1);
        } else {
            progressMarkerY = rowPixelY(4);
        }
        scriptPos++;
        if (scriptPos > 4) scriptPos = 4;
        boardCursor.setAnimation(2 + (scriptPos - 1), false);
    }

    private static void dispatchEvent(int event) {
        // subState is set before any side effect, so a nested dispatchEvent call decides the final
        // state.
        subState = event;
        refreshScreen = true;
        if (event == 6) {
            revealEffect.setAnimation(1, false);
            board.revealCell();
            // hintsUsed is counted only in modes 0, 2 and 3. It is the divisor in updateRankHistory.
            if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
                hintsUsed++;
            }
            animDelay = 0;
            return;
        }
        // The marker follows the same row rule as advanceProgressMarker. A negative scriptPos uses
        // animation 2.
        if (event == 33 && scriptPos != 0) {
            if (scriptPos > 0) {
                boardCursor.setAnimation(2 + (scriptPos - 1), false);
            } else {
                boardCursor.setAnimation(2, false);
            }
            if (cursorCellY < 3) {
                progressMarkerY = rowPixelY(4);
                return;
            }
            if (cursorCellY < 6) {
                progressMarkerY = rowPixelY(1);
                return;
            }
            progressMarkerY = rowPixelY(4);
            return;
        }
        if (event == 33 && scriptPos == 0) {
            boardCursor.setAnimation(13, false);
            if (cursorCellY < 3) {
                progressMarkerY = rowPixelY(4);
                return;
            }
            if (cursorCellY < 6) {
                progressMarkerY = rowPixelY(1);
                return;
            }
            progressMarkerY = rowPixelY(4);
            return;
        }
        if (event == 7) {
            revealEffect.setAnimation(0, false);
            return;
        }
        if (event == 1) {
            highlightSlot = 0;
            cursorAnim.setAnimation(4 + highlightSlot, true);
            return;
        }
        if (event == 8) {
            animTime = 0;
            if (gameMode == 4) {
                animDelay = 0;
                // stopAllSounds runs before the track starts. Playback errors are ignored so the
                // dialog animation still starts.
                if (Board.progress > 0) {
                    stopAllSounds();
                    try {
                        playTrack(1);
                    } catch (Exception e1) {
                    }
                    outcomeAnim.setAnimation(2, false);
                    return;
                }
                stopAllSounds();
                try {
                    playTrack(2);
                } catch (Exception e2) {
                }
                outcomeAnim.setAnimation(1, false);
                return;
            }
            stopAllSounds();
            try {
                playTrack(1);
            } catch (Exception e3) {
            }
            frameButton.setAnimation(0, false);
            backFrame.setAnimation(0, false);
            return;
        }
        if (event == 9) {
            actionCounter = 0;
            return;
        }
        if (event == 10) {
            board.clearPending();
            glideTick = 0;
            return;
        }
        if (event == 0) {
            bonusTimer = 0;
            return;
        }
        if (event == 2) {
            animDelay = 0;
            if (board.pending) {
                cellHighlight.setAnimation(0, false);
                return;
            }
            cellHighlight.setAnimation(8, true);
            return;
        }
        if (event == 4) {
            board.clearPending();
            if (gameMode != 6) cursorAnim.setAnimation(0, true);
            // dispatchEvent(31) replaces subState, so in mode 4 on the CPU's turn this call
            // ends with subState 31, not 4. In mode 5, subState ends at 14. The hint cell count is
            // difficulty + 2, or careerStage + 1 while inGame.
            if (gameMode == 4 && !isPlayerTurn()) {
                dispatchEvent(31);
                int hintCellCount = difficulty + 2;
                if (inGame) hintCellCount = careerStage + 1;
                pickHintCell(hintCellCount);
            }
            if (gameMode == 5) dispatchEvent(14);
            return;
        }
        if (event == 3) {
            cursorAnim.setAnimation(0, true);
            return;
        }
        if (event == 13) {
            frameButton.setAnimation(0, false);
            resultBanner2.setAnimation(0, false);
            resultBanner1.setAnimation(0, false);
            resultBanner0.setAnimation(0, false);
            resultBanner3.setAnimation(0, false);
            return;
        }
        if (event == 30) {
            animDelay = 0;
            cellHighlight.setAnimation(8, true);
            return;
        }
        if (event == 31) {
            return;
        }
        if (event == 32) {
            try {
                forceTrack(13);
            } catch (Exception e4) {
            }
            outcomeAnim.setAnimation(0, false);
            animDelay = 0;
            return;
        }
        if (event == 12) {
            animDelay = 0;
            return;
        }
        if (event == 15) {
            animDelay = 0;
            return;
        }
        if (event == 16) {
            try {
                forceTrack(22);
            } catch (Exception e5) {
            }
            bgAnim.setAnimation(0, false);
            return;
        }
        if (event == 18) {
            cursorAnim.setAnimation(3, true);
        }
    }

    private static void setGameMode(int newMode) {
        gameMode = newMode;
    }

    /**
     * This offsets a candidate inside its cell. Even slots go 8 px left and odd slots 8 px right.
     * noteX(0, 1) = 39 + 8 = 47.
     */
    private static int noteX(int col, int slot) {
        return columnPixelX(col) + (slot % 2 == 0 ? -1 : 1) * 8;
    }

    /**
     * Slots 0 and 1 sit 8 px above the cell centre, and slots 2 and 3 sit 8 px below it.
     */
    private static int noteY(int row, int slot) {
        int y;
        return y = rowPixelY(row) + (slot / 2 == 0 ? -1 : 1) * 8;
    }

    /**
     * Each cell is 34 px, plus 2 px after every 3-cell box. Column 3 gives 39 + 102 + 2 = 143, and
     * column 8 gives 39 + 272 + 4 = 315.
     */
    private static int columnPixelX(int col) {
        return 39 + col * 34 + 2 * (col / 3);
    }

    /**
     * Rows use the same spacing from y 117. Row 1 gives 151, row 4 gives 255, and row 8 gives 393.
     */
    private static int rowPixelY(int row) {
        return 117 + row * 34 + 2 * (row / 3);
    }

    /**
     * The time rank uses whole minutes. 125000 ms gives 2. The search runs from index 9 down and
     * takes the first grade whose time is above the minutes, or 0 if none. Ranks are stored as 1
     * to 10.
     */
    private static void updateRankHistory() {
        int timeRank = 0;
        int minutes = (int) (elapsedMillis / 1000) / 60;
        for (int grade = 9; grade >= 0; grade--) {
            // difficulty must index a row with at least 10 entries in both gradeTimes and
            // percentThresholds.
            if (minutes < gradeTimes[difficulty][grade]) {
                timeRank = grade;
                break;
            }
        }
        pushRankEntry(0, timeRank + 1);
        // With hintsUsed 20 and baseMoveCount 5 this is 75. When hintsUsed is 0, safeDivide
        // returns the numerator, -baseMoveCount * 100.
        int percent = safeDivide((hintsUsed - baseMoveCount) * 100, hintsUsed);
        int percentRank = 0;
        for (int percentGrade = 9; percentGrade >= 0; percentGrade--) {
            if (percent >= percentThresholds[difficulty][percentGrade]) {
                percentRank = percentGrade;
                break;
            }
        }
        pushRankEntry(1, percentRank + 1);
    }

    /**
     * Both arrays need at least 21 entries. -1 marks an unused slot, and slot 0 starts at 0.
     */
    private static void resetRankHistory() {
        for (int i1 = 0; i1 < 21; i1++) {
            timeRankHistory[i1] = -1;
            percentRankHistory[i1] = -1;
        }
        timeRankHistory[0] = 0;
        percentRankHistory[0] = 0;
    }

    /**
     * This shifts entries 0 to 19 up one place, dropping index 20, and puts the newest rank at 0.
     * Any other history is ignored.
     */
    private static void pushRankEntry(int history, int newRank) {
        switch (history) {
            case 0:
                for (int i3 = 19; i3 >= 0; i3--) {
                    timeRankHistory[i3 + 1] = timeRankHistory[i3];
                }
                timeRankHistory[0] = newRank;
                return;
            case 1:
                for (int i4 = 19; i4 >= 0; i4--) {
                    percentRankHistory[i4 + 1] = percentRankHistory[i4];
                }
                percentRankHistory[0] = newRank;
                return;
            default:
                return;
        }
    }

    private static void resetCursor() {
        cursorCellX = 0;
        cursorCellY = 0;
    }

    /**
     * This stores the cursor cell before a change: column in undoCol, row in undoRow, the four
     * candidates in undoNotes and the value in undoCellState. undoState = 1 marks that a snapshot
     * exists.
     */
    private static void saveSnapshot() {
        undoState = 1;
        undoCol = cursorCellX;
        undoRow = cursorCellY;
        for (int i1 = 0; i1 < 4; i1++) {
            undoNotes[i1] = board.getNoteValue(cursorCellX, cursorCellY, i1);
        }
        undoCellState = board.getValue(cursorCellX, cursorCellY);
    }

    /**
     * totalSeconds is in seconds and the result is hours, minutes, seconds separated by ": ". 3725 gives
     * "01: 02: 05". 360000 seconds (100 hours) or more returns "" because hours would need three
     * digits.
     */
    private static String formatElapsed(long totalSeconds) {
        if (totalSeconds >= 360000L) {
            return "";
        }
        int totalMinutes = (int) (totalSeconds / 60L);
        int seconds = (int) (totalSeconds % 60L);
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        String text = new StringBuffer().append(hours < 10 ? "0" : "").append(hours).append(": ").toString();
        text = new StringBuffer().append(text).append(minutes < 10 ? "0" : "").append(minutes).append(": ").toString();
        text = new StringBuffer().append(text).append(seconds < 10 ? "0" : "").append(seconds).toString();
        return text;
    }

    /**
     * A zero divisor returns the dividend unchanged instead of throwing ArithmeticException.
     */
    private static int safeDivide(int dividend, int divisor) {
        if (divisor == 0) {
            return dividend;
        }
        return dividend / divisor;
    }

    /**
     * Only one comma is inserted, before the last three digits: 1234 gives "1,234" and 1234567
     * gives "1234,567". Values below 1000, including negatives, are unchanged.
     */
    private static String formatWithComma(int value) {
        String text = new StringBuffer().append("").append(value).toString();
        if (value >= 1000) {
            text = new StringBuffer().append(text.substring(0, text.length() - 3)).append(",").append(text.substring(text.length() - 3)).toString();
        }
        return text;
    }

    /**
     * themeChoices[1] == 5 always ends the game. -1 ends it only with extended assets and outside
     * inGame.
     */
    private static boolean isGameOver() {
        if (themeChoices[1] == 5) {
            return true;
        }
        if (themeChoices[1] == -1 && isStandardSet() && !inGame) {
            return true;
        }
        return false;
    }

    /**
     * Only gameMode values 0 to 6 draw anything here. SubStates 1, 3, 4 and 10 draw nothing.
     */
    private static void drawCellAnimations(Board cells) throws Exception {
        switch (gameMode) {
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
                    // On confirm, the chosen value is drawn with frame Sprite.fadeSteps - 1 -
                    // bonusTimer. On cancel, the existing digit is drawn with bonusTimer itself,
                    // so the two animate in opposite directions.
                    if (lastMove == confirmAction) {
                        drawDigitSprite(screenGraphics, selectedValue, (cellSize - bonusTimer) - 1,
                                columnPixelX(cursorCellX), rowPixelY(cursorCellY),
                                0);
                    }
                    if (lastMove == cancelAction && board.getValue(cursorCellX, cursorCellY) > 0) {
                        drawDigitSprite(screenGraphics, board.getValue(cursorCellX, cursorCellY), bonusTimer,
                                columnPixelX(cursorCellX), rowPixelY(cursorCellY),
                                cellKind(cells, cursorCellX, cursorCellY));
                    }
                } else if (subState == 2) {
                    int frame;
                    // The frame follows animDelay up to Sprite.fadeSteps - 1 and holds there. Once
                    // animDelay passes edgeInset it drops back to frame 0.
                    if ((frame = animDelay) > Sprite.fadeSteps - 1)
                        frame = Sprite.fadeSteps - 1;
                    if (animDelay > edgeInset)
                        frame = 0;
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            if (cells.isFlashing(row, col)) {
                                drawDigitSprite(screenGraphics, cells.getValue(row, col),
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
                    revealEffect.drawAt(180, 320, 0, false);
                } else {
                    if (subState == 6) {
                        if (gameMode == 4)
                            ;
                        // Drawing is clipped to the 314x314 board area starting at (20, 98). The
                        // clip must be restored to the full 360x640 screen afterwards, or every
                        // later draw stays clipped.
                        screenGraphics.setClip(10 + 10, 98, 314, 314);
                        revealEffect.drawAt(columnPixelX(board.revealX),
                                rowPixelY(board.revealY), 0, false);
                        screenGraphics.setClip(0, 0, 360, 640);
                        int delay;
                        // The digit only appears after 10 ticks. From there its frame counts down
                        // from Sprite.fadeSteps - 1 and stops at 0.
                        if ((delay = animDelay - 10) >= 0) {
                            int frameNo;
                            if ((frameNo = Sprite.fadeSteps - delay - 1) < 0)
                                frameNo = 0;
                            drawDigitSprite(screenGraphics, cells.getValue(board.revealX, board.revealY),
                                    frameNo,
                                    columnPixelX(board.revealX),
                                    rowPixelY(board.revealY),
                                    cellKind(cells, board.revealX, board.revealY));
                        }
                    } else if (subState == 10) {
                        return;
                    } else if (subState == 30) {
                        // The frame counts up from 0 once animDelay reaches moveLimit, is capped
                        // at Sprite.fadeSteps - 1, and is drawn with cell kind 2.
                        if (animDelay >= moveLimit) {
                            int frameNo;
                            if ((frameNo = animDelay - moveLimit) > Sprite.fadeSteps - 1)
                                frameNo = Sprite.fadeSteps - 1;
                            drawDigitSprite(screenGraphics, selectedValue,
                                    frameNo, columnPixelX(cursorCellX),
                                    rowPixelY(cursorCellY),
                                    2);
                        }
                    } else if (subState == 15) {
                        if (animDelay >= 0) {
                            int frameNo;
                            if ((frameNo = Sprite.fadeSteps - 1 - animDelay) < 0)
                                frameNo = 0;
                            // autoFill draws with cell kind 0. Otherwise cell kind 2 is used,
                            // matching subState 30.
                            if (autoFill)
                                drawDigitSprite(screenGraphics, selectedValue, frameNo,
                                        columnPixelX(cursorCellX),
                                        rowPixelY(cursorCellY), 0);
                            else
                                drawDigitSprite(screenGraphics, selectedValue,
                                        frameNo,
                                        columnPixelX(cursorCellX),
                                        rowPixelY(cursorCellY),
                                        2);
                        }
                    } else if (subState == 32) {
                        outcomeAnim.drawAt(180, 320, 0, false);
                    }
                }
                break;
        }
    }

    /**
     * Only in subState 13 with baseMoveCount 0 to 3 is a frame plus one overlay drawn. Any other
     * baseMoveCount draws nothing.
     */
    private static void drawPhaseButtons() throws Exception {
        if (subState == 13) {
            switch (baseMoveCount) {
                case 0:
                    frameButton.drawAt(180, 320, 0, true);
                    resultBanner0.drawAt(180, 320, 0, false);
                    break;
                case 1:
                    frameButton.drawAt(180, 320, 0, true);
                    resultBanner1.drawAt(180, 320, 0, false);
                    break;
                case 2:
                    frameButton.drawAt(180, 320, 0, true);
                    resultBanner2.drawAt(180, 320, 0, false);
                    break;
                case 3:
                    frameButton.drawAt(180, 320, 0, true);
                    resultBanner3.drawAt(180, 320, 0, false);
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
            drawText(fontLarge, 1, getText(2, 241),
                    180, 235, 3);
            int titleY = 235 + lineHeight * 2;
            drawText(bodyFont, 1, getText(2, 242),
                    180, titleY, 3);
            if (resultPageType == 0) {
                String text = getAchievementText(messageIndex);
                int hintY = titleY + lineHeight * 3 + 2;
                achievementSprite.paintSprite(screenGraphics, 7, 180,
                        hintY + 35, 0);
                achievementSprite.paintSprite(screenGraphics, getAchievementProgress(messageIndex),
                        180,
                        hintY + 35, 0);
                int lineY = hintY + lineHeight * 3 + 2;
                drawText(bodyFont, 1, text,
                        180, lineY + 31, 3);
                drawText(bodyFont, 1,
                        getText(1, 88 + messageIndex),
                        180, lineY + lineHeight - 52,
                        3);
            } else if (resultPageType == 1) {
                int noticeY = titleY + lineHeight * 4;
                String text = getText(2, shopSelection);
                short[] wrapped = fontLarge.wrapText(text, 285);
                fontLarge.setPaletteIndex(1);
                fontLarge.drawWrapped(screenGraphics, text, wrapped,
                        180, noticeY, 0, -1, 3);
            }
            drawStatusBar();
        }
    }

    private static void renderScreen() throws Exception {
        if (isMenuOpen())
            return;
        if (gameMode == 6 && isStateOne()) {
            if (rowMarkCount > 0) {
                for (int index = 0; index < rowMarkCount; index++)
                    drawOption(0, markedRows[index]);
            }
            if (columnMarkCount > 0) {
                for (int index = 0; index < columnMarkCount; index++)
                    drawOption(1, markedColumns[index]);
            }
            if (boxMarkCount > 0) {
                for (int index = 0; index < boxMarkCount; index++)
                    drawOption(2, markedBoxes[index]);
            }
            drawSelectionBox();
            if (pointedCell != -1) {
                if (screenId != 28) {
                    // pointedCell is split as column = value % 9 and row = value / 9, so 13
                    // gives column 4, row 1.
                    int col = pointedCell % 9;
                    int row = pointedCell / 9;
                    cursorAnim.drawAt(columnPixelX(col),
                            rowPixelY(row),
                            0, true);
                    arrowSprite.setPaletteIndex(1);
                    arrowSprite.paintSprite(screenGraphics, 5, 180,
                            320, 0);
                    arrowSprite.setPaletteIndex(0);
                    bodyFont.measureText(getText(2, 240));
                    int maxWidth = Sprite.maxLineWidth;
                    drawText(fontLarge, 0, getText(2, 240),
                            353 + maxWidth / 2,
                            625, 0x28);
                }
            }
        }
        handleTimers();
        if (subState == 33 && canPause() && screenId == 8) {
            boardCursor.drawAt(180, progressMarkerY, 0, true);
        }
        // The cursor in gameMode 0 is drawn only until its animation finishes. In subState 33 it
        // is drawn regardless.
        if (gameMode == 0 && canPause() && screenId == 8 && !boardCursor.finished) {
            boardCursor.drawAt(180, progressMarkerY, 0, true);
        }
    }

    private static void handleTimers() throws Exception {
        if (subState == 5) {
            drawMenuPanel(1);
        }
        // In subState 50 the menu is painted only off screen 28 and only while actionValue is not
        // -1.
        if (subState == 50) {
            if (screenId != 28) {
                if (actionValue != -1) {
                    drawMenuPanel(1);
                }
            }
        }
    }

    private static void drawStatusBar() throws Exception {
        numberKeyPressed = true;
        arrowSprite.setPaletteIndex(1);
        arrowSprite.paintSprite(screenGraphics, 16, 160 + 80,
                320, 0);
        arrowSprite.paintSprite(screenGraphics, 16, 160 - 40,
                320, 0);
        arrowSprite.setPaletteIndex(0);
        drawText(fontLarge, 0, getText(2, 62), 180, 616,
                3);
        // The button list is cleared before key -5 is added over the whole screen, so this panel
        // registers that single key area.
        resetButtonCount();
        addKey(-5, 0, 0, 360, 640);
    }

    private static void drawLevelCounter() throws Exception {
        bannerImage.paintSprite(screenGraphics, 15, 180, 320, 0);
        drawText(counterFont, 0, "" + solvedCount + "/" + cellTotal,
                78 + 218,
                14 + 9, 3);
    }

    private static void drawScoreCounter() throws Exception {
        bannerImage.paintSprite(screenGraphics, 15, 180, 320, 0);
        drawText(counterFont, 0, "" + boardsSolved,
                78 + 218,
                14 + 9, 3);
    }

    /**
     * The checks are ordered by priority: locked (3), then error (4), then hinted (2), then peer
     * (1). A cell matching none of them stays at 0.
     */
    private static int cellKind(Board board, int row, int col) {
        int kind = 0;
        if (board.isFixed(row, col))
            kind = 3;
        else if (board.isConflict(row, col))
            kind = 4;
        else if (board.isRevealed(row, col))
            kind = 2;
        else if (board.isHighlighted(row, col))
            kind = 1;
        else if (board.isOpen(row, col))
            kind = 0;
        return kind;
    }

    private static void drawOverlays() throws Exception {
        bodyFont.measureText(getText(2, 240));
        int maxWidth = Sprite.maxLineWidth;
        if (screenId != 16) {
            if (subState == 17) {
                alertSprite.paintSprite(screenGraphics, 1, 180, 320, 0);
                if (pressedKeyCode == -6) {
                    alertSprite.paintSprite(screenGraphics, 5, 180,
                            320, 0);
                }
            } else if (canPause()) {
                bannerImage.paintSprite(screenGraphics, 35, 180,
                        320, 0);
                if (pressedKeyCode == -6) {
                    bannerImage.paintSprite(screenGraphics, 37, 180,
                            320, 0);
                }
            }
            // Key -6 is given the 80x80 square at the bottom-left of the 360x640 screen. It is
            // added on every pass except on screen 16.
            addKey(-6, 0, 560, 80, 80);
        }
        // The right-hand button and its key area at x 280 are added only outside gameMode 3, 4
        // and 5, when undoState is non-zero, and outside the listed subStates.
        if (gameMode != 4 && gameMode != 3 && gameMode != 5 && undoState != 0 && subState != 50
                && subState != 17 && subState != 8 && subState != 11 && subState != 5 && subState != 6
                && subState != 7 && subState != 34 && subState != 16) {
            bannerImage.paintSprite(screenGraphics, 36, 180, 320, 0);
            if (pressedKeyCode == -7) {
                bannerImage.paintSprite(screenGraphics, 38, 180,
                        320, 0);
            }
            addKey(-7, 270 + 10, 560, 80, 80);
        }
        // In subState 5 only the right banner is painted. The return skips the gameMode 6 prompt
        // below.
        if (subState == 5) {
            bannerImage.paintSprite(screenGraphics, 36, 180, 320, 0);
            return;
        }
        if (gameMode == 6 && (inGame || isTutorialTopicOne()) && !confirmLocked) {
            if (softKeyTouched)
                arrowSprite.setPaletteIndex(0);
            else
                arrowSprite.setPaletteIndex(1);
            arrowSprite.paintSprite(screenGraphics, 5, 180,
                    320, 0);
            // This key area is widened by 15 and raised by 5 compared with the one above. It is
            // registered again for the same key -7.
            addKey(-7, 270, 560 - 5, 80 + 15, 80);
            arrowSprite.setPaletteIndex(0);
            drawText(fontLarge, 0, getText(2, 240),
                    334 + maxWidth / 2,
                    625, 0x28);
            // Each prompt action blinks between two banner frames: 123 uses 2 and 5, 124 and 136
            // use 4 and 7, and 127 uses 3 and 6.
            if (actionValue == 123 && isTutorialTopicOne()) {
                if (isBlinkOn())
                    bannerImage.paintSprite(screenGraphics, 2, 180,
                            320, 0);
                else
                    bannerImage.paintSprite(screenGraphics, 5, 180,
                            320, 0);
            }
            if (actionValue == 124 && isTutorialTopicOne()) {
                if (isBlinkOn())
                    bannerImage.paintSprite(screenGraphics, 4, 180,
                            320, 0);
                else
                    bannerImage.paintSprite(screenGraphics, 7, 180,
                            320, 0);
            }
            if (actionValue == 127 && isTutorialTopicOne()) {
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
            drawText(bodyFont, 0, getText(2, 31),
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
        drawCells(screenGraphics, board);
    }

    /**
     * Cells are scanned row by row, and the first empty one becomes the cursor. When it returns
     * false, the cursor is left where it was.
     */
    private static boolean selectFirstEmpty() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (board.isEmpty(row, col)) {
                    cursorCellX = row;
                    cursorCellY = col;
                    return true;
                }
            }
        }
        return false;
    }

    private static void resetTimer() {
        elapsedMillis = 0L;
    }

    private static boolean isTurnTimeout() {
        if (gameMode != 4)
            return false;
        if (subState != 4 && subState != 1 && subState != 31
                && subState != 18)
            return false;
        // The timeout only applies in gameMode 4 and while subState is 4, 1, 31 or 18. It fires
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
        // The timer is cleared on every phase change, so isTurnTimeout measures time from this
        // switch.
        resetTimer();
        if (turnPhase == 0) {
            dispatchEvent(4);
        } else if (turnPhase == 1) {
            dispatchEvent(31);
            // Outside a game the hint depth is difficulty + 2. In a game it is careerStage + 1.
            int turnLimit = difficulty + 2;
            if (inGame)
                turnLimit = careerStage + 1;
            pickHintCell(turnLimit);
        }
    }

    private static void pickHintCell(int level) {
        int cell;
        // When stuck, the finders are tried strictly from first to fifth, and the first one that
        // returns a cell other than -1 wins.
        if (isStuck(level)) {
            if ((cell = board.findLastEmptyInUnit()) == -1) {
                cell = board.findNakedSingle();
            }
            if (cell == -1)
                cell = board.findHiddenSingleInBox();
            if (cell == -1)
                cell = board.findHiddenSingleInRow();
            if (cell == -1)
                cell = board.findHiddenSingleInColumn();
        } else {
            int kind;
            // Kinds 1 to 5 map to the matching finder, and any other kind falls to
            // findFallbackCell.
            switch (kind = pickWeightedIndex(level)) {
                case 1:
                    cell = board.findLastEmptyInUnit();
                    break;
                case 2:
                    cell = board.findNakedSingle();
                    break;
                case 3:
                    cell = board.findHiddenSingleInBox();
                    break;
                case 4:
                    cell = board.findHiddenSingleInRow();
                    break;
                case 5:
                    cell = board.findHiddenSingleInColumn();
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
        int pick = randomBetween(0, distributionTable[row].length);
        return distributionTable[row][pick];
    }

    private static void chooseNextValue(int level) {
        if (level < 1)
            level = 1;
        if (level > 6)
            level = 6;
        int succeeded;
        if (isStuck(level)) {
            succeeded = 1;
        } else if (rollSuccess(level)) {
            succeeded = 1;
        } else {
            succeeded = 0;
        }
        // A success uses the board's own value, clears the miss streak and raises heat. A failure
        // extends the streak, and isStuck then forces a success once the streak reaches its limit.
        if (succeeded != 0) {
            scriptPos = 0;
            selectedValue = board.getSolution(cursorCellX, cursorCellY);
            heat++;
        } else {
            scriptPos++;
            selectedValue = randomBetween(1, 9);
            if (selectedValue == board.getSolution(cursorCellX, cursorCellY)) {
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
        if (scriptPos >= limit)
            return true;
        return false;
    }

    // Chance out of 10000: a level weight times odds that fall as the cell's conflict counts rise.
    private static boolean rollSuccess(int level) {
        int rowConflicts = board.emptyInRow(cursorCellX, cursorCellY);
        int colConflicts = board.emptyInColumn(cursorCellX, cursorCellY);
        int boxConflicts = board.emptyInBox(cursorCellX, cursorCellY);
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
        if (randomBetween(0, 10000) >= 10000 - odds * percent)
            return true;
        return false;
    }

    static boolean isPlayerTurn() {
        if (turnPhase == 0)
            return true;
        return false;
    }

    private static void drawPlayerIcon(boolean onTurn) throws Exception {
        if (onTurn) {
            portraitSprite.setPaletteIndex(0);
        } else {
            portraitSprite.setPaletteIndex(1);
        }
        portraitSprite.paintSprite(screenGraphics, characterIndex,
                180, 320, 0);
    }

    private static void drawOpponentIcon(boolean onTurn) throws Exception {
        if (onTurn) {
            portraitSprite.setPaletteIndex(0);
        } else {
            portraitSprite.setPaletteIndex(1);
        }
        // The icon frame follows careerStage only during a game. Outside a game it is always frame 2.
        int index = 2 + careerStage;
        if (!inGame) {
            index = 2;
        }
        portraitSprite.paintSprite(screenGraphics, index, 180, 320, 0);
    }

    private static void drawVersusTutorialHud() throws Exception {
        // Resetting blinkTick when animStep reaches 10 starts the blinking from a fixed point.
        // Before step 10 the highlighted parts are drawn steadily.
        if (animStep == 10)
            blinkTick = 0;
        if (hudHighlight == -1) {
            drawPlayerIcon(false);
            drawOpponentIcon(false);
            drawTutorialBalanceBar();
        } else {
            if (hudHighlight == 1) {
                if (isBlinkOn() || animStep < 10) {
                    drawPlayerIcon(true);
                }
                drawOpponentIcon(false);
                drawTutorialBalanceBar();
            } else {
                if (hudHighlight == 2) {
                    if (isBlinkOn() || animStep < 10)
                        drawOpponentIcon(true);
                    drawPlayerIcon(false);
                    drawTutorialBalanceBar();
                    return;
                }
                if (hudHighlight == 3) {
                    drawPlayerIcon(true);
                    drawOpponentIcon(false);
                    drawTutorialBalanceBar();
                    if (isBlinkOn() || animStep < 10) {
                        arrowSprites.paintSprite(screenGraphics, 8, 180,
                                320, 0);
                        hitEffect.paintSprite(screenGraphics, 13,
                                columnPixelX(0), rowPixelY(0), 0);
                    }
                } else if (hudHighlight == 4) {
                    drawPlayerIcon(false);
                    drawOpponentIcon(true);
                    drawTutorialBalanceBar();
                    if (isBlinkOn() || animStep < 10) {
                        arrowSprites.paintSprite(screenGraphics, 9, 180,
                                320, 0);
                        hitEffect.paintSprite(screenGraphics, 14,
                                columnPixelX(8), rowPixelY(0), 0);
                    }
                } else if (hudHighlight == 5) {
                    drawPlayerIcon(true);
                    arrowSprites.paintSprite(screenGraphics, 8, 180, 320, 0);
                    hitEffect.paintSprite(screenGraphics, 13, columnPixelX(0),
                            rowPixelY(0), 0);
                    drawOpponentIcon(false);
                    drawTutorialBalanceBar();
                    if (isBlinkOn() || animStep < 10) {
                        drawTutorialTimeBar();
                    }
                } else {
                    if (hudHighlight == 6) {
                        drawPlayerIcon(true);
                        arrowSprites.paintSprite(screenGraphics, 8,
                                180, 320, 0);
                        hitEffect.paintSprite(screenGraphics, 13,
                                columnPixelX(0), rowPixelY(0), 0);
                        drawOpponentIcon(false);
                        drawTutorialBalanceBar();
                        drawTutorialTimeBar();
                        return;
                    }
                    if (hudHighlight == 7) {
                        drawOpponentIcon(true);
                        arrowSprites.paintSprite(screenGraphics, 9,
                                180, 320, 0);
                        hitEffect.paintSprite(screenGraphics, 14,
                                columnPixelX(8), rowPixelY(0), 0);
                        drawPlayerIcon(false);
                        if (isBlinkOn() || animStep < 10)
                            drawTutorialBalanceBar();
                        drawTutorialTimeBar();
                    } else {
                        if (hudHighlight == 8) {
                            drawOpponentIcon(true);
                            arrowSprites.paintSprite(screenGraphics, 9,
                                    180, 320, 0);
                            hitEffect.paintSprite(screenGraphics, 14,
                                    columnPixelX(8), rowPixelY(0), 0);
                            drawPlayerIcon(false);
                            drawTutorialBalanceBar();
                            drawTutorialTimeBar();
                            return;
                        }
                        if (hudHighlight == 9) {
                            drawPlayerIcon(true);
                            arrowSprites.paintSprite(screenGraphics, 8,
                                    180, 320, 0);
                            hitEffect.paintSprite(screenGraphics, 13,
                                    columnPixelX(0), rowPixelY(0), 0);
                            drawOpponentIcon(false);
                            drawTutorialBalanceBar();
                            drawTutorialTimeBar();
                        }
                    }
                }
            }
        }
    }

    private static void drawTutorialTimeBar() {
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

    private static void drawTutorialBalanceBar() {
        arrowSprites.paintSprite(screenGraphics, 4, 180, 320, 0);
        arrowSprites.paintSprite(screenGraphics, 7, 180, 320, 0);
        int x = arrowSprites.getCellX(0, 0);
        int y = arrowSprites.getCellY(0, 0);
        int w = arrowSprites.getModuleWidth(0);
        int h = arrowSprites.getModuleHeight(0);
        // clip the bar sprite to the computed fill width
        int width;
        // The fill width is computed in integers, and the division order matters. With w 100,
        // progressMax 10 and progress 5: 100000 / 20 = 5000, times 5 = 25000, / 1000 = 25, plus the
        // half-width 50 gives 75. A result of 1 is forced to 0 and 99 is forced to 100.
        if ((width = w * 1000
                / (Board.progressMax * 2) * Board.progress / 1000 + w / 2) == 1)
            width = 0;
        if (width == 99)
            width = 100;
        screenGraphics.setClip(180 + x, 320 + y, width, h);
        arrowSprites.paintSprite(screenGraphics, 0, 180, 320, 0);
        screenGraphics.setClip(0, 0, 360, 640);
    }

    private static void drawVersusHud() throws Exception {
        // Parts are anchored at 180, 320, the centre of the 360x640 screen, and each frame carries
        // its own offset.
        arrowSprites.paintSprite(screenGraphics, 4, 180, 320, 0);

        if (!dialogBox.finished)
            dialogBox.drawAt(180, 320, 0, true);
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
		
        if (isPlayerTurn()) {
            drawPlayerIcon(true);
            drawOpponentIcon(false);
            arrowSprites.paintSprite(screenGraphics, 8, 180, 320, 0);
        } else {
            drawOpponentIcon(true);
            drawPlayerIcon(false);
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

    private static void drawTurnCursor() {
        if (isPlayerTurn()) {
            hitEffect.paintSprite(screenGraphics, 13, columnPixelX(cursorCellX), rowPixelY(cursorCellY), 0);  
        } else {
            hitEffect.paintSprite(screenGraphics, 14, columnPixelX(cursorCellX), rowPixelY(cursorCellY), 0);
        }
    }

    private static void resetStep() {
        scriptPos = 0;
        lockedInput = true;
        redoStep();
    }

    private static void setGameState(int state) {
        tutorialTopic = state;
    }

    /**
     * Tutorial topics 1 to 4 count only when gameMode is 6, while isStateOne accepts topic 1 in any mode.
     */
    private static boolean isTutorialTopicTwo() {
        if (gameMode == 6 && tutorialTopic == 2) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTutorialTopicOne() {
        if (gameMode == 6 && tutorialTopic == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTutorialTopicThree() {
        if (gameMode == 6 && tutorialTopic == 3) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTutorialTopicFour() {
        if (gameMode == 6 && tutorialTopic == 4) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isStateOne() {
        if (tutorialTopic == 1) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetBoardState() {
        // -1 means none for these fields. drawSelectionBox treats selectionBoxType 0 or below as no box,
        // and processInput tests actionValue against -1.
        hudHighlight = -1;
        markerIndex = -1;
        animStep = 0;
        targetCell = -1;
        selectionBoxType = -1;
        actionValue = -1;
        rowMarkCount = 0;
        columnMarkCount = 0;
        boxMarkCount = 0;
        confirmLocked = false;
        board.clearHighlights();
        blinkMarks = false;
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
        // script stays null unless tutorialTopic is 1, or gameMode is 6 with tutorialTopic 2, 3 or 4, so
        // undo and redo must only run in those states.
        int[] script = null;
        if (isStateOne()) {
            script = topicOneScript;
        } else if (isTutorialTopicTwo()) {
            script = topicTwoScript;
        } else if (isTutorialTopicThree()) {
            script = topicThreeScript;
        } else if (isTutorialTopicFour()) {
            script = topicFourScript;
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
            script = topicOneScript;
        } else if (isTutorialTopicTwo()) {
            script = topicTwoScript;
        } else if (isTutorialTopicThree()) {
            script = topicThreeScript;
        } else if (isTutorialTopicFour()) {
            script = topicFourScript;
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
            statusText = getText(2, actionValue);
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

            markedRows[rowMarkCount] = value;
            rowMarkCount++;
            break;

        case 4: // '\004'
            for (int row = 0; row < 9; row++)
                board.highlightCell(value, row);

            markedColumns[columnMarkCount] = value;
            columnMarkCount++;
            break;

        case 5: // '\005'
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++)
                    board.highlightCell(value % 3 * 3 + col, value / 3 * 3 + row);
            }

            markedBoxes[boxMarkCount] = value;
            boxMarkCount++;
            break;

        case 11: // '\013'
            markedRows[boxMarkCount] = value;
            boxMarkCount++;
            break;

        case 13: // '\r'
            selectionBoxType = value;
            break;

        case 21: // '\025'
            // A locked confirm stops the 0x10000 key from replaying endTutorialScript in processInput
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
                hudHighlight = value;
            }
            break;

        case 16: // '\020'
            cursorAnim.setAnimation(3, true);
            pointedCell = value;
            break;

        case 17: // '\021'
            pointedCell = -1;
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
            blinkMarks = true;
            break;

        case 6: // '\006'
            if (isStateOne() || isTutorialTopicThree()) {
                int x = value % 9;
                int y = value / 9;
                // Places the value chosen by an earlier type 10 command, so a segment must set
                // actionSource before it enters cells.
                board.setValue(x, y, actionSource);
                board.markEntered(x, y);
            } else if (isTutorialTopicTwo()) {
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
            cursorCellX = value % 9;
            cursorCellY = value / 9;
            break;

        case 20: // '\024'
            dispatchEvent(50);
            break;

        case 22: // '\026'
            if (isTutorialTopicOne() && !inGame) {
                board = new Board();
                board.load(levelBytes);
            }
            if (isTutorialTopicOne()) {
                firstPlay = false;
                hardMode = false;
            } else if (isTutorialTopicTwo() && inGame) {
                bonus2 = false;
                saveSection(4);
            }
            // Outside a game, state 1 restarts the timer and screen in place, and any other state
            // flushes storage and transitions away.
            if (!inGame) {
                if (isStateOne()) {
                    timerActive = true;
                    boardSaveEnabled = false;
                    elapsedMillis = 0L;
                    setGameMode(0);
                    dispatchEvent(4);
                } else {
                    stopAllSounds();
                    // A failure to start the track is ignored so the transition still runs.
                    try {
                        startTrack(0);
                    } catch (Exception exception) {}
                    switchState(6, 15, popState(), 238, 620);
                }
                break;
            }
            if (tutorialReturn == 2) {
                beginLoading(25, 0);
                changeScene(2);
                break;
            }
            if (tutorialReturn == 3) {
                beginLoading(25, 0);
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
        // Frames of the current segment (resetBoardState starts it at 0): drawVersusTutorialHud blinks its
        // highlight from the tenth, and a timed segment (actionType 5) goes on at markerIndex.
        animStep++;
        if ((inGame || isTutorialTopicOne()) && wasPressed(0x10000)
                && !confirmLocked)
            replayActions(endTutorialScript);
        switch (actionType) {
        case 0: // '\0'
            if (wasPressed(16416))
                if (actionValue != -1) {
                    // While a message is showing, the first press only clears textReveal and the
                    // next one advances.
                    if (textReveal) {
                        textReveal = false;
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
            if ((boxIndex = cursorCellY * 9 + cursorCellX) == targetCell)
                redoStep();
            if (wasPressed(1023)) {
                // Replaying pathBack clears the board state before the position steps back a
                // segment.
                replayActions(pathBack);
                undoStep();
            }
            break;

        case 5: // '\005'
            if (animStep == markerIndex)
                redoStep();
            break;

        case 6: // '\006'
            if (wasPressed(1023))
                replayActions(hintScript);
            break;
        }
    }

    private static void drawSelectionBox() {
        if (selectionBoxType <= 0)
            return;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        if (selectionBoxType == 1) {
            x = 21;
            y = 99;
            width = 309;
            height = 68;
        } else if (selectionBoxType == 2) {
            x = 55;
            y = 99;
            width = 34;
            height = 309;
        } else if (selectionBoxType == 3) {
            x = 21;
            y = 99;
            width = 309;
            height = 34;
        } else if (selectionBoxType == 4) {
            x = 21;
            y = 99;
            width = 34;
            height = 309;
        }
        screenGraphics.setColor(0xff00);
        screenGraphics.drawRect(x, y, width, height);
    }

    private static void drawOption(int mode, int index) {
        // While blinkMarks is set, the outline is drawn only on blink-on frames, so it
        // flashes.
        if (!isBlinkOn() && blinkMarks)
            return;
        screenGraphics.setColor(0xff0000);
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        // Board cells are 34 pixels from an origin at 21, 99. Mode 0 outlines a row strip, mode 1
        // a column strip and mode 2 a 102-pixel square of 3x3 cells, boxes counted row by row.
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
            x = 21 + index % 3 * 102;
            y = 99 + index / 3 * 102;
            width = 102;
            height = 102;
        }
        screenGraphics.drawRect(x, y, width, height);
    }

    private static void handleFireKey() throws Exception {
        if(wasPressed(49184))
            setState(6, 0, 0);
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
        if (boardsSolved < hintLimits[0][difficulty * 2] && !inGame) {
            rating = 1;
            if (answersGiven - boardsSolved > 5)
                rating = 0;
            return;
        }
        if (boardsSolved < careerStageTable[careerStage * 4 + stagePart * 2 + 1] && inGame) {
            rating = 1;
            if (answersGiven - boardsSolved > 5)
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
            hitScore = scaleToPercent(boardsSolved, hintLimits[0][difficulty * 2], hintLimits[0][difficulty * 2 + 1], true);
        int lossScore = scaleToPercent(answersGiven - boardsSolved, hintLimits[1][difficulty * 2], hintLimits[1][difficulty * 2 + 1], false);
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
            starsSprite.setPaletteIndex(3);
            return;
        }
        // Ratings 1-3, 4-6 and 7-9 pick palettes 2, 1 and 0, and rating 0 picks 3. A rating above
        // 9 leaves the palette unchanged.
        if (rating <= 3) {
            starsSprite.setPaletteIndex(2);
            return;
        }
        if (rating <= 6) {
            starsSprite.setPaletteIndex(1);
            return;
        }
        if (rating <= 9)
            starsSprite.setPaletteIndex(0);
    }

    private static void updateClassicWinAchievement() {
        if (achievementLevels[0 + difficulty] >= 5) {
            return;
        }
        // Every 10 classic wins at the current difficulty earn one level, capped at 5.
        if (classicWins[difficulty] / 10 > achievementLevels[0 + difficulty]) {
            achievementLevels[0 + difficulty] = ((classicWins[difficulty] / 10) > 5 ?
                5 : (classicWins[difficulty] / 10));
            achievementChanged[0 + difficulty] = true;
        }
    }

    private static void updateComboAchievement() {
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

    private static void updateColumnAchievement() {
        if (achievementLevels[10] >= 5) {
            colsDone = 0;
            return;
        }
        if (colsDone / 5 > achievementLevels[10]) {
            achievementLevels[10] = ((colsDone / 5) > 5 ?
                5 : (colsDone / 5));
            achievementChanged[10] = true;
        }
    }

    private static void updateClearedRowsAchievement() {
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
            game7ScoreTotals[difficulty] = 0;
            return;
        }
        if (game7ScoreTotals[difficulty] >= levelCountdowns[difficulty]) {
            achievementLevels[12] = (achievementLevels[12] + 1 > 3 ?
                3 : (achievementLevels[12] + 1));
            achievementChanged[12] = true;
        }
    }

    private static void updateVersusWinAchievement() {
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
                return getText(1, 102 + achievementLevels[index]);

            case 5:  
                return getText(1, 102 + achievementLevels[index]);

            case 6:  
                return "";  

            case 7:  
                return "";

            case 8:  
                return "";

            case 9:  
                return "";

            case 10:  
                return getText(1, 102 + achievementLevels[index]);

            case 11:  
                return getText(1, 102 + achievementLevels[index]);

            case 12:  
                return getText(1, 102 + achievementLevels[index]);				

            case 13:  
                return "";				

            case 14:  
                return "";				

            default:
                return getText(1, 102 + achievementLevels[index]);				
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
                return getText(1, 102 + (achievementLevels[index] - 1));

            case 5:  
                return getText(1, 102 + (achievementLevels[index] - 1));

            case 6:  
                return "";  

            case 7:  
                return "";

            case 8:  
                return "";

            case 9:  
                return "";

            case 10:  // '\n'
                return getText(1, 102 + (achievementLevels[index] - 1));

            case 11:  // '\013'
                return getText(1, 102 + (achievementLevels[index] - 1));

            case 12:  // '\f'
                return getText(1, 102 + (achievementLevels[index] + 2 - 1));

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
                // which classicWins / 10 reaches 3.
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
                params[1] = getText(1, 28 + achievementLevels[index]);
            } else {
                params = new String[1];
                params[0] = new StringBuffer().append("").append(target).toString();
            }
            // Descriptions are read from string 147 + index, and a finished achievement shows
            // string 161 instead.
            return formatMessage(getText(1, 147 + index), params);
        } else {
            return getText(1, 161);
        }
    }

    private static void drawDigitSprite(Graphics graphics, int digit, int index, int x, int y, int palette) {
        if (digit > 0 && digit <= 9) {
            // Frames hold 9 digits per group at digit - 1 + 9 * index, so digit 5 in group 2 is
            // frame 22. Digits outside 1..9 and groups at or past Sprite.fadeSteps draw nothing.
            if (index >= Sprite.fadeSteps)
                return;
            boardDigitSprite.setPaletteIndex(palette);
            boardDigitSprite.paintSprite(graphics, digit - 1 + 9 * index, x, y, 0);
            return;
        }
    }

    /**
     * Drops the sprites and players created in load step 4 so they can be collected, except
     * ballImage and numberPadSprite. The paint methods use these fields directly, so painting before
     * step 4 runs again would throw.
     */
    private static void releaseImages() {
        hudButton = null;
        selectorButton = null;
        moveButton = null;
        selectSprite = null;
        undoButton = null;
        hudButton = null;
        hudButtonB = null;
        hudButtonC = null;
        cursorImage = null;
        boardScoreText = null;
        miniGameBackdrop = null;
        tileSprite = null;
        bannerImage = null;
        starsSprite = null;
    }

    /**
     * Drives the loader, where loadStep holds the current load step. At -1 it does nothing. Step
     * 6 waits for a press and then starts the round picked by gameMode, which is 7 or 8.
     */
    private static void advanceState() throws Exception {
        // The old background is dropped once and a collection is requested, so its memory is free
        // before the next batch loads.
        if (background != null) {
            background = null;
            System.gc();
        }

        switch (loadStep) {
            case 6:
                if (wasPressed(16416)) {
                    allPassed = false;
                    attempts = 0;
                    hits = 0;
                    if (gameMode == 7) {
                        catchSoundPlayed = false;
                        scrollX = 28;
                        scrollEndX = 352;
                        baseRow = 0;
                        rowsInPlay = 1;
                        // Picks which goal ends the round. updateGame checks only 0 (seconds
                        // elapsed), 1 (roundScore) and 2 (coinsEarned), each against
                        // game7Goals[difficulty][goalType].
                        goalType = randomBetween(0, 3);
                        fillTileRows();
                        // Difficulty sets the starting row count (3, 4 or 5), the tick interval in
                        // seconds (10, 8 or 6) and the rows a miss adds (addRows).
                        // updateGame sets rowInterval again every frame from the same table.
                        switch (difficulty) {
                            case 0:
                                rowsInPlay = 3;
                                penaltyRows = 2;
                                rowInterval = 10;
                                break;
                            case 1:
                                rowsInPlay = 4;
                                rowInterval = 8;
                                penaltyRows = 3;
                                break;
                            case 2:
                                rowsInPlay = 5;
                                rowInterval = 6;
                                penaltyRows = 3;
                                break;
                            default:
                                break;
                        }
                        // Launcher column. launcherX is 28 + column * 36, so column 4 gives x 172
                        // and the scripted column 2 gives 100.
                        launcherColumn = 4;
                        chainCount = 0;
                        hintCells[0] = 0;
                        hintCells[1] = 0;
                        ghostVisible = false;
                        ghostActive = false;
                        // Scripted tutorial start. It uses state 9, step 0 and text id 154. The
                        // bottom row gets both gap slots set to 2, and a hint is placed at column
                        // 1 of that row.
                        if (miniGameTutorial) {
                            cursorCellY = 0;
                            game7State = 9;
                            tutorialStep = 0;
                            setTextMode(true, false);
                            actionValue = 154 + tutorialStep;
                            statusText = getText(2, actionValue);
                            initScreen(1);
                            launcherColumn = 2;
                            // slots aliases hiddenSlots[baseRow], so both writes below go to the
                            // same row.
                            int[] slots = hiddenSlots[baseRow];
                            hiddenSlots[baseRow][1] = 2;
                            slots[0] = 2;
                            hintCells[0] = baseRow;
                            hintCells[1] = 1;
                            // The selector frame is the card value minus one, the same offset used
                            // when tiles are painted.
                            selectorButton.setAnimation(tiles[hintCells[0]][hintCells[1]] - 1, true);
                            ghostVisible = true;
                            setScene(23);
                        } else {
                            setGame7State(0);
                            openDialog(20, new int[]{14, -1, 23, 159, 0, 2});
                        }
                        blink = false;
                        miniGameTutorial = false;
                        // Goal 0 counts whole seconds of this timer, so it must start at zero with
                        // the round.
                        elapsedMillis = 0L;
                        nextTile = 5;
                        launcherX = 28 + launcherColumn * 36;
                        coinsEarned = 0;
                        levelOver = false;
                        roundScore = 0;
                        clearStreak = 0;
                        startTrack(6);
                    } else if (gameMode == 8) {
                        goalType = randomBetween(0, 3);
                        // With inGame set, mode 8 always uses goal 2.
                        if (inGame) {
                            goalType = 2;
                        }

                        patternLives = 3;
                        patternsSolved = 0;
                        levelOver = false;
                        inputEnabled = true;
                        roundScore = 0;
                        hudButton.setAnimation(0, true);
                        if (miniGameTutorial) {
                            cursorCellY = 0;
                            game8State = 12;
                            tutorialStep = 0;
                            pattern = new Character(0);
                            pattern.setState(7);
                            // picks aliases pattern.picks, so both entries become 1.
                            int[] picks = pattern.picks;
                            pattern.picks[1] = 1;
                            picks[0] = 1;
                            hudButtonB.setAnimation(4, true);
                            setTextMode(true, false);
                            actionValue = 151 + tutorialStep;
                            statusText = getText(2, actionValue);
                            initScreen(1);
                            setScene(23);
                        } else {
                            clearUnits();
                            initUnits();
                            game8State = 0;
                            openDialog(20, new int[]{19, -1, 23, 160, 0, 2});
                        }

                        miniGameTutorial = false;
                        elapsedMillis = 0L;
                        stage = 0;
                        lastActionTime = elapsedMillis;
                        startTrack(5);
                        saveSection(5);
                    }
                }
                // After step 6 is handled, runLoadStep(6) returns 6, so the loader stays on this
                // step.
                loadProgress = 100;
                break;
            case -1:
                return;
        }

        loadStep = runLoadStep(loadStep);
    }

    // Loads one batch of resources per call and returns the next step.
    private static int runLoadStep(int step) throws Exception {
        switch (step) {
            case 0:
                stopAllSounds();
                clearImageCache();
                break;
            case 1:
                loadProgress = 15;
                break;
            case 2:
                boardDigitSprite = new Sprite();
                openResourcePack("/2");
                boardDigitSprite.load(readRecord(6), 0);
                closeResource();

                // Every palette is cached before releaseCache, because the cache is needed only
                // while images are built.
                for(int i = 0; i < boardDigitSprite.paletteCount; ++i) {
                    boardDigitSprite.cacheImages(i, 0, -1, -1);
                }
                boardDigitSprite.releaseCache();
                loadProgress = 35;
                break;
            case 3:
                openResourcePack("/4");

                int i;
                // Only the layer at characterIndex is read, from entry 0 or 1. The other slot in
                // backgroundLayers and dialogCharacters keeps whatever it held before.
                for(i = 0; i < 2; ++i) {
                    if (i == characterIndex) {
                        backgroundLayers[i] = new Sprite();
                        backgroundLayers[i].load(readRecord(i), 0);
                        backgroundLayers[i].cacheImages(0, 0, -1, -1);
                        backgroundLayers[i].releaseCache();
                        dialogCharacters[i] = new AnimationPlayer(backgroundLayers[i]);
                    }
                }

                iconImages = new Sprite[2];
                buttonSprites = new AnimationPlayer[2];

                // Icons come from entries 2 and 3 of the same stream, which must still be open
                // here.
                for(i = 0; i < 2; ++i) {
                    iconImages[i] = new Sprite();
                    iconImages[i].load(readRecord(2 + i), 0);
                    iconImages[i].cacheImages(0, 0, -1, -1);
                    iconImages[i].releaseCache();
                    buttonSprites[i] = new AnimationPlayer(iconImages[i]);
                }

                closeResource();
                outcomeSprite = new Sprite();
                openResourcePack("/5");
                outcomeSprite.load(readRecord(21), 0);
                closeResource();
                outcomeSprite.cacheImages(0, 0, -1, -1);
                outcomeSprite.releaseCache();
                outcomeAnim = new AnimationPlayer(outcomeSprite);
                loadProgress = 50;
                break;
            case 4:
                tileSprite = new Sprite();
                ballImage = new Sprite();
                numberPadSprite = new Sprite();
                cursorImage = new Sprite();
                boardScoreText = new Sprite();
                miniGameBackdrop = new Sprite();
                bannerImage = new Sprite();
                starsSprite = new Sprite();
                openResourcePack("/10");
                tileSprite.load(readRecord(1), 0);
                ballImage.load(readRecord(5), 0);
                cursorImage.load(readRecord(2), 0);
                boardScoreText.load(readRecord(3), 0);
                miniGameBackdrop.load(readRecord(4), 0);
                // Both streams are closed before any caching, so caching does not depend on an
                // open stream.
                closeResource();
                openResourcePack("/5");
                bannerImage.load(readRecord(15), 0);
                starsSprite.load(readRecord(16), 0);
                numberPadSprite.load(readRecord(25), 0);
                closeResource();
                tileSprite.cacheImages(0, 0, -1, -1);
                tileSprite.releaseCache();
                ballImage.cacheImages(0, 0, -1, -1);
                ballImage.releaseCache();
                // numberPadSprite needs palettes 0 and 1, and starsSprite needs palettes 0 to 3. A
                // frame drawn with an uncached palette would be missing.
                numberPadSprite.cacheImages(0, 0, -1, -1);
                numberPadSprite.cacheImages(1, 0, -1, -1);
                numberPadSprite.releaseCache();
                cursorImage.cacheImages(0, 0, -1, -1);
                cursorImage.releaseCache();
                boardScoreText.cacheImages(0, 0, -1, -1);
                boardScoreText.releaseCache();
                miniGameBackdrop.cacheImages(0, 0, -1, -1);
                miniGameBackdrop.releaseCache();
                bannerImage.cacheImages(0, 0, -1, -1);
                bannerImage.releaseCache();
                starsSprite.cacheImages(0, 0, -1, -1);
                starsSprite.cacheImages(1, 0, -1, -1);
                starsSprite.cacheImages(2, 0, -1, -1);
                starsSprite.cacheImages(3, 0, -1, -1);
                starsSprite.releaseCache();
                hudButton = new AnimationPlayer(cursorImage);
                selectorButton = new AnimationPlayer(tileSprite);
                moveButton = new AnimationPlayer(tileSprite);
                // Marked finished at the start so the state-3 wait, which needs
                // moveButton.finished, can end before any row-clear animation has played.
                moveButton.finished = true;
                selectSprite = new AnimationPlayer(tileSprite);
                undoButton = new AnimationPlayer(tileSprite);
                hudButtonB = new AnimationPlayer(boardScoreText);
                hudButtonC = new AnimationPlayer(cursorImage);
                new AnimationPlayer(cursorImage);
                loadProgress = 75;
                break;
            case 5:
                loadProgress = 100;
                break;
            case 6:
                loadProgress = 100;
                return 6;
        }

        ++step;
        return step;
    }

    /**
     * Besides storing the state, entering 7 restarts bgAnim, and state 7 waits for it to finish.
     * Entering 5 flushes storage and plays track 1 on a pass or track 2 on a loss. Playback errors
     * are swallowed so the state change still takes effect.
     */
    private static void setGame7State(int newStage) {
        game7State = newStage;
        if (game7State == 7) {
            bgAnim.setAnimation(0, false);
        }

        if (game7State == 5) {
            if (allPassed) {
                stopAllSounds();

                try {
                    playTrack(1);
                } catch (Exception ignored) {
                }
            } else {
                stopAllSounds();

                try {
                    playTrack(2);
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * One frame of the round. game7State selects the phase: 0 aim, 1 tile in flight, 2 resolve the
     * hit, 3 settle delay, 5 result, 7 extra result page, 8 bonus flight, 9 tutorial.
     */
    private static void updateGame() throws Exception {
        if (wasPressed(32768) && !levelOver) {
            returnScreenId = screenId;
            forceTrack(22);
            bgAnim.setAnimation(0, false);
            resetGame();
        } else {
            // Holding key bit 1 for 50 consecutive frames wins the round. Any frame without it
            // resets the count.
            if (cheatActive) {
                if (isHeld(1)) {
                    ++holdTicks;
                    if (holdTicks >= 50) {
                        outcomeAnim.setAnimation(2, false);
                        levelOver = true;
                        allPassed = true;
                        setGame7State(5);
                        holdTicks = 0;
                    }
                } else {
                    holdTicks = 0;
                }
            }

            // Goals are not checked during the tutorial or after the level has ended.
            if (!levelOver && game7State != 9) {
                switch (goalType) {
                    case 0:
                        if (elapsedMillis / 1000L >= game7Goals[difficulty][goalType]) {
                            outcomeAnim.setAnimation(2, false);
                            levelOver = true;
                            allPassed = true;
                            setGame7State(5);
                        }
                        break;
                    case 1:
                        if (roundScore >= game7Goals[difficulty][goalType]) {
                            outcomeAnim.setAnimation(2, false);
                            levelOver = true;
                            allPassed = true;
                            setGame7State(5);
                        }
                        break;
                    case 2:
                        if (coinsEarned >= game7Goals[difficulty][goalType]) {
                            outcomeAnim.setAnimation(2, false);
                            levelOver = true;
                            allPassed = true;
                            setGame7State(5);
                        }
                }

                updateLauncher();
                if (rowsInPlay == 0) {
                    rowInterval = 2;
                } else {
                    switch (difficulty) {
                        case 0:
                            rowInterval = 10;
                            break;
                        case 1:
                            rowInterval = 8;
                            break;
                        case 2:
                            rowInterval = 6;
                    }
                }

                // A row is added once on each whole second that is a multiple of rowInterval, for
                // example at 8 s and 16 s when rowInterval is 8. lastRowSecond keeps it from repeating within
                // the same second.
                if (elapsedMillis / 1000L % rowInterval == 0L && lastRowSecond != elapsedMillis / 1000L && game7State != 3 && game7State != 8) {
                    addRows(1);
                    lastRowSecond = (int) elapsedMillis / 1000;
                }

                // The strip scrolls left by offsetY per frame and wraps when it reaches -288. Both
                // ends move together, so the span between them stays 324 px (28 to 352, then 36 to
                // 360).
                scrollX -= offsetY;
                scrollEndX -= offsetY;
                if (scrollX <= -288) {
                    scrollX = 36;
                    scrollEndX = 360;
                }
            }

            if (game7State == 0) {
                // Eight rows loses the round (levelOver); reachedGap true keeps the miss marker hidden.
                if (rowsInPlay >= 8) {
                    levelOver = true;
                    stateTimer = 0;
                    reachedGap = true;
                    shotValue = -1;
                    setGame7State(3);
                }

                if (wasPressed(16416)) {
                    shotColumn = launcherColumn;
                    shotY = 498;
                    shotValue = nextTile;
                    attempts++;
                    forceTrack(19);
                    selectSprite.setAnimation(9 + shotValue - 1, true);
                    setGame7State(1);
                }
            } else if (game7State == 1) {
                // The tile rises shotSpeed px per frame. Its stop line, 31 + rowsInPlay * 64, is one
                // row below the bottom row: with 3 rows, the rows sit at 159, 95 and 31, and the
                // tile stops at 223.
                shotY -= shotSpeed;
                // The scrollX terms cancel, so this compares columns only. A tile that misses both
                // gap columns, or is fired with no rows, stops below the bottom row and is drawn
                // there in state 3.
                if ((scrollX + shotColumn * 36 != scrollX + hiddenSlots[baseRow][0] * 36 && scrollX + shotColumn * 36 != scrollX + hiddenSlots[baseRow][1] * 36) || rowsInPlay == 0) {
                    if (shotY < 31 + rowsInPlay * 64) {
                        reachedGap = false;
                        stateTimer = 0;
                        shotY = 31 + rowsInPlay * 64;
                        clearStreak = 0;
                        setGame7State(3);
                    }
                } else if (shotY < 31 + rowsInPlay * 64) {
                    reachedGap = true;
                    setGame7State(2);
                }
            } else {
                if (game7State == 2) {
                    // firstGapValue and secondGapValue hold the wanted values for gap slots 0 and 1 of
                    // the bottom row, and -1 marks a gap already filled. A tile matching either
                    // value counts as a hit in either gap.
                    if (shotValue == firstGapValue || shotValue == secondGapValue) {
                        ++hits;
                        // With both gaps open, the gap that was hit closes. If the tile carried
                        // the other gap's value, the values are swapped so the gap still open
                        // expects the value that was not used.
                        if (firstGapValue != -1 && secondGapValue != -1) {
                            if (shotColumn == hiddenSlots[baseRow][0]) {
                                if (shotValue != firstGapValue) {
                                    tiles[baseRow][hiddenSlots[baseRow][0]] = secondGapValue;
                                    tiles[baseRow][hiddenSlots[baseRow][1]] = firstGapValue;
                                    secondGapValue = firstGapValue;
                                }

                                hiddenSlots[baseRow][0] = -1;
                                firstGapValue = -1;
                            } else {
                                if (shotValue != secondGapValue) {
                                    tiles[baseRow][hiddenSlots[baseRow][0]] = secondGapValue;
                                    tiles[baseRow][hiddenSlots[baseRow][1]] = firstGapValue;
                                    firstGapValue = secondGapValue;
                                }

                                hiddenSlots[baseRow][1] = -1;
                                secondGapValue = -1;
                            }

                            setGame7State(0);
                        } else {
                            clearHiddenSlots();
                            rowCleared = true;
                            stateTimer = 10;
                            ++clearStreak;
                            ++chainCount;
                            startCoinAnimation();
                            ++coinsEarned;
                            roundScore = roundScore + bonusTable[rowsInPlay] + coinTierBonus + dropPoints[difficulty];
                            moveButton.setAnimation(18, false);
                            setGame7State(3);
                        }
                    } else {
                        // Wrong value: the tile is written into the bottom row at the column it
                        // hit, and the row stays.
                        tiles[baseRow][shotColumn] = shotValue;
                        clearHiddenSlots();
                        rowCleared = false;
                        stateTimer = 0;
                        clearStreak = 0;
                        setGame7State(3);
                    }
                } else if (game7State == 3) {
                    ++stateTimer;
                    // The state waits more than 10 frames and also for the row-clear animation.
                    if (stateTimer > 10 && moveButton.finished) {
                        if (levelOver) {
                            outcomeAnim.setAnimation(1, false);
                            allPassed = false;
                            setGame7State(5);
                        } else if (reachedGap) {
                            if (rowCleared) {
                                // Clearing the hint row while the selector is showing starts the
                                // bonus flight (state 8).
                                if (baseRow == hintCells[0] && ghostVisible) {
                                    moveButton.setAnimation(18, false);
                                    undoButton.setAnimation(19, false);
                                    setGame7State(8);
                                } else {
                                    setGame7State(0);
                                }

                                ++boxesDone;
                                removeFrontRow();
                                rowCleared = false;
                            } else {
                                // A miss on the hint row resets the chain and hides the selector.
                                if (baseRow == hintCells[0]) {
                                    chainCount = 0;
                                    ghostVisible = false;
                                }

                                removeFrontRow();
                                addRows(penaltyRows);
                                setGame7State(0);
                            }

                            reachedGap = false;
                        } else {
                            setGame7State(0);
                        }
                    }

                    selectSprite.advance();
                } else if (game7State == 5) {
                    if (wasPressed(16416) && outcomeAnim.finished) {
                        if (allPassed) {
                            // Only a pass adds to the per-difficulty total and the best score,
                            // then saves section 1. Queued pages from takeFlaggedIndex, then
                            // unlockNoticePending, are shown as state 7 before leaving for screen 20.
                            game7ScoreTotals[difficulty] += roundScore;
                            game7Best = roundScore > game7Best ? roundScore : game7Best;
                            updateClearedRowsAchievement();
                            updateRoundAchievement();
                            checkUnlocks();
                            saveSection(1);
                        }

                        if (takeFlaggedIndex()) {
                            resultPageType = 0;
                            setGame7State(7);
                        } else if (unlockNoticePending) {
                            resultPageType = 1;
                            setGame7State(7);
                        } else {
                            openDialog(20, new int[]{20, -1, -1, 247, 0, 0});
                        }
                    }
                } else if (game7State == 7) {
                    if (wasPressed(16416) && bgAnim.finished) {
                        if (resultPageType == 1) {
                            // The unlockNoticePending page is shown once and then cleared.
                            unlockNoticePending = false;
                        }

                        if (takeFlaggedIndex()) {
                            resultPageType = 0;
                            setGame7State(7);
                        } else if (unlockNoticePending) {
                            resultPageType = 1;
                            setGame7State(7);
                        } else {
                            openDialog(20, new int[]{20, -1, -1, 247, 0, 0});
                        }
                    }
                } else if (game7State == 8) {
                    // bonusY starts at the selector's y, recorded in drawTileRows, and grows by
                    // bonusFallSpeed each frame. When both animations finish, coinsEarned gains one per
                    // row.
                    bonusY += bonusFallSpeed;
                    if (ghostActive) {
                        if (moveButton.finished || undoButton.finished) {
                            coinsEarned += rowsInPlay;
                            resetTileRows();
                            ghostVisible = false;
                            ghostActive = false;
                            catchSoundPlayed = false;
                            setGame7State(0);
                        }
                    } else if (bonusY >= 498 && (bonusX + 12 >= launcherX && bonusX - 12 <= launcherX)) {
                        ghostActive = true;
                        if (!catchSoundPlayed) {
                            forceTrack(20);
                            catchSoundPlayed = true;
                        }
                    } else if (bonusY >= 640) {
                        ghostVisible = false;
                        ghostActive = false;
                        moveButton.finished = true;
                        setGame7State(0);
                    }
                } else if (game7State == 9) {
                    if (actionValue != -1) {
                        scrollText();
                    }

                    // A press first finishes the current text and only then moves to the next
                    // tutorial step.
                    if (wasPressed(16416)) {
                        if (textReveal) {
                            textReveal = false;
                        } else {
                            runIntro();
                        }
                    }

                    // The bottom row blinks, toggling every 11 frames, and drawTileRows hides it
                    // while blink is set.
                    if (tutorialStep == 0) {
                        ++stateTimer;
                        if (stateTimer > 10) {
                            stateTimer = 0;
                            blink = !blink;
                        }
                    }

                    // The demo tile loops from 498 up to the bottom row, at half speed.
                    if (tutorialStep == 3) {
                        shotY -= shotSpeed / 2;
                        if (shotY < 31 + (rowsInPlay - 1) * 64) {
                            shotY = 498;
                        }
                    }
                }
            }
        }
    }

    /**
     * Text ids run from 155 upward, one per step. Step 5 leaves the tutorial.
     */
    private static void runIntro() throws Exception {
        ++tutorialStep;
        actionValue = 154 + tutorialStep;
        switch (tutorialStep) {
            case 1:
                blink = false;
                statusText = getText(2, actionValue);
                initScreen(1);
                break;
            case 2:
                statusText = getText(2, actionValue);
                initScreen(1);
                break;
            case 3:
                shotColumn = launcherColumn;
                shotY = 498;
                shotValue = nextTile;
                statusText = getText(2, actionValue);
                initScreen(1);
                break;
            case 4:
                statusText = getText(2, actionValue);
                initScreen(1);
                break;
            case 5:
                switchState(6, 15, popState(), 108, 620);
        }

    }

    private static void drawIntroPanel() throws Exception {
        if (game7State == 9) {
            initKeys(100);
            resetButtonCount();
            addKey(-6, 0, 560, 90, 80);
            switch (tutorialStep) {
                case 0:
                    drawMenuPanel(1);
                    break;
                case 1:
                    leftArrow.drawAt(38, 498, 0, true);
                    rightArrow.drawAt(118, 498, 0, true);
                    drawMenuPanel(4);
                    break;
                case 2:
                    upArrow.drawAt(78, 458, 0, true);
                    downArrow.drawAt(78, 538, 0, true);
                    drawMenuPanel(4);
                    break;
                case 3:
                    upArrow.drawAt(98, 488, 0, true);
                    tileSprite.paintSprite(screenGraphics, -1 + shotValue, 28 + shotColumn * 36 + 12, shotY, 0);
                // No break here: step 3 also paints menu 1 over the demo tile.
                case 4:
                    drawMenuPanel(1);
            }
        }

    }

    /**
     * Order sets what covers what: the board over the backdrop, the HUD over the board, and the
     * tutorial panel last on top.
     */
    private static void paintFrame() throws Exception {
        drawMiniGameBackdrop();
        drawScoreLine();
        drawTileRows();
        drawLauncher();
        drawFlyingTile();
        drawResultDialog();
        drawCoinAnimation();
        drawExtraResultPage();
        if (game7State != 9) {
            ballImage.paintSprite(screenGraphics, 0, 142, 552, 0);
            ballImage.paintSprite(screenGraphics, 2, 188, 552, 0);
        }

        drawIntroPanel();
    }

    private static void drawMiniGameBackdrop() throws Exception {
        miniGameBackdrop.paintSprite(screenGraphics, 0, 180, 320, 0);
        if ((screenId == 23 || screenId == 16) && game7State != 9) {
            background2.paintSprite(screenGraphics, 64, 180, 303, 0);
        }

        if (screenId != 16 && screenId != 20 && game7State != 5 && game7State != 7 && game7State != 4 && screenId != 17) {
            bannerImage.paintSprite(screenGraphics, 35, 180, 320, 0);
        }

        if (screenId != 16 && screenId != 20 && game7State != 5 && game7State != 7 && game7State != 4 && screenId != 17) {
            if (pressedKeyCode == -6) {
                bannerImage.paintSprite(screenGraphics, 37, 180, 320, 0);
            }
        }

    }

    private static void drawTileRows() throws Exception {
        int rowIndex;
        for(rowIndex = 0; rowIndex < rowsInPlay; ++rowIndex) {
            // Row 0 is baseRow and is drawn lowest. Each later row sits 64 px higher.
            int rowY = 31 + (rowsInPlay - rowIndex - 1) * 64;
            // Rows are kept in a ring of eight, starting at baseRow.
            int srcCol = baseRow + rowIndex >= 8 ? baseRow + rowIndex - 8 : baseRow + rowIndex;
            if (baseRow != srcCol || !blink) {
                for(int slot = 0; slot < 9; ++slot) {
                    int cellX = scrollX + slot * 36 + 12;
                    int cardOffset = -1;
                    // Frame index is the value plus this offset: value - 1 in the bottom row and
                    // value + 8 in the others.
                    if (baseRow != srcCol) {
                        cardOffset = 8;
                    }

                    if (ghostActive && game7State == 8) {
                        if (srcCol == baseRow) {
                            moveButton.drawAt(cellX, rowY, 0, false);
                        } else {
                            undoButton.drawAt(cellX, rowY, 0, false);
                        }
                    } else if (rowCleared && baseRow == srcCol && game7State == 3 && reachedGap) {
                        moveButton.drawAt(cellX, rowY, 0, false);
                    } else if (!rowCleared && baseRow == srcCol && game7State == 3 && reachedGap && tiles[srcCol][slot] == shotValue) {
                        selectSprite.drawAt(cellX, rowY, 0, false);
                    } else if (ghostVisible && srcCol == hintCells[0] && slot == hintCells[1]) {
                        // The selector's position is stored here as the start point for the bonus
                        // flight.
                        bonusX = cellX;
                        bonusY = rowY;
                        selectorButton.drawAt(cellX, rowY, 0, true);
                    } else if (slot != hiddenSlots[srcCol][0] && slot != hiddenSlots[srcCol][1]) {
                        tileSprite.paintSprite(screenGraphics, cardOffset + tiles[srcCol][slot], cellX, rowY, 0);
                    }
                }
            }
        }

        if (game7State == 8 && !ghostActive) {
            selectorButton.drawAt(bonusX, bonusY, 0, true);
        }

        if (rowCleared && game7State == 3 && reachedGap) {
            moveButton.advance();
        }

        if (ghostActive && game7State == 8) {
            moveButton.advance();
            undoButton.advance();
        }

    }

    private static void drawLauncher() throws Exception {
        resetButtonCount();
        initKeys(100);
        if (screenId == 23) {
            addKey(-1, 107, 542, 67, 47);
            addKey(-2, 180, 542, 67, 47);
            // The fire key's hit area follows the launcher column.
            addKey(-5, launcherX + 12 - 40, 467, 72, 57);
            addKey(-6, 0, 560, 90, 80);
        }

        // Frame 51 is painted first and the next tile 2 px higher on top of it.
        tileSprite.paintSprite(screenGraphics, 51, launcherX + 12, 498, 0);
        tileSprite.paintSprite(screenGraphics, -1 + nextTile, launcherX + 12, 496, 0);
    }

    private static void drawFlyingTile() throws Exception {
        if (game7State == 1) {
            tileSprite.paintSprite(screenGraphics, -1 + shotValue, 28 + shotColumn * 36 + 12, shotY, 0);
        }

        if (game7State == 3 && !reachedGap) {
            selectSprite.drawAt(28 + shotColumn * 36 + 12, shotY, 0, false);
        }

    }

    private static void drawResultDialog() throws Exception {
        // Mode 7 shows the dialog in state 5, and mode 8 when game8State is 8. The status bar
        // waits for the dialog animation to end.
        if (levelOver && (gameMode == 7 && game7State == 5 || gameMode == 8 && game8State == 8)) {
            outcomeAnim.drawAt(180, 320, 0, true);
            if (outcomeAnim.finished) {
                drawStatusBar();
            }
        }

    }

    private static void drawScoreLine() throws Exception {
        if (game7State != 9) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 530, 360, 16);
            drawText(bodyFont, 0, getText(2, 41) + ": " + roundScore, 10, 531, 0);
            switch (goalType) {
                case 0:
                    // Measuring the widest counter text sets Sprite.maxLineWidth, so the label
                    // ends left of the counter however many digits it has.
                    bodyFont.measureText(" " + game7Goals[difficulty][goalType] + "/" + game7Goals[difficulty][goalType]);
                    drawText(bodyFont, 0, getText(2, 53) + ": ", 350 - Sprite.maxLineWidth, 531, 8);
                    drawText(bodyFont, 0, String.valueOf(elapsedMillis / 1000L) + "/" + game7Goals[difficulty][goalType], 350, 531, 8);
                    break;
                case 1:
                    drawText(bodyFont, 0, getText(2, 171) + " " + game7Goals[difficulty][goalType], 350, 531, 8);
                    break;
                case 2:
                    bodyFont.measureText(" " + game7Goals[difficulty][goalType] + "/" + game7Goals[difficulty][goalType]);
                    drawText(bodyFont, 0, getText(2, 42) + ":  ", 350 - Sprite.maxLineWidth, 531, 8);
                    drawText(bodyFont, 0, String.valueOf(coinsEarned) + "/" + game7Goals[difficulty][goalType], 350, 531, 8);
            }
        }

    }

  private static void drawCoinAnimation() throws Exception
  {
    // The coin animation plays until done, except in game7State 5.
    if (!boardCursor.finished && game7State != 5)
    {
      boardCursor.drawAt(180, 320, 0, true);
    }
  }

  private static void drawExtraResultPage() throws Exception
  {
    if (gameMode == 7 && game7State == 7 || gameMode == 8 && game8State == 9)
      drawCounterPanel();
  }

  private static void fillTileRows()
  {
    // Allocated once and reused. Every call refills all 8 rows.
    if (tiles == null)
    {
      tiles = new int[8][];
    }
    if (hiddenSlots == null)
    {
      hiddenSlots = new int[8][2];
    }
    for (int i = 0; i < 8; ++i)
    {
      fillTileRow(i);
    }
    readMissingDigits();
  }

  // Fills one row with the digits 1-9 in random order and picks the slots to hide.
  private static void fillTileRow(int column)
  {
    tiles[column] = new int[9];
    for (int i = 0; i < 9; ++i)
    {
      tiles[column][i] = i + 1;
    }
    for (int i = 0; i < 9; ++i)
    {
      int swap = randomBetween(0, 8);
      int temp = tiles[column][swap];
      tiles[column][swap] = tiles[column][i];
      tiles[column][i] = temp;
    }
    hiddenSlots[column][0] = randomBetween(0, 9);
    // When the roll is at or under the level's chance, a second slot is hidden. Otherwise both
    // entries match and readMissingDigits collapses them.
    if (randomBetween(0, 100) <= DOUBLE_HIDE_CHANCE[difficulty])
    {
      do
      {
        // Re-rolled until it differs from the first, so a double hide always covers two distinct
        // slots.
        hiddenSlots[column][1] = randomBetween(0, 9);
      } while (hiddenSlots[column][0] == hiddenSlots[column][1]);
    }
    else
    {
      hiddenSlots[column][1] = hiddenSlots[column][0];
    }
    if (chainCount >= 10 && !ghostVisible)
    {
      // The hint goes to the row just past the visible window, wrapping at 8. First 6 with 3
      // visible gives row 1.
      hintCells[0] = (baseRow + rowsInPlay >= 8) ? (baseRow + rowsInPlay - 8) : (baseRow + rowsInPlay);
      do
      {
        // Re-rolled until it differs from both hidden slots of that row.
        hintCells[1] = randomBetween(0, 9);
      } while (hintCells[1] == hiddenSlots[hintCells[0]][0] || hintCells[1] == hiddenSlots[hintCells[0]][1]);
      chainCount = 0;
      // Animations are numbered from 0 for digit 1, so digit 9 uses 8.
      selectorButton.setAnimation(tiles[hintCells[0]][hintCells[1]] - 1, true);
      ghostVisible = true;
    }
  }

  private static void addRows(int amount)
  {
    rowsInPlay = (rowsInPlay + amount > 8) ? 8 : (rowsInPlay + amount);
  }

  private static void removeFrontRow()
  {
    // The row leaving the front is refilled before the start index moves on. readMissingDigits must
    // run after the move so it reads the new front row.
    fillTileRow(baseRow);
    baseRow = (baseRow + 1 >= 8) ? 0 : (baseRow + 1);
    readMissingDigits();
    // Never drops below 0.
    rowsInPlay = (rowsInPlay - 1 >= 0) ? (rowsInPlay - 1) : 0;
  }

  private static void resetTileRows()
  {
    // Both are reset before refilling, because readMissingDigits reads baseRow.
    rowsInPlay = 0;
    baseRow = 0;
    fillTileRows();
  }

  private static void updateLauncher()
  {
    if (wasPressed(1028))
    {
      // Wraps 9 to 1, and the branch below wraps 1 to 9.
      nextTile = (nextTile + 1 > 9) ? 1 : (nextTile + 1);
    }
    else if (wasPressed(2304))
    {
      nextTile = (nextTile - 1 < 1) ? 9 : (nextTile - 1);
    }
    if (isHeld(4112))
    {
      // Moves 5 pixels per held frame, clamped to scrollX..scrollX + 288.
      launcherX = (launcherX - 5 < scrollX) ? scrollX : (launcherX - 5);
    }
    else if (isHeld(8256))
    {
      launcherX = (launcherX + 5 > scrollX + 288) ? (scrollX + 288) : (launcherX + 5);
    }
    else
    {
      // Without a held direction, the cursor snaps to the column centre, 28 + column * 36, so
      // column 2 is at 100.
      launcherX = 28 + launcherColumn * 36;
    }
    // A drag overrides key movement and is clamped to 28..332.
    if (isDragging() && pressedKeyCode == -5)
    {
      launcherX = touchX;
      if (touchX < 28)
        launcherX = 28;
      if (touchX > 332)
        launcherX = 332;
    }
    // Rounds to the nearest column centre, 28 + column * 36: 100 gives column 2, and so does
    // anything less than 18 pixels from it.
    launcherColumn = (launcherX - 10) / 36;
  }

  private static void readMissingDigits()
  {
    firstGapValue = tiles[baseRow][hiddenSlots[baseRow][0]];
    secondGapValue = tiles[baseRow][hiddenSlots[baseRow][1]];
    // One hidden slot is stored as the same slot twice. The second is turned into -1 here, so only
    // firstGapValue holds a missing digit.
    if (firstGapValue == secondGapValue)
    {
      secondGapValue = -1;
      hiddenSlots[baseRow][1] = -1;
    }
  }

  private static void clearHiddenSlots()
  {
    hiddenSlots[baseRow][0] = -1;
    hiddenSlots[baseRow][1] = -1;
  }

  private static void startCoinAnimation()
  {
    if (coinsEarned <= 3)
    {
      coinTierBonus = 100;
      // Each coin tier has its own block of animations, starting at 1, 5 and 9.
      boardCursor.setAnimation(1 + randomBetween(0, 4), false);
    }
    else if (coinsEarned <= 6)
    {
      coinTierBonus = 200;
      boardCursor.setAnimation(5 + randomBetween(0, 4), false);
    }
    else
    {
      coinTierBonus = 300;
      boardCursor.setAnimation(9 + randomBetween(0, 4), false);
    }
  }

  // Shifts the queue forward and puts the new unit at the back.
  private static void pushUnit(Character unit)
  {
    // Slot 1 moves to 0 and slot 2 to 1, dropping the old front unit. Slot 2 is left for the new
    // one.
    for (int i = 1; i < 3; ++i)
    {
      patterns[i - 1] = patterns[i];
      patterns[i] = null;
    }
    patterns[2] = unit;
  }

  private static void setUnit(Character unit, int index)
  {
    // The queue has three slots; higher indexes are ignored.
    if (index >= 3)
      return;
    patterns[index] = unit;
  }

  private static void clearUnits()
  {
    for (int i = 0; i < 3; ++i)
    {
      patterns[i] = null;
    }
  }

  private static void initUnits()
  {
    Object none = null;
    Character first = new Character(0);
    first.setState(3);
    setUnit(first, 0);
    int secondType = randomBetween(0, 4);
    Character second = new Character(secondType);
    second.setState(1);
    setUnit(second, 1);
    int thirdType = randomBetween(0, 4);
    Character third = new Character(thirdType);
    third.setState(0);
    setUnit(third, 2);
    // Only the front unit gets a pick selected. The other two only get their states set.
    patterns[0].selectFirstPick();
  }

  private static void runCurrentSceneLoop() throws Exception
  {
    // Buttons are re-registered every frame. Codes 49-57 are the characters '1'-'9', laid out like
    // the keypad drawn in drawGame8Screen.
    resetButtonCount();
    initKeys(100);
    addKey(Canvas.KEY_NUM1, 50, 490, 50, 42);
    addKey(Canvas.KEY_NUM2, 104, 490, 50, 42);
    addKey(Canvas.KEY_NUM3, 158, 490, 50, 42);
    addKey(Canvas.KEY_NUM4, 212, 490, 50, 42);
    addKey(Canvas.KEY_NUM5, 266, 490, 50, 42);
    addKey(Canvas.KEY_NUM6, 77, 540, 50, 42);
    addKey(Canvas.KEY_NUM7, 131, 540, 50, 42);
    addKey(Canvas.KEY_NUM8, 185, 540, 50, 42);
    addKey(Canvas.KEY_NUM9, 239, 540, 50, 42);
    addKey(-6, 0, 560, 90, 80);
    // Leaving is refused once the game is over or in state 10.
    if (wasPressed(32768) && !levelOver && game8State != 10)
    {
      returnScreenId = screenId;
      bgAnim.setAnimation(0, false);
      forceTrack(22);
      resetGame();
      return;
    }
    // Holding the key for 50 frames ends the round.
    if (cheatActive)
    {
      if (isHeld(1))
      {
        holdTicks++;
        if (holdTicks >= 50)
        {
          // Same ending as a reached goal: the score is recorded and the result panel is shown.
          stopAllSounds();
          playTrack(1);
          outcomeAnim.setAnimation(2, false);
          levelOver = true;
          allPassed = true;
          game8State = 8;
          clearUnits();
          holdTicks = 0;
        }
      }
      else
      {
        holdTicks = 0;
      }
    }
    if (!levelOver && game8State != 12)
    {
      switch (goalType)
      {
      case 0:
        // The clock is in milliseconds and the target in seconds, so 61500 ms counts as 61.
        if (elapsedMillis / 1000L >= GOAL_TARGETS[difficulty][goalType])
        {
          outcomeAnim.setAnimation(2, false);
          levelOver = true;
          allPassed = true;
          stopAllSounds();
          playTrack(1);
          game8State = 8;
          clearUnits();
        }
        break;
      case 1:
        if (roundScore >= GOAL_TARGETS[difficulty][goalType])
        {
          outcomeAnim.setAnimation(2, false);
          levelOver = true;
          allPassed = true;
          stopAllSounds();
          playTrack(1);
          game8State = 8;
          clearUnits();
        }
        break;
      case 2:
        if (patternsSolved >= GOAL_TARGETS[difficulty][goalType])
        {
          outcomeAnim.setAnimation(2, false);
          levelOver = true;
          allPassed = true;
          stopAllSounds();
          playTrack(1);
          game8State = 8;
          clearUnits();
        }
        break;
      default:
        break;
      }
    }
    // A digit is taken only in the three answering states. State 4 plays the check animation
    // before the digit is judged.
    if (readDigitKey() && (game8State == 0 || game8State == 1 || game8State == 2) && !levelOver && game8State != 12)
    {
      inputEnabled = false;
      attempts++;
      if (game8State == 0)
      {
        hudButtonB.setAnimation(0, false);
      }
      else if (game8State == 1)
      {
        hudButtonB.setAnimation(1, false);
      }
      else if (game8State == 2)
      {
        hudButtonB.setAnimation(2, false);
      }
      hudButtonC.setAnimation(12 + stage, false);
      game8State = 4;
    }
    // States 0-2 are answering stages with a time limit, and 3 is a lost life. 4 judges a digit, 5
    // and 6 finish a unit and bring in the next, and 7 waits out a timeout. 8 and 9 are result
    // pages, and 12 is the tutorial.
    switch (game8State)
    {
    case 0:
      if (elapsedMillis - lastActionTime > MOVE_TIME_LIMITS[difficulty])
      {
        // A timeout in stages 0 and 1 moves on to the next stage. In stage 2 it costs a life
        // instead.
        game8State = 7;
        patterns[0].setState(4);
        stage = 1;
        return;
      }
      break;
    case 1:
      if (elapsedMillis - lastActionTime > MOVE_TIME_LIMITS[difficulty])
      {
        game8State = 7;
        patterns[0].setState(6);
        stage = 2;
        return;
      }
      break;
    case 2:
      if (elapsedMillis - lastActionTime > MOVE_TIME_LIMITS[difficulty])
      {
        patterns[0].setState(8);
        hudButtonB.setAnimation(3, true);
        game8State = 3;
        forceTrack(17);
        return;
      }
      break;
    case 3:
      if (patterns[0].isAnimationDone())
      {
        patternLives--;
        if (patternLives <= 0)
        {
          levelOver = true;
          outcomeAnim.setAnimation(1, false);
          allPassed = false;
          stopAllSounds();
          playTrack(2);
          game8State = 8;
          clearUnits();
          return;
        }
        // With lives left, stage 2 is replayed with a fresh timer.
        lastActionTime = elapsedMillis;
        game8State = 2;
        patterns[0].setState(7);
        return;
      }
      break;
    case 4:
      if (hudButtonC.finished)
      {
        inputEnabled = true;
        if (patterns[0].isValueAvailable(enteredDigit))
        {
          hits++;
          forceTrack(8);
          // The digit is written into the selected slot, and whichever pick held that slot is
          // cleared.
          patterns[0].shuffled[currentPick] = enteredDigit;
          if (patterns[0].picks[0] == currentPick)
          {
            patterns[0].picks[0] = -1;
          }
          else
          {
            patterns[0].picks[1] = -1;
          }
          if (patterns[0].countPicks() == 0)
          {
            forceTrack(18);
            game8State = 5;
            patterns[0].setState(9);
            return;
          }
          // Another pick remains, so the same stage continues.
          game8State = stage;
          patterns[0].selectFirstPick();
          return;
        }
        forceTrack(7);
        // A wrong digit adds one full move limit to the clock. Since lastActionTime is not reset,
        // the timeout check in states 0-2 is exceeded as soon as any time has passed since the
        // last action.
        elapsedMillis += MOVE_TIME_LIMITS[difficulty];
        game8State = stage;
        patterns[0].setState(3 + stage * 2);
        return;
      }
      break;
    case 5:
      if (patterns[0].isAnimationDone())
      {
        playMode++;
        patterns[0] = null;
        patterns[1].setState(2);
        patternsSolved++;
        // The stage score plus a per-level bonus.
        roundScore += PATTERN_SOLVED_SCORES[stage] + PATTERN_DIFFICULTY_BONUS[difficulty];
        game8State = 6;
        return;
      }
      break;
    case 6:
      if (patterns[1].isAnimationDone())
      {
        Character unit;
        // The old second unit becomes the front, and a random unit joins at the back.
        pushUnit(unit = new Character(randomBetween(0, 4)));
        patterns[0].setState(3);
        patterns[0].selectFirstPick();
        patterns[1].setState(1);
        game8State = 0;
        stage = 0;
        lastActionTime = elapsedMillis;
        return;
      }
      break;
    case 7:
      if (patterns[0].isAnimationDone())
      {
        lastActionTime = elapsedMillis;
        game8State = stage;
        patterns[0].setState(3 + stage * 2);
        return;
      }
      break;
    case 8:
      if (wasPressed(16416) && outcomeAnim.finished)
      {
        // Only a reached goal saves; running out of lives sets allPassed to false.
        if (allPassed)
        {
          game8Best = (roundScore > game8Best) ? roundScore : game8Best;
          updateClearedRowsAchievement();
          checkUnlocks();
          saveSection(1);
        }
        // Page 0 comes first while takeFlaggedIndex holds, then page 1 if unlockNoticePending is set.
        // Otherwise the game screen is replaced.
        if (takeFlaggedIndex())
        {
          resultPageType = 0;
          game8State = 9;
          bgAnim.setAnimation(0, false);
          return;
        }
        if (unlockNoticePending)
        {
          resultPageType = 1;
          game8State = 9;
          bgAnim.setAnimation(0, false);
          return;
        }
        openDialog(20, new int[]
        {
            21,
            -1,
            -1,
            247,
            0,
            0
        });
        return;
      }
      break;
    case 9:
      if (wasPressed(16416) && bgAnim.finished)
      {
        if (resultPageType == 1)
        {
          unlockNoticePending = false;
        }
        if (takeFlaggedIndex())
        {
          resultPageType = 0;
          // State 9 keeps showing page 0 for as long as takeFlaggedIndex returns true.
          game8State = 9;
          bgAnim.setAnimation(0, false);
          return;
        }
        if (unlockNoticePending)
        {
          resultPageType = 1;
          setGame7State(7);
          return;
        }
        openDialog(20, new int[]
        {
            21,
            -1,
            -1,
            247,
            0,
            0
        });
        return;
      }
      break;
    case 12:
      if (actionValue != -1)
      {
        scrollText();
      }
      if (wasPressed(16416))
      {
        // A pending pause swallows one confirm press.
        if (textReveal)
        {
          textReveal = false;
          return;
        }
        advanceStage();
      }
      break;
    default:
      break;
    }
  }

  private static void advanceStage() throws Exception
  {
    tutorialStep++;
    // Steps 1, 2 and 3 use text ids 152, 153 and 154. Step 3 ends the tutorial.
    actionValue = 151 + tutorialStep;
    switch (tutorialStep)
    {
    case 1:
      hudButtonC.setAnimation(14, false);
      pattern.playAnimation(17 + 6, false);
      hudButtonB.setAnimation(2, false);
      statusText = getText(2, actionValue);
      initScreen(1);
      return;
    case 2:
      pattern.animator.setAnimation(17 + 18, true);
      statusText = getText(2, actionValue);
      initScreen(1);
      return;
    case 3:
      clearUnits();
      switchState(6, 15, popState(), 108, 620);
      break;
    default:
      break;
    }
  }

  private static void doubleAction() throws Exception
  {
    if (game8State == 12)
    {
      initKeys(100);
      resetButtonCount();
      addKey(-6, 0, 560, 90, 80);
      switch (tutorialStep)
      {
      case 0:
      {
        pattern.animator.drawAt(180, 320, 0, false);
        int cellIndex = 0;
        // cellIndex still advances past hidden picks, so later digits land on their own cells.
        for (int i = 0; i < 9; i++)
        {
          cellIndex = nextCell(pattern, cellIndex);
          if (i != pattern.picks[0] && i != pattern.picks[1])
          {
            drawSprite(screenGraphics, boardDigitSprite, 1, pattern.shuffled[i], 180 + pattern.getCenterX(cellIndex), 320 + pattern.getCenterY(cellIndex));
            cellIndex++;
          }
          else
          {
            cellIndex++;
          }
        }

        int c1CellIndex = cellIndexAt(pattern, pattern.picks[0]);

        hudButtonB.drawAt(180 + pattern.getCenterX(c1CellIndex), 320
            + pattern.getCenterY(c1CellIndex), 0, true);

        drawMenuPanel(1);
        return;
      }
      case 1:
        if (!hudButtonC.finished)
        {
          pattern.animator.drawAt(180, 320, 0, false);

          int c1CellIndex = cellIndexAt(pattern, pattern.picks[0]);

          hudButtonC.drawAt(180 + pattern.getCenterX(c1CellIndex),
              320 + pattern.getCenterY(c1CellIndex), 0, true);

          hudButtonB.drawAt(180 + pattern.getCenterX(c1CellIndex),
              320 + pattern.getCenterY(c1CellIndex), 0, false);

          int cellIndex = 0;
          for (int i = 0; i < 9; i++)
          {
            cellIndex = nextCell(pattern, cellIndex);
            drawSprite(screenGraphics, boardDigitSprite, 1,
                pattern.shuffled[i], 180 + pattern.getCenterX(cellIndex),
                320 + pattern.getCenterY(cellIndex));
            cellIndex++;
          }
        }
        else
        {
          pattern.animator.drawAt(180, 320, 0, true);

          if (pattern.animator.finished)
          {
            hudButtonC.setAnimation(14, false);
            pattern.playAnimation(17 + 6, false);
          }

        }

        drawMenuPanel(1);
        return;
      case 2:
      {
        pattern.animator.drawAt(180, 320, 0, true);

        int cellIndex = 0;
        for (int i = 0; i < 9; i++)
        {
          cellIndex = nextCell(pattern, cellIndex);
          if (i != pattern.picks[0] && i != pattern.picks[1])
          {
            drawSprite(screenGraphics, boardDigitSprite, 1, pattern.shuffled[i], 180 + pattern.getCenterX(cellIndex), 320 + pattern.getCenterY(cellIndex));
            cellIndex++;
          }
          else
          {
            cellIndex++;
          }
        }

        // Cycles the life bar in the demo every 24 frames.
        if (demoFrame % 24 == 0 && screenId == 23)
        {
          // Counts 3, 2, 1, 0, then back to 3.
          patternLives = (patternLives - 1 < 0) ? 3 : patternLives - 1;
          demoFrame = 0;
        }
        demoFrame++;

        drawMenuPanel(3);
        break;
      }
      default:
        break;
      }
    }
  }

  private static void drawGame8Screen() throws Exception
  {
    drawGame8Backdrop();
    resetUnitPositions();
    drawBrickGuide();
    drawPickMarker();
    drawBrickScore();
    drawResultDialog();
    for (int i = 0; i < 9; i++)
    {
      // Keys 0-4 sit on the row at 490 from x 50, and keys 5-8 on the row at 540 from x 77, 54
      // apart. Frame 2i is idle and 2i + 1 pressed, so key 6 is at x 131 with frames 12 and 13.
      if (i >= 5)
      {
        numberPadSprite.paintSprite(screenGraphics, i * 2, 77 + 54 * (i - 5), 540, 0);
      }
      else
      {
        numberPadSprite.paintSprite(screenGraphics, i * 2, 50 + 54 * i, 490, 0);
      }
    }
    // The pressed highlight is hidden in the tutorial and in touch mode unless dragging.
    if ((!touchReleased || isDragging()) && selectedIndex >= 0 && selectedIndex < 9 && game8State != 12 && isDigitKey())
    {
      if (selectedIndex >= 5)
      {
        numberPadSprite.paintSprite(screenGraphics, 1 + selectedIndex * 2, 77 + 54 * (selectedIndex - 5), 540, 0);
      }
      else
      {
        numberPadSprite.paintSprite(screenGraphics, 1 + selectedIndex * 2, 50 + 54 * selectedIndex, 490, 0);
      }
    }
    drawExtraResultPage();
    doubleAction();
  }

  private static void drawGame8Backdrop() throws Exception
  {
    miniGameBackdrop.paintSprite(screenGraphics, 0, 180, 320, 0);
    if (screenId != 16 && screenId != 17 && game8State == 3)
      hudButtonB.drawAt(180, 320, 0, true);
    if (screenId != 16 && game8State != 10 && game8State != 8 && game8State != 9)
    {
      bannerImage.paintSprite(screenGraphics, 35, 180, 320, 0);
    }

    // The extra board frame shows while the last key code is -6, the code of the corner button.
    if (screenId != 16 && game8State != 10 && game8State != 8 && game8State != 9 && pressedKeyCode == -6)
    {
      bannerImage.paintSprite(screenGraphics, 37, 180, 320, 0);
    }
  }

  private static void resetUnitPositions() throws Exception
  {
    if (game8State != 10 && game8State != 11)
    {
      // Runs from the back of the queue to the front, so the front unit is handled last.
      for (int i = 2; i >= 0; --i)
      {
        if (patterns[i] != null)
        {
          patterns[i].resetPosition();
        }
      }
    }
  }

  private static boolean checkBrickUsed(int brickID)
  {
    if (brickID >= 0 && brickID <= 2)
    {
      return true;
    }
    return false;
  }

  // Returns the first cell index from col on whose frame value is 0-2, clamped to the last cell.
  private static int nextCell(Character unit, int col)
  {
    int usedCells = 0;
    int frameIndex = cursorImage.getAnimFrame(unit.animator.animId, unit.animator.frame);
    int cellCount = cursorImage.getModuleCount(frameIndex);
    // Scans from col to the first cell whose frame value is 0-2. With no cells, cellCount is 0 and
    // the result is -1.
    for (; col < cellCount && !checkBrickUsed(cursorImage.getCellFrame(frameIndex, col)); col++)
    {
    }
    if (col >= cellCount)
    {
      col = cellCount - 1;
    }
    int found = col;
    return col;
  }

  private static int cellIndexAt(Character unit, int cellCol)
  {
    int targetCI = 0;
    // Walks cellCol + 1 usable cells and returns the last one. With usable cells at 0, 2 and 3, a
    // cellCol of 1 gives 2.
    for (int c = 0; c <= cellCol; c++)
    {
      targetCI = nextCell(unit, targetCI);
      ++targetCI;
    }
    return targetCI - 1;
  }

  private static void drawBrickGuide() throws Exception
  {
    if (game8State == 5 || game8State == 6 || game8State == 8 || game8State == 10 || game8State == 11)
      return;
    Character current = patterns[0];
    if (current == null)
      return;
    if (!current.isInWindow())
      return;

    int cellIndex = 0;
    for (int i = 0; i < 9; i++)
    {
      cellIndex = nextCell(current, cellIndex);

      // Hidden picks are skipped, but their cell still counts.
      if (i == current.picks[0] || i == current.picks[1])
      {
        cellIndex++;
        continue;
      }

      drawSprite(screenGraphics, boardDigitSprite, 1,
          current.shuffled[i], 180 + current.getCenterX(cellIndex),
          260 + current.getCenterY(cellIndex));

      cellIndex++;
    }

    if (game8State == 4)
    {
      int c1CellIndex = cellIndexAt(current, current.selected);

      // The cursor animation plays first. Once it finishes, the selection and the entered digit
      // are drawn on the same cell.
      if (!hudButtonB.finished)
      {
        hudButtonB.drawAt(180 + current.getCenterX(c1CellIndex),
            260 + current.getCenterY(c1CellIndex), 0, true);
      }

      if (hudButtonB.finished)
      {
        hudButtonC.drawAt(180 + current.getCenterX(c1CellIndex),
            260 + current.getCenterY(c1CellIndex), 0, true);
        drawSprite(screenGraphics, boardDigitSprite, 1, enteredDigit,
            180 + current.getCenterX(c1CellIndex),
            260 + current.getCenterY(c1CellIndex));
      }
    }
  }

  private static void drawBrickScore() throws Exception
  {

    // Module 4's bounds are read before painting, because the life-bar clip is built from them.
    int modStart = boardScoreText.getCellX(4, 0);
    int modEnd = boardScoreText.getCellY(4, 0);
    int modWidth = boardScoreText.getModuleWidth(4);
    int modHeight = boardScoreText.getModuleHeight(4);

    boardScoreText.paintSprite(screenGraphics, 0, 180, 320, 0);

    switch (goalType)
    {
    case 0:
      drawText(bodyFont, 0, new StringBuffer().append(getText(2, 53)).append(": ").toString(), 60, 24, 0);
      // measureText must run before the value is placed, since Sprite.maxLineWidth feeds its x. A
      // width of 80 gives (105 + 80 + 60) / 2 = 122.
      bodyFont.measureText(new StringBuffer().append(getText(2, 53)).append(": ").toString());
      drawText(bodyFont, 0, new StringBuffer().append("").append(elapsedMillis / 1000L).toString(), (105 + Sprite.maxLineWidth + 60) / 2, 24, 1);
      break;
    case 1:
      drawText(bodyFont, 0, new StringBuffer().append(getText(2, 41)).append(": ").toString(), 60, 24, 0);
      bodyFont.measureText(new StringBuffer().append(getText(2, 41)).append(": ").toString());
      drawText(bodyFont, 0, new StringBuffer().append("").append(roundScore).toString(), (105 + Sprite.maxLineWidth + 60) / 2, 24, 1);
      break;
    case 2:
      drawText(bodyFont, 0, getText(2, 43), 60, 24, 0);

      bodyFont.measureText(getText(2, 43));

      drawText(bodyFont, 0, new StringBuffer().append("").append(patternsSolved).toString(), (105 + Sprite.maxLineWidth + 60) / 2, 24, 1);
      break;
    default:
      break;
    }

    boardScoreText.paintSprite(screenGraphics, 2, 180, 320, 0);

    // The life bar is clipped to the share of lives left.
    screenGraphics.setClip(180 + modStart, 320 + modEnd, modWidth * patternLives / 3, modHeight);

    boardScoreText.paintSprite(screenGraphics, 4, 180, 320, 0);

    // While a life is being lost, the next layer already shows one life fewer.
    if (game8State == 3)
    {
      screenGraphics.setClip(180 + modStart, 320 + modEnd, modWidth * (patternLives - 1) / 3, modHeight);
    }

    boardScoreText.paintSprite(screenGraphics, 3, 180, 320, 0);
    // The clip is restored to the full 360 x 640 screen before the last layer.
    screenGraphics.setClip(0, 0, 360, 640);

    boardScoreText.paintSprite(screenGraphics, 1, 180, 320, 0);
  }

  private static void drawPickMarker() throws Exception
  {
    Character current;

    if ((current = patterns[0]) == null)
      return;

    // The marker frame follows the stage: 5, 6 or 7.
    int replayScore = cellIndexAt(current, current.selected);

    if (game8State == 0 || game8State == 1 || game8State == 2)
    {
      if (game8State == 0)
      {
        boardScoreText.paintSprite(screenGraphics, 5, 180 + current.getCenterX(replayScore), 260 + current.getCenterY(replayScore), 0);
      }
      else if (game8State == 1)
      {
        boardScoreText.paintSprite(screenGraphics, 6, 180 + current.getCenterX(replayScore), 260 + current.getCenterY(replayScore), 0);
      }
      else if (game8State == 2)
      {
        boardScoreText.paintSprite(screenGraphics, 7, 180 + current.getCenterX(replayScore), 260 + current.getCenterY(replayScore), 0);
      }
    }
  }

  // Maps the number keys to the digit entered; false when no digit key was pressed.
  private static boolean readDigitKey()
  {
    if (game8State == 4 && game8State == 12)
      return false;

    if (!inputEnabled)
      return false;

    // Digit keys are single bits from 2 to 512 for digits 1 to 9, and the first match wins.
    if (wasPressed(2))
      enteredDigit = 1;
    else if (wasPressed(4))
      enteredDigit = 2;
    else if (wasPressed(8))
      enteredDigit = 3;
    else if (wasPressed(16))
      enteredDigit = 4;
    else if (wasPressed(32))
      enteredDigit = 5;
    else if (wasPressed(64))
      enteredDigit = 6;
    else if (wasPressed(128))
      enteredDigit = 7;
    else if (wasPressed(256))
      enteredDigit = 8;
    else if (wasPressed(512))
      enteredDigit = 9;
    else
      return false;

    return true;
  }

  private static void updateMenuSlide() throws Exception
  {
    if (goingBack)
    {
      slideOffset += 24;
    }
    else
    {
      slideOffset -= 24;
    }
    // The scene changes once the offset reaches 0 from either side: from 540 (forward) or
    // -540 (back) that takes 23 calls.
    if (goingBack ? slideOffset >= 0 : slideOffset <= 0)
    {
      setScene(6);
      enterState(nextMenuMode, nextMenuRow, nextListTop, nextListBottom);
    }
  }

    private static void drawScrollingBoard() throws Exception {
        background.paintSprite(screenGraphics, 0, 180, 320, 0);
        int boardHeight = 540;
        int startY = 0;
        if( goingBack )
            startY = -boardHeight - slideOffset;
        else
            startY = boardHeight - slideOffset;
        // Each row starts from scrollOffset 0 with its own activeLayout entry.
        scrollOffset = 0;
        actionTable = activeLayout[prevMenuMode];
        drawMenuItems(prevListTop, prevListBottom,
                1, prevMenuMode, prevMenuRow, -startY);
        scrollOffset = 0;
        actionTable = activeLayout[nextMenuMode];
        drawMenuItems(nextListTop, nextListBottom,
                1, nextMenuMode, nextMenuRow, slideOffset);
    }

    private static void loadResources() throws Exception {
        // font doubles as the loaded flag, so the loading below runs only once.
        if(fontLarge != null)
            return;
        fontLarge = new Sprite();
        numberFont = new Sprite();
        dialogFont = new Sprite();
        counterFont = new Sprite();
        bodyFont = new Sprite();
        alertSprite = new Sprite();
        bgSprites = new Sprite();
        openResourcePack("/2");
        charMap =(byte [])readArrayRecord(0);
        fontLarge.load(readRecord(1), 0);
        numberFont.load(readRecord(2), 0);
        counterFont.load(readRecord(4), 0);
        bodyFont.load(readRecord(5), 0);
        alertSprite.load(readRecord(12), 0);
        bgSprites.load(readRecord(13), 0);
        // All entries are read from "/2" before the stream closes. Image caching comes after that.
        closeResource();
        bgSprites.cacheImages(0, 0, -1, -1);
        bgSprites.releaseCache();
        boardCursor = new AnimationPlayer(bgSprites);
        alertSprite.cacheImages(0, 0, -1, -1);
        alertSprite.releaseCache();
        new AnimationPlayer(alertSprite);
        fontLarge.setCharMap(charMap);
        numberFont.setCharMap(charMap);
        counterFont.setCharMap(charMap);
        bodyFont.setCharMap(charMap);
        for(int i = 0; i < fontLarge.paletteCount; i++)
            fontLarge.cacheImages(i, 0, -1, -1);
        for(int i = 0; i < numberFont.paletteCount; i++)
            numberFont.cacheImages(i, 0, -1, -1);
        counterFont.cacheImages(0, 0, -1, -1);
        fontLarge.releaseCache();
        numberFont.releaseCache();
        counterFont.releaseCache();
        bodyFont.cacheImages(0, 0, -1, -1);
        bodyFont.releaseCache();
        Sprite.maxLineWidth = 180;
        // dialogFont becomes the same object as numberFont, replacing the Sprite created above.
        dialogFont = numberFont;
    }

    // A leading "\1" selects palette 1; a leading "\n" draws nothing.
    private static void drawText(Sprite font, int palette, String text, int x, int y, int anchor) {
        if(text == null)
            return;
        // The markers are a backslash followed by a letter, two characters long, not control
        // characters.
        if(text.startsWith("\\n"))
            return;
        if(text.startsWith("\\1")) {
            font.setPaletteIndex(1);
            text = text.substring(2);
        } else {
            font.setPaletteIndex(palette);
        }
        font.drawText(screenGraphics, text, x, y, anchor);
    }

    // Replaces each '^' in the pattern with the next argument.
    private static String formatMessage(String s, String args[]) {
        String res = "";
        int len = args.length;
        int start = 0;
        int pos = 0;
        for(int i = 0; i < len; i++) {
            start = pos;
            pos = s.indexOf('^', pos);
            // If the pattern has fewer '^' than there are arguments, the pattern comes back
            // unchanged rather than partly filled.
            if(pos == -1)
                return s;
            res = res + s.substring(start, pos);
            res = res + args[i];
            pos++;
        }
        // Any '^' beyond the last argument is kept literally.
        res = res + s.substring(pos, s.length());
        return res;
    }

    private static void drawHighScoreTable(int i) throws Exception {
        // An index of -1 draws nothing.
        if(i == -1)
            return;
        background2.paintSprite(screenGraphics, 50, 180, 320, 0);
        dialogFont.setPaletteIndex(0);
        if(textReveal) {
            short positions[] = dialogFont.wrapText(messageText, 184);
            int newIndex = 1;
            // Show only the lines reached by the characters typed so far.
            for(int i2 = 0; i2 < positions[0] && nameLength > positions[i2 * 2 + 1]; i2++)
                newIndex++;
            // Clamped to the last line once every character has been typed.
            if(newIndex > positions[0])
                newIndex = positions[0];
            // Cutting the last shown line at nameLength makes the text appear one character at a
            // time.
            positions[(newIndex - 1) * 2 + 1] = (short) (nameLength);
            positions[0] = (short) newIndex;
            dialogFont.drawWrapped(screenGraphics, messageText, positions, 50 - 32, 453, 0, -1, 20);
        } else {
            short positions[] = dialogFont.wrapText(messageText, 184);
            dialogFont.drawWrapped(screenGraphics, messageText, positions, 50 - 32, 453, 0, -1, 20);
        }
    }

    private static void beginNameEntry(int i) throws Exception {
        textReveal = true;
        // Starting from zero characters so drawHighScoreTable reveals the message from its start.
        nameLength = 0;
        messageText = getText(2, i);
        messageLength = messageText.length();
        statusText = messageText;
        initScreen(3);
    }

    private static void drawLoadingScreen() {
        resetButtonCount();
        if(background != null)
            background.paintSprite(screenGraphics, 0, 180, 320, 0);
        else {
            screenGraphics.setColor(0xFCF5CC);
            screenGraphics.fillRect(0, 0, 360, 640);
            screenGraphics.setColor(0x000000);
        }
        // Once loading reaches 100 in these modes, only the blinking prompt is drawn.
        if((screenId == 22) || (screenId == 7)) {
            if(loadProgress >= 100) {
                if(isBlinkOn())
                    drawText(fontLarge, 1, getText(1, 60), 180, 600, 3);
                return;
            }
        }
        if(loadStep == 6) {
            return;
        }
        boardCursor.drawAt(180, 320, 0, true);
        alertSprite.paintSprite(screenGraphics, 0, 180, 320, 0);
        int sx = alertSprite.getCellX(1, 0);
        int sy = alertSprite.getCellY(1, 0);
        // Progress bar width follows the loading percentage.
        int w = (alertSprite.getModuleWidth(1) * loadProgress) / 100;
        int h = alertSprite.getModuleHeight(1);
        screenGraphics.setClip(180 + sx, 320 + sy, w, h);
        alertSprite.paintSprite(screenGraphics, 1, 180, 320, 0);
        // Restores the full 360 by 640 clip so later drawing is not cut to the bar.
        screenGraphics.setClip(0, 0, 360, 640);
        initKeys(150);
        // The whole screen acts as key 53, so a tap anywhere counts as that key.
        addKey(Canvas.KEY_NUM5, 0, 0, 360, 640);
    }

    private static void beginLoading(int scene, int startStep) {
        loadStep = startStep;
        loadingScreen = scene;
        setScene(scene);
        // Restarts the progress bar from empty.
        loadProgress = 0;
        boardCursor.setAnimation(0, false);
    }

    private static void drawHistoryGraph() throws Exception {
        if(timeRankHistory[0] != -1 && percentRankHistory[0] != -1) {
            // Up to 21 entries are plotted. count stops at the first index where both series are
            // -1.
            int count = 21;
            int baseY = screenId == 20 ? 285 : 362;
            for(int i = 0; i < 21; i++) {
                if(timeRankHistory[i] == -1 && percentRankHistory[i] == -1) {
                    count = i;
                    break;
                }
            }
            // Reveal the graph a little more each frame.
            graphReveal = graphReveal + 1 > (count + 1) * 20 ? graphReveal : graphReveal + 1;
            setClip(41, 0, graphReveal, 640);
            int column = 0;
            // Index count - 1 is drawn at the left and index 0 at the right. Each step of value
            // moves the point 23 pixels up from baseY.
            for(int i = count - 1; i >= 0; i--) {
                if(i > 0) {
                    setColor(16711680);
                    screenGraphics.drawLine(42 + column * 20, baseY - timeRankHistory[i] * 23, 42 + (column + 1) * 20, baseY - timeRankHistory[i - 1] * 23);
                    setColor(2675446);
                    screenGraphics.drawLine(42 + column * 20, baseY - percentRankHistory[i] * 23, 42 + (column + 1) * 20, baseY - percentRankHistory[i - 1] * 23);
                    // Where both series match at both ends of a segment, the segment is redrawn in
                    // a third colour.
                    if(timeRankHistory[i] == percentRankHistory[i] && timeRankHistory[i - 1] == percentRankHistory[i - 1]) {
                        setColor(12189951);
                        screenGraphics.drawLine(42 + column * 20, baseY - timeRankHistory[i] * 23, 42 + (column + 1) * 20, baseY - timeRankHistory[i - 1] * 23);
                    }
                }
                column++;
            }
            column = 0;
            for(int i = count - 1; i >= 0; i--) {
                setColor(16777215);
                screenGraphics.drawRect(42 + column * 20 - 1, baseY - timeRankHistory[i] * 23 - 2, 6, 8);
                screenGraphics.drawRect(42 + column * 20 - 1, baseY - percentRankHistory[i] * 23 - 2, 6, 8);
                column++;
            }
            setClip(0, 0, 360, 640);
        }
    }

    private static boolean isHelpIndexPage() {
        if(infoPage == 0)
            return true;
        return false;
    }

    private static boolean isHelpDetailPage() {
        if(infoPage == 1)
            return true;
        return false;
    }

    private static void checkBoardTap() {
        // Both the tap position inside the board and the key are required.
        if(board.isInside(animDelay, highlightSlot) && wasPressed(16416))
            dispatchEvent(18);
    }

    private static void processMenuInput() throws Exception {
        if(wasPressed(49184)) {
            if(infoOrigin == 16)
                setState(16, 21, popState());
            else
                switchState(6, 2, popState(), 160, 582);
        }
        infoPage = 0;
    }

    private static void drawMainMenu() throws Exception {
        if(background == null) {
            if(gameMode != 7 && gameMode != 8) {
                drawPuzzleBase();
                drawBoard(board);
            } else if(gameMode == 7) {
                paintFrame();
            } else {
                drawGame8Screen();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 595, 360, 640);
        } else {
            background.paintSprite(screenGraphics, 0, 180, 320, 0);
        }
        background2.paintSprite(screenGraphics, 23, 180, 320, 0);
        background2.paintSprite(screenGraphics, 59, 180, 320, 0);
        // The title string is 202 + infoPage. The index page lists strings 204 to 209, 18 pixels
        // apart starting at y 270. A detail page shows string 204 + infoPage.
        drawText(fontLarge, 0, getText(1, 202 + infoPage), 180, 10, 17);
        if(infoPage == 0) {
            int offsetY = -50;
            for(int i = 0; i < 6; i++) {
                drawText(numberFont, 0, getText(1, 204 + i), 180, 320 + offsetY, 3);
                offsetY += 18;
            }
        } else {
            drawText(numberFont, 0, getText(1, 204 + infoPage), 180, 320, 3);
        }
        drawSoftKeyLabels(1, -1);
        resetButtonCount();
        focusChanged = true;
    }

    private static void setScene(int newScreenId) {
        screenId = newScreenId;
        refreshScreen = true;
        splashStep = 0;
        isFirstFrame = true;
        helpPage = 0;
        clearStatusFlags();
        // 540 equals boardHeight in drawScrollingBoard, so on entering a scene startY is 0 in both
        // directions: 540 - 540 going forward, and -540 - (-540) going back.
        slideOffset = goingBack ? -540 : 540;
        if(instance != null && instance.getWidth() > instance.getHeight())
            return;
    }

    private void updateScene() throws Exception {
        switch(screenId) {

        case 0:
            setScene(11);
            // falls through to the loading scene
        case 11:
            updateSplash();
            if(!refreshScreen && splashStep == 1)
                paintSplash();
            break;
        case 1:
            initLanguageMenu();
            break;
        case 2:
            updateLanguageMenu();
            if(!refreshScreen)
                paintLanguageMenu();
            break;
        case 5:
            updateLoading();
            drawLoadingScreen();
            break;
        case 6:
            updateState();
            if(!refreshScreen)
                drawState();
            break;
        case 7:
            updateBoardLoader();
            drawLoadingScreen();
            break;
        case 8:
            updateSudokuGame();
            if(!refreshScreen)
                drawScene(true);
            break;
        case 10:
            updateTitle();
            if(!refreshScreen)
                paintTitle();
            break;
        case 12:
            handleSoundKeys();
            if(!refreshScreen)
                drawSplash();
            break;
        case 13:
            updateMessageBox();
            break;

        case 15:
            updateCareerScreen();
            if(!refreshScreen)
                drawCareerScreen();
            break;
        case 16:
            handleInput();
            if(!refreshScreen)
                updateScrollView();
            break;
        case 17:
            handleMenuInput();
            if(!refreshScreen)
                drawHelpPage();
            break;
        case 18:
            handleFadeInput();
            if(!refreshScreen)
                drawVersionScreen();
            break;
        case 19:
            updateHelpPage();
            if(!refreshScreen)
                drawBlankScreen();
            break;
        case 20:
            // The backdrop is dropped once on entering this mode. Later drawing then sees
            // background as null and paints the board instead.
            if(background != null) {
                background = null;
                System.gc();
            }
            updateDialog();
            if(!refreshScreen)
                drawDialogScreen();
            break;
        case 22:
            advanceState();
            drawLoadingScreen();
            break;
        case 23:
            // Any gameMode other than 7 or 8 updates and draws nothing here.
            if(gameMode == 7) {
                updateGame();
                if(!refreshScreen)
                    paintFrame();
            } else
            if(gameMode == 8) {
                runCurrentSceneLoop();
                if(!refreshScreen)
                    drawGame8Screen();
            }
            break;
        case 24:
            handleFireKey();
            if(!refreshScreen)
                queueEndAction();
            break;
        case 25:
            updateCareerLoader();
            drawLoadingScreen();
            break;
        case 27:
            updateMenuSlide();
            if(!refreshScreen)
                drawScrollingBoard();
            break;
        case 28:
            updateSettingsMenu();
            if(!refreshScreen)
                drawSettingsMenu();
            break;
        case 29:
            updateAppearanceLoader();
            drawLoadingScreen();
            break;
        case 30:
            processMenuInput();
            if(!refreshScreen)
                drawMainMenu();
            break;
        default:
            break;
        }
        // Runs after every mode, including unknown ones.
        updateTouchState();

    }

    // Maps pressed keys to the commands of the OptionsMenu message box.
    private static void updateMessageBox() throws Exception {
        int command = 0;
        // The first matching key wins, so this order sets priority. Two different keys both give
        // 25.
        if(wasPressed(1028))
            command = 21;
        else if(wasPressed(2304))
            command = 32;
        else if(wasPressed(4112))
            command = 23;
        else if(wasPressed(8256))
            command = 24;
        else if(wasPressed(16416))
            command = 25;
        else if(wasPressed(32768))
            command = 25;
        else if(wasPressed(65536))
            command = 26;
        else if(wasPressed(524288))
            command = 0;
        boolean closed = OptionsMenu.handleKey(command);
        OptionsMenu.paint(screenGraphics);
        // Returns to mode 6 only after the options menu reports it has closed.
        if(closed)
            setState(6, 0, popState());
    }

    private static void closeRecordStoreSafely() {
        if(recordStore == null)
            return;
        try {
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException storeException) { }
        recordStore = null;
    }

    private static void openStore(String s) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(s, true);
    }

    private static byte[] loadRecordBytes(String s) {
        byte recordBytes[] = null;
        try {
            // Only record 1 is used. Null means the store is empty or could not be read.
            openStore(s);
            if(recordStore.getNumRecords() > 0)
                recordBytes = recordStore.getRecord(1);
        }
        catch(RecordStoreException storeException) {
            recordBytes = null;
        }
        // The store is closed on both the success and the failure path.
        closeRecordStoreSafely();
        return recordBytes;
    }

    private static void saveRecordBytes(String s, byte recordBytes[]) {
        try {
            openStore(s);
            // The first save adds record 1, and later saves overwrite it.
            if(recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            else
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
        }
        catch(RecordStoreException storeException) { }
        closeRecordStoreSafely();
    }

    private static void saveGameSettings(byte recordBytes[]) {
        try {
            RecordStore settingsStore;
            if((settingsStore = RecordStore.openRecordStore("gameset", true)) != null) {
                if(settingsStore.getNumRecords() > 0)
                    settingsStore.setRecord(1, recordBytes, 0, recordBytes.length);
                else
                    settingsStore.addRecord(recordBytes, 0, recordBytes.length);
                settingsStore.closeRecordStore();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Reads into the caller's buffer and returns that same array. It returns null when nothing is
     * stored or any exception occurs, for example when the buffer is too small for the record.
     */
    private static byte[] loadGameSettings(byte recordBytes[]) {
        try {
            RecordStore settingsStore;
            if((settingsStore = RecordStore.openRecordStore("gameset", true)) == null)
                return null;
            if(settingsStore.getNumRecords() > 0) {
                settingsStore.getRecord(1, recordBytes, 0);
                settingsStore.closeRecordStore();
                return recordBytes;
            } else {
                settingsStore.closeRecordStore();
                return null;
            }
        }
        catch(Exception exception) {
            return null;
        }
    }

    // Writes a big-endian int and returns the next offset.
    private static int writeInt(byte recordBytes[], int i, int j) {
        // The cast to byte keeps only the low 8 bits, so the sign-filling right shift of a
        // negative value does no harm. Example: 384 gives 00 00 01 80.
        recordBytes[j] = (byte) ((i & 0xff000000) >> 24);
        recordBytes[j + 1] = (byte) ((i & 0xff0000) >> 16);
        recordBytes[j + 2] = (byte) ((i & 0xff00) >> 8);
        recordBytes[j + 3] = (byte) (i & 0xff);
        return j + 4;
    }

    private static int readInt(byte recordBytes[], int i) {
        // Java bytes are signed, so each shifted byte is masked to drop sign extension. Example:
        // the bytes 00 00 01 80 give 384; without the last mask, 0x80 would turn into -128 and set
        // every high bit.
        return recordBytes[i] << 24 & 0xff000000 | recordBytes[i + 1] << 16 & 0xff0000 | recordBytes[i + 2] << 8 & 0xff00 | recordBytes[i + 3] & 0xff;
    }

    // Fills one section of the save buffer; section 5 writes sections 1 to 3.
    private static void writeSaveState(byte[] data, int state) {
        int pos = 0;
        data[0] = (byte)(altKeys ? 1 : 0);
        data[1] = (byte)(firstPlay ? 1 : 0);
        data[2] = (byte)(bonus2 ? 1 : 0);
        data[3] = (byte)(hardMode ? 1 : 0);
        data[4] = (byte)(characterIndex);
        switch(state) {
            case 1:
            {
                // This part is 212 bytes plus 4 per entry of classicWins and game7ScoreTotals. It must end
                // before offset 245, so those two arrays may hold at most 8 entries together (5 +
                // 212 - 5 + 32 = 244).
                pos = 5;
                pos = writeInt(data, (int)(elapsedMillis / 1000), pos);
                pos =  writeInt(data, combo3, pos);
                pos =  writeInt(data, fontOffset, pos);
                for (int i = 0; i < 15; i++) {
                    pos =  writeInt(data, achievementLevels[i], pos);
                }
                for (int i = 0; i < classicWins.length; i++) {
                    pos =  writeInt(data, classicWins[i], pos);
                }
                pos =  writeInt(data, comboCount, pos);
                pos =  writeInt(data, colsDone, pos);
                pos =  writeInt(data, boxesDone, pos);
                pos =  writeInt(data, expertScore, pos);
                for (int i = 0; i < game7ScoreTotals.length; i++) {
                    pos =  writeInt(data, game7ScoreTotals[i], pos);
                }
                for (int i = 0; i < 15; i++) {
                    pos =  writeInt(data, lockedItems[i], pos);
                }
                pos =  writeInt(data, unlockCounter, pos);
                pos =  writeInt(data, savedStatY, pos);
                for (int i = 0; i < 21; i++) {
                    // Only the low 8 bits are stored, so -1, the end marker used by
                    // drawHistoryGraph, becomes 0xFF.
                    data[pos++] = (byte)(timeRankHistory[i]);
                }
                for (int i = 0; i < 21; i++) {
                    data[pos++] = (byte)(percentRankHistory[i]);
                }
                pos =  writeInt(data, game7Best, pos);
                // The byte right after game8Best holds the hasSaved flag.
                data[pos =  writeInt(data, game8Best, pos)] = (byte)(hasSaved ? 1: 0);
            }
            break;
            case 2:
            {
                // This part takes 3 bytes, then 81 cells × 4 bytes, 81 note sets × 4 bytes, and 5
                // ints: 3 + 324 + 324 + 20 = 671. So it ends exactly at 916.
                pos = 245;
                // Saving also updates unfinishedGameSaved as a side effect: a puzzle with empty cells is a game
                // the main menu offers to continue; a solved one, or the blank board of a fresh
                // record, is none.
                unfinishedGameSaved = board.puzzleType != 0 && board.hasEmptyCells();
                data[pos] = (byte)(unfinishedGameSaved ? 1 : 0);
                pos ++;
                data[pos] = (byte)(board.puzzleType);
                pos ++;
                data[pos] = (byte)(difficulty);
                pos++;
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        data[pos] = board.values[i][j];
                        pos++;
                        data[pos] = board.solution[i][j];
                        pos++;
                        data[pos] = board.fixedCells[i][j];
                        pos++;
                        data[pos] = board.cellMarks[i][j];
                        pos++;
                    }
                }
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        data[pos] = board.notes[i][j][0];
                        pos++;
                        data[pos] = board.notes[i][j][1];
                        pos++;
                        data[pos] = board.notes[i][j][2];
                        pos++;
                        data[pos] = board.notes[i][j][3];
                        pos++;
                    }
                }
                pos = writeInt(data, (int)(elapsedMillis / 1000), pos);
                pos = writeInt(data, coins, pos);
                pos = writeInt(data, combo3, pos);
                pos = writeInt(data, hintsUsed, pos);
                writeInt(data, baseMoveCount, pos);
            }
            break;
            case 3:
            {
                // This part takes five slots of 1 flag byte plus 162 level bytes: 5 × 163 = 815,
                // ending at 1731.
                pos = 916;
                for (int i = 0; i < 5; i++) {
                    data[pos] = enabledItems[i];
                    pos++;
                    for (int j = 0; j < 162; j++) {
                        data[pos] = levelData[i][j];
                        pos++;
                    }
                }
            }
            break;
            case 4:
            {
                // Byte 1731 marks that the extended part is present. Case 5 never writes part 4;
                // it must be requested on its own.
                data[1731] = 1;
                careerSaved = true;
                // careerStage, stageProgress and stagePart are written only when careerStage equals unlockedStages
                // - 1. Otherwise bytes 1732 to 1734 keep whatever the buffer already held.
                if (careerStage == unlockedStages - 1) {
                    data[1732] = (byte)(careerStage);
                    data[1733] = (byte)(stageProgress);
                    data[1734] = (byte)(stagePart);
                }
                data[1735] = (byte)(unlockedStages);
            }
            break;
            case 5:
            {
                writeSaveState(data, 1);
                writeSaveState(data, 2);
                writeSaveState(data, 3);
            }
            break;
            // Any other state writes only the header.
            default:
            {

            }
            break;
        }
    }

    // section 3 from 916, section 4 at 1731..1735; section 5 loads all of them.
    private static void loadSection(byte[] data, int section) {
        // The 5 header bytes are read on every call, including each nested call made for section
        // 5.
        int i = 0;
        altKeys = data[i++] == 1;
        firstPlay = data[i++] == 1;
        bonus2 = data[i++] == 1;
        hardMode = data[i++] == 1;
        characterIndex = data[i++];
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
                // classicWins and game7ScoreTotals. Those two lengths together may not exceed 8, or the
                // last byte passes offset 244 into section 2.
                for (int j = 0; j < classicWins.length; ++j) {
                    classicWins[j] = readInt(data, i);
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
                for (int j = 0; j < game7ScoreTotals.length; ++j) {
                    game7ScoreTotals[j] = readInt(data, i);
                    i += 4;
                }
                for (int j = 0; j < 15; ++j) {
                    lockedItems[j] = readInt(data, i);
                    i += 4;
                }
                unlockCounter = readInt(data, i);
                i += 4;
                savedStatY = readInt(data, i);
                i += 4;
                for (int j = 0; j < 21; ++j) {
                    timeRankHistory[j] = data[i++];
                }
                for (int j = 0; j < 21; ++j) {
                    percentRankHistory[j] = data[i++];
                }
                game7Best = readInt(data, i);
                i += 4;
                game8Best = readInt(data, i);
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
                unfinishedGameSaved = data[i++] == 1;
                board.puzzleType = data[i++];
                difficulty = data[i++];
                for (int j = 0; j < 9; ++j) {
                    for (int k = 0; k < 9; ++k) {
                        board.values[j][k] = data[i++];
                        board.solution[j][k] = data[i++];
                        board.fixedCells[j][k] = data[i++];
                        // The mark is read before i advances, so isEmpty sees all four values of
                        // this cell when counting empty cells.
                        board.cellMarks[j][k] = data[i];
                        if (board.isEmpty(j, k)) {
                            ++board.emptyCells;
                        }
                        ++i;
                    }
                }
                for (int j = 0; j < 9; ++j) {
                    for (int k = 0; k < 9; ++k) {
                        board.notes[j][k][0] = data[i++];
                        board.notes[j][k][1] = data[i++];
                        board.notes[j][k][2] = data[i++];
                        board.notes[j][k][3] = data[i++];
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
                // Only a 1 turns careerSaved on; any other byte leaves its current value. The
                // four extra bytes are read only while it is on.
                if ((data[1731]) == 1) {
                    careerSaved = true;
                }
                if (careerSaved) {
                    careerStage = data[1732];
                    stageProgress = data[1733];
                    stagePart = data[1734];
                    unlockedStages = data[1735];
                }
                break;
            }
        }
    }

    private static void loadExtras() {
        byte[] data;
        // Without a record, careerSaved is forced off, so the button checks use the standard
        // indices.
        if ((data = loadRecordBytes("PlatinumSudoku2")) == null) {
            careerSaved = false;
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
        if (!boardSaveEnabled) {
            // Section 2 is written only when boardSaveEnabled is set; other sections always are.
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
        // Running the drag logic first updates focus and hover for the touched point, except on
        // screen 23. It is handed the touch as it came, since it rotates a landscape one itself.
        if (screenId != 23) {
            pointerDragged(x, y);
        }
        // In landscape, rotate the coordinates into portrait space
        if (getWidth() > getHeight()) {
            int t = y;
            y = x;
            // Portrait width is taken as 360: a landscape touch at (100, 50) maps to (310, 100).
            x = 360 - t;
        }
        DeviceInfo.trackPointer(x, y);
        clickArmed = false;
        touchReleased = false;
        if (buttonRects != null) {
            for (int index = 0; index < buttonCount; ++index) {
                if (buttonRects[index] == null) continue;
                if (isPointInRect(x, y, buttonRects[index])) {
                    // On screen 6 in mode 0 one button cannot be pressed: index 10 on the large
                    // menu, otherwise 8, or 9 with careerSaved.
                    if (((DeviceInfo.isLargeMenu() && index == 10) || ((!careerSaved && !DeviceInfo.isLargeMenu() && index == 8) || (careerSaved && !DeviceInfo.isLargeMenu() && index == 9))) && screenId == 6 && mode == 0) continue;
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
                if (pickedKeyIndex == index && releaseBits != 1) return;
                selectedIndex = index;
                pressedKeyCode = keyCodes[selectedIndex];
                if (pressedKeyCode == -6 || pressedKeyCode == -7) {
                    softKeyTouched = true;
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
            keyPressed(Canvas.KEY_NUM5);
            keyReleased(Canvas.KEY_NUM5);
        }
        pendingAction = false;
        pointerDown = false;
        if (screenId != 130) {
            pressedKeyCode = -1;
        }
        softKeyTouched = false;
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
                if (popupActive) {
                    popupChoice = focusedIndex;
                }
                if (buttonRects[index] == null) continue;
                if (isPointInRect(x, y, buttonRects[index])) {
                    if (DeviceInfo.isLargeMenu()) {
                        if (!careerSaved && index == 10 && screenId == 6 && mode == 0) continue;
                        focusedIndex = index;
                    } else if (((!careerSaved && index == 8) || (careerSaved && index == 9)) && screenId == 6 && mode == 0) {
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
                if (pickedKeyIndex == index) {
                    if (releaseBits != 1) return;
                } else {
                    // pickedKeyIndex is assigned first, so the release sent is for the newly touched
                    // key's code.
                    keyReleased(keyCodes[pickedKeyIndex = index]);
                }
                selectedIndex = index;
                pickedKeyIndex = index;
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
                    // careerSaved, on screen 6 in mode 0.
                    if (((careerSaved || index != 8) && (!careerSaved || index != 9)) || screenId != 6 || mode != 0) {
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
                    if ((careerSaved || index != 9) || screenId != 6 || mode != 0) {
                        if (isPointInRect(x, y, buttonRects[index])) {
                            focusedIndex = index;
                            if (popupActive) {
                                popupChoice = focusedIndex;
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
            touchX = x;
            for (int index = 0; index < keyCount; ++index) {
                if (keyRects[index] == null || !keyEnabled[index]) continue;
                if (isPointInRect(x, y, keyRects[index])) {
                    selectedIndex = index;
                    holdTimer = 50;
                    pressedKeyCode = keyCodes[selectedIndex];
                    if (pressedKeyCode == -6 || pressedKeyCode == -7) {
                        softKeyTouched = true;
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
                // Released at once: the next frame still sees one new press, and the key is not
                // left held, which would swallow the next press of the same key.
                keyPressed(keyCodes[pickedKeyIndex = selectedIndex]);
                keyReleased(keyCodes[pickedKeyIndex]);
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
            // The key path's release went with its press in phase 2.
            if ((releaseBits & 16) != 0) {
                pickedKeyIndex = selectedIndex;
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
        // pickedKeyIndex -1 means no key has been picked up yet.
        pickedKeyIndex = -1;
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
        if (pressedKeyCode != Canvas.KEY_NUM1 && pressedKeyCode != Canvas.KEY_NUM2 && pressedKeyCode != Canvas.KEY_NUM3 && pressedKeyCode != Canvas.KEY_NUM4 && pressedKeyCode != Canvas.KEY_NUM5 && pressedKeyCode != Canvas.KEY_NUM6 && pressedKeyCode != Canvas.KEY_NUM7 && pressedKeyCode != Canvas.KEY_NUM8 && pressedKeyCode != Canvas.KEY_NUM9) {
            return false;
        }
        return true;
    }

    private static boolean isActionKey() {
        // Star (42), pound (35) and KEY_NUM0 (48).
        if (pressedKeyCode != Canvas.KEY_STAR && pressedKeyCode != Canvas.KEY_POUND && pressedKeyCode != Canvas.KEY_NUM0) {
            return false;
        }
        return true;
    }

    private static void drawNumberPad() {
        // Tiles switch to palette 1 only while the game is not over.
        if (isGameOver()) {
            bannerImage.setPaletteIndex(0);
            alertSprite.setPaletteIndex(0);
            numberPadSprite.setPaletteIndex(0);
        } else {
            bannerImage.setPaletteIndex(0);
            alertSprite.setPaletteIndex(0);
            numberPadSprite.setPaletteIndex(1);
        }
        // Digits 1-5 on the upper row, 6-9 on the lower row
        for (int i = 0; i < 9; ++i) {
            // Frame 2*i is the normal tile and 2*i+1 the pressed one. The upper row sits at x = 36
            // + 60*i (36..276), y 420; the lower row at x = 64 + 60*(i-5) (64..244), y 468.
            if (i >= 5) {
                numberPadSprite.paintSprite(screenGraphics, i * 2, 64 + 60 * (i - 5), 468, 0);
                continue;
            }
            numberPadSprite.paintSprite(screenGraphics, i * 2, 36 + 60 * i, 420, 0);
        }
        // The pressed frame shows only while touched or dragging, never during a button press or
        // in subState 50.
        if ((subState != 50) && (!touchReleased || isDragging()) && !pendingAction) {
            // Digit keys must sit at key indices firstDigitKey..firstDigitKey+8, so keyCount should
            // equal firstDigitKey when the addKey calls below run.
            if (selectedIndex >= firstDigitKey && selectedIndex < firstDigitKey + 9) {
                if (isDigitKey()) {
                    // Draw the pressed frame of the touched digit
                    if (selectedIndex >= 5 + firstDigitKey && selectedIndex < firstDigitKey + 9) {
                        numberPadSprite.paintSprite(screenGraphics, 1 + (selectedIndex - firstDigitKey) * 2, 64 + 60 * (selectedIndex - 5 - firstDigitKey), 468, 0);
                    } else {
                        numberPadSprite.paintSprite(screenGraphics, 1 + (selectedIndex - firstDigitKey) * 2, 36 + 60 * (selectedIndex -
                                firstDigitKey), 420, 0);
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
        addKey(Canvas.KEY_NUM1, 36, 420, 58, 42);
        addKey(Canvas.KEY_NUM2, 92, 420, 58, 42);
        addKey(Canvas.KEY_NUM3, 152, 420, 58, 42);
        addKey(Canvas.KEY_NUM4, 212, 420, 58, 42);
        addKey(Canvas.KEY_NUM5, 272, 420, 58, 42);
        addKey(Canvas.KEY_NUM6, 60, 468, 58, 42);
        addKey(Canvas.KEY_NUM7, 120, 468, 58, 42);
        addKey(Canvas.KEY_NUM8, 180, 468, 58, 42);
        addKey(Canvas.KEY_NUM9, 240, 468, 58, 42);
    }

    /**
     * Starts the frame's key zones with the soft keys: draws the captions (text ids of table 0,
     * -1 for none) in the bottom corners and registers a touch zone for each shown one, -6 (left)
     * and -7 (right). Keys the caller adds afterwards follow them; called with (-1, -1) it only
     * clears the zones.
     */
    private static void drawSoftKeyLabels(int left, int right) {
        initKeys(100);
        if (left >= 0) {
            drawText(fontLarge, 0, getText(0, left), 10, 630, Graphics.LEFT | Graphics.BOTTOM);
            addKey(-6, 0, 560, 80, 80);
        }
        if (right >= 0) {
            drawText(fontLarge, 0, getText(0, right), 350, 630, Graphics.RIGHT | Graphics.BOTTOM);
            addKey(-7, 280, 560, 80, 80);
        }
    }

    /**
     * Draws the rows of the current menu page between top and bottom with the labels of text
     * table `table`, highlights the selected row, registers one touch button per visible row (its
     * id is the row's item index; see below for the main page) and the soft keys, and runs the
     * press blink: once a selection is made (pressBlinking) the label blinks for ten frames, then
     * animDone and animFinished let handleBoardKeys act on it. While a yes/no popup is up (popupChoice >= 0) it is drawn over the
     * rows instead.
     */
    private static void drawMenuList(int top, int bottom, int table) throws Exception {
        drawSoftKeyLabels(1, mode == 0 ? -1 : 2);
        drawMenuItems(top, bottom, table, mode, menuSelection, 0);
        if (popupChoice >= 0) {
            // a yes/no popup is up: it takes the keys, the buttons and the press blink
            drawPopup();
            return;
        }
        int itemHeight = fontLarge.getFrameHeight(0) + 41;
        // drawMenuItems moves the rows down by 5 under a boxed title.
        int y = actionTable[0] >= 0 && mode != 16 ? top + 5 : top;
        int last = Math.min(scrollOffset + visibleRows, actionTable.length / 3 - 1);
        int index = 0;
        int prev = -1;
        for (int m = scrollOffset; m < last; m++) {
            int id = actionTable[3 * (m + 1)];
            // the rows drawMenuItems skips or stops at
            if (mode == 0 && (id == 15 && !DeviceInfo.hasSoftKeyLeft() || id == 16 && !DeviceInfo.hasSoftKeyRight()
                    || id == 5 && !careerSaved) || mode == 9 && enabledItems[m] == 0) {
                continue;
            }
            if (id == 53 && firstPlay && actionTable[3 * (m + 1) + 2] < 0) {
                break;
            }
            // The zone is centred on the label. On the main page the pointer handlers ignore index
            // 8 (9 with careerSaved), which gets a blank zone, and from index 3 (4 with
            // scrollOffset 0) focus the next index, so there each id sits one index after its row.
            if (mode == 0 && index == (careerSaved ? 9 : 8)) {
                setButton(index++, prev, 0, 0, 0, 0);
            }
            setButton(index, mode == 0 && index > (scrollOffset == 0 ? 4 : 3) ? prev : m, 0, y + 37, 360, itemHeight);
            index++;
            prev = m;
            if (m == menuSelection && mode != 14) {
                buttonSprite.paintSprite(screenGraphics, 1, 180, y + 48, 0);
                String label = id == 15 ? getText(table, item15LabelId) : getText(table, id);
                if (actionTable[3 * (m + 1) + 2] < 0) {
                    label = label + " " + getItemSuffix(id, table);
                }
                Sprite font = mode != 0 && mode != 5 ? bodyFont : fontLarge;
                drawText(font, pressBlinking && animTick % 2 != 0 ? 2 : 1, label, 180, y + 57, 17);
            }
            y += itemHeight;
        }
        if (mode == 0) {
            // the last row's id
            setButton(index, prev, 0, 0, 0, 0);
        }
        runPressBlink();
    }

    /** The press blink of a menu selection: ten frames, then handleBoardKeys may act on it. */
    private static void runPressBlink() {
        if (pressBlinking) {
            // A select press during the blink must not act early.
            animDone = false;
            if (++animTick > 10) {
                pressBlinking = false;
                animTick = 0;
                animDone = true;
                animFinished = true;
            }
        }
    }

    /**
     * Text shown after a plain menu row's label: the sound state on the sound rows (the Yes/No of
     * the sound question) and the reached tier on an achievement row.
     */
    private static String getItemSuffix(int itemId, int table) {
        if (itemId == 51 || itemId == 16 && table == 2) {
            return getText(0, SoundManager.enabled ? 9 : 10);
        }
        if (itemId >= 88 && itemId <= 101) {
            return getAchievementText(itemId - 88);
        }
        return "";
    }

    /** The splash screen's bar, filled to percent. */
    private static void drawProgressBar(int percent) {
        setColor(0);
        screenGraphics.drawRect(80, 560, 200, 8);
        fillRect(80, 560, 200 * percent / 100, 8);
    }

    /**
     * Runs every frame on screen 8 before the subState handler. The message panel that
     * handleTimers draws in subStates 5 and 50 types its text here. With cheatActive the debug
     * holds run as in the mini-games ('0' held: solved, '*' held: lost). In modes 3 and 5 the
     * clock counts down (run); once it is out the round ends in subState 11.
     */
    private static void runStateTransition() throws Exception
    {
        if( subState == 5 || subState == 50 && actionValue != -1 )
            scrollText();

        if( cheatActive == true && isBoardInputState() == true )
        {
            checkSolveHold();
            checkLoseHold();
        }

        // canPause() is true exactly in the subStates where run() moves the clock.
        if( (gameMode == 3 || gameMode == 5) && elapsedMillis <= 0L && canPause() == true )
        {
            elapsedMillis = 0L;
            dispatchEvent( 11 );
        }
    }

    /**
     * subState 9, the board coming in (startGame): drawBoard shows row r once actionCounter
     * passes 5*r and settles it Sprite.fadeSteps - 1 ticks later. After the last row, play.
     */
    private static void updateBoardIntro() throws Exception
    {
        actionCounter++;
        if( actionCounter >= 5 * 8 + Sprite.fadeSteps - 1 )
            dispatchEvent( 4 );
    }

    /**
     * subState 4, the board waits for the player: the arrows move the cursor (subState 10), a
     * digit starts its entry (subState 0), '0', '*' and '#' go to handleKeyPress. In the
     * tutorial (mode 6) the script decides what the keys do (processInput: the cursor must reach
     * targetCell, a digit steps back).
     */
    private static void updateBoardInput() throws Exception
    {
        moveCursorByKey();
        if( subState != 4 )
            return;

        if( gameMode == 6 )
        {
            handleKeyPress();
            if( subState == 4 )
                processInput();
            return;
        }

        if( startDigitEntry() == true )
            return;

        handleKeyPress();
    }

    /**
     * Reads the digit keys (and the touch pad, which sends them). A digit starts its entry in
     * the cursor cell, subState 0, when the player may write there: an open cell (not a given,
     * not pinned in modes 3 and 5), and in versus only an empty one.
     */
    private static boolean startDigitEntry() throws Exception
    {
        readNumberKey();
        if( numberKeyPressed == false )
            return false;

        if( board.isOpen( cursorCellX, cursorCellY ) == false )
            return false;
        if( gameMode == 4 && board.isEmpty( cursorCellX, cursorCellY ) == false )
            return false;

        handleActionSelect( confirmAction );
        dispatchEvent( 0 );
        return true;
    }

    /**
     * subState 3 has no setter and is drawn like 4; it is played as 4.
     */
    private static void handleCellSelect() throws Exception
    {
        dispatchEvent( 4 );
    }

    /**
     * subState 0: the digit (or the erase) chosen in subState 4 fades in (out) on the cursor
     * cell while bonusTimer runs to Sprite.fadeSteps - 1 (drawCellAnimations). Another digit restarts it;
     * an arrow leaves the cell and moveCursorByKey writes the entry there. Otherwise the entry
     * is written when the fade ends, and a placed digit shows its row, column and box
     * (subState 2). In versus (mode 4) the digit is judged instead; in the tutorial (mode 6) the
     * script goes on.
     */
    private static void updateSelection() throws Exception
    {
        if( bonusTimer < Sprite.fadeSteps - 1 )
            bonusTimer++;

        if( gameMode != 4 && gameMode != 6 )
        {
            if( startDigitEntry() == true )
                return;

            moveCursorByKey();
            if( subState != 0 )
                return;
        }

        if( bonusTimer < Sprite.fadeSteps - 1 )
            return;

        if( gameMode == 6 )
        {
            redoStep();
            return;
        }

        if( gameMode == 4 )
        {
            // A wrong digit is not written: it shows once more (subState 15) and the turn passes.
            if( selectedValue != board.getSolution( cursorCellX, cursorCellY ) )
            {
                dispatchEvent( 15 );
                return;
            }
            placeTurnValue();
            finishTurn();
            return;
        }

        // handleActionSelect kept the entry's cell in undoCol/undoRow (saveSnapshot), which stays
        // right when a touch on another cell has moved the cursor meanwhile.
        if( lastMove == confirmAction )
        {
            if( board.getValue( undoCol, undoRow ) != 0 )
            {
                board.setValue( undoCol, undoRow, 0 );
                board.clearMarks( undoCol, undoRow );
                board.recount();
            }
            board.setValue( undoCol, undoRow, selectedValue );
            board.markEntered( undoCol, undoRow );
            board.markCompletedUnits( undoCol, undoRow );
            board.recount();

            dispatchEvent( 2 );
            return;
        }

        if( lastMove == cancelAction )
        {
            board.setValue( undoCol, undoRow, 0 );
            board.clearMarks( undoCol, undoRow );
            board.recount();
        }
        dispatchEvent( 4 );
    }

    /**
     * subState 18, a cell picked by a tap (checkBoardTap): it waits for its digit; an arrow
     * leaves it.
     */
    private static void updateTappedCell() throws Exception
    {
        if( startDigitEntry() == true )
            return;

        moveCursorByKey();
    }

    /**
     * subState 2, a digit was placed (or restored by undo): its row, column and box light up
     * (cellHighlight, drawMoveHints) and the units it completed flash (drawCellAnimations, while animDelay
     * reaches edgeInset). Then the board is checked.
     */
    private static void updateEndSequence() throws Exception
    {
        cellHighlight.advance();
        animDelay++;
        if( animDelay > edgeInset )
            endMove();
    }

    /**
     * A move has settled. A solved board (every open cell filled, no digit repeated in a unit)
     * ends the puzzle: mode 3 goes on to its next board (subState 12), modes 0 and 2 (playing a
     * stored puzzle) to the end (subState 8), counting a classic win as the debug hold
     * checkSolveHold does. Modes 1 and 2-create have no solution to reach, the tutorial follows
     * its script. Otherwise play goes on.
     */
    private static void endMove() throws Exception
    {
        if( gameMode == 0 || gameMode == 3 || gameMode == 2 && subMode == 1 )
        {
            boolean solved = board.errorCount == 0;

            for( int col = 0; col < 9; col++ )
                for( int row = 0; row < 9; row++ )
                    if( board.isOpen( col, row ) == true && board.isEmpty( col, row ) == true )
                        solved = false;

            if( solved == true )
            {
                if( gameMode == 3 )
                {
                    dispatchEvent( 12 );
                    return;
                }

                if( gameMode == 0 )
                {
                    classicWins[difficulty]++;
                    unlockCounter++;
                }
                dispatchEvent( 8 );
                return;
            }
        }

        dispatchEvent( 4 );
    }

    /**
     * subState 1, notes in the cursor cell ('#' from subState 4): the arrows pick one of the four
     * slots, a digit fills the slot and moves on to the next, '0' clears back and '#' ends it
     * (handleKeyPress).
     */
    private static void cycleSelector() throws Exception
    {
        handleKeyPress();
        if( subState != 1 )
            return;

        moveHighlight();

        readNumberKey();
        if( numberKeyPressed == true )
        {
            board.setNoteValue( cursorCellX, cursorCellY, highlightSlot, selectedValue );
            if( highlightSlot < 3 )
                highlightSlot++;
            cursorAnim.setAnimation( 4 + highlightSlot, true );
        }
    }

    /**
     * subState 5, the hint text of the shop's first item (typed by scrollText in
     * runStateTransition). The right soft key or fire first shows the text whole, then closes
     * it.
     */
    private static void updateHintText() throws Exception
    {
        if( wasPressed( 65536 ) == true || wasPressed( 16416 ) == true )
        {
            if( textReveal == true )
                textReveal = false;
            else
                dispatchEvent( 4 );
        }
    }

    /**
     * subState 6, the shop's second item: dispatchEvent(6) has written a digit (Board.revealCell);
     * revealEffect plays on that cell and the digit fades in from the tenth frame (drawCellAnimations).
     */
    private static void updateCellReveal() throws Exception
    {
        revealEffect.advance();
        animDelay++;
        if( animDelay < 10 + Sprite.fadeSteps || revealEffect.finished == false )
            return;

        endMove();
    }

    /**
     * subState 7: drawCellAnimations shows revealEffect over the screen without advancing it; play goes on
     * when it has run.
     */
    private static void updateRevealAnimation() throws Exception
    {
        revealEffect.advance();
        if( revealEffect.finished == true )
            dispatchEvent( 4 );
    }

    /**
     * subState 8, the puzzle is over: drawBoard plays the end animations (frameButton and
     * backFrame; in versus outcomeAnim, after animTime has waited). Then a key records the
     * game (classic: time and help ranks for the history graph, achievements, the saved game is
     * dropped; versus: its achievement; unlocks) and shows the pages that follow. A board checked
     * in mode 1 only offers to play again.
     */
    private static void updatePuzzleEnd() throws Exception
    {
        if( gameMode == 4 )
        {
            // drawBoard lifts animTime to hudOffset, then holds outcomeAnim still for 30
            // frames.
            animTime++;
            if( animTime < hudOffset + 30 )
                return;

            outcomeAnim.advance();
            if( outcomeAnim.finished == false )
                return;
        }
        else if( gameMode != 1 && (frameButton.finished == false || backFrame.finished == false) )
        {
            return;
        }

        if( wasPressed( 49184 ) == false )
            return;

        if( gameMode == 1 )
        {
            openDialog( 20, new int[] {7, -1, -1, 57, 2, 2} );
            return;
        }

        // The result page shows the share of the open cells that are filled.
        totalCells = 0;
        remainingCells = 0;
        for( int k = 0; k < 81; k++ )
            if( board.isOpen( k % 9, k / 9 ) == true )
            {
                totalCells++;
                if( board.isEmpty( k % 9, k / 9 ) == true )
                    remainingCells++;
            }

        if( gameMode == 0 )
        {
            updateRankHistory();
            updateClassicWinAchievement();

            // Section 2 marks from the board whether a game can be continued.
            if( inGame == false )
                saveSection( 2 );
        }
        else if( gameMode == 4 )
        {
            updateVersusWinAchievement();
        }

        checkUnlocks();
        saveSection( 1 );

        showNextResultPage();
    }

    /**
     * The pages after a finished puzzle, as in the mini-games: each achievement just raised
     * (takeFlaggedIndex, resultPageType 0), then the unlock notice checkUnlocks asked for (unlockNoticePending,
     * resultPageType 1), on the panel of subState 16; then the result dialog.
     */
    private static void showNextResultPage() throws Exception
    {
        if( takeFlaggedIndex() == true )
        {
            resultPageType = 0;
            dispatchEvent( 16 );
            return;
        }

        if( unlockNoticePending == true )
        {
            resultPageType = 1;
            dispatchEvent( 16 );
            return;
        }

        openResultDialog();
    }

    /**
     * subState 16, an achievement or unlock page (drawCounterPanel). Fire, or a tap once bgAnim
     * has run, turns to the next page.
     */
    private static void updateResultPage() throws Exception
    {
        if( wasPressed( 16416 ) == false || bgAnim.finished == false )
            return;

        // The unlock notice is shown once.
        if( resultPageType == 1 )
            unlockNoticePending = false;

        showNextResultPage();
    }

    /**
     * subState 10, the cursor glides to its new cell (drawn at the old cell, halfway, then at the
     * new one as glideTick counts). Then the CPU walks on in versus, else the move has settled.
     */
    private static void updateCursorGlide() throws Exception
    {
        glideTick++;
        if( glideTick <= 3 )
            return;

        if( gameMode == 4 && isPlayerTurn() == false )
            dispatchEvent( 31 );
        else
            endMove();
    }

    /**
     * subState 15, a wrong versus digit shows again (drawCellAnimations fades it by animDelay); then the
     * other side plays.
     */
    private static void applyPenalty() throws Exception
    {
        animDelay++;
        if( animDelay < Sprite.fadeSteps )
            return;

        if( gameMode == 4 )
            toggleTurnPhase();
        else
            dispatchEvent( 4 );
    }

    /**
     * subState 17, how often each digit stands on the board (the shop's third item,
     * drawNumberCounts), until the left soft key or fire.
     */
    private static void checkSkipKey() throws Exception
    {
        if( wasPressed( 49184 ) == true )
            dispatchEvent( 4 );
    }

    /**
     * subState 33, the progress marker of classic play (boardCursor, started by dispatchEvent(33)
     * and advanced by renderScreen); play goes on when it has run.
     */
    private static void updateProgressMarker() throws Exception
    {
        if( boardCursor.finished == true )
            dispatchEvent( 4 );
    }

    /**
     * The number keys 2, 4, 6 and 8 also move the cursor (moveCursorByKey) when the option of
     * settings item 52 is on; it is kept in the save header (byte 0).
     */
    private static boolean useAltKeys()
    {
        return altKeys;
    }

    /**
     * The mark under a text page that more lines follow (drawMenuPanel): the next-page arrow of
     * arrowSprite (as on the help pages) at (x, y).
     */
    private static void drawScrollArrow(int x, int y)
    {
        arrowSprite.paintSprite( screenGraphics, 9, x, y, 0 );
    }

    /**
     * subState 11, the end of a timed round: the clock ran out (modes 3 and 5) or the target was
     * reached (mode 3, and mode 5 in the career). dispatchEvent(11) starts nothing, so the end
     * animations are restarted on the first frame; modeFinished is cleared by startGame.
     */
    private static void updateRoundEnd() throws Exception {
        if (!modeFinished) {
            modeFinished = true;
            frameButton.setAnimation(0, false);
            finishEffect.setAnimation(0, false);
            backFrame.setAnimation(0, false);
            outcomeAnim.setAnimation(2, false);
            return;
        }
        // Wait for the animations drawBoard advances in subState 11: outcomeAnim for a mode-3
        // target, backFrame for a career target reached in time, else finishEffect (time over).
        if (gameMode == 3 && levelCounts[3][levelIndex[3]] > 0
                && solvedCount >= levelCounts[3][levelIndex[3]]) {
            if (!outcomeAnim.finished) {
                return;
            }
        } else if (!frameButton.finished
                || !(gameMode != 3 && inGame && elapsedMillis > 0L ? backFrame.finished : finishEffect.finished)) {
            return;
        }
        // Mode 5 is rated (computeScoreBand, read by its result page and by its unlock in
        // checkUnlocks); the unlocked keys are kept in section 1.
        if (gameMode == 5) {
            computeScoreBand();
            checkUnlocks();
            saveSection(1);
        }
        showNextResultPage();
    }

    /**
     * The result dialog of a finished game: mode 5 its score page (16), mode 3 out of time the
     * time-up page (17: restart or menu), else the result page (6).
     */
    private static void openResultDialog() throws Exception {
        if (gameMode == 5) {
            openDialog(20, new int[]{16, -1, -1, 247, 0, 0});
        } else if (gameMode == 3 && elapsedMillis <= 0L) {
            openDialog(20, new int[]{17, -1, -1, 247, 2, 0});
        } else {
            openDialog(20, new int[]{6, -1, -1, 247, 0, 0});
        }
    }

    /**
     * subState 12, between two boards of modes 3 and 5: the board just finished counts as solved
     * and the next one is loaded.
     */
    private static void loadLevelStep() throws Exception {
        if (gameMode == 3) {
            // Each board has the whole allowance; timeUsed adds what this one took, for the
            // average on the result pages.
            long allowance = levelCounts[2][levelIndex[2]] * 1000L;
            if (inGame) {
                allowance = 60000L;
            }
            timeUsed += allowance - elapsedMillis;
            solvedCount++;
            // The career target is levelTotal (startGame); outside it, the options target,
            // where -1 means none.
            int target = levelCounts[3][levelIndex[3]];
            if (inGame) {
                target = levelTotal;
            }
            if (target > 0 && solvedCount >= target) {
                dispatchEvent(11);
                return;
            }
            puzzleIndex = (puzzleIndex + 1) % mapData[difficulty].length;
            board.setRows(mapData[difficulty][puzzleIndex]);
            elapsedMillis = allowance;
            // As at the start: the level info (solved count) on screen 20, then the intro.
            openDialog(20, new int[]{15, -1, 8, 24, 0, 2});
            dispatchEvent(9);
            return;
        }
        // Mode 5 goes round the shuffled boards; boardStartTime marks the clock at the start of a
        // board.
        levelNumber++;
        if (levelNumber > levelTotal) {
            levelNumber = 1;
        }
        board.setRows(levelMaps[levelNumber - 1]);
        selectFirstEmpty();
        boardStartTime = elapsedMillis;
        dispatchEvent(4);
    }

    /**
     * subState 13: drawPhaseButtons advances frameButton but not the banner picked by
     * baseMoveCount (0 to 3: resultBanner0 to resultBanner3; others none); once both are done, the result
     * dialog.
     */
    private static void updateAnimationSequence() throws Exception {
        AnimationPlayer banner = null;
        if (baseMoveCount == 0) {
            banner = resultBanner0;
        } else if (baseMoveCount == 1) {
            banner = resultBanner1;
        } else if (baseMoveCount == 2) {
            banner = resultBanner2;
        } else if (baseMoveCount == 3) {
            banner = resultBanner3;
        }
        if (banner != null) {
            banner.advance();
            if (!banner.finished) {
                return;
            }
        }
        if (!frameButton.finished) {
            return;
        }
        openResultDialog();
    }

    /**
     * subState 14, mode 5 input: the cursor sits on an empty cell (selectFirstEmpty) and a digit
     * answers it. answersGiven counts answers that ended a board or were wrong, boardsSolved the boards
     * solved, so answersGiven - boardsSolved are the misses; bestBoardTime keeps the fastest board.
     */
    private static void updateSpeedInput() throws Exception {
        readNumberKey();
        if (!numberKeyPressed) {
            return;
        }
        if (selectedValue != board.getSolution(cursorCellX, cursorCellY)) {
            answersGiven++;
            return;
        }
        board.setValue(cursorCellX, cursorCellY, selectedValue);
        board.markEntered(cursorCellX, cursorCellY);
        board.recount();
        if (selectFirstEmpty()) {
            return;
        }
        answersGiven++;
        boardsSolved++;
        long boardTime = boardStartTime - elapsedMillis;
        if (bestBoardTime < 0L || boardTime < bestBoardTime) {
            bestBoardTime = boardTime;
        }
        // In the career the round ends early once the target count is solved.
        if (inGame && boardsSolved >= careerStageTable[careerStage * 4 + stagePart * 2 + 1]) {
            dispatchEvent(11);
            return;
        }
        dispatchEvent(12);
    }

    /**
     * subState 30, the CPU's digit (mode 4): it shows on the pulsing cell for moveLimit frames,
     * then fades (drawCellAnimations). A right digit is written as the fade starts, so the cell keeps it.
     */
    private static void updateCpuMove() throws Exception {
        animDelay++;
        if (animDelay == moveLimit) {
            placeTurnValue();
        }
        if (animDelay < moveLimit + Sprite.fadeSteps) {
            return;
        }
        finishTurn();
    }

    /**
     * subState 31, the CPU's turn (mode 4): after moveLimit frames of thought the cursor walks
     * one cell per call to the cell pickHintCell chose (each step through subState 10, which
     * comes back here), then the CPU picks its digit.
     */
    private static void updateCpuTurn() throws Exception {
        if (animDelay < moveLimit) {
            animDelay++;
            return;
        }
        markerIndex = hintCol;
        actionType = hintRow;
        if (cursorCellX != markerIndex || cursorCellY != actionType) {
            moveCursorToTarget();
            return;
        }
        int level = difficulty + 2;
        if (inGame) {
            level = careerStage + 1;
        }
        chooseNextValue(level);
        dispatchEvent(30);
    }

    /**
     * subState 32, the turn ran out (mode 4): the time-out animation started by dispatchEvent(32)
     * is drawn without advancing; once it is done, the other side plays.
     */
    private static void updateTurnTimeout() throws Exception {
        outcomeAnim.advance();
        if (!outcomeAnim.finished) {
            return;
        }
        toggleTurnPhase();
    }

    /**
     * A versus move at the cursor (mode 4): selectedValue is written only when it is the
     * solution, and moves the balance Board.progress up for the player, down for the CPU. A CPU
     * digit is marked revealed, which keeps the CPU colour (cell kind 2). A wrong one leaves the
     * cell empty.
     */
    private static void placeTurnValue() {
        if (selectedValue != board.getSolution(cursorCellX, cursorCellY)) {
            return;
        }
        board.setValue(cursorCellX, cursorCellY, selectedValue);
        board.markEntered(cursorCellX, cursorCellY);
        if (isPlayerTurn()) {
            Board.progress++;
        } else {
            board.markRevealed(cursorCellX, cursorCellY);
            Board.progress--;
        }
        board.recount();
    }

    /**
     * After a versus move: a full board ends the game (dispatchEvent(8) picks win or loss from
     * Board.progress), else the other side plays.
     */
    private static void finishTurn() throws Exception {
        if (board.hasEmptyCells()) {
            toggleTurnPhase();
        } else {
            dispatchEvent(8);
        }
    }

    /**
     * Starts the text box on the message the caller has just put in statusText: typing from the
     * first character of page 0. The kind picks the box geometry that drawMenuPanel reads: 0 the
     * stage-map dialog (drawMenuPanel(0)), 1 the in-game and tutorial panel (drawMenuPanel(1),
     * (3), (4)), 3 the dialog screen 20 (drawMenuPanel(6)). drawMenuPanel(1) still moves some
     * tutorial texts itself.
     */
    private static void initScreen(int kind) {
        nameLength = 0;
        messageLength = statusText.length();
        // An empty text has nothing to type; drawMenuPanel cannot cut a text with no lines.
        textReveal = messageLength > 0;
        textPage = 0;
        // textX is the text x that drawMenuPanel draws at.
        switch (kind) {
            case 0:
                // Right of the portrait that drawMenuPanel(0) draws at (65, 135); the text starts
                // at textY + 45 = 102.
                textX = 101;
                textY = 57;
                break;
            case 3:
                // drawMenuPanel(6) draws at textY - 5, so the message starts at (18, 453), where
                // drawHighScoreTable puts the dialog message.
                textX = 18;
                textY = 458;
                break;
            default:
                // drawMenuPanel(1) draws at textY + 45 = 400, or 100 higher with the cursor in the
                // lower rows; drawMenuPanel(3) and (4) about 55 higher.
                textX = 18;
                textY = 355;
                break;
        }
        textWidth = 184;
        // The "more" arrow goes just under the fifth line: drawWrapped steps lines by
        // getFrameHeight(0) / 2 + getFrameHeight(0), and drawMenuPanel adds 25.
        arrowOffset = 5 * (counterFont.getFrameHeight(0) / 2 + counterFont.getFrameHeight(0)) - 25;
    }

    /**
     * One frame of the text box, run before the caller reads the keys. While textReveal is set,
     * two more characters show each frame until the end of the text or of the current page,
     * where typing stops. A press while typing is left to the caller, which clears textReveal to
     * show the whole page. Once a page is shown and more lines follow, a confirm press turns the
     * page and types it, and the press is used up so the caller does not also act on it.
     */
    private static void scrollText() {
        if (statusText == null)
            return;
        // hasSingleWord wraps into the same shared buffer, so it runs before wrapText.
        boolean singleWord = hasSingleWord();
        short[] lines = counterFont.wrapText(statusText, textWidth);
        int count = lines[0];
        if (textReveal) {
            // The pages split as in drawMenuPanel: 5 lines each, except that a lone last word
            // leaves the next-to-last page with 4 lines.
            int pageEnd = 5 * textPage + 5;
            if (singleWord && textPage == count / 5 - 1)
                pageEnd--;
            if (pageEnd > count)
                pageEnd = count;
            int endIndex = pageEnd > 0 ? lines[(pageEnd - 1) * 2 + 1] : 0;
            if (endIndex > messageLength)
                endIndex = messageLength;
            nameLength += 2;
            if (nameLength >= endIndex) {
                nameLength = endIndex;
                textReveal = false;
            }
        } else if ((textPage + 1) * 5 < count && wasPressed(49184)) {
            textPage++;
            int pageStart = 5 * textPage;
            if (singleWord && textPage == count / 5)
                pageStart--;
            // Typing goes on from the end of the previous page's last line.
            nameLength = lines[(pageStart - 1) * 2 + 1];
            textReveal = true;
            clearKeys();
        }
    }

    /**
     * Takes the first achievement flagged as changed: clears its flag and leaves its index in
     * messageIndex, which drawCounterPanel shows on page 0. False when no flag is left.
     */
    private static boolean takeFlaggedIndex() {
        for (int i = 0; i < 15; i++) {
            if (achievementChanged[i]) {
                achievementChanged[i] = false;
                messageIndex = i;
                return true;
            }
        }
        return false;
    }
}
