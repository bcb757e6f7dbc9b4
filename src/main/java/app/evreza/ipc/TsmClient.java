/*
 * Packs each operation's arguments into a JSON object, tags it with that operation's numeric
 * message type, and passes it to sendRequest. sendRequest wraps the type, the JSON text and the
 * caller's TsmCallback in a TsmRequestTask. It queues that task on a single-thread executor, so
 * requests run one at a time, in submission order, off the caller's thread. TsmRequestTask and
 * DeathRecipient both receive this client, so they can reach its context, handler, callback and
 * session fields.
 */
package app.evreza.ipc;

import android.content.Context;
import android.os.Handler;

import util.ByteUtils;

import evreza.task.TsmCallback;

import binder.DkCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class TsmClient {
    public final Context context;
    public TsmServiceConnection callback;
    public final Handler handler;
    /**
     * Volatile, so a value written on one thread is seen by the executor thread and others without
     * locking.
     */
    public volatile DkCallback session;
    public final ExecutorService executor;
    public final DeathRecipient reporter;

    public TsmClient(Context context, ServiceMessageHandler handler) {
        this.context = context;
        this.handler = handler;
        // There is one worker thread, so a slow request delays every request queued after it.
        this.executor = Executors.newSingleThreadExecutor();
        this.reporter = new DeathRecipient(this);
    }

    public final void reportAttestation(String keyId, String dkAttestation, TsmCallback tsmCallback) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("keyId", keyId);
            jSONObject.put("dkAttestation", dkAttestation);
            // The JSON is built and sent inside the same try. If a put fails, nothing is sent,
            // only a log line is written, and tsmCallback is never handed to a task.
            sendRequest(4100, tsmCallback, jSONObject.toString());
        } catch (JSONException e) {
            ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "reportEvreZaStatus " + e);
        }
    }

    public final void provisionEvreZa(String keyId, String sessionId, String friendlyName,
                                          String shareId, String vehicleBrandId, String vehicleWirelessCapabilities,
                                          byte[] vehicleId, String extraData, TsmCallback tsmCallback) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("keyId", keyId);
            jSONObject.put("friendlyName", friendlyName);
            jSONObject.put("sessionId", sessionId);
            jSONObject.put("vehicleBrandId", vehicleBrandId);
            jSONObject.put("vehicleWirelessCapabilities", vehicleWirelessCapabilities);
            jSONObject.put("shareId", shareId);
            // A null vehicleId leaves the key out; otherwise the bytes are turned into text by
            // ByteUtils.toHexString before being stored.
            if (vehicleId != null) {
                jSONObject.put("vehicleId", ByteUtils.toHexString(vehicleId));
            }
            if (extraData != null) {
                jSONObject.put("extraData", extraData);
            }
        } catch (JSONException e) {
        }
        // Unlike reportAttestation, a put failure here is swallowed and the request is still sent
        // with whatever fields were added before the failure.
        sendRequest(4102, tsmCallback, jSONObject.toString());
    }

    public final void reportEvent(String keyId, String eventType, TsmCallback tsmCallback) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("keyId", keyId);
            jSONObject.put("eventType", eventType);
            sendRequest(4107, tsmCallback, jSONObject.toString());
        } catch (JSONException e) {
            ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "reportEvreZaStatus " + e);
        }
    }

    public final void activateEvreZa(String keyId, String sessionId, String friendlyName,
                                         String vehicleBrandId, String vehicleWirelessCapabilities,
                                         byte[] vehicleId, TsmCallback tsmCallback) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("keyId", keyId);
            jSONObject.put("sessionId", sessionId);
            jSONObject.put("friendlyName", friendlyName);
            jSONObject.put("vehicleBrandId", vehicleBrandId);
            jSONObject.put("vehicleWirelessCapabilities", vehicleWirelessCapabilities);
            if (vehicleId != null) {
                jSONObject.put("vehicleId", ByteUtils.toHexString(vehicleId));
            }
        } catch (JSONException e) {
        }
        // Behaves like provisionEvreZa on a JSONException, so the request is still sent; this
        // request differs only in having no shareId or extraData and in its message type.
        sendRequest(4097, tsmCallback, jSONObject.toString());
    }

    public final void shareEvreZa(String keyId, String friendlyName, String keyValidTo,
                                      String keyPrivilege, int shareableKeys, String sessionId,
                                      String extraData, TsmCallback tsmCallback) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("keyId", keyId);
            jSONObject.put("friendlyName", friendlyName);
            jSONObject.put("sessionId", sessionId);
            jSONObject.put("keyValidTo", keyValidTo);
            jSONObject.put("keyPrivilege", keyPrivilege);
            // Stored as a JSON number, not as a string.
            jSONObject.put("shareableKeys", shareableKeys);
            if (extraData != null) {
                jSONObject.put("extraData", extraData);
            }
            sendRequest(4101, tsmCallback, jSONObject.toString());
        } catch (JSONException e) {
            ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "requestShareEvreZa " + e);
        }
    }

    public final void sendRequest(int messageType, TsmCallback tsmCallback, String data) {
        // No check of messageType or data happens here; both pass through unchanged to the task.
        TsmRequestTask task = new TsmRequestTask(this, tsmCallback, messageType, data);
        executor.execute(task);
    }
}
