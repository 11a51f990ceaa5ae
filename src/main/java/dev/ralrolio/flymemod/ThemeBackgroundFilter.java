/*
 * Builds a runtime color filter from an AGSL shader that paints any pixel close to one of the
 * given shades black and keeps its alpha. The source gets one color uniform per shade. Each pixel
 * is unpremultiplied, its largest per-channel difference from the nearest shade is found, and the
 * pixel turns black when that difference is at most 0.004, about one 8-bit step. For example,
 * 0x212121 against shade 0x202020 differs by 1/255 ≈ 0.0039, so it turns black.
 */
package dev.ralrolio.flymemod;

import android.graphics.ColorFilter;

import java.lang.reflect.Method;

/** Color filter that turns pixels matching one of the given shades black, keeping their alpha. */
final class ThemeBackgroundFilter {
	final ColorFilter filter;

	ThemeBackgroundFilter() throws ReflectiveOperationException {
		this(false);
	}

	/**
	 * Chooses between the two shade lists in DarkBackgroundPolicy.
	 */
	ThemeBackgroundFilter(boolean keepGlobalShades) throws ReflectiveOperationException {
		this(keepGlobalShades ? DarkBackgroundPolicy.STORE_GLOBAL_SHADES : DarkBackgroundPolicy.SHADES);
	}

	ThemeBackgroundFilter(int[] shades) throws ReflectiveOperationException {
		var shader = new StringBuilder();
		for (int index = 0; index < shades.length; index++) shader.append(
				"layout(color) uniform half4 shade").append(index).append(";\n");
		shader.append("half4 main(half4 c) {\n")
				.append(" if (c.a <= 0.0001) return c;\n")
				.append(" half3 rgb = c.rgb / c.a;\n")
				.append(" half distance = 1.0;\n half3 delta;\n");
		for (int index = 0; index < shades.length; index++) {
			shader.append("delta = abs(rgb - shade").append(index).append(".rgb);\n")
					.append("distance = min(distance, max(max(delta.r, delta.g), delta.b));\n");
		}
		shader.append("return distance <= 0.004")
				.append(" ? half4(0, 0, 0, c.a) : c;\n}\n");

		// The class and its methods are looked up by name through reflection, so a platform
		// without them throws ReflectiveOperationException to the caller.
		var type = Class.forName("android.graphics.RuntimeColorFilter");
		filter = (ColorFilter) type.getConstructor(String.class).newInstance(shader.toString());
		Method setColor = type.getMethod("setColorUniform", String.class, int.class);
		for (int index = 0; index < shades.length; index++) {
			// Forces full opacity onto the shade's RGB, for example 0x202020 becomes 0xff202020.
			setColor.invoke(filter, "shade" + index, 0xff000000 | shades[index]);
		}
	}
}
