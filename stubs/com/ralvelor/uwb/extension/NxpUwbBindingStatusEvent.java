// Stand-in for the legacy NXP UWB SDK's binding-status parcelable; its fields are those of app.task.NxpUwbBindingEvent (status).
package com.ralvelor.uwb.extension;

import android.os.Parcel;

import app.task.NxpUwbBindingEvent;

public final class NxpUwbBindingStatusEvent {
    public final NxpUwbBindingEvent event;

    public NxpUwbBindingStatusEvent(Parcel parcel) {
        this.event = new NxpUwbBindingEvent(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), 1);
    }

    @Override
    public String toString() {
        return event.toString();
    }
}
