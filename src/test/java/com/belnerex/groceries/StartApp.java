/*
 * Starts the GroceriesServer on the sample data and builds Main through Robolectric's full setup.
 * It then prints a text view of the first screen: each tab's label in order, then every store the
 * store adapter holds, with its address and deal count. The finally block stops the server even
 * when a lookup or the wait throws.
 */
package com.belnerex.groceries;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GroceriesServer;

/**
 * The README's start command: launches Main as the launcher would, against the stub server on its
 * sample data, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		GroceriesServer server = GroceriesServer.start("stubs/server/sample.txt");
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			TabWidget tabs = main.getTabHost().getTabWidget();
			StringBuilder screen = new StringBuilder("Tabs:");
			for (int i = 0; i < tabs.getTabCount(); i++)
				screen.append(' ').append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_label)).getText());
			// Tab labels exist as soon as setup returns, but stores arrive later, so the adapter
			// is read only once the store list holds at least one entry.
			Support.waitFor(() -> !Pow.storesList.isEmpty());
			screen.append("\nStores near ").append(AppFiles.latitude).append(", ").append(AppFiles.longitude).append(':');
			for (int i = 0; i < Pow.storeAdapter.getCount(); i++)
				screen.append("\n  ").append(Pow.storeAdapter.getItem(i).getName()).append(" - ").append(Pow.storeAdapter.getItem(i).getAddress())
						.append(" (").append(Pow.storeAdapter.getItem(i).getNumDeals()).append(" deals)");
			System.out.println(screen);
		} finally {
			server.stop();
		}
	}
}
