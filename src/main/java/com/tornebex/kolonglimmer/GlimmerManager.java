/*
 * Keeps one Bluetooth LE link to the Glimm bracelet and reports every step of it to the registered
 * listeners. A caller runs start, then searchDevices or connect. The link then moves through four
 * flags. inProcessConnect is set by connect. connected is set on the connected state, and service
 * discovery starts there. discovering is cleared when discovery ends. discovered is set once the
 * reply notifications are enabled. request and getBattery do nothing until discovered is true, and
 * a dropped link clears all four flags. Replies reach the listeners as raw bytes, while the
 * battery level goes out as a broadcast.
 */
package com.tornebex.kolonglimmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.tornebex.kolonglimmer.util.LogX;
import com.tornebex.kolonglimmer.util.ShPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE client of the Glimm bracelet. It scans for the bracelet, keeps one GATT link to it, sends
 * the requests and notices, and hands every event to all registered listeners.
 */
public class GlimmerManager {

	private static final String TAG = "GlimmerManager";

	/**
	 * A scan result is passed on only when its advertised name equals this string exactly. A
	 * device that reports no name never matches.
	 */
	public static final String DEVICE_NAME = "COURONNE GLIMM";

	/**
	 * Glimm service: requests are written to GLIMM_REQUEST_UUID, replies come as notifications of
	 * GLIMM_REPLY_UUID, first byte the command.
	 */
	public static final UUID GLIMM_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID GLIMM_REQUEST_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID GLIMM_REPLY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * These are the standard Battery Service, Battery Level and Client Characteristic
	 * Configuration numbers. The last one is written in onServicesDiscovered to turn on reply
	 * notifications.
	 */
	public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * GlimmerTestCase resets both of these process-wide flags to false before each test.
	 */
	public static boolean isGlimmer_InitOk = false;
	public static boolean isDevicePowerOFF = false;

	/**
	 * On a good link the callbacks come in the order onConnected, then onDiscovered, then
	 * onReceiveData for each reply. onNotSupport replaces onDiscovered when the Glimm service is
	 * absent.
	 */
	public interface GlimmerEventListener {
		void onConnected();
		void onDisconnected();
		void onNotSupport();
		void onDiscovered();
		void onReceiveData(byte[] data);
		void onSearchDevice(BluetoothDevice device);
	}

	private static GlimmerManager Instance;

	/**
	 * The instance is made lazily on first use. GlimmerTestCase sets Instance back to null by
	 * reflection, so each test gets fresh flags and an empty listener list.
	 */
	public static GlimmerManager getInstance() {
		if (Instance == null) {
			Instance = new GlimmerManager();
		}
		return Instance;
	}

	/**
	 * A copy-on-write list lets the callbacks loop over a snapshot. A listener can therefore
	 * register or unregister during a dispatch without a ConcurrentModificationException.
	 */
	private final List<GlimmerEventListener> listeners = new CopyOnWriteArrayList<GlimmerEventListener>();
	private Context mContext;
	/**
	 * The adapter is null on a device without Bluetooth. Each public method checks for that,
	 * either directly or through isAvailable.
	 */
	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothGatt mGatt;
	/**
	 * This is the request characteristic found at discovery. request writes every command to it.
	 */
	private BluetoothGattCharacteristic mRequest;
	/**
	 * The flags are cleared together when the link drops, so a reconnect starts from
	 * inProcessConnect alone.
	 */
	private boolean inProcessConnect, connected, discovering, discovered;

	private GlimmerManager() {
	}

	/**
	 * This must run before connect, because connectGatt and the battery broadcast both use
	 * mContext. The application context is kept so that no Activity is held.
	 */
	public void start(Context context) {
		mContext = context.getApplicationContext();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void registerGlimmerEventListener(GlimmerEventListener listener) {
		// The check skips duplicates, so a listener that registers twice still gets each event
		// once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterGlimmerEventListener(GlimmerEventListener listener) {
		listeners.remove(listener);
	}

	public boolean isAvailable() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	public void enable() {
		if (mAdapter != null) {
			mAdapter.enable();
		}
	}

	public List<BluetoothDevice> getPairedDeviceList() {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		// With no adapter or no bond set, the caller gets an empty list rather than null. The
		// returned list is a new one that the caller may change.
		if (mAdapter != null && mAdapter.getBondedDevices() != null) {
			devices.addAll(mAdapter.getBondedDevices());
		}
		return devices;
	}

	public String getSavedDeviceAddress() {
		return ShPreferences.getInstance().getLEDeviceAddress();
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// equals on the constant is null-safe, so nameless devices are skipped without an
			// exception.
			if (DEVICE_NAME.equals(device.getName())) {
				for (GlimmerEventListener listener : listeners) {
					listener.onSearchDevice(device);
				}
			}
		}
	};

	public void searchDevices() {
		if (!isAvailable()) {
			return;
		}
		// Any scan already running with this callback is stopped first. Repeated calls therefore
		// restart a single scan instead of running two.
		mAdapter.stopLeScan(scanCallback);
		boolean started = mAdapter.startLeScan(scanCallback);
		LogX.i(TAG, "searchDevices : " + started);
	}

	public void stopSearchDevices() {
		if (mAdapter != null) {
			mAdapter.stopLeScan(scanCallback);
		}
	}

	/**
	 * Saves the address as the last connected device and opens a GATT link to it. The link comes
	 * up in onConnectionStateChange.
	 */
	public void connect(String address) {
		if (mAdapter == null || address == null) {
			return;
		}
		// The address is saved before the link exists, so getSavedDeviceAddress returns it even if
		// the connection never comes up.
		ShPreferences.getInstance().setLEDeviceAddress(address);
		inProcessConnect = true;
		// With autoConnect false, this is a direct connection attempt. The result arrives in
		// gattCallback.onConnectionStateChange.
		mGatt = mAdapter.getRemoteDevice(address).connectGatt(mContext, false, gattCallback);
	}

	public boolean isInProcessConnect() {
		return inProcessConnect;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isDiscovering() {
		return discovering;
	}

	public boolean isDiscovered() {
		return discovered;
	}

	public void reDiscoverService() {
		if (mGatt != null && connected) {
			// This only has an effect on a live link. discovering is true only when the platform
			// accepted the discovery request.
			discovering = mGatt.discoverServices();
		}
	}

	/**
	 * Drops the link; the listeners get onDisconnected when it is down. Does nothing while no link
	 * is up or being made.
	 */
	public void disconnect() {
		if (mGatt != null) {
			mGatt.disconnect();
		}
	}

	public void reqChargingState() {
		request(new byte[] { 0x10 });
	}

	public void reqFirmwareVer() {
		request(new byte[] { 0x31 });
	}

	public void notiIncomingCallStatus(int status) {
		// The cast keeps the low 8 bits. For example, status 1 gives the notice bytes 0x21 0x01.
		request(new byte[] { 0x21, (byte) status });
	}

	public void notiMissedCall(int count) {
		// Counts above 255 wrap around. For example, 300 becomes 0x2C, since 300 − 256 = 44.
		request(new byte[] { 0x22, (byte) count });
	}

	public void notiNewSMSStatus(int count) {
		request(new byte[] { 0x23, (byte) count });
	}

	public void notiNewSNSStatus(int count) {
		request(new byte[] { 0x24, (byte) count });
	}

	/**
	 * Reads the Battery Level; the value goes out as the "BatteryValue" broadcast.
	 */
	public void getBattery() {
		// discovered is only true while mGatt is set. If the battery service or characteristic is
		// missing, the call does nothing and no broadcast follows.
		BluetoothGattService service = discovered ? mGatt.getService(BATTERY_SERVICE_UUID) : null;
		BluetoothGattCharacteristic level = service == null ? null : service.getCharacteristic(BATTERY_LEVEL_UUID);
		if (level != null) {
			mGatt.readCharacteristic(level);
		}
	}

	private void request(byte[] data) {
		// Commands sent before onDescriptorWrite, or after a link loss, are dropped and only the
		// command byte is logged. Every caller passes at least one byte.
		if (!discovered) {
			LogX.w(TAG, "not discovered, request dropped : %02X", data[0]);
			return;
		}
		mRequest.setValue(data);
		mGatt.writeCharacteristic(mRequest);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogX.i(TAG, "onConnectionStateChange status : " + status + ", state : " + newState);
			// Events from a connection that is no longer mGatt are ignored. This stops an old link
			// from changing the flags of the current one.
			if (gatt != mGatt) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				for (GlimmerEventListener listener : listeners) {
					listener.onConnected();
				}
				// discoverServices is started right after onConnected. Its result comes in
				// onServicesDiscovered.
				discovering = gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// close releases the client, and mGatt = null lets the next connect open a new
				// one.
				gatt.close();
				mGatt = null;
				// The flags are cleared before the listeners are called, so a listener that asks
				// isConnected or isDiscovered sees false.
				inProcessConnect = connected = discovering = discovered = false;
				for (GlimmerEventListener listener : listeners) {
					listener.onDisconnected();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			discovering = false;
			BluetoothGattService service = gatt.getService(GLIMM_SERVICE_UUID);
			// A failed discovery and a missing Glimm service both lead to onNotSupport. The link
			// itself stays up, and the listeners decide whether to drop it.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				for (GlimmerEventListener listener : listeners) {
					listener.onNotSupport();
				}
				return;
			}
			mRequest = service.getCharacteristic(GLIMM_REQUEST_UUID);
			BluetoothGattCharacteristic reply = service.getCharacteristic(GLIMM_REPLY_UUID);
			// Notifications must be turned on in two places. The local call makes Android deliver
			// them. The descriptor write below tells the bracelet to send them.
			gatt.setCharacteristicNotification(reply, true);
			BluetoothGattDescriptor config = reply.getDescriptor(CLIENT_CONFIG_UUID);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Replies can come now, so the bracelet counts as ready.
			discovered = true;
			for (GlimmerEventListener listener : listeners) {
				listener.onDiscovered();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from other characteristics are not passed on.
			if (GLIMM_REPLY_UUID.equals(characteristic.getUuid())) {
				byte[] data = characteristic.getValue();
				for (GlimmerEventListener listener : listeners) {
					listener.onReceiveData(data);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
				Intent intent = new Intent("BatteryValue");
				// The level is read as one unsigned byte at offset 0, giving 0 to 255. For
				// example, a value of 80 becomes the int extra "battery" = 80.
				intent.putExtra("battery", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				mContext.sendBroadcast(intent);
			}
		}
	};
}
