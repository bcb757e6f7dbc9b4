/*
 * Implements a binder interface that lets a permitted caller adjust Bluetooth scanning behaviour
 * while the screen is off. Each of its three methods first checks the caller with
 * PermissionChecker and returns silently on failure. It then clears the calling identity so that
 * the system calls run as this service, and restores the identity afterwards. Two methods read,
 * write or delete the screen-off low-power scan interval and window in the "bluetooth"
 * DeviceConfig namespace; the third changes an app-op mode for the caller.
 */
package app.ble;

import android.app.AppOpsManager;
import android.os.Binder;
import android.provider.DeviceConfig;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.evreza.endpoint.R3.SetScreenOffParamService;
import com.xiaomi.evreza.ccc.api.IEvreZaSetScreenOffParam;
import com.xiaomi.evreza.carconnect.utils.PermissionChecker;

public final class ScreenOffParamBinder extends IEvreZaSetScreenOffParam.Stub {
    public final SetScreenOffParamService service;

    public ScreenOffParamBinder(SetScreenOffParamService setScreenOffParamService) {
        this.service = setScreenOffParamService;
    }

    @Override
    public final void addToTemporaryAllowList() {
        Log.i("DKF-SetScreenOffParamService:", "addToTemporaryAllowList");
        if (!PermissionChecker.getInstance().checkCallerPermission(this.service.getPackageManager())) {
            Log.e("DKF-SetScreenOffParamService:", "fatal! invalid caller!");
            return;
        }
        // The uid is read before the identity is cleared, since afterwards getCallingUid would
        // return this process's own uid.
        int callingUid = Binder.getCallingUid();
        // With the identity cleared, setMode sets app-op 70 to mode 0 (AppOpsManager.MODE_ALLOWED)
        // for the caller's uid under a fixed package name.
        long clearCallingIdentity = Binder.clearCallingIdentity();
        ((AppOpsManager) this.service.getApplicationContext().getSystemService("appops")).setMode(70, callingUid, "com.mi.car.mobile", 0);
        Binder.restoreCallingIdentity(clearCallingIdentity);
        Log.i("DKF-SetScreenOffParamService:", "setMode done");
    }

    @Override
    public final void clearScreenOffParam() {
        Log.i("DKF-SetScreenOffParamService:", "clearScreenOffParam");
        if (!PermissionChecker.getInstance().checkCallerPermission(this.service.getPackageManager())) {
            Log.e("DKF-SetScreenOffParamService:", "fatal! invalid caller!");
            return;
        }
        // Values are touched only while the secure setting "screen_off_bluetooth_scan" reads 0,
        // which is also the result when it is unset.
        boolean modifiable = Settings.Secure.getInt(this.service.getApplicationContext().getContentResolver(), "screen_off_bluetooth_scan", 0) == 0;
        Log.i("DKF-SetScreenOffParamService:", "screen off param modifiable: " + modifiable);
        if (modifiable) {
            long clearCallingIdentity = Binder.clearCallingIdentity();
            // Both properties are deleted rather than reset, so a later setScreenOffParam sees
            // them as missing and writes them again.
            DeviceConfig.deleteProperty("bluetooth", "screen_off_low_power_interval_millis");
            DeviceConfig.deleteProperty("bluetooth", "screen_off_low_power_window_millis");
            Binder.restoreCallingIdentity(clearCallingIdentity);
            Log.i("DKF-SetScreenOffParamService:", "clearScreenOffParam done");
        }
    }

    @Override
    public final void setScreenOffParam(String lowPowerInterval, String lowPowerWindow) {
        String message;
        Log.i("DKF-SetScreenOffParamService:", "setScreenOffParam, lowPowerInterval: " + lowPowerInterval + ", lowPowerWindow: " + lowPowerWindow);
        if (!PermissionChecker.getInstance().checkCallerPermission(this.service.getPackageManager())) {
            Log.e("DKF-SetScreenOffParamService:", "fatal! invalid caller!");
            return;
        }
        // Null arguments fall back to 1000 for the interval and 100 for the window.
        if (lowPowerInterval == null) {
            lowPowerInterval = "1000";
        }
        if (lowPowerWindow == null) {
            lowPowerWindow = "100";
        }
        boolean modifiable = Settings.Secure.getInt(this.service.getApplicationContext().getContentResolver(), "screen_off_bluetooth_scan", 0) == 0;
        Log.i("DKF-SetScreenOffParamService:", "screen off param modifiable: " + modifiable);
        if (modifiable) {
            long clearCallingIdentity = Binder.clearCallingIdentity();
            String property = DeviceConfig.getProperty("bluetooth", "screen_off_low_power_interval_millis");
            String property2 = DeviceConfig.getProperty("bluetooth", "screen_off_low_power_window_millis");
            Log.i("DKF-SetScreenOffParamService:", "before set, preLowPowerInterval: " + property + ", preLowPowerWindow: " + property2);
            // Existing values win: both properties are written only when at least one is missing.
            // With an interval of 2000 already set and no window, both caller values replace them;
            // with both set, nothing changes.
            if (property == null || property2 == null) {
                // makeDefault is false, so plain values are stored rather than defaults.
                DeviceConfig.setProperty("bluetooth", "screen_off_low_power_interval_millis", lowPowerInterval, false);
                DeviceConfig.setProperty("bluetooth", "screen_off_low_power_window_millis", lowPowerWindow, false);
                Log.i("DKF-SetScreenOffParamService:", "set params done");
                message = "lowPowerInterval: " + lowPowerInterval + ", lowPowerWindow: " + lowPowerWindow;
            } else {
                message = "param is not null, skip setting param";
            }
            Log.i("DKF-SetScreenOffParamService:", message);
            Binder.restoreCallingIdentity(clearCallingIdentity);
        }
    }
}
