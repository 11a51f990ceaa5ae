/*
 * Drawable standing in for a status-bar signal icon: style 0 reuses the source drawable, and other
 * styles draw artwork chosen from StatusBarIconAssets for the current Signal. When the source is a
 * settingslib SignalDrawable, its level is tracked live through callbacks and on every draw and
 * mapped with StatusBarIconStyle.cellular; otherwise updateSignal pushes each new state. Intrinsic
 * size is measured once from a fixed probe and narrowed by a horizontal inset, which draw adds
 * back by widening the fit area and shifting the canvas left. Tint, alpha and filter are applied
 * at draw time, and Wi-Fi details may be painted on top.
 */
package dev.ralrolio.flymemod;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class StatusBarSignalDrawable extends Drawable implements Drawable.Callback {
    /**
     * The SignalDrawable class, cached after the first match by name so later checks use
     * isInstance.
     */
    private static volatile Class<?> cellularClass;
    private final StatusBarIconAssets assets;
    private final Drawable source;
    private final boolean liveCellular;
    private final int style;
    private final int width;
    private final int height;
    private final float horizontalInset;
    private final Rect areaRect = new Rect();
    private StatusBarIconStyle.Signal signal;
    private StatusBarIconStyle.Signal rendered;
    private Drawable artwork;
    private ColorStateList tint = ColorStateList.valueOf(0xFFFFFFFF);
    private ColorFilter filter;
    private WifiIconDetails wifiDetails;
    private int alpha = 255;
    /**
     * Starts at MIN_VALUE so the first level read always differs from it and recomputes signal.
     */
    private int lastCellularLevel = Integer.MIN_VALUE;
    private float density;

    StatusBarSignalDrawable(
            StatusBarIconAssets assets,
            StatusBarIconStyle.Signal signal,
            int style,
            Drawable source) {
        this.assets = assets;
        this.signal = signal;
        this.style = style;
        this.source = source;
        this.liveCellular = isCellular(source);
        // Size comes from one fixed probe state, so the intrinsic size does not change as the
        // signal changes. When the assets return no probe, the source's size is used.
        Drawable probe = style == 0
                ? source
                : assets.signal(style, new StatusBarIconStyle.Signal(
                signal.wifi(), 4, 4, false));
        int nativeWidth = probe == null ? source.getIntrinsicWidth()
                : probe.getIntrinsicWidth();
        // The inset is capped at a quarter of the native width. For example, native width 40 and
        // signalInset 12 give min(10, 12) = 10, so width = 40 - 20 = 20.
        horizontalInset = style == 0
                ? 0f
                : Math.min(Math.max(0, nativeWidth / 4),
                assets.signalInset(style));
        width = nativeWidth - Math.round(2f * horizontalInset);
        height = probe == null ? source.getIntrinsicHeight() : probe.getIntrinsicHeight();
    }

    void wifiDetails(WifiIconDetails details, float density) {
        wifiDetails = details;
        this.density = density;
        invalidateSelf();
    }

    /**
     * For a live cellular source the argument is ignored and the level is read from the source
     * instead.
     */
    void updateSignal(StatusBarIconStyle.Signal nextSignal) {
        if (liveCellular) {
            syncLiveCellular();
        } else if (nextSignal != null && !nextSignal.equals(signal)) {
            signal = nextSignal;
            invalidateSelf();
        }
    }

    static boolean isCellular(Drawable drawable) {
        if (drawable == null) return false;
        Class<?> type = cellularClass;
        if (type != null) return type.isInstance(drawable);
        if ("com.android.settingslib.graph.SignalDrawable"
                .equals(drawable.getClass().getName())) {
            cellularClass = drawable.getClass();
            return true;
        }
        return false;
    }

    boolean wraps(Drawable drawable, int targetStyle) {
        return liveCellular && source == drawable && style == targetStyle;
    }

    /**
     * Unlike draw, this always invalidates, even when the level has not changed.
     */
    void syncLiveCellular() {
        if (!liveCellular) return;
        int level = source.getLevel();
        StatusBarIconStyle.Signal next = StatusBarIconStyle.cellular(level);
        lastCellularLevel = level;
        if (!next.equals(signal)) signal = next;
        invalidateSelf();
    }

    void syncTint(ColorStateList nextTint) {
        // Stores the tint without invalidating; the new tint shows on the next draw.
        if (nextTint != null && nextTint != tint) tint = nextTint;
    }

    /**
     * Registering as the source's callback routes its invalidations and scheduling through this
     * drawable.
     */
    void connect() {
        if (liveCellular) source.setCallback(this);
    }

    int nativeHeight() {
        return source.getIntrinsicHeight();
    }

    /**
     * Works both on this wrapper and on a bare SignalDrawable. Wi-Fi states are never reported as
     * unavailable.
     */
    static boolean unavailable(Drawable drawable) {
        if (drawable instanceof StatusBarSignalDrawable) {
            StatusBarSignalDrawable custom = (StatusBarSignalDrawable) drawable;
            StatusBarIconStyle.Signal state = custom.liveCellular
                    ? StatusBarIconStyle.cellular(custom.source.getLevel())
                    : custom.signal;
            return !state.wifi() && state.unavailable();
        }
        return isCellular(drawable) && StatusBarIconStyle.cellular(drawable.getLevel())
                .unavailable();
    }

    boolean colorOs() {
        return style == 1
                || style == 2;
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (liveCellular && drawable == source) {
            int level = source.getLevel();
            if (level != lastCellularLevel) {
                signal = StatusBarIconStyle.cellular(level);
                lastCellularLevel = level;
            }
        }
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable action, long whenMs) {
        scheduleSelf(action, whenMs);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable action) {
        unscheduleSelf(action);
    }

    /**
     * The level is synced here as well, so a change made without an invalidation still draws
     * correctly.
     */
    @Override
    public void draw(Canvas canvas) {
        if (liveCellular) {
            int level = source.getLevel();
            if (level != lastCellularLevel) {
                signal = StatusBarIconStyle.cellular(level);
                lastCellularLevel = level;
            }
        }
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        // Artwork is fetched again only when the signal differs from the one last rendered.
        if (!signal.equals(rendered)) {
            artwork = style == 0
                    ? source
                    : assets.signal(style, signal);
            rendered = signal;
        }
        if (artwork == null) return;
        Rect fitBounds = bounds;
        float dx = 0f;
        // Example: bounds 30x20 with width 20 and height 20 give scale min(1.5, 1) = 1, so dx =
        // 10. The fit area grows by 20 to 50 wide, and the canvas shifts left by 10 so the inset
        // margins fall outside the bounds.
        if (horizontalInset > 0f && !signal.unavailable()) {
            float nativeScale = Math.min(
                    bounds.width() / (float) Math.max(1, width),
                    bounds.height() / (float) Math.max(1, height));
            dx = horizontalInset * nativeScale;
            int expanded = Math.round(2f * dx);
            areaRect.set(bounds.left, bounds.top,
                    bounds.right + expanded, bounds.bottom);
            fitBounds = areaRect;
        }
        StatusBarIconAssets.fit(artwork, fitBounds);
        artwork.setTintList(tint);
        artwork.setAlpha(alpha);
        artwork.setColorFilter(filter);
        // Both translations are undone by restoreToCount, even if draw throws.
        int save = canvas.save();
        try {
            if (dx != 0f) canvas.translate(-dx, 0f);
            if (signal.wifi() && style != 0) {
                // Nudge styled Wi-Fi artwork half a density unit right and up.
                canvas.translate(density * 0.5f, -density * 0.5f);
            }
            artwork.draw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
        // Details use the original bounds and the unshifted canvas, with the tint color for the
        // current state.
        if (signal.wifi() && wifiDetails != null && !signal.unavailable()) {
            wifiDetails.draw(canvas, bounds, density,
                    tint.getColorForState(getState(), tint.getDefaultColor()),
                    alpha, style);
        }
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        filter = colorFilter;
        invalidateSelf();
    }

    @Override
    public void setTintList(ColorStateList tintList) {
        // A null tint falls back to opaque white, the same as the initial value.
        tint = tintList == null ? ColorStateList.valueOf(0xFFFFFFFF) : tintList;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
