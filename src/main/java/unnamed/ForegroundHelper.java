package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * ServiceCompat.startForeground for API 34 and later, where the foreground type must be named.
 */
public abstract class ForegroundHelper {
    /** Puts the service in the foreground as a data-sync service, under notification id 1. */
    public static void promote(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
