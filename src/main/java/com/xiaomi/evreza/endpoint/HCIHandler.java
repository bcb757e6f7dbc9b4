/*
 * Service that receives HCI frames as intent extras and turns them into key actions.
 * onStartCommand takes the data bytes from the extras and passes them to handleHci. handleHci
 * checks a three-byte header, parses the payload as TLV blocks to collect a notification code, a
 * key id and additional data, then switches on the code. Most codes only log a name. Code 3
 * removes the key. Code 14 may start key deletion through EvreZaService or, during owner pairing,
 * register the key and set up an RKE list task. Binding is refused and the service is sticky.
 */
package com.xiaomi.evreza.endpoint;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import util.ByteUtils;

import app.uwb.LogHelper;

import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import evreza.rke.RkeListCallback;
import evreza.rke.RkeListFlow;
import evreza.rke.RkeListManager;

import tlv.TlvParser;

import flags.KeyFlagManager;

import auth.KeyRemover;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class HCIHandler extends Service {
    public static final int DEFAULT_VALUE = 0;

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Parses one frame and acts on its notification code. It returns without the final log for
     * code 3, for code 8 with a key id, for code 9 and for most code 14 paths.
     */
    public static void handleHci(Context context, byte[] hciData) {
        String str;
        // The frame needs at least 3 bytes and the two fixed header bytes, and byte 2, read
        // unsigned, must not exceed the bytes after the header. Example: 10 bytes with byte 2 = 7
        // pass, since 7 <= 10 - 3, while byte 2 = 8 is rejected. Extra trailing bytes are ignored.
        if (hciData == null || hciData.length < 3 || (hciData[2] & 255) > hciData.length - 3 || hciData[0] != Byte.MAX_VALUE || hciData[1] != 96) {
            Log.i("DKF-HCIHandler:", "Wrong HCI data\n");
            return;
        }
        // Byte 2 holds the length of the TLV payload that follows the header
        byte[] data = new byte[hciData[2] & 255];
        System.arraycopy(hciData, 3, data, 0, data.length);
        Log.i("DKF-HCIHandler:", "HCI data " + ByteUtils.toHex(data));
        TlvParser tlv_parser = new TlvParser(10);
        tlv_parser.parse(data);
        Iterator it = tlv_parser.blocks.iterator();
        byte key_id[] = null;
        byte addition_data[] = null;
        // 127 is not one of the handled codes, so a frame with no notification block ends in the
        // default branch and logs "wrong notification_code".
        byte notification_code = 127;
        while (it.hasNext()) {
            DataBlock block = (DataBlock) it.next();
            // Tags are compared as signed bytes, so header bytes of 0x80 and above show up here as
            // negative values.
            byte tag = block.header[0];
            int type = block.type;
            byte[] value = block.payload;
            if (tag == -127) {
                // A notification block whose type is not 1 ends the whole method silently and
                // drops anything already collected.
                if (type != 1) {
                    return;
                }
                // Only the first value byte is used, and a later notification block overwrites an
                // earlier one.
                notification_code = value[0];
            }
            if (tag == -96) {
                if (type != 0) {
                    // A nested block with a nonzero type is parsed again as TLV; its children can
                    // supply the key id and a vehicle id.
                    tlv_parser = LogHelper.parseTlv(10, value);
                    for (DataBlock child_block : tlv_parser.blocks) {
                        byte child_tag = child_block.header[0];
                        byte[] child_value = child_block.payload;
                        if (child_tag == 80) {
                            // The key id is always the first 20 bytes of the child value, and a
                            // later child with this tag replaces it.
                            key_id = new byte[20];
                            System.arraycopy(child_value, 0, key_id, 0, 20);
                            LogHelper.logHex(key_id, new StringBuilder("Keyid: "), "DKF-HCIHandler:");
                        }
                        if (child_block.header[0] == 77) {
                            // The vehicle id is copied and logged, and nothing later in the method
                            // uses it.
                            byte[] vehicle_id = new byte[8];
                            System.arraycopy(child_value, 0, vehicle_id, 0, 8);
                            LogHelper.logHex(vehicle_id, new StringBuilder("vehicle id: "), "DKF-HCIHandler:");
                        }
                    }
                }
            }
            if (block.header[0] == -114) {
                // The whole block value is kept as the additional data, and the last such block
                // wins.
                addition_data = value;
                LogHelper.logHex(addition_data, new StringBuilder("addition_data in HCI\uff1a"), "DKF-HCIHandler:");
            }
        }
        // Codes with no case, such as 11 or the 127 default, fall to the default branch.
        switch (notification_code) {
            case 0:
                str = "notify_start_of_transaction";
                break;
            case 1:
                str = "notify_end-point_not_found_fast";
                break;
            case 2:
                str = "notify_end-point_not_found_standard";
                break;
            case 3:
                Log.i("DKF-HCIHandler:", "notify_user_authentica-tion_not_performed");
                Log.i("DKF-HCIHandler:", "test ua setting");
                // The key named by key_id is removed; key_id is still null here if no key id child
                // block appeared.
                new KeyRemover(context).remove(key_id);
                return;
            case 4:
                str = "notify_standard with nvm.end-point.identifier";
                break;
            case 5:
                str = "notify_fast_kpersistent_established with nvm.endpoint.identifier";
                break;
            case 6:
                str = "notify_fast_kpersistent_not_established with nvm.endpoint.identifier";
                break;
            case 7:
                str = "notify_vehicle_authentication_failed";
                break;
            case 8:
                Log.i("DKF-HCIHandler:", "notify_vehicle_authentica-tion_success");
                // With a key id present, code 8 needs nothing more; without one it falls through
                // to log a fatal message.
                if (key_id != null) {
                    return;
                }
                str = "Fatal, null key_id";
                break;
            case 9:
                Log.e("DKF-HCIHandler:", "notify_endpoint_not_found_presence!");
                return;
            case 10:
                str = "notify_presence with nvm.endpoint.identifier";
                break;
            case 12:
                str = "notify_mailbox_written";
                break;
            case 13:
                str = "notify_deselect with reason";
                break;
            case 14:
                // The data must be exactly 2 or 4 bytes, and only the first two are used, P1
                // signed and P2 unsigned. Example: bytes 01 81 give P1 = 1 and P2 = 129.
                if (addition_data == null || !(addition_data.length == 2 || addition_data.length == 4)) {
                    str = "Error! notify_end_of_transaction with Wrong data";
                    break;
                } else {
                    byte p1 = addition_data[0];
                    int p2 = addition_data[1] & 255;
                    Log.i("DKF-HCIHandler:", "notify_end_of_transaction P1= " + ((int) addition_data[0]) + " P2 = " + (addition_data[1] & 255));
                    if (p1 == 0) {
                        // P1 = 0 asks EvreZaService to delete the key, by starting it with the
                        // remove action and the key id as an extra.
                        Intent intent = new Intent(context, EvreZaService.class);
                        Log.i("DKF-EvreZaService", "delete key");
                        intent.setAction("DKF_REMOVE_KEY_ACTION");
                        intent.putExtra("EXTRA_CCC_KEY_ID", key_id);
                        context.startService(intent);
                        return;
                    }
                    if (p1 == 1) {
                        // P1 = 1 with P2 = 129 acts only while the owner pairing flow is not at
                        // stage 1.
                        if (p2 == 129) {
                            OwnerPairingFlow ownerPairingFlow = OwnerPairingFlow.getInstance(context);
                            if (ownerPairingFlow.stage != 1) {
                                if (key_id == null) {
                                    // A missing key id falls back to the key identifier held by
                                    // the pairing flow singleton.
                                    Log.i("DKF-HCIHandler:", "no keyId present in HCI!!");
                                    key_id = OwnerPairingFlow.getInstance(context).keyIdentifier;
                                }
                                // The key is registered with KTS before any RKE handling; the 0
                                // and the three nulls are passed as they stand.
                                EvreZaService.startRegisterKts(context, key_id, 0, null, null, null);
                                Log.i("DKF-HCIHandler:", "Paring is ongoing, triger kts");
                                OwnerPairingFlow ownerPairingFlow2 = OwnerPairingFlow.getInstance(context);
                                // A pending stage of 1 leads to the RKE list setup below; any
                                // other pending stage clears the key flag instead.
                                if (ownerPairingFlow2.pendingStage == 1) {
                                    Log.e("DKF-HCIHandler:", "UWB paired key, trigger fetch rke list");
                                    RkeListManager rkeListManager = RkeListManager.getInstance(context);
                                    String keyIdHex = ByteUtils.toHex(key_id);
                                    Context managerContext = rkeListManager.context;
                                    Log.e("DKF-RkeListManager:", "triggerUWBRkeListFetchIfNeed: " + keyIdHex);
                                    String brandId;
                                    try {
                                        // The record is looked up by the hex key id. If it fails
                                        // to load, brandId stays null and is passed to the vehicle
                                        // support check in that state.
                                        EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(managerContext, keyIdHex);
                                        Log.i("DKF-RkeListManager:", "load record done: " + record.toString());
                                        brandId = record.getBrandId();
                                    } catch (IOException | ClassNotFoundException e) {
                                        e.printStackTrace();
                                        brandId = null;
                                    }
                                    boolean isSupportedVehicleRke = VehicleSupportUtils.isSupportedVehicleRKE(managerContext, brandId);
                                    Log.e("DKF-RkeListManager:", "brandId = " + brandId + " IsSupportedVehicleRKE = " + isSupportedVehicleRke);
                                    if (isSupportedVehicleRke) {
                                        // The callback map is keyed by the lowercased hex id plus
                                        // a fixed app string, while the tasks map below is keyed
                                        // by the hex id as it was returned.
                                        EvreZaService.mRkeMenuListCallback.put(new Pair<>(keyIdHex.toLowerCase(), "com.xiaomi.evreza"), new RkeListCallback());
                                        ConcurrentHashMap tasks = RkeListManager.tasks;
                                        RkeListFlow existingFlow = (RkeListFlow) tasks.get(keyIdHex);
                                        // An unfinished task for the same key is only logged; the
                                        // new flow then replaces it in the map.
                                        if (existingFlow != null) {
                                            Log.i("DKF-RkeListManager:", "unexpected, unfinished task exsit:".concat(LogHelper.stateName(existingFlow.state)));
                                        }
                                        RkeListFlow flow = new RkeListFlow(managerContext);
                                        flow.taskId = keyIdHex;
                                        // The new flow is stored in state 4, and nothing in this
                                        // method starts it.
                                        flow.state = 4;
                                        tasks.put(keyIdHex, flow);
                                    }
                                } else {
                                    KeyFlagManager.getInstance(context).setFlag(false);
                                }
                            } else {
                                Log.i("DKF-HCIHandler:", "Paring not ongoing, do nothing");
                            }
                        }
                        // Control also reaches this check after the P2 = 129 branch. Only P2 = 144
                        // leads to the final log; every other P2 under P1 = 1 returns without it.
                        if (p2 == 144) {
                            str = "Key is tacked!";
                            break;
                        } else {
                            return;
                        }
                    } else {
                        // P1 values other than 0 and 1 end the method with no further log.
                        return;
                    }
                }
            case 15:
                // Code 15 requires exactly 4 bytes of data, but its message shows only P1 and P2.
                if (addition_data != null && addition_data.length == 4) {
                    str = "notify_application_specific P1= " + ((int) addition_data[0]) + " P2 = " + (addition_data[1] & 255);
                    break;
                } else {
                    str = "Error! notify_application_specific with Wrong data";
                    break;
                }
            case 16:
                str = "notify_message_in_exchange";
                break;
            case 17:
                str = "notify_URSK_created";
                break;
            default:
                str = "wrong notification_code";
                break;
        }
        Log.i("DKF-HCIHandler:", str);
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        Log.e("DKF-HCIHandler:", "HCI on create");
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DKF-HCIHandler:", "HCI on onstartcommnd");
        Log.e("DKF-HCIHandler:", "get context is " + getApplicationContext());
        Bundle extra = intent == null ? null : intent.getExtras();
        // A null intent or one without extras is skipped. START_STICKY is still returned, so if
        // the system restarts the service it may pass a null intent, which this check handles.
        if (extra == null) {
            return START_STICKY;
        }
        // The AID extra is only logged; the action taken depends only on the DATA bytes.
        byte[] aid = extra.getByteArray("com.miui.nfc.extras.AID");
        byte[] hci_data = extra.getByteArray("com.miui.nfc.extras.DATA");
        Log.i("DKF-HCIHandler:", "HCI aid " + ByteUtils.toHex(aid));
        Log.i("DKF-HCIHandler:", "HCI data " + ByteUtils.toHex(hci_data));
        // handleHci checks the data itself, including a null array when the DATA extra is missing.
        handleHci(getApplicationContext(), hci_data);
        return START_STICKY;
    }
}
