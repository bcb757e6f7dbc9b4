/*
 * Immutable record of one one-way-ranging angle-of-arrival measurement for a peer MAC address.
 * Azimuth and elevation angles are each paired with a figure of merit, and toString formats the
 * whole record for logs.
 */
package app.task;

import util.ByteUtils;
import app.uwb.LogHelper;

public final class OwrAoaMeasurement {
    /**
     * Stored as given, without copying, so later changes to the caller's array show up here and in
     * toString.
     */
    public final byte[] macAddress;
    public final float aoaAzimuth;
    /**
     * Each angle's figure of merit sits right after it, both in the constructor and in the output.
     */
    public final int aoaAzimuthFom;
    public final float aoaElevation;
    public final int aoaElevationFom;
    public final int blockIndex;
    public final int frameSequenceNumber;
    public final int nLoS;
    public final int status;

    public OwrAoaMeasurement(byte[] macAddress, int status, int nLoS, int frameSequenceNumber, int blockIndex, float aoaAzimuth, int aoaAzimuthFom, float aoaElevation, int aoaElevationFom) {
        this.macAddress = macAddress;
        this.status = status;
        this.nLoS = nLoS;
        this.frameSequenceNumber = frameSequenceNumber;
        this.blockIndex = blockIndex;
        this.aoaAzimuth = aoaAzimuth;
        this.aoaAzimuthFom = aoaAzimuthFom;
        this.aoaElevation = aoaElevation;
        this.aoaElevationFom = aoaElevationFom;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NxpUwbOwrAoaMeasurementData {  MacAddress = ");
        builder.append(ByteUtils.bytesToHex(this.macAddress));
        builder.append(", Status = ");
        builder.append(this.status);
        builder.append(", NLoS = ");
        builder.append(this.nLoS);
        builder.append(", FrameSequenceNumber = ");
        builder.append(this.frameSequenceNumber);
        builder.append(", BlockIndex = ");
        builder.append(this.blockIndex);
        builder.append(", AoaAzimuth = ");
        builder.append(this.aoaAzimuth);
        builder.append(", AoaAzimuthFoM = ");
        builder.append(this.aoaAzimuthFom);
        builder.append(", AoaElevation = ");
        builder.append(this.aoaElevation);
        builder.append(", AoaElevationFoM = ");
        // The elevation figure of merit and the closing brace go through LogHelper.finish, whose
        // result is the returned string.
        return LogHelper.finish(builder, this.aoaElevationFom, '}');
    }
}
