import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
	public static Graphics graphics = null;
	static boolean activeState;
	private static boolean setupDone;
	static final int contentTop = marginTop + 40;
	static final int unitSize = 1 * Sprite.fadeSteps;
	public static final int[][] layoutTable;
	static final int[] colorTable;
	static int currentLevel;
	static boolean inputFlag;
	private static GameScreen instance;
	static int cycleCount;
	static int frameCount;
	static Random random;
	private static InputStream fileStream;
	static Sprite background2;
	static Sprite overlaySprite;
	static Sprite background3;
	static int pointsTotal;
	static int layoutWidth;
	static int layoutHeight;
	static int scrollPos;
	static int stepCount;
	static boolean cheatActive;
	static Sprite[] backgroundLayers;
	static Sprite iconSprite;
	static Sprite eraseButton;
	static int difficulty;
	static Sprite mapLayer;
	static AnimationPlayer helpSprite;
	static Sprite backdropLayer;
	static Sprite helpBackLayer;
	static AnimationPlayer helpTextSprite;
	static Sprite hudSprite;
	static Sprite footerLayer;
	static AnimationPlayer footerSprite;
	static boolean pendingPause;
	static int labelIndex;
	static boolean dragging;
	static int dialogState;
	static int gameMode;
	static int style;
	static boolean skipRender;
	static boolean useHighlight;
	static boolean animateText;
	static boolean hardMode;
	static AnimationPlayer buttonRow;
	static boolean fullscreen;
	static boolean firstEntry;
	static int lifeCount;
	static boolean pendingDialog;
	static boolean dialogActive;
	static boolean altMode;
	static int buttonIndex;
	static int loadHudSet;
	static int combo2;
	static boolean moving;
	static String[] menuText;
	static int nextScene;
	static int dialogFallback;
	static boolean playDialog;
	static int drawPagedMenu;
	static int difficulty2;
	static boolean saveFlag;
	static int animDelay;
	static int[] sectorStart;
	static int[] sectorEnd;
	static boolean inGame;
	static int gameMode2;
	static String statusText;
	static int resultScore;
	static int resultBonus;
	static int comboCount;
	static int maxCombo;
	static int missCount;
	static int hitCount;
	static int roundCount;
	static long elapsedMillis;
	static int timeBonus;
	static int speedBonus;
	static boolean assetsLoaded;
	static int totalScore;
	static int bestScore;
	static int levelScore;
	static int targetScore;
	static int hitPoints;
	static int lives;
	static long lastLevelTime;
	static int roundTimer;
	static int spawnTimer;
	static int spawnCount;
	static int pendingPoints;
	static int displayedPoints;
	static int cellCount;
	static int openedCells;
	static int closedCells;
	static int markedCells;
	static int ratingLevel;
	static int scrollLine;
	static int wrapWidth;
	static int selectionIndex;
	static int playMode;
	static boolean allPassed;
	static int bestScore2;
	static int coinsEarned;
	static int fadeTarget;
	static int hitMade;
	static int bestScore3;
	static int ratingFrame;
	static int coinsBest;
	static int exitCode;
	public static Sprite fontLarge;
	public static Sprite bodyFont;
	public static Sprite glyphMeasurer;
	static boolean fading;
	public static boolean inputPending;

	private static void handleStageClear() throws Exception {
		if (wasPressed(49184)) {
			if (inGame) {
				switchScene(25, 0);
				// Each stage owns four colorTable entries: index combo2 * 4 + difficulty2 * 2
				// selects the stage type and the next index holds its target count. For example,
				// combo2 = 2 and difficulty2 = 1 read entries 10 and 11. The clear passes once
				// hitPoints reaches that target, and progress is then pinned to it and saved.
				if (hitPoints >= colorTable[combo2 * 4 + difficulty2 * 2 + 1]) {
					drawPagedMenu = colorTable[combo2 * 4 + difficulty2 * 2 + 1];
					saveFlag = false;
					saveSection(4);
				} else {
					saveFlag = true;
				}
				changeScene(loadHudSet);
			} else {
				enterScreen(20, new int[] { 7, 8, -1, 59, 2, 2 });
			}
		}
	}

	private static void drawResultStats() throws Exception {

		if (hitPoints != 0) {
			background2.paintSprite(graphics, 44, 180, 320, 0);
			showRatingStars();

			eraseButton.paintSprite(graphics, 9 - ratingLevel, 180, 325, 0);

			drawText(bodyFont, 0, getString(2, 82) + ":", 6 * 2, 7 * 3, 20);
			// The time is shown as whole seconds, a dot, then hundredths, e.g. 12345 ms becomes
			// "12.34". The cast to int applies before the division.
			drawText(bodyFont, 0, formatWithComma((int) lastLevelTime / 1000) + "." + (lastLevelTime % 1000L / 10L == 0L ? "00" : "" + (lastLevelTime % 1000L / 10L)) + " " + getString(2, 86), 179, 7 * 3, 24);
			int lifenow = lives - hitPoints;
			drawText(bodyFont, 0, getString(2, 83) + ":", 6 * 2, 1 + 20 * 3, 20);
			drawText(bodyFont, 0, lifenow + "", 179, 1 + 20 * 3, 24);
			// lives must be nonzero here, because the hitPoints check does not cover it. For
			// example, hitPoints 3 of lives 12 gives 25.
			int scoreLost = hitPoints * 100 / lives;
			drawText(bodyFont, 0, getString(2, 80) + ":", 6 * 2, 33 * 3 + 2, 20);
			drawText(bodyFont, 0, scoreLost + "%", 179, 33 * 3 + 2, 24);
			drawText(bodyFont, 0, getString(2, 239), 6 * 2, 47 * 3, 20);

	}
	}

	private static void handleStageRetry() throws Exception {
		if (wasPressed(49184)) {
			if (inGame) {
				// In HUD set 6 progress advances one step per retry and stops one short of the
				// target. Any other case marks the stage as fully reached. saveSection(4) runs on
				// both paths.
				if (loadHudSet == 6 && drawPagedMenu < colorTable[combo2 * 4 + difficulty2 * 2 + 1] - 1) {
					drawPagedMenu++;
					startRound(0);
				} else {
					switchScene(25, 0);
					drawPagedMenu = colorTable[combo2 * 4 + difficulty2 * 2 + 1];
					changeScene(loadHudSet);
				}
				saveSection(4);
			} else {
				// first sector whose both entries are still free
				int unlockedSectors = 21;
				for (int s = 0; s < 21; s++) {
					if (sectorStart[s] == -1 && sectorEnd[s] == -1) {
						unlockedSectors = s;
						break;
					}
				}
				if (currentLevel < unlockedSectors * 20) {
					currentLevel = unlockedSectors * 20;
				} else {
					enterScreen(20, new int[] { 7, -1, -1, 57, 2, 2 });
				}
			}
		}
	}

	private static void drawOptionsMenu() throws Exception {


		background2.paintSprite(graphics, 42, 180, 320, 0);


		background3.paintSprite(graphics, 1, 180, 320, 0);




		drawText(bodyFont, 0, getString(1, 144), 20, 1, 20);


		drawText(bodyFont, 0, getString(1, 145), 465, 296, 24);


		drawText(bodyFont, 0, getString(1, 141), 73, 325, 20);

		drawText(bodyFont, 0, getString(1, 142), 73, 340, 20);

		drawText(bodyFont, 0, getString(1, 143), 73, 355, 20);


		drawGraph();

	}

	private static void drawStatsA() throws Exception {

		background2.paintSprite(graphics, 44, 180, 320, 0);

		drawText(bodyFont, 0, getString(2, 244) + ":", 6 * 2, 3 * 7, 20);
		drawText(bodyFont, 0, "" + coinsEarned, 27 * 6, 3 * 7, 24);

		drawText(bodyFont, 0, getString(2, 53) + ":", 6 * 2, 3 * 7 + 40, 20);
		drawText(bodyFont, 0, "" + formatWithComma((int) elapsedMillis / 1000) + " " + getString(2, 86), 27 * 6, 3 * 7 + 40, 24);

		// hitMade as an integer percentage of fadeTarget, e.g. 30 of 40 gives 75.
		int bm = safeDivide(hitMade * 100, fadeTarget);
		drawText(bodyFont, 0, getString(2, 245) + ":", 6 * 2, 3 * 7 + 40 * 2, 20);
		drawText(bodyFont, 0, "" + bm + "%", 27 * 6, 3 * 7 + 40 * 2, 24);

		drawText(bodyFont, 0, getString(2, 41) + ":", 6 * 2, 3 * 7 + 40 * 3, 20);
		drawText(bodyFont, 0, "" + formatWithComma(bestScore2), 27 * 6, 3 * 7 + 40 * 3, 24);

		drawText(bodyFont, 0, getString(2, 246) + ":", 6 * 2, 3 * 7 + 40 * 4, 20);
		drawText(bodyFont, 0, "" + formatWithComma(bestScore3), 27 * 6, 3 * 7 + 40 * 4, 24);
	}

	private static void drawStatsB() throws Exception {

		background2.paintSprite(graphics, 44, 180, 320, 0);

		drawText(bodyFont, 0, getString(2, 243) + ":", 6 * 2, 3 * 7, 20);
		drawText(bodyFont, 0, "" + coinsBest, 27 * 6, 3 * 7, 24);

		drawText(bodyFont, 0, getString(2, 53) + ":", 6 * 2, 3 * 7 + 40, 20);
		drawText(bodyFont, 0, "" + formatWithComma((int) elapsedMillis / 1000) + " " + getString(2, 86), 27 * 6, 3 * 7 + 40, 24);

		int bm = safeDivide((hitMade * 100), fadeTarget);
		drawText(bodyFont, 0, getString(2, 245) + ":", 6 * 2, 3 * 7 + 40 * 2, 20);
		drawText(bodyFont, 0, "" + bm + "%", 27 * 6, 3 * 7 + 40 * 2, 24);

		drawText(bodyFont, 0, getString(2, 41) + ":", 6 * 2, 3 * 7 + 40 * 3, 20);
		drawText(bodyFont, 0, "" + formatWithComma(bestScore2), 27 * 6, 3 * 7 + 40 * 3, 24);

		drawText(bodyFont, 0, getString(2, 246) + ":", 6 * 2, 3 * 7 + 40 * 4, 20);
		drawText(bodyFont, 0, "" + formatWithComma(exitCode), 27 * 6, 3 * 7 + 40 * 4, 24);
	}

	private static void handleStageNext() throws Exception {
		if (wasPressed(49184)) {
			if (inGame) {
				switchScene(25, 0);
				if (allPassed) {
					drawPagedMenu = colorTable[combo2 * 4 + difficulty2 * 2 + 1];
					saveFlag = false;
					saveSection(4);
				} else {
					saveFlag = true;
				}
				changeScene(loadHudSet);
			} else {
				enterScreen(20, new int[] { 7, 23, -1, 59, 2, 2 });
			}
		}
	}

	/**
	 * Each unlock fires at most once, because its key is removed as it is granted. dragging flags
	 * that a new label is pending.
	 */
	private static void checkUnlocks() {
		switch (gameMode2) {
		case 4:
			if (dialogState == 10 && isKeyActive(35)) {
				labelIndex = 248;
				removeActiveKey(35);
				dragging = true;
				break;
			} else if (dialogState == 20 && isKeyActive(36)) {
				labelIndex = 249;
				removeActiveKey(36);
				dragging = true;
				break;
			}
			// In mode 4 the counter wraps to 0 past 20, but only on ticks that granted nothing.
			if (dialogState > 20) {
				dialogState = 0;
			}
			break;

		case 5:
			if (difficulty == 1 && ratingLevel >= 5 && isKeyActive(45)) {
				labelIndex = 250;
				removeActiveKey(45);
				dragging = true;
				break;
			}
			break;

		case 7:
			if (isKeyActive(39)) {
				labelIndex = 251;
				removeActiveKey(39);
				dragging = true;
				break;
			}
			break;

		case 8:
			if (isKeyActive(42)) {
				labelIndex = 252;
				removeActiveKey(42);
				dragging = true;
			}
			break;
		}
	}

	private static void tickScene() throws Exception {
		switch (gameMode) {
		case 0:
			tickTitle();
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
			tickGameplay();
			break;

		case 10:
			tickIntro();
			break;

		}
	}

	private static void drawScene() throws Exception {
		switch (gameMode) {
		case 0:
			drawTitle();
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
	 * current buttonIndex when highlighted, otherwise from the footer.
	 */
	private static void setTextMode(boolean useHighlight, boolean noAnimation) {
		GameScreen.useHighlight = useHighlight;
		animateText = !noAnimation;
		if (GameScreen.useHighlight) {
			buttonRow = new AnimationPlayer(backgroundLayers[buttonIndex]);
		} else {
			buttonRow = new AnimationPlayer(footerLayer);
		}
	}

	/**
	 * Every entry resets the page index and the slide counter. Callers must fill menuText and call
	 * setTextMode before entering 5, because this reads menuText[0] and animateText.
	 */
	private static void changeScene(int targetState) {
		dialogActive = false;
		fading = true;
		gameMode = targetState;
		style = 0;
		animDelay = 0;

		// gameMode is already set to targetState before the redirects below, so states 13 and 14
		// leave it holding a value that tickScene does not dispatch.
		if (targetState == 5) {
			statusText = menuText[style];
			initScreen(0);
			if (!animateText) {
				// Without text animation the counter starts at its limit, so tickDialog and
				// drawDialog skip the slide-in.
				animDelay = 2 * 10;
			}
		} else if (targetState == 13) {
			changeState(6, 0, 0);
			return;
		} else if (targetState == 14) {
			openTouchMenu();
			return;
		} else if (targetState == 9) {

			menuText = new String[1];

			// The dialog text depends on whether Board still has stacks. With none left, the
			// dialog leads to scene 8 and offers 13 as the back target.
			if (Board.stackCount > 0) {
				setTextMode(true, false);
				menuText[0] = getString(2, 220 + combo2);
				nextScene = 4;
				dialogFallback = -1;
				hardMode = false;
				altMode = false;
				if (combo2 == 5) {
					if (DeviceInfo.isTouchDevice()) {
						menuText = new String[2];
						menuText[0] = getString(2, 225);
						menuText[1] = getString(2, 226);
					}
					playDialog = true;
				}
			} else {
				setTextMode(false, false);
				menuText[0] = getString(2, 227);
				nextScene = 8;
				dialogFallback = 13;
			}

			changeScene(5);
			return;
		} else if (targetState == 1) {
			gameMode2 = 6;
			setGameState(1);
			switchScene(7, 0);
			firstEntry = true;
			playMode = 2;
			return;
		} else if (targetState == 7) {
			gameMode2 = 6;
			setGameState(2);
			switchScene(7, 0);
			playMode = 3;
			return;
		} else if (targetState == 11) {
			menuText = new String[1];
			String strings[] = new String[1];
			strings[0] = getString(2, 207 + combo2);
			menuText[0] = formatMessage(getString(2, 200), strings);
			nextScene = 12;
			dialogFallback = -1;
			setTextMode(true, false);
			changeScene(5);
			return;
		} else if (targetState == 12) {
			menuText = new String[1];
			menuText[0] = getString(2, 201 + combo2);
			nextScene = 8;
			dialogFallback = -1;
			setTextMode(false, false);
			changeScene(5);
			return;
		} else if (targetState == 4) {
			return;
		} else if (targetState == 2) {
			menuText = new String[1];
			menuText[0] = getString(2, 186);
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
		backdropLayer.paintSpriteModules(graphics, 0, 180, 320, 0, 0, 0);
	}

	private static void resetSelection() {
		buttonIndex = 0;
		combo2 = 0;
		drawPagedMenu = 0;
		difficulty2 = 0;
		lifeCount = 1;
	}

	private static void resetStageSelection() {
		drawPagedMenu = 0;
		difficulty2 = 0;
	}

	private static void tickTitle() throws Exception {
		// animDelay 0 marks the first tick in this scene and runs the one-time reset.
		if (animDelay == 0) {
			resetSelection();
			helpTextSprite.setAnimation(0, true);
			animDelay++;
		}

		// Both directions toggle between the two title buttons, 0 and 1.
		if (wasPressed(4112)) {
			buttonIndex += 1;
			buttonIndex %= 2;
		} else if (wasPressed(8256)) {
			buttonIndex += 1;
			buttonIndex %= 2;
		} else if (wasPressed(49184)) {
			saveSection(4);
			if (assetsLoaded) {
				// Saved progress with hardMode shows a two-page prompt whose back key leads to
				// scene 2 instead of 1.
				if (hardMode) {
					menuText = new String[2];
					String string[] = new String[1];
					string[0] = getString(2, 236 + buttonIndex);
					menuText[0] = formatMessage(getString(2, 184), string);
					menuText[1] = getString(2, 185);

					nextScene = 1;
					dialogFallback = 2;
					setTextMode(true, false);
					changeScene(5);
					return;
				}

			}

			menuText = new String[1];
			String string[] = new String[1];
			string[0] = getString(2, 236 + buttonIndex);
			menuText[0] = formatMessage(getString(2, 184), string);
			dialogFallback = -1;
			nextScene = 2;
			setTextMode(true, false);




			changeScene(5);
			return;
		}

		if (wasPressed(65536)) {
			changeState(6, 0, popScroll());
		}
	}

	private static void drawTitle() throws Exception {
		drawBackdrop();

		fullscreen = false;
		resetButtonCount();
		setButton(0, 0, 0, 233, 111, 270);
		setButton(1, 1, 249, 233, 249, 270);
		// A touch selection overrides the key-driven buttonIndex once per input.
		if (hasFocus() && inputPending) {
			buttonIndex = getSelectedId();
			inputPending = false;
		}

		// The selected button is drawn with palette 1 and module 1, the other with palette 0 and
		// module 0.
		if (buttonIndex == 0) {


			backgroundLayers[1].setPaletteIndex(1);
			backgroundLayers[1].paintSpriteModules(graphics, 1, 360, 320, 0, 0, 0);
			backgroundLayers[0].setPaletteIndex(0);
			backgroundLayers[0].paintSpriteModules(graphics, 0, 0, 320, 0, 0, 0);
		} else {


			backgroundLayers[0].setPaletteIndex(1);
			backgroundLayers[0].paintSpriteModules(graphics, 1, 0, 320, 0, 0, 0);
			backgroundLayers[1].setPaletteIndex(0);
			backgroundLayers[1].paintSpriteModules(graphics, 0, 360, 320, 0, 0, 0);
		}

		hudSprite.paintSpriteModules(graphics, 0, 180, 320, 0, 0, 0);


		helpBackLayer.paintSpriteModules(graphics, 0, 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(graphics, 1, 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(graphics, 13, 180, 320, 0, 0, 0);

		drawText(fontLarge, 0, getString(2, 238), 120, 9 * 5 + 10, 3);


		drawSoftKeyLabels(1, 2);

		if (fullscreen) {
			addKey(-5, 38, 37, 111, 270);
		}
		addKey(-5, 55, 349, 125, 22);
	}

	private static void updateLevelCursor() {
		moving = false;
		helpSprite.setAnimation(0 + combo2, true);
		// The hint animation is 2 on the first stage, 1 on the last and 3 in between. With
		// lifeCount 1, stage 0 counts as the first.
		if (combo2 == 0) {
			helpTextSprite.setAnimation(2, true);
		} else if (combo2 == (lifeCount - 1)) {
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
			lifeCount = 6;
		}

		if (pendingDialog) {
			menuText = new String[1];
			menuText[0] = getString(2, 187 + combo2);
			nextScene = 4;
			dialogFallback = -1;
			pendingDialog = false;
			setTextMode(true, true);
			changeScene(5);
			dialogActive = true;
			return;
		}

		// Input is ignored while the move animation plays. The cursor animation is rebuilt once it
		// finishes.
		if (moving && helpSprite.finished) {
			moving = false;
			updateLevelCursor();
		}

		if (!moving) {
			if (hasFocus() && inputPending) {
				combo2 = getSelectedId();
				moving = false;
				helpSprite.setAnimation(0 + combo2, true);
				updateLevelCursor();
				inputPending = false;
			}

			if (wasPressed(4112) && combo2 > 0) {
				moving = true;
				// Move animations: leftward from stage n is 11 + (n - 1) and rightward is 6 + n.
				// For example, n = 3 gives 13 left and 9 right.
				helpSprite.setAnimation(0 + 5 + 6 + (combo2 - 1), false);
				combo2--;
			}

			if (wasPressed(8256) && combo2 < (lifeCount - 1)) {
				moving = true;
				helpSprite.setAnimation(0 + 5 + 1 + combo2, false);
				combo2++;
			}

			if (wasPressed(49184)) {
				loadStageAssets();
				resetStageSelection();

				// combo2 is captured around loadSaveSlot and written back so the chosen stage is
				// kept whatever the load sets.
				int lastStage = combo2;
				if (combo2 == (lifeCount - 1)) {
					loadSaveSlot(4);
				}
				combo2 = lastStage;
				saveSection(4);
				changeScene(10);
			}
		}

		if (wasPressed(65536)) {
			saveSection(4);
			changeState(6, 0, 0);
		}
	}

	private static void drawLevelMap() throws Exception {
		drawBackdrop();

		int horizontal = 0, vertical = 0;

		resetButtonCount();

		for (int i = 0; i < lifeCount; i++) {
			int x = mapLayer.getCellX(i, 0);
			int y = mapLayer.getCellY(i, 0);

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

		for (int i = 0; i < lifeCount; i++) {
			// When idle the selected stage is drawn by helpSprite, so its static module is
			// skipped.
			if (!moving && i == combo2) {
				continue;
			}
			mapLayer.paintSpriteModules(graphics, 0 + i, 180, 320, 0, 0, 0);
		}

		if (!moving) {
			helpSprite.drawAt(180, 320, 0, true);
		}
	}

	private static void drawLevelSelect() throws Exception {
		drawLevelMap();

		if ((combo2 != 0 || lifeCount != 1) && moving) {
			helpSprite.drawAt(180, 320, 0, true);
		}


		helpBackLayer.paintSpriteModules(graphics, 0, 180, 320, 0, 0, 0);
		hudSprite.paintSpriteModules(graphics, 0, 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(graphics, 3 + (combo2 % 2), 180, 320, 0, 0, 0);
		helpBackLayer.paintSpriteModules(graphics, 14, 180, 320, 0, 0, 0);
		drawText(fontLarge, 0, getString(2, 235), 120, 9 * 5 + 10, 3);
		drawText(fontLarge, 0, getString(2, 229 + combo2), 180, 574, 3);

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
			if (combo2 < (lifeCount - 1)) {
				changeScene(6);
			} else {
				menuText = new String[1];
				menuText[0] = getString(2, 214 + combo2);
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
			mapLayer.paintSpriteModules(graphics, 0 + combo2, 180, 320, 0, 0, 0);
			background2.paintSprite(graphics, 0 + 20 * 2, 180, 320, 0);
		}
		background2.paintSprite(graphics, 0 + 14 * 2, 180, 320, 0);
		drawText(fontLarge, 0, getString(2, 229 + combo2), 118, 55, 16 | 1);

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
			drawText(bodyFont, 0, getString(2, 207 + combo2), 18, 135, 20);

			drawText(bodyFont, 0, getString(2, 229 + combo2), 18, 149, 20);

			drawText(bodyFont, 0, getString(2, 25), 18, 163, 20);



			helpBackLayer.paintSpriteModules(graphics, 0 + 16 + combo2, 180, 320, 0, 0, 0);

			drawSoftKeyLabels(-1, 2);

			addKey(-5, 0, 0, 360, 640);

			// blink the prompt once per two seconds
			if (System.currentTimeMillis() % 2000L > 1000L) {
				drawText(fontLarge, 1, getString(1, 60), 180, 20, 3);
			}
		}
	}

	private static boolean isLastText() {
		// This is also true for a one-element or empty menuText.
		if (style >= menuText.length - 1) {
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
				style++;
				statusText = menuText[style];
				initScreen(0);
			} else {
				// Scene 8 bypasses changeScene and starts scene 7 directly, with gameMode2 4 and
				// HUD set 9.
				if (nextScene == 8) {
					difficulty = 0;
					gameMode2 = 4;
					switchScene(7, 0);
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
		if (dialogActive) {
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
		paintMenu(0);
		short[] s = glyphMeasurer.wrapText(statusText, wrapWidth);
		// The soft keys switch only on the last message, and only once the current 5-line page
		// reaches the wrapped line count in s[0].
		if (isLastText() && !pendingPause && (scrollLine + 1) * 5 >= s[0]) {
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
		// The stage type from the same four-entry block chooses gameMode2, difficulty and the
		// scene. Types outside 1 to 9 change nothing.
		switch (colorTable[combo2 * 4 + difficulty2 * 2]) {
		case 1:
			gameMode2 = 0;
			difficulty = 0;
			switchScene(7, 0);
			break;

		case 2:
			gameMode2 = 0;
			difficulty = 1;
			switchScene(7, 0);
			break;

		case 3:
			gameMode2 = 0;
			difficulty = 4;
			switchScene(7, 0);
			break;

		case 4:
			gameMode2 = 5;
			difficulty = 0;
			switchScene(7, 0);
			break;

		case 5:
			gameMode2 = 5;
			difficulty = 1;
			switchScene(7, 0);
			break;

		case 6:
			gameMode2 = 3;
			difficulty = 0;
			switchScene(7, 0);
			break;

		case 7:
			difficulty = 0;
			gameMode2 = 7;
			switchScene(22, 0);
			break;

		case 8:
			difficulty = 1;
			gameMode2 = 7;
			switchScene(22, 0);
			break;

		case 9:
			// Type 9 takes its difficulty from the paired count entry: 3 gives 0 and any other
			// value gives 1.
			if (colorTable[combo2 * 4 + difficulty2 * 2 + 1] == 3) {
				difficulty = 0;
			} else {
				difficulty = 1;
			}
			inGame = true;
			gameMode2 = 8;
			switchScene(22, 0);
		}

	}

}
