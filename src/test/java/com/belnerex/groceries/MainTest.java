package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
		assertEquals(GPSConfirm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, main.findViewById(R.id.splash_screen).getVisibility());
	}
}
