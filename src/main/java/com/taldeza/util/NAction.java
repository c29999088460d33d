/*
 * Reads the app's default shared preferences: the qpy3 switch, the default root, and proxy
 * settings that can be copied into the JVM's http proxy properties.
 */
package com.taldeza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NAction {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getCode(Context context) {
		String pkg = context.getPackageName();
		// Last dot-separated part of the package name; com.ixrolor.qpyplus gives qpyplus.
		return pkg.substring(pkg.lastIndexOf('.') + 1);
	}

	public static boolean isQPy3(Context context) {
		return prefs(context).getBoolean("qpy3", false);
	}

	public static String getDefaultRoot(Context context) {
		return prefs(context).getString("default_root", "");
	}

	public static void setProxyPort(Context context, String port) {
		// commit writes synchronously before returning.
		prefs(context).edit().putString("proxy_port", port).commit();
	}

	public static void userProxy(Context context) {
		String host = prefs(context).getString("proxy_host", "");
		String port = prefs(context).getString("proxy_port", "");
		// Host and port must both be set. If either is empty, both properties are cleared, so a
		// half-filled setting never leaves an earlier proxy in place.
		if (!host.equals("") && !port.equals("")) {
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", port);
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
