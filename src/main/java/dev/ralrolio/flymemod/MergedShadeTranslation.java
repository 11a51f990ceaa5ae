/*
 * Moves three shade views vertically by scaled fractions of one translation, read and written
 * through reflection on a controller. Each view gets its own factor, taken from a static float
 * array on the controller or from fixed defaults; the notification interactor gets a fixed 0.6
 * share, or 0.57 when stretchMiniPanel is set. Before every apply, the mini panel and the panel
 * controller translation are reset to zero once per controller, and a weak map records that.
 * onNativeFallback forgets the record so the reset runs again, and zeroes the container.
 */
package dev.ralrolio.flymemod;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

final class MergedShadeTranslation {
    private final Field panelController;
    private final Field miniPanel;
    private final Method panelControllerTranslation;
    private final Field[] views;
    private final float[] factors;
    private final float[] reducedFactors;
    private final Field notifications;
    private final Method notificationTranslation;
    private final Map<Object, Boolean> nativeChildrenClean = new WeakHashMap<>();

    MergedShadeTranslation(Class<?> controller) throws ReflectiveOperationException {
        // Factors are matched to these fields by position, and onNativeFallback relies on index 2
        // being mMzQSContainer.
        views = new Field[] {
                field(controller, "mQSStatusBar"),
                field(controller, "mHeader"),
                field(controller, "mMzQSContainer"),
        };
        float[] defaults = {0.5f, 0.51f, 0.54f};
        float[] source;
        try {
            Object value = field(controller, "FIBONACCI_SEQUENCE").get(null);
            // A non-float or empty array falls back to the defaults; a shorter array reuses its
            // last factor, see apply.
            source = value instanceof float[] && ((float[]) value).length > 0
                    ? (float[]) value : defaults;
        } catch (NoSuchFieldException exception) {
            source = defaults;
        }
        factors = source;
        reducedFactors = factors.clone();
        // Halve each factor's distance from 0.54.
        for (int index = 0; index < reducedFactors.length; ++index) {
            reducedFactors[index] = 0.54f
                    + (reducedFactors[index] - 0.54f)
                    * 0.5f;
        }
        notifications = field(controller, "mSharedNotificationContainerInteractor");
        // A missing interactor field or setTranslationY fails construction, unlike the optional
        // mini panel and panel controller below.
        notificationTranslation = notifications.getType().getMethod("setTranslationY", Float.TYPE);
        miniPanel = optionalField(controller, "mQSPanelMini");
        panelController = optionalField(controller, "mMzQSPanelController");
        panelControllerTranslation = panelController == null ? null : optionalMethod(panelController.getType(),
                "setQSTranslationY", Float.TYPE);
    }

    void apply(Object controller, float translation) throws ReflectiveOperationException {
        apply(controller, translation, false);
    }

    void apply(Object controller, float translation, boolean stretchMiniPanel)
            throws ReflectiveOperationException {
        clearNativeChildrenIfNeeded(controller);
        float[] factorSnapshot = stretchMiniPanel ? reducedFactors : factors;
        int factorIndex = 0;
        for (Field field : views) {
            View view = (View) field.get(controller);
            if (view == null) continue;
            // The index is clamped to the last factor, so a one-element array applies its only
            // factor to every view; it advances only for non-null views, so a null view shifts
            // later views onto earlier factors.
            float value = translation * factorSnapshot[Math.min(factorIndex++, factorSnapshot.length - 1)];
            // Written only when the value differs, avoiding a redundant invalidate.
            if (view.getTranslationY() != value) view.setTranslationY(value);
        }
        Object interactor = notifications.get(controller);
        if (interactor != null) {
            notificationTranslation.invoke(interactor, translation
                    * (stretchMiniPanel ? 0.57f
                    : 0.6f));
        }
    }

    /**
     * Returns the last non-null view in field order: the container, then the header, then the
     * status bar.
     */
    View hostView(Object controller) throws IllegalAccessException {
        for (int index = views.length - 1; index >= 0; --index) {
            View view = (View) views[index].get(controller);
            if (view != null) return view;
        }
        return null;
    }

    void onNativeFallback(Object controller) throws IllegalAccessException {
        nativeChildrenClean.remove(controller);
        View container = (View) views[2].get(controller);
        if (container != null && container.getTranslationY() != 0f) container.setTranslationY(0f);
    }

    private void clearNativeChildrenIfNeeded(Object controller)
            throws ReflectiveOperationException {
        // An unmarked controller, or a mini panel found off zero, triggers the panel controller
        // reset; otherwise nothing is written here.
        boolean dirty = !Boolean.TRUE.equals(nativeChildrenClean.get(controller));
        if (miniPanel != null) {
            View view = (View) miniPanel.get(controller);
            if (view != null && view.getTranslationY() != 0f) {
                view.setTranslationY(0f);
                dirty = true;
            }
        }
        if (dirty) {
            if (panelController != null && panelControllerTranslation != null) {
                Object value = panelController.get(controller);
                if (value != null) panelControllerTranslation.invoke(value, 0f);
            }
            nativeChildrenClean.put(controller, true);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Absent members become null so construction still succeeds and the matching resets are
     * skipped.
     */
    private static Field optionalField(Class<?> owner, String name) {
        try {
            return field(owner, name);
        } catch (NoSuchFieldException exception) {
            return null;
        }
    }

    private static Method optionalMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            Method method = owner.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }
}
