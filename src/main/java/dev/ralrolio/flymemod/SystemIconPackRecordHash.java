/*
 * Combines an int, a long and an object into one hash using the multiplier 31.
 */
package dev.ralrolio.flymemod;

import java.util.Objects;

public final class SystemIconPackRecordHash {
    public static int hash(int first, long second, Object third) {
        return (31 * ((31 * first) + Long.hashCode(second)))
                + Objects.hashCode(third);
    }
}
