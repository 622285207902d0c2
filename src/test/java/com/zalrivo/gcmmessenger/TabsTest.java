/*
 * Checks the tab screen. open() starts it with an activity extra and runs Phone.idle(), and page()
 * asks the adapter for the fragment at the pager's current position. The extra picks the first
 * tab, selecting a tab in the action bar moves the pager, and a broadcast with the action
 * com.zalrivo.gcmmessenger switches to Active Users.
 */
package com.zalrivo.gcmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private RegisteredDevices open(String activity) {
		RegisteredDevices tabs = Robolectric.buildActivity(RegisteredDevices.class, new Intent().putExtra("activity", activity)).setup().get();
		Phone.idle();
		return tabs;
	}

	private Object page(RegisteredDevices tabs) {
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		// The fragment at the current position names, by its class, which tab's page is showing.
		return tabs.adapter.instantiateItem(pager, pager.getCurrentItem());
	}

	@Test
	public void extraPicksTheTabAndTappingATabShowsItsPage() {
		assertTrue(page(open("active")) instanceof ActiveUsers);
		RegisteredDevices tabs = open("all");
		assertTrue(page(tabs) instanceof AllUsers);
		// Tab index 1 is expected to carry the main page and the label main.
		tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(1));
		assertTrue(page(tabs) instanceof Main);
		assertEquals("main", tabs.getActionBar().getSelectedTab().getText());
	}

	@Test
	public void newMessageBroadcastSwitchesToActiveUsers() {
		RegisteredDevices tabs = open("all");
		tabs.sendBroadcast(new Intent("com.zalrivo.gcmmessenger"));
		// The page is checked only after Phone.idle(), by which time the broadcast is expected to
		// have been handled.
		Phone.idle();
		assertTrue(page(tabs) instanceof ActiveUsers);
		assertEquals("Active Users", tabs.getActionBar().getSelectedTab().getText());
	}
}
