/*
 * Stand-in for the libxposed API 101 callbacks io.github.libxposed.api.XposedModuleInterface:
 * what the framework (here io.github.libxposed.host.XposedHost) calls in each process.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageReadyParam {
        String getPackageName();
        boolean isFirstPackage();
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
