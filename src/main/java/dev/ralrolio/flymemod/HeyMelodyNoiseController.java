/*
 * Client side of the bridge: it looks up the activity service binder through the hidden
 * ServiceManager and sends the private transaction with an address and a mode, returning the int
 * the hook replies with. After a failed transaction or any exception, every request returns 0 for
 * 30 seconds.
 */
package dev.ralrolio.flymemod;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.util.function.BiConsumer;

final class HeyMelodyNoiseController {
  private final BiConsumer<String, Throwable> log;
  private IBinder activity;
  private long retryAt;

  HeyMelodyNoiseController(BiConsumer<String, Throwable> log) {
    this.log = log;
  }

  int read(Context context, String address) {
    return request(address, 0);
  }

  /**
   * True only when the hook posted a control job (reply 1); modes other than 2 and 3 are never
   * sent.
   */
  boolean set(String address, int mode) {
    return (mode == 2
            || mode == 3)
        && request(address, mode) == 1;
  }

  private int request(String address, int mode) {
    if (!BluetoothAdapter.checkBluetoothAddress(address)
        || SystemClock.elapsedRealtime() < retryAt) {
      return 0;
    }
    var data = Parcel.obtain();
    var reply = Parcel.obtain();
    try {
      // The cached binder is reused until it dies or a failure clears it.
      if (activity == null || !activity.isBinderAlive()) {
        var manager = Class.forName("android.os.ServiceManager");
        activity = (IBinder) manager
            .getMethod("getService", String.class)
            .invoke(null, "activity");
      }
      if (activity == null) {
        return 0;
      }
      data.writeInterfaceToken(HeyMelodyNoiseBridge.DESCRIPTOR);
      data.writeString(address);
      data.writeInt(mode);
      if (!activity.transact(
          HeyMelodyNoiseBridge.TRANSACTION, data, reply, 0)) {
        retryAt = SystemClock.elapsedRealtime() + 30_000;
        return 0;
      }
      // Pairs with the hook's writeNoException; any exception thrown here is caught below,
      // clearing the binder and starting the 30-second back-off.
      reply.readException();
      return reply.readInt();
    } catch (Exception error) {
      activity = null;
      retryAt = SystemClock.elapsedRealtime() + 30_000;
      log.accept("HeyMelody system bridge unavailable", error);
      return 0;
    } finally {
      data.recycle();
      reply.recycle();
    }
  }
}
