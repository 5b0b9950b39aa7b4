import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Method;


import org.junit.Test;

/** The eleven paks, read through the game's own loaders inside the running game. */
public class DataTest {
    static final Class[] INT = {int.class};

    /**
     * Calls a public static method of GameCanvas with int arguments. A method handle, since the JVM's
     * generated reflection accessors cannot be loaded by the emulator's class loader.
     */
    static Object call(Phone p, String name, int... args) throws Throwable {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method m = p.game.getMethod(name, types);
        return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(values);
    }

    static Object image(Phone p, int entry, int frame) throws Throwable {
        call(p, "closeResource");
        Method m = p.game.getMethod("loadImage", String.class, int.class, int.class, int.class);
        return MethodHandles.publicLookup().unreflect(m).invokeWithArguments("/SPRITE.pak", entry, frame, 2);
    }

    /** Real entries of a pak (the last offset is the end sentinel). */
    static int entries(Phone p, String pak) throws Throwable {
        call(p, "closeResource");
        p.call("openPak", new Class[] {String.class}, new Object[] {pak});
        return p.num("entryCount") - 1;
    }

    static void lines(byte[][] set, short[][] charMap, int from, int to) {
        for (int i = from; i <= to; i++) {
            assertTrue("line " + i, set[i].length > 0 && set[i][0] != '\n');
        }
    }

    @Test
    public void eachPakReadsAsTheScreensNeedIt() throws Throwable {
        Phone p = Phone.start();
        try {
            // State 3 waits for a key and loads nothing after its first frame (which ends state 2's
            // music loading), so the loaders below have the statics alone.
            p.waitFor(3, 15000);
            int frame = p.num("frameCount");
            while (p.num("frameCount") < frame + 2) Thread.sleep(10);
            short[][] charMap = (short[][]) p.get("charMap");
            int[] sizes = {45, 86, 101};
            for (int s = 0; s < 3; s++) {
                byte[][] set = (byte[][]) call(p, "loadTexts", s);
                assertEquals(sizes[s], set.length);
                // Every character a screen draws has a glyph in both fonts.
                for (int i = 0; i < set.length; i++) {
                    for (int c = 0; c < set[i].length; c++) {
                        int b = set[i][c] & 0xff;
                        assertTrue("set " + s + " line " + i, b == ' ' || b == '\n'
                                || b < charMap[1].length && charMap[0][b] >= 0 && charMap[1][b] >= 0);
                    }
                }
                if (s == 0) lines(set, charMap, 0, 44);
                if (s == 1) lines(set, charMap, 83, 85);
                if (s == 2) {
                    lines(set, charMap, 0, 23);
                    lines(set, charMap, 25, 53);
                    lines(set, charMap, 55, 67);
                    lines(set, charMap, 69, 100);
                }
            }

            // MATH: entry 0 is read by sinLookup, entry 1 by cosLookup; 256 = 1, a turn = 256.
            call(p, "loadMathTables");
            int[][] at = {{0, 0, 256}, {64, 256, 0}, {128, 0, -256}, {192, -256, 0}};
            for (int i = 0; i < at.length; i++) {
                assertEquals("sin " + at[i][0], at[i][1], ((Integer) call(p, "sinLookup", at[i][0])).intValue());
                assertEquals("cos " + at[i][0], at[i][2], ((Integer) call(p, "cosLookup", at[i][0])).intValue());
            }
            // The aim: the direction of (cos a, sin a) is a again.
            for (int a = 8; a < 256; a += 16) {
                int x = ((Integer) call(p, "cosLookup", a)).intValue() << 8;
                int y = ((Integer) call(p, "sinLookup", a)).intValue() << 8;
                assertEquals("angle " + a, a, ((Integer) call(p, "atan2Lookup", x, y)).intValue(), 2);
            }

            // SPRITE: every entry decodes; the fonts' highlight and the chapter colour frames exist.
            for (int e = 0; e < 44; e++) assertNotNull("sprite " + e, image(p, e, 0));
            int[][] frames = {{0, 1}, {29, 1}, {2, 4}, {3, 4}, {25, 4}};
            for (int i = 0; i < frames.length; i++) {
                assertNotNull("sprite " + frames[i][0], image(p, frames[i][0], frames[i][1]));
            }

            // ANIM, as loadOp reads it (one stream, entry after entry).
            Class anim = p.game.getClassLoader().loadClass("Animation");
            p.call("openResource", new Class[] {String.class}, new Object[] {"/ANIM.pak"});
            for (int i = 0; i < 39; i++) {
                Object a = MethodHandles.publicLookup().unreflectConstructor(anim.getConstructor()).invoke();
                MethodHandles.publicLookup().unreflect(anim.getMethod("load", INT)).invoke(a, i);
                assertTrue("anim " + i, Array.getLength(anim.getField("sets").get(a)) > 0
                        && Array.getLength(anim.getField("records").get(a)) > 0);
            }

            // LEVEL: each of the 26 levels is read to its exact end, and every op names an entry
            // that exists (ops: 0 TILESET, 1 TILEMAP, 2 ANIM, 3 SPRITE, 4 SCRIPT).
            String[] paks = {"/TILESET.pak", "/TILEMAP.pak", "/ANIM.pak", "/SPRITE.pak", "/SCRIPT.pak"};
            int[] counts = new int[5];
            for (int t = 0; t < 5; t++) counts[t] = entries(p, paks[t]);
            assertEquals(26, entries(p, "/LEVEL.pak"));
            int[] offsets = (int[]) p.get("entryOffsets");
            for (int li = 0; li < 26; li++) {
                p.set("levelIndex", Byte.valueOf((byte) li));
                call(p, "loadLevel");
                InputStream in = (InputStream) p.get("dataStream");
                int rest = 0;
                while (in.read() != -1) rest++;
                in.close();
                p.set("dataStream", null);
                assertEquals("level " + li, offsets[26] - offsets[li + 1], rest);
                byte[] ops = (byte[]) p.get("levelData");
                for (int k = 0; k < ops.length; k += 2) {
                    int t = ops[k] & 31;
                    assertTrue("level " + li + " op " + k / 2, ops[k + 1] < counts[t] && (ops[k + 1] >= 0 || t == 1));
                }
            }

            // BGM and SFX: the players the boot created from them.
            Object[] music = (Object[]) p.get("musicPlayers");
            for (int i = 0; i < 10; i++) assertNotNull("music " + i, music[i]);
        } finally {
            p.stop();
        }
    }

    static Object slot(Phone p, String name, int i) throws Throwable {
        return Array.get(p.get(name), i);
    }

    @Test
    public void everyScreenFromTheMenuFindsItsResources() throws Throwable {
        // paint() prints "exception ..." for whatever a screen throws, a missing image among them.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Phone p = Phone.start();
        try {
            p.waitFor(3, 15000);
            p.press(Phone.KEY_5);
            p.waitFor(5, 5000);
            p.press(Phone.KEY_5);
            p.waitForMenu();
            p.choose(3, 9);                       // options
            p.press(Phone.UP);
            p.waitForMenu();
            p.choose(2, 10);                      // help, next pair
            p.press(Phone.KEY_5);
            p.press(Phone.UP);
            p.waitForMenu();
            p.choose(4, 12);                      // credits: text set 1
            assertEquals(86, ((byte[][]) p.get("messageLines")).length);
            p.press(Phone.UP);
            p.waitForMenu();
            p.choose(1, 14);                      // high scores
            p.press(Phone.UP);
            p.waitForMenu();
            p.choose(0, 25);                      // new game: briefing
            assertNotNull(slot(p, "spriteImages", 37));
            long end = System.currentTimeMillis() + 30000;
            while (p.state() != 29 && System.currentTimeMillis() < end) p.press(Phone.KEY_5);
            assertEquals(29, p.state());
            // Level 0's ops: tileset and tilemap layer, ANIM 1-4, 6 and 31, SPRITE 1-3, 6, 25 and 31,
            // SCRIPT 0, 1 and 3.
            assertNotNull(slot(p, "images", 0));
            assertNotNull(slot(p, "tileMaps", 0));
            int[] used = {1, 2, 3, 4, 6, 31};
            for (int i = 0; i < used.length; i++) assertNotNull("anim " + used[i], slot(p, "animations", used[i]));
            int[] sprites = {1, 2, 3, 6, 25, 31};
            for (int i = 0; i < sprites.length; i++) {
                assertNotNull("sprite " + sprites[i], Array.get(slot(p, "spriteImages", sprites[i]), 0));
            }
            assertNotNull(slot(p, "scriptRecords", 0));
            assertNotNull(slot(p, "scriptRecords", 1));
            assertNotNull(slot(p, "scriptRecords", 3));
        } finally {
            p.stop();
            System.setOut(out);
            out.print(printed);
        }
        assertTrue(printed.toString(), printed.toString().indexOf("exception ") < 0);
    }
}
