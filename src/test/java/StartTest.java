import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start: cMIDlet boots the game to the title screen and the main menu, and its exit ends the game. */
public class StartTest {
    @Test
    public void bootsToTitleThenMenuAndQuits() throws Exception {
        Phone phone = Phone.start();
        phone.waitForPrompt();
        phone.press(Phone.KEY_5);
        phone.waitFor(5, 5000);
        phone.press(Phone.KEY_5);
        phone.waitFor(7, 5000);
        phone.waitForMenu();
        // Exit is the sixth item; up wraps to it from the first.
        phone.press(Phone.KEY_2);
        assertEquals(5, phone.num("menuSelection"));
        phone.press(Phone.KEY_5);
        phone.waitFor(53, 5000);
        phone.press(Phone.KEY_2);
        phone.press(Phone.KEY_5);
        assertTrue("the MIDlet was destroyed", phone.destroyed(5000));
        assertEquals(-1, phone.state());
    }

    @Test
    public void pauseAppSuspendsAndStartAppResumes() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
            assertTrue(((Boolean) phone.get("suspended")).booleanValue());
            int frame = phone.num("frameCount");
            Thread.sleep(500);
            assertEquals("no frames while paused", frame, phone.num("frameCount"));
            MIDletBridge.getMIDletAccess(phone.midlet).startApp();
            phone.frames(3);
            phone.press(Phone.KEY_8);
            assertEquals("the menu takes keys again", 1, phone.num("menuSelection"));
        } finally {
            phone.stop();
        }
    }
}
