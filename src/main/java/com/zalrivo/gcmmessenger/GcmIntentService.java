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
	NotificationCompat.Builder builder;
	SharedPreferences prefs;
	static int notificationCount=0;
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String avail="";
		String user="";
		String lname="";
		String lemail="";
		String lmob="";
		String mess=intent.getExtras().getString("message");
		if (mess != null && mess.toString().equals("") == false)
		{
			// payload: message^gcm_id^imei^name^email^mob
			String[] StringAll=mess.split("\\^");
			int StringLength=StringAll.length;
			if (StringLength >= 6)
			{
				mess=StringAll[0];
				avail=StringAll[1];
				lname=StringAll[2];
				user=StringAll[3];
				lemail=StringAll[4];
				lmob=StringAll[5];
			}
			ConnectDB cd=new ConnectDB(getApplicationContext());
			cd.insert(lname.toString(), avail.toString(), lemail.toString(), user.toString(), mess.toString(), user.toString());
			String ss=cd.getverify(avail.toString(), lemail.toString(), lmob.toString());
			String checkuser=cd.getuser(avail);
			if(ss.equals("yes"))
			{
				
			}
			else
			{
				cd.insertverify(avail, lemail, lmob);
				if(checkuser.equals("no") && !(lemail.equalsIgnoreCase("server")))
				{
					cd.insertimage(user, lemail, avail, lname, lmob, null);
				}
				byte[] b=cd.getimage(avail);
				cd.insertadmin(user, lemail, avail, lname, lmob,b);
			}

			ActivityManager am = (ActivityManager) 
					getSystemService(ACTIVITY_SERVICE);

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
			
			if(taskInfo.isEmpty() || (!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.SendMessage") && 
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.RegisteredDevices") && 
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.MainActivity") && 
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.Register") &&
					!taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.GCM_Messanger")))
			sendNotification(mess.toString(), user.toString());
			else if(taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.SendMessage") ||
					taskInfo.get(0).topActivity.getClassName().equals("com.zalrivo.gcmmessenger.RegisteredDevices"))
			{
				Intent i=new Intent("com.zalrivo.gcmmessenger");
				sendBroadcast(i);
			}
			
			if(!taskInfo.isEmpty())
				taskInfo.get(0).topActivity.getPackageName();
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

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
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


}
