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

    public int state() throws Exception {
        return num("endingState");
    }

    /** Waits until endingState is the given state. */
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
     * which queues key events with the frames, holding it for a few frames.
     */
    public void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Ends the game the way its exit does (endingState -1) and waits until the MIDlet is destroyed. */
    public void stop() throws Exception {
        set("endingState", new Byte((byte) -1));
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
