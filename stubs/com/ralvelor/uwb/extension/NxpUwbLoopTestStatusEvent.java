// Stand-in for the legacy NXP UWB SDK's loop-test parcelable; its fields are those of app.task.UwbTestStatusEvent (loop test).
package com.ralvelor.uwb.extension;

import android.os.Parcel;

import app.task.UwbTestStatusEvent;

public final class NxpUwbLoopTestStatusEvent {
    public final UwbTestStatusEvent event;

    public NxpUwbLoopTestStatusEvent(Parcel parcel) {
        this.event = new UwbTestStatusEvent(parcel.readInt(), parcel.readInt(), parcel.readInt(), 1);
    }

    @Override
    public String toString() {
        return event.toString();
    }
}
