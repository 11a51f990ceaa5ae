package dev.ralrolio.flymemod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import io.github.libxposed.host.XposedHost;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app publishes through the Xposed service; the module reads it in the hooked process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CameraSettingsBridge.class)
public class XposedInitTest {
    @BeforeClass
    public static void storage() throws Exception {
        System.setProperty("flymemod.xposed.dir", Files.createTempDirectory("xposed").toString());
    }

    private static SharedPreferences local() {
        return ModuleSettings.preferences(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void publishedSettingsReachTheModule() {
        local().edit().putBoolean("landscape_game_enabled", true)
                .putStringSet("landscape_game_packages", Set.of("b.game", "a.game"))
                .putInt("landscape_game_mode_a.game", 2).commit();
        XposedInit module = new XposedInit();
        module.attachFramework(new XposedHost("system_server", getClass().getClassLoader()));
        SharedPreferences remote = module.getRemotePreferences(CameraSettingsBridge.REMOTE_FILE);
        assertEquals("a.game=2\nb.game=0", remote.getString("landscape_game_modes", null));
        assertEquals(32, remote.getInt("back_gesture_width_dp", 0));
    }

    /** ThemeColorHooks, started for a dark-background target app, filters View.drawBackground by night. */
    @Test
    @Config(qualifiers = "night")
    public void blackBackgroundFollowsThePublishedSetting() throws Throwable {
        local().edit().putBoolean("dark_system_app_black_background", true).commit();
        XposedHost host = new XposedHost("com.android.calendar", getClass().getClassLoader());
        host.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        View view = new View(activity);
        view.setBackground(new ColorDrawable(Color.WHITE));
        activity.setContentView(view);
        Method drawBackground = View.class.getDeclaredMethod("drawBackground", Canvas.class);
        Layers canvas = new Layers();
        host.invoke(drawBackground, view, canvas);
        assertNotNull(canvas.paint.getColorFilter());

        local().edit().putBoolean("dark_system_app_black_background", false).commit();
        canvas.paint = null;
        host.invoke(drawBackground, view, canvas);
        assertNull(canvas.paint);
    }

    private static final class Layers extends Canvas {
        Paint paint;

        @Override
        public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
            this.paint = paint;
            return super.saveLayer(left, top, right, bottom, paint);
        }
    }
}
