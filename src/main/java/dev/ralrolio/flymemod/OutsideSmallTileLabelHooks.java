/*
 * Reserves an extra text row under every grid row that holds only 1x1 square tiles, hides those
 * tiles' own labels, and paints the labels below the tiles through a drawable added to the host's
 * view overlay. The constructor resolves the reflective handles once, and install() hooks measure,
 * layout, cell geometry, child animation, tile init and panel expansion. Row offsets are computed
 * before the grid's onMeasure runs and then reapplied wherever the host places children. Per-view
 * state lives in weak-keyed maps, so views are never kept alive by it. On grids, a touch listener
 * turns taps on some outside labels into native tile dialogs.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One instance serves every grid and edit panel. Mutable state is held in weak-keyed maps, a
 * ThreadLocal and volatile weak references, and is keyed by host view, square view or tile object.
 */
final class OutsideSmallTileLabelHooks {
    /**
     * Host class names are loaded through the constructor's class loader. A missing required class
     * makes construction throw. CONNECTIVITY_TILE and DND_TILE are loaded through optionalClass
     * and may end up null.
     */
    private static final String GRID = "com.flyme.systemui.controlcenter.qs.UnifiedTileLayout";
    private static final String PARAMS = "com.flyme.systemui.controlcenter.qs.CellLayoutLayoutParams";
    private static final String EDIT_PANEL = "com.flyme.systemui.controlcenter.qs.customize.TileWidgetLayoutContainer";
    private static final String SQUARE = "com.flyme.systemui.qs.tileimpl.SquareQSTileViewImpl";
    private static final String TRANSLATE = "com.flyme.systemui.controlcenter.qs.MultiTranslateDelegate";
    private static final String QS_IMPL = "com.flyme.systemui.qs.MzQSImpl";
    private static final String QS_TILE_IMPL = "com.android.systemui.qs.tileimpl.QSTileImpl";
    private static final String CONNECTIVITY_TILE = "com.flyme.systemui.qs.tiles.ConnectivityTile";
    private static final String DND_TILE = "com.android.systemui.qs.tiles.DndTile";
    private static final String TILE = "com.android.systemui.qs.tileimpl.QSTileViewImpl";
    /**
     * Action kinds come from actionKindForSpec. ACTION_NONE means the outside label is drawn
     * without a caret and findHitTarget ignores it.
     */
    private static final int ACTION_NONE = 0;

    /**
     * Both the short and the fully qualified component form of each spec are compared, so either
     * spelling of the same tile service maps to the data SIM action.
     */
    private static final String DATA_SIM_SPEC =
            "custom(dev.ralrolio.flymemod/.NetworkTileService$DataSim)";
    private static final String DATA_SIM_FULL_SPEC =
            "custom(dev.ralrolio.flymemod/dev.ralrolio.flymemod.NetworkTileService$DataSim)";
    private static final String MOBILE_SPEC =
            "custom(dev.ralrolio.flymemod/.NetworkTileService$Mobile)";
    private static final String MOBILE_FULL_SPEC =
            "custom(dev.ralrolio.flymemod/dev.ralrolio.flymemod.NetworkTileService$Mobile)";
    /**
     * ensureDndPlugin passes this package and class to setCustomTileReflectPlugin as a last
     * resort, when the host's plugin maps supply nothing for dnd.
     */
    private static final String FOCUS_PLUGIN_PKG = "com.android.settings";
    private static final String FOCUS_PLUGIN_CLASS =
            "com.meizu.settings.focusmode.plugin.FocusModePlugin";
    private static final int ACTION_DATA_SIM = 1;
    private static final int ACTION_DND_MODE = 2;

    /**
     * Receives the context of each grid, panel or square at the start of the measure and label
     * hooks, before enabled is read there.
     */
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> gridClass;
    private final Class<?> editPanelClass;
    private final Class<?> paramsClass;
    private final Class<?> squareClass;
    private final Class<?> stateClass;
    private final Class<?> tileInterfaceClass;
    private final Class<?> connectivityTileClass;
    private final Class<?> dndTileClass;
    /**
     * Public fields of the cell layout params. They hold the cell coordinates, the temporary
     * coordinates read while useTmpCoords is set, the spans, and the pixel y that this class
     * pushes down by the extra row height above a child.
     */
    private final Field lpCellX;
    private final Field lpCellY;
    private final Field lpTmpCellX;
    private final Field lpTmpCellY;
    private final Field lpUseTmp;
    private final Field lpSpanX;
    private final Field lpSpanY;
    private final Field lpY;
    private final Field gridCellMarginH;
    private final Field gridShakeAnimators;
    /**
     * Fields of the edit panel's two standard regions. Their occupancy grids give the occupied row
     * counts, and the height fields are enlarged in applyPanelRegionHeights after the panel
     * computes them.
     */
    private final Field panelSysOcc;
    private final Field panelNonSysOcc;
    private final Field panelSysHeight;
    private final Field panelNonSysTop;
    private final Field panelNonSysHeight;
    private final Field panelTotalHeight;
    private final Field panelMarginH;
    private final Method panelIsSys;
    private final Method panelIsNonSys;
    private final Field occCells;
    private final Field squareLabelVisible;
    private final Method squareGetLabelContainer;
    private final Method squareGetLabel;
    private final Method squareApplyConstraints;
    private final Method squareReposition;
    private final Method squareUpdateLabelVisibility;
    private final Field tileLabelField;
    private final Field tileLastStateField;
    private final Field tileSpecField;
    /**
     * setMeasuredDimension is protected on View, so it is called reflectively to grow the grid
     * after the original onMeasure has set its size.
     */
    private final Method viewSetMeasuredDimension;
    /**
     * Together these lead from a translation delegate to the view it moves. The setTranslation
     * hook uses them to redraw the overlay of that view's parent.
     */
    private final Field translateXFactory;
    private final Field factoryTarget;
    /**
     * Null when the expansion class has no mRootView field. In that case the expansion fade is
     * applied to every grid overlay.
     */
    private final Field qsImplRootField;
    /**
     * The handles from here to the end of the list are optional and may be null. Every use checks
     * for null first and otherwise skips the step.
     */
    private final Field qsTileHostField;
    private final Field qsTileOpeningField;
    private final Method qsTileGetPlugin;
    private final Method qsTileGetSpec;
    private final Method qsTileSetSpec;
    private final Method qsTileSetPlugin;
    private final Method qsTileSetReflectPlugin;
    private final Method qsTileShowCustomDialog;
    private final Method connSetPlugin;
    private final Object expandableCompanion;
    private final Method expandableFromView;
    private final Method expandableSetView;

    /**
     * The caret alpha is the label's final alpha times this factor. For example, a fully opaque
     * label at 255 gives round(255 * 0.54) = 138.
     */
    private static final float CARET_ALPHA_FACTOR = 0.54f;
    /**
     * resolveBaseTextColor chooses between these two opaque colors from the night-mode bit of the
     * host's configuration.
     */
    private static final int DARK_TEXT_COLOR = 0xFF000000;
    private static final int LIGHT_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * The weight passed to Typeface.create for every outside label and for the probe paint used in
     * computeMetrics.
     */
    private static final int MEDIUM_WEIGHT = 500;

    /**
     * The default supplier returns null, so the data SIM label falls back to the tile's own text.
     * Reads never need a null check, because setDataSimLabelSupplier swaps null for this same
     * default.
     */
    private volatile Supplier<String> dataSimLabelSupplier = () -> null;
    /**
     * Every map is keyed by a view with weak keys. When a grid, panel or square is collected, its
     * state, overlay and listener entries go with it.
     */
    private final Map<ViewGroup, GridLayoutState> gridStates = new WeakHashMap<>();
    private final Map<ViewGroup, EditPanelState> panelStates = new WeakHashMap<>();
    private final Map<ViewGroup, OutsideLabelsDrawable> overlays = new WeakHashMap<>();
    private final Map<ViewGroup, OutsideLabelTouchListener> touchListeners = new WeakHashMap<>();
    /**
     * The fade factor from 0 to 1 computed in the setQsExpansion hook. Only grid hosts get an
     * entry, and draw uses it to cap each label's alpha.
     */
    private final Map<ViewGroup, Float> expansionFades = new WeakHashMap<>();
    /**
     * Squares whose inner label is hidden because they sit in an outside row. restoreInnerLabel
     * removes the entry.
     */
    private final Map<View, Boolean> suppressedSquares = new WeakHashMap<>();
    /**
     * The tile object given to init for each square view. openDndModePicker uses it first, before
     * searching for a DND tile.
     */
    private final Map<View, Object> squareTiles = new WeakHashMap<>();
    private final Map<Typeface, Typeface> mediumTypefaces = new WeakHashMap<>();
    /**
     * Every square seen by a hook or a measure pass, so refresh can re-hide or restore labels on
     * all of them.
     */
    private final Set<View> trackedSquares = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds the grid whose animateChildToPosition is running on this thread, for the params setup
     * hook to read. The hook saves and restores the previous value, so nested calls leave the
     * outer grid in place.
     */
    private final ThreadLocal<ViewGroup> animatingGrid = new ThreadLocal<>();
    /**
     * The most recently seen connectivity tile, DND tile and tile host, held weakly. resolveTile
     * and hostOfTile fall back to these when a tile or host cannot be reached directly.
     */
    private volatile WeakReference<Object> activeConnectivityTile = new WeakReference<>(null);
    private volatile WeakReference<Object> activeDndTile = new WeakReference<>(null);
    private volatile WeakReference<Object> activeHost = new WeakReference<>(null);

    /**
     * Resolves every required class, field and method eagerly, so a missing member throws
     * ReflectiveOperationException here and not later inside a hook. Optional members resolve to
     * null instead. optionalField and optionalMethod also search superclasses and make what they
     * find accessible.
     */
    OutsideSmallTileLabelHooks(ClassLoader cl, Consumer<Context> settings, BooleanSupplier enabled,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.log = log;
        gridClass = cl.loadClass(GRID);
        editPanelClass = cl.loadClass(EDIT_PANEL);
        paramsClass = cl.loadClass(PARAMS);
        squareClass = cl.loadClass(SQUARE);
        stateClass = cl.loadClass("com.android.systemui.plugins.qs.QSTile$State");
        tileInterfaceClass = cl.loadClass("com.android.systemui.plugins.qs.QSTile");
        connectivityTileClass = optionalClass(cl, CONNECTIVITY_TILE);
        dndTileClass = optionalClass(cl, DND_TILE);
        Class<?> tileClass = cl.loadClass(TILE);
        lpCellX = paramsClass.getField("mCellX");
        lpCellY = paramsClass.getField("mCellY");
        lpTmpCellX = paramsClass.getField("mTmpCellX");
        lpTmpCellY = paramsClass.getField("mTmpCellY");
        lpUseTmp = paramsClass.getField("useTmpCoords");
        lpSpanX = paramsClass.getField("cellHSpan");
        lpSpanY = paramsClass.getField("cellVSpan");
        lpY = paramsClass.getField("y");
        gridCellMarginH = gridClass.getField("mCellMarginHorizontal");
        gridShakeAnimators = optionalField(gridClass, "mShakeAnimators");
        panelSysOcc = editPanelClass.getField("mSystemStandardGridOccupancy");
        panelNonSysOcc = editPanelClass.getField("mNonSystemStandardGridOccupancy");
        panelSysHeight = editPanelClass.getField("systemStandardRegionHeight");
        panelNonSysTop = editPanelClass.getField("nonSystemStandardRegionTop");
        panelNonSysHeight = editPanelClass.getField("nonSystemStandardRegionHeight");
        panelTotalHeight = editPanelClass.getField("totalHeight");
        panelMarginH = editPanelClass.getField("mCellMarginHorizontal");
        panelIsSys = editPanelClass.getMethod("isChildInSystemStandardRegion", View.class);
        panelIsNonSys = editPanelClass.getMethod("isChildInNonSystemStandardRegion", View.class);
        occCells = cl.loadClass("com.flyme.systemui.controlcenter.qs.GridOccupancy").getField("cells");
        squareLabelVisible = squareClass.getField("labelVisible");
        squareGetLabelContainer = squareClass.getMethod("getLabelContainer");
        squareGetLabel = squareClass.getMethod("getLabel");
        squareApplyConstraints = squareClass.getMethod("applyConstraints");
        squareReposition = squareClass.getMethod("repositionIconAndLabel");
        squareUpdateLabelVisibility = squareClass.getMethod("updateLabelVisibility");
        tileLabelField = tileClass.getField("label");
        tileLastStateField = tileClass.getField("lastState");
        tileSpecField = tileClass.getField("tileSpec");
        viewSetMeasuredDimension = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
        viewSetMeasuredDimension.setAccessible(true);
        translateXFactory = cl.loadClass(TRANSLATE).getField("mTranslationX");
        factoryTarget = cl.loadClass("com.flyme.systemui.controlcenter.qs.MultiPropertyFactory").getDeclaredField("mTarget");
        factoryTarget.setAccessible(true);
        // A missing expansion class or root field is ignored here and leaves qsImplRootField null.
        Field rootField = null;
        try {
            rootField = cl.loadClass(QS_IMPL).getField("mRootView");
        } catch (ReflectiveOperationException ignored) {
        }
        qsImplRootField = rootField;

        Class<?> qsTileImplClass = cl.loadClass(QS_TILE_IMPL);
        Class<?> expandableClass = cl.loadClass("com.android.systemui.animation.Expandable");
        Class<?> customPluginClass = optionalClass(cl, "com.android.systemui.plugins.CustomTilePlugin");
        qsTileHostField = optionalField(qsTileImplClass, "mHost");
        qsTileOpeningField = optionalField(qsTileImplClass, "OPENING");
        qsTileGetPlugin = optionalMethod(qsTileImplClass, "getPlugin", String.class);
        qsTileGetSpec = optionalMethod(qsTileImplClass, "getTileSpec");
        qsTileSetSpec = optionalMethod(qsTileImplClass, "setTileSpec", String.class);
        // setCustomTilePlugin takes the plugin class as its parameter type. When that class cannot
        // be loaded, the method cannot be looked up and stays null.
        qsTileSetPlugin = customPluginClass == null ? null
                : optionalMethod(qsTileImplClass, "setCustomTilePlugin", customPluginClass);
        qsTileSetReflectPlugin = optionalMethod(qsTileImplClass, "setCustomTileReflectPlugin", String.class, String.class);
        qsTileShowCustomDialog = optionalMethod(qsTileImplClass, "showCustomDialog", expandableClass);
        connSetPlugin = connectivityTileClass == null || customPluginClass == null ? null
                : optionalMethod(connectivityTileClass, "setPlugin", String.class, customPluginClass);
        // openTileDialog needs Expandable.Companion.fromView to build the argument for
        // showCustomDialog. If the companion lookup fails, all three handles stay null and
        // openTileDialog returns without action.
        Object companion = null;
        Method fromView = null;
        Method setView = null;
        try {
            companion = expandableClass.getField("Companion").get(null);
            fromView = companion.getClass().getMethod("fromView", View.class);
            setView = optionalMethod(expandableClass, "setView", View.class);
        } catch (ReflectiveOperationException ignored) {
        }
        expandableCompanion = companion;
        expandableFromView = fromView;
        expandableSetView = setView;
    }

    /**
     * A null supplier is replaced by one that returns null, so draw can always call get().
     */
    void setDataSimLabelSupplier(Supplier<String> supplier) {
        dataSimLabelSupplier = supplier == null ? () -> null : supplier;
    }

    /**
     * Redraws every overlay whose host is attached and shown, and leaves hidden ones alone. Does
     * nothing while the feature is disabled or when no overlay exists.
     */
    void invalidateVisibleOverlays() {
        if (!enabled.getAsBoolean() || overlays.isEmpty()) return;
        for (Map.Entry<ViewGroup, OutsideLabelsDrawable> entry : overlays.entrySet()) {
            ViewGroup host = entry.getKey();
            OutsideLabelsDrawable drawable = entry.getValue();
            // Entries whose weak key or value has been cleared are skipped, along with hosts that
            // are detached or not shown.
            if (host == null || drawable == null || !host.isAttachedToWindow() || !host.isShown()) continue;
            drawable.invalidateSelf();
        }
    }

    /**
     * Registers all hooks and then passes the host methods listed at the end, together with each
     * hooked square method, to deoptimize. getDeclaredMethod throws if any of those methods is
     * absent, which aborts installation.
     */
    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        // The grid state is computed and stored before the original measure runs, so any
        // cellToRect call it makes already sees the row offsets. applyGridMeasure then shifts the
        // child params and enlarges the measured height.
        installer.hook(GRID, "onMeasure", chain -> {
            ViewGroup layout = (ViewGroup) chain.getThisObject();
            settings.accept(layout.getContext());
            boolean on = enabled.getAsBoolean();
            GridLayoutState prev = gridStates.get(layout);
            // When disabled, an existing state is cleared once, which restores labels and removes
            // the overlay. Later measures find no state and just run the original.
            if (!on) {
                if (prev != null) clearGridState(layout);
                return chain.proceed();
            }
            GridLayoutState state = analyzeGrid(layout);
            gridStates.put(layout, state);
            Object result = chain.proceed();
            applyGridMeasure(layout, state);
            return result;
        }, int.class, int.class);
        // Runs after the original layout so syncOverlay sizes the overlay to the new bounds.
        // Passing false removes the overlay and touch listener when the feature is off.
        installer.hook(GRID, "onLayout", chain -> {
            Object result = chain.proceed();
            ViewGroup layout = (ViewGroup) chain.getThisObject();
            if (enabled.getAsBoolean()) {
                syncOverlay(layout, true);
            } else {
                syncOverlay(layout, false);
            }
            return result;
        }, boolean.class, int.class, int.class, int.class, int.class);
        // Argument 1 is the cell row and argument 4 is the output rect the original fills in. The
        // rect is moved down by the extra height of all outside rows above that row. For example,
        // with rows 0 and 1 both outside and an extra height of 30px, a rect for row 2 moves down
        // by 60px.
        installer.hook(GRID, "cellToRect", chain -> {
            Object result = chain.proceed();
            if (!enabled.getAsBoolean()) return result;
            ViewGroup layout = (ViewGroup) chain.getThisObject();
            GridLayoutState state = gridStates.get(layout);
            if (state == null || state.totalExtraHeight <= 0) return result;
            int row = (int) chain.getArg(1);
            Rect rect = (Rect) chain.getArg(4);
            int shift = state.offsetBefore(row);
            if (rect != null && shift != 0) rect.offset(0, shift);
            return result;
        }, int.class, int.class, int.class, int.class, Rect.class);
        // Marks this grid as animating for the current thread, so the params setup hook knows
        // which grid's offsets to apply while the original runs.
        installer.hook(GRID, "animateChildToPosition", chain -> {
            if (!enabled.getAsBoolean()) {
                return chain.proceed();
            }
            ViewGroup layout = (ViewGroup) chain.getThisObject();
            ViewGroup prev = animatingGrid.get();
            animatingGrid.set(layout);
            try {
                return chain.proceed();
            } finally {
                if (prev == null) {
                    animatingGrid.remove();
                } else {
                    animatingGrid.set(prev);
                }
            }
        }, View.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class);
        // Only acts when setup is reached inside animateChildToPosition on the same thread. It
        // adds the same per-row shift to y that applyGridMeasure adds during measure, so animated
        // targets match the measured positions.
        installer.hook(PARAMS, "setup", chain -> {
            Object result = chain.proceed();
            ViewGroup layout = animatingGrid.get();
            if (layout == null || !enabled.getAsBoolean()) return result;
            GridLayoutState state = gridStates.get(layout);
            if (state == null || state.totalExtraHeight <= 0) return result;
            Object lp = chain.getThisObject();
            int row = effectiveRow(lp);
            int shift = state.offsetBefore(row);
            if (shift != 0) lpY.setInt(lp, lpY.getInt(lp) + shift);
            return result;
        }, int.class, int.class, boolean.class, int.class, int.class, Point.class);
        // Runs after the panel computes its region heights, then enlarges them by the extra rows.
        // When disabled, it only clears state that a previous enabled pass left behind.
        installer.hook(EDIT_PANEL, "calculateRegionHeights", chain -> {
            Object result = chain.proceed();
            ViewGroup panel = (ViewGroup) chain.getThisObject();
            settings.accept(panel.getContext());
            if (!enabled.getAsBoolean()) {
                if (panelStates.containsKey(panel)) clearPanelState(panel);
                return result;
            }
            applyPanelRegionHeights(panel);
            return result;
        });
        // Runs after the original measureChild has set the child's params, so the y shift added
        // here is not overwritten by that call.
        installer.hook(EDIT_PANEL, "measureChild", chain -> {
            Object result = chain.proceed();
            if (!enabled.getAsBoolean()) return result;
            ViewGroup panel = (ViewGroup) chain.getThisObject();
            View child = (View) chain.getArg(0);
            applyPanelChildMeasure(panel, child);
            return result;
        }, View.class);
        installer.hook(EDIT_PANEL, "onLayout", chain -> {
            Object result = chain.proceed();
            ViewGroup panel = (ViewGroup) chain.getThisObject();
            syncOverlay(panel, enabled.getAsBoolean());
            return result;
        }, boolean.class, int.class, int.class, int.class, int.class);

        // While a square's label is suppressed, repositionIconAndLabel is skipped entirely and
        // returns null. onAttachedToWindow and updateLabelVisibility run first, and then the label
        // is hidden again. Either way the owner overlay is redrawn, so the outside label follows
        // state changes.
        for (String method : new String[]{"onAttachedToWindow", "updateLabelVisibility", "repositionIconAndLabel"}) {
            installer.hook(SQUARE, method, chain -> {
                View square = (View) chain.getThisObject();
                trackedSquares.add(square);
                settings.accept(square.getContext());
                if (!shouldSuppressInnerLabel(square)) return chain.proceed();
                Object result = "repositionIconAndLabel".equals(method) ? null : chain.proceed();
                enforceInnerLabelHidden(square);
                invalidateOwnerOverlay(square);
                return result;
            });
            deoptimize.accept(squareClass.getDeclaredMethod(method));
        }

        // Argument 0 is the tile object bound to this view. Square views remember their tile for
        // the DND picker, and every tile is passed to captureTileReference so a host and typed
        // tiles become known.
        installer.hook(TILE, "init", chain -> {
            Object result = chain.proceed();
            View tileView = (View) chain.getThisObject();
            Object qsTile = chain.getArg(0);
            if (squareClass.isInstance(tileView) && qsTile != null) {
                squareTiles.put(tileView, qsTile);
                captureTileReference(qsTile);
            } else if (qsTile != null) {
                captureTileReference(qsTile);
            }
            return result;
        }, tileInterfaceClass);

        // The hook is installed only when the state class exists and handleUpdateState has exactly
        // this signature. The reference is captured before proceeding, so the tile is recorded
        // even if the original throws.
        if (connectivityTileClass != null) {
            Class<?> connStateClass = optionalClass(connectivityTileClass.getClassLoader(),
                    "com.android.systemui.plugins.qs.QSTile$ConnectivityState");
            if (connStateClass != null
                    && optionalMethod(connectivityTileClass, "handleUpdateState", connStateClass, Object.class) != null) {
                installer.hook(CONNECTIVITY_TILE, "handleUpdateState", chain -> {
                    captureTileReference(chain.getThisObject());
                    return chain.proceed();
                }, connStateClass, Object.class);
            }
        }
        if (dndTileClass != null) {
            Class<?> boolStateClass = optionalClass(dndTileClass.getClassLoader(),
                    "com.android.systemui.plugins.qs.QSTile$BooleanState");
            if (boolStateClass != null
                    && optionalMethod(dndTileClass, "handleUpdateState", boolStateClass, Object.class) != null) {
                installer.hook(DND_TILE, "handleUpdateState", chain -> {
                    captureTileReference(chain.getThisObject());
                    return chain.proceed();
                }, boolStateClass, Object.class);
            }
        }

        // After a state change the square may have redrawn its own label, so the label is hidden
        // again when suppressed and the owner overlay is redrawn with the new state.
        installer.hook(TILE, "handleStateChanged", chain -> {
            Object result = chain.proceed();
            View tile = (View) chain.getThisObject();
            if (!squareClass.isInstance(tile)) return result;
            trackedSquares.add(tile);
            if (!shouldSuppressInnerLabel(tile)) return result;
            enforceInnerLabelHidden(tile);
            invalidateOwnerOverlay(tile);
            return result;
        }, stateClass);

        // A translation changes where a child is drawn without a new layout. The overlay of the
        // moved view's parent is invalidated so the outside label is drawn at the translated
        // position.
        installer.hook(TRANSLATE, "setTranslation", chain -> {
            Object result = chain.proceed();
            if (!enabled.getAsBoolean()) return result;
            Object factory = translateXFactory.get(chain.getThisObject());
            Object target = factory != null ? factoryTarget.get(factory) : null;
            if (!(target instanceof View)) return result;
            View view = (View) target;
            ViewParent viewParent = view.getParent();
            if (!(viewParent instanceof ViewGroup)) return result;
            ViewGroup parent = (ViewGroup) viewParent;
            if (overlays.containsKey(parent)) {
                OutsideLabelsDrawable drawable = overlays.get(parent);
                if (drawable != null) drawable.invalidateSelf();
            }
            return result;
        }, int.class, float.class, float.class);

        // Maps expansion to a label fade that stays 0 up to 0.43 and rises linearly to 1 at full
        // expansion. For example, (0.715 - 0.43) / 0.57 gives 0.5. A NaN or infinite expansion
        // gives 1.
        installer.hook(QS_IMPL, "setQsExpansion", chain -> {
            Object result = chain.proceed();
            if (enabled.getAsBoolean() && !overlays.isEmpty()) {
                float expansion = ((Number) chain.getArg(0)).floatValue();
                float fade = Float.isFinite(expansion)
                        ? Math.max(0f, Math.min(1f, (expansion - 0.43f) / 0.57f)) : 1f;
                View implRoot = null;
                if (qsImplRootField != null) {
                    try {
                        implRoot = (View) qsImplRootField.get(chain.getThisObject());
                    } catch (IllegalAccessException ignored) {
                    }
                }
                for (Map.Entry<ViewGroup, OutsideLabelsDrawable> entry : overlays.entrySet()) {
                    ViewGroup host = entry.getKey();
                    OutsideLabelsDrawable drawable = entry.getValue();
                    if (host == null || drawable == null) continue;
                    // Only grids under this instance's root view take the fade. When the root is
                    // unknown, every grid does. Panels are redrawn but never faded.
                    if (gridClass.isInstance(host) && (implRoot == null || isDescendantOf(host, implRoot))) {
                        expansionFades.put(host, fade);
                    }
                    if (host.isAttachedToWindow() && host.isShown()) drawable.invalidateSelf();
                }
            }
            return result;
        }, float.class, float.class, float.class, float.class);

        deoptimize.accept(editPanelClass.getDeclaredMethod("onMeasure", int.class, int.class));
        deoptimize.accept(gridClass.getDeclaredMethod("onMeasure", int.class, int.class));
        deoptimize.accept(gridClass.getDeclaredMethod("regionToCenterPoint", int.class, int.class, int.class, int.class, int[].class));
        deoptimize.accept(gridClass.getDeclaredMethod("animateChildToPosition", View.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class));
    }

    /**
     * Reapplies or undoes everything for the views seen so far, according to the current enabled
     * value. The key sets are copied first because clearGridState and clearPanelState remove
     * entries from the maps being walked.
     */
    void refresh() {
        boolean on = enabled.getAsBoolean();
        for (ViewGroup grid : new ArrayList<>(gridStates.keySet())) {
            if (grid == null) continue;
            if (!on) {
                clearGridState(grid);
                continue;
            }
            grid.requestLayout();
            invalidateOverlay(grid);
        }
        for (ViewGroup panel : new ArrayList<>(panelStates.keySet())) {
            if (panel == null) continue;
            if (!on) {
                clearPanelState(panel);
                continue;
            }
            panel.requestLayout();
            invalidateOverlay(panel);
        }
        // Each square is handled inside its own try block, so a reflective failure on one is
        // logged and the rest are still refreshed. The owner container is relaid out so the grid
        // or panel measures again.
        for (View square : new ArrayList<>(trackedSquares)) {
            if (square == null) continue;
            try {
                if (on && shouldSuppressInnerLabel(square)) {
                    enforceInnerLabelHidden(square);
                } else {
                    restoreInnerLabel(square);
                }
                ViewGroup owner = findOwnerContainer(square);
                if (owner != null) owner.requestLayout();
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot refresh outside 1x1 tile label state", error);
            }
        }
    }

    /**
     * Makes two passes over the visible children. The first finds the lowest row any child
     * reaches, with at least 8 rows allocated. The second marks rows that hold any tile and rows
     * that hold a tile other than a 1x1 square. A row is outside when it has tiles and all of them
     * are small. extraBefore is a running total: with outside rows 0 and 2 and extra height E, it
     * reads 0, E, E, 2E, 2E and so on.
     */
    private GridLayoutState analyzeGrid(ViewGroup layout) throws ReflectiveOperationException {
        int maxRow = 0;
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            Object lp = child.getLayoutParams();
            if (!paramsClass.isInstance(lp)) continue;
            int row = effectiveRow(lp);
            int spanY = Math.max(1, lpSpanY.getInt(lp));
            // Children with a negative row are ignored, and a span below 1 counts as 1.
            if (row >= 0) maxRow = Math.max(maxRow, row + spanY);
        }
        int rows = Math.max(maxRow, 8);
        boolean[] hasTile = new boolean[rows];
        boolean[] hasNonSmall = new boolean[rows];
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            Object lp = child.getLayoutParams();
            if (!paramsClass.isInstance(lp)) continue;
            int row = effectiveRow(lp);
            if (row < 0) continue;
            int spanX = lpSpanX.getInt(lp);
            int spanY = Math.max(1, lpSpanY.getInt(lp));
            // Small means a 1x1 span plus a square tile somewhere in the child's subtree. A child
            // spanning several rows marks each of them as holding a non-small tile.
            boolean isSmall = spanX == 1 && spanY == 1 && findSquareTile(child) != null;
            // The loop end is clamped to rows, although rows is at least maxRow, so the first pass
            // already covers every span.
            for (int r = row; r < Math.min(rows, row + spanY); r++) {
                hasTile[r] = true;
                if (!isSmall) hasNonSmall[r] = true;
            }
        }
        boolean[] outsideRow = new boolean[rows];
        int[] extraBefore = new int[rows + 1];
        Metrics metrics = computeMetrics(layout);
        int acc = 0;
        for (int r = 0; r < rows; r++) {
            extraBefore[r] = acc;
            if (hasTile[r] && !hasNonSmall[r]) {
                outsideRow[r] = true;
                acc += metrics.extraRowHeight;
            }
        }
        extraBefore[rows] = acc;
        return new GridLayoutState(outsideRow, extraBefore, acc, metrics);
    }

    /**
     * Runs after the original onMeasure has set each child's params. It pushes each child's y down
     * by the extra height above its row and hides inner labels in outside rows. It then takes the
     * height needed for the lowest child, counting an outside child's label row. For example, y
     * 200, height 100 and an extra height of 30 give a bottom of 330.
     */
    private void applyGridMeasure(ViewGroup layout, GridLayoutState state)
            throws ReflectiveOperationException {
        Set<View> outsideChildren = state.outsideChildren;
        outsideChildren.clear();
        int maxBottom = 0;
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            Object lp = child.getLayoutParams();
            if (!paramsClass.isInstance(lp)) continue;
            int row = effectiveRow(lp);
            // offsetBefore returns 0 for row 0 and for negative rows, so those children keep their
            // y.
            int shift = state.offsetBefore(row);
            if (shift != 0) lpY.setInt(lp, lpY.getInt(lp) + shift);
            View square = findSquareTile(child);
            boolean isOutside = row >= 0 && row < state.outsideRow.length
                    && state.outsideRow[row] && square != null;
            if (square != null) {
                trackedSquares.add(square);
                setSquareSuppressed(square, isOutside);
            }
            if (isOutside) outsideChildren.add(child);
            int childBottom = lpY.getInt(lp) + ((ViewGroup.MarginLayoutParams) lp).height
                    + (isOutside ? state.metrics.extraRowHeight : 0);
            if (childBottom > maxBottom) maxBottom = childBottom;
        }
        int requiredHeight = layout.getPaddingTop() + maxBottom + layout.getPaddingBottom();
        // The measured height is only ever enlarged. A smaller computed height leaves the original
        // measurement unchanged.
        if (requiredHeight > layout.getMeasuredHeight()) {
            viewSetMeasuredDimension.invoke(layout, layout.getMeasuredWidth(), requiredHeight);
        }
        // The overlay and touch listener exist only while at least one child sits in an outside
        // row.
        syncOverlay(layout, !outsideChildren.isEmpty());
    }

    /**
     * Adds one extra row height for each occupied row in each standard region. The non-system
     * region's top moves down by the system region's extra. For example, 3 system rows and 2
     * non-system rows at 30px add 90 to the system height and its top offset, 60 to the non-system
     * height, and 150 to the total.
     */
    private void applyPanelRegionHeights(ViewGroup panel) throws ReflectiveOperationException {
        EditPanelState state = panelStates.get(panel);
        Metrics metrics = computeMetrics(panel);
        // An existing state is reused with fresh metrics. Its outside set is emptied because the
        // measureChild calls that follow fill it again.
        if (state == null) {
            state = new EditPanelState(metrics);
            panelStates.put(panel, state);
        } else {
            state.metrics = metrics;
            state.outsideChildren.clear();
        }
        int sysRows = occupiedRows(panelSysOcc.get(panel));
        int nonSysRows = occupiedRows(panelNonSysOcc.get(panel));
        int sysExtra = metrics.extraRowHeight * sysRows;
        int nonSysExtra = metrics.extraRowHeight * nonSysRows;
        if (sysExtra > 0) {
            panelSysHeight.setInt(panel, panelSysHeight.getInt(panel) + sysExtra);
            panelNonSysTop.setInt(panel, panelNonSysTop.getInt(panel) + sysExtra);
        }
        if (nonSysExtra > 0) {
            panelNonSysHeight.setInt(panel, panelNonSysHeight.getInt(panel) + nonSysExtra);
        }
        if (sysExtra + nonSysExtra > 0) {
            panelTotalHeight.setInt(panel, panelTotalHeight.getInt(panel) + sysExtra + nonSysExtra);
        }
    }

    /**
     * Unlike the grid, the panel treats every 1x1 square in a standard region as outside, whatever
     * else shares its row. Its y moves down by one extra height per row above it, using mCellY
     * rather than the temporary coordinates.
     */
    private void applyPanelChildMeasure(ViewGroup panel, View child) throws ReflectiveOperationException {
        EditPanelState state = panelStates.get(panel);
        if (state == null) return;
        Object lp = child.getLayoutParams();
        if (!paramsClass.isInstance(lp)) return;
        boolean inStandard = Boolean.TRUE.equals(panelIsSys.invoke(panel, child))
                || Boolean.TRUE.equals(panelIsNonSys.invoke(panel, child));
        View square = findSquareTile(child);
        if (inStandard && square != null && lpSpanX.getInt(lp) == 1 && lpSpanY.getInt(lp) == 1) {
            int row = lpCellY.getInt(lp);
            if (row > 0) lpY.setInt(lp, lpY.getInt(lp) + state.metrics.extraRowHeight * row);
            trackedSquares.add(square);
            setSquareSuppressed(square, true);
            state.outsideChildren.add(child);
        } else if (square != null) {
            trackedSquares.add(square);
            setSquareSuppressed(square, false);
        }
    }

    /**
     * Removes the state and overlay, restores every child square's label with errors ignored, and
     * requests a layout so the original measure runs again without offsets.
     */
    private void clearGridState(ViewGroup layout) {
        GridLayoutState removed = gridStates.remove(layout);
        syncOverlay(layout, false);
        if (removed != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View square = findSquareTile(layout.getChildAt(i));
                if (square != null) {
                    try {
                        restoreInnerLabel(square);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        layout.requestLayout();
    }

    /**
     * Restores every child square's label whether or not a state existed, then requests a layout.
     */
    private void clearPanelState(ViewGroup panel) {
        panelStates.remove(panel);
        syncOverlay(panel, false);
        for (int i = 0; i < panel.getChildCount(); i++) {
            View square = findSquareTile(panel.getChildAt(i));
            if (square != null) {
                try {
                    restoreInnerLabel(square);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        panel.requestLayout();
    }

    /**
     * The cells array is indexed by column and then row. The result is one past the highest
     * occupied row in any column, so empty rows in between still count. For example, a single true
     * cell at row 2 gives 3, and an all-false grid gives 0.
     */
    private int occupiedRows(Object gridOccupancy) throws IllegalAccessException {
        if (gridOccupancy == null) return 0;
        boolean[][] cells = (boolean[][]) occCells.get(gridOccupancy);
        if (cells == null || cells.length == 0) return 0;
        int maxRow = -1;
        for (boolean[] col : cells) {
            if (col == null) continue;
            for (int r = 0; r < col.length; r++) {
                if (col[r] && r > maxRow) maxRow = r;
            }
        }
        return maxRow + 1;
    }

    /**
     * While useTmpCoords is set, the temporary row is used instead of mCellY, so the layout
     * follows the position the host is currently using.
     */
    private int effectiveRow(Object lp) throws IllegalAccessException {
        return (lpUseTmp.getBoolean(lp) ? lpTmpCellY : lpCellY).getInt(lp);
    }

    /**
     * Any square inside an edit panel counts as suppressed while the feature is enabled, even
     * before measureChild has marked it.
     */
    private boolean shouldSuppressInnerLabel(View square) {
        if (!enabled.getAsBoolean()) return false;
        return Boolean.TRUE.equals(suppressedSquares.get(square)) || findOwnerPanel(square) != null;
    }

    /**
     * Labels are restored only for squares previously marked, so measure passes do not call
     * updateLabelVisibility on squares that were never hidden.
     */
    private void setSquareSuppressed(View square, boolean suppress) throws ReflectiveOperationException {
        Boolean prev = suppressedSquares.get(square);
        if (suppress) {
            suppressedSquares.put(square, Boolean.TRUE);
            enforceInnerLabelHidden(square);
        } else if (Boolean.TRUE.equals(prev)) {
            restoreInnerLabel(square);
        }
    }

    /**
     * Clears labelVisible, cancels running animations, detaches the label container from its
     * parent, and sets the container and label to GONE. applyConstraints runs only when one of
     * these steps changed something, so repeated calls from the hooks add little work.
     */
    private void enforceInnerLabelHidden(View square) throws ReflectiveOperationException {
        boolean changed = false;
        if (squareLabelVisible.getBoolean(square)) {
            squareLabelVisible.setBoolean(square, false);
            changed = true;
        }
        View container = (View) squareGetLabelContainer.invoke(square);
        View label = (View) squareGetLabel.invoke(square);
        if (container != null) {
            container.animate().cancel();
            ViewParent parent = container.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(container);
                changed = true;
            }
            if (container.getVisibility() != View.GONE) {
                container.setVisibility(View.GONE);
                changed = true;
            }
        }
        if (label != null) {
            label.animate().cancel();
            if (label.getVisibility() != View.GONE) {
                label.setVisibility(View.GONE);
                changed = true;
            }
        }
        if (changed) squareApplyConstraints.invoke(square);
    }

    /**
     * The square is unmarked first, so shouldSuppressInnerLabel reports false for it outside edit
     * panels and the hooked updateLabelVisibility and repositionIconAndLabel let their originals
     * run. When the square then wants a visible label that is detached or hidden,
     * repositionIconAndLabel is called and the container's alpha is reset to 1 after its animation
     * is cancelled.
     */
    private void restoreInnerLabel(View square) throws ReflectiveOperationException {
        suppressedSquares.remove(square);
        squareUpdateLabelVisibility.invoke(square);
        boolean visible = squareLabelVisible.getBoolean(square);
        View container = (View) squareGetLabelContainer.invoke(square);
        View label = (View) squareGetLabel.invoke(square);
        if (visible && container != null && (container.getParent() == null
                || container.getVisibility() != View.VISIBLE
                || (label != null && label.getVisibility() != View.VISIBLE))) {
            squareReposition.invoke(square);
            container.animate().cancel();
            container.setAlpha(1f);
        }
        squareApplyConstraints.invoke(square);
    }

    /**
     * Does a depth-first search that checks the view itself first and returns the first square
     * found.
     */
    private View findSquareTile(View view) {
        if (view == null) return null;
        if (squareClass.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSquareTile(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks up the parent chain, starting with the view itself, until it reaches an edit panel or
     * a parent that is not a view.
     */
    private ViewGroup findOwnerPanel(View view) {
        View cur = view;
        while (cur != null) {
            if (editPanelClass.isInstance(cur)) return (ViewGroup) cur;
            ViewParent parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Returns the nearest grid or edit panel above the view, or the view itself if it is one.
     * refresh and invalidateOwnerOverlay use it.
     */
    private ViewGroup findOwnerContainer(View view) {
        View cur = view;
        while (cur != null) {
            if (gridClass.isInstance(cur) || editPanelClass.isInstance(cur)) return (ViewGroup) cur;
            ViewParent parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * A view counts as a descendant of itself.
     */
    private static boolean isDescendantOf(View view, View ancestor) {
        View cur = view;
        while (cur != null) {
            if (cur == ancestor) return true;
            ViewParent parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Detaching removes the drawable from the host overlay and clears the host's touch listener
     * only when this class had installed one. Attaching creates at most one drawable per host and
     * installs a touch listener on grids only. Bounds are reset to the host size on every call, so
     * the layout hooks keep the overlay matching size changes.
     */
    private void syncOverlay(ViewGroup host, boolean attach) {
        OutsideLabelsDrawable drawable = overlays.get(host);
        if (!attach) {
            if (drawable != null) {
                host.getOverlay().remove(drawable);
                overlays.remove(host);
            }
            OutsideLabelTouchListener listener = touchListeners.remove(host);
            if (listener != null) host.setOnTouchListener(null);
            return;
        }
        if (drawable == null) {
            drawable = new OutsideLabelsDrawable(host);
            overlays.put(host, drawable);
            host.getOverlay().add(drawable);
        }
        if (gridClass.isInstance(host) && !touchListeners.containsKey(host)) {
            OutsideLabelTouchListener listener = new OutsideLabelTouchListener(host);
            touchListeners.put(host, listener);
            host.setOnTouchListener(listener);
        }
        drawable.setBounds(0, 0, host.getWidth(), host.getHeight());
        drawable.invalidateSelf();
    }

    private void invalidateOverlay(ViewGroup host) {
        OutsideLabelsDrawable drawable = overlays.get(host);
        if (drawable != null) drawable.invalidateSelf();
    }

    private void invalidateOwnerOverlay(View square) {
        ViewGroup owner = findOwnerContainer(square);
        if (owner != null) invalidateOverlay(owner);
    }

    /**
     * Starts from the host's text-size dimen, or 12sp when it does not exist. It caps the size at
     * the label max dimen when present, then subtracts 1.5sp with a floor of 8sp. With a 12sp base
     * at a scale of 3px per sp, that gives 36 - 4.5 = 31.5px. The extra row height is round(8dp) +
     * ceil(descent - ascent) + round(2dp). This probe uses the default medium typeface, while draw
     * uses each label's own typeface.
     */
    private Metrics computeMetrics(View host) {
        Context ctx = host.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f,
                ctx.getResources().getDisplayMetrics());
        // getIdentifier returns 0 for a missing resource, so the 12sp default and the uncapped
        // size then stand.
        int textResId = ctx.getResources().getIdentifier("qs_tile_text_size", "dimen", ctx.getPackageName());
        if (textResId != 0) textSizePx = ctx.getResources().getDimension(textResId);
        int maxResId = ctx.getResources().getIdentifier("qs_tile_label_max_size", "dimen", ctx.getPackageName());
        if (maxResId != 0) textSizePx = Math.min(textSizePx, ctx.getResources().getDimension(maxResId));
        float oneSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f,
                ctx.getResources().getDisplayMetrics());
        textSizePx = Math.max(oneSp * 8f, textSizePx - oneSp * 1.5f);
        TextPaint probe = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        probe.setTextSize(textSizePx);
        probe.setTypeface(resolveMediumTypeface(Typeface.DEFAULT));
        Paint.FontMetrics fm = probe.getFontMetrics();
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        int topGap = Math.round(8f * density);
        int bottomPad = Math.round(2f * density);
        int extraRowHeight = topGap + textHeight + bottomPad;
        return new Metrics(textSizePx, topGap, extraRowHeight);
    }

    /**
     * Only the night-mode bit of uiMode is checked: night gives opaque white and anything else
     * gives opaque black.
     */
    private int resolveBaseTextColor(ViewGroup host) {
        boolean night = (host.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return night ? LIGHT_TEXT_COLOR : DARK_TEXT_COLOR;
    }

    /**
     * Caches one medium-weight typeface per base typeface, with a null base treated as
     * Typeface.DEFAULT. The cache has weak keys, so an entry lasts only as long as its base
     * typeface is otherwise reachable.
     */
    private Typeface resolveMediumTypeface(Typeface base) {
        Typeface key = base != null ? base : Typeface.DEFAULT;
        Typeface cached = mediumTypefaces.get(key);
        if (cached != null) return cached;
        Typeface medium = Typeface.create(key, MEDIUM_WEIGHT, false);
        mediumTypefaces.put(key, medium);
        return medium;
    }

    /**
     * Reads the host's own horizontal cell margin. It falls back to 16dp when the host is neither
     * a grid nor a panel, or when the read fails.
     */
    private int resolveHorizontalGap(ViewGroup host) {
        try {
            if (gridClass.isInstance(host)) return gridCellMarginH.getInt(host);
            if (editPanelClass.isInstance(host)) return panelMarginH.getInt(host);
        } catch (IllegalAccessException ignored) {
        }
        return Math.round(16f * host.getResources().getDisplayMetrics().density);
    }

    /**
     * The hit box covers the child's width widened by 35% of the horizontal gap on each side. It
     * runs from the child's bottom down by the extra row height plus 4dp, including the child's
     * translation. For example, a child spanning 100 to 200 with a 20px gap is hit between 93 and
     * 207. Children without an action, or at half alpha or less, are skipped. The first match in
     * set order wins.
     */
    private HitTarget findHitTarget(ViewGroup host, float x, float y) {
        GridLayoutState state = gridStates.get(host);
        if (state == null || state.outsideChildren.isEmpty()) return null;
        int hGap = resolveHorizontalGap(host);
        float extraPad = 4f * host.getResources().getDisplayMetrics().density;
        for (View child : state.outsideChildren) {
            if (child == null || child.getParent() != host
                    || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0.5f) continue;
            View square = findSquareTile(child);
            if (square == null || square.getAlpha() <= 0.5f) continue;
            int actionKind = actionKindForSpec(tileSpecOf(square));
            if (actionKind == ACTION_NONE) continue;
            float left = child.getLeft() + child.getTranslationX() - hGap * 0.35f;
            float right = child.getRight() + child.getTranslationX() + hGap * 0.35f;
            float top = child.getBottom() + child.getTranslationY();
            float bottom = top + state.metrics.extraRowHeight + extraPad;
            if (x >= left && x <= right && y >= top && y <= bottom) {
                return new HitTarget(child, square, actionKind);
            }
        }
        return null;
    }

    /**
     * A grid counts as editing while its shake animator map is non-empty. When the field is absent
     * or unreadable, the grid is never treated as editing.
     */
    private boolean isGridEditing(ViewGroup host) {
        if (gridShakeAnimators == null) return false;
        try {
            Object map = gridShakeAnimators.get(host);
            return map instanceof Map && !((Map<?, ?>) map).isEmpty();
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /**
     * The dialog is anchored on the square when there is one, and otherwise on the grid child.
     */
    private void dispatchOutsideLabelAction(View child, View square, int actionKind) {
        View anchor = square != null ? square : child;
        if (actionKind == ACTION_DATA_SIM) {
            openDataSimPicker(anchor);
        } else if (actionKind == ACTION_DND_MODE) {
            openDndModePicker(anchor, square);
        }
    }

    /**
     * Finds a connectivity tile and makes sure its spec and mobile plugin are set, then opens its
     * dialog with the mobile_container tag. If no tile can be found, it only logs.
     */
    private void openDataSimPicker(View anchor) {
        Object connTile = resolveTile(activeConnectivityTile, connectivityTileClass, "connectivity");
        if (connTile == null) {
            log.accept("ConnectivityTile unavailable for data SIM picker", null);
            return;
        }
        ensureTileSpec(connTile, "connectivity");
        ensureConnectivityMobilePlugin(connTile);
        openTileDialog(connTile, anchor, "mobile_container");
    }

    /**
     * Prefers the tile bound to this very square when it is a DND tile. Otherwise it uses the
     * cached or searched DND tile.
     */
    private void openDndModePicker(View anchor, View square) {
        Object ownTile = squareTiles.get(square);
        Object dndTile = ownTile != null && dndTileClass != null && dndTileClass.isInstance(ownTile)
                ? ownTile : resolveTile(activeDndTile, dndTileClass, "dnd");
        if (dndTile == null) {
            log.accept("DndTile unavailable for focus mode picker", null);
            return;
        }
        ensureTileSpec(dndTile, "dnd");
        ensureDndPlugin(dndTile);
        openTileDialog(dndTile, anchor, null);
    }

    /**
     * The tag is set on the anchor only for the call and is restored in finally, including on the
     * early returns. The static OPENING flag is set before the dialog opens. It is cleared here
     * only when showCustomDialog throws, and that error is rethrown to the outer handler, which
     * logs it.
     */
    private void openTileDialog(Object tile, View anchor, String tag) {
        if (expandableCompanion == null || expandableFromView == null || qsTileShowCustomDialog == null) return;
        Object oldTag = anchor.getTag();
        boolean tagModified = false;
        try {
            // getPlugin is looked up with this tag; a null tag is passed through unchanged for the
            // DND dialog.
            Object plugin = qsTileGetPlugin == null ? null : qsTileGetPlugin.invoke(tile, tag);
            if (plugin == null) {
                log.accept("CustomTilePlugin unavailable for tag=" + tag + ", tile="
                        + tile.getClass().getSimpleName(), null);
                return;
            }
            Object expandable = expandableFromView.invoke(expandableCompanion, anchor);
            if (expandableSetView != null) expandableSetView.invoke(expandable, anchor);
            if (tag != null) {
                anchor.setTag(tag);
                tagModified = true;
            }
            // A dialog is already being opened.
            if (qsTileOpeningField != null && qsTileOpeningField.getBoolean(null)) return;
            if (qsTileOpeningField != null) qsTileOpeningField.setBoolean(null, true);
            try {
                qsTileShowCustomDialog.invoke(tile, expandable);
            } catch (Throwable error) {
                if (qsTileOpeningField != null) {
                    try {
                        qsTileOpeningField.setBoolean(null, false);
                    } catch (IllegalAccessException ignored) {
                    }
                }
                throw error;
            }
        } catch (Throwable error) {
            log.accept("Cannot open native tile dialog from outside label", error);
        } finally {
            if (tagModified) anchor.setTag(oldTag);
        }
    }

    /**
     * Sets the spec only when the current one is missing, not a String, or empty, so an existing
     * spec is never overwritten. Reflection errors are ignored.
     */
    private void ensureTileSpec(Object tile, String spec) {
        if (qsTileGetSpec == null || qsTileSetSpec == null) return;
        try {
            Object current = qsTileGetSpec.invoke(tile);
            if (!(current instanceof String) || ((String) current).isEmpty()) {
                qsTileSetSpec.invoke(tile, spec);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Returns early when a plugin is already bound for mobile_container. Otherwise it takes the
     * mobile entry from the host's mTilesPlugin map and binds it through setPlugin under the key
     * mobile. A missing host, field or entry leaves the tile unchanged.
     */
    private void ensureConnectivityMobilePlugin(Object connTile) {
        try {
            if (qsTileGetPlugin != null && qsTileGetPlugin.invoke(connTile, "mobile_container") != null) return;
            Object host = hostOfTile(connTile);
            if (host == null || connSetPlugin == null) return;
            Field pluginsField = optionalField(host.getClass(), "mTilesPlugin");
            if (pluginsField == null) return;
            Object mapValue = pluginsField.get(host);
            if (!(mapValue instanceof Map)) return;
            Map<?, ?> map = (Map<?, ?>) mapValue;
            Object plugin = map.get("mobile");
            if (plugin != null) connSetPlugin.invoke(connTile, "mobile", plugin);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot bind mobile dialog plugin", error);
        }
    }

    /**
     * Tries the sources in order and stops at the first that binds. First a plugin already bound
     * for the null tag, then a dnd pair of two Strings in the host's reflect plugin map, then a
     * dnd entry in the host's plugin map. Last comes the fixed focus plugin package and class.
     */
    private void ensureDndPlugin(Object dndTile) {
        try {
            if (qsTileGetPlugin != null && qsTileGetPlugin.invoke(dndTile, (Object) null) != null) return;
            Object host = hostOfTile(dndTile);
            if (host != null) {
                Field reflectField = optionalField(host.getClass(), "mTilesReflectPlugin");
                if (reflectField != null) {
                    Object reflectValue = reflectField.get(host);
                    if (reflectValue instanceof Map) {
                        Object entry = ((Map<?, ?>) reflectValue).get("dnd");
                        if (entry instanceof Pair
                                && ((Pair<?, ?>) entry).first instanceof String
                                && ((Pair<?, ?>) entry).second instanceof String
                                && qsTileSetReflectPlugin != null) {
                            qsTileSetReflectPlugin.invoke(dndTile,
                                    (String) ((Pair<?, ?>) entry).first,
                                    (String) ((Pair<?, ?>) entry).second);
                            return;
                        }
                    }
                }
                Field pluginsField = optionalField(host.getClass(), "mTilesPlugin");
                if (pluginsField != null) {
                    Object pluginValue = pluginsField.get(host);
                    if (pluginValue instanceof Map) {
                        Object plugin = ((Map<?, ?>) pluginValue).get("dnd");
                        if (plugin != null && qsTileSetPlugin != null) {
                            qsTileSetPlugin.invoke(dndTile, plugin);
                            return;
                        }
                    }
                }
            }
            if (qsTileSetReflectPlugin != null) {
                qsTileSetReflectPlugin.invoke(dndTile, FOCUS_PLUGIN_PKG, FOCUS_PLUGIN_CLASS);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot bind DND focus dialog plugin", error);
        }
    }

    /**
     * Uses the tile's own mHost when it is readable and non-null. Otherwise it falls back to the
     * last host captured from any tile.
     */
    private Object hostOfTile(Object tile) {
        if (tile != null && qsTileHostField != null) {
            try {
                Object host = qsTileHostField.get(tile);
                if (host != null) return host;
            } catch (IllegalAccessException ignored) {
            }
        }
        return activeHost.get();
    }

    /**
     * Records connectivity and DND tiles as they are seen, replacing older ones. The host is
     * recorded only while no live host is held, so the first reachable host is kept until it is
     * collected.
     */
    private void captureTileReference(Object tile) {
        if (tile == null) return;
        if (connectivityTileClass != null && connectivityTileClass.isInstance(tile)) {
            activeConnectivityTile = new WeakReference<>(tile);
        }
        if (dndTileClass != null && dndTileClass.isInstance(tile)) {
            activeDndTile = new WeakReference<>(tile);
        }
        if (qsTileHostField != null && activeHost.get() == null) {
            try {
                Object host = qsTileHostField.get(tile);
                if (host != null) activeHost = new WeakReference<>(host);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /**
     * Returns the cached tile while it is still reachable. Otherwise it scans the active host's
     * getTiles collection for the first tile of the expected type, and failing that asks
     * createTile for the fallback spec. Any tile found is captured for next time. Errors are
     * logged and give null.
     */
    private Object resolveTile(WeakReference<Object> cachedRef, Class<?> expectedType, String fallbackSpec) {
        Object cached = cachedRef != null ? cachedRef.get() : null;
        if (cached != null) return cached;
        Object host = activeHost.get();
        if (host == null || expectedType == null) return null;
        try {
            Method getTiles = optionalMethod(host.getClass(), "getTiles");
            if (getTiles != null) {
                Object tiles = getTiles.invoke(host);
                if (tiles instanceof Collection) {
                    for (Object tile : (Collection<?>) tiles) {
                        if (expectedType.isInstance(tile)) {
                            captureTileReference(tile);
                            return tile;
                        }
                    }
                }
            }
            Method createTile = optionalMethod(host.getClass(), "createTile", String.class);
            if (createTile != null && fallbackSpec != null) {
                Object created = createTile.invoke(host, fallbackSpec);
                if (expectedType.isInstance(created)) {
                    captureTileReference(created);
                    return created;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot resolve native QS tile " + fallbackSpec, error);
        }
        return null;
    }

    /**
     * Reads the public tileSpec field of the square view. Any value that is not a String, or a
     * failed read, gives null and so ACTION_NONE.
     */
    private String tileSpecOf(View square) {
        try {
            Object raw = tileSpecField.get(square);
            return raw instanceof String ? (String) raw : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Matches the spec exactly against the fixed lists: mobile, data SIM, cell and mobile map to
     * the data SIM picker, and the dnd specs map to the focus mode picker. Any other spec, or
     * null, gets no action.
     */
    private static int actionKindForSpec(String spec) {
        if (spec == null) return ACTION_NONE;
        if (MOBILE_SPEC.equals(spec) || MOBILE_FULL_SPEC.equals(spec)
                || DATA_SIM_SPEC.equals(spec) || DATA_SIM_FULL_SPEC.equals(spec)
                || "cell".equals(spec) || "mobile".equals(spec)) return ACTION_DATA_SIM;
        if ("dnd".equals(spec)
                || "custom(dev.ralrolio.flymemod/.DndTileService)".equals(spec)
                || "custom(dev.ralrolio.flymemod/dev.ralrolio.flymemod.DndTileService)".equals(spec)
                || FocusDndTileService.SPEC.equals(spec)
                || FocusDndTileService.FULL_SPEC.equals(spec)) return ACTION_DND_MODE;
        return ACTION_NONE;
    }

    /**
     * outsideRow flags each analyzed row. extraBefore[r] is the total extra height of outside rows
     * strictly above r, and its last slot holds the total. outsideChildren is refilled on every
     * grid measure.
     */
    private static final class GridLayoutState {
        final Set<View> outsideChildren = Collections.newSetFromMap(new WeakHashMap<>());
        final boolean[] outsideRow;
        final int[] extraBefore;
        final int totalExtraHeight;
        final Metrics metrics;

        GridLayoutState(boolean[] outsideRow, int[] extraBefore, int totalExtraHeight, Metrics metrics) {
            this.outsideRow = outsideRow;
            this.extraBefore = extraBefore;
            this.totalExtraHeight = totalExtraHeight;
            this.metrics = metrics;
        }

        /**
         * Rows at or below 0 get no shift. Rows past the analyzed range are clamped to the last
         * slot and so get the full total. For example, with 8 rows, row 12 reads extraBefore[8].
         */
        int offsetBefore(int row) {
            if (row <= 0 || extraBefore.length == 0) return 0;
            return extraBefore[Math.min(row, extraBefore.length - 1)];
        }
    }

    /**
     * Its metrics are replaced and its outside set emptied on each calculateRegionHeights.
     * measureChild then adds the panel's outside children.
     */
    private static final class EditPanelState {
        final Set<View> outsideChildren = Collections.newSetFromMap(new WeakHashMap<>());
        Metrics metrics;

        EditPanelState(Metrics metrics) {
            this.metrics = metrics;
        }
    }

    /**
     * textSizePx is the label paint size, topGap is the space between a tile's bottom and the text
     * top, and extraRowHeight is the full height added per outside row.
     */
    private static final class Metrics {
        final float textSizePx;
        final int topGap;
        final int extraRowHeight;

        Metrics(float textSizePx, int topGap, int extraRowHeight) {
            this.textSizePx = textSizePx;
            this.topGap = topGap;
            this.extraRowHeight = extraRowHeight;
        }
    }

    /**
     * Lives in the host's overlay and draws one label under each outside child, centered on the
     * child. A double caret follows the label when the tile has an action. Transforms and alpha
     * are read from the views on every draw, so no per-label state is kept.
     */
    private final class OutsideLabelsDrawable extends Drawable {
        private final WeakReference<ViewGroup> host;
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint caretPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path caretPath = new Path();

        OutsideLabelsDrawable(ViewGroup host) {
            this.host = new WeakReference<>(host);
            paint.setTextAlign(Paint.Align.LEFT);
            caretPaint.setStyle(Paint.Style.STROKE);
            caretPaint.setStrokeCap(Paint.Cap.ROUND);
            caretPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // Picks the outside children and metrics from the grid or panel state for this host.
            // It draws nothing when the feature is off or no child is outside.
            if (!enabled.getAsBoolean()) return;
            ViewGroup host = this.host.get();
            if (host == null) return;
            Set<View> targets;
            Metrics metrics;
            boolean isGrid = gridClass.isInstance(host);
            if (isGrid) {
                GridLayoutState state = gridStates.get(host);
                if (state == null || state.outsideChildren.isEmpty()) return;
                targets = state.outsideChildren;
                metrics = state.metrics;
            } else {
                EditPanelState state = panelStates.get(host);
                if (state == null || state.outsideChildren.isEmpty()) return;
                targets = state.outsideChildren;
                metrics = state.metrics;
            }
            int baseColor = resolveBaseTextColor(host);
            int baseAlpha = Color.alpha(baseColor);
            int hGap = resolveHorizontalGap(host);
            Float expansionFade = isGrid ? expansionFades.get(host) : null;
            float density = host.getResources().getDisplayMetrics().density;
            float arrowWidth = 5f * density;
            float arrowHeight = 10f * density;
            float arrowGap = 2f * density;
            float caretStroke = arrowWidth / 6f;
            for (View child : targets) {
                if (child == null || child.getParent() != host || child.getVisibility() != View.VISIBLE) continue;
                float viewAlpha = child.getAlpha();
                if (viewAlpha <= 0.01f) continue;
                View square = findSquareTile(child);
                if (square == null) continue;
                // Combines the child's and the square's alpha, capped by the grid's expansion
                // fade. For example, 0.8 with a fade of 0.5 gives 0.5. Labels at 0.01 or less are
                // skipped.
                float effectiveAlpha = viewAlpha * square.getAlpha();
                if (expansionFade != null) effectiveAlpha = Math.min(effectiveAlpha, expansionFade);
                if (effectiveAlpha <= 0.01f) continue;
                String spec = tileSpecOf(square);
                int actionKind = actionKindForSpec(spec);
                CharSequence text = null;
                Typeface typeface = null;
                // The state defaults to 1 when the fields cannot be read. A lastState of 0 dims
                // the label to 55%.
                int tileState = 1;
                try {
                    Object labelObj = tileLabelField.get(square);
                    if (labelObj instanceof TextView) {
                        TextView tv = (TextView) labelObj;
                        text = tv.getText();
                        typeface = tv.getTypeface();
                    }
                    tileState = tileLastStateField.getInt(square);
                } catch (IllegalAccessException ignored) {
                }
                CharSequence sequence = text;
                // The data SIM label prefers the supplier's caption, then the tile's own text,
                // then a fixed fallback caption. Other tiles show only their own text and are
                // skipped when it is empty.
                if (actionKind == ACTION_DATA_SIM) {
                    String caption = dataSimLabelSupplier.get();
                    if (TextUtils.isEmpty(caption)) sequence = TextUtils.isEmpty(text) ? "移动数据" : text;
                    else sequence = caption;
                }
                if (TextUtils.isEmpty(sequence)) continue;
                paint.setTextSize(metrics.textSizePx);
                paint.setTypeface(resolveMediumTypeface(typeface));
                float stateFactor = tileState == 0 ? 0.55f : 1f;
                // The alpha is the base alpha times the effective alpha times the state factor,
                // clamped to 0 to 255. For example, 255 * 0.5 * 0.55 rounds to 70.
                int finalAlpha = Math.max(0, Math.min(255, Math.round(baseAlpha * effectiveAlpha * stateFactor)));
                paint.setColor(Color.argb(finalAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
                boolean showCaret = actionKind != ACTION_NONE;
                float caretExtra = showCaret ? arrowWidth + arrowGap : 0f;
                // The available width is the child's width plus 60% of the gap, minus the caret
                // and its spacing, and never less than 1. For example, at 3px per dp a 100px child
                // with a 20px gap and a caret gives 100 + 12 - 21 = 91.
                float maxWidth = Math.max(1f, child.getWidth() + hGap * 0.6f - caretExtra);
                CharSequence ellipsized = TextUtils.ellipsize(sequence, paint, maxWidth, TextUtils.TruncateAt.END);
                float textWidth = paint.measureText(ellipsized, 0, ellipsized.length());
                float groupWidth = textWidth + caretExtra;
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Repeats the view transforms on the canvas, so the label follows the child's
                // translation and scale about its pivot. When the square is nested, it also
                // follows the square's offset and scale inside the child.
                canvas.save();
                canvas.translate(child.getLeft() + child.getTranslationX(), child.getTop() + child.getTranslationY());
                float csx = child.getScaleX();
                float csy = child.getScaleY();
                if (csx != 1f || csy != 1f) {
                    canvas.scale(csx, csy, child.getPivotX(), child.getPivotY());
                }
                float relX = 0f;
                float relY = 0f;
                if (square != child) {
                    View cur = square;
                    while (cur != null && cur != child) {
                        relX += cur.getLeft() + cur.getTranslationX();
                        relY += cur.getTop() + cur.getTranslationY();
                        ViewParent parent = cur.getParent();
                        cur = parent instanceof View ? (View) parent : null;
                    }
                    canvas.translate(relX, relY);
                    float ssx = square.getScaleX();
                    float ssy = square.getScaleY();
                    if (ssx != 1f || ssy != 1f) {
                        canvas.scale(ssx, ssy, square.getPivotX(), square.getPivotY());
                    }
                }
                // The canvas is in the square's space when nested, so relX and relY are subtracted
                // to center on the child and to measure from the child's bottom. Subtracting
                // ascent, which is negative, puts the text top topGap below that bottom.
                float centerX = child.getWidth() / 2f - relX;
                float baselineY = child.getHeight() - relY + metrics.topGap - fm.ascent;
                float textStartX = centerX - groupWidth / 2f;
                canvas.drawText(ellipsized, 0, ellipsized.length(), textStartX, baselineY, paint);
                if (showCaret) {
                    int caretAlpha = Math.max(0, Math.min(255, Math.round(finalAlpha * CARET_ALPHA_FACTOR)));
                    caretPaint.setColor(Color.argb(caretAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
                    caretPaint.setStrokeWidth(caretStroke);
                    float arrowLeft = textStartX + textWidth + arrowGap;
                    // The caret is centered on the midpoint between ascent and descent, so it
                    // lines up with the middle of the text rather than its baseline.
                    float textCenterY = baselineY + (fm.ascent + fm.descent) / 2f;
                    float arrowTop = textCenterY - arrowHeight / 2f;
                    drawColorOsDualCaret(canvas, arrowLeft, arrowTop, arrowWidth, arrowHeight);
                }
                canvas.restore();
            }
        }

        /**
         * Draws an upward chevron above a downward one inside a box 6 units wide and 12 tall,
         * scaled to the given width and height. The apex of each chevron is rounded by a short
         * cubic curve. Stroke width and color come from caretPaint, set by draw.
         */
        private void drawColorOsDualCaret(Canvas canvas, float left, float top,
                float width, float height) {
            float sx = width / 6f;
            float sy = height / 12f;
            caretPath.reset();
            caretPath.moveTo(left + sx * 0.5f, top + sy * 4.5f);
            caretPath.lineTo(left + sx * 2.764f, top + sy * 2.236f);
            caretPath.cubicTo(left + sx * 2.894f, top + sy * 2.106f,
                    left + sx * 3.106f, top + sy * 2.106f,
                    left + sx * 3.236f, top + sy * 2.236f);
            caretPath.lineTo(left + sx * 5.5f, top + sy * 4.5f);
            caretPath.moveTo(left + sx * 0.5f, top + sy * 7.5f);
            caretPath.lineTo(left + sx * 2.764f, top + sy * 9.764f);
            caretPath.cubicTo(left + sx * 2.894f, top + sy * 9.894f,
                    left + sx * 3.106f, top + sy * 9.894f,
                    left + sx * 3.236f, top + sy * 9.764f);
            caretPath.lineTo(left + sx * 5.5f, top + sy * 7.5f);
            canvas.drawPath(caretPath, caretPaint);
        }

        /**
         * setAlpha and setColorFilter ignore their arguments, because draw computes alpha and
         * color for each label from the views.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Tracks one press on an outside label. It claims the gesture on a down inside a hit box,
     * drops it when the finger moves past the touch slop, and fires the action on an up that lands
     * on the same child with the same action.
     */
    private final class OutsideLabelTouchListener implements View.OnTouchListener {
        private final WeakReference<ViewGroup> host;
        private final int touchSlop;
        private View pressedChild;
        private View pressedSquare;
        private int pressedAction = ACTION_NONE;
        private float downX;
        private float downY;

        OutsideLabelTouchListener(ViewGroup host) {
            this.host = new WeakReference<>(host);
            this.touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ViewGroup host = this.host.get();
            if (host == null) return false;
            // While disabled or while the grid shakes in edit mode, any press is dropped and
            // events are left unconsumed, so the grid handles them itself.
            if (!enabled.getAsBoolean() || isGridEditing(host)) {
                reset();
                return false;
            }
            int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();
            // A down outside every label box returns false, so the grid's normal touch handling
            // keeps the gesture.
            if (action == MotionEvent.ACTION_DOWN) {
                reset();
                HitTarget hit = findHitTarget(host, x, y);
                if (hit == null) return false;
                pressedChild = hit.child;
                pressedSquare = hit.square;
                pressedAction = hit.actionKind;
                downX = x;
                downY = y;
                return true;
            }
            if (pressedChild == null) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                // After a move past the slop the press is reset, so this and later events return
                // false until the next down.
                if (Math.hypot(x - downX, y - downY) > touchSlop) reset();
                return pressedChild != null;
            }
            // The release point is hit-tested again, and the action fires only when it matches the
            // pressed child and action. The up is consumed even when nothing fires.
            if (action == MotionEvent.ACTION_UP) {
                View targetChild = pressedChild;
                View targetSquare = pressedSquare;
                int targetAction = pressedAction;
                reset();
                HitTarget upHit = findHitTarget(host, x, y);
                if (upHit != null && upHit.child == targetChild && upHit.actionKind == targetAction) {
                    host.playSoundEffect(SoundEffectConstants.CLICK);
                    host.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    dispatchOutsideLabelAction(targetChild, targetSquare, targetAction);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                reset();
                return true;
            }
            return false;
        }

        private void reset() {
            pressedChild = null;
            pressedSquare = null;
            pressedAction = ACTION_NONE;
        }
    }

    /**
     * The child hit inside the grid, the square found within it, and the action kind taken from
     * the square's spec.
     */
    private static final class HitTarget {
        final View child;
        final View square;
        final int actionKind;

        HitTarget(View child, View square, int actionKind) {
            this.child = child;
            this.square = square;
            this.actionKind = actionKind;
        }
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded.
     */
    private static Class<?> optionalClass(ClassLoader loader, String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Searches declared fields up the superclass chain, so private and inherited fields are found.
     * Each found field is made accessible. Returns null when no class declares the name.
     */
    private static Field optionalField(Class<?> type, String name) {
        Class<?> cur = type;
        while (cur != null) {
            try {
                Field f = cur.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Like optionalField, but matches declared methods by name and exact parameter types up the
     * superclass chain.
     */
    private static Method optionalMethod(Class<?> type, String name, Class<?>... params) {
        Class<?> cur = type;
        while (cur != null) {
            try {
                Method m = cur.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                cur = cur.getSuperclass();
            }
        }
        return null;
    }
}
