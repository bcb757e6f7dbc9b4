package app.evreza.ipc;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

/**
 * Hands BleLocalService the service it runs in, which ServiceController puts in and out of the foreground.
 */
public final class ServiceBleCallback {
    public final IccoaEvreZaService context;

    public ServiceBleCallback(IccoaEvreZaService context) {
        this.context = context;
    }
}
