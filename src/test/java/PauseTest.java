/*
 * Drives each pause-menu item from live play: each test starts at play with Phone.toPlay(true),
 * sets the game's static fields by reflection to stand for progress, opens the pause menu and
 * confirms one item through pick, then waits for the state that item leads to and reads the fields
 * back. Static fields are shared with the running game, so reads happen only after waitFor has
 * seen the target state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Issue 9: each pause-menu item, driven from play (state 29) with the keys. */
public class PauseTest {
    /** Pauses with RIGHT and picks pause item n (down n times, then 5). */
    static void pick(Phone phone, int n) throws Exception {
        // Waiting for the pause state 30 before moving keeps the KEY_8 presses from landing in
        // play.
        phone.press(Phone.RIGHT);
        phone.waitFor(30, 3000);
        for (int i = 0; i < n; i++) phone.press(Phone.KEY_8);
        // For n 3, three presses must land on item 3; a lost press fails here instead of opening
        // another item.
        assertEquals(n, phone.num("menuSelection"));
        phone.press(Phone.KEY_5);
    }

    @Test
    public void resumeKeepsTheScore() throws Exception {
        Phone phone = Phone.toPlay(true);
        // Stopping in finally ends the MIDlet even after a failed assertion, so the next test's
        // start finds no running game.
        try {
            // A score a player would take a while to earn.
            phone.set("score", new Integer(1234));
            pick(phone, 0);
            // Resume returns straight to play, state 29.
            phone.waitFor(29, 3000);
            assertEquals(1234, phone.num("score"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void restartGoesBackToTheCheckpoint() throws Exception {
        Phone phone = Phone.toPlay(true);
        try {
            // The score at the last finished part (the checkpoint), more earned since, a life lost
            // and power gained: minutes of play.
            phone.set("bankedScore", new Integer(500));
            phone.set("score", new Integer(1234));
            phone.set("lives", new Byte((byte) 1));
            phone.set("power", new Byte((byte) 12));
            phone.set("powerLevel", new Byte((byte) 3));
            pick(phone, 1);
            phone.waitFor(29, 3000);
            // Score falls back to the banked 500 and lives to 3, not the 1 set above.
            assertEquals(500, phone.num("score"));
            assertEquals(3, phone.num("lives"));
            // Power back to 2 and its level recomputed (the merge's initLevelData).
            assertEquals(2, phone.num("power"));
            assertEquals(0, phone.num("powerLevel"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void optionsTurnSoundOffAndBackSaves() throws Exception {
        Phone phone = Phone.toPlay(true);
        try {
            // The start-up prompt was answered yes, so effects start on.
            assertTrue(((Boolean) phone.get("sfxOn")).booleanValue());
            pick(phone, 2);
            phone.waitFor(31, 3000);
            // One 5 in the options screen (31) turns both effects and music off.
            phone.press(Phone.KEY_5);
            assertFalse(((Boolean) phone.get("sfxOn")).booleanValue());
            assertFalse(((Boolean) phone.get("musicOn")).booleanValue());
            // UP leaves options for the pause menu (30); the setting stays off.
            phone.press(Phone.UP);
            phone.waitFor(30, 3000);
            assertFalse(((Boolean) phone.get("sfxOn")).booleanValue());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void mainMenuUnloadsTheLevel() throws Exception {
        Phone phone = Phone.toPlay(true);
        try {
            pick(phone, 3);
            // State 22 asks first; 2 moves the selection to item 0, and 5 confirms it into the
            // main menu (7).
            phone.waitFor(22, 3000);
            phone.press(Phone.KEY_2);
            assertEquals(0, phone.num("menuSelection"));
            phone.press(Phone.KEY_5);
            phone.waitFor(7, 5000);
            assertNull(phone.get("actorLists"));
            assertNull(phone.get("cameraOffsets"));
            assertNull(phone.get("player"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void quitEndsTheGame() throws Exception {
        Phone phone = Phone.toPlay(true);
        try {
            pick(phone, 4);
            // Quit asks in state 20; after 2 and 5 the MIDlet is destroyed and screenState reads
            // -1.
            phone.waitFor(20, 3000);
            phone.press(Phone.KEY_2);
            phone.press(Phone.KEY_5);
            assertTrue("the MIDlet was destroyed", phone.destroyed(5000));
            assertEquals(-1, phone.state());
            assertNull(phone.get("actorLists"));
        } finally {
            phone.stop();
        }
    }
}
