/*
 * The pressed-state ripple laid over the earphone noise-control icon once it becomes clickable.
 */
package dev.ralrolio.flymemod;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class EarphoneNoiseRipple {
    private EarphoneNoiseRipple() {
    }

    /** A light ripple kept inside an oval over the icon, with no content of its own. */
    static Drawable create() {
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(0x33ffffff), null, mask);
    }
}
