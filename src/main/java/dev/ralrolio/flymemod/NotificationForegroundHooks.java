/*
 * Forces text colors, image tints and drawable color filters to solid black or white just before
 * they draw inside the loaded notification row, landscape and media view classes, and puts the
 * earlier colors back when the conditions stop holding. foreground walks up a view's parents to
 * choose BLACK, WHITE or null. The two onDraw hooks apply that choice before calling through, and
 * tintDrawable handles the drawables. Originals are kept in weak maps keyed by view or drawable.
 * The shared BLACK, WHITE and filter instances are compared by identity to tell colors set here
 * from any other colors.
 */
package dev.ralrolio.flymemod;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class NotificationForegroundHooks {
  private static final ColorFilter WHITE_FILTER =
      new PorterDuffColorFilter(0xff_ffffff, PorterDuff.Mode.SRC_IN);
  private static final ColorFilter BLACK_FILTER =
      new PorterDuffColorFilter(0xff_000000, PorterDuff.Mode.SRC_IN);
  private static final ColorStateList BLACK = ColorStateList.valueOf(0xff_000000);
  private static final ColorStateList WHITE = ColorStateList.valueOf(0xff_ffffff);

  /**
   * Weak keys let views and drawables be collected without their entries being removed; each value
   * is what gets restored.
   */
  private final Map<TextView, ColorStateList> textColors = new WeakHashMap<>();
  private final Map<ImageView, ColorStateList> iconColors = new WeakHashMap<>();
  private final Map<Drawable, ColorFilter> drawableColors = new WeakHashMap<>();
  private final Map<TextView, Boolean> compoundStyled = new WeakHashMap<>();
  private final Consumer<Context> settings;
  private final BooleanSupplier lightBackground;
  private final Predicate<Context> darken;
  private final Predicate<View> controlCenter;
  private final Class<?> row;
  private final Class<?> landscape;
  private final Class<?> media;
  private final Class<?> stack;
  private final Field expanded;
  private final Field status;

  NotificationForegroundHooks(
      ClassLoader classLoader,
      Consumer<Context> settings,
      BooleanSupplier lightBackground,
      Predicate<Context> darken,
      Predicate<View> controlCenter)
      throws ReflectiveOperationException {
    this.settings = settings;
    this.lightBackground = lightBackground;
    this.darken = darken;
    this.controlCenter = controlCenter;
    row = classLoader.loadClass("com.android.systemui.statusbar.notification.row.ExpandableNotificationRow");
    landscape = classLoader.loadClass("com.flyme.notification.view.LandscapeHeadsUpNotificationView");
    media = classLoader.loadClass("com.flyme.systemui.media.controls.ui.view.MediaCarouseTransitionLayout");
    stack = classLoader.loadClass("com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout");
    expanded = stack.getField("mIsExpanded");
    status = stack.getField("mStatusBarState");
  }

  private ColorStateList foreground(View view) throws IllegalAccessException {
    settings.accept(view.getContext());
    boolean night =
        (view.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    // In night mode darken decides and otherwise lightBackground decides; if the deciding check is
    // false, no color is forced.
    if (!(night ? darken.test(view.getContext()) : lightBackground.getAsBoolean())) {
      return null;
    }
    if (controlCenter.test(view)) return null;
    boolean notification = false;
    View current = view;
    // In day mode the first row, landscape or media ancestor gives BLACK at once. In night mode
    // the walk goes on to the stack, which gives WHITE only if a notification ancestor was passed,
    // mIsExpanded is true and mStatusBarState is 0. Reaching the root without a stack gives null.
    while (current != null) {
      if (row.isInstance(current) || landscape.isInstance(current) || media.isInstance(current)) {
        notification = true;
        if (!night) return BLACK;
      }
      if (stack.isInstance(current)) {
        return notification && expanded.getBoolean(current) && status.getInt(current) == 0
            ? WHITE
            : null;
      }
      Object parent = current.getParent();
      current = parent instanceof View ? (View) parent : null;
    }
    return null;
  }

  void install(SignalHooks.Installer installer) {
    installer.hook(
        "android.widget.TextView",
        "onDraw",
        chain -> {
          TextView text = (TextView) chain.getThisObject();
          ColorStateList target = foreground(text);
          if (target != null && text.getTextColors() != target) {
            // An original is stored only when the current colors are neither BLACK nor WHITE, so
            // switching from BLACK to WHITE keeps the earlier colors as the value to restore.
            if (text.getTextColors() != WHITE && text.getTextColors() != BLACK) {
              textColors.put(text, text.getTextColors());
            }
            text.setTextColor(target);
          } else if (target == null && !textColors.isEmpty()) {
            ColorStateList original = textColors.remove(text);
            // The entry is always dropped, but the stored colors come back only while the text
            // still shows BLACK or WHITE, so a color set in the meantime is kept.
            if (original != null && (text.getTextColors() == WHITE || text.getTextColors() == BLACK))
              text.setTextColor(original);
          }
          // Compound drawables are retinted on every draw while a target holds. compoundStyled
          // records the text so that their filters are cleared once, when the target turns null.
          if (target != null) {
            for (Drawable drawable : text.getCompoundDrawablesRelative()) {
              tintDrawable(drawable, target);
            }
            compoundStyled.put(text, Boolean.TRUE);
          } else if (!compoundStyled.isEmpty() && compoundStyled.remove(text) != null) {
            for (Drawable drawable : text.getCompoundDrawablesRelative()) {
              tintDrawable(drawable, null);
            }
          }
          // Calling through last makes this frame draw with the colors just set.
          return chain.proceed();
        },
        Canvas.class);
    installer.hook(
        "android.widget.ImageView",
        "onDraw",
        chain -> {
          ImageView icon = (ImageView) chain.getThisObject();
          ColorStateList target = foreground(icon);
          // Only images that already have a tint list are retinted. The restoring branch also runs
          // when the tint list has become null.
          if (target != null && icon.getImageTintList() != null) {
            if (icon.getImageTintList() != target) {
              if (icon.getImageTintList() != WHITE && icon.getImageTintList() != BLACK) {
                iconColors.put(icon, icon.getImageTintList());
              }
              icon.setImageTintList(target);
            }
          } else if (!iconColors.isEmpty()) {
            ColorStateList original = iconColors.remove(icon);
            if (original != null && (icon.getImageTintList() == WHITE || icon.getImageTintList() == BLACK))
              icon.setImageTintList(original);
          }
          Drawable drawable = icon.getDrawable();
          // With a target, only drawables that already carry a color filter are recolored; without
          // one, only drawables recorded in drawableColors are restored.
          if (drawable != null
              && (target != null
                  ? drawable.getColorFilter() != null
                  : !drawableColors.isEmpty() && drawableColors.containsKey(drawable))) {
            tintDrawable(drawable, target);
          }
          return chain.proceed();
        },
        Canvas.class);
  }

  private void tintDrawable(Drawable drawable, ColorStateList color) {
    if (drawable == null) return;
    // Any color other than BLACK maps to WHITE_FILTER; SRC_IN keeps the drawable's alpha and
    // replaces its color.
    ColorFilter target = color == null ? null : color == BLACK ? BLACK_FILTER : WHITE_FILTER;
    if (target != null && drawable.getColorFilter() != target) {
      if (drawable.getColorFilter() != WHITE_FILTER && drawable.getColorFilter() != BLACK_FILTER) {
        // The recorded original may be null for a drawable that had no filter, which is why
        // restoring tests containsKey rather than a non-null value.
        drawableColors.put(drawable, drawable.getColorFilter());
      }
      drawable.setColorFilter(target);
    } else if (target == null && drawableColors.containsKey(drawable)) {
      ColorFilter original = drawableColors.remove(drawable);
      // The original comes back only if the filter is still one of the two shared filters, so a
      // filter changed in the meantime stays in place.
      if (drawable.getColorFilter() == WHITE_FILTER || drawable.getColorFilter() == BLACK_FILTER)
        drawable.setColorFilter(original);
    }
  }
}
