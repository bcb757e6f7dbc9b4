package app.task;

/** SNR of one slot and antenna in NXP's vendor TWR data. */
public final class SnrInfo {
    public final int slot;
    public final int antenna;
    public final float snrFirstPath;
    public final float snrMainPath;

    public SnrInfo(int slot, int antenna, float snrFirstPath, float snrMainPath) {
        this.slot = slot;
        this.antenna = antenna;
        this.snrFirstPath = snrFirstPath;
        this.snrMainPath = snrMainPath;
    }

    @Override
    public final String toString() {
        return "Slot = " + slot + ", Antenna = " + antenna + ", SnrFirstPath = " + snrFirstPath + ", SnrMainPath = " + snrMainPath;
    }
}
