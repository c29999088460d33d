/*
 * Application base that stores itself as a static instance when created, so code without a Context
 * can reach it. It also keeps the activities passed to addActivity. Storage paths are the external
 * storage folder plus the package name.
 */
package com.taldeza.base;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {

	private static MyApp instance;
	/**
	 * Only ever appended to, so activities stay referenced for the app's lifetime.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	public static MyApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only here, so getInstance returns null until the application has been created.
		instance = this;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public String getRoot() {
		return getPackageName();
	}

	public String getFullRoot() {
		return Environment.getExternalStorageDirectory() + "/" + getRoot();
	}
}
