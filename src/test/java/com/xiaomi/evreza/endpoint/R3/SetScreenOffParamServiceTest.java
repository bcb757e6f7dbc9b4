package com.xiaomi.evreza.endpoint.R3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.DeviceConfig;

import com.xiaomi.evreza.carconnect.utils.CertFingerprint;
import com.xiaomi.evreza.carconnect.utils.PermissionChecker;
import com.xiaomi.evreza.ccc.api.IEvreZaSetScreenOffParam;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The Mi car app binds SetScreenOffParamService to tune the screen-off BLE scan; only its signed build may. */
@RunWith(RobolectricTestRunner.class)
public class SetScreenOffParamServiceTest {
    private static final String CAR_APP = "com.mi.car.mobile";
    private static final byte[] TEST_CERT = "test signing certificate of the car app".getBytes();

    private static IEvreZaSetScreenOffParam bindAsCarApp() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = CAR_APP;
        info.signatures = new Signature[]{new Signature(TEST_CERT)};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(10123, CAR_APP);
        ShadowBinder.setCallingUid(10123);
        ShadowBinder.setCallingPid(4242);
        return IEvreZaSetScreenOffParam.Stub.asInterface(
                Robolectric.buildService(SetScreenOffParamService.class).create().get().onBind(new Intent()));
    }

    private static String interval() {
        return DeviceConfig.getProperty("bluetooth", "screen_off_low_power_interval_millis");
    }

    @Test
    public void callerWithAnotherSignatureIsRefused() throws Exception {
        bindAsCarApp().setScreenOffParam("2000", "200");
        assertNull(interval());
    }

    @Test
    public void signedCarAppSetsTheScanIntervalOnceAndClearsIt() throws Exception {
        // the test build of the car app is signed with the test key: pin that key in place of the release one
        PermissionChecker.getInstance();
        CertFingerprint release = PermissionChecker.certMap.get(CAR_APP);
        CertFingerprint test = new CertFingerprint();
        test.sha256Digest = MessageDigest.getInstance("SHA-256").digest(TEST_CERT);
        PermissionChecker.certMap.put(CAR_APP, test);
        try {
            IEvreZaSetScreenOffParam binder = bindAsCarApp();
            binder.setScreenOffParam("2000", "200");
            binder.setScreenOffParam("3000", "300");
            assertEquals("2000", interval());
            assertEquals("200", DeviceConfig.getProperty("bluetooth", "screen_off_low_power_window_millis"));
            binder.clearScreenOffParam();
            assertNull(interval());
        } finally {
            PermissionChecker.certMap.put(CAR_APP, release);
        }
    }
}
