/*
 * Shows six notification switches, each a sliding page under a tappable frame, and handles packets
 * from the Bluetooth LE device that GlimmerManager reports. onCreate restores every switch from
 * ShPreferences. Each tap stores the new value at once, vibrates briefly in vibrate ringer mode,
 * then starts the shared up or down animation. The single SlidingPageListener uses the isClick
 * flags set by the latest tap to find which page to flip, so a tap must set its own flag before it
 * starts an animation. onReceiveData logs each packet, then on the UI thread either stores the
 * charging state or compares the reported firmware version with the required one, offering a
 * dialog when the device is older.
 */
package com.tornebex.kolonglimmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornebex.kolonglimmer.util.LogX;
import com.tornebex.kolonglimmer.util.ShPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements GlimmerEventListener so that GlimmerManager can call back into the screen; of those
 * callbacks, only onReceiveData does any work here.
 */
public class Main_Activity extends Activity implements GlimmerManager.GlimmerEventListener {

    private static final String TAG = "MainActivity";


    ImageView iv_glimm;
    TextView tv_kakaoTalk, tv_sms, tv_phoneCall, tv_kakaoStory, tv_facebook, tv_battery, tv_warning, tv_help;
    /**
     * Labels showing R.string.on or R.string.off for each switch. showStoredSwitch and
     * SlidingPageListener keep them in step with the matching open flag.
     */
    TextView kakaoTalk_tv_OnOff, SMS_tv_OnOff, phoneCall_tv_OnOff, kakaoStory_tv_OnOff, facebook_tv_OnOff, instagram_tv_OnOff;
    /**
     * One page per switch key; its visibility shows whether that switch is on.
     */
    LinearLayout kakaoTalk_SlidingPage, SMS_SlidingPage, phoneCall_SlidingPage, kakaoStory_SlidingPage, facebook_SlidingPage, instagram_SlidingPage;
    /**
     * Tapping a frame toggles the sliding page of the same switch.
     */
    FrameLayout kakaoTalk_FrameLayoyut, SMS_FrameLayoyut, phoneCall_FrameLayout, kakaoStory_FrameLayout, facebook_FrameLayout, instagram_FrameLayout;

    /**
     * All six pages share these two objects: down plays when a page closes and up when it opens.
     * Both report to the one SlidingPageListener, so the isClick flags decide which page reacts,
     * not the animation.
     */
    Animation up, down;
    /**
     * appVer is filled once in onCreate; bleVer is refilled each time a 0x31 packet arrives.
     */
    TextView appVer, bleVer;

    /**
     * Minimum device firmware is 0.0.1. The three parts are weighed major first, which gives 1
     * for the comparison in onReceiveData.
     */
    int reqBLEFirmwareMajor = 0;
    int reqBLEFirmwareMinor = 0;
    int reqBLEFirmwareBuild = 1;

    /**
     * Records which frame was tapped last. Each click handler sets its own flag true and clears
     * the rest, so SlidingPageListener flips only that page.
     */
    boolean isClickKakaoTalk = false;
    boolean isClickSMS = false;
    boolean isClickPhoneCall = false;
    boolean isClickKakaoStory = false;
    boolean isClickFacebook = false;
    boolean isClickInstagram = false;
    boolean isClickBattery = false;
    boolean isClickWarning = false;

    /**
     * These flags start from the stored switches in onCreate and flip in
     * SlidingPageListener.onAnimationStart, not in the click handlers. A click always reads the
     * state from before its own animation.
     */
    boolean isKakaoTalkPageOpen = false;
    boolean isSMSPageOpen = false;
    boolean isPhoneCallPageOpen = false;
    boolean isKakaoStoryPageOpen = false;
    boolean isFacebookPageOpen = false;
    boolean isInstagramPageOpen = false;
    boolean isBatteryPageOpen = false;
    boolean isWarningPageOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Gives ShPreferences this activity as its context before showStoredSwitch and the click
        // handlers read or write any switch.
        ShPreferences.getInstance().setContext(this);
        // Paired with the unregister call in onDestroy; from here on GlimmerManager may call
        // onReceiveData and the other callbacks.
        GlimmerManager.getInstance().registerGlimmerEventListener(this);

        // Loaded once and applied to every label below; only tv_kakaoTalk and tv_facebook also get
        // the bold style.
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/myriad_pro.ttf");
        // One listener instance serves both animations, since it decides from the isClick flags
        // rather than from the animation passed in.
        SlidingPageListener animListener = new SlidingPageListener();

        up = AnimationUtils.loadAnimation(this, R.anim.up);
        down = AnimationUtils.loadAnimation(this, R.anim.down);

        up.setAnimationListener(animListener);
        down.setAnimationListener(animListener);

        // The app looks up its own package to show the versionName in appVer.
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appVersion = pi.versionName;

        appVer = (TextView) findViewById(R.id.tv_AppVer);
        bleVer = (TextView) findViewById(R.id.tv_bleVer);
        iv_glimm = (ImageView) findViewById(R.id.iv_main_glimm);

        appVer.setText("App Ver : " + appVersion);

        tv_kakaoTalk = (TextView) findViewById(R.id.tv_kakaoTalk);
        tv_kakaoTalk.setTypeface(typeface, Typeface.BOLD);
        tv_sms = (TextView) findViewById(R.id.tv_sms);
        tv_sms.setTypeface(typeface);
        tv_phoneCall = (TextView) findViewById(R.id.tv_phoneCall);
        tv_phoneCall.setTypeface(typeface);
        tv_facebook = (TextView) findViewById(R.id.tv_facebook);
        tv_facebook.setTypeface(typeface, Typeface.BOLD);
        tv_kakaoStory = (TextView) findViewById(R.id.tv_kakaoStory);
        tv_kakaoStory.setTypeface(typeface);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        tv_battery.setTypeface(typeface);
        tv_warning = (TextView) findViewById(R.id.tv_warning);
        tv_warning.setTypeface(typeface);
        tv_help = (TextView) findViewById(R.id.tv_help);
        tv_help.setTypeface(typeface);

        kakaoTalk_tv_OnOff = (TextView) findViewById(R.id.kakaoTalk_tv_OnOff);
        kakaoTalk_tv_OnOff.setTypeface(typeface);
        SMS_tv_OnOff = (TextView) findViewById(R.id.SMS_tv_OnOff);
        SMS_tv_OnOff.setTypeface(typeface);
        phoneCall_tv_OnOff = (TextView) findViewById(R.id.phoneCall_tv_OnOff);
        phoneCall_tv_OnOff.setTypeface(typeface);
        kakaoStory_tv_OnOff = (TextView) findViewById(R.id.kakaoStory_tv_OnOff);
        kakaoStory_tv_OnOff.setTypeface(typeface);
        facebook_tv_OnOff = (TextView) findViewById(R.id.facebook_tv_OnOff);
        facebook_tv_OnOff.setTypeface(typeface);
        instagram_tv_OnOff = (TextView) findViewById(R.id.instagram_tv_OnOff);
        instagram_tv_OnOff.setTypeface(typeface);

        kakaoTalk_SlidingPage = (LinearLayout) findViewById(R.id.slidingPage_kakaoTalk);
        SMS_SlidingPage = (LinearLayout) findViewById(R.id.slidingPage_SMS);
        phoneCall_SlidingPage = (LinearLayout) findViewById(R.id.slidingPage_PhoneCall);
        kakaoStory_SlidingPage = (LinearLayout) findViewById(R.id.slidingPage_KakaoStory);
        facebook_SlidingPage = (LinearLayout) findViewById(R.id.slidingPage_Facebook);
        instagram_SlidingPage = (LinearLayout) findViewById(R.id.slidingPage_Instagram);

        // Each page starts in its stored state, so the next tap turns a stored "on" off.
        isKakaoTalkPageOpen = showStoredSwitch("kakao", kakaoTalk_SlidingPage, kakaoTalk_tv_OnOff);
        isSMSPageOpen = showStoredSwitch("sms", SMS_SlidingPage, SMS_tv_OnOff);
        isPhoneCallPageOpen = showStoredSwitch("call", phoneCall_SlidingPage, phoneCall_tv_OnOff);
        isKakaoStoryPageOpen = showStoredSwitch("kakaoStory", kakaoStory_SlidingPage, kakaoStory_tv_OnOff);
        isFacebookPageOpen = showStoredSwitch("facebook", facebook_SlidingPage, facebook_tv_OnOff);
        // Each call returns the stored state, so every open flag starts out agreeing with its
        // page's visibility and label.
        isInstagramPageOpen = showStoredSwitch("instagram", instagram_SlidingPage, instagram_tv_OnOff);

        kakaoTalk_FrameLayoyut = (FrameLayout) findViewById(R.id.kakaoTalk_frameLayout);
        kakaoTalk_FrameLayoyut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks this frame as the latest tap before any animation starts, because
                // SlidingPageListener reads these flags when the animation begins.
                isClickKakaoTalk = true;
                isClickSMS = false;
                isClickPhoneCall = false;
                isClickKakaoStory = false;
                isClickFacebook = false;
                isClickInstagram = false;
                isClickBattery= false;
                isClickWarning= false;

                // The tap feedback runs on every tap, before the toggle.
                touchVibateOrSoundSetting();

                // Reads the open flag from before this tap. The flag itself flips only in
                // onAnimationStart, while the stored preference changes right here.
                if (isKakaoTalkPageOpen){
                    kakaoTalk_SlidingPage.startAnimation(down);
                    // The stored value is the new state; the log line reads it back from
                    // ShPreferences.
                    ShPreferences.getInstance().putBoolean("kakao", false);
                    LogX.i(TAG, "Kakao Talk : "+ ShPreferences.getInstance().getBoolean("kakao", false));
                }else {
                    kakaoTalk_SlidingPage.startAnimation(up);
                    // Opening makes the page visible here; closing hides it in onAnimationStart
                    // instead.
                    kakaoTalk_SlidingPage.setVisibility(View.VISIBLE);
                    ShPreferences.getInstance().putBoolean("kakao", true);
                    LogX.i(TAG, "Kakao Talk : "+ShPreferences.getInstance().getBoolean("kakao", false));
                }
            }
        });

        SMS_FrameLayoyut = (FrameLayout) findViewById(R.id.SMS_frameLayout);
        SMS_FrameLayoyut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle as the first frame, applied to the "sms" key, SMS_SlidingPage and
                // SMS_tv_OnOff.
                isClickKakaoTalk = false;
                isClickSMS = true;
                isClickPhoneCall = false;
                isClickKakaoStory = false;
                isClickFacebook = false;
                isClickInstagram = false;
                isClickBattery= false;
                isClickWarning= false;

                touchVibateOrSoundSetting();

                if (isSMSPageOpen){
                    SMS_SlidingPage.startAnimation(down);
                    ShPreferences.getInstance().putBoolean("sms", false);
                    LogX.i(TAG, "SMS : "+ ShPreferences.getInstance().getBoolean("sms", false));
                }else {
                    SMS_SlidingPage.startAnimation(up);
                    // The visibility is set in the same click as startAnimation, so the page is
                    // shown while up plays.
                    SMS_SlidingPage.setVisibility(View.VISIBLE);
                    ShPreferences.getInstance().putBoolean("sms", true);
                    LogX.i(TAG, "SMS : "+ShPreferences.getInstance().getBoolean("sms", false));
                }
            }
        });

        phoneCall_FrameLayout = (FrameLayout) findViewById(R.id.phoneCall_frameLayout);
        phoneCall_FrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle, for the "call" key and the phone call page.
                isClickKakaoTalk = false;
                isClickSMS = false;
                isClickPhoneCall = true;
                isClickKakaoStory = false;
                isClickFacebook = false;
                isClickInstagram = false;
                isClickBattery= false;
                isClickWarning= false;

                touchVibateOrSoundSetting();

                if (isPhoneCallPageOpen){
                    phoneCall_SlidingPage.startAnimation(down);
                    ShPreferences.getInstance().putBoolean("call", false);
                    LogX.i(TAG, "phoneCall : "+ShPreferences.getInstance().getBoolean("call", false));
                }else {
                    phoneCall_SlidingPage.startAnimation(up);
                    phoneCall_SlidingPage.setVisibility(View.VISIBLE);
                    ShPreferences.getInstance().putBoolean("call", true);
                    LogX.i(TAG, "phoneCall : "+ShPreferences.getInstance().getBoolean("call", false));
                }
            }
        });

        kakaoStory_FrameLayout = (FrameLayout) findViewById(R.id.kakaoStory_FrameLayout);
        kakaoStory_FrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle, for the "kakaoStory" key and its page.
                isClickKakaoTalk = false;
                isClickSMS = false;
                isClickPhoneCall = false;
                isClickKakaoStory = true;
                isClickFacebook = false;
                isClickInstagram = false;
                isClickBattery= false;
                isClickWarning= false;

                touchVibateOrSoundSetting();

                if (isKakaoStoryPageOpen){
                    kakaoStory_SlidingPage.startAnimation(down);
                    ShPreferences.getInstance().putBoolean("kakaoStory", false);
                    LogX.i(TAG, "kakaoStory : "+ShPreferences.getInstance().getBoolean("kakaoStory", false));
                }else {
                    kakaoStory_SlidingPage.startAnimation(up);
                    kakaoStory_SlidingPage.setVisibility(View.VISIBLE);
                    ShPreferences.getInstance().putBoolean("kakaoStory", true);
                    LogX.i(TAG, "kakaoStory : "+ShPreferences.getInstance().getBoolean("kakaoStory", false));
                }
            }
        });

        facebook_FrameLayout = (FrameLayout) findViewById(R.id.facebook_FrameLayout);
        facebook_FrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle, for the "facebook" key and its page.
                isClickKakaoTalk = false;
                isClickSMS = false;
                isClickPhoneCall = false;
                isClickKakaoStory = false;
                isClickFacebook = true;
                isClickInstagram = false;
                isClickBattery= false;
                isClickWarning= false;

                touchVibateOrSoundSetting();

                if (isFacebookPageOpen){
                    facebook_SlidingPage.startAnimation(down);
                    ShPreferences.getInstance().putBoolean("facebook", false);
                    LogX.i(TAG, "facebook : "+ShPreferences.getInstance().getBoolean("facebook", false));
                }else {
                    facebook_SlidingPage.startAnimation(up);
                    facebook_SlidingPage.setVisibility(View.VISIBLE);
                    ShPreferences.getInstance().putBoolean("facebook", true);
                    LogX.i(TAG, "facebook : "+ShPreferences.getInstance().getBoolean("facebook", false));
                }
            }
        });

        instagram_FrameLayout = (FrameLayout) findViewById(R.id.instagram_FrameLayout);
        instagram_FrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle, for the "instagram" key and its page.
                isClickKakaoTalk = false;
                isClickSMS = false;
                isClickPhoneCall = false;
                isClickKakaoStory = false;
                isClickFacebook = false;
                isClickInstagram = true;
                isClickBattery= false;
                isClickWarning= false;

                touchVibateOrSoundSetting();

                if (isInstagramPageOpen){
                    instagram_SlidingPage.startAnimation(down);
                    ShPreferences.getInstance().putBoolean("instagram", false);
                    LogX.i(TAG, "instagram : "+ShPreferences.getInstance().getBoolean("instagram", false));
                }else {
                    instagram_SlidingPage.startAnimation(up);
                    instagram_SlidingPage.setVisibility(View.VISIBLE);
                    ShPreferences.getInstance().putBoolean("instagram", true);
                    LogX.i(TAG, "instagram : "+ShPreferences.getInstance().getBoolean("instagram", false));
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        GlimmerManager.getInstance().unregisterGlimmerEventListener(this);
    }

    /**
     * Shows a page open with the "on" label when its switch is stored on, and returns that state.
     */
    private boolean showStoredSwitch(String key, LinearLayout slidingPage, TextView tv_OnOff) {
        // false is passed as the default, so unless the key holds true the page starts hidden with
        // the off label.
        boolean isOn = ShPreferences.getInstance().getBoolean(key, false);
        // INVISIBLE rather than GONE keeps the page's space in the layout.
        slidingPage.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
        tv_OnOff.setText(getString(isOn ? R.string.on : R.string.off));
        return isOn;
    }

    /**
     * Does all its work when an animation starts. For the page whose isClick flag is set, it
     * either closes an open page (hides it and shows the off label) or marks a closed page open
     * (on label), flipping that page's open flag.
     */
    private class SlidingPageListener implements Animation.AnimationListener{
        @Override
        public void onAnimationStart(Animation animation) {
            if (isClickKakaoTalk){
                if (isKakaoTalkPageOpen){
                    // The page is hidden as soon as the down animation starts. The opening branch
                    // needs no visibility change because the click handler has already made the
                    // page visible.
                    kakaoTalk_SlidingPage.setVisibility(View.INVISIBLE);
                    kakaoTalk_tv_OnOff.setText(getString(R.string.off));
                    isKakaoTalkPageOpen = false;
                }else {
                    kakaoTalk_tv_OnOff.setText(getString(R.string.on));
                    isKakaoTalkPageOpen = true;
                }
            }
            // Example: tapping the SMS frame while isSMSPageOpen is false starts up. When that
            // animation starts, only this block runs: it shows the on label and sets isSMSPageOpen
            // to true, so the next tap plays down.
            if (isClickSMS){
                if (isSMSPageOpen){
                    SMS_SlidingPage.setVisibility(View.INVISIBLE);
                    SMS_tv_OnOff.setText(getString(R.string.off));
                    isSMSPageOpen = false;
                }else {
                    SMS_tv_OnOff.setText(getString(R.string.on));
                    isSMSPageOpen = true;
                }
            }
            if (isClickPhoneCall){
                if (isPhoneCallPageOpen){
                    phoneCall_SlidingPage.setVisibility(View.INVISIBLE);
                    phoneCall_tv_OnOff.setText(getString(R.string.off));
                    isPhoneCallPageOpen = false;
                }else {
                    phoneCall_tv_OnOff.setText(getString(R.string.on));
                    isPhoneCallPageOpen = true;
                }
            }
            if (isClickKakaoStory){
                if (isKakaoStoryPageOpen){
                    kakaoStory_SlidingPage.setVisibility(View.INVISIBLE);
                    kakaoStory_tv_OnOff.setText(getString(R.string.off));
                    isKakaoStoryPageOpen = false;
                }else {
                    kakaoStory_tv_OnOff.setText(getString(R.string.on));
                    isKakaoStoryPageOpen = true;
                }
            }
            if (isClickFacebook){
                if (isFacebookPageOpen){
                    facebook_SlidingPage.setVisibility(View.INVISIBLE);
                    facebook_tv_OnOff.setText(getString(R.string.off));
                    isFacebookPageOpen = false;
                }else {
                    facebook_tv_OnOff.setText(getString(R.string.on));
                    isFacebookPageOpen = true;
                }
            }
            if (isClickInstagram){
                if (isInstagramPageOpen){
                    instagram_SlidingPage.setVisibility(View.INVISIBLE);
                    instagram_tv_OnOff.setText(getString(R.string.off));
                    isInstagramPageOpen = false;
                }else {
                    instagram_tv_OnOff.setText(getString(R.string.on));
                    isInstagramPageOpen = true;
                }
            }
        }

        /**
         * Nothing happens at the end or on a repeat; page state is already settled when the
         * animation starts.
         */
        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Connection, support, discovery and search events leave the screen unchanged.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onNotSupport() {

    }

    @Override
    public void onDiscovered() {

    }

    @Override
    public void onSearchDevice(BluetoothDevice device) {

    }

    /**
     * True while the update dialog is up, so repeated 0x31 packets don't stack dialogs. The
     * dialog's button and its dismissal both clear it.
     */
    private boolean isShowUpdateRequiredFirmBLE = false;

    @Override
    public void onReceiveData(final byte[] data) {

        // Builds a hex dump for the log, with a space after the first and the third byte. Example:
        // bytes 31 00 00 01 give "31 0000 01".
        String message = "";
        for (int i = 0; i < data.length; i++) {
            // A Byte argument formats as unsigned, so the byte -16 prints as F0, not as a negative
            // value.
            message += String.format("%02X", data[i]);
            if (i == 0 || 2 == i) {
                message += " ";
            }
        }
        Log.i(TAG, "Recv Data: " + message);

        // Parsing is posted to the UI thread because the 0x31 case updates bleVer and may show a
        // dialog. The runnable reads the same data array later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ByteBuffer buffer = ByteBuffer.wrap(data);
                // Only single bytes are read, so the byte order has no effect on the values.
                buffer.order(ByteOrder.BIG_ENDIAN);

                // The first byte selects the command. A packet needs at least the command byte
                // plus the bytes its case reads, since ByteBuffer.get() throws
                // BufferUnderflowException past the end.
                byte cmd = buffer.get();
                switch (cmd) {
                    case 0x10: {

                        byte chgState = buffer.get();

                        // Zero means not charging and any other value means charging; for example,
                        // packet 10 01 stores true under "charging".
                        if (0 == chgState) {
                            ShPreferences.getInstance().putBoolean("charging", false);
                        } else {
                            ShPreferences.getInstance().putBoolean("charging", true);
                        }

                    }
                    break;
                    case 0x31: {

                        // Each part is read as an unsigned byte, 0 to 255.
                        String bleMajor = String.valueOf(buffer.get() & 0xFF);
                        String bleMinor = String.valueOf(buffer.get() & 0xFF);
                        String bleBuild = String.valueOf(buffer.get() & 0xFF);

                        // Example: bytes 31 01 02 03 give the text "1.2.3".
                        String bleFirmwareVer = bleMajor + "." + bleMinor + "." + bleBuild;
                        Log.i(TAG, "BLE Firmware : " + bleFirmwareVer);

                        // Versions are compared as one number that weighs major, minor and build
                        int resBLEFirmware = Integer.parseInt(bleMajor) * 1000000 + Integer.parseInt(bleMinor) * 1000 + Integer.parseInt(bleBuild);

                        // The required parts go through the same string-and-parse round trip and
                        // the same weights. Minor and build are each at most 255, so they never
                        // reach the next weight of 1000. For example, 1.2.3 becomes 1002003, and
                        // the largest value, 255.255.255, is 255255255, which fits in an int.
                        String reqBLEMajor = String.valueOf(reqBLEFirmwareMajor);
                        String reqBLEMinor = String.valueOf(reqBLEFirmwareMinor);
                        String reqBLEBuild = String.valueOf(reqBLEFirmwareBuild);
                        String requestBLEFirmware = reqBLEMajor + "." + reqBLEMinor + "." + reqBLEBuild;

                        Log.i(TAG, " Request BLE Firmware : " + requestBLEFirmware + " , Response BLE Firmware : " + bleFirmwareVer);
                        int reqBLEFirmware = Integer.parseInt(reqBLEMajor) * 1000000 + Integer.parseInt(reqBLEMinor) * 1000 + Integer.parseInt(reqBLEBuild);

                        // For example, if the device reports 0.0.0, that gives 0, which is below
                        // the required 1, so the dialog is offered. 0.0.1 and any higher version
                        // show nothing.
                        if (reqBLEFirmware > resBLEFirmware) {
                            // Only one dialog at a time; while one is showing, later old-version
                            // packets only update the label.
                            if (!isShowUpdateRequiredFirmBLE) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(Main_Activity.this);
                                alert.setTitle("알림");
                                alert.setMessage("BLE 펌웨어 업데이트가 가능합니다.");
                                // The OK button and dismissal both clear the flag. A button press
                                // also dismisses the dialog, so both listeners run for it.
                                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
                                // Set right after show(). The listeners only run on a later UI
                                // event, so the flag is already true before either of them can
                                // clear it.
                                isShowUpdateRequiredFirmBLE = true;
                            }
                        }

                        // The label update and the getBattery call happen for every 0x31 packet,
                        // whether or not the dialog was offered.
                        bleVer.setText("BLE Ver : " + bleFirmwareVer);
                        GlimmerManager.getInstance().getBattery();
                    }
                    break;
                    // Any other command byte is ignored after logging.
                    default:
                        break;
                }

            }
        });


    }

    /**
     * Gives tap feedback based on the ringer mode. Only vibrate mode acts, with a 15 millisecond
     * vibration; silent and normal modes only log, and any other mode does nothing.
     */
    private void touchVibateOrSoundSetting(){

        AudioManager clsAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        switch( clsAudioManager.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT :
                LogX.d(TAG, "RINGER MODE SILENT");
                break;
            case AudioManager.RINGER_MODE_VIBRATE :
                LogX.d(TAG, "RINGER MODE VIBRATE");
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(15);

                break;
            case AudioManager.RINGER_MODE_NORMAL :
                LogX.d(TAG, "RINGER MODE NORMAL");
                break;
        }
    }

}
