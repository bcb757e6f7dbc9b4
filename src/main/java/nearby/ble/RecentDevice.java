/*
 * Pairs a scanned device address with the time it was recorded.
 */
package nearby.ble;

public final class RecentDevice {
    public final String address;
    public long lastSeen;

    public RecentDevice(String address) {
        this.address = address;
    }
}
