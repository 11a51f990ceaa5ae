/*
 * Draws a live, saturated and optionally brightened copy of the window backdrop behind system UI
 * tiles, brightness and volume sliders, network cards and rows, dialogs, notification backgrounds
 * and media carousels. Hooks set up by install() pass views to observe(), which gives each view
 * one State; that State listens for attach, layout and pre-draw events. On each update, State
 * measures the view's shape and the clip of every ancestor, then writes the result into a
 * TileBackdropBatch.Tile whose fields mirror the shader's uniforms. An effect drawable created by
 * the window root sits in the view's overlay and is shown or hidden as alpha, visibility and
 * settings change. The region-dispatch hook lets the batch compositor rewrite the window's effect
 * regions before the original method receives them.
 */
package dev.ralrolio.flymemod;

import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

/**
 * One instance resolves every reflective member up front, so construction fails with
 * ReflectiveOperationException if any required class, field or method is absent. A failure to
 * build the batch compositor is only logged. Settings are held as suppliers and read again on each
 * update, so a changed switch or saturation takes effect on the next refresh() or pre-draw without
 * rebuilding anything.
 */
final class TileBackdropHooks {
    /**
     * main() returns the layer untouched when the tile alpha is zero or the layer is already
     * opaque, and likewise when the mask gives no coverage. Otherwise it saturates the backdrop
     * around its BT.709 luminance and clamps the channels to the backdrop alpha to keep
     * premultiplication. It then brightens, composites the result under the layer, and mixes by
     * coverage. For example, luminance 0.4, channel 0.6 and saturationAmount 0.5 give
     * 0.4+0.2*1.5=0.7. mask() maps the pixel into shape-local units (shapeSize over drawn size)
     * and rejects pixels outside shapeClip or inside the rounded-top clip hole. It then uses a
     * circular corner, or the cubic corner profile solved by Newton steps.
     */
    static final String SHADER = """
            uniform shader sksl_layer;
            uniform shader sksl_background;
            uniform float sksl_left, sksl_top, sksl_right, sksl_bottom, sksl_alpha;
            uniform float smoothCorner;
            uniform float saturationAmount;
            uniform float brightnessBoost;
            uniform float cornerRadius;
            uniform float2 shapeSize;
            uniform float4 shapeClip;
            uniform float4 clipHole, clipHoleRadii;
            uniform float notificationShape;
            uniform float4 notificationCorners;
            uniform float4 corner0, corner1, corner2, corner3;
            float2 cubic(float2 a, float2 b, float2 c, float2 d, float t) {
                float s = 1.0 - t;
                return s*s*s*a + 3.0*s*s*t*b + 3.0*s*t*t*c + t*t*t*d;
            }
            float mask(float2 p) {
                float2 size = float2(sksl_right-sksl_left,sksl_bottom-sksl_top);
                float2 local = (p-float2(sksl_left,sksl_top))*shapeSize/size;
                if (local.x < shapeClip.x || local.y < shapeClip.y
                        || local.x >= shapeClip.z || local.y >= shapeClip.w) return 0.0;
                // QSContainerImpl clips OUT the notification area. Its two top
                // corners are rounded; the bottom corners remain square.
                if (local.x >= clipHole.x && local.x < clipHole.z
                        && local.y >= clipHole.y && local.y < clipHole.w) {
                    float2 r = min(clipHoleRadii.xy,(clipHole.zw-clipHole.xy)*0.5);
                    if (r.x <= 0.0 || r.y <= 0.0 || local.y >= clipHole.y+r.y
                            || (local.x >= clipHole.x+r.x && local.x <= clipHole.z-r.x)) return 0.0;
                    float2 center = float2(local.x < (clipHole.x+clipHole.z)*0.5
                            ? clipHole.x+r.x : clipHole.z-r.x,clipHole.y+r.y);
                    if (length((local-center)/r) <= 1.0) return 0.0;
                }
                float scale = min(size.x/shapeSize.x,size.y/shapeSize.y);
                float2 q = min(p-float2(sksl_left,sksl_top),float2(sksl_right,sksl_bottom)-p)*shapeSize/size;
                if (q.x < -0.5 || q.y < -0.5) return 0.0;
                if (smoothCorner < 0.5) {
                    float radius = notificationShape > 0.5
                            ? (local.x < shapeSize.x*0.5
                                ? (local.y < shapeSize.y*0.5 ? notificationCorners.x : notificationCorners.w)
                                : (local.y < shapeSize.y*0.5 ? notificationCorners.y : notificationCorners.z))
                            : cornerRadius;
                    radius = min(radius,min(shapeSize.x,shapeSize.y)*0.5);
                    float distance = radius > 0.0
                            ? radius - length(max(float2(radius)-q,float2(0.0))) : min(q.x,q.y);
                    return smoothstep(-0.5,0.5,distance*scale);
                }
                if (q.x >= corner3.x || q.y >= corner0.y)
                    return smoothstep(-0.5,0.5,min(q.x,q.y)*scale);
                if (q.x <= 0.0 || q.y <= 0.0) return 0.0;
                float2 a = corner0.xy, b = corner0.zw, c = corner1.xy, d = corner1.zw;
                if (q.x > d.x) { a = d; b = corner2.xy; c = corner2.zw; d = corner3.xy; }
                // The native curves are monotonic. The vertical-tangent segment starts
                // quadratically; seed it with sqrt(x), then use four bounded Newton steps.
                float x3 = -a.x + 3.0*b.x - 3.0*c.x + d.x;
                float x2 = 3.0*a.x - 6.0*b.x + 3.0*c.x;
                float x1 = 3.0*(b.x-a.x);
                float ratio = clamp((q.x-a.x)/(d.x-a.x),0.0,1.0);
                float t = x1 == 0.0 ? sqrt(ratio) : ratio;
                for (int i = 0; i < 4; i++) {
                    float error = ((x3*t+x2)*t+x1)*t+a.x-q.x;
                    float derivative = (3.0*x3*t+2.0*x2)*t+x1;
                    t = clamp(t-error/max(derivative,0.0001),0.0,1.0);
                }
                float s = 1.0-t;
                float2 tangent = 3.0*s*s*(b-a) + 6.0*s*t*(c-b) + 3.0*t*t*(d-c);
                float distance = (q.y-cubic(a,b,c,d,t).y) * tangent.x / max(length(tangent), 0.0001);
                return smoothstep(-0.5,0.5,distance*scale)
                        * smoothstep(-0.5,0.5,min(q.x,q.y)*scale);
            }
            half4 main(float2 p) {
                half4 layer = sksl_layer.eval(p);
                // Regions are composed recursively across the whole window. Avoid sampling
                // the backdrop or solving the corner curve where this tile cannot contribute.
                if (sksl_alpha <= 0.0 || layer.a >= 1.0) return layer;
                float coverage = mask(p)*sksl_alpha;
                if (coverage <= 0.0) return layer;
                half4 background = sksl_background.eval(p);
                half luminance = dot(background.rgb, half3(0.2126,0.7152,0.0722));
                half3 saturated = clamp(half3(luminance) + (background.rgb-half3(luminance))*(1.0+saturationAmount), 0.0, background.a);
                // Only dark mode boosts brightness; preserve premultiplied alpha.
                half3 brightened = min(saturated*(1.0+brightnessBoost), half3(background.a));
                half4 composed = layer + half4(brightened,background.a)*(1.0-layer.a);
                return mix(layer,composed,coverage);
            }
            """;

    /**
     * Derives the media variant by plain text substitution. It inserts mediaCoverage() and four
     * clip and radius uniform pairs before mask(), then multiplies coverage by all four clips in
     * shape-local coordinates. A box with right<=left or bottom<=top yields 1, so unused slots cut
     * nothing. Top radii apply above a box's vertical midline and bottom radii below it. Both
     * replacements depend on the exact substrings in SHADER; String.replace returns the text
     * unchanged when nothing matches.
     */
    static final String MEDIA_SHADER = SHADER.replace("float mask(float2 p)",
            """
            uniform float4 mediaClip0, mediaClip1, mediaClip2, mediaClip3;
            uniform float4 mediaRadius0, mediaRadius1, mediaRadius2, mediaRadius3;
            float mediaCoverage(float2 p, float4 box, float4 radius) {
                if (box.z <= box.x || box.w <= box.y) return 1.0;
                if (p.x < box.x || p.y < box.y || p.x >= box.z || p.y >= box.w) return 0.0;
                float2 r = min(p.y < (box.y+box.w)*0.5 ? radius.xy : radius.zw, (box.zw-box.xy)*0.5);
                if (r.x <= 0.0 || r.y <= 0.0) return 1.0;
                float2 q = min(p-box.xy,box.zw-p);
                return 1.0-smoothstep(0.99,1.01,length(max(r-q,float2(0.0))/r));
            }
            float mask(float2 p)
            """).replace("float coverage = mask(p)",
            """
            float2 mediaLocal = (p-float2(sksl_left,sksl_top))*shapeSize/
                    float2(sksl_right-sksl_left,sksl_bottom-sksl_top);
            float coverage = mask(p)*mediaCoverage(mediaLocal,mediaClip0,mediaRadius0)
                    *mediaCoverage(mediaLocal,mediaClip1,mediaRadius1)
                    *mediaCoverage(mediaLocal,mediaClip2,mediaRadius2)
                    *mediaCoverage(mediaLocal,mediaClip3,mediaRadius3)
            """);

    /**
     * Used both to load the card class for its wifiContainer and bluetoothContainer fields and to
     * recognise card views by exact class name in observe(View). The card itself gets role 1 and
     * its two rows get role 2.
     */
    private static final String NETWORK = "com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl";
    /**
     * Views of exactly this class are treated as sliders by State, and a ToggleSeekBar passed to
     * observe() is redirected up its parent chain to an ancestor of this class.
     */
    private static final String SLIDER_OWNER = "com.android.systemui.settings.brightness.BrightnessSliderView";
    /**
     * Shared by all instances and keyed by the bit patterns of radius and smoothness.
     * cachedCurvePoints stops adding entries once 64 are stored. Entries are never evicted, so
     * later keys are computed on every request.
     */
    private static final Map<Long, float[]> CURVE_CACHE = new ConcurrentHashMap<>();

    /**
     * Holds every effect id this class created. The position-listener hooks only take their
     * shortcut for ids in this set. The set is also handed to the batch compositor and the
     * snapshot cache.
     */
    private final Set<Long> liveShaderIds = ConcurrentHashMap.newKeySet();
    private final BooleanSupplier notificationsEnabled;
    private final DoubleSupplier notificationSaturation;
    private final DoubleSupplier saturationAmount;
    private final Consumer<String> trace;
    private final BiConsumer<String, Throwable> log;
    private final IntSupplier networkStyle;
    private final BooleanSupplier enabled;
    /**
     * May be null; every use checks it. When it is set and enabled, it overrides the radius and
     * smoothing of tiles but never of notifications, media or dialogs.
     */
    private final TileCornerHooks corners;
    private final Class<?> mediaClass;
    private final Field mediaRadius;
    private final Class<?> transitionClass;
    private final Field transitionBounds;
    private final Class<?> mediaContainerClass;
    private final Field mediaClipHeight;
    private final Field mediaContainerRadius;
    /**
     * Notification background members read on every update: the drawable, its per-corner radii,
     * the clip radius, the drawable alpha (0 to 255), the top and bottom clip amounts, and the
     * expanding, bottom-rounding and alignment flags used to derive bounds.
     */
    private final Class<?> notificationBackground;
    private final Field notificationDrawable;
    private final Field notificationRadii;
    private final Field notificationRadius;
    private final Field notificationAlpha;
    private final Field notificationClipTop;
    private final Field notificationClipBottom;
    private final Field notificationExpanding;
    private final Field notificationBottomRounded;
    private final Field notificationBottomClips;
    private final Method notificationAlignedRight;
    private final Field tileBackground;
    private final Field customTileBackground;
    private final Class<?> smoothDrawable;
    private final Field smoothRadius;
    private final Field smoothness;
    /**
     * Ancestor classes whose clips matter. The plain container contributes the rounded clip hole
     * through its fancy clipping path; the mzQsContainer subclass adds a clip to its own bounds.
     */
    private final Class<?> qsContainer;
    private final Class<?> mzQsContainer;
    private final Field fancyClipPath;
    private final Field fancyClipRadii;
    /**
     * Rounded-rectangle clipping of the notification stack. Notifications use the left, top, right
     * and bottom ints as a plain rectangle, while media uses the path bounds with its corner
     * radii.
     */
    private final Class<?> notificationStack;
    private final Field stackMediaPath;
    private final Field stackMediaRadii;
    private final Field stackClipping;
    private final Field stackClipLeft;
    private final Field stackClipTop;
    private final Field stackClipRight;
    private final Field stackClipBottom;
    /**
     * Row clip queries: childNeedsClipping(child) decides whether the row clips this branch, and
     * getCustomClipPath(child), falling back to getClipPath(false), supplies the path whose bounds
     * are intersected.
     */
    private final Class<?> notificationOutline;
    private final Method rowNeedsClip;
    private final Method rowCustomClip;
    private final Method rowClip;
    private final Method notificationActualHeight;
    private final Method notificationActualWidth;
    private final Method createDrawable;
    private final Method setFloat;
    private final Method setFloat2;
    private final Method setFloat4;
    private final Field trackerNode;
    private final Field smoothCornersEnabled;
    private final Field wifiContainer;
    private final Field bluetoothContainer;
    private final Method createCurve;
    private final Method curvePoints;
    /**
     * The curve type's static Companion instance, used as the receiver when invoking
     * create(radius, smoothness).
     */
    private final Object curveCompanion;
    private final Method getRoot;
    private final Class<?> regionArray;
    private final Field regionId;
    private final Field regionRect;
    private final Field regionAlpha;
    /**
     * Set once, after the first dispatch that contains a region with shaderId, so the region trace
     * is written only once per instance.
     */
    private final AtomicBoolean reportedRegions = new AtomicBoolean();
    /**
     * Null when TileBackdropBatch could not be built. In that case State.update() removes any
     * effect and returns, so no backdrop is ever drawn, although hooks are still installed.
     */
    private final TileBackdropBatch batchCompositor;
    /**
     * Last non-media effect id handed out; zero until one exists. Only the region-dispatch trace
     * reads it.
     */
    private volatile long shaderId;
    /**
     * Weak keys are window roots, so each root reuses one effect id per kind (plain or media) and
     * the entry vanishes with its root. Ids come from batchCompositor.sourceId(root, media).
     */
    private final Map<Object, Long> effects = new WeakHashMap<>();
    private final Map<Object, Long> mediaEffects = new WeakHashMap<>();
    /**
     * View class names already traced as attached, so each class is reported once.
     */
    private final Set<String> reportedTypes = new HashSet<>();
    /**
     * Both key and value are weak. A State stays alive because the view keeps it in its attach,
     * layout and pre-draw listener lists, and it can be collected with the view.
     */
    private final Map<View, WeakReference<State>> states = new WeakHashMap<>();

    /**
     * Written by the setShowingDetail hooks. While true, update() hides tile, slider and network
     * effects but leaves notifications, media and dialogs alone.
     */
    private boolean detailShowing;
    /**
     * Once a compose throws, this stays true for the life of the instance: batching is never
     * retried, owned regions are stripped from every dispatch, and update() removes effects.
     */
    private volatile boolean batchFailed;
    /**
     * Ensures at most one idle handler is queued. The handler clears it on entry and sets it again
     * only when it asks to stay registered.
     */
    private boolean prewarmAttachScheduled;

    TileBackdropHooks(ClassLoader loader, BooleanSupplier enabled, DoubleSupplier saturationAmount,
                      BooleanSupplier notificationsEnabled, DoubleSupplier notificationSaturation,
                      IntSupplier networkStyle, TileCornerHooks corners,
                      BiConsumer<String, Throwable> log, Consumer<String> trace)
            throws ReflectiveOperationException {
        this.enabled = enabled;
        this.log = log;
        this.trace = trace;
        this.networkStyle = networkStyle;
        this.corners = corners;
        this.saturationAmount = saturationAmount;
        this.notificationsEnabled = notificationsEnabled;
        this.notificationSaturation = notificationSaturation;
        mediaClass = loader.loadClass("com.flyme.systemui.media.controls.ui.view.MediaCarouseTransitionLayout");
        mediaRadius = mediaClass.getField("mClipCornerRadius");
        transitionClass = loader.loadClass("com.android.systemui.util.animation.TransitionLayout");
        transitionBounds = transitionClass.getField("boundsRect");
        mediaContainerClass = loader.loadClass("com.android.systemui.statusbar.notification.stack.MediaContainerView");
        mediaClipHeight = mediaContainerClass.getField("clipHeight");
        mediaContainerRadius = mediaContainerClass.getField("cornerRadius");
        notificationBackground = loader.loadClass("com.android.systemui.statusbar.notification.row.NotificationBackgroundView");
        notificationDrawable = notificationBackground.getField("mBackground");
        notificationRadii = notificationBackground.getField("mCornerRadii");
        notificationRadius = notificationBackground.getField("mClipCornerRadius");
        notificationAlpha = notificationBackground.getField("mDrawableAlpha");
        notificationClipTop = notificationBackground.getField("mClipTopAmount");
        notificationClipBottom = notificationBackground.getField("mClipBottomAmount");
        notificationExpanding = notificationBackground.getField("mExpandAnimationRunning");
        notificationBottomRounded = notificationBackground.getField("mBottomIsRounded");
        notificationBottomClips = notificationBackground.getField("mBottomAmountClips");
        notificationAlignedRight = notificationBackground.getMethod("isAlignedToRight");
        // These two getters are not public, so they are taken as declared methods and made
        // accessible.
        notificationActualWidth = notificationBackground.getDeclaredMethod("getActualWidth");
        notificationActualWidth.setAccessible(true);
        notificationActualHeight = notificationBackground.getDeclaredMethod("getActualHeight");
        notificationActualHeight.setAccessible(true);
        qsContainer = loader.loadClass("com.android.systemui.qs.QSContainerImpl");
        mzQsContainer = loader.loadClass("com.flyme.systemui.controlcenter.phone.MzQSContainerImpl");
        fancyClipPath = qsContainer.getField("mFancyClippingPath");
        fancyClipRadii = qsContainer.getField("mFancyClippingRadii");
        notificationStack = loader.loadClass("com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout");
        stackMediaPath = notificationStack.getField("mRoundedClipPath");
        stackMediaRadii = notificationStack.getField("mRoundedClipCornerRadii");
        stackClipping = notificationStack.getField("mShouldUseRoundedRectClipping");
        stackClipLeft = notificationStack.getField("mRoundedRectClippingLeft");
        stackClipTop = notificationStack.getField("mRoundedRectClippingTop");
        stackClipRight = notificationStack.getField("mRoundedRectClippingRight");
        stackClipBottom = notificationStack.getField("mRoundedRectClippingBottom");
        notificationOutline = loader.loadClass("com.android.systemui.statusbar.notification.row.ExpandableOutlineView");
        rowNeedsClip = notificationOutline.getMethod("childNeedsClipping", View.class);
        rowCustomClip = notificationOutline.getMethod("getCustomClipPath", View.class);
        rowClip = notificationOutline.getMethod("getClipPath", boolean.class);
        // getViewRootImpl is a hidden View method, so it is reached reflectively. Its result is
        // the root object that creates effect drawables and keys the id registries.
        getRoot = View.class.getDeclaredMethod("getViewRootImpl");
        getRoot.setAccessible(true);
        Class<?> rootType = loader.loadClass("android.view.ViewRootImpl");
        createDrawable = rootType.getMethod("createFlymeEffectDrawable", long.class);
        Class<?> drawableType = loader.loadClass("com.android.internal.graphics.drawable.FlymeEffectDrawable");
        setFloat = drawableType.getMethod("setFloatUniform", String.class, float.class);
        setFloat2 = drawableType.getMethod("setFloat2Uniform", String.class, float.class, float.class);
        setFloat4 = drawableType.getMethod("setFloat4Uniform", String.class, float.class,
                float.class, float.class, float.class);
        trackerNode = drawableType.getDeclaredField("mRenderNode");
        trackerNode.setAccessible(true);
        Class<?> region = loader.loadClass("com.android.internal.graphics.drawable.FlymeEffectDrawable$FlymeEffectRegion");
        // The array class is needed only to name the parameter type when hooking
        // dispatchFlymeEffectRegions.
        regionArray = Array.newInstance(region, 0).getClass();
        regionId = region.getField("flymeEffectId");
        regionRect = region.getField("rect");
        regionAlpha = region.getField("alpha");
        smoothDrawable = loader.loadClass("com.android.systemui.qs.CustomSmoothCornerDrawable");
        smoothRadius = smoothDrawable.getField("radius");
        smoothness = smoothDrawable.getField("smoothness");
        tileBackground = loader.loadClass("com.android.systemui.qs.tileimpl.QSTileViewImpl").getField("backgroundDrawable");
        customTileBackground = loader.loadClass("com.flyme.systemui.qs.tileimpl.FlymeCustomQSTileView").getField("backgroundDrawable");
        Class<?> curve = loader.loadClass("com.meizu.common.util.SmoothCornerPathGenerator$BezierCurve");
        // The curve factory lives on a static Companion object, so create() is resolved on that
        // object's class and always invoked with it as receiver.
        curveCompanion = curve.getField("Companion").get(null);
        createCurve = curveCompanion.getClass().getMethod("create", float.class, float.class);
        curvePoints = curve.getMethod("getPoints");
        smoothCornersEnabled = loader.loadClass("com.flyme.systemui.utils.SystemUICommonUtils").getField("isEnableSmoothRoundCorner");
        Class<?> network = loader.loadClass(NETWORK);
        wifiContainer = network.getField("wifiContainer");
        bluetoothContainer = network.getField("bluetoothContainer");
        // Batch construction failure is logged but not rethrown, so the rest of the hooks still
        // install. With no compositor, every State removes its effect on update.
        TileBackdropBatch batch = null;
        try {
            batch = new TileBackdropBatch(loader, liveShaderIds, trace, log);
        } catch (ReflectiveOperationException | RuntimeException reflectiveError) {
            log.accept("Cannot resolve batched live tile backdrop", reflectiveError);
        }
        batchCompositor = batch;
        if (batchCompositor != null) {
            // The compositor can trigger a full refresh() of all states, and asks the supplier
            // whether either the tile switch or the notification switch is on.
            batchCompositor.setRefresh(this::refresh);
            batchCompositor.setRequested(() -> enabled.getAsBoolean()
                    || notificationsEnabled.getAsBoolean());
        }
    }

    /**
     * Hooks must be installed once after construction. Each view hook lets the original method run
     * first and then observes the view, so the State reads the view's final fields. The
     * getDeclaredMethod calls whose results are discarded only make a missing method throw before
     * any later hook is installed.
     */
    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        if (batchCompositor != null) {
            batchCompositor.install(installer);
        }
        // When shade motion settles, every State updates again, so updates deferred by the motion
        // budget during the animation are applied.
        ShadeMotionBudget.addSettledListener(this::refresh);
        for (String host : new String[]{
                "com.android.systemui.qs.QSTileHost",
                "com.android.systemui.qs.QSHostAdapter"}) {
            notificationBackground.getClassLoader().loadClass(host)
                    .getDeclaredMethod("setShowingDetail", boolean.class);
            installer.hook(host, "setShowingDetail", chain -> {
                // The flag is stored before refresh() so the updates it triggers already hide or
                // reveal tile effects; the hooked call proceeds afterwards.
                detailShowing = (boolean) chain.getArg(0);
                refresh();
                return chain.proceed();
            }, boolean.class);
        }
        installPositionUpdateOptimization(installer);
        // The snapshot cache is optional. A failure is logged and leaves the rest of the install
        // intact, and the region binder is passed only when the compositor exists.
        try {
            new BackdropSnapshotCache().install(trackerNode.getDeclaringClass().getClassLoader(),
                    liveShaderIds, batchCompositor != null
                            ? batchCompositor::bindRegion : null, installer, deoptimize, log);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot install backdrop snapshot cache", error);
        }
        for (String method : new String[]{"setBackground", "onAttachedToWindow"}) {
            mediaClass.getDeclaredMethod(method);
            installer.hook(mediaClass.getName(), method, chain -> {
                Object result = chain.proceed();
                observe((View) chain.getThisObject());
                return result;
            });
        }
        // applyCurrentState is hooked on the base transition class, so it fires for every
        // subclass; only media carousel instances are observed.
        transitionClass.getDeclaredMethod("applyCurrentState");
        installer.hook(transitionClass.getName(), "applyCurrentState", chain -> {
            Object result = chain.proceed();
            if (mediaClass.isInstance(chain.getThisObject()))
                observe((View) chain.getThisObject());
            return result;
        });
        notificationBackground.getDeclaredMethod("onAttachedToWindow");
        notificationBackground.getDeclaredMethod("setCustomBackground", Drawable.class);
        notificationBackground.getDeclaredMethod("setActualHeight", int.class);
        installer.hook(notificationBackground.getName(), "onAttachedToWindow", chain -> {
            Object result = chain.proceed();
            observe((View) chain.getThisObject());
            return result;
        });
        installer.hook(notificationBackground.getName(), "setCustomBackground",
                chain -> {
                    Object result = chain.proceed();
                    observe((View) chain.getThisObject());
                    return result;
                }, Drawable.class);
        // Re-observing an existing notification State calls update() at once, so a height change
        // re-derives bounds and clips without waiting for the next pre-draw.
        installer.hook(notificationBackground.getName(), "setActualHeight",
                chain -> {
                    Object result = chain.proceed();
                    observe((View) chain.getThisObject());
                    return result;
                }, int.class);
        installer.hook(SLIDER_OWNER, "initBrightnessViewComponents", chain -> {
            Object result = chain.proceed();
            observe((View) chain.getThisObject());
            return result;
        });
        // Both methods can rebuild the card's rows, so the wifi and bluetooth containers are
        // observed again as separate rows after each call.
        for (String method : new String[]{"setupLayout", "updateResources"}) {
            installer.hook(NETWORK, method, chain -> {
                Object result = chain.proceed();
                observeNetworkRows((View) chain.getThisObject());
                return result;
            });
        }
        // Rewrites the window's effect regions before the original method sees them, keeping the
        // second argument. A failed compose flips batchFailed for good, after which owned regions
        // are stripped instead.
        installer.hook("android.view.ViewRootImpl", "dispatchFlymeEffectRegions", chain -> {
            Object[] original = (Object[]) chain.getArg(0);
            Object[] composed = original;
            if (batchCompositor != null && !batchFailed) {
                try {
                    composed = batchCompositor.compose(chain.getThisObject(), original);
                } catch (ReflectiveOperationException | RuntimeException error) {
                    batchFailed = true;
                    log.accept("Cannot batch live tile backdrop regions", error);
                }
            }
            if (batchFailed && batchCompositor != null) {
                composed = batchCompositor.withoutOwned(original);
            }
            // The identity comparison sends the original arguments when the compositor returned
            // the same array. Otherwise it proceeds with a new argument array holding the composed
            // regions.
            Object result = composed == original
                    ? chain.proceed() : chain.proceed(new Object[]{composed, chain.getArg(1)});
            // The remaining code only traces, once, how many dispatched regions carry shaderId,
            // along with one sample's rect and alpha.
            if (reportedRegions.get() || shaderId == 0) return result;
            Object[] regions = (Object[]) chain.getArg(0);
            int count = 0;
            Object sample = null;
            for (Object region : regions) {
                if (regionId.getLong(region) == shaderId) {
                    count++;
                    sample = region;
                }
            }
            if (sample != null && reportedRegions.compareAndSet(false, true)) {
                trace.accept("Live tile backdrop compositor regions: count=" + count
                        + ", bounds=" + regionRect.get(sample)
                        + ", alpha=" + regionAlpha.getFloat(sample));
            }
            return result;
        }, regionArray, long.class);
    }

    // Position updates of live backdrop drawables only queue a rect change on the render thread.
    private void installPositionUpdateOptimization(SignalHooks.Installer installer) {
        // The position listener is taken to be the drawable's first anonymous inner class. Its
        // outer drawable is found as the declared field whose type is the drawable class, because
        // that field has no fixed name.
        try {
            Class<?> drawable = trackerNode.getDeclaringClass();
            ClassLoader loader = drawable.getClassLoader();
            Class<?> listener = Class.forName(drawable.getName() + "$1", false, loader);
            Field owner = null;
            for (Field field : listener.getDeclaredFields()) {
                if (field.getType() == drawable) {
                    owner = field;
                    break;
                }
            }
            if (owner == null)
                throw new NoSuchFieldException("Flyme effect position listener owner");
            owner.setAccessible(true);
            Field effectId = drawable.getDeclaredField("mFlymeEffectId");
            effectId.setAccessible(true);
            Field rectangle = drawable.getDeclaredField("mRect");
            rectangle.setAccessible(true);
            Field aggregator = drawable.getDeclaredField("mAggregator");
            aggregator.setAccessible(true);
            Method queue = aggregator.getType().getDeclaredMethod(
                    "onRenderNodePositionChanged", long.class, Runnable.class);
            queue.setAccessible(true);
            listener.getDeclaredMethod("positionChanged", long.class, int.class, int.class,
                    int.class, int.class);
            listener.getDeclaredMethod("positionLost", long.class);
            Field listenerOwner = owner;
            // For live ids, the original handler is replaced: the new rect is captured and applied
            // by a Runnable queued through the aggregator's onRenderNodePositionChanged, and null
            // is returned without proceeding. Drawables with other ids run the original.
            installer.hook(listener.getName(), "positionChanged", chain -> {
                Object target = listenerOwner.get(chain.getThisObject());
                if (!liveShaderIds.contains(effectId.getLong(target)))
                    return chain.proceed();
                Rect rect = (Rect) rectangle.get(target);
                int left = (int) chain.getArg(1), top = (int) chain.getArg(2);
                int right = (int) chain.getArg(3), bottom = (int) chain.getArg(4);
                queue.invoke(aggregator.get(target), (long) chain.getArg(0),
                        (Runnable) () -> rect.set(left, top, right, bottom));
                return null;
            }, long.class, int.class, int.class, int.class, int.class);
            // Same shortcut for a lost position: the queued Runnable empties the drawable's rect.
            installer.hook(listener.getName(), "positionLost", chain -> {
                Object target = listenerOwner.get(chain.getThisObject());
                if (!liveShaderIds.contains(effectId.getLong(target)))
                    return chain.proceed();
                Rect rect = (Rect) rectangle.get(target);
                queue.invoke(aggregator.get(target), (long) chain.getArg(0),
                        (Runnable) rect::setEmpty);
                return null;
            }, long.class);
            trace.accept("Live tile backdrop position optimization installed: RT-only, "
                    + "no UI redraw or uniform snapshot rebuild");
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot optimize live backdrop position updates", error);
        }
    }

    /**
     * A ToggleSeekBar is never tracked itself. Its nearest SLIDER_OWNER ancestor is observed
     * instead, and it is ignored if there is none. A network card gets role 1 and its rows are
     * observed too.
     */
    void observe(View view) {
        if (view == null) return;
        if (view.getClass().getName().equals("com.android.systemui.settings.brightness.ToggleSeekBar")) {
            for (ViewParent parent = view.getParent(); parent instanceof View ancestor; parent = ancestor.getParent()) {
                if (ancestor.getClass().getName().equals(SLIDER_OWNER)) {
                    observe(ancestor);
                    return;
                }
            }
            return;
        }
        int role = NETWORK.equals(view.getClass().getName()) ? 1 : 0;
        observe(view, role);
        if (role == 1) observeNetworkRows(view);
    }

    /**
     * Rows get role 2, so they only show when the network style is non-zero. A failure reading
     * either field is logged, and the wifi row stays observed if only the bluetooth read failed.
     */
    private void observeNetworkRows(View card) {
        try {
            observe((View) wifiContainer.get(card), 2);
            observe((View) bluetoothContainer.get(card), 2);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot bind separate network backdrop shapes", error);
        }
    }

    /**
     * Role 3 skips corner observation, the detail-showing hide and the corner-hooks radius
     * override.
     */
    void observeDialog(View view) {
        observe(view, 3);
    }

    /**
     * Corner hooks see every non-dialog view that is neither media nor notification, even one
     * already tracked. An existing State is updated at once only for notification and media views;
     * others wait for pre-draw. A new State gets a layout listener only for those two kinds. If
     * the view is already attached, the attach callback is invoked by hand because the listener
     * was added after attachment.
     */
    private void observe(View view, int networkRole) {
        if (view != null && corners != null && networkRole != 3 && !mediaClass.isInstance(view)
                && !notificationBackground.isInstance(view))
            corners.observe(view, networkRole);
        if (view == null) return;
        WeakReference<State> reference = states.get(view);
        State existing = reference == null ? null : reference.get();
        if (existing != null) {
            if (notificationBackground.isInstance(view) || mediaClass.isInstance(view))
                existing.update();
            return;
        }
        State state = new State(view, networkRole);
        states.put(view, new WeakReference<>(state));
        view.addOnAttachStateChangeListener(state);
        if (notificationBackground.isInstance(view) || mediaClass.isInstance(view))
            view.addOnLayoutChangeListener(state);
        if (view.isAttachedToWindow()) state.onViewAttachedToWindow(view);
    }

    /**
     * Reads public fields of the panel by name. Any failure aborts the loop, so a missing
     * mBrightnessSlider also leaves mVolumeSlider unobserved. The connectivity wrapper is observed
     * with role 1.
     */
    void observePanel(View panel) {
        try {
            for (String name : new String[]{
                    "mConnectivityTilesWrapper", "mBrightnessSlider", "mVolumeSlider"}) {
                if (name.equals("mConnectivityTilesWrapper"))
                    observe((View) panel.getClass().getField(name).get(panel), 1);
                else observe((View) panel.getClass().getField(name).get(panel));
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot find live tile backdrop surfaces", error);
        }
    }

    /**
     * Lets the compositor watch the window root and root view for idle warmup. This is skipped
     * when there is no compositor or both switches are off.
     */
    private void observeWarmup(View view) {
        if (batchCompositor == null
                || !enabled.getAsBoolean() && !notificationsEnabled.getAsBoolean())
            return;
        try {
            Object root = getRoot.invoke(view);
            if (root != null) batchCompositor.observe(root, view.getRootView());
        } catch (ReflectiveOperationException error) {
            log.accept("Cannot schedule idle backdrop warmup", error);
        }
    }

    /**
     * Passes the compositor a list of all six settings. Each boxed value is cast to Serializable
     * so Arrays.asList yields one element type. It then updates every live State and queues
     * prewarm attachment.
     */
    void refresh() {
        if (batchCompositor != null) {
            batchCompositor.settingsChanged(Arrays.asList(
                    (Serializable) enabled.getAsBoolean(),
                    (Serializable) notificationsEnabled.getAsBoolean(),
                    (Serializable) saturationAmount.getAsDouble(),
                    (Serializable) notificationSaturation.getAsDouble(),
                    (Serializable) networkStyle.getAsInt(),
                    (Serializable) (corners != null && corners.isEnabled())));
            batchCompositor.refreshWarmups();
        }
        for (WeakReference<State> reference : states.values()) {
            State state = reference.get();
            if (state != null) state.update();
        }
        schedulePrewarmAttach();
    }

    /**
     * The idle handler attaches at most four pending States per idle pass and returns true to stay
     * registered when a fifth is found. For example, ten pending States are attached as four, four
     * and two over three idle passes. It rechecks the compositor and switches on each pass, since
     * they may change between scheduling and idling.
     */
    private void schedulePrewarmAttach() {
        if (prewarmAttachScheduled || batchCompositor == null || batchFailed) return;
        if (!enabled.getAsBoolean() && !notificationsEnabled.getAsBoolean()) return;
        prewarmAttachScheduled = true;
        Looper.getMainLooper().getQueue().addIdleHandler(() -> {
            prewarmAttachScheduled = false;
            if (batchCompositor == null || batchFailed) return false;
            if (!enabled.getAsBoolean() && !notificationsEnabled.getAsBoolean())
                return false;
            int budget = 4;
            boolean remaining = false;
            for (WeakReference<State> reference : states.values()) {
                State state = reference.get();
                if (state == null || !state.needsPrewarmAttach()) continue;
                if (budget <= 0) {
                    remaining = true;
                    break;
                }
                state.prewarmAttach();
                budget--;
            }
            if (remaining) {
                prewarmAttachScheduled = true;
                return true;
            }
            return false;
        });
    }

    /**
     * Radius bits fill the high 32 bits of the key and smoothness bits the low 32. The mask stops
     * a negative smoothness bit pattern from sign-extending over the radius half. The returned
     * array is the cached one, so callers only read it.
     */
    private float[] cachedCurvePoints(float radius, float smooth) throws ReflectiveOperationException {
        long key = (long) Float.floatToIntBits(radius) << 32
                | Float.floatToIntBits(smooth) & 0xffffffffL;
        float[] cached = CURVE_CACHE.get(key);
        if (cached != null) return cached;
        float[] points = (float[]) curvePoints.invoke(createCurve.invoke(curveCompanion, radius, smooth));
        if (CURVE_CACHE.size() < 64) CURVE_CACHE.put(key, points);
        return points;
    }

    /**
     * Tracks one view. Measured geometry lives in scratch fields that are reused on every update.
     * The applied copies and the previous values record what was last written to tileData, so the
     * compositor is marked dirty only when something changed.
     */
    private final class State implements View.OnAttachStateChangeListener,
            View.OnLayoutChangeListener, ViewTreeObserver.OnPreDrawListener {
        final WeakReference<View> owner;
        // networkRole: 0 other surface, 1 whole network card, 2 separate network row, 3 dialog
        final int networkRole, backgroundId, radiusId;
        final boolean slider, notification, media;
        final Outline outline = new Outline();
        final Rect bounds = new Rect(), clipRect = new Rect();
        final RectF visibleBounds = new RectF(), ancestorBounds = new RectF();
        final Matrix toAncestor = new Matrix(), fromAncestor = new Matrix();
        final RectF appliedClip = new RectF();
        final RectF clipHole = new RectF();
        final RectF appliedHole = new RectF();
        final float[] holeRadii = new float[4];
        final float[] appliedHoleRadii = new float[4];
        /**
         * Up to four rounded media clips, one per shader slot. Only the first mediaClipCount
         * entries are valid after a clip walk.
         */
        final RectF[] mediaClips = {
                new RectF(), new RectF(), new RectF(), new RectF()
        };
        final float[][] mediaClipRadii = new float[4][4];
        /**
         * The root whose drawable is installed. update() removes the effect when the current root
         * differs, so a view moved to another window gets a drawable from that window.
         */
        WeakReference<Object> effectRoot = new WeakReference<>(null);
        /**
         * Eight floats per slot: left, top, right and bottom relative to the bounds, then the top
         * and bottom radius pairs. NaN after remove() never compares equal, which forces the next
         * write.
         */
        final float[][] appliedMediaClips = new float[4][8];
        final float[] mappedMediaRadius = new float[2];
        /**
         * A -1 sentinel forces the next notification update to write all four corner radii.
         */
        final float[] appliedNotificationCorners = {-1, -1, -1, -1};
        /**
         * Shared with the compositor. Every write happens while holding its monitor.
         */
        final TileBackdropBatch.Tile tileData = new TileBackdropBatch.Tile();
        TileBackdropBatch.Batch batch;
        int mediaClipCount;
        /**
         * Frame sequence of the last full ancestor walk; -1 before any walk. It is used to
         * throttle clip walks during motion.
         */
        long lastClipFrame = -1;
        ViewTreeObserver observer;
        WeakReference<Object> cachedRoot = new WeakReference<>(null);
        /**
         * Limits observeWarmup to one call per attach while the batch for the root is not ready
         * yet.
         */
        boolean warmupObserved;
        Drawable effect;
        final Rect appliedBounds = new Rect();
        /**
         * The -1 sentinels cannot equal a real radius, smoothing, saturation (clamped to 0 to 1)
         * or boost (0 or 0.1), so the first update always writes them.
         */
        float previousRadius = -1;
        float previousSmoothness = -1;
        float previousSaturation = -1;
        float previousBrightnessBoost = -1;
        /**
         * Set when creation or an update throws. It blocks further attempts until the view
         * detaches, which clears it.
         */
        boolean failed;
        /**
         * Whether the last visibility call left the drawable visible with non-zero alpha. It gates
         * invalidation and the re-bind on becoming visible.
         */
        boolean drawableRenderable;

        /**
         * Kind flags are fixed at construction from the view's class; getIdentifier returns 0 when
         * a resource name is absent.
         */
        State(View view, int networkRole) {
            this.owner = new WeakReference<>(view);
            this.networkRole = networkRole;
            slider = view.getClass().getName().equals(SLIDER_OWNER);
            notification = notificationBackground.isInstance(view);
            media = mediaClass.isInstance(view);
            backgroundId = view.getResources().getIdentifier(
                    "background", "id", "com.android.systemui");
            radiusId = slider
                    ? view.getResources().getIdentifier("qs_corner_radius", "dimen",
                    "com.android.systemui") : 0;
        }

        /**
         * The guard registers the pre-draw listener once per live ViewTreeObserver, so a second
         * attach callback for the same window does nothing. Attaching to a new observer
         * re-registers, drops the cached root, retries warmup, and updates. If update() left no
         * effect, prewarming is queued.
         */
        @Override
        public void onViewAttachedToWindow(View view) {
            if (observer != view.getViewTreeObserver() || !observer.isAlive()) {
                observer = view.getViewTreeObserver();
                observer.addOnPreDrawListener(this);
                cachedRoot.clear();
                warmupObserved = false;
                observeWarmup(view);
                update();
                if (effect == null) schedulePrewarmAttach();
            }
        }

        /**
         * Updates only when the frame moved or no effect exists yet, because a pure relayout at
         * the same place leaves bounds and clips unchanged.
         */
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left != oldLeft || top != oldTop || right != oldRight
                    || bottom != oldBottom || effect == null) {
                update();
            }
        }

        /**
         * Clears failed so a later attach retries from scratch; the removed effect and cleared
         * caches make that attach rebuild everything.
         */
        @Override
        public void onViewDetachedFromWindow(View view) {
            if (observer != null && observer.isAlive())
                observer.removeOnPreDrawListener(this);
            observer = null;
            cachedRoot.clear();
            warmupObserved = false;
            remove(view);
            failed = false;
        }

        /**
         * Always returns true, so drawing is never cancelled. A disabled switch removes the
         * effect, while a hidden view only hides it. During shade motion, a positioned effect is
         * updated only if the budget still allows 1500000L; otherwise the frame is marked deferred
         * so the settled refresh catches up.
         */
        @Override
        public boolean onPreDraw() {
            View view = owner.get();
            if (view == null) return true;
            if (!(notification || media ? notificationsEnabled : enabled).getAsBoolean()) {
                if (effect != null) remove(view);
                return true;
            }
            if (!view.isShown()) {
                if (effect != null && drawableRenderable)
                    setEffectVisibility(false, 0);
                return true;
            }
            ShadeMotionBudget.beginFrameIfNeeded();
            if (!ShadeMotionBudget.isAnimating() || effect == null || appliedBounds.isEmpty()
                    || ShadeMotionBudget.hasBudget(1500000L)) {
                update();
            } else {
                ShadeMotionBudget.markDeferred();
            }
            return true;
        }

        /**
         * Detaches the drawable from the overlay and resets every applied cache and sentinel, so
         * the next update rebuilds and rewrites all tile data.
         */
        void remove(View view) {
            if (effect != null) {
                effect.setVisible(false, false);
                view.getOverlay().remove(effect);
            }
            effect = null;
            effectRoot.clear();
            appliedBounds.setEmpty();
            appliedClip.setEmpty();
            appliedHole.setEmpty();
            Arrays.fill(appliedHoleRadii, 0f);
            batch = null;
            previousSmoothness = -1;
            previousRadius = -1;
            previousSaturation = -1;
            previousBrightnessBoost = -1;
            drawableRenderable = false;
            for (float[] row : appliedMediaClips) Arrays.fill(row, Float.NaN);
        }

        /**
         * True only for attached views without an effect, not failed, with their switch on, and
         * with a role that fits the network style. Style 0 allows the whole card (role 1) but not
         * rows (role 2); any other style allows the reverse.
         */
        boolean needsPrewarmAttach() {
            if (effect != null || failed) return false;
            View view = owner.get();
            if (view == null || !view.isAttachedToWindow()) return false;
            if (!(notification || media ? notificationsEnabled : enabled).getAsBoolean())
                return false;
            boolean split = networkStyle.getAsInt() != 0;
            return (networkRole != 1 || !split) && (networkRole != 2 || split);
        }

        /**
         * Creates and binds the drawable ahead of the first visible update and adds it with alpha
         * 0 and hidden, so update() only has to fill data and show it. A null batch from prepare()
         * or a zero source id simply returns, leaving the view pending for a later idle pass.
         */
        void prewarmAttach() {
            View view = owner.get();
            if (view == null || effect != null || failed || !view.isAttachedToWindow()) return;
            if (batchCompositor == null || batchFailed) return;
            Object root = cachedRoot.get();
            if (root == null) {
                try {
                    root = getRoot.invoke(view);
                } catch (ReflectiveOperationException ignored) {
                    return;
                }
                if (root != null) cachedRoot = new WeakReference<>(root);
            }
            if (root == null) return;
            TileBackdropBatch.Batch ready = batchCompositor.prepare(root);
            if (ready == null) return;
            try {
                Map<Object, Long> registry = media ? mediaEffects : effects;
                Long id = registry.get(root);
                if (id == null) {
                    id = batchCompositor.sourceId(root, media);
                    if (id == 0) return;
                    registry.put(root, id);
                    if (!media) shaderId = id;
                    liveShaderIds.add(id);
                }
                effect = (Drawable) createDrawable.invoke(root, id);
                batch = ready;
                batchCompositor.bindTile(effect, tileData);
                effectRoot = new WeakReference<>(root);
                synchronized (tileData) {
                    tileData.notification = notification ? 1f : 0f;
                }
                effect.setAlpha(0);
                effect.setVisible(false, false);
                drawableRenderable = false;
                view.getOverlay().add(effect);
                Arrays.fill(appliedNotificationCorners, -1f);
            } catch (ReflectiveOperationException | RuntimeException error) {
                remove(view);
                failed = true;
                log.accept("Cannot pre-attach live tile backdrop", error);
            }
        }

        /**
         * Gates run in order: switch and attachment, compositor health, root and batch readiness,
         * the detail screen, network role, failure and zero size. Then the method folds in alpha,
         * picks the shape, walks clips, creates the effect if needed, writes only changed tile
         * data, and sets visibility. A zero-size view returns without hiding an existing effect.
         */
        void update() {
            View view = owner.get();
            if (view == null) return;
            if (!(notification || media ? notificationsEnabled : enabled).getAsBoolean()
                    || !view.isAttachedToWindow()) {
                if (effect != null) remove(view);
                return;
            }
            if (batchCompositor == null || batchFailed) {
                if (effect != null) remove(view);
                return;
            }
            Object root = cachedRoot.get();
            if (root == null) {
                try {
                    root = getRoot.invoke(view);
                } catch (ReflectiveOperationException error) {
                    log.accept("Cannot find backdrop window", error);
                    return;
                }
                if (root != null) cachedRoot = new WeakReference<>(root);
            }
            // prepare() returning null means the root's batch is not ready; warmup is requested
            // once per attach and the view waits.
            batch = root == null ? null : batchCompositor.prepare(root);
            if (batch == null) {
                if (!warmupObserved) {
                    warmupObserved = true;
                    observeWarmup(view);
                }
                return;
            }
            if (!notification && !media && networkRole != 3 && detailShowing) {
                if (effect != null) setEffectVisibility(false, 0);
                return;
            }
            boolean split = networkStyle.getAsInt() != 0;
            if ((networkRole == 1 && split) || (networkRole == 2 && !split)) {
                remove(view);
                return;
            }
            if (failed || view.getWidth() == 0 || view.getHeight() == 0) return;
            try {
                // Effective alpha is the view's alpha times the notification drawable alpha over
                // 255 times every ancestor's alpha. For example, 1 times 128/255 times a parent at
                // 0.5 gives about 0.251, drawn as round(0.251*255)=64. An ancestor that is not
                // VISIBLE hides the effect regardless of alpha.
                float alpha = view.getAlpha();
                if (alpha <= 0 || view.getVisibility() != View.VISIBLE) {
                    if (effect != null) setEffectVisibility(false, 0);
                    return;
                }
                if (notification) {
                    alpha *= notificationAlpha.getInt(view) / 255f;
                    if (alpha <= 0) {
                        if (effect != null) setEffectVisibility(false, 0);
                        return;
                    }
                }
                boolean visibleBranch = true;
                for (ViewParent parent = view.getParent(); parent instanceof View ancestor;
                     parent = ancestor.getParent()) {
                    if (ancestor.getVisibility() != View.VISIBLE) {
                        visibleBranch = false;
                        break;
                    }
                    float ancestorAlpha = ancestor.getAlpha();
                    if (ancestorAlpha <= 0) {
                        alpha = 0;
                        break;
                    }
                    alpha *= ancestorAlpha;
                }
                if (!visibleBranch || alpha <= 0) {
                    if (effect != null) setEffectVisibility(false, 0);
                    return;
                }
                // The shape comes from the notification's mBackground or a tile's
                // backgroundDrawable field rather than the view background. Inside a
                // LayerDrawable, the layer with the background id is used when present.
                Drawable background = view.getBackground();
                if (notification) {
                    background = (Drawable) notificationDrawable.get(view);
                } else if (tileBackground.getDeclaringClass().isInstance(view)) {
                    background = (Drawable) tileBackground.get(view);
                } else if (customTileBackground.getDeclaringClass().isInstance(view)) {
                    background = (Drawable) customTileBackground.get(view);
                }
                outline.setEmpty();
                if (background instanceof LayerDrawable layers) {
                    Drawable surface = layers.findDrawableByLayerId(backgroundId);
                    if (surface != null) background = surface;
                }
                boolean smooth = smoothDrawable.isInstance(background);
                float radius;
                float smoothing = 0f;
                int actualHeight = -1;
                // A notification without a drawable loses its effect. Its bounds depend on the
                // actual rather than measured width and height and on the bottom clip and rounding
                // flags; the radius is the int clip corner radius.
                if (notification) {
                    if (background == null) {
                        remove(view);
                        return;
                    }
                    actualHeight = (int) notificationActualHeight.invoke(view);
                    NotificationBackdropGeometry.setBounds(bounds, view.getWidth(),
                            (int) notificationActualWidth.invoke(view), actualHeight,
                            notificationClipBottom.getInt(view),
                            notificationBottomRounded.getBoolean(view),
                            notificationBottomClips.getBoolean(view),
                            notificationExpanding.getBoolean(view),
                            (boolean) notificationAlignedRight.invoke(view));
                    radius = notificationRadius.getInt(view);
                } else if (media) {
                    bounds.set(0, 0, view.getWidth(), view.getHeight());
                    radius = Math.max(0f, mediaRadius.getFloat(view));
                    smooth = false;
                } else if (slider) {
                    bounds.set(0, 0, view.getWidth(), view.getHeight());
                    radius = view.getResources().getDimension(radiusId);
                    smooth = smoothCornersEnabled.getBoolean(null);
                    if (smooth) {
                        smoothing = 0.2f;
                        radius = Math.min(radius, Math.min(bounds.width(), bounds.height())
                                / ((smoothing + 1f) * 2f));
                    }
                } else if (smooth) {
                    bounds.set(background.getBounds());
                    radius = smoothRadius.getFloat(background);
                    smoothing = smoothness.getFloat(background);
                } else {
                    if (background != null) background.getOutline(outline);
                    if (!outline.getRect(bounds) && view.getOutlineProvider() != null) {
                        view.getOutlineProvider().getOutline(view, outline);
                    }
                    if (!outline.getRect(bounds)) {
                        remove(view);
                        return;
                    }
                    radius = Math.max(0f, outline.getRadius());
                }
                if (bounds.isEmpty()) {
                    remove(view);
                    return;
                }
                // During motion, a tile with a live effect reuses its last clip when the last walk
                // was less than two frames ago. Frame 10 walks, frame 11 reuses and frame 12 walks
                // again. The clip hole from the last walk is kept as well, because only the walk
                // resets it.
                boolean motion = ShadeMotionBudget.isAnimating();
                long frame = ShadeMotionBudget.currentFrameSeq();
                boolean throttleClip = motion && !notification && !media && effect != null
                        && !appliedClip.isEmpty()
                        && lastClipFrame >= 0 && frame - lastClipFrame < 2;
                if (throttleClip) {
                    visibleBounds.set(appliedClip);
                    ShadeMotionBudget.markDeferred();
                } else {
                    updateVisibleBounds(view);
                    lastClipFrame = frame;
                }
                if (bounds.isEmpty() || visibleBounds.isEmpty()) {
                    if (effect != null) setEffectVisibility(false, 0);
                    return;
                }
                // Unless the expand animation is running, rows clipped away at the top or bottom
                // of the notification are cut from the visible area.
                if (notification && !notificationExpanding.getBoolean(view)) {
                    intersectClip(bounds.left, notificationClipTop.getInt(view),
                            bounds.right, actualHeight - notificationClipBottom.getInt(view));
                }
                // The corner hooks replace the tile radius; smoothing stays on only if the
                // background was smooth and the hooks return a positive smoothing.
                if (!notification && !media && networkRole != 3 && corners != null
                        && corners.isEnabled()) {
                    radius = corners.radius(view, bounds.width(), bounds.height());
                    smoothing = smooth ? corners.smoothing(radius, bounds.width(),
                            bounds.height()) : 0f;
                    smooth &= smoothing > 0f;
                }
                if (effectRoot.get() != root) remove(view);
                boolean dataChanged = false;
                // One effect id per root and kind is shared by every State in that window. The new
                // drawable is bound to this State's tile and added to the overlay, and all data
                // counts as changed.
                if (effect == null) {
                    Map<Object, Long> registry = media ? mediaEffects : effects;
                    Long id = registry.get(root);
                    if (id == null) {
                        id = batchCompositor.sourceId(root, media);
                        if (id == 0) return;
                        registry.put(root, id);
                        if (!media) shaderId = id;
                        liveShaderIds.add(id);
                    }
                    effect = (Drawable) createDrawable.invoke(root, id);
                    if (batchCompositor != null) {
                        batch = batchCompositor.prepare(root);
                        batchCompositor.bindTile(effect, tileData);
                    }
                    effectRoot = new WeakReference<>(root);
                    view.getOverlay().add(effect);
                    synchronized (tileData) {
                        tileData.notification = notification ? 1f : 0f;
                    }
                    dataChanged = true;
                    Arrays.fill(appliedNotificationCorners, -1f);
                }
                if (media) dataChanged |= updateMediaUniforms();
                // A non-layered drawable uses the single radius for all corners. Otherwise the
                // even entries 0, 2, 4 and 6 of the radii array are read, which hold the x radii
                // in top-left, top-right, bottom-right, bottom-left order. The shader picks one
                // per quadrant of the shape.
                if (notification) {
                    float[] radii = (float[]) notificationRadii.get(view);
                    boolean uniform = !(notificationDrawable.get(view) instanceof LayerDrawable);
                    float top = uniform ? radius : radii[0];
                    float topTrailing = uniform ? radius : radii[2];
                    float bottomTrailing = uniform ? radius : radii[4];
                    float bottom = uniform ? radius : radii[6];
                    if (appliedNotificationCorners[0] != top
                            || appliedNotificationCorners[1] != topTrailing
                            || appliedNotificationCorners[2] != bottomTrailing
                            || appliedNotificationCorners[3] != bottom) {
                        synchronized (tileData) {
                            tileData.notificationCorners[0] = top;
                            tileData.notificationCorners[1] = topTrailing;
                            tileData.notificationCorners[2] = bottomTrailing;
                            tileData.notificationCorners[3] = bottom;
                        }
                        appliedNotificationCorners[0] = top;
                        appliedNotificationCorners[1] = topTrailing;
                        appliedNotificationCorners[2] = bottomTrailing;
                        appliedNotificationCorners[3] = bottom;
                        dataChanged = true;
                    }
                }
                // New bounds resize the drawable, re-record its tracking render node at the new
                // size, and reset the applied clip and hole. Those values are stored relative to
                // the bounds origin, so they must be rewritten against the new one.
                if (!appliedBounds.equals(bounds)) {
                    effect.setBounds(bounds);
                    synchronized (tileData) {
                        tileData.width = bounds.width();
                        tileData.height = bounds.height();
                    }
                    RenderNode tracker = (RenderNode) trackerNode.get(effect);
                    tracker.beginRecording(bounds.width(), bounds.height());
                    tracker.endRecording();
                    appliedBounds.set(bounds);
                    appliedClip.setEmpty();
                    appliedHole.setEmpty();
                    Arrays.fill(appliedHoleRadii, Float.NaN);
                    dataChanged = true;
                }
                // The clip is stored relative to the bounds origin. For example, bounds
                // (10,20,110,70) with visible area (10,30,110,70) give a clip of (0,10,100,50).
                if (!appliedClip.equals(visibleBounds)) {
                    synchronized (tileData) {
                        tileData.clip[0] = visibleBounds.left - bounds.left;
                        tileData.clip[1] = visibleBounds.top - bounds.top;
                        tileData.clip[2] = visibleBounds.right - bounds.left;
                        tileData.clip[3] = visibleBounds.bottom - bounds.top;
                    }
                    appliedClip.set(visibleBounds);
                    dataChanged = true;
                }
                // The hole keeps only the mapped x radius (entry 0) and y radius (entry 3); the
                // other two radius components are written as zero.
                if (!appliedHole.equals(clipHole)
                        || !Arrays.equals(appliedHoleRadii, holeRadii)) {
                    synchronized (tileData) {
                        tileData.hole[0] = clipHole.left - bounds.left;
                        tileData.hole[1] = clipHole.top - bounds.top;
                        tileData.hole[2] = clipHole.right - bounds.left;
                        tileData.hole[3] = clipHole.bottom - bounds.top;
                        tileData.holeRadii[0] = holeRadii[0];
                        tileData.holeRadii[1] = holeRadii[3];
                        tileData.holeRadii[2] = 0f;
                        tileData.holeRadii[3] = 0f;
                    }
                    appliedHole.set(clipHole);
                    System.arraycopy(holeRadii, 0, appliedHoleRadii, 0, 4);
                    dataChanged = true;
                }
                // The curve points are read as four corner rows of four floats, and any row entry
                // past the end of the array becomes zero. They are recomputed only when the radius
                // or smoothing changes, and only for smooth corners.
                if (radius != previousRadius || smoothing != previousSmoothness) {
                    float[] points = smooth ? cachedCurvePoints(radius, smoothing) : null;
                    synchronized (tileData) {
                        tileData.smooth = smooth ? 1f : 0f;
                        tileData.radius = radius;
                        if (points != null) {
                            for (int i = 0; i < 4; i++) {
                                int j = i * 4;
                                float[] dst = tileData.corners[i];
                                dst[0] = points[j];
                                dst[1] = points[j + 1];
                                dst[2] = j + 2 < points.length ? points[j + 2] : 0f;
                                dst[3] = j + 3 < points.length ? points[j + 3] : 0f;
                            }
                        }
                    }
                    previousRadius = radius;
                    previousSmoothness = smoothing;
                    dataChanged = true;
                }
                boolean visible = !visibleBounds.isEmpty();
                // Notifications and media follow the notification saturation setting and
                // everything else the tile setting; either is clamped to 0 to 1 before use.
                float saturation = (float) Math.max(0, Math.min(1,
                        (notification || media ? notificationSaturation
                                : saturationAmount).getAsDouble()));
                if (saturation != previousSaturation) {
                    synchronized (tileData) {
                        tileData.saturation = saturation;
                    }
                    previousSaturation = saturation;
                    dataChanged = true;
                }
                // The 0.1 boost applies only when the configuration's night mode is on. The trace
                // reports saturation and boost plus one because the shader scales by one plus each
                // value.
                float brightnessBoost = (view.getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                        == android.content.res.Configuration.UI_MODE_NIGHT_YES
                        ? 0.1f : 0f;
                if (brightnessBoost != previousBrightnessBoost) {
                    synchronized (tileData) {
                        tileData.brightnessBoost = brightnessBoost;
                    }
                    previousBrightnessBoost = brightnessBoost;
                    dataChanged = true;
                }
                // The compositor is marked dirty only when tile data changed. The drawable is
                // invalidated only when it is already renderable, and during motion that is
                // deferred to the settled refresh.
                if (dataChanged && batchCompositor != null) batchCompositor.markDirty();
                setEffectVisibility(visible,
                        Math.round(Math.max(0, Math.min(1, alpha)) * 255));
                if (dataChanged && drawableRenderable) {
                    if (!motion) effect.invalidateSelf();
                    else ShadeMotionBudget.markDeferred();
                }
                // Traces once per view class, the first time an instance of it is visible at
                // almost full alpha.
                if (visible && alpha > 0.99f
                        && reportedTypes.add(view.getClass().getName())) {
                    trace.accept("Live tile backdrop compositor attached: view="
                            + view.getClass().getSimpleName() + ", bounds=" + bounds
                            + ", saturation=" + (saturation + 1f)
                            + ", brightness=" + (brightnessBoost + 1f)
                            + ", contrast=1.0");
                }
            } catch (ReflectiveOperationException | RuntimeException error) {
                remove(view);
                failed = true;
                log.accept("Cannot render live saturated tile backdrop", error);
            }
        }

        /**
         * Callers check that effect is non-null. On the change to renderable, the bounds are
         * reapplied and the drawable invalidated, so it draws with current data after a hidden
         * period.
         */
        private void setEffectVisibility(boolean visible, int alpha) {
            effect.setAlpha(alpha);
            effect.setVisible(visible, false);
            boolean renderable = visible && alpha > 0;
            if (renderable && !drawableRenderable) {
                effect.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
                effect.invalidateSelf();
            }
            drawableRenderable = renderable;
        }

        /**
         * Starts from the shape bounds and walks up to the root. It tracks a plain offset while
         * every step is a pure translation and switches to a full matrix and its inverse once any
         * non-identity matrix appears. Each ancestor clip is mapped back into view coordinates and
         * intersected. It also collects the rounded clip hole and the rounded media clips.
         */
        private void updateVisibleBounds(View view) throws ReflectiveOperationException {
            visibleBounds.set(bounds);
            clipHole.setEmpty();
            Arrays.fill(holeRadii, 0f);
            if (view.getClipBounds(clipRect)) {
                intersectClip(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
            }
            mediaClipCount = 0;
            View child = view;
            boolean hasTransform = false;
            float offsetX = 0f;
            float offsetY = 0f;
            if (media) {
                Rect transitionClip = (Rect) transitionBounds.get(view);
                intersectClip(transitionClip.left, transitionClip.top,
                        transitionClip.right, transitionClip.bottom);
            }
            // Each step shifts by the child's position minus the ancestor's scroll. A child at
            // left 30 in an ancestor scrolled by 10 adds 20, so the ancestor's x=0 maps to -20 in
            // view coordinates.
            for (ViewParent parent = child.getParent(); parent instanceof View ancestor;
                 child = ancestor, parent = child.getParent()) {
                Matrix childMatrix = child.getMatrix();
                int dx = child.getLeft() - ancestor.getScrollX();
                int dy = child.getTop() - ancestor.getScrollY();
                // Once a transform appears, every later step must use the matrix, because an
                // offset can't express it. A matrix that cannot be inverted, such as a zero scale,
                // hides the effect.
                if (hasTransform || !childMatrix.isIdentity()) {
                    if (!hasTransform) {
                        toAncestor.setTranslate(offsetX, offsetY);
                        hasTransform = true;
                    }
                    toAncestor.postConcat(childMatrix);
                    toAncestor.postTranslate(dx, dy);
                    if (!toAncestor.invert(fromAncestor)) {
                        visibleBounds.setEmpty();
                        return;
                    }
                } else {
                    offsetX += dx;
                    offsetY += dy;
                }
                // A row that clips this child contributes the bounds of its custom or default clip
                // path; an empty path hides the effect. For notifications, the path's sides may
                // also narrow the shape bounds, and an emptied shape hides the effect.
                if ((notification || media) && notificationOutline.isInstance(ancestor)
                        && (boolean) rowNeedsClip.invoke(ancestor, child)) {
                    Path path = (Path) rowCustomClip.invoke(ancestor, child);
                    if (path == null) path = (Path) rowClip.invoke(ancestor, false);
                    if (path.isEmpty()) {
                        visibleBounds.setEmpty();
                        return;
                    }
                    path.computeBounds(ancestorBounds, true);
                    if (hasTransform) fromAncestor.mapRect(ancestorBounds);
                    else ancestorBounds.offset(-offsetX, -offsetY);
                    if (notification) {
                        NotificationBackdropGeometry.clipSides(bounds,
                                ancestorBounds.left, ancestorBounds.right);
                    }
                    intersectClip(ancestorBounds.left, ancestorBounds.top,
                            ancestorBounds.right, ancestorBounds.bottom);
                    if (bounds.isEmpty()) {
                        visibleBounds.setEmpty();
                        return;
                    }
                }
                if (notification && notificationStack.isInstance(ancestor)
                        && stackClipping.getBoolean(ancestor)) {
                    mapClip(stackClipLeft.getInt(ancestor), stackClipTop.getInt(ancestor),
                            stackClipRight.getInt(ancestor), stackClipBottom.getInt(ancestor),
                            hasTransform, offsetX, offsetY);
                }
                // For media, the stack path takes top radius entry 0 and bottom radius entry 4,
                // and the media container clips to its clipHeight with one radius. A rectangular
                // outline of any outline-clipping ancestor also becomes a rounded clip.
                if (media) {
                    if (notificationStack.isInstance(ancestor)
                            && stackClipping.getBoolean(ancestor)) {
                        Path path = (Path) stackMediaPath.get(ancestor);
                        if (path.isEmpty()) {
                            visibleBounds.setEmpty();
                            return;
                        }
                        path.computeBounds(ancestorBounds, true);
                        float[] radii = (float[]) stackMediaRadii.get(ancestor);
                        addMediaClip(ancestorBounds.left, ancestorBounds.top,
                                ancestorBounds.right, ancestorBounds.bottom,
                                radii[0], radii[4], hasTransform, offsetX, offsetY);
                    }
                    if (transitionClass.isInstance(ancestor)) {
                        Rect clip = (Rect) transitionBounds.get(ancestor);
                        mapClip(clip.left, clip.top, clip.right, clip.bottom,
                                hasTransform, offsetX, offsetY);
                    }
                    if (mediaContainerClass.isInstance(ancestor)) {
                        addMediaClip(0, 0, ancestor.getWidth(),
                                mediaClipHeight.getInt(ancestor),
                                mediaContainerRadius.getFloat(ancestor),
                                hasTransform, offsetX, offsetY);
                    }
                    if (ancestor.getClipToOutline()
                            && ancestor.getOutlineProvider() != null) {
                        outline.setEmpty();
                        ancestor.getOutlineProvider().getOutline(ancestor, outline);
                        if (outline.getRect(clipRect)) {
                            addMediaClip(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom,
                                    Math.max(0f, outline.getRadius()), hasTransform, offsetX, offsetY);
                        }
                    }
                }
                if (mzQsContainer.isInstance(ancestor)) {
                    mapClip(0, 0, ancestor.getWidth(), ancestor.getHeight(),
                            hasTransform, offsetX, offsetY);
                }
                // Only a non-empty fancy clipping path creates a hole. Its bounds are shifted up
                // by the ancestor's translationY and mapped like other clips. The radius is mapped
                // as vectors (r,0) and (0,r) and made positive, giving x and y radii.
                if (qsContainer.isInstance(ancestor)) {
                    Path path = (Path) fancyClipPath.get(ancestor);
                    if (!path.isEmpty()) {
                        path.computeBounds(clipHole, true);
                        clipHole.offset(0, -ancestor.getTranslationY());
                        float radius = ((float[]) fancyClipRadii.get(ancestor))[0];
                        if (hasTransform) {
                            fromAncestor.mapRect(clipHole);
                            holeRadii[0] = radius;
                            holeRadii[1] = 0;
                            holeRadii[2] = 0;
                            holeRadii[3] = radius;
                            fromAncestor.mapVectors(holeRadii);
                            holeRadii[0] = Math.abs(holeRadii[0]);
                            holeRadii[3] = Math.abs(holeRadii[3]);
                        } else {
                            clipHole.offset(-offsetX, -offsetY);
                            holeRadii[0] = radius;
                            holeRadii[1] = 0;
                            holeRadii[2] = 0;
                            holeRadii[3] = radius;
                        }
                    }
                }
                if (ancestor instanceof ViewGroup group) {
                    if (group.getClipChildren()) {
                        mapClip(0, 0, ancestor.getWidth(), ancestor.getHeight(),
                                hasTransform, offsetX, offsetY);
                    }
                    if (group.getClipToPadding()) {
                        mapClip(ancestor.getPaddingLeft(), ancestor.getPaddingTop(),
                                ancestor.getWidth() - ancestor.getPaddingRight(),
                                ancestor.getHeight() - ancestor.getPaddingBottom(),
                                hasTransform, offsetX, offsetY);
                    }
                }
                if (ancestor.getClipBounds(clipRect)) {
                    mapClip(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom,
                            hasTransform, offsetX, offsetY);
                }
                // Stops the walk early once nothing remains visible.
                if (visibleBounds.isEmpty()) return;
            }
            // Intersects with the shape bounds last, because clipSides may have narrowed them
            // during the walk.
            intersectClip(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        private void addMediaClip(float left, float top, float right, float bottom,
                                  float radius, boolean hasTransform,
                                  float offsetX, float offsetY) {
            addMediaClip(left, top, right, bottom, radius, radius,
                    hasTransform, offsetX, offsetY);
        }

        /**
         * The rectangle is always intersected into the visible area. Only clips with a positive
         * radius take a shader slot, and a fifth rounded clip hides the effect entirely. Radii are
         * mapped as the vector (r,r) and made positive, so an ancestor scaled by 2 turns a radius
         * of 16 into 8.
         */
        private void addMediaClip(float left, float top, float right, float bottom,
                                  float topRadius, float bottomRadius,
                                  boolean hasTransform, float offsetX, float offsetY) {
            mapClip(left, top, right, bottom, hasTransform, offsetX, offsetY);
            if (topRadius <= 0 && bottomRadius <= 0) return;
            if (mediaClipCount >= mediaClips.length) {
                visibleBounds.setEmpty();
                return;
            }
            RectF clip = mediaClips[mediaClipCount];
            clip.set(left, top, right, bottom);
            if (hasTransform) fromAncestor.mapRect(clip);
            else clip.offset(-offsetX, -offsetY);
            float[] radii = mediaClipRadii[mediaClipCount++];
            for (int i = 0; i < 2; i++) {
                float radius = Math.max(0f, i == 0 ? topRadius : bottomRadius);
                if (hasTransform) {
                    mappedMediaRadius[0] = radius;
                    mappedMediaRadius[1] = radius;
                    fromAncestor.mapVectors(mappedMediaRadius);
                    radii[i * 2] = Math.abs(mappedMediaRadius[0]);
                    radii[i * 2 + 1] = Math.abs(mappedMediaRadius[1]);
                } else {
                    radii[i * 2] = radius;
                    radii[i * 2 + 1] = radius;
                }
            }
        }

        /**
         * Writes each slot relative to the bounds origin. Unused slots become zero boxes, which
         * the shader treats as no clip. hasMediaClips is recomputed only when some slot changed.
         */
        private boolean updateMediaUniforms() {
            boolean changed = false;
            boolean hasClips = false;
            for (int i = 0; i < mediaClips.length; i++) {
                RectF clip = mediaClips[i];
                float[] radii = mediaClipRadii[i];
                float[] applied = appliedMediaClips[i];
                float left = i < mediaClipCount ? clip.left - bounds.left : 0;
                float top = i < mediaClipCount ? clip.top - bounds.top : 0;
                float right = i < mediaClipCount ? clip.right - bounds.left : 0;
                float bottom = i < mediaClipCount ? clip.bottom - bounds.top : 0;
                float topRx = i < mediaClipCount ? radii[0] : 0;
                float topRy = i < mediaClipCount ? radii[1] : 0;
                float bottomRx = i < mediaClipCount ? radii[2] : 0;
                float bottomRy = i < mediaClipCount ? radii[3] : 0;
                hasClips |= right > left && bottom > top;
                if (applied[0] != left || applied[1] != top || applied[2] != right
                        || applied[3] != bottom || applied[4] != topRx
                        || applied[5] != topRy || applied[6] != bottomRx
                        || applied[7] != bottomRy) {
                    synchronized (tileData) {
                        float[] mc = tileData.mediaClips[i];
                        mc[0] = left; mc[1] = top; mc[2] = right; mc[3] = bottom;
                        float[] mr = tileData.mediaRadii[i];
                        mr[0] = topRx; mr[1] = topRy; mr[2] = bottomRx; mr[3] = bottomRy;
                    }
                    applied[0] = left; applied[1] = top; applied[2] = right;
                    applied[3] = bottom; applied[4] = topRx; applied[5] = topRy;
                    applied[6] = bottomRx; applied[7] = bottomRy;
                    changed = true;
                }
            }
            if (changed) {
                synchronized (tileData) { tileData.hasMediaClips = hasClips; }
            }
            return changed;
        }

        /**
         * Without a transform, the clip is only shifted by the accumulated offset; with one, its
         * mapped bounding rectangle is used.
         */
        private void mapClip(float left, float top, float right, float bottom,
                             boolean hasTransform, float offsetX, float offsetY) {
            if (hasTransform) {
                ancestorBounds.set(left, top, right, bottom);
                fromAncestor.mapRect(ancestorBounds);
                intersectClip(ancestorBounds.left, ancestorBounds.top,
                        ancestorBounds.right, ancestorBounds.bottom);
            } else {
                intersectClip(left - offsetX, top - offsetY, right - offsetX, bottom - offsetY);
            }
        }

        /**
         * RectF.intersect returns false and leaves the rectangle unchanged when there is no
         * overlap, so an empty result must be set explicitly. A degenerate clip also empties the
         * area.
         */
        private void intersectClip(float left, float top, float right, float bottom) {
            if (left >= right || top >= bottom || !visibleBounds.intersect(left, top, right, bottom))
                visibleBounds.setEmpty();
        }

    }
}
