/*
 * Decides, and caches for the rest of the process, whether the device counts as an nxp UWB device,
 * a qcom UWB device and a step-detector UWB device. The nxp and qcom checks return their cached
 * Boolean when it is set. Otherwise they query miui.os.HyperOSCustFeatureResolve by reflection,
 * but only when the ro.mi.os.custfeatureresolve property is true and the SDK level is 35 or more.
 * In every other case, or on failure, they match Build.DEVICE against a fixed name list. The
 * step-detector flag is the OR of the two checks. initDeviceFeature runs both checks and, when
 * neither is true, resets all three caches from the name lists alone.
 */
package com.xiaomi.evreza.carconnect.utils;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import util.ByteUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DeviceFeatureUtils {
    /**
     * Matched against Build.DEVICE with List.contains, so the match is exact and case-sensitive:
     * "dijun" counts, "Dijun" does not.
     */
    public static final List nxpDeviceList = Arrays.asList("dijun");
    public static final List qcomDeviceList = Arrays.asList("nezha", "popsicle", "pandora");
    /**
     * Three-state caches: null means not yet resolved. Once a check stores true or false, later
     * calls return it instead of re-reading the property, and only initDeviceFeature overwrites it
     * afterwards.
     */
    public static Boolean nxpUwbSupported = null;
    public static Boolean qcomUwbSupported = null;
    public static Boolean stepDetectorUwbSupported = null;

    public static void initDeviceFeature() {
        Log.i("DKF-DeviceFeatureUtils", "initDeviceFeature");
        // The && short-circuits, so when the nxp check is true the qcom check is skipped and its
        // cache can stay null. The block runs only when both checks return false, and then it
        // replaces any resolver result with the name-list result. For example, on a "nezha" device
        // where the resolver answered false for both, qcomUwbSupported becomes true and so does
        // stepDetectorUwbSupported.
        if (!isNxpUwbDevice() && !isQcomUwbDevice()) {
            Log.d("DKF-DeviceFeatureUtils", "device support uwb, but the result of cust is neither NXP nor QCOM, use Build.DEVICE!!");
            ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
            String deviceName = Build.DEVICE;
            nxpUwbSupported = nxpDeviceList.contains(deviceName);
            qcomUwbSupported = qcomDeviceList.contains(deviceName);
            stepDetectorUwbSupported = nxpUwbSupported || qcomUwbSupported;
        }
    }

    /**
     * Returns the cached answer when present; otherwise it resolves, stores and returns it. Each
     * path that returns a computed value writes nxpUwbSupported first.
     */
    public static boolean isNxpUwbDevice() {
        Boolean booleanValue;
        if (nxpUwbSupported != null) {
            StringBuilder buildsb = new StringBuilder("isSupportNxpUWBDevice is cached, return: ");
            buildsb.append(nxpUwbSupported);
            Log.i("DKF-DeviceFeatureUtils", buildsb.toString());
            return nxpUwbSupported;
        }
        boolean custFeatureEnabled = SystemProperties.getBoolean("ro.mi.os.custfeatureresolve", false);
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Custfeature is enable: ");
        logBuilder.append(custFeatureEnabled);
        Log.d("DKF-DeviceFeatureUtils", logBuilder.toString());
        // Both conditions must hold before the resolver is consulted. For example, a true property
        // on SDK 34 still takes the Build.DEVICE path.
        if (!custFeatureEnabled || Build.VERSION.SDK_INT < 35) {
            Log.i("DKF-DeviceFeatureUtils", "get cust feature evreza_nxp_uwb_device failed, use Build.DEVICE");
            ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
            booleanValue = nxpDeviceList.contains(Build.DEVICE);
            nxpUwbSupported = booleanValue;
        } else {
            try {
                Class androidClass = ByteUtils.loadClass("miui.os.HyperOSCustFeatureResolve");
                // getDeclaredMethod finds only a getBoolean(String, boolean) declared on that
                // class itself, not an inherited one. The Class object is passed as the receiver,
                // and Boolean.FALSE is unboxed into the boolean parameter as the default.
                Object featureValue = androidClass.getDeclaredMethod("getBoolean", String.class, boolean.class).invoke(androidClass, "evreza_nxp_uwb_device", Boolean.FALSE);
                nxpUwbSupported = (Boolean) featureValue;
                // A null result falls back to the name list, so the unboxing in the return below
                // never meets a null.
                if (featureValue == null) {
                    Log.e("DKF-DeviceFeatureUtils", "get cust feature evreza_nxp_uwb_device failed, result is null");
                    ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
                    nxpUwbSupported = nxpDeviceList.contains(Build.DEVICE);
                } else {
                    StringBuilder builder = new StringBuilder("get cust feature evreza_nxp_uwb_device succeed, result is: ");
                    builder.append(nxpUwbSupported);
                    Log.i("DKF-DeviceFeatureUtils", builder.toString());
                }
                return nxpUwbSupported.booleanValue();
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.e("DKF-DeviceFeatureUtils", "call cust feature failed");
                e.printStackTrace();
                Log.i("DKF-DeviceFeatureUtils", "get cust feature evreza_nxp_uwb_device failed, use Build.DEVICE");
                ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
                booleanValue = nxpDeviceList.contains(Build.DEVICE);
                nxpUwbSupported = booleanValue;
            }
        }
        return booleanValue;
    }

    /**
     * Same steps as isNxpUwbDevice, using the qcom name list, the evreza_qcom_uwb_device key and
     * the qcomUwbSupported cache.
     */
    public static boolean isQcomUwbDevice() {
        Boolean booleanValue;
        if (qcomUwbSupported != null) {
            StringBuilder buildsb = new StringBuilder("isSupportQcomUWBDevice is cached, return: ");
            buildsb.append(qcomUwbSupported);
            Log.i("DKF-DeviceFeatureUtils", buildsb.toString());
            return qcomUwbSupported;
        }
        boolean custFeatureEnabled = SystemProperties.getBoolean("ro.mi.os.custfeatureresolve", false);
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Custfeature is enable: ");
        logBuilder.append(custFeatureEnabled);
        Log.d("DKF-DeviceFeatureUtils", logBuilder.toString());
        if (!custFeatureEnabled || Build.VERSION.SDK_INT < 35) {
            Log.i("DKF-DeviceFeatureUtils", "get cust feature evreza_qcom_uwb_device failed, use Build.DEVICE");
            ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
            booleanValue = qcomDeviceList.contains(Build.DEVICE);
            qcomUwbSupported = booleanValue;
        } else {
            try {
                Class androidClass = ByteUtils.loadClass("miui.os.HyperOSCustFeatureResolve");
                Object featureValue = androidClass.getDeclaredMethod("getBoolean", String.class, boolean.class).invoke(androidClass, "evreza_qcom_uwb_device", Boolean.FALSE);
                qcomUwbSupported = (Boolean) featureValue;
                if (featureValue == null) {
                    Log.e("DKF-DeviceFeatureUtils", "get cust feature evreza_qcom_uwb_device failed, result is null");
                    ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
                    qcomUwbSupported = qcomDeviceList.contains(Build.DEVICE);
                } else {
                    StringBuilder builder = new StringBuilder("get cust feature evreza_qcom_uwb_device succeed, result is: ");
                    builder.append(qcomUwbSupported);
                    Log.i("DKF-DeviceFeatureUtils", builder.toString());
                }
                return qcomUwbSupported.booleanValue();
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.e("DKF-DeviceFeatureUtils", "call cust feature failed");
                e.printStackTrace();
                Log.i("DKF-DeviceFeatureUtils", "get cust feature evreza_qcom_uwb_device failed, use Build.DEVICE");
                ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
                booleanValue = qcomDeviceList.contains(Build.DEVICE);
                qcomUwbSupported = booleanValue;
            }
        }
        return booleanValue;
    }

    public static boolean isStepDetectorUwbDevice() {
        String message;
        if (stepDetectorUwbSupported != null) {
            message = "isSupportUWBStepDetectorDevice is cached, use it";
        } else {
            // The || short-circuits, so when the nxp check is true the qcom check and its resolver
            // query do not run here.
            stepDetectorUwbSupported = isNxpUwbDevice() || isQcomUwbDevice();
            StringBuilder buildsb = new StringBuilder("isSupportUWBStepDetectorDevice is ");
            buildsb.append(stepDetectorUwbSupported);
            message = buildsb.toString();
        }
        Log.i("DKF-DeviceFeatureUtils", message);
        return stepDetectorUwbSupported;
    }
}
