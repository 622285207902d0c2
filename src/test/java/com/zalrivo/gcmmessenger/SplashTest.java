/*
 * Checks where the splash screen leads. afterSplash sleeps 5.5 seconds, runs Phone.idle() and
 * returns the activity the splash started, or null. A phone with no stored regid goes to the
 * welcome screen, and one with a regid goes to the tabs on the all tab. With no network the splash
 * starts nothing and shows a toast, and a back press during the splash keeps it from moving on.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Intent afterSplash(MainActivity splash) throws InterruptedException {
		// This is real wall-clock time, so each call adds 5.5 seconds to the run.
		Thread.sleep(5500);
		Phone.idle();
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunOpensWelcomeAndRegisteredRunOpensAllUsersTab() throws Exception {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(GCM_Messanger.class.getName(), afterSplash(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// A non-empty regid is the only change between the two runs, so it alone sends the second
		// splash to the tabs.
		Phone.prefs().edit().putString("regid", "abc").commit();
		Intent next = afterSplash(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(RegisteredDevices.class.getName(), next.getComponent().getClassName());
		assertEquals("all", next.getStringExtra("activity"));
	}

	@Test
	public void noNetworkToastsAndBackEndsTheSplash() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two splashes run together: the first is left alone, while the second gets back before
		// its wait ends and must then start nothing.
		MainActivity left = Robolectric.buildActivity(MainActivity.class).setup().get();
		left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The offline splash also starts nothing, and its toast is read only after the wait.
		assertNull(afterSplash(offline));
		assertEquals("please activate your internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(left).getNextStartedActivity());
	}
}
