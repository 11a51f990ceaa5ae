/*
 * Lets an icon draw outside its ancestors' bounds by turning off child and padding clipping on
 * every ViewGroup from the icon's parent up to and including the header, and restores the saved
 * flags when disabled. Each group's original flags are recorded only on its first enable, so
 * repeated enables keep the true originals, and the weak map does not keep discarded groups
 * reachable.
 */
package dev.ralrolio.flymemod;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Map;
import java.util.WeakHashMap;

final class CardIconOverflow {
    private final Map<ViewGroup, Clip> originals = new WeakHashMap<>();

    void apply(View icon, View header, boolean enabled) {
        if (header == null) return;

        View current = icon.getParent() instanceof View parent ? parent : null;
        while (current != null) {
            if (current instanceof ViewGroup group) {
                if (enabled) {
                    originals.computeIfAbsent(group, Clip::new);
                    group.setClipChildren(false);
                    group.setClipToPadding(false);
                } else {
                    Clip original = originals.remove(group);
                    if (original != null) {
                        group.setClipChildren(original.children);
                        group.setClipToPadding(original.padding);
                    }
                }
            }
            // The header itself is handled before stopping; if header is not an ancestor of icon,
            // the walk goes on to the top of the hierarchy.
            if (current == header) return;
            current = current.getParent() instanceof View parent ? parent : null;
        }
    }

    private static final class Clip {
        final boolean children;
        final boolean padding;

        Clip(ViewGroup group) {
            children = group.getClipChildren();
            padding = group.getClipToPadding();
        }
    }
}
