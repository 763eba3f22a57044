/*
 * Drives the stores tab (Pow), on the map and on the list, against stores served at fixed
 * distances north of the start point. The tests read Pow's static fields directly: the viewing
 * mode, the stores list, the map overlays and map stores, the page counter and the search box. Map
 * gestures go through touch, which idles the main looper after each event, and drawMap, which
 * renders the map before marker points are projected to the screen. freshProcess is called where a
 * new process start is being tested.
 */
package com.belnerex.groceries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StoresTest extends Support {
	/** Twelve stores with a deal each, the first 0.334 km north, then 1 km apart. */
	void serveTwelveStores() throws Exception {
		ArrayList<String> lines = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			// Ids run 200 to 211 with one deal each; distances are 0.3336 km, then 3.3358, 4.3358
			// and so on, so row 0 reads 334 m and row 1 reads 3.34 km.
			lines.add(storeNorth("" + (200 + i), (i == 0 ? "Tesco" : "Shop" + i), i == 0 ? 0.3336 : i + 2.3358));
			lines.add("deal|" + i + "|" + (200 + i) + "|Milk|1.00|250|1700000000|a|offline|d|http://x/1|");
		}
		serve(lines.toArray(new String[0]));
	}

	/**
	 * Joins the address text and the deal-count text of a freshly built row view; the distance
	 * prefix with its bar is part of the address text.
	 */
	String rowAddress(int position) {
		View row = Pow.storeAdapter.getView(position, null, Pow.storeListView);
		return ((TextView) row.findViewById(R.id.store_address)).getText() + " / " + ((TextView) row.findViewById(R.id.store_deal_count)).getText();
	}

	@Test
	public void storesNearYouShowOnTheMapWithTheirDistanceInTheList() throws Exception {
		serveTwelveStores();
		// The first launch goes through pause, stop and destroy before the second, which must
		// still open on the map with the location named and the first ten of the twelve stores.
		launch().pause().stop().destroy();
		launch();
		assertEquals(Pow.VIEWING_MAP, Pow.viewing);
		assertEquals("London", Pow.locationInput.getText().toString());
		assertEquals(10, Pow.storesList.size());
		assertEquals("334 m | 200 High St / 1", rowAddress(0));
		assertEquals("3.34 km | 201 High St / 1", rowAddress(1));
	}

	@Test
	public void theSwitcherShowsTheListWhichPagesAndIsKeptForTheNextStart() throws Exception {
		serveTwelveStores();
		ActivityController<Main> main = launch();
		Pow pow = pow();
		// The refresh menu item reloads the stores, and the wait holds until curPage reaches 2.
		pow.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_refresh));
		waitFor(() -> Pow.curPage == 2);
		tap(pow.findViewById(R.id.view_switcher_holder));
		assertEquals(Pow.VIEWING_LIST, Pow.viewing);
		// In list view the switcher button shows the map icon, and AppFiles.latitude equals the
		// map centre's latitude converted from microdegrees.
		assertEquals(R.drawable.icon_map, shadowOf(((android.widget.ImageView) pow.findViewById(R.id.view_switcher_button)).getDrawable()).getCreatedFromResId());
		assertEquals(Pow.mapView.getMapCenter().getLatitudeE6() / 1E6 + "", AppFiles.latitude);
		// Selecting row 9 of the ten loaded rows pages in the last two stores; the reload then
		// starts paging over, and scrolling again brings the list back to 12.
		Pow.storeListView.setSelection(9);
		waitFor(() -> Pow.storesList.size() == 12);
		Pow.reloadListAndMap();
		waitFor(() -> Pow.fetchStores.getStatus() == android.os.AsyncTask.Status.FINISHED);
		Pow.storeListView.setSelection(9);
		waitFor(() -> Pow.storesList.size() == 12);
		main.pause().stop().destroy();
		// After Main is destroyed and process state is reset, the new launch still opens on the
		// list, so the chosen view outlives the process.
		freshProcess();
		launch();
		assertEquals(Pow.VIEWING_LIST, Pow.viewing);
	}

	@Test
	public void aFailedFirstLoadShowsTheErrorAndRetryLoadsAgain() throws Exception {
		launch();
		assertEquals(Pow.VIEWING_ERROR, Pow.viewing);
		serveTwelveStores();
		// Retry switches to the loading view at once, before the fetch ends on the map.
		pow().findViewById(R.id.retry_button).performClick();
		assertEquals(Pow.VIEWING_LOADING, Pow.viewing);
		waitFor(() -> Pow.viewing == Pow.VIEWING_MAP);
		assertEquals(10, Pow.storesList.size());
	}

	@Test
	public void searchListsMatchingStoresFromThreeCharacters() throws Exception {
		serveTwelveStores();
		launch();
		Pow pow = pow();
		tap(pow.findViewById(R.id.view_switcher_holder));
		tap(pow.findViewById(R.id.search_button_holder));
		assertEquals(View.VISIBLE, pow.findViewById(R.id.pow_header_search).getVisibility());
		// Three characters start a search: only Tesco contains tes, zzz matches nothing and shows
		// the no-results view, and cutting back to two characters restores the normal store list.
		Pow.searchBox.setText("tes");
		waitFor(() -> pow.searchList.size() == 1);
		assertEquals(View.VISIBLE, pow.findViewById(R.id.search_view_list_holder).getVisibility());
		Pow.searchBox.setText("zzz");
		waitFor(() -> pow.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
		Pow.searchBox.setText("te");
		assertEquals(View.VISIBLE, pow.findViewById(R.id.stores_view_list_holder).getVisibility());
		assertEquals(View.GONE, pow.findViewById(R.id.search_view_list_holder).getVisibility());
	}

	@Test
	public void onTheMapTypingRefetchesTheMatchingPoints() throws Exception {
		serveTwelveStores();
		launch();
		Pow pow = pow();
		waitFor(() -> Pow.mapOverlays.size() > 1);
		tap(pow.findViewById(R.id.search_button_holder));
		// On the map the same typing refetches the map points, leaving only Tesco in mapStores.
		Pow.searchBox.setText("tesc");
		waitFor(() -> Pow.mapStores.size() == 1);
		assertEquals("Tesco", Pow.mapStores.get(0).getName());
	}

	@Test
	public void voiceSearchFillsTheSearchBoxWhenPowResumes() throws Exception {
		serveTwelveStores();
		// An activity registered for the speech intent makes recognition look available to the
		// package manager, so the voice button starts VoiceLauncher.
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "speech";
		recogniser.activityInfo.name = "speech.Recogniser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		ActivityController<Main> main = launch();
		Pow pow = pow();
		tap(pow.findViewById(R.id.voice_search));
		// The start is recorded on Main, the activity that holds the tabs, not on Pow.
		Intent started = shadowOf((Activity) main.get()).getNextStartedActivity();
		assertEquals(VoiceLauncher.class.getName(), started.getComponent().getClassName());
		ActivityController<VoiceLauncher> voice = Robolectric.buildActivity(VoiceLauncher.class, started).setup();
		Intent asked = shadowOf(voice.get()).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// The recogniser's reply holds two candidates; VoiceLauncher finishes, and the first
		// candidate reaches the search box once Main resumes.
		shadowOf(voice.get()).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("tesco", "texas"))));
		assertTrue(voice.get().isFinishing());
		main.pause().resume();
		assertEquals("tesco", Pow.searchBox.getText().toString());
	}

	/**
	 * Sends one touch event whose down time and event time are both now, then runs everything
	 * posted to the main looper so the next line sees the gesture's effects.
	 */
	void touch(View view, int action, Point at) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at.x, at.y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Renders the map once into a bitmap of the map's own size; the marker tests do this before
	 * projecting store positions to screen points.
	 */
	void drawMap() {
		Pow.mapView.draw(new Canvas(Bitmap.createBitmap(Pow.mapView.getWidth(), Pow.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aStoreMarkerOpensItsBalloonAndTheBalloonItsPage() throws Exception {
		serve(storeNorth("300", "Tesco", 0.3), "deal|1|300|Milk|1.00|250|1700000000|a|offline|d|http://x/1|",
				storeNorth("301", "Asda", -2.5), "deal|2|301|Milk|1.00|250|1700000000|a|offline|d|http://x/2|");
		ActivityController<Main> main = launch();
		waitFor(() -> Pow.mapOverlays.size() == 2);
		drawMap();
		// Asda, 2.5 km south, is tapped first and Tesco second; only one balloon remains
		// afterwards and it names Tesco, so a new marker tap replaces the open balloon.
		for (int store : new int[] {1, 0}) {
			// Each marker point is projected from the store's latitude and a fixed longitude of
			// -17000 microdegrees.
			Point marker = Pow.mapView.getProjection().toPixels(new GeoPoint((int) (Pow.mapStores.get(store).getLatitude() * 1E6), -17000), null);
			touch(Pow.mapView, MotionEvent.ACTION_DOWN, marker);
			touch(Pow.mapView, MotionEvent.ACTION_UP, marker);
		}
		assertEquals(1, Pow.mapView.getChildCount());
		View balloon = Pow.mapView.getChildAt(0).findViewById(R.id.map_store_row);
		assertEquals("Tesco", ((TextView) balloon.findViewById(R.id.store_name)).getText().toString());
		touch(balloon, MotionEvent.ACTION_DOWN, new Point(1, 1));
		touch(balloon, MotionEvent.ACTION_UP, new Point(1, 1));
		assertTrue(ActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof ShowStore);
		// The Back key sent to Main takes the switcher from the store page back to Pow.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ActivitySwitcher.viewSwitcher.getCurrentActivity() instanceof Pow);
	}

	@Test
	public void aGroupMarkerZoomsToItsStoresAndADragReloadsThere() throws Exception {
		serve(storeNorth("300", "Tesco", 0.3), storeNorth("301", "Asda", 0.4),
				"deal|1|300|Milk|1.00|250|1700000000|a|offline|d|http://x/1|", "deal|2|301|Milk|1.00|250|1700000000|a|offline|d|http://x/2|");
		launch();
		// Stores 0.3 and 0.4 km north fall into one group marker that carries both.
		waitFor(() -> Pow.mapOverlays.size() == 1 && Pow.mapStores.get(0).getStoreCount() == 2);
		drawMap();
		int zoom = Pow.mapView.getZoomLevel();
		GeoPoint group = new GeoPoint((int) (Pow.mapStores.get(0).getLatitude() * 1E6), (int) (Pow.mapStores.get(0).getLongitude() * 1E6));
		Point marker = Pow.mapView.getProjection().toPixels(group, null);
		touch(Pow.mapView, MotionEvent.ACTION_DOWN, marker);
		touch(Pow.mapView, MotionEvent.ACTION_UP, marker);
		// Tapping the group zooms in and centres on it to within two microdegrees, after which
		// each store gets its own marker.
		assertTrue(Pow.mapView.getZoomLevel() > zoom);
		assertEquals(group.getLatitudeE6(), Pow.mapView.getMapCenter().getLatitudeE6(), 2);
		waitFor(() -> Pow.mapOverlays.size() == 2);
		// storesList is emptied so that the final wait can only pass after the drag has caused a
		// new load.
		Pow.storesList.clear();
		GeoPoint before = Pow.mapView.getMapCenter();
		// Dragging 60 pixels to the right moves the centre west, to a smaller longitude.
		touch(Pow.mapView, MotionEvent.ACTION_DOWN, new Point(100, 100));
		touch(Pow.mapView, MotionEvent.ACTION_MOVE, new Point(160, 100));
		touch(Pow.mapView, MotionEvent.ACTION_UP, new Point(160, 100));
		assertTrue(Pow.mapView.getMapCenter().getLongitudeE6() < before.getLongitudeE6());
		waitFor(() -> Pow.storesList.size() == 2);
	}

	@Test
	public void theDistanceTextTurnsToKilometresAtNineHundredMetres() throws Exception {
		serve(storeNorth("1", "A", 0.899), storeNorth("2", "B", 0.901),
				"deal|1|1|Milk|1.00|250|1700000000|a|offline|d|http://x/1|", "deal|2|2|Milk|1.00|250|1700000000|a|offline|d|http://x/2|");
		launch();
		// 0.899 km stays in metres; 0.901 km turns into kilometres with one decimal, 0.9 km.
		assertEquals("899 m | 1 High St / 1", rowAddress(0));
		assertEquals("0.9 km | 2 High St / 1", rowAddress(1));
	}

	@Test
	public void aLaterFailedLoadKeepsTheStoresAndShowsNoError() throws Exception {
		serveTwelveStores();
		launch();
		server.stop();
		server = null;
		// With the server gone, a reload clears the map markers but keeps the map view and the ten
		// stores already listed, and shows no error view.
		Pow.reloadListAndMap();
		waitFor(() -> Pow.mapOverlays.isEmpty());
		assertEquals(Pow.VIEWING_MAP, Pow.viewing);
		assertEquals(10, Pow.storesList.size());
	}
}
