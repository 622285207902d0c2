/*
 * Shows a list built from the rows that `connectDb.notires()` returns. Each row shows a name, a
 * message, a GCM id, an IMEI, an email and a picture, which is loaded from the database by GCM id.
 * While the fragment is resumed, a broadcast with action "com.zalrivo.gcmmessenger" rebuilds the
 * list. Tapping a row reads its values back out of the row's views and opens `SendMessage`. A
 * non-"server" entry must first pass `checkuser`; if it fails, the entry is deleted and the list
 * is reloaded.
 */
package com.zalrivo.gcmmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ActiveUsers extends Fragment implements AdapterView.OnItemClickListener{
	ConnectDB connectDb;
	ListView lv;
	ArrayList<HashMap<String, String>> data;
	adapter listAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_active_users, container, false);
		lv=(ListView) v.findViewById(R.id.listView1);
		connectDb=new ConnectDB(getActivity());
		// `setlist` uses both `lv` and `connectDb`, so it must run after both are assigned.
		setlist();
		lv.setOnItemClickListener(this);
		return v;
	}

	
	/**
	 * Each call queries the database again and installs a new adapter rather than updating the old
	 * one.
	 */
	public void setlist() {
		data = connectDb.notires();
		listAdapter=new adapter(getActivity(), data);
		lv.setAdapter(listAdapter);
	}

	/**
	 * Any broadcast that matches the filter below triggers a full reload. It is only registered
	 * between `onResume` and `onPause`.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			setlist();
		}
	};

	@Override
	public void onResume() 
	{
		super.onResume();
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.zalrivo.gcmmessenger"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in `onResume`, so the receiver is never left registered
		// while the fragment is paused.
		getActivity().unregisterReceiver(refreshReceiver);
	}


	/**
	 * `getItem` and `getItemId` both return the position, not the row map.
	 */
	public class adapter extends BaseAdapter {
		HashMap<String, String> hmap;
		ArrayList<HashMap<String, String>> all;

		public adapter(FragmentActivity activity,
				ArrayList<HashMap<String, String>> data) {
			all=data;
		}

		@Override
		public int getCount() {
			return all.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li=(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=li.inflate(R.layout.notires, parent,false);

			TextView t1=(TextView) v.findViewById(R.id.textView1);
			TextView t2=(TextView) v.findViewById(R.id.textView2);
			TextView t3=(TextView) v.findViewById(R.id.textView3);
			TextView t4=(TextView) v.findViewById(R.id.textView4);
			TextView t5=(TextView) v.findViewById(R.id.textView5);
			ImageView ivv=(ImageView) v.findViewById(R.id.imageView1);

			hmap=all.get(position);
			
			String name=hmap.get("name");
			String email=hmap.get("email_id");
			String gcmId=hmap.get("gcm_id");
			String imei=hmap.get("imei");
			String message=hmap.get("message");
			// The picture is looked up per row by GCM id. When nothing is found, the `ImageView`
			// keeps whatever the layout sets.
			byte[] b=connectDb.getimage(gcmId);
			if(b!=null)
			{
				Bitmap bmp=BitmapFactory.decodeByteArray(b, 0, b.length);
				ivv.setImageBitmap(bmp);
			}

			t1.setText(name);
			t2.setText(message);
			// `onItemClick` reads these views back: textView3 holds the GCM id, textView4 the
			// IMEI, textView1 the name and textView5 the email.
			t3.setText(gcmId);
			t4.setText(imei);
			t5.setText(email);

			return v;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		TextView gcmIdView=(TextView) view.findViewById(R.id.textView3);
		String gcm_id=gcmIdView.getText().toString();
		TextView imeiView=(TextView) view.findViewById(R.id.textView4);
		String imei=imeiView.getText().toString();
		TextView nameView=(TextView) view.findViewById(R.id.textView1);
		String name=nameView.getText().toString();
		TextView emailView=(TextView) view.findViewById(R.id.textView5);
		String email=emailView.getText().toString();
		ImageView iv=(ImageView) view.findViewById(R.id.imageView1);
		// The drawing cache gives a bitmap of what the row's `ImageView` currently shows; it is
		// sent to `SendMessage` as the image extra.
		iv.buildDrawingCache();
		Bitmap b=iv.getDrawingCache();

		Intent i=new Intent(getActivity(),SendMessage.class);
		i.putExtra("gcm_id", gcm_id);
		i.putExtra("imei", imei);
		i.putExtra("name", name);
		i.putExtra("email", email);
		i.putExtra("image", b);
		i.putExtra("activity", "active");

		// The "server" entry skips the `checkuser` lookup and opens the conversation directly.
		if(!email.equals("server"))
		{
			if(connectDb.checkuser(gcm_id).equals("yes"))
			{
				startActivity(i);
				// The host activity is finished right after the start, so it does not remain
				// beneath `SendMessage`.
				getActivity().finish();
			}
			else
			{
				// Any answer other than "yes" removes the entry locally and redraws the list
				// without it.
				Toast.makeText(getActivity(), "User no longer exists", Toast.LENGTH_LONG).show();
				connectDb.delete(gcm_id);
				setlist();
			}
		}
		else
		{
			startActivity(i);
			getActivity().finish();
		}
	}

}
