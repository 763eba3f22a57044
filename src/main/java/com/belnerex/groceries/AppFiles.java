/*
 * Holds the state the screens share through one Application object: the current location as static
 * text, the selected deal and store, search and delete flags, and the tab host and location field
 * that later updates write into. onCreate puts the object in a static field, and static helpers
 * such as getLocationName reach the screens through it, so they rely on onCreate having run.
 * Settings go through one SharedPreferences file whose name is a string resource, and every save
 * commits before returning. Messages appear as centred toasts with their own layouts, and tracking
 * creates its tracker on first use when no screen has started it.
 */
package com.belnerex.groceries;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.GATracker;
import com.belnerex.groceries.business.StoreObject;

import org.json.JSONObject;

/**
 * The application object: the current location, the selected store and deal, the screens' shared
 * flags, the settings file, messages and tracking.
 */
public class AppFiles extends Application {
	/** The current location as text, "0" until one is set. */
	public static String latitude = "0", longitude = "0";
	public static boolean listIsScrolling = false;
	/**
	 * Set in onCreate; static code that updates the screen goes through it, so it is null until
	 * the application has been created.
	 */
	static AppFiles instance;

	TabHost tabHost;
	GATracker tracker;
	/**
	 * Kept so that a name arriving later from the geocoder lookup can be written into the field on
	 * show.
	 */
	EditText locationInput;
	/**
	 * Starts empty, so setLocationInput can always copy it into a new field without a null check.
	 */
	String locationName = "";
	String searchVal = "";
	boolean inSearchMode = false;
	boolean deleteMode = false;
	boolean showClosestStore = false;
	boolean mapBubbleShown = false;
	/**
	 * Set by one screen and read by another; each getter returns null until its setter has run.
	 */
	DealObject currentSelectedDeal;
	StoreObject currentSelectedStore;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** The OAuth consumer the requests are signed with, the same one AsyncSubmitDeal uses. */
	public static String getCK() {
		return "YOUR_CONSUMER_KEY";
	}

	public static String getCS() {
		return "YOUR_CONSUMER_SECRET";
	}

	/**
	 * Looks the place name for the coordinates up with the geocoder off the main thread and shows
	 * the first match as the location name.
	 */
	public static void getLocationName(String latitude, String longitude) {
		// onPostExecute receives the downloaded text; the two "false" arguments after the URL go
		// to AsyncGet unchanged.
		new AsyncGet() {
			@Override
			protected void onPostExecute(String websiteData) {
				try {
					// Takes the formatted address of the first result. An empty results array, a
					// failed download or malformed JSON all throw here, and the catch leaves the
					// previous name in place.
					String name = new JSONObject(websiteData).getJSONArray("results").getJSONObject(0).getString("formatted_address");
					// Goes through the static instance because this callback belongs to no
					// application object of its own.
					instance.setLocationName(name);
				} catch (Exception e) {
				}
			}
		}.execute("http://maps.googleapis.com/maps/api/geocode/json?sensor=true&latlng=" + latitude + "," + longitude, "false", "false");
	}

	public static void slideDown(View view) {
		view.setVisibility(View.VISIBLE);
		// Starts one full view height above its place (Y delta -1 relative to itself) and ends at
		// its place, so the view drops in over 500 ms; it is made visible first so the slide is
		// drawn.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(500);
		view.startAnimation(animation);
	}

	/** Slides the view up after the delay, hides it, and then shows the next view if one is given. */
	public static void slideUp(final View view, int duration, int delay, final View then) {
		// The reverse of slideDown: from its place to one view height above it.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		animation.setDuration(duration);
		// The offset delays the start, so with a duration of 300 and a delay of 200 the slide ends
		// at 500 ms, which is when the Runnable below hides the view.
		animation.setStartOffset(delay);
		view.startAnimation(animation);
		// A TranslateAnimation only moves the drawing, so without clearing it and setting GONE at
		// duration plus delay the view would be drawn in its old place again once the slide ends.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				view.clearAnimation();
				view.setVisibility(View.GONE);
				if (then != null)
					then.setVisibility(View.VISIBLE);
			}
		}, duration + delay);
	}

	public void setTabHost(TabHost tabHost) {
		this.tabHost = tabHost;
	}

	public void showTabs() {
		// Does nothing until a screen has registered the tab host with setTabHost.
		if (tabHost != null)
			tabHost.getTabWidget().setVisibility(View.VISIBLE);
	}

	public void startTracker(Context context) {
		tracker = new GATracker(context);
	}

	public void stopTracker() {
		// Does nothing when no tracker was started.
		if (tracker != null)
			tracker.finish();
	}

	/** Screens opened without Main start the tracker themselves. */
	public void trackPageView(String pageName) {
		// Creates the tracker with the application itself as its context.
		if (tracker == null)
			startTracker(this);
		tracker.trackPageView(pageName);
	}

	public void trackEvent(String category, String action, String label, int value) {
		if (tracker == null)
			startTracker(this);
		tracker.trackEvent(category, action, label, value);
	}

	public void makeErrorMessage(String message) {
		showMessage(R.layout.error_message, message);
	}

	public void makeSuccessMessage(String message) {
		showMessage(R.layout.success_message, message);
	}

	public void makeUpdatingMessage() {
		showMessage(R.layout.updating_map_toast, null);
	}

	void showMessage(int layout, String message) {
		// Inflated without a parent because a toast's view has none. The error and success layouts
		// need a TextView with id message; the updating layout gets null, so its text stays as the
		// layout defines it.
		View view = LayoutInflater.from(this).inflate(layout, null);
		if (message != null)
			((TextView) view.findViewById(R.id.message)).setText(message);
		Toast toast = new Toast(this);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	SharedPreferences getSettings() {
		// Mode 0 is MODE_PRIVATE. Every save and read here, and setLocation, use this one file.
		return getSharedPreferences(getString(R.string.save_file_name), 0);
	}

	public void saveBoolean(String key, boolean value) {
		// commit finishes the write before returning, so a value saved here can be read straight
		// away.
		getSettings().edit().putBoolean(key, value).commit();
	}

	public boolean getSavedBoolean(String key, boolean defaultValue) {
		return getSettings().getBoolean(key, defaultValue);
	}

	public void saveString(String key, String value) {
		getSettings().edit().putString(key, value).commit();
	}

	public String getSavedString(String key, String defaultValue) {
		return getSettings().getString(key, defaultValue);
	}

	/** Longitude first, as every caller passes it. Also stored for the widget. */
	public void setLocation(String longitude, String latitude) {
		// The static fields change as well as the file, so code that reads AppFiles.latitude sees
		// the new value without a settings read. For example, setLocation("-0.0077", "51.4826")
		// leaves latitude at "51.4826" and stores it under curLatitude.
		AppFiles.longitude = longitude;
		AppFiles.latitude = latitude;
		getSettings().edit().putString("curLongitude", longitude).putString("curLatitude", latitude).commit();
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLocationName(String locationName) {
		// When no field is registered yet the name is only stored; setLocationInput copies it in
		// later.
		this.locationName = locationName;
		if (locationInput != null)
			locationInput.setText(locationName);
	}

	public void setLocationInput(EditText locationInput) {
		this.locationInput = locationInput;
		// A field registered after the lookup has finished still shows the latest name.
		locationInput.setText(locationName);
	}

	public void setSearchVal(String searchVal) {
		this.searchVal = searchVal;
	}

	public String getSearchVal() {
		return searchVal;
	}

	public void setSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	public boolean getInSearchMode() {
		return inSearchMode;
	}

	public void deleteModeOn() {
		deleteMode = true;
	}

	public void deleteModeOff() {
		deleteMode = false;
	}

	public boolean getDeleteMode() {
		return deleteMode;
	}

	public void setCurrentSelectedDeal(DealObject deal) {
		currentSelectedDeal = deal;
	}

	public DealObject getCurrentSelectedDeal() {
		return currentSelectedDeal;
	}

	public void setCurrentlySelectedStore(StoreObject store) {
		currentSelectedStore = store;
	}

	public StoreObject getCurrentSelectedStore() {
		return currentSelectedStore;
	}

	public void setShowClosestStore(boolean showClosestStore) {
		this.showClosestStore = showClosestStore;
	}

	public boolean getShowClosestStore() {
		return showClosestStore;
	}

	public void mapBubbleShown() {
		mapBubbleShown = true;
	}

	public void mapBubbleNotShown() {
		mapBubbleShown = false;
	}
}
