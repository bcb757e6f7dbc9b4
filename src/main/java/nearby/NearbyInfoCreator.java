/*
 * Creator for the Parcelable types this program reads from the nearby and UWB services, with one
 * instance for each type. The type code chosen at construction decides which class
 * createFromParcel builds and which array newArray returns. Codes 0 through 22 each map to a class
 * whose constructor reads its own fields from the Parcel. Any other code falls through to a
 * default branch that reads the fields of EvreZaData itself. The two switches use the same
 * mapping, so an array from newArray can hold the objects that createFromParcel makes for the same
 * code.
 */
package nearby;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;
import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;
import com.ralvelor.uwb.UwbConfigParameterReturnStatus;
import com.ralvelor.uwb.UwbDataStatusEvent;
import com.ralvelor.uwb.UwbDeviceInfo;
import com.ralvelor.uwb.UwbMulticastListUpdateEvent;
import com.ralvelor.uwb.UwbParameterTLV;
import com.ralvelor.uwb.UwbRangingDataEvent;
import com.ralvelor.uwb.UwbSessionStatusEvent;
import com.ralvelor.uwb.UwbTDoAMeasurementData;
import com.ralvelor.uwb.UwbTwoWayMeasurementData;
import com.ralvelor.uwb.extension.NxpUwbBindingCount;
import com.ralvelor.uwb.extension.NxpUwbBindingStateEvent;
import com.ralvelor.uwb.extension.NxpUwbBindingStatusEvent;
import com.ralvelor.uwb.extension.NxpUwbConnectivityTestStatusEvent;
import com.ralvelor.uwb.extension.NxpUwbDeviceCapabilityTlv;
import com.ralvelor.uwb.extension.NxpUwbDeviceTimeStamp;
import com.ralvelor.uwb.extension.NxpUwbEraseURSKStatus;
import com.ralvelor.uwb.extension.NxpUwbLoopTestStatusEvent;
import com.ralvelor.uwb.extension.NxpUwbRframeDataEvent;
import com.ralvelor.uwb.extension.NxpUwbRframeMesurement;
import com.ralvelor.uwb.extension.NxpUwbUartConnectivityTestEvent;
import com.ralvelor.uwb.radar.UwbTestAntennaIsolationEvent;
import com.xiaomi.evreza.iccoa.EvreZaData;

public final class NearbyInfoCreator implements Parcelable.Creator {
    /**
     * Fixed type code. Values 0–22 select a class, and any other value, negative ones included,
     * selects EvreZaData.
     */
    public final int type;

    public NearbyInfoCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each case hands the Parcel to the matching constructor, which reads from the current
        // position. The Parcel must therefore hold an object written for the same type. For
        // example, code 7 builds a UwbRangingDataEvent.
        switch (this.type) {
            case 0:
                return new MiuiNearbyScanInfoV2(parcel);
            case 1:
                return new MiuiCarDataInfo(parcel);
            case 2:
                return new UwbConfigParameterReturnStatus(parcel);
            case 3:
                return new UwbDataStatusEvent(parcel);
            case 4:
                return new UwbDeviceInfo(parcel);
            case 5:
                return new UwbMulticastListUpdateEvent(parcel);
            case 6:
                return new UwbParameterTLV(parcel);
            case 7:
                return new UwbRangingDataEvent(parcel);
            case 8:
                return new UwbSessionStatusEvent(parcel);
            case 9:
                return new UwbTDoAMeasurementData(parcel);
            case 10:
                return new UwbTwoWayMeasurementData(parcel);
            case 11:
                return new NxpUwbBindingCount(parcel);
            case 12:
                return new NxpUwbBindingStateEvent(parcel);
            case 13:
                return new NxpUwbBindingStatusEvent(parcel);
            case 14:
                return new NxpUwbConnectivityTestStatusEvent(parcel);
            case 15:
                return new NxpUwbDeviceCapabilityTlv(parcel);
            case 16:
                return new NxpUwbDeviceTimeStamp(parcel);
            case 17:
                return new NxpUwbEraseURSKStatus(parcel);
            case 18:
                return new NxpUwbLoopTestStatusEvent(parcel);
            case 19:
                return new NxpUwbRframeDataEvent(parcel);
            case 20:
                return new NxpUwbRframeMesurement(parcel);
            case 21:
                return new NxpUwbUartConnectivityTestEvent(parcel);
            case 22:
                return new UwbTestAntennaIsolationEvent(parcel);

            // The reads must follow the writer's order exactly: two byte arrays, four strings,
            // then two ints. Reading any field out of turn shifts every field after it.
            default:
                byte[] vehicleId = parcel.createByteArray();
                byte[] keyId = parcel.createByteArray();
                String keyName = parcel.readString();
                String startTime = parcel.readString();
                String endTime = parcel.readString();
                String protocolVersion = parcel.readString();
                // The two time strings go through parseValue before construction. Java evaluates
                // arguments left to right, so the first readInt becomes the seventh constructor
                // argument and the second becomes the eighth.
                return new EvreZaData(vehicleId, keyId, keyName, EvreZaData.parseValue(startTime), EvreZaData.parseValue(endTime), protocolVersion, parcel.readInt(), parcel.readInt());
        }
    }

    @Override
    public final Object[] newArray(int i) {
        // Uses the same code-to-class mapping as createFromParcel. For example, code 7 with i = 3
        // returns an empty UwbRangingDataEvent array of length 3.
        switch (this.type) {
            case 0:
                return new MiuiNearbyScanInfoV2[i];
            case 1:
                return new MiuiCarDataInfo[i];
            case 2:
                return new UwbConfigParameterReturnStatus[i];
            case 3:
                return new UwbDataStatusEvent[i];
            case 4:
                return new UwbDeviceInfo[i];
            case 5:
                return new UwbMulticastListUpdateEvent[i];
            case 6:
                return new UwbParameterTLV[i];
            case 7:
                return new UwbRangingDataEvent[i];
            case 8:
                return new UwbSessionStatusEvent[i];
            case 9:
                return new UwbTDoAMeasurementData[i];
            case 10:
                return new UwbTwoWayMeasurementData[i];
            case 11:
                return new NxpUwbBindingCount[i];
            case 12:
                return new NxpUwbBindingStateEvent[i];
            case 13:
                return new NxpUwbBindingStatusEvent[i];
            case 14:
                return new NxpUwbConnectivityTestStatusEvent[i];
            case 15:
                return new NxpUwbDeviceCapabilityTlv[i];
            case 16:
                return new NxpUwbDeviceTimeStamp[i];
            case 17:
                return new NxpUwbEraseURSKStatus[i];
            case 18:
                return new NxpUwbLoopTestStatusEvent[i];
            case 19:
                return new NxpUwbRframeDataEvent[i];
            case 20:
                return new NxpUwbRframeMesurement[i];
            case 21:
                return new NxpUwbUartConnectivityTestEvent[i];
            case 22:
                return new UwbTestAntennaIsolationEvent[i];

            default:
                return new EvreZaData[i];
        }
    }
}
