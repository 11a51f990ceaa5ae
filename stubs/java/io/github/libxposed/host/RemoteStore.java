/*
 * Stand-in for the Xposed framework's storage of a module's remote preferences and remote files:
 * one folder on this machine that the app side (XposedService) and the module side (XposedHost)
 * both use. The folder is the system property flymemod.xposed.dir, else the environment variable
 * FLYMEMOD_XPOSED_DIR, else target/xposed under the working directory. Preferences groups live in
 * prefs/<group>, remote files in files/<name>.
 */
package io.github.libxposed.host;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class RemoteStore {
    private static final Map<File, Preferences> GROUPS = new ConcurrentHashMap<>();

    private RemoteStore() {
    }

    public static File folder() {
        String env = System.getenv("FLYMEMOD_XPOSED_DIR");
        return new File(System.getProperty("flymemod.xposed.dir", env != null ? env : "target/xposed"));
    }

    /** One instance per group file, so a commit on one side reaches listeners on the other. */
    public static SharedPreferences preferences(String group) {
        return GROUPS.computeIfAbsent(new File(new File(folder(), "prefs"), group).getAbsoluteFile(), Preferences::new);
    }

    public static File file(String name) {
        return new File(new File(folder(), "files"), name);
    }

    public static String[] list() {
        String[] names = new File(folder(), "files").list();
        return names != null ? names : new String[0];
    }

    public static ParcelFileDescriptor open(String name, int mode) throws FileNotFoundException {
        File file = file(name);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, mode);
    }

    /** A group kept as a serialized map; read again whenever the file changed on disk. */
    private static final class Preferences implements SharedPreferences {
        private final File file;
        private final Set<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArraySet<>();
        private HashMap<String, Object> values = new HashMap<>();
        private long stamp = -1;

        Preferences(File file) {
            this.file = file;
        }

        @SuppressWarnings("unchecked")
        private synchronized HashMap<String, Object> values() {
            long now = file.lastModified() ^ file.length();
            if (now != stamp) {
                stamp = now;
                values = new HashMap<>();
                if (file.isFile()) {
                    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                        values = (HashMap<String, Object>) in.readObject();
                    } catch (IOException | ClassNotFoundException e) {
                        throw new IllegalStateException("Cannot read " + file, e);
                    }
                }
            }
            return values;
        }

        private synchronized Object get(String key, Object fallback) {
            Object value = values().get(key);
            return value != null ? value : fallback;
        }

        @Override public Map<String, ?> getAll() { synchronized (this) { return new HashMap<>(values()); } }
        @Override public String getString(String key, String fallback) { return (String) get(key, fallback); }
        @SuppressWarnings("unchecked")
        @Override public Set<String> getStringSet(String key, Set<String> fallback) {
            Object value = get(key, fallback);
            return value != null ? new HashSet<>((Set<String>) value) : null;
        }
        @Override public int getInt(String key, int fallback) { return (Integer) get(key, fallback); }
        @Override public long getLong(String key, long fallback) { return (Long) get(key, fallback); }
        @Override public float getFloat(String key, float fallback) { return (Float) get(key, fallback); }
        @Override public boolean getBoolean(String key, boolean fallback) { return (Boolean) get(key, fallback); }
        @Override public boolean contains(String key) { synchronized (this) { return values().containsKey(key); } }
        /**
         * Listeners are held strongly here. Android's SharedPreferences keeps them only weakly, so
         * there a listener with no other reference can be dropped.
         */
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.add(l); }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.remove(l); }

        @Override
        public Editor edit() {
            return new Editor() {
                private final Map<String, Object> changes = new HashMap<>();
                private boolean clear;

                private Editor put(String key, Object value) { changes.put(key, value); return this; }
                @Override public Editor putString(String key, String value) { return put(key, value); }
                @Override public Editor putStringSet(String key, Set<String> value) { return put(key, value != null ? new HashSet<>(value) : null); }
                @Override public Editor putInt(String key, int value) { return put(key, value); }
                @Override public Editor putLong(String key, long value) { return put(key, value); }
                @Override public Editor putFloat(String key, float value) { return put(key, value); }
                @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
                @Override public Editor remove(String key) { return put(key, null); }
                @Override public Editor clear() { clear = true; return this; }
                // apply here writes to disk and notifies listeners before it returns, and it drops
                // a failed rename. Android's apply returns at once and writes asynchronously.
                @Override public void apply() { commit(); }

                @Override
                public boolean commit() {
                    Set<String> changed = new HashSet<>(changes.keySet());
                    synchronized (Preferences.this) {
                        HashMap<String, Object> next = new HashMap<>(values());
                        if (clear) next.clear();
                        changes.forEach((key, value) -> {
                            if (value == null) next.remove(key); else next.put(key, value);
                        });
                        file.getParentFile().mkdirs();
                        File temporary = new File(file.getPath() + ".tmp");
                        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
                            out.writeObject(next);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        if (!temporary.renameTo(file)) return false;
                        values = next;
                        stamp = file.lastModified() ^ file.length();
                    }
                    for (OnSharedPreferenceChangeListener listener : listeners) {
                        // Every key put in the editor is reported, even one set to its old value,
                        // and on the committing thread. Android skips keys whose value did not
                        // change and calls listeners on the main thread.
                        for (String key : changed) listener.onSharedPreferenceChanged(Preferences.this, key);
                    }
                    return true;
                }
            };
        }
    }
}
