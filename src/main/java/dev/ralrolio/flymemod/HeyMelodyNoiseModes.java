/*
 * Maps a tree of noise-control profile entries to a small mode code for each profile index, and
 * picks which index to activate for two displayed modes. The constructor walks each top-level
 * entry and its children, and gives every index in that subtree the canonical mode of the
 * top-level entry's type. It records the last available type-2 entry as the transparency target,
 * and the first available entry of type 5, then 4, then 3, then 10 as the anchor. A conflicting
 * assignment, an out-of-range index or nesting deeper than four levels clears valid, and every
 * query then answers 0 or -1.
 */
package dev.ralrolio.flymemod;

import java.util.List;
import java.util.Objects;

final class HeyMelodyNoiseModes {
    /**
     * Indexed by profile index, so only indices 0 to 31 are accepted; slots that are never
     * assigned stay 0.
     */
    private final int[] modes = new int[32];
    private final boolean[] assigned = new boolean[32];
    private boolean valid = true;
    private int anchor = -1;
    private int transparency = -1;

    HeyMelodyNoiseModes(List<Entry> profiles) {
        for (Entry profile : profiles) {
            int mode = canonical(profile.type());
            assign(profile, mode, 0);
            // A later available type-2 entry overwrites an earlier one, so the last one in the
            // list wins; only top-level entries are checked here.
            if (profile.type() == 2 && profile.available()) transparency = profile.index();
        }
        // The array order is the priority: an available type-5 entry beats a type-4 entry even if
        // it is listed later, e.g. entries [type 3 index 7, type 5 index 2] give anchor 2.
        int[] candidates = {5, 4, 3, 10};
        for (int type : candidates) {
            for (Entry profile : profiles) {
                if (profile.type() == type && profile.available()) {
                    anchor = profile.index();
                    break;
                }
            }
            if (anchor >= 0) break;
        }
    }

    /**
     * Children inherit their parent's mode; depth is 0 at the top level, so a fifth level of
     * nesting (depth 5) invalidates the whole map. The same index may be assigned twice only with
     * the same mode.
     */
    private void assign(Entry profile, int mode, int depth) {
        int index = profile.index();
        if (depth > 4 || index < 0 || index >= modes.length) {
            valid = false;
            return;
        }
        if (assigned[index] && modes[index] != mode) valid = false;
        assigned[index] = true;
        modes[index] = mode;
        for (Entry child : profile.children()) assign(child, mode, depth + 1);
    }

    /**
     * Types 3, 4, 5 and 10 collapse to mode 2 and type 2 to mode 3, which lines up with target:
     * mode 2 resolves to the anchor, chosen among those same types, and mode 3 resolves to the
     * transparency entry.
     */
    private static int canonical(int type) {
        return switch (type) {
            case 1 -> 1;
            case 2 -> 3;
            case 3, 4, 5, 10 -> 2;
            default -> 0;
        };
    }

    boolean supported() {
        return valid && anchor >= 0 && transparency >= 0;
    }

    /**
     * Returns 0 for an index out of range, an index never assigned, or when the map is not
     * supported.
     */
    int mode(int profileIndex) {
        return supported() && profileIndex >= 0 && profileIndex < modes.length
                ? modes[profileIndex] : 0;
    }

    int target(int displayedMode) {
        if (!supported()) return -1;
        return switch (displayedMode) {
            case 2 -> anchor;
            case 3 -> transparency;
            default -> -1;
        };
    }

    /**
     * Fields are final, but the children list is kept as passed in, so equality and hashing follow
     * that list's current contents, recursively through the subtree.
     */
    static final class Entry {
        private final int index;
        private final int type;
        private final boolean available;
        private final List<Entry> children;

        Entry(int index, int type, boolean available, List<Entry> children) {
            this.index = index;
            this.type = type;
            this.available = available;
            this.children = children;
        }

        public int index() {
            return index;
        }

        public int type() {
            return type;
        }

        public boolean available() {
            return available;
        }

        public List<Entry> children() {
            return children;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Entry) {
                Entry entry = (Entry) o;
                return available == entry.available && index == entry.index && type == entry.type
                        && Objects.equals(children, entry.children);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            int result = Boolean.hashCode(available);
            result = 31 * result + index;
            result = 31 * result + type;
            return 31 * result + Objects.hashCode(children);
        }

        @Override
        public final String toString() {
            return "Entry[index=" + index + ", type=" + type + ", available=" + available
                    + ", children=" + children + "]";
        }
    }
}
