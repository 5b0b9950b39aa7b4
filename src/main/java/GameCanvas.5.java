import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean ready = false;
    public static int debugStep = 0;

    public static InputStream dataStream;
    public static int entryCount;
    public static int headerSize;
    public static String currentPath;
    public static int[] entryOffsets;
    public static int[] entrySizes;

    public static short[][] shortTable;
    public static Graphics graphics;
    public static Image[][] images2;
    public static Image[] images;
    public static int hitPoints;
    public static int[] colorBuffer;
    public static int[] indexBuffer;
    public static DataBlock loader = new DataBlock(null);
    public static byte[] levelData;
    public static int levelTime;
    public static byte[][] imageData;
    public static int bonusTimer;
    public static int cameraX;
    public static int activeIndex;
    public static int[][] cameraOffsets;
    public static short[][][] entityPaths;
    public static short[][] actionData;
    public static short[][] spriteFrames;
    public static short[][] animTiles;
    public static Sprite player;
    public static Sprite boss;
    public static Sprite background;
    public static byte[][] frameTable;
    public static short[][][] animTable;
    public static Image[] bufferImages;
    public static Graphics bufferGraphics;
    public static int levelPhase;
    public static byte[][] animTable2;
    public static int[] cachedData;
    public static int[][] activeLevelTable;
    public static Image[][] cachedImages;
    public static Image[] cachedRows;
    public static Animation[] cachedSprites;
    public static short[][][] animFrames;
    public static byte[][] cachedTexts;
    public static Animation[] animations;
    public static Image[] cachedFonts;
    public static int lastSpawn;
    public static int argument;
    public static int deathCount;
    public static byte levelIndex;
    public static byte[] frameSequence = {0, 1, 2, 3, 4};
    public static int selectedIndex = -1;

    public static int alpha;
    public static int hitCount;

    /**
     * Each op is two bytes: bits 0-4 of the first give the type, bits 5-7 go to deathCount (0..7),
     * and the second is a signed argument, so 0xFF reads as -1. Example: first byte 0x43 gives
     * type 3 and deathCount 2.
     */
    public static final void loadOp(int opIdx) {
        bonusTimer = (short) levelData[opIdx * 2] & 31;
        argument = levelData[opIdx * 2 + 1];
        deathCount = (short) levelData[opIdx * 2] & 224;
        deathCount = deathCount >> 5 & 31;

        // Only type 1 advances levelTime, so a layer's type 0 op has to come before its type 1 op
        // to fill the same layer slot.
        switch (bonusTimer) {
            case 0:
                colorBuffer[levelTime] = argument;
                if (images[levelTime] != null) break;
                images[levelTime] = loadImage("/TILESET.pak", argument, 0, 0);
                break;
            case 1:
                indexBuffer[levelTime] = argument;
                if (argument != -1) {
                    if (imageData[levelTime] != null) {
                        ++levelTime;
                        break;
                    }
                    // openTilemap sets cameraOffsets[levelTime][3] to the map height in tiles,
                    // which the buffer height below depends on.
                    openTilemap("/TILEMAP.pak", levelTime, argument);
                    // 10 = tileWidth
                    bufferImages[levelTime] = Image.createImage(14 * 10, cameraOffsets[levelTime][3] * 10);
                } else {
                    // Argument -1 means the layer is the tileset image itself; its size in
                    // 10-pixel tiles is used instead, e.g. a 140 by 60 image gives 14 by 6.
                    cameraOffsets[levelTime][2] = images[levelTime].getWidth() / 10;
                    cameraOffsets[levelTime][3] = images[levelTime].getHeight() / 10;
                    imageData[levelTime] = null;
                    bufferImages[levelTime] = null;
                }
                ++levelTime;
                break;
            case 2:
                if (animations[argument] != null) break;
                animations[argument] = new Animation();
                openResource("/ANIM.pak");
                animations[argument].load(argument);
                break;
            case 3:
                if (images2[argument][0] != null) break;
                openResource("/SPRITE.pak");
                // Sprites 2, 3 and 25 take a level-dependent frame and are stored by this call,
                // since loadImageFrame with mode 2 alone does not store them.
                if (argument == 2 || argument == 3 || argument == 25) {
                    if (frameSlot(levelIndex) < frameSequence.length) {
                        images2[argument][0] = loadImageFrame("/SPRITE.pak", argument, frameSequence[frameSlot(levelIndex)], 2, deathCount);
                    } else {
                        images2[argument][0] = loadImageFrame("/SPRITE.pak", argument, 0, 2, deathCount);
                    }
                } else {
                    // Mode 1 makes loadImageFrame store the image in images2[argument][0] itself.
                    loadImageFrame("/SPRITE.pak", argument, 0, 1, deathCount);
                }
                break;
            case 4:
                if (animTable[argument] != null) break;
                openResource("/SCRIPT.pak");
                loadScript(argument);
        }
    }

    /**
     * Reuses assets cached from the previous level for the ops in levelData, decoded as in loadOp.
     * debugStep marks the type being applied, e.g. 3300 for type 3.
     */
    public static final void applyPreloaded() {
        for (int i = 0; i < levelData.length / 2; i++) {
            // bonusTimer
            int dataType = (short) levelData[i * 2] & 31;
            // argument
            byte argument = levelData[i * 2 + 1];

            debugStep = 3000 + dataType * 100;

            switch (dataType) {
            case 0:
                if (cachedFonts == null) {
                    break;
                }
                for (int j = 0; j < colorBuffer.length; j++) {
                    if (argument == colorBuffer[j]) {
                        images[levelTime] = cachedFonts[j];
                    }
                }
                break;
            case 1:
                if (animTable2 == null) {
                    // levelTime advances for every type 1 op, even without a cache or a match, so
                    // layer slots stay aligned with loadOp.
                    levelTime++;
                    break;
                }
                if (argument != -1) {
                    for (int j = 0; j < indexBuffer.length; j++) {
                        if (argument == indexBuffer[j]) {
                            imageData[levelTime] = animTable2[j];
                            bufferImages[levelTime] = cachedRows[j];
                            cameraOffsets[levelTime][2] = activeLevelTable[j][2];
                            cameraOffsets[levelTime][3] = activeLevelTable[j][3];
                        }
                    }
                }
                levelTime++;
                break;
            case 2:
                if (cachedSprites == null) {
                    break;
                }
                animations[argument] = cachedSprites[argument];
                break;
            case 3:
                if (cachedImages == null) {
                    break;
                }
                if (argument != 2 && argument != 3 && argument != 25) {
                    images2[argument] = cachedImages[argument];
                    break;
                }
                byte newIdx = 0;
                if (frameSlot(levelIndex) < frameSequence.length) {
                    newIdx = frameSequence[frameSlot(levelIndex)];
                }
                byte oldIdx = 0;
                // On the first level there is no previous level and oldIdx stays 0.
                if (levelIndex - 1 >= 0 && frameSlot(levelIndex - 1) < frameSequence.length) {
                    oldIdx = frameSequence[frameSlot(levelIndex - 1)];
                }
                // Same frame as the previous level, so the cached image still fits.
                if (newIdx == oldIdx) {
                    images2[argument] = cachedImages[argument];
                    break;
                }
                // Frame changed: the sprite's old image is dropped along with the images2 entry so
                // the old frame is not shown.
                if (argument == 2) {
                    if (player != null && player.frame != null) {
                        player.frame.image = null;
                    }
                } else if (argument == 3) {
                    if (background != null && background.frame != null) {
                        background.frame.image = null;
                    }
                } else if (boss != null && boss.frame != null) {
                    boss.frame.image = null;
                }
                images2[argument] = null;
                break;
            case 4:
                if (animFrames == null) {
                    break;
                }
                animTable[argument] = animFrames[argument];
                frameTable[argument] = cachedTexts[argument];
                break;
            default:
                break;
            }
        }
    }

    public static final Image loadImage(String name, int entryIdx, int frameIdx, int mode) {
        return loadImageFrame(name, entryIdx, frameIdx, mode, 0);
    }

    public static int comboCount, comboCount3, coins2;

    /**
     * Draws text on a black strip, then crops it at the rightmost column holding a non-black
     * pixel. Entry 48 gets a 70-pixel strip, all others 28.
     */
    public static final void renderText(String text, int entryIdx) {
        int rowLen = 28;
        int charCount = 0;

        if (entryIdx == 48) {
            rowLen = 70;
        }

        Image tmpImage = Image.createImage(rowLen, 10);
        // drawString draws through the static graphics field, so it is pointed at the strip here
        // and restored at the end.
        Graphics prevGraphics = graphics;
        graphics = tmpImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, rowLen, 10);

        int[] srcPixels = new int[rowLen * 10];
        drawString(text, 0, 0, -2, 20);
        tmpImage.getRGB(srcPixels, 0, rowLen, 0, 0, rowLen, 10);

        // Find the rightmost column that holds a drawn pixel
        for (int i = rowLen - 1; i > 0 && charCount == 0; i--) {
            for (int j = 0; j < 10; j++) {
                if ((srcPixels[j * rowLen + i] & 0xFFFFFF) == 0) continue;
                charCount = i; break;
            }
        }

        int[] dstPixels = new int[charCount * 10];
        for (int i = 0; i < charCount; i++) {
            for (int j = 0; j < 10; j++) {
                // Black becomes fully transparent and every other pixel fully opaque.
                if ((srcPixels[j * rowLen + i] & 0xFFFFFF) == 0) {
                    dstPixels[j * charCount + i] = srcPixels[j * rowLen + i] & 0xFFFFFF;
                    continue;
                }
                dstPixels[j * charCount + i] = srcPixels[j * rowLen + i] | 0xFF000000;
            }
        }

        images2[entryIdx][0] = null;
        images2[entryIdx][0] = Image.createRGBImage(dstPixels, charCount, 10, true);
        graphics = prevGraphics;
    }

    /**
     * Entry layout: three 16-bit lengths (leading block, trailing block, one frame), the leading
     * block, the trailing block, a 16-bit frame count, then the frames. The chosen frame is
     * spliced between the two blocks and decoded as one image. Example: lengths 40, 12, 200 give a
     * 252-byte buffer with the frame at bytes 40 to 239.
     */
    public static final Image loadImageFrame(String name, int entryIdx, int frameIdx, int mode, int grpOverride) {
        Image result = null;

        try {
            openPak(name);

            if (hitPoints == -1) {
                seekEntry(entryIdx);
            } else {
                seekEntry2(entryIdx);
            }

            int clutLen = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            int palLen = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            int frameDataSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;

            byte[] sharedData = new byte[clutLen + frameDataSize + palLen];

            if (dataStream.read(sharedData, 0, clutLen) != clutLen) return null;
            // The trailing block comes before the frames in the stream, so it is read straight
            // into its final place after the frame slot.
            if (dataStream.read(sharedData, clutLen + frameDataSize, palLen) != palLen) return null;

            int totalFrames = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;

            if (hitPoints != -1) {
                // Advances by everything this call consumes: 6 length bytes, 2 count bytes, both
                // blocks and frames 0..frameIdx. Example: 40 + 12 + 200 * 2 + 8 = 460 for frameIdx
                // 1.
                hitPoints += (clutLen + palLen + frameDataSize * (frameIdx + 1) + 8);
            }

            if (totalFrames < frameIdx) return null;
            if (frameIdx != 0) {
                dataStream.skip(frameIdx * frameDataSize);
            }

            if (dataStream.read(sharedData, clutLen, frameDataSize) != frameDataSize) return null;

            result = Image.createImage(sharedData, 0, clutLen + frameDataSize + palLen);

            // Mode 1 alone stores the image at slot 0, modes 1 and 2 together store it at slot
            // frameIdx; mode 2 alone only returns it.
            if ((mode & 1) != 0 && (mode & 2) == 0) {
                for (int i = 0; i < 1; i++) {
                    images2[entryIdx][i] = result;
                }
            } else {
                if ((mode & 1) != 0 && (mode & 2) != 0) {
                    images2[entryIdx][frameIdx] = result;
                }
            }

        } catch (Exception e) {
            return null;
        }

        // With hitPoints other than -1 the stream stays open so later loads continue reading from
        // it.
        if (hitPoints == -1) {
            try {
                if (dataStream != null) dataStream.close();
                dataStream = null;
            } catch (Exception ignored) {}
            System.gc();
        }

        return result;
    }

    public static final void loadLevel() {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        openPak("/LEVEL.pak");
        seekEntry(levelIndex);
        try {
            // Load Opcodes Level (Layers)
            levelData = new byte[dataStream.read() * 2];
            dataStream.read(levelData);
            // Load Camera Rect(s)
            cameraX = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            cameraOffsets = new int[cameraX][];
            for (i = 0; i < cameraX; i++) {
                cameraOffsets[i] = new int[11];
            }
            // Main Camera ID
            activeIndex = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            // Spawn Locations for Camera
            entityPaths = new short[cameraX][][];
            for (i = 0; i < cameraX; i++) {
                int x = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                int y = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                // Only the active camera keeps the x value in slot 7; the others keep it in slot
                // 8. Slot 9 holds y scaled by the 10-pixel tile size.
                if (i == activeIndex) {
                    cameraOffsets[i][7] = x;
                    cameraOffsets[i][8] = 0;
                } else {
                    cameraOffsets[i][8] = x;
                    cameraOffsets[i][7] = 0;
                }
                cameraOffsets[i][9] = (y * 10);
                // Read Spawn Points for Camera
                int points = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                entityPaths[i] = new short[points][];
                // Read Spawn Points
                for (j = 0; j < points; j++) {
                    entityPaths[i][j] = new short[3];
                    for (k = 0; k < 3; k++) {
                        entityPaths[i][j][k] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                    }
                }
            }
            setLayerSpeed(cameraOffsets[activeIndex][7]);
            spriteFrames = new short[j = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i = 0; i < j; i++) {
                spriteFrames[i] = new short[8];
                for (k = 0; k < 8; k++) {
                    spriteFrames[i][k] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                }
            }
            animTiles = new short[k = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i = 0; i < k; i++) {
                animTiles[i] = new short[4];
                for (j = 0; j < 4; j++) {             // 4 Shorts stored
                    animTiles[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                }
            }
            // Action records; the leading type selects how many values follow
            actionData = new short[l = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i = 0; i < l; i++) {
                // Values per type: 0 and 7 take 8, 2 takes 12, 3 takes 13, 4 takes 4, 5 takes 2, 6
                // takes 5, 8 and 9 take 1. Any other type leaves the entry null and reads nothing
                // further for it.
                switch (i1 = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)) {
                    case 0:
                    case 7:
                        actionData[i] = new short[9];
                        actionData[i][0] = (short) i1;
                        for (j = 1; j <= 8; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 2:
                        actionData[i] = new short[13];
                        actionData[i][0] = (short) i1;
                        for (j = 1; j <= 12; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 3:
                        actionData[i] = new short[14];
                        actionData[i][0] = (short) i1;
                        for (j = 1; j <= 13; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 4:
                        actionData[i] = new short[5];
                        actionData[i][0] = (short) i1;
                        for (j = 1; j <= 4; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 5:
                        actionData[i] = new short[3];
                        actionData[i][0] = (short) i1;
                        for (j = 1; j <= 2; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 6:
                        actionData[i] = new short[6];
                        actionData[i][0] = (short) i1;
                        for (j = 1; j <= 5; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 8:
                    case 9:
                        actionData[i] = new short[2];
                        actionData[i][0] = (short) i1;
                        actionData[i][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        break;
                }
            }
        } catch (Exception ex) {
            return;
        }
        return;
    }

    public static final void openTilemap(String str, int i, int j) {
        try {
            openPak(str);
        } catch (Exception ex) { }
        loadTilemap(i, j);
    }

    public static final void loadTilemap(int i, int j) {
        int k = 0;
        int l = 0;
        seekEntry(j);
        try {
            // The entry is used only if its first three bytes are 10 and its sixth is 16;
            // otherwise cameraOffsets and imageData for the layer keep their earlier values.
            if (dataStream.read() != 10) return;
            if (dataStream.read() != 10) return;
            if (dataStream.read() != 10) return;
            dataStream.read();
            dataStream.read();
            if ((k = dataStream.read()) != 16) return;
            short short0 = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            short short1 = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            cameraOffsets[i][2] = short0; // Width
            cameraOffsets[i][3] = short1; // Height
            // Width times height bytes, e.g. 14 by 30 gives 420.
            imageData[i] = new byte[short0 * short1]; // One byte per tile
            dataStream.read(imageData[i]);
        } catch (Exception ex) {
            return;
        }
        return;
    }

    public static final void loadScript(int i) {
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        short aword0[][] = null;
        byte abyte0[] = null;
        openPak("/SCRIPT.pak");
        if (hitPoints == -1) {
            seekEntry(i);
        } else {
            seekEntry2(i);
        }
        try {
            // Entry layout: a 16-bit record count, four 16-bit values per record, then a byte
            // block whose length is the sum of values 1 to 3 over all records.
            aword0 = new short[j = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i1 = 0; i1 < j; i1++) {
                aword0[i1] = new short[4];
                aword0[i1][0] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                aword0[i1][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                aword0[i1][2] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                aword0[i1][3] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                j1 += aword0[i1][1];
                j1 += aword0[i1][2];
                j1 += aword0[i1][3];
            }
            abyte0 = new byte[j1];
            dataStream.read(abyte0);
            if (hitPoints != -1) {
                // Example: 3 records whose values total 10 give 2 + 24 + 10 = 36 bytes consumed.
                hitPoints += (2 + j * 8 + j1);
            }
            // Tables are stored only when every read before this succeeded.
            frameTable[i] = abyte0;
            animTable[i] = aword0;
        } catch (Exception ex) { }
        if (hitPoints == -1) {
            debugStep = 205;
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static final byte[][] loadTexts(int i) {
        int j = 0;
        byte[][] abyte0 = null;
        openPak("/TEXT.pak");
        seekEntry(i);
        try {
            // Entry layout: a 16-bit string count, then each string as a 16-bit length followed by
            // its bytes.
            abyte0 = new byte[j = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (int k = 0; k < j; k++) {
                byte[] abyte1 = new byte[((short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8))];
                dataStream.read(abyte1);
                abyte0[k] = abyte1;
            }
        } catch (Exception exception) { }
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
        } catch (Exception exception1) { }
        return abyte0;
    }

    public static int[] scratch;
    public static int[] cosTable;
    public static int[] speeds;

    public static final void loadMathTables() {
        try {
            openPak("/MATH.pak");
            seekEntry(0);
            // Each table holds 257 little-endian 32-bit values; the lookups mask the index to
            // 0..255, so entry 256 is never read through them.
            scratch = new int[257];
            for (int i = 0; i < 257; i++) {
                scratch[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
            }
            debugStep = 206;
            // seekEntry opens a fresh stream for each table, so the previous one is closed first.
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception exception) { }
            // Must follow the read loop, or the loaded value would overwrite it.
            scratch[128] = 0xffffff00;
            seekEntry(1);
            cosTable = new int[257];
            for (int j = 0; j < 257; j++) {
                cosTable[j] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
            }
            debugStep = 207;
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception exception1) { }
            seekEntry(2);
            speeds = new int[257];
            for (int k = 0; k < 257; k++) {
                speeds[k] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
            }
            debugStep = 208;
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception exception2) { }
        } catch (Exception exception3) {
            return;
        }
    }

    /**
     * sinLookup and cosLookup need loadMathTables to run again after this.
     */
    public static final void releaseMathTables() {
        scratch = null;
        cosTable = null;
        speeds = null;
    }

    public static final int sinLookup(int i) {
        return scratch[i & 0xff];
    }

    public static final int cosLookup(int i) {
        return cosTable[i & 0xff];
    }

    /**
     * Arctangent approximation in 256ths of a turn, where k is the slope scaled by 256. For k up
     * to 256 the result rises from i; above that it falls from j. Example: k = 256 gives 65536 /
     * 1968 = 33, about an eighth turn; k = 512 gives 64 - 19 = 45.
     */
    public static final int interpolate(int i, int j, int k) {
        if (k <= 256) {
            return i + (256 * k) / (1536 + (432 * k * k) / 65536);
        }
        // k * k * 6 leaves int range once k passes about 18918, so slopes steeper than roughly 74
        // to 1 do not give a correct angle here.
        return j - (k * 256) / (432 + (k * k * 6) / 256);
    }

    /**
     * Returns the direction of (i, j) in 256ths of a turn: 0 for positive i alone, 64 for positive
     * j alone, 128 for negative i alone, 192 for negative j alone; (0, 0) yields 0. Example: (-1,
     * -1) gives 128 + 33 = 161.
     */
    public static final int atan2Lookup(int i, int j) {
        if (i > 0) {
            if (j > 0) {
                return interpolate(0, 64, (j * 256) / i);
            }
            if (j == 0) {
                return 0;
            }
            // j is negative here, so the slope is negated and the angle mirrored down from a full
            // turn.
            return 256 - interpolate(0, 64, (-(j * 256)) / i);
        }
        if (i == 0) {
            if (j > 0) {
                return 64;
            }
            if (j == 0) {
                return 0;
            }
            return 192;
        }
        if (j > 0) {
            return 128 - interpolate(0, 64, (-(j * 256)) / i);
        }
        if (j == 0) {
            return 128;
        }
        // Both are negative, so the quotient is positive and the angle counts up from 128.
        return interpolate(128, 192, (j * 256) / i);
    }

    public static final boolean openPak(String str) {
        // Reference comparison: only the same String instance, such as a repeated literal, skips
        // rereading the header; an equal string built at runtime rereads it.
        if (str == currentPath) {
            return true;
        }
        currentPath = str;
        if (hitPoints != -1) {
            closeResource();
        }
        try {
            // Paths start with "/", so the lookup is absolute from the resource root whichever
            // class resolves it.
            dataStream = currentPath.getClass().getResourceAsStream(str);
            // Header: a 16-bit little-endian entry count, then one 32-bit little-endian offset per
            // entry, measured from the end of the header. Example: 5 entries give headerSize 2 +
            // 20 = 22.
            entryCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
                if (i != 0) {
                    // Sizes come from offset differences, so the last entry's size stays 0.
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // Only the header table is kept; each read opens a fresh stream through seekEntry.
            dataStream.close();
            dataStream = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A supplied buffer is filled up to its own length; otherwise one of entrySizes[i] bytes is
     * made, which is 0 bytes for the last entry.
     */
    public static final byte[] readEntry(int i, byte[] abyte0) {
        if (i < 0 || i >= entryCount) {
            return null;
        }
        seekEntry(i);
        try {
            if (abyte0 == null) {
                abyte0 = new byte[entrySizes[i]];
            }
            dataStream.read(abyte0);
        } catch (Exception exception) { }
        debugStep = 209;
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
        } catch (Exception exception1) { }
        return abyte0;
    }

    /**
     * Opens a new stream and consumes offset + headerSize bytes to reach the entry. Example:
     * offset 3000 with headerSize 22 reads 1024, 1024, then 974 bytes. An index outside
     * 0..entryCount-1 leaves dataStream as it was.
     */
    public static final void seekEntry(int i) {
        if (i < 0 || i >= entryCount) {
            return;
        }
        int j = entryOffsets[i] + headerSize;
        byte[] abyte0 = new byte[1024];
        try {
            dataStream = currentPath.getClass().getResourceAsStream(currentPath);
            for (; j > 1024; j -= 1024) {
                dataStream.read(abyte0, 0, 1024);
            }
            if (j > 0) {
                dataStream.read(abyte0, 0, j);
            }
        } catch (Exception ex) { }
        return;
    }

}
