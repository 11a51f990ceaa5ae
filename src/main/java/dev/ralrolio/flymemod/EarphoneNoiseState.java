/*
 * Tracks, for one device at a time, the noise mode the device last reported and a mode requested
 * but not yet confirmed. A value of 0 means no request is pending. Any call naming a different
 * device resets all of this state first.
 */
package dev.ralrolio.flymemod;

final class EarphoneNoiseState {
    private String device;
    private int reported;
    private int requested;

    synchronized int observed(String device, int mode) {
        if (!device.equals(this.device)) {
            clear();
            this.device = device;
        }
        // The request is dropped once the device reports that same mode. For example, with
        // requested 3 and a report of 2, the method returns 3; a later report of 3 clears the
        // request and still returns 3.
        if (mode == requested) requested = 0;
        reported = mode;
        return requested != 0 ? requested : reported;
    }

    synchronized int target(String device, int current) {
        int mode = device.equals(this.device) && requested != 0 ? requested : current;
        // Toggles between 2 and 3. Any starting mode other than 3, including 0 or 1, leads to 3.
        return mode == 3 ? 2 : 3;
    }

    synchronized void requested(String device, int mode) {
        if (!device.equals(this.device)) {
            clear();
            this.device = device;
        }
        requested = mode;
    }

    synchronized void clear() {
        device = null;
        reported = 0;
        requested = 0;
    }
}
