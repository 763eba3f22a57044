/*
 * Robolectric tests of the main screen's start and of the rating prompt. The first test checks the
 * four tabs, the stores list, the GPS question on a first launch and the splash hidden after a
 * second. The second runs five launches, each in a fresh process, and expects the prompt only on
 * the fifth, then checks each of its buttons.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Support {
	/**
	 * One store and one of its deals, in the served row format.
	 */
	static final String STORES = "store|101|Tesco|1 High St|020|51.5049|-0.0197\n"
			+ "deal|1|101|Milk|1.00|250|1700000000|a|offline|d|http://x/1|";

	@Test
	public void startingTheAppShowsTheFourTabsAndTheStores() throws Exception {
		serve(STORES);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertEquals("Stores", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_label)).getText().toString());
		assertTrue(ActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof Pow);
		waitFor(() -> Pow.storesList.size() == 1);
		Application app = RuntimeEnvironment.getApplication();
		// With gpsDialogShown unset, the first launch starts the GPS question.
		assertEquals(GPSConfirm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After a second on the main looper the splash screen has been hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, main.findViewById(R.id.splash_screen).getVisibility());
	}

	@Test
	public void theRatePromptOpensOnTheFifthLaunchOnlyAndOpensTheStore() throws Exception {
		serve(STORES);
		Application app = RuntimeEnvironment.getApplication();
		settings().edit().putBoolean("gpsDialogShown", true).commit();
		for (int launch = 1; launch <= 5; launch++) {
			// A full lifecycle followed by a fresh process stands for one separate launch of the
			// app.
			launch().pause().stop().destroy();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			freshProcess();
			Intent started = shadowOf(app).getNextStartedActivity();
			// True only on the fifth pass, where the started activity must be the rating prompt.
			assertEquals(launch == 5, started != null && started.getComponent().getClassName().equals(RateApp.class.getName()));
			if (launch < 5)
				continue;
			RateApp rate = Robolectric.buildActivity(RateApp.class, started).setup().get();
			tap(rate.findViewById(R.id.positive_button));
			// The positive button opens the address in the url_market string and closes the
			// prompt.
			assertEquals(Uri.parse(app.getString(R.string.url_market)), shadowOf((Activity) rate).getNextStartedActivity().getData());
			assertTrue(rate.isFinishing());
			RateApp later = Robolectric.buildActivity(RateApp.class, started).setup().get();
			tap(later.findViewById(R.id.negative_button));
			assertTrue(later.isFinishing());
			RateApp closed = Robolectric.buildActivity(RateApp.class, started).setup().get();
			tap(closed.findViewById(R.id.close_button_holder));
			assertTrue(closed.isFinishing());
		}
		launch();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A sixth launch starts nothing, so the prompt does not return after it has shown.
		assertNull(shadowOf(app).getNextStartedActivity());
		// The stored launch count must read 4 after these six launches.
		assertEquals(4, settings().getInt("appOpenedv1p2", 0));
	}
}
