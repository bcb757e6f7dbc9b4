// Stand-in for the Bluetooth stack's answer to BluetoothGatt.readRemoteRssi, as Android gives it: the call only hands the
// read to the stack and returns; the stack answers later, on a binder thread, with onReadRemoteRssi on the app's
// BluetoothGattCallback (Robolectric's ShadowBluetoothGatt calls back before readRemoteRssi returns). The RSSI is the
// link's as the shadow holds it (ShadowBluetoothGatt.setRssi). Register it in a test's @Config(shadows = ...).
package com.android.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothGatt.class)
public class ShadowGattRssi extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        BluetoothGattCallback callback = getGattCallback();
        if (callback == null) {
            return false;
        }
        int rssi = ReflectionHelpers.getField(this, "rssi");
        new Thread(() -> callback.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS), "binder:rssi").start();
        return true;
    }
}
