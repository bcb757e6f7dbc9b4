/*
 * Scan callback stub subclass that keeps a fixed reference to its DiscoveryClient.
 */
package app.nearby;

import nearby.ScanCallbackStub;

public final class DiscoveryCallback extends ScanCallbackStub {
    public final DiscoveryClient client;

    public DiscoveryCallback(DiscoveryClient discoveryClient) {
        this.client = discoveryClient;
    }
}
