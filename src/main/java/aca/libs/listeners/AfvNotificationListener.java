/*
 * Notification contract: set the title, text, progress and icon, then notify posts the
 * notification by id.
 */
package aca.libs.listeners;

public interface AfvNotificationListener {
    void setContentTitle(String title);
    void setContentText(String text);
    void setProgress(int Max, int Progress, boolean Indeterminate);
    void setSmallIcon(int drawable);
    void notify(int NotificationID);
}
