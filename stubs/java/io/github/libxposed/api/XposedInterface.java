/*
 * Stand-in for the libxposed API 101 interface io.github.libxposed.api.XposedInterface (the
 * library is served by no registry here). Only the members the module calls. The framework side
 * of it is io.github.libxposed.host.XposedHost.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** One intercepted call: the hooker may read it, proceed (with other arguments) or not. */
    interface Chain {
        Executable getExecutable();
        Object getThisObject();
        List<Object> getArgs();
        Object getArg(int index);
        Object proceed() throws Throwable;
        Object proceed(Object[] args) throws Throwable;
        Object proceedWith(Object thisObject) throws Throwable;
        Object proceedWith(Object thisObject, Object[] args) throws Throwable;
    }

    /** Runs in place of the hooked method; its return value becomes the method's result. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String message, Throwable throwable);

    SharedPreferences getRemotePreferences(String group);

    ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException;

    ApplicationInfo getModuleApplicationInfo();
}
