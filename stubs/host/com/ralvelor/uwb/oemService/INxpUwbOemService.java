// Stand-in for NXP's vendor AIDL interface com.ralvelor.uwb.oemService.INxpUwbOemService: its name is the binder
// descriptor, so a service registered under it is found by app.uwb.oem.NxpUwbOemServiceHelper.
package com.ralvelor.uwb.oemService;

public interface INxpUwbOemService extends app.uwb.oem.INxpUwbOemService {
}
