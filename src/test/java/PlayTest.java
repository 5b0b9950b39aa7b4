import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The play loop (state 29) of level 0 as a player plays it: the script spawns enemies that a shot
 * defeats for score, an enemy that reaches the player costs power, a pickup is collected, the bomb
 * clears the screen, the time runs out, and the script ends the part.
 */
public class PlayTest {
    private Phone phone;

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int num(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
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

    /** New game to play (state 29), past the part's frozen opening flash. */
    private void play() throws Exception {
        phone = Phone.toPlay(true);
        long end = System.currentTimeMillis() + 15000;
        while (((Boolean) phone.get("firstFrame")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits for a live enemy at screen y 76..86 (the player's line) and x <= 40. */
    private Object enemyInLine() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (Object s = ((Object[]) phone.get("actorLists"))[0]; s != null; s = field(s, "next")) {
                int y = num(s, "screenY");
                if ((num(s, "flags") & 0x2000) == 0 && y >= 76 && y <= 86 && num(s, "screenX") <= 40) {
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

    @Test
    public void shotDefeatsEnemyForScoreAndItsPickupIsCollected() throws Exception {
        play();
        try {
            // The enemy spawned at cell y 7 crosses the default aim line and carries the pickup.
            Object enemy = enemyInLine();
            Object pickup = field(enemy, "drop");
            phone.press(Phone.KEY_5);
            waitWhile(enemy, 3000);
            assertTrue("the shot defeats the enemy", (num(enemy, "flags") & 0x2000) != 0);
            assertEquals("score column of the enemy", 1, phone.num("bonus2"));
            assertEquals("the pickup is shown where the enemy fell", false, field(pickup, "hidden"));
            // It drifts with the layer into the player and is collected (special 3: score 50).
            waitWhile("bonus2", 1, 12000);
            assertEquals(51, phone.num("bonus2"));
            assertEquals("collected", false, field(pickup, "active"));
            assertEquals(2, phone.num("difficulty"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void enemyReachingThePlayerCostsPower() throws Exception {
        play();
        try {
            Object enemy = enemyInLine();
            assertEquals(2, phone.num("difficulty"));
            waitWhile(enemy, 8000);
            // The player's image (drawn from x -15) ends at x 19, where its box ends too.
            assertTrue("the enemy is spent on the player", num(enemy, "screenX") < 19);
            // The hit sound is started before the power is taken (slow where there is no audio line).
            waitWhile("difficulty", 2, 3000);
            assertEquals(1, phone.num("difficulty"));
            assertEquals("no score for an enemy that hits", 0, phone.num("bonus2"));
            assertEquals(29, phone.state());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void bombClearsTheScreenForALife() throws Exception {
        play();
        try {
            for (long end = System.currentTimeMillis() + 15000; enemiesOnScreen() < 3 && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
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
            assertTrue("each enemy cleared scores", phone.num("bonus2") >= 3);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void timeRunsDownHoldsInPauseAndRunsOut() throws Exception {
        play();
        try {
            int before = phone.num("counter");
            Thread.sleep(1000);
            assertTrue("the time runs down", phone.num("counter") < before - 5);
            phone.press(Phone.RIGHT);
            assertEquals(30, phone.state());
            int paused = phone.num("counter");
            Thread.sleep(700);
            assertEquals(paused, phone.num("counter"));
            phone.press(Phone.UP);
            assertEquals(29, phone.state());
            // The part's 60 s outlast its script, so the clock is set near its end here.
            phone.set("counter", new Integer(9));
            waitWhile("endingState", 29, 5000);
            assertTrue("state " + phone.state(), phone.state() == 35 || phone.state() == 36);
            assertEquals(0, phone.num("counter"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void scriptEndsThePart() throws Exception {
        play();
        try {
            int[] layer = ((int[][]) phone.get("cameraOffsets"))[0];
            int start = layer[6];
            waitWhile("endingState", 29, 30000);
            int first = phone.state();
            assertTrue("the layer scrolled", layer[6] > start + (50 << 8));
            assertTrue("state " + first, first == 39 || first == 40);
            phone.waitFor(40, 2000);
            assertEquals(1, phone.num("levelIndex"));
            // The end entry's 27 ticks stay in bonus for state 40 (the HUD, still drawn in that
            // frame, counts it once as its message timer).
            assertTrue("time bonus " + phone.num("bonus"), phone.num("bonus") > 9);
        } finally {
            phone.stop();
        }
    }
}
