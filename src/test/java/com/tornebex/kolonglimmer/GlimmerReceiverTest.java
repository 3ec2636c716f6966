/*
 * Checks how the app reacts to adapter and bond broadcasts. The adapter turning on starts
 * GlimmerService once, turning off stops it, and a bond with the bracelet stores its address and
 * starts the service.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.tornebex.kolonglimmer.service.GlimmerService;
import com.tornebex.kolonglimmer.stubs.GlimmBracelet;
import com.tornebex.kolonglimmer.stubs.Host;

import org.junit.Test;

public class GlimmerReceiverTest extends GlimmerTestCase {

	private void adapterState(int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle();
	}

	@Test
	public void adapterOnStartsTheServiceOnceAndOffStopsIt() {
		adapterState(BluetoothAdapter.STATE_ON);
		Host.runServices();
		assertNotNull(Host.service(GlimmerService.class));

		// A second STATE_ON while the service is running must queue no further start.
		adapterState(BluetoothAdapter.STATE_ON);
		assertNull(shadowOf(app).getNextStartedService());

		adapterState(BluetoothAdapter.STATE_OFF);
		Host.runServices();
		assertNull(Host.service(GlimmerService.class));
	}

	@Test
	public void aBondWithTheGlimmStoresItsAddressAndStartsTheService() {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		// The bond broadcast carries the bracelet's device. The receiver is expected to save its
		// address in the preferences.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, bracelet.device));
		idle();
		assertEquals(GlimmBracelet.ADDRESS, prefs.getLEDeviceAddress());
		assertEquals(GlimmerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
