/*
 * Handles Bluetooth LE scan callbacks for three scan modes chosen by the mode field. Mode 0 looks
 * for a device whose address verifies against the manager's stored unpaired key. Mode 1 looks for
 * devices advertising a matching service UUID with 3-byte service data, and any other mode takes
 * any non-bonded, unregistered result. All modes use state owned by ConnectionManager: the
 * scanner, the active callbacks, the vehicles map, a per-key state cache and an RSSI map. On a
 * match each mode builds a VehicleConnection, registers it, posts message 4 to the manager's
 * handler and stops its scan. Failures stop the matching scan and report a failure string that
 * embeds the error code.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;
import android.util.Pair;

import app.uwb.LogHelper;
import util.ByteUtils;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Scan callback shared by the dummy (mode 0), OP (mode 1) and IRK (any other mode) scans.
 */
public final class ModeScanCallback extends ScanCallback {
    /**
     * Selects the branch in both callbacks: 0, 1, or anything else, which falls into the default
     * branch.
     */
    public final int mode;
    /**
     * Holds all the scan state these callbacks read and change; its public fields are written
     * directly from here.
     */
    public final ConnectionManager manager;

    public ModeScanCallback(ConnectionManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // Each failure string ends with the error code, so errorCode 2 in mode 1 reports
        // "op_on_scan_failed_2".
        switch (this.mode) {
            case 0:
                LogHelper.logValue("Dummy: onScanFailed: ", errorCode, "DKF-ConnectionManager:");
                this.manager.scanner.stopScan(this.manager.dummyScanCallback);
                // Only the dummy failure report passes irkScanKeyId, so the key being searched for
                // is attached to it; the other two modes pass null there.
                ByteUtils.reportFailure(this.manager.context, "scan", "dummy_on_scan_failed_" + errorCode, -1, this.manager.irkScanKeyId, (String) null);
                return;
            case 1:
                LogHelper.logValue("OP: onScanFailed: ", errorCode, "DKF-ConnectionManager:");
                // The null check lets a failure that arrives after the callback was cleared skip
                // the stop; nulling the field afterwards marks that no OP scan is active.
                if (this.manager.opScanCallback != null) {
                    this.manager.scanner.stopScan(this.manager.opScanCallback);
                    // Only the OP scan's timeout is cancelled on failure; the IRK branch has no
                    // timeout to cancel.
                    this.manager.scanTimeout.cancel();
                    this.manager.opScanCallback = null;
                }
                ByteUtils.reportFailure(this.manager.context, "scan", "op_on_scan_failed_" + errorCode, -1, (String) null, (String) null);
                return;
            default:
                LogHelper.logValue("IRK: onScanFailed: ", errorCode, "DKF-ConnectionManager:");
                if (this.manager.irkScanCallback != null) {
                    this.manager.scanner.stopScan(this.manager.irkScanCallback);
                    this.manager.irkScanCallback = null;
                }
                ByteUtils.reportFailure(this.manager.context, "scan", "irk_on_scan_failed_" + errorCode, -1, (String) null, (String) null);
                return;
        }
    }

    @Override
    public final void onScanResult(int i, ScanResult result) {
        // Assigned only by a branch that goes on to create and register a new connection.
        VehicleConnection vehicleConnection;
        switch (this.mode) {
            case 0:
                BluetoothDevice bluetoothDevice = result.getDevice();
                String address = bluetoothDevice.getAddress();
                String unpairedIrk;
                String oldState;
                // Only devices reporting the classic-only type are rejected; LE, dual-mode and
                // unknown types go on to the key check.
                if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    Log.e("DKF-ConnectionManager:", "unexpected! not LE device ");
                    return;
                }
                // A stored key is required, and the address must verify against it either as
                // stored or after converting it to bytes, reversing their order and re-encoding as
                // hex. With no key, every result in this mode is ignored.
                if (this.manager.unpairedIrk == null
                        || !ConnectionManager.verifyKeyAuth(this.manager.unpairedIrk, address)
                        && !ConnectionManager.verifyKeyAuth(ByteUtils.bytesToHex(ByteUtils.reverseBytes(ByteUtils.toAddressBytes(this.manager.unpairedIrk))), address)) {
                    return;
                }
                // Diagnostic dump of the matched advertisement; no state changes until the bond
                // check below.
                Log.e("DKF-ConnectionManager:", "find ikr device: addr" + bluetoothDevice.getAddress() + " name: " + bluetoothDevice.getName() + " type :" + bluetoothDevice.getType());
                Log.e("DKF-ConnectionManager:", "find ikr device: in callback" + ConnectionManager.getDummyScanCallback(this.manager));
                Log.e("DKF-ConnectionManager:", "result: connect able: " + result.isConnectable());
                Log.e("DKF-ConnectionManager:", "result: getAdvertisingSid: " + result.getAdvertisingSid());
                Log.e("DKF-ConnectionManager:", "result: getPrimaryPhy: " + result.getPrimaryPhy());
                Log.e("DKF-ConnectionManager:", "result: getDataStatus: " + result.getDataStatus());
                Log.e("DKF-ConnectionManager:", "result: getPeriodicAdvertisingInterval: " + result.getPeriodicAdvertisingInterval());
                Log.e("DKF-ConnectionManager:", "result: getSecondaryPhy: " + result.getSecondaryPhy());
                Log.e("DKF-ConnectionManager:", "result: getTxPower: " + result.getTxPower());
                Log.e("DKF-ConnectionManager:", "result: isLegacy: " + result.isLegacy());
                // A bonded match has its bond removed and this result is dropped without
                // connecting, so a connection can only start from a later result.
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.e("DKF-ConnectionManager:", "remove previous same vehicle key's bond, during dummyscan");
                    bluetoothDevice.removeBond();
                    return;
                }
                // The key and its cached state are read before the key is cleared below, so both
                // stay usable for the cache update and the alias.
                unpairedIrk = this.manager.unpairedIrk;
                oldState = (String) ConnectionManager.getDeviceCache(this.manager).get(unpairedIrk);
                // Non-connectable results return before the key is cleared, so the scan keeps
                // matching later advertisements from the same device.
                if (!result.isConnectable()) {
                    Log.e("DKF-ConnectionManager:", "break as non connectable result " + result.isConnectable());
                    return;
                }
                // Once cleared, every further result fails the key check above and is ignored
                // until the key is set again. At most one connection is built per stored key, even
                // if results keep arriving before stopScan takes effect.
                this.manager.unpairedIrk = null;
                // A device already in the vehicles map is skipped, although the key has already
                // been cleared by this point.
                if (!((ConcurrentHashMap) ConnectionManager.getVehicles()).containsKey(bluetoothDevice)) {
                    // The per-key cache entry is set to "connecting" before the connection is
                    // registered, so a second result for the same key is refused while the first
                    // attempt is in progress.
                    if (!"connecting".equals(oldState)) {
                        ConnectionManager.getDeviceCache(this.manager).put(unpairedIrk, "connecting");
                        // The new connection is flagged as unpaired-key, loads irkScanKeyId and
                        // takes the key string as its alias; status 17 is the same value mode 1
                        // gives a BOND_NONE device.
                        vehicleConnection = new VehicleConnection(ConnectionManager.getContext(this.manager), bluetoothDevice, ConnectionManager.getHandler(this.manager));
                        vehicleConnection.setConnectStatus(17);
                        vehicleConnection.setRssi(result.getRssi());
                        vehicleConnection.setConnectId(ConnectionManager.nextOperationId(this.manager));
                        vehicleConnection.markIrkUnpaired();
                        vehicleConnection.loadKey(this.manager.irkScanKeyId);
                        vehicleConnection.setVehicleAlias(unpairedIrk);
                        ConnectionManager.registerVehicle(this.manager, vehicleConnection, bluetoothDevice);
                        // Message 4 carries 0 as arg1, the connection id as arg2 and the address
                        // string's bytes as payload; all three creating branches post this same
                        // message.
                        ConnectionManager.getHandler(this.manager).obtainMessage(4, 0, vehicleConnection.getConnectId(), result.getDevice().getAddress().getBytes()).sendToTarget();
                        Log.e("DKF-ConnectionManager:", "stop dummy scan when found device: " + ConnectionManager.getDummyScanCallback(this.manager));
                        // The scan and its timeout are stopped only after the connection has been
                        // handed to the handler; the timeout field is nulled so it shows no
                        // timeout is pending.
                        ConnectionManager.getScanner(this.manager).stopScan(ConnectionManager.getDummyScanCallback(this.manager));
                        if (this.manager.dummyScanTimeout != null) {
                            this.manager.dummyScanTimeout.cancel();
                            this.manager.dummyScanTimeout = null;
                            return;
                        }
                        return;
                    }
                    Log.e("DKF-ConnectionManager:", "previous same irk device is in connecting state");
                    return;
                } else {
                    return;
                }
            case 1:
                result.getDevice().getName();
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                Log.e("DKF-ConnectionManager:", "Find CCC DK service: addr" + device.getAddress() + " name: " + device.getName() + " rssi: " + rssi);
                // Results are ignored if no service UUID matches or if the service data under
                // parcelServiceUuid is missing or not exactly 3 bytes long.
                if (ConnectionManager.hasServiceUuid(this.manager, result.getScanRecord().getServiceUuids())) {
                    byte[] serviceData = result.getScanRecord().getServiceData(VehicleProtocolConstants.parcelServiceUuid);
                    if (serviceData != null && serviceData.length == 3) {
                        int bondState = device.getBondState();
                        // The test is strict, so a reading of exactly -40 counts as strong and is
                        // handled at once without pooling.
                        if (rssi < -40) {
                            // Weak signal: accumulate the RSSI sum and sample count per device
                            if (ConnectionManager.getDeviceRssiMap(this.manager).containsKey(device)) {
                                // Worked example: readings of -60 and then -70 for one device
                                // store Pair(-60, 1) and then Pair(-130, 2), a running sum and
                                // sample count.
                                int intValue = ((Integer) ((Pair) ConnectionManager.getDeviceRssiMap(this.manager).get(device)).first).intValue() + rssi;
                                int intValue2 = ((Integer) ((Pair) ConnectionManager.getDeviceRssiMap(this.manager).get(device)).second).intValue() + 1;
                                ConnectionManager.getDeviceRssiMap(this.manager).put(device, new Pair(intValue, intValue2));
                            } else {
                                ConnectionManager.getDeviceRssiMap(this.manager).put(device, new Pair(rssi, 1));
                                Log.e("DKF-ConnectionManager:", "--------------- mDevice map size is: " + ConnectionManager.getDeviceRssiMap(this.manager).size());
                            }
                            // scanInProgress is a one-shot gate. The first weak result that finds
                            // it set clears it and picks a device from the pooled map via
                            // getStrongestDevice. While it is false, weak results are only
                            // recorded.
                            if (this.manager.scanInProgress) {
                                this.manager.scanInProgress = false;
                                Pair strongestDevice = this.manager.getStrongestDevice();
                                if (strongestDevice == null) {
                                    Log.e("DKF-ConnectionManager:", "OP scan no device found");
                                    return;
                                }
                                // The chosen device and its RSSI replace this result's values,
                                // while bondState and serviceData still come from the current
                                // result.
                                device = (BluetoothDevice) strongestDevice.first;
                                rssi = ((Integer) strongestDevice.second).intValue();
                            } else {
                                return;
                            }
                        }
                        Log.e("DKF-ConnectionManager:", "Find CCC DK service: addr" + device.getAddress());
                        Log.e("DKF-ConnectionManager:", LogHelper.logBytes(serviceData, new StringBuilder("Intent config: "), "DKF-ConnectionManager:", "onScanResult: ").append(result.getDevice().getName()).append("  bound status: ").append(bondState).toString());
                        Log.e("DKF-ConnectionManager:", "result: getTxPower: " + result.getTxPower());
                        // The bond is removed before the OP scan is stopped, so the scan keeps
                        // running and the device can be picked up from a later result.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            Log.e("DKF-ConnectionManager:", "remove previous same vehicle key's bond during opscan");
                            device.removeBond();
                            return;
                        }
                        // Stopping the scan, cancelling its timeout, clearing its callback and
                        // emptying the RSSI map all happen before a connection is built, so the
                        // next OP scan starts with an empty pool.
                        if (ConnectionManager.getOpScanCallback(this.manager) != null) {
                            ConnectionManager.getScanner(this.manager).stopScan(ConnectionManager.getOpScanCallback(this.manager));
                            this.manager.scanTimeout.cancel();
                            ConnectionManager.clearOpScanCallback(this.manager);
                            ConnectionManager.getDeviceRssiMap(this.manager).clear();
                        }
                        if (serviceData.length != 3) {
                            Log.e("DKF-ConnectionManager:", "ERR!, service data in wrong format");
                        }
                        // Bit 0 of the first service-data byte signals pairing started from the
                        // vehicle. A first byte of 0x03 passes and 0x02 does not. The slice from
                        // sliceBytes(1, serviceData) is sent as message 5 with arg2 -1.
                        if (serviceData.length >= 3 && (serviceData[0] & 1) == 1) {
                            byte[] sliceBytes = ByteUtils.sliceBytes(1, serviceData);
                            Log.e("DKF-ConnectionManager:", "User start paring from vehicle, oem value: " + ByteUtils.bytesToHex(sliceBytes));
                            ConnectionManager.getHandler(this.manager).obtainMessage(5, 0, -1, sliceBytes).sendToTarget();
                        }
                        // The pairing message above is still posted even when the device is
                        // already registered and no new connection is made.
                        if (((ConcurrentHashMap) ConnectionManager.getVehicles()).containsKey(device)) {
                            Log.e("DKF-ConnectionManager:", "vehicle already added!");
                            return;
                        }
                        vehicleConnection = new VehicleConnection(ConnectionManager.getContext(this.manager), device, ConnectionManager.getHandler(this.manager));
                        // Status follows the Android bond state: BOND_NONE (10) gives 17 and
                        // BOND_BONDED (12) gives 33. BOND_BONDING or any other state drops the new
                        // connection before it is registered.
                        switch (bondState) {
                            case 10:
                                Log.e("DKF-ConnectionManager:", "OP: paired device, add to to device list");
                                vehicleConnection.setConnectStatus(17);
                                break;
                            case 12:
                                Log.e("DKF-ConnectionManager:", "paired device, add to to device list");
                                vehicleConnection.setConnectStatus(33);
                                break;
                            default:
                                Log.e("DKF-ConnectionManager:", "Wrong bond stauts, return");
                                return;
                        }
                        // This may be the RSSI from getStrongestDevice rather than the current
                        // reading.
                        vehicleConnection.setRssi(rssi);
                        vehicleConnection.setConnectId(ConnectionManager.nextOperationId(this.manager));
                        ConnectionManager.registerVehicle(this.manager, vehicleConnection, device);
                        Log.e("DKF-ConnectionManager:", "new device find, trigger connection");
                        ConnectionManager.getHandler(this.manager).obtainMessage(4, 0, vehicleConnection.getConnectId(), device.getAddress().getBytes()).sendToTarget();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any result is a candidate here, with no address or key check; a null name only
                // suppresses the log line.
                String name = result.getDevice().getName();
                if (name != null) {
                    Log.e("DKF-ConnectionManager:", "IRK Scan result found!: " + name);
                }
                BluetoothDevice device3 = result.getDevice();
                // As in the other modes, a bonded device has its bond removed and no connection is
                // started from this result.
                if (device3.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.e("DKF-ConnectionManager:", "remove previous same vehicle key's bond during irkscan");
                    device3.removeBond();
                    return;
                } else if (!((ConcurrentHashMap) ConnectionManager.getVehicles()).containsKey(device3)) {
                    vehicleConnection = new VehicleConnection(ConnectionManager.getContext(this.manager), device3, ConnectionManager.getHandler(this.manager));
                    vehicleConnection.setConnectStatus(17);
                    vehicleConnection.setRssi(result.getRssi());
                    vehicleConnection.setConnectId(ConnectionManager.nextOperationId(this.manager));
                    vehicleConnection.markIrkUnpaired();
                    // The key is taken from currentKeyId first and otherwise from the first entry
                    // of unpairedIrks. If both are absent or empty, the connection is registered
                    // with no key loaded.
                    if (ConnectionManager.currentKeyId != null) {
                        vehicleConnection.loadKey(ConnectionManager.currentKeyId);
                    } else if (this.manager.unpairedIrks != null && this.manager.unpairedIrks.size() > 0) {
                        vehicleConnection.loadKey(this.manager.unpairedIrks.get(0));
                    }
                    ConnectionManager.registerVehicle(this.manager, vehicleConnection, device3);
                    ConnectionManager.getHandler(this.manager).obtainMessage(4, 0, vehicleConnection.getConnectId(), result.getDevice().getAddress().getBytes()).sendToTarget();
                    // The IRK scan is stopped and its callback cleared only after the connection
                    // is posted; this mode keeps no timeout, so nothing else needs cancelling.
                    if (ConnectionManager.getIrkScanCallback(this.manager) != null) {
                        ConnectionManager.getScanner(this.manager).stopScan(ConnectionManager.getIrkScanCallback(this.manager));
                        ConnectionManager.clearIrkScanCallback(this.manager);
                        return;
                    }
                    return;
                } else {
                    return;
                }
        }
    }
}
