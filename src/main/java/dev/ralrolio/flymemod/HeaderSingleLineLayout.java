/*
 * Rearranges a header view's time, AM/PM, date and second date text into one horizontal,
 * vertically centered row at a chosen text size, and can put it all back. apply reads the child
 * views from public fields by reflection, snapshots their layout state once per header into a
 * State, then rewrites gravity, sizes and margins. align needs measured tops and heights, so it
 * must run after layout: it moves the row onto the first visible button's vertical center and
 * matches the time baseline to the date's. restore replays the snapshot and drops the entry.
 */
package dev.ralrolio.flymemod;

import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class HeaderSingleLineLayout {
    /**
     * Weak keys let a discarded header and its State be collected; each header holds at most one
     * State.
     */
    private final Map<View, State> states = new WeakHashMap<>();

    void apply(View header, int textSp, boolean hideLunar) throws ReflectiveOperationException {
        Class<?> headerClass = header.getClass();
        TextView time = (TextView) headerClass.getField("mTime").get(header);
        TextView amPm = (TextView) headerClass.getField("mAmPm").get(header);
        TextView date = (TextView) headerClass.getField("mDateExpanded").get(header);
        TextView lunar = (TextView) headerClass.getField("mLunarView").get(header);
        LinearLayout clock = (LinearLayout) headerClass.getField("mClockView").get(header);
        LinearLayout dateGroup = (LinearLayout) headerClass.getField("mDateGroup").get(header);
        LinearLayout timeContainer = (LinearLayout) headerClass.getField("mTimeContainer").get(header);
        // Any missing required view makes the call return with nothing changed; only amPm may be
        // null. A missing field throws NoSuchFieldException to the caller instead.
        if (time == null || date == null || lunar == null
                || clock == null || dateGroup == null || timeContainer == null
                || timeContainer.getLayoutParams() == null) return;

        // The snapshot is taken only on the first apply, so later calls with another textSp still
        // restore the original state.
        State state = states.computeIfAbsent(header,
                ignored -> new State(timeContainer, clock, dateGroup, time, amPm, date, lunar));
        timeContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Baseline alignment is turned off so the row's vertical placement comes only from the
        // translations set in align.
        timeContainer.setBaselineAligned(false);
        clock.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        clock.setBaselineAligned(false);
        dateGroup.setOrientation(LinearLayout.HORIZONTAL);
        dateGroup.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dateGroup.setBaselineAligned(false);
        for (TextView text : new TextView[]{time, amPm, date, lunar}) {
            if (text == null) continue;
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
            text.setIncludeFontPadding(false);
            text.setMaxLines(1);
            // Removes any width cap so the single line is not cut short by a max width.
            text.setMaxWidth(Integer.MAX_VALUE);
            text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params = cleanParams(text);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            text.setLayoutParams(params);
        }
        clock.setLayoutParams(cleanParams(clock));
        LinearLayout.LayoutParams groupParams = cleanParams(dateGroup);
        // measureText runs after the loop set textSp, so the gap tracks the new size; two spaces
        // of 7.4 px each give 14.8, rounded to 15.
        groupParams.setMarginStart(Math.round(time.getPaint().measureText("  ")));
        dateGroup.setLayoutParams(groupParams);
        LinearLayout.LayoutParams lunarParams = cleanParams(lunar);
        lunarParams.setMarginStart(Math.round(date.getPaint().measureText("  ")));
        lunar.setLayoutParams(lunarParams);
        if (hideLunar) {
            // The visibility is recorded before hiding so restore can bring it back.
            if (state.hiddenLunar == null) state.lunarVisibility = lunar.getVisibility();
            state.hiddenLunar = lunar;
            lunar.setVisibility(View.GONE);
        }
        // Clearing translations makes align start from plain layout positions.
        clock.setTranslationY(0);
        dateGroup.setTranslationY(0);
        time.setTranslationY(0);
        if (amPm != null) amPm.setTranslationY(0);
        // Array order sets button priority in align. A missing field throws here, after the layout
        // changes above are already made.
        state.buttons = new View[]{
                (View) headerClass.getField("mQsTilesSettingButton").get(header),
                (View) headerClass.getField("mQSTilesEditButton").get(header),
                (View) headerClass.getField("mQSNotificationFilterBtn").get(header)
        };
    }

    void restore(View header) {
        State state = states.remove(header);
        if (state != null) state.restore();
    }

    /**
     * Only headers that apply has recorded are touched.
     */
    void align(View header) {
        State state = states.get(header);
        if (state == null) return;
        // Center the clock and date group on the first visible header button.
        for (View button : state.buttons) {
            if (button == null || button.getVisibility() != View.VISIBLE || button.getHeight() <= 0) continue;
            // With top 20, translation 0 and height 40 the center is 40; a group with top 10 and
            // height 30 then gets offset 40 - 10 - 15 = 15.
            float visualCenter = button.getTop() + button.getTranslationY() + button.getHeight() / 2f;
            for (View group : new View[]{state.clock, state.group}) {
                if (group.getHeight() <= 0) continue;
                float offset = visualCenter - group.getTop() - group.getHeight() / 2f;
                // Skipping nearly equal values avoids setting a translation that already matches.
                if (Math.abs(group.getTranslationY() - offset) > 0.01f) group.setTranslationY(offset);
            }
            // Runs after the group offsets because position includes those translations.
            alignBaseline(state.time, state.date, state.container);
            if (state.amPm != null) alignBaseline(state.amPm, state.date, state.container);
            // Only the first visible, measured button is used; with none, nothing moves.
            return;
        }
    }

    /**
     * Shifts the clock text so its baseline lies on the date's, both measured in container
     * coordinates; unmeasured views are skipped.
     */
    private static void alignBaseline(TextView clock, TextView date, View container) {
        if (clock.getHeight() <= 0 || date.getHeight() <= 0 || date.getBaseline() < 0) return;
        float clockBaseline = clock.getBaseline();
        // For this one class the reported baseline is not used; it is rebuilt with the text layout
        // centered in the view: height 60, layout height 40 and line baseline 32 give 10 + 32 =
        // 42.
        if (clock.getClass().getName().equals("com.flyme.systemui.statusbar.phone.MzTextClockAlignBottom")) {
            Layout layout = clock.getLayout();
            if (layout == null || layout.getLineCount() == 0) return;
            clockBaseline = (clock.getHeight() - layout.getHeight()) / 2f + layout.getLineBaseline(0);
        }
        float dateBaseline = position(date, container) + date.getBaseline();
        float offset = dateBaseline - position(clock, container) - clockBaseline;
        // position already includes the current translation, so offset is the remaining gap and is
        // added on; repeated calls settle at zero.
        if (Math.abs(offset) > 0.01f) clock.setTranslationY(clock.getTranslationY() + offset);
    }

    /**
     * Sums top plus translation up the parent chain, leaving out root itself; if root is not an
     * ancestor, the sum runs to the first parent that is not a View.
     */
    private static float position(View view, View root) {
        float y = 0;
        for (View current = view; current != root; ) {
            y += current.getTop() + current.getTranslationY();
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) break;
            current = (View) parent;
        }
        return y;
    }

    /**
     * Copies the existing params, which must be LinearLayout.LayoutParams or the cast throws,
     * keeping width, height and weight while clearing every margin.
     */
    private static LinearLayout.LayoutParams cleanParams(View view) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams((LinearLayout.LayoutParams) view.getLayoutParams());
        params.gravity = Gravity.CENTER_VERTICAL;
        params.bottomMargin = params.topMargin = params.rightMargin = params.leftMargin = 0;
        params.setMarginStart(0);
        params.setMarginEnd(0);
        return params;
    }

    /**
     * Tries the exact class's copy constructor, then a LayoutParams constructor, and finally a
     * plain MarginLayoutParams or LayoutParams copy, which drops subclass fields.
     */
    private static ViewGroup.LayoutParams copyParams(ViewGroup.LayoutParams params) {
        try {
            return params.getClass().getConstructor(params.getClass()).newInstance(params);
        } catch (ReflectiveOperationException ignored) {
            try {
                return params.getClass().getConstructor(ViewGroup.LayoutParams.class).newInstance(params);
            } catch (ReflectiveOperationException ignoredAgain) {
                return params instanceof ViewGroup.MarginLayoutParams
                        ? new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) params)
                        : new ViewGroup.LayoutParams(params);
            }
        }
    }

    /**
     * Holds the snapshot for restore and the views align moves.
     */
    private static final class State {
        final List<SavedView> saved = new ArrayList<>();
        final LinearLayout container;

        final LinearLayout clock;
        final LinearLayout group;
        final TextView time;
        final TextView amPm;
        final TextView date;
        /**
         * Empty until apply fills it, so align does nothing before then.
         */
        View[] buttons = new View[0];
        TextView hiddenLunar;
        int lunarVisibility;

        /**
         * texts arrive in the order time, amPm, date, lunar, as apply passes them; a null amPm is
         * not saved.
         */
        State(LinearLayout container, LinearLayout clock, LinearLayout group, TextView... texts) {
            this.container = container; this.clock = clock; this.group = group;
            time = texts[0]; amPm = texts[1]; date = texts[2];
            for (View view : new View[]{container, clock, group}) saved.add(new SavedView(view));
            for (TextView text : texts) if (text != null) saved.add(new SavedView(text));
        }

        void restore() {
            for (SavedView view : saved) view.restore();
            if (hiddenLunar != null) hiddenLunar.setVisibility(lunarVisibility);
        }
    }

    /**
     * Snapshot of one TextView or LinearLayout; any other view type throws.
     */
    private static final class SavedView {
        final View view; final ViewGroup.LayoutParams params;
        final float textSize, translation;
        final int gravity, maxLines, maxWidth, orientation;
        final boolean includeFontPadding, baselineAligned;
        SavedView(View view) {
            this.view = view;
            this.params = view.getLayoutParams() == null ? null : copyParams(view.getLayoutParams());
            translation = view.getTranslationY();
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // getTextSize is in pixels, hence restore sets the size in COMPLEX_UNIT_PX.
                textSize = text.getTextSize(); gravity = text.getGravity(); maxLines = text.getMaxLines();
                maxWidth = text.getMaxWidth(); includeFontPadding = text.getIncludeFontPadding();
                orientation = 0; baselineAligned = false;
            } else if (view instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) view;
                // Fields unused by a layout are set to zero or false.
                textSize = 0; gravity = container.getGravity(); maxLines = maxWidth = 0;
                includeFontPadding = false; orientation = container.getOrientation();
                baselineAligned = container.isBaselineAligned();
            } else throw new IllegalArgumentException("Unsupported header view");
        }
        void restore() {
            // A fresh copy keeps the stored params out of the view's hands.
            if (params != null) view.setLayoutParams(copyParams(params));
            view.setTranslationY(translation);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                text.setGravity(gravity); text.setMaxLines(maxLines);
                text.setMaxWidth(maxWidth); text.setIncludeFontPadding(includeFontPadding);
            } else if (view instanceof LinearLayout) {
                LinearLayout container = (LinearLayout) view;
                container.setGravity(gravity); container.setOrientation(orientation);
                container.setBaselineAligned(baselineAligned);
            }
        }
    }
}
