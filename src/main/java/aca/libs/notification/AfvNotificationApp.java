/*
 * Implements the notification contract for Android O and later. The constructor gets the
 * NotificationManager, registers a low-importance channel, and builds a Notification.Builder bound
 * to that channel. Each setter edits that one shared builder. notify builds a fresh Notification
 * from the builder's current state and posts it under the given id, so reposting the same id
 * updates the shown notification.
 */
package aca.libs.notification;

import aca.libs.listeners.AfvNotificationListener;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
class AfvNotificationApp implements AfvNotificationListener {
    private final String CHANNEL_ID = "afv_notification";
    private final NotificationManager mNotificationManager;
    private final Notification.Builder mNotificationBuilder;

    AfvNotificationApp(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Order matters here: createNotificationChannel uses mNotificationManager, so the manager
        // must be assigned first, and the method returns this so createBuilder can chain.
        mNotificationBuilder = this.createNotificationChannel().createBuilder(context);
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

    private AfvNotificationApp createNotificationChannel() {
        // Registering an existing channel id again does not reset the importance the user may have
        // changed; the builder must use this same CHANNEL_ID.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifica\u00e7\u00f5es", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        mNotificationManager.createNotificationChannel(channel);

        return this;
    }

    private Notification.Builder createBuilder(Context context) {
        // 17301633 is a built-in android.R.drawable icon
        return new Notification.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(17301633)
                .setProgress(0, 0, false);
    }
}
