/*
 * Network card fold mode 1. While nothing plays, a 2x2 media card that shares its two rows with
 * the 2x2 network card is folded away and the network card takes the whole width, its Wi-Fi and
 * Bluetooth rows side by side. Each grid measure applies or undoes the fold; a change of audio
 * playback asks the folded grids to measure again. restoreAll undoes every fold.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

final class FoldIdleMediaHooks {
    private static final String GRID = "com.flyme.systemui.controlcenter.qs.UnifiedTileLayout";

    private final IntSupplier mode;
    private final SplitNetworkCardHooks split;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> networkType;
    private final Class<?> mediaType;
    private final Class<?> paramsType;
    private final Field cellX;
    private final Field cellY;
    private final Field spanX;
    private final Field spanY;
    private final Field locked;
    private final Field useTmp;
    /** The grids seen in mode 1, each with its fold while one is applied. */
    private final Map<ViewGroup, Fold> grids = new WeakHashMap<>();
    /** Undoes a grid's fold when the grid leaves the window; the next measure folds it again. */
    private final View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            Fold fold = grids.get(view);
            if (fold == null) return;
            grids.put((ViewGroup) view, null);
            try {
                fold.restore();
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot restore idle media card", error);
            }
        }
    };
    private AudioManager audio;

    FoldIdleMediaHooks(ClassLoader loader, IntSupplier mode, SplitNetworkCardHooks split,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.mode = mode;
        this.split = split;
        this.log = log;
        networkType = loader.loadClass("com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl");
        mediaType = loader.loadClass("com.flyme.systemui.qs.media.QsMediaView");
        paramsType = loader.loadClass("com.flyme.systemui.controlcenter.qs.CellLayoutLayoutParams");
        cellX = paramsType.getField("mCellX");
        cellY = paramsType.getField("mCellY");
        spanX = paramsType.getField("cellHSpan");
        spanY = paramsType.getField("cellVSpan");
        locked = paramsType.getField("isLockedToGrid");
        useTmp = paramsType.getField("useTmpCoords");
    }

    void install(SignalHooks.Installer installer) {
        installer.hook(GRID, "onMeasure", chain -> {
            try {
                update((ViewGroup) chain.getThisObject());
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot fold idle media card", error);
                restoreAll();
            }
            return chain.proceed();
        }, int.class, int.class);
    }

    /** Puts every folded media card and widened network card back as they were. */
    void restoreAll() {
        for (Map.Entry<ViewGroup, Fold> entry : grids.entrySet()) {
            Fold fold = entry.getValue();
            if (fold == null) continue;
            entry.setValue(null);
            try {
                fold.restore();
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot restore idle media card", error);
            }
            entry.getKey().requestLayout();
        }
    }

    private void update(ViewGroup grid) throws ReflectiveOperationException {
        if (mode.getAsInt() != 1) {
            if (grids.get(grid) != null) restoreAll();
            return;
        }
        listen(grid.getContext());
        Fold fold = grids.get(grid);
        // A fold whose views left the grid is undone before a new one is looked for.
        if (fold != null && (fold.media.getParent() != grid || fold.network.getParent() != grid)) {
            grids.put(grid, null);
            fold.restore();
            fold = null;
        }
        boolean playing = audio.isMusicActive();
        if (fold != null && playing) {
            grids.put(grid, null);
            fold.restore();
        } else if (fold != null) {
            // Rebinding may have shown the media card again.
            fold.apply();
        } else if (!playing) {
            View network = null;
            View media = null;
            for (int index = 0; index < grid.getChildCount(); index++) {
                View child = grid.getChildAt(index);
                if (child.getVisibility() == View.GONE || !square(child.getLayoutParams())) continue;
                if (network == null && find(child, networkType) != null) network = child;
                else if (media == null && find(child, mediaType) != null) media = child;
            }
            if (network != null && media != null
                    && cellY.getInt(network.getLayoutParams()) == cellY.getInt(media.getLayoutParams())) {
                fold = new Fold(media, network, find(network, networkType));
                grids.put(grid, fold);
                grid.removeOnAttachStateChangeListener(detach);
                grid.addOnAttachStateChangeListener(detach);
                fold.apply();
            }
        }
        grids.putIfAbsent(grid, null);
    }

    /** Locked to the grid on committed coordinates and 2x2, as the fold needs both cards. */
    private boolean square(Object lp) throws IllegalAccessException {
        return paramsType.isInstance(lp) && locked.getBoolean(lp) && !useTmp.getBoolean(lp)
                && spanX.getInt(lp) == 2 && spanY.getInt(lp) == 2;
    }

    /** Playback starting or stopping makes the grids measure, and so fold or unfold, again. */
    private void listen(Context context) {
        if (audio != null) return;
        audio = context.getSystemService(AudioManager.class);
        audio.registerAudioPlaybackCallback(new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configurations) {
                for (ViewGroup grid : new ArrayList<>(grids.keySet())) grid.requestLayout();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = find(group.getChildAt(index), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    /** One grid's fold: the media wrapper hidden, the network wrapper widened from column 0. */
    private final class Fold {
        final View media;
        final View network;
        final View card;
        final int mediaVisibility;
        final int column;

        Fold(View media, View network, View card) throws IllegalAccessException {
            this.media = media;
            this.network = network;
            this.card = card;
            mediaVisibility = media.getVisibility();
            column = cellX.getInt(network.getLayoutParams());
        }

        void apply() throws ReflectiveOperationException {
            media.setVisibility(View.GONE);
            cellX.setInt(network.getLayoutParams(), 0);
            spanX.setInt(network.getLayoutParams(), 4);
            split.setHorizontal(card, true);
        }

        void restore() throws ReflectiveOperationException {
            media.setVisibility(mediaVisibility);
            cellX.setInt(network.getLayoutParams(), column);
            spanX.setInt(network.getLayoutParams(), 2);
            split.setHorizontal(card, false);
        }
    }
}
