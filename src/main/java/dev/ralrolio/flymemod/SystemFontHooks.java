/*
 * Replaces Android system font families in the hooked process with families chosen in the
 * "system_fonts" remote preferences, covering CJK, emoji, sans-serif and monospace. Two
 * SystemFonts methods are intercepted. createFontFamily swaps CJK and emoji families and records
 * the emoji families. buildSystemFallback swaps the primary sans-serif and monospace families,
 * then moves the recorded emoji families forward in each fallback chain. `family` builds a
 * FontFamily from one or more font files. It gets those files from `materialize`, which copies
 * each source into a content-hashed file under the system font directory; a `listFiles` hook hides
 * that cache from listings. Built families, published files and already-logged failures are kept
 * in static maps shared by all the hooks.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.ArrayMap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SystemFontHooks {
    public static final String PREFS = "system_fonts";
    public static final String ZH = "system_font_zh";
    public static final String LATIN = "system_font_latin";
    public static final String MONO = "system_font_mono";
    public static final String EMOJI = "system_font_emoji";
    /**
     * A value of 7 for the emoji choice means keeping the system emoji: `family` returns null for
     * it, and `isActive` counts only larger emoji values as a change.
     */
    public static final int DEFAULT_EMOJI = 7;
    public static final int CUSTOM_EMOJI = 8;

    private static final String FONT_ROOT = "/data/fonts/files";
    private static final String CACHE_NAME = "flyme-mod";

    /**
     * Built families, keyed by source names, locale, variant and fallback flag, so each distinct
     * request is built only once.
     */
    private static final Map<String, FontFamily> families = new HashMap<>();
    /**
     * Published font files, keyed by source name plus the emoji-priority flag, because the same
     * source yields different bytes depending on that flag.
     */
    private static final Map<String, File> files = new HashMap<>();
    /**
     * Preference keys whose load failure has already been logged, so repeated failures do not
     * flood the log.
     */
    private static final Set<String> errors = new HashSet<>();
    /**
     * Identity-based, so emoji families are recognised by object identity rather than by
     * FontFamily equality.
     */
    private static final Set<FontFamily> emojiFamilies = Collections.newSetFromMap(new IdentityHashMap<>());
    // Guards against re-entering the hooks while a replacement family is being built.
    private static final ThreadLocal<Boolean> replacing = ThreadLocal.withInitial(() -> false);

    private static XposedInit module;
    private static SharedPreferences prefs;
    /**
     * The non-public FontFamily.Builder.build overload that takes a locale, a variant and flags.
     * It is resolved and made accessible once in `hook`.
     */
    private static Method familyBuild;

    /**
     * Monospace defaults to -1 (off), emoji to 7 (the system emoji), and every other key to 0.
     */
    public static int defaultChoice(String key) {
        return MONO.equals(key) ? -1 : EMOJI.equals(key) ? DEFAULT_EMOJI : 0;
    }

    /**
     * True when any preference differs from its default, including a non-empty "native_manifest"
     * string.
     */
    public static boolean isActive(SharedPreferences source) {
        return source.getInt(ZH, 0) == 2
                || source.getInt(LATIN, 0) != 0
                || source.getInt(EMOJI, DEFAULT_EMOJI) > DEFAULT_EMOJI
                || source.getInt(MONO, -1) >= 0
                || !source.getString("native_manifest", "").isEmpty();
    }

    public static void hook(XposedInit module, ClassLoader classLoader) {
        SystemFontHooks.module = module;
        // The android.graphics.fonts Font and FontFamily builders exist only from API 29, so older
        // releases are left untouched.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        // Any failure while resolving or hooking is caught and logged, leaving the process with
        // whatever hooks were installed before it.
        try {
            prefs = module.getRemotePreferences(PREFS);
            Class<?> system = Class.forName("android.graphics.fonts.SystemFonts", false, classLoader);
            Method create = system.getDeclaredMethod("createFontFamily", List.class, String.class, int.class,
                    int.class, boolean.class, Map.class);
            Method fallback = system.getDeclaredMethod("buildSystemFallback",
                    Class.forName("android.text.FontConfig", false, classLoader), ArrayMap.class);
            familyBuild = android.graphics.fonts.FontFamily.Builder.class.getDeclaredMethod("build",
                    String.class, int.class, boolean.class, boolean.class, int.class);
            familyBuild.setAccessible(true);
            // Hide the module's cache directories from the system font directory listing.
            module.hook(File.class.getDeclaredMethod("listFiles")).intercept(chain -> {
                Object result = chain.proceed();
                // Only a listing of exactly /data/fonts/files is filtered; other directories and
                // null results pass through unchanged.
                if (FONT_ROOT.equals(((File) chain.getThisObject()).getAbsolutePath()) && result instanceof File[]) {
                    File[] files = (File[]) result;
                    return Arrays.stream(files).filter(file ->
                            !CACHE_NAME.equals(file.getName())
                                    && !"flyme-mod-webview".equals(file.getName()))
                            .toArray(File[]::new);
                }
                return result;
            });
            module.hook(create).intercept(chain -> {
                // Building a replacement can call back into SystemFonts on this thread, so nested
                // calls skip the substitution logic.
                if (replacing.get()) {
                    return chain.proceed();
                }
                replacing.set(true);
                try {
                    // The system family is always built first, so it can be inspected and returned
                    // whenever no replacement applies.
                    Object input = chain.proceed();
                    if (!(input instanceof FontFamily)) {
                        return input;
                    }
                    FontFamily source = (FontFamily) input;
                    String locale = (String) chain.getArg(1);
                    // A family counts as emoji when its locale list contains the Zsye script. It
                    // counts as CJK when any comma-separated locale starts with "zh", or any font
                    // file name contains "hans" or "hant".
                    boolean emoji = locale.contains("Zsye");
                    boolean cjk = java.util.Arrays.stream(locale.split(","))
                            .anyMatch(item -> item.startsWith("zh"));
                    boolean serif = false;
                    for (int i = 0; i < source.getSize(); i++) {
                        File file = source.getFont(i).getFile();
                        if (file != null) {
                            String name = file.getName().toLowerCase(Locale.ROOT);
                            cjk |= name.contains("hans") || name.contains("hant");
                            serif |= name.contains("serif");
                        }
                    }
                    // Non-emoji families are replaced only when they are CJK and not serif, so CJK
                    // serif families keep their system fonts.
                    if (!emoji && (!cjk || serif)) {
                        return input;
                    }
                    // The variant and fallback arguments of the original call are passed through,
                    // so the replacement is cached per variant.
                    FontFamily replacement = family(emoji ? EMOJI : ZH, locale,
                            (Integer) chain.getArg(2), (Boolean) chain.getArg(4));
                    if (emoji) {
                        // The emoji family actually returned, custom or original, is recorded so
                        // the fallback hook can find it.
                        emojiFamilies.add(replacement != null ? replacement : source);
                    }
                    return replacement != null ? replacement : input;
                } finally {
                    replacing.set(false);
                }
            });
            module.hook(fallback).intercept(chain -> {
                if (replacing.get()) {
                    return chain.proceed();
                }
                // The system creates each family of the chains inside this call, so the create hook
                // must still substitute and record them: the guard is set only afterwards.
                @SuppressWarnings("unchecked")
                Map<String, FontFamily[]> input = (Map<String, FontFamily[]>) chain.proceed();
                replacing.set(true);
                try {
                    // The output keeps the input's map type when it is an ArrayMap and otherwise
                    // copies it into a LinkedHashMap. Reading from `input` while writing to
                    // `output` avoids changing the map being iterated.
                    Map<String, FontFamily[]> output = input instanceof ArrayMap
                            ? new ArrayMap<>() : new LinkedHashMap<>(input);
                    if (input instanceof ArrayMap) {
                        output.putAll(input);
                    }
                    for (Map.Entry<String, FontFamily[]> entry : input.entrySet()) {
                        String name = entry.getKey();
                        boolean mono = FontOverlayXml.MonospaceNames.matches(name);
                        boolean sans = name.equals("sans-serif") || name.startsWith("sans-serif-");
                        if ((!mono && !sans) || entry.getValue().length == 0) {
                            continue;
                        }
                        String key = mono ? MONO : LATIN;
                        // An empty locale, variant 0 and fallback true are used, so every
                        // sans-serif name shares one cached family, and so does every monospace
                        // name.
                        FontFamily family = family(key, "", 0, true);
                        if (family != null) {
                            // The array is cloned so the system's own array is left as it was, and
                            // only the primary family is replaced.
                            FontFamily[] values = entry.getValue().clone();
                            values[0] = family;
                            output.put(name, values);
                        }
                    }
                    // This check differs from `isActive`: any positive emoji value counts here, so
                    // the default 7 alone makes it true.
                    boolean active = prefs.getInt(ZH, 0) == 2
                            || prefs.getInt(LATIN, 0) > 0
                            || prefs.getInt(MONO, -1) >= 0
                            || prefs.getInt(EMOJI, 0) > 0;
                    if (active) {
                        // Move emoji families directly after the primary family in each fallback chain.
                        for (Map.Entry<String, FontFamily[]> entry : output.entrySet()) {
                            FontFamily[] old = entry.getValue();
                            // For example, [A, B, E, C] with E recorded as emoji becomes [A, E, B,
                            // C]. Repeated emoji entries are kept once, while other entries keep
                            // their order and any repeats.
                            if (old.length < 2) {
                                continue;
                            }
                            List<FontFamily> ordered = new ArrayList<>();
                            ordered.add(old[0]);
                            for (int index = 1; index < old.length; index++) {
                                if (emojiFamilies.contains(old[index]) && !ordered.contains(old[index])) {
                                    ordered.add(old[index]);
                                }
                            }
                            for (int index = 1; index < old.length; index++) {
                                if (!emojiFamilies.contains(old[index])) {
                                    ordered.add(old[index]);
                                }
                            }
                            entry.setValue(ordered.toArray(new FontFamily[0]));
                        }
                    }
                    return output;
                } finally {
                    replacing.set(false);
                }
            });
            module.deoptimize(create);
            module.deoptimize(fallback);
            module.log(Log.INFO, "FlymeMod", "System font hooks installed", null);
        } catch (Throwable error) {
            module.log(Log.ERROR, "FlymeMod", "Cannot install system fonts", error);
        }
    }

    /**
     * Returns null whenever the system font should stay, and after any failure. Synchronization
     * serializes access to the static caches, since font hooks can run on several threads.
     */
    private static synchronized FontFamily family(String key, String locale, int variant, boolean fontFamilyFallback) {
        try {
            int selection = prefs.getInt(key, defaultChoice(key));
            // Monospace is off at negative values; every other key is off at 0.
            if ((key.equals(MONO) && selection < 0) || (!key.equals(MONO) && selection == 0)) {
                return null;
            }
            // Choice index that selects a user-supplied font for this slot.
            int custom;
            if (key.equals(ZH)) {
                custom = 2;
            } else if (key.equals(LATIN)) {
                custom = 3;
            } else {
                custom = 4;
            }
            // Only the user-supplied choice (2) is supported for CJK, so any other nonzero value
            // keeps the system font.
            if (key.equals(ZH) && selection != 2) {
                return null;
            }
            if (key.equals(EMOJI) && selection == DEFAULT_EMOJI) {
                return null;
            }
            String[] names;
            // Emoji always comes from a user-supplied file. Other keys use one only at their
            // custom index. The file path is read from the preference named key plus "_file".
            if (key.equals(EMOJI) || selection == custom) {
                String remote = prefs.getString(key + "_file", "");
                if (remote.isEmpty()) {
                    return null;
                }
                names = new String[] {"remote:" + remote};
            } else if (key.equals(LATIN) && (selection == 1 || selection == 2)) {
                // Latin choice 1 picks the bundled Inter asset and choice 2 the bundled Manrope
                // asset.
                names = new String[] {"clock_fonts/" + (selection == 1 ? "Inter" : "Manrope") + ".ttf"};
            } else if (key.equals(MONO) && selection >= 0 && selection <= 3) {
                // Monospace choices 0 to 3 index this array. Choice 2 loads only its regular file.
                // The others also load an italic file; for example, choice 1 loads
                // JetBrainsMono.ttf and JetBrainsMono-Italic.ttf.
                String name = new String[] {"MapleMono", "JetBrainsMono", "FiraCode", "CascadiaCode"}[selection];
                names = selection == 2
                        ? new String[] {"system_fonts/" + name + ".ttf"}
                        : new String[] {"system_fonts/" + name + ".ttf", "system_fonts/" + name + "-Italic.ttf"};
            } else {
                return null;
            }
            String cacheKey = Arrays.toString(names) + locale + variant + fontFamilyFallback;
            FontFamily cached = families.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            List<File> sources = new ArrayList<>();
            List<List<FontFileInfo.Face>> inventories = new ArrayList<>();
            for (String name : names) {
                // The second argument is true for every key except emoji, so EmojiFontPriority
                // rewrites all non-emoji sources before publishing.
                File file = materialize(name, !key.equals(EMOJI));
                List<FontFileInfo.Face> faces = FontFileInfo.read(file);
                if (key.equals(MONO)) {
                    faces.removeIf(face -> !face.monospace);
                }
                if (key.equals(EMOJI)) {
                    faces.removeIf(face -> !face.color);
                }
                if (faces.isEmpty()) {
                    throw new IOException(key.equals(EMOJI)
                            ? "No color face in selected emoji font"
                            : "No monospace face in selected font");
                }
                sources.add(file);
                inventories.add(faces);
            }
            android.graphics.fonts.FontFamily.Builder builder = null;
            Set<String> used = new HashSet<>();
            // The requested weights are 100 to 900 in steps of 100, plus each face's own weight
            // and, for variable faces, both ends of its weight range.
            SortedSet<Integer> requested = new TreeSet<>();
            for (int weight = 100; weight <= 900; weight += 100) {
                requested.add(weight);
            }
            for (List<FontFileInfo.Face> inventory : inventories) {
                for (FontFileInfo.Face face : inventory) {
                    requested.add(face.weight);
                    if (face.variable()) {
                        requested.add(Math.round(face.minWeight));
                        requested.add(Math.round(face.maxWeight));
                    }
                }
            }
            // Pick the best-matching face across all files for every weight and slant.
            for (boolean italic : new boolean[] {false, true}) {
                for (int weight : requested) {
                    FontFileInfo.Face best = null;
                    File bestFile = null;
                    int bestScore = Integer.MAX_VALUE;
                    // For each file, its best face for this weight, slant and locale is found, and
                    // the lowest score across files wins. On a tie the earlier file is kept.
                    for (int fileIndex = 0; fileIndex < inventories.size(); fileIndex++) {
                        FontFileInfo.Face face = FontFileInfo.match(inventories.get(fileIndex),
                                weight, italic, locale);
                        int score = FontFileInfo.matchScore(face, weight, italic, locale);
                        if (score < bestScore) {
                            best = face;
                            bestFile = sources.get(fileIndex);
                            bestScore = score;
                        }
                    }
                    int actualWeight = best.weightAt(weight);
                    int slant = best.italic ? 1 : 0;
                    // Several requests can resolve to the same weight and slant. For example, a
                    // static 400 regular face chosen for every weight from 100 to 900 adds just
                    // one font, and italic requests that land on an upright face are dropped.
                    if (!used.add(actualWeight + ":" + slant)) {
                        continue;
                    }
                    android.graphics.fonts.Font.Builder font = new android.graphics.fonts.Font.Builder(bestFile)
                            .setTtcIndex(best.index).setWeight(actualWeight).setSlant(slant);
                    if (best.variable()) {
                        // A variable face is pinned to the resolved weight through its 'wght'
                        // axis.
                        font.setFontVariationSettings("'wght' " + actualWeight);
                    }
                    android.graphics.fonts.Font built = font.build();
                    if (builder == null) {
                        builder = new android.graphics.fonts.FontFamily.Builder(built);
                    } else {
                        builder.addFont(built);
                    }
                }
            }
            // The hidden build overload applies the locale and variant. Its third and fifth
            // arguments are fixed at false and 0, and the fourth is the fallback flag.
            FontFamily family = (FontFamily) familyBuild.invoke(builder, locale, variant, false, fontFamilyFallback,
                    0);
            families.put(cacheKey, family);
            return family;
        } catch (Throwable error) {
            if (errors.add(key)) {
                module.log(Log.ERROR, "FlymeMod", "System font load failed: " + key, error);
            }
            return null;
        }
    }

    // Copies the font into the system font directory under a content-hash name and returns that file.
    private static File materialize(String name, boolean emojiPriority) throws Exception {
        // A "system:" source is used in place, without copying or caching.
        if (name.startsWith("system:")) {
            return new File(name.substring(7));
        }
        String cacheKey = name + ":" + emojiPriority;
        File cached = files.get(cacheKey);
        // A cached entry is reused only while its file still exists; otherwise the font is
        // published again.
        if (cached != null && cached.isFile()) {
            return cached;
        }
        File root = new File(FONT_ROOT);
        if (!root.isDirectory()) {
            throw new IOException("System font directory unavailable");
        }
        File directory = new File(root, CACHE_NAME);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create font cache");
        }
        // The directory is made 0755 and the published file 0644, so processes other than the one
        // writing them can read the cache.
        Os.chmod(directory.getAbsolutePath(), 0755);
        File staged = File.createTempFile("import-", ".font", directory);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = open(name)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Reading stops with an error once more than 256 MiB has arrived.
                    if (total > 256L * 1024L * 1024L) {
                        throw new IOException("Font too large");
                    }
                    data.write(buffer, 0, read);
                }
                byte[] content = data.toByteArray();
                if (emojiPriority) {
                    content = EmojiFontPriority.apply(content);
                }
                // The digest covers the bytes actually written, after any emoji-priority rewrite,
                // and the data is synced to disk before it is parsed.
                try (FileOutputStream output = new FileOutputStream(staged)) {
                    output.write(content);
                    digest.update(content);
                    output.getFD().sync();
                }
            }
            // The staged copy is parsed before publishing, so a file FontFileInfo cannot read
            // throws here and is never published.
            FontFileInfo.read(staged);
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            File published = new File(directory, builder + ".font");
            Os.chmod(staged.getAbsolutePath(), 0644);
            // Content-hash naming makes an existing file with this name identical content, so it
            // is reused without renaming. The `finally` block then deletes the staged copy in
            // either case.
            if (!published.isFile() && !staged.renameTo(published)) {
                throw new IOException("Cannot publish font cache");
            }
            files.put(cacheKey, published);
            return published;
        } finally {
            staged.delete();
        }
    }

    /**
     * A "system:" source opens a file path, and a "remote:" source opens a remote file through the
     * module. Any other name is read from assets/ inside the module's own archive.
     */
    private static InputStream open(String name) throws IOException {
        if (name.startsWith("system:")) {
            return new FileInputStream(name.substring(7));
        }
        if (name.startsWith("remote:")) {
            return new ParcelFileDescriptor.AutoCloseInputStream(
                    module.openRemoteFile(name.substring(7)));
        }
        ZipFile zip = new ZipFile(module.getModuleApplicationInfo().sourceDir);
        try {
            ZipEntry entry = zip.getEntry("assets/" + name);
            if (entry == null) {
                throw new FileNotFoundException(name);
            }
            // Closing the stream also closes the module archive.
            return new java.io.FilterInputStream(zip.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zip.close();
                    }
                }
            };
        } catch (Throwable error) {
            // If looking up or opening the entry fails, the archive is closed here, because no
            // stream exists yet to close it.
            zip.close();
            throw error;
        }
    }

    private SystemFontHooks() {
    }
}
