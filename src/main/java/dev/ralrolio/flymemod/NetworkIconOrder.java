/*
 * Layout arithmetic for status bar network icons, with icons classed as OTHER, WIFI or MOBILE.
 * gapDp gives the extra spacing for an adjacent Wi-Fi/mobile pair under each style. reservedDp
 * totals that spacing for a row after applying the preferred order. positions moves network icons
 * into the preferred order while other icons keep their slots and the original gaps between slots.
 * spaced then shifts icons to open the style gaps in pixels.
 */
package dev.ralrolio.flymemod;

import java.util.ArrayList;
import java.util.Comparator;

final class NetworkIconOrder {
    static final int OTHER = 0;
    static final int WIFI = 1;
    static final int MOBILE = 2;

    static float gapDp(int style, int left, int right) {
        // Only a Wi-Fi/mobile pair in either order gets a gap: 2 dp for styles 1, 2 and 4, and 0
        // for the rest.
        if (left == WIFI && right == MOBILE || left == MOBILE && right == WIFI) {
            if (style == 4) return 2f;
            return style == 1 || style == 2 ? 2f : 0f;
        }
        return 0f;
    }

    static float reservedDp(int[] kinds, int order, int style) {
        var networks = new ArrayList<Integer>();
        for (int kind : kinds) if (kind != OTHER) networks.add(kind);
        if (order == WIFI || order == MOBILE) {
            // A stable sort puts the preferred kind first and keeps the rest in order; any other
            // order value leaves the measured order.
            networks.sort(Comparator.comparingInt(kind -> kind == order ? 0 : 1));
        }
        float reserved = 0f;
        int previous = OTHER;
        int next = 0;
        for (int kind : kinds) {
            // OTHER slots stay put and network slots take the reordered kinds. Example: kinds
            // WIFI, MOBILE with order MOBILE and style 1 become MOBILE, WIFI, which reserves 2 dp.
            int current = kind == OTHER ? OTHER : networks.get(next++);
            reserved += gapDp(style, previous, current);
            previous = current;
        }
        return reserved;
    }

    static float[] spaced(float[] positions, int[] kinds, int style, float density, boolean rtl) {
        float[] result = positions.clone();
        var order = new ArrayList<Integer>();
        for (int i = 0; i < positions.length; i++) order.add(i);
        order.sort(Comparator.comparingDouble(index -> positions[index]));
        for (int i = 1; i < order.size(); i++) {
            float gap = Math.round(gapDp(
                    style, kinds[order.get(i - 1)], kinds[order.get(i)]) * density);
            // Under LTR every icon before the pair moves left by the gap; under RTL the later icon
            // and all after it move right. Example: x 0, 20, 40 with a 3 px gap only before the
            // third icon gives -3, 17, 40.
            for (int j = rtl ? i : 0; j < (rtl ? order.size() : i); j++) {
                result[order.get(j)] += rtl ? gap : -gap;
            }
        }
        return result;
    }

    static float[] positions(float[] x, float[] width, int[] kinds, int order) {
        float[] result = x.clone();
        if (order != WIFI && order != MOBILE) return result;

        var slots = new ArrayList<Integer>();
        for (int i = 0; i < x.length; i++) slots.add(i);
        slots.sort(Comparator.comparingDouble(index -> x[index]));

        var networks = new ArrayList<Integer>();
        boolean wifi = false;
        boolean mobile = false;
        for (int slot : slots) {
            if (kinds[slot] == OTHER) continue;
            networks.add(slot);
            wifi |= kinds[slot] == WIFI;
            mobile |= kinds[slot] == MOBILE;
        }
        // Reordering needs both kinds present; otherwise the input positions come back unchanged.
        if (!wifi || !mobile) return result;

        networks.sort(Comparator.comparingInt(
                slot -> kinds[slot] == order ? 0 : 1));
        // The cursor replays the original row: each slot takes its target, then advances by that
        // target's width plus the slot's original trailing gap. Example: Wi-Fi at 0 with width 10
        // and mobile at 12 with width 20, order MOBILE, put mobile at 0 and Wi-Fi at 22.
        float cursor = x[slots.get(0)];
        int network = 0;
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            int target = kinds[slot] == OTHER ? slot : networks.get(network++);
            result[target] = cursor;
            cursor += width[target];
            if (i + 1 < slots.size()) {
                cursor += x[slots.get(i + 1)] - x[slot] - width[slot];
            }
        }
        return result;
    }
}
