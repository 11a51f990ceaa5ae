/*
 * Builds a contour mask from an icon's alpha. Pixels with alpha of at least 64 get a red channel
 * that rises from 0 at the shape edge to 255 once they lie a stroke's width inside, and all other
 * pixels stay fully transparent. The distance is an approximate distance to the nearest
 * transparent pixel or image border, computed by a two-pass chamfer transform.
 */
package dev.ralrolio.flymemod;

final class IconContourPixels {
    static int[] mask(int[] visibility, int width, int height, float stroke) {
        float radius = Math.max(0.5f, stroke);
        float infinity = radius + 0.5f;
        float[] distance = new float[visibility.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                // Opaque pixels start at their distance to the image border, capped at radius +
                // 0.5; transparent pixels start at 0 and act as the edge.
                if ((visibility[index] >>> 24) >= 64) {
                    distance[index] = Math.min(infinity, Math.min(
                            Math.min(x + 1, width - x),
                            Math.min(y + 1, height - y)));
                }
            }
        }
        // The forward pass from the top left uses the already updated left and upper neighbors, at
        // cost 1 straight and about the square root of 2 diagonally. The backward pass below does
        // the same from the bottom right, and together they approximate Euclidean distance.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                float value = distance[index];
                if (x != 0) value = Math.min(value, distance[index - 1] + 1f);
                if (y != 0) {
                    value = Math.min(value, distance[index - width] + 1f);
                    if (x != 0) value = Math.min(value, distance[index - width - 1] + 1.4142135f);
                    if (x + 1 < width) value = Math.min(value, distance[index - width + 1] + 1.4142135f);
                }
                distance[index] = value;
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int index = y * width + x;
                float value = distance[index];
                if (x + 1 < width) value = Math.min(value, distance[index + 1] + 1f);
                if (y + 1 < height) {
                    value = Math.min(value, distance[index + width] + 1f);
                    if (x != 0) value = Math.min(value, distance[index + width - 1] + 1.4142135f);
                    if (x + 1 < width) value = Math.min(value, distance[index + width + 1] + 1.4142135f);
                }
                distance[index] = value;
            }
        }
        int[] result = new int[visibility.length];
        for (int i = 0; i < result.length; i++) {
            if ((visibility[i] >>> 24) < 64) continue;
            // Subtracting 0.5 puts the edge pixel at 0; e.g. stroke 4 and distance 2.5 give 0.5,
            // so red is 128.
            int red = Math.round(Math.min(1f, Math.max(0f, distance[i] - 0.5f) / radius) * 255f);
            result[i] = 0xff000000 | (red << 16);
        }
        return result;
    }
}
