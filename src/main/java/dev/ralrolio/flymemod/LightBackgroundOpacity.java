/*
 * Clamps the saved opacity to 0–40 and adds 60 outside night mode: a saved 55 by day gives 100.
 */
package dev.ralrolio.flymemod;

final class LightBackgroundOpacity {
    static int effective(int saved, boolean night) {
        int bounded = Math.max(0, Math.min(40, saved));
        return bounded + (night ? 0 : 60);
    }
}
