/*
 * Shows a popup that renders the "url" intent extra as a QR code image from a remote chart
 * service, inside a WebView. The popup closes from its close button or from any touch outside its
 * window.
 */
package com.belnerex.groceries;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class ShakeToShare extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // Set before super.onCreate and setContentView, these flags let touches outside the window
	    // pass through to what lies behind it. They also report those touches here as
	    // ACTION_OUTSIDE, which onTouchEvent uses to finish.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shake_to_share);
		
		LinearLayout closeButton = (LinearLayout)findViewById(R.id.close_button);
    	closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	finish();
            }
        });
    	
    	Bundle b = getIntent().getExtras();
    	String urlAddress = b.getString("url");
    	
    	WebView webview = (WebView) findViewById(R.id.qr_code_holder);
    	
    	// Uri.encode percent-encodes the url, so its own characters cannot break the chart
    	// request's query string.
    	String html = "<html><body align='center'><img src=\"http://chart.apis.google.com/chart?chs=200x200&cht=qr&chl=" + Uri.encode(urlAddress) + "\"></body></html>";
    	
		// The page is built in memory and loaded as a string; only the image is fetched over the
		// network.
		webview.loadDataWithBaseURL("fake://not/needed",html,"text/html","utf-8","");
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event){
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
             finish();
             return true;
        }
        return super.onTouchEvent(event);
    }
	
}
