/*
 * Turns the "source", "real" and "usb" lines printed by the protocol loop into a short charging
 * protocol label. parse checks that the source flags agree with themselves and with the physical
 * sample, collects the real_type and usb_type values, and maps them through text, preferring
 * real_type. COMMAND is the same loop that ChargingInputReader.command appends after its sample
 * loop.
 */
package dev.ralrolio.flymemod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChargingProtocol {
    static final String COMMAND =
            "root=/sys/class/power_supply; "
                    + "for p in \"$root/usb\" \"$root/wireless\" \"$root/ac\" \"$root/mains\" "
                    + "\"$root/charger\" \"$root\"/*; do "
                    + "name=${p##*/}; "
                    + "case \"$name\" in battery*|bms*|*ucsi*|*source*) continue;; esac; "
                    + "t=$(cat \"$p/type\" 2>/dev/null) || continue; "
                    + "case \"$t\" in USB*|Mains) u=1; w=0;; Wireless) u=0; w=1;; *) continue;; esac; "
                    + "a=$(cat \"$p/online\" 2>/dev/null) || continue; [ \"$a\" = 1 ] || continue; "
                    + "real=$(cat \"$p/real_type\" 2>/dev/null); usb=$(cat \"$p/usb_type\" 2>/dev/null); "
                    + "b=$(cat \"$p/online\" 2>/dev/null) || continue; [ \"$b\" = 1 ] || continue; "
                    + "printf 'source %s %s %s %s\\n' \"$u\" \"$w\" \"$u\" \"$w\"; "
                    + "printf 'real %s\\nusb %s\\n' \"$real\" \"$usb\"; exit 0; "
                    + "done";
    // A single bracketed entry marks the selected value in a list.
    private static final Pattern SELECTED = Pattern.compile("\\[([^\\[\\]]+)\\]");

    static String parse(String protocolOutput, String physicalSample) {
        // Output longer than 1,600 characters is rejected outright.
        if (protocolOutput == null || protocolOutput.length() > 1600) return "";
        // The -1 limit keeps trailing empty lines, so the count check sees them.
        String[] lines = protocolOutput.split("\\R", -1);
        if (lines.length < 2) return "";
        String[] source = lines[0].trim().split("\\s+");
        // Expects exactly "source u w u w", for example "source 1 0 1 0".
        if (source.length != 5 || !"source".equals(source[0])) return "";
        boolean usb = "1".equals(source[1]) && "0".equals(source[2]);
        boolean wireless = "0".equals(source[1]) && "1".equals(source[2]);
        // Flags must be exactly 1 0 or 0 1 and repeated identically in the last two fields.
        if (!usb && !wireless || !source[1].equals(source[3]) || !source[2].equals(source[4])) {
            return "";
        }
        // When the sample is valid, its first two tokens are its own flags, so a protocol from a
        // wireless supply cannot label a USB sample.
        if (ChargingInfo.parseMicro(physicalSample) != null) {
            String[] sample = physicalSample.trim().split("\\s+");
            if (!source[1].equals(sample[0]) || !source[2].equals(sample[1])) return "";
        }
        String real = "";
        String usbType = "";
        // A later real or usb line overrides an earlier one.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].startsWith("real ")) real = lines[i].substring(5).trim();
            if (lines[i].startsWith("usb ")) usbType = lines[i].substring(4).trim();
        }
        String protocol = text(real);
        return protocol.isEmpty() ? text(usbType) : protocol;
    }

    /**
     * Values over 512 characters give "". Example: "SDP [PD_PPS] CDP" selects PD_PPS and maps to
     * "PPS"; two bracketed entries or a lone bracket give "".
     */
    static String text(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > 512) return "";
        Matcher matcher = SELECTED.matcher(raw);
        if (matcher.find()) {
            String selected = matcher.group(1);
            if (matcher.find()) return "";
            raw = selected;
        } else if (raw.indexOf('[') >= 0 || raw.indexOf(']') >= 0) {
            return "";
        }
        // Locale.ROOT keeps upper-casing independent of device language, so "usb_pd" maps to "PD".
        String value = raw.trim().toUpperCase(Locale.ROOT);
        return switch (value) {
            case "VOOC", "USB_VOOC" -> "VC";
            case "SVOOC", "SUPERVOOC", "USB_SVOOC" -> "SV";
            case "PD", "USB_PD", "PD_DRP", "USB_PD_DRP" -> "PD";
            case "PPS", "PD_PPS", "USB_PD_PPS" -> "PPS";
            case "QC", "HVDCP", "USB_HVDCP" -> "QC";
            case "QC2", "QC2.0", "QC_2", "USB_QC2" -> "QC 2.0";
            case "QC3", "QC3.0", "QC_3", "USB_QC3", "USB_HVDCP_3" -> "QC 3.0";
            case "UFCS", "USB_UFCS" -> "UFCS";
            default -> "";
        };
    }

    private ChargingProtocol() {}
}
