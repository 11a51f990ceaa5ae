/*
 * Adds a hidden-apps folder to the host launcher by building the launcher's own Folder, FolderInfo
 * and WorkspaceItemInfo objects through reflection. Each open or refresh hops to the icon cache
 * worker thread. There it checks whether legacy data still needs migrating, reads the hidden
 * package list from either the privacy space store or the module settings provider, and builds
 * item infos with titles and icons. It then posts to the main thread to inflate, bind, lay out and
 * animate the folder into the drag layer. Per-launcher and per-folder state sits in weak maps
 * keyed by the launcher Context or the folder View, so entries vanish with their owners. The
 * package-private handle* methods and persistOrder take the folder's close, content, drop and
 * drag-exit events and apply them to the synthetic FolderInfo and the persisted order.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

/**
 * Every reflective handle is resolved once in the constructor, so a launcher that lacks one of
 * these classes fails at construction and not halfway through opening a folder.
 */
final class LauncherHiddenAppsFolder {
    /**
     * Sentinel written as the FolderInfo id and as every item's container field;
     * isHiddenFolderInfo and isHiddenFolderItem recognise this folder's objects only by comparing
     * against it.
     */
    static final int HIDDEN_FOLDER_ID = -9001;
    /**
     * Request code for the privacy credential confirmation; handleAuthActivityResult consumes only
     * results that carry it.
     */
    static final int REQUEST_CODE_MIGRATE_AUTH = 17997;
    /**
     * Used as the folder title, as the text lockTitle forces onto the label, and as the migration
     * dialog title.
     */
    static final String TITLE = "隐藏应用";

    /**
     * Set to TRUE around every launchable-app and hidden-package lookup this class makes. Each
     * setter saves the previous value and restores it, or removes it when it was null, so nested
     * calls such as loadHiddenItemsOnWorker into queryAllLaunchableByPackage leave the outer TRUE
     * in place.
     */
    static final ThreadLocal<Boolean> BYPASS_HIDDEN_FILTER = new ThreadLocal<>();

    private final ClassLoader loader;
    private final BiConsumer<String, Throwable> log;
    /**
     * Work that runs on the icon cache worker posts all view changes back through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Launcher classes and the NORMAL state object loaded through the given class loader; used for
     * isInstance checks, method lookup and reflective construction.
     */
    private final Class<?> mzLauncherClass;
    private final Class<?> folderClass;
    private final Class<?> folderInfoClass;
    private final Class<?> workspaceItemInfoClass;
    private final Class<?> itemInfoClass;
    private final Class<?> itemInfoWithIconClass;
    private final Class<?> bubbleTextViewClass;
    private final Class<?> dropTargetClass;
    private final Class<?> dragListenerClass;
    private final Class<?> abstractFloatingViewClass;
    private final Class<?> dragLayerLpClass;
    private final Class<?> baseStateClass;
    private final Object normalState;

    /**
     * Icon cache lookup arguments and static helpers, resolved once so the worker loops do not
     * repeat getMethod calls for these.
     */
    private final Class<?> cacheLookupFlagClass;
    private final Object defaultLookupFlag;
    private final Method makeLaunchIntent;
    private final Method getAppStateInstance;
    private final Method getTargetComponent;
    private final Method closeAllOpenViews;
    private final Method getMainColor;

    /**
     * Public ItemInfo fields read and written directly; the container and rank values are what
     * mark an item as belonging to this folder.
     */
    private final Field itemContainerField;
    private final Field itemIdField;
    private final Field itemRankField;

    /**
     * Every folder view this instance inflated. Weak keys let a closed folder be collected, and
     * isHiddenFolder is a plain membership test on this set.
     */
    private final Set<View> folders = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Launchers with an open in flight between the worker hop and the main-thread post; add()
     * returning false drops repeated open calls until the post removes the entry.
     */
    private final Set<Context> openingLaunchers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Launchers currently showing the migration dialog; the dismiss listener removes the entry, so
     * only one dialog stacks per launcher.
     */
    private final Set<Context> migrationPromptLaunchers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Launchers waiting for the credential confirmation result; handleAuthActivityResult consumes
     * the entry, so one result is handled at most once.
     */
    private final Set<Context> pendingAuthLaunchers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Most recently created folder per launcher. activeFolder trusts an entry only while the
     * folder still has a parent.
     */
    private final Map<Context, ViewGroup> activeByLauncher = new WeakHashMap<>();
    /**
     * Records whether each folder was last bound from the privacy space store or from the legacy
     * list; written on creation and on every bind.
     */
    private final Map<View, Boolean> privacyModeByFolder = new WeakHashMap<>();
    /**
     * The open or close animator currently running per folder, kept so a later open or close can
     * cancel it first.
     */
    private final Map<View, android.animation.Animator> runningAnimators = new WeakHashMap<>();
    /**
     * Extra views added into each folder by createFolder, looked up again when items are rebound.
     */
    private final Map<View, TextView> emptyViews = new WeakHashMap<>();
    private final Map<View, AddButtonView> addButtons = new WeakHashMap<>();

    /**
     * Throws ReflectiveOperationException as soon as any class, field or method is missing;
     * nothing is partly initialised in that case because every field is final.
     */
    LauncherHiddenAppsFolder(ClassLoader loader, BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.loader = loader;
        this.log = log;
        mzLauncherClass = loader.loadClass("com.meizu.flyme.launcher.MzLauncher");
        folderClass = loader.loadClass("com.android.launcher3.folder.Folder");
        folderInfoClass = loader.loadClass("com.android.launcher3.model.data.FolderInfo");
        workspaceItemInfoClass = loader.loadClass("com.android.launcher3.model.data.WorkspaceItemInfo");
        itemInfoClass = loader.loadClass("com.android.launcher3.model.data.ItemInfo");
        itemInfoWithIconClass = loader.loadClass("com.android.launcher3.model.data.ItemInfoWithIcon");
        bubbleTextViewClass = loader.loadClass("com.android.launcher3.BubbleTextView");
        dropTargetClass = loader.loadClass("com.android.launcher3.DropTarget");
        dragListenerClass = loader.loadClass("com.android.launcher3.dragndrop.DragController$DragListener");
        abstractFloatingViewClass = loader.loadClass("com.android.launcher3.AbstractFloatingView");
        dragLayerLpClass = loader.loadClass("com.android.launcher3.views.BaseDragLayer$LayoutParams");
        baseStateClass = loader.loadClass("com.android.launcher3.statemanager.BaseState");
        // NORMAL is read from the static field once and later passed to isInState and goToState.
        normalState = loader.loadClass("com.android.launcher3.LauncherState").getField("NORMAL").get(null);

        cacheLookupFlagClass = loader.loadClass("com.android.launcher3.icons.cache.CacheLookupFlag");
        // Passed as the lookup flag to every getTitleAndIcon call in this class.
        defaultLookupFlag = cacheLookupFlagClass.getField("DEFAULT_LOOKUP_FLAG").get(null);
        makeLaunchIntent = loader.loadClass("com.android.launcher3.model.data.AppInfo")
                .getMethod("makeLaunchIntent", LauncherActivityInfo.class);
        getAppStateInstance = loader.loadClass("com.android.launcher3.LauncherAppState")
                .getMethod("getInstance", Context.class);
        getTargetComponent = itemInfoClass.getMethod("getTargetComponent");
        closeAllOpenViews = abstractFloatingViewClass.getMethod("closeAllOpenViews",
                loader.loadClass("com.android.launcher3.views.ActivityContext"), boolean.class);
        getMainColor = loader.loadClass("com.meizu.flyme.launcher.utils.MzCommonUtils").getMethod("getMainColor");
        itemContainerField = itemInfoClass.getField("container");
        itemIdField = itemInfoClass.getField("id");
        itemRankField = itemInfoClass.getField("rank");
    }

    /**
     * True only for views this instance inflated and still weakly holds; any other object,
     * including null, gives false.
     */
    boolean isHiddenFolder(Object view) {
        return view instanceof View && folders.contains((View) view);
    }

    /**
     * Identifies the synthetic FolderInfo by its sentinel id. Non-FolderInfo input, null and
     * reflection failures all give false.
     */
    boolean isHiddenFolderInfo(Object info) {
        if (info == null || !folderInfoClass.isInstance(info)) {
            return false;
        }
        try {
            return itemIdField.getInt(info) == HIDDEN_FOLDER_ID;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Identifies items by their container field, so an item that handleAddFolderContent or
     * handleDropCompleteForIcon moved in also counts, because both rewrite container to the
     * sentinel.
     */
    boolean isHiddenFolderItem(Object item) {
        if (item == null || !itemInfoClass.isInstance(item)) {
            return false;
        }
        try {
            return itemContainerField.getInt(item) == HIDDEN_FOLDER_ID;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Prefers the folder passed in when it is one of ours and still attached; a detached or
     * foreign folder falls back to the launcher's active folder. Gives null when neither applies
     * or the launcher is not a Context.
     */
    ViewGroup resolveAttachedHiddenFolder(Object openFolder, Object launcher) {
        if (openFolder instanceof ViewGroup && isHiddenFolder(openFolder) && ((ViewGroup) openFolder).getParent() != null) {
            return (ViewGroup) openFolder;
        }
        if (launcher instanceof Context) {
            return activeFolder((Context) launcher);
        }
        return null;
    }

    /**
     * Gives null once finishClose has detached the folder, even if the map entry is still present,
     * so a stale entry is never returned.
     */
    ViewGroup activeFolder(Context launcher) {
        ViewGroup folder = activeByLauncher.get(launcher);
        return folder != null && folder.getParent() != null ? folder : null;
    }

    /**
     * Invokes the folder's own close(boolean) reflectively; a missing folder is a no-op and errors
     * are logged, not thrown.
     */
    void closeIfOpen(Context launcher, boolean animate) {
        ViewGroup folder = activeFolder(launcher);
        if (folder == null) {
            return;
        }
        try {
            folderClass.getMethod("close", boolean.class).invoke(folder, animate);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot close hidden apps folder", error);
        }
    }

    /**
     * Privacy space is treated as the store exactly when no legacy migration is pending; this
     * makes a synchronous provider call every time it is asked.
     */
    boolean isUsingPrivacySpace(Context launcher) {
        return !hasPendingLegacyMigration(launcher);
    }

    /**
     * Plain open never migrates; only a successful credential confirmation passes true.
     */
    void open(Context launcher) {
        open(launcher, false);
    }

    /**
     * 存在未迁移的旧数据时先弹出迁移提示；否则隐私模式未开启则跳转隐私空间设置，已开启则直接打开隐藏应用。
     */
    void openFromSpread(Context launcher) {
        // Contexts that are not the host launcher activity are ignored.
        if (!mzLauncherClass.isInstance(launcher)) {
            return;
        }
        if (launcher instanceof Activity
                && (((Activity) launcher).isFinishing() || ((Activity) launcher).isDestroyed())) {
            return;
        }
        // An attached folder is reloaded in place and not opened a second time.
        ViewGroup existing = activeFolder(launcher);
        if (existing != null) {
            refreshFolder(launcher, existing);
            return;
        }
        // Returns early while a migration dialog is showing or an open is in flight, so repeated
        // gestures do not stack dialogs or folders.
        if (migrationPromptLaunchers.contains(launcher) || openingLaunchers.contains(launcher)) {
            return;
        }
        try {
            Object iconCache = getIconCache(launcher);
            // The migration check is a provider call, so it runs on the icon cache worker; the
            // decision is then made back on the main thread.
            runOnIconCacheWorker(iconCache, () -> {
                boolean needMigration = hasPendingLegacyMigration(launcher);
                main.post(() -> {
                    // The activity may have finished while the worker ran, so it is checked again
                    // before any UI is shown.
                    if (launcher instanceof Activity
                            && (((Activity) launcher).isFinishing() || ((Activity) launcher).isDestroyed())) {
                        return;
                    }
                    // Pending legacy data shows the migration prompt first; otherwise a disabled
                    // privacy mode sends the user to settings, and only an enabled one opens the
                    // folder.
                    if (needMigration) {
                        showSpreadMigrationDialog(launcher);
                    } else if (!PrivacySpaceStore.isPrivacyModeOn(launcher)) {
                        PrivacySpaceStore.openPrivacySpaceSettings(launcher);
                    } else {
                        open(launcher, false);
                    }
                });
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            // When the icon cache cannot be reached, the check is skipped and open is tried
            // directly; open reports its own failures.
            log.accept("Cannot check hidden apps migration from spread", error);
            open(launcher, false);
        }
    }

    /** @return true 表示已消费该 Activity 结果 */
    boolean handleAuthActivityResult(Activity launcher, int requestCode, int resultCode) {
        // Removing from pendingAuthLaunchers doubles as the ownership check: a result for another
        // request code, or a second delivery for the same launcher, gives false and is left for
        // other handlers.
        if (requestCode != REQUEST_CODE_MIGRATE_AUTH || !pendingAuthLaunchers.remove(launcher)) {
            return false;
        }
        // Confirmation succeeded, so open runs with migration allowed; the migration itself
        // happens on the worker inside open.
        if (resultCode == Activity.RESULT_OK) {
            open(launcher, true);
        } else {
            Toast.makeText(launcher, "验证未通过，未执行迁移", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void showSpreadMigrationDialog(Context launcher) {
        // add() gives false when this launcher already has the prompt up, so a second call shows
        // nothing.
        if (!migrationPromptLaunchers.add(launcher)) {
            return;
        }
        // Night mode is read from the uiMode bits and only selects the two button text colours
        // below.
        boolean dark = (launcher.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int secondary = dark ? 0xCCFFFFFF : 0xCC000000;
        int primary = dark ? 0xFF1564ED : 0xFF206CFF;
        // The negative button opens the folder on the legacy list without migrating; the positive
        // button starts credential confirmation.
        AlertDialog dialog = new AlertDialog.Builder(launcher)
                .setTitle(TITLE)
                .setMessage("1.6 版本起，隐藏应用已与系统隐私空间合并，从模块或从桌面双指张开进入隐私空间无需输入密码或校验指纹。"
                        + "点击“确定”将会将旧版隐藏应用数据迁移到系统隐私空间。")
                .setNegativeButton("暂不迁移", (d, which) -> open(launcher, false))
                .setPositiveButton("确定", (d, which) -> startMigrationAfterAuth(launcher))
                .create();
        // Dismiss fires for both buttons and for back or outside taps, so the guard is always
        // cleared.
        dialog.setOnDismissListener(d -> migrationPromptLaunchers.remove(launcher));
        // Dialog buttons exist only after show, so the colours and typeface are applied in the
        // show listener.
        dialog.setOnShowListener(d -> {
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setTextColor(secondary);
                negative.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTextColor(primary);
                positive.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        });
        dialog.show();
    }

    /**
     * Migration needs privacy mode on and a confirmation intent; if either is missing the user is
     * sent to privacy space settings instead.
     */
    private void startMigrationAfterAuth(Context launcher) {
        if (!PrivacySpaceStore.isPrivacyModeOn(launcher)) {
            PrivacySpaceStore.openPrivacySpaceSettings(launcher);
            return;
        }
        Intent confirm = PrivacySpaceStore.createConfirmAuthIntent(launcher);
        if (confirm == null) {
            PrivacySpaceStore.openPrivacySpaceSettings(launcher);
            return;
        }
        // startActivityForResult needs an Activity, so any other context only gets a toast and
        // nothing is migrated.
        if (!(launcher instanceof Activity)) {
            Toast.makeText(launcher, "无法启动隐私密码验证，未执行迁移", Toast.LENGTH_SHORT).show();
            return;
        }
        Activity activity = (Activity) launcher;
        try {
            // The launcher is registered before the launch so the result can be matched, and
            // removed again if the launch throws, so a later unrelated result is not consumed.
            pendingAuthLaunchers.add(activity);
            activity.startActivityForResult(confirm, REQUEST_CODE_MIGRATE_AUTH);
        } catch (RuntimeException error) {
            pendingAuthLaunchers.remove(activity);
            log.accept("Cannot launch privacy credential confirmation from launcher", error);
            Toast.makeText(launcher, "无法启动隐私密码验证，未执行迁移", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Core open path. With allowMigration false an attached folder is just refreshed; with true it
     * goes on to migrate and then rebinds whichever folder is attached. The openingLaunchers entry
     * is cleared in every posted outcome and in the outer catch.
     */
    void open(Context launcher, boolean allowMigration) {
        if (!mzLauncherClass.isInstance(launcher)) {
            return;
        }
        if (launcher instanceof Activity) {
            Activity activity = (Activity) launcher;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        try {
            ViewGroup existing = activeFolder(launcher);
            if (existing != null && !allowMigration) {
                refreshFolder(launcher, existing);
                return;
            }
            // Second guard against an open already in flight for this launcher; the entry lives
            // until one of the main-thread posts below removes it.
            if (!openingLaunchers.add(launcher)) {
                return;
            }
            // Resolving the icon cache may throw; that is handled by the outer catch, which also
            // clears the guard.
            Object iconCache = getIconCache(launcher);
            runOnIconCacheWorker(iconCache, () -> {
                try {
                    // Example: allowMigration false with legacy data pending skips the
                    // privacy-mode check and loads the legacy list; allowMigration false with
                    // nothing pending requires privacy mode, as does allowMigration true.
                    boolean hadLegacyPending = hasPendingLegacyMigration(launcher);
                    // 旧数据未迁移且本次不迁移时沿用旧列表，否则要求系统隐私模式已开启
                    if ((allowMigration || !hadLegacyPending) && !PrivacySpaceStore.isPrivacyModeOn(launcher)) {
                        main.post(() -> {
                            openingLaunchers.remove(launcher);
                            if (launcher instanceof Activity
                                    && ((Activity) launcher).isFinishing()) {
                                return;
                            }
                            if (launcher instanceof Activity
                                    && ((Activity) launcher).isDestroyed()) {
                                return;
                            }
                            PrivacySpaceStore.openPrivacySpaceSettings(launcher);
                        });
                        return;
                    }
                    // Migration runs only when allowed. Its provider failures throw out to the
                    // catch below, which reports them as a migration failure.
                    boolean replacedLegacy = allowMigration && migrateLegacyHiddenAppsIfNeeded(launcher);
                    // Queried again after migrating: a successful migration leaves nothing
                    // pending, so items load from the privacy space store.
                    boolean privacySpace = !hasPendingLegacyMigration(launcher);
                    // Items, titles and icons are built here on the worker; the main thread only
                    // binds views.
                    List<Object> prepared = loadHiddenItemsOnWorker(launcher, iconCache, privacySpace);
                    main.post(() -> {
                        openingLaunchers.remove(launcher);
                        if (launcher instanceof Activity) {
                            Activity activity = (Activity) launcher;
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                        }
                        // The toast is shown only when data was actually merged, not merely when
                        // migration was allowed.
                        if (replacedLegacy) {
                            Toast.makeText(launcher, "已迁移到系统隐私空间", Toast.LENGTH_SHORT).show();
                        }
                        try {
                            // A folder that is already attached, for example on the migration
                            // path, is rebound in place and not recreated.
                            ViewGroup already = activeFolder(launcher);
                            if (already != null) {
                                bindPreparedItems(launcher, already, prepared, privacySpace);
                                layoutFolder(launcher, already, prepared.isEmpty());
                                already.requestLayout();
                                already.invalidate();
                                return;
                            }
                            // If the launcher is not in NORMAL, it is moved there without
                            // animation before the folder is added.
                            boolean inNormal = (boolean) launcher.getClass()
                                    .getMethod("isInState", baseStateClass)
                                    .invoke(launcher, normalState);
                            if (!inNormal) {
                                Object stateManager = launcher.getClass().getMethod("getStateManager").invoke(launcher);
                                stateManager.getClass().getMethod("goToState", baseStateClass, boolean.class)
                                        .invoke(stateManager, normalState, false);
                            }
                            // Closes any other floating views without animation so this folder
                            // opens alone.
                            closeAllOpenViews.invoke(null, launcher, false);
                            ViewGroup folder = createFolder(launcher, privacySpace);
                            // Registered before showFolder so that finishClose can match this
                            // launcher's entry; activeFolder still gives null until the folder is
                            // attached.
                            activeByLauncher.put(launcher, folder);
                            bindPreparedItems(launcher, folder, prepared, privacySpace);
                            showFolder(launcher, folder);
                        } catch (ReflectiveOperationException | RuntimeException error) {
                            log.accept("Cannot open launcher hidden apps folder", error);
                            Toast.makeText(launcher, "无法打开隐藏应用界面", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot load hidden apps on IconCache worker", error);
                    main.post(() -> {
                        openingLaunchers.remove(launcher);
                        Toast.makeText(launcher,
                                allowMigration ? "迁移失败：" + error.getMessage() : "无法打开隐藏应用界面",
                                Toast.LENGTH_LONG).show();
                    });
                }
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Synchronous failure before the worker hop; the guard is cleared here because no post
            // will run.
            openingLaunchers.remove(launcher);
            log.accept("Cannot open launcher hidden apps folder", error);
            Toast.makeText(launcher, "无法打开隐藏应用界面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no attached folder exists for this launcher.
     */
    void refreshActive(Context launcher) {
        ViewGroup folder = activeFolder(launcher);
        if (folder != null) {
            refreshFolder(launcher, folder);
        }
    }

    /**
     * Tears the folder down: it stops animations and drag alarms, cancels a drag that started in
     * this folder or carries one of its items, and clears the launcher's opened-folder state. It
     * then finishes at once or after a 180 ms fade and scale-down. Any reflection failure falls
     * back to detaching the view.
     */
    void handleClose(ViewGroup folder, boolean animate) {
        try {
            cancelAnimator(folder);
            cancelDragAlarms(folder);
            Object dragController = field(folder, "mDragController");
            if (dragController != null) {
                try {
                    if (Boolean.TRUE.equals(call(dragController, "isDragging"))) {
                        Object dragObject = call(dragController, "getDragObject");
                        Object dragSource = dragObject != null ? field(dragObject, "dragSource") : null;
                        Object dragInfo = dragObject != null ? field(dragObject, "dragInfo") : null;
                        // Only drags tied to this folder are cancelled; a drag of some other
                        // launcher item keeps going.
                        if (dragSource == folder || isHiddenFolderItem(dragInfo)) {
                            call(dragController, "cancelDrag");
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) { }
            }
            // Values are read before any state changes, because finishClose needs the launcher
            // even after the folder is detached.
            Context launcher = (Context) field(folder, "mLauncher");
            Object activityContext = field(folder, "mActivityContext");
            Object helper = call(folder, "getFolderHelper");
            Object launcherDelegate = field(folder, "mLauncherDelegate");

            // mIsOpen and the launcher's opened-folder state are cleared before the animation, so
            // the launcher does not treat the fading folder as open.
            setField(folder, "mIsOpen", false);
            if (activityContext != null) {
                // The null is wrapped in an Object array because a bare null varargs argument
                // would be taken as the whole argument array.
                call(activityContext, "setFolderOpened", new Class<?>[]{boolean.class}, false);
                call(activityContext, "setOpenedFolder", new Class<?>[]{folderClass}, new Object[]{null});
            }
            if (helper != null) {
                try {
                    call(helper, "setBackgroundBlurEnable", new Class<?>[]{boolean.class}, false);
                } catch (ReflectiveOperationException ignored) { }
            }
            if (launcherDelegate != null) {
                try {
                    call(launcherDelegate, "animateCloseFolder", new Class<?>[]{List.class}, Collections.emptyList());
                } catch (ReflectiveOperationException ignored) { }
            }

            Runnable finish = () -> finishClose(folder, launcher);
            // A non-animated close or an already detached folder finishes synchronously.
            if (!animate || folder.getParent() == null) {
                finish.run();
                return;
            }
            // mState is 1 for the length of the close animation; finishClose writes 0.
            setField(folder, "mState", 1);
            // The primary layout is animated back to full alpha and scale in parallel, reversing
            // what showFolder did.
            View primary = getPrimaryElementLayout(launcher);
            List<android.animation.Animator> animations = new ArrayList<>();
            animations.add(android.animation.ObjectAnimator.ofFloat(
                    folder, View.ALPHA, folder.getAlpha(), 0f));
            animations.add(android.animation.ObjectAnimator.ofFloat(
                    folder, View.SCALE_X, folder.getScaleX(), 0.92f));
            animations.add(android.animation.ObjectAnimator.ofFloat(
                    folder, View.SCALE_Y, folder.getScaleY(), 0.92f));
            if (primary != null) {
                primary.setVisibility(View.VISIBLE);
                animations.add(android.animation.ObjectAnimator.ofFloat(
                        primary, View.ALPHA, primary.getAlpha(), 1f));
                animations.add(android.animation.ObjectAnimator.ofFloat(
                        primary, View.SCALE_X, primary.getScaleX(), 1f));
                animations.add(android.animation.ObjectAnimator.ofFloat(
                        primary, View.SCALE_Y, primary.getScaleY(), 1f));
            }
            android.animation.AnimatorSet animator = new android.animation.AnimatorSet();
            animator.playTogether(animations);
            animator.setDuration(180);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                // Cancelling an AnimatorSet triggers both onAnimationCancel and onAnimationEnd, so
                // this flag keeps finishClose from running twice.
                private boolean completed;

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    done();
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {
                    done();
                }

                private void done() {
                    if (completed) {
                        return;
                    }
                    completed = true;
                    // A newer animator may already be registered for this folder, so the entry is
                    // removed only if it is still this one.
                    if (runningAnimators.get(folder) == animator) {
                        runningAnimators.remove(folder);
                    }
                    finish.run();
                }
            });
            // Registered so that cancelAnimator can stop it; a cancel still reaches done() and
            // finishes the close.
            runningAnimators.put(folder, animator);
            animator.start();
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot close hidden apps folder cleanly", error);
            // Fallback when any step above fails: the view is just detached so it cannot stay on
            // screen.
            if (folder.getParent() instanceof ViewGroup) {
                ((ViewGroup) folder.getParent()).removeView(folder);
            }
        }
    }

    /**
     * Final close step: it unregisters drag hooks, detaches and resets the view, and unbinds the
     * content back to page 0. It clears the launcher's mapping only when it still points at this
     * folder, then restores the primary layout and the back gesture. Each launcher-side call is
     * tried separately so one missing method does not skip the rest.
     */
    private void finishClose(ViewGroup folder, Context launcher) {
        try {
            cancelDragAlarms(folder);
            Object dragController = field(folder, "mDragController");
            if (dragController != null) {
                try {
                    call(dragController, "removeDropTarget", new Class<?>[]{dropTargetClass}, folder);
                } catch (ReflectiveOperationException ignored) { }
                try {
                    call(dragController, "removeDragListener", new Class<?>[]{dragListenerClass}, folder);
                } catch (ReflectiveOperationException ignored) { }
            }
            try {
                callDeclared(folder, "removeDragScroller", new Class<?>[0]);
            } catch (ReflectiveOperationException ignored) { }
            // After detaching, activeFolder gives null for this folder even if another path left a
            // map entry.
            if (folder.getParent() instanceof ViewGroup) {
                ((ViewGroup) folder.getParent()).removeView(folder);
            }
            // Transforms from an interrupted animation are undone so the view is left at neutral
            // alpha and scale.
            folder.setAlpha(1f);
            folder.setScaleX(1f);
            folder.setScaleY(1f);
            folder.clearFocus();
            Object content = call(folder, "getContent");
            if (content != null) {
                try {
                    call(content, "unbindItems");
                } catch (ReflectiveOperationException ignored) { }
                try {
                    call(content, "setCurrentPage", new Class<?>[]{int.class}, 0);
                } catch (ReflectiveOperationException ignored) { }
            }
            setField(folder, "mState", 0);
            if (launcher != null) {
                // A newer folder may already be active for this launcher; it must not be
                // unregistered.
                if (activeByLauncher.get(launcher) == folder) {
                    activeByLauncher.remove(launcher);
                }
                restorePrimaryLayout(launcher);
                // Passes false, so only updateDisallowBack runs and the launcher recomputes the
                // back gesture itself.
                updateLauncherBackGesture(launcher, false);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot finalize hidden apps folder close", error);
        }
    }

    /**
     * Gives null for a null launcher or when the method is missing or fails; callers skip the
     * primary-layout animation in that case.
     */
    private View getPrimaryElementLayout(Context launcher) {
        if (launcher == null) {
            return null;
        }
        try {
            return (View) launcher.getClass().getMethod("getPrimaryElementLayout").invoke(launcher);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Undoes showFolder's fade-out: running property animations are cancelled before alpha, scale
     * and visibility are reset.
     */
    private void restorePrimaryLayout(Context launcher) {
        View primary = getPrimaryElementLayout(launcher);
        if (primary != null) {
            primary.animate().cancel();
            primary.setScaleX(1f);
            primary.setScaleY(1f);
            primary.setAlpha(1f);
            primary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * updateDisallowBack always runs. When allowBack is true, setDisallowBackGesture(false) is
     * also sent to the root view so back closes the folder while it is shown.
     */
    private void updateLauncherBackGesture(Context launcher, boolean allowBack) {
        if (launcher == null) {
            return;
        }
        try {
            callDeclared(launcher, "updateDisallowBack", new Class<?>[0]);
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        if (allowBack) {
            try {
                Object rootView = launcher.getClass().getMethod("getRootView").invoke(launcher);
                if (rootView != null) {
                    call(rootView, "setDisallowBackGesture", new Class<?>[]{boolean.class}, false);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
    }

    /**
     * Inflates the launcher's own folder layout by resource name, registers the view and connects
     * the drag controller. It hides the folder background, locks the title and puts the title in a
     * FrameLayout with the add button at its end. It also adds a hidden empty-state text to the
     * content layout.
     */
    private ViewGroup createFolder(Context launcher, boolean privacySpace) throws ReflectiveOperationException {
        int layoutId = launcher.getResources().getIdentifier("user_folder_icon_normalized",
                "layout", launcher.getPackageName());
        // getIdentifier gives 0 when the resource does not exist, which would otherwise fail
        // inside inflate.
        if (layoutId == 0) {
            throw new IllegalStateException("Missing user_folder_icon_normalized layout");
        }
        ViewGroup folder = (ViewGroup) LayoutInflater.from(launcher)
                .cloneInContext(launcher)
                .inflate(layoutId, null);
        folders.add(folder);
        privacyModeByFolder.put(folder, privacySpace);
        try {
            Object dragController = launcher.getClass().getMethod("getDragController").invoke(launcher);
            if (dragController != null) {
                call(folder, "setDragController",
                        new Class<?>[]{loader.loadClass("com.android.launcher3.dragndrop.DragController")},
                        dragController);
            }
        } catch (ReflectiveOperationException ignored) { }
        // Alpha 0 hides the folder's own background drawable without removing it.
        Drawable background = folder.getBackground();
        if (background != null) {
            background.setAlpha(0);
        }
        TextView label = (TextView) field(folder, "mFolderName");
        View footer = (View) field(folder, "mFooter");
        int mainColor = readMainColor();
        lockTitle(label, mainColor, privacySpace);
        // The add button is added only when the label sits directly in a ViewGroup footer;
        // otherwise no add button is stored for this folder, and bindPreparedItems allows for
        // that.
        if (footer instanceof ViewGroup && label.getParent() == footer) {
            ViewGroup footerGroup = (ViewGroup) footer;
            int labelIndex = footerGroup.indexOfChild(label);
            // The original height is kept so the title keeps its vertical size inside the new
            // container.
            ViewGroup.LayoutParams origLp = label.getLayoutParams();
            footerGroup.removeView(label);
            FrameLayout container = new FrameLayout(launcher);
            container.setClipChildren(false);
            container.setClipToPadding(false);
            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    origLp != null ? origLp.height : FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            container.addView(label, titleLp);
            AddButtonView addButton = new AddButtonView(launcher, label);
            addButton.setMainColor(mainColor);
            addButton.setContentDescription("添加隐藏应用");
            addButton.setOnClickListener(v -> showAddDialog(launcher, folder));
            FrameLayout.LayoutParams addLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL);
            container.addView(addButton, addLp);
            addButtons.put(folder, addButton);
            // Inserted at the label's old index so the footer's child order is unchanged.
            footerGroup.addView(container, labelIndex, new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // measure(0, 0) passes UNSPECIFIED specs, so the footer reports its natural height;
            // setFooterHeight stores it for layoutFolder to read back.
            footer.measure(0, 0);
            call(folder, "setFooterHeight", new Class<?>[]{int.class}, footer.getMeasuredHeight());
        }
        // The content container is found by id name; without it no empty-state text exists and
        // bindPreparedItems skips that step.
        int contentLayoutId = launcher.getResources().getIdentifier("folder_content_layout",
                "id", launcher.getPackageName());
        View contentLayout = contentLayoutId != 0 ? folder.findViewById(contentLayoutId) : null;
        if (contentLayout instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) contentLayout;
            TextView empty = new TextView(launcher);
            empty.setText("暂无隐藏应用");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            empty.setTextColor(withAlpha(mainColor, 0.6f));
            empty.setGravity(Gravity.CENTER);
            // Stays gone until bindPreparedItems binds an empty list.
            empty.setVisibility(View.GONE);
            empty.setClickable(false);
            empty.setFocusable(false);
            RelativeLayout.LayoutParams emptyLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(empty, emptyLp);
            emptyViews.put(folder, empty);
        }
        return folder;
    }

    /**
     * Turns the editable folder name into a fixed label. The text is forced, focus, click and
     * cursor are removed, and the key listener is set to null so no input reaches it. The back-key
     * listener is cleared reflectively and skipped if that class is absent. The privacySpace
     * argument does not change anything here.
     */
    private void lockTitle(TextView label, int mainColor, boolean privacySpace) {
        label.setText(TITLE);
        label.setHint(null);
        label.setTextColor(mainColor);
        label.setFocusable(false);
        label.setFocusableInTouchMode(false);
        label.setClickable(false);
        label.setLongClickable(false);
        label.setCursorVisible(false);
        label.setKeyListener(null);
        label.setOnFocusChangeListener(null);
        label.setOnEditorActionListener(null);
        try {
            call(label, "setOnBackKeyListener",
                    new Class<?>[]{loader.loadClass("com.android.launcher3.ExtendedEditText$OnBackKeyListener")},
                    new Object[]{null});
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Same worker-then-main path as open, but without the opening guard or state changes. Results
     * are dropped if the folder was detached before the post runs, and errors are only logged.
     */
    private void refreshFolder(Context launcher, ViewGroup folder) {
        try {
            Object iconCache = getIconCache(launcher);
            runOnIconCacheWorker(iconCache, () -> {
                try {
                    boolean privacySpace = !hasPendingLegacyMigration(launcher);
                    List<Object> prepared = loadHiddenItemsOnWorker(launcher, iconCache, privacySpace);
                    main.post(() -> {
                        if (folder.getParent() == null) {
                            return;
                        }
                        try {
                            bindPreparedItems(launcher, folder, prepared, privacySpace);
                            layoutFolder(launcher, folder, prepared.isEmpty());
                            folder.requestLayout();
                            folder.invalidate();
                        } catch (ReflectiveOperationException | RuntimeException error) {
                            log.accept("Cannot refresh launcher hidden apps folder", error);
                        }
                    });
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot reload hidden apps on IconCache worker", error);
                }
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot refresh launcher hidden apps folder", error);
        }
    }

    /**
     * Goes through LauncherAppState.getInstance(launcher).getIconCache(); throws if either call
     * fails.
     */
    private Object getIconCache(Context launcher) throws ReflectiveOperationException {
        Object appState = getAppStateInstance.invoke(null, launcher);
        return appState.getClass().getMethod("getIconCache").invoke(appState);
    }

    /**
     * Runs the task on the icon cache's workerHandler: inline when already on its looper, posted
     * otherwise. If the field is missing or null, the task runs inline on the caller's thread, so
     * from the main thread the work becomes synchronous.
     */
    private void runOnIconCacheWorker(Object iconCache, Runnable task) {
        try {
            Handler workerHandler = (Handler) field(iconCache, "workerHandler");
            if (workerHandler != null) {
                if (Looper.myLooper() == workerHandler.getLooper()) {
                    task.run();
                } else {
                    workerHandler.post(task);
                }
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        task.run();
    }

    /**
     * Walks the hidden packages in stored order. A package with a launchable activity gets an item
     * from its first activity, with cache title and icon and an icon-pack bitmap when one exists.
     * Other packages fall back to a PackageManager query that includes uninstalled packages.
     * Packages found by neither are skipped without using a rank, so ranks stay dense from 0.
     */
    private List<Object> loadHiddenItemsOnWorker(Context launcher, Object iconCache, boolean privacySpace)
            throws ReflectiveOperationException {
        Boolean previous = BYPASS_HIDDEN_FILTER.get();
        BYPASS_HIDDEN_FILTER.set(Boolean.TRUE);
        try {
            List<String> packages = readHiddenPackages(launcher, privacySpace);
            Map<String, LauncherActivityInfo> launchable = queryAllLaunchableByPackage(launcher);
            Map<String, ResolveInfo> hiddenLaunchable = null;
            Method getTitleAndIcon = iconCache.getClass().getMethod("getTitleAndIcon",
                    itemInfoWithIconClass, LauncherActivityInfo.class, cacheLookupFlagClass);
            Field bitmapField = itemInfoWithIconClass.getField("bitmap");
            List<Object> result = new ArrayList<>();
            int rank = 0;
            for (String pkg : packages) {
                LauncherActivityInfo info = launchable.get(pkg);
                if (info != null) {
                    Object item = workspaceItemInfoClass.getDeclaredConstructor().newInstance();
                    // Ids are derived from rank: rank 0 gives -1000 and rank 3 gives -1003, so ids
                    // within one load are distinct and negative.
                    setField(item, "id", -(rank + 1000));
                    setField(item, "itemType", 0);
                    setField(item, "container", HIDDEN_FOLDER_ID);
                    setField(item, "rank", rank);
                    setField(item, "spanX", 1);
                    setField(item, "spanY", 1);
                    setField(item, "user", info.getUser());
                    // Uses the launcher's own AppInfo.makeLaunchIntent, so the intent matches what
                    // its app icons launch.
                    Intent intent = (Intent) makeLaunchIntent.invoke(null, info);
                    setField(item, "intent", intent);
                    // getTitleAndIcon fills the title and bitmap on the item from the icon cache.
                    getTitleAndIcon.invoke(iconCache, item, info, defaultLookupFlag);
                    // An icon-pack bitmap replaces the cached one only when the pack supplies one.
                    Object iconPackBitmap = resolveIconPackBitmap(launcher, info.getActivityInfo(), info.getUser());
                    if (iconPackBitmap != null) {
                        bitmapField.set(item, iconPackBitmap);
                    }
                    result.add(item);
                    rank++;
                    continue;
                }
                // The fallback query is made lazily and at most once, only if some package has no
                // launchable activity.
                if (hiddenLaunchable == null) {
                    hiddenLaunchable = queryHiddenLaunchableByPackage(launcher);
                }
                ResolveInfo resolveInfo = hiddenLaunchable.get(pkg);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    Object fallbackItem = createItemFromResolveInfo(launcher, resolveInfo, rank, bitmapField);
                    if (fallbackItem != null) {
                        result.add(fallbackItem);
                        rank++;
                    }
                }
            }
            return result;
        } finally {
            // The flag is restored even on exceptions, so the worker thread does not keep TRUE for
            // unrelated work.
            if (previous == null) {
                BYPASS_HIDDEN_FILTER.remove();
            } else {
                BYPASS_HIDDEN_FILTER.set(previous);
            }
        }
    }

    /**
     * Builds an item for an activity found only through the fallback query. The launch intent is
     * built by hand, the user is this process's user, and the title falls back to the package name
     * when the label is empty. Icons go from the pack bitmap, to the pack mask over the loaded
     * drawable, to a launcher-built bitmap; if all fail the item has no bitmap. Any error gives
     * null, and the caller then skips the package without using a rank.
     */
    private Object createItemFromResolveInfo(Context launcher, ResolveInfo resolveInfo, int rank, Field bitmapField) {
        try {
            android.content.pm.ActivityInfo activityInfo = resolveInfo.activityInfo;
            ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(component)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Object item = workspaceItemInfoClass.getDeclaredConstructor().newInstance();
            setField(item, "id", -(rank + 1000));
            setField(item, "itemType", 0);
            setField(item, "container", HIDDEN_FOLDER_ID);
            setField(item, "rank", rank);
            setField(item, "spanX", 1);
            setField(item, "spanY", 1);
            setField(item, "user", android.os.Process.myUserHandle());
            setField(item, "intent", intent);
            PackageManager pm = launcher.getPackageManager();
            CharSequence label = resolveInfo.loadLabel(pm);
            setField(item, "title", label != null && label.length() > 0 ? label : activityInfo.packageName);
            Object iconPackBitmap = resolveIconPackBitmap(launcher, activityInfo, android.os.Process.myUserHandle());
            if (iconPackBitmap == null) {
                Drawable icon = resolveInfo.loadIcon(pm);
                if (icon != null) {
                    iconPackBitmap = resolveIconPackMaskedBitmap(launcher, icon);
                    if (iconPackBitmap == null) {
                        iconPackBitmap = createBitmapInfoFromDrawable(launcher, icon);
                    }
                }
            }
            if (iconPackBitmap != null) {
                bitmapField.set(item, iconPackBitmap);
            }
            return item;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Gives a pack-styled icon for a plain drawable only when an icon pack is active and a current
     * pack exists. The drawable is rendered at launcher icon size, passed through the pack's
     * changeIcon, and wrapped with createBitmapInfoFromBitmap. Any missing step gives null.
     */
    private Object resolveIconPackMaskedBitmap(Context launcher, Drawable icon) {
        try {
            Class<?> packUtilsClz = loader.loadClass("com.meizu.flyme.launcher.iconpack.IconPackUtils");
            Object packUtilsInstance = packUtilsClz.getField("INSTANCE").get(null);
            Object packUtils = packUtilsInstance.getClass()
                    .getMethod("get", Context.class)
                    .invoke(packUtilsInstance, launcher);
            if (packUtils == null) {
                return null;
            }
            boolean useIconPack = (boolean) packUtilsClz.getMethod("useIconPack").invoke(packUtils);
            if (!useIconPack) {
                return null;
            }
            Object manager = packUtilsClz.getMethod("getAppIconPackManager").invoke(packUtils);
            if (manager == null) {
                return null;
            }
            Object pack = manager.getClass().getMethod("getCurrentIconPackData", Context.class)
                    .invoke(manager, launcher);
            if (pack == null) {
                return null;
            }
            int size = resolveLauncherIconSize(launcher);
            Bitmap rendered = renderDrawableToBitmap(icon, size);
            if (rendered == null) {
                return null;
            }
            Method changeIcon = pack.getClass().getMethod("changeIcon",
                    Context.class, Bitmap.class, int.class);
            Bitmap masked = (Bitmap) changeIcon.invoke(pack, launcher, rendered, size);
            if (masked == null) {
                return null;
            }
            return createBitmapInfoFromBitmap(launcher, masked);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Draws into a square ARGB_8888 bitmap and then restores the drawable's old bounds, since the
     * same drawable object may be drawn elsewhere. Null drawable or non-positive size gives null.
     */
    private static Bitmap renderDrawableToBitmap(Drawable drawable, int size) {
        if (drawable == null || size <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    /**
     * Uses the device profile's iconSizePx and falls back to 60 dp when that fails or is not
     * positive. Example: density 2.75 gives round(165.0) = 165 px.
     */
    private int resolveLauncherIconSize(Context launcher) {
        int size = 0;
        try {
            Object profile = launcher.getClass().getMethod("getDeviceProfile").invoke(launcher);
            size = (int) field(profile, "iconSizePx");
        } catch (ReflectiveOperationException ignored) {
        }
        if (size <= 0) {
            size = Math.round(60 * launcher.getResources().getDisplayMetrics().density);
        }
        return size;
    }

    /**
     * Obtains LauncherIcons for the launcher and closes it in finally, whether the conversion
     * works or not, when it is AutoCloseable.
     */
    private Object createBitmapInfoFromBitmap(Context launcher, Bitmap bitmap) {
        Object icons = null;
        try {
            Class<?> launcherIcons = loader.loadClass("com.android.launcher3.icons.LauncherIcons");
            icons = launcherIcons.getMethod("obtain", Context.class).invoke(null, launcher);
            Method create = launcherIcons.getMethod("createIconBitmap", Bitmap.class);
            return create.invoke(icons, bitmap);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        } finally {
            if (icons instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) icons).close();
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Same as createBitmapInfoFromBitmap but builds the result from a drawable with
     * createBadgedIconBitmap.
     */
    private Object createBitmapInfoFromDrawable(Context launcher, Drawable drawable) {
        Object icons = null;
        try {
            Class<?> launcherIcons = loader.loadClass("com.android.launcher3.icons.LauncherIcons");
            icons = launcherIcons.getMethod("obtain", Context.class).invoke(null, launcher);
            Method create = launcherIcons.getMethod("createBadgedIconBitmap", Drawable.class);
            return create.invoke(icons, drawable);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        } finally {
            if (icons instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) icons).close();
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Maps each package to its first launcher activity; putIfAbsent keeps the first match and
     * LinkedHashMap keeps query order. Entries without a package name are dropped, and a runtime
     * failure gives an empty map.
     */
    private Map<String, ResolveInfo> queryHiddenLaunchableByPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolved = pm.queryIntentActivities(
                    intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            Map<String, ResolveInfo> result = new LinkedHashMap<>();
            if (resolved != null) {
                for (ResolveInfo info : resolved) {
                    if (info != null && info.activityInfo != null && info.activityInfo.packageName != null) {
                        result.putIfAbsent(info.activityInfo.packageName, info);
                    }
                }
            }
            return result;
        } catch (RuntimeException ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Asks the icon pack for the bitmap of a component at launcher icon size, using the same size
     * rule as resolveLauncherIconSize. Gives null when no pack is in use or any call fails.
     */
    private Object resolveIconPackBitmap(Context launcher, ComponentInfo componentInfo, UserHandle user) {
        try {
            Class<?> packUtilsClz = loader.loadClass("com.meizu.flyme.launcher.iconpack.IconPackUtils");
            Object packUtilsInstance = packUtilsClz.getField("INSTANCE").get(null);
            Object packUtils = packUtilsInstance.getClass()
                    .getMethod("get", Context.class)
                    .invoke(packUtilsInstance, launcher);
            if (packUtils == null) {
                return null;
            }
            boolean useIconPack = (boolean) packUtilsClz.getMethod("useIconPack").invoke(packUtils);
            if (!useIconPack) {
                return null;
            }
            int size = 0;
            try {
                Object profile = launcher.getClass().getMethod("getDeviceProfile").invoke(launcher);
                size = (int) field(profile, "iconSizePx");
            } catch (ReflectiveOperationException ignored) { }
            if (size <= 0) {
                size = Math.round(60 * launcher.getResources().getDisplayMetrics().density);
            }
            Method getPackBitmap = packUtilsClz.getMethod("getAppIconPackBitmap",
                    Context.class, ComponentInfo.class, int.class, UserHandle.class);
            return getPackBitmap.invoke(packUtils, launcher, componentInfo, size, user);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Binds a fresh FolderInfo with the sentinel id and title on every call and replaces its
     * contents. It sets it on the folder helper and the folder, marks items invalidated, and
     * re-locks the title and add-button colour. An empty list gets a single blank page with the
     * empty text shown; a non-empty list is bound and high-res icons are loaded for the next page.
     */
    private void bindPreparedItems(Context launcher, ViewGroup folder, List<Object> items, boolean privacySpace)
            throws ReflectiveOperationException {
        privacyModeByFolder.put(folder, privacySpace);
        Object folderInfo = folderInfoClass.getDeclaredConstructor().newInstance();
        setField(folderInfo, "id", HIDDEN_FOLDER_ID);
        setField(folderInfo, "title", TITLE);
        // This contents list belongs to the new FolderInfo, so clearing it never touches a
        // previous bind's list.
        List<Object> contents = (List<Object>) field(folderInfo, "contents");
        contents.clear();
        contents.addAll(items);
        Object helper = call(folder, "getFolderHelper");
        call(helper, "setFolderInfo", new Class<?>[]{folderInfoClass}, folderInfo);
        setField(folder, "mInfo", folderInfo);
        setField(folder, "mItemsInvalidated", true);
        int mainColor = readMainColor();
        TextView label = (TextView) field(folder, "mFolderName");
        lockTitle(label, mainColor, privacySpace);
        AddButtonView addButton = addButtons.get(folder);
        if (addButton != null) {
            addButton.setMainColor(mainColor);
            addButton.setContentDescription("添加隐藏应用");
        }
        ViewGroup content = (ViewGroup) call(folder, "getContent");
        TextView emptyView = emptyViews.get(folder);
        // Empty case: views are unbound and removed, and setupContentDimensions(1) with
        // createAndAddNewPage leaves exactly one blank page under the empty text.
        if (contents.isEmpty()) {
            try {
                call(content, "unbindItems");
            } catch (ReflectiveOperationException ignored) { }
            content.removeAllViews();
            call(content, "arrangeChildren", new Class<?>[]{List.class}, Collections.emptyList());
            callDeclared(content, "setupContentDimensions", new Class<?>[]{int.class}, 1);
            callDeclared(content, "createAndAddNewPage", new Class<?>[0]);
            if (emptyView != null) {
                emptyView.setText("暂无隐藏应用");
                emptyView.setTextColor(withAlpha(mainColor, 0.6f));
                emptyView.setVisibility(View.VISIBLE);
                // Brought to front so the text draws above the blank page added just before.
                emptyView.bringToFront();
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            call(content, "bindItems", new Class<?>[]{List.class}, contents);
            try {
                call(content, "completePendingPageChanges");
            } catch (ReflectiveOperationException ignored) { }
            try {
                call(content, "verifyVisibleHighResIcons", new Class<?>[]{int.class}, call(content, "getNextPage"));
            } catch (ReflectiveOperationException ignored) { }
        }
        // Called for both the empty and the non-empty case, after content has been bound.
        call(helper, "recordRowCount", new Class<?>[]{folderInfoClass, content.getClass()}, folderInfo, content);
        // The blank page from the empty branch closes the folder on tap and swallows long presses,
        // so a long press on empty space starts nothing.
        if (contents.isEmpty() && content.getChildCount() > 0) {
            View childPage = content.getChildAt(0);
            childPage.setOnClickListener(v -> closeIfOpen(launcher, true));
            childPage.setOnLongClickListener(v -> true);
        }
    }

    /**
     * Makes sure the folder uses drag-layer LayoutParams with customPosition and ignoreInsets,
     * then sizes it: height is top and bottom padding plus content plus footer. Empty folders get
     * at least two cell heights of content, also applied to the first page. Example: content 300,
     * cell 200, padding 40 + 40, footer 120 gives content 400 and height 600.
     */
    private void layoutFolder(Context launcher, ViewGroup folder, boolean emptyFolder)
            throws ReflectiveOperationException {
        ViewGroup.LayoutParams lp = folder.getLayoutParams();
        if (!dragLayerLpClass.isInstance(lp)) {
            // Created at 0 x 0 because width and height are set a few lines below.
            lp = (ViewGroup.LayoutParams) dragLayerLpClass
                    .getDeclaredConstructor(int.class, int.class)
                    .newInstance(0, 0);
            setField(lp, "customPosition", true);
            setField(lp, "ignoreInsets", true);
            folder.setLayoutParams(lp);
        }
        ViewGroup content = (ViewGroup) call(folder, "getContent");
        Object helper = call(folder, "getFolderHelper");
        int footerHeight = (int) call(folder, "getFooterHeight");
        int width = (int) callDeclared(folder, "getFolderWidthMz", new Class<?>[0]);
        int contentHeight = (int) callDeclared(folder, "getContentAreaHeight", new Class<?>[0]);
        if (emptyFolder) {
            Object profile = launcher.getClass().getMethod("getDeviceProfile").invoke(launcher);
            int cellHeight = (int) field(profile, "folderCellHeightPx");
            contentHeight = Math.max(contentHeight, cellHeight * 2);
            if (content.getChildCount() > 0 && content.getChildAt(0).getLayoutParams() != null) {
                content.getChildAt(0).getLayoutParams().height = contentHeight;
            }
        }
        int height = folder.getPaddingTop() + folder.getPaddingBottom() + contentHeight + footerHeight;
        lp.width = width;
        lp.height = height;
        // analyseXY receives the sized params together with the footer and content heights.
        call(helper, "analyseXY", new Class<?>[]{dragLayerLpClass, int.class, int.class}, lp, footerHeight, contentHeight);
        // A centred pivot makes the 0.92 scale used in open and close shrink toward the middle.
        folder.setPivotX(width / 2f);
        folder.setPivotY(height / 2f);
    }

    /**
     * Lays out the folder, marks it open and adds it to the drag layer. It registers the drop
     * target, drag scroller and auto-scroll, marks the launcher's opened folder, enables back and
     * blur, and runs the delegate's open animation. The folder then fades and scales in over 220
     * ms while the primary layout fades and shrinks out.
     */
    private void showFolder(Context launcher, ViewGroup folder) throws ReflectiveOperationException {
        List<?> contents = (List<?>) field(field(folder, "mInfo"), "contents");
        layoutFolder(launcher, folder, contents.isEmpty());
        setField(folder, "mIsOpen", true);
        // mState is set to 2 here; handleClose writes 1 and finishClose writes 0.
        setField(folder, "mState", 2);
        ViewGroup dragLayer = (ViewGroup) launcher.getClass().getMethod("getDragLayer").invoke(launcher);
        // The parent check keeps a folder that is still attached from being added twice.
        if (folder.getParent() == null) {
            int overviewId = launcher.getResources().getIdentifier("overview_panel", "id", launcher.getPackageName());
            View refView = overviewId != 0 ? dragLayer.findViewById(overviewId) : null;
            int refIndex = refView != null ? dragLayer.indexOfChild(refView) : -1;
            // Inserting at the overview panel's index places the folder before that panel in child
            // order, so the panel draws above it.
            if (refIndex >= 0) {
                dragLayer.addView(folder, refIndex);
            } else {
                dragLayer.addView(folder);
            }
        }
        Object dragController = field(folder, "mDragController");
        if (dragController != null) {
            try {
                call(dragController, "addDropTarget", new Class<?>[]{dropTargetClass}, folder);
            } catch (ReflectiveOperationException ignored) { }
        }
        try {
            callDeclared(folder, "addDragScroller", new Class<?>[0]);
        } catch (ReflectiveOperationException ignored) { }
        try {
            Object content = call(folder, "getContent");
            Object folderHelper = call(folder, "getFolderHelper");
            if (content != null && folderHelper != null) {
                call(folderHelper, "initializeAutoScroll", new Class<?>[]{content.getClass()}, content);
            }
        } catch (ReflectiveOperationException ignored) { }
        Object activityContext = field(folder, "mActivityContext");
        // Unlike the optional steps above, a failure here propagates to open's catch and shows the
        // error toast.
        call(activityContext, "setFolderOpened", new Class<?>[]{boolean.class}, true);
        call(activityContext, "setOpenedFolder", new Class<?>[]{folderClass}, folder);
        updateLauncherBackGesture(launcher, true);
        Object helper = call(folder, "getFolderHelper");
        try {
            call(helper, "setBackgroundBlurEnable", new Class<?>[]{boolean.class}, true);
        } catch (ReflectiveOperationException ignored) { }
        Object launcherDelegate = field(folder, "mLauncherDelegate");
        if (launcherDelegate != null) {
            try {
                call(launcherDelegate, "animateOpenFolder", new Class<?>[]{List.class}, Collections.emptyList());
            } catch (ReflectiveOperationException ignored) { }
        }
        // Stops any animator still registered for this folder before the start values are forced.
        cancelAnimator(folder);
        folder.setAlpha(0f);
        folder.setScaleX(0.92f);
        folder.setScaleY(0.92f);
        View primary = getPrimaryElementLayout(launcher);
        List<android.animation.Animator> animations = new ArrayList<>();
        animations.add(android.animation.ObjectAnimator.ofFloat(folder, View.ALPHA, 0f, 1f));
        animations.add(android.animation.ObjectAnimator.ofFloat(folder, View.SCALE_X, 0.92f, 1f));
        animations.add(android.animation.ObjectAnimator.ofFloat(folder, View.SCALE_Y, 0.92f, 1f));
        if (primary != null) {
            primary.animate().cancel();
            // The pivot is centred only when the view has been measured; a zero-sized view keeps
            // its default pivot.
            if (primary.getWidth() > 0 && primary.getHeight() > 0) {
                primary.setPivotX(primary.getWidth() / 2f);
                primary.setPivotY(primary.getHeight() / 2f);
            }
            animations.add(android.animation.ObjectAnimator.ofFloat(
                    primary, View.ALPHA, primary.getAlpha(), 0f));
            animations.add(android.animation.ObjectAnimator.ofFloat(
                    primary, View.SCALE_X, primary.getScaleX(), 0.92f));
            animations.add(android.animation.ObjectAnimator.ofFloat(
                    primary, View.SCALE_Y, primary.getScaleY(), 0.92f));
        }
        android.animation.AnimatorSet animator = new android.animation.AnimatorSet();
        animator.playTogether(animations);
        animator.setDuration(220);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            // Set on cancel because onAnimationEnd also fires afterwards; a cancelled open must
            // not hide the primary layout.
            private boolean canceled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (runningAnimators.get(folder) == animator) {
                    runningAnimators.remove(folder);
                }
                // The primary layout is hidden only after a full open of the folder that is still
                // active; a close during the open cancels it, and restorePrimaryLayout shows the
                // layout again.
                if (!canceled && primary != null && activeFolder(launcher) == folder) {
                    primary.setAlpha(0f);
                    primary.setVisibility(View.INVISIBLE);
                }
            }
        });
        runningAnimators.put(folder, animator);
        animator.start();
    }

    /**
     * Shows a loading dialog while the worker lists launchable apps that are not yet hidden and
     * are not the launcher itself, each with a title and icon. Results are applied only if the
     * dialog is still showing. Row clicks toggle selection, and the positive button shows the
     * count. Saving writes to the privacy space store or the legacy provider, then dismisses the
     * dialog and refreshes the folder; a failure keeps the dialog open and shows a toast.
     */
    private void showAddDialog(Context launcher, ViewGroup folder) {
        boolean dark = (launcher.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int primaryTextColor = dark ? 0xFFFFFFFF : 0xFF000000;
        int secondaryTextColor = dark ? 0x99FFFFFF : 0x99000000;
        float density = launcher.getResources().getDisplayMetrics().density;
        // The dp values below are converted with the screen density; for example 20 dp at density
        // 3 is 60 px.
        int paddingPx = Math.round(20 * density);

        LinearLayout container = new LinearLayout(launcher);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(paddingPx, Math.round(8 * density), paddingPx, Math.round(4 * density));

        TextView statusView = new TextView(launcher);
        statusView.setText("加载中…");
        statusView.setTextColor(secondaryTextColor);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, Math.round(24 * density), 0, Math.round(24 * density));
        container.addView(statusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(launcher);
        listView.setDivider(null);
        listView.setVisibility(View.GONE);
        container.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(380 * density)));

        // LinkedHashSet keeps click order, which is the order handed to the store when saving.
        Set<String> selectedPackages = new LinkedHashSet<>();
        List<AppOption> allOptions = new ArrayList<>();
        Map<String, Bitmap> iconBitmaps = new HashMap<>();

        // The positive button gets a null listener here and a real one in the show listener; that
        // keeps AlertDialog from closing on tap, so the dialog closes only after a successful
        // save.
        AlertDialog dialog = new AlertDialog.Builder(launcher)
                .setTitle("添加隐藏应用")
                .setView(container)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", null)
                .create();

        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return allOptions.size(); }
            @Override public AppOption getItem(int position) { return allOptions.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row;
                ImageView iconView;
                TextView labelView;
                CheckBox checkBox;
                // Recycled rows are read back by child index, in the same order the new-row branch
                // adds icon, label and checkbox.
                if (convertView instanceof LinearLayout) {
                    row = (LinearLayout) convertView;
                    iconView = (ImageView) row.getChildAt(0);
                    labelView = (TextView) row.getChildAt(1);
                    checkBox = (CheckBox) row.getChildAt(2);
                } else {
                    row = new LinearLayout(launcher);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    int pad = Math.round(10 * density);
                    row.setPadding(Math.round(4 * density), pad, Math.round(4 * density), pad);

                    iconView = new ImageView(launcher);
                    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int iconSize = Math.round(38 * density);
                    row.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

                    labelView = new TextView(launcher);
                    labelView.setTextColor(primaryTextColor);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    labelView.setSingleLine(true);
                    LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    labelLp.setMarginStart(Math.round(12 * density));
                    labelLp.setMarginEnd(Math.round(8 * density));
                    row.addView(labelView, labelLp);

                    checkBox = new CheckBox(launcher);
                    // The checkbox neither takes clicks nor focus, so the whole row's item click
                    // toggles selection and the box only mirrors it.
                    checkBox.setClickable(false);
                    checkBox.setFocusable(false);
                    row.addView(checkBox, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                AppOption opt = allOptions.get(position);
                labelView.setText(opt.label);
                Bitmap icon = iconBitmaps.get(opt.pkg);
                if (icon != null) {
                    iconView.setImageBitmap(icon);
                } else {
                    iconView.setImageDrawable(null);
                }
                // The checked state is always set from the selection set, so a recycled row never
                // keeps the state of a previous item.
                checkBox.setChecked(selectedPackages.contains(opt.pkg));
                return row;
            }
        };
        listView.setAdapter(adapter);

        // The button is disabled with no selection and shows the count otherwise; three selected
        // apps read "添加 (3)".
        Runnable updatePositiveButton = () -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setEnabled(!selectedPackages.isEmpty());
                positive.setText(selectedPackages.isEmpty()
                        ? "添加"
                        : "添加 (" + selectedPackages.size() + ")");
            }
        };

        Runnable renderOptions = () -> {
            adapter.notifyDataSetChanged();
            if (allOptions.isEmpty()) {
                statusView.setText("暂无可添加的应用");
                statusView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        };

        listView.setOnItemClickListener((parent, view, position, id) -> {
            AppOption opt = allOptions.get(position);
            // remove() gives false when the package was not selected, and only then is it added,
            // which makes one click a toggle.
            if (!selectedPackages.remove(opt.pkg)) {
                selectedPackages.add(opt.pkg);
            }
            adapter.notifyDataSetChanged();
            updatePositiveButton.run();
        });

        dialog.setOnShowListener(d -> {
            updatePositiveButton.run();
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(v -> {
                    // The button is disabled when nothing is selected; this check guards the click
                    // listener as well.
                    if (selectedPackages.isEmpty()) {
                        return;
                    }
                    try {
                        if (isUsingPrivacySpace(launcher)) {
                            // The legacy path throws unless the provider returns a bundle with
                            // success true; the catch below then keeps the dialog open.
                            PrivacySpaceStore.addPackages(launcher, loader, selectedPackages);
                        } else {
                            Bundle extras = new Bundle();
                            extras.putStringArrayList("packages", new ArrayList<>(selectedPackages));
                            Bundle result = launcher.getContentResolver().call(
                                    ModuleSettings.URI, "add_hidden_launcher_applications", null, extras);
                            if (result == null || !result.getBoolean("success")) {
                                throw new IllegalStateException("保存隐藏应用失败");
                            }
                        }
                        dialog.dismiss();
                        refreshFolder(launcher, folder);
                    } catch (RuntimeException error) {
                        log.accept("Cannot add hidden applications", error);
                        Toast.makeText(launcher, "添加失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        dialog.show();

        try {
            Object iconCache = getIconCache(launcher);
            runOnIconCacheWorker(iconCache, () -> {
                Boolean previous = BYPASS_HIDDEN_FILTER.get();
                BYPASS_HIDDEN_FILTER.set(Boolean.TRUE);
                try {
                    // The hidden set comes from whichever store is currently in use, so apps
                    // already hidden there are not offered.
                    Set<String> hiddenSet = new HashSet<>(readHiddenPackages(launcher, isUsingPrivacySpace(launcher)));
                    Map<String, LauncherActivityInfo> launchable = queryAllLaunchableByPackage(launcher);
                    Method getTitleAndIcon = iconCache.getClass().getMethod("getTitleAndIcon",
                            itemInfoWithIconClass, LauncherActivityInfo.class, cacheLookupFlagClass);
                    Field bitmapField = itemInfoWithIconClass.getField("bitmap");
                    Field bitmapIconField = loader.loadClass("com.android.launcher3.icons.BitmapInfo")
                            .getField("icon");
                    Field titleField = itemInfoClass.getField("title");
                    List<AppOption> loaded = new ArrayList<>();
                    Map<String, Bitmap> loadedIcons = new HashMap<>();
                    for (Map.Entry<String, LauncherActivityInfo> entry : launchable.entrySet()) {
                        String pkg = entry.getKey();
                        // The launcher's own package is never offered.
                        if (hiddenSet.contains(pkg) || launcher.getPackageName().equals(pkg)) {
                            continue;
                        }
                        LauncherActivityInfo info = entry.getValue();
                        // The label starts as the activity label or the package name, and is
                        // replaced by a non-empty cache title further down.
                        String label = info.getLabel() != null ? info.getLabel().toString() : pkg;
                        Bitmap iconBitmap = null;
                        // Icon loading is per app; a failure leaves that row with a label and no
                        // icon.
                        try {
                            Object item = workspaceItemInfoClass.getDeclaredConstructor().newInstance();
                            setField(item, "itemType", 0);
                            setField(item, "user", info.getUser());
                            setField(item, "intent", makeLaunchIntent.invoke(null, info));
                            getTitleAndIcon.invoke(iconCache, item, info, defaultLookupFlag);
                            Object iconPackBitmap = resolveIconPackBitmap(launcher, info.getActivityInfo(), info.getUser());
                            if (iconPackBitmap != null) {
                                bitmapField.set(item, iconPackBitmap);
                            }
                            Object title = titleField.get(item);
                            if (title instanceof CharSequence && ((CharSequence) title).length() > 0) {
                                label = title.toString();
                            }
                            Object bitmapInfo = bitmapField.get(item);
                            if (bitmapInfo != null) {
                                iconBitmap = (Bitmap) bitmapIconField.get(bitmapInfo);
                            }
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            // icon is optional
                        }
                        loaded.add(new AppOption(pkg, label));
                        if (iconBitmap != null) {
                            loadedIcons.put(pkg, iconBitmap);
                        }
                    }
                    // Sorted with a collator for the first configured locale; equal labels are
                    // ordered by package name, so the order is the same on every load.
                    Collator collator = Collator.getInstance(launcher.getResources()
                            .getConfiguration().getLocales().get(0));
                    loaded.sort((a, b) -> {
                        int c = collator.compare(a.label, b.label);
                        return c != 0 ? c : a.pkg.compareTo(b.pkg);
                    });
                    main.post(() -> {
                        // A dialog dismissed during loading drops the results.
                        if (!dialog.isShowing()) {
                            return;
                        }
                        allOptions.clear();
                        allOptions.addAll(loaded);
                        iconBitmaps.clear();
                        iconBitmaps.putAll(loadedIcons);
                        renderOptions.run();
                    });
                } catch (ReflectiveOperationException | RuntimeException error) {
                    log.accept("Cannot load launchable applications for hidden folder", error);
                    main.post(() -> {
                        if (!dialog.isShowing()) {
                            return;
                        }
                        statusView.setText("加载应用列表失败");
                        statusView.setVisibility(View.VISIBLE);
                    });
                } finally {
                    if (previous == null) {
                        BYPASS_HIDDEN_FILTER.remove();
                    } else {
                        BYPASS_HIDDEN_FILTER.set(previous);
                    }
                }
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot resolve IconCache for add hidden dialog", error);
            statusView.setText("加载应用列表失败");
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing bundle, a missing flag or a provider exception all count as nothing pending, which
     * makes privacy space the active store.
     */
    private boolean hasPendingLegacyMigration(Context context) {
        try {
            Bundle result = context.getContentResolver().call(
                    ModuleSettings.URI, "get_legacy_hidden_launcher_applications", null, null);
            return result != null && result.getBoolean("hasPending", false);
        } catch (RuntimeException error) {
            log.accept("Cannot query legacy hidden apps migration state", error);
            return false;
        }
    }

    /**
     * Gives false when nothing is pending. Otherwise it merges the legacy packages into privacy
     * space, skipping the merge for an empty list, and then marks migration complete. A failed
     * completion call throws; provider exceptions are not caught here and reach open's worker
     * catch.
     */
    private boolean migrateLegacyHiddenAppsIfNeeded(Context launcher) {
        Bundle result = launcher.getContentResolver().call(
                ModuleSettings.URI, "get_legacy_hidden_launcher_applications", null, null);
        if (result == null || !result.getBoolean("hasPending", false)) {
            return false;
        }
        ArrayList<String> legacy = result.getStringArrayList("packages");
        if (legacy != null && !legacy.isEmpty()) {
            PrivacySpaceStore.mergeLegacyIntoPrivacySpace(launcher, loader, legacy);
        }
        Bundle done = launcher.getContentResolver().call(
                ModuleSettings.URI, "complete_hidden_apps_migration", null, null);
        if (done == null || !done.getBoolean("success", false)) {
            throw new IllegalStateException("更新迁移状态失败");
        }
        return true;
    }

    /**
     * Privacy space gives its ordered primary package list. The legacy provider gives its package
     * list, or an empty list when the bundle or list is missing or the call throws.
     */
    private List<String> readHiddenPackages(Context context, boolean privacySpace) {
        if (privacySpace) {
            return PrivacySpaceStore.readOrderedPrimaryPackages(context, loader);
        }
        try {
            Bundle result = context.getContentResolver().call(
                    ModuleSettings.URI, "get_hidden_launcher_applications", null, null);
            List<String> packages = result != null
                    ? result.getStringArrayList("packages") : null;
            return packages != null ? packages : Collections.emptyList();
        } catch (RuntimeException error) {
            log.accept("Cannot query hidden launcher applications", error);
            return Collections.emptyList();
        }
    }

    /**
     * Lists launcher activities for this process's user only and keeps the first activity per
     * package in LauncherApps order. No LauncherApps service gives an empty map. The flag is set
     * here too, so direct calls are covered as well as those from within loadHiddenItemsOnWorker.
     */
    private Map<String, LauncherActivityInfo> queryAllLaunchableByPackage(Context context) {
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        if (launcherApps == null) {
            return Collections.emptyMap();
        }
        Boolean previous = BYPASS_HIDDEN_FILTER.get();
        BYPASS_HIDDEN_FILTER.set(Boolean.TRUE);
        try {
            List<LauncherActivityInfo> infos = launcherApps.getActivityList(
                    null, android.os.Process.myUserHandle());
            Map<String, LauncherActivityInfo> result = new LinkedHashMap<>();
            if (infos != null) {
                for (LauncherActivityInfo info : infos) {
                    ComponentName component = info.getComponentName();
                    if (component != null) {
                        result.putIfAbsent(component.getPackageName(), info);
                    }
                }
            }
            return result;
        } finally {
            if (previous == null) {
                BYPASS_HIDDEN_FILTER.remove();
            } else {
                BYPASS_HIDDEN_FILTER.set(previous);
            }
        }
    }

    /**
     * Falls back to opaque white when the launcher's colour helper cannot be called.
     */
    private int readMainColor() {
        try {
            return (int) getMainColor.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0xFFFFFFFF;
        }
    }

    /**
     * Removes items from the FolderInfo contents first; List.remove ignores items that are not
     * present. Unless mSuppressContentUpdate is true, it also removes their views, rearranges the
     * rest and updates focus; when suppressed, only the model changes.
     */
    void handleRemoveFolderContent(ViewGroup folder, Object[] items) {
        if (items == null || items.length == 0) {
            return;
        }
        try {
            Object folderInfo = field(folder, "mInfo");
            if (folderInfo == null) {
                return;
            }
            List<Object> contents = (List<Object>) field(folderInfo, "contents");
            for (Object item : items) {
                contents.remove(item);
            }
            boolean suppress = Boolean.TRUE.equals(field(folder, "mSuppressContentUpdate"));
            if (!suppress) {
                setField(folder, "mItemsInvalidated", true);
                Object content = call(folder, "getContent");
                if (content != null) {
                    for (Object item : items) {
                        View child = (View) call(folder, "getViewForInfo",
                                new Class<?>[]{itemInfoClass}, item);
                        if (child != null) {
                            call(content, "removeItem", new Class<?>[]{View.class}, child);
                        }
                    }
                }
                call(folder, "rearrangeChildren");
                call(folder, "updateTextViewFocus");
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot remove hidden folder content safely", error);
        }
    }

    /**
     * Removes the item first so re-adding it never duplicates it, then inserts it at the clamped
     * rank with container and rank rewritten so isHiddenFolderItem recognises it. Example: with 5
     * items, rank 9 appends at 5 and rank -2 inserts at 0. A view is created only when the
     * content's views are already bound.
     */
    void handleAddFolderContent(ViewGroup folder, Object item, int rank) {
        if (item == null) {
            return;
        }
        try {
            Object folderInfo = field(folder, "mInfo");
            if (folderInfo == null) {
                return;
            }
            List<Object> contents = (List<Object>) field(folderInfo, "contents");
            contents.remove(item);
            int clampedRank = Math.max(0, Math.min(rank, contents.size()));
            itemContainerField.setInt(item, HIDDEN_FOLDER_ID);
            itemRankField.setInt(item, clampedRank);
            contents.add(clampedRank, item);
            boolean suppress = Boolean.TRUE.equals(field(folder, "mSuppressContentUpdate"));
            if (!suppress) {
                Object content = call(folder, "getContent");
                if (content != null && Boolean.TRUE.equals(call(content, "areViewsBound"))) {
                    call(content, "createAndAddViewForRank",
                            new Class<?>[]{itemInfoClass, int.class}, item, clampedRank);
                }
                setField(folder, "mItemsInvalidated", true);
                call(folder, "updateTextViewFocus");
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot add hidden folder content safely", error);
        }
    }

    /**
     * 拖拽结束时，若被拖动的图标已不在文件夹 contents 中，则按其原 rank 补回。
     */
    void handleDropCompleteForIcon(ViewGroup folder, Object dragObject) {
        if (dragObject == null) {
            return;
        }
        try {
            Object dragInfo = field(dragObject, "dragInfo");
            if (dragInfo == null) {
                return;
            }
            Object folderInfo = field(folder, "mInfo");
            if (folderInfo == null) {
                return;
            }
            List<Object> contents = (List<Object>) field(folderInfo, "contents");
            // Nothing to do when the dragged item is still in contents.
            if (contents.contains(dragInfo)) {
                return;
            }
            // Only the insert position is clamped and the stored rank is left as it was; for
            // example rank 7 in a 4-item list inserts at index 4.
            int rank = itemRankField.getInt(dragInfo);
            int clampedRank = Math.max(0, Math.min(rank, contents.size()));
            itemContainerField.setInt(dragInfo, HIDDEN_FOLDER_ID);
            contents.add(clampedRank, dragInfo);
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot restore hidden folder item on drop cancel", error);
        }
    }

    /**
     * Rebuilds the order from the icon views in reading order via their tags, without duplicates,
     * and appends items that have no view in their old order. If no views are found, the existing
     * contents order is kept. Ranks are rewritten to 0..n-1, and target packages, deduplicated in
     * first-seen order, are stored on the worker. Example: views [B, A] with contents [A, B, C]
     * give [B, A, C] and ranks 0, 1, 2.
     */
    void persistOrder(ViewGroup folder) {
        try {
            Context context = folder.getContext();
            Object folderInfo = field(folder, "mInfo");
            if (folderInfo == null) {
                return;
            }
            List<Object> contents = (List<Object>) field(folderInfo, "contents");
            setField(folder, "mItemsInvalidated", true);
            List<View> readingOrder = (List<View>) call(folder, "getIconsInReadingOrder");
            List<Object> reordered = new ArrayList<>();
            if (readingOrder != null && !readingOrder.isEmpty()) {
                for (View child : readingOrder) {
                    Object info = child != null ? child.getTag() : null;
                    if (info != null && itemInfoClass.isInstance(info) && !reordered.contains(info)) {
                        reordered.add(info);
                    }
                }
            }
            // With no usable views the contents list is left as is and only ranks and packages are
            // rewritten from it.
            if (reordered.isEmpty()) {
                reordered.addAll(contents);
            } else {
                for (Object item : contents) {
                    if (item != null && !reordered.contains(item)) {
                        reordered.add(item);
                    }
                }
                contents.clear();
                contents.addAll(reordered);
            }
            ArrayList<String> packages = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < reordered.size(); index++) {
                Object item = reordered.get(index);
                itemContainerField.setInt(item, HIDDEN_FOLDER_ID);
                itemRankField.setInt(item, index);
                // An item without a target component keeps its rank but adds no package to the
                // stored order.
                ComponentName component = (ComponentName) getTargetComponent.invoke(item);
                if (component != null) {
                    String pkg = component.getPackageName();
                    if (seen.add(pkg)) {
                        packages.add(pkg);
                    }
                }
            }
            // An empty package list writes nothing, so this path never clears the stored order.
            if (packages.isEmpty()) {
                return;
            }
            Object iconCache = getIconCache(context);
            runOnIconCacheWorker(iconCache, () -> {
                try {
                    // The store is chosen on the worker at write time, since migration may have
                    // happened after the folder was bound.
                    if (isUsingPrivacySpace(context)) {
                        PrivacySpaceStore.reorderPrimaryPackages(context, loader, packages);
                    } else {
                        Bundle extras = new Bundle();
                        extras.putStringArrayList("packages", packages);
                        context.getContentResolver().call(
                                ModuleSettings.URI,
                                "reorder_hidden_launcher_applications", null, extras);
                    }
                } catch (RuntimeException error) {
                    log.accept("Cannot persist hidden applications order", error);
                }
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            log.accept("Cannot extract hidden applications order after drag", error);
        }
    }

    /**
     * Cancels the drag alarms and clears a pending scroll hint. -1 is the value written after
     * clearing, so a second exit finds nothing to clear.
     */
    void handleDragExit(ViewGroup folder) {
        cancelDragAlarms(folder);
        try {
            int hintDir = (int) field(folder, "mScrollHintDir");
            if (hintDir != -1) {
                Object content = call(folder, "getContent");
                if (content != null) {
                    call(content, "clearScrollHint");
                }
                setField(folder, "mScrollHintDir", -1);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Each alarm is read and cancelled on its own, so one missing field does not leave the others
     * running.
     */
    private void cancelDragAlarms(ViewGroup folder) {
        for (String alarmField : new String[] {
                "mReorderAlarm", "mOnExitAlarm", "mOnScrollHintAlarm", "mScrollPauseAlarm"
        }) {
            try {
                Object alarm = field(folder, alarmField);
                if (alarm != null) {
                    call(alarm, "cancelAlarm");
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * The entry is removed before cancelling, so the close listener's identity check finds nothing
     * to remove while finishClose still runs.
     */
    private void cancelAnimator(View folder) {
        android.animation.Animator animator = runningAnimators.remove(folder);
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Scales the existing alpha: an opaque colour with 0.6 gets round(255 * 0.6) = 153.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Walks up the superclass chain for a declared field of any visibility, makes it accessible,
     * and throws NoSuchFieldException only after reaching Object.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Looks the field up on the instance's runtime class, so fields declared in superclasses are
     * found too.
     */
    private static Object field(Object instance, String name) throws ReflectiveOperationException {
        return findField(instance.getClass(), name).get(instance);
    }

    private static void setField(Object instance, String name, Object value)
            throws ReflectiveOperationException {
        findField(instance.getClass(), name).set(instance, value);
    }

    private static Object call(Object instance, String name) throws ReflectiveOperationException {
        return call(instance, name, new Class<?>[0]);
    }

    /**
     * getMethod finds public methods only, including inherited ones; non-public methods go through
     * callDeclared.
     */
    private static Object call(Object instance, String name, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(instance, args);
    }

    /**
     * Finds declared methods of any visibility up the superclass chain; the first class that
     * declares the signature wins.
     */
    private static Object callDeclared(Object instance, String name, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        Class<?> current = instance.getClass();
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(instance, args);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * One row of the add dialog: the package to store and the label to show and sort by.
     */
    private record AppOption(String pkg, String label) {}

    /**
     * Pill-shaped add button drawn by hand, with its text colour taken from the folder title at
     * draw time so the two always match. The background is a light or dark translucent tint picked
     * from the brightness of that colour.
     */
    private static final class AddButtonView extends View {
        private static final String LABEL = "添加";

        /**
         * The folder title whose current text colour is used when drawing; mainColor is used only
         * when this is null.
         */
        private final TextView titleSync;
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF pill = new RectF();
        private final float hPad;
        private final float vPad;
        private final float minHeight;
        /**
         * Opaque white until setMainColor is called.
         */
        private int mainColor = 0xFFFFFFFF;

        AddButtonView(Context context, TextView titleSync) {
            super(context);
            this.titleSync = titleSync;
            float density = context.getResources().getDisplayMetrics().density;
            hPad = 12f * density;
            vPad = 6f * density;
            minHeight = 30f * density;

            textPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics()));
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textPaint.setTextAlign(Paint.Align.CENTER);

            setClickable(true);
            setFocusable(true);
            setContentDescription("添加隐藏应用");
        }

        void setMainColor(int color) {
            this.mainColor = color;
            invalidate();
        }

        /**
         * Width is the label width plus 12 dp on each side; height is the larger of 30 dp and the
         * text height plus 6 dp on each side. Example at density 3: label 78 px wide gives 78 + 72
         * = 150 px.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float textWidth = textPaint.measureText(LABEL);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            int w = Math.round(textWidth + hPad * 2f);
            int h = Math.round(Math.max(minHeight, textHeight + vPad * 2f));
            setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Luma uses 0.299, 0.587 and 0.114 weights. Pure white gives 255, so it counts as
            // light text and gets a white tint at alpha 0x29, or 0x45 while pressed.
            int color = titleSync != null ? titleSync.getCurrentTextColor() : mainColor;
            double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
            boolean lightText = luma >= 128;
            int bgAlpha = lightText
                    ? (isPressed() ? 0x45 : 0x29)
                    : (isPressed() ? 0x33 : 0x1A);
            bgPaint.setColor(lightText ? Color.argb(bgAlpha, 255, 255, 255)
                    : Color.argb(bgAlpha, 0, 0, 0));
            textPaint.setColor(color);

            pill.set(0, 0, getWidth(), getHeight());
            // A radius of half the height gives fully round ends at any width.
            float r = getHeight() / 2f;
            canvas.drawRoundRect(pill, r, r, bgPaint);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Subtracting half of ascent plus descent from the vertical centre centres the glyphs
            // vertically.
            float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(LABEL, getWidth() / 2f, baseline, textPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Redraws after every touch event so the pressed tint follows isPressed.
            boolean handled = super.onTouchEvent(event);
            invalidate();
            return handled;
        }
    }
}
