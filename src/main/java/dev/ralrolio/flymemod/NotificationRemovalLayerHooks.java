/*
 * Lowers a notification row beneath its visible sibling rows from an
 * updateAppearAnimationScale(false) call until its appear animation finishes or is cancelled, or
 * the row detaches, and then restores its custom translation Z settings. begin saves the row's
 * custom Z flag and value in a State and writes a Z from belowSiblings. It then registers the
 * State as a pre-draw listener that recomputes that Z every frame; finish undoes all of it. While
 * a row is lowered, the setter hooks record outside writes as the values to restore and substitute
 * their own. State.applying lets this class's own writes pass through.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NotificationRemovalLayerHooks {
  private static final String ROW = "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow";
  private static final String ACTIVATABLE = "com.android.systemui.statusbar.notification.row.ActivatableNotificationView";

  private final Map<View, State> states = new WeakHashMap<>();
  private final Consumer<Context> settings;
  private final BooleanSupplier enabled;
  private final BiConsumer<String, Throwable> log;
  private final Class<?> rowClass;
  private final Field customEnabled;
  private final Field customZ;
  private final Field originZ;
  private final Method setCustomEnabled;
  private final Method setCustomZ;
  private final Method groupContainer;
  private final Method summary;

  NotificationRemovalLayerHooks(
      ClassLoader classLoader,
      Consumer<Context> settings,
      BooleanSupplier enabled,
      BiConsumer<String, Throwable> log)
      throws ReflectiveOperationException {
    this.settings = settings;
    this.enabled = enabled;
    this.log = log;
    rowClass = classLoader.loadClass(ROW);
    Class<?> activatable = classLoader.loadClass(ACTIVATABLE);
    // These lookups only check that the methods exist, so a missing one makes the constructor
    // throw.
    activatable.getDeclaredMethod("updateAppearAnimationScale", boolean.class);
    activatable.getDeclaredMethod("cancelAppearAnimation");
    activatable.getDeclaredMethod("onDetachedFromWindow");
    rowClass.getDeclaredMethod("onAppearAnimationFinished", boolean.class, boolean.class);
    customEnabled = rowClass.getField("mIsCustomTranslationZ");
    customZ = rowClass.getField("mCustomTranslationZ");
    originZ = rowClass.getField("mOriginTranslationZ");
    setCustomEnabled = rowClass.getMethod("setIsCustomTranslationZ", boolean.class);
    setCustomZ = rowClass.getMethod("setCustomTranslationZ", float.class);
    groupContainer = rowClass.getMethod("getGroupCollapseContainer");
    summary = rowClass.getMethod("isSummaryWithChildren");
  }

  void install(SignalHooks.Installer installer) {
    installer.hook(
        ACTIVATABLE,
        "updateAppearAnimationScale",
        chain -> {
          View row = (View) chain.getThisObject();
          if (rowClass.isInstance(row)) {
            settings.accept(row.getContext());
            // The row is restored when the argument is true, when the feature is off, or when it
            // has a group collapse container but is not a summary with children; otherwise it is
            // lowered.
            if ((Boolean) chain.getArg(0) || !enabled.getAsBoolean()
                || groupContainer.invoke(row) != null && !(Boolean) summary.invoke(row)) {
              finish(row);
            } else {
              begin(row);
            }
          }
          // If the original method throws, the row is restored before the error is rethrown, so it
          // is never left lowered.
          try {
            return chain.proceed();
          } catch (Throwable error) {
            finish(row);
            throw error;
          }
        },
        boolean.class);
    installer.hook(
        ROW,
        "onAppearAnimationFinished",
        chain -> {
          // finish runs after the original even if it throws, and does nothing for a row that is
          // not lowered.
          try {
            return chain.proceed();
          } finally {
            finish((View) chain.getThisObject());
          }
        },
        boolean.class, boolean.class);
    // Cancelling the animation or detaching the row also ends the lowering.
    for (String method : new String[] {"cancelAppearAnimation", "onDetachedFromWindow"}) {
      installer.hook(
          ACTIVATABLE,
          method,
          chain -> {
            try {
              return chain.proceed();
            } finally {
              finish((View) chain.getThisObject());
            }
          });
    }
    installer.hook(
        ROW,
        "setCustomTranslationZ",
        chain -> {
          View row = (View) chain.getThisObject();
          State state = states.get(row);
          // Calls on rows that are not lowered pass through unchanged, as do this class's own
          // calls, which are marked by applying.
          if (state == null || state.applying) return chain.proceed();
          // The outside value is kept for restoring, and the row gets the below-siblings Z
          // instead.
          state.restoreCustomZ = (Float) chain.getArg(0);
          return chain.proceed(new Object[] { belowSiblings(row) });
        },
        float.class);
    installer.hook(
        ROW,
        "setIsCustomTranslationZ",
        chain -> {
          View row = (View) chain.getThisObject();
          State state = states.get(row);
          if (state == null || state.applying) return chain.proceed();
          // The outside flag is kept for restoring and custom Z stays forced on.
          // mOriginTranslationZ is read before the call and written back afterwards, so the call
          // cannot change it.
          state.restoreCustomEnabled = (Boolean) chain.getArg(0);
          float origin = originZ.getFloat(row);
          try {
            return chain.proceed(new Object[] { true });
          } finally {
            originZ.setFloat(row, origin);
          }
        },
        boolean.class);
  }

  void refresh() {
    // Only acts when the feature is off. The key set is copied because finish removes entries
    // during the loop.
    if (enabled.getAsBoolean()) return;
    for (View row : new ArrayList<>(states.keySet())) {
      finish(row);
    }
  }

  private void begin(View row) {
    // Restoring any existing State first stops the snapshot below from capturing an already
    // lowered Z.
    finish(row);
    try {
      State state =
          new State(row, customEnabled.getBoolean(row), customZ.getFloat(row));
      // The State is stored and applying set before the setters run, so the setter hooks recognize
      // these calls and pass them through.
      states.put(row, state);
      state.applying = true;
      float origin = originZ.getFloat(row);
      setCustomZ.invoke(row, belowSiblings(row));
      setCustomEnabled.invoke(row, true);
      originZ.setFloat(row, origin);
      state.applying = false;
      state.observer = row.getViewTreeObserver();
      state.observer.addOnPreDrawListener(state);
    } catch (ReflectiveOperationException | RuntimeException error) {
      finish(row);
      log.accept("Cannot lower shrinking notification", error);
    }
  }

  // Z just below every visible sibling row that is not itself being lowered.
  private float belowSiblings(View row) {
    // Starting at 0 keeps the result at or below -density - elevation. For example, siblings at Z
    // 0 and 4 with density 2.75 and elevation 3 give 0 - 2.75 - 3 = -5.75. Rows in states are
    // skipped, so lowered rows do not count against each other.
    float minimum = 0f;
    Object parent = row.getParent();
    if (parent instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) parent;
      for (int i = 0; i < group.getChildCount(); i++) {
        View sibling = group.getChildAt(i);
        if (sibling != row
            && rowClass.isInstance(sibling)
            && !states.containsKey(sibling)
            && sibling.getVisibility() == View.VISIBLE) {
          minimum = Math.min(minimum, sibling.getZ());
        }
      }
    }
    return minimum - row.getResources().getDisplayMetrics().density - row.getElevation();
  }

  private void finish(View row) {
    State state = states.remove(row);
    if (state == null) return;
    // Removing a listener from a ViewTreeObserver that is no longer alive throws, so only a live
    // observer is touched.
    if (state.observer != null && state.observer.isAlive()) {
      state.observer.removeOnPreDrawListener(state);
    }
    try {
      // The snapshot values are restored with the same save and write-back of mOriginTranslationZ
      // as in begin; failures are logged rather than thrown.
      float origin = originZ.getFloat(row);
      setCustomZ.invoke(row, state.restoreCustomZ);
      setCustomEnabled.invoke(row, state.restoreCustomEnabled);
      originZ.setFloat(row, origin);
    } catch (ReflectiveOperationException | RuntimeException error) {
      log.accept("Cannot restore notification animation layer", error);
    }
  }

  /**
   * Holds the restore values, which the setter hooks update, and acts as the pre-draw listener
   * that keeps the lowered Z current. owner is weak, so the listener does not keep the row alive.
   */
  private final class State implements ViewTreeObserver.OnPreDrawListener {
    final WeakReference<View> owner;
    ViewTreeObserver observer;
    boolean applying;
    boolean restoreCustomEnabled;
    float restoreCustomZ;

    State(View row, boolean customEnabled, float customZ) {
      owner = new WeakReference<>(row);
      restoreCustomEnabled = customEnabled;
      restoreCustomZ = customZ;
    }

    @Override
    public boolean onPreDraw() {
      View row = owner.get();
      // Returning true always lets the frame draw.
      if (row == null) return true;
      if (!enabled.getAsBoolean()) {
        finish(row);
        return true;
      }
      try {
        float target = belowSiblings(row);
        // The setter runs only when the target changed, with applying set so the hook passes the
        // call through; finally clears applying even on failure.
        if (customZ.getFloat(row) != target) {
          applying = true;
          setCustomZ.invoke(row, target);
        }
      } catch (ReflectiveOperationException | RuntimeException error) {
        finish(row);
        log.accept("Cannot update shrinking notification layer", error);
      } finally {
        applying = false;
      }
      return true;
    }
  }
}
