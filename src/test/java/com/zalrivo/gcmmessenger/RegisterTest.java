/*
 * Drives the registration screen under Robolectric. Each test opens it with a name and email in
 * the intent, types a mobile number and taps the button, then checks the dialog shown, the saved
 * preferences and, through the server's admin listing, what reached the server. The helpers fix
 * that order: the text is set before the click, and Phone.idle() follows the click before any
 * assertion reads the latest dialog. setUp calls Phone.start() before every test.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private Register open() {
		Intent i = new Intent().putExtra("name", "Asha").putExtra("email", "asha@example.com");
		// setup() takes the activity through create, start and resume, so its views exist for
		// findViewById.
		return Robolectric.buildActivity(Register.class, i).setup().get();
	}

	private void register(Register screen, String mobile) {
		((EditText) screen.findViewById(R.id.editText3)).setText(mobile);
		screen.findViewById(R.id.button1).performClick();
		Phone.idle();
	}

	@Test
	public void registersWithGcmAndTheServerThenOpensTheTabs() throws Exception {
		Register screen = open();
		register(screen, "9876543210");
		// getLatestAlertDialog gives only the most recent dialog, so each check reads it right
		// after the action that should show it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Successfull", shadowOf(dialog).getTitle());
		String regid = Phone.prefs().getString("regid", "");
		// The stored id comes from the GCM stub, so it is checked only for being non-empty and is
		// then matched against the server's record.
		assertFalse(regid.equals(""));
		assertEquals("356938035643809", Phone.prefs().getString("imei", ""));
		assertEquals("9876543210", Phone.prefs().getString("mob", ""));
		// The admin listing proves the POST reached the server: the JSON must hold the stored id
		// under gcm_id and the typed email.
		String users = Phone.get("jsonfile.php?name=admin&pass=PASSWORD_PLACEHOLDER");
		// The response is passed as the failure message, so a failing run prints what the server
		// held.
		assertTrue(users, users.contains("\"gcm_id\":\"" + regid + "\"") && users.contains("asha@example.com"));

		// Only tapping the dialog's positive button moves on: the tabs screen is expected on the
		// all tab, and this screen finishing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(RegisteredDevices.class.getName(), next.getComponent().getClassName());
		assertEquals("all", next.getStringExtra("activity"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void refusesAMissingFieldOrACountryCode() {
		Register screen = open();
		// An empty number and one written with a country code must both be rejected before any
		// dialog or registration, so no dialog exists and regid stays at its default.
		register(screen, "");
		register(screen, "+919876543210");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", Phone.prefs().getString("regid", ""));
	}

	@Test
	public void givesUpAfterFiveAttemptsWithoutNetwork() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network the GCM stub's register() throws, so every attempt fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		Register screen = open();
		register(screen, "9876543210");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		// After giving up, the static counter is expected back at 0, so a later registration
		// starts a fresh count.
		assertEquals(0, Register.attempts);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(screen.isFinishing());
		// Dismissing the error finishes the screen without starting another activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aFailedPostToTheServerIsRetriedThenReported() {
		// With the server stopped, GCM registration can still succeed while the POST fails; an
		// error dialog and no stored regid are expected, so the id must be kept only after the
		// server answers.
		Phone.server.stop();
		register(open(), "9876543210");
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("", Phone.prefs().getString("regid", ""));
	}

	@Test
	public void infoLinkAndUpButton() {
		Register screen = open();
		screen.findViewById(R.id.tv1).performClick();
		assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The home item is expected to lead back to the welcome screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(GCM_Messanger.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
