/*
 * Test fixture shared by the test classes through static state. start replaces the stub server,
 * points the app's server preference at it and fakes the device. The other methods act for other
 * phones (register, upload, send) or for the push service. Tests call start and then registered in
 * setUp; deliverPushes later moves whatever the server queued for this phone into
 * GcmIntentService.
 */
package com.zalrivo.gcmmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.Executor;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/** The phone's part under Robolectric, for the tests and the start: the stub server, the device, the push delivery. */
class Phone {
	/**
	 * The one stub currently running; start stops the previous one first.
	 */
	static StubServer server;

	static StubServer start() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		if (server != null)
			server.stop();
		server = new StubServer("admin", "PASSWORD_PLACEHOLDER");
		// SendMessage reads this preference as its base URL.
		prefs().edit().putString("server", server.url()).commit();
		// Gives the telephony service a fixed device id, the same one that registered stores as
		// imei.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Gives the raw tune media info with a 500 ms duration, so a MediaPlayer can prepare and
		// play it in tests.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tune),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// By default a launcher is in front, so pushes count as arriving outside the app.
		onTop("com.android.launcher2.Launcher");
		// Runs each AsyncTask's background part at once on the calling thread; its main-thread
		// part still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		return server;
	}

	/** This phone as Register leaves it: registered as "me". */
	static void registered() {
		prefs().edit().putString("regid", "me").putString("imei", "356938035643809").putString("name", "Asha")
				.putString("email", "asha@example.com").putString("mob", "9876543210").commit();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("regid", Context.MODE_PRIVATE);
	}

	static void onTop(String activityClass) {
		// Replaces the running-task list with a single task whose top activity is the given class.
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = new ComponentName("com.zalrivo.gcmmessenger", activityClass);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String get(String page) throws IOException {
		return new String(new URL(server.url() + page).openStream().readAllBytes(), "UTF-8");
	}

	/** Another phone's request to the server, as its own app sends it: pairs of field name and value. */
	static void post(String page, String... fields) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Fields alternate name and value, so post("send.php", "regid", "me", "message",
		// "hi^u1^...") sends regid=me and message=hi^u1^...; an odd count fails on the last index.
		for (int i = 0; i < fields.length; i += 2)
			pairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		HttpPost post = new HttpPost(server.url() + page);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		new DefaultHttpClient().execute(post);
	}

	static void otherPhone(String regid, String name, String email, String mob) throws IOException {
		// The IMEI is derived from the regid, so u1 registers as imei-u1.
		post("register.php", "regid", regid, "imei", "imei-" + regid, "name", name, "email", email, "mob", mob);
	}

	static void otherPhoneUploads(String regid, int color) throws IOException {
		// Uploads a 20 by 20 PNG filled with the given colour.
		Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		otherPhoneUploads(regid, png.toByteArray());
	}

	static void otherPhoneUploads(String regid, byte[] picture) throws IOException {
		// The bytes go out unchecked, so tests can upload data that is not a picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), regid + ".png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		MultipartEntity parts = new MultipartEntity();
		parts.addPart("img", new FileBody(file));
		parts.addPart("id", new StringBody(regid));
		HttpPost post = new HttpPost(server.url() + "upload.php");
		post.setEntity(parts);
		new DefaultHttpClient().execute(post);
	}

	/** The push service's part: what waits for this device is broadcast to it, and the started service runs. */
	static int deliverPushes() {
		Application app = RuntimeEnvironment.getApplication();
		int delivered = 0;
		// Takes every message queued for this phone's regid; each becomes one receive broadcast
		// that carries it in the "message" extra.
		for (String message : server.takePushes(prefs().getString("regid", ""))) {
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
					.addCategory(app.getPackageName()).putExtra("message", message));
			idle();
			// Robolectric only records the started service, so the test builds it and calls
			// onHandleIntent directly.
			Intent service = shadowOf(app).getNextStartedService();
			Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
			idle();
			delivered++;
		}
		return delivered;
	}
}
