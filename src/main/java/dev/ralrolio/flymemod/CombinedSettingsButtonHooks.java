/*
 * Swaps the classic combined header's notification filter button for a Settings button and
 * restores the button's own image and description when the swap no longer applies. apply makes the
 * decision and is rerun after header inflation, after button position updates, after a quick
 * settings callback and after the button reloads its resource, because each of these may write the
 * image again. One Original per header remembers the button's own drawable and description. Clicks
 * are redirected to the header's Settings listener only while shouldReplace holds, and refresh
 * reapplies to every header seen so far.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Turns the classic combined header's notification filter button into a Settings button.
 */
final class CombinedSettingsButtonHooks {
    private static final String HEADER = "com.flyme.systemui.statusbar.phone.StatusBarHeaderView";
    private static final String BUTTON = "com.flyme.systemui.statusbar.notification.CornerAlphaOptimizedImageButton";
    private static final String QS = "com.flyme.systemui.qs.MzQSImpl";

    /**
     * Called with the header's context before each decision so that enabled reflects the current
     * settings.
     */
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;

    private final Class<?> headerType;
    private final Field button;
    private final Field classicOwner;
    private final Field settingListener;
    private final Method classicMode;
    private final Field qsHeader;
    /**
     * Resource ids are read from SystemUI's R classes once, at construction.
     */
    private final int settingsIcon;
    private final int settingsDescription;
    /**
     * Weak keys let headers be collected; refresh only reaches headers that apply has already
     * seen.
     */
    private final Map<View, Original> originals = new WeakHashMap<>();

    CombinedSettingsButtonHooks(
            ClassLoader loader,
            Consumer<Context> settings,
            BooleanSupplier enabled,
            BiConsumer<String, Throwable> log
    ) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;

        headerType = loader.loadClass(HEADER);
        button = headerType.getField("mQSNotificationFilterBtn");
        classicOwner = headerType.getField("mIsBelongToClassicPanel");
        settingListener = headerType.getField("mSettingClickListener");
        classicMode = headerType.getDeclaredMethod("isClassicalPanel");

        Class<?> qs = loader.loadClass(QS);
        qsHeader = qs.getField("mHeader");
        // These results are discarded; the lookups make construction throw if a hooked method is
        // absent.
        qs.getDeclaredMethod("lambda$onComponentCreated$1", View.class);
        qs.getDeclaredMethod("lambda$onComponentCreated$3", Boolean.class);
        headerType.getDeclaredMethod("updateEditButtonPosition");
        headerType.getDeclaredMethod("onFinishInflate");
        loader.loadClass(BUTTON).getDeclaredMethod("updateResource");

        settingsIcon = loader.loadClass("com.android.systemui.res.R$drawable")
                .getField("qs_tiles_setting_icon").getInt(null);
        settingsDescription = loader.loadClass("com.android.systemui.res.R$string")
                .getField("accessibility_quick_settings_settings").getInt(null);
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        installer.hook(HEADER, "onFinishInflate", chain -> {
            Object result = chain.proceed();
            // Passes false because the original inflate code is not treated as having just written
            // the image.
            apply((View) chain.getThisObject(), false);
            return result;
        });
        installer.hook(HEADER, "updateEditButtonPosition", chain -> {
            Object result = chain.proceed();
            apply((View) chain.getThisObject(), true);
            return result;
        });
        // Reapply after this callback has written the button image.
        installer.hook(QS, "lambda$onComponentCreated$3", chain -> {
            Object result = chain.proceed();
            apply((View) qsHeader.get(chain.getThisObject()), true);
            return result;
        }, Boolean.class);
        installer.hook(BUTTON, "updateResource", chain -> {
            Object result = chain.proceed();
            View header = findHeader((View) chain.getThisObject());
            if (header != null) apply(header, true);
            return result;
        });
        // While replaced, a click on the button goes to the header's Settings listener.
        installer.hook(QS, "lambda$onComponentCreated$1", chain -> {
            View header = (View) qsHeader.get(chain.getThisObject());
            settings.accept(header.getContext());
            if (!shouldReplace(header)) return chain.proceed();
            View.OnClickListener flymeSettings = (View.OnClickListener) settingListener.get(header);
            flymeSettings.onClick((View) chain.getArg(0));
            return null;
        }, View.class);
        deoptimize.accept(headerType.getDeclaredMethod("updateResources"));
    }

    private boolean shouldReplace(View header) throws ReflectiveOperationException {
        // Boolean.TRUE.equals also treats a null result from the reflective call as not classic.
        return enabled.getAsBoolean()
                && classicOwner.getBoolean(header)
                && Boolean.TRUE.equals(classicMode.invoke(header));
    }

    /**
     * Walks up the parent chain; returns null when the button is not inside a header, so the
     * updateResource hook then does nothing.
     */
    private View findHeader(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View ancestor) {
            if (headerType.isInstance(ancestor)) return ancestor;
            parent = ancestor.getParent();
        }
        return null;
    }

    /**
     * nativeImageWritten means the original code just set an image: that image becomes the saved
     * one, is overwritten again when replacing and is kept when not. Otherwise the icon is set
     * only on the first switch and the saved drawable is put back on restore. Example: inflated
     * while enabled saves D and shows the icon; after disabling, refresh restores D.
     */
    private void apply(View header, boolean nativeImageWritten) throws ReflectiveOperationException {
        if (header == null) return;
        ImageView imageView = (ImageView) button.get(header);
        if (imageView == null) return;

        // Load the current settings before deciding whether to replace the button.
        settings.accept(header.getContext());
        Original original = originals.get(header);
        if (original == null) {
            original = new Original(imageView);
            originals.put(header, original);
        }
        // Keeps the saved drawable current with whatever the original code last wrote.
        if (nativeImageWritten) original.drawable = imageView.getDrawable();

        boolean replace = shouldReplace(header);
        if (replace) {
            if (nativeImageWritten || !original.replaced) imageView.setImageResource(settingsIcon);
            imageView.setContentDescription(header.getResources().getString(settingsDescription));
        } else if (original.replaced) {
            if (!nativeImageWritten) imageView.setImageDrawable(original.drawable);
            imageView.setContentDescription(original.description);
        }
        // Recorded after the image work so the next call knows whether a restore is needed.
        original.replaced = replace;
    }

    /**
     * Passes false so refresh never replaces the saved drawable; errors are logged per header and
     * the loop continues.
     */
    void refresh() {
        for (View header : new ArrayList<>(originals.keySet())) {
            try {
                apply(header, false);
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.accept("Cannot refresh combined shade Settings button", e);
            }
        }
    }

    /**
     * The description is captured once per header, while the drawable is refreshed whenever the
     * original code writes a new image.
     */
    private static final class Original {
        final CharSequence description;
        Drawable drawable;
        boolean replaced;

        Original(ImageView imageView) {
            drawable = imageView.getDrawable();
            description = imageView.getContentDescription();
        }
    }
}
