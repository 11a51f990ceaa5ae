/*
 * Declares an empty public final class with no members.
 */
package dev.ralrolio.flymemod;

public final class BluetoothConnectionLabelHooks$$ExternalSyntheticBackport0 {}
