/*
 * Stand-in for the Xposed framework (LSPosed), the host program that loads the module into
 * Android processes. For one process named on the command line (system_server, "system" or
 * "android" for the system server; otherwise a package name) it creates every class that the
 * module's META-INF/xposed/java_init.list names, attaches itself and runs the callbacks with this
 * class loader. Hooks are recorded per method; invoke runs a recorded method through its hookers
 * in order, and the last proceed calls the original by reflection. log prints to standard output.
 * Run from app/: java -cp target/classes:../android-libs/target/classes:<android-all jar>
 * io.github.libxposed.host.XposedHost com.android.systemui. On a plain JVM android-all has no
 * native half, so a hook class that needs a Looper fails there too and is logged like the others.
 */
package io.github.libxposed.host;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.ParcelFileDescriptor;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedHost implements XposedInterface {
    private final String process;
    private final ClassLoader loader;
    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();

    public XposedHost(String process, ClassLoader loader) {
        this.process = process;
        this.loader = loader;
    }

    public static void main(String[] args) throws Exception {
        XposedHost host = new XposedHost(args[0], XposedHost.class.getClassLoader());
        host.start();
        System.out.println("hooked methods: " + host.hooks.size());
        host.hooks.keySet().forEach(method -> System.out.println("  " + method));
    }

    public List<XposedModule> start() throws IOException, ReflectiveOperationException {
        boolean system = process.equals("system_server") || process.equals("system") || process.equals("android");
        String packageName = system ? "android" : process;
        XposedModuleInterface.PackageReadyParam param = new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public boolean isFirstPackage() { return true; }
            @Override public ClassLoader getClassLoader() { return loader; }
        };
        List<XposedModule> modules = new ArrayList<>();
        InputStream list = loader.getResourceAsStream("META-INF/xposed/java_init.list");
        if (list == null) throw new FileNotFoundException("META-INF/xposed/java_init.list");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.isBlank() || line.startsWith("#")) continue;
                XposedModule module = (XposedModule) loader.loadClass(line.trim()).getDeclaredConstructor().newInstance();
                module.attachFramework(this);
                modules.add(module);
                module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
                });
                if (system) {
                    module.onSystemServerStarting(() -> loader);
                } else {
                    module.onPackageReady(param);
                }
            }
        }
        return modules;
    }

    /** The methods hooked so far, each with its hookers in the order they were added. */
    public Map<Executable, List<Hooker>> hooks() {
        return hooks;
    }

    /** Calls a method as the hooked process would: through its hookers, then the original. */
    public Object invoke(Executable method, Object thisObject, Object... args) throws Throwable {
        return new Call(method, hooks.getOrDefault(method, List.of()), 0, thisObject, args).proceed();
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> {
            hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hooker);
            return new HookHandle() {
            };
        };
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        System.out.println("[" + process + "] " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2)))
                + "/" + tag + ": " + message);
        if (throwable != null) throwable.printStackTrace(System.out);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return RemoteStore.preferences(group);
    }

    @Override
    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return RemoteStore.open(name, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The module's package; sourceDir is the packaged resources (property flymemod.xposed.apk). */
    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "dev.ralrolio.flymemod";
        info.sourceDir = System.getProperty("flymemod.xposed.apk", "target/resources.ap_");
        return info;
    }

    private static final class Call implements Chain {
        private final Executable method;
        private final List<Hooker> hookers;
        private final int index;
        private final Object thisObject;
        private final Object[] args;

        Call(Executable method, List<Hooker> hookers, int index, Object thisObject, Object[] args) {
            this.method = method;
            this.hookers = hookers;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override public Executable getExecutable() { return method; }
        @Override public Object getThisObject() { return thisObject; }
        @Override public List<Object> getArgs() { return Arrays.asList(args); }
        @Override public Object getArg(int index) { return args[index]; }
        @Override public Object proceed() throws Throwable { return proceedWith(thisObject, args); }
        @Override public Object proceed(Object[] args) throws Throwable { return proceedWith(thisObject, args); }
        @Override public Object proceedWith(Object thisObject) throws Throwable { return proceedWith(thisObject, args); }

        @Override
        public Object proceedWith(Object thisObject, Object[] args) throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(new Call(method, hookers, index + 1, thisObject, args));
            }
            try {
                method.setAccessible(true);
                return method instanceof Method
                        ? ((Method) method).invoke(thisObject, args)
                        : ((Constructor<?>) method).newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
