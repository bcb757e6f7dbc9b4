/*
 * Promotes itself to a foreground service and, when started with the scan action, asks a
 * DkmDispatcher to scan for the car of a given key id. onCreate checks for a Bluetooth adapter,
 * creates the notification channel and calls startForeground. onStartCommand logs the services
 * declared by one package, then acts on the intent action. Binding is not supported.
 */
package com.xiaomi.evreza.endpoint.R3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.evreza.R;

import app.ble.PeScanCallback;
import app.ble.DkmDispatcher;

public class BleAospScanService extends Service {
    private static final String TAG = "DKF-" + BleAospScanService.class.getSimpleName() + ":";

    public BleAospScanService() {
        new PeScanCallback(this, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "BleAospScanService created");

        Context ctx = getApplicationContext();
        BluetoothManager btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        // With no adapter the method returns before startForeground, so the service then runs
        // without a foreground notification.
        if (btAdapter == null) {
            return;
        }
        btAdapter.getBluetoothLeScanner();

        Log.e(TAG, "BleAospScanService init ble done, not show notification to user");

        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context, "DKF_CHANNEL")
                .setSmallIcon(R.drawable.ic_icon_car)
                .setTicker("DKF")
                .setContentTitle("车钥匙蓝牙连接")
                .setContentText("您的车钥匙正在与车辆进行蓝牙连接，以支持车钥匙功能的正常使用")
                .build();

        // The channel with the id the builder used must exist before startForeground posts the
        // notification.
        NotificationChannel channel =
                new NotificationChannel("DKF_CHANNEL", "DKF_CHANNEL", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        // From Android 14 a foreground service type must be passed, and it has to match one
        // declared for the service; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        // A sticky restart with no pending start delivers a null intent; returning
        // START_NOT_STICKY here stops such a restart from being scheduled again.
        if (intent == null) {
            Log.i(TAG, "intent is null, return START_NOT_STICKY");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.i(TAG, "BleAospScanService ACTION:" + action);

        Context ctx = getApplicationContext();
        PackageManager packageManager = ctx.getPackageManager();

        String packageName = "com.xiaomi.digitalkey";
        int flag = PackageManager.GET_SERVICES;
        PackageInfo packageInfo = null;
        // Only logs each declared service and its foreground type; a missing package is caught and
        // printed, and processing goes on to the action check.
        try {
            packageInfo = packageManager.getPackageInfo(packageName, flag);
            ServiceInfo[] serviceArry = packageInfo.services;
            Log.e(TAG, " " + serviceArry);
            for(ServiceInfo info : serviceArry) {
                Log.e(TAG, "type is: " + info.getForegroundServiceType());
                Log.e(TAG, "name is: " + info.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Any other action does nothing beyond the logging above; keyId is null if the sender left
        // the extra out.
        if ("DKF_ACTION_AOSP_OP_SCAN".equals(action)) {
            Log.i(TAG, "start OP scan");
            String keyId = intent.getStringExtra("keyId");

            DkmDispatcher dispatcher = new DkmDispatcher(ctx);
            dispatcher.startSpecificCarScan(keyId);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }
}
