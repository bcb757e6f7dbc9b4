package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public final class RxPacketErrorRateStatusEventCreator implements Parcelable.Creator<UwbTestRxPacketErrorRateStatusEvent> {
    @Override
    public UwbTestRxPacketErrorRateStatusEvent createFromParcel(Parcel in) {
        return new UwbTestRxPacketErrorRateStatusEvent(in);
    }

    @Override
    public UwbTestRxPacketErrorRateStatusEvent[] newArray(int size) {
        return new UwbTestRxPacketErrorRateStatusEvent[size];
    }
}
