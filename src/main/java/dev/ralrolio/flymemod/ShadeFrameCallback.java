/*
 * Coalesces render requests into one posted run: request posts only when nothing is pending, flush
 * removes the posted copy and renders immediately, and cancel drops it.
 */
package dev.ralrolio.flymemod;

import java.util.function.Consumer;

final class ShadeFrameCallback implements Runnable {
    private final Consumer<Runnable> post;
    private final Consumer<Runnable> remove;
    private final Runnable render;
    private boolean pending;

    ShadeFrameCallback(Consumer<Runnable> post, Consumer<Runnable> remove, Runnable render) {
        this.post = post;
        this.remove = remove;
        this.render = render;
    }

    void request() {
        if (pending) return;
        pending = true;
        post.accept(this);
    }

    void flush() {
        if (!pending) return;
        remove.accept(this);
        run();
    }

    void cancel() {
        if (!pending) return;
        pending = false;
        remove.accept(this);
    }

    @Override
    public void run() {
        // pending is cleared before render, so render may request the next frame.
        if (!pending) return;
        pending = false;
        render.run();
    }
}
