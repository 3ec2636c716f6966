/*
 * Turns notification-state events from a few messaging and social apps into new-message signals
 * for GlimmerManager, gated by per-app boolean preferences. onServiceConnected subscribes to
 * notification changes from every package. onAccessibilityEvent then matches the event's package
 * name and, if that app's flag is true, calls notiNewSMSStatus(1) for the first app or
 * notiNewSNSStatus(1) for the rest.
 */
package com.tornebex.kolonglimmer;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.tornebex.kolonglimmer.util.LogX;
import com.tornebex.kolonglimmer.util.ShPreferences;

public class AccessService extends AccessibilityService {
	private final static String TAG = AccessService.class.getSimpleName();
	String eventText=null;
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Runs before any getBoolean below, so every preference read in this method has a context
		// to use.
		ShPreferences.getInstance().setContext(AccessService.this);
		if (event.getPackageName().equals("com.kakao.talk")) { // kakao talk
			// The text is kept only for the log line; each matched event overwrites it.
			eventText = event.getText().toString();
			if (ShPreferences.getInstance().getBoolean("kakao",
					false)) {
				Log.i(TAG, "KAKAOTALK Notification: "+eventText);
				GlimmerManager.getInstance().notiNewSMSStatus(1);						
			}
		}
		
		if (event.getPackageName().equals("com.facebook.katana")) { // facebook
			eventText = event.getText().toString();
			if (ShPreferences.getInstance().getBoolean("facebook",
					false)) {
				Log.i(TAG, "Facebook Notification: "+eventText);
				GlimmerManager.getInstance().notiNewSNSStatus(1);
			}
		}
		
		if (event.getPackageName().equals("com.facebook.orca")) { // facebook messenger
			eventText = event.getText().toString();
			// This package shares the "facebook" key with the one above, so one switch turns both
			// on or off.
			if (ShPreferences.getInstance().getBoolean("facebook",
					false)) {
				Log.i(TAG, "Facebook MSG Notification: "+eventText);
				GlimmerManager.getInstance().notiNewSNSStatus(1);						
			}
		}

		
		if (event.getPackageName().equals("com.kakao.story")) { // kakao story
			eventText = event.getText().toString();
			if (ShPreferences.getInstance().getBoolean(
					"kakaoStory", false)) {
				Log.i(TAG, "KakaoStory Notification: "+eventText);					
				GlimmerManager.getInstance().notiNewSNSStatus(1);
			}
		}
		
		if (event.getPackageName().equals("com.instagram.android")) { // instagram
			eventText = event.getText().toString();
			if (ShPreferences.getInstance().getBoolean(
					"instagram", false)) {
				Log.i(TAG, "Instagram Notification: "+eventText);
				GlimmerManager.getInstance().notiNewSNSStatus(1);
			}
		}
	}

	@Override
	public void onInterrupt() {

	}

	@Override
	protected void onServiceConnected() {
		Log.i(TAG, "onServiceConnected");
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();

		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

		// Events of the same type arrive at most once per 100 ms.
		info.notificationTimeout = 100;

		// Null subscribes to all packages, so filtering happens only in the package checks of
		// onAccessibilityEvent.
		info.packageNames = null;

		// Replaces the FEEDBACK_GENERIC assigned above; this is the value passed to
		// setServiceInfo.
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

		this.setServiceInfo(info);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogX.d(TAG, "onDestroy");
		
	}
}
