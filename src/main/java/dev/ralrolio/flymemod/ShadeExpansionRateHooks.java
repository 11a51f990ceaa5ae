/*
 * Slows the collapse of two shade controllers, the control center and the notification panel, by
 * intercepting every setExpandedHeightInternal call. While a drag, fling or height animation is
 * active, downward requests are replaced with a rate-limited height from a per-controller
 * RateLimitedSmoother, and upward requests pass through and realign it. Later smoothed heights are
 * written back through dispatch, which marks the thread so the hooked setter lets them through.
 * Hooks on collapse, abort, tracking, fling and fling-end methods keep each smoother aligned with
 * the real height. The constructor resolves every reflective member, and install must run
 * afterwards to register the hooks.
 */
package dev.ralrolio.flymemod;

import android.animation.Animator;
import android.content.Context;
import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ShadeExpansionRateHooks {
    private static final String CENTER = "com.flyme.systemui.controlcenter.phone.CenterController";
    private static final String PANEL = "com.android.systemui.shade.NotificationPanelViewController";
    /**
     * Multiplied by the max height in computeRatePx to give the normal rate in px per second; a
     * 2000 px range allows 4800 px per second.
     */
    private static final float FULL_HEIGHT_RATE_PER_SEC = 2.4f;
    /**
     * The NATIVE fractions set the band that triggers a critical-entry snap. The slightly smaller
     * fractions set the height snapped to and the point below which the slow rate applies, so a
     * snap lands just under the band.
     */
    private static final float CENTER_NATIVE_CRITICAL_FRACTION = 0.1f;
    private static final float CENTER_CRITICAL_FRACTION = 0.0995f;
    private static final float PANEL_NATIVE_CRITICAL_FRACTION = 0.07f;
    private static final float PANEL_CRITICAL_FRACTION = 0.0695f;
    /**
     * Converted to px with the display density in computeRatePx; it caps the rate once the
     * smoother is at or below the critical height.
     */
    private static final float CRITICAL_RATE_DP_PER_SEC = 240f;
    /**
     * Slack above the NATIVE critical height, so a request landing a pixel or two above it still
     * counts as entering the critical band.
     */
    private static final float CRITICAL_ENTRY_TOLERANCE_PX = 2f;
    /**
     * Keyed weakly by controller instance, so a discarded controller drops its smoother; both maps
     * are read and written from the hook callbacks without locking.
     */
    private final Map<Object, RateLimitedSmoother> centerSmoothers = new WeakHashMap<>();
    private final Map<Object, RateLimitedSmoother> panelSmoothers = new WeakHashMap<>();
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    /**
     * Set while dispatch writes a smoothed height, so the setter hook forwards it instead of
     * smoothing it a second time.
     */
    private final ThreadLocal<Boolean> dispatching = new ThreadLocal<>();
    /**
     * Set during collapse and abort methods; any setter call inside them snaps the smoother and
     * passes through.
     */
    private final ThreadLocal<Boolean> snapping = new ThreadLocal<>();
    /**
     * Set for the length of a fling call, so height writes inside it count as interactive even
     * when no flag or animator is set.
     */
    private final ThreadLocal<Boolean> inFling = new ThreadLocal<>();

    /**
     * Required members come from field and method and make the constructor throw when absent;
     * optional ones are null when absent, and every use checks for null first.
     */
    private final Field centerView;
    private final Field centerTracking;
    private final Field centerFlinging;
    private final Field centerHeightAnim;
    private final Field centerExpandAnim;
    private final Field centerExpandedHeight;
    private final Method centerMaxHeight;
    private final Method centerSetHeight;
    private final Field panelView;
    private final Field panelBarState;
    private final Field panelFilter;
    private final Field panelHeadsUpPinned;
    private final Field panelFlinging;
    private final Field panelHeightAnim;
    private final Field panelMzHeightAnim;
    private final Field panelInteractor;
    private final Field panelExpandedHeight;
    private final Method panelTracking;
    private final Method panelMaxDistance;
    private final Method panelMaxHeight;
    private final Method panelSetHeight;
    private final Method expandToQsEnabled;
    private final Method flowValue;

    /**
     * Loads both controller classes through the given loader and resolves every member once; a
     * missing required member aborts construction with a ReflectiveOperationException, so no
     * instance exists with a partial set.
     */
    ShadeExpansionRateHooks(ClassLoader loader, Consumer<Context> settings, BooleanSupplier enabled,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        Class<?> center = loader.loadClass(CENTER);
        centerView = field(center, "mControlCenterPanelView");
        centerTracking = field(center, "mTracking");
        centerFlinging = optionalField(center, "mIsFlinging");
        centerHeightAnim = optionalField(center, "mHeightAnimator");
        centerExpandAnim = optionalField(center, "mExpandFlingAnim");
        centerExpandedHeight = optionalField(center, "mExpandedHeight");
        centerMaxHeight = method(center, "getMaxPanelHeight");
        centerSetHeight = method(center, "setExpandedHeightInternal", float.class);
        Class<?> panel = loader.loadClass(PANEL);
        panelView = field(panel, "mView");
        panelBarState = field(panel, "mBarState");
        panelFilter = optionalField(panel, "mShowingFilterPanel");
        panelHeadsUpPinned = optionalField(panel, "mHeadsUpPinnedMode");
        panelFlinging = optionalField(panel, "mIsFlinging");
        panelHeightAnim = optionalField(panel, "mHeightAnimator");
        panelMzHeightAnim = optionalField(panel, "mMzHeightAnimator");
        panelInteractor = field(panel, "mShadeInteractor");
        panelExpandedHeight = optionalField(panel, "mExpandedHeight");
        panelTracking = method(panel, "isTracking");
        panelMaxDistance = method(panel, "getMaxPanelTransitionDistance");
        panelMaxHeight = optionalMethod(panel, "getMaxPanelHeight");
        panelSetHeight = method(panel, "setExpandedHeightInternal", float.class);
        // The object returned by isExpandToQsEnabled is read through StateFlow.getValue in
        // isEligibleMergedShade.
        expandToQsEnabled = loader.loadClass("com.android.systemui.shade.domain.interactor.ShadeInteractor")
                .getMethod("isExpandToQsEnabled");
        flowValue = loader.loadClass("kotlinx.coroutines.flow.StateFlow").getMethod("getValue");
    }

    /**
     * Registers hooks only for methods the loaded class declares, since each optionalMethod lookup
     * returns null for an absent signature; the two setter hooks are registered unconditionally
     * and deoptimizeCallers runs last.
     */
    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        // Taken from the setter's declaring class, so the deoptimized classes come from the same
        // loader as the hooked ones.
        ClassLoader loader = centerSetHeight.getDeclaringClass().getClassLoader();
        // Collapse and abort methods cancel pending smoothing and run with snapping set, so their
        // own height writes skip the rate limit.
        for (String name : new String[]{"instantCollapse", "abortAnimations"}) {
            if (optionalMethod(centerSetHeight.getDeclaringClass(), name) != null) {
                installer.hook(CENTER, name, chain -> runSnapping(centerSmoothers, centerView, chain));
            }
        }
        // Before an animator is cancelled or a drag starts, the smoother is moved to the height
        // the controller actually holds, so the next request is compared against real state.
        for (String name : new String[]{"cancelHeightAnimator", "onTrackingStarted"}) {
            if (optionalMethod(centerSetHeight.getDeclaringClass(), name) != null) {
                installer.hook(CENTER, name, chain -> {
                    syncSmootherToCurrentHeight(centerSmoothers, centerView, centerExpandedHeight, chain.getThisObject());
                    return chain.proceed();
                });
            }
        }
        if (optionalMethod(centerSetHeight.getDeclaringClass(), "fling", float.class, boolean.class) != null) {
            installer.hook(CENTER, "fling", chain -> {
                // Resyncs only when argument 1 is false, and then only if the smoother sits below
                // its target.
                if (!(Boolean) chain.getArg(1)) {
                    syncIfExpanding(centerSmoothers, centerView, centerExpandedHeight, chain.getThisObject());
                }
                // The previous value is saved and restored rather than cleared, so a nested fling
                // leaves an outer flag intact; remove leaves no stale entry on the thread.
                Boolean previous = inFling.get();
                inFling.set(Boolean.TRUE);
                try {
                    return chain.proceed();
                } finally {
                    if (previous == null) {
                        inFling.remove();
                    } else {
                        inFling.set(previous);
                    }
                }
            }, float.class, boolean.class);
        }
        for (String name : new String[]{"instantCollapse", "instantCollapsePanel", "abortAnimations"}) {
            if (optionalMethod(panelSetHeight.getDeclaringClass(), name) != null) {
                installer.hook(PANEL, name, chain -> runSnapping(panelSmoothers, panelView, chain));
            }
        }
        for (String name : new String[]{"cancelHeightAnimator", "onTrackingStarted"}) {
            if (optionalMethod(panelSetHeight.getDeclaringClass(), name) != null) {
                installer.hook(PANEL, name, chain -> {
                    syncSmootherToCurrentHeight(panelSmoothers, panelView, panelExpandedHeight, chain.getThisObject());
                    return chain.proceed();
                });
            }
        }
        // The panel fling takes four arguments; the same resync rule and inFling bracketing apply.
        if (optionalMethod(panelSetHeight.getDeclaringClass(), "fling", float.class, boolean.class, float.class, boolean.class) != null) {
            installer.hook(PANEL, "fling", chain -> {
                if (!(Boolean) chain.getArg(1)) {
                    syncIfExpanding(panelSmoothers, panelView, panelExpandedHeight, chain.getThisObject());
                }
                Boolean previous = inFling.get();
                inFling.set(Boolean.TRUE);
                try {
                    return chain.proceed();
                } finally {
                    if (previous == null) {
                        inFling.remove();
                    } else {
                        inFling.set(previous);
                    }
                }
            }, float.class, boolean.class, float.class, boolean.class);
        }
        // Settle the smoother on its target before the fling-end callback runs.
        if (optionalMethod(centerSetHeight.getDeclaringClass(), "onFlingEnd") != null) {
            installer.hook(CENTER, "onFlingEnd", chain -> {
                flushSmootherBeforeFlingEnd(centerSmoothers, centerView, centerSetHeight, chain.getThisObject());
                return chain.proceed();
            });
        }
        // The panel variant skips the flush when its boolean argument is true, and the original
        // method runs either way.
        if (optionalMethod(panelSetHeight.getDeclaringClass(), "onFlingEnd", boolean.class) != null) {
            installer.hook(PANEL, "onFlingEnd", chain -> {
                if (!Boolean.TRUE.equals(chain.getArg(0))) {
                    flushSmootherBeforeFlingEnd(panelSmoothers, panelView, panelSetHeight, chain.getThisObject());
                }
                return chain.proceed();
            }, boolean.class);
        }
        // For each request this decides whether to pass it through, snap the smoother to it, or
        // replace it with a rate-limited value; every branch calls proceed, so the original setter
        // always runs, sometimes with a substituted argument.
        installer.hook(CENTER, "setExpandedHeightInternal", chain -> {
            Object center = chain.getThisObject();
            float requestedPx = ((Number) chain.getArg(0)).floatValue();
            // NaN or infinite heights are passed on untouched and never reach the smoother.
            if (!Float.isFinite(requestedPx)) {
                return chain.proceed();
            }
            if (Boolean.TRUE.equals(dispatching.get())) {
                return chain.proceed();
            }
            // Settings are refreshed from the view's context on every call, before enabled is
            // read.
            View host = (View) centerView.get(center);
            if (host != null) {
                settings.accept(host.getContext());
            }
            RateLimitedSmoother smoother = centerSmoothers.get(center);
            // When disabled, snapping or detached, the smoother is aligned to the request so a
            // later smoothed phase starts from the real height.
            if (!enabled.getAsBoolean() || Boolean.TRUE.equals(snapping.get())
                    || host == null || !host.isAttachedToWindow()) {
                if (smoother != null) {
                    smoother.snap(host, requestedPx);
                }
                return chain.proceed();
            }
            // A max height of 1 px or less leaves no range to smooth over, so the request is
            // treated as non-interactive.
            float maxHeight = ((Number) centerMaxHeight.invoke(center)).floatValue();
            // A smoother still settling keeps the phase interactive after the tracking and
            // animation flags have cleared.
            boolean interactive = maxHeight > 1f && (isCenterInteractive(center)
                    || Boolean.TRUE.equals(inFling.get())
                    || smoother != null && smoother.isSettling());
            if (!interactive) {
                if (smoother != null) {
                    smoother.snap(host, requestedPx);
                }
                return chain.proceed();
            }
            // Smoothers are created lazily on the first interactive request.
            if (smoother == null) {
                smoother = new RateLimitedSmoother(0.5f);
                centerSmoothers.put(center, smoother);
            }
            // Expanding or unchanged requests are applied at once and the smoother follows them,
            // so only downward motion is rate limited.
            if (requestedPx >= smoother.current()) {
                smoother.snap(host, requestedPx);
                return chain.proceed();
            }
            // During a fling, hold the smoothed height when the request is within a pixel of it.
            if (Boolean.TRUE.equals(inFling.get())
                    && Math.abs(requestedPx - smoother.current()) <= 1f) {
                return chain.proceed(new Object[]{smoother.current()});
            }
            // With maxHeight 2000 px, criticalPx is 199 and synchronizedCriticalPx 200. From a
            // smoothed 500 px, a request of 150 (at most 202) snaps to min(150, 199) = 150 and
            // continues through update at the slow rate; a request of 201 snaps to 199 and is
            // applied as 199 at once.
            float criticalPx = maxHeight * CENTER_CRITICAL_FRACTION;
            float synchronizedCriticalPx = maxHeight * CENTER_NATIVE_CRITICAL_FRACTION;
            if (smoother.current() > synchronizedCriticalPx + CRITICAL_ENTRY_TOLERANCE_PX
                    && requestedPx <= synchronizedCriticalPx + CRITICAL_ENTRY_TOLERANCE_PX) {
                float criticalEntryPx = Math.min(requestedPx, criticalPx);
                smoother.snap(host, criticalEntryPx);
                if (requestedPx >= criticalPx) return chain.proceed(new Object[]{criticalEntryPx});
            }
            // The rate is chosen from the smoother's position after any critical snap above.
            float ratePx = computeRatePx(host, maxHeight, smoother, requestedPx, CENTER_CRITICAL_FRACTION);
            RateLimitedSmoother currentSmoother = smoother;
            // The callback holds the controller only weakly, so pending smoothing does not keep it
            // alive; if it is gone or the feature is disabled, the smoother is cancelled.
            WeakReference<Object> centerRef = new WeakReference<>(center);
            // update returns the height to apply now; the runnable handed to it writes each later
            // smoothed height through dispatch, recomputing the rate first so crossing the
            // critical height switches to the slow rate. maxHeight is the value captured at this
            // request.
            return chain.proceed(new Object[]{currentSmoother.update(host, requestedPx, ratePx, () -> {
                Object guarded = centerRef.get();
                if (guarded == null || !enabled.getAsBoolean()) {
                    currentSmoother.cancel(host);
                    return;
                }
                currentSmoother.setMaxRate(computeRatePx(host, maxHeight, currentSmoother,
                        currentSmoother.target(), CENTER_CRITICAL_FRACTION));
                dispatch(centerSetHeight, guarded, currentSmoother.current());
            })});
        }, float.class);

        // Same flow as the center hook, but limited to the shade state accepted by
        // isEligibleMergedShade, with the range taken from getMaxPanelTransitionDistance.
        installer.hook(PANEL, "setExpandedHeightInternal", chain -> {
            Object panel = chain.getThisObject();
            float requestedPx = ((Number) chain.getArg(0)).floatValue();
            if (!Float.isFinite(requestedPx)) return chain.proceed();
            if (Boolean.TRUE.equals(dispatching.get())) return chain.proceed();
            View host = (View) panelView.get(panel);
            if (host != null) settings.accept(host.getContext());
            RateLimitedSmoother smoother = panelSmoothers.get(panel);
            boolean eligible = enabled.getAsBoolean() && !Boolean.TRUE.equals(snapping.get())
                    && host != null && host.isAttachedToWindow() && isEligibleMergedShade(panel);
            if (!eligible) {
                if (smoother != null) {
                    smoother.snap(host, requestedPx);
                }
                return chain.proceed();
            }
            float maxPanelPx = ((Number) panelMaxDistance.invoke(panel)).floatValue();
            boolean interactivePanel = maxPanelPx > 1f && (isPanelInteractive(panel)
                    || Boolean.TRUE.equals(inFling.get())
                    || smoother != null && smoother.isSettling());
            if (!interactivePanel) {
                if (smoother != null) {
                    smoother.snap(host, requestedPx);
                }
                return chain.proceed();
            }
            if (smoother == null) {
                smoother = new RateLimitedSmoother(0.5f);
                panelSmoothers.put(panel, smoother);
            }
            if (requestedPx >= smoother.current()) {
                smoother.snap(host, requestedPx);
                return chain.proceed();
            }
            if (Boolean.TRUE.equals(inFling.get())
                    && Math.abs(requestedPx - smoother.current()) <= 1f) {
                return chain.proceed(new Object[]{smoother.current()});
            }
            // fullPanelPx starts at maxPanelPx; getMaxPanelHeight, when declared and returning a
            // finite value above 1 px, replaces it.
            float fullPanelPx = maxPanelPx;
            if (panelMaxHeight != null) {
                float maxRoutePx = ((Number) panelMaxHeight.invoke(panel)).floatValue();
                if (Float.isFinite(maxRoutePx) && maxRoutePx > 1f) fullPanelPx = maxRoutePx;
            }
            // The critical height uses the smaller range and the entry band the larger: a distance
            // of 1800 and a height of 2400 give criticalPx 125.1 and synchronizedCriticalPx 168.
            float criticalPx = Math.min(maxPanelPx, fullPanelPx) * PANEL_CRITICAL_FRACTION;
            float synchronizedCriticalPx = Math.max(maxPanelPx, fullPanelPx) * PANEL_NATIVE_CRITICAL_FRACTION;
            if (smoother.current() > synchronizedCriticalPx + CRITICAL_ENTRY_TOLERANCE_PX
                    && requestedPx <= synchronizedCriticalPx + CRITICAL_ENTRY_TOLERANCE_PX) {
                float criticalEntryPx = Math.min(requestedPx, criticalPx);
                smoother.snap(host, criticalEntryPx);
                if (requestedPx >= criticalPx) return chain.proceed(new Object[]{criticalEntryPx});
            }
            // The rate still scales with maxPanelPx, not fullPanelPx.
            float ratePx = computeRatePx(host, maxPanelPx, smoother, requestedPx, PANEL_CRITICAL_FRACTION);
            RateLimitedSmoother currentSmoother = smoother;
            WeakReference<Object> panelRef = new WeakReference<>(panel);
            return chain.proceed(new Object[]{currentSmoother.update(host, requestedPx, ratePx, () -> {
                Object guarded = panelRef.get();
                if (guarded == null || !enabled.getAsBoolean()) {
                    currentSmoother.cancel(host);
                    return;
                }
                // Eligibility is rechecked on every smoothed write; if the shade stops qualifying
                // or the reflective read fails, the smoother is cancelled and no height is
                // written.
                try {
                    if (!isEligibleMergedShade(guarded)) {
                        currentSmoother.cancel(host);
                        return;
                    }
                } catch (ReflectiveOperationException e) {
                    currentSmoother.cancel(host);
                    return;
                }
                currentSmoother.setMaxRate(computeRatePx(host, maxPanelPx, currentSmoother,
                        currentSmoother.target(), PANEL_CRITICAL_FRACTION));
                dispatch(panelSetHeight, guarded, currentSmoother.current());
            })});
        }, float.class);
        deoptimizeCallers(loader, deoptimize);
    }

    /**
     * Snaps the smoother onto its target so the fling-end code sees no smoothing still pending.
     */
    private void flushSmootherBeforeFlingEnd(Map<Object, RateLimitedSmoother> smoothers,
            Field hostField, Method setter, Object owner) {
        RateLimitedSmoother smoother = smoothers.get(owner);
        if (smoother == null) return;
        float targetPx = smoother.target();
        // Evaluated before snap changes the smoother's state; lagging means settling or more than
        // half a pixel from the target.
        boolean dispatchTarget = smoother.isSettling()
                || Math.abs(smoother.current() - targetPx) > 0.5f;
        try {
            View host = (View) hostField.get(owner);
            smoother.snap(host, targetPx);
        } catch (IllegalAccessException e) {
            smoother.cancel(null);
        }
        // Write the target through only when the displayed height was still lagging behind it.
        if (dispatchTarget) dispatch(setter, owner, targetPx);
    }

    /**
     * Resyncs only when the smoother's target lies above its current value; otherwise the smoother
     * is left alone.
     */
    private void syncIfExpanding(Map<Object, RateLimitedSmoother> smoothers, Field hostField,
            Field heightField, Object owner) {
        RateLimitedSmoother smoother = smoothers.get(owner);
        if (smoother == null || smoother.target() <= smoother.current()) return;
        syncSmootherToCurrentHeight(smoothers, hostField, heightField, owner);
    }

    private void syncSmootherToCurrentHeight(Map<Object, RateLimitedSmoother> smoothers,
            Field hostField, Field heightField, Object owner) {
        RateLimitedSmoother smoother = smoothers.get(owner);
        if (smoother == null) return;
        try {
            View host = (View) hostField.get(owner);
            // Without an mExpandedHeight field the smoother is snapped to its own current value,
            // keeping its position while still running snap.
            float currentPx = heightField != null
                    ? heightField.getFloat(owner)
                    : smoother.current();
            smoother.snap(host, currentPx);
        } catch (IllegalAccessException e) {
            smoother.cancel(null);
        }
    }

    /**
     * Cancels the owner's pending smoothing before the original runs, then holds snapping for its
     * duration so nested setter calls pass through and snap.
     */
    private Object runSnapping(Map<Object, RateLimitedSmoother> smoothers, Field hostField,
            XposedInterface.Chain chain) throws Throwable {
        Object owner = chain.getThisObject();
        RateLimitedSmoother smoother = smoothers.get(owner);
        if (smoother != null) {
            View host = (View) hostField.get(owner);
            smoother.cancel(host);
        }
        Boolean previous = snapping.get();
        snapping.set(Boolean.TRUE);
        try {
            return chain.proceed();
        } finally {
            if (previous == null) snapping.remove();
            else snapping.set(previous);
        }
    }

    /**
     * True on tracking, the optional flinging flag, or a non-null height animator, which counts
     * even when not running; the expand animator counts only while running.
     */
    private boolean isCenterInteractive(Object center) throws IllegalAccessException {
        if (centerTracking.getBoolean(center)) return true;
        if (centerFlinging != null && centerFlinging.getBoolean(center)) return true;
        if (centerHeightAnim != null && centerHeightAnim.get(center) != null) return true;
        if (centerExpandAnim != null) {
            Object value = centerExpandAnim.get(center);
            return value instanceof Animator animator && animator.isRunning();
        }
        return false;
    }

    /**
     * Bar state must be 0, the optional filter-panel and heads-up-pinned flags must be false, and
     * the interactor's isExpandToQsEnabled flow must currently hold Boolean.TRUE; a null or
     * non-Boolean value counts as false.
     */
    private boolean isEligibleMergedShade(Object panel) throws ReflectiveOperationException {
        if (panelBarState.getInt(panel) != 0) return false;
        if (panelFilter != null && panelFilter.getBoolean(panel)) return false;
        if (panelHeadsUpPinned != null && panelHeadsUpPinned.getBoolean(panel)) return false;
        Object interactor = panelInteractor.get(panel);
        Object flow = expandToQsEnabled.invoke(interactor);
        return Boolean.TRUE.equals(flowValue.invoke(flow));
    }

    /**
     * Panel tracking comes from isTracking; either animator field counts once it is non-null.
     */
    private boolean isPanelInteractive(Object panel) throws ReflectiveOperationException {
        if (Boolean.TRUE.equals(panelTracking.invoke(panel))) return true;
        if (panelFlinging != null && panelFlinging.getBoolean(panel)) return true;
        if (panelHeightAnim != null && panelHeightAnim.get(panel) != null) return true;
        return panelMzHeightAnim != null && panelMzHeightAnim.get(panel) != null;
    }

    /**
     * With maxPx 2000, density 3 and fraction 0.0995, the full rate is 4800 and the critical cap
     * 720; a smoother at 150 px (at most 199) gets 720, one at 500 px gets 4800.
     */
    private static float computeRatePx(View host, float maxPx, RateLimitedSmoother smoother,
            float targetPx, float criticalFraction) {
        float density = host.getResources().getDisplayMetrics().density;
        float criticalPx = maxPx * criticalFraction;
        float fullSpeedPx = FULL_HEIGHT_RATE_PER_SEC * maxPx;
        float absoluteCriticalPx = CRITICAL_RATE_DP_PER_SEC * density;
        boolean entering = smoother.current() <= criticalPx;
        return entering ? Math.min(fullSpeedPx, absoluteCriticalPx) : fullSpeedPx;
    }

    /**
     * Invokes the original setter with dispatching set so its hook passes the value through;
     * reflection and runtime failures are logged, not rethrown, so a failing write cannot break
     * the smoother callback.
     */
    private void dispatch(Method setter, Object owner, float valuePx) {
        Boolean previous = dispatching.get();
        dispatching.set(Boolean.TRUE);
        try {
            setter.invoke(owner, valuePx);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot dispatch smoothed shade height", error);
        } finally {
            if (previous == null) dispatching.remove();
            else dispatching.set(previous);
        }
    }

    /**
     * Deoptimizes every declared method whose name matches the list, in both controllers and their
     * listed inner classes; classes that cannot be loaded are skipped.
     */
    private void deoptimizeCallers(ClassLoader loader, Consumer<Method> deoptimize) {
        // Deoptimize the gesture and animation callers so the hooked setters are not bypassed by inlining.
        for (String className : new String[]{
                CENTER,
                CENTER + "$TouchHandler",
                CENTER + "$9",
                CENTER + "$10",
                CENTER + "$11",
                PANEL,
                PANEL + "$TouchHandler",
                PANEL + "$16"
        }) {
            try {
                for (Method method : loader.loadClass(className).getDeclaredMethods()) {
                    String name = method.getName();
                    if (name.equals("setExpandedHeight")
                            || name.equals("setExpandedFraction")
                            || name.equals("onTouch")
                            || name.equals("handleTouch")
                            || name.equals("onAnimationUpdate")
                            || name.contains("flingToHeightExpandAnimation")
                            || name.contains("startMzHeightAnimator")
                            || name.equals("onFlingEnd")
                            || name.equals("onAnimationEnd")
                            || name.equals("instantCollapse")
                            || name.equals("instantCollapsePanel")) {
                        deoptimize.accept(method);
                    }
                }
            } catch (ClassNotFoundException missing) {
                // Optional class; skip when absent.
            }
        }
    }

    /**
     * The member is made accessible once here, so later reads and invokes on private members
     * succeed.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns null for a missing member; callers treat null as the member not existing.
     */
    private static Field optionalField(Class<?> type, String name) {
        try {
            return field(type, name);
        } catch (NoSuchFieldException missing) {
            return null;
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static Method optionalMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return method(type, name, parameters);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }
}
