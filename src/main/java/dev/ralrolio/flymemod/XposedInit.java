/*
 * The module entry that META-INF/xposed/java_init.list names. The framework creates it once per
 * process and calls it back: system_server and every package in scope.list get exactly the hook
 * classes whose targets live there, each constructed and installed in its own try, so one that
 * fails is logged and the others still start. Protected packages (HookSafety) are never hooked.
 * Hook classes take the remote preferences group camera_settings, or SettingsProvider's row
 * through SignalHooks where their process may read it. Order matters where the classes say so:
 * the tile bridges before the SystemUI application exists, ThemeColorHooks before the black
 * background hooks, TileCornerHooks before the classes that take it.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Each framework callback ends in start, directly or through a Process, so no exception from a
 * hook class reaches the framework. onModuleLoaded installs only NativeFontHooks; the other two
 * callbacks each build a fresh Process and run its systemServer or application path.
 */
public class XposedInit extends XposedModule {
    /**
     * Tags every line this module logs, including the DEBUG lines that trace writes.
     */
    private static final String TAG = "FlymeMod";

    /** One hook class's construction and install. */
    private interface Start {
        /**
         * Declared to throw Throwable so that reflective exceptions from constructors, and errors
         * such as NoSuchMethodError, reach the catch in start instead of the framework.
         */
        void run() throws Throwable;
    }

    /**
     * A null error means success and logs at INFO; any error logs at ERROR with its stack. Both go
     * through the module's four-argument log with TAG.
     */
    private void log(String message, Throwable error) {
        log(error == null ? Log.INFO : Log.ERROR, TAG, message, error);
    }

    /**
     * Runs one hook class's setup. "Started" is logged only when run returns normally. Hooks that
     * were installed before a later step threw are not removed, so a failed class may stay partly
     * active.
     */
    private void start(String name, Start start) {
        try {
            // A failure here never stops the caller, so the next start in the sequence still runs.
            start.run();
            log("Started " + name, null);
        } catch (Throwable error) {
            // Catching Throwable also covers linkage errors and ExceptionInInitializerError raised
            // while a hook class is loaded against a ROM that lacks its targets.
            log("Cannot start " + name, error);
        }
    }

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        // Given the module itself and no class loader, unlike the per-process classes below.
        start("NativeFontHooks", () -> NativeFontHooks.hook(this));
    }

    @Override
    public void onSystemServerStarting(SystemServerStartingParam param) {
        // system_server is handled under the package name "android". It gets its class loader from
        // the framework's parameter rather than from an application.
        new Process("android", param.getClassLoader()).systemServer();
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        // Only the process's own (first) package starts hook classes; another whose code it loads would start them twice.
        String packageName = param.getPackageName();
        // Each call makes a new Process, so its SignalHooks, its onDraw chains and its settings
        // snapshot belong to this process alone.
        if (param.isFirstPackage() && !HookSafety.isProtected(packageName)) {
            new Process(packageName, param.getClassLoader()).application();
        }
    }

    /** What the hook classes of one process are handed. */
    private final class Process {
        /**
         * Used only by the switch in application and by the DarkBackgroundTargets and
         * ThemeColorHooks checks.
         */
        final String packageName;
        final ClassLoader loader;
        /**
         * Field initializers run before the constructor body, so prefs is fetched from the
         * framework as soon as a Process is created. All hook classes of the process share this
         * one instance.
         */
        final SharedPreferences prefs = getRemotePreferences(CameraSettingsBridge.REMOTE_FILE);
        /**
         * Owns the settings row and the Installer below. Every bool, integer and fraction supplier
         * handed out in this class reads its current values.
         */
        final SignalHooks signal;
        /**
         * Routes ImageView.onDraw hooks through one shared chain per process. Every other method
         * gets its own framework hook.
         */
        final SignalHooks.Installer hook;
        /**
         * deoptimize and deoptimizer are the same module method, typed once for Method and once
         * for Executable. Hook classes therefore take whichever parameter type they declare.
         */
        final Consumer<Method> deoptimize = XposedInit.this::deoptimize;
        final Consumer<Executable> deoptimizer = XposedInit.this::deoptimize;
        /**
         * Hooks an already resolved target straight through the module. This skips
         * SignalHooks.Installer and therefore its onDraw chaining.
         */
        final ThemeColorHooks.Installer direct = (target, hooker) -> hook(target).intercept(hooker);
        final BiConsumer<String, Throwable> log = XposedInit.this::log;
        /**
         * Debug-level logging without a throwable, for hook classes that report progress.
         */
        final Consumer<String> trace = message -> XposedInit.this.log(Log.DEBUG, TAG, message, null);
        /**
         * Hook classes call this with a Context they obtain. The first call starts the
         * asynchronous read of the settings row, and later calls only request it again.
         */
        final Consumer<Context> settings;

        Process(String packageName, ClassLoader loader) {
            this.packageName = packageName;
            this.loader = loader;
            // Must be built first, because hook and settings below are both taken from it.
            signal = new SignalHooks(XposedInit.this, loader, log);
            hook = signal.installer();
            settings = signal::settings;
        }

        /**
         * Runs in system_server and in every application process, ahead of all other hook classes
         * there.
         */
        private void fonts() {
            start("SystemFontHooks", () -> SystemFontHooks.hook(XposedInit.this, loader));
            start("FlymeFontProtection", () -> FlymeFontProtection.install(XposedInit.this, loader));
        }

        /**
         * Each class here is started independently, in this order; a failure in one does not skip
         * the rest. These classes read prefs rather than the settings row.
         */
        void systemServer() {
            fonts();
            start("AnrDialogHooks", () -> new AnrDialogHooks(log).install(loader, direct));
            start("AutoBrightnessOffsetHooks", () -> AutoBrightnessOffsetHooks.install(loader, prefs, hook, deoptimize));
            start("BackGestureServiceHooks", () -> BackGestureServiceHooks.install(loader, prefs, hook, deoptimize, log));
            start("FingerprintSuccessHapticHooks", () -> FingerprintSuccessHapticHooks.install(loader, prefs, hook, deoptimize, log));
            start("GameWidthHooks", () -> new GameWidthHooks(prefs, log).install(loader, hook, deoptimize));
            start("HeyMelodyNoiseBridge", () -> new HeyMelodyNoiseBridge(prefs, log).install(loader, hook, deoptimize));
            start("SmallWindowLimitHooks", () -> new SmallWindowLimitHooks(prefs, log).install(loader, hook, deoptimize));
            start("SmallWindowInputHooks", () -> new SmallWindowInputHooks(prefs, log).install(loader, hook, deoptimize));
            start("StatusBarOverlayServiceHooks", () -> new StatusBarOverlayServiceHooks(prefs, log).install(loader, hook, deoptimize));
            start("ZygoteRestartBootHooks", () -> ZygoteRestartBootHooks.install(loader, hook,
                    () -> prefs.getBoolean("fix_zygote_restart_unlock", false), deoptimize, log));
            start("NightModeBlacklistHooks", () -> new NightModeBlacklistHooks(prefs).install(loader, hook, deoptimize, log));
        }

        void application() {
            fonts();
            // Only packages listed in DarkBackgroundTargets get ThemeColorHooks, and it is started
            // before any other application hook class.
            if (DarkBackgroundTargets.contains(packageName)) {
                start("ThemeColorHooks", () -> new ThemeColorHooks(packageName, prefs, log).install(loader, direct, deoptimizer));
            }
            // One instance for the framework hooks and the app's own; a failed construction leaves it null.
            SystemIconPackHooks[] icons = new SystemIconPackHooks[1];
            // icons[0] is assigned before install runs. If the constructor throws, icons[0] stays
            // null, and the installSystemUi or installSettings start below then fails with a
            // NullPointerException that start logs. If only install throws, the instance is still
            // set and used later.
            start("SystemIconPackHooks", () -> (icons[0] = new SystemIconPackHooks(prefs, log)).install(loader, hook, deoptimize));
            // Flyme's forced-dark injector runs in every process, for that process's own package.
            start("NightModeBlacklistHooks", () -> new NightModeBlacklistHooks(prefs).install(loader, hook, deoptimize, log));
            // A package that matches no case gets only the fonts, ThemeColorHooks where listed,
            // SystemIconPackHooks and NightModeBlacklistHooks.
            switch (packageName) {
                case "com.android.systemui":
                    // Installs the icon pack's SystemUI hooks before the SystemUI hook classes
                    // start.
                    start("SystemIconPackHooks.installSystemUi", () -> icons[0].installSystemUi(loader, hook));
                    systemUi();
                    break;
                case "com.meizu.flyme.launcher":
                    launcher();
                    break;
                case "com.meizu.media.camera":
                    camera();
                    break;
                case "com.android.settings":
                    start("SystemIconPackHooks.installSettings", () -> icons[0].installSettings(loader, hook, deoptimize));
                    // Uses direct, so its targets are hooked without passing through
                    // SignalHooks.Installer.
                    start("DeviceInfoExtrasHooks", () -> new DeviceInfoExtrasHooks(prefs, log).install(loader, direct));
                    start("FingerprintAnimationHooks.installSettings", () -> FingerprintAnimationHooks.installSettings(
                            loader, hook, deoptimize, signal.bool("remove_fingerprint_animation")));
                    start("NightModeWhitelistHooks", () -> NightModeWhitelistHooks.install(loader, prefs, hook));
                    break;
                case "com.meizu.flyme.sdkstage":
                    // The night-mode manager's classes bear this package's name; Settings may bundle them too.
                    start("NightModeWhitelistHooks", () -> NightModeWhitelistHooks.install(loader, prefs, hook));
                    break;
                case "com.meizu.mstore":
                    // The supplier builds a new array on each call, so each answer follows the
                    // latest row applied. Only indices 8 to 10 come from settings, and the other
                    // eight stay false. For example, a row with store_hide_mine_phone_clear set to
                    // 1 and the other two columns at 0 gives true at index 10 only.
                    start("StoreMineEntryHooks", () -> StoreMineEntryHooks.install(loader, hook, () -> {
                        boolean[] options = new boolean[11];
                        options[8] = signal.value("store_hide_mine_subscribe_wish") != 0;
                        options[9] = signal.value("store_hide_mine_campaign_quick_app") != 0;
                        options[10] = signal.value("store_hide_mine_phone_clear") != 0;
                        return options;
                    }));
                    break;
                case "com.meizu.assistant":
                    start("AssistantWidgetCloneHooks", () -> new AssistantWidgetCloneHooks(log).install(loader, hook));
                    break;
                case "com.flyme.systemuieditor":
                    start("ClockPreviewFontHooks", () -> new ClockPreviewFontHooks(loader, prefs, log).install(hook, deoptimize));
                    break;
                case "com.flyme.systemuitools":
                    start("WeltWindowHandles", () -> new WeltWindowHandles(prefs, log).install(loader, hook, deoptimize));
                    break;
                default:
                    break;
            }
        }

        /**
         * Most classes here receive settings together with their suppliers, so they can start the
         * settings read once they hold a Context. Until a row is applied, the suppliers answer 0
         * and false.
         */
        private void systemUi() {
            start("FocusModeTileHooks", () -> new FocusModeTileHooks(loader, log).install(hook));
            start("GoogleServiceTileHooks", () -> new GoogleServiceTileHooks(log).install(loader, hook));
            start("NetworkTileHooks", () -> new NetworkTileHooks(loader, log).install(hook));
            start("HomeControlsTileHooks", () -> new HomeControlsTileHooks(prefs, log).install(loader, hook));
            start("ShadeMotionBudget", () -> ShadeMotionBudget.install(hook));
            start("FlymeMediaStartupHooks", () -> new FlymeMediaStartupHooks(XposedInit.this).install(loader));
            start("MediaStartupHooks", () -> new MediaStartupHooks(XposedInit.this).install(loader));
            start("AddPanelHooks", () -> new AddPanelHooks(settings, signal.bool("add_panel_names"), log).install(loader, hook, deoptimize));
            start("AppNavigationHooks", () -> new AppNavigationHooks(prefs, log).install(loader, hook));
            start("BackGestureSmartHooks", () -> new BackGestureSmartHooks(loader, settings,
                    signal.bool("back_gesture_remove_smart"), log).install(hook, deoptimize));
            start("BackGestureWidthHooks", () -> new BackGestureWidthHooks(loader, settings, signal.bool("back_gesture_width_enabled"),
                    signal.integer("back_gesture_width_dp"), signal.bool("back_gesture_remove_smart"), log).install(hook, deoptimize));
            start("BluetoothConnectionLabelHooks", () -> BluetoothConnectionLabelHooks.install(loader, hook, deoptimize, settings,
                    signal.bool("optimize_2x1_text")));
            start("BluetoothDeviceCountHooks", () -> BluetoothDeviceCountHooks.install(loader, hook, deoptimize));
            start("CarrierVisibilityHooks", () -> new CarrierVisibilityHooks(settings,
                    signal.bool("hide_lockscreen_notification_carrier")).install(loader, hook, deoptimize));
            start("ChargingInfoHooks", () -> new ChargingInfoHooks(loader, settings, signal.integer("status_bar_charging_info"),
                    (text, reference) -> {
                        text.setTypeface(reference.getTypeface());
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, reference.getTextSize());
                    }, log, trace).install(hook));
            start("CollapsedTileRowHooks", () -> new CollapsedTileRowHooks(loader, settings, signal.bool("combined_collapsed_tile_row"),
                    signal.bool("combined_control_center_pull_animation"), log).install(hook, deoptimize));
            start("CombinedNotificationWidthHooks", () -> new CombinedNotificationWidthHooks(loader, settings,
                    signal.bool("combined_notification_width"), log).install(hook));
            start("CombinedSettingsButtonHooks", () -> new CombinedSettingsButtonHooks(loader, settings,
                    signal.bool("combined_filter_button_settings"), log).install(hook, deoptimize));
            start("ConnectivitySubtitleHooks", () -> ConnectivitySubtitleHooks.install(loader, hook, deoptimize));
            // The first function starts the settings read with the context it is given before
            // reading light_tile_background. On the first calls it can still answer false, before
            // any row has been applied.
            start("ControlCenterForegroundHooks", () -> new ControlCenterForegroundHooks(context -> {
                settings.accept(context);
                return signal.value("light_tile_background") != 0;
            }, SignalHooks::inControlCenter, view -> false).install(hook));
            start("EarphoneNoiseHooks", () -> new EarphoneNoiseHooks(loader, signal.bool("earphone_noise_control"),
                    signal.bool("heymelody_noise_control"), log).install(hook, loader, deoptimize));
            start("EditModeInsetsHooks", () -> new EditModeInsetsHooks(loader, log).install(loader, hook, deoptimize));
            start("FingerprintAnimationHooks.installSystemUi", () -> FingerprintAnimationHooks.installSystemUi(
                    loader, hook, deoptimize, signal.bool("remove_fingerprint_animation")));
            start("GestureBarWidthHooks", () -> new GestureBarWidthHooks(loader, settings, signal.bool("gesture_bar_width_enabled"),
                    signal.integer("gesture_bar_width_dp")).install(hook));
            start("LauncherPullDownOffsetHooks.installSystemUi", () -> LauncherPullDownOffsetHooks.installSystemUi(loader, hook, deoptimize, log));
            start("LockWidgetStartupHooks", () -> new LockWidgetStartupHooks(loader, settings,
                    signal.bool("lock_widget_startup_fix")).install(hook));
            start("LockscreenLongPressHooks", () -> new LockscreenLongPressHooks(loader, settings,
                    signal.bool("block_lockscreen_long_press_edit")).install(hook));
            start("MBackRippleHooks", () -> new MBackRippleHooks(loader, signal.bool("gesture_bar_width_enabled"),
                    signal.integer("gesture_bar_width_dp"), log).install(hook, deoptimize));
            start("MediaSwipeHooks", () -> new MediaSwipeHooks(loader, settings, signal.bool("fix_media_swipe"), log).install(loader, hook, deoptimize));
            start("NetworkIconOrderHooks", () -> new NetworkIconOrderHooks(settings, signal.integer("network_icon_order"),
                    signal.integer("status_bar_icon_style")).install(loader, hook, deoptimize));
            start("NotificationBackgroundFadeHooks", () -> new NotificationBackgroundFadeHooks(loader).install(hook));
            // The context function ignores its argument and only reads
            // dark_mode_background_darken. Unlike the ControlCenterForegroundHooks function, it
            // does not start the settings read itself.
            start("NotificationForegroundHooks", () -> new NotificationForegroundHooks(loader, settings,
                    signal.bool("notification_light_background_light_enabled"), context -> signal.value("dark_mode_background_darken") != 0,
                    SignalHooks::inControlCenter).install(hook));
            start("NotificationRemovalLayerHooks", () -> new NotificationRemovalLayerHooks(loader, settings,
                    signal.bool("notification_read_animation_layer_fix"), log).install(hook));
            start("NotificationSuggestionHooks", () -> new NotificationSuggestionHooks(loader, settings,
                    signal.bool("disable_google_notification_suggestions")).install(hook));
            start("NotificationSwipeHooks", () -> new NotificationSwipeHooks(loader, settings,
                    signal.bool("notification_swipe_segments"), log).install(hook, deoptimize));
            start("OutsideSmallTileLabelHooks", () -> new OutsideSmallTileLabelHooks(loader, settings,
                    signal.bool("outside_small_tile_labels"), log).install(hook, deoptimize));
            // The three classes share one SplitNetworkCardHooks. If its constructor fails because
            // the card class or its public container fields are missing, none of the three starts.
            // If idle.install throws, PlaybackNetworkCardHooks is not started either.
            start("SplitNetworkCardHooks, FoldIdleMediaHooks and PlaybackNetworkCardHooks", () -> {
                SplitNetworkCardHooks split = new SplitNetworkCardHooks(loader);
                FoldIdleMediaHooks idle = new FoldIdleMediaHooks(loader, signal.integer("network_card_fold_mode"), split, log);
                idle.install(hook);
                // Built after idle is installed, because it takes that instance. It reads
                // network_card_fold_mode through its own supplier for the same column.
                new PlaybackNetworkCardHooks(loader, settings, signal.integer("network_card_fold_mode"), split, idle, log)
                        .install(hook, deoptimize);
            });
            start("SeparateShadeSwipeHooks", () -> new SeparateShadeSwipeHooks(loader, settings,
                    signal.bool("separate_shade_bidirectional_swipe"), log).install(hook, deoptimize));
            start("ShadeCloseTouchReleaseHooks", () -> new ShadeCloseTouchReleaseHooks(loader, log).install(loader, hook, deoptimize));
            start("ShadeExpansionRateHooks", () -> new ShadeExpansionRateHooks(loader, settings,
                    signal.bool("combined_control_center_pull_animation"), log).install(hook, deoptimize));
            start("ShadeRestPositionHooks", () -> new ShadeRestPositionHooks(loader, settings,
                    signal.bool("control_center_translation_origin_fix")).install(hook));
            start("SplashScreenBlackHooks", () -> new SplashScreenBlackHooks(prefs).install(loader, hook, deoptimize));
            start("StatusBarIconHooks", () -> new StatusBarIconHooks(loader, settings, signal.integer("status_bar_icon_style"))
                    .install(loader, hook, deoptimize));
            start("StatusBarLyricHooks", () -> new StatusBarLyricHooks(settings, signal.bool("status_bar_lyric_avoid")).install(loader, hook, deoptimize));
            start("StatusBarLyricIconHooks", () -> new StatusBarLyricIconHooks(settings,
                    signal.bool("hide_status_bar_lyric_icon")).install(loader, hook, deoptimize));
            start("TickerLyricHooks", () -> new TickerLyricHooks(settings, signal.bool("ticker_lyric_avoid_enabled"),
                    signal.integer("ticker_display_mode"), signal.bool("ticker_left_of_cutout"),
                    (from, to) -> to.extras.putAll(from.extras)).install(loader, hook, deoptimize));
            // Runs last. Its classes depend on each other's instances, and nothing after it in
            // systemUi needs them.
            tiles();
        }

        /**
         * The control-center classes that share one TileCornerHooks, NotificationAppearanceHooks and
         * TileBackdropHooks; one whose shared instance failed is not started (requireNonNull logs it).
         */
        private void tiles() {
            // Holds the shared instance, which is set before installSmoothCustomCards runs and
            // stays null only if the constructor throws.
            TileCornerHooks[] corners = new TileCornerHooks[1];
            start("TileCornerHooks", () -> (corners[0] = new TileCornerHooks(loader, settings,
                    signal.bool("control_center_tile_corners"), signal.integer("control_center_tile_corner_percent"),
                    signal.integer("network_split_style"), signal.bool("circle_small_tiles"), log))
                    .installSmoothCustomCards(loader, hook));
            NotificationAppearanceHooks[] notifications = new NotificationAppearanceHooks[1];
            start("NotificationAppearanceHooks", () -> (notifications[0] = new NotificationAppearanceHooks(loader, settings,
                    signal.bool("notification_light_background_light_enabled"),
                    signal.bool("notification_light_background_dark_enabled"),
                    signal.integer("notification_light_background_opacity_light"),
                    signal.integer("notification_light_background_opacity_dark"),
                    signal.bool("notification_light_background_light_enabled"), signal.bool("notification_custom_corners"),
                    signal.integer("notification_corner_percent"), Objects.requireNonNull(corners[0], "TileCornerHooks"),
                    log)).install(hook));
            start("MediaSwipeCornerHooks", () -> new MediaSwipeCornerHooks(loader, settings,
                    Objects.requireNonNull(notifications[0], "NotificationAppearanceHooks")::radius).install(hook));
            TileBackdropHooks[] backdrop = new TileBackdropHooks[1];
            // The fraction suppliers turn the 0 to 100 saturation columns into 0.0 to 1.0; a value
            // of 45 reads as 0.45.
            start("TileBackdropHooks", () -> (backdrop[0] = new TileBackdropHooks(loader, signal.bool("tile_background_color"),
                    signal.fraction("tile_background_saturation"), signal.bool("notification_background_color"),
                    signal.fraction("notification_background_saturation"), signal.integer("network_split_style"),
                    Objects.requireNonNull(corners[0], "TileCornerHooks"), log, trace)).install(hook, deoptimize));
            // The tile contour light (磁贴轮廓光) over a dialog's view; without TileBackdropHooks a dialog gets no backdrop.
            BooleanSupplier contourEnabled = signal.bool("coloros_control_center_contour");
            // Each call adds a new Contour to the view's overlay; the Contour draws with the
            // view's own size rather than its bounds.
            Consumer<View> contour = view -> view.getOverlay().add(new Contour(view, contourEnabled, log));
            Consumer<View> dialogBackdrop = view -> {
                // Checks backdrop[0] at each call instead of with requireNonNull, so
                // TileDialogHooks and MediaOutputSurfaceHooks still start when TileBackdropHooks
                // failed.
                if (backdrop[0] != null) backdrop[0].observeDialog(view);
            };
            // Turns the 0 to 100 opacity column into white with a 0 to 255 alpha. For example, 40
            // gives Math.round(102.0f) = 102, so argb(102, 255, 255, 255), and 100 gives 255.
            // Before any row is applied the value is 0, which gives fully transparent white.
            IntSupplier light = () -> Color.argb(
                    Math.round(signal.value("light_tile_background_opacity") * 2.55f), 255, 255, 255);
            start("TileDialogHooks", () -> new TileDialogHooks(loader, signal.bool("light_tile_background"), light, settings,
                    contour, dialogBackdrop, log, signal.bool("network_tile_dark_spinner_fix")).install(hook));
            // Shares light, contour and dialogBackdrop with TileDialogHooks, so both kinds of
            // surface get the same fill, contour and backdrop.
            start("MediaOutputSurfaceHooks", () -> MediaOutputSurfaceHooks.install(loader, hook, settings,
                    signal.bool("light_tile_background"), signal.bool("tile_background_color"), light, contour, dialogBackdrop,
                    signal.bool("dark_mode_background_darken"), () -> 0x80000000));
        }

        /**
         * Each launcher class starts on its own. A failure in one, such as a contour class, does
         * not stop the recents or icon-pack hooks that follow.
         */
        private void launcher() {
            start("HomeIconMinimumSizeHooks", () -> new HomeIconMinimumSizeHooks(loader, settings, signal.bool("home_icon_minimum_size"),
                    signal.integer("home_icon_minimum_size_scale")).install(hook, deoptimize));
            start("LauncherContourHooks", () -> new LauncherContourHooks(loader, settings, signal.bool("launcher_icon_contour"),
                    signal.bool("launcher_widget_contour"), signal.bool("launcher_menu_contour"),
                    signal.bool("folder_custom_radius_enabled"), signal.bool("launcher_icon_contour"),
                    signal.bool("launcher_folder_menu_alignment"), signal.integer("folder_corner_radius_dp"), log)
                    .install(loader, hook, deoptimize));
            start("LauncherPreviewContourHooks", () -> new LauncherPreviewContourHooks(loader, settings,
                    signal.bool("launcher_icon_contour"), log).install(hook, deoptimize));
            start("LauncherEditContourHooks", () -> new LauncherEditContourHooks(loader, settings,
                    signal.bool("launcher_menu_contour"), log).install(hook, deoptimize));
            start("LauncherExtraRowHooks", () -> new LauncherExtraRowHooks(prefs, log).install(loader,
                    (target, hooker) -> hook(target).intercept(hooker)));
            start("LauncherHiddenAppsHooks", () -> new LauncherHiddenAppsHooks(settings, signal.bool("launcher_hide_app_menu"),
                    signal.bool("launcher_spread_hidden_apps"), log).install(loader, hook, deoptimize));
            start("LauncherIconFileChooser", () -> LauncherIconFileChooser.install(loader, hook, deoptimize));
            start("LauncherIconLabelGapHooks", () -> new LauncherIconLabelGapHooks(loader, settings,
                    signal.bool("launcher_icon_label_gap_enabled"), signal.integer("launcher_icon_label_gap_dp"), log)
                    .install(hook, deoptimize));
            start("LauncherIconPackPreviewHooks", () -> new LauncherIconPackPreviewHooks(loader, settings,
                    signal.bool("fix_icon_pack_preview"), log).install(hook, deoptimize));
            start("LauncherPullDownOffsetHooks.installLauncher", () -> LauncherPullDownOffsetHooks.installLauncher(loader, hook, deoptimize, log));
            start("LauncherSettingsDialogHooks", () -> new LauncherSettingsDialogHooks(loader).install(hook, deoptimize));
            start("RecentsCornerHooks", () -> new RecentsCornerHooks(loader, settings, signal.bool("recents_corner_radius_enabled"),
                    signal.integer("recents_corner_radius_dp"), log).install(hook, deoptimize));
            // The supplier always answers true, so these hooks do not depend on any setting.
            start("RecentsGestureJankHooks", () -> new RecentsGestureJankHooks(loader, () -> true).install(hook, deoptimize));
            start("RecentsScrollTapInterruptHooks", () -> new RecentsScrollTapInterruptHooks(loader, settings,
                    signal.bool("recents_scroll_tap_interrupt"), log).install(hook, deoptimize));
            start("RecentsThumbnailBorderHooks", () -> new RecentsThumbnailBorderHooks(loader, prefs).install(hook, deoptimize));
            start("SystemIconPackLauncherHooks", () -> new SystemIconPackLauncherHooks(prefs, log).install(loader, hook, deoptimize));
        }

        /**
         * Every camera class reads the camera_settings remote preferences and none reads the
         * settings row.
         */
        private void camera() {
            start("CameraColorPipelineHooks", () -> new CameraColorPipelineHooks(prefs, log).install(loader, hook, deoptimize));
            start("CameraFilterStrengthHooks", () -> new CameraFilterStrengthHooks(prefs, log).install(loader, hook, deoptimize));
            start("CameraLivePhotoHooks", () -> new CameraLivePhotoHooks(prefs, log).install(loader, hook, deoptimize));
            start("CameraNightHooks", () -> new CameraNightHooks(prefs, log).install(loader, hook, deoptimize));
            start("CameraUiLayoutHooks", () -> new CameraUiLayoutHooks(prefs, log).install(loader, hook, deoptimize));
            start("CameraZeroShutterLagHooks", () -> new CameraZeroShutterLagHooks(prefs, log).install(loader, hook, deoptimize));
        }
    }

    /**
     * LauncherContourRenderer's round pass over its view's bounds, with the corner radius of the
     * view's outline; the switch is read at draw time, so turning it off hides the light.
     */
    private static final class Contour extends Drawable {
        /**
         * The view whose size and outline radius each draw uses.
         */
        private final View view;
        private final BooleanSupplier enabled;
        private final BiConsumer<String, Throwable> log;
        /**
         * Created on the first draw that runs while enabled, not in the constructor. A Contour
         * that is never shown enabled never builds one.
         */
        private LauncherContourRenderer renderer;
        /**
         * Latches after the first failure, so a broken renderer is logged once and its Contour
         * draws nothing after that.
         */
        private boolean failed;

        Contour(View view, BooleanSupplier enabled, BiConsumer<String, Throwable> log) {
            this.view = view;
            this.enabled = enabled;
            this.log = log;
        }

        @Override
        public void draw(Canvas canvas) {
            // The switch is checked before the renderer is created, so turning it off costs no
            // renderer work.
            if (failed || !enabled.getAsBoolean()) return;
            try {
                if (renderer == null) renderer = new LauncherContourRenderer(view);
                Outline outline = new Outline();
                // Takes the corner radius from the outline of the view's background.
                ViewOutlineProvider.BACKGROUND.getOutline(view, outline);
                renderer.draw(view, canvas, new RectF(0, 0, view.getWidth(), view.getHeight()),
                        Math.max(0f, outline.getRadius()), 1f, null);
            } catch (Exception | LinkageError e) {
                failed = true;
                log.accept("Cannot draw the tile contour", e);
            }
        }

        /**
         * Alpha and color filters are ignored; what the renderer draws does not change with them.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the contour covers only part of the view, so the
            // content beneath it must still be drawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
