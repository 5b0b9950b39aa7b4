import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the eleven /*.pak resources of the game from the readable files beside it.
 * Run from the repository root:  java tools/pak/BuildPaks.java
 * Output: src/main/resources/*.pak. Every value is little-endian.
 *
 * Common container: u16 N, N x u32 offsets counted from the end of the header (2 + 4N bytes),
 * then the entries in order. The last offset is an empty sentinel entry (the game takes an
 * entry's size from the next offset, so the last real entry needs one after it).
 */
public class BuildPaks {
    static final Path SRC = Paths.get("tools/pak"), OUT = Paths.get("src/main/resources");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        Font[] fonts = { new Font(2, 2, 11, 4), new Font(1, 1, 7, 3) }; // font 0 (big), font 1
        // font 1 has one blank row on top: the HUD draws its score and time at y -1
        writeSprites(fonts);
        writeAnims(fonts);
        writeFont(fonts);
        writeLevels();
        write("TEXT", List.of(texts("0-menu.txt"), texts("1-credits.txt"), texts("2-game.txt")));
        writeMath();
        writeSounds();
    }

    // ---------------------------------------------------------------- container
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out u16(int v) { write(v); write(v >> 8); return this; }
        Out u32(int v) { u16(v); u16(v >> 16); return this; }
        Out add(byte[] b) { write(b, 0, b.length); return this; }
    }

    static void write(String name, List<byte[]> entries) throws IOException {
        Out o = new Out();
        o.u16(entries.size() + 1);
        int off = 0;
        for (byte[] e : entries) { o.u32(off); off += e.length; }
        o.u32(off); // sentinel
        for (byte[] e : entries) o.add(e);
        Files.write(OUT.resolve(name + ".pak"), o.toByteArray());
        System.out.println(name + ".pak: " + entries.size() + " entries, " + o.size() + " bytes");
    }

    static List<String> lines(String file) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(SRC.resolve(file), StandardCharsets.US_ASCII))
            if (!l.isBlank() && !l.startsWith("#")) r.add(l);
        return r;
    }

    // ---------------------------------------------------------------- images
    /**
     * SPRITE/TILESET entry: u16 A, u16 B, u16 F, A lead bytes, B trail bytes, u16 T, T frames
     * of F bytes. The game decodes lead + frame + trail as one PNG. Here lead = signature and
     * IHDR, each frame = one PLTE chunk (a colour set), trail = the rest, so the frames are the
     * same picture in T colour sets (font 0/1 normal + highlight; sprites 2, 3, 25 per chapter).
     */
    static byte[] imageEntry(int w, int h, byte[] pixels, int[][] palettes) throws IOException {
        int[] p0 = palettes[0];
        byte[] r = new byte[p0.length], g = new byte[p0.length], b = new byte[p0.length], a = new byte[p0.length];
        for (int i = 0; i < p0.length; i++) {
            r[i] = (byte) (p0[i] >> 16); g[i] = (byte) (p0[i] >> 8); b[i] = (byte) p0[i]; a[i] = (byte) (p0[i] >>> 24);
        }
        IndexColorModel cm = new IndexColorModel(8, p0.length, r, g, b, a);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        img.getRaster().setDataElements(0, 0, w, h, pixels);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] d = png.toByteArray();
        int pos = 8, plte = -1, plteEnd = -1; // walk the chunks to find PLTE
        while (pos < d.length) {
            int len = ((d[pos] & 255) << 24) | ((d[pos + 1] & 255) << 16) | ((d[pos + 2] & 255) << 8) | (d[pos + 3] & 255);
            if (new String(d, pos + 4, 4, StandardCharsets.US_ASCII).equals("PLTE")) { plte = pos; plteEnd = pos + 12 + len; }
            pos += 12 + len;
        }
        if (plte < 0) throw new IOException("no PLTE chunk");
        Out o = new Out();
        o.u16(plte).u16(d.length - plteEnd).u16(plteEnd - plte);
        o.write(d, 0, plte);
        o.write(d, plteEnd, d.length - plteEnd);
        o.u16(palettes.length);
        for (int[] pal : palettes) o.add(plteChunk(pal, (plteEnd - plte - 12) / 3));
        return o.toByteArray();
    }

    static byte[] plteChunk(int[] pal, int n) {
        Out o = new Out();
        o.add(new byte[] {0, 0, (byte) (n * 3 >> 8), (byte) (n * 3), 'P', 'L', 'T', 'E'});
        for (int i = 0; i < n; i++) { int c = pal[i]; o.u8(c >> 16).u8(c >> 8).u8(c); }
        CRC32 crc = new CRC32();
        byte[] d = o.toByteArray();
        crc.update(d, 4, d.length - 4);
        int c = (int) crc.getValue();
        return o.u8(c >>> 24).u8(c >> 16).u8(c >> 8).u8(c).toByteArray();
    }

    /**
     * A placeholder box: colour 1 inside, colour 2 border; palette k = hue step k. The first pad
     * columns are transparent (colour 0) and the box fills the rest of the width.
     */
    static byte[] box(int w, int h, int frames, int seed, int pad) throws IOException {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = pad; x < w; x++)
                px[y * w + x] = (byte) (x == pad || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
        int[][] pals = new int[frames][];
        for (int k = 0; k < frames; k++) {
            java.awt.Color c = java.awt.Color.getHSBColor(((seed * 7 + k * 3) % 20) / 20f, 0.5f, 0.6f);
            pals[k] = new int[] {pad > 0 ? 0 : 0xFF000000, 0xFF000000 | c.getRGB(), 0xFF000000 | c.brighter().getRGB()};
        }
        return imageEntry(w, h, px, pals);
    }

    /** sprites.txt: "entry width height frames [pad N]"; entries 0 and 29 are the font sheets. */
    static void writeSprites(Font[] fonts) throws IOException {
        byte[][] e = new byte[44][];
        for (String l : lines("sprites.txt")) {
            String[] t = l.trim().split("\\s+");
            int i = Integer.parseInt(t[0]);
            int pad = t.length > 5 && t[4].equals("pad") ? Integer.parseInt(t[5]) : 0;
            e[i] = box(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]), i, pad);
        }
        e[0] = fonts[0].sheet();
        e[29] = fonts[1].sheet();
        for (int i = 0; i < e.length; i++) if (e[i] == null) throw new IOException("sprites.txt lacks entry " + i);
        write("SPRITE", Arrays.asList(e));

        // TILESET entry 0: 4 tiles of 10x10 in a row: sky, ground, grass, cloud.
        int[] tileColour = {1, 2, 3, 4};
        byte[] px = new byte[40 * 10];
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 40; x++)
                px[y * 40 + x] = (byte) (x / 10 == 1 && (x + y) % 5 == 0 ? 3 : tileColour[x / 10]);
        int[] pal = {0xFF000000, 0xFF203060, 0xFF604020, 0xFF30A040, 0xFFC0C8E0};
        write("TILESET", List.of(imageEntry(40, 10, px, new int[][] {pal})));
    }

    // ---------------------------------------------------------------- fonts
    /** A font built from font.txt (3x5 glyphs) at a scale, with blank rows on top. */
    static class Font {
        final int scale, pad, lineHeight, spaceWidth;
        final List<Integer> codes = new ArrayList<>();
        final Map<Character, String> rows = new HashMap<>();
        Font(int scale, int pad, int lineHeight, int spaceWidth) throws IOException {
            this.scale = scale; this.pad = pad; this.lineHeight = lineHeight; this.spaceWidth = spaceWidth;
            for (String l : Files.readAllLines(SRC.resolve("font.txt"))) // glyph lines are 21 characters
                if (l.length() == 21 && l.charAt(1) == ' ') rows.put(l.charAt(0), l.substring(2).replace(" ", ""));
            for (int c = 33; c < 127; c++) codes.add(c);
        }
        int w() { return 3 * scale; }
        int h() { return 5 * scale + pad; }
        /** Glyph sheet, 16 glyphs a row; frame 0 white, frame 1 yellow (the highlight). */
        byte[] sheet() throws IOException {
            int sw = 16 * w(), sh = (codes.size() + 15) / 16 * h();
            byte[] px = new byte[sw * sh];
            for (int g = 0; g < codes.size(); g++) {
                String r = rows.get(Character.toUpperCase((char) (int) codes.get(g)));
                for (int y = 0; y < 5 * scale; y++)
                    for (int x = 0; x < w(); x++)
                        if (r.charAt(y / scale * 3 + x / scale) == '#')
                            px[(g / 16 * h() + pad + y) * sw + g % 16 * w() + x] = 1;
            }
            return imageEntry(sw, sh, px, new int[][] {{0, 0xFFFFFFFF}, {0, 0xFFFFE040}});
        }
    }

    /** FONT entry 0: per font u16 count, u16 max code, 4 x s16 metrics, count x u16 codes. */
    static void writeFont(Font[] fonts) throws IOException {
        Out o = new Out();
        for (Font f : fonts) {
            o.u16(f.codes.size()).u16(255);
            o.u16(1).u16(f.lineHeight).u16(f.spaceWidth).u16(f.w() + 1); // spacing, line, space, cell
            for (int c : f.codes) o.u16(c);
        }
        write("FONT", List.of(o.toByteArray()));
    }

    // ---------------------------------------------------------------- animations
    /**
     * ANIM entry (as Animation.load reads it): u8 spriteImages row, u16 F, F x {u16 first record,
     * u8 records, u8 width}, u16 R, R x {sx, sy, w, h, ox, oy}, u16 S, S x {u16 first, u8 count,
     * u8 flags (0x80 loop, low bits draws per frame)}.
     */
    static void writeAnims(Font[] fonts) throws IOException {
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 39; i++) {
            Out o = new Out();
            if (i == 0 || i == 29) { // glyph g = frame g = record g, one looping set of all glyphs
                Font f = fonts[i == 0 ? 0 : 1];
                int n = f.codes.size();
                o.u8(i).u16(n);
                for (int g = 0; g < n; g++) o.u16(g).u8(1).u8(f.w());
                o.u16(n);
                for (int g = 0; g < n; g++) o.u8(g % 16 * f.w()).u8(g / 16 * f.h()).u8(f.w()).u8(f.h()).u8(0).u8(0);
                o.u16(1).u16(0).u8(n).u8(0x81);
            } else { // frames showing the whole image (2 for the title banner's setFrame(0/1))
                int row = i == 4 ? 25 : i; // the ending keeps ANIM 4 with spriteImages[25]
                boolean blank = i == 12 || i == 6; // stage targets and blocks: frame 1 draws nothing
                int frames = i == 26 || i == 1 || i == 31 || blank ? 2 : 1;
                o.u8(row).u16(frames);
                // bit 13 on ANIM 1 (the enemies): the frame's box also counts as the attack box
                // (Sprite's flag-1 box) that overlapsTrigger tests, so an enemy that reaches the
                // player hurts it; ANIM 1 and 31 show record f in frame f
                for (int f = 0; f < frames; f++)
                    o.u16(i == 1 && f == 0 ? 0x2000 : i == 1 || i == 31 ? f : 0).u8(blank && f == 1 ? 0 : 1).u8(spriteWidth(row));
                if (i == 1) { // frame 1, set 18's, is the player's shot: the middle 6 rows of the box, so
                    // it is as wide (a shot leaves x -15 and must reach x 0 in its first step) but flat
                    o.u16(2).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(3).u8(12).u8(6).u8(0).u8(0);
                } else if (i == 31) { // HUD icons: frame 0 is drawn at its centre (the lives at 4 + 12 * life, 4);
                    // frame 1, set 2's, ends at the point: updateHud draws it in the corner at 126, 129
                    o.u16(2).u8(0).u8(0).u8(0).u8(0).u8(4).u8(4).u8(0).u8(0).u8(0).u8(0).u8(8).u8(8);
                } else {
                    o.u16(1).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0);
                }
                // sets 0..21, each all frames; explosions (ANIM 1) and set 12 of ANIM 2 play once. A stage
                // target (ANIM 12) blinks out in its hurt and knocked-out sets (1, 3) and is gone in its
                // end set (4); a block (ANIM 6) is gone once broken (its stage 2, set 3).
                o.u16(22);
                for (int s = 0; s < 22; s++) {
                    boolean once = (i == 1 && (s >= 9 && s <= 16 || s >= 20)) || (i == 2 && s == 12) || (i == 12 && (s == 1 || s == 3));
                    boolean second = i == 31 && s == 2 || i == 1 && s == 18 || i == 12 && s >= 1 && s != 2 && s <= 4 || i == 6 && s == 3;
                    o.u16(second ? 1 : 0).u8(i == 1 || i == 31 || blank ? 1 : frames).u8(once ? 0x01 : 0x81);
                }
            }
            e.add(o.toByteArray());
        }
        write("ANIM", e);
    }

    static int spriteWidth(int row) throws IOException {
        for (String l : lines("sprites.txt")) {
            String[] t = l.trim().split("\\s+");
            if (Integer.parseInt(t[0]) == row) return Integer.parseInt(t[1]);
        }
        return 16;
    }

    // ---------------------------------------------------------------- texts
    /** TEXT entry: s16 count, then per line s16 length + bytes. Source: "N text" or "A-B text". */
    static byte[] texts(String file) throws IOException {
        List<String> t = new ArrayList<>();
        for (String l : lines("text/" + file)) {
            int sp = l.indexOf(' ');
            String[] ab = (sp < 0 ? l : l.substring(0, sp)).split("-");
            String s = sp < 0 ? "" : l.substring(sp + 1).replace("\\n", "\n");
            int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[ab.length - 1]);
            if (a != t.size()) throw new IOException(file + ": expected line " + t.size() + ", got " + a);
            for (int i = a; i <= b; i++) t.add(s);
        }
        Out o = new Out().u16(t.size());
        for (String s : t) o.u16(s.length()).add(s.getBytes(StandardCharsets.US_ASCII));
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- maths
    /**
     * MATH: three tables of 257 s32, angles in 256ths of a turn, 1.0 = 256.
     * Entry 0 is read by sinLookup, entry 1 by cosLookup, entry 2 = atan:
     * the angle of slope i/256 (0..32), loaded as speeds, which nothing reads.
     */
    static void writeMath() throws IOException {
        Out sin = new Out(), cos = new Out(), atan = new Out();
        for (int i = 0; i <= 256; i++) {
            double a = 2 * Math.PI * i / 256;
            sin.u32((int) Math.round(256 * Math.sin(a)));
            cos.u32((int) Math.round(256 * Math.cos(a)));
            atan.u32((int) Math.round(Math.atan(i / 256.0) * 128 / Math.PI));
        }
        write("MATH", List.of(sin.toByteArray(), cos.toByteArray(), atan.toByteArray()));
    }

    // ---------------------------------------------------------------- music
    /** music.txt: "bgm|sfx ID program note..." (note 0 = rest), each note an eighth note. */
    static void writeSounds() throws IOException {
        byte[][] bgm = new byte[11][];
        byte[] sfx = null;
        for (String l : lines("music.txt")) {
            String[] t = l.trim().split("\\s+");
            int[] notes = new int[t.length - 3];
            for (int i = 0; i < notes.length; i++) notes[i] = Integer.parseInt(t[i + 3]);
            byte[] midi = midi(Integer.parseInt(t[2]), notes);
            if (t[0].equals("bgm")) bgm[Integer.parseInt(t[1])] = midi; else sfx = midi;
        }
        write("BGM", Arrays.asList(bgm));
        // loadSound(id) reads entrySizes[id] bytes from the start of entry 0: all four are equal.
        write("SFX", List.of(sfx, sfx, sfx, sfx));
    }

    /** Standard MIDI file, format 0, 96 ticks a quarter note, one channel. */
    static byte[] midi(int program, int[] notes) {
        Out tr = new Out();
        tr.add(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 120 bpm
        tr.u8(0).u8(0xC0).u8(program);
        int wait = 0;
        for (int n : notes) {
            if (n == 0) { wait += 48; continue; }
            tr.u8(wait).u8(0x90).u8(n).u8(100).u8(48).u8(0x80).u8(n).u8(0); // 48 < 128: one byte
            wait = 0;
        }
        tr.u8(wait).u8(0xFF).u8(0x2F).u8(0);
        Out o = new Out();
        o.add("MThd".getBytes()).add(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.add("MTrk".getBytes());
        int n = tr.size();
        o.u8(n >>> 24).u8(n >> 16).u8(n >> 8).u8(n).add(tr.toByteArray());
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- levels
    /** levels.txt: see its header. Writes SCRIPT (paths), TILEMAP (one map) and LEVEL (26 entries). */
    static void writeLevels() throws IOException {
        Map<Character, Integer> tiles = new HashMap<>();
        List<List<String>> paths = new ArrayList<>();
        byte[][] levels = new byte[26][];
        Iterator<String> it = lines("levels.txt").iterator();
        List<String> block = null;
        List<List<Integer>> ranges = new ArrayList<>();
        List<List<String>> blocks = new ArrayList<>();
        while (it.hasNext()) {
            String l = it.next();
            String[] t = l.trim().split("\\s+");
            if (t[0].equals("path")) paths.add(new ArrayList<>());
            else if (t[0].equals("step")) paths.get(paths.size() - 1).add(l.trim().substring(5));
            else if (t[0].equals("tile")) tiles.put(t[1].charAt(0), Integer.parseInt(t[2]));
            else if (t[0].equals("map")) {
                int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]);
                // entry: 0A 0A 0A, two ignored bytes, 10 (hex), s16 width, s16 height, tiles by row
                Out o = new Out().u8(10).u8(10).u8(10).u8(0).u8(0).u8(16).u16(w).u16(h);
                for (int y = 0; y < h; y++) {
                    String r = it.next();
                    for (int x = 0; x < w; x++) o.u8(tiles.get(r.charAt(x)));
                }
                write("TILEMAP", List.of(o.toByteArray()));
            } else if (t[0].equals("level")) { // "level A-B" or "level A,B,..."
                List<Integer> used = new ArrayList<>();
                for (String r : t[1].split(",")) {
                    String[] ab = r.split("-");
                    for (int i = Integer.parseInt(ab[0]); i <= Integer.parseInt(ab[ab.length - 1]); i++) used.add(i);
                }
                ranges.add(used);
                blocks.add(block = new ArrayList<>());
            } else block.add(l.trim());
        }
        write("SCRIPT", paths.stream().map(BuildPaks::path).toList());
        for (int b = 0; b < blocks.size(); b++)
            for (int i : ranges.get(b)) levels[i] = level(blocks.get(b));
        for (int i = 0; i < 26; i++) if (levels[i] == null) throw new IOException("no block for level " + i);
        write("LEVEL", Arrays.asList(levels));
    }

    /**
     * SCRIPT entry (loadScript): s16 R, R x {s16 state, s16 x moves, s16 y moves,
     * s16 extra}, then per record its x move bytes, y move bytes (and extra bytes, none here).
     */
    static byte[] path(List<String> steps) {
        Out head = new Out().u16(steps.size()), moves = new Out();
        for (String st : steps) {
            String[] xy = st.split("/");
            List<Integer> x = moves(xy[0]), y = moves(xy[1]);
            head.u16(x.get(0)).u16(x.size() - 1).u16(y.size()).u16(0);
            for (int v : x.subList(1, x.size())) moves.u8(v);
            for (int v : y) moves.u8(v);
        }
        return head.add(moves.toByteArray()).toByteArray();
    }

    /** The numbers of a step, "V*N" standing for N moves of V. */
    static List<Integer> moves(String s) {
        List<Integer> r = new ArrayList<>();
        for (String v : s.trim().split("\\s+")) {
            String[] vn = v.split("\\*");
            for (int i = 0; i < (vn.length > 1 ? Integer.parseInt(vn[1]) : 1); i++) r.add(Integer.parseInt(vn[0]));
        }
        return r;
    }

    static final List<String> OPS = List.of("tileset", "tilemap", "anim", "sprite", "script");

    /**
     * LEVEL entry (loadLevel): u8 op count, ops (type, signed arg), s16 layers,
     * s16 active layer, per layer s16 x, s16 y, s16 S, S x 3 s16 path; s16 K, K x 8 s16 sprite
     * types; s16 M, M x 4 s16 triggers {kind 0 position / 1 timed, value, first action, count};
     * s16 Q, Q actions {s16 type, then 8 (types 0, 7), 12 (2), 13 (3), 4 (4), 5 (6) or 1 (types
     * 8, 9) s16, in the order runScript reads them}.
     */
    static byte[] level(List<String> src) {
        Out ops = new Out(), layers = new Out(), types = new Out(), triggers = new Out(), actions = new Out();
        int nOps = 0, nLayers = 0, nTypes = 0, nTriggers = 0, nActions = 0, active = 0, count = 0;
        for (String l : src) {
            String[] t = l.split("\\s+");
            int[] v = new int[t.length];
            for (int i = 1; i < t.length; i++) v[i] = t[i].matches("-?\\d+") ? Integer.parseInt(t[i]) : 0;
            switch (t[0]) {
                case "op" -> { ops.u8(OPS.indexOf(t[1])).u8(Integer.parseInt(t[2])); nOps++; }
                case "active" -> active = v[1];
                case "layer" -> {
                    layers.u16(v[1]).u16(v[2]).u16((t.length - 3) / 3);
                    for (int i = 3; i < t.length; i++) layers.u16(v[i]);
                    nLayers++;
                }
                case "type" -> { for (int i = 1; i <= 8; i++) types.u16(v[i]); nTypes++; }
                case "when" -> {
                    if (nTriggers > 0) triggers.u16(count);
                    triggers.u16(t[1].equals("pos") ? 0 : 1).u16(v[2]).u16(nActions);
                    nTriggers++;
                    count = 0;
                }
                case "time", "end" -> { actions.u16(t[0].equals("time") ? 8 : 9).u16(v[1]); nActions++; count++; }
                case "spawn", "target", "group", "line", "banner", "block" -> {
                    Map<String, Integer> o = new HashMap<>(Map.of("path", -1, "drop", -1, "move", 0, "power", 0x101,
                            "leader", 0, "order", 0));
                    for (int i = 4; i + 1 < t.length; i++) if (o.containsKey(t[i])) o.put(t[i], v[++i]);
                    int[] a = switch (t[0]) {
                        // 0 and 7: type, path, drop type, move bits, power | stun << 8, wrap, x, y
                        case "spawn", "target" -> new int[] {t[0].equals("spawn") ? 0 : 7, v[1], o.get("path"), o.get("drop"),
                                o.get("move"), o.get("power"), 0, v[2], v[3]};
                        // 2: count, leader, member mask (all), type, path, group drop, move, power, wrap, x, y,
                        // order step; 3: the same up to y, then the members' x and y step in cells
                        case "group" -> new int[] {2, v[4], o.get("leader"), -1, v[1], o.get("path"), o.get("drop"),
                                o.get("move"), o.get("power"), 0, v[2], v[3], o.get("order")};
                        case "line" -> new int[] {3, v[4], o.get("leader"), -1, v[1], o.get("path"), o.get("drop"),
                                o.get("move"), o.get("power"), 0, v[2], v[3], v[5], v[6]};
                        // 4: line count, first line of TEXT set 2, portrait ANIM, its set
                        case "banner" -> new int[] {4, v[1], v[2], v[3], v[4]};
                        // 6: type, debris type (none), drop type, x, y
                        default -> new int[] {6, v[1], 0, o.get("drop"), v[2], v[3]};
                    };
                    for (int x : a) actions.u16(x);
                    nActions++;
                    count++;
                }
                default -> throw new IllegalArgumentException("levels.txt: " + l);
            }
        }
        if (nTriggers > 0) triggers.u16(count);
        Out o = new Out().u8(nOps).add(ops.toByteArray());
        o.u16(nLayers).u16(active).add(layers.toByteArray());
        o.u16(nTypes).add(types.toByteArray());
        o.u16(nTriggers).add(triggers.toByteArray());
        o.u16(nActions).add(actions.toByteArray());
        return o.toByteArray();
    }
}
