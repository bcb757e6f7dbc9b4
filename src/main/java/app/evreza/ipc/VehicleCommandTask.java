/*
 * Runs one command received for a single digital key, on whatever thread executes this Runnable.
 * The constructor captures the owning callback, the key id as a hex string, the raw payload and a
 * command type. run() switches on the type, parses the payload as TLV or fixed byte fields,
 * validates it, and acts on the VehicleManager reached through authCallback.owner. Most commands
 * are answered with bleConnection.sendDataType using a per-command reply type (10 mailbox, 1
 * ranging, 8 caps, 4 custom data, 7 passive entry, 9 UWB config), and malformed input gets status
 * 8196, which the logs call STATUS_TLV_INVALID. Manager sets shared with other threads are read or
 * changed here while holding the matching manager lock (authLock, proprietaryLock, registerLock).
 */
package app.evreza.ipc;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import applet.AppletConstants;
import nearby.ble.BleConnectionInfo;
import nearby.ble.BleDeviceInfo;
import app.util.KeyIdentity;
import app.uwb.LogHelper;
import report.EventReporter;
import store.DigitalKeyStore;
import tlv.TlvEntry;
import tlv.TlvTag;
import util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class VehicleCommandTask implements Runnable {
    // device caps answer to target cap 0x81: tag 81 with the ranging types of the range request (0 BLE RSSI, 2 UWB)
    public static final byte[] CAPS_BLE_RSSI = {(byte) 0x81, 0x01, 0x00};
    /**
     * The length byte 0x02 covers the two listed ranging types; this answer replaces CAPS_BLE_RSSI
     * only when a mailboxStore exists and the key passes ApduConfig.isAnyKeyType.
     */
    public static final byte[] CAPS_BLE_RSSI_UWB = {(byte) 0x81, 0x02, 0x00, 0x02};
    // header of the 6-byte BLE random a mi car gets in the caps answer
    public static final byte[] CAPS_BLE_RANDOM_HEADER = {(byte) 0x82, 0x06};
    /**
     * Selects the handler in run(): 0 mailbox, 1 range request, 2 caps search, 3 vehicle event, 4
     * server custom data, 5 passive entry status, and any other value UWB config.
     */
    public final int commandType;
    /**
     * Only its owner is used, and every branch casts it to VehicleManager, so an owner of another
     * type makes run() throw ClassCastException.
     */
    public final VehicleAuthCallback authCallback;
    /**
     * Raw command bytes as received; every handler treats null the same way as a payload that is
     * too short.
     */
    public final byte[] payload;
    /**
     * Hex string of the key id; it is decoded with hexToBytes for outgoing TLV and binder data,
     * and used as-is as the key into manager maps and sets.
     */
    public final String keyId;

    /**
     * Only stores the four values; no validation happens until run() executes.
     */
    public VehicleCommandTask(VehicleAuthCallback authCallback, String keyId, byte[] payload, int commandType) {
        this.commandType = commandType;
        this.authCallback = authCallback;
        this.keyId = keyId;
        this.payload = payload;
    }

    /**
     * Handles commandType 3: the payload must parse into TLVs with exactly one 1-byte 5F32 event
     * type and at most one 5F33 custom data entry. A non-0xFF event type is forwarded as an
     * encrypted service intent; 0xFF carries custom data that is either a disconnect reason for a
     * key accepted by isSpecialKeyId or is delivered to matching status listeners over binder. No
     * sendDataType reply is made on any path of this method.
     */
    private void handleNotifyVehicleEvent() {
        VehicleAuthCallback auth = this.authCallback;
        String keyId = this.keyId;
        byte[] data = this.payload;
        VehicleManager manager = (VehicleManager) auth.owner;
        // Four bytes is the smallest payload accepted; anything shorter, or null, is dropped with
        // only a log and no reply.
        if (data == null || data.length < 4) {
            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyVehicleEvent data length error for keyId=" + keyId + ", data=" + ByteUtils.toHex(data));
            return;
        }
        ArrayList<TlvEntry> entries = ByteUtils.parseTlv(data);
        if (entries.size() < 1) {
            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyVehicleEvent TlvParser error for keyId=" + keyId + ", data=" + ByteUtils.toHex(data));
            return;
        }
        int countTypeA = 0;
        int countTypeB = 0;
        byte[] dataTypeB = null;
        byte eventType = 0;
        for (TlvEntry entry : entries) {
            // Only a 5F32 entry with exactly one value byte counts as the event type; a 5F32 of
            // another length fails the 5F33 test too and is ignored, so it can leave countTypeA at
            // 0.
            if (Arrays.equals(entry.tag.value, VehicleManager.MAILBOX_HEADER_5F32) && entry.data != null && entry.data.length == 1) {
                eventType = entry.data[0];
                countTypeA++;
            } else if (Arrays.equals(entry.tag.value, VehicleManager.MAILBOX_HEADER_5F33)) {
                countTypeB++;
                // With several 5F33 entries the last one would win here, but the count check below
                // rejects that case anyway.
                dataTypeB = entry.data;
            }
        }
        // Accepts exactly one event type and zero or one custom data entry; for example two 5F32
        // entries, or two 5F33 entries, both end here.
        if (countTypeA != 1 || countTypeB > 1) {
            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyVehicleEvent data format error for keyId=" + keyId + ", data=" + ByteUtils.toHex(data));
            return;
        }
        ByteUtils.logInfo("ICCOA2_VehicleManager", "handleNotifyVehicleEvent keyId=" + keyId + ", eventType=" + ((int) eventType) + ", customData=" + ByteUtils.toHex(dataTypeB));
        // eventType is a signed byte, so -1 is 0xFF; any other value is forwarded as an intent,
        // while 0xFF selects the custom data paths below.
        if (eventType != -1) {
            // Tag -119 is 0x89 and wraps the decoded key id bytes; encrypt combines that TLV with
            // the whole original payload to form the DATA extra.
            TlvEntry keyEntry = new TlvEntry(new TlvTag((byte) -119), ByteUtils.hexToBytes(keyId));
            byte[] intentData = ByteUtils.encrypt(keyEntry.toBytes(), data);
            // Explicit service intent with a fixed package and action, started from the manager's
            // context.
            Intent intent = new Intent();
            intent.setPackage("com.miui.tsmclient");
            intent.setAction("com.miui.nfc.action.TRANSACTION");
            intent.putExtra("com.miui.nfc.extras.AID", AppletConstants.AID);
            intent.putExtra("com.miui.nfc.extras.DATA", intentData);
            intent.putExtra("event_source", "key_contactless");
            manager.context.startService(intent);
        } else if (countTypeB == 0 || dataTypeB == null || dataTypeB.length == 0) {
            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyVehicleEvent eventType 0xFF but no custom data for keyId=" + keyId + ", data=" + ByteUtils.toHex(data));
        } else if (BleConstants.isSpecialKeyId(keyId) && dataTypeB[0] == 80 && dataTypeB.length == 4 && dataTypeB[1] == 2) {
            ShareKeyCallback callback = manager.bleCallback;
            byte p1 = dataTypeB[2];
            byte p2 = dataTypeB[3];
            BleLocalService bleService = (BleLocalService) callback.callback;
            ByteUtils.logInfo("ICCOA2_BleLocalService", "vehicle trigger key disconnect reason: p1=" + String.format("%02x", Byte.valueOf(p1)).toUpperCase() + " p2=" + String.format("%02x", Byte.valueOf(p2)).toUpperCase() + " for keyId:" + keyId);
            // p1 0xFE with p2 0x05 is the only pair that touches allowedUntil; it stores the
            // current elapsedRealtime for the key, with the map written under scanLock.
            if (p1 == -2 && p2 == 5) {
                ByteUtils.logInfo("ICCOA2_BleLocalService", "temp not allow key connect for 30s for keyId:" + keyId);
                synchronized (bleService.scanLock) {
                    Map<String, Long> map = bleService.allowedUntil;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    map.put(keyId, Long.valueOf(elapsedRealtime));
                }
            }
            // Only the gattProviders lookup is done under bleService.lock; the event is then
            // appended under the connection's own eventLock.
            BleConnectionInfo connectionInfo = null;
            synchronized (bleService.lock) {
                connectionInfo = (BleConnectionInfo) bleService.gattProviders.get(keyId);
            }
            if (connectionInfo != null) {
                // The event value is p1 and p2 as two upper-case hex pairs, e.g. FE and 05 give
                // "FE05"; with no connection entry the reason is only logged.
                HashMap<String, Object> event = EventReporter.buildEvent("disconenct_reason", String.format("%02x", Byte.valueOf(p1)).toUpperCase() + String.format("%02x", Byte.valueOf(p2)).toUpperCase());
                synchronized (connectionInfo.eventLock) {
                    connectionInfo.events.add(event);
                }
            }
        } else {
            // Any other 0xFF custom data goes to every registered status listener whose identity
            // keyId equals this key, so several callers for the same key each get a copy.
            boolean hasNotified = false;
            // registerLock is held for the whole loop, including the binder calls, so the listener
            // map cannot change while listeners are notified.
            synchronized (manager.registerLock) {
                Map<KeyIdentity, BleKeyContext> listeners = manager.statusListeners;
                for (Map.Entry<KeyIdentity, BleKeyContext> listenerEntry : listeners.entrySet()) {
                    KeyIdentity identity = listenerEntry.getKey();
                    if (identity.keyId.equals(keyId)) {
                        BleKeyContext record = listenerEntry.getValue();
                        try {
                            IBleService listener = record.listener;
                            byte[] keyIdBytes = ByteUtils.hexToBytes(keyId);
                            VehicleStatusListenerProxy proxy = (VehicleStatusListenerProxy) listener;
                            // The parcel is recycled on both the normal and the exception path, so
                            // it goes back to the pool either way.
                            Parcel parcel = Parcel.obtain();
                            try {
                                // Writes the interface token, the key id bytes and the custom data
                                // in that order for transaction code 5.
                                parcel.writeInterfaceToken("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
                                parcel.writeByteArray(keyIdBytes);
                                parcel.writeByteArray(dataTypeB);
                                // FLAG_ONEWAY with a null reply parcel means the call does not
                                // wait for the listener to run; hasNotified becomes true once
                                // transact returns, whatever its boolean result.
                                if (!proxy.binder.transact(5, parcel, null, IBinder.FLAG_ONEWAY)) {
                                    // unhandled transaction only touches the stub's default code
                                    int defaultCode = BleServiceStub.CODE_DEFAULT;
                                }
                                parcel.recycle();
                                hasNotified = true;
                            } catch (Throwable th) {
                                parcel.recycle();
                                throw th;
                            }
                        } catch (RemoteException e) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "notifyVehicleStatusListenerVehicleCustomEvent error for keyId : " + keyId + ", caller=" + identity.caller);
                        }
                    }
                }
            }
            // No matching listener, or every call failing, leaves only this log.
            if (!hasNotified) {
                ByteUtils.logInfo("ICCOA2_VehicleManager", "notifyVehicleStatusListenerVehicleCustomEvent no vehicleStatusListener for keyId : " + keyId);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.commandType) {
            // Mailbox command, reply type 10: the payload must be a single TLV, either a read with
            // tag 0x80 or a write with tag 0x81, addressing a mailbox of 2048 bytes for the key.
            case 0:
                VehicleManager manager = (VehicleManager) this.authCallback.owner;
                String keyId = this.keyId;
                byte[] data = this.payload;
                ByteUtils.logDebug("ICCOA2_VehicleManager", "handleMailBoxCmd keyId:" + keyId + ", data:" + ByteUtils.toHex(data));
                CallbackDispatcher bleConnection = manager.bleConnection;
                // Fewer than 5 bytes cannot hold a tag, a length and the 3-byte read value, so the
                // payload is refused with 8196.
                if (data == null || data.length < 5) {
                    LogHelper.logDataError(data, new StringBuilder("handleMailBoxCmd data error: "), "ICCOA2_VehicleManager");
                    if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                ArrayList<TlvEntry> entries = ByteUtils.parseTlv(data);
                // Exactly one TLV is allowed; extra entries are refused in the same way as a short
                // payload.
                if (entries.size() != 1) {
                    LogHelper.logDataError(data, new StringBuilder("handleMailBoxCmd data error: "), "ICCOA2_VehicleManager");
                    if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                TlvEntry entry = entries.get(0);
                // -128 and -127 are 0x80 and 0x81 as signed bytes.
                TlvTag tlvTagRead = new TlvTag((byte) -128);
                TlvTag tlvTagWrite = new TlvTag((byte) -127);
                if (tlvTagRead.equals(entry.tag)) {
                    // The read value must be exactly 3 bytes: offset high, offset low, length.
                    if (entry.data == null || entry.data.length != 3) {
                        LogHelper.logDataError(data, new StringBuilder("handleMailBoxCmd data error for read: "), "ICCOA2_VehicleManager");
                        if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                            return;
                        }
                        return;
                    }
                    // The offset is big-endian and the length is one unsigned byte; e.g. value 01
                    // 00 10 asks for 16 bytes at offset 256.
                    int offsetRead = ((entry.data[0] & 255) << 8) + (entry.data[1] & 255);
                    int dataLength = entry.data[2] & 255;
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleMailBoxCmd read keyId:" + keyId + ", offset:" + offsetRead + ", length:" + dataLength);
                    // Only the start offset is bounded here; the length (0 to 255) is passed to
                    // readMailbox as given.
                    if (offsetRead >= 2048) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd offset error for read, offset=" + offsetRead);
                        if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                            return;
                        }
                        return;
                    }
                    // A null result is sent as an empty value rather than an error, so the reply
                    // still carries status 8192 and an empty 0x82 TLV.
                    byte[] bArrReadMailbox = VehicleManager.readMailbox(keyId, offsetRead, dataLength, null);
                    if (bArrReadMailbox == null) {
                        bArrReadMailbox = new byte[0];
                    }
                    // -126 is 0x82, the tag of the read reply.
                    TlvTag tlvTag = new TlvTag((byte) -126);
                    TlvEntry finalResult = new TlvEntry(tlvTag, bArrReadMailbox);
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleMailBoxCmd read finalResult:" + ByteUtils.toHex(finalResult.toBytes()));
                    if (!bleConnection.sendDataType(keyId, 10, 8192, finalResult.toBytes())) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData fail");
                        return;
                    }
                    return;
                }
                // Any tag other than 0x80 or 0x81 is refused with 8196.
                if (!tlvTagWrite.equals(entry.tag)) {
                    LogHelper.logDataError(data, new StringBuilder("handleMailBoxCmd data error for tag: "), "ICCOA2_VehicleManager");
                    if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                // The write value needs the 2-byte offset plus at least one data byte.
                if (entry.data == null || entry.data.length < 3) {
                    LogHelper.logDataError(data, new StringBuilder("handleMailBoxCmd data error for write: "), "ICCOA2_VehicleManager");
                    if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                // Same big-endian offset as a read, and every byte after it is data; e.g. 00 10 AA
                // BB writes two bytes at offset 16.
                int offsetWrite = ((entry.data[0] & 255) << 8) + (entry.data[1] & 255);
                byte[] dataToWrite = new byte[entry.data.length - 2];
                System.arraycopy(entry.data, 2, dataToWrite, 0, entry.data.length - 2);
                StringBuilder writeLog = new StringBuilder("handleMailBoxCmd write keyId:");
                writeLog.append(keyId);
                writeLog.append(", offset:");
                writeLog.append(offsetWrite);
                writeLog.append(", dataToWrite:");
                LogHelper.appendHex(dataToWrite, writeLog, ", dataLength:");
                ByteUtils.logDebug("ICCOA2_VehicleManager", writeLog.append(dataToWrite.length).toString());
                // Both the start and the end are bounded: offset 2040 with 10 bytes ends at 2050
                // and is refused, while offset 2040 with 8 bytes ends exactly at 2048 and is
                // allowed.
                if (offsetWrite >= 2048) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd offset error for write, offset=" + offsetWrite);
                    if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                if (offsetWrite + dataToWrite.length > 2048) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd data is more than max mailbox size");
                    if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                // A result of 0 is answered with 8192; any other result gets 8196, the same status
                // as malformed input.
                int result = VehicleManager.writeMailbox(offsetWrite, null, keyId, dataToWrite);
                if (result == 0) {
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleMailBoxCmd write succ");
                    if (!bleConnection.sendDataType(keyId, 10, 8192, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData fail");
                        return;
                    }
                    return;
                }
                ByteUtils.logDebug("ICCOA2_VehicleManager", "handleMailBoxCmd write fail");
                if (!bleConnection.sendDataType(keyId, 10, 8196, new byte[0])) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "handleMailBoxCmd sendData STATUS_TLV_INVALID fail");
                    return;
                }
                return;
            // Range request, reply type 1: only keys in authedKeys may range, and failures after
            // the length check go through notifyRangeFail rather than a type-1 reply.
            case 1:
                VehicleAuthCallback auth = this.authCallback;
                String keyId2 = this.keyId;
                byte[] data2 = this.payload;
                VehicleManager manager2 = (VehicleManager) auth.owner;
                ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyRangeData keyId=" + keyId2 + ", data=" + ByteUtils.toHex(data2));
                // Under 3 bytes, shorter than one minimal TLV, the request is refused with 8196.
                if (data2 == null || data2.length < 3) {
                    LogHelper.logDataError(data2, new StringBuilder("handleNotifyRangeData data error: "), "ICCOA2_VehicleManager");
                    if (!manager2.bleConnection.sendDataType(keyId2, 1, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                // authedKeys is checked under authLock; an unauthed key fails with type byte -1
                // because the request type is not parsed yet.
                synchronized (manager2.authLock) {
                    if (!manager2.authedKeys.contains(keyId2)) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData keyId not authed : " + keyId2);
                        manager2.notifyRangeFail(keyId2, (byte) -1);
                        return;
                    }
                }
                // Tags 0x50 to 0x53 carry the request type, the action, the timeout in rounds and
                // the UWB parameter block.
                TlvTag tlvRequestType = new TlvTag((byte) 80);
                TlvTag tlvRequestAction = new TlvTag((byte) 81);
                TlvTag tlvRequestTimeOut = new TlvTag((byte) 82);
                TlvTag tlvUwbParam = new TlvTag((byte) 83);
                byte[] uwbParam = null;
                ArrayList<TlvEntry> entries2 = ByteUtils.parseTlv(data2);
                byte requestType = 0;
                byte requestAction = 0;
                int maxRangingRound = 0;
                // A repeated tag overwrites the earlier value, and a malformed one aborts the
                // whole request with type -1.
                for (TlvEntry entry2 : entries2) {
                    if (tlvRequestType.equals(entry2.tag)) {
                        if (entry2.data != null && entry2.data.length == 1) {
                            requestType = entry2.data[0];
                        } else {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData requestType parse fail");
                            manager2.notifyRangeFail(keyId2, (byte) -1);
                            return;
                        }
                    } else if (tlvRequestAction.equals(entry2.tag)) {
                        if (entry2.data != null && entry2.data.length == 1) {
                            requestAction = entry2.data[0];
                        } else {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData requestAction parse fail");
                            manager2.notifyRangeFail(keyId2, (byte) -1);
                            return;
                        }
                    } else if (tlvRequestTimeOut.equals(entry2.tag)) {
                        if (entry2.data != null && entry2.data.length == 1) {
                            // Read unsigned, so 0xFF becomes 255 rather than -1.
                            maxRangingRound = entry2.data[0] & 0xff;
                        } else {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData requestTimeout parse fail");
                            manager2.notifyRangeFail(keyId2, (byte) -1);
                            return;
                        }
                    } else if (tlvUwbParam.equals(entry2.tag)) {
                        uwbParam = entry2.data;
                        // The UWB block must be at least 6 bytes here; its inner TLVs are checked
                        // only when requestType is 2.
                        if (uwbParam == null || uwbParam.length < 6) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData uwbParam parse fail");
                            manager2.notifyRangeFail(keyId2, (byte) -1);
                            return;
                        }
                    } else {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "handleNotifyRangeData ignore unknown TAG:" + entry2.tag);
                    }
                }
                // A non-UWB start (action 1) with no timeout gets 180 rounds, which the BLE RSSI
                // path turns into a 180000 ms timer.
                if (requestType != 2 && requestAction == 1 && maxRangingRound == 0) {
                    maxRangingRound = 180;
                }
                ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyRangeData requestType=" + ((int) requestType) + ", requestAction=" + ((int) requestAction) + ", requestTimeout=" + maxRangingRound + ", uwbParam=" + ByteUtils.toHex(uwbParam));
                // BLE RSSI ranging: action 1 starts and action 2 stops ranging for the key; any
                // other action fails with the request type.
                if (requestType == 0) {
                    if (requestAction != 1 && requestAction != 2) {
                        String actionError = new StringBuilder("handleNotifyRangeData ble rssi requestAction illegal=").append((int) requestAction).toString();
                        ByteUtils.logError("ICCOA2_VehicleManager", actionError);
                        manager2.notifyRangeFail(keyId2, requestType);
                        return;
                    }
                    // proprietaryLock keeps the proprietaryKeys set, the keyInfoStore range key
                    // and the pending timer message in step for one key.
                    synchronized (manager2.proprietaryLock) {
                        if (requestAction == 1) {
                            // A second start for a key already ranging fails instead of restarting
                            // it.
                            if (manager2.proprietaryKeys.contains(keyId2)) {
                                ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData already BLE RSSI ranging of key:" + keyId2);
                                manager2.notifyRangeFail(keyId2, requestType);
                            } else {
                                manager2.keyInfoStore.addRangeKey(keyId2);
                                // Removing first leaves a single pending what=0 message with this
                                // keyId as obj; the delay is rounds times 1000 ms, e.g. 30 rounds
                                // give 30000 ms.
                                manager2.messageHandler.removeMessages(0, keyId2);
                                manager2.messageHandler.sendMessageDelayed(manager2.messageHandler.obtainMessage(0, keyId2), maxRangingRound * 1000);
                                // A failed reply is logged, but the key is still recorded as
                                // ranging.
                                if (!manager2.bleConnection.sendDataType(keyId2, 1, 8192, new byte[0])) {
                                    ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData sendData fail");
                                }
                                manager2.proprietaryKeys.add(keyId2);
                            }
                        } else if (!manager2.proprietaryKeys.contains(keyId2)) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData no BLE RSSI ranging of key:" + keyId2);
                            manager2.notifyRangeFail(keyId2, requestType);
                        } else {
                            manager2.keyInfoStore.removeRangeKey(keyId2);
                            manager2.messageHandler.removeMessages(0, keyId2);
                            if (!manager2.bleConnection.sendDataType(keyId2, 1, 8192, new byte[0])) {
                                ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData sendData fail");
                            }
                            manager2.proprietaryKeys.remove(keyId2);
                        }
                    }
                    return;
                }
                // UWB ranging needs a mailboxStore, a key accepted by ApduConfig.isAnyKeyType, an
                // action from 1 to 4 and a UWB parameter block.
                if (requestType == 2) {
                    if (manager2.mailboxStore == null) {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "handleNotifyRangeData uwb device not supported");
                        manager2.notifyRangeFail(keyId2, requestType);
                        return;
                    }
                    if (!ApduConfig.isAnyKeyType(keyId2)) {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "handleNotifyRangeData uwb not allowed keyId");
                        manager2.notifyRangeFail(keyId2, requestType);
                        return;
                    }
                    if (requestAction != 1 && requestAction != 2 && requestAction != 3 && requestAction != 4) {
                        String actionError = new StringBuilder("handleNotifyRangeData uwb requestAction illegal=").append((int) requestAction).toString();
                        ByteUtils.logError("ICCOA2_VehicleManager", actionError);
                        manager2.notifyRangeFail(keyId2, requestType);
                        return;
                    }
                    if (uwbParam == null) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyRangeData uwb uwbParam is empty");
                        manager2.notifyRangeFail(keyId2, requestType);
                        return;
                    }
                    String error = null;
                    // Inner tags: 0x00 session id, 0x02 timeout, 0x09 ranging duration and 0x1B
                    // (27) slots per RR.
                    TlvTag tlvTagSessionId = new TlvTag((byte) 0);
                    TlvTag tlvTagTimeout = new TlvTag((byte) 2);
                    TlvTag tlvTagDuration = new TlvTag((byte) 9);
                    TlvTag tlvTagSlotsPerRR = new TlvTag((byte) 27);
                    byte[] uwbSessionId = null;
                    byte[] uwbSessionIdBE = new byte[4];
                    int uwbSessionIdInt = 0;
                    int uwbTimeout = 0;
                    int uwbRangingDuration = 0;
                    int uwbSlotsPerRR = 0;
                    // The first bad inner value sets error and breaks out, so later entries are
                    // not examined.
                    ArrayList<TlvEntry> tlvParams = ByteUtils.parseTlv(uwbParam);
                    for (TlvEntry tlvEntry : tlvParams) {
                        if (tlvTagSessionId.equals(tlvEntry.tag)) {
                            uwbSessionId = tlvEntry.data;
                            if (uwbSessionId != null && uwbSessionId.length == 4) {
                                // the id arrives little-endian; uwbSessionIdBE holds the reversed bytes
                                uwbSessionIdBE[0] = uwbSessionId[3];
                                uwbSessionIdBE[1] = uwbSessionId[2];
                                uwbSessionIdBE[2] = uwbSessionId[1];
                                uwbSessionIdBE[3] = uwbSessionId[0];
                                // Little-endian sum of the same four bytes; e.g. 01 02 03 04 gives
                                // 0x04030201 = 67305985 and uwbSessionIdBE 04 03 02 01, and a top
                                // byte of 0x80 or more makes the int negative.
                                uwbSessionIdInt = (uwbSessionId[0] & 0xff) + ((uwbSessionId[1] & 0xff) << 8) + ((uwbSessionId[2] & 0xff) << 16) + ((uwbSessionId[3] & 0xff) << 24);
                            } else {
                                error = new StringBuilder("handleNotifyRangeData uwb uwbSessionId value illegal=").append(ByteUtils.toHex(tlvEntry.data)).toString();
                                break;
                            }
                        } else if (tlvTagTimeout.equals(tlvEntry.tag)) {
                            if (tlvEntry.data != null && tlvEntry.data.length == 2) {
                                // Little-endian unsigned 16-bit value, 0 to 65535; e.g. 2C 01 is
                                // 300, and anything above 3600 is refused.
                                uwbTimeout = (tlvEntry.data[0] & 0xff) + ((tlvEntry.data[1] & 0xff) << 8);
                                // For a key accepted by isSpecialKeyId a zero timeout becomes -1,
                                // which passes both the 3600 check and the later missing-timeout
                                // checks.
                                if (uwbTimeout == 0 && BleConstants.isSpecialKeyId(keyId2)) {
                                    ByteUtils.logWarn("ICCOA2_VehicleManager", "handleNotifyRangeData uwb uwbTimeout mi temp debug not limit");
                                    uwbTimeout = -1;
                                }
                                if (uwbTimeout > 3600) {
                                    error = new StringBuilder("handleNotifyRangeData uwb uwbTimeout is higher than 3600").append(uwbTimeout).toString();
                                    break;
                                }
                            } else {
                                error = new StringBuilder("handleNotifyRangeData uwb uwbTimeout value illegal=").append(ByteUtils.toHex(tlvEntry.data)).toString();
                                break;
                            }
                        } else if (tlvTagDuration.equals(tlvEntry.tag)) {
                            if (tlvEntry.data != null && tlvEntry.data.length == 4) {
                                // Little-endian 32-bit value; e.g. 60 00 00 00 is exactly 96 and
                                // passes, while a value with the top bit set is negative and fails
                                // the minimum.
                                uwbRangingDuration = (tlvEntry.data[0] & 0xff) + ((tlvEntry.data[1] & 0xff) << 8) + ((tlvEntry.data[2] & 0xff) << 16) + ((tlvEntry.data[3] & 0xff) << 24);
                                if (uwbRangingDuration < 96) {
                                    error = new StringBuilder("handleNotifyRangeData uwb uwbRangingDuration is lower than 96").append(uwbRangingDuration).toString();
                                    break;
                                }
                            } else {
                                error = new StringBuilder("handleNotifyRangeData uwb uwbRangingDuration value illegal=").append(ByteUtils.toHex(tlvEntry.data)).toString();
                                break;
                            }
                        } else if (tlvTagSlotsPerRR.equals(tlvEntry.tag)) {
                            if (tlvEntry.data == null || tlvEntry.data.length != 1) {
                                error = new StringBuilder("handleNotifyRangeData uwb uwbSlotsPerRR value illegal=").append(ByteUtils.toHex(tlvEntry.data)).toString();
                                break;
                            } else {
                                // Unsigned byte, so 0 counts as missing and is refused for START
                                // below.
                                uwbSlotsPerRR = tlvEntry.data[0] & 0xff;
                            }
                        } else {
                            ByteUtils.logWarn("ICCOA2_VehicleManager", "handleNotifyRangeData uwb ignore unknown TAG:" + tlvEntry.tag);
                        }
                    }
                    // Required fields: a 4-byte session id for every action; START (action 1) also
                    // needs a nonzero timeout, duration and slots; RESUME (action 3) needs a
                    // nonzero timeout; actions 2 and 4 need only the session id.
                    if (error == null) {
                        if (uwbSessionId == null || uwbSessionId.length != 4) {
                            error = "handleNotifyRangeData uwb lost uwbSessionId";
                        } else if (requestAction == 1) {
                            if (uwbTimeout == 0) {
                                error = "handleNotifyRangeData uwb START lost uwbTimeout";
                            } else if (uwbRangingDuration == 0) {
                                error = "handleNotifyRangeData uwb START lost uwbRangingDuration";
                            } else if (uwbSlotsPerRR == 0) {
                                error = "handleNotifyRangeData uwb START lost uwbSlotsPerRR";
                            }
                        } else if (requestAction == 3 && uwbTimeout == 0) {
                            error = "handleNotifyRangeData uwb RESUME lost uwbTimeout";
                        }
                    }
                    if (error != null) {
                        ByteUtils.logError("ICCOA2_VehicleManager", error);
                        manager2.notifyRangeFail(keyId2, requestType);
                        return;
                    }
                    // The session id is passed both as reversed bytes and as the little-endian
                    // int; no sendDataType reply is made here on this path.
                    manager2.mailboxStore.handleUwbRangeAction(keyId2, requestAction, uwbSessionIdBE, uwbSessionIdInt, uwbTimeout, uwbRangingDuration, uwbSlotsPerRR);
                    return;
                }
                // Request types other than 0 and 2 fail with their own type byte.
                String error2 = new StringBuilder("handleNotifyRangeData not support requestType=").append((int) requestType).toString();
                ByteUtils.logError("ICCOA2_VehicleManager", error2);
                manager2.notifyRangeFail(keyId2, requestType);
                return;
            // Caps search, reply type 8: the payload is 0x80, a length byte equal to the bytes
            // that follow, then one byte per requested capability; e.g. 80 01 81 asks for the
            // ranging capability.
            case 2:
                VehicleManager manager3 = (VehicleManager) this.authCallback.owner;
                CallbackDispatcher bleConnection2 = manager3.bleConnection;
                String keyId3 = this.keyId;
                byte[] data3 = this.payload;
                if (data3 == null || data3.length < 3) {
                    LogHelper.logDataError(data3, new StringBuilder("handleDeviceCapsSearchCmd data format error:"), "ICCOA2_VehicleManager");
                    if (!bleConnection2.sendDataType(keyId3, 8, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                ByteBuffer buffer = ByteBuffer.wrap(data3);
                byte targetDeviceCapsTag = buffer.get();
                // -128 is 0x80 as a signed byte.
                if (targetDeviceCapsTag != -128) {
                    LogHelper.logDataError(data3, new StringBuilder("handleDeviceCapsSearchCmd data format error(tag):"), "ICCOA2_VehicleManager");
                    if (!bleConnection2.sendDataType(keyId3, 8, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                // Reads the length byte and compares it with the bytes left; e.g. 80 02 81 is
                // refused because one byte follows, not two.
                if ((buffer.get() & 0xff) != buffer.remaining()) {
                    LogHelper.logDataError(data3, new StringBuilder("handleDeviceCapsSearchCmd data format error(length):"), "ICCOA2_VehicleManager");
                    if (!bleConnection2.sendDataType(keyId3, 8, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                // Starts empty and unknown capability bytes add nothing, so a request of only
                // unknown caps is still answered with 8192 and an empty body.
                byte[] finalCaps = new byte[0];
                while (buffer.hasRemaining()) {
                    byte targetCap = buffer.get();
                    // -127 is 0x81; a repeated 0x81 appends the answer again.
                    if (targetCap == -127) {
                        if (manager3.mailboxStore == null) {
                            byte[] capData = CAPS_BLE_RSSI;
                            finalCaps = ByteUtils.concat(finalCaps, capData);
                        } else if (ApduConfig.isAnyKeyType(keyId3)) {
                            byte[] capData2 = CAPS_BLE_RSSI_UWB;
                            finalCaps = ByteUtils.concat(finalCaps, capData2);
                        } else {
                            ByteUtils.logDebug("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd UWB not allowed keyId, only report ble rssi");
                            byte[] capData3 = CAPS_BLE_RSSI;
                            finalCaps = ByteUtils.concat(finalCaps, capData3);
                        }
                    } else {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd unknown targetCap:" + Integer.toHexString(targetCap & 0xff).toUpperCase());
                    }
                }
                // For a key accepted by isSpecialKeyId, a 12-character hex value from
                // DigitalKeyStore adds tag 0x82 with 6 bytes; an empty or wrong-length value is
                // logged and the rest is still sent.
                if (BleConstants.isSpecialKeyId(keyId3)) {
                    String bleRandom = DigitalKeyStore.getInstance().getMiExtraBleValue();
                    if (TextUtils.isEmpty(bleRandom) || bleRandom.length() != 12) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd mi car get wrong bleRandom=" + bleRandom);
                    } else {
                        byte[] customData = CAPS_BLE_RANDOM_HEADER;
                        finalCaps = ByteUtils.concat(finalCaps, ByteUtils.concat(customData, ByteUtils.hexToBytes(bleRandom)));
                    }
                }
                ByteUtils.logDebug("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd finalCaps=" + ByteUtils.toHex(finalCaps));
                if (!bleConnection2.sendDataType(keyId3, 8, 8192, finalCaps)) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "handleDeviceCapsSearchCmd sendData fail");
                    return;
                }
                return;
            case 3:
                handleNotifyVehicleEvent();
                return;
            // Server custom data request, reply type 4: the payload is 0x8D (-115) 0x03, then a
            // 2-byte big-endian offset and a 1-byte length selecting part of the stored hex custom
            // data.
            case 4:
                VehicleManager manager4 = (VehicleManager) this.authCallback.owner;
                CallbackDispatcher bleConnection3 = manager4.bleConnection;
                String keyId4 = this.keyId;
                byte[] data4 = this.payload;
                // Five bytes is exactly the fixed layout; longer payloads pass, and the extra
                // bytes are ignored.
                if (data4 == null || data4.length < 5) {
                    LogHelper.logDataError(data4, new StringBuilder("handleNotifyBleDataOfServerCustom data error:"), "ICCOA2_VehicleManager");
                    if (!bleConnection3.sendDataType(keyId4, 4, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                ByteBuffer buffer2 = ByteBuffer.wrap(data4);
                byte mainType = buffer2.get();
                byte subType = buffer2.get();
                if (mainType != -115 || subType != 3) {
                    LogHelper.logDataError(data4, new StringBuilder("handleNotifyBleDataOfServerCustom data error:"), "ICCOA2_VehicleManager");
                    if (!bleConnection3.sendDataType(keyId4, 4, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                int dataOffset = ((buffer2.get() & 0xff) << 8) + (buffer2.get() & 0xff);
                int dataLength = buffer2.get() & 0xff;
                // Without stored device info the reply is 8197, which the log calls
                // STATUS_VEHICLE_NOT_SUPPORT.
                BleDeviceInfo deviceInfo = DigitalKeyStore.getInstance().getDeviceInfo(keyId4);
                if (deviceInfo == null) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom no deviceInfo for keyId:" + keyId4);
                    if (!bleConnection3.sendDataType(keyId4, 4, 8197, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData STATUS_VEHICLE_NOT_SUPPORT fail");
                        return;
                    }
                    return;
                }
                String customDataString = deviceInfo.deviceName;
                // With no custom data, a key accepted by isSpecialKeyId gets 8192 with an empty
                // body, and any other key gets 8197.
                if (TextUtils.isEmpty(customDataString)) {
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom no customData for keyId:" + keyId4);
                    if (BleConstants.isSpecialKeyId(keyId4)) {
                        if (!bleConnection3.sendDataType(keyId4, 4, 8192, new byte[0])) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData empty fail");
                            return;
                        }
                        return;
                    }
                    if (!bleConnection3.sendDataType(keyId4, 4, 8197, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData STATUS_VEHICLE_NOT_SUPPORT fail");
                        return;
                    }
                    return;
                }

                // Decoded outside the try, so only range errors from subBytes are turned into
                // 8197.
                byte[] fullCustomData = ByteUtils.hexToBytes(customDataString);
                try {
                    // For a key accepted by isSpecialKeyId, offset 0 with length 0 returns all the
                    // stored data; other keys take the general slice below, even for that request.
                    if (BleConstants.isSpecialKeyId(keyId4) && dataOffset == 0 && dataLength == 0) {
                        byte[] targetCustomData = ByteUtils.subBytes(fullCustomData, 0, fullCustomData.length);
                        TlvEntry finalResult = new TlvEntry(new TlvTag((byte) -114), targetCustomData);
                        ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom keyId=" + keyId4 + ", fullCustomData=" + customDataString + ", dataOffset=" + dataOffset + ", dataLength=" + dataLength + ", targetCustomData=" + ByteUtils.toHex(targetCustomData));
                        if (!bleConnection3.sendDataType(keyId4, 4, 8192, finalResult.toBytes())) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData fail");
                            return;
                        }
                        return;
                    }
                    // The part selected by dataOffset and dataLength through subBytes is wrapped
                    // in tag 0x8E (-114).
                    byte[] targetCustomData2 = ByteUtils.subBytes(fullCustomData, dataOffset, dataLength);
                    TlvEntry finalResult2 = new TlvEntry(new TlvTag((byte) -114), targetCustomData2);
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom keyId=" + keyId4 + ", fullCustomData=" + customDataString + ", dataOffset=" + dataOffset + ", dataLength=" + dataLength + ", targetCustomData=" + ByteUtils.toHex(targetCustomData2));
                    if (!bleConnection3.sendDataType(keyId4, 4, 8192, finalResult2.toBytes())) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData fail");
                        return;
                    }
                    return;
                } catch (IndexOutOfBoundsException e) {
                    ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom IndexOutOfBoundsException keyId=" + keyId4 + ", fullCustomData=" + customDataString + ", dataOffset=" + dataOffset + ", dataLength=" + dataLength);
                    if (!bleConnection3.sendDataType(keyId4, 4, 8197, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyBleDataOfServerCustom sendData STATUS_VEHICLE_NOT_SUPPORT fail");
                        return;
                    }
                    return;
                }
            // Passive entry status, reply type 7: only the exact 3-byte prefix 0x53 0x01 0x01 is
            // accepted, and anything else is refused with 8196.
            case 5:
                VehicleManager manager5 = (VehicleManager) this.authCallback.owner;
                CallbackDispatcher bleConnection4 = manager5.bleConnection;
                String keyId5 = this.keyId;
                byte[] data5 = this.payload;
                if (data5 == null || data5.length < 3) {
                    LogHelper.logDataError(data5, new StringBuilder("handleNotifyPassiveEntryStatusCmd data format error:"), "ICCOA2_VehicleManager");
                    if (!bleConnection4.sendDataType(keyId5, 7, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyPassiveEntryStatusCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                ByteBuffer buffer3 = ByteBuffer.wrap(data5);
                byte mainType2 = buffer3.get();
                byte subType2 = buffer3.get();
                byte statusValue = buffer3.get();
                if (mainType2 != 83 || subType2 != 1 || statusValue != 1) {
                    LogHelper.logDataError(data5, new StringBuilder("handleNotifyPassiveEntryStatusCmd data value error:"), "ICCOA2_VehicleManager");
                    if (!bleConnection4.sendDataType(keyId5, 7, 8196, new byte[0])) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyPassiveEntryStatusCmd sendData STATUS_TLV_INVALID fail");
                        return;
                    }
                    return;
                }
                BleDeviceInfo deviceInfo2 = DigitalKeyStore.getInstance().getDeviceInfo(keyId5);
                // An unknown key is answered with TLV 0x53 holding 0xFF and status 8192, and the
                // manager is not notified.
                if (deviceInfo2 == null) {
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyPassiveEntryStatusCmd keyId=" + keyId5 + " BleDeviceInfo not found");
                    byte[] statusBytes = {-1};
                    TlvEntry finalResult3 = new TlvEntry(new TlvTag((byte) 83), statusBytes);
                    if (!bleConnection4.sendDataType(keyId5, 7, 8192, finalResult3.toBytes()) ) {
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleNotifyPassiveEntryStatusCmd sendData fail");
                        return;
                    }
                    return;
                }
                // A keyRole of 0 leads to the record being rebuilt from its stored fields with the
                // constant 1 in the constructor slot after decryptState, then saved back;
                // notifyPassiveEntryStatus then reads the rebuilt record's keyRole.
                if (deviceInfo2.keyRole == 0) {
                    ByteUtils.logDebug("ICCOA2_VehicleManager", "handleNotifyPassiveEntryStatusCmd keyId=" + keyId5 + ", init KeyPassiveEntryStatus");
                    // The local names differ from the fields they hold; the constructor arguments
                    // follow the fields, not the names.
                    String name = deviceInfo2.keyId;
                    String address = deviceInfo2.bleKey;
                    String token = deviceInfo2.irk;
                    String uuid = deviceInfo2.publicAddress;
                    String model = deviceInfo2.bondedAddress;
                    boolean paired = deviceInfo2.autoConnect;
                    int version = deviceInfo2.keyType;
                    String customData = deviceInfo2.deviceName;
                    boolean locked = deviceInfo2.suspended;
                    int slot = deviceInfo2.decryptState;
                    boolean trusted = deviceInfo2.keyExpired;
                    long createdAt = deviceInfo2.updateTime;
                    BleDeviceInfo bleDeviceInfo = new BleDeviceInfo(name, address, token, uuid, model, paired, customData, locked, slot, 1, trusted, version, createdAt);
                    deviceInfo2 = bleDeviceInfo;
                    DigitalKeyStore.getInstance().putBleDeviceInfo(keyId5, bleDeviceInfo);
                }
                // No type-7 reply is sent on this path; the status goes to the manager instead.
                manager5.notifyPassiveEntryStatus(deviceInfo2.keyRole, keyId5);
                return;
            // Any other commandType is a UWB config command, reply type 9; without a mailboxStore,
            // or for a key not accepted by isAnyKeyType, the answer is status 8192 with an empty
            // body.
            default:
                VehicleManager manager6 = (VehicleManager) this.authCallback.owner;
                CallbackDispatcher bleConnection5 = manager6.bleConnection;
                String keyId6 = this.keyId;
                if (manager6.mailboxStore != null) {
                    if (!ApduConfig.isAnyKeyType(keyId6)) {
                        ByteUtils.logWarn("ICCOA2_VehicleManager", "handleUwbConfigCmd UWB not allowed keyId");
                        if (bleConnection5.sendDataType(keyId6, 9, 8192, new byte[0])) {
                            return;
                        }
                        ByteUtils.logError("ICCOA2_VehicleManager", "handleUwbConfigCmd sendData UWB not supported fail");
                        return;
                    }
                    byte[] data6 = this.payload;
                    // A non-empty payload is passed whole to mailboxStore.handleUwbConfigCmd with
                    // no reply from here, while null or empty is refused with 8196.
                    if (data6 != null && data6.length != 0) {
                        manager6.mailboxStore.handleUwbConfigCmd(keyId6, data6);
                        return;
                    } else {
                        if (!bleConnection5.sendDataType(keyId6, 9, 8196, new byte[0])) {
                            ByteUtils.logError("ICCOA2_VehicleManager", "handleUwbConfigCmd sendData STATUS_TLV_INVALID fail");
                            return;
                        }
                        return;
                    }
                }
                ByteUtils.logWarn("ICCOA2_VehicleManager", "handleUwbConfigCmd UWB not supported!!!");
                if (bleConnection5.sendDataType(keyId6, 9, 8192, new byte[0])) {
                    return;
                }
                ByteUtils.logError("ICCOA2_VehicleManager", "handleUwbConfigCmd sendData UWB not supported fail");
                return;
        }
    }
}
