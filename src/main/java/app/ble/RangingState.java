package app.ble;

public final class RangingState {
    public int errorCount = 0;
    public int flags = 0;
    public int lastRssi = -100;
    public int sampleCount = 0;
}
