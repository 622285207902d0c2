/*
 * The activity is its own button listener, so onClick is the only way onward; the fields are read
 * at tap time and passed to Register as the "name" and "email" extras.
 */
package com.zalrivo.gcmmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

// Welcome screen: takes a name and an e-mail and hands them on to Register
public class GCM_Messanger extends Activity implements OnClickListener {
	EditText nameField, emailField;
	Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gcm_messanger);
		nameField = (EditText) findViewById(R.id.editText1);
		emailField = (EditText) findViewById(R.id.editText2);
		nextButton = (Button) findViewById(R.id.button1);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = nameField.getText().toString();
		String email = emailField.getText().toString();
		// Both texts must be non-empty, otherwise the tap does nothing and shows no message.
		if (!name.equals("") && !email.equals("")) {
			Intent i = new Intent(getApplicationContext(), Register.class);
			i.putExtra("name", name);
			i.putExtra("email", email);
			startActivity(i);
			// Finishing removes this screen, so back from Register does not return here.
			finish();
		}
	}
}
