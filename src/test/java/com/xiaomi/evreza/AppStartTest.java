package com.xiaomi.evreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.endpoint.CccHost;
import com.xiaomi.evreza.endpoint.EvreZaApplication;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
            Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class)).create();
            System.out.println("started service " + service.name);
        }
    }

    /** A car app binds the CCC key service and lists its keys: those of the stand-in applet that the TSM tracks for its brand. */
    @Test
    public void carAppListsTheKeysOfTheAppletThroughTheService() throws Exception {
        CccHost host = new CccHost("BMW1", ready -> {
            ready.tsm.addProduct("0002", "BMW1", "BMW1", "com.bmw.carapp", false);
            ready.tsm.track(ready.applet.createEndpoint(Hex.decode("0102030405060708"), "DIGK.OWNR.AB12=My car", new Date(),
                    new Date(System.currentTimeMillis() + 86_400_000L), 64), "0002", "OWNER", "My car");
        });
        List<String> listed = new ArrayList<>();
        host.bind("com.bmw.carapp", 10100).listEvreZaIds(new IEvreZaCallback.Stub() {
            public void onResult(Bundle bundle) { listed.addAll(bundle.getStringArrayList("extra_liststr")); }
            public void onError(int errorCode) { listed.add("error " + errorCode); }
        });
        System.out.println("com.bmw.carapp lists the keys " + listed + " of the applet's " + host.applet.endpoints.keySet());
        assertEquals(new ArrayList<>(host.tsm.keys.keySet()), listed);
    }
}
