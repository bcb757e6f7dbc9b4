/*
 * Platform service stub subclass, used by the client as its statusListener binder, holding a fixed
 * reference to that client.
 */
package app.nearby;

import platform.PlatformServiceStub;

public final class PlatformCallback extends PlatformServiceStub {
    public final DiscoveryClient client;

    public PlatformCallback(DiscoveryClient discoveryClient) {
        this.client = discoveryClient;
    }
}
