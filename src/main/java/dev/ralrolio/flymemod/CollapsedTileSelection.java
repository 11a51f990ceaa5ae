/*
 * Chooses the tiles of the collapsed panel's added row and the minimum expansion height while that
 * row's size is not yet laid out.
 */
package dev.ralrolio.flymemod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CollapsedTileSelection {
    /** A tile with its display position: page, cell and span in grid cells. */
    record Tile(Object tile, String spec, int page, int x, int y, int width, int height) {
    }

    private CollapsedTileSelection() {
    }

    /** The first four 1x1 tiles in display order: page, then row, then column. */
    static List<Tile> firstFour(List<Tile> tiles) {
        List<Tile> small = new ArrayList<>();
        for (Tile tile : tiles) if (tile.width() == 1 && tile.height() == 1) small.add(tile);
        small.sort(Comparator.comparingInt(Tile::page).thenComparingInt(Tile::y)
                .thenComparingInt(Tile::x));
        return small.size() > 4 ? small.subList(0, 4) : small;
    }

    /**
     * The native minimum holds the row as last laid out; the row's change that is still pending
     * is added. Example: 300 laid out with no row, a 232 row pending, gives 532.
     */
    static int pendingMinimum(int nativeMinimum, int desiredExtent, int laidOutExtent) {
        return Math.max(0, nativeMinimum + desiredExtent - laidOutExtent);
    }
}
