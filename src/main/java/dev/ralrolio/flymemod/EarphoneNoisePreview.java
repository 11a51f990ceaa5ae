/*
 * Remembers the single most recently observed earphone noise mode, together with its output
 * address and device id, so it can be looked up again later. Addresses are compared
 * case-insensitively, and entries whose device id starts with "melody:" can be filtered out or
 * dropped. All methods share one lock.
 */
package dev.ralrolio.flymemod;

final class EarphoneNoisePreview {
    private State state;

    synchronized void observed(String address, String deviceId, int mode) {
        // Observations with an empty address or a mode outside 1 to 3 are ignored. A valid one
        // always replaces the previous state, even for a different address.
        if (address == null || address.isEmpty() || mode < 1 || mode > 3) return;
        state = new State(address, deviceId, mode);
    }

    synchronized State forOutput(String address, boolean includeMelody) {
        if (state == null || !state.address().equalsIgnoreCase(address)) return null;
        // A state with a matching address is still hidden when includeMelody is false and its
        // device id has the "melody:" prefix.
        return !includeMelody && state.deviceId().startsWith("melody:") ? null : state;
    }

    synchronized void disconnected(String address) {
        if (state != null && state.address().equalsIgnoreCase(address)) state = null;
    }

    synchronized void disableMelody() {
        if (state != null && state.deviceId().startsWith("melody:")) state = null;
    }

    synchronized void clear() {
        state = null;
    }

    record State(String address, String deviceId, int mode) {
    }
}
