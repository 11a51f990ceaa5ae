/*
 * Rearranges a quick-settings tile grid while media is playing. When mode 2 is selected and the
 * playback controller reports playing, the visible 2x2 network card is moved into a new row cell
 * in the grid. A separately created media view takes the card's old frame, other media tiles are
 * hidden, and every cell is repositioned from a geometry projection. The factory hook registers
 * panels, the measure hooks call prepare and then measureProjection, and controller updates, edit
 * mode and a poll timer request relayouts. Per-panel state lives in Panel, found by walking view
 * parents. A shared map plus a thread-local flag keeps masked views gone.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class PlaybackNetworkCardHooks {
    private static final String GRID =
            "com.flyme.systemui.controlcenter.qs.UnifiedTileLayout";
    private static final String PAGES =
            "com.flyme.systemui.controlcenter.qs.PagedUnifiedTileLayout";
    private static final String CONTROLLER =
            "com.flyme.systemui.qs.media.QsMediaController";

    /**
     * Only the value 2 enables the playback layout; every other value makes refresh, prepare and
     * the timers restore or stop.
     */
    private final IntSupplier mode;
    private final SplitNetworkCardHooks split;
    private final FoldIdleMediaHooks idle;
    private final BiConsumer<String, Throwable> log;
    private final Consumer<Context> settings;
    private final Class<?> networkType;
    private final Class<?> mediaType;
    private final Class<?> panelType;
    private final Field panelPages;
    private final Field edit;
    private final Method pageAt;
    private final Method pageCount;
    private final Field temporary;
    private final Field cellWidth;
    private final Field cellHeight;
    private final Field gapX;
    private final Field gapY;
    private final Field gridRows;
    private final Method calculateCells;
    private final Class<?> paramsType;
    private final Field cellX;
    private final Field cellY;
    private final Field tmpX;
    private final Field tmpY;
    private final Field useTmp;
    private final Field spanX;
    private final Field spanY;
    private final Field locked;
    private final Field pageIndex;
    private final Field pixelX;
    private final Field pixelY;
    private final Constructor<?> cellParams;
    private final Method create;
    private final Method getView;
    private final Method init;
    private final Method isPlaying;
    private final Method initTile;
    private final Field tileMode;
    private final Method setTileMode;
    private final Constructor<?> tileState;
    private final Field tileStateValue;
    private final Method tileStateChanged;
    /**
     * Keys are weak so panels can be collected. Each Panel stays reachable through the attach
     * listener its own view holds, so the weak value lives exactly as long as the view keeps that
     * listener.
     */
    private final Map<View, WeakReference<Panel>> panels =
            new WeakHashMap<>();
    /**
     * Presence of a key means setVisibility on that view is forced to GONE. The value is the
     * visibility last requested for it, applied again by restoreHidden.
     */
    private final Map<View, Integer> hidden =
            new WeakHashMap<>();
    /**
     * Set only while this class writes a visibility itself, so the setVisibility hook lets those
     * writes through unchanged.
     */
    private final ThreadLocal<Boolean> writingVisibility =
            new ThreadLocal<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1 so the first hooked page measure always sees a mode change and calls
     * idle.restoreAll.
     */
    private int lastMode = -1;
    /**
     * True while prepare invokes the factory itself, so the create hook does not treat that call
     * as a panel registration.
     */
    private boolean creating;
    /**
     * polling and queued each allow at most one pending delayed post of their kind.
     */
    private boolean polling;
    private boolean queued;

    /**
     * Every class, field and method is resolved here, so a missing member fails construction
     * instead of failing later inside a hook.
     */
    PlaybackNetworkCardHooks(ClassLoader loader, Consumer<Context> settings, IntSupplier mode,
            SplitNetworkCardHooks split, FoldIdleMediaHooks idle,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.mode = mode;
        this.split = split;
        this.idle = idle;
        this.log = log;
        networkType = loader.loadClass("com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl");
        mediaType = loader.loadClass("com.flyme.systemui.qs.media.QsMediaView");
        panelType = loader.loadClass("com.flyme.systemui.controlcenter.phone.MzQSPanel");
        panelPages = panelType.getField("mTileLayout");
        Class<?> pages = loader.loadClass(PAGES);
        Class<?> grid = loader.loadClass(GRID);
        Class<?> controller = loader.loadClass(CONTROLLER);
        edit = pages.getField("mIsInEditMode");
        pageAt = pages.getMethod("getPageAt", int.class);
        pageCount = pages.getMethod("getNumPages");
        temporary = grid.getField("isTemp");
        cellWidth = grid.getField("mCellWidth");
        cellHeight = grid.getField("mCellHeight");
        gapX = grid.getField("mCellMarginHorizontal");
        gapY = grid.getField("mCellMarginVertical");
        gridRows = grid.getField("GRID_ROWS");
        calculateCells = grid.getMethod("calculateCellSize", int.class, int.class);
        paramsType = loader.loadClass("com.flyme.systemui.controlcenter.qs.CellLayoutLayoutParams");
        cellX = paramsType.getField("mCellX");
        cellY = paramsType.getField("mCellY");
        tmpX = paramsType.getField("mTmpCellX");
        tmpY = paramsType.getField("mTmpCellY");
        useTmp = paramsType.getField("useTmpCoords");
        spanX = paramsType.getField("cellHSpan");
        spanY = paramsType.getField("cellVSpan");
        locked = paramsType.getField("isLockedToGrid");
        pageIndex = paramsType.getField("pageIndex");
        pixelX = paramsType.getField("x");
        pixelY = paramsType.getField("y");
        cellParams = paramsType.getConstructor(int.class, int.class, int.class, int.class,
                String.class, int.class);
        create = loader.loadClass(CONTROLLER + "$Factory").getMethod("create", panelType);
        getView = controller.getMethod("getView");
        init = controller.getMethod("init");
        isPlaying = controller.getMethod("isPlaying");
        Class<?> custom = loader.loadClass(
                "com.flyme.systemui.qs.tileimpl.FlymeCustomQSTileView");
        Class<?> tile = loader.loadClass("com.android.systemui.plugins.qs.QSTile");
        Class<?> state = loader.loadClass("com.android.systemui.plugins.qs.QSTile$State");
        initTile = custom.getMethod("init", tile);
        tileMode = custom.getField("mode");
        setTileMode = custom.getMethod("setMode", tileMode.getType());
        tileState = state.getConstructor();
        tileStateValue = state.getField("state");
        tileStateChanged = custom.getMethod("handleStateChanged", state);
    }

    /**
     * Each declared onBindViewHolder, setEditMode and onInit method of the page adapter, panel and
     * panel controller is passed to deoptimize before the hooks are registered.
     */
    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ClassNotFoundException {
        for (String name : new String[]{
                PAGES + "$TilePageAdapter", panelType.getName(),
                "com.flyme.systemui.controlcenter.phone.MzQSPanelController"}) {
            Class<?> type = panelType.getClassLoader().loadClass(name);
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("onBindViewHolder") ||
                        method.getName().equals("setEditMode") ||
                        method.getName().equals("onInit")) {
                    deoptimize.accept(method);
                }
            }
        }
        // The first controller created for a panel registers a Panel and its attach listener;
        // later creations only replace the stored factory. Null results and calls made from
        // prepare are ignored.
        installer.hook(CONTROLLER + "$Factory", "create", chain -> {
            Object result = chain.proceed();
            if (!creating && result != null) {
                View panel = (View) chain.getArg(0);
                Panel state = panel(panel);
                if (state == null) {
                    state = new Panel(panel, chain.getThisObject());
                    panels.put(panel, new WeakReference<>(state));
                    panel.addOnAttachStateChangeListener(state);
                } else {
                    state.factory = new WeakReference<>(chain.getThisObject());
                }
            }
            return result;
        }, panelType);
        // refreshUI(String) and getQsMediaData(boolean) both run the original first and then
        // schedule a debounced playback check.
        Class<?>[] updateParameters = {String.class, boolean.class};
        for (int index = 0; index < 2; index++) {
            String name = index == 0 ? "refreshUI" : "getQsMediaData";
            installer.hook(CONTROLLER, name, chain -> {
                Object result = chain.proceed();
                scheduleRefresh();
                return result;
            }, updateParameters[index]);
        }
        // Entering edit mode restores the original layout before the original method runs, so edit
        // mode sees the unmodified cells. Leaving it also schedules a check so the layout can
        // return.
        installer.hook(PAGES, "setEditMode", chain -> {
            Panel state = owner((View) chain.getThisObject());
            if (state != null && (boolean) chain.getArg(0)) state.restore(true);
            Object result = chain.proceed();
            scheduleRefresh();
            return result;
        }, boolean.class);
        // Clearing the bound grid would also drop the added row holding the network card.
        // Restoring first puts the card back into its original frame and forgets the binding.
        installer.hook(GRID, "removeAllViews", chain -> {
            View view = (View) chain.getThisObject();
            Panel state = owner(view);
            if (state != null && state.binding != null && state.binding.grid == view) {
                state.restore(true);
            }
            return chain.proceed();
        });
        // Masked views stay gone; the requested visibility is remembered for restoring.
        installer.hook(View.class.getName(), "setVisibility", chain -> {
            // Fast path: with nothing masked, no lookup is done for any view in the process.
            if (hidden.isEmpty()) return chain.proceed();
            View view = (View) chain.getThisObject();
            if (Boolean.TRUE.equals(writingVisibility.get()) ||
                    !hidden.containsKey(view)) {
                return chain.proceed();
            }
            // For example, an outside setVisibility(VISIBLE) on a masked tile records VISIBLE and
            // still applies GONE; restoreHidden later applies VISIBLE.
            hidden.put(view, (int) chain.getArg(0));
            return chain.proceed(new Object[]{View.GONE});
        }, int.class);
        // Page measures do nothing extra when the mode is unchanged and not 2 and the panel is
        // neither active nor bound. Mode 2 always goes through prepare so playback changes are
        // picked up.
        installer.hook(PAGES, "onMeasure", chain -> {
            Panel state = owner((View) chain.getThisObject());
            if (state == null) return chain.proceed();
            // The settings consumer receives the page's context before the mode is read.
            settings.accept(((View) chain.getThisObject()).getContext());
            int currentMode = mode.getAsInt();
            if (currentMode != 2 && lastMode == currentMode &&
                    !state.active && state.binding == null) {
                return chain.proceed();
            }
            Object[] args = chain.getArgs().toArray();
            try {
                // Any mode change first restores everything handled by the idle hooks, then
                // records the new mode.
                if (lastMode != currentMode) {
                    idle.restoreAll();
                    lastMode = currentMode;
                }
                state.prepare();
                if (state.active && state.binding != null) {
                    Binding binding = state.binding;
                    // The cell sizes are recomputed for the incoming width and height before they
                    // are read below.
                    calculateCells.invoke(binding.grid, View.MeasureSpec.getSize((int) args[0]),
                            View.MeasureSpec.getSize((int) args[1]));
                    // Using the larger of the grid constant and the projected rows lets the page
                    // grow when the projection adds a row. For example, cellHeight 100, gapY 10
                    // and 5 rows give 110 * 5 - 10 = 540, plus the grid and page top and bottom
                    // paddings.
                    int rows = Math.max(gridRows.getInt(null), state.rows);
                    int height = (cellHeight.getInt(binding.grid) +
                            gapY.getInt(binding.grid)) * rows -
                            gapY.getInt(binding.grid) + binding.grid.getPaddingTop() +
                            binding.grid.getPaddingBottom() + ((View)
                            chain.getThisObject()).getPaddingTop() +
                            ((View) chain.getThisObject()).getPaddingBottom();
                    // The height spec is replaced with an EXACTLY spec only for a positive height;
                    // otherwise the original spec is kept.
                    if (height > 0) args[1] = View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY);
                }
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot prepare playback network layout", error);
                // On any reflection or runtime failure the panel is fully restored, and the
                // original measure still runs.
                state.restore(true);
            }
            return chain.proceed(args);
        }, int.class, int.class);
        // In an active panel every grid hides its media tiles before measuring, because rebinding
        // can show them again. After the original measure, the bound grid's children are re-placed
        // and re-measured from the projection.
        installer.hook(GRID, "onMeasure", chain -> {
            ViewGroup grid = (ViewGroup) chain.getThisObject();
            Panel state = owner(grid);
            if (state != null && state.active) state.hideMedia(grid);
            Object result = chain.proceed();
            if (state != null && state.active && state.binding != null &&
                    state.binding.grid == grid) {
                try {
                    state.measureProjection();
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot project playback network cells", error);
                    state.restore(true);
                }
            }
            return result;
        }, int.class, int.class);
    }

    /**
     * Always runs on the main looper, re-posting itself if called elsewhere. Outside mode 2 every
     * panel is fully restored. Each live panel is asked to lay out again so the measure hooks
     * reapply or drop the layout, and polling is then started.
     */
    void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::refresh);
            return;
        }
        for (WeakReference<Panel> reference : new ArrayList<>(panels.values())) {
            Panel state = reference.get();
            if (state == null) continue;
            View panel = state.owner.get();
            if (panel == null) continue;
            if (mode.getAsInt() != 2) state.restore(true);
            panel.requestLayout();
        }
        startPolling();
    }

    /**
     * Debounces checks into one post 64 ms later. A relayout is requested only where the active
     * flag disagrees with shouldPlay, so a start or stop of playback flips the layout. Detached or
     * collected panels are skipped.
     */
    private void scheduleRefresh() {
        if (queued || mode.getAsInt() != 2) return;
        queued = true;
        handler.postDelayed(() -> {
            queued = false;
            for (WeakReference<Panel> reference : new ArrayList<>(panels.values())) {
                Panel state = reference.get();
                if (state == null) continue;
                View panel = state.owner.get();
                if (panel == null || !panel.isAttachedToWindow()) continue;
                try {
                    if (state.active != state.shouldPlay()) panel.requestLayout();
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot update network playback state", error);
                }
            }
            startPolling();
        }, 64L);
    }

    /**
     * Polls every 1000 ms while any registered panel is shown and every 4000 ms while panels are
     * only attached. Nothing is scheduled when no panel is attached. Each tick calls
     * scheduleRefresh, which starts polling again, so the loop ends once the mode leaves 2 or
     * every panel detaches.
     */
    private void startPolling() {
        if (polling || mode.getAsInt() != 2) return;
        boolean visible = false;
        boolean attached = false;
        for (View view : panels.keySet()) {
            if (view != null && view.isAttachedToWindow()) {
                attached = true;
                if (view.isShown()) visible = true;
            }
        }
        if (!attached) return;
        polling = true;
        handler.postDelayed(() -> {
            polling = false;
            scheduleRefresh();
        }, visible ? 1000L : 4000L);
    }

    private Panel panel(View view) {
        WeakReference<Panel> reference = panels.get(view);
        return reference == null ? null : reference.get();
    }

    /**
     * Walks from the view up through its View parents and returns the first registered Panel, or
     * null when none is found.
     */
    private Panel owner(View view) {
        for (View current = view; current != null;
                current = current.getParent() instanceof View
                        ? (View) current.getParent() : null) {
            Panel state = panel(current);
            if (state != null) return state;
        }
        return null;
    }

    /**
     * Depth-first search that returns the view itself when it matches, otherwise the first
     * matching descendant, or null.
     */
    private View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = find(group.getChildAt(index), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    /**
     * row and column read the temporary coordinates whenever useTmpCoords is set, otherwise the
     * committed cell coordinates.
     */
    private int row(Object lp) throws IllegalAccessException {
        return (useTmp.getBoolean(lp) ? tmpY : cellY).getInt(lp);
    }

    private int column(Object lp) throws IllegalAccessException {
        return (useTmp.getBoolean(lp) ? tmpX : cellX).getInt(lp);
    }

    /**
     * The previous flag is saved and put back, so nested writes keep the outer state and the
     * thread-local is removed again when it was unset.
     */
    private void visibility(View view, int value) {
        Boolean previous = writingVisibility.get();
        writingVisibility.set(Boolean.TRUE);
        try {
            view.setVisibility(value);
        } finally {
            if (previous == null) writingVisibility.remove();
            else writingVisibility.set(previous);
        }
    }

    /**
     * Per-panel state, also acting as the listener that restores the panel on detach and relayouts
     * it on attach.
     */
    private final class Panel implements View.OnAttachStateChangeListener {
        final WeakReference<View> owner;
        WeakReference<Object> factory;
        /**
         * Views this panel hid. The set is weak, so removed tiles drop out by themselves.
         */
        final Set<View> masked = Collections.newSetFromMap(new WeakHashMap<>());
        /**
         * Identity keys keep views distinct even if a view class overrides equals.
         */
        final Map<View, NetworkPlaybackGeometry.Cell> projection =
                new IdentityHashMap<>();
        Binding binding;
        View media;
        Object controller;
        boolean active;
        /**
         * Bottom-most row reached by the last projection, used to enlarge the page's measured
         * height.
         */
        int rows;

        Panel(View panel, Object factory) {
            owner = new WeakReference<>(panel);
            this.factory = new WeakReference<>(factory);
        }

        Object pages() throws IllegalAccessException {
            View panel = owner.get();
            return panel == null ? null : panelPages.get(panel);
        }

        /**
         * False outside mode 2, in edit mode, without a panel or tile layout, or before the
         * controller exists; otherwise the controller's isPlaying result.
         */
        boolean shouldPlay() throws ReflectiveOperationException {
            View panel = owner.get();
            Object pages = pages();
            if (mode.getAsInt() != 2 || panel == null ||
                    pages == null || edit.getBoolean(pages)) return false;
            return controller != null && (Boolean) isPlaying.invoke(controller);
        }

        /**
         * Outside mode 2 or in edit mode, the panel is fully restored and nothing else happens.
         */
        void prepare() throws ReflectiveOperationException {
            Object pages = pages();
            if (mode.getAsInt() != 2 || pages == null ||
                    edit.getBoolean(pages)) {
                restore(true);
                return;
            }
            // A new card is searched only when nothing is bound or the bound wrapper has left its
            // grid; the old state is fully restored first.
            if (binding == null || binding.wrapper.getParent() != binding.grid) {
                restore(true);
                // Pages are scanned until the first match. Temporary pages and GONE wrappers are
                // skipped, as are wrappers with no network card or whose card is not directly in a
                // FrameLayout. The wrapper must be locked to the grid, on committed coordinates,
                // span 2x2 and sit at a row of 0 or more.
                for (int index = 0; index < (int) pageCount.invoke(pages) &&
                        binding == null; index++) {
                    ViewGroup page = (ViewGroup) pageAt.invoke(pages, index);
                    if (page == null || temporary.getBoolean(page)) continue;
                    for (int child = 0; child < page.getChildCount(); child++) {
                        View wrapper = page.getChildAt(child);
                        View network = find(wrapper, networkType);
                        if (wrapper.getVisibility() == View.GONE || network == null) continue;
                        ViewParent parent = network.getParent();
                        if (!(parent instanceof FrameLayout)) continue;
                        Object lp = wrapper.getLayoutParams();
                        if (!paramsType.isInstance(lp) || !locked.getBoolean(lp) ||
                                useTmp.getBoolean(lp) || spanX.getInt(lp) != 2 ||
                                spanY.getInt(lp) != 2 || row(lp) < 0) continue;
                        binding = new Binding(page, wrapper, network,
                                (FrameLayout) parent);
                        break;
                    }
                }
            }
            // With no qualifying card, earlier masking is undone and the panel stays inactive.
            if (binding == null) {
                restoreHidden();
                active = false;
                return;
            }
            // The controller and media view are created once per panel, with the network card's
            // mode and a fresh state whose state field is 1. On failure both are cleared so the
            // next measure retries; the exception reaches the page measure hook, which logs it and
            // restores.
            if (media == null) {
                Object creator = factory.get();
                View panel = owner.get();
                if (creator == null || panel == null) return;
                creating = true;
                try {
                    controller = create.invoke(creator, panel);
                    media = (View) getView.invoke(controller);
                    initTile.invoke(media, new Object[]{null});
                    setTileMode.invoke(media, tileMode.get(binding.network));
                    Object tileParameter = tileState.newInstance();
                    tileStateValue.setInt(tileParameter, 1);
                    tileStateChanged.invoke(media, tileParameter);
                    init.invoke(controller);
                } catch (ReflectiveOperationException | RuntimeException error) {
                    media = null;
                    controller = null;
                    throw error;
                } finally {
                    creating = false;
                }
            }
            // The mode is copied on every pass so the media view follows later changes of the
            // network card.
            setTileMode.invoke(media, tileMode.get(binding.network));
            // The media view is moved into the card's original frame while GONE, so it only shows
            // once playback activates.
            if (media.getParent() != binding.parent) {
                ViewParent parent = media.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(media);
                visibility(media, View.GONE);
                binding.parent.addView(media, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            boolean playing = shouldPlay();
            // When not playing, restore(false) keeps the binding and leaves the media view in its
            // frame, so resuming needs no new search; polling keeps watching.
            if (!playing) {
                restore(false);
                startPolling();
                return;
            }
            // Every other grid child must be locked and on committed coordinates; otherwise the
            // projection is not applied.
            for (int index = 0; index < binding.grid.getChildCount(); index++) {
                View child = binding.grid.getChildAt(index);
                if (child == binding.row) continue;
                Object lp = child.getLayoutParams();
                if (!paramsType.isInstance(lp) || !locked.getBoolean(lp) || useTmp.getBoolean(lp)) {
                    restore(false);
                    return;
                }
            }
            // Activation moves the card into the row, shows the media view, switches the card to
            // its horizontal form, hides media tiles on all pages and then computes the
            // projection.
            active = true;
            binding.showRow();
            visibility(media, View.VISIBLE);
            split.setHorizontal(binding.network, true);
            for (int index = 0; index < (int) pageCount.invoke(pages); index++) {
                ViewGroup page = (ViewGroup) pageAt.invoke(pages, index);
                if (page != null) hideMedia(page);
            }
            project();
            startPolling();
        }

        /**
         * The bound wrapper and the row are skipped; the wrapper now holds the media view and
         * would otherwise match. putIfAbsent keeps the visibility recorded when a view was first
         * masked.
         */
        void hideMedia(ViewGroup page) {
            for (int index = 0; index < page.getChildCount(); index++) {
                View child = page.getChildAt(index);
                if (binding != null && (child == binding.wrapper || child == binding.row)) continue;
                if (find(child, mediaType) == null) continue;
                hidden.putIfAbsent(child, child.getVisibility());
                masked.add(child);
                visibility(child, View.GONE);
            }
        }

        /**
         * Iterates a copy of the weak set. Each view gets back its recorded visibility, which may
         * have been updated by the setVisibility hook while it was masked.
         */
        void restoreHidden() {
            for (View child : new ArrayList<>(masked)) {
                Integer previous = hidden.remove(child);
                if (previous != null) visibility(child, previous);
            }
            masked.clear();
        }

        /**
         * Collects visible grid children with cell parameters, excluding the row, as cells indexed
         * by list position; source is the wrapper's index. The result is keyed by those indices,
         * and the grid measure hook handles the exception thrown when the wrapper is gone.
         */
        void project() throws ReflectiveOperationException {
            projection.clear();
            List<NetworkPlaybackGeometry.Cell> cells = new ArrayList<>();
            List<View> views = new ArrayList<>();
            int source = -1;
            for (int index = 0; index < binding.grid.getChildCount(); index++) {
                View child = binding.grid.getChildAt(index);
                if (child == binding.row || child.getVisibility() == View.GONE) continue;
                Object lp = child.getLayoutParams();
                if (!paramsType.isInstance(lp)) continue;
                int cellId = views.size();
                views.add(child);
                if (child == binding.wrapper) source = cellId;
                cells.add(new NetworkPlaybackGeometry.Cell(cellId, column(lp), row(lp),
                        spanX.getInt(lp), spanY.getInt(lp)));
            }
            if (source < 0) throw new IllegalStateException("Network wrapper is no longer visible");
            Map<Integer, NetworkPlaybackGeometry.Cell> result =
                    NetworkPlaybackGeometry.project(cells, source);
            rows = 0;
            for (Map.Entry<Integer, NetworkPlaybackGeometry.Cell> entry : result.entrySet()) {
                // Key -1 stands for the added playback row.
                projection.put(entry.getKey() == NetworkPlaybackGeometry.NETWORK_ROW
                        ? binding.row : views.get(entry.getKey()), entry.getValue());
                // rows ends as the largest bottom of any projected cell, including the added row.
                rows = Math.max(rows, entry.getValue().bottom());
            }
        }

        /**
         * Pixel positions and sizes come from the grid's current cell size and gaps. For example,
         * x = 2 with cellWidth 200 and gapX 20 gives 440 plus the left margin, and a width of 2
         * gives 2 * 200 + 20 = 420 minus both margins. Views no longer in the grid are skipped,
         * and negative sizes are clamped to 0.
         */
        void measureProjection() throws ReflectiveOperationException {
            split.setHorizontal(binding.network, true);
            for (Map.Entry<View, NetworkPlaybackGeometry.Cell> entry : projection.entrySet()) {
                View view = entry.getKey();
                if (view.getParent() != binding.grid) continue;
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                NetworkPlaybackGeometry.Cell cell = entry.getValue();
                pixelX.setInt(lp, cell.x() * (cellWidth.getInt(binding.grid) +
                        gapX.getInt(binding.grid)) + lp.leftMargin);
                pixelY.setInt(lp, cell.y() * (cellHeight.getInt(binding.grid) +
                        gapY.getInt(binding.grid)) + lp.topMargin);
                lp.width = cell.width() * cellWidth.getInt(binding.grid) +
                        (cell.width() - 1) * gapX.getInt(binding.grid) - lp.leftMargin -
                        lp.rightMargin;
                lp.height = cell.height() * cellHeight.getInt(binding.grid) +
                        (cell.height() - 1) * gapY.getInt(binding.grid) - lp.topMargin -
                        lp.bottomMargin;
                view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, lp.width),
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                        Math.max(0, lp.height), View.MeasureSpec.EXACTLY));
            }
        }

        /**
         * Always deactivates, clears the projection and unmasks. The card goes back to its frame
         * before leaving horizontal form. With removeMedia false, the binding stays and the media
         * view remains in its frame but GONE; with true, the media view is detached and the
         * binding dropped.
         */
        void restore(boolean removeMedia) {
            active = false;
            projection.clear();
            restoreHidden();
            if (binding != null) {
                try {
                    binding.restore();
                    split.setHorizontal(binding.network, false);
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot restore playback network card", error);
                }
            }
            if (media != null) {
                visibility(media, View.GONE);
                if (removeMedia) {
                    ViewParent parent = media.getParent();
                    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(media);
                }
            }
            if (removeMedia) binding = null;
        }

        /**
         * A newly attached panel lays out again and starts polling.
         */
        @Override
        public void onViewAttachedToWindow(View view) {
            view.requestLayout();
            startPolling();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            restore(true);
        }
    }

    /**
     * Where the chosen network card lived, saved when bound so restore can return it to the same
     * frame and position.
     */
    private final class Binding {
        final ViewGroup grid;
        final View wrapper;
        final View network;
        final FrameLayout parent;
        final int index;
        final ViewGroup.LayoutParams original;
        final FrameLayout row;

        Binding(ViewGroup grid, View wrapper, View network, FrameLayout parent) {
            this.grid = grid;
            this.wrapper = wrapper;
            this.network = network;
            this.parent = parent;
            index = parent.indexOfChild(network);
            original = network.getLayoutParams();
            // The row cell that holds the network card while active, with clipping turned off.
            row = new FrameLayout(network.getContext());
            row.setClipChildren(false);
            row.setClipToPadding(false);
        }

        /**
         * Idempotent: the card and row are only moved when they are not already in place.
         */
        void showRow() throws ReflectiveOperationException {
            if (network.getParent() != row) {
                ViewParent parent = network.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(network);
                row.addView(network, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            if (row.getParent() != grid) {
                Object wrapperParams = wrapper.getLayoutParams();
                // The row's cell parameters are built from 0, the wrapper's row, 4, 1, a tag
                // string and the wrapper's page index.
                grid.addView(row, (ViewGroup.LayoutParams) cellParams.newInstance(0,
                        row(wrapperParams), 4, 1, "flyme_mod_playback_network",
                        pageIndex.getInt(wrapperParams)));
            }
        }

        void restore() {
            if (network.getParent() == row) {
                row.removeView(network);
                // The saved index is capped at the current child count, because the frame may have
                // fewer children now.
                parent.addView(network, Math.min(index, parent.getChildCount()), original);
            }
            ViewParent parent = row.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(row);
        }
    }
}
