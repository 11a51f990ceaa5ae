/*
 * Hooks SystemUI application startup to register one ordered-broadcast receiver in the main
 * SystemUI process. The receiver checks that the GOOGLE package is installed. When asked to
 * toggle, it flips a global setting after checking the lock state. It reports the outcome through
 * the broadcast result code.
 */
package dev.ralrolio.flymemod;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.BiConsumer;

final class GoogleServiceTileHooks {
    private final BiConsumer<String, Throwable> log;
    /**
     * Set only after registration succeeds, so a failed registration is retried on a later
     * onCreate.
     */
    private BroadcastReceiver receiver;

    GoogleServiceTileHooks(BiConsumer<String, Throwable> log) {
        this.log = log;
    }

    void install(ClassLoader loader, SignalHooks.Installer installer)
            throws ReflectiveOperationException {
        // Loads without initializing and checks that onCreate exists, so install throws before the
        // hook is registered if it is missing.
        Class.forName("com.android.systemui.SystemUIApplication", false, loader)
                .getDeclaredMethod("onCreate");
        installer.hook("com.android.systemui.SystemUIApplication", "onCreate", chain -> {
            // Registers only after the original onCreate has finished.
            Object result = chain.proceed();
            register((Context) chain.getThisObject());
            return result;
        });
    }

    private void register(Context context) {
        // Skips re-registration and any process whose name is not the SystemUI package.
        if (receiver != null || !GoogleServiceTile.SYSTEM_UI.equals(Application.getProcessName())) {
            return;
        }
        BroadcastReceiver candidate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ordered broadcasts are handled, since the outcome is returned through
                // setResultCode.
                if (!GoogleServiceTile.ACTION.equals(intent.getAction()) || !isOrderedBroadcast()) {
                    return;
                }
                try {
                    // Throws NameNotFoundException when the package is missing, which maps to
                    // NOT_INSTALLED.
                    context.getPackageManager().getApplicationInfo(GoogleServiceTile.GOOGLE, 0);
                    // Without the toggle extra, only the install check runs and RESULT_OK is
                    // reported.
                    if (intent.getBooleanExtra(GoogleServiceTile.TOGGLE, false)) {
                        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
                        // A missing KeyguardManager counts as locked, so the setting is never
                        // changed without a confirmed unlocked device.
                        if (keyguard == null || keyguard.isDeviceLocked()) {
                            setResultCode(GoogleServiceTile.LOCKED);
                            return;
                        }
                        boolean enabled = Settings.Global.getInt(context.getContentResolver(),
                                GoogleServiceTile.SETTING, 0) == 1;
                        try {
                            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                                    .setPackage(GoogleServiceTile.SYSTEM_UI)
                                    .putExtra("reason", "google_service_tile"));
                        } catch (RuntimeException error) {
                            // A failure to collapse is logged but does not stop the setting from
                            // being written.
                            log.accept("Cannot collapse control center for Google services tile", error);
                        }
                        if (!Settings.Global.putInt(context.getContentResolver(),
                                GoogleServiceTile.SETTING, enabled ? 0 : 1)) {
                            setResultCode(GoogleServiceTile.WRITE_FAILED);
                            return;
                        }
                    }
                    setResultCode(Activity.RESULT_OK);
                } catch (PackageManager.NameNotFoundException error) {
                    setResultCode(GoogleServiceTile.NOT_INSTALLED);
                } catch (RuntimeException error) {
                    // Other runtime failures, such as a refused settings write, also report
                    // WRITE_FAILED.
                    setResultCode(GoogleServiceTile.WRITE_FAILED);
                    log.accept("Cannot change native Google basic services state", error);
                }
            }
        };
        try {
            // Senders must hold PERMISSION, and callbacks run on the main looper; the receiver is
            // exported so it can be reached from outside the SystemUI package.
            context.registerReceiver(candidate, new IntentFilter(GoogleServiceTile.ACTION),
                    GoogleServiceTile.PERMISSION, new Handler(Looper.getMainLooper()),
                    Context.RECEIVER_EXPORTED);
            receiver = candidate;
        } catch (RuntimeException error) {
            log.accept("Cannot register Google services tile bridge", error);
        }
    }
}
