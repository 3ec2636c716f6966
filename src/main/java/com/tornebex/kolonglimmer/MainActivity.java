package com.tornebex.kolonglimmer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornebex.kolonglimmer.service.GlimmerService;
import com.tornebex.kolonglimmer.util.DisconnectAlarmManager;
import com.tornebex.kolonglimmer.util.LogX;
import com.tornebex.kolonglimmer.util.ShPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Registered with GlimmerManager in onCreate and unregistered in onDestroy, so the event callbacks
 * below are tied to that span of the activity's life.
 */
public class MainActivity extends Activity implements GlimmerManager.GlimmerEventListener{
	
	private static final String TAG = "MainActivity";
	/**
	 * Pages 1 to 6 slide in when their category is on and out when it is off; page 7 is the
	 * battery bar, whose width batteryReceiver sets from the charge percentage.
	 */
	LinearLayout slidingPage, slidingPage_02, slidingPage_03, slidingPage_04,
					slidingPage_05, slidingPage_06, slidingPage_07;
	LinearLayout btn_linear_kakao, btn_linear_sms, btn_linear_call,
					btn_linear_facebook, btn_linear_instagram, btn_linear_kakaoStory;
	ImageView btn_iv_on_01, btn_iv_off_01, btn_iv_on_02, btn_iv_off_02,
				btn_iv_on_03, btn_iv_off_03, btn_iv_on_04, btn_iv_off_04,
				btn_iv_on_05, btn_iv_off_05, btn_iv_on_06, btn_iv_off_06,
				iv_instagram;
	ImageView iv_kakaoTalk_icon, iv_sms_icon, iv_call_icon,
				iv_facebook_icon, iv_instagram_icon, iv_kakaoStory_icon;
	ImageView battery_bar_g, battery_bar_w, battery_charging;
	
	TextView tv_open01, tv_open02, tv_open03, tv_open04, tv_open05, tv_open06,
				tv_kakaoTalk, tv_sms, tv_phoneCall, tv_facebook, tv_instagram,
				tv_kakaoStory, tv_talk, tv_story, tv_battery;
	
	Button btn_open_07;
	
	ImageView iv_glimm;
	
	/**
	 * One Animation instance per page and direction, all sharing a single SlidingPageListener;
	 * that listener ignores which animation fired and tells pages apart only through the
	 * isClickBtn flags.
	 */
	Animation left_kakaoTalk, left_sms, left_call, left_facebook, left_instagram, left_kakaoStory, left_battery,
				right_kakaoTalk, right_sms, right_call, right_facebook, right_instagram, right_kakaoStory, right_battery;
	
	/**
	 * These mirror whether each page is shown; SlidingPageListener flips them when an animation
	 * starts, and settingStatus sets them to true directly from saved preferences.
	 */
	boolean isPageOpen = false;
	boolean isPageOpen02 = false;
	boolean isPageOpen03 = false;
	boolean isPageOpen04 = false;
	boolean isPageOpen05 = false;
	boolean isPageOpen06 = false;
	boolean isPageOpen07 = false;
	
	/**
	 * At most one of these is true at a time: each click handler sets its own and clears the rest,
	 * settingStatus and readyAndFirstRequest clear flags 1 to 6, and disconnectUISettings clears
	 * all seven before starting animations of their own.
	 */
	boolean isClickBtn_01 = false;
	boolean isClickBtn_02 = false;
	boolean isClickBtn_03 = false;
	boolean isClickBtn_04 = false;
	boolean isClickBtn_05 = false;
	boolean isClickBtn_06 = false;
	boolean isClickBtn_07 = false;
	
	/**
	 * Action strings compared against the action of incoming intents in smsReceiver and
	 * mmsReceiver.
	 */
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String MIME_TYPE = "application/vnd.wap.mms-message";
	
	private CheckPeerAliveThread  checkPeerAliveThread ;
	
	/**
	 * Minimum BLE firmware version
	 */
	int reqBLEFirmwareMajor = 0;
	/**
	 * Together these give 0.0.1, which the 0x31 handler weighs to 1 and compares with the device's
	 * reported version; a reported 0.0.0 weighs 0, falls below it and raises the update notice.
	 */
	int reqBLEFirmwareMinor = 0;
	int reqBLEFirmwareBuild = 1;
	
	/**
	 * Context
	 */
	Context cxt;
	
	ImageView iv_alarmOnOff;
	ImageView battery_icon;
	ImageView iv_battery_icon_check;
	TextView tv_disconnect, tv_alarm, tv_bleVer, tv_AppVer, tv_alarmOnOff;
	Typeface typeface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// ShPreferences must get this context before any getBoolean or putBoolean below, including
		// the click handlers and settingStatus, which onResume calls after onCreate returns.
		ShPreferences.getInstance().setContext(this);

		// Loaded once and reused for every styled label, including the alarm label that the toggle
		// below switches between bold and regular.
		typeface = Typeface.createFromAsset(getAssets(),"fonts/myriadam.ttf");
			
		btn_iv_on_01 = (ImageView) findViewById(R.id.btn_iv_01_on);
		btn_iv_off_01 = (ImageView) findViewById(R.id.btn_iv_01_off);
		btn_iv_on_02 = (ImageView) findViewById(R.id.btn_iv_02_on);
		btn_iv_off_02 = (ImageView) findViewById(R.id.btn_iv_02_off);
		btn_iv_on_03 = (ImageView) findViewById(R.id.btn_iv_03_on);
		btn_iv_off_03 = (ImageView) findViewById(R.id.btn_iv_03_off);
		btn_iv_on_04 = (ImageView) findViewById(R.id.btn_iv_04_on);
		btn_iv_off_04 = (ImageView) findViewById(R.id.btn_iv_04_off);
		btn_iv_on_05 = (ImageView) findViewById(R.id.btn_iv_05_on);
		btn_iv_off_05 = (ImageView) findViewById(R.id.btn_iv_05_off);
		btn_iv_on_06 = (ImageView) findViewById(R.id.btn_iv_06_on);
		btn_iv_off_06 = (ImageView) findViewById(R.id.btn_iv_06_off);
		
		battery_charging = (ImageView) findViewById(R.id.battery_charging);
		battery_bar_g = (ImageView) findViewById(R.id.battery_bar_g);
		battery_bar_w = (ImageView) findViewById(R.id.battery_bar_w);
		battery_icon = (ImageView) findViewById(R.id.battery_icon);
		iv_battery_icon_check = (ImageView) findViewById(R.id.battery_icon_check);
		iv_instagram = (ImageView) findViewById(R.id.iv_instagram);
		
		iv_kakaoTalk_icon = (ImageView) findViewById(R.id.iv_kakaoTalk_icon);
		iv_sms_icon = (ImageView) findViewById(R.id.iv_sms_icon);
		iv_call_icon = (ImageView) findViewById(R.id.iv_call_icon);
		iv_facebook_icon = (ImageView) findViewById(R.id.iv_facebook_icon);
		iv_instagram_icon = (ImageView) findViewById(R.id.iv_instagram_icon);
		iv_kakaoStory_icon = (ImageView) findViewById(R.id.iv_kakaoStory_icon);
		iv_alarmOnOff = (ImageView) findViewById(R.id.iv_alarmOnOff);
		
		slidingPage = (LinearLayout) findViewById(R.id.sliding_Page);
		slidingPage_02 = (LinearLayout) findViewById(R.id.sliding_Page2);
		slidingPage_03 = (LinearLayout) findViewById(R.id.sliding_Page3);
		slidingPage_04 = (LinearLayout) findViewById(R.id.sliding_Page4);
		slidingPage_05 = (LinearLayout) findViewById(R.id.sliding_Page5);
		slidingPage_06 = (LinearLayout) findViewById(R.id.sliding_Page6);
		slidingPage_07 = (LinearLayout) findViewById(R.id.sliding_Page7);
		
		btn_linear_kakao = (LinearLayout) findViewById(R.id.linear_kakao);
		btn_linear_sms = (LinearLayout) findViewById(R.id.linear_sms);
		btn_linear_call = (LinearLayout) findViewById(R.id.linear_call);
		btn_linear_facebook = (LinearLayout) findViewById(R.id.linear_facebook);
		btn_linear_instagram = (LinearLayout) findViewById(R.id.linear_instagram);
		btn_linear_kakaoStory = (LinearLayout) findViewById(R.id.linear_kakaoStory);
		
		tv_open01 = (TextView) findViewById(R.id.tv_open01);
		tv_open02 = (TextView) findViewById(R.id.tv_open02);
		tv_open03 = (TextView) findViewById(R.id.tv_open03);
		tv_open04 = (TextView) findViewById(R.id.tv_open04);
		tv_open05 = (TextView) findViewById(R.id.tv_open05);
		tv_open06 = (TextView) findViewById(R.id.tv_open06);

		tv_talk = (TextView) findViewById(R.id.tv_talk);
		tv_talk.setTypeface(typeface, Typeface.BOLD);
		tv_kakaoTalk = (TextView) findViewById(R.id.tv_kakaoTalk);
		tv_kakaoTalk.setTypeface(typeface);
		tv_sms = (TextView) findViewById(R.id.tv_sms);
		tv_sms.setTypeface(typeface);
		tv_phoneCall = (TextView) findViewById(R.id.tv_phoneCall);
		tv_phoneCall.setTypeface(typeface);
		tv_facebook = (TextView) findViewById(R.id.tv_facebook);
		tv_facebook.setTypeface(typeface, Typeface.BOLD);
		
		tv_AppVer = (TextView) findViewById(R.id.tv_AppVer);
		tv_AppVer.setTypeface(typeface, Typeface.BOLD);
		tv_bleVer = (TextView) findViewById(R.id.tv_bleVer);
		tv_bleVer.setTypeface(typeface, Typeface.BOLD);
		tv_bleVer.setTextColor(Color.rgb(209, 211, 212));
		
		tv_disconnect = (TextView) findViewById(R.id.tv_disconnect);
		tv_disconnect.setTypeface(typeface);
		tv_disconnect.setTextColor(Color.rgb(109, 110, 113));
		tv_alarmOnOff = (TextView) findViewById(R.id.tv_alarmOnOff);
		tv_alarmOnOff.setTypeface(typeface, Typeface.BOLD);
		tv_alarm = (TextView) findViewById(R.id.tv_alarm);
		tv_alarm.setTypeface(typeface, Typeface.BOLD);
		tv_alarm.setTextColor(Color.rgb(109, 110, 113));
		
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName 얻기
		String appVersion = pi.versionName;
		// The label is "App v" followed by the manifest versionName read through the package
		// manager.
		tv_AppVer.setText("App v"+appVersion);
		tv_AppVer.setTextColor(Color.rgb(209, 211, 212));
		
		tv_kakaoStory = (TextView) findViewById(R.id.tv_kakaoStory);
		tv_kakaoStory.setTypeface(typeface);
		tv_story = (TextView) findViewById(R.id.tv_story);
		tv_story.setTypeface(typeface, Typeface.BOLD);
		
		tv_battery = (TextView) findViewById(R.id.tv_battery);
		tv_battery.setTypeface(typeface);
		
		
		iv_glimm = (ImageView) findViewById(R.id.iv_main_glimm);
		
		// Animation 객체 생성
		left_kakaoTalk = AnimationUtils.loadAnimation(this, R.anim.left);
		left_sms = AnimationUtils.loadAnimation(this, R.anim.left);
		left_call = AnimationUtils.loadAnimation(this, R.anim.left);
		left_facebook = AnimationUtils.loadAnimation(this, R.anim.left);
		left_instagram = AnimationUtils.loadAnimation(this, R.anim.left);
		left_kakaoStory = AnimationUtils.loadAnimation(this, R.anim.left);
		left_battery = AnimationUtils.loadAnimation(this, R.anim.left);
		
		right_kakaoTalk = AnimationUtils.loadAnimation(this, R.anim.right);
		right_sms = AnimationUtils.loadAnimation(this, R.anim.right);
		right_call = AnimationUtils.loadAnimation(this, R.anim.right);
		right_facebook = AnimationUtils.loadAnimation(this, R.anim.right);
		right_instagram = AnimationUtils.loadAnimation(this, R.anim.right);
		right_kakaoStory = AnimationUtils.loadAnimation(this, R.anim.right);
		right_battery = AnimationUtils.loadAnimation(this, R.anim.right);
		
		// Animation 리스너 등록
		SlidingPageListener animListener = new SlidingPageListener();
		// One listener object serves all fourteen animations, seven sliding in and seven sliding
		// out.
		left_kakaoTalk.setAnimationListener(animListener);
		left_sms.setAnimationListener(animListener);
		left_call.setAnimationListener(animListener);
		left_facebook.setAnimationListener(animListener);
		left_instagram.setAnimationListener(animListener);
		left_kakaoStory.setAnimationListener(animListener);
		left_battery.setAnimationListener(animListener);
		
		right_kakaoTalk.setAnimationListener(animListener);
		right_sms.setAnimationListener(animListener);
		right_call.setAnimationListener(animListener);
		right_facebook.setAnimationListener(animListener);
		right_instagram.setAnimationListener(animListener);
		right_kakaoStory.setAnimationListener(animListener);
		right_battery.setAnimationListener(animListener);
		
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Flips the AlarmOnOff preference together with the pink ON or grey OFF look; switching
		// off also stops a disconnect alarm that is already sounding or vibrating, while switching
		// on starts nothing here.
		iv_alarmOnOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ShPreferences.getInstance().getBoolean("AlarmOnOff", false)==false) {
					tv_alarmOnOff.setTextColor(Color.rgb(237, 44, 146));
					ShPreferences.getInstance().putBoolean("AlarmOnOff", true);
					iv_alarmOnOff.setImageResource(R.drawable.icon_disconnect_on);
					tv_alarmOnOff.setTypeface(typeface, Typeface.BOLD);
					tv_alarmOnOff.setText("ON");
					LogX.d(TAG, "Alarm OnOff : " + ShPreferences.getInstance().getBoolean("AlarmOnOff", false));
					
				} else {
					tv_alarmOnOff.setTextColor(Color.rgb(128, 130, 132));
					ShPreferences.getInstance().putBoolean("AlarmOnOff", false);
					iv_alarmOnOff.setImageResource(R.drawable.icon_disconnect_off);
					tv_alarmOnOff.setTypeface(typeface);
					tv_alarmOnOff.setText("OFF");
					LogX.d(TAG, "Alarm OnOff : " + ShPreferences.getInstance().getBoolean("AlarmOnOff", false));
					
					// The player is released and set to null so the other stop paths (timer,
					// volume keys, reconnection, leaving the screen) find null and skip it; the
					// vibrator is cancelled and cleared the same way.
					if (DisconnectAlarmManager.getInstance().player != null) {
						if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
							LogX.d(TAG, "Alarm Button Disconnect Sound Finish");
							DisconnectAlarmManager.getInstance().player.stop();
							DisconnectAlarmManager.getInstance().player.release();
							DisconnectAlarmManager.getInstance().player = null;
						}
					}
					if (DisconnectAlarmManager.getInstance().vibe != null) {
						LogX.d(TAG, "Alarm Button Disconnect Vibrate Finish");
						DisconnectAlarmManager.getInstance().vibe.cancel();
						DisconnectAlarmManager.getInstance().vibe = null;
					}
				}
			}
		});
		
		// Each category button follows one pattern: mark itself as the clicked page, then either
		// slide out and store false when its page is open, or make the page visible, slide in and
		// store true. The open flag itself changes only when SlidingPageListener sees the
		// animation start.
		btn_linear_kakao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = true;
				isClickBtn_02 = false;
				isClickBtn_03 = false;
				isClickBtn_04 = false;
				isClickBtn_05 = false;
				isClickBtn_06 = false;
				isClickBtn_07 = false;
				
				// With isPageOpen false: the page becomes visible, left_kakaoTalk starts, "kakao"
				// is stored true, and the listener then sets isPageOpen true and switches to the
				// white icon and text.
				if (isPageOpen) {
					slidingPage.startAnimation(right_kakaoTalk);
					ShPreferences.getInstance().putBoolean("kakao", false);
					LogX.i(TAG, "Kakao : " + ShPreferences.getInstance().getBoolean("kakao", false));
				} else {
					Log.i(TAG, "isPageOpen : " + isPageOpen);
					// Visibility is set before the slide-in starts so the page is drawn while it
					// moves; on the way out the listener makes it INVISIBLE.
					slidingPage.setVisibility(View.VISIBLE);
					slidingPage.startAnimation(left_kakaoTalk);
					ShPreferences.getInstance().putBoolean("kakao", true);
					LogX.i(TAG, "Kakao : " + ShPreferences.getInstance().getBoolean("kakao", false));
				}
			}
		});
		
		// Same toggle for page 2 under the "sms" key, which smsReceiver and mmsReceiver read
		// before forwarding a message notice.
		btn_linear_sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = false;
				isClickBtn_02 = true;
				isClickBtn_03 = false;
				isClickBtn_04 = false;
				isClickBtn_05 = false;
				isClickBtn_06 = false;
				isClickBtn_07 = false;
				
				if (isPageOpen02) {
					slidingPage_02.startAnimation(right_sms);
					ShPreferences.getInstance().putBoolean("sms", false);
					LogX.i(TAG, "sms : " + ShPreferences.getInstance().getBoolean("sms", false));
				} else {
					slidingPage_02.setVisibility(View.VISIBLE);
					slidingPage_02.startAnimation(left_sms);
					ShPreferences.getInstance().putBoolean("sms", true);
					LogX.i(TAG, "sms : " + ShPreferences.getInstance().getBoolean("sms", false));
				}
				
			}
		});
		
		// Same toggle for page 3 under the "call" key, which phoneStateListener reads before each
		// call notice.
		btn_linear_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = false;
				isClickBtn_02 = false;
				isClickBtn_03 = true;
				isClickBtn_04 = false;
				isClickBtn_05 = false;
				isClickBtn_06 = false;
				isClickBtn_07 = false;
				
				if (isPageOpen03) {
					slidingPage_03.startAnimation(right_call);
					ShPreferences.getInstance().putBoolean("call", false);
					LogX.i(TAG, "call : " + ShPreferences.getInstance().getBoolean("call", false));
				} else {
					slidingPage_03.setVisibility(View.VISIBLE);
					slidingPage_03.startAnimation(left_call);
					ShPreferences.getInstance().putBoolean("call", true);
					LogX.i(TAG, "call : " + ShPreferences.getInstance().getBoolean("call", false));
				}
			}
		});
		
		// Same toggle for page 4 under its own preference key.
		btn_linear_facebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = false;
				isClickBtn_02 = false;
				isClickBtn_03 = false;
				isClickBtn_04 = true;
				isClickBtn_05 = false;
				isClickBtn_06 = false;
				isClickBtn_07 = false;
				
				if (isPageOpen04) {
					slidingPage_04.startAnimation(right_facebook);
					ShPreferences.getInstance().putBoolean("facebook", false);
					LogX.i(TAG, "facebook : " + ShPreferences.getInstance().getBoolean("facebook", false));
				} else {
					slidingPage_04.setVisibility(View.VISIBLE);
					slidingPage_04.startAnimation(left_facebook);
					ShPreferences.getInstance().putBoolean("facebook", true);
					LogX.i(TAG, "facebook : " + ShPreferences.getInstance().getBoolean("facebook", false));
				}
			}
		});
		
		// Same toggle for page 5; its closed and open looks swap a title image rather than a text
		// colour.
		btn_linear_instagram.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = false;
				isClickBtn_02 = false;
				isClickBtn_03 = false;
				isClickBtn_04 = false;
				isClickBtn_05 = true;
				isClickBtn_06 = false;
				isClickBtn_07 = false;
				
				if (isPageOpen05) {
					slidingPage_05.startAnimation(right_instagram);
					ShPreferences.getInstance().putBoolean("instagram", false);
					LogX.i(TAG, "instagram : " + ShPreferences.getInstance().getBoolean("instagram", false));
				} else {
					slidingPage_05.setVisibility(View.VISIBLE);
					slidingPage_05.startAnimation(left_instagram);
					ShPreferences.getInstance().putBoolean("instagram", true);
					LogX.i(TAG, "instagram : " + ShPreferences.getInstance().getBoolean("instagram", false));
				}
			}
		});
		
		// Same toggle for page 6, which recolours two labels.
		btn_linear_kakaoStory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = false;
				isClickBtn_02 = false;
				isClickBtn_03 = false;
				isClickBtn_04 = false;
				isClickBtn_05 = false;
				isClickBtn_06 = true;
				isClickBtn_07 = false;
				
				if (isPageOpen06) {
					slidingPage_06.startAnimation(right_kakaoStory);
					ShPreferences.getInstance().putBoolean("kakaoStory", false);
					LogX.i(TAG, "kakaoStory : " + ShPreferences.getInstance().getBoolean("kakaoStory", false));
				} else {
					slidingPage_06.setVisibility(View.VISIBLE);
					slidingPage_06.startAnimation(left_kakaoStory);
					ShPreferences.getInstance().putBoolean("kakaoStory", true);
					LogX.i(TAG, "kakaoStory : " + ShPreferences.getInstance().getBoolean("kakaoStory", false));
				}
			}
		});
		
		btn_open_07 = (Button) findViewById(R.id.btn_open07);
		// The battery button only slides page 7 in, and only once services are discovered; it then
		// asks the manager for the battery level. Nothing here slides the page back out.
		btn_open_07.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isClickBtn_01 = false;
				isClickBtn_02 = false;
				isClickBtn_03 = false;
				isClickBtn_04 = false;
				isClickBtn_05 = false;
				isClickBtn_06 = false;
				isClickBtn_07 = true;
				
				if (GlimmerManager.getInstance().isDiscovered()) {
					slidingPage_07.setVisibility(View.VISIBLE);
					slidingPage_07.startAnimation(left_battery);
					
					GlimmerManager.getInstance().getBattery();
				}				
			}
		});
		
		
		
		
		//global context
		cxt = getApplicationContext(); 
		
		
		// The manager is started with the application context, Bluetooth is enabled if not
		// available, and only then is this activity registered for callbacks; onResume repeats the
		// enable check each time the screen returns.
		GlimmerManager.getInstance().start(getApplicationContext());
		if (!GlimmerManager.getInstance().isAvailable()) {
			GlimmerManager.getInstance().enable();
		}
		GlimmerManager.getInstance().registerGlimmerEventListener(MainActivity.this);
		
		

		/**
		 * background service start
		 */
		if(!isServiceRunning(cxt, GlimmerService.class.getName())) {
			LogX.i(TAG, "start GlimmerService");
			cxt.startService(new Intent(cxt, GlimmerService.class));
		}
		
	}
	
	/**
	 * All work happens in onAnimationStart; the end and repeat callbacks are empty. Because one
	 * instance serves every animation, it acts on whichever isClickBtn flag is set and flips that
	 * page between open and closed.
	 */
	private class SlidingPageListener implements Animation.AnimationListener {
		
		public void onAnimationEnd(Animation animation) {
			
			}
		
		public void onAnimationRepeat(Animation animation) {
			}
		
		public void onAnimationStart(Animation animation) {
			
			// Closing branch: hide the page, switch to the grey icon and text and the OFF label,
			// clear the open flag. Opening branch: ON label, white icon and text, and the on/off
			// button images swapped.
			if (isClickBtn_01) {
				if (isPageOpen) {
					slidingPage.setVisibility(View.INVISIBLE);
					iv_kakaoTalk_icon.setImageResource(R.drawable.icon_talk);
					btn_iv_off_01.setVisibility(View.INVISIBLE);
					btn_iv_on_01.setVisibility(View.VISIBLE);
					tv_open01.setText(getString(R.string.off));
					tv_kakaoTalk.setTextColor(Color.rgb(209, 211, 212));
					tv_talk.setTextColor(Color.rgb(209, 211, 212));
					isPageOpen = false;
				} else {
					tv_open01.setText(getString(R.string.on));
					isPageOpen = true;
					iv_kakaoTalk_icon.setImageResource(R.drawable.icon_talk_w);
					btn_iv_off_01.setVisibility(View.VISIBLE);
					btn_iv_on_01.setVisibility(View.INVISIBLE);
					tv_kakaoTalk.setTextColor(Color.WHITE);
					tv_talk.setTextColor(Color.WHITE);
				}
			}
			
			if (isClickBtn_02) {
				if (isPageOpen02) {
					slidingPage_02.setVisibility(View.INVISIBLE);
					iv_sms_icon.setImageResource(R.drawable.icon_message);
					btn_iv_off_02.setVisibility(View.INVISIBLE);
					btn_iv_on_02.setVisibility(View.VISIBLE);
					tv_open02.setText(getString(R.string.off));
					tv_sms.setTextColor(Color.rgb(209, 211, 212));
					isPageOpen02 = false;
					
				} else {
					tv_open02.setText(getString(R.string.on));
					isPageOpen02 = true;
					iv_sms_icon.setImageResource(R.drawable.icon_message_w);
					btn_iv_off_02.setVisibility(View.VISIBLE);
					btn_iv_on_02.setVisibility(View.INVISIBLE);
					tv_sms.setTextColor(Color.WHITE);
				}
			}
			
			if (isClickBtn_03) {
				if (isPageOpen03) {
					slidingPage_03.setVisibility(View.INVISIBLE);
					iv_call_icon.setImageResource(R.drawable.icon_phone);
					btn_iv_off_03.setVisibility(View.INVISIBLE);
					btn_iv_on_03.setVisibility(View.VISIBLE);
					tv_open03.setText(getString(R.string.off));
					tv_phoneCall.setTextColor(Color.rgb(209, 211, 212));
					isPageOpen03 = false;
					
				} else {
					tv_open03.setText(getString(R.string.on));
					isPageOpen03 = true;
					iv_call_icon.setImageResource(R.drawable.icon_phone_w);
					btn_iv_off_03.setVisibility(View.VISIBLE);
					btn_iv_on_03.setVisibility(View.INVISIBLE);
					tv_phoneCall.setTextColor(Color.WHITE);
				}
			}
			
			if (isClickBtn_04) {
				if (isPageOpen04) {
					slidingPage_04.setVisibility(View.INVISIBLE);
					iv_facebook_icon.setImageResource(R.drawable.icon_facebook);
					btn_iv_off_04.setVisibility(View.INVISIBLE);
					btn_iv_on_04.setVisibility(View.VISIBLE);
					tv_open04.setText(getString(R.string.off));
					tv_facebook.setTextColor(Color.rgb(209, 211, 212));
					isPageOpen04 = false;
					
				} else {
					tv_open04.setText(getString(R.string.on));
					isPageOpen04 = true;
					iv_facebook_icon.setImageResource(R.drawable.icon_facebook_w);
					btn_iv_off_04.setVisibility(View.VISIBLE);
					btn_iv_on_04.setVisibility(View.INVISIBLE);
					tv_facebook.setTextColor(Color.WHITE);
				}
			}
			
			// Page 5 marks its state through the iv_instagram title image, grey when closed and
			// white when open.
			if (isClickBtn_05) {
				if (isPageOpen05) {
					slidingPage_05.setVisibility(View.INVISIBLE);
					iv_instagram_icon.setImageResource(R.drawable.icon_instagram);
					btn_iv_off_05.setVisibility(View.INVISIBLE);
					btn_iv_on_05.setVisibility(View.VISIBLE);
					tv_open05.setText(getString(R.string.off));
					iv_instagram.setImageResource(R.drawable.title_instagram_g);
					isPageOpen05 = false;
					
				} else {
					tv_open05.setText(getString(R.string.on));
					iv_instagram.setImageResource(R.drawable.title_instagram_w);
					isPageOpen05 = true;
					iv_instagram_icon.setImageResource(R.drawable.icon_instagram_w);
					btn_iv_off_05.setVisibility(View.VISIBLE);
					btn_iv_on_05.setVisibility(View.INVISIBLE);
				}
			}
			
			if (isClickBtn_06) {
				if (isPageOpen06) {
					slidingPage_06.setVisibility(View.INVISIBLE);
					iv_kakaoStory_icon.setImageResource(R.drawable.icon_story);
					btn_iv_off_06.setVisibility(View.INVISIBLE);
					btn_iv_on_06.setVisibility(View.VISIBLE);
					tv_open06.setText(getString(R.string.off));
					tv_kakaoStory.setTextColor(Color.rgb(209, 211, 212));
					tv_story.setTextColor(Color.rgb(209, 211, 212));
					isPageOpen06 = false;
					
				} else {
					tv_open06.setText(getString(R.string.on));
					isPageOpen06 = true;
					iv_kakaoStory_icon.setImageResource(R.drawable.icon_story_w);
					btn_iv_off_06.setVisibility(View.VISIBLE);
					btn_iv_on_06.setVisibility(View.INVISIBLE);
					tv_kakaoStory.setTextColor(Color.WHITE);
					tv_story.setTextColor(Color.WHITE);
				}
			}
			
			// Page 7 closing resets the label to 0% and swaps the battery icon for the check icon.
			// The opening branch shows the battery icon only if services are discovered and leaves
			// isPageOpen07 unchanged.
			if (isClickBtn_07) {
				if (isPageOpen07) {
					btn_open_07.setText("0%");		
					tv_battery.setTextColor(Color.rgb(209, 211, 212));
					battery_icon.setVisibility(View.GONE);
					iv_battery_icon_check.setVisibility(View.VISIBLE);
					isPageOpen07 = false;
				} else {
					if (GlimmerManager.getInstance().isDiscovered()) {
						battery_icon.setVisibility(View.VISIBLE);
					}
					tv_battery.setTextColor(Color.WHITE);
				}
			}
		}

	}
	
	
	/**
	 * Walks the services ActivityManager reports (Integer.MAX_VALUE asks for no limit) and returns
	 * true at the first whose class name equals s_service_name exactly; an empty list gives false.
	 * Used before each startService of GlimmerService.
	 */
	public static boolean isServiceRunning(Context ctx, String s_service_name) {
    	boolean _ret = false;
    	
    	ActivityManager manager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        	LogX.v(TAG, "Service Name : " + service.service.getClassName());
            if (s_service_name.equals(service.service.getClassName())) {
                _ret = true;
                break;
            }
        }
        return _ret; 	
    }
	
	
	/** Manager Start **/
	
	private void settingStatus() {
		// Runs on every onResume. For each of the six keys that is true (absent counts as false)
		// it makes the page visible, slides it in and sets the open flag and white look directly.
		// False keys leave their page as it is. Flags 1 to 6 are cleared first so the listener
		// does not toggle pages 1 to 6 for these slide-ins.
		boolean kakao = ShPreferences.getInstance().getBoolean("kakao", false);
		boolean facebook = ShPreferences.getInstance().getBoolean("facebook", false);
		boolean kakaoStory = ShPreferences.getInstance().getBoolean("kakaoStory", false);
		boolean instagram = ShPreferences.getInstance().getBoolean("instagram", false);
		boolean sms = ShPreferences.getInstance().getBoolean("sms", false);
		boolean call = ShPreferences.getInstance().getBoolean("call", false);
		
		LogX.i(TAG, "kakao : " + ShPreferences.getInstance().getBoolean("kakao", false));
		LogX.i(TAG, "sms : " + ShPreferences.getInstance().getBoolean("sms", false));
		LogX.i(TAG, "call : " + ShPreferences.getInstance().getBoolean("call", false));
		LogX.i(TAG, "facebook : " + ShPreferences.getInstance().getBoolean("facebook", false));
		LogX.i(TAG, "instagram : " + ShPreferences.getInstance().getBoolean("instagram", false));
		LogX.i(TAG, "kakaoStory : " + ShPreferences.getInstance().getBoolean("kakaoStory", false));
		
		isClickBtn_01 = false;
		isClickBtn_02 = false;
		isClickBtn_03 = false;
		isClickBtn_04 = false;
		isClickBtn_05 = false;
		isClickBtn_06 = false;
		
		
		if (kakao == true) {
			slidingPage.setVisibility(View.VISIBLE);
			slidingPage.startAnimation(left_kakaoTalk);
			iv_kakaoTalk_icon.setImageResource(R.drawable.icon_talk_w);
			tv_open01.setText(getString(R.string.on));
			tv_kakaoTalk.setTextColor(Color.WHITE);
			tv_talk.setTextColor(Color.WHITE);
			isPageOpen = true;
			btn_iv_off_01.setVisibility(View.VISIBLE);
			btn_iv_on_01.setVisibility(View.INVISIBLE);
		}
		
		if (sms == true) {
			slidingPage_02.setVisibility(View.VISIBLE);
			slidingPage_02.startAnimation(left_sms);
			iv_sms_icon.setImageResource(R.drawable.icon_message_w);
			tv_open02.setText(getString(R.string.on));
			tv_sms.setTextColor(Color.WHITE);
			isPageOpen02 = true;
			btn_iv_off_02.setVisibility(View.VISIBLE);
			btn_iv_on_02.setVisibility(View.INVISIBLE);
		}
		
		if (call == true) {
			slidingPage_03.setVisibility(View.VISIBLE);
			slidingPage_03.startAnimation(left_call);
			iv_call_icon.setImageResource(R.drawable.icon_phone_w);
			tv_open03.setText(getString(R.string.on));
			tv_phoneCall.setTextColor(Color.WHITE);
			isPageOpen03 = true;
			btn_iv_off_03.setVisibility(View.VISIBLE);
			btn_iv_on_03.setVisibility(View.INVISIBLE);
		}
		
		if (facebook == true) {
			slidingPage_04.setVisibility(View.VISIBLE);
			slidingPage_04.startAnimation(left_facebook);
			iv_facebook_icon.setImageResource(R.drawable.icon_facebook_w);
			tv_open04.setText(getString(R.string.on));
			tv_facebook.setTextColor(Color.WHITE);
			isPageOpen04 = true;
			btn_iv_off_04.setVisibility(View.VISIBLE);
			btn_iv_on_04.setVisibility(View.INVISIBLE);
		}
		
		if (instagram == true) {
			slidingPage_05.setVisibility(View.VISIBLE);
			slidingPage_05.startAnimation(left_instagram);
			iv_instagram_icon.setImageResource(R.drawable.icon_instagram_w);
			tv_open05.setText(getString(R.string.on));
			iv_instagram.setImageResource(R.drawable.title_instagram_w);
			isPageOpen05 = true;
			btn_iv_off_05.setVisibility(View.VISIBLE);
			btn_iv_on_05.setVisibility(View.INVISIBLE);
		}
		
		if (kakaoStory == true) {
			slidingPage_06.setVisibility(View.VISIBLE);
			slidingPage_06.startAnimation(left_kakaoStory);
			iv_kakaoStory_icon.setImageResource(R.drawable.icon_story_w);
			tv_open06.setText(getString(R.string.on));
			tv_kakaoStory.setTextColor(Color.WHITE);
			tv_story.setTextColor(Color.WHITE);
			isPageOpen06 = true;
			btn_iv_off_06.setVisibility(View.VISIBLE);
			btn_iv_on_06.setVisibility(View.INVISIBLE);
		}
		
		// Only the ON look is restored here; with the key false the alarm views are left as they
		// are.
		if (ShPreferences.getInstance().getBoolean("AlarmOnOff", false)  == true) {
			iv_alarmOnOff.setImageResource(R.drawable.icon_disconnect_on);
			tv_alarmOnOff.setTextColor(Color.rgb(237, 44, 146));
			tv_alarmOnOff.setTypeface(typeface, Typeface.BOLD);
			tv_alarmOnOff.setText("ON");
		}
	}
	
	@Override
	public void onConnected() {
		LogX.d(TAG, "onConnected");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				iv_glimm.setImageResource(R.drawable.logo_7);
			}
		});
	}
	
	/**
	 * Process run handler 
	 */
	private Handler runnableHandler = new Handler();
	
	/**
	 * Invoke process connect
	 */
	private final Runnable invokeProcessConnect =new Runnable() {
		// A single final instance, so removeCallbacks in onDiscovered matches the exact runnable
		// posted by onDisconnected.
		@Override
		public void run() {
			processConnect();
		}
	};
	
	@Override
	public void onDisconnected() {
		// On the UI thread: tells the manager to drop the link, resets the screen, then retries
		// processConnect after 100 ms on runnableHandler. onDiscovered cancels that retry if
		// discovery comes first, and onDestroy clears it.
		LogX.d(TAG, "onDisconnected");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogX.d(TAG, "onDisconnected -> run start");
				GlimmerManager.getInstance().disconnect();
				disconnectUISettings();
				runnableHandler.postDelayed(invokeProcessConnect, 100);
				LogX.d(TAG, "onDisconnected -> run end");
			}
		});
	}

	@Override
	public void onDiscovered() {
		// Cancels any reconnect still queued from onDisconnected, then runs the first requests to
		// the device.
		LogX.d(TAG, "onDiscovered");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runnableHandler.removeCallbacks(invokeProcessConnect);
				readyAndFirstRequest();
			}
		});
	}

	/**
	 * Logs the packet as hex on the calling thread, then parses it on the UI thread. The first
	 * byte selects the command and the rest is read big-endian; any other command byte matches no
	 * case and changes nothing.
	 */
	@Override
	public void onReceiveData(final byte[] data) {
		
		// Spaces follow bytes 0 and 2 only, so the bytes 31 01 02 03 log as "31 0102 03".
		String sRecv = "";
		for (int i = 0; i < data.length; i++) {
			sRecv += String.format("%02X", data[i]);
			if (i == 0 || 2 == i) {
				sRecv += " ";
			}
		}
		Log.i(TAG, "Recv Data: " + sRecv);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A packet shorter than its command needs makes bb.get() throw
				// BufferUnderflowException inside this runnable.
				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.order(ByteOrder.BIG_ENDIAN);
				
				byte cmd = bb.get();
				switch (cmd) {
				// 0x10: the second byte is the charging state, zero meaning not charging. Either
				// way the state is saved under "charging" for onResume and a battery reading is
				// requested, the last step of the start-up chain.
				case 0x10:
					byte chgState = bb.get();
					if (chgState == 0) {
						battery_charging.setVisibility(View.INVISIBLE);
						ShPreferences.getInstance().putBoolean("charging", false);
						GlimmerManager.getInstance().getBattery();
					} else {
						battery_charging.setVisibility(View.VISIBLE);
						ShPreferences.getInstance().putBoolean("charging", true);
						GlimmerManager.getInstance().getBattery();
					}
					
					break;
					
				case 0x31:
					// Each part is read as an unsigned byte, 0 to 255.
					String bleMajor = String.valueOf(bb.get() & 0xFF); 
					String bleMinor = String.valueOf(bb.get() & 0xFF);
					String bleBuild = String.valueOf(bb.get() & 0xFF);
					
					String bleFirmwareVer = bleMajor +"."+ bleMinor +"."+ bleBuild; 
					Log.i(TAG, "BLE Firmware : "+ bleFirmwareVer);
					
					// The version check weighs the parts, major first: 0.0.1 gives 1 and 1.2.3 gives
					// 1002003, so 1.10.0 is above 1.9.0. Both sides are built the same way, so
					// required and reported versions compare on that number.
					int resBLEFirmware = Integer.parseInt(bleMajor) * 1000000 + Integer.parseInt(bleMinor) * 1000 + Integer.parseInt(bleBuild);
					
					
					String reqBLEMajor = String.valueOf(reqBLEFirmwareMajor);
					String reqBLEMinor = String.valueOf(reqBLEFirmwareMinor);
					String reqBLEBuild = String.valueOf(reqBLEFirmwareBuild);
					String requestBLEFirmware = reqBLEMajor +"."+ reqBLEMinor +"."+ reqBLEBuild;
					Log.i(TAG, " Request BLE Firmware : "+ requestBLEFirmware + " , Response BLE Firmware : "+ bleFirmwareVer);
					
					int reqBLEFirmware = Integer.parseInt(reqBLEMajor) * 1000000 + Integer.parseInt(reqBLEMinor) * 1000 + Integer.parseInt(reqBLEBuild);
					// The flag keeps to one dialog: it is set right after show and cleared on
					// confirm or dismiss, so further 0x31 replies while a dialog is open add no
					// second one.
					if (reqBLEFirmware > resBLEFirmware && isShowUpdateRequiredFirmBLE == false) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle("알림");
						alert.setMessage("BLE 펌웨어 업데이트가 가능합니다.");
						alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								isShowUpdateRequiredFirmBLE = false;
							}
						});
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								isShowUpdateRequiredFirmBLE = false;
							}
						});
						alert.show();
						isShowUpdateRequiredFirmBLE = true;
					}
					tv_bleVer.setText("BLE v" + bleFirmwareVer);
					// Asking for the charging state here continues the chain begun by
					// readyAndFirstRequest: firmware reply, then charging state (0x10), then
					// battery level.
					GlimmerManager.getInstance().reqChargingState();
					break;
					
				// 0x41 resets the screen like a disconnect, but neither drops the link nor
				// schedules a reconnect.
				case 0x41:
					LogX.d(TAG, "Device Power OFF State");
					disconnectUISettings();
					break;
				}
			}
		});
		
	}

	@Override
	public void onNotSupport() {
		// Shows the same logo_6 image that disconnectUISettings uses and does nothing else.
		LogX.d(TAG, "onNotSupport");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				iv_glimm.setImageResource(R.drawable.logo_6);				
			}
		});		
	}
	
	/**
	 * Decides per found device whether to connect. With no paired devices it connects only if the
	 * device matches the saved address, and with no saved address it just stops. With paired
	 * devices only the first in the list is compared. Every path stops the search first, so one
	 * non-matching device ends it until processConnect searches again. isInProcessConnect prevents
	 * a second connect while one is under way.
	 */
	@Override
	public void onSearchDevice(final BluetoothDevice device) {
		LogX.i(TAG, "onSearchDevice : "+ device.getName() +", "+ device.getAddress());
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<BluetoothDevice> devices = GlimmerManager.getInstance().getPairedDeviceList();
				
				if(devices.size() == 0) { 
					String savedDevAddress = GlimmerManager.getInstance().getSavedDeviceAddress();	
					if (savedDevAddress == null) { //last connect device address
						 GlimmerManager.getInstance().stopSearchDevices();
					} else {
						GlimmerManager.getInstance().stopSearchDevices();
						if (savedDevAddress.equals(device.getAddress())) {
							if(GlimmerManager.getInstance().isInProcessConnect() == false) {
								LogX.i(TAG, "connect device address : "+ device.getAddress());
								GlimmerManager.getInstance().connect(device.getAddress());
							}
						} else {
							LogX.i(TAG, "mismatch device address : "+ device.getAddress() + " saved Address : "+ savedDevAddress);
						}
					}
				} else {
					LogX.i(TAG, "Devices Size : "+ devices.size());
					LogX.i(TAG, "device.get(0).getAddress : "+ devices.get(0).getAddress() +
								" , device.getAddress : "+ device.getAddress());
					
					GlimmerManager.getInstance().stopSearchDevices();
					
					if (devices.get(0).getAddress().equals(device.getAddress())) {
						if(GlimmerManager.getInstance().isInProcessConnect() == false) {
							LogX.i(TAG, "connect device address : "+ device.getAddress());
							GlimmerManager.getInstance().connect(devices.get(0).getAddress());
						}
					}
				}
			}
		});
	}
	/** Manager End **/

	private void processConnect() {
		// Does nothing while Bluetooth is unavailable. With no connect under way it starts a
		// search, whether or not devices are paired. With a connect under way and connected, it
		// re-runs service discovery unless already discovering, or goes to readyAndFirstRequest if
		// discovered. Called from onResume, bleReceiver, the 100 ms retry and
		// CheckPeerAliveThread.
		Log.d(TAG, "processConnect start");
		
		if(GlimmerManager.getInstance().isAvailable()) {
			if(GlimmerManager.getInstance().isInProcessConnect() == false) {
				List<BluetoothDevice> devices = GlimmerManager.getInstance().getPairedDeviceList();
				
				if(devices.size() == 0) { 
					//start search devices
					GlimmerManager.getInstance().searchDevices();
				} else {
					//start search devices
					GlimmerManager.getInstance().searchDevices();
				}				
			}
			else if(GlimmerManager.getInstance().isConnected()) {
				if (GlimmerManager.getInstance().isDiscovered() == false) {
					if (GlimmerManager.getInstance().isDiscovering() == false) {
						LogX.i(TAG, "re discover");
						GlimmerManager.getInstance().reDiscoverService();
					} else {
						LogX.i(TAG, "already in discovering");
					}
				} else {
					LogX.i(TAG, "already discovered");
					readyAndFirstRequest();
				}
			}
			else {
				LogX.i(TAG, "already in process connect.");
			}
		}
		Log.d(TAG, "processConnect end");
	}
	

	/**
	 * Runs once services are discovered, from onDiscovered or processConnect. It clears the
	 * power-off flag, stops any disconnect alarm, shows the colour logo, requests the firmware
	 * version whose reply starts the chain in onReceiveData, slides the battery page in and starts
	 * GlimmerService if it is not running.
	 */
	private void readyAndFirstRequest() {
		
		isClickBtn_01 = false;
		isClickBtn_02 = false;
		isClickBtn_03 = false;
		isClickBtn_04 = false;
		isClickBtn_05 = false;
		isClickBtn_06 = false;
		
		GlimmerManager.isDevicePowerOFF = false;
		if (DisconnectAlarmManager.getInstance().player != null) {
			if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
				LogX.d(TAG, "onDiscovered Disconnect Sound Finish");
				DisconnectAlarmManager.getInstance().player.stop();
				DisconnectAlarmManager.getInstance().player.release();
				DisconnectAlarmManager.getInstance().player = null;
			}
		}
		if (DisconnectAlarmManager.getInstance().vibe != null) {
			LogX.d(TAG, "onDiscovered Disconnect Vibrate Finish");
			DisconnectAlarmManager.getInstance().vibe.cancel();
			DisconnectAlarmManager.getInstance().vibe = null;
		}
		
		iv_glimm.setImageResource(R.drawable.logo_color);
		
		//Request BLE firmware version
		 GlimmerManager.getInstance().reqFirmwareVer();
		
		slidingPage_07.setVisibility(View.VISIBLE);
		slidingPage_07.startAnimation(left_battery);
		
		tv_battery.setTextColor(Color.WHITE);
		iv_battery_icon_check.setVisibility(View.GONE);
		battery_icon.setVisibility(View.VISIBLE);
		
		/**
		 * background service start
		 */
		if(!isServiceRunning(cxt, GlimmerService.class.getName())) {
			LogX.i(TAG, "startService(GlimmerService)");
			cxt.startService(new Intent(cxt, GlimmerService.class));
		}
		else {
			LogX.i(TAG, "GlimmerService already run.");
		}
	}
	
	
	/**
	 * Order matters: settingStatus restores the pages, batteryReceiver is registered so readings
	 * update the bar while visible, and then either processConnect runs now or bleReceiver waits
	 * for Bluetooth to turn on. The charging icon is redrawn from the saved "charging" key, which
	 * onReceiveData and disconnectUISettings keep current.
	 */
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		
		super.onResume();
		
		if (!GlimmerManager.getInstance().isAvailable()) {
			GlimmerManager.getInstance().enable();
		}
		
		settingStatus();
		
		IntentFilter batteryIF = new IntentFilter();
		batteryIF.addAction("BatteryValue");
		this.registerReceiver(batteryReceiver, batteryIF);
		
		
		if(GlimmerManager.getInstance().isAvailable()) {
			processConnect();
		} 
		else {
			IntentFilter intenetFilter = new IntentFilter();
			intenetFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			this.registerReceiver(bleReceiver, intenetFilter);
			isBleReceiverRegistered = true;
		}
		
		if (ShPreferences.getInstance().getBoolean("charging", false) == true) {
			battery_charging.setVisibility(View.VISIBLE);
		} else {
			battery_charging.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * batteryReceiver is unregistered every time, matching its unconditional registration in
	 * onResume; bleReceiver only while its flag says it is registered, since it unregisters itself
	 * on STATE_ON.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		
		super.onPause();
		unregisterReceiver(batteryReceiver);
		// onResume registers it again while Bluetooth is still off.
		if (isBleReceiverRegistered) {
			unregisterReceiver(bleReceiver);
			isBleReceiverRegistered = false;
		}
	}

	/**
	 * Stops the peer check loop through its volatile flag (it exits after the current one-second
	 * sleep) and detaches from the manager; GlimmerService keeps running.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		
		super.onDestroy();
		
		if(checkPeerAliveThread != null) {
			checkPeerAliveThread.isPeerCheckThreadAlive = false;
		}		
		
		GlimmerManager.getInstance().unregisterGlimmerEventListener(this);		
		// A reconnect still pending from onDisconnected must not run for a destroyed screen.
		runnableHandler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * Check Peer alive thread
	 */
	private class CheckPeerAliveThread extends Thread{
		/**
		 * Polls once a second while isPeerCheckThreadAlive is true. Each poll that finds services
		 * not discovered adds one to nWaitProcessCnt; on the 11th such poll processConnect is
		 * posted and the count restarts. Polls that find services discovered leave the count as it
		 * is, so those 11 polls can be spread over time.
		 */
		volatile boolean isPeerCheckThreadAlive = false;
		private int nNotAliveReceivedCnt;
		private int nWaitProcessCnt;
		@Override
		public void run() {
			nWaitProcessCnt = 0;
			while(isPeerCheckThreadAlive) {
				try {
					// An interrupt only cuts the sleep short; the loop ends only when the flag is
					// cleared.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LogX.v(TAG, "check CheckPeerAliveThread");
				
					if(!GlimmerManager.getInstance().isDiscovered()) { 
						LogX.i(TAG, "not connected:"+ nWaitProcessCnt);
						nWaitProcessCnt++;
						if(nWaitProcessCnt > 10) {
							// processConnect touches the manager and views, so it is posted to
							// runnableHandler, which was created on the main thread along with the
							// activity.
							runnableHandler.post(new Runnable() {
								@Override
								public void run() {
									processConnect();
								}
							});
							nWaitProcessCnt = 0;
						}
					}
			}
			LogX.i(TAG, "exit CheckPeerAliveThread");
		}
	}
	
	/**
	 * Divides by a fixed 3 and truncates: 475 gives 158 and 68 gives 22. The display metrics are
	 * read but do not enter the result, and any exception gives 0.
	 */
	public static int getPixelToDp(Context context, int pixel) {
		
		float dp = 0.0f;
		try {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			dp = pixel / 3.0f;
		} catch(Exception e) {
			dp=0.0f;
		}
		
        return (int)dp;
    }
	
	/**
	 * Converts dp to pixels with TypedValue.applyDimension and the device density, then truncates;
	 * at density 3, 10 dp gives 30 px. Returns 0 if the conversion throws.
	 */
	public static int getDpToPixel(Context context, int DP) { 
		float px = 0.0f;
		float dp = DP;
		try { 
				px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		} catch (Exception e) { 
				px = 0; 
		} 
		return (int) px; 
	}
	
	
	//Battery broadcast receiver
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		// Handles the BatteryValue broadcast registered in onResume; the percentage comes from the
		// "battery" extra, 0 if absent. It sets the button text, sizes page 7 as the bar and sizes
		// battery_bar_w as the part of the icon not covered by charge.
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BatteryValue")) {
				int batterValue = intent.getIntExtra("battery", 0);
				LogX.i(TAG, "Battery Value : " + batterValue + "%");
				btn_open_07.setText(String.valueOf(batterValue) + "%");
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				 int deviecWidth = dm.widthPixels;
				 int deviceHeight = dm.heightPixels;
				 
				 LogX.d(TAG, "Width : " + deviecWidth + ", Height : " + deviceHeight);
				 
				 int barWidth;	// G, W layout width
				 int batteryWidth;  // battery layout width
				 float tempWidth;
				 float tempBatteryWidth;
				 
				 // Screens narrower than 1080 px use 9.5 px per percent, wider ones 8.76. At 50%
				 // on a 720 px screen: 50 * 9.5 = 475.
				 if (deviecWidth < 1080) { 
					 tempWidth = batterValue * 9.5f;
					 tempBatteryWidth = batterValue * 1.35f;
				 } else {
					 tempWidth = batterValue * 8.76f;
					 tempBatteryWidth = batterValue * 1.35f;
				 }
				 
				 barWidth = (int)tempWidth;
				 // At 50%: 50 * 1.35 = 67.5 truncates to 67, leaving 68; at 100% the width is 0
				 // and at 0% it is 135.
				 batteryWidth = 135 - (int)tempBatteryWidth;										// 배터리 백분위만큼 width값을 뺌.
				  
				 // Both widths go from px to dp by dividing by 3, then back to px through the
				 // density; at density 2 the bar's 158 dp becomes 316 px.
				 int battery_bar_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getPixelToDp(cxt, barWidth), getResources().getDisplayMetrics());
				 int battery_icon_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getPixelToDp(cxt, batteryWidth), getResources().getDisplayMetrics());
				 
				 Log.i(TAG, "Battery Bar width : "+ getPixelToDp(cxt, barWidth));
				 Log.i(TAG, "Battery width : "+ getPixelToDp(cxt, batteryWidth));
				 
				// The casts require page 7 and battery_bar_w to sit directly inside a FrameLayout,
				// otherwise they throw ClassCastException; setLayoutParams makes each new width
				// take effect.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slidingPage_07.getLayoutParams();
				params.width = battery_bar_width;																					//LayoutParams == Slider width
				slidingPage_07.setLayoutParams(params);
				
				battery_bar_g.setVisibility(View.VISIBLE);
				battery_bar_w.setVisibility(View.VISIBLE);
				
				FrameLayout.LayoutParams barWParams = (FrameLayout.LayoutParams) battery_bar_w.getLayoutParams();												//LayoutParams == W layout width
				barWParams.width = battery_icon_width;																								// W layout width == charging percent
				battery_bar_w.setLayoutParams(barWParams);																							
			}
		}
	};
	
	private boolean isBleReceiverRegistered = false;
	/**
	 * Registered by onResume only when Bluetooth was unavailable. On STATE_ON it connects,
	 * unregisters itself and clears the flag so onPause does not unregister it again. Other states
	 * are ignored, and a missing EXTRA_STATE gives -1, which matches none.
	 */
	private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 블루투스의 상태 변화 Broadcast
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) 
			{
			    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			    if(state==BluetoothAdapter.STATE_ON) 
			    {
			      Log.d(TAG,"android.bluetooth.adapter.action.STATE_CHANGED : ON");
			        processConnect();
			        unregisterReceiver(this);
			        isBleReceiverRegistered = false;
			    }
			}
		}
	};
	
	/**
	 * Forwards an MMS arrival as notiNewSMSStatus(1), the same call used for SMS, only while the
	 * "sms" key is on.
	 */
	private BroadcastReceiver mmsReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MMS_RECEIVED)) {
				if(ShPreferences.getInstance().getBoolean("sms", false)== true) {
					Log.i(TAG, "MMS_RECEIVED");
					GlimmerManager.getInstance().notiNewSMSStatus(1);
				}	
			}
		}
	};
	
	/**
	 * Logs every SMS_RECEIVED but forwards it to the device only while the "sms" key is on.
	 */
	private BroadcastReceiver smsReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SMS_RECEIVED)) {
				Log.i(TAG, "SMS_RECEIVED");
				if(ShPreferences.getInstance().getBoolean("sms", false)== true) {
					GlimmerManager.getInstance().notiNewSMSStatus(1);
					Log.i(TAG, "sms 수신");
				}
			}
		}
	};
	
	/**
	 * isCallFinish marks that the phone went off-hook and isCallRinging that it rang; together
	 * they let the IDLE case tell an unanswered call from one that was picked up.
	 */
	boolean isCallFinish = false;
	boolean isCallRinging = false;
	
	private TelephonyManager mTelephonyManager;
	
	// Call state listener. A new state is posted to us when the state changes
	// of the calling state.
	PhoneStateListener phoneStateListener = new PhoneStateListener() {        
		// Every case does nothing while the "call" key is off. Ringing then idle: ringing sets
		// isCallRinging and clears isCallFinish, so idle sends notiMissedCall(1). Ringing,
		// off-hook, idle: off-hook sets isCallFinish, so idle sends nothing.
		public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) {
	                case TelephonyManager.CALL_STATE_OFFHOOK:
	                	if(ShPreferences.getInstance().getBoolean("call", false) == true) {
	                		Log.i(TAG, "CALL_STATE_OFFHOOK");
	                		
		                	GlimmerManager.getInstance().notiIncomingCallStatus(0);
		                	isCallFinish = true;	   
	                	}	                	
	                	break;
	                	
	                case TelephonyManager.CALL_STATE_RINGING:
	                	
	                	if(ShPreferences.getInstance().getBoolean("call",  false) == true) {
	                		Log.i(TAG, "CALL_STATE_RINGING");
	                		
		            		GlimmerManager.getInstance().notiIncomingCallStatus(1);
		            		isCallRinging = true;
		                	if(isCallFinish) {
		                		isCallFinish = false;
		                	}
	                	}	                	
	                	break;
	                	
	                case TelephonyManager.CALL_STATE_IDLE:
	                		                		                	
		            	if(ShPreferences.getInstance().getBoolean("call",  false) == true) {
		            		if(!isCallFinish && isCallRinging) {
		            			Log.i(TAG, "CALL_STATE_IDLE");
		            			
		            			GlimmerManager.getInstance().notiMissedCall(1);
		            			isCallRinging = false;
		                		
		            		}        	
		            	}
	                	break;
	                
	        }
	        
	    };
	};
	
	/**
	 * Checks the link again when it runs, and schedules the alarm's stop only if services are
	 * still not discovered at that moment.
	 */
	Runnable disconnectAlarmRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (GlimmerManager.getInstance().isDiscovered() == false) {
				LogX.d(TAG, "disconnectAlarmRunnable Run");
				disconnectVibateOrSound();
			}
		}
	};
	
	/**
	 * Milliseconds that disconnectVibateOrSound waits before stopping the alarm: 10 seconds.
	 */
	private final int DISCONNECT_FINISH_TIME = 10000;
	
	private boolean isShowUpdateRequiredFirmBLE = false;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private Handler mHandler = new Handler();
	
	/**
	 * Both stop runnables check for null because another path (the switch, a volume key,
	 * reconnection, leaving the screen) may already have stopped and cleared the shared alarm
	 * objects.
	 */
	Runnable vibrateFinish = new Runnable(){
		@Override
		public void run() {
			if (DisconnectAlarmManager.getInstance().vibe != null) {
				LogX.d(TAG, "Runnable Disconnect Vibrate Finish");
				DisconnectAlarmManager.getInstance().vibe.cancel();
				DisconnectAlarmManager.getInstance().vibe = null;
			}
		}};
	
	Runnable soundBellFinish = new Runnable(){
		@Override
		public void run() {
			if (DisconnectAlarmManager.getInstance().player != null) {
				if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
					LogX.d(TAG, "Runnable Disconnect Sound Finish");
					DisconnectAlarmManager.getInstance().player.stop();
					DisconnectAlarmManager.getInstance().player.release();
					DisconnectAlarmManager.getInstance().player = null;
				}
			}
		}};
	
	/**
	 * Called when the user leaves this screen on their own, for example with Home; stops any
	 * disconnect sound or vibration at that point.
	 */
	@Override
	protected void onUserLeaveHint() 
	{
		Log.i(TAG, "onUserLeaveHint");
		super.onUserLeaveHint();
		if (DisconnectAlarmManager.getInstance().player != null) {
			if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
				LogX.d(TAG, "onUserLeaveHint Disconnect Sound Finish");
				DisconnectAlarmManager.getInstance().player.stop();
				DisconnectAlarmManager.getInstance().player.release();
				DisconnectAlarmManager.getInstance().player = null;
			}
		}
		if (DisconnectAlarmManager.getInstance().vibe != null) {
			LogX.d(TAG, "onUserLeaveHint Disconnect Vibrate Finish");
			DisconnectAlarmManager.getInstance().vibe.cancel();
			DisconnectAlarmManager.getInstance().vibe = null;
		}
	}
	
	// Schedules the stop of the disconnect alarm depending on the ringer mode
	private void disconnectVibateOrSound()
	{
		// Only schedules the stop; it starts no sound or vibration itself. Normal mode arms
		// soundBellFinish, vibrate mode arms vibrateFinish, and silent mode arms nothing. Removing
		// the callback first means a second call restarts the 10 second wait instead of adding
		// another timer.
		AudioManager clsAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		switch( clsAudioManager.getRingerMode() )
		{
			case AudioManager.RINGER_MODE_NORMAL:
				LogX.d(TAG, "RINGER MODE NORMAL");
				mHandler.removeCallbacks(soundBellFinish);
				mHandler.postDelayed(soundBellFinish, DISCONNECT_FINISH_TIME);
				break;
				
			case AudioManager.RINGER_MODE_SILENT:
				LogX.d(TAG, "RINGER MODE SILENT");
		
				break;
				
			case AudioManager.RINGER_MODE_VIBRATE:
				LogX.d(TAG, "RINGER MODE VIBRATE");
				mHandler.removeCallbacks(vibrateFinish);
				mHandler.postDelayed(vibrateFinish, DISCONNECT_FINISH_TIME);
				break;
		}
	}
	
	/**
	 * Either volume key silences the disconnect alarm, and back finishes the activity. Returning
	 * false leaves every key unconsumed, so it still goes on to the default handling, such as the
	 * volume change.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			LogX.d(TAG, "KEYCODE_VOLUME_UP");
			if (DisconnectAlarmManager.getInstance().player != null) {
				if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
					LogX.d(TAG, "KEYCODE_VOLUME_UP Disconnect Sound Finish");
					DisconnectAlarmManager.getInstance().player.stop();
					DisconnectAlarmManager.getInstance().player.release();
					DisconnectAlarmManager.getInstance().player = null;
				}
			}
			if (DisconnectAlarmManager.getInstance().vibe != null) {
				LogX.d(TAG, "KEYCODE_VOLUME_UP Disconnect Vibrate Finish");
				DisconnectAlarmManager.getInstance().vibe.cancel();
				DisconnectAlarmManager.getInstance().vibe = null;
			}
			break;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			LogX.d(TAG, "KEYCODE_VOLUME_DOWN");
			if (DisconnectAlarmManager.getInstance().player != null) {
				if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
					LogX.d(TAG, "KEYCODE_VOLUME_DOWN Disconnect Sound Finish");
					DisconnectAlarmManager.getInstance().player.stop();
					DisconnectAlarmManager.getInstance().player.release();
					DisconnectAlarmManager.getInstance().player = null;
				}
			}
			if (DisconnectAlarmManager.getInstance().vibe != null) {
				LogX.d(TAG, "KEYCODE_VOLUME_DOWN Disconnect Vibrate Finish");
				DisconnectAlarmManager.getInstance().vibe.cancel();
				DisconnectAlarmManager.getInstance().vibe = null;
			}
			break;
			
		case KeyEvent.KEYCODE_BACK:
			LogX.d(TAG, "KEYCODE_BACK");
			finish();
			break;
		}
		return false;
	}
	
	/**
	 * Clears all seven click flags first so SlidingPageListener finds none set for the
	 * right_battery slide-out and changes no page state. It then hides the battery bar and page,
	 * resets the labels to "BLE" and 0%, shows the check icon and saves "charging" as false so
	 * onResume shows no charging icon. Called on disconnect and on the 0x41 packet.
	 */
	public void disconnectUISettings() {
		isClickBtn_01 = false;
		isClickBtn_02 = false;
		isClickBtn_03 = false;
		isClickBtn_04 = false;
		isClickBtn_05 = false;
		isClickBtn_06 = false;
		isClickBtn_07 = false;
		tv_bleVer.setText("BLE");
		iv_glimm.setImageResource(R.drawable.logo_6);
		slidingPage_07.startAnimation(right_battery);
		
		battery_bar_g.setVisibility(View.INVISIBLE);
		battery_bar_w.setVisibility(View.INVISIBLE);
		slidingPage_07.setVisibility(View.INVISIBLE);	
		btn_open_07.setText("0%");		
		battery_icon.setVisibility(View.GONE);
		iv_battery_icon_check.setVisibility(View.VISIBLE);
		tv_battery.setTextColor(Color.rgb(209, 211, 212));
		battery_charging.setVisibility(View.INVISIBLE);
		
		ShPreferences.getInstance().putBoolean("charging", false);
	}
}
