/*
 * Makes the entry's getSmartActions and getSmartReplies return an empty list while enabled is
 * true, and call through to the original otherwise. Each call first passes the context of the
 * entry's row, when there is one, to settings, so the enabled check comes after it.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NotificationSuggestionHooks {
  private static final String ENTRY =
      "com.android.systemui.statusbar.notification.collection.NotificationEntry";

  private final Consumer<Context> settings;
  private final BooleanSupplier enabled;
  private final Method getRow;

  NotificationSuggestionHooks(
      ClassLoader classLoader, Consumer<Context> settings, BooleanSupplier enabled)
      throws ReflectiveOperationException {
    this.settings = settings;
    this.enabled = enabled;
    Class<?> entry = classLoader.loadClass(ENTRY);
    getRow = entry.getMethod("getRow");
    // These lookups only confirm that both methods exist, so a missing one makes the constructor
    // throw.
    entry.getDeclaredMethod("getSmartActions");
    entry.getDeclaredMethod("getSmartReplies");
  }

  void install(SignalHooks.Installer installer) {
    for (String method : new String[] {"getSmartActions", "getSmartReplies"}) {
      installer.hook(
          ENTRY,
          method,
          chain -> {
            View row = (View) getRow.invoke(chain.getThisObject());
            if (row != null) settings.accept(row.getContext());
            return enabled.getAsBoolean() ? Collections.emptyList() : chain.proceed();
          });
    }
  }
}
