/*
 * Turns a clock font choice and a weight into a Typeface loaded from the module package's
 * clock_fonts assets, and keeps each result. The requested weight is clamped and adjusted per font
 * index before it forms the cache key and picks the variation setting or file, so requests that
 * resolve to the same weight share one Typeface.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

final class ClockTypefaceLoader {
  private final Map<Integer, Typeface> cache = new HashMap<>();
  /**
   * Created from the supplied system context on the first cache miss and reused afterward.
   */
  private Context moduleContext;

  /**
   * Returns null for index zero or out of range; synchronized because the cache and moduleContext
   * are shared across callers.
   */
  synchronized Typeface resolve(
      Context systemContext,
      int fontIndex,
      int weight,
      Typeface nativeTypeface) throws Exception {
    if (fontIndex <= 0 || fontIndex >= ModuleSettings.CLOCK_FONT_NAMES.length) return null;
    // A weight of 0 means "follow the native clock typeface".
    int resolvedWeight = weight == 0
        ? nativeTypeface == null ? 400 : nativeTypeface.getWeight() : weight;
    resolvedWeight = Math.max(100, Math.min(900, resolvedWeight));
    if (fontIndex == 2) resolvedWeight = Math.max(200, Math.min(800, resolvedWeight));
    if (fontIndex == 3) resolvedWeight = Math.max(300, resolvedWeight);
    if (fontIndex == 4) {
      // Lato ships as static files, so snap to the weights that exist.
      resolvedWeight = resolvedWeight >= 600 ? 700 : resolvedWeight >= 500 ? 500 : 400;
    }
    // Resolved weights stay within 100..900, so each key is unique per font and weight, e.g. index
    // 2 with weight 0 and no native typeface resolves to 400 and key 2400.
    int cacheKey = fontIndex * 1000 + resolvedWeight;
    Typeface cached = cache.get(cacheKey);
    if (cached != null) return cached;
    if (moduleContext == null) {
      moduleContext = systemContext.createPackageContext("dev.ralrolio.flymemod", 0);
    }
    String fileName = fontIndex == 4
        ? resolvedWeight >= 600 ? "Lato-Bold.ttf"
            : resolvedWeight >= 500 ? "Lato-Medium.ttf" : "Lato-Regular.ttf"
        : ModuleSettings.CLOCK_FONT_NAMES[fontIndex] + ".ttf";
    Typeface.Builder builder = new Typeface.Builder(
        moduleContext.getAssets(),
        "clock_fonts/" + fileName);
    // Only non-static fonts get a 'wght' axis; index 1 also pins 'opsz' to 32.
    if (fontIndex != 4) {
      String variations = "'wght' " + resolvedWeight + (fontIndex == 1 ? ", 'opsz' 32" : "");
      builder.setFontVariationSettings(variations);
    }
    Typeface typeface = builder.setWeight(resolvedWeight).setItalic(false).build();
    if (typeface == null) throw new IllegalStateException("Cannot load clock font " + fileName);
    cache.put(cacheKey, typeface);
    return typeface;
  }
}
