import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.Config;

/**
 * The start-up prompt, the options rows and the record store "Wotw", kept in files (--rms file)
 * so that a second start of the MIDlet reads what the first one saved.
 */
public class SettingsTest {
    /**
     * Starts the game on MicroEmulator's file record store in target/rms-home. The emulator keeps
     * its home (user.home/.microemulator) in a static that is set once, so it is pointed here.
     */
    static Phone start(boolean fresh) throws Exception {
        File home = new File("target/rms-home");
        if (fresh) delete(home);
        Field f = Config.class.getDeclaredField("meHome");
        f.setAccessible(true);
        f.set(null, home);
        Phone phone = Phone.start("file");
        phone.waitForPrompt();
        return phone;
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        file.delete();
    }

    static boolean musicOn(Phone phone, int id) throws Exception {
        Thread.sleep(300);
        return ((Player[]) phone.get("musicPlayers"))[id].getState() == Player.STARTED;
    }

    static String settings(Phone phone) throws Exception {
        return phone.get("sfxOn") + " " + phone.num("sfxLevel") + " " + phone.get("musicOn") + " "
                + phone.num("musicLevel") + " " + phone.get("vibrationOn") + " " + phone.num("difficulty") + " "
                + phone.num("continues");
    }

    @Test
    public void promptChoicesAreSavedAndReadAfterARestart() throws Exception {
        Phone phone = start(true);
        try {
            // No record store yet: loadGame's defaults and the seeded table.
            assertEquals("false 0 false 0 true 0 3", settings(phone));
            assertEquals(500000, ((int[]) phone.get("highScores"))[0]);
            phone.press(Phone.KEY_5);
            phone.waitFor(5, 5000);
            assertEquals("true 60 true 60 true 0 3", settings(phone));
            assertTrue("title music plays", musicOn(phone, 0));
        } finally {
            phone.stop();
        }
        phone = start(false);
        try {
            assertEquals("true 60 true 60 true 0 3", settings(phone));
            phone.press(Phone.KEY_8);
            phone.press(Phone.KEY_5);
            phone.waitFor(5, 5000);
            assertEquals("false 0 false 0 true 0 3", settings(phone));
            assertTrue("no title music", !musicOn(phone, 0));
        } finally {
            phone.stop();
        }
        phone = start(false);
        try {
            assertEquals("false 0 false 0 true 0 3", settings(phone));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void optionsRowsReachTheirReadersAndSurviveARestart() throws Exception {
        Phone phone = start(true);
        try {
            phone.press(Phone.KEY_5);
            phone.waitFor(5, 5000);
            phone.press(Phone.KEY_5);
            phone.waitForMenu();
            phone.choose(3, 9);
            // Row 0, difficulty: right steps and wraps, left steps back.
            phone.press(Phone.KEY_6);
            phone.press(Phone.KEY_6);
            phone.press(Phone.KEY_6);
            assertEquals(0, phone.num("difficulty"));
            phone.press(Phone.KEY_4);
            assertEquals(2, phone.num("difficulty"));
            // Row 1, continues: 3 -> 5.
            phone.press(Phone.KEY_8);
            phone.press(Phone.KEY_6);
            assertEquals(5, phone.num("continues"));
            // Row 2, volume: 60 -> 90 (capped), down to 0 turns sound off, then 30 turns it on.
            phone.press(Phone.KEY_8);
            phone.press(Phone.KEY_6);
            phone.press(Phone.KEY_6);
            assertEquals(90, phone.num("sfxLevel"));
            for (int i = 0; i < 3; i++) phone.press(Phone.KEY_4);
            assertEquals("false 0 false 0", settings(phone).substring(0, 15));
            phone.press(Phone.KEY_6);
            // Row 3, vibration: confirm toggles it off.
            phone.press(Phone.KEY_8);
            phone.press(Phone.SELECT);
            assertEquals("true 30 true 30 false 2 5", settings(phone));
            // Back saves; the menu music starts at the new volume setting.
            phone.press(Phone.UP);
            phone.waitForMenu();
            assertTrue(musicOn(phone, 1) || musicOn(phone, 0));
            // A new run gets the continues, and the level's first "time 720" is cut by a quarter.
            phone.choose(0, 25);
            assertEquals(5, phone.num("continuesLeft"));
            long until = System.currentTimeMillis() + 30000;
            while (phone.state() != 29 && System.currentTimeMillis() < until) {
                if (phone.state() == 25 || phone.state() == 28) phone.press(Phone.KEY_5);
                else Thread.sleep(50);
            }
            phone.waitFor(29, 100);
            Thread.sleep(300);
            int time = phone.num("timeLeft");
            assertTrue("time " + time, time > 515 && time <= 540);
        } finally {
            phone.stop();
        }
        phone = start(false);
        try {
            assertEquals("true 30 true 30 false 2 5", settings(phone));
            // "Yes" keeps the saved volume rather than the prompt's 60.
            phone.press(Phone.KEY_5);
            phone.waitFor(5, 5000);
            assertEquals("true 30 true 30 false 2 5", settings(phone));
        } finally {
            phone.stop();
        }
    }
}
