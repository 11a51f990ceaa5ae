/*
 * Parses a font-configuration XML and writes it back out changed, always going through parse and
 * serialize, so output is re-emitted as indented UTF-8. rewrite classifies each family by role,
 * swaps its font entries for entries built from the selected sources, points monospace aliases at
 * monospace, and moves emoji families forward. filesystem repoints font paths that match a hashed
 * file name into a data directory. mountSnapshot runs filesystem and then stamps a version comment
 * before the root element. The role keys used in the selected map are "emoji", "mono", "latin" and
 * "zh".
 */
package dev.ralrolio.flymemod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class FontOverlayXml {
    /**
     * Entity references are not expanded, and every external entity resolves to empty input
     * instead of being loaded, so parsing never reads anything outside the given bytes.
     */
    private static Document parse(byte[] original) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder parser = factory.newDocumentBuilder();
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return parser.parse(new ByteArrayInputStream(original));
    }

    private FontOverlayXml() {}

    public static final class MonospaceNames {
        /**
         * The name is lowercased with Locale.ROOT before the lookup, so "Courier New" matches. A
         * null name returns false.
         */
        public static boolean matches(String name) {
            return name != null && Arrays.asList(new String[] {
                    "monospace", "sans-serif-monospace", "serif-monospace",
                    "monaco", "courier", "courier new"
            }).contains(name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A candidate font file for one role: path is written verbatim as the text of each generated
     * font element, and faces are the candidates appendFonts scores.
     */
    public static final class Source {
        public final String path;
        public final List<FontFileInfo.Face> faces;

        public Source(String path, List<FontFileInfo.Face> faces) {
            this.path = path;
            this.faces = faces;
        }
    }

    /**
     * Roles are tested in a fixed order, so a Zsye language tag wins over the name: a family named
     * "monospace" with lang "und-Zsye" is treated as emoji. Families whose role is absent from
     * selected keep their fonts.
     */
    public static byte[] rewrite(byte[] original, Map<String, List<Source>> selected) throws Exception {
        Document document = parse(original);
        NodeList families = document.getElementsByTagName("family");
        for (int i = 0; i < families.getLength(); i++) {
            Element family = (Element) families.item(i);
            String name = family.getAttribute("name");
            // An unnamed family nested inside another element takes its parent's name for role
            // detection.
            if (name.isEmpty() && family.getParentNode() instanceof Element) {
                name = ((Element) family.getParentNode()).getAttribute("name");
            }
            String language = family.getAttribute("lang");
            String role = null;
            if (Arrays.stream(language.split(",")).anyMatch(lang -> lang.contains("Zsye"))) {
                role = "emoji";
            } else if (MonospaceNames.matches(name)) {
                role = "mono";
            } else if (name.equals("sans-serif") || name.startsWith("sans-serif-")) {
                role = "latin";
            } else if (language.startsWith("zh")) {
                role = "zh";
            }
            List<Element> originals = directFonts(family);
            // A family with no role yet counts as zh when any direct font's text contains "hans"
            // or "hant", in any case.
            if (role == null && originals.stream().anyMatch(fontNode -> {
                String text = fontNode.getTextContent().toLowerCase(Locale.ROOT);
                return text.contains("hans") || text.contains("hant");
            })) {
                role = "zh";
            }
            // A zh family whose fonts are all serif is left untouched, as is any family with no
            // direct fonts.
            if (role == null || !selected.containsKey(role) || originals.isEmpty()
                    || (role.equals("zh") && originals.stream().allMatch(FontOverlayXml::serif))) {
                continue;
            }
            // In zh families, serif fonts stay and end up ahead of the appended ones. Every other
            // direct font is removed.
            for (Element font : originals) {
                if (role.equals("zh") && serif(font)) {
                    continue;
                }
                family.removeChild(font);
            }
            appendFonts(document, family, selected.get(role), language, role.equals("mono"));
            // The family-level supportedAxes attribute is dropped once the fonts are replaced.
            // Variable faces carry their own wght axis elements instead.
            family.removeAttribute("supportedAxes");
        }

        // Monospace-like aliases other than monospace itself are redirected to monospace, but only
        // when a mono source was selected.
        if (selected.containsKey("mono")) {
            NodeList aliases = document.getElementsByTagName("alias");
            for (int i = 0; i < aliases.getLength(); i++) {
                Element alias = (Element) aliases.item(i);
                if (MonospaceNames.matches(alias.getAttribute("name"))
                        && !alias.getAttribute("name").equals("monospace")) {
                    alias.setAttribute("to", "monospace");
                }
            }
        }

        // Move top-level emoji families ahead of the first unnamed fallback family.
        if (!selected.isEmpty()) {
            // families is a live NodeList, so emoji families are collected first and moved
            // afterwards. Moving them inside the loop would shift indices mid-iteration.
            List<Element> emoji = new ArrayList<>();
            Element firstFallback = null;
            for (int i = 0; i < families.getLength(); i++) {
                Element family = (Element) families.item(i);
                // Only direct children of the root element take part. Nested families are neither
                // moved nor used as the anchor.
                if (family.getParentNode() != document.getDocumentElement()) {
                    continue;
                }
                if (family.getAttribute("lang").contains("Zsye")) {
                    // Emoji families marked ignore="true" stay where they are.
                    if (!family.getAttribute("ignore").equals("true")) {
                        emoji.add(family);
                    }
                } else if (firstFallback == null && family.getAttribute("name").isEmpty()) {
                    firstFallback = family;
                }
            }
            // Without an unnamed top-level family nothing is reordered. Otherwise the emoji
            // families keep their document order ahead of that family.
            if (firstFallback != null) {
                for (Element family : emoji) {
                    document.getDocumentElement().insertBefore(family, firstFallback);
                }
            }
        }
        return serialize(document);
    }

    /**
     * Accepted paths are "flymemod/<64 hex>.ttf", optionally prefixed with "../../system/fonts/".
     * The hash is the text between the last slash and ".ttf".
     */
    public static byte[] filesystem(byte[] original) throws Exception {
        Document document = parse(original);
        NodeList fonts = document.getElementsByTagName("font");
        for (int i = 0; i < fonts.getLength(); i++) {
            Element font = (Element) fonts.item(i);
            String path = font.getTextContent().trim();
            if (!path.matches("(?:\\.\\./\\.\\./system/fonts/)?flymemod/[0-9a-f]{64}\\.ttf")) {
                continue;
            }
            String hash = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            // Existing text nodes are emptied rather than removed, so child elements such as axis
            // stay in place. The new path text is inserted as the first child.
            for (Node child = font.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    child.setNodeValue("");
                }
            }
            font.insertBefore(document.createTextNode("../../data/fonts/files/flyme-mod-webview/" + hash + ".font"),
                    font.getFirstChild());
        }
        return serialize(document);
    }

    private static byte[] serialize(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(output));
        return output.toByteArray();
    }

    /**
     * The version must be exactly 64 lowercase hex characters, checked before any parsing. This
     * also keeps it from breaking out of the comment.
     */
    public static byte[] mountSnapshot(byte[] original, String version) throws Exception {
        if (!version.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid font snapshot version");
        }
        // The comment is a sibling placed before the root element, not a node inside it.
        Document document = parse(filesystem(original));
        document.insertBefore(document.createComment(" flyme-mod-fonts:" + version + " "),
                document.getDocumentElement());
        byte[] result = serialize(document);
        // The serialized bytes are parsed once more, so malformed output throws instead of being
        // returned.
        parse(result);
        return result;
    }

    /**
     * Only immediate font children are collected. Fonts inside nested families are ignored.
     */
    private static List<Element> directFonts(Element family) {
        List<Element> fonts = new ArrayList<>();
        for (Node node = family.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals("font")) {
                fonts.add((Element) node);
            }
        }
        return fonts;
    }

    /**
     * A font counts as serif when fallbackFor is "serif" or when its text contains "serif"
     * anywhere, in any case.
     */
    private static boolean serif(Element font) {
        return font.getAttribute("fallbackFor").equals("serif")
                || font.getTextContent().toLowerCase(Locale.ROOT).contains("serif");
    }

    /**
     * Candidate weights are 100 to 900 in steps of 100, plus each face's weight and its rounded
     * variable range bounds. For each style (normal first, then italic) and each weight, the face
     * with the lowest matchScore across all sources wins. On a tie the earlier source is kept. For
     * mono, non-monospace faces are dropped, and a source left with none is skipped. If no source
     * has a usable face, an IOException is thrown.
     */
    private static void appendFonts(Document document, Element family, List<Source> sources, String language,
            boolean mono) throws Exception {
        SortedSet<Integer> weights = new TreeSet<>();
        for (int w = 100; w <= 900; w += 100) {
            weights.add(w);
        }
        for (Source source : sources) {
            for (FontFileInfo.Face face : source.faces) {
                weights.add(face.weight);
                if (face.variable()) {
                    weights.add(Math.round(face.minWeight));
                    weights.add(Math.round(face.maxWeight));
                }
            }
        }
        Set<String> styles = new HashSet<>();
        for (boolean italic : new boolean[] {false, true}) {
            for (int weight : weights) {
                Source bestSource = null;
                FontFileInfo.Face bestFace = null;
                int bestScore = Integer.MAX_VALUE;
                for (Source source : sources) {
                    List<FontFileInfo.Face> faces = new ArrayList<>(source.faces);
                    if (mono) {
                        faces.removeIf(candidate -> !candidate.monospace);
                    }
                    if (faces.isEmpty()) {
                        continue;
                    }
                    FontFileInfo.Face face = FontFileInfo.match(faces, weight, italic, language);
                    int score = FontFileInfo.matchScore(face, weight, italic, language);
                    if (score < bestScore) {
                        bestScore = score;
                        bestFace = face;
                        bestSource = source;
                    }
                }
                if (bestFace == null) {
                    throw new IOException("Selected font has no usable faces");
                }
                int actualWeight = bestFace.weightAt(weight);
                // The key uses the chosen face's own italic flag, not the requested one. With no
                // italic face, an italic 400 request lands on a normal face whose key "400:false"
                // already exists, so no duplicate entry is written.
                if (!styles.add(actualWeight + ":" + bestFace.italic)) {
                    continue;
                }
                Element font = document.createElement("font");
                font.setAttribute("weight", String.valueOf(actualWeight));
                font.setAttribute("style", bestFace.italic ? "italic" : "normal");
                font.setAttribute("index", String.valueOf(bestFace.index));
                font.appendChild(document.createTextNode(bestSource.path));
                // A variable face gets a wght axis whose stylevalue equals the emitted weight
                // attribute.
                if (bestFace.variable()) {
                    Element axis = document.createElement("axis");
                    axis.setAttribute("tag", "wght");
                    axis.setAttribute("stylevalue", String.valueOf(actualWeight));
                    font.appendChild(axis);
                }
                family.appendChild(font);
            }
        }
    }
}
