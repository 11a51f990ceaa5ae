/*
 * Adds a private binder transaction to the activity manager service so that the SystemUI process
 * can read and change the noise-control mode of a connected Bluetooth headset through the headset
 * app's bound service. install hooks onTransact and systemReady, and the systemReady hook starts a
 * worker thread that owns binding, polling and content-provider queries. onTransact runs on binder
 * threads and only reads snapshots or posts a control job, so the snapshots map and the busy flag
 * are the state the two sides share. While the feature is enabled and outputs exist, reconcile
 * runs on the worker every three seconds and refreshes one snapshot per connected address; control
 * then sends a Message built from the latest snapshot.
 */
package dev.ralrolio.flymemod;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class HeyMelodyNoiseBridge {
  /**
   * HeyMelodyNoiseController sends this code together with DESCRIPTOR; the onTransact hook handles
   * only this code and passes every other code to the original method.
   */
  static final int TRANSACTION = 4607310;
  static final String DESCRIPTOR = "dev.ralrolio.flymemod.IHeyMelodyNoise.v1";

  private static final String PACKAGE = "com.heytap.headset";
  private static final String SERVICE =
      "com.oplus.melody.alive.service.MelodyAliveService";
  /**
   * Hex SHA-256 of the single APK signer that trusted() accepts, checked alongside one other
   * digest written inline there.
   */
  private static final String CERT =
      "159e6f37c336f2f41272542dbc1dc85721dd567ed4ac68ac13f2e43003ce0dce";
  /**
   * Milliseconds between reconcile runs while the feature is enabled and outputs are connected.
   */
  private static final long POLL_INTERVAL = 3_000;

  /**
   * The last mode read for one address, plus the mode table that control uses to turn a requested
   * mode into the value sent to the app.
   */
  private record Snapshot(int mode, HeyMelodyNoiseModes modes) {}

  private final SharedPreferences preferences;
  private final BiConsumer<String, Throwable> log;
  /**
   * Keyed by Bluetooth address; it is written on the worker and read from binder threads in
   * onTransact, so it must tolerate concurrent access.
   */
  private final ConcurrentHashMap<String, Snapshot> snapshots =
      new ConcurrentHashMap<>();
  /**
   * onTransact sets this when it posts a control job, and control clears it in finally, so at most
   * one job waits at a time; set requests that arrive meanwhile reply 0.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Reads worker when a command runs, not when the field is built, so ServiceConnection callbacks
   * land on the same thread as reconcile; bind is only reached after initialize has set worker.
   */
  private final Executor connectionExecutor = command -> this.worker.post(command);
  /**
   * The field keeps the listener strongly reachable, because SharedPreferences holds registered
   * listeners only weakly.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener changes =
      (preferences, key) -> {
        // A null key is treated as a change to every setting.
        if (key == null || "earphone_noise_control".equals(key)
            || "heymelody_noise_control".equals(key)) {
          // Clearing here, on the caller's thread, stops onTransact from answering with stale
          // modes before the worker's reconcile releases the binding.
          if (!enabled()) {
            snapshots.clear();
          }
          scheduleReconcile();
        }
      };
  private final Runnable poll = this::reconcile;
  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // The first refresh after bind usually finds remote still null, so an immediate
          // reconcile fills in the snapshot instead of waiting for the next poll.
          remote = new Messenger(service);
          scheduleReconcile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Without a remote messenger control cannot send anything, so cached modes are dropped
          // as well.
          remote = null;
          snapshots.clear();
        }

        @Override
        public void onBindingDied(ComponentName name) {
          release();
        }

        @Override
        public void onNullBinding(ComponentName name) {
          release();
        }
      };
  private Context context;
  private Messenger remote;
  private Messenger responses;
  private volatile Handler worker;
  private Object cachedAppOptimizer;
  private Method unfreezeUid;
  private boolean bound;
  private boolean bindingRegistered;
  private int sequence;
  private String lastError;

  HeyMelodyNoiseBridge(
      SharedPreferences preferences,
      BiConsumer<String, Throwable> log) {
    this.preferences = preferences;
    this.log = log;
  }

  /**
   * All reflective handles are resolved before any hook is placed, so a missing class or member
   * fails install with ReflectiveOperationException and leaves nothing half-installed.
   */
  void install(
      ClassLoader classLoader,
      SignalHooks.Installer installer,
      Consumer<Method> deoptimize)
      throws ReflectiveOperationException {
    var serviceClass = classLoader.loadClass(
        "com.android.server.am.ActivityManagerService");
    var onTransact = serviceClass.getDeclaredMethod(
        "onTransact", int.class, Parcel.class, Parcel.class, int.class);
    var contextField = serviceClass.getDeclaredField("mContext");
    contextField.setAccessible(true);
    var adjusterField = serviceClass.getDeclaredField("mOomAdjuster");
    adjusterField.setAccessible(true);
    var adjusterClass = classLoader.loadClass(
        "com.android.server.am.OomAdjuster");
    var optimizerField = adjusterClass.getDeclaredField("mCachedAppOptimizer");
    optimizerField.setAccessible(true);
    var optimizerClass =
        classLoader.loadClass("com.android.server.am.CachedAppOptimizer");
    var unfreeze = optimizerClass.getDeclaredMethod("unfreezeTemporarily", int.class);
    unfreeze.setAccessible(true);

    installer.hook(
        serviceClass.getName(),
        "onTransact",
        chain -> {
          int code = (int) chain.getArg(0);
          if (code != TRANSACTION) {
            return chain.proceed();
          }
          Parcel data = (Parcel) chain.getArg(1);
          Parcel reply = (Parcel) chain.getArg(2);
          Context target = (Context) contextField.get(chain.getThisObject());
          // Only a caller whose uid equals the uid of the SystemUI package passes; any other
          // caller gets a SecurityException.
          int caller = Binder.getCallingUid();
          if (caller != target.getPackageManager().getPackageUid(
              "com.android.systemui", 0)) {
            throw new SecurityException(
                "HeyMelody broker requires SystemUI UID");
          }
          data.enforceInterface(DESCRIPTOR);
          String address = data.readString();
          int requestedMode = data.readInt();
          // The parcel must hold exactly the interface token, an address string and an int, with
          // nothing left over; the mode must be 0 (read), 2 or 3.
          if (data.dataAvail() != 0
              || !BluetoothAdapter.checkBluetoothAddress(address)
              || requestedMode != 0
                  && requestedMode != 2
                  && requestedMode != 3) {
            throw new IllegalArgumentException("Noise request");
          }
          // Without a reply parcel the call counts as handled, but no read or control happens.
          if (reply == null) {
            return true;
          }
          // The reply is 0 for nothing done, the snapshot mode for a read, or 1 when a control job
          // was posted; for example, a read with a snapshot of mode 3 replies 3, and a set of 2
          // while busy is already true replies 0.
          int result = 0;
          if (enabled() && worker != null) {
            var snapshot = snapshots.get(address);
            if (requestedMode == 0
                && snapshot != null) {
              result = snapshot.mode();
            }
            if (requestedMode != 0
                && snapshot != null
                && busy.compareAndSet(false, true)) {
              // The bind and send work runs on the worker, never on the binder thread that carries
              // the caller's transaction.
              worker.post(() -> control(address, requestedMode));
              result = 1;
            }
          }
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        },
        int.class,
        Parcel.class,
        Parcel.class,
        int.class);

    var traceClass =
        classLoader.loadClass("com.android.server.utils.TimingsTraceAndSlog");
    var systemReady = serviceClass.getDeclaredMethod(
        "systemReady", Runnable.class, traceClass);
    installer.hook(
        serviceClass.getName(),
        "systemReady",
        chain -> {
          // The original systemReady runs first; setup failures are only logged, so they never
          // change its result.
          Object result = chain.proceed();
          try {
            Context service = (Context) contextField.get(chain.getThisObject());
            var adjuster = adjusterField.get(chain.getThisObject());
            initialize(service, optimizerField.get(adjuster), unfreeze);
          } catch (Exception error) {
            log.accept("Cannot initialize HeyMelody system session", error);
          }
          return result;
        },
        Runnable.class,
        traceClass);
    deoptimize.accept(systemReady);
    deoptimize.accept(onTransact);
    // Preference changes can start or stop the broker at any time after install.
    preferences.registerOnSharedPreferenceChangeListener(changes);
    log.accept("HeyMelody system broker registered", null);
  }

  private boolean enabled() {
    return preferences.getBoolean("earphone_noise_control", false)
        && preferences.getBoolean("heymelody_noise_control", false);
  }

  /**
   * Being synchronized and checking worker means setup happens only once, even if systemReady is
   * hooked and called more than once.
   */
  private synchronized void initialize(
      Context service,
      Object appOptimizer,
      Method unfreeze) {
    if (worker != null) {
      return;
    }
    context = service;
    cachedAppOptimizer = appOptimizer;
    unfreezeUid = unfreeze;
    HandlerThread thread = new HandlerThread("FlymeModHeyMelody");
    thread.start();
    Looper looper = thread.getLooper();
    worker = new Handler(looper);
    // Replies from the app's service are received on the worker looper and discarded.
    responses = new Messenger(new Handler(looper, message -> true));
    worker.post(
        () -> {
          var audio = context.getSystemService(AudioManager.class);
          if (audio != null) {
            // Callbacks run on the worker; removed devices lose their snapshot at once, before the
            // follow-up reconcile.
            audio.registerAudioDeviceCallback(
                new AudioDeviceCallback() {
                  @Override
                  public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                    scheduleReconcile();
                  }

                  @Override
                  public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                    for (var device : devices) {
                      snapshots.remove(device.getAddress());
                    }
                    scheduleReconcile();
                  }
                },
                worker);
          }
          reconcile();
        });
  }

  /**
   * Removing and then reposting folds any pending poll, including the delayed one, into a single
   * immediate run; before initialize this does nothing.
   */
  private void scheduleReconcile() {
    var handler = worker;
    if (handler == null) {
      return;
    }
    handler.removeCallbacks(poll);
    handler.post(poll);
  }

  /**
   * Keeps A2DP and BLE headset outputs that have a valid address, dropping repeated addresses and
   * keeping the order in which they were first seen.
   */
  private List<String> connectedOutputs() {
    var devices = new ArrayList<String>();
    var audio = context.getSystemService(AudioManager.class);
    if (audio != null) {
      for (var device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int type = device.getType();
        if ((type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET)
            && BluetoothAdapter.checkBluetoothAddress(device.getAddress())
            && !devices.contains(device.getAddress())) {
          devices.add(device.getAddress());
        }
      }
    }
    return devices;
  }

  /**
   * Runs only on the worker. When the feature is disabled or no outputs are connected it releases
   * without rescheduling, and polling resumes only through scheduleReconcile from the preference
   * listener or the audio callbacks.
   */
  private void reconcile() {
    worker.removeCallbacks(poll);
    if (!enabled()) {
      release();
      return;
    }
    List<String> devices = connectedOutputs();
    // Drops snapshots for addresses that are no longer audio outputs.
    snapshots.keySet().retainAll(devices);
    if (devices.isEmpty()) {
      release();
      return;
    }
    for (String address : devices) {
      refresh(address);
    }
    // The preferences are checked again because the listener may have disabled the feature while
    // the refreshes ran.
    if (enabled()) {
      worker.postDelayed(poll, POLL_INTERVAL);
    }
  }

  /**
   * Every condition is checked again because state can change between the post in onTransact and
   * this run; busy is cleared in finally even when nothing is sent or sending fails.
   */
  private void control(String address, int requestedMode) {
    try {
      var snapshot = snapshots.get(address);
      if (!enabled()
          || !audioOutput(address)
          || snapshot == null
          || remote == null
          || !trusted()) {
        return;
      }
      // A negative value means the mode table has no app value for the requested mode, so nothing
      // is sent.
      int value = snapshot.modes().target(requestedMode);
      if (value < 0) {
        return;
      }
      Bundle data = new Bundle();
      data.putString("macAddress", address);
      data.putInt("value", value);
      Message message = Message.obtain();
      message.what = 3058;
      message.arg1 = android.os.Process.myPid();
      // sequence is touched only on the worker, so each sent request gets the next number without
      // any locking.
      message.arg2 = ++sequence;
      message.setData(data);
      message.replyTo = responses;
      remote.send(message);
    } catch (Exception error) {
      log.accept("HeyMelody control request failed", error);
    } finally {
      busy.set(false);
    }
  }

  /**
   * Returns true only when the package has exactly one signer whose digest matches one of two
   * constants, its service is enabled, and both alive providers resolve to PACKAGE and are
   * enabled. A missing package or service throws NameNotFoundException, which refresh catches.
   */
  private boolean trusted() throws Exception {
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = pm.getPackageInfo(
        PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES);
    var signing = packageInfo.signingInfo;
    if (signing == null || signing.getApkContentsSigners().length != 1) {
      rejection("HeyMelody signing information unavailable or ambiguous");
      return false;
    }
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(signing.getApkContentsSigners()[0].toByteArray());
    var actual = new StringBuilder();
    for (byte item : digest) {
      // The mask turns a byte such as -1 into 255, which is written as "ff", giving 64 lowercase
      // hex characters to compare.
      actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    if (!CERT.contentEquals(actual)
        && !"49bd5f8f3f687aa3c71e79d570034455d68945c3ec45bb5f186169b8503c8e3e"
            .contentEquals(actual)) {
      rejection("HeyMelody signing certificate mismatch for version "
          + packageInfo.versionName);
      return false;
    }
    var service = pm.getServiceInfo(
        new ComponentName(PACKAGE, SERVICE), 0);
    if (!service.enabled || !service.applicationInfo.enabled) {
      rejection("HeyMelody control service disabled");
      return false;
    }
    for (String authority : new String[] {"RepositoryProvider",
        "WhitelistProvider"}) {
      var provider = pm.resolveContentProvider(
          PACKAGE + ".alive." + authority, 0);
      if (provider == null || !PACKAGE.equals(provider.packageName)
          || !provider.enabled || !provider.applicationInfo.enabled) {
        rejection("HeyMelody control provider unavailable: " + authority);
        return false;
      }
    }
    return true;
  }

  /**
   * A message is logged only when it differs from the previous one, so a failure that repeats on
   * every three-second poll is logged once.
   */
  private void rejection(String message) {
    if (!message.equals(lastError)) {
      lastError = message;
      log.accept(message, null);
    }
  }

  private boolean audioOutput(String address) {
    var audio = context.getSystemService(AudioManager.class);
    if (audio != null) {
      for (var device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int type = device.getType();
        if ((type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET)
            && address.equals(device.getAddress())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Order matters: preconditions, bind, device row, whitelist, then mode table. Any failure
   * removes this address's snapshot or releases everything, so onTransact never answers from data
   * that could not be refreshed.
   */
  private void refresh(String address) {
    try {
      if (!enabled() || !audioOutput(address) || !trusted()) {
        release();
        return;
      }
      bindForOutput(address);
      // onServiceConnected is posted to this same worker and cannot run until refresh returns, so
      // a bind made just now always takes this path once, and the reconcile that
      // onServiceConnected schedules fills the snapshot.
      if (!bound || remote == null) {
        snapshots.remove(address);
        return;
      }
      JSONObject device = query("RepositoryProvider", "3060", "value", address);
      // The row must belong to this address, compared case-insensitively, and report
      // connectionState 2.
      if (device == null
          || !address.equalsIgnoreCase(device.optString("macAddress"))
          || device.optInt("connectionState", -1) != 2) {
        snapshots.remove(address);
        return;
      }
      JSONObject whitelist = query(
          "WhitelistProvider", "find_whitelist", "content", address);
      JSONObject function = whitelist == null
          ? null : whitelist.optJSONObject("function");
      // Mode entries come from the whitelist's function object, and the support bitmask comes from
      // the device row.
      var modes = new HeyMelodyNoiseModes(entries(
          function == null ? null : function.optJSONArray("noiseReductionMode"),
          device.optJSONObject("supportNoiseReductionInfo"), 0));
      int mode = modes.mode(device.optInt("noiseReductionModeIndex", -1));
      // Mode 0 from the table is treated as no usable mode, as is the device dropping out while
      // the queries ran.
      if (mode == 0 || !enabled() || !audioOutput(address)) {
        snapshots.remove(address);
        return;
      }
      // Limits the map to eight addresses by clearing all entries before adding a ninth.
      if (snapshots.size() >= 8) {
        snapshots.clear();
      }
      snapshots.put(address, new Snapshot(mode, modes));
      // Resets the log de-duplication so that the next failure is logged again.
      lastError = null;
    } catch (PackageManager.NameNotFoundException error) {
      release();
      rejection("HeyMelody package or control service unavailable");
    } catch (Exception error) {
      release();
      // Failures are de-duplicated by exception class and message, like rejection, but logged with
      // the stack trace.
      var failure = error.getClass().getSimpleName() + ": " + error.getMessage();
      if (!failure.equals(lastError)) {
        lastError = failure;
        log.accept("HeyMelody broker request failed", error);
      }
    }
  }

  private JSONObject query(
      String authority,
      String path,
      String column,
      String address)
      throws Exception {
    var uri = new Uri.Builder()
        .scheme("content")
        .authority(PACKAGE + ".alive." + authority)
        .appendPath(path)
        .appendQueryParameter("macAddress", address)
        .build();
    try (var cursor = context.getContentResolver().query(
        uri, null, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      String payload = cursor.getString(cursor.getColumnIndexOrThrow(column));
      return payload == null || payload.length() > (1 << 18)
          ? null : new JSONObject(payload);
    }
  }

  /**
   * Recursion is limited to depth 4 and 32 entries per level; beyond that it throws, and refresh
   * releases. An entry with decideByEarDevice is supported only if bit protocolIndex of
   * support.value is set: index 3 with value 8 is supported, with value 4 it is not, and indexes
   * outside 0 to 31 are never supported.
   */
  private static List<HeyMelodyNoiseModes.Entry> entries(
      JSONArray values,
      JSONObject support,
      int depth) throws Exception {
    ArrayList<HeyMelodyNoiseModes.Entry> entries = new ArrayList<>();
    if (values == null) {
      return entries;
    }
    if (depth > 4 || values.length() > 32) {
      throw new IllegalArgumentException(
          "Noise mode configuration");
    }
    for (int i = 0; i < values.length(); i++) {
      JSONObject value = values.getJSONObject(i);
      int index = value.getInt("protocolIndex");
      boolean supported = !value.optBoolean("decideByEarDevice", false)
          || support != null && index >= 0 && index < Integer.SIZE
              && (support.optInt("value") & (1 << index)) != 0;
      entries.add(new HeyMelodyNoiseModes.Entry(
          index,
          value.getInt("modeType"),
          supported,
          entries(
              value.optJSONArray("childrenMode"), support, depth + 1)));
    }
    return entries;
  }

  /**
   * If the first bind fails while the output is still eligible, the app's uid is unfrozen through
   * CachedAppOptimizer.unfreezeTemporarily and the bind is tried once more.
   */
  private void bindForOutput(String address) throws Exception {
    bind();
    if (!bound && enabled() && audioOutput(address) && trusted()) {
      // Temporarily unfreeze the headset app and retry the bind.
      int uid = context.getPackageManager().getPackageUid(PACKAGE, 0);
      unfreezeUid.invoke(cachedAppOptimizer, uid);
      bind();
    }
  }

  private void bind() {
    if (bound) {
      return;
    }
    var intent = new Intent("com.heytap.headset.alive.action.SEND_COMMAND")
        .setComponent(new ComponentName(PACKAGE, SERVICE));
    // Set before bindService so that release still unbinds when the call returns false or throws,
    // since a failed bind still has to be unbound.
    bindingRegistered = true;
    try {
      bound = context.bindService(
          intent, Context.BIND_AUTO_CREATE, connectionExecutor, connection);
      if (!bound) {
        release();
        rejection("HeyMelody control service binding returned false");
      }
    } catch (RuntimeException error) {
      release();
      throw error;
    }
  }

  /**
   * Clears all connection state; errors from unbindService are ignored, so calling this repeatedly
   * or after a failed bind is harmless.
   */
  private void release() {
    snapshots.clear();
    remote = null;
    bound = false;
    if (bindingRegistered) {
      bindingRegistered = false;
      try {
        context.unbindService(connection);
      } catch (RuntimeException ignored) {}
    }
  }
}
