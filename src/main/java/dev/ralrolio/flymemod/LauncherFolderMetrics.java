/*
 * Reads folder layout measurements from the running launcher by reflection, converts pixels to dp
 * and sends the bundle to the module's settings provider through a ContentResolver call. Each
 * request takes a new global revision, and a write goes ahead only if no newer request has been
 * made since, so a stale snapshot queued behind a fresh one is dropped. A write is also skipped
 * when every value equals the last bundle sent.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

final class LauncherFolderMetrics {
    static final String METHOD = "save_launcher_folder_metrics";
    static final String PREFIX = "hidden_folder_metric_";
    static final String[] FIELDS = {
            "folderChildIconSizePx",
            "folderChildTextSizePx",
            "folderChildDrawablePaddingPx",
            "folderCellWidthPx",
            "folderCellHeightPx",
    };

    /**
     * A single background thread runs asynchronous writes in submission order.
     */
    private static final Executor WRITER = Executors.newSingleThreadExecutor();
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * The last bundle delivered; it is read and written only inside the synchronized
     * publishSnapshot.
     */
    private static Bundle published;

    static void publish(Context context, ClassLoader loader) throws ReflectiveOperationException {
        publishSnapshot(context, snapshot(context, loader), REVISION.incrementAndGet());
    }

    /**
     * Reflection runs on the caller's thread and only the provider call is queued. The queued
     * write holds the application context, not the caller's context.
     */
    static void publishAsync(Context context, ClassLoader loader, BiConsumer<String, Throwable> logger)
            throws ReflectiveOperationException {
        Bundle snapshot = snapshot(context, loader);
        long revision = REVISION.incrementAndGet();
        Context application = context.getApplicationContext();
        WRITER.execute(() -> {
            try {
                publishSnapshot(application, snapshot, revision);
            } catch (RuntimeException error) {
                logger.accept("Cannot save launcher folder layout", error);
            }
        });
    }

    private static Bundle snapshot(Context context, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> launcher = loader.loadClass("com.android.launcher3.Launcher");
        // context must be the launcher instance itself, because getDeviceProfile is invoked on it.
        Object profile = launcher.getMethod("getDeviceProfile").invoke(context);
        Class<?> profileClass = loader.loadClass("com.android.launcher3.DeviceProfile");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        Bundle metricsBundle = new Bundle();
        for (String field : FIELDS) {
            // Each integer pixel field is divided by density; for example, 132 px at density 3
            // becomes 44.
            metricsBundle.putFloat(field, profileClass.getField(field).getInt(profile) / density);
        }
        int top = (Integer) loader
                .loadClass("com.meizu.flyme.launcher.deviceprofile.FlymeDeviceProfile")
                .getMethod("calcFolderAppPaddingTop", Context.class).invoke(null, context);
        metricsBundle.putFloat("top", top / density);
        metricsBundle.putFloat("side", profileClass.getField("edgeMarginPx").getInt(profile) / density / 2f);
        Point cell = (Point) profileClass.getMethod("getCellSize").invoke(profile);
        Object flymeDp = profileClass.getMethod("getFlymeDp").invoke(profile);
        int padding = (Integer) flymeDp.getClass()
                .getMethod("getMzGridCellPaddingLeftRight").invoke(flymeDp);
        // Cell width minus the padding on both sides, floored at 1 px before conversion; for
        // example, a cell of 200 with padding 110 gives 1 px.
        metricsBundle.putFloat("textWidth", Math.max(1, cell.x - padding * 2) / density);
        return metricsBundle;
    }

    private static synchronized void publishSnapshot(
            Context context, Bundle metricsBundle, long revision) {
        if (revision != REVISION.get()) return;
        if (published != null) {
            boolean changed = false;
            for (String key : metricsBundle.keySet()) {
                // Only keys of the new bundle are compared, and a key missing from published reads
                // as 0.
                if (Float.compare(metricsBundle.getFloat(key), published.getFloat(key)) != 0) {
                    changed = true;
                    break;
                }
            }
            if (!changed) return;
        }
        context.getContentResolver().call(ModuleSettings.URI, METHOD, null, metricsBundle);
        // Recorded only after the call returns, so a failed call keeps the previous bundle for the
        // next comparison.
        published = metricsBundle;
    }
}
