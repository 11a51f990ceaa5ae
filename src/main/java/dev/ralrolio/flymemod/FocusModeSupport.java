/*
 * Maps the active focus mode to one of three kinds, and derives the tile's colour, icon and
 * fallback label from that kind. State comes from one of three sources: the zen_mode global
 * setting with a NotificationManager fallback, a root shell reading of zen_mode plus a filtered
 * notification dump, or the kind and name last saved in the module's preferences. queryViaRoot
 * ties these together. When the dump yields a rule it parses and saves that rule, and otherwise it
 * reuses the remembered values. Toggling and opening settings also try their routes in order,
 * moving to the next when one throws.
 */
package dev.ralrolio.flymemod;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.TileService;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the focus mode / DND tile: classifying the active focus mode,
 * its colours, icons and labels, remembering the last known state, and
 * querying or toggling DND through the notification policy or root.
 */
final class FocusModeSupport {

    /**
     * Preference keys shared by saveLastFocus and loadLastOrDefault. The kind is stored as the
     * enum constant's name, so renaming a constant makes older stored values fall back to DND.
     */
    private static final String PREF_LAST_KIND = "focus_dnd_last_kind";
    private static final String PREF_LAST_NAME = "focus_dnd_last_name";

    /**
     * ARGB colours with full alpha, one per kind, chosen by radiantColor.
     */
    static final int RADIANT_BLUE = 0xFF0066FF;
    static final int RADIANT_PURPLE = 0xFF5A47FF;
    static final int RADIANT_YELLOW = 0xFFEBAB22;

    enum FocusKind {
        DND,
        SLEEP,
        DRIVE,
    }

    private FocusModeSupport() {
    }

    /**
     * The driving flag wins outright. Otherwise the lowercased rule id, label and icon name are
     * searched by substring, with the drive test ahead of the sleep test, so a label such as
     * "driving to sleep" yields DRIVE. Null inputs become empty strings and match nothing, so
     * classify(null, null, null, false) yields DND. Icon matches are broad: any icon name
     * containing "car" or "moon" counts.
     */
    static FocusKind classify(String ruleId, String name, String iconName, boolean driving) {
        if (driving) {
            return FocusKind.DRIVE;
        }
        final String rule = ruleId == null ? "" : ruleId.toLowerCase(Locale.ROOT);
        final String label = name == null ? "" : name.toLowerCase(Locale.ROOT);
        final String icon = iconName == null ? "" : iconName.toLowerCase(Locale.ROOT);
        if (rule.contains("drive") || label.contains("驾驶") || label.contains("駕駛")
                || label.contains("driv") || icon.contains("drive") || icon.contains("car")) {
            return FocusKind.DRIVE;
        }
        if (rule.contains("sleep") || rule.contains("bedtime") || label.contains("睡眠")
                || label.contains("sleep") || label.contains("bedtime")
                || icon.contains("sleep") || icon.contains("moon")) {
            return FocusKind.SLEEP;
        }
        return FocusKind.DND;
    }

    /**
     * Any kind not listed falls to the blue default. A null kind throws from the switch.
     */
    static int radiantColor(FocusKind kind) {
        switch (kind) {
            case DRIVE:
                return RADIANT_YELLOW;
            case SLEEP:
                return RADIANT_PURPLE;
            case DND:
            default:
                return RADIANT_BLUE;
        }
    }

    /**
     * Same mapping as radiantColor, but it returns drawable resource ids instead of colours.
     */
    static int iconRes(FocusKind kind) {
        switch (kind) {
            case DRIVE:
                return R.drawable.ic_focus_drive;
            case SLEEP:
                return R.drawable.ic_focus_sleep;
            case DND:
            default:
                return R.drawable.ic_module_dnd;
        }
    }

    /**
     * DRIVE and SLEEP return fixed Chinese strings. Only DND goes through a string resource, so
     * only that label follows the context's locale.
     */
    static String defaultLabel(Context context, FocusKind kind) {
        switch (kind) {
            case DRIVE:
                return "驾驶模式";
            case SLEEP:
                return "睡眠";
            case DND:
            default:
                return context.getString(R.string.dnd_tile);
        }
    }

    /**
     * Read the system DND switch from the {@code zen_mode} global setting, falling
     * back to the current interruption filter of {@code NotificationManager}.
     */
    static boolean isSystemDndEnabled(Context context) {
        try {
            // The default of -1 marks a missing setting. Any value from 0 upward is trusted, and
            // every non-zero value counts as DND on.
            int zen = Settings.Global.getInt(context.getContentResolver(),
                    "zen_mode", -1);
            if (zen >= 0) {
                return zen != 0;
            }
        } catch (RuntimeException ignored) {
            // Fall through to the NotificationManager query.
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return false;
        }
        try {
            // Any filter other than INTERRUPTION_FILTER_ALL, such as priority-only or alarms-only,
            // is reported as enabled. A query that throws reports disabled.
            return nm.getCurrentInterruptionFilter()
                    != NotificationManager.INTERRUPTION_FILTER_ALL;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A null kind writes nothing. A null or blank name stores only the kind and leaves any earlier
     * name in place, so a later load can pair the new kind with the old name.
     */
    static void saveLastFocus(Context context, FocusKind kind, String name) {
        if (kind == null) {
            return;
        }
        SharedPreferences prefs = ModuleSettings.preferences(context);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(PREF_LAST_KIND, kind.name());
        if (name != null && !name.isBlank()) {
            editor.putString(PREF_LAST_NAME, name);
        }
        editor.apply();
    }

    /**
     * With useRemembered false the result is always DND with the focus_dnd_tile label. Otherwise a
     * stored kind that no longer parses keeps DND, and a missing or blank stored name is replaced
     * by defaultLabel for the resolved kind. The enabled flag passes through unchanged and only
     * selects the subtitle, and ruleId is always null here.
     */
    static FocusSnapshot loadLastOrDefault(Context context, boolean enabled, boolean useRemembered) {
        FocusKind kind = FocusKind.DND;
        String name = context.getString(R.string.focus_dnd_tile);
        if (useRemembered) {
            SharedPreferences prefs = ModuleSettings.preferences(context);
            String kindRaw = prefs.getString(PREF_LAST_KIND, null);
            if (kindRaw != null) {
                try {
                    // valueOf throws IllegalArgumentException on an unknown name, which is
                    // swallowed to keep the DND default.
                    kind = FocusKind.valueOf(kindRaw);
                } catch (IllegalArgumentException ignored) {
                }
            }
            String saved = prefs.getString(PREF_LAST_NAME, null);
            if (saved != null && !saved.isBlank()) {
                name = saved;
            } else {
                name = defaultLabel(context, kind);
            }
        }
        return new FocusSnapshot(enabled, kind, name, enabled ? "已开启" : "已关闭", null);
    }

    /**
     * Best-effort system state query via root + {@code dumpsys notification}.
     * Returns {@code null} if the {@code zen_mode} setting could not be read.
     */
    static FocusSnapshot queryViaRoot(Context context) {
        // A null from runRoot is taken as the root query failing. The method then returns null so
        // the caller can pick another source.
        String global = SystemSettingsKt.runRoot("settings get global zen_mode");
        if (global == null) {
            return null;
        }
        boolean enabled;
        try {
            // trim removes the shell's trailing newline. Output such as "null" fails to parse and
            // defers to isSystemDndEnabled.
            int zen = Integer.parseInt(global.trim());
            enabled = zen != 0;
        } catch (NumberFormatException e) {
            enabled = isSystemDndEnabled(context);
        }
        // The grep keeps only lines about focus or zen rules, capped at 40, so parseRootDump sees
        // a short excerpt. A null output also reaches parseRootDump, which returns null for it.
        String dump = SystemSettingsKt.runRoot("dumpsys notification --noredact | grep -iE "
                + "'FocusMode|ZenRule|zenMode|manualRule|automaticRules' | head -n 40");
        FocusSnapshot parsed = parseRootDump(context, enabled, dump);
        // Only a parsed rule is remembered. Otherwise the last saved kind and name are reused with
        // the freshly read enabled state.
        if (parsed != null) {
            saveLastFocus(context, parsed.kind(), parsed.name());
            return parsed;
        }
        return loadLastOrDefault(context, enabled, true);
    }

    /**
     * Values run up to the next comma, closing brace, closing bracket or newline. Matching ignores
     * case and takes the first occurrence, so "ZenRule{id=abc, name=Work}" gives the id abc and
     * the name Work.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(
            "(?:name|title)=([^,}\\]\\n]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ID_PATTERN = Pattern.compile(
            "\\b(?:ruleId|id)=([^,}\\]\\n]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns null for an empty dump or when no line qualifies. enabled is not derived from the
     * dump; it is only copied into the snapshot.
     */
    static FocusSnapshot parseRootDump(Context context, boolean enabled, String dump) {
        if (dump == null || dump.isBlank()) {
            return null;
        }
        // Pick a FocusMode line or an enabled ZenRule line; stop early on a
        // FocusMode line or a rule that is not snoozing.
        String name = null;
        String ruleId = null;
        String matchedLine = null;
        String[] lines = dump.split("\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            // A ZenRule line that is enabled but still snoozing becomes a candidate, yet scanning
            // continues and a later line can replace it. If the loop never breaks, the last
            // qualifying line wins.
            if (line.contains("FocusMode") || (line.contains("enabled=true")
                    && line.contains("ZenRule"))) {
                matchedLine = line;
                if (line.contains("FocusMode") || line.contains("snoozing=false")) {
                    break;
                }
            }
        }
        if (matchedLine != null) {
            ruleId = extractGroup(ID_PATTERN, matchedLine);
            name = extractGroup(NAME_PATTERN, matchedLine);
        }
        if (matchedLine == null) {
            return null;
        }
        // Driving is detected only from explicit flags in the chosen line. No icon name is
        // available here, so classify gets null for it.
        String lower = matchedLine.toLowerCase(Locale.ROOT);
        boolean driving = lower.contains("drivingmode=true") || lower.contains("isdriving=true");
        FocusKind kind = classify(ruleId, name, null, driving);
        // The literal text "null" is treated like a missing name, so "name=null" falls back to
        // defaultLabel for the kind.
        String finalName = name != null && !name.isBlank() && !"null".equalsIgnoreCase(name)
                ? name
                : defaultLabel(context, kind);
        return new FocusSnapshot(enabled, kind, finalName, enabled ? "已开启" : "已关闭", ruleId);
    }

    /**
     * Returns group 1 of the first match, trimmed and with all double quotes removed, so
     * name="Work" gives Work. Returns null when nothing matches.
     */
    private static String extractGroup(Pattern pattern, String input) {
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String value = matcher.group(1);
            return value == null ? null : value.trim().replace("\"", "");
        }
        return null;
    }

    /**
     * Toggle DND via {@code NotificationManager.setInterruptionFilter} when the
     * module has notification policy access, falling back to
     * {@code runRoot("cmd notification set_dnd priority|off")} otherwise.
     */
    static boolean toggleViaPolicyOrRoot(Context context, boolean targetEnabled) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // setInterruptionFilter needs policy access. Turning DND on selects priority-only, and
        // turning it off restores all.
        if (nm != null && nm.isNotificationPolicyAccessGranted()) {
            int filter = targetEnabled
                    ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    : NotificationManager.INTERRUPTION_FILTER_ALL;
            try {
                nm.setInterruptionFilter(filter);
                // Success is reported as soon as the call returns, without reading the filter
                // back.
                return true;
            } catch (RuntimeException ignored) {
                // Fall through to root.
            }
        }
        String command = targetEnabled
                ? "cmd notification set_dnd priority"
                : "cmd notification set_dnd off";
        // Any non-null shell output counts as success, whatever its content.
        return SystemSettingsKt.runRoot(command) != null;
    }

    /**
     * Launch the first candidate intent that succeeds and collapse the panel,
     * using a {@code PendingIntent} on Android 14+.
     */
    static boolean launchActivityAndCollapse(TileService service, List<Intent> candidates) {
        // Candidates are tried in list order. Null entries are skipped, and an empty list returns
        // false.
        for (Intent candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            // Copying the candidate keeps the caller's intents free of the added flags. NEW_TASK
            // is needed because a service, not an activity, starts the launch.
            Intent intent = new Intent(candidate).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On Android 14 and later the tile must pass a PendingIntent. The intent's
                    // hash code serves as the request code, and FLAG_UPDATE_CURRENT refreshes a
                    // matching existing PendingIntent.
                    PendingIntent pending = PendingIntent.getActivity(
                            service, intent.hashCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    service.startActivityAndCollapse(pending);
                } else {
                    service.startActivityAndCollapse(intent);
                }
                // The method returns after the first launch that does not throw, so later
                // candidates are only tried after a failure.
                return true;
            } catch (RuntimeException ignored) {
                // Try next candidate.
            }
        }
        return false;
    }

    static boolean openDndSettings(TileService service) {
        // Ordered from the zen-mode screen, to sound settings, to the top-level settings screen,
        // so the most specific screen that launches is the one shown.
        return launchActivityAndCollapse(service, List.of(
                new Intent("android.settings.ZEN_MODE_SETTINGS"),
                new Intent(Settings.ACTION_SOUND_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS)
        ));
    }

    /** Immutable focus-state snapshot. */
    record FocusSnapshot(
            boolean enabled,
            FocusKind kind,
            String name,
            String subtitle,
            String ruleId
    ) {
    }
}
