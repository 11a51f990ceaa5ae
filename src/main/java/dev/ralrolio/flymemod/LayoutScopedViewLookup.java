/*
 * Finds a view of a given class for a start view, first by walking the start view's parent chain,
 * then by a depth-first search of its root view's tree. Search results are cached per root in a
 * Window record, held in a WeakHashMap so roots can still be collected. Each Window listens for
 * attach changes on its root and, while attached, for global layout passes. On each pass it keeps
 * the cached view only if the view is still attached under that root; otherwise it clears the
 * cache so the next find searches again. remember lets a caller seed the cache with a view it
 * already holds. A null search result also stays cached until the next layout or attach change
 * resets it.
 */
package dev.ralrolio.flymemod;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Finds a view of the target type and caches it per root view until a layout pass drops it. */
final class LayoutScopedViewLookup {
    private final Class<?> target;
    private final Map<View, Window> windows = new WeakHashMap<>();

    LayoutScopedViewLookup(Class<?> target) {
        this.target = target;
    }

    View find(View start) {
        ViewParent parent;
        // Starts at start itself and stops at the first parent that is not a View, such as the
        // view root.
        for (View view = start; view != null;
                view = parent instanceof View ? (View) parent : null) {
            if (target.isInstance(view)) return view;
            parent = view.getParent();
        }

        // start must not be null here, since getRootView is called on it.
        View root = start.getRootView();
        Window window = windows.get(root);
        if (window == null) {
            window = new Window(root);
            windows.put(root, window);
            root.addOnAttachStateChangeListener(window);
            // A root that is already attached gets no attach callback, so it is set up directly to
            // register the layout listener.
            if (root.isAttachedToWindow()) {
                window.onViewAttachedToWindow(root);
            }
        }

        View cached = window.result.get();
        // A cached view is reused only while it is attached and still under this root; a moved or
        // detached view forces a new search.
        if (cached != null && cached.isAttachedToWindow()
                && cached.getRootView() == root) return cached;
        // A stale cached view invalidates the earlier search. When cached is null and searched is
        // still set, null is returned without a new search until a layout or attach change resets
        // the flag.
        if (cached != null) window.searched = false;

        if (!window.searched) {
            cached = search(root);
            window.result = new WeakReference<>(cached);
            window.searched = true;
        }
        return cached;
    }

    /**
     * Ignores null or non-target views; otherwise stores the view as the result for its root and
     * marks it searched, so find returns it without searching.
     */
    void remember(View view) {
        if (view == null || !target.isInstance(view)) return;
        View root = view.getRootView();
        if (root == null) return;
        Window window = windows.get(root);
        if (window == null) {
            window = new Window(root);
            windows.put(root, window);
            root.addOnAttachStateChangeListener(window);
            if (root.isAttachedToWindow()) {
                window.onViewAttachedToWindow(root);
            }
        }
        window.result = new WeakReference<>(view);
        window.searched = true;
    }

    /**
     * Depth-first in child index order, checking each view before its children and returning the
     * first match.
     */
    private View search(View view) {
        if (target.isInstance(view)) return view;
        if (!(view instanceof ViewGroup)) return null;

        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = search(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Per-root cache record: result weakly holds the cached view, searched says whether result
     * reflects a completed search, and observer is the tree observer the layout listener was added
     * to.
     */
    private static final class Window implements
            View.OnAttachStateChangeListener,
            ViewTreeObserver.OnGlobalLayoutListener {
        private final WeakReference<View> rootRef;
        WeakReference<View> result = new WeakReference<>(null);
        boolean searched;
        ViewTreeObserver observer;

        Window(View root) {
            rootRef = new WeakReference<>(root);
        }

        @Override
        public void onGlobalLayout() {
            View cached = result.get();
            View root = rootRef.get();
            if (cached != null && root != null && cached.isAttachedToWindow()
                    && cached.getRootView() == root) return;
            result.clear();
            searched = false;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Re-attaching with the same live observer keeps the cache; a new or dead observer
            // clears it and the listener is registered on the current one.
            if (observer == view.getViewTreeObserver() && observer.isAlive()) return;
            result.clear();
            searched = false;
            observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // The listener can only be removed from an observer that is still alive; either way
            // the cache is reset.
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(this);
            }
            observer = null;
            result.clear();
            searched = false;
        }
    }
}
