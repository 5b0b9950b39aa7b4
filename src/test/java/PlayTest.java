import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The play loop (state 29) of level 0's first part as a player plays it: the script's banner, an
 * enemy that a shot defeats for score and its pickup, an enemy that reaches the player, the bomb,
 * the clock, the groups, pickups and block column of the script, and the script's end of the part.
 */
public class PlayTest {
    private Phone phone;

    private static Object field(Object o, String name) throws Exception {
        return Phone.field(o, name);
    }

    private static int num(Object o, String name) throws Exception {
        return Phone.num(o, name);
    }

    /** Waits while the sprite is live (no 0x2000). */
    private void waitWhile(Object sprite, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; (num(sprite, "flags") & 0x2000) == 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
        }
    }

    private void waitWhile(String name, int value, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; phone.num(name) == value && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
        }
    }

    /** New game to play (state 29), its banner read, past the part's frozen opening flash. */
    private void play() throws Exception {
        phone = Phone.toPlay(true);
        long end = System.currentTimeMillis() + 15000;
        while (((Boolean) phone.get("frozen")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits for a live enemy at screen y 70..86 (the player's line) and x <= 40. */
    private Object enemyInLine() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Object s = ((Object[]) phone.get("actorLists"))[0]; s != null; s = field(s, "next")) {
                int y = num(s, "screenY");
                if ((num(s, "flags") & 0x2000) == 0 && y >= 70 && y <= 86 && num(s, "screenX") <= 40) {
                    return s;
                }
            }
        }
        throw new AssertionError("no enemy came into the player's line");
    }

    /** Live script enemies (list 0) on the screen. */
    private int enemiesOnScreen() throws Exception {
        int n = 0;
        for (Object s = ((Object[]) phone.get("actorLists"))[0]; s != null; s = field(s, "next")) {
            if ((num(s, "flags") & 0x202000) == 0x200000) {
                n++;
            }
        }
        return n;
    }

    /** The top block of the part's column (list 3 holds it top first), once it is on the screen. */
    private Object columnTop() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object top = ((Object[]) phone.get("actorLists"))[3];
            if (top != null && (num(top, "flags") & 0x200000) != 0) {
                return top;
            }
        }
        throw new AssertionError("no block column came");
    }

    /** The set a block plays: 1, 2 for its first stages, 3 once broken. */
    private static int stage(Object block) throws Exception {
        return num(field(block, "anim"), "animIndex");
    }

    @Test
    public void bannerStopsPlayUntilItsLinesAreRead() throws Exception {
        phone = Phone.toPart(true);
        try {
            phone.waitFor(34, 10000);
            // Action 4 of levels.txt: two lines of set 2 from line 98, with the life icon (ANIM 31).
            assertEquals(98, phone.num("bannerFirstLine"));
            assertEquals(2, phone.num("bannerLineCount"));
            assertEquals(31, phone.num("portraitAnim"));
            int frame = phone.num("frameCount");
            int scroll = ((int[][]) phone.get("cameraOffsets"))[0][6];
            phone.frames(12);
            assertEquals("the field stands while it is shown", scroll, ((int[][]) phone.get("cameraOffsets"))[0][6]);
            assertTrue(phone.num("frameCount") >= frame + 12);
            // Each line can be passed once it has stood for about ten frames.
            for (int i = 0; i < 10 && phone.num("bannerLine") == 0; i++) phone.press(Phone.KEY_5);
            assertEquals("second line", 1, phone.num("bannerLine"));
            assertEquals(34, phone.state());
            for (int i = 0; i < 10 && phone.state() == 34; i++) phone.press(Phone.KEY_5);
            assertEquals("play goes on after the last line", 29, phone.state());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void shotDefeatsEnemyForScoreAndItsPickupIsCollected() throws Exception {
        play();
        try {
            // The first enemy comes along the player's line (y 6, where the shot meets it) and carries
            // the bonus pickup (type 5).
            Object enemy = enemyInLine();
            Object pickup = field(enemy, "drop");
            phone.press(Phone.KEY_5);
            waitWhile(enemy, 3000);
            assertTrue("the shot defeats the enemy", (num(enemy, "flags") & 0x2000) != 0);
            assertEquals("score column of the enemy", 100, phone.num("score"));
            assertEquals("the pickup is shown where the enemy fell", false, field(pickup, "hidden"));
            // It drifts with the layer into the player and is collected (special 3: score 500).
            waitWhile("score", 100, 12000);
            assertEquals(600, phone.num("score"));
            assertEquals("collected", false, field(pickup, "active"));
            assertEquals(26, phone.num("messageId"));
            assertEquals(2, phone.num("power"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void enemyReachingThePlayerCostsPower() throws Exception {
        play();
        try {
            Object enemy = enemyInLine();
            assertEquals(2, phone.num("power"));
            waitWhile(enemy, 8000);
            // The player's image (drawn from x -15) ends at x 19, where its box ends too.
            assertTrue("the enemy is spent on the player", num(enemy, "screenX") < 19);
            // The hit sound is started before the power is taken (slow where there is no audio line).
            waitWhile("power", 2, 3000);
            assertEquals(1, phone.num("power"));
            assertEquals("no score for an enemy that hits", 0, phone.num("score"));
            assertEquals(29, phone.state());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void bombClearsTheScreenAndBreaksTheColumnForALife() throws Exception {
        play();
        try {
            for (long end = System.currentTimeMillis() + 15000; enemiesOnScreen() < 3 && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            Object top = columnTop();
            assertEquals(1, stage(top));
            assertEquals(3, phone.num("lives"));
            phone.press(Phone.KEY_3);
            assertEquals(2, phone.num("lives"));
            // While its flash runs, another bomb is refused.
            phone.press(Phone.KEY_3);
            assertEquals(2, phone.num("lives"));
            for (long end = System.currentTimeMillis() + 5000; enemiesOnScreen() > 0 && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            assertEquals(0, enemiesOnScreen());
            assertTrue("each enemy cleared scores", phone.num("score") >= 300);
            // Blocks break later in the flash (its frame 20) than the enemies (15).
            for (long end = System.currentTimeMillis() + 5000; stage(top) != 3 && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            assertEquals("the flash broke the column's top", 3, stage(top));
            assertEquals("and the block below it", 3, stage(field(top, "next")));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aimingDownBreaksTheColumnThatTheLineMisses() throws Exception {
        play();
        try {
            Object top = columnTop();
            Object below = field(top, "next");
            Object bottom = field(below, "next");
            // The shot along the player's line passes over the column (its top is at y 90..100).
            for (long end = System.currentTimeMillis() + 20000; stage(top) != 3 && System.currentTimeMillis() < end;) {
                phone.aim(num(top, "screenX") - 1, num(top, "screenY") + 2);
                phone.press(Phone.KEY_5);
            }
            assertEquals("the top block broke", 3, stage(top));
            assertEquals("and took the one below with it", 3, stage(below));
            assertTrue((num(below, "flags") & 0x2000) != 0);
            assertEquals("a broken block has no box", 0, num(top, "hitBoxCount"));
            assertEquals("the bottom one stands", 1, stage(bottom));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void timeRunsDownAndHoldsInPause() throws Exception {
        play();
        try {
            int before = phone.num("timeLeft");
            Thread.sleep(1000);
            assertTrue("the time runs down", phone.num("timeLeft") < before - 5);
            phone.press(Phone.RIGHT);
            assertEquals(30, phone.state());
            int paused = phone.num("timeLeft");
            Thread.sleep(700);
            assertEquals(paused, phone.num("timeLeft"));
            phone.press(Phone.UP);
            assertEquals(29, phone.state());
        } finally {
            phone.stop();
        }
    }

    /** Pixels that font.txt's 3x5 glyphs ink for a text in font 0, drawn at twice their size. */
    private static int ink(String text) throws Exception {
        int n = 0;
        for (String l : Files.readAllLines(Paths.get("tools/pak/font.txt"))) {
            if (l.length() == 21 && text.toUpperCase().indexOf(l.charAt(0)) >= 0) n += 4 * (l.length() - l.replace("#", "").length());
        }
        return n;
    }

    /**
     * Fire held along the player's line through the whole part: each group is downed from its
     * leader, five in a row (CHAIN! to AMAZING) pay their chain bonus and falling time bonus, the
     * three pickups are collected, the block column below the line hits the player, and the
     * script's end finishes the part.
     */
    @Test
    public void holdingFireDownsEachGroupTakesEachPickupAndTheScriptEndsThePart() throws Exception {
        play();
        final Set<Integer> shown = new HashSet<Integer>();
        final boolean[] done = {false};
        Thread watch = new Thread() {
            public void run() {
                try {
                    while (!done[0]) {
                        shown.add(Integer.valueOf(phone.num("messageId")));
                        Thread.sleep(3);
                    }
                } catch (Exception e) {
                }
            }
        };
        watch.start();
        try {
            int[] layer = ((int[][]) phone.get("cameraOffsets"))[0];
            int start = layer[6];
            Object top = columnTop();
            phone.fire(60000);
            done[0] = true;
            watch.join();
            int first = phone.state();
            assertTrue("the layer scrolled", layer[6] > start + (150 << 8));
            assertTrue("state " + first, first == 39 || first == 40);
            int[] stats = (int[]) phone.get("statCounters");
            assertEquals("groups spawned", 6, stats[3]);
            assertEquals("groups downed", 6, stats[2]);
            for (int m = 34; m <= 38; m++) assertTrue("message " + m + " in " + shown, shown.contains(Integer.valueOf(m)));
            // Falling time bonuses: 2 and 2 s after single kills broke the chain, then 3, 4, 5, 5.
            assertEquals(21, stats[4]);
            // Each falling "+N s" image holds all the ink of its text, its last column too.
            for (int k = 0; k < 4; k++) {
                Image image = ((Image[][]) phone.get("spriteImages"))[44 + k][0];
                int[] rgb = new int[image.getWidth() * 10];
                image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), 10);
                int opaque = 0;
                for (int p = 0; p < rgb.length; p++) if (rgb[p] >>> 24 != 0) opaque++;
                assertEquals("+" + (k + 2) + " s", ink("+" + (k + 2) + " s"), opaque);
            }
            assertTrue("chain bonus 1000 + 2000 + 3000 + 4000: " + phone.num("score"), phone.num("score") >= 10000);
            // Pickups: bonus points, power (shown as POWER UP when the level changes) and a life.
            assertTrue(shown.toString(), shown.contains(Integer.valueOf(26)) && shown.contains(Integer.valueOf(27))
                    && (shown.contains(Integer.valueOf(28)) || shown.contains(Integer.valueOf(29))));
            assertEquals(3, phone.num("lives"));
            // The column ran into the player: one hit (OUCH!), and its top two blocks broke.
            assertTrue(shown.contains(Integer.valueOf(25)));
            assertTrue("hits " + phone.num("hitsTaken"), phone.num("hitsTaken") >= 1);
            assertEquals(3, stage(top));
            phone.waitFor(40, 2000);
            assertEquals(1, phone.num("levelIndex"));
            // The end entry's 27 ticks stay in bonus for state 40 (the HUD, still drawn in that
            // frame, counts it once as its message timer).
            assertTrue("time bonus " + phone.num("bonus"), phone.num("bonus") > 9);
        } finally {
            done[0] = true;
            phone.stop();
        }
    }
}
