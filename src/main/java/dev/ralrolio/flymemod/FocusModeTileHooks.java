/*
 * Reads and toggles the focus mode inside the SystemUI process by reflection on
 * com.android.focusmode.FocusModeHelper, whose methods are looked up once in the constructor.
 * install hooks the SystemUI application's onCreate and, after it runs, registers a receiver that
 * answers ordered broadcasts for the tile action. Each request goes to queryOrToggle, which reads
 * the helper's current mode, flips it if asked, and returns a Bundle describing the mode,
 * including a rendered PNG icon. currentFocusKind gives the same classification without building a
 * Bundle or changing anything.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

final class FocusModeTileHooks {
    /**
     * Method handles resolved once from the supplied class loader. A missing method makes the
     * constructor throw, so a built instance always holds all of them.
     */
    private final Class<?> helperClass;
    private final Method getInstance;
    private final Method getFocusMode;
    private final Method getName;
    private final Method getDescription;
    private final Method getIcon;
    private final Method getIconName;
    private final Method setFocusMode;
    private final BiConsumer<String, Throwable> log;
    /**
     * Set after the first receiver registration, so a repeated onCreate on this instance does not
     * register a second receiver.
     */
    private boolean registered;

    /**
     * Throws ReflectiveOperationException if the helper class or any of the seven methods is
     * absent. The caller must handle that before calling install.
     */
    FocusModeTileHooks(ClassLoader classLoader, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.log = log;
        helperClass = classLoader.loadClass("com.android.focusmode.FocusModeHelper");
        getInstance = helperClass.getMethod("getInstance");
        getFocusMode = helperClass.getMethod("getFocusMode");
        getName = helperClass.getMethod("getName", Context.class);
        getDescription = helperClass.getMethod("getDescription", Context.class);
        getIcon = helperClass.getMethod("getIcon", Context.class);
        getIconName = helperClass.getMethod("getIconName", Context.class);
        setFocusMode = helperClass.getMethod("setFocusMode", Context.class, boolean.class);
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(
                "com.android.systemui.SystemUIApplication",
                "onCreate",
                chain -> {
                    // The original onCreate runs first, so the receiver is registered only once
                    // the application is set up. Its result is returned unchanged.
                    var result = chain.proceed();
                    Context context = (Context) chain.getThisObject();
                    // Restricted to the main SystemUI process. Other processes that create this
                    // application get no receiver.
                    if (!registered
                            && "com.android.systemui".equals(Application.getProcessName())) {
                        context.registerReceiver(
                                new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context receiverContext, Intent intent) {
                                        // Only ordered broadcasts with the matching action are
                                        // handled, because the answer travels back through the
                                        // result code, data and extras.
                                        if (!isOrderedBroadcast()
                                                || !FocusDndTileService.ACTION.equals(
                                                intent.getAction())) {
                                            return;
                                        }
                                        try {
                                            boolean toggle =
                                                    intent.getBooleanExtra("toggle", false);
                                            KeyguardManager km =
                                                    receiverContext.getSystemService(KeyguardManager.class);
                                            // Toggling is refused when the device is locked or the
                                            // keyguard service is unavailable. The reason goes in
                                            // the result data, and the result code stays as the
                                            // sender set it. Plain queries still run while locked.
                                            if (toggle && (km == null || km.isDeviceLocked())) {
                                                setResultData("请先解锁设备");
                                                return;
                                            }
                                            setResultExtras(queryOrToggle(receiverContext, toggle));
                                            // RESULT_OK is set only after the extras are in place.
                                            // On an exception the code stays unchanged and the
                                            // result data carries a failure text.
                                            setResultCode(Activity.RESULT_OK);
                                        } catch (Exception error) {
                                            log.accept("Cannot handle focus mode tile request", error);
                                            setResultData("专注模式状态读取失败");
                                        }
                                    }
                                },
                                new IntentFilter(FocusDndTileService.ACTION),
                                FocusDndTileService.PERMISSION,
                                new Handler(Looper.getMainLooper()),
                                Context.RECEIVER_EXPORTED);
                        registered = true;
                    }
                    return result;
                });
    }

    private Bundle queryOrToggle(Context context, boolean toggle)
            throws ReflectiveOperationException {
        // getInstance is static, so it is invoked with a null receiver.
        Object helper = getInstance.invoke(null);
        Object mode = getFocusMode.invoke(helper);
        // A null mode counts as disabled. isEnabled is looked up on the mode's runtime class on
        // every call.
        boolean enabled = mode != null
                && (boolean) mode.getClass().getMethod("isEnabled").invoke(mode);
        if (toggle) {
            // The mode is read again after setting it. If it now reads null, the new state is
            // assumed to be the inverse of the old one.
            setFocusMode.invoke(helper, context, !enabled);
            mode = getFocusMode.invoke(helper);
            enabled = mode != null
                    ? (boolean) mode.getClass().getMethod("isEnabled").invoke(mode)
                    : !enabled;
        }
        String name = (String) getName.invoke(helper, context);
        String subtitle = (String) getDescription.invoke(helper, context);
        String iconName = (String) getIconName.invoke(helper, context);
        String ruleId = null;
        boolean driving = false;
        // Rule id and driving flag are optional. A mode class lacking either method leaves them at
        // null and false.
        if (mode != null) {
            try {
                ruleId = (String) mode.getClass().getMethod("getRuleId").invoke(mode);
            } catch (ReflectiveOperationException ignored) {
                // Optional extra detail.
            }
            try {
                driving =
                        (boolean) mode.getClass().getMethod("isDrivingMode").invoke(mode);
            } catch (ReflectiveOperationException ignored) {
                // Optional extra detail.
            }
        }
        FocusModeSupport.FocusKind kind =
                FocusModeSupport.classify(ruleId, name, iconName, driving);
        Bundle out = new Bundle();
        // Keys written: state, enabled, label, subtitle and kind, plus rule_id, icon_name and
        // icon_png when available.
        out.putInt(
                "state",
                enabled
                        ? Tile.STATE_ACTIVE
                        : Tile.STATE_INACTIVE);
        out.putBoolean("enabled", enabled);
        out.putString(
                "label",
                name != null && !name.isBlank() ? name : FocusModeSupport.defaultLabel(context, kind));
        out.putString(
                "subtitle", subtitle != null ? subtitle : (enabled ? "已开启" : "已关闭"));
        out.putString("kind", kind.name());
        if (ruleId != null) {
            out.putString("rule_id", ruleId);
        }
        if (iconName != null) {
            out.putString("icon_name", iconName);
        }
        Drawable icon = null;
        // For the rule id "dnd" the icon is looked up by name among the hosting package's
        // drawables. getIdentifier returns 0 when none exists, which leaves no icon and so no
        // icon_png entry.
        if ("dnd".equals(ruleId)) {
            int dndId = context
                    .getResources()
                    .getIdentifier(
                            "ic_control_dnd",
                            "drawable",
                            context.getPackageName());
            if (dndId != 0) {
                icon = context.getDrawable(dndId);
            }
        } else {
            icon = (Drawable) getIcon.invoke(helper, context);
        }
        byte[] iconPng = renderIconPng(icon);
        if (iconPng != null) {
            out.putByteArray("icon_png", iconPng);
        }
        return out;
    }

    /**
     * Mirrors the classification in queryOrToggle without reading the description or icon. A null
     * context, or any reflective or runtime failure, yields null.
     */
    FocusModeSupport.FocusKind currentFocusKind(Context context) {
        if (context == null) {
            return null;
        }
        try {
            Object helper = getInstance.invoke(null);
            Object mode = getFocusMode.invoke(helper);
            String name = (String) getName.invoke(helper, context);
            String iconName = (String) getIconName.invoke(helper, context);
            String ruleId = null;
            boolean driving = false;
            if (mode != null) {
                try {
                    ruleId = (String) mode.getClass().getMethod("getRuleId").invoke(mode);
                } catch (ReflectiveOperationException ignored) {
                    // Optional extra detail.
                }
                try {
                    driving =
                            (boolean) mode
                                    .getClass()
                                    .getMethod("isDrivingMode")
                                    .invoke(mode);
                } catch (ReflectiveOperationException ignored) {
                    // Optional extra detail.
                }
            }
            return FocusModeSupport.classify(ruleId, name, iconName, driving);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Draws the drawable at 96 by 96 pixels, tinted white, and returns PNG bytes. Returns null for
     * a null drawable or a drawing failure.
     */
    private static byte[] renderIconPng(Drawable source) {
        if (source == null) {
            return null;
        }
        int size = 96;
        try {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Drawing a new mutable copy from the constant state keeps the tint and bounds from
            // altering the shared drawable. Without a constant state, the source itself is tinted.
            Drawable drawable =
                    source.getConstantState() != null
                            ? source.getConstantState().newDrawable().mutate()
                            : source;
            drawable.setTint(0xFFFFFFFF);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality argument has no effect on lossless PNG. The bitmap is recycled right
            // after its pixels are written to the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return out.toByteArray();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
