/*
 * Checks that a boot broadcast makes BroadCastAdvanish post a notification that opens
 * AdVanishMain, and that other actions post nothing.
 */
package com.talrora.advanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadCastAdvanishTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void bootPostsNotificationThatOpensTheMainScreen() throws Exception {
		new BroadCastAdvanish().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// 8 is the id the receiver posts under; the title and text are read from the
		// notification's extras.
		Notification posted = shadowOf(notifications).getNotification(8);
		assertEquals("AdVanish", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Start AdVanish??", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent must start AdVanishMain, which Robolectric records as the
		// next started activity.
		posted.contentIntent.send();
		assertEquals(AdVanishMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void otherActionPostsNothing() {
		// Power connected serves as an example of an action other than boot.
		new BroadCastAdvanish().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
