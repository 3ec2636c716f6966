/*
 * Checks that AccessService forwards notification events to the bracelet only for packages whose
 * switch is on. Talk messages go as the 0x23 code and the other apps as 0x24, each with count 1.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;

import android.view.accessibility.AccessibilityEvent;

import com.tornebex.kolonglimmer.stubs.GlimmBracelet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccessServiceTest extends GlimmerTestCase {

	/**
	 * The event is handed to the service directly. The main looper is then run so that the
	 * resulting write reaches the bracelet before the asserts.
	 */
	private static void post(AccessService access, String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		event.getText().add("new message");
		access.onAccessibilityEvent(event);
		idle();
	}

	@Test
	public void appNotificationsReachTheBraceletOnlyWithTheirSwitchOn() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		startService();
		AccessService access = Robolectric.buildService(AccessService.class).create().get();
		String[] packages = { "com.kakao.talk", "com.facebook.katana", "com.facebook.orca", "com.kakao.story",
				"com.instagram.android" };
		for (String packageName : packages) {
			post(access, packageName);
		}
		assertTrue(bracelet.notices.isEmpty());

		// Four keys cover five packages: the facebook switch lets both the katana and the orca
		// package through.
		for (String key : new String[] { "kakao", "facebook", "kakaoStory", "instagram" }) {
			prefs.putBoolean(key, true);
		}
		for (String packageName : packages) {
			post(access, packageName);
		}
		// A package outside the list adds no notice, so the count stays at 5.
		post(access, "com.example.other");
		assertEquals(5, bracelet.notices.size());
		assertArrayEquals(new byte[] { 0x23, 1 }, bracelet.notices.get(0));
		for (byte[] notice : bracelet.notices.subList(1, 5)) {
			assertArrayEquals(new byte[] { 0x24, 1 }, notice);
		}
	}
}
