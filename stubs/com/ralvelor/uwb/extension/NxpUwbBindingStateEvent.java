// Stand-in for the legacy NXP UWB SDK's binding-state parcelable; its fields are those of app.task.NxpUwbBindingEvent (state).
package com.ralvelor.uwb.extension;

import android.os.Parcel;

import app.task.NxpUwbBindingEvent;

public final class NxpUwbBindingStateEvent {
    public final NxpUwbBindingEvent event;

    public NxpUwbBindingStateEvent(Parcel parcel) {
        this.event = new NxpUwbBindingEvent(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), 0);
    }

    @Override
    public String toString() {
        return event.toString();
    }
}
