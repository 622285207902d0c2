/*
 * Hosts a three-page ViewPager under matching action-bar tabs and keeps the two in step: picking a
 * tab moves the pager, and swiping to a page selects its tab. The starting intent's "activity"
 * extra picks the first tab shown. A pending notification id stored in preferences is cleared on
 * entry. While the screen is in front, a broadcast with action "com.zalrivo.gcmmessenger" switches
 * to the third tab.
 */
package com.zalrivo.gcmmessenger;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public class RegisteredDevices extends FragmentActivity implements
		TabListener, OnPageChangeListener {
	ViewPager pager;
	ActionBar actionBar;
	TabsPagerAdapter adapter;
	/**
	 * Positions are passed as the same index in both directions between tabs and pager, so index 2
	 * here is the tab the code selects for active users.
	 */
	String[] tabs = { "All Users", "main", "Active Users" };
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registered_devices);
		setTitle("GCM");
		prefs = getSharedPreferences("regid", MODE_PRIVATE);
		int notid = prefs.getInt("notid", 0);
		// Callers must pass an "activity" extra, because it is dereferenced below without a null
		// check.
		String act = getIntent().getExtras().getString("activity");
		pager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		adapter = new TabsPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String tab_name : tabs)
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		pager.setOnPageChangeListener(this);
		// Opened from a notification: show active users and clear it
		if (notid != 0) {
			actionBar.setSelectedNavigationItem(2);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(notid);
			Editor edit = prefs.edit();
			edit.putInt("notid", 0);
			edit.putInt("n", 0);
			edit.commit();
		}
		// This runs after the notification branch, so "all" overrides its tab choice, while any
		// other value besides "active" keeps it.
		if (act.equals("all"))
			actionBar.setSelectedNavigationItem(0);
		else if (act.equals("active"))
			actionBar.setSelectedNavigationItem(2);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			actionBar.setSelectedNavigationItem(2);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and removed in onPause, so broadcasts switch tabs only
		// while this screen is in front.
		registerReceiver(activityReceiver, new IntentFilter(
				"com.zalrivo.gcmmessenger"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(activityReceiver);
	}
}
