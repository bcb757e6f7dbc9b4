package nearby.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import com.xiaomi.evreza.endpoint.EvreZaHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

import app.ble.BleGattCallback;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.BleLocalService;
import app.evreza.ipc.CallbackDispatcher;
import app.evreza.ipc.EvreZaManager;
import app.evreza.ipc.VehicleAuthCallback;
import util.ByteUtils;

/**
 * The ICCOA GATT session of one key ("BleGattProvider"): service FCD1, the phone writes FFF1, the vehicle
 * notifies FFF2. A frame is [type 1 B][status 2 B][length 2 B][payload], cut into MTU-sized writes and
 * notifications; inbound frames go to the ServiceHandler as message `type` with (keyId, payload).
 */
public final class BleConnectionInfo {
    public static final int HEADER_LENGTH = 5;
    public final Context context;
    public final Handler serviceHandler;
    public final EvreZaHandler handler;
    public final CallbackDispatcher callback;
    public final BluetoothDevice device;
    public final String keyId;
    public final int scannedRssi;
    public boolean fakeScanResult;
    public final int connectReason;
    public final boolean dkfEnabled;
    public final BleGattCallback gattCallback;
    public final Object gattLock = new Object();
    public BluetoothGatt gatt;
    public boolean started;
    public boolean connected;
    public boolean ready;
    public boolean authed;
    public boolean notificationEnabled;
    public boolean descriptorWritten;
    public boolean rpaMode;
    public boolean writing;
    public byte[] aesKey;
    // 1 connected, 2 MTU set, 3 notifications on, 4 ready; 0 closed, 5 failed
    public int state;
    public int retryCount;
    public int mtu;
    public long connectStartTime;
    public long startTime;
    public final Object eventLock = new Object();
    public final ArrayList events = new ArrayList();
    public BluetoothGattCharacteristic dataInCharacteristic;
    public BluetoothGattCharacteristic dataOutCharacteristic;
    public final Object queueLock = new Object();
    public final ArrayDeque dataQueue = new ArrayDeque();
    public final ArrayDeque rpaQueue = new ArrayDeque();
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public BleConnectionInfo(Context context, Handler serviceHandler, CallbackDispatcher callback, BluetoothDevice device, String keyId, int scannedRssi, boolean isFake, int reason) {
        this.context = context;
        this.serviceHandler = serviceHandler;
        this.handler = new EvreZaHandler(this, serviceHandler.getLooper(), 4);
        this.callback = callback;
        this.device = device;
        this.keyId = keyId;
        this.scannedRssi = scannedRssi;
        this.fakeScanResult = isFake;
        this.connectReason = reason;
        this.dkfEnabled = BleConstants.isSpecialKeyId(keyId);
        this.gattCallback = new BleGattCallback(this, 1);
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    /** Moves the session on by what has happened: once the MTU is settled, the services are looked up. */
    public final void updateState() {
        int next = !this.connected ? 0 : this.ready ? 4 : this.notificationEnabled || this.descriptorWritten ? 3 : this.mtu > 0 ? 2 : 1;
        if (next == 2 && this.state < 2) {
            BluetoothGatt current;
            synchronized (this.gattLock) {
                current = this.gatt;
            }
            if (current != null) {
                ByteUtils.info("ICCOA2_BleGattProvider", "discoverServices " + current.discoverServices() + ", keyId:" + this.keyId);
            }
        }
        updateState(next);
    }

    public final void updateState(int newState) {
        ByteUtils.info("ICCOA2_BleGattProvider", "updateState " + this.state + " -> " + newState + ", keyId:" + this.keyId);
        this.state = newState;
        if (newState == 0 || newState == 5) {
            close(newState);
        }
    }

    public final void updateConnectionState(int newState) { updateState(newState); }

    /** Notifications are on: data may flow. */
    public final void onReady() {
        this.ready = true;
        ByteUtils.info("ICCOA2_BleGattProvider", "onReady mtu=" + this.mtu + ", keyId:" + this.keyId);
        updateState();
        this.handler.post(this::process);
    }

    public final void writeData(byte[] data, int type, int status) {
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + data.length);
        frame.put((byte) type).putShort((short) status).putShort((short) data.length).put(data).flip();
        ByteUtils.info("ICCOA2_BleGattProvider", "writeData type=" + type + ", status=" + status + ", data=" + ByteUtils.toHex(data) + ", keyId:" + this.keyId);
        synchronized (this.queueLock) {
            (this.dkfEnabled && this.rpaMode ? this.rpaQueue : this.dataQueue).add(new PendingBuffer(type, status, frame));
        }
        this.handler.post(this::process);
    }

    /** Writes the next chunk of the first queued frame; onCharacteristicWrite drops sent frames and calls again. */
    public final void process() {
        BluetoothGatt current;
        synchronized (this.gattLock) {
            current = this.gatt;
        }
        BluetoothGattCharacteristic characteristic = this.dataInCharacteristic;
        PendingBuffer pending;
        synchronized (this.queueLock) {
            pending = (PendingBuffer) (this.dkfEnabled && this.rpaMode ? this.rpaQueue : this.dataQueue).peek();
        }
        if (this.writing || !this.ready || current == null || characteristic == null || pending == null || !pending.buffer.hasRemaining()) {
            return;
        }
        byte[] chunk = new byte[Math.min(Math.max(this.mtu, 23) - 3, pending.buffer.remaining())];
        pending.buffer.get(chunk);
        this.writing = true; // before the write: its acknowledgement, on another thread, may come before it returns
        boolean written;
        if (Build.VERSION.SDK_INT >= 33) {
            written = current.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            characteristic.setValue(chunk);
            written = current.writeCharacteristic(characteristic);
        }
        if (!written) {
            ByteUtils.error("ICCOA2_BleGattProvider", "writeCharacteristic failed, keyId:" + this.keyId);
            close(3);
        }
    }

    /** Adds one notification to what came before and hands on each whole frame. */
    public static void handleCommand(BleConnectionInfo info, byte[] value) {
        info.received.write(value, 0, value.length);
        ByteBuffer in = ByteBuffer.wrap(info.received.toByteArray());
        while (in.remaining() >= HEADER_LENGTH && in.remaining() >= HEADER_LENGTH + (in.getShort(in.position() + 3) & 0xFFFF)) {
            int type = in.get() & 255;
            short status = in.getShort();
            byte[] data = new byte[in.getShort() & 0xFFFF];
            in.get(data);
            ByteUtils.info("ICCOA2_BleGattProvider", "handleCommand type=" + type + ", status=" + status + ", data=" + ByteUtils.toHex(data) + ", keyId:" + info.keyId);
            Object payload = type == 2 || type == 3 ? new BleDataPacket(status, data) : data;
            info.serviceHandler.obtainMessage(type, Pair.create(info.keyId, payload)).sendToTarget();
        }
        info.received.reset();
        info.received.write(in.array(), in.position(), in.remaining());
    }

    /** Ends the session; when it was still registered, the key is reported disconnected. */
    public final void close(int reason) {
        BluetoothGatt current;
        synchronized (this.gattLock) {
            current = this.gatt;
            this.gatt = null;
        }
        this.handler.removeMessages(0);
        this.connected = false;
        this.ready = false;
        this.writing = false;
        synchronized (this.queueLock) {
            this.dataQueue.clear();
            this.rpaQueue.clear();
        }
        if (current != null) {
            ByteUtils.info("ICCOA2_BleGattProvider", "close reason=" + reason + ", keyId:" + this.keyId + ", gatt:" + current);
            current.disconnect();
            current.close();
        }
        BleLocalService host = this.callback.host;
        boolean registered;
        boolean noneLeft;
        synchronized (host.lock) {
            registered = host.gattProviders.get(this.keyId) == this;
            if (registered) {
                host.gattProviders.remove(this.keyId);
            }
            noneLeft = host.gattProviders.isEmpty();
        }
        if (registered) {
            host.pullAliveProvider.updateConnectionStatus(this.keyId, false);
            host.scanTracker.onStatusChanged(0, this.keyId);
            host.gattTracker.onAuthResult(this.keyId, false);
            if (noneLeft) {
                ((EvreZaManager) ((VehicleAuthCallback) host.owner).owner).mainHandler.removeMessages(5);
            }
        }
    }

    public final void disconnect(int reason) { close(reason); }
}
