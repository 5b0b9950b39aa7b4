import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Issue 9: each pause-menu item, driven from play (state 29) with the keys. */
public class PauseTest {
    /**
     * A key pressed and released through MicroEmulator's display, as its keypad delivers it.
     * (Phone.press invokes keyPressed by reflection, which this JDK stops allowing from the MIDlet
     * class loader after some fifteen calls.)
     */
    static void key(Phone phone, int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(200);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    /**
     * Stops the game and waits until MicroEmulator has destroyed the MIDlet, so that its late
     * teardown cannot hide the next test's canvas.
     */
    static void end(Phone phone) throws Exception {
        phone.stop();
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(phone.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Boots to the sound prompt (state 3) and waits for its frames to run: the frame that enters
     * it creates the ten music players, which takes seconds where MIDI has no sound device.
     */
    static Phone prompt() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor(3, 30000);
        short frame = ((short[]) phone.get("counters"))[0];
        long end = System.currentTimeMillis() + 10000;
        while (((short[]) phone.get("counters"))[0] == frame && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return phone;
    }

    /** Title, sound prompt (on or off), menu, new game, briefing and loading, up to play. */
    static Phone play(boolean sound) throws Exception {
        Phone phone = prompt();
        if (!sound) key(phone, Phone.KEY_8);
        key(phone, Phone.KEY_5);
        phone.waitFor(5, 5000);
        key(phone, Phone.KEY_5);
        phone.waitFor(7, 5000);
        // In the menu a first 5 may only end the logo slide; new game is the first item.
        long end = System.currentTimeMillis() + 30000;
        while (phone.state() != 29 && System.currentTimeMillis() < end) {
            int s = phone.state();
            if (s == 7 || s == 25 || s == 28) key(phone, Phone.KEY_5);
            Thread.sleep(50);
        }
        phone.waitFor(29, 1);
        return phone;
    }

    /** Pauses with RIGHT and picks pause item n (down n times, then 5). */
    static void pick(Phone phone, int n) throws Exception {
        key(phone, Phone.RIGHT);
        phone.waitFor(30, 3000);
        for (int i = 0; i < n; i++) key(phone, Phone.KEY_8);
        assertEquals(n, phone.num("menuSelection"));
        key(phone, Phone.KEY_5);
    }

    @Test
    public void resumeKeepsTheScore() throws Exception {
        Phone phone = play(true);
        try {
            // A score a player would take a while to earn.
            phone.set("bonus2", new Integer(1234));
            pick(phone, 0);
            phone.waitFor(29, 3000);
            assertEquals(1234, phone.num("bonus2"));
        } finally {
            end(phone);
        }
    }

    @Test
    public void restartGoesBackToTheCheckpoint() throws Exception {
        Phone phone = play(true);
        try {
            // The score at the last finished part (the checkpoint), more earned since, a life lost
            // and power gained: minutes of play.
            phone.set("coins2", new Integer(500));
            phone.set("bonus2", new Integer(1234));
            phone.set("lives", new Byte((byte) 1));
            phone.set("difficulty", new Byte((byte) 12));
            phone.set("mode", new Byte((byte) 3));
            pick(phone, 1);
            phone.waitFor(29, 3000);
            assertEquals(500, phone.num("bonus2"));
            assertEquals(3, phone.num("lives"));
            // Power back to 2 and its level recomputed (the merge's initLevelData).
            assertEquals(2, phone.num("difficulty"));
            assertEquals(0, phone.num("mode"));
        } finally {
            end(phone);
        }
    }

    @Test
    public void optionsTurnSoundOffAndBackSaves() throws Exception {
        Phone phone = play(true);
        try {
            assertTrue(((Boolean) phone.get("alarmOn")).booleanValue());
            pick(phone, 2);
            phone.waitFor(31, 3000);
            key(phone, Phone.KEY_5);
            assertFalse(((Boolean) phone.get("alarmOn")).booleanValue());
            assertFalse(((Boolean) phone.get("keepRunning")).booleanValue());
            key(phone, Phone.UP);
            phone.waitFor(30, 3000);
            assertFalse(((Boolean) phone.get("alarmOn")).booleanValue());
        } finally {
            end(phone);
        }
    }

    @Test
    public void mainMenuUnloadsTheLevel() throws Exception {
        Phone phone = play(true);
        try {
            pick(phone, 3);
            phone.waitFor(22, 3000);
            key(phone, Phone.KEY_2);
            assertEquals(0, phone.num("menuSelection"));
            key(phone, Phone.KEY_5);
            phone.waitFor(7, 5000);
            assertNull(phone.get("actorLists"));
            assertNull(phone.get("cameraOffsets"));
            assertNull(phone.get("player"));
        } finally {
            end(phone);
        }
    }

    @Test
    public void quitEndsTheGame() throws Exception {
        Phone phone = play(true);
        try {
            pick(phone, 4);
            phone.waitFor(20, 3000);
            key(phone, Phone.KEY_2);
            key(phone, Phone.KEY_5);
            long end = System.currentTimeMillis() + 5000;
            while (MIDletBridge.getMIDletContext(phone.midlet) != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(-1, phone.state());
            assertNull(phone.get("actorLists"));
            assertTrue("the MIDlet was destroyed", MIDletBridge.getMIDletContext(phone.midlet) == null);
        } finally {
            end(phone);
        }
    }
}
