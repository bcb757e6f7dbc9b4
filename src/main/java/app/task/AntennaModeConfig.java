/*
 * Holds one antenna configuration result as public mutable fields and renders it as a single log
 * line. Only the mode and the coexistence value are fixed at construction; every other field stays
 * null or zero until a caller assigns it.
 */
package app.task;

import java.util.Arrays;
import java.util.List;

public final class AntennaModeConfig {

    public int antennaDebugMode;

    public int[] antennaIds;

    public int[] debugAntennaIds;

    public int[] distances;

    public List aoasInfo;

    public List snrsInfo;
    /**
     * Both are set once by the constructor, and antennaMode also decides whether toString prints
     * the distances.
     */
    public final int antennaMode, wifiCoExist;

    public AntennaModeConfig(int mode, int wifiState) {
        this.antennaMode = mode;
        this.wifiCoExist = wifiState;
    }

    @Override
    public final String toString() {
        StringBuilder str = new StringBuilder();
        str.append("AntennaMode: ");
        str.append(this.antennaMode);
        str.append(", AntennaDebugMode: ");
        str.append(this.antennaDebugMode);
        str.append(", WifiCoExist: ");
        str.append(this.wifiCoExist);
        str.append(", AntennaIds: ");
        // A null array prints as "null" because Arrays.toString is only called on a non-null
        // array.
        str.append(this.antennaIds == null ? null : Arrays.toString(this.antennaIds));
        str.append(", DebugAntennaIds: ");
        str.append(this.debugAntennaIds == null ? null : Arrays.toString(this.debugAntennaIds));
        str.append(", AoasInfo: ");
        str.append(this.aoasInfo);
        str.append(", SnrsInfo: ");
        str.append(this.snrsInfo);
        int n = this.antennaMode;
        // Distances are printed only for mode values 3 and 4; for any other mode the field is left
        // out even when it is set.
        if (n == 3 || n == 4) {
            str.append(", Distance: ");
            str.append(this.distances == null ? null : Arrays.toString(this.distances));
        }
        return str.toString();
    }
}
