/*
 * Shows one store's deals in a paged list. The store comes from the application object, and each
 * page is fetched from a URL built from the store's merchant location id.
 * FetchDealsForStore.onPostExecute parses each reply into deal rows under a store header row,
 * advances the page and sets the footers and empty-list messages. The view starts on hot deals and
 * can switch between hot and all deals. resetDealsList restarts paging for either view, and the
 * scroll listener requests the next page once the end of the list is visible. The fields curPage,
 * keepFetching, viewHot, loading and firstLoad carry state between the listener, the toggle and
 * the fetch task.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.StoreObject;
import com.belnerex.groceries.business.Tooltip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowStore extends Activity {
	
	StoreObject storeToShow;
	DealAdapter dealAdapter;
	/**
	 * Backing list for dealAdapter. It holds Object because, once a first page arrives, index 0 is
	 * the StoreObject header row and the rest are DealObject entries.
	 */
	ArrayList<Object> dealsList = new ArrayList<Object>();
	ListView dealListView;
	View footerView;
	/**
	 * Footer offering to show all deals; it replaces footerView when hot paging runs out.
	 */
	View switchToNewFooter;
	FetchDealsForStore fetchDeals;
	/**
	 * Next page number to request. resetDealsList sets it back to 1, and it is incremented only
	 * after a non-empty page has been added.
	 */
	int curPage = 1;
	/**
	 * True while the loading overlay is up; starts true because the overlay shows during the first
	 * fetch.
	 */
	boolean loading = true;
	boolean viewHot = true;
	/**
	 * Cleared when an empty page arrives, which stops the scroll listener from requesting more.
	 */
	boolean keepFetching = true;
	TextView storeName;
	/**
	 * Set when the loading footer has been swapped for switchToNewFooter, so resetDealsList knows
	 * to swap them back.
	 */
	boolean loadingFooterRemoved = false;
	/**
	 * True only until the first reply is handled; it lets an empty first hot page fall back to all
	 * deals.
	 */
	boolean firstLoad = true;
	
	/**
	 * String form of the parent activity; the back button checks it for "Saved" to choose which
	 * switcher to return through.
	 */
	String parent = "";
	
	AppFiles appFiles;
	
	ImageView hotIcon;
	
	AnimationDrawable frameAnimation;
	
	Tooltip tip;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_store);
		appFiles = (AppFiles) getApplicationContext();
		// The store must already be set on the application object; StoreAdapter sets it when a row
		// is clicked.
		storeToShow = appFiles.getCurrentSelectedStore();
		
		initialSetup();
		ImageView img = (ImageView) findViewById(R.id.loading_icon);
	    img.setImageResource(R.drawable.loading);
	    frameAnimation = (AnimationDrawable) img.getDrawable();
		// Posted so the frame animation starts once the image view is attached, not during
		// onCreate.
		img.post(new StartLoading());

		storeName.setText(storeToShow.getName());
		// The first request is for hot deals, matching viewHot's initial value of true.
		fetchDeals = (FetchDealsForStore) new FetchDealsForStore().execute(getResources().getString(R.string.url_fetch_deals_for_store) + storeToShow.getMerchantLocationId() + "&results_per_page=20" + "&view=hot&page=", "true", "false");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		//This is just to kill the tooltip if its showing
		if(tip != null){
			tip.cancel();
		}
	}

	
	
	/**
	 * Must run after setContentView and after storeToShow is set, since it looks up views and
	 * reads the store's name and deal count.
	 */
	public void initialSetup(){
		parent = this.getParent().toString();
		
		storeName = (TextView) findViewById(R.id.store_name);
		
		//Adapter for the store's deals
		dealAdapter = new DealAdapter(getApplicationContext(), R.layout.deal_row, dealsList, false);
		
		dealListView = (ListView)findViewById(R.id.stores_list_view);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate( R.layout.loading_footer, null, false );
		footerView.setVisibility(View.VISIBLE);
		// The footer is added before setAdapter, which older ListView versions require.
		dealListView.addFooterView(footerView);
		dealListView.setAdapter(dealAdapter);
		
		//Fetch the next page once the end of the list is reached
		dealListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Triggers when the last visible row is the last row, footer included: first 5,
				// visible 8, total 13 gives 13 == 13 and starts a fetch.
				if(lastInScreen == totalItemCount){
					if (totalItemCount == 0)
						return;
					if(keepFetching){
						// Only one fetch runs at a time: a page is requested only when no task
						// exists or the last one has finished.
						if((fetchDeals == null || fetchDeals.getStatus() == AsyncTask.Status.FINISHED)){
							dealListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			
							//Load the next page of data
							String get_params = "";
							SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), Context.MODE_PRIVATE);
							// The stored push id is sent along; the default "0" means none is
							// stored, and the parameter is then left off.
							String push_id = settings.getString("pid", "0");
							if(!push_id.equalsIgnoreCase("0")){
								get_params = get_params + "&device_push_id=" + push_id;
							}
							
							String viewingHot = "";
							if(viewHot)
								viewingHot = "&view=hot";
		
							// Uses curPage, which onPostExecute has already advanced past the last
							// page added.
							fetchDeals = (FetchDealsForStore) new FetchDealsForStore().execute(getResources().getString(R.string.url_fetch_deals_for_store) + storeToShow.getMerchantLocationId() + "&page=" + curPage + "&results_per_page=20" + viewingHot + get_params, "true", "false");
						}
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Publishes the scroll state in the static AppFiles flag. When scrolling stops,
				// notifyDataSetChanged makes the list rebind its visible rows.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					AppFiles.listIsScrolling = true;
				}else{
					AppFiles.listIsScrolling = false;
					dealAdapter.notifyDataSetChanged();
				}
			}
		});

		switchToNewFooter = inflater.inflate(R.layout.hot_deals_footer, null, false);
		TextView messageText = (TextView)switchToNewFooter.findViewById(R.id.message_text);
		messageText.setText("Show All " + storeToShow.getNumDeals() + " Deals");
		LinearLayout switchToNew = (LinearLayout)switchToNewFooter.findViewById(R.id.switchToNewFooter);
		switchToNew.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Restarts paging in the all-deals view and fetches its first page.
				resetDealsList(false, true);
			}
		});
		
		LinearLayout backButton = (LinearLayout)findViewById(R.id.back_button_holder);
		backButton.setOnClickListener(new View.OnClickListener() {
			
            public void onClick(View clickedView) {
            	
            	// Each branch loads the list activity into its own switcher's local activity
            	// manager and swaps that window into view.
            	if(parent.contains("Saved")){
            		Window view = SavedActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadSavedList", new Intent(getApplicationContext(), Saved.class));
    				
    				SavedActivitySwitcher.viewSwitcher.replaceView(view.getDecorView());
                }else{
	            	Window view = ActivitySwitcher.viewSwitcher.getLocalActivityManager().startActivity("LoadItemList", new Intent(getApplicationContext(), Pow.class));
	                
	                ActivitySwitcher.viewSwitcher.replaceView(view.getDecorView());
                }
            }
	    });
		
		setFavoriteButton();
		setHotButton();
	}
	
	 public void showLoading(){
		 findViewById(R.id.loading).setVisibility(View.VISIBLE);
		 
		 loading = true;
	 }
	 
	 /**
	  * Fades the loading overlay out and hides it when the fade ends, then may show the one-time
	  * filter tooltip. loading is false on return.
	  */
	 public void removeLoading(){
		 loading = true;
		 
		 final LinearLayout loadingLayout = (LinearLayout)findViewById(R.id.loading);
		 Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
		 outAnim.setAnimationListener( new Animation.AnimationListener(){
	        public void onAnimationEnd(Animation animation) {
	            loadingLayout.setVisibility(View.GONE);
	        }
	
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {}
	      });
		 loadingLayout.startAnimation(outAnim);
		 loading = false;
		 
		 showFilterTooltip();
	 }
	 
	 /**
	  * The star's first state is read from the database. The click handler queries the database
	  * again each time, so the star follows the stored state rather than a cached flag.
	  */
	 public void setFavoriteButton(){
		 final DataBase db = new DataBase(getApplicationContext());
		 
		 final ImageView favoriteStar = (ImageView) findViewById(R.id.favorite);
		 if(db.merchnatAlreadyFavorite(storeToShow.getMerchantLocationId()))
			 favoriteStar.setImageResource(R.drawable.icon_header_saved);
		 else
			 favoriteStar.setImageResource(R.drawable.icon_header_unsaved);
		 
		 favoriteStar.setOnClickListener(new View.OnClickListener(){
				
			public void onClick(View v) {
				if(db.merchnatAlreadyFavorite(storeToShow.getMerchantLocationId())){
					db.removeMerchantFromFavorites(storeToShow.getMerchantLocationId());
					
					appFiles.makeSuccessMessage("Store Successfully Removed From Saved Stores");
					
					favoriteStar.setImageResource(R.drawable.icon_header_unsaved);
				}else{
					db.saveMerchantToFavorites(storeToShow);
					
					appFiles.makeSuccessMessage("Store Successfully Saved");
					
					favoriteStar.setImageResource(R.drawable.icon_header_saved);
				}
			}
		 });
	 }
	 
	 /**
	  * Toggles between hot and all deals, always fetching a fresh first page.
	  */
	 public void setHotButton(){
		 hotIcon = (ImageView) findViewById(R.id.hot);
		 hotIcon.setOnClickListener(new View.OnClickListener(){
				
			public void onClick(View v) {
				if(viewHot){
					resetDealsList(false, true);
					
				}else{
					resetDealsList(true, true);
				}
			}
		 });
	 }
	 
	 /**
	  * Restarts paging for the hot list or the all list. With fetchNewData false it only switches
	  * the mode and icon and hides the overlay, keeping the rows already shown. The old fetch is
	  * cancelled and the loading footer restored before any new request starts.
	  */
	 public void resetDealsList(boolean viewHotList, boolean fetchNewData){
		 curPage = 1;
		 
		 // The overlay is shown only if it is not already up.
		 if(!loading)
			 showLoading();
		
		 keepFetching = true;
		 
		 // A page still on its way belongs to the list being left.
		 if(fetchDeals != null)
			 fetchDeals.cancel(false);
		 
		 // Undoes the footer swap made when hot paging ran out, so the new list can page again.
		 if(loadingFooterRemoved){
			loadingFooterRemoved = false;
			dealListView.removeFooterView(switchToNewFooter);
			dealListView.addFooterView(footerView);
			 dealAdapter.notifyDataSetChanged();
		 }
		 
		 if(viewHotList){
			 viewHot = true;
			 hotIcon.setImageResource(R.drawable.icon_hot);
			 
			 if(fetchNewData)
				 fetchDeals = (FetchDealsForStore) new FetchDealsForStore().execute(getResources().getString(R.string.url_fetch_deals_for_store) + storeToShow.getMerchantLocationId() + "&results_per_page=20" + "&view=hot&page=", "true", "false");
			 else
				 removeLoading();
		}else{
			viewHot = false;
			 hotIcon.setImageResource(R.drawable.icon_new);
			 
			 if(fetchNewData)
				 fetchDeals = (FetchDealsForStore) new FetchDealsForStore().execute(getResources().getString(R.string.url_fetch_deals_for_store) + storeToShow.getMerchantLocationId() + "&results_per_page=20" + "&page=", "true", "false");
			 else
				 removeLoading();
		}
	 }
	 
	 /**
	  * Shows the hint only once, because the stored flag keeps it from appearing again. The bubble
	  * is placed at the hot icon's screen position, and its text names the view a tap would switch
	  * to.
	  */
	 public void showFilterTooltip(){
		SharedPreferences settings = getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), Context.MODE_PRIVATE);
		if(!settings.getBoolean("storeFilterBubbleShown", false)){
			int[] location = new int[2];
			hotIcon.getLocationOnScreen(location);
			String text = "Tap this icon to see all the newest deals";
			if(!viewHot)
				text = "Top this icon to see all the hottest deals.";
			tip = new Tooltip(getApplicationContext(), text, Gravity.TOP, location[0], location[1]);
			tip.show();
            
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("storeFilterBubbleShown", true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
            
		}
	 }

	/**
	 * Runs one page request. Its post-execute step updates the list, paging state, footers and
	 * messages.
	 */
	public class FetchDealsForStore extends  AsyncGet {
			LinearLayout noDealsHolder;
		    @Override
		    public void onPreExecute(){
		    	// The no-deals message is hidden before each request and shown again only if the
		    	// reply has no deals.
		    	noDealsHolder = (LinearLayout)findViewById(R.id.no_deals_holder);
		    	noDealsHolder.setVisibility(View.GONE);
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	JSONObject json = null;
		    	try{
		    		// A reply that is not JSON leaves json null; it is reported as an error.
		    		json = new JSONObject(result);
		    	}catch (JSONException e1) {
		            e1.printStackTrace();
		        }
		    	
		    	if(json != null){
			    	//Get the data out of the json
			        try{
			        	//Get the data
			        	JSONObject data = json.getJSONObject("data");
			    		JSONArray jsonArray = data.getJSONArray("threads");
				        
			    		// An empty page ends paging. On page 1 it means the current view has no
			    		// deals; on a later page it means the end was reached.
			    		if(jsonArray.length() == 0){
			    			//No more deals to fetch
			    			keepFetching = false;
			    			
			    			if(curPage == 1){
			    				//Show a message saying no deals
			    				if(viewHot){
			    					//On the first load with no hot deals, fall back to all deals
			    					if(firstLoad){
			    						resetDealsList(false, true);
			    					}else{
			    						// Past the first load, an empty hot list switches to the
			    						// all-deals mode without fetching, keeps the current rows
			    						// and reports it.
			    						resetDealsList(false, false);
			    						appFiles.makeErrorMessage("There are currently no hot deals for " + storeToShow.getName());
			    					}
			    				}else{
			    					TextView noDealsText = (TextView)findViewById(R.id.no_deals_text);
			    					noDealsText.setText("There are currently no deals for " + storeToShow.getName());
			    					noDealsHolder.setVisibility(View.VISIBLE);
			    					if(loading)
			    						removeLoading();
			    				}
			    			}else{
			    				// At the end of the all-deals list the loading footer is simply
			    				// removed. At the end of the hot list it is replaced by the
			    				// show-all footer, but only if the store has more than one deal.
			    				if(!viewHot){
			    					dealListView.removeFooterView(footerView);
			    				}else{
			    					loadingFooterRemoved = true;
			    					dealListView.removeFooterView(footerView);
			    					if(storeToShow.getNumDeals() > 1){
			    						dealListView.addFooterView(switchToNewFooter);
			    			        	dealAdapter.notifyDataSetChanged();
			    					}
			    				}
			    			}
			    		}else{
			    			//Loop through Json, Get the json object, then build the DealObject
			    			//Add the DealObject to the arraylist and notify the change
			    			
			    			if(curPage == 1){
			    				// A first page replaces the old rows and puts the store itself at
			    				// index 0 as the header row.
			    				dealsList.clear();
			        			dealsList.add(storeToShow);
			    				dealAdapter.notifyDataSetChanged();
			    			}
			    			
				            for(int i=0; i<jsonArray.length(); i++){
				            	JSONObject curThread = jsonArray.optJSONObject(i);
				            	DealObject curDeal = new DealObject();
				            	curDeal.parseThreadJSON(curThread, storeToShow, getApplicationContext());
				            	dealsList.add(curDeal);
				            	dealAdapter.notifyDataSetChanged();
				            }
				            
				            if(curPage == 1){
				            	// Posted so the jump to the top happens after the list has laid
				            	// out the new rows.
				            	dealListView.post(new Runnable() {
				            	    public void run() {
				            	    	dealListView.setSelection(0);
				            	    }
				            	});
				            }
				            
				            // Advanced only here, so a reply that fails to parse leaves the same
				            // page to be requested next.
				            curPage += 1;
				            
				            if(loading)
				            	removeLoading();
			    		}
			        	
			    	} catch (JSONException e) {
			           e.printStackTrace();
			           
			           // A reply missing "data" or "threads" is reported like an empty first page,
			           // without the fallback, and a later page as an error.
			           if(loading)
			        	   removeLoading();
			           if(curPage == 1){
		    				//Show a message saying no deals
		    				if(!viewHot){
		    					TextView noDealsText = (TextView)findViewById(R.id.no_deals_text);
		    					noDealsText.setText("There are currently no deals for " + storeToShow.getName());
		    					noDealsHolder.setVisibility(View.VISIBLE);
		    				}else{
		    					appFiles.makeErrorMessage("There are currently no hot deals for " + storeToShow.getName());
		    				}
		    			}else{
		    				appFiles.makeErrorMessage("An error has occurred please try again later.");
		    			}
		        	}
		    	}else{
		    		if(loading)
		    			removeLoading();
		    		appFiles.makeErrorMessage("An error has occurred please try again later.");
		    	}
		    	
		    	// Cleared after every reply, so only the very first response can trigger the
		    	// hot-to-all fallback.
		    	firstLoad = false;
		    }
	}
		
	/**
	 * Starts the loading frame animation; onCreate posts it to the loading image.
	 */
	class StartLoading implements Runnable {
	    public void run() {
	    	frameAnimation.start();
	    }
	}
}
