/*
 * Checks small pure helpers against worked inputs. These are the back gesture's first displacement
 * and its inward and horizontal verdicts, which tiles fill the collapsed row and its pending
 * minimum, icon pack resource names, and the folder radius.
 */
package dev.ralrolio.flymemod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back gesture first-move verdicts, the collapsed row's tiles and minimum, icon pack names. */
@RunWith(RobolectricTestRunner.class)
public class GestureAndTileRulesTest {
    @Test
    public void firstDisplacementTakesTheFirstSamplePastTheThreshold() {
        // The start point is (100, 200). The event holds the sample (103, 201) at 10 ms and, after
        // addBatch, (130, 260) at 20 ms.
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 103, 201, 0);
        move.addBatch(20, 130, 260, 1, 1, 0);
        float[] out = new float[2];
        assertTrue(BackGestureMotion.firstDisplacement(move, 100, 200, true, 2, out));
        assertArrayEquals(new float[]{3, 1}, out, 0f);
        // With the flag false, the first sample (3, 1) does not count and the second gives (30,
        // 60). At threshold 80 with the flag true, neither sample counts.
        assertTrue(BackGestureMotion.firstDisplacement(move, 100, 200, false, 2, out));
        assertArrayEquals(new float[]{30, 60}, out, 0f);
        assertFalse(BackGestureMotion.firstDisplacement(move, 100, 200, true, 80, out));
    }

    @Test
    public void firstMoveVerdicts() {
        // The flag picks the inward sign of x: positive when true, negative when false. A move
        // taller than it is wide, such as (2, 5), is not inward.
        assertTrue(BackGestureDirectionPolicy.isInwardFirstMove(5, 2, true));
        assertFalse(BackGestureDirectionPolicy.isInwardFirstMove(5, 2, false));
        assertTrue(BackGestureDirectionPolicy.isInwardFirstMove(-5, 2, false));
        assertFalse(BackGestureDirectionPolicy.isInwardFirstMove(2, 5, true));
        assertTrue(BackGestureDirectionPolicy.isHorizontalFirstMove(-5, 2));
        assertFalse(BackGestureDirectionPolicy.isHorizontalFirstMove(3, -3));
    }

    @Test
    public void collapsedRowTakesFirstFourSmallTilesAndPendingExtent() {
        // The size-2 tile and the page-1 tile are left out. The rest come in row-then-column
        // order: a (2,1), b (3,1), c (0,2), d (1,2).
        List<CollapsedTileSelection.Tile> row = CollapsedTileSelection.firstFour(List.of(
                tile("wide", 0, 0, 0, 2), tile("e", 1, 0, 0, 1), tile("b", 0, 3, 1, 1),
                tile("a", 0, 2, 1, 1), tile("c", 0, 0, 2, 1), tile("d", 0, 1, 2, 1)));
        assertEquals(List.of("a", "b", "c", "d"), row.stream().map(CollapsedTileSelection.Tile::spec).toList());
        // Both cases fit first plus second minus third: 300 + 232 − 0 = 532, and 532 + 0 − 232 =
        // 300.
        assertEquals(532, CollapsedTileSelection.pendingMinimum(300, 232, 0));
        assertEquals(300, CollapsedTileSelection.pendingMinimum(532, 0, 232));
    }

    @Test
    public void iconPackNamesAndFolderRadius() {
        // Surrounding spaces, the @drawable/ prefix and the .png ending are stripped, while
        // 3d-icon gives null.
        assertEquals("ic_mail", ColorOsIconPackCatalog.resourceName(" @drawable/ic_mail.png "));
        assertNull(ColorOsIconPackCatalog.resourceName("3d-icon"));
        assertEquals(40f, FolderAppearanceHooks.boundedRadius(16, 3f, 100, 80), 0f);
    }

    private static CollapsedTileSelection.Tile tile(String spec, int page, int x, int y, int size) {
        return new CollapsedTileSelection.Tile(new Object(), spec, page, x, y, size, size);
    }
}
