import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the tile-matching round: it loads the resources, steps the game state and paints the
 * frame. All game state is static, so there is one shared round at a time.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics = null;
    public static int[][] boardGrid;
    public static Sprite bodyFont;
    static int screenId;
    static long frameTime;
    static boolean needsRedraw;
    private long lastTick2;
    private Graphics backGraphics = null;
    private static long startTime;
    static int counter;
    static final int hudOffset = ((GameScreen) null).baseOffset + 40;
    static final int unitSize = 1 * Sprite.fadeSteps;
    static final int cellSize = Sprite.fadeSteps;
    private static GameScreen instance;
    static int score;
    static Sprite background;
    static Sprite background2;
    static Sprite background3;
    static AnimationPlayer bgAnim;
    static AnimationPlayer btnOptions;
    static AnimationPlayer bottomButton;
    static AnimationPlayer btnNext;
    static AnimationPlayer btnQuit;
    static int pendingAction2;
    static int cursorY;
    static int boardY;
    static int timer;
    static int animationStep;
    static int bonus;
    static int combo;
    static boolean cheatActive;
    static Sprite[] backgroundLayers;
    static Sprite bannerImage;
    static Sprite buttonSprite2;
    static Sprite[] iconImages;
    static Sprite eraseButton;
    static Sprite helpImage;
    static AnimationPlayer[] buttonSprites;
    static AnimationPlayer[] buttonSprites2;
    static AnimationPlayer dialogBox;
    static Sprite introLayer;
    static int difficulty;
    static boolean hasText;
    static boolean dragging;
    static int gameMode;
    static int buttonIndex;
    static int cursorCol3;
    static boolean inGame;
    static int gameMode2;
    static String statusText;
    static int countC;
    static long elapsedMillis;
    static int auxCounter;
    static int resultPage;
    static int holdTicks;
    static int actionValue;
    static int eventType;
    static int boxesDone;
    static int[] colCounts;
    static Sprite tileSprite;
    static Sprite ballImage;
    static Sprite cursorImage;
    static Sprite dotImage;
    static Sprite arrowImage;
    static AnimationPlayer hudButton;
    static AnimationPlayer hudButtonB;
    static AnimationPlayer hudButtonC;
    static AnimationPlayer selectorButton;
    static AnimationPlayer moveButton;
    static AnimationPlayer dropButton;
    static AnimationPlayer undoButton;
    static boolean allPassed;
    static boolean autoSolve;
    static Character boardView;
    static int choiceIndex;
    static int[][] cardValues;
    static int baseRow;
    static int drawStage;
    static int[][] cardSlots;
    static int hintStage;
    static int buttonStage;
    static int launcherX;
    static int nextTile;
    static int cursorStage;
    static int animStepA;
    static int animStepB;
    static int flyingY;
    static int pickedValue;
    static int endStage;
    static int cols;
    static int endFrame;
    static boolean failFlag;
    static boolean advanceFlag;
    static boolean levelOver;
    static int scrollX;
    static int scrollEndX;
    static int offsetY;
    static int stateTimer;
    static int bestScore2;
    static final int[] bonusTable;
    static final int[] dropPoints;
    static int bonus3;
    static int stepCount;
    static int pauseCount;
    static int coinsEarned;
    static int resumeStage;
    static final int[][] costRows;
    static boolean animating;
    static int chainCount;
    static int[] hintCells;
    static boolean ghostVisible;
    static int flashTimer;
    static int flashColor;
    static boolean ghostActive;
    static int fadeStep;
    static int fadeTarget;
    static int hitMade;
    static int bestScore3;
    static boolean blink;
    static boolean cursorLocked;
    static int ticksInState;
    static long lastActionTime;
    static int menuTimer;
    static int bonusTimer3;
    static int coinsBest;
    static int hintLevel;
    static int lastHitX;
    static int cursorFrame;
    static int fadeLevel;
    static int rowTopSpeed;
    static int rowBottomSpeed;
    static int infoY;
    static int cursorMode;
    static int cursorRow;
    static int loadTarget;
    static int backScreen;
    static int finishDelay;
    static int pressedCount;
    static int labelY;
    static int cellRow;
    static int cellCol;
    static int focusedIndex;
    static int pickupCount;
    static int finishCounter;
    static int lastKeyCode;
    static int releaseBits;
    static int buttonCount;
    static int keyCount;
    public static int holdTimer;

    /**
     * Drops the sprites and players created in load step 4 so they can be collected, except
     * ballImage and buttonSprite2. The paint methods use these fields directly, so painting before
     * step 4 runs again would throw.
     */
    private static void releaseImages() {
        hudButton = null;
        selectorButton = null;
        moveButton = null;
        dropButton = null;
        undoButton = null;
        hudButton = null;
        hudButtonB = null;
        hudButtonC = null;
        cursorImage = null;
        dotImage = null;
        arrowImage = null;
        tileSprite = null;
        bannerImage = null;
        eraseButton = null;
    }

    /**
     * Drives the loader, where cursorRow holds the current load step. At -1 it does nothing. Step
     * 6 waits for a press and then starts the round picked by gameMode2, which is 7 or 8.
     */
    private static void advanceState() throws Exception {
        // The old background is dropped once and a collection is requested, so its memory is free
        // before the next batch loads.
        if (background != null) {
            background = null;
            System.gc();
        }

        switch (cursorRow) {
            case 6:
                if (wasPressed(16416)) {
                    allPassed = false;
                    fadeTarget = 0;
                    hitMade = 0;
                    if (gameMode2 == 7) {
                        animating = false;
                        scrollX = 28;
                        scrollEndX = 352;
                        baseRow = 0;
                        drawStage = 1;
                        // Picks which goal ends the round. updateGame checks only 0 (seconds
                        // elapsed), 1 (bestScore2) and 2 (coinsEarned), each against
                        // costRows[difficulty][resumeStage].
                        resumeStage = randomRange(0, 3);
                        shuffleAll();
                        // Difficulty sets the starting row count (3, 4 or 5), the tick interval in
                        // seconds (10, 8 or 6) and the sound id later passed to playSfx.
                        // updateGame sets cols again every frame from the same table.
                        switch (difficulty) {
                            case 0:
                                drawStage = 3;
                                pauseCount = 2;
                                cols = 10;
                                break;
                            case 1:
                                drawStage = 4;
                                cols = 8;
                                pauseCount = 3;
                                break;
                            case 2:
                                drawStage = 5;
                                cols = 6;
                                pauseCount = 3;
                                break;
                            default:
                                break;
                        }
                        // Launcher column. launcherX is 28 + column * 36, so column 4 gives x 172
                        // and the scripted column 2 gives 100.
                        buttonStage = 4;
                        chainCount = 0;
                        hintCells[0] = 0;
                        hintCells[1] = 0;
                        ghostVisible = false;
                        ghostActive = false;
                        // Scripted tutorial start. It uses state 9, step 0 and text id 154. The
                        // bottom row gets both gap slots set to 2, and a hint is placed at column
                        // 1 of that row.
                        if (autoSolve) {
                            cursorCol3 = 0;
                            hintStage = 9;
                            choiceIndex = 0;
                            setTextMode(true, false);
                            actionValue = 154 + choiceIndex;
                            statusText = getString(2, actionValue);
                            initScreen(1);
                            buttonStage = 2;
                            // slots aliases cardSlots[baseRow], so both writes below go to the
                            // same row.
                            int[] slots = cardSlots[baseRow];
                            cardSlots[baseRow][1] = 2;
                            slots[0] = 2;
                            hintCells[0] = baseRow;
                            hintCells[1] = 1;
                            // The selector frame is the card value minus one, the same offset used
                            // when tiles are painted.
                            selectorButton.setAnimation(0 + cardValues[hintCells[0]][hintCells[1]] - 1, true);
                            ghostVisible = true;
                            setScene(23);
                        } else {
                            setState(0);
                            enterScreen(20, new int[]{14, -1, 23, 159, 0, 2});
                        }
                        blink = false;
                        autoSolve = false;
                        // Goal 0 counts whole seconds of this timer, so it must start at zero with
                        // the round.
                        elapsedMillis = 0L;
                        nextTile = 5;
                        launcherX = 28 + buttonStage * 36;
                        coinsEarned = 0;
                        levelOver = false;
                        bestScore2 = 0;
                        stepCount = 0;
                        startTrack(6);
                    } else if (gameMode2 == 8) {
                        resumeStage = randomRange(0, 3);
                        // With inGame set, mode 8 always uses goal 2.
                        if (inGame) {
                            resumeStage = 2;
                        }

                        bonusTimer3 = 3;
                        coinsBest = 0;
                        levelOver = false;
                        cursorLocked = true;
                        bestScore2 = 0;
                        hudButton.setAnimation(0, true);
                        if (autoSolve) {
                            cursorCol3 = 0;
                            ticksInState = 12;
                            choiceIndex = 0;
                            boardView = new Character(0);
                            boardView.setState(7);
                            // picks aliases boardView.picks, so both entries become 1.
                            int[] picks = boardView.picks;
                            boardView.picks[1] = 1;
                            picks[0] = 1;
                            hudButtonB.setAnimation(4, true);
                            setTextMode(true, false);
                            actionValue = 151 + choiceIndex;
                            statusText = getString(2, actionValue);
                            initScreen(1);
                            setScene(23);
                        } else {
                            resetPiles();
                            startDeal();
                            ticksInState = 0;
                            enterScreen(20, new int[]{19, -1, 23, 160, 0, 2});
                        }

                        autoSolve = false;
                        elapsedMillis = 0L;
                        menuTimer = 0;
                        lastActionTime = elapsedMillis;
                        startTrack(5);
                        saveSection(5);
                    }
                }
                // After step 6 is handled, runLoadStep(6) returns 6, so the loader stays on this
                // step.
                loadTarget = 100;
                break;
            case -1:
                return;
        }

        cursorRow = runLoadStep(cursorRow);
    }

    // Loads one batch of resources per call and returns the next step.
    private static int runLoadStep(int step) throws Exception {
        switch (step) {
            case 0:
                flushStorage();
                initMenu();
                break;
            case 1:
                loadTarget = 15;
                break;
            case 2:
                introLayer = new Sprite();
                loadResource("/2");
                introLayer.load(readSpriteBytes(6), 0);
                closeStream();

                // Every palette is cached before releaseCache, because the cache is needed only
                // while images are built.
                for(int i = 0; i < introLayer.paletteCount; ++i) {
                    introLayer.cacheImages(i, 0, -1, -1);
                }
                introLayer.releaseCache();
                loadTarget = 35;
                break;
            case 3:
                loadResource("/4");

                int i;
                // Only the layer at buttonIndex is read, from entry 0 or 1. The other slot in
                // backgroundLayers and buttonSprites2 keeps whatever it held before.
                for(i = 0; i < 2; ++i) {
                    if (i == buttonIndex) {
                        backgroundLayers[i] = new Sprite();
                        backgroundLayers[i].load(readSpriteBytes(0 + i), 0);
                        backgroundLayers[i].cacheImages(0, 0, -1, -1);
                        backgroundLayers[i].releaseCache();
                        buttonSprites2[i] = new AnimationPlayer(backgroundLayers[i]);
                    }
                }

                iconImages = new Sprite[2];
                buttonSprites = new AnimationPlayer[2];

                // Icons come from entries 2 and 3 of the same stream, which must still be open
                // here.
                for(i = 0; i < 2; ++i) {
                    iconImages[i] = new Sprite();
                    iconImages[i].load(readSpriteBytes(2 + i), 0);
                    iconImages[i].cacheImages(0, 0, -1, -1);
                    iconImages[i].releaseCache();
                    buttonSprites[i] = new AnimationPlayer(iconImages[i]);
                }

                closeStream();
                helpImage = new Sprite();
                loadResource("/5");
                helpImage.load(readSpriteBytes(21), 0);
                closeStream();
                helpImage.cacheImages(0, 0, -1, -1);
                helpImage.releaseCache();
                dialogBox = new AnimationPlayer(helpImage);
                loadTarget = 50;
                break;
            case 4:
                tileSprite = new Sprite();
                ballImage = new Sprite();
                buttonSprite2 = new Sprite();
                cursorImage = new Sprite();
                dotImage = new Sprite();
                arrowImage = new Sprite();
                bannerImage = new Sprite();
                eraseButton = new Sprite();
                loadResource("/10");
                tileSprite.load(readSpriteBytes(1), 0);
                ballImage.load(readSpriteBytes(5), 0);
                cursorImage.load(readSpriteBytes(2), 0);
                dotImage.load(readSpriteBytes(3), 0);
                arrowImage.load(readSpriteBytes(4), 0);
                // Both streams are closed before any caching, so caching does not depend on an
                // open stream.
                closeStream();
                loadResource("/5");
                bannerImage.load(readSpriteBytes(15), 0);
                eraseButton.load(readSpriteBytes(16), 0);
                buttonSprite2.load(readSpriteBytes(25), 0);
                closeStream();
                tileSprite.cacheImages(0, 0, -1, -1);
                tileSprite.releaseCache();
                ballImage.cacheImages(0, 0, -1, -1);
                ballImage.releaseCache();
                // buttonSprite2 needs palettes 0 and 1, and eraseButton needs palettes 0 to 3. A
                // frame drawn with an uncached palette would be missing.
                buttonSprite2.cacheImages(0, 0, -1, -1);
                buttonSprite2.cacheImages(1, 0, -1, -1);
                buttonSprite2.releaseCache();
                cursorImage.cacheImages(0, 0, -1, -1);
                cursorImage.releaseCache();
                dotImage.cacheImages(0, 0, -1, -1);
                dotImage.releaseCache();
                arrowImage.cacheImages(0, 0, -1, -1);
                arrowImage.releaseCache();
                bannerImage.cacheImages(0, 0, -1, -1);
                bannerImage.releaseCache();
                eraseButton.cacheImages(0, 0, -1, -1);
                eraseButton.cacheImages(1, 0, -1, -1);
                eraseButton.cacheImages(2, 0, -1, -1);
                eraseButton.cacheImages(3, 0, -1, -1);
                eraseButton.releaseCache();
                hudButton = new AnimationPlayer(cursorImage);
                selectorButton = new AnimationPlayer(tileSprite);
                moveButton = new AnimationPlayer(tileSprite);
                // Marked finished at the start so the state-3 wait, which needs
                // moveButton.finished, can end before any row-clear animation has played.
                moveButton.finished = true;
                dropButton = new AnimationPlayer(tileSprite);
                undoButton = new AnimationPlayer(tileSprite);
                hudButtonB = new AnimationPlayer(dotImage);
                hudButtonC = new AnimationPlayer(cursorImage);
                new AnimationPlayer(cursorImage);
                loadTarget = 75;
                break;
            case 5:
                loadTarget = 100;
                break;
            case 6:
                loadTarget = 100;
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
    private static void setState(int newStage) {
        hintStage = newStage;
        if (hintStage == 7) {
            bgAnim.setAnimation(0, false);
        }

        if (hintStage == 5) {
            if (allPassed) {
                flushStorage();

                try {
                    playTrack(1);
                } catch (Exception ignored) {
                }
            } else {
                flushStorage();

                try {
                    playTrack(2);
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * One frame of the round. hintStage selects the phase: 0 aim, 1 tile in flight, 2 resolve the
     * hit, 3 settle delay, 5 result, 7 extra result page, 8 bonus flight, 9 tutorial.
     */
    private static void updateGame() throws Exception {
        if (wasPressed(32768) && !levelOver) {
            boardY = screenId;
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
                        dialogBox.setAnimation(2, false);
                        levelOver = true;
                        allPassed = true;
                        setState(5);
                        holdTicks = 0;
                    }
                } else {
                    holdTicks = 0;
                }
            }

            // Goals are not checked during the tutorial or after the level has ended.
            if (!levelOver && hintStage != 9) {
                switch (resumeStage) {
                    case 0:
                        if (elapsedMillis / 1000L >= costRows[difficulty][resumeStage]) {
                            dialogBox.setAnimation(2, false);
                            levelOver = true;
                            allPassed = true;
                            setState(5);
                        }
                        break;
                    case 1:
                        if (bestScore2 >= costRows[difficulty][resumeStage]) {
                            dialogBox.setAnimation(2, false);
                            levelOver = true;
                            allPassed = true;
                            setState(5);
                        }
                        break;
                    case 2:
                        if (coinsEarned >= costRows[difficulty][resumeStage]) {
                            dialogBox.setAnimation(2, false);
                            levelOver = true;
                            allPassed = true;
                            setState(5);
                        }
                }

                updateDrag();
                if (drawStage == 0) {
                    cols = 2;
                } else {
                    switch (difficulty) {
                        case 0:
                            cols = 10;
                            break;
                        case 1:
                            cols = 8;
                            break;
                        case 2:
                            cols = 6;
                    }
                }

                // A tick sound plays once on each whole second that is a multiple of cols, for
                // example at 8 s and 16 s when cols is 8. endFrame keeps it from repeating within
                // the same second.
                if (elapsedMillis / 1000L % cols == 0L && endFrame != elapsedMillis / 1000L && hintStage != 3 && hintStage != 8) {
                    playSfx(1);
                    endFrame = (int) elapsedMillis / 1000;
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

            if (hintStage == 0) {
                // Eight rows loses the round. advanceFlag routes state 3 to the loss dialog.
                if (drawStage >= 8) {
                    levelOver = true;
                    stateTimer = 0;
                    advanceFlag = true;
                    pickedValue = -1;
                    setState(3);
                }

                if (wasPressed(16416)) {
                    animStepB = buttonStage;
                    flyingY = 498;
                    pickedValue = nextTile;
                    fadeTarget++;
                    forceTrack(19);
                    dropButton.setAnimation(9 + pickedValue - 1, true);
                    setState(1);
                }
            } else if (hintStage == 1) {
                // The tile rises endStage px per frame. Its stop line, 31 + drawStage * 64, is one
                // row below the bottom row: with 3 rows, the rows sit at 159, 95 and 31, and the
                // tile stops at 223.
                flyingY -= endStage;
                // The scrollX terms cancel, so this compares columns only. A tile that misses both
                // gap columns, or is fired with no rows, stops below the bottom row and is drawn
                // there in state 3.
                if ((scrollX + animStepB * 36 != scrollX + cardSlots[baseRow][0] * 36 && scrollX + animStepB * 36 != scrollX + cardSlots[baseRow][1] * 36) || drawStage == 0) {
                    if (flyingY < 31 + drawStage * 64) {
                        advanceFlag = false;
                        stateTimer = 0;
                        flyingY = 31 + drawStage * 64;
                        stepCount = 0;
                        setState(3);
                    }
                } else if (flyingY < 31 + drawStage * 64) {
                    advanceFlag = true;
                    setState(2);
                }
            } else {
                if (hintStage == 2) {
                    // cursorStage and animStepA hold the wanted values for gap slots 0 and 1 of
                    // the bottom row, and -1 marks a gap already filled. A tile matching either
                    // value counts as a hit in either gap.
                    if (pickedValue == cursorStage || pickedValue == animStepA) {
                        ++hitMade;
                        // With both gaps open, the gap that was hit closes. If the tile carried
                        // the other gap's value, the values are swapped so the gap still open
                        // expects the value that was not used.
                        if (cursorStage != -1 && animStepA != -1) {
                            if (animStepB == cardSlots[baseRow][0]) {
                                if (pickedValue != cursorStage) {
                                    cardValues[baseRow][cardSlots[baseRow][0]] = animStepA;
                                    cardValues[baseRow][cardSlots[baseRow][1]] = cursorStage;
                                    animStepA = cursorStage;
                                }

                                cardSlots[baseRow][0] = -1;
                                cursorStage = -1;
                            } else {
                                if (pickedValue != animStepA) {
                                    cardValues[baseRow][cardSlots[baseRow][0]] = animStepA;
                                    cardValues[baseRow][cardSlots[baseRow][1]] = cursorStage;
                                    cursorStage = animStepA;
                                }

                                cardSlots[baseRow][1] = -1;
                                animStepA = -1;
                            }

                            setState(0);
                        } else {
                            dropCards();
                            failFlag = true;
                            stateTimer = 10;
                            ++stepCount;
                            ++chainCount;
                            dealCards();
                            ++coinsEarned;
                            bestScore2 = bestScore2 + bonusTable[drawStage] + bonus3 + dropPoints[difficulty];
                            moveButton.setAnimation(18, false);
                            setState(3);
                        }
                    } else {
                        // Wrong value: the tile is written into the bottom row at the column it
                        // hit, and the row stays.
                        cardValues[baseRow][animStepB] = pickedValue;
                        dropCards();
                        failFlag = false;
                        stateTimer = 0;
                        stepCount = 0;
                        setState(3);
                    }
                } else if (hintStage == 3) {
                    ++stateTimer;
                    // The state waits more than 10 frames and also for the row-clear animation.
                    if (stateTimer > 10 && moveButton.finished) {
                        if (levelOver) {
                            dialogBox.setAnimation(1, false);
                            allPassed = false;
                            setState(5);
                        } else if (advanceFlag) {
                            if (failFlag) {
                                // Clearing the hint row while the selector is showing starts the
                                // bonus flight (state 8).
                                if (baseRow == hintCells[0] && ghostVisible) {
                                    moveButton.setAnimation(18, false);
                                    undoButton.setAnimation(19, false);
                                    setState(8);
                                } else {
                                    setState(0);
                                }

                                ++boxesDone;
                                advanceColumn();
                                failFlag = false;
                            } else {
                                // A miss on the hint row resets the chain and hides the selector.
                                if (baseRow == hintCells[0]) {
                                    chainCount = 0;
                                    ghostVisible = false;
                                }

                                advanceColumn();
                                playSfx(pauseCount);
                                setState(0);
                            }

                            advanceFlag = false;
                        } else {
                            setState(0);
                        }
                    }

                    dropButton.advance();
                } else if (hintStage == 5) {
                    if (wasPressed(16416) && dialogBox.finished) {
                        if (allPassed) {
                            // Only a pass adds to the per-difficulty total and the best score,
                            // then saves section 1. Queued pages from takeFlaggedIndex, then
                            // dragging, are shown as state 7 before leaving for screen 20.
                            colCounts[difficulty] += bestScore2;
                            bestScore3 = bestScore2 > bestScore3 ? bestScore2 : bestScore3;
                            updateAchievementD();
                            updateRoundAchievement();
                            checkUnlocks();
                            saveSection(1);
                        }

                        if (takeFlaggedIndex()) {
                            resultPage = 0;
                            setState(7);
                        } else if (dragging) {
                            resultPage = 1;
                            setState(7);
                        } else {
                            enterScreen(20, new int[]{20, -1, -1, 247, 0, 0});
                        }
                    }
                } else if (hintStage == 7) {
                    if (wasPressed(16416) && bgAnim.finished) {
                        if (resultPage == 1) {
                            // The dragging page is shown once and then cleared.
                            dragging = false;
                        }

                        if (takeFlaggedIndex()) {
                            resultPage = 0;
                            setState(7);
                        } else if (dragging) {
                            resultPage = 1;
                            setState(7);
                        } else {
                            enterScreen(20, new int[]{20, -1, -1, 247, 0, 0});
                        }
                    }
                } else if (hintStage == 8) {
                    // flashColor starts at the selector's y, recorded in drawBoard, and grows by
                    // fadeStep each frame. When both animations finish, coinsEarned gains one per
                    // row.
                    flashColor += fadeStep;
                    if (ghostActive) {
                        if (moveButton.finished || undoButton.finished) {
                            coinsEarned += drawStage;
                            finishPick();
                            ghostVisible = false;
                            ghostActive = false;
                            animating = false;
                            setState(0);
                        }
                    } else if (flashColor >= 498 && (flashTimer + 12 >= launcherX || flashTimer - 12 <= launcherX)) {
                        ghostActive = true;
                        if (!animating) {
                            forceTrack(20);
                            animating = true;
                        }
                    } else if (flashColor >= 640) {
                        ghostVisible = false;
                        ghostActive = false;
                        moveButton.finished = true;
                        setState(0);
                    }
                } else if (hintStage == 9) {
                    if (actionValue != -1) {
                        scrollText();
                    }

                    // A press first finishes the current text and only then moves to the next
                    // tutorial step.
                    if (wasPressed(16416)) {
                        if (hasText) {
                            hasText = false;
                        } else {
                            runIntro();
                        }
                    }

                    // The bottom row blinks, toggling every 11 frames, and drawBoard hides it
                    // while blink is set.
                    if (choiceIndex == 0) {
                        ++stateTimer;
                        if (stateTimer > 10) {
                            stateTimer = 0;
                            blink = !blink;
                        }
                    }

                    // The demo tile loops from 498 up to the bottom row, at half speed.
                    if (choiceIndex == 3) {
                        flyingY -= endStage / 2;
                        if (flyingY < 31 + (drawStage - 1) * 64) {
                            flyingY = 498;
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
        ++choiceIndex;
        actionValue = 154 + choiceIndex;
        switch (choiceIndex) {
            case 1:
                blink = false;
                statusText = getString(2, actionValue);
                initScreen(1);
                break;
            case 2:
                statusText = getString(2, actionValue);
                initScreen(1);
                break;
            case 3:
                animStepB = buttonStage;
                flyingY = 498;
                pickedValue = nextTile;
                statusText = getString(2, actionValue);
                initScreen(1);
                break;
            case 4:
                statusText = getString(2, actionValue);
                initScreen(1);
                break;
            case 5:
                transitionTo(6, 15, popScroll(), 108, 620);
        }

    }

    private static void drawIntroPanel() throws Exception {
        if (hintStage == 9) {
            initKeys(100);
            resetButtonCount();
            addKey(-6, 0, 560, 90, 80);
            switch (choiceIndex) {
                case 0:
                    paintMenu(1);
                    break;
                case 1:
                    btnNext.drawAt(38, 498, 0, true);
                    btnQuit.drawAt(118, 498, 0, true);
                    paintMenu(4);
                    break;
                case 2:
                    btnOptions.drawAt(78, 458, 0, true);
                    bottomButton.drawAt(78, 538, 0, true);
                    paintMenu(4);
                    break;
                case 3:
                    btnOptions.drawAt(98, 488, 0, true);
                    tileSprite.paintSprite(screenGraphics, -1 + pickedValue, 28 + animStepB * 36 + 12, flyingY, 0);
                // No break here: step 3 also paints menu 1 over the demo tile.
                case 4:
                    paintMenu(1);
            }
        }

    }

    /**
     * Order sets what covers what: the board over the backdrop, the HUD over the board, and the
     * tutorial panel last on top.
     */
    private static void paintFrame() throws Exception {
        drawBackdrop();
        drawScoreLine();
        drawBoard();
        drawLauncher();
        drawFlyingTile();
        drawResultDialog();
        drawHudLeft();
        drawHudRight();
        if (hintStage != 9) {
            ballImage.paintSprite(screenGraphics, 0, 142, 552, 0);
            ballImage.paintSprite(screenGraphics, 2, 188, 552, 0);
        }

        drawIntroPanel();
    }

    private static void drawBackdrop() throws Exception {
        arrowImage.paintSprite(screenGraphics, 0, 180, 320, 0);
        if ((screenId == 23 || screenId == 16) && hintStage != 9) {
            background2.paintSprite(screenGraphics, 64, 180, 303, 0);
        }

        if (screenId != 16 && screenId != 20 && hintStage != 5 && hintStage != 7 && hintStage != 4 && screenId != 17) {
            bannerImage.paintSprite(screenGraphics, 35, 180, 320, 0);
        }

        if (screenId != 16 && screenId != 20 && hintStage != 5 && hintStage != 7 && hintStage != 4 && screenId != 17) {
            if (lastKeyCode == -6) {
                bannerImage.paintSprite(screenGraphics, 37, 180, 320, 0);
            }
        }

    }

    private static void drawBoard() throws Exception {
        int rowIndex;
        for(rowIndex = 0; rowIndex < drawStage; ++rowIndex) {
            // Row 0 is baseRow and is drawn lowest. Each later row sits 64 px higher.
            int rowY = 31 + (drawStage - rowIndex - 1) * 64;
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

                    if (ghostActive && hintStage == 8) {
                        if (srcCol == baseRow) {
                            moveButton.drawAt(cellX, rowY, 0, false);
                        } else {
                            undoButton.drawAt(cellX, rowY, 0, false);
                        }
                    } else if (failFlag && baseRow == srcCol && hintStage == 3 && advanceFlag) {
                        moveButton.drawAt(cellX, rowY, 0, false);
                    } else if (!failFlag && baseRow == srcCol && hintStage == 3 && advanceFlag && cardValues[srcCol][slot] == pickedValue) {
                        dropButton.drawAt(cellX, rowY, 0, false);
                    } else if (ghostVisible && srcCol == hintCells[0] && slot == hintCells[1]) {
                        // The selector's position is stored here as the start point for the bonus
                        // flight.
                        flashTimer = cellX;
                        flashColor = rowY;
                        selectorButton.drawAt(cellX, rowY, 0, true);
                    } else if (slot != cardSlots[srcCol][0] && slot != cardSlots[srcCol][1]) {
                        tileSprite.paintSprite(screenGraphics, cardOffset + cardValues[srcCol][slot], cellX, rowY, 0);
                    }
                }
            }
        }

        if (hintStage == 8 && !ghostActive) {
            selectorButton.drawAt(flashTimer, flashColor, 0, true);
        }

        if (failFlag && hintStage == 3 && advanceFlag) {
            moveButton.advance();
        }

        if (ghostActive && hintStage == 8) {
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
        if (hintStage == 1) {
            tileSprite.paintSprite(screenGraphics, -1 + pickedValue, 28 + animStepB * 36 + 12, flyingY, 0);
        }

        if (hintStage == 3 && !advanceFlag) {
            dropButton.drawAt(28 + animStepB * 36 + 12, flyingY, 0, false);
        }

    }

    private static void drawResultDialog() throws Exception {
        // Mode 7 shows the dialog in state 5, and mode 8 when ticksInState is 8. The status bar
        // waits for the dialog animation to end.
        if (levelOver && (gameMode2 == 7 && hintStage == 5 || gameMode2 == 8 && ticksInState == 8)) {
            dialogBox.drawAt(180, 320, 0, true);
            if (dialogBox.finished) {
                drawStatusBar();
            }
        }

    }

    private static void drawScoreLine() throws Exception {
        if (hintStage != 9) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 530, 360, 16);
            drawText(bodyFont, 0, getString(2, 41) + ": " + bestScore2, 10, 531, 0);
            switch (resumeStage) {
                case 0:
                    // Measuring the widest counter text sets Sprite.maxLineWidth, so the label
                    // ends left of the counter however many digits it has.
                    bodyFont.measureText(" " + costRows[difficulty][resumeStage] + "/" + costRows[difficulty][resumeStage]);
                    drawText(bodyFont, 0, getString(2, 53) + ": ", 350 - Sprite.maxLineWidth, 531, 8);
                    drawText(bodyFont, 0, String.valueOf(elapsedMillis / 1000L) + "/" + costRows[difficulty][resumeStage], 350, 531, 8);
                    break;
                case 1:
                    drawText(bodyFont, 0, getString(2, 171) + " " + costRows[difficulty][resumeStage], 350, 531, 8);
                    break;
                case 2:
                    bodyFont.measureText(" " + costRows[difficulty][resumeStage] + "/" + costRows[difficulty][resumeStage]);
                    drawText(bodyFont, 0, getString(2, 42) + ":  ", 350 - Sprite.maxLineWidth, 531, 8);
                    drawText(bodyFont, 0, String.valueOf(coinsEarned) + "/" + costRows[difficulty][resumeStage], 350, 531, 8);
            }
        }

    }
}
