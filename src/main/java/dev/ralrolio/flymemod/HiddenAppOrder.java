/*
 * Keeps a saved order of hidden package names in step with the set actually present, and maps
 * touch points on a paged grid of 3 columns by 4 rows (12 cells per page) to item indices.
 * reconcile and move return new lists and leave their inputs alone. hit, edge and slot share the
 * same cell geometry, so a drag can pick an item, flip the page and drop consistently.
 */
package dev.ralrolio.flymemod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class HiddenAppOrder {
    /**
     * Saved names are newline-separated; unknown or repeated names are dropped, then packages
     * absent from the saved text are appended alphabetically. E.g. actual {b, c, a} with saved
     * "c\nx\nc" gives [c, a, b].
     */
    static List<String> reconcile(Set<String> actual, String saved) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (saved != null) {
            for (String packageName : saved.split("\n")) {
                if (actual.contains(packageName)) result.add(packageName);
            }
        }
        TreeSet<String> missing = new TreeSet<>(actual);
        missing.removeAll(result);
        result.addAll(missing);
        return new ArrayList<>(result);
    }

    static <T> List<T> move(List<T> list, int from, int to) {
        List<T> result = new ArrayList<>(list);
        if (from < 0 || from >= result.size() || to < 0 || to >= result.size() || from == to) {
            return result;
        }
        // Removing first shifts later items down, so to is an index in the final list: [A, B, C]
        // moved from 0 to 2 gives [B, C, A].
        result.add(to, result.remove(from));
        return result;
    }

    static int hit(float x, float y, int w, int h, int page, int count) {
        if (w <= 0 || h <= 0 || x < 0f || x >= w || y < 0f || y >= h) return -1;
        int column = (int) (x * 3f / w);
        int row = (int) (y * 4f / h);
        // With w 300, h 400, x 250, y 150 on page 1: column 2, row 1, index 12 + 3 + 2 = 17.
        int index = page * 12 + row * 3 + column;
        return index < count ? index : -1;
    }

    static int edge(float x, float y, int w, int h, int page, int pages) {
        if (w <= 0 || h <= 0 || y < 0f || y >= h) return 0;
        // Edge zones are 12% of the width on each side, and -1 or 1 is returned only when a
        // previous or next page exists.
        float margin = w * 0.12f;
        if (x < margin && page > 0) return -1;
        if (x > w - margin && page < pages - 1) return 1;
        return 0;
    }

    /**
     * Unlike hit, this clamps x to the grid and the result to the last item, so a drop past the
     * end or beyond the sides still yields a valid target; a y outside the view or an empty list
     * gives -1.
     */
    static int slot(float x, float y, int w, int h, int page, int count) {
        if (w <= 0 || h <= 0 || count <= 0 || y < 0f || y >= h) return -1;
        int column = Math.max(0, Math.min(2, (int) Math.floor(x * 3f / w)));
        int row = Math.max(0, Math.min(3, (int) Math.floor(y * 4f / h)));
        return Math.min(count - 1, page * 12 + row * 3 + column);
    }
}
