/*
 * Immutable record of one two-way ranging result for a peer MAC address. It holds status, nLoS,
 * distance, local and destination azimuth and elevation with their figures of merit, a slot index
 * and RSSI.
 */
package app.task;

import util.ByteUtils;
import app.uwb.LogHelper;

public final class TwoWayMeasurement {
    public final float aoaAzimuth;
    public final int aoaAzimuthFom;
    /**
     * The Dest angles and their figures of merit are separate from the local ones and follow them
     * in both the constructor and the output.
     */
    public final float aoaDestAzimuth;
    public final int aoaDestAzimuthFom;
    public final float aoaDestElevation;
    public final int aoaDestElevationFom;
    public final float aoaElevation;
    public final int aoaElevationFom;
    public final int distance;
    /**
     * Kept as passed, without copying; toString shows it as hex.
     */
    public final byte[] macAddress;
    public final int nLoS;
    public final int rangingStatus;
    public final int rssi;
    public final int slotIndex;

    /**
     * Takes fourteen arguments, and several adjacent ones share a type, so swapped float or int
     * arguments compile silently.
     */
    public TwoWayMeasurement(byte[] macAddress, int rangingStatus, int nLoS, int distance, float aoaAzimuth, int aoaAzimuthFom, float aoaElevation, int aoaElevationFom, float aoaDestAzimuth, int aoaDestAzimuthFom, float aoaDestElevation, int aoaDestElevationFom, int slotIndex, int rssi) {
        this.macAddress = macAddress;
        this.rangingStatus = rangingStatus;
        this.nLoS = nLoS;
        this.distance = distance;
        this.aoaAzimuth = aoaAzimuth;
        this.aoaAzimuthFom = aoaAzimuthFom;
        this.aoaElevation = aoaElevation;
        this.aoaElevationFom = aoaElevationFom;
        this.aoaDestAzimuth = aoaDestAzimuth;
        this.aoaDestAzimuthFom = aoaDestAzimuthFom;
        this.aoaDestElevation = aoaDestElevation;
        this.aoaDestElevationFom = aoaDestElevationFom;
        this.slotIndex = slotIndex;
        this.rssi = rssi;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NxpUwbTwoWayMeasurementData {  MacAddress = ");
        builder.append(ByteUtils.bytesToHex(this.macAddress));
        builder.append(", RangingStatus = ");
        builder.append(this.rangingStatus);
        builder.append(", NLoS = ");
        builder.append(this.nLoS);
        builder.append(", Distance = ");
        builder.append(this.distance);
        builder.append(", AoaAzimuth = ");
        builder.append(this.aoaAzimuth);
        builder.append(", AoaAzimuthFoM = ");
        builder.append(this.aoaAzimuthFom);
        builder.append(", AoaElevation = ");
        builder.append(this.aoaElevation);
        builder.append(", AoaElevationFoM = ");
        builder.append(this.aoaElevationFom);
        builder.append(", AoaDestAzimuth = ");
        builder.append(this.aoaDestAzimuth);
        builder.append(", AoaDestAzimuthFoM = ");
        builder.append(this.aoaDestAzimuthFom);
        builder.append(", AoaDestElevation = ");
        builder.append(this.aoaDestElevation);
        builder.append(", AoaDestElevationFoM = ");
        builder.append(this.aoaDestElevationFom);
        // Slot index is printed in hex after a literal 0x prefix, unlike the other numbers.
        builder.append(", SlotIndex = 0x");
        builder.append(ByteUtils.intToHex(this.slotIndex));
        builder.append(", Rssi = ");
        return LogHelper.finish(builder, this.rssi, '}');
    }
}
