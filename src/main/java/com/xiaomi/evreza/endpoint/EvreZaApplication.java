/*
 * Application subclass that runs the framework's start-up and then logs one info line when the
 * process is created.
 */
package com.xiaomi.evreza.endpoint;

import android.app.Application;
import android.util.Log;

public class EvreZaApplication extends Application {
    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        Log.i("DKF-Application", "EvreZaApplication");
    }
}
