package dev.ralrolio.flymemod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Skips a duplicate staged-session boot notification after a Zygote restart. */
final class ZygoteRestartBootHooks {
  static void install(ClassLoader loader,
                      SignalHooks.Installer installer,
                      BooleanSupplier enabled,
                      Consumer<Method> deoptimize,
                      BiConsumer<String, Throwable> log)
      throws ReflectiveOperationException {
    // Only needed when the system had already finished booting before.
    Class<?> systemProperties = loader.loadClass("android.os.SystemProperties");
    boolean bootCompleted = (Boolean) systemProperties
        .getMethod("getBoolean", String.class, boolean.class)
        .invoke(null, "sys.boot_completed", false);
    if (!bootCompleted) return;

    Class<?> staging = loader.loadClass("com.android.server.pm.StagingManager");
    Method finish = staging.getDeclaredMethod("markBootCompleted");
    Field sessions = staging.getDeclaredField("mSuccessfulStagedSessionIds");
    sessions.setAccessible(true);

    // Deoptimize the callers so calls reach the hooked method.
    deoptimize.accept(staging.getDeclaredMethod("markStagedSessionsAsSuccessful"));
    deoptimize.accept(loader.loadClass("com.android.server.pm.StagingManager$Lifecycle")
        .getDeclaredMethod("onBootPhase", int.class));
    deoptimize.accept(finish);

    installer.hook(staging.getName(), "markBootCompleted", chain -> {
      if (!enabled.getAsBoolean()) return chain.proceed();
      @SuppressWarnings("unchecked") List<Long> recorded =
          (List<Long>) sessions.get(chain.getThisObject());
      synchronized (recorded) {
        if (recorded.isEmpty()) {
          log.accept("Skipped duplicate APEX boot notification after Zygote restart", null);
          return null;
        }
      }
      return chain.proceed();
    });
    log.accept("Zygote restart APEX boot notification hook registered", null);
  }
}
