/*
 * Shows a splash screen with two image animations, then waits five seconds on a background thread
 * to decide where to go. A stored registration id in the "regid" preferences opens the device
 * list, while no stored id opens registration. If no network is connected, only a toast is shown.
 * The back key sets a flag that the waiting thread reads, so leaving early means no screen is
 * started.
 */
package com.zalrivo.gcmmessenger;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

public class MainActivity extends Activity {

	SharedPreferences prefs;
	/**
	 * Set to "connected" as soon as any network reports CONNECTED; nothing ever resets it.
	 */
	String connectionState = "";
	/**
	 * Becomes 1 when back is pressed during the splash; the splash thread then neither starts a
	 * screen nor finishes.
	 */
	int exitRequested = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("regid", MODE_PRIVATE);
		getActionBar().hide();
		ImageView iv = (ImageView) findViewById(R.id.iv);

		ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(iv, "scaleX", 0, 1);
		ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(iv, "scaleY", 0, 1);
		ObjectAnimator rotateClockWise = ObjectAnimator.ofFloat(iv, "rotation",
				0, 360);

		ImageView iv1 = (ImageView) findViewById(R.id.iv1);

		// Starting at zero scale keeps the second image hidden until growIn begins after its start
		// delay.
		iv1.setScaleX(0f);
		iv1.setScaleY(0f);

		ObjectAnimator scaleX = ObjectAnimator.ofFloat(iv1, "scaleX", 0f, 1.0f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(iv1, "scaleY", 0f, 1.0f);

		AnimatorSet growIn = new AnimatorSet();
		growIn.play(scaleX).with(scaleY);
		growIn.setDuration(2500);
		// Both sets last 2500 ms, so with this delay iv1 starts growing just as iv finishes
		// spinning in, and it ends at 5000 ms, when the splash thread wakes.
		growIn.setStartDelay(2500);

		AnimatorSet spinIn = new AnimatorSet();
		spinIn.play(scaleXIn).with(scaleYIn).with(rotateClockWise);
		spinIn.setDuration(2500);

		spinIn.start();
		growIn.start();

		// Splash delay: check connectivity, then open registration or the device list
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm != null) {
						NetworkInfo[] networks = cm.getAllNetworkInfo();
						if (networks != null)
							for (int i = 0; i < networks.length; i++) {
								if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
									connectionState = "connected";

								}
							}
					}
					// Connectivity is checked once before this wait, so a network that connects
					// during these five seconds is not seen.
					Thread.sleep(5000);
					if (exitRequested == 0) {
						if (connectionState.equalsIgnoreCase("connected")) {
							if (prefs.getString("regid", "").equals("")) {
								startActivity(new Intent(MainActivity.this,
										GCM_Messanger.class));
							} else {
								Intent i = new Intent(getApplicationContext(),
										RegisteredDevices.class);
								i.putExtra("activity", "all");
								startActivity(i);
							}
						} else {
							// A Toast has to be shown from the UI thread, and this code runs on
							// the background thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(),
											"please activate your internet connection",
											Toast.LENGTH_LONG).show();
								}
							});
						}
						// Closes the splash in every branch, so back does not return to it.
						finish();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitRequested = 1;
			finish();
		}
		// The key still gets the default handling after the flag is set.
		return (super.onKeyDown(keyCode, event));

	}
}
