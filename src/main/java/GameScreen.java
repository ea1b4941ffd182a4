import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also a Runnable. Nearly all of its state is static, so every GameScreen object
 * and every thread that touches the class shares it.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics graphics = null;
    static boolean running;
    static int frameDelta;
    static long lastTime;
    static boolean isActive;
    static MIDlet midlet;
    private static boolean idleMode;
    /**
     * If read as milliseconds, 41 gives about 24 frames per second (1000 / 41 ≈ 24.4).
     */
    private static int frameDelay = 41;
    private long lastTick;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    static int tickCount;
    private static long startTime;
    static int targetFps;
    static int retrieveRef;
    /**
     * Equal to the last stageLayouts row with its (15, 2, -1) triple left out: 9 values, three
     * triples.
     */
    static final int[] frameTableA = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    /**
     * Holds the same values as frameTableA but is a distinct array object, so writing into one
     * leaves the other unchanged.
     */
    static final int[] frameTableB = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    /**
     * Equal to the sixth stageLayouts row with its (13, 2, -1) triple left out: 15 values, five
     * triples.
     */
    static final int[] frameTableC = {-1, 7, -1, 8, 2, -1, 4, 2, -1, 17, 2, -1, 11, 2, -1};
    /**
     * Each row is a flat run of triples, and its length is always a multiple of three. For
     * example, the first row has 33 values (11 triples) and the row starting with 87 has 45. Every
     * row opens with a triple whose middle value is 7. Later triples have 1, 2 or 3 in the middle.
     * A row not cut at a triple boundary would leave a partial group at its end.
     */
    static final int[][] stageLayouts = {{-1, 7, -1, 5, 1, 25, 21, 1, 15, 6, 1, 11, 7, 1, 38, 15, 1, 46, 12, 1, 2, 19, 1, 48, 10,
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
     * Same rows as stageLayouts except the first. That row carries one extra triple (16, 1, 49)
     * after (15, 1, 46), so it has 36 values instead of 33. The two tables are separate arrays, so
     * an edit to one never reaches the other.
     */
    static final int[][] puzzleLayouts = {{-1, 7, -1, 5, 1, 25, 21, 1, 15, 6, 1, 11, 7, 1, 38, 15, 1, 46, 16, 1, 49, 12, 1, 2, 19,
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
    public static final int[] costs = {2, 4, 0};
    /**
     * Works out to Sprite.unitSize + 1, since the factor of 1 changes nothing. With a unitSize of
     * 12 this gives lineHeight 13, panelHeight 53, lineSpacing 16, unitHeight 12 and
     * unitPanelHeight 52. All five follow Sprite.unitSize, so changing it moves every one of them.
     */
    static final int lineHeight = (Sprite.unitSize - 1) * 1 + 2;
    static final int panelHeight = lineHeight + 40;
    static final int lineSpacing = lineHeight + 3;
    static final int unitHeight = 1 * Sprite.unitSize;
    /**
     * Always one less than panelHeight, because unitHeight is one less than lineHeight.
     */
    static final int unitPanelHeight = unitHeight + 40;
    static final int unitSize = Sprite.unitSize;
    /**
     * Blank finals: each must get a value exactly once during class initialization. A second
     * assignment, or none, fails to compile.
     */
    public static final int[][] levelCounts;
    public static final int[][] levelStats;
    public static final int[][] maxCounts;
    static final int[] colors;
    public static final int[][] levelBonuses;
    public static final int[][] levelTargets;
    static int currentLevelId;
    static boolean needsSave;
    long frameStart;
    public static int[][] expressionMemory;
    static int currentDifficulty;
    static boolean screenDirty;
    private static GameScreen instance;
    static int exprPos;
    static int maxRetrieveCount;
    private static int leftRepeatCount;
    private static int rightRepeatCount;
    static Random rng;
    private static String storageKey;
    /**
     * A stream held in a static field stays open, and keeps its resource, until it is explicitly
     * closed.
     */
    private static InputStream saveInputStream;
    private static int saveResultCode;
    /**
     * Stored as a short, so only the low 16 bits of any wider checksum value survive.
     */
    private static short saveChecksum;
    private static int[] saveWords;
    /**
     * A short tops out at 32767, so a word count beyond that wraps to a negative value when stored
     * here.
     */
    private static short saveWordCount;
    private static short[] saveOffsets;
    private static int saveChunkCount;
    private static byte[] saveBuffer;
    private static int saveBufPos;
    static final int[] GESTURE_ZONES;
    private static String[][] scheduledEvents;
    static final int[] touchOffsets;
    static final int[] touchSizes;
    static Sprite spriteA;
    static AnimationPlayer animA;
    static long elapsedMs;
    static boolean flagA;
    static Sprite spriteB;
    static Sprite spriteC;
    static Sprite spriteD;
    static Sprite spriteE;
    static Sprite spriteF;
    static Sprite spriteG;
    static Sprite spriteH;
    static Sprite spriteI;
    static Sprite spriteJ;
    static Sprite spriteK;
    static Sprite spriteL;
    static Sprite spriteM;
    static AnimationPlayer animB;
    static AnimationPlayer animC;
    static AnimationPlayer animD;
    static AnimationPlayer animE;
    static AnimationPlayer animF;
    static AnimationPlayer animG;
    static AnimationPlayer animH;
    static AnimationPlayer animI;
    static AnimationPlayer animJ;
    static Sprite spriteN;
    static int bgPhase;
    static boolean flagB;
    static boolean flagC;
    static int slotIndex;
    static int phaseCounter;
    static boolean flagD;
    static int phaseLimit;
    static int phaseStep;
    static int phaseMax;
    static int rowLimit;
    static int colLimit;
    static int[] exprSnapshot;
    static int cursorCol;
    static int cursorRow;
    static boolean flagE;
    static boolean flagF;
    static int savedCount;
    static int phaseCount;
    static boolean flagG;
    static boolean flagH;
    static boolean flagI;
    static int paintTick;
    static int bgTick;
    static int loadTimer;
    static int loadTick;
    static int pointerTimer;
    static int wrongIdx;
    static int paintCount;
    static int colorIdx;
    static int bufX;
    /**
     * Raw java.util.Stack: elements come back as Object and must be cast. Every push and pop is
     * synchronized, because Stack extends Vector.
     */
    static Stack retStack;
    static final int[][] eventTable;
    static int[] physicsX;
    static int[] physicsY;
    static boolean flagJ;
    static int[] prevPhysicsX;
    static int holdCount;
    public static boolean won;
    public static boolean lost;
    public static boolean done;
    static boolean flagK;
    static boolean flagL;
    static boolean flagM;
    static boolean flagN;
    public static boolean normalCompletion;
    static Sprite[] savedFrame;
    static Sprite spriteO;
    static Sprite spriteP;
    static Sprite spriteQ;
    static Sprite spriteR;
    static Sprite spriteS;
    static Sprite spriteT;
    static Sprite spriteU;
    static Sprite spriteV;
    static Sprite spriteW;
    static Sprite spriteX;
    static Sprite spriteY;
    static Sprite[] panelSprites;
    static Sprite spriteZ;
    static Sprite bandSprite;
    static Sprite digitSprite;
    static Sprite selNumSprite;
    static Sprite spriteCellRed;
    static Sprite spriteCheck;
    static Sprite bgRectA;
    static Sprite bgRectB;
    static Sprite bannerSprite;
    static AnimationPlayer[] digitSprites;
    static AnimationPlayer[] stateSprites;
    static AnimationPlayer animK;
    static AnimationPlayer animL;
    static AnimationPlayer animM;
    static AnimationPlayer animN;
    static AnimationPlayer animO;
    static AnimationPlayer animP;
    static AnimationPlayer animQ;
    static AnimationPlayer animR;
    static AnimationPlayer animS;
    static AnimationPlayer animT;
    static AnimationPlayer animU;
    static AnimationPlayer animV;
    static AnimationPlayer animW;
    static AnimationPlayer animX;
    static AnimationPlayer animY;
    static AnimationPlayer animZ;
    static AnimationPlayer animTimeOver;
    static Sprite panelA;
    static int pressIdx;
    static int pressTimer;
    static Sprite panelB;
    static AnimationPlayer dialogAnim;
    static Sprite panX;
    static Sprite panY;
    static AnimationPlayer titleAnim;
    static Sprite leftPanPng;
    static Sprite rightPanPng;
    static AnimationPlayer bgAnim;
    static int rotOffset;
    static int[] boardMaxGrid;
    static boolean flagO;
    static int shakeBase;
    static int dlgBuf;
    static String message;
    static int paintFlags;
    static int borderColor;
    static boolean flagP;
    static boolean flagQ;
    static boolean flagR;
    static int rngSeed;
    static boolean flagS;
    static int retX;
    static int retY;
    static int autoFillProgress;
    static int navHoldTicks;
    static boolean flagT;
    static boolean flagU;
    static boolean flagV;
    static boolean flagW;
    static AnimationPlayer digitFrame;
    static boolean flagX;
    static boolean flagY;
    static int navHoldDelay;
    static boolean flagZ;
    static boolean paused;
    static boolean awaitInput;
    static int navHoldX;
    static int navHoldY;
    static int animPause;
    static boolean pointerDown;
    static String[] labels;
    static int paintTick2;
    static int endPaintTick;
    static boolean pressFlag;
    static int returnTabId;
    static int pauseTick;
    static boolean autoActive;
    static int retrieveArgCount;
    static boolean fontDirty;
    static int retrieveHitCount;
    public static byte[] levelData;
    static int[] expressions;
    static int[] bestAttempts;
    static int retrieveFeedback;
    static int animResetTick;
    static int retrieveTimer;
    static boolean colorInit;
    static int onPressMode;
    static int displayX;
    static int displayY;
    static int maxRetrieveRuns;
    static int currentTier;
    static int exprTotal;
    static int rankCheckResult;
    static int rankHintShown;
    static int autoFillAttempts;
    static boolean canvasDirty;
    static boolean paintDirty;
    static int pinchCell1;
    static int pinchCell2;
    static int[] namePool;
    static int[] scoreGrid;
    static boolean pinchActive;
    public static GameData gameData;
    static boolean inputInitialized;
    static int pinchRef1;
    static int pinchRef2;
    public static int levelId;
    static String title;
    static byte[][] levelBytes;
    static byte[] byteBuffer;
    static int countdownNum;
    static int bandY;
    static int[] attemptLimit;
    static int dlgOffX;
    static int dlgOffY;
    static int dlgCmdSel;
    static int lrPanX;
    static int dlgDir;
    static int undoCount;
    static int colorTick;
    static int helpState;
    static int labelTimer;
    static int bestCount;
    static short[] shortTable;
    static long pinchTime1;
    static long pinchTime2;
    static int clearedCount;
    static int animCollapse;
    static boolean answerRevealed;
    static boolean firstMenuDrawn;
    static boolean numericKeypad;
    static boolean leadEditLock;
    static int maxRuns;
    static int exprLength;
    static int itemCount;
    static int transDir;
    static long startTicks;
    static long endTicks;
    static int pauseOffset;
    static int levelStateCode;
    static long totalTicks;
    static int playerRotation;
    static int exprCursor;
    static boolean firstActionDone;
    static int retryReplay;
    static int bandCount;
    static int colOffset;
    static int rowOffset;
    static int levelPosIndex;
    static int boardRow;
    static int boardCol;
    static boolean pending;
    static int scrollOffset;
    static int containerPos;
    static boolean ready;
    static boolean locked;
    static int keyRepeatTimer;
    static boolean visible;
    static byte[] mapData;
    static int holdTimer;
    static int selectTarget;
    static boolean enabled;
    static int pageOffset;
    static int pageX;
    static int pageXOffset;
    static int furyTimer;
    static int coinsAwarded;
    static int resumeIndex;
    static boolean blocked;
    static int valueA;
    static int valueB;
    static int valueC;
    static int valueD;
    static int valueE;
    static byte[][] mapBytes;
    static byte[][][] tileBytes;
    static int valueF;
    static int valueG;
    static long elapsedTicks;
    static int valueH;
    static final int[] stepTable;
    static boolean waiting;
    static int valueI;
    static int valueJ;
    static int valueK;
    static final int[][] patternTable;
    static int valueL;
    static int[] unlockScores;
    static int[] attemptPenalty;
    static int[] dlgButtons;
    static int[] rowValues;
    static int[] colValues;
    static int[] cellValues;
    static int[] markValues;
    static int[] slotValues;
    static boolean finished;
    static int valueM;
    static int valueN;
    static int valueO;
    static int valueP;
    static int valueQ;
    static boolean started;
    static int valueR;
    static int valueS;
    static int valueT;
    static int valueU;
    static int[] queueX;
    static int[] queueY;
    static int[] queueValues;
    static int valueV;
    static int valueW;
    static boolean selected;
    static int valueX;
    static int valueY;
    static int valueZ;
    static int amountA;
    static final int[] offsetTable;
    static int amountB;
    static int[] pathValues;
    static int amountC;
    static int amountD;
    static int amountE;
    static int amountF;
    static int[] orderValues;
    static int[] targetValues;
    static boolean[] cellFlags;
    static int amountG;
    static Sprite cursorSprite;
    static Sprite frameSprite;
    static Sprite iconSprite;
    static Sprite markerSprite;
    static Sprite arrowSprite;
    static AnimationPlayer selNumRing;
    static AnimationPlayer dlgBtnDown;
    static AnimationPlayer dropTempPlus;
    static AnimationPlayer dropTempMinus;
    static AnimationPlayer clickIcon;
    static AnimationPlayer boardAnim;
    static AnimationPlayer buttonAnim;
    static boolean changed;
    static boolean loaded;
    static GameObject gameObject;
    static int amountH;
    static int[][] boardGrid;
    static int amountI;
    static int amountJ;
    static int[][] targetGrid;
    static int amountK;
    static int amountL;
    static int amountM;
    static int amountN;
    static int amountO;
    static int amountP;
    static int amountQ;
    static int amountR;
    static int amountS;
    static int amountT;
    static int amountU;
    static int amountV;
    static boolean shown;
    static boolean hidden;
    static boolean held;
    static int amountW;
    static int amountX;
    static int amountY;
    static int amountZ;
    static int countA;
    static final int[] rowTable;
    static final int[] colTable;
    static int countB;
    static int countC;
    static int countD;
    static int countE;
    static int countF;
    static final int[][] layoutTable;
    static boolean moving;
    static int countG;
    static int[] digitValues;
    static boolean stopped;
    static int countH;
    static int countI;
    static boolean opened;
    static int countJ;
    static int countK;
    static int countL;
    static int countM;
    static final int[] colorTable;
    static boolean closed;
    static final int[][] levelTable;
    static final int[] xTable;
    static final int[] yTable;
    static final int[] sizeTable;
    static GameObject[] gameObjects;
    static boolean checked;
    static int countN;
    static long bonusPoints;
    static int countO;
    static int countP;
    static int countQ;
    static int countR;
    static int countS;
    static int countT;
    static int countU;
    static int countV;
    static int countW;
    static int countX;
    static int countY;
    static int countZ;
    static int stepA;
    static int stepB;
    static int stepC;
    static int stepD;
    static int stepE;
    static boolean marked;
    public static Sprite hudSprite;
    public static Sprite scoreSprite;
    public static Sprite timerSprite;
    public static Sprite levelSprite;
    static Sprite backgroundSprite;
    static byte[] recordData;
    static int stepF;
    static int stepG;
    static int stepH;
    static int stepI;
    static int stepJ;
    static boolean flipped;
    static int stepK;
    static String text;
    static String[] lines;
    static boolean toggled;
    static int stepL;
    /**
     * MIDP counts openRecordStore calls on the same store. The store is only really closed after
     * an equal number of closeRecordStore calls.
     */
    private static RecordStore recordStore;
    static int stepM;
    static int stepN;
    static int stepO;
    static int stepP;
    static int stepQ;
    static int stepR;
    static int stepS;
    static int stepT;
    static int[] scoreValues;
    static int[][] historyGrid;
    static int stepU;
    static int[] rankValues;
    static boolean[] levelFlags;
    static int[][] resultGrid;
    private static int stepV;
    private static int stepW;
    public static boolean completed;
    public static boolean unlocked;
    public static boolean confirmed;
    public static boolean accepted;
    public static boolean rejected;
    public static int resumeState;
    public static boolean restarted;
    static int stepX;
    static boolean refreshed;
    static boolean expired;
}
