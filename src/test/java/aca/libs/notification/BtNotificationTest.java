/*
 * Checks that the notification helper built by AfvNotificationFactory posts its progress
 * notification on the "afv_notification" channel with low importance. Notifying twice with the
 * same id replaces the first post instead of adding one, and the extras carry the title, the text
 * and the last progress values given.
 */
package aca.libs.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import aca.libs.listeners.AfvNotificationListener;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtNotificationTest {

	@Test
	public void progressNotificationIsPostedOnItsChannel() {
		Application app = RuntimeEnvironment.getApplication();
		AfvNotificationListener n = AfvNotificationFactory.create(app);
		n.setContentTitle("Baixando");
		n.setContentText("imagens");
		n.setProgress(10, 5, false);
		// The first post shows 5 of 10; this one reuses id 1, so the manager keeps a single
		// notification.
		n.notify(1);
		n.setProgress(10, 10, false);
		n.notify(1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification not = shadowOf(nm).getNotification(1);
		assertEquals("afv_notification", not.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("afv_notification").getImportance());
		assertEquals("Baixando", not.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("imagens", not.extras.getString(Notification.EXTRA_TEXT));
		// Progress is 10 of 10 because the second setProgress call replaced the first values.
		assertEquals(10, not.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(10, not.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}
}
