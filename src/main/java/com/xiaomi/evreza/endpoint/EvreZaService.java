/*
 * Runs a background service that takes in digital key events, such as pairing and sharing results,
 * remote keyless entry (RKE) status bytes, key events and found vehicles, and hands them to remote
 * callbacks or to other components. The static notify, schedule and register helpers each wrap
 * their arguments in an explicit intent aimed back at this service, and onStartCommand then
 * branches on the intent's action string. Callbacks live in static fields and concurrent maps
 * keyed by a (lowercase key id, package name) pair, so every branch that matches on a key id
 * lowercases the id first. onCreate must run before the branches that use tsmProxy or
 * btScanDispatcher, since it is the only place here that assigns them.
 */
package com.xiaomi.evreza.endpoint;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.endpoint.R3.BleAospScanService;
import com.xiaomi.evreza.ccc.api.EvreZaAccessProfile;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaEventCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaRkeCallback;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.onetrack.OneTrack;

import util.ByteUtils;
import app.ble.ConnectionManager;
import app.ble.DispatchRunnable;
import app.ble.DkmDispatcher;
import app.ble.NearbyScanManager;
import app.ble.UwbNotificationHandler;
import app.ble.VehicleConnection;
import app.uwb.LogHelper;
import app.share.KtsClient;
import app.share.KtsOwnerSession;
import app.share.SharedKtsKey;
import evreza.rke.RkeAuthenticator;
import evreza.rke.RkeListManager;
import evreza.rke.RkeListFlow;
import tlv.TlvParser;
import track.OneTrackManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its coordination state in static fields so that the static helpers, which only hold a
 * Context, and onStartCommand on the running instance see the same callbacks, proxy and
 * dispatcher.
 */
public class EvreZaService extends Service {
    /**
     * Starts true and is cleared only after onCreate has built the binder, the singletons, the TSM
     * proxy and the dispatcher.
     */
    public static boolean initializing = true;
    public static boolean isReady = true;
    /**
     * Assigned in onCreate; the DKF_KEY_BT_STATUS_CHANGED branch checks it for null, so that
     * action does nothing until onCreate has run.
     */
    public static DkmDispatcher btScanDispatcher;
    public static String ownerOemId;
    public static String ownerBrandId;
    public static String brandIdStr;
    /**
     * Assigned once in onCreate. The KTS, notify-user and RKE-report branches test it for null and
     * stop early, while loadKeyListJson uses it without a check.
     */
    public static TsmProxy tsmProxy;
    public boolean bleReady = false;
    /**
     * Built in onCreate with this service and returned unchanged by every onBind call.
     */
    public EvreZaFrameworkBinder binder;
    public PairingController dkManager;
    /**
     * Single slot for the current pairing caller. It is cleared after a pairing error has been
     * delivered, or when pairing status 1 arrives with a key id.
     */
    public static IEvreZaCallback pairingCallback;
    /**
     * Single slot for the current sharing caller. It is cleared after a share error has been
     * delivered, and also by pairing status 1.
     */
    public static IEvreZaCallback sharingCallback;
    public static IEvreZaCallback generalCallback;
    public static final Object classLock = new Object();
    public static final Object instanceLock = new Object();
    /**
     * Keyed by (key id, package name). The RKE branch collects every value whose key id equals the
     * incoming id lowercased, so entries stored in upper case never match.
     */
    public static final ConcurrentHashMap<Pair<String, String>, IEvreZaRkeCallback> mRkeCallbackList = new ConcurrentHashMap<>();
    /**
     * Same key shape as the RKE map. All entries for a key are dropped once an RKE status of type
     * 5 or 10 has been reported for that key.
     */
    public static final ConcurrentHashMap<Pair<String, String>, IEvreZaCallback> mRkeMenuListCallback = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, CallbackRequest> mFetchCallbackList = new ConcurrentHashMap<>();
    /**
     * Listeners for DKF_KEY_EVENT_ACTION. Their number also gates the scan started by
     * DKF_KEY_BT_STATUS_CHANGED, which needs at least one entry.
     */
    public static final ConcurrentHashMap<Pair<String, String>, IEvreZaEventCallback> mKeyEventList = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap.KeySetView<String, Boolean> scanningKeys = ConcurrentHashMap.newKeySet();

    public EvreZaService() {
        // Reading the field loads the brand support table early.
        ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
        Log.e("DKF-EvreZaService", "DK Msg start!" + Build.DEVICE);
    }

    /**
     * Maps numeric server status codes to names, comparing case-insensitively, and returns any
     * other value unchanged. For example "14" becomes "dk_inactive_tracked", "7" stays "7", and
     * null stays null.
     */
    public static String normalizeStatus(String status) {
        if (status == null) {
            return null;
        }
        if (status.equalsIgnoreCase("1")) {
            return "dk_active";
        }
        if (status.equalsIgnoreCase("2")) {
            return "dk_untracked";
        }
        if (status.equalsIgnoreCase("14")) {
            return "dk_inactive_tracked";
        }
        if (status.equalsIgnoreCase("101")) {
            return "dk_suspend";
        }
        return status.equalsIgnoreCase("105") ? "dk_terminated" : status;
    }

    /**
     * Works out the WCC level from the stored record: no record or an unpaired record gives WCC1,
     * and a paired record gives WCC3 only when the vehicle supports R3 and the UWB switch is on.
     * Otherwise it gives WCC2, so a paired key with UWB off is WCC2.
     */
    public static String getWccLevel(Context context, String keyId) {
        EvreZaRecord evreZaRecord;
        String wcc;
        try {
            // The record is looked up under the lowercased key id, while the R3 support check
            // below receives the id exactly as passed in.
            evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context, keyId.toLowerCase());
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
            evreZaRecord = null;
        }
        if (evreZaRecord == null || !ConnectionManager.PAIRED_STATUS.equalsIgnoreCase(evreZaRecord.getParingStatus())) {
            wcc = "WCC1";
        } else if (VehicleSupportUtils.isR3SupportedByKeyId(context, keyId) && evreZaRecord.getIsUwbSwitchOn()) {
            wcc = "WCC3";
        } else {
            wcc = "WCC2";
        }
        Log.e("DKF-EvreZaService", "current evreza WCC is: ".concat(wcc));
        return wcc;
    }

    /**
     * A null string gives access profile 0; otherwise the JSON must hold an int "value". For
     * example {"value":3} gives profile 3, and a missing key throws JSONException, which
     * parseKeyList catches so that only the entitlement field is skipped.
     */
    public static EvreZaAccessProfile parseAccessProfile(String json) throws JSONException {
        if (json != null) {
            JSONObject jsonObject = new JSONObject(json);
            int value = jsonObject.getInt("value");
            return new EvreZaAccessProfile(value);
        }
        return new EvreZaAccessProfile(0);
    }

    /**
     * Always sends event type 0, so in DKF_KEY_EVENT_ACTION only the statuses ble_connected,
     * ble_disconnected and dk_terminated reach listener callbacks; any other status is just
     * logged.
     */
    public static void notifyKeyEventStatus(Context context, String keyId, String status) {
        Intent intent = new Intent(context, EvreZaService.class);
        intent.setAction("DKF_KEY_EVENT_ACTION");
        intent.putExtra("EXTRA_CCC_KEY_TYPE", 0);
        intent.putExtra("EXTRA_CCC_KEY_ID_STR", keyId);
        intent.putExtra("EXTRA_CCC_KEY_EVENT_STATUS", status);
        Log.i("DKF-EvreZaService", "notifyDKEventStatusChanged for keyid: " + keyId);
        context.startService(intent);
    }

    /**
     * The ScanResult goes along as a parcelable extra; DKF_VEHICLE_FIND reads the device from it
     * and either reuses a tracked connection or opens a new one.
     */
    public static void notifyVehicleFind(Context context, String vehicleId, ScanResult scanResult) {
        Intent intent = new Intent(context, EvreZaService.class);
        intent.setAction("DKF_VEHICLE_FIND");
        intent.putExtra("EXTRA_VEHICLE_ID", vehicleId);
        intent.putExtra("EXTRA_SCAN_RESULT", scanResult);
        Log.i("DKF-EvreZaService", "notifyVehicleFind: " + vehicleId);
        context.startService(intent);
    }

    /**
     * Statuses 0, 1 and 2 take the success path in onStartCommand; any other value is mapped to an
     * error name and code and sent to the pairing callback.
     */
    public static void notifyParingStatus(Context context, int status, EvreZaData evreZaData) {
        Intent intent = new Intent(context, EvreZaService.class);
        intent.setAction("DKF_PARING_STATUS_ACTION");
        intent.putExtra("EXTRA_CCC_OP_STATUS", status);
        intent.putExtra("EXTRA_DK_DATA", evreZaData);
        Log.i("DKF-EvreZaService", "notify_paring_status");
        context.startService(intent);
    }

    /**
     * isError picks the branch in onStartCommand: true delivers errorCode through onError, and
     * false delivers evreZaData through notifyCallerCallback.
     */
    public static void notifyShareStatus(Context context, boolean isError, int errorCode, EvreZaData evreZaData) {
        Intent intent = new Intent(context, EvreZaService.class);
        intent.setAction("DKF_SHARE_STATUS_ACTION");
        intent.putExtra("EXTRA_CCC_SHARE_ISERROR", isError);
        intent.putExtra("EXTRA_CCC_SHARE_ERRORCODE", errorCode);
        intent.putExtra("EXTRA_DK_DATA", evreZaData);
        Log.i("DKF-EvreZaService", "notify_share_key_status");
        context.startService(intent);
    }

    /**
     * "SHARED", compared case-insensitively, selects the sharing slot; any other type, including
     * "OWNER", selects the pairing slot. With no callback in the slot it only logs an error. With
     * a callback but null data it returns silently, and it never clears the slot itself, since the
     * callers of this method do that.
     */
    public static void notifyCallerCallback(EvreZaData evreZaData, String keyType) {
        IEvreZaCallback callback;
        String message;
        if (keyType.equalsIgnoreCase("SHARED")) {
            callback = sharingCallback;
            message = "on_evreza_sharing, notify caller";
        } else {
            callback = pairingCallback;
            message = "on_evreza_paring, notify caller ";
        }
        Log.i("DKF-EvreZaService", message);
        if (callback != null) {
            if (evreZaData == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // For OWNER keys the data's access profile is overwritten with 0 before delivery, the
            // same value parseAccessProfile gives for a null string.
            EvreZaAccessProfile evreZaAccessProfile = new EvreZaAccessProfile(0);
            // Bundle type 1 marks a key-data result; the RKE menu results further down use type 6.
            bundle.putInt("type", 1);
            Log.i("DKF-EvreZaService", "set vehicle id for" + evreZaData.getEvreZaId() + "  is :" + evreZaData.getVehicleId());
            if (keyType.equalsIgnoreCase("OWNER")) {
                evreZaData.setAccessProfile(evreZaAccessProfile);
                Log.i("DKF-EvreZaService", "dk data not before" + evreZaData.getNotBeforeTime());
                Log.i("DKF-EvreZaService", "dk data not after" + evreZaData.getNotAfterTime());
                Log.i("DKF-EvreZaService", "dk data not after" + evreZaData.getVehicleId());
            }
            bundle.putParcelable("extra_dkdata", evreZaData);
            try {
                Log.i("DKF-EvreZaService", "call back called for create");
                callback.onResult(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }
        Log.e("DKF-EvreZaService", "err, No cb registered!");
    }

    /**
     * The three string extras are added only when non-null; the handler reads them with
     * getStringExtra, which gives null for an absent extra. With keyType 0 the handler ignores
     * them and uses the static owner fields instead.
     */
    public static void startRegisterKts(Context context, byte[] keyId, int keyType, String vehicleOemId, String friendlyName, String vehicleBrandId) {
        Intent intent = new Intent(context, EvreZaService.class);
        Log.i("DKF-EvreZaService", "register_kts");
        intent.setAction("DKF_REG_KTS_ACTION");
        intent.putExtra("EXTRA_CCC_KEY_ID", keyId);
        intent.putExtra("EXTRA_CCC_KEY_TYPE", keyType);
        if (vehicleOemId != null) {
            intent.putExtra("EXTRA_VEHICLE_OEM_ID", vehicleOemId);
        }
        if (friendlyName != null) {
            intent.putExtra("EXTRA_FRIENDLY_NAME", friendlyName);
        }
        if (vehicleBrandId != null) {
            intent.putExtra("EXTRA_VEHICLE_BRAND_ID", vehicleBrandId);
        }
        context.startService(intent);
    }

    /**
     * Note the parameter order count, duration, maxCount; the handler passes them to
     * FetchKeyShareTask in the order mailboxId, duration, count, maxCount.
     */
    public static void scheduleXpsFetch(int count, int duration, int maxCount, Context context, String mailboxId) {
        Intent intent = new Intent(context, EvreZaService.class);
        intent.setAction("DKF_KEY_EVENT_SCHEDULED_FETCH");
        intent.putExtra("EXTRA_XPS_COUNT", count);
        intent.putExtra("EXTRA_XPS_MAXCOUNT", maxCount);
        intent.putExtra("EXTRA_XPS_DURATION", duration);
        intent.putExtra("EXTRA_XPS_MAILBOXID", mailboxId);
        Log.i("DKF-EvreZaService", "scheduledFetchXPSData");
        context.startService(intent);
    }

    /**
     * Reuses the XPS count, maxcount and duration extra names for KTS retries; the handler copies
     * these values onto the KTS client before starting it.
     */
    public static void scheduleKts(int count, int duration, int maxCount, Context context, String keyId) {
        Intent intent = new Intent(context, EvreZaService.class);
        intent.setAction("DKF_KEY_EVENT_SCHEDULED_KTS");
        intent.putExtra("EXTRA_XPS_COUNT", count);
        intent.putExtra("EXTRA_XPS_MAXCOUNT", maxCount);
        intent.putExtra("EXTRA_XPS_DURATION", duration);
        intent.putExtra("EXTRA_KTS_KEYID", keyId);
        Log.i("DKF-EvreZaService", "scheduledKTS");
        context.startService(intent);
    }

    /**
     * Builds a map from key id to key data, holding only keys whose vehicleBrandId equals brandId.
     * The sentinel "wrong data" gives an empty map. A JSONException or ParseException in a
     * required field ends the whole loop, so the map returned then holds only the keys parsed
     * before the failing entry.
     */
    public final ConcurrentHashMap<String, EvreZaData> parseKeyList(String json, String brandId) {
        ConcurrentHashMap<String, EvreZaData> keyMap = new ConcurrentHashMap<>();
        if (json.equals("wrong data")) {
            Log.e("DKF-EvreZaService", "Wrong list data from server");
            return keyMap;
        }
        try {
            JSONArray keys = new JSONObject(json).getJSONArray("keys");
            if (keys == null) {
                return keyMap;
            }
            int length = keys.length();
            for (int index = 0; index < length; index++) {
                JSONObject keyObject = keys.getJSONObject(index);
                String keyBrandId = keyObject.getString("vehicleBrandId");
                Log.i("DKF-EvreZaService", "brandId load from json: " + keyBrandId);
                Log.i("DKF-EvreZaService", "mBrandId input: " + brandId);
                // The brand match is exact and case-sensitive, so IDs that differ only in case are
                // skipped.
                if (keyBrandId.equals(brandId)) {
                    EvreZaData evreZaData = new EvreZaData();
                    try {
                        // "product" holds a JSON object encoded as a string, so it is parsed a
                        // second time to reach cardArt; if this fails, only the card art is left
                        // unset.
                        evreZaData.setKeyCardArtUrl(new JSONObject(keyObject.getString("product")).getString("cardArt"));
                    } catch (JSONException e) {
                        Log.e("DKF-EvreZaService", "No element for product: ", e);
                    }
                    String keyId = keyObject.getString("keyId");
                    evreZaData.set_friendly_name(keyObject.getString("friendlyName"));
                    // Server status codes are stored in their named form, for example "1" as
                    // "dk_active".
                    evreZaData.setStatus(normalizeStatus(keyObject.getString("status")));
                    evreZaData.setEvreZaId(keyId);
                    evreZaData.setVehicleId(keyObject.getString("vehicleId"));
                    String validFrom = keyObject.getString("validFrom");
                    if (validFrom != null && validFrom.length() > 0) {
                        // Dates use a two-digit year and minute precision; an empty validFrom
                        // leaves the not-before time unset, not zero.
                        evreZaData.setNotBeforeTime(new SimpleDateFormat("yy-MM-dd HH:mm").parse(validFrom));
                    }
                    String validTo = keyObject.getString("validTo");
                    if (validTo != null && validTo.length() > 0) {
                        evreZaData.setNotAfterTime(new SimpleDateFormat("yy-MM-dd HH:mm").parse(validTo));
                    }
                    evreZaData.setUserAuthenticationPolicy(keyObject.getString("userAuthenticationPolicy"));
                    evreZaData.setVehicleBrandId(keyObject.getString("vehicleBrandId"));
                    evreZaData.setVehicleOemId(keyObject.getString("vehicleOEMId"));
                    evreZaData.setKeyType(keyObject.getString("keyType"));
                    try {
                        // A failure in the entitlement field is logged and leaves the access
                        // profile unset for this key only, not for the rest of the list.
                        evreZaData.setAccessProfile(parseAccessProfile(keyObject.getString("entitlement")));
                    } catch (JSONException e2) {
                        Log.e("DKF-EvreZaService", "No element for entitlement: ", e2);
                    }
                    // WCC is worked out per key from local storage, so each accepted key costs one
                    // record load.
                    evreZaData.setWCC(getWccLevel(getApplicationContext(), keyId));
                    keyMap.put(keyId, evreZaData);
                    Log.i("DKF-EvreZaService", "add key: " + keyId);
                }
            }
        } catch (JSONException | ParseException e3) {
            e3.printStackTrace();
        }
        return keyMap;
    }

    /**
     * Returns the cached key list unless the cache has expired or holds the sentinel "wrong data".
     * In those cases it asks the TSM proxy for card state and checks the trailing status word. On
     * a mismatch it falls back to the local file as it stands, and on a match it stores and
     * returns the list built from the full response.
     */
    public final String loadKeyListJson() {
        boolean listExpired = DKStorageManager.checkKeyListFileExceedTs(getApplicationContext());
        String keyList = null;
        boolean localValid = !listExpired;
        if (localValid) {
            keyList = VehicleSupportUtils.loadKeyList(getApplicationContext());
            if ("wrong data".equals(keyList)) {
                Log.e("DKF-EvreZaService", "key list file is not valid");
                localValid = false;
            }
        }
        // This is the same as !localValid, because localValid starts as the negation of
        // listExpired.
        if (listExpired || !localValid) {
            Log.e("DKF-EvreZaService", "kts list, fetch data from server");
            byte[] cardState = tsmProxy.requestCardState();
            // The last two bytes hold the status word.
            int statusOffset = cardState.length - 2;
            byte[] statusWord = new byte[cardState.length - statusOffset];
            System.arraycopy(cardState, statusOffset, statusWord, 0, statusWord.length);
            // The comparison covers only the last two bytes, so the body is never inspected before
            // the status word is checked.
            if (!ByteUtils.equalsBytes(statusWord, VehicleProtocolConstants.responseOkBytes)) {
                Log.e("DKF-EvreZaService", "sw is not 0x9000, network error, return local key list");
                keyList = VehicleSupportUtils.loadKeyList(getApplicationContext());
            } else {
                // The full response, status word included, is handed to updateKeyList.
                keyList = VehicleSupportUtils.updateKeyList(getApplicationContext(), cardState);
            }
        }
        return keyList;
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        Log.i("DKF-EvreZaService", "digital key service onbind");
        return this.binder;
    }

    @Override // android.app.Service
    public final void onCreate() {
        Log.i("DKF-EvreZaService", "DK service on create");
        Context applicationContext = getApplicationContext();
        Log.i("DKF-EvreZaService", "OneTrack init");
        OneTrackManager oneTrackManager = OneTrackManager.getInstance();
        // The tracking instance is created only once per process; a later onCreate reuses the one
        // already held by the manager.
        if (oneTrackManager.oneTrack == null) {
            Log.i("DKF-OneTrackManager: ", "OneTrack init");
            oneTrackManager.oneTrack = OneTrack.createInstance(applicationContext, oneTrackManager.configuration);
        }
        Log.i("DKF-EvreZaService", "OneTrack init done");
        this.binder = new EvreZaFrameworkBinder(this);
        PairingController pairingController = PairingController.getInstance();
        this.dkManager = pairingController;
        pairingController.context = applicationContext;
        DeviceKeyManager deviceKeyManager = pairingController.certStore;
        // An earlier context on the certificate store is kept; only a missing one is filled in.
        if (deviceKeyManager.context == null) {
            deviceKeyManager.context = applicationContext;
        }
        ResponseBuilder.init();
        DeviceFeatureUtils.initDeviceFeature();
        // Double-checked creation: the second null test under the class lock stops two threads
        // from each building an instance.
        if (DkSingleton.instance == null) {
            synchronized (DkSingleton.class) {
                if (DkSingleton.instance == null) {
                    DkSingleton.instance = new DkSingleton(applicationContext);
                }
            }
        }
        tsmProxy = TsmProxy.getInstance(applicationContext);
        DeviceKeyManager.getInstance();
        btScanDispatcher = new DkmDispatcher(applicationContext);
        ConcurrentHashMap uwbBrandSupport = VehicleSupportUtils.uwbBrandSupport;
        initializing = false;
        Log.e("DKF-EvreZaService", "DKF init done!");
        // The task runs on a new thread because onCreate runs on the main thread and must return
        // without waiting for it.
        new Thread(new DelayedTask(this, 1)).start();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.i("DKF-EvreZaService", "Fatal, wrong intent" + startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.i("DKF-EvreZaService", "DK service on onStartCommand ACTION:" + action);
        // DKF_START_ACTION only logs; it matches nothing below and falls through to the final
        // return.
        if (action.equals("DKF_START_ACTION")) {
            Log.i("DKF-EvreZaService", "dk service started!".concat(action));
        }
        // The first chain covers KTS registration, user notification and transaction start. An
        // action handled here then runs through the second chain below without matching, and
        // reaches the final return.
        if (action.equals("DKF_REG_KTS_ACTION")) {
            byte[] keyIdBytes = intent.getByteArrayExtra("EXTRA_CCC_KEY_ID");
            int keyType = intent.getIntExtra("EXTRA_CCC_KEY_TYPE", 0);
            if (tsmProxy == null) {
                Log.i("DKF-EvreZaService", "FATAL, unable to execute KTS ");
                return START_NOT_STICKY;
            }
            // Key type 0 is the owner path: it uses the static owner OEM id, owner brand id and
            // brandIdStr and ignores the intent's string extras.
            if (keyType == 0) {
                KtsOwnerSession ktsOwnerSession = new KtsOwnerSession(getApplicationContext(), ownerOemId);
                ktsOwnerSession.packageName = brandIdStr;
                ktsOwnerSession.startKts(ownerBrandId, keyIdBytes);
            } else {
                String vehicleOemId = intent.getStringExtra("EXTRA_VEHICLE_OEM_ID");
                String friendlyName = intent.getStringExtra("EXTRA_FRIENDLY_NAME");
                String vehicleBrandId = intent.getStringExtra("EXTRA_VEHICLE_BRAND_ID");
                // Shared keys take the OEM id, brand and friendly name from the extras, so any of
                // these may be null when startRegisterKts was given null.
                SharedKtsKey sharedKtsKey = new SharedKtsKey(getApplicationContext(), vehicleOemId);
                sharedKtsKey.brand = vehicleBrandId;
                sharedKtsKey.startKts(friendlyName, keyIdBytes);
            }
        } else if (action.equals("DKF_NOTIFY_USER_ACTION")) {
            byte[] oemValue = intent.getByteArrayExtra("EXTRA_VEHICLE_OEM_VALUE");
            LogHelper.logBytes(oemValue, new StringBuilder("Notify user brand id: "), "DKF-EvreZaService");
            BrandInfo brandInfo = null;
            // With no OEM value both ids stay "NOCR" and brandInfo stays null, so the branch ends
            // at the "TSM Server not ready" return and nothing is activated.
            String oemId = "NOCR";
            String brandId = oemId;
            if (oemValue != null) {
                BrandInfo codeBrandInfo = VehicleProtocolConstants.findByCodeBytes(oemValue);
                // An OEM code that matches no known brand stops the branch before any lookup or
                // activation.
                if (codeBrandInfo == null) {
                    LogHelper.logBytes(oemValue, new StringBuilder("Fatal wrong brand id"), "DKF-EvreZaService");
                    return START_NOT_STICKY;
                }
                oemId = codeBrandInfo.oemId;
                brandId = codeBrandInfo.brandId;
                BrandInfo productInfo = VehicleSupportUtils.getVehicleOmeProduct(getApplicationContext(), brandId);
                // When no product is stored for the brand but the proxy exists, a TsmTask thread
                // is started for that brand and activation is skipped for this intent.
                if (productInfo == null && tsmProxy != null) {
                    new Thread(new TsmTask(0, this, brandId)).start();
                    return START_NOT_STICKY;
                }
                brandInfo = productInfo;
            }
            Log.i("DKF-EvreZaService", "Notify user brand id: " + brandId);
            Log.i("DKF-EvreZaService", "Notify user vehicle oem id: " + oemId);
            Log.i("DKF-EvreZaService", "Notify user cardArt: empty");
            TsmProxy proxy = tsmProxy;
            // brandInfo is also null here when the product was missing and the proxy was null, so
            // activation needs both a stored product and a proxy.
            if (proxy == null || brandInfo == null) {
                Log.i("DKF-EvreZaService", "TSM Server not ready");
                return START_NOT_STICKY;
            }
            proxy.activateApp(brandInfo);
        } else if (action.equals("DKF_TRANSACTION_START_ACTION")) {
            // Transaction start returns at once and skips the second chain.
            return START_NOT_STICKY;
        }
        if (action.equals("DKF_PARING_STATUS_ACTION")) {
            int opStatus = intent.getIntExtra("EXTRA_CCC_OP_STATUS", 0);
            EvreZaData evreZaData = (EvreZaData) intent.getParcelableExtra("EXTRA_DK_DATA");
            Log.i("DKF-EvreZaService", "status = :" + opStatus);
            // Status 0, 1 or 2 goes to the success path below. For example status 7 maps to
            // digital_key_overall_timeout with code 21131, and an unlisted status such as 9 falls
            // to digital_key_unspecified_error with code 21012.
            if (opStatus != 0 && opStatus != 1 && opStatus != 2) {
                int errorCode;
                String errorName;
                String stage = null;
                switch (opStatus) {
                    case 4:
                        errorName = "digital_key_wrong_cert";
                        errorCode = 21122;
                        break;
                    case 5:
                        errorName = "op_scp_fail";
                        errorCode = 21012;
                        break;
                    case 6:
                        errorName = "digital_key_wrong_activation_code";
                        errorCode = 21006;
                        break;
                    case 7:
                        errorName = "digital_key_overall_timeout";
                        errorCode = 21131;
                        break;
                    case 18:
                        errorName = "digital_key_pairing_preconditions_not_fulfilled";
                        errorCode = 22008;
                        break;
                    case 19:
                        errorName = "digital_key_wrong_config_error";
                        errorCode = 21121;
                        break;
                    case 21:
                        errorName = "digital_key_max_retry_error";
                        errorCode = 21120;
                        break;
                    case 23:
                        errorName = "digital_key_non_retryable_track_key_error";
                        errorCode = 21005;
                        break;
                    case 24:
                        errorName = "digital_key_retryable_track_key_error";
                        errorCode = 21015;
                        break;
                    case 25:
                        errorCode = 22030;
                        stage = "connect";
                        errorName = "digital_key_ble_err_reset";
                        break;
                    case 32:
                        stage = "scan";
                        errorName = "digital_key_ble_op_scan_timeout";
                        errorCode = 21025;
                        break;
                    default:
                        errorName = "digital_key_unspecified_error";
                        errorCode = 21012;
                        break;
                }
                // Only statuses 25 and 32 set a stage, so only they are reported with connect
                // details; all other errors use the plain report.
                if (opStatus == 25 || opStatus == 32) {
                    ByteUtils.reportErrorWithConnect(getApplicationContext(), stage, errorName, errorCode, null, brandIdStr);
                } else {
                    ByteUtils.reportError(getApplicationContext(), errorName, errorCode, brandIdStr);
                }
                IEvreZaCallback callback = pairingCallback;
                if (callback != null) {
                    try {
                        callback.onError(errorCode);
                        // The slot is cleared only after onError returns normally; if it throws
                        // RemoteException, the callback stays registered.
                        pairingCallback = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return START_NOT_STICKY;
            }
            // All three success statuses notify the pairing caller as OWNER before any record is
            // touched; null data makes that call a no-op, and the record update below is also
            // skipped.
            notifyCallerCallback(evreZaData, "OWNER");
            if (evreZaData != null) {
                String evreZaId = evreZaData.getEvreZaId();
                if (evreZaId == null) {
                    return START_NOT_STICKY;
                }
                // Status 1 writes record status 1 and clears both caller slots; status 2 writes
                // record status 17 and keeps them; status 0 changes nothing.
                if (opStatus == 1) {
                    DKStorageManager.updateRecordStatus(getApplicationContext(), evreZaId, 1);
                    pairingCallback = null;
                    sharingCallback = null;
                } else if (opStatus == 2) {
                    DKStorageManager.updateRecordStatus(getApplicationContext(), evreZaId, 17);
                }
            }
        } else if (action.equals("DKF_REMOVE_KEY_ACTION")) {
            Log.i("DKF-EvreZaService", "trigger delete key\uff01");
        } else if (action.equals("DKF_SHARE_STATUS_ACTION")) {
            boolean isError = intent.getBooleanExtra("EXTRA_CCC_SHARE_ISERROR", false);
            EvreZaData sharedKeyData = (EvreZaData) intent.getParcelableExtra("EXTRA_DK_DATA");
            Log.i("DKF-EvreZaService", "notify shared cb");
            if (isError) {
                // 22020 is used when the sender left out the error code extra.
                int errorCode = intent.getIntExtra("EXTRA_CCC_SHARE_ERRORCODE", 22020);
                IEvreZaCallback callback = sharingCallback;
                if (callback != null) {
                    try {
                        callback.onError(errorCode);
                        sharingCallback = null;
                    } catch (RemoteException e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                // A successful share keeps the sharing slot, so a later share status reaches the
                // same caller again.
                notifyCallerCallback(sharedKeyData, "SHARED");
            }
        } else if (action.equals("DKF_RKE_STATUS_ACTION")) {
            // RKE status is handled in stages: gather this key's RKE callbacks, forward some data
            // to the TSM client, serve the RKE menu callbacks, and then parse the data into blocks
            // for the RKE callbacks.
            String keyId = intent.getStringExtra("EXTRA_CCC_KEY_ID_STR");
            byte[] rkeData = intent.getByteArrayExtra("EXTRA_DK_DATA");
            ConcurrentHashMap<Pair<String, String>, IEvreZaRkeCallback> rkeCallbackMap = mRkeCallbackList;
            if (rkeCallbackMap == null) {
                Log.e("DKF-EvreZaService", "Fatal! empty rke callback list!");
                return START_NOT_STICKY;
            }
            ConcurrentHashMap<Pair<String, String>, IEvreZaCallback> rkeMenuCallbackMap = mRkeMenuListCallback;
            if (rkeMenuCallbackMap == null) {
                Log.e("DKF-EvreZaService", "Fatal! empty rke fetch list !");
                return START_NOT_STICKY;
            }
            ArrayList<IEvreZaRkeCallback> rkeCallbacks = new ArrayList<>();
            // The matching callbacks are copied into a list once, so every block below is sent to
            // the same set even if the map changes meanwhile.
            for (Map.Entry<Pair<String, String>, IEvreZaRkeCallback> entry : rkeCallbackMap.entrySet()) {
                Log.e("DKF-EvreZaService", "keyid: " + ((String) ((Pair) entry.getKey()).first) + " package name is: " + ((String) ((Pair) entry.getKey()).second));
                if (((String) ((Pair) entry.getKey()).first).equals(keyId.toLowerCase())) {
                    rkeCallbacks.add(entry.getValue());
                }
            }
            Log.e("DKF-EvreZaService", "rkecallbacklist contains keyid: " + rkeCallbacks.toString());
            // Forwarding needs both R3 support for the key and one of two marker hex strings
            // anywhere in the hex form of the data.
            if (VehicleSupportUtils.isR3SupportedByKeyId(getApplicationContext(), keyId) && (ByteUtils.toHex(rkeData).contains("810150") || ByteUtils.toHex(rkeData).contains("810151"))) {
                // Forward the vehicle triggered RKE to the TSM client.
                Context applicationContext = getApplicationContext();
                byte[] keyIdBytes = ByteUtils.keyIdToBytes(keyId);
                Log.i("DKF-HCIHandler:", "send vehicle triggered action to com.miui.tsmclient");
                if (keyIdBytes != null) {
                    Log.d("DKF-HCIHandler:", "vehicle triggered RKE, keyid: " + ByteUtils.toHex(keyIdBytes));
                }
                if (rkeData != null) {
                    Log.d("DKF-HCIHandler:", "vehicle triggered RKE, payload: " + ByteUtils.toHex(rkeData));
                }
                byte[] aid = ByteUtils.hexToBytes("A000000809434343444B417631");
                // The transaction data is byte 80, then the key id bytes, then the RKE data; for
                // instance an 8-byte id and 20 bytes of data give 29 bytes.
                byte[] prefix = {80};
                new ArrayList<>();
                byte[] transactionData = ByteUtils.concat(prefix, keyIdBytes);
                if (rkeData != null) {
                    transactionData = ByteUtils.append(transactionData, rkeData);
                }
                Intent transactionIntent = new Intent();
                transactionIntent.setAction("com.miui.nfc.action.TRANSACTION");
                transactionIntent.putExtra("com.miui.nfc.extras.AID", aid);
                transactionIntent.putExtra("com.miui.nfc.extras.DATA", transactionData);
                // The intent is made explicit by the package set here and started as a service
                // there, not broadcast.
                transactionIntent.setPackage("com.miui.tsmclient");
                transactionIntent.putExtra("event_source", "key_contactless");
                applicationContext.startService(transactionIntent);
            }
            Log.i("DKF-EvreZaService", "rkeMenuListCallback.size(): " + rkeMenuCallbackMap.size());
            // With no menu callbacks registered, the type detection and menu delivery below are
            // skipped, and block parsing still runs.
            if (rkeMenuCallbackMap.size() != 0) {
                byte[] statusHeader = VehicleProtocolConstants.RKE_STATUS_HEADER;
                byte[] keyIdBytes = ByteUtils.hexToBytes(keyId);
                new ArrayList<>();
                new UwbNotificationHandler(0);
                // The detected type decides which menu entries get a result and whether this key's
                // entries are removed afterwards.
                int rkeStatusType = UwbNotificationHandler.detectType(rkeData);
                Log.e("DKF-EvreZaService", "report rke status: ".concat(LogHelper.statusName(rkeStatusType)));
                for (Map.Entry<Pair<String, String>, IEvreZaCallback> menuEntry : rkeMenuCallbackMap.entrySet()) {
                    if (((String) ((Pair) menuEntry.getKey()).first).equals(keyId.toLowerCase())) {
                        Log.i("DKF-EvreZaService", "rkeMenuListCallback, pkgname: " + ((String) ((Pair) menuEntry.getKey()).second));
                        // The entry for this service's own package gets no callback. Instead, when
                        // the brand supports RKE and the proxy exists, it may send the status to
                        // the TSM proxy depending on the ongoing RKE list task.
                        if ("com.xiaomi.evreza".equals(((Pair) menuEntry.getKey()).second)) {
                            boolean rkeSupported = VehicleSupportUtils.isSupportedVehicleRKE(getApplicationContext(), brandIdStr);
                            Log.e("DKF-EvreZaService", "brandId = " + brandIdStr + " IsSupportedVehicleRKE = " + rkeSupported);
                            if (rkeSupported) {
                                Log.e("DKF-EvreZaService", "reportRkeListIfNeed :".concat(keyId));
                                if (tsmProxy != null) {
                                    RkeListManager.getInstance(getApplicationContext());
                                    ConcurrentHashMap ongoingTasks = RkeListManager.tasks;
                                    RkeListFlow rkeTask = (RkeListFlow) ongoingTasks.get(keyId);
                                    boolean needReport;
                                    if (rkeTask == null) {
                                        Log.i("DKF-RkeListManager:", "can not find ongoing task, return");
                                        needReport = false;
                                    } else {
                                        int taskState = rkeTask.state;
                                        Log.i("DKF-RkeListManager:", "checkAndUpdateToServer:".concat(LogHelper.taskStateName(taskState)));
                                        // Task states 5 and 6 report and keep the task; states 7
                                        // and 10 report, set the task to 8 and remove it, so a
                                        // second status for the same key finds no task and reports
                                        // nothing.
                                        if (taskState == 5 || taskState == 6 || taskState == 7 || taskState == 10) {
                                            if (taskState == 7 || taskState == 10) {
                                                rkeTask.state = 8;
                                                ongoingTasks.remove(keyId);
                                            }
                                            needReport = true;
                                        } else {
                                            needReport = false;
                                        }
                                    }
                                    if (needReport) {
                                        TsmProxy proxy = tsmProxy;
                                        byte[] reportKeyIdBytes = ByteUtils.hexToBytes(keyId);
                                        Log.e("DKF-TSMProxy:", "report Rke to tsm");
                                        if (rkeData == null) {
                                            Log.e("DKF-TSMProxy:", "wrong parameter");
                                        } else {
                                            byte[] reportHeader = VehicleProtocolConstants.RKE_STATUS_HEADER;
                                            new ArrayList<>();
                                            // The request body is the status header, the key id
                                            // bytes and the raw RKE data, and result.first tells
                                            // whether the request succeeded.
                                            Pair result = proxy.sendRequest(4119, ByteUtils.append(ByteUtils.concat(reportHeader, reportKeyIdBytes), rkeData));
                                            if ((Boolean) result.first) {
                                                byte[] response = (byte[]) result.second;
                                            } else {
                                                Log.e("DKF-TSMProxy:", "request tsm err, return");
                                            }
                                        }
                                        Log.e("DKF-EvreZaService", "updated record status: updateDone");
                                    }
                                }
                            }
                        } else if (rkeStatusType == 5 || rkeStatusType == 4 || rkeStatusType == 2 || rkeStatusType == 10) {
                            Log.e("DKF-EvreZaService", "call back for GetFullRkestatus: ".concat(keyId));
                            byte[] resultBytes = ByteUtils.append(ByteUtils.concat(statusHeader, keyIdBytes), rkeData);
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", 6);
                            bundle.putByteArray("extra_bytearry", resultBytes);
                            try {
                                menuEntry.getValue().onResult(bundle);
                            } catch (RemoteException e3) {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
                // After type 5 or 10 every menu entry for this key is removed, including this
                // service's own entry, so each of those callers receives at most one final result;
                // removal through the iterator is supported by the concurrent map's entry set.
                if (rkeStatusType == 5 || rkeStatusType == 10) {
                    Log.e("DKF-EvreZaService", "remove callback for GetFullRkestatus: ".concat(keyId));
                    Iterator<Map.Entry<Pair<String, String>, IEvreZaCallback>> iterator = rkeMenuCallbackMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        if (((String) ((Pair) iterator.next().getKey()).first).equals(keyId.toLowerCase())) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Each block is tested against all four headers, and a malformed block is skipped with
            // continue, so the blocks after it are still processed.
            for (DataBlock block : LogHelper.parseBlocks(10, rkeData).blocks) {
                byte[] payload = block.payload;
                if (ByteUtils.equalsBytes(block.header, VehicleProtocolConstants.DIGITAL_KEY_EXCUTION_STATUS)) {
                    // Tags are given as signed Java bytes, so -128, -127 and -126 are 0x80, 0x81
                    // and 0x82.
                    byte[] functionIdTag = TlvParser.findTag(payload, new byte[]{-128});
                    byte[] actionTag = TlvParser.findTag(payload, new byte[]{-127});
                    byte[] statusTag = TlvParser.findTag(payload, new byte[]{-126});
                    if (!hasLength(functionIdTag, 2) || !hasLength(actionTag, 1) || !hasLength(statusTag, 1)) {
                        Log.e("DKF-EvreZaService", "malformed execution status, ignore");
                        continue;
                    }
                    // getShort reads the first two bytes big-endian, so the tag bytes 0x01 0x0A
                    // give function id 266, and any bytes after the first two are ignored.
                    short functionId = ByteBuffer.wrap(functionIdTag).getShort();
                    // For a vehicle without R3 support, action byte 80 or 81 ends the whole
                    // command, so blocks after this one are not handled.
                    if ((actionTag[0] == 80 || actionTag[0] == 81) && !VehicleSupportUtils.isR3SupportedByKeyId(getApplicationContext(), keyId)) {
                        return START_NOT_STICKY;
                    }
                    VehicleConnection vehicleConnection = ConnectionManager.getConnection(keyId);
                    // Status byte -14 (0xF2) is retried once per connection: the flag is set,
                    // message 1001 goes to the connection's handler after 300 ms, and callbacks
                    // hear nothing. A repeat while the flag is still set is delivered, and the
                    // flag is then reset.
                    if (!vehicleConnection.retried && ByteUtils.equalsBytes(statusTag, new byte[]{-14})) {
                        // Retry once after a short delay.
                        Log.e("DKF-EvreZaService", "function not available now, try again");
                        vehicleConnection.retried = true;
                        Message message = Message.obtain();
                        message.what = 1001;
                        message.arg1 = functionId;
                        // arg2 keeps the signed byte, so action 0x81 is stored as -127, while the
                        // callbacks below receive 129.
                        message.arg2 = actionTag[0];
                        vehicleConnection.handler.sendMessageDelayed(message, 300L);
                    } else {
                        for (IEvreZaRkeCallback callback : rkeCallbacks) {
                            try {
                                // Masking with 255 turns the signed byte into the range 0 to 255;
                                // for example -14 becomes 242.
                                callback.onExecutionStatus(keyId.toUpperCase(), functionId, actionTag[0] & 255, statusTag[0] & 255);
                            } catch (RemoteException e4) {
                                e4.printStackTrace();
                            }
                        }
                        vehicleConnection.retried = false;
                    }
                }
                if (ByteUtils.equalsBytes(block.header, VehicleProtocolConstants.DIGITAL_KEY_FUNCTION_STATUS)) {
                    // The 0x30 tag's contents are split into blocks, and each 0xA0 block carries a
                    // function id under 0x80 and a status under 0x83.
                    for (DataBlock functionBlock : LogHelper.parseBlocks(10, TlvParser.findTag(payload, new byte[]{48})).blocks) {
                        if (ByteUtils.equalsBytes(functionBlock.header, new byte[]{-96})) {
                            byte[] functionPayload = functionBlock.payload;
                            byte[] functionIdTag = TlvParser.findTag(functionPayload, new byte[]{-128});
                            byte[] functionStatusTag = TlvParser.findTag(functionPayload, new byte[]{-125});
                            if (!hasLength(functionIdTag, 2) || !hasLength(functionStatusTag, 1)) {
                                Log.e("DKF-EvreZaService", "malformed function status, ignore");
                                // This continue skips only the current inner function block; the
                                // other function blocks in the same status are still reported.
                                continue;
                            }
                            byte[] extraData = TlvParser.findOptional(functionPayload, new byte[]{-64});
                            if (extraData == null) {
                                // A missing optional 0xC0 value is replaced with an empty array,
                                // so callbacks are never passed null extra data.
                                extraData = new byte[0];
                            }
                            short functionId = ByteBuffer.wrap(functionIdTag).getShort();
                            for (IEvreZaRkeCallback callback : rkeCallbacks) {
                                try {
                                    callback.onFunctionStatus(keyId.toUpperCase(), functionId, functionStatusTag[0] & 255, extraData);
                                } catch (RemoteException e5) {
                                    e5.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (ByteUtils.equalsBytes(block.header, VehicleProtocolConstants.DIGITAL_KEY_ENDURING_CONFIRMATION)) {
                    byte[] functionIdTag = TlvParser.findTag(payload, new byte[]{-128});
                    byte[] actionTag = TlvParser.findTag(payload, new byte[]{-127});
                    byte[] confirmationTag = TlvParser.findTag(payload, new byte[]{-121});
                    // Only the function id and action are length-checked; the 0x87 confirmation
                    // bytes are handed on as found.
                    if (!hasLength(functionIdTag, 2) || !hasLength(actionTag, 1)) {
                        Log.e("DKF-EvreZaService", "malformed enduring confirmation, ignore");
                        continue;
                    }
                    short functionId = ByteBuffer.wrap(functionIdTag).getShort();
                    for (IEvreZaRkeCallback callback : rkeCallbacks) {
                        try {
                            callback.onEnduringConfirmation(keyId.toUpperCase(), functionId, actionTag[0] & 255, confirmationTag);
                        } catch (RemoteException e6) {
                            e6.printStackTrace();
                        }
                    }
                }
                if (ByteUtils.equalsBytes(block.header, VehicleProtocolConstants.DIGITAL_KEY_SUBSCRIPTION_STATUS)) {
                    // An empty subscription payload is skipped; otherwise the first byte is passed
                    // on as a signed byte.
                    if (!hasLength(payload, 1)) {
                        Log.e("DKF-EvreZaService", "malformed subscription status, ignore");
                        continue;
                    }
                    for (IEvreZaRkeCallback callback : rkeCallbacks) {
                        try {
                            callback.onSubscriptionStatus(keyId.toUpperCase(), payload[0]);
                        } catch (RemoteException e7) {
                            e7.printStackTrace();
                        }
                    }
                    // Value 3 with no RKE callbacks for this key makes the service itself send an
                    // encoded key range to the vehicle.
                    if (payload[0] == 3 && rkeCallbacks.size() == 0) {
                        ConnectionManager.getConnection(keyId).getRangingStore();
                        int[] keyRange = {1536, 65535};
                        ConnectionManager.sendToVehicle(keyId, RkeAuthenticator.encodeKeyRange(keyRange, true));
                    }
                }
            }
        } else if (action.equals("DKF_KEY_EVENT_ACTION")) {
            // The event type picks the callback method: 0 status, 1 proprietary data, 2 policy, 3
            // notification, 4 connection, 5 OEM message, 6 WCC. Any other type skips the entry
            // without logging.
            String keyId = intent.getStringExtra("EXTRA_CCC_KEY_ID_STR");
            int eventType = intent.getIntExtra("EXTRA_CCC_KEY_TYPE", 0);
            String eventStatus = intent.getStringExtra("EXTRA_CCC_KEY_EVENT_STATUS");
            String policy = intent.getStringExtra("EXTRA_CCC_KEY_EVENT_POLICY");
            byte[] notificationData = intent.getByteArrayExtra("EXTRA_CCC_KEY_EVENT_NOTI_DATA");
            boolean vehicleConnected = intent.getBooleanExtra("EXTRA_CCC_KEY_EVENT_V_CONN_STATUS", false);
            byte[] oemAppMessage = intent.getByteArrayExtra("EXTRA_CCC_KEY_EVENT_V_OEM_APP_MSG");
            String wcc = intent.getStringExtra("EXTRA_CCC_KEY_EVENT_WCC");
            ConcurrentHashMap<Pair<String, String>, IEvreZaEventCallback> keyEventMap = mKeyEventList;
            if (keyEventMap == null || keyEventMap.size() == 0) {
                Log.e("DKF-EvreZaService", "Fatal! empty dk callback list!");
            } else if (keyId != null) {
                Log.e("DKF-EvreZaService", "DKEventCallback for keyId: ".concat(keyId));
                for (Map.Entry<Pair<String, String>, IEvreZaEventCallback> eventEntry : keyEventMap.entrySet()) {
                    if (((String) ((Pair) eventEntry.getKey()).first).equals(keyId.toLowerCase())) {
                        IEvreZaEventCallback value = eventEntry.getValue();
                        String packageName = (String) ((Pair) eventEntry.getKey()).second;
                        String logMessage;
                        try {
                            switch (eventType) {
                                case 0:
                                    // ble_connected triggers onStatusChanged and then
                                    // onVehicleConnectionStatusUpdated(true), and ble_disconnected
                                    // passes false; other statuses are only logged.
                                    if (eventStatus != null && (eventStatus.equalsIgnoreCase("ble_connected") || eventStatus.equalsIgnoreCase("ble_disconnected"))) {
                                        value.onStatusChanged(eventStatus);
                                        value.onVehicleConnectionStatusUpdated(eventStatus.equalsIgnoreCase("ble_connected"));
                                    }
                                    if (eventStatus != null && eventStatus.equalsIgnoreCase("dk_terminated")) {
                                        value.onStatusChanged(eventStatus);
                                    }
                                    logMessage = "onStatusChanged(), " + eventStatus + ", packageName: ";
                                    break;
                                case 1:
                                    value.onPropriteryDataChanged();
                                    logMessage = "onPropriteryDataChanged(), packageName: ";
                                    break;
                                case 2:
                                    value.onUserAuthenticationPolicyChanged(policy);
                                    logMessage = "onUserAuthenticationPolicyChanged(), packageName: ";
                                    break;
                                case 3:
                                    value.onVehicleNotificationReceieved(notificationData);
                                    logMessage = "onVehicleNotificationReceieved(), packageName: ";
                                    break;
                                case 4:
                                    value.onVehicleConnectionStatusUpdated(vehicleConnected);
                                    logMessage = "onVehicleConnectionStatusUpdated(), packageName: ";
                                    break;
                                case 5:
                                    value.onVehicleOemAppMessageReceived(oemAppMessage);
                                    logMessage = "onVehicleOemAppMessageReceived(), packageName: ";
                                    break;
                                case 6:
                                    value.onWccChanged(wcc);
                                    logMessage = "onWccChanged(), packageName: ";
                                    break;
                                default:
                                    continue;
                            }
                            Log.e("DKF-EvreZaService", logMessage + packageName);
                        } catch (RemoteException e8) {
                            e8.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e("DKF-EvreZaService", "Fatal! empty keyId!");
            }
        } else if (action.equals("DKF_KEY_EVENT_SCHEDULED_FETCH")) {
            int count = intent.getIntExtra("EXTRA_XPS_COUNT", 0);
            int maxCount = intent.getIntExtra("EXTRA_XPS_MAXCOUNT", 0);
            int duration = intent.getIntExtra("EXTRA_XPS_DURATION", 0);
            String mailboxId = intent.getStringExtra("EXTRA_XPS_MAILBOXID");
            // The fetch runs on its own thread, so this call returns before any fetching is done.
            new Thread(new FetchKeyShareTask(this, mailboxId, duration, count, maxCount)).start();
        } else if (action.equals("DKF_KEY_EVENT_SCHEDULED_KTS")) {
            KtsClient ktsClient;
            String keyId = intent.getStringExtra("EXTRA_KTS_KEYID");
            int count = intent.getIntExtra("EXTRA_XPS_COUNT", 0);
            int maxCount = intent.getIntExtra("EXTRA_XPS_MAXCOUNT", 0);
            int duration = intent.getIntExtra("EXTRA_XPS_DURATION", 0);
            Log.i("DKF-EvreZaService", "ACTION_SCHEDULED_KTS for: " + keyId);
            byte[] keyIdBytes = ByteUtils.hexToBytes(keyId);
            String brandId = null;
            String brandName = null;
            String vehicleOemId = null;
            String keyType = null;
            String friendlyName = null;
            try {
                // Unlike getWccLevel, the record is loaded with the key id exactly as received. A
                // failed load leaves vehicleOemId null, and the branch then returns as an
                // unsupported brand.
                EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(getApplicationContext(), keyId);
                brandId = evreZaRecord.getBrandId();
                brandName = evreZaRecord.getBrandName();
                vehicleOemId = evreZaRecord.getVehicleOemId();
                keyType = evreZaRecord.getKeyType();
                friendlyName = evreZaRecord.getFriendlyName();
            } catch (IOException | ClassNotFoundException e9) {
                e9.printStackTrace();
            }
            if (vehicleOemId == null) {
                Log.i("DKF-EvreZaService", "unsupported brand id: " + brandId);
                return START_NOT_STICKY;
            } else if (tsmProxy == null) {
                Log.i("DKF-EvreZaService", "FATAL, unbable to execute KTS ");
                return START_NOT_STICKY;
            } else {
                // Owner keys use the record's brand id as the session's package name, and all
                // other key types use the brand name as the brand; both get the retry values
                // before startKts.
                if (keyType != null && keyType.equalsIgnoreCase("OWNER")) {
                    Log.i("DKF-EvreZaService", "brand id: " + brandId);
                    KtsOwnerSession ktsOwnerSession = new KtsOwnerSession(getApplicationContext(), vehicleOemId);
                    ktsClient = ktsOwnerSession;
                    ktsOwnerSession.packageName = brandId;
                } else {
                    SharedKtsKey sharedKtsKey = new SharedKtsKey(getApplicationContext(), vehicleOemId);
                    ktsClient = sharedKtsKey;
                    sharedKtsKey.brand = brandName;
                }
                ktsClient.duration = duration;
                ktsClient.count = count;
                ktsClient.maxCount = maxCount;
                ktsClient.startKts(friendlyName, keyIdBytes);
            }
        } else if (action.equals("DKF_KEY_BT_STATUS_CHANGED")) {
            DkmDispatcher dkmDispatcher;
            // The scan starts only when at least one key-event listener is registered and the
            // dispatcher exists.
            boolean hasEventCallbacks = mKeyEventList != null && mKeyEventList.size() >= 1;
            if (hasEventCallbacks && (dkmDispatcher = btScanDispatcher) != null) {
                Log.e("DKF-DKMDispatcher:", "R3 PE Scan");
                dkmDispatcher.connectionManager.startPeScan();
            }
        } else if (action.equals("DKF_BT_GET_RKE_LIST")) {
            Log.i("DKF-EvreZaService", "fetchRkeListFromVehicle");
            String keyId = intent.getStringExtra("EXTRA_CCC_KEY_ID_STR");
            Context applicationContext = getApplicationContext();
            // Fetching the RKE list is handed to the scan service as a scan request carrying the
            // key id.
            Intent scanIntent = new Intent(applicationContext, BleAospScanService.class);
            scanIntent.setAction("DKF_ACTION_AOSP_OP_SCAN");
            scanIntent.putExtra("keyId", keyId);
            Log.i("DKF-BleAospScanService:", "startAospOPScan: ");
            applicationContext.startService(scanIntent);
        } else if (action.equals("DKF_VEHICLE_FIND")) {
            ScanResult scanResult = (ScanResult) intent.getParcelableExtra("EXTRA_SCAN_RESULT");
            String vehicleId = intent.getStringExtra("EXTRA_VEHICLE_ID");
            ConnectionManager connectionManager = ConnectionManager.instance;
            // Without a connection manager instance the found vehicle is ignored.
            if (connectionManager != null) {
                BluetoothDevice device = scanResult.getDevice();
                // A device that is already tracked gets only the found notification; no second
                // connection is made.
                if (ConnectionManager.vehicles.containsKey(device)) {
                    Log.e("DKF-ConnectionManager:", "device has connected, ignore");
                    connectionManager.notifyVehicleFound(vehicleId);
                } else {
                    connectionManager.prepareConnection();
                    Handler handler = connectionManager.handler;
                    VehicleConnection vehicleConnection = new VehicleConnection(connectionManager.context, device, handler);
                    vehicleConnection.setMode(17);
                    int connectionIndex;
                    synchronized (connectionManager) {
                        // Takes the current counter and then increments it under the manager's
                        // lock; for example a counter of 3 gives index 3 and leaves 4, so
                        // concurrent finds never share an index.
                        connectionIndex = ConnectionManager.connectionCount++;
                    }
                    vehicleConnection.setConnectionIndex(connectionIndex);
                    vehicleConnection.setVehicleId(vehicleId);
                    ConnectionManager.registerConnection(vehicleConnection, device);
                    String address = device.getAddress();
                    if (connectionManager.listener != null) {
                        // The listener dispatch runs on the manager's executor, so it does not
                        // block this method.
                        connectionManager.executor.execute(new DispatchRunnable(connectionManager, vehicleId, address, 0));
                    }
                    connectionManager.notifyVehicleFound(vehicleId);
                    // The handler receives message 4 with the connection id in arg2 and the device
                    // address bytes as its object.
                    handler.obtainMessage(4, 0, vehicleConnection.connectId, device.getAddress().getBytes()).sendToTarget();
                }
            }
        } else if (action.equals("refresh_scan_config")) {
            NearbyScanManager nearbyScanManager = NearbyScanManager.getInstance(getApplicationContext());
            if (nearbyScanManager != null) {
                // getInstance may return null, and the scan config is then left as it is.
                nearbyScanManager.refreshScanConfig();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * True only when the array exists and holds at least length bytes; longer arrays pass, so a
     * 3-byte function id passes the check for 2, and getShort reads only its first two bytes.
     */
    private static boolean hasLength(byte[] data, int length) {
        return data != null && data.length >= length;
    }
}
