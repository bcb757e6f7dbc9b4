/*
 * Links a BleLocalService to its hosting IccoaEvreZaService. Scan results are queued onto the
 * service's handler thread, and foreground mode is switched on with a notification, or switched
 * off.
 */
package app.evreza.ipc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

public final class ServiceController {
    public final BleLocalService host;

    public ServiceController(BleLocalService owner) {
        this.host = owner;
    }

    public final void postScanResult(ScanResult result, boolean primary, boolean secondary, int scanType) {
        this.host.handler.post(new ScanResultTask(this, result, primary, secondary, scanType));
    }

    public final void setForeground(boolean isFront) {
        IccoaEvreZaService iccoaEvreZaService = (IccoaEvreZaService) this.host.bondCallback.context;
        if (isFront) {
            // The manager and the ICCOA2_DKF channel are created once, on the first foreground
            // request, and cached on the service for later calls.
            if (iccoaEvreZaService.mNotificationManager == null) {
                NotificationManager notificationManager = (NotificationManager) iccoaEvreZaService.context.getSystemService("notification");
                iccoaEvreZaService.mNotificationManager = notificationManager;
                NotificationChannel channel = new NotificationChannel("ICCOA2_DKF", "ICCOA2.0", 1);
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = new Notification.Builder(iccoaEvreZaService.context, "ICCOA2_DKF")
                    .setContentTitle("Acme数字钥匙框架 运行中").build();
            // From API level 34 the overload that also takes a foreground-service type flag is
            // used; below that, the two-argument form is used. Both post notification id 6.
            if (Build.VERSION.SDK_INT < 34) {
                iccoaEvreZaService.startForeground(6, notification);
            } else {
                iccoaEvreZaService.startForeground(6, notification, 16);
            }
        } else {
            Handler handler = IccoaEvreZaService.mainHandler;
            // Passing true also removes the notification.
            iccoaEvreZaService.stopForeground(true);
        }
    }
}
