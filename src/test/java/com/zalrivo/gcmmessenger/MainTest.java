/*
 * Checks the profile tab. It shows this phone's saved name, e-mail and mobile. A picture picked
 * from the media provider is scaled, saved under the regid, uploaded to the stub server and kept
 * for later visits. Picked answers for the "media" authority and hands back whatever path the test
 * sets.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.registered();
		Phone.otherPhone("me", "Asha", "asha@example.com", "9876543210");
		Robolectric.setupContentProvider(Picked.class, "media");
	}

	private RegisteredDevices tabs;

	/**
	 * Builds a fresh tabs screen, switches to tab 1 and returns that fragment's view.
	 */
	private View profileTab() {
		tabs = Robolectric.buildActivity(RegisteredDevices.class, new Intent().putExtra("activity", "all")).setup().get();
		tabs.getActionBar().setSelectedNavigationItem(1);
		Phone.idle();
		return tabs.getSupportFragmentManager().getFragments().get(1).getView();
	}

	/**
	 * Writes a 300 by 200 blue PNG to the cache directory and returns its path for Picked to hand
	 * out.
	 */
	private String photo() throws Exception {
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		File picked = new File(tabs.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(picked);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picked.getPath();
	}

	/**
	 * Taps the picture, checks that a pick was started and answers it with a media URI, for which
	 * Picked returns picturePath as its _data column. Idling lets the upload finish.
	 */
	private void pick(View profile, String picturePath) {
		Picked.picturePath = picturePath;
		profile.findViewById(R.id.imageView1).performClick();
		Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		Phone.idle();
	}

	@Test
	public void showsTheProfileAndUploadsAPickedPictureScaledTo150() throws Exception {
		View profile = profileTab();
		assertEquals("Asha", ((EditText) profile.findViewById(R.id.editText1)).getText().toString());
		assertEquals("asha@example.com", ((EditText) profile.findViewById(R.id.editText2)).getText().toString());
		assertEquals("9876543210", ((EditText) profile.findViewById(R.id.editText3)).getText().toString());

		pick(profile, photo());
		assertEquals("image uploaded successfully", ShadowToast.getTextOfLatestToast());

		// The 300 by 200 picture comes out 150 by 150, so both sides are set and the aspect ratio
		// is not kept; the file is named after the regid "me".
		byte[] saved = Files.readAllBytes(new File(tabs.getFilesDir(), "me.png").toPath());
		Bitmap scaled = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		assertEquals(150, scaled.getWidth());
		assertEquals(150, scaled.getHeight());
		// The server's user listing now names the uploaded file, and the server's copy matches the
		// saved bytes.
		assertTrue(Phone.get("jsonfile.php?name=admin&pass=PASSWORD_PLACEHOLDER").contains("\"image\":\"me.png\""));
		assertArrayEquals(saved, new URL(Phone.server.url() + "uploads/me.png").openStream().readAllBytes());

		// the picture saved in prefs shows when the tab opens again
		ImageView shown = (ImageView) profileTab().findViewById(R.id.imageView1);
		// A width of 150 shows that the scaled copy, not the 300-wide original, is displayed.
		assertEquals(150, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aFailedUploadOrAPictureWithoutAFileIsNotReportedAsUploaded() throws Exception {
		View profile = profileTab();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ShadowToast.reset();
		// A null path ends the pick silently, with no toast at all.
		pick(profile, null);
		assertNull(ShadowToast.getTextOfLatestToast());
		// With the server stopped, the upload must report failure.
		Phone.server.stop();
		pick(profile, photo());
		assertEquals("image upload failed", ShadowToast.getTextOfLatestToast());
	}
}
