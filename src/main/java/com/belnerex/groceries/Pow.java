/*
 * Shows nearby stores either as pins on a map or as a scrolling list, with a search box and a
 * location header, and loads them from web services around the map's center. onCreate looks up the
 * views into mostly static fields. onResume then calls reloadInformation on the first resume, or
 * when a saved flag asks for it; that centers the map and calls reloadListAndMap, which starts a
 * FetchStores task for the list and a FetchMapPoints task for the pins. The tasks' onPostExecute
 * methods fill the shared static lists and the overlays and move the screen out of its loading
 * state through showView. Scrolling near the end of a list pages in more results, and dragging the
 * map reloads.
 */
package com.belnerex.groceries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.belnerex.groceries.business.LocationFunctions;
import com.belnerex.groceries.business.StoreObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most views and state are static, so the static task classes and the map view can reach them
 * without an instance. They point at the views of the last created screen, so the setup methods
 * must run before any task or static helper uses them.
 */
public class Pow extends MapActivity {
	/**
	 * The application object cast to AppFiles; it holds the location, the search-mode flag and
	 * saved values read by every part of this screen.
	 */
	static AppFiles appFiles;
	static Context context;

	/**
	 * The latest list search. A new keystroke cancels it, and the search list's scroll listener
	 * pages only once it is null or FINISHED.
	 */
	SearchStores storeSearch;
	/**
	 * The latest page request for the main list; a null or FINISHED status is what allows the next
	 * page to load.
	 */
	FetchStoresPagination fetchStoresPaginated;
	ArrayAdapter<String> suggestionAdapter;

	static boolean refreshSavedStores = false;
	/**
	 * reloadInformation sets this to false; while it is true, onResume reloads.
	 */
	static boolean firstLoad = true;
	
	static ImageButton gpsButton;
	static EditText locationInput;
	
	/**
	 * Backs storeAdapter. FetchStores replaces its contents, pagination appends to it, and
	 * onResume treats entry 0 as the closest store.
	 */
	static ArrayList<StoreObject> storesList = new ArrayList<StoreObject>();
	/**
	 * The stores that have pins. clearMap empties this list together with the overlays, and
	 * FetchMapPoints appends one entry per pin.
	 */
	static ArrayList<StoreObject> mapStores = new ArrayList<StoreObject>();

	static HUKDMapView mapView;
	/**
	 * The map view's own overlay list, taken once in setUpMap, so adding to it or clearing it
	 * changes the pins drawn.
	 */
	static List<Overlay> mapOverlays;
	/**
	 * Kept so reloadListAndMap can cancel an unfinished pin request before starting a new one; a
	 * cancelled AsyncTask does not run onPostExecute.
	 */
	static FetchMapPoints fetchMapPoints;
	static FetchStores fetchStores;
	
	static ListView storeListView;
	ListView searchListView;
	
	static StoreAdapter storeAdapter;
	ArrayList<StoreObject> searchList = new ArrayList<StoreObject>();
	StoreAdapter searchAdapter;
	
	static SharedPreferences settings;
	AnimationDrawable frameAnimation;
	/**
	 * Set by the location broadcast receiver. The next FetchStores result then checks the nearest
	 * store for the alert and resets it to false.
	 */
	static boolean showNearModal = false;
	LocationUpdatedReciever mReceiver;
	
	static LinearLayout mapHolder;
	static LinearLayout listHolder;
	static EditText searchBox;
	static LinearLayout topHeader;
	static LinearLayout loading;
	static LinearLayout loadingError;

	LinearLayout mainListHolder;
	LinearLayout searchListHolder;

	LinearLayout viewSwitcherButton;
	Button retryButton;
	/**
	 * While this is true, the GPS button ignores taps.
	 */
	static boolean locationSearchOpen = false;
	
	/**
	 * While false, the next parsed FetchMapPoints response keeps the current location name. Every
	 * parsed response sets it to true, so later map moves look up the name for the new center.
	 */
	static boolean changeLocationNameOnMapMove = false;

	/**
	 * The next page to request for the main list and for the search list. curPage is still 1 only
	 * before a list has loaded, and FetchStores relies on that to decide whether to show the error
	 * screen.
	 */
	static int curPage = 1, curSearchPage = 1;

	/**
	 * The four screen states accepted by showView; viewing holds the current one, and the tasks
	 * read it to decide which messages to show.
	 */
	static final int VIEWING_LOADING = 0;
	static final int VIEWING_ERROR = 1;
	static final int VIEWING_MAP = 2;
	static final int VIEWING_LIST = 3;
	static int viewing = VIEWING_LOADING;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pow);
		
		// The settings file (save_file_name), which also holds minDeals, useGPS and
		// prevCloseMerchant.
		settings = getApplicationContext().getSharedPreferences("HUKD_GROC_PREFS", 0);
		context = getApplicationContext();
		appFiles = (AppFiles)getApplicationContext();
		// Search mode starts off, so the first reload fetches both the list and the map pins, not
		// only search pins.
		appFiles.setSearchMode(false);

		// The screen starts in the loading state; FetchStores leaves it through removeLoading once
		// a response parses.
		viewing = VIEWING_LOADING;
		// firstLoad is static too; a new screen loads its stores on its first resume.
		firstLoad = true;
		// The order matters: showView reads the holders found here, and searchBox and
		// locationInput must be assigned before the keyboard lines below read their window tokens.
		setupHolders();
		fetchTabSelection();
		setUpMap();
		setUpTabs();
		setUpSearchBox();
		setUpLists();
		setUpLoadingScreen();
		setVoiceSearch();
		setLoadingAnimation();
		setUpLocationHeader();
		
		// Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(locationInput.getWindowToken(), 0);

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
        case R.id.menu_item_refresh:
        	// Back to page 1 so that a reply that is not JSON brings up the error screen again; a
        	// reply that parses sets the page to 2.
        	curPage = 1;
            reloadListAndMap();
            return true;
        default:
            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void onResume() {
		super.onResume();
		// The saved flag is cleared at the end of reloadInformation, so one location change causes
		// one reload.
		if(appFiles.getSavedBoolean("reloadForLocationChange", false) || firstLoad) {
			reloadInformation(false);
		}
		
		// A search term left in AppFiles by another screen is copied in once and then cleared.
		// Setting the text fires the search box's watcher, which starts a search when the term has
		// at least three characters.
		if(!appFiles.getSearchVal().equalsIgnoreCase(""))
		{
			searchBox.setText(appFiles.getSearchVal());
			appFiles.setSearchVal("");
		}
		
		// "Show deals" in DealsNearby asks for the nearest store's page.
		if(appFiles.getShowClosestStore() && storesList.size() > 0) {
			// The flag is cleared only when a store exists, so with an empty list the request
			// waits for a later resume.
			appFiles.setShowClosestStore(false);
			appFiles.setCurrentlySelectedStore(storesList.get(0));
			// Opens ShowStore for that store inside the host view switcher under the id
			// LoadBlogItem, instead of starting a separate activity.
			Window window = ActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadBlogItem", new Intent(context, ShowStore.class));
			ActivitySwitcher.viewSwitcher.replaceView(window.getDecorView());
		}
		
		appFiles.trackPageView("Deals");
		// A new receiver is registered on each resume, and onPause unregisters it, so each
		// registration is paired with one removal.
		setUpLocationUpdateReceiver();
	}
	
	public void setupHolders() {
		topHeader = (LinearLayout)findViewById(R.id.top_header);
		listHolder = (LinearLayout)findViewById(R.id.stores_view);
		mapHolder = (LinearLayout)findViewById(R.id.map_view);
		mainListHolder = (LinearLayout)findViewById(R.id.stores_view_list_holder);
		searchListHolder = (LinearLayout)findViewById(R.id.search_view_list_holder);
		loading = (LinearLayout)findViewById(R.id.loading);
		loadingError = (LinearLayout)findViewById(R.id.loading_error);
	}
	
	/**
	 * Leaves the loading state for the saved tab: a value of 1 shows the list, and any other
	 * value, including the default 2, shows the map. It also makes the top header visible.
	 */
	public static void removeLoading() {
		final SharedPreferences settings = 
				context.getSharedPreferences(context.getResources().getString(R.string.save_file_name), 0);
		int viewingTab = settings.getInt("tab", 2);
		topHeader.setVisibility(View.VISIBLE);
		if(viewingTab == 1) {
			showView(VIEWING_LIST);
		}
		else {
			showView(VIEWING_MAP);
		}
	}
	
	/**
	 * Each known state shows exactly one of the four holders and hides the other three; any other
	 * value changes nothing, including viewing.
	 */
	public static void showView(int which) {
		if(which == VIEWING_LOADING) {
			viewing = VIEWING_LOADING;
			loading.setVisibility(View.VISIBLE);
			loadingError.setVisibility(View.GONE);
			listHolder.setVisibility(View.GONE);
			mapHolder.setVisibility(View.GONE);
		}
		else if(which == VIEWING_LIST) {
			viewing = VIEWING_LIST;
			loading.setVisibility(View.GONE);
			loadingError.setVisibility(View.GONE);
			listHolder.setVisibility(View.VISIBLE);
			mapHolder.setVisibility(View.GONE);
		}
		else if(which == VIEWING_MAP) {
			viewing = VIEWING_MAP;
			loading.setVisibility(View.GONE);
			loadingError.setVisibility(View.GONE);
			listHolder.setVisibility(View.GONE);
			mapHolder.setVisibility(View.VISIBLE);
		}
		else if(which == VIEWING_ERROR) {
			viewing = VIEWING_ERROR;
			loading.setVisibility(View.GONE);
			loadingError.setVisibility(View.VISIBLE);
			listHolder.setVisibility(View.GONE);
			mapHolder.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When the saved fromWidget flag is true, replaces the current view in the host switcher with
	 * ShowStore under the id LoadItemList.
	 */
	public void checkFromWidget() {
    	SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
        boolean fromWidget = settings.getBoolean("fromWidget", false);
        if(fromWidget) {
    		Intent intent = new Intent(getApplicationContext(), ShowStore.class);
    		Window window = ActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadItemList", intent);
    		View newView = window.getDecorView();
    		ActivitySwitcher.viewSwitcher.replaceView(newView);        	
        }
	}
	
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no receiver stays registered while the
		// screen is paused.
		this.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Centers the map on the location held in AppFiles, zooming to level 11 first only when zoomIn
	 * is true, then reloads the list and the pins around that center.
	 */
	public void reloadInformation(boolean zoomIn) {
    	// Move the map to the current location
    	MapController myMapController = mapView.getController();
    	// The coordinates are compared as strings. If either one equals its exact text here, the
    	// location name is set to London.
    	if(appFiles.getLongitude().equalsIgnoreCase("-0.017") || appFiles.getLatitude().equalsIgnoreCase("51.5")) {
    		appFiles.setLocationName("London");
    	}
    	
    	if(zoomIn)
    		myMapController.setZoom(11);
    	
		// Degrees are converted to the integer microdegrees GeoPoint takes; for example, "51.5"
		// becomes 51500000.
		myMapController.setCenter(new GeoPoint(
				(int)(Double.parseDouble(appFiles.getLatitude()) * 1E6), 
				(int)(Double.parseDouble(appFiles.getLongitude()) * 1E6)));
		
		// A reload caused by a location change keeps the location name on the next map response,
		// because FetchMapPoints looks up a new name only while this flag is true.
		if(appFiles.getSavedBoolean("reloadForLocationChange", false)) {
			changeLocationNameOnMapMove = false;
		}
		
		reloadListAndMap();
		// Cleared after the reload has started, so the next onResume does not repeat it unless the
		// flag is saved again.
		appFiles.saveBoolean("reloadForLocationChange", false);

		firstLoad = false;
	}

	/**
	 * Reads the map's current center and span, so the results follow whatever area the map shows.
	 */
	public static void reloadListAndMap() {
		// Get the map parameters
		GeoPoint center = mapView.getMapCenter();
		// The search radius is 0.55 of the visible latitude span in degrees, turned into text. For
		// example, a span of 80000 microdegrees gives 0.08 × 0.55 = 0.044. A zero span, as before
		// the map has a size, gives "0.0", which is replaced by ".040".
		String factor = (mapView.getLatitudeSpan() / 1E6) * .55 + "";
		if(factor.equalsIgnoreCase("0.0"))
			factor = ".040";

		// Fetch the top stores
		if(fetchMapPoints != null)
			fetchMapPoints.cancel(false);

		// In search mode only the matching pins are fetched, and the store list is left as it is.
		if(appFiles.getInSearchMode()) {
			fetchMapPoints = (FetchMapPoints) new Pow.FetchMapPoints().execute(
				context.getResources().getString(R.string.url_fetch_stores_map) + factor + 
				"&latitude=" + (center.getLatitudeE6() / 1E6) +
				"&longitude=" + (center.getLongitudeE6() / 1E6) + 
				"&search=" + URLEncoder.encode(searchBox.getText().toString().trim()) + "&min_deals=" + settings.getInt("minDeals", 1),
				"true", "false");        					
		}
		else {
			// The list URL resource is expected to end just before the latitude value, which is
			// appended directly.
			fetchStores = (FetchStores) new Pow.FetchStores().execute(
					context.getResources().getString(R.string.url_fetch_stores)
					+ (center.getLatitudeE6() / 1E6) +
					"&longitude=" + (center.getLongitudeE6() / 1E6) + "&min_deals=" + settings.getInt("minDeals", 1), "true", "false");
			fetchMapPoints = (FetchMapPoints) new Pow.FetchMapPoints().execute(
					context.getResources().getString(R.string.url_fetch_stores_map) + factor + 
					"&latitude=" + (center.getLatitudeE6() / 1E6) +
					"&longitude=" + (center.getLongitudeE6() / 1E6) + "&min_deals=" + settings.getInt("minDeals", 1),
					"true", "false");        					
		}
	}
	
	public void setUpMap() {
		// Move the map to the current location
		mapView = (HUKDMapView) findViewById(R.id.mapview);
		// A stored coordinate of exactly "0" is replaced by a fallback value; any other value is
		// parsed as degrees. These fields are read directly, not through the AppFiles getters.
		mapView.setDrawingCacheEnabled(true);
		
		// Start zoomed in a bit
		mapView.getController().setZoom(14);
		MapController myMapController = mapView.getController();
		double longitude = 0;
		if(AppFiles.longitude.equalsIgnoreCase("0"))
			longitude = 0.017;
		else
			longitude = Double.parseDouble(AppFiles.longitude);

		double latitude = 0;
		if(AppFiles.latitude.equalsIgnoreCase("0"))
			latitude = 51.5;
		else
			latitude = Double.parseDouble(AppFiles.latitude);
		
		myMapController.setCenter(new GeoPoint(
				(int)(latitude * 1E6), (int)(longitude * 1E6)));
		
		// Keeps the live overlay list that the tasks and the touch handling add pins to and clear.
		mapOverlays = mapView.getOverlays();

	}
	
	public void setUpTabs() {
		final ImageView searchButton = (ImageView)findViewById(R.id.search_button);
		LinearLayout searchButtonHolder = (LinearLayout)findViewById(R.id.search_button_holder);
		viewSwitcherButton = (LinearLayout)findViewById(R.id.view_switcher_holder);
		viewSwitcherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchViewTab();
			}
		});
		
		// Toggles the search header. Closing it turns search mode off, empties the box and
		// restores the main list through clearSearch. Opening it turns search mode on and swaps
		// the icon to a close icon.
		searchButtonHolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout 
				search_holder = (LinearLayout)findViewById(R.id.pow_header_search);
				if(search_holder.getVisibility() == View.VISIBLE) {
					appFiles.setSearchMode(false);
					searchButton.setImageResource(R.drawable.icon_search);
					search_holder.setVisibility(View.GONE);
					searchBox.setText("");
					clearSearch();
				}
				else {
					appFiles.setSearchMode(true);
					search_holder.setVisibility(View.VISIBLE);
					searchButton.setImageResource(R.drawable.icon_x);
				}
			}
		});
		
	}
	
	public void switchViewTab() {
        ImageView switcherIcon = (ImageView)findViewById(R.id.view_switcher_button);

        // Going from the map to the list saves tab 1, and going from the list to the map saves tab
        // 2. In the loading or error state nothing switches, and tab 1 is saved.
        int viewingTab = 1;
		if(viewing == VIEWING_MAP) {
			viewingTab = 1;
			appFiles.trackEvent("Clicks", "Switch-To-List", "Deals", 1);
        	switcherIcon.setImageResource(R.drawable.icon_map);

			// The map center becomes the app location, so later list pages, which read
			// AppFiles.latitude and longitude, continue around the area the map showed.
			String latitude = (mapView.getMapCenter().getLatitudeE6() / 1E6) + "";
			String longitude = (mapView.getMapCenter().getLongitudeE6() / 1E6) + "";
			appFiles.setLocation(longitude, latitude);
			// Load the stores list
		    storeAdapter.notifyDataSetChanged();
			showView(VIEWING_LIST);
		}
		else if(viewing == VIEWING_LIST) {
			viewingTab = 2;
			appFiles.trackEvent("Clicks", "Switch-To-Map", "Deals", 1);
			// Refetches the pins and the list around the current center before the map is shown
			// again.
			mapView.reloadPoints(false);
			showView(VIEWING_MAP);
        	switcherIcon.setImageResource(R.drawable.icon_list);
		}
		
		// Save the tab
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("tab", viewingTab);
	    editor.commit();
	}
	
	/**
	 * The switcher icon shows the view the user would switch to: tab 1, the list, shows the map
	 * icon, and any other value shows the list icon.
	 */
	public void fetchTabSelection() {
        ImageView switcherIcon = (ImageView)findViewById(R.id.view_switcher_button);

		SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
        int viewingTab = settings.getInt("tab", 2);
        if(viewingTab == 1) {
        	switcherIcon.setImageResource(R.drawable.icon_map);
        }
        else {
        	switcherIcon.setImageResource(R.drawable.icon_list);
        }
	}

	public void setVoiceSearch() {
		final ImageButton speakButton = (ImageButton) findViewById(R.id.voice_search);
		// Check to see if a recognition activity is present
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// The voice button stays only when some installed activity handles the speech-recognition
		// intent; then a tap starts VoiceLauncher with request code 0.
		if (activities.size() != 0) {
			speakButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), VoiceLauncher.class);
					startActivityForResult(intent, 0);
				}
			});
		} else {
			speakButton.setVisibility(View.GONE);
		}
	}

	public void setLoadingAnimation() {
        ImageView img = (ImageView)findViewById(R.id.loading_icon);
        img.setImageResource(R.drawable.loading);
        frameAnimation = (AnimationDrawable) img.getDrawable();
        // Posted so the animation starts after the view is attached; an AnimationDrawable started
        // directly in onCreate does not play.
        img.post(new StartLoading());
	}
	
	 class StartLoading implements Runnable {
	        public void run() {
	            frameAnimation.start();
		}
	}
	 
	public void setUpSearchBox() {
		searchBox = (EditText)findViewById(R.id.search_box);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A search runs only for three or more characters. For example, "te" clears the
				// search, while "tea" shows the search list and fetches results.
				if(!searchBox.getText().toString().equalsIgnoreCase("") && searchBox.getText().toString().length() >= 3) {
					searchListHolder.setVisibility(View.VISIBLE);
					mainListHolder.setVisibility(View.GONE);
					// An unfinished search is cancelled, so results for an older term do not
					// arrive after the newer ones.
					if(storeSearch != null && storeSearch.getStatus() != AsyncTask.Status.FINISHED)
						storeSearch.cancel(false);

					// On the map, the pins are refetched filtered by the term. This radius uses
					// the full latitude span without the 0.55 factor, and the task is not kept in
					// fetchMapPoints.
					if(viewing == VIEWING_MAP) {
			        	// Fetch the matching map points
			    		String factor = mapView.getLatitudeSpan() / 1E6 + "";
			    		GeoPoint center = mapView.getMapCenter();
			    		new Pow.FetchMapPoints().execute(
			    				getResources().getString(R.string.url_fetch_stores_map) + factor + 
			        				"&latitude=" + (center.getLatitudeE6() / 1E6) +
			        				"&longitude=" + (center.getLongitudeE6() / 1E6) + 
			        				"&search=" + URLEncoder.encode(searchBox.getText().toString().trim()) + "&min_deals=" + settings.getInt("minDeals", 1),
			        				"true", "false", "no");
					}
					else {
				    	// A new term restarts at page 1, which makes SearchStores replace the
				    	// earlier results instead of appending to them.
				    	curSearchPage = 1;
				    	
				        storeSearch = (SearchStores) new Pow.SearchStores().execute(
				        		getResources().getString(R.string.url_search_stores) + appFiles.getLatitude() + 
				        		"&longitude=" + appFiles.getLongitude() + 
				        		"&name=" + URLEncoder.encode(searchBox.getText().toString()) + 
				        		"&minDeals=" + settings.getInt("minDeals", 1),
				        		"true", "false");
					}
				} else {
					clearSearch();
				}
			}

		});
		
	}
	
	public void setUpLists() {
		storeAdapter = new StoreAdapter(getApplicationContext(), R.layout.store_row, storesList, false);
        storeListView = (ListView)findViewById(R.id.stores_list_view);
        // Create a footer to show while updating more results
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View footerView = inflater.inflate(R.layout.loading_footer, null, false);  
        footerView.setVisibility(View.VISIBLE);
        // The footer is added before setAdapter, which older Android versions require for a
        // ListView footer.
        storeListView.addFooterView(footerView);
        storeListView.setAdapter(storeAdapter);
        storeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads once the last visible row is within one screenful of the end and no page
				// request is running. For example, with first 10, visible 8 and total 25, 18 >= 17
				// loads. A total of 0 never loads.
				if(firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount && totalItemCount != 0
						&& (fetchStoresPaginated == null || fetchStoresPaginated.getStatus() == AsyncTask.Status.FINISHED)){

					// Remove the transcript mode so we can see the loading
					storeListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

					SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
			        // The default "0" means no saved id; any other value is sent as
			        // device_push_id.
			        String push_id = settings.getString("pid", "0");
			        String get_params = "";
			        if(push_id.equalsIgnoreCase("0")) {
			        }
			        else {
			        	get_params += "&device_push_id=" + push_id;
			        }

					// Requests page curPage around the saved AppFiles coordinates. Pagination
					// raises curPage after each parsed reply, and FetchStores sets it to 2 after
					// the first page.
					fetchStoresPaginated = (FetchStoresPagination)new FetchStoresPagination().execute(
							getResources().getString(R.string.url_fetch_stores_paginated) + 
							AppFiles.latitude + "&longitude=" + AppFiles.longitude + "&min_deals=" + settings.getInt("minDeals", 1) + "&page=" + curPage + get_params, "true", "false");        	        
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}});
        
        // The search list pages the same way, gated on storeSearch and numbered by curSearchPage.
        // It sends the current text of the box again with the same location and filters.
        searchAdapter = new StoreAdapter(getApplicationContext(), R.layout.store_row, searchList, false);
        searchListView = (ListView)findViewById(R.id.search_list_view);
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount && totalItemCount != 0
						&& (storeSearch == null || storeSearch.getStatus() == AsyncTask.Status.FINISHED)){

					// Remove the transcript mode so we can see the loading
					storeListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

					SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), 0);
			        String push_id = settings.getString("pid", "0");
			        String get_params = "";
			        if(push_id.equalsIgnoreCase("0")) {
			        }
			        else {
			        	get_params += "&device_push_id=" + push_id;
			        }

			        storeSearch = (SearchStores) new Pow.SearchStores().execute(
			        		getResources().getString(R.string.url_search_stores) + appFiles.getLatitude() + 
			        		"&longitude=" + appFiles.getLongitude() + 
			        		"&name=" + URLEncoder.encode(searchBox.getText().toString()) + 
			        		"&minDeals=" + settings.getInt("minDeals", 1) + "&page=" + curSearchPage + get_params,
			        		"true", "false");
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}});

	}
	
	/**
	 * Empties the search results, shows the main list again, and hides the no-results view and the
	 * progress spinner.
	 */
	public void clearSearch() {
        LinearLayout
        no_results_holder = (LinearLayout)findViewById(R.id.no_results);
		ProgressBar
		search_progress = (ProgressBar)findViewById(R.id.search_progress);

		searchList.clear();
		searchAdapter.clear();
		searchListHolder.setVisibility(View.GONE);
		mainListHolder.setVisibility(View.VISIBLE);
		no_results_holder.setVisibility(View.GONE);
		search_progress.setVisibility(View.GONE);
	}
	
	public void setUpLoadingScreen() {
		retryButton = (Button)findViewById(R.id.retry_button);
        // Retry goes back to page 1, so a second failure shows the error view again. It shows the
        // loading view and refetches only the list, around the saved AppFiles coordinates.
        retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curPage = 1;
				showView(VIEWING_LOADING);
				searchBox.setHint("Search Stores");
				loadingError.setVisibility(View.GONE);
				fetchStores = (FetchStores) new Pow.FetchStores().execute(
						getResources().getString(R.string.url_fetch_stores)
						+ AppFiles.latitude +
						"&longitude=" + AppFiles.longitude + "&min_deals=" + settings.getInt("minDeals", 1), "true", "false");
	        }
		});
	}
	
	public void setUpLocationHeader() {
        locationInput = (EditText)findViewById(R.id.location_input);
        appFiles.setLocationInput(locationInput);
        gpsButton = (ImageButton)findViewById(R.id.gps_button);
        gpsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            if(!locationSearchOpen) {
					// With GPS allowed, the location is marked as not manual and a fresh fix is
					// requested. Otherwise GPSConfirm opens instead; it needs
					// FLAG_ACTIVITY_NEW_TASK because it is started from the application context,
					// not an activity.
					if(settings.getBoolean("useGPS", false)) {
						appFiles.saveBoolean("manualLocation", false);
						LocationFunctions currentLocation = new LocationFunctions(getApplicationContext());
						currentLocation.findLocation(settings.getBoolean("useGPS", false));
						appFiles.makeSuccessMessage("Fetching your location");
					} else {
						Intent i = new Intent(getApplicationContext(), GPSConfirm.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(i);
					}
	            }
	        }
		});

		// Opens LocationSearch with the current name and request code 100. Returning false lets
		// the EditText handle the touch as well.
		locationInput.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A tap is several touch events; the search opens once, on the first.
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
			    Intent intent = new Intent(Pow.this, LocationSearch.class);
			    Bundle bundle = new Bundle();
			    bundle.putString("locationName", locationInput.getText().toString());
			    intent.putExtras(bundle);
		        startActivityForResult(intent, 100);
				return false;
			}
		});
	}
	
	/**
	 * Fetches the stores for the map and draws one pin per store; it is static so reloadListAndMap
	 * and the map view can start it without an instance.
	 */
	public static class FetchMapPoints extends AsyncGet {
		@Override
		protected void onPreExecute() {
			if(viewing == VIEWING_MAP) {
				appFiles.makeUpdatingMessage();
			}

		}
		
		@Override
		protected void onPostExecute(String websiteData) {

			// The old pins are removed before parsing, so a reply that cannot be parsed leaves the
			// map empty.
			mapView.clearMap();

			JSONObject json = null;
			try {
				json = new JSONObject(websiteData);
			} catch (Exception e) {
			}

			ArrayList<StoreObject> fetchedStoresList = new ArrayList<StoreObject>();
			
			// The stores are read from data.merchant_locations. An exception partway through keeps
			// the pins already added and skips the location-name step.
			if(json != null) {
				try {
					JSONArray merchant_locations = json.getJSONObject("data").getJSONArray("merchant_locations");
	
					for (int i = 0; i < merchant_locations.length(); i++) {
						JSONObject item = merchant_locations.optJSONObject(i);
						StoreObject store = new StoreObject();
						store.parseMerchantLocationJSON(item);
						fetchedStoresList.add(store);
		        		storeAdapter.notifyDataSetChanged();
		        		// Each pin is placed at the store's position in microdegrees and keeps the
		        		// store, so the overlay can show its details.
		        		MapOverlay<OverlayItem> overlayitem = new MapOverlay<OverlayItem>(context, new GeoPoint(
		        				(int)(store.getLatitude() * 1E6), 
		        				(int)(store.getLongitude() * 1E6)), store, mapView);
		        		mapOverlays.add(overlayitem);
		        		mapStores.add(store);
					}
					
					// Looks up a place name for the new map center unless a location change has
					// just set the name.
					if(changeLocationNameOnMapMove) {
						AppFiles.getLocationName(
								(mapView.getMapCenter().getLatitudeE6() / 1E6) + "", 
								(mapView.getMapCenter().getLongitudeE6() / 1E6) + "");
					}
					changeLocationNameOnMapMove = true;
				}
				catch (Exception e) {
				}
			}
			refreshSavedStores = false;
		}
	}
	
	/**
	 * Appends the next page of the main list. curPage advances for any reply that parses as JSON,
	 * even one with no stores or a broken array, so that page is not requested again.
	 */
	public class FetchStoresPagination extends AsyncGet {

		@Override
		protected void onPostExecute(String websiteData) {
			JSONObject json = null;
			try {
				json = new JSONObject(websiteData);
			} catch (Exception e) {
			}
			
			ArrayList<StoreObject>
			fetchedStores = new ArrayList<StoreObject>();
			
			if(json != null) {
				try {
					JSONArray merchant_locations = json.getJSONObject("data").getJSONArray("merchant_locations");
	
					for (int i = 0; i < merchant_locations.length(); i++) {
						JSONObject item = merchant_locations.optJSONObject(i);
						StoreObject store = new StoreObject();
						store.parseMerchantLocationJSON(item);
						fetchedStores.add(store);
					}
				} catch (Exception e) {
				}

				for(int i=0; i<fetchedStores.size(); i++) {
					StoreObject store = fetchedStores.get(i);
					storesList.add(store);
					storeAdapter.notifyDataSetChanged();
				}
				
				curPage++;
				
			}
			refreshSavedStores = false;
		}
	}
	
	/**
	 * Replaces storesList with the first page of results and saves the first entry's id as
	 * closestMerchantLocationId. The error view appears only if curPage is still 1 at the end. Any
	 * response that parses as JSON sets curPage to 2, the page after the one loaded, so only a
	 * non-JSON reply on the very first load shows the error screen; later failures keep the old list.
	 */
	public static class FetchStores extends AsyncGet {
		@Override
		protected void onPreExecute() {
			refreshSavedStores = false;
		}
		
		@Override
		protected void onPostExecute(String websiteData) {
			boolean showError = true;
			// On the list, an updating message is shown once the reply arrives.
			if(viewing == VIEWING_LIST) {
				appFiles.makeUpdatingMessage();
			}
			
			JSONObject json = null;
			try {
				json = new JSONObject(websiteData);
			} catch (Exception e) {
			}

			ArrayList<StoreObject>
			fetchedStores = new ArrayList<StoreObject>();

			if (json != null) {
				try {
					JSONArray merchant_locations = json.getJSONObject("data").getJSONArray("merchant_locations");
					if (merchant_locations.length() > 0) {
						for (int i = 0; i < merchant_locations.length(); i++) {
							JSONObject item = merchant_locations.optJSONObject(i);
							StoreObject store = new StoreObject();
							store.parseMerchantLocationJSON(item);
							
							if(i == 0) {
								appFiles.saveString("closestMerchantLocationId", store.getMerchantLocationId());
							}
							fetchedStores.add(store);
						}
					} else {
						showError = true;
					}
				} catch (Exception e) {
				}

				storesList.clear();
				for (int i = 0; i < fetchedStores.size(); i++) {
					StoreObject store = fetchedStores.get(i);
					storesList.add(store);
					storeAdapter.notifyDataSetChanged();
				}
				// Posted so the jump back to the top happens after the list has processed the
				// adapter changes.
				storeListView.post(new Runnable() {
					public void run() {
						storeListView.setSelection(0);
					}
				});
				
				curPage = 2;
				// Only the first load leaves the loading view; a reload keeps whichever view is
				// showing.
				if (viewing == VIEWING_LOADING) {
					removeLoading();
				}

			}
			else {
				showError = true;
			}
			if(showError && curPage == 1) {
				showView(VIEWING_ERROR);
			}
			
			// Show the new nearest merchant alert
			if(showNearModal && storesList.size() > 0) {
				StoreObject store = storesList.get(0);
				String prevClosestMerchant = settings.getString("prevCloseMerchant", "0");

				try {
					// Alerts only when the nearest store is within 0.1 of the reported distance
					// and differs from the last alerted id. The id is saved first, so the same
					// store does not alert twice in a row. A distance that does not parse skips
					// the alert.
					if(Double.parseDouble(store.getDistanceAway()) <= .1 && !prevClosestMerchant.equalsIgnoreCase(store.getMerchantLocationId())) {
						SharedPreferences.Editor editor = settings.edit();
	                    editor.putString("prevCloseMerchant", store.getMerchantLocationId() + "");
	                    editor.commit();
	                    
						Intent i = new Intent(context, DealsNearby.class);
						i.putExtra("merchantName", store.getName());
						i.putExtra("merchantAddress", store.getAddress());
						i.putExtra("dealCount", store.getNumDeals());
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				} catch(Exception e) {
					// Distance could not be parsed
				}
			}
			
			refreshSavedStores = false;
			// Reset so that only the next location broadcast can bring the alert up again.
			showNearModal = false;
		}
	}
	
	/**
	 * Map view that hides the pin balloons on each touch and reloads the stores after a drag that
	 * does not tap a pin. It is declared in the layout, so it needs the constructor that takes
	 * attributes.
	 */
	public static class HUKDMapView extends MapView {
		public static boolean bubbleShown = false;
		/**
		 * Set when a finger drifts horizontally during a touch; it stops a drag from counting as a
		 * tap on a pin.
		 */
		static boolean moving = false;
		
		public HUKDMapView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		/**
		 * lastTouch is the time of the last press or reload, zoomLevel the zoom at the last
		 * reload, touchZoomLevel the zoom at the press, and downX the press's x position.
		 */
		long lastTouch = 0;
		boolean cleared = false;
		int zoomLevel = 0;
		int touchZoomLevel = 0;
		float downX = 0;
		
		public boolean onTouchEvent(android.view.MotionEvent ev) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouch = System.currentTimeMillis();
				mapView.hideBalloons();
				touchZoomLevel = mapView.getZoomLevel();
				downX = ev.getX();
				moving = false;
			}
			
			boolean stopReload = false;
			// Only horizontal movement counts: more than 20 pixels from the press marks the touch
			// as a move.
			if(ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(downX-ev.getX()) > 20) {
				moving = true;
			}
			
			if(ev.getAction() == MotionEvent.ACTION_UP ) {
				// Only allow the event to filter to map overlay if the map isnt moving
				if(touchZoomLevel == mapView.getZoomLevel() && !moving) {
					for(int i=0; i<mapOverlays.size() && !stopReload; i++) {
						// Overlays are recognised by class name, so only MapOverlay pins are cast
						// and tested.
						if(mapOverlays.get(i).getClass().toString().contains("MapOverlay")) {
							MapOverlay
								overlay = (MapOverlay) mapOverlays.get(i);
							
							// If an overlay has been clicked, stop fetching latest
							if(overlay.isPointTouched(mapView, ev.getX(), ev.getY())) {
								stopReload = true;
							}
						}
					}
				}

				// Reload only when the map was dragged and no overlay was touched
				if(!stopReload && Math.abs(downX-ev.getX()) > 5) {
					reloadPoints(true);
				}
			}
			// The event still goes to MapView, so panning and zooming work as usual.
			return super.onTouchEvent(ev);

		}
		
		/**
		 * Removes every pin and its balloon and redraws the map. mapStores is cleared as well, so
		 * it matches the overlays again.
		 */
		public void clearMap() {
			mapView.hideBalloons();
			mapOverlays.clear();
			mapView.invalidate();
			mapStores.clear();
		}		
		
		/**
		 * Records the zoom level and the time, then reloads both the list and the pins around the
		 * current center.
		 */
		public void reloadPoints(boolean zoomForPoints) {
			int zoomNow = mapView.getZoomLevel();
			boolean refresh = true;
			if(zoomNow != zoomLevel) {
				refresh = true;
			}
			else if(System.currentTimeMillis() - lastTouch > 100){
				refresh = true;
			}
			else {
				refresh = true;
			}
			
			lastTouch = System.currentTimeMillis();
			
			if(refresh) {
				zoomLevel = zoomNow;
				reloadListAndMap();
			}
		}
		
		/**
		 * Closes every MapOverlay balloon on the map and records that no bubble is shown.
		 */
		public void hideBalloons() {
			List<Overlay> overlays = mapView.getOverlays();
			
			for(int i=0; i<overlays.size(); i++) {
				if(overlays.get(i).getClass().toString().contains("MapOverlay")) {
					MapOverlay
						curO = (MapOverlay) overlays.get(i);
					curO.hideBalloon();
				}
			}
			bubbleShown = false;
		}

	}

	/**
	 * Fetches one page of search results into searchList and shows a spinner while the request
	 * runs.
	 */
	public class SearchStores extends AsyncGet {
        LinearLayout
        	no_results_holder;
		ProgressBar
			search_progress;

		@Override
		protected void onPreExecute() {
			// The views are looked up before the request and kept for onPostExecute.
			no_results_holder = (LinearLayout)findViewById(R.id.no_results);
			search_progress = (ProgressBar)findViewById(R.id.search_progress);
			no_results_holder.setVisibility(View.GONE);
			search_progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(String websiteData) {
			JSONObject
			json = null;
			try {
				json = new JSONObject(websiteData);
			} catch (Exception e) {
			}

			search_progress.setVisibility(View.GONE);

			// Page 1 replaces the earlier results, and later pages append to them.
			if(curSearchPage == 1) {
				searchList.clear();
			}
			
			if (json != null) {
				try {
					JSONArray merchant_locations = json.getJSONObject("data").getJSONArray("merchant_locations");
					if (merchant_locations.length() > 0) {
						for (int i = 0; i < merchant_locations.length(); i++) {
							JSONObject item = merchant_locations.optJSONObject(i);
							StoreObject store = new StoreObject();
							store.parseMerchantLocationJSON(item);
							searchList.add(store);
							searchAdapter.notifyDataSetChanged();
							
						}
						// The page advances only when stores came back. An empty page shows the
						// no-results view even when earlier results are still listed.
						curSearchPage++;

					} else {
						no_results_holder.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}

			}
			else {
				no_results_holder.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * MapActivity requires this; false means the map shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	// Receives the location updated messages
	public class LocationUpdatedReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showNearModal = true;
			reloadInformation(false);
		}
	}
	
	/**
	 * Listens for the action string LOCATION_UPDATED_INTENT. onPause unregisters the receiver
	 * stored in mReceiver.
	 */
	public void setUpLocationUpdateReceiver() {
    	mReceiver = new LocationUpdatedReciever();
        IntentFilter
        intentFilter = new IntentFilter("LOCATION_UPDATED_INTENT");
	    registerReceiver(mReceiver, intentFilter);
	}
}
