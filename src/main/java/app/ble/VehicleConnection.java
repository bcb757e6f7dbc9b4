/*
 * Keeps the per-vehicle Bluetooth state for one remote device: the L2CAP connect and reader
 * threads, GATT handle and RSSI cache, pairing data, bound key and UWB and motion ranging hooks.
 * connect or connectToVehicle start a ConnectionThread that, once the channel is up, installs a
 * reader and sets state 3; writeToVehicle then writes through that reader's output stream. Thread
 * swaps, stop and state changes synchronize on this object. loadKey has to run first for
 * startRanging, stopRanging and stopUwbSession to act, since they check the bound key's support
 * and skip their work otherwise.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.OobData;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.evreza.endpoint.EvreZaHandler;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import ranging.MotionDetector;
import ranging.MotionMessenger;
import evreza.rke.RkeAuthenticator;
import util.ByteUtils;
import app.uwb.LogHelper;
import app.uwb.RangingManager;

public final class VehicleConnection {
    /**
     * True between startRanging and stopRanging for a supported key.
     */
    public boolean computingDr;
    /**
     * Passed to RangingManager.stopSession; stopUwbSession does nothing while it is null.
     */
    public byte[] uwbSessionId;
    public int connectId;
    /**
     * Channel number connectToVehicle reuses for every reconnect.
     */
    public int psm;
    /**
     * Built by buildOobData and handed to pair; pair still runs when it is null.
     */
    public OobData oobData;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public String keyId;
    public RangingState drState;
    public String vehicleAlias;
    public int rssi;
    /**
     * Pending connect thread; connect and stop cancel it under this object's lock, and a connect
     * thread that succeeds clears it itself.
     */
    public ConnectionThread connectThread;
    /**
     * Reader for the open channel; its output stream is what writeToVehicle writes to.
     */
    public ConnectionThread connectedThread;
    public RkeAuthenticator ranging;
    // 0: idle, 2: connecting, 3: connected
    public int connectState;
    public String pairState;
    public UwbConfig keyStore;
    public boolean rangingStarted;
    public MotionMessenger rangingTask;
    public boolean uwbEnabled;
    public boolean uwbSwitchOn;
    /**
     * Monitor readRssi waits on for up to 3 s after asking GATT for a fresh RSSI.
     */
    public final Object rssiLock;
    /**
     * Bit flags, 17 (0x11) at construction; the reader clears bits 0, 2 and 3 when it starts.
     */
    public int connectStatus;
    public int socketConnectionType;
    public boolean gattConnected;
    public short sequence;
    public final BleGattCallback rangingReceiver;
    public BluetoothEventReceiver btReceiver;
    /**
     * Set while stopUwbSession is running so a second call returns early.
     */
    public boolean uwbStopping;
    public boolean retried;
    public final Context context;
    public final BluetoothDevice device;
    /**
     * Target of the reader's messages; also handed to each MotionMessenger.
     */
    public final Handler handler;
    public final EvreZaHandler uwbHandler;

    /**
     * Registers btReceiver for bond-state changes and classic and LE ACL disconnects as soon as
     * the object is built; the UWB handler runs on the main looper.
     */
    public VehicleConnection(Context context, BluetoothDevice bluetoothDevice, Handler handler) {
        this.connectState = 0;
        this.pairState = "unkonw";
        this.keyStore = null;
        this.rangingStarted = false;
        this.rangingTask = null;
        this.uwbEnabled = false;
        this.uwbSwitchOn = true;
        this.rssiLock = new Object();
        this.connectStatus = 17;
        this.socketConnectionType = -1;
        this.gattConnected = false;
        this.sequence = (short) 0;
        this.rangingReceiver = new BleGattCallback(this, 0);
        this.btReceiver = new BluetoothEventReceiver(this, 1);
        this.uwbStopping = false;
        this.context = context;
        this.device = bluetoothDevice;
        this.handler = handler;
        this.uwbHandler = new EvreZaHandler(this, Looper.getMainLooper(), 2);
        Log.e("DKF-VehicleLEService:", "new vehicle : " + bluetoothDevice.getAddress());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        intentFilter.addAction("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED");
        context.registerReceiver(this.btReceiver, intentFilter);
    }

    /**
     * Only for a bound, supported key: registers a new MotionMessenger under keyId in
     * MotionDetector's shared callback map, starts detection, then reads a fresh RSSI as the
     * messenger's starting value.
     */
    public final void startRanging() {
        String str = this.keyId;
        Context context = this.context;
        if (str == null || !VehicleSupportUtils.isR3SupportedByKeyId(context, str)) {
            return;
        }
        Log.e("DKF-VehicleLEService:", "start computeDRIntent");
        MotionMessenger motionMessenger = new MotionMessenger(this.connectId, this.handler);
        this.drState = new RangingState();
        this.rangingTask = motionMessenger;
        MotionDetector.getInstance(context);
        MotionDetector.callbacks.put(this.keyId, this.rangingTask);
        Log.e("DKF-RangingIntent:", "start motion detect");
        MotionDetector.getInstance(null).startDetection();
        this.computingDr = true;
        int readRssi = readRssi();
        // The new drState is reset again after readRssi, which can block for up to 3 s, so the
        // pass starts from sum 0 and count 0.
        RangingState rangingState = this.drState;
        rangingState.rssiSum = 0;
        rangingState.minRssi = 0;
        rangingState.maxRssi = -100;
        rangingState.sampleCount = 0;
        motionMessenger.lastRssi = readRssi;
    }

    /**
     * Replaces any existing channel: a pending connect is cancelled only while state is 2, a
     * running reader always; then a new connect thread starts and state goes to 2. Runs under this
     * object's lock, the same lock the connect thread takes when it installs the reader.
     */
    public final synchronized void connect(BluetoothDevice bluetoothDevice, boolean secure, int psm) {
        Log.e("DKF-VehicleLEService::" + this.device.getAddress(), "connect to: " + bluetoothDevice.getAddress() + ", psm: " + psm);
        if (this.connectState == 2 && this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        this.connectThread = new ConnectionThread(this, bluetoothDevice, secure, psm);
        this.connectThread.start();
        setState(2);
    }

    /**
     * Picks a secure channel for a bonded device and an insecure one otherwise, then connects with
     * the stored psm; a null device is only reported.
     */
    public final void connectToVehicle() {
        BluetoothDevice bluetoothDevice = this.device;
        boolean secure;
        if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.e("DKF-VehicleLEService::" + bluetoothDevice.getAddress(), "Secure connect to paired device!");
            secure = true;
        } else if (bluetoothDevice == null) {
            Log.e("DKF-VehicleLEService:", "FATAL: no device to connect! ");
            ByteUtils.reportError(this.context, "connect", "psm_no_device_to_connect", -1, this.keyId, null);
            return;
        } else {
            Log.e("DKF-VehicleLEService::" + bluetoothDevice.getAddress(), "Insecure connect to unpaired device! ");
            secure = false;
        }
        connect(bluetoothDevice, secure, this.psm);
    }

    /**
     * Only requests a GATT disconnect and clears gattConnected; the gatt reference itself is kept.
     */
    public final void disconnectGatt() {
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            this.gattConnected = false;
            Log.e("DKF-VehicleLEService::" + this.device.getAddress(), " disconnect gatt");
        }
    }

    public final int getConnectId() {
        return this.connectId;
    }

    public final int getConnectStatus() {
        StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
        String buildTag = LogHelper.buildTag(this.device, sb);
        // The status is laid out as 8 big-endian bytes for the log, e.g. 17 becomes seven zero
        // bytes followed by 0x11.
        ByteBuffer allocate = ByteBuffer.allocate(8);
        allocate.putLong(0, this.connectStatus);
        Log.e(buildTag, " connect status status: " + ByteUtils.toHex(allocate.array()));
        return this.connectStatus;
    }

    public final String getKeyId() {
        return this.keyId;
    }

    /**
     * Without gatt, or when the read request is refused, returns the cached rssi at once.
     * Otherwise it waits up to 3000 ms and returns rssi as it stands then, which is the old value
     * if nothing updated it in time; an interrupt just ends the wait early.
     */
    public final int readRssi() {
        if (this.gatt != null) {
            // The lock is held across the request, and wait releases it, so code that must take
            // rssiLock to notify cannot do so before the wait begins.
            synchronized (this.rssiLock) {
                if (!this.gatt.readRemoteRssi()) {
                    Log.e("DKF-VehicleLEService::" + this.device.getAddress(), " ERROR! can't get rssi, return cached one! ");
                    return this.rssi;
                }
                try {
                    this.rssiLock.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.rssi;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public final RkeAuthenticator getRangingStore() {
        if (this.ranging == null) {
            this.ranging = new RkeAuthenticator();
        }
        return this.ranging;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public final UwbConfig getKeyStore() {
        if (this.keyStore == null) {
            this.keyStore = new UwbConfig();
        }
        return this.keyStore;
    }

    public final void markIrkUnpaired() {
        this.pairState = "unpair_irk";
    }

    public final void setConnectId(int connectId) {
        StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
        LogHelper.logWithValue(" set connectId: ", connectId, LogHelper.buildTag(this.device, sb));
        this.connectId = connectId;
    }

    public final void setMode(int i) { setConnectStatus(i); }

    public final void setConnectionIndex(int i) { setConnectId(i); }

    public final void setVehicleId(String str) { loadKey(str); }

    public final void setConnectStatus(int status) {
        StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
        String buildTag = LogHelper.buildTag(this.device, sb);
        ByteBuffer allocate = ByteBuffer.allocate(8);
        // Big-endian 8-byte view used only for the log line.
        allocate.putLong(0, status);
        Log.e(buildTag, " update connect status: " + ByteUtils.toHex(allocate.array()));
        this.connectStatus = status;
    }

    /**
     * keyId is set before the record is read, so it stays bound even if loading fails; in that
     * case uwbSwitchOn keeps its previous value, true for a new object.
     */
    public final void loadKey(String keyId) {
        this.keyId = keyId;
        try {
            this.uwbSwitchOn = ((EvreZaRecord) DKStorageManager.loadRecord(this.context, keyId)).getIsUwbSwitchOn();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final void setVehicleAlias(String str) {
        this.vehicleAlias = str;
    }

    public final void setRssi(int i) {
        this.rssi = i;
    }

    /**
     * Synchronized like the check in writeToVehicle, where 3 is the only value that allows writes.
     */
    public final synchronized void setState(int state) {
        Log.e("DKF-VehicleLEService::" + this.device.getAddress(), "setState() " + this.connectState + " -> " + state);
        this.connectState = state;
    }

    /**
     * Builds LE out-of-band data from the vehicle's address and its confirmation and randomizer
     * hashes, with 0 as the builder's LE device role argument; pair is the only method here that
     * uses it.
     */
    public final void buildOobData(byte[] address, byte[] confirmationHash, byte[] randomizerHash) {
        this.oobData = new OobData.LeBuilder(confirmationHash, address, 0).setRandomizerHash(randomizerHash).build();
        Log.e(LogHelper.buildTag(this.device, new StringBuilder("DKF-VehicleLEService::")), "vehicle_oob_info build!");
    }

    /**
     * Starts LE bonding (transport 2) with the stored data as the P-256 OOB set and no P-192 set;
     * a classic-only device type (1) is logged but bonding is still started.
     */
    public final void pair() {
        StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
        BluetoothDevice bluetoothDevice = this.device;
        String buildTag = LogHelper.buildTag(bluetoothDevice, sb);
        StringBuilder sb2 = new StringBuilder("paring start! ");
        OobData oobData = this.oobData;
        sb2.append(oobData == null ? "null" : "oob data set");
        Log.e(buildTag, sb2.toString());
        if (bluetoothDevice.getType() == 1) {
            Log.e("DKF-VehicleLEService::" + bluetoothDevice.getAddress(), "unexpected  ");
        }
        if (bluetoothDevice != null) {
            bluetoothDevice.createBondOutOfBand(2, null, this.oobData);
        }
    }

    /**
     * Cancels both threads and returns to state 0; the GATT link and ranging are left as they are.
     */
    public final synchronized void stop() {
        Log.e("DKF-VehicleLEService::" + this.device.getAddress(), "stop");
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        setState(0);
    }

    /**
     * Removes this key's callback from the shared MotionDetector map and stops detection only when
     * no other key is still registered, so one vehicle stopping does not cut off another's motion
     * updates.
     */
    public final void stopRanging() {
        String str = this.keyId;
        Context context = this.context;
        if (!VehicleSupportUtils.isR3SupportedByKeyId(context, str)) {
            return;
        }
        Log.e("DKF-VehicleLEService:", "stop computeDRIntent");
        this.computingDr = false;
        MotionDetector instance = MotionDetector.getInstance(context);
        String str2 = this.keyId;
        ConcurrentHashMap concurrentHashMap = MotionDetector.callbacks;
        if (str2 != null) {
            concurrentHashMap.remove(str2);
        }
        if (concurrentHashMap.size() == 0) {
            instance.stopDetection();
        }
        this.rangingTask = null;
    }

    /**
     * uwbStopping blocks re-entry and is cleared on every exit after being set; nothing happens
     * for a key without support, with no session id, or when RangingManager.getInstance returns
     * null.
     */
    public final synchronized void stopUwbSession() {
        Context context = this.context;
        if (VehicleSupportUtils.isR3SupportedByKeyId(context, this.keyId)) {
            Log.i("DKF-VehicleLEService:", "stop uwb session when vehicle disconnected");
            if (this.uwbStopping) {
                Log.i("DKF-VehicleLEService:", "session is stopping, return");
                return;
            }
            this.uwbStopping = true;
            if (this.uwbSessionId == null) {
                Log.i("DKF-VehicleLEService:", "uwb session id is null, return");
                this.uwbStopping = false;
                return;
            }
            RangingManager rangingManager = RangingManager.getInstance(context);
            if (rangingManager == null) {
                Log.i("DKF-VehicleLEService:", "device not support uwb");
                this.uwbStopping = false;
                return;
            }
            rangingManager.stopSession(this.uwbSessionId);
            this.uwbStopping = false;
        }
    }

    /**
     * Sends only while state is 3; otherwise the data is logged and dropped. The reader is taken
     * under the lock but the write runs outside it, so a blocking write does not hold up connect
     * or stop; a write failure is logged and reported, not retried.
     */
    public final void writeToVehicle(byte[] data) {
        ConnectionThread thread;
        Log.e(LogHelper.buildTag(this.device, new StringBuilder("DKF-VehicleLEService::")), "ConnectStatus:" + this.connectState + ": To vehicle: " + ByteUtils.toHex(data));
        synchronized (this) {
            if (this.connectState != 3) {
                return;
            }
            thread = this.connectedThread;
        }
        // The stream used is the reader's streamInfo, the output stream its constructor stored.
        VehicleConnection vehicleConnection = thread.owner;
        try {
            Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "write Data: " + ByteUtils.toHex(data));
            ((OutputStream) thread.streamInfo).write(data);
            ((OutputStream) thread.streamInfo).flush();
        } catch (IOException e) {
            Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "Exception during write", e);
            ByteUtils.reportError(vehicleConnection.context, "dkf_ble_error", "exception_during_write", -1, vehicleConnection.keyId, null);
        }
    }
}
