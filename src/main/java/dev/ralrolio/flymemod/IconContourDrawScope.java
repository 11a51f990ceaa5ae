/*
 * Marks, per thread, that icon drawing is inside a raw contour pass. enter increments a
 * thread-local depth and returns a shared token whose close decrements it, so nested
 * try-with-resources scopes work and isRaw stays true until the outermost scope closes.
 */
package dev.ralrolio.flymemod;

final class IconContourDrawScope implements AutoCloseable {
    private static final ThreadLocal<int[]> depth = new ThreadLocal<>();
    private static final IconContourDrawScope TOKEN = new IconContourDrawScope();

    private IconContourDrawScope() {
    }

    static IconContourDrawScope enter() {
        int[] value = depth.get();
        if (value == null) {
            depth.set(new int[] { 1 });
        } else {
            value[0]++;
        }
        return TOKEN;
    }

    static boolean isRaw() {
        int[] value = depth.get();
        return value != null && value[0] > 0;
    }

    @Override
    public void close() {
        int[] value = depth.get();
        if (value == null) return;
        if (--value[0] <= 0) depth.remove();
    }
}
