package app.task;

import app.uwb.oem.NxpUwbVendorCallbackStub;

public final class ServiceHandle extends NxpUwbVendorCallbackStub {
    public final NxpUwbManager owner;

    public ServiceHandle(NxpUwbManager m) {
        this.owner = m;
    }
}
