import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The main menu's items, each chosen with the keys from the menu: where it lands and what it drew or read. */
public class MenusTest {
    static int page(Phone phone) throws Exception {
        return ((short[]) phone.get("counters"))[3];
    }

    @Test
    public void helpPagesForwardAndBackWithWrap() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            phone.choose(2, 10);
            // Pages 39 + page and 40 + page of text set 0 are drawn.
            assertEquals(0, page(phone));
            phone.press(Phone.KEY_6);
            assertEquals(2, page(phone));
            phone.press(Phone.RIGHT);
            assertEquals(4, page(phone));
            phone.press(Phone.KEY_5);
            assertEquals(0, page(phone));
            phone.press(Phone.KEY_4);
            assertEquals(4, page(phone));
            phone.press(Phone.UP);
            phone.waitForMenu();
        } finally {
            phone.stop();
        }
    }

    @Test
    public void creditsShowTheJadVersionAndReturnToTheMenu() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            phone.choose(4, 12);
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
            phone.press(Phone.UP);
            phone.waitForMenu();
            assertEquals("NEW GAME", new String(((byte[][]) phone.get("messageLines"))[1]));
            assertEquals(null, phone.get("bufferPixels"));
            // The end of the scroll: a player watches it for about a minute, so the last lines are skipped to.
            phone.choose(4, 12);
            phone.set("subState", new Integer(90));
            phone.waitForMenu();
            assertEquals("NEW GAME", new String(((byte[][]) phone.get("messageLines"))[1]));
            assertEquals(null, phone.get("bufferPixels"));
        } finally {
            phone.stop();
        }
    }

    /** Leftmost lit column at or right of x in a row image, or 130. */
    static int leftmost(int[] row, int x) {
        for (; x < 130; x++) for (int y = 0; y < 10; y++) if ((row[y * 130 + x] >>> 24) != 0) return x;
        return 130;
    }

    @Test
    public void highScoresShowTheLoadedTable() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            phone.choose(1, 14);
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
            phone.press(Phone.UP);
            phone.waitForMenu();
            assertEquals(null, phone.get("bufferImages"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception {
        Phone phone = Phone.toMenu();
        try {
            phone.choose(5, 53);
            // "No" is preselected; "yes" ending the game is StartTest's.
            assertEquals(1, phone.num("menuSelection"));
            phone.press(Phone.KEY_5);
            phone.waitFor(7, 5000);
            phone.choose(5, 53);
            phone.press(Phone.UP);
            phone.waitFor(7, 5000);
            assertEquals(0, phone.num("menuSelection"));
        } finally {
            phone.stop();
        }
    }
}
