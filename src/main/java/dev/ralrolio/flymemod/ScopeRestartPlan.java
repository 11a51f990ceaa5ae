/*
 * Builds a shell command that sends TERM to every process of the packages in the bundled
 * META-INF/xposed/scope.list. command resolves each installed package through PackageManager to
 * its application process name and the process names of its activities, services, receivers and
 * providers. These go into a LinkedHashSet, so duplicates collapse and order is kept. shell then
 * embeds the names into the script.
 */
package dev.ralrolio.flymemod;

public final class ScopeRestartPlan {
    /**
     * Only letters, digits, _, . and : are allowed, so a name cannot break out of the
     * single-quoted awk argument or split on spaces. The system process names are never included.
     */
    private static boolean safe(String name) {
        return name != null && !name.equals("system_server") && !name.equals("system")
                && name.matches("[A-Za-z0-9_.:]+");
    }

    private static void add(java.util.Set<String> names, String name) {
        if (safe(name)) names.add(name);
    }

    private static void components(java.util.Set<String> names,
            android.content.pm.ComponentInfo[] components) {
        if (components == null) return;
        for (android.content.pm.ComponentInfo component : components)
            add(names, component.processName);
    }

    public static String command(android.content.Context context) throws Exception {
        java.util.Set<String> processes = new java.util.LinkedHashSet<>();
        java.io.InputStream input = ScopeRestartPlan.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/scope.list");
        if (input == null) throw new IllegalStateException("Missing module scope declaration");
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                String packageName = line.trim();
                // Only well-formed package names from the scope list are resolved to their
                // installed processes and components.
                if (packageName.equals("system") || !packageName.matches(
                        "[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) continue;
                try {
                    android.content.pm.PackageInfo info = context.getPackageManager()
                            .getPackageInfo(packageName,
                                    android.content.pm.PackageManager.GET_ACTIVITIES
                                            | android.content.pm.PackageManager.GET_SERVICES
                                            | android.content.pm.PackageManager.GET_RECEIVERS
                                            | android.content.pm.PackageManager.GET_PROVIDERS);
                    add(processes, packageName);
                    if (info.applicationInfo != null) add(processes, info.applicationInfo.processName);
                    components(processes, info.activities);
                    components(processes, info.services);
                    components(processes, info.receivers);
                    components(processes, info.providers);
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    // Package is not installed; skip it.
                }
            }
        }
        return shell(processes);
    }

    static String shell(java.util.Set<String> processes) {
        // shell is package-visible and can be called with any set, so the names are checked again
        // here.
        for (String process : processes)
            if (!safe(process)) throw new IllegalArgumentException("Invalid process name");
        // Match from this shell's PID list to /proc cmdline right before every signal so PID reuse
        // cannot redirect TERM to an unrelated recently launched process after a slow scan.
        return "processes=$(ps -A -o PID,NAME) || exit 1; targets=$(printf '%s\\n' \"$processes\" | "
                + "awk -v names='" + String.join(" ", processes) + "' "
                + "'BEGIN { n=split(names,a,\" \") } NR>1 { for(i=1;i<=n;i++) "
                + "if($2==a[i] || index($2,a[i] \":\")==1) { print $1, $2; break } }') || exit 1; "
                + "failed=0; while read -r pid name; do case \"$pid\" in ''|*[!0-9]*) continue;; esac; "
                + "[ \"$pid\" -gt 1 ] || continue; current=$(tr '\\000' '\\n' < /proc/$pid/cmdline "
                + "2>/dev/null | head -n 1); [ \"$current\" = \"$name\" ] || continue; "
                + "kill -TERM \"$pid\" 2>/dev/null || { kill -0 \"$pid\" 2>/dev/null && failed=1; }; "
                + "done <<SCOPE_PROCESSES\n$targets\nSCOPE_PROCESSES\n"
                + "exit $failed";
    }
}
