/*
 * Application class of this app; it extends MyApp with page-view tracking, which only writes the
 * page to the debug log under the tag MNApp.
 */
package com.ixrolor.qpyplus;

import android.util.Log;

import com.taldeza.base.MyApp;

public class MNApp extends MyApp {

	/** Stand-in for the page-tracking service, which is not rebuilt: logs the page only. */
	public void trackPageView(String page) {
		Log.d("MNApp", "trackPageView " + page);
	}
}
