package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public final class LoopBackTestDataEventCreator implements Parcelable.Creator<UwbTestLoopBackTestDataEvent> {
    @Override
    public UwbTestLoopBackTestDataEvent createFromParcel(Parcel in) {
        return new UwbTestLoopBackTestDataEvent(in);
    }

    @Override
    public UwbTestLoopBackTestDataEvent[] newArray(int size) {
        return new UwbTestLoopBackTestDataEvent[size];
    }
}
