/*
 * Bound service that gives every client the single ScreenOffParamBinder built in onCreate with
 * this service as its argument; it does no work of its own.
 */
package com.xiaomi.evreza.endpoint.R3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.ble.ScreenOffParamBinder;

public class SetScreenOffParamService extends Service {

    private static final String TAG = "DKF-" + SetScreenOffParamService.class.getSimpleName() + ":";

    public ScreenOffParamBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "SetScreenOffParamService bind");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "SetScreenOffParamService onCreate");
        super.onCreate();
        binder = new ScreenOffParamBinder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
