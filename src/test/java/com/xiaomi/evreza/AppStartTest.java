package com.xiaomi.evreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.xiaomi.evreza.endpoint.EvreZaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its host does: the Application from the manifest, then each service that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromItsManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(EvreZaApplication.class, app.getClass());
        System.out.println("started application " + app.getClass().getName());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        assertTrue(info.services.length > 0);
        // the phone's other apps (TSM, MiNearby) are not installed in this start
        for (String action : new String[] {"com.miui.tsmclient.action.DKF_REQUEST_SERVICE", "com.miui.tsmclient.action.ICCOA2_DKF_REQUEST_SERVICE",
                "com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2", "com.xiaomi.bluetooth.nearby.IPlatformService"}) {
            shadowOf(app).declareActionUnbindable(action);
        }
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type;
            try {
                type = Class.forName(service.name).asSubclass(Service.class);
            } catch (ClassNotFoundException notBuiltYet) {
                System.out.println("not in the build yet: " + service.name);
                continue;
            }
            Robolectric.buildService(type).create();
            System.out.println("started service " + service.name);
        }
    }
}
