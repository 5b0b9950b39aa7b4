import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start: cMIDlet boots the game to the title screen and the main menu, and its exit ends the game.
 */
public class StartTest {
    @Test
    public void bootsToTitleThenMenuAndQuits() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor(3, 15000);
        // State 2 sets 3 before it loads the music; a key pressed and released meanwhile is lost.
        int first = phone.num("frameCount");
        while (phone.num("frameCount") < first + 2) Thread.sleep(10);
        phone.press(Phone.KEY_5);
        phone.waitFor(5, 5000);
        phone.press(Phone.KEY_5);
        phone.waitFor(7, 5000);
        // The logo slides in for 14 frames (counters[3] 50 down to 22) before the menu takes keys.
        long slide = System.currentTimeMillis() + 5000;
        while (((short[]) phone.get("counters"))[3] > 23 && System.currentTimeMillis() < slide) Thread.sleep(10);
        Thread.sleep(300);
        // Exit is the sixth item; up wraps to it from the first.
        phone.press(Phone.KEY_2);
        assertEquals(5, phone.num("menuSelection"));
        phone.press(Phone.KEY_5);
        phone.waitFor(53, 5000);
        phone.press(Phone.KEY_2);
        phone.press(Phone.KEY_5);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(phone.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(-1, phone.state());
        assertTrue("the MIDlet was destroyed", MIDletBridge.getMIDletContext(phone.midlet) == null);
    }
}
