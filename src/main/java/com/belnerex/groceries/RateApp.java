/*
 * Shows a rate-this-app prompt, records in private preferences that the prompt was shown, and
 * closes on any choice. The rate button opens the market URL and logs a RateThisApp click, the
 * text button logs RateLater, and the X holder closes without logging anything.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateApp extends Activity { 
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_app);
        setButtons();
        
        // The flag is written as soon as the prompt is created, whichever button is used
        // afterwards.
        SharedPreferences settings = this.getSharedPreferences(getApplicationContext().getResources().getString(R.string.save_file_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rateModalShownv1p2", true);
		editor.commit();	
    }
    
    public void setButtons() {
    	Button rateNow = (Button) findViewById(R.id.positive_button);
    	TextView close = (TextView) findViewById(R.id.negative_button);
    	
    	rateNow.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_market)));
		    	startActivity(browserIntent);
		    	
		    	AppFiles appFiles = ((AppFiles) getApplicationContext());
    			appFiles.trackEvent(
    					"Clicks", // Category
    					"ButtonClick",  // Action
    					"RateThisApp", // Label
    					1);       // Value
    			
    			
    			// The market page is started before this screen finishes.
    			finish();
		    }
		});
    	
    	close.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	AppFiles appFiles = ((AppFiles) getApplicationContext());
    			appFiles.trackEvent(
    					"Clicks", // Category
    					"ButtonClick",  // Action
    					"RateLater", // Label
    					1);       // Value
		    	finish();
		    }
		});
    	LinearLayout closeButtonX = (LinearLayout) findViewById(R.id.close_button_holder);
        closeButtonX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    }
}
