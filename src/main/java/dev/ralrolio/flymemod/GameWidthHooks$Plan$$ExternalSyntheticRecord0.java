/*
 * Hashes a plan's mode, density, full and viewport by repeated multiplication by 31, allowing null
 * rectangles.
 */
package dev.ralrolio.flymemod;

import java.util.Objects;

public final class GameWidthHooks$Plan$$ExternalSyntheticRecord0 {
    public static int m(int mode, float density, Object full, Object viewport) {
        return (((((mode * 31) + Float.hashCode(density)) * 31) + Objects.hashCode(full)) * 31) + Objects.hashCode(viewport);
    }
}
