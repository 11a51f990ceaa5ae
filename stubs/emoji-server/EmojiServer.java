/*
 * Stand-in for the emoji font download hosts (which cannot be reached here): a small HTTP file
 * server on this machine that serves a colour emoji font from a Debian package (fonts-noto-color-emoji)
 * whole at /<name>.ttf, and inside a ZIP archive (entry NotoColorEmoji.ttf) at /<name>.zip, with
 * byte ranges (206 + Content-Range), a strong ETag and If-Match, as EmojiFontStore and
 * RemoteZipFont use them.
 *
 *   java stubs/emoji-server/EmojiServer.java            serve until stopped
 *   java stubs/emoji-server/EmojiServer.java --catalog  print the emoji_fonts/catalog.json for
 *                                                       this host and port, with the real sha256
 *                                                       and size of each served file
 * Settings (environment): EMOJI_SERVER_HOST (default localhost), EMOJI_SERVER_PORT (default 18765),
 * EMOJI_SERVER_FONT (default /usr/share/fonts/truetype/noto/NotoColorEmoji.ttf).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EmojiServer {
    static final String ENTRY = "NotoColorEmoji.ttf";
    /** Catalogue ids are the emoji choices of the font page: 1..4 download, 7 is the default. */
    static final String[][] CHOICES = {{"1", "Apple", "apple.ttf"}, {"2", "Twitter", "twitter.ttf"},
        {"3", "Samsung", "samsung.ttf"}, {"4", "JoyPixels", "joypixels.zip"}, {"7", "Noto 3D", "noto-3d.ttf"}};

    public static void main(String[] args) throws Exception {
        String host = System.getenv().getOrDefault("EMOJI_SERVER_HOST", "localhost");
        int port = Integer.parseInt(System.getenv().getOrDefault("EMOJI_SERVER_PORT", "18765"));
        byte[] font = Files.readAllBytes(Path.of(System.getenv().getOrDefault("EMOJI_SERVER_FONT",
            "/usr/share/fonts/truetype/noto/NotoColorEmoji.ttf")));
        byte[] zip = zip(font);
        if (args.length > 0 && args[0].equals("--catalog")) {
            StringBuilder out = new StringBuilder("[\n");
            for (String[] c : CHOICES) {
                byte[] served = c[2].endsWith(".zip") ? zip : font;
                out.append(String.format("  {\"id\": %s, \"name\": \"%s\", \"url\": \"http://%s:%d/%s\", \"sha256\": \"%s\", \"size\": %d%s}%s%n",
                    c[0], c[1], host, port, c[2], sha256(served), served.length,
                    c[2].endsWith(".zip") ? ", \"zipEntry\": \"" + ENTRY + "\"" : "", c == CHOICES[CHOICES.length - 1] ? "" : ","));
            }
            System.out.print(out.append("]\n"));
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.endsWith(".ttf") ? font : path.endsWith(".zip") ? zip : null;
                if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
                serve(exchange, body);
            }
        });
        server.start();
        System.out.println("emoji server on http://" + host + ":" + port + "/");
    }

    static void serve(HttpExchange exchange, byte[] body) throws java.io.IOException {
        String etag = "\"" + sha256(body).substring(0, 16) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals(etag)) { exchange.sendResponseHeaders(412, -1); return; }
        long start = 0, end = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) start = Math.max(0, body.length - Long.parseLong(m.group(2)));
            else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body, (int) start, (int) (end - start + 1)); }
    }

    static byte[] zip(byte[] font) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(ENTRY);
            entry.setTime(315532800000L + 86_400_000L); // fixed, so the archive's bytes are the same every run
            zip.putNextEntry(entry);
            zip.write(font);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
