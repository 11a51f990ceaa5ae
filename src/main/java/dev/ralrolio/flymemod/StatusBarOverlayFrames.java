/*
 * Converts overlay window rectangles to and from the single string kept in a global setting, and
 * tests whether such a rectangle overlaps the status bar. encode writes only valid frames, sorted
 * and without duplicates. parse reads them back and drops anything malformed or invalid.
 * overlayType picks which window types count as overlays.
 */
package dev.ralrolio.flymemod;

import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

final class StatusBarOverlayFrames {
    static final String KEY = "flyme_mod_statusbar_overlay_frames";
    private StatusBarOverlayFrames() {}

    record Frame(int display, int left, int top, int right, int bottom) {
        /**
         * Needs a non-negative display and a positive width and height, so an empty rectangle with
         * left equal to right is rejected.
         */
        boolean valid() { return display >= 0 && left < right && top < bottom; }
        /**
         * The comparisons are strict, so frames that only touch an edge do not count: a frame
         * whose right edge is 0 does not cover a bar whose left edge is 0.
         */
        boolean covers(Frame statusBar) {
            return valid() && statusBar.valid() && display == statusBar.display
                    && left < statusBar.right && right > statusBar.left
                    && top < statusBar.bottom && bottom > statusBar.top;
        }
        String encode() { return display + "," + left + "," + top + "," + right + "," + bottom; }
    }

    static boolean overlayType(int type) {
        return type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                || type == WindowManager.LayoutParams.TYPE_PHONE
                || type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                || type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                || type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
    }

    // Frames are written as "display,left,top,right,bottom" entries joined by ';', sorted and without duplicates.
    static String encode(Collection<Frame> frames) {
        // Strings sort by character, so an entry starting with 10 comes before one starting with
        // 2. Equal frames collapse into one entry, and empty input gives an empty string.
        TreeSet<String> encoded = new TreeSet<>();
        for (Frame frame : frames) if (frame != null && frame.valid()) encoded.add(frame.encode());
        return String.join(";", encoded);
    }

    static List<Frame> parse(String raw) {
        List<Frame> frames = new ArrayList<>();
        // A null or over-long value gives an empty list instead of being parsed.
        if (raw == null || raw.length() > 65536) return frames;
        for (String entry : raw.split(";")) {
            String[] parts = entry.split(",");
            // Entries without exactly five fields are skipped, including the single empty entry
            // that an empty string splits into.
            if (parts.length != 5) continue;
            try {
                Frame frame = new Frame(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                // Numbers too large for an int throw NumberFormatException and are skipped below;
                // invalid frames are also dropped.
                if (frame.valid()) frames.add(frame);
            } catch (NumberFormatException ignored) {
                // Malformed entries are skipped.
            }
        }
        return frames;
    }
}
