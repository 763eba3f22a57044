/*
 * Sends every link the web view would load to an outside activity that can view it, and tells the
 * web view not to load the link itself.
 */
package com.belnerex.groceries.business;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a clicked link in the browser instead of inside the small web view.
 */
public class HUKDWebViewClient extends WebViewClient {
	Context context;

	public HUKDWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The application context has no task of its own.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browserIntent);
		// Returning true marks the load as handled, so the web view stays on its current page.
		return true;
	}
}
