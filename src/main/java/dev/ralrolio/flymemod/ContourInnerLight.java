/*
 * Sets the glow shader uniforms, scaled by 0.34 times the display density (at least 1), with a
 * lower alpha at night.
 */
package dev.ralrolio.flymemod;

import android.graphics.RuntimeShader;

final class ContourInnerLight {
    static void configure(RuntimeShader shader, float density, boolean night) {
        float scale = Math.max(1f, density) * 0.34f;
        shader.setFloatUniform("uGlowDepth", 86f * scale);
        shader.setFloatUniform("uGlowGeometry", 60f * scale / 2f,
                42f * scale / 2f, 10f * scale);
        shader.setFloatUniform("uGlowAlpha", night ? 0.06f : 0.15f);
    }
}
