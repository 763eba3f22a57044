/*
 * Lets the user pick a merchant by name from live search results and hands the choice back to the
 * caller with result code 100. Each change to the text starts a MerchantNameSearch and cancels any
 * search still running. Its JSON results are added to storesList and suggestionAdapter together
 * and deduplicated through duplicateChecker, so a list position indexes the matching store.
 * Picking a row returns the store's name, address, location id and base name. Leaving any other
 * way (back, touching the suggestion area or pausing) returns only the typed text, and a voice
 * search pauses the screen without closing it.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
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

import com.belnerex.groceries.business.StoreObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantSearch extends Activity {
	AppFiles appFiles;
	/**
	 * Keys already listed: plain names for preloaded stores, and "name - address" for search
	 * results.
	 */
	HashSet<String> duplicateChecker = new HashSet<String>();
	CustomEditText merchantSearch;
	ListView merchantSuggestions;
	ArrayAdapter<String> suggestionAdapter;
	/**
	 * Kept in the same order as suggestionAdapter, because the click handler reads it by list
	 * position.
	 */
	ArrayList<StoreObject> storesList = new ArrayList<StoreObject>();
	MerchantNameSearch merchantNameSearch;
	boolean inVoiceSearch = false;
	/**
	 * Set by a row click, so finish keeps that click's result instead of overwriting it with the
	 * typed text.
	 */
	boolean merchantClicked = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_search_results);

		appFiles = (AppFiles) getApplicationContext();

		merchantSearch = (CustomEditText) findViewById(R.id.merchant_name_search);

		// setAutoComplete must run before the preload below, since it creates suggestionAdapter.
		setAutoComplete();
		setVoiceSearch();

		Bundle data = getIntent().getExtras();
		// With closeMerchants set, the list starts from Pow.storesList with one entry per distinct
		// name; the first store with each name wins.
		if (data.getBoolean("closeMerchants", false)) {

			for (int i=0; i<Pow.storesList.size(); i++) {
				if (duplicateChecker.add(Pow.storesList.get(i).getName())) {
					storesList.add(Pow.storesList.get(i));
					suggestionAdapter.add(Pow.storesList.get(i).getName());
					suggestionAdapter.notifyDataSetChanged();
				}
			}	
		}
		LinearLayout suggestionLayout = (LinearLayout) findViewById(R.id.merchant_suggestion);
		// Touching the suggestion area closes the screen and returns the typed text.
		suggestionLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from a voice search, leaving the screen closes it again.
		inVoiceSearch = false;

		// A pending search value on AppFiles fills the field, which fires the text watcher and
		// starts a search; the value is then cleared so it is used only once.
		if (!appFiles.getSearchVal().equalsIgnoreCase("")) {
			merchantSearch.setText(appFiles.getSearchVal());
			appFiles.setSearchVal("");
		}
	}

	public void finish() {

		// Hides the keyboard and returns the typed text, unless a row click has already set the
		// fuller result.
		if (!merchantClicked) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(merchantSearch.getWindowToken(), 0);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("merchantName", ""+(merchantSearch.getText().toString()));
			intent.putExtras(bundle);
			setResult(100, intent);
		}
		// Reset so that a later finish call returns the typed text again.
		merchantClicked = false;

		super.finish();
	}
	public void onPause() {
		// Pausing closes the screen, except while the voice launcher is on top.
		if (!inVoiceSearch) {
			finish();
		}
		super.onPause();
	}

	public void setVoiceSearch() {
		ImageButton speakButton = (ImageButton) findViewById(R.id.voice_search);

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// The voice button is shown only if some activity can handle speech recognition.
		if (activities.size() != 0) {
			speakButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					inVoiceSearch = true;
					Intent intent = new Intent(getApplicationContext(), VoiceLauncher.class);
					startActivityForResult(intent, 0);
				}
			});
		} else {
			speakButton.setVisibility(View.GONE);
		}
	}

	public void setAutoComplete() {
		merchantSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// An unfinished earlier search is cancelled so that its onPostExecute does not
				// run; cancel(true) also interrupts its thread.
				if ((merchantNameSearch != null) && (merchantNameSearch.getStatus() != AsyncTask.Status.FINISHED)) {
					merchantNameSearch.cancel(true);
				}
				// The URL-encoded query is appended after the location, and minDeals=0 is sent
				// with every query. Results only ever add to the list, because nothing here clears
				// it while the screen is open.
				merchantNameSearch = (MerchantNameSearch) new MerchantNameSearch() . execute(getResources().getString(R.string.url_search_stores)
						+ appFiles.getLatitude()
						+ "&longitude=" + appFiles.getLongitude()
						+ "&name=" + URLEncoder.encode(merchantSearch.getText().toString())
						+ "&minDeals=0",
						"true", "false");	
			}
		});

		suggestionAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line);
		merchantSuggestions = (ListView) findViewById(R.id.merchant_suggestions);
		merchantSuggestions.setAdapter(suggestionAdapter);
		merchantSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Marks the click so finish does not replace this result.
				merchantClicked = true;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("merchantName", ""+(storesList.get(position).getName()));
				bundle.putString("merchantAddress", ""+(storesList.get(position).getAddress()));
				bundle.putString("merchantLocationId", ""+(storesList.get(position).getMerchantLocationId()));
				bundle.putString("merchantNameBase", (storesList.get(position).getBaseName()));
				intent.putExtras(bundle);
				setResult(100, intent);
				finish(); 
			}
		});

	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back closes the screen through finish, so a result is set before the default handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.dispatchKeyEvent(event);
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
			// Back is seen here before the keyboard handles it; the keyboard is hidden, and
			// returning false leaves the event unhandled, so normal dispatch continues.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);
				return false;

			}
			else {
				return super.dispatchKeyEventPreIme(event);
			}
		}
	}
	public class MerchantNameSearch extends AsyncGet{
		ProgressBar merchantProgress;
		@Override
		public void onPreExecute() {
			// The progress bar shows while a search runs and is hidden again in onPostExecute.
			merchantProgress = (ProgressBar) findViewById(R.id.merchant_search_progress);
			merchantProgress.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPostExecute(String websiteData) {
			JSONObject json = null;
			// A response that isn't JSON leaves json null, so the list stays as it was.
			try {
				json = new JSONObject(websiteData);
			} catch (Exception e) {

			}
			if (json != null) {
				try {
					// Results are read from data.merchant_locations; a parse error silently stops
					// the rest from being added.
					JSONObject nameList = json.getJSONObject("data");
					JSONArray namesArray = nameList.getJSONArray("merchant_locations");
					if (namesArray.length() > 0) {
						for (int i=0; i<namesArray.length(); i++) {
							JSONObject item = namesArray.optJSONObject(i);
							StoreObject store = new StoreObject();
							store.parseMerchantLocationJSON(item);
							// Entries count as duplicates only when both name and address match,
							// since the key is "name - address".
							if (duplicateChecker.add(store.getName() + " - " + store.getAddress())) {
								storesList.add(store);
								suggestionAdapter.add(store.getName() + " - " + store.getAddress());
								suggestionAdapter.notifyDataSetChanged();
							}
						}	
					}


				} catch (Exception e) {

				}
			}
			// Runs after every completed search, including ones whose parse failed.
			merchantProgress.setVisibility(View.GONE);
		}

	}

}
