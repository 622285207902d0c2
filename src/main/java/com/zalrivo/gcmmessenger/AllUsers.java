/*
 * Lists registered devices, which are downloaded from a server and cached in a local database
 * through `ConnectDB`. The "referesh" preference decides the source: 0 means `setlist` starts the
 * `getjson` download, and otherwise it reads the cached users. Text typed into the search box
 * narrows the list by email address once it contains an '@'. Tapping a device asks for that
 * person's mobile number, typed in or picked from contacts, unless the entry is already verified
 * or is the "server" entry. After that, `SendMessage` is opened. The static `list` holds the full
 * user set that the filter searches, while the adapter shows whatever list it was given.
 */
package com.zalrivo.gcmmessenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class AllUsers extends Fragment implements AdapterView.OnItemClickListener{

	ConnectDB connectDb;
	ListView lv;
	ArrayList<HashMap<String, Object>> list1;
	StringBuffer sb;
	/**
	 * This is the full user set from `getallusers`, and the search filter reads it. `getjson`
	 * empties it before each download and refills it from the database afterwards.
	 */
	static ArrayList<HashMap<String, Object>> list;
	SharedPreferences prefs;
	/**
	 * 0 means download from the server; any other value means use the local cache.
	 */
	int refreshState;
	adapter listAdapter;
	Bitmap bitmap,imageCopy;
	EditText et;
	String gcm_id,imei,name,email,mob;
	SharedPreferences.Editor edit;

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		setHasOptionsMenu(true);

		connectDb = new ConnectDB(getActivity());
		// Adds a "server" entry with no image. Entries whose email is "server" bypass mobile
		// verification in `onItemClick`.
		connectDb.insertadmin("server", "server", "server", "server", "server", null);

		View v = inflater.inflate(R.layout.activity_all_users, container, false);
		// This preferences file also holds the server base URL, this device's own registration id
		// and the refresh flag.
		prefs=getActivity().getSharedPreferences("regid", Context.MODE_PRIVATE);

		et=(EditText) v.findViewById(R.id.et);
		lv=(ListView) v.findViewById(R.id.listView1);
		// `setlist` touches both `lv` and `et`, so it runs only after both views are found.
		setlist();
		lv.setOnItemClickListener(this);
		lv.setTextFilterEnabled(true);


		list1=new ArrayList<HashMap<String,Object>>();
		et.addTextChangedListener(new TextWatcher () {
			@SuppressLint("DefaultLocale")
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// A new result list is built on every keystroke, so earlier matches never linger.
				list1=new ArrayList<HashMap<String, Object>>();
				String ss=s.toString();
				// filter by e-mail only once the text contains an '@' after at least one character
				if(!ss.equals("")&&ss.contains("@")&&(ss.indexOf("@")>0))
				{
					for(int i=0;i<list.size();i++)
					{
						HashMap<String, Object> user=list.get(i);
						String emailId=(String) user.get("email_id");
						// Matching ignores case and accepts any substring. For example, "AN@"
						// matches an address containing "an@".
						if(emailId.toLowerCase().contains(ss.toLowerCase()))
						{
							// Copies the six fields the adapter and click handler use into a new
							// map.
							HashMap<String, Object> match=new HashMap<String, Object>();
							match.put("gcm_id", user.get("gcm_id"));
							match.put("imei", user.get("imei"));
							match.put("name", user.get("name"));
							match.put("email_id", user.get("email_id"));
							match.put("mob", user.get("mob"));
							match.put("image", user.get("image"));
							list1.add(match);
						}
					}

					listAdapter=new adapter(getActivity(), list1);
					lv.setAdapter(listAdapter);
				}
				else
				{
					// Text with no '@', or with '@' as its first character, restores the full
					// list. This may start a download if the refresh flag is still 0.
					setlist();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {	}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		return v;
	}

	public void setlist() 
	{
		// The key is spelled "referesh" here, in `onPostExecute` and in the refresh menu handler;
		// all three must stay identical.
		refreshState=prefs.getInt("referesh", 0);
		if(refreshState==0)
		{
			new getjson().execute();
		}
		else
		{
			// If no cached users come back (null), a download is started instead.
			list =connectDb.getallusers();
			if(list==null)
			{
				new getjson().execute();
			}
			else
			{
				// The rows shown come from `getuserslist`, while the filter's source `list` comes
				// from `getallusers`.
				ArrayList<HashMap<String, Object>> list2=connectDb.getuserslist();
				listAdapter=new adapter(getActivity(), list2);
				lv.setAdapter(listAdapter);
				// The search box is hidden when there is nothing to search.
				if(listAdapter.isEmpty())
				{
					et.setVisibility(View.GONE);
				}
				else
				{
					et.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		TextView gcmIdView=(TextView) view.findViewById(R.id.textView3);
		// These are stored in fields because the dialog callbacks and `onActivityResult` use them
		// after this method has returned.
		gcm_id=gcmIdView.getText().toString();
		TextView imeiView=(TextView) view.findViewById(R.id.textView4);
		imei=imeiView.getText().toString();
		TextView nameView=(TextView) view.findViewById(R.id.textView1);
		name=nameView.getText().toString();
		TextView emailView=(TextView) view.findViewById(R.id.textView2);
		email=emailView.getText().toString();
		TextView mobView=(TextView) view.findViewById(R.id.textView5);
		mob=mobView.getText().toString();
		ImageView iv=(ImageView) view.findViewById(R.id.imageView1);
		iv.buildDrawingCache();
		bitmap=iv.getDrawingCache();
		// A mutable copy separate from the view's drawing cache; it is later compressed to PNG and
		// passed to `SendMessage`.
		imageCopy=bitmap.copy(bitmap.getConfig(), true);
		
		final ConnectDB connectDB =new ConnectDB(getActivity());
		
		// Only an exact "yes" from `getverify` counts as already verified. Any other answer shows
		// the dialog, except for the "server" entry.
		if(!connectDB.getverify(gcm_id, email,mob).equals("yes"))
		{
			if(!email.equals("server"))
			{
				AlertDialog.Builder ab= new AlertDialog.Builder(getActivity());
				ab.setIcon(R.drawable.phone);
				ab.setTitle("Verification");
				ab.setCancelable(false);
				ab.setMessage("If you know this person,\nenter the mobile no. of the person.");
				final EditText em=new EditText(getActivity());			
				em.setInputType(InputType.TYPE_CLASS_PHONE);
				em.setHint("Mobile no.");
				ab.setView(em);
				ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						String ss=em.getText().toString(); 
						if(!TextUtils.isEmpty(ss))
						{
							// The typed text must equal the stored mobile string exactly, with no
							// normalisation, unlike the contact-picker path.
							if(ss.equals(mob))
							{
								ByteArrayOutputStream bout=new ByteArrayOutputStream();
								imageCopy.compress(Bitmap.CompressFormat.PNG,100 , bout);
								// Stores the user with a full-quality PNG of the picture, then
								// records the verification. `SendMessage` opens only when
								// `insertverify` returns "success".
								connectDB.insertadmin(name, email, gcm_id, imei, mob, bout.toByteArray());

								String verified=connectDB.insertverify(gcm_id, email, mob);
								if(verified.equals("success"))
								{
									Toast.makeText(getActivity(), "verification successfull", Toast.LENGTH_LONG).show();
									message(gcm_id, imei, name, email, imageCopy);
								}		
							}
							else
							{
								Toast.makeText(getActivity(), "please enter correct mobile number.", Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(getActivity(), "please enter the mobile number first.", Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNeutralButton("pick contact", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Request code 9 is the value `onActivityResult` checks to recognise this
						// contact pick.
						startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI), 9);
					}					
				});
				
				ab.create();
				ab.show();
			}
			else
			{
				message(gcm_id, imei, name, email, imageCopy);
			}
		}
		else
		{
			message(gcm_id, imei, name, email, imageCopy);
		}
	}

	/**
	 * Packs the contact's details into a bundle and replaces the host activity with `SendMessage`.
	 * "activity" is set to "all", while `ActiveUsers` sends "active".
	 */
	private void message(String gcmId, String imei, String name, String email,
			Bitmap image) 
	{		
		Intent i=new Intent(getActivity(),SendMessage.class);
		Bundle bd=new Bundle();
		bd.putString("gcm_id", gcmId);
		bd.putString("imei", imei);
		bd.putString("name", name);
		bd.putString("email", email);
		bd.putParcelable("image", image);
		bd.putString("activity", "all");
		i.putExtras(bd);
		startActivity(i);
		getActivity().finish();
	}

	/**
	 * Unlike `ActiveUsers`, the email goes in textView2 and the mobile number in textView5;
	 * `onItemClick` reads them from those views.
	 */
	public class adapter extends BaseAdapter {
		HashMap<String, Object> hmap;
		ArrayList<HashMap<String, Object>> alist;
		ConnectDB cd;

		public adapter(FragmentActivity activity,
				ArrayList<HashMap<String, Object>> list) 
		{
			alist=list;
			cd =new ConnectDB(getActivity());
		}

		@Override
		public int getCount() {
			return alist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater li=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=li.inflate(R.layout.devices, parent,false);

			TextView t1=(TextView) v.findViewById(R.id.textView1);
			TextView t2=(TextView) v.findViewById(R.id.textView2);
			TextView t3=(TextView) v.findViewById(R.id.textView3);
			TextView t4=(TextView) v.findViewById(R.id.textView4);
			TextView t5=(TextView) v.findViewById(R.id.textView5);
			ImageView ivv=(ImageView) v.findViewById(R.id.imageView1);

			hmap=alist.get(position);

			String name=(String) hmap.get("name");
			String email=(String) hmap.get("email_id");
			String gcmId=(String) hmap.get("gcm_id");
			String imei=(String) hmap.get("imei");
			// The "image" value is PNG bytes produced by the download or by `insertadmin`; null
			// leaves the layout's default picture.
			byte[] image=(byte[]) hmap.get("image");
			String mob=(String) hmap.get("mob");
			if(image!=null)
			{
				Bitmap bimage=BitmapFactory.decodeByteArray(image, 0, image.length);
				ivv.setImageBitmap(bimage);
			}

			t1.setText(name);
			t2.setText(email);
			t3.setText(gcmId);
			t4.setText(imei);
			t5.setText(mob);

			return v;
		}
	}

	/**
	 * Downloads the user list as a JSON array off the UI thread, rewrites the local user table,
	 * then redraws the list from the database on the UI thread.
	 */
	public class getjson extends AsyncTask<String, Integer, String>
	{
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both buffers are reset so a second download does not append to the previous
			// response.
			list =new ArrayList<HashMap<String,Object>>();
			sb=new StringBuffer();
			pd=new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Loading Registered Devices...");
			pd.setCancelable(false);
			pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressdialog));
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient client=new DefaultHttpClient();
			// Paths are appended directly to this base URL, so the stored or default value must
			// end with a separator.
			String server=prefs.getString("server", getString(R.string.server));
			HttpGet get=new HttpGet(server + "jsonfile.php?name=admin&pass=PASSWORD_PLACEHOLDER");

			HttpResponse resp;
			try {
				resp = client.execute(get);
				HttpEntity entity=resp.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				int s;
				try {
					while ((s = br.read())!=-1) {
						sb.append((char)s);
					}
				} finally {
					br.close();
					is.close();
				}

				// The response is parsed before any local rows are deleted, so a malformed body
				// leaves the cached users untouched.
				JSONArray array=new JSONArray(sb.toString());
				connectDb.deleteallusers();
				for (int i = 0; i < array.length(); i++) {
					// Entries whose `gcm_id` equals this device's own registration id are not
					// stored.
					String ownRegid =prefs.getString("regid","");
					JSONObject obj=array.getJSONObject(i);
					// skip this device's own registration
					if(!obj.getString("gcm_id").equals(ownRegid))
					{
						String gcm_id=obj.getString("gcm_id");
						String imei=obj.getString("imei");
						String name=obj.getString("name");
						String email=obj.getString("email_id");
						String mob=obj.getString("mob");
						String image=obj.getString("image");
						HttpURLConnection conn = null;
						byte[] imagearray=null;
						// An empty image name skips the download, and the user is stored with a
						// null image.
						if(!image.equals(""))
						{
							try {
								conn = (HttpURLConnection)new URL(server + "uploads/"+image).openConnection();
								conn.setDoInput(true);
								Bitmap picture=BitmapFactory.decodeStream(conn.getInputStream());
								if(picture!=null)
								{
									ByteArrayOutputStream bout=new ByteArrayOutputStream();
									// PNG is lossless, so the quality argument of 50 has no effect
									// on the output.
									picture.compress(Bitmap.CompressFormat.PNG, 50, bout);
									imagearray=bout.toByteArray();
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							finally{
								conn.disconnect();
							}
						}
						// The same values are passed to both `insertimage` and `updateadmin` for
						// each remote user.
						connectDb.insertimage(name, email, gcm_id, imei, mob, imagearray);
						connectDb.updateadmin(name, email, gcm_id, imei, mob, imagearray);
					}
				}
				// "done" is returned only after every array element is processed; any caught
				// exception returns null instead.
				return "done";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(pd.isShowing())
			{
				pd.dismiss();
			}
			// The flag is set to 1 only on success, so a failed download is retried the next time
			// `setlist` runs.
			if(result!=null)
			{
				edit=prefs.edit();
				edit.putInt("referesh", 1);
				edit.commit();
			}

			// The list is redrawn from the database whatever the outcome, so a failed download
			// still shows the previous cache.
			ArrayList<HashMap<String, Object>> list2=connectDb.getuserslist();
			adapter a=new adapter(getActivity(), list2);
			lv.setAdapter(a);
			// Reloads the filter's source so searches see the freshly stored users.
			list=connectDb.getallusers();
			if(list==null)
			{
				Toast.makeText(getActivity(), "error in retrieving", Toast.LENGTH_LONG).show();
				et.setVisibility(View.GONE);
			}
			else
			{
				et.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getMenuInflater().inflate(R.menu.activity_all_users, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			edit=prefs.edit();
			// Resetting the flag to 0 makes the following `setlist` call download from the server
			// again.
			edit.putInt("referesh", 0);
			edit.commit();
			setlist();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == 9 && resultCode == Activity.RESULT_OK) {
			Uri contactData = data.getData();
			Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
			if (c.moveToFirst())
			{
				String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if (hasPhone.equalsIgnoreCase("1")) 
				{
					// Only the first phone number of the picked contact is compared.
					Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + id, null, null);
					phones.moveToFirst();
					String n = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
					phones.close();
					Log.d("number is: ", n); 
					// strip country code and leading zero before comparing
					if(n.startsWith("+"))
					{
						// For example, "+911234567890" becomes "1234567890", because the plus sign
						// and the next two characters are removed.
						n=n.substring(3, n.length());
					}
					if(n.startsWith("0"))
					{
						// For example, "09876543210" becomes "9876543210".
						n=n.substring(1, n.length());
					}	
					
					if(n.equals(mob))
					{
						ByteArrayOutputStream bout=new ByteArrayOutputStream();
						imageCopy.compress(Bitmap.CompressFormat.PNG,100 , bout);
						// Follows the same store-then-verify sequence as the typed-number dialog,
						// and opens `SendMessage` only on "success".
						connectDb.insertadmin(name, email, gcm_id, imei, mob, bout.toByteArray());
						ConnectDB connectDB =new ConnectDB(getActivity());
						String verified=connectDB.insertverify(gcm_id, email, mob);
						if(verified.equals("success"))
						{
							Toast.makeText(getActivity(), "verification successfull", Toast.LENGTH_LONG).show();
							message(gcm_id, imei, name, email, imageCopy);
						}				
					}
					else
					{
						Toast.makeText(getActivity(), "please enter correct mobile number.", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "no contact number found", Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
}
