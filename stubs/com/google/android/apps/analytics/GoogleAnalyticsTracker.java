/*
 * Page views only go to the log, and dispatch always answers false, unlike the real tracker, which
 * sends hits.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics library, which no registry serves: only the members that mpp2010
 * calls. It sends nothing; each page view is only logged under the tag "Analytics".
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private String account;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		account = accountId;
	}

	public void trackPageView(String page) {
		Log.d("Analytics", account + " page view " + page);
	}

	public boolean dispatch() {
		return false;
	}

	public void stop() {
		account = null;
	}
}
