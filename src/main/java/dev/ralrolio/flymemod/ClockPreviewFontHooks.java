/*
 * Makes text inside the editor clock view, and perspective digit clock views, use the font, weight
 * and letter spacing chosen in the shared preferences, by hooking text view typeface, letter
 * spacing, font variation and measure calls. Each hook records what the app asked for in weak maps
 * keyed by view, then hands the platform a replacement, and measure passes re-apply the current
 * choice so preference changes take effect. The thread-local applying flag marks setter calls made
 * by this class, so hooks pass those through instead of recording them as app requests. A
 * preference listener posts a relayout of every tracked view, which drives the measure hooks
 * again.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClockPreviewFontHooks {
    private static final String CLOCK = "com.flyme.systemuieditor.widget.view.clockview.EditorClockTextView";
    private static final String PERSPECTIVE = "com.flyme.systemui.plugins.clocks.core.ui.view.PerspectiveDigitClockView";
    // Extracts the weight axis value from a font variation settings string.
    private static final Pattern WEIGHT = Pattern.compile("'?wght'?\\s+([0-9]+(?:\\.[0-9]+)?)");
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    private final ClockTypefaceLoader fonts = new ClockTypefaceLoader();
    /**
     * Holds the typeface the app last requested for each view, kept only while a replacement is
     * shown, so it can be put back when no font is selected.
     */
    private final Map<TextView, Typeface> originals = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the app's last font variation string per clock view, used to derive a weight when none
     * is chosen and set again after the original typeface is restored.
     */
    private final Map<TextView, String> variations = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the letter spacing a perspective view had before the selected spacing replaced it,
     * restored when spacing is turned off.
     */
    private final Map<TextView, Float> spacings = new WeakHashMap<>();
    /**
     * Holds each split child's start margin before extra spacing was added to it.
     */
    private final Map<View, Integer> margins = new WeakHashMap<>();
    /**
     * Holds every view this class has touched, so a preference change can relayout all of them.
     */
    private final Set<TextView> views = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final Class<?> clock;
    private final Class<?> perspective;
    private final ThreadLocal<Boolean> applying = ThreadLocal.withInitial(() -> false);
    /**
     * Set after the first load failure, after which replacement always returns null and the app's
     * own fonts stay in place.
     */
    private boolean failed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A null key is also handled, so clearing the preferences refreshes the views too; the
     * relayout is posted to the main looper because views are touched there, and requestLayout
     * leads back into the onMeasure hooks that re-apply the choice.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (preferences, key) -> {
        if (key == null || "lock_clock_font".equals(key) || "clock_font_weight".equals(key)
                || "lock_clock_spacing_enabled".equals(key) || "lock_clock_spacing".equals(key))
            handler.post(() -> {
                // Iterating a synchronized set requires holding its lock, or a concurrent add
                // could break the loop.
                synchronized (views) {
                    for (TextView view : views) {
                        view.requestLayout();
                        view.invalidate();
                    }
                }
            });
    };

    /**
     * Throws ClassNotFoundException if either clock class is missing, so no hooks are installed.
     */
    ClockPreviewFontHooks(ClassLoader classLoader, SharedPreferences preferences, BiConsumer<String, Throwable> log) throws ClassNotFoundException {
        this.preferences = preferences;
        this.log = log;
        clock = classLoader.loadClass(CLOCK);
        perspective = classLoader.loadClass(PERSPECTIVE);
    }

    /**
     * True for a perspective view itself, or when the view or any ancestor is a clock view; the
     * walk stops at the first parent that is not a View.
     */
    private boolean digit(TextView view) {
        View current = view;
        if (perspective.isInstance(view)) return true;
        while (current != null) {
            if (clock.isInstance(current)) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * A nonzero clock_font_weight wins; zero means take the weight from the recorded variation
     * string, so "'wght' 550.5" gives 551, and with no match the loader falls back to the
     * requested typeface's weight.
     */
    private Typeface replacement(TextView view, Typeface requested) {
        if (failed) return null;
        try {
            int fontWeight = preferences.getInt("clock_font_weight", 0);
            if (fontWeight == 0) {
                String variation = variations.get(view);
                Matcher matcher = variation == null ? null : WEIGHT.matcher(variation);
                if (matcher != null && matcher.find()) fontWeight = Math.round(Float.parseFloat(matcher.group(1)));
            }
            return fonts.resolve(view.getContext(), preferences.getInt("lock_clock_font", 0),
                    fontWeight, requested);
        } catch (Exception | LinkageError exception) {
            failed = true;
            log.accept("Cannot load editor clock preview font", exception);
            return null;
        }
    }

    // Swaps in the selected clock typeface, or restores the original one when no font is selected.
    private void apply(TextView view) {
        if (applying.get() || !digit(view)) return;
        views.add(view);
        if (perspective.isInstance(view)) applyTextSpacing(view);
        // The view's current typeface may already be the replacement, so the recorded original is
        // preferred as the request.
        Typeface requested = originals.containsKey(view) ? originals.get(view) : view.getTypeface();
        Typeface replacement = replacement(view, requested);
        if (replacement != null) originals.putIfAbsent(view, requested);
        Typeface desired = replacement == null ? requested : replacement;
        // The loader caches typefaces, so on later passes the same replacement instance compares
        // equal and the setter is skipped.
        if (view.getTypeface() != desired) {
            applying.set(true);
            try {
                view.setTypeface(desired);
                // Only after restoring the original typeface is the app's variation string set
                // again.
                if (replacement == null && variations.containsKey(view))
                    view.setFontVariationSettings(variations.get(view));
            } finally {
                applying.remove();
            }
        }
        // Forgetting the original once it is restored lets the next selection record whatever
        // typeface is current then.
        if (replacement == null) originals.remove(view);
    }

    /**
     * Returns null when spacing is off; otherwise the setting is clamped to -10..10 and scaled to
     * ems, so 25 becomes 0.1 and -3 becomes -0.03.
     */
    private Float selectedSpacing() {
        return preferences.getBoolean("lock_clock_spacing_enabled", false)
                ? Math.max(-10, Math.min(10, preferences.getInt("lock_clock_spacing", 0))) * .01f : null;
    }

    private void applyTextSpacing(TextView view) {
        Float spacing = selectedSpacing();
        // putIfAbsent keeps the spacing from before the first override; when spacing is off,
        // remove returns that value to restore, or null if it was never overridden.
        if (spacing != null) spacings.putIfAbsent(view, view.getLetterSpacing());
        else spacing = spacings.remove(view);
        if (spacing != null && Float.compare(view.getLetterSpacing(), spacing) != 0) {
            applying.set(true);
            try {
                view.setLetterSpacing(spacing);
            } finally {
                applying.remove();
            }
        }
    }

    /**
     * Finds the first positive text size depth-first, registering text views found on the way; 0
     * means the subtree holds no text.
     */
    private float textSize(View view) {
        if (view instanceof TextView text) {
            views.add(text);
            return text.getTextSize();
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                float size = textSize(group.getChildAt(i));
                if (size > 0) return size;
            }
        return 0f;
    }

    // Spreads split clock digits apart by adding the spacing to the start margin of every visible child after the first.
    private void applySplitSpacing(ViewGroup group, Float spacing) {
        // Only horizontal layouts get extra margin; other layouts have children set back to their
        // base margins.
        boolean horizontal = group instanceof LinearLayout linear && linear.getOrientation() == LinearLayout.HORIZONTAL;
        int rendered = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup childGroup) applySplitSpacing(childGroup, spacing);
            ViewGroup.LayoutParams inherited = child.getLayoutParams();
            if (!(inherited instanceof ViewGroup.MarginLayoutParams params)) continue;
            float size = textSize(child);
            // Children without margin params or text are skipped and do not count as rendered.
            if (size <= 0) continue;
            boolean shown = child.getVisibility() != View.GONE;
            Integer base = margins.get(child);
            if (spacing != null && base == null) {
                base = params.getMarginStart();
                margins.put(child, base);
            }
            if (base != null) {
                // Extra margin is the spacing times the child's text size, so 0.05 with 200 px
                // text adds 10 px to each shown child after the first; the first keeps its base
                // margin.
                int extra = horizontal && shown && rendered > 0 && spacing != null
                        ? Math.round(spacing * size) : 0;
                int desired = base + extra;
                if (params.getMarginStart() != desired) {
                    params.setMarginStart(desired);
                    // Setting the params again makes the child register the changed margin.
                    child.setLayoutParams(params);
                }
                // With spacing off the base margin has just been restored, so the record is
                // dropped.
                if (spacing == null) margins.remove(child);
            }
            if (shown) rendered++;
        }
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize) {
        preferences.registerOnSharedPreferenceChangeListener(changes);
        installer.hook("android.widget.LinearLayout", "onMeasure", chain -> {
            // Margins are adjusted before measuring so they count in this same pass.
            if (clock.isInstance(chain.getThisObject())) applySplitSpacing((ViewGroup) chain.getThisObject(), selectedSpacing());
            return chain.proceed();
        }, int.class, int.class);
        installer.hook("android.widget.TextView", "setLetterSpacing", chain -> {
            TextView view = (TextView) chain.getThisObject();
            // The app's value is recorded as the spacing to restore later, and the selected
            // spacing is passed on instead.
            if (applying.get() || !perspective.isInstance(view)) return chain.proceed();
            views.add(view);
            Float spacing = selectedSpacing();
            if (spacing == null) {
                spacings.remove(view);
                return chain.proceed();
            }
            spacings.put(view, (Float) chain.getArg(0));
            return chain.proceed(new Object[]{spacing});
        }, float.class);
        // Hooks both setTypeface(Typeface) and setTypeface(Typeface, int).
        for (boolean weighted : new boolean[]{false, true}) {
            installer.hook("android.widget.TextView", "setTypeface", chain -> {
                TextView view = (TextView) chain.getThisObject();
                if (applying.get() || !digit(view)) return chain.proceed();
                views.add(view);
                Typeface requested = (Typeface) chain.getArg(0);
                // The style is folded into the requested typeface so the loader sees its weight,
                // and the replacement is then passed with style 0 so no style is added on top.
                if (weighted) requested = Typeface.create(requested, (Integer) chain.getArg(1));
                originals.put(view, requested);
                Typeface replacement = replacement(view, requested);
                if (replacement == null) return chain.proceed();
                applying.set(true);
                try {
                    return weighted ? chain.proceed(new Object[]{replacement, 0}) : chain.proceed(new Object[]{replacement});
                } finally {
                    applying.remove();
                }
            }, weighted ? new Class<?>[]{Typeface.class, int.class} : new Class<?>[]{Typeface.class});
        }
        installer.hook("android.widget.TextView", "setFontVariationSettings", chain -> {
            TextView view = (TextView) chain.getThisObject();
            // Only the app's own calls are recorded; calls made by apply carry the flag and pass
            // through unrecorded.
            if (!applying.get() && digit(view)) {
                views.add(view);
                variations.put(view, (String) chain.getArg(0));
            }
            return chain.proceed();
        }, String.class);
        // Every measure pass of a text view or perspective view re-applies the current font
        // choice.
        for (String owner : new String[]{"android.widget.TextView", PERSPECTIVE})
            installer.hook(owner, "onMeasure", chain -> {
                apply((TextView) chain.getThisObject());
                return chain.proceed();
            }, int.class, int.class);
        // Passes every editor clock method and the measuring and font variation methods to deoptimize.
        for (Class<?> type : new Class<?>[]{clock, perspective, TextView.class, LinearLayout.class, View.class})
            for (Method method : type.getDeclaredMethods())
                if (type == clock || method.getName().equals("measure")
                        || method.getName().equals("onMeasure")
                        || method.getName().equals("setFontVariationSettings")) deoptimize.accept(method);
    }
}
