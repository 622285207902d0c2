/*
 * Shows one conversation from ConnectDB and sends new messages in it. setlist builds the list and
 * runs again after each successful send and on every refresh broadcast received while the screen
 * is in front. SendTask posts the text and stores it locally only after the server answers 200.
 * Back and the home arrow both go through back(), which reopens RegisteredDevices on the tab named
 * by the "activity" extra.
 */
package com.zalrivo.gcmmessenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// Chat with one user: the conversation from ConnectDB and a field to send a message
public class SendMessage extends Activity implements OnClickListener {
	/**
	 * The other user's details from the starting intent; gcm_id keys every ConnectDB query and
	 * names the recipient in SendTask.
	 */
	String gcm_id, imei, name, email, activity;
	Bitmap image;
	ListView lv;
	EditText messageField;
	Button sendButton;
	ConnectDB connectDb;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		Bundle bd = getIntent().getExtras();
		gcm_id = bd.getString("gcm_id");
		imei = bd.getString("imei");
		name = bd.getString("name");
		email = bd.getString("email");
		activity = bd.getString("activity");
		image = bd.getParcelable("image");
		setTitle(name);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The same preferences file holds this phone's own identity and the server base URL.
		prefs = getSharedPreferences("regid", MODE_PRIVATE);
		connectDb = new ConnectDB(this);
		((ImageView) findViewById(R.id.imageView1)).setImageBitmap(image);
		lv = (ListView) findViewById(R.id.listView1);
		messageField = (EditText) findViewById(R.id.editText1);
		sendButton = (Button) findViewById(R.id.button1);
		sendButton.setOnClickListener(this);
		setlist();
	}

	/**
	 * Makes one row per stored message: text1 holds the text, and text2 holds the type value (the
	 * sender's name, as GcmTest shows), two spaces and the time. The three arrays must line up by
	 * index, with types and times at least as long as messages.
	 */
	public void setlist() {
		String[] messages = connectDb.getmessages(gcm_id);
		String[] types = connectDb.gettypes(gcm_id);
		String[] times = connectDb.gettimes(gcm_id);
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < messages.length; i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("message", messages[i]);
			hm.put("type", types[i] + "  " + times[i]);
			data.add(hm);
		}
		lv.setAdapter(new SimpleAdapter(this, data,
				android.R.layout.simple_list_item_2, new String[] { "message",
						"type" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
		// Scrolls to the newest row at the bottom.
		lv.setSelection(data.size() - 1);
	}

	@Override
	public void onClick(View v) {
		String message = messageField.getText().toString();
		if (!message.equals("")) {
			new SendTask().execute(message);
		}
	}

	// Posts the message to the server, which pushes it to the user's device
	class SendTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			// send.php is appended directly, so the saved base must end with a slash; the string
			// resource is used only when no server is saved.
			HttpPost post = new HttpPost(prefs.getString("server", getString(R.string.server)) + "send.php");
			// The text is followed by this phone's own regid, IMEI, name, e-mail and mobile,
			// joined by carets, so the receiver learns who wrote; after Phone.registered, "hi"
			// becomes "hi^me^<imei>^<name>^<email>^<mob>".
			String payload = params[0] + "^" + prefs.getString("regid", "")
					+ "^" + prefs.getString("imei", "") + "^"
					+ prefs.getString("name", "") + "^"
					+ prefs.getString("email", "") + "^"
					+ prefs.getString("mob", "");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("regid", gcm_id));
			pairs.add(new BasicNameValuePair("message", payload));
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				// A status other than 200 or an I/O error yields null, which onPostExecute takes
				// as failure.
				if (client.execute(post).getStatusLine().getStatusCode() != 200)
					return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(SendMessage.this, "message not sent", Toast.LENGTH_LONG).show();
				return;
			}
			// The message is kept locally only once the server has taken it, with this phone's own
			// name as the sender.
			connectDb.insert(imei, gcm_id, email, name, result,
					prefs.getString("name", ""));
			messageField.setText("");
			setlist();
			super.onPostExecute(result);
		}
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setlist();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so the list refreshes only while this screen is
		// resumed.
		registerReceiver(refreshReceiver, new IntentFilter(
				"com.zalrivo.gcmmessenger"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * Hands the origin tab name back so the tabs screen reopens where the chat was started.
	 */
	public void back() {
		Intent i = new Intent(getApplicationContext(), RegisteredDevices.class);
		i.putExtra("activity", activity);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			back();
		return super.onOptionsItemSelected(item);
	}
}
