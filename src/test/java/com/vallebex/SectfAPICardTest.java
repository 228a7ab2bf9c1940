/*
 * Tests SectfAPI's card and user calls, with the app's card opened before each test. It covers
 * opening from an Activity or from the default path, the card ID and version, random numbers, and
 * the user's cycle of create, login, logout and delete. Each step is checked against the status it
 * leaves behind.
 */
package com.vallebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card and user jobs of SectfAPI, called as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SectfAPICardTest {
	private static final byte[] PIN = "123456".getBytes();
	private final Context context = RuntimeEnvironment.getApplication();
	private final SectfAPI api = new SectfAPI();

	@Before
	public void openTheAppsCard() {
		assertTrue(api.SFOpenDev(context, context.getPackageName()));
	}

	@Test
	public void activityOpensTheAppsCardDefaultOpensAnotherAndCloseEndsIt() {
		String id = api.SFGetDevID();
		assertTrue(api.SFCloseDev());
		// With the card closed, the ID is the empty string, not null.
		assertEquals("", api.SFGetDevID());

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Opening from an Activity with the same package name gives back the same card, so the ID
		// matches.
		assertTrue(api.SFOpenDev(activity, context.getPackageName()));
		assertEquals(id, api.SFGetDevID());

		// The no-argument open selects a different card, which shows as a new ID.
		assertTrue(api.SFOpenDev());
		assertNotEquals(id, api.SFGetDevID());
	}

	@Test
	public void idIsKeptUntilDestroyWhichWipesTheCard() {
		String id = api.SFGetDevID();
		// The ID must be 16 lowercase hex digits and must be the same on every call until the card
		// is destroyed.
		assertTrue(id.matches("[0-9a-f]{16}"));
		assertEquals(id, api.SFGetDevID());
		assertTrue(api.AdminCreateUsr(PIN));

		// SFDestroy gives the card a new ID and removes the user, so the status falls back to
		// STATUS_NO_USER.
		assertTrue(api.SFDestroy());
		assertNotEquals(id, api.SFGetDevID());
		assertEquals(ShadowSecTF.STATUS_NO_USER, api.SFGetUserStatus());
	}

	@Test
	public void versionIsEightHexDigits() {
		assertTrue(api.SFGetVersion().matches("[0-9a-f]{8}"));
	}

	@Test
	public void randomNumbersDiffer() {
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			seen.add(api.SFCyptoRandom());
		}
		// Five draws only need to include two different values; repeats are allowed.
		assertTrue(seen.size() > 1);
	}

	@Test
	public void loginNeedsTheUsersPinAndASecondUserIsRefused() {
		assertFalse(api.UsrLogin(PIN));
		assertTrue(api.AdminCreateUsr(PIN));
		// There is only one user: a second AdminCreateUsr is refused, and the PIN it offered
		// doesn't log in.
		assertFalse(api.AdminCreateUsr("654321".getBytes()));
		assertFalse(api.UsrLogin("654321".getBytes()));
		assertTrue(api.UsrLogin(PIN));
	}

	@Test
	public void statusGoesThroughItsThreeStatesAndLogoutNeedsALogin() {
		assertEquals(ShadowSecTF.STATUS_NO_USER, api.SFGetUserStatus());
		api.AdminCreateUsr(PIN);
		assertEquals(ShadowSecTF.STATUS_LOGGED_OUT, api.SFGetUserStatus());
		// Logout is refused unless someone is logged in.
		assertFalse(api.UsrLogout());
		api.UsrLogin(PIN);
		assertEquals(ShadowSecTF.STATUS_LOGGED_IN, api.SFGetUserStatus());
		assertTrue(api.UsrLogout());
		assertEquals(ShadowSecTF.STATUS_LOGGED_OUT, api.SFGetUserStatus());
	}

	@Test
	public void deletedUserCanNoLongerLogIn() {
		assertFalse(api.UsrDel());
		api.AdminCreateUsr(PIN);
		api.UsrLogin(PIN);
		assertTrue(api.UsrDel());
		assertFalse(api.UsrLogin(PIN));
		assertEquals(ShadowSecTF.STATUS_NO_USER, api.SFGetUserStatus());
	}
}
