import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game canvas keeps all state in statics. Each renderFrame call advances the screen state held
 * in endingState by one frame and draws into graphics over a fixed 130 by 130 area. In every state
 * a negative inputState entry counts as a key press. counters[0] to [3] are scratch values whose
 * meaning changes per state. eventPending is a one-shot request that the state reading it clears.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * True only while the dialog states repaint the frozen play field beneath them.
     */
    public static boolean ready = false;
    public static int[] blockOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int currentLevel = -1;
    public static InputStream dataStream;
    public static short[][] charMap;
    public static short[][] charMetrics;
    public static byte[][] messageLines;
    public static Animation[] animations = null;
    public static DataBlock loader = new DataBlock(null);
    public static Image[][] images2 = null;
    public static Graphics bufferGraphics = null;
    public static int[] bufferPixels = null;
    public static int[] cachedData = null;
    public static Image[] images = null;
    public static Image[] bufferImages = null;
    public static byte[][] imageData = null;
    public static int[][] cameraOffsets = null;
    public static int cameraX;
    public static int activeIndex;
    public static boolean eventPending = false;
    public static Graphics graphics = null;
    public static int frameCount = 0;
    public static long currentTime = 0L;
    /**
     * Decremented once per frame while non-negative, so it settles at -1. A state that sets it to
     * n sees -1 after n + 1 frames.
     */
    public static int timer = 0;
    public static long lastTick = 0L;
    public static boolean animating = true;
    public static int menuSelection = 0;
    public static int subState = 0;
    public static boolean soundOn = true;
    public static int hitPoints = 0;
    public static DataBlock hud = new DataBlock(null);
    public static int alpha = 0;
    public static short[] counters = new short[4];
    public static short[][] drops = new short[15][3];
    public static byte comboCount = 0;
    public static byte direction = 0;
    public static byte aimStep = -1;
    public static int comboLimit = 0;
    public static boolean firstFrame = true;
    public static byte alertLevel = 0;
    public static boolean bonusUsed = false;
    public static byte comboCount2 = 0;
    public static byte lives = 0;
    public static int counter = 0;
    public static short bonus = 0;
    public static byte[] digitBuffer = new byte[4];
    public static int bonus2 = 0;
    public static byte difficulty = 2;
    public static int coins2 = 0;
    public static int lastKey = -1;
    public static int[] statCounters = new int[7];
    public static byte musicVolume = 0;
    public static byte levelIndex = 0;
    public static byte defaultLives = 3;
    /**
     * Static initialisers run in textual order, so saveLevel starts equal to defaultLives, which
     * is 3.
     */
    public static byte saveLevel = defaultLives;
    public static byte maxLevel = 0;
    /**
     * Kept in descending order; a new score is inserted above any equal entry.
     */
    public static int[] highScores = new int[10];
    /**
     * Three characters per entry, drawn from 'A' to 'Z', space and '0' to '9' by the name entry
     * screen.
     */
    public static char[][] highScoreNames = new char[10][3];
    public static byte[] levelData = null;
    public static short[][][] entityPaths = null;
    public static int levelTime;
    public static int levelPhase;
    public static int lastSpawn;
    public static int countdown = 0;
    public static int cooldown = 0;
    public static byte mode = 0;
    public static Sprite player = null;
    public static Sprite boss = null;
    public static Sprite background = null;
    public static Sprite foreground = null;
    public static int sceneIndex = 0;
    public static int cameraX3 = 0;
    public static short cameraX2 = 0;
    public static short cameraY = 0;
    public static Sprite focus = null;
    public static Sprite[] actorLists = null;
    public static byte[][] frameTable = null;
    public static short[][][] animTable = null;
    public static int cameraY2 = 0;
    public static byte lastDir = 0;
    public static byte spawnType = 0;
    public static int pendingSprite = -1;
    public static int pendingAnim = -1;
    public static DataBlock resourceStore = new DataBlock(null);
    public static Image[][] cachedImages = null;
    public static Animation[] cachedSprites = null;
    public static Image[] cachedFonts = null;
    public static Image[] cachedRows = null;
    public static byte[][] animTable2 = null;
    public static int[][] activeLevelTable = null;
    public static int[] colorBuffer = null;
    public static int[] indexBuffer = null;
    public static short[][][] animFrames = null;
    public static byte[][] cachedTexts = null;
    public static int bonusTimer;
    public static boolean keepRunning = false;
    public static int frameLimit = 60;
    public static boolean alarmOn = false;
    /**
     * Moves in steps of 30 between 0 and 90. alarmTime / 30 selects one of four messages. The
     * menus keep frameLimit equal to it and keepRunning equal to alarmOn.
     */
    public static int alarmTime = 60;
    public static Player[] musicPlayers;
    public static int debugStep;
    public static int pendingIndex;
    public static int pendingAmount;
    public static byte fontId;
    public static String errorMessage;
    public static int focusState;
    public static boolean audioReady;
    public static byte[] inputState;
    /**
     * Current screen state. -1, or any value without a case, makes renderFrame return after the
     * per-frame housekeeping.
     */
    public static byte endingState;

    // Updates and draws one frame of the current screen state.
    public static final void renderFrame() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int percent = 0;
        short bonusFactor = 0;
        int bonusPercent = 0;
        currentTime = System.currentTimeMillis();
        frameCount++;
        // lastTick moves forward only after more than a second has passed since it was last set.
        if (currentTime - lastTick > 1000L) {
            lastTick = currentTime;
        }
        // Flips every frame, giving a two-frame phase.
        animating = !animating;
        if (timer >= 0) {
            timer--;
        }
        // Reset to 1 every frame; drawing that needs font 0 passes it explicitly.
        fontId = 1;
        graphics.setClip(0, 0, 130, 130);
        // The labelled blocks route states to screens drawn after the switch. Breaking to
        // titleScreen resumes after that block (title screen), to mainMenu after its block (main
        // menu), to optionsMenu for options, and to creditsScreen for the credits scroller. A
        // plain break out of the switch reaches the continue-or-restart dialog. In each pair, the
        // even state does one-time setup and breaks, then moves to the odd state, which only
        // breaks, so setup runs once per entry.
        titleScreen: {
            mainMenu: {
                optionsMenu: {
                    creditsScreen: {
                        switch (endingState) {
                            case 0:
                                graphics.setClip(0, 0, 130, 130);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                // The splash is loaded only if not already held, so entering state
                                // 0 again does not reload it.
                                if (images2[39][0] == null) {
                                    loadImage("/SPRITE.pak", 39, 0, 1);
                                }
                                // Anchor 3 centres the image on (65, 65).
                                graphics.drawImage(images2[39][0], 65, 65, 3);
                                endingState = 1;
                                subState = 0;
                                drawProgressBar(subState, 7, false);
                                return;
                            // State 1 performs one loading step per frame, subState 0 to 7. It
                            // repaints the splash and progress bar first so the bar advances
                            // between steps.
                            case 1:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                graphics.drawImage(images2[39][0], 65, 65, 3);
                                drawProgressBar(subState, 7, false);
                                switch (subState) {
                                    case 0:
                                        {
                                            // The array has 39 slots; every animation index used
                                            // later (0, 26, 29, 37) must stay below that.
                                            animations = new Animation[39];
                                            animations[0] = new Animation();
                                            animations[0].load(0);
                                            animations[29] = new Animation();
                                            animations[29].load(29);
                                            break;
                                        }
                                    case 1:
                                        {
                                            loadImage("/SPRITE.pak", 0, 0, 3);
                                            loadImage("/SPRITE.pak", 0, 1, 3);
                                            loadImage("/SPRITE.pak", 29, 0, 3);
                                            loadImage("/SPRITE.pak", 29, 1, 3);
                                            createScrollBuffer();
                                            break;
                                        }
                                    case 2:
                                        messageLines = loadTexts(0);
                                        break;
                                    case 3:
                                        {
                                            loadImage("/SPRITE.pak", 40, 0, 1);
                                            break;
                                        }
                                    case 4:
                                        {
                                            loadImage("/SPRITE.pak", 26, 0, 1);
                                            animations[26] = new Animation();
                                            animations[26].load(26);
                                            loader.animation = animations[26];
                                            loader.play(0);
                                            break;
                                        }
                                    case 5:
                                        {
                                            loadImage("/SPRITE.pak", 42, 0, 1);
                                            loadImage("/SPRITE.pak", 43, 0, 1);
                                            loadImage("/SPRITE.pak", 41, 0, 1);
                                            break;
                                        }
                                    case 6:
                                        restartLevel();
                                        break;
                                    case 7:
                                        {
                                            counters[0] = 0;
                                            // counters[2] holds the width of image 42, and
                                            // counters[1] how many copies span 130 pixels plus one
                                            // for the partial copy. A 40-pixel image gives 130 /
                                            // 40 + 1 = 4.
                                            counters[2] = (short) images2[42][0].getWidth();
                                            counters[1] = (short) (130 / counters[2] + 1);
                                            loadGame();
                                            // Holds the splash for 19 frames unless keys 1 or 8
                                            // are pressed first.
                                            timer = 18;
                                            endingState = 2;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // This also runs after step 7, leaving subState at 8; state 2 does
                                // not read it.
                                subState++;
                                return;
                            case 2:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                // The top-left corner is computed by hand with anchor 20, placing
                                // the image where anchor 3 did in the earlier states.
                                graphics.drawImage(images2[39][0], 65 - images2[39][0].getWidth() / 2,
                                        65 - images2[39][0].getHeight() / 2, 20);
                                if (timer >= 0 && inputState[8] >= 0 && inputState[1] >= 0) {
                                    return;
                                }
                                endingState = 3;
                                // The splash image is dropped before the ten music players are set
                                // up.
                                images2[39][0] = null;
                                for (int i = 0; i < 10; i++) {
                                    loadMusic(i);
                                }
                                menuSelection = 0;
                                return;
                            // State 3 is a two-choice prompt shown once after loading. The choice
                            // sets alarmOn, keepRunning, alarmTime and frameLimit together, and is
                            // saved before the title screen.
                            case 3:
                                {
                                    drawBanner(false);
                                    drawText(messageLines[35], 0, 65, 22, 17);
                                    counters[0]++;
                                    // (counters[0] & 4) != 0 is true for four frames, then false
                                    // for four, so the selected line blinks over an eight-frame
                                    // cycle.
                                    if (menuSelection == 0 && (counters[0] & 4) != 0) {
                                        hud.style = 1;
                                    } else {
                                        hud.style = 0;
                                    }
                                    drawText(messageLines[31], fontId, 65, 78, 17);
                                    if (menuSelection == 1 && (counters[0] & 4) != 0) {
                                        hud.style = 1;
                                    } else {
                                        hud.style = 0;
                                    }
                                    drawText(messageLines[32], fontId, 65, 78 + charMetrics[fontId][1] + 1, 17);
                                    hud.style = 0;
                                    drawMessageLine(33, false);
                                    int choice;
                                    // A positive result is taken as confirm; cancel is ignored
                                    // here, so the prompt stays.
                                    if ((choice = pollMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            loadGame();
                                            // Values are reset to 60 only when the matching flag
                                            // was off, so an earlier nonzero time survives.
                                            if (!keepRunning) {
                                                frameLimit = 60;
                                            }
                                            if (!alarmOn) {
                                                alarmTime = 60;
                                            }
                                            keepRunning = true;
                                            alarmOn = true;
                                        } else {
                                            keepRunning = false;
                                            alarmOn = false;
                                            frameLimit = 0;
                                            alarmTime = 0;
                                        }
                                        saveGame(true, false);
                                        endingState = 4;
                                        return;
                                    }
                                    return;
                                }
                            // State 4 starts the title music once; state 5 keeps showing the title
                            // screen.
                            case 4:
                                endingState = 5;
                                playMusic(0, 1, 100);
                                break titleScreen;
                            case 5:
                                break titleScreen;
                            // State 6 enters the main menu. counters[3] = 50 starts the logo
                            // slide, and the tile count for image 42 is computed again.
                            case 6:
                                counter = 0;
                                menuSelection = 0;
                                counters[2] = (short) images2[42][0].getWidth();
                                counters[1] = (short) (130 / counters[2] + 1);
                                counters[3] = 50;
                                endingState = 7;
                                break mainMenu;
                            case 7:
                                break mainMenu;
                            case 8:
                                endingState = 9;
                                menuSelection = 0;
                                break optionsMenu;
                            case 9:
                                break optionsMenu;
                            // State 10 shows help two pages at a time. counters[3] is the first
                            // page shown and is always 0, 2 or 4; page i uses message 39 + i.
                            case 10:
                                drawBanner(false);
                                hud.style = 1;
                                drawText(messageLines[3], 0, 65, 22, 17);
                                hud.style = 0;
                                for (int i = counters[3]; i < counters[3] + 2 && i < 6; i++) {
                                    graphics.drawImage(images2[41][0], 65, 60 + (i - counters[3]) * (charMetrics[fontId][1] + 16), 17);
                                    drawText(messageLines[39 + i], fontId, 65, 60 + (i - counters[3]) * (charMetrics[fontId][1] + 16), 17);
                                }
                                drawString("<", 0, 2, 76, 20);
                                drawString(">", 0, 128, 76, 24);
                                drawMessageLine(30, false);
                                drawMessageLine(34, true);
                                // Keys 1, 8 and 4 page forward, wrapping from 4 to 0. Key 5 alone
                                // pages back, wrapping from 0 to 4.
                                if (inputState[1] >= 0 && inputState[8] >= 0 && inputState[4] >= 0) {
                                    if (inputState[5] < 0) {
                                        counters[3] -= 2;
                                        if (counters[3] < 0) {
                                            counters[3] = 4;
                                        }
                                    }
                                } else {
                                    counters[3] += 2;
                                    if (counters[3] >= 6) {
                                        counters[3] = 0;
                                    }
                                }
                                if (inputState[9] < 0) {
                                    endingState = 6;
                                    playMusic(1, 1, 100);
                                    return;
                                }
                                return;
                            // State 11 swaps in text set 1 for the credits. Every row of the old
                            // set is nulled first so it can be collected before the new set loads.
                            case 11:
                                counters[3] = 0;
                                if (messageLines != null) {
                                    for (int i = 0; i < messageLines.length; i++) {
                                        messageLines[i] = null;
                                    }
                                }
                                messageLines = null;
                                messageLines = loadTexts(1);
                                prepareScroller(71);
                                subState = 0;
                                endingState = 12;
                                playMusic(4, -1, 100);
                                break creditsScreen;
                            case 12:
                                break creditsScreen;
                            // State 13 renders each of the ten score rows once into its own 130 by
                            // 10 image, so state 14 only blits them.
                            case 13:
                                {
                                    bufferImages = new Image[10];
                                    // graphics points at each offscreen image so the shared draw
                                    // helpers write into it, and it must be restored before
                                    // returning.
                                    Graphics savedGraphics = graphics;
                                    // 1300 = 130 * 10, the pixels of one row image.
                                    int[] pixels = new int[1300];
                                    for (int i = 0; i < 10; i++) {
                                        Image image;
                                        graphics = (image = Image.createImage(130, 10)).getGraphics();
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 10);
                                        hud.style = 1;
                                        drawString(new String(new StringBuffer().append(i + 1).append(":").toString()), fontId,
                                                17, -1, 24);
                                        hud.style = 0;
                                        // Empty entries show only their rank.
                                        if (highScores[i] > 0) {
                                            digitBuffer[0] = (byte) highScoreNames[i][0];
                                            digitBuffer[1] = (byte) highScoreNames[i][1];
                                            digitBuffer[2] = (byte) highScoreNames[i][2];
                                            digitBuffer[3] = 0;
                                            drawText(digitBuffer, fontId, 20, -1, 20);
                                            drawString(new String(new StringBuffer().append(highScores[i]).append("").toString()),
                                                    fontId, 120, -1, 24);
                                            drawString("", 1, 130, 0, 24);
                                        }
                                        // Pure black (RGB 0) becomes fully transparent and every
                                        // other pixel fully opaque. createRGBImage with
                                        // processAlpha true keeps that alpha, so the rows draw
                                        // over the banner without a black box.
                                        image.getRGB(pixels, 0, 130, 0, 0, 130, 10);
                                        for (int x = 0; x < 130; x++) {
                                            for (int y = 0; y < 10; y++) {
                                                // The index is y * 130 + x, matching the scan length
                                                // of 130 used by getRGB.
                                                if ((pixels[y * 130 + x] & 0xffffff) == 0) {
                                                    pixels[y * 130 + x] &= 0xffffff;
                                                } else {
                                                    pixels[y * 130 + x] |= 0xff000000;
                                                }
                                            }
                                        }
                                        bufferImages[i] = Image.createRGBImage(pixels, 130, 10, true);
                                    }
                                    graphics = savedGraphics;
                                    endingState = 14;
                                    return;
                                }
                            case 14:
                                drawBanner(false);
                                hud.style = 1;
                                drawText(messageLines[2], 0, 65, 0, 17);
                                hud.style = 0;
                                for (int i = 0; i < 10; i++) {
                                    // Row i is drawn at 12 + i * (text height + 2).
                                    graphics.drawImage(bufferImages[i], 0, 12 + i * (charMetrics[fontId][1] + 2), 20);
                                }
                                drawMessageLine(29, true);
                                if (inputState[9] < 0) {
                                    endingState = 6;
                                    playMusic(1, 1, 100);
                                    // The row images are released on leaving, so the next visit
                                    // rebuilds them from the current scores.
                                    for (int i = 0; i < 10; i++) {
                                        bufferImages[i] = null;
                                    }
                                    bufferImages = null;
                                    System.gc();
                                    return;
                                }
                                return;
                            // State 15 starts a game. With nothing saved (maxLevel 0), it resets
                            // the run and goes straight to level 0. With a saved position from 1
                            // to 25 and saveLevel left, it asks whether to continue or restart.
                            // Otherwise level select opens on the highest unlocked even entry.
                            case 15:
                                {
                                    levelIndex = 0;
                                    loadGame();
                                    if (maxLevel == 0) {
                                        coins2 = 0;
                                        // saveLevel is refilled from defaultLives, which is 3, 5
                                        // or 8.
                                        saveLevel = defaultLives;
                                        difficulty = 2;
                                        bonus2 = 0;
                                        mode = 0;
                                        lives = 3;
                                        endingState = 27;
                                        levelIndex = 0;
                                        return;
                                    }
                                    if (levelIndex != 0 && levelIndex < 26 && saveLevel > 0) {
                                        pendingAmount = 0;
                                        pendingIndex = 0;
                                        endingState = 16;
                                        menuSelection = 1;
                                        // This break leaves the switch and reaches the
                                        // continue-or-restart dialog after it.
                                        break;
                                    }
                                    endingState = 18;
                                    // & 0xfe clears the low bit because level select only lands on
                                    // even indices; for example, maxLevel 13 gives 12.
                                    menuSelection = maxLevel & 0xfe;
                                    return;
                                }
                            case 16:
                                break;
                            // State 17 asks a second time before the saved position is dropped.
                            // The first option clears levelIndex, counter and currentLevel, saves,
                            // and opens level select. The second option, or cancel, returns to the
                            // dialog.
                            case 17:
                                {
                                    if (eventPending) {
                                        menuSelection = 1;
                                        eventPending = false;
                                    }
                                    int choice;
                                    if ((choice = pollMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            playMusic(2, 1, 100);
                                            levelIndex = 0;
                                            counter = 0;
                                            currentLevel = 0;
                                            saveGame(true, false);
                                            endingState = 18;
                                            menuSelection = maxLevel & 0xfe;
                                            return;
                                        }
                                        playMusic(1, 1, 100);
                                        endingState = 16;
                                        menuSelection = 1;
                                        return;
                                    }
                                    if (choice < 0) {
                                        playMusic(1, 1, 100);
                                        endingState = 16;
                                        menuSelection = 1;
                                        return;
                                    }
                                    drawBanner(true);
                                    drawText(wrapText(messageLines[22], 0, 120, -1), 0, 65, 53, 17);
                                    if (menuSelection == 0) {
                                        hud.style = 1;
                                    } else {
                                        hud.style = 0;
                                    }
                                    drawText(messageLines[31], fontId, 65, 53 + (charMetrics[fontId][1] + 6) * 2, 17);
                                    if (menuSelection == 1) {
                                        hud.style = 1;
                                    } else {
                                        hud.style = 0;
                                    }
                                    drawText(messageLines[32], fontId, 65, 53 + (charMetrics[fontId][1] + 6) * 3, 17);
                                    hud.style = 0;
                                    drawMessageLine(33, false);
                                    drawMessageLine(29, true);
                                    return;
                                }
                            // State 18 is level select. menuSelection is always even and lies
                            // between 0 and maxLevel & 0xfe.
                            case 18:
                                {
                                    drawBanner(true);
                                    // Key 7 moves down one entry (2 indices) and key 6 moves up,
                                    // without wrapping.
                                    if (inputState[7] < 0) {
                                        if (menuSelection < (maxLevel & 0xfe)) {
                                            menuSelection += 2;
                                        }
                                    } else if (inputState[6] < 0) {
                                        if (menuSelection > 1) {
                                            menuSelection -= 2;
                                        }
                                    } else {
                                        // Keys 1 or 8 start the chosen entry with a fresh run.
                                        if (inputState[1] < 0 || inputState[8] < 0) {
                                            levelIndex = (byte) menuSelection;
                                            coins2 = 0;
                                            saveLevel = defaultLives;
                                            difficulty = 2;
                                            bonus2 = 0;
                                            mode = 0;
                                            lives = 3;
                                            endingState = 27;
                                            return;
                                        }
                                        // Left moves to the last entry of the previous group. From
                                        // index 4 on, the arithmetic treats entries as groups of
                                        // three even indices, with (menuSelection - 4) % 6 equal
                                        // to 0, 2 or 4 for first, middle and last. So 14, 12 and
                                        // 10 all go to 8, and 24 goes to 20. For 0 and 2 the Java
                                        // remainder is negative, so the plain -2 applies and the
                                        // result is clamped at 0.
                                        if (inputState[5] < 0) {
                                            if (menuSelection == 26) {
                                                menuSelection -= 4;
                                            } else if ((menuSelection - 4) % 6 == 4) {
                                                menuSelection -= 6;
                                            } else if ((menuSelection - 4) % 6 == 2) {
                                                menuSelection -= 4;
                                            } else {
                                                menuSelection -= 2;
                                            }
                                            if (menuSelection < 0) {
                                                menuSelection = 0;
                                            }
                                        } else if (inputState[4] < 0) {
                                            if (menuSelection != 0 && menuSelection != 24) {
                                                if ((menuSelection - 4) % 6 == 0) {
                                                    menuSelection += 4;
                                                } else if ((menuSelection - 4) % 6 == 2) {
                                                    menuSelection += 8;
                                                } else {
                                                    menuSelection += 6;
                                                }
                                            } else {
                                                menuSelection += 2;
                                            }
                                            if (menuSelection > (maxLevel & 0xfe)) {
                                                menuSelection = maxLevel & 0xfe;
                                            }
                                        } else if (inputState[9] < 0) {
                                            endingState = 6;
                                            return;
                                        }
                                    }
                                    hud.style = 1;
                                    if (frameSlot(menuSelection) > 0) {
                                        if (frameSlot(menuSelection) < frameSlot(maxLevel)) {
                                            drawString(new StringBuffer().append("< ")
                                                    .append(frameSlot(menuSelection) + 1 == 1 ? "I"
                                                    : frameSlot(menuSelection) + 1 == 2 ? "II"
                                                    : frameSlot(menuSelection) + 1 == 3 ? "III" : frameSlot(menuSelection) + 1 == 4 ? "IV" : "V")
                                                    .append(" - ").append(new String(messageLines[24 + frameSlot(menuSelection)])).append(" >")
                                                    .toString(), fontId, 65, 45, 17);
                                        } else {
                                            drawString(new StringBuffer().append("< ")
                                                    .append(frameSlot(menuSelection) + 1 == 1 ? "I"
                                                    : frameSlot(menuSelection) + 1 == 2 ? "II"
                                                    : frameSlot(menuSelection) + 1 == 3 ? "III" : frameSlot(menuSelection) + 1 == 4 ? "IV" : "V")
                                                    .append(" - ").append(new String(messageLines[24 + frameSlot(menuSelection)])).toString(), fontId,
                                                    65, 45, 17);
                                        }
                                    } else if (frameSlot(menuSelection) < frameSlot(maxLevel)) {
                                        drawString(new StringBuffer()
                                                .append(frameSlot(menuSelection) + 1 == 1 ? "I"
                                                : frameSlot(menuSelection) + 1 == 2 ? "II"
                                                : frameSlot(menuSelection) + 1 == 3 ? "III" : frameSlot(menuSelection) + 1 == 4 ? "IV" : "V").append(" - ")
                                                .append(new String(messageLines[24 + frameSlot(menuSelection)])).append(" >").toString(), fontId, 65,
                                                45, 17);
                                    } else {
                                        drawString(new StringBuffer()
                                                .append(frameSlot(menuSelection) + 1 == 1 ? "I"
                                                : frameSlot(menuSelection) + 1 == 2 ? "II"
                                                : frameSlot(menuSelection) + 1 == 3 ? "III" : frameSlot(menuSelection) + 1 == 4 ? "IV" : "V").append(" - ")
                                                .append(new String(messageLines[24 + frameSlot(menuSelection)])).toString(), fontId, 65, 45, 17);
                                    }
                                    hud.style = 0;
                                    int first;
                                    // This lists the current group. Group 0 holds two entries from
                                    // index 0; later groups hold three from frameSlot * 6 - 2, and
                                    // the list stops at maxLevel. For example, group 2 lists 10,
                                    // 12 and 14 as numbers 1, 2 and 3.
                                    for (int level = first = frameSlot(menuSelection) * 6 + (frameSlot(menuSelection) > 0 ? -2 : 0); level
                                            < first + (frameSlot(menuSelection) > 0 ? 6 : 4) && level <= maxLevel; level += 2) {
                                        if (level == menuSelection) {
                                            hud.style = 1;
                                        } else {
                                            hud.style = 0;
                                        }
                                        drawString(new StringBuffer().append(new String(messageLines[23])).append(" ")
                                                .append((level - first) / 2 + 1).toString(), fontId, 65,
                                                65 + (level - first) * (charMetrics[fontId][1] + 1), 17);
                                    }
                                    hud.style = 0;
                                    drawMessageLine(33, false);
                                    drawMessageLine(29, true);
                                    return;
                                }
                            // State 19 opens the quit confirmation with the second option
                            // preselected.
                            case 19:
                                endingState = 20;
                                menuSelection = 1;
                                return;
                            case 20:
                            case 22:
                            case 30:
                            case 31:
                            case 32:
                            case 34:
                            case 36:
                            case 40:
                            case 42:
                                // These states draw dialogs over the frozen play field.
                                ready = true;
                                // A repaint request redraws the play field once beneath the
                                // dialog. Layer strips stack down from y 10, each
                                // cameraOffsets[layer][3] * 10 pixels tall, and the world is then
                                // drawn without shake. States 20 and 22 also reset the selection
                                // to the second option.
                                if (eventPending) {
                                    if (endingState == 20 || endingState == 22) {
                                        menuSelection = 1;
                                    }
                                    graphics.setClip(0, 10, 130, 110);
                                    int top = 0;
                                    for (int layer = 0; layer < cameraX; layer++) {
                                        drawLayerStrip(layer, 0, 10 + top);
                                        top += cameraOffsets[layer][3] * 10;
                                    }
                                    alpha = 255;
                                    renderWorld(0);
                                    eventPending = false;
                                }
                                ready = false;
                                graphics.setColor(0);
                                graphics.setClip(0, 0, 130, 130);
                                pauseMenu: switch (endingState) {
                                    // State 20 (quit) and state 22 (return to the main menu) share
                                    // one layout. Confirming the first option unloads the level;
                                    // the second option, or cancel, returns to the pause menu.
                                    case 20:
                                        {
                                            int choice;
                                            if ((choice = pollMenuInput(2)) > 0) {
                                                if (menuSelection == 0) {
                                                    unloadLevel(true);
                                                    // -1 matches no state, so later frames return right
                                                    // after the housekeeping.
                                                    endingState = -1;
                                                    break;
                                                }
                                                endingState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            if (choice < 0) {
                                                endingState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            // The clip is one pixel larger than the filled box so
                                            // that drawRect's right and bottom edges, at 115 and
                                            // 100, stay visible.
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            drawMenu();
                                            break;
                                        }
                                    case 22:
                                        {
                                            int choice;
                                            if ((choice = pollMenuInput(2)) > 0) {
                                                if (menuSelection == 0) {
                                                    subState = 0;
                                                    endingState = 23;
                                                    unloadLevel(true);
                                                    break;
                                                }
                                                endingState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            if (choice < 0) {
                                                endingState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            drawMenu();
                                            break;
                                        }
                                    // State 30 is the pause menu. Option 0 resumes, 1 calls
                                    // playingIndexAction, 2 opens in-game options, 3 asks about
                                    // returning to the main menu, and 4 asks about quitting.
                                    // Cancel also resumes.
                                    case 30:
                                        {
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            for (int i = 0; i < 5; i++) {
                                                if (i == menuSelection) {
                                                    drawString(">", fontId, 38, 36 + i * (charMetrics[fontId][1] + 2), 24);
                                                }
                                                drawText(messageLines[i + 1], fontId, 42, 36 + i * (charMetrics[fontId][1] + 2), 20);
                                            }
                                            int choice;
                                            if ((choice = pollMenuInput(5)) > 0) {
                                                switch (menuSelection) {
                                                    case 0:
                                                        eventPending = false;
                                                        // alpha is used as a bit set; resuming sets all
                                                        // eight low bits.
                                                        alpha |= 0xff;
                                                        endingState = 29;
                                                        break pauseMenu;
                                                    case 1:
                                                        playingIndexAction();
                                                        break pauseMenu;
                                                    case 2:
                                                        menuSelection = 0;
                                                        endingState = 31;
                                                        break pauseMenu;
                                                    case 3:
                                                        System.gc();
                                                        endingState = 21;
                                                        break pauseMenu;
                                                    case 4:
                                                        endingState = 19;
                                                        break pauseMenu;
                                                    default:
                                                        break pauseMenu;
                                                }
                                            }
                                            if (choice < 0) {
                                                eventPending = false;
                                                endingState = 29;
                                            }
                                            break;
                                        }
                                    // State 31 is in-game options. Rows 0 and 1 toggle, row 2
                                    // opens help, and row 3 or cancel saves the settings and
                                    // returns to the pause menu.
                                    case 31:
                                        {
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            for (int i = 0; i < 4; i++) {
                                                drawText(messageLines[6 + i], fontId, 30, 44 + (i * (charMetrics[fontId][1] + 2) + 3), 20);
                                            }
                                            drawText(messageLines[alarmOn ? 10 : 11], fontId, 109, 44 + (0 * (charMetrics[fontId][1] + 2) + 3), 24);
                                            drawText(messageLines[soundOn ? 10 : 11], fontId, 109, 44 + (1 * (charMetrics[fontId][1] + 2) + 3), 24);
                                            drawString("> ", fontId, 28, 44 + (menuSelection * (charMetrics[fontId][1] + 2) + 3), 24);
                                            int choice;
                                            if ((choice = pollMenuInput(4)) > 0) {
                                                switch (menuSelection) {
                                                    case 0:
                                                        alarmOn = !alarmOn;
                                                        // keepRunning always mirrors alarmOn. Switching off
                                                        // also stops sounds and zeroes both times; switching
                                                        // on from 0 restores 60.
                                                        keepRunning = alarmOn;
                                                        if (!alarmOn) {
                                                            stopAllSounds();
                                                            alarmTime = 0;
                                                            frameLimit = 0;
                                                        }
                                                        if (alarmOn && alarmTime == 0) {
                                                            alarmTime = 60;
                                                            frameLimit = 60;
                                                        }
                                                        break pauseMenu;
                                                    case 1:
                                                        soundOn = !soundOn;
                                                        if (soundOn) {
                                                            vibrate2(500);
                                                        }
                                                        break pauseMenu;
                                                    case 2:
                                                        endingState = 32;
                                                        counters[3] = 0;
                                                        break pauseMenu;
                                                    case 3:
                                                        {
                                                            menuSelection = 0;
                                                            endingState = 30;
                                                            saveGame(true, true);
                                                            break pauseMenu;
                                                        }
                                                    default:
                                                        break pauseMenu;
                                                }
                                            }
                                            if (choice < 0) {
                                                menuSelection = 0;
                                                endingState = 30;
                                                saveGame(true, true);
                                                break;
                                            }
                                            // Left or right on rows 0 and 1 toggles the same way
                                            // confirm does; on the other rows they do nothing.
                                            if (inputState[5] >= 0 && inputState[4] >= 0) {
                                                break;
                                            }
                                            if (menuSelection == 0) {
                                                alarmOn = !alarmOn;
                                                keepRunning = alarmOn;
                                                if (!alarmOn) {
                                                    stopAllSounds();
                                                    alarmTime = 0;
                                                    frameLimit = 0;
                                                }
                                                if (alarmOn && alarmTime == 0) {
                                                    alarmTime = 60;
                                                    frameLimit = 60;
                                                }
                                                break;
                                            }
                                            if (menuSelection == 1) {
                                                soundOn = !soundOn;
                                                if (soundOn) {
                                                    vibrate2(500);
                                                }
                                            }
                                            break;
                                        }
                                    // State 32 shows help two pages per screen, starting at
                                    // message 17. Paging past the last pair returns to options.
                                    case 32:
                                        graphics.setClip(15, 30, 101, 71);
                                        graphics.setColor(0);
                                        graphics.fillRect(15, 30, 100, 70);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(15, 30, 100, 70);
                                        for (int i = counters[3]; i < counters[3] + 2 && i < 6; i++) {
                                            drawText(messageLines[17 + i], fontId, 65, 33 + (i - counters[3]) * (charMetrics[fontId][1] + 20), 17);
                                        }
                                        if ((counters[0]++ & 4) != 0) {
                                            drawString(">", 1, 111, 98, 40);
                                        }
                                        drawText(messageLines[9], 1, 19, 98, 36);
                                        if (inputState[1] >= 0 && inputState[8] >= 0 && inputState[4] >= 0) {
                                            if (inputState[9] < 0) {
                                                endingState = 31;
                                            }
                                            break;
                                        }
                                        counters[3] += 2;
                                        if (counters[3] >= 6) {
                                            endingState = 31;
                                        }
                                        break;
                                    // State 34 shows a message banner. counters[0] starts at -27
                                    // and rises by 3 per frame, sliding the 27-pixel banner into
                                    // place in 9 frames.
                                    case 34:
                                        graphics.setClip(0, 10, 131, 28);
                                        for (int i = 0; i < 27; i++) {
                                            // One stripe per line, with blue rising from 100 to
                                            // 204.
                                            graphics.setColor(0, 0, 100 + i * 4);
                                            graphics.fillRect(0, counters[0] + 10 + i * 1, 130, 3);
                                        }
                                        resourceStore.draw(16, counters[0] + 10 + 13);
                                        debugStep = 16000;
                                        graphics.setClip(35, 10, 131, 28);
                                        graphics.setColor(16777215);
                                        debugStep = 16001;
                                        // The line shown is cameraY2 + lastDir, where lastDir
                                        // counts from 0 up to spawnType.
                                        drawText(wrapText(messageLines[cameraY2 + lastDir], 1, 87, 27), 1, 35, counters[0] + 10 - 1 + 13, 6);
                                        debugStep = 16002;
                                        if (counters[0] < 0) {
                                            counters[0] += 3;
                                            if (counters[0] > 0) {
                                                counters[0] = 0;
                                            }
                                        }
                                        // A timer of -1 after a line finishes becomes 9, and the
                                        // countdown then reaches 0. That 0 becomes -2, which the
                                        // frame-start decrement leaves alone. Keys are read only
                                        // at -2, so each line stays for about ten frames before it
                                        // can be dismissed.
                                        if (counters[0] >= 0) {
                                            if (timer == 0) {
                                                timer = -2;
                                            }
                                            if (timer == -1) {
                                                timer = 9;
                                            }
                                            if (timer == -2) {
                                                if ((counters[2]++ & 4) != 0) {
                                                    debugStep = 16003;
                                                    drawString(">", 1, 128, 33, 40);
                                                    debugStep = 16004;
                                                }
                                                if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                    break;
                                                }
                                                // With nothing pending, the next line follows. After
                                                // the last line, play resumes and the banner's
                                                // animation and frame data are dropped.
                                                if (pendingAmount == 0) {
                                                    pendingAmount = 0;
                                                    pendingIndex = 0;
                                                    lastDir++;
                                                    timer = -1;
                                                    if (lastDir >= spawnType) {
                                                        endingState = 29;
                                                        resourceStore.animation = null;
                                                        resourceStore.frameData = null;
                                                    }
                                                    break;
                                                }
                                                pendingIndex = pendingAmount;
                                                eventPending = true;
                                            }
                                        }
                                        break;
                                    // State 36 closes black bars from top and bottom by 2 pixels
                                    // per frame over a scanline pattern until they meet at 65.
                                    // timer is reset to 12 on every closing frame, so the message
                                    // waits 13 frames after the bars meet before a key is taken.
                                    case 36:
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, counters[3]);
                                        graphics.fillRect(0, 130 - counters[3], 130, counters[3]);
                                        for (int y = 1; y < 130; y += 2) {
                                            graphics.drawLine(0, y, 130, y);
                                        }
                                        if (counters[3] < 65) {
                                            counters[3] += 2;
                                            timer = 12;
                                            break;
                                        }
                                        // counter > 0 selects message 63; otherwise message 62 is
                                        // shown.
                                        if (counter > 0) {
                                            drawText(messageLines[63], 0, 65, 65, 3);
                                        } else {
                                            drawText(messageLines[62], 0, 65, 65, 3);
                                        }
                                        if (timer <= 0) {
                                            if ((counters[1]++ & 4) != 0) {
                                                drawString(">", 1, 126, 126, 40);
                                            }
                                            if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                break;
                                            }
                                            endingState = 37;
                                        }
                                        break;
                                    // State 40 grows a box from the centre by 5 pixels per side
                                    // horizontally and 2 vertically per frame. It stops when
                                    // counters[2] reaches 30, six frames after state 39 zeroed it,
                                    // at 60 by 24 pixels.
                                    case 40:
                                        graphics.setClip(65 - counters[2], 65 - counters[0], counters[2] * 2, counters[0] * 2);
                                        // Once the box is fully grown, its fill flashes every two
                                        // frames.
                                        if (counters[2] >= 30 && (counters[3]++ & 2) == 0) {
                                            graphics.setColor(15696149);
                                        } else {
                                            graphics.setColor(0);
                                        }
                                        graphics.fillRect(65 - counters[2], 65 - counters[0], counters[2] * 2, counters[0] * 2);
                                        drawText(messageLines[66], fontId, 65, 65 - charMetrics[fontId][1] + 1, 3);
                                        if (bonus > 0) {
                                            // bonus is shown divided by 9, so 27 shows 3. The
                                            // suffix depends on fontId.
                                            drawString(new StringBuffer().append("+ ").append(bonus / 9)
                                                    .append(fontId == 1 ? "\"" : "s").toString(), fontId, 65, 66, 3);
                                        }
                                        if (counters[2] < 30) {
                                            counters[0] += 2;
                                            counters[2] += 5;
                                            timer = 9;
                                            break;
                                        }
                                        if (timer <= 0) {
                                            if ((counters[1]++ & 2) != 0) {
                                                drawString(">", 1, 90, 65 + charMetrics[fontId][1] - 1, 40);
                                            }
                                            if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                break;
                                            }
                                            // Leaving clears and unloads the level, then state 24
                                            // starts the next part with subState 1.
                                            clearLevel(true);
                                            unloadLevel(false);
                                            subState = 1;
                                            levelPhase = 0;
                                            endingState = 24;
                                        }
                                        break;
                                    // In state 42, counters[0] runs from 0 to 16 and grows the box
                                    // to 130 by 30 pixels; at 8 the half sizes are 32 and 7.
                                    // Reaching 16 arms a timer of 9 and moves the counter to 17,
                                    // so the arming happens once.
                                    case 42:
                                        {
                                            int halfWidth = counters[0] * 130 / 2 / 16;
                                            int halfHeight = counters[0] * 15 / 16;
                                            graphics.setClip(65 - halfWidth, 65 - halfHeight, halfWidth * 2, halfHeight * 2);
                                            graphics.setColor(0);
                                            graphics.fillRect(65 - halfWidth, 65 - halfHeight, halfWidth * 2, halfHeight * 2);
                                            drawText(messageLines[67], fontId, 65, 63, 3);
                                            if (counters[0] < 16) {
                                                counters[0]++;
                                                break;
                                            }
                                            if (counters[0] == 16) {
                                                timer = 9;
                                                counters[0]++;
                                                break;
                                            }
                                            if (timer <= 0) {
                                                if ((counters[1]++ & 4) != 0) {
                                                    drawString(">", 1, 126, 76, 40);
                                                }
                                                if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                    break;
                                                }
                                                endingState = 47;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (endingState == 29) {
                                    alpha |= 0xff;
                                    return;
                                }
                                return;
                            // State 21 opens the return-to-menu confirmation with the second
                            // option preselected.
                            case 21:
                                endingState = 22;
                                menuSelection = 1;
                                subState = -1;
                                return;
                            // State 23 reloads the title assets after a level is left, one step
                            // per frame behind the progress bar. Steps 0, 1 and 6 only advance the
                            // bar, and step 7 opens the main menu.
                            case 23:
                                graphics.setClip(0, 0, 130, 130);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                drawProgressBar(subState, 7, true);
                                switch (subState) {
                                    case 2:
                                        {
                                            loadImage("/SPRITE.pak", 0, 1, 3);
                                            loadImage("/SPRITE.pak", 29, 1, 3);
                                            break;
                                        }
                                    case 3:
                                        {
                                            loadImage("/SPRITE.pak", 40, 0, 1);
                                            loadImage("/SPRITE.pak", 42, 0, 1);
                                            loadImage("/SPRITE.pak", 43, 0, 1);
                                            loadImage("/SPRITE.pak", 41, 0, 1);
                                            break;
                                        }
                                    case 4:
                                        {
                                            animations[26] = new Animation();
                                            animations[26].load(26);
                                            loadImage("/SPRITE.pak", 26, 0, 1);
                                            loader.animation = animations[26];
                                            loader.play(0);
                                            break;
                                        }
                                    case 5:
                                        if (messageLines != null) {
                                            for (int i = 0; i < messageLines.length; i++) {
                                                messageLines[i] = null;
                                            }
                                        }
                                        messageLines = null;
                                        messageLines = loadTexts(0);
                                        // bonus -1 reads as already expired in the states that
                                        // count it down.
                                        bonus = -1;
                                        break;
                                    case 7:
                                        endingState = 6;
                                        return;
                                    default:
                                        break;
                                }
                                subState++;
                                return;
                            // State 24 starts a level part. Odd indices go straight to loading.
                            // Even indices save and show the briefing animation 37, whose first
                            // pose is held for randomRange(3, 8) * 9 frames.
                            case 24:
                                {
                                    pendingIndex = 0;
                                    hud.style = 0;
                                    stopAllSounds();
                                    if ((levelIndex & 1) == 1) {
                                        levelPhase = 0;
                                        endingState = 28;
                                        return;
                                    }
                                    saveGame(true, false);
                                    animations[37] = new Animation();
                                    animations[37].load(37);
                                    loadImage("/SPRITE.pak", 37, 0, 1);
                                    resourceStore.animation = animations[37];
                                    resourceStore.play(0);
                                    counters[0] = 1;
                                    timer = randomRange(3, 8) * 9;
                                    bonus = 9;
                                    if (!eventPending) {
                                        playMusic(3, 1, 100);
                                        endingState = 25;
                                        return;
                                    }
                                    eventPending = false;
                                    endingState = 27;
                                    return;
                                }
                            // State 25 is the briefing. Its static parts are repainted only when
                            // eventPending is set or counters[0] > 0, and both are then cleared.
                            case 25:
                                if (eventPending || counters[0] > 0) {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    // levelInfo rows are indexed by levelIndex / 2, so both parts
                                    // of a pair share one row.
                                    drawText(messageLines[levelInfo[levelIndex / 2][2]], fontId, 5, 1, 20);
                                    graphics.setClip(0, 0, 130, 130);
                                    int offset = 0;
                                    // Sixteen lines two pixels apart. blue = 255 * (y - 89) / 31
                                    // runs from 0 at y 89 to 246 at y 119.
                                    for (int y = 89; y < 120; y += 2) {
                                        int blue = 255 * (y - 97 + 8) / 31;
                                        graphics.setColor(0, 0, blue <= 255 ? blue : 255);
                                        graphics.drawLine(0, y, 130, y);
                                    }
                                    drawText(wrapText(messageLines[levelInfo[levelIndex / 2][0]], 1, 110, 21), 1, 5, 107, 6);
                                    drawMessageLine(4, true);
                                    eventPending = false;
                                    counters[0] = 0;
                                }
                                // Once the timer has run out, the animation alternates. Set 1 is
                                // held for randomRange(1, 3) * 9 frames and set 0 for
                                // randomRange(3, 8) * 9 frames.
                                if (timer == -1) {
                                    if (resourceStore.current == 0) {
                                        resourceStore.play(1);
                                        timer = randomRange(1, 3) * 9;
                                    } else {
                                        resourceStore.play(0);
                                        timer = randomRange(3, 8) * 9;
                                    }
                                }
                                resourceStore.draw(0, 12);
                                // bonus counts down to -1, and the prompt and keys are live only
                                // after that, so a press just after entry is not taken.
                                if (bonus >= 0) {
                                    bonus--;
                                }
                                if (bonus < 0) {
                                    if ((counters[3]++ & 4) != 0) {
                                        drawString(">", 1, 128, 127, 40);
                                    } else {
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(122, 120, 8, 10);
                                    }
                                    // audioReady is consumed here to open the dialog of state 26
                                    // with a repaint requested.
                                    if (audioReady) {
                                        eventPending = true;
                                        focusState = 0;
                                        audioReady = false;
                                        endingState = 26;
                                        return;
                                    }
                                    if (inputState[1] < 0 || inputState[1] < 0 || inputState[8] < 0) {
                                        if (pendingAmount == 0) {
                                            pendingAmount = 0;
                                            pendingIndex = 0;
                                            debugStep = 2001;
                                            images2[37][0] = null;
                                            debugStep = 2003;
                                            // The briefing image and animation are released before
                                            // loading starts.
                                            animations[37].release();
                                            animations[37] = null;
                                            debugStep = 2004;
                                            resourceStore.animation = null;
                                            resourceStore.frameData = null;
                                            debugStep = 2005;
                                            // Past index 25 the ending sequence runs instead of
                                            // another level.
                                            if (levelIndex >= 26) {
                                                endingState = 45;
                                                subState = 0;
                                                return;
                                            }
                                            debugStep = 2006;
                                            levelPhase = 0;
                                            endingState = 28;
                                            debugStep = 2007;
                                        } else {
                                            pendingIndex = pendingAmount;
                                            bonus = 4;
                                            counters[0] = 1;
                                        }
                                    }
                                    // Key 9 opens the leave dialog with the second option
                                    // preselected.
                                    if (inputState[9] < 0) {
                                        menuSelection = 1;
                                        endingState = 26;
                                    }
                                }
                                focusState = 0;
                                return;
                            // In state 26, a focusState above 0 resumes the briefing with a forced
                            // repaint. Otherwise it is a two-choice dialog whose first option
                            // leaves to the title asset reload.
                            case 26:
                                {
                                    if (focusState > 0) {
                                        eventPending = true;
                                        focusState = 0;
                                        audioReady = true;
                                        timer = 0;
                                        endingState = 25;
                                        counters[0] = 1;
                                        return;
                                    }
                                    if (eventPending) {
                                        menuSelection = 1;
                                        graphics.setColor(0);
                                        eventPending = false;
                                    }
                                    int choice;
                                    if ((choice = pollMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            subState = 0;
                                            endingState = 23;
                                            unloadLevel(true);
                                            return;
                                        }
                                        endingState = 25;
                                        counters[0] = 1;
                                        return;
                                    }
                                    if (choice < 0) {
                                        endingState = 25;
                                        counters[0] = 1;
                                        return;
                                    }
                                    graphics.setClip(5, 30, 121, 71);
                                    graphics.setColor(0);
                                    graphics.fillRect(5, 30, 120, 70);
                                    graphics.setColor(16777215);
                                    graphics.drawRect(5, 30, 120, 70);
                                    drawText(messageLines[13], 0, 65, 36, 17);
                                    for (int i = 0; i < 2; i++) {
                                        drawText(messageLines[14 + i], 0, 65, 36 + (i + 2) * (charMetrics[0][1] + 1), 17);
                                    }
                                    drawString("> ", 0, 49, 36 + (menuSelection + 2) * (charMetrics[0][1] + 1), 24);
                                    return;
                                }
                            // State 27 starts a run at the even part of the current pair, with
                            // text set 2 loaded and counter cleared.
                            case 27:
                                clearLevel(true);
                                if (messageLines != null) {
                                    for (int i = 0; i < messageLines.length; i++) {
                                        messageLines[i] = null;
                                    }
                                }
                                messageLines = null;
                                messageLines = loadTexts(2);
                                subState = 0;
                                levelPhase = 0;
                                if ((levelIndex & 1) == 1) {
                                    levelIndex--;
                                }
                                if ((levelIndex & 1) == 0) {
                                    counter = 0;
                                }
                                endingState = 24;
                                return;
                            // State 28 loads a level part. It runs six loadLevelPart steps
                            // (subState 0 to 5), releases stale caches once at subState 6, then
                            // does one loadLevelChunk per frame. The bar reaches 2 * 6 + 90 = 102
                            // out of 103; with 10 chunks, after 5 it shows 12 + 45 = 57.
                            case 28:
                                graphics.setClip(0, 0, 130, 130);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                debugStep = 2000;
                                // When a repaint is requested mid-load, only the progress bar is
                                // redrawn that frame.
                                if (eventPending) {
                                    eventPending = false;
                                    // levelData holds two bytes per chunk, so the chunk count is
                                    // half its length.
                                    if (levelPhase < levelData.length / 2) {
                                        drawProgressBar(2 * subState, 103, true);
                                        return;
                                    }
                                }
                                debugStep = 2001;
                                drawString(new StringBuffer().append(new String(messageLines[39])).append(" ").append(levelIndex / 2 + 1)
                                        .toString(), 0, 65, 41, 17);
                                drawText(messageLines[42 + frameSlot(levelIndex)], 0, 65, 55, 17);
                                if ((levelIndex & 1) == 0) {
                                    // This is the part number within its group. Indices below 4
                                    // count 1 and 2 in steps of 2, and later ones restart every 6:
                                    // 10 gives 1, 12 gives 2, 14 gives 3.
                                    drawString(new StringBuffer().append(new String(messageLines[40])).append(" ")
                                            .append(levelIndex < 4 ? levelIndex / 2 + 1 : (levelIndex - 4) % 6 / 2 + 1).toString(), 1, 65,
                                            75, 17);
                                } else {
                                    drawText(messageLines[41], 1, 65, 75, 17);
                                }
                                debugStep = 2002;
                                if (subState < 6) {
                                    debugStep = 2003;
                                    loadLevelPart(subState);
                                    debugStep = 2004;
                                    subState++;
                                    drawProgressBar(subState * 2, 103, true);
                                    debugStep = 2005;
                                    return;
                                }
                                debugStep = 2006;
                                // Runs once, after the six fixed parts and before the first chunk.
                                if (subState == 6 && levelPhase == 0) {
                                    debugStep = 2007;
                                    releaseLevel();
                                    debugStep = 2008;
                                    for (int i = 0; cachedFonts != null && i < cachedFonts.length; i++) {
                                        for (int j = 0; j < images.length && images[j] != cachedFonts[i]; j++) {
                                            cachedFonts[i] = null;
                                        }
                                    }
                                    cachedFonts = null;
                                    debugStep = 2020;
                                    for (int i = 0; animTable2 != null && i < animTable2.length; i++) {
                                        for (int j = 0; j < imageData.length && imageData[j] != animTable2[i]; j++) {
                                            animTable2[i] = null;
                                        }
                                    }
                                    animTable2 = null;
                                    for (int i = 0; activeLevelTable != null && i < activeLevelTable.length; i++) {
                                        activeLevelTable[i] = null;
                                    }
                                    activeLevelTable = null;
                                    for (int i = 0; cachedRows != null && i < cachedRows.length; i++) {
                                        for (int j = 0; j < bufferImages.length && bufferImages[j] != cachedRows[i]; j++) {
                                            cachedRows[i] = null;
                                        }
                                    }
                                    cachedRows = null;
                                    colorBuffer = null;
                                    indexBuffer = null;
                                    // The two buffers are resized to match images and imageData of
                                    // the new level.
                                    colorBuffer = new int[images.length];
                                    indexBuffer = new int[imageData.length];
                                    // A cached image row is dropped only when the new level left
                                    // that slot empty in images2.
                                    for (int i = 0; cachedImages != null && i < 49; i++) {
                                        if (cachedImages[i] != null && images2[i] == null) {
                                            for (int j = 0; j < 1; j++) {
                                                cachedImages[i][j] = null;
                                            }
                                            cachedImages[i] = null;
                                        }
                                    }
                                    cachedImages = null;
                                    // Cached animations are released only for slots that are now
                                    // empty in animations.
                                    for (int i = 0; cachedSprites != null && i < cachedSprites.length; i++) {
                                        if (animations[i] == null) {
                                            if (cachedSprites[i] != null) {
                                                cachedSprites[i].release();
                                            }
                                            cachedSprites[i] = null;
                                        }
                                    }
                                    cachedSprites = null;
                                    for (int i = 0; animFrames != null && i < animFrames.length; i++) {
                                        if (animTable[i] == null) {
                                            for (int j = 0; animFrames[i] != null && j < animFrames[i].length; j++) {
                                                animFrames[i][j] = null;
                                            }
                                            animFrames[i] = null;
                                        }
                                    }
                                    animFrames = null;
                                    for (int i = 0; cachedTexts != null && i < cachedTexts.length; i++) {
                                        if (frameTable[i] == null) {
                                            cachedTexts[i] = null;
                                        }
                                    }
                                    cachedTexts = null;
                                    // Every slot left empty gets a one-element row, so
                                    // images2[i][0] can be read or filled without a null row.
                                    for (int i = 0; i < 49; i++) {
                                        if (images2[i] == null) {
                                            images2[i] = new Image[1];
                                        }
                                    }
                                    levelTime = 0;
                                }
                                if (levelPhase < levelData.length / 2) {
                                    loadLevelChunk(levelPhase++);
                                    drawProgressBar(2 * subState + levelPhase * 90 / (levelData.length / 2), 103, true);
                                    return;
                                }
                                // After the last chunk, actors and HUD are set up once (subState
                                // moves from 6 to 7), and the level then waits for any of ten
                                // keys.
                                if (levelPhase == levelData.length / 2) {
                                    if (subState == 6) {
                                        initActors();
                                        initHud();
                                        subState++;
                                    }
                                    if ((counters[0]++ & 4) != 0) {
                                        drawText(messageLines[12], 1, 65, 106, 17);
                                    }
                                    debugStep = 215;
                                    if (inputState[6] >= 0 && inputState[7] >= 0 && inputState[5] >= 0 && inputState[4] >= 0 && inputState[1] >= 0
                                            && inputState[2] >= 0 && inputState[3] >= 0 && inputState[0] >= 0 && inputState[8] >= 0 && inputState[9] >= 0) {
                                        return;
                                    }
                                    alpha = 255;
                                    eventPending = false;
                                    // Each layer restarts at scroll position 0.
                                    for (int i = 0; i < cameraX; i++) {
                                        cameraOffsets[i][0] = 0;
                                        cameraOffsets[i][1] = 0;
                                        cameraOffsets[i][4] = 140;
                                        cameraOffsets[i][5] = 0;
                                        cameraOffsets[i][6] = 0;
                                        if (cameraOffsets[i][8] < 0) {
                                            // A layer whose [8] is negative starts at its far end
                                            // instead. The view is 13 columns of 10 pixels, so
                                            // start is the last path column minus 13, and [6]
                                            // holds the same position in 8.8 fixed point (start *
                                            // 10 << 8).
                                            int start = entityPaths[i][entityPaths[i].length - 1][2] - 13;
                                            cameraOffsets[i][0] = start * 10;
                                            cameraOffsets[i][1] = 0;
                                            cameraOffsets[i][4] = 140;
                                            cameraOffsets[i][5] = 0;
                                            cameraOffsets[i][6] = start * 10 << 8;
                                            int k;
                                            for (k = 0; start > entityPaths[i][k][2] && k != entityPaths[i].length - 1; k++) {}
                                            cameraOffsets[i][10] = k;
                                        }
                                        cameraOffsets[i][10] = 0;
                                    }
                                    // The four fixed sprites are created once and reconfigured for
                                    // every level.
                                    if (player == null) {
                                        player = new Sprite(7);
                                    }
                                    if (boss == null) {
                                        boss = new Sprite(0);
                                    }
                                    if (background == null) {
                                        background = new Sprite(0);
                                    }
                                    if (foreground == null) {
                                        foreground = new Sprite(0);
                                    }
                                    debugStep = 216;
                                    player.configure(0, -3843, 16640, 2, false);
                                    debugStep = 217;
                                    boss.configure(1, -3843, 16640, -1, false);
                                    debugStep = 218;
                                    background.configure(2, 2, 10, -1, true);
                                    debugStep = 219;
                                    foreground.configure(3, 6397, 16640, -1, false);
                                    // firstFrame and bonusUsed start set for every level.
                                    firstFrame = true;
                                    bonusUsed = true;
                                    comboCount2 = 0;
                                    stopAllSounds();
                                    loader.animation = animations[1];
                                    loader.play(8);
                                    System.gc();
                                    // Even parts play track 9; odd parts play track 6.
                                    if ((levelIndex & 1) == 0) {
                                        playMusic(9, 1, 100);
                                    } else {
                                        playMusic(6, 1, 100);
                                    }
                                    endingState = 29;
                                    return;
                                }
                                return;
                            // State 29 is the play loop.
                            case 29:
                                {
                                    // A repaint request during play opens the pause menu instead.
                                    // Any translation left on the context is cleared first, and
                                    // the screen is blacked out.
                                    if (eventPending) {
                                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                        menuSelection = 0;
                                        endingState = 30;
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 130);
                                        alpha = 255;
                                        return;
                                    }
                                    int shake;
                                    // Screen shake is alertLevel / 3 * (alertLevel % 3 - 1) while
                                    // alertLevel counts down to -1. From 14 this gives 4, 0, -4,
                                    // 3, 0, -3, and so on, so the view jumps right, centre, left
                                    // with an amplitude that shrinks every three frames.
                                    if (alertLevel >= 0) {
                                        shake = alertLevel / 3 * (alertLevel % 3 - 1);
                                        alertLevel--;
                                        graphics.setClip(0, 10, 130, 110);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 10, 0, 110);
                                        graphics.fillRect(130, 10, 0, 110);
                                    } else {
                                        shake = 0;
                                    }
                                    if (direction > 0) {
                                        direction--;
                                    }
                                    if (aimStep > 0) {
                                        aimStep--;
                                    }
                                    // direction counts down. When it reaches 1 with comboCount
                                    // left, one is consumed, and the countdown restarts at 19
                                    // while more remain or difficulty is still below 0. Each
                                    // consumption raises a negative difficulty one step toward 0
                                    // and sets bit 2 of alpha.
                                    if (direction == 1 && comboCount > 0) {
                                        comboCount--;
                                        if (difficulty < 0) {
                                            difficulty++;
                                            alpha |= 2;
                                        }
                                        if (difficulty < 0 || comboCount > 0) {
                                            direction = 19;
                                        }
                                    }
                                    graphics.setClip(0, 10, 130, 110);
                                    // The shake shifts only the layer strips here; renderWorld
                                    // receives it separately.
                                    graphics.translate(shake, 0);
                                    int top = 0;
                                    for (int layer = 0; layer < cameraX; layer++) {
                                        debugStep = 301 + layer + 1;
                                        drawLayerStrip(layer, 0, 10 + top);
                                        top += cameraOffsets[layer][3] * 10;
                                    }
                                    graphics.translate(-shake, 0);
                                    debugStep = 4;
                                    updateControls();
                                    debugStep = 5;
                                    // When every actor in list 6 is in its stateTable[4] state,
                                    // the stage is finished. finishStage can switch to state 28,
                                    // in which case the rest of the frame is skipped.
                                    if (actorLists[6] != null) {
                                        int busy = 0;
                                        for (Sprite actor = actorLists[6]; actor != null; actor = actor.next) {
                                            if (actor.state != actor.stateTable[4]) {
                                                busy = 1;
                                                break;
                                            }
                                        }
                                        if (busy == 0) {
                                            finishStage();
                                        }
                                    }
                                    if (endingState == 28) {
                                        return;
                                    }
                                    debugStep = 6;
                                    updateWorld();
                                    if (actorLists[2] == null) {
                                        countdown = 0;
                                    }
                                    debugStep = 61;
                                    foreground.update();
                                    // The camera eases toward foreground by a third of the
                                    // remaining distance per frame. It snaps once a step is at
                                    // most 256 units long (dx * dx + dy * dy <= 65536), which is
                                    // one pixel in 8.8 fixed point. A 3000 gap moves 1000, then
                                    // 666; a 768 gap snaps at once.
                                    int dx = (foreground.x - sceneIndex) / 3;
                                    int dy = (foreground.y - cameraX3) / 3;
                                    sceneIndex += dx;
                                    cameraX3 += dy;
                                    debugStep = 62;
                                    if (dx * dx + dy * dy <= 65536) {
                                        sceneIndex = foreground.x;
                                        cameraX3 = foreground.y;
                                    }
                                    debugStep = 63;
                                    // Converts from 8.8 fixed point to pixels. The +10 matches the
                                    // play area, which starts at y 10.
                                    cameraX2 = (short) (0 + (sceneIndex - foreground.offsets[6] >> 8));
                                    debugStep = 64;
                                    cameraY = (short) (10 + (cameraX3 >> 8));
                                    debugStep = 7;
                                    player.update();
                                    boss.update();
                                    debugStep = 8;
                                    background.update();
                                    // In lists 0 to 5, an actor whose update returns true is moved
                                    // to list + 7. next is read before the move so the walk
                                    // continues in this list rather than following the actor into
                                    // the other one.
                                    for (int list = 0; list < 6; list++) {
                                        debugStep = 9000 + list * 100;
                                        Sprite actor = actorLists[list];
                                        debugStep = 9000 + list * 100 + 1;
                                        while (actor != null) {
                                            debugStep = 9000 + list * 100 + 2;
                                            if (actor.update()) {
                                                debugStep = 9000 + list * 100 + 3;
                                                Sprite done = actor;
                                                actor = actor.next;
                                                removeActor(list, done);
                                                debugStep = 9000 + list * 100 + 4;
                                                addActor(list + 7, done);
                                                debugStep = 9000 + list * 10 + 5;
                                                continue;
                                            }
                                            debugStep = 9000 + list * 100 + 9;
                                            actor = actor.next;
                                        }
                                    }
                                    // focus updates first and is skipped in the list 6 walk, so it
                                    // updates once per frame. Finished list 6 actors move to list
                                    // 13.
                                    if (focus != null) {
                                        focus.update();
                                    }
                                    debugStep = 10;
                                    Sprite actor = actorLists[6];
                                    while (actor != null) {
                                        if (actor == focus) {
                                            actor = actor.next;
                                            continue;
                                        }
                                        if (actor.update()) {
                                            Sprite done = actor;
                                            actor = actor.next;
                                            removeActor(6, done);
                                            addActor(13, done);
                                            continue;
                                        }
                                        actor = actor.next;
                                    }
                                    graphics.setClip(0, 10, 130, 110);
                                    renderWorld(shake);
                                    debugStep = 24;
                                    // On the first frame, the HUD is drawn with the view offset at
                                    // 0 and the previous offset restored afterwards. The stored
                                    // offset is divided by 10, so 70 restores 7.
                                    if (!firstFrame) {
                                        drawHud();
                                    } else {
                                        int savedOffset = cameraOffsets[activeIndex][7] / 10;
                                        setViewOffset(0);
                                        drawHud();
                                        setViewOffset(savedOffset);
                                    }
                                    debugStep = 25;
                                    if (cooldown > 0) {
                                        cooldown--;
                                    }
                                    // counter runs down once per frame, except on the first frame;
                                    // once it reaches 0, state 35 follows.
                                    if (counter > 0) {
                                        if (!firstFrame) {
                                            counter--;
                                        }
                                        // Key 8 opens the pause menu and requests a repaint of the
                                        // frozen world.
                                        if (inputState[8] < 0 && endingState == 29) {
                                            menuSelection = 0;
                                            eventPending = true;
                                            endingState = 30;
                                        }
                                        // Key 3 is tested for a positive value and cleared
                                        // afterwards, so one press acts once. It costs one of
                                        // lives, starts a 14-frame shake and sets bit 0x10 of
                                        // alpha. It is refused on the first frame or while
                                        // bonusUsed is set.
                                        if (inputState[3] > 0) {
                                            if (lives > 0 && !firstFrame && !bonusUsed) {
                                                stopAllSounds();
                                                playMusic(9, 1, 100);
                                                lives--;
                                                bonusUsed = true;
                                                alpha |= 0x10;
                                                alertLevel = 14;
                                            }
                                            inputState[3] = 0;
                                            return;
                                        }
                                        return;
                                    }
                                    endingState = 35;
                                    return;
                                }
                            // State 33 prepares the message banner from pendingSprite and
                            // pendingAnim, starting it 27 pixels above its rest position.
                            case 33:
                                counters[0] = -27;
                                lastDir = 0;
                                timer = 0;
                                resourceStore.animation = animations[pendingSprite];
                                resourceStore.play(pendingAnim);
                                endingState = 34;
                                return;
                            case 35:
                                counters[3] = 0;
                                endingState = 36;
                                playMusic(5, 1, 100);
                                return;
                            // State 37 offers a 9-count retry when saveLevel is above 0; otherwise
                            // it goes to the end-of-run checks.
                            case 37:
                                counters[0] = 9;
                                timer = 9;
                                menuSelection = 0;
                                if (saveLevel > 0) {
                                    endingState = 38;
                                    return;
                                }
                                endingState = 43;
                                return;
                            // In state 38, counters[0] counts down from 9, one step every 10
                            // frames. A white square flashes behind the digit on the first frame
                            // of each step (timer 8). Falling below 0 ends the run with saveLevel
                            // cleared.
                            case 38:
                                {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    drawString("|", 1, 126, 126, 40);
                                    drawText(messageLines[64], 0, 65, 45, 3);
                                    if (timer == 8) {
                                        graphics.setColor(16777215);
                                        graphics.fillRect(59, 54, 14, 14);
                                    }
                                    drawString(new StringBuffer().append("").append(counters[0]).toString(), 0, 65, 59, 3);
                                    if (menuSelection == 0) {
                                        drawString(new StringBuffer().append("> ").append(new String(messageLines[14])).append(" <")
                                                .toString(), 0, 65, 59 + charMetrics[0][1], 17);
                                        drawText(messageLines[15], 0, 65, 53 + (6 + charMetrics[0][1]) * 2, 17);
                                    } else {
                                        drawText(messageLines[14], 0, 65, 59 + charMetrics[0][1], 17);
                                        drawString(new StringBuffer().append("> ").append(new String(messageLines[15])).append(" <")
                                                .toString(), 0, 65, 53 + (6 + charMetrics[0][1]) * 2, 17);
                                    }
                                    drawString(new StringBuffer().append(new String(messageLines[65])).append(saveLevel).toString(), 1, 65,
                                            126, 33);
                                    if (timer <= 0) {
                                        counters[0]--;
                                        timer = 9;
                                        if (counters[0] < 0) {
                                            stopAllSounds();
                                            endingState = 43;
                                            saveLevel = 0;
                                            return;
                                        }
                                    }
                                    int choice;
                                    // Accepting with saveLevel left spends one and retries.
                                    // Without saveLevel, the press only shortens the count.
                                    if ((choice = pollMenuInput(2)) > 0) {
                                        stopAllSounds();
                                        if (menuSelection == 0) {
                                            if (saveLevel > 0) {
                                                saveLevel--;
                                                playingIndexAction();
                                                return;
                                            }
                                            counters[0]--;
                                            if (counters[0] < 0) {
                                                endingState = 43;
                                                saveLevel = 0;
                                                return;
                                            }
                                            return;
                                        }
                                        endingState = 43;
                                        saveLevel = 0;
                                        return;
                                    }
                                    return;
                                }
                            case 39:
                                counters[0] = 0;
                                counters[2] = 0;
                                alpha |= 4;
                                beginLevelEnd();
                                endingState = 40;
                                return;
                            case 41:
                                counters[0] = 0;
                                playMusic(8, 1, 100);
                                endingState = 42;
                                return;
                            // In state 43, a score at least equal to the tenth entry goes to name
                            // entry. Otherwise levelIndex is reset, the game is saved, and it
                            // falls through to state 44.
                            case 43:
                                {
                                    if (bonus2 >= highScores[9]) {
                                        endingState = 50;
                                        return;
                                    }
                                    levelIndex = 0;
                                    saveGame(true, false);
                                    endingState = 44;
                                }
                            case 44:
                                subState = 0;
                                endingState = 23;
                                unloadLevel(true);
                                return;
                            // Falls through into state 46 in the same frame.
                            case 45:
                                {
                                    endingState = 46;
                                    subState = -1;
                                    timer = 45;
                                    playMusic(4, -1, 100);
                                    prepareScroller(71);
                                    levelIndex = 0;
                                    maxLevel = 25;
                                    saveGame(true, false);
                                }
                            // In state 46 with subState -1, message 69 shows until the timer runs
                            // out or a key is pressed. Text set 1 then loads, and the scroller
                            // runs until it finishes or key 8 is pressed.
                            case 46:
                                {
                                    if (subState == -1) {
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 130);
                                        drawText(messageLines[69], fontId, 65, 65, 3);
                                        if (timer >= 0 && inputState[1] >= 0 && inputState[8] >= 0) {
                                            return;
                                        }
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 130);
                                        subState++;
                                        if (messageLines != null) {
                                            for (int i = 0; i < messageLines.length; i++) {
                                                messageLines[i] = null;
                                            }
                                        }
                                        messageLines = null;
                                        messageLines = loadTexts(1);
                                        drawText(messageLines[85], fontId, 65, 2, 17);
                                        return;
                                    }
                                    if (eventPending) {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 47);
                                        drawText(messageLines[85], fontId, 65, 2, 17);
                                        eventPending = false;
                                    }
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 47, 130, 83);
                                    drawMessageLine(84, false);
                                    boolean finished = scrollCredits(true, 0);
                                    if (inputState[8] >= 0 && !finished) {
                                        return;
                                    }
                                    if (messageLines != null) {
                                        for (int i = 0; i < messageLines.length; i++) {
                                            messageLines[i] = null;
                                        }
                                    }
                                    messageLines = null;
                                    messageLines = loadTexts(2);
                                    if (!finished) {
                                        bufferGraphics = null;
                                        bufferImages[0] = null;
                                        bufferImages = null;
                                        bufferPixels = null;
                                        cachedData = null;
                                    }
                                    endingState = 43;
                                    System.gc();
                                    return;
                                }
                            // Falls through into state 48 in the same frame, with a repaint
                            // requested.
                            case 47:
                                subState = 0;
                                counters[0] = -1;
                                counters[1] = -1;
                                counters[2] = 0;
                                coins2 = bonus2;
                                bonus2 = 0;
                                bonus = 18;
                                endingState = 48;
                                eventPending = true;
                            // State 48 is the results screen. subState 0 to 5 each count one
                            // figure up on screen, and 6 shows the total. When subState moves past
                            // counters[1], the whole screen and every finished row are redrawn in
                            // that frame, because each row sets counters[1] to its own number in
                            // turn.
                            case 48:
                                if (inputState[9] < 0) {
                                    menuSelection = 1;
                                    endingState = 49;
                                    return;
                                }
                                playMusic(7, 1, 100);
                                if (subState > 5 && bonus < 0) {
                                    drawMessageLine(16, false);
                                }
                                if (eventPending) {
                                    playMusic(7, 1, 100);
                                }
                                if (audioReady) {
                                    eventPending = true;
                                    focusState = 0;
                                    audioReady = false;
                                    endingState = 49;
                                    return;
                                }
                                if (eventPending || counters[1] < subState) {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    drawMessageLine(4, true);
                                    if (subState <= 5 || bonus < 0) {
                                        drawMessageLine(16, false);
                                    }
                                    drawText(messageLines[47], 0, 65, 5, 17);
                                    drawText(messageLines[48], 1, 1, 18, 20);
                                    counters[1] = 0;
                                }
                                if (subState == 0) {
                                    if (counters[0] < statCounters[5]) {
                                        counters[0]++;
                                        if (counters[0] < statCounters[5]) {
                                            counters[0]++;
                                        }
                                        graphics.setColor(0);
                                        graphics.fillRect(77, 18, 53, 9);
                                        drawString(new StringBuffer().append(counters[0]).append("/").append(statCounters[6]).toString(),
                                                1, 77, 18, 20);
                                    } else {
                                        subState++;
                                        counters[0] = -1;
                                    }
                                } else {
                                    if (eventPending || counters[1] < subState) {
                                        if (statCounters[6] > 0) {
                                            // This is the share of statCounters[5] out of [6] in
                                            // tenths, with the missed part rounded down. 7 of 10
                                            // gives 7 (700 points), and 7 of 9 gives 10 - 20 / 9 =
                                            // 8.
                                            percent = 10 - (statCounters[6] - statCounters[5]) * 10 / statCounters[6];
                                        } else {
                                            percent = 0;
                                        }
                                        drawString(new StringBuffer().append(statCounters[5]).append("/").append(statCounters[6]).toString(), 1,
                                                77, 18, 20);
                                        drawString(new StringBuffer().append(percent * 100).append("").toString(), 1, 129, 18, 24);
                                        drawText(messageLines[49], 1, 1, 27, 20);
                                        counters[1] = 1;
                                    }
                                    if (subState == 1) {
                                        if (counters[0] < statCounters[4]) {
                                            counters[0]++;
                                            if (counters[0] < statCounters[4]) {
                                                counters[0]++;
                                            }
                                            graphics.setColor(0);
                                            graphics.fillRect(77, 27, 53, 9);
                                            drawString(new StringBuffer().append("+").append(counters[0]).append("").toString(),
                                                    1, 77, 27, 20);
                                        } else {
                                            subState++;
                                            counters[0] = -1;
                                        }
                                    } else {
                                        if (eventPending || counters[1] < subState) {
                                            drawString(new StringBuffer().append("+").append(statCounters[4]).append("").toString(), 1,
                                                    77, 27, 20);
                                            drawString(new StringBuffer().append(statCounters[4] * 50).append("").toString(), 1, 129,
                                                    27, 24);
                                            drawText(messageLines[50], 1, 1, 36, 20);
                                            counters[1] = 2;
                                        }
                                        if (subState == 2) {
                                            if (counters[0] < statCounters[2]) {
                                                counters[0]++;
                                                graphics.setColor(0);
                                                graphics.fillRect(77, 36, 53, 9);
                                                drawString(new StringBuffer().append(counters[0]).append("/").append(statCounters[3])
                                                        .toString(), 1, 77, 36, 20);
                                            } else {
                                                subState++;
                                                counters[0] = -1;
                                            }
                                        } else {
                                            if (eventPending || counters[1] < subState) {
                                                if (statCounters[3] > 0) {
                                                    // The same tenths rule for statCounters[2] out of
                                                    // [3], worth 500 points per tenth.
                                                    bonusFactor = (short) (10 - (statCounters[3] - statCounters[2]) * 10 / statCounters[3]);
                                                } else {
                                                    bonusFactor = 0;
                                                }
                                                drawString(new StringBuffer().append(statCounters[2]).append("/").append(statCounters[3])
                                                        .toString(), 1, 77, 36, 20);
                                                drawString(new StringBuffer().append(bonusFactor * 500).append("").toString(), 1, 129,
                                                        36, 24);
                                                drawText(messageLines[51], 1, 1, 45, 20);
                                                counters[1] = 3;
                                            }
                                            if (subState == 3) {
                                                if (counters[0] < statCounters[1]) {
                                                    counters[0]++;
                                                    if (counters[0] < statCounters[1]) {
                                                        counters[0]++;
                                                    }
                                                    graphics.setColor(0);
                                                    graphics.fillRect(77, 45, 53, 9);
                                                    drawString(new StringBuffer().append("").append(counters[0]).toString(), 1,
                                                            77, 45, 20);
                                                } else {
                                                    subState++;
                                                    counters[0] = 0;
                                                }
                                            } else {
                                                if (eventPending || counters[1] < subState) {
                                                    drawString(new StringBuffer().append("").append(statCounters[1]).toString(), 1, 77,
                                                            45, 20);
                                                    drawString(new StringBuffer().append(statCounters[1] * 100).append("").toString(),
                                                            1, 129, 45, 24);
                                                    drawText(messageLines[52], 1, 1, 54, 20);
                                                    counters[1] = 4;
                                                }
                                                if (subState == 4) {
                                                    if (counters[0] < statCounters[0]) {
                                                        // Eases toward the target: one step plus a tenth of
                                                        // what remains, each frame.
                                                        counters[0]++;
                                                        counters[0] += (statCounters[0] - counters[0]) / 10;
                                                        graphics.setColor(0);
                                                        graphics.fillRect(77, 54, 53, 9);
                                                        drawString(new StringBuffer().append("").append(counters[0]).toString(),
                                                                1, 77, 54, 20);
                                                    } else {
                                                        subState++;
                                                        counters[0] = 0;
                                                    }
                                                } else {
                                                    if (eventPending || counters[1] < subState) {
                                                        // A value below 100 gives 20. Up to 2000, the result
                                                        // is (2000 - value) * 20 / 2000 + 1, so 1000 gives
                                                        // 11 and 2000 gives 1. Above 2000 it gives 0. The
                                                        // figure shown is 100 times that.
                                                        if (statCounters[0] <= 2000) {
                                                            if (statCounters[0] < 100) {
                                                                bonusPercent = 20;
                                                            } else {
                                                                bonusPercent = (2000 - statCounters[0]) * 20 / 2000 + 1;
                                                            }
                                                        } else {
                                                            bonusPercent = 0;
                                                        }
                                                        drawString(new StringBuffer().append("").append(statCounters[0]).toString(), 1,
                                                                77, 54, 20);
                                                        drawString(new StringBuffer().append(bonusPercent * 100).append("").toString(),
                                                                1, 129, 54, 24);
                                                        drawText(messageLines[53], 1, 1, 72, 20);
                                                        counters[1] = 5;
                                                    }
                                                    if (subState == 5) {
                                                        // The total counts up by 100 per frame (10 + 90)
                                                        // until it is within 90 of the target, then by 10.
                                                        if (counters[0] < bonus2) {
                                                            counters[0] += 10;
                                                            if (counters[0] < bonus2 - 90) {
                                                                counters[0] += 90;
                                                            }
                                                            graphics.setColor(0);
                                                            graphics.fillRect(77, 72, 53, 9);
                                                            drawString(new StringBuffer().append(counters[0]).append(" ")
                                                                    .append("").toString(), 1, 129, 72, 24);
                                                        } else {
                                                            subState++;
                                                            counters[0] = -1;
                                                            bonus = 4;
                                                        }
                                                    } else {
                                                        // The total uses percent, bonusFactor and
                                                        // bonusPercent, which are locals set only by the row
                                                        // draws above. This block runs only in a frame in
                                                        // which those rows were also drawn. Any counters[1]
                                                        // below 6 makes the full repaint reset it to 0, and
                                                        // the rows then set it to 1 through 5 within the
                                                        // same frame. eventPending forces the same.
                                                        if (eventPending || counters[1] < subState) {
                                                            bonus2 = 0;
                                                            counters[2] = 0;
                                                            if (statCounters[6] > 0) {
                                                                bonus2 += percent * 100;
                                                                counters[2] += percent;
                                                            }
                                                            bonus2 += statCounters[4] * 50;
                                                            if (statCounters[3] > 0) {
                                                                bonus2 += bonusFactor * 500;
                                                                counters[2] += (short) bonusFactor;
                                                            }
                                                            bonus2 += statCounters[1] * 100;
                                                            counters[2] += (short) (statCounters[1] / 5);
                                                            if (statCounters[0] < 2000) {
                                                                bonus2 += bonusPercent * 100;
                                                            }
                                                            // counters[2] sums percent, bonusFactor and
                                                            // statCounters[1] / 5. The rating is min(6,
                                                            // (counters[2] minus 3 when above 3) / 3), which
                                                            // picks message 55 to 61; a sum of 13 gives 10 / 3 =
                                                            // 3, message 58.
                                                            counters[0] = (short) ((counters[2] > 3 ? counters[2] - 3
                                                                    : (int) counters[2]) / 3 < 6
                                                                    ? (counters[2] > 3 ? counters[2] - 3 : (int) counters[2]) / 3
                                                                    : 6);
                                                            drawString(new StringBuffer().append(bonus2).append("").toString(), 1,
                                                                    129, 72, 24);
                                                            drawText(wrapText(messageLines[55 + counters[0]], 0, 120, -1), 0, 65, 85, 17);
                                                            counters[1] = 7;
                                                        }
                                                        if (bonus >= 0) {
                                                            bonus--;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Keys 1 or 8 skip to the next figure. On the total, they continue
                                // only once bonus has run out.
                                if (inputState[1] < 0 || inputState[8] < 0) {
                                    if (subState <= 5) {
                                        subState++;
                                        bonus = 4;
                                        return;
                                    }
                                    if (bonus < 0) {
                                        subState = 1;
                                        levelPhase = 0;
                                        endingState = 24;
                                        stopAllSounds();
                                        clearLevel(true);
                                        // The run total accumulates in coins2, and bonus2 mirrors
                                        // it for saving.
                                        coins2 += bonus2;
                                        bonus2 = coins2;
                                        // After the last level, the three sprites are reset for
                                        // the ending.
                                        if (levelIndex >= 26) {
                                            player.configure(0, -2, 6, -1, true);
                                            player.animation.load(12);
                                            boss.configure(1, -2, 6, -1, true);
                                            boss.animation.load(14);
                                            background.configure(2, 2, 10, -1, true);
                                            background.animation.load(0);
                                            player.layer = 30;
                                            boss.layer = 30;
                                            background.layer = 30;
                                            unloadLevel(true);
                                            return;
                                        }
                                        unloadLevel(false);
                                        return;
                                    }
                                }
                                eventPending = false;
                                return;
                            // State 49 mirrors state 26 for the results screen; its second option
                            // returns with a full repaint.
                            case 49:
                                {
                                    if (focusState > 0) {
                                        eventPending = true;
                                        focusState = 0;
                                        audioReady = true;
                                        timer = 0;
                                        endingState = 48;
                                        counters[0] = 1;
                                        return;
                                    }
                                    int choice;
                                    if ((choice = pollMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            subState = 0;
                                            coins2 += bonus2;
                                            bonus2 = coins2;
                                            endingState = 23;
                                            unloadLevel(true);
                                            saveGame(true, false);
                                        } else {
                                            eventPending = true;
                                            endingState = 48;
                                            counters[1] = -1;
                                        }
                                        clearKeys();
                                        return;
                                    }
                                    if (eventPending) {
                                        menuSelection = 1;
                                        eventPending = false;
                                    }
                                    graphics.setClip(5, 30, 121, 71);
                                    graphics.setColor(0);
                                    graphics.fillRect(5, 30, 120, 70);
                                    graphics.setColor(16777215);
                                    graphics.drawRect(5, 30, 120, 70);
                                    drawText(messageLines[13], 0, 65, 36, 17);
                                    for (int i = 0; i < 2; i++) {
                                        drawText(messageLines[14 + i], 0, 65, 36 + (i + 2) * (charMetrics[0][1] + 1), 17);
                                    }
                                    drawString("> ", 0, 49, 36 + (menuSelection + 2) * (charMetrics[0][1] + 1), 24);
                                    return;
                                }
                            // State 50 places the score at the first rank it equals or beats, so
                            // ties go above older entries. Entries below shift down one and the
                            // tenth is dropped.
                            case 50:
                                counters[2] = 0;
                                counters[0] = 0;
                                while (counters[0] < 10 && bonus2 < highScores[counters[0]]) {
                                    counters[0]++;
                                }
                                if (counters[0] >= 10) {
                                    subState = 0;
                                    endingState = 44;
                                    return;
                                }
                                for (int i = 9; i > counters[0]; i--) {
                                    highScores[i] = highScores[i - 1];
                                    highScoreNames[i][0] = highScoreNames[i - 1][0];
                                    highScoreNames[i][1] = highScoreNames[i - 1][1];
                                    highScoreNames[i][2] = highScoreNames[i - 1][2];
                                }
                                // New names start as "AAA", with the cursor (counters[2]) on the
                                // first letter.
                                highScoreNames[counters[0]][0] = 'A';
                                highScoreNames[counters[0]][1] = 'A';
                                highScoreNames[counters[0]][2] = 'A';
                                highScores[counters[0]] = bonus2;
                                eventPending = true;
                                endingState = 51;
                            // State 51 is name entry. counters[2] is the cursor, 0 to 2. A value
                            // of 3 means confirmed and asks for one last full redraw, after which
                            // it becomes 4.
                            case 51:
                                if (eventPending || counters[2] == 3) {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    drawMessageLine(16, false);
                                    drawText(messageLines[23], 0, 65, 0, 17);
                                    for (int i = 0; i < 10; i++) {
                                        drawString(new String(new StringBuffer().append(i + 1).append(":").toString()), fontId,
                                                17, 12 + i * (charMetrics[fontId][1] + 2), 24);
                                        // The edited row's initials are skipped here because they
                                        // are drawn separately below, with the cursor.
                                        if (i != counters[0] || counters[2] > 2) {
                                            digitBuffer[0] = (byte) highScoreNames[i][0];
                                            digitBuffer[1] = (byte) highScoreNames[i][1];
                                            digitBuffer[2] = (byte) highScoreNames[i][2];
                                            digitBuffer[3] = 0;
                                            drawText(digitBuffer, fontId, 20, 12 + i * (charMetrics[fontId][1] + 2), 20);
                                        }
                                        drawString(new String(new StringBuffer().append(highScores[i]).append(" ").toString()), fontId,
                                                120, 12 + i * (charMetrics[fontId][1] + 2), 24);
                                        drawString("", 1, 130, 12 + i * (charMetrics[fontId][1] + 2), 24);
                                    }
                                    eventPending = false;
                                    if (counters[2] == 3) {
                                        counters[2]++;
                                    }
                                }
                                if (counters[2] <= 2) {
                                    graphics.setClip(20, 12 + counters[0] * (charMetrics[fontId][1] + 2), 3 * charMetrics[fontId][3], charMetrics[fontId][1] + 2 + 2);
                                    graphics.setColor(0);
                                    graphics.fillRect(20, 12 + counters[0] * (charMetrics[fontId][1] + 2), 3 * charMetrics[fontId][3], charMetrics[fontId][1] + 2 + 2);
                                    drawString(new StringBuffer().append("").append(highScoreNames[counters[0]][0]).toString(), fontId, 20,
                                            12 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                    drawString(new StringBuffer().append("").append(highScoreNames[counters[0]][1]).toString(), fontId,
                                            20 + charMetrics[fontId][3], 12 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                    drawString(new StringBuffer().append("").append(highScoreNames[counters[0]][2]).toString(), fontId,
                                            20 + charMetrics[fontId][3] * 2, 12 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                    // The underscore sits 5 pixels below the letters, under the
                                    // cursor position.
                                    drawString("_", fontId, 20 + counters[2] * charMetrics[fontId][3], 17 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                }
                                if (inputState[5] < 0 && counters[2] > 0) {
                                    counters[2]--;
                                    return;
                                }
                                if (inputState[4] < 0 && counters[2] < 2) {
                                    counters[2]++;
                                    return;
                                }
                                // Up cycles backwards through 'A' to 'Z', space, '0' to '9': 'A'
                                // wraps to '9', '0' goes to space, and space goes to 'Z'.
                                if (inputState[6] < 0) {
                                    if (highScoreNames[counters[0]][counters[2]] == 'A') {
                                        highScoreNames[counters[0]][counters[2]] = '9';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == ' ') {
                                        highScoreNames[counters[0]][counters[2]] = 'Z';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == '0') {
                                        highScoreNames[counters[0]][counters[2]] = ' ';
                                        return;
                                    }
                                    highScoreNames[counters[0]][counters[2]]--;
                                    return;
                                }
                                // Down cycles forward: 'Z' goes to space, space goes to '0', and
                                // '9' wraps to 'A'.
                                if (inputState[7] < 0) {
                                    if (highScoreNames[counters[0]][counters[2]] == 'Z') {
                                        highScoreNames[counters[0]][counters[2]] = ' ';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == ' ') {
                                        highScoreNames[counters[0]][counters[2]] = '0';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == '9') {
                                        highScoreNames[counters[0]][counters[2]] = 'A';
                                        return;
                                    }
                                    highScoreNames[counters[0]][counters[2]]++;
                                    return;
                                }
                                if (inputState[1] >= 0 && inputState[8] >= 0 && inputState[9] >= 0) {
                                    return;
                                }
                                // Confirm moves the cursor. After the third letter, timer is set
                                // to 9; once it has run out, the next key press saves the table
                                // and leaves.
                                if (counters[2] <= 2) {
                                    counters[2]++;
                                    timer = 9;
                                    return;
                                }
                                if (timer < 0) {
                                    endingState = 44;
                                    subState = 0;
                                    saveGame(true, false);
                                    loadGame();
                                }
                                return;
                            // State 52 falls through into the exit confirmation. The first option
                            // sets -1; the second option, or cancel, returns to the main menu.
                            case 52:
                                menuSelection = 1;
                                endingState = 53;
                            case 53:
                                {
                                    if (eventPending) {
                                        menuSelection = 1;
                                        eventPending = false;
                                    }
                                    int choice;
                                    if ((choice = pollMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            endingState = -1;
                                            return;
                                        }
                                        playMusic(1, 1, 100);
                                        endingState = 7;
                                        menuSelection = 0;
                                        return;
                                    }
                                    if (choice < 0) {
                                        playMusic(1, 1, 100);
                                        endingState = 7;
                                        menuSelection = 0;
                                        return;
                                    }
                                    drawBanner(true);
                                    drawText(messageLines[38], 0, 65, 53, 17);
                                    if (menuSelection == 0 && (counters[0] & 4) != 0) {
                                        hud.style = 1;
                                    } else {
                                        hud.style = 0;
                                    }
                                    drawText(messageLines[31], 0, 65, 53 + (charMetrics[0][1] + 6) * 2, 17);
                                    if (menuSelection == 1 && (counters[0] & 4) != 0) {
                                        hud.style = 1;
                                    } else {
                                        hud.style = 0;
                                    }
                                    drawText(messageLines[32], 0, 65, 53 + (charMetrics[0][1] + 6) * 3, 17);
                                    hud.style = 0;
                                    drawMessageLine(33, false);
                                    return;
                                }
                            default:
                                return;
                        }
                        // Continue-or-restart dialog shown for a saved game.
                        if (eventPending) {
                            menuSelection = 1;
                        }
                        eventPending = false;
                        int choice;
                        // The first option goes to the confirmation in state 17; the second
                        // continues from the saved position through state 27. Cancel returns to
                        // the main menu.
                        if ((choice = pollMenuInput(2)) > 0) {
                            playMusic(2, 1, 100);
                            if (menuSelection == 0) {
                                endingState = 17;
                                menuSelection = 1;
                                return;
                            }
                            subState = 0;
                            levelPhase = 0;
                            endingState = 27;
                            return;
                        }
                        if (choice < 0) {
                            playMusic(1, 1, 100);
                            endingState = 6;
                            return;
                        }
                        drawBanner(true);
                        if (menuSelection == 0) {
                            hud.style = 1;
                        } else {
                            hud.style = 0;
                        }
                        drawText(messageLines[20], 0, 65, 53, 17);
                        if (menuSelection == 1) {
                            hud.style = 1;
                        } else {
                            hud.style = 0;
                        }
                        drawText(messageLines[21], 0, 65, 53 + (charMetrics[0][1] + 6), 17);
                        hud.style = 0;
                        drawMessageLine(33, false);
                        drawMessageLine(29, true);
                        return;
                    }
                    // This is the credits scroller entered from state 12; a repaint request
                    // restarts its looping music. When the scroll ends, or key 9 is pressed, text
                    // set 0 returns and the main menu opens.
                    if (eventPending) {
                        eventPending = false;
                        playMusic(4, -1, 100);
                    }
                    drawBanner(true);
                    if (scrollCredits(false, 0)) {
                        endingState = 6;
                        stopAllSounds();
                        if (messageLines != null) {
                            for (int i = 0; i < messageLines.length; i++) {
                                messageLines[i] = null;
                            }
                        }
                        messageLines = null;
                        messageLines = loadTexts(0);
                        stopAllSounds();
                        return;
                    }
                    drawMessageLine(83, true);
                    if (inputState[9] < 0) {
                        stopAllSounds();
                        playMusic(1, 1, 100);
                        endingState = 6;
                        if (messageLines != null) {
                            for (int i = 0; i < messageLines.length; i++) {
                                messageLines[i] = null;
                            }
                        }
                        messageLines = null;
                        messageLines = loadTexts(0);
                        bufferGraphics = null;
                        bufferImages[0] = null;
                        bufferImages = null;
                        bufferPixels = null;
                        cachedData = null;
                        System.gc();
                        return;
                    }
                    return;
                }
                // The options menu has four rows: musicVolume 0 to 2 (messages 11 to 13),
                // defaultLives 3, 5 or 8, alarmTime 0 to 90 in steps of 30 (messages 16 to 19),
                // and soundOn. The selected value blinks on the eight-frame cycle.
                drawBanner(false);
                hud.style = 1;
                drawText(messageLines[4], 0, 65, 22, 17);
                hud.style = 0;
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(images2[41][0], 65, 60 + i * (charMetrics[fontId][1] + 4), 17);
                    drawText(messageLines[7 + i], fontId, 8, 60 + (i * (charMetrics[fontId][1] + 4) + 1), 20);
                }
                drawText(messageLines[11 + musicVolume], fontId, 122, 60 + (0 * (charMetrics[fontId][1] + 4) + 1), 24);
                drawString(new StringBuffer().append("< ").append(defaultLives).append(" >").toString(), fontId, 122,
                        60 + (1 * (charMetrics[fontId][1] + 4) + 1), 24);
                drawText(messageLines[16 + alarmTime / 30], fontId, 122, 60 + (2 * (charMetrics[fontId][1] + 4) + 1), 24);
                drawText(messageLines[soundOn ? 14 : 15], fontId, 122, 60 + 3 * (charMetrics[fontId][1] + 4) + 1, 24);
                if ((counters[0] & 4) != 0) {
                    hud.style = 1;
                    switch (menuSelection) {
                        case 0:
                            drawText(messageLines[11 + musicVolume], fontId, 122, 60 + (0 * (charMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 1:
                            drawString(new StringBuffer().append("< ").append(defaultLives).append(" >").toString(), fontId, 122,
                                    60 + (1 * (charMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 2:
                            drawText(messageLines[16 + alarmTime / 30], fontId, 122, 60 + (2 * (charMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 3:
                            drawText(messageLines[soundOn ? 14 : 15], fontId, 122, 60 + 3 * (charMetrics[fontId][1] + 4) + 1, 24);
                            break;
                        default:
                            break;
                    }
                    hud.style = 0;
                }
                drawMessageLine(29, true);
                drawMessageLine(33, false);
                int choice;
                // Cancel saves the settings and returns to the main menu.
                if ((choice = pollMenuInput(4)) < 0) {
                    playMusic(1, 1, 100);
                    endingState = 6;
                    menuSelection = 0;
                    saveGame(true, false);
                    return;
                }
                // Only confirm or left and right change a value; confirm acts as a step to the
                // right.
                if (choice <= 0 && inputState[5] >= 0 && inputState[4] >= 0) {
                    return;
                }
                switch (menuSelection) {
                    case 0:
                        if (inputState[5] < 0) {
                            musicVolume = (byte) (musicVolume == 0 ? 2 : musicVolume - 1);
                            break;
                        }
                        musicVolume = (byte) (musicVolume == 2 ? 0 : musicVolume + 1);
                        break;
                    case 1:
                        if (inputState[5] < 0) {
                            // Left cycles 3, 8, 5, 3; right cycles 3, 5, 8, 3.
                            defaultLives = (byte) (defaultLives == 3 ? 8 : defaultLives == 5 ? 3 : 5);
                            break;
                        }
                        defaultLives = (byte) (defaultLives == 3 ? 5 : defaultLives == 5 ? 8 : 3);
                        break;
                    case 2:
                        if (inputState[5] < 0) {
                            // Lowering to 0 also switches alarmOn off and stops sounds. Raising
                            // switches it on and caps it at 90. frameLimit and keepRunning follow
                            // in both cases.
                            alarmTime -= 30;
                            if (alarmTime <= 0) {
                                alarmTime = 0;
                                alarmOn = false;
                                stopAllSounds();
                            }
                            frameLimit = alarmTime;
                            keepRunning = alarmOn;
                            break;
                        }
                        alarmOn = true;
                        alarmTime += 30;
                        if (alarmTime >= 90) {
                            alarmTime = 90;
                        }
                        frameLimit = alarmTime;
                        keepRunning = alarmOn;
                        break;
                    case 3:
                        soundOn = !soundOn;
                        if (soundOn) {
                            vibrate2(500);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // This is the main menu. While counters[3] is above 23, the logo slides up 2 pixels
            // per frame from 50 and reaches 22 after 14 frames. A direction or action key jumps it
            // straight to 22.
            if (counters[3] > 23) {
                counters[3] -= 2;
                drawBanner(false);
                graphics.drawImage(images2[40][0], 65, counters[3], 17);
                byte savedStyle = hud.style;
                hud.style = 1;
                if (errorMessage != null) {
                    drawString(errorMessage, fontId, 65, counters[3] + images2[40][0].getHeight() - 3, 17);
                }
                if (inputState[6] < 0 || inputState[7] < 0 || inputState[5] < 0 || inputState[4] < 0 || inputState[1] < 0 || inputState[2] < 0 || inputState[3] < 0
                        || inputState[0] < 0) {
                    counters[3] = 22;
                }
                hud.style = savedStyle;
                return;
            }
            drawBanner(true);
            // Six entries route to new game (15), scores (13), help (10), options (8), credits
            // (11) and exit (52).
            for (int i = 0; i < 6; i++) {
                if (i == menuSelection && (counters[0] & 4) != 0) {
                    hud.style = 1;
                } else {
                    hud.style = 0;
                }
                graphics.drawImage(images2[41][0], 65, 45 + i * (charMetrics[0][1] + 2), 17);
                drawText(messageLines[1 + i], 0, 65, 45 + (i * (charMetrics[0][1] + 2) + 1), 17);
            }
            hud.style = 0;
            drawMessageLine(33, false);
            // 400 is Player.STARTED. Title music restarts only when none of the first three
            // players is playing.
            if (musicPlayers[2].getState() != 400 && musicPlayers[1].getState() != 400 && musicPlayers[0].getState() != 400) {
                stopAllSounds();
                playMusic(0, 1, 100);
            }
            int choice;
            if ((choice = pollMenuInput(6)) > 0) {
                playMusic(2, 1, 100);
                switch (menuSelection) {
                    case 0:
                        endingState = 15;
                        break;
                    case 1:
                        endingState = 13;
                        break;
                    case 2:
                        counters[3] = 0;
                        endingState = 10;
                        break;
                    case 3:
                        endingState = 8;
                        break;
                    case 4:
                        endingState = 11;
                        break;
                    case 5:
                        endingState = 52;
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // This is the title screen. errorMessage defaults to message 37 the first time it is
        // shown.
        playMusic(0, 1, 100);
        drawBanner(true);
        if (errorMessage == null) {
            errorMessage = new String(messageLines[37]);
        }
        if ((counters[0] & 4) != 0) {
            hud.style = 1;
        } else {
            hud.style = 0;
        }
        drawText(messageLines[36], fontId, 65, 97, 3);
        byte savedStyle = hud.style;
        hud.style = 1;
        drawString(errorMessage, fontId, 65, 50 + images2[40][0].getHeight() / 2 - 3, 17);
        hud.style = savedStyle;
        // Title music restarts unless the first player exists and is started.
        if (musicPlayers == null || musicPlayers[0] == null || musicPlayers[0].getState() != 400) {
            stopAllSounds();
            playMusic(0, 1, 100);
        }
        // Any of the ten mapped keys opens the main menu.
        if (inputState[6] < 0 || inputState[7] < 0 || inputState[5] < 0 || inputState[4] < 0 || inputState[1] < 0 || inputState[2] < 0 || inputState[3] < 0 || inputState[0] < 0
                || inputState[8] < 0 || inputState[9] < 0) {
            endingState = 6;
            return;
        }
    }
}
