/*
 * Holds shader-warmup readiness for one generation at a time, with pure checks for when compiling
 * may run. begin takes a ticket and clears readiness, presented sets readiness only for the latest
 * ticket, and invalidate discards any outstanding ticket.
 */
package dev.ralrolio.flymemod;

/** Generation-scoped readiness state for shader warmup. */
final class ShaderWarmupGate {
    /** Compiling is allowed while visible, not touched, and past the quiet time. */
    static boolean canCompile(boolean usableAndIdle, boolean touching,
            long nowUptimeMs, long quietUntilUptimeMs) {
        // Touching or being inside the quiet window blocks compiling.
        return usableAndIdle && !touching && nowUptimeMs >= quietUntilUptimeMs;
    }

    /** Whether the shade and control center are both fully collapsed. */
    static boolean windowIdle(int barState, float shadeExpansion,
            float centerExpansion) {
        // Bar state 1 is idle whenever the center is collapsed, state 0 also needs the shade
        // collapsed, and any other state is never idle.
        return centerExpansion <= 0f && (barState == 1
                || barState == 0 && shadeExpansion <= 0f);
    }

    private boolean ready;
    private long generation;

    synchronized long begin() {
        // A new warmup clears readiness until its frame is presented.
        ready = false;
        // Pre-increment, so the returned ticket equals the new generation.
        return ++generation;
    }

    synchronized boolean presented(long ticket) {
        // A stale ticket from an earlier begin or invalidate cannot mark readiness.
        if (ticket != generation) return false;
        ready = true;
        return true;
    }

    synchronized void invalidate() {
        generation++;
        ready = false;
    }

    synchronized boolean ready() { return ready; }
    synchronized boolean current(long ticket) { return ticket == generation; }
    /**
     * Without a fence the frame counts as complete at once.
     */
    static boolean frameCompleted(boolean hasFence, boolean fenceSignaled) {
        return !hasFence || fenceSignaled;
    }
}
