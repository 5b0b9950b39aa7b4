import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean ready = false;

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

    public static Graphics graphics = null;

    public static int frameCount = 0;
    public static int frameCount2 = 0;
    public static boolean animating = true;
    public static int menuSelection = 0;
    public static int subState = 0;
    public static int stepCount = 0;
    public static DataBlock hud = new DataBlock(null);
    // Bit mask of HUD regions to redraw: 1 score, 2 power bar, 4 time, 8 message, 0x10 lives, 0x20 frame, 255 everything
    public static int alpha = 0;
    public static byte aimPhase = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollStep = 0;
    public static byte lives = 0;
    // Remaining time, nine ticks per second
    public static int timeTicks = 0;
    public static short messageTimer = 0;
    public static byte[] timeDigits = new byte[4];
    public static int score = 0;
    public static byte power = 2;
    public static int[][] fallingPositions = null;
    public static byte[][] fallingVelocities = null;
    public static byte[] compressed = null;
    public static byte[] decoded = null;
    public static byte fallingCount = 0;
    public static int messageId = -1;

    public static int[] statCounters = new int[7];

    public static byte levelIndex = 0;
    public static byte maxLevel = 0;
    public static short[][] spriteFrames = null;
    public static int levelTime;
    public static int levelPhase;
    public static byte powerLevel = 0;

    public static Sprite player = null;
    public static short targetX = 0;
    public static short targetY = 0;

    public static Sprite[] enemies = null;
    public static Sprite[] bullets = null;
    public static Sprite[] particles = null;
    public static Sprite[] items = null;
    public static Sprite[] bosses = null;
    public static Sprite[] items2 = null;
    public static Sprite[] coins = null;
    public static Sprite[] actorLists = null;

    public static byte[][] frameTable = null;
    public static short[][][] animTable = null;
    public static short[] cellFlags = null;
    public static byte[] fileBuffer = null;
    public static Sprite[] groupLeaders = null;
    public static Image[][] cachedImages = null;
    public static Animation[] cachedSprites = null;
    public static Image[] cachedFonts = null;
    public static Image[] cachedRows = null;
    public static byte[][] animTable2 = null;
    public static int[][] activeLevelTable = null;
    public static short[][][] animFrames = null;
    public static byte[][] cachedTexts = null;
    public static int debugStep;
    public static byte fontId;
    public static byte[] inputState;
    public static byte[] inputBuffer;
    public static byte endingState;

    public static final Sprite spawnSprite(final int entityType) {
        // -1 means no entity. Null is also returned when activateActor(5) yields nothing.
        if (entityType == -1) {
            return null;
        }

        final Sprite actor;
        if ((actor = activateActor(5)) == null) {
            return null;
        }

        actor.init(entityType, 0, 0, spriteFrames[entityType][4], true);
        actor.flags |= Integer.MIN_VALUE;
        actor.spawned = true;

        return actor;
    }

    public static final void nextLevel() {
        // Even levels end with state 39. Odd levels end with state 41, after adding to
        // statCounters[5] one for each actor in the list following activateActor(0) whose 0x2000
        // flag is clear.
        if ((levelIndex & 1) == 0) {
            endingState = 39;
        } else {
            endingState = 41;
            for (Sprite i = activateActor(0).next; i != null; i = i.next) {
                if ((i.flags & 0x2000) == 0) {
                    statCounters[5]++;
                }
            }
        }

        alpha = 0;
        levelIndex++;
        levelPhase = 0;
        subState = 1;
        levelTime = 0;
        menuSelection = 0;

        // maxLevel only ever grows and stops at 25, while levelIndex itself keeps counting.
        if (levelIndex <= maxLevel) {
            return;
        }
        if (levelIndex < 26) {
            maxLevel = levelIndex;
            return;
        }

        maxLevel = 25;
    }

    public static final void updateHud() {
        graphics.setClip(0, 10, 130, 110);
        // Each bonus first waits. decoded starts at 4, which gives five frames of the static image
        // 48 before the bonus moves. An entry already at y <= 10 skips the wait and is collected
        // at once.
        for (int index = 0; index < fallingCount; index++) {
            if (fallingPositions[index][1] <= 10) {
                decoded[index] = -1;
            }
            if (decoded[index] >= 0) {
                decoded[index]--;
                // Anchor 20 is TOP | LEFT.
                graphics.drawImage(images2[48][0], fallingPositions[index][0], fallingPositions[index][1], 20);
            } else {
                if (fallingPositions[index][0] < 100) {
                    fallingPositions[index][0] += fallingVelocities[index][0];
                }
                if (fallingPositions[index][1] > 10) {
                    fallingPositions[index][1] += fallingVelocities[index][1];
                }
                graphics.drawImage(images2[44 + compressed[index]][0], fallingPositions[index][0], fallingPositions[index][1], 20);
                if (fallingPositions[index][1] <= 15) {
                    // A bonus of type t is drawn as image 44 + t and is worth t + 2 seconds. This
                    // matches the "+2 s" to "+5 s" images built in changeState(0).
                    statCounters[4] += compressed[index] + 2;
                    addTime(compressed[index] + 2);
                    // A collected entry is removed by shifting the later entries down. The index--
                    // makes the entry shifted into this slot move in the same frame. Removing the
                    // last entry needs no shift.
                    if (index < --fallingCount) {
                        for (int slot = index; slot < fallingCount; slot++) {
                            fallingPositions[slot][0] = fallingPositions[slot + 1][0];
                            fallingPositions[slot][1] = fallingPositions[slot + 1][1];
                            fallingVelocities[slot][0] = fallingVelocities[slot + 1][0];
                            fallingVelocities[slot][1] = fallingVelocities[slot + 1][1];
                            compressed[slot] = compressed[slot + 1];
                            decoded[slot] = decoded[slot + 1];
                        }
                        index--;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 130, 120);
        // The time is redrawn once per whole second.
        if (timeTicks % 9 == 0) {
            alpha |= 4;
        }
        if (messageTimer >= 0) {
            messageTimer--;
            alpha |= 8;
            // When the message runs out the whole HUD is repainted. Assigning 255 also clears the
            // 0x100 flash bit.
            if (messageTimer == -1) {
                alpha = 255;
            }
        }
        // A negative power bar blinks, so it is redrawn every frame.
        if (power < 0) {
            alpha |= 2;
        }
        if ((alpha & 0xff) != 0) {
            graphics.setClip(0, 0, 130, 130);
            if ((alpha & 0xff) == 255) {
                if ((alpha & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.setClip(0, 0, 130, 10);
                graphics.fillRect(0, 0, 130, 10);
                graphics.setClip(0, 120, 130, 10);
                graphics.fillRect(0, 120, 130, 10);
                graphics.setClip(0, 0, 0, 130);
                graphics.fillRect(0, 0, 0, 130);
                graphics.setClip(130, 0, 0, 130);
                graphics.fillRect(130, 0, 0, 130);
                graphics.setClip(0, 120, 130, 130);
                int seconds = timeTicks / 9;
                timeDigits[0] = (byte) (seconds / 100 % 10 + 48);
                timeDigits[1] = (byte) (seconds / 10 % 10 + 48);
                timeDigits[2] = (byte) (seconds % 10 + 48);
                if (fontId == 1) {
                    timeDigits[3] = 34;
                } else {
                    timeDigits[3] = 115;
                }
            }
            // drawMessage may set every low bit of alpha and the 0x100 flash bit, so it runs
            // before the remaining sections. Those sections then repaint in this same frame, with
            // their backgrounds in the flash colour.
            if ((alpha & 8) != 0) {
                drawMessage();
            }
            if ((alpha & 0xff) == 255 || (alpha & 0x20) == 32) {
                graphics.setClip(0, 0, 130, 130);
                // loader is shared. It is switched to animations[31] for this icon and then set
                // back to animations[1], selection 8.
                loader.animation = animations[31];
                loader.select(2);
                loader.draw(126, 129);
                debugStep = 14000;
                loader.animation = animations[1];
                loader.select(8);
            }
            if ((alpha & 2) != 0) {
                drawPowerBar();
            }
            if ((alpha & 1) != 0) {
                graphics.setClip(44, 0, 51, 10);
                if ((alpha & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(44, 0, 51, 10);
                drawNumber(score, fontId, 44, -1, 20);
            }
            if ((alpha & 4) != 0) {
                graphics.setClip(97, 0, 30, 10);
                if ((alpha & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(97, 0, 30, 10);
                int seconds = timeTicks / 9;
                // These are three ASCII digits of the whole seconds, so a time of 1000 s or more
                // shows only its last three digits.
                timeDigits[0] = (byte) (seconds / 100 % 10 + 48);
                timeDigits[1] = (byte) (seconds / 10 % 10 + 48);
                timeDigits[2] = (byte) (seconds % 10 + 48);
                if (fontId == 1) {
                    timeDigits[3] = 34;
                } else {
                    timeDigits[3] = 115;
                }
                // The messageId check keeps the low-time warning from restarting its timer every
                // second.
                if (seconds <= 10 && messageId != 33) {
                    showMessage(33);
                }
                drawText(timeDigits, fontId, 123, -1, 24);
            }
            if ((alpha & 0x10) != 0) {
                graphics.setClip(0, 0, 36, 10);
                if ((alpha & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, 36, 10);
                graphics.setClip(0, 0, 130, 10);
                loader.animation = animations[31];
                loader.select(0);
                // addLife caps lives at 3, so the last icon at x 28 stays inside the 36-pixel area
                // cleared above.
                for (int life = 0; life < lives; life++) {
                    loader.draw(4 + 12 * life, 4);
                }
                debugStep = 15000;
                loader.animation = animations[1];
                loader.select(8);
            }
            // Clearing alpha also drops the 0x100 flash bit, so the next message frame decides the
            // colour again.
            alpha = 0;
        }
    }

    public static final void addScore(int points) {
        score += points;
        alpha |= 1;
    }

    public static final void addLife() {
        lives++;
        // When lives is already at 3 the count is unchanged, so no redraw is flagged.
        if (lives > 3) {
            lives = 3;
            return;
        }
        alpha |= 0x10;
    }

    public static final void increasePower() {
        // A pickup first clears any debt, so from -4 one pickup gives 2, not -2.
        if (power < 0) {
            power = 0;
        }
        power += 2;
        if (power > 25) {
            power = 25;
        }
        alpha |= 2;
        if (updatePowerLevel()) {
            showMessage(29);
        }
    }

    // Recomputes the power level from the power value; true when it changed
    public static final boolean updatePowerLevel() {
        byte previous = powerLevel;
        if (power < 4) {
            powerLevel = 0;
        } else if (power < 7) {
            powerLevel = 1;
        } else if (power < 11) {
            powerLevel = 2;
        } else if (power < 15) {
            powerLevel = 3;
        } else if (power < 20) {
            powerLevel = 4;
        } else {
            powerLevel = 5;
        }
        if (previous != powerLevel) {
            return true;
        }
        return false;
    }

    public static final void decreasePower() {
        power--;
        // Power may go as low as -6 as a debt. One more drop sets endingState 35 and skips the
        // redraw.
        if (power < -6) {
            endingState = 35;
            return;
        }
        alpha |= 2;
        // These values are one below the updatePowerLevel boundaries 4, 7, 11, 15 and 20. A single
        // step down across a boundary therefore lowers powerLevel by one without recomputing it;
        // going from 7 to 6, for example, drops level 2 to level 1.
        if (power == 3 || power == 6 || power == 10 || power == 14 || power == 19) {
            powerLevel--;
            showMessage(30);
        }
    }

    public static final void drawPowerBar() {
        int segmentLength = 0;
        int color = 0;
        graphics.setColor(0);
        graphics.fillRect(2, 122, 58, 4);
        graphics.setColor(10526880);
        graphics.drawRect(2, 122, 58, 4);
        int start = 0;
        // The segment lengths 3+3+4+4+5+6 add up to 25, the power cap, so there is one cell per
        // power point. Cells are 2 px wide and each segment is shifted one more pixel, leaving
        // 1-px gaps: cell 0 sits at x 4 and cell 3, the first of segment 1, at x 11.
        for (int segment = 0; segment < 6; segment++) {
            switch (segment) {
                case 0:
                    color = 16777215;
                    segmentLength = 3;
                    break;
                case 1:
                    color = 16774567;
                    segmentLength = 3;
                    break;
                case 2:
                    color = 16772452;
                    segmentLength = 4;
                    break;
                case 3:
                    color = 16758285;
                    segmentLength = 4;
                    break;
                case 4:
                    color = 16288063;
                    segmentLength = 5;
                    break;
                case 5:
                    color = 16711680;
                    segmentLength = 6;
                    break;
                default:
                    break;
            }
            // With power >= 0 all six segment backgrounds are drawn in grey. With negative power
            // only power + 6 of them are drawn, blinking with bit 4 of timeTicks, and at -6 none
            // are drawn.
            if (segment < power + 6) {
                if (power < 0) {
                    if ((timeTicks & 4) != 0) {
                        graphics.setColor(16776960);
                    } else {
                        graphics.setColor(0);
                    }
                } else {
                    graphics.setColor(5263440);
                }
                graphics.fillRect(start * 2 + 2 + segment + 2, 124, segmentLength * 2, 1);
            }
            graphics.setColor(color);
            for (int cell = start; cell < power && cell < start + segmentLength; cell++) {
                graphics.fillRect(cell * 2 + 2 + segment + 2, 124, 2, 1);
            }
            start += segmentLength;
        }
    }

    public static final void addTime(int seconds) {
        timeTicks += seconds * 9;
        alpha |= 4;
    }

    public static final void subtractTime(int seconds) {
        timeTicks -= seconds * 9;
        if (timeTicks < 0) {
            timeTicks = 0;
        }
        alpha |= 4;
    }

    public static final void addFallingBonus(byte type, int x, int y) {
        // At most six bonuses are in flight, which is the size of the arrays allocated in
        // changeState(0). Any further bonuses are dropped.
        if (fallingCount < 6) {
            fallingPositions[fallingCount][0] = x < 58 ? x : 58;
            fallingPositions[fallingCount][1] = y < 108 ? y : 108;
            // Each step aims toward the top right. From the clamped corner (58, 108) the step is
            // (42/21 + 2, -98/21 - 2) = (4, -6), because Java division truncates toward zero. At
            // that rate y reaches 12 after 16 frames.
            fallingVelocities[fallingCount][0] = (byte) ((100 - fallingPositions[fallingCount][0]) / 21 + 2);
            fallingVelocities[fallingCount][1] = (byte) ((10 - fallingPositions[fallingCount][1]) / 21 - 2);
            compressed[fallingCount] = type;
            decoded[fallingCount] = 4;
            fallingCount++;
        }
    }

    public static final void showMessage(int id) {
        messageId = id;
        messageTimer = 4;
        alpha |= 8;
        // A new message ends a red flash: the flash bit is dropped and every HUD section is
        // repainted.
        if ((alpha & 0x100) == 256) {
            alpha &= 0xff;
            alpha |= 0xff;
        }
    }

    public static final void drawMessage() {
        alpha &= 0xff;
        if (messageTimer < 0) {
            messageId = -1;
        }
        if (messageId >= 0) {
            // showMessage sets the timer to 4 and updateHud decrements it before drawing. Frames 3
            // and 2 therefore use the message colour and frames 1 and 0 use black, which makes the
            // text blink.
            if ((messageTimer & 2) == 2) {
                if (messageId != 25 && messageId != 33) {
                    switch (messageId) {
                        case 26:
                            graphics.setColor(10855587);
                            break;
                        case 27:
                            graphics.setColor(8703);
                            break;
                        case 28:
                            graphics.setColor(16711805);
                            break;
                        case 29:
                            graphics.setColor(12387261);
                            break;
                        case 30:
                            graphics.setColor(16711680);
                            break;
                        case 31:
                        case 32:
                        case 34:
                            graphics.setColor(16448000);
                            break;
                        case 35:
                            graphics.setColor(16438528);
                            break;
                        case 36:
                            graphics.setColor(16428800);
                            break;
                        case 37:
                            graphics.setColor(16418304);
                            break;
                        case 38:
                            graphics.setColor(16409600);
                            break;
                        default:
                            break;
                    }
                } else {
                    graphics.setColor(16711680);
                    alpha |= 0x100;
                }
            } else {
                graphics.setColor(0);
            }
            // Messages 25 and 33 flash the top and bottom borders red. They also force the whole
            // HUD, including the power bar, to repaint.
            if (messageId == 25 || messageId == 33) {
                alpha |= 0xff;
                graphics.setClip(0, 0, 130, 10);
                graphics.fillRect(0, 0, 130, 10);
                graphics.setClip(0, 120, 130, 10);
                graphics.fillRect(0, 120, 130, 10);
                graphics.setClip(0, 0, 0, 130);
                graphics.fillRect(0, 0, 0, 130);
                graphics.setClip(130, 0, 0, 130);
                graphics.fillRect(130, 0, 0, 130);
                alpha |= 2;
            }
            graphics.setClip(63, 120, 67, 12);
            graphics.fillRect(63, 120, 67, 12);
            // Anchor 17 is HCENTER | TOP in MIDP Graphics, which centres the line on x 96.
            drawText(messageLines[messageId], 1, 96, 119, 17);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(61, 120, 130, 10);
    }

    // Draws the dotted aiming line from the player towards the target, in 8.8 fixed point
    public static final void drawAimLine() {
        // Addition binds tighter than <<, so the whole sum is shifted into 8.8.
        int x = player.x + player.offset[0] << 8;
        int y = player.y + player.offset[1] << 8;
        int angle;
        // Multiplying by 2560 and shifting right by 8 makes each step ten times the cosine or sine
        // value.
        int stepX = cosine(angle = arcTangent((targetX << 8) - x, (targetY << 8) - y)) * 2560 >> 8;
        int stepY = sine(angle) * 2560 >> 8;
        for (int dot = 0; dot < 13; dot++) {
            x += stepX;
            y += stepY;
            int width;
            int height;
            // Dots aimPhase and aimPhase + 2 are pink, and dot aimPhase + 1 is white and larger.
            // As aimPhase cycles from 0 to 12, this highlight travels along the 13 dots.
            if (dot != aimPhase && dot != aimPhase + 2) {
                if (dot == aimPhase + 1) {
                    graphics.setColor(16777215);
                    width = 4;
                    height = 4;
                    x -= 2;
                    y -= 2;
                } else {
                    graphics.setColor(9575078);
                    width = 2;
                    height = 2;
                }
            } else {
                graphics.setColor(16738303);
                width = 3;
                height = 3;
                x -= 3;
                y -= 3;
            }
            graphics.fillRect(x >> 8, y >> 8, width, height);
        }
        graphics.setColor(0);
        // The highlight advances only while animating is set.
        if (animating) {
            aimPhase++;
            if (aimPhase == 13) {
                aimPhase = 0;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        final byte keyIndex = mapKeyCode(keyCode);

        // A positive value marks a held key and a negative one a released key. keyRepeated also
        // lands here and does nothing while the key stays held.
        if (inputBuffer[keyIndex] > 0) {
            return;
        }

        // A key that is already held was rejected above, so this value is zero or negative. Every
        // other held key is flipped to released below, so only one key counts as held at a time.
        final byte i = inputBuffer[keyIndex];

        for (byte j = 0; j < 10; j++) {
            if (inputBuffer[j] > 0) {
                inputBuffer[j] *= -1;
            }
        }
        inputBuffer[keyIndex] = i;

        if (inputBuffer[keyIndex] < 0) {
            inputBuffer[keyIndex] = 0;
        }
        // The cap keeps the byte from wrapping past 127. A fresh press leaves the slot at 1.
        if (inputBuffer[keyIndex] < 126) {
            inputBuffer[keyIndex]++;
        }
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        byte keyIndex = mapKeyCode(keyCode);
        // Negating keeps the count while marking the key released.
        if (inputBuffer[keyIndex] > 0) {
            inputBuffer[keyIndex] *= -1;
        }
    }

    private byte mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -22:
            case 22:
                return 8;
            case -21:
            case 21:
                return 9;
            case -4:
                return 8;
            case -1:
                return 9;
            case 35:
                return 0;
            case 42:
                return 0;
            case 48:
                return 0;
            // The digit keys mirror the game actions. Keys 2, 4, 6, 8 and 5 share slots 6, 5, 4, 7
            // and 1 with up, left, right, down and fire. Keys 1 and 9 share slot 2, and keys 3 and
            // 7 share slot 3.
            case 49:
                return 2;
            case 50:
                return 6;
            case 51:
                return 3;
            case 52:
                return 5;
            case 53:
                return 1;
            case 54:
                return 4;
            case 55:
                return 3;
            case 56:
                return 7;
            case 57:
                return 2;
            default:
                // Keys without a fixed code go through the game action. Anything unmatched falls
                // into slot 0, the same slot as '#', '*' and '0'.
                switch (getGameAction(keyCode)) {
                    case 1: // UP
                        return 6;
                    case 2: // LEFT
                        return 5;
                    case 5: // RIGHT
                        return 4;
                    case 6: // DOWN
                        return 7;
                    case 8: // FIRE
                        return 1;
                    default:
                        return 0;
                }
        }
    }

    public static final void clearKeys() {
        for (int index = 0; index < 10; index++) {
            inputState[index] = 0;
            inputBuffer[index] = 0;
        }
    }

    public static final void loadFont() {
        charMap = new short[2][];
        charMetrics = new short[2][4];
        openPak("/FONT.pak");
        seekEntry(0);
        int fontIndex = 0;
        try {
            for (; fontIndex < 2; fontIndex++) {
                // These are little-endian 16-bit values: the glyph count, then the largest
                // character code, so charMap covers codes 0..max.
                final short count = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                charMap[fontIndex] = new short[(dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) + 1];
                for (int glyph = 0; glyph < 4; glyph++) {
                    charMetrics[fontIndex][glyph] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                }
                // Codes without a glyph stay -1. The codes that follow map to glyph numbers in
                // file order.
                for (int glyph = 0; glyph < charMap[fontIndex].length; glyph++) {
                    charMap[fontIndex][glyph] = -1;
                }
                for (int glyph = 0; glyph < count; glyph++) {
                    charMap[fontIndex][dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8] = (short) glyph;
                }
            }
        } catch (final Exception ignored) {
        }
    }

    public static final void changeState(final int flag) {
        switch (flag) {
            case 0:
                hud.mode = 1;
                // These calls fill images2[44..47] and [48]. The first four are the falling bonus
                // images for types 0..3; the last is the static image shown while a bonus waits.
                renderText("+2 s", 44);
                renderText("+3 s", 45);
                renderText("+4 s", 46);
                renderText("+5 s", 47);
                renderText(new String(messageLines[24]), 48);
                hud.mode = 0;
                fallingPositions = new int[6][2];
                fallingVelocities = new byte[6][2];
                compressed = new byte[6];
                decoded = new byte[6];
                images2[0][1] = null;
                images2[40][0] = null;
                images2[41][0] = null;
                images2[42][0] = null;
                images2[43][0] = null;
                for (int idx = 0; idx < 1; idx++) {
                    images2[26][idx] = null;
                }
                if (animations[26] != null) {
                    animations[26].release();
                }
                loader.animation = null;
                loader.frameData = null;
                System.gc();
                return;
            case 1:
                activeLevelTable = cameraOffsets;
                loadLevel();
                return;
            case 2:
                if (actorLists == null) {
                    actorLists = new Sprite[14];
                }
                if (coins == null) {
                    coins = new Sprite[10];
                }
                // On repeat calls the existing sprites are reused. Each one is deactivated and
                // passed to releaseUnit with its pool number.
                for (int idx = 0; idx < 10; idx++) {
                    if (coins[idx] == null) {
                        coins[idx] = new Sprite(5);
                    }
                    coins[idx].active = false;
                    releaseUnit(12, coins[idx]);
                }

                if (enemies == null) {
                    enemies = new Sprite[18];
                }
                for (int idx = 0; idx < 18; idx++) {
                    if (enemies[idx] == null) {
                        enemies[idx] = new Sprite(7);
                    }
                    enemies[idx].active = false;
                    releaseUnit(7, enemies[idx]);
                }
                if (bullets == null) {
                    bullets = new Sprite[12];
                }
                for (int idx = 0; idx < 12; idx++) {
                    if (bullets[idx] == null) {
                        bullets[idx] = new Sprite(5);
                    }
                    bullets[idx].active = false;
                    releaseUnit(8, bullets[idx]);
                }
                if (particles == null) {
                    particles = new Sprite[40];
                }
                for (int idx = 0; idx < 40; idx++) {
                    if (particles[idx] == null) {
                        particles[idx] = new Sprite(5);
                    }
                    particles[idx].active = false;
                    releaseUnit(9, particles[idx]);
                }
                if (items == null) {
                    items = new Sprite[16];
                }
                for (int idx = 0; idx < 16; idx++) {
                    if (items[idx] == null) {
                        items[idx] = new Sprite(2);
                    }
                    items[idx].active = false;
                    releaseUnit(10, items[idx]);
                }
                if (bosses == null) {
                    bosses = new Sprite[6];
                }
                for (int idx = 0; idx < 6; idx++) {
                    if (bosses[idx] == null) {
                        bosses[idx] = new Sprite(2);
                    }
                    bosses[idx].active = false;
                    releaseUnit(11, bosses[idx]);
                }
                if (items2 == null) {
                    items2 = new Sprite[10];
                }
                for (int idx = 0; idx < 10; idx++) {
                    if (items2[idx] == null) {
                        items2[idx] = new Sprite(15);
                    }
                    items2[idx].active = false;
                    releaseUnit(13, items2[idx]);
                }

                // The previous arrays are kept in the cached fields before new ones sized by
                // cameraOffsets replace them.
                final int length = cameraOffsets.length;
                cachedFonts = images;
                images = new Image[length];
                cachedRows = bufferImages;
                bufferImages = new Image[length];
                animTable2 = imageData;
                imageData = new byte[length][];
                cachedImages = images2;
                images2 = new Image[49][];
                // Only slots 0, 29, 41 and 44..48 carry over into the new images2. The bonus
                // images from changeState(0) must therefore exist before this runs.
                images2[0] = cachedImages[0];
                images2[29] = cachedImages[29];
                images2[41] = cachedImages[41];
                for (int idx = 44; idx < 49; idx++) {
                    images2[idx] = cachedImages[idx];
                }
                cachedSprites = animations;
                animations = new Animation[39];
                animations[0] = cachedSprites[0];
                animations[29] = cachedSprites[29];
                animFrames = animTable;
                animTable = new short[76][][];
                cachedTexts = frameTable;
                frameTable = new byte[76][];
                cellFlags = new short[6];
                fileBuffer = new byte[6];
                groupLeaders = new Sprite[6];
                return;
            case 3:
                loadMathTables();
                return;
            case 4:
                loadMusic(6);
                loadMusic(7);
                loadMusic(8);
                loadMusic(9);
                loadMusic(10);
                return;
            default:
                break;
        }
    }
}
