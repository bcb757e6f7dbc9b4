/*
 * Handles Android GATT callbacks for two kinds of BLE links and picks the behaviour from mode.
 * Mode 0 drives a vehicle link: it discovers a service, reads a characteristic that holds a PSM,
 * and polls remote RSSI into a trimmed average for ranging. The other modes drive a key-data link
 * held in BleConnectionInfo: they retry failed connects, request an MTU, enable notifications on
 * the data-out characteristic, and move writes and notifications onto the owner's handler. Most
 * callbacks only update owner fields and post messages or runnables to that handler, so the
 * follow-up work runs on the handler's thread. For the BleConnectionInfo link, analytics events
 * build up in owner.events under eventLock and are cleared each time a report sends them.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;

import nearby.ble.BleConnectionInfo;
import nearby.ble.PendingBuffer;
import nearby.ble.TypedRunnable;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.BleEventTask;
import app.evreza.ipc.BleLocalService;
import app.evreza.ipc.ApduBuffer;
import app.evreza.ipc.BleLocalService2;
import app.evreza.ipc.CallbackDispatcher;
import app.evreza.ipc.EvreZaManager;
import app.evreza.ipc.VehicleAuthCallback;
import app.uwb.LogHelper;
import ranging.MotionMessenger;
import report.EventReporter;
import app.task.DispatchRunnable;
import util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * One instance serves one link. Each override switches on mode and casts owner to the type that
 * mode expects, so a mode and owner that do not match throw ClassCastException on the first
 * callback that uses a cast. Overrides with no branch for the current mode hand the call to the
 * BluetoothGattCallback base class.
 */
public final class BleGattCallback extends BluetoothGattCallback {
    // Mode 0: owner is a VehicleConnection; mode 1 and others: owner is a BleConnectionInfo
    public final Object owner;
    /**
     * Fixed at construction. Only 0 and 1 have their own branches. onConnectionStateChange and
     * onServicesDiscovered send every non-zero mode to their BleConnectionInfo branch, but the
     * other overrides pass any mode without a case to super.
     */
    public final int mode;

    /**
     * Nothing is checked here. Whether owner has the right type only shows up when a callback
     * casts it.
     */
    public BleGattCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // In mode 1 the notified bytes are logged, filtered to the data-out characteristic, and
        // handed to the owner's handler, so processing happens on the handler thread and not on
        // the callback thread. The bytes are read once through getValue before the task is posted.
        switch (mode) {
            case 1:
                byte[] value = bluetoothGattCharacteristic.getValue();
                StringBuilder sb = new StringBuilder("onCharacteristicChanged value: ");
                LogHelper.appendBytes(value, sb, ", keyId:");
                BleConnectionInfo bleConnectionInfo = (BleConnectionInfo) owner;
                ByteUtils.info("ICCOA2_BleGattProvider", sb.append(bleConnectionInfo.keyId).append(", gatt:").append(bluetoothGatt).toString());
                // dataOutCharacteristic is assigned in onServicesDiscovered, so this filter
                // depends on discovery having found the characteristic. Notifications from any
                // other characteristic are dropped without a log line beyond the one above.
                if (!bluetoothGattCharacteristic.getUuid().equals(bleConnectionInfo.dataOutCharacteristic.getUuid())) {
                    return;
                }
                // Tag 0 marks a value that came from this two-argument overload. The
                // three-argument overload below posts the same kind of task with tag 1.
                TypedRunnable changedTask = new TypedRunnable(this, value, 0);
                bleConnectionInfo.handler.post(changedTask);
                return;
            default:
                super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
                return;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value) {
        // Works the same as the two-argument overload, except that the bytes arrive as a parameter
        // instead of through getValue, and the posted task carries tag 1.
        switch (mode) {
            case 1:
                StringBuilder sb = new StringBuilder("onCharacteristicChanged value: ");
                LogHelper.appendBytes(value, sb, ", keyId:");
                BleConnectionInfo bleConnectionInfo = (BleConnectionInfo) owner;
                ByteUtils.info("ICCOA2_BleGattProvider", sb.append(bleConnectionInfo.keyId).append(", gatt:").append(bluetoothGatt).toString());
                if (!bluetoothGattCharacteristic.getUuid().equals(bleConnectionInfo.dataOutCharacteristic.getUuid())) {
                    return;
                }
                TypedRunnable changedTask = new TypedRunnable(this, value, 1);
                bleConnectionInfo.handler.post(changedTask);
                return;
            default:
                super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic, value);
                return;
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // In mode 0 a successful read is taken to be the PSM characteristic requested in
        // onServicesDiscovered. A non-success status is logged, and the handler gets no message 7.
        switch (mode) {
            case 0:
                StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
                VehicleConnection vehicleConnection = (VehicleConnection) owner;
                LogHelper.logStatus("onCharacteristicRead received, status: ", status, LogHelper.appendAddress(vehicleConnection.device, sb));
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                byte[] value = bluetoothGattCharacteristic.getValue();
                // Reads the first two bytes as a big-endian short, the ByteBuffer default, and
                // masks with 65535 to get an unsigned value. For example, bytes 0x00 0x80 give
                // 128, and 0xFF 0xFF give getShort -1, which the mask turns into 65535. The value
                // must hold at least two bytes. Any bytes after the first two are ignored.
                vehicleConnection.psm = ByteBuffer.wrap(value).getShort() & 65535;
                Log.e(LogHelper.appendAddress(vehicleConnection.device, new StringBuilder("DKF-VehicleLEService::")), "Characterisitc get PSM for big endin: " + vehicleConnection.psm);
                // The handler receives message 7 with arg1 0, connectId in arg2, and the raw bytes
                // (not the parsed number) as obj. The parsed PSM is kept only in
                // vehicleConnection.psm.
                vehicleConnection.handler.obtainMessage(7, 0, vehicleConnection.connectId, value).sendToTarget();
                Log.e(LogHelper.appendAddress(vehicleConnection.device, LogHelper.logBytes(value, new StringBuilder("Characterisitc get value: "), "DKF-VehicleLEService:", "DKF-VehicleLEService::")), "Characterisitc get PSM: " + vehicleConnection.psm);
                return;
            default:
                super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
                return;
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int status) {
        switch (mode) {
            case 1:
                break;
            default:
                super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, value, status);
                break;
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // In mode 1 this completes one write on the data-in characteristic and lets the dispatcher
        // send the next piece.
        switch (mode) {
            case 1:
                // Writes to any other characteristic are ignored entirely, so the writing flag and
                // both queues stay as they were.
                if (!bluetoothGattCharacteristic.getUuid().equals(((BleConnectionInfo) owner).dataInCharacteristic.getUuid())) {
                    return;
                }
                BleConnectionInfo bleConnectionInfo = (BleConnectionInfo) owner;
                // With dkfEnabled and rpaMode both set, a failed status is only logged at error
                // level. Flow still reaches the dequeue step below, just as it does on success.
                if (bleConnectionInfo.dkfEnabled && bleConnectionInfo.rpaMode) {
                    StringBuilder sb = new StringBuilder("onCharacteristicWrite RPA status = ");
                    sb.append(status);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        ByteUtils.error("ICCOA2_BleGattProvider", sb.append(", keyId:").append(((BleConnectionInfo) owner).keyId).append(", gatt:").append(bluetoothGatt).toString());
                    } else {
                        ByteUtils.info("ICCOA2_BleGattProvider", sb.append(", keyId:").append(((BleConnectionInfo) owner).keyId).append(", gatt:").append(bluetoothGatt).toString());
                    }
                } else {
                    ByteUtils.info("ICCOA2_BleGattProvider", "onCharacteristicWrite status = " + status + ", keyId:" + ((BleConnectionInfo) owner).keyId + ", gatt:" + bluetoothGatt);
                    // Outside RPA mode a failed write ends the link. A disconnect_dkf event with
                    // code 13 is reported when dkfEnabled, then close(3) runs and the method
                    // returns before writing is cleared or any queue is touched.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        ByteUtils.error("ICCOA2_BleGattProvider", "onCharacteristicWrite failed uuid:" + bluetoothGattCharacteristic.getUuid());
                        if (((BleConnectionInfo) owner).dkfEnabled) {
                            HashMap mapB = EventReporter.createEvent("disconnect_dkf", "13");
                            // Adding, reporting and clearing happen under one eventLock hold. Each
                            // report therefore carries exactly the events collected since the
                            // previous clear, and no other thread can add an event between the
                            // report and the clear.
                            synchronized (((BleConnectionInfo) owner).eventLock) {
                                ((BleConnectionInfo) owner).events.add(mapB);
                                EventReporter eventReporterC = EventReporter.getInstance();
                                eventReporterC.report(((BleConnectionInfo) owner).keyId, "disconnect_dkf", 13, 0L, ((BleConnectionInfo) owner).events);
                                ((BleConnectionInfo) owner).events.clear();
                            }
                        }
                        ((BleConnectionInfo) owner).close(3);
                        return;
                    }
                }
                ((BleConnectionInfo) owner).writing = false;
                // Under queueLock, the queue is chosen by the same dkfEnabled and rpaMode test
                // used above. Its head is popped only when the head buffer has no bytes left. For
                // example, a 300-byte buffer with 56 bytes still unsent stays at the head, and the
                // next dispatch continues it. Once it is fully consumed, the next successful write
                // callback pops it. After the lock is released, a DispatchRunnable tagged 6 is
                // posted to the handler.
                synchronized (((BleConnectionInfo) owner).queueLock) {
                    BleConnectionInfo bleConnectionInfo2 = (BleConnectionInfo) owner;
                    if (bleConnectionInfo2.dkfEnabled && bleConnectionInfo2.rpaMode) {
                        PendingBuffer pendingWritePeek = (PendingBuffer) ((BleConnectionInfo) owner).rpaQueue.peek();
                        if (pendingWritePeek != null && !pendingWritePeek.buffer.hasRemaining()) {
                            ((BleConnectionInfo) owner).rpaQueue.pop();
                        }
                    } else {
                        PendingBuffer pendingWritePeek2 = (PendingBuffer) ((BleConnectionInfo) owner).dataQueue.peek();
                        if (pendingWritePeek2 != null && !pendingWritePeek2.buffer.hasRemaining()) {
                            ((BleConnectionInfo) owner).dataQueue.pop();
                        }
                    }
                }
                ((BleConnectionInfo) owner).handler.post(new DispatchRunnable(this, 6));
                return;
            default:
                super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
                return;
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        StringBuilder sb;
        switch (mode) {
            // The mode 0 vehicle link handles connected, disconnected and connecting states. Any
            // other state is ignored.
            case 0:
                StringBuilder sb2 = new StringBuilder("DKF-VehicleLEService::");
                VehicleConnection vehicleConnection = (VehicleConnection) owner;
                Log.e(LogHelper.appendAddress(vehicleConnection.device, sb2), " onConnectionStateChange, status: " + status + ", newState: " + newState);
                // Stores the BluetoothGatt that delivered this event. Later connect, disconnect,
                // close and readRemoteRssi calls in mode 0 all go through vehicleConnection.gatt.
                vehicleConnection.gatt = bluetoothGatt;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // gattConnected filters out repeated connected events. Only the first one
                    // sends message 6, starts service discovery and updates the alias cache.
                    if (vehicleConnection.gattConnected) {
                        Log.e(LogHelper.appendAddress(vehicleConnection.device, new StringBuilder("DKF-VehicleLEService::")), " GATT already connected.");
                        return;
                    }
                    Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), " Connected to GATT server.");
                    Log.e("DKF-VehicleLEService:", "on gatt connect status: " + status);
                    vehicleConnection.gattConnected = true;
                    vehicleConnection.handler.sendEmptyMessage(6);
                    // The discovery result arrives in onServicesDiscovered, mode 0, which then
                    // reads the PSM characteristic.
                    bluetoothGatt.discoverServices();
                    vehicleConnection.connectStatus &= 242;
                    String vehicleAlias = vehicleConnection.vehicleAlias;
                    if (vehicleAlias != null) {
                        ConnectionManager.instance.deviceCache.put(vehicleAlias, "connected");
                    }
                    return;
                }
                // On disconnect, teardown of key state happens only when keyId is set. After that,
                // the status decides whether to retry, reconnect or close.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), " disconnect to GATT server.");
                    ConnectionManager connectionManager = ConnectionManager.instance;
                    vehicleConnection.gattConnected = false;
                    // For a known key, the code notifies ble_disconnected, stops UWB and ranging,
                    // drops the vehicle from ConnectionManager, starts the op task for the key,
                    // and removes the alias from deviceCache. ConnectionManager is only used when
                    // its instance is non-null.
                    if (vehicleConnection.keyId != null) {
                        Log.e("DKF-VehicleLEService:", " notify keyid connection status: " + vehicleConnection.keyId);
                        EvreZaService.notifyKeyEventStatus(vehicleConnection.context, vehicleConnection.keyId, "ble_disconnected");
                        vehicleConnection.stopUwbSession();
                        vehicleConnection.stopRanging();
                        if (connectionManager != null) {
                            ConnectionManager.removeVehicle(vehicleConnection.device);
                            connectionManager.startOpTask(vehicleConnection.keyId);
                            String vehicleAlias = vehicleConnection.vehicleAlias;
                            if (vehicleAlias != null) {
                                connectionManager.deviceCache.remove(vehicleAlias);
                            }
                        }
                    }
                    String str3 = vehicleConnection.keyId;
                    // Statuses 62 and 133 on a known key get up to 10 immediate reconnects,
                    // counted in sequence. For example, sequence 3 becomes 4 and connect() is
                    // called. With sequence at 10 no retry happens: the code falls through, and
                    // since neither 62 nor 133 is 19 or a timeout status, the gatt is disconnected
                    // and closed.
                    if (str3 != null && (status == 62 || status == 133)) {
                        Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), " disconnect due to connect not established.");
                        short s = vehicleConnection.sequence;
                        if (s < 10) {
                            vehicleConnection.sequence = (short) (s + 1);
                            StringBuilder sb5 = new StringBuilder("DKF-VehicleLEService::");
                            Log.i(LogHelper.appendAddress(vehicleConnection.device, sb5), " retry connect due to 62 error, retry count: " + ((int) vehicleConnection.sequence));
                            vehicleConnection.gatt.connect();
                            return;
                        }
                    } else if (str3 == null && status == 62 && connectionManager != null) {
                        try {
                            connectionManager.startOpScan();
                        } catch (BleNotReadyException e) {
                            Log.e("DKF-VehicleLEService:", "start op scan failed: " + e);
                        }
                    }
                    String str4 = vehicleConnection.keyId;
                    // The outcome depends on keyId and status. A known key with 255, 8 or 147
                    // reconnects. A known key with 19 also reconnects, after logging "disconnect
                    // by vehicle". Every other case, including any status when keyId is null,
                    // disconnects and closes the gatt and removes the vehicle. For example, keyId
                    // set and status 8 reconnects, while keyId null and status 8 closes.
                    if (str4 != null && (status == 255 || status == 8 || status == 147)) {
                        StringBuilder sb3 = new StringBuilder("DKF-VehicleLEService::");
                        Log.e(LogHelper.appendAddress(vehicleConnection.device, sb3), " disconnect due to connection timeout.");
                    } else if (str4 == null || status != 19) {
                        BluetoothGatt bluetoothGatt2 = vehicleConnection.gatt;
                        if (bluetoothGatt2 != null) {
                            bluetoothGatt2.disconnect();
                            vehicleConnection.gatt.close();
                            vehicleConnection.gattConnected = false;
                            Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), " close gatt when disconnect.");
                            if (connectionManager != null) {
                                ConnectionManager.removeVehicle(vehicleConnection.device);
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        StringBuilder sb4 = new StringBuilder("DKF-VehicleLEService::");
                        Log.e(LogHelper.appendAddress(vehicleConnection.device, sb4), "disconnect by vehicle");
                    }
                    // The reconnect reuses the same BluetoothGatt object. It is not closed on this
                    // path.
                    vehicleConnection.gatt.connect();
                    return;
                }
                // STATE_CONNECTING is only logged. STATE_DISCONNECTING, or any other value,
                // returns without action.
                if (newState != BluetoothProfile.STATE_CONNECTING) {
                    return;
                }
                StringBuilder sb6 = new StringBuilder("DKF-VehicleLEService::");
                Log.e(LogHelper.appendAddress(vehicleConnection.device, sb6), "device is connecting: " + bluetoothGatt.getDevice().getAddress());
                return;
            default:
                // fakeScanResult changes only the log text here. Later it decides whether a
                // connect_fail report is sent.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && ((BleConnectionInfo) owner).fakeScanResult) {
                    sb = new StringBuilder("onConnectionStateChange status:");
                    sb.append(status).append(" newState: ").append(newState).append(" keyId: ").append(((BleConnectionInfo) owner).keyId).append(" gatt: ").append(bluetoothGatt).append(", isFakeScanResult: true");
                } else {
                    sb = new StringBuilder("onConnectionStateChange status:");
                    sb.append(status).append(" newState: ").append(newState).append(" keyId: ").append(((BleConnectionInfo) owner).keyId).append(" gatt: ").append(bluetoothGatt);
                }
                ByteUtils.info("ICCOA2_BleGattProvider", sb.toString());
                // effectiveStatus is used only for the connect_fail event text and the 62 retry
                // decision. The later non-success check and the reports use the original status,
                // so a 133 remapped to 62 still reaches close(0) if no retry is started.
                int effectiveStatus = status;
                // A 133 failure within 1s of the connect attempt is treated like 62
                if (effectiveStatus == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // connectStartTime must be positive and at most 1000 ms in the past. For
                    // example, a connect started at elapsedRealtime 50000 that fails with 133 at
                    // 50800 is 800 ms old and is treated as 62. The same failure at 51200 stays
                    // 133.
                    if (((BleConnectionInfo) owner).connectStartTime > 0 && SystemClock.elapsedRealtime() - ((BleConnectionInfo) owner).connectStartTime <= 1000) {
                        ByteUtils.info("ICCOA2_BleGattProvider", "onConnectionStateChange connect fail less than 1s, status=133, change to 62");
                        effectiveStatus = 62;
                    }
                }
                // Before the link has ever reached connected, each disconnect adds a connect_fail
                // event to the pending list. The report that sends it happens further down.
                if (((BleConnectionInfo) owner).dkfEnabled && newState == BluetoothProfile.STATE_DISCONNECTED && !((BleConnectionInfo) owner).connected) {
                    HashMap mapB = EventReporter.createEvent("connect_fail", "" + effectiveStatus);
                    synchronized (((BleConnectionInfo) owner).eventLock) {
                        ((BleConnectionInfo) owner).events.add(mapB);
                    }
                }
                if (effectiveStatus == 62 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The retry cap is 30 with dkfEnabled and 5 without. For example, in non-DKF
                    // mode a retryCount of 4 becomes 5 and connect() is retried. On the next 62, 5
                    // >= 5 stops retrying and flow falls through to close.
                    int maxRetries = ((BleConnectionInfo) owner).dkfEnabled ? 30 : 5;
                    BleConnectionInfo bleConnectionInfo = (BleConnectionInfo) owner;
                    if (bleConnectionInfo.retryCount >= maxRetries) {
                        ByteUtils.warn("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, already retry " + ((BleConnectionInfo) owner).retryCount + " times, just finish");
                    } else {
                        // Without dkfEnabled, a scanned RSSI below -85, such as -90, is judged too
                        // weak to retry. -85 itself still retries. Such a failure also falls
                        // through to close.
                        if (!bleConnectionInfo.dkfEnabled && ((BleConnectionInfo) owner).scannedRssi < -85) {
                            ByteUtils.info("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + ((BleConnectionInfo) owner).scannedRssi + ", just finish");
                        } else {
                            ((BleConnectionInfo) owner).retryCount++;
                            BluetoothGatt storedGatt;
                            // The gatt reference is read under gattLock, and that snapshot is what
                            // connect() is called on.
                            synchronized (((BleConnectionInfo) owner).gattLock) {
                                storedGatt = ((BleConnectionInfo) owner).gatt;
                            }
                            if (storedGatt == null) {
                                ByteUtils.error("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, mBluetoothGatt is null, just finish");
                            } else {
                                // Re-arms handler message 0 ten seconds out, removing any pending
                                // one first so only one is queued. connectStartTime is reset so
                                // that a 133 within a second of this retry is again treated as 62.
                                try {
                                    ((BleConnectionInfo) owner).handler.removeMessages(0);
                                    ((BleConnectionInfo) owner).handler.sendEmptyMessageDelayed(0, 10000L);
                                    ((BleConnectionInfo) owner).connectStartTime = SystemClock.elapsedRealtime();
                                    // A started reconnect returns here, which skips the reporting
                                    // and close(0) below. The link waits for the next state
                                    // callback.
                                    if (storedGatt.connect()) {
                                        ByteUtils.info("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + ((BleConnectionInfo) owner).scannedRssi + ", retry connect trigger succ, retry times=" + ((BleConnectionInfo) owner).retryCount);
                                        if (((BleConnectionInfo) owner).dkfEnabled) {
                                            HashMap mapB2 = EventReporter.createEvent("connect_trigger", "6");
                                            synchronized (((BleConnectionInfo) owner).eventLock) {
                                                ((BleConnectionInfo) owner).events.add(mapB2);
                                            }
                                        }
                                        return;
                                    }
                                    // On SDK 36 and above, a connect() that returns false is
                                    // retried by posting BleEventTask tag 2 to the handler, with
                                    // the snapshot gatt and the original status. The return skips
                                    // close(0).
                                    if (Build.VERSION.SDK_INT >= 36) {
                                        ByteUtils.warn("ICCOA2_BleGattProvider", "onConnectionStateChange retry 62 connect fail on AndroidW, change thread to retry");
                                        ((BleConnectionInfo) owner).handler.post(new BleEventTask(this, storedGatt, status, 2));
                                        return;
                                    }
                                    // Below SDK 36, a false connect() is only logged. Like a
                                    // SecurityException from the calls above, it falls through to
                                    // the non-success handling and close(0).
                                    ByteUtils.error("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + ((BleConnectionInfo) owner).scannedRssi + ", retry connect trigger fail, retry times=" + ((BleConnectionInfo) owner).retryCount);
                                } catch (SecurityException unused) {
                                    ByteUtils.error("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E reconnect fail");
                                }
                            }
                        }
                    }
                }
                // Any non-success status ends here in close(0). With dkfEnabled, a link that never
                // connected reports connect_fail with the time since startTime, unless
                // fakeScanResult is set and state is not 5. A link that was connected reports
                // disconnect_code with duration 0.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (((BleConnectionInfo) owner).dkfEnabled) {
                        if (!((BleConnectionInfo) owner).connected) {
                            if (!((BleConnectionInfo) owner).fakeScanResult || ((BleConnectionInfo) owner).state == 5) {
                                synchronized (((BleConnectionInfo) owner).eventLock) {
                                    EventReporter.getInstance().report(((BleConnectionInfo) owner).keyId, "connect_fail", status, SystemClock.elapsedRealtime() - ((BleConnectionInfo) owner).startTime, ((BleConnectionInfo) owner).events);
                                    ((BleConnectionInfo) owner).events.clear();
                                }
                            }
                        } else {
                            HashMap mapB3 = EventReporter.createEvent("disconnect_code", "" + status);
                            synchronized (((BleConnectionInfo) owner).eventLock) {
                                ((BleConnectionInfo) owner).events.add(mapB3);
                                EventReporter eventReporterC3 = EventReporter.getInstance();
                                eventReporterC3.report(((BleConnectionInfo) owner).keyId, "disconnect_code", status, 0L, ((BleConnectionInfo) owner).events);
                                ((BleConnectionInfo) owner).events.clear();
                            }
                        }
                    }
                    ((BleConnectionInfo) owner).close(0);
                    return;
                }
                // A successful-status disconnect reports in the same way, then clears connected
                // before close(0) and updateState.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (((BleConnectionInfo) owner).dkfEnabled) {
                        if (((BleConnectionInfo) owner).connected) {
                            HashMap mapB4 = EventReporter.createEvent("disconnect_code", "" + status);
                            synchronized (((BleConnectionInfo) owner).eventLock) {
                                ((BleConnectionInfo) owner).events.add(mapB4);
                                EventReporter eventReporterC4 = EventReporter.getInstance();
                                eventReporterC4.report(((BleConnectionInfo) owner).keyId, "disconnect_code", status, 0L, ((BleConnectionInfo) owner).events);
                                ((BleConnectionInfo) owner).events.clear();
                            }
                        } else {
                            if (!((BleConnectionInfo) owner).fakeScanResult || ((BleConnectionInfo) owner).state == 5) {
                                synchronized (((BleConnectionInfo) owner).eventLock) {
                                    EventReporter.getInstance().report(((BleConnectionInfo) owner).keyId, "connect_fail", status, SystemClock.elapsedRealtime() - ((BleConnectionInfo) owner).startTime, ((BleConnectionInfo) owner).events);
                                    ((BleConnectionInfo) owner).events.clear();
                                }
                            }
                        }
                    }
                    ((BleConnectionInfo) owner).connected = false;
                    ((BleConnectionInfo) owner).close(0);
                    ((BleConnectionInfo) owner).updateState();
                    return;
                }
                // With a success status, only STATE_CONNECTED continues past this point.
                // Connecting and disconnecting states are ignored.
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                ((BleConnectionInfo) owner).fakeScanResult = false;
                ((BleConnectionInfo) owner).handler.removeMessages(0);
                // fakeScanResult is cleared and message 0 is removed before this duplicate check.
                // A repeated connected event therefore still cancels the pending message 0, but it
                // reports and notifies nothing.
                if (((BleConnectionInfo) owner).connected) {
                    ByteUtils.info("ICCOA2_BleGattProvider", "ignore repeated connection message");
                    return;
                }
                // connect_succ is reported with the time since startTime, together with any
                // connect_fail and connect_trigger events gathered during retries. The list is
                // then cleared.
                if (((BleConnectionInfo) owner).dkfEnabled) {
                    HashMap mapB5 = EventReporter.createEvent("connect_succ", "0");
                    synchronized (((BleConnectionInfo) owner).eventLock) {
                        ((BleConnectionInfo) owner).events.add(mapB5);
                        EventReporter.getInstance().report(((BleConnectionInfo) owner).keyId, "connect_succ", 0, SystemClock.elapsedRealtime() - ((BleConnectionInfo) owner).startTime, ((BleConnectionInfo) owner).events);
                        ((BleConnectionInfo) owner).events.clear();
                    }
                }
                ((BleConnectionInfo) owner).connected = true;
                // callback.listener holds the key id as a String. The host service is told the
                // link is up: the pull-alive provider, the scan tracker with status 1, and the
                // gatt tracker with an auth result of true.
                CallbackDispatcher callbackDispatcher = ((BleConnectionInfo) owner).callback;
                ByteUtils.info("ICCOA2_BleLocalService", "BleGattCallbackImpl onConnected keyId=" + ((String) callbackDispatcher.listener));
                BleLocalService bleLocalService = callbackDispatcher.host;
                bleLocalService.pullAliveProvider.updateConnectionStatus((String) callbackDispatcher.listener, true);
                bleLocalService.scanTracker.onStatusChanged(1, (String) callbackDispatcher.listener);
                bleLocalService.gattTracker.onAuthResult((String) callbackDispatcher.listener, true);
                // the vehicle must authenticate the key within 15 s (EvreZaManager message 5)
                EvreZaManager evreZaManager = (EvreZaManager) ((VehicleAuthCallback) bleLocalService.owner).owner;
                // Removing before sending keeps a single message 5 pending. Each new connection
                // restarts the full 15 s window.
                evreZaManager.mainHandler.removeMessages(5);
                evreZaManager.mainHandler.sendEmptyMessageDelayed(5, 15000L);
                // The log shows only whether the MTU request started. The negotiated size arrives
                // later in onMtuChanged.
                ByteUtils.info("ICCOA2_BleGattProvider", "requestMtu " + bluetoothGatt.requestMtu(256) + " of keyId:" + ((BleConnectionInfo) owner).keyId);
                return;
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        // In mode 1, only a successful write of the client configuration descriptor moves the link
        // forward, through descriptorWritten, updateState and onReady. A failed status or a
        // different descriptor is only logged, and the link is not closed.
        switch (mode) {
            case 1:
                ByteUtils.info("ICCOA2_BleGattProvider", "onDescriptorWrite uuid:" + bluetoothGattDescriptor.getUuid() + " status= " + status + ", keyId:" + ((BleConnectionInfo) owner).keyId + ", gatt:" + bluetoothGatt);
                if (status == BluetoothGatt.GATT_SUCCESS && Objects.equals(BleConstants.clientConfigUuid, bluetoothGattDescriptor.getUuid())) {
                    ((BleConnectionInfo) owner).descriptorWritten = true;
                    ((BleConnectionInfo) owner).updateState();
                    ((BleConnectionInfo) owner).onReady();
                    return;
                }
                return;
            default:
                super.onDescriptorWrite(bluetoothGatt, bluetoothGattDescriptor, status);
                return;
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
        // Stores the negotiated MTU whatever the status. For example, if 256 was requested and 185
        // granted, both the connection and the key's ApduBuffer get 185.
        switch (mode) {
            case 1:
                ByteUtils.info("ICCOA2_BleGattProvider", "onMtuChanged new mtu=" + mtu + " status= " + status + ", keyId:" + ((BleConnectionInfo) owner).keyId + ", gatt:" + bluetoothGatt);
                BleConnectionInfo bleConnectionInfo = (BleConnectionInfo) owner;
                bleConnectionInfo.mtu = mtu;
                CallbackDispatcher callbackDispatcher = bleConnectionInfo.callback;
                CallbackDispatcher gattTracker = callbackDispatcher.host.gattTracker;
                String keyId = (String) callbackDispatcher.listener;
                // When the gatt tracker has no listener, the MTU is kept only on the connection
                // and no ApduBuffer is created or updated.
                VehicleAuthCallback registryHandle = (VehicleAuthCallback) gattTracker.listener;
                if (registryHandle != null) {
                    // The lookup and the insert happen under entryLock, so two MTU callbacks for
                    // the same keyId cannot create two entries. An existing buffer keeps
                    // everything except its capacity.
                    synchronized (((BleLocalService2) registryHandle.owner).entryLock) {
                        ApduBuffer connectionEntry = (ApduBuffer) ((BleLocalService2) registryHandle.owner).entries.get(keyId);
                        if (connectionEntry == null) {
                            ApduBuffer newEntry = new ApduBuffer();
                            newEntry.capacity = mtu;
                            ((BleLocalService2) registryHandle.owner).entries.put(keyId, newEntry);
                        } else {
                            connectionEntry.capacity = mtu;
                        }
                    }
                }
                ((BleConnectionInfo) owner).updateState();
                return;
            default:
                super.onMtuChanged(bluetoothGatt, mtu, status);
                return;
        }
    }

    @Override
    public final void onPhyUpdate(BluetoothGatt bluetoothGatt, int txPhy, int rxPhy, int status) {
        switch (mode) {
            // In mode 0, message 9 with connectId in arg2 is sent whatever the status. txPhy and
            // rxPhy are not passed on.
            case 0:
                StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
                VehicleConnection vehicleConnection = (VehicleConnection) owner;
                LogHelper.logStatus("on LL PHY UPDATED status: ", status, LogHelper.appendAddress(vehicleConnection.device, sb));
                vehicleConnection.handler.obtainMessage(9, 0, vehicleConnection.connectId).sendToTarget();
                return;
            default:
                super.onPhyUpdate(bluetoothGatt, txPhy, rxPhy, status);
                return;
        }
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int i2) {
        switch (mode) {
            case 0:
                // rssi is written before the notify, so a thread woken from wait on rssiLock reads
                // the new value. notify must be called while holding that monitor. It wakes only
                // one waiter.
                VehicleConnection vehicleConnection = (VehicleConnection) owner;
                vehicleConnection.rssi = rssi;
                synchronized (vehicleConnection.rssiLock) {
                    ((VehicleConnection) owner).rssiLock.notify();
                }
                VehicleConnection vehicleConnection2 = (VehicleConnection) owner;
                MotionMessenger motionMessenger = vehicleConnection2.rangingTask;
                // Samples are collected only while a ranging task exists. Otherwise the method
                // returns after the notify and does not continue polling.
                if (motionMessenger != null) {
                    RangingState rangingState = vehicleConnection2.drState;
                    int latestRssi = vehicleConnection2.rssi;
                    // Tracks the highest and lowest reading in the current window. Both are
                    // dropped before averaging.
                    if (latestRssi > rangingState.maxRssi) {
                        rangingState.maxRssi = latestRssi;
                    }
                    if (latestRssi < rangingState.minRssi) {
                        rangingState.minRssi = latestRssi;
                    }
                    int sampleCount = rangingState.sampleCount + 1;
                    rangingState.sampleCount = sampleCount;
                    int rssiSum = rangingState.rssiSum + latestRssi;
                    rangingState.rssiSum = rssiSum;
                    // After 12 samples, average them without the highest and lowest
                    if (sampleCount - 2 == 10) {
                        // For example, take twelve readings: ten of -60, one of -50 and one of
                        // -70. rssiSum is -720, and removing -50 and -70 leaves -600, which
                        // divided by 10 gives -60. Integer division truncates toward zero, so -605
                        // would give -60.
                        int trimmedSum = (rssiSum - rangingState.maxRssi) - rangingState.minRssi;
                        rangingState.rssiSum = 0;
                        rangingState.sampleCount = 0;
                        // Resets the window. maxRssi -100 and minRssi 0 let the next reading
                        // replace both extremes, provided it lies between -100 and 0.
                        rangingState.maxRssi = -100;
                        rangingState.minRssi = 0;
                        // The status parameter i2 is reused to hold the window result. 0 means no
                        // new average. The incoming status is not checked anywhere in this branch.
                        i2 = trimmedSum / 10;
                    } else {
                        i2 = 0;
                    }
                    // An average of exactly 0 is treated as no result, so the motion messenger is
                    // not updated for it.
                    if (i2 != 0) {
                        // The delta is measured against the previous average. For example,
                        // lastRssi -62 and a new -58 give rssiDelta 4. The new value then becomes
                        // lastRssi before onMotionState(0) is called.
                        motionMessenger.rssiDelta = i2 - motionMessenger.lastRssi;
                        motionMessenger.lastRssi = i2;
                        motionMessenger.onMotionState(0);
                    }
                    try {
                        // While computingDr is set, each result waits 50 ms and starts the next
                        // read, so readings keep coming one after another through this callback.
                        // Clearing computingDr stops the loop after the read currently in flight.
                        if (((VehicleConnection) owner).computingDr) {
                            Thread.sleep(50L);
                            ((VehicleConnection) owner).gatt.readRemoteRssi();
                        }
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            default:
                super.onReadRemoteRssi(bluetoothGatt, rssi, i2);
                return;
        }
    }

    @Override
    public final void onServiceChanged(BluetoothGatt bluetoothGatt) {
        switch (mode) {
            // In mode 1 a service change triggers a fresh discovery. Its result comes back through
            // onServicesDiscovered, which reassigns the data characteristics.
            case 1:
                if (bluetoothGatt == null) {
                    return;
                }
                ByteUtils.info("ICCOA2_BleGattProvider", "onServiceChanged ... discoverServices, keyId:" + ((BleConnectionInfo) owner).keyId + ", gatt:" + bluetoothGatt);
                bluetoothGatt.discoverServices();
                return;
            default:
                super.onServiceChanged(bluetoothGatt);
                return;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        // Used only to number the UUIDs in the diagnostic log when the expected service is
        // missing.
        int serviceIndex = 0;
        switch (mode) {
            // In mode 0 the discovery status is not checked. Whether the vehicle service exists
            // decides the outcome.
            case 0:
                StringBuilder sb = new StringBuilder("DKF-VehicleLEService::");
                VehicleConnection vehicleConnection = (VehicleConnection) owner;
                LogHelper.logStatus("onServicesDiscovered received, status: ", status, LogHelper.appendAddress(vehicleConnection.device, sb));
                BluetoothGattService service = bluetoothGatt.getService(VehicleProtocolConstants.serviceUuid);
                // A missing service causes the same key teardown as a disconnect: notify
                // ble_disconnected, stop UWB and ranging, remove the vehicle and start the op
                // task. The gatt is then disconnected and closed, with no reconnect.
                if (service == null) {
                    Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "No CCC DK service found!");
                    if (vehicleConnection.keyId != null) {
                        Log.e("DKF-VehicleLEService:", " notify keyid connection status: " + vehicleConnection.keyId);
                        EvreZaService.notifyKeyEventStatus(vehicleConnection.context, vehicleConnection.keyId, "ble_disconnected");
                        vehicleConnection.stopUwbSession();
                        vehicleConnection.stopRanging();
                        BluetoothDevice bluetoothDevice = vehicleConnection.device;
                        ConnectionManager.removeVehicle(bluetoothDevice);
                        ConnectionManager.instance.startOpTask(vehicleConnection.keyId);
                    }
                    BluetoothGatt bluetoothGatt2 = vehicleConnection.gatt;
                    if (bluetoothGatt2 == null) {
                        return;
                    }
                    bluetoothGatt2.disconnect();
                    vehicleConnection.gatt.close();
                    vehicleConnection.gattConnected = false;
                    StringBuilder sb2 = new StringBuilder("DKF-VehicleLEService::");
                    Log.e(LogHelper.appendAddress(vehicleConnection.device, sb2), " close gatt when connect failed.");
                    return;
                }
                // Reading this characteristic leads to onCharacteristicRead, mode 0, where the PSM
                // is parsed and message 7 is sent. If the characteristic is missing, the error is
                // only logged and the gatt stays open.
                vehicleConnection.characteristic = service.getCharacteristic(VehicleProtocolConstants.evreZaUuid);
                Log.e("DKF-VehicleLEService::" + vehicleConnection.device.getAddress(), "Find CCC DK service ");
                BluetoothGattCharacteristic bluetoothGattCharacteristic = vehicleConnection.characteristic;
                if (bluetoothGattCharacteristic != null) {
                    bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
                    return;
                }
                StringBuilder sb3 = new StringBuilder("DKF-VehicleLEService::");
                Log.e(LogHelper.appendAddress(vehicleConnection.device, sb3), "Fatal! SPSM_characteristic not found! ");
                return;
            default:
                // Every failure branch below reports a disconnect_dkf event when dkfEnabled and
                // then falls through to close(1) at the end. Only the path that sends the
                // descriptor write returns early.
                ByteUtils.info("ICCOA2_BleGattProvider", "onServicesDiscovered ... keyId:" + ((BleConnectionInfo) owner).keyId + ", gatt:" + bluetoothGatt);
                // A failed discovery is reported with code 8.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ByteUtils.warn("ICCOA2_BleGattProvider", "onServicesDiscovered failed");
                    if (((BleConnectionInfo) owner).dkfEnabled) {
                        HashMap mapB = EventReporter.createEvent("disconnect_dkf", "8");
                        synchronized (((BleConnectionInfo) owner).eventLock) {
                            ((BleConnectionInfo) owner).events.add(mapB);
                            EventReporter eventReporterC = EventReporter.getInstance();
                            eventReporterC.report(((BleConnectionInfo) owner).keyId, "disconnect_dkf", 8, 0L, ((BleConnectionInfo) owner).events);
                            ((BleConnectionInfo) owner).events.clear();
                        }
                    }
                } else {
                    BluetoothGattService service2 = bluetoothGatt.getService(BleConstants.serviceUuid);
                    // If the service is missing, every UUID that was discovered is logged by
                    // index, and code 9 is reported.
                    if (service2 == null) {
                        List<BluetoothGattService> services = bluetoothGatt.getServices();
                        ByteUtils.error("ICCOA2_BleGattProvider", "onServicesDiscovered iccoa dk service not found, serviceListSize=" + (services == null ? 0 : services.size()));
                        if (services != null && services.size() > 0) {
                            for (BluetoothGattService bluetoothGattService : services) {
                                int nextIndex = serviceIndex + 1;
                                ByteUtils.info("ICCOA2_BleGattProvider", "onServicesDiscovered serviceItem[" + serviceIndex + "] uuid=" + bluetoothGattService.getUuid());
                                serviceIndex = nextIndex;
                            }
                        }
                        if (((BleConnectionInfo) owner).dkfEnabled) {
                            HashMap mapB2 = EventReporter.createEvent("disconnect_dkf", "9");
                            synchronized (((BleConnectionInfo) owner).eventLock) {
                                ((BleConnectionInfo) owner).events.add(mapB2);
                                EventReporter eventReporterC2 = EventReporter.getInstance();
                                eventReporterC2.report(((BleConnectionInfo) owner).keyId, "disconnect_dkf", 9, 0L, ((BleConnectionInfo) owner).events);
                                ((BleConnectionInfo) owner).events.clear();
                            }
                        }
                    } else {
                        ((BleConnectionInfo) owner).dataInCharacteristic = service2.getCharacteristic(BleConstants.writeUuid);
                        ((BleConnectionInfo) owner).dataOutCharacteristic = service2.getCharacteristic(BleConstants.notifyUuid);
                        BleConnectionInfo bleConnectionInfo = (BleConnectionInfo) owner;
                        // Codes follow the order of the checks: 10 for a missing data-in
                        // characteristic, 11 for a missing data-out characteristic, and 12 further
                        // down for a missing notification descriptor.
                        if (bleConnectionInfo.dataInCharacteristic == null) {
                            ByteUtils.warn("ICCOA2_BleGattProvider", "gatt service DK_DATA_IN_CHARACTERISTIC not found");
                            if (((BleConnectionInfo) owner).dkfEnabled) {
                                HashMap mapB3 = EventReporter.createEvent("disconnect_dkf", "10");
                                synchronized (((BleConnectionInfo) owner).eventLock) {
                                    ((BleConnectionInfo) owner).events.add(mapB3);
                                    EventReporter eventReporterC3 = EventReporter.getInstance();
                                    eventReporterC3.report(((BleConnectionInfo) owner).keyId, "disconnect_dkf", 10, 0L, ((BleConnectionInfo) owner).events);
                                    ((BleConnectionInfo) owner).events.clear();
                                }
                            }
                        } else if (bleConnectionInfo.dataOutCharacteristic == null) {
                            ByteUtils.warn("ICCOA2_BleGattProvider", "gatt service DK_DATA_OUT_CHARACTERISTIC not found");
                            if (((BleConnectionInfo) owner).dkfEnabled) {
                                HashMap mapB4 = EventReporter.createEvent("disconnect_dkf", "11");
                                synchronized (((BleConnectionInfo) owner).eventLock) {
                                    ((BleConnectionInfo) owner).events.add(mapB4);
                                    EventReporter eventReporterC4 = EventReporter.getInstance();
                                    eventReporterC4.report(((BleConnectionInfo) owner).keyId, "disconnect_dkf", 11, 0L, ((BleConnectionInfo) owner).events);
                                    ((BleConnectionInfo) owner).events.clear();
                                }
                            }
                        } else {
                            // setCharacteristicNotification turns on local delivery only. The peer
                            // starts sending once the client configuration descriptor is written
                            // below.
                            bluetoothGatt.setCharacteristicNotification(bleConnectionInfo.dataOutCharacteristic, true);
                            BluetoothGattDescriptor descriptor = ((BleConnectionInfo) owner).dataOutCharacteristic.getDescriptor(BleConstants.clientConfigUuid);
                            if (descriptor == null) {
                                ByteUtils.warn("ICCOA2_BleGattProvider", "gatt service notification descriptor not found");
                                if (((BleConnectionInfo) owner).dkfEnabled) {
                                    HashMap mapB5 = EventReporter.createEvent("disconnect_dkf", "12");
                                    synchronized (((BleConnectionInfo) owner).eventLock) {
                                        ((BleConnectionInfo) owner).events.add(mapB5);
                                        EventReporter eventReporterC5 = EventReporter.getInstance();
                                        eventReporterC5.report(((BleConnectionInfo) owner).keyId, "disconnect_dkf", 12, 0L, ((BleConnectionInfo) owner).events);
                                        ((BleConnectionInfo) owner).events.clear();
                                    }
                                }
                            } else {
                                // Below API 33 the value is set on the descriptor and
                                // writeDescriptor returns a boolean. From 33 on, the value is
                                // passed to writeDescriptor, which returns an int status code. In
                                // both cases the result is only logged, and notificationEnabled is
                                // set whatever it says. Completion is confirmed later in
                                // onDescriptorWrite.
                                if (Build.VERSION.SDK_INT < 33) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    boolean zWriteDescriptor = bluetoothGatt.writeDescriptor(descriptor);
                                    StringBuilder sb4 = new StringBuilder("onServicesDiscovered writeDescriptor=");
                                    sb4.append(zWriteDescriptor);
                                    ByteUtils.info("ICCOA2_BleGattProvider", sb4.toString());
                                } else {
                                    int iWriteDescriptor = bluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    StringBuilder sb5 = new StringBuilder("onServicesDiscovered writeDescriptor=");
                                    sb5.append(iWriteDescriptor);
                                    ByteUtils.info("ICCOA2_BleGattProvider", sb5.toString());
                                }
                                ((BleConnectionInfo) owner).notificationEnabled = true;
                                ((BleConnectionInfo) owner).updateState();
                                return;
                            }
                        }
                    }
                }
                ((BleConnectionInfo) owner).close(1);
                // Reached after close(1) on any discovery failure in the non-zero modes.
                return;
        }
    }
}
