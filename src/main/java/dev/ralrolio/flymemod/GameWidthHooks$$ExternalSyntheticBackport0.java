/*
 * Declares an empty final class with no members or behaviour.
 */
package dev.ralrolio.flymemod;

public final class GameWidthHooks$$ExternalSyntheticBackport0 {
}
