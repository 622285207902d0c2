/*
 * Checks the third tab, which lists one row per conversation with its latest message. setUp fills
 * the local store through three real pushes from the stub server, so each test starts with two
 * conversations, and u1 has also uploaded a picture.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActiveUsersTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.registered();
		Phone.otherPhone("u1", "Ravi", "ravi@example.com", "9000000001");
		Phone.otherPhoneUploads("u1", 0xff00ff00);
		// Ravi and Tom write; Tom is not on the server's list
		Phone.post("send.php", "regid", "me", "message", "hi^u1^imei-u1^Ravi^ravi@example.com^9000000001");
		Phone.post("send.php", "regid", "me", "message", "still there?^u1^imei-u1^Ravi^ravi@example.com^9000000001");
		Phone.post("send.php", "regid", "me", "message", "hello^u9^imei-u9^Tom^tom@example.com^9000000009");
		Phone.deliverPushes();
	}

	/**
	 * Switches to tab 2 and idles so its fragment is created; the fragment list is taken to follow
	 * tab order. Measuring and laying out the list gives it child views to click.
	 */
	private ListView activeUsers(RegisteredDevices tabs) {
		tabs.getActionBar().setSelectedNavigationItem(2);
		Phone.idle();
		ListView lv = (ListView) tabs.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.listView1);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	/**
	 * Renders one adapter row and reads one of its text views.
	 */
	private String text(ListView lv, int row, int id) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachConversationWithItsLastMessageAndOpensTheChat() throws Exception {
		RegisteredDevices tabs = Robolectric.buildActivity(RegisteredDevices.class, new Intent().putExtra("activity", "all")).setup().get();
		ListView lv = activeUsers(tabs);
		assertEquals(2, lv.getCount());
		// The starting order of the two rows is not fixed by the test, so u1's row is found by
		// name.
		int ravi = text(lv, 0, R.id.textView1).equals("Ravi") ? 0 : 1;
		assertEquals("still there?", text(lv, ravi, R.id.textView2));
		// With the tabs screen in front the push counts as in-app, and the open list must move u1
		// to the top with the new text.
		Phone.onTop(RegisteredDevices.class.getName());
		Phone.post("send.php", "regid", "me", "message", "call me^u1^imei-u1^Ravi^ravi@example.com^9000000001");
		Phone.deliverPushes();
		assertEquals("Ravi", text(lv, 0, R.id.textView1));
		assertEquals("call me", text(lv, 0, R.id.textView2));

		// Laid out again because the rows changed after the first layout.
		lv.layout(0, 0, 480, 800);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent chat = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SendMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals("u1", chat.getStringExtra("gcm_id"));
		assertEquals("active", chat.getStringExtra("activity"));
		assertNotNull(chat.getParcelableExtra("image"));
	}

	@Test
	public void aUserNoLongerOnTheServerIsRemoved() {
		RegisteredDevices tabs = Robolectric.buildActivity(RegisteredDevices.class, new Intent().putExtra("activity", "all")).setup().get();
		ListView lv = activeUsers(tabs);
		int tom = text(lv, 0, R.id.textView1).equals("Tom") ? 0 : 1;
		// Tapping the row of a sender missing from the server must show a toast, open nothing,
		// drop the row and delete that sender's stored messages.
		lv.performItemClick(lv.getChildAt(tom), tom, tom);
		assertEquals("User no longer exists", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tabs).getNextStartedActivity());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(0, new ConnectDB(tabs).getmessages("u9").length);
	}
}
