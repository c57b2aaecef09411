/*
 * Implements the notification contract before Android O using the support library's
 * NotificationCompat.Builder. The constructor creates one builder with auto-cancel, a system icon
 * and no progress bar. Each setter edits that builder. notify builds and posts its current state
 * under the given id, so repeated notify calls with one id update a single notification.
 */
package aca.libs.notification;

import aca.libs.listeners.AfvNotificationListener;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

class AfvNotificationCompat implements AfvNotificationListener {
    private final NotificationManager mNotificationManager;
    private final NotificationCompat.Builder mNotificationBuilder;

    AfvNotificationCompat(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = createBuilder(context);
    }

    @Override
    public void setContentTitle(String title) {
        mNotificationBuilder.setContentTitle(title);
    }

    @Override
    public void setContentText(String text) {
        mNotificationBuilder.setContentText(text);
    }

    @Override
    public void setProgress(int max, int progress, boolean indeterminate) {
        mNotificationBuilder.setProgress(max, progress, indeterminate);
    }

    @Override
    public void setSmallIcon(int icon) {
        mNotificationBuilder.setSmallIcon(icon);
    }

    @Override
    public void notify(int notificationID) {
        mNotificationManager.notify(notificationID, mNotificationBuilder.build());
    }

    private NotificationCompat.Builder createBuilder(Context context) {
        // 17301633 is a built-in android.R.drawable icon
        return new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(17301633)
                .setProgress(0, 0, false);
    }
}
