/*
 * Exercises the chat screen against the stub server. setUp registers this phone, posts one message
 * to send.php for the id me and delivers it, so each test starts with one stored message from the
 * contact u1. The main test sends through the UI and checks, in turn, the queued push, the list,
 * the local database through ConnectDB, a reply arriving while the chat is open, a failed send and
 * the back key.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.registered();
		// Push text is caret-separated: message, sender id, IMEI, name, email, mobile; here the
		// text hi comes from sender u1.
		Phone.post("send.php", "regid", "me", "message", "hi^u1^imei-u1^Ravi^ravi@example.com^9000000001");
		Phone.deliverPushes();
	}

	@SuppressWarnings("unchecked")
	private String row(ListView lv, int i) {
		// Each list row is a HashMap from the adapter, of which only the message entry is read.
		return ((HashMap<String, String>) lv.getAdapter().getItem(i)).get("message");
	}

	@Test
	public void sendsThroughTheServerStoresItAndShowsTheReply() throws Exception {
		Intent open = new Intent().putExtra("gcm_id", "u1").putExtra("imei", "imei-u1").putExtra("name", "Ravi")
				.putExtra("email", "ravi@example.com").putExtra("activity", "active");
		SendMessage chat = Robolectric.buildActivity(SendMessage.class, open).setup().get();
		ListView lv = (ListView) chat.findViewById(R.id.listView1);
		assertEquals("Ravi", chat.getTitle());
		assertEquals("hi", row(lv, 0));

		chat.findViewById(R.id.button1).performClick();
		// Tapping send with the field still empty must queue nothing for u1.
		assertTrue(Phone.server.takePushes("u1").isEmpty());
		EditText field = (EditText) chat.findViewById(R.id.editText1);
		field.setText("hello Ravi");
		chat.findViewById(R.id.button1).performClick();
		Phone.idle();
		// The outgoing push packs the text with this phone's own id, IMEI, name, email and mobile,
		// in the same order as incoming ones. takePushes also empties the queue, so later checks
		// see only new messages.
		assertEquals(Arrays.asList("hello Ravi^me^356938035643809^Asha^asha@example.com^9876543210"), Phone.server.takePushes("u1"));
		// A sent message clears the field and becomes the second row.
		assertEquals("", field.getText().toString());
		assertEquals("hello Ravi", row(lv, 1));
		assertEquals("Asha", new ConnectDB(chat).gettypes("u1")[1]);

		// With SendMessage named as the top screen, the reply delivered next is expected to land
		// in this open list as the third row.
		Phone.onTop(SendMessage.class.getName());
		Phone.post("send.php", "regid", "me", "message", "fine^u1^imei-u1^Ravi^ravi@example.com^9000000001");
		Phone.deliverPushes();
		assertEquals("fine", row(lv, 2));

		// After the server stops, the send fails: a toast reports it, the text stays in the field
		// and the database still holds only the three earlier messages.
		Phone.server.stop();
		field.setText("still there?");
		chat.findViewById(R.id.button1).performClick();
		Phone.idle();
		assertEquals("message not sent", ShadowToast.getTextOfLatestToast());
		assertEquals("still there?", field.getText().toString());
		assertEquals(3, new ConnectDB(chat).getmessages("u1").length);

		// Back returns to the tabs with the same activity extra the chat was opened with.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(chat).getNextStartedActivity();
		assertEquals(RegisteredDevices.class.getName(), back.getComponent().getClassName());
		assertEquals("active", back.getStringExtra("activity"));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aConversationWithoutMessagesShowsNoneOfAnother() {
		ConnectDB db = new ConnectDB(RuntimeEnvironment.getApplication());
		// Only u1 got a message in setUp, so the count is 1 for u1 and 0 for an id never used.
		assertEquals(1, db.getmessages("u1").length);
		assertEquals(0, db.getmessages("u2").length);
	}
}
