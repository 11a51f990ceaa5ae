/*
 * Makes the notification shade window ignore touches and focus while the notification panel or the
 * Control Center is collapsing, so input reaches what lies beneath it. The constructor must run
 * first: it resolves the host's private members by reflection, and install then hooks the host
 * methods that use them. One shared flag, closingPassThrough, ties the hooks together. Collapsing
 * flings and programmatic collapses set it, and the window is re-applied. The apply hook drops the
 * flag once the window state stops qualifying. New tracking, expanding flings, visibility setters
 * and ACTION_DOWN events clear it. While it is set, the flag hooks add FLAG_NOT_TOUCHABLE and
 * FLAG_NOT_FOCUSABLE to the pending layout params.
 */
package dev.ralrolio.flymemod;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Lets touches pass through the notification shade window while the notification panel or the
 * Control Center is collapsing, and restores touchability when expansion or new tracking starts.
 */
final class ShadeCloseTouchReleaseHooks {

  private static final String WINDOW_CTRL =
      "com.android.systemui.shade.NotificationShadeWindowControllerImpl";
  private static final String WINDOW_STATE =
      "com.android.systemui.shade.NotificationShadeWindowState";
  private static final String PANEL =
      "com.android.systemui.shade.NotificationPanelViewController";
  private static final String CENTER =
      "com.flyme.systemui.controlcenter.phone.CenterController";
  private static final String SHADE_CTRL =
      "com.android.systemui.shade.ShadeControllerImpl";
  private static final String PROXY_BINDER =
      "com.android.systemui.recents.LauncherProxyService$1";

  /**
   * Receives a message and the throwable for every reflective failure caught in the helpers, so a
   * failed step is logged instead of escaping into the hooked host method.
   */
  private final BiConsumer<String, Throwable> log;
  /**
   * Used only to run the launcher touch reset on the main looper, ahead of already-queued
   * messages, instead of on whichever thread delivered the event.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Its type is the window state class, and it is passed as the parameter type when the
   * apply-family methods are hooked.
   */
  private final Field windowCurrentState;
  private final Field windowLpChanged;
  private final Method windowApply;
  private final Method windowIsExpanded;
  private final Method windowSetPanelVisible;
  private final Method windowSetControlCenterVisible;
  private final Field stateKeyguardShowing;
  private final Field stateBouncerShowing;
  private final Field stateDozing;
  private final Field stateHeadsUpShowing;
  private final Field stateLiveNotifShowing;
  private final Field stateStatusBarState;
  private final Field panelWindowCtrl;
  private final Field panelBarState;
  private final Field panelHeadsUpPinned;
  private final Field panelExpandedHeight;
  private final Field panelExpandedFraction;
  private final Field panelIsFlinging;
  private final Method panelIsFullyCollapsed;
  private final Method panelIsTracking;
  private final Method panelCancelHeightAnimator;
  private final Method panelSetClosing;
  private final Field centerKeyguard;
  private final Field centerTracking;
  private final Field centerExpandedHeight;
  private final Field centerExpandedFraction;
  private final Field centerIsFlinging;
  private final Method keyguardIsShowing;
  private final Method centerIsFullyCollapsed;
  private final Method centerCancelHeightAnimator;
  private final Method centerSetIsClosing;
  private final Field shadeWindowCtrl;
  private final Field shadeStatusBarState;
  private final Method statusBarStateGet;

  /**
   * Held weakly so these hooks never keep a window controller alive. It is filled by the apply and
   * visibility hooks and by setPassThrough. The Control Center and launcher paths read it because
   * they have no controller field of their own here.
   */
  private WeakReference<Object> activeWindowController = new WeakReference<>(null);
  /**
   * One flag for all controllers. It is true only between a successful setPassThrough and the next
   * clear, and the applyNotTouchable and applyFocusableFlag hooks read it.
   */
  private boolean closingPassThrough;

  /**
   * field and method throw when a member is missing, so any required member that is absent aborts
   * construction. Optional lookups return null instead, and every later use checks for that null
   * first.
   */
  ShadeCloseTouchReleaseHooks(ClassLoader loader, BiConsumer<String, Throwable> log)
      throws ReflectiveOperationException {
    this.log = log;
    Class<?> winCtrl = loader.loadClass(WINDOW_CTRL);
    Class<?> winState = loader.loadClass(WINDOW_STATE);
    windowCurrentState = field(winCtrl, "mCurrentState");
    windowLpChanged = field(winCtrl, "mLpChanged");
    windowApply = method(winCtrl, "apply", winState);
    windowIsExpanded = method(winCtrl, "isExpanded", winState);
    // Optional: not every build has these visibility setters.
    windowSetPanelVisible = optionalMethod(winCtrl, "setPanelVisible", boolean.class);
    windowSetControlCenterVisible =
        optionalMethod(winCtrl, "setControlCenterVisible", boolean.class);

    stateKeyguardShowing = field(winState, "keyguardShowing");
    stateBouncerShowing = field(winState, "bouncerShowing");
    stateDozing = field(winState, "dozing");
    stateHeadsUpShowing = field(winState, "headsUpNotificationShowing");
    stateLiveNotifShowing = optionalField(winState, "liveNotificationListShowing");
    stateStatusBarState = field(winState, "statusBarState");

    Class<?> panel = loader.loadClass(PANEL);
    panelWindowCtrl = field(panel, "mNotificationShadeWindowController");
    panelBarState = field(panel, "mBarState");
    panelHeadsUpPinned = optionalField(panel, "mHeadsUpPinnedMode");
    panelExpandedHeight = optionalField(panel, "mExpandedHeight");
    panelExpandedFraction = optionalField(panel, "mExpandedFraction");
    panelIsFlinging = optionalField(panel, "mIsFlinging");
    panelIsFullyCollapsed = optionalMethod(panel, "isFullyCollapsed");
    panelIsTracking = optionalMethod(panel, "isTracking");
    panelCancelHeightAnimator = optionalMethod(panel, "cancelHeightAnimator");
    panelSetClosing = optionalMethod(panel, "setClosing", boolean.class);

    Class<?> center = loader.loadClass(CENTER);
    centerKeyguard = field(center, "mKeyguardStateController");
    centerTracking = optionalField(center, "mTracking");
    centerExpandedHeight = optionalField(center, "mExpandedHeight");
    centerExpandedFraction = optionalField(center, "mExpandedFraction");
    centerIsFlinging = optionalField(center, "mIsFlinging");
    // getMethod is used because isShowing is a public method declared on the interface, not on the
    // concrete class held in the field.
    keyguardIsShowing =
        loader
            .loadClass("com.android.systemui.statusbar.policy.KeyguardStateController")
            .getMethod("isShowing");
    centerIsFullyCollapsed = optionalMethod(center, "isFullyCollapsed");
    centerCancelHeightAnimator = optionalMethod(center, "cancelHeightAnimator");
    centerSetIsClosing = optionalMethod(center, "setIsClosing", boolean.class);

    Class<?> shade = loader.loadClass(SHADE_CTRL);
    shadeWindowCtrl = field(shade, "mNotificationShadeWindowController");
    shadeStatusBarState = field(shade, "mStatusBarStateController");
    statusBarStateGet =
        loader
            .loadClass("com.android.systemui.plugins.statusbar.StatusBarStateController")
            .getMethod("getState");
  }

  void install(ClassLoader loader, SignalHooks.Installer hook, Consumer<Method> deoptimize)
      throws ReflectiveOperationException {
    // The check runs before proceed. When the state no longer qualifies, the flag is already false
    // by the time the original apply reaches applyNotTouchable, so the touch flag is not added
    // again.
    hook.hook(WINDOW_CTRL, "apply", chain -> {
      Object ctrl = chain.getThisObject();
      rememberController(ctrl);
      Object state = chain.getArg(0);
      if (closingPassThrough && shouldClearPassThrough(ctrl, state)) closingPassThrough = false;
      return chain.proceed();
    }, windowCurrentState.getType());

    hook.hook(WINDOW_CTRL, "applyNotTouchable", chain -> {
      // Runs the original first and then ORs the flag into mLpChanged, so the original's own
      // computation cannot overwrite the added bit.
      Object result = chain.proceed();
      if (closingPassThrough) {
        WindowManager.LayoutParams lp =
            (WindowManager.LayoutParams) windowLpChanged.get(chain.getThisObject());
        if (lp != null) lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      }
      return result;
    }, windowCurrentState.getType());

    // While passing touches through, the shade window must not take focus or IME focus.
    hook.hook(WINDOW_CTRL, "applyFocusableFlag", chain -> {
      Object result = chain.proceed();
      if (closingPassThrough) {
        WindowManager.LayoutParams lp =
            (WindowManager.LayoutParams) windowLpChanged.get(chain.getThisObject());
        if (lp != null) {
          lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
          // Clearing FLAG_ALT_FOCUSABLE_IM keeps the window out of input-method interaction as
          // well as focus. Combined with FLAG_NOT_FOCUSABLE, that bit would flip the input-method
          // behavior instead.
          lp.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
      }
      return result;
    }, windowCurrentState.getType());

    for (String visibleSetter : new String[] {"setPanelVisible", "setControlCenterVisible"}) {
      // The setters are hooked only if the controller declares them. A true argument drops the
      // flag before the original runs, so any apply it triggers sees it cleared.
      if (optionalMethod(windowApply.getDeclaringClass(), visibleSetter, boolean.class) != null) {
        hook.hook(WINDOW_CTRL, visibleSetter, chain -> {
          Object ctrl = chain.getThisObject();
          rememberController(ctrl);
          if (Boolean.TRUE.equals(chain.getArg(0))) closingPassThrough = false;
          return chain.proceed();
        }, boolean.class);
      }
    }

    try {
      // The class may be absent on some builds. Loading it first lets the catch skip this hook
      // silently.
      loader.loadClass(PROXY_BINDER);
      hook.hook(PROXY_BINDER, "onStatusBarTouchEvent", chain -> {
        MotionEvent event = (MotionEvent) chain.getArg(0);
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          // The controller is read when the posted task runs, not when it is posted, so it uses
          // whichever controller was last remembered.
          mainHandler.postAtFrontOfQueue(
              () -> clearPassThrough(activeWindowController.get()));
        }
        return chain.proceed();
      }, MotionEvent.class);
    } catch (ClassNotFoundException ignored) {
    }

    // A launcher pull-down restores touchability and resets a half-closed panel first.
    hook.hook(PANEL, "startInputFocusTransfer", chain -> {
      Object panel = chain.getThisObject();
      Object ctrl = panelWindowCtrl.get(panel);
      // Pass-through is cleared before the reset. That way the window is re-applied as touchable
      // even when the reset below returns early.
      clearPassThrough(ctrl);
      preparePanelForTransfer(panel, ctrl);
      return chain.proceed();
    });
    // panelWindowCtrl is declared on the panel class, so this checks whether the panel itself
    // declares handleExternalTouch.
    if (optionalMethod(panelWindowCtrl.getDeclaringClass(), "handleExternalTouch",
        MotionEvent.class) != null) {
      hook.hook(PANEL, "handleExternalTouch", chain -> {
        MotionEvent event = (MotionEvent) chain.getArg(0);
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          clearPassThrough(panelWindowCtrl.get(chain.getThisObject()));
        }
        return chain.proceed();
      }, MotionEvent.class);
    }

    // New tracking or an expanding fling restores touches; a collapsing fling passes them through.
    hook.hook(PANEL, "onTrackingStarted", chain -> {
      clearPassThrough(panelWindowCtrl.get(chain.getThisObject()));
      return chain.proceed();
    });
    hook.hook(PANEL, "fling", chain -> {
      Object panel = chain.getThisObject();
      Object ctrl = panelWindowCtrl.get(panel);
      // Argument 1 is the expand boolean. A collapse enables pass-through only when the bar state
      // field reads 0 and heads-up pinned mode is off, or that field is absent.
      boolean expand = Boolean.TRUE.equals(chain.getArg(1));
      if (expand) clearPassThrough(ctrl);
      else if (panelBarState.getInt(panel) == 0
          && (panelHeadsUpPinned == null || !panelHeadsUpPinned.getBoolean(panel)))
        setPassThrough(ctrl);
      return chain.proceed();
    }, float.class, boolean.class, float.class, boolean.class);

    hook.hook(CENTER, "startInputFocusTransfer", chain -> {
      Object center = chain.getThisObject();
      Object ctrl = activeWindowController.get();
      clearPassThrough(ctrl);
      prepareCenterForTransfer(center, ctrl);
      return chain.proceed();
    });
    // centerKeyguard is declared on the Control Center class, so this checks whether that class
    // declares handleExternalTouch.
    if (optionalMethod(centerKeyguard.getDeclaringClass(), "handleExternalTouch",
        MotionEvent.class) != null) {
      hook.hook(CENTER, "handleExternalTouch", chain -> {
        MotionEvent event = (MotionEvent) chain.getArg(0);
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          clearPassThrough(activeWindowController.get());
        }
        return chain.proceed();
      }, MotionEvent.class);
    }
    hook.hook(CENTER, "onTrackingStarted", chain -> {
      clearPassThrough(activeWindowController.get());
      return chain.proceed();
    });
    hook.hook(CENTER, "fling", chain -> {
      Object center = chain.getThisObject();
      boolean expand = Boolean.TRUE.equals(chain.getArg(1));
      if (expand) clearPassThrough(activeWindowController.get());
      else {
        Object kg = centerKeyguard.get(center);
        // A null keyguard controller counts as not showing, so a collapsing fling still enables
        // pass-through.
        if (kg == null || !Boolean.TRUE.equals(keyguardIsShowing.invoke(kg))) {
          setPassThrough(activeWindowController.get());
        }
      }
      return chain.proceed();
    }, float.class, boolean.class);

    // Making the shade visible restores touches; programmatic collapses pass them through.
    hook.hook(SHADE_CTRL, "makeExpandedVisible", chain -> {
      clearPassThrough(shadeWindowCtrl.get(chain.getThisObject()));
      return chain.proceed();
    }, boolean.class);
    // shadeWindowCtrl is declared on the shade controller class, so these checks look for methods
    // on that class.
    if (optionalMethod(shadeWindowCtrl.getDeclaringClass(), "makeControlCenterVisible",
        boolean.class) != null) {
      hook.hook(SHADE_CTRL, "makeControlCenterVisible", chain -> {
        clearPassThrough(shadeWindowCtrl.get(chain.getThisObject()));
        return chain.proceed();
      }, boolean.class);
    }
    if (optionalMethod(shadeWindowCtrl.getDeclaringClass(), "animateCollapseShade",
        int.class, boolean.class, boolean.class, float.class) != null) {
      hook.hook(SHADE_CTRL, "animateCollapseShade", chain -> {
        Object shade = chain.getThisObject();
        // The state comes from the status bar state controller, read at call time. Pass-through
        // starts only when it is 0, the same value the fling and window-state checks require.
        int state =
            ((Number) statusBarStateGet.invoke(shadeStatusBarState.get(shade))).intValue();
        if (state == 0) setPassThrough(shadeWindowCtrl.get(shade));
        return chain.proceed();
      }, int.class, boolean.class, boolean.class, float.class);
    }
    if (optionalMethod(shadeWindowCtrl.getDeclaringClass(), "animateCollapseQsPanel")
        != null) {
      hook.hook(SHADE_CTRL, "animateCollapseQsPanel", chain -> {
        Object shade = chain.getThisObject();
        int state =
            ((Number) statusBarStateGet.invoke(shadeStatusBarState.get(shade))).intValue();
        if (state == 0) setPassThrough(shadeWindowCtrl.get(shade));
        return chain.proceed();
      });
    }

    // Runs after hooking. Compiled callers that may have inlined these methods are forced back
    // through the hooked entry points.
    deoptimizeCallers(loader, deoptimize);
  }

  /**
   * Resets a panel that is stuck partway through collapsing. With bar state 0 and nothing pinned,
   * an uncollapsed, untracked panel has its animator cancelled, closing and flinging cleared, and
   * height and fraction zeroed. A missing isFullyCollapsed counts as collapsed, so no reset
   * happens. A missing isTracking counts as not tracking.
   */
  private void preparePanelForTransfer(Object panel, Object ctrl) {
    try {
      if (panelBarState.getInt(panel) != 0
          || (panelHeadsUpPinned != null && panelHeadsUpPinned.getBoolean(panel))) return;
      boolean collapsed = panelIsFullyCollapsed == null
          || Boolean.TRUE.equals(panelIsFullyCollapsed.invoke(panel));
      boolean tracking =
          panelIsTracking != null && Boolean.TRUE.equals(panelIsTracking.invoke(panel));
      if (!collapsed && !tracking) {
        if (panelCancelHeightAnimator != null) panelCancelHeightAnimator.invoke(panel);
        if (panelSetClosing != null) panelSetClosing.invoke(panel, false);
        if (panelIsFlinging != null) panelIsFlinging.setBoolean(panel, false);
        if (panelExpandedHeight != null) panelExpandedHeight.setFloat(panel, 0f);
        if (panelExpandedFraction != null) panelExpandedFraction.setFloat(panel, 0f);
      }
      // ctrl comes from a host field, so it is type-checked against the controller class before
      // the setter is invoked reflectively.
      if (ctrl != null && windowSetPanelVisible != null
          && windowApply.getDeclaringClass().isInstance(ctrl)) {
        windowSetPanelVisible.invoke(ctrl, true);
      }
    } catch (ReflectiveOperationException | RuntimeException error) {
      log.accept("Cannot prepare panel for immediate launcher pull-down", error);
    }
  }

  /**
   * The Control Center counterpart of preparePanelForTransfer. It is gated on the keyguard not
   * showing instead of on bar state, and it reads tracking from a field rather than a method.
   */
  private void prepareCenterForTransfer(Object center, Object ctrl) {
    try {
      Object kg = centerKeyguard.get(center);
      if (kg != null && Boolean.TRUE.equals(keyguardIsShowing.invoke(kg))) return;
      boolean collapsed = centerIsFullyCollapsed == null
          || Boolean.TRUE.equals(centerIsFullyCollapsed.invoke(center));
      boolean tracking = centerTracking != null && centerTracking.getBoolean(center);
      if (!collapsed && !tracking) {
        if (centerCancelHeightAnimator != null) centerCancelHeightAnimator.invoke(center);
        if (centerSetIsClosing != null) centerSetIsClosing.invoke(center, false);
        if (centerIsFlinging != null) centerIsFlinging.setBoolean(center, false);
        if (centerExpandedHeight != null) centerExpandedHeight.setFloat(center, 0f);
        if (centerExpandedFraction != null) centerExpandedFraction.setFloat(center, 0f);
      }
      if (ctrl != null && windowSetControlCenterVisible != null
          && windowApply.getDeclaringClass().isInstance(ctrl)) {
        windowSetControlCenterVisible.invoke(ctrl, true);
      }
    } catch (ReflectiveOperationException | RuntimeException error) {
      log.accept("Cannot prepare center for immediate launcher pull-down", error);
    }
  }

  /**
   * Compares by identity and allocates a new weak reference only when the controller actually
   * changes.
   */
  private void rememberController(Object ctrl) {
    if (ctrl != null && activeWindowController.get() != ctrl)
      activeWindowController = new WeakReference<>(ctrl);
  }

  /**
   * Returns true when pass-through must be off. That holds for a null state, a nonzero bar state,
   * any of the keyguard, bouncer, dozing, heads-up or live-list flags, or a window the host no
   * longer considers expanded. For example, a collapsing fling while a heads-up shows returns
   * true, so the flag stays false.
   */
  private boolean shouldClearPassThrough(Object ctrl, Object state)
      throws ReflectiveOperationException {
    if (state == null || stateStatusBarState.getInt(state) != 0) return true;
    if (stateKeyguardShowing.getBoolean(state) || stateBouncerShowing.getBoolean(state)
        || stateDozing.getBoolean(state) || stateHeadsUpShowing.getBoolean(state)) return true;
    if (stateLiveNotifShowing != null && stateLiveNotifShowing.getBoolean(state)) return true;
    return !Boolean.TRUE.equals(windowIsExpanded.invoke(ctrl, state));
  }

  /**
   * Re-applies the window only when the flag actually changes. Repeated collapse calls therefore
   * cost one apply, and the apply hook then re-checks the same state.
   */
  private void setPassThrough(Object ctrl) {
    if (ctrl == null || !windowApply.getDeclaringClass().isInstance(ctrl)) return;
    rememberController(ctrl);
    try {
      Object state = windowCurrentState.get(ctrl);
      boolean clear = shouldClearPassThrough(ctrl, state);
      if (clear) {
        if (closingPassThrough) {
          closingPassThrough = false;
          windowApply.invoke(ctrl, state);
        }
      } else if (!closingPassThrough) {
        closingPassThrough = true;
        windowApply.invoke(ctrl, state);
      }
    } catch (ReflectiveOperationException | RuntimeException error) {
      log.accept("Cannot enable shade close touch pass-through", error);
    }
  }

  /**
   * The flag is cleared even when the controller is null or of the wrong type. In that case
   * nothing is re-applied, and the window keeps its added flags until the next apply runs with the
   * flag false.
   */
  private void clearPassThrough(Object ctrl) {
    if (!closingPassThrough) return;
    closingPassThrough = false;
    if (ctrl == null || !windowApply.getDeclaringClass().isInstance(ctrl)) return;
    try {
      Object state = windowCurrentState.get(ctrl);
      if (state != null) windowApply.invoke(ctrl, state);
    } catch (ReflectiveOperationException | RuntimeException error) {
      log.accept("Cannot restore shade window touchability", error);
    }
  }

  /**
   * Matches methods by name across all overloads, including names not hooked here. Classes missing
   * from the loader are skipped.
   */
  private void deoptimizeCallers(ClassLoader loader, Consumer<Method> deoptimize) {
    for (String className :
        new String[] {WINDOW_CTRL, PANEL, CENTER, SHADE_CTRL, PROXY_BINDER}) {
      try {
        for (Method m : loader.loadClass(className).getDeclaredMethods()) {
          String n = m.getName();
          if (n.equals("apply") || n.equals("setPanelVisible")
              || n.equals("setControlCenterVisible") || n.equals("setBackgroundBlurRadius")
              || n.equals("setScrimsVisibility") || n.equals("setNotTouchable")
              || n.equals("endMotionEvent") || n.equals("fling")
              || n.equals("onTrackingStarted") || n.equals("startInputFocusTransfer")
              || n.equals("handleExternalTouch") || n.equals("onStatusBarTouchEvent")
              || n.equals("animateCollapseShade") || n.equals("animateCollapseQsPanel"))
            deoptimize.accept(m);
        }
      } catch (ClassNotFoundException ignored) {
      }
    }
  }

  /**
   * Looks only at members declared directly on the class, not at inherited ones, and makes them
   * accessible.
   */
  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field f = type.getDeclaredField(name); f.setAccessible(true); return f;
  }
  private static Field optionalField(Class<?> type, String name) {
    try { return field(type, name); } catch (NoSuchFieldException e) { return null; }
  }
  private static Method method(Class<?> type, String name, Class<?>... params)
      throws NoSuchMethodException {
    Method m = type.getDeclaredMethod(name, params); m.setAccessible(true); return m;
  }
  private static Method optionalMethod(Class<?> type, String name, Class<?>... params) {
    try { return method(type, name, params); } catch (NoSuchMethodException e) { return null; }
  }
}
