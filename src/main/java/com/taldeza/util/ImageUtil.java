/*
 * Saves a bitmap as a PNG file. Failures to open or write the file are logged rather than thrown.
 */
package com.taldeza.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	public static void saveBitmap(String path, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e("ImageUtil", "saveBitmap " + path, e);
		}
	}
}
