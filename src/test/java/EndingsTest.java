import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Issue 10: the end of a part (by its script, its targets, the clock or hits), of a level
 * (results), of a run (retry, high score) and the ending.
 */
public class EndingsTest {
    /** Presses the key while a prompt waits, giving the game time to move on after each press. */
    static void pressUntil(Phone phone, int code, int state) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (phone.state() != state) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + phone.state() + ", wanted " + state);
            phone.press(code);
            long wait = System.currentTimeMillis() + 2500;
            while (phone.state() != state && System.currentTimeMillis() < wait) Thread.sleep(20);
        }
        // The frame that set the state may still be running: wait for the next one.
        int frame = phone.num("frameCount");
        while (phone.num("frameCount") == frame) Thread.sleep(5);
    }

    /** From the chosen new game through briefing and loading into play, its banner read. */
    static void play(Phone phone) throws Exception {
        phone.waitFor(25, 30000);
        pressUntil(phone, Phone.KEY_5, 28);
        pressUntil(phone, Phone.KEY_5, 29);
        phone.readBanner();
    }

    /** Fire held along the player's line through an even part, which its script ends (state 40). */
    static void firstPart(Phone phone) throws Exception {
        phone.fire(90000);
        phone.waitFor(40, 5000);
    }

    /**
     * No more fire: the enemies and the block column hit the player until its power is gone
     * ("YOU FAILED!", with time left), then the retry count.
     */
    static void fail(Phone phone) throws Exception {
        phone.waitFor(36, 60000);
        assertTrue("lost on hits with time left", phone.num("timeLeft") > 0);
        pressUntil(phone, Phone.KEY_5, 38);
    }

    /** The stage targets (list 6) not yet in their end state. */
    static List<Object> standing(Phone phone) throws Exception {
        List<Object> up = new ArrayList<Object>();
        for (Object t = ((Object[]) phone.get("actorLists"))[6]; t != null; t = Phone.field(t, "next")) {
            if (Phone.num(t, "state") != ((short[]) Phone.field(t, "states"))[4]) up.add(t);
        }
        return up;
    }

    @Test
    public void lastLevelEndsPartsShowsResultsAndPlaysTheEnding() throws Exception {
        Phone phone = Phone.toMenu("memory");
        try {
            // A saved run that reached the last level (maxLevel 25) opens the level select on its
            // last entry, level 24; playing there from level 0 would take far too long.
            phone.set("maxLevel", new Byte((byte) 25));
            phone.call("saveGame", new Class[] {boolean.class, boolean.class}, new Object[] {Boolean.TRUE, Boolean.FALSE});
            phone.press(Phone.KEY_5);
            phone.waitFor(18, 10000);
            phone.press(Phone.KEY_5);
            play(phone);
            assertEquals(24, phone.num("levelIndex"));
            // The script's end adds its time bonus; the even part's box shows it in seconds.
            firstPart(phone);
            int bonus = phone.num("bonus");
            assertTrue("time bonus shown: " + bonus, bonus >= 9);
            assertTrue("time bonus on the clock", phone.num("timeLeft") >= bonus);
            int left = phone.num("timeLeft");
            pressUntil(phone, Phone.KEY_5, 28);
            assertEquals(25, phone.num("levelIndex"));
            assertEquals("the odd part starts on the time left", left, phone.num("timeLeft"));
            pressUntil(phone, Phone.KEY_5, 29);
            phone.readBanner();
            // The final part is won by downing its three stage targets: each aimed at in turn.
            for (long end = System.currentTimeMillis() + 5000; standing(phone).size() < 3 && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            assertEquals(3, standing(phone).size());
            for (long end = System.currentTimeMillis() + 60000; phone.state() == 29 && System.currentTimeMillis() < end;) {
                if (standing(phone).isEmpty()) break;
                Object target = standing(phone).get(0);
                phone.aim(Phone.num(target, "screenX") + 4, Phone.num(target, "screenY") + 7);
                phone.press(Phone.KEY_5);
            }
            assertEquals(0, standing(phone).size());
            phone.waitFor(42, 5000);
            pressUntil(phone, Phone.KEY_5, 48);
            int run = phone.num("bankedScore");
            int[] stats = (int[]) phone.get("statCounters");
            assertTrue("targets counted", stats[6] > 0);
            // Each figure counts up; skip them one by one, then leave from the total.
            while (phone.num("subState") <= 5) {
                phone.press(Phone.KEY_5);
            }
            int time = stats[0] < 100 ? 20 : stats[0] <= 2000 ? (2000 - stats[0]) * 20 / 2000 + 1 : 0;
            int total = (10 - (stats[6] - stats[5]) * 10 / stats[6]) * 100 + stats[4] * 50 + stats[1] * 100
                    + (stats[0] < 2000 ? time * 100 : 0) + (stats[3] > 0 ? (10 - (stats[3] - stats[2]) * 10 / stats[3]) * 500 : 0);
            long end = System.currentTimeMillis() + 10000;
            while (phone.num("score") != total && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals("results total", total, phone.num("score"));
            pressUntil(phone, Phone.KEY_5, 24);
            assertEquals("total added to the run's score", run + total, phone.num("bankedScore"));
            assertEquals(26, phone.num("levelIndex"));
            // The last briefing leads to the ending instead of a level.
            phone.waitFor(25, 30000);
            pressUntil(phone, Phone.KEY_5, 46);
            // Its message, then the credits with the sprites; a few lines in, the scroll is moved
            // to its end (all of it takes minutes here) and ends by itself, releasing them.
            phone.press(Phone.KEY_5);
            while (phone.num("subState") < 3) Thread.sleep(20);
            phone.set("subState", new Integer(90));
            // The run ends (43, 44), the title assets reload (23) and the menu returns.
            phone.waitFor(7, 60000);
            assertEquals(null, phone.get("player"));
            assertEquals(0, phone.num("levelIndex"));
            assertEquals(25, phone.num("maxLevel"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void timeRunsOutOnStandingTargetsAContinueRestartsTheLevelAndHitsEndTheRun() throws Exception {
        Phone phone = Phone.toMenu("memory");
        try {
            phone.press(Phone.KEY_5);
            play(phone);
            int saves = phone.num("continuesLeft");
            firstPart(phone);
            pressUntil(phone, Phone.KEY_5, 28);
            pressUntil(phone, Phone.KEY_5, 29);
            phone.readBanner();
            // The final part: fire along the player's line downs the middle target only, and the
            // time runs out on the other two ("TIME IS UP!").
            phone.fire(120000);
            assertEquals(1, phone.num("levelIndex"));
            assertEquals(2, standing(phone).size());
            phone.waitFor(36, 2000);
            assertEquals(0, phone.num("timeLeft"));
            pressUntil(phone, Phone.KEY_5, 38);
            phone.press(Phone.KEY_5);
            // A continue restarts the level from its first part, whose script gives the time again.
            phone.waitFor(28, 10000);
            assertEquals("a continue spent", saves - 1, phone.num("continuesLeft"));
            assertEquals(0, phone.num("levelIndex"));
            pressUntil(phone, Phone.KEY_5, 29);
            phone.readBanner();
            assertTrue("time again", phone.num("timeLeft") > 9);
            fail(phone);
            phone.press(Phone.KEY_8);
            assertEquals(1, phone.num("menuSelection"));
            phone.press(Phone.KEY_5);
            phone.waitFor(7, 60000);
            assertEquals(0, phone.num("continuesLeft"));
            assertEquals(0, phone.num("levelIndex"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void highScoreTakesATypedNameAndIsKeptAfterARestart() throws Exception {
        // "--rms file" keeps stores under MicroEmulator's config path (~/.microemulator, kept per
        // JVM in Config.meHome): pointed at a fresh folder under target/ here.
        Field home = Class.forName("org.microemu.app.Config").getDeclaredField("meHome");
        home.setAccessible(true);
        Object before = home.get(null);
        File dir = new File("target/endings-rms");
        delete(dir);
        home.set(null, dir);
        try {
            Phone phone = Phone.toMenu("file");
            int score;
            try {
                phone.press(Phone.KEY_5);
                play(phone);
                // A score worth the table's last place, which takes several levels to earn.
                phone.set("score", new Integer(60000));
                fail(phone);
                // Counted out: no key until the count passes 0.
                phone.waitFor(51, 60000);
                score = phone.num("score");
                assertTrue(score >= 60000);
                // A (down) B; A (up) 9; A (up 11 times) 9..0, space. 5 moves on after each.
                phone.press(Phone.KEY_8);
                phone.press(Phone.KEY_5);
                phone.press(Phone.KEY_2);
                phone.press(Phone.KEY_5);
                for (int i = 0; i < 11; i++) phone.press(Phone.KEY_2);
                phone.press(Phone.KEY_5);
                pressUntil(phone, Phone.KEY_5, 23);
                phone.waitFor(7, 60000);
                assertEquals(score, ((int[]) phone.get("highScores"))[9]);
            } finally {
                phone.stop();
            }
            phone = Phone.toMenu("file");
            try {
                phone.press(Phone.KEY_8);
                phone.press(Phone.KEY_5);
                phone.waitFor(14, 10000);
                char[][] names = (char[][]) phone.get("highScoreNames");
                assertEquals("B9 ", new String(names[9]));
                assertEquals(score, ((int[]) phone.get("highScores"))[9]);
            } finally {
                phone.stop();
            }
        } finally {
            home.set(null, before);
        }
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) delete(in[i]);
        f.delete();
    }
}
