/*
 * Keeps GlimmerService in step with Bluetooth broadcasts for the device named "COURONNE GLIMM".
 * When bonding completes, the device's address is saved, and the service is started if the first
 * paired device has that name. Turning the adapter off stops the service and turning it on starts
 * it, each guarded by isServiceRunning. Start work is posted to a Handler, so it runs after
 * onReceive returns. ACL connect and disconnect are only logged.
 */
package com.tornebex.kolonglimmer;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tornebex.kolonglimmer.service.GlimmerService;
import com.tornebex.kolonglimmer.util.LogX;
import com.tornebex.kolonglimmer.util.ShPreferences;

import java.util.List;

public class GlimmerReceiver extends BroadcastReceiver {
	public static final String TAG = "Glimmer_Receiver";
	private Context appContext;
	/**
	 * Paired list captured in the BOND_BONDED case for the runnable posted there, which reads it
	 * later.
	 */
	List<BluetoothDevice> devices;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the receiver, so posted
	 * runnables run there after onReceive finishes.
	 */
	private Handler runnableHandler = new Handler();
	
	/**
	 * Scans every running service (MAX_VALUE asks for the whole list) and stops at the first exact
	 * class-name match. Callers pass getName(), the fully qualified name that getClassName() is
	 * compared against. Every scanned name is logged.
	 */
	public static boolean isServiceRunning(Context serviceContext, String className) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) serviceContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			LogX.v(TAG, "Service Name : " + service.service.getClassName());
			if (className.equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	static long bonded_Time = 0;
	static long bt_On_Time = 0;
	static long bt_Off_Time = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context;
		String action = intent.getAction();
		ShPreferences.getInstance().setContext(appContext);

		// Adapter-state broadcasts carry no device, so device is null on that path; the ACL
		// branches test it before use.
		BluetoothDevice device = intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		
		if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			String str = "";
			int bond_state = device.getBondState();
			switch (bond_state) {
			case BluetoothDevice.BOND_NONE:
				LogX.i(TAG, "BluetoothDevice.BOND_NONE : "+device.getName());
				str += "_____BOND_NONE : ";				
				break;
			case BluetoothDevice.BOND_BONDING:
				LogX.i(TAG, "BluetoothDevice.BOND_BONDING : "+device.getName());
				str += "_____BOND_BONDING : ";
				break;

			case BluetoothDevice.BOND_BONDED: {
				LogX.i(TAG, "BluetoothDevice.BOND_BONDED : "+device.getName());
				str += "_____BOND_BONDED : ";
				
				devices = GlimmerManager.getInstance().getPairedDeviceList();

				// Exact, case-sensitive match; the disconnect check below ignores case instead.
				if("COURONNE GLIMM".equals(device.getName())){
					ShPreferences.getInstance().setLEDeviceAddress(device.getAddress());
				}
				
				// only the first paired device is checked
				runnableHandler.post(new Runnable() {
					@Override
					public void run() {
						// An empty paired list starts nothing.
						if(devices.size() > 0){
							LogX.d(TAG, "device size : "+devices.size());
							if("COURONNE GLIMM".equals(devices.get(0).getName())){									
								if (isServiceRunning(appContext, GlimmerService.class.getName()) == false) {
									LogX.i(TAG,
											"[R] startService(GlimmerService)");
									appContext.startService(new Intent(
											appContext, GlimmerService.class));										
								}else{
									LogX.i(TAG,
											"[R] GlimmerService already run.");
								}
							}
						}						
					}
				});
				break;
			}

			default:
				break;
			}
			str += device.getName();
			LogX.i(TAG, action + str);
		}
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// The -1 default matches neither branch, and the turning-on and turning-off states are
			// ignored as well.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (state ==BluetoothAdapter.STATE_OFF) {
				LogX.i(TAG, "ACTION_STATE_CHANGED___OFF");
				// Stops only if the service is found running.
				if(true == isServiceRunning(appContext, GlimmerService.class.getName())){
					appContext.stopService(new Intent(appContext,GlimmerService.class));
				}
				
			} else if (state ==BluetoothAdapter.STATE_ON) {
				LogX.i(TAG, "ACTION_STATE_CHANGED___ON");
				// Unlike the bonding path, this start does not check any device name.
				runnableHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isServiceRunning(appContext, GlimmerService.class.getName()) == false) {
							LogX.i(TAG,
									"[R] startService(GlimmerService)");
							appContext.startService(new Intent(
									appContext, GlimmerService.class));																		
						}else{
							LogX.i(TAG,
									"[R] GlimmerService already run.");
						}											
					}
				});
			} 
		}	

		if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
			// Returning here skips only the disconnect check, which cannot match this action
			// anyway.
			if(device == null){
				return;
			}else{
				LogX.i(TAG, "android.bluetooth.device.action.ACL_CONNECTED: " + device.getName());
			}
		}
		if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			if (device != null) {
				LogX.i(TAG, "enter android.bluetooth.device.action.ACL_DISCONNECTED : " + device.getName());
				if("COURONNE GLIMM".equalsIgnoreCase(device.getName())){
					runnableHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}					
				LogX.i(TAG, "leave android.bluetooth.device.action.ACL_DISCONNECTED : " + device.getName());
			}			
		}
	}
}
