/*
 * Inserts a charging-input label beside the Flyme status-bar battery view, using reflection on
 * that view's public fields. It fills the label with readings polled from the module's content
 * provider. The hooks on setBatteryPercentView and apply create or refresh a State for each
 * battery view. Each State inserts, styles and removes its own label in the battery's LinearLayout
 * parent. receivers() follows screen and charger broadcasts, and reconcile() starts or stops the
 * read() loop depending on whether any State is active. Only the provider call runs on the worker
 * thread; its result is posted back to the main handler before any shared field changes.
 */
package dev.ralrolio.flymemod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class ChargingInfoHooks {
    private static final String BATTERY = "com.flyme.statusbar.battery.FlymeBatteryMeterView";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread runs provider calls one at a time and never keeps the process alive.
     * Together with inFlight, at most one call is outstanding.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FlymeChargingInput");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Views are weak keys. Each State is kept alive by its view, which holds it as an attach
     * listener, so both go away when the view is collected. Every loop copies the map first, so
     * entries added during the loop do not disturb the iteration.
     */
    private final Map<View, WeakReference<State>> states = new WeakHashMap<>();
    private final Consumer<Context> settings;
    private final IntSupplier mode;
    private final BiConsumer<TextView, TextView> font;
    private final BiConsumer<String, Throwable> log;
    private final Consumer<String> trace;
    private final Field charging;
    private final Field bypass;
    private final Field percent;
    private final Field tint;
    /**
     * sample, protocol and sampledAt hold the latest provider reply. reconcile clears all three
     * whenever polling starts or stops.
     */
    private ChargingInfo.Sample sample;
    private String protocol = "";
    private long sampledAt;
    private boolean screenOn = true;
    private boolean disconnected;
    /**
     * polling tells whether the tick loop should run. inFlight is true while a worker call has not
     * yet posted its result.
     */
    private boolean polling;
    private boolean inFlight;
    /**
     * Incremented on each polling change, so replies requested under an older value are recognised
     * and ignored.
     */
    private int generation;
    /**
     * Holds the last traced status, so a status is traced only when it changes.
     */
    private String lastReadStatus;
    private Context receiverContext;
    /**
     * -1 means the identifier has not been looked up yet. 0 means the lookup found nothing, and
     * that result is cached too.
     */
    private int cachedHeaderBatteryMarginId = -1;

    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending tick.
     */
    private final Runnable tick = this::read;
    private final BroadcastReceiver events = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOn = true;
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // EXTRA_PLUGGED of 0 means no power source. A battery broadcast that leaves the
                // plugged state unchanged, such as a level change, returns here without a refresh.
                boolean next = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
                if (next == disconnected) {
                    return;
                }
                disconnected = next;
            }
            // Screen events always reach this refresh, even when screenOn did not actually change.
            refreshLight();
        }
    };

    /**
     * All reflective lookups happen here. getField only finds public fields, and the two
     * getDeclaredMethod results are discarded. Their only effect is to throw if a method is
     * absent, so construction fails before any hook is installed.
     */
    ChargingInfoHooks(
            ClassLoader classLoader,
            Consumer<Context> settings,
            IntSupplier mode,
            BiConsumer<TextView, TextView> font,
            BiConsumer<String, Throwable> log,
            Consumer<String> trace) throws ReflectiveOperationException {
        this.settings = settings;
        this.mode = mode;
        this.font = font;
        this.log = log;
        this.trace = trace;
        Class<?> view = classLoader.loadClass(BATTERY);
        charging = view.getField("mCharging");
        bypass = view.getField("mBypassCharging");
        percent = view.getField("mBatteryPercentView");
        tint = view.getField("mFilterColor");
        view.getDeclaredMethod("setBatteryPercentView", TextView.class, String.class);
        view.getDeclaredMethod("apply", boolean.class);
    }

    void install(SignalHooks.Installer hook) {
        // Runs the original setBatteryPercentView first. Only the StatusBar and KeyguardStatusBar
        // slots are tracked; other slots pass through untouched.
        hook.hook(BATTERY, "setBatteryPercentView", chain -> {
            Object result = chain.proceed();
            String slot = (String) chain.getArg(1);
            if ("StatusBar".equals(slot) || "KeyguardStatusBar".equals(slot)) {
                View battery = (View) chain.getThisObject();
                settings.accept(battery.getContext());
                observe(battery);
                trace.accept("Charging information battery bound: " + slot + ", mode=" + mode.getAsInt());
            }
            return result;
        }, TextView.class, String.class);
        // apply only refreshes views that are already observed, because state() returns null for
        // any other view. update(false) keeps the current styling unless its inputs changed.
        hook.hook(BATTERY, "apply", chain -> {
            Object result = chain.proceed();
            View battery = (View) chain.getThisObject();
            State state = state(battery);
            if (state != null) {
                state.update(false);
                reconcile();
            }
            return result;
        }, boolean.class);
    }

    /**
     * Returns null both for a view that was never observed and for one whose State has been
     * collected.
     */
    private State state(View battery) {
        WeakReference<State> reference = states.get(battery);
        return reference == null ? null : reference.get();
    }

    /**
     * On first sight, the attach callback is invoked by hand if the view is already attached,
     * because the listener only reports future attaches. update(true) then forces the font and
     * mode to be reapplied.
     */
    private void observe(View battery) {
        State state = state(battery);
        if (state == null) {
            state = new State(battery);
            states.put(battery, new WeakReference<>(state));
            battery.addOnAttachStateChangeListener(state);
            if (battery.isAttachedToWindow()) {
                state.onViewAttachedToWindow(battery);
            }
        }
        state.update(true);
        reconcile();
    }

    /**
     * Returns early when mode is 0 or this view's label was already shown. wasShown is set before
     * posting, so repeated calls queue a single update. attached is checked again inside the post
     * because the view may detach in between.
     */
    void onBatteryDrawn(View battery) {
        if (battery == null || mode.getAsInt() == ChargingInfo.OFF) {
            return;
        }
        State state = state(battery);
        if (state == null || state.wasShown) {
            return;
        }
        state.wasShown = true;
        main.post(() -> {
            if (!state.attached) {
                return;
            }
            receivers();
            state.update(false);
            reconcile();
        });
    }

    /**
     * Differs from refreshLight only in passing recreate=true, which restyles every label even
     * when the cached style inputs match.
     */
    void refresh() {
        receivers();
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            if (state != null) {
                state.update(true);
            }
        }
        reconcile();
    }

    private void refreshLight() {
        receivers();
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            if (state != null) {
                state.update(false);
            }
        }
        reconcile();
    }

    /**
     * Returns the application context of the first State that is active. null means nothing should
     * be displayed, and reconcile then stops polling.
     */
    private Context activeContext() {
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            View battery = state == null ? null : state.owner.get();
            if (battery != null && state.active()) {
                return battery.getContext().getApplicationContext();
            }
        }
        return null;
    }

    /**
     * Registration depends on any attached State in a non-zero mode, not on an active one. This
     * lets screen-on and plug events arrive while labels are hidden, so the labels can come back.
     */
    private void receivers() {
        Context active = null;
        for (View battery : new ArrayList<>(states.keySet())) {
            State state = battery == null ? null : state(battery);
            if (state != null && state.attached && mode.getAsInt() != ChargingInfo.OFF) {
                active = battery.getContext().getApplicationContext();
                break;
            }
        }
        if (active != null && receiverContext == null) {
            receiverContext = active;
            PowerManager power = active.getSystemService(PowerManager.class);
            // The receiver only sees future screen events, so screenOn is seeded from
            // isInteractive. A missing PowerManager is treated as interactive.
            screenOn = power == null || power.isInteractive();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Passing the main handler makes onReceive run on the main thread alongside every
            // other field access. The sticky BATTERY_CHANGED result supplies the current plugged
            // state immediately.
            Intent sticky = active.registerReceiver(events, filter, null, main, Context.RECEIVER_NOT_EXPORTED);
            if (sticky != null) {
                disconnected = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
            }
        } else if (active == null && receiverContext != null) {
            // Unregisters from the same context used for registration, which is why
            // receiverContext is kept.
            receiverContext.unregisterReceiver(events);
            receiverContext = null;
        }
    }

    /**
     * Acts only when the polling state changes. Bumping generation makes any in-flight reply be
     * discarded, and clearing the sample keeps a pre-pause reading from appearing after a resume.
     * No tick is posted while a call is in flight, because its reply reschedules the loop. The
     * final render shows or hides every label at once.
     */
    private void reconcile() {
        boolean next = activeContext() != null;
        if (next == polling) {
            return;
        }
        polling = next;
        generation++;
        sample = null;
        protocol = "";
        sampledAt = 0L;
        main.removeCallbacks(tick);
        if (polling && !inFlight) {
            main.post(tick);
        }
        for (WeakReference<State> reference : new ArrayList<>(states.values())) {
            State state = reference.get();
            if (state != null) {
                state.render();
            }
        }
    }

    /**
     * If polling should not be running, or a call is still pending, reconcile resyncs the polling
     * flag and no request is sent. request remembers the generation this call belongs to.
     */
    private void read() {
        Context context = activeContext();
        if (!polling || context == null || inFlight) {
            reconcile();
            return;
        }
        int request = generation;
        inFlight = true;
        worker.execute(() -> {
            ChargingInfo.Sample next = null;
            String status = "provider_unavailable";
            String transport = "";
            try {
                // The provider call runs on the worker. A sample_micro string is preferred over
                // sample. When the reply has no status, one is derived from whether parsing gave a
                // sample.
                Bundle reply = context.getContentResolver().call(ModuleSettings.URI, ChargingInfo.METHOD, null, null);
                if (reply != null) {
                    transport = reply.getString("protocol", "");
                    String compact = reply.getString("sample_micro");
                    next = compact == null ? ChargingInfo.parse(reply.getString("sample")) : ChargingInfo.parseMicro(compact);
                    status = reply.getString("status", next == null ? "no_valid_input" : "valid_input");
                }
            } catch (RuntimeException error) {
                // Only RuntimeException is caught. It becomes a status string, and the sample
                // stays null.
                status = "provider_error_" + error.getClass().getSimpleName();
            }
            // Copies the results into final locals so the main-thread lambda can capture them.
            ChargingInfo.Sample value = next;
            String result = status;
            String negotiated = transport;
            main.post(() -> {
                // inFlight is cleared even for stale replies, so the next tick can start a new
                // call.
                inFlight = false;
                // Results from an older polling generation are discarded
                if (request == generation && polling) {
                    if (!result.equals(lastReadStatus)) {
                        lastReadStatus = result;
                        trace.accept("Charging information input: " + result);
                    }
                    sample = value;
                    protocol = negotiated;
                    sampledAt = SystemClock.elapsedRealtime();
                    for (WeakReference<State> reference : new ArrayList<>(states.values())) {
                        State state = reference.get();
                        if (state != null) {
                            state.render();
                        }
                    }
                }
                if (polling) {
                    main.removeCallbacks(tick);
                    // If the generation changed, the next read starts at once for the new
                    // generation. With no sample it retries after 1000 ms; otherwise it waits 5000
                    // ms. The seven-second age limit in render leaves about two seconds for the
                    // next reply to land before the label hides.
                    long delay = request != generation ? 0L : value == null ? 1000L : 5000L;
                    main.postDelayed(tick, delay);
                }
            });
        });
    }

    /**
     * Copies the percent view's pixel text size and font padding and turns fake bold off. Height
     * WRAP_CONTENT, weight 0 and top margin 0 keep each row from stretching inside the vertical
     * label.
     */
    private static void configureMode(TextView view, TextView source, int modeValue) {
        view.setSingleLine(true);
        view.setMaxLines(1);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(source.getIncludeFontPadding());
        view.setLineSpacing(0f, 1f);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
        view.getPaint().setFakeBoldText(false);
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (raw instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raw;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0f;
            params.topMargin = 0;
            view.setLayoutParams(params);
        }
    }

    /**
     * reduction is 2 dp. At density 3 with source 15: reduction is 6 and gap is 9. LTR gets start
     * 6 and end 9; RTL swaps them. Returns false when the margins already match, so the caller can
     * skip setLayoutParams and the extra layout pass it triggers.
     */
    private static boolean configureMargins(LinearLayout.LayoutParams layout, int source, float density, boolean rtl) {
        int reduction = Math.round(density * 2f);
        int gap = Math.max(0, source - reduction);
        int start = rtl ? gap : reduction;
        int end = rtl ? reduction : gap;
        if (layout.getMarginStart() == start && layout.getMarginEnd() == end) {
            return false;
        }
        layout.setMarginStart(start);
        layout.setMarginEnd(end);
        return true;
    }

    // Index that places the label visually left of the battery, ignoring the label's own current slot
    private static int batteryIndex(LinearLayout parent, View anchor, View battery) {
        // Example, with children [A, label, battery]: original is 2 and current is 1, so original
        // becomes 1. The LTR target is then 1, where the label already sits. The RTL target is 2,
        // which puts the label after the battery, and that is its left side in RTL.
        int original = parent.indexOfChild(battery);
        int current = parent.indexOfChild(anchor);
        if (current >= 0 && current < original) {
            original--;
        }
        return original + (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1 : 0);
    }

    /**
     * Per-battery-view controller. It listens for attach changes and for layout changes, which are
     * registered only while attached. It holds its view weakly and owns that view's label and
     * rows.
     */
    private final class State implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        final WeakReference<View> owner;
        LinearLayout label;
        TextView primaryText;
        TextView secondaryText;
        boolean attached;
        boolean failed;
        /**
         * Whether the last update found this view active. onBatteryDrawn uses it to skip redundant
         * posts.
         */
        boolean wasShown;
        /**
         * The cached style inputs below start at -1 or null, so the first update always styles the
         * rows.
         */
        private float lastSize = -1f;
        private Object lastTypeface;
        private int lastHeight = -1;
        private int lastMode = -1;

        State(View battery) {
            owner = new WeakReference<>(battery);
        }

        boolean active() {
            View battery = owner.get();
            // The label is inserted into the battery's parent, so a parent other than a
            // LinearLayout makes the view inactive. An access failure later disables this State
            // permanently.
            if (battery == null || failed || !(battery.getParent() instanceof LinearLayout)) {
                return false;
            }
            try {
                return ChargingInfo.active(
                        mode.getAsInt(),
                        attached && battery.isAttachedToWindow(),
                        battery.isShown(),
                        charging.getBoolean(battery),
                        bypass.getBoolean(battery)
                ) && screenOn && !disconnected;
            } catch (IllegalAccessException error) {
                fail(error);
                return false;
            }
        }

        @Override
        public void onViewAttachedToWindow(View battery) {
            // observe may call this by hand before the real callback fires. The guard keeps the
            // layout listener from being added twice.
            if (attached) {
                return;
            }
            attached = true;
            battery.addOnLayoutChangeListener(this);
            receivers();
            settings.accept(battery.getContext());
            update(true);
            reconcile();
        }

        @Override
        public void onViewDetachedFromWindow(View battery) {
            attached = false;
            battery.removeOnLayoutChangeListener(this);
            removeText();
            receivers();
            reconcile();
        }

        @Override
        public void onLayoutChange(
                View battery,
                int left,
                int top,
                int right,
                int bottom,
                int oldLeft,
                int oldTop,
                int oldRight,
                int oldBottom) {
            // Any bounds change updates the label. A missing label also triggers an update, so a
            // view that became active gets its label on the next layout even without moving.
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom || label == null) {
                update(false);
                reconcile();
            }
        }

        /**
         * The label starts GONE and render shows it once there is text. The second row is created
         * but render always leaves it empty.
         */
        void createLabel(Context context) {
            label = new LinearLayout(context);
            label.setOrientation(LinearLayout.VERTICAL);
            label.setGravity(Gravity.CENTER);
            label.setTag("flyme_mod_charging_info");
            label.setVisibility(View.GONE);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            primaryText = new TextView(context);
            secondaryText = new TextView(context);
            primaryText.setTag("flyme_mod_charging_top");
            secondaryText.setTag("flyme_mod_charging_bottom");
            for (TextView text : new TextView[]{primaryText, secondaryText}) {
                text.setSingleLine(true);
                text.setVisibility(View.GONE);
                text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layout.gravity = Gravity.CENTER_HORIZONTAL;
                label.addView(text, layout);
            }
        }

        void update(boolean recreate) {
            View battery = owner.get();
            if (battery == null || failed) {
                return;
            }
            // An inactive view discards its label entirely rather than hiding it. The next active
            // update rebuilds and restyles it.
            if (!active()) {
                wasShown = false;
                removeText();
                return;
            }
            wasShown = true;
            try {
                TextView reference = (TextView) percent.get(battery);
                // Without the percent view there is no source for font, size or position, so no
                // label is shown.
                if (reference == null) {
                    removeText();
                    return;
                }
                LinearLayout parent = (LinearLayout) battery.getParent();
                boolean recreated = recreate;
                if (label == null) {
                    createLabel(battery.getContext());
                    recreated = true;
                }
                // For a fresh label, indexOfChild returns -1, so the check below always inserts
                // it. A label found at the wrong index is removed and reinserted.
                int target = batteryIndex(parent, label, battery);
                if (label.getParent() != parent || parent.indexOfChild(label) != target) {
                    removeFromParent();
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    layout.gravity = Gravity.CENTER_VERTICAL;
                    parent.addView(label, target, layout);
                    trace.accept("Charging information placement: battery left, index=" + target
                            + ", rtl=" + (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL));
                    recreated = true;
                }
                int selected = mode.getAsInt();
                // A forced or fresh label restyles both rows. The trace below fires only when an
                // input really changed, not on a forced restyle.
                if (recreated || lastMode != selected || lastSize != reference.getTextSize()
                        || lastTypeface != reference.getTypeface() || lastHeight != parent.getHeight()) {
                    for (TextView text : new TextView[]{primaryText, secondaryText}) {
                        font.accept(text, reference);
                        configureMode(text, reference, selected);
                    }
                    if (lastMode != selected || lastSize != reference.getTextSize()
                            || lastTypeface != reference.getTypeface() || lastHeight != parent.getHeight()) {
                        trace.accept("Charging information layout: mode=" + selected
                                + ", rows=1"
                                + ", fontPx=" + primaryText.getTextSize()
                                + ", weight=" + primaryText.getTypeface().getWeight()
                                + ", rowsHeight=" + primaryText.getLineHeight()
                                + ", availableHeight=" + parent.getHeight());
                    }
                    lastHeight = parent.getHeight();
                    lastMode = selected;
                    lastSize = reference.getTextSize();
                    lastTypeface = reference.getTypeface();
                }
                // The text color follows mFilterColor. It is set only on change, to avoid needless
                // invalidation.
                int color = tint.getInt(battery);
                for (TextView text : new TextView[]{primaryText, secondaryText}) {
                    if (text.getCurrentTextColor() != color) {
                        text.setTextColor(color);
                    }
                }
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) label.getLayoutParams();
                // The identifier is cached for all States, including a 0 result, so getIdentifier
                // runs at most once.
                int marginId = cachedHeaderBatteryMarginId;
                if (marginId < 0) {
                    marginId = battery.getResources().getIdentifier(
                            "header_battery_margin", "dimen", "com.android.systemui");
                    cachedHeaderBatteryMarginId = marginId;
                }
                // The gap is the percent view's start margin when it has margin params, otherwise
                // the system dimension, otherwise 0.
                int gap = reference.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                        ? ((ViewGroup.MarginLayoutParams) reference.getLayoutParams()).getMarginStart()
                        : marginId == 0
                                ? 0
                                : battery.getResources().getDimensionPixelSize(marginId);
                float density = battery.getResources().getDisplayMetrics().density;
                // Mode 2 uses a fixed gap. At density 2.75, round(5.5)=6 gives a gap of 12.
                // configureMargins then subtracts 6, leaving start 6 and end 6 in LTR.
                if (selected == ChargingInfo.VOLTAGE_CURRENT) {
                    gap = Math.round(2f * density) * 2;
                }
                boolean changed = configureMargins(
                        layout,
                        gap,
                        density,
                        parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                );
                if (changed) {
                    label.setLayoutParams(layout);
                }
                render();
            } catch (ReflectiveOperationException | RuntimeException error) {
                fail(error);
            }
        }

        /**
         * An empty body hides the label and both rows. A reading older than seven seconds also
         * counts as empty.
         */
        void render() {
            if (label == null) {
                return;
            }
            // Samples older than seven seconds are treated as stale and hidden
            String body = active() && SystemClock.elapsedRealtime() - sampledAt <= 7000L
                    ? ChargingInfo.format(sample, protocol, mode.getAsInt())
                    : "";
            setLine(primaryText, body);
            setLine(secondaryText, "");
            label.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        }

        void setLine(TextView text, String value) {
            // Compares before calling setText, so an unchanged reading does not trigger a
            // relayout.
            if (!value.contentEquals(text.getText())) {
                text.setText(value);
            }
            text.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }

        void removeFromParent() {
            if (label != null && label.getParent() instanceof ViewGroup) {
                ((ViewGroup) label.getParent()).removeView(label);
            }
        }

        /**
         * Resetting the cache forces a full restyle of the next label.
         */
        void removeText() {
            removeFromParent();
            label = null;
            primaryText = null;
            secondaryText = null;
            lastSize = -1f;
            lastTypeface = null;
            lastHeight = -1;
            lastMode = -1;
        }

        /**
         * Logs only the first failure. failed is never reset, so active() and update() stay inert
         * for this view afterwards.
         */
        void fail(Throwable error) {
            if (!failed) {
                log.accept("Cannot attach charging information to native battery layout", error);
            }
            failed = true;
            removeText();
        }
    }
}
