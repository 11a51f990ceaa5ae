/*
 * Maps launcher components to drawable names from an icon pack and picks the icons for one app.
 * add normalizes component strings and keeps the first drawable seen per exact component and per
 * package. resolve gives each of the app's launcher components its exact match or the package
 * fallback, and uses the first exact match as the app default. Generation is a ticket-guarded
 * holder that rejects a value built before the latest invalidate.
 */
package dev.ralrolio.flymemod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SystemIconPackIndex {
    /**
     * A builder reads ticket(), builds, then calls publish; with ticket 3 read and an invalidate
     * raising it to 4, publish(3, v) returns false and get() stays null.
     */
    static final class Generation<T> {
        private long ticket;
        private T value;

        synchronized long invalidate() {
            value = null;
            return ++ticket;
        }

        synchronized boolean publish(long expected, T published) {
            if (expected != ticket) {
                return false;
            }
            value = published;
            return true;
        }

        synchronized T get() {
            return value;
        }

        synchronized long ticket() {
            return ticket;
        }
    }

    private final Map<String, String> exact = new LinkedHashMap<>();
    /**
     * Both maps keep the first drawable added per key via putIfAbsent.
     */
    private final Map<String, String> first = new LinkedHashMap<>();

    /**
     * Examples: "ComponentInfo{com.a/.Main}" and "com.a/Main" both give "com.a/com.a.Main",
     * "com.a" stays as is, and "/Main" or a blank string gives null.
     */
    static String component(String value) {
        if (value == null) {
            return null;
        }
        String component = value.trim();
        if (component.startsWith("ComponentInfo{") && component.endsWith("}")) {
            component = component.substring("ComponentInfo{".length(), component.length() - 1);
        }
        int slash = component.indexOf('/');
        if (slash < 0) {
            return component.isEmpty() ? null : component;
        }
        String packageName = component.substring(0, slash);
        String className = component.substring(slash + 1);
        if (packageName.isEmpty() || className.isEmpty()) {
            return null;
        }
        if (className.startsWith(".")) {
            className = packageName + className;
        } else if (className.indexOf('.') < 0) {
            className = packageName + "." + className;
        }
        return packageName + "/" + className;
    }

    void add(String component, String drawable) {
        String normalized = component(component);
        if (normalized == null || drawable == null || drawable.isBlank()) {
            return;
        }
        int slash = normalized.indexOf('/');
        String packageName = slash < 0 ? normalized : normalized.substring(0, slash);
        // A package-only entry fills only the package fallback, never an exact match.
        if (slash >= 0) {
            exact.putIfAbsent(normalized, drawable);
        }
        first.putIfAbsent(packageName, drawable);
    }

    /**
     * An empty string means "no icon"; fallback is empty when the package has no entry.
     */
    App resolve(String packageName, List<String> launcherComponents) {
        Map<String, String> components = new LinkedHashMap<>();
        String fallback = first.getOrDefault(packageName, "");
        String dominant = "";
        for (String requested : launcherComponents) {
            String component = component(requested);
            // Components of other packages are ignored, and duplicates keep their first mapping.
            if (component == null || !component.startsWith(packageName + "/")) {
                continue;
            }
            String drawable = exact.getOrDefault(component, "");
            // The first launcher component in list order with an exact match becomes the app
            // default.
            if (dominant.isEmpty() && !drawable.isEmpty()) {
                dominant = drawable;
            }
            components.putIfAbsent(component, drawable.isEmpty() ? fallback : drawable);
        }
        return new App(dominant.isEmpty() ? fallback : dominant, components, fallback);
    }

    record App(String defaultIcon, Map<String, String> entrances, String fallback) {
        App {
            // Copies into an unmodifiable map, keeping the launcher order.
            entrances = Collections.unmodifiableMap(new LinkedHashMap<>(entrances));
        }

        /**
         * Components that are unknown or fail normalization fall back to defaultIcon.
         */
        String forComponent(String component) {
            String normalized = SystemIconPackIndex.component(component);
            return normalized != null && entrances.containsKey(normalized)
                    ? entrances.get(normalized)
                    : defaultIcon;
        }
    }
}
