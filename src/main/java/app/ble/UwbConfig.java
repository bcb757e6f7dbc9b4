/*
 * Holds UWB session parameters received from a vehicle and turns the packed flag byte, capability
 * bits and raw byte fields into the values used to set up ranging. Role, hopping mode and antenna
 * index all come from the same flags byte, read either as single bits or as exact whole values.
 * configId is static, so each getConfigId call overwrites it for every instance.
 */
package app.ble;

import android.util.Log;

import util.ByteUtils;
import app.uwb.LogHelper;

public final class UwbConfig {
    public static byte[] configId = {0, 1};
    public static final byte[] ZERO = {0};
    public static final byte[] DEFAULT_VALUE = {0, 0, 15, 0};

    public byte[] capabilities;
    public byte[] sessionKey;
    public byte controllerNum;
    public byte[] supportedConfigIds;
    public byte flags;
    public byte[] shortBytes;
    public byte antennaIndex;
    public byte deviceRole;

    // the UWB channel told to the vehicle (2: channel 9, 1: channel 5); channel 5 / channel 9 offered by the vehicle
    public byte rangingMode = 2;
    public boolean flagA = false;
    public boolean flagB = false;
    public byte chapsPerSlot;
    public byte slotsPerRound;

    public final byte getTypeCode() {
        // Any rangingMode other than 2, not only 1, gives 5.
        return (byte)(rangingMode == 2 ? 9 : 5);
    }

    //all zeros when hopping is disabled
    public final byte[] getHeaderBytes() {
        // getHoppingMode runs, and logs, on every call.
        return getHoppingMode() == 0 ?
                new byte[]{0, 0, 0, 0} : new byte[]{-68, 114, 87, 76};
    }

    //get Device role
    public final int getDeviceRole() {
        // The highest set bit among 0x80, 0x40 and 0x20 decides, so flags 0x60 gives role 1; with
        // none of them set the role is 0.
        if ((flags & 0x80) != 0 ){
            return 0;
        }
        if ((flags & 0x40) != 0 ){
            return 1;
        }
        if ((flags & 0x20) != 0 ){
            return 2;
        }
        return 0;
    }

    //get Hopping mode
    public final byte getHoppingMode() {
        byte mode = 0;
        // The whole byte must match exactly: 48 (0x30) gives 2, but 0x31 gives 0, as do -128 and
        // any unlisted value. Each listed value combines a role bit with an antenna bit.
        switch (flags) {
            case -128:
                break;
            case 48:
                mode = 2;
                break;
            case 80:
                mode = 3;
                break;
            case 40:
                mode = 4;
                break;
            case 72:
                mode = 5;
                break;
        }
        LogHelper.logValue("Hopping Mode: ", mode, "DKF-UWBConfig:");
        return mode;
    }

    public final int getAntennaIndex() {
        // 0x10 takes priority over 0x08; with neither set the index is 0.
        if ((flags & 0x10) != 0) {
            return 0;
        }
        if ((flags & 8) != 0) {
            return 1;
        }
        return 0;
    }

    public final byte getControllerNum() {
        byte num = controllerNum;
        // A zero count is replaced by 1.
        if (num == 0) {
            Log.d("DKF-UWBConfig:", "Wrong controlle num: ");
            num = 1;
        }
        return num;
    }

    //get SupportedConfigId
    public final byte[] getConfigId() {
        if (supportedConfigIds == null || supportedConfigIds.length == 0) {
            StringBuilder s = new StringBuilder();
            s.append("invalid vehicle supported configId: ");
            byte[] ids = this.supportedConfigIds;
            LogHelper.logHex(ids, s, "DKF-UWBConfig:");
            return null;
        }
        byte[] subByte;
        configId = new byte[]{0, 1};
        byte[] ids = this.supportedConfigIds;
        int length = ids.length;
        // Pairs are read at even offsets only and an odd trailing byte is skipped; {0,0,0,1}
        // matches at offset 2 and returns {0,1}, and no match returns {0,0}. The static array
        // itself is returned, so a caller that changes it changes configId.
        for (int i = 0; i + 1 < length; i += 2) {
            subByte = new byte[i + 2 - i];
            System.arraycopy(ids, i, subByte, 0, i + 2 - i);
            if (ByteUtils.isEqual(subByte, configId)) {
                return configId;
            }
        }
        configId = new byte[]{0, 0};
        return configId;
    }

    public final byte[] getSessionKey(){
        return sessionKey;
    }

    //get Preamble data by bitFlag
    public final byte getPreambleIndex(){
        int preambleIndex = 10;
        byte[] preambleCapability = this.capabilities;
        int preambleCode = ByteUtils.toInt(preambleCapability);
        // Bits are tested in the order 0x200, 0x100, 0x400, 0x800, so 0x300 gives 10 and 0x500
        // gives 9; with none of them set the index stays 10.
        if ((preambleCode & 0x200) != 0) {
            preambleIndex = 10;
        } else if ((preambleCode & 0x100) != 0){
            preambleIndex = 9;
        } else if ((preambleCode & 0x400) != 0){
            preambleIndex = 11;
        } else if ((preambleCode & 0x800) != 0){
            preambleIndex = 12;
        }
        LogHelper.logValue("Preamble index is: ", preambleIndex, "DKF-UWBConfig:");
        return (byte) preambleIndex;
    }

    public final short getShortValue(){
        // Reads the first two bytes big-endian, so {0x12, 0x34} gives 0x1234 and {0xFF, 0xFE}
        // gives -2; shortBytes must hold at least two bytes.
        return (short) ((this.shortBytes[0] << 8) | (this.shortBytes[1] & 0xFF));
    }
}
