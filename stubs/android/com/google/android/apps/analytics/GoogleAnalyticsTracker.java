// Stand-in for the analytics tracker library, an outside service that is not rebuilt here: it keeps
// the hits of the current session, and dispatch drops them.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;
	private final List<String> hits = new ArrayList<String>();
	private String account;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public synchronized void startNewSession(String account, Context context) {
		this.account = account;
		hits.clear();
	}

	public synchronized void trackPageView(String page) {
		hits.add(account + " page " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hits.add(account + " event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized boolean dispatch() {
		hits.clear();
		return true;
	}

	public synchronized void stopSession() {
		account = null;
		hits.clear();
	}
}
