/*
 * Builds color filters that pull icon colors toward a chosen theme color, using AGSL runtime
 * shaders reached by reflection on android.graphics.RuntimeColorFilter. The constructor fixes
 * three variants of one shader plus a blue-only shader. forMode picks among these by
 * ThemeIconPolicy mode, and forControlAccent builds and caches per-accent filters on demand.
 * Reflection failures reach the caller as ReflectiveOperationException.
 */
package dev.ralrolio.flymemod;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class ThemeIconFilter {
    private final int selectedColor;
    private final ColorFilter inactiveLight = new PorterDuffColorFilter(
            0xFF757575, PorterDuff.Mode.SRC_IN);
    private final ColorFilter inactiveDark = new PorterDuffColorFilter(
            0xFFB0B0B0, PorterDuff.Mode.SRC_IN);
    /**
     * Cache keyed by accent RGB with alpha cleared, only touched inside the synchronized
     * forControlAccent.
     */
    private final Map<Integer, ColorFilter> controlAccents = new HashMap<>();
    final ColorFilter colorParts, whiteCutout, preserveRedParts, blueParts;

    /**
     * Works on unpremultiplied color. Chromatic pixels shift toward themeColor as chroma rises
     * from 0.03 to 0.10 and grays stay put. Near-white, low-chroma pixels lose alpha when
     * cutoutWhite is set, and reddish pixels return untouched when preserveRed is set.
     */
    static final String AGSL = "layout(color) uniform half4 themeColor;\n"
            + "uniform float cutoutWhite;\n"
            + "uniform float preserveRed;\n"
            + "half4 main(half4 c) {\n"
            + "  if (c.a <= 0.0001) return c;\n"
            + "  half3 rgb = c.rgb / c.a;\n"
            + "  half chroma = max(max(rgb.r, rgb.g), rgb.b) - min(min(rgb.r, rgb.g), rgb.b);\n"
            + "  half red = step(max(rgb.g, rgb.b), rgb.r)"
            + " * step(abs(rgb.g - rgb.b), chroma * 0.25 + 0.001)"
            + " * step(0.01, chroma);\n"
            + "  if (preserveRed > 0.5 && red > 0.5) return c;\n"
            + "  half amount = max(half(cutoutWhite), smoothstep(0.03, 0.10, chroma));\n"
            + "  half white = smoothstep(0.90, 0.98, min(min(rgb.r, rgb.g), rgb.b))"
            + " * (1 - smoothstep(0.02, 0.08, chroma));\n"
            + "  half alpha = c.a * (1 - white * half(cutoutWhite));\n"
            + "  return half4(mix(rgb, themeColor.rgb, amount) * alpha, alpha);\n"
            + "}\n";
    /**
     * Recolors only bluish pixels: blue must exceed red by more than 0.08 and green by more than
     * 0.05, green must be at least 0.7 of red, and chroma must be at least 0.04.
     */
    private static final String BLUE_AGSL = "layout(color) uniform half4 themeColor;\n"
            + "half4 main(half4 c) {\n"
            + "  if (c.a <= 0.0001) return c;\n"
            + "  half3 rgb = c.rgb / c.a;\n"
            + "  half chroma = max(max(rgb.r, rgb.g), rgb.b) - min(min(rgb.r, rgb.g), rgb.b);\n"
            + "  if (chroma < 0.04 || rgb.b <= rgb.r + 0.08 || rgb.b <= rgb.g + 0.05"
            + " || rgb.g < rgb.r * 0.7) return c;\n"
            + "  half amount = smoothstep(0.04, 0.10, chroma);\n"
            + "  return half4(mix(rgb, themeColor.rgb, amount) * c.a, c.a);\n"
            + "}\n";

    ThemeIconFilter(int color) throws ReflectiveOperationException {
        selectedColor = color;
        // The class is found by name, so construction throws ClassNotFoundException where the
        // platform lacks it.
        Class<?> c = Class.forName("android.graphics.RuntimeColorFilter");
        Method set = c.getMethod("setColorUniform", String.class, int.class);
        colorParts = create(c, set, color, 0f, 0f);
        whiteCutout = create(c, set, color, 1f, 0f);
        preserveRedParts = create(c, set, color, 0f, 1f);
        Object f = c.getConstructor(String.class).newInstance(BLUE_AGSL);
        set.invoke(f, "themeColor", 0xFF000000 | color);
        blueParts = (ColorFilter) f;
    }

    synchronized ColorFilter forControlAccent(int source)
            throws ReflectiveOperationException {
        int family = ThemeColorPalette.family(source);
        // Sources of family 0 share the single blue filter instead of a cached one.
        if (family == 0) return blueParts;
        // Masking alpha makes 0x802196F3 and 0xFF2196F3 share one entry.
        int key = source & 0x00FFFFFF;
        ColorFilter existing = controlAccents.get(key);
        if (existing != null) return existing;
        // Pixels matching the source accent take the theme color fully; other blue parts are blended
        String shader = BLUE_AGSL
                .replace("half4 main", "layout(color) uniform half4 sourceColor;\nhalf4 main")
                .replace("  if (chroma <",
                        "  half3 delta = abs(rgb - sourceColor.rgb);\n"
                        + "  if (max(max(delta.r, delta.g), delta.b) <= 0.006) "
                        + "return half4(themeColor.rgb * c.a, c.a);\n"
                        + "  if (chroma <");
        // The text anchors being replaced must stay present in BLUE_AGSL. The spliced branch
        // treats a pixel as matching when every channel is within 0.006 of sourceColor.
        Class<?> c = Class.forName("android.graphics.RuntimeColorFilter");
        ColorFilter filter = (ColorFilter) c.getConstructor(String.class).newInstance(shader);
        Method set = c.getMethod("setColorUniform", String.class, int.class);
        set.invoke(filter, "themeColor", selectedColor | 0xFF000000);
        set.invoke(filter, "sourceColor", source | 0xFF000000);
        controlAccents.put(key, filter);
        return filter;
    }

    /**
     * INACTIVE_TAB ignores the theme color and uses a fixed gray chosen by darkMode. NONE,
     * COLOR_PARTS and unknown modes fall back to colorParts.
     */
    ColorFilter forMode(int mode, boolean darkMode) {
        if (mode == ThemeIconPolicy.INACTIVE_TAB) return darkMode ? inactiveDark : inactiveLight;
        return mode == ThemeIconPolicy.WHITE_CUTOUT ? whiteCutout
                : mode == ThemeIconPolicy.PRESERVE_RED ? preserveRedParts : colorParts;
    }

    private static ColorFilter create(Class<?> c, Method set, int color, float white,
            float red) throws ReflectiveOperationException {
        // Each call builds its own shader instance, because uniforms belong to one filter object.
        Object f = c.getConstructor(String.class).newInstance(AGSL);
        set.invoke(f, "themeColor", 0xFF000000 | color);
        c.getMethod("setFloatUniform", String.class, float.class).invoke(f, "cutoutWhite", white);
        c.getMethod("setFloatUniform", String.class, float.class).invoke(f, "preserveRed", red);
        return (ColorFilter) f;
    }
}
