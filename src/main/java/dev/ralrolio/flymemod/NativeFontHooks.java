/*
 * Loads a font snapshot manifest named in the module's remote preferences, opens every listed
 * snapshot file, and passes the target paths and raw descriptors to a native library. At most one
 * real attempt is made: attempted is set as soon as a manifest name is found, so after any later
 * failure the next call returns at once. Path i always pairs with descriptor i, because both lists
 * are filled in manifest order. Descriptors are closed in the finally block once configure has
 * returned, whether or not setup succeeded.
 */
package dev.ralrolio.flymemod;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class NativeFontHooks {
    private static boolean active;
    private static boolean attempted;

    private NativeFontHooks() {
    }

    public static boolean isActive() {
        return active;
    }

    public static synchronized void hook(XposedInit module) {
        // Returns early below Android 10, after a success, or once an attempt has begun.
        if (active || attempted || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        var descriptors = new ArrayList<ParcelFileDescriptor>();
        try {
            var prefs = module.getRemotePreferences(SystemFontHooks.PREFS);
            var manifest = prefs.getString("native_manifest", "");
            // Returning here, before attempted is set, lets a later call try again once the
            // preferences name a manifest.
            if (manifest.isEmpty()) return;
            attempted = true;

            var targets = new ArrayList<String>();
            var files = new ArrayList<String>();
            // Each manifest line: absolute target path, a tab, then the snapshot file name.
            try (var reader = new BufferedReader(new InputStreamReader(
                    new ParcelFileDescriptor.AutoCloseInputStream(module.openRemoteFile(manifest)),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so "/a\tb\t" yields three fields
                    // and the line is rejected.
                    var fields = line.split("\\t", -1);
                    // A single bad line rejects the whole manifest, and configure is never called.
                    if (fields.length != 2 || !fields[0].startsWith("/")
                            || !fields[1].matches("native(font|cfg)_[0-9a-f]{64}\\.(font|xml)")) {
                        throw new IOException("Invalid native font snapshot");
                    }
                    targets.add(fields[0]);
                    files.add(fields[1]);
                    // The check runs after the add, so 128 lines pass and the 129th throws.
                    if (targets.size() > 128) throw new IOException("Native font snapshot too large");
                }
            }
            var fds = new int[files.size()];
            for (int i = 0; i < files.size(); i++) {
                var descriptor = module.openRemoteFile(files.get(i));
                descriptors.add(descriptor);
                // Only the integer is passed on; the descriptor object stays in the list, which
                // keeps the fd open until finally.
                fds[i] = descriptor.getFd();
            }
            System.loadLibrary("flyme_font_bridge");
            active = configure(targets.toArray(new String[0]), fds);
            if (!active) throw new IOException("Framework native hook initialization unavailable");
        } catch (Throwable throwable) {
            module.log(android.util.Log.ERROR, "FlymeMod", "Native font setup failed", throwable);
        } finally {
            for (var descriptor : descriptors) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static native boolean configure(String[] targets, int[] descriptors);
}
