/*
 * On every broadcast it receives, whatever the action, rebuilds the SystemIconPackStore for the
 * receiving context.
 */
package dev.ralrolio.flymemod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SystemIconPackPackages extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SystemIconPackStore.get(context).rebuild();
    }
}
