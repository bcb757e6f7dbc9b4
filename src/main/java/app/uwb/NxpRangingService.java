package app.uwb;

import android.content.Context;
import android.os.Binder;
import android.util.Log;

import com.ralvelor.uwb.UwbConfigParameterReturnStatus;
import com.ralvelor.uwb.UwbParameterTLV;
import com.ralvelor.uwb.extension.NxpUwbDeviceTimeStamp;

import util.ByteUtils;

import app.ble.ConnectionManager;
import app.ble.UwbConfig;
import app.ble.VehicleConnection;

import app.task.ParameterTlvList;
import app.task.UwbAdapter;

import app.uwb2.NxpUwbAdapterManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class NxpRangingService extends RangingManager {

    private static final String TAG = "DKF-NxpRangingService:";

    public static NxpUwbAdapterManager extension;
    public static boolean enabled;
    public static UwbAdapter adapter;
    public static final Binder callbackToken = new Binder();

    public NxpRangingService(Context context) {
        super();

        try {
            adapter = UwbAdapter.getInstance(context);
            extension = NxpUwbAdapterManager.getInstance(adapter);
            Log.d(TAG, "enable UWB service");
            if (!enabled) {
                enabled = adapter.enable(callbackToken);
            }
            if (!enabled) {
                Log.d(TAG, "enable UWB service is failed");
            } else {
                // 发送原始UCI命令,每条之间间隔20毫秒
                Thread.sleep(20);
                byte[] RawUci = ByteUtils.hexToBytes("200400A206E40008603C00000000603CE4018035E50024A105002400000024000000240000002400000024000000240000002400000024000000240000002400000024000000240000002400000024000000240000002400000024000000240000002400000024A3B000244D090024000000240000002400000024000000240000002400000024E4020100E4260101E428041E221E03E40301B4");
                extension.sendRawUci(RawUci);
                Thread.sleep(20);
                RawUci = ByteUtils.hexToBytes("2E110006090100000000");
                extension.sendRawUci(RawUci);
                Thread.sleep(20);
                RawUci = new byte[] {0x2E, 0x0C, 0x00, 0x00};
                extension.sendRawUci(RawUci);
            }

        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "UWB not supported in the device!");
            adapter = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static boolean configureSession(UwbConfig config) {

        //发送SESSION_INIT
        int sessionId = ByteUtils.bytesToInt(config.sessionKey);
        byte rtCode = adapter.sessionInit(sessionId, (byte) 0xa0, "com.xiaomi.evreza");
        if (rtCode == 0) {
            Log.d(TAG, "setDebugConfigurations success ");
        } else {
            Log.d(TAG, "session Init failure " + rtCode);
            if (rtCode == 1) { //session Init 失败,可能需要重启uwb
                Log.d(TAG, "restart uwb");
                adapter.disable(callbackToken);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                adapter.enable(callbackToken);
                return configureSession(config);
            }
            return false;
        }
        //setDebugConfigurations()
        ParameterTlvList paramTlvList1 = new ParameterTlvList(3);
        byte[] value = {0};
        paramTlvList1.addTlv(new UwbParameterTLV(1, "PSDU_LOG_NTF", value));
        UwbConfigParameterReturnStatus output = extension.setDebugConfigurations(
                sessionId, paramTlvList1.tlvs);

        if (output.status == 0) { //status=0时说明发送成功
            Log.d(TAG, "setDebugConfigurations success ");
        } else {
            Log.d(TAG, "setDebugConfigurations failure ");
        }

        //发送原始UCI命令
        byte[] rawUci =
                new byte[] {0x21,0x03,0x00,0x09,(byte)sessionId,(byte)(sessionId >>> 8),(byte)(sessionId >>> 16),(byte)(sessionId >>> 24)
                        ,0x01,(byte) 0xe3,0x09 ,0x01 ,0x00 };
        byte[] rt = extension.sendRawUci(rawUci);
        Log.d(TAG, "send raw cmd resp : " + ByteUtils.bytesToHex(rt));

        //setAppConfigurations()
        ParameterTlvList paramTlvList2 = new ParameterTlvList(0);
        value = new byte[] {(byte) 0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "DEVICE_ROLE", value));
        value = new byte[] {0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "MULTI_NODE_MODE", value));
        value = new byte[] {config.getControllerNum()};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "NO_OF_CONTROLEE", value));
        //controller mac
        value = new byte[] {0};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "MAC_ADDRESS_MODE", value));
        value = new byte[] {
                0x00, 0x00 };
        paramTlvList2.addTlv(new UwbParameterTLV(2, "DEVICE_MAC_ADDRESS", value));
        //controlee mac
        value = new byte[] {0, 2 };
        paramTlvList2.addTlv(new UwbParameterTLV(2, "DST_MAC_ADDRESS", value));

        value = new byte[] {0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "DEVICE_TYPE", value));
        value = new byte[] {0x02};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "RANGING_ROUND_CONTROL", value));
        value = new byte[] {0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "RNG_DATA_NTF", value));
        value = new byte[] {0x02};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "RANGING_ROUND_USAGE", value));
        value = new byte[] {0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "STS_CONFIG", value));
        value = new byte[] {0x03};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "RFRAME_CONFIG", value));
        // RANGING_INTERVAL
        value = ByteUtils.intToBytes(288);
        paramTlvList2.addTlv(new UwbParameterTLV(4, "RANGING_INTERVAL", value));
        value = new byte[] {(byte) config.getTypeCode()};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "CHANNEL_NUMBER", value));
        value = new byte[] {(byte) 0x00};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "MAC_FCS_TYPE", value));
        value = new byte[] {0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "AOA_RSULT_REQ", value));
        // SLOT_DURATION
        value = ByteUtils.shortToBytes((short)(config.chapsPerSlot * 400));
        paramTlvList2.addTlv(new UwbParameterTLV(2, "SLOT_DURATION", value));
        value = new byte[] {(byte) config.getPreambleIndex()};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "PREAMBLE_CODE_INDEX", value));
        // STS_INDEX
        value = ByteUtils.intToBytes(1000);
        paramTlvList2.addTlv(new UwbParameterTLV(4, "STS_INDEX", value));
        value = new byte[] {0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "PREAMBLE_DURATION", value));
        // SFD_ID
        value =
                new byte[] {(ByteUtils.bytesToInt(config.shortBytes) == 1) ? (byte) 0x02 : (byte) 0x00};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "SFD_ID", value));
        value = new byte[] {(byte) 0x00};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "PSDU_DATA_RATE", value));
        value = new byte[] {(byte) 0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "RANGING_TIME_STRUCT", value));
        // RESPONDER_SLOT_INDEX
        value = new byte[] {(byte) 0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "RESPONDER_SLOT_INDEX", value));
        value = new byte[] {(byte) 0x00};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "PRF_MODE", value));
        value = new byte[] {0x00};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "BPRF_PHR_DATA_RATE", value));
        value = new byte[] {(byte) 0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "SCHEDULED_MODE", value));
        value = new byte[] {(byte) 0x03};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "KEY_ROTATION", value));

        value = new byte[] {(byte) 0x05};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "KEY_ROTATION_RATE", value));
        // SESSION_PRIORITY
        value = new byte[] {(byte) 50};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "SESSION_PRIORITY", value));
        value = new byte[] {(byte) 0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "NUMBER_OF_STS_SEGMENTS", value));
        // HOPPING_MODE
        value = new byte[] {(byte) config.getHoppingMode()};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "HOPPING_MODE", value));
        // UWB_INITIATION_TIME
        value = ByteUtils.intToBytes(0);
        paramTlvList2.addTlv(new UwbParameterTLV(4, "UWB_INITIATION_TIME", value));
        // MAX_RR_RETRY
        value = ByteUtils.shortToBytes((short) 100);
        paramTlvList2.addTlv(new UwbParameterTLV(2, "MAX_RR_RETRY", value));
        // SLOTS_PER_RR
        value = new byte[] {(byte) config.slotsPerRound};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "SLOTS_PER_RR", value));
        // SUB_SESSION_ID
        value = ByteUtils.intToBytes(1111);
        paramTlvList2.addTlv(new UwbParameterTLV(4, "SUB_SESSION_ID", value));
        value = new byte[] {(byte) 0x01};
        paramTlvList2.addTlv(new UwbParameterTLV(1, "STS_LENGTH", value));
        UwbConfigParameterReturnStatus output2 =
            adapter.setAppConfigurations(sessionId, paramTlvList2.tlvs);
        if ((byte) output2.status == 0) {
            Log.d(TAG, "set AppConfigurations success ");
        } else {
            Log.d(TAG, "set AppConfigurations failure ");
            return false;
        }
        //nxp的cccConfig
        ParameterTlvList paramTlvList3 = new ParameterTlvList(1);
        // UWB_CONFIG_ID
        value = ByteUtils.shortToBytes(config.getShortValue());
        paramTlvList3.addTlv(new UwbParameterTLV(2, "UWB_CONFIG_ID", value));
        // PULSESHAPE_COMBO
        value = new byte[] {(byte) 0x00};
        paramTlvList3.addTlv(new UwbParameterTLV(1, "PULSESHAPE_COMBO", value));

        value = ByteUtils.shortToBytes((short) (256));
        paramTlvList3.addTlv(new UwbParameterTLV(2, "RANGING_PROTOCOL_VERSION", value));
        // CCC_CONFIG_QUIRKS
        value = new byte[] {(byte) 0x01};
        paramTlvList3.addTlv(new UwbParameterTLV(1, "CCC_CONFIG_QUIRKS", value));

        UwbConfigParameterReturnStatus output3 = extension.setCccConfigurations(
                sessionId, paramTlvList3.tlvs);
        if ((byte) output3.status == 0) {
            Log.d(TAG, "setcccConfigurations success ");
        } else {
            Log.d(TAG, "setcccConfigurations failure ");
        }
        //nxp的extConfig
        ParameterTlvList paramTlvList4 = new ParameterTlvList(2);
        // SESSION_SYNC_ATTEMPTS
        value = new byte[] {(byte) 0x03};
        paramTlvList4.addTlv(new UwbParameterTLV(1, "SESSION_SYNC_ATTEMPTS", value));
        // SESSION_SCHED_ATTEMPTS
        value = new byte[] {(byte) 0x03};
        paramTlvList4.addTlv(new UwbParameterTLV(1, "SESSION_SCHED_ATTEMPTS", value));
        // SCHED_STATUS_NTF
        value = new byte[] {(byte) 0x00};
        paramTlvList4.addTlv(new UwbParameterTLV(1, "SCHED_STATUS_NTF", value));
        // MAC_PAYLOAD_ENCRYPTION
        value = new byte[] {(byte) 0x01};
        paramTlvList4.addTlv(new UwbParameterTLV(1, "MAC_PAYLOAD_ENCRYPTION", value));
        // ANTENNA_CONFIG_SELECTION
        value = new byte[] {(byte) 0x01};
        paramTlvList4.addTlv(new UwbParameterTLV(1, "ANTENNA_CONFIG_SELECTION", value));

        UwbConfigParameterReturnStatus output4 = extension.setExtConfigurations(
                sessionId, paramTlvList4.tlvs);
        if ((byte) output4.status == 0) {
            Log.d(TAG, "setExtConfigurations success ");
        } else {
            Log.d(TAG, "setExtConfigurations failure ");
        }
        return true;
    }

    @Override
    public boolean resumeSessionWithOption(byte[] data, int type, int controleeNum) {
        return false;
    }

    @Override
    public byte[] buildMessage(UwbConfig config) {
        long start = System.nanoTime();
        NxpUwbDeviceTimeStamp timestampObj = extension.getUwbDeviceTimeStamp();
        long timeGap = System.nanoTime() - start;
        long timeUncertainty = TimeUnit.NANOSECONDS.toMillis(timeGap);
        long timestamp =
                TimeUnit.SECONDS.toMillis((long) timestampObj.uciMajorVersion)
                        + TimeUnit.MICROSECONDS.toMillis((long) timestampObj.uciMinorVersion);
        Log.d(TAG, "UWBTime stamp :" + timestamp);
        Log.d(TAG, "UWBTime uncertain :" + timeUncertainty);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, 0);

        byte[] timerBytes = buffer.array();
        Log.d(TAG, "UWBTime0 :0; HEX: " + ByteUtils.bytesToHex(timerBytes));
        return timerBytes;
    }

    @Override
    public int getSessionStatus(byte[] data) {
        return 1000;
    }

    @Override
    public boolean resumeSession(int code, byte[] msg) {
        int sessionId = ByteUtils.bytesToInt(msg);
        adapter.asyncStartRangingSession(sessionId);
        return true;
    }

    @Override
    public void sendMessage(UwbConfig config, int vehicleId) {
        byte[] sessionIdBytes = config.sessionKey;
        if (!configureSession(config)) {
            return;
        }

        Log.d(TAG, "start uwb ranging!");

        int sessionId = ByteUtils.bytesToInt(sessionIdBytes);
        adapter.asyncStartRangingSession(sessionId);
        activeSessions.add(sessionId);
        VehicleConnection vehicle = ConnectionManager.findVehicleById(vehicleId);
        vehicle.uwbSessionId = sessionIdBytes;
        states.put(vehicle.getKeyId(), sessionIdBytes);

        Log.d(TAG, "start uwb ranging done!");

    }

    @Override
    public void stopSession(byte[] data) {
        if (data == null) {
            Log.e(TAG, "session id is null, cannot stop it ");
            return;
        }
        int sessionId = ByteUtils.bytesToInt(data);
        adapter.stopRanging(sessionId);
        activeSessions.remove(sessionId);
        states.values().removeIf(sessionKey -> Arrays.equals(sessionKey, data));
        byte rtCode2 = adapter.sessionDeInit(sessionId);
        if (rtCode2 == 0) {
            Log.d(TAG, "session DeInit success ");
        } else {
            Log.d(TAG, "session DeInit failure ");
        }
    }

    @Override
    public void suspendSession(byte[] data) {
        adapter.stopRanging(ByteUtils.bytesToInt(data));
    }
}
