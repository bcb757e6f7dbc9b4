/*
 * Holds one received-packet test result and flattens it to and from an Android Parcel: a timestamp
 * pair, angle readings, a gap value, payload bytes, per-receiver signal figures and
 * phase-difference arrays. The constructor and writeToParcel must list the fields in identical
 * order and types, because the Parcel stores only raw values. Unlike the loopback event, it has no
 * average-SNR fields and adds toaGap, so the two layouts are not interchangeable.
 */
package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class UwbTestRxDataEvent implements Parcelable {

    private int status;
    private long rxDoneTsInt;
    private int rxDoneTsFrac;
    /**
     * These two angle fields are public, so code outside the class can change them directly, and
     * the new values are what writeToParcel sends.
     */
    public float aoaAzimuth;
    public float aoaElevation;
    private int toaGap;
    private int phr;
    private byte[] psduData;
    private int rxToaFirstPath;
    private float rssiRx1;
    private float rssiRx2;
    private int firstPathIndexRx1;
    private int firstPathIndexRx2;
    private int maxPathIndexRx1;
    private int maxPathIndexRx2;
    private int snrMainPathRx1;
    private int snrMainPathRx2;
    private int snrFirstPathRx1;
    private int snrFirstPathRx2;
    private float[] pdoa;
    private int[] pdoaIndex;

    /**
     * The read order mirrors writeToParcel field for field; for instance, toaGap is the sixth
     * value and is read between aoaElevation and phr.
     */
    protected UwbTestRxDataEvent(Parcel in) {
        status = in.readInt();
        rxDoneTsInt = in.readLong();
        rxDoneTsFrac = in.readInt();
        aoaAzimuth = in.readFloat();
        aoaElevation = in.readFloat();
        toaGap = in.readInt();
        phr = in.readInt();
        // A null payload written as length -1 comes back as null, and toString then prints it as
        // the text null.
        psduData = in.createByteArray();
        rxToaFirstPath = in.readInt();
        rssiRx1 = in.readFloat();
        rssiRx2 = in.readFloat();
        firstPathIndexRx1 = in.readInt();
        firstPathIndexRx2 = in.readInt();
        maxPathIndexRx1 = in.readInt();
        maxPathIndexRx2 = in.readInt();
        snrMainPathRx1 = in.readInt();
        snrMainPathRx2 = in.readInt();
        snrFirstPathRx1 = in.readInt();
        snrFirstPathRx2 = in.readInt();
        pdoa = in.createFloatArray();
        pdoaIndex = in.createIntArray();
    }

    /**
     * Android finds this static field by name to recreate instances from a Parcel.
     */
    public static final Creator CREATOR = new RxDataEventCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Output uses Arrays.toString for the arrays, so a payload of bytes 1, 2, 3 shows as [1,
        // 2, 3].
        return " UwbTestRxDataEvent { " +
                " Status = " + status +
                ", RxDoneTsInt = " + rxDoneTsInt +
                ", RxDoneTsFrac = " + rxDoneTsFrac +
                ", AoaAzimuth = " + aoaAzimuth +
                ", AoaElevation = " + aoaElevation +
                ", ToaGap = " + toaGap +
                ", Phr = " + phr +
                ", PsduData = " + Arrays.toString(psduData) +
                ", RxToaFirstPath = " + rxToaFirstPath +
                ", RssiRx1 = " + rssiRx1 +
                ", RssiRx2 = " + rssiRx2 +
                ", FirstPathIndexRx1 = " + firstPathIndexRx1 +
                ", FirstPathIndexRx2 = " + firstPathIndexRx2 +
                ", MaxPathIndexRx1 = " + maxPathIndexRx1 +
                ", MaxPathIndexRx2 = " + maxPathIndexRx2 +
                ", SnrMainPathRx1 = " + snrMainPathRx1 +
                ", mSnrMainPathRx2 = " + snrMainPathRx2 +
                ", SnrFirstPathRx1 = " + snrFirstPathRx1 +
                ", SnrFirstPathRx2 = " + snrFirstPathRx2 +
                ", Pdoa = " + Arrays.toString(pdoa) +
                ", PdoaIndex = " + Arrays.toString(pdoaIndex) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeLong(rxDoneTsInt);
        dest.writeInt(rxDoneTsFrac);
        dest.writeFloat(aoaAzimuth);
        dest.writeFloat(aoaElevation);
        dest.writeInt(toaGap);
        dest.writeInt(phr);
        dest.writeByteArray(psduData);
        dest.writeInt(rxToaFirstPath);
        dest.writeFloat(rssiRx1);
        dest.writeFloat(rssiRx2);
        dest.writeInt(firstPathIndexRx1);
        dest.writeInt(firstPathIndexRx2);
        dest.writeInt(maxPathIndexRx1);
        dest.writeInt(maxPathIndexRx2);
        dest.writeInt(snrMainPathRx1);
        dest.writeInt(snrMainPathRx2);
        dest.writeInt(snrFirstPathRx1);
        dest.writeInt(snrFirstPathRx2);
        dest.writeFloatArray(pdoa);
        dest.writeIntArray(pdoaIndex);
    }
}
