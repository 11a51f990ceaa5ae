/*
 * The focus / Do Not Disturb tile under its earlier name, so tiles that users placed with the
 * old component keep working.
 */
package dev.ralrolio.flymemod;

public final class DndTileService extends FocusDndTileService {
}
