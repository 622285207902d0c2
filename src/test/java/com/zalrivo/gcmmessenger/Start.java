package com.zalrivo.gcmmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, as a phone does it when the app icon is tapped: starts the stub
 * server, points the app's server setting at it, launches MainActivity and, after the splash, opens
 * the screen that it started, then prints which screen shows. Not a test: run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Phone.start();
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(screen);
		Thread.sleep(5500);
		Phone.idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			Class<Activity> opened = (Class<Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(opened, next).setup().get();
			Phone.idle();
			show(screen);
		} else if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Phone.server.stop();
	}

	private static void show(Activity screen) {
		System.out.println("showing " + screen.getClass().getName() + " titled \"" + screen.getTitle() + "\"");
	}
}
