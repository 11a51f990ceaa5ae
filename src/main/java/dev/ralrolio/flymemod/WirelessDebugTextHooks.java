package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/** Keeps native wireless debugging text readable when the theme fix is enabled. */
final class WirelessDebugTextHooks {
  private final String packageName;
  private final SharedPreferences preferences;
  private final BiConsumer<String, Throwable> log;
  private final Map<View, Boolean> roots =
      Collections.synchronizedMap(new WeakHashMap<>());
  private final AtomicBoolean failure = new AtomicBoolean();
  private volatile boolean enabled;
  private volatile boolean hasRoots;
  private Method states;
  private Method colors;
  private int cachedOnSurfaceColorId = -1;

  WirelessDebugTextHooks(String packageName, SharedPreferences preferences,
                         BiConsumer<String, Throwable> log) {
    this.packageName = packageName;
    this.preferences = preferences;
    this.log = log;
  }

  private final android.content
          .SharedPreferences
          .OnSharedPreferenceChangeListener
      changes = (prefs, key) -> {
        if (key == null || "wireless_debug_theme_fix".equals(key)) {
          enabled = prefs.getBoolean("wireless_debug_theme_fix", false);
          synchronized (roots) {
            for (View root : roots.keySet()) root.post(() -> invalidateText(root));
          }
        }
      };

  void install(ClassLoader loader, ThemeColorHooks.Installer installer) {
    if (!"com.android.settings".equals(packageName) &&
        !"com.android.systemui".equals(packageName)) return;
    enabled = preferences.getBoolean("wireless_debug_theme_fix", false);
    preferences.registerOnSharedPreferenceChangeListener(changes);
    try {
      states = ColorStateList.class.getDeclaredMethod("getStates");
      colors = ColorStateList.class.getDeclaredMethod("getColors");
      if (!"com.android.systemui".equals(packageName)) return;
      // Track the decor views of the SystemUI authorization activities.
      for (String name : new String[] {
          "com.android.systemui.wifi.WifiDebuggingActivity",
          "com.android.systemui.wifi.WifiDebuggingSecondaryUserActivity"}) {
        Method onCreate = Class.forName(name, false, loader)
            .getDeclaredMethod("onCreate", Bundle.class);
        installer.hook(onCreate, chain -> {
          Object result = chain.proceed();
          Activity activity = (Activity) chain.getThisObject();
          if (WirelessDebugTextPolicy.authorizationActivity(
              packageName, activity.getClass().getName())) {
            roots.put(activity.getWindow().getDecorView(), Boolean.TRUE);
            hasRoots = true;
          }
          return result;
        });
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
      log.accept("Cannot resolve native wireless debugging text", ex);
    }
  }

  boolean isActive() { return enabled && hasRoots; }

  void shown(Dialog dialog) {
    if (!WirelessDebugTextPolicy.pairingDialog(
        packageName, dialog.getClass().getName()) || dialog.getWindow() == null) {
      return;
    }
    roots.put(dialog.getWindow().getDecorView(), Boolean.TRUE);
    hasRoots = true;
  }

  ColorStateList textColors(TextView view, Integer customAccent) {
    if (!enabled || !hasRoots || states == null || colors == null || view instanceof EditText ||
        view.getError() != null) {
      return null;
    }
    // Only adapt text in night mode and inside a tracked root view.
    int mode = view.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    if (mode != android.content.res.Configuration.UI_MODE_NIGHT_YES ||
        !roots.containsKey(view.getRootView())) {
      return null;
    }
    try {
      int foreground = 0xFFEEEEEE;
      int id = cachedOnSurfaceColorId;
      if (id < 0) {
        id = view.getResources().getIdentifier(
            "fd_sys_color_on_surface_default", "color", packageName);
        cachedOnSurfaceColorId = id;
      }
      if (id != 0) {
        int color = view.getResources().getColor(id, view.getContext().getTheme());
        if ((color & 0x00ffffff) >= 0x00aaaaaa) foreground = color;
      }
      ColorStateList original = view.getTextColors();
      int[] stateColors = (int[]) colors.invoke(original);
      int[] adapted = null;
      for (int i = 0; i < stateColors.length; i++) {
        if (view instanceof Button && customAccent != null &&
            (stateColors[i] & 0x00ffffff) == (customAccent & 0x00ffffff)) {
          // Leave accent-colored button labels unchanged.
          continue;
        }
        int next = WirelessDebugTextPolicy.readable(stateColors[i], foreground);
        if (next != stateColors[i]) {
          if (adapted == null) adapted = stateColors.clone();
          adapted[i] = next;
        }
      }
      return adapted == null ? null :
          new ColorStateList((int[][]) this.states.invoke(original), adapted);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      if (failure.compareAndSet(false, true)) {
        log.accept("Cannot adapt wireless debugging text states", ex);
      }
      return null;
    }
  }

  private static void invalidateText(View view) {
    if (view instanceof TextView) view.invalidate();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) invalidateText(group.getChildAt(i));
    }
  }
}
