/*
 * Forces a chosen aspect ratio onto small windows that the window manager creates for apps that
 * have a configured mode. The createWindowInfo hook runs for four controller classes. It works out
 * a ratio from the task's top-activity package, the display size and the cutout insets, then
 * stores it in a thread-local while the original method runs. During that call, the
 * calculateAspectRatio hook returns the stored ratio in place of the computed one. For the
 * free-form controller, a result whose ratio still differs is rebuilt as a mini window info.
 */
package dev.ralrolio.flymemod;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.DisplayCutout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class GameWidthSmallWindowHooks {
    private static final String WM = "com.android.server.wm.";
    // Ratio forced on calculateAspectRatio while a window info is being created.
    private final ThreadLocal<Float> ratio = new ThreadLocal<>();
    private final Supplier<Map<String, Integer>> modes;
    private final BiConsumer<String, Throwable> log;
    /**
     * Limits logging to the first failure from either hook; later errors are swallowed silently.
     */
    private boolean reported;

    GameWidthSmallWindowHooks(Supplier<Map<String, Integer>> modes,
            BiConsumer<String, Throwable> log) {
        this.modes = modes;
        this.log = log;
    }

    void install(ClassLoader loader, SignalHooks.Installer installer,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        Class<?> container = loader.loadClass(WM + "WindowContainer");
        Class<?> task = loader.loadClass(WM + "Task");
        Class<?> displayContent = loader.loadClass(WM + "DisplayContent");
        Class<?> displayInfo = loader.loadClass("android.view.DisplayInfo");
        Class<?> floatWindow = loader.loadClass(WM + "FlymeFloatWindowInfo");
        Class<?> miniWindow = loader.loadClass(WM + "FlymeMiniWindowInfo");
        // Every class, method, field and constructor is resolved before the first hook is
        // registered, so a missing member makes install throw with nothing hooked.
        Method topActivity = method(container, "getTopActivity", boolean.class, boolean.class);
        Method getDisplayInfo = method(displayContent, "getDisplayInfo");
        Field packageName = field(loader.loadClass(WM + "ActivityRecord"), "packageName");
        Field displayContentLink = field(container, "mDisplayContent");
        Field floatDisplayContent = field(floatWindow, "mDisplayContent");
        Field logicalWidth = displayInfo.getField("logicalWidth");
        Field logicalHeight = displayInfo.getField("logicalHeight");
        Field cutout = displayInfo.getField("displayCutout");
        Field aspect = field(floatWindow, "mAspectRatio");
        Field screen = field(floatWindow, "mScreenRatio");
        Field special = field(floatWindow, "mSpecialSize");
        Field leftLeaning = field(miniWindow, "mLeftLeaning");
        Field scale = field(miniWindow, "mFreeScale");
        Method visibleBound = method(miniWindow, "getVisibleBound");
        Method getWindowState = method(floatWindow, "getWindowState");
        Constructor<?> miniWindowConstructor = miniWindow.getDeclaredConstructor(
                displayContent, int.class, int.class, int.class, boolean.class, boolean.class,
                boolean.class, float.class, Point.class, int.class);
        miniWindowConstructor.setAccessible(true);
        Method calculate = method(floatWindow, "calculateAspectRatio", int.class, int.class,
                int.class, int.class, int.class, boolean.class, boolean.class);
        installer.hook(floatWindow.getName(), calculate.getName(), chain -> {
            Float value = ratio.get();
            // The override applies only when a ratio is set and the third argument is 2; every
            // other call runs the original calculation.
            return value != null && (Integer) chain.getArg(2) == 2 ? value : chain.proceed();
        }, int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class);
        deoptimize.accept(calculate);
        for (String owner : new String[] {
                "FlymeMiniWindowControllerImpl", "FlymeFreeFormWindowControllerImpl",
                "FlymePinWindowControllerImpl", "FlymeWeltWindowControllerImpl"
        }) {
            Class<?> host = loader.loadClass(WM + owner);
            Method create = method(host, "createWindowInfo", task, int.class, int.class,
                    int.class);
            installer.hook(host.getName(), create.getName(), chain -> {
                // Saved so that nested createWindowInfo calls on the same thread can restore the
                // outer ratio when they finish.
                Float previous = ratio.get();
                Float targetRatio = null;
                try {
                    // Only calls whose third argument is 2 get a target ratio; other calls still
                    // pass through the remove and restore steps below.
                    if ((Integer) chain.getArg(2) == 2) {
                        Object activity = topActivity.invoke(chain.getArg(0), true, true);
                        // The mode is null when the task has no top activity or when its package
                        // has no entry in the modes map, and then no ratio is forced.
                        Integer mode = activity == null
                                ? null
                                : modes.get().get(packageName.get(activity));
                        Object displays = displayContentLink.get(chain.getArg(0));
                        if (mode != null && displays != null) {
                            Object dimensions = getDisplayInfo.invoke(displays);
                            // Long and short sides are taken regardless of orientation. For
                            // example, 1080x2400 and 2400x1080 both give longSide 2400 and
                            // shortSide 1080.
                            int longSide = Math.max(logicalWidth.getInt(dimensions),
                                    logicalHeight.getInt(dimensions));
                            int shortSide = Math.min(logicalWidth.getInt(dimensions),
                                    logicalHeight.getInt(dimensions));
                            DisplayCutout cutoutLayout = (DisplayCutout) cutout.get(dimensions);
                            // Uses the largest safe inset on any side, so one cutout-bearing edge
                            // sets the value whatever the rotation.
                            int cutoutInset = cutoutLayout == null ? 0 : Math.max(
                                    Math.max(cutoutLayout.getSafeInsetLeft(),
                                            cutoutLayout.getSafeInsetRight()),
                                    Math.max(cutoutLayout.getSafeInsetTop(),
                                            cutoutLayout.getSafeInsetBottom()));
                            // Guards the division below. If GameWidthGeometry.width returned 1620
                            // for a short side of 1080, the target ratio would be 1.5.
                            if (shortSide > 0) {
                                targetRatio = (float) GameWidthGeometry.width(
                                        mode, longSide, shortSide, cutoutInset) / shortSide;
                            }
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException error) {
                    report(error);
                }
                if (targetRatio == null) {
                    // Cleared rather than left at the outer value, so a nested call without a
                    // target does not pick up an enclosing call's ratio.
                    ratio.remove();
                } else {
                    ratio.set(targetRatio);
                }
                Object result;
                try {
                    result = chain.proceed();
                    if (targetRatio != null && owner.equals("FlymeFreeFormWindowControllerImpl")
                            && result != null) {
                        try {
                            // The 0.0001 tolerance keeps float rounding from counting as a
                            // mismatch, so only a free-form result that ignored the forced ratio
                            // is replaced.
                            if (Math.abs(aspect.getFloat(result) - targetRatio) > 0.0001f) {
                                Rect bounds = (Rect) visibleBound.invoke(result);
                                // Builds a mini window info from the free-form result's display
                                // content, the original second and third arguments, its window
                                // state and flags, centred on the middle of its visible bound.
                                result = miniWindowConstructor.newInstance(
                                        floatDisplayContent.get(result), chain.getArg(1),
                                        chain.getArg(2), getWindowState.invoke(result),
                                        screen.getBoolean(result), special.getBoolean(result),
                                        leftLeaning.getBoolean(result), scale.getFloat(result),
                                        new Point(bounds.centerX(), bounds.centerY()), 4);
                            }
                        } catch (ReflectiveOperationException | RuntimeException error) {
                            report(error);
                        }
                    }
                } finally {
                    // Runs even if proceed throws, so the thread-local never outlives the call
                    // that set it.
                    if (previous == null) {
                        ratio.remove();
                    } else {
                        ratio.set(previous);
                    }
                }
                return result;
            }, task, int.class, int.class, int.class);
            deoptimize.accept(create);
        }
        log.accept("Flyme landscape game small-window aspect ratio hooks registered", null);
    }

    private void report(Throwable error) {
        if (!reported) {
            reported = true;
            log.accept("Cannot adapt Flyme game small-window aspect ratio", error);
        }
    }

    /**
     * Walks up the superclass chain, so methods declared on an ancestor are found too, and makes
     * the match accessible.
     */
    private static Method method(Class<?> host, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        for (Class<?> current = host; current != null; current = current.getSuperclass()) {
            try {
                Method found = current.getDeclaredMethod(name, parameters);
                found.setAccessible(true);
                return found;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(host.getName() + "." + name);
    }

    /**
     * Unlike method, this looks only at fields declared on the given class itself.
     */
    private static Field field(Class<?> host, String name) throws NoSuchFieldException {
        Field found = host.getDeclaredField(name);
        found.setAccessible(true);
        return found;
    }
}
