/*
 * Reads the active charging input from sysfs through a root shell and returns it as a
 * space-separated sample of source flags, voltage and current, refreshed at most every 3 seconds.
 * read builds the shell script with command, runs it under su with a timeout, and splits the
 * output with decode into a physical sample and, when asked, a protocol label from
 * ChargingProtocol.parse. The cached sample, protocol, status and read time are shared state
 * guarded by the instance lock, so status and protocol always describe the latest read.
 */
package dev.ralrolio.flymemod;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class ChargingInputReader {
    /**
     * Tries the usual supply directories first, then every entry, skipping battery-like names; it
     * accepts only online USB, Mains or Wireless supplies whose voltage and current are all
     * digits, at most 8 characters, voltage within 3,000,000–30,000,000 and current within
     * 1–15,000,000. online is read again after sampling so a source unplugged mid-read is skipped,
     * and the first match is printed as "u w v i u w" before exiting.
     */
    static final String COMMAND =
            "root=/sys/class/power_supply; "
                    + "for p in \"$root/usb\" \"$root/wireless\" \"$root/ac\" \"$root/mains\" "
                    + "\"$root/charger\" \"$root\"/*; do "
                    + "[ -d \"$p\" ] || continue; name=${p##*/}; "
                    + "case \"$name\" in battery*|bms*|*ucsi*|*source*) continue;; esac; "
                    + "read -r t < \"$p/type\" 2>/dev/null || continue; "
                    + "case \"$t\" in USB*|Mains) u=1; w=0;; Wireless) u=0; w=1;; *) continue;; esac; "
                    + "read -r a < \"$p/online\" 2>/dev/null || continue; [ \"$a\" = 1 ] || continue; "
                    + "read -r v < \"$p/voltage_now\" 2>/dev/null || continue; "
                    + "read -r i < \"$p/current_now\" 2>/dev/null || continue; "
                    + "case \"$v:$i\" in *[!0-9:]*|:*|*:) continue;; esac; "
                    + "[ ${#v} -le 8 ] && [ ${#i} -le 8 ] || continue; "
                    + "[ \"$v\" -ge 3000000 ] && [ \"$v\" -le 30000000 ] && "
                    + "[ \"$i\" -gt 0 ] && [ \"$i\" -le 15000000 ] || continue; "
                    + "read -r b < \"$p/online\" 2>/dev/null || continue; [ \"$b\" = 1 ] || continue; "
                    + "printf '%s %s %s %s %s %s' \"$u\" \"$w\" \"$v\" \"$i\" \"$u\" \"$w\"; "
                    + "exit 0; "
                    + "done";
    /**
     * Starting at -10,000 makes the first call always miss the cache, since elapsedRealtime minus
     * -10,000 is at least 10,000 ms.
     */
    private long lastRead = -10_000;
    private String cached = "";
    private String protocol = "";
    /**
     * Records whether the cached result came from a protocol read; a plain read may reuse it, but
     * a protocol read cannot reuse a plain one.
     */
    private boolean includesProtocol;
    private String status = "not_read";

    /**
     * The sample loop runs in a subshell so its exit 0 ends only that part; a newline follows,
     * then the protocol loop prints "source", "real" and "usb" lines. If no sample matches, the
     * output starts with the newline and the sample part is empty.
     */
    static String command(boolean includeProtocol) {
        return includeProtocol
                ? "(" + COMMAND + "); "
                + "printf '\\n'; "
                + "root=/sys/class/power_supply; "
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
                + "printf 'real %s\\nusb %s\\n' \"$real\" \"$usb\"; "
                + "exit 0; "
                + "done"
                : COMMAND;
    }

    synchronized String status() {
        return status;
    }

    synchronized String protocol() {
        return protocol;
    }

    synchronized String read() {
        return read(false);
    }

    synchronized String read(boolean includeProtocol) {
        long now = SystemClock.elapsedRealtime();
        // Example: reads at 5,000 ms and 7,000 ms share one result; a read at 8,000 ms runs the
        // shell again.
        if (now - lastRead < 3_000 && (!includeProtocol || includesProtocol)) return cached;
        lastRead = now;
        // Clearing first means every failure path returns empty and leaves no stale protocol
        // behind.
        cached = "";
        protocol = "";
        includesProtocol = includeProtocol;
        Process process = null;
        try {
            // Each single quote becomes '\'' so the script survives being wrapped in the
            // single-quoted sh -c argument.
            String reader = command(includeProtocol).replace("'", "'\\''");
            // Bound the whole su reader so a policy prompt or a wedged su
            // cannot stall the caller.
            String command = "timeout 2 sh -c '" + reader + "'";
            process = new ProcessBuilder("su", "-c", command)
                    .redirectErrorStream(true).start();
            // Waiting 2,500 ms leaves margin above the shell's own 2-second timeout.
            if (!process.waitFor(2500, TimeUnit.MILLISECONDS)) {
                status = "timeout";
                return "";
            }
            if (process.exitValue() != 0) {
                status = "reader_exit_" + process.exitValue();
                return "";
            }
            // Output is read only after exit and capped at 4,096 bytes.
            String raw = new String(process.getInputStream().readNBytes(4096), StandardCharsets.US_ASCII);
            Reading reading = decode(raw, includeProtocol);
            cached = reading.sample();
            protocol = reading.protocol();
            // A valid sample wins; otherwise a protocol alone counts, and blank output means no
            // charger was found.
            status = !cached.isEmpty() ? "valid_input"
                    : !protocol.isEmpty() ? "valid_protocol"
                    : raw.isBlank() ? "offline" : "invalid_input";
            return cached;
        } catch (Exception e) {
            status = "reader_error_" + e.getClass().getSimpleName();
            // Restores the interrupt flag that waitFor cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return cached;
        } finally {
            // Runs on every path, including timeout, so no su process is left behind.
            if (process != null) process.destroy();
        }
    }

    // The first line is the physical sample; with a protocol the rest follows after a newline.
    static Reading decode(String raw, boolean includeProtocol) {
        if (raw == null) return new Reading("", "");
        int boundary = raw.indexOf('\n');
        // Without a protocol request or a newline, the whole output is treated as the sample.
        String physical = includeProtocol && boundary >= 0 ? raw.substring(0, boundary) : raw;
        String protocol = includeProtocol && boundary >= 0
                ? ChargingProtocol.parse(raw.substring(boundary + 1), physical)
                : "";
        // The sample is kept only when ChargingInfo.parseMicro accepts it.
        return new Reading(
                ChargingInfo.parseMicro(physical) != null ? physical : "", protocol);
    }

    record Reading(String sample, String protocol) {}
}
