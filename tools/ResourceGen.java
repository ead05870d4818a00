/*
 * Builds the game's binary resources from text sources in the res directory and writes them to
 * out. The outputs are a text index, array.bin, index files for the font, menus, sounds, court,
 * actors and players, and three standalone PNGs. main fixes the order: the font is parsed first,
 * because string widths and every drawn picture need its glyphs. Most outputs are index
 * containers. Their entries are Sheet data (frames, drawing commands, groups and animations),
 * usually wrapped by packed, or indexed pictures built in Pic and encoded by pngParts. All state
 * is static.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources from the text sources in tools/res:
 * java tools/ResourceGen.java tools/res OUTDIR
 * All art is placeholder: solid-colour rectangles, small indexed PNGs and a hand-drawn font.
 */
public class ResourceGen {

    /**
     * Input and output directories; lines and write resolve names against them, so main sets both
     * before anything else runs.
     */
    static Path res;
    static Path out;

    public static void main(String[] args) throws IOException {
        res = Path.of(args.length > 0 ? args[0] : "tools/res");
        out = Path.of(args.length > 1 ? args[1] : "target/classes");
        Files.createDirectories(out);
        // Font.load must come before loadStrings, which measures texts with Font.width, and before
        // the writers that draw glyphs.
        Font.load(lines("font.txt"));
        String[] strings = loadStrings();
        writeArray();
        writeTexts(strings);
        writeFont();
        writeMenus();
        writeSounds();
        writeCourt();
        writeActors();
        writePlayers();
        writeImages();
    }

    /* ---------- small helpers ---------- */

    static List<String> lines(String name) throws IOException {
        // Reads one source as stripped, non-blank lines. font.txt keeps every line that doesn't
        // start with //, since # marks lit pixels there. strings.txt keeps a # inside a text.
        // Every other file loses everything from its first #, so '12 0x1F # note' becomes '12
        // 0x1F'.
        List<String> list = new ArrayList<>();
        for (String l : Files.readAllLines(res.resolve(name), StandardCharsets.UTF_8)) {
            if (name.equals("font.txt")) {
                if (!l.isBlank() && !l.startsWith("//")) {
                    list.add(l.strip());
                }
                continue;
            }
            int c = l.indexOf('#');
            if (!name.equals("strings.txt") && c >= 0) {
                l = l.substring(0, c);
            }
            // The # test looks at the unstripped line, so in strings.txt it drops only lines whose
            // first character is #; in other files any # has already been cut away.
            if (!l.isBlank() && !l.startsWith("#")) {
                list.add(l.strip());
            }
        }
        return list;
    }

    /** Parses 12, -1, 0x1F, a<<b and a|b. */
    static int num(String s) {
        // ORs the parts split on |, each either a number or a shift a<<b: '1<<4|0x3' gives 16 | 3
        // = 19. Without | or << the whole string is one part.
        int v = 0;
        for (String part : s.split("\\|")) {
            String[] sh = part.split("<<");
            int a = parse(sh[0]);
            v |= sh.length > 1 ? a << parse(sh[1]) : a;
        }
        return v;
    }

    static int parse(String s) {
        s = s.strip();
        // The sign is removed before the 0x test, so '-0x10' reads as -16; Integer.parseInt alone
        // would reject the 0x prefix.
        boolean neg = s.startsWith("-");
        if (neg) {
            s = s.substring(1);
        }
        int v = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
        return neg ? -v : v;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /** Index file: count byte, count LE offsets (entry i = offsets[i]..offsets[i+1]), entries. */
    static byte[] index(byte[]... entries) {
        // The count byte holds entries + 1, the number of offsets. For entries of 3 and 5 bytes it
        // writes 03, then offsets 0, 3 and 8 as little-endian ints, then the 8 data bytes. The
        // first offset is always 0, and each later one is the running total.
        Buf b = new Buf();
        b.u8(entries.length + 1);
        int off = 0;
        b.le32(0);
        for (byte[] e : entries) {
            off += e.length;
            b.le32(off);
        }
        for (byte[] e : entries) {
            b.bytes(e);
        }
        return b.get();
    }

    /** The packed wrapper readPacked expects: a 2-byte field, BE length, bytes. */
    static byte[] packed(byte[] data) {
        // The two-byte field is always zero and the length is big-endian, so 300 data bytes are
        // preceded by 00 00 00 00 01 2C.
        Buf b = new Buf();
        b.le16(0);
        b.be32(data.length);
        b.bytes(data);
        return b.get();
    }

    static byte[] stringTable(String[] s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // DataOutputStream writes the count as a big-endian short and each text as modified UTF-8
        // behind its own two-byte length.
        DataOutputStream d = new DataOutputStream(bo);
        d.writeShort(s.length);
        for (String x : s) {
            d.writeUTF(x);
        }
        return bo.toByteArray();
    }

    /**
     * Byte builder over a ByteArrayOutputStream; u8 keeps only the low 8 bits of its argument, so
     * le16(0x1234) writes 34 12 and negative values become their two's-complement bytes.
     */
    static final class Buf {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        void u8(int v) { o.write(v); }

        void le16(int v) { u8(v); u8(v >> 8); }

        void le32(int v) { le16(v); le16(v >> 16); }

        void be32(int v) { u8s(v >> 24, v >> 16, v >> 8, v); }

        void u8s(int... v) { for (int x : v) { u8(x); } }

        void bytes(byte[] b) { o.write(b, 0, b.length); }

        byte[] get() { return o.toByteArray(); }
    }

    /* ---------- texts ---------- */

    /** teams.txt rows: label, city, nickname, offence, defence. */
    static List<String[]> teams() throws IOException {
        // Each row splits on | into label, city, nickname, offence and defence; exactly 30 rows
        // are required, because writeTexts and loadStrings index teams 0..29.
        List<String[]> list = new ArrayList<>();
        for (String l : lines("teams.txt")) {
            list.add(l.split("\\|"));
        }
        if (list.size() != 30) {
            throw new IllegalStateException("teams.txt needs 30 teams");
        }
        return list;
    }

    static String[] loadStrings() throws IOException {
        Map<Integer, String> map = new HashMap<>();
        // Starting max at 217 gives at least 218 texts, however few strings.txt defines; ids it
        // skips are filled with empty text.
        int max = 217;
        for (String l : lines("strings.txt")) {
            // A line is id=text; only the id is stripped, so the text keeps any space right after
            // '='.
            int eq = l.indexOf('=');
            int n = Integer.parseInt(l.substring(0, eq).strip());
            map.put(n, l.substring(eq + 1));
            max = Math.max(max, n);
        }
        List<String[]> teams = teams();
        // Ids 170..199 always hold 'city nickname' from teams.txt and override strings.txt.
        for (int t = 0; t < 30; t++) {
            map.put(170 + t, teams.get(t)[1] + " " + teams.get(t)[2]);
        }
        String[] s = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            s[i] = map.getOrDefault(i, "");
            // Every text, team names included, must be printable ASCII; a text in 164..199 wider
            // than 100 pixels by Font.width only prints a warning.
            if (!s[i].matches("[ -~]*")) {
                throw new IllegalStateException("text " + i + ": only ASCII 32..126");
            }
            if (i >= 164 && i < 200 && Font.width(s[i]) > 100) {
                System.err.println("warning: text " + i + " is " + Font.width(s[i]) + " px wide");
            }
        }
        return s;
    }

    static void writeTexts(String[] strings) throws IOException {
        List<String[]> teams = teams();
        // Each team takes two slots: names holds city then nickname, and labels holds city then
        // label, so team t sits at 2t and 2t + 1.
        String[] names = new String[60];
        String[] labels = new String[60];
        Buf data = new Buf();
        for (int t = 0; t < 30; t++) {
            String[] tm = teams.get(t);
            names[t * 2] = tm[1];
            names[t * 2 + 1] = tm[2];
            labels[t * 2] = tm[1];
            labels[t * 2 + 1] = tm[0];
            // 8 bytes a team: 0 offence and 4 defence (the bars), the rest derived ratings
            int off = parse(tm[3]);
            int def = parse(tm[4]);
            // For offence 80, defence 60 and t = 3 this writes 80, 70, 65, 70, 60, 65, 60, 84;
            // bytes 2, 3, 6 and 7 depend only on t.
            data.u8s(off, (off + def) / 2, 50 + t % 7 * 5, 40 + t % 5 * 10,
                    def, (def * 3 + off) / 4, 45 + t % 9 * 5, 60 + t % 4 * 8);
        }
        // File t holds four entries in this order: all texts, team names, team labels and the
        // packed ratings.
        write("t", index(stringTable(strings), stringTable(names), stringTable(labels),
                packed(data.get())));
    }

    /* ---------- array.bin ---------- */

    static Map<String, List<Integer>> tables() throws IOException {
        // A line with a colon starts a new named list, and its numbers and those of the following
        // colon-less lines go into it, so the first line must carry a name. A repeated name
        // replaces the earlier list.
        Map<String, List<Integer>> map = new HashMap<>();
        List<Integer> cur = null;
        for (String l : lines("tables.txt")) {
            int c = l.indexOf(':');
            if (c >= 0) {
                cur = new ArrayList<>();
                map.put(l.substring(0, c).strip(), cur);
                l = l.substring(c + 1);
            }
            for (String tok : l.strip().split("\\s+")) {
                if (!tok.isEmpty()) {
                    cur.add(num(tok));
                }
            }
        }
        return map;
    }

    static void writeArray() throws IOException {
        Map<String, List<Integer>> t = tables();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // Each table is written as big-endian ints in a fixed order and must have exactly the
        // given count, or ints throws.
        ints(d, t.get("keys"), 19);
        ints(d, t.get("curveA"), 15);
        ints(d, t.get("curveB"), 15);
        ints(d, t.get("curveC"), 15);
        ints(d, t.get("start"), 12);
        ints(d, t.get("positions"), 20);
        // zones needs at least 16 x, y pairs. Each pair gets a mirrored copy with x replaced by
        // 70656 - x and y kept, so x 1024 gives 69632. Together with the centre numbers, the list
        // must total 66.
        List<Integer> z = new ArrayList<>(t.get("zones"));
        for (int i = 0; i < 16; i++) {
            z.add(70656 - z.get(i * 2));
            z.add(z.get(i * 2 + 1));
        }
        z.addAll(t.get("centre"));
        ints(d, z, 66);
        List<Integer> tiles = t.get("tiles");
        check(tiles, 51, "tiles");
        for (int v : tiles) {
            d.writeByte(v);
        }
        // The 51 tile bytes are followed by 25 zero bytes.
        d.write(new byte[25]);
        // fontMap: ASCII glyph groups are the char codes; the rest shows '?'
        for (int c = 0; c < 256; c++) {
            // Codes 33..126 map to themselves; every other code, space included, maps to '?' (63).
            d.writeByte(c >= 33 && c <= 126 ? c : '?');
        }
        ints(d, t.get("tutorialRules"), 36);
        Menus m = new Menus();
        // The menus follow the tables as big-endian shorts: 19 level rows of 18, then 47 item rows
        // of 6.
        for (short[] row : m.info) {
            for (short v : row) {
                d.writeShort(v);
            }
        }
        for (short[] row : m.items) {
            for (short v : row) {
                d.writeShort(v);
            }
        }
        write("array.bin", bo.toByteArray());
    }

    /**
     * A missing table (null) fails the same way as one with the wrong count.
     */
    static void check(List<Integer> l, int n, String name) {
        if (l == null || l.size() != n) {
            throw new IllegalStateException(name + " needs " + n + " numbers");
        }
    }

    static void ints(DataOutputStream d, List<Integer> l, int n) throws IOException {
        check(l, n, "table of " + n);
        for (int v : l) {
            d.writeInt(v);
        }
    }

    /** levelInfo and levelItems from menus.txt; first item and count are counted here. */
    static final class Menus {
        /**
         * info holds one row per menu level and items one row per item in file order; columns 2
         * and 3 of a level row are computed, not read.
         */
        short[][] info = new short[19][18];
        short[][] items = new short[47][6];

        /**
         * A 'level' line fills columns 0, 1 and 4..17 from its 16 numbers and puts the next item's
         * index in column 2. Each later line is an item of that level. The item takes column 0
         * from the level and columns 1..5 from fields 1..5, and adds 1 to the level's count in
         * column 3.
         */
        Menus() throws IOException {
            int n = 0;
            int level = -1;
            for (String l : lines("menus.txt")) {
                String[] f = l.split("\\s+");
                if (f[0].equals("level")) {
                    level = num(f[1]);
                    int[] col = {0, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
                    for (int i = 0; i < col.length; i++) {
                        info[level][col[i]] = (short) num(f[2 + i]);
                    }
                    info[level][2] = (short) n;
                } else {
                    short[] it = items[n++];
                    it[0] = (short) level;
                    for (int i = 1; i < 6; i++) {
                        it[i] = (short) num(f[i]);
                    }
                    info[level][3]++;
                }
            }
            // The check pins the numbering: 47 items, item 7 with 0x4000 and item 8 with 0x8000 in
            // column 2, and the first items of levels 12..15 at 31, 33, 35 and 37. (short) 0x8000
            // is -32768, the value stored.
            if (n != 47 || items[7][2] != 0x4000 || items[8][2] != (short) 0x8000
                    || info[12][2] != 31 || info[13][2] != 33 || info[14][2] != 35
                    || info[15][2] != 37) {
                throw new IllegalStateException("menus.txt: item numbering is off (" + n + ")");
            }
        }
    }

    /* ---------- the font ---------- */

    static final class Font {
        static final int H = 8;
        /**
         * Glyphs are indexed by char code 0..126; each is 8 rows of its trimmed width.
         */
        static final boolean[][][] glyph = new boolean[127][][];

        /**
         * A line of '=' and space-separated characters starts a block whose next 8 lines hold the
         * rows. Glyph k takes columns 6k..6k+4, so '= A B' puts A in columns 0..4 and B in 6..10.
         * Every char 33..126 must end up with a glyph.
         */
        static void load(List<String> src) {
            for (int i = 0; i < src.size(); i++) {
                String l = src.get(i);
                if (!l.startsWith("=")) {
                    continue;
                }
                String[] chars = l.substring(1).strip().split(" ");
                for (int k = 0; k < chars.length; k++) {
                    boolean[][] g = new boolean[H][5];
                    for (int y = 0; y < H; y++) {
                        String row = src.get(i + 1 + y);
                        for (int x = 0; x < 5; x++) {
                            g[y][x] = row.charAt(k * 6 + x) == '#';
                        }
                    }
                    glyph[chars[k].charAt(0)] = trim(g);
                }
            }
            for (int c = 33; c < 127; c++) {
                if (glyph[c] == null) {
                    throw new IllegalStateException("font.txt: no glyph for " + (char) c);
                }
            }
        }

        /**
         * Crops to the leftmost and rightmost lit column over all rows: lit columns 1..3 give a
         * glyph 3 wide.
         */
        static boolean[][] trim(boolean[][] g) {
            int a = 5;
            int b = -1;
            for (boolean[] row : g) {
                for (int x = 0; x < 5; x++) {
                    if (row[x]) {
                        a = Math.min(a, x);
                        b = Math.max(b, x);
                    }
                }
            }
            boolean[][] t = new boolean[H][b - a + 1];
            for (int y = 0; y < H; y++) {
                System.arraycopy(g[y], a, t[y], 0, b - a + 1);
            }
            return t;
        }

        static int w(char c) {
            return glyph[c][0].length;
        }

        /** Width as drawWrappedText counts it: space 5, a glyph its width + 1. */
        static int width(String s) {
            // 'Hi' with H 5 wide and i 1 wide measures 6 + 2 = 8; chars outside 32..126 count 0.
            int x = 0;
            for (char c : s.toCharArray()) {
                x += c == ' ' ? 5 : (c > 32 && c < 127 ? w(c) + 1 : 0);
            }
            return x;
        }

        /**
         * Each lit cell becomes a scale-by-scale fill; after a glyph x moves by its width + 1, and
         * after a space by 4, both times scale.
         */
        static void draw(Pic p, String s, int x, int y, int colour, int scale) {
            for (char c : s.toCharArray()) {
                if (c == ' ') {
                    x += 4 * scale;
                    continue;
                }
                boolean[][] g = glyph[c];
                for (int gy = 0; gy < H; gy++) {
                    for (int gx = 0; gx < g[0].length; gx++) {
                        if (g[gy][gx]) {
                            p.fill(x + gx * scale, y + gy * scale, scale, scale, colour);
                        }
                    }
                }
                x += (g[0].length + 1) * scale;
            }
        }
    }

    static void writeFont() throws IOException {
        // Flag 0x02 writes each frame's atlas position, and 0x100 writes the commands and groups.
        Sheet s = new Sheet(0x02 | 0x100);
        Pic atlas = new Pic(252, 24);
        int x = 0;
        int y = 0;
        for (char c = 33; c < 127; c++) {
            int w = Font.w(c);
            // Glyphs go left to right in rows 8 pixels high; a glyph whose 2 spare columns would
            // pass the 252-pixel width starts the next row, and a fourth row throws.
            if (x + w + 2 > atlas.w) {
                x = 0;
                y += Font.H;
            }
            if (y + Font.H > atlas.h) {
                throw new IllegalStateException("font atlas too small");
            }
            Font.draw(atlas, String.valueOf(c), x, y, 1, 1);
            // the frame is the glyph plus 2 clear columns, so the advance (width - 1) leaves 1 px
            s.region(x, y, w + 2, Font.H);
            x += w + 2;
        }
        // Command 0 draws '?'. Groups 0..165 hold one command each: for 33..126 the command of
        // frame g - 33, otherwise command 0, so other codes draw '?'.
        int q = s.command(new int[] {'?' - 33, 0, 0, 0});
        for (int g = 0; g < 166; g++) {
            int cmd = g >= 33 && g <= 126 ? s.command(new int[] {g - 33, 0, 0, 0}) : q;
            s.groups.add(new int[] {1, cmd});
        }
        // Two palettes of equal size, each clear at index 0, differing only in the colour of index
        // 1, which the glyphs use.
        byte[][] png = atlas.pngParts(new int[][] {{0, 0xFFFFFF}, {0, 0xFFE040}}, true);
        write("f", index(packed(s.bytes()), frames(png)));
    }

    /** loadFrame's format: LE sizes of head, tail and block, head, tail, 2 bytes, blocks. */
    static byte[] frames(byte[][] parts) {
        // Only the first palette block's size is written, so every block must have that size, as
        // pngParts makes them.
        Buf b = new Buf();
        b.le16(parts[0].length);
        b.le16(parts[1].length);
        b.le16(parts[2].length);
        b.bytes(parts[0]);
        b.bytes(parts[1]);
        b.le16(0);
        for (int i = 2; i < parts.length; i++) {
            b.bytes(parts[i]);
        }
        return b.get();
    }

    /* ---------- sprite sheets ---------- */

    static final class Sheet {
        /**
         * Bits as bytes reads them: 0x02 writes frame x and y, 0x100 commands and groups, and
         * 0x10000 animation records and animations; any other bit only travels in the header.
         */
        final int flags;
        /**
         * Region frames are x, y, w, h in an atlas; solid frames are -2, colour, w, h.
         */
        final List<int[]> frames = new ArrayList<>();
        final Map<String, Integer> solids = new HashMap<>();
        final List<int[]> commands = new ArrayList<>();
        final List<int[]> groups = new ArrayList<>();
        final List<int[]> records = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        Sheet(int flags) {
            this.flags = flags;
        }

        int solid(int colour, int w, int h) {
            // Keyed by colour, width and height, so all rectangles of the same size and colour
            // share one frame.
            return solids.computeIfAbsent(colour + "/" + w + "/" + h, k -> {
                frames.add(new int[] {-2, colour, w, h});
                return frames.size() - 1;
            });
        }

        int region(int x, int y, int w, int h) {
            frames.add(new int[] {x, y, w, h});
            return frames.size() - 1;
        }

        int command(int[] c) {
            commands.add(c);
            return commands.size() - 1;
        }

        /** Sets group g (earlier unset groups stay empty) to the given commands. */
        void group(int g, List<int[]> cmds) {
            // The group stores its command count and the index where its commands start in the
            // shared list, to which they are appended.
            while (groups.size() <= g) {
                groups.add(new int[] {0, 0});
            }
            groups.set(g, new int[] {cmds.size(), commands.size()});
            commands.addAll(cmds);
        }

        /** A group of rectangles: x, y, w, h, colour, five numbers a rectangle. */
        void rects(int g, int... r) {
            // rects(2, 0, 0, 128, 10, BLUE) makes one solid BLUE 128x10 frame and one command that
            // places it at 0, 0.
            List<int[]> cmds = new ArrayList<>();
            for (int i = 0; i < r.length; i += 5) {
                cmds.add(new int[] {solid(r[i + 4], r[i + 2], r[i + 3]), r[i], r[i + 1], 0});
            }
            group(g, cmds);
        }

        int addGroup(int... r) {
            // Appends after the last group and returns its index; with no numbers it makes an
            // empty group.
            rects(groups.size(), r);
            return groups.size() - 1;
        }

        /** Animation a: records of group, duration (dx, dy, flip 0). */
        void anim(int a, int... gd) {
            // Pairs of group and duration become records, and the animation keeps their count and
            // first record index; earlier unset animations stay empty.
            while (anims.size() <= a) {
                anims.add(new int[] {0, 0});
            }
            anims.set(a, new int[] {gd.length / 2, records.size()});
            for (int i = 0; i < gd.length; i += 2) {
                records.add(new int[] {gd[i], gd[i + 1], 0, 0, 0});
            }
        }

        /**
         * Filler frames of colour 0 and width 1 get height 1 + size, which keeps their dedup keys
         * distinct: 3 frames padded to 5 add heights 4 and 5.
         */
        void pad(int n) {
            while (frames.size() < n) {
                solid(0, 1, 1 + frames.size());
            }
        }

        byte[] bytes() {
            Buf b = new Buf();
            b.le16(0);
            b.le32(flags);
            b.le16(frames.size());
            for (int[] f : frames) {
                // A solid frame is the byte FE and its little-endian colour; a region frame adds x
                // and y only under flag 0x02. Both end with w and h.
                if (f[0] == -2) {
                    b.u8(0xFE);
                    b.le32(f[1]);
                } else if ((flags & 0x02) != 0) {
                    b.u8s(f[0], f[1]);
                }
                b.u8s(f[2], f[3]);
            }
            if ((flags & 0x100) != 0) {
                b.le16(commands.size());
                for (int[] c : commands) {
                    // Frame indices above 255 put their bits 8 and 9 into bits 6 and 7 of the last
                    // byte: frame 300 writes 44 and flags | 64, hence the 1023 limit. A negative
                    // offset such as -5 becomes its low byte, FB.
                    b.u8s(c[0], c[1], c[2], c[3] | (c[0] >> 8) << 6);
                }
                b.le16(groups.size());
                for (int[] g : groups) {
                    // A group is written as its count, a zero, and its first command as a
                    // little-endian short; 4 zero bytes per group follow the list.
                    b.u8s(g[0], 0, g[1], g[1] >> 8);
                }
                b.bytes(new byte[groups.size() * 4]);
            }
            if ((flags & 0x10000) != 0) {
                b.le16(records.size());
                for (int[] r : records) {
                    b.u8s(r[0], r[1], r[2], r[3], r[4] | (r[0] >> 8) << 6);
                }
                b.le16(anims.size());
                for (int[] a : anims) {
                    b.u8s(a[0], 0, a[1], a[1] >> 8);
                }
            }
            // one palette of one colour, encoding 0, and no pixel data for any frame
            b.u8s(0, 0, 1, 1, 0xFF, 0x0F, 0, 0);
            for (int i = 0; i < frames.size(); i++) {
                b.le16(0);
            }
            if (frames.size() > 1023 || groups.size() > 1023) {
                throw new IllegalStateException("sheet too big");
            }
            return b.get();
        }
    }

    /** A left-pointing arrow, 3 wide and 5 high, at x, y (mirror = pointing right). */
    static int[] arrow(int x, int y, boolean right, int colour) {
        // Three columns of height 1, 3 and 5, centred on y + 2: arrow(0, -2, false) gives 1x1 at
        // 0, 0, 1x3 at 1, -1 and 1x5 at 2, -2, with the tip at x.
        int[] r = new int[15];
        for (int i = 0; i < 3; i++) {
            int col = right ? x + 2 - i : x + i;
            int[] v = {col, y + 2 - i, 1, 1 + 2 * i, colour};
            System.arraycopy(v, 0, r, i * 5, 5);
        }
        return r;
    }

    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    static final int WHITE = 0xFFFFFF;
    static final int YELLOW = 0xFFD040;
    static final int NAVY = 0x102850;
    static final int BLUE = 0x2858B0;
    static final int GREEN = 0x30D050;
    static final int RED = 0xE03030;
    static final int GREY = 0x808080;
    static final int DARK = 0x181820;

    static void writeMenus() throws IOException {
        // sheet 6: menu marks
        Sheet m = new Sheet(0x100);
        // Groups 0 and 1 are triangles widening downward and upward. Groups 2 and 3 are bars 128
        // and 100 wide with a light top line and a dark bottom line. Groups 4 and 5 are arrow
        // pairs at two spreads.
        m.rects(0, 33, -5, 1, 1, YELLOW, 32, -4, 3, 1, YELLOW, 31, -3, 5, 1, YELLOW);
        m.rects(1, 31, 0, 5, 1, YELLOW, 32, 1, 3, 1, YELLOW, 33, 2, 1, 1, YELLOW);
        m.rects(2, 0, 0, 128, 10, BLUE, 0, 0, 128, 1, 0x5080E0, 0, 9, 128, 1, 0x183870);
        m.rects(3, 14, 0, 100, 10, BLUE, 14, 0, 100, 1, 0x5080E0, 14, 9, 100, 1, 0x183870);
        m.rects(4, cat(arrow(-28, 1, false, YELLOW), arrow(22, 1, true, YELLOW)));
        m.rects(5, cat(arrow(-63, 1, false, YELLOW), arrow(59, 1, true, YELLOW)));
        // sheet 7: frames (drawn at 0,0 on the main menu, else at 0,-16)
        Sheet f = new Sheet(0x100);
        f.rects(0, 0, 0, 128, 15, NAVY, 0, 15, 128, 1, YELLOW, 8, 34, 112, 1, 0x4060A0,
                8, 112, 112, 1, 0x4060A0);
        f.rects(1, 0, 16, 128, 15, NAVY, 0, 31, 128, 1, YELLOW);
        f.rects(2, 0, 16, 128, 16, NAVY, 0, 32, 128, 1, YELLOW);
        // Group 3 stays empty.
        f.rects(3);
        f.rects(4, 0, 0, 14, 14, YELLOW, 6, 3, 2, 6, DARK, 6, 10, 2, 2, DARK);
        Pic bg = new Pic(128, 128);
        bg.fill(0, 0, 128, 128, 0);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Index 1 marks a ring of radius 34..36 around 64, 70, the column x = 64 and every
                // 16th diagonal.
                int d = (x - 64) * (x - 64) + (y - 70) * (y - 70);
                if ((d > 34 * 34 && d < 36 * 36) || x == 64 || (x + y) % 16 == 0) {
                    bg.px[y * 128 + x] = 1;
                }
            }
        }
        // The background goes in as a plain PNG, not packed like the two sheets.
        write("m", index(packed(m.bytes()), packed(f.bytes()),
                bg.png(new int[] {0x142848, 0x1C3460}, false)));
    }

    static void writeSounds() throws IOException {
        byte[][] s = new byte[9][];
        for (int i = 0; i < 9; i++) {
            // Each sound is four bytes: 'S', its number, 0 and 1.
            s[i] = new byte[] {'S', (byte) i, 0, 1};
        }
        write("s", index(s));
    }

    /* ---------- court tiles ---------- */

    static void writeCourt() throws IOException {
        // The map is 18 by 10 tiles of 16 pixels, 288 by 160, and holds RGB colours.
        final int cols = 18;
        final int rows = 10;
        int[] map = new int[cols * 16 * rows * 16];
        int w = cols * 16;
        // map pixel = world pixel + (6, 10); the floor is world x 0..276, y 52..134
        for (int y = 0; y < rows * 16; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                // Map rows 0..61 get the banded pattern, and the area outside map x 6..282 or
                // below row 144 is dark. The floor gets paint areas, lines and a ring of radius 14
                // to 15 around world 138, 93.
                if (y < 62) {
                    c = (y % 8 < 2) ? 0x4A3858 : ((x / 3 + y / 4) % 5 == 0 ? 0x6A5078 : 0x382848);
                } else if (y > 144 || x < 6 || x > 282) {
                    c = 0x202030;
                } else {
                    c = 0xC89050;
                    int wx = x - 6;
                    int wy = y - 10;
                    boolean paint = (wx <= 60 || wx >= 216) && wy >= 79 && wy <= 107;
                    if (paint) {
                        c = 0xA86838;
                    }
                    boolean line = x == 6 || x == 282 || y == 62 || y == 144 || wx == 138
                            || (paint && (wx == 60 || wx == 216 || wy == 79 || wy == 107))
                            || ((wx == 90 || wx == 186) && wy >= 60 && wy <= 126)
                            || ((wx <= 90 || wx >= 186) && (wy == 60 || wy == 126));
                    int dx = wx - 138;
                    int dy = wy - 93;
                    int d = dx * dx + dy * dy;
                    if (line || (d >= 14 * 14 && d < 15 * 15)) {
                        c = WHITE;
                    }
                }
                map[y * w + x] = c;
            }
        }
        Sheet s = new Sheet(0x100);
        Map<String, Integer> seen = new HashMap<>();
        byte[] tiles = new byte[cols * rows];
        for (int ty = 0; ty < rows; ty++) {
            for (int tx = 0; tx < cols; tx++) {
                int[] t = new int[256];
                for (int y = 0; y < 16; y++) {
                    System.arraycopy(map, (ty * 16 + y) * w + tx * 16, t, y * 16, 16);
                }
                // Tiles with identical pixels share one group, so the tile map holds a group index
                // per tile; more than 127 groups would not fit a positive byte.
                String key = java.util.Arrays.toString(t);
                Integer g = seen.get(key);
                if (g == null) {
                    g = s.addGroup(tileRects(t));
                    seen.put(key, g);
                }
                tiles[ty * cols + tx] = (byte) (int) g;
            }
        }
        if (seen.size() > 127) {
            throw new IllegalStateException("too many tiles: " + seen.size());
        }
        // This sheet is written unpacked, followed by the column and row counts and then the tile
        // map row by row.
        write("bg", index(s.bytes(), new byte[] {cols, rows}, tiles));
    }

    /** Cuts a 16x16 tile into rectangles: row runs, joined downwards while they match. */
    static int[] tileRects(int[] t) {
        // Scans row by row. From each uncovered pixel it extends right over uncovered pixels of
        // the same colour, then down while the whole span below matches. It then marks that
        // rectangle covered and emits x, y, w, h, colour. A one-colour tile gives one 16x16
        // rectangle, and two top rows of one colour over another colour give two.
        boolean[] done = new boolean[256];
        List<Integer> r = new ArrayList<>();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (done[y * 16 + x]) {
                    continue;
                }
                int c = t[y * 16 + x];
                int w = 1;
                while (x + w < 16 && !done[y * 16 + x + w] && t[y * 16 + x + w] == c) {
                    w++;
                }
                int h = 1;
                grow:
                while (y + h < 16) {
                    for (int i = 0; i < w; i++) {
                        if (done[(y + h) * 16 + x + i] || t[(y + h) * 16 + x + i] != c) {
                            break grow;
                        }
                    }
                    h++;
                }
                for (int yy = y; yy < y + h; yy++) {
                    for (int xx = x; xx < x + w; xx++) {
                        done[yy * 16 + xx] = true;
                    }
                }
                r.addAll(List.of(x, y, w, h, c));
            }
        }
        return r.stream().mapToInt(Integer::intValue).toArray();
    }

    /* ---------- ball, baskets, HUD ---------- */

    static void writeActors() throws IOException {
        // sheet 2: ball and marks
        Sheet b = new Sheet(0x100 | 0x10000 | 0x1000000);
        // Groups 0..17 are the same white 3x3 dot; 18 is the orange ball and 19 a dark 5x2 bar.
        for (int g = 0; g < 18; g++) {
            b.rects(g, -1, -1, 3, 3, WHITE);
        }
        b.rects(18, -1, -2, 3, 5, 0xE07020, -2, -1, 5, 3, 0xE07020, -1, -1, 1, 1, 0xF8A060);
        b.rects(19, -2, -1, 5, 2, 0x302018);
        int good = b.addGroup(-4, -3, 9, 5, DARK, -3, -2, 7, 3, GREEN);
        int bad = b.addGroup(-4, -3, 9, 5, DARK, -3, -2, 7, 3, RED);
        int off = b.addGroup(-4, -3, 9, 5, DARK, -3, -2, 7, 3, GREY);
        int[] t = new int[32];
        for (int k = 0; k < 16; k++) {
            // Animation 3 runs 16 one-tick frames: green at 4..6 and 13..15, otherwise red on even
            // and grey on odd steps, so k = 8 is red and k = 9 grey.
            t[k * 2] = (k >= 4 && k <= 6) || (k >= 13 && k <= 15) ? good : (k % 2 == 0 ? bad : off);
            t[k * 2 + 1] = 1;
        }
        b.anim(0, 0, 1);
        b.anim(1, 0, 2, 18, 2);
        b.anim(2, 19, 1);
        b.anim(3, t);
        for (int a = 4; a < 8; a++) {
            b.anim(a, 18, 1);
        }
        b.pad(10);
        // sheet 3: the basket, rim (part 2) at the origin facing left, pole behind the baseline
        Sheet k = new Sheet(0x100 | 0x10000 | 0x1000000);
        // These three solids come first, so the white, grey and orange parts are frames 0, 1 and
        // 2; group 37 then reuses them by key and adds only its new sizes.
        k.solid(WHITE, 2, 15);
        k.solid(0x909090, 2, 50);
        k.solid(0xE06020, 8, 2);
        k.rects(37, 22, -6, 2, 50, 0x909090, 5, -6, 17, 2, 0x909090, 3, -14, 2, 15, WHITE,
                -5, 2, 6, 3, 0xE0E0E0, -6, 0, 8, 2, 0xE06020);
        for (int a = 0; a < 8; a++) {
            k.anim(a, 37, 1);
        }
        // sheet 4: HUD
        Sheet h = new Sheet(0x100 | 0x10000 | 0x1000000);
        // Groups 81..88 light 1..8 of eight left segments and 92..99 the right ones, counted
        // inward from x 122; groups 89..91 and 100..102 light 1..3 of three dots.
        h.rects(79, 0, 0, 128, 13, DARK);
        h.rects(80, 0, 12, 128, 1, GREY);
        for (int n = 1; n <= 8; n++) {
            int[] l = new int[40];
            int[] r = new int[40];
            for (int i = 0; i < 8; i++) {
                int c = i < n ? YELLOW : 0x404050;
                System.arraycopy(new int[] {3 + 4 * i, 10, 3, 2, c}, 0, l, i * 5, 5);
                System.arraycopy(new int[] {122 - 4 * i, 10, 3, 2, c}, 0, r, i * 5, 5);
            }
            h.rects(80 + n, l);
            h.rects(91 + n, r);
        }
        for (int n = 1; n <= 3; n++) {
            int[] l = new int[15];
            int[] r = new int[15];
            for (int i = 0; i < 3; i++) {
                int c = i < n ? GREEN : 0x404050;
                System.arraycopy(new int[] {38 + 3 * i, 10, 2, 2, c}, 0, l, i * 5, 5);
                System.arraycopy(new int[] {88 - 3 * i, 10, 2, 2, c}, 0, r, i * 5, 5);
            }
            h.rects(88 + n, l);
            h.rects(99 + n, r);
        }
        // addGroup continues after group 102, so none is 103 and the arrows and marks follow it.
        int none = h.addGroup();
        int arrowB = h.addGroup(cat(arrow(0, -2, false, YELLOW), new int[] {3, -1, 3, 3, YELLOW}));
        int arrowA = h.addGroup(cat(arrow(0, -2, false, 0x60C0FF), new int[] {3, -1, 3, 3, 0x60C0FF}));
        int markB = h.addGroup(-1, -6, 3, 4, RED, -1, -1, 3, 2, RED);
        int markA = h.addGroup(-3, -4, 7, 1, GREEN, -2, -3, 5, 1, GREEN, -1, -2, 3, 1, GREEN,
                0, -1, 1, 1, GREEN);
        // Arrows and marks show for 2 ticks, then the empty group for 1.
        h.anim(0, none, 1);
        h.anim(1, arrowB, 2, none, 1);
        h.anim(2, arrowA, 2, none, 1);
        h.anim(3, markB, 2, none, 1);
        h.anim(4, none, 1);
        h.anim(5, none, 1);
        h.anim(6, none, 1);
        h.anim(7, markA, 2, none, 1);
        // press meters 8..14: frame k is filled (k+1)/16, green inside the good window
        int[][] win = {{6, 8}, {7, 7}, {6, 10}, {7, 10}, {7, 11}, {7, 12}, {7, 13}};
        for (int a = 8; a <= 14; a++) {
            int[] w = win[a - 8];
            int[] rec = new int[32];
            // Frame f fills 2(f + 1) of the 32 inner pixels. For animation 8, with window 6..8,
            // frames 6, 7 and 8 draw green and the rest red, over a darker band 6 wide at x 14.
            for (int f = 0; f < 16; f++) {
                boolean in = f >= w[0] && f <= w[1];
                rec[f * 2] = h.addGroup(0, 0, 36, 8, 0x000000, 1, 1, 34, 6, 0x404050,
                        2 + 2 * w[0], 1, 2 * (w[1] - w[0] + 1), 6, 0x206030,
                        2, 2, 2 * (f + 1), 4, in ? GREEN : RED);
                rec[f * 2 + 1] = 1;
            }
            h.anim(a, rec);
        }
        h.pad(4);
        write("a", index(packed(b.bytes()), packed(k.bytes()), packed(h.bytes())));
    }

    /* ---------- players ---------- */

    static void writePlayers() throws IOException {
        // kit atlas: palette 0 clear, 1 skin, 2 hair, 3 shoes, 4 kit, 5 shorts, 6 trim, 7 socks
        Pic a = new Pic(64, 8);
        Sheet s = new Sheet(0x02 | 0x100 | 0x10000);
        // Frame 0 is an empty region, so the body parts start at frame 1.
        s.region(0, 0, 0, 0);
        // part fills an atlas rectangle with a palette index and registers it as a region frame;
        // the fills after each part add detail in other indices.
        int head = part(s, a, 0, 4, 5, 1);
        a.fill(0, 0, 4, 1, 2);
        a.fill(0, 1, 1, 2, 2);
        a.fill(3, 2, 1, 1, 3);
        int torso = part(s, a, 5, 6, 7, 4);
        a.fill(5, 0, 6, 1, 6);
        a.fill(6, 1, 4, 1, 6);
        a.fill(7, 2, 2, 3, 6);
        int shorts = part(s, a, 12, 6, 3, 5);
        int leg = part(s, a, 19, 2, 6, 1);
        a.fill(19, 4, 2, 2, 7);
        int shoe = part(s, a, 22, 3, 2, 3);
        int arm = part(s, a, 26, 2, 6, 1);
        a.fill(26, 0, 2, 1, 4);
        int armH = part(s, a, 29, 6, 2, 1);
        int lying = part(s, a, 36, 7, 6, 4);
        a.fill(36, 0, 1, 6, 6);
        int legH = part(s, a, 44, 6, 2, 1);
        int hand = part(s, a, 51, 2, 2, 1);
        // Padding with empty regions puts the hand's copy at frame 70, which the poses use for the
        // ball; it is the same array as the hand frame.
        while (s.frames.size() < 70) {
            s.region(0, 0, 0, 0);
        }
        s.frames.add(s.frames.get(hand));
        // poses: feet at the origin, facing right; part 70 is where the ball sits
        int[][] stand = {{arm, -5, -17}, {leg, -3, -8}, {leg, 0, -8}, {shoe, -3, -2}, {shoe, 0, -2},
            {shorts, -3, -11}, {torso, -3, -18}, {head, -2, -23}, {arm, 3, -17}, {70, 4, -10}};
        pose(s, 0, stand);
        pose(s, 1, new int[][] {{arm, -5, -16}, {leg, -5, -8}, {leg, 2, -8}, {shoe, -6, -2},
            {shoe, 2, -2}, {shorts, -3, -11}, {torso, -3, -18}, {head, -2, -23}, {arm, 3, -16},
            {70, 4, -10}});
        pose(s, 2, new int[][] {{arm, -4, -17}, {leg, -2, -8}, {leg, 0, -8}, {shoe, -3, -2},
            {shoe, 1, -2}, {shorts, -3, -11}, {torso, -3, -18}, {head, -2, -23}, {arm, 2, -17},
            {70, 4, -10}});
        // Poses 3, 4 and 6 are the stand pose with the front arm and ball spot moved; 5 and 7
        // share the arms-up pose.
        pose(s, 3, replace(stand, new int[] {arm, 4, -12}, new int[] {70, 5, -4}));
        pose(s, 4, replace(stand, new int[] {arm, 4, -14}, new int[] {70, 5, -8}));
        int[][] up = {{leg, -2, -8}, {leg, 0, -8}, {shoe, -2, -2}, {shoe, 0, -2},
            {shorts, -3, -11}, {torso, -3, -18}, {head, -2, -23}, {arm, -3, -29}, {arm, 2, -29},
            {70, 1, -26}};
        pose(s, 5, up);
        pose(s, 6, replace(stand, new int[] {armH, 2, -15}, new int[] {70, 7, -13}));
        pose(s, 7, up);
        pose(s, 8, new int[][] {{legH, -10, -3}, {shoe, -12, -3}, {shorts, -5, -5},
            {lying, -2, -6}, {head, 5, -6}, {armH, 1, -2}, {70, 6, -2}});
        pose(s, 9, new int[][] {{armH, 1, -16}, {leg, -3, -8}, {leg, 0, -8}, {shoe, -3, -2},
            {shoe, 0, -2}, {shorts, -3, -11}, {torso, -3, -18}, {head, -2, -23}, {armH, 2, -14},
            {70, 6, -12}});
        pose(s, 10, new int[][] {{arm, -5, -13}, {leg, -5, -6}, {leg, 2, -6}, {shoe, -6, -2},
            {shoe, 2, -2}, {shorts, -3, -9}, {torso, -2, -15}, {head, 0, -20}, {armH, 3, -8},
            {70, 8, -6}});
        // Animation 1 alternates poses 1 and 2, animation 2 poses 3 and 4, and animation 9 shows
        // pose 7 then pose 0 for 3 ticks each; animations 10..39 stand.
        s.anim(0, 0, 1);
        s.anim(1, 1, 2, 2, 2);
        s.anim(2, 3, 2, 4, 2);
        s.anim(3, 5, 1);
        s.anim(4, 6, 1);
        s.anim(5, 7, 1);
        s.anim(6, 8, 1);
        s.anim(7, 9, 1);
        s.anim(8, 10, 1);
        s.anim(9, 7, 3, 0, 3);
        for (int i = 10; i < 40; i++) {
            s.anim(i, 0, 1);
        }
        // kits: variant 0 grey, then per team home (bright) and away (dark)
        List<int[]> pals = new ArrayList<>();
        pals.add(kit(0xB0B0B0, 0x808080, 0xFFFFFF));
        for (int t = 0; t < 30; t++) {
            // Hues step by 7/30 per team, and 7 and 30 share no factor, so the 30 teams get 30
            // different hues; t = 5 gets 1/6.
            float hue = t * 7 % 30 / 30f;
            pals.add(kit(hsv(hue, 0.75f, 0.95f), hsv(hue, 0.8f, 0.7f), WHITE));
            pals.add(kit(hsv(hue, 0.85f, 0.42f), hsv(hue, 0.85f, 0.3f), hsv(hue, 0.4f, 1f)));
        }
        // 61 palettes: grey first, then home and away for each team, so team t's home kit is
        // palette 2t + 1.
        int[][] p = new int[61][];
        for (int i = 0; i < 61; i++) {
            p[i] = pals.get(i);
        }
        write("p", index(packed(s.bytes()), frames(a.pngParts(p, true))));
    }

    static int part(Sheet s, Pic a, int x, int w, int h, int colour) {
        a.fill(x, 0, w, h, colour);
        return s.region(x, 0, w, h);
    }

    static void pose(Sheet s, int g, int[][] parts) {
        List<int[]> cmds = new ArrayList<>();
        for (int[] p : parts) {
            cmds.add(new int[] {p[0], p[1], p[2], 0});
        }
        s.group(g, cmds);
    }

    /** The pose with its front arm (second last) and hand (last) replaced. */
    static int[][] replace(int[][] pose, int[] arm, int[] hand) {
        // clone copies only the outer array; the two replaced rows are new arrays, so the given
        // pose stays unchanged.
        int[][] r = pose.clone();
        r[r.length - 2] = arm;
        r[r.length - 1] = hand;
        return r;
    }

    /**
     * Index 0 is the clear colour; skin, hair, shoes and socks are fixed, while kit, shorts and
     * trim vary.
     */
    static int[] kit(int main, int shorts, int trim) {
        return new int[] {0, 0x8D5A3A, 0x201008, 0x282828, main, shorts, trim, 0xF0F0F0};
    }

    static int hsv(float h, float s, float v) {
        // HSBtoRGB sets alpha to FF; the mask keeps only the RGB bits.
        return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }

    /* ---------- images ---------- */

    static void writeImages() throws IOException {
        Pic logo = new Pic(64, 32);
        // A circle cut by a horizontal and a vertical clear bar, with two words in index 2 beside
        // it.
        logo.circle(16, 16, 13, 1);
        logo.fill(3, 15, 27, 2, 0);
        logo.fill(15, 3, 2, 27, 0);
        Font.draw(logo, "PLAY", 33, 5, 2, 1);
        Font.draw(logo, "BALL", 33, 18, 2, 1);
        write("gl.png", logo.png(new int[] {0, 0xF08020, 0xFFFFFF}, true));
        Pic nw = new Pic(20, 8);
        nw.fill(0, 0, 20, 8, 1);
        Font.draw(nw, "NEW", 2, 0, 2, 1);
        write("new.png", nw.png(new int[] {0, 0xE02020, 0xFFFF40}, false));
        // sp.png fills its whole area, so it is written without transparency.
        Pic sp = new Pic(128, 128);
        sp.fill(0, 0, 128, 128, 0);
        sp.circle(64, 46, 30, 1);
        sp.fill(34, 45, 61, 2, 0);
        sp.fill(63, 16, 2, 61, 0);
        Font.draw(sp, "BASKETBALL", 4, 82, 2, 2);
        write("sp.png", sp.png(new int[] {0x182848, 0xF08020, 0xFFFFFF}, false));
    }

    /** An indexed-colour picture written as a PNG. */
    static final class Pic {
        final int w;
        final int h;
        final byte[] px;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }

        /**
         * Clips to the picture, so a rectangle partly outside draws only the part inside.
         */
        void fill(int x, int y, int fw, int fh, int c) {
            for (int yy = Math.max(0, y); yy < Math.min(h, y + fh); yy++) {
                for (int xx = Math.max(0, x); xx < Math.min(w, x + fw); xx++) {
                    px[yy * w + xx] = (byte) c;
                }
            }
        }

        void circle(int cx, int cy, int r, int c) {
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    if (x * x + y * y <= r * r) {
                        fill(cx + x, cy + y, 1, 1, c);
                    }
                }
            }
        }

        byte[] png(int[] palette, boolean clear) {
            // Joins head, the single palette block and tail, in that order, because the PLTE data
            // and its CRC must follow the PLTE length and tag that end head.
            byte[][] p = pngParts(new int[][] {palette}, clear);
            Buf b = new Buf();
            b.bytes(p[0]);
            b.bytes(p[2]);
            b.bytes(p[1]);
            return b.get();
        }

        /**
         * head (signature, IHDR, PLTE length and tag), tail (tRNS, IDAT, IEND), then for each
         * palette its PLTE data and CRC: head + one block + tail is a whole PNG.
         */
        byte[][] pngParts(int[][] palettes, boolean clear) {
            int n = palettes[0].length;
            Buf head = new Buf();
            head.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            Buf ihdr = new Buf();
            ihdr.be32(w);
            ihdr.be32(h);
            // Bit depth 8 and colour type 3: one palette index per byte.
            ihdr.bytes(new byte[] {8, 3, 0, 0, 0});
            head.bytes(chunk("IHDR", ihdr.get()));
            // The PLTE length comes from the first palette, so every palette must have the same
            // count.
            head.be32(n * 3);
            head.bytes("PLTE".getBytes(StandardCharsets.US_ASCII));
            Buf tail = new Buf();
            if (clear) {
                byte[] alpha = new byte[n];
                java.util.Arrays.fill(alpha, (byte) 255);
                // With clear set, index 0 is fully transparent and every other index opaque.
                alpha[0] = 0;
                tail.bytes(chunk("tRNS", alpha));
            }
            // Each row gets a leading filter byte of 0.
            byte[] raw = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) {
                System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
            }
            Deflater d = new Deflater(9);
            d.setInput(raw);
            d.finish();
            byte[] z = new byte[raw.length + 64];
            int len = d.deflate(z);
            d.end();
            tail.bytes(chunk("IDAT", java.util.Arrays.copyOf(z, len)));
            tail.bytes(chunk("IEND", new byte[0]));
            byte[][] r = new byte[2 + palettes.length][];
            r[0] = head.get();
            r[1] = tail.get();
            for (int i = 0; i < palettes.length; i++) {
                byte[] pl = new byte[n * 3];
                for (int k = 0; k < n; k++) {
                    pl[k * 3] = (byte) (palettes[i][k] >> 16);
                    pl[k * 3 + 1] = (byte) (palettes[i][k] >> 8);
                    pl[k * 3 + 2] = (byte) palettes[i][k];
                }
                byte[] c = chunk("PLTE", pl);
                // Dropping the chunk's 8 bytes of length and tag leaves the palette data and its
                // CRC, the block that goes between head and tail.
                r[2 + i] = java.util.Arrays.copyOfRange(c, 8, c.length);
            }
            return r;
        }
    }

    /**
     * The CRC covers the type and the data but not the length, as PNG requires.
     */
    static byte[] chunk(String type, byte[] data) {
        Buf b = new Buf();
        b.be32(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        b.bytes(t);
        b.bytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        b.be32((int) crc.getValue());
        return b.get();
    }
}
