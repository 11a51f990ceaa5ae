/*
 * Records a full-bounds draw of the replay paint into a RenderNode and replays it until the bounds
 * or generation change. Alpha is applied on the node, so alpha changes alone never re-record.
 */
package dev.ralrolio.flymemod;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderNode;

final class ContourRenderCache {
    private final RenderNode node = new RenderNode("FlymeMod contour cache");
    private final Rect recordedBounds = new Rect();
    /**
     * -1 means nothing has been recorded, so the first draw always records.
     */
    private long recordedGeneration = -1;

    void draw(
            Canvas canvas,
            Rect bounds,
            Paint replay,
            long generation,
            int alpha
    ) {
        if (!node.hasDisplayList() || generation != recordedGeneration
                || !recordedBounds.equals(bounds)) {
            node.setPosition(bounds.left, bounds.top, bounds.right, bounds.bottom);
            node.setUseCompositingLayer(false, null);
            Canvas recorder = node.beginRecording(bounds.width(), bounds.height());
            try {
                // Recording space starts at 0,0 while bounds are in parent coordinates;
                // translating back makes drawRect(bounds) fill the node exactly.
                recorder.translate(-bounds.left, -bounds.top);
                // Full opacity is baked in because alpha is applied per draw on the node; this
                // also resets the caller's paint alpha.
                replay.setAlpha(255);
                recorder.drawRect(bounds, replay);
            } finally {
                node.endRecording();
            }
            recordedBounds.set(bounds);
            recordedGeneration = generation;
        }
        // Clamped before scaling: 300 becomes 1.0, and 128 becomes about 0.502.
        node.setAlpha(Math.max(0, Math.min(255, alpha)) / 255f);
        canvas.drawRenderNode(node);
    }

    void clear() {
        node.discardDisplayList();
        node.setUseCompositingLayer(false, null);
        recordedGeneration = -1;
        recordedBounds.setEmpty();
    }
}
