import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All state lives in static fields, so every loader and handler shares one set of sprites and
 * players. Releasing memory means nulling these fields and calling System.gc().
 */
public final class GameScreen extends Canvas implements Runnable
{
    public static Graphics screenGraphics = null;
    static int screenId;
    static long frameTime;
    static boolean needsRedraw;
    private static long lastTickTime;
    static int counter;
    /**
     * Derived from other classes' constants. It is fixed at class initialisation and cannot follow
     * later changes.
     */
    static final int hudOffset = GameScreen.edgeInset + 40;
    static final int unitSize = 1 * Sprite.fadeSteps;
    public static final int[][] difficultyLimits;
    public static final int[][] gradeTimes;
    public static final int[][] percentThresholds;
    private static GameScreen instance;
    static int frameCount;
    static Random random;
    private static int[] scratch;
    static long hasExtendedAssets;
    static Sprite background;
    static Sprite background2;
    static Sprite arrowSprite;
    static AnimationPlayer bgAnim;
    static boolean dirty2;
    static boolean hasSaved;
    static int phase;
    static int cols2;
    static int cellsLeft;
    static int mode;
    static int[] actionTable;
    static int countdown;
    static int bestScoreRecord;
    public static boolean soundOn;
    public static boolean animDone;
    public static boolean animFinished;
    static boolean compactLayout;
    static boolean locked2;
    public static boolean boardDone;
    static Sprite[] backgroundLayers;
    static Sprite layerO;
    static Sprite layerP;
    static Sprite layerQ;
    static Sprite layerR;
    static Sprite backdropLayer;
    static Sprite headerSprite;
    static Sprite hitEffect;
    static Sprite iconLayerV;
    static Sprite frameLayerW;
    static Sprite bannerImage;
    static Sprite buttonSprite2;
    static Sprite[] iconImages;
    static Sprite eraseButton;
    static Sprite arrowSprites;
    static Sprite musicLayerB;
    static Sprite menuLayerC;
    static Sprite menuLayerD;
    static Sprite helpImage;
    static Sprite hudLayerF;
    static Sprite hudLayerG;
    static Sprite hudLayerH;
    static AnimationPlayer[] buttonSprites;
    static AnimationPlayer[] buttonSprites2;
    static AnimationPlayer boardFrame;
    static AnimationPlayer buttonSpriteL;
    static AnimationPlayer buttonSpriteM;
    static AnimationPlayer buttonSpriteN;
    static AnimationPlayer actionFrame;
    static AnimationPlayer buttonNext;
    static AnimationPlayer clickEffect;
    static AnimationPlayer keypadButton;
    static AnimationPlayer confirmButton2;
    static AnimationPlayer buttonHelp;
    static AnimationPlayer buttonOptions;
    static AnimationPlayer buttonContinue;
    static AnimationPlayer buttonExit;
    static AnimationPlayer frameButton;
    static AnimationPlayer backFrame;
    static AnimationPlayer bulbEffect;
    static AnimationPlayer finishEffect;
    static Sprite introLayer;
    static int difficulty;
    static int step;
    static Sprite helpLayer;
    static AnimationPlayer helpSprite;
    static Sprite helpTextLayer;
    static Sprite helpBackLayer;
    static AnimationPlayer helpTextSprite;
    static Sprite hudSprite;
    static Sprite footerLayer;
    static AnimationPlayer footerSprite;
    static int fadeOffset;
    static int messageLength;
    static int bestScore;
    static int coins;
    static int sectionIndex;
    static int phaseIndex;
    static int sectionCount;
    static int stepCount;
    static boolean assetsLoaded;
    static int lifeCount;
    static int buttonIndex;
    static int combo2;
    static int pageIndex;
    static int style;
    static int dialogFallback;
    static int difficulty2;
    static int cursorIndex;
    static int[] nTable;
    static int bonusTimer2;
    static int bonusDelay;
    static boolean resumed;
    public static Board board;
    static boolean inGame;
    static int gameMode2;
    static boolean locked;
    static int moveCount;
    static int selectionValue;
    static byte[][][] mapData;
    static int actionValue;
    static Sprite cursorImage;
    static Sprite dotImage;
    static Sprite arrowImage;
    static AnimationPlayer hudButton;
    static AnimationPlayer hudButtonB;
    static AnimationPlayer hudButtonC;
    static Character[] buttons;
    static int fadeLevel;
    public static Sprite fontLarge;
    public static Sprite bodyFont;
    static int loadTarget;
    static int loadProgress;
    static int pressedButton;
    public static boolean keyPending;
    static boolean clickArmed;

    /**
     * Reads this frame's keys. A key press seen on one call stays visible for exactly one more
     * call, because keyPending clears pressedButton to -1 on the next entry.
     */
    private static void processKeys() throws Exception {
        if (keyPending) {
            pressedButton = -1;
            keyPending = false;
        }
        if (wasPressed(32) || wasPressed(16384)) {
            soundOn = true;
            keyPending = true;
        }
        if (pressedButton == -6 || wasPressed(32768)) {
            soundOn = true;
        }
        // In the compact layout the two-way choice is not offered, so the selection keeps its
        // value.
        if (compactLayout)
            return;
        // Toggle between the two choices
        if (wasPressed(2304)) {
            // cols2 only ever holds 0 or 1. Stepping past either end wraps to the other choice, so
            // 1 + 1 gives 0 and 0 - 1 gives 1.
            cols2++;
            if (cols2 >= 2) {
                cols2 = 0;
            }
        } else {
            if (wasPressed(1028)) {
                cols2--;
                if (cols2 < 0) {
                    cols2 = 1;
                }
            }
        }
    }

    /**
     * Prepares a stage with the second choice (cols2 = 1) preselected and click input disarmed.
     * `stage` is stored as the starting cellsLeft.
     */
    private static void startStage(int stage) throws Exception {
        clickArmed = false;
        cols2 = 1;
        cellsLeft = stage;
        compactLayout = false;
        // Screen 16 keeps its current track and background animation. Every other screen restarts
        // them.
        if (screenId != 16) {
            forceTrack(22);
            bgAnim.setAnimation(0, false);
        }
        locked2 = true;
    }

    /**
     * Tears down the loader and all cached images before reporting. Otherwise the failure path
     * could itself run out of memory.
     */
    private static void showLoadFailure() {
        resetLoader();
        clearImageCache();
        // Section 1 is saved only while the board is unfinished. A finished board skips the save
        // and the message below.
        if (!boardDone) {
            hasSaved = false;
            saveSection(1);
        }
        // The text is fetched before sound is stopped. A failure to stop sound is swallowed so the
        // message is still shown.
        String text = getString(1, 0);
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
                handleOptionsInput2();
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
     * Drives loader A by one stage per call. loadTarget -1 means idle, and 6 means loading has
     * finished and the loader is parked.
     */
    private static void runLoadStepA() throws Exception {
        // The previous screen's background is released before anything is loaded, so both are
        // never held at once.
        if (background != null) {
            background = null;
            System.gc();
        }
        // At stage 6 nothing more is loaded. The screen waits for one of the keys in mask 16416
        // before entering the selected mode, and only then saves section 2 if it is dirty.
        if (loadTarget == 6) {
            if (wasPressed(16416)) {
                enterScreen(gameMode2);
                if (dirty2) {
                    saveSection(2);
                    dirty2 = false;
                }
            }
            loadProgress = 100;
        } else if (loadTarget == -1) {
            return;
        }
        // At stage 6 stepLoadA returns 6, so the loader stays parked until loadTarget is set
        // elsewhere.
        loadTarget = stepLoadA(loadTarget);
    }

    private static void runLoadStepB() throws Exception {
        // While parked at stage 6, both bonus timers are re-armed to 6 and the selection is reset
        // on every call.
        if (loadTarget == 6) {
            bonusTimer2 = 6;
            bonusDelay = 6;
            resetSelection2();
            loadProgress = 100;
        } else if (loadTarget == -1) {
            return;
        }
        loadTarget = stepLoadB(loadTarget);
    }

    private static void runLoadStepC() throws Exception {
        if (background != null) {
            background = null;
            System.gc();
        }
        if (loadTarget == 6) {
            setScene(15);
            // The action entry for the next phase sits at index 3 * (phase + 1) + 2. For phase 0
            // that is index 5, for phase 2 it is index 11. actionTable must be long enough for the
            // current phase.
            if (actionTable[(3 * (phase + 1)) + 2] == 25) {
                if (locked && assetsLoaded) {
                    setTextMode(true, false);
                    changeScene(5);
                }
            }
            loadProgress = 100;
        } else if (loadTarget == -1) {
            return;
        }
        loadTarget = stepLoadC(loadTarget);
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
        arrowImage = null;
        dotImage = null;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = null;
        }
        introLayer = null;
        boardFrame = null;
        buttonSpriteL = null;
        buttonSpriteM = null;
        buttonSpriteN = null;
        layerO = null;
        layerP = null;
        layerQ = null;
        layerR = null;
        confirmButton2 = null;
        helpImage = null;
        keypadButton = null;
        menuLayerD = null;
        clickEffect = null;
        menuLayerC = null;
        bannerImage = null;
        eraseButton = null;
        buttonNext = null;
        actionFrame = null;
        bulbEffect = null;
        frameLayerW = null;
        iconLayerV = null;
        hitEffect = null;
        headerSprite = null;
        backdropLayer = null;
        hudLayerH = null;
        finishEffect = null;
        buttonOptions = null;
        buttonContinue = null;
        buttonExit = null;
        iconImages = null;
        System.gc();
    }

    private static void releaseHelpData() {
        helpTextLayer = null;
        helpSprite = null;
        helpLayer = null;
        mapData = null;
        System.gc();
    }

    /**
     * At most one layer is loaded. A section other than 0, 1 or 2 loads nothing.
     */
    private static void loadLayerSet(int section)
            throws Exception {
        if (section == 0) {
            loadIntroLayer();
        }
        if (section == 1) {
            loadHeaderLayer();
        }
        if (section == 2) {
            loadBackdropLayer();
        }
    }

    /**
     * True for mode 0, or for any mode while isSixthScreenStateOne() holds. Loader A skips layers
     * O to R in exactly these cases.
     */
    private static boolean isStandardSet() {
        if (gameMode2 == 0) {
            return true;
        } else {
            if (isSixthScreenStateOne()) {
                return true;
            }
        }
        return false;
    }

    private static void loadBackdropLayer()
            throws Exception {
        loadResource("/5");
        backdropLayer = new Sprite();
        // nTable[2] == -1 means no backdrop has been chosen. The standard set outside a game then
        // uses entry 2, and every other case uses entry 0. Any other value is used directly as the
        // entry index.
        if (nTable[2] == -1) {
            if (isStandardSet() && !inGame) {
                backdropLayer.load(readEntry(2), 0);
            } else {
                backdropLayer.load(readEntry(0), 0);
            }
        } else {
            backdropLayer.load(readEntry(0 + nTable[2]), 0);
        }
        closeStream();
        backdropLayer.cacheImages(0, 0, -1, -1);
        backdropLayer.releaseCache();
    }

    private static void loadHeaderLayer()
            throws Exception {
        loadResource("/5");
        headerSprite = new Sprite();
        // Header entries start at 6. The default is entry 11 (6 + 5) for the standard set outside
        // a game, and entry 6 otherwise. An explicit nTable[1] of 2 selects entry 8.
        if (nTable[1] == -1) {
            if (isStandardSet() && !inGame) {
                headerSprite.load(readEntry(6 + 5), 0);
            } else {
                headerSprite.load(readEntry(6), 0);
            }
        } else {
            headerSprite.load(readEntry(6 + nTable[1]), 0);
        }
        closeStream();
        headerSprite.cacheImages(0, 0, -1, -1);
        headerSprite.releaseCache();
    }

    private static void clearImageCache() {
        buttonSprites2[0] = null;
        buttonSprites2[1] = null;
        backgroundLayers[0] = null;
        backgroundLayers[1] = null;
        releaseHelpData();
        releaseImages();
        System.gc();
    }

    private static void loadIntroLayer()
            throws Exception {
        introLayer = new Sprite();
        loadResource("/2");
        introLayer.load(readEntry(6 + nTable[0]), 0);
        closeStream();
        // Every palette of the intro layer is cached before the source data is released.
        for (int index = 0; index < introLayer.paletteCount; index++) {
            introLayer.cacheImages(index, 0, -1, -1);
        }
        introLayer.releaseCache();
    }

    // Runs one step of the staged loader; returns the next stage
    private static int stepLoadA(int stage)
            throws Exception {
        switch (stage) {
            default:
                break;
            case 0:
                resetLoader();
                clearImageCache();
                step = 0;
                actionValue = -1;
                break;
            case 1:
                loadProgress = 15;
                step = 0;
                break;
            case 2:
                // The intro layer is cached over several frames
                ++step;
                if (step == 1) {
                    introLayer = new Sprite();
                    loadResource("/2");
                    introLayer.load(readEntry(6 + nTable[0]), 0);
                    closeStream();
                    loadProgress = 35;
                    break;
                }
                if (step == 2) {
                    // Together the four passes cover palettes 0 to paletteCount - 1. With
                    // paletteCount 8 they cache 0–3, 1–4, 2–5 and 3–7.
                    for (int i = 0; i < introLayer.paletteCount - 4; ++i) {
                        introLayer.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 36;
                    break;
                }
                if (step == 3) {
                    for (int i = 1; i < introLayer.paletteCount - 3; ++i) {
                        introLayer.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 37;
                    break;
                }
                if (step == 4) {
                    for (int i = 2; i < introLayer.paletteCount - 2; ++i) {
                        introLayer.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 38;
                    break;
                }
                if (step == 5) {
                    for (int i = 3; i < introLayer.paletteCount; ++i) {
                        introLayer.cacheImages(i, 0, -1, -1);
                    }
                    loadProgress = 39;
                    break;
                }
                // The source data is released only after all passes. Resetting step to 0 lets the
                // stage advance.
                if (step == 6) {
                    introLayer.releaseCache();
                    step = 0;
                    loadProgress = 40;
                    break;
                }
                break;
            case 3:
                layerO = new Sprite();
                layerP = new Sprite();
                layerQ = new Sprite();
                layerR = new Sprite();
                loadResource("/4");
                // Only the background for the current buttonIndex is built. The other slot stays
                // null, since stage 0 cleared both.
                for (int i = 0; i < 2; ++i) {
                    if (i == buttonIndex) {
                        backgroundLayers[i] = new Sprite();
                        backgroundLayers[i].load(readEntry(0 + i), 0);
                        backgroundLayers[i].cacheImages(0, 0, -1, -1);
                        backgroundLayers[i].releaseCache();
                        buttonSprites2[i] = new AnimationPlayer(backgroundLayers[i]);
                    }
                }
                iconImages = new Sprite[2];
                buttonSprites = new AnimationPlayer[2];
                for (int i = 0; i < 2; i++) {
                    iconImages[i] = new Sprite();
                    iconImages[i].load(readEntry(2 + i), 0);
                    iconImages[i].cacheImages(0, 0, -1, -1);
                    iconImages[i].releaseCache();
                    buttonSprites[i] = new AnimationPlayer(iconImages[i]);
                }
                // Layers O to R are always allocated but are loaded and wrapped in players only
                // outside the standard set. Otherwise boardFrame and buttonSpriteL/M/N keep their
                // previous values.
                if (gameMode2 != 0 && !isSixthScreenStateOne()) {
                    layerO.load(readEntry(3), 0);
                    layerP.load(readEntry(4), 0);
                    layerQ.load(readEntry(5), 0);
                    layerR.load(readEntry(6), 0);
                }
                // All entries are read while the resource is open. The caching that follows works
                // from the loaded sprites after the stream is closed.
                closeStream();
                if (gameMode2 != 0 && !isSixthScreenStateOne()) {
                    layerO.cacheImages(0, 0, -1, -1);
                    layerO.releaseCache();
                    layerP.cacheImages(0, 0, -1, -1);
                    layerP.releaseCache();
                    layerQ.cacheImages(0, 0, -1, -1);
                    layerQ.releaseCache();
                    layerR.cacheImages(0, 0, -1, -1);
                    layerR.releaseCache();
                    boardFrame = new AnimationPlayer(layerO);
                    buttonSpriteL = new AnimationPlayer(layerP);
                    buttonSpriteM = new AnimationPlayer(layerQ);
                    buttonSpriteN = new AnimationPlayer(layerR);
                }
                loadProgress = 50;
                step = 0;
                break;
            case 4:
                backdropLayer = new Sprite();
                headerSprite = new Sprite();
                hitEffect = new Sprite();
                iconLayerV = new Sprite();
                frameLayerW = new Sprite();
                bannerImage = new Sprite();
                buttonSprite2 = new Sprite();
                eraseButton = new Sprite();
                menuLayerC = new Sprite();
                menuLayerD = new Sprite();
                // The arrow and music sprites exist only in mode 4 or when extra buttons are used.
                // The same condition guards their loading, caching and the four buttons built on
                // them.
                if (gameMode2 == 4 || usesExtraButtons()) {
                    arrowSprites = new Sprite();
                    musicLayerB = new Sprite();
                }
                helpImage = new Sprite();
                hudLayerF = new Sprite();
                hudLayerG = new Sprite();
                hudLayerH = new Sprite();
                loadResource("/5");
                // Inside a game the backdrop always follows pageIndex, whatever nTable[2] holds.
                if (inGame) {
                    backdropLayer.load(readEntry(0 + pageIndex), 0);
                } else if (nTable[2] == -1) {
                    if (isStandardSet()) {
                        backdropLayer.load(readEntry(2), 0);
                    } else {
                        backdropLayer.load(readEntry(0), 0);
                    }
                } else {
                    backdropLayer.load(readEntry(0 + nTable[2]), 0);
                }
                if (nTable[1] == -1) {
                    if (isStandardSet() && !inGame) {
                        headerSprite.load(readEntry(6 + 5), 0);
                    } else {
                        headerSprite.load(readEntry(6), 0);
                    }
                } else {
                    headerSprite.load(readEntry(6 + nTable[1]), 0);
                }
                hitEffect.load(readEntry(12), 0);
                iconLayerV.load(readEntry(13), 0);
                frameLayerW.load(readEntry(14), 0);
                bannerImage.load(readEntry(15), 0);
                buttonSprite2.load(readEntry(25), 0);
                eraseButton.load(readEntry(16), 0);
                menuLayerC.load(readEntry(17), 0);
                menuLayerD.load(readEntry(18), 0);
                if (gameMode2 == 4 || usesExtraButtons()) {
                    arrowSprites.load(readEntry(19), 0);
                    musicLayerB.load(readEntry(20), 0);
                }
                helpImage.load(readEntry(21), 0);
                hudLayerH.load(readEntry(22), 0);
                hudLayerF.load(readEntry(23), 0);
                hudLayerG.load(readEntry(24), 0);
                closeStream();
                backdropLayer.cacheImages(0, 0, -1, -1);
                backdropLayer.releaseCache();
                headerSprite.cacheImages(0, 0, -1, -1);
                headerSprite.releaseCache();
                hitEffect.cacheImages(0, 0, -1, -1);
                hitEffect.releaseCache();
                iconLayerV.cacheImages(0, 0, -1, -1);
                iconLayerV.releaseCache();
                frameLayerW.cacheImages(0, 0, -1, -1);
                frameLayerW.releaseCache();
                actionFrame = new AnimationPlayer(hitEffect);
                buttonNext = new AnimationPlayer(iconLayerV);
                bulbEffect = new AnimationPlayer(frameLayerW);
                bulbEffect.setAnimation(0, true);
                bannerImage.cacheImages(0, 0, -1, -1);
                // Banner and second-button sprites need palettes 0 and 1. The erase button needs
                // palettes 0 to 3.
                bannerImage.cacheImages(0 + 1, 0, -1, -1);
                bannerImage.releaseCache();
                buttonSprite2.cacheImages(0, 0, -1, -1);
                buttonSprite2.cacheImages(0 + 1, 0, -1, -1);
                buttonSprite2.releaseCache();
                eraseButton.cacheImages(0, 0, -1, -1);
                eraseButton.cacheImages(0 + 1, 0, -1, -1);
                eraseButton.cacheImages(1 + 1, 0, -1, -1);
                eraseButton.cacheImages(2 + 1, 0, -1, -1);
                eraseButton.releaseCache();
                menuLayerC.cacheImages(0, 0, -1, -1);
                menuLayerC.releaseCache();
                clickEffect = new AnimationPlayer(menuLayerC);
                menuLayerD.cacheImages(0, 0, -1, -1);
                menuLayerD.releaseCache();
                keypadButton = new AnimationPlayer(menuLayerD);
                if (gameMode2 == 4 || usesExtraButtons()) {
                    arrowSprites.cacheImages(0, 0, -1, -1);
                    arrowSprites.releaseCache();
                    musicLayerB.cacheImages(0, 0, -1, -1);
                    musicLayerB.cacheImages(0 + 1, 0, -1, -1);
                    musicLayerB.releaseCache();
                    buttonHelp = new AnimationPlayer(arrowSprites);
                    // All four buttons share one sprite. All but the help button start as
                    // finished, so only it animates at first.
                    buttonOptions = new AnimationPlayer(arrowSprites);
                    buttonContinue = new AnimationPlayer(arrowSprites);
                    buttonExit = new AnimationPlayer(arrowSprites);
                    buttonOptions.finished = true;
                    buttonContinue.finished = true;
                    buttonExit.finished = true;
                }
                helpImage.cacheImages(0, 0, -1, -1);
                helpImage.releaseCache();
                confirmButton2 = new AnimationPlayer(helpImage);
                hudLayerH.cacheImages(0, 0, -1, -1);
                hudLayerH.releaseCache();
                finishEffect = new AnimationPlayer(hudLayerH);
                hudLayerF.cacheImages(0, 0, -1, -1);
                hudLayerF.releaseCache();
                frameButton = new AnimationPlayer(hudLayerF);
                hudLayerG.cacheImages(0, 0, -1, -1);
                hudLayerG.releaseCache();
                backFrame = new AnimationPlayer(hudLayerG);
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
     * Loader B does one stage per call and always advances. Unlike loader A it has no multi-frame
     * stage.
     */
    private static int stepLoadB(int stage)
            throws Exception {
        switch (stage) {
            default:
                break;
            case 0:
                resetLoader();
                clearImageCache();
                break;
            case 1:
                clearLayers();
                loadProgress = 15;
                break;
            case 2:
                introLayer = new Sprite();
                loadResource("/2");
                introLayer.load(readEntry(6 + nTable[0]), 0);
                closeStream();
                for (int i = 0; i < introLayer.paletteCount; i++) {
                    introLayer.cacheImages(i, 0, -1, -1);
                }
                introLayer.releaseCache();
                loadProgress = 35;
                break;
            case 3:
                backdropLayer = new Sprite();
                headerSprite = new Sprite();
                bannerImage = new Sprite();
                loadResource("/5");
                if (inGame) {
                    backdropLayer.load(readEntry(0 + pageIndex), 0);
                } else if (nTable[2] == -1) {
                    if (isStandardSet()) {
                        backdropLayer.load(readEntry(2), 0);
                    } else {
                        backdropLayer.load(readEntry(0), 0);
                    }
                } else {
                    backdropLayer.load(readEntry(0 + nTable[2]), 0);
                }
                if (nTable[1] == -1) {
                    if (isStandardSet() && !inGame) {
                        headerSprite.load(readEntry(6 + 5), 0);
                    } else {
                        headerSprite.load(readEntry(6), 0);
                    }
                } else {
                    headerSprite.load(readEntry(6 + nTable[1]), 0);
                }
                bannerImage.load(readEntry(15), 0);
                closeStream();
                loadProgress = 50;
                break;
            case 4:
                backdropLayer.cacheImages(0, 0, -1, -1);
                backdropLayer.releaseCache();
                headerSprite.cacheImages(0, 0, -1, -1);
                headerSprite.releaseCache();
                bannerImage.cacheImages(0, 0, -1, -1);
                bannerImage.cacheImages(0 + 1, 0, -1, -1);
                bannerImage.releaseCache();
                // A fresh board is built on every pass through this stage. It starts unresumed at
                // difficulty 0 and takes its data from entry 0 of resource "/6".
                board = new Board();
                resumed = false;
                difficulty = 0;
                loadResource("/6");
                byte[] data = readEntry(0);
                board.loadData(data);
                closeStream();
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
        introLayer = null;
        backdropLayer = null;
        headerSprite = null;
        bannerImage = null;
    }

    /**
     * Loader C prepares the help screen. Stages 4 and 5 only move the progress value.
     */
    private static int stepLoadC(int stage)
            throws Exception {
        switch (stage) {
            default:
                break;
            case 0:
                resetLoader();
                clearImageCache();
                break;
            case 1:
                clearLayers();
                loadProgress = 15;
                break;
            case 2:
                loadHelpLayers();
                loadProgress = 35;
                break;
            case 3:
                loadResource("/4");
                for (int i = 0; i < 2; ++i) {
                    backgroundLayers[i] = new Sprite();
                    backgroundLayers[i].load(readEntry(0 + i), 0);
                    backgroundLayers[i].cacheImages(0, 0, -1, -1);
                    // Help backgrounds cache palettes 0 and 1, and both slots are filled, unlike
                    // loader A.
                    backgroundLayers[i].cacheImages(0 + 1, 0, -1, -1);
                    backgroundLayers[i].releaseCache();
                    buttonSprites2[i] = new AnimationPlayer(backgroundLayers[i]);
                }
                iconImages = new Sprite[2];
                buttonSprites = new AnimationPlayer[2];
                for (int i = 0; i < 2; i++) {
                    iconImages[i] = new Sprite();
                    iconImages[i].load(readEntry(2 + i), 0);
                    iconImages[i].cacheImages(0, 0, -1, -1);
                    iconImages[i].releaseCache();
                    buttonSprites[i] = new AnimationPlayer(iconImages[i]);
                }
                closeStream();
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

    private static void loadHelpLayers()
            throws Exception {
        loadResource("/11");
        helpLayer = new Sprite();
        helpLayer.load(readEntry(0), 0);
        helpLayer.cacheImages(0, 0, -1, -1);
        helpLayer.releaseCache();
        helpSprite = new AnimationPlayer(helpLayer);
        helpTextLayer = new Sprite();
        helpTextLayer.load(readEntry(1), 0);
        helpTextLayer.cacheImages(0, 0, -1, -1);
        helpTextLayer.releaseCache();
        helpTextSprite = new AnimationPlayer(helpBackLayer);
        hudSprite = new Sprite();
        hudSprite.load(readEntry(3), 0);
        hudSprite.cacheImages(0, 0, -1, -1);
        hudSprite.releaseCache();
        closeStream();
    }

    private static void loadFooterLayer()
            throws Exception {
        loadResource("/13");
        footerLayer = new Sprite();
        // The footer entry is chosen directly by pageIndex, so pageIndex must be a valid entry of
        // "/13".
        footerLayer.load(readEntry(0 + pageIndex), 0);
        footerLayer.cacheImages(0, 0, -1, -1);
        footerLayer.releaseCache();
        footerSprite = new AnimationPlayer(footerLayer);
        closeStream();
    }

    private static void handleSoundKeys()
            throws Exception {
        // Both keys go to scene 5. Mask 65536 leaves with sound disabled, and 32768 leaves with it
        // enabled.
        if (wasPressed(65536)) {
            switchScene(5, 0);
            SoundManager.enabled = false;
            return;
        }
        if (wasPressed(32768)) {
            switchScene(5, 0);
            SoundManager.enabled = true;
            return;
        }
    }

    private static void drawSplash()
            throws Exception {
        applyColor(0);
        // Clears the full 360×640 screen before the centred title, anchor 3, is drawn at its
        // midpoint.
        fillRectangle(0, 0, 360, 640);
        drawText(fontLarge, 0, getString(0, 8), 180, 320, 3);
        drawSoftKeyLabels(9, 10);
    }

    // Pages through the 17 info pages
    private static void handleFadeInput()
            throws Exception {
        if (wasPressed(65536)) {
            changeState(6, 0, popScroll());
            return;
        } else if (wasPressed(32768)) {
            return;
        } else if (wasPressed(4112)) {
            // fadeOffset is clamped to 0..16, one index per page. A press at either end leaves it
            // unchanged.
            fadeOffset = fadeOffset - 1 >= 0 ? fadeOffset - 1 : fadeOffset;
            return;
        } else if (wasPressed(8256)) {
            fadeOffset = fadeOffset + 1 < 17 ? fadeOffset + 1 : fadeOffset;
            return;
        }
    }

    private static void drawVersionScreen()
            throws Exception {
        background.paintSprite(screenGraphics, 0, 180, 320, 0);
        background2.paintSprite(screenGraphics, 23, 180, 320, 0);
        applyColor(0);
        fillRoundedRect(30, 22, 300, 28, 15, 15);
        drawText(fontLarge, 0, getString(1, 11), 180, 27, 17);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 595, 360, 640);
        // Page texts are consecutive string ids 112 to 128, one per fadeOffset.
        String text = getString(1, 112 + fadeOffset);
        int indexOf;
        // "XXX" in the page text is replaced by the application version
        if ((indexOf = text.indexOf("XXX")) != -1) {
            // If reading the version property throws, the fixed string below is shown instead.
            Object ignored = null;
            String appProperty;
            try {
                appProperty = ((MIDlet) GloftPLS2.instance).getAppProperty("MIDlet-Version");
            } catch (Exception e) {
                appProperty = "0.2.2";
            }
            // Replaces only the first "XXX". The 3 skips the marker's length.
            text = new StringBuffer().append(text.substring(0, indexOf)).append(appProperty).append(text.substring(indexOf + 3)).toString();
        }
        short[] widths = bodyFont.wrapText(text, 330);
        bodyFont.setPaletteIndex(0);
        bodyFont.drawWrapped(screenGraphics, text, widths, 180, 320, 0, -1, 3);
        // The indicator is one-based, so fadeOffset 0 shows "1/ 17".
        drawText(bodyFont, 0, new StringBuffer().append(fadeOffset + 1).append("/ ").append(17).toString(), 180, 624, 33);
        // The left arrow is drawn only past the first page, and the right arrow only before the
        // last (fadeOffset < 16).
        if (fadeOffset != 0) {
            // The arrow box uses the lighter colour pair while its key (-3 left, -4 right) is
            // held.
            if (pressedButton == -3) {
                screenGraphics.setColor(16562760);
            } else {
                screenGraphics.setColor(12484154);
            }
            screenGraphics.fillRoundRect(114, 600, 40, 32, 15, 15);
            if (pressedButton == -3) {
                screenGraphics.setColor(13008696);
            } else {
                screenGraphics.setColor(5450243);
            }
            screenGraphics.drawRoundRect(114, 600, 40, 32, 15, 15);
            // The outline is drawn twice, one pixel apart, to thicken its top and bottom edges.
            screenGraphics.drawRoundRect(114, 601, 40, 32, 15, 15);
            arrowSprite.paintSprite(screenGraphics, 8, 141, 613, 0);
        }
        if (fadeOffset < 16) {
            if (pressedButton == -4) {
                screenGraphics.setColor(16562760);
            } else {
                screenGraphics.setColor(12484154);
            }
            screenGraphics.fillRoundRect(207, 600, 40, 32, 15, 15);
            if (pressedButton == -4) {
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
     * Same paging as the info pages but over 6 pages, so fadeOffset stays within 0..5.
     */
    private static void handleMenuInput()
            throws Exception {
        if (wasPressed(65536)) {
            // Back returns to state 6 in mode 0, and to state 16 with value 21 in any other mode.
            if (mode == 0) {
                changeState(6, 0, popScroll());
                return;
            }
            changeState(16, 21, popScroll());
            return;
        } else if (wasPressed(32768)) {
            return;
        } else if (wasPressed(4112)) {
            fadeOffset = fadeOffset - 1 >= 0 ? fadeOffset - 1 : fadeOffset;
            return;
        } else if (wasPressed(8256)) {
            fadeOffset = fadeOffset + 1 < 6 ? fadeOffset + 1 : fadeOffset;
            return;
        }
    }
}
