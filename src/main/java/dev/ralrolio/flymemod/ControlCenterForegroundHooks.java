/*
 * Recolors text and icons inside the control center by hooking onDraw of every TextView and
 * ImageView and swapping known day colors from SystemUI resources for their night variants. Before
 * the original draw runs, each hook checks whether the view is enabled and in the center. It then
 * applies a replacement color list or PorterDuffColorFilter and keeps the original in a weak map,
 * so it can be put back once the view no longer qualifies. Predicate results are cached per
 * attached view and dropped on attach changes. refresh invalidates tracked views when the shade
 * settles.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

final class ControlCenterForegroundHooks {
    private final Predicate<Context> enabled;
    private final Predicate<View> inCenter;
    private final Method filterColor;
    private final Method filterMode;
    /**
     * Day color to night color per Resources, built lazily by color().
     */
    private final Map<Resources, Map<Integer, Integer>> palettes = new WeakHashMap<>();
    /**
     * Presence in texts, icons or filters means this class replaced something on that view and
     * still owes a restore.
     */
    private final Map<TextView, Tint> texts = new WeakHashMap<>();
    private final Map<ImageView, Tint> icons = new WeakHashMap<>();
    private final Map<ImageView, Filter> filters = new WeakHashMap<>();
    private final Map<View, Boolean> centerCache = new WeakHashMap<>();
    private final Map<View, Boolean> preserveCache = new WeakHashMap<>();
    private final Predicate<View> preserveText;
    /**
     * Views found recolorable at least once, walked by refresh; weakly held so they can be
     * collected.
     */
    private final Set<View> views = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Cached predicate results can go stale when a view moves between windows, so both caches are
     * dropped on attach and on detach.
     */
    private final View.OnAttachStateChangeListener detachReset =
            new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            centerCache.remove(view);
            preserveCache.remove(view);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            centerCache.remove(view);
            preserveCache.remove(view);
        }
    };

    ControlCenterForegroundHooks(
            Predicate<Context> enabled,
            Predicate<View> inCenter,
            Predicate<View> preserveText
    ) throws ReflectiveOperationException {
        this.enabled = enabled;
        this.inCenter = inCenter;
        this.preserveText = preserveText;
        // getColor and getMode are resolved once here; construction fails if they are absent.
        filterColor = PorterDuffColorFilter.class.getMethod("getColor");
        filterMode = PorterDuffColorFilter.class.getMethod("getMode");
    }

    private boolean isCenter(View view) {
        Boolean cached = centerCache.get(view);
        if (cached != null) return cached;
        boolean value = inCenter.test(view);
        // Only attached views are cached, because the attach listener is what clears them. The
        // listener is removed before it is added so it is never registered twice on a view.
        if (view.isAttachedToWindow()) {
            centerCache.put(view, value);
            view.removeOnAttachStateChangeListener(detachReset);
            view.addOnAttachStateChangeListener(detachReset);
        }
        return value;
    }

    private boolean isPreserved(View view) {
        Boolean cached = preserveCache.get(view);
        if (cached != null) return cached;
        boolean value = preserveText.test(view);
        // Needs no listener of its own: it is only reached after isCenter returned true for the
        // same view, which already registered detachReset when attached.
        if (view.isAttachedToWindow()) preserveCache.put(view, value);
        return value;
    }

    void install(SignalHooks.Installer installer) {
        ShadeMotionBudget.addSettledListener(this::refresh);
        installer.hook("android.widget.TextView", "onDraw", chain -> {
            TextView view = (TextView) chain.getThisObject();
            boolean active = enabled.test(view.getContext());
            // With the feature off and no replaced text color left to restore, the original draw
            // runs untouched.
            if (!active && texts.isEmpty()) return chain.proceed();
            // While the shade animates, a view already holding a replaced color is drawn as is
            // when hasBudget(2500000L) fails, and markDeferred is called.
            if (ShadeMotionBudget.isAnimating()
                    && texts.containsKey(view)
                    && !ShadeMotionBudget.hasBudget(2500000L)) {
                ShadeMotionBudget.markDeferred();
                return chain.proceed();
            }
            boolean recolor = active && isCenter(view);
            if (recolor) views.add(view);
            boolean darken = recolor && !isPreserved(view);
            Tint saved = texts.get(view);
            if (darken) {
                ColorStateList current = view.getTextColors();
                // When the view still shows our own list, the saved original is used as the base,
                // so a color that was already swapped is never mapped again.
                ColorStateList base = saved != null && current == saved.applied
                        ? saved.original : current;
                // Only the color for the current drawable state is mapped; the replacement is a
                // single-color list, so every state then shows target.
                int original = base.getColorForState(
                        view.getDrawableState(), base.getDefaultColor());
                int target = color(view.getResources(), original);
                if (target != original) {
                    // If other code set new colors since the last swap, that new list becomes the
                    // original to restore.
                    if (saved == null || current != saved.applied) saved = new Tint(current);
                    ColorStateList applied = saved.apply(target);
                    // Skips setTextColor when our list is already in place, so repeated draws make
                    // no redundant call.
                    if (current != applied) view.setTextColor(applied);
                    texts.put(view, saved);
                } else {
                    // No mapping for this color: undo our swap only if it is still in place, then
                    // stop tracking the view.
                    if (saved != null && current == saved.applied) {
                        view.setTextColor(saved.original);
                    }
                    texts.remove(view);
                }
            } else if (saved != null) {
                // Restores only when the view still shows our list; a list set elsewhere since
                // then is kept.
                if (view.getTextColors() == saved.applied) view.setTextColor(saved.original);
                texts.remove(view);
            }
            return chain.proceed();
        }, Canvas.class);

        installer.hook("android.widget.ImageView", "onDraw", chain -> {
            ImageView view = (ImageView) chain.getThisObject();
            boolean active = enabled.test(view.getContext());
            if (!active && icons.isEmpty() && filters.isEmpty()) return chain.proceed();
            if (ShadeMotionBudget.isAnimating()
                    && (icons.containsKey(view) || filters.containsKey(view))
                    && !ShadeMotionBudget.hasBudget(2500000L)) {
                ShadeMotionBudget.markDeferred();
                return chain.proceed();
            }
            boolean recolor = active && isCenter(view);
            if (recolor) views.add(view);
            ColorStateList tint = view.getImageTintList();
            Tint saved = icons.get(view);
            // Views that leave the center, or that lose their tint list, go to the else branch and
            // get the saved tint back.
            if (recolor && tint != null) {
                ColorStateList base = saved != null && tint == saved.applied
                        ? saved.original : tint;
                int original = base.getColorForState(
                        view.getDrawableState(), base.getDefaultColor());
                int target = color(view.getResources(), original);
                if (target != original) {
                    if (saved == null || tint != saved.applied) saved = new Tint(tint);
                    ColorStateList applied = saved.apply(target);
                    if (tint != applied) view.setImageTintList(applied);
                    icons.put(view, saved);
                } else {
                    if (saved != null && tint == saved.applied) {
                        view.setImageTintList(saved.original);
                    }
                    icons.remove(view);
                }
            } else if (saved != null) {
                if (tint == saved.applied) view.setImageTintList(saved.original);
                icons.remove(view);
            }

            ColorFilter current = view.getColorFilter();
            Filter filter = filters.get(view);
            // Only PorterDuffColorFilter is handled, since its color and mode are needed to build
            // the replacement.
            if (recolor && current instanceof PorterDuffColorFilter) {
                PorterDuffColorFilter incoming = (PorterDuffColorFilter) current;
                // A fresh snapshot is taken when the current filter is neither ours nor the saved
                // original, meaning other code set a new one.
                if (filter == null
                        || (current != filter.applied && current != filter.original)) {
                    filter = new Filter(incoming,
                            (Integer) filterColor.invoke(incoming),
                            (PorterDuff.Mode) filterMode.invoke(incoming));
                }
                // filter.color is always the original's color, so the mapping is never applied
                // twice.
                int target = color(view.getResources(), filter.color);
                if (target != filter.color) {
                    // The replacement is rebuilt only when the target changes. This keeps its
                    // identity stable across frames, so the comparisons with current keep telling
                    // our filter apart from one set elsewhere.
                    if (filter.applied == null || filter.appliedColor != target) {
                        filter.applied = new PorterDuffColorFilter(target, filter.mode);
                        filter.appliedColor = target;
                    }
                    if (current != filter.applied) view.setColorFilter(filter.applied);
                } else if (current == filter.applied) {
                    view.setColorFilter(filter.original);
                }
                // Stored even when unmapped, so the original is remembered in case a later draw
                // must restore it.
                filters.put(view, filter);
            } else if (filter != null) {
                if (current == filter.applied) view.setColorFilter(filter.original);
                filters.remove(view);
            }
            return chain.proceed();
        }, Canvas.class);
    }

    /**
     * On first use per Resources, each listed name counts only if both it and its _for_night
     * variant exist in com.android.systemui. If two names share a day color, the later name's
     * night color wins. Unknown colors map to themselves, which callers treat as a signal to
     * restore.
     */
    private int color(Resources resources, int original) {
        Map<Integer, Integer> cache = palettes.get(resources);
        if (cache == null) {
            cache = new HashMap<>();
            for (String name : new String[] {
                    "qs_tile_label_color",
                    "qs_tile_secondlabel_color",
                    "qs_icon_inactive_color",
                    "qs_icon_unavailable_color",
                    "qs_media_header_artist",
                    "qs_meida_icon_inactive_color"
            }) {
                int day = resources.getIdentifier(name, "color", "com.android.systemui");
                int night = resources.getIdentifier(
                        name + "_for_night", "color", "com.android.systemui");
                if (day != 0 && night != 0) {
                    cache.put(resources.getColor(day, null), resources.getColor(night, null));
                }
            }
            palettes.put(resources, cache);
        }
        return cache.getOrDefault(original, original);
    }

    void refresh() {
        // Redraw tracked views so their colors are evaluated again.
        for (View view : new ArrayList<>(views)) view.invalidate();
    }

    /**
     * Pairs the view's own color list with the single-color list that replaced it. Identity with
     * applied is how the hooks tell our list apart from one set elsewhere.
     */
    private static final class Tint {
        final ColorStateList original;
        ColorStateList applied;

        Tint(ColorStateList original) {
            this.original = original;
        }

        ColorStateList apply(int color) {
            // Reuses the previous list while the color is unchanged, so the identity checks in the
            // hooks keep matching from frame to frame.
            if (applied == null || applied.getDefaultColor() != color) {
                applied = ColorStateList.valueOf(color);
            }
            return applied;
        }
    }

    /**
     * Snapshot of a filter set on the view: its color and mode are read once, and applied caches
     * the replacement built with the same mode.
     */
    private static final class Filter {
        final PorterDuffColorFilter original;
        final int color;
        final PorterDuff.Mode mode;
        PorterDuffColorFilter applied;
        int appliedColor;

        Filter(PorterDuffColorFilter original, int color, PorterDuff.Mode mode) {
            this.original = original;
            this.color = color;
            this.mode = mode;
        }
    }
}
