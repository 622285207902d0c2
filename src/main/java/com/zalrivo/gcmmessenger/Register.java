/*
 * Collects a name, email and mobile number, gets a GCM registration id in the background and posts
 * it with the device id to the server's register.php. Success is judged by the "regid" preference:
 * registerPrefs stores the id, and postonserver blanks it again when the server does not answer
 * 200. RegisterTask starts itself again until that preference is non-empty or five attempts have
 * run. A dialog then reports the outcome, and its OK button, steered by state, either opens the
 * device list or closes the screen.
 */
package com.zalrivo.gcmmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Register extends Activity implements OnClickListener {
	Button registerButton;
	EditText nameField, emailField, mobileField;
	String regId, name, email, mobile, imei;
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	/**
	 * Because it is static, the count is shared by every instance of this screen in the process
	 * until it is reset after the fifth failure.
	 */
	static int attempts = 0;
	/**
	 * 0 when idle, 1 after success and 2 after the final failure; the dialog's OK button reads it.
	 */
	int state = 0;
	AsyncTask<String, Integer, String> registerTask;
	TextView infoLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitle("Register");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = getSharedPreferences("regid", MODE_PRIVATE);
		nameField = (EditText) findViewById(R.id.editText1);
		emailField = (EditText) findViewById(R.id.editText2);
		mobileField = (EditText) findViewById(R.id.editText3);
		// The starting intent must carry extras, because getExtras() is dereferenced here; a
		// missing "name" or "email" key just leaves that field empty.
		nameField.setText(getIntent().getExtras().getString("name"));
		emailField.setText(getIntent().getExtras().getString("email"));
		registerButton = (Button) findViewById(R.id.button1);
		registerButton.setOnClickListener(this);
		infoLink = (TextView) findViewById(R.id.tv1);
		infoLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		infoLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(Register.this);
				ab.setTitle("Info");
				ab.setMessage("This number will act as security key.The other user have to input your mobile number initially to start conversation with you.\nPlease make sure that you do not enter country code or 0 along with your mobile number.\nEx: 9876543210");
				ab.setIcon(R.drawable.info);
				ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ab.create();
				ab.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			name = nameField.getText().toString();
			email = emailField.getText().toString();
			mobile = mobileField.getText().toString();
			// Registration starts only when all three fields are filled and the number does not
			// begin with "+"; otherwise the click does nothing. Disabling the button stops a
			// second click from launching a parallel task.
			if (!name.equals("") && !email.equals("")
					&& !mobile.equals("")) {
				if (!mobile.startsWith("+")) {
					registerButton.setEnabled(false);
					registerTask = new RegisterTask();
					registerTask.execute(SENDER_ID);
				}
			}
			break;
		}
	}

	// Registers with GCM, retrying up to five attempts
	class RegisterTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The count goes up before each try, so the dialog shows 1/5 on the first run and 5/5
			// on the last.
			attempts++;

			pd = new ProgressDialog(Register.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Registering your Device..!!!\nTrying attempt "
					+ attempts + "/5.");
			pd.setCancelable(false);
			pd.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.progressdialog));
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			try {
				// If register throws, registerPrefs and postonserver are skipped and regId keeps
				// whatever value it held, so the returned result is not used to judge success.
				regId = gcm.register(params[0]);
				registerPrefs(regId);
				postonserver();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			return regId;
		}

		@Override
		protected void onPostExecute(String result) {
			// Success is read from the stored preference, not from result, so it also catches a
			// server rejection that postonserver cleared.
			String id = prefs.getString("regid", "");
			if (pd.isShowing())
				pd.dismiss();
			if (!id.equals("")) {
				registerTask.cancel(true);
				showDialog(
						"Successfull",
						"your device registered successfully",
						getResources().getDrawable(R.drawable.success));
				state = 1;
			} else {
				registerTask.cancel(true);
				// Example: attempts runs 1, 2, 3, 4, and a new task is chained after each failure;
				// the fifth failure shows the error dialog and sets the counter back to 0.
				if (attempts == 5) {
					showDialog("Error", "Please try after some time",
							getResources().getDrawable(R.drawable.fail));
					attempts = 0;
					state = 2;
				} else
					registerTask = new RegisterTask().execute(SENDER_ID);
			}
			super.onPostExecute(result);

		}

	}

	/**
	 * Called on the background thread from doInBackground; it saves the id, the form values and
	 * the device id in one commit.
	 */
	public void registerPrefs(String regid) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		edit = prefs.edit();
		edit.putString("regid", regid);
		edit.putString("name", name);
		edit.putString("email", email);
		edit.putString("imei", imei);
		edit.putString("mob", mobile);
		edit.commit();
	}

	public void postonserver() {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(
				prefs.getString("server", getString(R.string.server)) + "register.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("regid", regId));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("mob", mobile));
		boolean posted = false;
		try {
			post.setEntity(new UrlEncodedFormEntity(params));
			// Only an HTTP 200 counts as posted; any exception leaves posted false.
			posted = client.execute(post).getStatusLine().getStatusCode() == 200;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the server did not take the registration: keep none, so that it is tried again
		if (!posted)
			prefs.edit().putString("regid", "").commit();
	}

	public void showDialog(String title, String message, Drawable icon) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(title);
		ab.setCancelable(false);
		ab.setMessage(message);
		ab.setIcon(icon);
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After success, OK opens the device list; after the final failure (state 2) it
				// closes this screen.
				if (state == 1)
					showdevices();
				dialog.dismiss();
				if (state == 2) {
					state = 0;
					finish();
				}
			}
		});
		ab.create();
		ab.show();
	}

	/**
	 * Opens the device list on the "all" tab and closes registration, so back does not return
	 * here.
	 */
	public void showdevices() {
		Intent i = new Intent(getApplicationContext(), RegisteredDevices.class);
		i.putExtra("activity", "all");
		startActivity(i);
		state = 0;
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button returns to GCM_Messanger by starting it anew and finishing this
			// screen.
			Intent i = new Intent(getApplicationContext(), GCM_Messanger.class);
			startActivity(i);
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}


}
