/*
 * Lets the user drag sideways between the fully open notification panel and the fully open control
 * center. Work is driven from the shade window root's touch dispatch. A DOWN on an eligible, fully
 * expanded side records a Candidate. A MOVE that passes touch slop horizontally turns it into a
 * State, sends a synthetic CANCEL to the native handlers, forces both sides open, and translates
 * their views on each pre-draw from one shared frame position. Release starts a settle animation,
 * and finishSafely collapses the losing side and undoes every change. While a State is live, hooks
 * skip native expand animators and alpha or blur setters unless the bypass flag is set.
 */
package dev.ralrolio.flymemod;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class SeparateShadeSwipeHooks {
	private static final String CENTER =
			"com.flyme.systemui.controlcenter.phone.CenterController";
	private static final String PANEL =
			"com.android.systemui.shade.NotificationPanelViewController";
	private static final String ROOT =
			"com.android.systemui.shade.NotificationShadeWindowView";

	private final ClassLoader loader;
	private final Consumer<Context> settings;
	private final BooleanSupplier enabled;
	private final BiConsumer<String, Throwable> log;
	private final SeparateShadeSwipeBackdrop backdrop;
	private final Class<?> notificationBackground;
	private final Method notificationAlphaChanged;
	private final Class<?> pagesType;
	/**
	 * Tile-page layout fields used to tell whether the control center is on its first page and not
	 * being dragged or switched.
	 */
	private final Field currentPage, pagesPager, pagesDragging, pagesSwitching;
	private final Method pagerScrollState;
	private final Field pagesRecycler;
	private final Method edgeFactory;
	private final Field edgeSpring;
	private final Method cancelEdgeSpring;
	/**
	 * Panel and center controller members, all resolved in the constructor so a missing member
	 * fails construction instead of failing in the middle of a gesture.
	 */
	private final Field panelView, panelCenter, sharedContainer, shadeInteractor,
			barState, panelFraction, centerFraction, panelInstant, centerInstant,
			centerView, centerStatusBar, notificationStatusBar, centerBehind,
			disabled, editing, deviceCenter;
	private final Field surface, dimColor;
	private final Method isEditing, combined, flowValue, isKeyguardShowing,
			isDeviceCenterShowing, panelExpand, centerExpand, panelCollapse,
			centerCollapse,
			panelSetFraction, centerSetFraction, panelAlpha, centerAlpha,
			centerScale;
	private final Method scrimAlpha;

	/**
	 * No-op by default so prepare and finishSafely can call it unconditionally; it receives the
	 * panel or center object and whether that side should be shown.
	 */
	private BiConsumer<Object, Boolean> contentPose = (shade, visible) -> { };
	/**
	 * Maps each panel's view to its controller and is filled in onFinishInflate; keys are weak and
	 * values are WeakReferences, so entries never keep a discarded panel alive.
	 */
	private final WeakHashMap<View, WeakReference<Object>> panels = new WeakHashMap<>();
	/**
	 * The gesture waiting between its DOWN and the first decisive MOVE; null when none is pending.
	 */
	private Candidate candidate;
	/**
	 * The swipe in progress, non-null from the MOVE that starts it until finishSafely clears it;
	 * hooks compare objects against it to decide ownership.
	 */
	private State state;
	// Consume the rest of a gesture once it has started a swipe.
	private boolean drainTouch;
	// Set while this class calls into hooked code itself, such as the synthetic
	// CANCEL or the native setters, so those calls pass through untouched.
	private final ThreadLocal<Boolean> bypass = new ThreadLocal<>();
	/**
	 * Looked up lazily on the first prepare; MIN_VALUE means not yet looked up, and 0 is what
	 * getIdentifier returns for a missing resource.
	 */
	private int clockSurfaceId = Integer.MIN_VALUE, keyguardRootId = Integer.MIN_VALUE;

	/**
	 * Every class, field and method is resolved here, and any absent one throws, so the feature
	 * can be refused as a whole before any hook is installed.
	 */
	SeparateShadeSwipeHooks(ClassLoader loader, Consumer<Context> settings,
			BooleanSupplier enabled, BiConsumer<String, Throwable> log)
			throws ReflectiveOperationException {
		this.loader = loader;
		this.settings = settings;
		this.enabled = enabled;
		this.log = log;
		backdrop = new SeparateShadeSwipeBackdrop(loader);
		// Frame requests from the backdrop are forwarded to the active swipe and dropped when
		// there is none.
		backdrop.setFrameRequester(() -> {
			State active = state;
			if (active != null) requestRender(active);
		});
		notificationBackground = loader.loadClass(
				"com.android.systemui.statusbar.notification.row."
				+ "NotificationBackgroundView");
		notificationAlphaChanged = notificationBackground.getDeclaredMethod(
				"onFlymeAlphaChanged", View.class);
		// Fail early if the hooked method is missing.
		Class<?> centerType = loader.loadClass(CENTER);
		centerType.getDeclaredMethod("shouldHideBlurForControlCenter");
		pagesType = loader.loadClass(
				"com.flyme.systemui.controlcenter.qs.PagedUnifiedTileLayout");
		currentPage = field(pagesType, "mCurrentPage");
		pagesPager = field(pagesType, "mViewPager");
		pagesDragging = field(pagesType, "mIsDragging");
		pagesSwitching = field(pagesType, "mIsSwitching");
		pagerScrollState = pagesPager.getType().getMethod("getScrollState");
		pagesRecycler = field(pagesType, "mRecyclerView");
		edgeFactory = pagesRecycler.getType().getMethod("getEdgeEffectFactory");
		Class<?> spring = loader.loadClass(
				"com.flyme.systemui.controlcenter.qs."
				+ "PagedUnifiedTileLayout$2$1$1");
		// The spring object is read from this field of the edge effect so prepare can cancel a
		// running overscroll spring on the tile pages.
		edgeSpring = field(spring, "$spring");
		cancelEdgeSpring = edgeSpring.getType().getMethod("cancel");
		Class<?> panelType = loader.loadClass(PANEL);
		Class<?> center = loader.loadClass(CENTER);
		panelView = field(panelType, "mView");
		panelCenter = field(panelType, "mCenterController");
		sharedContainer = field(panelType, "mSharedNotificationContainer");
		shadeInteractor = field(panelType, "mShadeInteractor");
		barState = field(panelType, "mBarState");
		panelFraction = field(panelType, "mExpandedFraction");
		centerFraction = field(center, "mExpandedFraction");
		panelInstant = field(panelType, "mInstantExpanding");
		centerInstant = field(center, "mInstantExpanding");
		centerView = field(center, "mControlCenterPanelView");
		centerStatusBar = field(center, "mQSStatusBar");
		notificationStatusBar = field(panelType, "mKeyguardStatusBar");
		centerBehind = field(center, "mBehindView");
		disabled = field(center, "mQsDisabled");
		editing = field(center, "mQSPanelStateInteractor");
		deviceCenter = field(center, "mDeviceCenterInteractor");
		isEditing = editing.getType().getMethod("isEditing");
		surface = field(panelType, "mBackgroundSurface");
		dimColor = field(panelType, "mDimColor");
		combined = loader.loadClass(
				"com.android.systemui.shade.domain.interactor.ShadeInteractor")
				.getMethod("isClassicsMode");
		flowValue = loader.loadClass("kotlinx.coroutines.flow.StateFlow")
				.getMethod("getValue");
		isKeyguardShowing = method(panelType, "isKeyguardShowing");
		isDeviceCenterShowing = deviceCenter.getType()
				.getMethod("isShowingDeviceCenter");
		panelExpand = method(panelType, "expand", boolean.class);
		centerExpand = method(center, "expandPanel", boolean.class);
		panelCollapse = method(panelType, "instantCollapsePanel");
		centerCollapse = method(center, "instantCollapse");
		panelSetFraction = method(panelType, "setExpandedFraction", float.class);
		centerSetFraction = method(center, "setExpandedFraction", float.class);
		panelAlpha = method(panelType, "setAnimationAlpha", float.class);
		centerAlpha = method(center, "setAnimationAlpha", float.class);
		centerScale = method(center, "setAnimationScale", float.class);
		scrimAlpha = loader.loadClass("com.android.systemui.scrim.ScrimView")
				.getMethod("setViewAlpha", float.class);
		// These calls only confirm the hooked and deoptimized members exist; install and
		// cancelAnimations look them up again by name.
		method(panelType, "canExpandCenterControlPanel", MotionEvent.class);
		method(panelType, "dispatchEventToControlCenter", MotionEvent.class);
		Class<?> touchHandler = loader.loadClass(
				"com.android.systemui.shade.NotificationPanelViewController$"
				+ "TouchHandler");
		method(touchHandler, "onInterceptTouchEvent", MotionEvent.class);
		method(touchHandler, "onTouch", View.class, MotionEvent.class);
		for (Class<?> type : new Class<?>[]{panelType, center}) {
			method(type, "startExpandAnimator");
			for (String name : new String[]{"mExpandAnimatorSet",
					"mCollapseAnimatorSet", "mBlurRadiusSpring",
					"mBlurScaleSpring"})
				field(type, name);
		}
	}

	void setContentPose(BiConsumer<Object, Boolean> pose) {
		contentPose = pose;
	}
	void setBlurRadiusOverride(IntSupplier override) {
		backdrop.setBlurRadiusOverride(override);
	}

	/**
	 * True for the behind view of the live swipe, or while the backdrop still reports a pending
	 * root for the view's window, which covers the time just after a swipe ends.
	 */
	boolean drawsCenterBackdrop(View behind) {
		return state != null && state.behind == behind
				|| backdrop.hasPendingRoot(behind.getRootView());
	}

	/**
	 * Installs the backdrop hooks first, then the touch, lifecycle and animation hooks; every
	 * ownership check reads the single state field.
	 */
	void install(SignalHooks.Installer hook, Consumer<Method> deoptimize)
			throws ReflectiveOperationException {
		backdrop.install(hook);
		backdrop.deoptimizeCallers(loader, deoptimize);
		// Block the vertical switch to the control center while swiping sideways is on.
		for (String name : new String[]{"canExpandCenterControlPanel",
				"dispatchEventToControlCenter"}) hook.hook(PANEL, name, chain ->
				blockVerticalSwitch(chain.getThisObject()) ? false : chain.proceed(),
				MotionEvent.class);
		Class<?> touchHandler = loader.loadClass(
				"com.android.systemui.shade.NotificationPanelViewController$"
				+ "TouchHandler");
		deoptimize.accept(method(touchHandler, "onInterceptTouchEvent",
				MotionEvent.class));
		deoptimize.accept(method(touchHandler, "onTouch", View.class,
				MotionEvent.class));
		// Keep the center's blur visible while it takes part in a swipe.
		hook.hook(CENTER, "shouldHideBlurForControlCenter", chain -> {
			State active = state;
			// Only the center taking part in the current swipe is affected; every other call keeps
			// its native result.
			return active != null && active.center == chain.getThisObject()
					? false : chain.proceed();
		});
		// Every declared overload with these names is deoptimized, since no parameter types are
		// fixed here.
		for (String name : new String[]{"updateLiveBlurAlpha", "setBlurBgForLive"})
			for (Method method : notificationBackground.getDeclaredMethods())
				if (method.getName().equals(name)) deoptimize.accept(method);
		// After the native inflate, the panel is recorded under its view so panelFor can find it
		// by window later.
		hook.hook(PANEL, "onFinishInflate", chain -> {
			Object result = chain.proceed();
			Object panel = chain.getThisObject();
			panels.put((View) panelView.get(panel),
					new WeakReference<>(panel));
			return result;
		});
		hook.hook(ROOT, "dispatchTouchEvent", chain -> {
			// Our synthetic CANCEL must reach the native handlers unchanged.
			if (Boolean.TRUE.equals(bypass.get())) return chain.proceed();
			// A live swipe, a drain or a candidate is still handled after the setting turns off,
			// so a gesture that began is always finished by this code.
			if (state != null || drainTouch || candidate != null
					|| enabled.getAsBoolean()) {
				View root = (View) chain.getThisObject();
				MotionEvent event = (MotionEvent) chain.getArg(0);
				try {
					// True means the event is consumed and the native dispatch never runs.
					if (handle(root, event)) return true;
				} catch (ReflectiveOperationException | RuntimeException error) {
					// Settling must never leave the native shade hidden.
					log.accept("Cannot switch separate shade horizontally", error);
					// After a failure the swipe is finished on the side it started from, any
					// candidate is dropped, and the event is consumed.
					if (state != null) finishSafely(state, state.sourceCenter);
					candidate = null;
					return true;
				}
			}
			return chain.proceed();
		}, MotionEvent.class);
		// Losing the window ends a swipe in it on its source side and drops any candidate before
		// the native detach runs.
		hook.hook(ROOT, "onDetachedFromWindow", chain -> {
			if (state != null && state.root == chain.getThisObject())
				finishSafely(state, state.sourceCenter);
			candidate = null;
			backdrop.onDetached((View) chain.getThisObject());
			return chain.proceed();
		});

		// Native panel/center animations own these properties. Skip only the
		// trigger; direct final callers are deoptimized below.
		for (String owner : new String[]{PANEL, CENTER}) {
			hook.hook(owner, "startExpandAnimator", chain -> {
				// Returning null skips the native animator only for the panel or center owned by
				// the live swipe.
				if (owns(chain.getThisObject())) return null;
				return chain.proceed();
			});
			for (String name : new String[]{"setAnimationAlpha",
					"setBlurRadius", "setBlurScaleFactor"}) {
				hook.hook(owner, name, chain -> {
					// Owned objects ignore these setters unless bypass is set, so only prepare and
					// finishSafely can write through them during a swipe.
					if (owns(chain.getThisObject())
							&& !Boolean.TRUE.equals(bypass.get())) return null;
					return chain.proceed();
				}, float.class);
			}
		}
		hook.hook(PANEL, "showBackgroundBlurDimLayer", chain -> {
			Object result = chain.proceed();
			// After the native dim-layer update, a frame is requested so applySurface writes the
			// swipe's dim alpha again over the native value.
			if (owns(chain.getThisObject())) requestRender(state);
			return result;
		}, float.class);
		for (Class<?> type : new Class<?>[]{
				loader.loadClass(PANEL), loader.loadClass(CENTER)}) {
			deoptimize.accept(method(type, "updateHeightAnimation",
					float.class));
			for (String name : new String[]{"setAnimationAlpha",
					"setBlurRadius", "setBlurScaleFactor"})
				deoptimize.accept(method(type, name, float.class));
		}
	}

	private boolean owns(Object object) {
		return state != null && (state.panel == object || state.center == object);
	}

	/**
	 * Same first four conditions as eligible, but ignores the center's disabled, editing and
	 * device center flags, so the vertical switch stays blocked even when a sideways swipe cannot
	 * start.
	 */
	private boolean blockVerticalSwitch(Object panel)
			throws ReflectiveOperationException {
		return enabled.getAsBoolean()
				&& barState.getInt(panel) == 0
				&& !Boolean.TRUE.equals(isKeyguardShowing.invoke(panel))
				&& !Boolean.TRUE.equals(flowValue.invoke(
				combined.invoke(shadeInteractor.get(panel))));
	}

	/**
	 * All conditions must hold: the setting is on, bar state is 0, no keyguard, combined mode off,
	 * and the center is not disabled, editing or showing the device center; reflective failures
	 * propagate to the dispatch hook's catch.
	 */
	private boolean eligible(Object panel)
			throws ReflectiveOperationException {
		Object center = panelCenter.get(panel);
		return enabled.getAsBoolean()
				&& barState.getInt(panel) == 0
				&& !Boolean.TRUE.equals(isKeyguardShowing.invoke(panel))
				&& !Boolean.TRUE.equals(flowValue.invoke(
				combined.invoke(shadeInteractor.get(panel))))
				&& !disabled.getBoolean(center)
				&& !Boolean.TRUE.equals(flowValue.invoke(
				isEditing.invoke(editing.get(center))))
				&& !Boolean.TRUE.equals(isDeviceCenterShowing.invoke(
				deviceCenter.get(center)));
	}

	/**
	 * Linear scan over registered panels; cleared references are skipped, and null means this
	 * window has no panel, so handle lets the event pass.
	 */
	private Object panelFor(View root) throws IllegalAccessException {
		// Find the panel whose view lives in this window.
		for (WeakReference<Object> reference : panels.values()) {
			Object panel = reference.get();
			if (panel != null && ((View) panelView.get(panel)).getRootView() == root)
				return panel;
		}
		return null;
	}

	/**
	 * Three phases share one return rule, where true consumes the event: drain the rest of a
	 * finished swipe, drive a live swipe, or decide from DOWN and MOVE whether to start one.
	 */
	private boolean handle(View root, MotionEvent event)
			throws ReflectiveOperationException {
		int action = event.getActionMasked();
		// Every new DOWN clears a stale drain, so a lost UP cannot swallow the next gesture.
		if (action == MotionEvent.ACTION_DOWN) drainTouch = false;
		if (state == null && drainTouch) {
			// After the swipe has finished, consume the rest of its gesture.
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				drainTouch = false;
			}
			return true;
		}
		if (state != null) {
			State active = state;
			// Eligibility is checked on every event, and losing it ends the swipe on its source
			// side.
			if (!eligible(active.panel)) {
				finishSafely(active, active.sourceCenter);
				return true;
			}
			if (action == MotionEvent.ACTION_DOWN) {
				// A DOWN during settling cancels the animator and resumes dragging from wherever
				// the shade currently is.
				if (active.animator != null) {
					active.animator.cancel();
					active.animator = null;
				}
				// Grab the shade at its current frame position.
				active.frame.takeOver();
				active.downX = event.getRawX();
				active.base = active.frame.position();
				active.velocity.clear();
				active.velocity.addMovement(event);
				active.dragging = true;
			} else if (active.dragging) {
				active.velocity.addMovement(event);
				if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
					// Position grows as the finger moves left: with base 0, downX 500 and rawX
					// 300, the raw position is 200 before resist is applied; 0 shows the panel and
					// width shows the center.
					moveTo(active, SeparateShadeSwipeMotion.resist(active.base
							+ active.downX - event.getRawX(), active.width));
				} else if (action == MotionEvent.ACTION_UP) {
					moveTo(active, SeparateShadeSwipeMotion.resist(active.base
							+ active.downX - event.getRawX(), active.width));
					// Velocity in pixels per second, capped at maxFling, is negated so a positive
					// value means movement toward the center.
					active.velocity.computeCurrentVelocity(1000, active.maxFling);
					float velocity = -active.velocity.getXVelocity();
					settle(active, SeparateShadeSwipeMotion.centerTarget(
							active.frame.position(), active.width, velocity,
							active.minFling), velocity);
				} else if (action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_POINTER_DOWN) {
					// A second finger or a cancel sends the shade back to its source side without
					// fling velocity.
					settle(active, active.sourceCenter, 0f);
				}
			}
			return true;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			candidate = null;
			Object panel = panelFor(root);
			if (panel == null) return false;
			// Reload settings before deciding.
			settings.accept(root.getContext());
			if (!eligible(panel)) return false;
			Object center = panelCenter.get(panel);
			// The center is the source when its fraction is at least 0.999; otherwise the panel
			// must be. For example, center 0.5 and panel 1 makes the panel the source.
			boolean sourceCenter = centerFraction.getFloat(center) >= 0.999f;
			if (!sourceCenter && panelFraction.getFloat(panel) < 0.999f) return false;
			View source = sourceCenter ? (View) centerView.get(center)
					: (View) panelView.get(panel);
			View pages = sourceCenter ? findPages(source) : null;
			// Start from the control center only on its first, idle tile page.
			if (sourceCenter && !firstPageIdle(pages)) return false;
			View pager = pages == null ? null : (View) pagesPager.get(pages);
			// Touches on reserved targets never start a swipe; for the panel, the shared
			// notification container is checked as well.
			if (SeparateShadeSwipeTouchTargets.reserved(source, event.getRawX(),
					event.getRawY(), pager)
					|| !sourceCenter && SeparateShadeSwipeTouchTargets.reserved(
					(View) sharedContainer.get(panel), event.getRawX(), event.getRawY(),
					null)) return false;
			candidate = new Candidate(root, panel, sourceCenter, event.getRawX(),
					event.getRawY(), pages);
			// False lets the DOWN reach the native handlers too, because the swipe has not started
			// yet.
			return false;
		}
		if (candidate == null) return false;
		Candidate pending = candidate;
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// Extra fingers, a release or a cancel abandon the candidate before any swipe starts.
			candidate = null;
			return false;
		}
		if (action != MotionEvent.ACTION_MOVE) return false;
		ViewConfiguration config = ViewConfiguration.get(root.getContext());
		float dx = event.getRawX() - pending.x;
		float dy = event.getRawY() - pending.y;
		// Vertical motion past slop that is at least as large as the horizontal motion abandons
		// the candidate; with slop 8, dx 3 and dy 10 it is dropped.
		if (Math.abs(dy) > config.getScaledTouchSlop()
				&& Math.abs(dy) >= Math.abs(dx)) {
			candidate = null;
			return false;
		}
		// Until horizontal agrees, the candidate is kept and later MOVEs are judged again from the
		// DOWN point.
		if (!SeparateShadeSwipeMotion.horizontal(dx, dy,
				config.getScaledTouchSlop())) return false;
		candidate = null;
		if (!SeparateShadeSwipeMotion.canStart(pending.sourceCenter,
				pending.pages == null ? 0
				: currentPage.getInt(pending.pages),
				!pending.sourceCenter || firstPageBoundary(pending.pages),
				dx)) return false;
		// State and drainTouch are set before the CANCEL goes out, so the rest of the gesture
		// belongs to the swipe from now on.
		State active = new State(pending, panelCenter.get(pending.panel), config);
		state = active;
		drainTouch = true;
		// The CANCEL copies the current MOVE, and bypass makes the dispatch hook pass it straight
		// to the native handlers.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		bypass.set(true);
		try {
			root.dispatchTouchEvent(cancel);
		} finally {
			bypass.remove();
			cancel.recycle();
		}
		// The starting MOVE is fed to the tracker and applied at once; from the center with width
		// 1080 and dx +40, the position becomes resist(1040).
		prepare(active);
		active.velocity.addMovement(event);
		moveTo(active, SeparateShadeSwipeMotion.resist(active.base - dx, active.width));
		return true;
	}

	/**
	 * Resets the tile pager, starts the backdrop, captures every view's translation and alpha
	 * before anything changes, forces both sides fully open, then installs the pre-draw listener
	 * that renders and watches the swipe.
	 */
	private void prepare(State active) throws ReflectiveOperationException {
		if (active.pages != null) {
			Object recycler = pagesRecycler.get(active.pages);
			Object edge = edgeFactory.invoke(recycler);
			if (edgeSpring.getDeclaringClass().isInstance(edge))
				cancelEdgeSpring.invoke(edgeSpring.get(edge));
			((View) pagesPager.get(active.pages)).setTranslationX(0f);
		}
		backdrop.begin(active.panel, active.center, active.root,
				active.sourceCenter);
		active.notificationViews.add(new Foreground((View) panelView.get(active.panel)));
		View shared = (View) sharedContainer.get(active.panel);
		// The shared container is added only when it is outside the panel view, so it is never
		// translated twice.
		if (!descendant(shared, (View) panelView.get(active.panel)))
			active.notificationViews.add(new Foreground(shared));
		if (clockSurfaceId == Integer.MIN_VALUE) {
			clockSurfaceId = active.root.getResources().getIdentifier(
					"clock_container_surface", "id", "com.android.systemui");
			keyguardRootId = active.root.getResources().getIdentifier(
					"keyguard_root_view", "id", "com.android.systemui");
		}
		for (int id : new int[]{clockSurfaceId, keyguardRootId}) {
			View clock = id == 0 ? null : active.root.findViewById(id);
			// Clock and keyguard root views are skipped when they already sit inside a collected
			// view.
			if (clock != null && active.notificationViews.stream().noneMatch(
					item -> descendant(clock, item.view)))
				active.notificationViews.add(new Foreground(clock));
		}
		ViewGroup centerPanel = (ViewGroup) centerView.get(active.center);
		View statusBar = (View) centerStatusBar.get(active.center);
		active.behind = (View) centerBehind.get(active.center);
		active.behindAlpha = active.behind.getAlpha();
		for (int index = 0; index < centerPanel.getChildCount(); index++) {
			View child = centerPanel.getChildAt(index);
			// For the child holding the center's status bar, its children other than the status
			// bar move, and the status bar is left to SeparateShadeStatusBar.
			if (descendant(statusBar, child) && child instanceof ViewGroup group) {
				// Move the status bar's siblings but not the status bar itself.
				for (int contentIndex = 0; contentIndex < group.getChildCount();
						contentIndex++)
					if (group.getChildAt(contentIndex) != statusBar)
						active.centerViews.add(
								new Foreground(group.getChildAt(contentIndex)));
			} else if (child != active.behind) {
				active.centerViews.add(new Foreground(child));
			}
		}
		// Scrims are collected so render can fade them out toward the center.
		for (String name : new String[]{"scrim_behind", "scrim_notifications"}) {
			int id = active.root.getResources().getIdentifier(name, "id",
					"com.android.systemui");
			View view = id == 0 ? null : active.root.findViewById(id);
			if (view != null) active.notificationBackgrounds.add(new Foreground(view));
		}
		// With bypass set, both sides end at fraction 1 with full alpha and scale, so each one is
		// already drawn when it slides into view.
		bypass.set(true);
		try {
			cancelAnimations(active.panel);
			cancelAnimations(active.center);
			panelExpand.invoke(active.panel, false);
			centerExpand.invoke(active.center, false);
			panelInstant.setBoolean(active.panel, false);
			centerInstant.setBoolean(active.center, false);
			panelSetFraction.invoke(active.panel, 1f);
			centerSetFraction.invoke(active.center, 1f);
			cancelAnimations(active.panel);
			cancelAnimations(active.center);
			contentPose.accept(active.panel, true);
			contentPose.accept(active.center, true);
			panelAlpha.invoke(active.panel, 1f);
			centerAlpha.invoke(active.center, 1f);
			centerScale.invoke(active.center, 1f);
			scrimAlpha.invoke(active.behind, 1f);
			refreshNotificationAlpha(shared);
		} finally {
			bypass.remove();
		}
		active.statusBar = new SeparateShadeStatusBar(statusBar,
				(View) notificationStatusBar.get(active.panel));
		// Ends the swipe on its source side if eligibility is lost, the root width differs from
		// the width captured at start, or either side stops being fully expanded; otherwise it
		// renders only when the frame has a new position. Always returns true so drawing goes on.
		active.preDraw = () -> {
			if (state != active) return true;
			try {
				if (!eligible(active.panel)
						|| active.root.getWidth() != (int) active.width
						|| panelFraction.getFloat(active.panel) < 0.999f
						|| centerFraction.getFloat(active.center) < 0.999f) {
					finishSafely(active, active.sourceCenter);
				} else if (active.frame.consume()) {
					render(active);
				}
			} catch (ReflectiveOperationException | RuntimeException error) {
				log.accept("Cannot update separate shade swipe frame", error);
				finishSafely(active, active.sourceCenter);
			}
			return true;
		};
		active.root.getViewTreeObserver().addOnPreDrawListener(active.preDraw);
	}

	/**
	 * Walks the whole subtree so every notification background gets its alpha callback.
	 */
	private void refreshNotificationAlpha(View view)
			throws ReflectiveOperationException {
		// Let notification backgrounds pick up the current alpha.
		if (notificationBackground.isInstance(view))
			notificationAlphaChanged.invoke(view, view);
		if (view instanceof ViewGroup group) {
			for (int index = 0; index < group.getChildCount(); index++)
				refreshNotificationAlpha(group.getChildAt(index));
		}
	}

	/**
	 * Notification views shift by -position and center views by width - position; with width 1080
	 * and position 270, they move by -270 and +810. The transaction is applied only when the
	 * backdrop or dim layer changed something.
	 */
	private void render(State active) throws ReflectiveOperationException {
		ShadeMotionBudget.pulseMotion(200L);
		float position = active.frame.position();
		float fraction = SeparateShadeSwipeMotion.fraction(position, active.width);
		for (Foreground view : active.notificationViews) view.move(-position);
		for (Foreground view : active.centerViews) view.move(active.width - position);
		active.statusBar.apply(fraction);
		active.behind.setAlpha(active.behindAlpha * fraction);
		for (Foreground view : active.notificationBackgrounds)
			view.view.setAlpha(view.alpha * (1f - fraction));
		boolean backdrop = this.backdrop.apply(fraction, active.transaction);
		boolean dim = applySurface(active);
		if (backdrop || dim) active.transaction.apply();
	}

	private void requestRender(State active) {
		// Invalidates only when the frame reports a new render is needed, so repeated requests
		// within one frame cost nothing.
		if (active.frame.request()) active.root.invalidate();
	}

	private void moveTo(State active, float target) {
		// Record the sampled position; it is rendered on the next frame.
		if (active.frame.moveTo(target)) active.root.invalidate();
	}

	/**
	 * Returns false with no valid layer, so render does not apply an empty transaction.
	 */
	private boolean applySurface(State active)
			throws IllegalAccessException {
		// Fade the panel's dim layer with the swipe, if it has one.
		SurfaceControl layer = (SurfaceControl) surface.get(active.panel);
		if (layer == null || !layer.isValid()) return false;
		float fraction = SeparateShadeSwipeMotion.fraction(active.frame.position(),
				active.width);
		// Alpha is the dim color's alpha scaled by the fraction; a dim alpha of 128 gives about
		// 0.502 times the fraction.
		active.transaction.setAlpha(layer,
				Color.alpha(dimColor.getInt(active.panel)) / 255f * fraction);
		return true;
	}

	/**
	 * The linear animator runs from 0 to 0.6 over 600 ms, so its value equals elapsed seconds, and
	 * spring turns that into a position from start toward 0 or width.
	 */
	private void settle(State active, boolean center, float velocity) {
		active.dragging = false;
		float start = active.frame.position();
		float end = center ? active.width : 0f;
		ValueAnimator animation = ValueAnimator.ofFloat(0f, 0.6f);
		active.animator = animation;
		animation.setDuration(600L);
		animation.setInterpolator(new LinearInterpolator());
		animation.addUpdateListener(change -> {
			if (state != active) return;
			float value = (float) change.getAnimatedValue();
			moveTo(active, SeparateShadeSwipeMotion.spring(value, start, end, velocity));
		});
		animation.addListener(new AnimatorListenerAdapter() {
			// A cancel also calls onAnimationEnd; this flag stops a shade grabbed by a new DOWN
			// from being finished.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override public void onAnimationEnd(Animator animation) {
				if (!cancelled && state == active)
					finishSafely(active, center);
			}
		});
		animation.start();
	}

	/**
	 * Idempotent through the state check. centerWins true means the center stays open and the
	 * panel is collapsed; false means the reverse.
	 */
	private void finishSafely(State active, boolean centerWins) {
		if (state != active) return;
		state = null;
		candidate = null;
		if (active.animator != null) active.animator.cancel();
		active.velocity.recycle();
		if (active.preDraw != null && active.root.getViewTreeObserver().isAlive())
			active.root.getViewTreeObserver().removeOnPreDrawListener(active.preDraw);
		bypass.set(true);
		try {
			Object winner = centerWins ? active.center : active.panel;
			Field fraction = centerWins ? centerFraction : panelFraction;
			// The winner's native values are restored only if the window is attached, the shade
			// conditions still hold and the winner is still fully expanded; otherwise the loser is
			// only collapsed.
			boolean nativeStateStillValid = active.root.isAttachedToWindow()
					&& barState.getInt(active.panel) == 0
					&& !Boolean.TRUE.equals(isKeyguardShowing.invoke(active.panel))
					&& !Boolean.TRUE.equals(flowValue.invoke(
					combined.invoke(shadeInteractor.get(active.panel))))
					&& fraction.getFloat(winner) >= 0.999f;
			if (nativeStateStillValid) {
				// Stop native animations before collapsing the other side.
				cancelAnimations(active.panel);
				cancelAnimations(active.center);
			}
			// The losing side is collapsed in every case.
			if (centerWins) panelCollapse.invoke(active.panel);
			else centerCollapse.invoke(active.center);
			// Restore the native state of the side left open.
			if (nativeStateStillValid) {
				contentPose.accept(active.panel, !centerWins);
				contentPose.accept(active.center, centerWins);
				(centerWins ? centerSetFraction : panelSetFraction)
						.invoke(winner, 1f);
				(centerWins ? centerAlpha : panelAlpha).invoke(winner, 1f);
				// The behind scrim is fully shown when the center wins and hidden when the panel
				// wins.
				scrimAlpha.invoke(active.behind, centerWins ? 1f : 0f);
				// Cancel animations started by the calls above so they cannot
				// overwrite the final values.
				cancelAnimations(active.panel);
				cancelAnimations(active.center);
			}
			backdrop.finish(centerWins, nativeStateStillValid);
			if (nativeStateStillValid && !centerWins) {
				// Keeping the panel removes its dim layer at once.
				ShadeDimFrame.removeImmediately(active.panel, surface);
			}
		} catch (ReflectiveOperationException | RuntimeException error) {
			log.accept("Cannot restore native separate shade after swipe", error);
		} finally {
			// View restoration runs even after a failure, and the nested finally blocks make sure
			// the transaction closes and bypass clears.
			try {
				if (active.statusBar != null) active.statusBar.restore();
				for (Foreground view : active.notificationViews) view.restorePosition();
				for (Foreground view : active.centerViews) view.restorePosition();
				for (Foreground view : active.notificationBackgrounds) view.restore();
				if (active.behind != null) active.behind.setAlpha(active.behindAlpha);
			} finally {
				try {
					active.transaction.close();
				} finally {
					bypass.remove();
					active.root.invalidate();
				}
			}
		}
	}

	/**
	 * Calls abortAnimations, then cancels each animator field and clears it; other non-null
	 * values, such as springs, are cancelled through their own cancel method.
	 */
	private static void cancelAnimations(Object owner)
			throws ReflectiveOperationException {
		method(owner.getClass(), "abortAnimations").invoke(owner);
		for (String name : new String[]{"mExpandAnimatorSet",
				"mCollapseAnimatorSet", "mBlurRadiusSpring", "mBlurScaleSpring"}) {
			Field field = field(owner.getClass(), name);
			Object value = field.get(owner);
			if (value instanceof Animator animator) {
				animator.cancel();
				field.set(owner, null);
			} else if (value != null) {
				value.getClass().getMethod("cancel").invoke(value);
			}
		}
	}

	/**
	 * Requires the first-page boundary and a pager scroll state of 0.
	 */
	private boolean firstPageIdle(View pages)
			throws ReflectiveOperationException {
		return firstPageBoundary(pages) && ((Integer) pagerScrollState.invoke(
				pagesPager.get(pages))).intValue()
				== 0;
	}

	private boolean firstPageBoundary(View pages)
			throws IllegalAccessException {
		// A null layout gives false, so a center without a tile layout never starts a swipe.
		return pages != null
				&& currentPage.getInt(pages) == 0
				&& !pagesDragging.getBoolean(pages)
				&& !pagesSwitching.getBoolean(pages);
	}

	/**
	 * Depth-first search that returns the first tile-page layout found under the view, or null.
	 */
	private View findPages(View view) {
		if (pagesType.isInstance(view)) return view;
		if (view instanceof ViewGroup group) {
			for (int index = 0; index < group.getChildCount(); index++) {
				View found = findPages(group.getChildAt(index));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * True when the child is the ancestor itself or sits below it; a null child is never below
	 * anything.
	 */
	private static boolean descendant(View child, View ancestor) {
		for (ViewParent parent = child == null ? null : child.getParent(); parent != null;
				parent = parent.getParent()) {
			if (parent == ancestor) return true;
		}
		return child == ancestor;
	}

	/**
	 * Looks only at members declared on the given class, not on its superclasses.
	 */
	private static Field field(Class<?> type, String name)
			throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Method method(Class<?> type, String name,
			Class<?>... parameters) throws NoSuchMethodException {
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}

	/**
	 * Raw DOWN coordinates plus what the first decisive MOVE needs to build a State.
	 */
	private record Candidate(View root, Object panel, boolean sourceCenter, float x, float y,
			View pages) {
	}

	/**
	 * Keeps a view's base translation and the translation last applied. If something else changes
	 * the view between frames, that value becomes the new base: base 10, move(-100) applies -90;
	 * after an outside set to 20, move(-50) applies -30.
	 */
	private static final class Foreground {
		final View view;
		final float alpha;
		float appliedX;
		float x;

		Foreground(View view) {
			this.view = view;
			x = appliedX = view.getTranslationX();
			alpha = view.getAlpha();
		}

		void move(float delta) {
			float current = view.getTranslationX();
			if (current != appliedX) {
				x = current;
			}
			appliedX = x + delta;
			if (current != appliedX) view.setTranslationX(appliedX);
		}

		// Restore the base position unless something else has moved the view since.
		void restorePosition() {
			// Restores only when the translation is still the one this object applied.
			if (view.getTranslationX() == appliedX) {
				view.setTranslationX(x);
			}
		}

		void restore() {
			restorePosition();
			view.setAlpha(alpha);
		}
	}

	/**
	 * Everything owned by one swipe; the transaction and velocity tracker are released in
	 * finishSafely.
	 */
	private static final class State {
		final SurfaceControl.Transaction transaction =
				new SurfaceControl.Transaction();
		final View root;
		final Object panel, center;
		final boolean sourceCenter;
		final View pages;
		final float width;
		final VelocityTracker velocity;
		final ShadeSwipeFrame frame;
		final float minFling, maxFling;
		final List<Foreground> notificationViews = new ArrayList<>();
		final List<Foreground> centerViews = new ArrayList<>();
		final List<Foreground> notificationBackgrounds =
				new ArrayList<>();
		View behind;
		float behindAlpha = 1f;
		SeparateShadeStatusBar statusBar;
		ValueAnimator animator;
		ViewTreeObserver.OnPreDrawListener preDraw;
		float downX, base;
		/**
		 * Starts true because a swipe only begins in the middle of a drag.
		 */
		boolean dragging = true;

		State(Candidate candidate, Object center, ViewConfiguration config) {
			root = candidate.root;
			panel = candidate.panel;
			this.center = center;
			sourceCenter = candidate.sourceCenter;
			pages = candidate.pages;
			// Width is never below 1, even when the root has not been laid out yet.
			width = Math.max(1, root.getWidth());
			downX = candidate.x;
			// Position starts at width when swiping away from the center and at 0 from the panel.
			base = sourceCenter ? width : 0f;
			velocity = VelocityTracker.obtain();
			frame = new ShadeSwipeFrame(base);
			// The larger of the system minimum and 600 scaled by density; at density 3 that is
			// 1800 pixels per second.
			minFling = Math.max(config.getScaledMinimumFlingVelocity(),
					600f * root.getResources().getDisplayMetrics().density);
			maxFling = config.getScaledMaximumFlingVelocity();
		}
	}
}
