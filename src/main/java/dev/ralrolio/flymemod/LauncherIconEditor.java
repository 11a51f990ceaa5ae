/*
 * Launcher icon editing helpers: Flyme's own drawables looked up by name.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

final class LauncherIconEditor {
    private LauncherIconEditor() {
    }

    /**
     * Looks in Flyme's framework resources, then in the host app's own, which bundles Flyme's
     * common widget drawables. Throws Resources.NotFoundException when neither has the name.
     */
    static Drawable flymeDrawable(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "drawable", "flyme");
        if (id == 0) id = resources.getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) throw new Resources.NotFoundException("drawable " + name);
        return context.getDrawable(id);
    }
}
