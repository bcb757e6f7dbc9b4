/*
 * Acts as a client for a remote device-key service reached over Binder. The constructor binds to
 * the service by intent, and each request method builds a byte payload, passes it with a numeric
 * command id to sendRequest, and unwraps the returned Pair of success flag and reply bytes. Most
 * payloads are commandQ followed by concatenated DataBlock encodings or a tagged JSON text.
 * sendRequest blocks on bindLatch while the static service is null, then makes one synchronous
 * transaction. fetchCa stores caId before parseCaData uses it as the key under which decoded
 * certificates are saved into the shared DeviceKeyManager.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import util.ByteUtils;
import app.uwb.LogHelper;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import tlv.TlvParser;
import tsm.DkfRequestService;
import tsm.DkfRequestServiceProxy;

public final class TsmProxy {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    public static volatile TsmProxy instance;
    /**
     * Static, so it is shared by every instance; sendRequest treats null as not bound and waits
     * before sending.
     */
    public static DkfRequestService service = null;
    public static final Object lock = new Object();
    /**
     * Set by fetchCa and read by parseCaData as the id under which every certificate is saved.
     */
    public String caId;
    /**
     * Replaced with a fresh one-count latch each time sendRequest has to wait; that call stays
     * blocked until it is counted down.
     */
    public CountDownLatch bindLatch;
    public final DeviceKeyManager devConfig;
    public final TsmDeathRecipient deathRecipient;
    public Context context;

    public TsmProxy(Context context) {
        new EvreZaHandler(this, 3);
        this.devConfig = DeviceKeyManager.getInstance();
        this.deathRecipient = new TsmDeathRecipient();
        TsmServiceConnection connection = new TsmServiceConnection(this, 0);
        // Binding is skipped when the static service already exists, and in that case context
        // stays null.
        if (service == null) {
            this.context = context;
            Intent intent = new Intent("com.miui.tsmclient.action.DKF_REQUEST_SERVICE");
            intent.setPackage("com.miui.tsmclient");
            // Flag 1 is Context.BIND_AUTO_CREATE; the logged boolean only tells whether the bind
            // request was accepted, not whether the connection is up yet.
            Log.e("DKF-TSMProxy:", "bind service: " + context.bindService(intent, connection, 1));
        }

    }

    /**
     * The context is used only when the first instance is created; later calls ignore it and
     * return the existing object.
     */
    public static TsmProxy getInstance(Context context) {
        if (instance == null) {
            synchronized(TsmProxy.class) {
                if (instance == null) {
                    instance = new TsmProxy(context);
                    Log.e("DKF-TSMProxy:", "create TSMProxy done ");
                }
            }
        }

        return instance;
    }

    /**
     * first selects command 4103, otherwise 4104. The body is the H0 block of firstData followed
     * by the Z block of secondData, with commandQ prefixed. Returns the reply bytes, or null when
     * sendRequest reports failure.
     */
    public final byte[] requestSignedData(boolean first, byte[] firstData, byte[] secondData) {
        int command = first ? 4103 : 4104;
        byte[] header = VehicleProtocolConstants.commandQ;
        byte[] body = new byte[0];
        List blocks = Arrays.asList(new DataBlock(VehicleProtocolConstants.commandH0, firstData), new DataBlock(VehicleProtocolConstants.commandZ, secondData));
        Iterator iterator = blocks.iterator();

        while(iterator.hasNext()) {
            DataBlock block = (DataBlock)iterator.next();
            body = ByteUtils.concat(body, block.toBytes());
        }

        Pair response = this.sendRequest(command, ByteUtils.prefixWith(header, body));
        if (!(Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            return null;
        } else {
            return (byte[])response.second;
        }
    }

    public final byte[] requestInfo() {
        // Command 4115 carries no payload at all, so null is written to the parcel.
        Pair response = this.sendRequest(4115, null);
        if (!(Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            return null;
        } else {
            return (byte[])response.second;
        }
    }

    public final byte[] requestCardState() {
        // Unlike the other requests, the payload is commandQ with a single zero byte appended, not
        // a DataBlock list.
        Pair response = this.sendRequest(4102, ByteUtils.concat(VehicleProtocolConstants.commandQ, new byte[]{0}));
        if (!(Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            return null;
        } else {
            return (byte[])response.second;
        }
    }

    public final byte[] requestSession(byte[] data) {
        byte[] header = VehicleProtocolConstants.commandQ;
        byte[] body = new byte[0];
        // Besides the caller's H0 block, fresh random values go under E2 (32 bytes) and D2 (8
        // bytes), so two calls with the same data never send the same payload.
        List blocks = Arrays.asList(new DataBlock(VehicleProtocolConstants.commandH0, data), new DataBlock(VehicleProtocolConstants.commandE2, ByteUtils.randomBytes(32)), new DataBlock(VehicleProtocolConstants.commandD2, ByteUtils.randomBytes(8)));
        Iterator iterator = blocks.iterator();

        while(iterator.hasNext()) {
            DataBlock block = (DataBlock)iterator.next();
            body = ByteUtils.concat(body, block.toBytes());
        }

        Pair response = this.sendRequest(4099, ByteUtils.prefixWith(header, body));
        if (!(Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            return null;
        } else {
            return (byte[])response.second;
        }
    }

    public final void activateApp(BrandInfo brandInfo) {
        String name = brandInfo.oemId;
        String brand = brandInfo.brandId;
        String fun = brandInfo.pairingLink;
        String system = brandInfo.packageName;
        String support = brandInfo.cardArt;
        // Only non-null fields become blocks, always in the order oemId, brandId, pairingLink,
        // packageName, cardArt, each encoded with the default charset; with all fields null only
        // commandQ is sent.
        ArrayList blocks = new ArrayList();
        DataBlock block;
        if (name != null) {
            block = new DataBlock(VehicleProtocolConstants.commandZ, name.getBytes());
            blocks.add(block);
        }

        if (brand != null) {
            block = new DataBlock(VehicleProtocolConstants.commandC2, brand.getBytes());
            blocks.add(block);
        }

        if (fun != null) {
            block = new DataBlock(VehicleProtocolConstants.commandY2, fun.getBytes());
            blocks.add(block);
        }

        if (system != null) {
            block = new DataBlock(VehicleProtocolConstants.commandA2, system.getBytes());
            blocks.add(block);
        }

        if (support != null) {
            block = new DataBlock(VehicleProtocolConstants.commandX2, support.getBytes());
            blocks.add(block);
        }

        byte[] header = VehicleProtocolConstants.commandQ;
        byte[] body = new byte[0];
        Iterator iterator = blocks.iterator();

        while(iterator.hasNext()) {
            DataBlock next = (DataBlock)iterator.next();
            body = ByteUtils.concat(body, next.toBytes());
        }

        // Only success is logged; the reply bytes are dropped and the method returns nothing
        // either way.
        Pair response = this.sendRequest(4113, ByteUtils.prefixWith(header, body));
        if ((Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "Active app sucessful");
        }

    }

    /**
     * Returns false when the request fails, otherwise whatever parseCaData returns;
     * NoSeSpaceException comes from parseCaData.
     */
    public final boolean fetchCa(String caId) throws NoSeSpaceException {
        Log.e("DKF-TSMProxy:", "Get CA from TSM");
        this.caId = caId;
        // caId must be non-null, since its bytes form the whole payload.
        Pair response = this.sendRequest(4097, caId.getBytes());
        boolean success = (Boolean)response.first;
        byte[] caData = (byte[])response.second;
        if (success) {
            Log.e("DKF-TSMProxy:", "CA data back from tsm");
            success = this.parseCaData(caData);
        }

        return success;
    }

    public final byte[] remoteTerminate(byte[] data) {
        Log.e("DKF-TSMProxy:", "remoteTerminate to server");
        Pair response = this.sendRequest(4116, data);
        if (!(Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            return null;
        } else {
            return (byte[])response.second;
        }
    }

    public final byte[] reportShareDeletion(String keyId, String mailboxId) {
        Log.e("DKF-TSMProxy:", "report delete share invitation to tsm");
        String message;
        // Both ids are required; if either is null nothing is sent, the message says so and null
        // is returned.
        if (keyId != null && mailboxId != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("keyId", keyId);
                json.put("mailboxId", mailboxId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String jsonText = json.toString();
            byte[] header = VehicleProtocolConstants.commandQ;
            byte[] tag = VehicleProtocolConstants.shortCodeI1;
            byte[] jsonBytes = jsonText.getBytes();
            new ArrayList();
            // The shortCodeI1 tag is prefixed to the JSON text bytes, and commandQ is then
            // prefixed to that result to form the final payload.
            byte[] body = ByteUtils.prefixWith(tag, jsonBytes);
            new ArrayList();
            Pair response = this.sendRequest(4124, ByteUtils.prefixWith(header, body));
            if ((Boolean)response.first) {
                return (byte[])response.second;
            }
            message = "request tsm err, return";
        } else {
            message = "wrong parameter";
        }

        Log.e("DKF-TSMProxy:", message);
        return null;
    }

    public final void reportSharingDataType(String keyId, String mailboxId, String shareKeyId, int sharingDataType) {
        Log.e("DKF-TSMProxy:", "report Sharing data type to tsm");
        String message;
        if (keyId != null && mailboxId != null) {
            // A null shareKeyId is sent as an empty string, so the JSON always carries all four
            // keys.
            if (shareKeyId == null) {
                shareKeyId = "";
            }

            // The type number travels as text, so 2 becomes "2" in the JSON.
            String dataType = String.valueOf(sharingDataType);
            JSONObject json = new JSONObject();

            try {
                json.put("keyId", keyId);
                json.put("mailboxId", mailboxId);
                json.put("sharingDataType", dataType);
                json.put("shareKeyId", shareKeyId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String jsonText = json.toString();
            byte[] header = VehicleProtocolConstants.commandQ;
            byte[] tag = VehicleProtocolConstants.shortCodeI1;
            byte[] jsonBytes = jsonText.getBytes();
            new ArrayList();
            byte[] body = ByteUtils.prefixWith(tag, jsonBytes);
            new ArrayList();
            // Command 4123; the reply is read but not returned, so only the log shows the outcome.
            Pair response = this.sendRequest(4123, ByteUtils.prefixWith(header, body));
            if ((Boolean)response.first) {
                byte[] result = (byte[])response.second;
                return;
            }
            message = "request tsm err, return";
        } else {
            message = "wrong parameter";
        }

        Log.e("DKF-TSMProxy:", message);
    }

    public final byte[] requestAppletInfo() {
        Pair response = this.sendRequest(4118, null);
        if (!(Boolean)response.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            return null;
        } else {
            return (byte[])response.second;
        }
    }

    /**
     * Returns Pair(false, empty array) only when the service is still null after waiting;
     * otherwise Pair(true, reply). The reply stays null if the transaction throws RemoteException.
     */
    public final Pair sendRequest(int command, byte[] payload) {
        // When unbound, a background DelayedTask is started and this thread blocks on a new latch;
        // an interrupt restores the thread's interrupt flag and falls through to the second null
        // check.
        if (service == null) {
            Log.e("DKF-TSMProxy:", "TSM Service not ready, rebind");
            (new Thread(new DelayedTask(this, 2))).start();

            try {
                Log.e("DKF-TSMProxy:", "wait bind done");
                this.bindLatch = new CountDownLatch(1);
                // await has no timeout, so the caller blocks until the latch is counted down or
                // the thread is interrupted.
                this.bindLatch.await();
                Log.e("DKF-TSMProxy:", "bind done");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.d("DKF-TSMProxy:", "guardBind interruptedException");
            }

            if (service == null) {
                Log.e("DKF-TSMProxy:", "rebind fail, retrun");
                return new Pair(false, new byte[0]);
            }
        }

        byte[] result = null;

        try {
            Log.e("DKF-TSMProxy:", "request to TSM: " + ByteUtils.toHex(payload));
            DkfRequestServiceProxy remoteService = (DkfRequestServiceProxy)service;
            // Both parcels come from the shared pool and are recycled in the finally block even
            // when transact throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // transaction 1 of IDKFRequestService: command id followed by its payload
                data.writeInterfaceToken("com.miui.tsmclient.dkf.IDKFRequestService");
                data.writeInt(command);
                data.writeByteArray(payload);
                // Flag 0 makes the call synchronous, so reply is filled once transact returns;
                // readException rethrows any exception the remote side wrote into the reply.
                remoteService.remote.transact(1, data, reply, 0);
                reply.readException();
                result = reply.createByteArray();
            } finally {
                reply.recycle();
                data.recycle();
            }
            ByteUtils.checkReply(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return new Pair(true, result);
    }

    /**
     * initialized is cleared first and set true as soon as any inner block is handled, so it stays
     * false for null data, a missing R block or an empty container.
     */
    public final boolean parseCaData(byte[] caData) throws NoSeSpaceException {
        DeviceKeyManager config = this.devConfig;
        config.initialized = false;
        String message;
        if (caData == null) {
            message = "Empty CA data, return";
        } else {
            // The status word is the last two bytes, so caData must hold at least two bytes.
            byte[] statusWord = new byte[]{caData[caData.length - 2], caData[caData.length - 1]};
            Log.e("DKF-TSMProxy:", LogHelper.appendHexTo(caData, new StringBuilder("Get CA data: "), "DKF-TSMProxy:", "SW: ").append(ByteUtils.toHex(statusWord)).toString());
            TlvParser parser = new TlvParser(10);
            parser.parse(caData);
            byte[] caContainer = null;
            // If several R blocks appear, the last one wins.
            for (DataBlock block : parser.blocks) {
                if (ByteUtils.bytesEqual(block.header, VehicleProtocolConstants.commandR)) {
                    caContainer = block.payload;
                }
            }

            if (caContainer != null) {
                // Each inner block is matched by header: I0, J0, P0, X and Y payloads are saved
                // under caId with a fixed label, and J0, P0 and X also update fields of the shared
                // DeviceKeyManager.
                for (DataBlock block : LogHelper.parseTlv(10, caContainer).blocks) {
                    boolean isDeviceCa = ByteUtils.bytesEqual(block.header, VehicleProtocolConstants.commandI0);
                    byte[] cert = block.payload;
                    if (isDeviceCa) {
                        Log.e("DKF-TSMProxy:", "Update dev CA from TSM");
                        DeviceKeyManager.saveCertificate(this.caId, "Dev_oem", cert);
                    }

                    byte[] header = block.header;
                    if (ByteUtils.bytesEqual(header, VehicleProtocolConstants.commandJ0)) {
                        Log.e("DKF-TSMProxy:", "Update instance CA from TSM");
                        String id = this.caId;
                        config.instanceCert = cert;
                        DeviceKeyManager.saveCertificate(id, "Instance", cert);
                    }

                    if (ByteUtils.bytesEqual(header, VehicleProtocolConstants.commandP0)) {
                        Log.e("DKF-TSMProxy:", "Update VEHICLE_OEM_CA_J from TSM");
                        String id = this.caId;
                        config.ownerCert = cert;
                        DeviceKeyManager.saveCertificate(id, "Vehicle_J", cert);
                    }

                    if (ByteUtils.bytesEqual(header, VehicleProtocolConstants.commandX)) {
                        Log.e("DKF-TSMProxy:", "Update VEHICLE_OEM_ENCRYPT_CA_P from TSM");
                        String id = this.caId;
                        config.vehicleEncCert = cert;
                        config.vehicleEncCertSuffix = id;
                        DeviceKeyManager.saveCertificate(id, "Vehicle_ENC", cert);
                        // Parses the certificate just stored and logs its EC public key encoding;
                        // the cast requires the certificate to hold an EC key.
                        Log.e("DKF-DevConf:", "vehicle pub key: " + ByteUtils.toHex(ByteUtils.encodePublicKey((ECPublicKey)ByteUtils.parseCertificate(config.vehicleEncCert).getPublicKey())));
                    }

                    if (ByteUtils.bytesEqual(header, VehicleProtocolConstants.commandY)) {
                        Log.e("DKF-TSMProxy:", "Update VEHICLE_OEM_SIG_CA from TSM");
                        DeviceKeyManager.saveCertificate(this.caId, "Vehicle_SIG", cert);
                    }

                    config.initialized = true;
                    // A B2 block stops parsing at once, so later blocks are not read. Its payload
                    // text equal to "90020" raises NoSeSpaceException; any other text gives false.
                    if (ByteUtils.bytesEqual(header, VehicleProtocolConstants.commandB2)) {
                        Log.e("DKF-TSMProxy:", "fatal! error occurs during getCAs");
                        if ("90020".equals(new String(cert))) {
                            Log.e("DKF-TSMProxy:", "get CA wrong, no enough SE space");
                            throw new NoSeSpaceException();
                        }
                        return false;
                    }
                }

                // Reached when no B2 block appears, including when the container holds no blocks.
                return true;
            }

            // Reached only when the outer TLV data holds no R block.
            message = "Err data format.";
        }

        Log.e("DKF-TSMProxy:", message);
        return false;
    }
}
