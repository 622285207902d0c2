/*
 * Handles each incoming push intent on a worker thread. It splits the "message" extra into its
 * fields and logs the message through ConnectDB. The first time a sender's (gcm_id, email, mob)
 * triple is seen, it records the triple and adds the sender to the contact tables. It then alerts
 * by vibration or a bundled tune, depending on the ringer mode. Finally, it checks the top running
 * activity to decide whether to post a status-bar notification, send an in-app broadcast, or do
 * neither.
 */
package com.zalrivo.gcmmessenger;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	SharedPreferences prefs;
	/**
	 * Reloaded from the "regid" preferences under "n" before each use, so the stored value, not
	 * this static, carries the count between runs.
	 */
	static int notificationCount=0;
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String gcmId="";
		String name="";
		String imei="";
		String email="";
		String mob="";
		String mess=intent.getExtras().getString("message");
		if (mess != null && !mess.equals(""))
		{
			// payload: message^gcm_id^imei^name^email^mob
			String[] parts=mess.split("\\^");
			// The caret is escaped because split takes a regex. For "hi^g1^i1^Ann^a@x^555", mess
			// becomes "hi", gcmId "g1" and mob "555". With fewer than six parts, the whole text
			// stays as the message and the other fields stay empty; parts after the sixth are
			// ignored.
			if (parts.length >= 6)
			{
				mess=parts[0];
				gcmId=parts[1];
				imei=parts[2];
				name=parts[3];
				email=parts[4];
				mob=parts[5];
			}
			ConnectDB cd=new ConnectDB(getApplicationContext());
			cd.insert(imei, gcmId, email, name, mess, name);
			// Checked before insertverify runs, so only the first message from a new triple takes
			// the branch below.
			String verified=cd.getverify(gcmId, email, mob);
			String checkuser=cd.getuser(gcmId);
			if(!verified.equals("yes"))
			{
				cd.insertverify(gcmId, email, mob);
				// Senders whose email is "server" in any case are kept out of the image table.
				// They still reach insertadmin with whatever image getimage returns.
				if(checkuser.equals("no") && !(email.equalsIgnoreCase("server")))
				{
					cd.insertimage(name, email, gcmId, imei, mob, null);
				}
				byte[] b=cd.getimage(gcmId);
				cd.insertadmin(name, email, gcmId, imei, mob,b);
			}

			ActivityManager am = (ActivityManager) 
					getSystemService(ACTIVITY_SERVICE);

			// Asks for at most the top task; the list can be empty, which the log line and the
			// check below both handle.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			Log.d("topActivity", "CURRENT Activity ::"
					+ (taskInfo.isEmpty() ? "none" : taskInfo.get(0).topActivity.getClassName()));
			
			AudioManager aud = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			
			switch (aud.getRingerMode()) {
	        case AudioManager.RINGER_MODE_SILENT:
	            break;

	        case AudioManager.RINGER_MODE_VIBRATE:
	            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	            v.vibrate(2000);
	            break;

	        case AudioManager.RINGER_MODE_NORMAL:
	        	MediaPlayer mp=MediaPlayer.create(getApplicationContext(), R.raw.tune);
	        	try {
					mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Frees the player once the tune ends, so each incoming message's player releases
				// its resources after playing.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
	            break;

	        default:
	            
	        }
			
			// A notification is posted only when there is no task or the top activity is none of
			// the five app screens. SendMessage and RegisteredDevices get a broadcast on the
			// action "com.zalrivo.gcmmessenger" instead. The other three screens get neither.
			if(taskInfo.isEmpty() || (!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.SendMessage") && 
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.RegisteredDevices") && 
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.MainActivity") && 
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.Register") &&
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.GCM_Messanger")))
			sendNotification(mess, name);
			else if(taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.SendMessage") ||
					taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.RegisteredDevices"))
			{
				Intent i=new Intent("com.zalrivo.gcmmessenger");
				sendBroadcast(i);
			}
		}
		// Reached for every intent, including ones with an empty or missing message.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts or replaces the single app notification, and increases the unread count kept in
	 * preferences.
	 */
	private void sendNotification(String msg,String name) {
		mNotificationManager = (NotificationManager)
				this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i=new Intent(this,RegisteredDevices.class);
		i.putExtra("activity", "active");
		
		prefs=getSharedPreferences("regid", MODE_PRIVATE);
		notificationCount=prefs.getInt("n", 0);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				i, 0);
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_notification)
		.setTicker("message from "+name)
		.setContentText(name+" : "+msg)
		.setNumber(++notificationCount);
		
		
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("notid", NOTIFICATION_ID);
		edit.putInt("n", notificationCount);
		edit.commit();
		
		if(notificationCount>1)
			mBuilder.setContentTitle(String.valueOf(notificationCount)+" messages");
		else
			mBuilder.setContentTitle("message from "+name);
		
		mBuilder.setContentIntent(contentIntent);
		// The fixed NOTIFICATION_ID makes each new notification replace the previous one rather
		// than stack.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


}
