/*
 * Rounds the corners of quick-settings tiles, cards, sliders and network containers in the
 * SystemUI control center, reaching SystemUI classes, fields and methods through reflection. The
 * constructor resolves every reflective handle once; observe registers a per-view State that
 * listens for attach and pre-draw events and calls update, which works out a corner radius and
 * smoothing from the grid cell size and the configured percentage. update reshapes the view's
 * drawables through shape, which keeps each drawable's first geometry in originals so it can be
 * put back, and installs an outline provider that clips the view. refresh re-runs update on every
 * live State after a setting changes.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class TileCornerHooks {
  private Resources systemUiResources;
  /**
   * Keys are weak so discarded views drop out; the State is also held by its view as an attach
   * listener, and the weak value lets the map avoid keeping it alive on its own.
   */
  private final Map<View, WeakReference<State>> states = new WeakHashMap<>();
  /**
   * The corner geometry each drawable had before it was first reshaped, used to restore it when
   * rounding is turned off.
   */
  private final Map<Drawable, Shape> originals = new WeakHashMap<>();
  private final int qsIconSize;
  private final Class<?> tileClass;
  private final Class<?> squareClass;
  private final Class<?> customClass;
  private final Class<?> connectivityClass;
  private final Class<?> deviceClass;
  private final Class<?> mediaClass;
  private final Class<?> brightnessSliderClass;
  private final Field press;
  private final Field cellWidth;
  private final LayoutScopedViewLookup grids;
  private final Field albumArt;
  private final Field tileBackground;
  private final Field customBackground;
  private final Field customBackgroundColor;
  private final Class<?> smoothClass;
  private final Constructor<?> smoothCtor;
  private final Method smoothSetRadius;
  private final Method smoothOutline;
  private final Field smoothRadius;
  private final Field smoothness;
  private final Field smoothPath;
  private final Method updateSmooth;
  private final Method updateBitmap;
  private final Method generatePath;
  /**
   * -1 means the identifier has not been looked up yet; getIdentifier returns 0 when the resource
   * does not exist.
   */
  private int cachedBackgroundId = -1;
  private int cachedCornerRadiusId = -1;
  private final Consumer<Context> settings;
  private final BooleanSupplier enabled;
  private final IntSupplier percentage;
  private final IntSupplier networkStyle;
  private final BooleanSupplier circleSmallTiles;
  private final BiConsumer<String, Throwable> log;

  /**
   * Every class, field and method is looked up here, so a missing one throws at construction
   * instead of failing later inside a hook.
   */
  TileCornerHooks(ClassLoader classLoader, Consumer<Context> settings, BooleanSupplier enabled,
                  IntSupplier percentage, IntSupplier networkStyle, BooleanSupplier circleSmallTiles,
                  BiConsumer<String, Throwable> log) throws ReflectiveOperationException {
    this.settings = settings;
    this.enabled = enabled;
    this.percentage = percentage;
    this.networkStyle = networkStyle;
    this.log = log;
    this.circleSmallTiles = circleSmallTiles;
    // This holds a resource id read from SystemUI's generated R class, not a size; cellSide turns
    // it into pixels.
    qsIconSize = classLoader.loadClass("com.android.systemui.res.R$dimen")
        .getField("qs_icon_size").getInt(null);
    tileClass = classLoader.loadClass("com.android.systemui.qs.tileimpl.QSTileViewImpl");
    squareClass = classLoader.loadClass("com.flyme.systemui.qs.tileimpl.SquareQSTileViewImpl");
    customClass = classLoader.loadClass("com.flyme.systemui.qs.tileimpl.FlymeCustomQSTileView");
    connectivityClass = classLoader.loadClass("com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl");
    deviceClass = classLoader.loadClass("com.flyme.systemui.qs.tileimpl.DeviceCenterQSTileViewImpl");
    mediaClass = classLoader.loadClass("com.flyme.systemui.qs.media.QsMediaView");
    brightnessSliderClass = classLoader.loadClass("com.android.systemui.settings.brightness.BrightnessSliderView");
    press = tileClass.getField("drawableForDisplayPressState");
    var unifiedTileLayoutClass = classLoader.loadClass(
        "com.flyme.systemui.controlcenter.qs.UnifiedTileLayout");
    cellWidth = unifiedTileLayoutClass.getField("mCellWidth");
    grids = new LayoutScopedViewLookup(cellWidth.getDeclaringClass());
    albumArt = mediaClass.getField("mAlbumArt");
    tileBackground = tileClass.getField("backgroundDrawable");
    customBackground = customClass.getField("backgroundDrawable");
    customBackgroundColor = customClass.getField("backgroundColor");
    smoothClass = classLoader.loadClass("com.android.systemui.qs.CustomSmoothCornerDrawable");
    smoothCtor = smoothClass.getConstructor();
    smoothSetRadius = smoothClass.getMethod("setRadius", float.class);
    smoothOutline = classLoader.loadClass("com.flyme.systemui.utils.SystemUICommonUtils")
        .getMethod("setViewSmoothCorner", View.class, float.class);
    smoothRadius = smoothClass.getField("radius");
    smoothness = smoothClass.getField("smoothness");
    smoothPath = smoothClass.getField("path");
    updateSmooth = smoothClass.getMethod("updatePathAndBitmap");
    updateBitmap = smoothClass.getMethod("updateCachedBitmap");
    generatePath = classLoader.loadClass("com.meizu.common.util.SmoothCornerPathGenerator")
        .getMethod("genSmoothCornerPath", float.class, float.class, float.class, float.class, float.class,
            float.class, boolean.class);
  }

  boolean isEnabled() { return enabled.getAsBoolean(); }

  /**
   * Each hook lets the original method run first, so the card's own background exists before it is
   * swapped for a smooth-corner drawable.
   */
  void installSmoothCustomCards(ClassLoader classLoader, SignalHooks.Installer hooks)
      throws ReflectiveOperationException {
    var qsTileClass = classLoader.loadClass("com.android.systemui.plugins.qs.QSTile");
    hooks.hook(customClass.getName(), "init", chain -> {
      var result = chain.proceed();
      applySmoothCustomCard((View) chain.getThisObject());
      return result;
    }, qsTileClass);
    hooks.hook(customClass.getName(), "onAttachedToWindow", chain -> {
      var result = chain.proceed();
      applySmoothCustomCard((View) chain.getThisObject());
      return result;
    });
    hooks.hook(mediaClass.getName(), "onFinishInflate", chain -> {
      var result = chain.proceed();
      applySmoothCustomCard((View) chain.getThisObject());
      return result;
    });
  }

  private boolean isSmoothCustomCard(View view) {
    return deviceClass.isInstance(view) || mediaClass.isInstance(view);
  }

  /**
   * Uses SystemUI's qs_corner_radius when it exists, otherwise 22dp; for example density 3 gives
   * 66 pixels.
   */
  private float defaultCornerRadius(View view) {
    if (cachedCornerRadiusId < 0) {
      cachedCornerRadiusId = view.getResources().getIdentifier("qs_corner_radius", "dimen",
          "com.android.systemui");
    }
    return cachedCornerRadiusId == 0
        ? view.getResources().getDisplayMetrics().density * 22
        : view.getResources().getDimensionPixelSize(cachedCornerRadiusId);
  }

  /**
   * Shares its cache with State's constructor, so whichever runs first does the lookup.
   */
  private int backgroundLayerId(View view) {
    if (cachedBackgroundId < 0) {
      cachedBackgroundId = view.getResources().getIdentifier("background", "id", "com.android.systemui");
    }
    return cachedBackgroundId;
  }

  /**
   * Replaces the card's "background" layer and its android.R.id.mask layer with fresh
   * smooth-corner drawables of the default radius, and stores the replacement in the card's
   * backgroundDrawable field.
   */
  private void applySmoothCustomCard(View view) {
    if (view == null || !isSmoothCustomCard(view)) return;
    try {
      var radius = defaultCornerRadius(view);
      var background = (Drawable) customBackground.get(view);
      // Once the field holds a smooth drawable this block is skipped, so repeated calls from init,
      // onAttachedToWindow and onFinishInflate swap the layers only once.
      if (!smoothClass.isInstance(background) && view.getBackground() instanceof LayerDrawable layered) {
        var layerId = backgroundLayerId(view);
        var replacement = (Drawable) smoothCtor.newInstance();
        smoothSetRadius.invoke(replacement, radius);
        int overlayColor = customBackgroundColor.getInt(view);
        // A colour of 0 leaves the replacement untinted.
        if (overlayColor != 0) replacement.mutate().setTint(overlayColor);
        layered.mutate();
        // When no "background" layer id exists only the mask layer is replaced, though the field
        // still points at the new drawable.
        if (layerId != 0) layered.setDrawableByLayerId(layerId, replacement);
        var maskDrawable = (Drawable) smoothCtor.newInstance();
        smoothSetRadius.invoke(maskDrawable, radius);
        layered.setDrawableByLayerId(android.R.id.mask, maskDrawable);
        customBackground.set(view, replacement);
      }
      // With rounding off, the card gets SystemUI's own smooth outline at the default radius; with
      // it on, State installs its own provider.
      if (!isEnabled()) smoothOutline.invoke(null, view, radius);
      observe(view);
    } catch (ReflectiveOperationException | RuntimeException error) {
      log.accept("Cannot apply smooth corner background to custom QS card", error);
    }
  }

  /**
   * Small square tiles become circles when that option is set; otherwise the radius is the clamped
   * percentage of the cell side, capped at half the shorter edge. For example a 200px cell at 30%
   * gives 60, and a 100x80 view then caps it at 40.
   */
  float radius(View view, float width, float height) {
    if (circleSmallTiles.getAsBoolean() && squareClass.isInstance(view))
      return Math.min(width, height) / 2f;
    float cellSize = cellSide(view);
    return Math.min(Math.min(width, height) / 2f,
        cellSize * Math.max(10, Math.min(50, percentage.getAsInt())) / 100f);
  }

  /**
   * Prefers the live grid's mCellWidth; when no grid encloses the view, or the width is 0 or
   * unreadable, falls back to three times SystemUI's qs_icon_size.
   */
  float cellSide(View view) {
    float side = 0;
    var grid = grids.find(view);
    if (grid != null) {
      try {
        side = cellWidth.getInt(grid);
      } catch (ReflectiveOperationException error) {
        log.accept("Cannot read QS grid cell size", error);
      }
    }
    if (side <= 0) {
      // Resources are fetched from SystemUI once and reused; failing to get them is treated as
      // fatal.
      if (systemUiResources == null) {
        try {
          systemUiResources = view.getContext().getPackageManager()
              .getResourcesForApplication("com.android.systemui");
        } catch (PackageManager.NameNotFoundException error) {
          throw new IllegalStateException("SystemUI resources unavailable", error);
        }
      }
      side = systemUiResources.getDimensionPixelSize(qsIconSize) * 3f;
    }
    return side;
  }

  /**
   * Smoothing falls as the percentage rises and is capped at 0.2 and by how far the shorter edge
   * exceeds the diameter. At 25% it is min(0.2, 1, ...) = 0.2; at 45% it is about 0.11; at 50% it
   * is 0, a plain rounded rectangle.
   */
  float smoothing(float radius, float width, float height) {
    int percent = Math.max(10, Math.min(50, percentage.getAsInt()));
    if (radius <= 0 || percent == 0) return 0;
    return Math.max(0, Math.min(0.2f, Math.min(50 / (float) percent - 1, Math.min(width, height) / (radius * 2) - 1)));
  }

  void observe(View view) {
    observe(view, 0);
  }

  void observe(View view, int networkRole) {
    observe(view, null, networkRole);
  }

  /**
   * A view is observed at most once; a later call can only upgrade its network role. media, when
   * given, is the card whose radius this view follows.
   */
  private void observe(View view, View media, int networkRole) {
    if (view == null) return;
    // Connectivity tiles count as the combined network container (role 1) unless told otherwise.
    if (networkRole == 0 && connectivityClass.isInstance(view)) networkRole = 1;
    var existing = states.get(view);
    if (existing != null && existing.get() != null) {
      if (networkRole != 0) existing.get().networkRole = networkRole;
      return;
    }
    // Settings get loaded with the view's context before the first State is built for it.
    settings.accept(view.getContext());
    var state = new State(view, media, networkRole);
    states.put(view, new WeakReference<>(state));
    view.addOnAttachStateChangeListener(state);
    // The attach callback does not fire for a view that is already attached, so it is called
    // directly.
    if (view.isAttachedToWindow()) state.onViewAttachedToWindow(view);
  }

  /**
   * Any of the three fields missing throws to the caller, unlike observeNetwork which logs.
   */
  void observePanel(View panel) throws ReflectiveOperationException {
    for (var field : new String[]{"mConnectivityTilesWrapper", "mBrightnessSlider", "mVolumeSlider"})
      observe((View) panel.getClass().getField(field).get(panel));
  }

  /**
   * Role 1 marks the combined container and role 2 its Wi-Fi and Bluetooth parts; update rounds
   * one set or the other depending on the network style.
   */
  void observeNetwork(View panel) {
    observe(panel, 1);
    try {
      for (var field : new String[]{"wifiContainer", "bluetoothContainer"})
        observe((View) panel.getClass().getField(field).get(panel), 2);
    } catch (ReflectiveOperationException error) {
      log.accept("Cannot bind network tile corners", error);
    }
  }

  /**
   * Iterates over a copy because update can call observe for album art, which adds to states.
   */
  void refresh() {
    for (var reference : new ArrayList<>(states.values())) {
      var state = reference.get();
      if (state != null) state.update();
    }
  }

  /**
   * Walks layer, state-list and wrapper drawables down to rectangle GradientDrawables and
   * smooth-corner drawables; apply rounds them, and false restores what originals recorded.
   */
  private void shape(Drawable drawable, float radius, float smoothing, boolean apply)
      throws ReflectiveOperationException {
    if (drawable == null) return;
    if (drawable instanceof LayerDrawable layered) {
      for (int index = 0; index < layered.getNumberOfLayers(); index++)
        shape(layered.getDrawable(index), radius, smoothing, apply);
    } else if (drawable instanceof StateListDrawable stateList) {
      for (int index = 0; index < stateList.getStateCount(); index++)
        shape(stateList.getStateDrawable(index), radius, smoothing, apply);
    } else if (drawable instanceof DrawableWrapper wrapper) {
      shape(wrapper.getDrawable(), radius, smoothing, apply);
    } else if (drawable instanceof GradientDrawable gradient
        && gradient.getShape() == GradientDrawable.RECTANGLE) {
      if (apply) {
        if (!originals.containsKey(drawable))
          originals.put(drawable, new Shape(gradient.getCornerRadius(), 0, gradient.getCornerRadii()));
        // Skips the mutate when the drawable already has exactly this uniform radius.
        if (gradient.getCornerRadii() == null && gradient.getCornerRadius() == radius) return;
        gradient.mutate();
        gradient.setCornerRadius(radius);
      } else {
        var original = originals.remove(drawable);
        if (original != null) {
          // Per-corner radii, when the original had them, take precedence over the single radius.
          if (original.corners == null) gradient.setCornerRadius(original.radius);
          else gradient.setCornerRadii(original.corners);
        }
      }
    } else if (smoothClass.isInstance(drawable)) {
      // Smooth-corner drawables carry both radius and smoothness, so both are saved and restored.
      var original = originals.get(drawable);
      if (apply && original == null) {
        original = new Shape(smoothRadius.getFloat(drawable), smoothness.getFloat(drawable), null);
        originals.put(drawable, original);
      }
      // Restoring a drawable that was never reshaped does nothing.
      if (original == null) return;
      float targetRadius = apply ? radius : original.radius;
      float targetSmoothing = apply ? smoothing : original.smoothing;
      if (smoothRadius.getFloat(drawable) != targetRadius
          || smoothness.getFloat(drawable) != targetSmoothing) {
        smoothRadius.setFloat(drawable, targetRadius);
        smoothness.setFloat(drawable, targetSmoothing);
        updateSmooth.invoke(drawable);
        drawable.invalidateSelf();
      }
      // Without smoothing, replace the drawable's path with a plain rounded rectangle
      if (apply && targetSmoothing == 0 && targetRadius > 0 && !drawable.getBounds().isEmpty()
          && smoothPath.get(drawable) != original.appliedPath) {
        var bounds = drawable.getBounds();
        var path = new Path();
        path.addRoundRect(0, 0, bounds.width(), bounds.height(),
            targetRadius, targetRadius, Path.Direction.CW);
        smoothPath.set(drawable, path);
        original.appliedPath = path;
        updateBitmap.invoke(drawable);
        drawable.invalidateSelf();
      }
      // Dropping the record after restoring lets the next apply capture the geometry afresh.
      if (!apply) originals.remove(drawable);
    }
  }

  /**
   * Per-view state: the last radius, smoothing, size and drawables applied, the outline provider
   * and clip flag to restore, and a failed flag that stops retries.
   */
  private final class State implements View.OnAttachStateChangeListener,
      ViewTreeObserver.OnPreDrawListener {
    final WeakReference<View> owner;
    final WeakReference<View> mediaOwner;
    final int backgroundId;
    final Path path = new Path();
    final ViewOutlineProvider provider = new ViewOutlineProvider() {
      @Override
      public void getOutline(View source, Outline outline) {
        // The generated smooth path is used only for smoothable views with non-zero smoothing;
        // everything else gets a plain round rect.
        if (smooth && smoothing > 0) outline.setConvexPath(path);
        else outline.setRoundRect(0, 0, source.getWidth(), source.getHeight(), radius);
      }
    };
    ViewTreeObserver observer;
    ViewOutlineProvider originalProvider;
    boolean originalClip;
    boolean applied;
    boolean failed;
    int networkRole;
    float radius = -1;
    float smoothing = -1;
    int width;
    int height;
    boolean smooth;
    Drawable lastBg;
    Drawable lastFill;
    Drawable lastPress;

    State(View owner, View media, int networkRole) {
      this.owner = new WeakReference<>(owner);
      mediaOwner = new WeakReference<>(media);
      this.networkRole = networkRole;
      if (cachedBackgroundId < 0)
        cachedBackgroundId = owner.getResources().getIdentifier("background", "id", "com.android.systemui");
      backgroundId = cachedBackgroundId;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
      // A repeat attach to the same live tree observer would register the pre-draw listener twice.
      if (observer == view.getViewTreeObserver() && observer.isAlive()) return;
      observer = view.getViewTreeObserver();
      observer.addOnPreDrawListener(this);
      update();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
      if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
      observer = null;
      // Clearing failed lets a view that errored try again after it is reattached.
      failed = false;
    }

    @Override
    public boolean onPreDraw() {
      var view = owner.get();
      if (view == null || !view.isShown()) return true;
      // While disabled, a view that was never rounded needs no work on each frame.
      if (isEnabled() || applied) update();
      return true;
    }

    void update() {
      var view = owner.get();
      if (view == null || failed) return;
      boolean splitNetwork = networkStyle.getAsInt() != 0;
      // Rounding needs the feature on, square tiles not forced to circles, and the network role
      // matching the style: role 1 only when the style is 0, role 2 only when it is not.
      boolean apply = isEnabled() && (!circleSmallTiles.getAsBoolean() || !squareClass.isInstance(view))
          && (networkRole != 1 || !splitNetwork)
          && (networkRole != 2 || splitNetwork);
      // When not applying and nothing was applied there is nothing to undo.
      if (!apply && !applied) return;
      int viewWidth = view.getWidth();
      int viewHeight = view.getHeight();
      // A view not yet laid out cannot be measured, so the next pre-draw retries.
      if (viewWidth == 0 || viewHeight == 0) return;
      try {
        boolean regularTile = tileClass.isInstance(view);
        var background = view.getBackground();
        var fill = regularTile ? (Drawable) tileBackground.get(view)
            : customClass.isInstance(view)
            ? (Drawable) customBackground.get(view)
            : background;
        var pressBackground = regularTile ? (Drawable) press.get(view) : null;
        // Views that already draw smooth corners themselves can take smoothing; others get
        // smoothing 0.
        boolean nativeRoundRect = smoothClass.isInstance(fill)
            || brightnessSliderClass.isInstance(view)
            || isSmoothCustomCard(view);
        if (!nativeRoundRect && fill instanceof LayerDrawable layered)
          nativeRoundRect = smoothClass.isInstance(layered.findDrawableByLayerId(backgroundId));
        var media = mediaOwner.get();
        float cornerRadius = radius(view, viewWidth, viewHeight);
        if (media != null) {
          // Shrink the media card's radius by this view's offset inside the card
          float netLeft = 0, netTop = 0;
          ViewParent parent;
          // Adds up the view's offsets up to the media card; a parent that is not a View ends the
          // walk.
          for (View current = view; current != media; current = parent instanceof View parentView
              ? parentView : media) {
            netLeft += current.getLeft();
            netTop += current.getTop();
            parent = current.getParent();
          }
          // For example a card radius of 60 with the view 16px from the left and 24px from the top
          // gives 60 - 16 = 44, so inner corners stay concentric.
          cornerRadius = Math.min(Math.min(viewWidth, viewHeight) / 2f, Math.max(0,
              radius(media, media.getWidth(), media.getHeight()) - Math.max(0, Math.min(netLeft, netTop))));
          nativeRoundRect = true;
        }
        float smoothed = nativeRoundRect ? smoothing(cornerRadius, viewWidth, viewHeight) : 0;
        // Nothing is redone when every input matches the last applied state and the provider and
        // clip are still in place.
        if (apply && applied && radius == cornerRadius && smoothing == smoothed
            && width == viewWidth && height == viewHeight && smooth == nativeRoundRect
            && lastBg == background && lastFill == fill && lastPress == pressBackground
            && view.getOutlineProvider() == provider && view.getClipToOutline()) return;

        shape(background, cornerRadius, smoothed, apply);
        // The fill is shaped separately only when it is not the view background already handled.
        if (fill != background) shape(fill, cornerRadius, smoothed, apply);
        if (regularTile) shape(pressBackground, cornerRadius, smoothed, apply);
        lastBg = background;
        lastFill = fill;
        lastPress = pressBackground;
        if (apply) {
          // The provider and clip flag are saved only when this State's provider is not installed,
          // so a restore never brings back its own provider.
          if (!applied || view.getOutlineProvider() != provider) {
            originalProvider = view.getOutlineProvider();
            originalClip = view.getClipToOutline();
          }
          if (radius != cornerRadius || smoothing != smoothed
              || width != viewWidth || height != viewHeight || smooth != nativeRoundRect) {
            radius = cornerRadius;
            smoothing = smoothed;
            width = viewWidth;
            height = viewHeight;
            smooth = nativeRoundRect;
            path.reset();
            // Without a smooth path the outline falls back to a plain round rect of the radius.
            if (nativeRoundRect && smoothed > 0) {
              path.set((Path) generatePath.invoke(null, 0f, 0f, (float) width, (float) height,
                  smoothed, cornerRadius, false));
            }
            view.invalidateOutline();
          }
          if (view.getOutlineProvider() != provider) view.setOutlineProvider(provider);
          if (!view.getClipToOutline()) view.setClipToOutline(true);
          applied = true;
          // The media card's album art view is observed with this card as its media, so its
          // corners follow the card's.
          if (albumArt.getDeclaringClass().isInstance(view))
            observe((View) albumArt.get(view), view, 0);
        } else {
          if (view.getOutlineProvider() == provider) {
            // Smooth custom cards go back to SystemUI's default smooth outline rather than the
            // saved provider.
            if (isSmoothCustomCard(view)) smoothOutline.invoke(null, view, defaultCornerRadius(view));
            else {
              view.setOutlineProvider(originalProvider);
              view.setClipToOutline(originalClip);
            }
          }
          applied = false;
          // -1 cannot equal a computed radius, so the next apply always rebuilds the path.
          radius = smoothing = -1;
          lastBg = lastFill = lastPress = null;
          view.invalidateOutline();
        }
      } catch (ReflectiveOperationException | RuntimeException error) {
        // After an error this view is left alone until it is detached and reattached.
        failed = true;
        log.accept("Cannot apply control center tile corners", error);
      }
    }
  }

  /**
   * Original geometry of one drawable; corners is a copy of any per-corner radii.
   */
  private static final class Shape {
    final float radius;
    final float smoothing;
    final float[] corners;
    /**
     * The plain rounded-rectangle path last set on a smooth-corner drawable, compared by identity
     * to avoid rebuilding it.
     */
    Path appliedPath;

    Shape(float radius, float smoothing, float[] corners) {
      this.radius = radius;
      this.smoothing = smoothing;
      this.corners = corners == null ? null : corners.clone();
    }
  }
}
