package com.xiaomi.evreza.iccoa;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import nearby.NearbyInfoCreator;
import util.ByteUtils;

/**
 * ICCOA digital key data: vehicle id, key id, name, validity, protocol version, request id (1 owner, 2 friend) and
 * key status (3 active, 4 suspended, 5 terminated)
 */
public final class EvreZaData implements Parcelable {
    public static final Parcelable.Creator<EvreZaData> CREATOR = new NearbyInfoCreator(-1);

    public final byte[] vehicleId;
    public final byte[] keyId;
    public final String keyName;
    public final LocalDateTime startTime;
    public final LocalDateTime endTime;
    public final String protocolVersion;
    public final int requestId;
    public final int keyStatus;

    public EvreZaData(byte[] vehicleId, byte[] keyId, String keyName, LocalDateTime startTime, LocalDateTime endTime,
                      String protocolVersion, int requestId, int keyStatus) {
        this.vehicleId = vehicleId;
        this.keyId = keyId;
        this.keyName = keyName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.protocolVersion = protocolVersion;
        this.requestId = requestId;
        this.keyStatus = keyStatus;
    }

    public static LocalDateTime parseValue(String value) {
        try {
            return value == null ? null : LocalDateTime.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static String formatDate(LocalDateTime date) {
        return date == null ? null : date.toString();
    }

    /** The end of validity; a key without a readable one counts as expired. */
    public final LocalDateTime getEndDate() {
        return endTime != null ? endTime : LocalDateTime.MIN;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(vehicleId);
        parcel.writeByteArray(keyId);
        parcel.writeString(keyName);
        parcel.writeString(formatDate(startTime));
        parcel.writeString(formatDate(endTime));
        parcel.writeString(protocolVersion);
        parcel.writeInt(requestId);
        parcel.writeInt(keyStatus);
    }

    @Override
    public final String toString() {
        return "EvreZaData{vehicleId=" + ByteUtils.toHex(vehicleId) + ", keyId=" + ByteUtils.toHex(keyId) + ", keyName=" + keyName
                + ", startTime=" + startTime + ", endTime=" + endTime + ", protocolVersion=" + protocolVersion
                + ", requestId=" + requestId + ", keyStatus=" + keyStatus + "}";
    }
}
