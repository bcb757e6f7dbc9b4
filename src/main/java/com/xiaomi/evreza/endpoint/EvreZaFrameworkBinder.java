/*
 * Implements the binder side of the digital-key service: each incoming call checks its caller,
 * works on shared static state held by EvreZaService, and answers through the callback it was
 * given. Most results are Bundles whose int "type" says which extra is filled: 4 plain success, 1
 * key data, 2 sharing session, 3 id list, 5 int list, 6 byte array, 7 count or string, 8 boolean.
 * prepare must run first: it sets the OEM and brand ids and the locks and flags that createEvreZa,
 * the sharing methods and putData read later. putData is the synchronous path for pushed data and
 * returns its reply bytes directly.
 */
package com.xiaomi.evreza.endpoint;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.ccc.api.EvreZaAccessProfile;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.api.EvreZaSharingSession;
import com.xiaomi.evreza.ccc.api.EvreZaSignatureResult;
import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaEventCallback;
import com.xiaomi.evreza.ccc.api.IEvreZaFramework;
import com.xiaomi.evreza.ccc.api.IEvreZaRkeCallback;
import com.xiaomi.evreza.ccc.api.ISharingEventCallback;
import com.xiaomi.evreza.ccc.api.KeyConfigurationData;
import com.xiaomi.evreza.ccc.keyshare.GenericSharingData;
import com.xiaomi.evreza.ccc.keyshare.SlotManager;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.ccc.storage.KeyShareRecord;
import com.xiaomi.evreza.ccc.keyshare.KeyShareFriend;
import com.xiaomi.evreza.ccc.keyshare.KeyShareHandler;
import com.xiaomi.evreza.ccc.keyshare.KeyShareOwner;
import com.xiaomi.evreza.ccc.keyshare.SharingCancelledException;
import com.xiaomi.evreza.ccc.keyshare.ShareMessageException;
import com.xiaomi.evreza.ccc.keyshare.DuplicateDeleteException;
import com.xiaomi.evreza.ccc.keyshare.ShareErrorException;
import com.xiaomi.evreza.ccc.keyshare.MailboxQueryIoException;
import com.xiaomi.evreza.ccc.keyshare.NoValidSlotIdException;
import com.xiaomi.evreza.ccc.keyshare.DeletedMailboxException;
import com.xiaomi.evreza.ccc.keyshare.OccupiedMailboxException;
import com.xiaomi.evreza.ccc.keyshare.SelfOccupiedMailboxException;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import app.ble.BleNotReadyException;
import app.ble.ConnectionManager;
import app.ble.DkmDispatcher;
import app.ble.DkmParser;
import app.ble.UwbNotificationHandler;
import app.ble.VehicleConnection;
import util.ByteUtils;
import app.uwb.LogHelper;
import evreza.rke.RkeAuthenticator;
import evreza.rke.RkeListManager;
import app.share.KtsClient;
import tlv.TlvParser;
import flags.KeyFlagManager;
import auth.KeyRemover;
import codec.Base64Codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cross-process calls arrive on binder threads, so each method runs on the caller's binder thread.
 * The server, secure-element and BLE work inside them runs synchronously on that thread.
 */
public final class EvreZaFrameworkBinder extends IEvreZaFramework.Stub {
    /**
     * The owning service. It supplies the application context and package manager, parses the
     * cached key list, and exposes the bleReady flag that prepare reads at its end.
     */
    public final EvreZaService service;

    /**
     * Holds the service reference only; all other state is static on EvreZaService and the
     * managers.
     */
    public EvreZaFrameworkBinder(EvreZaService evreZaService) {
        this.service = evreZaService;
    }

    /**
     * Sends the activation string to the server through requestSignedData with the flag true,
     * paired with the owner OEM id. Success needs a reply equal byte for byte to the OK response;
     * any other reply gives 21129. The caller check (21127) runs before the proxy check (21126),
     * so an unknown caller is reported as such even while offline.
     */
    @Override
    public final void activate(String str, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api activate called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please activate key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        // When prepare has not set an OEM id, the literal "all" is sent in its place.
        String oemId = EvreZaService.ownerOemId;
        if (oemId == null) {
            oemId = "all";
        }
        // The server request and both callback outcomes happen only while
        // EvreZaService.initializing is false.
        if (!EvreZaService.initializing) {
            if (ByteUtils.equalsBytes(EvreZaService.tsmProxy.requestSignedData(true, str.getBytes(), oemId.getBytes()), VehicleProtocolConstants.responseOkBytes)) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 4);
                iEvreZaCallback.onResult(bundle);
            } else {
                iEvreZaCallback.onError(21129);
            }
        }
    }

    /**
     * Cancels an owner's share identified by mailboxId and reports the deletion to the server.
     * keyId and mailboxId must both be non-null, else 21128. sharingStatus picks the path: 2 with
     * no local share file deletes the friend key through the server; 1 or 2 with a local file
     * posts a cancel message to the mailbox and marks the record; 3 or 4 only report. Every path
     * that misses a success return ends in 22039.
     */
    @Override
    public final void cancelEvreZaSharing(String keyId, String sharedKeyId, String mailboxId, int sharingStatus, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api cancelEvreZaSharing called, sharing status: " + sharingStatus);
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (keyId == null || mailboxId == null) {
            Log.e("DKF-EvreZaService", "Wrong params, keyId = " + keyId + ", mailboxId = " + mailboxId);
            iEvreZaCallback.onError(21128);
            return;
        }
        // Status 2 without a local share file: the friend key is terminated with remoteTerminate
        // and the deletion is then reported, and both replies must be OK. With no proxy this
        // branch only logs and ends in 22039.
        if (sharingStatus == 2 && !DKStorageManager.checkEvreZaFile(this.service.getApplicationContext(), mailboxId)) {
            if (EvreZaService.tsmProxy == null) {
                Log.i("DKF-EvreZaService", "please delete key when network available");
            } else {
                Log.i("DKF-EvreZaService", "Delete friend key via server");
                byte[] terminateResponse = new UwbNotificationHandler(this.service.getApplicationContext()).remoteTerminate(keyId, new String[]{sharedKeyId});
                byte[] okResponse = VehicleProtocolConstants.responseOkBytes;
                // Because of the short-circuit &&, the deletion is reported only after the
                // terminate reply matches the OK bytes exactly. The report reply only has to pass
                // checkResponse.
                if (ByteUtils.equalsBytes(terminateResponse, okResponse) && ByteUtils.checkResponse(EvreZaService.tsmProxy.reportShareDeletion(keyId, mailboxId), okResponse)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 4);
                    iEvreZaCallback.onResult(bundle);
                    return;
                }
            }
            iEvreZaCallback.onError(22039);
            return;
        }
        if (DKStorageManager.checkEvreZaFile(this.service.getApplicationContext(), mailboxId)) {
            // The owner handler is rebuilt from the stored record under the lowercased mailbox id.
            // Two flags track progress: mailboxUpdated when the cancel reached the mailbox, and
            // recordUpdated when the local record was saved or when status 3 or 4 needs no local
            // change. Either flag is enough to report the deletion.
            KeyShareOwner keyShareOwner = (KeyShareOwner) KeyShareHandler.createFromRecord(this.service.getApplicationContext(), mailboxId.toLowerCase());
            boolean mailboxUpdated = false;
            boolean recordUpdated = false;
            if (sharingStatus == 1 || sharingStatus == 2) {
                if (keyShareOwner != null) {
                    Log.i("DKF-KeyShareOwner:", "updateMailboxSharingCanceled");
                    // The cancel is the owner-tagged payload, hex-encoded and sent as sharing data
                    // type 4. It carries the upper-cased key id as sharing id, the owner's
                    // mailboxIds as auth type and, when present, the activation options copied
                    // into a String array.
                    byte[] cancelData = KeyShareHandler.buildPayload(KeyShareHandler.TAG_OWNER);
                    GenericSharingData genericSharingData = new GenericSharingData();
                    genericSharingData.setSharingData(ByteUtils.toHex(cancelData));
                    genericSharingData.setSharingDataType(LogHelper.sharingDataType(4));
                    genericSharingData.setSharingId(keyShareOwner.keyId.toUpperCase());
                    genericSharingData.setAuthType(keyShareOwner.mailboxIds);
                    ArrayList activationOptionsList = keyShareOwner.activationOptionsList;
                    if (activationOptionsList != null) {
                        genericSharingData.setActivationOptions((String[]) activationOptionsList.toArray(new String[0]));
                    }
                    // Only after the mailbox accepts the update does the record move to stage
                    // "owner_cancel", the server get the new sharing data type, and the slot
                    // bitmap for this key and entry get reset. A failed save of that stage is
                    // logged and still counts as a mailbox update.
                    if (ByteUtils.checkResponse(keyShareOwner.updateMailbox(keyShareOwner.deviceClaim, keyShareOwner.url, genericSharingData), VehicleProtocolConstants.responseOkBytes)) {
                        Log.i("DKF-KeyShareOwner:", "update mailbox user cancel done");
                        Context ownerContext = keyShareOwner.context;
                        String recordId = keyShareOwner.mailboxId;
                        KeyShareRecord keyShareRecord = (KeyShareRecord) KeyShareHandler.loadShareRecord(ownerContext, recordId);
                        if (keyShareRecord != null) {
                            keyShareRecord.setShareStage("owner_cancel");
                            try {
                                DKStorageManager.saveRecord(ownerContext, keyShareRecord, recordId);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.i("DKF-KeyShare:", "Save share record fail!" + e);
                            }
                        }
                        TsmProxy.instance.reportSharingDataType(keyShareOwner.keyId, keyShareOwner.mailboxId, sharedKeyId, LogHelper.sharingDataType(4));
                        SlotManager.resetSlotBmp(keyShareOwner.context, keyShareOwner.keyId, keyShareOwner.selectedEntry);
                        mailboxUpdated = true;
                    }
                }
                // Whatever the mailbox result, the share record is then marked cancelled.
                // recordUpdated is set only if this save succeeds, so after an IOException the
                // outcome rests on mailboxUpdated alone.
                Context applicationContext = this.service.getApplicationContext();
                String recordKey = mailboxId.toLowerCase();
                Log.i("DKF-KeyShareOwner:", "updateSharingCanceled");
                KeyShareRecord sharingRecord = (KeyShareRecord) KeyShareHandler.loadShareRecord(applicationContext, recordKey);
                if (sharingRecord != null) {
                    sharingRecord.setSharingCanceled(true);
                    try {
                        DKStorageManager.saveRecord(applicationContext, sharingRecord, recordKey);
                        recordUpdated = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("DKF-KeyShareOwner:", "Save share record fail!" + e);
                    }
                }
            } else if (sharingStatus == 3 || sharingStatus == 4) {
                recordUpdated = true;
            }
            // Success needs at least one local change, a live proxy and an OK deletion report. For
            // example, status 3 with a local file sets recordUpdated and goes straight to the
            // report.
            if ((recordUpdated || mailboxUpdated) && EvreZaService.tsmProxy != null && ByteUtils.checkResponse(EvreZaService.tsmProxy.reportShareDeletion(keyId, mailboxId), VehicleProtocolConstants.responseOkBytes)) {
                Bundle bundle2 = new Bundle();
                bundle2.putInt("type", 4);
                iEvreZaCallback.onResult(bundle2);
                return;
            }
        } else if (EvreZaService.tsmProxy != null && ByteUtils.checkResponse(EvreZaService.tsmProxy.reportShareDeletion(keyId, mailboxId), VehicleProtocolConstants.responseOkBytes)) {
            Bundle bundle3 = new Bundle();
            bundle3.putInt("type", 4);
            iEvreZaCallback.onResult(bundle3);
            return;
        }
        iEvreZaCallback.onError(22039);
    }

    /**
     * Asks the server to cancel a sharing session. The string's bytes go into a session-id TLV
     * nested in a request TLV and are sent as command 4107 through sendRequest. The Pair's first
     * element says whether the request went through; when it is false the reply is taken as null
     * before the OK check. A failed OK check gives 22039.
     */
    @Override
    public final void cancelSharingSession(String str, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api cancelSharingSession called");
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        TsmProxy tsmProxy = EvreZaService.tsmProxy;
        if (tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (str == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
            return;
        }
        byte[] bytes = str.getBytes();
        Log.e("", "Cancel_session to server");
        byte[] sessionData = ByteUtils.buildTlv(VehicleProtocolConstants.sessionIdTag, bytes);
        Pair pair = tsmProxy.sendRequest(4107, ByteUtils.buildTlv(VehicleProtocolConstants.requestTag, sessionData));
        byte[] rsp;
        if (!(Boolean) pair.first) {
            Log.e("", "request tsm err, return");
            rsp = null;
        } else {
            rsp = (byte[]) pair.second;
        }
        Log.i("DKF-EvreZaService", "cancelSharingSession to server, rsp:" + ByteUtils.toHex(rsp));
        if (!ByteUtils.checkResponse(rsp, VehicleProtocolConstants.responseOkBytes)) {
            iEvreZaCallback.onError(22039);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        Log.i("DKF-EvreZaService", "api cancelSharingSession callback called");
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Needs a live BLE connection for keyId, else 21130, and sends the frame that
     * RkeAuthenticator.encodeKeyRange builds from functionIds and the boolean flag. Success means
     * only that the frame was handed to ConnectionManager.send, not that the vehicle answered.
     */
    @Override
    public final void changeRkeStatusSubscription(String keyId, int[] iArr, int[] functionIds, boolean z2, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api changeRkeStatusSubscription called, function id: " + Arrays.toString(functionIds));
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (ConnectionManager.instance == null || !ConnectionManager.isConnected(keyId)) {
            iEvreZaCallback.onError(21130);
            return;
        }
        ConnectionManager.getConnection(keyId).getRangingStore();
        ConnectionManager.send(keyId, RkeAuthenticator.encodeKeyRange(functionIds, z2));
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
    }

    @Override
    public final void confirmEvreZaSharing(String str, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
        }
    }

    /**
     * Continues a running remote action. The key id bytes, the single action byte and the two
     * function-id bytes from shortToBytes are written to the connection's RkeAuthenticator. Then
     * an 11-byte continue request, with an optional extra element, is framed by
     * DkmParser.buildFrame(3, 17, ...) and sent. Success is reported once the frame is handed to
     * send; needs a live connection, else 21130.
     */
    @Override
    public final void continueRkeAction(String keyId, int functionCode, int actionCode, byte[] extraData, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api continueRkeAction called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (ConnectionManager.instance == null || !ConnectionManager.isConnected(keyId)) {
            iEvreZaCallback.onError(21130);
            return;
        }
        RkeAuthenticator rangingStore = ConnectionManager.getConnection(keyId).getRangingStore();
        rangingStore.signingKey = ByteUtils.fromHex(keyId);
        byte action = (byte) actionCode;
        rangingStore.secret = new byte[]{action};
        byte[] functionId = ByteUtils.shortToBytes((short) functionCode);
        rangingStore.challenge = functionId;
        // An empty extraData array counts as absent, so no 0x88 element is appended and length
        // stays 0.
        boolean hasExtraData = extraData != null && extraData.length != 0;
        int length = hasExtraData ? extraData.length + 2 : 0;
        // Request layout: byte 0 is 5, bytes 1-2 the continue tag, byte 3 the body length, then
        // 0x80 02 with the two function-id bytes and 0x81 01 with the action byte. The body length
        // is 7 for those two elements plus extraData.length + 2 when extra data is present. For 3
        // extra bytes it is 7 + 5 = 12.
        byte[] request = new byte[11];
        request[0] = 5;
        byte[] continueTag = VehicleProtocolConstants.rkeContinueTag;
        System.arraycopy(continueTag, 0, request, 1, 2);
        request[3] = (byte) (length + 7);
        request[4] = -128;
        request[5] = 2;
        System.arraycopy(functionId, 0, request, 6, 2);
        request[8] = -127;
        request[9] = 1;
        request[10] = action;
        if (hasExtraData) {
            request = ByteUtils.concat(request, ByteUtils.buildTlv(new byte[]{-120}, extraData));
        }
        // The same elements are encoded again as DataBlocks and wrapped under the continue tag for
        // the log line below. The frame that is sent is built from request.
        List<DataBlock> blocks = new ArrayList<>();
        blocks.add(new DataBlock(new byte[]{-128}, functionId));
        blocks.add(new DataBlock(new byte[]{-127}, new byte[]{action}));
        if (hasExtraData) {
            blocks.add(new DataBlock(new byte[]{-120}, extraData));
        }
        byte[] encoded = new byte[0];
        for (DataBlock dataBlock : blocks) {
            encoded = ByteUtils.concat(encoded, dataBlock.toBytes());
        }
        byte[] continueRequest = ByteUtils.buildTlv(continueTag, encoded);
        Log.e("", LogHelper.appendHex(request, new StringBuilder("continue rke_request :"), "", "continue request :").append(ByteUtils.toHex(continueRequest)).toString());
        ConnectionManager.send(keyId, DkmParser.buildFrame((byte) 3, (byte) 17, request));
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Starts owner pairing for a new key. EvreZaService.pairingCallback is the one slot for the
     * pending pairing: it is filled here and cleared on each failure, so a later call can start
     * again. prepare must have set ownerOemId first, else 21123.
     */
    @Override
    public final void createEvreZa(String pairingKey, String friendlyName, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        // A name over 30 bytes in the default charset is shortened by ByteUtils.truncateName
        // before the 30-character check below. For example, twelve three-byte characters make 36
        // bytes and get truncated, while a 30-character ASCII name passes unchanged.
        if (friendlyName != null && friendlyName.getBytes().length > 30) {
            Log.i("DKF-EvreZaService", "invalid friendly name: " + friendlyName + ", substring it!");
            friendlyName = ByteUtils.truncateName(friendlyName);
        }
        Log.i("DKF-EvreZaService", "api createEvreZa called: " + friendlyName);
        // When a pairing is already pending, the earlier caller's stored callback receives 21001
        // and the slot is cleared. This call's own callback gets nothing and is not stored.
        if (EvreZaService.pairingCallback != null) {
            Log.e("DKF-EvreZaService", "create_cb is not null, another pairing is in progress");
            EvreZaService.pairingCallback.onError(21001);
            EvreZaService.pairingCallback = null;
            return;
        }
        EvreZaService.pairingCallback = iEvreZaCallback;
        // The pairing flow state is reset, and its instance obtained, before the new inputs are
        // recorded.
        OwnerPairingFlow.reset();
        Context context = this.service;
        OwnerPairingFlow.getInstance(context.getApplicationContext());
        // A null name, or one still over 30 characters, fails with 21121 through the slot that was
        // just filled, and the slot is cleared.
        if (friendlyName == null || friendlyName.length() > 30) {
            Log.i("DKF-EvreZaService", "wrong friendly Name: " + friendlyName);
            EvreZaService.pairingCallback.onError(21121);
            EvreZaService.pairingCallback = null;
            return;
        }
        OwnerPairingFlow.getInstance(context.getApplicationContext());
        if (EvreZaService.ownerOemId == null) {
            Log.i("DKF-EvreZaService", "Not supported Vehicle OEM: " + EvreZaService.ownerOemId);
            EvreZaService.pairingCallback.onError(21123);
            EvreZaService.pairingCallback = null;
            return;
        }
        // Pairing inputs go into PairingController statics. The friendly name also updates the
        // endpoint configuration, and ownerBrandId is set to the friendly name.
        if (pairingKey != null) {
            PairingController.pairingKey = pairingKey.getBytes();
        }
        if (friendlyName != null) {
            PairingController.friendlyName = friendlyName.getBytes();
            EndpointManager.getInstance().getConfig().setFriendlyName(friendlyName);
        }
        PairingController.vehicleOemId = EvreZaService.ownerOemId;
        EvreZaService.ownerBrandId = friendlyName;
        // BLE owner pairing starts only for brands where isR3Supported holds. A
        // BleNotReadyException fails it with 22030 and clears the slot. For other brands the
        // callback stays stored and this method does nothing more.
        if (VehicleSupportUtils.isR3Supported(context.getApplicationContext(), EvreZaService.brandIdStr)) {
            try {
                DkmDispatcher dkmDispatcher = EvreZaService.btScanDispatcher;
                Log.e("DKF-DKMDispatcher:", "R3 OP start!");
                dkmDispatcher.connectionManager.startOwnerPairing();
            } catch (BleNotReadyException e2) {
                e2.printStackTrace();
                EvreZaService.pairingCallback.onError(22030);
                EvreZaService.pairingCallback = null;
            }
        }
    }

    /**
     * Same pairing start as createEvreZa, taking a wireless type and reporting each failure to
     * ByteUtils.reportError or reportEvent under the current brand id. A pending pairing rejects
     * this call's own callback with 21001 and clears the stored one. A null wirelessType is
     * rejected with 21121.
     */
    @Override
    public final void createEvreZaWirelessType(String pairingKey, String friendlyName, String wirelessType, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Context context = this.service;
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            ByteUtils.reportError(context.getApplicationContext(), "digital_key_invalid_caller", 21127, EvreZaService.brandIdStr);
            return;
        }
        if (friendlyName != null && friendlyName.getBytes().length > 30) {
            Log.i("DKF-EvreZaService", "invalid friendly name: " + friendlyName + ", substring it!");
            friendlyName = ByteUtils.truncateName(friendlyName);
        }
        Log.i("DKF-EvreZaService", "api createEvreZa called: " + friendlyName + " Capbility: " + wirelessType);
        if (EvreZaService.pairingCallback != null) {
            Log.e("DKF-EvreZaService", "create_cb is not null, another pairing is in progress");
            iEvreZaCallback.onError(21001);
            EvreZaService.pairingCallback = null;
            ByteUtils.reportError(context.getApplicationContext(), "digital_key_owner_paring_already_in_progress", 21001, EvreZaService.brandIdStr);
            return;
        }
        EvreZaService.pairingCallback = iEvreZaCallback;
        OwnerPairingFlow.reset();
        OwnerPairingFlow.getInstance(context.getApplicationContext());
        if (friendlyName == null || friendlyName.length() > 30) {
            Log.i("DKF-EvreZaService", "wrong friendly Name: " + friendlyName);
            EvreZaService.pairingCallback.onError(21121);
            EvreZaService.pairingCallback = null;
            ByteUtils.reportError(context.getApplicationContext(), "digital_key_wrong_config_error", 21121, EvreZaService.brandIdStr);
            return;
        }
        if (EvreZaService.ownerOemId != null) {
            OwnerPairingFlow.getInstance(context.getApplicationContext());
            if (EvreZaService.ownerOemId == null) {
                Log.i("DKF-EvreZaService", "Not supported Vehicle OEM: " + EvreZaService.ownerOemId);
                EvreZaService.pairingCallback.onError(21123);
                EvreZaService.pairingCallback = null;
                ByteUtils.reportError(context.getApplicationContext(), "digital_key_vehicle_oem_not_supported", 21123, EvreZaService.brandIdStr);
                return;
            }
        }
        if (wirelessType == null) {
            Log.i("DKF-EvreZaService", "empty wirlessType! ");
            EvreZaService.pairingCallback.onError(21121);
            EvreZaService.pairingCallback = null;
            ByteUtils.reportError(context.getApplicationContext(), "digital_key_wrong_config_error", 21121, EvreZaService.brandIdStr);
            return;
        }
        // "NFC" in any letter case skips the BLE owner-pairing start and leaves the callback
        // stored. Any other value takes the R3 path when the brand supports it.
        boolean isNfc = wirelessType.equalsIgnoreCase("NFC");
        if (pairingKey != null) {
            PairingController.pairingKey = pairingKey.getBytes();
        }
        if (friendlyName != null) {
            PairingController.friendlyName = friendlyName.getBytes();
            EndpointManager.getInstance().getConfig().setFriendlyName(friendlyName);
        }
        PairingController.vehicleOemId = EvreZaService.ownerOemId;
        EvreZaService.ownerBrandId = friendlyName;
        if (VehicleSupportUtils.isR3Supported(context.getApplicationContext(), EvreZaService.brandIdStr) && !isNfc) {
            try {
                DkmDispatcher dkmDispatcher = EvreZaService.btScanDispatcher;
                Log.e("DKF-DKMDispatcher:", "R3 OP start!");
                dkmDispatcher.connectionManager.startOwnerPairing();
            } catch (BleNotReadyException e2) {
                // The stored slot is read again here, and 22030 is sent and reported only if it is
                // still non-null.
                IEvreZaCallback iEvreZaCallback5 = EvreZaService.pairingCallback;
                if (iEvreZaCallback5 != null) {
                    iEvreZaCallback5.onError(22030);
                    EvreZaService.pairingCallback = null;
                    ByteUtils.reportEvent(context.getApplicationContext(), "connect", "digital_key_ble_not_ready", 22030, null, EvreZaService.brandIdStr);
                }
            }
        }
    }

    /**
     * Accepts a caller when its package, from getCallerPackage, is the fixed client package named
     * below or maps to a vehicle brand id in the stored vehicle config. Returns false when the
     * calling uid has no packages.
     */
    public final boolean checkCaller() {
        String callerPackage = getCallerPackage();
        if (callerPackage == null) {
            return false;
        }
        Log.i("DKF-EvreZaService", "callerPackageName is: ".concat(callerPackage));
        // When the vehicle config file is missing it is refreshed from the server first, so this
        // check can make a network request and needs EvreZaService.tsmProxy to be non-null.
        if (!DKStorageManager.checkVehicleConfigFile(this.service.getApplicationContext())) {
            VehicleSupportUtils.updateVehicleConfig(this.service.getApplicationContext(), EvreZaService.tsmProxy.requestInfo());
        }
        return callerPackage.equals("com.miui.tsmclient") || VehicleSupportUtils.getVehicleBrandIdFromPackageName(this.service.getApplicationContext(), callerPackage) != null;
    }

    @Override
    public final void deactivate(String str, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api deactive called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please deactive key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        String oemId = EvreZaService.ownerOemId;
        if (oemId == null) {
            oemId = "all";
        }
        if (!EvreZaService.initializing) {
            if (ByteUtils.equalsBytes(EvreZaService.tsmProxy.requestSignedData(false, str.getBytes(), oemId.getBytes()), VehicleProtocolConstants.responseOkBytes)) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 4);
                iEvreZaCallback.onResult(bundle);
            } else {
                iEvreZaCallback.onError(21129);
            }
        }
    }

    /**
     * Resolves the calling uid to one package name. It must run during an incoming call, because
     * Binder.getCallingUid returns this process's own uid outside a transaction.
     */
    public final String getCallerPackage() {
        int callingUid = Binder.getCallingUid();
        String[] packagesForUid = this.service.getApplicationContext().getPackageManager().getPackagesForUid(callingUid);
        if (packagesForUid == null || packagesForUid.length == 0) {
            return null;
        }
        Log.i("DKF-EvreZaService", "caller uid is: " + callingUid);
        // The default is the first package listed for the uid. If the top activity of the front
        // task belongs to one of the uid's packages, that package wins. Example: a shared uid with
        // packages A and B while B is in front returns B.
        String str = packagesForUid[0];
        try {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) this.service.getApplicationContext().getSystemService("activity")).getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0 && Arrays.asList(packagesForUid).contains(runningTasks.get(0).topActivity.getPackageName())) {
                str = runningTasks.get(0).topActivity.getPackageName();
            }
        } catch (Exception e) {
            Log.e("DKF-EvreZaService", "error " + e);
        }
        return str;
    }

    /**
     * Reports the number of entries in ConnectionManager.vehicles as int "ConnetDevice", type 7,
     * or 0 when the manager or its map is absent.
     */
    @Override
    public final void getConnectedDeviceCount(IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getConnectedDeviceCount called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        ConcurrentHashMap connectedVehicles;
        int size;
        if (ConnectionManager.instance != null && (connectedVehicles = ConnectionManager.vehicles) != null) {
            size = connectedVehicles.size();
        } else {
            size = 0;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 7);
        bundle.putInt("ConnetDevice", size);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Returns one key's data from one of two sources. While initializing, it comes straight from a
     * fresh EndpointManager, and any of its four read exceptions becomes 21012. Otherwise it comes
     * from the cached key list filtered by brand. Both paths replace the access profile with
     * profile 0 before returning type 1.
     */
    @Override
    public final void getEvreZa(String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getEvreZa called: " + keyId);
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.initializing) {
            Log.i("DKF-EvreZaService", "api getEvreZa called: " + keyId);
            EndpointManager endpointManager = new EndpointManager();
            EvreZaData evreZaDataF;
            try {
                evreZaDataF = endpointManager.getEvreZa(keyId);
            } catch (IOException | KeyTerminatedException | CertificateException | KtsException unused) {
                iEvreZaCallback.onError(21012);
                return;
            }
            Log.i("DKF-EvreZaService", "api getEvreZa vehicle id: " + evreZaDataF.getVehicleId());
            evreZaDataF.setAccessProfile(new EvreZaAccessProfile(0));
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putParcelable("extra_dkdata", evreZaDataF);
            Log.i("DKF-EvreZaService", "api getEvreZa callback called");
            iEvreZaCallback.onResult(bundle);
            return;
        }
        // The brand starts from prepare's brandIdStr, or "all", and is replaced by the brand
        // mapped from the caller's package when there is one. A brand still equal to "all" yields
        // an empty list result of type 3 rather than an error.
        if (EvreZaService.tsmProxy != null) {
            EvreZaService service = this.service;
            String brandId = EvreZaService.brandIdStr;
            if (brandId == null) {
                brandId = "all";
            }
            String callerPackage = getCallerPackage();
            if (callerPackage != null) {
                if (!DKStorageManager.checkVehicleConfigFile(service.getApplicationContext())) {
                    VehicleSupportUtils.updateVehicleConfig(service.getApplicationContext(), EvreZaService.tsmProxy.requestInfo());
                }
                String packageBrandId = VehicleSupportUtils.getVehicleBrandIdFromPackageName(service.getApplicationContext(), callerPackage);
                if (packageBrandId != null) {
                    Log.i("DKF-EvreZaService", "get brandId from package name: " + packageBrandId + VehicleSupportUtils.getVehicleOemId(packageBrandId));
                    brandId = packageBrandId;
                }
            }
            if (brandId.equalsIgnoreCase("all")) {
                Log.e("DKF-EvreZaService", "fatal! can't get brandId from package name");
                Bundle bundle2 = new Bundle();
                bundle2.putInt("type", 3);
                bundle2.putStringArrayList("extra_liststr", new ArrayList<>());
                Log.i("DKF-EvreZaService", "api getEvreZa callback called");
                iEvreZaCallback.onResult(bundle2);
                return;
            }
            // parseKeyList filters the stored key-list JSON by brand. An empty map and a keyId not
            // present as a map key both give 20001.
            ConcurrentHashMap concurrentHashMapH = service.parseKeyList(service.loadKeyListJson(), brandId);
            if (!concurrentHashMapH.isEmpty()) {
                EvreZaData evreZaData = (EvreZaData) concurrentHashMapH.get(keyId);
                if (evreZaData == null) {
                    Log.e("DKF-EvreZaService", "unable to get key: " + keyId);
                    iEvreZaCallback.onError(20001);
                    return;
                }
                evreZaData.setAccessProfile(new EvreZaAccessProfile(0));
                Bundle bundle3 = new Bundle();
                bundle3.putInt("type", 1);
                bundle3.putParcelable("extra_dkdata", evreZaData);
                Log.i("DKF-EvreZaService", "api getEvreZa dk data: " + evreZaData.getEvreZaId());
                Log.i("DKF-EvreZaService", "api getEvreZa dk data: " + evreZaData.getFriendlyName());
                Log.i("DKF-EvreZaService", "api getEvreZa callback called");
                iEvreZaCallback.onResult(bundle3);
            } else {
                iEvreZaCallback.onError(20001);
            }
            return;
        }
        // Reached only when not initializing and the proxy is missing.
        Log.i("DKF-EvreZaService", "please view key when network avaible");
        iEvreZaCallback.onError(21126);
    }

    /**
     * Same as getEvreZa, except that the brand comes from the supplied packageName instead of the
     * caller's. A null packageName leaves brandIdStr or "all". checkCaller still applies to the
     * real caller.
     */
    @Override
    public final void getEvreZaWithPkgName(String packageName, String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName called: " + keyId);
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.initializing) {
            Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName called: " + keyId);
            EndpointManager endpointManager = new EndpointManager();
            EvreZaData evreZaDataF;
            try {
                evreZaDataF = endpointManager.getEvreZa(keyId);
            } catch (IOException | KeyTerminatedException | CertificateException | KtsException unused) {
                iEvreZaCallback.onError(21012);
                return;
            }
            Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName vehicle id: " + evreZaDataF.getVehicleId());
            evreZaDataF.setAccessProfile(new EvreZaAccessProfile(0));
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putParcelable("extra_dkdata", evreZaDataF);
            Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName callback called");
            iEvreZaCallback.onResult(bundle);
            return;
        }
        if (EvreZaService.tsmProxy != null) {
            EvreZaService service = this.service;
            String brandId = EvreZaService.brandIdStr;
            if (brandId == null) {
                brandId = "all";
            }
            if (packageName != null) {
                if (!DKStorageManager.checkVehicleConfigFile(service.getApplicationContext())) {
                    VehicleSupportUtils.updateVehicleConfig(service.getApplicationContext(), EvreZaService.tsmProxy.requestInfo());
                }
                String packageBrandId = VehicleSupportUtils.getVehicleBrandIdFromPackageName(service.getApplicationContext(), packageName);
                if (packageBrandId != null) {
                    Log.i("DKF-EvreZaService", "get brandId from package name: " + packageBrandId + VehicleSupportUtils.getVehicleOemId(packageBrandId));
                    brandId = packageBrandId;
                }
            }
            if (brandId.equalsIgnoreCase("all")) {
                Log.e("DKF-EvreZaService", "fatal! can't get brandId from package name");
                Bundle bundle2 = new Bundle();
                bundle2.putInt("type", 3);
                bundle2.putStringArrayList("extra_liststr", new ArrayList<>());
                Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName callback called");
                iEvreZaCallback.onResult(bundle2);
                return;
            }
            ConcurrentHashMap concurrentHashMapH = service.parseKeyList(service.loadKeyListJson(), brandId);
            if (!concurrentHashMapH.isEmpty()) {
                EvreZaData evreZaData = (EvreZaData) concurrentHashMapH.get(keyId);
                if (evreZaData == null) {
                    Log.e("DKF-EvreZaService", "unable to get key: " + keyId);
                    iEvreZaCallback.onError(20001);
                    return;
                }
                evreZaData.setAccessProfile(new EvreZaAccessProfile(0));
                Bundle bundle3 = new Bundle();
                bundle3.putInt("type", 1);
                bundle3.putParcelable("extra_dkdata", evreZaData);
                Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName dk data: " + evreZaData.getEvreZaId());
                Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName dk data: " + evreZaData.getFriendlyName());
                Log.i("DKF-EvreZaService", "api getEvreZaWithPkgName callback called");
                iEvreZaCallback.onResult(bundle3);
            } else {
                iEvreZaCallback.onError(20001);
            }
            return;
        }
        Log.i("DKF-EvreZaService", "please view key when network avaible");
        iEvreZaCallback.onError(21126);
    }

    /**
     * Friend side: reads the invitation behind a sharing URI. It refreshes the retry policy from
     * the applet info, then asks a KeyShareFriend built from the URI for the key data. Each
     * mailbox exception maps to its own code: 22011, 22012, 22014, 22013, 22020 or 22038. A null
     * result gives 21129 and a share-event report; data comes back as type 1.
     */
    @Override
    public final void getInviteEvreZaInfo(Uri uri, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getInviteEvreZaInfo called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (uri == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
            return;
        }
        // Errors go through the static sharingCallback, which other sharing calls also overwrite.
        // The success result goes to this call's own callback.
        EvreZaService.sharingCallback = iEvreZaCallback;
        byte[] certificateConfig = EvreZaService.tsmProxy.requestAppletInfo();
        Context context = this.service;
        VehicleSupportUtils.updateRetryPolicy(context.getApplicationContext(), certificateConfig);
        KeyShareFriend keyShareFriend = new KeyShareFriend(context.getApplicationContext(), uri.toString());
        EvreZaData evreZaDataS;
        try {
            evreZaDataS = keyShareFriend.getInviteEvreZaInfo();
        } catch (MailboxQueryIoException unused) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22011);
            }
            return;
        } catch (DeletedMailboxException unused2) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22012);
            }
            return;
        } catch (OccupiedMailboxException unused3) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22014);
            }
            return;
        } catch (SelfOccupiedMailboxException unused4) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22013);
            }
            return;
        } catch (ShareErrorException e3) {
            e3.printStackTrace();
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22020);
            }
            return;
        } catch (SharingCancelledException e4) {
            e4.printStackTrace();
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22038);
            }
            return;
        }
        if (evreZaDataS == null) {
            IEvreZaCallback iEvreZaCallback2 = EvreZaService.sharingCallback;
            if (iEvreZaCallback2 != null) {
                iEvreZaCallback2.onError(21129);
            }
            ByteUtils.reportShareEvent(context.getApplicationContext(), null, "shared", null, "friend_get_invite_data", "dkd_data_null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putParcelable("extra_dkdata", evreZaDataS);
        Log.i("DKF-EvreZaService", "api getInviteEvreZaInfo callback called " + evreZaDataS.getVehicleOemId() + evreZaDataS.getFriendlyName() + evreZaDataS.getVehicleBrandId());
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Reports whether UWB passive entry is on for keyId, as a boolean of type 8. The stored record
     * must declare wireless capability "WCC3", else 20004; a record that can't be loaded gives
     * 22003.
     */
    @Override
    public final void getPassiveEntry(String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        boolean isUwbSwitchOn;
        Log.i("DKF-EvreZaService", "api getPassiveEntry called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        try {
            EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(this.service.getApplicationContext(), keyId.toLowerCase());
            String vehicleWirelessCapabilities = evreZaRecord.getEPConfig().getVehicleWirelessCapabilities();
            isUwbSwitchOn = evreZaRecord.getIsUwbSwitchOn();
            if (!"WCC3".equals(vehicleWirelessCapabilities)) {
                iEvreZaCallback.onError(20004);
                Log.e("DKF-EvreZaService", "vehicle does not support UWB");
                return;
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.e("DKF-EvreZaService", "load dk record error");
            e.printStackTrace();
            iEvreZaCallback.onError(22003);
            return;
        }
        // A live VehicleConnection's uwbSwitchOn takes precedence over the stored value. For
        // example, stored true while the connection holds false reports false.
        if (ConnectionManager.instance != null) {
            VehicleConnection vehicleConnection = ConnectionManager.getConnection(keyId);
            if (vehicleConnection != null) {
                boolean uwbSwitchOn = vehicleConnection.uwbSwitchOn;
                Bundle bundle = new Bundle();
                bundle.putInt("type", 8);
                bundle.putBoolean("extra_boolean", uwbSwitchOn);
                iEvreZaCallback.onResult(bundle);
                Log.i("DKF-EvreZaService", "api getPassiveEntry callback called, isUWBSwitchOn: " + uwbSwitchOn);
                return;
            }
        }
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 8);
        bundle2.putBoolean("extra_boolean", isUwbSwitchOn);
        iEvreZaCallback.onResult(bundle2);
        Log.i("DKF-EvreZaService", "api getPassiveEntry callback called, isUWBSwitchOn: " + isUwbSwitchOn);
    }

    @Override
    public final void getSharingSession(String str, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
        }
    }

    /**
     * Signs caller-bound data with the key and returns an EvreZaSignatureResult holding the
     * assembled fields, the raw applet response and oemAppData.
     */
    @Override
    public final void getSignature(String keyIdHex, byte[] arbitraryData, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getSignature called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (arbitraryData == null) {
            Log.e("DKF-EvreZaService", "arbi data is null");
            iEvreZaCallback.onError(22003);
            return;
        }
        String callerPackage = getCallerPackage();
        // oemAppData is three 0x04 TLVs: the caller's package name, arbitraryData and 10 random
        // bytes. Its hash is what the applet signs, so two calls with the same data sign different
        // hashes.
        byte[] oemAppData = ByteUtils.concat(ByteUtils.concat(ByteUtils.buildTlv(new byte[]{4}, callerPackage.getBytes()), ByteUtils.buildTlv(new byte[]{4}, arbitraryData)), ByteUtils.buildTlv(new byte[]{4}, ByteUtils.randomBytes(10)));
        Log.e("DKF-EvreZaService", "oem app data: " + ByteUtils.toHex(oemAppData));
        byte[] appDataHash = ByteUtils.hash(oemAppData);
        byte[] keyId = ByteUtils.fromHex(keyIdHex);
        EndpointManager endpointManager = EndpointManager.getInstance();
        // The applet must be selected before signData; a failed selection gives 21012.
        // fetchNotificationData runs right after signing, before the response is examined.
        if (endpointManager.selectApplet() == null) {
            Log.e("DKF-EvreZaService", "unable to select aka, return");
            iEvreZaCallback.onError(21012);
            return;
        }
        byte[] signResponse = endpointManager.signData(keyId, appDataHash);
        endpointManager.fetchNotificationData();
        LogHelper.logHex(signResponse, new StringBuilder(""), "DKF-EvreZaService");
        if (signResponse == null) {
            Log.e("DKF-EvreZaService", "RKE_Auth_RQ: FATAL, sign fail!");
            iEvreZaCallback.onError(21012);
            return;
        }
        // A response that equals one of three status words in full maps to 20001, 20003 or 22003.
        // Any other response is parsed as a TLV list.
        if (ByteUtils.equalsBytes(signResponse, VehicleProtocolConstants.statusWord6A88)) {
            iEvreZaCallback.onError(20001);
            return;
        }
        if (ByteUtils.equalsBytes(signResponse, VehicleProtocolConstants.statusWord6982)) {
            iEvreZaCallback.onError(20003);
            return;
        }
        if (ByteUtils.equalsBytes(signResponse, VehicleProtocolConstants.statusWord6A80)) {
            iEvreZaCallback.onError(22003);
            return;
        }
        byte[] signature = null;
        byte[] signedData = null;
        byte[] signatureExtra = null;
        // For each tag the last matching element wins. A tag that is absent leaves a null payload,
        // which is still added as a block.
        for (DataBlock dataBlock : LogHelper.parseTlv(10, signResponse).items) {
            if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.signatureTag)) {
                signature = dataBlock.payload;
            }
            if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.signedDataTag)) {
                signedData = dataBlock.payload;
            }
            if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.signatureExtraTag)) {
                signatureExtra = dataBlock.payload;
            }
        }
        byte[] reserved = ByteUtils.fromHex("");
        ArrayList arrayList = new ArrayList();
        // signatureDataFields has a fixed order: signature, signed data, key id, hash, signature
        // extra, reserved.
        arrayList.add(new DataBlock(VehicleProtocolConstants.signatureTag, signature));
        arrayList.add(new DataBlock(VehicleProtocolConstants.signedDataTag, signedData));
        arrayList.add(new DataBlock(VehicleProtocolConstants.keyIdTag, keyId));
        arrayList.add(new DataBlock(VehicleProtocolConstants.appDataHashTag, appDataHash));
        arrayList.add(new DataBlock(VehicleProtocolConstants.signatureExtraTag, signatureExtra));
        arrayList.add(new DataBlock(VehicleProtocolConstants.reservedTag, reserved));
        byte[] signatureDataFields = DataBlock.concatBlocks(arrayList);
        EvreZaSignatureResult evreZaSignatureResult = new EvreZaSignatureResult();
        evreZaSignatureResult.setSignatureDataFields(signatureDataFields);
        evreZaSignatureResult.setSignatureResponse(signResponse);
        evreZaSignatureResult.setOEMAppData(oemAppData);
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_dkdata", evreZaSignatureResult);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Same as getSignature, but it binds the supplied packageName into oemAppData instead of the
     * caller's package. Its fields are signature, signed data, key id, hash and reserved, with no
     * signature-extra element.
     */
    @Override
    public final void getSignatureWithPkgName(String packageName, String keyIdHex, byte[] arbitraryData, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getSignatureWithPkgName called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (arbitraryData == null) {
            Log.e("DKF-EvreZaService", "arbi data is null");
            iEvreZaCallback.onError(22003);
            return;
        }
        byte[] oemAppData = ByteUtils.concat(ByteUtils.concat(ByteUtils.buildTlv(new byte[]{4}, packageName.getBytes()), ByteUtils.buildTlv(new byte[]{4}, arbitraryData)), ByteUtils.buildTlv(new byte[]{4}, ByteUtils.randomBytes(10)));
        Log.e("DKF-EvreZaService", "oem app data: " + ByteUtils.toHex(oemAppData));
        byte[] appDataHash = ByteUtils.hash(oemAppData);
        byte[] keyId = ByteUtils.fromHex(keyIdHex);
        EndpointManager endpointManager = EndpointManager.getInstance();
        endpointManager.selectApplet();
        byte[] signResponse = endpointManager.signData(keyId, appDataHash);
        endpointManager.fetchNotificationData();
        LogHelper.logHex(signResponse, new StringBuilder(""), "DKF-EvreZaService");
        if (signResponse == null) {
            Log.e("DKF-EvreZaService", "RKE_Auth_RQ: FATAL, sign fail!");
            iEvreZaCallback.onError(21012);
            return;
        }
        if (ByteUtils.equalsBytes(signResponse, VehicleProtocolConstants.statusWord6A88)) {
            iEvreZaCallback.onError(20001);
            return;
        }
        if (ByteUtils.equalsBytes(signResponse, VehicleProtocolConstants.statusWord6982)) {
            iEvreZaCallback.onError(20003);
            return;
        }
        if (ByteUtils.equalsBytes(signResponse, VehicleProtocolConstants.statusWord6A80)) {
            iEvreZaCallback.onError(22003);
            return;
        }
        byte[] signature = null;
        byte[] signedData = null;
        for (DataBlock dataBlock : LogHelper.parseTlv(10, signResponse).items) {
            if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.signatureTag)) {
                signature = dataBlock.payload;
            }
            if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.signedDataTag)) {
                signedData = dataBlock.payload;
            }
        }
        byte[] reserved = ByteUtils.fromHex("");
        ArrayList arrayList = new ArrayList();
        arrayList.add(new DataBlock(VehicleProtocolConstants.signatureTag, signature));
        arrayList.add(new DataBlock(VehicleProtocolConstants.signedDataTag, signedData));
        arrayList.add(new DataBlock(VehicleProtocolConstants.keyIdTag, keyId));
        arrayList.add(new DataBlock(VehicleProtocolConstants.appDataHashTag, appDataHash));
        arrayList.add(new DataBlock(VehicleProtocolConstants.reservedTag, reserved));
        byte[] signatureDataFields = DataBlock.concatBlocks(arrayList);
        EvreZaSignatureResult evreZaSignatureResult = new EvreZaSignatureResult();
        evreZaSignatureResult.setSignatureDataFields(signatureDataFields);
        evreZaSignatureResult.setSignatureResponse(signResponse);
        evreZaSignatureResult.setOEMAppData(oemAppData);
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_dkdata", evreZaSignatureResult);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Reads the user-authentication setting string for keyId through KeyRemover.getSetting and
     * returns it as "extra_str", type 7. Read failures give 21012, and a missing proxy gives 21126
     * first.
     */
    @Override
    public final void getUASetting(String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getUASetting called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        String setting;
        try {
            setting = KeyRemover.getSetting(keyId);
        } catch (IOException | KeyTerminatedException unused) {
            iEvreZaCallback.onError(21012);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 7);
        bundle.putString("extra_str", setting);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Bluetooth switched off gives 21010 only when a ConnectionManager exists; with no manager the
     * key is reported as disconnected. Otherwise the type-8 boolean is
     * ConnectionManager.isConnected(keyId).
     */
    @Override
    public final void getVehicleConnectionStatus(String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api getVehicleConnectionStatus called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        ConnectionManager connectionManager = ConnectionManager.instance;
        if (connectionManager != null && !connectionManager.isBluetoothEnabled()) {
            iEvreZaCallback.onError(21010);
            return;
        }
        boolean connected = connectionManager != null ? ConnectionManager.isConnected(keyId) : false;
        Bundle bundle = new Bundle();
        bundle.putInt("type", 8);
        bundle.putBoolean("extra_boolean", connected);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Reads the vehicle proprietary data region of a key from the applet. It is allowed while
     * initializing even without a proxy; otherwise a missing proxy gives 21126.
     */
    @Override
    public final void getVehicleProprietaryData(String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        int errorCode;
        if (checkCaller()) {
            Log.i("DKF-EvreZaService", "api getVehicleProprietaryData called");
            if (!EvreZaService.initializing && EvreZaService.tsmProxy == null) {
                Log.e("DKF-EvreZaService", "please share key when network avaible");
                errorCode = 21126;
            } else {
                Context applicationContext = this.service.getApplicationContext();
                byte[] bytes = ByteUtils.hexToBytes(keyId);
                EndpointManager endpointManager = new EndpointManager();
                EPConfig ePConfig = endpointManager.getConfig();
                ePConfig.getVehiclePropDatOffset(applicationContext, bytes);
                // The region starts at the proprietary-data offset and ends at the key-attestation
                // offset, both read from the endpoint config for this key. Offsets 16 and 48 read
                // 32 bytes from offset 16. Equal offsets give a zero-length read, while a reversed
                // pair or a failed applet selection gives 21128.
                int keyAttOffset = ByteUtils.bytesToInt(ePConfig.getKeyAttOffset(applicationContext, bytes));
                int propDataOffset = ByteUtils.bytesToInt(ePConfig.getVehiclePropDatOffset(applicationContext, bytes));
                if (keyAttOffset >= propDataOffset && endpointManager.selectApplet() != null) {
                    byte[] proprietaryData = endpointManager.getPrivateData(bytes, propDataOffset, keyAttOffset - propDataOffset);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 6);
                    bundle.putByteArray("extra_bytearry", proprietaryData);
                    iEvreZaCallback.onResult(bundle);
                    return;
                }
                errorCode = 21128;
            }
        } else {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            errorCode = 21127;
        }
        iEvreZaCallback.onError(errorCode);
    }

    /**
     * Always lists 0 and 1 and adds 2 only when the device supports UWB, returned under
     * "extra_listint", type 5.
     */
    @Override
    public final void getWirelessCapabilities(IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.add(0);
        arrayList.add(1);
        if (VehicleSupportUtils.isUwbDevice(this.service.getApplicationContext())) {
            arrayList.add(2);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        bundle.putIntegerArrayList("extra_listint", arrayList);
        Log.i("DKF-EvreZaService", "api getWirelessCapabilities callback called");
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Lists the key ids visible to the caller's brand as "extra_liststr", type 3. A missing proxy
     * gives 21126.
     */
    @Override
    public final void listEvreZaIds(IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        Log.i("DKF-EvreZaService", "api listEvreZaIds called");
        if (EvreZaService.tsmProxy == null) {
            Log.i("DKF-EvreZaService", "please list key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        // The brand starts empty and is replaced by the brand mapped from the caller's package. A
        // mapped "all" returns an empty list.
        String brandId = "";
        String callerPackage = getCallerPackage();
        if (callerPackage != null) {
            if (!DKStorageManager.checkVehicleConfigFile(this.service.getApplicationContext())) {
                VehicleSupportUtils.updateVehicleConfig(this.service.getApplicationContext(), EvreZaService.tsmProxy.requestInfo());
            }
            String packageBrandId = VehicleSupportUtils.getVehicleBrandIdFromPackageName(this.service.getApplicationContext(), callerPackage);
            if (packageBrandId != null) {
                Log.i("DKF-EvreZaService", "get brandId from package name: " + packageBrandId + VehicleSupportUtils.getVehicleOemId(packageBrandId));
                brandId = packageBrandId;
            }
        }
        if (brandId.equalsIgnoreCase("all")) {
            Log.e("DKF-EvreZaService", "fatal! can't get brandId from package name");
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            bundle.putStringArrayList("extra_liststr", new ArrayList<>());
            Log.i("DKF-EvreZaService", "api listEvreZaIds callback called");
            iEvreZaCallback.onResult(bundle);
            return;
        }
        // Outside initialization the ids are the keys of the brand-filtered cached key list, in
        // map iteration order.
        if (!EvreZaService.initializing) {
            EvreZaService evreZaService = this.service;
            String keyListJson = evreZaService.loadKeyListJson();
            ArrayList<String> arrayList = new ArrayList<>();
            Iterator it = evreZaService.parseKeyList(keyListJson, brandId).entrySet().iterator();
            while (it.hasNext()) {
                arrayList.add((String) ((Map.Entry) it.next()).getKey());
            }
            Bundle bundle2 = new Bundle();
            bundle2.putInt("type", 3);
            bundle2.putStringArrayList("extra_liststr", arrayList);
            Log.i("DKF-EvreZaService", "api listEvreZaIds callback called");
            iEvreZaCallback.onResult(bundle2);
            return;
        }
        // During initialization the ids come from EndpointManager.listKeyIds, with no brand
        // filter.
        ArrayList arrayListM = new EndpointManager().listKeyIds();
        Bundle bundle3 = new Bundle();
        bundle3.putInt("type", 3);
        bundle3.putStringArrayList("extra_liststr", arrayListM);
        Log.i("DKF-EvreZaService", "api listEvreZaIds callback called");
        iEvreZaCallback.onResult(bundle3);
    }

    /**
     * Same listing as listEvreZaIds, with the brand taken from the supplied packageName instead of
     * the caller's.
     */
    @Override
    public final void listEvreZaIdsWithPkgName(String packageName, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        Log.i("DKF-EvreZaService", "api listEvreZaIdsWithPkgName called");
        if (EvreZaService.tsmProxy == null) {
            Log.i("DKF-EvreZaService", "please list key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        String brandId = "";
        if (packageName != null) {
            if (!DKStorageManager.checkVehicleConfigFile(this.service.getApplicationContext())) {
                VehicleSupportUtils.updateVehicleConfig(this.service.getApplicationContext(), EvreZaService.tsmProxy.requestInfo());
            }
            String packageBrandId = VehicleSupportUtils.getVehicleBrandIdFromPackageName(this.service.getApplicationContext(), packageName);
            if (packageBrandId != null) {
                Log.i("DKF-EvreZaService", "get brandId from package name: " + packageBrandId + VehicleSupportUtils.getVehicleOemId(packageBrandId));
                brandId = packageBrandId;
            }
        }
        if (brandId.equalsIgnoreCase("all")) {
            Log.e("DKF-EvreZaService", "fatal! can't get brandId from package name");
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            bundle.putStringArrayList("extra_liststr", new ArrayList<>());
            Log.i("DKF-EvreZaService", "api listEvreZaIdsWithPkgName callback called");
            iEvreZaCallback.onResult(bundle);
            return;
        }
        if (!EvreZaService.initializing) {
            EvreZaService evreZaService = this.service;
            String keyListJson = evreZaService.loadKeyListJson();
            ArrayList<String> arrayList = new ArrayList<>();
            Iterator it = evreZaService.parseKeyList(keyListJson, brandId).entrySet().iterator();
            while (it.hasNext()) {
                arrayList.add((String) ((Map.Entry) it.next()).getKey());
            }
            Bundle bundle2 = new Bundle();
            bundle2.putInt("type", 3);
            bundle2.putStringArrayList("extra_liststr", arrayList);
            Log.i("DKF-EvreZaService", "api listEvreZaIdsWithPkgName callback called");
            iEvreZaCallback.onResult(bundle2);
            return;
        }
        ArrayList arrayListM = new EndpointManager().listKeyIds();
        Bundle bundle3 = new Bundle();
        bundle3.putInt("type", 3);
        bundle3.putStringArrayList("extra_liststr", arrayListM);
        Log.i("DKF-EvreZaService", "api listEvreZaIdsWithPkgName callback called");
        iEvreZaCallback.onResult(bundle3);
    }

    @Override
    public final void listSharingSessionIds(IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
        }
    }

    /**
     * Readies the service for one OEM and brand before pairing. Errors go to the stored
     * generalCallback and success to this call's callback. A null oemId is derived from the brand:
     * both null gives 21124, and a brand mapping to no OEM gives 21125. A missing proxy gives
     * 21126, and bleReady false at the end gives 21122.
     */
    @Override
    public final void prepare(String oemId, String brandId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        EvreZaService.ownerOemId = oemId;
        EvreZaService.brandIdStr = brandId;
        EvreZaService.generalCallback = iEvreZaCallback;
        // isReady false here and the instanceLock block below form a gate. putData type 8453 waits
        // on instanceLock until isReady is true, so a cancel can't proceed before this method has
        // passed that block.
        EvreZaService.isReady = false;
        DeviceKeyManager.getInstance().deviceCert = null;
        Log.i("DKF-EvreZaService", "api prepare() called: " + EvreZaService.ownerOemId + "brand id: " + brandId);
        try {
            Log.i("DKF-EvreZaService", "Evreza version: " + this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0).versionCode + " version Name: " + this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        if (EvreZaService.ownerOemId == null) {
            if (brandId == null) {
                Log.i("DKF-EvreZaService", "null vehicle ome id and brand id");
                IEvreZaCallback iEvreZaCallback2 = EvreZaService.generalCallback;
                if (iEvreZaCallback2 != null) {
                    iEvreZaCallback2.onError(21124);
                }
                ByteUtils.reportError(this.service.getApplicationContext(), "digital_key_wrong_vehicle_brand", 21124, brandId);
                return;
            }
            EvreZaService.ownerOemId = VehicleSupportUtils.getVehicleOemId(EvreZaService.brandIdStr);
        }
        if (EvreZaService.ownerOemId == null) {
            Log.i("DKF-EvreZaService", "brand not supported");
            IEvreZaCallback iEvreZaCallback3 = EvreZaService.generalCallback;
            if (iEvreZaCallback3 != null) {
                iEvreZaCallback3.onError(21125);
            }
            ByteUtils.reportError(this.service.getApplicationContext(), "digital_key_wrong_vehicle_oemid", 21125, EvreZaService.brandIdStr);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.i("DKF-EvreZaService", "mTsmProxy not ready, return");
            IEvreZaCallback iEvreZaCallback4 = EvreZaService.generalCallback;
            if (iEvreZaCallback4 != null) {
                iEvreZaCallback4.onError(21126);
            }
            ByteUtils.reportError(this.service.getApplicationContext(), "digital_key_tsm_client_not_ready", 21126, EvreZaService.brandIdStr);
            return;
        }
        // The flag manager stays disabled from here until the re-enable after the certificate
        // step; that re-enable runs on both outcomes at the end.
        KeyFlagManager.getInstance(this.service.getApplicationContext()).setEnabled(false);
        Object instanceLock = EvreZaService.instanceLock;
        // Inside instanceLock: verifyCrs(false), then a 100000 ms (100 s) owner-pairing timer
        // created and started only if none exists, then isReady set and all waiters woken. A later
        // cancel through putData 8453 calls verifyCrs(true) and cancels that timer.
        synchronized (instanceLock) {
            EndpointManager.getInstance().verifyCrs(false);
            OwnerPairingFlow ownerPairingFlow = OwnerPairingFlow.getInstance(this.service.getApplicationContext());
            if (OwnerPairingFlow.dkaTimer == null) {
                DkTimer dkaTimer = new DkTimer(new OwnerPairingTimeoutListener(ownerPairingFlow, 0), 100000L);
                OwnerPairingFlow.dkaTimer = dkaTimer;
                dkaTimer.start();
            }
            Log.e("DKF-OwnerParingFlow:", "");
            EvreZaService.isReady = true;
            instanceLock.notifyAll();
        }
        Log.e("DKF-EvreZaService", "disable dka done");
        // Three server reads in a fixed order, each feeding a local store: vehicle config from
        // requestInfo, retry policy from requestAppletInfo, key list from requestCardState.
        VehicleSupportUtils.updateVehicleConfig(this.service.getApplicationContext(), EvreZaService.tsmProxy.requestInfo());
        VehicleSupportUtils.updateRetryPolicy(this.service.getApplicationContext(), EvreZaService.tsmProxy.requestAppletInfo());
        Log.i("DKF-EvreZaService", "update key list from server");
        VehicleSupportUtils.updateKeyList(this.service.getApplicationContext(), EvreZaService.tsmProxy.requestCardState());
        String ownerOemId = EvreZaService.ownerOemId;
        if (ownerOemId != null) {
            EvreZaService evreZaService = this.service;
            DeviceKeyManager deviceKeyManager = DeviceKeyManager.getInstance();
            // Certificates load as a chain: Instance, then Dev_oem, then Vehicle_J, Vehicle_ENC
            // and Vehicle_SIG, each tried only if the one before was found. Found ones are cached
            // on DeviceKeyManager, with the OEM id stored as the encryption certificate suffix.
            byte[] instanceCert = DeviceKeyManager.loadCertificate(ownerOemId, "Instance");
            if (instanceCert != null) {
                deviceKeyManager.instanceCert = instanceCert;
                if (DeviceKeyManager.loadCertificate(ownerOemId, "Dev_oem") != null) {
                    byte[] ownerCert = DeviceKeyManager.loadCertificate(ownerOemId, "Vehicle_J");
                    if (ownerCert != null) {
                        deviceKeyManager.ownerCert = ownerCert;
                        byte[] vehicleEncCert = DeviceKeyManager.loadCertificate(ownerOemId, "Vehicle_ENC");
                        if (vehicleEncCert != null) {
                            deviceKeyManager.vehicleEncCert = vehicleEncCert;
                            deviceKeyManager.vehicleEncCertSuffix = ownerOemId;
                            DeviceKeyManager.loadCertificate(ownerOemId, "Vehicle_SIG");
                        }
                    }
                }
            }
            Log.i("DKF-EvreZaService", "Certificate not exist, fetch from server ");
            // A TsmTask thread of kind 1 is started for the OEM id while this thread holds
            // classLock, then this thread waits on classLock for at most 90000 ms (90 s). A
            // timeout or interrupt is not treated as a failure here; the bleReady check below
            // decides.
            Object classLock = EvreZaService.classLock;
            synchronized (classLock) {
                new Thread(new TsmTask(1, evreZaService, ownerOemId)).start(); // its notify can't come before the wait
                try {
                    classLock.wait(90000L);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
        }
        // The selected brand is handed to PairingController before the outcome is chosen.
        PairingController.selectedBrandId = EvreZaService.brandIdStr;
        KeyFlagManager.getInstance(this.service.getApplicationContext()).setEnabled(true);
        if (!this.service.bleReady) {
            Log.i("DKF-EvreZaService", "can't get CA from server, return");
            IEvreZaCallback iEvreZaCallback5 = EvreZaService.generalCallback;
            if (iEvreZaCallback5 != null) {
                iEvreZaCallback5.onError(21122);
            }
            ByteUtils.reportError(this.service.getApplicationContext(), "digital_key_wrong_cert", 21122, EvreZaService.brandIdStr);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
        Log.i("DKF-EvreZaService", "notify prepare caller");
    }

    /**
     * Synchronous entry for pushed data, dispatched on dataType; returns reply bytes or null. 8197
     * hands the payload to HCIHandler. 8198 notifies registered callers with status "dk_active"
     * and tag "SHARED". The 84xx cases handle share pushes, termination, decryption, prepare
     * cancel, UWB and key-list updates, mailbox relinquish, the version query and per-key
     * configuration. Other types return null; an invalid caller also gets null.
     */
    @Override
    public final byte[] putData(int dataType, byte[] payload) {
        byte[] response = null;
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return null;
        }
        Log.i("DKF-EvreZaService", "api putData called: type " + ByteUtils.toHex(ByteUtils.shortToBytes(Short.valueOf((short) dataType))));
        LogHelper.logHex(payload, new StringBuilder("putData:"), "DKF-EvreZaService");
        // For each type except 8197 and 8450, the session id is read from the data element and
        // logged. So those payloads must carry a data element even when their case reads nothing
        // else.
        if (dataType != 8197 && dataType != 8450) {
            byte[] data = TlvParser.getValue(payload, VehicleProtocolConstants.dataTag);
            byte[] sessionIdTag = VehicleProtocolConstants.sessionIdTag;
            byte[] sessionId = TlvParser.getValue(data, sessionIdTag);
            ByteUtils.buildTlv(sessionIdTag, sessionId);
            LogHelper.logHex(sessionId, new StringBuilder("sessionId:"), "DKF-EvreZaService");
        }
        if (dataType == 8197) {
            if (payload != null) {
                HCIHandler.handleHci(this.service.getApplicationContext(), payload);
            } else {
                Log.e("DKF-EvreZaService", "Wrong data for HCI parser");
            }
        } else if (dataType == 8198) {
            Log.e("DKF-EvreZaService", "Shared key created in friend phone, notify owner");
            EvreZaData evreZaData = new EvreZaData();
            evreZaData.setStatus("dk_active");
            EvreZaService.notifyCallerCallback(evreZaData, "SHARED");
        } else {
            switch (dataType) {
                // Mailbox push. The mailbox id in the data element selects the stored share
                // handler: an owner handler gets onActiveChanged(true), a friend handler gets
                // (false), and a missing or other handler is ignored. The optional claim is only
                // logged.
                case 8448: {
                    byte[] data = TlvParser.getValue(payload, VehicleProtocolConstants.dataTag);
                    byte[] mailboxId = TlvParser.getValue(data, VehicleProtocolConstants.mailboxIdTag);
                    byte[] claim = TlvParser.optValue(data, VehicleProtocolConstants.claimTag);
                    if (claim != null) {
                        Log.e("DKF-EvreZaService", "Push claim :".concat(new String(claim)));
                    }
                    KeyShareHandler keyShareHandler = KeyShareHandler.createFromRecord(this.service.getApplicationContext(), new String(mailboxId));
                    boolean isOwner;
                    if (keyShareHandler instanceof KeyShareOwner) {
                        Log.e("DKF-EvreZaService", "Push for owner");
                        isOwner = true;
                    } else {
                        if (!(keyShareHandler instanceof KeyShareFriend)) {
                            break;
                        }
                        Log.e("DKF-EvreZaService", "Push for friend");
                        isOwner = false;
                    }
                    keyShareHandler.onActiveChanged(isOwner);
                    break;
                }
                // The termination data, nested inside the data element, is processed by a fresh
                // KeyRemover. No reply.
                case 8449:
                    new KeyRemover(this.service.getApplicationContext()).process(TlvParser.getValue(TlvParser.getValue(payload, VehicleProtocolConstants.dataTag), VehicleProtocolConstants.terminationDataTag));
                    break;
                // Decrypts a JSON envelope held in the encrypted-data element:
                // "ephemeralPublicKey" is hex and "data" is Base64. The shared secret comes from
                // computeSharedSecret on the ephemeral key, and aesCrypt with mode 2 gives the
                // bytes returned under the decrypted-data tag. Malformed JSON returns null.
                case 8450: {
                    byte[] encrypted = TlvParser.getValue(payload, VehicleProtocolConstants.encryptedDataTag);
                    String json = new String(encrypted);
                    try {
                        JSONObject jSONObject2 = new JSONObject(json);
                        byte[] ephemeralPublicKey = ByteUtils.fromHex(jSONObject2.getString("ephemeralPublicKey"));
                        byte[] encryptedData = Base64Codec.decode(jSONObject2.getString("data"));
                        ByteUtils.publicKeyToBytes((ECPublicKey) DeviceKeyManager.getInstance().getEncPublicKey());
                        byte[] decrypted = KtsClient.aesCrypt(2, encryptedData, KtsClient.computeSharedSecret(ephemeralPublicKey));
                        response = ByteUtils.buildTlv(VehicleProtocolConstants.decryptedDataTag, decrypted);
                    } catch (JSONException e5) {
                        e5.printStackTrace();
                    }
                    break;
                }
                // Cancels a pending prepare by waiting on instanceLock until prepare sets isReady.
                // An interrupted wait restores the interrupt flag and is rethrown as
                // RuntimeException. Replies with a single zero byte.
                case 8453: {
                    Log.e("DKF-EvreZaService", "cancel prepare");
                    synchronized (EvreZaService.instanceLock) {
                        try {
                            while (!EvreZaService.isReady) {
                                Log.e("DKF-EvreZaService", "wait");
                                EvreZaService.instanceLock.wait();
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                    }
                    try {
                        // prepare's stored callback is answered with success, and any pending
                        // pairing callback with 22032. Both slots are then cleared.
                        if (EvreZaService.generalCallback != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", 4);
                            Log.e("DKF-EvreZaService", "prepare_cb onResult");
                            EvreZaService.generalCallback.onResult(bundle);
                            EvreZaService.generalCallback = null;
                        }
                        if (EvreZaService.pairingCallback != null) {
                            Log.e("DKF-EvreZaService", "create_cb onError");
                            EvreZaService.pairingCallback.onError(22032);
                            EvreZaService.pairingCallback = null;
                        }
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                    // Undoes prepare's locked block: verifyCrs(true), the owner-pairing timer
                    // cancelled and dropped, the OEM, brand and owner brand ids cleared, and the
                    // pairing flow reset. The next prepare therefore starts from empty state.
                    EndpointManager.getInstance().verifyCrs(true);
                    OwnerPairingFlow.getInstance(this.service.getApplicationContext());
                    Log.e("DKF-OwnerParingFlow:", "Cancle DKA timer ");
                    DkTimer dkaTimer = OwnerPairingFlow.dkaTimer;
                    if (dkaTimer != null) {
                        dkaTimer.cancel();
                        OwnerPairingFlow.dkaTimer = null;
                    }
                    EvreZaService.ownerOemId = null;
                    EvreZaService.brandIdStr = null;
                    EvreZaService.ownerBrandId = null;
                    OwnerPairingFlow.reset();
                    Log.e("DKF-EvreZaService", "cancel prepare done");
                    response = new byte[]{0};
                    break;
                }
                // UWB cloud config update for one brand. The JSON's "vehicleBrandId" must match a
                // known brand code name, else nothing changes. Its "UWB" flag is put into
                // uwbBrandSupport under the brand name. No reply.
                case 8454: {
                    byte[] jsonData = TlvParser.getValue(payload, VehicleProtocolConstants.jsonDataTag);
                    Context applicationContext = this.service.getApplicationContext();
                    try {
                        String config = new String(jsonData);
                        JSONObject jSONObject = new JSONObject(config);
                        BrandInfo brandInfo = VehicleProtocolConstants.findByCodeName(jSONObject.getString("vehicleBrandId"));
                        if (brandInfo == null) {
                            break;
                        }
                        VehicleSupportUtils.uwbBrandSupport.put(brandInfo.brandName, jSONObject.getBoolean("UWB"));
                        // With no stored file the incoming text is saved as is. Otherwise the
                        // stored array is searched for the same vehicleBrandId: a match is
                        // replaced in place, else the object is appended. Stored [A, B] with
                        // incoming B replaces index 1; incoming C makes [A, B, C].
                        if (!DKStorageManager.checkUWBCloudConfigFile(applicationContext)) {
                            DKStorageManager.saveUWBCloudConfig(applicationContext, config);
                            break;
                        }
                        JSONArray jSONArray = new JSONArray(DKStorageManager.loadUWBCloudConfig(applicationContext));
                        int length = jSONArray.length();
                        int index = -1;
                        for (int j = 0; j < length; j++) {
                            if (((JSONObject) jSONArray.get(j)).get("vehicleBrandId").equals(jSONObject.get("vehicleBrandId"))) {
                                index = j;
                                break;
                            }
                        }
                        if (index != -1) {
                            jSONArray.put(index, jSONObject);
                        } else {
                            jSONArray.put(jSONObject);
                        }
                        DKStorageManager.saveUWBCloudConfig(applicationContext, jSONArray.toString());
                    } catch (JSONException e) {
                        Log.e("DKF-Feature:", "fatal! error occurs when updateUWBCloudConfigFromPutdata.");
                        e.printStackTrace();
                    }
                    break;
                }
                // Key status update under the VehicleSupportUtils class lock. The first stored
                // entry whose keyId matches ignoring case gets the new "status", and the list is
                // saved. For example, stored "ABC" with incoming "abc" and status 2 updates that
                // entry. No reply is returned.
                case 8455: {
                    byte[] jsonData = TlvParser.getValue(payload, VehicleProtocolConstants.jsonDataTag);
                    Context applicationContext = this.service.getApplicationContext();
                    // true when the local key list was updated or the data was malformed; otherwise the list is fetched from the server
                    boolean handled = false;
                    synchronized (VehicleSupportUtils.class) {
                        try {
                            if (DKStorageManager.checkKeyListFile(applicationContext)) {
                                String update = new String(jsonData);
                                Log.i("DKF-Feature:", "update keyList data: ".concat(update));
                                JSONObject jSONObject = new JSONObject(update);
                                String keyId = jSONObject.getString("keyId");
                                int status = jSONObject.getInt("status");
                                String keyList = DKStorageManager.loadKeyList(applicationContext);
                                // A missing file, the "wrong data" marker or no matching key all
                                // leave handled false. A JSON error sets handled true, so it skips
                                // the server reload as well.
                                if (!"wrong data".equals(keyList)) {
                                    JSONObject keyListObject = new JSONObject(keyList);
                                    JSONArray keys = keyListObject.getJSONArray("keys");
                                    int length = keys.length();
                                    boolean found = false;
                                    for (int j = 0; j < length; j++) {
                                        JSONObject key = keys.getJSONObject(j);
                                        if (key.getString("keyId").equalsIgnoreCase(keyId)) {
                                            key.put("status", status);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        DKStorageManager.saveKeyList(applicationContext, keyListObject.toString());
                                        Log.i("DKF-Feature:", "update keyList.json done");
                                        handled = true;
                                    }
                                }
                            }
                            if (!handled) {
                                Log.e("DKF-Feature:", "");
                            }
                        } catch (JSONException e) {
                            Log.e("DKF-Feature:", "fatal! error occurs when updateKeyListFromPutdata.");
                            e.printStackTrace();
                            handled = true;
                        }
                    }
                    // The fallback reload runs after the class lock is released and calls
                    // requestCardState directly on tsmProxy, so it needs a live proxy.
                    if (!handled) {
                        byte[] keyListData = EvreZaService.tsmProxy.requestCardState();
                        VehicleSupportUtils.updateKeyList(this.service.getApplicationContext(), keyListData);
                    }
                    break;
                }
                // Friend relinquishes a mailbox. For a stored friend handler under the lowercased
                // mailbox id, a request holding its claim and mailbox id is sent to the server as
                // command 4125.
                case 8456: {
                    byte[] jsonData = TlvParser.getValue(payload, VehicleProtocolConstants.jsonDataTag);
                    String mailboxId;
                    try {
                        mailboxId = new JSONObject(new String(jsonData)).getString("mailboxId");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        mailboxId = null;
                    }
                    // Malformed JSON or a missing handler does nothing. A failed request is only
                    // logged, and no reply is returned either way.
                    if (mailboxId != null) {
                        KeyShareFriend keyShareFriend = (KeyShareFriend) KeyShareHandler.createFromRecord(this.service.getApplicationContext(), mailboxId.toLowerCase());
                        if (keyShareFriend != null) {
                            Log.i("DKF-KeyShareFriend:", "handle friend relinquish mailbox");
                            String mailboxClaim = keyShareFriend.deviceClaim;
                            String friendMailboxId = keyShareFriend.mailboxId;
                            TsmProxy tsmProxy = TsmProxy.instance;
                            byte[] requestTag = VehicleProtocolConstants.requestTag;
                            List<DataBlock> blocks = Arrays.asList(new DataBlock(VehicleProtocolConstants.claimTag, mailboxClaim.getBytes()), new DataBlock(VehicleProtocolConstants.mailboxTag, friendMailboxId.getBytes()));
                            byte[] encoded = new byte[0];
                            for (DataBlock dataBlock : blocks) {
                                encoded = ByteUtils.concat(encoded, dataBlock.toBytes());
                            }
                            byte[] request = ByteUtils.buildTlv(requestTag, encoded);
                            Log.e("", "relinquish mailbox to server");
                            Pair pair = tsmProxy.sendRequest(4125, request);
                            if (!(Boolean) pair.first) {
                                Log.e("", "request tsm err, return");
                            }
                        }
                    }
                    break;
                }
                // Returns this app's versionCode as four big-endian bytes, ByteBuffer's default
                // order. For example, 258 gives 00 00 01 02, and an unresolvable package gives
                // four zero bytes.
                case 8457: {
                    int versionCode;
                    try {
                        versionCode = this.service.getPackageManager().getPackageInfo(this.service.getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e3) {
                        e3.printStackTrace();
                        versionCode = 0;
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.putInt(0, versionCode);
                    response = buffer.array();
                    break;
                }
                // Per-key configuration update. The JSON supplies "keyId" and an envelope
                // decrypted as in 8450, and the decrypted JSON may carry hex "deviceConfiguration"
                // and "sharingConfiguration". The key's EPConfig is restored, patched from those
                // TLV trees and saved back to the key record.
                case 8458: {
                    byte[] jsonData = TlvParser.getValue(payload, VehicleProtocolConstants.jsonDataTag);
                    String keyId;
                    try {
                        keyId = new JSONObject(new String(jsonData)).getString("keyId");
                    } catch (JSONException e4) {
                        e4.printStackTrace();
                        keyId = null;
                    }
                    byte[] result;
                    try {
                        JSONObject jSONObject = new JSONObject(new String(jsonData));
                        byte[] ephemeralPublicKey = ByteUtils.fromHex(jSONObject.getString("ephemeralPublicKey"));
                        byte[] encryptedData = Base64Codec.decode(jSONObject.getString("data"));
                        ByteUtils.publicKeyToBytes((ECPublicKey) DeviceKeyManager.getInstance().getEncPublicKey());
                        result = KtsClient.aesCrypt(2, encryptedData, KtsClient.computeSharedSecret(ephemeralPublicKey));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = null;
                    }
                    Log.i("DKF-EvreZaService", "update config for key: " + keyId);
                    // When no keyId could be read, the decrypted bytes are returned without any
                    // update.
                    if (keyId != null) {
                        EvreZaService evreZaService = this.service;
                        String configJson = new String(result);
                        Log.i("DKF-EvreZaService", "update Config: ".concat(configJson));
                        byte[] deviceConfig;
                        try {
                            String value = new JSONObject(configJson).getString("deviceConfiguration");
                            // Each configuration is optional: getString throws JSONException for a
                            // missing name, which is logged and leaves that configuration null.
                            deviceConfig = value != null ? ByteUtils.fromHex(value) : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            deviceConfig = null;
                        }
                        byte[] sharingConfig = null;
                        try {
                            String value = new JSONObject(configJson).getString("sharingConfiguration");
                            if (value != null) {
                                sharingConfig = ByteUtils.fromHex(value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean updated = false;
                        // Nothing is restored or saved unless at least one configuration is
                        // present; otherwise the FF error reply follows.
                        if (deviceConfig != null || sharingConfig != null) {
                            EPConfig config = new EPConfig();
                            config.restoreConfigIfNeeded(evreZaService.getApplicationContext(), ByteUtils.fromHex(keyId));
                            Log.i("DKF-EvreZaService", "before update: " + config.toString());
                            if (deviceConfig != null) {
                                Log.i("DKF-EvreZaService", "update Device config: " + ByteUtils.toHex(deviceConfig));
                                // The device configuration is walked two levels deep. Inside each
                                // device-config element, a wireless-capability element is parsed
                                // by PairingController and stored on the config. A sharing-config
                                // element is walked once more. Elements whose first tag byte is
                                // 0xD7, 0xD8, 0xD9, 0x4A or 0x4B (-41, -40, -39, 74, 75) set
                                // password-required, password length, profile list and the two
                                // auth1 mailbox settings.
                                TlvParser parser = new TlvParser(10);
                                parser.parse(deviceConfig);
                                for (DataBlock block : parser.items) {
                                    if (ByteUtils.equalsBytes(block.header, VehicleProtocolConstants.deviceConfigTag)) {
                                        TlvParser innerParser = new TlvParser(10);
                                        innerParser.parse(block.payload);
                                        for (DataBlock item : innerParser.items) {
                                            boolean isWirelessCapability = ByteUtils.equalsBytes(item.header, VehicleProtocolConstants.wirelessCapabilityTag);
                                            byte[] tag = item.header;
                                            byte[] value = item.payload;
                                            if (isWirelessCapability) {
                                                PairingController.parseCapabilities(value);
                                                config.updateWirelessCapbility(ByteUtils.buildTlv(tag, value));
                                            }
                                            if (ByteUtils.equalsBytes(tag, VehicleProtocolConstants.sharingConfigTag)) {
                                                for (DataBlock entry : LogHelper.parseTlv(10, value).items) {
                                                    // Inside a sharing-config element, a 0xDA (-38)
                                                    // entry sets the immobilizer-token and slot source.
                                                    // Its first byte 0 to 5 only chooses the log line;
                                                    // the value is stored whatever it is. 0xDB (-37)
                                                    // turns on key-tracking receipts and 0xDC (-36)
                                                    // online certificate delivery.
                                                    if (entry.header[0] == -38) {
                                                        byte[] source = entry.payload;
                                                        if (source != null) {
                                                            byte b = source[0];
                                                            config.setImmoTokenKeyslotSource(source);
                                                            if (b == 0) {
                                                                Log.i("DKF-EvreZaService", "slot_id, immobilizer to be retrieved from vehicle");
                                                            }
                                                            if (b == 1) {
                                                                Log.i("DKF-EvreZaService", "slot_id, immobilizer to be retrieved from server");
                                                            }
                                                            if (b == 2) {
                                                                Log.i("DKF-EvreZaService", "slot_id from vehicle, no immobilizer");
                                                            }
                                                            if (b == 3) {
                                                                Log.i("DKF-EvreZaService", "slot_id from online, no immobilizer");
                                                            }
                                                            if (b == 4) {
                                                                Log.i("DKF-EvreZaService", "owner slot_id, immobilizer from vehicle, friend's from online");
                                                            }
                                                            if (b == 5) {
                                                                Log.i("DKF-EvreZaService", "no immobilizer token but with slot ID retrieved from vehicle for owner device; no immobilizer token but with slot ID retrieved online for friend device");
                                                            }
                                                        }
                                                    }
                                                    byte[] entryTag = entry.header;
                                                    if (entryTag[0] == -37) {
                                                        Log.i("DKF-EvreZaService", "owner and friend devices have to obtain a key tracking receipt");
                                                        config.setKeyTrackingReceipt();
                                                    }
                                                    if (entryTag[0] == -36) {
                                                        config.setOnlineCertificateDeliver();
                                                    }
                                                }
                                            }
                                            if (tag[0] == -41) {
                                                config.set_key_share_psw_required(value);
                                            }
                                            if (tag[0] == -40) {
                                                config.setKeySharePswLen(value);
                                            }
                                            if (tag[0] == -39) {
                                                config.setKeyProfileList(value);
                                            }
                                            if (tag[0] == 74) {
                                                Log.i("DKF-EvreZaService", "set auth1 confidential mb config ");
                                                config.setAuth1ConfidentialMB(value);
                                            }
                                            if (tag[0] == 75) {
                                                config.setAuth1PrivateMB(value);
                                                Log.i("DKF-EvreZaService", "set auth1 private mb config ");
                                            }
                                        }
                                    }
                                }
                            }
                            // The separate sharing configuration follows the same 0xDA, 0xDB and
                            // 0xDC rules. It is applied after the device configuration, so when
                            // both carry a 0xDA entry the later setter call comes from here.
                            if (sharingConfig != null) {
                                Log.i("DKF-EvreZaService", "update sharing config: " + ByteUtils.toHex(sharingConfig));
                                TlvParser parser = new TlvParser(10);
                                parser.parse(sharingConfig);
                                for (DataBlock block : parser.items) {
                                    if (ByteUtils.equalsBytes(block.header, VehicleProtocolConstants.sharingConfigTag)) {
                                        TlvParser innerParser = new TlvParser(10);
                                        innerParser.parse(block.payload);
                                        for (DataBlock item : innerParser.items) {
                                            if (item.header[0] == -38) {
                                                byte[] source = item.payload;
                                                if (source != null) {
                                                    byte b = source[0];
                                                    config.setImmoTokenKeyslotSource(source);
                                                    if (b == 0) {
                                                        Log.i("DKF-EvreZaService", "slot_id, immobilizer to be retrieved from vehicle");
                                                    }
                                                    if (b == 1) {
                                                        Log.i("DKF-EvreZaService", "slot_id, immobilizer to be retrieved from server");
                                                    }
                                                    if (b == 2) {
                                                        Log.i("DKF-EvreZaService", "slot_id from vehicle, no immobilizer");
                                                    }
                                                    if (b == 3) {
                                                        Log.i("DKF-EvreZaService", "slot_id from online, no immobilizer");
                                                    }
                                                    if (b == 4) {
                                                        Log.i("DKF-EvreZaService", "owner slot_id, immobilizer from vehicle, friend's from online");
                                                    }
                                                    if (b == 5) {
                                                        Log.i("DKF-EvreZaService", "no immobilizer token but with slot ID retrieved from vehicle for owner device; no immobilizer token but with slot ID retrieved online for friend device");
                                                    }
                                                }
                                            }
                                            byte[] itemTag = item.header;
                                            if (itemTag[0] == -37) {
                                                Log.i("DKF-EvreZaService", "owner and friend devices have to obtain a key tracking receipt");
                                                config.setKeyTrackingReceipt();
                                            }
                                            if (itemTag[0] == -36) {
                                                config.setOnlineCertificateDeliver();
                                            }
                                        }
                                    }
                                }
                            }
                            // Only a successful save marks the update as done. A save failure
                            // leaves updated false and produces the FF error reply.
                            try {
                                config.updateEPConfigToRecord(evreZaService.getApplicationContext(), keyId);
                                Log.i("DKF-EvreZaService", "after update: " + config.toString());
                                updated = true;
                            } catch (IOException | ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e("DKF-EvreZaService", "update device config failed, both deviceConfiguration and sharingConfiguration are null");
                        }
                        if (!updated) {
                            result = "{\"errorCode\": \"FF\"}".getBytes();
                        }
                    }
                    // The reply nests result in the json-data tag, then in the data tag: the
                    // decrypted text on success, or {"errorCode": "FF"} on failure.
                    byte[] wrapped = ByteUtils.buildTlv(VehicleProtocolConstants.jsonDataTag, result);
                    response = ByteUtils.buildTlv(VehicleProtocolConstants.dataTag, wrapped);
                    break;
                }
                default:
                    break;
            }
        }
        // The reply stays null for 8197, 8198, 8448, 8449, 8454, 8455, 8456 and unhandled types.
        LogHelper.logHexResult(response, new StringBuilder("RSP of putData:"), "DKF-EvreZaService");
        return response;
    }

    /**
     * Friend redemption by the older path. It stores sharingCallback, parses the sharing URL with
     * false, and runs handleScheduledTimer(false) under KeyShareFriend.lock. The callback then
     * gets a type-2 session holding the same URL at once, and no later progress is reported from
     * here.
     */
    @Override
    public final void redeemSharingSession(Uri uri, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api old redeemSharingSession called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (uri == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
            return;
        }
        EvreZaService.sharingCallback = iEvreZaCallback;
        String sharingUrl = uri.toString();
        KeyShareFriend keyShareFriend = new KeyShareFriend(this.service.getApplicationContext(), sharingUrl);
        keyShareFriend.parseXpsUrl(sharingUrl, false);
        synchronized (KeyShareFriend.lock) {
            keyShareFriend.handleScheduledTimer(false);
        }
        EvreZaSharingSession evreZaSharingSession = new EvreZaSharingSession();
        evreZaSharingSession.setSharingURL(uri.toString());
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putParcelable("extra_dkshare", evreZaSharingSession);
        Log.i("DKF-EvreZaService", "api redeemSharingSession callback called");
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Registers a per-key event callback. currentKeyId is set to this key, the callback is told
     * the current BLE state at once, and a disconnected key starts a targeted scan.
     */
    @Override
    public final void registerEvreZaEventCallback(String keyId, IEvreZaEventCallback iEvreZaEventCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api registerEvreZaEventCallback for: " + keyId);
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        String callerPackage = getCallerPackage();
        ConnectionManager connectionManager = ConnectionManager.instance;
        ConnectionManager.currentKeyId = keyId;
        if (connectionManager == null || !ConnectionManager.isConnected(keyId)) {
            iEvreZaEventCallback.onStatusChanged("ble_disconnected");
            iEvreZaEventCallback.onVehicleConnectionStatusUpdated(false);
            DkmDispatcher dkmDispatcher = EvreZaService.btScanDispatcher;
            if (dkmDispatcher != null) {
                dkmDispatcher.startSpecificCarScan(keyId.toLowerCase());
            }
        } else {
            iEvreZaEventCallback.onStatusChanged("ble_connected");
            iEvreZaEventCallback.onVehicleConnectionStatusUpdated(true);
        }
        // Entries are keyed by lowercased key id and caller package. A second registration from
        // the same package replaces the first, while other packages keep theirs. A null keyId or
        // map only logs "Register fail".
        if (keyId != null && EvreZaService.mKeyEventList != null) {
            Log.e("DKF-EvreZaService", "add dk event callback");
            EvreZaService.mKeyEventList.put(new Pair<>(keyId.toLowerCase(), callerPackage), iEvreZaEventCallback);
            return;
        }
        Log.e("DKF-EvreZaService", "Register fail");
    }

    /**
     * Same registration keyed by the supplied packageName; a null packageName is rejected like an
     * invalid caller.
     */
    @Override
    public final void registerEvreZaEventCallbackWithPkgName(String packageName, String keyId, IEvreZaEventCallback iEvreZaEventCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api registerEvreZaEventCallbackWithPkgName for: " + keyId);
        if (packageName == null || !checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        ConnectionManager connectionManager = ConnectionManager.instance;
        ConnectionManager.currentKeyId = keyId;
        if (connectionManager == null || !ConnectionManager.isConnected(keyId)) {
            iEvreZaEventCallback.onStatusChanged("ble_disconnected");
            iEvreZaEventCallback.onVehicleConnectionStatusUpdated(false);
            DkmDispatcher dkmDispatcher = EvreZaService.btScanDispatcher;
            if (dkmDispatcher != null) {
                dkmDispatcher.startSpecificCarScan(keyId.toLowerCase());
            }
        } else {
            iEvreZaEventCallback.onStatusChanged("ble_connected");
            iEvreZaEventCallback.onVehicleConnectionStatusUpdated(true);
        }
        if (keyId != null && EvreZaService.mKeyEventList != null) {
            Log.e("DKF-EvreZaService", "add dk event callback");
            EvreZaService.mKeyEventList.put(new Pair<>(keyId.toLowerCase(), packageName), iEvreZaEventCallback);
            return;
        }
        Log.e("DKF-EvreZaService", "Register fail");
    }

    /**
     * Caches the RKE callback under the lowercased key id and the caller's package. If the key
     * isn't connected, a targeted scan starts. Nothing is sent to the callback here.
     */
    @Override
    public final void registerRkeCallback(String keyId, IEvreZaRkeCallback iEvreZaRkeCallback) {
        Log.i("DKF-EvreZaService", "api registerRkeCallback called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        String callerPackage = getCallerPackage();
        if (keyId != null && EvreZaService.mRkeCallbackList != null) {
            Log.i("DKF-EvreZaService", "cache callback for: " + keyId.toLowerCase());
            EvreZaService.mRkeCallbackList.put(new Pair<>(keyId.toLowerCase(), callerPackage), iEvreZaRkeCallback);
        }
        if (!ConnectionManager.isConnected(keyId) && EvreZaService.btScanDispatcher != null) {
            EvreZaService.btScanDispatcher.startSpecificCarScan(keyId.toLowerCase());
        }
    }

    /**
     * Same caching keyed by the supplied packageName. The scan additionally needs a non-null
     * keyId.
     */
    @Override
    public final void registerRkeCallbackWithPkgName(String packageName, String keyId, IEvreZaRkeCallback iEvreZaRkeCallback) {
        Log.i("DKF-EvreZaService", "api registerRkeCallbackWithPkgName called");
        if (packageName == null || !checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        if (keyId != null && EvreZaService.mRkeCallbackList != null) {
            Log.i("DKF-EvreZaService", "cache callback for: " + keyId.toLowerCase());
            EvreZaService.mRkeCallbackList.put(new Pair<>(keyId.toLowerCase(), packageName), iEvreZaRkeCallback);
        }
        if (!ConnectionManager.isConnected(keyId) && EvreZaService.btScanDispatcher != null && keyId != null) {
            EvreZaService.btScanDispatcher.startSpecificCarScan(keyId.toLowerCase());
        }
    }

    @Override
    public final void registerSharingEventCallback(String str, ISharingEventCallback iSharingEventCallback) {
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
        }
    }

    /**
     * Owner side: creates a share mailbox for a stored key and returns a type-2 session. The key
     * must have a local file, else 22037.
     */
    @Override
    public final void requestEvreZaSharing(String keyId, KeyConfigurationData keyConfigurationData, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api requestEvreZaSharing called");
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (keyId == null) {
            Log.e("DKF-EvreZaService", "Wrong digital key Id");
            iEvreZaCallback.onError(21128);
            return;
        }
        EvreZaService service = this.service;
        if (!DKStorageManager.checkEvreZaFile(service.getApplicationContext(), keyId)) {
            Log.e("DKF-EvreZaService", "evreZa file not exists, return fail");
            iEvreZaCallback.onError(22037);
            return;
        }
        Log.i("DKF-EvreZaService", "Share key for: ".concat(keyId));
        KeyShareOwner keyShareOwner = new KeyShareOwner(service.getApplication());
        // The key configuration data is set before createMailbox, which fails with 22036 when no
        // valid slot id exists.
        keyShareOwner.setKeyConfigData(keyConfigurationData);
        String sharingUrl;
        try {
            sharingUrl = keyShareOwner.createMailbox(ByteUtils.fromHex(keyId));
        } catch (NoValidSlotIdException unused) {
            Log.e("DKF-EvreZaService", "No valid slotId");
            iEvreZaCallback.onError(22036);
            return;
        }
        // The session carries the sharing URL, the HTML friend link and, only when one was
        // generated, the sharing password.
        EvreZaSharingSession evreZaSharingSession = new EvreZaSharingSession();
        evreZaSharingSession.setSharingURL(sharingUrl);
        Log.i("DKF-KeyShareOwner:", "html link: " + keyShareOwner.friendLink);
        evreZaSharingSession.setHtmlUrl(keyShareOwner.friendLink);
        String sharingPassword = keyShareOwner.sharingPassword;
        if (sharingPassword != null) {
            evreZaSharingSession.setSharingPassword(sharingPassword);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putParcelable("extra_dkshare", evreZaSharingSession);
        Log.i("DKF-EvreZaService", "api requestEvreZaSharing callback called");
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Records the callback under the lowercased key and an empty package in the RKE menu-list map.
     * Only when a manager exists and the key isn't connected does it begin an RKE list fetch and a
     * targeted scan. Nothing is sent now. Bluetooth off gives 21010 and a null keyId gives 21012.
     */
    @Override
    public final void requestFullRkeStatus(String keyId, int[] functionIds, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        int errorCode;
        Log.i("DKF-EvreZaService", "api requestFullRkeStatus called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            errorCode = 21127;
        } else {
            ConnectionManager connectionManager = ConnectionManager.instance;
            if (connectionManager != null && !connectionManager.isBluetoothEnabled()) {
                errorCode = 21010;
            } else if (keyId != null) {
                Log.e("DKF-EvreZaService", "record callback");
                EvreZaService.mRkeMenuListCallback.put(new Pair<>(keyId.toLowerCase(), ""), iEvreZaCallback);
                String lowerCase = keyId.toLowerCase();
                if (connectionManager != null && !ConnectionManager.isConnected(lowerCase)) {
                    RkeListManager.getInstance(this.service.getApplicationContext()).beginFetch(lowerCase);
                    EvreZaService.btScanDispatcher.startSpecificCarScan(lowerCase);
                }
                return;
            } else {
                errorCode = 21012;
            }
        }
        iEvreZaCallback.onError(errorCode);
    }

    /**
     * Same as requestEvreZaSharing, with optional extraData JSON controlling activation.
     */
    @Override
    public final void requestNewEvreZaSharing(String keyId, KeyConfigurationData keyConfigurationData, String extraData, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api requestNewEvreZaSharing called");
        Log.i("DKF-EvreZaService", "keyConfigurationData: " + keyConfigurationData);
        Log.i("DKF-EvreZaService", "callback: " + iEvreZaCallback);
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (keyId == null) {
            Log.e("DKF-EvreZaService", "Wrong digital key Id");
            iEvreZaCallback.onError(21128);
            return;
        }
        EvreZaService service = this.service;
        if (!DKStorageManager.checkEvreZaFile(service.getApplicationContext(), keyId)) {
            Log.e("DKF-EvreZaService", "evreZa file not exists, return fail");
            iEvreZaCallback.onError(22037);
            return;
        }
        Log.i("DKF-EvreZaService", "Share key for: ".concat(keyId));
        KeyShareOwner keyShareOwner = new KeyShareOwner(service.getApplication());
        keyShareOwner.setKeyConfigData(keyConfigurationData);
        // "isActivationRequired" true sets the auth type to "VehicleActivation" and reads
        // "activationOptions": a password length and an options list, copied into both
        // activationOptionsList and peerIds. "target" and "targetDeviceType" are read last. A JSON
        // error is logged, and the mailbox is still created with whatever was set before it.
        if (extraData != null) {
            Log.e("DKF-KeyShareOwner:", "extra data: ".concat(extraData));
            try {
                JSONObject jSONObject = new JSONObject(extraData);
                boolean activationRequired = jSONObject.getBoolean("isActivationRequired");
                keyShareOwner.activationRequired = activationRequired;
                if (activationRequired) {
                    keyShareOwner.mailboxIds = new String[]{"VehicleActivation"};
                    JSONObject jSONObject2 = jSONObject.getJSONObject("activationOptions");
                    if (jSONObject2 != null) {
                        keyShareOwner.sharingPasswordLength = jSONObject2.getString("sharingPasswordLength");
                        JSONArray jSONArray = jSONObject2.getJSONArray("activationOptionsList");
                        keyShareOwner.activationOptionsList = new ArrayList<>();
                        for (int i = 0; i < jSONArray.length(); i++) {
                            String string = jSONArray.getString(i);
                            keyShareOwner.activationOptionsList.add(string);
                        }
                        keyShareOwner.peerIds = (String[]) keyShareOwner.activationOptionsList.toArray(new String[0]);
                    }
                }
                keyShareOwner.targetValue = jSONObject.getInt("target");
                keyShareOwner.targetDeviceType = jSONObject.getString("targetDeviceType");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            StringBuilder builder = new StringBuilder("isActivationRequired: ").append(keyShareOwner.activationRequired).append("\n authType: ").append(keyShareOwner.mailboxIds).append("\n ActivationOptions.passwordLength: ").append(keyShareOwner.sharingPasswordLength).append("\n optionList: ");
            String[] activationOptions = keyShareOwner.peerIds;
            Log.i("DKF-KeyShareOwner:", builder.append(activationOptions == null ? "null" : String.join(",", activationOptions)).append("\n target ").append(keyShareOwner.targetValue).append("\n mTargetDeviceType ").append(keyShareOwner.targetDeviceType).toString());
        }
        String sharingUrl;
        try {
            sharingUrl = keyShareOwner.createMailbox(ByteUtils.fromHex(keyId));
        } catch (NoValidSlotIdException unused) {
            Log.e("DKF-EvreZaService", "No valid slotId");
            iEvreZaCallback.onError(22036);
            return;
        }
        EvreZaSharingSession evreZaSharingSession = new EvreZaSharingSession();
        evreZaSharingSession.setSharingURL(sharingUrl);
        Log.i("DKF-KeyShareOwner:", "html link: " + keyShareOwner.friendLink);
        evreZaSharingSession.setHtmlUrl(keyShareOwner.friendLink);
        String sharingPassword = keyShareOwner.sharingPassword;
        if (sharingPassword != null) {
            evreZaSharingSession.setSharingPassword(sharingPassword);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putParcelable("extra_dkshare", evreZaSharingSession);
        Log.i("DKF-EvreZaService", "api requestNewEvreZaSharing callback called");
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Needs a live connection, else 21130. It sets the key id on the authenticator and sends the
     * request that buildAuthRequest makes from the function and action codes. Success means only
     * that the request was sent.
     */
    @Override
    public final void requestRkeAction(String keyId, int functionCode, int actionCode, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api requestRkeAction called: " + keyId);
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (ConnectionManager.instance == null || !ConnectionManager.isConnected(keyId)) {
            Log.i("DKF-EvreZaService", "err, vehicle not find");
            iEvreZaCallback.onError(21130);
            return;
        }
        RkeAuthenticator rangingStore = ConnectionManager.getConnection(keyId).getRangingStore();
        rangingStore.signingKey = ByteUtils.fromHex(keyId);
        ConnectionManager.send(keyId, rangingStore.buildAuthRequest(functionCode, actionCode));
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Requests remote function status. With function ids, a status request for exactly those ids
     * is sent.
     */
    @Override
    public final void requestRkeStatus(String str, int[] iArr, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api requestRkeStatus called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (ConnectionManager.instance == null || !ConnectionManager.isConnected(str)) {
            iEvreZaCallback.onError(21130);
            return;
        }
        String callerPackage = getCallerPackage();
        byte[] bArr;
        if (iArr != null && iArr.length != 0) {
            ConnectionManager.getConnection(str).getRangingStore().signingKey = ByteUtils.fromHex(str);
            bArr = RkeAuthenticator.encodeKeyIds(iArr);
        } else {
            // With no ids, the callback is registered in the menu-list map under the lowercased
            // key and the caller's package, and an RKE list fetch begins. An empty-id status
            // request is built only if enterStandardFetch allows it; otherwise the frame passed to
            // send is null.
            EvreZaService.mRkeMenuListCallback.put(new Pair<>(str.toLowerCase(), callerPackage), iEvreZaCallback);
            RkeListManager.getInstance(this.service.getApplicationContext()).beginFetch(str.toLowerCase());
            ConnectionManager connectionManager = ConnectionManager.instance;
            String keyId = str.toLowerCase();
            VehicleConnection vehicleConnection = ConnectionManager.getConnection(keyId);
            if (keyId == null) {
                Log.e("DKF-ConnectionManager:", "Cann't get keyId for Rke fetching!");
                bArr = null;
            } else {
                RkeListManager.getInstance(connectionManager.context);
                if (RkeListManager.enterStandardFetch(keyId)) {
                    vehicleConnection.getRangingStore();
                    bArr = RkeAuthenticator.encodeKeyIds(new int[0]);
                    LogHelper.logHex(bArr, new StringBuilder("get rke status!"), "DKF-ConnectionManager:");
                } else {
                    bArr = null;
                }
            }
            Log.e("DKF-EvreZaService", "fetch Rke List");
        }
        ConnectionManager.send(str, bArr);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Sends an OEM app message to the vehicle. Bluetooth off gives 21010.
     */
    @Override
    public final void sendVehicleOemAppMessage(String keyId, byte[] message, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api sendVehicleOemAppMessage called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        ConnectionManager connectionManager = ConnectionManager.instance;
        if (connectionManager == null) {
            return;
        }
        if (!connectionManager.isBluetoothEnabled()) {
            iEvreZaCallback.onError(21010);
            return;
        }
        // When the key is connected, the message is sent now and success reported.
        if (ConnectionManager.isConnected(keyId)) {
            ConnectionManager.send(keyId, message);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            iEvreZaCallback.onResult(bundle);
            return;
        }
        // When not connected, the message and callback are queued under the lowercased key with a
        // 10000 ms (10 s) DkTimer whose listener holds the callback, and a targeted scan starts.
        // The timer starts last. A second message for the same key replaces the queued one.
        if (EvreZaService.btScanDispatcher != null) {
            DkTimer dkTimer = new DkTimer(new UwbNotificationHandler(this.service, iEvreZaCallback), 10000L);
            EvreZaService.mFetchCallbackList.put(keyId.toLowerCase(), new CallbackRequest(message, dkTimer, iEvreZaCallback));
            EvreZaService.btScanDispatcher.startSpecificCarScan(keyId.toLowerCase());
            dkTimer.start();
        }
    }

    /**
     * Stores the UWB passive-entry flag in the key record before touching the live connection; a
     * load or save failure gives 22003.
     */
    @Override
    public final void setPassiveEntry(String keyId, boolean enable, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Context context = this.service;
        Log.i("DKF-EvreZaService", "api setPassiveEntry called, enable: " + enable);
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        try {
            EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(context.getApplicationContext(), keyId.toLowerCase());
            evreZaRecord.setIsUwbSwitchOn(enable);
            DKStorageManager.saveDKRecord(context.getApplicationContext(), evreZaRecord, ByteUtils.fromHex(keyId));
        } catch (IOException | ClassNotFoundException e) {
            Log.e("DKF-EvreZaService", "load dk record error");
            e.printStackTrace();
            iEvreZaCallback.onError(22003);
            return;
        }
        // On a live connection, enabling posts message 15 with arg1 2. Disabling posts message 16
        // with arg1 0 and object 0, and clears uwbEnabled. Both carry connectId as arg2. Success
        // is reported whether or not a connection existed.
        if (ConnectionManager.instance != null) {
            VehicleConnection vehicleConnection = ConnectionManager.getConnection(keyId);
            if (vehicleConnection != null) {
                vehicleConnection.uwbSwitchOn = enable;
                Handler handler = vehicleConnection.handler;
                if (enable) {
                    handler.obtainMessage(15, 2, vehicleConnection.connectId, null).sendToTarget();
                } else {
                    handler.obtainMessage(16, 0, vehicleConnection.connectId, Integer.valueOf(0)).sendToTarget();
                    vehicleConnection.uwbEnabled = false;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
        Log.i("DKF-EvreZaService", "api setPassiveEntry callback called");
    }

    /**
     * Maps the policy name, ignoring case, to levels 1 to 4 (off, access, engine, always) and
     * rejects any other name with 21128. Each level picks a KeyRemover policy code, with off as
     * the default.
     */
    @Override
    public final void setUserAuthenticationPolicy(String keyId, String policy, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        int i = policy.equalsIgnoreCase("dk_user_auth_policy_off") ? 1 : policy.equalsIgnoreCase("dk_user_auth_policy_access") ? 2 : policy.equalsIgnoreCase("dk_user_auth_policy_engine") ? 3 : policy.equalsIgnoreCase("dk_user_auth_policy_always") ? 4 : 0;
        if (i == 0) {
            iEvreZaCallback.onError(21128);
            return;
        }
        byte[] bArrK0 = ByteUtils.fromHex(keyId);
        Log.i("DKF-UserAuthManager:", "setUserAuthPolicy for: " + i);
        byte[] policyCode = KeyRemover.policyOffCode;
        if (i == 2) {
            policyCode = KeyRemover.policyAccessCode;
        } else if (i == 3) {
            policyCode = KeyRemover.policyEngineCode;
        } else if (i == 4) {
            policyCode = KeyRemover.policyAlwaysCode;
        }
        boolean applied;
        // Holding seLock across the sequence keeps the applet selection, transaction-code write,
        // setMode(1), setupEndpoint and setMode(0) together with respect to other code that takes
        // the same lock.
        synchronized (EndpointManager.seLock) {
            EndpointManager endpointManager = new EndpointManager();
            endpointManager.selectApplet();
            endpointManager.getConfig().setTransactionCodeCl(policyCode);
            endpointManager.setMode((byte) 1);
            applied = endpointManager.setupEndpoint(bArrK0);
            endpointManager.setMode((byte) 0);
            endpointManager.fetchNotificationData();
        }
        // Any pending policy timer for the key is cancelled and the retry count reset, whether or
        // not setup succeeded. The outcome of setupEndpoint then chooses success or 21128.
        ConcurrentHashMap policyTimers = KeyRemover.policyTimers;
        DkTimer dkTimer = (DkTimer) policyTimers.get(ByteUtils.toHex(bArrK0));
        if (dkTimer != null) {
            dkTimer.cancel();
            policyTimers.remove(ByteUtils.toHex(bArrK0));
        }
        KeyRemover.retryCount = 0;
        if (applied) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            iEvreZaCallback.onResult(bundle);
            return;
        }
        iEvreZaCallback.onError(21128);
    }

    /**
     * Starts friend redemption for a sharing URI. The static friend session key and nonce get
     * fresh 16-byte arrays and the session data is cleared before the new session.
     */
    @Override
    public final void startRedeemSharing(Uri uri, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api startRedeemSharing called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (uri == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
            return;
        }
        FriendSessionState.sessionKey = new byte[16];
        FriendSessionState.sessionNonce = new byte[16];
        FriendSessionState.sessionData = null;
        EvreZaService.sharingCallback = iEvreZaCallback;
        // KeyShareFriend.selectApplet drives the exchange. Its exceptions map to 21129, 22020,
        // 22013, 22035 and 22001 on the stored sharingCallback. Success sends nothing from here.
        KeyShareFriend keyShareFriend = new KeyShareFriend(this.service.getApplicationContext(), uri.toString());
        try {
            keyShareFriend.selectApplet();
        } catch (ShareErrorException e2) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(21129);
            }
            e2.printStackTrace();
        } catch (ShareMessageException e3) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22020);
            }
            e3.printStackTrace();
        } catch (SelfOccupiedMailboxException e4) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22013);
            }
            e4.printStackTrace();
        } catch (DuplicateDeleteException e5) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22035);
            }
            e5.printStackTrace();
        } catch (SharedKeyReplaceException e6) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22001);
            }
            e6.printStackTrace();
        }
    }

    /**
     * Same as startRedeemSharing, with a friend PIN converted by ByteUtils.bytesToString and set
     * before selectApplet. A null pin gives 21128.
     */
    @Override
    public final void startRedeemSharingWithFPin(Uri uri, byte[] pin, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api startRedeemSharingWithFPin called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (uri == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
            return;
        }
        if (pin == null) {
            Log.e("DKF-EvreZaService", "wrong friendPin");
            iEvreZaCallback.onError(21128);
            return;
        }
        FriendSessionState.sessionKey = new byte[16];
        FriendSessionState.sessionNonce = new byte[16];
        FriendSessionState.sessionData = null;
        EvreZaService.sharingCallback = iEvreZaCallback;
        KeyShareFriend keyShareFriend = new KeyShareFriend(this.service.getApplicationContext(), uri.toString());
        keyShareFriend.friendPin = ByteUtils.bytesToString(pin);
        try {
            keyShareFriend.selectApplet();
        } catch (ShareErrorException e2) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(21129);
            }
            e2.printStackTrace();
        } catch (ShareMessageException e3) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22020);
            }
            e3.printStackTrace();
        } catch (SelfOccupiedMailboxException e4) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22013);
            }
            e4.printStackTrace();
        } catch (DuplicateDeleteException e5) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22035);
            }
            e5.printStackTrace();
        } catch (SharedKeyReplaceException e6) {
            if (EvreZaService.sharingCallback != null) {
                EvreZaService.sharingCallback.onError(22001);
            }
            e6.printStackTrace();
        }
    }

    /**
     * Friend re-enters a PIN. State is parsed from the URL with true and, when a record exists for
     * the mailbox, loaded from it. The results go through notifyShareStatus rather than this
     * callback.
     */
    @Override
    public final void startSharingReEntryFPin(Uri uri, byte[] pin, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api startSharingReEntryFPin called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (uri == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
            return;
        }
        if (pin == null) {
            Log.e("DKF-EvreZaService", "wrong friendPin");
            iEvreZaCallback.onError(21128);
            return;
        }
        EvreZaService.sharingCallback = iEvreZaCallback;
        Context applicationContext = this.service.getApplicationContext();
        String sharingUrl = uri.toString();
        KeyShareFriend keyShareFriend = new KeyShareFriend(applicationContext, sharingUrl);
        keyShareFriend.friendPin = ByteUtils.bytesToString(pin);
        keyShareFriend.parseXpsUrl(sharingUrl, true);
        KeyShareFriend keyShareFriend2 = (KeyShareFriend) KeyShareHandler.createFromRecord(applicationContext, keyShareFriend.mailboxId);
        if (keyShareFriend2 != null) {
            keyShareFriend.loadFromRecord(keyShareFriend2.keyShareRecord);
        }
        byte[] updateResponse;
        // Needs a stored sign request and an active share. Its re-entry element supplies key,
        // nonce, signature and certificate blocks, in their original order. These are rebuilt with
        // the new PIN appended (empty when null) and posted to the mailbox as sharing data type 7.
        if (keyShareFriend.signRequest != null && keyShareFriend.active) {
            List items = (List) LogHelper.parseTlv(10, TlvParser.getValue(keyShareFriend.signRequest, VehicleProtocolConstants.pinReEntryTag)).items;
            ArrayList arrayList2 = new ArrayList();
            for (DataBlock dataBlock : (List<DataBlock>) items) {
                if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.reEntryKeyTag)) {
                    arrayList2.add(new DataBlock(VehicleProtocolConstants.reEntryKeyTag, dataBlock.payload));
                }
                if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.reEntryNonceTag)) {
                    arrayList2.add(new DataBlock(VehicleProtocolConstants.reEntryNonceTag, dataBlock.payload));
                }
                if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.reEntrySignatureTag)) {
                    arrayList2.add(new DataBlock(VehicleProtocolConstants.reEntrySignatureTag, dataBlock.payload));
                }
                if (ByteUtils.equalsBytes(dataBlock.header, VehicleProtocolConstants.reEntryCertTag)) {
                    arrayList2.add(new DataBlock(VehicleProtocolConstants.reEntryCertTag, dataBlock.payload));
                }
            }
            String friendPin = keyShareFriend.friendPin;
            arrayList2.add(new DataBlock(VehicleProtocolConstants.friendPinTag, friendPin == null ? new byte[0] : friendPin.getBytes()));
            byte[] encoded = new byte[0];
            for (DataBlock dataBlock : (ArrayList<DataBlock>) arrayList2) {
                encoded = ByteUtils.concat(encoded, dataBlock.toBytes());
            }
            byte[] reEntryRequest = ByteUtils.buildTlv(VehicleProtocolConstants.pinReEntryTag, encoded);
            Log.i("DKF-KeyShareFriend:", "pin ReEntry request prepared, length: " + reEntryRequest.length);
            GenericSharingData genericSharingData = new GenericSharingData();
            genericSharingData.setSharingData(ByteUtils.toHex(reEntryRequest));
            genericSharingData.setSharingDataType(LogHelper.sharingDataType(7));
            genericSharingData.setSharingId(keyShareFriend.sharingId);
            genericSharingData.setFriendKeyId(keyShareFriend.keyId.toUpperCase());
            genericSharingData.setAuthType(keyShareFriend.mailboxIds);
            genericSharingData.setActivationOptions(keyShareFriend.peerIds);
            genericSharingData.setPinLen(keyShareFriend.retryLimit);
            updateResponse = keyShareFriend.updateMailbox(keyShareFriend.deviceClaim, keyShareFriend.mailboxId, genericSharingData);
            // A deleted-mailbox reply reports 22018, removes the local share record and logs an
            // event. That reply is non-null, so the timer step below also runs.
            if (ByteUtils.equalsBytes(updateResponse, VehicleProtocolConstants.deletedMailboxResponse)) {
                EvreZaService.notifyShareStatus(keyShareFriend.context, true, 22018, null);
                keyShareFriend.removeShareRecord(keyShareFriend.mailboxId);
                ByteUtils.reportShareEvent(keyShareFriend.context, keyShareFriend.vehicleBrandId, "shared", null, "friend_reentry_fpin", "update_deleted_mailbox");
            }
            Log.i("DKF-KeyShareFriend:", "prepare friend pin ReEntry value, update to mailbox");
        } else {
            Log.i("DKF-KeyShareFriend:", "Fatal! fpin reEntry, sign request is null");
            updateResponse = null;
        }
        // A null reply, from a failed update or a missing sign request or inactive share, reports
        // 22020. Any other reply runs the scheduled-timer handling under KeyShareFriend.lock.
        if (updateResponse == null) {
            Log.i("DKF-KeyShareFriend:", "Fatal! prepare pin reEntry value fail");
            EvreZaService.notifyShareStatus(keyShareFriend.context, true, 22020, null);
        } else {
            synchronized (KeyShareFriend.lock) {
                keyShareFriend.handleScheduledTimer(true);
            }
        }
    }

    /**
     * Stops a remote action. The request uses the continue layout with the stop tag and a fixed
     * body length of 7, since no extra element is added; an action of 1 ends the request with 81
     * 01 01. A status request for that one function is then sent.
     */
    @Override
    public final void stopRkeAction(String keyId, int functionCode, int actionCode, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api stopRkeAction called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (ConnectionManager.instance == null || !ConnectionManager.isConnected(keyId)) {
            iEvreZaCallback.onError(21130);
            return;
        }
        RkeAuthenticator rangingStore = ConnectionManager.getConnection(keyId).getRangingStore();
        rangingStore.signingKey = ByteUtils.fromHex(keyId);
        byte action = (byte) actionCode;
        rangingStore.secret = new byte[]{action};
        short s2 = (short) functionCode;
        rangingStore.challenge = ByteUtils.shortToBytes(s2);
        byte[] functionId = ByteUtils.shortToBytes(s2);
        byte[] request = new byte[11];
        request[0] = 5;
        System.arraycopy(VehicleProtocolConstants.rkeStopTag, 0, request, 1, 2);
        request[3] = 7;
        request[4] = -128;
        request[5] = 2;
        System.arraycopy(functionId, 0, request, 6, 2);
        request[8] = -127;
        request[9] = 1;
        request[10] = action;
        ConnectionManager.send(keyId, DkmParser.buildFrame((byte) 3, (byte) 17, request));
        Log.e("DKF-EvreZaService", "request function status: " + functionCode);
        ConnectionManager.send(keyId, RkeAuthenticator.encodeKeyIds(new int[]{functionCode}));
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        iEvreZaCallback.onResult(bundle);
    }

    /**
     * Terminates a key. Outside initialization it is deleted on the server through requestSession.
     * During initialization it is terminated directly through EndpointManager, and a failure gives
     * 21128.
     */
    @Override
    public final void terminateEvreZa(String keyId, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api terminateEvreZa called");
        if (!checkCaller()) {
            Log.i("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.i("DKF-EvreZaService", "please delete key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        Context context = this.service;
        if (!EvreZaService.initializing) {
            Log.i("DKF-EvreZaService", "Delete key via server");
            // On an OK reply the caller is answered first, then listeners get "dk_terminated" and
            // local traces go in order: BLE link, vehicle and record, long-term config, scanning
            // entry, and each RKE and event callback whose key matches ignoring case. A key-list
            // refresh comes last. A non-OK reply gives 21129.
            if (ByteUtils.equalsBytes(EvreZaService.tsmProxy.requestSession(ByteUtils.fromHex(keyId)), VehicleProtocolConstants.responseOkBytes)) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 4);
                iEvreZaCallback.onResult(bundle);
                EvreZaService.notifyKeyEventStatus(context.getApplicationContext(), keyId, "dk_terminated");
                EndpointManager endpointManager = new EndpointManager();
                ConnectionManager connectionManager = ConnectionManager.instance;
                if (connectionManager != null) {
                    if (ConnectionManager.isConnected(keyId)) {
                        ConnectionManager.disconnect(keyId);
                    }
                    connectionManager.removeVehicle(keyId);
                    connectionManager.removeRecord(keyId);
                }
                endpointManager.getConfig().removeLongTermConf(context.getApplicationContext(), ByteUtils.fromHex(keyId));
                Set scanningKeys = EvreZaService.scanningKeys;
                if (!scanningKeys.isEmpty()) {
                    scanningKeys.remove(keyId);
                }
                Iterator it = EvreZaService.mRkeCallbackList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry next = (Map.Entry) it.next();
                    if (keyId.equalsIgnoreCase((String) ((Pair) next.getKey()).first)) {
                        Log.i("DKF-EvreZaService", "remove rke callback for pkgname: " + ((String) ((Pair) next.getKey()).second));
                        it.remove();
                    }
                }
                Iterator it2 = EvreZaService.mKeyEventList.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry next2 = (Map.Entry) it2.next();
                    if (keyId.equalsIgnoreCase((String) ((Pair) next2.getKey()).first)) {
                        Log.i("DKF-EvreZaService", "remove dk event callback for pkgname: " + ((String) ((Pair) next2.getKey()).second));
                        it2.remove();
                    }
                }
                VehicleSupportUtils.updateKeyList(context.getApplicationContext(), EvreZaService.tsmProxy.requestCardState());
                return;
            }
            iEvreZaCallback.onError(21129);
            return;
        }
        EndpointManager endpointManager2 = new EndpointManager();
        boolean terminated = endpointManager2.terminateKey(keyId);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 4);
        Log.i("DKF-EvreZaService", "api terminateEvreZa callback called");
        if (terminated) {
            endpointManager2.getConfig().removeLongTermConf(context.getApplicationContext(), ByteUtils.fromHex(keyId));
            iEvreZaCallback.onResult(bundle2);
        } else {
            iEvreZaCallback.onError(21128);
        }
    }

    /**
     * Terminates one to sixteen shared friend keys of keyId through remoteTerminate. Any other
     * count or a null keyId gives 21128, and a non-OK reply gives 21129.
     */
    @Override
    public final void terminateRemoteEvreZa(String keyId, String[] sharedKeyIds, IEvreZaCallback iEvreZaCallback) throws RemoteException {
        Log.i("DKF-EvreZaService", "api terminateRemoteEvreZa called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            iEvreZaCallback.onError(21127);
            return;
        }
        if (EvreZaService.tsmProxy == null) {
            Log.e("DKF-EvreZaService", "please share key when network avaible");
            iEvreZaCallback.onError(21126);
            return;
        }
        if (sharedKeyIds == null || sharedKeyIds.length < 1 || sharedKeyIds.length > 16 || keyId == null) {
            Log.e("DKF-EvreZaService", "Wrong sharingUrl");
            iEvreZaCallback.onError(21128);
        } else {
            if (!ByteUtils.equalsBytes(new UwbNotificationHandler(this.service.getApplicationContext()).remoteTerminate(keyId, sharedKeyIds), VehicleProtocolConstants.responseOkBytes)) {
                iEvreZaCallback.onError(21129);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            iEvreZaCallback.onResult(bundle);
        }
    }

    /**
     * Removes the event callback stored under the lowercased key and the caller's package.
     * android.util.Pair compares by value, so a fresh Pair finds the stored entry, and other
     * packages' callbacks stay.
     */
    @Override
    public final void unregisterEvreZaEventCallback(String keyId) {
        Log.i("DKF-EvreZaService", "api unregisterEvreZaEventCallback for: " + keyId);
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        String callerPackage = getCallerPackage();
        if (keyId != null && EvreZaService.mKeyEventList != null) {
            Log.e("DKF-EvreZaService", "remove dk event callback, packageName: " + callerPackage);
            EvreZaService.mKeyEventList.remove(new Pair(keyId.toLowerCase(), callerPackage));
            return;
        }
        Log.e("DKF-EvreZaService", "remove callback fail");
    }

    /**
     * Same removal keyed by the supplied packageName.
     */
    @Override
    public final void unregisterEvreZaEventCallbackWithPkgName(String packageName, String keyId) {
        Log.i("DKF-EvreZaService", "api unregisterEvreZaEventCallbackWithPkgName for: " + keyId);
        if (packageName == null || !checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        if (keyId != null && EvreZaService.mKeyEventList != null) {
            Log.e("DKF-EvreZaService", "remove dk event callback, packageName: ".concat(packageName));
            EvreZaService.mKeyEventList.remove(new Pair(keyId.toLowerCase(), packageName));
            return;
        }
        Log.e("DKF-EvreZaService", "remove callback fail");
    }

    /**
     * Removes the caller package's RKE callback for the key, then has ConnectionManager refresh
     * its RKE callbacks even when nothing was removed.
     */
    @Override
    public final void unregisterRkeCallback(String keyId) {
        Log.i("DKF-EvreZaService", "api unregisterRkeCallback called");
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        String callerPackage = getCallerPackage();
        if (keyId != null && EvreZaService.mRkeCallbackList != null) {
            Log.e("DKF-EvreZaService", "remove dk rke callback, packageName: " + callerPackage);
            EvreZaService.mRkeCallbackList.remove(new Pair(keyId.toLowerCase(), callerPackage));
        }
        ConnectionManager connectionManager = ConnectionManager.instance;
        if (connectionManager != null) {
            connectionManager.refreshRkeCallbacks();
        }
    }

    /**
     * Same removal keyed by the supplied packageName, followed by the same refresh.
     */
    @Override
    public final void unregisterRkeCallbackWithPkgName(String packageName, String keyId) {
        Log.i("DKF-EvreZaService", "api unregisterRkeCallbackWithPkgName called");
        if (packageName == null || !checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
            return;
        }
        if (keyId != null && EvreZaService.mRkeCallbackList != null) {
            Log.e("DKF-EvreZaService", "remove dk rke callback, packageName: ".concat(packageName));
            EvreZaService.mRkeCallbackList.remove(new Pair(keyId.toLowerCase(), packageName));
        }
        ConnectionManager connectionManager = ConnectionManager.instance;
        if (connectionManager != null) {
            connectionManager.refreshRkeCallbacks();
        }
    }

    @Override
    public final void unregisterSharingEventCallback(String str) {
        if (!checkCaller()) {
            Log.e("DKF-EvreZaService", "Invalid caller, return err");
        }
    }
}
