/*
 * Decides whether a typeface or a family name counts as monospace. The static initializer looks up
 * two private Typeface fields by reflection once. isMonospace reads a typeface's system family
 * name, follows its derived-from link, and checks each name against the fixed list in
 * isMonospaceName. If a field is missing, its holder stays null and the walk skips that step. When
 * both are missing, only the identity check against Typeface.MONOSPACE can succeed.
 */
package dev.ralrolio.flymemod;

import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.Locale;

public final class MonospacePolicy {
    /**
     * Null when the field cannot be found or opened; every reader checks for null before use.
     */
    private static final Field familyName;
    private static final Field derivedFrom;

    static {
        Field family = null;
        Field derived = null;
        try {
            family = Typeface.class.getDeclaredField("mSystemFontFamilyName");
            family.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            derived = Typeface.class.getDeclaredField("mDerivedFrom");
            derived.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
        }
        familyName = family;
        derivedFrom = derived;
    }

    public static boolean isMonospaceName(String name) {
        if (name == null) return false;
        // The root locale makes matching case-insensitive regardless of device language, so
        // "Courier New" matches.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "monospace", "sans-serif-monospace", "serif-monospace",
                    "monaco", "courier", "courier new" -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public static boolean isMonospace(Typeface typeface) {
        if (typeface == null) return false;
        if (typeface == Typeface.MONOSPACE) return true;
        Typeface current = typeface;
        // Walk the derivation chain a bounded number of steps looking for a monospace family.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            try {
                if (familyName != null && isMonospaceName((String) familyName.get(current))) return true;
                // With no derived-from field the walk ends after the first typeface; the limit of
                // 8 steps also stops a long or cyclic chain.
                current = derivedFrom == null ? null : (Typeface) derivedFrom.get(current);
            } catch (IllegalAccessException ignored) {
                // An access failure ends the walk, and the method returns false.
                break;
            }
        }
        return false;
    }

    private MonospacePolicy() {
    }
}
