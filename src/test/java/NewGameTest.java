import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * New game from the main menu: a fresh start, continuing or restarting a saved run, and the level
 * select, each through the briefing (25) and the loading screen (28) into play (29).
 */
public class NewGameTest {
    /**
     * Stores a run the way the game does: state 24 saves (levelIndex, maxLevel) when an even part
     * starts, state 43 saves levelIndex 0 when a run ends. Playing there takes minutes.
     */
    static void save(Phone phone, int levelIndex, int maxLevel) throws Exception {
        phone.set("levelIndex", new Byte((byte) levelIndex));
        phone.set("maxLevel", new Byte((byte) maxLevel));
        phone.call("saveGame", new Class[] {boolean.class, boolean.class}, new Object[] {Boolean.TRUE, Boolean.FALSE});
    }

    /** From state 27 on: briefing of an even part, loading, "press a key", then play with level li loaded. */
    static void playsLevel(Phone phone, int li) throws Exception {
        phone.waitFor(25, 30000);
        Thread.sleep(1500);
        phone.press(Phone.KEY_5);
        phone.waitFor(28, 30000);
        long end = System.currentTimeMillis() + 60000;
        while (phone.num("subState") != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("loaded all chunks", ((byte[]) phone.get("levelData")).length / 2, phone.num("chunksLoaded"));
        phone.press(Phone.KEY_5);
        phone.waitFor(29, 30000);
        assertEquals(li, phone.num("levelIndex"));
        // levels.txt's block of the even parts: one layer, 17 load ops, 21 actions; the tilemap sets
        // the layer to 11 rows.
        assertEquals(1, phone.num("layerCount"));
        assertEquals(11, ((int[][]) phone.get("cameraOffsets"))[0][3]);
        assertEquals(34, ((byte[]) phone.get("levelData")).length);
        assertEquals(21, ((short[][]) phone.get("actionData")).length);
        assertNotNull("script 0 loaded", ((short[][][]) phone.get("scriptRecords"))[0]);
        assertNotNull("player configured", ((Object) phone.get("player")));
    }

    @Test
    public void freshStartPlaysLevelZero() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            phone.press(Phone.KEY_5);
            playsLevel(phone, 0);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void continuesTheSavedPart() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            save(phone, 2, 2);
            phone.press(Phone.KEY_5);
            phone.waitFor(16, 30000);
            assertEquals(1, phone.num("menuSelection"));
            phone.press(Phone.KEY_5);
            playsLevel(phone, 2);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void restartAsksTwiceThenDropsTheSave() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            save(phone, 4, 5);
            phone.press(Phone.KEY_5);
            phone.waitFor(16, 30000);
            phone.press(Phone.KEY_2);
            phone.press(Phone.KEY_5);
            phone.waitFor(17, 30000);
            // The second question defaults to "no"; cancel goes back to the first.
            assertEquals(1, phone.num("menuSelection"));
            phone.press(Phone.UP);
            phone.waitFor(16, 30000);
            phone.press(Phone.KEY_2);
            phone.press(Phone.KEY_5);
            phone.waitFor(17, 30000);
            // Its question wraps to two lines (font 0, 120 pixels), above its YES and NO.
            phone.set("suspended", Boolean.TRUE);
            while (((Boolean) phone.get("painting")).booleanValue()) Thread.sleep(5);
            byte[] question = (byte[]) phone.call("wrapText", new Class[] {byte[].class, int.class, int.class, int.class},
                    new Object[] {((byte[][]) phone.get("messageLines"))[22], 0, 120, -1});
            phone.set("suspended", Boolean.FALSE);
            assertEquals(1, new String(question).split("\n", -1).length - 1);
            phone.press(Phone.KEY_2);
            phone.press(Phone.KEY_5);
            phone.waitFor(18, 30000);
            assertEquals(4, phone.num("menuSelection"));
            phone.call("loadGame", new Class[0], new Object[0]);
            assertEquals("saved position dropped", 0, phone.num("levelIndex"));
            assertEquals(5, phone.num("maxLevel"));
            phone.press(Phone.KEY_5);
            playsLevel(phone, 4);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void levelSelectStartsTheChosenPart() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            // A run that reached part 14 and ended (state 43 saves levelIndex 0).
            save(phone, 0, 14);
            phone.press(Phone.KEY_5);
            phone.waitFor(18, 30000);
            assertEquals(14, phone.num("menuSelection"));
            // Left lands on the last part of the chapter before; right on the last part of the next one,
            // or of its own chapter from a first part; up/down move one.
            int[] keys = {Phone.KEY_4, Phone.KEY_4, Phone.KEY_2, Phone.KEY_6, Phone.KEY_6, Phone.KEY_2, Phone.KEY_2,
                Phone.KEY_6, Phone.KEY_6};
            int[] seen = {8, 2, 0, 2, 8, 6, 4, 8, 14};
            for (int i = 0; i < keys.length; i++) {
                phone.press(keys[i]);
                assertEquals("after key " + i, seen[i], phone.num("menuSelection"));
            }
            phone.press(Phone.KEY_2);
            phone.press(Phone.KEY_5);
            playsLevel(phone, 12);
        } finally {
            phone.stop();
        }
    }
}
