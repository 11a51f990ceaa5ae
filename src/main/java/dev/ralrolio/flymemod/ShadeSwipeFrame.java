/*
 * Coalesces swipe positions so that at most one frame callback is pending. moveTo and request
 * report whether the caller must post a callback, consume latches the target when the frame runs,
 * and takeOver drops any target not yet rendered.
 */
package dev.ralrolio.flymemod;

/** Latest swipe target and whether a frame callback is pending for it. */
final class ShadeSwipeFrame {
    /** Latest requested position. */
    private float position;
    /** Position taken by the last consumed frame. */
    private float renderedPosition;
    /** Whether a frame callback is already pending. */
    private boolean pending;

    ShadeSwipeFrame(float panelPosition) {
        position = panelPosition;
        renderedPosition = panelPosition;
    }

    float position() { return position; }

    /** Returns whether the position changed and a new callback must be posted. */
    boolean moveTo(float fraction) {
        // An unchanged position never posts.
        if (position == fraction) return false;
        position = fraction;
        return request();
    }

    /** Returns whether a callback must be posted; false if one is already pending. */
    boolean request() {
        // While a callback is queued, further moves only update position.
        if (pending) return false;
        pending = true;
        return true;
    }

    /**
     * Latch the current target. A move after this point starts a fresh batch and
     * can safely schedule the following callback.
     */
    boolean consume() {
        if (!pending) return false;
        pending = false;
        // Recorded so that takeOver can fall back to what was actually shown.
        renderedPosition = position;
        return true;
    }

    /** Reverts to the last rendered position and drops any pending callback. */
    void takeOver() {
        // After this, the next moveTo posts a fresh callback.
        position = renderedPosition;
        pending = false;
    }
}
