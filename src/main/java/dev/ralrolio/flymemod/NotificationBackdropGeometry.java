/*
 * Computes notification card rectangles: a horizontal clip of an existing rect, and the card
 * bounds derived from view and card sizes.
 */
package dev.ralrolio.flymemod;

import android.graphics.Rect;

final class NotificationBackdropGeometry {

    private NotificationBackdropGeometry() {}

    static void clipSides(Rect bounds, float left, float right) {
        // ceil and floor round inward, for example 10.2 to 99.8 clips to 11 to 99; a crossing or
        // touching result empties the rect.
        int clippedLeft = Math.max(bounds.left, (int) Math.ceil(left));
        int clippedRight = Math.min(bounds.right, (int) Math.floor(right));
        if (clippedLeft >= clippedRight) {
            bounds.setEmpty();
        } else {
            bounds.set(clippedLeft, bounds.top, clippedRight, bounds.bottom);
        }
    }

    static void setBounds(
        Rect bounds,
        int viewWidth,
        int actualWidth,
        int actualHeight,
        int clipBottom,
        boolean bottomRounded,
        boolean bottomClips,
        boolean expanding,
        boolean alignedRight
    ) {
        // The bottom is raised by clipBottom only when it is rounded, clipping and not expanding.
        int bottomEdge = bottomRounded && bottomClips && !expanding ? actualHeight - clipBottom : actualHeight;
        int cardLeft = alignedRight ? viewWidth - actualWidth : 0;
        int cardRight = alignedRight ? viewWidth : actualWidth;
        if (expanding) {
            // When expanding, the card is centred whatever the alignment, for example view 400 and
            // card 300 give 50 to 350.
            int inset = (int) ((viewWidth - actualWidth) / 2f);
            cardLeft = inset;
            cardRight = inset + actualWidth;
        }
        bounds.set(cardLeft, 0, cardRight, bottomEdge);
    }
}
