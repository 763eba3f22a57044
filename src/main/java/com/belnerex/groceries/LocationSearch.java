/*
 * Lets the user type a place name and pick from geocoded suggestions. Each text change starts a
 * ReverseGeoLocation request unless one is still running. Its results fill both pairs and
 * suggestionAdapter in the same order, so a list position also indexes the matching pair. Picking
 * a suggestion stores its coordinates and name on the application object and in saved preferences,
 * sets result 100 and closes. The close button, a touch on the suggestion area and the back key
 * also close the screen.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSearch extends Activity {
	CustomEditText locationSearch;
	ListView locationSuggestions;
	ArrayAdapter<String> suggestionAdapter;
	MerchantSearch.MerchantNameSearch merchantNameSearch;
	ReverseGeoLocation rgl;
	AppFiles appFiles;

	/**
	 * Holds one suggestion, with latitude and longitude kept as strings built from the JSON
	 * values.
	 */
	class LocationGeopointPairs {
		String locationName = "";
		String longitude = "";
		String latitude = "";

		public LocationGeopointPairs(String locationName, String longitude, String latitude) {
			this.locationName = locationName;
			this.longitude = longitude;
			this.latitude = latitude;
		}
	}

	/**
	 * Kept in step with suggestionAdapter: onPostExecute clears both together and adds to both
	 * together.
	 */
	ArrayList<LocationGeopointPairs> pairs = new ArrayList<LocationGeopointPairs>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search_results);

		appFiles = (AppFiles) getApplicationContext();
		locationSearch = (CustomEditText) findViewById(R.id.location_input);
		setAutoComplete();

		ImageButton close = (ImageButton) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(locationSearch.getWindowToken(), 0);
				finish();
			}
		});

		LinearLayout suggestionLayout = (LinearLayout) findViewById(R.id.merchant_suggestion);
		suggestionLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent e) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(locationSearch.getWindowToken(), 0);
				finish();

				// Returning false leaves the touch unconsumed, although the activity is already
				// finishing.
				return false;
			}
		});

	}

	public void setAutoComplete() {
		locationSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Only one request runs at a time. Keystrokes made while one is pending start no
				// new request, so the list can reflect an earlier query until the next change
				// after it finishes.
				if (rgl == null ||
						rgl.getStatus() == AsyncTask.Status.FINISHED) {

					// The typed text is URL-encoded before it is appended as the address
					// parameter.
					rgl = (ReverseGeoLocation) new ReverseGeoLocation().execute("http://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=" + URLEncoder.encode(locationSearch.getText().toString()), "false", "false");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		suggestionAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line);
		locationSuggestions = (ListView) findViewById(R.id.merchant_suggestions);
		locationSuggestions.setAdapter(suggestionAdapter);

		locationSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes pairs directly, which works because pairs and the
				// adapter hold the same items in the same order.
				LocationGeopointPairs selected = pairs.get(position);
				appFiles = (AppFiles) getApplicationContext();
				appFiles.setLocation(selected.longitude, selected.latitude);
				appFiles.setLocationName(selected.locationName);

				// remember the manually chosen location
				appFiles.saveString("manualLongitude", selected.longitude + "");
				appFiles.saveString("manualLatitude", selected.latitude + "");
				appFiles.saveString("manualLocationName", selected.locationName);
				appFiles.saveBoolean("manualLocation", true);

				// The reload flag is saved together with the manual location, and result 100 tells
				// the caller that a location was chosen.
				appFiles.saveBoolean("reloadForLocationChange", true);

				setResult(100);


				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(locationSearch.getWindowToken(), 0);
				finish();
			}
		});
	}

	public static class CustomEditText extends EditText {

		Context context;

		public CustomEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
		}

		public CustomEditText(Context context) {
			super(context);
			this.context = context;
		}

		public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.context = context;
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			boolean result = false;

			// Back is caught before the keyboard handles it: the keyboard is hidden and false is
			// returned without passing the event on. Every other key goes through the normal path.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
			} else {
				result = super.dispatchKeyEventPreIme(event);
			}

			return result;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		// Back finishes the screen at once and is reported as consumed. Every other key uses
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	public class ReverseGeoLocation extends AsyncGet {
		ProgressBar locationProgress;

		public void onPreExecute() {
			locationProgress = (ProgressBar) findViewById(R.id.location_progress);
			locationProgress.setVisibility(View.VISIBLE);
		}

		public void onPostExecute(String websiteData) {
			try {
				suggestionAdapter.clear();
				pairs.clear();

				// Any parse error, missing key or failed cast lands in the catch, which keeps
				// whatever suggestions were added before the failure.
				JSONObject dataJSON = new JSONObject(websiteData);
				JSONArray results = dataJSON.getJSONArray("results");

				String name;
				String latitude;
				String longitude;

				// At most three suggestions are added. With fewer results, getJSONObject throws at
				// the first missing index and the catch ends the loop, so two results give two
				// suggestions.
				for (int i = 0; i < 3; i++) {
					name = (String) results.getJSONObject(i).get("formatted_address");
					latitude = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").get("lat") + "";
					longitude = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").get("lng") + "";

					pairs.add(new LocationGeopointPairs(name, longitude, latitude));
					suggestionAdapter.add(name);
					suggestionAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This runs after the try whatever happens inside it, so the spinner is hidden even
			// when parsing fails.
			locationProgress.setVisibility(View.GONE);
		}
	}
}
