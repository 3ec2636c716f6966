/*
 * Checks Main_Activity. Its switches must store the same keys that GlimmerService reads. In
 * vibrate mode each click gives a 15 ms buzz, a new screen restores the switches, and an SMS
 * reaches the bracelet while its switch is on. Firmware 0.0.0 is shown with an update dialog.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import com.tornebex.kolonglimmer.stubs.GlimmBracelet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class Main_ActivityTest extends GlimmerTestCase {

	@Test
	public void switchesAreStoredUnderTheServicesKeysAndFirmwareIsShown() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.build = 0;
		ActivityController<Main_Activity> controller = Robolectric.buildActivity(Main_Activity.class).setup();
		Main_Activity screen = controller.get();
		assertEquals("App Ver : 1.0", text(screen, R.id.tv_AppVer));
		startService();

		screen.findViewById(R.id.SMS_frameLayout).performClick();
		idle();
		assertEquals("ON", text(screen, R.id.SMS_tv_OnOff));
		assertTrue(prefs.getBoolean("sms", false));
		// The ringer was set to vibrate, and the click buzzes for 15 ms.
		assertEquals(15, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		screen.findViewById(R.id.kakaoTalk_frameLayout).performClick();
		screen.findViewById(R.id.phoneCall_frameLayout).performClick();
		assertTrue(prefs.getBoolean("kakao", false));
		assertTrue(prefs.getBoolean("call", false));
		controller.pause().stop().destroy();

		screen = Robolectric.buildActivity(Main_Activity.class).setup().get();
		assertEquals("ON", text(screen, R.id.SMS_tv_OnOff));
		assertEquals("OFF", text(screen, R.id.facebook_tv_OnOff));
		// The SMS switch is turned off and then on again, so that it ends up on for the broadcast
		// below.
		screen.findViewById(R.id.SMS_frameLayout).performClick();
		idle();
		assertFalse(prefs.getBoolean("sms", false));
		screen.findViewById(R.id.SMS_frameLayout).performClick();
		idle();

		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle();
		// The SMS broadcast reaches the bracelet as the SMS notice with count 1.
		assertArrayEquals(new byte[] { 0x23, 1 }, bracelet.notices.get(0));

		GlimmerManager.getInstance().reqFirmwareVer();
		idle();
		// This screen shows the firmware as "BLE Ver : 0.0.0", and the version below the required
		// one opens the update dialog.
		assertEquals("BLE Ver : 0.0.0", text(screen, R.id.tv_bleVer));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
