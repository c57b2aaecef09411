/*
 * Picks the notification implementation by API level: channel-based AfvNotificationApp on Android
 * O and later, and AfvNotificationCompat below that.
 */
package aca.libs.notification;

import aca.libs.listeners.AfvNotificationListener;

import android.content.Context;
import android.os.Build;

public class AfvNotificationFactory {
    public static AfvNotificationListener create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new AfvNotificationApp(context);
        else
            return new AfvNotificationCompat(context);
    }
}
