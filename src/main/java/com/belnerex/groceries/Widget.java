/*
 * Home-screen widget that fetches the stores near the last saved location, then the deals of one
 * store, and shows one deal at a time with its image. onUpdate builds the views and starts
 * FetchStores. Its result starts FetchDealsForStore for the first store, whose result calls
 * makeRows, which starts LoadImage. The four buttons broadcast back to this provider, and
 * onReceive moves page or curStore, then redraws the row or fetches again. Every step writes into
 * the one static RemoteViews and pushes it with updateAppWidget.
 */
package com.belnerex.groceries;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.StoreObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is kept in static fields because a new provider instance handles each broadcast. The
 * static async tasks read the same fields, and each update adds to the views onUpdate made, so the
 * home screen always holds the whole widget.
 */
public class Widget extends AppWidgetProvider {
	/**
	 * The single view tree that every method and task edits; each updateAppWidget call pushes all
	 * of it.
	 */
	static RemoteViews remoteViews;
	static AppWidgetManager appWidgetManager;
	static ComponentName thisWidget; 
	static Context context;
	/**
	 * Filled by FetchStores and FetchDealsForStore, and read through curStore and page by
	 * onReceive and makeRows.
	 */
	static ArrayList<StoreObject> storesList = new ArrayList<StoreObject>();
	static ArrayList<DealObject> dealsList = new ArrayList<DealObject>();
	/**
	 * Index into dealsList of the deal shown; onReceive wraps it at both ends, and
	 * FetchDealsForStore resets it to 0.
	 */
	static int page = 0;
	/**
	 * Index into storesList of the store whose deals are shown, wrapped the same way as page.
	 */
	static int curStore = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {

		// A fresh RemoteViews replaces the old one, so the earlier text, image and click intents
		// are gone until the fetches below set them again.
		remoteViews = new RemoteViews(context.getPackageName(), 
				R.layout.widget_layout);

		thisWidget = new ComponentName(context, Widget.class);
		Widget.context = context;
		Widget.appWidgetManager = appWidgetManager;
		setScrollButtons();
		getDealsToBeShown();

		// Pushes the button intents now; the fetched rows arrive later through the async tasks.
		Widget.appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	public void setScrollButtons() {

		Intent app_intent_up = new Intent(context, Widget.class);
		app_intent_up.putExtra("upPressed", true);

		// Each button gets its own request code, 0 to 3. The four intents differ only in their
		// extras, which PendingIntent does not compare, so with one code they would collapse into
		// a single PendingIntent carrying the first extras.
		PendingIntent upIntent = PendingIntent.getBroadcast(context, 0, app_intent_up, 0);

		remoteViews.setOnClickPendingIntent(R.id.up, upIntent);

		Intent app_intent_down = new Intent(context, Widget.class);
		app_intent_down.putExtra("downPressed", true);

		PendingIntent downIntent = PendingIntent.getBroadcast(context, 1, app_intent_down, 0);

		remoteViews.setOnClickPendingIntent(R.id.down, downIntent);


		Intent app_intent_previous_store = new Intent(context, Widget.class);
		app_intent_previous_store.putExtra("previousPressed", true);
		PendingIntent previousIntent = PendingIntent.getBroadcast(context, 2, app_intent_previous_store, 0);

		remoteViews.setOnClickPendingIntent(R.id.previous_store, previousIntent);

		Intent app_intent_next_store = new Intent(context, Widget.class);
		app_intent_next_store.putExtra("nextPressed", true);
		PendingIntent nextIntent = PendingIntent.getBroadcast(context, 3, app_intent_next_store, 0);

		remoteViews.setOnClickPendingIntent(R.id.next_store, nextIntent);

	}

	public void getDealsToBeShown() {

		SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.save_file_name), 0);

		// Fallback coordinates used when no location has been saved. They stay strings because
		// they are appended to the URL as they are.
		String longitude = settings.getString("curLongitude", "-0.017");
		String latitude = settings.getString("curLatitude", "51.5");

		FetchStores fetchStores = new FetchStores();
		StringBuilder requestString = new StringBuilder();

		// The latitude is appended straight after the resource string, so that string has to end
		// with the latitude parameter name.
		requestString.append(context.getResources().getString(R.string.url_fetch_stores));
		requestString.append(latitude);
		requestString.append("&longitude=");
		requestString.append(longitude);
		requestString.append("&min_deals=1");
		fetchStores.execute(requestString.toString(), "true", "false" );
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Up and down wrap around dealsList. With 3 deals, up on page 0 goes to page 2, and down
		// on page 2 goes back to page 0. Only the row is redrawn; nothing is fetched.
		if (intent.getBooleanExtra("upPressed", false)) {
			if (page == 0) {
				page = dealsList.size() - 1;
			}
			else {
				page --;
			}
			makeRows(context);
		}
		else if (intent.getBooleanExtra("downPressed", false)) {
			if (page == dealsList.size() - 1) {
				page = 0;
			}
			else {
				page ++;
			}
			makeRows(context);

		}
		else if (intent.getBooleanExtra("previousPressed", false)) {

			FetchDealsForStore fetchDealsForStore;
			StringBuilder fetchDealsForStoreURL;

			// Previous and next wrap curStore the same way, then fetch page 1 of that store's
			// deals, 20 per page. While storesList is empty they do nothing.
			if (storesList.size() > 0) {
				if (curStore == 0) {
					curStore = storesList.size() - 1;
				}
				else {
					curStore --;
				}
				fetchDealsForStore = new FetchDealsForStore();

				fetchDealsForStoreURL = new StringBuilder(context.getResources().getString(R.string.url_fetch_deals_for_store));
				fetchDealsForStoreURL.append(storesList.get(curStore).getMerchantLocationId());
				fetchDealsForStoreURL.append( "&page=");
				fetchDealsForStoreURL.append("1");

				fetchDealsForStoreURL.append("&results_per_page=20");

				fetchDealsForStore.execute(fetchDealsForStoreURL.toString(), "true", "false");
			}
		}

		else if (intent.getBooleanExtra("nextPressed", false)) {

			FetchDealsForStore fetchDealsForStore;
			StringBuilder fetchDealsForStoreURL;		

			if (storesList.size() > 0) {
				if (curStore == storesList.size() - 1) {
					curStore = 0;			
				}
				else {
					curStore ++;
				}
				fetchDealsForStore = new FetchDealsForStore();

				fetchDealsForStoreURL = new StringBuilder(context.getResources().getString(R.string.url_fetch_deals_for_store));
				fetchDealsForStoreURL.append(storesList.get(curStore).getMerchantLocationId());
				fetchDealsForStoreURL.append( "&page=");
				fetchDealsForStoreURL.append("1");

				fetchDealsForStoreURL.append("&results_per_page=20");

				fetchDealsForStore.execute(fetchDealsForStoreURL.toString(), "true", "false");
			}
		}

		// The button broadcasts carry no action, so the base class acts only on the standard
		// widget broadcasts, such as update, which it routes to onUpdate.
		super.onReceive(context, intent);
	}


	public static class FetchDealsForStore extends AsyncGet {
		@Override
		public void onPreExecute() {
			// Runs before the request. page goes back to the first deal, and the store's name,
			// address and map link are shown at once behind the loading screen.
			page = 0;
			//show loading screen
			remoteViews.setViewVisibility(R.id.loading_holder, View.VISIBLE);
			remoteViews.setTextViewText(R.id.title, storesList.get(curStore).getName());

			remoteViews.setTextViewText(R.id.address, storesList.get(curStore).getAddress());

			Bundle bundle = new Bundle();
			bundle.putDouble("longitude", storesList.get(curStore).getLongitude());
			bundle.putDouble("latitude", storesList.get(curStore).getLatitude());
			bundle.putString("address", storesList.get(curStore).getAddress());
			bundle.putString("name", storesList.get(curStore).getName());
			bundle.putString("phone", storesList.get(curStore).getPhone());

			// Tapping the address opens StaticMap for this store. FLAG_CANCEL_CURRENT replaces the
			// earlier PendingIntent with code 999, so the new store's extras are used. NEW_TASK is
			// required because the activity starts from outside an activity.
			Intent map_intent = new Intent(context, StaticMap.class);
			map_intent.putExtras(bundle);

			map_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);



			PendingIntent appPendingIntent = PendingIntent.getActivity(context, 999, map_intent,  PendingIntent.FLAG_CANCEL_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.address_holder, appPendingIntent);
			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		}


		@Override
		protected void onPostExecute(String websiteData) {
			JSONObject json = null;

			try {
				// A reply that is not JSON is logged, and dealsList and the row stay as they were.
				json = new JSONObject(websiteData);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (json != null) {
				try{
					SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.save_file_name), 0);
					SharedPreferences.Editor editor = settings.edit();

					// The raw reply is saved before the threads are read, whatever they hold.
					editor.putString("widgetWebsiteData", websiteData);
					editor.commit();

					JSONArray threads = json.getJSONObject("data").getJSONArray("threads");

					// dealsList is cleared only after data.threads has been read, so a reply
					// without it keeps the old deals, while an empty array leaves the list empty.
					dealsList.clear();
					if (threads.length() != 0) {
						for(int i=0;i<threads.length();i++){
							JSONObject c = threads.optJSONObject(i);
							DealObject deal  = new DealObject();
							deal.parseThreadJSON(c, null, context);
							dealsList.add(deal);
						}
					}


					makeRows(context);




				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The loading screen is hidden whatever the reply.
			//hide loading screen
			remoteViews.setViewVisibility(R.id.loading_holder, View.GONE);

			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		}



	}


	public static void makeRows(Context context) {
		try {

			// The manager and component are looked up again from the given context, since this
			// static method can also run from onReceive in a new provider instance.
			appWidgetManager = AppWidgetManager.getInstance(context);

			thisWidget = new ComponentName(context, Widget.class);
			// The row text is the temperature, a pipe, a pound sign before the price, then the
			// title: 120, 2.50 and Milk give "120 | £2.50 Milk". The default image is set first
			// and stays if LoadImage gets no bitmap.
			remoteViews.setTextViewText(R.id.row_text, new StringBuilder().append(dealsList.get(page).getTemperature()).append(" | \u00a3").append(dealsList.get(page).getPrice()).append(" ").append(dealsList.get(page).getTitle()).toString());
			remoteViews.setImageViewResource(R.id.deal_image, R.drawable.hukd_default);


			Intent app_intent = new Intent(context, ShowDeal.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromWidget", true);
			bundle.putInt("widgetArrayIndex", page);
			app_intent.putExtras(bundle);
			app_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


			// Request code page + 100 with FLAG_CANCEL_CURRENT makes the row's PendingIntent carry
			// the current index; page 2 uses code 102.
			PendingIntent appPendingIntent = PendingIntent.getActivity(context, page + 100, app_intent,  PendingIntent.FLAG_CANCEL_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.row, appPendingIntent);

			// load the deal image in the background
			new LoadImage().execute(remoteViews, appWidgetManager, thisWidget, remoteViews ,dealsList.get(page).getImageUrl());

			// Call update method
			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		} catch (Exception e) {

		}
	}

	public static class FetchStores extends AsyncGet {
		@Override
		public void onPreExecute() {
			//show loading screen
			remoteViews.setViewVisibility(R.id.loading_holder, View.VISIBLE);

			// Pushes the loading screen before the store request runs.
			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		}
		@Override
		protected void onPostExecute(String websiteData) {
			JSONObject json = null;
			try {
				json = new JSONObject(websiteData);
			}catch (Exception e){

			}

			// Stores are first collected in a separate list. If one entry fails to parse, the ones
			// before it are kept and the rest are dropped.
			ArrayList<StoreObject> fetchedStores = new ArrayList<StoreObject>();

			if (json != null) {
				JSONArray merchant_locations;

				try {
					merchant_locations = json.getJSONObject("data").getJSONArray("merchant_locations");

					for(int i=0;i<merchant_locations.length();i++){
						JSONObject c = merchant_locations.optJSONObject(i);
						StoreObject store  = new StoreObject();
						store.parseMerchantLocationJSON(c);
						fetchedStores.add(store);
					}
				} catch (Exception e) {

				}

				// storesList is replaced whenever the reply was JSON, even if no stores came out
				// of it.
				storesList.clear();
				for (int i = 0; i < fetchedStores.size(); i++) {
					StoreObject store = fetchedStores.get(i);

					storesList.add(store);
				}


				FetchDealsForStore fetchDealsForStore;
				StringBuilder fetchDealsForStoreURL;


				if (storesList.size() > 0) {
					// Every store fetch that yields stores starts over at the first store and goes
					// on to its deals; that task hides the loading screen when it finishes.
					curStore = 0;
					fetchDealsForStore = new FetchDealsForStore();

					fetchDealsForStoreURL = new StringBuilder(context.getResources().getString(R.string.url_fetch_deals_for_store));
					fetchDealsForStoreURL.append(storesList.get(0).getMerchantLocationId());
					fetchDealsForStoreURL.append( "&page=");
					fetchDealsForStoreURL.append("1");

					fetchDealsForStoreURL.append("&results_per_page=20");

					fetchDealsForStore.execute(fetchDealsForStoreURL.toString(), "true", "false");
				}

			}
			// With no store's deals to load, the loading screen goes now.
			if (json == null || storesList.size() == 0) {
				remoteViews.setViewVisibility(R.id.loading_holder, View.GONE);
				appWidgetManager.updateAppWidget(thisWidget, remoteViews);
			}
		}
	}




	/**
	 * Downloads and decodes the image on the calling thread, the same way as
	 * LoadImage.doInBackground; a malformed URL or an I/O error gives null.
	 */
	public static Bitmap readBitmapFromNetwork(final String url_string){

		InputStream is = null;
		BufferedInputStream bis = null;
		URLConnection conn;


		try
		{

			URL url = new URL(url_string.startsWith("https://") ? url_string : "http://"+url_string.replace("http://", ""));

			conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);

			return BitmapFactory.decodeStream(bis);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Both streams are closed in finally, which also runs after decodeStream returns.
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

 
	static class LoadImage extends AsyncTask<Object, Void, Bitmap> {

		 
		@Override
		protected Bitmap doInBackground(Object... args) {
            // Only the fifth argument, the image URL, is read; the other arguments passed by
            // makeRows are not used here.
            String url_string = (String) args[4];

            InputStream is = null;
    		BufferedInputStream bis = null;
    		URLConnection conn;


    			URL url;
				try {
					// Handles the scheme the same way as readBitmapFromNetwork.
					url = new URL(url_string.startsWith("https://") ? url_string : "http://"+url_string.replace("http://", ""));
					conn = url.openConnection();
	    			conn.connect();
	    			is = conn.getInputStream();
	    			bis = new BufferedInputStream(is);

	    			return BitmapFactory.decodeStream(bis);

				} catch (MalformedURLException e) {

					return null;
				} catch (IOException e) {

					return null;
				}
			
    			finally
    			{
    				try
    				{
    					if (is != null) {
    						is.close();
    					}
    					if (bis != null) {
    						bis.close();
    					}
    				}
    				catch (IOException e)
    				{
    				}
    			}
		

	  
		}

		@Override
		public void onPostExecute(Bitmap bmp) {
			// A null bitmap leaves the default image that makeRows set.
			if (bmp != null) {


				try {
					// The static manager and component are refreshed from the saved context before
					// the image is pushed.
					appWidgetManager = AppWidgetManager.getInstance(context);

					thisWidget = new ComponentName(context, Widget.class);
					remoteViews.setImageViewBitmap(R.id.deal_image, bmp);
					appWidgetManager.updateAppWidget(thisWidget, remoteViews);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	} 

}
