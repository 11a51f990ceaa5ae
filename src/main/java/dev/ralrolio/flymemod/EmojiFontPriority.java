/*
 * Rewrites the character map of a TrueType or OpenType font, or of each face in a font collection,
 * so that code points accepted by prefersEmoji lose their nominal glyph but stay reachable through
 * the text presentation selector. apply walks each face's table directory. filteredCmap picks the
 * best Unicode subtable, and mapping and variations parse it into sorted maps. format12 and
 * format14 then serialize the edited maps into a fresh cmap. That table is appended to a copy of
 * the file and the directory record is pointed at it, after which the head checksum adjustment is
 * reset. All parsing reads big-endian fields through u16, u24 and i32, and any out-of-range read
 * surfaces from apply as an IOException.
 */
package dev.ralrolio.flymemod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class EmojiFontPriority {

    // Sorted inclusive code point ranges, as start/end pairs.
    private static final int[] RANGES = {
        35, 35, 42, 42, 48, 57, 169, 169, 174, 174, 8252, 8252, 8265, 8265, 8482, 8482,
        8505, 8505, 8596, 8601, 8617, 8618, 8986, 8987, 9000, 9000, 9167, 9167, 9193, 9196, 9197, 9198, 9199, 9199,
        9200, 9200, 9201, 9202, 9203, 9203, 9208, 9210, 9410, 9410, 9642, 9643, 9654, 9654, 9664, 9664, 9723, 9726,
        9728, 9729, 9730, 9731, 9732, 9732, 9742, 9742, 9745, 9745, 9748, 9749, 9752, 9752, 9757, 9757, 9760, 9760,
        9762, 9763, 9766, 9766, 9770, 9770, 9774, 9774, 9775, 9775, 9784, 9785, 9786, 9786, 9792, 9792, 9794, 9794,
        9800, 9811, 9823, 9823, 9824, 9824, 9827, 9827, 9829, 9830, 9832, 9832, 9851, 9851, 9854, 9854, 9855, 9855,
        9874, 9874, 9875, 9875, 9876, 9876, 9877, 9877, 9878, 9879, 9881, 9881, 9883, 9884, 9888, 9889, 9895, 9895,
        9898, 9899, 9904, 9905, 9917, 9918, 9924, 9925, 9928, 9928, 9934, 9934, 9935, 9935, 9937, 9937, 9939, 9939,
        9940, 9940, 9961, 9961, 9962, 9962, 9968, 9969, 9970, 9971, 9972, 9972, 9973, 9973, 9975, 9977, 9978, 9978,
        9981, 9981, 9986, 9986, 9989, 9989, 9992, 9996, 9997, 9997, 9999, 9999, 10002, 10002, 10004, 10004, 10006,
        10006, 10013, 10013, 10017, 10017, 10024, 10024, 10035, 10036, 10052, 10052, 10055, 10055, 10060, 10060,
        10062, 10062, 10067, 10069, 10071, 10071, 10083, 10083, 10084, 10084, 10133, 10135, 10145, 10145, 10160,
        10160, 10175, 10175, 10548, 10549, 11013, 11015, 11035, 11036, 11088, 11088, 11093, 11093, 12336, 12336,
        12349, 12349, 12951, 12951, 12953, 12953, 126980, 126980, 127183, 127183, 127344, 127345, 127358, 127359,
        127374, 127374, 127377, 127386, 127462, 127487, 127489, 127490, 127514, 127514, 127535, 127535, 127538,
        127546, 127568, 127569, 127744, 127756, 127757, 127758, 127759, 127759, 127760, 127760, 127761, 127761,
        127762, 127762, 127763, 127765, 127766, 127768, 127769, 127769, 127770, 127770, 127771, 127771, 127772,
        127772, 127773, 127774, 127775, 127776, 127777, 127777, 127780, 127788, 127789, 127791, 127792, 127793,
        127794, 127795, 127796, 127797, 127798, 127798, 127799, 127818, 127819, 127819, 127820, 127823, 127824,
        127824, 127825, 127867, 127868, 127868, 127869, 127869, 127870, 127871, 127872, 127891, 127894, 127895,
        127897, 127899, 127902, 127903, 127904, 127940, 127941, 127941, 127942, 127942, 127943, 127943, 127944,
        127944, 127945, 127945, 127946, 127946, 127947, 127950, 127951, 127955, 127956, 127967, 127968, 127971,
        127972, 127972, 127973, 127984, 127987, 127987, 127988, 127988, 127989, 127989, 127991, 127991, 127992,
        128007, 128008, 128008, 128009, 128011, 128012, 128014, 128015, 128016, 128017, 128018, 128019, 128019,
        128020, 128020, 128021, 128021, 128022, 128022, 128023, 128041, 128042, 128042, 128043, 128062, 128063,
        128063, 128064, 128064, 128065, 128065, 128066, 128100, 128101, 128101, 128102, 128107, 128108, 128109,
        128110, 128172, 128173, 128173, 128174, 128181, 128182, 128183, 128184, 128235, 128236, 128237, 128238,
        128238, 128239, 128239, 128240, 128244, 128245, 128245, 128246, 128247, 128248, 128248, 128249, 128252,
        128253, 128253, 128255, 128258, 128259, 128259, 128260, 128263, 128264, 128264, 128265, 128265, 128266,
        128276, 128277, 128277, 128278, 128299, 128300, 128301, 128302, 128317, 128329, 128330, 128331, 128334,
        128336, 128347, 128348, 128359, 128367, 128368, 128371, 128377, 128378, 128378, 128391, 128391, 128394,
        128397, 128400, 128400, 128405, 128406, 128420, 128420, 128421, 128421, 128424, 128424, 128433, 128434,
        128444, 128444, 128450, 128452, 128465, 128467, 128476, 128478, 128481, 128481, 128483, 128483, 128488,
        128488, 128495, 128495, 128499, 128499, 128506, 128506, 128507, 128511, 128512, 128512, 128513, 128518,
        128519, 128520, 128521, 128525, 128526, 128526, 128527, 128527, 128528, 128528, 128529, 128529, 128530,
        128532, 128533, 128533, 128534, 128534, 128535, 128535, 128536, 128536, 128537, 128537, 128538, 128538,
        128539, 128539, 128540, 128542, 128543, 128543, 128544, 128549, 128550, 128551, 128552, 128555, 128556,
        128556, 128557, 128557, 128558, 128559, 128560, 128563, 128564, 128564, 128565, 128565, 128566, 128566,
        128567, 128576, 128577, 128580, 128581, 128591, 128640, 128640, 128641, 128642, 128643, 128645, 128646,
        128646, 128647, 128647, 128648, 128648, 128649, 128649, 128650, 128651, 128652, 128652, 128653, 128653,
        128654, 128654, 128655, 128655, 128656, 128656, 128657, 128659, 128660, 128660, 128661, 128661, 128662,
        128662, 128663, 128663, 128664, 128664, 128665, 128666, 128667, 128673, 128674, 128674, 128675, 128675,
        128676, 128677, 128678, 128678, 128679, 128685, 128686, 128689, 128690, 128690, 128691, 128693, 128694,
        128694, 128695, 128696, 128697, 128702, 128703, 128703, 128704, 128704, 128705, 128709, 128715, 128715,
        128716, 128716, 128717, 128719, 128720, 128720, 128721, 128722, 128725, 128725, 128726, 128727, 128728,
        128728, 128732, 128732, 128733, 128735, 128736, 128741, 128745, 128745, 128747, 128748, 128752, 128752,
        128755, 128755, 128756, 128758, 128759, 128760, 128761, 128761, 128762, 128762, 128763, 128764, 128992,
        129003, 129008, 129008, 129292, 129292, 129293, 129295, 129296, 129304, 129305, 129310, 129311, 129311,
        129312, 129319, 129320, 129327, 129328, 129328, 129329, 129330, 129331, 129338, 129340, 129342, 129343,
        129343, 129344, 129349, 129351, 129355, 129356, 129356, 129357, 129359, 129360, 129374, 129375, 129387,
        129388, 129392, 129393, 129393, 129394, 129394, 129395, 129398, 129399, 129400, 129401, 129401, 129402,
        129402, 129403, 129403, 129404, 129407, 129408, 129412, 129413, 129425, 129426, 129431, 129432, 129442,
        129443, 129444, 129445, 129450, 129451, 129453, 129454, 129455, 129456, 129465, 129466, 129471, 129472,
        129472, 129473, 129474, 129475, 129482, 129483, 129483, 129484, 129484, 129485, 129487, 129488, 129510,
        129511, 129535, 129648, 129651, 129652, 129652, 129653, 129655, 129656, 129658, 129659, 129660, 129664,
        129666, 129667, 129670, 129671, 129672, 129673, 129673, 129674, 129674, 129678, 129678, 129679, 129679,
        129680, 129685, 129686, 129704, 129705, 129708, 129709, 129711, 129712, 129718, 129719, 129722, 129723,
        129725, 129726, 129726, 129727, 129727, 129728, 129730, 129731, 129733, 129734, 129734, 129736, 129736,
        129741, 129741, 129742, 129743, 129744, 129750, 129751, 129753, 129754, 129755, 129756, 129756, 129759,
        129759, 129760, 129767, 129768, 129768, 129769, 129769, 129770, 129770, 129775, 129775, 129776, 129782,
        129783, 129784
    };

    /**
     * Returns true when codePoint falls in one of the RANGES pairs. Pairs are scanned in ascending
     * order and the scan stops as soon as a pair starts above the code point, so a miss ends
     * early. For example, 9731 matches the pair 9730..9731, while 9733 passes 9732..9732, then
     * meets the start 9742 and returns false.
     */
    public static boolean prefersEmoji(int codePoint) {
        // '#', '*' and the ASCII digits appear at the head of RANGES but are rejected here first,
        // so they always keep their nominal glyph; without this check they would be moved off the
        // nominal map too.
        if (codePoint == '#' || codePoint == '*' || codePoint >= '0' && codePoint <= '9') {
            return false;
        }
        for (int i = 0; i < RANGES.length; i += 2) {
            if (codePoint < RANGES[i]) {
                return false;
            }
            if (codePoint <= RANGES[i + 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unsigned big-endian 16-bit read; masking each byte with 255 stops sign extension, so bytes
     * FF 10 give 65296 rather than a negative number.
     */
    private static int u16(byte[] data, int pos) {
        return ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
    }

    /**
     * Unsigned big-endian 24-bit read, the width used for code points in variation selector
     * subtables.
     */
    private static int u24(byte[] data, int pos) {
        return ((data[pos] & 255) << 16) | u16(data, pos + 1);
    }

    /**
     * Signed big-endian 32-bit read, since ByteBuffer defaults to big-endian. A position too close
     * to the end makes wrap throw IndexOutOfBoundsException, which apply turns into an
     * IOException.
     */
    private static int i32(byte[] data, int pos) {
        return ByteBuffer.wrap(data, pos, 4).getInt();
    }

    /**
     * Big-endian 32-bit write into an existing array; the array is not grown, so the caller must
     * already have room for the four bytes.
     */
    private static void put32(byte[] data, int pos, int value) {
        ByteBuffer.wrap(data, pos, 4).putInt(value);
    }

    /**
     * Sums the data as big-endian 32-bit words, zero-padding a trailing partial word, and keeps
     * the low 32 bits. For bytes 00 00 00 01 02 the words are 1 and 0x02000000, giving 0x02000001.
     * The long accumulator cannot overflow before the final mask for any array Java can hold.
     */
    private static long checksum(byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++) {
                word = (word << 8) | (i + j < data.length ? data[i + j] & 255 : 0);
            }
            sum += word;
        }
        return sum & 0xffffffffL;
    }

    /**
     * Expands the Unicode subtable at offset sub into a sorted code point to glyph map, leaving
     * out entries that resolve to glyph 0. Only formats 12 and 4 are read and anything else
     * throws; the ranking in filteredCmap only ever passes those two.
     */
    private static TreeMap<Integer, Integer> mapping(byte[] data, int sub) throws IOException {
        TreeMap<Integer, Integer> map = new TreeMap<>();
        int format = u16(data, sub);
        if (format == 12) {
            // The group count follows the format, reserved, length and language fields. Groups of
            // start, end and start glyph then follow from sub+16, 12 bytes each, and a code point
            // gets the start glyph plus its distance from start. So a group 0x41..0x43 starting at
            // glyph 10 maps 0x42 to 11.
            int groups = i32(data, sub + 12);
            // The cap rejects negative or absurd counts before looping; an accepted count larger
            // than the data still fails later as an out-of-range read.
            if (groups < 0 || groups > 0x110000) throw new IOException("Invalid cmap groups");
            for (int i = 0; i < groups; i++) {
                int p = sub + 16 + i * 12;
                int start = i32(data, p);
                int end = i32(data, p + 4);
                int glyph = i32(data, p + 8);
                if (start < 0 || end > 0x10ffff || end < start) throw new IOException("Invalid cmap range");
                for (int cp = start; cp <= end; cp++) {
                    if (glyph + cp - start != 0) map.put(cp, glyph + cp - start);
                }
            }
        } else if (format == 4) {
            // The segment count is stored doubled. End codes start at sub+14; after a two-byte pad
            // come the start codes, the deltas and the range offsets, each array segments*2 bytes
            // long.
            int segments = u16(data, sub + 6) / 2;
            for (int i = 0; i < segments; i++) {
                int end = u16(data, sub + 14 + i * 2);
                int start = u16(data, sub + 16 + segments * 2 + i * 2);
                int delta = u16(data, sub + 16 + segments * 4 + i * 2);
                int cell = sub + 16 + segments * 6 + i * 2;
                int range = u16(data, cell);
                // Stopping below 0xffff skips the final segment that ends the table. With range 0
                // the glyph is cp plus delta modulo 65536, so start 0x41 with delta 65533 maps
                // 0x41 to 62. Otherwise range is a byte offset from its own cell into the glyph
                // array, and a nonzero glyph found there still gets delta added.
                for (int cp = start; cp <= end && cp < 0xffff; cp++) {
                    int glyph = range == 0 ? cp + delta & 65535 : u16(data, cell + range + (cp - start) * 2);
                    if (range != 0 && glyph != 0) glyph = glyph + delta & 65535;
                    if (glyph != 0) map.put(cp, glyph);
                }
            }
        } else {
            throw new IOException("Unsupported Unicode cmap");
        }
        return map;
    }

    /**
     * Content of one selector: defaults holds code points whose variant uses the nominal glyph,
     * and glyphs maps code points to a specific glyph for that selector.
     */
    private static class Variation {
        final TreeSet<Integer> defaults = new TreeSet<>();
        final TreeMap<Integer, Integer> glyphs = new TreeMap<>();
    }

    /**
     * Parses the format 14 subtable at pos into a map keyed by selector; pos 0 means filteredCmap
     * found none, so the result is empty. Records of 11 bytes start at pos+10, each holding a
     * 24-bit selector and two 32-bit list offsets relative to pos, where an offset of 0 means the
     * list is absent.
     */
    private static TreeMap<Integer, Variation> variations(byte[] data, int pos) throws IOException {
        TreeMap<Integer, Variation> result = new TreeMap<>();
        if (pos == 0) return result;
        int count = i32(data, pos + 6);
        if (count < 0 || count > 256) throw new IOException("Invalid variation selectors");
        for (int i = 0; i < count; i++) {
            int rec = pos + 10 + i * 11;
            int selector = u24(data, rec);
            int defaults = i32(data, rec + 3);
            int nondefaults = i32(data, rec + 7);
            Variation v = new Variation();
            if (defaults != 0) {
                int at = pos + defaults;
                int n = i32(data, at);
                if (n < 0 || n > 0x110000) throw new IOException("Invalid default variations");
                for (int j = 0; j < n; j++) {
                    // Default entries are a 24-bit start plus an 8-bit count of extra code points,
                    // so start 0x2600 with extra 2 adds 0x2600, 0x2601 and 0x2602.
                    int start = u24(data, at + 4 + j * 4);
                    int extra = data[at + 7 + j * 4] & 255;
                    for (int cp = start; cp <= start + extra; cp++) v.defaults.add(cp);
                }
            }
            if (nondefaults != 0) {
                int at = pos + nondefaults;
                int n = i32(data, at);
                if (n < 0 || n > 0x110000) throw new IOException("Invalid nondefault variations");
                for (int j = 0; j < n; j++) {
                    // Non-default entries are 5 bytes, a 24-bit code point and a 16-bit glyph; a
                    // repeated code point overwrites the earlier one.
                    v.glyphs.put(u24(data, at + 4 + j * 5), u16(data, at + 7 + j * 5));
                }
            }
            // A repeated selector record replaces the one parsed before it.
            result.put(selector, v);
        }
        return result;
    }

    /**
     * Serializes the map as a format 12 subtable, merging runs in which both the code point and
     * the glyph rise by one into a single group. The TreeMap iterates in ascending order, so
     * groups come out sorted and non-overlapping. For 0x41→5, 0x42→6 and 0x44→7 the groups are
     * [0x41,0x42,5] and [0x44,0x44,7].
     */
    private static byte[] format12(TreeMap<Integer, Integer> map) throws IOException {
        List<int[]> groups = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int cp = e.getKey();
            int glyph = e.getValue();
            int[] prev = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (prev != null && cp == prev[1] + 1 && glyph == prev[2] + cp - prev[0]) {
                prev[1] = cp;
            } else {
                groups.add(new int[] {cp, cp, glyph});
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // The header holds format, reserved, total length, language 0 and the group count, 16
        // bytes before the 12-byte groups.
        out.writeShort(12);
        out.writeShort(0);
        out.writeInt(16 + groups.size() * 12);
        out.writeInt(0);
        out.writeInt(groups.size());
        for (int[] g : groups) {
            for (int n : g) out.writeInt(n);
        }
        return buffer.toByteArray();
    }

    /**
     * Writes the low 24 bits big-endian; writeByte and writeShort each keep only the low bits they
     * receive.
     */
    private static void write24(DataOutputStream out, int cp) throws IOException {
        out.writeByte(cp >> 16);
        out.writeShort(cp);
    }

    /**
     * Serializes the selector map as a format 14 subtable. Records and the lists they point to are
     * built in separate buffers. Because the lists follow the fixed-size records, header plus the
     * current body size is each list's offset from the subtable start.
     */
    private static byte[] format14(TreeMap<Integer, Variation> map) throws IOException {
        int header = 10 + map.size() * 11;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream recordOut = new DataOutputStream(records);
        DataOutputStream bodyOut = new DataOutputStream(body);
        for (Map.Entry<Integer, Variation> e : map.entrySet()) {
            Variation v = e.getValue();
            write24(recordOut, e.getKey());
            // An empty set writes offset 0, the marker for an absent list; a selector with both
            // sets empty still gets a record.
            if (v.defaults.isEmpty()) {
                recordOut.writeInt(0);
            } else {
                recordOut.writeInt(header + body.size());
                List<int[]> ranges = new ArrayList<>();
                for (int cp : v.defaults) {
                    int[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
                    // A code point joins the last range only when it directly follows it and the
                    // 8-bit extra count is below 255, so 300 consecutive code points become two
                    // ranges of 256 and 44.
                    if (last != null && cp == last[0] + last[1] + 1 && last[1] < 255) {
                        last[1]++;
                    } else {
                        ranges.add(new int[] {cp, 0});
                    }
                }
                bodyOut.writeInt(ranges.size());
                for (int[] r : ranges) {
                    write24(bodyOut, r[0]);
                    bodyOut.writeByte(r[1]);
                }
            }
            if (v.glyphs.isEmpty()) {
                recordOut.writeInt(0);
            } else {
                recordOut.writeInt(header + body.size());
                bodyOut.writeInt(v.glyphs.size());
                for (Map.Entry<Integer, Integer> g : v.glyphs.entrySet()) {
                    write24(bodyOut, g.getKey());
                    bodyOut.writeShort(g.getValue());
                }
            }
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream all = new DataOutputStream(result);
        all.writeShort(14);
        // The length covers header, records and all lists, and the record count equals map.size(),
        // matching the header size computed above.
        all.writeInt(header + body.size());
        all.writeInt(map.size());
        all.write(records.toByteArray());
        all.write(body.toByteArray());
        return result.toByteArray();
    }

    /**
     * Builds a replacement for the cmap at offset cmap. It returns null when no Unicode subtable
     * of format 12 or 4 exists, or when none of its code points passes prefersEmoji; null tells
     * apply to leave that face unchanged.
     */
    private static byte[] filteredCmap(byte[] data, int cmap) throws IOException {
        int count = u16(data, cmap + 2);
        int best = 0;
        int score = -1;
        int variation = 0;
        for (int i = 0; i < count; i++) {
            int rec = cmap + 4 + i * 8;
            int platform = u16(data, rec);
            int encoding = u16(data, rec + 2);
            int sub = cmap + i32(data, rec + 4);
            int format = u16(data, sub);
            // The last platform 0 format 14 subtable seen becomes the variation source; its rank
            // is -1, so it never becomes best.
            if (platform == 0 && format == 14) {
                variation = sub;
            }
            // Platform 0, or platform 3 with encoding 1 or 10, ranks 2 for format 12 and 1 for
            // format 4; everything else ranks -1. Only a strictly higher rank replaces best, so
            // among equal ranks the first record wins.
            int rank = platform == 0 || platform == 3 && (encoding == 1 || encoding == 10)
                    ? format == 12 ? 2 : format == 4 ? 1 : -1
                    : -1;
            if (rank > score) {
                score = rank;
                best = sub;
            }
        }
        if (score < 0) return null;
        TreeMap<Integer, Integer> glyphs = mapping(data, best);
        TreeMap<Integer, Integer> removed = new TreeMap<>();
        for (Map.Entry<Integer, Integer> e : glyphs.entrySet()) {
            if (prefersEmoji(e.getKey())) removed.put(e.getKey(), e.getValue());
        }
        if (removed.isEmpty()) return null;
        TreeMap<Integer, Variation> vars = variations(data, variation);
        // Text presentation selector keeps the removed glyphs reachable; emoji selector drops them.
        Variation text = vars.computeIfAbsent(0xfe0e, unused -> new Variation());
        Variation emoji = vars.get(0xfe0f);
        // Each removed code point is also dropped from the FE0E defaults, since a default entry
        // would resolve to the nominal glyph that no longer exists. putIfAbsent keeps any explicit
        // FE0E glyph the font already had.
        for (Map.Entry<Integer, Integer> e : removed.entrySet()) {
            glyphs.remove(e.getKey());
            text.defaults.remove(e.getKey());
            text.glyphs.putIfAbsent(e.getKey(), e.getValue());
            if (emoji != null) { emoji.defaults.remove(e.getKey()); emoji.glyphs.remove(e.getKey()); }
        }
        // The same format 12 bytes serve both nominal encoding records.
        byte[] nominal = format12(glyphs);
        byte[] selectors = format14(vars);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(result);
        // The new header is version 0 with three records, sorted by platform and then encoding. 28
        // is the 4-byte header plus three 8-byte records, so both nominal records point just past
        // the records and the format 14 subtable follows the format 12 one.
        out.writeShort(0);
        out.writeShort(3);
        out.writeShort(0); out.writeShort(4); out.writeInt(28);
        out.writeShort(0); out.writeShort(5); out.writeInt(28 + nominal.length);
        out.writeShort(3); out.writeShort(10); out.writeInt(28);
        out.write(nominal);
        out.write(selectors);
        return result.toByteArray();
    }

    /**
     * Returns a rewritten copy of the font bytes, or the very same array when no face had anything
     * to remove, so identity shows whether anything changed; the input array is never modified.
     */
    public static byte[] apply(byte[] original) throws IOException {
        try {
            // A collection header gives the face count at offset 8 and per-face offsets from
            // offset 12; a plain font is handled as one face at offset 0.
            boolean ttc = i32(original, 0) == 0x74746366;
            int count = ttc ? i32(original, 8) : 1;
            if (count < 1 || count > 256) throw new IOException("Invalid font collection");
            byte[] result = original;
            for (int face = 0; face < count; face++) {
                int base = ttc ? i32(original, 12 + face * 4) : 0;
                // Table records follow the 12-byte face header, 16 bytes each: tag, checksum,
                // offset, length. They are read from original but written into result, where their
                // positions are the same.
                int tables = u16(original, base + 4);
                for (int i = 0; i < tables; i++) {
                    int rec = base + 12 + i * 16;
                    if (i32(original, rec) != 0x636d6170) continue;
                    byte[] cmap = filteredCmap(original, i32(original, rec + 8));
                    // Only the first matching record of a face is handled; when it needs no change
                    // the face is left as is.
                    if (cmap == null) break;
                    // The table starts at the next multiple of 4 past the current end and the copy
                    // is padded to a multiple of 4. So a 1001-byte file with a 30-byte table grows
                    // to 1036 bytes, with the table at 1004. Faces sharing one cmap each get their
                    // own appended copy.
                    int start = result.length + 3 & ~3;
                    result = Arrays.copyOf(result, start + (cmap.length + 3 & ~3));
                    System.arraycopy(cmap, 0, result, start, cmap.length);
                    // The record's checksum, offset and length now describe the appended table;
                    // the old table bytes stay where they were.
                    put32(result, rec + 4, (int) checksum(cmap));
                    put32(result, rec + 8, start);
                    put32(result, rec + 12, cmap.length);
                    break;
                }
            }
            // No face changed, so the head table is left untouched as well.
            if (result == original) return original;
            for (int face = 0; face < count; face++) {
                int base = ttc ? i32(original, 12 + face * 4) : 0;
                int tables = u16(original, base + 4);
                for (int i = 0; i < tables; i++) {
                    int rec = base + 12 + i * 16;
                    if (i32(original, rec) != 0x68656164) continue;
                    int head = i32(original, rec + 8);
                    // Reset the head checksum adjustment; recompute it only for a single font file.
                    put32(result, head + 8, 0);
                    if (!ttc) {
                        // The whole-file sum must be taken while the adjustment field is zero,
                        // which is why it was cleared first. The stored value is 0xB1B0AFBA minus
                        // that sum, truncated to 32 bits.
                        put32(result, head + 8, (int) (0xb1b0afbaL - checksum(result)));
                    }
                    break;
                }
            }
            return result;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Invalid emoji cmap", e);
        }
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private EmojiFontPriority() {}
}
