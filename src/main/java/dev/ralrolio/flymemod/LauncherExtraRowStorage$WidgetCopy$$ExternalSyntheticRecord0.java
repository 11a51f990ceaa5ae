/*
 * Combines two hash values as thirty-one times the first plus the second.
 */
package dev.ralrolio.flymemod;

public final /* synthetic */ class LauncherExtraRowStorage$WidgetCopy$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int combineHash(int i, int i2) {
        return (31 * i) + i2;
    }
}
