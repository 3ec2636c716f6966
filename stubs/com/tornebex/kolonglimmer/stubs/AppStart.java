package com.tornebex.kolonglimmer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric and no more. It opens the launcher activity as
 * Android's launcher does, lets the splash run, opens the activity it asks for, runs the services
 * the app starts, and prints what the main screen shows, row by row. The bracelet stand-in is
 * bonded and in range, with firmware 0.0.1, -Dglimm.battery=N (80) and -Dglimm.charging=true|false.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		GlimmBracelet bracelet = GlimmBracelet.inRange(true);
		bracelet.battery = Integer.getInteger("glimm.battery", 80);
		bracelet.charging = Boolean.getBoolean("glimm.charging");

		Application app = RuntimeEnvironment.getApplication();
		Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
		Activity main = open(shadowOf(splash).getNextStartedActivity());
		Host.runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		rows = (ViewGroup) rows.getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println(describe(rows.getChildAt(i)).trim());
		}
		Host.stopAll();
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The visible texts and images of a view, images by resource name in brackets. */
	private static String describe(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			int id = image.getDrawable() == null ? image.getId() : shadowOf(image.getDrawable()).getCreatedFromResId();
			return "[" + view.getResources().getResourceEntryName(id) + "] ";
		}
		String text = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += describe(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
