/*
 * Checks the splash screen. It shows a cross-fading image, opens MainActivity with a fade between
 * 2100 and 2200 ms, and opens nothing if Back is pressed first.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroTest extends GlimmerTestCase {

	@Test
	public void splashCrossFadesThenOpensMainActivityWithFade() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		assertTrue(((ImageView) intro.findViewById(R.id.intro_iv)).getDrawable() instanceof TransitionDrawable);
		idleFor(2100);
		// Nothing has started at 2100 ms. The next 100 ms must start MainActivity and finish the
		// splash.
		assertNull(shadowOf(intro).getNextStartedActivity());
		idleFor(100);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());
		assertEquals(android.R.anim.fade_in, shadowOf(intro).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void backDuringSplashCancelsOpening() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		intro.onBackPressed();
		// Well past the delay, no activity has been started, so Back must cancel the pending open.
		idleFor(3000);
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
