/*
 * Drives pushes from u1 through the receiver and GcmIntentService and checks both outcomes. With
 * another app in front, the message is stored, the sender is verified and a notification is
 * raised. With the app in front, the screen is refreshed by broadcast instead. setUp resets the
 * static notification counter so each test counts from zero.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.registered();
		GcmIntentService.notificationCount = 0;
	}

	/**
	 * Sends through the stub server to this phone and requires exactly one push to arrive.
	 */
	private void ravi(String message) throws Exception {
		Phone.post("send.php", "regid", "me", "message", message + "^u1^imei-u1^Ravi^ravi@example.com^9000000001");
		assertEquals(1, Phone.deliverPushes());
	}

	@Test
	public void pushFromUnknownSenderIsStoredVerifiedAndNotifiedOutsideTheApp() throws Exception {
		ravi("hello");
		ConnectDB db = new ConnectDB(app);
		// The first push stores the text with the sender's name as its type, marks the sender
		// verified and adds it to the users list.
		assertEquals("hello", db.getmessages("u1")[0]);
		assertEquals("Ravi", db.gettypes("u1")[0]);
		assertEquals("yes", db.getverify("u1", "ravi@example.com", "9000000001"));
		assertEquals("Ravi", db.getuserslist().get(0).get("name"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("message from Ravi", shadowOf(n).getContentTitle());

		// A second push replaces the notification under the same id, now counting messages.
		ravi("are you there?");
		n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("2 messages", shadowOf(n).getContentTitle());

		// the notification opens the Active Users tab and is cleared
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Opening must also reset the "n" and "notid" preferences to 0.
		RegisteredDevices tabs = Robolectric.buildActivity(RegisteredDevices.class, open).setup().get();
		assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, Phone.prefs().getInt("n", -1));
		assertEquals(0, Phone.prefs().getInt("notid", -1));
	}

	@Test
	public void insideTheAppThePushReloadsTheScreenAndVibratesInVibrateMode() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// SendMessage in front counts as in-app, so there is no notification, and the ringer mode
		// makes the device vibrate.
		Phone.onTop(SendMessage.class.getName());
		ravi("hello");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// Index 0 is the receive broadcast that deliverPushes sends, so index 1 is the one the
		// service sent.
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
		assertEquals("com.zalrivo.gcmmessenger", last.getAction());
	}

	@Test
	public void aPushWithNoRunningTaskIsStoredAndNotified() throws Exception {
		// An empty task list still counts as outside the app.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<RunningTaskInfo>());
		ravi("hello");
		assertEquals("hello", new ConnectDB(app).getmessages("u1")[0]);
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void anUpgradedDatabaseStillStoresAndVerifies() throws Exception {
		ConnectDB db = new ConnectDB(app);
		// Runs the upgrade on the live database before the push, which must still be stored and
		// verified.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		ravi("hello");
		assertEquals("yes", db.getverify("u1", "ravi@example.com", "9000000001"));
	}
}
