/*
 * Drives MainActivity and GlimmerService against GlimmBracelet. It checks linking, the retry after
 * an unsupported device, the firmware, charging and battery display, the update dialog, and the
 * screen reset after link loss or power off.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;

import com.tornebex.kolonglimmer.stubs.GlimmBracelet;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen and GlimmerService with the bracelet stand-in. */
public class BraceletScreenTest extends GlimmerTestCase {

	@Test
	public void connectsToTheBondedBraceletInRangeAndAsksItsFirmware() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		MainActivity main = openMain().get();
		assertTrue(bracelet.isLinked());
		assertTrue(GlimmerManager.getInstance().isDiscovered());
		assertEquals(GlimmBracelet.ADDRESS, GlimmerManager.getInstance().getSavedDeviceAddress());
		assertEquals(R.drawable.logo_color, image(main, R.id.iv_main_glimm));
		assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_Page7).getVisibility());
		// "BLE v0.0.1" is the version the bracelet reports when its version fields are left
		// unchanged.
		assertEquals("BLE v0.0.1", text(main, R.id.tv_bleVer));
	}

	@Test
	public void withNothingBondedOnlyTheSavedAddressIsConnected() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(false);
		ActivityController<MainActivity> main = openMain();
		assertFalse(bracelet.isLinked());

		// The screen only connects after the address is stored and it passes through pause and
		// resume. So onResume is expected to connect to the saved address.
		prefs.setLEDeviceAddress(GlimmBracelet.ADDRESS);
		main.pause().resume();
		idle();
		assertTrue(GlimmerManager.getInstance().isDiscovered());
	}

	@Test
	public void aDeviceWithoutTheGlimmServiceIsDroppedAndTriedAgain() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.servesGlimm = false;
		startService();
		// The missing Glimm service leads to onNotSupport. The test expects the link to be
		// dropped, which clears inProcessConnect in the disconnect callback.
		assertFalse(bracelet.isLinked());
		assertFalse(GlimmerManager.getInstance().isInProcessConnect());

		bracelet.servesGlimm = true;
		// The retry must succeed within 100 ms of looper time once the service is offered.
		idleFor(100);
		assertTrue(GlimmerManager.getInstance().isDiscovered());
	}

	@Test
	public void firmwareChargingAndBatteryAreShown() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.major = 1;
		bracelet.minor = 2;
		bracelet.build = 3;
		bracelet.charging = true;
		MainActivity main = openMain().get();
		assertEquals("BLE v1.2.3", text(main, R.id.tv_bleVer));
		assertEquals(View.VISIBLE, main.findViewById(R.id.battery_charging).getVisibility());
		assertTrue(prefs.getBoolean("charging", false));
		assertEquals("80%", text(main, R.id.btn_open07));
		// 80 % on a 320 px wide screen at density 1: 80 * 9.5 / 3 and (135 - 80 * 1.35) / 3
		assertEquals(253, ((FrameLayout.LayoutParams) main.findViewById(R.id.sliding_Page7).getLayoutParams()).width);
		assertEquals(9, ((FrameLayout.LayoutParams) main.findViewById(R.id.battery_bar_w).getLayoutParams()).width);
		// Firmware 1.2.3 meets the required version, so no update dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Clicking the battery button reads the level again through getBattery and the
		// "BatteryValue" broadcast, so the text changes to 55%.
		bracelet.battery = 55;
		main.findViewById(R.id.btn_open07).performClick();
		idle();
		assertEquals("55%", text(main, R.id.btn_open07));
	}

	@Test
	public void firmwareBelowTheRequiredOneShowsOneUpdateDialog() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.build = 0;
		MainActivity main = openMain().get();
		assertEquals("BLE v0.0.0", text(main, R.id.tv_bleVer));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		GlimmerManager.getInstance().reqFirmwareVer();
		idle();
		// A second firmware reply below the required version must not open another dialog. Exactly
		// one is shown.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void linkLossResetsTheScreenWhichConnectsAgain() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.charging = true;
		MainActivity main = openMain().get();
		bracelet.setInRange(false);
		idle();
		assertEquals(R.drawable.logo_6, image(main, R.id.iv_main_glimm));
		assertEquals("BLE", text(main, R.id.tv_bleVer));
		assertEquals("0%", text(main, R.id.btn_open07));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.sliding_Page7).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.battery_charging).getVisibility());
		// The stored charging flag is cleared along with the screen, so a later start does not
		// show an old charging state.
		assertFalse(prefs.getBoolean("charging", true));

		bracelet.setInRange(true);
		// The screen has to relink by itself within 200 ms of looper time after the bracelet is
		// back in range.
		idleFor(200);
		assertEquals(R.drawable.logo_color, image(main, R.id.iv_main_glimm));
	}

	@Test
	public void powerOffReportResetsTheScreen() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		MainActivity main = openMain().get();
		bracelet.switchOff();
		idle();
		assertEquals(R.drawable.logo_6, image(main, R.id.iv_main_glimm));
		assertEquals("0%", text(main, R.id.btn_open07));
		assertFalse(bracelet.isLinked());
	}
}
