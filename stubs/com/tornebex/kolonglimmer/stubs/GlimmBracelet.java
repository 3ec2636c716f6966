/*
 * Simulates the bracelet inside Robolectric's Bluetooth shadows. inRange creates the one current
 * bracelet, and starting an LE scan makes it advertise. An intercepted GATT connect binds the
 * link's shadow to it, so discovery, descriptor writes, characteristic writes, reads and
 * disconnect are routed to the bracelet. Each answer is posted to the main looper and is dropped
 * if the link has changed by then, so a test must idle the looper before it sees any reply.
 */
package com.tornebex.kolonglimmer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.tornebex.kolonglimmer.GlimmerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the COURONNE GLIMM bracelet, a device these machines lack. It lives in Robolectric's
 * Bluetooth shadows: it advertises to the app's LE scans, accepts one GATT link, serves the Glimm
 * service and the Battery Service, answers requests from its own state and keeps the notices it was
 * sent. Every answer comes later on the main looper, as it would over the air. The two shadows below
 * are registered in robolectric.properties.
 */
public class GlimmBracelet {

	public static final String ADDRESS = "D0:39:72:A4:1B:6E";
	private static final int GATT_ERROR = 133;
	private static final int GATT_CONN_TIMEOUT = 8;
	private static GlimmBracelet current;

	public int major = 0, minor = 0, build = 1;
	public int battery = 80;
	public boolean charging = false;
	/** False: the bracelet serves the Battery Service alone. */
	public boolean servesGlimm = true;
	/** Incoming call, missed call, new SMS and new SNS notices as sent: command byte, value. */
	public final List<byte[]> notices = new ArrayList<byte[]>();

	public final BluetoothDevice device;
	private final Handler air = new Handler(Looper.getMainLooper());
	private boolean on = true, inRange = true, notifying;
	private BluetoothGatt link;

	/** A bracelet in range, bonded to the phone when bonded is true. */
	public static GlimmBracelet inRange(boolean bonded) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		current = new GlimmBracelet(adapter.getRemoteDevice(ADDRESS));
		shadowOf(current.device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		shadowOf(adapter).setBondedDevices(bonded ? new HashSet<BluetoothDevice>(Collections.singleton(current.device))
				: new HashSet<BluetoothDevice>());
		return current;
	}

	private GlimmBracelet(BluetoothDevice device) {
		this.device = device;
		shadowOf(device).setName(GlimmerManager.DEVICE_NAME);
		shadowOf(device).setGattConnectionInterceptor(gatt -> connecting(gatt));
	}

	public boolean isLinked() {
		return link != null;
	}

	public void setInRange(boolean inRange) {
		this.inRange = inRange;
		if (inRange) {
			advertise();
		} else {
			drop(link, GATT_CONN_TIMEOUT);
		}
	}

	/** Reports the power-off (0x41), then drops the link and stops advertising. */
	public void switchOff() {
		notify(new byte[] { 0x41 });
		air.post(() -> drop(link, BluetoothGatt.GATT_SUCCESS));
		on = false;
	}

	/** Every LE scan running while the bracelet is on, in range and not linked hears it. */
	private void advertise() {
		air.post(() -> {
			if (!on || !inRange || link != null) {
				return;
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				scan.onLeScan(device, -60, new byte[0]);
			}
		});
	}

	private void connecting(BluetoothGatt gatt) {
		((ShadowGlimmGatt) Shadow.extract(gatt)).bracelet = this;
		link = gatt;
		air.post(() -> {
			if (link == gatt && on && inRange) {
				callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			} else {
				drop(gatt, GATT_ERROR);
			}
		});
	}

	private void drop(BluetoothGatt gatt, int status) {
		if (gatt == null || gatt != link) {
			return;
		}
		link = null;
		notifying = false;
		air.post(() -> callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
	}

	private void discover(BluetoothGatt gatt) {
		List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
		if (servesGlimm) {
			BluetoothGattService glimm = new BluetoothGattService(GlimmerManager.GLIMM_SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			glimm.addCharacteristic(new BluetoothGattCharacteristic(GlimmerManager.GLIMM_REQUEST_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(GlimmerManager.GLIMM_REPLY_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			reply.addDescriptor(new BluetoothGattDescriptor(GlimmerManager.CLIENT_CONFIG_UUID,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			glimm.addCharacteristic(reply);
			services.add(glimm);
		}
		BluetoothGattService batteryService = new BluetoothGattService(GlimmerManager.BATTERY_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		batteryService.addCharacteristic(new BluetoothGattCharacteristic(GlimmerManager.BATTERY_LEVEL_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		services.add(batteryService);
		air.post(() -> {
			if (link == gatt) {
				((ShadowGlimmGatt) Shadow.extract(gatt)).services = services;
				callback(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
			}
		});
	}

	private void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
		byte[] value = descriptor.getValue().clone();
		air.post(() -> {
			if (link == gatt) {
				notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
			}
		});
	}

	private void written(BluetoothGatt gatt, BluetoothGattCharacteristic request) {
		byte[] value = request.getValue().clone();
		air.post(() -> {
			if (link != gatt) {
				return;
			}
			callback(gatt).onCharacteristicWrite(gatt, request, BluetoothGatt.GATT_SUCCESS);
			switch (value[0]) {
			case 0x10:
				notify(new byte[] { 0x10, (byte) (charging ? 1 : 0) });
				break;
			case 0x31:
				notify(new byte[] { 0x31, (byte) major, (byte) minor, (byte) build });
				break;
			case 0x21:
			case 0x22:
			case 0x23:
			case 0x24:
				notices.add(value);
				break;
			}
		});
	}

	private void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		air.post(() -> {
			if (link == gatt) {
				byte[] level = { (byte) battery };
				characteristic.setValue(level);
				callback(gatt).onCharacteristicRead(gatt, characteristic, level, BluetoothGatt.GATT_SUCCESS);
			}
		});
	}

	private void notify(byte[] data) {
		BluetoothGatt gatt = link;
		if (gatt == null || !notifying) {
			return;
		}
		BluetoothGattCharacteristic reply = gatt.getService(GlimmerManager.GLIMM_SERVICE_UUID)
				.getCharacteristic(GlimmerManager.GLIMM_REPLY_UUID);
		air.post(() -> {
			if (link == gatt) {
				reply.setValue(data);
				callback(gatt).onCharacteristicChanged(gatt, reply, data);
			}
		});
	}

	private static BluetoothGattCallback callback(BluetoothGatt gatt) {
		return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
	}

	/** LE scans hear the bracelet when they start. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowGlimmAdapter extends ShadowBluetoothAdapter {
		@Implementation
		@Override
		protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
			boolean started = super.startLeScan(serviceUuids, callback);
			// A bracelet left from an earlier run belongs to an adapter that is gone.
			if (started && current != null && current.device == getRemoteDevice(ADDRESS)) {
				current.advertise();
			}
			return started;
		}
	}

	/** A GATT link to the bracelet: requests go to it, its answers come through the app's callback. */
	@Implements(BluetoothGatt.class)
	public static class ShadowGlimmGatt extends ShadowBluetoothGatt {
		@RealObject
		private BluetoothGatt gatt;
		private GlimmBracelet bracelet;
		private List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

		@Implementation
		@Override
		protected boolean discoverServices() {
			bracelet.discover(gatt);
			// Returns true even when no link is up, unlike BluetoothGatt, which returns false when
			// it cannot start discovery; here a stale link simply never gets onServicesDiscovered.
			return true;
		}

		@Implementation
		@Override
		protected List<BluetoothGattService> getServices() {
			return services;
		}

		@Implementation
		@Override
		protected BluetoothGattService getService(UUID uuid) {
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(uuid)) {
					return service;
				}
			}
			return null;
		}

		@Implementation
		@Override
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
			// Always returns true and records nothing, unlike BluetoothGatt, which registers the
			// characteristic for notifications with the Bluetooth stack. Here, delivery depends
			// only on the bracelet's notifying flag, which is set by the client-config descriptor
			// write.
			return true;
		}

		@Implementation
		@Override
		protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
			bracelet.descriptorWritten(gatt, descriptor);
			return true;
		}

		@Implementation
		@Override
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			bracelet.written(gatt, characteristic);
			return true;
		}

		@Implementation
		@Override
		protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
			bracelet.read(gatt, characteristic);
			return true;
		}

		@Implementation
		@Override
		protected void disconnect() {
			bracelet.drop(gatt, BluetoothGatt.GATT_SUCCESS);
		}
	}
}
