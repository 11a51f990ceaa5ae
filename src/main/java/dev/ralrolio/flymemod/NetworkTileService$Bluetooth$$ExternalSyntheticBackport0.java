/*
 * Empty final class in this package with no members.
 */
package dev.ralrolio.flymemod;

public final class NetworkTileService$Bluetooth$$ExternalSyntheticBackport0 {
}
