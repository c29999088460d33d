/*
 * Static helpers: finding a running service by class name, checking integers, taking a url's path,
 * escaping file names, checking storage state, and formatting percentages and sizes.
 */
package com.taldeza.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.util.Locale;

public class NUtil {

	public static boolean isRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares full class names, the form in which MFTPSettingAct passes SERVICE.
		for (ActivityManager.RunningServiceInfo info : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isInt(String value) {
		try {
			// Only whether parsing succeeds matters: null, "12a" and " 12" all give false.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String getPathFromUrl(String url) {
		return Uri.parse(url).getPath();
	}

	/** Replaces each character that a file name cannot hold with "_". */
	public static String sescape(String value) {
		if (value == null) {
			return "";
		}
		// Replaces backslash, colon, star, question mark, double quote, angle brackets and bar,
		// but keeps slash; "a:b/c" gives "a_b/c".
		return value.replaceAll("[\\\\:*?\"<>|]", "_");
	}

	public static boolean isExternalStorageExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int getRate(long done, long total) {
		// Multiplies before dividing, so done 512 of total 2048 gives 25 rather than 0.
		return (int) (done * 100 / total);
	}

	public static String getSizeAsM(long size) {
		// 1048576 is 1024 squared, and Locale.US keeps a dot as the decimal separator; 1572864
		// bytes gives "1.50M".
		return String.format(Locale.US, "%.2fM", size / 1048576.0);
	}
}
