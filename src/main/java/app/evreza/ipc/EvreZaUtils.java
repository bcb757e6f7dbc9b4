/*
 * Thin static helpers that look up an LE device by address and read typed parcelables from a
 * Bundle.
 */
package app.evreza.ipc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.xiaomi.evreza.iccoa.EvreZaData;

import java.util.ArrayList;

/**
 * Static helpers for Bluetooth device lookup and Bundle unwrapping.
 */
public abstract class EvreZaUtils {
    public static BluetoothDevice getLeDevice(BluetoothAdapter adapter, String address) {
        // Address type 1 is BluetoothDevice's random address type, so the address is treated as
        // random rather than public.
        BluetoothDevice bluetoothDevice = adapter.getRemoteLeDevice(address, 1);
        return bluetoothDevice;
    }

    public static Object getEvreZaData(Bundle bundle) {
        // The typed overload returns null when the key is missing or holds another class. It and
        // the list variant below need API level 33 or later.
        return bundle.getParcelable("dkdata", EvreZaData.class);
    }

    public static ArrayList getEvreZaDataList(Bundle bundle) {
        return bundle.getParcelableArrayList("data", EvreZaData.class);
    }
}
