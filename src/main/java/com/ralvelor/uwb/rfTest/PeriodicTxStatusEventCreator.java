package com.ralvelor.uwb.rfTest;

import android.os.Parcel;
import android.os.Parcelable;

public final class PeriodicTxStatusEventCreator implements Parcelable.Creator<UwbTestPeriodicTxStatusEvent> {
    @Override
    public UwbTestPeriodicTxStatusEvent createFromParcel(Parcel in) {
        return new UwbTestPeriodicTxStatusEvent(in);
    }

    @Override
    public UwbTestPeriodicTxStatusEvent[] newArray(int size) {
        return new UwbTestPeriodicTxStatusEvent[size];
    }
}
