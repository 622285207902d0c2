/*
 * Shows the user's saved name, email, mobile and picture from the "regid" preferences, and lets
 * them pick a new picture from the gallery. A picked image goes to onActivityResult, which shrinks
 * it, shows it, and writes it to app storage as <regId>.png. It also saves the image
 * Base64-encoded under "image", then starts UploadImageTask with the file path. The task posts
 * that file with the registration id to the server's upload.php and reports the outcome in a
 * toast.
 */
package com.zalrivo.gcmmessenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main extends Fragment implements View.OnClickListener {

	String regId,savedImage,savedName,savedEmail;
	EditText nameField,emailField,mobField;
	SharedPreferences prefs;

	ImageView imageView;
	Bitmap pickedBitmap;
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult, so only this gallery
	 * pick is handled.
	 */
	int request_code_image = 1;
	byte[] imageBytes;



	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		prefs = getActivity().getSharedPreferences("regid", Context.MODE_PRIVATE);
		// Missing preferences read as empty strings, which leaves the fields blank.
		regId = prefs.getString("regid", "");

		savedName=prefs.getString("name", "");
		savedEmail=prefs.getString("email", "");
		savedImage=prefs.getString("image", "");
		savedMob=prefs.getString("mob", "");
		View v = inflater.inflate(R.layout.main,container, false);

		imageView=(ImageView)v.findViewById(R.id.imageView1);
		imageView.setOnClickListener(this);

		nameField=(EditText)v.findViewById(R.id.editText1);
		emailField=(EditText)v.findViewById(R.id.editText2);
		mobField=(EditText)v.findViewById(R.id.editText3);

		// An empty value means no saved picture. Otherwise the Base64 text written by
		// onActivityResult is decoded back into PNG bytes.
		if(!savedImage.equals(""))
		{
			byte[] decoded = Base64.decode(savedImage.getBytes(), Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
			imageView.setImageBitmap(bmp);
		}

		nameField.setText(savedName);
		emailField.setText(savedEmail);
		mobField.setText(savedMob);

		return v;
	}


	String savedMob,image;

	AsyncTask<String, Integer, String> task;

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{

		case R.id.imageView1:
			Intent i = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(i, request_code_image);
			break;

		
		}
	}

	/**
	 * onPreExecute runs on the UI thread, reading the registration id and showing a spinner that
	 * cannot be cancelled. doInBackground sends the upload, and onPostExecute dismisses the
	 * spinner and reports the result.
	 */
	public class UploadImageTask extends AsyncTask<String, Integer, String>
	{
		ProgressDialog pd;
		String id;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			prefs=getActivity().getSharedPreferences("regid", Context.MODE_PRIVATE);
			id=prefs.getString("regid", "");
			pd=new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("uploading image...");
			pd.setCancelable(false);
			pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressdialog));
			pd.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) 
		{
			HttpClient client =new DefaultHttpClient();
			// Uses the base address from the "server" preference, or R.string.server if none is
			// saved. "upload.php" is appended directly, so the base must end with "/".
			HttpPost post=new HttpPost(prefs.getString("server", getString(R.string.server)) + "upload.php");
			MultipartEntity mp=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			boolean uploaded=false;
			try
			{
				File f=new File(params[0]);
				mp.addPart("img", new FileBody(f));
				mp.addPart("id", new StringBody(id));
				post.setEntity(mp);
				// Only HTTP 200 counts as uploaded. Any other status or any caught exception
				// leaves uploaded false and yields "fail".
				uploaded=client.execute(post).getStatusLine().getStatusCode()==200;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(!uploaded)
				return "fail";
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(pd.isShowing())
			{
				pd.dismiss();
			}
			image="";
			id="";
			if(result.equals("success"))
				Toast.makeText(getActivity(), "image uploaded successfully", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), "image upload failed", Toast.LENGTH_LONG).show();
			// task holds this same task, assigned in onActivityResult.
			task.cancel(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores other request codes, cancelled picks and a null result.
		if (requestCode == request_code_image
				&& resultCode == Activity.RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			// The MediaStore DATA column gives the picked image's file path on the device.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getActivity().getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);

			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			pickedBitmap=BitmapFactory.decodeFile(picturePath);
			// A file that cannot be decoded ends the method before the view, file, preferences or
			// upload are touched.
			if(pickedBitmap==null)
				return;
			// Scales to exactly 150x150 whatever the original aspect ratio. PNG is lossless, so
			// the quality value of 100 has no effect.
			Bitmap scaled=Bitmap.createScaledBitmap(pickedBitmap, 150, 150, true);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, bout);
			imageBytes=bout.toByteArray();
			imageView.setImageBitmap(scaled);

			// Named after regId, so each pick overwrites the same file; FileOutputStream truncates
			// any earlier content.
			File f=new File(getActivity().getFilesDir(),regId+".png");

			try
			{
				f.createNewFile();
				FileOutputStream fout=new FileOutputStream(f);
				try
				{
					fout.write(imageBytes);
				}
				finally
				{
					// The stream is closed in finally, so it is released even when the write
					// throws.
					fout.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// onCreateView decodes this Base64 copy the next time the screen is built.
			image=Base64.encodeToString(imageBytes, Base64.DEFAULT);
			SharedPreferences.Editor edit=prefs.edit();
			edit.putString("image", image);
			edit.commit();
			
			// Started after the preferences commit, using the file written above.
			task=new UploadImageTask().execute(f.getAbsolutePath());
		}
	}






}
