package store;

import android.util.ArrayMap;
import android.util.Log;

import com.xiaomi.evreza.iccoa.EvreZaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nearby.ble.BleDeviceInfo;
import nearby.ble.BleMiNearbyApi;
import org.json.JSONException;
import org.json.JSONObject;
import util.ByteUtils;

/**
 * The ICCOA data model: keys' EvreZaData, their BleDeviceInfo (kept in memory, written by save()), mailboxes,
 * nearby pull-alive ids and the mi car BLE values, each in its own MailboxInfoStore that IccoaEvreZaService opens.
 */
public final class DigitalKeyStore {
    private static final String TAG = "ICCOA2_IccoaDataModel";
    private static DigitalKeyStore instance;

    public MailboxInfoStore dataPrefs;
    public MailboxInfoStore bleDeviceInfoPrefs;
    public MailboxInfoStore miBleInfoPrefs;
    public MailboxInfoStore pullAliveIdPrefs;
    public MailboxInfoStore mailboxPrefs;
    public BleMiNearbyApi pullAliveProvider;
    public String lastActiveKeyId;
    public final ArrayMap<String, BleDeviceInfo> bleInfoTable = new ArrayMap<>();
    private MailboxInfoStore bleInfoSource;

    public static synchronized DigitalKeyStore getInstance() {
        if (instance == null) {
            instance = new DigitalKeyStore();
        }
        return instance;
    }

    // reads the stored BleDeviceInfo when the prefs are (re)opened
    private void loadBleInfo() {
        if (bleInfoSource == bleDeviceInfoPrefs) {
            return;
        }
        bleInfoSource = bleDeviceInfoPrefs;
        bleInfoTable.clear();
        for (Map.Entry<String, String> entry : bleDeviceInfoPrefs.getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject(entry.getValue());
                bleInfoTable.put(entry.getKey(), new BleDeviceInfo(o.getString("keyId"), o.optString("bleKey", null),
                        o.optString("irk", null), o.optString("publicAddress", null), o.optString("bondedAddress", null),
                        o.optBoolean("autoConnect"), o.optString("deviceName", null), o.optBoolean("suspended"),
                        o.optInt("decryptState"), o.optInt("keyRole"), o.optBoolean("keyExpired"), o.optInt("keyType"),
                        o.optLong("updateTime")));
            } catch (JSONException e) {
                Log.e(TAG, "BleDeviceInfo of " + entry.getKey() + " unreadable", e);
            }
        }
    }

    public final synchronized BleDeviceInfo getBleDeviceInfo(String keyId) {
        loadBleInfo();
        return bleInfoTable.get(keyId);
    }

    public final synchronized void putBleDeviceInfo(String keyId, BleDeviceInfo info) {
        loadBleInfo();
        bleInfoTable.put(keyId, info);
    }

    public final synchronized ArrayMap getBleDeviceInfoMap() {
        loadBleInfo();
        return new ArrayMap<>(bleInfoTable);
    }

    public final synchronized ArrayList<BleDeviceInfo> getBleDeviceInfoList() {
        loadBleInfo();
        return new ArrayList<>(bleInfoTable.values());
    }

    /** Writes the BleDeviceInfo table, removals included. */
    public final synchronized void save() {
        if (bleDeviceInfoPrefs == null) {
            return;
        }
        loadBleInfo();
        for (String keyId : bleDeviceInfoPrefs.getAll().keySet()) {
            if (!bleInfoTable.containsKey(keyId)) {
                bleDeviceInfoPrefs.remove(keyId);
            }
        }
        for (Map.Entry<String, BleDeviceInfo> entry : bleInfoTable.entrySet()) {
            BleDeviceInfo i = entry.getValue();
            JSONObject o = new JSONObject();
            try {
                o.put("keyId", i.keyId).put("bleKey", i.bleKey).put("irk", i.irk).put("publicAddress", i.publicAddress)
                        .put("bondedAddress", i.bondedAddress).put("autoConnect", i.autoConnect).put("deviceName", i.deviceName)
                        .put("suspended", i.suspended).put("decryptState", i.decryptState).put("keyRole", i.keyRole)
                        .put("keyExpired", i.keyExpired).put("keyType", i.keyType).put("updateTime", i.updateTime);
            } catch (JSONException e) {
                Log.e(TAG, "toBleDeviceInfoJson error", e);
            }
            bleDeviceInfoPrefs.set(entry.getKey(), o.toString());
        }
    }

    public final EvreZaData getEvreZaData(String keyId) {
        return dataPrefs == null ? null : fromEvreZaJson(dataPrefs.getString(keyId));
    }

    public final void putEvreZaData(String keyId, EvreZaData data) {
        JSONObject o = new JSONObject();
        try {
            o.put("vehicleId", hex(data.vehicleId)).put("keyId", hex(data.keyId))
                    .put("keyName", data.keyName).put("startTime", EvreZaData.formatDate(data.startTime))
                    .put("endTime", EvreZaData.formatDate(data.endTime)).put("protocolVersion", data.protocolVersion)
                    .put("requestId", data.requestId).put("keyStatus", data.keyStatus);
        } catch (JSONException e) {
            Log.e(TAG, "toEvreZaDataJson error", e);
        }
        dataPrefs.set(keyId, o.toString());
    }

    private static String hex(byte[] bytes) {
        return bytes == null ? null : ByteUtils.toHex(bytes);
    }

    private static EvreZaData fromEvreZaJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new EvreZaData(ByteUtils.hexToBytes(o.optString("vehicleId", null)), ByteUtils.hexToBytes(o.optString("keyId", null)),
                    o.optString("keyName", null), EvreZaData.parseValue(o.optString("startTime", null)),
                    EvreZaData.parseValue(o.optString("endTime", null)), o.optString("protocolVersion", null),
                    o.optInt("requestId"), o.optInt("keyStatus"));
        } catch (JSONException e) {
            Log.e(TAG, "fromEvreZaDataJson error", e);
            return null;
        }
    }

    /** Every stored key's EvreZaData by key id. */
    public final Map getEvreZaDataMap() {
        HashMap<String, EvreZaData> map = new HashMap<>();
        if (dataPrefs != null) {
            for (Map.Entry<String, String> entry : dataPrefs.getAll().entrySet()) {
                map.put(entry.getKey(), fromEvreZaJson(entry.getValue()));
            }
        }
        return map;
    }

    /** The hex data of a key's mailbox, stored as {"data": hex}. */
    public final String getMailboxInfo(String keyId) {
        String json = mailboxPrefs == null ? null : mailboxPrefs.getString(keyId);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json).optString("data", null);
        } catch (JSONException e) {
            Log.e(TAG, "fromMailboxInfoJson error", e);
            return null;
        }
    }

    public final ArrayList<String> getPullAliveIds() {
        return pullAliveIdPrefs == null ? new ArrayList<>() : new ArrayList<>(pullAliveIdPrefs.getAll().keySet());
    }

    /** The 6-byte BLE random (12 hex digits) a mi car knows this phone by, made once. */
    public final synchronized String getMiExtraBleValue() {
        if (miBleInfoPrefs == null) {
            return null;
        }
        String value = miBleInfoPrefs.getString("EXTRA_BLE_VALUE");
        if (value == null) {
            value = ByteUtils.toHex(ByteUtils.randomBytes(6));
            miBleInfoPrefs.set("EXTRA_BLE_VALUE", value);
        }
        return value;
    }

    public final BleDeviceInfo getDeviceInfo(String keyId) {
        return getBleDeviceInfo(keyId);
    }

    public final void putDeviceInfo(String keyId, BleDeviceInfo info) {
        putBleDeviceInfo(keyId, info);
    }

    public final ArrayList<BleDeviceInfo> getAllDeviceInfos() {
        return getBleDeviceInfoList();
    }

    public final void persist() {
        save();
    }

    public final EvreZaData getKeyData(String keyId) {
        return getEvreZaData(keyId);
    }
}
