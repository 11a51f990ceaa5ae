/*
 * Adds a hidden-apps folder, a hide/unhide entry in the app-icon popup menu, and a two-finger
 * spread gesture that opens the hidden folder to the launcher, by registering hooks through the
 * given installer. Launcher lifecycle hooks turn intent extras into folder opens. Folder,
 * folder-info and drag-controller hooks send hidden-folder work to LauncherHiddenAppsFolder and
 * let ordinary folders run unchanged. The popup hooks pass the pressed icon between two calls on
 * one thread through thread-locals. The pinch hooks share a weak set that limits the spread to one
 * folder open per gesture.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Keeps the callbacks given at construction and the state shared between hooks; nothing is
 * registered until install is called.
 */
final class LauncherHiddenAppsHooks {
    private static final String CONTAINER = "com.meizu.flyme.view.SystemShortcutContainer";
    private static final String POPUP = "com.android.launcher3.popup.PopupContainerWithArrow";
    private static final String FOLDER = "com.android.launcher3.folder.Folder";
    private static final String FOLDER_INFO = "com.android.launcher3.model.data.FolderInfo";
    private static final String DRAG_CONTROLLER = "com.android.launcher3.dragndrop.DragController";
    private static final String FLYME_FOLDER = "com.meizu.flyme.launcher.folder.FlymeFolder";
    private static final String PINCH =
            "com.meizu.flyme.launcher.touch.WorkspacePinchController";

    /**
     * Used by the onResume hook to defer folder opening to a later pass of the main thread's
     * message loop.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<Context> settings;
    private final BooleanSupplier menuEnabled;
    private final BooleanSupplier spreadEnabled;
    private final BiConsumer<String, Throwable> log;
    /**
     * Set by the popup-population hook and read by the setShortcuts hook that Flyme calls inside
     * it on the same thread; null means the current popup gets no hide/unhide entry.
     */
    private final ThreadLocal<View> menuIcon = new ThreadLocal<>();
    /**
     * True when the pressed icon is an item of the hidden folder, so the added entry unhides
     * instead of hides.
     */
    private final ThreadLocal<Boolean> menuUnhide = new ThreadLocal<>();
    /**
     * Pinch controllers that already opened the folder in the current gesture; weak keys let
     * discarded controllers be collected.
     */
    private final Set<Object> opened = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Launcher activities with an open request waiting to run, mapped to the migrate flag to pass
     * to folder.open; weak keys keep destroyed activities from being held.
     */
    private final Map<Activity, Boolean> pendingOpen = new WeakHashMap<>();

    LauncherHiddenAppsHooks(
            Consumer<Context> settings,
            BooleanSupplier menuEnabled,
            BooleanSupplier spreadEnabled,
            BiConsumer<String, Throwable> log) {
        this.settings = settings;
        this.menuEnabled = menuEnabled;
        this.spreadEnabled = spreadEnabled;
        this.log = log;
    }

    /**
     * Resolves every launcher class, field and method by name before or while registering, so a
     * missing member throws ReflectiveOperationException and stops install at that point, with the
     * hooks registered before it left in place.
     */
    void install(
            ClassLoader appLoader,
            SignalHooks.Installer install,
            Consumer<Method> deoptimize) throws ReflectiveOperationException {
        LauncherHiddenAppsFolder folder = new LauncherHiddenAppsFolder(appLoader, log);
        Class<?> legacy = appLoader.loadClass(
                "com.android.launcher3.Launcher");
        Class<?> flyme = appLoader.loadClass(
                "com.meizu.flyme.launcher.MzLauncher");
        // Runs the original first, then checks the new intent for the open extra; only MzLauncher
        // instances are handled even though the hook sits on Launcher.
        install.hook(legacy.getName(), "onNewIntent", chain -> {
            Object result = chain.proceed();
            Activity activity = (Activity) chain.getThisObject();
            Intent intent = (Intent) chain.getArg(0);
            if (flyme.isInstance(activity) && consumeOpenHiddenRequest(intent)) {
                // The migrate extra is read only after an open request was found, so a migrate
                // extra alone is left on the intent.
                boolean migrate = consumeMigrateHiddenRequest(intent);
                pendingOpen.put(activity, migrate);
                // Posting to the decor view defers the open until after the current intent
                // handling; the finishing and destroyed checks are made again at run time because
                // the activity may be gone by then.
                activity.getWindow().getDecorView().post(() -> {
                    // Removing the entry makes sure only one of the queued runnables, from here or
                    // from onResume, opens the folder; the other finds null and does nothing.
                    Boolean wanted = pendingOpen.remove(activity);
                    if (wanted != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        folder.open(activity, wanted);
                    }
                });
            }
            return result;
        }, Intent.class);
        // Open requests from the launch intent, or still pending, are handled once the
        // launcher has resumed.
        install.hook(legacy.getName(), "onResume", chain -> {
            Object result = chain.proceed();
            Activity activity = (Activity) chain.getThisObject();
            if (flyme.isInstance(activity)) {
                // The launch intent is read again on every resume, but consumeOpenHiddenRequest
                // strips the extra, so a single intent triggers at most one open.
                boolean trigger = consumeOpenHiddenRequest(activity.getIntent());
                boolean migrate = trigger && consumeMigrateHiddenRequest(activity.getIntent());
                if (trigger) {
                    pendingOpen.put(activity, migrate);
                }
                // Also catches entries put by onNewIntent whose decor-view runnable has not run
                // yet; both posted runnables race on the same map entry.
                if (pendingOpen.containsKey(activity)) {
                    main.post(() -> {
                        Boolean wanted = pendingOpen.remove(activity);
                        if (wanted != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            folder.open(activity, wanted);
                        }
                    });
                }
            }
            return result;
        });
        // Runs before the original; when the folder claims the request code as its authentication
        // result, the hook returns null without calling chain.proceed, so the launcher's own
        // handler does not see it.
        install.hook(legacy.getName(), "onActivityResult", chain -> {
            Activity activity = (Activity) chain.getThisObject();
            int requestCode = (Integer) chain.getArg(0);
            int resultCode = (Integer) chain.getArg(1);
            // Authentication results of the hidden folder are consumed here.
            if (flyme.isInstance(activity)
                    && folder.handleAuthActivityResult(activity, requestCode, resultCode)) {
                return null;
            }
            return chain.proceed();
        }, int.class, int.class, Intent.class);
        // The hooked method is also handed to the deoptimize callback, as are the other hooked
        // methods below.
        deoptimize.accept(legacy.getDeclaredMethod(
                "onActivityResult", int.class, int.class, Intent.class));
        // Close the hidden folder when the launcher is stopped.
        install.hook(legacy.getName(), "onStop", chain -> {
            Activity activity = (Activity) chain.getThisObject();
            if (flyme.isInstance(activity)) {
                // Runs before the original onStop; the false argument is passed through to
                // closeIfOpen unchanged.
                folder.closeIfOpen(activity, false);
            }
            return chain.proceed();
        });
        // Apps started from the hidden folder are unhidden in the package manager first if needed.
        Class<?> itemInfo = appLoader.loadClass("com.android.launcher3.model.data.ItemInfo");
        install.hook(legacy.getName(), "startActivitySafely", chain -> {
            Activity activity = (Activity) chain.getThisObject();
            // Argument 1 is the launch intent and argument 2 the ItemInfo of the clicked item; a
            // null intent skips the unhide step.
            Intent intent = (Intent) chain.getArg(1);
            Object item = chain.getArg(2);
            if (flyme.isInstance(activity) && folder.isHiddenFolderItem(item) && intent != null) {
                ComponentName component = intent.getComponent();
                // The explicit component's package is preferred; an intent with neither a
                // component nor a package is started without any package-manager change.
                String targetPackage = component != null
                        ? component.getPackageName()
                        : intent.getPackage();
                if (targetPackage != null) {
                    PrivacySpaceStore.unhideInPackageManagerIfNeeded(activity, targetPackage);
                }
            }
            return chain.proceed();
        }, View.class, Intent.class, itemInfo);
        deoptimize.accept(legacy.getDeclaredMethod(
                "startActivitySafely", View.class, Intent.class, itemInfo));

        // Hidden folder instances bypass the folder mutation paths below and are handled by
        // LauncherHiddenAppsFolder instead; ordinary folders proceed unchanged.
        Class<?> itemInfoArray = Array.newInstance(itemInfo, 0).getClass();
        Class<?> dragObject = appLoader.loadClass("com.android.launcher3.DropTarget$DragObject");
        Class<?> dragOptions = appLoader.loadClass("com.android.launcher3.dragndrop.DragOptions");
        Class<?> modelWriter = appLoader.loadClass("com.android.launcher3.model.ModelWriter");
        Class<?> folderClass = appLoader.loadClass(FOLDER);
        Class<?> folderInfo = appLoader.loadClass(FOLDER_INFO);
        Class<?> dragController = appLoader.loadClass(DRAG_CONTROLLER);
        // These fields are made accessible once here and reused on every drag.
        Field folderInfoOptions = field(folderInfo, "options");
        Field dragControllerDragObject = field(dragController, "mDragObject");
        Field dragControllerActivity = field(dragController, "mActivity");
        Field dragControllerCoordinates = field(dragController, "mCoordinatesTemp");
        Field dragObjectSource = field(dragObject, "dragSource");
        Field dragObjectInfo = field(dragObject, "dragInfo");
        Field dragObjectX = field(dragObject, "x");
        Field dragObjectY = field(dragObject, "y");
        Class<?> activityContext = appLoader.loadClass(
                "com.android.launcher3.views.ActivityContext");
        Method dragLayer = activityContext.getMethod("getDragLayer");
        Method mapCoordinate = appLoader.loadClass("com.android.launcher3.views.BaseDragLayer")
                .getMethod("mapCoordInSelfToDescendant", View.class, int[].class);
        install.hook(FLYME_FOLDER, "handleClose", chain -> {
            // For the hidden folder the close is done by LauncherHiddenAppsFolder with the same
            // boolean argument, and the original close code is skipped.
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            folder.handleClose((ViewGroup) chain.getThisObject(), (Boolean) chain.getArg(0));
            return null;
        }, boolean.class);
        // The following hooks skip the original for the hidden folder and return null (or false
        // for onBackKey), so editing, renaming, removal and collapse of that folder do nothing.
        install.hook(FLYME_FOLDER, "changEditMode", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FLYME_FOLDER, "onBackKey", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? false : chain.proceed());
        install.hook(FLYME_FOLDER, "removeFolderIcon", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FOLDER, "startEditingFolderName", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FOLDER, "onFocusChange", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed(),
                View.class, boolean.class);
        // Both overloads are covered.
        install.hook(FOLDER, "replaceFolderWithFinalItem", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FOLDER, "replaceFolderWithFinalItem", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed(),
                boolean.class);
        install.hook(FOLDER, "replaceFolderWithFinalItemMz", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FOLDER, "completeDragExit", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FLYME_FOLDER, "completeDragExit", chain ->
                folder.isHiddenFolder(chain.getThisObject()) ? null : chain.proceed());
        install.hook(FOLDER, "onDragExit", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            // Drag exit of the hidden folder is handled by LauncherHiddenAppsFolder instead of the
            // original exit code.
            folder.handleDragExit((ViewGroup) chain.getThisObject());
            return null;
        }, dragObject);
        install.hook(FLYME_FOLDER, "addFolderContent", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            // Argument 0 is the ItemInfo and argument 1 the int value; the trailing boolean is not
            // passed on. The same handling is installed on both the Folder and FlymeFolder
            // declarations.
            folder.handleAddFolderContent((ViewGroup) chain.getThisObject(), chain.getArg(0),
                    (Integer) chain.getArg(1));
            return null;
        }, itemInfo, int.class, boolean.class);
        install.hook(FOLDER, "addFolderContent", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            folder.handleAddFolderContent((ViewGroup) chain.getThisObject(), chain.getArg(0),
                    (Integer) chain.getArg(1));
            return null;
        }, itemInfo, int.class, boolean.class);
        install.hook(FLYME_FOLDER, "removeFolderContent", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            // Only the ItemInfo array in argument 1 is passed on; the leading boolean is ignored
            // for the hidden folder.
            folder.handleRemoveFolderContent((ViewGroup) chain.getThisObject(), (Object[]) chain.getArg(1));
            return null;
        }, boolean.class, itemInfoArray);
        install.hook(FOLDER, "removeFolderContent", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            folder.handleRemoveFolderContent((ViewGroup) chain.getThisObject(), (Object[]) chain.getArg(1));
            return null;
        }, boolean.class, itemInfoArray);
        install.hook(FLYME_FOLDER, "onDropCompleteForIcon", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            // The drag object is passed on whole so the folder can read the dropped item itself.
            folder.handleDropCompleteForIcon((ViewGroup) chain.getThisObject(), chain.getArg(0));
            return null;
        }, dragObject);
        install.hook(FOLDER, "onDropCompleteForIcon", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            folder.handleDropCompleteForIcon((ViewGroup) chain.getThisObject(), chain.getArg(0));
            return null;
        }, dragObject);
        // For the hidden folder only the cached option bits change; nothing goes through the model.
        install.hook(FOLDER_INFO, "setOption", chain -> {
            Object info = chain.getThisObject();
            if (!folder.isHiddenFolderInfo(info)) return chain.proceed();
            int flag = (Integer) chain.getArg(0);
            boolean enabled = (Boolean) chain.getArg(1);
            int options = folderInfoOptions.getInt(info);
            // Sets or clears the flag bits in place: options 0b0101 with flag 0b0010 enabled gives
            // 0b0111, while flag 0b0100 disabled gives 0b0001.
            folderInfoOptions.setInt(info, enabled ? options | flag : options & ~flag);
            return null;
        }, int.class, boolean.class, modelWriter);
        // The hidden folder persists its own order instead of the database batch update.
        install.hook(FOLDER, "updateItemLocationsInDatabaseBatch", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            // Persists the order only when the boolean argument is not TRUE; false and null both
            // persist, and the original batch update never runs for the hidden folder.
            if (!Boolean.TRUE.equals(chain.getArg(0))) {
                folder.persistOrder((ViewGroup) chain.getThisObject());
            }
            return null;
        }, boolean.class);
        install.hook(FOLDER, "updateItemLocationsInDatabaseBatchMz", chain -> {
            if (!folder.isHiddenFolder(chain.getThisObject())) return chain.proceed();
            if (!Boolean.TRUE.equals(chain.getArg(0))) {
                folder.persistOrder((ViewGroup) chain.getThisObject());
            }
            return null;
        }, boolean.class);
        // Drags from the hidden folder or of its items target the attached hidden folder, with the
        // drag coordinates mapped into that folder.
        install.hook(DRAG_CONTROLLER, "findDropTarget", chain -> {
            Object controller = chain.getThisObject();
            Object dragObjectValue = dragControllerDragObject.get(controller);
            if (dragObjectValue != null) {
                Object source = dragObjectSource.get(dragObjectValue);
                Object info = dragObjectInfo.get(dragObjectValue);
                if (folder.isHiddenFolder(source) || folder.isHiddenFolderItem(info)) {
                    Object launcher = dragControllerActivity.get(controller);
                    // When no attached hidden folder is found, or the controller has no activity,
                    // the original drop-target search runs instead.
                    ViewGroup target = folder.resolveAttachedHiddenFolder(source, launcher);
                    if (target != null && launcher != null) {
                        // Reuses the controller's own temporary array, filling it with the raw
                        // arguments 0 and 1 before mapping.
                        int[] coordinates = (int[]) dragControllerCoordinates.get(controller);
                        coordinates[0] = (Integer) chain.getArg(0);
                        coordinates[1] = (Integer) chain.getArg(1);
                        Object layer = dragLayer.invoke(launcher);
                        // The call rewrites the array in place into coordinates relative to the
                        // target folder.
                        mapCoordinate.invoke(layer, target, coordinates);
                        // The mapped coordinates are written back to the drag object, so the
                        // folder sees its own local position on drop.
                        dragObjectX.setInt(dragObjectValue, coordinates[0]);
                        dragObjectY.setInt(dragObjectValue, coordinates[1]);
                        // Returning the folder view makes it the drop target without running the
                        // original search.
                        return target;
                    }
                }
            }
            return chain.proceed();
        }, int.class, int.class);
        // These methods are not hooked here but are still handed to the deoptimize callback.
        deoptimize.accept(folderClass.getDeclaredMethod("onDrop", dragObject, dragOptions));
        deoptimize.accept(folderClass.getDeclaredMethod(
                "onDropCompleted", android.view.View.class, dragObject, boolean.class));
        deoptimize.accept(folderClass.getDeclaredMethod("updateItemLocationsInDatabaseBatchMz", boolean.class));
        deoptimize.accept(dragController.getDeclaredMethod("checkTouchMove", int.class, int.class));
        deoptimize.accept(dragController.getDeclaredMethod("onDriverDragEnd", float.class, float.class));

        // Handles for the popup hooks below, all looked up once at install time.
        Class<?> bubbleView = appLoader.loadClass(
                "com.android.launcher3.BubbleTextView");
        Method itemTarget = itemInfo.getMethod("getTargetComponent");
        Field itemType = itemInfo.getField("itemType");
        Field itemUser = itemInfo.getField("user");
        Method getLauncher = legacy.getMethod("getLauncher", Context.class);
        Method closeFloating = appLoader.loadClass(
                "com.android.launcher3.AbstractFloatingView").getMethod(
                        "closeAllOpenViews", activityContext);
        Method openPopup = appLoader.loadClass(POPUP).getMethod(
                "getOpen", Context.class);
        Method populate = appLoader.loadClass(POPUP).getDeclaredMethod(
                "populateAndShowRowsFlyme", legacy, bubbleView, int.class);
        // The hide/unhide entry is added after Flyme has filled its system shortcut container.
        Class<?> container = appLoader.loadClass(CONTAINER);
        Method setShortcuts = container.getDeclaredMethod(
                "setShortcuts", LayoutInflater.class, List.class, boolean.class);
        Method inflateShortcut = container.getDeclaredMethod(
                "inflate", LayoutInflater.class, int.class, List.class, boolean.class);
        install.hook(
                POPUP, populate.getName(), chain -> {
                    // Argument 1 is the long-pressed BubbleTextView; its tag is the launcher item
                    // it shows.
                    View view = (View) chain.getArg(1);
                    // The settings callback gets the view's context before menuEnabled is read
                    // below.
                    settings.accept(view.getContext());
                    Object item = view.getTag();
                    boolean unhide = folder.isHiddenFolderItem(item);
                    // Only app items of the current user get the entry.
                    boolean launcherItem = item != null && itemInfo.isInstance(item)
                            && itemType.getInt(item) == 0
                            && itemTarget.invoke(item) != null
                            && android.os.Process.myUserHandle().equals(itemUser.get(item));
                    // Hidden-folder items always get the unhide entry; other items get the hide
                    // entry only while the menu toggle is on.
                    boolean displayed = launcherItem
                            && (unhide || menuEnabled.getAsBoolean());
                    if (!displayed) return chain.proceed();
                    // Earlier values are saved and restored in finally, so a nested or throwing
                    // call leaves the thread-locals as they were before.
                    View previousIcon = menuIcon.get();
                    Boolean previousUnhide = menuUnhide.get();
                    menuIcon.set(view);
                    menuUnhide.set(unhide);
                    try {
                        return chain.proceed();
                    } finally {
                        if (previousIcon == null) {
                            menuIcon.remove();
                        } else {
                            menuIcon.set(previousIcon);
                        }
                        if (previousUnhide == null) {
                            menuUnhide.remove();
                        } else {
                            menuUnhide.set(previousUnhide);
                        }
                    }
                }, legacy, bubbleView, int.class);
        install.hook(
                CONTAINER, setShortcuts.getName(), chain -> {
                    // Runs after the launcher fills its own shortcuts; a null icon means this
                    // container was not filled from a qualifying popup.
                    Object result = chain.proceed();
                    View icon = menuIcon.get();
                    if (icon == null) return result;
                    boolean unhide = Boolean.TRUE.equals(menuUnhide.get());
                    try {
                        ViewGroup parent = (ViewGroup) chain.getThisObject();
                        // The rows container is read from the private mNormalLayout field on every
                        // call, using the runtime class of the container.
                        ViewGroup rows = (ViewGroup) field(parent.getClass(),
                                "mNormalLayout").get(parent);
                        Context context = icon.getContext();
                        int layout = context.getResources().getIdentifier(
                                "item_system_shortcut", "layout", context.getPackageName());
                        // A zero identifier means the layout is missing; the exception is caught
                        // below and logged, and the popup keeps its built-in entries.
                        if (layout == 0) throw new IllegalStateException(
                                "Missing Flyme item_system_shortcut");
                        View shortcut = ((LayoutInflater) chain.getArg(0)).inflate(
                                layout, rows, false);
                        // The inflated shortcut view exposes its label and icon through public
                        // getTxtView and getIcon methods, called here by reflection.
                        TextView text = (TextView) shortcut.getClass().getMethod(
                                "getTxtView").invoke(shortcut);
                        ImageView iconView = (ImageView) shortcut.getClass().getMethod(
                                "getIcon").invoke(shortcut);
                        text.setText(unhide ? "取消隐藏" : "隐藏");
                        Drawable drawable = resolveShortcutIcon(context, unhide);
                        if (drawable != null) {
                            // Tint the icon with the label's text color.
                            iconView.setBackground(drawable.mutate());
                            iconView.setBackgroundTintList(ColorStateList.valueOf(
                                    text.getCurrentTextColor()));
                        }
                        // The click handler reads the settings again; a hide click is ignored if
                        // the menu toggle was turned off after the popup opened, while unhide is
                        // always allowed.
                        shortcut.setOnClickListener(view -> {
                            try {
                                settings.accept(context);
                                if (!unhide && !menuEnabled.getAsBoolean()) return;
                                // The target is read from the icon's tag at click time; a null
                                // target ends the click with no change.
                                ComponentName target = (ComponentName) itemTarget.invoke(
                                        icon.getTag());
                                if (target == null) return;
                                Object launcherObject = getLauncher.invoke(null, context);
                                String packageName = target.getPackageName();
                                if (unhide) {
                                    // Unhide closes the open popup with animation; hide instead
                                    // closes every open floating view of the launcher.
                                    Object popup = openPopup.invoke(null, launcherObject);
                                    if (popup != null) popup.getClass()
                                            .getMethod("close", boolean.class)
                                            .invoke(popup, true);
                                    // The hidden list lives either in the privacy space or in the
                                    // module's settings provider; a provider reply that is null or
                                    // lacks a true success flag is turned into an exception.
                                    if (folder.isUsingPrivacySpace(context)) {
                                        PrivacySpaceStore.removePackage(
                                                context, appLoader, packageName);
                                    } else {
                                        Bundle saved = context.getContentResolver().call(
                                                ModuleSettings.URI,
                                                "unhide_launcher_application",
                                                packageName, null);
                                        if (saved == null || !saved.getBoolean("success")) {
                                            throw new IllegalStateException("取消隐藏失败");
                                        }
                                    }
                                    // The folder refresh needs a Context, so it is skipped when
                                    // getLauncher returns something else.
                                    if (launcherObject instanceof Context)
                                        folder.refreshActive((Context) launcherObject);
                                    Toast.makeText(context, "已取消隐藏", Toast.LENGTH_SHORT).show();
                                } else {
                                    closeFloating.invoke(null, launcherObject);
                                    if (folder.isUsingPrivacySpace(context)) {
                                        PrivacySpaceStore.addPackages(
                                                context, appLoader, Collections.singletonList(packageName));
                                    } else {
                                        Bundle saved = context.getContentResolver().call(
                                                ModuleSettings.URI,
                                                "hide_launcher_application",
                                                packageName, null);
                                        if (saved == null || !saved.getBoolean("success")) {
                                            throw new IllegalStateException("保存隐藏应用失败");
                                        }
                                    }
                                    Toast.makeText(context, "已隐藏", Toast.LENGTH_SHORT).show();
                                }
                            } catch (ReflectiveOperationException | RuntimeException e) {
                                // Any reflective or runtime failure in either branch is logged and
                                // shown as a long toast carrying the exception message.
                                log.accept(unhide ? "Cannot unhide launcher application"
                                        : "Cannot hide launcher application", e);
                                Toast.makeText(context, (unhide ? "取消隐藏失败：" : "隐藏失败：")
                                        + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                        // The new view is added both to the rows container and to the
                        // mShortcutViews list, so the container treats it like its own entries.
                        rows.addView(shortcut);
                        @SuppressWarnings("rawtypes")
                        List shortcuts = (List) field(parent.getClass(),
                                "mShortcutViews").get(parent);
                        shortcuts.add(shortcut);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        log.accept("Cannot add Flyme hide/unhide shortcut", e);
                    }
                    return result;
                }, LayoutInflater.class, List.class, boolean.class);
        deoptimize.accept(populate);
        deoptimize.accept(setShortcuts);
        deoptimize.accept(inflateShortcut);

        Class<?> pinch = appLoader.loadClass(PINCH);
        Class<?> spread = appLoader.loadClass(PINCH + "$MultiTouchObjectCanvasClass");
        Class<?> positionAndScaleClass = appLoader.loadClass(
                "com.meizu.flyme.launcher.uioverrides.MultiTouchController$PositionAndScale");
        Class<?> pointInfo = appLoader.loadClass(
                "com.meizu.flyme.launcher.uioverrides.MultiTouchController$PointInfo");
        // The synthetic this$0 field gives the enclosing pinch controller of the spread callback
        // object.
        Field spreadOuter = field(spread, "this$0");
        Field pinchLauncher = field(pinch, "mContext");
        Method scale = positionAndScaleClass.getMethod("getScale");
        Method touchPoints = pointInfo.getMethod("getNumTouchPoints");
        // The static NORMAL launcher state, passed to isInState to tell whether the workspace is
        // in its normal state.
        Object normal = appLoader.loadClass(
                "com.android.launcher3.LauncherState").getField("NORMAL").get(null);
        Method inNormal = flyme.getMethod("isInState", appLoader.loadClass(
                "com.android.launcher3.statemanager.BaseState"));
        Method folderOpened = flyme.getMethod("isFolderOpened");
        Method launcherAnimating = flyme.getMethod("isAnimatingLauncherContent");
        // A new gesture starts on ACTION_DOWN, which allows the spread to open the folder again.
        Method controllerIntercept = pinch.getDeclaredMethod(
                "onControllerInterceptTouchEvent", MotionEvent.class);
        install.hook(PINCH, controllerIntercept.getName(), chain -> {
            if (((MotionEvent) chain.getArg(0)).getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Clearing the controller on each new touch-down lets the next gesture open the
                // folder again.
                opened.remove(chain.getThisObject());
            }
            return chain.proceed();
        }, MotionEvent.class);
        // A two-finger spread on the normal workspace opens the hidden folder.
        Method setPositionAndScale = spread.getDeclaredMethod(
                "setPositionAndScale", Object.class, positionAndScaleClass, pointInfo);
        install.hook(spread.getName(), setPositionAndScale.getName(), chain -> {
            // The launcher is read from the controller's mContext field, which is cast to Context
            // before any checks run.
            Object pinchController = spreadOuter.get(chain.getThisObject());
            Context context = (Context) pinchLauncher.get(pinchController);
            settings.accept(context);
            if (!spreadEnabled.getAsBoolean()
                    || pinchController.getClass() != pinch
                    || !flyme.isInstance(context)
                    || !(Boolean) inNormal.invoke(context, normal)
                    || (Boolean) folderOpened.invoke(context)
                    || (Boolean) launcherAnimating.invoke(context)
                    || (Integer) touchPoints.invoke(chain.getArg(2)) != 2) {
                return chain.proceed();
            }
            // Once the folder has opened in this gesture, every later scale update returns true
            // without calling the original, so the workspace does not scale.
            if (opened.contains(pinchController)) return true;
            float value = (Float) scale.invoke(chain.getArg(1));
            // Rounds the scale's exponent in base 1.25: scale 1.25 gives 1 and opens the folder,
            // 1.1 gives 0.43 which rounds to 0 and falls through, so the threshold is near 1.118;
            // a pinch-in below 1 gives a negative exponent.
            long exponent = Math.round(Math.log(value) / Math.log(1.25D));
            if (exponent <= 0) return chain.proceed();
            try {
                // Open once per gesture; the rest of the gesture is consumed.
                opened.add(pinchController);
                folder.openFromSpread(context);
                return true;
            } catch (RuntimeException e) {
                opened.remove(pinchController);
                log.accept("Cannot open hidden applications folder from spread", e);
                return chain.proceed();
            }
        }, Object.class, positionAndScaleClass, pointInfo);
        deoptimize.accept(controllerIntercept);
        deoptimize.accept(setPositionAndScale);
        // A null throwable marks this log entry as an information message rather than a failure.
        log.accept("Flyme launcher hidden folder, shortcut and spread gesture hooks registered", null);
    }

    /**
     * Strips the open extra from the intent it reads, so the same intent seen again on a later
     * resume or redelivery returns false; a null intent returns false.
     */
    private static boolean consumeOpenHiddenRequest(Intent intent) {
        if (intent == null
                || !intent.getBooleanExtra("flymemod_open_hidden_apps", false)) {
            return false;
        }
        intent.removeExtra("flymemod_open_hidden_apps");
        return true;
    }

    /**
     * Same consume-once rule as the open request, for the migrate extra.
     */
    private static boolean consumeMigrateHiddenRequest(Intent intent) {
        if (intent == null
                || !intent.getBooleanExtra("flymemod_migrate_hidden_apps", false)) {
            return false;
        }
        intent.removeExtra("flymemod_migrate_hidden_apps");
        return true;
    }

    /**
     * The unhide entry tries the visible-password icon first; on failure, and always for hide, the
     * invisible icon is used; null leaves the shortcut without an icon.
     */
    private static Drawable resolveShortcutIcon(Context context, boolean unhide) {
        if (unhide) {
            try {
                return LauncherIconEditor.flymeDrawable(context, "mc_ic_password_visible");
            } catch (RuntimeException ignored) {
                // Fall back to the invisible icon below.
            }
        }
        try {
            return LauncherIconEditor.flymeDrawable(context, "mc_ic_password_invisible");
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Finds only fields declared directly on the given class, not inherited ones, and makes them
     * accessible for the reflective reads and writes above.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
