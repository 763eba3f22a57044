/*
 * Robolectric tests of how the app gets its location: the one-time GPS question, the GPS button,
 * fixes from a simulated location manager, the announcement of a store within a hundred metres,
 * choosing a place by name, and starting at a saved manual place. Each test grants both location
 * permissions and serves two stores, two deals and two named places. Results are read from the
 * settings file and from the static fields shared through AppFiles and Pow.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends Support {
	/**
	 * Pipe-separated rows: a store row holds id, name, address, phone, latitude and longitude; a
	 * deal row names its store by id in its third field; a place row holds a name and its
	 * coordinates.
	 */
	static final String[] DATA = {
		"store|1|Tesco|1 Creek Rd|020 1|51.4830|-0.0077", "store|2|Asda|2 High St|020 2|51.5030|-0.0170",
		"deal|1|1|Milk|1.00|250|1700000000|a|offline|d|http://x/1|", "deal|2|2|Eggs|1.00|250|1700000000|a|offline|d|http://x/2|",
		"place|Greenwich, London|51.4826|-0.0077", "place|Canary Wharf, London|51.5054|-0.0235" };
	Application app;
	SharedPreferences settings;
	ShadowLocationManager locations;

	@Before
	public void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		settings = settings();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		serve(DATA);
	}

	/**
	 * Each call takes the next activity the application started, so a second call returns null
	 * when only one was started.
	 */
	String started() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	void sendFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
	}

	@Test
	public void theGpsQuestionIsAskedOnceAndYesLooksUpTheLocationWithGps() {
		// A full first launch with gpsDialogShown unset leaves the GPS question as the activity it
		// started.
		launch().pause().stop().destroy();
		Intent question = shadowOf(app).getNextStartedActivity();
		assertEquals(GPSConfirm.class.getName(), question.getComponent().getClassName());
		// Both answers are tried on separate activities built from the same intent.
		GPSConfirm no = Robolectric.buildActivity(GPSConfirm.class, question).setup().get();
		tap(no.findViewById(R.id.negativeButton));
		assertTrue(no.isFinishing());
		assertFalse(settings.getBoolean("useGPS", false));
		// Answering no still requests network updates but no GPS updates, and useGPS stays false.
		assertFalse(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		GPSConfirm yes = Robolectric.buildActivity(GPSConfirm.class, question).setup().get();
		tap(yes.findViewById(R.id.positiveButton));
		assertTrue(settings.getBoolean("useGPS", false));
		assertFalse(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// After a fresh process the question is not asked again, because the answer is remembered.
		freshProcess();
		launch();
		assertNull(started());
	}

	@Test
	public void theGpsButtonFetchesTheLocationWhenGpsIsChosenAndAsksOtherwise() {
		settings.edit().putBoolean("gpsDialogShown", true).commit();
		launch();
		tap(pow().findViewById(R.id.gps_button));
		assertEquals(GPSConfirm.class.getName(), started());
		// With GPS chosen, the button clears the manual-place flag and fetches the location
		// instead of asking.
		settings.edit().putBoolean("useGPS", true).putBoolean("manualLocation", true).commit();
		tap(pow().findViewById(R.id.gps_button));
		assertFalse(settings.getBoolean("manualLocation", true));
		assertEquals("Fetching your location", lastMessage());
	}

	@Test
	public void aNewFixBecomesTheLocationWithItsNameAndItsStores() {
		settings.edit().putBoolean("gpsDialogShown", true).putBoolean("useGPS", true).commit();
		launch();
		// The fix lies about 55 m from the second named place, so the reverse lookup names that
		// place and the store at 51.5030, -0.0170 becomes the closest.
		sendFix(51.5050, -0.0230);
		waitFor(() -> Pow.locationInput.getText().toString().equals("Canary Wharf, London"));
		// 51.5050 is stored as "51.505", the text Java gives for that double, both in the static
		// field and under curLatitude.
		assertEquals("51.505", AppFiles.latitude);
		assertEquals("51.505", settings.getString("curLatitude", ""));
		waitFor(() -> Pow.storesList.size() == 2 && Pow.storesList.get(0).getName().equals("Asda"));
		assertNull(started());
	}

	@Test
	public void aStoreWithinAHundredMetresIsAnnouncedAndShowDealsOpensItsPage() {
		settings.edit().putBoolean("gpsDialogShown", true).putBoolean("useGPS", true).commit();
		ActivityController<Main> main = launch();
		// 0.0004 degrees of latitude north of store 1, about 44 m, which is within the hundred
		// metres, so the store is announced and its id saved as prevCloseMerchant.
		sendFix(51.4834, -0.0077);
		waitFor(() -> "1".equals(settings.getString("prevCloseMerchant", "")));
		Intent alert = shadowOf(app).getNextStartedActivity();
		DealsNearby nearby = Robolectric.buildActivity(DealsNearby.class, alert).setup().get();
		assertEquals("There is 1 deal at Tesco, 1 Creek Rd", ((TextView) nearby.findViewById(R.id.merchant_information)).getText().toString());
		// Main is paused while the alert is in front, as on a phone, and resumed afterwards to
		// show the store page the tap chose.
		main.pause();
		tap(nearby.findViewById(R.id.show_deals));
		assertTrue(nearby.isFinishing());
		main.resume();
		assertTrue(ActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof ShowStore);
		assertEquals("Tesco", ((TextView) ActivitySwitcher.viewSwitcher.getCurrentActivity().findViewById(R.id.store_name)).getText().toString());
		DealsNearby closed = Robolectric.buildActivity(DealsNearby.class, alert).setup().get();
		tap(closed.findViewById(R.id.not_close));
		assertTrue(closed.isFinishing());
	}

	@Test
	public void theSameStoreIsNotAnnouncedTwiceNorOneFurtherThanAHundredMetres() {
		settings.edit().putBoolean("gpsDialogShown", true).putBoolean("useGPS", true).commit();
		launch();
		// 0.0010 degrees north, about 111 m, just beyond the hundred metres, so no alert starts.
		sendFix(51.4840, -0.0077);
		waitFor(() -> Pow.storesList.size() == 2 && AppFiles.latitude.equals("51.484") && !Pow.showNearModal);
		assertNull(started());
		settings.edit().putString("prevCloseMerchant", "1").commit();
		// About 11 m away, but store 1 is already saved as prevCloseMerchant, so it is not
		// announced again.
		sendFix(51.4831, -0.0077);
		waitFor(() -> AppFiles.latitude.equals("51.4831") && !Pow.showNearModal);
		assertNull(started());
	}

	@Test
	public void aPlaceChosenByNameBecomesTheLocation() {
		settings.edit().putBoolean("gpsDialogShown", true).commit();
		ActivityController<Main> main = launch();
		// A down, move and up at one point form a tap that the field handles; the second check
		// below proves it starts the place search only once.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			Pow.locationInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
		Intent search = shadowOf((android.app.Activity) main.get()).getNextStartedActivity();
		assertNull(shadowOf((android.app.Activity) main.get()).getNextStartedActivity());
		LocationSearch locationSearch = Robolectric.buildActivity(LocationSearch.class, search).setup().get();
		((TextView) locationSearch.findViewById(R.id.location_input)).setText("greenwich");
		ListView matches = (ListView) locationSearch.findViewById(R.id.merchant_suggestions);
		// Matches arrive asynchronously; "greenwich" leaves exactly one of the two places.
		waitFor(() -> matches.getAdapter().getCount() == 1);
		main.pause();
		matches.performItemClick(null, 0, 0);
		assertTrue(locationSearch.isFinishing());
		assertEquals("51.4826", AppFiles.latitude);
		main.resume();
		waitFor(() -> Pow.storesList.size() == 2 && Pow.storesList.get(0).getName().equals("Tesco"));
		assertEquals("Greenwich, London", Pow.locationInput.getText().toString());
		LocationSearch closed = Robolectric.buildActivity(LocationSearch.class, search).setup().get();
		tap(closed.findViewById(R.id.close));
		assertTrue(closed.isFinishing());
	}

	@Test
	public void aLaterLaunchStartsAtTheChosenPlaceWithoutAskingTheProviders() {
		// A saved manual place with manualLocation set is used at launch, with no location
		// requests to any provider.
		settings.edit().putBoolean("gpsDialogShown", true).putBoolean("useGPS", true).putBoolean("manualLocation", true)
				.putString("manualLatitude", "51.4826").putString("manualLongitude", "-0.0077").putString("manualLocationName", "Greenwich, London").commit();
		launch();
		assertEquals("51.4826", AppFiles.latitude);
		assertEquals("Greenwich, London", Pow.locationInput.getText().toString());
		assertEquals("Tesco", Pow.storesList.get(0).getName());
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
