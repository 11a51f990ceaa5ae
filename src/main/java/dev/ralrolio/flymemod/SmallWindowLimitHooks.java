/*
 * Caps how many floating task windows stay open in the window-manager service, and raises expanded
 * windows above the rest. It does this through reflective handles and method hooks. install
 * resolves every class, field and method into the handles, then registers callbacks that read
 * those handles and the preference toggle; each callback changes results only while
 * "small_window_limit_enabled" is true. Eviction decisions run through keep or retainedPair into
 * keepInArea and retain, which count floating tasks from the front against the configured limit.
 * Per-thread markers carry context from an outer hooked call into hooks nested inside it, and
 * installPlacement keeps a new pinned window from overlapping a visible one.
 */
package dev.ralrolio.flymemod;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class SmallWindowLimitHooks {
    private static final String WM = "com.android.server.wm.";
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    /**
     * Per-thread context opened by the three move-to-back hooks and read by the
     * needPositionTaskAtBottom and positionWindowTaskAtBottom hooks running nested inside them. It
     * is null when no such call is in progress on this thread.
     */
    private final ThreadLocal<Trim> trimming = new ThreadLocal<>();
    /**
     * Set true only while collapseOtherExpanded moves or removes tasks. Hooks fired by those moves
     * then return early instead of starting a second, recursive collapse.
     */
    private final ThreadLocal<Boolean> collapsing = new ThreadLocal<>();
    /**
     * These handles stay null until install assigns them. The hooks that use them are registered
     * only after the handles they read are set.
     */
    private Field displayArea;
    private Method childCount, childAt, asTask, parent, rootTask, rootActivity;
    private Method mode, home, activityCount, deferBack, removeTask, position, moveWindow;
    private Field activityComponent, launchedFromPackage, taskSupervisor;
    /**
     * Limits reportCountingError to logging the first failure only. It is a plain field with no
     * synchronization.
     */
    private boolean errorLogged;

    SmallWindowLimitHooks(SharedPreferences preferences, BiConsumer<String, Throwable> log) {
        this.preferences = preferences;
        this.log = log;
    }

    /**
     * Loads the window-manager classes from cl, fills the reflective handles and registers hooks
     * through the installer. Methods merely checked for existence or passed to stabilize make
     * install throw early when absent. installPlacement runs last because it reuses displayArea,
     * childCount, childAt, asTask and mode set here.
     */
    void install(ClassLoader cl, SignalHooks.Installer hooks, Consumer<Method> stabilize) throws ReflectiveOperationException {
        Class<?> task = cl.loadClass(WM + "Task");
        Class<?> container = cl.loadClass(WM + "WindowContainer");
        Class<?> base = cl.loadClass(WM + "FlymeWindowControllerBase");
        Class<?> mini = cl.loadClass(WM + "FlymeMiniWindowControllerImpl");
        displayArea = base.getDeclaredField("mTaskDisplayArea");
        displayArea.setAccessible(true);
        childCount = container.getMethod("getChildCount");
        childAt = container.getMethod("getChildAt", int.class);
        asTask = container.getMethod("asTask");
        parent = container.getMethod("getParent");
        rootTask = task.getMethod("getRootTask");
        Class<?> activity = cl.loadClass(WM + "ActivityRecord");
        rootActivity = task.getDeclaredMethod("getRootActivity");
        rootActivity.setAccessible(true);
        activityComponent = activity.getDeclaredField("mActivityComponent");
        activityComponent.setAccessible(true);
        launchedFromPackage = activity.getDeclaredField("launchedFromPackage");
        launchedFromPackage.setAccessible(true);
        // getDeclaredField sees only a class's own fields, so the search climbs superclasses until
        // one declares mTaskSupervisor.
        Class<?> scanClass = task;
        while (scanClass != null) {
            try {
                taskSupervisor = scanClass.getDeclaredField("mTaskSupervisor");
                break;
            } catch (NoSuchFieldException ignored) {
                scanClass = scanClass.getSuperclass();
            }
        }
        // The loop ends with scanClass null and taskSupervisor unset when no class in the chain
        // declares the field.
        if (taskSupervisor == null) {
            throw new NoSuchFieldException("Task.mTaskSupervisor");
        }
        taskSupervisor.setAccessible(true);
        removeTask = cl.loadClass(WM + "ActivityTaskSupervisor")
                .getDeclaredMethod("removeTask", task, boolean.class, boolean.class, String.class);
        removeTask.setAccessible(true);
        mode = task.getMethod("getWindowingMode");
        home = task.getMethod("isActivityTypeHome");
        activityCount = task.getMethod("getNonFinishingActivityCount");
        deferBack = cl.loadClass(WM + "FlymeTaskExt").getDeclaredMethod("isDeferBack", task);
        deferBack.setAccessible(true);
        Class<?> displayAreaClass = cl.loadClass(WM + "TaskDisplayArea");
        position = displayAreaClass.getMethod("positionChildAt", int.class, container, boolean.class);
        position.setAccessible(true);
        Method layerPriority = displayAreaClass.getDeclaredMethod("getPriority", container);
        // The original priority is computed first, and non-task containers keep it because asTask
        // returns null for them. A mode-12 task whose original priority is 2 gets 2 only while
        // SmallWindowDragOrder reports it active, otherwise 1. An expanded-mode task that is not
        // deferred always gets 2, e.g. mode 1035 with original 0 becomes 2.
        hooks.hook(displayAreaClass.getName(), layerPriority.getName(), hook -> {
            Object result = hook.proceed();
            if (enabled()) {
                Object candidate = asTask.invoke(hook.getArg(0));
                if (candidate != null) {
                    int windowMode = ((Number) mode.invoke(candidate)).intValue();
                    int priority = ((Number) result).intValue();
                    if (windowMode == 12 && priority == 2) {
                        return SmallWindowDragOrder.isActive(candidate) ? 2 : 1;
                    }
                    // deferBack is invoked with a null receiver, so isDeferBack is a static method
                    // taking the task.
                    if (expandedMode(windowMode) && !Boolean.TRUE.equals(deferBack.invoke(null, candidate))) {
                        return 2;
                    }
                }
            }
            return result;
        }, container);

        Method alwaysOnTopChildren = displayAreaClass.getDeclaredMethod("isAlwaysOnTopChildren", task);
        // Reports non-deferred expanded-mode tasks as always-on-top children. The original still
        // runs first, and its value is kept for every other task.
        hooks.hook(displayAreaClass.getName(), alwaysOnTopChildren.getName(), hook -> {
            Object result = hook.proceed();
            Object candidate = hook.getArg(0);
            if (enabled() && candidate != null && expandedMode(((Number) mode.invoke(candidate)).intValue())
                    && !Boolean.TRUE.equals(deferBack.invoke(null, candidate))) {
                return true;
            }
            return result;
        }, task);
        stabilize.accept(cl.loadClass(WM + "FlymeTaskDisplayArea").getDeclaredMethod("isAlwaysOnTopChildren", task));
        for (String name : new String[] { "findMinPositionForRootTask", "findMaxPositionForRootTask" }) {
            stabilize.accept(displayAreaClass.getDeclaredMethod(name, task));
        }
        stabilize.accept(displayAreaClass.getDeclaredMethod("assignRootTaskOrdering",
                cl.loadClass("android.view.SurfaceControl$Transaction")));

        Method winAppLayer = cl.loadClass(WM + "FlymeTaskDisplayArea")
                .getDeclaredMethod("getWinAppAnimationLayer", boolean.class, boolean.class);
        winAppLayer.setAccessible(true);
        // The lookup result is discarded; it only makes install fail when the method is missing
        // before the hook below is registered.
        mini.getDeclaredMethod("getAnimationLeashParent", task);
        // For a non-deferred expanded-mode task, replaces a non-null leash parent with the win-app
        // animation layer of the controller's own display area. A null original result is passed
        // through unchanged.
        hooks.hook(mini.getName(), "getAnimationLeashParent", hook -> {
            Object result = hook.proceed();
            Object candidate = hook.getArg(0);
            if (result == null || !enabled() || candidate == null
                    || !expandedMode(((Number) mode.invoke(candidate)).intValue())
                    || Boolean.TRUE.equals(deferBack.invoke(null, candidate))) {
                return result;
            }
            return winAppLayer.invoke(displayArea.get(hook.getThisObject()), true, true);
        }, task);

        Method parentControl = container.getMethod("getParentSurfaceControl");
        parentControl.setAccessible(true);
        Method windowSubtype = cl.loadClass(WM + "FlymeTaskExt").getDeclaredMethod("getWindowSubtype", container);
        windowSubtype.setAccessible(true);
        task.getDeclaredMethod("getAnimationLeashParent");
        // For a mode-12 task of subtype 0, the parent surface control is returned and the original
        // method is not called at all. It falls back to the original when that control is null.
        hooks.hook(task.getName(), "getAnimationLeashParent", hook -> {
            Object candidate = hook.getThisObject();
            if (enabled() && ((Number) mode.invoke(candidate)).intValue() == 12
                    && ((Number) windowSubtype.invoke(null, candidate)).intValue() == 0) {
                Object parentSurface = parentControl.invoke(candidate);
                if (parentSurface != null) {
                    return parentSurface;
                }
            }
            return hook.proceed();
        });

        // getDeclaredMethods lists every overload, so each createAnimationLeash and startAnimation
        // variant is handed to stabilize.
        for (Method animator : cl.loadClass(WM + "SurfaceAnimator").getDeclaredMethods()) {
            if (animator.getName().equals("createAnimationLeash")
                    || animator.getName().equals("startAnimation")) {
                stabilize.accept(animator);
            }
        }

        // These getters were found with getMethod, so they are public. They are still made
        // accessible because the declaring classes may not be.
        for (Method method : new Method[] {
                childCount, childAt, asTask, parent, rootTask, mode, home, activityCount
        }) {
            method.setAccessible(true);
        }
        String[] windowControllers = {
                "FlymeWindowControllerBase", "FlymeMiniWindowControllerImpl",
                "FlymeFreeFormWindowControllerImpl", "FlymeWeltWindowControllerImpl"
        };
        for (String name : windowControllers) {
            // Only checks that every controller declares needPositionTaskAtBottom before the hooks
            // at the end of install are registered on each of them.
            cl.loadClass(WM + name).getDeclaredMethod("needPositionTaskAtBottom", task, task);
        }
        moveWindow = base.getDeclaredMethod("moveTasksToOtherWindowInner", task, int.class, int.class,
                boolean.class, boolean.class);
        moveWindow.setAccessible(true);
        Method moveBase = base.getDeclaredMethod("moveUnderWindowTaskToBack", task);
        Method moveMini = mini.getDeclaredMethod("moveUnderTaskToBack", task);
        mini.getDeclaredMethod("positionWindowTaskAtBottom", task, boolean.class);
        Method shouldToBack = mini.getDeclaredMethod("shouldToBack", task, task);
        Method freeForm = cl.loadClass(WM + "FlymeFreeFormWindowControllerImpl")
                .getDeclaredMethod("onTaskMoveToFront", String.class, task);
        Method replacementLifecycle = mini.getDeclaredMethod("postSwitchTasksByNewFrontTask",
                task, task, int.class, boolean.class, int.class, boolean.class);
        Class<?> factory = cl.loadClass(WM + "FlymeFeatureFactory");
        stabilize.accept(factory.getDeclaredMethod("getAnimationLeashParent", task));
        stabilize.accept(cl.loadClass(WM + "FlymeFreeFormWindowControllerImpl")
                .getDeclaredMethod("getAnimationLeashParent", task));
        Method featureWillInvisible = factory.getDeclaredMethod("isWindowContainerWillInvisible",
                container, container);
        Class<?> resultOne = cl.loadClass("flyme.hook.Inject$ResultOne");
        Field resultValue = resultOne.getField("arg1");
        Class<?> injected = cl.loadClass(WM + "FlymeWindowManagerInjectImpl");
        Method injectedWillInvisible = injected.getDeclaredMethod("isWindowContainerWillInvisible",
                resultOne, container, container);
        Method pausing = mini.getDeclaredMethod("onTaskStartPausing", task, activity);

        // When the pair is retained, false is returned without calling the original. Otherwise the
        // original decides.
        hooks.hook(factory.getName(), "isWindowContainerWillInvisible", hook -> {
            if (enabled() && retainedPair(hook.getArg(0), hook.getArg(1))) {
                return false;
            }
            return hook.proceed();
        }, container, container);
        // This variant reports through the ResultOne argument's arg1 field rather than its return
        // value. The original always runs first, and arg1 is then overwritten with false for a
        // retained pair.
        hooks.hook(injected.getName(), "isWindowContainerWillInvisible", hook -> {
            Object result = hook.proceed();
            if (enabled() && retainedPair(hook.getArg(1), hook.getArg(2))) {
                resultValue.set(hook.getArg(0), false);
            }
            return result;
        }, resultOne, container, container);

        // Vetoes sending the candidate back only when all of these hold: the original said true,
        // both tasks are floating, the replacement is not deferred, the replacement has at least
        // one non-finishing activity, and keep finds the candidate within the limit. Any other
        // case returns the original answer.
        hooks.hook(mini.getName(), "shouldToBack", hook -> {
            Object result = hook.proceed();
            Object candidate = hook.getArg(0);
            Object replacement = hook.getArg(1);
            if (!Boolean.TRUE.equals(result) || !enabled() || !isFloating(candidate)
                    || !isFloating(replacement) || Boolean.TRUE.equals(deferBack.invoke(null, replacement))
                    || ((Number) activityCount.invoke(replacement)).intValue() <= 0
                    || !keep(hook.getThisObject(), candidate, replacement)) {
                return result;
            }
            return false;
        }, task, task);

        String[] collapseControllers = { "FlymeMiniWindowControllerImpl", "FlymeFreeFormWindowControllerImpl" };
        for (String controller : collapseControllers) {
            // The second argument is the task moved to the front; the collapse runs after the
            // original has finished.
            hooks.hook(WM + controller, "onTaskMoveToFront", hook -> {
                Object result = hook.proceed();
                collapseOtherExpanded(hook.getThisObject(), hook.getArg(1));
                return result;
            }, String.class, task);
        }
        Method modeChanged = mini.getDeclaredMethod("updateWindowModeInfo",
                task, int.class, boolean.class, boolean.class);
        hooks.hook(mini.getName(), modeChanged.getName(), hook -> {
            Object result = hook.proceed();
            // The collapse runs only when the third argument is true; the original result is
            // returned either way.
            if (Boolean.TRUE.equals(hook.getArg(2))) {
                collapseOtherExpanded(hook.getThisObject(), hook.getArg(0));
            }
            return result;
        }, task, int.class, boolean.class, boolean.class);

        String[][] enterLifecycles = {
                { mini.getName(), "enterMiniWindowWithoutWindowMode" },
                { WM + "FlymeFreeFormWindowControllerImpl", "enterFreeWindowWithoutWindowModeChange" }
        };
        for (String[] entry : enterLifecycles) {
            Class<?> owner = cl.loadClass(entry[0]);
            Method lifecycle = owner.getDeclaredMethod(entry[1], task, boolean.class);
            hooks.hook(entry[0], entry[1], hook -> {
                Object result = hook.proceed();
                // The collapse runs only when entering the window mode succeeded, judged by the
                // original returning true.
                if (Boolean.TRUE.equals(result)) {
                    collapseOtherExpanded(hook.getThisObject(), hook.getArg(0));
                }
                return result;
            }, task, boolean.class);
            stabilize.accept(lifecycle);
        }
        stabilize.accept(modeChanged);
        stabilize.accept(mini.getDeclaredMethod("onTaskMoveToFront", String.class, task));

        for (String controller : windowControllers) {
            // Acts only inside a Trim whose destination is floating, for the same controller, and
            // when the first argument is that Trim's incoming task. Comparing the incoming task
            // against itself yields false. A non-home floating rival goes to the bottom exactly
            // when keep says it no longer fits; other rivals keep the original answer.
            hooks.hook(WM + controller, "needPositionTaskAtBottom", hook -> {
                Object result = hook.proceed();
                Trim trim = trimming.get();
                if (trim != null && trim.floatingDestination && trim.controller() == hook.getThisObject()
                        && trim.incoming() == hook.getArg(0) && enabled()) {
                    Object rival = hook.getArg(1);
                    if (rival == trim.incoming()) {
                        return false;
                    }
                    if (isFloating(rival) && !Boolean.TRUE.equals(home.invoke(rival))) {
                        return !keep(trim.controller(), trim.incoming(), rival);
                    }
                }
                return result;
            }, task, task);
        }

        // Always opens a fresh Trim with privatePath false. The destination counts as floating
        // from the target mode in the second argument. The previous context is restored in
        // finally, so an outer call regains its own Trim even when this one throws.
        hooks.hook(base.getName(), "moveTasksToOtherWindowInner", hook -> {
            Trim previous = trimming.get();
            trimming.set(new Trim(hook.getThisObject(), hook.getArg(0), false,
                    floatingMode(((Number) hook.getArg(1)).intValue())));
            try {
                return hook.proceed();
            } finally {
                if (previous == null) {
                    trimming.remove();
                } else {
                    trimming.set(previous);
                }
            }
        }, task, int.class, int.class, boolean.class, boolean.class);
        hooks.hook(base.getName(), "moveUnderWindowTaskToBack", hook -> {
            Trim previous = trimming.get();
            // Opens a context only when none is active, so when this runs nested inside
            // moveTasksToOtherWindowInner, the outer Trim and its destination still apply. The
            // destination counts as floating from the candidate's current mode.
            if (previous == null) {
                Object candidate = hook.getArg(0);
                trimming.set(new Trim(hook.getThisObject(), candidate, false,
                        candidate != null && floatingMode(((Number) mode.invoke(candidate)).intValue())));
            }
            try {
                return hook.proceed();
            } finally {
                if (previous == null) {
                    trimming.remove();
                } else {
                    trimming.set(previous);
                }
            }
        }, task);
        hooks.hook(mini.getName(), "moveUnderTaskToBack", hook -> {
            Trim previous = trimming.get();
            // Marks the private path with a floating destination. Only this path lets the
            // positionWindowTaskAtBottom hook skip the original.
            trimming.set(new Trim(hook.getThisObject(), hook.getArg(0), true, true));
            try {
                return hook.proceed();
            } finally {
                if (previous == null) {
                    trimming.remove();
                } else {
                    trimming.set(previous);
                }
            }
        }, task);
        hooks.hook(mini.getName(), "positionWindowTaskAtBottom", hook -> {
            Trim trim = trimming.get();
            // Skips the original and returns false only inside moveUnderTaskToBack of the same
            // controller, and only when the task passed in still fits the limit beside the
            // incoming task.
            if (trim != null && trim.privatePath && trim.controller() == hook.getThisObject() && enabled()
                    && keep(trim.controller(), trim.incoming(), hook.getArg(0))) {
                return false;
            }
            return hook.proceed();
        }, task, boolean.class);

        stabilize.accept(moveWindow);
        stabilize.accept(moveBase);
        stabilize.accept(moveMini);
        stabilize.accept(shouldToBack);
        stabilize.accept(freeForm);
        stabilize.accept(replacementLifecycle);
        stabilize.accept(featureWillInvisible);
        stabilize.accept(injectedWillInvisible);
        stabilize.accept(pausing);
        stabilize.accept(cl.loadClass(WM + "TaskFragment").getDeclaredMethod("getVisibility", activity));
        for (Method freeFormHook : cl.loadClass(WM + "FlymeFreeFormWindowControllerImpl").getDeclaredMethods()) {
            if (freeFormHook.getName().equals("onTaskStartPausing")) {
                stabilize.accept(freeFormHook);
            }
        }
        stabilize.accept(mini.getDeclaredMethod("enterMiniWindowWithoutWindowMode", task, boolean.class));
        stabilize.accept(mini.getDeclaredMethod("moveWindowTaskToBackIfNeed"));
        stabilize.accept(cl.loadClass(WM + "FlymeWeltWindowControllerImpl")
                .getDeclaredMethod("moveWindowTaskToBackIfNeed"));

        installPlacement(cl, hooks, stabilize);
        log.accept("Flyme small-window limit hooks registered: concurrent pin visibility, expanded-window handoff "
                + "and automatic eviction paths covered", null);
    }

    private void installPlacement(ClassLoader cl, SignalHooks.Installer hooks, Consumer<Method> stabilize)
            throws ReflectiveOperationException {
        Class<?> task = cl.loadClass(WM + "Task");
        Class<?> pinController = cl.loadClass(WM + "FlymePinWindowControllerImpl");
        Class<?> pinInfo = cl.loadClass(WM + "FlymePinWindowInfo");
        Class<?> windowInfo = cl.loadClass(WM + "FlymeWindowInfo");
        Method windowInfoOf = cl.loadClass(WM + "FlymeTaskExt").getDeclaredMethod("getWindowInfo", task);
        windowInfoOf.setAccessible(true);
        Method visibleBound = windowInfo.getMethod("getVisibleBound");
        visibleBound.setAccessible(true);
        Method dragBound = pinInfo.getDeclaredMethod("getDragBound");
        dragBound.setAccessible(true);
        Method updatePosition = pinInfo.getDeclaredMethod("updatePosition", int.class, int.class, boolean.class);
        updatePosition.setAccessible(true);
        Method hidden = cl.loadClass(WM + "FlymeFloatWindowInfo").getDeclaredMethod("isHidden");
        hidden.setAccessible(true);
        Method displayContent = task.getMethod("getDisplayContent");
        displayContent.setAccessible(true);
        Method metrics = cl.loadClass(WM + "DisplayContent").getMethod("getDisplayMetrics");
        metrics.setAccessible(true);
        // Holds the task whose pin-mode update is in progress on this thread, so createWindowInfo
        // can tell which newly created info belongs to it.
        ThreadLocal<Object> pending = new ThreadLocal<>();

        hooks.hook(pinController.getName(), "updateWindowModeInfo", hook -> {
            Object previous = pending.get();
            // The task is recorded only when the third argument is true and the requested mode in
            // the second argument is not 12. The previous value is restored afterwards, so nested
            // updates do not leak into each other.
            if (enabled() && Boolean.TRUE.equals(hook.getArg(2))
                    && (int) hook.getArg(1) != 12) {
                pending.set(hook.getArg(0));
            }
            try {
                return hook.proceed();
            } finally {
                if (previous == null) {
                    pending.remove();
                } else {
                    pending.set(previous);
                }
            }
        }, task, int.class, boolean.class, boolean.class);
        hooks.hook(pinController.getName(), "createWindowInfo", hook -> {
            Object result = hook.proceed();
            Object candidate = hook.getArg(0);
            // Only the pending task's pin info is adjusted; every other call returns the original
            // info untouched.
            if (!enabled() || pending.get() != candidate || !pinInfo.isInstance(result)) {
                return result;
            }
            try {
                Rect visible = (Rect) visibleBound.invoke(result);
                Rect drag = (Rect) dragBound.invoke(result);
                Object area = displayArea.get(hook.getThisObject());
                // Scans children from the highest index down. The first other visible mode-12 pin
                // window whose visible bound intersects the new drag bound decides the placement,
                // and the method returns right after moving once.
                for (int i = ((Number) childCount.invoke(area)).intValue() - 1; i >= 0; i--) {
                    Object other = asTask.invoke(childAt.invoke(area, i));
                    if (other == null || other == candidate
                            || ((Number) mode.invoke(other)).intValue() != 12) {
                        continue;
                    }
                    Object otherInfo = windowInfoOf.invoke(null, other);
                    if (!pinInfo.isInstance(otherInfo) || Boolean.TRUE.equals(hidden.invoke(otherInfo))) {
                        continue;
                    }
                    Rect otherBound = (Rect) visibleBound.invoke(otherInfo);
                    if (Rect.intersects(otherBound, drag)) {
                        Object contentDisplay = displayContent.invoke(candidate);
                        float density = ((DisplayMetrics) metrics.invoke(contentDisplay)).density;
                        // Aligns with the other window's left edge, but never so far right that
                        // the window leaves the drag bound, nor left of it. Example: drag spans 0
                        // to 1000, width 400, other.left 700; min(600, 700) is 600 and max(0, 600)
                        // is 600.
                        int left = Math.max(drag.left, Math.min(drag.right - visible.width(), otherBound.left));
                        // The gap is 8 density-independent pixels in device pixels; for example,
                        // density 2.75 gives round(22.0), which is 22.
                        int top = nextPinTop(otherBound.bottom, visible.height(), drag.top, drag.bottom,
                                Math.round(density * 8f));
                        updatePosition.invoke(result, left, top, true);
                        return result;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                reportCountingError(e);
            }
            return result;
        }, task, int.class, int.class, int.class);
        stabilize.accept(pinController.getDeclaredMethod("updateWindowModeInfo",
                task, int.class, boolean.class, boolean.class));
    }

    /**
     * Places the window below the occupied bottom plus the gap, but never above dragTop. If it
     * would then overflow dragBottom, it falls back to dragTop; the long sum avoids int overflow.
     * Example: bottom 500, height 300, drag 100 to 1000, gap 22 gives 522, since 822 ≤ 1000. With
     * height 600, 1122 exceeds 1000, so the result is 100.
     */
    static int nextPinTop(int occupiedBottom, int height, int dragTop, int dragBottom, int gap) {
        int top = Math.max(dragTop, occupiedBottom + gap);
        return (long) top + height <= dragBottom ? top : dragTop;
    }

    private void collapseOtherExpanded(Object base, Object incoming) {
        // Returns early when an outer collapse is already running on this thread, so moves made
        // below cannot trigger another collapse.
        if (!enabled() || Boolean.TRUE.equals(collapsing.get()) || incoming == null) {
            return;
        }
        try {
            Object expanded = rootTask.invoke(incoming);
            if (expanded == null || !expandedMode(((Number) mode.invoke(expanded)).intValue())) {
                return;
            }
            Object area = displayArea.get(base);
            // Only an expanded root task that is a direct child of this controller's display area
            // is handled.
            if (parent.invoke(expanded) != area) {
                return;
            }
            List<Object> collapsed = new ArrayList<>();
            // Candidates are collected before any change, because moving or removing tasks alters
            // the child indices this loop walks. Only other non-deferred tasks with at least one
            // non-finishing activity qualify: expanded-mode ones, plus floating more-apps windows.
            for (int i = ((Number) childCount.invoke(area)).intValue() - 1; i >= 0; i--) {
                Object candidate = asTask.invoke(childAt.invoke(area, i));
                if (candidate != null && candidate != expanded
                        && (expandedMode(((Number) mode.invoke(candidate)).intValue())
                        || isFloating(candidate) && isMoreApps(candidate))
                        && !Boolean.TRUE.equals(deferBack.invoke(null, candidate))
                        && ((Number) activityCount.invoke(candidate)).intValue() > 0) {
                    collapsed.add(candidate);
                }
            }
            collapsing.set(true);
            try {
                for (Object candidate : collapsed) {
                    // More-apps windows are removed through their supervisor. Other candidates are
                    // moved to mode 12 through moveTasksToOtherWindowInner, which opens its own
                    // Trim.
                    if (isMoreApps(candidate)) {
                        removeTask.invoke(taskSupervisor.get(candidate), candidate, false, true,
                                "flyme-mod-more-apps-selected");
                    } else {
                        moveWindow.invoke(base, candidate, 12, 0, true, true);
                    }
                }
                // Requests the highest child position for the expanded task once all others are
                // collapsed. The collapsing flag is cleared in finally, even when a move throws.
                position.invoke(area, Integer.MAX_VALUE, expanded, false);
            } finally {
                collapsing.remove();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            reportCountingError(e);
        }
    }

    private boolean isMoreApps(Object candidate)
            throws ReflectiveOperationException {
        // A task without a root activity never counts as more-apps. The component and the
        // launching package are read from the activity's fields.
        Object activity = rootActivity.invoke(candidate);
        if (activity == null) {
            return false;
        }
        ComponentName component = (ComponentName) activityComponent.get(activity);
        return component != null && isMoreAppsComponent(component.getPackageName(), component.getClassName(),
                (String) launchedFromPackage.get(activity));
    }

    // Matches Flyme's more-apps window, or the slide-launch settings when started by the system tools package.
    static boolean isMoreAppsComponent(String packageName, String className, String launchedFromPackage) {
        return "com.flyme.systemuitools".equals(packageName)
                && ("com.flyme.systemuitools.windowmode.views.MoreAppWindow".equals(className)
                || "com.flyme.systemuitools".equals(launchedFromPackage)
                && "com.flyme.systemuitools.windowmode.views.SlideLaunchAppSettings".equals(className));
    }

    private boolean enabled() {
        // Read on every call, so changing the preference takes effect without reinstalling hooks.
        // It defaults to off.
        return preferences.getBoolean("small_window_limit_enabled", false);
    }

    private boolean isFloating(Object candidate) throws ReflectiveOperationException {
        return candidate != null && floatingMode(((Number) mode.invoke(candidate)).intValue());
    }

    /**
     * A failed lookup is logged once and counts as not kept, so the outgoing task is treated as
     * over the limit.
     */
    private boolean keep(Object base, Object incoming, Object outgoing) {
        try {
            return keepInArea(displayArea.get(base), incoming, outgoing);
        } catch (ReflectiveOperationException | RuntimeException e) {
            reportCountingError(e);
            return false;
        }
    }

    /**
     * Maps both containers to their root tasks. It then asks whether the left task, as the
     * outgoing one, still fits when the right task arrives. Both must be distinct floating tasks
     * in the same parent area, and the left must not be deferred.
     */
    private boolean retainedPair(Object leftContainer, Object rightContainer) {
        if (leftContainer == null || rightContainer == null) {
            return false;
        }
        try {
            Object left = asTask.invoke(leftContainer);
            Object right = asTask.invoke(rightContainer);
            if (left == null || right == null) {
                return false;
            }
            left = rootTask.invoke(left);
            right = rootTask.invoke(right);
            if (left == right || !isFloating(left) || !isFloating(right)
                    || Boolean.TRUE.equals(deferBack.invoke(null, left))) {
                return false;
            }
            Object area = parent.invoke(left);
            return area != null && area == parent.invoke(right)
                    && keepInArea(area, right, left);
        } catch (ReflectiveOperationException | RuntimeException e) {
            reportCountingError(e);
            return false;
        }
    }

    private void reportCountingError(Throwable error) {
        if (!errorLogged) {
            errorLogged = true;
            log.accept("Cannot count Flyme window-mode tasks", error);
        }
    }

    private boolean keepInArea(Object area, Object incoming, Object outgoing)
            throws ReflectiveOperationException {
        // Builds the list from the highest child index down, which retain walks as front to back.
        // The limit defaults to 3 and is clamped to 1 through 6, so a stored 0 becomes 1 and 9
        // becomes 6. The lambdas wrap checked reflection errors in IllegalStateException, which
        // keep and retainedPair catch as runtime failures.
        int count = ((Number) childCount.invoke(area)).intValue();
        List<Object> ordered = new ArrayList<>(count);
        for (int i = count - 1; i >= 0; i--) {
            Object task = asTask.invoke(childAt.invoke(area, i));
            if (task != null) {
                ordered.add(task);
            }
        }
        return retain(ordered, incoming, outgoing,
                Math.max(1, Math.min(6, preferences.getInt("small_window_limit", 3))),
                value -> {
                    try {
                        return ((Number) mode.invoke(value)).intValue();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                },
                value -> {
                    try {
                        return (boolean) home.invoke(value);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
    }

    /**
     * The count starts at 1 for the incoming window. The walk stops at the first home task, so an
     * outgoing task behind it, or one never found, is not kept. The incoming task and non-floating
     * tasks are skipped. Example with limit 3 and front [A, incoming, B, C], all floating: A makes
     * 2, B makes 3, C makes 4, so C is dropped and B is kept.
     */
    static boolean retain(List<Object> front, Object incoming, Object outgoing, int limit,
                          ToIntFunction<Object> windowingMode,
                          Predicate<Object> home) {
        // A task compared with itself is always kept.
        if (outgoing == incoming) {
            return true;
        }
        int count = 1;
        for (Object task : front) {
            if (home.test(task)) {
                break;
            }
            if (task == incoming || !floatingMode(windowingMode.applyAsInt(task))) {
                continue;
            }
            count++;
            if (task == outgoing) {
                return count <= limit;
            }
        }
        return false;
    }

    // Flyme-specific windowing modes of expanded windows.
    static boolean expandedMode(int mode) {
        return mode == 11 || mode == 1035;
    }

    // Flyme-specific windowing modes of all floating windows.
    static boolean floatingMode(int mode) {
        return mode == 11 || mode == 12
                || mode == 1035 || mode == 268;
    }

    /**
     * Carries the controller that opened the context, its incoming task, privatePath (true only
     * under moveUnderTaskToBack) and whether that task's destination is a floating mode.
     */
    private record Trim(Object controller, Object incoming, boolean privatePath, boolean floatingDestination) {}
}
