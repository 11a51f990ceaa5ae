/*
 * Parses a six-field charging sample into microvolts and microamps, and rejects it unless exactly
 * one of USB or wireless input is online, the trailing flags agree and the values are within fixed
 * bounds. active decides whether the readout applies, and format renders watts, or volts and amps,
 * optionally after a protocol name.
 */
package dev.ralrolio.flymemod;

final class ChargingInfo {
    static final int OFF = 0;
    static final int POWER = 1;
    static final int VOLTAGE_CURRENT = 2;
    static final int POWER_PROTOCOL = 3;

    static final String METHOD = "charging_input_sample";

    static Sample parse(String response) {
        // Fields are scaled by 1000 here, so 5000 becomes 5,000,000 microvolts; parseMicro takes
        // them unscaled.
        return parse(response, 1_000L);
    }

    static Sample parseMicro(String response) {
        return parse(response, 1L);
    }

    // Expects six fields: usb online, wireless online, voltage, current, then the two online flags repeated.
    private static Sample parse(String response, long microScale) {
        if (response == null) return null;
        String[] parts = response.trim().split("\\s+");
        if (parts.length != 6) return null;
        try {
            long usbOnline = Long.parseLong(parts[0]);
            long wirelessOnline = Long.parseLong(parts[1]);
            if (!((usbOnline == 1L && wirelessOnline == 0L) ||
                    (usbOnline == 0L && wirelessOnline == 1L))) return null;
            if (usbOnline != Long.parseLong(parts[4]) ||
                    wirelessOnline != Long.parseLong(parts[5])) return null;
            // multiplyExact turns overflow into ArithmeticException, which is caught below and
            // returns null.
            Sample sample = new Sample(Math.multiplyExact(Long.parseLong(parts[2]), microScale),
                    Math.multiplyExact(Long.parseLong(parts[3]), microScale));
            return sample.valid() ? sample : null;
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    static String legacySample(String response) {
        Sample sample = parseMicro(response);
        if (sample == null) return "";
        // A non-null sample proves the response has exactly six fields, so indexes 0 to 5 exist.
        String[] parts = response.trim().split("\\s+");
        // Micro values divided by 1000 put voltage and current back in milli units.
        return parts[0] + ' ' + parts[1] + ' ' + sample.microvolts / 1_000L + ' ' +
                sample.microamps / 1_000L + ' ' + parts[4] + ' ' + parts[5];
    }

    static boolean active(int mode, boolean protocolAvailable, boolean screenOn,
                          boolean chargingNative, boolean bypassActive) {
        return enabled(mode) && protocolAvailable && screenOn &&
                chargingNative && !bypassActive;
    }

    static boolean enabled(int mode) {
        return mode == POWER || mode == VOLTAGE_CURRENT || mode == POWER_PROTOCOL;
    }

    static String format(Sample sample, String protocol, int display) {
        // POWER_PROTOCOL shows watts for the sample part.
        String displayText = sample == null ? "" : sample.format(display == POWER_PROTOCOL ? POWER : display);
        if (display == POWER_PROTOCOL && protocol != null && !protocol.isEmpty()) {
            return displayText.isEmpty() ? protocol : protocol + ' ' + displayText;
        }
        return displayText;
    }

    private ChargingInfo() {}

    record Sample(long microvolts, long microamps) {
        boolean valid() {
            return microvolts >= 3_000_000L && microvolts <= 30_000_000L &&
                    microamps > 0L && microamps <= 15_000_000L;
        }

        String format(int display) {
            if (!valid()) return "";
            if (display == POWER) {
                // Whole watts, rounded up.
                return (microvolts * microamps + 999_999_999_999L) / 1_000_000_000_000L + "W";
            }
            if (display != VOLTAGE_CURRENT) return "";
            // Rounds to tenths of an amp: 2,150,000 gives 22, shown as 2.2, and 2,000,000 gives
            // 20, shown as 2.
            long tenthsOfAmp = (microamps + 50_000L) / 100_000L;
            // valid allows any positive current, but anything below 50,000 µA rounds to zero
            // tenths.
            if (tenthsOfAmp == 0L) return "";
            String displayedAmps = tenthsOfAmp % 10L == 0L
                    ? Long.toString(tenthsOfAmp / 10L)
                    : (tenthsOfAmp / 10L) + "." + (tenthsOfAmp % 10L);
            // Rounds up to whole volts, so 8,900,000 shows as 9V.
            long volts = (this.microvolts + 999_999L) / 1_000_000L;
            return volts + "V " + displayedAmps + "A";
        }
    }
}
