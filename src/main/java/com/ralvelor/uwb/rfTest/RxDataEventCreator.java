package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public final class RxDataEventCreator implements Parcelable.Creator<UwbTestRxDataEvent> {
    @Override
    public UwbTestRxDataEvent createFromParcel(Parcel in) {
        return new UwbTestRxDataEvent(in);
    }

    @Override
    public UwbTestRxDataEvent[] newArray(int size) {
        return new UwbTestRxDataEvent[size];
    }
}
