/*
 * Loads a packed, little-endian binary sprite resource and draws it with MIDP lcdui. parse fills
 * parallel arrays for several kinds of data: frames (bitmaps or plain rectangles), cells that
 * place a frame or a nested sprite at an offset, sprites built from runs of cells, and animations
 * built from runs of timed sprite entries, plus palettes and encoded pixel blocks. Drawing runs
 * paintAnim → paintSpriteModules → paintModule → paintCell. paintCell either blits an Image
 * prepared by cacheImages or decodes the frame through decodePixels into the shared static
 * pixelBuffer. The same data also serves as a bitmap font: after setCharMap, wrapText,
 * measureText, drawWrapped and drawText treat each sprite as a glyph, and all of these share the
 * mutable paletteIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Header bits tested in this class: 0x2 and 0x20 (per-frame offsets as bytes or shorts), 0x400
     * (two-byte cell offsets), 0x4000 (per-cell palette byte), 0x40000 (two-byte animation
     * offsets), 0x1000000 (palette and pixel section present) and 0x20000000 (vectorOnly).
     */
    int flags;

    /**
     * One array of ARGB colours per palette; parse allocates 16 slots and fills the first
     * paletteCount of them.
     */
    int[][] palettes;

    /**
     * Images built by cacheImages, indexed [palette][frame]; a null entry makes paintCell decode
     * that frame on every draw.
     */
    Image[][] images;

    /**
     * Palette that decodePixels uses and that paintCell uses to look up cached images; cells with
     * a palette byte, text escapes, setPaletteIndex and cacheImages change it.
     */
    private int paletteIndex = 0;

    /**
     * Set when any palette entry read has alpha other than 0xFF; it is passed to drawRGB as its
     * processAlpha argument.
     */
    boolean hasAlpha;

    /**
     * indexMask and indexShift are set only for codec 25840; they split each run byte into a
     * colour index (the low indexShift bits) and a repeat count (the bits above them).
     */
    int indexMask;

    int indexShift;

    /**
     * Per frame: 0 is a bitmap from pixelData, 1 an outlined rectangle, and 2 a filled rectangle
     * drawn in shapeColors.
     */
    byte[] shapeType;

    int[] shapeColors;

    /**
     * All frames' encoded blocks joined end to end; pixelOffsets[f] is where frame f's block
     * begins.
     */
    byte[] pixelData;

    int[] pixelOffsets;

    byte[]  frameOffsetX, frameOffsetY;

    short[] frameOffsetXWide, frameOffsetYWide;

    /**
     * Frame sizes are stored as bytes and read through & 0xff, so they range from 0 to 255.
     */
    byte frameWidth[], frameHeight[];

    /**
     * Scratch rectangle filled by computeModuleBox and reused by every text measurement.
     */
    private int[] bounds;

    int frameCount;

    /**
     * Palette restored after text drawing; the '\001' escape followed by 0xFF returns to it.
     */
    int savedPaletteIndex;

    int paletteCount;

    /**
     * paletteCount is read from one byte, and paletteSize ranges from 1 to 256.
     */
    int paletteSize;

    /**
     * Selects the decoder branch in decodePixels; any value without a branch writes nothing to
     * pixelBuffer.
     */
    short paletteCodec;

    /**
     * Index of each sprite's first cell; sprite s uses cells moduleStart[s] to moduleStart[s] +
     * count - 1.
     */
    short[] moduleStart;

    /**
     * Low 8 bits of the frame, or nested sprite, that each cell draws; paintModule takes bits 8
     * and 9 from cellFlags.
     */
    byte[] cellFrame;

    short[] cellOffsetX;

    short[] cellOffsetY;

    /**
     * Allocated only when flag 0x4000 is set.
     */
    byte cellPalette[];

    /**
     * Number of cells in each sprite, read unsigned.
     */
    byte[] spriteModuleCount;

    /**
     * Four bytes per sprite: signed x and y offsets, then unsigned width and height, read by
     * computeModuleBox and getModuleWidth/getModuleHeight.
     */
    byte[] moduleBounds;

    /**
     * Index of each animation's first entry in the anim* entry arrays.
     */
    short[] animStart;

    /**
     * Duration of each entry, read unsigned by getAnimTime.
     */
    byte[] animTime;

    byte[] animFrame;

    short[] animOffsetX;

    short[] animOffsetY;

    /**
     * The low 4 bits are XORed into the transform when the entry is drawn.
     */
    byte animEntryFlags[];

    /**
     * lineStart and lineEnd give the character range that measureText and renderText walk, and -1
     * means the start or the end of the string; drawWrapped sets them for each line.
     */
    static int lineStart = -1;

    static int lineEnd = -1;

    /**
     * Output of wrapText, shared by all instances and overwritten by each call; it has room for
     * the count and 49 (end, width) pairs.
     */
    static short lineBreaks[] = new short[100];

    /**
     * maxLineWidth and penY are results of measureText that renderText reads for alignment.
     */
    static int maxLineWidth;

    static int penY;

    private int ascent;

    private int spaceWidth;

    private int letterSpacing;

    /**
     * Per cell: the low 4 bits are XORed into the transform, 0x10 marks a nested sprite, and
     * 0x40/0x80 supply bits 8 and 9 of the frame index.
     */
    byte[] cellFlags;

    /**
     * Number of entries in each animation.
     */
    byte[] animFrameCount;

    /**
     * Extra space between text lines; the line pitch is ascent + lineGap.
     */
    int lineGap;

    /**
     * Maps a char value to the sprite index drawn for it.
     */
    private byte[] charMap;

    /**
     * When set, parse skips palettes and pixels, and paintCell draws only rectangle frames.
     */
    boolean vectorOnly;

    /**
     * Shared decode target that getFramePixels returns, so each decode overwrites the previous
     * frame's pixels; decodePixels creates it lazily and cacheImages drops it at the end.
     */
    static int pixelBuffer[];

    /**
     * Maps the transform bits used here (1 flips horizontally, 2 flips vertically) to the lcdui
     * game Sprite numbering that drawRegion expects; for example 1 becomes 2 (TRANS_MIRROR) and 2
     * becomes 1 (TRANS_MIRROR_ROT180, a vertical flip).
     */
    static final int[] transformMap = { 0, 2, 1, 3, 5, 7, 4, 6 };

    static boolean fadeEnabled;

    /**
     * Pairs of (frame, value) that cacheImages reads while fadeEnabled is set.
     */
    static int fadeTable[];

    /**
     * When set, decodePixels takes colours from palette 0 and only alpha from the active palette.
     */
    static boolean multiPalette;

    /**
     * Divisor for the alpha step that cacheImages uses when shading.
     */
    public static int fadeSteps = 9;

    static boolean shadeEnabled;

    /**
     * Set from header bits 0x20 and 0x2 by parse.
     */
    boolean hasShortOffsets, hasByteOffsets;

    /**
     * offset is where the resource starts within b.
     */
    final void load(byte[] b, int offset) {
        parse(b, offset);
    }

    private void parse(byte[] data, int i) {
        int j = 0;
        try {
            System.gc();
            // The two bytes before the flags are skipped without being checked.
            i++;
            i++;
            // Multi-byte values are little-endian throughout, so bytes 00 00 00 01 give
            // 0x01000000.
            flags = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
            if ((flags & 0x20000000) != 0) vectorOnly = true;
            if ((flags & 0x20) != 0) hasShortOffsets = true;
            if ((flags & 0x2) != 0) hasByteOffsets = true;
            // A two-byte unsigned count, from 0 to 65535.
            frameCount = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            if (frameCount > 0) {
                // Offset arrays exist only when one of the two offset bits is set, and the short
                // form is allocated when both are.
                if ((flags & 0x22) != 0) {
                    if (hasShortOffsets) {
                        frameOffsetXWide = new short[frameCount];
                        frameOffsetYWide = new short[frameCount];
                    } else {
                        frameOffsetX = new byte[frameCount];
                        frameOffsetY = new byte[frameCount];
                    }
                }
                frameWidth = new byte[frameCount];
                frameHeight = new byte[frameCount];
                shapeType = new byte[frameCount];
                shapeColors = new int[frameCount];
                for (j = 0; j < frameCount; j++) {
                    // 255 marks an outlined rectangle, 254 a filled one
                    if ((data[i] & 0xff) == 255) {
                        i++;
                        shapeType[j] = 1;
                        // A four-byte colour follows the marker; rectangle frames have no offset
                        // bytes but still end with width and height bytes.
                        shapeColors[j] = (data[i + 0] & 0xff) + ((data[i + 1] & 0xff) << 8) + ((data[i + 2] & 0xff) << 16) + ((data[i + 3] & 0xff) << 24);
                        i += 4;
                    } else if ((data[i] & 0xff) == 254) {
                        i++;
                        shapeType[j] = 2;
                        shapeColors[j] = (data[i + 0] & 0xff) + ((data[i + 1] & 0xff) << 8) + ((data[i + 2] & 0xff) << 16) + ((data[i + 3] & 0xff) << 24);
                        i += 4;
                    } else {
                        shapeType[j] = 0;
                    }
                    if (shapeType[j] == 0) {
                        // Offsets are stored only for bitmap frames.
                        if (hasByteOffsets) {
                            if ((flags & 2) != 0) {
                                frameOffsetX[j] = data[i++];
                                frameOffsetY[j] = data[i++];
                            }
                        } else if (hasShortOffsets && (flags & 0x20) != 0) {
                            frameOffsetXWide[j] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                            frameOffsetYWide[j] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        }
                    }
                    frameWidth[j] = data[i++];
                    frameHeight[j] = data[i++];
                }
            }
            int cellCount;
            // Each cell record holds a frame byte, x and y offsets (one signed byte each, or two
            // bytes with flag 0x400), a palette byte when flag 0x4000 is set, and then a flags
            // byte.
            if ((cellCount = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0) {
                cellFrame = new byte[cellCount];
                cellOffsetX = new short[cellCount];
                cellOffsetY = new short[cellCount];
                cellFlags = new byte[cellCount];
                for (j = 0; j < cellCount; j++) {
                    cellFrame[j] = data[i++];
                    if ((flags & 0x400) == 0) {
                        // A one-byte offset keeps its sign, so 0xFF reads as -1.
                        cellOffsetX[j] = data[i++];
                        cellOffsetY[j] = data[i++];
                    } else {
                        cellOffsetX[j] = (short) ((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        cellOffsetY[j] = (short) ((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    }
                    if ((flags & 0x4000) != 0) {
                        // The array is allocated on first use; since the flag covers the whole
                        // resource, each cell then adds a palette byte.
                        if (cellPalette == null) {
                            cellPalette = new byte[cellCount];
                        }
                        cellPalette[j] = data[i++];
                    }
                    cellFlags[j] = data[i++];
                }
            }
            int spriteCount;
            // Each sprite record holds a cell count, one skipped byte and a two-byte first-cell
            // index; a block of four bound bytes per sprite follows all the records.
            if ((spriteCount = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0) {
                spriteModuleCount = new byte[spriteCount];
                moduleStart = new short[spriteCount];
                for (j = 0; j < spriteCount; j++) {
                    spriteModuleCount[j] = data[i++];
                    i++;
                    moduleStart[j] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }
                // For example, 3 sprites give 12 bound bytes.
                int boundsLength = spriteCount << 2;
                moduleBounds = new byte[boundsLength];
                for (int b = 0; b < boundsLength; b++) moduleBounds[b] = data[i++];
            }
            int animEntryCount;
            // Each entry holds a sprite index, a duration, x and y offsets (one signed byte each,
            // or two bytes with flag 0x40000) and a transform byte.
            if ((animEntryCount = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0) {
                animFrame = new byte[animEntryCount];
                animTime = new byte[animEntryCount];
                animOffsetX = new short[animEntryCount];
                animOffsetY = new short[animEntryCount];
                animEntryFlags = new byte[animEntryCount];
                for (int e = 0; e < animEntryCount; e++) {
                    animFrame[e] = data[i++];
                    animTime[e] = data[i++];
                    if ((flags & 0x40000) == 0) {
                        animOffsetX[e] = data[i++];
                        animOffsetY[e] = data[i++];
                    } else {
                        animOffsetX[e] = (short) ((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                        animOffsetY[e] = (short) ((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    }
                    animEntryFlags[e] = data[i++];
                }
            }
            int animCount;
            // Animation records have the same layout as sprite records: an entry count, one
            // skipped byte and a two-byte first-entry index.
            if ((animCount = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0) {
                animFrameCount = new byte[animCount];
                animStart = new short[animCount];
                for (int a = 0; a < animCount; a++) {
                    animFrameCount[a] = data[i++];
                    i++;
                    animStart[a] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }
            }
            // With no frames there is nothing to decode, so the palette section is not read.
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            if (!vectorOnly && (flags & 0x1000000) != 0) {
                // The format code picks one of two entry layouts; any other value allocates the
                // palette arrays but reads no entries into them.
                short paletteFormat = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                paletteCount = data[i++] & 0xff;
                paletteSize = data[i++] & 0xff;
                // A size byte of 0 gives 256 entries.
                if(paletteSize==0) paletteSize=0x100;
                palettes = new int[16][];
                for (int p = 0; p < paletteCount; p++) {
                    palettes[p] = new int[paletteSize];
                    if (paletteFormat == -30584) {
                        // 32-bit ARGB entries
                        for (int c = 0; c < paletteSize; c++) {
                            int argb = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);
                            // An entry such as 0x80FF0000, whose alpha byte is below 0xFF, turns
                            // on alpha processing for drawRGB.
                            if ((argb & 0xff000000) != -16777216)
                                hasAlpha = true;
                            palettes[p][c] = argb;
                        }
                    } else if (paletteFormat == 21781) {
                        // 16-bit entries: 1-bit opacity and 5 bits per channel
                        for (int c = 0; c < paletteSize; c++) {
                            int rgb555 = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                            int alpha;
                            // With the top bit set the colour is opaque; otherwise its alpha is 0.
                            if ((rgb555 & 0x8000) == 32768) alpha = -16777216;
                            else {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            // Each 5-bit channel moves to the top of its 8-bit byte (bits 10-14 to
                            // 19-23, bits 5-9 to 11-15, bits 0-4 to 3-7), so 0xFFFF becomes
                            // 0xFFF8F8F8.
                            palettes[p][c] = alpha | (rgb555 & 0x7c00) << 9 | (rgb555 & 0x3e0) << 6 | (rgb555 & 0x1f) << 3;
                        }
                    }
                }
                paletteCodec = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                // indexShift is the number of bits needed for paletteSize - 1, and indexMask masks
                // those bits. For 16 entries, 15 shifts to zero in 4 steps, giving shift 4 and
                // mask 15; for 256 entries they are 8 and 255, which leaves no bits for a count.
                if (paletteCodec == 25840) {
                    j = paletteSize - 1;
                    indexMask = 1;
                    for (indexShift = 0; j != 0; indexShift++) {
                        j >>= 1;
                        indexMask <<= 1;
                    }
                    indexMask--;
                }
                // The first pass moves its own cursor pos and only sums the two-byte length
                // prefixes, so that one array of the exact total can be allocated; the second pass
                // copies each block that follows its prefix. Lengths 10 and 6 give offsets 0 and
                // 10 and a 16-byte array.
                if (frameCount > 0) {
                    pixelOffsets = new int[frameCount];
                    int total = 0;
                    int pos = i;
                    for (int f = 0; f < frameCount; f++) {
                        int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        pixelOffsets[f] = total;
                        pos += size;
                        total += size;
                    }
                    pixelData = new byte[total];
                    for (int f = 0; f < frameCount; f++) {
                        int size = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                        System.arraycopy(data, i, pixelData, pixelOffsets[f], size);
                        i += size;
                    }
                }
            }
            System.gc();
        } catch (Exception exception) {
            // Any exception, such as an index past the end of truncated data, ends parsing quietly
            // and keeps the fields set so far.
            return;
        }
    }

    /**
     * Builds Images for frames startFrame to endFrame (-1 means the last frame) under palette
     * paletteNum. A sharedPaletteNum of 0 or more copies that palette's Image references instead
     * of decoding, so that palette's range has to be cached first. Only bitmap frames with a
     * nonzero size and decodable data get an image.
     */
    final void cacheImages(int paletteNum, int startFrame, int endFrame, int sharedPaletteNum) {
        // The outer array has one slot per palette, so paletteNum must be below paletteCount.
        if (images == null) images = new Image[paletteCount][];
        if (frameCount == 0) return;
        if (endFrame == -1) endFrame = frameCount - 1;
        if (!vectorOnly && (flags & 0x1000000) != 0) {
            if (images[paletteNum] == null) images[paletteNum] = new Image[frameCount];
            if (sharedPaletteNum >= 0) {
                for (int i = startFrame; i <= endFrame; i++) images[paletteNum][i] = images[sharedPaletteNum][i];
            } else {
                // decodePixels reads paletteIndex, so it is switched to paletteNum for the loop
                // and restored afterwards.
                int oldPaletteIndex = paletteIndex;
                paletteIndex = paletteNum;
                System.gc();
                for (int j = startFrame; j <= endFrame; j++) {
                    int width = getFrameWidth(j);
                    int height = getFrameHeight(j);
                    if (width > 0 && height > 0 && shapeType[j] == 0) {
                        int pixels[];
                        if ((pixels = getFramePixels(j)) == null) continue;
                        boolean translucent = false;
                        int pixelCount = width * height;
                        // For a frame listed in fadeTable, only fully opaque pixels change. The
                        // value -1 gives every row alpha 127. A value n gives row r alpha (255 /
                        // n) * r for rows 0 to n-1, so n = 5 gives 0, 51, 102, 153 and 204; rows
                        // from n on stay opaque.
                        if (fadeEnabled && fadeTable != null) {
                            boolean halfAlpha = false;
                            for (int k = 0; k < fadeTable.length; k += 2)
                                if (j == fadeTable[k]) {
                                    int fadeVal = fadeTable[k + 1];
                                    if (fadeVal == -1) halfAlpha = true;
                                    for (int row = 0; row < height && (row < fadeVal || halfAlpha); row++) {
                                        int alpha = ((halfAlpha) ? 127 : (255 / fadeVal) * row) << 24;
                                        for (int col = 0; col < width; col++)
                                            if ((pixels[width * row + col] & 0xff000000) == -16777216)
                                                pixels[width * row + col] = pixels[width * row + col] & 0xffffff | alpha;
                                    }
                                    break;
                                }

                        }
                        // Applies only when caching palette 1. Alpha drops by (255 - 20) /
                        // fadeSteps, which is 26 with the default 9, for every 9 frames: frame 20
                        // gets 255 - 2 * 26 = 203. Subtraction binds tighter than the shift, so
                        // the whole difference goes into the alpha byte.
                        if (shadeEnabled && paletteNum == 1) {
                            int alphaStep = (255 - 20) / fadeSteps;
                            int fillAlphaBits = 255 - (j / 9) * alphaStep << 24;
                            for (int row = 0; row < height; row++) {
                                for (int col = 0; col < width; col++)
                                if ((pixels[width * row + col] & 0xff000000) == -16777216)
                                    pixels[width * row + col] = pixels[width * row + col] & 0xffffff | fillAlphaBits;
                            }
                        }
                        // A single pixel that is not fully opaque makes the image keep its alpha
                        // channel.
                        for (int p = 0; p < pixelCount; p++)
                            if ((pixels[p] & 0xff000000) != -16777216) {
                                translucent = true;
                                break;
                            }
                        images[paletteNum][j] = Image.createRGBImage(pixels, width, height, translucent);
                    }
                }
                System.gc();
                paletteIndex = oldPaletteIndex;
            }
        }
        // The next decode allocates the 524288-byte buffer again.
        pixelBuffer = null;
        System.gc();
    }

    /**
     * Drops the encoded pixels. Afterwards getFramePixels returns null, so only frames already
     * held in images still draw as bitmaps, and cacheImages skips the rest.
     */
    final void releaseCache() {
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }

    /**
     * j is the entry's position within animation i.
     */
    final int getAnimTime(int i, int j) {
        return animTime[animStart[i] + j] & 0xff;
    }

    final int getModuleCount(int i){
        return spriteModuleCount[i] & 0xff;
    }

    private int getFrameWidth(int i) {
        return frameWidth[i] & 0xff;
    }

    final int getFrameHeight(int i) {
        return frameHeight[i] & 0xff;
    }

    private int getAnimOffsetX(int i) {
        return animOffsetX[i];
    }

    private int getAnimOffsetY(int i) {
        return animOffsetY[i];
    }

    private int getCellOffsetX(int i) {
        return cellOffsetX[i];
    }

    private int getCellOffsetY(int i) {
        return cellOffsetY[i];
    }

    /**
     * The width and height bytes of sprite i's four-byte bounds record.
     */
    final int getModuleWidth(int i) {
        return moduleBounds[(i << 2) + 2] & 0xff;
    }

    final int getModuleHeight(int i) {
        return moduleBounds[(i << 2) + 3] & 0xff;
    }

    /**
     * Cell j of sprite i, counted from moduleStart[i].
     */
    final int getCellFrame(int i, int j) {
        return cellFrame[moduleStart[i] + j];
    }

    final int getCellX(int i, int j) {
        return getCellOffsetX(moduleStart[i] + j);
    }

    final int getCellY(int i, int j) {
        return getCellOffsetY(moduleStart[i] + j);
    }

    final int getCellWidth(int i, int j) {
        int frame = cellFrame[moduleStart[i] + j] & 0xff;
        return getFrameWidth(frame);
    }

    final int getCellHeight(int i, int j) {
        int frame = cellFrame[moduleStart[i] + j] & 0xff;
        return getFrameHeight(frame);
    }

    final int getAnimFrame(int i, int j) {
        return animFrame[animStart[i] + j] & 0xff;
    }

    // Fills rect with the module's box in 8.8 fixed point: left, top, right, bottom
    private void computeModuleBox(int rect[], int module, int originX, int originY, int transform, int x, int y) {
        // Bit 1 mirrors horizontally and bit 2 vertically; a mirrored box starts offX + w from x
        // instead of -offX. With offX -2, w 6 and all other arguments 0, the plain box spans
        // rect[0] -512 to rect[2] 1024, and the mirrored box spans -1024 to 512. Text callers pass
        // zeros, so (rect[2] - rect[0]) >> 8 is just w.
        int pos = module << 2;
        byte offX = moduleBounds[pos++];
        byte offY = moduleBounds[pos++];
        int w = moduleBounds[pos++] & 0xff;
        int h = moduleBounds[pos] & 0xff;
        int left;
        if ((transform & 1) != 0)
            left = x + (offX + w);
        else
            left = x - offX;
        int top;
        if ((transform & 2) != 0)
            top = y + (offY + h);
        else
            top = y - offY;
        rect[0] = originX - (left << 8);
        rect[1] = originY - (top << 8);
        rect[2] = rect[0] + (w << 8);
        rect[3] = rect[1] + (h << 8);
    }

    /**
     * frame counts entries within animation anim.
     */
    final void paintAnim(Graphics graphics, int anim, int frame, int x, int y, int transform) {
        paintAnimFrame(graphics, anim, frame, x, y, transform, 0, 0);
    }

    /**
     * The entry offset is negated when the matching flip bit is set, so a mirrored animation moves
     * the other way: offset x 5 draws at x + 5 unflipped and at x - 5 flipped.
     */
    private void paintAnimFrame(Graphics graphics, int anim, int frame, int x, int y, int transform, int offsetX, int offsetY) {
        int entry = animStart[anim] + frame;
        int sprite = animFrame[entry] & 0xff;
        int dx;
        if ((transform & 1) != 0)
            dx = offsetX + getAnimOffsetX(entry);
        else
            dx = offsetX - getAnimOffsetX(entry);
        int dy;
        if ((transform & 2) != 0)
            dy = offsetY + getAnimOffsetY(entry);
        else
            dy = offsetY - getAnimOffsetY(entry);
        // & binds tighter than ^, so only the low 4 bits of the entry flags toggle the transform.
        paintSpriteModules(graphics, sprite, x - dx, y - dy, transform ^ animEntryFlags[entry] & 0xf, dx, dy);
    }

    final void paintSprite(Graphics graphics, int sprite, int x, int y, int transform) {
        paintSpriteModules(graphics, sprite, x, y, transform, 0, 0);
    }

    /**
     * Cells are drawn in order, so later cells paint over earlier ones.
     */
    final void paintSpriteModules(Graphics graphics, int sprite, int x, int y, int transform, int offsetX, int offsetY) {
        int count = spriteModuleCount[sprite] & 0xff;
        for (int m = 0; m < count; m++) paintModule(graphics, sprite, m, x, y, transform, offsetX, offsetY);

    }

    /**
     * Under a flip, the cell offset is negated. For a frame cell the frame size is also
     * subtracted, so the frame's far edge lands where its near edge would be: offset 3, width 10
     * and a horizontal flip give drawX = x - 13. A nested sprite mirrors itself through its own
     * cells. With per-cell palettes, paletteIndex stays at this cell's value after drawing.
     */
    private void paintModule(Graphics graphics, int sprite, int index, int x, int y, int transform, int offsetX, int offsetY) {
        int cell = moduleStart[sprite] + index;
        int cellFlag = cellFlags[cell] & 0xff;
        // Flag bits 0x40 and 0x80 become bits 8 and 9 of the index, so frame byte 5 with flag 0x40
        // gives 5 | 0x100 = 261.
        int target = cellFrame[cell] & 0xff | (cellFlag & 0xc0) << 2;
        if ((flags & 0x4000) != 0) paletteIndex = cellPalette[cell] & 0xff;
        int drawX, drawY;
        if ((cellFlag & 0x10) != 0) {
            if ((transform & 1) != 0)
                drawX = x - getCellOffsetX(cell);
            else
                drawX = x + getCellOffsetX(cell);
            if ((transform & 2) != 0)
                drawY = y - getCellOffsetY(cell);
            else
                drawY = y + getCellOffsetY(cell);
        } else {
            if ((transform & 1) != 0)
                drawX = x - (getCellOffsetX(cell) + getFrameWidth(target));
            else
                drawX = x + getCellOffsetX(cell);
            if ((transform & 2) != 0)
             drawY = y - (getCellOffsetY(cell) + getFrameHeight(target));
            else
                drawY = y + getCellOffsetY(cell);
        }
        // flag 0x10: the cell refers to another sprite instead of a frame
        if ((cellFlag & 0x10) != 0)
            paintSpriteModules(graphics, target, drawX, drawY, transform ^ cellFlag & 0xf, offsetX, offsetY);
        else
            paintCell(graphics, target, drawX, drawY, transform ^ cellFlag & 0xf);
    }

    /**
     * Rejects frames outside the clip and draws rectangle frames with Graphics calls. A bitmap
     * frame is drawn from its cached Image with drawRegion, or, when there is none, decoded and
     * reordered for the transform before drawRGB.
     */
    private void paintCell(Graphics graphics, int frame, int x, int y, int transform) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        if (width <= 0 || height <= 0) return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // A frame whose right or bottom edge sits exactly on the clip's start still passes this
        // test.
        if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) return;
        if (shapeType[frame] != 0) {
            graphics.setColor(shapeColors[frame]);
            byte shapeWidth = frameWidth[frame];
            byte shapeHeight = frameHeight[frame];
            if (shapeType[frame] == 2) graphics.fillRect(x, y, shapeWidth & 0xff, shapeHeight & 0xff);
            if (shapeType[frame] == 1) graphics.drawRect(x, y, shapeWidth & 0xff, shapeHeight & 0xff);
            return;
        }
        int pixels[] = null;
        Image image = null;
        // Without a palette section there are no pixels, so bitmap frames draw nothing.
        if (vectorOnly || (flags & 0x1000000) == 0) return;
        if (images != null && images[paletteIndex] != null) image = images[paletteIndex][frame];
        if (image == null) {
            if ((pixels = getFramePixels(frame)) == null) return;
            int transformed[] = new int[width * height];
            int out = 0;
            // Subtraction binds tighter than &, so this switches on transform & 7; case 0 draws
            // the decoded buffer directly.
            switch (transform & 8 - 1) {
            default:
                break;

            case 0:
                transformed = pixels;
                break;

            // Each output row is read backwards from the end of the same source row, so the row
            // [a, b, c] becomes [c, b, a].
            case 1:
                for (int row = 0; row < height; row++) {
                    int src = (row + 1) * width;
                    for (int col = 0; col < width; col++) transformed[out++] = pixels[--src];

                }
                break;

            // Whole rows are copied in reverse order, which flips the frame vertically.
            case 2:
                for (int row = 0; row < height; row++) {
                    System.arraycopy(pixels, (height - row - 1) * width, transformed, out, width);
                    out += width;
                }

                break;

            // Reads from the end of row height-1-row backwards, combining both flips into a
            // 180-degree turn.
            case 3:
                for (int row = 0; row < height; row++) {
                    int src = (height - row) * width;
                    for (int col = 0; col < width; col++) transformed[out++] = pixels[--src];

                }
                break;

            // Cases 4 to 7 read the source with a stride of height, as columns of height pixels,
            // and differ only in which end the column and row indexes count from.
            case 4:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) transformed[out++] = pixels[height * (width - 1 - col) + row];

                }
                break;

            case 5:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) transformed[out++] = pixels[height * (width - 1 - col) + (height - 1 - row)];

                }
                break;

            case 6:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) transformed[out++] = pixels[row + col * height];

                }
                break;

            case 7:
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) transformed[out++] = pixels[(height - 1 - row) + col * height];

                }
                break;
            }
            graphics.drawRGB(transformed, 0, width, x, y, width, height, hasAlpha);
        } else {
            // An anchor of 0 is treated by lcdui as TOP|LEFT, so the region's corner goes at x, y.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformMap[transform & 7], x, y, 0);
        }
    }

    /**
     * The result is the shared buffer, so callers must use it before the next decode; it is null
     * once releaseCache has run.
     */
    private int[] getFramePixels(int frame) {
        if (pixelData == null || pixelOffsets == null) return null;
        decodePixels(pixelData, pixelOffsets[frame], getFrameWidth(frame), getFrameHeight(frame));
        return pixelBuffer;
    }

    private void decodePixels(byte pixels[], int offset, int width, int height) {
        int out = 0;
        int count = width * height;
        // 131072 ints, more than the 65025 pixels of a 255 × 255 frame.
        if (pixelBuffer == null) pixelBuffer = new int[524288 / 4];
        int palette[] = null;
        // With no palettes the buffer is left as it was.
        if (palettes == null) return;
        if (multiPalette) palette = palettes[0];
        else palette = palettes[paletteIndex];
        int code = 0;
        if (paletteCodec == 25840) {
            // run-length: low bits are the colour index, high bits the repeat count
            while (out < count) {
                code = pixels[offset++] & 0xff;
                int c = palette[code & indexMask];
                // In this mode only colours that are not fully opaque in palette 0 change; they
                // take their alpha byte from the low byte of the active palette's entry at the
                // same index.
                if (multiPalette && paletteIndex != 0 && (c & 0xff000000) != -16777216)
                    c = (palettes[paletteIndex][code & indexMask] & 0xff) << 24 | c & 0xffffff;
                // Writes the count plus one pixel: with indexShift 4, the byte 0x35 gives
                // palette[5] four times.
                for (code >>= indexShift; code-- >= 0; ) pixelBuffer[out++] = c;
            }
        } else if (paletteCodec == 10225) {
        // A byte above 127 starts a run of (byte - 128) copies of the entry named by the next
        // byte; any other byte is itself one index. 0x83 0x07 gives palette[7] three times, and
        // then 0x02 gives palette[2] once.
        while (out < count) {
            int run;
            if ((run = pixels[offset++] & 0xff) > 127) {
                int c = palette[pixels[offset++] & 0xff];
                for (run -= 128; run-- > 0; ) pixelBuffer[out++] = c;
                continue;
            }
            pixelBuffer[out++] = palette[run];
            }
        } else if (paletteCodec == 22258) {
            // A byte above 127 is followed by (byte - 128) literal indexes; any other byte repeats
            // the next byte's colour that many times. 0x82 0x01 0x04 gives palette[1] then
            // palette[4], and 0x03 0x09 gives palette[9] three times.
            while (out < count) {
                int run;
                if ((run = pixels[offset++] & 0xff) > 127) {
                    for (run -= 128; run-- > 0; )
                        pixelBuffer[out++] = palette[pixels[offset++] & 0xff];
                    continue;
                }
                int c = palette[pixels[offset++] & 0xff];
                for (; run-- > 0; )
                    pixelBuffer[out++] = c;
            }
        } else if (paletteCodec == 5632) {
            // Two 4-bit indexes per byte, high nibble first, so 0x3A gives palette[3] then
            // palette[10]; the mask removes the sign bits that >> carries in.
            while (out < count) {
                byte packed = pixels[offset++];
                pixelBuffer[out++] = palette[packed >> 4 & 0xf];
                pixelBuffer[out++] = palette[packed & 0xf];
            }
        } else if (paletteCodec == 1024) {
            // Four 2-bit indexes per byte, from the top bits down.
            while (out < count) {
                byte packed = pixels[offset++];
                pixelBuffer[out++] = palette[packed >> 6 & 3];
                pixelBuffer[out++] = palette[packed >> 4 & 3];
                pixelBuffer[out++] = palette[packed >> 2 & 3];
                pixelBuffer[out++] = palette[packed & 3];
            }
        } else if (paletteCodec == 512) {
            // Eight 1-bit indexes per byte, most significant bit first.
            while (out < count) {
                byte packed = pixels[offset++];
                pixelBuffer[out++] = palette[packed >> 7 & 1];
                pixelBuffer[out++] = palette[packed >> 6 & 1];
                pixelBuffer[out++] = palette[packed >> 5 & 1];
                pixelBuffer[out++] = palette[packed >> 4 & 1];
                pixelBuffer[out++] = palette[packed >> 3 & 1];
                pixelBuffer[out++] = palette[packed >> 2 & 1];
                pixelBuffer[out++] = palette[packed >> 1 & 1];
                pixelBuffer[out++] = palette[packed & 1];
            }
        } else if (paletteCodec == 22018) while (out < count) pixelBuffer[out++] = palette[pixels[offset++] & 0xff];
    }

    /**
     * Installs the char-to-sprite map and derives text metrics from frame 0 and cell 0; every text
     * method reads charMap and these metrics, so this must run first.
     */
    final void setCharMap(byte byteMap[]) {
        charMap = byteMap;
        computeAscent();
        computeSpaceWidth();
        computeLineGap();
        computeLetterSpacing();
    }

    /**
     * A frame 0 height of 12 gives ascent 6; with lineGap 12 the line pitch is 18.
     */
    private void computeAscent() {
        ascent = getFrameHeight(0) / 2;
    }

    private void computeSpaceWidth() {
        spaceWidth = getFrameWidth(0);
    }

    private void computeLetterSpacing() {
        // The x offset of cell 0 is added after every glyph.
        letterSpacing = getCellOffsetX(0);
    }

    private void computeLineGap() {
        lineGap = getFrameHeight(0);
    }

    // Entry 0 holds the line count, then pairs of (end index, width) per line
    final short[] wrapText(String s, int maxWidth) {
        // Breaks only at spaces or '\n', measuring each glyph as its sprite width plus
        // letterSpacing; a line with no space since the last break is never split, however wide.
        // The escapes follow renderText: '~' and '\001' skip the next char, '\002' measures the
        // next char as a raw sprite index, and other chars below ' ' add nothing. Widths are
        // shorts.
        int length = s.length();
        short totalWidth = 0;
        short outIndex = 1;
        short lastSpace = 0;
        short wordWidth = 0;
        boolean canBreak = false;
        for (int pos = 0; pos < length; pos++) {
            char c = s.charAt(pos);
            if (c == '~') ++pos;
            else if (c == ' ') {
                totalWidth += spaceWidth;
                lastSpace = (short) pos;
                wordWidth = 0;
                canBreak = true;
                // When a space pushes the line past maxWidth, trailing spaces come off its width,
                // the scan skips the whole run of spaces, and the break is recorded at the first
                // character after the run.
                if (totalWidth > maxWidth) {
                    canBreak = false;
                    int back = lastSpace;
                    while (back >= 0 && s.charAt(back) == ' ') {
                        --back;
                        totalWidth -= spaceWidth;
                    }
                    // Stops on the first non-space; stepping back one lets the loop's pos++ land
                    // on it.
                    for (; lastSpace < length && s.charAt(lastSpace) == ' '; ++lastSpace) ;
                    pos = --lastSpace;
                    lineBreaks[outIndex++] = (short)(lastSpace + 1);
                    lineBreaks[outIndex++] = totalWidth;
                    totalWidth = 0;
                }
            }
            else if (c == '\n') {
                lineBreaks[outIndex++] = (short)pos;
                lineBreaks[outIndex++] = totalWidth;
                totalWidth = 0;
                wordWidth = 0;
            } else {
                int glyph;
                if (c < ' ') {
                    if (c == '\001') {
                        ++pos;
                        continue;
                    }
                    if (c != '\002') continue;
                    ++pos;
                    glyph = s.charAt(pos);
                }
                else glyph = charMap[c] & 0xff;
                computeModuleBox(bounds, glyph, 0, 0, 0, 0, 0);
                int advance = (bounds[2] - bounds[0] >> 8) + letterSpacing;
                wordWidth += advance;
                // Breaks only if a space has been seen since the last break. With spaceWidth 3,
                // advances of 4 and maxWidth 20, "abc def" reaches 23 at 'e'. The line then ends
                // at index 4 with width 23 - 3 - 8 = 12, and the scan restarts at index 4 to
                // measure "def" again.
                if ((totalWidth += advance) > maxWidth && canBreak) {
                    canBreak = false;
                    int back = lastSpace;
                    while (back >= 0 && s.charAt(back) == ' ') {
                        --back;
                        totalWidth -= spaceWidth;
                    }
                    lineBreaks[outIndex++] = (short)(lastSpace + 1);
                    lineBreaks[outIndex++] = (short)(totalWidth - wordWidth);
                    totalWidth = 0;
                    pos = lastSpace;
                }
            }
        }

        // The last line is recorded only when it has width, so a string ending in '\n' gets no
        // empty final line.
        if (totalWidth != 0) {
            lineBreaks[outIndex++] = (short)length;
            lineBreaks[outIndex++] = totalWidth;
        }

        // outIndex starts at 1 and grows by 2 per line, so 3 lines give 7 / 2 = 3.
        lineBreaks[0] = (short)(outIndex / 2);
        return lineBreaks;
    }

    /**
     * Draws lines of a wrapText result from firstLine onward, at most lastLine of them (-1 for
     * all), one pitch apart. Each line sets lineStart/lineEnd and calls renderText, which walks
     * only that slice; palette escapes carry from line to line, and the palette is restored at the
     * end. alignment uses lcdui Graphics anchor bits: 1 HCENTER, 2 VCENTER, 8 RIGHT and 0x20
     * BOTTOM.
     */
    final void drawWrapped(Graphics graphics, String s, short lineBreaks[], int x, int y, int firstLine, int lastLine, int alignment) {
        short totalLines = lineBreaks[0];
        if (lastLine == -1) lastLine = totalLines + 1;
        int lineHeight = ascent + lineGap;
        // Bottom alignment moves the block up by pitch × (lines - 1), and centre alignment by half
        // of that.
        if ((alignment & 0x20) != 0)
            y -= lineHeight * (totalLines - 1);
        else if ((alignment & 2) != 0)
            y -= (lineHeight * (totalLines - 1)) >> 1;
        savedPaletteIndex = paletteIndex;
        int drawn = 0;
        for (int line = firstLine; line < totalLines && drawn <= lastLine - 1; line++) {
            lineStart = line <= 0 ? 0 : lineBreaks[(line - 1) * 2 + 1];
            lineEnd = lineBreaks[line * 2 + 1];
            // A break made at '\n' ends before the newline, so without this step the next line
            // would begin with it.
            if (lineStart < s.length() && s.charAt(lineStart) == '\n') ++lineStart;
            int lineX = x;
            int lineY = y + drawn * lineHeight;
            if ((alignment & 0x2b) != 0) {
                // Each line is aligned by its own width, stored at lineBreaks[line * 2 + 2].
                if ((alignment & 8) != 0)
                    lineX -= lineBreaks[(line + 1) * 2];
                else if ((alignment & 1) != 0)
                    lineX -= lineBreaks[(line + 1) * 2] >> 1;
                if ((alignment & 0x20) != 0)
                    lineY -= getFrameHeight(1);
                else if ((alignment & 2) != 0) lineY -= getFrameHeight(1) >> 1;
            }
            // Alignment is 0 here because it has already been applied; false keeps palette changes
            // across lines.
            renderText(graphics, s, lineX, lineY, 0, false);
            drawn++;
        }
        // Reset so that later measureText and renderText calls cover whole strings again.
        lineStart = -1;
        lineEnd = -1;
        paletteIndex = savedPaletteIndex;
    }

    /**
     * Sets maxLineWidth to the widest line and penY to the text height, which starts at lineGap
     * and grows by ascent + lineGap for each '\n'. Escapes are skipped exactly as renderText
     * handles them.
     */
    final void measureText(String s) {
        maxLineWidth = 0;
        penY = lineGap;
        int width = 0;
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : s.length();
        for (int pos = start; pos < end; pos++) {
            char c = s.charAt(pos);
            if (c == '~') {
                pos++;
                continue;
            }
            int glyph;
            if (c > ' ')
                glyph = charMap[c] & 0xff;
            else if (c == ' ') {
                width += spaceWidth;
                continue;
            } else if (c == '\n') {
                if (width > maxLineWidth) maxLineWidth = width;
                width = 0;
                penY += ascent + lineGap;
                continue;
            }
            else if (c == '\001') {
                pos++;
                continue;
            }
            else if (c != '\002') continue;
            else {
                pos++;
                glyph = s.charAt(pos);
            }
            computeModuleBox(bounds, glyph, 0, 0, 0, 0, 0);
            width = width + (bounds[2] - bounds[0] >> 8) + letterSpacing;
        }

        if (width > maxLineWidth) maxLineWidth = width;
        // The trailing letterSpacing after the last glyph is dropped: glyphs of width 5 and 6 with
        // spacing 1 measure 13 - 1 = 12.
        if (maxLineWidth > 0) maxLineWidth = maxLineWidth - letterSpacing;
    }

    /**
     * Draws a string, which may contain '\n', at x, y with Graphics anchor alignment; palette
     * escapes inside it do not outlast the call.
     */
    final void drawText(Graphics graphics, String s, int x, int y, int alignment) {
        renderText(graphics, s, x, y, alignment, true);
    }

    /**
     * The pen starts at y raised by cell 0's y offset. Aligned text is measured first, then moved
     * left by all or half of maxLineWidth and up by all or half of penY.
     */
    private void renderText(Graphics graphics, String s, int x, int y, int alignment, boolean restorePalette) {
        int top = y - getCellOffsetY(0);
        if ((alignment & 0x2b) != 0) {
            measureText(s);
            if ((alignment & 8) != 0)
                x -= maxLineWidth;
            else if ((alignment & 1) != 0)
                x -= maxLineWidth >> 1;
            if ((alignment & 0x20) != 0)
                top -= penY;
            else if ((alignment & 2) != 0) top -= penY >> 1;
        }
        int penX = x;
        int lineY = top;
        if (restorePalette) savedPaletteIndex = paletteIndex;
        int start = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : s.length();
        for (int pos = start; pos < end; pos++) {
            char c = s.charAt(pos);
            if (c == '~') {
                // '~' followed by a digit selects a palette
                pos++;
                int digit;
                // '0' is 48, so "~2" selects palette 2; a digit at or above paletteCount is
                // ignored.
                if ((digit = s.charAt(pos) - 48) < paletteCount) paletteIndex = digit;
                continue;
            }
            int glyph;
            if (c > ' ')
                glyph = charMap[c] & 0xff;
            else if (c == ' ') {
                penX += spaceWidth;
                continue;
            } else if (c == '\n') {
                penX = x;
                lineY += ascent + lineGap;
                continue;
            }
            else if (c == '\001') {
                pos++;
                if (s.charAt(pos) < paletteCount) paletteIndex = s.charAt(pos);
                if (s.charAt(pos) == '\u00ff') paletteIndex = savedPaletteIndex;
                continue;
            }
            else if (c != '\002') continue;
            else {
                // The next char's value is drawn directly as a sprite index, without going through
                // charMap.
                pos++;
                glyph = s.charAt(pos);
            }
            paintSpriteModules(graphics, glyph, penX, lineY, 0, 0, 0);
            // Advances by the glyph sprite's bound width plus letterSpacing.
            computeModuleBox(bounds, glyph, 0, 0, 0, 0, 0);
            penX = penX + (bounds[2] - bounds[0] >> 8) + letterSpacing;
        }

        // drawWrapped passes false and restores the palette once, after all lines.
        if (restorePalette) paletteIndex = savedPaletteIndex;
    }

    /**
     * An index at or above paletteCount is ignored, and the current palette is kept.
     */
    final void setPaletteIndex(int index) {
        if (index < paletteCount) paletteIndex = index;
    }

    /**
     * Allocates the scratch rectangle that computeModuleBox fills.
     */
    Sprite() {
        bounds = new int[4];
        vectorOnly = false;
        hasByteOffsets = false;
        hasShortOffsets = false;
    }

    static {
        // PNG signature and chunk building blocks (not used)
        byte pngSignature[] = {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        byte ihdrTag[] = {
            73, 72, 68, 82
        };
        byte plteTag[] = {
            80, 76, 84, 69
        };
        byte trnsTag[] = {
            116, 82, 78, 83
        };
        byte idatTag[] = {
            73, 68, 65, 84
        };
        byte iendTag[] = {
            73, 69, 78, 68
        };
        byte rgbaHeaderTail[] = {
            8, 6, 0, 0, 0
        };
        byte paletteHeaderTail[] = {
            8, 3, 0, 0, 0
        };
        byte iendChunk[] = {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
            96, -126
        };
        byte zlibHeader[] = {
            120, -100, 1
        };
    }
}
