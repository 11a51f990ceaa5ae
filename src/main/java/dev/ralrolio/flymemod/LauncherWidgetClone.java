/*
 * Static helpers for cloning a widget. copyConfiguration copies the source widget's string entry
 * in SharedPreferences, keyed by decimal widget ID, to the target ID. isQuotes and isStock match
 * provider component strings exactly. options copies a source options bundle, strips ID-change and
 * clone bookkeeping keys, and records the source ID under SOURCE only for quotes cards.
 */
package dev.ralrolio.flymemod;

import android.content.SharedPreferences;
import android.os.Bundle;

/** Helpers for carrying widget configuration over to a cloned widget. */
final class LauncherWidgetClone {
    static final String SOURCE = "flymemod_clone_widget_from";
    static final String COMPLETE = "flymemod_clone_widget_complete";

    /**
     * Returns true without writing when the target already has an entry or the source has none,
     * and false when the source value is empty or the commit fails. For example, sourceId 12 with
     * a stored value and no key "34" copies it to key "34" with a synchronous commit.
     */
    static boolean copyConfiguration(SharedPreferences prefs, int sourceId, int targetId) {
        if (prefs.contains(Integer.toString(targetId))) return true;
        if (!prefs.contains(Integer.toString(sourceId))) return true;
        String source = prefs.getString(Integer.toString(sourceId), "");
        return source != null && !source.isEmpty()
                && prefs.edit().putString(Integer.toString(targetId), source).commit();
    }

    static boolean isQuotes(String provider) {
        return "com.meizu.assistant/com.meizu.assistant.feature.quotes.Quotes2x2WidgetProvider".equals(provider)
                || "com.meizu.assistant/com.meizu.assistant.feature.quotes.Quotes4x2WidgetProvider".equals(provider);
    }

    static boolean isStock(String provider) {
        return "com.meizu.assistant/com.meizu.assistant.feature.stock.StockCard4x2WidgetProvider".equals(provider);
    }

    static Bundle options(Bundle source, int sourceId, boolean quotes) {
        // The removals act on a new bundle, so the source bundle keeps its keys.
        Bundle options = new Bundle(source);
        for (String key : new String[]{
                "flymeWidgetIdChanged", "flymeWidgetIdChangedComplete",
                "flymeWidgetOldId", "flymeWidgetNewId",
                "appWidgetRestoreCompleted", SOURCE, COMPLETE}) {
            options.remove(key);
        }
        // Only quotes cards record the widget they were cloned from.
        if (quotes) {
            options.putInt(SOURCE, sourceId);
        }
        return options;
    }
}
