import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts cMIDlet under MicroEmulator's headless phone in this JVM, the way the
 * emulator starts it from the JAD, and drives or reads the game. The game's classes live in the
 * emulator's MIDlet class loader (which also serves its resources), so they are reached by
 * reflection.
 */
public class Phone {
    /** Key codes as MicroEmulator's default phone delivers them. */
    public static final int KEY_5 = 53, KEY_2 = 50, KEY_8 = 56, KEY_4 = 52, KEY_6 = 54, KEY_3 = 51,
            KEY_1 = 49, KEY_7 = 55, RIGHT = -4, UP = -1, SELECT = -5;

    public MIDlet midlet;
    public Class game;

    /** Starts the game with the record stores kept in memory. */
    public static Phone start() throws Exception {
        return start("memory");
    }

    public static Phone start(String rms) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,cMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: "
                + System.getProperty("midlet.version", "1.0.0") + "\n");
        out.close();
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", jad.getPath(),
                "--appclasspath", "target/classes", "cMIDlet"});
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 10000;
        while ((phone.midlet = MIDletBridge.getCurrentMIDlet()) == null || phone.midlet == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        phone.game = phone.midlet.getClass().getClassLoader().loadClass("GameCanvas");
        return phone;
    }

    public Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(Display.getDisplay(midlet).getCurrent(), args);
    }

    /** A field of one of the game's objects (a Sprite). */
    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    public int state() throws Exception {
        return num("screenState");
    }

    /** Waits until screenState is the given state. */
    public void waitFor(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", waited for " + state);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Presses and releases a key the way the phone's keypad does: through the emulator's display,
     * which queues key events with the frames. The key is held for two frames; the queued release
     * is latched after a frame's tick and read by the next one, so three more frames pass before
     * this returns, however slowly the frames come.
     */
    public void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(3);
    }

    /** Waits until the game has run n more frames. */
    public void frames(int n) throws Exception {
        int frame = num("frameCount");
        long end = System.currentTimeMillis() + 10000;
        while (num("frameCount") < frame + n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /**
     * Ends the game the way its exit does (screenState -1, again if a frame in progress overwrote
     * it) and waits until the MIDlet is destroyed, so the next start is clean.
     */
    public void stop() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            set("screenState", new Byte((byte) -1));
            Thread.sleep(100);
        }
    }

    /** Waits up to ms for the emulator to destroy the MIDlet; tells whether it did. */
    public boolean destroyed(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits for the start-up prompt and for its frames to run (state 3 is set before the music loads). */
    public void waitForPrompt() throws Exception {
        waitFor(3, 15000);
        frames(3);
    }

    /** Starts the game and takes it through the start-up prompt and the title to the main menu. */
    public static Phone toMenu() throws Exception {
        return toMenu("memory");
    }

    /** The same on the given record store manager ("memory" or "file"). */
    public static Phone toMenu(String rms) throws Exception {
        Phone phone = toPrompt(rms);
        phone.press(Phone.KEY_5);
        phone.waitFor(5, 5000);
        phone.press(Phone.KEY_5);
        phone.waitFor(7, 5000);
        phone.waitForMenu();
        return phone;
    }

    /** Waits until the logo has slid in and the menu takes keys. */
    public void waitForMenu() throws Exception {
        waitFor(7, 5000);
        while (((short[]) get("counters"))[3] > 23) Thread.sleep(20);
    }

    /** Moves down to a main-menu item, confirms it and waits for the state it opens. */
    public void choose(int item, int state) throws Exception {
        for (int i = 0; i < item; i++) press(KEY_8);
        if (num("menuSelection") != item) throw new AssertionError("menu item " + num("menuSelection"));
        press(KEY_5);
        waitFor(state, 5000);
    }

    /** Starts the game and waits for the start-up prompt's frames. */
    public static Phone toPrompt() throws Exception {
        return toPrompt("memory");
    }

    public static Phone toPrompt(String rms) throws Exception {
        Phone phone = start(rms);
        phone.waitForPrompt();
        return phone;
    }

    /** toPart, then the part's opening banner read to its end: play goes on. */
    public static Phone toPlay(boolean sound) throws Exception {
        Phone phone = toPart(sound);
        phone.readBanner();
        return phone;
    }

    /**
     * Reads the banner that each part's script opens a few frames into play (state 34): 5 shows
     * its next line, and after the last one play (29) goes on.
     */
    public void readBanner() throws Exception {
        waitFor(34, 10000);
        while (state() == 34) press(KEY_5);
        waitFor(29, 1000);
    }

    /** Fires along the aim line (5) while the part is played, for at most ms. */
    public void fire(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; state() == 29 && System.currentTimeMillis() < end;) press(KEY_5);
    }

    /** Moves the aim cursor with 2, 4, 6 and 8 until it is within 3 pixels of the screen point x, y. */
    public void aim(int x, int y) throws Exception {
        Object cursor = get("cursor");
        for (int i = 0; i < 80; i++) {
            int dx = x - num(cursor, "screenX"), dy = y - num(cursor, "screenY");
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) return;
            press(Math.abs(dx) > 3 ? (dx > 0 ? KEY_6 : KEY_4) : (dy > 0 ? KEY_8 : KEY_2));
        }
        throw new AssertionError("the cursor did not reach " + x + "," + y);
    }

    /**
     * Starts the game and plays it as a player does up to play (state 29) in level 0: the
     * start-up prompt answered yes (sound on) or no, the title, new game, the briefing and the
     * loading screen.
     */
    public static Phone toPart(boolean sound) throws Exception {
        Phone phone = toPrompt();
        if (!sound) phone.press(KEY_8);
        phone.press(KEY_5);
        phone.waitFor(5, 5000);
        phone.press(KEY_5);
        phone.waitFor(7, 5000);
        // In the menu a first 5 may only end the logo slide; new game is the first item.
        long end = System.currentTimeMillis() + 30000;
        while (phone.state() != 29 && System.currentTimeMillis() < end) {
            int s = phone.state();
            if (s == 7 || s == 25 || s == 28) phone.press(KEY_5);
            Thread.sleep(50);
        }
        phone.waitFor(29, 1);
        return phone;
    }
}
