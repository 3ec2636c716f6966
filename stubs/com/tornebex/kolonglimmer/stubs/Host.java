package com.tornebex.kolonglimmer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for Android's part in running this app's services. Robolectric only records
 * startService and stopService, so this creates, starts and destroys the services, and lists the
 * running ones for ActivityManager.getRunningServices.
 */
public final class Host {

	private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

	private Host() {
	}

	/** Carries out the startService and stopService calls the app made since the last call. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService(serviceClass(name), intent).create());
			}
			running.get(name).withIntent(intent).startCommand(0, 1);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (String name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			infos.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	/** The running service of that class, or null. */
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> service = running.get(type.getName());
		return service == null ? null : type.cast(service.get());
	}

	/** Destroys every running service, as when the app's process ends. */
	public static void stopAll() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		running.clear();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
