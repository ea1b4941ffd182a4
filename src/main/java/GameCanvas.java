import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics screenGraphics = null;
    static boolean isRunning;
    static int screenId;
    static long frameTime;
    static boolean needsRedraw;
    static MIDlet midlet;
    private static boolean fading;
    private long lastTick2;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    static int frameDelta;
    private static long startTime;
    static int counter;
    static int blinkTick;
    static final int[] frameTableA = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    static final int[] frameTableB = {-1, 7, -1, 12, 2, -1, 16, 2, -1};
    static final int[] frameTableC = {-1, 7, -1, 8, 2, -1, 4, 2, -1, 17, 2, -1, 11, 2, -1};
    public static final int[] costs = {2, 4, 0};
    /**
     * edgeInset is fadeSteps + 1. With fadeSteps 4 it is 5, and hudOffset is 45.
     */
    static final int edgeInset = (Sprite.fadeSteps - 1) * 1 + 2;
    static final int hudOffset = edgeInset + 40;
    static final int unitSize = 1 * Sprite.fadeSteps;
    static final int cellSize = Sprite.fadeSteps;
    public static final int[][] levelTable;
    static boolean hasSelection;
    static boolean dirty;
    private static GameCanvas instance;
    static int keyState;
    static int keyPressedEdge;
    private static int pressedBuffer;
    private static int lastKeyMask;
    static Random random;
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * Byte position in the current stream, reset to 0 on close.
     */
    private static int currentMode;
    /**
     * Holds the pack's total record count from the first header short.
     */
    private static short checksum;
    private static int[] recordOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    /**
     * Scratch buffer that skipBytes reads into.
     */
    private static byte[] keyBuffer;
    private static int bytesRead;
    static final int[] colorPalette;
    private static String[][] labelTexts;
    static Sprite confirmButton;
    static AnimationPlayer cursorWidget;
    static long hasExtendedAssets;
    static boolean hintShown;

    static Sprite background;
    static Sprite iconSprites;
    static Sprite background2;
    static Sprite banner;
    static Sprite arrowSprite;
    static Sprite alertSprite;
    static Sprite bgSprites;
    static Sprite digitSprite;
    static Sprite background3;
    static Sprite buttonSprite;
    static AnimationPlayer bgAnim;
    static AnimationPlayer btnOptions;
    static AnimationPlayer bottomButton;
    static AnimationPlayer btnNext;
    static AnimationPlayer btnQuit;
    static AnimationPlayer titleAnim;
    static AnimationPlayer backButton;
    static AnimationPlayer downButton;

    static Sprite bannerSprites2;
    static int lives;
    static int blinkTimer2;
    static int cursorX2;
    static int hintCount2;
    static int cols2;
    static int cellsLeft;
    static int mode;
    static int scrollOffset;
    static int cursorX;
    static int cursorY;
    static int animationStep;
    static int badgeY;
    static Stack moveHistory;
    static int[] activeKeys;
    static int hintCount;
    static Sprite buttonSprite2;
    static Sprite helpBackLayer;
    static int gameMode;
    static int attempts;
    static boolean inGame;
    static int subState;
    static int lastHitX;
    static int cursorFrame;
    static int medalF;
    static int medalG;
    static int ticksInState;
    static int fadeLevel;
    static int rowTopSpeed;
    static int rowBottomSpeed;
    public static Sprite fontLarge;
    public static Sprite bodyFont;
    static int cursorRow;
    static int loadTarget;
    static boolean isFirstFrame;
    static int labelY;
    static String currentSceneResource;
    static String[] menuLabels;
    static boolean frameDrawn;
    static int cellRow;

    private void renderFrame(Graphics g) {
        // fading guards against re-entry, so a paint that arrives while a frame is still being
        // built is dropped instead of nested.
        if (!isRunning && !fading) {
            fading = true;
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
            frameDrawn = false;
            try {
                screenGraphics = backGraphics;
                updateAndDraw();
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
            dirty = false;
            needsRedraw = false;
            fading = false;
        }
    }

    protected final void keyPressed(int i) {
        pressedBuffer |= keyToMask(i);
    }

    protected final void keyReleased(int i) {
        lastKeyMask |= keyToMask(i);
    }

    /**
     * Merges the key events gathered since the last frame. A release stays in lastKeyMask when the
     * key was pressed again in the same interval, so a press and release that both land between
     * two frames still show as held, and as a new press, for one frame before clearing.
     */
    private static void updateKeys() {
        int previous = keyState;
        keyState &= ~lastKeyMask;
        keyState |= pressedBuffer;
        lastKeyMask &= pressedBuffer;
        pressedBuffer = 0;
        // Bits set now but not in the previous frame. wasPressed reads these and isHeld reads
        // keyState.
        keyPressedEdge = keyState & ~previous;
    }

    private static void clearKeys() {
        keyState = 0;
        keyPressedEdge = 0;
        pressedBuffer = 0;
        lastKeyMask = 0;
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
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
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
        checksum = (short) readShort();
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
            count = checksum - chunkStarts[chunkIndex];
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
        currentMode = 0;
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
     * 0, and because closeResource reset currentMode, position is then absolute.
     */
    private static void seekTo(int position) throws Exception {
        if (currentMode == position) {
            return;
        }
        if (currentMode > position) {
            closeResource();
            if (chunkIndex == 0) {
                resourceStream = openStream(currentResource);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentResource).append(".").append(chunkIndex).toString());
            }
        } else {
            position -= currentMode;
        }
        skipBytes(position);
    }

    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (keyBuffer == null) {
            keyBuffer = new byte[256];
        }
        // Skips by reading in blocks of at most 256 bytes.
        for (; count > 256; count -= 256) {
            readFully(keyBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(keyBuffer, 0, count);
        }
    }

    /**
     * Errors are swallowed and give 0. currentMode advances regardless, so it counts requested
     * bytes, not delivered ones. Multi-byte values are little-endian: bytes 0x34 0x12 read as
     * 0x1234.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception ex) {
        }
        currentMode++;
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
        currentMode += length;
        return length;
    }

    /**
     * readArray reads the stream directly, so the bytes it consumed are added to currentMode
     * afterwards to keep later seeks correct.
     */
    private static Object readArrayRecord(int record) throws Exception {
        seekRecord(record);
        bytesRead = 0;
        Object result = readArray(resourceStream);
        currentMode += bytesRead;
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

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit length,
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
        // The string count is the low 16 bits of colorPalette[index]. The strings replace
        // labelTexts[index], and each byte becomes one char, so only values 0 to 255 appear. The
        // pack stays open afterwards.
        int count = colorPalette[index] & 0xffff;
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
        confirmButton = new Sprite();
        confirmButton.load(readRecord(0), 0);
        confirmButton.createFrames(0, 0, -1, -1);
        confirmButton.finishLoading();
        background = new Sprite();
        background.load(readRecord(10), 0);
        background.createFrames(0, 0, -1, -1);
        background.finishLoading();
        cursorWidget = new AnimationPlayer(confirmButton);
        cursorWidget.setAnimation(0, false);
        closeResource();
        hasExtendedAssets = 0L;
        setColor(0);
    }

    private static void freeSplash() {
        cursorWidget = null;
        confirmButton = null;
    }

    private static void updateSplash() throws Exception {
        // cellRow goes 0 to load, 1 to wait, then 2 to free and switch to screen 12, one step per
        // frame.
        if (cellRow == 0) {
            loadSplash();
            cellRow = 1;
            return;
        }
        if (cellRow == 1) {
            // hasExtendedAssets is the elapsed-time counter here. With frameDelta capped at 1000,
            // the 5000 ms wait lasts at least six frames.
            hasExtendedAssets += (long) frameDelta;
            if (hasExtendedAssets > 5000L) {
                cellRow = 2;
                return;
            }
        } else if (cellRow == 2) {
            freeSplash();
            currentSceneResource = "/15";
            unloadResources();
            loadTexts(currentSceneResource, 0);
            setScreen(12);
        }
    }

    private static void paintSplash() throws Exception {
        setColor(16777215);
        // The logical screen is 360x640. Landscape devices get it rotated in renderFrame.
        fillRect(0, 0, 360, 640);
        cursorWidget.paint(145, 320, 0, true);
        drawProgressBar(100);
    }

    private static void initLanguageMenu() throws Exception {
        unloadResources();
        currentSceneResource = "/15";
        labelY = 0;
        currentSceneResource = menuLabels[labelY];
        loadTexts(currentSceneResource, 0);
        setScreen(2);
    }

    private static void updateLanguageMenu() throws Exception {
        // Combined masks accept either of two keys: 16416 is 16384 | 32, 2304 is 2048 | 256, and
        // 1028 is 1024 | 4.
        if (!wasPressed(32768) && !wasPressed(16416)) {
            if (wasPressed(2304)) {
                // This also forgets held keys, so a key still down counts again only after a new
                // press.
                clearKeys();
                labelY++;
                if (labelY >= menuLabels.length) {
                    labelY = 0;
                }
                currentSceneResource = menuLabels[labelY];
                loadTexts(currentSceneResource, 0);
                // isFirstFrame makes paintLanguageMenu redraw the list.
                isFirstFrame = true;
                return;
            }
            if (wasPressed(1028)) {
                clearKeys();
                labelY--;
                if (labelY < 0) {
                    labelY = menuLabels.length - 1;
                }
                currentSceneResource = menuLabels[labelY];
                loadTexts(currentSceneResource, 0);
                isFirstFrame = true;
            }
            return;
        }
        currentSceneResource = menuLabels[labelY];
        loadTexts(currentSceneResource, 0);
        setScreen(12);
    }

    private static void paintLanguageMenu() throws Exception {
        if (isFirstFrame || needsRedraw) {
            if (needsRedraw) {
                currentSceneResource = menuLabels[labelY];
                loadTexts(currentSceneResource, 0);
            }
            setColor(0);
            fillRect(0, 0, 360, 640);
            setColor(16711680);
            selectFont(1, -1);
            // Every entry's table is loaded in turn, so afterwards currentSceneResource and table
            // 0 hold the last entry. The selected one is reloaded on confirm.
            for (int i = 0; i < menuLabels.length; i++) {
                if (i == labelY) {
                    // Rows are 20 pixels apart from 213. The bar covers 11 pixels, starting 3
                    // above the row.
                    drawSelectionBar(213 + i * 20);
                }
                currentSceneResource = menuLabels[i];
                loadTexts(currentSceneResource, 0);
            }
            isFirstFrame = false;
        }
    }

    private static void drawSelectionBar(int y) {
        setColor(16711680);
        fillRect(0, y - 3, 360, 11);
    }

    private static void initSound() throws Exception {
        SoundManager.init();
    }

    private static void loadSound() throws Exception {
        SoundManager.loadSounds(25);
    }

    private static void updateLoading() throws Exception {
        // Step 6 repeats, since runLoadingStep returns 6 for it. The first pass shows screen 10
        // and later passes go to state 6; startGame(0) runs on every pass. -1 stops loading.
        if (cursorRow == 6) {
            if (!hintShown) {
                setScreen(10);
                hintShown = true;
            } else {
                setState(6, 0, 0);
            }
            startGame(0);
            loadTarget = 100;
        } else if (cursorRow == -1) {
            return;
        }
        cursorRow = runLoadingStep(cursorRow);
    }

    // Performs one loading step and returns the next one
    private static int runLoadingStep(int step) throws Exception {
        switch (step) {
            case 0:
                stopMusic();
                resetGameData();
                break;
            case 1:
                loadTexts(currentSceneResource, 1);
                loadTexts(currentSceneResource, 2);
                loadTarget = 25;
                break;
            case 2:
                background2 = new Sprite();
                banner = new Sprite();
                iconSprites = new Sprite();
                arrowSprite = new Sprite();
                alertSprite = new Sprite();
                bgSprites = new Sprite();
                digitSprite = new Sprite();
                background3 = new Sprite();
                helpBackLayer = new Sprite();
                buttonSprite = new Sprite();
                bannerSprites2 = new Sprite();
                buttonSprite2 = new Sprite();
                // Each pack is closed before the next one opens, as only one stream is kept.
                // Records 0 and 10 of "/3" are loaded by loadSplash.
                openResourcePack("/3");
                background2.load(readRecord(1), 0);
                banner.load(readRecord(2), 0);
                iconSprites.load(readRecord(3), 0);
                arrowSprite.load(readRecord(4), 0);
                alertSprite.load(readRecord(5), 0);
                bgSprites.load(readRecord(6), 0);
                digitSprite.load(readRecord(7), 0);
                background3.load(readRecord(8), 0);
                buttonSprite.load(readRecord(9), 0);
                bannerSprites2.load(readRecord(11), 0);
                closeResource();
                openResourcePack("/5");
                buttonSprite2.load(readRecord(25), 0);
                buttonSprite2.createFrames(0, 0, -1, -1);
                buttonSprite2.createFrames(1, 0, -1, -1);
                buttonSprite2.finishLoading();
                closeResource();
                openResourcePack("/11");
                helpBackLayer.load(readRecord(2), 0);
                helpBackLayer.createFrames(0, 0, -1, -1);
                helpBackLayer.finishLoading();
                closeResource();
                background2.createFrames(0, 0, -1, -1);
                background2.createFrames(1, 0, -1, -1);
                background2.finishLoading();
                banner.createFrames(0, 0, -1, -1);
                banner.finishLoading();
                buttonSprite.createFrames(0, 0, -1, -1);
                buttonSprite.finishLoading();
                iconSprites.createFrames(0, 0, -1, -1);
                iconSprites.finishLoading();
                titleAnim = new AnimationPlayer(background2);
                titleAnim.setAnimation(4, true);
                btnOptions = new AnimationPlayer(background2);
                btnOptions.setAnimation(1, true);
                bottomButton = new AnimationPlayer(background2);
                bottomButton.setAnimation(0, true);
                btnNext = new AnimationPlayer(background2);
                btnNext.setAnimation(2, true);
                btnQuit = new AnimationPlayer(background2);
                btnQuit.setAnimation(3, true);
                backButton = new AnimationPlayer(buttonSprite);
                downButton = new AnimationPlayer(buttonSprite);
                backButton.setAnimation(0, true);
                downButton.setAnimation(1, true);
                arrowSprite.createFrames(0, 0, -1, -1);
                arrowSprite.createFrames(1, 0, -1, -1);
                arrowSprite.createFrames(2, 0, -1, -1);
                arrowSprite.finishLoading();
                new AnimationPlayer(arrowSprite);
                alertSprite.createFrames(0, 0, -1, -1);
                alertSprite.createFrames(1, 0, -1, -1);
                alertSprite.finishLoading();
                bgSprites.createFrames(0, 0, -1, -1);
                bgSprites.finishLoading();
                bgAnim = new AnimationPlayer(bgSprites);
                digitSprite.createFrames(0, 0, -1, -1);
                digitSprite.finishLoading();
                background3.createFrames(0, 0, -1, -1);
                background3.finishLoading();
                loadTarget = 75;
                break;
            case 5:
                loadSound();
                initSound();
                loadTarget = 100;
                break;
            case 6:
                loadTarget = 100;
                return 6;
            default:
                break;
        }
        step++;
        return step;
    }

    private static void updateTitle() throws Exception {
        // lives serves as a frame counter here. Keeping it non-negative keeps lives % 14 in 0..13.
        if (lives < 0) {
            lives = 0;
        }
        lives++;
        if (wasPressed(16416)) {
            setState(6, 0, 0);
        }
    }

    private static void paintTitle() throws Exception {
        background.paintFrame(screenGraphics, 0, 180, 320, 0);
        // The first line blinks
        if (lives % 14 > 5) {
            resetTextState();
            setTextArea(53, 0, 0, 360, 640);
            drawText(fontLarge, 1, getText(1, 60), 180, 600, 3);
        }
        drawText(bodyFont, 1, getText(1, 182), 180, 615, 3);
    }

    /**
     * 15 slots, with -1 marking an empty one.
     */
    private static void initActiveKeys() {
        for (int i = 0; i < 15; i++) {
            activeKeys[i] = -1;
        }
        addActiveKey(35);
        addActiveKey(36);
        addActiveKey(45);
        addActiveKey(39);
        addActiveKey(42);
    }

    /**
     * Duplicates are ignored, and a key is dropped when all 15 slots are taken.
     */
    private static void addActiveKey(int key) {
        if (hasActiveKey(key)) {
            return;
        }
        for (int i = 0; i < 15; i++) {
            if (activeKeys[i] == -1) {
                activeKeys[i] = key;
                return;
            }
        }
    }

    /**
     * Clears every slot holding key.
     */
    private static void removeActiveKey(int key) {
        for (int i = 0; i < 15; i++) {
            if (activeKeys[i] == key) {
                activeKeys[i] = -1;
            }
        }
    }

    private static boolean hasActiveKey(int key) {
        for (int i = 0; i < 15; i++) {
            if (key == activeKeys[i]) {
                return true;
            }
        }
        return false;
    }

    private static void setState(int screen, int param, int arg) {
        // param 0 resets the hint count and leaves game mode.
        if (param == 0) {
            hintCount = 0;
            inGame = false;
        }
        // Entering screen 6 with param 0 stops the music unless track 0 is already playing and
        // attempts is 0. Sound errors are ignored.
        if (screen == 6 && param == 0 && background != null) {
            try {
                if (!SoundManager.isPlaying(0) || attempts != 0) {
                    stopMusic();
                }
            } catch (Exception ex) {
            }
        }
        // Any switch made from screen 6 starts a fresh move history.
        if (screenId == 6) {
            moveHistory = null;
            moveHistory = new Stack();
        }
        switchState(screen, param, arg, 0, 640);
    }

    private static void switchState(int screen, int param, int arg, int areaTop, int areaBottom) {
        // Leaving gameplay goes through screen 27, which keeps the requested target
        if (screenId == 6 && param != 16 && param != 22 && mode != 16 && mode != 22) {
            // Params 16 and 22, in either mode or param, bypass screen 27. Mode, param, cursor
            // position, area bounds, hintCount2 and arg are saved in the fields below.
            lastHitX = mode;
            cursorFrame = param;
            medalF = cursorX;
            medalG = cursorY;
            ticksInState = areaTop;
            fadeLevel = areaBottom;
            rowTopSpeed = hintCount2;
            rowBottomSpeed = arg;
            setScreen(27);
            return;
        }
        setScreen(screen);
        enterScreen(param, arg, areaTop, areaBottom);
    }

    /**
     * Pushes hintCount2, not value. value comes back unchanged.
     */
    private static int pushState(int value) {
        moveHistory.push(new Integer(hintCount2));
        return value;
    }

    private static int popState() {
        // An empty history yields 0.
        if (moveHistory.empty()) {
            return 0;
        }
        return ((Integer) moveHistory.pop()).intValue();
    }
}
