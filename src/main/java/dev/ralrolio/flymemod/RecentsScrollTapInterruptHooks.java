/*
 * Hooks the launcher's paged recents view so that a touch-down arriving while the list is still
 * flinging, settling onto a page or showing an edge glow stops that motion instead of starting a
 * drag. The touch-down hook halts the scroller, skips the original drag check and records the
 * gesture's down time per view. A second hook runs after RecentsView.onTouchEvent. When the same
 * gesture's ACTION_DOWN arrives, it clears touchDownToStartHome, and it drops the record on UP or
 * CANCEL. The constructor resolves every reflective member first, and install then wires the
 * hooks.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class RecentsScrollTapInterruptHooks {

    private static final String PAGED_VIEW = "com.android.launcher3.PagedView";
    private static final String RECENTS_VIEW = "com.android.quickstep.views.RecentsView";

    /**
     * Weak keys let discarded recents views be collected. An entry lives from the intercepted
     * touch-down until that view's onTouchEvent sees UP or CANCEL, so a gesture that never reaches
     * onTouchEvent leaves its entry until a later one.
     */
    private final Map<View, Long> interruptedDownTimes = new WeakHashMap<>();

    /**
     * Receives the view's context on every recents touch-down, before enabled is read.
     */
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> pagedViewClass;
    private final Class<?> recentsViewClass;
    private final Field isBeingDragged;
    private final Field edgeGlowLeft;
    private final Field edgeGlowRight;
    private final Field needCheckSnap;
    private final Field touchDownToStartHome;
    private final Method isScrollerFinished;
    private final Method isPageInTransition;
    private final Method abortScrollerAnimation;

    private Method edgeFinishedMethod;
    private Class<?> edgeGlowClass;

    /**
     * Required classes, fields and methods throw here, while the optional fields become null and
     * their steps are skipped later.
     */
    RecentsScrollTapInterruptHooks(
            ClassLoader classLoader,
            Consumer<Context> settings,
            BooleanSupplier enabled,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        pagedViewClass = classLoader.loadClass(PAGED_VIEW);
        recentsViewClass = classLoader.loadClass(RECENTS_VIEW);

        isBeingDragged = field(pagedViewClass, "mIsBeingDragged");
        edgeGlowLeft = optionalField(pagedViewClass, "mEdgeGlowLeft");
        edgeGlowRight = optionalField(pagedViewClass, "mEdgeGlowRight");
        needCheckSnap = optionalField(recentsViewClass, "mNeedCheckSnapToDestination");
        touchDownToStartHome = optionalField(recentsViewClass, "mTouchDownToStartHome");
        isScrollerFinished = method(pagedViewClass, "isScrollerFinished");
        isPageInTransition = method(pagedViewClass, "isPageInTransition");
        abortScrollerAnimation = method(pagedViewClass, "abortScrollerAnimation", boolean.class);
        // These lookups are discarded and only make construction fail when a hooked method is
        // absent.
        method(pagedViewClass, "updateIsBeingDraggedOnTouchDown", MotionEvent.class);
        method(recentsViewClass, "onTouchEvent", MotionEvent.class);
    }

    void install(SignalHooks.Installer signalHooks, Consumer<Method> deoptimizer) throws ReflectiveOperationException {
        signalHooks.hook(
                PAGED_VIEW,
                "updateIsBeingDraggedOnTouchDown",
                chain -> {
                    View pagedView = (View) chain.getThisObject();
                    // Other PagedView subclasses keep their original behaviour untouched.
                    if (!recentsViewClass.isInstance(pagedView)) {
                        return chain.proceed();
                    }

                    settings.accept(pagedView.getContext());
                    if (!enabled.getAsBoolean()) {
                        return chain.proceed();
                    }

                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    try {
                        boolean scrolling = !((Boolean) isScrollerFinished.invoke(pagedView));
                        boolean transitioning = (Boolean) isPageInTransition.invoke(pagedView);
                        boolean edgeActive = isEdgeActive(pagedView);
                        // With nothing in motion the tap is an ordinary touch-down, so the
                        // original logic runs.
                        if (!scrolling && !transitioning && !edgeActive) {
                            return chain.proceed();
                        }

                        // Returning null afterwards skips the original method, so this down event
                        // never marks the view as dragging.
                        isBeingDragged.setBoolean(pagedView, false);
                        abortScrollerAnimation.invoke(pagedView, true);
                        if (needCheckSnap != null) {
                            needCheckSnap.setBoolean(pagedView, true);
                        }
                        if (event != null) {
                            // The down time stays the same for every event of one gesture, which
                            // lets the onTouchEvent hook recognise it.
                            interruptedDownTimes.put(pagedView, event.getDownTime());
                        }
                        return null;
                    } catch (ReflectiveOperationException | RuntimeException exception) {
                        log.accept("Cannot interrupt recents scroll on tap", exception);
                        return chain.proceed();
                    }
                },
                MotionEvent.class);

        signalHooks.hook(
                RECENTS_VIEW,
                "onTouchEvent",
                chain -> {
                    // The original handler runs first, so a touchDownToStartHome value it sets can
                    // be overridden below.
                    Object result = chain.proceed();
                    if (!enabled.getAsBoolean() || interruptedDownTimes.isEmpty()) {
                        return result;
                    }
                    View recentsView = (View) chain.getThisObject();
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    if (event == null) {
                        return result;
                    }
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        Long interruptedDownTime = interruptedDownTimes.get(recentsView);
                        // Example: a fling stopped by a touch-down with downTime 5000 stores 5000,
                        // and the ACTION_DOWN with downTime 5000 then clears the flag, while a
                        // later gesture with a new down time is left alone.
                        if (interruptedDownTime != null
                                && interruptedDownTime == event.getDownTime()
                                && touchDownToStartHome != null) {
                            touchDownToStartHome.setBoolean(recentsView, false);
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        interruptedDownTimes.remove(recentsView);
                    }
                    return result;
                },
                MotionEvent.class);

        // The PagedView methods are required and throw if absent. The RecentsView override is
        // optional and is skipped when missing.
        deoptimizer.accept(method(pagedViewClass, "onInterceptTouchEvent", MotionEvent.class));
        deoptimizer.accept(method(pagedViewClass, "onTouchEvent", MotionEvent.class));
        try {
            deoptimizer.accept(method(recentsViewClass, "onInterceptTouchEvent", MotionEvent.class));
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * A glow counts as active when either side is not finished. A missing field or a null glow
     * counts as inactive.
     */
    private boolean isEdgeActive(View pagedView) throws ReflectiveOperationException {
        return isGlowActive(edgeGlowLeft == null ? null : edgeGlowLeft.get(pagedView))
                || isGlowActive(edgeGlowRight == null ? null : edgeGlowRight.get(pagedView));
    }

    private boolean isGlowActive(Object edgeGlow) throws ReflectiveOperationException {
        if (edgeGlow == null) {
            return false;
        }
        Class<?> type = edgeGlow.getClass();
        // The lookup is cached per runtime class and redone only when a glow of a different class
        // shows up.
        if (edgeFinishedMethod == null || edgeGlowClass != type) {
            edgeFinishedMethod = type.getMethod("isFinished");
            edgeGlowClass = type;
        }
        return !((Boolean) edgeFinishedMethod.invoke(edgeGlow));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns null rather than throwing, so callers must check before use.
     */
    private static Field optionalField(Class<?> type, String name) {
        try {
            return field(type, name);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private static Method method(
            Class<?> type,
            String name,
            Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

}
