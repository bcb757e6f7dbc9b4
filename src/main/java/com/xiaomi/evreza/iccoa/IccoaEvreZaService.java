/*
 * Runs the car-key background service. onCreate sets up file logging, records the device's NFC and
 * UWB capabilities in ApduConfig, opens the key stores, builds the key, vehicle, BLE and APDU
 * managers in dependency order, and then sends the first message to its handler. Callers reach the
 * service by binding with the service action, or by sending start intents such as the pull-alive
 * one built by notifyVehicleFound; that work is posted onto serviceHandler. onDestroy releases
 * each manager and sets each of those fields to null. The static helpers postCommand and
 * postCallback queue tasks on a shared handler taken from IccoaHandlerThread.
 */
package com.xiaomi.evreza.iccoa;

import util.ByteUtils;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import app.secure.storage.FileAgeFilter;
import app.secure.storage.TeeSecureHardwareClient;
import app.task.CallbackRunnable;
import app.task.DispatchRunnable;

import app.evreza.ipc.ApduConfig;
import app.evreza.ipc.BleEventTask;
import app.evreza.ipc.BleLocalService;
import app.evreza.ipc.BleLocalService2;
import app.evreza.ipc.EvreZaManager;
import app.evreza.ipc.IccoaCallback;
import app.evreza.ipc.IccoaDigitalKeyServiceBinder;
import app.evreza.ipc.IccoaHandlerThread;
import app.evreza.ipc.PairingReceiver;
import app.evreza.ipc.ServiceBleCallback;
import app.evreza.ipc.ServiceMessageHandler;
import app.evreza.ipc.TsmClient;
import app.evreza.ipc.TsmServiceConnection;
import app.evreza.ipc.VehicleManager;

import app.ble.BluetoothEventReceiver;

import evreza.task.EvreZaTaskFactory;

import nearby.ble.BleMiNearbyApi;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Objects;

import store.MailboxInfoStore;

import se.ApduChannel;
import channel.BleApduChannel;

import report.EventReporter;

import store.DigitalKeyStore;

import xlog.LogConfig;

import filelog.FileLogAppender;
import filelog.FileLogConfig;

import logging.LogAppender;
import logging.LogDispatcher;

import xlog2.Logger;

import format.FieldKind;

import interceptor.UwbTestNotificationHandler;

/**
 * <p>ICCOA2 数字车钥匙应用后台服务</p>
 */
public class IccoaEvreZaService extends Service {

    private static final String TAG = "ICCOA2_DKService";

    private static final String DIGITAL_KEY_CONFIG_TAG = "ICCOA2_EvreZaConfig";

    public Context context;

    /**
     * 服务绑定对象
     */
    public IccoaDigitalKeyServiceBinder iccoaEvreZaBinder;

    /**
     * 通知管理器
     */
    public NotificationManager mNotificationManager;

    /**
     * The shared handler thread is created at most once per process, under the class lock, so
     * every instance's ServiceMessageHandler uses that same looper. The storage and manager fields
     * stay null until onCreate builds them.
     */
    public IccoaEvreZaService() {
        // 首次使用时创建并启动共享的后台线程
        synchronized (IccoaHandlerThread.class) {
            if (IccoaHandlerThread.sHandlerThread == null) {
                (IccoaHandlerThread.sHandlerThread = new IccoaHandlerThread()).start();
                Looper looper = IccoaHandlerThread.sHandlerThread.getLooper();
                IccoaHandlerThread.sHandler = new Handler(looper);
            }
        }
        this.serviceHandler = new ServiceMessageHandler(this, IccoaHandlerThread.sHandlerThread.getLooper(), 2);
        this.storage = null;
        this.keyManager = null;
        this.transactionManager = null;
        this.apduHelper = null;
    }

    /**
     * 推送发现的车辆消息
     *
     * @param context context
     * @param id   设备id
     * @param scanResult 扫描结果
     */
    public static void notifyVehicleFound(Context context, String id, ScanResult scanResult) {
        Intent intent = new Intent(context, IccoaEvreZaService.class);
        intent.setAction("com.xiaomi.evreza.iccoa.action.PULL_ALIVE");
        intent.putExtra("setCarId", id);
        intent.putExtra("ScanResult", scanResult);
        Log.i(TAG, "notifyVehicleFind");
        context.startService(intent);
    }

    /**
     * 写入数据
     *
     * @param descriptor 文件描述符
     * @param printWriter 输出
     * @param args 参数
     */
    @Override
    public final void dump(FileDescriptor descriptor, PrintWriter printWriter, String[] args) {
        if (args == null) {
            super.dump(descriptor, printWriter, args);
        } else if (args.length == 0) {
            super.dump(descriptor, printWriter, args);
        } else {
            super.dump(descriptor, printWriter, args);
        }

    }

    /**
     * 绑定事件
     *
     * @param intent 意图
     * @return 返回绑定对象
     */
    @Override
    public final IBinder onBind(Intent intent) {
        String action;
        ByteUtils.logInfo(TAG, "OnBind");
        action = intent.getAction();
        // Only binds that carry this action receive the binder; any other action returns null,
        // which the system treats as a refused binding. The service is also started here so that
        // it keeps running after its clients unbind, because a started service lives until it is
        // stopped. The BIND_ALIVE action matches no branch in onStartCommand and is only logged
        // there.
        if ("com.xiaomi.evreza.iccoa.action.service".equals(action)) {
            ByteUtils.logInfo(TAG, "keepAliveForBind");
            Intent bindIntent = new Intent(this.context, IccoaEvreZaService.class);
            bindIntent.setAction("com.xiaomi.evreza.iccoa.action.BIND_ALIVE");
            this.context.startService(bindIntent);
            ByteUtils.logInfo(TAG, "keepAliveForBind end");
            ByteUtils.logInfo(TAG, "OnBind - end, tried keepAliveForBind");
            return this.iccoaEvreZaBinder;
        }
        ByteUtils.logInfo(TAG, "OnBind - end");
        return null;
    }

    /**
     * 回调创建事件
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        this.context = this.getApplicationContext();
        File logDir = this.context.getExternalFilesDir("iccoa2logs");
        String pid;
        // When no external files directory is available, the whole file logging setup is skipped
        // and the service continues with whatever logging state ByteUtils already has.
        if (logDir == null) {
            Log.e("AppLogger", "init fail, can not get log path");
        } else {
            LogConfig configBuilder = new LogConfig();
            configBuilder.level = Integer.MIN_VALUE;
            LogConfig config = configBuilder.build();
            FileLogConfig fileLogConfig = new FileLogConfig(logDir.getPath());
            fileLogConfig.stringifier = new LogDispatcher(2);
            fileLogConfig.printer = new TeeSecureHardwareClient();
            fileLogConfig.cleaner = new FileAgeFilter(86400000L);
            fileLogConfig.flattener = new FieldKind();
            if (fileLogConfig.interceptor == null) {
                fileLogConfig.interceptor = new UwbTestNotificationHandler();
            }
            LogAppender fileAppender = new FileLogAppender(fileLogConfig);
            LogAppender[] appenders = new LogAppender[]{fileAppender};
            // A repeated initialization only logs a warning; the config, printer and flags below
            // are still overwritten with the new values.
            if (ByteUtils.initialized) {
                Logger.instance.logWarning("XLog is already initialized, do not initialize again");
            }
            ByteUtils.initialized = true;
            ByteUtils.logConfig = config;
            ByteUtils.printer = new LogDispatcher(appenders, 0);
            ByteUtils.loggerEnabled = true;
        }
        ByteUtils.logInfo(TAG, "onCreate, version=" + ByteUtils.getVersion(this.context) + " pid=" + android.os.Process.myPid());
        ApduConfig apduConfig = ApduConfig.getInstance();
        // pid() must run before the ready check further down, because it is the code that sets
        // ready and the UWB fields. Its return value is only a summary string used for the debug
        // log.
        pid = pid(apduConfig, this.context);
        ByteUtils.logDebug(DIGITAL_KEY_CONFIG_TAG, pid);
        EventReporter eventReporter = EventReporter.getInstance();
        Context reporterContext = this.context;
        // The reporter is created once, under its lock; a later onCreate keeps the first instance
        // and the context it stored.
        synchronized (eventReporter.lock) {
            if (eventReporter.oneTrack == null) {
                eventReporter.oneTrack = OneTrack.createInstance(this,
                        new Configuration.Builder().setAppId("YOUR_ONETRACK_APP_ID").setChannel("com.xiaomi.evreza")
                        .setMode(OneTrack.Mode.SDK).setUseCustomPrivacyPolicy(false).build());
                eventReporter.context = reporterContext;
            }
        }
        this.iccoaEvreZaBinder = new IccoaDigitalKeyServiceBinder(this);
        Context context = this.context;
        // Each store gets its own preferences file name and key prefix. They are assigned to the
        // object returned by DigitalKeyStore.getInstance() before any manager below is built.
        DigitalKeyStore evreZaStore = DigitalKeyStore.getInstance();
        evreZaStore.dataPrefs = new MailboxInfoStore(context, "EvreZaDataPrefs", "DK_");
        evreZaStore.bleDeviceInfoPrefs = new MailboxInfoStore(context, "BleDeviceInfoPrefs", "BLE_");
        evreZaStore.miBleInfoPrefs = new MailboxInfoStore(context, "MiBleInfoPrefs", "MI_CAR_BLE_");
        evreZaStore.pullAliveIdPrefs = new MailboxInfoStore(context, "IccoaPullAliveIdPrefs", "ICCOA_PULL_ALIVE_ID_");
        evreZaStore.mailboxPrefs = new MailboxInfoStore(context, "IccoaMailbox", "ICCOA_MAILBOX_");
        Objects.requireNonNull(context);
        ApduConfig currentConfig = ApduConfig.getInstance();
        ApduChannel channel;
        // ready is true only when the device reports both NFC and an NFC embedded secure element,
        // as set in pid(). In that case APDUs go through BleApduChannel; otherwise they go through
        // TeeSecureHardwareClient.
        if (currentConfig.ready) {
            channel = new BleApduChannel(context);
        } else {
            channel = new TeeSecureHardwareClient();
        }
        this.storage = channel;
        // The construction order is required. The BLE service needs keyManager's connection
        // listener. The vehicle manager and BleLocalService2 need the trackers and callbacks from
        // bleManager. The task factory then receives the BleLocalService2 and its lock. Reordering
        // these steps would hand null fields to the constructors.
        this.keyManager = new EvreZaManager(this.context, this.serviceHandler, channel);
        this.bleManager = new BleLocalService(this.context, this.storage, new ServiceBleCallback(this), this.keyManager.serviceConnectionListener);
        this.transactionManager = new VehicleManager(this.context, this.storage, this.bleManager.scanTracker, this.bleManager.connectCallback);
        this.apduHelper = new BleLocalService2(this.context, this.storage, this.bleManager.gattTracker);
        EvreZaTaskFactory taskFactory = this.keyManager.taskFactory;
        taskFactory.bleService = this.apduHelper;
        taskFactory.lock = this.apduHelper.lock;
        // Message 1 is sent last, so the handler on the shared looper processes it only after
        // every field above has been assigned.
        this.serviceHandler.obtainMessage(1).sendToTarget();

    }

    /**
     * 回调销毁事件
     */
    @Override
    public final void onDestroy() {
        // This method requires that onCreate completed, since every manager is dereferenced
        // without a null check. Each field is set to null right after its part is released.
        String TAG = "ICCOA2_DKService";
        ByteUtils.logInfo(TAG, "onDestroy");
        EvreZaManager keyManager = this.keyManager;
        ByteUtils.logDebug("ICCOA2_EvreZaManager", "destroy ");
        TsmClient tsmClient = keyManager.tsmProxy;
        // The TSM service is unbound only when a session exists and a connection object is held,
        // so a proxy that never connected is left untouched.
        if (tsmClient.session != null) {
            TsmServiceConnection connection = tsmClient.callback;
            if (connection != null) {
                tsmClient.context.unbindService(connection);
            }
        }

        this.keyManager = null;
        VehicleManager transactionManager = this.transactionManager;
        // Pending handler messages are cleared and the notify executor is shut down before the
        // vehicle manager field is dropped.
        transactionManager.messageHandler.removeCallbacksAndMessages(null);
        transactionManager.notifyExecution.shutdown();

        this.transactionManager = null;
        BleLocalService2 io = this.apduHelper;
        io.handler.removeCallbacksAndMessages(null);
        ByteUtils.logDebug("ICCOA2_IccoaApduHelper", "destroy ");

        this.apduHelper = null;
        ApduChannel storage = this.storage;
        storage.release();

        this.storage = null;
        BleLocalService bleManager = this.bleManager;
        bleManager.stopOpScanning();
        bleManager.disconnectAll(1);
        // The nearby helper's queued messages are removed before the BLE manager is dropped, so
        // scheduled pull-alive work does not run against a released manager.
        BleMiNearbyApi nearbyApi = bleManager.pullAliveProvider;
        ByteUtils.logDebug("ICCOA2_BleMiNearbyApi", "cleanUp");
        nearbyApi.handler.removeCallbacksAndMessages(null);
        PairingReceiver pairingReceiver = bleManager.pairingReceiver;
        Context bleContext = bleManager.context;
        // Each receiver is unregistered only if it is still held and is then set to null, so a
        // second pass does not unregister it again. Message 1000 is removed together with the
        // pairing receiver.
        if (pairingReceiver != null) {
            bleContext.unregisterReceiver(pairingReceiver);
            bleManager.pairingReceiver = null;
            bleManager.handler.removeMessages(1000);
        }
        BluetoothEventReceiver bluetoothReceiver = bleManager.stateReceiver;
        if (bluetoothReceiver != null) {
            bleContext.unregisterReceiver(bluetoothReceiver);
            bleManager.stateReceiver = null;
        }
        this.bleManager = null;
        super.onDestroy();
    }

    /**
     * 回调重建事件
     *
     * @param intent 意图
     */
    @Override
    public final void onRebind(Intent intent) {
        ByteUtils.logInfo(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * 回调启动命令事件
     * <p>后台服务，采用START_NOT_STICKY返回值2</p>
     *
     * @param intent 意图
     * @param flags 参数
     * @param startId 实例id
     * @return 返回值：状态码
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so if the process is killed the system does not
        // recreate the service unless new start intents are pending. A null intent is only logged,
        // and an intent with no action returns early.
        String action;
        String TAG = "ICCOA2_DKService";
        if (intent == null) {
            ByteUtils.logInfo(TAG, "onStartCommand intent: " + intent);
        } else {
            action = intent.getAction();
            ByteUtils.logInfo(TAG, "onStartCommand action=" + action);
            if (action == null) {
                return START_NOT_STICKY;
            }

            ServiceMessageHandler handler;
            String carId;
            // A pull-alive start without a ScanResult extra is ignored. The car id is passed on
            // even when it is null. The work is posted to serviceHandler instead of running on the
            // thread that delivers onStartCommand.
            if (action.equals("com.xiaomi.evreza.iccoa.action.PULL_ALIVE")) {
                ScanResult scanResult = (ScanResult) intent.getParcelableExtra("ScanResult");
                carId = intent.getStringExtra("setCarId");
                if (scanResult != null) {
                    ByteUtils.logInfo(TAG, "ACTION_PULL_ALIVE scanResult: " + scanResult);
                    handler = this.serviceHandler;
                    Runnable dispatchRunnable5 = new app.ble.DispatchRunnable(this, carId, scanResult, 6);
                    handler.post(dispatchRunnable5);
                }
            } else if (action.equals("com.xiaomi.evreza.iccoa.action.PULL_ALIVE_REFRESH")) {
                ByteUtils.logInfo(TAG, "ACTION_PULL_ALIVE_REFRESH");
                handler = this.serviceHandler;
                DispatchRunnable dispatchRunnable6 = new DispatchRunnable(this, 3);
                handler.post(dispatchRunnable6);
            }

            ByteUtils.logInfo(TAG, "onStartCommand end");
        }
        return START_NOT_STICKY;
    }

    /**
     * 解绑事件
     *
     * @param intent 意图
     * @return 解绑状态
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        ByteUtils.logInfo(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * 处理器
     */
    public final ServiceMessageHandler serviceHandler;

    /**
     * 存储对象
     */
    public ApduChannel storage;
    /**
     * 数字钥匙管理器
     */
    public EvreZaManager keyManager;
    /**
     * 服务管理器
     */
    public VehicleManager transactionManager;
    /**
     * 蓝牙服务管理器
     */
    public BleLocalService bleManager;
    /**
     * APDU指令处理器
     */
    public BleLocalService2 apduHelper;

    /**
     * Worked example: on SDK 34 or newer, with the UWB feature present and a device name other
     * than odin, active becomes true. A device for which isNxpUwbDevice() is true sets counter to
     * 1. One that matches isQcomUwbDevice() keeps the default of 2. Any other device also keeps 2
     * but logs a warning. Below SDK 34, active and counter keep their previous values. On every
     * SDK level, ready is recomputed from the NFC features.
     */
    private static String pid(ApduConfig apduConfig, Context context) {
        int uwbType = 2;
        boolean hasFeatureUwb = false;
        PackageManager packageManager = context.getPackageManager();
        apduConfig.ready = packageManager.hasSystemFeature("android.hardware.nfc")
                && packageManager.hasSystemFeature("android.hardware.nfc.ese");
        if (Build.VERSION.SDK_INT >= 34) {
            String device = Build.DEVICE;
            if (packageManager.hasSystemFeature("android.hardware.uwb") && !"odin".equals(device)) {
                hasFeatureUwb = true;
            } else {
                hasFeatureUwb = false;
            }
            apduConfig.active = hasFeatureUwb;
            String TAG = "ICCOA2_";
            if (apduConfig.active) {
                DeviceFeatureUtils.initDeviceFeature();
                if (DeviceFeatureUtils.isNxpUwbDevice()) {
                    uwbType = 1;
                } else if (!DeviceFeatureUtils.isQcomUwbDevice()) {
                    ByteUtils.logWarning(TAG, "support uwb but unknown device : " + device);
                }
                apduConfig.counter = uwbType;
            }
        }
        // Both global settings read as 0 when they are absent. They are stored in static
        // ApduConfig fields, so they apply to the whole process.
        ApduConfig.enabledFlag = Settings.Global.getInt(context.getContentResolver(), "evreza_iccoa_uwb_enable_range_notify", 0);
        ApduConfig.testFlag = Settings.Global.getInt(context.getContentResolver(), "evreza_iccoa_uwb_disable_restart_when_config", 0);
        return "initialize mUwbType=" + apduConfig.counter + " sUwbRangeDataNtfConfig=" + ApduConfig.enabledFlag + " sUwbResConfig=" + ApduConfig.testFlag;
    }

    /**
     * This field is built when the class loads, from the shared IccoaHandlerThread handler. Tasks
     * queued through postCommand and postCallback run on that handler's looper in the order they
     * were posted.
     */
    public static final Handler mainHandler = IccoaHandlerThread.getHandler();

    /**
     * 发送命令
     *
     * @param event    事件类型
     * @param callback 反馈接口
     * @param data     数据
     */
    public static void postCommand(int event, IccoaCallback callback, String data) {
        // The event, callback and data are only wrapped here; the BleEventTask handles them later
        // on the shared handler, and the caller is not blocked.
        BleEventTask bleEventTask = new BleEventTask(event, callback, data);
        mainHandler.post(bleEventTask);
    }

    public static void postCallback(IccoaCallback callback, Object data) {
        // The callback and result are delivered asynchronously through the same shared handler,
        // after any tasks already queued on it.
        CallbackRunnable callbackRunnable = new CallbackRunnable(data, callback, 12);
        mainHandler.post(callbackRunnable);
    }

}
