/*
 * Rebuilds a 4-column tile grid so that a 2x2 network tile gains a one-row, full-width band at its
 * old top row. project places the band and the shifted tile first. It then places the other cells
 * in row, column, id order, pushing each one down until overlapsAny finds no collision with
 * anything already placed, so earlier cells keep priority.
 */
package dev.ralrolio.flymemod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the native Flyme grid around a 2x2 network tile that gets a full-width row above it.
 */
final class NetworkPlaybackGeometry {
    /** Id of the full-width row inserted at the network tile's top row. */
    static final int NETWORK_ROW = -1;

    /**
     * Units are grid columns and rows; bottom() is exclusive, so a cell at y=2 with height 2 ends
     * at row 4.
     */
    record Cell(int id, int x, int y, int width, int height) {
        int bottom() {
            return y + height;
        }
    }

    /**
     * Puts a full-width row where the 2x2 network tile starts and moves the tile one row down.
     *
     * <p>Cells ending above the network tile keep their place; the others move one row down (at
     * least below the new row) and then further down until they no longer overlap a placed cell.
     */
    static Map<Integer, Cell> project(List<Cell> nativeCells, int networkId) {
        // Throws NoSuchElementException when no cell has networkId; capping x at 2 keeps the
        // 2-wide tile inside 4 columns.
        Cell network = nativeCells.stream().filter(cell -> cell.id() == networkId).findFirst().get();
        if (network.width() != 2 || network.height() != 2 || network.x() < 0 || network.x() > 2 || network.y() < 0)
            throw new IllegalArgumentException("Network tile must occupy a valid 2x2 cell");

        Map<Integer, Cell> result = new LinkedHashMap<>();
        Cell playback = new Cell(NETWORK_ROW, 0, network.y(), 4, 1);
        result.put(NETWORK_ROW, playback);
        result.put(networkId, new Cell(networkId, network.x(), network.y() + 1, 2, 2));

        List<Cell> orderedOthers = new ArrayList<>(nativeCells);
        orderedOthers.sort(Comparator.comparingInt(Cell::y).thenComparingInt(Cell::x).thenComparingInt(Cell::id));
        for (Cell source : orderedOthers) {
            if (source.id() == networkId) continue;
            if (source.x() < 0 || source.x() + source.width() > 4 || source.y() < 0 || source.width() < 1
                    || source.height() < 1) throw new IllegalArgumentException("Invalid native grid cell");
            Cell placed;
            // With the network tile at y=1, a cell at y=0 of height 1 ends at 1 and stays; one at
            // y=0 of height 2 goes to max(2, 1)=2; one at y=3 goes to max(2, 4)=4.
            int moveY = source.bottom() <= network.y() ? source.y() : Math.max(network.y() + 1, source.y() + 1);
            placed = new Cell(source.id(), source.x(), moveY, source.width(), source.height());
            while (overlapsAny(placed, result.values()))
                placed = new Cell(source.id(), source.x(), ++moveY, source.width(), source.height());
            result.put(placed.id(), placed);
        }
        return result;
    }

    /** Touching tiles are not overlapping. */
    static boolean overlap(Cell a, Cell b) {
        // Intervals are half-open: rows 0..1 and 1..2 do not overlap, because 0 + 1 > 1 fails.
        return a.x() < b.x() + b.width() && a.x() + a.width() > b.x()
                && a.y() < b.y() + b.height() && a.y() + a.height() > b.y();
    }

    private static boolean overlapsAny(Cell candidate, Iterable<Cell> occupied) {
        for (Cell cell : occupied) if (overlap(candidate, cell)) return true;
        return false;
    }
}
