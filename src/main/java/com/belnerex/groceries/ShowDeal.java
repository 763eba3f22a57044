/*
 * Displays one grocery deal in full, with its title, temperature, price, description, image and
 * user comments, plus buttons to save, share, open or jump to the comments. The deal comes from
 * the application's current selection, which onCreate first replaces with a deal parsed from saved
 * widget JSON when the launching intent says so. loadDealInformation fills the views, then shows
 * cached comments or starts a FetchComments task. Each later touch on the scroll view fetches the
 * next comment page once the previous task has finished. The static headers are shared with
 * CustomScroll, which pins a copy of the comment header under the top bar during scrolling.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnerex.groceries.business.CommentObject;
import com.belnerex.groceries.business.DataBase;
import com.belnerex.groceries.business.DealObject;
import com.belnerex.groceries.business.HUKDWebViewClient;
import com.belnerex.groceries.business.ShakeListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDeal extends Activity
{	
	AppFiles appFiles;
	TextView dealTitle;
	TextView dealTemperature;
	TextView dealPrice;
	TextView commentCount;
	TextView commentCountTop;
	WebView webView;
	FetchComments fetch_comments;
	DealObject dealToShow;
	ArrayList<CommentObject> comments_list = new ArrayList<CommentObject>();
	/**
	 * Next comment page to request. It stays 1 until a response reports a positive comment_count;
	 * after that, each such response adds 1.
	 */
	int page = 1;
	/**
	 * These are static because the static CustomScroll has no outer instance to read them from.
	 * Each onCreate overwrites them with the newest screen's views.
	 */
	static LinearLayout comment_header;
	static LinearLayout topCommentHeader;
	static LinearLayout topHeader;
	ScrollView main_scroll;
	Boolean inButtonActivity = false;
	private ShakeListener  shaker;
	
	//Instead of playing with normal anim we'll do it with a transition, remove this for a normal anim
	public void startActivity(Intent intent)
	{
		// Every startActivity call in this activity goes through here, including the browser and
		// share intents, so each one gets the push transition.
		super.startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_left_out);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.show_deal);
		
		main_scroll = (ScrollView) findViewById(R.id.content);
		comment_header = (LinearLayout) findViewById(R.id.comment_header);
		topCommentHeader = (LinearLayout) findViewById(R.id.topCommentHeader);
		topHeader = (LinearLayout) findViewById(R.id.top_header);
		
		appFiles = (AppFiles) getApplicationContext();
		
		//Find views
		dealTitle = (TextView) findViewById(R.id.deal_title);
		dealTemperature = (TextView) findViewById(R.id.deal_temperature);
		dealPrice = (TextView) findViewById(R.id.deal_price);
		commentCount = (TextView) findViewById(R.id.comment_count);
		commentCountTop = (TextView) findViewById(R.id.comment_count_top);
		webView = (WebView) findViewById(R.id.webview);
		
		// Order matters: checkFromWidget may replace the current selected deal, and
		// loadDealInformation reads it. setButtons needs dealToShow, which loadDealInformation
		// assigns.
		checkFromWidget();
		loadDealInformation();
		setButtons();
	}
	
	public void checkFromWidget()
	{
		Bundle bundle = getIntent().getExtras();

    	if(bundle != null){
    		//Load save file settings
    		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.save_file_name), 0);

    		//Get details passed from the widget
    	    Boolean fromWidget = bundle.getBoolean("fromWidget", false);
    	    // A missing index gives -1.
    	    int arrayIndex = bundle.getInt("widgetArrayIndex", -1);
    	    
    	    //Check deal widget passed over
    	    if(fromWidget){
    	    	
        		// The widget JSON comes from shared preferences, not from the intent. If it is
        		// missing, the empty default fails to parse, json stays null and the current
        		// selection is left as it was.
        		String websiteData = settings.getString("widgetWebsiteData", "");
    	    	JSONObject json = null;
    	    	
    			try {
    				json = new JSONObject(websiteData);
    			} catch (JSONException e1) {
    				e1.printStackTrace();
    			}
        		
        		if(json != null){
        			
                	JSONArray threads;
    				try {
    					
    					threads = json.getJSONObject("data").getJSONArray("threads");
    					
    					// The deal is built from data.threads[arrayIndex] only when the index is
    					// below the array length. Otherwise the previous selection stays.
    					if(threads.length() > arrayIndex){
    						
    						JSONObject thread = threads.optJSONObject(arrayIndex);
    						DealObject deal = new DealObject();
    						deal.parseThreadJSON(thread, null, getApplicationContext());
    						appFiles.setCurrentSelectedDeal(deal);
    					}
    					
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
        		}
    	    }
    	}
		
	}
	
	public void loadDealInformation()
	{
		//Set title 	
		dealToShow = appFiles.getCurrentSelectedDeal();
		// Requires a non-null current selected deal, set either by the widget path above or before
		// this activity was started.
		dealTitle.setText(dealToShow.getTitle());
		
		//Set temperature
		if (dealToShow.getRawTemperature() < 0.0)
			dealTemperature.setTextColor(getResources().getColor(R.color.deal_temperature_cold_text));
		else
			dealTemperature.setTextColor(getResources().getColor(R.color.deal_temperature_hot_text));

		dealTemperature.setText(dealToShow.getTemperature());

		//Add pound sign to price
		if (dealToShow.getPrice().equalsIgnoreCase("0.00")){
			dealPrice.setVisibility(View.GONE);
		}else{
			dealPrice.setVisibility(View.VISIBLE);
			// A price of exactly "0.00", in any letter case, hides the price; any other string is
			// shown after a pound sign.
			dealPrice.setText("£" + dealToShow.getPrice());
		}

		//Remove comment count if it doesnt exist
		if (dealToShow.getCommentCount().equalsIgnoreCase("-1")){
			commentCount.setVisibility(View.GONE);
			commentCountTop.setVisibility(View.GONE);
		}else{
			commentCount.setText("(" + dealToShow.getCommentCount() + ")");
			commentCountTop.setText("(" + dealToShow.getCommentCount() + ")");
		}
		
		setDealInformationWebView(dealToShow);		
		setTemperatureBar(dealToShow);
		loadComments();
		
		// The shake listener is created here first, so the onPause and onResume calls on it depend
		// on this having run in onCreate.
		shaker = new ShakeListener(getApplicationContext(), 2.0, 500L, dealToShow.getDealLink());
	}
	
	public void setButtons()
	{
		//Back button
		LinearLayout backButton = (LinearLayout)findViewById(R.id.back_button_holder);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	        	finish(); 
			}
		});
		
		//Favorite button
		final DataBase db = new DataBase(getApplicationContext());
		LinearLayout favoriteHolder = (LinearLayout)findViewById(R.id.favorite_button_holder);
		
		final ImageView favoriteStar = (ImageView) findViewById(R.id.favorite);
		
		// This check only sets the starting star icon. Each click checks the database again
		// instead of keeping a flag.
		if(db.dealAlreadySaved(dealToShow.getThreadId())){
			favoriteStar.setImageResource(R.drawable.icon_header_saved);
		}else{
			favoriteStar.setImageResource(R.drawable.icon_header_unsaved);
		}
		
		favoriteHolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				if(db.dealAlreadySaved(dealToShow.getThreadId())){
					db.deleteByThreadId(dealToShow.getThreadId());
					appFiles.makeSuccessMessage("Deal Successfully Removed From Saved Stores");
					favoriteStar.setImageResource(R.drawable.icon_header_unsaved);
				}else{
					db.save(dealToShow);
					appFiles.makeSuccessMessage("Deal Successfully Saved");
					favoriteStar.setImageResource(R.drawable.icon_header_saved);
				}
			}
		});
		
		//Go to deal button
		LinearLayout goToDealButton = (LinearLayout)findViewById(R.id.go_to_deal_button_holder);
		
		//Share button
		LinearLayout share = (LinearLayout) findViewById(R.id.share_button_holder);
		
		goToDealButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				appFiles.trackEvent("Clicks", "GoToDeal", "ShowDeal", 1);
				
				//Go to a clicked link
		        try{
		        	
					// The tracking query is appended to the raw deal link. If building the Uri or
					// starting the activity throws, for example when no app can handle the intent,
					// the default URL from resources is opened instead.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dealToShow.getDealLink() + "?utm_source=android&utm_medium=deal&utm_campaign=Grocery%2BApp"));
					startActivity(browserIntent);
		        	
		        }catch(Exception e){
		        	
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_default)));
					startActivity(browserIntent);
		        }
			}
		});
		
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
		        Intent share = new Intent(android.content.Intent.ACTION_SEND);
		        share.setType("text/plain");

		        share.putExtra(Intent.EXTRA_SUBJECT, "Share Deal!");
		        // Shares the link as plain text through a chooser, with its own utm_medium value
		        // that sets it apart from the go-to-deal link.
		        share.putExtra(Intent.EXTRA_TEXT, dealToShow.getDealLink() + "?utm_source=android&utm_medium=shared-deal&utm_campaign=Grocery%2BApp");

		        //Start the intent
		        startActivity(Intent.createChooser(share, "Share This Deal"));
			}
		});
		
		//Jump to end of comments button
		LinearLayout jumpToCommentEnd = (LinearLayout)findViewById(R.id.goto_comment_header);
		jumpToCommentEnd.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Posting the scroll defers it until the pending layout has run, so fullScroll
				// reaches the true bottom, including comment rows added just before.
				main_scroll.post(new Runnable() { 
				    public void run() { 
				    	main_scroll.fullScroll(ScrollView.FOCUS_DOWN);
						} 	
					});
				}
		});
		
		LinearLayout jumpToCommentEndTop = (LinearLayout)findViewById(R.id.goto_comment_top);
		jumpToCommentEndTop.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				main_scroll.post(new Runnable() { 
				    public void run() { 
				    	main_scroll.fullScroll(ScrollView.FOCUS_DOWN);
				    	
						} 	
					});
				}
		});
	}

	@Override
    public void onPause() {
        super.onPause();
        // The shake listener is created in loadDealInformation and is released here whenever
        // the screen pauses; onResume makes it again.
        shaker.close();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Only one listener is registered at a time, so the one made before is closed first.
		shaker.close();
		shaker = new ShakeListener(getApplicationContext(), 2.0, 500L, dealToShow.getDealLink());
	}
	
	public void setTemperatureBar(DealObject dealToShow)
	{
        // Example: a raw temperature of -37.5 gives the cold colour and a magnitude of 37.5. The
        // percentage line below then yields 37.5, which becomes the bar's layout weight.
        double temperature = dealToShow.getRawTemperature();
        LinearLayout temperature_bar = (LinearLayout) findViewById(R.id.real_temperature_bar);
        
        if(temperature >= 0)
        	temperature_bar.setBackgroundResource(R.color.deal_temperature_hot_text);
        else{
        	temperature_bar.setBackgroundResource(R.color.deal_temperature_cold_text);
        	temperature = Math.abs(temperature);
        }
        
        //Turn the temperature into a percentage
        float percentage = (float) (temperature / 100) * 100;

		// The bar has a fixed width of 15 and fills its parent's height. Its share of the
		// remaining space depends on the weight compared with sibling weights in the layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15,LinearLayout.LayoutParams.FILL_PARENT,percentage);
    	temperature_bar.setLayoutParams(params);
	}
	
	public void setDealInformationWebView(DealObject dealToShow)
	{
		// When there is no image or images are turned off, this empty string is still loaded. That
		// clears the image web view instead of leaving stale content.
		String img_html = "";
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.save_file_name), 0);
  		// The imagesOn preference defaults to true when it has never been saved.
  		Boolean imagesOn = settings.getBoolean("imagesOn", true);
  		
  		if(dealToShow.hasImage() && imagesOn){
  			
  			img_html = "<html><body><div style=\"align:center\"><img src=\"" + dealToShow.getHighResImageUrl() +
		    "\" style=\"display:block;margin-left:auto;margin-right:auto;border:5px solid white\" /></div></body></html>";

  		}

  		//Load deal image into main header
  		final WebView image = (WebView)findViewById(R.id.image);
  		// The base URL is a placeholder. The image uses an absolute URL, so nothing needs
  		// resolving against it.
  		image.loadDataWithBaseURL("fake://not/needed", img_html,"text/html", "utf-8","");
  		image.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
        
	    //Set informational text
        TextView postedInformation = (TextView) findViewById(R.id.deal_posted_info);
        // Html.fromHtml supports only a few tags and styles, so much of this inline CSS may be
        // ignored. Only the text and italics are likely to show.
        postedInformation.setText(Html.fromHtml("<span style=\"width:100%;font-style:italic; font-size:14; color:#E5E5E5; \"><span>Posted on: " + dealToShow.getFormattedPostedTimestamp() + "</span>"));    
        
        //Format the text to break correctly
	    String html = "<html><body><div style=\"border-bottom:3px #green;\">" + dealToShow.getDescription() + "</div></body></html>";
	    //Load information
	    final WebView wv = (WebView)findViewById( R.id.webview );
	    wv.loadDataWithBaseURL("fake://not/needed", html,"text/html", "utf-8","");
	  	wv.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
	  	
	    //Set the scale for 1.6 and below
	    try{
		    // Only Android 1.6 and below get a fixed initial scale of 98 percent; newer versions
		    // keep the WebView default.
		    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.DONUT){
		    	wv.setInitialScale(98);
		    }
	    }catch(Exception e){
	    	//Do Nothing
	    }

	    
	    // One listener instance is shared by the description and image web views.
	    OnTouchListener touch = new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				//Consume move events so the web views don't handle them
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		};
		
	    wv.setOnTouchListener(touch);
	    image.setOnTouchListener(touch);
	    // Link handling in the description is delegated to HUKDWebViewClient.
	    wv.setWebViewClient(new HUKDWebViewClient(getApplicationContext()));
	}
	
	public void loadComments()
	{
		
		// When comments are cached on the deal, fetch_comments stays null, so the touch listener
		// below never requests more pages for this screen.
		if(dealToShow.commentsLoaded()){

			//If comments have already been loaded just display them
			this.comments_list = dealToShow.getComments();
			addCommentsToView(this.comments_list);
			
		}else{
			// The first request has no page parameter. The two string flags are passed through to
			// AsyncGet as given.
			fetch_comments = (FetchComments) new FetchComments().execute(getResources().getString(R.string.url_fetch_deal_comments) + this.dealToShow.getThreadId(), "true", "false");
		}
		
		this.main_scroll.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				if(fetch_comments != null && fetch_comments.getStatus() == AsyncTask.Status.FINISHED){
					// Any touch, including a tap, triggers the next page once the previous task is
					// FINISHED. A failed request leaves page unchanged, so the next touch asks for
					// the same page again.
					fetch_comments = (FetchComments) new FetchComments().execute(getResources().getString(R.string.url_fetch_deal_comments) + dealToShow.getThreadId() + "&page=" + page, "true", "false");
				}
				// Returning false lets the ScrollView still handle the touch normally.
				return false;
			}
		});
		

	}
	
	/**
	 * Rows are appended to comment_holder and never removed, so repeated calls with successive
	 * pages build one continuous list. An empty list only hides the loading and no-comments
	 * holders.
	 */
	public void addCommentsToView(ArrayList<CommentObject> comments_list)
	{
		//Remove Loading Icon
		findViewById(R.id.comments_loading_holder).setVisibility(View.GONE);
		findViewById(R.id.no_comments_holder).setVisibility(View.GONE);
		
		LinearLayout comment_holder = (LinearLayout) findViewById(R.id.comment_holder);
		
		for(int i = 0; i < comments_list.size(); i++){
			
		    LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v = vi.inflate(R.layout.comment_row, null);
			
			TextView comment_poster = (TextView) v.findViewById(R.id.comment_poster);
			comment_poster.setText(comments_list.get(i).poster + "");
			
			String html = "<html><head><link href=\"file:///android_asset/style.css\" type=\"text/css\" rel=\"stylesheet\"></head><body bgcolor=\"#FFFFFF\">" 
					+ comments_list.get(i).comment.trim() + " <br /></body></html>";
			
			WebView comment_text = (WebView) v.findViewById(R.id.comment_text);
			comment_text.setWebViewClient(new HUKDWebViewClient(getApplicationContext()));
			comment_text.loadDataWithBaseURL("file:///android_asset", html, "text/html", "utf-8", "");
			WebSettings settings = comment_text.getSettings();
	        settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
	        
	        try{
	        	if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.DONUT){
	        		comment_text.setInitialScale(95);
	        	}
	        }catch(Exception e){
	        	//Nothing
	        }
			
			comment_holder.addView(v);
		}
	}
	/**
	 * Used by the layout as the scrolling container, this decides whether the pinned comment
	 * header copy under the top bar is shown.
	 */
	static class CustomScroll extends ScrollView {

		public CustomScroll(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CustomScroll(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomScroll(Context context) {
			super(context);
		}

		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);	    

			// Both locations are screen coordinates, so index 1 holds each view's y position on
			// screen.
			int loc_array[] = new int[2];
			comment_header.getLocationOnScreen(loc_array);
			
			int top_loc_array[] = new int[2];
			topHeader.getLocationOnScreen(top_loc_array);

			// A positive or zero dst means the content moved up, meaning the user is scrolling
			// down.
			int dst = t - oldt;
			
			//Scrolling down
			if(dst >= 0){

				// Example: the top header at y 50 with height 60 gives a limit of 110. An inline
				// comment header at y 100 has reached the top bar, so the pinned copy is shown.
				if(loc_array[1] <= top_loc_array[1] + topHeader.getHeight()){
					if(topCommentHeader.getVisibility() != View.VISIBLE)
						topCommentHeader.setVisibility(View.VISIBLE);
				}
				
			//Scrolling up
			}else{

				// comment_header's height appears on both sides, so this reduces to comparing the
				// two y positions. With the top header at y 50, an inline header at y 60 sits
				// below it and the pinned copy is hidden.
				if((loc_array[1] + comment_header.getMeasuredHeight()) > (top_loc_array[1] + comment_header.getMeasuredHeight())){
					if(topCommentHeader.getVisibility() != View.INVISIBLE)
						topCommentHeader.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * An inner, non-static class, so it can reach the activity's views, comments_list, page and
	 * appFiles. Each instance runs once; a new one is made for every page.
	 */
	public class FetchComments extends AsyncGet 
	{
		LinearLayout comments_loading_holder;
		LinearLayout no_comments_holder;
		/**
		 * This field shadows the activity's static comment_header, but both come from the same
		 * view id.
		 */
		LinearLayout comment_header;
		
		public void onPreExecute() {
			
			comments_loading_holder = (LinearLayout) findViewById(R.id.comments_loading_holder);
			comments_loading_holder.setVisibility(View.VISIBLE);
			
			no_comments_holder = (LinearLayout) findViewById(R.id.no_comments_holder);
			no_comments_holder.setVisibility(View.GONE);
			
			comment_header = (LinearLayout) findViewById(R.id.comment_header);
			comment_header.setVisibility(View.VISIBLE);
		}
		
	    @Override
	    public void onPostExecute(String websiteData) 
	    {	
	    	// Only this page's comments are handed to addCommentsToView, so rows already shown are
	    	// not added twice. comments_list keeps every comment from every page.
	    	ArrayList<CommentObject> newly_fetched_comments = new ArrayList<CommentObject>();
	    	
	    	//Remove Loading Icon
			comments_loading_holder.setVisibility(View.GONE);
			
			try{
		    	JSONObject object = new JSONObject(websiteData);
		    	JSONObject data = object.getJSONObject("data");

		    	JSONArray comments = data.getJSONArray("comments");
		    	// A missing key in the response, or a null or unparsable body, throws into the
		    	// catch below. Only the error message is shown then, and page does not advance.
		    	int total_comments = data.getInt("comment_count");

	    		if(total_comments > 0){

	    			for(int i = 0; i < comments.length(); i++){

	    				JSONObject item = comments.optJSONObject(i);
	    				CommentObject comment = new CommentObject();
	    				comment.parseDealCommentJSON(item);
	    				comments_list.add(comment);
	    				newly_fetched_comments.add(comment);
		        	}
	    			// The page advances once per successful response with a positive total, even
	    			// when the comments array for that page is empty.
	    			page++;
	    		}
	    		
	    		addCommentsToView(newly_fetched_comments);
	    		
	    		// page can still be 1 here only when no response has yet reported comments, so the
	    		// no-comments notice is shown.
	    		if(page == 1){
    				no_comments_holder.setVisibility(View.VISIBLE);
	    		}
	    		
			}catch(Exception e){
				appFiles.makeErrorMessage("An error has occurred please try again later.");
			}
	    }
	}
}
