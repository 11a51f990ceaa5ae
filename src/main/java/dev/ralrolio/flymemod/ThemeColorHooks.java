/*
 * Adds method hooks that, with the black background preference on and the device in night mode,
 * draw View backgrounds through a color-filtered canvas layer. For the settings and system UI
 * packages it also adds wireless-debug text and page hooks. install saves the class loader,
 * installer and deoptimizer, reads the preference and registers a listener, so the black
 * background hooks can also be added later if the preference turns on; they go in at most once.
 * The drawBackground hook picks one of the filters built by read, after checks that keep it to
 * opaque, non-floating base-application activity windows. Per-root and per-class answers are
 * cached in weak or static maps so repeated draws skip the context walks.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class ThemeColorHooks {
    /**
     * Holds a single attribute for obtainStyledAttributes; index 0 of the returned TypedArray is
     * windowIsTranslucent.
     */
    private static final int[] WINDOW_IS_TRANSLUCENT_ATTR = {
            android.R.attr.windowIsTranslucent
    };
    /**
     * Static and shared by every instance: records whether a view class, or a superclass below
     * ViewGroup, has a floating-style name. Entries are never removed.
     */
    private static final ConcurrentHashMap<Class<?>, Boolean> FLOATING_CLASS_CACHE = new ConcurrentHashMap<>();
    private final String packageName;
    private final int legacyBackgroundFamily;
    private final SharedPreferences preferences;
    private final BiConsumer<String, Throwable> log;
    private final WirelessDebugTextHooks wirelessDebugText;
    private final WirelessDebugPageHooks wirelessDebugPage;
    /**
     * True once read has succeeded, which lets read return early while the black flag is
     * unchanged; a failed read resets it so the next call rebuilds.
     */
    private boolean configured;
    /**
     * These fields are written by read under the instance lock and read without it on drawing
     * threads, hence volatile. With black off all four filters are null; the app-management filter
     * exists only in the safe and settings packages, and the store filter shares the window filter
     * object in the store package.
     */
    private volatile boolean blackBackground;
    private volatile ThemeBackgroundFilter backgroundFilter;
    private volatile ThemeBackgroundFilter appManagementBackgroundFilter;
    private volatile ThemeBackgroundFilter storeBackgroundFilter;
    private volatile ThemeBackgroundFilter windowBackgroundFilter;
    /** DecorView's mWindow field, resolved once when the black background hooks install. */
    private static Field decorWindow;
    /**
     * Store fragment root views and their recycler views, marked in onCreateView so drawBackground
     * routes them to the store filter; weak keys let the views be collected.
     */
    private final Map<View, Boolean> storePageBackgrounds = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * SRC_IN with opaque black keeps the alpha of what is drawn but turns every color black; used
     * for views under the store vertical tab layout.
     */
    private final ColorFilter sidebarBlack = new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
    /**
     * One Paint per thread, reused for every saveLayer to avoid allocating on each draw; its color
     * filter is overwritten before each use.
     */
    private final ThreadLocal<Paint> backgroundPaint = ThreadLocal.withInitial(Paint::new);
    /**
     * Caches, per root view, whether its window resolves to a non-floating, non-translucent
     * activity.
     */
    private final Map<View, Boolean> rootActivityAllowed = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<View, Boolean> rootAppManagement = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-Resources cache from id to entry name, with an empty string for ids that have no name;
     * guarded by synchronizing on the map itself.
     */
    private final Map<Resources, SparseArray<String>> viewNames = new WeakHashMap<>();
    /**
     * Reacts only to the black background key, or to a null key, which the listener gets when
     * preferences are cleared. If black turns on after install without the hooks present, they are
     * installed on the main looper, posted there when the change arrives on another thread.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (changed, key) -> {
        if (key != null && !"dark_system_app_black_background".equals(key)) {
            return;
        }
        read();
        if (blackBackground && !this.blackHooksInstalled) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ensureBlackBackgroundHooks();
            } else {
                new Handler(Looper.getMainLooper())
                        .post(this::ensureBlackBackgroundHooks);
            }
        }
    };

    /**
     * Only stores state and builds the wireless-debug helpers; no hook is placed until install
     * runs.
     */
    ThemeColorHooks(
            String packageName,
            SharedPreferences preferences,
            BiConsumer<String, Throwable> log
    ) {
        this.packageName = packageName;
        this.legacyBackgroundFamily = DarkBackgroundPolicy.legacyFamily(packageName);
        this.preferences = preferences;
        this.log = log;
        wirelessDebugText = new WirelessDebugTextHooks(packageName, preferences, log);
        wirelessDebugPage = new WirelessDebugPageHooks(preferences, log);
    }

    /**
     * Rebuilds all background filters from the preference. If building a filter fails, the error
     * is logged and configured still becomes true with black on and the remaining filters null, so
     * drawBackground then passes through for those surfaces. If reading the preference fails,
     * everything is reset to off.
     */
    private synchronized void read() {
        try {
            boolean nextBlack = preferences.getBoolean(
                    "dark_system_app_black_background",
                    false);
            // Skips the rebuild when nothing changed, so repeated listener callbacks keep the same
            // filter objects.
            if (configured && blackBackground == nextBlack) {
                return;
            }
            blackBackground = nextBlack;
            // Cleared before building so a failure part way below never leaves filters from the
            // previous state.
            backgroundFilter = null;
            appManagementBackgroundFilter = null;
            storeBackgroundFilter = null;
            windowBackgroundFilter = null;
            if (nextBlack) {
                try {
                    backgroundFilter = new ThemeBackgroundFilter(
                            DarkBackgroundPolicy.applicationShades(
                            packageName,
                            legacyBackgroundFamily));
                    windowBackgroundFilter = new ThemeBackgroundFilter(true);
                    if ("com.meizu.safe".equals(packageName)
                            || "com.android.settings".equals(packageName)) {
                        appManagementBackgroundFilter = new ThemeBackgroundFilter(
                                AppManagementBackgroundPolicy.SHADES);
                    }
                    if ("com.meizu.mstore".equals(packageName)) {
                        // The store package reuses the window filter object for its store-wide
                        // surfaces.
                        storeBackgroundFilter = windowBackgroundFilter;
                    }
                } catch (ReflectiveOperationException | RuntimeException
                         | LinkageError error) {
                    log.accept("Cannot create pure black background filter", error);
                }
            }
            configured = true;
            log.accept("Appearance background policy configured: package="
                            + packageName + ", black=" + blackBackground,
                    null);
        } catch (RuntimeException error) {
            configured = false;
            blackBackground = false;
            backgroundFilter = null;
            appManagementBackgroundFilter = null;
            storeBackgroundFilter = null;
            windowBackgroundFilter = null;
            log.accept("Cannot read appearance background settings", error);
        }
    }


    /**
     * Saved by install so ensureBlackBackgroundHooks can run later from the preference listener.
     */
    private ClassLoader savedLoader;
    private Installer savedInstaller;
    private Consumer<Executable> savedDeoptimizer;
    private boolean blackHooksInstalled;

    /**
     * Must run before any black background hook can be added, because ensureBlackBackgroundHooks
     * returns early while the saved loader, installer or deoptimizer is null.
     */
    void install(ClassLoader loader, Installer installer,
            Consumer<Executable> deoptimizer) {
        savedLoader = loader;
        savedInstaller = installer;
        savedDeoptimizer = deoptimizer;
        read();
        preferences.registerOnSharedPreferenceChangeListener(changes);
        boolean wirelessDebugHost = "com.android.settings".equals(packageName)
                || "com.android.systemui".equals(packageName);
        if (wirelessDebugHost) {
            wirelessDebugText.install(loader, installer);
            // After any dialog is shown, passes that dialog to the wireless-debug text helper.
            method(loader, installer, "android.app.Dialog", "show", chain -> {
                Object result = chain.proceed();
                wirelessDebugText.shown((Dialog) chain.getThisObject());
                return result;
            });
            // While the helper is active, swaps in mapped text colors for one onDraw and restores
            // the originals in finally, so the view's stored colors are unchanged afterwards; a
            // null or identical mapping draws normally.
            method(loader, installer, "android.widget.TextView", "onDraw", chain -> {
                if (!wirelessDebugText.isActive()) {
                    return chain.proceed();
                }
                TextView view = (TextView) chain.getThisObject();
                ColorStateList original = view.getTextColors();
                ColorStateList mapped = wirelessDebugText.textColors(view, null);
                if (mapped == null || mapped == original) {
                    return chain.proceed();
                }
                view.setTextColor(mapped);
                try {
                    return chain.proceed();
                } finally {
                    view.setTextColor(original);
                }
            }, Canvas.class);
        }
        if ("com.android.settings".equals(packageName)) {
            wirelessDebugPage.install(loader, installer, deoptimizer);
            new SettingsHomeGoogleHooks(preferences, log)
                    .install(loader, installer, deoptimizer);
        }
        // If the flag is already on the hooks go in now; otherwise the listener adds them when it
        // turns on.
        if (blackBackground) {
            ensureBlackBackgroundHooks();
        }
        // installedHooks counts only hooks that were attached successfully.
        log.accept("Appearance background hooks registered: hooks=" + installedHooks, null);
    }

    /**
     * Runs under the instance lock and sets the flag before hooking anything, so a second call,
     * even after some hooks failed, never hooks twice.
     */
    private synchronized void ensureBlackBackgroundHooks() {
        if (blackHooksInstalled || savedLoader == null
                || savedInstaller == null || savedDeoptimizer == null) {
            return;
        }
        blackHooksInstalled = true;
        ClassLoader loader = savedLoader;
        Installer installer = savedInstaller;
        Consumer<Executable> deoptimizer = savedDeoptimizer;
        // decorWindow is static, so it is resolved once per process; on failure it stays null and
        // window lookups fall back to the view's own context.
        if (decorWindow == null) {
            try {
                Field field = Class.forName(
                        "com.android.internal.policy.DecorView", false,
                        loader).getDeclaredField("mWindow");
                field.setAccessible(true);
                decorWindow = field;
            } catch (ReflectiveOperationException | RuntimeException error) {
                log.accept("Cannot resolve native decor window owner", error);
            }
        }
        if ("com.meizu.mstore".equals(packageName)) {
            // In the store package, sg.c#a is skipped and null returned when black is on, night
            // mode applies, the receiver sits under a VerticalTabLayout and its window is a normal
            // activity; otherwise it runs unchanged.
            method(loader, installer, "sg.c", "a", chain -> {
                if (!blackBackground) {
                    return chain.proceed();
                }
                View sidebar = (View) chain.getThisObject();
                if (!night(sidebar.getResources()) || !storeSidebar(sidebar)
                        || !normalActivityBackground(sidebar)) {
                    return chain.proceed();
                }
                return null;
            }, Canvas.class, float.class, float.class, int.class);
            // Hands sg.c#onDraw to the supplied deoptimizer; a lookup failure is only logged.
            deopt(loader, deoptimizer, "sg.c", "onDraw", Canvas.class);
            // Marks each store fragment's root view, and the view from a public getRecyclerView
            // method when one exists, so drawBackground uses the store filter for them.
            method(loader, installer,
                    "com.meizu.mstore.page.base.BaseFragment", "onCreateView",
                    chain -> {
                        View root = (View) chain.proceed();
                        if (root != null) {
                            storePageBackgrounds.put(root, Boolean.TRUE);
                        }
                        try {
                            Object recycler = chain.getThisObject().getClass()
                                    .getMethod("getRecyclerView")
                                    .invoke(chain.getThisObject());
                            if (recycler instanceof View view) {
                                storePageBackgrounds.put(view, Boolean.TRUE);
                            }
                        } catch (NoSuchMethodException ignored) {
                            // Pages without a recycler view keep only the root marked.
                        }
                        return root;
                    }, LayoutInflater.class, ViewGroup.class, Bundle.class);
        }
        boolean isStore = "com.meizu.mstore".equals(packageName);
        // Each check below falls back to the normal draw, so only views in night mode, inside
        // opaque base-application activity windows, with a non-bitmap background, are filtered.
        method(loader, installer, "android.view.View", "drawBackground", chain -> {
            if (!blackBackground) {
                return chain.proceed();
            }
            View view = (View) chain.getThisObject();
            Drawable background = view.getBackground();
            // No background means nothing to filter, and bitmap backgrounds are always drawn as
            // they are.
            if (background == null || background instanceof BitmapDrawable) {
                return chain.proceed();
            }
            if (!night(view.getResources())) {
                return chain.proceed();
            }
            // Views that the control resources report as spectral sliders keep their own
            // background.
            if (ThemeControlResources.spectralSlider(packageName, view.getClass())) {
                return chain.proceed();
            }
            // Store sidebars and store-wide surfaces, matched by ancestor, marker map, resource
            // entry name or bottom navigation class, take the store filter.
            boolean sidebar = isStore && storeSidebar(view);
            boolean storeGlobal = isStore
                    && (sidebar
                    || storePageBackgrounds.containsKey(view)
                    || ThemeTabPolicy.storeGlobalBackground(
                    packageName, viewId(view))
                    || view.getClass().getName().equals(
                    "com.ashokvarma.bottomnavigation.BottomNavigationBar"));
            if (!normalActivityBackground(view)) {
                return chain.proceed();
            }
            boolean windowSurface = "com.android.internal.policy.DecorView"
                    .equals(view.getClass().getName());
            // Priority runs DecorView window surface, then store surfaces, then app-management
            // pages, then the general filter; for example a DecorView in the store package uses
            // windowBackgroundFilter even if it is also marked.
            ThemeBackgroundFilter filter = windowSurface
                    ? windowBackgroundFilter
                    : storeGlobal
                    ? storeBackgroundFilter
                    : appManagementSurface(view)
                    ? appManagementBackgroundFilter
                    : backgroundFilter;
            // Sidebars still draw, with the black SRC_IN filter, even when no filter was built.
            if (!sidebar && filter == null) {
                return chain.proceed();
            }
            Canvas canvas = (Canvas) chain.getArg(0);
            Paint paint = backgroundPaint.get();
            // Draw the background into a layer whose paint applies the color filter.
            paint.setColorFilter(sidebar ? sidebarBlack : filter.filter);
            // The layer spans the view's visible rectangle in its scrolled coordinates, and
            // everything drawn into it is composited through the paint's filter on restore; with
            // scroll (0, 300) and size 1080x2000 the layer runs from (0, 300) to (1080, 2300).
            int saved = canvas.saveLayer(
                    view.getScrollX(),
                    view.getScrollY(),
                    view.getScrollX() + view.getWidth(),
                    view.getScrollY() + view.getHeight(),
                    paint);
            try {
                return chain.proceed();
            } finally {
                // Restoring in finally keeps the canvas save count balanced even when the original
                // draw throws.
                canvas.restoreToCount(saved);
            }
        }, Canvas.class);
        // The drawing paths of View are handed to the deoptimizer as well; each failure is only
        // logged.
        deopt(loader, deoptimizer, "android.view.View", "draw", Canvas.class);
        deopt(loader, deoptimizer, "android.view.View", "draw",
                Canvas.class, ViewGroup.class, long.class);
        deopt(loader, deoptimizer,
                "android.view.View", "updateDisplayListIfDirty");
    }

    /**
     * Looks up a declared method without initializing its class and passes it to the deoptimizer;
     * any lookup or deoptimizer error is logged and ignored so installation continues.
     */
    private void deopt(
            ClassLoader loader,
            Consumer<Executable> deoptimizer,
            String owner,
            String name,
            Class<?>... params
    ) {
        try {
            deoptimizer.accept(Class.forName(owner, false, loader)
                    .getDeclaredMethod(name, params));
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError error) {
            log.accept("Cannot deopt theme caller " + owner + "#" + name, error);
        }
    }

    /**
     * Walks at most ten views, starting with the view itself and moving up; only the store package
     * can match, and a view more than nine parents below the tab layout is not counted.
     */
    private boolean storeSidebar(View view) {
        if (!"com.meizu.mstore".equals(packageName)) {
            return false;
        }
        View current = view;
        for (int depth = 0; depth < 10 && current != null; depth++) {
            if ("com.meizu.verticaltab.VerticalTabLayout".equals(
                    current.getClass().getName())) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View next ? next : null;
        }
        return false;
    }

    /**
     * Returns the resource entry name of the view's id, or an empty string when the view has no id
     * or the id has no name; each lookup, including a miss, is cached for that Resources object.
     */
    private String viewId(View view) {
        int id = view.getId();
        if (id == View.NO_ID || id == 0) {
            return "";
        }
        Resources resources = view.getResources();
        synchronized (viewNames) {
            SparseArray<String> names = viewNames.computeIfAbsent(
                    resources, ignored -> new SparseArray<>());
            String name = names.get(id);
            if (name == null) {
                try {
                    name = resources.getResourceEntryName(id);
                } catch (Resources.NotFoundException missing) {
                    name = "";
                }
                names.put(id, name);
            }
            return name;
        }
    }

    /**
     * Only considered when the app-management filter exists. The answer is cached per root view,
     * so the first view that asks decides for every later view in that window.
     */
    private boolean appManagementSurface(View view) {
        if (appManagementBackgroundFilter == null) {
            return false;
        }
        View root = view.getRootView();
        Boolean cached = rootAppManagement.get(root);
        if (cached != null) {
            return cached;
        }
        boolean result = resolveAppManagementSurface(view, root);
        rootAppManagement.put(root, result);
        return result;
    }

    /**
     * Unwraps ContextWrappers up to eight levels to find the Activity; for SubSettings the
     * fragment comes from the :settings:show_fragment extra. A non-wrapper, a wrapper whose base
     * is itself, or a chain deeper than eight counts as not app management.
     */
    private boolean resolveAppManagementSurface(View view, View root) {
        Context context = resolveWindowContext(view, root);
        for (int depth = 0; depth < 8 && context != null; depth++) {
            if (context instanceof Activity activity) {
                String name = activity.getClass().getName();
                String fragment = "com.android.settings.SubSettings".equals(name)
                        ? activity.getIntent().getStringExtra(
                        ":settings:show_fragment")
                        : null;
                return AppManagementBackgroundPolicy.page(
                        packageName, name, fragment);
            }
            if (!(context instanceof ContextWrapper wrapper)) {
                return false;
            }
            Context base = wrapper.getBaseContext();
            if (base == context) {
                return false;
            }
            context = base;
        }
        return false;
    }

    /**
     * When the root is a DecorView, prefers the context of its Window read through mWindow, which
     * reaches the owning activity even if the view's context differs; otherwise, or on access
     * failure, the view's own context is returned.
     */
    private static Context resolveWindowContext(View view, View root) {
        Context context = view.getContext();
        Field field = decorWindow;
        if (field != null && field.getDeclaringClass().isInstance(root)) {
            try {
                Window window = (Window) field.get(root);
                if (window != null) {
                    context = window.getContext();
                }
            } catch (IllegalAccessException ignored) {
                // The view's own context is used instead.
            }
        }
        return context;
    }

    /**
     * Checks the class and its superclasses, stopping at ViewGroup, View or Object, for the
     * launcher floating view class or names containing Popup, Dialog, BottomSheet or Floating. Two
     * threads racing on the same class only compute the same value twice.
     */
    private static boolean isFloatingType(Class<?> clazz) {
        Boolean cached = FLOATING_CLASS_CACHE.get(clazz);
        if (cached != null) {
            return cached;
        }
        boolean floating = false;
        for (Class<?> type = clazz; type != null && type != Object.class
                && type != View.class && type != ViewGroup.class; type = type.getSuperclass()) {
            String name = type.getName();
            if (name.equals("com.android.launcher3.AbstractFloatingView")
                    || name.contains("Popup") || name.contains("Dialog")
                    || name.contains("BottomSheet") || name.contains("Floating")) {
                floating = true;
                break;
            }
        }
        FLOATING_CLASS_CACHE.put(clazz, floating);
        return floating;
    }

    /**
     * Cheapest checks run first: native surfaces and window type, then the cached per-root
     * activity check, and last the walk over every ancestor with the per-class cache. Any ancestor
     * with a floating-style class name makes the view ineligible.
     */
    private boolean normalActivityBackground(View view) {
        if (AnrDialogHooks.nativeSurface(view)) {
            return false;
        }
        View root = view.getRootView();
        // Only TYPE_BASE_APPLICATION windows qualify, so views in panels, popups and other window
        // types are left alone.
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        if (!(layoutParams instanceof WindowManager.LayoutParams params)
                || params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            return false;
        }
        Boolean rootAllowed = rootActivityAllowed.get(root);
        if (rootAllowed == null) {
            rootAllowed = resolveNormalActivityRoot(view, root);
            rootActivityAllowed.put(root, rootAllowed);
        }
        if (!rootAllowed) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (isFloatingType(current.getClass())) {
                return false;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View next ? next : null;
        }
        return true;
    }

    /**
     * Uses the same context unwrapping as the app-management check; an activity qualifies only
     * when its window is not floating and its theme does not set windowIsTranslucent.
     */
    private static boolean resolveNormalActivityRoot(View view, View root) {
        Context context = resolveWindowContext(view, root);
        for (int depth = 0; depth < 8 && context != null; depth++) {
            if (context instanceof Activity activity) {
                if (activity.getWindow().isFloating()) {
                    return false;
                }
                TypedArray attributes = activity.obtainStyledAttributes(
                        WINDOW_IS_TRANSLUCENT_ATTR);
                try {
                    return !attributes.getBoolean(0, false);
                } finally {
                    // Recycled in finally so the TypedArray is returned even though the value is
                    // returned from inside try.
                    attributes.recycle();
                }
            }
            if (!(context instanceof ContextWrapper wrapper)) {
                return false;
            }
            Context base = wrapper.getBaseContext();
            if (base == context) {
                return false;
            }
            context = base;
        }
        return false;
    }

    /**
     * Compares only the night bits of uiMode, so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
     * count as day.
     */
    private static boolean night(Resources resources) {
        return (resources.getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private int installedHooks;

    /**
     * Supplied by the caller to attach a hooker to a method that has already been resolved.
     */
    interface Installer {
        void hook(Executable target, XposedInterface.Hooker hooker);
    }

    /**
     * Resolves a declared method of owner without initializing its class and hooks it, counting
     * each success; a missing class or method is logged and skipped so the other hooks still
     * install.
     */
    private void method(
            ClassLoader loader,
            Installer installer,
            String owner,
            String name,
            XposedInterface.Hooker hooker,
            Class<?>... params
    ) {
        try {
            installer.hook(
                    Class.forName(owner, false, loader).getDeclaredMethod(name, params),
                    hooker);
            installedHooks++;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            log.accept("Cannot hook named theme resource " + owner + "#" + name, error);
        }
    }

}
