/*
 * Draws contour decorations on the launcher icon-editor screen: an ImageView subclass paints an
 * inner shadow and an outline over its own bitmap, and a drawable overlay outlines a given view's
 * background. Both paths check their supplier and hardware acceleration on every draw. Both share
 * observe(), which ties a main-thread settings observer to the view's window attachment, so a
 * settings change reloads settings and redraws. Drawing is done by LauncherContourRenderer, and
 * the icon's pixel work is done by IconContourPixels and IconInnerShadow. Those results are cached
 * until the source bitmap or the draw size changes.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

// 桌面图标编辑页的外框绘制：图标 ImageView 与控件背景覆盖层，模块设置变更时重绘
final class LauncherIconEditorContour
{

	// 重新读取模块设置
	private final Consumer<Context> settings;

	/**
	 * These suppliers are read at each draw, so a toggled setting takes effect on the next redraw
	 * without rebuilding views: icons gates image(), menus gates the background overlay.
	 */
	private final BooleanSupplier icons;
	private final BooleanSupplier menus;
	/**
	 * Receives a message and the exception; each view or overlay reports only its first failure
	 * here.
	 */
	private final BiConsumer<String, Throwable> log;
	// 记录覆盖层附着的控件，避免重复挂载
	private final Set<View> backgrounds = Collections.newSetFromMap(new WeakHashMap<>());

	LauncherIconEditorContour(
		Consumer<Context> settings,
		BooleanSupplier icons,
		BooleanSupplier menus,
		BiConsumer<String, Throwable> log
	)
	{
		this.settings = settings;
		this.icons = icons;
		this.menus = menus;
		this.log = log;
	}

	// 把主线程上的设置观察器绑定到控件的附着状态：附着时重读设置并注册，脱离窗口时注销
	private void observe(View host, Runnable redraw)
	{
		// The main-looper handler delivers onChange on the UI thread, so the settings reload and
		// the redraw happen there.
		var observer = new ContentObserver(new Handler(Looper.getMainLooper()))
		{

			@Override
			public void onChange(boolean selfChange)
			{
				settings.accept(host.getContext());
				redraw.run();
			}
		};
		var lifecycle = new View.OnAttachStateChangeListener()
		{
			// Keeps registration one-to-one with attachment, so the direct call below and a
			// framework callback cannot register the same observer twice.
			boolean registered;

			@Override
			public void onViewAttachedToWindow(View view)
			{
				if (registered)
				{
					return;
				}
				// Settings are reloaded before registering, so the redraw right after attachment
				// uses current values even if no change ever arrives.
				settings.accept(view.getContext());
				view.getContext().getContentResolver().registerContentObserver(ModuleSettings.URI, false, observer);
				registered = true;
				redraw.run();
			}

			@Override
			public void onViewDetachedFromWindow(View view)
			{
				if (registered)
				{
					view.getContext().getContentResolver().unregisterContentObserver(observer);
				}
				registered = false;
			}
		};
		host.addOnAttachStateChangeListener(lifecycle);
		// A view that is already in a window gets no attach callback for this attachment, so the
		// attach path is run by hand.
		if (host.isAttachedToWindow())
		{
			lifecycle.onViewAttachedToWindow(host);
		}
	}

	// 构造在自身位图上叠画内阴影与外框的 ImageView（图标外框开启且为硬件加速画布时）
	ImageView image(Context context)
	{
		// The fields below record which bitmap, generation and draw size produced mask and shadow;
		// failed limits logging to once per view.
		var host = new ImageView(context)
		{

			LauncherContourRenderer renderer;
			Bitmap source;
			int generation;
			float drawWidth;
			float drawHeight;
			Bitmap mask;
			// 内阴影，与 mask 同尺寸同步重算
			Bitmap shadow;
			boolean failed;

			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				// Super has already drawn the plain icon, so returning early here leaves just that
				// icon.
				if (!LauncherIconEditorContour.this.icons.getAsBoolean() || IconContourDrawScope.isRaw())
				{
					return;
				}
				if (!canvas.isHardwareAccelerated())
				{
					return;
				}
				var drawable = getDrawable();
				// 只处理 BitmapDrawable
				if (!(drawable instanceof BitmapDrawable bitmap))
				{
					return;
				}
				var source = bitmap.getBitmap();
				// Bounds are in drawable coordinates, which is why the padding and the image
				// matrix are applied below before drawing.
				var bounds = new RectF(bitmap.getBounds());
				if (bounds.isEmpty() || source.isRecycled())
				{
					return;
				}
				// The translate and concat must apply only to the overlays, and finally undoes
				// them even after a failure.
				var count = canvas.save();
				try
				{
					// Padding first, then the image matrix, maps the drawable bounds onto where
					// ImageView drew the bitmap.
					canvas.translate(getPaddingLeft(), getPaddingTop());
					canvas.concat(getImageMatrix());
					// 源像素或绘制尺寸变化才重算 mask
					if (this.source != source
						|| generation != source.getGenerationId()
						|| drawWidth != bounds.width()
						|| drawHeight != bounds.height())
					{
						// 硬件位图无法读像素，复制为软件位图后再扫描
						var pixels = source.getConfig() == Bitmap.Config.HARDWARE
							? source.copy(Bitmap.Config.ARGB_8888, false)
							: source;
						var width = pixels.getWidth();
						var height = pixels.getHeight();
						var data = new int[width * height];
						pixels.getPixels(data, 0, width, 0, 0, width, height);
						var density = getResources().getDisplayMetrics().density;
						// 描边厚度按渲染缩放折回源像素：两像素设备尺寸
						var thickness = 2f * density * width / bounds.width();
						// For example, density 3, a 192-pixel-wide bitmap and bounds 96 wide give
						// 2*3*192/96 = 12 source pixels.
						var contour = Bitmap.createBitmap(IconContourPixels.mask(data, width, height, thickness), width, height, Bitmap.Config.ARGB_8888);
						// 按透明度阈值二值化后生成三像素设备尺寸的内阴影
						for (var i = 0; i < data.length; i++)
						{
							// Alpha is the top byte; alpha 64 or more becomes opaque black and the
							// rest becomes transparent. This overwrites data in place after the
							// contour mask was already built from the original pixels. In the
							// example above the shadow width is 3*3*192/96 = 18.
							data[i] = data[i] >>> 24 >= 64 ? Color.BLACK : Color.TRANSPARENT;
						}
						var shade = IconInnerShadow.pixels(data, width, height, 3f * density * width / bounds.width());
						var shaded = Bitmap.createBitmap(shade, width, height, Bitmap.Config.ARGB_8888);
						// Only the temporary software copy is recycled; the drawable's own bitmap
						// is never touched.
						if (pixels != source)
						{
							pixels.recycle();
						}
						// The cache is written only after both bitmaps exist, so an exception
						// earlier keeps the old key and the rebuild is retried on the next draw.
						mask = contour;
						shadow = shaded;
						this.source = source;
						generation = source.getGenerationId();
						drawWidth = bounds.width();
						drawHeight = bounds.height();
					}
					if (renderer == null)
					{
						renderer = new LauncherContourRenderer(this);
					}
					// 先画内阴影，再画外框
					var fade = bitmap.getAlpha();
					var shade = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					shade.setAlpha(fade);
					canvas.drawBitmap(shadow, null, bounds, shade);
					renderer.drawIcon(this, canvas, bounds, fade / 255f, mask);
				}
				catch (Exception | LinkageError e)
				{
					// Later draws still try again but do not log again.
					if (!failed)
					{
						failed = true;
						LauncherIconEditorContour.this.log.accept("Cannot render editor icon contour", e);
					}
				}
				finally
				{
					canvas.restoreToCount(count);
				}
			}
		};
		// A settings change only invalidates the view; onDraw rereads the flags itself.
		observe(host, host::invalidate);
		return host;
	}

	// 给控件挂上外框覆盖层，每个控件只挂一次
	void background(View host)
	{
		// add() returns false for a view already in the weak set, so repeated calls never stack
		// overlays, and views that are collected drop out.
		if (host == null || !backgrounds.add(host))
		{
			return;
		}
		// 菜单外框关闭时不绘制任何内容
		var overlay = new Drawable()
		{

			LauncherContourRenderer renderer;
			boolean failed;

			@Override
			public void draw(Canvas canvas)
			{
				if (!LauncherIconEditorContour.this.menus.getAsBoolean() || !canvas.isHardwareAccelerated())
				{
					return;
				}
				try
				{
					// 优先取背景的圆角矩形轮廓，取不到时用控件边界
					var bounds = new Rect(0, 0, host.getWidth(), host.getHeight());
					var radius = 0f;
					var background = host.getBackground();
					if (background != null)
					{
						var outline = new Outline();
						background.getOutline(outline);
						// Only a rectangular or rounded-rect outline supplies the bounds and a
						// corner radius, with a negative radius clamped to 0; otherwise the full
						// view rect and 0 stay.
						if (outline.getRect(bounds))
						{
							radius = Math.max(0f, outline.getRadius());
						}
					}
					if (renderer == null)
					{
						renderer = new LauncherContourRenderer(host);
					}
					renderer.drawMenu(host, canvas, new RectF(bounds), radius);
				}
				catch (Exception | LinkageError e)
				{
					if (!failed)
					{
						failed = true;
						LauncherIconEditorContour.this.log.accept("Cannot render editor background contour", e);
					}
				}
			}

			// Alpha and color-filter requests are ignored; the output depends only on the host and
			// the renderer.
			@Override
			public void setAlpha(int alpha)
			{
			}

			@Override
			public void setColorFilter(ColorFilter filter)
			{
			}

			@Override
			public int getOpacity()
			{
				return PixelFormat.TRANSLUCENT;
			}
		};
		// The overlay draws above the view's content and leaves the background in place, so its
		// outline can still be read in draw().
		host.getOverlay().add(overlay);
		// 设置变更时重绘覆盖层和控件
		observe(host, () ->
		{
			overlay.invalidateSelf();
			host.invalidate();
		});
		// 布局变化时同步覆盖层尺寸并重绘
		host.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
		{
			// Bounds stay in the host's local coordinates, e.g. a view laid out from left 100 to
			// right 400 gets a width of 300.
			overlay.setBounds(0, 0, right - left, bottom - top);
			view.invalidate();
		});
		// Initial bounds for a view that is already laid out; an unlaid view stays 0x0 until the
		// listener fires.
		overlay.setBounds(0, 0, host.getWidth(), host.getHeight());
	}

}
