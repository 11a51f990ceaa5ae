/*
 * Replaces the preview image of each non-system icon pack in the launcher's icon pack list with
 * that pack's version of the Settings app icon. After the container inflates a row, the hook finds
 * the row by its tag, locates its image by resource name, records the original drawable, and
 * applies the preview. One content observer on the module settings URI reapplies the choice to
 * every tracked image, restoring the originals while the feature is disabled. Previews are built
 * on first use and cached per image.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LauncherIconPackPreviewHooks {
    private static final String OWNER =
            "com.meizu.flyme.launcher.view.MzIconPacksContainer";

    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> container;
    private final Class<?> pack;
    private final Field rows;
    private final Field packageName;
    private final Method drawableIcon;
    private final Method bitmapIcon;
    /**
     * Maps each preview image to its pack and original drawable; weak keys drop images that are no
     * longer referenced.
     */
    private final Map<ImageView, Entry> entries = new WeakHashMap<>();
    /**
     * Created on the first successful row hook and reused afterwards.
     */
    private ContentObserver observer;

    /**
     * All lookups are required; any missing class, field or method throws and prevents the hooks.
     */
    LauncherIconPackPreviewHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        container = loader.loadClass(OWNER);
        pack = loader.loadClass("com.meizu.flyme.launcher.iconpack.AppIconPackItem");
        rows = container.getDeclaredField("mAllIconPackItemViewList");
        rows.setAccessible(true);
        packageName = pack.getField("packageName");
        drawableIcon = pack.getMethod("getDrawableIconForPackage", Context.class,
                String.class, Drawable.class);
        bitmapIcon = pack.getMethod("getIconForPackage", Context.class, String.class,
                String.class, int.class, UserHandle.class,
                loader.loadClass("com.meizu.flyme.launcher.iconpack.AppIconPackItem$IconDealInterface"));
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        installer.hook(OWNER, "inflateIconPackItemView", chain -> {
            Object result = chain.proceed();
            // Argument 2 is the pack item, matching the third hooked parameter type.
            Object item = chain.getArg(2);
            // The system icons entry keeps its own image.
            if ("SYSTEM_ICONS".equals(packageName.get(item))) return result;
            View host = (View) chain.getThisObject();
            Context context = host.getContext();
            settings.accept(context);
            int id = context.getResources().getIdentifier("icon_pack_item_img", "id",
                    "com.meizu.flyme.launcher");
            for (Object candidate : (List<?>) rows.get(host)) {
                if (!(candidate instanceof View)) continue;
                View row = (View) candidate;
                // Rows are matched to the item by identity of their tag; only the first match is
                // handled.
                if (row.getTag() != item) continue;
                View found = row.findViewById(id);
                if (found instanceof ImageView) {
                    ImageView image = (ImageView) found;
                    // The original drawable is captured before apply replaces it, so disabling can
                    // restore it. A re-inflated row replaces the previous entry for that image.
                    entries.put(image, new Entry(item, image.getDrawable()));
                    apply(image);
                    observe(context);
                }
                break;
            }
            return result;
        }, Context.class, LayoutInflater.class, pack);
        // Deoptimizes every declared method whose name contains "inflate", plus initIconPackList.
        for (Method method : container.getDeclaredMethods()) {
            if (method.getName().contains("inflate")
                    || method.getName().equals("initIconPackList")) {
                deoptimize.accept(method);
            }
        }
    }

    private void observe(Context context) {
        // Registers at most once. The application context is captured and reused for each settings
        // reload.
        if (observer != null) return;
        Context app = context.getApplicationContext();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                settings.accept(app);
                for (ImageView image : new ArrayList<>(entries.keySet())) {
                    if (image != null) apply(image);
                }
            }
        };
        app.getContentResolver().registerContentObserver(ModuleSettings.URI, false, observer);
    }

    /**
     * When disabled, restores the original drawable. Otherwise it first asks the pack for a
     * drawable for the Settings package. If that yields null, it asks for a bitmap sized to the
     * image's layout width, or 48dp when the width is not positive; at density 3 that is 144px.
     */
    private void apply(ImageView image) {
        Entry entry = entries.get(image);
        if (entry == null) return;
        if (!enabled.getAsBoolean()) {
            image.setImageDrawable(entry.original);
            return;
        }
        try {
            if (entry.preview == null) {
                Context context = image.getContext();
                entry.preview = (Drawable) drawableIcon.invoke(entry.pack, context,
                        "com.android.settings", null);
                if (entry.preview == null) {
                    int size = image.getLayoutParams().width;
                    if (size <= 0) {
                        size = Math.round(48 * context.getResources()
                                .getDisplayMetrics().density);
                    }
                    Bitmap bitmap = (Bitmap) bitmapIcon.invoke(entry.pack,
                            context, "com.android.settings",
                            "ComponentInfo{com.android.settings/com.android.settings.Settings}",
                            size, android.os.Process.myUserHandle(), null);
                    if (bitmap != null) {
                        entry.preview = new BitmapDrawable(context.getResources(), bitmap);
                    }
                }
            }
            // A preview that is still null leaves the current image and is retried on the next
            // apply.
            if (entry.preview != null) image.setImageDrawable(entry.preview);
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Errors are logged only once per entry, so repeated settings changes don't flood the
            // log.
            if (!entry.errorLogged) {
                entry.errorLogged = true;
                log.accept("Cannot create Settings icon pack preview", error);
            }
        }
    }

    /**
     * Per-image state: the pack item, the drawable shown before replacement, and the cached
     * preview.
     */
    private static final class Entry {
        final Object pack;
        final Drawable original;
        Drawable preview;
        boolean errorLogged;

        Entry(Object pack, Drawable original) {
            this.pack = pack;
            this.original = original;
        }
    }
}
