// Stand-in for NXP's legacy AIDL interface com.ralvelor.uwb.IUwbAdapter (the "uwb" service of the "odin" phone): its
// name is the binder descriptor, so a service registered under it is found by app.task.UwbAdapterStub.asInterface.
package com.ralvelor.uwb;

import app.task.UwbAdapterInterface;

public interface IUwbAdapter extends UwbAdapterInterface {
}
