/*
 * Stand-in for the libxposed service 101 class io.github.libxposed.service.XposedServiceHelper:
 * the module counts as active, so every listener is bound at once to the one service.
 */
package io.github.libxposed.service;

public final class XposedServiceHelper {
    private static final XposedService SERVICE = new XposedService();

    private XposedServiceHelper() {
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    public static void registerListener(OnServiceListener listener) {
        listener.onServiceBind(SERVICE);
    }
}
