/*
 * Checks the main screen. It turns Bluetooth on and starts GlimmerService. Each of the six
 * notification switches updates its label, page, icon and stored key, and a new screen restores
 * them. The alarm switch, the volume keys and Home silence a playing alarm, and Back closes the
 * screen.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import com.tornebex.kolonglimmer.service.GlimmerService;
import com.tornebex.kolonglimmer.util.DisconnectAlarmManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends GlimmerTestCase {

	/**
	 * ROWS, LABELS, PAGES and KEYS are parallel arrays. Index i names the row to click, the label
	 * that shows ON, the page that turns visible, and the preference key it stores.
	 */
	private static final int[] ROWS = { R.id.linear_kakao, R.id.linear_sms, R.id.linear_call, R.id.linear_facebook,
			R.id.linear_instagram, R.id.linear_kakaoStory };
	private static final int[] LABELS = { R.id.tv_open01, R.id.tv_open02, R.id.tv_open03, R.id.tv_open04,
			R.id.tv_open05, R.id.tv_open06 };
	private static final int[] PAGES = { R.id.sliding_Page, R.id.sliding_Page2, R.id.sliding_Page3, R.id.sliding_Page4,
			R.id.sliding_Page5, R.id.sliding_Page6 };
	private static final String[] KEYS = { "kakao", "sms", "call", "facebook", "instagram", "kakaoStory" };

	@Test
	public void mainScreenOpensSwitchesBluetoothOnAndStartsTheService() {
		BluetoothAdapter.getDefaultAdapter().disable();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("App v1.0", text(main, R.id.tv_AppVer));
		assertEquals("BLE", text(main, R.id.tv_bleVer));
		assertEquals(R.drawable.logo_6, image(main, R.id.iv_main_glimm));
		// The adapter was disabled before the screen opened, so the screen must enable it itself.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GlimmerService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void notificationSwitchesFlipAreStoredAndShowAgainOnResume() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < ROWS.length; i++) {
			main.findViewById(ROWS[i]).performClick();
			idle();
			assertEquals(KEYS[i], "ON", text(main, LABELS[i]));
			assertEquals(View.VISIBLE, main.findViewById(PAGES[i]).getVisibility());
			assertTrue(KEYS[i], prefs.getBoolean(KEYS[i], false));
		}
		assertEquals(R.drawable.icon_message_w, image(main, R.id.iv_sms_icon));
		assertEquals(R.drawable.title_instagram_w, image(main, R.id.iv_instagram));

		main.findViewById(R.id.linear_sms).performClick();
		idle();
		assertEquals("OFF", text(main, R.id.tv_open02));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.sliding_Page2).getVisibility());
		assertEquals(R.drawable.icon_message, image(main, R.id.iv_sms_icon));
		assertFalse(prefs.getBoolean("sms", true));

		// A new instance must read the stored keys: kakao on, sms off after the second click, and
		// kakaoStory on.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals("ON", text(again, R.id.tv_open01));
		assertEquals(R.drawable.icon_talk_w, image(again, R.id.iv_kakaoTalk_icon));
		assertEquals("OFF", text(again, R.id.tv_open02));
		assertEquals("ON", text(again, R.id.tv_open06));
	}

	@Test
	public void alarmSwitchFlipsAndSwitchingOffSilencesTheAlarm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_alarmOnOff).performClick();
		assertTrue(prefs.getBoolean("AlarmOnOff", false));
		assertEquals("ON", text(main, R.id.tv_alarmOnOff));
		assertEquals(R.drawable.icon_disconnect_on, image(main, R.id.iv_alarmOnOff));

		MediaPlayer alarm = playingAlarm();
		// Switching the alarm off must stop a sound that is already playing and clear the shared
		// player.
		main.findViewById(R.id.iv_alarmOnOff).performClick();
		assertFalse(prefs.getBoolean("AlarmOnOff", true));
		assertEquals("OFF", text(main, R.id.tv_alarmOnOff));
		assertEquals(R.drawable.icon_disconnect_off, image(main, R.id.iv_alarmOnOff));
		assertFalse(alarm.isPlaying());
		assertNull(DisconnectAlarmManager.player);
	}

	@Test
	public void volumeKeysAndHomeSilenceTheAlarmAndBackCloses() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// A fresh alarm is started before each key, so each volume key is checked on its own.
		for (int key : new int[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN }) {
			MediaPlayer alarm = playingAlarm();
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertFalse(alarm.isPlaying());
			assertNull(DisconnectAlarmManager.player);
		}
		MediaPlayer alarm = playingAlarm();
		// userLeaving is what Home triggers, and it must stop the alarm too.
		controller.userLeaving();
		assertFalse(alarm.isPlaying());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
