/*
 * One ranging notification for a session, holding either two-way measurements or a one-way AoA
 * measurement with its vendor data. The constructor used decides which pair of fields is filled,
 * and rangingMeasuresType decides which pair toString prints, so the two must agree.
 */
package app.task;

import java.util.Arrays;

public final class RangingDataEvent {
    public final long currRangingInterval;
    public final int macAddressMode;
    /**
     * Filled only by the OWR AoA constructor, where the two-way fields stay null; under the
     * two-way constructor these OWR fields stay null instead.
     */
    public OwrAoaMeasurement owrAoaMeasures;
    public AntennaInfo owrAoaVendorData;
    public final int rangingMeasuresType;
    public final int rcrIndication;
    public final long seqCounter;
    public final long sessionId;
    public TwoWayMeasurement[] twoWayMeasures;
    public final int noOfRangingMeasures;
    public AntennaModeConfig twoWayVendorData;

    /**
     * Constructor for OWR AoA events, printed by toString when rangingMeasuresType is 3.
     */
    public RangingDataEvent(long seqCounter, long sessionId, int rcrIndication, long currRangingInterval, int rangingMeasuresType, int macAddressMode, int noOfRangingMeasures, OwrAoaMeasurement owrAoaMeasurement, AntennaInfo vendorData) {
        this.seqCounter = seqCounter;
        this.sessionId = sessionId;
        this.rcrIndication = rcrIndication;
        this.currRangingInterval = currRangingInterval;
        this.rangingMeasuresType = rangingMeasuresType;
        this.macAddressMode = macAddressMode;
        this.noOfRangingMeasures = noOfRangingMeasures;
        this.owrAoaMeasures = owrAoaMeasurement;
        this.owrAoaVendorData = vendorData;
    }

    @Override
    public final String toString() {
        int noOfRangingMeasures = this.noOfRangingMeasures;
        int macAddressMode = this.macAddressMode;
        long currRangingInterval = this.currRangingInterval;
        int rcrIndication = this.rcrIndication;
        long sessionId = this.sessionId;
        long seqCounter = this.seqCounter;
        int rangingMeasuresType = this.rangingMeasuresType;
        // Type 1 prints the two-way fields; Arrays.toString turns a null array into "null", so a
        // missing array does not throw.
        if (rangingMeasuresType == 1) {
            StringBuilder builder = new StringBuilder("NxpUwbRangingDataEvent {  SeqCounter = ").append(seqCounter).append(", SessionId = ");
            builder.append(sessionId);
            builder.append(", RcrIndication = ");
            builder.append(rcrIndication);
            builder.append(", CurrRangingInterval = ");
            builder.append(currRangingInterval);
            builder.append(", RangingMeasuresType = ");
            builder.append(rangingMeasuresType);
            builder.append(", MacAddressMode = ");
            builder.append(macAddressMode);
            builder.append(", NoOfRangingMeasures = ");
            builder.append(noOfRangingMeasures);
            builder.append(", RangingTwoWayMeasures = ");
            builder.append(Arrays.toString(this.twoWayMeasures));
            builder.append(", NxpUwbTwrVendorData = ");
            builder.append(this.twoWayVendorData);
            builder.append("}");
            return builder.toString();
        } else if (rangingMeasuresType == 3) {
            StringBuilder builder = new StringBuilder("NxpUwbRangingDataEvent {  SeqCounter = ").append(seqCounter).append(", SessionId = ");
            builder.append(sessionId);
            builder.append(", RcrIndication = ");
            builder.append(rcrIndication);
            builder.append(", CurrRangingInterval = ");
            builder.append(currRangingInterval);
            builder.append(", RangingMeasuresType = ");
            builder.append(rangingMeasuresType);
            builder.append(", MacAddressMode = ");
            builder.append(macAddressMode);
            builder.append(", NoOfRangingMeasures = ");
            builder.append(noOfRangingMeasures);
            builder.append(", RangingOwrAoaMeasures = ");
            builder.append(this.owrAoaMeasures.toString());
            builder.append(", NxpUwbOwrAoaVendorData = ");
            builder.append(this.owrAoaVendorData);
            builder.append("}");
            return builder.toString();
        } else {
            return "not supported Range types";
        }
    }

    /**
     * Constructor for two-way ranging events, printed by toString when rangingMeasuresType is 1.
     */
    public RangingDataEvent(long seqCounter, long sessionId, int rcrIndication, long currRangingInterval, int rangingMeasuresType, int macAddressMode, int noOfRangingMeasures, TwoWayMeasurement[] twoWayMeasures, AntennaModeConfig antennaModeConfig) {
        this.seqCounter = seqCounter;
        this.sessionId = sessionId;
        this.rcrIndication = rcrIndication;
        this.currRangingInterval = currRangingInterval;
        this.rangingMeasuresType = rangingMeasuresType;
        this.macAddressMode = macAddressMode;
        this.noOfRangingMeasures = noOfRangingMeasures;
        this.twoWayMeasures = twoWayMeasures;
        this.twoWayVendorData = antennaModeConfig;
    }
}
