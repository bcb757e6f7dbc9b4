package com.xiaomi.evreza.endpoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import app.ble.ConnectionManager;
import app.ble.DkmParser;
import app.ble.NearbyScanManager;
import applet.DigitalKeyApplet;
import com.miui.tsmclient.TsmClientHost;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import flags.KeyFlagManager;
import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;
import java.util.Set;

/**
 * The host around EvreZaService in tests, as Android gives it to the app: a fresh process (no singleton left from an earlier
 * test), the stand-ins installed (the SE applet, the TSM app's service, the AndroidKeyStore provider), the service created, its
 * binder handed to a calling app through the IEvreZaFramework proxy, and the app's startService intents delivered.
 */
public final class CccHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final DigitalKeyApplet applet;
    public final TsmClientHost tsm;
    public final EvreZaService service;

    /** What the host holds before the app starts (the TSM's vehicle products, the applet's keys). */
    public interface Setup {
        void before(CccHost host) throws Exception;
    }

    /** What the test has the app do, on threads the app may start for it. */
    public interface Action {
        void run() throws Exception;
    }

    public CccHost(String oemId) throws Exception {
        this(oemId, host -> { });
    }

    public CccHost(String oemId, Setup setup) throws Exception {
        DkSingleton.instance = null;
        TsmProxy.instance = null;
        TsmProxy.service = null;
        EndpointManager.instance = null;
        DeviceKeyManager.instance = null;
        PairingController.instance = null;
        OwnerPairingFlow.instance = null;
        if (OwnerPairingFlow.dkaTimer != null) {
            OwnerPairingFlow.dkaTimer.cancel();
            OwnerPairingFlow.dkaTimer = null;
        }
        KeyFlagManager.instance = null;
        ConnectionManager.instance = null;
        ConnectionManager.vehicles.clear();
        DkmParser.instance = null;
        EvreZaService.pairingCallback = null;
        NearbyScanManager.instance = null;
        VehicleSupportUtils.sIsUwbDevice = null;
        VehicleSupportUtils.vehicleProducts.clear();
        VehicleSupportUtils.uwbBrandSupport.clear();
        EvreZaService.mKeyEventList.clear();
        EvreZaService.mRkeCallbackList.clear();
        EvreZaService.mRkeMenuListCallback.clear();
        AndroidKeyStoreProvider.install();
        applet = DigitalKeyApplet.install(oemId);
        tsm = TsmClientHost.install(app, applet);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        setup.before(this);
        EvreZaService[] created = new EvreZaService[1];
        joinThreadsStartedBy(() -> { // the service's start-up task (vehicle configuration)
            created[0] = Robolectric.buildService(EvreZaService.class).create().get();
            shadowOf(Looper.getMainLooper()).idle();
        }, 5000);
        service = created[0];
    }

    /** Runs the action, then waits (up to timeoutMs for each) for the threads it started ("Thread-" tasks of the app) to end. */
    public static void joinThreadsStartedBy(Action action, long timeoutMs) throws Exception {
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread started : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(started) && started.getName().startsWith("Thread-")) {
                started.join(timeoutMs);
            }
        }
    }

    /** The service as an app with this package and uid gets it when it calls in, its activity on top. */
    public IEvreZaFramework bind(String packageName, int uid) {
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        return new IEvreZaFramework.Stub.Proxy(service.onBind(new Intent(app, EvreZaService.class)));
    }

    /** Runs the intents that the app started for EvreZaService or the TSM app, as the system delivers them. */
    public void deliverStartedServices() throws RemoteException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && EvreZaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if ("com.miui.tsmclient".equals(intent.getPackage())) {
                tsm.transaction(intent, IEvreZaFramework.Stub.asInterface(service.onBind(new Intent(app, EvreZaService.class))));
            }
        }
    }
}
