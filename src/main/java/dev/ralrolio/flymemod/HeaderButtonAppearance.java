/*
 * Restyles a set of header image buttons as round buttons with a ripple, a small left shift and a
 * shrunken icon, and can undo every change. On first touch, apply records each button's original
 * translation, background and end margin in a Saved entry, then reapplies the styled values,
 * writing to a view only when a value differs. restore, and passes with enabled false, put those
 * values back. When moved is set, apply also turns off clipping on the header's ancestors and on
 * the candidates' containers, remembering each group's flags so a later unmoved pass can reset
 * them. Both maps are weak-keyed, so detached views do not stay reachable through them.
 */
package dev.ralrolio.flymemod;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

final class HeaderButtonAppearance {
    private final Map<ImageView, Saved> buttons = new WeakHashMap<>();
    private final Map<ViewGroup, Clip> clipping = new WeakHashMap<>();
    /**
     * Default fill for the circles, a translucent black; a new color reaches a button only on its
     * next apply.
     */
    private int backgroundColor = 0x33000000;

    void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Resets only buttons this instance changed and forgets them; all other views are left alone.
     */
    void restore(View[] candidates) {
        for (View candidate : candidates) {
            if (candidate instanceof ImageView image) {
                Saved saved = buttons.remove(image);
                if (saved != null) saved.restore(image);
            }
        }
    }

    /**
     * candidates must hold at least three entries; entry 2 is styled only when filterIsSettings is
     * true and is otherwise restored like a disabled button.
     */
    void apply(View header, View[] candidates, boolean enabled, boolean moved, boolean filterIsSettings) {
        // Counts visible buttons so the last visible one can be left without extra spacing.
        int visible = 0;
        for (View candidate : candidates) {
            if (candidate != null && (candidate != candidates[2] || filterIsSettings)
                    && candidate.getVisibility() == View.VISIBLE) visible++;
        }
        for (View candidate : candidates) {
            if (!(candidate instanceof ImageView image)) continue;
            if (!enabled || candidate == candidates[2] && !filterIsSettings) {
                Saved saved = buttons.remove(image);
                if (saved != null) saved.restore(image);
                continue;
            }

            Saved saved = buttons.computeIfAbsent(image, Saved::new);
            // 背景色变化时才更新圆形底色
            if (saved.color != backgroundColor) {
                saved.color = backgroundColor;
                saved.circle.setColor(backgroundColor);
            }
            float density = image.getResources().getDisplayMetrics().density;
            // Always measured from the recorded origin, so repeated calls never accumulate; at
            // density 3 an origin of 0 becomes -12 px.
            saved.appliedX = saved.originalX - density * 4;
            if (image.getTranslationX() != saved.appliedX) image.setTranslationX(saved.appliedX);
            // If something else replaced the background, that replacement becomes the value to
            // restore.
            if (image.getBackground() != saved.background) {
                saved.originalBackground = image.getBackground();
                image.setBackground(saved.background);
            }
            Drawable drawable = image.getDrawable();
            // Wraps the drawable once; a drawable that is already wrapped is left as is.
            if (drawable != null && !(drawable instanceof Icon)) image.setImageDrawable(new Icon(drawable));
            ViewGroup.LayoutParams layout = image.getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams margin) {
                // With three visible buttons, visible goes 3 to 2, 1, then 0, so the first two get
                // round(density*6), 17 px at density 2.75, and the last gets none. Hidden buttons
                // do not decrement and get 0.
                int indent = image.getVisibility() == View.VISIBLE && --visible > 0 ? Math.round(density * 6) : 0;
                saved.appliedEnd = saved.originalEnd + indent;
                if (margin.getMarginEnd() != saved.appliedEnd) {
                    margin.setMarginEnd(saved.appliedEnd);
                    image.setLayoutParams(margin);
                }
            }
        }

        // Clearing clip flags up to the root and along each candidate's containers lets children
        // draw beyond their parents' bounds.
        if (moved) {
            for (View current = header; current != null; ) {
                if (current instanceof ViewGroup group) {
                    // computeIfAbsent keeps the first captured flags, so later passes never record
                    // the already cleared values.
                    clipping.computeIfAbsent(group, Clip::new);
                    group.setClipChildren(false);
                    group.setClipToPadding(false);
                }
                current = current.getParent() instanceof View parent ? parent : null;
            }
            for (View candidate : candidates) {
                View current = candidate != null && candidate.getParent() instanceof View parent ? parent : null;
                while (current != null && current != header) {
                    if (current instanceof ViewGroup group) {
                        clipping.computeIfAbsent(group, Clip::new);
                        group.setClipChildren(false);
                        group.setClipToPadding(false);
                    }
                    current = current.getParent() instanceof View parent ? parent : null;
                }
            }
        } else if (!clipping.isEmpty()) {
            // Puts every recorded group back and empties the map, so the next moved pass captures
            // fresh values.
            clipping.forEach((group, saved) -> {
                group.setClipChildren(saved.children);
                group.setClipToPadding(saved.padding);
            });
            clipping.clear();
        }
    }

    /**
     * Per-button record of the original values, plus one ripple background that is created once
     * and reused.
     */
    private static final class Saved {
        final GradientDrawable circle = new GradientDrawable();
        final Drawable background;
        Drawable originalBackground;
        float originalX;
        float appliedX;
        int color;
        int originalEnd;
        int appliedEnd;

        Saved(ImageView image) {
            originalX = image.getTranslationX();
            appliedX = originalX;
            originalBackground = image.getBackground();
            circle.setShape(GradientDrawable.OVAL);
            GradientDrawable mask = new GradientDrawable();
            mask.setShape(GradientDrawable.OVAL);
            mask.setColor(0xffffffff);
            // The ripple uses the circle as content and a white oval as mask, so the ripple stays
            // inside the circle.
            background = new RippleDrawable(
                    ColorStateList.valueOf(0x33ffffff), circle, mask);
            ViewGroup.LayoutParams layout = image.getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams margin) {
                originalEnd = margin.getMarginEnd();
                appliedEnd = originalEnd;
            }
        }

        void restore(ImageView image) {
            image.setTranslationX(originalX);
            // Background and drawable are reverted only if they still hold this class's objects,
            // so replacements made elsewhere survive.
            if (image.getBackground() == background) image.setBackground(originalBackground);
            if (image.getDrawable() instanceof Icon icon) image.setImageDrawable(icon.getDrawable());
            ViewGroup.LayoutParams layout = image.getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams margin
                    && margin.getMarginEnd() != originalEnd) {
                margin.setMarginEnd(originalEnd);
                image.setLayoutParams(margin);
            }
        }
    }

    /**
     * The type also works as a marker: apply and restore use instanceof on it to recognise
     * drawables they wrapped.
     */
    private static final class Icon extends DrawableWrapper {
        Icon(Drawable drawable) {
            super(drawable);
        }

        @Override public void draw(Canvas canvas) {
            // save and restoreToCount in finally keep the scale from leaking into later drawing
            // even if the inner draw throws.
            int save = canvas.save();
            try {
                // 仅缩小图标本身，保持按钮点击热区不变
                canvas.scale(0.85f, 0.85f, getBounds().exactCenterX(), getBounds().exactCenterY());
                super.draw(canvas);
            } finally {
                canvas.restoreToCount(save);
            }
        }
    }

    /**
     * Snapshot of a group's clipping flags from before its first change.
     */
    private static final class Clip {
        final boolean children;
        final boolean padding;

        Clip(ViewGroup group) {
            children = group.getClipChildren();
            padding = group.getClipToPadding();
        }
    }
}
