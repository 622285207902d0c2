/*
 * Maps pager positions to fresh fragments: indexes 0 and 1 each get their own page, and any other
 * index gets the active-users page.
 */
package com.zalrivo.gcmmessenger;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// The pages of RegisteredDevices, in the order of its tabs
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new AllUsers();
		case 1:
			return new Main();
		// With a count of three, only index 2 reaches this branch.
		default:
			return new ActiveUsers();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}
