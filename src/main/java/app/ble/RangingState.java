/*
 * Running RSSI sum, extremes and sample count for one ranging pass.
 */
package app.ble;

public final class RangingState {
    public int rssiSum = 0;
    public int minRssi = 0;
    public int maxRssi = -100;
    public int sampleCount = 0;
}
