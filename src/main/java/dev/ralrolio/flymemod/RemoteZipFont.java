/*
 * Fetches one named font file out of a remote ZIP archive. locate requests the archive's last
 * bytes and finds the end-of-central-directory record in them. It then reads the central
 * directory, from that tail or with a second range request, and returns an Entry for the name.
 * download reads that entry's local header and then streams only its compressed bytes into a file.
 * Every request after the first sends the Snapshot taken from the first response as a precondition
 * and checks the returned Content-Range against it, so all pieces must come from one version of
 * the archive. downloadWhole reads the whole archive in a single GET instead, and both paths write
 * through copy, which checks the size and the CRC32.
 */
package dev.ralrolio.flymemod;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RemoteZipFont {
    /**
     * Central-directory values of the chosen file. download compares method and flags with the
     * local header, and every later request must match snapshot.
     */
    public static final class Entry {
        public final String name;
        public final long size;
        public final long compressedSize;
        public final long crc;
        public final long offset;
        private final int method;
        private final int flags;
        private final Snapshot snapshot;

        private Entry(String name, long size, long compressedSize, long crc, long offset, int method, int flags, Snapshot snapshot) {
            this.name = name; this.size = size; this.compressedSize = compressedSize; this.crc = crc;
            this.offset = offset; this.method = method; this.flags = flags; this.snapshot = snapshot;
        }
    }

    public interface Progress { void update(long done, long total); }
    /**
     * Thrown whenever a range request is answered with 200 instead of 206.
     */
    public static final class RangeUnsupported extends IOException {}
    /**
     * 22 bytes for the end-of-central-directory record plus 65535 for the largest possible archive
     * comment, so the record always lies inside a tail of this size.
     */
    private static final int TAIL_BYTES = 65557;
    /**
     * Caps the central directory at 8 MiB, which also keeps the int casts of its size in locate
     * valid.
     */
    private static final int MAX_DIRECTORY = 8 * 1_048_576;
    /**
     * Identity of the archive as first seen. length stays 0 until the first range response fills
     * in length, etag and modified.
     */
    private static final class Snapshot {
        String etag;
        String modified;
        long length;
    }

    /**
     * Only prepares the request; the caller sends it by reading the response code. Identity
     * encoding keeps byte ranges on the raw archive bytes rather than on a compressed transfer.
     */
    private static HttpURLConnection connect(String urlValue, String range, Snapshot snapshot) throws IOException {
        FontOperation.check();
        FontOperation.report(FontOperation.Step.REQUEST, urlValue + (range == null ? "" : "\nRange: " + range));
        URL url = new URL(urlValue);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        FontOperation.track(connection);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Flyme-Mod");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (range != null) connection.setRequestProperty("Range", range);
        if (snapshot != null) {
            // A weak ETag (W/ prefix) cannot satisfy If-Match, which compares strongly, so
            // Last-Modified is used instead.
            if (snapshot.etag != null && !snapshot.etag.startsWith("W/")) connection.setRequestProperty("If-Match", snapshot.etag);
            else if (snapshot.modified != null) connection.setRequestProperty("If-Unmodified-Since", snapshot.modified);
        }
        return connection;
    }

    /**
     * Returns exactly the requested bytes. When snapshot.length is 0 this is the first call: no
     * preconditions are sent, the total, ETag and Last-Modified are recorded, and start and length
     * are recomputed from the total for the suffix request. Example: a total of 100000 gives start
     * 34443 and length 65557, and a total of 5000 gives start 0 and length 5000.
     */
    private static byte[] range(String urlValue, String range, long start, int length, Snapshot snapshot) throws IOException {
        HttpURLConnection connection = connect(urlValue, range, snapshot.length == 0 ? null : snapshot);
        try {
            int code = connection.getResponseCode();
            // A 200 response means Range was ignored and the whole body would follow.
            if (code == HttpURLConnection.HTTP_OK) throw new RangeUnsupported();
            if (code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("ZIP range request failed: " + code);
            String header = connection.getHeaderField("Content-Range");
            if (header == null || !header.matches("bytes [0-9]+-[0-9]+/[0-9]+")) throw new IOException("Invalid ZIP Content-Range");
            // For "bytes 10-19/100", substring(6) gives "10-19/100", which splits on - and / into
            // first, last and total.
            String[] parts = header.substring(6).split("[-/]");
            long first = Long.parseLong(parts[0]), last = Long.parseLong(parts[1]), total = Long.parseLong(parts[2]);
            if (snapshot.length == 0) {
                snapshot.length = total;
                snapshot.etag = connection.getHeaderField("ETag");
                snapshot.modified = connection.getHeaderField("Last-Modified");
                start = Math.max(0, total - TAIL_BYTES);
                length = (int) (total - start);
            }
            // Rejects a different archive length, and any range the server shortened or moved.
            if (total != snapshot.length || first != start || last != start + length - 1L) throw new IOException("ZIP changed or range mismatch");
            byte[] data = new byte[length];
            try (DataInputStream input = new DataInputStream(connection.getInputStream())) {
                input.readFully(data);
                // readFully fails on a short body, and the extra read rejects a longer one.
                if (input.read() != -1) throw new IOException("Oversized ZIP range");
            }
            return data;
        } finally { connection.disconnect(); }
    }

    /**
     * Needs snapshot.length to be set already. Writing the check as start > length - n avoids
     * overflowing start + n. Example: start 100 with length 30 asks for bytes=100-129.
     */
    private static byte[] range(String url, long start, int length, Snapshot snapshot) throws IOException {
        if (start < 0 || length <= 0 || start > snapshot.length - length) throw new IOException("Invalid ZIP range");
        return range(url, "bytes=" + start + "-" + (start + length - 1L), start, length, snapshot);
    }
    /**
     * Little-endian, as ZIP headers are. A bad offset raises IOException rather than an index
     * exception.
     */
    private static int u16(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset > data.length - 2) throw new IOException("Truncated ZIP metadata");
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }
    /**
     * Unsigned 32-bit value held in a long, so 0xffffffff stays positive.
     */
    private static long u32(byte[] data, int offset) throws IOException { return u16(data, offset) | ((long) u16(data, offset + 2) << 16); }

    public static Entry locate(String url, String fontName) throws IOException {
        Snapshot snapshot = new Snapshot();
        // bytes=-65557 asks for the last 65557 bytes. The start and length passed as 0 are
        // overwritten inside range once the total is known.
        byte[] tail = range(url, "bytes=-" + TAIL_BYTES, 0, 0, snapshot);
        FontOperation.report(FontOperation.Step.PARSE_ZIP_DIRECTORY, fontName);
        int eocd = -1;
        // Scans backwards for the end-of-central-directory signature. A candidate is accepted only
        // if its comment length (offset 20) makes it end exactly at the tail's end, which rejects
        // the same bytes appearing inside the comment.
        for (int i = tail.length - 22; i >= 0; --i)
            if (u32(tail, i) == 0x06054b50L && i + 22 + u16(tail, i + 20) == tail.length) { eocd = i; break; }
        if (eocd < 0) throw new IOException("ZIP directory missing");
        // Disk numbers must be 0 and this disk's entry count must equal the total count.
        if (u16(tail, eocd + 4) != 0 || u16(tail, eocd + 6) != 0 || u16(tail, eocd + 8) != u16(tail, eocd + 10))
            throw new IOException("Split ZIP unsupported");
        long size = u32(tail, eocd + 12), offset = u32(tail, eocd + 16);
        // These all-ones values mark fields that are stored in a ZIP64 record.
        if (size == 0xffff_ffffL || offset == 0xffff_ffffL || u16(tail, eocd + 10) == 0xffff)
            throw new IOException("ZIP64 unsupported");
        // snapshot.length - tail.length + eocd is the record's absolute position, and the
        // directory must end at or before it.
        if (size <= 0 || size > MAX_DIRECTORY || offset + size > snapshot.length - tail.length + eocd)
            throw new IOException("Invalid ZIP directory size");
        byte[] directory;
        long tailStart = snapshot.length - tail.length;
        // Example: an archive of 100000 bytes has its tail start at 34443, so a directory at
        // offset 90000 is copied from tail index 55557 without another request.
        if (offset >= tailStart) {
            int start = (int) (offset - tailStart);
            directory = Arrays.copyOfRange(tail, start, start + (int) size);
        } else directory = range(url, offset, (int) size, snapshot);
        FontOperation.report(FontOperation.Step.LOCATE_ZIP_ENTRY, fontName);
        int cursor = 0;
        // Each header is 46 fixed bytes; next skips the name, the extra field and the comment
        // (length at offset 32).
        while (cursor < directory.length) {
            if (u32(directory, cursor) != 0x02014b50L) throw new IOException("Invalid ZIP directory entry");
            int nameLength = u16(directory, cursor + 28), extraLength = u16(directory, cursor + 30), next = cursor + 46 + nameLength + extraLength + u16(directory, cursor + 32);
            if (next > directory.length) throw new IOException("Truncated ZIP entry");
            // Names are compared as exact UTF-8 strings, and the first match wins.
            if (new String(directory, cursor + 46, nameLength, StandardCharsets.UTF_8).equals(fontName)) {
                long uncompressedSize = u32(directory, cursor + 24), compressedSize = u32(directory, cursor + 20);
                int flags = u16(directory, cursor + 8), method = u16(directory, cursor + 10); long localOffset = u32(directory, cursor + 42);
                // Rejects encrypted entries (flag bit 0), methods other than stored and deflate,
                // sizes of zero or over 256 MiB (257 MiB compressed), and a ZIP64 offset.
                if ((flags & 1) != 0 || (method != ZipEntry.STORED && method != ZipEntry.DEFLATED) || uncompressedSize <= 0 || uncompressedSize > 256L * 1024 * 1024 || compressedSize <= 0 || compressedSize > 257L * 1024 * 1024 || localOffset == 0xffff_ffffL)
                    throw new IOException("Unsupported ZIP font entry");
                return new Entry(fontName, uncompressedSize, compressedSize, u32(directory, cursor + 16), localOffset, method, flags, snapshot);
            }
            cursor = next;
        }
        throw new IOException("Emoji font missing from archive: " + fontName);
    }

    /**
     * Needs an Entry from locate. The local extra field can differ in length from the central one,
     * so the 30-byte local header is read to find where the data starts. The name is fetched
     * separately to confirm the entry. Only compressedSize bytes are then requested.
     */
    public static void download(String url, Entry entry, File destination, Progress progress) throws IOException {
        byte[] local = range(url, entry.offset, 30, entry.snapshot);
        FontOperation.report(FontOperation.Step.PARSE_ZIP_HEADER, entry.name);
        // The local header's signature, flags and method must agree with the central directory.
        if (u32(local, 0) != 0x04034b50L || u16(local, 6) != entry.flags || u16(local, 8) != entry.method) throw new IOException("ZIP local header mismatch");
        int nameLength = u16(local, 26), extraLength = u16(local, 28);
        byte[] name = range(url, entry.offset + 30L, nameLength, entry.snapshot);
        FontOperation.report(FontOperation.Step.PARSE_ZIP_HEADER, entry.name);
        if (!new String(name, StandardCharsets.UTF_8).equals(entry.name)) throw new IOException("ZIP font name mismatch");
        // Example: offset 1000, name 20, extra 28 and compressed size 5000 give start 1078 and end
        // 6077.
        long start = entry.offset + 30L + nameLength + extraLength, end = start + entry.compressedSize - 1L;
        if (start < 0 || end >= entry.snapshot.length) throw new IOException("Invalid compressed font range");
        HttpURLConnection connection = connect(url, "bytes=" + start + "-" + end, entry.snapshot);
        // ZIP stores deflate data without a zlib wrapper, hence the nowrap Inflater. Stored
        // entries are read from the raw stream unchanged.
        Inflater inflater = entry.method == ZipEntry.DEFLATED ? new Inflater(true) : null;
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) throw new RangeUnsupported();
            // The exact Content-Range string, including the total, must match, or the archive
            // changed since locate.
            if (code != HttpURLConnection.HTTP_PARTIAL || !("bytes " + start + "-" + end + "/" + entry.snapshot.length).equals(connection.getHeaderField("Content-Range")))
                throw new IOException("ZIP changed during download");
            FontOperation.report(FontOperation.Step.DECOMPRESS, entry.name);
            try (InputStream raw = connection.getInputStream();
                 InputStream input = inflater == null ? raw : new InflaterInputStream(raw, inflater, 65536)) {
                copy(input, destination, entry.size, entry.crc, progress);
            }
        } finally {
            // InflaterInputStream does not end an Inflater it was given, so its native memory is
            // released here.
            if (inflater != null) inflater.end();
            connection.disconnect();
        }
    }

    /**
     * Sends one plain GET with no Range or preconditions and reads entries in order until the name
     * matches. Returns the entry's size and CRC as reported by ZipInputStream.
     */
    public static long[] downloadWhole(String url, String fontName, File destination, Progress progress) throws IOException {
        HttpURLConnection connection = connect(url, null, null);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("ZIP download failed: " + connection.getResponseCode());
            FontOperation.report(FontOperation.Step.LOCATE_ZIP_ENTRY, fontName);
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(connection.getInputStream()))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    FontOperation.check();
                    if (!entry.getName().equals(fontName)) continue;
                    FontOperation.report(FontOperation.Step.DECOMPRESS, fontName);
                    copy(zip, destination, entry.getSize(), entry.getCrc(), progress);
                    if (entry.getSize() != destination.length()) throw new IOException("ZIP font size mismatch");
                    return new long[]{entry.getSize(), entry.getCrc()};
                }
            }
            throw new IOException("Emoji font missing from archive: " + fontName);
        } finally { connection.disconnect(); }
    }

    /**
     * Copies in 64 KiB chunks, updating the CRC32 and the file together. Over 256 MiB, or more
     * than a non-negative size, aborts at once. A negative size or crc skips that check, and
     * progress then reports a total of 0.
     */
    private static void copy(InputStream input, File destination, long size, long crc, Progress progress) throws IOException {
        CRC32 checksum = new CRC32(); long copied = 0, lastUpdate = 0; if (progress != null) progress.update(0, Math.max(0, size));
        try (FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) {
                FontOperation.check(); copied += read;
                if (copied > 256L * 1024 * 1024 || (size >= 0 && copied > size)) throw new IOException("Font too large");
                checksum.update(buffer, 0, read); output.write(buffer, 0, read);
                long now = System.nanoTime();
                // Progress is reported at most once per 100 ms (100000000 ns), plus when the
                // copied count reaches size.
                if (progress != null && (now - lastUpdate >= 100_000_000 || copied == size)) { progress.update(copied, Math.max(0, size)); lastUpdate = now; }
            }
            // Forces the bytes to storage before the file is verified.
            output.getFD().sync();
        }
        FontOperation.report(FontOperation.Step.VERIFY_FONT, "CRC32");
        if ((size >= 0 && copied != size) || (crc >= 0 && checksum.getValue() != crc)) throw new IOException("Emoji font integrity check failed");
        if (progress != null) progress.update(copied, copied);
    }

    private RemoteZipFont() {}
}
