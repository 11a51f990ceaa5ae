/*
 * Splits one touch stream between an icon and a slider. The constructor records the down position
 * and stops the parent from intercepting, and each later event then goes through dispatch. The
 * icon receives events through a TouchDelegate until the finger leaves the slop square, a second
 * pointer appears or touch is disabled; after that it gets one cancel and nothing more. The slider
 * receives every event in its own coordinates until the gesture is disabled.
 */
package dev.ralrolio.flymemod;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

final class EarphoneNoiseTouchGesture {
    private final ViewGroup parent;
    private final TouchDelegate icon;
    private final View slider;
    private final float startX;
    private final float startY;
    private final int slop;
    /**
     * Set once the icon has been sent its cancel, so it gets no further events in this gesture.
     */
    private boolean iconCancelled;
    /**
     * Set once the slider has been sent a cancel; later events are then ignored, apart from
     * releasing the parent on up.
     */
    private boolean cancelled;

    EarphoneNoiseTouchGesture(ViewGroup parent, View icon, View slider, Rect hitRect, MotionEvent down) {
        this.parent = parent;
        this.slider = slider;
        this.icon = new TouchDelegate(hitRect, icon);
        startX = down.getX();
        startY = down.getY();
        slop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        // Keeps the parent from taking the stream as a scroll while the finger moves; this is
        // released on up, cancel or disable.
        parent.requestDisallowInterceptTouchEvent(true);
    }

    void dispatch(MotionEvent event, boolean touchEnabled) {
        int action = event.getActionMasked();
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        try {
            if (cancelled) return;
            boolean disabled = !touchEnabled || action == MotionEvent.ACTION_CANCEL;
            // True when the finger is more than slop pixels from the down point on either axis, or
            // another pointer is down. With slop 8, a move from x 100 to x 109 sets it.
            boolean movedOrMultiTouch = Math.abs(event.getX() - startX) > slop
                    || Math.abs(event.getY() - startY) > slop
                    || event.getPointerCount() > 1;

            if (!iconCancelled) {
                // A copy is changed here so the caller's event keeps its action for the slider
                // step below.
                MotionEvent copy = MotionEvent.obtain(event);
                try {
                    if (disabled || movedOrMultiTouch) {
                        copy.setAction(MotionEvent.ACTION_CANCEL);
                        iconCancelled = true;
                    }
                    icon.onTouchEvent(copy);
                } finally {
                    copy.recycle();
                }
            }

            MotionEvent copy = MotionEvent.obtain(event);
            try {
                if (disabled) copy.setAction(MotionEvent.ACTION_CANCEL);
                // Maps parent coordinates to the screen and then into the slider's frame. If the
                // slider sits 40 px right of the parent origin, x 150 becomes 110.
                Matrix matrix = new Matrix();
                parent.transformMatrixToGlobal(matrix);
                slider.transformMatrixToLocal(matrix);
                copy.transform(matrix);
                slider.dispatchTouchEvent(copy);
            } finally {
                copy.recycle();
            }

            if (disabled) {
                cancelled = true;
                parent.requestDisallowInterceptTouchEvent(false);
            }
        } finally {
            // Runs even after the early return, so an up or cancel always hands interception back
            // to the parent.
            if (up) parent.requestDisallowInterceptTouchEvent(false);
        }
    }
}
