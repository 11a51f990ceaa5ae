/*
 * Tracks the shell task organizer and reads its task table to find a focused, visible, fullscreen
 * app task and that task's surface. It can then place a solid color layer on top of part of the
 * task. install captures the organizer instance from its callbacks and forwards focus and vanish
 * events. focusedTask and find read the organizer's state while holding its own lock. find returns
 * a Target that owns a copy of the task surface, which the caller must close. A backing made by
 * createBacking is positioned and colored by draw, and must be released through remove.
 */
package dev.ralrolio.flymemod;

import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.SurfaceControl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class AppNavigationTaskSurface {
    private static final String SHELL = "com.android.wm.shell.ShellTaskOrganizer";
    private final Field lock;
    private final Field tasks;
    private final Method taskInfo;
    private final Method leash;
    private final Field configuration;
    private final Field visible;
    private final Field displayId;
    private final Field topActivityInfo;
    private final Field focused;
    private final Field activityType;
    private final Field lastFocused;
    private final Field windowConfiguration;
    private final Method getBounds;
    private final Method getMode;
    private final Constructor<?> copySurface;
    private final Method sameSurface;
    private final Method colorLayer;
    private final Method metadata;
    private final Method setColor;
    /**
     * Stays null until registerOrganizer or a task callback has run. Until then focusedTask and
     * find return null.
     */
    private volatile Object organizer;

    /**
     * Every member is resolved here, so an incompatible framework fails when the object is built
     * rather than inside a hook.
     */
    AppNavigationTaskSurface(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> shell = loader.loadClass(SHELL);
        Class<?> appeared = loader.loadClass("android.window.TaskAppearedInfo");
        Class<?> info = loader.loadClass("android.app.TaskInfo");
        Class<?> windowConfig = loader.loadClass("android.app.WindowConfiguration");
        lock = shell.getDeclaredField("mLock");
        tasks = shell.getDeclaredField("mTasks");
        taskInfo = appeared.getMethod("getTaskInfo");
        leash = appeared.getMethod("getLeash");
        configuration = info.getField("configuration");
        visible = info.getField("isVisible");
        displayId = info.getField("displayId");
        topActivityInfo = info.getField("topActivityInfo");
        focused = info.getField("isFocused");
        activityType = info.getField("topActivityType");
        lastFocused = shell.getDeclaredField("mLastFocusedTaskInfo");
        lock.setAccessible(true);
        tasks.setAccessible(true);
        lastFocused.setAccessible(true);
        windowConfiguration = Configuration.class.getField("windowConfiguration");
        getBounds = windowConfig.getMethod("getBounds");
        getMode = windowConfig.getMethod("getWindowingMode");
        copySurface = SurfaceControl.class.getConstructor(SurfaceControl.class, String.class);
        sameSurface = SurfaceControl.class.getMethod("isSameSurface", SurfaceControl.class);
        colorLayer = SurfaceControl.Builder.class.getMethod("setColorLayer");
        metadata = SurfaceControl.Builder.class.getMethod("setMetadata", int.class, int.class);
        setColor = SurfaceControl.Transaction.class.getMethod("setColor", SurfaceControl.class, float[].class);
        // These lookups only check that the hooked methods exist.
        shell.getDeclaredMethod("registerOrganizer");
        shell.getDeclaredMethod("onTaskAppeared", ActivityManager.RunningTaskInfo.class, SurfaceControl.class);
        shell.getDeclaredMethod("onTaskInfoChanged", ActivityManager.RunningTaskInfo.class);
        shell.getDeclaredMethod("onTaskVanished", ActivityManager.RunningTaskInfo.class);
    }

    void install(SignalHooks.Installer installer, IntConsumer vanished,
                 Consumer<ActivityManager.RunningTaskInfo> focusChanged) {
        installer.hook(SHELL, "registerOrganizer", chain -> {
            Object result = chain.proceed();
            organizer = chain.getThisObject();
            return result;
        });
        installer.hook(SHELL, "onTaskAppeared", chain -> {
            Object result = chain.proceed();
            organizer = chain.getThisObject();
            ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) chain.getArg(0);
            // focusChanged fires only for tasks that are both focused and visible, after the
            // organizer has handled the event.
            if (focused.getBoolean(info) && visible.getBoolean(info)) focusChanged.accept(info);
            return result;
        }, ActivityManager.RunningTaskInfo.class, SurfaceControl.class);
        installer.hook(SHELL, "onTaskInfoChanged", chain -> {
            Object result = chain.proceed();
            organizer = chain.getThisObject();
            ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) chain.getArg(0);
            if (focused.getBoolean(info) && visible.getBoolean(info)) focusChanged.accept(info);
            return result;
        }, ActivityManager.RunningTaskInfo.class);
        installer.hook(SHELL, "onTaskVanished", chain -> {
            // The vanished task id is reported before the original removes the task.
            vanished.accept(((ActivityManager.RunningTaskInfo) chain.getArg(0)).taskId);
            return chain.proceed();
        }, ActivityManager.RunningTaskInfo.class);
    }

    /**
     * Reads the organizer's last focused task under its lock, and returns it only if that task is
     * still focused and visible. Otherwise it returns null.
     */
    ActivityManager.RunningTaskInfo focusedTask() throws ReflectiveOperationException {
        Object snapshot = organizer;
        if (snapshot == null) return null;
        synchronized (lock.get(snapshot)) {
            ActivityManager.RunningTaskInfo last = (ActivityManager.RunningTaskInfo) lastFocused.get(snapshot);
            return last != null && focused.getBoolean(last) && visible.getBoolean(last) ? last : null;
        }
    }

    boolean isOverviewHost(ActivityManager.RunningTaskInfo task) throws IllegalAccessException {
        int type = activityType.getInt(task);
        // These are WindowConfiguration's home (2) and recents (3) activity types.
        return type == 2 || type == 3;
    }

    /**
     * Accepts a task only if the organizer's own record for top.taskId is visible, is on the given
     * display, has the same top activity, is fullscreen, and has bounds containing the requested
     * rect. For example, task bounds (0,0,1080,2400) accept (0,2200,1080,2400) but reject
     * (0,2300,1080,2500).
     */
    Target find(ActivityManager.RunningTaskInfo top, int display, Rect bounds) throws ReflectiveOperationException {
        Object snapshot = organizer;
        if (snapshot == null || top == null || top.topActivity == null) return null;
        synchronized (lock.get(snapshot)) {
            Object state = ((SparseArray<?>) tasks.get(snapshot)).get(top.taskId);
            if (state == null) return null;
            ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) taskInfo.invoke(state);
            if (!visible.getBoolean(info) || displayId.getInt(info) != display
                    || !top.topActivity.equals(info.topActivity)) return null;
            Object fullConfig = configuration.get(info);
            Object windowConfig = windowConfiguration.get(fullConfig);
            // Only fullscreen windowing mode (1) is handled.
            if ((Integer) getMode.invoke(windowConfig) != 1) return null;
            // Copied so the Target holds its own Rect, apart from the configuration object.
            Rect taskBounds = new Rect((Rect) getBounds.invoke(windowConfig));
            if (!taskBounds.contains(bounds)) return null;
            ActivityInfo activity = (ActivityInfo) topActivityInfo.get(info);
            SurfaceControl surface = (SurfaceControl) leash.invoke(state);
            if (activity == null || activity.applicationInfo == null || surface == null || !surface.isValid()) return null;
            // The leash is copied so the Target owns a separate handle that close can release,
            // leaving the organizer's handle untouched.
            return new Target(info.taskId, activity.applicationInfo.uid, taskBounds, copy(surface));
        }
    }

    SurfaceControl copy(SurfaceControl source) throws ReflectiveOperationException {
        return (SurfaceControl) copySurface.newInstance(source, "FlymeMod application navigation");
    }

    /**
     * Copies of one leash are different objects, so identity is judged by task id, uid and
     * isSameSurface.
     */
    boolean same(Target first, Target second) throws ReflectiveOperationException {
        return first != null && second != null && first.id == second.id && first.uid == second.uid
                && (Boolean) sameSurface.invoke(first.surface, second.surface);
    }

    /**
     * Builds a color layer as a child of the task surface, tagged with the task's owner and id.
     */
    SurfaceControl createBacking(Target target) throws ReflectiveOperationException {
        SurfaceControl.Builder builder = new SurfaceControl.Builder()
                .setName("FlymeMod application navigation backing")
                .setParent(target.surface);
        colorLayer.invoke(builder);
        // Metadata keys: 1 = owner uid, 2 = window type, 3 = task id.
        metadata.invoke(builder, 1, target.uid);
        metadata.invoke(builder, 2, 1);
        metadata.invoke(builder, 3, target.id);
        return builder.build();
    }

    void draw(SurfaceControl backing, Target target, Rect screen, int background)
            throws ReflectiveOperationException {
        // Converts screen coordinates into task-local ones and clips them to the task size. With
        // bounds (0,100,1080,2400), a screen rect (0,2300,1080,2500) becomes (0,2200,1080,2400)
        // and is clipped to (0,2200,1080,2300), giving position (0,2200) and a 1080x100 crop. When
        // there is no overlap the method returns before any transaction, so the backing keeps its
        // earlier state.
        Rect local = new Rect(screen);
        local.offset(-target.bounds.left, -target.bounds.top);
        if (!local.intersect(0, 0, target.bounds.width(), target.bounds.height())) return;
        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
            // Channels are scaled to 0..1. The color's alpha byte is dropped, and the layer is
            // made fully opaque through setAlpha.
            setColor.invoke(transaction, backing, new float[]{
                    Color.red(background) / 255f,
                    Color.green(background) / 255f,
                    Color.blue(background) / 255f});
            // The maximum layer places the backing above every sibling under the task surface.
            transaction.setPosition(backing, local.left, local.top)
                    .setCrop(backing, new Rect(0, 0, local.width(), local.height()))
                    .setLayer(backing, Integer.MAX_VALUE)
                    .setAlpha(backing, 1f)
                    .setVisibility(backing, true)
                    .apply();
        }
    }

    /**
     * A valid backing is detached from its parent first. The release in finally runs even if that
     * transaction throws, and a null backing is ignored.
     */
    static void remove(SurfaceControl backing) {
        if (backing == null) return;
        try {
            if (backing.isValid()) {
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    transaction.reparent(backing, null).apply();
                }
            }
        } finally {
            backing.release();
        }
    }

    /**
     * Holds a task id, its owner uid, a copy of the task bounds and an owned copy of the task
     * surface. close releases only that copy.
     */
    static final class Target implements AutoCloseable {
        final int id;
        final int uid;
        final Rect bounds;
        final SurfaceControl surface;

        Target(int id, int uid, Rect bounds, SurfaceControl surface) {
            this.id = id;
            this.uid = uid;
            this.bounds = bounds;
            this.surface = surface;
        }

        @Override
        public void close() {
            surface.release();
        }
    }
}
