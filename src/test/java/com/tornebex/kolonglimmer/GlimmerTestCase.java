/*
 * Base for every test here. Before each test it resets the app's static state and enables the
 * adapter. After each test it stops all hosted services. It also provides helpers that open the
 * main screen or start GlimmerService, drive the main looper, and read text and image resources
 * from views.
 */
package com.tornebex.kolonglimmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornebex.kolonglimmer.service.GlimmerService;
import com.tornebex.kolonglimmer.stubs.Host;
import com.tornebex.kolonglimmer.util.DisconnectAlarmManager;
import com.tornebex.kolonglimmer.util.ShPreferences;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each test is a fresh start of the app's process; Robolectric keeps the app's statics between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class GlimmerTestCase {

	protected Application app;
	protected ShPreferences prefs;

	@Before
	public void freshProcess() throws Exception {
		// Clearing the private singleton makes each test build a new GlimmerManager, so no
		// listeners or link flags carry over.
		Field instance = GlimmerManager.class.getDeclaredField("Instance");
		instance.setAccessible(true);
		instance.set(null, null);
		GlimmerManager.isGlimmer_InitOk = false;
		GlimmerManager.isDevicePowerOFF = false;
		DisconnectAlarmManager.player = null;
		DisconnectAlarmManager.vibe = null;
		// The adapter is switched on so that isAvailable is true, unless a test turns it off
		// itself.
		BluetoothAdapter.getDefaultAdapter().enable();
		app = RuntimeEnvironment.getApplication();
		prefs = ShPreferences.getInstance();
		// ShPreferences is a singleton, so it is bound to each test's application before any code
		// reads a switch.
		prefs.setContext(app);
		// The alarm tone for Robolectric's media player; longer than any test, as its looping spins at the loop point.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.newyork),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void endProcess() {
		// Stopping the services unregisters their listeners, so events in the next test do not
		// reach an old service.
		Host.stopAll();
	}

	/** MainActivity as Intro opens it, with the GlimmerService it starts. */
	protected ActivityController<MainActivity> openMain() {
		// setup runs create, start and resume. The service that the activity starts is then run,
		// and the looper is idled until linking has settled.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.runServices();
		idle();
		return main;
	}

	protected void startService() {
		app.startService(new Intent(app, GlimmerService.class));
		Host.runServices();
		idle();
	}

	protected static void idle() {
		// This runs every task that is due now, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		// This moves the looper clock forward and runs the delayed tasks that come due, such as
		// the 3000 ms alarm delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static int image(android.app.Activity activity, int id) {
		// This returns the resource id the view's drawable was made from, so asserts can compare
		// it with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected MediaPlayer playingAlarm() {
		// A started player is put where DisconnectAlarmManager keeps it. Tests can then check that
		// a key press or switch stops it and clears the field.
		MediaPlayer player = MediaPlayer.create(app, R.raw.newyork);
		player.start();
		DisconnectAlarmManager.player = player;
		return player;
	}
}
