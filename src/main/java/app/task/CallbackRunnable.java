/*
 * Bundles many unrelated jobs into one Runnable: the int `kind` picks a branch in `run()`, and
 * that branch casts `target` and `payload` to the types it needs. The branches do the following:
 * decode a ranging-data notification into a `RangingDataEvent` for a `UwbSession`; start a
 * `NearbyScanManager` and load its stored scan configs; report or broadcast key status changes;
 * send an APDU; pack a result into a `Bundle` for a callback; stream log files to a listener; turn
 * a TSM JSON reply into a callback; and forward or match BLE scan results. No state is shared
 * between branches except the objects passed in, so a job's effect depends only on the pair given
 * to the constructor.
 */
package app.task;

import app.nearby.DiscoveryClient;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.iccoa.EvreZaData;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import nearby.ble.BleDeviceInfo;
import nearby.ble.BleDeviceInfoBuilder;
import nearby.ble.BleMiNearbyApi;
import nearby.ble.BleScanProvider;
import nearby.ble.NearbyScanCallback;
import report.EventReporter;
import app.evreza.ipc.BinderStub;
import app.evreza.ipc.BinderWrapper;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.BleLocalService;
import app.evreza.ipc.ConnectTask;
import app.evreza.ipc.EvreZaManager;
import app.evreza.ipc.FileListenerProxy;
import app.evreza.ipc.FileRecencyComparator;
import app.evreza.ipc.IFileListener;
import app.evreza.ipc.IccoaCallback;
import app.evreza.ipc.IccoaDigitalKeyServiceBinder;
import app.evreza.ipc.ListenerDeathRecipient;
import app.evreza.ipc.ServiceController;
import app.evreza.ipc.StatusReportCallback;
import iccoa.TsmCallbackWrapper;
import app.util.KeyIdentity;
import app.ble.NearbyScanManager;
import app.ble.PeScanCallback;
import store.DigitalKeyStore;
import evreza.task.ReportStatusRequest;
import evreza.task.TsmCallback;
import se.ApduChannel;
import util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackRunnable implements Runnable {
   /**
    * The object the job acts on. In kinds 12 and 14 it holds the data (a result value or a JSON
    * string), and the callback sits in `payload` instead.
    */
   public final Object target;
   /**
    * The job's argument, cast by the branch that `kind` selects; kinds 12 and 14 store their
    * callback here.
    */
   public final Object payload;
   /**
    * Selects the branch in `run()`. Any value outside 0 to 16 falls to the default branch, which
    * expects a `PeScanCallback` and a `ScanResult`.
    */
   public final int kind;

   /**
    * Stores the three values without checking them; a target or payload of the wrong type for
    * `kind` fails only later, as a `ClassCastException` inside `run()`.
    */
   public CallbackRunnable(Object target, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            Objects.requireNonNull(this.target);
            throw null;
         case 1:
            Objects.requireNonNull(this.target);
            throw null;
         case 2:
            Objects.requireNonNull(this.target);
            throw null;
         case 3:
            Objects.requireNonNull(this.target);
            throw null;
         case 4:
            Objects.requireNonNull(this.target);
            throw null;
         case 5:
            Objects.requireNonNull(this.target);
            throw null;
         case 6:
            Objects.requireNonNull(this.target);
            throw null;
         case 7: {
            // Kind 7 decodes one raw ranging notification and delivers at most one event to
            // `session.callback`. Nothing is delivered on a null array, a negative count, an
            // unknown measurement type or a truncated buffer.
            UwbSession session = (UwbSession)this.target;
            byte[] rangeData = (byte[])this.payload;
            StringBuilder dataLog = new StringBuilder("handleRangeDataNotification rangedata = ");
            dataLog.append(ByteUtils.toHexString(rangeData));
            Log.i("NxpUwbSession", dataLog.toString());
            // The array is logged before this check, so the null case still produces a log line
            // before returning.
            if (rangeData == null) {
               Log.i("NxpUwbSession", "received null array ");
               return;
            }

            // `wrap` gives a big-endian buffer positioned at 0. The multi-byte fields read
            // directly with `getShort` are byte-reversed below, so they are taken as
            // little-endian.
            ByteBuffer buffer = ByteBuffer.wrap(rangeData);
            // Any read past the end throws `BufferUnderflowException`. The catch at the bottom
            // turns that into a log line, so a short notification never reaches the callback with
            // partial data.
            try {
               // Header layout, in order: sequence number (4 bytes), session id (4), RCR indicator
               // (1), ranging interval (4), measurement type (1), one ignored byte, MAC address
               // mode (1), 8 ignored bytes, then the measurement count (1). That makes 25 bytes
               // before the first record.
               long sequenceNumber = ByteUtils.readUInt32(buffer);
               long sessionId = ByteUtils.readUInt32(buffer);
               byte rcrIndicator = buffer.get();
               long rangingInterval = ByteUtils.readUInt32(buffer);
               byte measurementType = buffer.get();
               buffer.get();
               byte macAddressMode = buffer.get();
               ByteUtils.readBytes(buffer, 8);
               byte measurementCount = buffer.get();
               // The count is a signed byte, so raw values 128 to 255 read as negative and are
               // rejected here. The largest accepted count is 127.
               if (measurementCount < 0) {
                  StringBuilder countLog = new StringBuilder("handleRangeDataNotification invalid measurement count = ");
                  countLog.append((int)measurementCount);
                  Log.e("NxpUwbSession", countLog.toString());
                  return;
               }

               // Type 1 carries a list of two-way records followed by optional vendor data. Type 3
               // carries a single one-way AoA record. Any other type is only logged and produces
               // no event.
               if (measurementType == 1) {
                  TwoWayMeasurement[] measurements = new TwoWayMeasurement[measurementCount];
                  byte[] macAddress = null;

                  for(int index = 0; index < measurementCount; ++index) {
                     // Address mode 0 reads a 2-byte address and mode 1 an 8-byte one. Any other
                     // mode reads no address bytes, and `macAddress` keeps the value it already
                     // held.
                     if (macAddressMode == 0) {
                        macAddress = ByteUtils.readBytes(buffer, 2);
                     } else if (macAddressMode == 1) {
                        macAddress = ByteUtils.readBytes(buffer, 8);
                     }

                     byte status = buffer.get();
                     byte nlos = buffer.get();
                     // `getShort` reads big-endian and `reverseBytes` swaps the order. For
                     // example, wire bytes 0x2C 0x01 give 0x2C01 and then 0x012C, which is 300.
                     short distance = Short.reverseBytes(buffer.getShort());
                     // Each angle is a 2-byte field, sign-extended and then passed to
                     // `fixedToFloat` with precision argument 7. Its figure-of-merit byte follows;
                     // the same 3-byte pattern repeats for all four angles.
                     float aoaAzimuth = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                     byte aoaAzimuthFom = buffer.get();
                     float aoaElevation = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                     byte aoaElevationFom = buffer.get();
                     float aoaDestAzimuth = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                     byte aoaDestAzimuthFom = buffer.get();
                     float aoaDestElevation = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                     byte aoaDestElevationFom = buffer.get();
                     byte slotIndex = buffer.get();
                     // The unsigned byte is halved and negated, so raw 180 gives -90. Integer
                     // division truncates toward zero, so raw 181 also gives -90. The result is
                     // never below -127.
                     int rssi = Math.max(-ByteUtils.readUnsignedInt(buffer, (byte)1) / 2, -127);
                     byte reservedLength;
                     // The padding keeps every record the same size. Mode 0 gives 2 + 4 + 12 + 2 +
                     // 11 = 31 bytes, and mode 1 gives 8 + 4 + 12 + 2 + 5 = 31 bytes.
                     if (macAddressMode == 0) {
                        reservedLength = 11;
                     } else {
                        reservedLength = 5;
                     }

                     // This throws the same exception the reads would, so a record with a short
                     // padding tail goes to the same catch and no event is sent.
                     if (buffer.remaining() < reservedLength) {
                        throw new BufferUnderflowException();
                     }

                     ByteUtils.skipBytes(buffer, reservedLength);
                     measurements[index] = new TwoWayMeasurement(macAddress, status, nlos, distance, aoaAzimuth, aoaAzimuthFom, aoaElevation, aoaElevationFom, aoaDestAzimuth, aoaDestAzimuthFom, aoaDestElevation, aoaDestElevationFom, slotIndex, rssi);
                  }

                  // In this branch the vendor block length is a 2-byte field; the one-way branch
                  // below reads it as 1 byte.
                  int vendorInfoLen = ByteUtils.readSignedInt(buffer, (byte)2);
                  int vendorDataType = ByteUtils.readSignedInt(buffer, (byte)1);
                  StringBuilder vendorLog = new StringBuilder("handleRangeDataNotification vendorInfoLen = ");
                  vendorLog.append(vendorInfoLen);
                  vendorLog.append(", vendorSpecificDataType = ");
                  vendorLog.append(vendorDataType);
                  Log.i("NxpUwbSession", vendorLog.toString());
                  AntennaModeConfig vendorData = null;
                  // Vendor data is parsed only for a positive length with data type 0. Otherwise
                  // `vendorData` stays null, the rest of the buffer is left unread, and the event
                  // still goes out.
                  if (vendorInfoLen > 0 && vendorDataType == 0) {
                     ArrayList snrsInfo = new ArrayList();
                     ArrayList aoasInfo = new ArrayList();
                     // The flags byte comes before the mode byte on the wire. The
                     // `AntennaModeConfig` constructor takes them in the opposite order (mode,
                     // flags).
                     int configFlags = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     int cfgMode = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     vendorData = new AntennaModeConfig(cfgMode, configFlags);
                     int antennaCount = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     // The array is sized from a single unsigned byte, so at most 255 antenna ids
                     // follow, one byte each.
                     int[] antennaIds = new int[antennaCount];
                     StringBuilder cfgModeLog = new StringBuilder("parseVendorTwrData: cfgMode = ");
                     cfgModeLog.append(cfgMode);
                     Log.d("NxpUwbSession", cfgModeLog.toString());

                     for(int index = 0; index < antennaCount; ++index) {
                        antennaIds[index] = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     }

                     vendorData.antennaIds = antennaIds;
                     int debugConfigMode = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     StringBuilder debugModeLog = new StringBuilder("parseVendorTwrData: debugConfigMode = ");
                     debugModeLog.append(debugConfigMode);
                     Log.d("NxpUwbSession", debugModeLog.toString());
                     vendorData.antennaDebugMode = debugConfigMode;
                     int debugAntennaCount = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     int[] debugAntennaIds = new int[debugAntennaCount];

                     for(int index = 0; index < debugAntennaCount; ++index) {
                        debugAntennaIds[index] = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     }

                     vendorData.debugAntennaIds = debugAntennaIds;
                     // One slot per measurement. Slots are filled only in config modes 3 and 4 and
                     // stay 0 otherwise.
                     int[] distances = new int[measurementCount];
                     // AoA entries per measurement depend on the config mode; other modes carry none
                     int aoaCount = antennaCount;
                     if (cfgMode != 1) {
                        if (cfgMode == 4) {
                           // Rounds up by adding one before halving: 3 antennas give 2 entries and
                           // 4 antennas also give 2. The -1 in the next branch makes the inner
                           // loop run zero times.
                           aoaCount = (antennaCount + 1) / 2;
                        } else {
                           aoaCount = -1;
                        }
                     }

                     // Each measurement's vendor block holds `aoaCount` entries of 6 bytes (angle,
                     // phase difference, 2-byte index), then `debugAntennaCount` entries of 6
                     // bytes (slot, antenna, two SNR values), then a 2-byte distance in modes 3
                     // and 4. With mode 4, four antennas and two debug antennas, that is 12 + 12 +
                     // 2 = 26 bytes per measurement.
                     for(int measurement = 0; measurement < measurementCount; ++measurement) {
                        for(int index = 0; index < aoaCount; ++index) {
                           float aoa = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                           float pdoa = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                           int pdoaIndex = ByteUtils.readUnsignedInt(buffer, (byte)2);
                           aoasInfo.add(new AoaPdoa(aoa, pdoa, pdoaIndex));
                        }

                        for(int index = 0; index < debugAntennaCount; ++index) {
                           int slot = ByteUtils.readSignedInt(buffer, (byte)1);
                           int antenna = ByteUtils.readSignedInt(buffer, (byte)1);
                           // Unlike the angles, the SNR fields are read unsigned, with no sign
                           // extension, and converted with precision argument 6.
                           float snrFirst = ByteUtils.fixedToFloat(ByteUtils.readUnsignedInt(buffer, (byte)2), 6);
                           float snrMain = ByteUtils.fixedToFloat(ByteUtils.readUnsignedInt(buffer, (byte)2), 6);
                           SnrInfo snrInfo = new SnrInfo(slot, antenna, snrFirst, snrMain);
                           snrsInfo.add(snrInfo);
                        }

                        if (cfgMode == 3 || cfgMode == 4) {
                           int measuredDistance = ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2));
                           distances[measurement] = measuredDistance;
                        }
                     }

                     // The AoA and SNR lists are flat across all measurements. A consumer must
                     // split them by count: entry i of measurement m is at index m * aoaCount + i
                     // in `aoasInfo`.
                     vendorData.distances = distances;
                     vendorData.aoasInfo = aoasInfo;
                     vendorData.snrsInfo = snrsInfo;
                  } else {
                     Log.i("NxpUwbSession", "handleRangeDataNotification: Unsupported Vendor data type");
                  }

                  RangingDataEvent event = new RangingDataEvent(sequenceNumber, sessionId, rcrIndicator, rangingInterval, measurementType, macAddressMode, measurementCount, measurements, vendorData);
                  // The callback runs on whichever thread executes this Runnable.
                  session.callback.onRangingData(event);
                  return;
               } else if (measurementType == 3) {
                  byte[] macAddress = null;
                  if (macAddressMode == 0) {
                     macAddress = ByteUtils.readBytes(buffer, 2);
                  } else if (macAddressMode == 1) {
                     macAddress = ByteUtils.readBytes(buffer, 8);
                  }

                  byte status = buffer.get();
                  byte nlos = buffer.get();
                  byte frameSequenceNumber = buffer.get();
                  // Little-endian, like the distance in the two-way branch.
                  short blockIndex = Short.reverseBytes(buffer.getShort());
                  float aoaAzimuth = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                  byte aoaAzimuthFom = buffer.get();
                  float aoaElevation = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                  byte aoaElevationFom = buffer.get();
                  OwrAoaMeasurement measurement = new OwrAoaMeasurement(macAddress, status, nlos, frameSequenceNumber, blockIndex, aoaAzimuth, aoaAzimuthFom, aoaElevation, aoaElevationFom);
                  // A 1-byte length field here, against 2 bytes in the two-way branch.
                  int vendorInfoLen = ByteUtils.readSignedInt(buffer, (byte)1);
                  int vendorDataType = ByteUtils.readSignedInt(buffer, (byte)1);
                  StringBuilder vendorLog = new StringBuilder("handleRangeDataNotification vendorInfoLen = ");
                  vendorLog.append(vendorInfoLen);
                  vendorLog.append(", vendorSpecificDataType = ");
                  vendorLog.append(vendorDataType);
                  Log.i("NxpUwbSession", vendorLog.toString());
                  if (vendorInfoLen > 0 && vendorDataType == 0) {
                     ArrayList owrAoaInfo = new ArrayList();
                     // No flags byte precedes the mode in this layout. After the mode come the
                     // antenna count and one byte per antenna id.
                     int cfgMode = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     int antennaCount = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     AntennaInfo antennaInfo = new AntennaInfo(cfgMode);
                     int[] antennaIds = new int[antennaCount];

                     for(int index = 0; index < antennaCount; ++index) {
                        antennaIds[index] = ByteUtils.readUnsignedInt(buffer, (byte)1);
                     }

                     antennaInfo.antennaIds = antennaIds;

                     for(int index = 0; index < measurementCount; ++index) {
                        // AoA pairs are present only in config modes 1 and 4, with `antennaCount`
                        // pairs of 4 bytes per measurement. Other modes read nothing here and
                        // leave `owrAoaInfo` empty.
                        if (cfgMode == 1 || cfgMode == 4) {
                           for(int antenna = 0; antenna < antennaCount; ++antenna) {
                              float aoa = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                              float pdoa = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 7);
                              AoaPdoa aoaPdoa = new AoaPdoa(aoa, pdoa);
                              owrAoaInfo.add(aoaPdoa);
                           }
                        }
                     }

                     antennaInfo.owrAoaInfo = owrAoaInfo;
                     // RSSI values come after all AoA blocks rather than between them: one 2-byte
                     // signed value per measurement, converted with precision argument 8.
                     float[] rssi = new float[measurementCount];

                     for(int index = 0; index < measurementCount; ++index) {
                        float value = ByteUtils.fixedToFloat(ByteUtils.signExtend(ByteUtils.readSignedInt(buffer, (byte)2)), 8);
                        rssi[index] = value;
                     }

                     antennaInfo.rssi = rssi;
                     RangingDataEvent event = new RangingDataEvent(sequenceNumber, sessionId, rcrIndicator, rangingInterval, measurementType, macAddressMode, measurementCount, measurement, antennaInfo);
                     session.callback.onRangingData(event);
                  } else {
                     Log.i("NxpUwbSession", "handleRangeDataNotification: Unsupported Vendor data type");
                     // Without a supported vendor block, the one-way event is still delivered,
                     // with null vendor data.
                     RangingDataEvent event = new RangingDataEvent(sequenceNumber, sessionId, rcrIndicator, rangingInterval, measurementType, macAddressMode, measurementCount, measurement, null);
                     session.callback.onRangingData(event);
                  }
               } else {
                  // Measurement types other than 1 and 3 stop here without an event.
                  StringBuilder typeLog = new StringBuilder("Vendor data not supported for Ranging Measurement Type ");
                  typeLog.append((int)measurementType);
                  Log.i("NxpUwbSession", typeLog.toString());
               }
            } catch (BufferUnderflowException e) {
               Log.e("NxpUwbSession", "handleRangeDataNotification: range data too short", e);
            }

            return;
         }
         case 8: {
            // Kind 8 initialises a `NearbyScanManager` from the given context and fills its
            // key-to-config map from stored JSON when the stored file exists.
            NearbyScanManager manager = (NearbyScanManager)this.target;
            Context context = (Context)this.payload;
            // The context is stored even when null. A null context then skips client setup and
            // config loading entirely.
            manager.context = context;
            if (context != null) {
               // The state is reset to -1 before `connect`, which receives the manager itself as
               // its callback target. The boolean result is only logged.
               manager.nearbyState = -1;
               boolean initStatus = (manager.client = new DiscoveryClient(context)).connect(manager);
               // When the stored file exists, its contents replace the map. When it does not,
               // `saveScanConfigs` is called to write one from the manager's current state.
               if (DKStorageManager.checkNearbyScanConfigFile(manager.context)) {
                  String configJson = DKStorageManager.loadNearbyScanConfig(manager.context);
                  try {
                     JSONArray configArray = new JSONArray(configJson);
                     int length = configArray.length();
                     ConcurrentHashMap scanConfigs = manager.registeredKeys;
                     // The map is cleared only for a non-empty array, so an empty stored array
                     // leaves the existing entries in place.
                     if (length > 0) {
                        scanConfigs.clear();
                     }

                     for(int index = 0; index < length; ++index) {
                        JSONObject config = (JSONObject)configArray.get(index);
                        StringBuilder configLog = new StringBuilder("uwb config: ");
                        configLog.append(config.toString());
                        Log.i("DKF-Nearby", configLog.toString());
                        // Each element must be an object with string fields `keyId` and `config`.
                        // A repeated `keyId` keeps the later value.
                        scanConfigs.put(config.getString("keyId"), config.getString("config"));
                     }

                     StringBuilder sizeLog = new StringBuilder("NearbyScanConfigList size is: ");
                     sizeLog.append(scanConfigs.size());
                     Log.e("DKF-Nearby", sizeLog.toString());
                  } catch (JSONException e) {
                     // A malformed file or a missing field escapes `run()` as a
                     // `RuntimeException`, after any entries already put into the map.
                     throw new RuntimeException(e);
                  }
               } else {
                  manager.saveScanConfigs(manager.context);
               }

               StringBuilder statusLog = new StringBuilder("initStatus: ");
               statusLog.append(initStatus);
               Log.i("DKF-Nearby", statusLog.toString());
            }

            return;
         }
         case 9: {
            // Kind 9 queues a status report for one key. The hex id is decoded to bytes, and that
            // byte form is what the request carries.
            EvreZaManager manager = (EvreZaManager)this.target;
            String keyIdHex = (String)this.payload;
            byte[] keyId = ByteUtils.hexToBytes(keyIdHex);
            StringBuilder reportLog = new StringBuilder("reportEvreZaStatus keyId=");
            reportLog.append(ByteUtils.bytesToHex(keyId));
            reportLog.append(", keyStatus=3");
            ByteUtils.logInfo("ICCOA2_EvreZaManager", reportLog.toString());
            ReportStatusRequest request = new ReportStatusRequest(3, keyId);
            StatusReportCallback callback = new StatusReportCallback(1);
            // Hands the request to `manager.worker` with the callback; this branch returns without
            // waiting for a result.
            manager.worker.submit(request, callback);
            return;
         }
         case 10: {
            EvreZaManager manager = (EvreZaManager)this.target;
            // Kind 10 sends the changed key data to every registered listener whose identity
            // carries the same key id.
            EvreZaData keyData = (EvreZaData)this.payload;
            if (keyData == null) {
               ByteUtils.logWarn("ICCOA2_EvreZaManager", "notifyKeyChangeEventListener data is null");
               return;
            }

            ArrayList keyDataList = new ArrayList();
            keyDataList.add(keyData);

            // The list holds only the one item added above, so this loop runs once. Items with a
            // null or empty key id are skipped.
            for(int index = 0; index < keyDataList.size(); ++index) {
               byte[] keyIdBytes = ((EvreZaData)keyDataList.get(index)).keyId;
               if (keyIdBytes != null && keyIdBytes.length != 0) {
                  String keyId = ByteUtils.bytesToHex(keyIdBytes);
                  HashMap pendingMap = manager.pendingMap;
                  // The lock on `pendingMap` is held for the whole scan, including the binder
                  // calls, so registration changes wait until every matching listener has been
                  // sent the data.
                  synchronized(pendingMap) {
                     for (Object item : manager.pendingMap.entrySet()) {
                        Map.Entry entry = (Map.Entry)item;
                        KeyIdentity identity = (KeyIdentity)entry.getKey();
                        // The comparison is on text, so it matches only if `identity.keyId` is in
                        // the same hex form that `bytesToHex` produces. Several callers registered
                        // for one key each get a call.
                        if (identity.keyId.equals(keyId)) {
                           try {
                              EvreZaData data = (EvreZaData)keyDataList.get(index);
                              StringBuilder notifyLog = new StringBuilder("notifyKeyChangeEventListener caller=");
                              notifyLog.append(identity.caller);
                              notifyLog.append(", EvreZaData: ");
                              notifyLog.append(data);
                              ByteUtils.logInfo("ICCOA2_EvreZaManager", notifyLog.toString());
                              BinderWrapper listener = (BinderWrapper)((ListenerDeathRecipient)entry.getValue()).listener;
                              Parcel parcel = Parcel.obtain();

                              try {
                                 // Parcel layout: interface token, an int presence marker (1 when
                                 // data follows), then the data's own parcel form.
                                 parcel.writeInterfaceToken("com.xiaomi.evreza.iccoa.IKeyStatusChangeListener");
                                 if (data != null) {
                                    parcel.writeInt(1);
                                    data.writeToParcel(parcel, 0);
                                 } else {
                                    parcel.writeInt(0);
                                 }

                                 // Transaction code 1 with flag 1 (`IBinder.FLAG_ONEWAY`), so no
                                 // reply parcel is passed and the call does not wait for the
                                 // listener.
                                 if (!listener.binder.transact(1, parcel, null, 1)) {
                                    int interfaceCode = BinderStub.interfaceCode;
                                 }
                              } finally {
                                 // Recycling in `finally` returns the parcel to the pool even when
                                 // `transact` throws.
                                 parcel.recycle();
                              }
                           } catch (RemoteException e) {
                              // Failures are logged per listener, so one dead listener does not
                              // stop the rest of the scan.
                              ByteUtils.logError("ICCOA2_EvreZaManager", "notifyKeyChangeEventListener failed:", e);
                           }
                        }
                     }
                  }
               }
            }

            return;
         }
         case 11: {
            // Kind 11 decodes the hex APDU into bytes and transmits it; any response is not used
            // here.
            ApduChannel processor = (ApduChannel)this.target;
            String apdu = (String)this.payload;
            processor.transmit(ByteUtils.hexToBytes(apdu));
            return;
         }
         case 12: {
            // Kind 12 delivers a result stored in `target` to the callback in `payload`, under the
            // `Bundle` key `data`.
            IccoaCallback callback = (IccoaCallback)this.payload;
            Handler mainHandler = IccoaEvreZaService.mainHandler;
            try {
               Bundle bundle = new Bundle();
               Object data = this.target;
               // The `Bundle` method is chosen by the runtime class. Null is stored as a null
               // string, so the key is always present for the supported cases.
               if (data == null) {
                  bundle.putString("data", null);
               } else if (data instanceof String) {
                  bundle.putString("data", (String)data);
               } else if (data instanceof EvreZaData) {
                  bundle.putParcelable("data", (EvreZaData)data);
               } else if (data instanceof ArrayList) {
                  bundle.putParcelableArrayList("data", (ArrayList)data);
               } else if (data instanceof byte[]) {
                  bundle.putByteArray("data", (byte[])data);
               } else {
                  // Any other class, such as a Long, throws here. It is caught below together with
                  // `RemoteException`, so the callback receives nothing and only a warning is
                  // logged.
                  if (!(data instanceof Integer)) {
                     StringBuilder typeMessage = new StringBuilder("Unsupported type ");
                     typeMessage.append(String.valueOf(data.getClass()));
                     throw new IllegalArgumentException(typeMessage.toString());
                  }

                  bundle.putInt("data", (Integer)data);
               }

               callback.onResult(bundle);
            } catch (RemoteException | IllegalArgumentException e) {
               StringBuilder errorLog = new StringBuilder("notifySuccess exception occur ");
               errorLog.append(e);
               ByteUtils.logWarn("ICCOA2_DKService", errorLog.toString());
            }

            return;
         }
         case 13: {
            // Kind 13 streams up to 10 files from the app's external `iccoa2logs` folder to the
            // listener. When the folder is missing or empty, it sends one all-empty call instead.
            IccoaDigitalKeyServiceBinder holder = (IccoaDigitalKeyServiceBinder)this.target;
            IFileListener listener = (IFileListener)this.payload;
            File logDir = holder.context.getExternalFilesDir("iccoa2logs");
            // `getExternalFilesDir` returns null when external storage is unavailable; that case
            // takes the folder-missing path below.
            if (logDir != null && logDir.exists() && logDir.isDirectory()) {
               File[] files = logDir.listFiles();
               if (files != null && files.length != 0) {
                  // Files are sorted with `FileRecencyComparator` before the cut, so which 10 are
                  // reported depends on that comparator's order.
                  Arrays.sort(files, new FileRecencyComparator());
                  int length = files.length;
                  int fileCount = length;
                  // The cap applies to directory entries, not just files. With 12 entries,
                  // `fileCount` becomes 10 and every call reports a total of 10.
                  if (length > 10) {
                     StringBuilder countLog = new StringBuilder("[getFile] but files too much : ");
                     countLog.append(length);
                     countLog.append(", only report 10 files");
                     ByteUtils.logWarn("ICCOA2_DKService", countLog.toString());
                     fileCount = 10;
                  }

                  int index = 0;

                  // `index` counts every entry, including directories that are skipped. For
                  // entries [directory, a, b], file a is reported with index 1 and no call carries
                  // index 0.
                  for (File file : files) {
                     if (file.isFile()) {
                        try {
                           StringBuilder fileLog = new StringBuilder("getFile onFileDescriptorGot fileName=");
                           fileLog.append(file.getName());
                           fileLog.append(", index=");
                           fileLog.append(index);
                           fileLog.append(", fileCnt=");
                           fileLog.append(fileCount);
                           ByteUtils.logVerbose("ICCOA2_DKService", fileLog.toString());
                           // One read descriptor is opened per file and closed right after the
                           // listener call. An I/O or remote failure is logged for that index, and
                           // the loop moves on.
                           ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, 268435456);
                           String name = file.getName();
                           ((FileListenerProxy)listener).notifyFile(descriptor, name, index, fileCount);
                           descriptor.close();
                        } catch (RemoteException | IOException e) {
                           StringBuilder failLog = new StringBuilder("getFile fail for index=");
                           failLog.append(index);
                           ByteUtils.logError("ICCOA2_DKService", failLog.toString(), e);
                        }
                     }

                     // Stops after `fileCount` entries. Without the cap this is the last entry, so
                     // the return below is reached only when the loop ends by itself.
                     if (++index == fileCount) {
                        return;
                     }
                  }

                  return;
               }

               ByteUtils.logWarn("ICCOA2_DKService", "[getFile] but files not exist");
            } else {
               ByteUtils.logWarn("ICCOA2_DKService", "[getFile] but folder not exist");
            }

            // Reached only from the two warning paths. Null descriptor, null name and zero counts
            // tell the listener there is nothing to send.
            try {
               ((FileListenerProxy)listener).notifyFile(null, null, 0, 0);
            } catch (RemoteException e) {
               ByteUtils.logError("ICCOA2_DKService", "getFile fail", e);
            }

            return;
         }
         case 14: {
            // Kind 14 turns a JSON reply from `target` into a callback on `payload`. Any failure
            // falls back to code -1 and its standard message.
            String jsonResult = (String)this.target;
            TsmCallbackWrapper callback = (TsmCallbackWrapper)this.payload;
            String resultMsg = BleConstants.errorMessage(-1);
            int resultCode = -1;
            String data = null;

            try {
               // This early return still runs the `finally` block, so an empty reply reaches the
               // callback with code -1, its message and null data.
               if (ByteUtils.isEmpty(jsonResult)) {
                  ByteUtils.logWarn("ICCOA2_TSMServiceProxy", "notifyResult jsonResult is empty");
                  return;
               }

               JSONObject result = new JSONObject(jsonResult);
               // Only the `JSONObject` constructor can throw here, since the `opt` getters return
               // defaults. A parse error therefore leaves all three values at their defaults. A
               // reply without `data` gives an empty string rather than null.
               resultCode = result.optInt("resultCode", -1);
               resultMsg = result.optString("resultMsg", resultMsg);
               data = result.optString("data");
            } catch (JSONException e) {
               ByteUtils.logError("ICCOA2_TSMServiceProxy", "notifyResult ", e);
            } finally {
               ((TsmCallback)callback).onTsmResult(resultMsg, resultCode, data);
            }

            return;
         }
         case 15: {
            // Kind 15 forwards the result to the nearby SDK held in the callback's target. Its
            // flag arguments are (false, false, 1), against (true, false, 2) for kind 16.
            PeScanCallback callback = (PeScanCallback)this.target;
            ScanResult result = (ScanResult)this.payload;
            ((BleMiNearbyApi)callback.target).sdk.postScanResult(result, false, false, 1);
            return;
         }
         case 16: {
            NearbyScanCallback callback = (NearbyScanCallback)this.target;
            ScanResult result = (ScanResult)this.payload;
            callback.api.sdk.postScanResult(result, true, false, 2);
            return;
         }
         default: {
            // The default kind matches one BLE scan result against the stored info for
            // `provider.keyId`. On a match, it queues a connection through the local service.
            PeScanCallback callback = (PeScanCallback)this.target;
            ScanResult result = (ScanResult)this.payload;
            BleScanProvider provider = (BleScanProvider)callback.target;
            ScanRecord scanRecord = result.getScanRecord();
            // Results without advertising data are dropped, since the pairing code below is
            // derived from the raw record bytes.
            if (scanRecord == null) {
               ByteUtils.logDebug("ICCOA2_BleScanProvider", "processScanResult ScanRecord is null");
               return;
            }

            String address = result.getDevice().getAddress();
            StringBuilder scanLog = new StringBuilder("processScanResult address=");
            scanLog.append(address);
            scanLog.append(", rssi=");
            scanLog.append(result.getRssi());
            ByteUtils.logInfo("ICCOA2_BleScanProvider", scanLog.toString());
            DigitalKeyStore store = DigitalKeyStore.getInstance();
            String keyId = provider.keyId;
            BleDeviceInfo info = store.getDeviceInfo(keyId);
            if (info == null) {
               StringBuilder missingLog = new StringBuilder("processScanResult BleDeviceInfo is null for keyId=");
               missingLog.append(keyId);
               ByteUtils.logWarn("ICCOA2_BleScanProvider", missingLog.toString());
               return;
            }

            // State 2 entries are skipped outright. State 1 entries are decrypted first; after a
            // successful decryption the stored state becomes 0, so later results skip this step.
            int state = info.decryptState;
            if (state == 2) {
               StringBuilder failLog = new StringBuilder("processScanResult ignore fail BleDeviceInfo for keyId=");
               failLog.append(keyId);
               ByteUtils.logWarn("ICCOA2_BleScanProvider", failLog.toString());
               return;
            }

            if (state == 1) {
               StringBuilder encryptedLog = new StringBuilder("processScanResult info still encrypted of keyId=");
               encryptedLog.append(keyId);
               ByteUtils.logDebug("ICCOA2_BleScanProvider", encryptedLog.toString());
               Pair decrypted = provider.channel.decryptInfo(keyId, info.bleKey, info.irk, info.publicAddress);
               // On code 20001 the stored state is left unchanged, so a later scan result tries
               // the decryption again.
               if (((Integer)decrypted.first).intValue() == 20001) {
                  StringBuilder busyLog = new StringBuilder("processScanResult ignore busy encrypted BleDeviceInfo of keyId=");
                  busyLog.append(keyId);
                  ByteUtils.logDebug("ICCOA2_BleScanProvider", busyLog.toString());
                  return;
               }

               // Any other failure, or a missing result, stores a copy marked with state 2. Every
               // later result for this key then stops at the check above until the entry is
               // replaced.
               if (((Integer)decrypted.first).intValue() != 0 || decrypted.second == null) {
                  String name = info.keyId;
                  String encryptedKey = info.bleKey;
                  String identifier = info.irk;
                  String macAddress = info.publicAddress;
                  String sessionKey = info.bondedAddress;
                  boolean paired = info.autoConnect;
                  int bondType = info.keyType;
                  String keyVersion = info.deviceName;
                  boolean enabled = info.suspended;
                  int scanMode = info.keyRole;
                  boolean valid = info.keyExpired;
                  long updateTime = info.updateTime;
                  // The local names do not match the fields they hold, and the constructor order
                  // differs from the read order. The copy takes each field unchanged from `info`,
                  // except the state argument, which is 2.
                  BleDeviceInfo failedInfo = new BleDeviceInfo(name, encryptedKey, identifier, macAddress, sessionKey, paired, keyVersion, enabled, 2, scanMode, valid, bondType, updateTime);
                  DigitalKeyStore.getInstance().putDeviceInfo(keyId, failedInfo);
                  StringBuilder failLog = new StringBuilder("processScanResult ignore fail encrypted BleDeviceInfo of keyId=");
                  failLog.append(keyId);
                  ByteUtils.logDebug("ICCOA2_BleScanProvider", failLog.toString());
                  // Only special key ids report the decrypt failure as an event. Other ids are
                  // only logged.
                  if (BleConstants.isSpecialKeyId(keyId)) {
                     EventReporter.getInstance()
                             .report(20003, provider.keyId, "DECRYPT_BLE", "decrypt ble fail when scan", null);
                  }
                  return;
               }

               // The rebuilt info keeps every field of the old one except the decrypted key,
               // identifier and address, state 0 and a fresh timestamp. It is stored and persisted
               // before matching continues.
               BleDeviceInfoBuilder builder = new BleDeviceInfoBuilder(info);
               builder.setEncryptedKey(((BleDeviceInfo)decrypted.second).bleKey);
               builder.setIdentifier(((BleDeviceInfo)decrypted.second).irk);
               builder.setMacAddress(((BleDeviceInfo)decrypted.second).publicAddress);
               builder.decryptState = 0;
               builder.updateTime = System.currentTimeMillis();
               info = builder.build();
               DigitalKeyStore.getInstance().putDeviceInfo(keyId, info);
               DigitalKeyStore.getInstance().persist();
               StringBuilder decryptedLog = new StringBuilder("processScanResult decryptedBleDeviceInfo=");
               decryptedLog.append(info);
               ByteUtils.logVerbose("ICCOA2_BleScanProvider", decryptedLog.toString());
            }

            // `&&` binds tighter than `||`: a non-empty public address equal to the scanned one is
            // a match by itself. Otherwise the result matches only if `matchDeviceAddress` accepts
            // it using the stored irk.
            if (!TextUtils.isEmpty(info.publicAddress) && Objects.equals(address, info.publicAddress)
                    || ByteUtils.matchDeviceAddress("ICCOA2_BleScanProvider", info.irk, address, keyId)) {
               String pairingCode;
               // Ordinary keys need a pairing code derived from the key and the raw advertising
               // bytes, and are dropped if none results. Special key ids connect with a null
               // pairing code.
               if (!BleConstants.isSpecialKeyId(keyId)) {
                  byte[] recordBytes = scanRecord.getBytes();
                  pairingCode = ByteUtils.derivePairingCode("ICCOA2_BleScanProvider", info.bleKey, recordBytes);
                  if (pairingCode == null) {
                     ByteUtils.logDebug("ICCOA2_BleScanProvider", "pairingCode is null");
                     return;
                  }
               } else {
                  pairingCode = null;
               }

               String scanKeyId = provider.keyId;
               BluetoothDevice device = result.getDevice();
               int rssi = result.getRssi();
               ServiceController controller = provider.sdk;
               StringBuilder successLog = new StringBuilder("onScanSuccess keyId=");
               successLog.append(scanKeyId);
               successLog.append(", device=");
               successLog.append(device.getAddress());
               successLog.append(", rssi=");
               successLog.append(rssi);
               ByteUtils.logInfo("ICCOA2_BleLocalService", successLog.toString());
               BleLocalService service = controller.host;
               // Scanning stops and the connect task is posted only when the service's own store
               // also knows this key. The connection itself then runs later on the service's
               // handler thread.
               if (service.evreZaStore.getDeviceInfo(scanKeyId) == null) {
                  StringBuilder unknownLog = new StringBuilder("onScanSuccess got unknown BleDeviceInfo for keyId=");
                  unknownLog.append(scanKeyId);
                  ByteUtils.logWarn("ICCOA2_BleLocalService", unknownLog.toString());
               } else {
                  service.stopOpScanning();
                  service.handler.post(new ConnectTask(controller, scanKeyId, device, pairingCode, rssi));
               }

               // Set after any address match, including the case where the service store lacked
               // the key and no connection was posted.
               provider.pending = true;
            }

            return;
         }
      }
   }
}
