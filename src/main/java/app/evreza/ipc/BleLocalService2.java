/*
 * Serves two per-key APDU jobs: it hands a buffered long response to the vehicle in GET RESPONSE
 * chunks, and it fetches a 16-byte BLE encryption key over the ApduChannel transport and stores it
 * on the key's BleConnectionInfo. The constructor installs a VehicleAuthCallback of type 1 as the
 * CallbackDispatcher's listener unless one is already set. Chunking state lives in entries,
 * guarded by entryLock; handleApduData only drains and clears buffers and never creates one.
 */
package app.evreza.ipc;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import apdu.ApduCommand;
import apdu.ApduHeader;
import apdu.ApduRequest;
import apdu.ApduResponse;

import app.uwb.LogHelper;

import se.ApduChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import nearby.ble.BleConnectionInfo;

import util.ByteUtils;

public final class BleLocalService2 {
    public static final byte[] PREFIX_BYTES = {-92, -127, -119, -125, -124, -64};
    public Condition condition;
    public final Context context;
    public String connectedKeyId;
    public final ApduChannel transport;
    public final CallbackDispatcher bleBridge;
    public final ReentrantLock lock;
    public final Object entryLock = new Object();
    /**
     * Key id to ApduBuffer holding the unsent rest of a long response; guarded by entryLock.
     */
    public final ArrayMap entries = new ArrayMap();
    public final Object gattLock = new Object();
    public final HashMap gattProviders = new HashMap();
    public final ArrayList pendingRequests = new ArrayList(1);
    public final ServiceMessageHandler handler;
    public final Object listLock = new Object();

    public BleLocalService2(Context context, ApduChannel transport, CallbackDispatcher bleBridge) {
        this.context = context;
        // Messages run on the shared IccoaHandlerThread looper, not on the caller's thread.
        this.handler = new ServiceMessageHandler(this, IccoaHandlerThread.getHandler().getLooper(), 1);
        this.transport = transport;
        this.bleBridge = bleBridge;
        this.lock = new ReentrantLock();
        VehicleAuthCallback receiver = new VehicleAuthCallback(this, 1);
        bleBridge.getClass();
        Log.d("ICCOA2_BleLocalService", "registerDataReceiver ");
        // First registration wins; a later instance leaves the existing listener in place and only
        // logs.
        if (bleBridge.listener != null) {
            Log.w("ICCOA2_BleLocalService", "registerDataReceiver the receiver already exist");
        } else {
            bleBridge.listener = receiver;
        }
    }

    /**
     * Returns true when the key had a buffered response and this command was consumed here, even
     * if delivery then failed. Returns false when nothing was buffered, or when a command other
     * than GET RESPONSE arrives, which also discards the buffer.
     */
    public final boolean handleApduData(String keyId, ApduHeader apduHeader, byte[] apduData) {
        String logMessage;
        synchronized (this.entryLock) {
            ApduBuffer sliceState = (ApduBuffer) this.entries.get(keyId);
            if (sliceState != null && sliceState.buffer != null) {
                // -64 is the instruction byte 0xC0 used for GET RESPONSE; any other instruction
                // while data is pending abandons the rest.
                if (apduHeader.ins != -64) {
                    ByteUtils.logW("ICCOA2_IccoaApduHelper", "handleApduData miss get response ins apdu, forget remaining data");
                    sliceState.buffer = null;
                    return false;
                }
                ByteBuffer byteBuffer = sliceState.buffer;
                int length = apduData.length;
                // A 5-byte command carries its Le in byte 4; e.g. a trailing 0x80 gives 128, while
                // Le 0 or any other command length leaves no limit.
                int expectedLength = length == 5 ? apduData[4] & 255 : -1;
                // Capped by capacity less 17 bytes and by 255, since the length prefix is one
                // byte; e.g. capacity 185 gives 168.
                int maxChunkSize = Math.min(sliceState.capacity - 6 - 1 - 10, 255);
                if (expectedLength > 0) {
                    // The extra 2 leaves room for the two status bytes; e.g. Le 100 lowers 168 to
                    // 102.
                    maxChunkSize = Math.min(expectedLength + 2, maxChunkSize);
                }
                byte[] dataToSend = null;
                // E.g. maxChunkSize 168 with 400 bytes left sends 166 data bytes after a 168
                // prefix, followed by 0x61 and min(234 - 2, 255) = 232, leaving 234 buffered.
                if (byteBuffer.remaining() > maxChunkSize) {
                    int chunkLength = maxChunkSize - 2;
                    byte[] chunk = new byte[chunkLength];
                    byteBuffer.get(chunk, 0, chunkLength);
                    dataToSend = ByteUtils.concat3(new byte[]{(byte) maxChunkSize}, chunk, new byte[]{(byte) 97, (byte) Math.min(byteBuffer.remaining() - 2, 255)});
                    byteBuffer.remaining();
                    logMessage = "handleApduData [GET RESPONSE], dataToSend=" + ByteUtils.toHex(dataToSend) + ", still has reaming data size=" + byteBuffer.remaining();
                } else {
                    int remaining = byteBuffer.remaining();
                    byte[] lastData = new byte[remaining];
                    byteBuffer.get(lastData, 0, remaining);
                    // Final chunk: length prefix plus the rest, with no status pair added here.
                    // remaining is at most maxChunkSize, so it fits the one-byte prefix; clearing
                    // the buffer ends the exchange.
                    byte[] lastChunk = ByteUtils.concat2(new byte[]{(byte) remaining}, lastData);
                    sliceState.buffer = null;
                    logMessage = "handleApduData [GET RESPONSE], dataToSend=" + ByteUtils.toHex(lastChunk) + ", full data send done";
                    dataToSend = lastChunk;
                }
                ByteUtils.logD("ICCOA2_IccoaApduHelper", logMessage);
                // Delivery happens while entryLock is still held, so chunks of one buffer go out
                // in order.
                if (!this.bleBridge.deliverData(8192, keyId, dataToSend)) {
                    ByteUtils.logE("ICCOA2_IccoaApduHelper", "handleApduData handleGetResponse sendData fail");
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Stores the key on the matching BleConnectionInfo; failures are logged or ignored and nothing
     * is returned, so any earlier key stays in place.
     */
    public final void requestBleEncryptionKey(String keyId) {
        byte[] bArr = ApduConfig.defaultSeed;
        ApduCommand apduCommand = new ApduCommand(118, 0);
        ApduRequest build = apduCommand.build();
        byte[] rspFullApdu = this.transport.transmit(build.toBytes());
        String message;
        if (rspFullApdu != null) {
            // The response carries the AES key, so only its length is logged
            ByteUtils.logD("ICCOA2_IccoaApduHelper", "requestBleEncryptionKey rspFullApdu length = " + rspFullApdu.length);
            ApduResponse responseApdu = ApduResponse.parse(rspFullApdu);
            // 36864 is 0x9000, the ISO 7816 success status word; any other status or an unparsable
            // response falls through to the error log.
            if (responseApdu != null && responseApdu.statusWord == 36864) {
                CallbackDispatcher bleBridge = this.bleBridge;
                byte[] data = responseApdu.getData();
                bleBridge.getClass();
                // The key must be exactly 16 bytes; a shorter or longer one is logged and dropped.
                if (data.length != 16) {
                    LogHelper.logError(data, new StringBuilder("notifyBleEncryptionAesKey aesKey error:"), "ICCOA2_BleLocalService");
                    return;
                }
                BleConnectionInfo bleConnectionInfo;
                // The lookup uses the dispatcher host's lock and map, not this class's
                // gattProviders; with no matching provider the key is silently discarded.
                synchronized (bleBridge.host.lock) {
                    bleConnectionInfo = (BleConnectionInfo) bleBridge.host.gattProviders.get(keyId);
                }
                if (bleConnectionInfo != null) {
                    String currentKeyId = bleConnectionInfo.keyId;
                    if (data.length == 16) {
                        ByteUtils.logD("ICCOA2_BleGattProvider", "setAesEncryptionKey key got for keyId:" + currentKeyId);
                        bleConnectionInfo.aesKey = data;
                        return;
                    }
                    LogHelper.logError(data, new StringBuilder("setAesEncryptionKey key error for keyId:").append(currentKeyId).append(", key:"), "ICCOA2_BleGattProvider");
                }
                return;
            }
            message = "requestBleEncryptionKey responseApdu error responseApdu=" + responseApdu;
        } else {
            message = "requestBleEncryptionKey rspFullApdu null";
        }
        ByteUtils.logE("ICCOA2_IccoaApduHelper", message);
    }
}
