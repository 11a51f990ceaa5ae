/*
 * Removes a dim surface at once through a platform SurfaceControl.Transaction, and holds the last
 * recorded dim surface, fraction and color for comparison. The Transaction members are looked up
 * on the first removal and cached statically for later calls.
 */
package dev.ralrolio.flymemod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Remembers the last dim surface state and removes a dim surface immediately. */
final class ShadeDimFrame {

  // Reflected SurfaceControl.Transaction members, looked up once.
  private static volatile Method txApply;
  private static volatile Method txClose;
  private static volatile Constructor<?> txCtor;
  private static volatile Method txRemove;

  /**
   * Compared by identity in matches.
   */
  private Object surface;
  private float fraction;
  private int color;

  static float effectiveFraction(float blurFraction) {
    // NaN and infinities give 0, and finite values are clamped, so 1.5 gives 1 and -0.2 gives 0.
    return Float.isFinite(blurFraction) ? Math.max(0f, Math.min(1f, blurFraction)) : 0f;
  }

  static void removeImmediately(Object scrimController, Field dimSurfaceField)
      throws ReflectiveOperationException {
    Object surface = dimSurfaceField.get(scrimController);
    if (surface == null) return;
    Constructor<?> ctor = txCtor;
    Method remove = txRemove;
    Method apply = txApply;
    Method close = txClose;
    // Concurrent first calls may each look up the members. Each one writes the same members.
    if (ctor == null || remove == null || apply == null || close == null) {
      Class<?> txClass = Class.forName("android.view.SurfaceControl$Transaction");
      ctor = txClass.getConstructor();
      remove = txClass.getMethod("remove", dimSurfaceField.getType());
      apply = txClass.getMethod("apply");
      close = txClass.getMethod("close");
      txCtor = ctor;
      txRemove = remove;
      txApply = apply;
      txClose = close;
    }
    Object transaction = ctor.newInstance();
    try {
      remove.invoke(transaction, surface);
      apply.invoke(transaction);
      // The field is nulled only after apply succeeds. close runs in every case.
      dimSurfaceField.set(scrimController, null);
    } finally {
      close.invoke(transaction);
    }
  }

  boolean matches(Object surface, float fraction, int color) {
    // A zero fraction never matches, even if the same values were recorded.
    return surface != null && surface == this.surface && fraction > 0f
        && fraction == this.fraction && color == this.color;
  }

  void record(Object surface, float fraction, int color) {
    this.surface = surface;
    this.fraction = fraction;
    this.color = color;
  }
}
