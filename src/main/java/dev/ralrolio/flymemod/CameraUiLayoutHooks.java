/*
 * Rearranges the host camera's top bar and adds two corner shortcut buttons next to the zoom
 * control, all driven by module preferences. install loads optional host classes and registers
 * hooks. After the smartbar lays out, the chosen top icons are hidden and the rest are re-laid
 * out, in a rounded capsule when the menu icon stays. CornerOverlayController then mirrors the
 * hidden icons as round buttons whose clicks replay the host's own click paths through reflection.
 * Other hooks force beauty off, move beauty and watermark into the settings list, scale the
 * shutter and redraw the HDR icon with a corrected offset and rotation. Settings sit in volatile
 * fields that a preference listener refreshes; UI refreshes are posted to the main thread and held
 * back while the activity is paused.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds one set of settings plus weak references to the live host objects (click handler, common
 * UI, smartbar, setting UI, overlay). Every hook reads these instead of keeping its own copy, so a
 * new host instance only has to replace the reference.
 */
final class CameraUiLayoutHooks {
    /**
     * Key of an existing settings item; the custom items are inserted right after it, or at the
     * end of the list when it is absent.
     */
    private static final String KEY_SUPER_PORTRAIT = "mz_pref_super_portrait_key";
    /**
     * Keys for the two injected menu items. They are removed and re-added on every injection pass,
     * and the item-click hook intercepts them so the host never handles them.
     */
    private static final String KEY_MENU_BEAUTY = "flymemod_menu_beauty_key";
    private static final String KEY_MENU_WATERMARK = "flymemod_menu_watermark_key";

    /**
     * Roles group one or more top-bar view ids under one meaning; for example, both beauty ids map
     * to ROLE_BEAUTY. The corner settings pick a role, never a view.
     */
    private static final int ROLE_NONE = 0;
    private static final int ROLE_FLASH = 1;
    private static final int ROLE_HDR = 2;
    private static final int ROLE_LIVE_PHOTO = 3;
    private static final int ROLE_BEAUTY = 4;
    private static final int ROLE_FILTER = 5;
    private static final int ROLE_MENU = 6;

    /**
     * SRC_IN keeps the icon's alpha but paints every visible pixel opaque black; it is applied to
     * the beauty menu icon only while that item is selected.
     */
    private static final ColorFilter BLACK_TINT =
            new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);

    // HDR 图标校准系数
    private static final float HDR_LANDSCAPE_SHRINK = 0.16f;
    /**
     * HDR drawing offsets, as fractions of the drawable's width and height.
     * drawCalibratedHdrLottie and MirrorIconView blend the OFF pair into the ON pair by
     * hdrOnFactor; HDR_LANDSCAPE_SHRINK is the most that hdrLandscapeScale takes off the scale
     * when the icon is turned 90 degrees.
     */
    private static final float HDR_OFF_NORM_OFFSET_X = -8f / 110f;
    private static final float HDR_OFF_NORM_OFFSET_Y = 0f / 17f;
    private static final float HDR_ON_NORM_OFFSET_X = -1.5f / 110f;
    private static final float HDR_ON_NORM_OFFSET_Y = 1f / 17f;

    /**
     * Cached in place of a Method when a no-arg lookup failed, so later calls skip the
     * class-hierarchy walk; a cached null could not be told apart from "not yet looked up".
     */
    private static final Object NO_METHOD_SENTINEL = new Object();
    /**
     * Per-class map from method name to Method or NO_METHOD_SENTINEL; it is concurrent because
     * hooks may call invokeNoArg from more than one thread.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Object>> NO_ARG_METHOD_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Capsule layout of one smartbar, written by relayoutSmartbarIfNeeded and read by the
     * dispatchDraw and dispatchTouchEvent hooks.
     */
    private static final class TopCapsuleState {
        /**
         * Capsule bounds in smartbar coordinates; an empty rect means there is nothing to draw.
         */
        final RectF rect = new RectF();
        final List<View> leftViews = new ArrayList<>();
        /**
         * slotCenters[i] is the x centre of leftViews.get(i); the two lists are always replaced
         * together, so their indices match.
         */
        float[] slotCenters = new float[0];
        /**
         * View chosen on ACTION_DOWN; every later event of the same gesture goes to it, and it is
         * cleared on UP or CANCEL.
         */
        View activeTouchTarget;
    }

    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    /**
     * Every UI refresh is posted here, because the preference listener and host hooks can fire
     * while a layout or draw pass is running.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field on purpose: SharedPreferences holds registered listeners weakly, so a lambda
     * with no other reference could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Volatile because readSettings can run on the listener's thread while hooks read these values
     * on the UI thread. cornerLeft picks flash, HDR, live photo or beauty (1 to 4); cornerRight
     * picks filter or menu (1 or 2); 0 means no button.
     */
    private volatile int cornerLeft = 0;
    private volatile int cornerRight = 0;
    private volatile int beautyButtonMode = 0;
    private volatile boolean hideWatermarkToMenu = false;
    private volatile boolean shutterScaleEnabled = false;
    private volatile int shutterScalePercent = 120;

    /**
     * activityPaused is set by the onPause and onResume hooks. While it is true, preference
     * changes only raise pendingUiRefresh, and onResume then posts a single refreshAllUi.
     */
    private volatile boolean activityPaused = false;
    private volatile boolean pendingUiRefresh = false;
    private volatile boolean idsResolved = false;

    /**
     * Weak, so the hooks never keep a destroyed activity's objects alive; each is refreshed
     * whenever the matching host method runs again.
     */
    private WeakReference<Object> smbClickRef = new WeakReference<>(null);
    private WeakReference<Object> commonUiRef = new WeakReference<>(null);
    private WeakReference<ViewGroup> smartbarRef = new WeakReference<>(null);
    private WeakReference<Object> settingUiRef = new WeakReference<>(null);
    private WeakReference<CornerOverlayController> overlayRef = new WeakReference<>(null);

    // HDR RotateLottie 反射缓存
    private Field fRotateLottieCurrentDegree;
    /**
     * Fields of RotateLottieAnimationView read by reflection. Any of them may be null, and each
     * use checks; the onDraw hook is only installed when the current and target degree fields were
     * found.
     */
    private Field fRotateLottieTargetDegree;
    private Field fRotateLottieStartTime;
    private Field fRotateLottieEndTime;
    private Field fRotateLottieStartDegree;
    private Field fRotateLottieSpeed;
    private Field fRotateLottieClockwise;
    private Field fRotateLottieIntrinsicWidth;
    private Method mLottieGetProgress;

    /**
     * WeakHashMap, so a smartbar dropped by the host also drops its capsule state without an
     * explicit clear.
     */
    private final Map<ViewGroup, TopCapsuleState> topCapsuleStates = new WeakHashMap<>();
    /**
     * Fill colour for the capsule background, set in the constructor to white at low alpha.
     */
    private final Paint topCapsulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Resource ids resolved by name in resolveIds. getIdentifier returns 0 for a missing name,
     * which is why every comparison below also checks that the id is non-zero.
     */
    private int idFlashlightControl;
    private int idHdrControlLayout;
    private int idHdrControl;
    private int idHdrLottie;
    private int idLivePhotoLayout;
    private int idLivePhotoLottie;
    private int idSnapshotLivePhotoLayout;
    private int idSnapshotLivePhotoLottie;
    private int idFbControl;
    private int idFbVideoControl;
    private int idFilterControl;
    private int idMenuControl;
    private int idZoomIndicatorLayout;
    private int idOutZoomClickList;
    private int idZoomCircleBoardView;
    private int idMakeupControlView;
    private int idFrontFovImageView;
    private int idSatMacroImageView;
    private int idSatEdofImageView;
    private int idAsdImageView;
    private int idDrawableCircleItemBg;
    private int idDrawableFbOff;
    private int idDrawableFbLight;
    private int idDrawableFbSmart;
    private int idDrawableMarkOff;
    private int idDrawableMarkOn;
    private int idStringWatermarkStyle;
    private int idStringBeautyFallback;
    private int idDimenZoomClickWidth;
    private int idDimenItemViewPadding;

    /**
     * Optional host classes; loadOptional leaves them null when the class is missing, and every
     * user checks for null before use.
     */
    private Class<?> clsDeviceHelper;
    private Class<?> clsQuickRecordImpl;
    private Class<?> clsCoexistSwitch;
    private Class<?> clsSettingItemBean;
    private Class<?> clsLivePhotoHandler;
    private Class<?> clsVideoParamType;
    private Class<?> clsCommonUiHint;
    private Class<?> clsSmbButton;

    /**
     * Used together by isNormalPhotoMode; if either is null, every mode counts as normal photo
     * mode.
     */
    private Object enumModeAuto;
    private Method mCameraModeIsType;

    /**
     * Re-entrancy guard: while applyShutterScale sets a scale, the setScaleX and setScaleY hooks
     * see TRUE and pass the value through without multiplying it again.
     */
    private final ThreadLocal<Boolean> applyingShutterScale = new ThreadLocal<>();

    /**
     * Builds the capsule paint and the preference listener; nothing is hooked or registered until
     * install and observePreferences run.
     */
    CameraUiLayoutHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
        topCapsulePaint.setStyle(Paint.Style.FILL);
        topCapsulePaint.setColor(0x1CFFFFFF);
        // The listener rereads all settings on any relevant key and acts only when a value really
        // changed. This avoids a full UI refresh on every unrelated preference write.
        this.prefListener = (prefs, key) -> {
            if (!isRelevantSettingKey(key)) return;
            boolean changed = readSettings();
            if (!changed) return;
            // Refreshing a paused activity's views would be wasted work, so the refresh is only
            // flagged and the onResume hook posts it.
            if (activityPaused) {
                pendingUiRefresh = true;
            } else {
                mainHandler.post(this::refreshAllUi);
            }
        };
    }

    /**
     * Entry point; call it once with the host's class loader. readSettings runs first so the
     * summary log line shows current values. Class lookups use loadOptional so a missing class
     * only disables the features that need it.
     */
    void install(ClassLoader classLoader,
                 SignalHooks.Installer hook,
                 Consumer<Method> deoptimize) {
        readSettings();
        try {
            clsDeviceHelper = loadOptional(classLoader,
                    "com.meizu.media.camera.util.DeviceHelper");
            clsQuickRecordImpl = loadOptional(classLoader,
                    "com.meizu.media.camera.impl.QuickRecordImpl");
            clsCoexistSwitch = loadOptional(classLoader,
                    "y4.a");
            clsLivePhotoHandler = loadOptional(classLoader,
                    "com.meizu.media.camera.livephoto.MzLivePhotoHandler");
            clsVideoParamType = loadOptional(classLoader,
                    "com.meizu.media.camera.Contants$VideoParamType");
            clsCommonUiHint = loadOptional(classLoader,
                    "com.meizu.media.camera.ui.MzCommonUI$Hint");
            clsSmbButton = loadOptional(classLoader,
                    "com.meizu.media.camera.ui.MzCommonUI$SmbButton");
            clsSettingItemBean = loadOptional(classLoader,
                    "com.meizu.media.camera.ui.MzSettingUI$SettingItemBean");
            Class<?> cls = loadOptional(classLoader,
                    "com.meizu.media.camera.mode.CameraModeType");
            Class<?> enumCls = loadOptional(classLoader,
                    "com.meizu.media.camera.mode.CameraModeType$ModeType");
            if (cls != null && enumCls != null) {
                enumModeAuto = getEnumConstant(enumCls, "AUTO");
                try {
                    // Looked up as a declared method that takes the mode enum; isNormalPhotoMode
                    // invokes it with a null receiver, so it is expected to be static.
                    mCameraModeIsType = cls.getDeclaredMethod("B", enumCls);
                    mCameraModeIsType.setAccessible(true);
                } catch (Throwable ignored) {}
            }

            // Each installer catches and logs its own failures, so one missing host method does
            // not stop the later groups from installing.
            hookLifecycle(classLoader, hook);
            hookSmartbar(classLoader, hook);
            hookZoomUi(classLoader, hook);
            hookCommonUiAndClick(classLoader, hook);
            hookSettingMenu(classLoader, hook);
            hookBeautyForceOff(classLoader, hook);
            hookShutterScale(classLoader, hook);

            log.accept("Camera UI layout hooks registered"
                    + " (left=" + cornerLeft
                    + ", right=" + cornerRight
                    + ", beautyMode=" + beautyButtonMode
                    + ", hideWatermark=" + hideWatermarkToMenu
                    + ", shutterScale=" + (shutterScaleEnabled ? shutterScalePercent : 100) + "%)", null);
        } catch (Throwable t) {
            // Only a failure outside the per-group try blocks lands here, and it stops any hook
            // groups not yet registered.
            log.accept("Cannot install camera UI layout hooks", t);
        }
    }

    /**
     * A null key, which newer platform versions pass to listeners after the preferences are
     * cleared, counts as relevant, so clearing also leads to a reread.
     */
    private static boolean isRelevantSettingKey(String key) {
        return key == null
                || "camera_corner_bottom_left".equals(key)
                || "camera_corner_bottom_right".equals(key)
                || "camera_beauty_button_mode".equals(key)
                || "camera_hide_watermark_to_menu".equals(key)
                || "camera_shutter_scale_enabled".equals(key)
                || "camera_shutter_scale_percent".equals(key);
    }

    /**
     * Reads all six values before assigning any, so a RuntimeException part-way leaves the
     * previous settings intact and returns false. Returns true only if at least one value differs
     * from the current one.
     */
    private boolean readSettings() {
        try {
            int newLeft = preferences.getInt("camera_corner_bottom_left", 0);
            int newRight = preferences.getInt("camera_corner_bottom_right", 0);
            int newBeauty = preferences.getInt("camera_beauty_button_mode", 0);
            boolean newHideWm = preferences.getBoolean("camera_hide_watermark_to_menu", false);
            boolean newShutterScaleEnabled = preferences.getBoolean("camera_shutter_scale_enabled", false);
            // The raw percent goes through ModuleSettings.cameraShutterScalePercent before being
            // stored, so the rest of this class only sees the value it returns.
            int newShutterScalePercent = ModuleSettings.cameraShutterScalePercent(
                    preferences.getInt("camera_shutter_scale_percent", 120));
            boolean changed = newLeft != cornerLeft || newRight != cornerRight
                    || newBeauty != beautyButtonMode || newHideWm != hideWatermarkToMenu
                    || newShutterScaleEnabled != shutterScaleEnabled
                    || newShutterScalePercent != shutterScalePercent;
            cornerLeft = newLeft;
            cornerRight = newRight;
            beautyButtonMode = newBeauty;
            hideWatermarkToMenu = newHideWm;
            shutterScaleEnabled = newShutterScaleEnabled;
            shutterScalePercent = newShutterScalePercent;
            return changed;
        } catch (RuntimeException t) {
            log.accept("Cannot read camera UI layout settings", t);
            return false;
        }
    }

    /**
     * Only touched from observePreferences; it stops the listener from being registered twice when
     * both the app onCreate hook and setMCommonUI call in.
     */
    private boolean observing;

    /**
     * Rereads settings on every call, even when already registered, so values written while no
     * listener was attached still take effect.
     */
    private void observePreferences() {
        readSettings();
        if (observing) return;
        try {
            preferences.registerOnSharedPreferenceChangeListener(prefListener);
            observing = true;
        } catch (RuntimeException t) {
            log.accept("Cannot observe camera UI layout settings", t);
        }
    }

    /**
     * Resolves all ids once per process; idsResolved is set only at the end, so a null context or
     * an exception leaves the work for the next caller.
     */
    private void resolveIds(Context ctx) {
        if (idsResolved || ctx == null) return;
        Resources r = ctx.getResources();
        String pkg = ctx.getPackageName();
        idFlashlightControl = r.getIdentifier("flashlight_control", "id", pkg);
        idHdrControlLayout = r.getIdentifier("hdr_control_layout", "id", pkg);
        idHdrControl = r.getIdentifier("hdr_control", "id", pkg);
        idHdrLottie = r.getIdentifier("hdr_control_lottie_view", "id", pkg);
        idLivePhotoLayout = r.getIdentifier("live_photo_control_layout", "id", pkg);
        idLivePhotoLottie = r.getIdentifier("live_photo_control_lottie_view", "id", pkg);
        idSnapshotLivePhotoLayout = r.getIdentifier("snapshot_live_photo_control_layout", "id", pkg);
        idSnapshotLivePhotoLottie = r.getIdentifier("snapshot_live_photo_control_lottie_view", "id", pkg);
        idFbControl = r.getIdentifier("fb_control", "id", pkg);
        idFbVideoControl = r.getIdentifier("fb_video_control", "id", pkg);
        idFilterControl = r.getIdentifier("filter_control", "id", pkg);
        idMenuControl = r.getIdentifier("menu_control", "id", pkg);
        idZoomIndicatorLayout = r.getIdentifier("mz_zoom_indicator_layout", "id", pkg);
        idOutZoomClickList = r.getIdentifier("mz_out_zoom_click_list", "id", pkg);
        idZoomCircleBoardView = r.getIdentifier("mz_zoom_circle_board_view", "id", pkg);
        idMakeupControlView = r.getIdentifier("mz_makeup_control_view", "id", pkg);
        idFrontFovImageView = r.getIdentifier("mz_front_fov_image_view", "id", pkg);
        idSatMacroImageView = r.getIdentifier("mz_sat_macro_image_view", "id", pkg);
        idSatEdofImageView = r.getIdentifier("mz_sat_edof_image_view", "id", pkg);
        idAsdImageView = r.getIdentifier("mz_asd_image_view", "id", pkg);
        idDrawableCircleItemBg = r.getIdentifier("circle_item_bg", "drawable", pkg);
        idDrawableFbOff = r.getIdentifier("mz_ic_tab_fb_off", "drawable", pkg);
        idDrawableFbLight = r.getIdentifier("mz_ic_tab_fb_light", "drawable", pkg);
        idDrawableFbSmart = r.getIdentifier("mz_ic_tab_fb_smart", "drawable", pkg);
        idDrawableMarkOff = r.getIdentifier("mark_pro", "drawable", pkg);
        idDrawableMarkOn = r.getIdentifier("mark_pro_black", "drawable", pkg);
        // Falls back to other resource names when the preferred ones are missing; if both are
        // missing the id stays 0 and the watermark bean gets icon id 0.
        if (idDrawableMarkOff == 0) {
            idDrawableMarkOff = r.getIdentifier("mz_ic_setting_fs_mark_off", "drawable", pkg);
        }
        if (idDrawableMarkOn == 0) {
            idDrawableMarkOn = r.getIdentifier("mz_ic_setting_fs_mark_on", "drawable", pkg);
        }
        idStringWatermarkStyle = r.getIdentifier("mz_setting_watermark_style", "string", pkg);
        idStringBeautyFallback = r.getIdentifier("mz_setting_light_fb_title", "string", pkg);
        if (idStringBeautyFallback == 0) {
            idStringBeautyFallback = r.getIdentifier("mz_setting_ai_super_portrait", "string", pkg);
        }
        idDimenZoomClickWidth = r.getIdentifier("mz_zoom_click_item_width", "dimen", pkg);
        idDimenItemViewPadding = r.getIdentifier("item_view_padding", "dimen", pkg);
        // Set last on purpose: a throw above leaves this false, and the next layout pass tries
        // again.
        idsResolved = true;
    }

    /**
     * Tracks activity pause state for both activity classes and resolves ids as early as the
     * application's onCreate.
     */
    private void hookLifecycle(ClassLoader classLoader, SignalHooks.Installer hook) {
        try {
            hook.hook("com.meizu.media.camera.app.CameraApp", "onCreate",
                    chain -> {
                        observePreferences();
                        // The hooked object is the host Application, which is a Context, so ids
                        // are resolved before any UI exists.
                        resolveIds((Context) chain.getThisObject());
                        return chain.proceed();
                    });
        } catch (Throwable t) {
            log.accept("Cannot hook CameraApp.onCreate for UI layout", t);
        }

        final String[] activityClassNames = {
                "com.meizu.media.camera.CameraActivity",
                "com.meizu.media.camera.simplify.CameraSimplifyActivity",
        };
        // Each activity class is handled independently. getDeclaredMethod first checks that the
        // class declares the method itself, so a class that only inherits onPause or onResume is
        // skipped instead of the hook failing.
        for (String className : activityClassNames) {
            try {
                Class<?> actCls = classLoader.loadClass(className);
                try {
                    actCls.getDeclaredMethod("onPause");
                    hook.hook(className, "onPause", chain -> {
                        // Set before proceed, so any preference change during the host's own pause
                        // work is already deferred.
                        activityPaused = true;
                        CornerOverlayController oc = overlayRef.get();
                        if (oc != null) {
                            oc.setPaused(true);
                        }
                        return chain.proceed();
                    });
                } catch (NoSuchMethodException ignored) {}
                try {
                    actCls.getDeclaredMethod("onResume");
                    hook.hook(className, "onResume", chain -> {
                        activityPaused = false;
                        // proceed runs first, so the overlay resumes and the pending refresh is
                        // posted only after the host's onResume code has run.
                        Object result = chain.proceed();
                        CornerOverlayController oc = overlayRef.get();
                        if (oc != null) {
                            oc.setPaused(false);
                        }
                        // Cleared before posting, so one deferred change produces exactly one
                        // refreshAllUi even if more changes arrive later.
                        if (pendingUiRefresh) {
                            pendingUiRefresh = false;
                            mainHandler.post(this::refreshAllUi);
                        }
                        return result;
                    });
                } catch (NoSuchMethodException ignored) {}
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Installs five hooks around the top bar plus the HDR draw hook. The four ViewGroup hooks are
     * global, so each checks for the exact smartbar class before doing anything.
     */
    private void hookSmartbar(ClassLoader classLoader, SignalHooks.Installer hook) {
        final String targetClassName = "com.meizu.media.camera.views.MzSmartbarContainer";
        try {
            Class<?> smartbarCls = classLoader.loadClass(targetClassName);

            // 缓存 MzSmartbarContainer 的反射字段用于 relayout
            fSmartbarWidth = findField(smartbarCls, "f12259a", "a");
            fSmartbarHeight = findField(smartbarCls, "f12260b", "b");
            fSmartbarItemWidth = findField(smartbarCls, "f12262d", "d");
            fSmartbarCurveMargin = findField(smartbarCls, "f12258q", "q");
            fSmartbarPosList = findField(smartbarCls, "f12270l", "l");

            // proceed runs first, so the host has placed its children; relayoutSmartbarIfNeeded
            // then overrides those positions before the frame is drawn. The overlay is attached
            // and synced here because this is the first point where the smartbar and its root view
            // exist.
            hook.hook(targetClassName, "onLayout",
                    chain -> {
                        Object result = chain.proceed();
                        ViewGroup smartbar = (ViewGroup) chain.getThisObject();
                        resolveIds(smartbar.getContext());
                        smartbarRef = new WeakReference<>(smartbar);
                        // onLayout arguments are (changed, left, top, right, bottom); indices 1 to
                        // 4 are the bounds in the parent's coordinates.
                        int left = (Integer) chain.getArg(1);
                        int top = (Integer) chain.getArg(2);
                        int right = (Integer) chain.getArg(3);
                        int bottom = (Integer) chain.getArg(4);
                        relayoutSmartbarIfNeeded(smartbar, left, top, right, bottom);
                        ensureOverlayAttached(smartbar);
                        syncOverlayNow();
                        return result;
                    },
                    boolean.class, int.class, int.class, int.class, int.class);

            // drawChild: 不绘制被隐藏的顶栏图标
            hook.hook("android.view.ViewGroup", "drawChild",
                    chain -> {
                        Object thiz = chain.getThisObject();
                        // Compares the class exactly instead of using instanceof, so subclasses
                        // and every other ViewGroup in the app pass straight through.
                        if (thiz != null && thiz.getClass() == smartbarCls) {
                            View child = (View) chain.getArg(1);
                            if (child != null && shouldHideTopChild(child)) {
                                // Returning false without proceed skips drawing that child for
                                // this frame; the child keeps its visibility and layout.
                                return false;
                            }
                        }
                        return chain.proceed();
                    },
                    Canvas.class, View.class, long.class);

            // dispatchDraw: 胶囊背景绘制
            hook.hook("android.view.ViewGroup", "dispatchDraw",
                    chain -> {
                        Object thiz = chain.getThisObject();
                        if (thiz != null && thiz.getClass() == smartbarCls) {
                            // Drawn before proceed, so the capsule sits behind the smartbar's
                            // children.
                            TopCapsuleState state = topCapsuleStates.get((ViewGroup) thiz);
                            if (state != null && !state.rect.isEmpty()) {
                                Canvas canvas = (Canvas) chain.getArg(0);
                                float radius = state.rect.height() / 2f;
                                // Corner radius of half the height turns the rect into a pill;
                                // with a 38 dp capsule at density 3 the radius is 57 px.
                                canvas.drawRoundRect(state.rect, radius, radius, topCapsulePaint);
                            }
                        }
                        return chain.proceed();
                    },
                    Canvas.class);

            // dispatchTouchEvent: 胶囊区域的触摸分发给最近的图标
            hook.hook("android.view.ViewGroup", "dispatchTouchEvent",
                    chain -> {
                        Object thiz = chain.getThisObject();
                        // Only smartbars with a capsule of left icons are intercepted; every other
                        // touch goes to the normal dispatch.
                        if (thiz != null && thiz.getClass() == smartbarCls) {
                            TopCapsuleState state = topCapsuleStates.get((ViewGroup) thiz);
                            if (state != null && !state.leftViews.isEmpty()) {
                                MotionEvent ev = (MotionEvent) chain.getArg(0);
                                Boolean handled = dispatchCapsuleTouch((ViewGroup) thiz, state, ev);
                                // A null result means the gesture did not start near the capsule,
                                // so the normal dispatch handles it.
                                if (handled != null) return handled;
                            }
                        }
                        return chain.proceed();
                    },
                    MotionEvent.class);

            // Runs after the platform's own propagation. When a hidden top icon invalidates itself
            // (for example while its animation runs), the matching corner button is redrawn so the
            // mirror follows the source.
            hook.hook("android.view.ViewGroup", "onDescendantInvalidated",
                    chain -> {
                        Object result = chain.proceed();
                        // With no corner buttons configured, or while paused, there is nothing to
                        // mirror.
                        if (activityPaused || (cornerLeft == 0 && cornerRight == 0)) {
                            return result;
                        }
                        Object thiz = chain.getThisObject();
                        if (thiz == null || thiz.getClass() != smartbarCls) {
                            return result;
                        }
                        View child = (View) chain.getArg(0);
                        if (child == null || !isCornerHostedTopChild(child)) {
                            return result;
                        }
                        CornerOverlayController oc = overlayRef.get();
                        // The overlay may not exist yet when an icon first invalidates, so it is
                        // attached lazily from the smartbar's root view.
                        if (oc == null) {
                            ensureOverlayAttached((View) thiz);
                            oc = overlayRef.get();
                        }
                        if (oc != null) {
                            oc.invalidateIconForTopView(child);
                        }
                        return result;
                    },
                    View.class, View.class);
        } catch (Throwable t) {
            log.accept("Cannot hook MzSmartbarContainer", t);
        }

        // HDR 图标校准: RotateLottieAnimationView.onDraw
        try {
            // This second try block is independent, so HDR calibration still installs when the
            // smartbar hooks failed.
            final String lottieClassName = "com.meizu.media.camera.views.RotateLottieAnimationView";
            Class<?> cls = classLoader.loadClass(lottieClassName);
            // Field name pairs are tried in order, so the same code works whichever of the two
            // names the class declares.
            fRotateLottieSpeed = findField(cls, "p", "f12306p");
            fRotateLottieCurrentDegree = findField(cls, "q", "f12307q");
            fRotateLottieStartDegree = findField(cls, "r", "f12308r");
            fRotateLottieTargetDegree = findField(cls, "s", "f12309s");
            fRotateLottieClockwise = findField(cls, "t", "f12310t");
            fRotateLottieStartTime = findField(cls, "u", "f12311u");
            fRotateLottieEndTime = findField(cls, "v", "f12312v");
            fRotateLottieIntrinsicWidth = findField(cls, "w", "f12313w");
            try {
                mLottieGetProgress = cls.getMethod("getProgress");
            } catch (NoSuchMethodException ignored) {}

            // Without the current and target degree fields the calibrated draw cannot compute
            // rotation, so onDraw is left unhooked.
            if (fRotateLottieCurrentDegree != null && fRotateLottieTargetDegree != null) {
                hook.hook(lottieClassName, "onDraw",
                        chain -> {
                            View view = (View) chain.getThisObject();
                            // Only the HDR icon view is redrawn by the module; every other
                            // instance of the class draws normally. An unresolved id of 0 disables
                            // this.
                            if (!(view instanceof ImageView)
                                    || idHdrLottie == 0
                                    || view.getId() != idHdrLottie) {
                                return chain.proceed();
                            }
                            // A true result means the module already drew (or deliberately drew
                            // nothing), so the original onDraw is skipped; false falls back to it.
                            if (drawCalibratedHdrLottie((ImageView) view, (Canvas) chain.getArg(0))) {
                                return null;
                            }
                            return chain.proceed();
                        },
                        Canvas.class);
            }
        } catch (Throwable t) {
            log.accept("Cannot hook RotateLottieAnimationView for HDR calibration", t);
        }
    }

    // MzSmartbarContainer 反射字段
    private Field fSmartbarWidth;
    /**
     * Filled in hookSmartbar. The curve margin is read as a static field (getFloat(null)), while
     * item width and the position list are read per instance.
     */
    private Field fSmartbarHeight;
    private Field fSmartbarItemWidth;
    private Field fSmartbarCurveMargin;
    private Field fSmartbarPosList;

    /**
     * initZoomList rebuilds the zoom controls, so the overlay is reattached to the zoom
     * FrameLayout and synced right after it runs.
     */
    private void hookZoomUi(ClassLoader classLoader, SignalHooks.Installer hook) {
        final String zoomUiName = "com.meizu.media.camera.ui.MzZoomUI";
        try {
            hook.hook(zoomUiName, "initZoomList",
                    chain -> {
                        Object result = chain.proceed();
                        // mZoomLayoutTwo is read by name from the zoom UI object; if it is missing
                        // or not a FrameLayout, nothing is attached.
                        Object zoomLayout = getFieldObject(chain.getThisObject(), "mZoomLayoutTwo");
                        if (zoomLayout instanceof FrameLayout) {
                            FrameLayout fl = (FrameLayout) zoomLayout;
                            resolveIds(fl.getContext());
                            attachOverlayToZoomLayout(fl);
                            syncOverlayNow();
                        }
                        return result;
                    },
                    boolean.class);
        } catch (Throwable t) {
            log.accept("Cannot hook MzZoomUI.initZoomList", t);
        }
    }

    /**
     * setMCommonUI is where the click handler receives the common UI object; both are kept so
     * corner clicks can call host methods later.
     */
    private void hookCommonUiAndClick(ClassLoader classLoader, SignalHooks.Installer hook) {
        try {
            Class<?> commonUiCls = classLoader.loadClass("com.meizu.media.camera.ui.MzCommonUI");
            hook.hook("com.meizu.media.camera.impl.ComUISmbClickImpl", "setMCommonUI",
                    chain -> {
                        Object result = chain.proceed();
                        // Stored after proceed, so both references point to a fully set up pair.
                        smbClickRef = new WeakReference<>(chain.getThisObject());
                        Object commonUi = chain.getArg(0);
                        commonUiRef = new WeakReference<>(commonUi);
                        observePreferences();
                        // Posted rather than run inline, because the smartbar and setting UI may
                        // not be laid out yet inside this call.
                        mainHandler.post(this::refreshAllUi);
                        return result;
                    },
                    commonUiCls);
        } catch (Throwable t) {
            log.accept("Cannot hook ComUISmbClickImpl.setMCommonUI", t);
        }
    }

    /**
     * Keeps the watermark section visibility and the injected menu items in step with each host
     * method that rebuilds or changes the settings list.
     */
    private void hookSettingMenu(ClassLoader classLoader, SignalHooks.Installer hook) {
        final String settingUiName = "com.meizu.media.camera.ui.MzSettingUI";
        final String itemClickName = "com.meizu.media.camera.ui.MzSettingUI$mItemClickListener$1";
        final String adapterName = "com.meizu.media.camera.adapter.SettingAdapter";

        try {
            hook.hook(settingUiName, "initLayout",
                    chain -> {
                        Object result = chain.proceed();
                        Object settingUi = chain.getThisObject();
                        settingUiRef = new WeakReference<>(settingUi);
                        applyWatermarkSectionVisibility(settingUi);
                        return result;
                    });

            // injectCustomSettingMenuItems runs after the host has rebuilt mShowItems, so stale
            // custom items are removed and re-added against the fresh list.
            hook.hook(settingUiName, "initShowSettingItem",
                    chain -> {
                        Object result = chain.proceed();
                        Object settingUi = chain.getThisObject();
                        settingUiRef = new WeakReference<>(settingUi);
                        applyWatermarkSectionVisibility(settingUi);
                        injectCustomSettingMenuItems(settingUi);
                        return result;
                    });

            hook.hook(settingUiName, "setItemEnabled",
                    chain -> {
                        Object result = chain.proceed();
                        Object settingUi = chain.getThisObject();
                        settingUiRef = new WeakReference<>(settingUi);
                        applyWatermarkSectionVisibility(settingUi);
                        return result;
                    },
                    String.class, boolean.class);

            // When collapseMarkLayout runs, the selected state of the custom items is refreshed,
            // so the watermark item reflects any change made meanwhile.
            hook.hook(settingUiName, "collapseMarkLayout",
                    chain -> {
                        Object result = chain.proceed();
                        Object settingUi = chain.getThisObject();
                        settingUiRef = new WeakReference<>(settingUi);
                        refreshCustomMenuItemsState(settingUi);
                        return result;
                    });

            if (clsSettingItemBean != null) {
                // Argument 2 is the clicked item bean. Custom keys are handled here and return
                // null without proceed, so the host never sees a key it does not know; all other
                // keys go through unchanged.
                hook.hook(itemClickName, "onItemClick",
                        chain -> {
                            Object bean = chain.getArg(2);
                            String key = bean == null ? null : (String) invokeNoArg(bean, "getKey");
                            if (KEY_MENU_BEAUTY.equals(key)) {
                                // this$0 is the outer MzSettingUI instance held by the anonymous
                                // listener class.
                                Object settingUi = getFieldObject(chain.getThisObject(), "this$0");
                                handleMenuBeautyClick(settingUi, bean);
                                return null;
                            }
                            if (KEY_MENU_WATERMARK.equals(key)) {
                                Object settingUi = getFieldObject(chain.getThisObject(), "this$0");
                                handleMenuWatermarkClick(settingUi, bean);
                                return null;
                            }
                            return chain.proceed();
                        },
                        android.view.View.class, int.class, clsSettingItemBean);
            }

            Class<?> vhCls = classLoader.loadClass("com.meizu.media.camera.adapter.SettingAdapter$SettingViewHolder");
            hook.hook(adapterName, "onBindViewHolder",
                    chain -> {
                        Object result = chain.proceed();
                        Object adapter = chain.getThisObject();
                        Object holder = chain.getArg(0);
                        // The bound position indexes the adapter's mSettingItems;
                        // customizeSettingViewHolder checks the bounds before using it.
                        int position = (int) chain.getArg(1);
                        customizeSettingViewHolder(adapter, holder, position);
                        return result;
                    },
                    vhCls, int.class);
        } catch (Throwable t) {
            log.accept("Cannot hook MzSettingUI / SettingAdapter", t);
        }
    }

    /**
     * Three hooks make beauty level 0 while mode 2 is set. Each proceeds unchanged otherwise, so
     * switching the mode back needs no uninstall.
     */
    private void hookBeautyForceOff(ClassLoader classLoader, SignalHooks.Installer hook) {
        try {
            hook.hook("com.meizu.media.camera.impl.MzCamControllerImpl",
                    "handleFbEffectState",
                    chain -> {
                        if (!isBeautyForceHidden()) return chain.proceed();
                        Object level = chain.getArg(0);
                        // A level that is already 0, or an argument that is not an Integer, goes
                        // through untouched, so only real enable attempts are rewritten.
                        if (!(level instanceof Integer) || (Integer) level == 0) {
                            return chain.proceed();
                        }
                        // proceeds with the same second argument and the level replaced by 0, so
                        // the host's own code still runs, just with beauty off.
                        return chain.proceed(new Object[]{0, chain.getArg(1)});
                    },
                    int.class, boolean[].class);
        } catch (Throwable t) {
            log.accept("Cannot hook MzCamControllerImpl.handleFbEffectState", t);
        }

        try {
            hook.hook("com.meizu.media.camera.MzFacebeautyManager",
                    "handleFbState",
                    chain -> {
                        if (!isBeautyForceHidden()) return chain.proceed();
                        Object level = chain.getArg(0);
                        if (!(level instanceof Integer) || (Integer) level == 0) {
                            return chain.proceed();
                        }
                        return chain.proceed(new Object[]{0, chain.getArg(1)});
                    },
                    int.class, boolean.class);
        } catch (Throwable t) {
            log.accept("Cannot hook MzFacebeautyManager.handleFbState", t);
        }

        try {
            hook.hook("com.meizu.media.camera.ui.o6",
                    "getValueIndex",
                    chain -> {
                        // While forced off, the stored index for both beauty keys reads as 0 to
                        // any caller of getValueIndex; other keys are unaffected.
                        if (!isBeautyForceHidden()) return chain.proceed();
                        Object key = chain.getArg(0);
                        if ("mz_pref_fb_key".equals(key)
                                || "mz_pref_fb_video_key".equals(key)) {
                            return 0;
                        }
                        return chain.proceed();
                    },
                    String.class);
        } catch (Throwable t) {
            log.accept("Cannot hook o6.getValueIndex for beauty force-off", t);
        }
    }

    /**
     * Percent to factor: enabled at 120 gives 1.2; disabled always gives 1.0, whatever percent is
     * stored.
     */
    private float effectiveShutterScale() {
        return shutterScaleEnabled ? shutterScalePercent / 100f : 1.0f;
    }

    /**
     * Per shutter view, the scale the host last asked for ({x, y}, default 1). The module
     * multiplies these values instead of the on-screen ones, so its factor is never applied twice.
     */
    private final Map<View, float[]> shutterNativeScales = new WeakHashMap<>();

    /**
     * onMeasure registers the shutter and applies the scale. The global setScaleX and setScaleY
     * hooks record the host's own values and multiply them, so host animations keep working at the
     * enlarged size.
     */
    private void hookShutterScale(ClassLoader classLoader, SignalHooks.Installer hook) {
        final String shutterLayoutName = "com.meizu.media.camera.views.ShutterLayout";
        try {
            Class<?> shutterLayoutCls = classLoader.loadClass(shutterLayoutName);
            hook.hook(shutterLayoutName, "onMeasure",
                    chain -> {
                        Object result = chain.proceed();
                        View shutter = (View) chain.getThisObject();
                        registerShutterLayout(shutter);
                        return result;
                    },
                    int.class, int.class);

            hook.hook("android.view.View", "setScaleX",
                    chain -> {
                        Object thiz = chain.getThisObject();
                        // Other views, and calls made by applyShutterScale itself, pass through
                        // unmodified.
                        if (!shutterLayoutCls.isInstance(thiz) || Boolean.TRUE.equals(applyingShutterScale.get())) {
                            return chain.proceed();
                        }
                        View shutter = (View) thiz;
                        float x = (float) chain.getArg(0);
                        float[] scales = shutterNativeScales.computeIfAbsent(shutter, k -> new float[]{1f, 1f});
                        scales[0] = x;
                        // Records the host's value, then applies it times the factor: the host
                        // setting 0.9 with a factor of 1.2 gives 1.08 on screen, while 0.9 is kept
                        // as the native value.
                        return chain.proceed(new Object[]{x * effectiveShutterScale()});
                    },
                    float.class);
            hook.hook("android.view.View", "setScaleY",
                    chain -> {
                        Object thiz = chain.getThisObject();
                        if (!shutterLayoutCls.isInstance(thiz) || Boolean.TRUE.equals(applyingShutterScale.get())) {
                            return chain.proceed();
                        }
                        View shutter = (View) thiz;
                        float y = (float) chain.getArg(0);
                        float[] scales = shutterNativeScales.computeIfAbsent(shutter, k -> new float[]{1f, 1f});
                        scales[1] = y;
                        return chain.proceed(new Object[]{y * effectiveShutterScale()});
                    },
                    float.class);
        } catch (Throwable t) {
            log.accept("Cannot hook ShutterLayout scale", t);
        }
    }

    /**
     * Called from every onMeasure and from refreshShutterScales. The first call sets up the entry;
     * later calls reapply the current factor.
     */
    private void registerShutterLayout(View shutter) {
        if (shutter == null) return;
        boolean firstTime = !shutterNativeScales.containsKey(shutter);
        float[] scales = shutterNativeScales.computeIfAbsent(shutter, k -> new float[]{1f, 1f});
        // An enlarged shutter can reach past its parents' bounds, so clipping is turned off on the
        // parent and grandparent; this is skipped after the first time when the factor is 1.
        if (firstTime || effectiveShutterScale() != 1.0f) {
            ViewParent parent = shutter.getParent();
            for (int i = 0; i < 2; i++) {
                if (!(parent instanceof ViewGroup)) {
                    break;
                }
                ViewGroup pg = (ViewGroup) parent;
                pg.setClipChildren(false);
                pg.setClipToPadding(false);
                parent = pg.getParent();
            }
        }
        // Runs on every call; applyShutterScale returns early when the view already shows the
        // target scale.
        applyShutterScale(shutter, scales);
    }

    /**
     * Target scale is native times factor, so with native {1, 1} and 120 percent both axes become
     * 1.2.
     */
    private void applyShutterScale(View shutter, float[] nativeScales) {
        float k = effectiveShutterScale();
        float sx = nativeScales[0] * k;
        float sy = nativeScales[1] * k;
        // A 0.001 tolerance avoids re-setting (and re-invalidating) a view whose scale already
        // matches within float rounding.
        if (Math.abs(shutter.getScaleX() - sx) < 0.001f
                && Math.abs(shutter.getScaleY() - sy) < 0.001f) {
            return;
        }
        // Removed in finally, so a throw from setScale cannot leave the guard on and stop later
        // host calls from being scaled.
        applyingShutterScale.set(Boolean.TRUE);
        try {
            shutter.setScaleX(sx);
            shutter.setScaleY(sy);
        } finally {
            applyingShutterScale.remove();
        }
    }

    private void refreshShutterScales() {
        // Iterates over a copy, because registerShutterLayout calls computeIfAbsent on the same
        // map, and WeakHashMap entries can vanish at any time.
        for (Map.Entry<View, float[]> entry : new ArrayList<>(shutterNativeScales.entrySet())) {
            View shutter = entry.getKey();
            if (shutter == null) {
                continue;
            }
            registerShutterLayout(shutter);
        }
    }

    /**
     * Asks the host whether the current mode is AUTO. If the method or enum is missing, or the
     * call throws, it answers true, so hiding still happens rather than silently stopping.
     */
    private boolean isNormalPhotoMode() {
        if (mCameraModeIsType == null || enumModeAuto == null) return true;
        try {
            return Boolean.TRUE.equals(mCameraModeIsType.invoke(null, enumModeAuto));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * beautyButtonMode 1 moves beauty into the settings menu; 2 hides it and forces it off; any
     * other value keeps the normal button.
     */
    private boolean isBeautyMovedToMenu() {
        return beautyButtonMode == 1;
    }

    private boolean isBeautyForceHidden() {
        return beautyButtonMode == 2;
    }

    /**
     * Applies force-off at once when the setting changes: both stored indices go to 0, both icons
     * are refreshed and the controller gets level 0. Exceptions are swallowed because any of these
     * host methods may be missing.
     */
    private void forceDisableBeautyNow() {
        Object commonUi = commonUiRef.get();
        if (commonUi == null) return;
        try {
            Object settingItemUI = invokeNoArg(commonUi, "getMSettingItemUI");
            if (settingItemUI != null) {
                invoke(settingItemUI, "setValueIndex",
                        new Class<?>[]{String.class, int.class, boolean.class},
                        "mz_pref_fb_key", 0, true);
                invoke(settingItemUI, "setValueIndex",
                        new Class<?>[]{String.class, int.class, boolean.class},
                        "mz_pref_fb_video_key", 0, true);
            }
            invokeNoArg(commonUi, "changeFBImgIndex");
            invokeNoArg(commonUi, "changeFBVideoImgIndex");
            Object controller = invokeNoArg(commonUi, "getMController");
            if (controller != null) {
                invoke(controller, "handleFbEffectState",
                        new Class<?>[]{int.class, boolean[].class}, 0, new boolean[]{false});
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Maps a smartbar child to a role by id. Each comparison also requires a non-zero id, because
     * an unresolved id is 0 and would otherwise match a child whose id is 0.
     */
    private int roleOfTopChild(View child) {
        if (child == null) return ROLE_NONE;
        int id = child.getId();
        if (id == View.NO_ID) return ROLE_NONE;
        if (id == idFlashlightControl && idFlashlightControl != 0) return ROLE_FLASH;
        if ((id == idHdrControlLayout && idHdrControlLayout != 0)
                || (id == idHdrControl && idHdrControl != 0)) return ROLE_HDR;
        if ((id == idLivePhotoLayout && idLivePhotoLayout != 0)
                || (id == idSnapshotLivePhotoLayout && idSnapshotLivePhotoLayout != 0)) return ROLE_LIVE_PHOTO;
        if ((id == idFbControl && idFbControl != 0)
                || (id == idFbVideoControl && idFbVideoControl != 0)) return ROLE_BEAUTY;
        if (id == idFilterControl && idFilterControl != 0) return ROLE_FILTER;
        if (id == idMenuControl && idMenuControl != 0) return ROLE_MENU;
        return ROLE_NONE;
    }

    /**
     * Left corner setting to role. Beauty (4) gives ROLE_NONE while beauty is forced hidden, so no
     * button offers a feature that is switched off.
     */
    private int leftTargetRole() {
        switch (cornerLeft) {
            case 1: return ROLE_FLASH;
            case 2: return ROLE_HDR;
            case 3: return ROLE_LIVE_PHOTO;
            case 4: return isBeautyForceHidden() ? ROLE_NONE : ROLE_BEAUTY;
            default: return ROLE_NONE;
        }
    }

    /**
     * Right corner setting to role; only 1 (filter) and 2 (menu) are valid, anything else means no
     * right button.
     */
    private int rightTargetRole() {
        switch (cornerRight) {
            case 1: return ROLE_FILTER;
            case 2: return ROLE_MENU;
            default: return ROLE_NONE;
        }
    }

    /**
     * ROLE_NONE is rejected first, because both target methods can return ROLE_NONE and would
     * otherwise match every unknown child.
     */
    private boolean isRoleHostedInCorner(int role) {
        if (role == ROLE_NONE) return false;
        return role == leftTargetRole() || role == rightTargetRole();
    }

    private boolean isCornerHostedTopChild(View child) {
        return isRoleHostedInCorner(roleOfTopChild(child));
    }

    /**
     * Hiding applies only in normal photo mode. A child is hidden when a corner button hosts its
     * role, or when it is beauty and beauty is in the menu or forced off.
     */
    private boolean shouldHideTopChild(View child) {
        if (!isNormalPhotoMode()) return false;
        int role = roleOfTopChild(child);
        if (role == ROLE_NONE) return false;
        if (isRoleHostedInCorner(role)) return true;
        if ((isBeautyMovedToMenu() || isBeautyForceHidden()) && role == ROLE_BEAUTY) return true;
        return false;
    }

    /**
     * Overrides the host's placement once the host has laid out. Hidden children are parked
     * off-screen. If three or four remain and one is the menu, the menu goes to the right end and
     * the rest share a capsule on the left; otherwise the kept children are spread evenly. The
     * host's position list is updated with each new left.
     */
    private void relayoutSmartbarIfNeeded(ViewGroup smartbar, int l, int t, int r, int b) {
        int childCount = smartbar.getChildCount();
        boolean anyHidden = false;
        List<View> visibleKept = new ArrayList<>();
        // First pass only classifies; nothing moves unless at least one visible child must be
        // hidden.
        for (int i = 0; i < childCount; i++) {
            View child = smartbar.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (shouldHideTopChild(child)) {
                anyHidden = true;
            } else {
                visibleKept.add(child);
            }
        }
        // Nothing hidden means the host's layout stands; a capsule left over from an earlier pass
        // is dropped and the bar redrawn so it disappears.
        if (!anyHidden) {
            if (topCapsuleStates.remove(smartbar) != null) {
                smartbar.invalidate();
            }
            return;
        }

        float density = smartbar.getResources().getDisplayMetrics().density;
        float curveMargin = 0f;
        int itemWidth = 0;
        int h = b - t;
        try {
            // The curve margin is static in the host class; it widens the usable width by one
            // margin on each side.
            if (fSmartbarCurveMargin != null) curveMargin = fSmartbarCurveMargin.getFloat(null);
            if (fSmartbarItemWidth != null) itemWidth = fSmartbarItemWidth.getInt(smartbar);
        } catch (Throwable ignored) {}
        // Falls back to 68 dp when the field is missing or unset, which is 204 px at density 3.
        if (itemWidth <= 0) itemWidth = Math.round(68f * density);
        // Example: a bar from 0 to 1080 with a curve margin of 12 gives widthAvailable 1104.
        int widthAvailable = (int) ((r - l) + curveMargin * 2f);

        // Hidden children are moved 10000 px to the left rather than made GONE, so their
        // visibility and size stay as the host set them while they fall outside the bar; drawChild
        // also skips them.
        for (int i = 0; i < childCount; i++) {
            View child = smartbar.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (!shouldHideTopChild(child)) continue;
            child.clearAnimation();
            int cw = child.getWidth() > 0 ? child.getWidth() : itemWidth;
            int ch = child.getHeight() > 0 ? child.getHeight() : h;
            child.layout(-10000, 0, cw - 10000, ch);
        }

        // If every visible child was hidden there is nothing to place, and the capsule state is
        // dropped.
        int keptCount = visibleKept.size();
        if (keptCount == 0) {
            topCapsuleStates.remove(smartbar);
            return;
        }

        // The host keeps one left position per child index; the module writes its new lefts back
        // so host logic that reads this list sees the actual positions.
        List<Integer> posList = null;
        try {
            if (fSmartbarPosList != null) {
                Object val = fSmartbarPosList.get(smartbar);
                if (val instanceof ArrayList) posList = (ArrayList<Integer>) val;
            }
        } catch (Throwable ignored) {}

        View menuView = null;
        // The capsule layout is used only when three or four children remain and one of them is
        // the menu; any other count falls through to even spacing.
        if (keptCount == 3 || keptCount == 4) {
            for (View v : visibleKept) {
                if (v.getId() == idMenuControl && idMenuControl != 0) {
                    menuView = v;
                    break;
                }
            }
        }

        if (menuView != null) {
            List<View> leftViews = new ArrayList<>(keptCount - 1);
            for (View v : visibleKept) {
                if (v != menuView) leftViews.add(v);
            }
            menuView.clearAnimation();
            // The menu goes flush to the right edge: with widthAvailable 1104, margin 12 and item
            // width 204, menuLeft = 1104 − 12 − 204 = 888.
            int menuLeft = (int) (widthAvailable - curveMargin - itemWidth);
            menuView.layout(menuLeft, 0, menuLeft + itemWidth, h);
            updateSmartbarPos(smartbar, posList, menuView, menuLeft);
            // Clipping is turned off on the smartbar and its parent because capsule icons can sit
            // slightly outside the bar's own bounds.
            smartbar.setClipChildren(false);
            smartbar.setClipToPadding(false);
            ViewParent smbParent = smartbar.getParent();
            if (smbParent instanceof ViewGroup) {
                ((ViewGroup) smbParent).setClipChildren(false);
                ((ViewGroup) smbParent).setClipToPadding(false);
            }

            // Capsule starts 10 dp in from the screen edge: l is subtracted because child
            // coordinates are relative to the smartbar. At density 3 with l = 0: left 30, padding
            // 6, slot width 126, height 114; three icons give a width of 6·2 + 3·126 = 390.
            float capsuleLeft = 10f * density - l;
            float slotPadding = 2f * density;
            float slotW = 42f * density;
            float capsuleH = 38f * density;
            float centerY = h / 2f;
            float capsuleW = slotPadding * 2f + leftViews.size() * slotW;
            float[] slotCenters = new float[leftViews.size()];
            for (int i = 0; i < leftViews.size(); i++) {
                View v = leftViews.get(i);
                v.clearAnimation();
                // Slot centres at density 3 with l = 0: 30 + 6 + 63 = 99, then 225 and 351.
                float slotCenter = capsuleLeft + slotPadding + (i + 0.5f) * slotW;
                slotCenters[i] = slotCenter;
                // The child's visible content may not sit in the middle of its box, so the box is
                // shifted so that its content centre lands on the slot centre.
                float visualCenterOffset = computeVisualCenterX(v, itemWidth);
                int vl = Math.round(slotCenter - visualCenterOffset);
                v.layout(vl, 0, vl + itemWidth, h);
                updateSmartbarPos(smartbar, posList, v, vl);
            }

            TopCapsuleState state = topCapsuleStates.get(smartbar);
            if (state == null) {
                state = new TopCapsuleState();
                topCapsuleStates.put(smartbar, state);
            }
            // The capsule is centred on the bar height: with h = 150 and capsule height 114 it
            // runs from y 18 to 132.
            state.rect.set(capsuleLeft, centerY - capsuleH / 2f,
                    capsuleLeft + capsuleW, centerY + capsuleH / 2f);
            state.leftViews.clear();
            state.leftViews.addAll(leftViews);
            state.slotCenters = slotCenters;
            smartbar.invalidate();
            return;
        }

        // Plain layout: the kept children are spread evenly across widthAvailable, with the first
        // at the left edge and the last at the right edge.
        topCapsuleStates.remove(smartbar);
        for (int idx = 0; idx < keptCount; idx++) {
            View child = visibleKept.get(idx);
            child.clearAnimation();
            int left;
            // A lone child stays at the right edge if it is the last child, goes to the left edge
            // if it is the flash, and is centred otherwise.
            if (keptCount == 1) {
                int childIdx = smartbar.indexOfChild(child);
                int id = child.getId();
                if (childIdx == childCount - 1) {
                    left = (int) (widthAvailable - curveMargin - itemWidth);
                } else if (id == idFlashlightControl && idFlashlightControl != 0) {
                    left = (int) (0 - curveMargin);
                } else {
                    left = (widthAvailable - itemWidth) / 2;
                }
            } else {
                // Example with widthAvailable 1080, margin 0, item width 180 and three children:
                // lefts 0, 180 + (1080 − 540)·1/2 = 450 and 360 + 540 = 900, so the last one ends
                // at 1080.
                left = (int) (itemWidth * idx - curveMargin);
                if (idx >= 1) {
                    left += (widthAvailable - itemWidth * keptCount) * idx / (keptCount - 1);
                }
            }
            child.layout(left, 0, left + itemWidth, h);
            updateSmartbarPos(smartbar, posList, child, left);
        }
    }

    /**
     * Writes left at the child's own index; an unknown child or an index past the list end is
     * ignored rather than growing the list.
     */
    private void updateSmartbarPos(ViewGroup smartbar, List<Integer> posList, View child, int left) {
        if (posList == null) return;
        int idx = smartbar.indexOfChild(child);
        if (idx >= 0 && idx < posList.size()) {
            posList.set(idx, left);
        }
    }

    // ====== HDR 图标校准 ======

    private float hdrOnFactor(View source) {
        // Returns 0 to 1 for how far the HDR icon is toward its "on" look. It uses the animation
        // progress when available and the selected state otherwise.
        float progress = -1f;
        if (mLottieGetProgress != null) {
            try {
                Object value = mLottieGetProgress.invoke(source);
                if (value instanceof Float) progress = (Float) value;
            } catch (Throwable ignored) {}
        }
        // A missing method, a non-Float result or a throw leaves progress at −1, so the answer
        // comes from isSelected: 1 when selected, 0 when not.
        if (progress < 0f) {
            return source.isSelected() ? 1f : 0f;
        }
        // The factor peaks at mid-animation: progress 0.5 gives 1, 0.25 or 0.75 give 0.5, and 0 or
        // 1 give 0.
        return Math.max(0f, 1f - Math.abs(progress - 0.5f) * 2f);
    }

    /**
     * Shrinks with the sine of the rotation: 0° gives 1.0, 90° or 270° gives 1 − 0.16 = 0.84, and
     * 45° about 0.887.
     */
    private float hdrLandscapeScale(float visualDegree) {
        float landf = Math.abs((float) Math.sin(Math.toRadians(visualDegree)));
        return 1f - (HDR_LANDSCAPE_SHRINK * landf);
    }

    /**
     * Draws the HDR drawable itself with rotation, a landscape shrink and an offset blended by the
     * on factor. It returns false only when reading the rotation fields fails, so the original
     * onDraw then runs; every other early exit returns true and draws nothing this frame.
     */
    private boolean drawCalibratedHdrLottie(ImageView view, Canvas canvas) {
        if (canvas == null) return false;

        Drawable drawable = view.getDrawable();
        if (drawable == null) return true;

        Rect bounds = drawable.getBounds();
        int sourceWidth = bounds.right - bounds.left;
        int sourceHeight = bounds.bottom - bounds.top;

        try {
            // Writes the current bounds width into the view's intrinsic-width field on each draw,
            // before size checks, so it matches what is actually drawn.
            if (fRotateLottieIntrinsicWidth != null) {
                fRotateLottieIntrinsicWidth.setInt(view, sourceWidth);
            }
        } catch (Throwable ignored) {}

        if (sourceWidth <= 0 || sourceHeight <= 0) return true;

        // Layout 矫正：保持 HDR Lottie 为正方形且没有起始边距
        ViewGroup.LayoutParams rawLp = view.getLayoutParams();
        // Layout correction: a fixed width with a height that differs, or any start or left
        // margin, is turned into a square with no start margin.
        if (rawLp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rawLp;
            if (lp.width > 0
                    && (lp.height != lp.width
                    || lp.getMarginStart() != 0
                    || lp.leftMargin != 0)) {
                // Layout params must not be changed in the middle of onDraw, so the fix is posted;
                // the conditions are checked again in the posted task because the params may have
                // changed by then.
                view.post(() -> {
                    ViewGroup.LayoutParams currentLp = view.getLayoutParams();
                    if (currentLp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams current = (ViewGroup.MarginLayoutParams) currentLp;
                        if (current.width > 0
                                && (current.height != current.width
                                || current.getMarginStart() != 0
                                || current.leftMargin != 0)) {
                            current.height = current.width;
                            current.setMarginStart(0);
                            current.leftMargin = 0;
                            view.setLayoutParams(current);
                        }
                    }
                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).setClipChildren(false);
                        ((ViewGroup) parent).setClipToPadding(false);
                    }
                });
            }
        }

        // 旋转动画进度
        int currentDegree;
        // Repeats the view's own rotation animation, because skipping the original onDraw would
        // otherwise freeze the degree fields mid-turn.
        try {
            currentDegree = fRotateLottieCurrentDegree.getInt(view);
            int targetDegree = fRotateLottieTargetDegree.getInt(view);
            if (currentDegree != targetDegree) {
                long currentTime = AnimationUtils.currentAnimationTimeMillis();
                long endTime = fRotateLottieEndTime != null
                        ? fRotateLottieEndTime.getLong(view) : 0L;
                // Past the end time the rotation snaps to the target and stops; a missing end-time
                // field reads as 0 and also snaps.
                if (currentTime >= endTime) {
                    currentDegree = targetDegree;
                    fRotateLottieCurrentDegree.setInt(view, currentDegree);
                } else if (fRotateLottieStartTime != null
                        && fRotateLottieStartDegree != null
                        && fRotateLottieSpeed != null
                        && fRotateLottieClockwise != null) {
                    // Example: start 0°, speed 270 degrees per second, 500 ms elapsed gives 0 +
                    // 270·500/1000 = 135° clockwise. Counter-clockwise negates the time, giving
                    // −135, and −135 % 360 + 360 = 225°.
                    int elapsedTime = (int) (currentTime - fRotateLottieStartTime.getLong(view));
                    int startDegree = fRotateLottieStartDegree.getInt(view);
                    int speed = fRotateLottieSpeed.getInt(view);
                    boolean clockwise = fRotateLottieClockwise.getBoolean(view);
                    if (!clockwise) elapsedTime = -elapsedTime;
                    int degree = startDegree + speed * elapsedTime / 1000;
                    currentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                    fRotateLottieCurrentDegree.setInt(view, currentDegree);
                    // Invalidates only while turning, so the next frame recomputes the degree
                    // until the end time is reached.
                    view.invalidate();
                } else {
                    currentDegree = targetDegree;
                    fRotateLottieCurrentDegree.setInt(view, currentDegree);
                }
            }
        } catch (Throwable ignored) {
            // A reflection failure here returns false so the original onDraw draws instead of a
            // half-computed frame.
            return false;
        }

        // 横屏缩放
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int availableWidth = view.getWidth() - paddingLeft - view.getPaddingRight();
        int availableHeight = view.getHeight() - paddingTop - view.getPaddingBottom();
        // A view with no room inside its padding draws nothing but still counts as handled.
        if (availableWidth <= 0 || availableHeight <= 0) return true;

        float baseScale = 1f;
        // Like FIT_CENTER, the drawable is only ever shrunk, never enlarged: a 90 px drawable in a
        // 60 px box gets 0.667, and in a 120 px box stays at 1.
        if (view.getScaleType() == ImageView.ScaleType.FIT_CENTER
                && (availableWidth < sourceWidth || availableHeight < sourceHeight)) {
            baseScale = Math.min((float) availableWidth / sourceWidth,
                    (float) availableHeight / sourceHeight);
        }
        float landscapeMult = hdrLandscapeScale(currentDegree);
        float finalScale = baseScale * landscapeMult;

        // Offsets are blended linearly: at factor 0.5 the x offset lies halfway between the OFF
        // and ON values.
        float onFactor = hdrOnFactor(view);
        float normOffsetX = HDR_OFF_NORM_OFFSET_X
                + (HDR_ON_NORM_OFFSET_X - HDR_OFF_NORM_OFFSET_X) * onFactor;
        float normOffsetY = HDR_OFF_NORM_OFFSET_Y
                + (HDR_ON_NORM_OFFSET_Y - HDR_OFF_NORM_OFFSET_Y) * onFactor;

        // The transforms are applied in order: move to the centre of the content box, scale,
        // rotate against the view's degree, then move the drawable's (offset) centre onto the
        // origin; reordering them would scale or rotate around the wrong point.
        int saveCount = canvas.save();
        canvas.translate(paddingLeft + availableWidth / 2f, paddingTop + availableHeight / 2f);
        canvas.scale(finalScale, finalScale);
        canvas.rotate(-currentDegree);
        canvas.translate(
                -(bounds.left + sourceWidth / 2f + sourceWidth * normOffsetX),
                -(bounds.top + sourceHeight / 2f + sourceHeight * normOffsetY));
        try {
            drawable.draw(canvas);
        } catch (Exception ignored) {}
        // Restored even when draw threw, so the canvas state outside this view stays unchanged.
        canvas.restoreToCount(saveCount);
        return true;
    }

    // ====== 视觉居中 ======

    private float computeVisualCenterX(View container, int itemWidth) {
        // Returns the x of a container's content centre inside its own box: the centre of its
        // first visible, measured child, or half of its width (or of itemWidth when the width is
        // still 0).
        if (container instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) container;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() != View.VISIBLE || c.getWidth() <= 0) continue;
                return (c.getLeft() + c.getRight()) / 2f;
            }
        }
        int w = container.getWidth() > 0 ? container.getWidth() : itemWidth;
        return w / 2f;
    }

    // ====== 胶囊触摸分发 ======

    private Boolean dispatchCapsuleTouch(ViewGroup smartbar,
                                         TopCapsuleState state, MotionEvent ev) {
        // Targets are chosen only on ACTION_DOWN; later events reuse activeTouchTarget, so a
        // finger sliding between slots stays with the icon it started on.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            state.activeTouchTarget = null;
            float x = ev.getX();
            float y = ev.getY();
            // The hit area is the capsule grown by 14 dp on each side (42 px at density 3), so
            // touches just outside the pill still count.
            float slop = smartbar.getResources().getDisplayMetrics().density * 14f;
            if (x >= state.rect.left - slop && x <= state.rect.right + slop
                    && y >= state.rect.top - slop && y <= state.rect.bottom + slop) {
                View nearest = null;
                float bestDist = Float.MAX_VALUE;
                for (int i = 0; i < state.leftViews.size(); i++) {
                    View v = state.leftViews.get(i);
                    if (v.getVisibility() != View.VISIBLE) continue;
                    // Picks the visible icon whose slot centre is nearest in x only. With centres
                    // 99, 225 and 351, a touch at x = 170 picks the second icon (55 away).
                    float d = Math.abs(x - state.slotCenters[i]);
                    if (d < bestDist) {
                        bestDist = d;
                        nearest = v;
                    }
                }
                state.activeTouchTarget = nearest;
            }
        }
        View target = state.activeTouchTarget;
        if (target == null) return null;
        // The event is copied and moved into the target's coordinates (adding scroll, subtracting
        // the target's position); the original is left untouched for the platform.
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.offsetLocation(smartbar.getScrollX() - target.getLeft(),
                smartbar.getScrollY() - target.getTop());
        boolean handled = target.dispatchTouchEvent(copy);
        copy.recycle();
        // The target is cleared at gesture end so a stray later event cannot reach it without a
        // new ACTION_DOWN.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            state.activeTouchTarget = null;
        }
        return handled;
    }

    // ====== View 查找 ======

    private View findActiveTopViewForRole(int role) {
        // Finds the smartbar child for a role that is currently VISIBLE. If the weak smartbar
        // reference is gone, it is looked up again through getMSmartbar and cached.
        if (role == ROLE_NONE) return null;
        ViewGroup smartbar = smartbarRef.get();
        if (smartbar == null) {
            Object commonUi = commonUiRef.get();
            if (commonUi != null) {
                Object sb = invokeNoArg(commonUi, "getMSmartbar");
                if (sb instanceof ViewGroup) {
                    smartbar = (ViewGroup) sb;
                    smartbarRef = new WeakReference<>(smartbar);
                }
            }
        }
        if (smartbar == null) return null;
        int count = smartbar.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = smartbar.getChildAt(i);
            if (roleOfTopChild(child) == role && child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    private ImageView resolveIconImageView(View topView) {
        // Finds the ImageView that shows a top item's icon. Known HDR and live-photo layouts are
        // searched by their inner view id; any other group falls back to its first direct
        // ImageView child.
        if (topView == null) return null;
        if (topView instanceof ImageView) return (ImageView) topView;
        int id = topView.getId();
        if (id == idHdrControlLayout && idHdrLottie != 0) {
            View hdrImage = topView.findViewById(idHdrLottie);
            if (hdrImage instanceof ImageView) return (ImageView) hdrImage;
        }
        if (id == idLivePhotoLayout && idLivePhotoLottie != 0) {
            View livePhotoImage = topView.findViewById(idLivePhotoLottie);
            if (livePhotoImage instanceof ImageView) return (ImageView) livePhotoImage;
        }
        if (id == idSnapshotLivePhotoLayout && idSnapshotLivePhotoLottie != 0) {
            View snapshotLivePhotoImage = topView.findViewById(idSnapshotLivePhotoLottie);
            if (snapshotLivePhotoImage instanceof ImageView) return (ImageView) snapshotLivePhotoImage;
        }
        if (topView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) topView;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof ImageView) return (ImageView) child;
            }
        }
        return null;
    }

    // ====== Overlay ======

    private void ensureOverlayAttached(View smartbar) {
        // Needs a resolved zoom id; an overlay that still has both buttons attached is reused,
        // otherwise one is created on the zoom layout found from the root view.
        if (smartbar == null || idZoomIndicatorLayout == 0) return;
        CornerOverlayController existing = overlayRef.get();
        if (existing != null && existing.isAttached()) return;
        View root = smartbar.getRootView();
        if (root == null) return;
        View zoomView = root.findViewById(idZoomIndicatorLayout);
        if (!(zoomView instanceof FrameLayout)) return;
        attachOverlayToZoomLayout((FrameLayout) zoomView);
    }

    private void attachOverlayToZoomLayout(FrameLayout zoomLayout) {
        // A new controller is made only when the existing one belongs to a different container or
        // has lost its buttons; the old one is just dropped from the reference.
        if (zoomLayout == null) return;
        CornerOverlayController existing = overlayRef.get();
        if (existing != null && existing.zoomContainer == zoomLayout && existing.isAttached()) return;
        // The controller constructor adds both buttons to the container, so creating it is all
        // that attaching takes.
        CornerOverlayController oc = new CornerOverlayController(zoomLayout);
        overlayRef = new WeakReference<>(oc);
    }

    private void syncOverlayNow() {
        CornerOverlayController oc = overlayRef.get();
        if (oc != null) oc.sync();
    }

    private void invalidateCornerButtons() {
        // Posted after clicks so the mirrors redraw from the host's updated icons, then are
        // re-checked for placement and visibility.
        CornerOverlayController oc = overlayRef.get();
        if (oc != null) {
            oc.invalidateIcons();
            oc.sync();
        }
    }

    private void refreshAllUi() {
        // Applies every setting: forced beauty off, shutter scale, smartbar relayout, overlay
        // sync, and a rebuild of the settings list if it is showing.
        if (isBeautyForceHidden()) {
            forceDisableBeautyNow();
        }
        refreshShutterScales();
        ViewGroup smartbar = smartbarRef.get();
        if (smartbar != null) {
            // requestLayout leads to the onLayout hook, which is where hiding and the capsule are
            // actually applied.
            smartbar.requestLayout();
            smartbar.invalidate();
            ensureOverlayAttached(smartbar);
        }
        syncOverlayNow();
        Object settingUi = settingUiRef.get();
        if (settingUi != null) {
            applyWatermarkSectionVisibility(settingUi);
            // Rebuilding an open settings list runs the initShowSettingItem hook, so the custom
            // menu items follow the new settings at once.
            if (Boolean.TRUE.equals(invokeNoArg(settingUi, "isShowing"))) {
                invokeNoArg(settingUi, "initShowSettingItem");
            }
        }
    }

    // ====== Corner Button Click ======

    private void handleCornerClick(int role, View sourceTopView) {
        // Performs the action of a hidden top item. Without the host's click and UI objects it
        // falls back to performClick on the hidden view itself.
        Object smbClick = smbClickRef.get();
        Object commonUi = commonUiRef.get();
        if (smbClick == null || commonUi == null) {
            sourceTopView.performClick();
            return;
        }
        try {
            // When the host is busy (loading, animating, immersive or not in state 1) the click is
            // ignored, though the icons are still refreshed afterwards.
            if (!canHandleTopBarClick(commonUi)) return;
            switch (role) {
                case ROLE_FLASH:
                    cycleFlash(commonUi, smbClick);
                    break;
                case ROLE_HDR:
                    cycleHdr(commonUi, smbClick);
                    break;
                case ROLE_LIVE_PHOTO:
                    toggleLivePhoto(smbClick, sourceTopView);
                    break;
                case ROLE_BEAUTY:
                    boolean isVideo = sourceTopView.getId() == idFbVideoControl && idFbVideoControl != 0;
                    cycleBeauty(commonUi, isVideo, true);
                    break;
                case ROLE_FILTER:
                    invokeNoArg(smbClick, "doFilterClick");
                    break;
                case ROLE_MENU:
                    invokeNoArg(smbClick, "doMenuClick");
                    break;
            }
        } catch (Throwable t) {
            log.accept("Corner click action failed for role " + role, t);
        }
        // Posted even after a failure or an early return, so the button's icon always matches
        // whatever state the host ends up in.
        mainHandler.post(this::invalidateCornerButtons);
    }

    private boolean canHandleTopBarClick(Object commonUi) {
        // All checks default to "allowed" when a method is missing, because invokeNoArg then
        // returns null, which is not TRUE. Camera state must be exactly 1 when it is reported.
        if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isLoadingViewVisible"))) return false;
        if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isItemAnimating"))) return false;
        Object controller = invokeNoArg(commonUi, "getMController");
        if (controller != null) {
            if (Boolean.TRUE.equals(invokeNoArg(controller, "isImmersionMode"))) return false;
            if (Boolean.TRUE.equals(invokeNoArg(controller, "isSwitchingImmersionMode"))) return false;
        }
        Object stateObj = invokeNoArg(commonUi, "getMCameraState");
        if (stateObj instanceof Integer && (int) stateObj != 1) return false;
        return true;
    }

    private void cycleFlash(Object commonUi, Object smbClick) throws Throwable {
        // Flash is ignored while the mode controller is open or a burst drag is active; when torch
        // is forbidden, the host's own flash click handles it.
        if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isModeControllerShow"))
                || Boolean.TRUE.equals(invokeNoArg(commonUi, "getMIsStartDragBurstView"))) {
            return;
        }
        if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isFlashTorchForbid"))) {
            invokeNoArg(smbClick, "doFlashClick");
            return;
        }
        boolean isModeNotSupportAuto = Boolean.TRUE.equals(invokeStaticOrInstance(
                commonUi, "isModeNotSupportAuto", new Class<?>[]{boolean.class}, false));
        boolean isPortraitRecordOn = Boolean.TRUE.equals(invokeNoArg(commonUi, "getMIsPortraitRecordOn"));
        Object settingItemUI = invokeNoArg(commonUi, "getMSettingItemUI");
        if (settingItemUI == null) return;
        // The current flash index is read through settingItemUI's method x, given the same
        // auto-support flag that is later passed to handleFlashSelect.
        int cur = (int) invoke(settingItemUI, "x", new Class<?>[]{boolean.class}, isModeNotSupportAuto);
        if (!Boolean.TRUE.equals(invokeNoArg(commonUi, "getIsFlashSupported"))) {
            Object hint = getEnumConstant(clsCommonUiHint, "FLASH_3X_UNSUPPORTED");
            if (hint != null) {
                invoke(commonUi, "showHint", new Class<?>[]{clsCommonUiHint, long.class}, hint, 3000L);
            }
            return;
        }
        int count;
        // Only two states are cycled when auto is unsupported or portrait recording is on;
        // otherwise the count is the number of flash labels for the chosen key.
        if (isModeNotSupportAuto || isPortraitRecordOn) {
            count = 2;
        } else {
            String prefKey = "pref_camera_flashmode_key";
            boolean v1 = getStaticBool(clsDeviceHelper, "f11657e0", false);
            boolean miFront = getFieldBool(settingItemUI, "f11145u", false);
            if (v1 && miFront) prefKey = "pref_camera_flashmode_key_v1";
            CharSequence[] labels = (CharSequence[]) invoke(settingItemUI, "getLabels",
                    new Class<?>[]{String.class}, prefKey);
            // If the labels are missing or empty, four states are assumed.
            count = labels == null || labels.length <= 0 ? 4 : labels.length;
        }
        // Wraps around: with four states, index 3 goes to 0.
        int next = (cur + 1) % count;
        invoke(smbClick, "handleFlashSelect",
                new Class<?>[]{int.class, boolean.class, boolean.class}, next, isModeNotSupportAuto, false);
        invoke(commonUi, "handleAutoFlashDetection", new Class<?>[]{boolean.class}, false);
    }

    private void cycleHdr(Object commonUi, Object smbClick) throws Throwable {
        // Without the device helper's H flag, the host's plain HDR click is used; with it, HDR
        // cycles through three indices (2 goes to 0).
        if (isQuickRecordingOrBurst(commonUi)) return;
        boolean hasTripleHdr = getStaticBool(clsDeviceHelper, "H", false);
        if (!hasTripleHdr) {
            invokeNoArg(smbClick, "doHDRClick");
            return;
        }
        Object settingItemUI = invokeNoArg(commonUi, "getMSettingItemUI");
        if (settingItemUI == null) return;
        int cur = (int) invoke(settingItemUI, "getValueIndex",
                new Class<?>[]{String.class}, "mz_pref_hdr_key");
        int next = (cur + 1) % 3;
        invoke(smbClick, "handleHdrSelect", new Class<?>[]{int.class}, next);
    }

    private void toggleLivePhoto(Object smbClick, View sourceTopView) throws Throwable {
        // The snapshot layout id selects the snapshot click; any other live-photo view uses the
        // normal one.
        boolean isSnapshot = sourceTopView.getId() == idSnapshotLivePhotoLayout && idSnapshotLivePhotoLayout != 0;
        if (isSnapshot) {
            invokeNoArg(smbClick, "doSnapshotLivePhotoClick");
        } else {
            invokeNoArg(smbClick, "doLivePhotoClick");
        }
    }

    private int cycleBeauty(Object commonUi, boolean isVideo, boolean showHint) throws Throwable {
        // Advances photo or video beauty by one step of three (0 → 1 → 2 → 0) and returns the new
        // level. When the host blocks the button or is recording or bursting, it returns the
        // current level without changing anything.
        if (!isVideo && Boolean.TRUE.equals(invokeNoArg(commonUi, "getMSMBFBButtonBlock"))) {
            return getBeautyLevel(commonUi, false);
        }
        if (isQuickRecordingOrBurst(commonUi)) {
            return getBeautyLevel(commonUi, isVideo);
        }
        Object settingItemUI = invokeNoArg(commonUi, "getMSettingItemUI");
        if (settingItemUI == null) return 0;
        String prefKey = isVideo ? "mz_pref_fb_video_key" : "mz_pref_fb_key";
        int cur = (int) invoke(settingItemUI, "getValueIndex", new Class<?>[]{String.class}, prefKey);
        // Example: level 2 goes to 0, which turns beauty off.
        int next = (cur + 1) % 3;
        invoke(settingItemUI, "setValueIndex",
                new Class<?>[]{String.class, int.class, boolean.class}, prefKey, next, true);
        if (isVideo) {
            invokeNoArg(commonUi, "changeFBVideoImgIndex");
        } else {
            invokeNoArg(commonUi, "changeFBImgIndex");
        }
        // Turning photo beauty on, unless the coexist switch's f reports true, switches live photo
        // off and turns HDR to index 0 except on a front camera with E0 support, mirroring the
        // host's own rules.
        if (!isVideo && next != 0) {
            boolean isMiBackAndFront = invokeStaticBool(clsCoexistSwitch, "f", false);
            if (!isMiBackAndFront) {
                int livePhoto = (int) invoke(settingItemUI, "getValueIndex",
                        new Class<?>[]{String.class}, "mz_pref_live_photo_switch_key");
                if (livePhoto == 1) {
                    invoke(settingItemUI, "setValue",
                            new Class<?>[]{String.class, boolean.class}, "mz_pref_live_photo_switch_key", false);
                    setLivePhotoOpened(false);
                    Object controller = invokeNoArg(commonUi, "getMController");
                    if (controller != null) {
                        invokeNoArg(controller, "upgradeTakeFrameStatus");
                    }
                    invoke(commonUi, "handleLottieLivePhotoButton",
                            new Class<?>[]{boolean.class, boolean.class}, false, false);
                }
                boolean isHdrOn = Boolean.TRUE.equals(invokeNoArg(commonUi, "isHdrOn"));
                boolean isMFrontCamera = Boolean.TRUE.equals(invokeNoArg(commonUi, "getMIsFrontCamera"));
                boolean supportSuperFrontHdr = getStaticBool(clsDeviceHelper, "E0", false);
                if (isHdrOn && (!isMFrontCamera || !supportSuperFrontHdr)) {
                    invoke(settingItemUI, "setValueIndex",
                            new Class<?>[]{String.class, int.class, boolean.class}, "mz_pref_hdr_key", 0, false);
                    invokeNoArg(commonUi, "handleHdrAndFlash");
                }
            }
        }
        // The new level goes to the controller's effect handler; for video, a parameter change of
        // type TypeVideoFB is also sent.
        Object controller = invokeNoArg(commonUi, "getMController");
        if (controller != null) {
            invoke(controller, "handleFbEffectState",
                    new Class<?>[]{int.class, boolean[].class}, next, new boolean[]{false});
            if (isVideo && clsVideoParamType != null) {
                Object typeVideoFb = getEnumConstant(clsVideoParamType, "TypeVideoFB");
                if (typeVideoFb != null) {
                    invoke(controller, "handleVideoParamChange",
                            new Class<?>[]{boolean.class, clsVideoParamType}, true, typeVideoFb);
                }
            }
        }
        updateSmbBeautyRecord(commonUi, isVideo, next);
        if (showHint && clsCommonUiHint != null) {
            String hintName;
            // The hint name follows the new level: 0 gives FB_CLOSE, 1 FB_MILD and 2 FB_DEPTH.
            if (next == 0) hintName = "FB_CLOSE";
            else if (next == 1) hintName = "FB_MILD";
            else hintName = "FB_DEPTH";
            Object hint = getEnumConstant(clsCommonUiHint, hintName);
            if (hint != null) {
                invoke(commonUi, "showHint",
                        new Class<?>[]{clsCommonUiHint, long.class}, hint, 3000L);
            }
        }
        return next;
    }

    private void updateSmbBeautyRecord(Object commonUi, boolean isVideo, int level) {
        // Level 2 is written straight into the host's button-status map as 2; levels 0 and 1 go
        // through recordSMBButtonStatus.
        if (clsSmbButton == null) return;
        try {
            Object enumBtn = getEnumConstant(clsSmbButton, isVideo ? "SMB_FB_VIDEO" : "SMB_FB");
            if (enumBtn == null) return;
            if (level == 2) {
                Object mapObj = invokeNoArg(commonUi, "getMSMBButtonStatus");
                if (mapObj instanceof HashMap) {
                    ((HashMap<Object, Object>) mapObj).put(enumBtn, 2);
                }
            } else {
                invoke(commonUi, "recordSMBButtonStatus", new Class<?>[]{clsSmbButton}, enumBtn);
            }
        } catch (Throwable ignored) {}
    }

    private int getBeautyLevel(Object commonUi, boolean isVideo) {
        // Returns the stored index for photo or video beauty; a missing UI, a non-Integer result
        // or any exception gives 0.
        if (commonUi == null) return 0;
        try {
            Object settingItemUI = invokeNoArg(commonUi, "getMSettingItemUI");
            if (settingItemUI == null) return 0;
            String key = isVideo ? "mz_pref_fb_video_key" : "mz_pref_fb_key";
            Object idx = invoke(settingItemUI, "getValueIndex", new Class<?>[]{String.class}, key);
            return idx instanceof Integer ? (int) idx : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private boolean isBeautyVideoMode() {
        // Video mode means the visible beauty item is the video control; when no beauty item is
        // visible, the answer is false.
        View fbVideo = findActiveTopViewForRole(ROLE_BEAUTY);
        return fbVideo != null
                && fbVideo.getId() == idFbVideoControl
                && idFbVideoControl != 0;
    }

    private boolean isBeautySupportedInCurrentMode() {
        // Beauty counts as supported only while a beauty item is visible in the smartbar.
        return findActiveTopViewForRole(ROLE_BEAUTY) != null;
    }

    private boolean isQuickRecordingOrBurst(Object commonUi) {
        // A burst drag, or QuickRecordImpl.INSTANCE reporting quick record, blocks the cycle; a
        // missing class or failed call counts as not recording.
        if (Boolean.TRUE.equals(invokeNoArg(commonUi, "getMIsStartDragBurstView"))) return true;
        if (clsQuickRecordImpl != null) {
            try {
                Object instance = getStaticField(clsQuickRecordImpl, "INSTANCE");
                if (instance != null
                        && Boolean.TRUE.equals(invokeNoArg(instance, "isEnterQuickRecord"))) {
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private void setLivePhotoOpened(boolean opened) {
        // Sets the live-photo handler singleton's opened flag, if the class and INSTANCE exist;
        // failures are ignored.
        if (clsLivePhotoHandler == null) return;
        try {
            Object instance = getStaticField(clsLivePhotoHandler, "INSTANCE");
            if (instance != null) {
                invoke(instance, "setLivePhotoOpened", new Class<?>[]{boolean.class}, opened);
            }
        } catch (Throwable ignored) {}
    }

    // ====== Watermark section ======

    /**
     * 控制“水印”分区整体显示/隐藏。
     */
    private void applyWatermarkSectionVisibility(Object settingUi) {
        // While the watermark is moved to the menu, the section is always GONE. Otherwise it is
        // visible when either host flag says a watermark layout should show.
        if (settingUi == null) return;
        try {
            Object layoutObj = getFieldObject(settingUi, "mWaterMarkLayout");
            if (!(layoutObj instanceof View)) return;
            View wmLayout = (View) layoutObj;
            if (hideWatermarkToMenu) {
                wmLayout.setVisibility(View.GONE);
            } else {
                boolean wmShow = getFieldBool(settingUi, "mWaterMarkLayoutShow", false);
                boolean markSwitchShow = getFieldBool(settingUi, "mMarkSwitchLayoutShow", false);
                wmLayout.setVisibility(wmShow || markSwitchShow ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    private void injectCustomSettingMenuItems(Object settingUi) {
        // Rebuilds the custom items in mShowItems and pushes the list to the adapter. It also runs
        // when nothing is added, so items removed from the list are removed from the screen too.
        if (settingUi == null || clsSettingItemBean == null) return;
        try {
            Object showItemsObj = getFieldObject(settingUi, "mShowItems");
            if (!(showItemsObj instanceof ArrayList)) return;
            ArrayList<Object> showItems = (ArrayList<Object>) showItemsObj;

            // Removes earlier custom items first, so repeated calls never stack duplicates.
            Iterator<Object> iterator = showItems.iterator();
            while (iterator.hasNext()) {
                String key = (String) invokeNoArg(iterator.next(), "getKey");
                if (KEY_MENU_BEAUTY.equals(key) || KEY_MENU_WATERMARK.equals(key)) {
                    iterator.remove();
                }
            }

            // The beauty item appears only in normal photo mode, with beauty moved to the menu and
            // a beauty item present in the current mode.
            boolean shouldAddBeauty = isNormalPhotoMode()
                    && isBeautyMovedToMenu()
                    && isBeautySupportedInCurrentMode();
            // The watermark item replaces the hidden section, so it is added only if the host
            // would have shown that section.
            boolean watermarkExists = getFieldBool(settingUi, "mWaterMarkLayoutShow", false)
                    || getFieldBool(settingUi, "mMarkSwitchLayoutShow", false);
            boolean shouldAddWatermark = hideWatermarkToMenu && watermarkExists;
            if (!shouldAddBeauty && !shouldAddWatermark) {
                syncSettingAdapter(settingUi, showItems);
                return;
            }

            // Inserted after the super-portrait item. With both items added they come in order
            // beauty, then watermark, because the index is advanced after the first insert.
            int insertIndex = findKeyIndex(showItems, KEY_SUPER_PORTRAIT);
            if (insertIndex >= 0) insertIndex++;
            else insertIndex = showItems.size();

            if (shouldAddBeauty) {
                Object beautyBean = createBeautyMenuBean();
                if (beautyBean != null) {
                    showItems.add(insertIndex, beautyBean);
                    insertIndex++;
                }
            }
            if (shouldAddWatermark) {
                Object watermarkBean = createWatermarkMenuBean(settingUi);
                if (watermarkBean != null) {
                    showItems.add(insertIndex, watermarkBean);
                }
            }

            syncSettingAdapter(settingUi, showItems);
        } catch (Throwable t) {
            log.accept("Cannot inject custom setting menu items", t);
        }
    }

    private void syncSettingAdapter(Object settingUi, ArrayList<Object> showItems) {
        // setData then notifyDataSetChanged: the adapter receives the modified list and redraws
        // all rows.
        try {
            Object adapter = getFieldObject(settingUi, "mSettingAdapter");
            if (adapter != null) {
                invoke(adapter, "setData", new Class<?>[]{ArrayList.class}, showItems);
                invokeNoArg(adapter, "notifyDataSetChanged");
            }
        } catch (Throwable ignored) {}
    }

    private void refreshCustomMenuItemsState(Object settingUi) {
        // Updates the custom items' selected state, icon and label in place without rebuilding the
        // list, then syncs the adapter if either item exists.
        if (settingUi == null) return;
        try {
            Object showItemsObj = getFieldObject(settingUi, "mShowItems");
            if (!(showItemsObj instanceof ArrayList)) return;
            ArrayList<Object> showItems = (ArrayList<Object>) showItemsObj;
            boolean changed = false;
            for (Object item : showItems) {
                String key = (String) invokeNoArg(item, "getKey");
                if (KEY_MENU_WATERMARK.equals(key)) {
                    invoke(item, "setSelected", new Class<?>[]{boolean.class}, isWatermarkActive(settingUi));
                    changed = true;
                } else if (KEY_MENU_BEAUTY.equals(key)) {
                    int level = getBeautyLevel(commonUiRef.get(), isBeautyVideoMode());
                    updateBeautyBeanVisuals(item, level);
                    changed = true;
                }
            }
            if (changed) syncSettingAdapter(settingUi, showItems);
        } catch (Throwable ignored) {}
    }

    private Object createBeautyMenuBean() throws Throwable {
        // Needs a public or accessible no-arg constructor in the bean class; a failure propagates
        // to injectCustomSettingMenuItems, which logs it.
        Object bean = clsSettingItemBean.getDeclaredConstructor().newInstance();
        int level = getBeautyLevel(commonUiRef.get(), isBeautyVideoMode());
        invoke(bean, "setKey", new Class<?>[]{String.class}, KEY_MENU_BEAUTY);
        if (idStringBeautyFallback != 0) {
            invoke(bean, "setTextId", new Class<?>[]{int.class}, idStringBeautyFallback);
        }
        invoke(bean, "setItemEnable", new Class<?>[]{boolean.class}, true);
        invoke(bean, "setItemShow", new Class<?>[]{boolean.class}, true);
        invoke(bean, "setItemSwitchEnable", new Class<?>[]{boolean.class}, true);
        updateBeautyBeanVisuals(bean, level);
        return bean;
    }

    private void updateBeautyBeanVisuals(Object bean, int level) throws Throwable {
        // The normal icon is the off drawable, falling back to light. The pressed icon is smart at
        // level 2 and light otherwise, falling back to the off icon.
        int offIcon = idDrawableFbOff != 0 ? idDrawableFbOff : idDrawableFbLight;
        int onIcon = level == 2 && idDrawableFbSmart != 0
                ? idDrawableFbSmart
                : (idDrawableFbLight != 0 ? idDrawableFbLight : offIcon);
        invoke(bean, "setIconNormalId", new Class<?>[]{int.class}, offIcon);
        invoke(bean, "setIconPressedId", new Class<?>[]{int.class}, onIcon);
        invoke(bean, "setSelected", new Class<?>[]{boolean.class}, level > 0);
        invoke(bean, "setTextString", new Class<?>[]{String.class}, beautyLabelForLevel(level));
    }

    private String beautyLabelForLevel(int level) {
        // Language check only: any locale whose language starts with "zh" gets Chinese text; all
        // others get English.
        boolean zh = Locale.getDefault().getLanguage().startsWith("zh");
        if (level == 1) return zh ? "轻度美颜" : "Light Beauty";
        if (level == 2) return zh ? "深度美颜" : "Deep Beauty";
        return zh ? "美颜" : "Beauty";
    }

    private String beautyHintForLevel(int level) {
        boolean zh = Locale.getDefault().getLanguage().startsWith("zh");
        if (level == 1) return zh ? "已开启轻度美颜" : "Light beauty on";
        if (level == 2) return zh ? "已开启深度美颜" : "Deep beauty on";
        return zh ? "已关闭美颜" : "Beauty off";
    }

    private Object createWatermarkMenuBean(Object settingUi) throws Throwable {
        // The watermark item's selected state comes from isWatermarkActive when the item is built.
        Object bean = clsSettingItemBean.getDeclaredConstructor().newInstance();
        invoke(bean, "setKey", new Class<?>[]{String.class}, KEY_MENU_WATERMARK);
        invoke(bean, "setIconNormalId", new Class<?>[]{int.class}, idDrawableMarkOff);
        invoke(bean, "setIconPressedId", new Class<?>[]{int.class}, idDrawableMarkOn);
        if (idStringWatermarkStyle != 0) {
            invoke(bean, "setTextId", new Class<?>[]{int.class}, idStringWatermarkStyle);
        }
        invoke(bean, "setSelected", new Class<?>[]{boolean.class}, isWatermarkActive(settingUi));
        invoke(bean, "setItemEnable", new Class<?>[]{boolean.class}, true);
        invoke(bean, "setItemShow", new Class<?>[]{boolean.class}, true);
        invoke(bean, "setItemSwitchEnable", new Class<?>[]{boolean.class}, true);
        return bean;
    }

    private boolean isWatermarkActive(Object settingUi) {
        // With the x7 flag and a style string that is neither empty nor "0", the watermark counts
        // as active; otherwise the mark type index must be non-zero. Any failure gives false.
        if (settingUi == null) return false;
        try {
            boolean isMoreWaterMark = getStaticBool(clsDeviceHelper, "x7", false);
            if (isMoreWaterMark) {
                Object val = invoke(settingUi, "getStringValue",
                        new Class<?>[]{String.class}, "mz_pref_watermark_style_type");
                if (val instanceof String) {
                    String s = ((String) val).trim();
                    return !s.isEmpty() && !"0".equals(s);
                }
            }
            Object idx = invoke(settingUi, "getPreferenceValueIndex",
                    new Class<?>[]{String.class}, "mz_pref_water_mark_type");
            return idx instanceof Integer && (int) idx != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private void handleMenuBeautyClick(Object settingUi, Object bean) {
        // Cycles beauty from the menu without a host hint, updates the bean, shows the new state
        // in the settings top hint and refreshes the corner mirrors.
        Object commonUi = commonUiRef.get();
        if (commonUi == null) return;
        try {
            boolean isVideo = isBeautyVideoMode();
            int before = getBeautyLevel(commonUi, isVideo);
            int next = cycleBeauty(commonUi, isVideo, false);
            updateBeautyBeanVisuals(bean, next);
            // Between two non-zero levels the row only changes its look, so the adapter's check
            // animation is turned off.
            if (before > 0 && next > 0 && settingUi != null) {
                Object adapter = getFieldObject(settingUi, "mSettingAdapter");
                if (adapter != null) {
                    setFieldBool(adapter, "mIsCheckWithAnim", false);
                }
            }
            showSettingTopHint(settingUi, beautyHintForLevel(next));
            mainHandler.post(this::invalidateCornerButtons);
        } catch (Throwable t) {
            log.accept("Failed to cycle beauty from menu", t);
        }
    }

    private void handleMenuWatermarkClick(Object settingUi, Object bean) {
        // The item's selected state is refreshed first, then the host's mark page opens unless the
        // settings UI is animating.
        if (settingUi == null) return;
        try {
            invoke(bean, "setSelected", new Class<?>[]{boolean.class}, isWatermarkActive(settingUi));
            Object adapter = getFieldObject(settingUi, "mSettingAdapter");
            if (adapter != null) {
                setFieldBool(adapter, "mIsCheckWithAnim", false);
            }
            if (Boolean.TRUE.equals(invokeNoArg(settingUi, "isAnimating"))) return;
            invokeNoArg(settingUi, "showMarkPage");
        } catch (Throwable t) {
            log.accept("Failed to open watermark page from menu", t);
        }
    }

    private void showSettingTopHint(Object settingUi, String text) {
        // Shows text in the settings top hint view. When the host's hide runnable is found, it is
        // re-posted for 3000 ms so the hint hides on the same timer the host uses.
        if (settingUi == null || text == null) return;
        try {
            Object hintObj = invokeNoArg(settingUi, "getMTopHintView");
            Object hideRunnableObj = getFieldObject(settingUi, "mTopHintHideRunnable");
            if (hintObj instanceof TextView) {
                TextView hint = (TextView) hintObj;
                hint.setText(text);
                // Removing the runnable first restarts the 3 s timer instead of letting an earlier
                // post hide the new text early.
                if (hideRunnableObj instanceof Runnable) {
                    hint.removeCallbacks((Runnable) hideRunnableObj);
                    hint.setVisibility(View.VISIBLE);
                    hint.postDelayed((Runnable) hideRunnableObj, 3000L);
                } else {
                    hint.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {}
    }

    private void customizeSettingViewHolder(Object adapter, Object holder, int position) {
        // Styles each bound row. Recycled holders can carry a tint from a beauty row, so every
        // other row clears the colour filter.
        try {
            Object listObj = getFieldObject(adapter, "mSettingItems");
            if (!(listObj instanceof ArrayList)) return;
            ArrayList<Object> list = (ArrayList<Object>) listObj;
            if (position < 0 || position >= list.size()) return;
            Object bean = list.get(position);
            String key = (String) invokeNoArg(bean, "getKey");
            Object ivObj = invokeNoArg(holder, "getImageView");
            Object tvObj = invokeNoArg(holder, "getTextView");

            if (KEY_MENU_BEAUTY.equals(key)) {
                // The black tint shows the beauty row's selected state, because its pressed and
                // normal icons can be the same drawable.
                boolean active = Boolean.TRUE.equals(invokeNoArg(bean, "isSelected"));
                if (ivObj instanceof ImageView) {
                    ((ImageView) ivObj).setColorFilter(active ? BLACK_TINT : null);
                }
                if (tvObj instanceof TextView) {
                    String label = (String) invokeNoArg(bean, "getTextString");
                    if (label == null || label.isEmpty()) {
                        label = beautyLabelForLevel(0);
                    }
                    ((TextView) tvObj).setText(label);
                }
            } else {
                if (ivObj instanceof ImageView) {
                    ((ImageView) ivObj).clearColorFilter();
                }
                // Only when the watermark style string id is missing does the row get a built-in
                // label, since the bean then has no text id.
                if (KEY_MENU_WATERMARK.equals(key) && tvObj instanceof TextView && idStringWatermarkStyle == 0) {
                    boolean zh = Locale.getDefault().getLanguage().startsWith("zh");
                    ((TextView) tvObj).setText(zh ? "水印风格" : "Watermark");
                }
            }
        } catch (Throwable ignored) {}
    }

    private int findKeyIndex(List<Object> items, String targetKey) {
        // Linear search by each item's getKey; returns −1 when absent, which the caller turns into
        // "append at the end".
        for (int i = 0; i < items.size(); i++) {
            Object key = invokeNoArg(items.get(i), "getKey");
            if (targetKey.equals(key)) return i;
        }
        return -1;
    }

    // ====== CornerShortcutButton ======

    private final class CornerShortcutButton extends FrameLayout {
        /**
         * isLeft is fixed at construction; role and target change with each bindTarget, and the
         * target is weak so a discarded top view is not kept alive.
         */
        private final boolean isLeft;
        private final MirrorIconView iconView;
        private int role = ROLE_NONE;
        private WeakReference<View> targetTopRef = new WeakReference<>(null);

        /**
         * Builds a padded button holding a circle background with a MirrorIconView filling it; it
         * is not focusable.
         */
        CornerShortcutButton(Context ctx, int paddingPx, boolean isLeft) {
            super(ctx);
            this.isLeft = isLeft;
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            setClickable(true);
            setFocusable(false);

            FrameLayout circle = new FrameLayout(ctx);
            Drawable bg = resolveZoomCircleBackground(ctx);
            circle.setBackground(bg);
            circle.setLayoutParams(new LayoutParams(-1, -1));

            iconView = new MirrorIconView(ctx);
            LayoutParams iconLp = new LayoutParams(-1, -1);
            circle.addView(iconView, iconLp);

            addView(circle);

            // Returns false so the press-scale animation never consumes the event, and the click
            // listener still fires.
            setOnTouchListener((v, ev) -> {
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(90).start();
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                }
                return false;
            });

            // A button without a bound target or role does nothing; after a click, the icon is
            // redrawn on the next loop pass.
            setOnClickListener(v -> {
                View target = targetTopRef.get();
                if (target == null || role == ROLE_NONE) return;
                handleCornerClick(role, target);
                post(this::invalidateIcon);
            });
        }

        private Drawable resolveZoomCircleBackground(Context ctx) {
            // Uses the host's circle drawable, mutated so changes to this copy do not affect the
            // zoom buttons that share it; otherwise an oval with low-alpha black.
            if (idDrawableCircleItemBg != 0) {
                try {
                    Drawable d = ctx.getDrawable(idDrawableCircleItemBg);
                    if (d != null) return d.mutate();
                } catch (Throwable ignored) {}
            }
            GradientDrawable fallback = new GradientDrawable();
            fallback.setShape(GradientDrawable.OVAL);
            fallback.setColor(0x1A000000);
            return fallback;
        }

        /**
         * Binding a null target clears the mirror source; the content description is copied only
         * when the target has one, so an earlier one can remain.
         */
        void bindTarget(int newRole, View newTarget) {
            role = newRole;
            targetTopRef = new WeakReference<>(newTarget);
            iconView.setSourceView(resolveIconImageView(newTarget));
            if (newTarget != null) {
                CharSequence cd = newTarget.getContentDescription();
                if (cd != null) setContentDescription(cd);
            }
        }

        boolean isBoundTo(View topView) {
            return topView != null && targetTopRef.get() == topView;
        }

        void invalidateIcon() {
            iconView.invalidate();
        }

        void invalidateIconIfChanged() {
            iconView.invalidateIfSourceVisualChanged();
        }
    }

    // ====== MirrorIconView ======

    private final class MirrorIconView extends View {
        /**
         * last* fields record what was drawn last, so invalidateIfSourceVisualChanged can skip
         * redraws when nothing changed. NaN and MIN_VALUE mean "not drawn yet".
         */
        private WeakReference<ImageView> sourceRef = new WeakReference<>(null);
        private WeakReference<Drawable> lastDrawableRef = new WeakReference<>(null);
        private float lastVisualRotation = Float.NaN;
        private int lastVisualDegree = Integer.MIN_VALUE;
        private final Rect savedBounds = new Rect();
        private final float maxIconPx;

        /**
         * The icon is capped at 22 dp, which is 66 px at density 3.
         */
        MirrorIconView(Context ctx) {
            super(ctx);
            maxIconPx = 22f * ctx.getResources().getDisplayMetrics().density;
        }

        /**
         * A new source resets the recorded state so the next check always invalidates.
         */
        void setSourceView(ImageView newSource) {
            ImageView prev = sourceRef.get();
            if (prev != newSource) {
                sourceRef = new WeakReference<>(newSource);
                lastDrawableRef = new WeakReference<>(null);
                lastVisualRotation = Float.NaN;
                lastVisualDegree = Integer.MIN_VALUE;
                invalidate();
            }
        }

        /**
         * Invalidates when the drawable instance, the view rotation or the rotating degree field
         * differs from the last draw; unchanged sources cost no redraw.
         */
        void invalidateIfSourceVisualChanged() {
            ImageView source = sourceRef.get();
            if (source == null) return;
            Drawable d = source.getDrawable();
            if (d != lastDrawableRef.get()) {
                invalidate();
                return;
            }
            float rot = source.getRotation();
            if (rot != lastVisualRotation) {
                invalidate();
                return;
            }
            if (fRotateLottieCurrentDegree != null
                    && fRotateLottieCurrentDegree.getDeclaringClass().isInstance(source)) {
                try {
                    int deg = fRotateLottieCurrentDegree.getInt(source);
                    if (deg != lastVisualDegree) invalidate();
                } catch (Throwable ignored) {}
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the source's current drawable into this view, centred, scaled down and rotated
            // the way the source shows it, with the same HDR corrections as the calibrated draw.
            ImageView source = sourceRef.get();
            if (source == null) return;
            Drawable drawable = source.getDrawable();
            if (drawable == null) return;

            int vw = getWidth();
            int vh = getHeight();
            if (vw <= 0 || vh <= 0) return;

            Rect currentBounds = drawable.getBounds();
            int dw = currentBounds.width();
            int dh = currentBounds.height();
            if (dw <= 0 || dh <= 0) {
                dw = drawable.getIntrinsicWidth();
                dh = drawable.getIntrinsicHeight();
            }
            if (dw <= 0 || dh <= 0) return;

            // Example: a 120 × 120 view at density 3 gives min(66, 74.4) = 66, so a 90 × 90
            // drawable is scaled by 0.733.
            float maxDim = Math.min(maxIconPx, Math.min(vw, vh) * 0.62f);
            float scale = Math.min(maxDim / dw, maxDim / dh);

            float rotation = source.getRotation();
            int currentLottieDeg = Integer.MIN_VALUE;
            // For the rotating view class, the degree field overrides the view rotation, with its
            // sign inverted as in drawCalibratedHdrLottie.
            if (fRotateLottieCurrentDegree != null
                    && fRotateLottieCurrentDegree.getDeclaringClass().isInstance(source)) {
                try {
                    currentLottieDeg = fRotateLottieCurrentDegree.getInt(source);
                    rotation = -currentLottieDeg;
                } catch (Throwable ignored) {}
            }

            // Recorded before drawing, from the same values invalidateIfSourceVisualChanged
            // compares against.
            lastDrawableRef = new WeakReference<>(drawable);
            lastVisualRotation = source.getRotation();
            lastVisualDegree = currentLottieDeg;

            boolean isHdrLottie = idHdrLottie != 0 && source.getId() == idHdrLottie;
            float normOffsetX = 0f;
            float normOffsetY = 0f;
            if (isHdrLottie) {
                float onF = hdrOnFactor(source);
                normOffsetX = HDR_OFF_NORM_OFFSET_X
                        + (HDR_ON_NORM_OFFSET_X - HDR_OFF_NORM_OFFSET_X) * onF;
                normOffsetY = HDR_OFF_NORM_OFFSET_Y
                        + (HDR_ON_NORM_OFFSET_Y - HDR_OFF_NORM_OFFSET_Y) * onF;
                // −rotation gives back the source degree, so the shrink matches the HDR icon drawn
                // in the top bar.
                float landscapeM = hdrLandscapeScale(-rotation);
                scale *= landscapeM;
            }

            savedBounds.set(currentBounds);
            // A drawable with empty bounds gets temporary intrinsic bounds and has its original
            // bounds restored afterwards, so the source view's own layout is not disturbed.
            boolean needBounds = currentBounds.width() <= 0 || currentBounds.height() <= 0;
            if (needBounds) {
                drawable.setBounds(0, 0, dw, dh);
            }
            int save = canvas.save();
            canvas.translate(vw / 2f, vh / 2f);
            if (rotation != 0f) canvas.rotate(rotation);
            canvas.scale(scale, scale);
            canvas.translate(
                    -dw / 2f - currentBounds.left - dw * normOffsetX,
                    -dh / 2f - currentBounds.top - dh * normOffsetY);
            try {
                drawable.draw(canvas);
            } catch (Throwable ignored) {}
            canvas.restoreToCount(save);
            if (needBounds) {
                drawable.setBounds(savedBounds);
            }
            // While the mirrored drawable's animation runs, a redraw is requested every frame; it
            // stops when paused, hidden or idle.
            if (!activityPaused
                    && isShown()
                    && drawable instanceof Animatable
                    && ((Animatable) drawable).isRunning()) {
                postInvalidateOnAnimation();
            }
        }
    }

    // ====== CornerOverlayController ======

    private final class CornerOverlayController {
        /**
         * Views the host also uses are looked up once here; most are searched inside the zoom
         * container, the makeup view in the whole root.
         */
        final FrameLayout zoomContainer;
        private final CornerShortcutButton leftButton;
        private final CornerShortcutButton rightButton;
        private final int buttonSizePx;
        private final int horizontalMarginPx;
        private final int stackGapPx;
        private final View zoomClickList;
        private final View zoomCircleBoard;
        private final View makeupControlView;
        private final View frontFovView;
        private final View satMacroView;
        private final View satEdofView;
        private final View asdView;
        /**
         * Tracks whether preDrawListener is added, so it is never added twice or removed when
         * absent.
         */
        private boolean preDrawRegistered;
        /**
         * Last measured position of the zoom click list. It is kept while the list is hidden, so
         * buttons can still be placed; −1 means never measured.
         */
        private int lastKnownZoomTop = -1;
        private int lastKnownZoomHeight = -1;

        /**
         * Syncs before every frame while registered; it always returns true so drawing is never
         * cancelled.
         */
        private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
            if (!activityPaused) sync();
            return true;
        };

        /**
         * Builds both buttons, sized from the host's zoom item width and padding (or 48 dp and
         * 4.36 dp), adds them hidden to the container, and wires layout, pre-draw and attach
         * listeners.
         */
        CornerOverlayController(FrameLayout container) {
            this.zoomContainer = container;
            Context ctx = container.getContext();
            Resources r = ctx.getResources();
            float density = r.getDisplayMetrics().density;
            int size;
            if (idDimenZoomClickWidth != 0) {
                size = r.getDimensionPixelSize(idDimenZoomClickWidth);
            } else {
                size = Math.round(48f * density);
            }
            int pad;
            if (idDimenItemViewPadding != 0) {
                pad = r.getDimensionPixelSize(idDimenItemViewPadding);
            } else {
                pad = Math.round(4.36f * density);
            }
            this.buttonSizePx = size;
            this.horizontalMarginPx = Math.round(12f * density);
            this.stackGapPx = Math.round(6f * density);
            this.zoomClickList = idOutZoomClickList != 0
                    ? container.findViewById(idOutZoomClickList) : null;
            this.zoomCircleBoard = idZoomCircleBoardView != 0
                    ? container.findViewById(idZoomCircleBoardView) : null;
            View root = container.getRootView();
            this.makeupControlView = (root != null && idMakeupControlView != 0)
                    ? root.findViewById(idMakeupControlView) : null;
            this.frontFovView = idFrontFovImageView != 0
                    ? container.findViewById(idFrontFovImageView) : null;
            this.satMacroView = idSatMacroImageView != 0
                    ? container.findViewById(idSatMacroImageView) : null;
            this.satEdofView = idSatEdofImageView != 0
                    ? container.findViewById(idSatEdofImageView) : null;
            this.asdView = idAsdImageView != 0
                    ? container.findViewById(idAsdImageView) : null;
            this.leftButton = new CornerShortcutButton(ctx, pad, true);
            this.rightButton = new CornerShortcutButton(ctx, pad, false);

            FrameLayout.LayoutParams leftLp =
                    new FrameLayout.LayoutParams(buttonSizePx, buttonSizePx, Gravity.START | Gravity.TOP);
            leftLp.setMarginStart(horizontalMarginPx);
            leftButton.setLayoutParams(leftLp);
            leftButton.setVisibility(View.GONE);

            FrameLayout.LayoutParams rightLp =
                    new FrameLayout.LayoutParams(buttonSizePx, buttonSizePx, Gravity.END | Gravity.TOP);
            rightLp.setMarginEnd(horizontalMarginPx);
            rightButton.setLayoutParams(rightLp);
            rightButton.setVisibility(View.GONE);

            container.addView(leftButton);
            container.addView(rightButton);

            if (zoomClickList != null) {
                // Repositions whenever the zoom click list moves or resizes, since the buttons
                // align to it.
                zoomClickList.addOnLayoutChangeListener(
                        (v, l, t, r2, b, ol, ot, or, ob) -> {
                            if (!activityPaused) sync();
                        });
            }

            // Registration depends on the current settings; sync calls it again, so toggling the
            // corners on or off adds or removes the listener.
            updatePreDrawRegistration();
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    updatePreDrawRegistration();
                    if (!activityPaused) sync();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    unregisterPreDraw();
                }
            });
            if (!activityPaused) sync();
        }

        /**
         * The pre-draw sync runs only while attached, not paused, and with at least one corner
         * configured.
         */
        private boolean needsPreDrawSync() {
            return !activityPaused && zoomContainer.isAttachedToWindow()
                    && (cornerLeft != 0 || cornerRight != 0);
        }

        /**
         * A dead ViewTreeObserver cannot take listeners, so registration waits for the next
         * attach.
         */
        private void updatePreDrawRegistration() {
            if (needsPreDrawSync()) {
                if (!preDrawRegistered) {
                    ViewTreeObserver vto = zoomContainer.getViewTreeObserver();
                    if (vto.isAlive()) {
                        vto.addOnPreDrawListener(preDrawListener);
                        preDrawRegistered = true;
                    }
                }
            } else {
                unregisterPreDraw();
            }
        }

        /**
         * The flag is cleared even if the observer is dead, since a dead observer no longer holds
         * the listener.
         */
        private void unregisterPreDraw() {
            if (!preDrawRegistered) return;
            ViewTreeObserver vto = zoomContainer.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnPreDrawListener(preDrawListener);
            }
            preDrawRegistered = false;
        }

        /**
         * Pause removes the per-frame listener; resume re-adds it and redraws at once.
         */
        void setPaused(boolean paused) {
            if (paused) {
                unregisterPreDraw();
            } else {
                updatePreDrawRegistration();
                sync();
                invalidateIcons();
            }
        }

        /**
         * Both buttons must still be children of the same container; if they are not, the owner
         * creates a new controller.
         */
        boolean isAttached() {
            return leftButton.getParent() == zoomContainer
                    && rightButton.getParent() == zoomContainer;
        }

        void invalidateIcons() {
            leftButton.invalidateIcon();
            rightButton.invalidateIcon();
        }

        void invalidateIconForTopView(View topView) {
            if (leftButton.isBoundTo(topView)) {
                leftButton.invalidateIcon();
            }
            if (rightButton.isBoundTo(topView)) {
                rightButton.invalidateIcon();
            }
        }

        /**
         * Places and shows or hides both buttons, then moves the native corner icons out of their
         * way. It does nothing when detached or paused.
         */
        void sync() {
            if (!isAttached()) return;
            updatePreDrawRegistration();
            if (activityPaused) return;
            int leftRole = leftTargetRole();
            int rightRole = rightTargetRole();
            // Only a measured list with a positive top updates the anchor, so a list that is
            // collapsed or at the top keeps the previous position.
            if (zoomClickList != null && zoomClickList.getHeight() > 0 && zoomClickList.getTop() > 0) {
                lastKnownZoomTop = zoomClickList.getTop();
                lastKnownZoomHeight = zoomClickList.getHeight();
            }
            boolean regularState = isRegularViewfinderState();
            // Buttons are centred on the list's height: top 200, height 150, button 144 gives 200
            // + 3 = 203. A list shorter than the button adds 0.
            int anchorTop = lastKnownZoomTop >= 0
                    ? (lastKnownZoomTop + Math.max(0, (lastKnownZoomHeight - buttonSizePx) / 2))
                    : -1;
            syncOne(leftButton, leftRole, regularState, anchorTop);
            syncOne(rightButton, rightRole, regularState, anchorTop);
            repositionNativeCornerAutoButtons(anchorTop);
        }

        private boolean isRegularViewfinderState() {
            // Buttons show only on a plain viewfinder: normal mode, zoom and smartbar visible, and
            // no circle board, makeup, filter, item, mode or settings panel open.
            if (!isNormalPhotoMode()) return false;
            if (zoomContainer.getVisibility() != View.VISIBLE
                    || zoomContainer.getAlpha() < 0.05f) return false;
            if (zoomCircleBoard != null
                    && zoomCircleBoard.getVisibility() == View.VISIBLE) return false;
            if (makeupControlView != null
                    && makeupControlView.getVisibility() == View.VISIBLE) return false;
            Object commonUi = commonUiRef.get();
            if (commonUi != null) {
                if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isFilterShowing"))) return false;
                if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isItemShowing"))) return false;
                if (Boolean.TRUE.equals(invokeNoArg(commonUi, "isModeControllerShow"))) return false;
                Object settingUi = invokeNoArg(commonUi, "getMSettingUI");
                if (settingUi != null
                        && Boolean.TRUE.equals(invokeNoArg(settingUi, "isShowing"))) return false;
            }
            ViewGroup smartbar = smartbarRef.get();
            if (smartbar == null
                    || smartbar.getVisibility() != View.VISIBLE
                    || smartbar.getAlpha() < 0.05f) return false;
            boolean zoomListReady = zoomClickList != null
                    && zoomClickList.getVisibility() == View.VISIBLE
                    && zoomClickList.isShown()
                    && zoomClickList.getAlpha() > 0.05f
                    && zoomClickList.getHeight() > 0;
            if (zoomListReady) return true;
            // If the zoom list is not ready, a known anchor still counts on the front camera while
            // not recording.
            if (lastKnownZoomTop > 0 && commonUi != null) {
                boolean isFront = Boolean.TRUE.equals(invokeNoArg(commonUi, "getMIsFrontCamera"));
                boolean isRecording = Boolean.TRUE.equals(invokeNoArg(commonUi, "getMIsVideoRecording"));
                return isFront && !isRecording;
            }
            return false;
        }

        private void syncOne(CornerShortcutButton btn, int role,
                             boolean regularState, int anchorTop) {
            // Shows a button only when the state is regular, a role is set, an anchor exists and
            // the hidden top item is visible; otherwise the button is hidden.
            View sourceTop = regularState && role != ROLE_NONE && anchorTop >= 0
                    ? findActiveTopViewForRole(role) : null;
            boolean show = sourceTop != null;

            // Binds even when hiding, so a hidden button does not keep mirroring a stale view.
            btn.bindTarget(role, sourceTop);

            if (!show) {
                if (btn.getVisibility() != View.GONE) btn.setVisibility(View.GONE);
                return;
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btn.getLayoutParams();
            if (lp.topMargin != anchorTop) {
                lp.topMargin = anchorTop;
                btn.setLayoutParams(lp);
            }
            // The button copies the source item's alpha, so it fades along with the host's top
            // bar.
            float targetAlpha = sourceTop.getAlpha();
            if (Math.abs(btn.getAlpha() - targetAlpha) > 0.01f) {
                btn.setAlpha(targetAlpha);
            }
            if (btn.getVisibility() != View.VISIBLE) {
                btn.setVisibility(View.VISIBLE);
            }
            btn.invalidateIconIfChanged();
        }

        // ====== 原生角标让位 ======

        private void repositionNativeCornerAutoButtons(int anchorTop) {
            // Native corner icons that overlap a shown button are stacked above it, centred on the
            // button's x. Others have their translation reset.
            int containerW = zoomContainer.getWidth();
            boolean leftShown = leftButton.getVisibility() == View.VISIBLE && anchorTop >= 0;
            boolean rightShown = rightButton.getVisibility() == View.VISIBLE && anchorTop >= 0;
            float leftCenterX = horizontalMarginPx + buttonSizePx / 2f;
            float rightCenterX = containerW - horizontalMarginPx - buttonSizePx / 2f;
            View[] natives = {satMacroView, satEdofView, frontFovView, asdView};
            // Each stack grows upward from one gap above the buttons.
            int leftStackBottom = anchorTop - stackGapPx;
            int rightStackBottom = anchorTop - stackGapPx;

            for (View nativeView : natives) {
                if (nativeView == null) continue;
                boolean visible = nativeView.getVisibility() == View.VISIBLE
                        && nativeView.getWidth() > 0
                        && nativeView.getHeight() > 0
                        && containerW > 0;
                if (!visible) {
                    resetNativeTranslation(nativeView);
                    continue;
                }
                float nativeCenterX = (nativeView.getLeft() + nativeView.getRight()) / 2f;
                boolean onLeft = nativeCenterX < containerW / 2f;
                // Overlap means the icon's vertical span meets the button's span extended by one
                // gap above.
                boolean overlapY = nativeView.getBottom() > anchorTop - stackGapPx
                        && nativeView.getTop() < anchorTop + buttonSizePx;

                if (onLeft && leftShown && overlapY) {
                    // Example: anchor 203, gap 18, an icon bottom at 260 and height 60: ty = 185 −
                    // 260 = −75; the next icon stacks from 185 − 78 = 107.
                    float ty = leftStackBottom - nativeView.getBottom();
                    float tx = leftCenterX - nativeCenterX;
                    applyNativeTranslation(nativeView, tx, ty);
                    leftStackBottom -= nativeView.getHeight() + stackGapPx;
                } else if (!onLeft && rightShown && overlapY) {
                    float ty = rightStackBottom - nativeView.getBottom();
                    float tx = rightCenterX - nativeCenterX;
                    applyNativeTranslation(nativeView, tx, ty);
                    rightStackBottom -= nativeView.getHeight() + stackGapPx;
                } else {
                    resetNativeTranslation(nativeView);
                }
            }
        }

        private void applyNativeTranslation(View view, float tx, float ty) {
            // A 0.5 px threshold avoids re-setting translations that only differ by rounding,
            // which would invalidate every frame.
            if (Math.abs(view.getTranslationX() - tx) > 0.5f) view.setTranslationX(tx);
            if (Math.abs(view.getTranslationY() - ty) > 0.5f) view.setTranslationY(ty);
        }

        private void resetNativeTranslation(View view) {
            if (view.getTranslationX() != 0f) view.setTranslationX(0f);
            if (view.getTranslationY() != 0f) view.setTranslationY(0f);
        }
    }

    // ====== 静态工具方法 ======

    private static Class<?> loadOptional(ClassLoader loader, String name) {
        // Any failure, not only ClassNotFoundException, gives null, so optional classes never
        // abort install.
        try {
            return loader.loadClass(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each name is searched through the whole superclass chain before the next name is tried;
     * returns the first match made accessible, or null.
     */
    private static Field findField(Class<?> cls, String... names) {
        for (String name : names) {
            Class<?> c = cls;
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null target, a missing field or a failed read, so callers only test the
     * result type.
     */
    private static Object getFieldObject(Object target, String name) {
        if (target == null) return null;
        Field f = findField(target.getClass(), name);
        if (f == null) return null;
        try {
            return f.get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns def in every failure case, including a field that is not boolean.
     */
    private static boolean getFieldBool(Object target, String name, boolean def) {
        if (target == null) return def;
        Field f = findField(target.getClass(), name);
        if (f == null) return def;
        try {
            return f.getBoolean(target);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Sets a boolean field when found; any failure is ignored.
     */
    private static void setFieldBool(Object target, String name, boolean value) {
        if (target == null) return;
        Field f = findField(target.getClass(), name);
        if (f == null) return;
        try {
            f.setBoolean(target, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Static read with a null receiver; missing class, missing field or failure give null.
     */
    private static Object getStaticField(Class<?> cls, String name) {
        if (cls == null) return null;
        Field f = findField(cls, name);
        if (f == null) return null;
        try {
            return f.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same as getStaticField for booleans, with def on any failure.
     */
    private static boolean getStaticBool(Class<?> cls, String name, boolean def) {
        if (cls == null) return def;
        Field f = findField(cls, name);
        if (f == null) return def;
        try {
            return f.getBoolean(null);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Matches by Enum.name, so any constant can be found; a non-enum or null class gives null.
     */
    private static Object getEnumConstant(Class<?> cls, String name) {
        if (cls == null) return null;
        Object[] constants = cls.getEnumConstants();
        if (constants == null) return null;
        for (Object c : constants) {
            if (c instanceof Enum && ((Enum<?>) c).name().equals(name)) return c;
        }
        return null;
    }

    /**
     * Finds a no-arg method by walking superclasses and caches the hit or miss per concrete class.
     * A missing method or a throwing call both return null, so callers cannot tell them apart.
     */
    private static Object invokeNoArg(Object target, String name) {
        if (target == null) return null;
        Class<?> cls = target.getClass();
        ConcurrentHashMap<String, Object> classCache = NO_ARG_METHOD_CACHE.computeIfAbsent(
                cls, k -> new ConcurrentHashMap<>());
        Object cached = classCache.get(name);
        if (cached == null) {
            Method found = null;
            Class<?> c = cls;
            while (c != null) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    m.setAccessible(true);
                    found = m;
                    break;
                } catch (NoSuchMethodException e) {
                    c = c.getSuperclass();
                }
            }
            // putIfAbsent keeps the first stored value if two threads race; both values are
            // equivalent.
            cached = found != null ? found : NO_METHOD_SENTINEL;
            classCache.putIfAbsent(name, cached);
        }
        if (cached == NO_METHOD_SENTINEL) {
            return null;
        }
        try {
            return ((Method) cached).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Matches exact parameter types up the class chain. Unlike invokeNoArg it caches nothing, and
     * it throws: NoSuchMethodException when no class declares the method, and reflection errors
     * from the call itself.
     */
    private static Object invoke(Object target, String name, Class<?>[] types,
                                 Object... args) throws Throwable {
        if (target == null) return null;
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static Object invokeStaticOrInstance(Object obj, String name, Class<?>[] types,
                                                 Object... args) throws Throwable {
        // Delegates to invoke with the object as receiver.
        return invoke(obj, name, types, args);
    }

    /**
     * Looks only in cls itself (no superclasses) for a static no-arg method; any failure or
     * non-Boolean result gives def.
     */
    private static boolean invokeStaticBool(Class<?> cls, String name, boolean def) {
        if (cls == null) return def;
        try {
            Method m = cls.getDeclaredMethod(name);
            m.setAccessible(true);
            Object r = m.invoke(null);
            return r instanceof Boolean ? (Boolean) r : def;
        } catch (Throwable t) {
            return def;
        }
    }
}
