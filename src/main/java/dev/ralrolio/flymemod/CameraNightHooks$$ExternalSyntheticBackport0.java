/*
 * Declares an empty public final class with no fields or methods.
 */
package dev.ralrolio.flymemod;

public final class CameraNightHooks$$ExternalSyntheticBackport0 {
}
