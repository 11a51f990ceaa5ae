/*
 * Reads the table directory of a single font or a font collection and extracts, per face, a
 * weight, an italic flag, a variable weight range, a family name, a color flag and whether
 * printable ASCII has one fixed advance, then ranks those faces against a requested weight, style
 * and language. read walks the collection offsets, or treats the file as one face at offset 0,
 * then scans each face's table records. It reads the tables it needs through one RandomAccessFile
 * by seeking, and checks each table's extent against the file length before use. match and
 * matchScore work only on the Face values read produced and never touch the file.
 */
package dev.ralrolio.flymemod;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FontFileInfo {

    /**
     * Per-face result of read; fields start at weight 400, empty name and a zero weight range, and
     * read overwrites them only when the matching table is present and large enough.
     */
    public static final class Face {
        public boolean color;
        public int index;
        public boolean italic;
        /**
         * Zero means no usable weight axis; read only stores ranges with 1 <= min <= max <= 1000,
         * so any positive max marks a variable face.
         */
        public float maxWeight;
        public float minWeight;
        public boolean monospace;
        public int weight = 400;
        public String name = "";

        public boolean variable() {
            return maxWeight > 0;
        }

        /**
         * Clamps the request into the axis range for variable faces, e.g. range 100..900 with
         * request 950 gives 900; static faces answer their fixed weight whatever is requested.
         */
        public int weightAt(int requested) {
            return variable()
                    ? Math.round(Math.max(minWeight, Math.min(maxWeight, requested)))
                    : weight;
        }
    }

    public static final long MAX_BYTES = 256L * 1024L * 1024L;

    /**
     * Throws unless offset..offset+size lies inside the file; writing the test as offset > length
     * - size keeps large sizes from overflowing a sum, and negatives are rejected first.
     */
    private static void range(RandomAccessFile file, long offset, long size)
            throws IOException {
        if (offset < 0 || size < 0 || offset > file.length() - size) {
            throw new IOException("Invalid font offset");
        }
    }

    /**
     * Reads a big-endian 32-bit field as unsigned, so high values become large positive longs that
     * range then rejects instead of negative offsets.
     */
    private static long uint(RandomAccessFile file) throws IOException {
        return Integer.toUnsignedLong(file.readInt());
    }

    /**
     * Returns one Face per face in file order; any bad count, out-of-range table or unsupported
     * header throws IOException, so one broken face fails the whole file. The 12-byte minimum
     * covers the smallest header either branch reads.
     */
    public static List<Face> read(File file) throws IOException {
        try (RandomAccessFile raw = new RandomAccessFile(file, "r")) {
            if (raw.length() < 12 || raw.length() > MAX_BYTES) {
                throw new IOException("Invalid font size");
            }
            long[] faces;
            // 'ttcf': font collection header listing the offsets of each face
            if (raw.readInt() == 0x74746366) {
                // Skips the collection version field.
                raw.readInt();
                long count = uint(raw);
                // Count is held to 1..256, which keeps the offset array small and the int cast
                // exact.
                if (count < 1 || count > 256) throw new IOException("Invalid TTC count");
                // Offsets follow the 12-byte collection header, 4 bytes per face.
                range(raw, 12, count * 4);
                faces = new long[(int) count];
                for (int i = 0; i < count; i++) faces[i] = uint(raw);
            } else {
                faces = new long[]{0};
            }
            List<Face> result = new ArrayList<>();
            for (int i = 0; i < faces.length; i++) {
                long base = faces[i];
                range(raw, base, 12);
                raw.seek(base);
                int magic = raw.readInt();
                // Only these three header tags are accepted; anything else, including a collection
                // header at a face offset, throws.
                if (magic != 0x00010000 && magic != 0x4F54544F && magic != 0x74727565) {
                    throw new IOException("Unsupported SFNT");
                }
                // The table records start at base + 12, after three further 16-bit header fields
                // that are never read.
                int tables = raw.readUnsignedShort();
                if (tables < 1 || tables > 256) throw new IOException("Invalid table count");
                // Each record is 16 bytes: tag, checksum, offset, length.
                range(raw, base + 12, tables * 16L);
                Face face = new Face();
                face.index = i;
                // An offset of -1 with size 0 marks a table as absent; every later read is gated
                // on the size, so -1 is never seeked.
                long os2 = -1;
                long os2Size = 0;
                long head = -1;
                long headSize = 0;
                long fvar = -1;
                long fvarSize = 0;
                long name = -1;
                long nameSize = 0;
                long cmap = -1;
                long cmapSize = 0;
                long hhea = -1;
                long hheaSize = 0;
                long hmtx = -1;
                long hmtxSize = 0;
                boolean cbdt = false;
                boolean cblc = false;
                boolean colr = false;
                boolean cpal = false;
                boolean sbix = false;
                for (int table = 0; table < tables; table++) {
                    // Record offsets are relative to the file start, not to base, which is why
                    // range checks them against the whole file.
                    raw.seek(base + 12 + table * 16L);
                    int tag = raw.readInt();
                    raw.readInt();
                    long offset = uint(raw);
                    long size = uint(raw);
                    // Every listed table must fit in the file, even ones not used here, so one bad
                    // record fails the face.
                    range(raw, offset, size);
                    // If a tag appears twice, the later record overwrites the earlier one.
                    if (tag == 0x4F532F32) {
                        os2 = offset;
                        os2Size = size;
                    }
                    if (tag == 0x68656164) {
                        head = offset;
                        headSize = size;
                    }
                    if (tag == 0x66766172) {
                        fvar = offset;
                        fvarSize = size;
                    }
                    if (tag == 0x6E616D65) {
                        name = offset;
                        nameSize = size;
                    }
                    if (tag == 0x636D6170) {
                        cmap = offset;
                        cmapSize = size;
                    }
                    if (tag == 0x68686561) {
                        hhea = offset;
                        hheaSize = size;
                    }
                    if (tag == 0x686D7478) {
                        hmtx = offset;
                        hmtxSize = size;
                    }
                    if (tag == 0x43424454) cbdt = true;
                    if (tag == 0x43424C43) cblc = true;
                    if (tag == 0x434F4C52) colr = true;
                    if (tag == 0x4350414C) cpal = true;
                    if (tag == 0x73626978) sbix = true;
                }
                // Color is decided by tag presence alone: either of two table pairs, or the single
                // standalone table.
                face.color = (cbdt && cblc) || (colr && cpal) || sbix;
                // Weight is the 16-bit field at byte 4, clamped to 1..1000 so a stored 0 becomes
                // 1; bit 0 of the field at byte 62 sets italic when the table has at least 64
                // bytes.
                if (os2Size >= 6) {
                    raw.seek(os2 + 4);
                    face.weight = Math.max(1, Math.min(1000, raw.readUnsignedShort()));
                    if (os2Size >= 64) {
                        raw.seek(os2 + 62);
                        face.italic = (raw.readUnsignedShort() & 1) != 0;
                    }
                } else if (headSize >= 46) {
                    raw.seek(head + 44);
                    int style = raw.readUnsignedShort();
                    face.weight = (style & 1) != 0 ? 700 : 400;
                    face.italic = (style & 2) != 0;
                }
                if (fvarSize >= 16) {
                    raw.seek(fvar + 4);
                    int axesOffset = raw.readUnsignedShort();
                    raw.readUnsignedShort();
                    int axisCount = raw.readUnsignedShort();
                    int axisSize = raw.readUnsignedShort();
                    // Rejects more than 64 axes, records shorter than the 20 bytes read below, or
                    // an axis array running past the table's declared size.
                    if (axisCount > 64 || axisSize < 20 || axesOffset + (long) axisSize * axisCount > fvarSize) {
                        throw new IOException("Invalid variable axes");
                    }
                    for (int idx = 0; idx < axisCount; idx++) {
                        raw.seek(fvar + axesOffset + (long) idx * axisSize);
                        int tag = raw.readInt();
                        // Values are 16.16 fixed point, so 0x01900000 / 65536 gives 400.0; the
                        // middle value between min and max is skipped.
                        float min = raw.readInt() / 65536F;
                        raw.readInt();
                        float max = raw.readInt() / 65536F;
                        // Only the axis with this tag and a range inside 1..1000 is kept; a later
                        // matching axis replaces an earlier one.
                        if (tag == 0x77676874 && min >= 1 && max <= 1000 && min <= max) {
                            face.minWeight = min;
                            face.maxWeight = max;
                        }
                    }
                }
                if (nameSize >= 6) {
                    raw.seek(name + 2);
                    // Header after the skipped format field: record count, then the offset of
                    // string storage relative to the table start.
                    int records = raw.readUnsignedShort();
                    int storage = raw.readUnsignedShort();
                    // Records are 12 bytes each after the 6-byte header.
                    if (records > 4096 || 6 + records * 12L > nameSize) {
                        throw new IOException("Invalid names");
                    }
                    int best = -1;
                    for (int idx = 0; idx < records; idx++) {
                        raw.seek(name + 6 + idx * 12L);
                        int platform = raw.readUnsignedShort();
                        raw.readUnsignedShort();
                        int language = raw.readUnsignedShort();
                        int nameId = raw.readUnsignedShort();
                        int length = raw.readUnsignedShort();
                        int offset = raw.readUnsignedShort();
                        // Only name IDs 1 and 16 from platforms 0 and 3, with strings of at most
                        // 1024 bytes, are considered.
                        if ((nameId == 1 || nameId == 16)
                                && (platform == 0 || platform == 3)
                                && length <= 1024) {
                            // prefer typographic family names and US English records
                            int score = (nameId == 16 ? 2 : 0)
                                    + (language == 0x0409 ? 4 : 0);
                            // Scores run ID 16 in US English 6, ID 1 in US English 4, ID 16
                            // elsewhere 2, ID 1 elsewhere 0; strict > keeps the first record with
                            // the top score, and a record whose string overruns the table is
                            // skipped without changing best.
                            if (score > best && storage + (long) offset + length <= nameSize) {
                                byte[] bytes = new byte[length];
                                raw.seek(name + storage + offset);
                                raw.readFully(bytes);
                                face.name = new String(bytes, StandardCharsets.UTF_16BE);
                                best = score;
                            }
                        }
                    }
                }
                // Absent tables reach asciiMonospace with size 0, which makes it return false.
                face.monospace = asciiMonospace(
                        raw, cmap, cmapSize, hhea, hheaSize, hmtx, hmtxSize);
                result.add(face);
            }
            return result;
        }
    }

    /**
     * True only when each code point 32..126 maps to a nonzero glyph and all those glyphs share
     * one nonzero advance; a missing table, bad header or unmapped character returns false rather
     * than throwing.
     */
    private static boolean asciiMonospace(
            RandomAccessFile raw,
            long cmap,
            long cmapSize,
            long hhea,
            long hheaSize,
            long hmtx,
            long hmtxSize) throws IOException {
        if (cmapSize < 4 || hheaSize < 36 || hmtxSize < 4) return false;
        raw.seek(hhea + 34);
        // Count of full metric entries at byte 34; each entry is 4 bytes, so the metrics table
        // must hold metrics*4 bytes.
        int metrics = raw.readUnsignedShort();
        if (metrics == 0 || metrics * 4L > hmtxSize) return false;
        raw.seek(cmap + 2);
        int records = raw.readUnsignedShort();
        // Encoding records are 8 bytes after a 4-byte header.
        if (records > 1024 || records * 8L + 4 > cmapSize) return false;
        long table = -1;
        long tableSize = 0;
        int format = 0;
        for (int i = 0; i < records; i++) {
            raw.seek(cmap + 4 + i * 8L);
            int platform = raw.readUnsignedShort();
            int encoding = raw.readUnsignedShort();
            long offset = uint(raw);
            // && binds tighter than ||, so platform 0 passes with any encoding while platform 3
            // needs encoding 1 or 10.
            if (!(platform == 0 || platform == 3 && (encoding == 1 || encoding == 10))
                    || offset + 4 > cmapSize) continue;
            raw.seek(cmap + offset);
            // The subtable's first field is its format; format 4 stores a 16-bit length next,
            // format 12 a skipped 16-bit field and then a 32-bit length.
            int next = raw.readUnsignedShort();
            long size;
            if (next == 4) {
                size = raw.readUnsignedShort();
            } else if (next == 12 && offset + 16 <= cmapSize) {
                raw.readUnsignedShort();
                size = uint(raw);
            } else {
                continue;
            }
            // The first valid format 4 subtable is kept until a valid format 12 appears; among
            // format 12 subtables the last wins.
            if (size >= 16 && offset + size <= cmapSize && (table < 0 || next == 12)) {
                table = cmap + offset;
                tableSize = size;
                format = next;
            }
        }
        if (table < 0) return false;
        // every printable ASCII character must map to a glyph with the same advance
        int common = -1;
        for (int cp = 32; cp <= 126; cp++) {
            int glyph = glyphId(raw, table, tableSize, format, cp);
            if (glyph <= 0) return false;
            // Glyphs past the metric count reuse the last entry, e.g. metrics 3 and glyph 10 read
            // entry 2 at hmtx + 8.
            raw.seek(hmtx + Math.min(glyph, metrics - 1) * 4L);
            int width = raw.readUnsignedShort();
            if (width == 0 || common >= 0 && width != common) return false;
            common = width;
        }
        return true;
    }

    /**
     * Returns 0 for unmapped code points or malformed data, which the caller treats as failure;
     * any format other than 12 is read with the format 4 layout.
     */
    private static int glyphId(
            RandomAccessFile raw,
            long table,
            long size,
            int format,
            int cp) throws IOException {
        if (format == 12) {
            raw.seek(table + 12);
            long groups = uint(raw);
            // Groups are 12 bytes after a 16-byte header, so a count that cannot fit returns 0;
            // zero groups leave right at -1 and skip the search.
            if (groups > (size - 16) / 12) return 0;
            long left = 0;
            long right = groups - 1;
            while (left <= right) {
                // + binds tighter than >>>, so this halves left + right; the search expects groups
                // sorted by start code.
                long middle = left + right >>> 1;
                raw.seek(table + 16 + middle * 12);
                long start = uint(raw);
                long end = uint(raw);
                long glyph = uint(raw);
                if (cp < start) {
                    right = middle - 1;
                } else if (cp <= end) {
                    // Example: a group starting at 32 with glyph 3 maps cp 65 to 36; results above
                    // 0xffff return 0.
                    return glyph + cp - start <= 0xffff ? (int) (glyph + cp - start) : 0;
                } else {
                    left = middle + 1;
                }
            }
            return 0;
        }
        raw.seek(table + 6);
        // The header stores twice the segment count at byte 6.
        int segments = raw.readUnsignedShort() / 2;
        // Four parallel 2-byte arrays plus a 2-byte pad must fit after the 14-byte header, hence
        // segments*8 + 16.
        if (segments == 0 || segments * 8L + 16 > size) return 0;
        // Layout: end codes at byte 14, a 2-byte pad, then start codes, deltas and range offsets,
        // each segments*2 bytes.
        long end = table + 14;
        long start = end + segments * 2L + 2;
        long delta = start + segments * 2L;
        long range = delta + segments * 2L;
        for (int i = 0; i < segments; i++) {
            raw.seek(end + i * 2L);
            int segmentEnd = raw.readUnsignedShort();
            // Segments are scanned in order; the first whose end is >= cp decides, and cp below
            // its start is unmapped.
            if (cp > segmentEnd) continue;
            raw.seek(start + i * 2L);
            int segmentStart = raw.readUnsignedShort();
            if (cp < segmentStart) return 0;
            raw.seek(delta + i * 2L);
            int idDelta = raw.readShort();
            raw.seek(range + i * 2L);
            int rangeOffset = raw.readUnsignedShort();
            // Example: cp 65 with delta -29 gives (65 - 29) & 0xffff = 36.
            if (rangeOffset == 0) return (cp + idDelta) & 0xffff;
            // A nonzero range offset counts from this entry's own position in the range-offset
            // array; the computed address must stay inside the subtable or 0 is returned.
            long index = range + i * 2L + rangeOffset + (cp - segmentStart) * 2L;
            if (index < table || index + 2 > table + size) return 0;
            raw.seek(index);
            int glyph = raw.readUnsignedShort();
            // A zero entry means no glyph; otherwise the delta is added modulo 65536.
            return glyph == 0 ? 0 : (glyph + idDelta) & 0xffff;
        }
        return 0;
    }

    /**
     * Ties keep the earliest face; an empty list returns null.
     */
    public static Face match(List<Face> faces, int weight, boolean italic, String lang) {
        Face result = null;
        int score = Integer.MAX_VALUE;
        for (Face face : faces) {
            int value = matchScore(face, weight, italic, lang);
            if (value < score) {
                score = value;
                result = face;
            }
        }
        return result;
    }

    // lower is better: weight distance plus penalties for style and Chinese script mismatches
    public static int matchScore(Face face, int weight, boolean italic, String lang) {
        // Language is matched by substring, e.g. zh-Hant-HK sets both hk and tw; hk always implies
        // tw.
        boolean hk = lang.contains("HK");
        boolean tw = lang.contains("Hant") || lang.contains("TW") || hk;
        String name = face.name.toLowerCase(Locale.ROOT);
        // Name hints are substrings of the lowercased name, so these letters anywhere in a longer
        // word also count.
        boolean nameHk = name.contains("hk") || name.contains(" hc") || name.endsWith("hc");
        boolean nameTw = name.contains("tc") || name.contains("tw");
        boolean nameHant = nameTw || nameHk || name.contains("hant");
        boolean nameHans = name.contains("sc") || name.contains("cn") || name.contains("hans");
        boolean nameJpKr = name.endsWith(" jp") || name.endsWith(" kr")
                || name.endsWith("japanese") || name.endsWith("korean");
        // For Chinese requests the family penalty is 0 when the name marks the requested script,
        // 1000 when it marks neither, 10000 when it marks only the other; other languages get 0.
        int family = lang.startsWith("zh") ? 10000 : 0;
        if (lang.startsWith("zh")) {
            if (tw) {
                if (nameHant) family = 0;
                else if (!nameHans) family = 1000;
            } else if (nameHans) family = 0;
            else if (!nameHant) family = 1000;
        }
        // Example, zh-HK asking 700 upright: a static 400 upright face named "Foo TC" scores 300 +
        // 5000 = 5300 for lacking the HK marker, while a variable 100..900 "Foo HK" face scores 0.
        return Math.abs(face.weightAt(weight) - weight)
                + (face.italic == italic ? 0 : 2000)
                + family
                + (nameJpKr && lang.startsWith("zh") ? 20000 : 0)
                + (tw && nameHant && (hk ? !nameHk : !nameTw) ? 5000 : 0);
    }

    private FontFileInfo() {}
}
