/*
 * Joins the app's Settings.Global, Secure and System to the phone stand-in (stubs/bin): they read
 * and write the store of the stand-in `settings` command that root jobs run, the state folder's
 * settings/<namespace>/<key>, so a value put as root is what the app reads back. Users are not kept
 * apart, as in the stand-in.
 */
package dev.ralrolio.flymemod;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class DeviceSettingsShadows {
    /**
     * The folder is read from FLYMEMOD_DEVICE_STATE, or else is the relative target/device-state
     * under the working folder. ComponentsTest looks for su.log in the same folder.
     */
    static final File STATE = new File(System.getenv().getOrDefault("FLYMEMOD_DEVICE_STATE", "target/device-state"));

    /**
     * Each setting gets its own file; global wifi_on, for example, lives at
     * STATE/settings/global/wifi_on.
     */
    private static File file(String namespace, String name) {
        return new File(STATE, "settings/" + namespace + "/" + name);
    }

    /**
     * The whole file is the value, untrimmed. A missing or unreadable file reads as null, just as
     * an unset setting does.
     */
    private static String get(String namespace, String name) {
        try {
            return new String(Files.readAllBytes(file(namespace, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException missing) {
            return null;
        }
    }

    /**
     * A null value deletes the file; otherwise parent folders are created and the file is
     * replaced. An IOException returns false without notifying anyone. On success, observers of
     * the setting's uri are told, when a resolver is given.
     */
    private static boolean put(ContentResolver resolver, Uri uri, String namespace, String name, String value) {
        File file = file(namespace, name);
        try {
            if (value == null) Files.deleteIfExists(file.toPath());
            else {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return false;
        }
        if (resolver != null) resolver.notifyChange(uri, null);
        return true;
    }

    @Implements(Settings.Global.class)
    public static final class GlobalTable {
        @Implementation
        protected static String getStringForUser(ContentResolver resolver, String name, int user) {
            return get("global", name);
        }

        /**
         * The tag, default and restore flags are ignored; only the value is kept.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value,
                String tag, boolean makeDefault, int user, boolean overrideableByRestore) {
            // The uri is the standard one for the name, so a ContentObserver registered on
            // Settings.Global.getUriFor(name) sees the change.
            return put(resolver, Settings.Global.getUriFor(name), "global", name, value);
        }
    }

    @Implements(Settings.Secure.class)
    public static final class SecureTable {
        @Implementation
        protected static String getStringForUser(ContentResolver resolver, String name, int user) {
            return get("secure", name);
        }

        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value,
                String tag, boolean makeDefault, int user, boolean overrideableByRestore) {
            return put(resolver, Settings.Secure.getUriFor(name), "secure", name, value);
        }
    }

    @Implements(Settings.System.class)
    public static final class SystemTable {
        @Implementation
        protected static String getStringForUser(ContentResolver resolver, String name, int user) {
            return get("system", name);
        }

        /**
         * The System version of this method has no tag or makeDefault parameters, so this
         * signature differs to match the platform's and be picked up as its implementation.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value,
                int user, boolean overrideableByRestore) {
            return put(resolver, Settings.System.getUriFor(name), "system", name, value);
        }
    }
}
