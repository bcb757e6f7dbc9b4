/*
 * Holds a packet-error-rate status report and moves it through an Android Parcel: an int status,
 * thirteen long values, four float signal figures and a final int estimate. Values cross as raw
 * fields with no names, so the constructor and writeToParcel must keep the same order and types.
 * toString lists every field for logging.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public class UwbTestRxPacketErrorRateStatusEvent implements Parcelable {

    private int status;
    /**
     * These values are 64-bit longs and travel with writeLong and readLong. Changing any of them
     * to int means changing both the read and the write, or every later field is misaligned.
     */
    private long attempts;
    private long acqDetect;
    private long acqReject;
    private long rxFail;
    private long syncCirReady;
    private long sfdFail;
    private long sfdFound;
    private long phrDecError;
    private long phrBitError;
    private long psduDecError;
    private long psduBitError;
    private long stsFound;
    private long eof;
    private float rssiRx1;
    private float rssiRx2;
    private float snrRx1;
    private float snrRx2;
    private int rxCfoEst;

    /**
     * Reads back in the write order: the int status, then the thirteen longs from attempts to eof,
     * then four floats, with rxCfoEst last.
     */
    protected UwbTestRxPacketErrorRateStatusEvent(Parcel in) {
        status = in.readInt();
        attempts = in.readLong();
        acqDetect = in.readLong();
        acqReject = in.readLong();
        rxFail = in.readLong();
        syncCirReady = in.readLong();
        sfdFail = in.readLong();
        sfdFound = in.readLong();
        phrDecError = in.readLong();
        phrBitError = in.readLong();
        psduDecError = in.readLong();
        psduBitError = in.readLong();
        stsFound = in.readLong();
        eof = in.readLong();
        rssiRx1 = in.readFloat();
        rssiRx2 = in.readFloat();
        snrRx1 = in.readFloat();
        snrRx2 = in.readFloat();
        rxCfoEst = in.readInt();
    }

    /**
     * Android locates this static field by name to rebuild the object from a Parcel.
     */
    public static final Creator CREATOR = new RxPacketErrorRateStatusEventCreator();

    @Override
    public int describeContents() {
        // Zero means the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return " UwbTestRxPacketErrorRateStatusEvent { " +
                " Status = " + status +
                ", Attempts = " + attempts +
                ", AcqDetect = " + acqDetect +
                ", AcqReject = " + acqReject +
                ", RxFail = " + rxFail +
                ", SyncCirReady = " + syncCirReady +
                ", SfdFail = " + sfdFail +
                ", SfdFound = " + sfdFound +
                ", PhrDecError = " + phrDecError +
                ", PhrBitError = " + phrBitError +
                ", PsduDecError = " + psduDecError +
                ", PsduBitError = " + psduBitError +
                ", StsFound = " + stsFound +
                ", Eof = " + eof +
                ", RssiRx1 = " + rssiRx1 +
                ", RssiRx2 = " + rssiRx2 +
                ", SnrRx1 = " + snrRx1 +
                ", SnrRx2 = " + snrRx2 +
                ", RxCfoEst = " + rxCfoEst +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeLong(attempts);
        dest.writeLong(acqDetect);
        dest.writeLong(acqReject);
        dest.writeLong(rxFail);
        dest.writeLong(syncCirReady);
        dest.writeLong(sfdFail);
        dest.writeLong(sfdFound);
        dest.writeLong(phrDecError);
        dest.writeLong(phrBitError);
        dest.writeLong(psduDecError);
        dest.writeLong(psduBitError);
        dest.writeLong(stsFound);
        dest.writeLong(eof);
        dest.writeFloat(rssiRx1);
        dest.writeFloat(rssiRx2);
        dest.writeFloat(snrRx1);
        dest.writeFloat(snrRx2);
        // rxCfoEst is written last, so a new field appended after it only needs to be read after
        // it in the constructor.
        dest.writeInt(rxCfoEst);
    }
}
