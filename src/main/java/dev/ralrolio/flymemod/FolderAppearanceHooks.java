/*
 * Launcher folder appearance: the custom folder corner radius.
 */
package dev.ralrolio.flymemod;

final class FolderAppearanceHooks {
    private FolderAppearanceHooks() {
    }

    /**
     * The radius in pixels, at most half the shorter side so the corners never overlap. Example:
     * 16 dp at density 3 is 48 px, bounded to 40 for a 100 x 80 rect.
     */
    static float boundedRadius(int radiusDp, float density, int width, int height) {
        return Math.max(0f, Math.min(radiusDp * density, Math.min(width, height) / 2f));
    }
}
