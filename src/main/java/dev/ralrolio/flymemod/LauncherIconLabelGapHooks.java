/*
 * Widens the gap between launcher icons and their labels by a configurable dp amount. Bubble text
 * views get the extra space through a hook on the TextView compound-drawable padding setter.
 * Folder icons get it as a larger top margin on their title view, applied after inflation, title
 * relayout and helper resizing. Each adjustment records the launcher's unmodified base value in
 * weak maps, so refresh can reapply or remove the extra after a settings change without adding it
 * twice. A thread-local flag marks the module's own padding writes so the setter hook passes them
 * through untouched.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class LauncherIconLabelGapHooks {
    private static final String ACTIVITY_CONTEXT =
            "com.android.launcher3.views.ActivityContext";
    private static final String BUBBLE_TEXT_VIEW =
            "com.android.launcher3.BubbleTextView";
    private static final String FLYME_BUBBLE_TEXT_VIEW =
            "com.meizu.flyme.launcher.bubbletextview.FlymeAppBubbleTextView";
    private static final String FOLDER_ICON =
            "com.android.launcher3.folder.FolderIcon";
    private static final String FOLDER_ICON_HELPER =
            "com.meizu.flyme.launcher.folder.MzFolderIconHelper";
    private static final String FOLDER_INFO =
            "com.android.launcher3.model.data.FolderInfo";

    /**
     * Called with the relevant view's context before every gap computation.
     */
    private final Consumer<Context> settings;
    private final BooleanSupplier enabled;
    private final IntSupplier gapDp;
    private final BiConsumer<String, Throwable> log;
    private final Class<?> bubbleTextViewClass;
    private final Field displayField;
    private final Field layoutHorizontalField;
    private final Class<?> flymeBubbleTextViewClass;
    private final Field isFolderNameField;
    private final Field isBigFolderPreviewIconField;
    private final Class<?> folderIconClass;
    private final Field folderNameField;
    private final Class<?> activityContextClass;
    private final Class<?> folderInfoClass;
    private final Class<?> folderIconHelperClass;
    private final Field helperFolderIconField;
    private final Field helperFolderNameField;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each tracked icon to the padding the launcher requested, before any extra. Weak keys
     * let detached views be collected. Access is synchronized on the map itself because refresh
     * copies it.
     */
    private final Map<TextView, Integer> iconBasePaddings = new WeakHashMap<>();
    /**
     * Maps each folder icon to its title view and the title's top margin before any extra.
     */
    private final Map<View, FolderState> folderStates = new WeakHashMap<>();
    /**
     * True only while this class is itself setting padding on the current thread, so the setter
     * hook does not add the extra a second time.
     */
    private final ThreadLocal<Boolean> updating = ThreadLocal.withInitial(() -> false);

    /**
     * Resolves every reflective handle up front. A missing required class or field throws, so no
     * instance and no hooks exist. Optional classes and fields become null, and the hooks that
     * depend on them are skipped in install.
     */
    LauncherIconLabelGapHooks(ClassLoader loader, Consumer<Context> settings,
            BooleanSupplier enabled, IntSupplier gapDp,
            BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
        this.settings = settings;
        this.enabled = enabled;
        this.gapDp = gapDp;
        this.log = log;

        bubbleTextViewClass = loader.loadClass(BUBBLE_TEXT_VIEW);
        displayField = declaredField(bubbleTextViewClass, "mDisplay");
        layoutHorizontalField = declaredField(bubbleTextViewClass, "mLayoutHorizontal");

        flymeBubbleTextViewClass = optionalClass(loader, FLYME_BUBBLE_TEXT_VIEW);
        isFolderNameField = flymeBubbleTextViewClass == null ? null
                : optionalField(flymeBubbleTextViewClass, "mIsFolderName");
        isBigFolderPreviewIconField = flymeBubbleTextViewClass == null ? null
                : optionalField(flymeBubbleTextViewClass, "isBigFolderPreviewIcon");

        folderIconClass = loader.loadClass(FOLDER_ICON);
        folderNameField = declaredField(folderIconClass, "mFolderName");
        activityContextClass = loader.loadClass(ACTIVITY_CONTEXT);
        folderInfoClass = loader.loadClass(FOLDER_INFO);
        folderIconHelperClass = optionalClass(loader, FOLDER_ICON_HELPER);
        helperFolderIconField = folderIconHelperClass == null ? null
                : optionalField(folderIconHelperClass, "mFolderIcon");
        helperFolderNameField = folderIconHelperClass == null ? null
                : optionalField(folderIconHelperClass, "mFolderName");
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize)
            throws ReflectiveOperationException {
        // The setter is declared on TextView, so every TextView call is intercepted and then
        // filtered down to bubble text views.
        installer.hook(TextView.class.getName(), "setCompoundDrawablePadding", chain -> {
            // A reentrant call made by applyIconPadding, or one nested inside the adjusted proceed
            // below, keeps its argument unchanged.
            if (Boolean.TRUE.equals(updating.get())) return chain.proceed();
            Object self = chain.getThisObject();
            if (!(self instanceof TextView) || !bubbleTextViewClass.isInstance(self)) {
                return chain.proceed();
            }
            TextView view = (TextView) self;
            settings.accept(view.getContext());
            // Ineligible views are dropped from tracking so refresh will never touch them.
            if (!isEligibleIcon(view)) {
                synchronized (iconBasePaddings) {
                    iconBasePaddings.remove(view);
                }
                return chain.proceed();
            }

            // The base is recorded even when the extra is 0, so a later refresh can add the gap.
            // Example: the launcher asks for 8px and the gap is 4dp at density 2.75, so the extra
            // is 11px; the view gets 19px while the map keeps 8.
            int base = (Integer) chain.getArg(0);
            synchronized (iconBasePaddings) {
                iconBasePaddings.put(view, base);
            }
            int extra = extraPx(view.getContext());
            if (extra == 0) return chain.proceed();

            // The flag covers the proceed call, so any nested pass through this hook keeps the
            // adjusted value.
            updating.set(true);
            try {
                return chain.proceed(new Object[]{ base + extra });
            } finally {
                updating.set(false);
            }
        }, int.class);

        // When a view is switched into folder-title or big-folder-preview mode (argument true), it
        // is untracked after the original method runs and its base padding is restored. Passing
        // false does not re-track the view; its next padding call does.
        if (flymeBubbleTextViewClass != null) {
            if (hasDeclaredMethod(flymeBubbleTextViewClass, "setFolderName", boolean.class)) {
                installer.hook(FLYME_BUBBLE_TEXT_VIEW, "setFolderName", chain -> {
                    Object result = chain.proceed();
                    if (Boolean.TRUE.equals(chain.getArg(0))
                            && chain.getThisObject() instanceof TextView) {
                        untrackAndRestore((TextView) chain.getThisObject());
                    }
                    return result;
                }, boolean.class);
            }
            if (hasDeclaredMethod(flymeBubbleTextViewClass, "setBigFolderPreviewIcon",
                    boolean.class)) {
                installer.hook(FLYME_BUBBLE_TEXT_VIEW, "setBigFolderPreviewIcon", chain -> {
                    Object result = chain.proceed();
                    if (Boolean.TRUE.equals(chain.getArg(0))
                            && chain.getThisObject() instanceof TextView) {
                        untrackAndRestore((TextView) chain.getThisObject());
                    }
                    return result;
                }, boolean.class);
            }
        }

        // After a folder icon is inflated, its title's current top margin becomes the base and the
        // extra is added to it.
        installer.hook(FOLDER_ICON, "inflateIcon", chain -> {
            Object result = chain.proceed();
            if (result instanceof View) {
                View folderIcon = (View) result;
                settings.accept(folderIcon.getContext());
                captureAndApplyFolder(folderIcon, folderNameView(folderIcon));
            }
            return result;
        }, int.class, activityContextClass, ViewGroup.class, folderInfoClass);

        // Whenever the title is repositioned, its current top margin is recaptured as the base and
        // the extra is applied again.
        installer.hook(FOLDER_ICON, "updateFolderNameLocation", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View) {
                View folderIcon = (View) chain.getThisObject();
                settings.accept(folderIcon.getContext());
                captureAndApplyFolder(folderIcon, folderNameView(folderIcon));
            }
            return result;
        });
        // Where this getter exists, the folder's reported compound padding is raised by the same
        // extra; a zero extra returns the original value unchanged.
        if (hasDeclaredMethod(folderIconClass, "getCompoundDrawablePaddingFlyme")) {
            installer.hook(FOLDER_ICON, "getCompoundDrawablePaddingFlyme", chain -> {
                Object result = chain.proceed();
                if (!(result instanceof Integer) || !(chain.getThisObject() instanceof View)) {
                    return result;
                }
                View folderIcon = (View) chain.getThisObject();
                settings.accept(folderIcon.getContext());
                int extra = extraPx(folderIcon.getContext());
                return extra == 0 ? result : (Integer) result + extra;
            });
        }

        // Hooked only if both helper fields and the three-int resetSize are present. The helper's
        // folder icon and title are read after resizing and handled like an inflation.
        if (folderIconHelperClass != null && helperFolderIconField != null
                && helperFolderNameField != null
                && hasDeclaredMethod(folderIconHelperClass, "resetSize",
                int.class, int.class, int.class)) {
            installer.hook(FOLDER_ICON_HELPER, "resetSize", chain -> {
                Object result = chain.proceed();
                Object helper = chain.getThisObject();
                Object folderIconObj = helperFolderIconField.get(helper);
                Object folderNameObj = helperFolderNameField.get(helper);
                if (folderIconObj instanceof View && folderNameObj instanceof View) {
                    View folderIcon = (View) folderIconObj;
                    settings.accept(folderIcon.getContext());
                    captureAndApplyFolder(folderIcon, (View) folderNameObj);
                }
                return result;
            }, int.class, int.class, int.class);
        }

        // Every declared method with one of these names is handed to the deoptimize callback.
        // inflateFolderAndIcon is included even though no hook is installed on it here.
        deoptimizeNamed(deoptimize, folderIconClass, "inflateIcon",
                "inflateFolderAndIcon", "updateFolderNameLocation",
                "getCompoundDrawablePaddingFlyme");
        if (folderIconHelperClass != null) {
            deoptimizeNamed(deoptimize, folderIconHelperClass, "resetSize");
        }
    }

    /**
     * May be called from any thread; all view work runs on the main looper.
     */
    void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshOnMain();
        } else {
            mainHandler.post(this::refreshOnMain);
        }
    }

    private void refreshOnMain() {
        // The loop works on a snapshot because it can remove entries. Without the copy it would
        // iterate the weak map while modifying it.
        ArrayList<Map.Entry<TextView, Integer>> icons;
        synchronized (iconBasePaddings) {
            icons = new ArrayList<>(iconBasePaddings.entrySet());
        }
        for (Map.Entry<TextView, Integer> entry : icons) {
            TextView view = entry.getKey();
            Integer baseObj = entry.getValue();
            if (view == null || baseObj == null) continue;
            int base = baseObj;
            boolean eligible = isEligibleIcon(view);
            // Eligible views get base + extra; ineligible ones fall back to base and are
            // untracked. When the feature is disabled, extraPx is 0, so target equals base and any
            // earlier extra is removed.
            int target = eligible ? base + extraPx(view.getContext()) : base;
            if (!eligible) {
                synchronized (iconBasePaddings) {
                    iconBasePaddings.remove(view);
                }
            }
            // Padding is written only on a change, which avoids a redundant layout request.
            if (view.getCompoundDrawablePadding() != target) {
                applyIconPadding(view, target);
            }
        }

        ArrayList<Map.Entry<View, FolderState>> folders;
        synchronized (folderStates) {
            folders = new ArrayList<>(folderStates.entrySet());
        }
        for (Map.Entry<View, FolderState> entry : folders) {
            View folderIcon = entry.getKey();
            FolderState state = entry.getValue();
            if (folderIcon == null || state == null) continue;
            // The title is held weakly and is skipped once collected.
            View folderName = state.folderName.get();
            if (folderName == null) continue;
            // The recorded base is reused, so repeated refreshes never stack the extra.
            applyFolderMargin(folderIcon, folderName, state.baseTopMargin);
        }
    }

    /**
     * Removes tracking first, then restores the launcher's base padding if the view still differs
     * from it. An untracked view is left alone.
     */
    private void untrackAndRestore(TextView view) {
        Integer base;
        synchronized (iconBasePaddings) {
            base = iconBasePaddings.remove(view);
        }
        if (base != null && view.getCompoundDrawablePadding() != base) {
            applyIconPadding(view, base);
        }
    }

    /**
     * Sets the flag so the setter hook passes the value through unchanged. Runtime failures are
     * logged rather than propagated, and the flag is always cleared.
     */
    private void applyIconPadding(TextView view, int paddingPx) {
        updating.set(true);
        try {
            view.setCompoundDrawablePadding(paddingPx);
            view.requestLayout();
        } catch (RuntimeException error) {
            log.accept("Cannot update launcher icon label gap", error);
        } finally {
            updating.set(false);
        }
    }

    /**
     * The title's current top margin becomes the base. Titles without margin layout params are
     * ignored and not tracked.
     */
    private void captureAndApplyFolder(View folderIcon, View folderName) {
        if (folderIcon == null || folderName == null) return;
        ViewGroup.LayoutParams rawLp = folderName.getLayoutParams();
        if (!(rawLp instanceof ViewGroup.MarginLayoutParams)) return;
        int base = ((ViewGroup.MarginLayoutParams) rawLp).topMargin;
        synchronized (folderStates) {
            folderStates.put(folderIcon, new FolderState(folderName, base));
        }
        applyFolderMargin(folderIcon, folderName, base);
    }

    /**
     * The target is base + extra; for example, a 6px base with an 11px extra gives 17px. Clipping
     * is turned off only when the extra is positive and is not turned back on here. Layout params
     * are reassigned only when the margin changes.
     */
    private void applyFolderMargin(View folderIcon, View folderName, int baseTopMargin) {
        ViewGroup.LayoutParams rawLp = folderName.getLayoutParams();
        if (!(rawLp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rawLp;
        int extra = extraPx(folderIcon.getContext());
        int target = baseTopMargin + extra;
        // Let the shifted title draw outside the folder icon's bounds.
        if (extra > 0 && folderIcon instanceof ViewGroup) {
            ((ViewGroup) folderIcon).setClipChildren(false);
        }
        if (lp.topMargin != target) {
            lp.topMargin = target;
            folderName.setLayoutParams(lp);
            folderIcon.requestLayout();
        }
    }

    /**
     * Returns null when the field is not a View or cannot be read, and captureAndApplyFolder
     * treats null as nothing to do.
     */
    private View folderNameView(View folderIcon) {
        try {
            Object value = folderNameField.get(folderIcon);
            return value instanceof View ? (View) value : null;
        } catch (IllegalAccessException error) {
            log.accept("Cannot read folder icon title view", error);
            return null;
        }
    }

    /**
     * An icon is excluded when it uses a horizontal layout, has a display mode outside the listed
     * set, sits directly inside a folder icon, or is flagged as a folder title or big folder
     * preview. Any field-access failure also counts as not eligible.
     */
    private boolean isEligibleIcon(TextView view) {
        try {
            if (layoutHorizontalField.getBoolean(view)) return false;
            int display = displayField.getInt(view);
            // Only these display modes get the extra gap.
            if (display != 0
                    && display != 1
                    && display != 2
                    && display != 8
                    && display != 9) {
                return false;
            }
            ViewParent parent = view.getParent();
            if (parent != null && folderIconClass.isInstance(parent)) return false;
            if (flymeBubbleTextViewClass != null
                    && flymeBubbleTextViewClass.isInstance(view)) {
                if (isFolderNameField != null && isFolderNameField.getBoolean(view)) {
                    return false;
                }
                if (isBigFolderPreviewIconField != null
                        && isBigFolderPreviewIconField.getBoolean(view)) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /**
     * Returns 0 when the feature is disabled, the context is null, or the normalized dp is not
     * positive. Otherwise dp is scaled by screen density and rounded; for example, 4dp at density
     * 2.75 gives 11px.
     */
    private int extraPx(Context context) {
        if (!enabled.getAsBoolean() || context == null) return 0;
        int dp = ModuleSettings.launcherIconLabelGapDp(gapDp.getAsInt());
        if (dp <= 0) return 0;
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Finds only fields declared on that exact class, not inherited ones, and makes them
     * accessible.
     */
    private static Field declaredField(Class<?> type, String name)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field optionalField(Class<?> type, String name) {
        try {
            return declaredField(type, name);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Class<?> optionalClass(ClassLoader loader, String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Matches only methods declared on that class with exactly these parameter types.
     */
    private static boolean hasDeclaredMethod(Class<?> type, String name,
            Class<?>... parameterTypes) {
        try {
            type.getDeclaredMethod(name, parameterTypes);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * The break after a match hands each method to the callback at most once, even if a name
     * appears twice.
     */
    private static void deoptimizeNamed(Consumer<Method> deoptimize, Class<?> type,
            String... names) {
        for (Method method : type.getDeclaredMethods()) {
            for (String name : names) {
                if (method.getName().equals(name)) {
                    deoptimize.accept(method);
                    break;
                }
            }
        }
    }

    /**
     * Holds the title weakly so the map value does not keep it alive after its folder icon's key
     * is gone.
     */
    private static final class FolderState {
        final WeakReference<View> folderName;
        final int baseTopMargin;

        FolderState(View folderName, int baseTopMargin) {
            this.folderName = new WeakReference<>(folderName);
            this.baseTopMargin = baseTopMargin;
        }
    }
}
