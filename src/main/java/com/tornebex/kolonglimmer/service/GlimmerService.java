/*
 * Runs in the background to keep a Bluetooth link to a Glimmer device and forward phone events to
 * it. onCreate registers the SMS, MMS, screen and call-state listeners, switches Bluetooth on or
 * posts processConnect, goes foreground and starts a watchdog thread that reposts processConnect
 * after long stretches without discovery. GlimmerManager calls back through the listener methods:
 * onSearchDevice chooses which found device to connect, onDiscovered clears the disconnect warning
 * and alarm, onDisconnected posts a warning and schedules a delayed alarm, and onReceiveData
 * handles commands from the device. The alarm's MediaPlayer and Vibrator live in shared
 * DisconnectAlarmManager fields, which several paths stop and set back to null.
 */
package com.tornebex.kolonglimmer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tornebex.kolonglimmer.GlimmerManager;
import com.tornebex.kolonglimmer.MainActivity;
import com.tornebex.kolonglimmer.R;
import com.tornebex.kolonglimmer.util.DisconnectAlarmManager;
import com.tornebex.kolonglimmer.util.LogX;
import com.tornebex.kolonglimmer.util.ShPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class GlimmerService extends Service implements GlimmerManager.GlimmerEventListener {

	public static final String TAG = "GlimmerService";
	/**
	 * Lets onDiscovered cancel the same warning that onDisconnected posts; it is distinct from the
	 * foreground notification id 1.
	 */
	private static final int BT_DISCONNECT_NOTIFICATION_ID = 2;

	/**
	 * Set to the service instance in onCreate and used as the Context for the notification
	 * builders and MediaPlayer.create.
	 */
	private static Context mContext = null;

	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder = null;
	private Notification notification = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private Boolean mbBluetoothRequestEnable = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the service, so connect,
	 * reconnect and alarm runnables posted here, including those from the watchdog thread, run on
	 * that thread.
	 */
	private Handler runnableHandler = new Handler();
	// Disconnect Runnable and MediaPlayer Handler
	private Handler mHandler = new Handler();

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String MIME_TYPE = "application/vnd.wap.mms-message";

	private TelephonyManager mTelephonyManager;
	private CheckPeerAliveThread checkPeerAliveThread;

	/**
	 * Shares the "sms" preference and notiNewSMSStatus(1) with smsReceiver, so the device gets the
	 * same signal for SMS and MMS.
	 */
	private BroadcastReceiver mmsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(MMS_RECEIVED)) {
				if (ShPreferences.getInstance().getBoolean("sms", false)) {
					Log.i(TAG, "MMS_RECEIVED");
					GlimmerManager.getInstance().notiNewSMSStatus(1);
				}
			}
		}
	};

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SMS_RECEIVED)){
				Log.i(TAG, "SMS_RECEIVED");
				if (ShPreferences.getInstance().getBoolean("sms", false)) {
					GlimmerManager.getInstance().notiNewSMSStatus(1);
					Log.i(TAG, "sms 수신");
				}
			}
		}
	};

	/**
	 * Together these flags detect a missed call across callbacks: RINGING then IDLE reports one,
	 * while RINGING, OFFHOOK, IDLE does not, because OFFHOOK sets isCallFinish.
	 */
	boolean isCallFinish = false;
	boolean isCallRinging = false;
	PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: {
					if (ShPreferences.getInstance().getBoolean("call", false)) {
						// 전화기가 Off-Hook(통화 중) 상태에서 Idle 상태로 전환되거나 네트워크 오류 상황일 때
						if (!isCallFinish && isCallRinging) {
							Log.i(TAG, "CALL_STATE_IDLE");
							// Clearing isCallRinging keeps a later IDLE with no new ring from
							// reporting a second missed call.
							GlimmerManager.getInstance().notiMissedCall(1);
							isCallRinging = false;
						}
					}
					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK: {
					if (ShPreferences.getInstance().getBoolean("call", false)) {
						// 발신 전화가 연결되었을 때
						Log.i(TAG, "CALL_STATE_OFFHOOK");
						// Status 0 is sent for any off-hook, whether an incoming call was answered
						// or an outgoing call was placed.
						GlimmerManager.getInstance().notiIncomingCallStatus(0);
						isCallFinish = true;
					}

					break;
				}
				case TelephonyManager.CALL_STATE_RINGING: {
					if (ShPreferences.getInstance().getBoolean("call", false)) {
						// 전화가 오고 있을 때
						Log.i(TAG, "CALL_STATE_RINGING");
						GlimmerManager.getInstance().notiIncomingCallStatus(1);
						isCallRinging = true;

						// A fresh ring resets the answered flag left by an earlier call, so this
						// call can still be reported as missed.
						if (isCallFinish) {
							isCallFinish = false;
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;
		// The manager is started with this service and this service registered as its listener
		// before any connect or search is requested further down.
		GlimmerManager.getInstance().start(this);
		GlimmerManager.getInstance().registerGlimmerEventListener(this);
		ShPreferences.getInstance().setContext(mContext);

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The same listener is removed with LISTEN_NONE in onDestroy.
		mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter smsFilter = new IntentFilter();
		smsFilter.addAction(SMS_RECEIVED);
		IntentFilter mmsFilter = new IntentFilter();
		mmsFilter.addAction(MMS_RECEIVED);
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);

		registerReceiver(mPowerButtonReceiver, screenFilter);

		try {
			// The MIME type limits mmsFilter to MMS WAP pushes; if it is rejected the exception is
			// only printed and the receiver is still registered without a data type.
			mmsFilter.addDataType(MIME_TYPE);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}

		registerReceiver(smsReceiver, smsFilter);
		registerReceiver(mmsReceiver, mmsFilter);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// With no adapter the service never goes foreground and no watchdog is created, which is
		// why onDestroy checks checkPeerAliveThread for null.
		if(mBluetoothAdapter == null) {
			LogX.d(TAG, "+ mBluetoothAdapter Fail +");
		} else {
			if(mBluetoothAdapter.isEnabled() == false) {
				// No connect is posted on this path; if the device is still undiscovered, the
				// watchdog posts processConnect once its count passes 10, about 11 seconds later.
				mBluetoothAdapter.enable();
				mbBluetoothRequestEnable = true;
			} else {
				// Posted instead of called directly, so processConnect runs after onCreate has
				// returned.
				runnableHandler.post(new Runnable() {
					@Override
					public void run() {
						processConnect();
					}
				});
			}

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The flags bring an existing MainActivity to the front instead of stacking a new copy
			// when the notification is tapped.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

			// Define the Notification's expanded message and Intent:
			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setSmallIcon(R.drawable.icon_2);
			builder.setContentTitle(getString(R.string.app_name));
			builder.setContentIntent(contentIntent);
			builder.setContentText("Glimm 서비스 실행 됨");
			notification = builder.build();

			// Id 1 belongs to the foreground notification, which stopForeground(true) removes in
			// onDestroy.
			startForeground(1, notification);

			checkPeerAliveThread = new CheckPeerAliveThread();
			// The flag is set before start() so the loop's first check already sees true.
			checkPeerAliveThread.isPeerCheckThreadAlive = true;
			checkPeerAliveThread.start();
		}
	}

	private class CheckPeerAliveThread extends Thread {
		/**
		 * Volatile so the false written by onDestroy on another thread is seen by the loop, which
		 * exits at its next check, up to about a second later.
		 */
		volatile boolean isPeerCheckThreadAlive = false;
		private int nWaitProcessCnt;

		@Override
		public void run() {
			nWaitProcessCnt = 0;
			while(isPeerCheckThreadAlive == true) {

				try {
					// An interrupt is only printed; the loop keeps running until the flag is
					// cleared.
					sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				LogX.v(TAG, "check CheckPeerAliveThread");
				if(GlimmerManager.getInstance().isDiscovered() == false) {
					LogX.i(TAG, "not connected:" + nWaitProcessCnt);

					// While undiscovered, the init flag is held false; onDiscovered sets it back
					// to true.
					if(GlimmerManager.isGlimmer_InitOk == true) {
						GlimmerManager.isGlimmer_InitOk = false;
					}
					// The count is not reset when discovery succeeds, so undiscovered seconds add
					// up across short connections; when it reaches 11 it is over 10, a connect is
					// posted and the count starts again from 0.
					nWaitProcessCnt++;
					if(nWaitProcessCnt > 10) {
						// Posting hands processConnect to runnableHandler's thread instead of
						// running it on the watchdog thread.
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
	
	@Override
	public void onDestroy() {
		LogX.d(TAG, "onDestroy Start");
		super.onDestroy();

		stopForeground(true);

		// Uses the same stop, release and null sequence as onDiscovered, soundBellFinish and the
		// screen receiver; a player that exists but is not playing is left as it is.
		if(DisconnectAlarmManager.getInstance().player != null){
			if(DisconnectAlarmManager.getInstance().player.isPlaying()){
				LogX.d(TAG, "onDestroy Disconnect Sound Finish");
				DisconnectAlarmManager.getInstance().player.stop();
				DisconnectAlarmManager.getInstance().player.release();
				DisconnectAlarmManager.getInstance().player = null;
			}
		}

		if(DisconnectAlarmManager.getInstance().vibe != null){
			LogX.d(TAG, "onDestroy Disconnect Vibrate Finish");
			DisconnectAlarmManager.getInstance().vibe.cancel();
			DisconnectAlarmManager.getInstance().vibe = null;
		}

		// These three receivers and the call-state listener are registered in onCreate whether or
		// not an adapter exists, so they are always unregistered here.
		unregisterReceiver(smsReceiver);
		unregisterReceiver(mmsReceiver);
		unregisterReceiver(mPowerButtonReceiver);
		mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// A pending alarm, connect or reconnect must not run for a destroyed service.
		runnableHandler.removeCallbacksAndMessages(null);

		// Null when onCreate found no Bluetooth adapter.
		if (checkPeerAliveThread != null)
			checkPeerAliveThread.isPeerCheckThreadAlive = false;

		// Undoes the registration made in onCreate.
		GlimmerManager.getInstance().unregisterGlimmerEventListener(this);

		mBuilder = null;

		LogX.d(TAG, "onDestroy finish");
	}

	/**
	 * If no connect is in progress, starts a device search whose results arrive in onSearchDevice;
	 * otherwise, on a link that is connected but not yet discovered, re-runs service discovery
	 * unless discovery is already under way, and only logs in the other cases.
	 */
	private void processConnect() {
		Log.d(TAG, "processConnect");
		
		if (GlimmerManager.getInstance().isInProcessConnect() == false) {
			// searchDevices is called whether or not any paired devices are returned.
			List<BluetoothDevice> devices = GlimmerManager.getInstance().getPairedDeviceList();
			if (devices.size() == 0) {
				 GlimmerManager.getInstance().searchDevices();
			} else {
				GlimmerManager.getInstance().searchDevices();
			}
		} else {
			if (GlimmerManager.getInstance().isConnected()) {
				if (GlimmerManager.getInstance().isDiscovered() == false) {
					if(GlimmerManager.getInstance().isDiscovering() == false) {
						LogX.i(TAG, "re discover");
						GlimmerManager.getInstance().reDiscoverService();
					} else {
						LogX.i(TAG, "already in discovering");
					}

				} else {
					LogX.i(TAG, "already discovered");
				}
			} else {
				LogX.i(TAG, "already in process connect.");
			}
		}
	}
	
	/**
	 * Only logs; the service does its connection work once onDiscovered is reported.
	 */
	@Override
	public void onConnected() {
		LogX.i(TAG, "onConnected");
	}

	@Override
	public void onDisconnected() {
		LogX.i(TAG, "onDisconnected");

		// AutoCancel removes the warning when the user taps it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.icon_2)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Warning : 휴대전화와 글림이 멀어졌습니다!\n블루투스를 다시 연결해 주시기 바랍니다!")
				.setAutoCancel(true);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle(getString(R.string.app_name));
		style.bigText("Warning : 휴대전화와 글림이 멀어졌습니다!\n블루투스를 다시 연결해 주시기 바랍니다!");
		builder.setStyle(style);

		// After the device reports power-off (0x41), isDevicePowerOFF suppresses the warning;
		// onDiscovered clears it again.
		if(GlimmerManager.getInstance().isAvailable() && !GlimmerManager.isDevicePowerOFF) {
			LogX.d(TAG, "onDisconnected isAvailable = " + GlimmerManager.getInstance().isAvailable() + ", isDevicePowerOFF = " + GlimmerManager.isDevicePowerOFF);
			// Removing before posting leaves at most one pending alarm and restarts its 3000 ms
			// delay; disconnects at 0 s and 2 s give a single check at 5 s.
			if (ShPreferences.getInstance().getBoolean("AlarmOnOff", false)) {
				runnableHandler.removeCallbacks(disconnectAlarmRunnable);
				runnableHandler.postDelayed(disconnectAlarmRunnable, 3000);
			}
			// The fixed id replaces any earlier warning instead of adding another.
			mNotificationManager.notify(BT_DISCONNECT_NOTIFICATION_ID, builder.build());
		}
	}
	
	@Override
	public void onDiscovered() {
		LogX.i(TAG, "onDiscovered");
		// Reconnecting clears both flags, so a later real disconnect warns again and the watchdog
		// sees init as done.
		GlimmerManager.isGlimmer_InitOk = true;
		GlimmerManager.isDevicePowerOFF = false;
		mNotificationManager.cancel(BT_DISCONNECT_NOTIFICATION_ID);

		// A pending disconnectAlarmRunnable is not removed here, but it checks isDiscovered itself
		// and does nothing once the device is discovered.
		if (DisconnectAlarmManager.getInstance().player != null) {
			if (DisconnectAlarmManager.getInstance().player.isPlaying()) {
				LogX.d(TAG, "onDiscovered Disconnect Sound Finish");
				DisconnectAlarmManager.getInstance().player.stop();
				DisconnectAlarmManager.getInstance().player.release();
				DisconnectAlarmManager.getInstance().player = null;
			}
		}

		if(DisconnectAlarmManager.getInstance().vibe != null){
			LogX.d(TAG, "onDiscovered Disconnect Vibrate Finish");
			DisconnectAlarmManager.getInstance().vibe.cancel();
			DisconnectAlarmManager.getInstance().vibe = null;
		}
	}
	
	@Override
	public void onReceiveData(byte[] data) {
		// Builds a hex log line with a space after bytes 0 and 2: {0x10, 0x01, 0x02, 0x03} logs as
		// "10 0102 03".
		String strRsp = "";
		for(int i=0; i<data.length; i++) {
			strRsp += String.format("%02X", data[i]);
			if(i == 0 || 2 == i) {
				strRsp += " ";
			}
		}
		Log.i(TAG, "Recv Data: " + strRsp);
		
		ByteBuffer buf = ByteBuffer.wrap(data);
		// Only single bytes are read, so the byte order does not change any value read here.
		buf.order(ByteOrder.BIG_ENDIAN);
		// The first byte selects the message, so data must hold at least one byte and 0x10 at
		// least two, or get() throws BufferUnderflowException.
		byte cmd = buf.get();
		switch (cmd) {
		case 0x10:
			// charging state
			byte nRspval = buf.get();
			// Any nonzero second byte is stored as charging.
			if (nRspval == 0) {
				ShPreferences.getInstance().putBoolean("charging", false);
			} else {
				ShPreferences.getInstance().putBoolean("charging", true);
			}
			break;
		case 0x41:
			LogX.d(TAG, "Device Power OFF State");
			// The flag is set before disconnect(), so it is already true when onDisconnected runs
			// for this disconnection, and the distance warning and alarm are skipped.
			GlimmerManager.isDevicePowerOFF = true;
			GlimmerManager.getInstance().disconnect();
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the current link and retries through processConnect 100 ms later.
	 */
	@Override
	public void onNotSupport() {
		LogX.i(TAG, "onNotSupport");
		GlimmerManager.getInstance().disconnect();
		runnableHandler.postDelayed(invokeProcessConnect, 100);
	}
	
	/**
	 * A single shared instance, so it can be taken off runnableHandler together with the other
	 * callbacks in onDestroy.
	 */
	private final Runnable invokeProcessConnect  = new Runnable() {
		@Override
		public void run() {
			processConnect();
		}
	};

	@Override
	public void onSearchDevice(final BluetoothDevice device) {
		LogX.i(TAG, "onSearchDevice : "+device.getName() + ", " + device.getAddress());
		
		runnableHandler.post(new Runnable(){
			@Override
			public void run() {
				List<BluetoothDevice> deviceList = GlimmerManager.getInstance().getPairedDeviceList();
				if (deviceList.size() == 0) {
					String savedAddr = GlimmerManager.getInstance().getSavedDeviceAddress();
					// With no paired devices and no saved address there is nothing to match, so
					// the search just stops without connecting.
					if (savedAddr == null) {
						GlimmerManager.getInstance().stopSearchDevices();
					} else {
						GlimmerManager.getInstance().stopSearchDevices();
						
						// Without pairing, only the saved address may connect; any other device is
						// logged and ignored.
						if (savedAddr.equals(device.getAddress())) {
							// Avoids starting a second connect while one is already in progress.
							if (!GlimmerManager.getInstance().isInProcessConnect() ) {
								LogX.i(TAG, "connect device address : "+device.getAddress());
								GlimmerManager.getInstance().connect(device.getAddress());
							}
						} else {
							LogX.i(TAG, "mismatch device address : "+device.getAddress()+" saved Address : "+savedAddr);
						}
					}
				} else {
					LogX.i(TAG, "Devices Size : "+deviceList.size());
					LogX.i(TAG, "device.get(0).getAddress : "+deviceList.get(0).getAddress()+" , device.getAddress : "+device.getAddress());
					GlimmerManager.getInstance().stopSearchDevices();
					// Only the first paired device is compared; other paired devices are never
					// chosen here.
					if (deviceList.get(0).getAddress().equals(device.getAddress())) {
						if (!GlimmerManager.getInstance().isInProcessConnect() ) {
							LogX.i(TAG, "connect device address : "+device.getAddress());
							GlimmerManager.getInstance().connect(deviceList.get(0).getAddress());
						}
					}
				}				
			}
		});
		
	}

	/**
	 * Runs 3000 ms after a disconnect and plays the alarm only if the device has not been
	 * rediscovered by then.
	 */
	Runnable disconnectAlarmRunnable = new Runnable(){
		@Override
		public void run() {
			if (GlimmerManager.getInstance().isDiscovered() == false) {
				LogX.d(TAG, "disconnectAlarmRunnable Run");
				disconnectVibateOrSound();
			}
		}
	};

	/**
	 * Chooses the alarm by ringer mode: normal plays a looping sound for 10 seconds, vibrate
	 * vibrates for 10 seconds, and silent does nothing.
	 */
	private void disconnectVibateOrSound(){
		AudioManager clsAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		switch(clsAudioManager.getRingerMode()){
			case AudioManager.RINGER_MODE_NORMAL:
				LogX.d(TAG, "RINGER MODE NORMAL");
				// Any sound still playing is stopped and released first, so a repeated alarm does
				// not leave two players running.
				if(DisconnectAlarmManager.getInstance().player != null){
					if(DisconnectAlarmManager.getInstance().player.isPlaying()){
						LogX.d(TAG, "disconnectVibateOrSound Disconnect Sound Finish");
						DisconnectAlarmManager.getInstance().player.stop();
						DisconnectAlarmManager.getInstance().player.release();
						DisconnectAlarmManager.getInstance().player = null;
					}
				}
				DisconnectAlarmManager.getInstance().player = MediaPlayer.create(mContext, R.raw.newyork);
				// Looping keeps the sound playing until soundBellFinish stops it after 10000 ms.
				DisconnectAlarmManager.getInstance().player.setLooping(true);
				DisconnectAlarmManager.getInstance().player.start();
				// Removing before posting restarts the 10-second stop timer from this alarm.
				mHandler.removeCallbacks(soundBellFinish);
				mHandler.postDelayed(soundBellFinish, 10000);
				break;
			case AudioManager.RINGER_MODE_SILENT:
				LogX.d(TAG, "RINGER MODE SILENT");
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				LogX.d(TAG, "RINGER MODE VIBRATE");
				if(DisconnectAlarmManager.getInstance().vibe != null) {
					LogX.d(TAG, "disconnectVibateOrSound Disconnect Vibrate Finish");
					DisconnectAlarmManager.getInstance().vibe.cancel();
					DisconnectAlarmManager.getInstance().vibe = null;
				}
				// Stored in the shared field so that onDiscovered, onDestroy, the screen receiver
				// and vibrateFinish can cancel it.
				DisconnectAlarmManager.getInstance().vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				DisconnectAlarmManager.getInstance().vibe.vibrate(10000);

				mHandler.removeCallbacks(vibrateFinish);
				mHandler.postDelayed(vibrateFinish, 10000);
				break;
		}
	}

	/**
	 * Posted on mHandler 10000 ms after the vibration starts; if another path has already
	 * cancelled and cleared vibe, it finds null and does nothing.
	 */
	Runnable vibrateFinish = new Runnable() {
		@Override
		public void run() {
			if(DisconnectAlarmManager.getInstance().vibe != null){
				LogX.d(TAG, "Runnable Disconnect Vibrate Finish");
				DisconnectAlarmManager.getInstance().vibe.cancel();
				DisconnectAlarmManager.getInstance().vibe = null;
			}
		}
	};

	/**
	 * Posted on mHandler 10000 ms after the sound starts; a player that has already been stopped
	 * elsewhere is skipped.
	 */
	Runnable soundBellFinish = new Runnable() {
		@Override
		public void run() {
			if(DisconnectAlarmManager.getInstance().player != null){
				if(DisconnectAlarmManager.getInstance().player.isPlaying()){
					LogX.d(TAG, "Runnable Disconnect Sound Finish");
					DisconnectAlarmManager.getInstance().player.stop();
					DisconnectAlarmManager.getInstance().player.release();
					DisconnectAlarmManager.getInstance().player = null;
				}
			}
		}
	};

	/**
	 * Any screen on or screen off event stops a running alarm, so pressing the power button
	 * silences it; both branches do the same work.
	 */
	private BroadcastReceiver mPowerButtonReceiver = new BroadcastReceiver() {
		// These strings equal Intent.ACTION_SCREEN_OFF and ACTION_SCREEN_ON, which onCreate uses
		// to build screenFilter.
		public static final String ScreenOff = "android.intent.action.SCREEN_OFF";
		public static final String ScreenOn = "android.intent.action.SCREEN_ON";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ScreenOff)) {
				LogX.d(TAG, ScreenOff);
				if(DisconnectAlarmManager.getInstance().player != null){
					if(DisconnectAlarmManager.getInstance().player.isPlaying()){
						LogX.d(TAG, "BroadcastReceiver Disconnect Sound Finish");
						DisconnectAlarmManager.getInstance().player.stop();
						DisconnectAlarmManager.getInstance().player.release();
						DisconnectAlarmManager.getInstance().player = null;
					}
				}

				if(DisconnectAlarmManager.getInstance().vibe != null){
					LogX.d(TAG, "BroadcastReceiver Disconnect Vibrate Finish");
					DisconnectAlarmManager.getInstance().vibe.cancel();
					DisconnectAlarmManager.getInstance().vibe = null;
				}
			}
			else if (intent.getAction().equals(ScreenOn)) {
				LogX.d(TAG, ScreenOn);
				if(DisconnectAlarmManager.getInstance().player != null){
					if(DisconnectAlarmManager.getInstance().player.isPlaying()){
						LogX.d(TAG, "BroadcastReceiver Disconnect Sound Finish");
						DisconnectAlarmManager.getInstance().player.stop();
						DisconnectAlarmManager.getInstance().player.release();
						DisconnectAlarmManager.getInstance().player = null;
					}
				}

				if(DisconnectAlarmManager.getInstance().vibe != null){
					LogX.d(TAG, "BroadcastReceiver Disconnect Vibrate Finish");
					DisconnectAlarmManager.getInstance().vibe.cancel();
					DisconnectAlarmManager.getInstance().vibe = null;
				}
			}
		}
	};
}
