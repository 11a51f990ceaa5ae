/*
 * Slides one status bar vertically toward the matching icons of a second bar while keeping that
 * second bar hidden. The constructor records both views' starting state and measures the offset
 * once. apply can then be called repeatedly with an expansion value, and restore puts back only
 * the values that apply set and nothing has changed since.
 */
package dev.ralrolio.flymemod;

import android.view.View;

final class SeparateShadeStatusBar {
    private final View bar;
    private final View notificationBar;
    private final float x;
    private final float y;
    private final float deltaY;
    private final float notificationAlpha;
    private final int notificationVisibility;
    private float appliedY;

    SeparateShadeStatusBar(View bar, View notificationBar) {
        this.bar = bar;
        this.notificationBar = notificationBar;
        x = bar.getTranslationX();
        y = appliedY = bar.getTranslationY();
        notificationAlpha = notificationBar.getAlpha();
        notificationVisibility = notificationBar.getVisibility();
        float nextDY = 0;
        int[] center = new int[2];
        int[] top = new int[2];
        // Vertical distance between the first icon group laid out in both bars, center to center.
        for (String idName : new String[]{"battery", "statusIcons"}) {
            int id = bar.getResources().getIdentifier(idName, "id", "com.android.systemui");
            View centerView = id == 0 ? null : bar.findViewById(id);
            View topView = id == 0 ? null : notificationBar.findViewById(id);
            // A width of zero means the view is not laid out. If no id yields a usable pair,
            // deltaY stays 0 and the bar never moves.
            if (centerView == null || topView == null || centerView.getWidth() == 0 || topView.getWidth() == 0) {
                continue;
            }
            centerView.getLocationOnScreen(center);
            topView.getLocationOnScreen(top);
            // Example: top icons at screen y 100 with height 20 have their center at 110, center
            // icons at y 40 with height 20 have theirs at 50, so deltaY is 60.
            nextDY = top[1] + topView.getHeight() * 0.5f - center[1] - centerView.getHeight() * 0.5f;
            break;
        }
        deltaY = nextDY;
    }

    void apply(float expansion) {
        // Expansion is clamped to 0..1. An expansion of 1 leaves the bar at its recorded y, and 0
        // shifts it by the full deltaY.
        float progress = 1 - Math.max(0, Math.min(1, expansion));
        notificationBar.setAlpha(0);
        notificationBar.setVisibility(View.INVISIBLE);
        appliedY = y + deltaY * progress;
        bar.setTranslationX(x);
        bar.setTranslationY(appliedY);
        bar.setAlpha(1);
        bar.setVisibility(View.VISIBLE);
    }

    void restore() {
        // The equality checks leave alone any value that another writer changed after apply.
        if (bar.getTranslationY() == appliedY) bar.setTranslationY(y);
        if (notificationBar.getAlpha() == 0) notificationBar.setAlpha(notificationAlpha);
        if (notificationBar.getVisibility() == View.INVISIBLE)
            notificationBar.setVisibility(notificationVisibility);
    }
}
