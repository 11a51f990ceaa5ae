/*
 * Draws a white contour light over a rectangle with one of two AGSL shaders loaded from this
 * module's assets. The round shader is used when there is no icon mask, and the icon-path shader
 * when there is one. For the mask case it scales the mask into the bounds and measures from it how
 * far the mask's corner curve reaches down. Uniforms are pushed only when their inputs change, and
 * each shader keeps its own UniformState. pathMask turns a Path into a red-channel mask: a solid
 * fill inside, with a ramp that gets darker toward the edge, for callers to pass back to draw.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.view.View;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Draws the round and icon-path AGSL contour passes and analyzes icon masks for them. */
final class LauncherContourRenderer {
    private static final String PACKAGE = "dev.ralrolio.flymemod";

    private final RuntimeShader round;
    private final RuntimeShader nativeCurve;
    private final UniformState roundUniforms = new UniformState();
    private final UniformState nativeUniforms = new UniformState();
    private final Matrix inputScale = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Line parameter arrays for uNearLineParams and uFarLineParams; index 0 is set to the stroke
     * width and index 1 to the intensity whenever uniforms are refreshed.
     */
    private final float[] near = {0f, 0.4f, 0.2f, 0.2f, 0f, 0f};
    private final float[] far = {0f, 0.2f, 0.2f, 0.2f, 0f, 0f};
    private final ContourMaskCache pathCache = new ContourMaskCache();

    private Bitmap inputMask;
    private int inputGeneration;
    private BitmapShader maskInput;
    private float inputWidth;
    private float inputHeight;
    private Bitmap coverageMask;
    private int coverageGeneration;
    private float coverageHeight;
    private Bitmap pathMask;

    LauncherContourRenderer(View source) throws Exception {
        this(source.getContext());
    }

    LauncherContourRenderer(Context source) throws Exception {
        // The shader sources are in this module's package assets, not the host's, so a context for
        // that package is created.
        Context moduleContext = source.createPackageContext(PACKAGE, 0);
        round = new RuntimeShader(source(moduleContext, "contour_round"));
        nativeCurve = new RuntimeShader(source(moduleContext, "contour_icon_path"));
    }

    private static String source(Context moduleContext, String name) throws Exception {
        AssetManager assets = moduleContext.getAssets();
        String path = "coloros_material/" + name + ".agsl";
        try (InputStream input = assets.open(path)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void drawMenu(View source, Canvas canvas, RectF bounds, float radius) {
        draw(source, canvas, bounds, radius, 1f, null);
    }

    void drawIconContour(View source, Canvas canvas, RectF bounds, float opacity, Bitmap iconMask) {
        drawIcon(source.getContext(), canvas, bounds, opacity, iconMask);
    }

    void drawIcon(View source, Canvas canvas, RectF bounds, float opacity, Bitmap iconMask) {
        drawIcon(source.getContext(), canvas, bounds, opacity, iconMask);
    }

    /** An icon's corner radius is as deep as its mask's corner curve reaches down. */
    void drawIcon(Context hostContext, Canvas canvas, RectF bounds, float opacity, Bitmap iconMask) {
        draw(hostContext, canvas, bounds, maskCoverageHeight(iconMask, bounds.width(), bounds.height()),
                opacity, iconMask);
    }

    void draw(View source, Canvas canvas, RectF bounds, float radius, float opacity, Bitmap iconMask) {
        draw(source.getContext(), canvas, bounds, radius, opacity, iconMask);
    }

    void draw(Context hostContext, Canvas canvas, RectF bounds, float radius, float opacity, Bitmap iconMask) {
        // An empty rectangle or a fully transparent pass draws nothing and leaves all cached state
        // as it was.
        if (bounds.isEmpty() || opacity <= 0f) return;
        RuntimeShader shader = iconMask == null ? round : nativeCurve;
        if (iconMask != null) {
            // Checking the generation id as well catches a bitmap that was redrawn in place, not
            // only a different bitmap object.
            boolean newInput = inputMask != iconMask || inputGeneration != iconMask.getGenerationId();
            if (newInput) {
                inputMask = iconMask;
                inputGeneration = iconMask.getGenerationId();
                maskInput = new BitmapShader(iconMask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            if (newInput || inputWidth != bounds.width() || inputHeight != bounds.height()) {
                inputWidth = bounds.width();
                inputHeight = bounds.height();
                // Stretches the mask to fill the bounds; a 100 by 100 mask drawn into 200 by 150
                // bounds gets a scale of 2 by 1.5.
                inputScale.setScale(inputWidth / iconMask.getWidth(), inputHeight / iconMask.getHeight());
                maskInput.setLocalMatrix(inputScale);
                shader.setInputBuffer("uMask", maskInput);
            }
        }
        float width = bounds.width();
        float height = bounds.height();
        // The radius is capped at half the shorter side; a radius of 40 in 60 by 100 bounds
        // becomes 30.
        float clampedRadius = Math.min(radius, Math.min(width, height) / 2f);
        float staticCoverageHeight = iconMask == null
                ? clampedRadius
                : maskCoverageHeight(iconMask, width, height);
        float density = hostContext.getResources().getDisplayMetrics().density;
        boolean night = (hostContext.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        UniformState uniforms = iconMask == null ? roundUniforms : nativeUniforms;
        // Compares exact floats against the last values sent, so the uniforms are pushed again
        // only when size, radius, coverage, density or night mode actually changes.
        if (!uniforms.ready
                || uniforms.width != width
                || uniforms.height != height
                || uniforms.radius != clampedRadius
                || uniforms.coverage != staticCoverageHeight
                || uniforms.density != density
                || uniforms.night != night) {
            shader.setFloatUniform("u_size", width, height);
            shader.setFloatUniform("u_fadeDistance",
                    ContourLightGeometry.fadeDistance(width, height, staticCoverageHeight, false));
            shader.setFloatUniform("uRatio", (width / ((width + height) * 4f)) + 0.5f);
            shader.setFloatUniform("u_corner", clampedRadius);
            shader.setFloatUniform("u_weight", 0.2f);
            shader.setColorUniform("uColor", Color.WHITE);
            float strokeWidth = 2f * density;
            near[0] = strokeWidth;
            far[0] = strokeWidth;
            // In night mode both line intensities drop to 40 percent, so the near line goes from
            // 0.4 to 0.16.
            near[1] = 0.4f * (night ? 0.4f : 1f);
            far[1] = 0.2f * (night ? 0.4f : 1f);
            ContourInnerLight.configure(shader, density, night);
            shader.setFloatUniform("uNearLineParams", near);
            shader.setFloatUniform("uFarLineParams", far);
            uniforms.width = width;
            uniforms.height = height;
            uniforms.radius = clampedRadius;
            uniforms.coverage = staticCoverageHeight;
            uniforms.density = density;
            uniforms.night = night;
            uniforms.ready = true;
        }
        paint.setShader(shader);
        // Opacity is clamped to the range 0 to 1 and then scaled, so 0.5 becomes alpha 128.
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f));
        int save = canvas.save();
        // The shader works in local coordinates starting at 0, so the canvas is moved to the
        // bounds' corner and restored even if drawing throws.
        canvas.translate(bounds.left, bounds.top);
        try {
            canvas.drawRect(0f, 0f, width, height, paint);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    private float maskCoverageHeight(Bitmap mask, float width, float height) {
        // The full pixel scan runs only when the mask or its content changes; otherwise the stored
        // fraction is scaled to the new height.
        if (coverageMask != mask || coverageGeneration != mask.getGenerationId()) {
            int maskWidth = mask.getWidth();
            int maskHeight = mask.getHeight();
            int[] pixels = new int[maskWidth * maskHeight];
            mask.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
            int left = maskWidth;
            int right = -1;
            int top = maskHeight;
            int bottom = -1;
            for (int y = 0; y < maskHeight; y++) {
                int row = y * maskWidth;
                for (int x = 0; x < maskWidth; x++) {
                    // Pixels with alpha under 128 count as empty when finding the opaque bounding
                    // box.
                    if ((pixels[row + x] >>> 24) < 128) continue;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            float coverage = 0f;
            // Walks down the leftmost and rightmost opaque columns from the top row to the first
            // opaque pixel. Taking the deeper of the two gives how far the corner curve reaches
            // down. For a 100 pixel tall mask with top 10 and first hits at 30 and 28, coverage is
            // 20 / 100 = 0.2, and it is capped at 0.5.
            if (right >= left) {
                int start = top;
                while (start <= bottom && (pixels[start * maskWidth + left] >>> 24) < 128) start++;
                int end = top;
                while (end <= bottom && (pixels[end * maskWidth + right] >>> 24) < 128) end++;
                coverage = Math.max(0f, Math.min(maskHeight / 2f, Math.max(start, end) - top)) / maskHeight;
            }
            coverageMask = mask;
            coverageGeneration = mask.getGenerationId();
            coverageHeight = coverage;
        }
        // Returns the fraction scaled to the drawn height, capped at half the width; a fraction of
        // 0.2 at height 50 and width 80 gives 10.
        return Math.min(width / 2f, coverageHeight * height);
    }

    Bitmap pathMask(View source, Path path, int width, int height) {
        float density = source.getResources().getDisplayMetrics().density;
        float nearCoverage = 2f * density;
        // When the path, size and density match, the last mask is returned, and the same Bitmap is
        // shared between callers.
        if (pathCache.matches(path, width, height, nearCoverage)) return pathMask;

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas drawing = new Canvas(mask);
        // The clip keeps only the inner half of each stroke, so the rings shade just inside the
        // path edge.
        drawing.clipPath(path);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.RED);
        drawing.drawPath(path, fill);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        // Rings go from wide to narrow, and each narrower one paints over the edge band with a
        // darker red. At density 2, nearCoverage is 4, giving rings of width 8 down to 1 whose red
        // goes from 255 to 32. Pixels within half a pixel of the edge end up at 32, and pixels 4
        // or more pixels deep stay at full red.
        for (float coverage = nearCoverage; coverage > 0f; coverage -= 0.5f) {
            float red = Math.min(1f, coverage / nearCoverage) * 255f;
            ring.setColor(Color.argb(255, Math.round(red), 0, 0));
            ring.setStrokeWidth(coverage * 2f);
            drawing.drawPath(path, ring);
        }
        pathMask = mask;
        pathCache.remember(path, width, height, nearCoverage);
        return mask;
    }

    /**
     * Holds the uniform inputs last sent to one shader; ready stays false until the first push.
     */
    private static final class UniformState {
        boolean ready;
        float width;
        float height;
        float radius;
        float coverage;
        float density;
        boolean night;
    }
}
