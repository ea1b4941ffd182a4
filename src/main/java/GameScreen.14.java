import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements Runnable {
    public static Graphics screenGraphics = null;
    static int mode;
    static long lastFrameTime;
    static boolean paused;
    static int tickCount;
    static final int[] transitionTable = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    static final int layoutTop = ((GameScreen) null).layoutBase + 40;
    static final int scaledUnit = 1 * Sprite.scaleFactor;
    static int graphReveal;
    public static int[][] scoreTable;
    private static GameScreen instance;
    static int frameCounter;
    private static int saveCounter;
    static Random random;
    static Sprite titleSprite;
    static AnimationPlayer cursorWidget;
    static Sprite background;
    static Sprite background2;
    static Sprite boardLayer;
    static Sprite spinnerSprite;
    static Sprite overlaySprite;
    static AnimationPlayer boardCursor;
    static int optionIndex;
    static boolean hasSaved;
    static int menuIndex;
    static int menuCount;
    static int menuTop;
    static int menuScroll;
    static int scrollOffset;
    static int[] actionTable;
    static int keyCode;
    static boolean altLabels;
    static int waitTicks;
    static boolean menuDrawn;
    static int cursorRow;
    static int cursorColumn;
    static int selectedCell;
    static int selectedDigit;
    static Stack sceneStack;
    static int[] bestTimes;
    public static boolean keysLocked;
    static Sprite iconSprite;
    static int difficulty;
    static Sprite frameSprite;
    static int sceneTicks;
    static boolean hasText;
    static int nameLength;
    static int messageLength;
    static String messageText;
    static int puzzleIndex;
    static int coins;
    static int loadBackdropLayer;
    static int dialogState;
    static boolean hardMode;
    static int lifeCount;
    static boolean bonus2;
    static int buttonIndex;
    static int combo2;
    static int levelStart;
    static int levelEnd;
    static int bonusCount;
    static int difficulty2;
    static int rowHighlight;
    static int columnHighlight;
    static int boxHighlight;
    static int highlightTimer;
    static int shakeTimer;
    static int touchColumn;
    static int touchRow;
    static int[] cellHints;
    static int[] cellAnswers;
    public static Board board;
    static int gameMode2;
    static String statusText;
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
    static int pageIndex;
    static int pageCount;
    static int pageScroll;
    static int flagMask;
    static int[] levelStats;
    static int comboCount;
    static int colsDone;
    static int boxesDone;
    static int expertScore;
    static int[] modeStats;
    static int[] solvedCounts;
    static int streakCount;
    static int bestScore3;
    static int bestStreak;
    static int exitCode;
    static int lastHitX;
    static int cursorFrame;
    static int medalF;
    static int medalG;
    static int ticksInState;
    static int fadeLevel;
    static int rowTopSpeed;
    static int rowBottomSpeed;
    static int slideOffset;
    static boolean isLandscape;
    public static Sprite font;
    public static Sprite numberFont;
    public static Sprite dialogFont;
    public static Sprite bodyFont;
    static Sprite menuFont;
    static byte[] charMap;
    static int backScreen;
    static int loadTarget;
    static int nextScene;
    static int helpPage;
    static int helpOrigin;
    static boolean firstFrame;
    static boolean refreshScreen;
    static int screenMode;
    private static RecordStore recordStore;
    static int saveSlot;

    private static void drawScrollingBoard() throws Exception {
        background.paintSprite(screenGraphics, 0, 180, 320, 0);
        int boardHeight = 540;
        int startY = 0;
        if( isLandscape )
            startY = -boardHeight - slideOffset;
        else
            startY = boardHeight - slideOffset;
        // Each row starts from scrollOffset 0 with its own scoreTable entry.
        scrollOffset = 0;
        actionTable = scoreTable[lastHitX];
        drawMenuItems(medalF, medalG,
                1, lastHitX, rowTopSpeed, -startY);
        scrollOffset = 0;
        actionTable = scoreTable[cursorFrame];
        drawMenuItems(ticksInState, fadeLevel,
                1, cursorFrame, rowBottomSpeed, slideOffset);
    }
    private static void loadResources() throws Exception {
        // font doubles as the loaded flag, so the loading below runs only once.
        if(font != null)
            return;
        font = new Sprite();
        numberFont = new Sprite();
        dialogFont = new Sprite();
        menuFont = new Sprite();
        bodyFont = new Sprite();
        boardLayer = new Sprite();
        spinnerSprite = new Sprite();
        loadResource("/2");
        charMap =(byte [])readObjectEntry(0);
        font.load(readEntry(1), 0);
        numberFont.load(readEntry(2), 0);
        menuFont.load(readEntry(4), 0);
        bodyFont.load(readEntry(5), 0);
        boardLayer.load(readEntry(12), 0);
        spinnerSprite.load(readEntry(13), 0);
        // All entries are read from "/2" before the stream closes. Image caching comes after that.
        closeStream();
        spinnerSprite.cacheImages(0, 0, -1, -1);
        spinnerSprite.releaseCache();
        boardCursor = new AnimationPlayer(spinnerSprite);
        boardLayer.cacheImages(0, 0, -1, -1);
        boardLayer.releaseCache();
        new AnimationPlayer(boardLayer);
        font.setCharMap(charMap);
        numberFont.setCharMap(charMap);
        menuFont.setCharMap(charMap);
        for(int i = 0; i < font.paletteCount; i++)
            font.cacheImages(i, 0, -1, -1);
        for(int i = 0; i < numberFont.paletteCount; i++)
            numberFont.cacheImages(i, 0, -1, -1);
        menuFont.cacheImages(0, 0, -1, -1);
        font.releaseCache();
        numberFont.releaseCache();
        menuFont.releaseCache();
        bodyFont.cacheImages(0, 0, -1, -1);
        bodyFont.releaseCache();
        Sprite.maxLineWidth = 180;
        Sprite.maxLineWidth = 180;
        // dialogFont becomes the same object as numberFont, replacing the Sprite created above.
        dialogFont = numberFont;
    }
    // A leading "\1" selects palette 1; a leading "\n" draws nothing.
    private static void drawText(Sprite target, int i, String s, int j, int k, int l) {
        if(s == null)
            return;
        // The markers are a backslash followed by a letter, two characters long, not control
        // characters.
        if(s.startsWith("\\n"))
            return;
        if(s.startsWith("\\1")) {
            target.setPaletteIndex(1);
            s = s.substring(2);
        } else {
            target.setPaletteIndex(i);
        }
        target.drawText(screenGraphics, s, j, k, l);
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
        if(hasText) {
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
        hasText = true;
        // Starting from zero characters so drawHighScoreTable reveals the message from its start.
        nameLength = 0;
        messageText = getString(2, i);
        messageLength = messageText.length();
        statusText = messageText;
        initScreen(3);
    }
    private static void drawGameScreen3() {
        resetButtonCount();
        if(background != null)
            background.paintSprite(screenGraphics, 0, 180, 320, 0);
        else {
            screenGraphics.setColor(0xFCF5CC);
            screenGraphics.fillRect(0, 0, 360, 640);
            screenGraphics.setColor(0x000000);
        }
        // Once loading reaches 100 in these modes, only the blinking prompt is drawn.
        if((mode == 22) || (mode == 7)) {
            if(loadTarget >= 100) {
                if(isBlinkOn())
                    drawText(font, 1, getString(1, 60), 180, 600, 3);
                return;
            }
        }
        if(backScreen == 6) {
            return;
        }
        boardCursor.drawAt(180, 320, 0, true);
        boardLayer.paintSprite(screenGraphics, 0, 180, 320, 0);
        int sx = boardLayer.getCellX(1, 0);
        int sy = boardLayer.getCellY(1, 0);
        // Progress bar width follows the loading percentage.
        int w = (boardLayer.getModuleWidth(1) * loadTarget) / 100;
        int h = boardLayer.getModuleHeight(1);
        screenGraphics.setClip(180 + sx, 320 + sy, w, h);
        boardLayer.paintSprite(screenGraphics, 1, 180, 320, 0);
        // Restores the full 360 by 640 clip so later drawing is not cut to the bar.
        screenGraphics.setClip(0, 0, 360, 640);
        initKeys(150);
        // The whole screen acts as key 53, so a tap anywhere counts as that key.
        addKey(53, 0, 0, 360, 640);
    }
    private static void beginLoading(int scene, int backScene) {
        backScreen = backScene;
        nextScene = scene;
        setScene(scene);
        // Restarts the progress bar from empty.
        loadTarget = 0;
        boardCursor.setAnimation(0, false);
    }
    private static void drawHistoryGraph() throws Exception {
        if(cellHints[0] != -1 && cellAnswers[0] != -1) {
            // Up to 21 entries are plotted. count stops at the first index where both series are
            // -1.
            int count = 21;
            int baseY = mode == 20 ? 285 : 362;
            for(int i = 0; i < 21; i++) {
                if(cellHints[i] == -1 && cellAnswers[i] == -1) {
                    count = i;
                    break;
                }
            }
            // Reveal the graph a little more each frame.
            graphReveal = graphReveal + 1 > (count + 1) * 20 ? graphReveal : graphReveal + 1;
            setClipRect(41, 0, graphReveal, 640);
            int column = 0;
            // Index count - 1 is drawn at the left and index 0 at the right. Each step of value
            // moves the point 23 pixels up from baseY.
            for(int i = count - 1; i >= 0; i--) {
                if(i > 0) {
                    setDrawColor(16711680);
                    screenGraphics.drawLine(42 + column * 20, baseY - cellHints[i] * 23, 42 + (column + 1) * 20, baseY - cellHints[i - 1] * 23);
                    setDrawColor(2675446);
                    screenGraphics.drawLine(42 + column * 20, baseY - cellAnswers[i] * 23, 42 + (column + 1) * 20, baseY - cellAnswers[i - 1] * 23);
                    // Where both series match at both ends of a segment, the segment is redrawn in
                    // a third colour.
                    if(cellHints[i] == cellAnswers[i] && cellHints[i - 1] == cellAnswers[i - 1]) {
                        setDrawColor(12189951);
                        screenGraphics.drawLine(42 + column * 20, baseY - cellHints[i] * 23, 42 + (column + 1) * 20, baseY - cellHints[i - 1] * 23);
                    }
                }
                column++;
            }
            column = 0;
            for(int i = count - 1; i >= 0; i--) {
                setDrawColor(16777215);
                screenGraphics.drawRect(42 + column * 20 - 1, baseY - cellHints[i] * 23 - 2, 6, 8);
                screenGraphics.drawRect(42 + column * 20 - 1, baseY - cellAnswers[i] * 23 - 2, 6, 8);
                column++;
            }
            setClipRect(0, 0, 360, 640);
        }
    }
    private static boolean isHelpIndexPage() {
        if(helpPage == 0)
            return true;
        return false;
    }
    private static boolean isHelpDetailPage() {
        if(helpPage == 1)
            return true;
        return false;
    }
    private static void checkBoardTap() {
        // Both the tap position inside the board and the key are required.
        if(board.isInside(touchColumn, touchRow) && isKeyPressed(16416))
            queueScene(18);
    }
    private static void processMenuInput() throws Exception {
        if(isKeyPressed(49184)) {
            if(helpOrigin == 16)
                changeScene(16, 21, previousScene());
            else
                changeSceneAt(6, 2, previousScene(), 160, 582);
        }
        helpPage = 0;
    }
    private static void drawMainMenu() throws Exception {
        if(background == null) {
            if(gameMode2 != 7 && gameMode2 != 8) {
                drawBoardBackground();
                drawBoard(board);
            } else if(gameMode2 == 7) {
                paintFrame();
            } else {
                drawDealScreen();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 595, 360, 640);
        } else {
            background.paintSprite(screenGraphics, 0, 180, 320, 0);
        }
        background2.paintSprite(screenGraphics, 23, 180, 320, 0);
        background2.paintSprite(screenGraphics, 59, 180, 320, 0);
        // The title string is 202 + helpPage. The index page lists strings 204 to 209, 18 pixels
        // apart starting at y 270. A detail page shows string 204 + helpPage.
        drawText(font, 0, getString(1, 202 + helpPage), 180, 10, 17);
        if(helpPage == 0) {
            int offsetY = -50;
            for(int i = 0; i < 6; i++) {
                drawText(numberFont, 0, getString(1, 204 + i), 180, 320 + offsetY, 3);
                offsetY += 18;
            }
        } else {
            drawText(numberFont, 0, getString(1, 204 + helpPage), 180, 320, 3);
        }
        drawSoftKeys(1, -1);
        resetButtonCount();
        menuDrawn = true;
    }
    private static void setScene(int vAllowDisconnected) {
        mode = vAllowDisconnected;
        refreshScreen = true;
        screenMode = 0;
        firstFrame = true;
        sceneTicks = 0;
        clearStatusFlags();
        // 540 equals boardHeight in drawScrollingBoard, so on entering a scene startY is 0 in both
        // orientations: 540 - 540 in portrait, and -540 - (-540) in landscape.
        slideOffset = isLandscape ? -540 : 540;
        if(instance != null && ((Displayable) (instance)).getWidth() > ((Displayable) (instance)).getHeight())
            return;
    }

    private void updateScene() throws Exception {
        switch(mode) {

        case 0:
            setScene(11);
            // falls through to the loading scene
        case 11:
            updateLoading();
            if(!refreshScreen && screenMode == 1)
                drawTitleBackground();
            break;
        case 1:
            startMenu();
            break;
        case 2:
            handleMenuInput2();
            if(!refreshScreen)
                drawMenu2();
            break;
        case 5:
            advanceScene();
            drawGameScreen3();
            break;
        case 6:
            updateState();
            if(!refreshScreen)
                drawState();
            break;
        case 7:
            updatePuzzle();
            drawGameScreen3();
            break;
        case 8:
            handleGameInput();
            if(!refreshScreen)
                drawScene(true);
            break;
        case 10:
            advanceAnimTick();
            if(!refreshScreen)
                drawHud();
            break;
        case 12:
            updateCountdown();
            if(!refreshScreen)
                drawCountdown();
            break;
        case 13:
            handleOptionsInput2();
            break;

        case 15:
            tickScene();
            if(!refreshScreen)
                drawTickScene();
            break;
        case 16:
            handleInput();
            if(!refreshScreen)
                updateScrollView();
            break;
        case 17:
            updateLevelSelect();
            if(!refreshScreen)
                drawGameScreen();
            break;
        case 18:
            updateBonusRound();
            if(!refreshScreen)
                drawPagedMenu();
            break;
        case 19:
            handleBack();
            if(!refreshScreen)
                showTitleScreen();
            break;
        case 20:
            // The backdrop is dropped once on entering this mode. Later drawing then sees
            // background as null and paints the board instead.
            if(background != null) {
                background = null;
                System.gc();
            }
            dispatchCommand();
            if(!refreshScreen)
                drawCurrentScreen();
            break;
        case 22:
            advanceState();
            drawGameScreen3();
            break;
        case 23:
            // Any gameMode2 other than 7 or 8 updates and draws nothing here.
            if(gameMode2 == 7) {
                updateGame();
                if(!refreshScreen)
                    paintFrame();
            } else
            if(gameMode2 == 8) {
                updateDeal();
                if(!refreshScreen)
                    drawDealScreen();
            }
            break;
        case 24:
            handleFireKey();
            if(!refreshScreen)
                queueEndAction();
            break;
        case 25:
            drawSummary();
            drawGameScreen3();
            break;
        case 27:
            updateFade();
            if(!refreshScreen)
                drawScrollingBoard();
            break;
        case 28:
            handleMenuInput();
            if(!refreshScreen)
                drawMenu();
            break;
        case 29:
            updateScore();
            drawGameScreen3();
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
    // Maps pressed keys to option menu commands.
    private static void handleOptionsInput2() throws Exception {
        int command = 0;
        // The first matching key wins, so this order sets priority. Two different keys both give
        // 25.
        if(isKeyPressed(1028))
            command = 21;
        else if(isKeyPressed(2304))
            command = 32;
        else if(isKeyPressed(4112))
            command = 23;
        else if(isKeyPressed(8256))
            command = 24;
        else if(isKeyPressed(16416))
            command = 25;
        else if(isKeyPressed(32768))
            command = 25;
        else if(isKeyPressed(65536))
            command = 26;
        else if(isKeyPressed(524288))
            command = 0;
        boolean closed = OptionsMenu.handleKey(command);
        OptionsMenu.paint(screenGraphics);
        // Returns to mode 6 only after the options menu reports it has closed.
        if(closed)
            changeScene(6, 0, previousScene());
    }
    private static void closeRecordStoreSafely() {
        if(recordStore == null)
            return;
        try {
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
        recordStore = null;
    }
    private static void openStore(String s) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(s, true);
    }
    private static byte[] loadRecordBytes(String s) {
        byte abyte0[] = null;
        try {
            // Only record 1 is used. Null means the store is empty or could not be read.
            openStore(s);
            if(recordStore.getNumRecords() > 0)
                abyte0 = recordStore.getRecord(1);
        }
        catch(RecordStoreException recordstoreexception) {
            abyte0 = null;
        }
        // The store is closed on both the success and the failure path.
        closeRecordStoreSafely();
        return abyte0;
    }
    private static void saveRecordBytes(String s, byte abyte0[]) {
        try {
            openStore(s);
            // The first save adds record 1, and later saves overwrite it.
            if(recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, abyte0, 0, abyte0.length);
            else
                recordStore.addRecord(abyte0, 0, abyte0.length);
        }
        catch(RecordStoreException recordstoreexception) { }
        closeRecordStoreSafely();
    }
    private static void saveGameSettings(byte abyte0[]) {
        try {
            RecordStore recordstore1;
            if((recordstore1 = RecordStore.openRecordStore("gameset", true)) != null) {
                if(recordstore1.getNumRecords() > 0)
                    recordstore1.setRecord(1, abyte0, 0, abyte0.length);
                else
                    recordstore1.addRecord(abyte0, 0, abyte0.length);
                recordstore1.closeRecordStore();
            }
        }
        catch(Exception exception) { }
    }
    /**
     * Reads into the caller's buffer and returns that same array. It returns null when nothing is
     * stored or any exception occurs, for example when the buffer is too small for the record.
     */
    private static byte[] loadGameSettings(byte abyte0[]) {
        try {
            RecordStore recordstore1;
            if((recordstore1 = RecordStore.openRecordStore("gameset", true)) == null)
                return null;
            if(recordstore1.getNumRecords() > 0) {
                recordstore1.getRecord(1, abyte0, 0);
                recordstore1.closeRecordStore();
                return abyte0;
            } else {
                recordstore1.closeRecordStore();
                return null;
            }
        }
        catch(Exception exception) {
            return null;
        }
    }
    // Writes a big-endian int and returns the next offset.
    private static int writeInt(byte abyte0[], int i, int j) {
        // The cast to byte keeps only the low 8 bits, so the sign-filling right shift of a
        // negative value does no harm. Example: 384 gives 00 00 01 80.
        abyte0[j] = (byte) ((i & 0xff000000) >> 24);
        abyte0[j + 1] = (byte) ((i & 0xff0000) >> 16);
        abyte0[j + 2] = (byte) ((i & 0xff00) >> 8);
        abyte0[j + 3] = (byte) (i & 0xff);
        return j + 4;
    }
    private static int readInt(byte abyte0[], int i) {
        // Java bytes are signed, so each shifted byte is masked to drop sign extension. Example:
        // the bytes 00 00 01 80 give 384; without the last mask, 0x80 would turn into -128 and set
        // every high bit.
        return abyte0[i] << 24 & 0xff000000 | abyte0[i + 1] << 16 & 0xff0000 | abyte0[i + 2] << 8 & 0xff00 | abyte0[i + 3] & 0xff;
    }
    // Fills one section of the save buffer; section 5 writes sections 1 to 3.
    private static void writeSaveState(byte[] data, int state) {
        int pos = 0;
        data[0] = (byte)(altLabels ? 1 : 0);
        data[1] = (byte)(assetsLoaded ? 1 : 0);
        data[2] = (byte)(bonus2 ? 1 : 0);
        data[3] = (byte)(hardMode ? 1 : 0);
        data[4] = (byte)(buttonIndex);
        switch(state) {
            case 1:
            {
                // This part is 212 bytes plus 4 per entry of levelStats and modeStats. It must end
                // before offset 245, so those two arrays may hold at most 8 entries together (5 +
                // 212 - 5 + 32 = 244).
                pos = 5;
                pos = writeInt(data, (int)(elapsedMillis / 1000), pos);
                pos =  writeInt(data, combo3, pos);
                pos =  writeInt(data, fontOffset, pos);
                for (int i = 0; i < 15; i++) {
                    pos =  writeInt(data, solvedCounts[i], pos);
                }
                for (int i = 0; i < levelStats.length; i++) {
                    pos =  writeInt(data, levelStats[i], pos);
                }
                pos =  writeInt(data, comboCount, pos);
                pos =  writeInt(data, colsDone, pos);
                pos =  writeInt(data, boxesDone, pos);
                pos =  writeInt(data, expertScore, pos);
                for (int i = 0; i < modeStats.length; i++) {
                    pos =  writeInt(data, modeStats[i], pos);
                }
                for (int i = 0; i < 15; i++) {
                    pos =  writeInt(data, bestTimes[i], pos);
                }
                pos =  writeInt(data, loadBackdropLayer, pos);
                pos =  writeInt(data, dialogState, pos);
                for (int i = 0; i < 21; i++) {
                    // Only the low 8 bits are stored, so -1, the end marker used by
                    // drawHistoryGraph, becomes 0xFF.
                    data[pos++] = (byte)(cellHints[i]);
                }
                for (int i = 0; i < 21; i++) {
                    data[pos++] = (byte)(cellAnswers[i]);
                }
                pos =  writeInt(data, bestScore3, pos);
                // The byte right after exitCode holds the hasSaved flag.
                data[pos =  writeInt(data, exitCode, pos)] = (byte)(hasSaved ? 1: 0);
            }
            break;
            case 2:
            {
                // This part takes 3 bytes, then 81 cells × 4 bytes, 81 note sets × 4 bytes, and 5
                // ints: 3 + 324 + 324 + 20 = 671. So it ends exactly at 916.
                pos = 245;
                // Saving also updates completed as a side effect.
                completed = !board.hasEmptyCells();
                data[pos] = (byte)(completed ? 1 : 0);
                pos ++;
                data[pos] = (byte)(board.selectedNumber);
                pos ++;
                data[pos] = (byte)(difficulty);
                pos++;
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        data[pos] = (byte)(board.values[i][j]);
                        pos++;
                        data[pos] = (byte)(board.solution[i][j]);
                        pos++;
                        data[pos] = (byte)(board.fixedCells[i][j]);
                        pos++;
                        data[pos] = (byte)(board.cellStates[i][j]);
                        pos++;
                    }
                }
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        data[pos] = (byte)(board.notes[i][j][0]);
                        pos++;
                        data[pos] = (byte)(board.notes[i][j][1]);
                        pos++;
                        data[pos] = (byte)(board.notes[i][j][2]);
                        pos++;
                        data[pos] = (byte)(board.notes[i][j][3]);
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
                    data[pos] = (byte)(enabledItems[i]);
                    pos++;
                    for (int j = 0; j < 162; j++) {
                        data[pos] = (byte)(levelData[i][j]);
                        pos++;
                    }
                }
            }
            break;
            case 4:
            {
                // Byte 1731 marks that the extended part is present. Case 5 never writes part 4;
                // it must be requested on its own.
                data[1731] = (byte)(1);
                extendedLayout = true;
                // combo2, bonusCount and difficulty2 are written only when combo2 equals lifeCount
                // - 1. Otherwise bytes 1732 to 1734 keep whatever the buffer already held.
                if (combo2 == lifeCount - 1) {
                    data[1732] = (byte)(combo2);
                    data[1733] = (byte)(bonusCount);
                    data[1734] = (byte)(difficulty2);
                }
                data[1735] = (byte)(lifeCount);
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
}
