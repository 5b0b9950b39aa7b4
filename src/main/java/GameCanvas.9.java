import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean ready = false;
    public static int currentLevel = -1;
    public static short[][] charMap;
    public static byte[][] messageLines;
    public static Image[][] images2 = null;
    public static int[] pixels = null;
    public static int cameraX;
    public static Graphics graphics = null;
    public static int frameCount = 0;
    public static boolean soundOn = true;
    public static byte lives = 0;
    public static int counter = 0;
    public static int bonus2 = 0;
    public static byte difficulty = 2;
    public static int coins2 = 0;
    public static byte musicVolume = 0;
    public static byte levelIndex = 0;
    public static byte defaultLives = 3;
    /**
     * Copied once at class initialization; later changes to defaultLives do not carry over.
     */
    public static byte saveLevel = defaultLives;
    public static byte maxLevel = 0;
    public static int[] highScores = new int[10];
    public static char[][] highScoreNames = new char[10][3];
    public static int g_last_frame_time;
    public static int g_start_time;
    public static boolean keepRunning = false;
    public static int frameLimit = 60;
    public static boolean alarmOn = false;
    public static int alarmTime = 60;

    /*
     * Record layout (88 bytes): 0 alarm, 1 frame limit, 2 sound, 3 music volume, 4 default lives,
     * 5..44 high scores, 45..74 high score names, 75 max level, 76..87 saved player state.
     */
    public static final boolean saveGame(boolean save_game, boolean save_player) {
        try {
            byte buffer[] = new byte[88];
            RecordStore rcstr = RecordStore.openRecordStore("Wotw", true);

            // Zero doubles as "off", so an enabled alarm time or frame limit of 0 reads back as
            // disabled, and values above 127 read back negative.
            buffer[0] = alarmOn ? (byte) alarmTime : 0;
            buffer[1] = keepRunning ? (byte) frameLimit : 0;
            buffer[2] = soundOn ? (byte) 1 : 0;
            buffer[3] = musicVolume;
            buffer[4] = defaultLives;
            int a;
            for (a = 0; a < 10; a++) {
                // Scores are stored big-endian, 4 bytes each; 500000 (0x0007A120) becomes 00 07 A1
                // 20.
                buffer[5 + a * 4] = (byte) (highScores[a] >>> 24);
                buffer[5 + a * 4 + 1] = (byte) ((highScores[a] >>> 16) & 255);
                buffer[5 + a * 4 + 2] = (byte) ((highScores[a] >>> 8) & 255);
                buffer[5 + a * 4 + 3] = (byte) (highScores[a] & 255);
                // Only the low 8 bits of each name char are kept.
                buffer[45 + a * 3] = (byte) highScoreNames[a][0];
                buffer[45 + a * 3 + 1] = (byte) highScoreNames[a][1];
                buffer[45 + a * 3 + 2] = (byte) highScoreNames[a][2];
            }
            buffer[75] = maxLevel;
            // With no level in progress, bytes 76..87 stay zero, and loadGame treats a zero at
            // byte 76 as "no saved game".
            if (save_game && levelIndex > 0) {
                buffer[76] = levelIndex;
                buffer[77] = saveLevel;
                buffer[78] = difficulty;
                buffer[79] = (byte) (bonus2 >>> 24);
                buffer[80] = (byte) ((bonus2 >>> 16) & 255);
                buffer[81] = (byte) ((bonus2 >>> 8) & 255);
                buffer[82] = (byte) (bonus2 & 255);
                buffer[83] = lives;
                buffer[84] = (byte) (counter >>> 24);
                buffer[85] = (byte) ((counter >>> 16) & 255);
                buffer[86] = (byte) ((counter >>> 8) & 255);
                buffer[87] = (byte) (counter & 255);
            }
            // Settings-only save: keep the player slot already on disk instead of the one in
            // memory.
            if (!save_game) {
                byte old_level_index = 0;
                byte old_save_level = 0;
                byte old_difficulty = 0;
                byte old_player_lives = 0;
                int old_bonus2 = 0;
                if (save_player) {
                    old_level_index = levelIndex;
                    old_save_level = saveLevel;
                    old_difficulty = difficulty;
                    old_bonus2 = bonus2;
                    old_player_lives = lives;
                }
                // This pulls the stored slot into the globals (or defaults when the store is
                // empty) and overwrites the settings, so the settings from the buffer are put back
                // below.
                loadGame();
                keepRunning = buffer[1] != 0;
                frameLimit = buffer[1];
                alarmOn = buffer[0] != 0;
                alarmTime = buffer[0];
                soundOn = buffer[2] != 0;
                musicVolume = buffer[3];
                defaultLives = buffer[4];
                for (a = 0; a < 10; a++) {
                    highScores[a] = (buffer[5 + (a * 4 + 3)] & 255 | (buffer[5 + (a * 4 + 2)] & 255) << 8 | (buffer[5 + (a * 4 + 1)] & 255) << 16
                            | (buffer[5 + (a * 4)] & 255) << 24);
                    highScoreNames[a][0] = (char) buffer[45 + a * 3];
                    highScoreNames[a][1] = (char) buffer[45 + a * 3 + 1];
                    highScoreNames[a][2] = (char) buffer[45 + a * 3 + 2];
                }
                // The loaded slot, not the live player, is copied into the buffer.
                buffer[76] = levelIndex;
                buffer[77] = saveLevel;
                buffer[78] = difficulty;
                buffer[79] = (byte) (bonus2 >>> 24);
                buffer[80] = (byte) ((bonus2 >>> 16) & 255);
                buffer[81] = (byte) ((bonus2 >>> 8) & 255);
                buffer[82] = (byte) (bonus2 & 255);
                buffer[83] = lives;
                // The second load resets the globals and reads the stored record again before
                // currentLevel is written into the last four bytes.
                loadGame();
                buffer[84] = (byte) (currentLevel >>> 24);
                buffer[85] = (byte) ((currentLevel >>> 16) & 255);
                buffer[86] = (byte) ((currentLevel >>> 8) & 255);
                buffer[87] = (byte) (currentLevel & 255);
                // Only when asked does the in-memory player survive; otherwise the globals keep
                // the loaded slot.
                if (save_player) {
                    levelIndex = old_level_index;
                    saveLevel = old_save_level;
                    difficulty = old_difficulty;
                    updateTensionLevel();
                    bonus2 = old_bonus2;
                    lives = old_player_lives;
                }
            }

            // The store holds a single record; the first add gets ID 1, which every later save
            // overwrites.
            if (rcstr.getNumRecords() == 0) {
                rcstr.addRecord(buffer, 0, buffer.length);
            } else {
                rcstr.setRecord(1, buffer, 0, buffer.length);
            }

            rcstr.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static final boolean loadGame() {
        try {
            // Defaults are set before the store is opened, so a failure part way through leaves a
            // fresh game rather than stale values.
            levelIndex = 0;
            maxLevel = 0;
            saveLevel = defaultLives;
            difficulty = 2;
            updateTensionLevel();
            bonus2 = 0;
            coins2 = 0;
            lives = 3;
            RecordStore rcstr = RecordStore.openRecordStore("Wotw", true);
            if (rcstr.getNumRecords() == 0) {
                int a;
                for (a = 0; a < 10; a++) {
                    // Seeded scores run from 500000 at rank 0 down to 50000 at rank 9.
                    highScores[a] = (10 - a) * 50000;
                    highScoreNames[a][0] = 'G';
                    highScoreNames[a][1] = 'K';
                    highScoreNames[a][2] = 'T';
                }
                maxLevel = 0;
                alarmOn = false;
                alarmTime = 0;
                keepRunning = false;
                frameLimit = 0;
                soundOn = true;
                musicVolume = 0;
                defaultLives = 3;
                // False here means no save existed, and the defaults above stand.
                return false;
            }
            byte record[] = rcstr.getRecord(1);
            rcstr.closeRecordStore();
            keepRunning = record[1] != 0;
            frameLimit = record[1];
            alarmOn = record[0] != 0;
            alarmTime = record[0];
            soundOn = record[2] != 0;
            musicVolume = record[3];
            defaultLives = record[4];
            for (int a = 0; a < 10; a++) {
                highScores[a] = (record[5 + (a * 4 + 3)] & 255 | (record[5 + (a * 4 + 2)] & 255) << 8 | (record[5 + (a * 4 + 1)] & 255) << 16
                        | (record[5 + (a * 4)] & 255) << 24);
                highScoreNames[a][0] = (char) record[45 + a * 3];
                highScoreNames[a][1] = (char) record[45 + a * 3 + 1];
                highScoreNames[a][2] = (char) record[45 + a * 3 + 2];
            }
            maxLevel = record[75];
            // Bytes 84..87 are never read back here.
            if (record[76] > 0) {
                levelIndex = record[76];
                saveLevel = record[77];
                difficulty = record[78];
                updateTensionLevel();
                bonus2 = record[82] & 255 | (record[81] & 255) << 8 | (record[80] & 255) << 16 | (record[79] & 255) << 24;
                // coins2 starts equal to the restored bonus2.
                coins2 = bonus2;
                lives = record[83];
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static final void allocateImages() {
        // One image per slot, except slots 0 and 29, which hold two.
        images2 = new Image[49][];

        for (int a = 0; a < 49; a++) {
            images2[a] = new Image[1];
        }

        images2[0 * 1 + 0] = null;
        images2[0 * 1 + 0] = new Image[2];
        images2[29 * 1 + 0] = null;
        images2[29 * 1 + 0] = new Image[2];
    }

    public static final void freeImages() {
        for (int a = 0; a < 49; a++) {
            if (images2[a] != null) {
                // Only the first entry of each slot is cleared; dropping the slot arrays releases
                // the rest.
                for (int b = 0; b < 1; b++) {
                    images2[a][b] = null;
                }
                images2[a] = null;
            }
        }
        images2 = null;
    }

    public static final void drawProgressBar(int a, int b, boolean c) {
        graphics.setColor(0x484848);
        graphics.fillRect(40, 128 - 10, 50, 2);
        if (a > 0) {
            graphics.setColor(0xFF0000);
            // Progress as a percent, halved, to fit the 50-pixel track; a=3, b=4 gives 75/2 = 37
            // px. b must be nonzero when a > 0, and a <= b keeps the bar inside the track.
            graphics.fillRect(40, 128 - 10, a * 100 / b / 2, 2);
        }
        if (c) {
            drawFrame(false);
        }
    }

    public static final void drawFrame(boolean f) {
        if (f) {
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 130, 130);
        }
        drawText(messageLines[0], 1, 65, 106, 17);
    }
}
