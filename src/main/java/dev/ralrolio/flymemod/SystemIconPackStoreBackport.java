/*
 * Holds no members or behaviour.
 */
package dev.ralrolio.flymemod;

public final class SystemIconPackStoreBackport {}
