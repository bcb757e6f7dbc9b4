// Stand-in for the legacy NXP UWB SDK's binding-count parcelable: the remaining SE-UWBS binding count.
package com.ralvelor.uwb.extension;

import android.os.Parcel;

public final class NxpUwbBindingCount {
    public final int status;
    public final int bindingCountRemaining;

    public NxpUwbBindingCount(Parcel parcel) {
        this.status = parcel.readInt();
        this.bindingCountRemaining = parcel.readInt();
    }
}
