/*
 * Checks the analytics hits the app sends, using the hit maps EasyTracker records in sHits. It
 * covers the install time and the "Retain" day events over later sessions, the transaction and
 * item fields sent through JNIGoogleAnalytics, and that the UDID stays the same across a relaunch.
 */
package com.torrolio.jbgplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.analytics.tracking.android.EasyTracker;
import com.torrolio.stubs.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Before
	public void setUp() {
		// sHits is static, so hits from earlier tests would otherwise be counted.
		EasyTracker.sHits.clear();
	}

	private static List<String> retainLabels() {
		List<String> labels = new ArrayList<String>();
		for (Map<String, String> hit : EasyTracker.sHits) {
			// Keeps the labels of hits whose action is "Retain".
			if ("Retain".equals(hit.get("&ea"))) {
				labels.add(hit.get("&el"));
			}
		}
		return labels;
	}

	private static void newSession(ActivityController<MainActivity> c) {
		// A stop followed by a restart makes onStop and onStart run again, which ends and starts
		// an analytics session.
		c.pause().stop();
		c.restart().resume();
	}

	@Test
	public void installTimeStoredThenDayOneOnceAndDaySevenOnALaterSession() {
		ActivityController<MainActivity> c = Host.launchInstalled();
		SharedPreferences prefs = c.get().getSharedPreferences("AppInstalled", 0);
		assertTrue(prefs.contains("InstallTimeStamp"));
		assertTrue(retainLabels().isEmpty());

		// installed eight days ago: Day 1 comes first, Day 7 only on the next session
		int installed = prefs.getInt("InstallTimeStamp", 0);
		// Moves the stored time back by 8 × 86400 = 691200 seconds. commit() writes synchronously,
		// so the next session reads the new value.
		prefs.edit().putInt("InstallTimeStamp", installed - 8 * 86400).commit();
		newSession(c);
		assertEquals(List.of("Day 1"), retainLabels());
		newSession(c);
		assertEquals(List.of("Day 1", "Day 7"), retainLabels());
	}

	@Test
	public void addTransactionSendsCategoryAndStoreAsStoreId() {
		Host.launchInstalled();
		new JNIGoogleAnalytics().AddTransaction("t1", 1.5, "Coins", 0, 0);

		Map<String, String> hit = EasyTracker.sHits.get(EasyTracker.sHits.size() - 1);
		assertEquals("t1", hit.get("&ti"));
		// The affiliation joins the category and the store id with '_'; in this setup the store id
		// is "google".
		assertEquals("Coins_google", hit.get("&ta"));
		assertEquals("1.5", hit.get("&tr"));
	}

	@Test
	public void addItemSendsItsQuantity() {
		Host.launchInstalled();
		new JNIGoogleAnalytics().AddItem("t1", "coins", 0.5, 2, "Coins", "Shop");
		assertEquals("2", EasyTracker.sHits.get(EasyTracker.sHits.size() - 1).get("&iq"));
	}

	@Test
	public void udidStaysTheSameAfterRelaunch() {
		ActivityController<MainActivity> first = Host.launchInstalled();
		String udid = new Parameters().getOpenUDID();
		assertNotNull(udid);
		// The first activity is destroyed so that the second launch starts from scratch and must
		// find the same UDID again.
		first.pause().stop().destroy();

		Host.launchInstalled();
		assertEquals(udid, new Parameters().getOpenUDID());
	}
}
