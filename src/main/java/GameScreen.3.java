import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    public static javax.microedition.lcdui.Graphics   graphics = null;

    static long pauseDuration;
    static boolean running;
    private long gestureTime;
    static int counter;
    /**
     * Tables hold groups of three ints: the first group is the title, each later group is one item
     * whose first value is the string id and whose third value picks the row style.
     */
    static final int[] frameTableA = { -1, 7, -1, 12, 2, -1, 16, 2, -1 };
    static final int[] frameTableB = { -1, 7, -1, 12, 2, -1, 16, 2, -1 };
    static final int[] frameTableC = { -1, 7, -1, 8, 2, -1, 4, 2, -1, 17, 2, -1, 11, 2, -1 };
    /**
     * One unit equals Sprite.scale pixels.
     */
    static final int unitSize = 1 * Sprite.scale;
    public static int[][] scoreTable;
    private static GameScreen instance;
    private static int lastKeyMask;
    static Random random;
    static Sprite background;
    static Sprite layer2;
    static Sprite panel;
    static Sprite highlightSprite;
    static Sprite bigNumbers;
    static Sprite buttonSprite;
    static AnimationPlayer cursorMenu;
    static AnimationPlayer btnOptions;
    static AnimationPlayer bottomButton;
    static int lastKeyState;
    static int hintCount2;
    static int mode;
    static int scrollOffset;
    static int[] actionTable;
    static int cursorX;
    static int cursorY;
    static int boardY;
    static int timer;
    static boolean panelVisible;
    static boolean focusChanged;
    static int animFrame;
    static int mistakes;
    static int animationStep;
    static int bonus;

    static int badgeY;
    static int badgeIndex;

    static final int[][] levelCounts;
    static int[] levelIndex;
    static boolean cheatActive;
    static int[] bitMasks;
    static int hintCount;
    static int lifeCount;
    static int gameMode2;
    static byte[] enabledItems;
    static boolean extendedLayout;
    static boolean assetsLoaded;

    static int auxValue;
    static int infoY;
    static int cursorMode;
    public static Sprite fontLarge;
    public static Sprite bodyFont;
    static int pressedButton;
    public static boolean pointerDown;

    private static void enterState(final int newMode, final int startIndex, final int newCursorX, final int newCursorY) {
        mode = newMode;
        // Mode 22 keeps whichever actionTable the previous state left in place.
        if (mode != 22) {
            actionTable = GameScreen.scoreTable[newMode];
        }
        // Later checks overwrite earlier ones, so for mode 21 outside a menu screen frameTableB
        // wins regardless of gameMode2.
        if (mode == 5 && !isMenuScreen()) {
            actionTable = GameScreen.frameTableC;
        }
        if (mode == 21 && (gameMode2 == 4 || gameMode2 == 5 || gameMode2 == 6 || gameMode2 == 3)) {
            if (gameMode2 == 5) {
                actionTable = GameScreen.frameTableB;
            }
            else {
                actionTable = GameScreen.frameTableA;
            }
        }
        if (mode == 21 && !isMenuScreen()) {
            actionTable = GameScreen.frameTableB;
        }

        //Select label string:
        if (DeviceInfo.getDeviceType() == 2) {
            infoY = 17;
        }
        else
        if (DeviceInfo.getDeviceType() == 1) {
            infoY = 18;
        }
        else {
            infoY = 15;
        }

        // In mode 0 without extendedLayout, a start index of 0 becomes 1; every other start index
        // is kept as given.
        hintCount2 = ((mode == 0 && !GameScreen.extendedLayout && startIndex == 0) ? (startIndex + 1) : startIndex);
        scrollOffset = 0;
        cursorX = newCursorX;
        cursorY = newCursorY;
    }

    private static void resetMenuSelection() {
        panelVisible = false;
        hintCount = 0;
        if (panelVisible) {
            lifeCount = 6;
        }
        // Only bitMasks[0] is tested, so hintCount ends as 0 or 1.
        if (wasPressed(GameScreen.bitMasks[hintCount])) {
            ++hintCount;
        }
    }

    private static void updateState() throws Exception {
        switch (GameScreen.mode) {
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
        switch (GameScreen.mode) {
            case 5: {
                // Mode 5 ignores main keys until the cursor animation has finished.
                if (cursorMenu.finished) {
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
            loadResource("/3");
            final Sprite background = new Sprite();
            GameScreen.background = background;
            background.load(readEntry(10), 0);
            GameScreen.background.cacheImages(0, 0, -1, -1);
            GameScreen.background.releaseCache();
            closeStream();
            if (mode == 0) {
                // Storage or audio failures are swallowed so the first frame still draws.
                try {
                    flushStorage();

                    startTrack(0);
                }
                catch (Exception ex2) {}
            }
        }
        if (GameScreen.background != null) {
            GameScreen.background.paintSprite(GameScreen.graphics, 0, 180, 320, 0);
        }
        switch (GameScreen.mode) {
            case 14: {
                GameScreen.panel.paintSprite(GameScreen.graphics, 1, 180, 320, 0);
                break;
            }
            case 16: {
                layer2.paintSprite(GameScreen.graphics, 18, 180, 320, 0);
                highlightSprite.paintSprite(GameScreen.graphics, 10, 180, 320, 0);

                // Upper button, highlighted while pressed
                if( pressedButton == -(1) && pointerDown )
                {
                    graphics.setColor(0xFCBA48);
                }
                else {
                    graphics.setColor(0x532A03);
                }

                graphics.fillRoundRect(480 - 186 - 139, 0 + 156, 50, 25, 15, 15);

                if( pressedButton == -(1) && pointerDown )
                {
                    graphics.setColor(0xFFFFFF);
                }
                else {
                    graphics.setColor(0xC67F38);
                }
                // Drawing the outline at y 156 and 157 thickens the border by one pixel.
                graphics.drawRoundRect(480 - 186 - 139, 0 + 156, 50, 25, 15, 15);
                graphics.drawRoundRect(480 - 186 - 139, 0 + 157, 50, 25, 15, 15);

                // Lower button, highlighted while pressed
                if( pressedButton == -(2) && pointerDown )
                {
                    graphics.setColor(0xFCBA48);
                }
                else {
                    graphics.setColor(0x532A03);
                }
                graphics.fillRoundRect(480 - 186 - 139, 0 + 572, 50, 25, 15, 15);

                if( pressedButton == -(2) && pointerDown )
                {
                    graphics.setColor(0xFFFFFF);
                }
                else {
                    graphics.setColor(0xC67F38);
                }
                graphics.drawRoundRect(480 - 186 - 139, 0 + 572, 50, 25, 15, 15);
                graphics.drawRoundRect(480 - 186 - 139, 0 + 572, 50, 25, 15, 15);

                bottomButton.drawAt(180, 560 + 24, 0, true);
                btnOptions.drawAt(180, 130 + 41, 0, true);

                drawText(bodyFont, 0, getString(1, 107), 23, 105, 20);

                drawText(bodyFont, 0, (GameScreen.totalAchievementPoints() + "%"), 337, 105, 24);

                GameScreen.panelVisible = true;
                break;
            }
            case 22: {
                layer2.paintSprite(GameScreen.graphics, 18, 180, 320, 0);

                GameScreen.drawText(fontLarge, 0, getString(1, 146), 180, 17, 17);

                layer2.paintSprite(graphics, 41, 180, 320, 0);
                GameScreen.bigNumbers.paintSprite(GameScreen.graphics, 0, (180), 320, 0);

                drawText(bodyFont, 0, getString(1, 144), 20, 103, 20);
                drawText(bodyFont, 0, getString(1, 145), 465, 430, 24);

                drawText(bodyFont, 0, getString(1, 141), 88, 391, 20);
                drawText(bodyFont, 0, getString(1, 142), 88, 401, 20);
                drawText(bodyFont, 0, getString(1, 143), 88, 411, 20);

                drawSoftKeyLabels(1, 2);
                GameScreen.drawGraph();

                GameScreen.clearButtons();
                GameScreen.setTwoKeys();
                break;
            }
        }
        // Mode 22 draws its own screen and has no menu list.
        if (GameScreen.mode != 22) {
            drawMenuList(GameScreen.cursorX, GameScreen.cursorY, 1);
        }

        if (cheatActive) {
            applyColor(0xFF0000);
            fillRectangle(0, 0, 3 * 20, 30);

            drawText(GameScreen.fontLarge, 0, ("CHEAT"), 3, 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void updateScrollView() throws Exception {
        final int itemHeight = GameScreen.fontLarge.getFrameHeight(0) + 41;
        if (GameScreen.boardY != 23) {
            drawScene(false);
        }
        else if (GameScreen.gameMode2 == 7) {
            GameScreen.paintFrame();
        }
        else if (GameScreen.gameMode2 == 8) {
            GameScreen.processFrame();
        }
        GameScreen.cursorMenu.drawAt(180, 320, 0, true);
        // animFrame is 0 only on the first pass, which presets the upper button and focus;
        // afterwards it cycles 1 to 11.
        if (GameScreen.animFrame == 0) {
            GameScreen.pressedButton = -(1);
            GameScreen.focusChanged = true;

            GameScreen.animFrame += 1;
        }
        else if (GameScreen.animFrame > 10) {
            GameScreen.animFrame = 1;
        }
        else {
            GameScreen.animFrame += 1;
        }

        if (GameScreen.cursorMenu.finished)
        {
            // Center the row of items horizontally.
            int xField = (640 - (itemHeight * ((actionTable.length / 3) - 1))) / 2;

            drawMenuList(xField + 0, 640, 2);
        }
    }

    private static void drawMenuItems(int lastY, int y, int menu, int menu2, int selected, int xOffset) throws Exception {
        int itemHeight;
        Sprite gamefont;
        resetMenuButtons();
        if (menu2 == 14) {
            GameScreen.panel.paintSprite(GameScreen.graphics, 1, 180 + xOffset, 320, 0);
        }
        itemHeight = GameScreen.fontLarge.getFrameHeight(0) + 41;

        // Visible rows = (y - lastY) / itemHeight, e.g. (400 - 100) / 61 = 4 rows; this count is
        // stored in lastKeyState.
        GameScreen.lastKeyState = (y - lastY) / itemHeight;
        // Hidden soft key rows leave room for further items.
        if( menu2 == 0 )
        {
            // Items 15 and 16 are skipped when their soft key is absent, so each missing key frees
            // one row.
            if( !DeviceInfo.hasSoftKeyLeft() )
            {
                ++GameScreen.lastKeyState;
            }
            
            if( !DeviceInfo.hasSoftKeyRight() )
            {
                ++GameScreen.lastKeyState;
            }
        }

        // Menus 0 and 5 use the large font; all others use the body font.
        if( menu2 != 0 && menu2 != 5 )
        {
            gamefont = GameScreen.bodyFont;
        }
        else
        {
            gamefont = GameScreen.fontLarge;
        }
        // last is exclusive and never exceeds itemCount - 1, where itemCount = actionTable.length
        // / 3 - 1 because entry 0 holds the title.
        int last = Math.min(GameScreen.scrollOffset + GameScreen.lastKeyState, (GameScreen.actionTable.length / 3) - 1);

        // Scroll so that the selected item is visible.
        while (selected < GameScreen.scrollOffset) {
            --GameScreen.scrollOffset;
            --last;

            if( menu2 == 0 )
            {
                // In menu 0, offsets 5 and 4 are stepped over when the matching soft key exists;
                // the downward loop below checks them in reverse order so both directions skip the
                // same positions.
                if( GameScreen.scrollOffset == 5 && DeviceInfo.hasSoftKeyRight() )
                {
                    --GameScreen.scrollOffset;
                    --last;
                }

                if( GameScreen.scrollOffset == 4 && DeviceInfo.hasSoftKeyLeft() )
                {
                    --GameScreen.scrollOffset;
                    --last;
                }
            }
        }
        while (selected >= last) {
            ++GameScreen.scrollOffset;
            ++last;

            if( menu2 == 0 )
            {
                if( GameScreen.scrollOffset == 4 && DeviceInfo.hasSoftKeyLeft() )
                {
                    ++GameScreen.scrollOffset;
                    ++last;
                }

                if( GameScreen.scrollOffset == 5 && DeviceInfo.hasSoftKeyRight() )
                {
                    ++GameScreen.scrollOffset;
                    ++last;
                }
            }
        }

        if( menu2 == 0 )
        {
            // Keeps item code 5 from becoming the first visible row when it would be hidden
            // anyway.
            if( !extendedLayout && GameScreen.actionTable[3 * (GameScreen.scrollOffset + 1)] == 5 )
            {
                ++GameScreen.scrollOffset;
                    ++last;
            }
        }

            // Scrolling and skipping may push last past the final item; this clamps it back.
            if (last >= (GameScreen.actionTable.length / 3) - 1)
            {
                last = (GameScreen.actionTable.length / 3) - 1;
            }

        // Menu title
        if( GameScreen.actionTable[0] >= 0 )
        {
            if( menu2 == 16 )
            {
                drawText(fontLarge, 0, (getString(menu, GameScreen.actionTable[0])), 180 + xOffset, 17, 17);
            }
            else
            {
                if( menu2 != 14 )
                {
                    applyColor(0xA74E1B);
                    fillRoundedRect(30 + xOffset + 0, 69, 300, 28, 10, 10);
                }
                drawText(fontLarge, 1, (getString(menu, GameScreen.actionTable[0])), 180 + xOffset, 77, 17);
                // The boxed title pushes the rows down by 5 pixels.
                lastY += 5;
            }
        }
        // lastY advances only for drawn rows, so skipped items leave no gap.
        for (int m = GameScreen.scrollOffset; m < last; m += 1) {
            if (menu2 == 0 && !DeviceInfo.hasSoftKeyLeft() && GameScreen.actionTable[3 * (m + 1)] == 15) {
                continue;
            }
            else if (menu2 == 0 && !DeviceInfo.hasSoftKeyRight() && GameScreen.actionTable[3 * (m + 1)] == 16) {
                continue;
            }
            else if( menu2 == 0 && !extendedLayout && GameScreen.actionTable[3 * (m + 1)] == 5 )
            {
                continue;
            }
            else if( menu2 == 9 && GameScreen.enabledItems[m] == 0 )
            {
                continue;
            }
            // A negative third value marks a plain button row whose label gets a suffix from
            // getItemSuffix.
            if( GameScreen.actionTable[3 * (m + 1) + 2] < 0)
            {
                if( GameScreen.actionTable[3 * (m + 1)] == 53 && assetsLoaded )
                {
                     // Item 53 ends the whole list once assets are loaded; no later rows are
                     // drawn.
                     break;
                }
                else
                {
                    buttonSprite.paintSprite(graphics, 0, 180 + xOffset, lastY + 48, 0);

                    String extra = "";
                    extra = " " + getItemSuffix(GameScreen.actionTable[3 * (m + 1)], menu);

                    drawText(gamefont, 1, (getString(menu, GameScreen.actionTable[3 * (m + 1)]) + extra),   180 + xOffset, lastY + 57, 17);
                }
            }
            else if (menu2 == 14) {
                final String extra = "";
                String text;
                drawText(gamefont, 1, (getString(menu, GameScreen.actionTable[3 * (m + 1)])), 15 + xOffset, lastY + 57, 20);
                // Row 3 at index 0 shows a fixed string instead of a count, row 0 maps its index
                // to string 28 + index, and row 2 adds a unit string.
                if (m == 3 && GameScreen.levelIndex[m] == 0) {
                    text = extra + getString(2, 19);
                }
                else if (m == 0) {
                    text = extra + getString(menu, 28 + GameScreen.levelIndex[m]);
                }
                else if (m == 2) {
                    text = extra + GameScreen.levelCounts[m][GameScreen.levelIndex[m]] + " " + getString(2, 86);
                }
                else {
                    text = extra + GameScreen.levelCounts[m][GameScreen.levelIndex[m]];
                }
                drawText(gamefont, 1, (text), 270 + xOffset, lastY + 57, 17);
            }
            else {
                buttonSprite.paintSprite(graphics, 0, 180 + xOffset, lastY + 48, 0);

                if( GameScreen.actionTable[3 * (m + 1)] == 15 )
                {
                    drawText(gamefont, 2, (getString(menu, infoY)), 180 + xOffset, lastY + 57, 17);
                }
                else
                {
                    drawText(gamefont, 1, (getString(menu, GameScreen.actionTable[3 * (m + 1)])), 180 + xOffset, lastY + 57, 17);
                }
            }

            lastY += itemHeight;
        }
    }
}
