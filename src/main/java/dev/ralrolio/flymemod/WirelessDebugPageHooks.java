package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

/** Tracks wireless debugging page icons and the paired-device row spacing. */
final class WirelessDebugPageHooks {
  private final Map<ImageView, Boolean> icons =
      Collections.synchronizedMap(new WeakHashMap<>());
  private final Map<View, Integer> pairedRows =
      Collections.synchronizedMap(new WeakHashMap<>());
  private final SharedPreferences preferences;
  private final BiConsumer<String, Throwable> log;
  private volatile boolean enabled;

  WirelessDebugPageHooks(SharedPreferences preferences,
                         BiConsumer<String, Throwable> log) {
    this.preferences = preferences;
    this.log = log;
  }

  private final android.content
          .SharedPreferences
          .OnSharedPreferenceChangeListener
      changes = (prefs, key) -> {
        if (key == null || "wireless_debug_theme_fix".equals(key)) read();
      };

  private void read() {
    enabled = preferences.getBoolean("wireless_debug_theme_fix", false);
    synchronized (icons) {
      for (ImageView icon : icons.keySet()) icon.post(icon::invalidate);
    }
    synchronized (pairedRows) {
      for (View row : pairedRows.keySet()) row.post(() -> updateSpacing(row));
    }
  }

  void install(ClassLoader loader, ThemeColorHooks.Installer installer,
               java.util.function.Consumer<java.lang.reflect.Executable> deoptimizer) {
    read();
    preferences.registerOnSharedPreferenceChangeListener(changes);
    try {
      Class<?> preferenceType =
          Class.forName("androidx.preference.Preference", false, loader);
      Class<?> holderType =
          Class.forName("androidx.preference.PreferenceViewHolder", false, loader);
      Field itemView = holderType.getField("itemView");
      Field key = preferenceType.getDeclaredField("mKey");
      key.setAccessible(true);
      Method bind = preferenceType.getDeclaredMethod("onBindViewHolder", holderType);
      installer.hook(bind, chain -> {
        Object result = chain.proceed();
        View row = (View) itemView.get(chain.getArg(0));
        clear(row);
        String preferenceKey = (String) key.get(chain.getThisObject());
        if (WirelessDebugTextPolicy.pageIconPreference(preferenceKey)) {
          mark(row.findViewById(android.R.id.icon));
        }
        return result;
      });
      Class<?> pairedPreference =
          Class.forName("com.android.settings.development.AdbPairedDevicePreference", false, loader);
      Method pairedBind =
          pairedPreference.getDeclaredMethod("onBindViewHolder", holderType);
      installer.hook(pairedBind, chain -> {
        Object result = chain.proceed();
        View row = (View) itemView.get(chain.getArg(0));
        int id = row.getResources().getIdentifier(
            "settings_button_no_background", "id", "com.android.settings");
        if (id != 0) mark(row.findViewById(id));
        pairedRows.putIfAbsent(row, row.getPaddingEnd());
        updateSpacing(row);
        return result;
      });
      // Deoptimize the paired row bind and the adapter bind path.
      deoptimizer.accept(pairedBind);
      Class<?> adapterType =
          Class.forName("androidx.preference.PreferenceGroupAdapter", false, loader);
      deoptimizer.accept(adapterType.getDeclaredMethod("onBindViewHolder", holderType, int.class));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      log.accept("Cannot resolve wireless debugging preference icons", exception);
    }
  }

  private void mark(View view) {
    if (view instanceof ImageView) icons.put((ImageView) view, Boolean.TRUE);
  }

  private void clear(View row) {
    // Forget icons inside the rebound row and restore its original end padding.
    synchronized (icons) {
      icons.keySet().removeIf(icon -> {
        for (View v = icon; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
          if (v == row) return true;
        }
        return false;
      });
    }
    Integer original = pairedRows.remove(row);
    if (original != null) {
      row.setPaddingRelative(row.getPaddingStart(), row.getPaddingTop(),
          original, row.getPaddingBottom());
    }
  }

  private void updateSpacing(View row) {
    Integer original = pairedRows.get(row);
    if (original == null) return;
    int target = enabled ? Math.min(original,
        Math.round(16f * row.getResources().getDisplayMetrics().density)) : original;
    if (row.getPaddingEnd() != target) {
      row.setPaddingRelative(row.getPaddingStart(), row.getPaddingTop(),
          target, row.getPaddingBottom());
    }
  }

  Paint iconPaint(ImageView icon) { return null; }
}
