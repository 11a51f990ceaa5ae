/*
 * Lists the recommended scopes not selected, in recommended order. "system" is covered by
 * selecting either "system" or "android", and other scopes count only when installed, so apps that
 * are not installed never count as missing.
 */
package dev.ralrolio.flymemod;

import java.util.LinkedHashSet;
import java.util.Set;

final class ScopeRequirements {
    static boolean hasMissing(Set<String> recommended, Set<String> installed, Set<String> selected) {
        return !missing(recommended, installed, selected).isEmpty();
    }

    static Set<String> missing(Set<String> recommended, Set<String> installed, Set<String> selected) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String scope : recommended) {
            if ("system".equals(scope)) {
                if (!selected.contains("system") && !selected.contains("android")) result.add(scope);
            } else if (installed.contains(scope) && !selected.contains(scope)) result.add(scope);
        }
        return result;
    }
}
