/*
 * Stand-in for the libxposed API 101 base class io.github.libxposed.api.XposedModule: created with
 * no arguments by the framework, which then attaches itself; every XposedInterface call goes to it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface framework;

    public final void attachFramework(XposedInterface framework) {
        this.framework = framework;
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return framework.hook(origin);
    }

    @Override
    public final boolean deoptimize(Executable executable) {
        return framework.deoptimize(executable);
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable throwable) {
        framework.log(priority, tag, message, throwable);
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return framework.getRemotePreferences(group);
    }

    @Override
    public final ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return framework.openRemoteFile(name);
    }

    @Override
    public final ApplicationInfo getModuleApplicationInfo() {
        return framework.getModuleApplicationInfo();
    }
}
