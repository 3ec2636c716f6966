/*
 * Runs GlimmerService with no screen open. It checks that SMS, MMS and calls are forwarded only
 * while switched on, that a link loss raises the warning and then the sound or vibration alarm,
 * that a power-off report gives no alarm, and that the charging state is stored.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.tornebex.kolonglimmer.stubs.GlimmBracelet;
import com.tornebex.kolonglimmer.stubs.Host;
import com.tornebex.kolonglimmer.util.DisconnectAlarmManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** GlimmerService with the bracelet stand-in, no screen open. */
public class GlimmerServiceTest extends GlimmerTestCase {

	/**
	 * This is the id of the link-loss warning notification that the tests look up.
	 */
	private static final int WARNING = 2;

	private static List<String> notices(GlimmBracelet bracelet) {
		List<String> notices = new ArrayList<String>();
		for (byte[] notice : bracelet.notices) {
			// Each notice is shown as its first two bytes in hex. For example, {0x23, 1} becomes
			// "23 01".
			notices.add(String.format("%02X %02X", notice[0], notice[1]));
		}
		return notices;
	}

	private void callStates(int... states) {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : states) {
			// The looper runs after each state, so the service sees every change separately, in
			// order.
			shadowOf(telephony).setCallState(state, "01012345678");
			idle();
		}
	}

	private void smsAndMms() {
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message"));
		idle();
	}

	private GlimmBracelet lostWithAlarmOn() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		prefs.putBoolean("AlarmOnOff", true);
		startService();
		bracelet.setInRange(false);
		idle();
		return bracelet;
	}

	@Test
	public void smsMmsAndCallsAreForwardedWhileSwitchedOn() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		prefs.putBoolean("sms", true);
		prefs.putBoolean("call", true);
		startService();
		smsAndMms();
		callStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE,
				TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE);
		// The order traces through the events. SMS and MMS each give 23 01. Ringing gives 21 01,
		// and answering gives 21 00. The first idle adds nothing. The second ring gives 21 01, and
		// its idle without an answer gives the missed call 22 01.
		assertEquals("[23 01, 23 01, 21 01, 21 00, 21 01, 22 01]", notices(bracelet).toString());

		// Once the services are stopped, a new ring adds no notice, so the call listener must be
		// gone with the service.
		Host.stopAll();
		callStates(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(6, bracelet.notices.size());
	}

	@Test
	public void nothingIsForwardedWhileSwitchedOff() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		startService();
		smsAndMms();
		callStates(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE);
		assertTrue(bracelet.notices.isEmpty());
	}

	@Test
	public void linkLossWarnsAndLoopsTheAlarmUntilRediscovery() {
		GlimmBracelet bracelet = lostWithAlarmOn();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(WARNING));
		// The warning appears at once, but the alarm sound waits 3000 ms. At 2900 ms there is
		// still no player.
		idleFor(2900);
		assertNull(DisconnectAlarmManager.player);
		idleFor(100);
		assertTrue(DisconnectAlarmManager.player.isPlaying());
		assertTrue(DisconnectAlarmManager.player.isLooping());

		bracelet.setInRange(true);
		// A new scan finds the bracelet again. Rediscovery must remove the warning and stop the
		// alarm.
		GlimmerManager.getInstance().searchDevices();
		idle();
		assertTrue(GlimmerManager.getInstance().isDiscovered());
		assertNull(shadowOf(notifications).getNotification(WARNING));
		assertNull(DisconnectAlarmManager.player);
	}

	@Test
	public void theAlarmSoundStopsAfterTenSeconds() {
		lostWithAlarmOn();
		idleFor(3000);
		assertTrue(DisconnectAlarmManager.player.isPlaying());
		// The sound plays for about 10 s after it starts, and then the player is cleared.
		idleFor(10000);
		assertNull(DisconnectAlarmManager.player);
	}

	@Test
	public void inVibrateModeThePhoneVibratesUntilTheScreenTurnsOff() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		lostWithAlarmOn();
		idleFor(3000);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// In vibrate mode, a 10000 ms vibration replaces the sound, and no player is created.
		assertEquals(10000, shadowOf(vibrator).getMilliseconds());
		assertNull(DisconnectAlarmManager.player);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(DisconnectAlarmManager.vibe);
	}

	@Test
	public void aPowerOffReportGivesNoWarningAndNoAlarm() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		prefs.putBoolean("AlarmOnOff", true);
		startService();
		// A power-off report must suppress both the warning and the alarm, even after the full
		// 3000 ms delay.
		bracelet.switchOff();
		idleFor(3000);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(WARNING));
		assertNull(DisconnectAlarmManager.player);
	}

	@Test
	public void chargingStateIsStored() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.charging = true;
		startService();
		GlimmerManager.getInstance().reqChargingState();
		idle();
		assertTrue(prefs.getBoolean("charging", false));
	}
}
