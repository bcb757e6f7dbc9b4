/*
 * Holds antenna readings for one antenna mode and formats them for logs; its untyped fields are
 * cast in toString to int[] ids, float[] RSSI values and a List of OWR AoA info.
 */
package app.task;

import java.util.Arrays;
import java.util.List;

public final class AntennaInfo {
    /**
     * These three fields are untyped, but toString casts them to int[], List and float[]
     * respectively, so they must hold those types or null; any other type throws
     * ClassCastException there, and a null array prints as null.
     */
    public Object antennaIds;
    public Object owrAoaInfo;
    public Object rssi;
    public final int mode;
    public final int antennaMode;

    public AntennaInfo(int antennaMode) {
        this.mode = 0;
        this.antennaMode = antennaMode;
    }

    @Override
    public final String toString() {
        switch (this.mode) {
            case 0:
                StringBuilder builder = new StringBuilder("AntennaMode: ");
                builder.append(this.antennaMode);
                builder.append(", AntennaIds: ");
                int[] antennaIds = (int[]) this.antennaIds;
                builder.append(antennaIds == null ? null : Arrays.toString(antennaIds));
                builder.append(", Rssi: ");
                float[] rssi = (float[]) this.rssi;
                builder.append(rssi == null ? null : Arrays.toString(rssi));
                builder.append(", OwrAoAInfo: ");
                builder.append((List) this.owrAoaInfo);
                return builder.toString();
            default:
                return super.toString();
        }
    }
}
