/*
 * Checks the welcome screen's gate: with only the name filled the button starts nothing, and with
 * the email also filled it starts an intent that, handed to a Register activity, fills that
 * screen's name and email fields.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void handsNameAndEmailToRegisterOnceBothAreFilled() {
		GCM_Messanger welcome = Robolectric.buildActivity(GCM_Messanger.class).setup().get();
		((EditText) welcome.findViewById(R.id.editText1)).setText("Asha");
		welcome.findViewById(R.id.button1).performClick();
		// getNextStartedActivity also removes the intent it returns, so this null proves the first
		// click started nothing, and the later call sees only the second click's intent.
		assertNull(shadowOf(welcome).getNextStartedActivity());

		((EditText) welcome.findViewById(R.id.editText2)).setText("asha@example.com");
		welcome.findViewById(R.id.button1).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Register register = Robolectric.buildActivity(Register.class, next).setup().get();
		assertEquals("Asha", ((EditText) register.findViewById(R.id.editText1)).getText().toString());
		assertEquals("asha@example.com", ((EditText) register.findViewById(R.id.editText2)).getText().toString());
	}
}
