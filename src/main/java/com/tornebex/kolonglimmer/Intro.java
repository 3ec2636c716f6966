/*
 * Splash screen that cross-fades an image and then hands over to MainActivity. One Handler drives
 * the timeline: at 200 ms a 1600 ms transition starts and ends at 1800 ms, and at 2200 ms
 * callMainActivity opens MainActivity, finishes this screen and applies a fade. Back press and
 * onDestroy both cancel the pending launch, so leaving the splash early opens nothing.
 */
package com.tornebex.kolonglimmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class Intro extends Activity {

	private static final String TAG = "Glimmer Intro";
	
	ImageView intro_iv;

	Handler introHandler;
	Animation introAnimation;
	Animation outAnimation;

	AnimationDrawable mAnimation;

	TransitionDrawable transitionDrawable;
	
	Runnable callMainActivity = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(Intro.this, MainActivity.class);
			startActivity(intent);
			finish();		
			// Called after startActivity and finish so the fade replaces the default transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		intro_iv = (ImageView) findViewById(R.id.intro_iv);

		introHandler = new Handler();
		// 2200 ms leaves 400 ms after the 1800 ms point where the cross-fade ends.
		introHandler.postDelayed(callMainActivity, 2200);

		introAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_anim);
		outAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_out);

		transitionDrawable =  (TransitionDrawable) getResources().getDrawable(R.drawable.trans);
		
		intro_iv.setImageDrawable(transitionDrawable);
		
		// With cross-fade on, the first layer fades out while the second fades in, instead of the
		// second being drawn over an opaque first.
		transitionDrawable.setCrossFadeEnabled(true);
	
		introHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				transitionDrawable.startTransition(1600);		
			}
		}, 200);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// A splash recreated on rotation posts its own runnable, so this one must not open
		// MainActivity a second time.
		introHandler.removeCallbacks(callMainActivity);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed()");
		// super.onBackPressed finishes the activity, and removing the callback keeps the Handler
		// from opening MainActivity afterwards; removing it again in onDestroy has no effect.
		introHandler.removeCallbacks(callMainActivity);		
	}
}
