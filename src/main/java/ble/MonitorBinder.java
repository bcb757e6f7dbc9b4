package ble;

import android.os.Binder;

/** BleMonitorService's binder: NearbyScanManager binds it to keep the service alive; it carries no calls. */
public final class MonitorBinder extends Binder {
}
