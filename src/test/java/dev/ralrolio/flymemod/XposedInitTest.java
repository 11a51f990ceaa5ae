package dev.ralrolio.flymemod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.SystemFonts;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Looper;
import android.text.FontConfig;
import android.util.ArrayMap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import io.github.libxposed.host.RemoteStore;
import io.github.libxposed.host.XposedHost;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app publishes through the Xposed service; the module reads it in the hooked process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CameraSettingsBridge.class)
public class XposedInitTest {
    @BeforeClass
    public static void storage() throws Exception {
        // RemoteStore.folder() reads this property on every call. Setting it to a new temporary
        // folder before any test keeps remote groups from earlier runs out of these tests.
        System.setProperty("flymemod.xposed.dir", Files.createTempDirectory("xposed").toString());
    }

    /**
     * These are the app-side settings that ModuleSettings gives for the application context; every
     * test writes its inputs here.
     */
    private static SharedPreferences local() {
        return ModuleSettings.preferences(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void publishedSettingsReachTheModule() {
        // The set is given out of order and only a.game gets a mode. The expected
        // "a.game=2\nb.game=0" shows the published lines sorted by package, with 0 for the package
        // that has no mode key.
        local().edit().putBoolean("landscape_game_enabled", true)
                .putStringSet("landscape_game_packages", Set.of("b.game", "a.game"))
                .putInt("landscape_game_mode_a.game", 2).commit();
        XposedInit module = new XposedInit();
        // The host is attached but never started, so no module callback runs. getRemotePreferences
        // goes through the host to RemoteStore and reads only what the app side published.
        module.attachFramework(new XposedHost("system_server", getClass().getClassLoader()));
        SharedPreferences remote = module.getRemotePreferences(CameraSettingsBridge.REMOTE_FILE);
        assertEquals("a.game=2\nb.game=0", remote.getString("landscape_game_modes", null));
        // This test never writes back_gesture_width_dp, so the expected 32 must already be in the
        // published group.
        assertEquals(32, remote.getInt("back_gesture_width_dp", 0));
    }

    /** CameraColorPipelineHooks, started in the camera, sets a session's colour space as published. */
    @Test
    public void cameraSessionTakesThePublishedColorSpace() throws Throwable {
        local().edit().putInt("camera_color_space_mode", 3).commit();
        // start() hands this package name to each module class's onPackageReady.
        XposedHost host = new XposedHost("com.meizu.media.camera", getClass().getClassLoader());
        host.start();
        Method create = CameraDeviceImpl.class.getDeclaredMethod("createCaptureSession", SessionConfiguration.class);
        // The device itself is absent: a last hooker takes the call in its place.
        host.hook(create).intercept(chain -> null);
        ColorSpace p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        // Mode 3 is expected to give Display P3.
        assertEquals(p3, session(host, create).getColorSpace());

        // This is written after start(), so the hook must see the new value without being started
        // again.
        local().edit().putInt("camera_color_space_mode", 0).commit();
        assertNotEquals(p3, session(host, create).getColorSpace());
    }

    /**
     * Builds a regular session with no outputs and an inline executor, and passes it through the
     * hooked method with a null device. The same config is returned, so the caller reads the
     * colour space that the hookers set on it.
     */
    private static SessionConfiguration session(XposedHost host, Method create) throws Throwable {
        SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                List.of(), Runnable::run, new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession session) { }
                    @Override public void onConfigureFailed(CameraCaptureSession session) { }
                });
        host.invoke(create, null, config);
        return config;
    }

    /** In SystemUI the hook classes read SettingsProvider's row, and read it again once the URI notifies. */
    @Test
    public void providerSettingsReloadOnNotify() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // SignalHooks is built directly, with no host and a logger that drops everything. bool
        // returns a supplier that is read later, not a value fixed now.
        SignalHooks signal = new SignalHooks(new XposedInit(), getClass().getClassLoader(), (message, error) -> { });
        BooleanSupplier swipe = signal.bool("fix_media_swipe");
        local().edit().putBoolean("fix_media_swipe", true).commit();
        // After this call the supplier is expected to turn true; settle drains the main Looper
        // until it does or time runs out.
        signal.settings(app);
        assertTrue(settle(swipe, true));
        local().edit().putBoolean("fix_media_swipe", false).commit();
        // The notify on ModuleSettings.URI is the only event between the two reads. The false
        // result depends on an observer running when settle idles the main Looper.
        app.getContentResolver().notifyChange(ModuleSettings.URI, null);
        assertFalse(settle(swipe, false));
    }

    /** In SystemUI, in day mode, a notification's text turns black once the notification page's light switch is on. */
    @Test
    public void notificationTextFollowsTheLightBackgroundSwitch() throws Exception {
        local().edit().putBoolean("notification_light_background_light_enabled", true).commit();
        // SystemUI's own classes, which are not here: a notification row is a FrameLayout.
        Map<String, Class<?>> systemUi = Map.of(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow", Row.class,
                "com.flyme.notification.view.LandscapeHeadsUpNotificationView", Absent.class,
                "com.flyme.systemui.media.controls.ui.view.MediaCarouseTransitionLayout", Absent.class,
                "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout", Stack.class);
        XposedHost host = new XposedHost("com.android.systemui", new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> type = systemUi.get(name);
                return type != null ? type : super.loadClass(name, resolve);
            }
        });
        host.start();
        Context app = ApplicationProvider.getApplicationContext();
        TextView text = new TextView(app);
        new Row(app).addView(text);
        // onDraw is called through host.invoke, so the module's hookers run before the real
        // TextView.onDraw.
        Method draw = TextView.class.getDeclaredMethod("onDraw", Canvas.class);
        // Each try redraws. The colour may turn black only after main-thread work, so settle
        // repeats the draw.
        assertTrue(settle(() -> {
            try {
                host.invoke(draw, text, new Canvas());
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
            return text.getCurrentTextColor() == Color.BLACK;
        }, true));
    }

    /** In system_server the emoji family that the system creates while it builds the fallback chains moves up to second place. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fallbackChainsTakeTheEmojiFamilySecond() throws Throwable {
        // The emoji choice is written straight into the group that the module side reads, before
        // start() lets the hooks read it.
        RemoteStore.preferences(SystemFontHooks.PREFS).edit()
                .putInt(SystemFontHooks.EMOJI, SystemFontHooks.DEFAULT_EMOJI).commit();
        XposedHost host = new XposedHost("system_server", getClass().getClassLoader());
        host.start();
        Method create = SystemFonts.class.getDeclaredMethod("createFontFamily", List.class, String.class,
                int.class, int.class, boolean.class, Map.class);
        Method fallback = SystemFonts.class.getDeclaredMethod("buildSystemFallback", FontConfig.class, ArrayMap.class);
        FontFamily primary = family(), other = family(), emoji = family();
        // The device's font configuration is absent: last hookers build one chain, creating its
        // emoji family on the same thread as the system does.
        host.hook(create).intercept(chain -> emoji);
        // The fallback's last hooker calls create through host.invoke while buildSystemFallback is
        // still running, on the same thread. So the module's hookers on both methods see the emoji
        // family being created during the build.
        host.hook(fallback).intercept(chain -> {
            ArrayMap<String, FontFamily[]> chains = new ArrayMap<>();
            // The chain is built as primary, other, emoji. The assertion expects emoji to move to
            // index 1, giving primary, emoji, other.
            chains.put("sans-serif", new FontFamily[] {primary, other,
                    (FontFamily) host.invoke(create, null, List.of(), "und-Zsye", 0, 0, false, Map.of())});
            return chains;
        });
        @SuppressWarnings("unchecked")
        Map<String, FontFamily[]> chains = (Map<String, FontFamily[]>) host.invoke(fallback, null, null, new ArrayMap<>());
        assertArrayEquals(new FontFamily[] {primary, emoji, other}, chains.get("sans-serif"));
    }

    private static FontFamily family() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // Fonts are built from a real asset; this needs the NATIVE graphics mode set on the test
        // that calls it.
        return new FontFamily.Builder(new Font.Builder(app.getAssets(), "clock_fonts/Inter.ttf").build()).build();
    }

    /** The merged notification separator, placed in the stack's coordinates, lands at the stack's place in the panel. */
    @Test
    public void separatorMapsFromTheStackIntoThePanel() {
        FrameLayout parent = new FrameLayout(ApplicationProvider.getApplicationContext());
        View stack = new View(parent.getContext());
        View panel = new View(parent.getContext());
        parent.addView(stack);
        parent.addView(panel);
        // The stack's top is at 300 in the parent and the panel's top at 100.
        stack.layout(0, 300, 1080, 2000);
        panel.layout(0, 100, 1080, 2000);
        // y 100..112 in stack coordinates is 400..412 in the parent, which is 300..312 in the
        // panel. The expected return value is 1.
        RectF handle = new RectF(474, 100, 606, 112);
        assertEquals(1f, SeparatorViewTransform.map(stack, panel, handle, new Matrix()), 0f);
        assertEquals(new RectF(474, 300, 606, 312), handle);
    }

    public static final class Row extends FrameLayout {
        public Row(Context context) {
            super(context);
        }
    }

    /**
     * This class stands under the NotificationStackScrollLayout name and has only these two public
     * fields.
     */
    public static final class Stack {
        public boolean mIsExpanded;
        public int mStatusBarState;
    }

    /**
     * An empty class given for the two names whose real classes this test leaves out.
     */
    public static final class Absent {
    }

    /**
     * Tries up to 200 times, 10 ms apart (about 2 s), idling the main Looper after each sleep, and
     * stops early once the value matches. It returns the last value, so the caller's assert fails
     * if it never matched.
     */
    private static boolean settle(BooleanSupplier value, boolean expected) throws InterruptedException {
        for (int i = 0; i < 200 && value.getAsBoolean() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.getAsBoolean();
    }
}
