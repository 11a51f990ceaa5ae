/*
 * Draws extras on top of a Wi-Fi status icon: upload and download triangles at the lower left and
 * a version number at the lower right, scaled to the padded rect. The margins differ for os 1 or
 * 2, for os 4, and for any other value. Callers set the flags and version, which version() can
 * derive from a resource name, before calling draw. The Paint and Path are reused on every call.
 */
package dev.ralrolio.flymemod;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WifiIconDetails {
    private static final Typeface BOLD_SANS = Typeface.create("sans-serif", Typeface.BOLD);
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("stat_sys_wifi_(\\d+)_signal_.*");

    boolean showActivity, showVersion, incoming, outgoing;
    int version;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    void draw(Canvas canvas, Rect padded, float scale, int color, int parentAlpha,
            int os) {
        paint.setColor(color);
        // Combines the two alphas: a colour alpha of 255 with a parentAlpha of 128 gives 128.
        paint.setAlpha(Color.alpha(color) * parentAlpha / 255);
        // With a 48×48 padded rect and scale 2.5, unit = min(2.5, 3) = 2.5.
        float unit = Math.min(scale, Math.min(
                padded.width() / 16f, padded.height() / 16f));
        boolean colorOs = os == 1 || os == 2;
        boolean hyper = os == 4;
        float horizontal = !colorOs && !hyper ? 1 : 0.5f;
        float vertical = colorOs ? 1 : hyper ? 2.5f : 2;
        float xMargin = scale * horizontal;
        float triangleYMargin = scale * vertical;
        float versionXMargin = scale * (colorOs ? 0 : hyper ? 0.5f : 1f);
        float versionYMargin = scale * (colorOs ? 0 : hyper ? 1.5f : 1f);
        float y = padded.bottom - unit;
        if (showActivity) {
            // Each triangle is two units tall. The outgoing one sits three units above the
            // incoming one, which leaves a one-unit gap.
            if (outgoing) {
                triangle(canvas, padded.left + unit + xMargin,
                        y - triangleYMargin - unit * 5, unit, true);
            }
            if (incoming) {
                triangle(canvas, padded.left + unit + xMargin,
                        y - triangleYMargin - unit * 2, unit, false);
            }
        }
        if (showVersion && version > 0) {
            paint.setTypeface(BOLD_SANS);
            paint.setTextSize(unit * 5);
            paint.setTextAlign(Paint.Align.RIGHT);
            // Lifting the baseline by descent keeps any descender above y.
            canvas.drawText(Integer.toString(version), padded.right - unit - versionXMargin,
                    y - versionYMargin - paint.descent(), paint);
        }
    }

    /**
     * Three units wide and two tall. When up is true the point is at the top edge.
     */
    private void triangle(Canvas canvas, float left, float top, float unit, boolean up) {
        float bottom = top + unit * 2;
        path.reset();
        path.moveTo(left, up ? bottom : top);
        path.lineTo(left + unit * 1.5f, up ? top : bottom);
        path.lineTo(left + unit * 3f, up ? bottom : top);
        path.close();
        canvas.drawPath(path, paint);
    }

    static int version(String resource) {
        Matcher matcher = VERSION_PATTERN.matcher(resource);
        // For example, "stat_sys_wifi_6_signal_4" gives 6. A name that does not match gives 0,
        // which draw skips.
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
