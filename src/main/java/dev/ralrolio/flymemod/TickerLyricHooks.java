/*
 * Hooks the Flyme status bar ticker in SystemUI. It hides the ticker while overlay frames stored
 * in a global setting cover the status bar, and it routes or blocks non-lyric notifications by
 * mode. It also lets promoted notifications pop up as heads-up and narrows the ticker to the left
 * of the display cutout. install registers every hook once. The setTickerView hook records the
 * first Context, and from then on refresh runs on the main thread to re-read frames, replay cutout
 * arguments and reapply alpha. Shared state lives in weak maps keyed by tickers and views, plus a
 * thread-local that holds the entry being promoted during one heads-up decision.
 */
package dev.ralrolio.flymemod;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class TickerLyricHooks {
    /**
     * The original setDisplayCutout arguments for each MarqueeTicker. refresh replays them when
     * leftOnly changes, so the hook can add or drop the left-only override.
     */
    private final Map<Object, Object[]> cutoutArgs = new WeakHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each FlymeMarqueeTicker to its ticker view. covered() reads it to locate the status
     * bars.
     */
    private final Map<Object, View> tickers = new WeakHashMap<>();
    /**
     * Identity set that the LinearLayout.onMeasure hook checks before it touches any measure spec.
     */
    private final Set<View> tickerViews = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Text switchers that were already at alpha 0 when done, halting or destroy ran. refresh keeps
     * them at 0 until the next tickerStarting.
     */
    private final Map<View, Boolean> exitingHidden = new WeakHashMap<>();
    /**
     * The first alpha seen for each text switcher. refresh restores this value whenever the
     * switcher is not hidden.
     */
    private final Map<View, Float> alpha = new WeakHashMap<>();
    /**
     * The NotificationEntry promoted during the current shouldHeadsUpWhenAwake call on this
     * thread. PopupExclusions, the heads-up allow hook and getImportance all read it.
     */
    private final ThreadLocal<Object> promoted = new ThreadLocal<>();
    private final Consumer<Context> settings;
    private final BooleanSupplier avoid;
    private final IntSupplier mode;
    private final BooleanSupplier leftOnly;
    private final BiConsumer<Notification, Notification> copy;
    private Method cutout;
    /**
     * Stays null until the first setTickerView call, and refresh does nothing while it is null.
     */
    private Context ctx;
    /**
     * The leftOnly value last applied. It starts false, so if leftOnly is already true at the
     * first refresh, the cutout arguments are replayed.
     */
    private boolean lastLeftOnly;
    private List<StatusBarOverlayFrames.Frame> frames = Collections.emptyList();

    TickerLyricHooks(Consumer<Context> settings, BooleanSupplier avoid,
                     IntSupplier mode, BooleanSupplier leftOnly,
                     BiConsumer<Notification, Notification> copy) {
        this.settings = settings;
        this.avoid = avoid;
        this.mode = mode;
        this.leftOnly = leftOnly;
        this.copy = copy;
    }

    /**
     * Lookups that fail throw ReflectiveOperationException, and any hooks registered before the
     * failing lookup stay installed. Call this once, because each call adds another set of hooks
     * and listeners.
     */
    void install(ClassLoader loader, SignalHooks.Installer installer, Consumer<Method> deoptimize) throws ReflectiveOperationException {
        var marqueeTickerName = "com.flyme.systemui.statusbar.ticker.FlymeMarqueeTicker";
        var marqueeTickerClass = loader.loadClass(marqueeTickerName);
        var marqueeTickerType = loader.loadClass("com.flyme.systemui.statusbar.ticker.MarqueeTicker");
        var textSwitcherField = marqueeTickerType.getField("mTextSwitcher");
        installer.hook(marqueeTickerName, "setTickerView", chain -> {
            // Proceeds first, so the original method has run before the view is recorded and
            // measured.
            var result = chain.proceed();
            var view = (View) chain.getArg(0);
            tickers.put(chain.getThisObject(), view);
            tickerViews.add(view);
            // Only a real change of bounds triggers refresh, because the cover test depends on the
            // view's screen position.
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) refresh();
            });
            // Only the first ticker view supplies the Context, so the settings callback and the
            // content observer are registered once.
            if (ctx == null) {
                ctx = view.getContext();
                settings.accept(ctx);
                ctx.getContentResolver().registerContentObserver(Settings.Global.getUriFor(StatusBarOverlayFrames.KEY),
                        false, new ContentObserver(handler) {
                            @Override
                            public void onChange(boolean selfChange) {
                                refresh();
                            }
                        });
            }
            refresh();
            return result;
        }, View.class);

        for (var method : new String[]{"tickerStarting", "tickerDone", "tickerHalting", "destroy"}) {
            // Fails with NoSuchMethodException before hooking if the name is not declared on
            // FlymeMarqueeTicker.
            marqueeTickerClass.getDeclaredMethod(method);
            installer.hook(marqueeTickerName, method, chain -> {
                var view = (View) textSwitcherField.get(chain.getThisObject());
                if (view != null) {
                    // putIfAbsent keeps the alpha from before any refresh changed it. An alpha of
                    // 0 at done, halting or destroy marks the switcher as exiting-hidden.
                    alpha.putIfAbsent(view, view.getAlpha());
                    if (method.equals("tickerStarting")) exitingHidden.remove(view);
                    else if (view.getAlpha() == 0) exitingHidden.put(view, true);
                }
                // Refreshes both before and after the original runs, so the hidden alpha is
                // applied again after the original returns.
                refresh();
                var result = chain.proceed();
                refresh();
                return result;
            });
            deoptimize.accept(marqueeTickerClass.getDeclaredMethod(method));
        }

        var notificationEntry = loader.loadClass("com.android.systemui.statusbar.notification.collection.NotificationEntry");
        var getSbn = notificationEntry.getMethod("getSbn");
        var tickerExName = "com.flyme.systemui.statusbar.ticker.FlymeTickerEx";
        installer.hook(tickerExName, "tickFilter", chain -> {
            var sbn = (StatusBarNotification) getSbn.invoke(chain.getArg(0));
            // Argument 1 is passed as the added flag. Updates of ongoing non-lyric notifications
            // skip tickFilter and return null.
            if (suppressOngoingUpdate((Boolean) chain.getArg(1), sbn.getNotification())) return null;
            return chain.proceed();
        }, notificationEntry, boolean.class, Runnable.class);
        deoptimize.accept(loader.loadClass(tickerExName).getDeclaredMethod("tickFilter", notificationEntry, boolean.class, Runnable.class));

        var nisp = "com.android.systemui.statusbar.notification.interruption.NotificationInterruptStateProviderImpl";
        var disableHeadsUpListField = loader.loadClass(nisp).getDeclaredField("mDisableHeadsUpUnclearableList");
        disableHeadsUpListField.setAccessible(true);
        XposedInterface.Hooker headsUpWhenAwakeHook = chain -> {
            var sbn = (StatusBarNotification) getSbn.invoke(chain.getArg(0));
            // Native lyric notifications take the original path with no wrapping or promotion.
            if (TickerNotificationPolicy.nativeLyrics(sbn.getNotification().flags)) return chain.proceed();
            // 包装原生禁弹窗名单，使被提升的通知不会被排除。
            synchronized (chain.getThisObject()) {
                var list = disableHeadsUpListField.get(chain.getThisObject());
                if (!(list instanceof PopupExclusions))
                    disableHeadsUpListField.set(chain.getThisObject(), new PopupExclusions((List<?>) list));
            }

            // Saves the outer value so a nested call restores it rather than clearing it.
            var previous = promoted.get();
            var entry = chain.getArg(0);
            var hasTickerText = sbn.getNotification().tickerText != null && sbn.getNotification().tickerText.length() > 0;
            var popup = mode.getAsInt() == 2;
            // Mode 1 vetoes the heads-up outright. In mode 2, a notification with ticker text
            // "abc" is promoted for the duration of proceed, while one with empty ticker text
            // proceeds unpromoted.
            if (mode.getAsInt() == 1) return false;
            if (hasTickerText && popup) promoted.set(entry);
            try {
                return chain.proceed();
            } finally {
                // Clears or restores the thread-local, so later decisions on this thread do not
                // see a stale promotion.
                if (previous == null) promoted.remove();
                else promoted.set(previous);
            }
        };
        installer.hook(nisp, "shouldHeadsUpWhenAwake", headsUpWhenAwakeHook, notificationEntry, boolean.class);
        var origPackage = StatusBarNotification.class.getDeclaredMethod("getOrigPackageName");
        var origUid = StatusBarNotification.class.getDeclaredMethod("getOrigPkgUid");
        var manager = loader.loadClass("android.app.INotificationManager$Stub$Proxy");
        var headsUpAllowMethod = manager.getDeclaredMethod("getNotificationHeadsUpAllowForPackage", String.class, int.class);
        // 允许被提升通知所属的应用弹窗。
        installer.hook(manager.getName(), headsUpAllowMethod.getName(), chain -> {
            var current = promoted.get();
            if (current != null) {
                var currentSbn = getSbn.invoke(current);
                if (Objects.equals(origPackage.invoke(currentSbn), chain.getArg(0))
                        && Objects.equals(origUid.invoke(currentSbn), chain.getArg(1))) return true;
            }
            return chain.proceed();
        }, String.class, int.class);
        deoptimize.accept(headsUpAllowMethod);

        var importance = "getImportance";
        var entryClassName = notificationEntry.getName();
        installer.hook(entryClassName, importance, chain -> {
            // For the promoted entry an importance of 2 becomes 4, while 5 stays 5.
            var result = (Integer) chain.proceed();
            // 被提升的通知至少按重要性 4 处理。
            return promoted.get() == chain.getThisObject() ? Math.max(result, 4) : result;
        });

        installer.hook("com.flyme.systemui.statusbar.ticker.MarqueeTicker", "addEntry", chain -> {
            var sbn = (StatusBarNotification) chain.getArg(0);
            // In mode 2, non-lyric notifications never reach the marquee.
            if (TickerNotificationPolicy.block(mode.getAsInt(), sbn.getNotification().flags)) return null;
            return chain.proceed();
        }, StatusBarNotification.class);

        cutout = loader.loadClass("com.flyme.systemui.statusbar.ticker.MarqueeTicker")
                .getDeclaredMethod("setDisplayCutout", boolean.class, int.class, int.class, int.class, boolean.class, boolean.class, int.class);
        installer.hook("com.flyme.systemui.statusbar.ticker.MarqueeTicker", "setDisplayCutout", chain -> {
            var args = chain.getArgs().toArray();
            // Stores a clone taken before the override, so replays start from the system's own
            // values.
            cutoutArgs.put(chain.getThisObject(), args.clone());
            if (leftOnly.getAsBoolean()) {
                args[0] = false;
                args[5] = false;
            }
            return chain.proceed(args);
        }, boolean.class, int.class, int.class, int.class, boolean.class, boolean.class, int.class);
        installer.hook("android.widget.LinearLayout", "onMeasure", chain -> {
            // This hook runs for every LinearLayout, so the cheap leftOnly and set checks come
            // first.
            if (!leftOnly.getAsBoolean() || tickerViews.isEmpty() || !tickerViews.contains(chain.getThisObject()))
                return chain.proceed();
            var view = (View) chain.getThisObject();
            var insets = view.getRootWindowInsets();
            if (insets == null || insets.getDisplayCutout() == null) return chain.proceed();
            var hole = insets.getDisplayCutout().getBoundingRectTop();
            if (hole.isEmpty()) return chain.proceed();
            var location = new int[2];
            view.getLocationInWindow(location);
            var width = View.MeasureSpec.getSize((Integer) chain.getArg(0));
            // The width is clamped to the range 0 to width. With the view at window x 40, a hole
            // starting at 500 and a width of 1000, the exact width becomes 460. A hole left of the
            // view gives 0.
            var left = Math.max(0, Math.min(width, hole.left - location[0]));
            return chain.proceed(new Object[]{View.MeasureSpec.makeMeasureSpec(left, View.MeasureSpec.EXACTLY), chain.getArg(1)});
        }, int.class, int.class);
        deoptimize.accept(cutout);

        var notificationTickController = loader.loadClass("com.flyme.systemui.statusbar.ticker.NotificationTickController");
        var collectionListener = loader.loadClass("com.flyme.systemui.statusbar.ticker.NotificationTickController$notifCollectionListener$1");
        var outerController = collectionListener.getDeclaredField("this$0");
        outerController.setAccessible(true);
        var controllerTicker = notificationTickController.getDeclaredField("ticker");
        controllerTicker.setAccessible(true);
        var addEntry = marqueeTickerType.getDeclaredMethod("addEntry", StatusBarNotification.class);
        // In mode 1, added or updated non-lyric entries bypass the original listener. They are fed
        // straight into the controller's ticker field, and the method returns null.
        for (var method : new String[]{"onEntryAdded", "onEntryUpdated"}) {
            var listenerMethod = collectionListener.getDeclaredMethod(method, notificationEntry);
            installer.hook(collectionListener.getName(), method, chain -> {
                var sbn = (StatusBarNotification) getSbn.invoke(chain.getArg(0));
                if (!TickerNotificationPolicy.force(mode.getAsInt(), sbn.getNotification().flags)) return chain.proceed();
                // Updates of ongoing notifications are dropped rather than forwarded.
                if (suppressOngoingUpdate(method.equals("onEntryAdded"), sbn.getNotification())) return null;
                var target = controllerTicker.get(outerController.get(chain.getThisObject()));
                if (target != null) {
                    // The forwarded entry is a clone. copy then carries data from the original
                    // notification into it before tickerText is filled in.
                    var forwarded = sbn.clone();
                    copy.accept(sbn.getNotification(), forwarded.getNotification());
                    forwarded.getNotification().tickerText = tickerText(forwarded);
                    addEntry.invoke(target, forwarded);
                }
                return null;
            }, notificationEntry);
            deoptimize.accept(listenerMethod);
        }
        installer.hook(nisp, "checkHeadsUp", chain -> {
            var sbn = (StatusBarNotification) getSbn.invoke(chain.getArg(0));
            // In mode 1, non-lyric entries are kept from heads-up, since they go to the ticker
            // instead.
            if (TickerNotificationPolicy.force(mode.getAsInt(), sbn.getNotification().flags)) return false;
            return chain.proceed();
        }, notificationEntry, boolean.class);

        deoptimize.accept(notificationTickController.getDeclaredMethod("inflateTickerView", loader.loadClass("com.android.systemui.statusbar.phone.PhoneStatusBarView")));
        deoptimize.accept(notificationTickController.getDeclaredMethod("updateUIForCutoutChanged", Rect.class, int.class, boolean.class, boolean.class));
        deoptimize.accept(notificationEntry.getDeclaredMethod(importance));
        deoptimize.accept(loader.loadClass(nisp).getDeclaredMethod("checkHeadsUp", notificationEntry, boolean.class));
        deoptimize.accept(loader.loadClass(nisp).getDeclaredMethod("shouldHeadsUp", notificationEntry));
        deoptimize.accept(loader.loadClass(nisp).getDeclaredMethod("shouldHeadsUpWhenAwake", notificationEntry, boolean.class));
    }

    private static boolean suppressOngoingUpdate(boolean added, android.app.Notification notification) {
        return TickerNotificationPolicy.suppressOngoingUpdate(added, notification.flags);
    }

    /**
     * A read-through view of the native list in which only contains differs. Mutating calls fall
     * to AbstractList, which throws UnsupportedOperationException.
     */
    private final class PopupExclusions extends AbstractList<Object> {
        private final List<?> original;

        PopupExclusions(List<?> original) {
            this.original = original;
        }

        @Override
        public Object get(int index) {
            return original.get(index);
        }

        @Override
        public int size() {
            return original.size();
        }

        @Override
        public boolean contains(Object object) {
            // promoted is per thread, so the exclusion is lifted only for the thread inside the
            // promoting shouldHeadsUpWhenAwake call.
            return promoted.get() == null && original.contains(object);
        }
    }

    /**
     * The fallback order is tickerText, then title and text joined with a full-width colon. Text
     * falls back to big text, then to text lines joined with " · ". After that comes the app
     * label, then the package name. For example, title "A" with lines ["x","y"] gives "A：x · y".
     */
    private CharSequence tickerText(StatusBarNotification sbn) {
        var notification = sbn.getNotification();
        if (notification.tickerText != null && notification.tickerText.length() > 0)
            return notification.tickerText;
        var extras = notification.extras;
        var title = extras == null ? null : extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
        var text = extras == null ? null : extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
        if ((text == null || text.length() == 0) && extras != null)
            text = extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT);
        if ((text == null || text.length() == 0) && extras != null) {
            var lines = extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
            if (lines != null) text = TextUtils.join(" · ", lines);
        }
        var hasTitle = title != null && title.length() > 0;
        var hasText = text != null && text.length() > 0;
        if (hasTitle && hasText) return title + "：" + text;
        if (hasTitle) return title;
        if (hasText) return text;
        // Without a Context, or when the package is not found, the result is the package name.
        if (ctx != null) {
            try {
                var packages = ctx.getPackageManager();
                var label = packages.getApplicationLabel(packages.getApplicationInfo(sbn.getPackageName(), 0));
                if (label != null && label.length() > 0) return label;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return sbn.getPackageName();
    }

    /**
     * Walks up the parents to the nearest PhoneStatusBarView by class name and uses the view
     * itself if there is none. Returns null when that view is detached, not shown or has no
     * display.
     */
    private StatusBarOverlayFrames.Frame bar(View view) {
        var v = view;
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p.getClass().getName().equals("com.android.systemui.statusbar.phone.PhoneStatusBarView")) {
                v = (View) p;
                break;
            }
        }
        if (!v.isAttachedToWindow() || !v.isShown() || v.getDisplay() == null) return null;
        var location = new int[2];
        v.getLocationOnScreen(location);
        return new StatusBarOverlayFrames.Frame(v.getDisplay().getDisplayId(),
                location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    /**
     * Tickers with no frame are skipped, so a hidden status bar never counts as covered.
     */
    private boolean covered() {
        for (var ticker : tickers.values()) {
            var f = bar(ticker);
            if (f == null) continue;
            for (var overlay : frames) if (overlay.covers(f)) return true;
        }
        return false;
    }

    void refresh() {
        // Calls from other threads are reposted to the main looper, so every state change and
        // setAlpha happens on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::refresh);
            return;
        }
        if (ctx == null) return;
        if (lastLeftOnly != leftOnly.getAsBoolean()) {
            lastLeftOnly = leftOnly.getAsBoolean();
            // Iterates over a copy because each invoke goes through the setDisplayCutout hook,
            // which writes into cutoutArgs.
            for (var entry : new ArrayList<>(cutoutArgs.entrySet())) {
                try {
                    cutout.invoke(entry.getKey(), entry.getValue());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            // requestLayout makes the onMeasure hook re-measure with or without the cutout limit.
            for (var view : tickers.values()) view.requestLayout();
        }
        frames = StatusBarOverlayFrames.parse(Settings.Global.getString(
                ctx.getContentResolver(), StatusBarOverlayFrames.KEY));
        // When avoid holds and a frame covers a bar, every recorded switcher goes to 0. Otherwise
        // only exiting-hidden ones stay at 0, and the rest get their recorded alpha back.
        var hidden = avoid.getAsBoolean() && covered();
        for (var entry : alpha.entrySet())
            entry.getKey().setAlpha(hidden || exitingHidden.containsKey(entry.getKey()) ? 0 : entry.getValue());
    }

}
