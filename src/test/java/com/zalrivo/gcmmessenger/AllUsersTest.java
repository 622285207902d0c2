/*
 * Checks the first tab against a stub server that holds this phone and two others, with u1 having
 * a picture and u2 none. The tab downloads the server's users into ConnectDB, lists the verified
 * ones plus a "server" row, and reveals the others through the e-mail filter. Tapping an
 * unverified user opens a mobile-number dialog. A correct number, typed or picked from contacts,
 * marks the user verified and opens SendMessage.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllUsersTest {
	RegisteredDevices tabs;
	AllUsers allUsers;
	ListView lv;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.registered();
		Phone.otherPhone("me", "Asha", "asha@example.com", "9876543210");
		Phone.otherPhone("u1", "Ravi", "ravi@example.com", "9000000001");
		Phone.otherPhoneUploads("u1", Color.RED);
		Phone.otherPhone("u2", "Mina", "mina@example.com", "9000000002");
		tabs = Robolectric.buildActivity(RegisteredDevices.class, new Intent().putExtra("activity", "all")).setup().get();
		Phone.idle();
		allUsers = (AllUsers) tabs.getSupportFragmentManager().getFragments().get(0);
		lv = (ListView) tabs.findViewById(R.id.listView1);
	}

	/**
	 * Joins the name shown in every adapter row, separated by spaces.
	 */
	private String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textView1)).getText()).append(' ');
		return names.toString().trim();
	}

	/**
	 * Filters by the typed text and taps the first row, so the text must leave the wanted user in
	 * row 0; returns the latest dialog, or null if none was shown.
	 */
	private AlertDialog tap(String email) {
		((EditText) tabs.findViewById(R.id.et)).setText(email);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Phone.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent chat() {
		return shadowOf(tabs).getNextStartedActivity();
	}

	@Test
	public void downloadsUsersSkipsItselfListsVerifiedAndFiltersByEmail() throws Exception {
		// Only the "server" row shows at first; two users are stored, so the entry for this
		// phone's own regid was skipped, and only u1 got a picture.
		assertEquals("server", names());
		ArrayList<HashMap<String, Object>> stored = new ConnectDB(tabs).getallusers();
		assertEquals(2, stored.size());
		assertEquals("Ravi", stored.get(0).get("name"));
		assertNotNull(stored.get(0).get("image"));
		assertNull(stored.get(1).get("image"));

		((EditText) tabs.findViewById(R.id.et)).setText("MINA@");
		// The query matches in any case, while the bare name without the @ leaves u2 hidden.
		assertEquals("Mina", names());
		((EditText) tabs.findViewById(R.id.et)).setText("mina");
		assertEquals("server", names());
	}

	@Test
	public void refreshDownloadsAgainAndAnEmptyDownloadToasts() throws Exception {
		Phone.otherPhone("u3", "Tom", "tom@example.com", "9000000003");
		allUsers.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Phone.idle();
		assertEquals(3, new ConnectDB(tabs).getallusers().size());
		assertNull(ShadowToast.getTextOfLatestToast());

		// The new stub has no users, so the next download comes back empty, shows a toast and
		// hides the filter field.
		Phone.start();
		allUsers.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Phone.idle();
		assertEquals("error in retrieving", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tabs.findViewById(R.id.et).getVisibility());
	}

	@Test
	public void aPictureThatCannotBeDecodedIsLeftOut() throws Exception {
		// Makes Robolectric refuse undecodable bytes, so u2's upload cannot become a bitmap and
		// its image stays null while u1's is kept.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Phone.otherPhoneUploads("u2", "not a picture".getBytes());
		allUsers.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Phone.idle();
		ArrayList<HashMap<String, Object>> stored = new ConnectDB(tabs).getallusers();
		assertNotNull(stored.get(0).get("image"));
		assertNull(stored.get(1).get("image"));
	}

	@Test
	public void verifiesByMobileNumberThenOpensTheChat() throws Exception {
		AlertDialog dialog = tap("ravi@");
		assertEquals("Verification", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText("9000000009");
		// A wrong number and then an empty field each give their own toast and open no chat.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("please enter correct mobile number.", ShadowToast.getTextOfLatestToast());
		dialog = tap("ravi@");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("please enter the mobile number first.", ShadowToast.getTextOfLatestToast());
		assertNull(chat());

		dialog = tap("ravi@");
		((EditText) shadowOf(dialog).getView()).setText("9000000001");
		// The registered number verifies u1 and starts SendMessage with its regid, IMEI, the
		// origin tab and the picture.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("verification successfull", ShadowToast.getTextOfLatestToast());
		Intent chat = chat();
		assertEquals(SendMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals("u1", chat.getStringExtra("gcm_id"));
		assertEquals("imei-u1", chat.getStringExtra("imei"));
		assertEquals("all", chat.getStringExtra("activity"));
		assertNotNull(chat.getParcelableExtra("image"));

		// now verified: listed, and opened at once
		tabs = Robolectric.buildActivity(RegisteredDevices.class, new Intent().putExtra("activity", "all")).setup().get();
		lv = (ListView) tabs.findViewById(R.id.listView1);
		assertEquals("server Ravi", names());
		// After this reset, a null from tap proves that no dialog appeared.
		ShadowAlertDialog.reset();
		assertNull(tap("ravi@"));
		assertEquals("u1", chat().getStringExtra("gcm_id"));
		// The server row opens a chat addressed to regid "server".
		assertNull(tap("serv"));
		assertEquals("server", chat().getStringExtra("gcm_id"));
	}

	@Test
	public void verifiesByAPickedContactWithoutCountryCode() throws Exception {
		Robolectric.setupContentProvider(Picked.class, "com.android.contacts");
		// The picked contact's number carries a prefix before the ten digits registered for u2 and
		// must still match.
		Picked.number = "+919000000002";
		// The neutral button starts the contact picker; the result points at contact 7, the id
		// Picked returns.
		tap("mina@").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Phone.idle();
		Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		Phone.idle();
		assertEquals("verification successfull", ShadowToast.getTextOfLatestToast());
		assertEquals("u2", chat().getStringExtra("gcm_id"));
		// The verification is stored and looked up by regid, e-mail and the bare number.
		assertEquals("yes", new ConnectDB(tabs).getverify("u2", "mina@example.com", "9000000002"));
	}
}
