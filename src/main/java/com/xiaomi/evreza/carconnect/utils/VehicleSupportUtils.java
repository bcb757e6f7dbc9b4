/*
 * Answers feature questions about vehicle brands (RKE support, app package, OEM ID, UWB support)
 * from three static caches: the product catalogue, a brand-to-UWB map and a per-process UWB device
 * flag. Each lookup first reloads its cache from DKStorageManager when that cache is empty, then
 * searches it. The update methods take server responses wrapped in TLV, pull out the value under
 * VehicleProtocolConstants.commandR, save the result to storage and reparse it into the caches.
 * updateVehicleConfig derives the UWB map from the catalogue, so later isR3Supported calls see
 * both in step.
 */
package com.xiaomi.evreza.carconnect.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import util.ByteUtils;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import tlv.TlvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleSupportUtils {
    /**
     * Keys are brand names, even though the JSON field they come from is called "vehicleBrandId".
     * The map is filled by parseUwbCloudConfig and read by isR3Supported.
     */
    public static final ConcurrentHashMap<String, Boolean> uwbBrandSupport = new ConcurrentHashMap<>();
    /**
     * Catalogue parsed from stored or downloaded JSON; while it is empty, every lookup tries to
     * reload it from storage first.
     */
    public static final ArrayList<BrandInfo> vehicleProducts = new ArrayList<>();
    /**
     * Stays null until isUwbDevice first runs, then holds that answer for the rest of the process.
     */
    public static Boolean sIsUwbDevice = null;

    /**
     * Checks if the supported vehicle RKE (Remote Keyless Entry) feature is enabled for the given brand ID.
     *
     * @param context The context of the application.
     * @param brandIdInput The brand ID of the vehicle.
     * @return True if the supported vehicle RKE feature is enabled, false otherwise.
     */
    public static Boolean isSupportedVehicleRKE(Context context, String brandIdInput) {
        // Three fixed brand IDs return true before any catalogue is loaded; other IDs are looked
        // up in the catalogue.
        Log.i("DKF-Feature:", "getIsSupportedVehicleRKEFromBrandId: " + brandIdInput);
        if (brandIdInput == null) {
            Log.e("DKF-Feature:", "brandId is null, return false.");
            return false;
        } else if (brandIdInput.equals("0002") ||
                brandIdInput.equals("0004") ||
                brandIdInput.equals("8888")) {
            // these brand IDs always support RKE
            return true;
        } else {
            // Loads and parses the stored catalogue only when the list is empty; if nothing is
            // stored, the answer is false.
            if (VehicleSupportUtils.vehicleProducts == null || VehicleSupportUtils.vehicleProducts.size() == 0) {
                String json = DKStorageManager.loadSupportedVehicleOmePackage(context);
                if (json == null) {
                    return false;
                }
                VehicleSupportUtils.parseVehicleProducts(json);
            }
            for (BrandInfo brand : VehicleSupportUtils.vehicleProducts) {
                // Brand IDs are compared ignoring case, so "00AB" and "00ab" find the same
                // product.
                if (brand.brandId.equalsIgnoreCase(brandIdInput)) {
                    // A null supportsRke counts as false.
                    return brand.supportsRke == null ? false : brand.supportsRke;
                }
            }
            return false;
        }
    }

    public static String getVehicleBrandIdFromPackageName(Context context, String pkgName) {
        Log.i("DKF-Feature:", "getVehicleBrandIdFromPackageName: " + pkgName);
        if (VehicleSupportUtils.vehicleProducts == null || VehicleSupportUtils.vehicleProducts.size() == 0) {
            String json = DKStorageManager.loadSupportedVehicleOmePackage(context);
            if (json == null) {
                return null;
            }

            VehicleSupportUtils.parseVehicleProducts(json);
        }

        // Scans a snapshot copy of the list; the first product whose package name matches,
        // ignoring case, wins, and products with no package name are skipped.
        for (BrandInfo brand : new ArrayList<>(VehicleSupportUtils.vehicleProducts)) {
            if (brand.packageName != null && brand.packageName.equalsIgnoreCase(pkgName)) {
                String brandId = brand.brandId;
                Log.i("DKF-Feature:", "find brandId: " + brandId);
                return brandId;
            }
        }
        return null;
    }

    /**
     * Uses the same lazy load, but returns the whole BrandInfo so the caller gets the pairing
     * link, package, OEM ID and card art together; null when no brand matches.
     */
    public static BrandInfo getVehicleOmeProduct(Context context, String title) {
        Log.i("DKF-Feature:", "getVehicleOmePackageFromBrandId: " + title);
        if (vehicleProducts == null || vehicleProducts.size() == 0) {
            String json = DKStorageManager.loadSupportedVehicleOmePackage(context);
            if (json == null) return null;
            parseVehicleProducts(json);
        }

        for (BrandInfo product : vehicleProducts) {
            if (product.brandId.equalsIgnoreCase(title)) {
                return product;
            }
        }
        Log.i("DKF-Feature:", "Fatal!, not found! ");
        return null;
    }

    /**
     * Retrieves the vehicle OEM ID for the given brand name.
     *
     * @return The vehicle OEM ID for the given brand name.
     */
    public static String getVehicleOemId(String vehicleBrandName) {
        // The name is converted with ByteUtils.hexToBytes and matched against known brands by
        // those bytes; null when none matches.
        BrandInfo brand = VehicleProtocolConstants.findByCodeBytes(ByteUtils.hexToBytes(vehicleBrandName));
        if (brand == null) return null;
        else return brand.oemId;
    }

    /**
     * Retrieves the app package name for a given vehicle brand ID.
     *
     * @param requester The context of the caller.
     * @param brandIdInput The brand ID of the vehicle.
     * @return The package name of the vehicle app, or null if not found.
     */
    public static String getAppPackageName(Context requester, String brandIdInput) {
        Log.i("DKF-Feature:", "getVehicleOmePackageFromBrandId: " + brandIdInput);
        // Uses the same lazy catalogue load as the other lookups; returns null if nothing is
        // stored or no brand ID matches.
        if (VehicleSupportUtils.vehicleProducts == null || VehicleSupportUtils.vehicleProducts.size() == 0) {
            String body = DKStorageManager.loadSupportedVehicleOmePackage(requester);
            if (body == null) return null;
            VehicleSupportUtils.parseVehicleProducts(body);
        }

        for (BrandInfo brand : VehicleSupportUtils.vehicleProducts) {
            if (brand.brandId.equalsIgnoreCase(brandIdInput)) {
                return brand.packageName;
            }
        }
        return null;
    }

    public static boolean isUwbDevice(Context context) {
        if (sIsUwbDevice != null) {
            Log.i("DKF-Feature:", "sIsUwbDevice is not null, return: " + sIsUwbDevice);
            return sIsUwbDevice;
        } else {
            PackageManager packageManager = context.getPackageManager();
            // On API level 34 and later, the system UWB feature flag decides, and a positive
            // answer also runs DeviceFeatureUtils.initDeviceFeature. Earlier releases only compare
            // Build.DEVICE with one fixed device name.
            if (Build.VERSION.SDK_INT >= 34) {
                sIsUwbDevice = packageManager.hasSystemFeature("android.hardware.uwb");
                if (sIsUwbDevice) DeviceFeatureUtils.initDeviceFeature();
            } else {
                sIsUwbDevice = "odin".equals(Build.DEVICE);
            }

            Log.i("DKF-Feature:", "device isUwbDevice: " + sIsUwbDevice);
            return sIsUwbDevice;
        }
    }

    public static boolean isR3Supported(Context context, String brandName) {
        // Loads the saved UWB config only while the map is empty; if none is saved, the answer is
        // false.
        if (VehicleSupportUtils.uwbBrandSupport == null || VehicleSupportUtils.uwbBrandSupport.size() == 0) {
            String config = DKStorageManager.loadUWBCloudConfig(context);
            if (config == null) return false;
            VehicleSupportUtils.parseUwbCloudConfig(config);
        }

        if (brandName != null && brandName.length() != 0) {
            // a leading digit means a brand ID was given instead of a name
            if (brandName.charAt(0) >= 48 && brandName.charAt(0) <= 57) {
                BrandInfo brand = VehicleProtocolConstants.findByCodeName(brandName);
                if (brand != null) {
                    brandName = brand.brandName;
                }
            }

            // The device check runs first; a brand that is missing from the map counts as
            // unsupported.
            boolean supported = VehicleSupportUtils.isUwbDevice(context) && VehicleSupportUtils.uwbBrandSupport.getOrDefault(brandName, false);
            Log.i("DKF-Feature:", "brandName is: " + brandName + ", isR3Support: " + supported);
            return supported;
        } else {
            Log.e("DKF-Feature:", "wrong brandName: " + brandName);
            return false;
        }
    }

    public static boolean isR3SupportedByKeyId(Context context, String keyId) {
        if (keyId == null) {
            Log.e("DKF-Feature:", "keyid is null, return false.");
            return false;
        }
        try {
            // Records are stored under lower-case key IDs, so the ID is lowered before loading;
            // read or class errors give false.
            EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(context, keyId.toLowerCase());
            return isR3Supported(context, record.getBrandName());
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String loadKeyList(Context context) {
        String keyListJsonString = null;

        // Returns null when no key list file exists.
        if (DKStorageManager.checkKeyListFile(context)) {
            keyListJsonString = DKStorageManager.loadKeyList(context);
            Log.i("DKF-Feature:", "load key data from record: " + keyListJsonString);
        }

        return keyListJsonString;
    }

    /**
     * Each product's "appConfig" is itself JSON text, which is parsed again to read
     * "appPairingLink"; the other fields are read straight from the product object.
     */
    public static void parseVehicleProducts(String jsonString) {
        try {
            JSONObject rootObject = new JSONObject(jsonString);
            JSONArray productsList = rootObject.getJSONArray("products");
            int numProducts = productsList.length();
            ArrayList<BrandInfo> vehicleProductsList = vehicleProducts;
            // Clears the catalogue only when the new array has entries, so an empty "products"
            // array keeps the current catalogue. vehicleProductsList is the same list object, not
            // a copy.
            if (numProducts > 0) vehicleProducts.clear();

            for (int i = 0; i < numProducts; ++i) {
                JSONObject productObject = productsList.getJSONObject(i);
                JSONObject appConfig = new JSONObject(productObject.getString("appConfig"));
                BrandInfo brand = new BrandInfo();
                brand.pairingLink = appConfig.getString("appPairingLink");
                brand.packageName = productObject.getString("appPkgName");
                brand.brandId = productObject.getString("vehicleBrandId");
                brand.brandName = productObject.getString("vehicleBrandName");
                brand.oemId = productObject.getString("vehicleOEMId");
                brand.cardArt = productObject.getString("cardArt");

                // Only the exact text "true" enables RKE; a missing or unreadable flag gives
                // false, and parsing continues with the next field.
                try {
                    brand.supportsRke = "true".equals(productObject.getString("getVehicleSupportedRke"));
                } catch (JSONException ex) {
                    brand.supportsRke = false;
                    ex.printStackTrace();
                }
                vehicleProductsList.add(brand);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an array of objects, each with "vehicleBrandId" and a boolean "UWB"; if a key
     * repeats, the last value is kept.
     */
    public static void parseUwbCloudConfig(String jsonString) {
        int i;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int configSize = jsonArray.length();
            // As with the catalogue, an empty array leaves the existing map in place.
            if (configSize > 0) uwbBrandSupport.clear();
            for (i = 0; i < configSize; ++i) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                uwbBrandSupport.put(jsonObject.getString("vehicleBrandId"), jsonObject.getBoolean("UWB"));
            }
            Log.e("DKF-Feature:", "UWBCloudConfigList size is: " + uwbBrandSupport.size());
        } catch (JSONException e) {
            // Unlike product parsing, a malformed config reaches the caller as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the header starts with any one of three fixed two-byte prefixes.
     */
    public static boolean isSupportedProtocolHeader(byte[] headerBytes) {
        return ByteUtils.startsWith(headerBytes, new byte[]{0, 2}) ||
                ByteUtils.startsWith(headerBytes, new byte[]{0, 4}) ||
                ByteUtils.startsWith(headerBytes, new byte[]{-120, -120});
    }

    public static String updateKeyList(Context context, byte[] keyListRsp) {
        byte[] payload = null;
        String vehicleSupportedList = "wrong data";
        // Two bytes or fewer leave no TLV data after trimming; the "wrong data" placeholder is
        // saved and returned, which overwrites any stored list.
        if (keyListRsp.length <= 2) {
            Log.e("DKF-Feature:", "wrong list data from server");
            DKStorageManager.saveKeyList(context, vehicleSupportedList);
            return vehicleSupportedList;
        }

        TlvParser parser = new TlvParser(10);
        // the last two bytes are not part of the TLV data
        parser.parse(ByteUtils.copyRange(keyListRsp, 0, keyListRsp.length - 2));

        // If several entries carry the commandR header, the last one wins.
        for (DataBlock block : parser.entries) {
            if (ByteUtils.startsWith(block.header, VehicleProtocolConstants.commandR))
                payload = block.payload;
        }

        if (payload != null) {
            // Bytes are decoded with the platform default charset.
            vehicleSupportedList = new String(payload);
            Log.i("DKF-Feature:", "update key list data from server: " + vehicleSupportedList);
        } else {
            Log.e("DKF-Feature:", "wrong rsp data from server");
        }

        // Saved in both cases, so a response with no commandR entry stores "wrong data".
        DKStorageManager.saveKeyList(context, vehicleSupportedList);
        return vehicleSupportedList;
    }

    public static void updateRetryPolicy(Context context, byte[] retryPolicyRespond) {
        // The commandR value must hold a JSON object; its "retryPolicy" string is saved as the
        // wake-up settings, and a JSON error leaves the stored settings unchanged.
        byte[] retryPolicyData = TlvParser.extractValue(retryPolicyRespond, VehicleProtocolConstants.commandR);
        String responseString = new String(retryPolicyData);

        try {
            JSONObject rootObject = new JSONObject(responseString);
            DKStorageManager.saveWakeUpSettings(context, rootObject.getString("retryPolicy"));
            Log.i("DKF-Feature:", "update retry policyd done");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void updateVehicleConfig(Context context, byte[] vehicleConfigResp) {
        // Uses the null-returning variant, so a response without commandR ends the update with
        // nothing changed.
        byte[] respData = TlvParser.extractValueOrNull(vehicleConfigResp, VehicleProtocolConstants.commandR);
        if (respData == null) {
            Log.i("DKF-Feature:", "Fatal unable to get vehcile config ");
            return;
        }
        
        String configString = new String(respData);
        // This is a plain substring test: any text containing "products" is treated as a new
        // catalogue and saved raw before it is parsed.
        if (configString.contains("products")) {
            DKStorageManager.saveSupportedVehicleOmePackage(context, configString);
            JSONArray uwbSupportedBrandList = new JSONArray();
            try {
                JSONObject rootObject = new JSONObject(configString);
                JSONArray productsList = rootObject.getJSONArray("products");
                int numProducts = productsList.length();
                for (int i = 0; i < numProducts; ++i) {
                    JSONObject productObject = productsList.getJSONObject(i);
                    // The brand name, not the ID, is written under "vehicleBrandId", which is why
                    // uwbBrandSupport ends up keyed by brand name.
                    String brandId = productObject.getString("vehicleBrandName");
                    // "pairingChannel" is stored as JSON text and must be parsed again to read its
                    // "UWB" flag.
                    JSONObject pairingChannel = new JSONObject(productObject.getString("pairingChannel"));
                    Boolean isUwbSupported = pairingChannel.getBoolean("UWB");
                    JSONObject brandJson = new JSONObject();
                    brandJson.put("vehicleBrandId", brandId);
                    brandJson.put("UWB", isUwbSupported);
                    uwbSupportedBrandList.put(brandJson);
                }
            } catch (JSONException e) {
                // After an error, the brands collected so far are still applied and saved below.
                e.printStackTrace();
            }

            // Updates the in-memory map first, then saves the same JSON so later lazy loads agree
            // with it.
            VehicleSupportUtils.parseUwbCloudConfig(uwbSupportedBrandList.toString());
            DKStorageManager.saveUWBCloudConfig(context, uwbSupportedBrandList.toString());
        } else {
            // Otherwise falls back to the previously stored catalogue, which may be null.
            configString = DKStorageManager.loadSupportedVehicleOmePackage(context);
        }

        if (configString == null) {
            Log.e("DKF-Feature:", "Fatal, get null supported json string!!");
        } else {
            // The in-memory catalogue is rebuilt from whichever JSON was chosen above.
            parseVehicleProducts(configString);
        }
    }
}
