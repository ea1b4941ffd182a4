import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The single Canvas of the game: help pages, in-game dialogs, shop and result screens.
public final class GameScreen extends Canvas implements Runnable {
    public static Graphics graphics = null;
    static boolean paused;
    private static boolean started;
    private static long lastFrameTime;
    static int tick;
    /**
     * Indexed by shop item. Item 2 costs nothing, and its purchase skips the balance check.
     */
    public static final int[] itemPrices = {2, 4, 0};
    static final int scaledUnit = 1 * Sprite.unitSize;
    static final int baseUnit = Sprite.unitSize;
    static int pendingIndex;
    private static GameScreen instance;
    static int width;
    static int height;
    static Random random;
    private static InputStream input;
    private static int loadStep;
    static Sprite backgroundSprite;
    static Sprite uiSprite;
    static Sprite arrowSprite;
    static Sprite iconSprite;
    static int offsetX;
    static int offsetY;
    static boolean dialogActive;
    static int scrollPos;
    static int scrollMax;
    static int selection;
    static int counter;
    static final int[][] optionValues;
    static int[] optionIndices;
    static Sprite panelSprite;
    static Sprite starsSprite;
    static AnimationPlayer[] animations;
    static AnimationPlayer hintAnimation;
    static int level;
    static int helpPage;
    static int[] dialogConfig;
    static boolean hasMessage;
    static int messageScroll;
    static int messageLength;
    static String messageText;
    static int shopSelection;
    static int coins;
    static boolean checkDone;
    static boolean hasErrors;
    static boolean boardFull;
    static int unlockedLevels;
    static int animationIndex;
    static int levelId;
    static int levelIndex;
    static int touchX;
    static int touchY;
    static int touchStartX;
    static int touchStartY;
    static int dragX;
    static int cursorX;
    static int cursorY;
    static int dragY;
    static int cursorFrame;
    static int cursorTimer;
    static int scrollY;
    static int scrollTarget;
    static int menuOffset;
    static int menuTarget;
    static int popupTimer;
    static int popupState;
    public static Board board;
    static boolean practiceMode;
    static int gameMode;
    static int previousMode;
    public static int totalScore;
    static String statusText;
    static int timerX;
    static int timerY;
    static int comboCount;
    static int comboTimer;
    static int bonusPoints;
    static int bonusTimer;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int flashTimer;
    static long elapsedTime;
    static int coinsSpent;
    static int completionPercent;
    static boolean savedGameValid;
    static int totalCells;
    static int remainingCells;
    static int mistakes;
    static int earnedCoins;
    static int statPlayed;
    static int statSolved;
    static int statHints;
    static int statBestTime;
    static int bestScore;
    static int rating;
    static int solvedCount;
    static long timeUsed;
    static int penalties;
    static int pendingMessage;
    static int hintCount;
    static boolean won;
    static int backgroundType;
    static int goalType;
    static final int[][] goalTargets;
    static final int[][] altGoalTargets;
    static int ratingThreshold;
    static int pageCount;
    public static Sprite titleFont;
    public static Sprite textFont;
    static int themeIndex;
    static int previousScreen;
    static int pressedButton;
    public static boolean touchPending;

    private static void drawHelpPage() throws Exception {
        // Without a background sprite, the help is drawn over the screen chosen by gameMode. Modes
        // 7 and 8 have their own backgrounds; all others show the game board.
        if (backgroundSprite == null) {
            if (gameMode != 7 && gameMode != 8) {
                drawGameBackground();
                drawBoard(board);
            } else if (gameMode == 7) {
                drawAlternateBackground();
            } else {
                drawMenuBackground();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 595, 360, 640);
        } else {
            backgroundSprite.drawFrame(graphics, 0, 180, 320, 0);
        }
        uiSprite.drawFrame(graphics, 23, 80, 320, 0);
        uiSprite.drawFrame(graphics, 23, 280, 320, 0);
        uiSprite.drawFrame(graphics, 57, 180, 320, 0);
        // Six pages 0..5: titles use text ids 129..134 and bodies 135..140.
        drawText(titleFont, 0, getText(1, 129 + helpPage), 180, 27, 17);
        drawText(textFont, 0, getText(1, 135 + helpPage), 180, 320, 3);
        graphics.setColor(0);
        // Repaints the bottom bar after the page body, so the counter and buttons sit on black.
        graphics.fillRect(0, 595, 360, 640);
        drawText(textFont, 0, (helpPage + 1) + " / " + 6, 180, 624, 33);
        // previous page button
        if (helpPage != 0) {
            // -3 and -4 are the ids of the touch areas added below, so a pressed button draws
            // highlighted.
            if (pressedButton == -3) {
                graphics.setColor(16562760);
            } else {
                graphics.setColor(12484154);
            }
            graphics.fillRoundRect(114, 600, 40, 32, 15, 15);
            if (pressedButton == -3) {
                graphics.setColor(13008696);
            } else {
                graphics.setColor(5450243);
            }
            graphics.drawRoundRect(114, 600, 40, 32, 15, 15);
            // A second outline one pixel lower thickens the border.
            graphics.drawRoundRect(114, 601, 40, 32, 15, 15);
            arrowSprite.drawFrame(graphics, 8, 141, 613, 0);
        }
        // next page button
        if (helpPage < 5) {
            if (pressedButton == -4) {
                graphics.setColor(16562760);
            } else {
                graphics.setColor(12484154);
            }
            graphics.fillRoundRect(207, 600, 40, 32, 15, 15);
            if (pressedButton == -4) {
                graphics.setColor(13008696);
            } else {
                graphics.setColor(5450243);
            }
            graphics.drawRoundRect(207, 600, 40, 32, 15, 15);
            graphics.drawRoundRect(207, 601, 40, 32, 15, 15);
            arrowSprite.drawFrame(graphics, 9, 216, 613, 0);
        }
        drawSoftKeys(-1, 2);
        clearTouchAreas();
        addTouchArea(-3, 114, 600, 40, 40);
        addTouchArea(-4, 207, 600, 40, 40);
    }

    private static void updateHelpPage() throws Exception {
        if (isKeyPressed(65536)) {
            switchState(6, 0, 0);
            return;
        }
        if (isKeyPressed(32768)) {
            return;
        }
    }

    private static void drawBlankScreen() throws Exception {
        setColor(0);
        fillRect(0, 0, 360, 640);
        drawText(titleFont, 0, getText(1, 8), 180, 10, 17);
        drawSoftKeys(-1, 2);
    }

    private static void openDialog(int screen, int[] config) throws Exception {
        setScreen(screen);
        // Copies the caller's array, so later writes such as dialogConfig[4] = 0 change only this
        // dialog. Layout: [0] dialog type, [1] and [2] next screen or state used by the handlers,
        // [3] message text id or -1 for none, [4] soft-key mode, [5] animation.
        dialogConfig = new int[config.length];
        for (int index = 0; index < config.length; index++) {
            dialogConfig[index] = config[index];
        }
        animations[animationIndex].setAnimation(dialogConfig[5], true);
        hasMessage = false;
        if (dialogConfig[3] != -1) {
            hasMessage = true;
            messageScroll = 0;
            messageText = getText(2, dialogConfig[3]);
            if (dialogConfig[0] == 0) {
                messageText = formatText(messageText, new String[]{"" + bestScore});
            } else if (dialogConfig[0] == 15) {
                String[] args = new String[1];
                if (practiceMode) {
                    // Practice mode always reports 60 instead of the chosen option value.
                    args[0] = "60";
                } else {
                    args[0] = "" + optionValues[2][optionIndices[2]];
                }
                messageText = formatText(messageText, args);
            } else if (dialogConfig[0] == 16) {
                // With nothing earned, text 84 replaces the message and the music is not changed.
                if (earnedCoins != 0) {
                    messageText = formatText(messageText, new String[]{"" + earnedCoins});
                    stopMusic();
                    playMusic(1);
                } else {
                    messageText = getText(2, 84);
                }
            } else if (dialogConfig[0] == 6) {
                stopMusic();
                if (gameMode == 4) {
                    // In mode 4 the tune depends on whether hints remain.
                    if (Board.hintsLeft > 0) {
                        playMusic(1);
                    } else {
                        playMusic(2);
                    }
                } else {
                    playMusic(1);
                }
            } else if (dialogConfig[0] == 17) {
                if (gameMode == 3) {
                    stopMusic();
                    playMusic(2);
                }
            } else if (dialogConfig[0] == 20 || dialogConfig[0] == 21) {
                stopMusic();
                if (won) {
                    playMusic(1);
                } else {
                    playMusic(2);
                }
            }
            // Length and status text are set only when a message exists.
            messageLength = messageText.length();
            statusText = messageText;
            setTextState(3);
        }
        // Every dialog opens with the first shop item selected.
        shopSelection = 0;
    }

    private static void updateDialog() throws Exception {
        updateTimers();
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
                updateScoreScreen();
                return;
            case 17:
                updateTimeUpDialog();
                return;
            case 18:
                updateIntroScreen();
                break;
            case 19:
                updateSimpleDialog();
                return;
            case 20:
                updateEndScreen();
                return;
            case 21:
                updateEndScreen();
                return;
            default:
                break;
        }
    }

    private static void drawDialog() throws Exception {
        setClip(0, 0, 360, 640);
        if (previousScreen == 22) {
            drawThemeBackground();
        } else {
            drawGameBackground();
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
                drawScoreScreen();
                break;
            case 17:
                drawTimeUpStats();
                break;
            case 18:
                drawIntroScreen();
                break;
            case 19:
                drawAltTargetInfo();
                break;
            case 20:
                drawWinScreen();
                break;
            case 21:
                drawLoseScreen();
                break;
            default:
                break;
        }
        // Type 18 draws the animation at its own position and the message at the top.
        if (dialogConfig[0] == 18) {
            animations[animationIndex].draw(390, 370, 0, hasMessage);
            drawTopMessage(dialogConfig[3]);
        } else {
            int shift = 0;
            // These dialog types shift the animation 15 px to the right.
            if (dialogConfig[0] == 14 || dialogConfig[0] == 19 || dialogConfig[0] == 5) {
                shift = 15;
            }
            animations[animationIndex].draw(380 + shift, 353, 0, hasMessage);
            drawMessage(6);
        }
        if (dialogConfig[4] == 0) {
            drawSoftKeys(-1, -1);
            // blinking prompt
            if (dialogConfig[0] != 6 && dialogConfig[0] != 21 && dialogConfig[0] != 20 && dialogConfig[0] != 16
                    && dialogConfig[0] != 18) {
                // Blinks: the prompt shows in the second half of every two-second cycle.
                if (System.currentTimeMillis() % 2000L > 1000L) {
                    drawText(titleFont, 1, getText(1, 60), 180, 53, 3);
                }
            } else if (System.currentTimeMillis() % 2000L > 1000L) {
                // The intro screen puts the prompt at the top; the other result-type screens put
                // it at the bottom.
                if (dialogConfig[0] == 18) {
                    drawText(titleFont, 1, getText(1, 60), 180, 25, 3);
                } else {
                    drawText(titleFont, 1, getText(1, 60), 180, 595, 3);
                }
            }
        }
        if (dialogConfig[4] == 2) {
            drawSoftKeys(9, 10);
        }
        if (dialogConfig[4] == 3) {
            drawSoftKeys(-1, -1);
        }
        // For types 5, 7 and 17 the touch areas are left as they are. The shop's item buttons are
        // defined in drawShop earlier in this same draw, and clearing here would drop them.
        if (dialogConfig[0] != 5 && dialogConfig[0] != 7 && dialogConfig[0] != 17) {
            clearTouchAreas();
            if (dialogConfig[4] != 2) {
                // Soft-key mode 2 shows soft keys, so no full-screen tap area is added.
                addTouchArea(-5, 0, 0, 360, 640);
            }
            dialogActive = true;
        }
    }

    private static void updateSimpleDialog() throws Exception {
        if (isKeyPressed(49184)) {
            setScreen(dialogConfig[2]);
        }
    }

    private static void drawLevelInfo() throws Exception {
        uiSprite.drawFrame(graphics, 51, 180, 320, 0);
        drawText(textFont, 0, getText(2, 25), 32, 234, 20);
        drawText(textFont, 0, getText(1, 28 + level), 32, 248, 20);
        drawText(textFont, 0, getText(2, 26) + ":", 32, 268, 20);
        // 81 minus the empty cells gives the number of filled cells.
        drawText(textFont, 0, "" + (81 - board.emptyCells), 32, 282, 20);
        drawText(textFont, 0, getText(2, 27) + ":", 32, 299, 20);
        drawText(textFont, 0, "" + coins, 32, 313, 20);
    }

    private static void updateConfirmDialog() throws Exception {
        if (isKeyPressed(32768)) {
            playSound(23);
            // Progress is saved only for mode 0 outside practice.
            if (gameMode == 0 && !practiceMode) {
                saveProgress(2);
            }
            switchState(dialogConfig[2], 0, 0);
        }
        if (isKeyPressed(65536)) {
            playSound(23);
            // -1 means no pending message.
            if (pendingMessage != -1) {
                setMessage(pendingMessage);
                setTextState(1);
            }
            switchState(dialogConfig[1], 5, getState());
        }
    }

    private static void updateQuitDialog() throws Exception {
        if (isKeyPressed(49184)) {
            // Channel 0 is stopped before the confirm sound plays.
            SoundManager.stopChannel(0);
            playSound(23);
            if (gameMode == 0 && !practiceMode) {
                saveProgress(2);
            }
            setScreen(dialogConfig[2]);
        }
        if (isKeyPressed(65536)) {
            playSound(23);
            switchState(dialogConfig[1], 5, getState());
        }
    }

    private static void updateShop() throws Exception {
        if (isTouchReleased() && touchPending) {
            shopSelection = getTouchedItem();
            // Item descriptions use consecutive text ids starting at dialogConfig[3].
            setMessage(dialogConfig[3] + shopSelection);
            touchPending = false;
        }
        if (isKeyPressed(1028)) {
            // Up and down wrap around the three items 0..2.
            shopSelection = shopSelection - 1 < 0 ? 2 : shopSelection - 1;
            setMessage(dialogConfig[3] + shopSelection);
        }
        if (isKeyPressed(2304)) {
            shopSelection = shopSelection + 1 > 2 ? 0 : shopSelection + 1;
            setMessage(dialogConfig[3] + shopSelection);
        }
        if (isKeyPressed(32768) || isKeyPressed(16416)) {
            switch (shopSelection) {
                case 0:
                    // A hint is refused, with no coins checked or spent, when the board does not
                    // allow one at the cursor.
                    if (!board.canHint(cursorX, cursorY)) {
                        playSound(7);
                        setMessage(33);
                        break;
                    }
                    // Coins are taken only when the balance covers the price. coinsSpent feeds the
                    // spent-coins line of the result screen.
                    if (coins >= itemPrices[shopSelection]) {
                        playSound(11);
                        coins -= itemPrices[shopSelection];
                        coinsSpent += itemPrices[shopSelection];
                        setScreen(dialogConfig[1]);
                        startEffect(5);
                        hintAnimation.setAnimation(3, true);
                        short[] candidates;
                        // No candidates shows text 40; a single candidate is appended directly.
                        // Several are joined with text 38 between them, e.g. {3, 7} becomes "3 " +
                        // text 38 + " 7  " before the closing text 37.
                        if ((candidates = board.getCandidates(cursorX, cursorY)).length == 0) {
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
                        showHintOverlay(true, false);
                        setTextState(1);
                        break;
                    }
                    playSound(7);
                    setMessage(34);
                    break;
                case 1:
                    if (coins >= itemPrices[shopSelection]) {
                        playSound(12);
                        coins -= itemPrices[shopSelection];
                        coinsSpent += itemPrices[shopSelection];
                        setScreen(dialogConfig[1]);
                        startEffect(6);
                        break;
                    }
                    playSound(7);
                    setMessage(34);
                    break;
                case 2:
                    setScreen(dialogConfig[1]);
                    startEffect(17);
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(65536)) {
            setScreen(dialogConfig[1]);
        }
    }

    private static void drawShop() throws Exception {
        clearTouchAreas();
        defineButton(0, 0, 19, 110, 120, 20);
        defineButton(1, 1, 19, 138, 120, 20);
        defineButton(2, 2, 19, 180, 120, 20);
        uiSprite.drawFrame(graphics, 53, 180, 320, 0);
        // Palette 1 highlights the selected item's frame. Palette 0 is restored so later frames
        // draw normally.
        uiSprite.setPalette(1);
        uiSprite.drawFrame(graphics, 54 + shopSelection, 180, 320, 0);
        uiSprite.setPalette(0);
        drawText(textFont, 0, getText(2, 27) + ": " + coins, 20, 94, 20);
        drawText(titleFont, shopSelection == 0 ? 1 : 0, getText(2, 29), 74, 112, 17);
        drawText(titleFont, shopSelection == 1 ? 1 : 0, getText(2, 30), 74, 141, 17);
        drawText(titleFont, shopSelection == 2 ? 1 : 0, getText(2, 31), 74, 185, 17);
        // The price shown is that of the current selection.
        drawText(textFont, 0, getText(2, 28) + ": " + itemPrices[shopSelection], 20, 160, 20);
    }

    private static void updateResultDialog() throws Exception {
        if (isKeyPressed(49184)) {
            if (gameMode == 0) {
                int[] config = {18, -1, -1, 56, 0, 7};
                pendingIndex = 0;
                openDialog(20, config);
            } else if (gameMode == 2) {
                showStateOverlay(6, 7, 0, 360, 620);
            } else if (gameMode == 3 || gameMode == 4) {
                if (gameMode == 4 && practiceMode) {
                    startTransition(25, 0);
                    unlockLevel(levelId);
                    saveGame();
                    saveProgress(4);
                    // Progress is saved before the unlock count changes and again after it.
                    if (Board.hintsLeft > 0) {
                        // Finishing the last unlocked level opens the next one, capped at 6.
                        // Example: levelIndex 2 with unlockedLevels 3 raises it to 4; at
                        // levelIndex 5 the result 7 is cut to 6.
                        if (levelIndex + 1 >= unlockedLevels) {
                            unlockedLevels = levelIndex + 2;
                            if (unlockedLevels > 6) {
                                unlockedLevels = 6;
                            }
                        }
                        saveProgress(4);
                    }
                } else if (gameMode == 4 && Board.hintsLeft <= 0) {
                    playSound(23);
                    restartMode(gameMode);
                } else {
                    openDialog(20, new int[]{7, -1, -1, 57, 2, 2});
                }
            }
        }
        // Back leaves to state 6 only in mode 4 with no hints left, outside practice.
        if (isKeyPressed(65536) && gameMode == 4 && Board.hintsLeft <= 0 && !practiceMode) {
            switchState(6, 0, 0);
        }
    }

    private static void drawResultStats() throws Exception {
        uiSprite.drawFrame(graphics, 44, 180, 320, 0);
        int unused = 0;
        // Mode 4 shows only its four stats and returns before the percentage and rating are
        // computed.
        if (gameMode == 4) {
            drawText(textFont, 0, getText(2, 180), 12, 21, 20);
            drawText(textFont, 0, "" + statPlayed, 249, 21, 24);
            drawText(textFont, 0, getText(2, 181), 12, 61, 20);
            drawText(textFont, 0, "" + statSolved, 249, 61, 24);
            drawText(textFont, 0, getText(2, 182), 12, 101, 20);
            drawText(textFont, 0, "" + statHints, 249, 101, 24);
            drawText(textFont, 0, getText(2, 183), 12, 141, 20);
            drawText(textFont, 0, "" + statBestTime, 249, 141, 24);
            return;
        }
        // Percent of cells filled. Example: 81 cells with 27 remaining gives 5400 / 81. It is
        // recomputed on every draw, before updateRating and the star frame.
        completionPercent = divide((totalCells - remainingCells) * 100, totalCells);
        updateRating();
        // Frames count down from 9, so a higher rating picks a lower frame.
        starsSprite.drawFrame(graphics, 9 - rating, 180, 325, 0);
        // Tracks the y of the closing line: 21 + 40 + 40 = 101 in mode 3, and 21 + 42 + 3 × 40 =
        // 183 otherwise.
        int lineY = 21;
        if (gameMode == 3) {
            // average time per solved level, in milliseconds
            long averageTime = (solvedCount * optionValues[2][optionIndices[2]] * 1000 - (timeUsed + penalties * 5 * 1000))
                    / solvedCount;
            drawText(textFont, 0, getText(2, 81) + ":", 12, 21, 20);
            drawText(textFont, 0,
                    formatSeconds((int) averageTime / 1000) + "."
                    + (averageTime % 1000L / 10L == 0L ? "00" : "" + averageTime % 1000L / 10L) + " "
                    + getText(2, 86), 249, 21, 24);
            lineY += 40;
            drawText(textFont, 0, getText(2, 55) + ":", 12, 61, 20);
            drawText(textFont, 0, "" + completionPercent + "%", 249, 61, 24);
            lineY += 40;
        } else {
            lineY += 42;
            drawText(textFont, 0, getText(2, 53) + ":", 12, 63, 20);
            drawText(textFont, 0, formatTime(elapsedTime / 1000L), 249, 63, 24);
            lineY += 40;
            drawText(textFont, 0, getText(2, 54) + ":", 12, 103, 20);
            drawText(textFont, 0, "" + coinsSpent, 249, 103, 24);
            lineY += 40;
            drawText(textFont, 0, getText(2, 55) + ":", 12, 143, 20);
            drawText(textFont, 0, "" + completionPercent + "%", 249, 143, 24);
            lineY += 40;
        }
        drawText(textFont, 0, getText(2, 239), 12, lineY, 20);
    }

    private static void updateTimeUpDialog() throws Exception {
        if (isKeyPressed(49184) && gameMode == 3) {
            // Confirm restarts only in mode 3.
            restartMode(gameMode);
        }
        if (isKeyPressed(65536)) {
            switchState(6, 0, 0);
        }
    }

    private static void drawTimeUpStats() throws Exception {
        uiSprite.drawFrame(graphics, 44, 180, 320, 0);
        if (gameMode == 3) {
            completionPercent = divide((totalCells - remainingCells) * 100, totalCells);
            updateRating();
            starsSprite.drawFrame(graphics, 9 - rating, 180, 325, 0);
            // Same average as the result screen: allowance minus time used and 5 s per penalty,
            // divided by solvedCount.
            long averageTime = (solvedCount * optionValues[2][optionIndices[2]] * 1000 - (timeUsed + penalties * 5 * 1000))
                    / solvedCount;
            drawText(textFont, 0, getText(2, 81), 12, 21, 20);
            drawText(textFont, 0,
                    formatSeconds((int) averageTime / 1000) + "."
                    + (averageTime % 1000L / 10L == 0L ? "00" : "" + averageTime % 1000L / 10L) + " "
                    + getText(2, 86), 179, 21, 24);
            drawText(textFont, 0, getText(2, 55), 12, 61, 20);
            drawText(textFont, 0, "" + completionPercent + "%", 179, 61, 24);
            drawText(textFont, 0, getText(2, 239), 12, 101, 20);
        }
    }

    private static void updateRestartDialog() throws Exception {
        if (isKeyPressed(49184)) {
            playSound(23);
            // A cancel target of 23 goes to screen 22 instead of restarting. Otherwise the saved
            // game is marked invalid before the restart.
            if (dialogConfig[1] == 23) {
                startTransition(22, 0);
            } else {
                savedGameValid = false;
                restartMode(gameMode);
            }
        }
        if (isKeyPressed(65536)) {
            playSound(23);
            switchState(6, 0, 0);
        }
    }

    private static void updateCheckPrompt() throws Exception {
        if (isKeyPressed(49184)) {
            board.checkProgress = 0;
            board.checkResult = 0;
            checkDone = false;
            // Chained assignment: when errors exist, both checkDone and hasErrors become true.
            // Dialog 10 then opens already finished, with text 72 and soft-key mode 0. With no
            // errors the check runs step by step under text 1 and mode 3.
            hasErrors = checkDone = board.errorCount > 0;
            openDialog(20, new int[]{10, 8, -1, hasErrors ? 72 : 1, hasErrors ? 0 : 3, 2});
        }
        if (isKeyPressed(65536)) {
            setScreen(dialogConfig[1]);
        }
    }

    private static void updateCheckProgress() throws Exception {
        if (checkDone) {
            if (isKeyPressed(49184)) {
                // Any nonzero check result starts effect 8 on leaving.
                if (board.checkResult != 0) {
                    startEffect(8);
                }
                setScreen(dialogConfig[1]);
                return;
            }
        } else {
            // checkStep runs once per update until it returns true. Only then is text 69 +
            // checkResult shown and the prompt enabled, by setting soft-key mode 0 in this
            // dialog's copy of the config.
            checkDone = board.checkStep();
            if (checkDone) {
                setMessage(69 + board.checkResult);
                dialogConfig[4] = 0;
            }
        }
    }

    private static void updateSolvePrompt() throws Exception {
        if (isKeyPressed(49184)) {
            board.checkProgress = 0;
            board.checkResult = 0;
            checkDone = false;
            // A board with no empty cells is finished at once: checkDone starts true and text 76
            // is shown instead of stepping.
            boardFull = checkDone = board.emptyCells == 0;
            if (boardFull) {
                dialogConfig[4] = 0;
            }
            openDialog(20, new int[]{13, 8, -1, boardFull ? 76 : 1, 0, 2});
        }
        if (isKeyPressed(65536)) {
            setScreen(dialogConfig[1]);
        }
    }

    private static void updateSolveProgress() throws Exception {
        if (checkDone) {
            if (isKeyPressed(49184)) {
                // Only checkResult 1 saves progress and opens the results overlay; any other
                // result returns to dialogConfig[1].
                if (board.checkResult == 1) {
                    saveProgress(3);
                    showStateOverlay(6, 7, 0, 360, 620);
                    return;
                }
                setScreen(dialogConfig[1]);
                return;
            }
        } else {
            checkDone = board.checkStep();
            if (checkDone) {
                setMessage(77 + board.checkResult);
                dialogConfig[4] = 0;
            }
        }
    }

    private static void drawTargetInfo() throws Exception {
        uiSprite.drawFrame(graphics, 52, 180, 320, 0);
        drawText(textFont, 0, getText(2, 25), 32, 184, 20);
        drawText(textFont, 0, getText(1, 28 + level), 32, 198, 20);
        drawText(textFont, 0, getText(2, 171), 32, 218, 20);
        drawText(textFont, 0,
                getText(2, 172 + goalType) + " " + goalTargets[level][goalType] + " " + getText(2, 176 + goalType),
                32, 232, 20);
    }

    private static void drawAltTargetInfo() throws Exception {
        uiSprite.drawFrame(graphics, 52, 180, 320, 0);
        drawText(textFont, 0, getText(2, 25), 32, 184, 20);
        drawText(textFont, 0, getText(1, 28 + level), 32, 198, 20);
        drawText(textFont, 0, getText(2, 171), 32, 218, 20);
        drawText(textFont, 0,
                getText(2, 172 + (goalType == 2 ? 3 : goalType)) + " " + altGoalTargets[level][goalType] + " "
                + getText(2, 176 + (goalType == 2 ? 3 : goalType)), 32, 232, 20);
    }

    private static void drawTimedLevelInfo() throws Exception {
        uiSprite.drawFrame(graphics, 51, 180, 320, 0);
        drawText(textFont, 0, getText(1, 77) + ":", 32, 234, 20);
        drawText(textFont, 0, getText(1, 28 + level), 32, 248, 20);
        drawText(textFont, 0, getText(1, 78) + ":", 32, 268, 20);
        drawText(textFont, 0, "" + solvedCount, 32, 282, 20);
    }
}
