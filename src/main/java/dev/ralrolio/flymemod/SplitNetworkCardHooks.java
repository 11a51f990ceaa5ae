/*
 * The split network card. With a split style the Wi-Fi and Bluetooth rows of the 2x2 network card
 * stand as cards of their own, which TileBackdropHooks and TileCornerHooks draw per row. When the
 * card is given a cell one row high, setHorizontal lays the two rows side by side, and back.
 */
package dev.ralrolio.flymemod;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

final class SplitNetworkCardHooks {
    private final Field wifiContainer;
    private final Field bluetoothContainer;
    /** The row containers turned horizontal, with what they had before. */
    private final Map<LinearLayout, Saved> saved = new WeakHashMap<>();

    SplitNetworkCardHooks(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> card = loader.loadClass("com.flyme.systemui.qs.tileimpl.ConnectivityQSTileViewImpl");
        wifiContainer = card.getField("wifiContainer");
        bluetoothContainer = card.getField("bluetoothContainer");
    }

    /**
     * Repeated calls with the same value change nothing. A card whose two rows do not share one
     * LinearLayout is left as it is.
     */
    void setHorizontal(View card, boolean horizontal) throws ReflectiveOperationException {
        View wifi = (View) wifiContainer.get(card);
        View bluetooth = (View) bluetoothContainer.get(card);
        if (wifi == null || bluetooth == null || !(wifi.getParent() instanceof LinearLayout rows)
                || bluetooth.getParent() != rows) return;
        Saved previous = saved.get(rows);
        if (horizontal == (previous != null)) return;
        if (horizontal) {
            saved.put(rows, new Saved(rows.getOrientation(), wifi.getLayoutParams(), bluetooth.getLayoutParams()));
            rows.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The gap between the stacked rows becomes the gap between the columns.
            if (bluetooth.getLayoutParams() instanceof ViewGroup.MarginLayoutParams margins) {
                side.leftMargin = Math.max(margins.topMargin, margins.leftMargin);
            }
            wifi.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            bluetooth.setLayoutParams(side);
        } else {
            saved.remove(rows);
            rows.setOrientation(previous.orientation());
            wifi.setLayoutParams(previous.wifi());
            bluetooth.setLayoutParams(previous.bluetooth());
        }
    }

    private record Saved(int orientation, ViewGroup.LayoutParams wifi, ViewGroup.LayoutParams bluetooth) {
    }
}
