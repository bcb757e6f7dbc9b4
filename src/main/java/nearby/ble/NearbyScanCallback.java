/*
 * Receives events from the DiscoveryClient that BleMiNearbyApi.restartSdk connects, and feeds them
 * back into that api. Found devices are routed by car id: "CCC" ids go to a monitor service,
 * unknown "FCD1" ids are dropped, and the rest are throttled per address through recentDevices. A
 * callback is then posted to the api handler for keys that are not connected. State reports update
 * sdkState under sdkStateLock and wake waitForSdkReady.
 */
package nearby.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;
import com.xiaomi.evreza.endpoint.R3.BleMonitorService;

import app.evreza.ipc.BleConstants;
import app.nearby.DiscoveryClient;
import app.evreza.ipc.StaleEntryFilter;
import app.task.CallbackRunnable;

public final class NearbyScanCallback extends app.nearby.DiscoveryListener {
    public final BleMiNearbyApi api;

    public NearbyScanCallback(BleMiNearbyApi api) {
        super(1);
        this.api = api;
    }

    @Override
    public final void onDeviceFound(ScanResult scanResult, MiuiNearbyScanInfoV2 miuiNearbyScanInfoV2) {
        String carId = miuiNearbyScanInfoV2.carId;
        // A result with no car id is ignored entirely, including the normal-scan check at the end.
        if (carId == null) {
            return;
        }
        if (carId.startsWith("CCC")) {
            Context context = this.api.context;
            Intent intent = new Intent(context, BleMonitorService.class);
            intent.setAction("com.xiaomi.evreza.ccc.R3.BleBroadcastReceiver");
            intent.putExtra("ScanResult", scanResult);
            intent.putExtra("setCarId", carId);
            context.startService(intent);
            return;
        }
        // isUnknownPullAliveId also clears the client's config for that id before returning true.
        if (this.api.isUnknownPullAliveId(carId)) {
            util.ByteUtils.warn("ICCOA2_BleMiNearbyApi", "onDeviceFound clear unknown pullAliveId :" + carId);
            return;
        }
        ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord == null) {
            util.ByteUtils.warn("ICCOA2_BleMiNearbyApi", "nearby scan onDeviceFound null scanRecord");
            return;
        }
        // A record with no service UUID list passes. Only a list that lacks the shared UUID is
        // rejected.
        if (scanRecord.getServiceUuids() != null
                && !scanRecord.getServiceUuids().contains(new ParcelUuid(BleConstants.serviceUuid))) {
            util.ByteUtils.error("ICCOA2_BleMiNearbyApi", "nearby scan onDeviceFound ignore no FCD1 uuid ScanResult");
            return;
        }
        BluetoothDevice device = scanResult.getDevice();
        if (device != null && device.getAddress() != null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            BleMiNearbyApi api = this.api;
            api.lastScanResultTime = elapsedRealtime;
            synchronized (api.recentLock) {
                // Entries removed by StaleEntryFilter go first, so an address counts as a repeat
                // only while its entry remains.
                this.api.recentDevices.removeIf(new StaleEntryFilter(2, elapsedRealtime));
                final String addr = device.getAddress();
                // A repeat result does not refresh lastSeen, so the throttle window counts from
                // the first report.
                if (this.api.recentDevices.stream().filter(d -> addr.equals(((RecentDevice) d).address)).findFirst().isPresent()) {
                    Log.d("ICCOA2_BleMiNearbyApi", "nearby scan ignore too frequency result:" + addr);
                } else {
                    RecentDevice recentDevice = new RecentDevice(addr);
                    recentDevice.lastSeen = elapsedRealtime;
                    this.api.recentDevices.add(recentDevice);
                    synchronized (this.api.connectedLock) {
                        // substring(5) drops the first five characters, so "FCD1_abc" becomes
                        // "abc", matching the bare ids in connectedIds.
                        if (!this.api.connectedIds.contains(miuiNearbyScanInfoV2.carId.substring(5))) {
                            this.api.handler.post(new CallbackRunnable(this, scanResult, 16));
                        }
                    }
                }
            }
        }
        // A configured car that is not connected yet keeps the normal scan going
        boolean shouldScan;
        synchronized (this.api.configLock) {
            // configUuids holds full prefixed ids, so the whole carId is compared here.
            // connectedIds holds bare ids.
            if (this.api.configUuids.contains(miuiNearbyScanInfoV2.carId)) {
                synchronized (this.api.connectedLock) {
                    shouldScan = !this.api.connectedIds.contains(miuiNearbyScanInfoV2.carId.substring(5));
                }
            } else {
                shouldScan = false;
            }
        }
        if (shouldScan) {
            // Called after the locks are released. updateNormalScanStatus synchronizes on the api
            // object itself.
            this.api.updateNormalScanStatus(true);
        }
    }

    @Override
    public final void onSdkState(int state) {
        // A report of 1 while the last state was 0 or 1 counts as a lost client. The client is
        // replaced and a NearbyTask is scheduled for 500 ms later. Then the new state is stored
        // and every waiter is woken. Reaching 0 posts another NearbyTask at once.
        synchronized (this.api.sdkStateLock) {
            util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "BleMiNearbyCallback onSdkState = " + state + ", last state = " + this.api.sdkState);
            int lastSdkState = this.api.sdkState;
            if ((lastSdkState == 0 || lastSdkState == 1) && state == 1) {
                this.api.sdkHandle.unbindService();
                this.api.sdkHandle = new DiscoveryClient(this.api.context);
                util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "sdk lost, trigger restart after 500ms");
                this.api.handler.removeMessages(1);
                this.api.handler.postDelayed(new NearbyTask(this.api, 2), 500);
            }
            this.api.sdkState = state;
            this.api.sdkStateLock.notifyAll();
            if (this.api.sdkState == 0) {
                this.api.handler.post(new NearbyTask(this.api, 3));
            }
        }
    }

    @Override
    public final void onScanStart() {
    }

    @Override
    public final void onScanStop() {
    }
}
