/*
 * Adds a row of up to four square quick-settings tiles to the collapsed tile panel and keeps the
 * panel's minimum expansion height in step with that row. The constructor resolves every system UI
 * class and member by reflection, and `install` then hooks controller lifecycle, layout and
 * expansion-height methods. One `State` per panel controller owns the row, the tile records it
 * creates and the measured row size. Controller hooks rebuild or clear the row. The `LinearLayout`
 * measure and layout hooks size it, and the height hooks reconcile the minimum expansion height
 * with the row's extent. Refresh requests from tile and page changes are merged into a single
 * main-thread pass.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

final class CollapsedTileRowHooks {
    /**
     * Set as the row's view tag, so code that walks the panel can tell the added row apart from
     * the panel's own children.
     */
    static final String ROW_TAG = "flyme_mod_collapsed_switch_row";

    private static final String CONTROLLER =
            "com.flyme.systemui.controlcenter.phone.MzQQSPanelController";
    private static final String MINI =
            "com.flyme.systemui.controlcenter.phone.MzQQSPanel";
    private static final String IMPL = "com.flyme.systemui.qs.MzQSImpl";
    private static final String QS =
            "com.android.systemui.shade.QuickSettingsControllerImpl";

    /**
     * Filled in `update` for every square view it creates. Weak keys let an entry disappear with
     * its view once the row drops the view.
     */
    private static final Map<View, String> TILE_SPECS = new WeakHashMap<>();

    private final Field miniView;
    private final Field miniRecords;
    private final Field host;
    private final Field panelRecords;
    private final Field panelListening;
    private final Field implController;
    private final Field implMini;
    private final Field shade;
    private final Class<?> component;
    private final Constructor<?> record;
    private final Method setTile;
    private final Field recordTile;
    private final Field recordView;
    private final Field callback;
    private final Method setListening;
    private final Method removeCallback;
    private final Method getSpec;
    private final Method getTiles;
    private final Method panelAdd;
    private final Constructor<?> square;
    private final Method viewPosition;
    private final Method setupAnimation;
    private final Class<?> positionsClass;
    private final Object positionsCompanion;
    private final Method positionsInstance;
    private final Method getPosition;
    private final Field posX;
    private final Field posY;
    private final Field posPage;
    private final Field posWidth;
    private final Field posHeight;
    private final Method classics;
    private final Method value;
    private final Field qsPlugin;
    private final Method updateMin;
    private final Method getHeight;
    private final Method setHeight;
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final BooleanSupplier rowAnimation;
    private final BiConsumer<String, Throwable> log;
    /**
     * The maps hold `State` through weak references because a `State` holds its row, and the row's
     * parent is the panel, so a strong value would keep the map key reachable. Each `State` stays
     * alive as the panel's attach listener.
     */
    private final Map<Object, WeakReference<State>> states = new WeakHashMap<>();
    /**
     * Keyed by panel view so the `LinearLayout` measure and layout hooks can find their `State`
     * from `this`.
     */
    private final Map<View, WeakReference<State>> panelLookup = new WeakHashMap<>();
    /**
     * Keyed by the impl object, filled in `onComponentCreated`, and used by the minimum-height and
     * expansion-height hooks.
     */
    private final Map<Object, WeakReference<State>> implLookup = new WeakHashMap<>();
    /**
     * Maps each record created for the row to its `State`, so the `addTileToLayout` hook can send
     * that record's view into the row.
     */
    private final Map<Object, WeakReference<State>> owned = new WeakHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a refresh is posted, so any number of `scheduleRefresh` calls before it runs
     * produce one `refresh`.
     */
    private boolean queued;
    /**
     * -1 means the resource id has not been looked up yet. 0 is what `getIdentifier` returns when
     * the resource does not exist, and `measure` then falls back to fixed sizes.
     */
    private int cachedMarginHId = -1;
    private int cachedMarginVId = -1;
    private int cachedIconSizeId = -1;
    /**
     * Returns null until `setGridGeometry` installs a source. `measure` then computes the row size
     * itself.
     */
    private Function<View, int[]> gridGeometry = ignored -> null;

    static String specOf(View view) {
        return TILE_SPECS.get(view);
    }

    /**
     * Resolves every class, field and method once. A missing member throws here, before `install`
     * can hook anything.
     */
    CollapsedTileRowHooks(ClassLoader loader, Consumer<Context> settings, BooleanSupplier enabled,
                          BooleanSupplier rowAnimation, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.rowAnimation = rowAnimation;
        this.log = log;
        var implClass = loader.loadClass(IMPL);
        var controllerClass = loader.loadClass(CONTROLLER);
        var miniClass = loader.loadClass(MINI);
        // `mView` is read through `field`, which also searches superclasses and non-public fields.
        // The other members are looked up with `getField`/`getMethod`, which see only public
        // members.
        miniView = field(controllerClass, "mView");
        miniRecords = controllerClass.getField("mRecords");
        host = controllerClass.getField("host");
        panelRecords = miniClass.getField("mRecords");
        panelListening = miniClass.getField("mListening");
        implController = implClass.getField("mMzQQSPanelController");
        implMini = implClass.getField("mQSPanelMini");
        shade = implClass.getField("mShadeInteractor");
        component = loader.loadClass(
                "com.flyme.systemui.qs.dagger.MzQsFragmentComponent");
        var tileClass = loader.loadClass("com.android.systemui.plugins.qs.QSTile");
        var recordClass = loader.loadClass(
                "com.android.systemui.qs.QSPanelControllerBase$TileRecord");
        record = recordClass.getConstructor();
        setTile = recordClass.getMethod("setTile", tileClass);
        recordTile = recordClass.getField("tile");
        recordView = recordClass.getField("tileView");
        callback = recordClass.getField("callback");
        var callbackClass = loader.loadClass("com.android.systemui.plugins.qs.QSTile$Callback");
        setListening = tileClass.getMethod("setListening", Object.class, boolean.class);
        removeCallback = tileClass.getMethod("removeCallback", callbackClass);
        getSpec = tileClass.getMethod("getTileSpec");
        getTiles = host.getType().getMethod("getTiles");
        panelAdd = miniClass.getMethod("addTile", recordClass);
        var effectClass = loader.loadClass("com.android.systemui.haptics.qs.QSLongPressEffect");
        var squareClass = loader.loadClass(
                "com.flyme.systemui.qs.tileimpl.SquareQSTileViewImpl");
        square = squareClass.getConstructor(Context.class, boolean.class, effectClass);
        viewPosition = squareClass.getMethod("setPosition", int.class);
        setupAnimation = squareClass.getMethod("setupTileAnimation", boolean.class);
        positionsClass = loader.loadClass(
                "com.flyme.systemui.controlcenter.qs.TilePositionManager");
        // Reads the static `Companion` object. `getInstance` is invoked on that object, not on the
        // position class.
        positionsCompanion = positionsClass.getField("Companion").get(null);
        positionsInstance = positionsCompanion.getClass().getMethod("getInstance", Context.class);
        getPosition = positionsClass.getMethod("getTileDisplayPosition", String.class);
        // The position type is taken from the method's return type, so its fields are found
        // without naming its class.
        var positionClass = getPosition.getReturnType();
        posX = positionClass.getField("cellX");
        posY = positionClass.getField("cellY");
        posPage = positionClass.getField("pageIndex");
        posWidth = positionClass.getField("spanX");
        posHeight = positionClass.getField("spanY");
        // `isClassicsMode` returns a `StateFlow`; `combined` reads its current value through
        // `getValue`.
        classics = shade.getType().getMethod("isClassicsMode");
        value = loader.loadClass("kotlinx.coroutines.flow.StateFlow").getMethod("getValue");
        var qsClass = loader.loadClass(QS);
        qsPlugin = qsClass.getField("mQs");
        updateMin = qsClass.getMethod("updateMinHeight");
        getHeight = qsClass.getMethod("getExpansionHeight");
        setHeight = qsClass.getMethod("setExpansionHeight", float.class);
    }

    void setGridGeometry(Function<View, int[]> source) {
        gridGeometry = source;
    }

    /**
     * Every declared method with one of the listed names in these classes is passed to
     * `deoptimize` first, and only then are the hooks installed.
     */
    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        var loader = miniView.getDeclaringClass().getClassLoader();
        for (var name : new String[]{CONTROLLER, MINI,
                "com.flyme.systemui.controlcenter.phone.MzQSPanel",
                "com.flyme.systemui.controlcenter.phone.MzQSPanelController", IMPL, QS}) {
            for (var method : loader.loadClass(name).getDeclaredMethods()) {
                if (method.getName().equals("onTilesChanged")
                        || method.getName().equals("onDensityOrFontScaleChanged")
                        || method.getName().equals("updateMinHeight")
                        || method.getName().equals("onLayoutChange")
                        || (name.equals(MINI) && method.getName().equals("addTile"))
                        || (name.equals(IMPL) && method.getName().equals("setQsExpansion"))) {
                    deoptimize.accept(method);
                }
            }
        }
        // Runs after the original so that the controller field is already set. It records the impl
        // as the state's owner, which `combined` needs, and registers it for the height hooks.
        installer.hook(IMPL, "onComponentCreated", chain -> {
            var result = chain.proceed();
            var impl = chain.getThisObject();
            var controller = implController.get(impl);
            if (controller != null) {
                var state = state(controller);
                state.owner = new WeakReference<>(impl);
                implLookup.put(impl, new WeakReference<>(state));
                state.update();
            }
            return result;
        }, component, Bundle.class);
        // The row's records are cleared before the original call runs, so they are out of the
        // record lists while it replaces the tiles. `update` afterwards picks the four tiles again
        // from the new set.
        installer.hook(CONTROLLER, "setTiles", chain -> {
            var state = state(chain.getThisObject());
            state.clear();
            var result = chain.proceed();
            state.update();
            return result;
        }, Collection.class);
        // The row is cleared before the view detaches, which stops tile listening and removes
        // callbacks while the panel is still reachable.
        installer.hook(CONTROLLER, "onViewDetached", chain -> {
            var state = state(chain.getThisObject());
            state.clear();
            return chain.proceed();
        });
        installer.hook(CONTROLLER, "onViewAttached", chain -> {
            var result = chain.proceed();
            state(chain.getThisObject()).update();
            return result;
        });
        // Records created for the collapsed row are placed in the row instead of the panel grid.
        installer.hook(MINI, "addTileToLayout", chain -> {
            // Records not in `owned`, or whose `State` is already collected, take the normal path.
            // Returning null skips the original, so the record is added to the panel's `mRecords`
            // here by hand.
            var record = chain.getArg(0);
            var ref = owned.get(record);
            if (ref == null) return chain.proceed();
            var state = ref.get();
            if (state == null) return chain.proceed();
            var view = (View) recordView.get(record);
            state.row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            ((List<Object>) panelRecords.get(chain.getThisObject())).add(record);
            return null;
        }, record.getDeclaringClass());
        // The full panel's tile changes only schedule a refresh. Several calls in one frame
        // collapse into one pass.
        installer.hook(
                "com.flyme.systemui.controlcenter.phone.MzQSPanelController",
                "setTiles",
                chain -> {
                    var result = chain.proceed();
                    scheduleRefresh();
                    return result;
                },
                Collection.class
        );
        // After the paged layout refreshes or changes edit mode, the row is rebuilt from the
        // current display positions.
        for (var name : new String[]{"refreshPages", "setEditMode"}) {
            var layoutClass = "com.flyme.systemui.controlcenter.qs.PagedUnifiedTileLayout";
            installer.hook(layoutClass, name, chain -> {
                var result = chain.proceed();
                scheduleRefresh();
                return result;
            }, boolean.class);
        }
        installer.hook(
                "android.widget.LinearLayout",
                "onMeasure",
                chain -> {
                    // This hook runs for every `LinearLayout`, so it returns at once while no
                    // panel is known. For a tracked panel, the row is sized from the width in the
                    // measure spec before the original measures the children.
                    if (panelLookup.isEmpty()) return chain.proceed();
                    var state = findPanel((View) chain.getThisObject());
                    if (state != null) state.measure(View.MeasureSpec.getSize((Integer) chain.getArg(0)));
                    return chain.proceed();
                },
                int.class, int.class
        );
        installer.hook(
                "android.widget.LinearLayout",
                "onLayout",
                chain -> {
                    // After the panel lays out, the extent it was laid out with is recorded.
                    // `syncMinimum` then lets the expansion height follow the new minimum.
                    var result = chain.proceed();
                    if (panelLookup.isEmpty()) return result;
                    var state = findPanel((View) chain.getThisObject());
                    if (state != null) {
                        state.laidOutExtent = state.desiredExtent();
                        state.syncMinimum();
                    }
                    return result;
                },
                boolean.class, int.class, int.class, int.class, int.class
        );
        installer.hook(
                CONTROLLER,
                "setQsExpansion",
                chain -> {
                    var result = chain.proceed();
                    var state = state(chain.getThisObject());
                    if (!rowAnimation.getAsBoolean()) {
                        // Full size when collapsed, shrinking to 85% once the expansion reaches 0.43.
                        var progress = Math.max(0F,
                                Math.min(1F, (1F - (float) chain.getArg(0) - 0.57F) / 0.43F));
                        state.row.setScaleX(0.85F + 0.15F * progress);
                        state.row.setScaleY(0.85F + 0.15F * progress);
                    }
                    return result;
                },
                float.class
        );
        installer.hook(
                IMPL,
                "getQsMinExpansionHeight",
                chain -> {
                    var minimum = (int) chain.proceed();
                    // Outside combined mode, or for an impl without a `State`, the original
                    // minimum is returned unchanged. Otherwise the decision uses the row's current
                    // extent and the extent at the last layout.
                    var state = findImpl(chain.getThisObject());
                    if (state == null || !state.combined()) return minimum;
                    return CollapsedTileSelection.pendingMinimum(
                            minimum, state.desiredExtent(), state.laidOutExtent);
                }
        );
        installer.hook(
                QS,
                "setExpansionHeight",
                chain -> {
                    if (implLookup.isEmpty()) return chain.proceed();
                    // The expansion-height controller is remembered in `state.qs` on every call,
                    // because `syncMinimum` has no other way to reach it.
                    var impl = qsPlugin.get(chain.getThisObject());
                    var state = findImpl(impl);
                    if (state == null) return chain.proceed();
                    if (state.qs.get() != chain.getThisObject()) {
                        state.qs = new WeakReference<>(chain.getThisObject());
                    }
                    var desired = state.desiredExtent();
                    // The call passes straight through in three cases: inside a sync (re-entry
                    // from `updateMinHeight`); when the row never held tiles and has no extent; or
                    // when the laid-out extent already matches the desired one.
                    if (state.syncing || !state.managed && desired == 0 || desired == state.laidOutExtent) return chain.proceed();
                    var current = ((Number) getHeight.invoke(chain.getThisObject())).floatValue();
                    // `syncing` makes any `setExpansionHeight` call nested inside
                    // `updateMinHeight` pass straight through instead of recursing into this
                    // logic.
                    state.syncing = true;
                    try {
                        updateMin.invoke(chain.getThisObject());
                    } finally {
                        state.syncing = false;
                    }
                    var updated = ((Number) getHeight.invoke(chain.getThisObject())).floatValue();
                    // Follow the new minimum when the caller asked for the old collapsed height.
                    return current != updated && (float) chain.getArg(0) == current
                            ? chain.proceed(new Object[]{updated}) : chain.proceed();
                },
                float.class
        );
    }

    /**
     * Iterates over a copy because `WeakHashMap` can drop entries while it is being walked. Each
     * failure is logged separately, so one broken state does not stop the others.
     */
    void refresh() {
        for (var ref : new ArrayList<>(states.values())) {
            var state = ref.get();
            if (state == null) continue;
            try {
                state.update();
                state.syncMinimum();
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot refresh collapsed switch row", error);
            }
        }
    }

    /**
     * Must run on the main thread. `queued` is read and written without locks, and the posted task
     * clears it before refreshing, so a request made during the refresh posts a new one.
     */
    private void scheduleRefresh() {
        if (queued) return;
        queued = true;
        handler.post(() -> {
            queued = false;
            refresh();
        });
    }

    /**
     * Creates a `State` on first use. Its constructor adds the row to the controller's `mView`,
     * which must be a `LinearLayout`. The same weak reference is stored under both the controller
     * and the panel.
     */
    private State state(Object controller) throws ReflectiveOperationException {
        var ref = states.get(controller);
        var state = ref == null ? null : ref.get();
        if (state == null) {
            var panel = (LinearLayout) miniView.get(controller);
            state = new State(controller, panel);
            var newRef = new WeakReference<>(state);
            states.put(controller, newRef);
            panelLookup.put(panel, newRef);
        }
        return state;
    }

    private State findPanel(View panel) {
        var ref = panelLookup.get(panel);
        return ref == null ? null : ref.get();
    }

    private State findImpl(Object impl) {
        // Null is allowed because the impl comes from a plugin field that may not be set yet.
        if (impl == null) return null;
        var ref = implLookup.get(impl);
        return ref == null ? null : ref.get();
    }

    /**
     * Walks up from `type` to `Object` and returns the first declared field with that name, made
     * accessible. It throws only if no class in the chain declares it.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (var current = type; current != null; current = current.getSuperclass()) {
            try {
                var field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Per-controller row state. It is registered as the panel's attach listener, so it stays alive
     * exactly as long as the panel does.
     */
    private final class State implements View.OnAttachStateChangeListener {
        final WeakReference<Object> controller;
        final WeakReference<LinearLayout> panel;
        final LinearLayout row;
        final List<Object> records = new ArrayList<>();
        /**
         * The impl from `onComponentCreated`. Until it is set, `combined` is false and no tiles
         * are selected.
         */
        WeakReference<Object> owner = new WeakReference<>(null);
        WeakReference<Object> qs = new WeakReference<>(null);
        /**
         * The selection currently shown. `update` compares against it to avoid rebuilding the row
         * for an unchanged selection.
         */
        List<CollapsedTileSelection.Tile> selected = Collections.emptyList();
        /**
         * Guards against `update` running again while the row is being rebuilt.
         */
        boolean updating;
        /**
         * Set once the row has held tiles and never reset. Later syncing can then shrink the
         * minimum again after the row is hidden.
         */
        boolean managed;
        boolean syncing;
        /**
         * The row extent in effect at the panel's last layout, compared with `desiredExtent` to
         * detect a size change that is not yet laid out.
         */
        int laidOutExtent;
        int height;
        int gap;

        /**
         * The row starts hidden with zero height. Child clipping is off so scaled tiles can draw
         * past the row's bounds.
         */
        State(Object controller, LinearLayout panel) {
            this.controller = new WeakReference<>(controller);
            this.panel = new WeakReference<>(panel);
            row = new LinearLayout(panel.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setTag(ROW_TAG);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            row.setVisibility(View.GONE);
            panel.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            panel.addOnAttachStateChangeListener(this);
        }

        /**
         * True only when the owner impl is known and the shade's classics flow currently holds
         * `TRUE`. A null flow value counts as false.
         */
        boolean combined() throws ReflectiveOperationException {
            var impl = owner.get();
            return impl != null
                    && Boolean.TRUE.equals(value.invoke(classics.invoke(shade.get(impl))));
        }

        /**
         * Example: height 220 and gap 12 give an extent of 232, which includes the row's top
         * margin. A hidden row gives 0.
         */
        int desiredExtent() {
            return row.getVisibility() == View.GONE ? 0 : height + gap;
        }

        /**
         * Tiles that have no display position are skipped. `CollapsedTileSelection.firstFour`
         * chooses the row's tiles from the rest.
         */
        List<CollapsedTileSelection.Tile> selection() throws ReflectiveOperationException {
            var controller = this.controller.get();
            var panel = this.panel.get();
            if (controller == null || panel == null) return Collections.emptyList();
            var positions = positionsInstance.invoke(positionsCompanion, panel.getContext());
            var tiles = new ArrayList<CollapsedTileSelection.Tile>();
            for (var tile : (Collection<?>) getTiles.invoke(host.get(controller))) {
                var spec = (String) getSpec.invoke(tile);
                var position = getPosition.invoke(positions, spec);
                if (position != null) {
                    tiles.add(new CollapsedTileSelection.Tile(
                            tile,
                            spec,
                            posPage.getInt(position),
                            posX.getInt(position),
                            posY.getInt(position),
                            posWidth.getInt(position),
                            posHeight.getInt(position)
                    ));
                }
            }
            return CollapsedTileSelection.firstFour(tiles);
        }

        void update() throws ReflectiveOperationException {
            var panel = this.panel.get();
            var controller = this.controller.get();
            if (updating || panel == null || controller == null) return;
            // `settings` is given the panel context before `enabled` is read.
            settings.accept(panel.getContext());
            updating = true;
            try {
                // When the row is disabled or not in combined mode, the desired list is empty, so
                // any existing row is cleared below.
                var desired = enabled.getAsBoolean() && combined() ? selection() : List.<CollapsedTileSelection.Tile>of();
                // Tiles match by identity and spec equality in order. An unchanged selection skips
                // the rebuild but still updates visibility and size.
                var same = desired.size() == selected.size();
                for (var i = 0; same && i < desired.size(); i++) {
                    same = desired.get(i).tile() == selected.get(i).tile()
                            && desired.get(i).spec().equals(selected.get(i).spec());
                }
                if (!same) {
                    clear();
                    try {
                        for (var i = 0; i < desired.size(); i++) {
                            var tile = desired.get(i).tile();
                            // Each tile gets a new record and square view. The view's spec is
                            // registered and its index in the row is set.
                            var record = CollapsedTileRowHooks.this.record.newInstance();
                            var view = (View) square.newInstance(panel.getContext(), false, null);
                            TILE_SPECS.put(view, desired.get(i).spec());
                            setTile.invoke(record, tile);
                            recordView.set(record, view);
                            viewPosition.invoke(view, i);
                            setupAnimation.invoke(view, true);
                            records.add(record);
                            // The record must be in `owned` before `panelAdd`, so the
                            // `addTileToLayout` hook puts its view into the row instead of the
                            // grid.
                            owned.put(record, new WeakReference<>(this));
                            panelAdd.invoke(panel, record);
                            ((List<Object>) miniRecords.get(controller)).add(record);
                            // Listening follows the panel's current listening flag, so tiles added
                            // while the panel is listening start receiving state right away.
                            setListening.invoke(tile, panel, panelListening.getBoolean(panel));
                        }
                        // Empty cells keep each tile at a quarter of the row width.
                        if (!desired.isEmpty()) {
                            // Example: with two tiles, two blank weighted views are added, so each
                            // of the four children takes a quarter of the width.
                            for (var i = desired.size(); i < 4; i++) {
                                row.addView(new View(panel.getContext()),
                                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                            }
                        }
                        selected = desired;
                    } catch (ReflectiveOperationException | RuntimeException error) {
                        // A partial rebuild is removed before the error is rethrown. `selected`
                        // stays empty, so the next `update` tries again.
                        clear();
                        throw error;
                    }
                }
                // The row is shown only if records exist. Measuring at once gives `desiredExtent`
                // a real height before the requested layout.
                row.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
                if (!records.isEmpty()) managed = true;
                measure(panel.getMeasuredWidth());
                panel.requestLayout();
            } finally {
                updating = false;
            }
        }

        /**
         * `width` is the panel width, from the measure spec or the panel's last measured width.
         */
        void measure(int width) {
            var panel = this.panel.get();
            if (panel == null || records.isEmpty()) return;
            var res = panel.getResources();
            if (cachedMarginHId < 0) {
                cachedMarginHId = res.getIdentifier(
                        "qs_tile_margin_horizontal", "dimen", "com.android.systemui");
                cachedMarginVId = res.getIdentifier(
                        "qs_tile_margin_vertical", "dimen", "com.android.systemui");
                cachedIconSizeId = res.getIdentifier("qs_icon_size", "dimen", "com.android.systemui");
            }
            // If `qs_tile_margin_horizontal` does not exist, a 16dp gap is used. The vertical gap
            // then defaults to the horizontal one.
            var horizontal = cachedMarginHId == 0
                    ? Math.round(16 * res.getDisplayMetrics().density)
                    : res.getDimensionPixelSize(cachedMarginHId);
            var vertical = cachedMarginVId == 0
                    ? horizontal : res.getDimensionPixelSize(cachedMarginVId);
            var available = width - panel.getPaddingLeft() - panel.getPaddingRight();
            var measuredHeight = height;
            // Four square cells separated by three gaps.
            if (available > horizontal * 3) {
                // Example: 1000px available with 40px gaps gives (1000-120)/4 = 220px square
                // cells.
                measuredHeight = (available - horizontal * 3) / 4;
            }
            // When the width leaves no room, the previous height is kept. If there is none, the
            // fallback is 72dp, or three times the icon size if that resource exists.
            if (measuredHeight <= 0) {
                measuredHeight = cachedIconSizeId == 0
                        ? Math.round(72 * res.getDisplayMetrics().density)
                        : res.getDimensionPixelSize(cachedIconSizeId) * 3;
            }
            // A geometry source overrides the computation. Index 1 is the cell height, 2 the
            // horizontal gap and 3 the vertical gap.
            var geometry = gridGeometry.apply(panel);
            if (geometry != null) {
                horizontal = geometry[2];
                vertical = geometry[3];
                measuredHeight = geometry[1];
            }
            height = measuredHeight;
            gap = vertical;
            var params = (LinearLayout.LayoutParams) row.getLayoutParams();
            // Layout params are written only on change, because `setLayoutParams` requests a new
            // layout and this also runs from inside `onMeasure`.
            if (params.height != height || params.topMargin != gap) {
                params.height = height;
                params.topMargin = gap;
                row.setLayoutParams(params);
            }
            for (var i = 0; i < row.getChildCount(); i++) {
                var child = row.getChildAt(i);
                var childParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                // The first cell has no start margin and every later cell has one gap, so four
                // cells are separated by three gaps.
                var start = i == 0 ? 0 : horizontal;
                if (childParams.getMarginStart() != start) {
                    childParams.setMarginStart(start);
                    child.setLayoutParams(childParams);
                }
            }
        }

        /**
         * Each record's tile loses its callback and stops listening. The record then leaves the
         * panel list, the controller list and `owned`. Lists whose owner is already collected are
         * skipped.
         */
        void clear() throws ReflectiveOperationException {
            var controller = this.controller.get();
            var panel = this.panel.get();
            for (var record : new ArrayList<>(records)) {
                var tile = recordTile.get(record);
                var callback = CollapsedTileRowHooks.this.callback.get(record);
                if (callback != null) removeCallback.invoke(tile, callback);
                if (panel != null) {
                    setListening.invoke(tile, panel, false);
                    ((List<Object>) panelRecords.get(panel)).remove(record);
                }
                if (controller != null) {
                    ((List<Object>) miniRecords.get(controller)).remove(record);
                }
                owned.remove(record);
            }
            records.clear();
            selected = Collections.emptyList();
            row.removeAllViews();
            row.setVisibility(View.GONE);
        }

        /**
         * Needs the controller captured by the `setExpansionHeight` hook and a row that has held
         * tiles. It recomputes the minimum and moves the expansion height to it when the height
         * changed.
         */
        void syncMinimum() throws ReflectiveOperationException {
            var qs = this.qs.get();
            if (qs == null || syncing || !managed) return;
            syncing = true;
            try {
                var current = ((Number) getHeight.invoke(qs)).floatValue();
                updateMin.invoke(qs);
                var updated = ((Number) getHeight.invoke(qs)).floatValue();
                // The nested `setExpansionHeight` call passes straight through its hook because
                // `syncing` is still set.
                if (current != updated) setHeight.invoke(qs, updated);
            } finally {
                syncing = false;
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Only schedules a refresh, since the row is rebuilt on the next main-thread pass
            // after attachment.
            scheduleRefresh();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            try {
                // Clearing on detach stops tile listening. A failure is logged so that detach
                // itself is not interrupted.
                clear();
            } catch (ReflectiveOperationException error) {
                log.accept("Cannot detach collapsed switch row", error);
            }
        }
    }
}
