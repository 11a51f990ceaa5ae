/*
 * Replaces the music-stream icon of the system volume controller with an earphone noise-mode icon
 * while music plays over Bluetooth, and turns taps and touch gestures on that icon into mode
 * changes. Hooks set up by install() track each controller's icon, and start() binds the system
 * earphone SDK service and the earphone app's control service, registers an audio device callback
 * and starts the tick loop. Each tick checks on the main thread that a tracked icon is visible,
 * reads the mode on a worker thread (from the melody controller or through raw binder
 * transactions), and posts apply() back to main to paint or restore every tracked icon. deviceId
 * and mode are shared across threads and are written by reads, clicks and disconnects, while the
 * preview cache keeps the last mode seen for each output so it can be shown between queries.
 * refresh() has to run after the enabled suppliers change, so that everything restarts or is torn
 * down.
 */
package dev.ralrolio.flymemod;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * All icon, view and map state is touched on the main thread; the binder transactions run on the
 * lazily created worker thread.
 */
final class EarphoneNoiseHooks {
    /**
     * The constructor resolves this controller class and its members up front, so a build without
     * them fails before any hook is installed.
     */
    private static final String OWNER = "com.flyme.systemui.volume.QSVolumeControllerImpl";
    private static final String SDK = "com.meizu.bluetooth.sdk.IMzBluetooth";
    /**
     * Both suppliers are queried at each decision point rather than cached, so a settings change
     * takes effect on the next event or tick.
     */
    private final BooleanSupplier enabled;
    private final BooleanSupplier melodyEnabled;
    private final HeyMelodyNoiseController melody;
    private final BiConsumer<String, Throwable> log;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Field iconField;
    private final Field streamField;
    private final Field seekBarField;
    /**
     * Maps each tracked icon to its owning controller, held weakly; weak keys let detached icons
     * drop out, and the other icon maps share these keys.
     */
    private final Map<ImageView, WeakReference<Object>> icons = new WeakHashMap<>();
    /**
     * Drawable the system last set on the icon; apply() puts it back when the mode returns to 0.
     */
    private final Map<ImageView, Drawable> originals = new WeakHashMap<>();
    /**
     * The drawable this class installed, so the changeIconResource hook can tell its own drawable
     * from a fresh system one.
     */
    private final Map<ImageView, Drawable> replacements = new WeakHashMap<>();
    /**
     * Saved clickable flag for each painted icon; a key here means the icon is currently taken
     * over and must be restored later.
     */
    private final Map<ImageView, Boolean> clickable = new WeakHashMap<>();
    /**
     * One active gesture per parent view, kept from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private final Map<ViewGroup, EarphoneNoiseTouchGesture> touchGestures = new WeakHashMap<>();
    private final EarphoneNoiseState noiseState = new EarphoneNoiseState();
    private final EarphoneNoisePreview preview = new EarphoneNoisePreview();
    /**
     * Reused by the tick's visibility test; it is only touched on the main thread.
     */
    private final Rect scratchRect = new Rect();
    private final Map<ImageView, Drawable> foregrounds = new WeakHashMap<>();
    private Method getDevicesForStreamMethod;
    /**
     * Resolved once by paint(); an id of 0 means the resource was not found, and paint() then
     * leaves the icon unchanged.
     */
    private int ancOffResId, ancOnResId, ancTransparentResId;
    private boolean ancResIdsLoaded;
    /**
     * Cached reflective lookup, reused only while the icon class stays the same.
     */
    private Class<?> cancelAnimationClass;
    private Method cancelAnimationMethod;
    private Context context, earphoneAppContext;
    private boolean bound, audioCallbackRegistered;
    private boolean appBound;
    /**
     * These fields are volatile because the main thread, the worker and binder threads all read
     * and write them.
     */
    private volatile boolean polling;
    private volatile IBinder binder;
    private volatile IBinder appBinder;
    private volatile Handler worker;
    private volatile String deviceId;
    private volatile int mode;
    /**
     * Candidate last sent an initialization request, plus the uptime of that request; read()
     * retries the request after 5000 ms.
     */
    private String initializedDevice;
    private long initializationRequestedAt;
    /**
     * Last status text, so status() can drop consecutive repeats.
     */
    private String lastStatus;
    /**
     * Mode most recently passed to apply(), so the hooks can repaint at once when the system
     * resets the icon.
     */
    private int appliedMode;
    /**
     * Callback binder handed to the SDK service: it answers the descriptor query itself and treats
     * the first two call codes as connect and disconnect notices. Any other code goes to the
     * default Binder handling.
     */
    private final Binder sdkCallback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = "com.meizu.bluetooth.sdk.IMzServiceCallBack";

            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString(descriptor);
                return true;
            }
            if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) {
                return super.onTransact(code, data, reply, flags);
            }

            // enforceInterface throws when the caller's interface token is not this descriptor, so
            // mismatched calls fail before they are logged.
            data.enforceInterface(descriptor);
            status(code == FIRST_CALL_TRANSACTION ? "System earphone service connected"
                    : "System earphone service disconnected");
            if (reply != null) reply.writeNoException();
            return true;
        }
    };
    /**
     * A single connection object serves both bindings; the component class name tells the app
     * control service apart from the SDK service.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name.getClassName().endsWith("RemotePrefService")) {
                appBinder = service;
            } else {
                binder = service;
            }
            log.accept("Earphone service connected: " + name.getClassName(), null);
            // Only the SDK binder gets the callback registration, and this happens on the worker
            // because transact blocks.
            if (service == binder) worker().post(() -> connectSystemService(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.getClassName().endsWith("RemotePrefService")) {
                appBinder = null;
            } else {
                binder = null;
            }
            // Losing either service forgets the initialized device and pending requests. A melody
            // device is kept because it is read without these bindings.
            initializedDevice = null;
            noiseState.clear();
            if (deviceId == null || !deviceId.startsWith("melody:")) {
                deviceId = null;
                mode = 0;
                main.post(() -> apply(0));
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding also unbinds both services and clears the bound flags, so the next
            // start() binds again.
            onServiceDisconnected(name);
            releaseMeizu();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            onBindingDied(name);
        }
    };
    /**
     * Polling loop: it runs on main, posts read() to the worker, and the worker reposts this
     * runnable after 1500 ms, so only one cycle is ever in flight. Setting polling to false ends
     * the loop and lets start() post it again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!enabled.getAsBoolean()) {
                polling = false;
                return;
            }
            boolean visible = false;
            for (ImageView icon : icons.keySet()) {
                if (icon.isShown() && icon.getGlobalVisibleRect(scratchRect) && media(icon)) {
                    visible = true;
                    break;
                }
            }
            // No tracked music icon is on screen, so polling stops and every painted icon goes
            // back to its system drawable.
            if (!visible) {
                polling = false;
                deviceId = null;
                mode = 0;
                apply(0);
                return;
            }
            worker().post(() -> {
                try {
                    read();
                } catch (Exception exception) {
                    status("State query failed: " + exception.getClass().getSimpleName()
                            + ": " + exception.getMessage());
                    // On failure, a cached preview for a still-connected output is shown if one
                    // exists; otherwise the icon is cleared.
                    if (!showCachedOutput()) {
                        deviceId = null;
                        mode = 0;
                        main.post(() -> apply(0));
                    }
                }
                // The loop is rescheduled after errors too, so a transient binder failure is
                // retried on the next tick.
                main.postDelayed(this, 1500L);
            });
        }
    };

    /**
     * The getDeclaredMethod calls only check that the hooked methods exist, throwing before
     * install() if they do not. If getDevicesForStream is absent, the method stays null and
     * media() always returns false.
     */
    EarphoneNoiseHooks(ClassLoader loader, BooleanSupplier enabled, BooleanSupplier melodyEnabled,
                       BiConsumer<String, Throwable> log)
            throws ReflectiveOperationException {
        this.enabled = enabled;
        this.melodyEnabled = melodyEnabled;
        this.log = log;
        melody = new HeyMelodyNoiseController(log);
        Class<?> owner = loader.loadClass(OWNER);
        iconField = owner.getField("mIcon");
        streamField = owner.getField("mCurrentStreamType");
        seekBarField = owner.getField("mSeekBar");
        owner.getDeclaredMethod("changeIconResource", int.class);
        owner.getDeclaredMethod("setUpIconFrame", int.class, int.class, int.class);
        try {
            getDevicesForStreamMethod = AudioManager.class.getMethod("getDevicesForStream", int.class);
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * Registers sdkCallback with transaction FIRST_CALL_TRANSACTION + 66. The reply holds an
     * exception header followed by an int flag, and failures are only logged.
     */
    private void connectSystemService(IBinder service) {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SDK);
            data.writeStrongBinder(sdkCallback);
            if (!service.transact(IBinder.FIRST_CALL_TRANSACTION + 66, data, reply, 0))
                throw new IllegalStateException("connectMzfpService unavailable");
            reply.readException();
            status("System earphone service binding: " + (reply.readInt() != 0));
        } catch (Exception exception) {
            log.accept("Cannot connect system earphone service", exception);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Double-checked creation: the volatile field allows a lock-free fast path, and the lock
     * ensures only one HandlerThread is ever started.
     */
    private Handler worker() {
        Handler handler = worker;
        if (handler != null) return handler;
        synchronized (this) {
            if (worker == null) {
                HandlerThread thread = new HandlerThread("FlymeModEarphone");
                thread.start();
                worker = new Handler(thread.getLooper());
            }
            return worker;
        }
    }

    /**
     * Hooks the controller, every ImageView draw, every View click and every ViewGroup touch
     * dispatch; the global hooks return early when nothing is tracked.
     */
    void install(SignalHooks.Installer installer, ClassLoader loader,
                 Consumer<Method> deoptimizer)
            throws ReflectiveOperationException {
        // The icon is read before proceed(). After the system sets its own drawable, that drawable
        // is recorded as the original unless it is this class's replacement, and an active mode is
        // painted back over it.
        installer.hook(OWNER, "changeIconResource", chain -> {
            ImageView icon = (ImageView) iconField.get(chain.getThisObject());
            Object result = chain.proceed();
            if (icon != null) {
                track(icon, chain.getThisObject());
                if (icon.getDrawable() != replacements.get(icon))
                    originals.put(icon, icon.getDrawable());
                if (context == null) context = icon.getContext().getApplicationContext();
                if (enabled.getAsBoolean()) {
                    start();
                    if (appliedMode != 0) paint(icon, appliedMode);
                }
            }
            return result;
        }, int.class);
        // While a mode is shown on a music icon, the system frame setup is skipped so it cannot
        // overwrite the painted drawable; null stands in for the void result.
        installer.hook(OWNER, "setUpIconFrame", chain -> {
            ImageView icon = (ImageView) iconField.get(chain.getThisObject());
            if (icon != null) track(icon, chain.getThisObject());
            if (enabled.getAsBoolean() && appliedMode != 0 && media(icon)) {
                paint(icon, appliedMode);
                return null;
            }
            return chain.proceed();
        }, int.class, int.class, int.class);
        // Restarts polling when a tracked icon draws again after the tick loop stopped. The cheap
        // flag checks come first because every ImageView draw passes through here.
        installer.hook(ImageView.class.getName(), "onDraw", chain -> {
            if (!polling && enabled.getAsBoolean() && !icons.isEmpty()
                    && icons.containsKey(chain.getThisObject())) start();
            return chain.proceed();
        }, Canvas.class);
        // A click on a painted music icon is consumed (returns true) and the mode switch runs on
        // the worker instead of the icon's own click action.
        installer.hook("android.view.View", "performClick", chain -> {
            if (deviceId != null && mode >= 1 && enabled.getAsBoolean() && !icons.isEmpty()) {
                Object clicked = chain.getThisObject();
                if (clicked instanceof ImageView) {
                    ImageView icon = (ImageView) clicked;
                    if (icons.containsKey(icon) && media(icon)) {
                        // The device id is captured here, so a device change before the worker
                        // runs cancels the request at the check below.
                        String id = deviceId;
                        worker().post(() -> {
                            try {
                                if (!enabled.getAsBoolean() || !id.equals(deviceId)) return;
                                if (id.startsWith("melody:")) {
                                    if (!melodyEnabled.getAsBoolean()) return;
                                    // Melody devices toggle between 3 and 2: from 3 the target is
                                    // 2, and from 1 or 2 it is 3.
                                    int target = mode == 3 ? 2 : 3;
                                    if (!melody.set(id.substring(7), target))
                                        status("HeyMelody noise mode request rejected");
                                    return;
                                }
                                if (binder == null) return;
                                // noiseState picks the next mode from the device and current mode.
                                // The SDK call at code 19 + 1 carries it, and a 0 reply counts as
                                // a rejection.
                                int target = noiseState.target(id, mode);
                                if (integer(19 + 1, id, target) == 0) {
                                    status("Noise mode request rejected");
                                    return;
                                }
                                // The request is recorded and shown at once, before the next poll
                                // confirms it; then the code 19 call that read() also makes before
                                // each mode query is issued.
                                noiseState.requested(id, target);
                                mode = target;
                                main.post(() -> {
                                    if (id.equals(deviceId)) apply(target);
                                });
                                status("Noise mode requested: " + target);
                                integer(19, id, null);
                            } catch (Exception exception) {
                                log.accept("Cannot switch earphone noise mode", exception);
                            }
                        });
                        return true;
                    }
                }
            }
            return chain.proceed();
        });
        // Fast path: with no gesture active and no takeover possible, touches pass straight
        // through.
        installer.hook(ViewGroup.class.getName(), "dispatchTouchEvent", chain -> {
            if (touchGestures.isEmpty() && (clickable.isEmpty() || deviceId == null || mode < 1
                    || !enabled.getAsBoolean())) return chain.proceed();
            ViewGroup parent = (ViewGroup) chain.getThisObject();
            MotionEvent event = (MotionEvent) chain.getArg(0);
            int action = event.getActionMasked();
            // A new gesture drops any stale one for this parent, then looks for a painted music
            // icon in this parent whose enlarged touch square contains the down point.
            if (action == MotionEvent.ACTION_DOWN) {
                touchGestures.remove(parent);
                if (enabled.getAsBoolean() && deviceId != null && mode >= 1) {
                    for (ImageView icon : clickable.keySet()) {
                        if (icon.getParent() != parent || !icon.isShown() || !media(icon)) continue;
                        Rect bounds = new Rect();
                        icon.getHitRect(bounds);
                        float density = icon.getResources().getDisplayMetrics().density;
                        // The square side is the larger of 48 dp and the icon's longer side plus
                        // 16 dp. At density 3 with a 60x90 px icon, that is max(144, 90+48=138) =
                        // 144 px, centered on the icon.
                        int size = Math.max(Math.round(48 * density),
                                Math.max(bounds.width(), bounds.height()) + Math.round(16 * density));
                        int x = bounds.centerX(), y = bounds.centerY();
                        // (size + 1) / 2 puts the odd pixel on the right and bottom, so the square
                        // is exactly size wide: for size 145 the edges are x-72 and x+73.
                        bounds.set(x - size / 2, y - size / 2,
                                x + (size + 1) / 2, y + (size + 1) / 2);
                        if (!bounds.contains((int) event.getX(), (int) event.getY())) continue;
                        // The owning controller's seek bar becomes the gesture's slider; without a
                        // live owner or seek bar, the icon is skipped.
                        Object owner = icons.get(icon).get();
                        View slider = owner == null ? null : (View) seekBarField.get(owner);
                        if (slider == null) continue;
                        touchGestures.put(parent, new EarphoneNoiseTouchGesture(
                                parent, icon, slider, bounds, event));
                        break;
                    }
                }
            }
            EarphoneNoiseTouchGesture gesture = touchGestures.get(parent);
            if (gesture == null) return chain.proceed();
            try {
                // The gesture receives every event of the sequence; the flag tells it whether the
                // takeover conditions still hold.
                gesture.dispatch(event, enabled.getAsBoolean() && deviceId != null && mode >= 1);
            } finally {
                // Removal sits in finally so that the gesture ends on up or cancel even if
                // dispatch throws.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    touchGestures.remove(parent);
            }
            // Returning true consumes the event, so the parent's normal dispatch does not run
            // while a gesture owns the sequence.
            return true;
        }, MotionEvent.class);
        // Controller methods whose names suggest icon, volume, stream or update work are handed to
        // the deoptimizer, so internal calls to the hooked methods are not inlined past the hooks.
        for (Method method : loader.loadClass(OWNER).getDeclaredMethods()) {
            String name = method.getName();
            if (!Modifier.isAbstract(method.getModifiers()) && !Modifier.isNative(method.getModifiers())
                    && (name.contains("Icon") || name.contains("icon")
                    || name.contains("Volume") || name.contains("Stream")
                    || name.contains("update")))
                deoptimizer.accept(method);
        }
        log.accept("Earphone noise-control hooks registered", null);
    }

    /**
     * Runs only on the first sighting of an icon. It records the owner weakly and the current
     * drawable, and adds attach and layout listeners that restart polling when the icon becomes
     * visible again.
     */
    private void track(ImageView icon, Object owner) {
        if (icons.containsKey(icon)) return;
        icons.put(icon, new WeakReference<>(owner));
        originals.put(icon, icon.getDrawable());
        if (context == null) context = icon.getContext().getApplicationContext();
        icon.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (enabled.getAsBoolean()) start();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        icon.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (enabled.getAsBoolean() && v.isShown() && !polling) start();
        });
        if (enabled.getAsBoolean()) start();
    }

    /**
     * Reacts to supplier changes. A disabled feature clears the matching previews, a melody device
     * is dropped when melody is off, and turning everything off restores the icons and unbinds
     * both services.
     */
    void refresh() {
        if (context == null) return;
        if (!enabled.getAsBoolean()) preview.clear();
        else if (!melodyEnabled.getAsBoolean()) preview.disableMelody();
        if (!melodyEnabled.getAsBoolean() && deviceId != null && deviceId.startsWith("melody:")) {
            deviceId = null;
            mode = 0;
            apply(0);
        }
        if (enabled.getAsBoolean()) start();
        else {
            deviceId = null;
            mode = 0;
            apply(0);
            release();
        }
    }

    /**
     * Requires context, which the hooks set before calling. The audio callback is registered once,
     * a cached preview is shown immediately when not polling, unbound services are bound, and the
     * tick loop starts if it is idle.
     */
    private void start() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null && !audioCallbackRegistered) {
            audio.registerAudioDeviceCallback(new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    for (AudioDeviceInfo output : removed) {
                        if (bluetoothOutput(output)) preview.disconnected(output.getAddress());
                    }
                    if (deviceId != null && cachedOutput() == null) {
                        deviceId = null;
                        mode = 0;
                        apply(0);
                    }
                }
            }, main);
            audioCallbackRegistered = true;
        }
        if (!polling) {
            EarphoneNoisePreview.State cached = cachedOutput();
            if (cached != null) {
                deviceId = cached.deviceId();
                mode = cached.mode();
                apply(cached.mode());
            }
        }
        // A false return leaves bound false, so the next start() tries to bind again.
        if (!bound) try {
            Intent intent = new Intent()
                    .setComponent(new ComponentName("com.meizu.earphone",
                            "com.meizu.bluetooth.sdk.MzBluetoothService"));
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) status("SDK service binding returned false");
        } catch (RuntimeException exception) {
            log.accept("Cannot bind Meizu earphone service", exception);
        }
        if (!appBound) try {
            Intent intent = new Intent("com.meizu.earphone.ACTION_REMOTE_BIND")
                    .setComponent(new ComponentName("com.meizu.earphone",
                            "com.meizu.earphone.biz.devicecontrol.RemotePrefService"));
            appBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!appBound) status("App control service binding returned false");
        } catch (RuntimeException exception) {
            log.accept("Cannot bind earphone app controls", exception);
        }
        if (!polling) {
            polling = true;
            main.post(tick);
        }
    }

    private void release() {
        releaseMeizu();
    }

    /**
     * Both bindings share one connection object, so each bound flag triggers its own unbind, and
     * unbind errors are ignored. The binders and device progress are then forgotten.
     */
    private void releaseMeizu() {
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
            bound = false;
        }
        if (appBound) {
            try {
                context.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
            appBound = false;
        }
        binder = null;
        appBinder = null;
        initializedDevice = null;
        noiseState.clear();
    }

    /**
     * Runs on the worker. The melody controller is tried first, and the first Bluetooth output
     * reporting a nonzero mode wins. Otherwise the SDK path takes each output through a chain of
     * checks, and any failed step moves on to the next output.
     */
    private void read() throws Exception {
        if (!enabled.getAsBoolean() || !polling) return;
        IBinder service = binder;
        String id = null;
        int current = 0;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (melodyEnabled.getAsBoolean() && audio != null) {
            for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (output.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        && output.getType() != AudioDeviceInfo.TYPE_BLE_HEADSET) continue;
                int value = melody.read(context, output.getAddress());
                if (value == 0) continue;
                // The settings may change during the melody read, so they are checked again before
                // the result is published.
                if (!enabled.getAsBoolean() || !melodyEnabled.getAsBoolean()) return;
                noiseState.clear();
                deviceId = "melody:" + output.getAddress();
                mode = value;
                preview.observed(output.getAddress(), deviceId, value);
                main.post(() -> {
                    if (enabled.getAsBoolean() && melodyEnabled.getAsBoolean() && polling)
                        apply(value);
                });
                return;
            }
        }
        // A cached melody preview for a connected output takes precedence over an SDK query.
        if (showCachedOutput() && deviceId != null && deviceId.startsWith("melody:")) return;
        if (service != null && audio != null) {
            for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (output.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        && output.getType() != AudioDeviceInfo.TYPE_BLE_HEADSET) continue;
                // The SDK call at code 53 + 1 maps the output address to a candidate id; outputs
                // without one are skipped.
                String candidate = string(53 + 1, output.getAddress());
                if (candidate == null || candidate.isEmpty()) continue;
                if (appBinder == null) continue;
                // A new candidate first gets an initialization request and is queried again on a
                // later tick.
                if (!candidate.equals(initializedDevice)) {
                    initializeDevice(candidate);
                } else if (integer(61 + 1, candidate, null) == 0) {
                    status("Recognized earphone is not connected to SDK");
                } else {
                    boolean recognized;
                    // The app reply holds an int flag, the echoed id and a model string. It is
                    // accepted only when the flag is nonzero, the id matches and the model is
                    // non-empty.
                    Parcel appDevice = appRequest(7 + 1, candidate, null);
                    try {
                        recognized = appDevice.readInt() != 0
                                && candidate.equals(appDevice.readString());
                        if (recognized) {
                            String appModel = appDevice.readString();
                            recognized = appModel != null && !appModel.isEmpty();
                        }
                    } finally {
                        appDevice.recycle();
                    }
                    if (!recognized) {
                        status("Earphone app has not accepted the device");
                        // The initialization is requested again once 5000 ms have passed since the
                        // last request; for a request at uptime 10000, the first tick at 15000 or
                        // later resends it.
                        if (SystemClock.uptimeMillis() - initializationRequestedAt >= 5000)
                            initializeDevice(candidate);
                        continue;
                    }
                    // When the check at code 61 + 2 returns 0, the call at code 6 + 1 is issued
                    // and the output is retried on the next tick.
                    if (integer(61 + 2, candidate, null) == 0) {
                        status("Waiting for earphone protocol");
                        integer(6 + 1, candidate, null);
                        continue;
                    }
                    integer(19, candidate, null);
                    String model = string(55 + 1, candidate);
                    if (model == null || model.isEmpty()) continue;
                    // Only values 1 to 3 are shown, matching the three icons that paint() chooses
                    // from.
                    int value = integer(17 + 1, candidate, null);
                    if (value < 1 || value > 3) {
                        status("Unsupported or pending noise mode: " + value);
                        continue;
                    }
                    id = candidate;
                    // The shown mode is what noiseState.observed returns for the reported value,
                    // and the raw value is stored as the preview.
                    current = noiseState.observed(candidate, value);
                    if (enabled.getAsBoolean()) {
                        preview.observed(output.getAddress(), candidate, value);
                    }
                    status("Noise mode available: " + value);
                    break;
                }
            }
        }
        // When no device is found, a cached preview for a connected output keeps the icon instead
        // of blanking it.
        if (id == null && showCachedOutput()) return;
        if (id == null) noiseState.clear();
        deviceId = id;
        mode = current;
        int next = current;
        main.post(() -> apply(next));
    }

    private static boolean bluetoothOutput(AudioDeviceInfo output) {
        return output.isSink() && (output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || output.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /**
     * Returns the stored preview for the first connected Bluetooth sink that has one. When none
     * matches, all previews are cleared as a side effect, so entries for gone outputs do not
     * linger.
     */
    private EarphoneNoisePreview.State cachedOutput() {
        if (!enabled.getAsBoolean()) return null;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null) {
            for (AudioDeviceInfo output : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (!bluetoothOutput(output)) continue;
                EarphoneNoisePreview.State cached = preview.forOutput(output.getAddress(),
                        melodyEnabled.getAsBoolean());
                if (cached != null) return cached;
            }
        }
        preview.clear();
        return null;
    }

    /**
     * Adopts the cached state at once. The posted repaint checks again on main that polling is on
     * and the cache is unchanged, since another thread may have changed it.
     */
    private boolean showCachedOutput() {
        EarphoneNoisePreview.State cached = cachedOutput();
        if (cached == null) return false;
        deviceId = cached.deviceId();
        mode = cached.mode();
        main.post(() -> {
            if (polling && cached.equals(cachedOutput())) apply(cached.mode());
        });
        return true;
    }

    /**
     * The reply carries nothing that is used, so it is recycled at once; the id and uptime drive
     * the retry in read().
     */
    private void initializeDevice(String id) throws Exception {
        Parcel reply = appRequest(3 + 1, id, null);
        reply.recycle();
        initializedDevice = id;
        initializationRequestedAt = SystemClock.uptimeMillis();
        status("Earphone app initialization requested");
    }

    /**
     * Synchronized because binder, worker and main threads all report here; a message equal to the
     * previous one is dropped.
     */
    private synchronized void status(String message) {
        if (message.equals(lastStatus)) return;
        lastStatus = message;
        log.accept("Earphone noise control: " + message, null);
    }

    private Parcel appRequest(int code, String id, Integer value) throws Exception {
        return request(appBinder, "com.meizu.earphone.biz.devicecontrol.remote.IRemotePrefService",
                code, id, value);
    }

    private Parcel request(int code, String id, Integer value) throws Exception {
        return request(binder, SDK, code, id, value);
    }

    /**
     * The caller owns the returned reply and must recycle it. On any failure the reply is recycled
     * here and the exception is rethrown, and data is always recycled. The optional int follows
     * the id, and a null service fails like a rejected transaction.
     */
    private Parcel request(IBinder service, String descriptor,
                           int code, String id, Integer value) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeString(id);
            if (value != null) data.writeInt(value);
            if (service == null || !service.transact(code, data, reply, 0))
                throw new IllegalStateException("Earphone SDK unavailable");
            reply.readException();
        } catch (Exception exception) {
            reply.recycle();
            throw exception;
        } finally {
            data.recycle();
        }
        return reply;
    }

    private int integer(int code, String id, Integer value) throws Exception {
        Parcel reply = request(code, id, value);
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    private String string(int code, String id) throws Exception {
        Parcel reply = request(code, id, null);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    /**
     * True only when the owner's current stream is music and music is routed to an output matching
     * the mask. A missing owner or any reflection or runtime failure gives false.
     */
    private boolean media(ImageView icon) {
        try {
            WeakReference<Object> ref = icons.get(icon);
            Object owner = ref == null ? null : ref.get();
            if (owner == null || streamField.getInt(owner) != AudioManager.STREAM_MUSIC) return false;
            if (getDevicesForStreamMethod == null) return false;
            AudioManager audio = icon.getContext().getSystemService(AudioManager.class);
            int devices = (int) getDevicesForStreamMethod.invoke(
                    audio, AudioManager.STREAM_MUSIC);
            // Bluetooth A2DP (any profile variant) or BLE headset output
            return (devices & 0x20000380) != 0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Must run on main. Music icons are painted when the value is nonzero; otherwise only icons
     * that were taken over get back their drawable, clickable flag and foreground.
     */
    private void apply(int value) {
        if (!enabled.getAsBoolean()) value = 0;
        appliedMode = value;
        for (ImageView icon : icons.keySet()) {
            if (value != 0 && media(icon)) paint(icon, value);
            else if (clickable.containsKey(icon)) {
                icon.setImageDrawable(originals.get(icon));
                icon.setClickable(clickable.remove(icon));
                replacements.remove(icon);
                icon.setForeground(foregrounds.remove(icon));
            }
        }
    }

    /**
     * The earphone app's package context and resource ids are loaded once. On the first takeover
     * the icon's clickable flag and foreground are saved and a ripple foreground is added. The
     * icon's animation is cancelled before the drawable is swapped, and any failure is only
     * logged.
     */
    private void paint(ImageView icon, int value) {
        if (!media(icon)) return;
        try {
            Context app = earphoneAppContext;
            if (app == null) {
                app = icon.getContext().createPackageContext("com.meizu.earphone", 0);
                earphoneAppContext = app;
            }
            if (!ancResIdsLoaded) {
                ancOffResId = app.getResources().getIdentifier("dc_icon_anc_off_normal",
                        "drawable", "com.meizu.earphone");
                ancOnResId = app.getResources().getIdentifier("dc_icon_anc_on_normal",
                        "drawable", "com.meizu.earphone");
                ancTransparentResId = app.getResources().getIdentifier(
                        "dc_icon_anc_transparent_normal", "drawable", "com.meizu.earphone");
                ancResIdsLoaded = true;
            }
            // 3 picks the transparent resource, 2 the on resource, and 1 the off resource.
            int res = value == 3 ? ancTransparentResId : value == 2 ? ancOnResId : ancOffResId;
            if (res == 0) return;
            if (!clickable.containsKey(icon)) {
                clickable.put(icon, icon.isClickable());
                foregrounds.put(icon, icon.getForeground());
                icon.setForeground(EarphoneNoiseRipple.create());
            }
            icon.setClickable(true);
            Class<?> iconCls = icon.getClass();
            if (cancelAnimationMethod == null || cancelAnimationClass != iconCls) {
                cancelAnimationMethod = iconCls.getMethod("cancelAnimation");
                cancelAnimationClass = iconCls;
            }
            cancelAnimationMethod.invoke(icon);
            Drawable replacement = app.getDrawable(res);
            replacements.put(icon, replacement);
            icon.setImageDrawable(replacement);
        } catch (Exception exception) {
            log.accept("Cannot load Meizu noise-control icon", exception);
        }
    }
}
