/*
 * Hosts four tabs, shows a splash layout for one second, and decides at start whether to ask about
 * GPS or look up the location straight away. The tab host is handed to the application object. On
 * the first two tabs, the back key returns from a store view to its list instead of leaving. A
 * launch counter in saved preferences triggers a rate prompt once it reaches 4.
 */
package com.belnerex.groceries;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnerex.groceries.business.LocationFunctions;

public class Main extends TabActivity {
	TabHost tabhost;
	LocationFunctions currentLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Handler handler = new Handler();
		// After 1000 ms the splash is hidden and the launch count is checked, so the rate prompt
		// can only appear once the splash is gone.
		handler.postDelayed(new Runnable() {
			public void run() {
				LinearLayout splashScreen = (LinearLayout) findViewById(R.id.splash_screen);
				splashScreen.setVisibility(View.GONE);
				checkRateModal();
			}
		}, 1000);

		tabhost = getTabHost();
		tabhost.addTab(tabhost.newTabSpec("tab1").setIndicator(createTabView(this, "Stores", R.drawable.icon_tab_deals_full)).setContent(new Intent(this, ActivitySwitcher.class)));
		tabhost.addTab(tabhost.newTabSpec("tab2").setIndicator(createTabView(this, "Saved", R.drawable.icon_tab_saved_full)).setContent(new Intent(this, SavedActivitySwitcher.class)));
		tabhost.addTab(tabhost.newTabSpec("tab3").setIndicator(createTabView(this, "Submit", R.drawable.icon_tab_submit_full)).setContent(new Intent(this, Submit.class)));
		tabhost.addTab(tabhost.newTabSpec("tab4").setIndicator(createTabView(this, "Feedback", R.drawable.icon_tab_feedback_full)).setContent(new Intent(this, Feedback.class)));

		AppFiles appFiles = (AppFiles) getApplicationContext();
		// The tab host is stored on the shared application object so code holding that object can
		// reach the tabs.
		appFiles.setTabHost(tabhost);

		checkUseLocation();

		appFiles.startTracker(getApplicationContext());
	}

	public void onPause() {
		super.onPause();

		// Location lookup is stopped every time this activity pauses, not only when it is
		// destroyed.
		LocationFunctions.stopService();
	}

	public void onDestroy() {
		super.onDestroy();

		AppFiles appFiles = (AppFiles) getApplicationContext();
		appFiles.stopTracker();
	}

	private View createTabView(final Context context, final String text, int drawable_resource_id) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab, null);

		TextView tv = (TextView) view.findViewById(R.id.tab_label);
		tv.setText(text);

		ImageView image = (ImageView) view.findViewById(R.id.tab_image);
		image.setImageDrawable(getResources().getDrawable(drawable_resource_id));

		return view;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// This string starts empty, so a null switcher leaves it without "ShowStore" and back
			// falls through to the default handling.
			String currentListActivity = "";

			// On tabs 0 and 1, the current child activity's toString is searched for "ShowStore".
			// If found, the list activity is started under a fixed id and its view is swapped in.
			// The method then returns false without calling the superclass, so back does not leave
			// Main.
			if (tabhost.getCurrentTab() == 0) {
				//check if we're in the Show Store activity
				if (ActivitySwitcher.viewSwitcher != null) {
					currentListActivity += ActivitySwitcher.viewSwitcher.getCurrentActivity().toString();
				}

				if (currentListActivity.indexOf("ShowStore") > -1) {
					View view = ActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadItemList", new Intent(getApplicationContext(), Pow.class)).getDecorView();
					ActivitySwitcher.viewSwitcher.replaceView(view);
					return result;
				}
			}

			if (tabhost.getCurrentTab() == 1) {
				//check if we're in the Show Store activity
				if (SavedActivitySwitcher.viewSwitcher != null) {
					currentListActivity += SavedActivitySwitcher.viewSwitcher.getCurrentActivity().toString();
				}

				if (currentListActivity.indexOf("ShowStore") > -1) {
					View view = SavedActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadSavedList", new Intent(getApplicationContext(), Saved.class)).getDecorView();
					SavedActivitySwitcher.viewSwitcher.replaceView(view);
					return result;
				}
			}
		}

		result = super.dispatchKeyEvent(event);
		return result;
	}

	public void checkUseLocation() {
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
		currentLocation = new LocationFunctions(getApplicationContext());

		boolean gpsDialogShown = settings.getBoolean("gpsDialogShown", false);
		// On the first run, GPSConfirm opens; it records the flag and starts its own lookup. Later
		// runs look up the location directly using the stored useGPS choice, which defaults to no
		// GPS. FLAG_ACTIVITY_NEW_TASK is needed because the application context, not this
		// activity, starts the screen.
		if (!gpsDialogShown) {
			Intent i = new Intent(getApplicationContext(), GPSConfirm.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		} else {
			currentLocation.findLocation(settings.getBoolean("useGPS", false));
		}
	}

	public void checkRateModal() {
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
		int appLaunched = settings.getInt("appOpenedv1p2", 0);
		boolean rateModalShown = settings.getBoolean("rateModalShownv1p2", false);

		// The prompt needs the stored count to be exactly 4. Counts below 4 go up by one per call,
		// so stored values 0, 1, 2 and 3 become 1 to 4, and the fifth check shows the prompt. This
		// method never writes rateModalShownv1p2.
		if (appLaunched == 4 && !rateModalShown) {
			Intent i = new Intent(getApplicationContext(), RateApp.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(i);
		}

		// Once the count reaches 4 it stops changing, so the exact-match test stays true on every
		// later launch.
		if (appLaunched != 4) {
			appLaunched++;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("appOpenedv1p2", appLaunched);
			editor.commit();
		}
	}
}
