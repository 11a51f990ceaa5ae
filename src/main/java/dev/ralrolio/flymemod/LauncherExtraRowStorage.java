/*
 * Builds, once per app data directory, a separate copy of the launcher's databases, preferences
 * and files, and later repairs widget rows in that copy. prepare holds an exclusive file lock and
 * builds the copy in a staging directory. It publishes the copy by renaming only after a ready
 * marker exists; on any failure it releases the widget ids it allocated and deletes the staging
 * tree. Each database goes through snapshot, which gives the widget rows in its favorites table
 * freshly allocated and bound ids via cloneWidgets, sharing one source-to-copy map across all
 * databases. After publishing, each call runs repairPendingWidgets instead, and path resolves
 * files inside the copy.
 */
package dev.ralrolio.flymemod;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** Produces an isolated launcher dataset. */
final class LauncherExtraRowStorage {
    private LauncherExtraRowStorage() {}

    /**
     * Callers in other processes block on the lock, so only one builds the snapshot and the rest
     * find the ready marker. Build failures propagate as IOException or RuntimeException, while
     * repair failures are only reported through log.
     */
    static void prepare(Context context, BiConsumer<String, Throwable> log) throws IOException {
        File root = new File(context.getDataDir(), LauncherExtraRowPolicy.DIRECTORY);
        try (RandomAccessFile lockFile = new RandomAccessFile(
                new File(context.getDataDir(), LauncherExtraRowPolicy.DIRECTORY + ".lock"), "rw");
                FileLock ignored = lockFile.getChannel().lock()) {
            // Whether the ready marker exists decides between building a new copy and repairing
            // the existing one.
            if (!new File(root, "ready").isFile()) {
                File staging = new File(context.getDataDir(),
                        LauncherExtraRowPolicy.DIRECTORY + ".initializing");
                // Clears a staging tree left behind by an interrupted earlier run, so its stale
                // files cannot end up in the new copy.
                removeTree(staging);
                mkdir(staging);
                // Records every widget id allocated below, so the catch block can give them all
                // back if the build fails.
                ArrayList<Integer> allocatedWidgets = new ArrayList<>();
                AppWidgetHost sourceWidgetHost =
                        new AppWidgetHost(context, LauncherExtraRowPolicy.WIDGET_HOST);
                try {
                    // Shared across all databases: a source widget id found in several databases
                    // is cloned once, and every database gets the same new id.
                    Map<Integer, WidgetCopy> clonedWidgets = new HashMap<>();
                    File stagedDatabases = new File(staging, "databases");
                    mkdir(stagedDatabases);
                    File sourceDatabases = new File(context.getDataDir(), "databases");
                    File[] databaseFiles = sourceDatabases.listFiles();
                    if (databaseFiles != null) {
                        for (File database : databaseFiles) {
                            String databaseName = database.getName();
                            // Only main database files are snapshotted; VACUUM INTO writes a
                            // self-contained file, so WAL, shared-memory and journal side files
                            // are not copied.
                            if (database.isFile() && !databaseName.endsWith("-wal")
                                    && !databaseName.endsWith("-shm")
                                    && !databaseName.endsWith("-journal")) {
                                snapshot(database, new File(stagedDatabases, databaseName),
                                        context, sourceWidgetHost, clonedWidgets, allocatedWidgets);
                            }
                        }
                    }
                    copyPreferences(new File(context.getDataDir(), "shared_prefs"),
                            new File(staging, "shared_prefs"));
                    copyFiles(new File(context.getDataDir(), "files"), new File(staging, "files"));
                    // Written last inside staging, so the marker appears only after every
                    // database, preference and file copy has succeeded.
                    if (!new File(staging, "ready").createNewFile()) {
                        throw new IOException("Cannot mark snapshot complete");
                    }
                    // Publishing with a single rename means root never exists in a half-built
                    // state.
                    if (!staging.renameTo(root)) {
                        throw new IOException("Cannot publish isolated launcher snapshot");
                    }
                } catch (IOException | RuntimeException e) {
                    // Releases the ids so the host keeps no widget bindings that no published copy
                    // refers to.
                    for (int id : allocatedWidgets) {
                        sourceWidgetHost.deleteAppWidgetId(id);
                    }
                    removeTree(staging);
                    throw e;
                }
            } else {
                try {
                    // A runtime failure here is logged, and the existing copy is kept rather than
                    // rebuilt.
                    repairPendingWidgets(context, context.getDataDir(), root);
                } catch (RuntimeException e) {
                    log.accept("Cannot repair pending widget configuration; retaining isolated layout", e);
                }
            }
        }
    }

    /**
     * Copies one database with VACUUM INTO through an in-memory connection that attaches the
     * source. If the copy has a favorites table, its widget ids are rewritten inside one
     * transaction, so a failure rolls back every row change in that database.
     */
    private static void snapshot(File source, File target, Context context, AppWidgetHost host,
            Map<Integer, WidgetCopy> clones, ArrayList<Integer> allocated) {
        try (SQLiteDatabase database = SQLiteDatabase.create(null)) {
            database.execSQL("ATTACH DATABASE ? AS seed", new Object[] {source.getAbsolutePath()});
            // VACUUM INTO requires a target that does not exist yet, which the freshly emptied
            // staging directory provides.
            database.execSQL("VACUUM seed INTO ?", new Object[] {target.getAbsolutePath()});
        }
        try (SQLiteDatabase cloned = SQLiteDatabase.openOrCreateDatabase(target, null)) {
            boolean hasFavorites;
            try (Cursor cursor = cloned.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='favorites'", null)) {
                hasFavorites = cursor.moveToFirst();
            }
            // Databases without a favorites table stay plain copies.
            if (!hasFavorites) { return; }
            cloned.beginTransaction();
            try {
                cloneWidgets(cloned, context, host, clones, allocated);
                cloned.setTransactionSuccessful();
            } finally {
                cloned.endTransaction();
            }
        }
    }

    /**
     * For each distinct non-negative widget id in rows with itemType 4, allocates a new id and
     * tries to bind it to the same provider and profile, using options derived from the source
     * widget's options. All matching rows are then pointed at the new id. Example: when id 12
     * appears in two databases, both end up with the single id allocated the first time 12 was
     * seen, because clones is checked first.
     */
    private static void cloneWidgets(SQLiteDatabase database, Context context, AppWidgetHost host,
            Map<Integer, WidgetCopy> clones, ArrayList<Integer> allocated) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        try (Cursor widgets = database.rawQuery("SELECT DISTINCT appWidgetId FROM favorites "
                + "WHERE itemType=4 AND appWidgetId>=0", null)) {
            while (widgets.moveToNext()) {
                int sourceId = widgets.getInt(0);
                WidgetCopy copy = clones.get(sourceId);
                if (copy == null) {
                    int appWidgetId = host.allocateAppWidgetId();
                    allocated.add(appWidgetId);
                    AppWidgetProviderInfo provider = manager.getAppWidgetInfo(sourceId);
                    String componentName =
                            provider == null ? "" : provider.provider.flattenToString();
                    boolean bound = provider != null && manager.bindAppWidgetIdIfAllowed(appWidgetId,
                            provider.getProfile(), provider.provider, LauncherWidgetClone.options(
                                    manager.getAppWidgetOptions(sourceId), sourceId,
                                    LauncherWidgetClone.isQuotes(componentName)));
                    // restored is 25 when binding failed or was skipped, 0 when no configure
                    // activity is declared or the provider is stock or quotes, and 4 otherwise;
                    // bit 4 is what repairPendingWidgets later looks for and clears.
                    int restored = !bound
                            ? 25
                            : provider.configure == null
                                    || LauncherWidgetClone.isStock(componentName)
                                    || LauncherWidgetClone.isQuotes(componentName)
                                    ? 0 : 4;
                    copy = new WidgetCopy(appWidgetId, restored);
                    clones.put(sourceId, copy);
                }
                // Runs for cached copies too, so each database's rows are rewritten to the shared
                // new id.
                ContentValues values = new ContentValues();
                values.put("appWidgetId", copy.id());
                values.put("restored", copy.restored());
                database.update("favorites", values,
                        "itemType=4 AND appWidgetId=?",
                        new String[] {Integer.toString(sourceId)});
            }
        }
    }

    /**
     * Pairs each copied database with the live database of the same name. Clears bit 4 of restored
     * on widget rows whose stock or quotes provider is bound to the allocated id. Rows with other
     * providers, unbound ids or a provider mismatch keep the bit for a later call.
     */
    private static void repairPendingWidgets(Context context, File liveRoot, File isolatedRoot) {
        File[] databases = new File(isolatedRoot, "databases").listFiles();
        if (databases == null) { return; }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (File isolated : databases) {
            if (!isolated.isFile() || isolated.getName().endsWith("-wal")
                    || isolated.getName().endsWith("-shm")
                    || isolated.getName().endsWith("-journal")) { continue; }
            File live = new File(new File(liveRoot, "databases"), isolated.getName());
            // Skipped without a live counterpart, since quotes rows need the live row to check
            // their mapping.
            if (!live.isFile()) { continue; }
            try (SQLiteDatabase isolatedDatabase = SQLiteDatabase.openDatabase(
                    isolated.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                    SQLiteDatabase source = SQLiteDatabase.openDatabase(
                            live.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                boolean hasFavorites;
                try (Cursor hasTable = isolatedDatabase.rawQuery(
                        "SELECT 1 FROM sqlite_master WHERE type='table' AND name='favorites'",
                        null)) {
                    hasFavorites = hasTable.moveToFirst();
                }
                if (!hasFavorites) { continue; }
                try (Cursor pending = isolatedDatabase.rawQuery(
                        "SELECT _id,appWidgetId,appWidgetProvider,restored FROM favorites "
                                + "WHERE itemType=4 AND (restored & 4)!=0", null)) {
                    while (pending.moveToNext()) {
                        int allocatedId = pending.getInt(1);
                        String componentName = pending.getString(2);
                        if (!LauncherWidgetClone.isStock(componentName)
                                && !LauncherWidgetClone.isQuotes(componentName)) { continue; }
                        AppWidgetProviderInfo selected =
                                manager.getAppWidgetInfo(allocatedId);
                        if (selected == null) { continue; }
                        // Skips the row if the allocated id is now bound to a different provider
                        // than the row records.
                        if (!componentName.equals(selected.provider.flattenToString())) {
                            continue;
                        }
                        Bundle options = manager.getAppWidgetOptions(allocatedId);
                        // A quotes widget not yet marked complete in its options is cleared only
                        // when the live database has a row with the same _id and provider whose
                        // widget id differs from the allocated one and is bound to the same
                        // provider and profile.
                        if (LauncherWidgetClone.isQuotes(componentName)
                                && !options.getBoolean(LauncherWidgetClone.COMPLETE)) {
                            boolean sourceMapped;
                            try (Cursor mapped = source.rawQuery(
                                    "SELECT appWidgetId FROM favorites WHERE _id=? AND "
                                            + "itemType=4 AND appWidgetProvider=?",
                                    new String[] {pending.getString(0), componentName})) {
                                sourceMapped = mapped.moveToFirst();
                                if (sourceMapped) {
                                    AppWidgetProviderInfo placed =
                                            manager.getAppWidgetInfo(mapped.getInt(0));
                                    if (mapped.getInt(0) == allocatedId
                                            || placed == null
                                            || !placed.provider.equals(selected.provider)
                                            || !placed.getProfile()
                                                    .equals(selected.getProfile())) {
                                        sourceMapped = false;
                                    } else if (options.getInt(LauncherWidgetClone.SOURCE, -1)
                                            != mapped.getInt(0)) {
                                        // Rewrites the clone's options to name the live widget id
                                        // when they name a different source.
                                        manager.updateAppWidgetOptions(allocatedId,
                                                LauncherWidgetClone.options(options,
                                                        mapped.getInt(0),
                                                        LauncherWidgetClone.isQuotes(
                                                                componentName)));
                                    }
                                }
                            }
                            if (!sourceMapped) {
                                continue;
                            }
                        }
                        ContentValues values = new ContentValues();
                        // Clears only bit 4 and keeps the other bits; for example, restored 5
                        // becomes 1.
                        values.put("restored",
                                pending.getInt(3) & ~4);
                        // Matching on both _id and the allocated id leaves the row unchanged if
                        // its widget id changed after it was read.
                        isolatedDatabase.update("favorites", values,
                                "_id=? AND appWidgetId=?",
                                new String[] {pending.getString(0),
                                        Integer.toString(allocatedId)});
                    }
                }
            }
        }
    }

    /**
     * Pairs a newly allocated widget id with the restored value written to every row that
     * referenced the same source id.
     */
    private record WidgetCopy(int id, int restored) {}

    /**
     * Copies each XML preference file, taking its .bak sibling when one exists. Other files and
     * subdirectories are skipped, and a missing source directory leaves an empty target.
     */
    private static void copyPreferences(File source, File target) throws IOException {
        mkdir(target);
        File[] files = source.listFiles();
        if (files == null) { return; }
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".xml")) { continue; }
            File backup = new File(file.getPath() + ".bak");
            Files.copy((backup.isFile() ? backup : file).toPath(),
                    new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Recursively copies regular files and directories, skipping symbolic links so the copy never
     * follows a link out of the tree; other entry types are ignored.
     */
    private static void copyFiles(File source, File target) throws IOException {
        mkdir(target);
        File[] children = source.listFiles();
        if (children == null) { return; }
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath())) { continue; }
            File destination = new File(target, child.getName());
            if (child.isDirectory()) {
                copyFiles(child, destination);
            } else if (child.isFile()) {
                Files.copy(child.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Resolves a file inside the copy's type subdirectory and creates that directory if needed.
     * Only the last path component of name is used, so "a/b.db" yields type/b.db. Neither the lock
     * nor the ready marker is checked.
     */
    static File path(Context context, String type, String name) {
        File root = new File(new File(context.getDataDir(), LauncherExtraRowPolicy.DIRECTORY),
                type);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IllegalStateException("Cannot create isolated launcher " + type);
        }
        return new File(root, new File(name).getName());
    }

    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
    }

    /**
     * Deletes depth first, so each directory is empty before it is deleted; any entry that cannot
     * be deleted aborts with IOException.
     */
    private static void removeTree(File fileOrDirectory) throws IOException {
        if (!fileOrDirectory.exists()) { return; }
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) { removeTree(child); }
        }
        if (!fileOrDirectory.delete()) {
            throw new IOException("Cannot remove incomplete snapshot " + fileOrDirectory);
        }
    }
}
