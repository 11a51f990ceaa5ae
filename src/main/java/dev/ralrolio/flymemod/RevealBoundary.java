/*
 * True once dragDp exceeds -8, or 48 when pull is set.
 */
package dev.ralrolio.flymemod;

final class RevealBoundary {
    private RevealBoundary() {}

    static boolean visible(float dragDp, boolean pull) {
        return dragDp - (pull ? 56f : 0f) > -8f;
    }
}
