import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The main menu's items, each chosen with the keys from the menu: where it lands and what it drew or read. */
public class MenusTest {
    /**
     * Presses a key through the emulator's display, which queues it with the paints (Phone.press
     * calls the canvas from this thread by reflection; after a dozen presses the JDK's generated
     * accessor cannot load in the MIDlet's class loader).
     */
    static void press(Phone phone, int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(200);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /** Ends the game and waits until the emulator has destroyed the MIDlet, so the next start is clean. */
    static void end(Phone phone) throws Exception {
        phone.stop();
        long until = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(phone.midlet) != null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    /** Waits for the start-up prompt and for its frames to run (state 3 is set before the music loads). */
    static void waitForPrompt(Phone phone) throws Exception {
        phone.waitFor(3, 15000);
        int frame = phone.num("frameCount");
        long until = System.currentTimeMillis() + 30000;
        while (phone.num("frameCount") < frame + 3 && System.currentTimeMillis() < until) Thread.sleep(20);
    }

    static Phone toMenu() throws Exception {
        Phone phone = Phone.start();
        waitForPrompt(phone);
        press(phone, Phone.KEY_5);
        phone.waitFor(5, 5000);
        press(phone, Phone.KEY_5);
        phone.waitFor(7, 5000);
        waitForMenu(phone);
        return phone;
    }

    /** Waits until the logo has slid in and the menu takes keys. */
    static void waitForMenu(Phone phone) throws Exception {
        phone.waitFor(7, 5000);
        while (((short[]) phone.get("counters"))[3] > 23) Thread.sleep(20);
    }

    static void choose(Phone phone, int item, int state) throws Exception {
        for (int i = 0; i < item; i++) press(phone, Phone.KEY_8);
        assertEquals(item, phone.num("menuSelection"));
        press(phone, Phone.KEY_5);
        phone.waitFor(state, 5000);
    }

    static int page(Phone phone) throws Exception {
        return ((short[]) phone.get("counters"))[3];
    }

    @Test
    public void helpPagesForwardAndBackWithWrap() throws Exception {
        Phone phone = toMenu();
        try {
            choose(phone, 2, 10);
            // Pages 39 + page and 40 + page of text set 0 are drawn.
            assertEquals(0, page(phone));
            press(phone, Phone.KEY_6);
            assertEquals(2, page(phone));
            press(phone, Phone.RIGHT);
            assertEquals(4, page(phone));
            press(phone, Phone.KEY_5);
            assertEquals(0, page(phone));
            press(phone, Phone.KEY_4);
            assertEquals(4, page(phone));
            press(phone, Phone.UP);
            waitForMenu(phone);
        } finally {
            end(phone);
        }
    }

    @Test
    public void creditsShowTheJadVersionAndReturnToTheMenu() throws Exception {
        Phone phone = toMenu();
        try {
            choose(phone, 4, 12);
            // Holds the game still while the expected line is drawn with its own font code.
            phone.set("suspended", Boolean.TRUE);
            while (((Boolean) phone.get("painting")).booleanValue()) Thread.sleep(5);
            int[] pixels = (int[]) phone.get("bufferPixels");
            int h = ((short[][]) phone.get("charMetrics"))[1][1] + 10;
            Image line = Image.createImage(130, h);
            Graphics g = line.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 130, h);
            Object saved = phone.get("graphics");
            phone.set("graphics", g);
            String version = "VERSION " + System.getProperty("midlet.version", "1.0.0");
            phone.call("drawString", new Class[] {String.class, int.class, int.class, int.class, int.class},
                    new Object[] {version, 1, 65, 0, 17});
            phone.set("graphics", saved);
            phone.set("suspended", Boolean.FALSE);
            int[] want = new int[130 * h];
            line.getRGB(want, 0, 130, 0, 0, 130, h);
            int lit = 0;
            for (int i = 0; i < want.length; i++) {
                if ((want[i] & 0xffffff) == 0) want[i] = 0; else lit++;
            }
            assertTrue(lit > 20);
            boolean found = false;
            for (int at = 0; at + want.length <= pixels.length && !found; at += 130) {
                found = true;
                for (int i = 0; i < want.length && found; i++) found = pixels[at + i] == want[i];
            }
            assertTrue("the scroller holds the line \"" + version + "\"", found);
            assertEquals("BACK", new String(((byte[][]) phone.get("messageLines"))[83]));
            press(phone, Phone.UP);
            waitForMenu(phone);
            assertEquals("NEW GAME", new String(((byte[][]) phone.get("messageLines"))[1]));
            assertEquals(null, phone.get("bufferPixels"));
            // The end of the scroll: a player watches it for about a minute, so the last lines are skipped to.
            choose(phone, 4, 12);
            phone.set("subState", new Integer(90));
            waitForMenu(phone);
            assertEquals("NEW GAME", new String(((byte[][]) phone.get("messageLines"))[1]));
            assertEquals(null, phone.get("bufferPixels"));
        } finally {
            end(phone);
        }
    }

    /** Leftmost lit column at or right of x in a row image, or 130. */
    static int leftmost(int[] row, int x) {
        for (; x < 130; x++) for (int y = 0; y < 10; y++) if ((row[y * 130 + x] >>> 24) != 0) return x;
        return 130;
    }

    @Test
    public void highScoresShowTheLoadedTable() throws Exception {
        Phone phone = toMenu();
        try {
            choose(phone, 1, 14);
            Image[] rows = (Image[]) phone.get("bufferImages");
            assertEquals(10, rows.length);
            // A first start seeds 500000 down to 50000, names "GKT": a six-digit score at the top,
            // five digits at the bottom, both right-aligned at x 120, each after a name at x 20.
            int[] top = new int[1300], bottom = new int[1300];
            rows[0].getRGB(top, 0, 130, 0, 0, 130, 10);
            rows[9].getRGB(bottom, 0, 130, 0, 0, 130, 10);
            assertEquals(500000, ((int[]) phone.get("highScores"))[0]);
            assertTrue(leftmost(top, 20) < 30 && leftmost(bottom, 20) < 30);
            assertTrue(leftmost(top, 60) < leftmost(bottom, 60));
            assertTrue(leftmost(bottom, 60) < 120);
            press(phone, Phone.UP);
            waitForMenu(phone);
            assertEquals(null, phone.get("bufferImages"));
        } finally {
            end(phone);
        }
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception {
        Phone phone = toMenu();
        try {
            choose(phone, 5, 53);
            // "No" is preselected; "yes" ending the game is StartTest's.
            assertEquals(1, phone.num("menuSelection"));
            press(phone, Phone.KEY_5);
            phone.waitFor(7, 5000);
            choose(phone, 5, 53);
            press(phone, Phone.UP);
            phone.waitFor(7, 5000);
            assertEquals(0, phone.num("menuSelection"));
        } finally {
            end(phone);
        }
    }
}
