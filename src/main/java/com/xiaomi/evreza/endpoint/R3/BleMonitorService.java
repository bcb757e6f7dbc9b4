/*
 * Takes scan results from start intents and forwards each vehicle found to the key service that
 * matches the prefix of its car id. Bound clients get the one MonitorBinder created in onCreate.
 */
package com.xiaomi.evreza.endpoint.R3;

import android.app.Service;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import ble.MonitorBinder;

public class BleMonitorService extends Service {
    private static final String TAG = "DKF-" + BleMonitorService.class.getSimpleName() + ":";

    public MonitorBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "BleMonitorService bind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new MonitorBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Both extras are used without null checks, so the sender must supply ScanResult and
        // setCarId.
        ScanResult result = intent.getParcelableExtra("ScanResult");
        String carId = intent.getStringExtra("setCarId");
        // "FCD1" ids go whole to the iccoa service. For "CCC" ids the three-character prefix is
        // stripped, so "CCCAB12" reaches EvreZaService as "AB12". Ids with neither prefix are
        // ignored.
        if(carId.startsWith("FCD1")){
            Log.d(TAG, "onStartCommand iccoa vehicle found, setCarId=" + carId
                    + ", address=" + result.getDevice().getAddress());
            IccoaEvreZaService.notifyVehicleFound(getApplicationContext(), carId, result);
        }else if(carId.startsWith("CCC")){
            Log.e(TAG, "vehicle find");
            Log.d(TAG, "onReceive Mi Scan bt addr: " + result.getDevice().getAddress());
            Log.d(TAG, "onReceive Mi Scan vehicle id: " + carId);
            EvreZaService.notifyVehicleFind(getApplicationContext(), carId.substring(3), result);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "BleMonitorService unbind");
        return super.onUnbind(intent);
    }
}
