/*
 * Drives the QR code screen and the script viewer under Robolectric and checks what they show,
 * save, toast and start. QR images, whether shown on screen or written to a file, are read back
 * with ZXing through decode, so a test passes only if the picture holds the exact text. The viewer
 * tests open a script either by a VIEW intent or by the CONTENT_URL1 extra, then run it, hand it
 * to an editor, or report that it is missing. The text and textView helpers read views by id and
 * are also used by ServersTest.
 */
package com.ixrolor.qpyplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ScreensTest extends AppTest {

	/**
	 * Reads the QR code in a bitmap and returns its text; QRCodeReader throws when it finds no
	 * code, which fails the calling test.
	 */
	static String decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// RGBLuminanceSource uses only the red, green and blue bits, so a fully transparent pixel
		// (0) would read as black and hide the code. Only an exact 0 is turned white; every other
		// pixel is kept as it is.
		for (int i = 0; i < pixels.length; i++) {
			// seen on white, as the screen shows it
			pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
		}
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(w, h, pixels)))).getText();
	}

	@Test
	public void makesAQrCodeOfTheTextTyped() throws Exception {
		MBarCodeAct act = Robolectric.setupActivity(MBarCodeAct.class);
		// Pressed while the content box is empty, the screen only toasts a request for input.
		act.findViewById(R.id.next).performClick();
		assertEquals(act.getString(R.string.input_barcode_content), ShadowToast.getTextOfLatestToast());

		((EditText) act.findViewById(R.id.barcode_content)).setText("print('hi')");
		act.findViewById(R.id.next).performClick();
		ImageView image = (ImageView) act.findViewById(R.id.barcode_img);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The shown drawable must be a BitmapDrawable, or the cast fails.
		assertEquals("print('hi')", decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
	}

	@Test
	public void writesAQrCodeFileForACaller() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
		// The whole request comes in the extras: act names the file-writing action, and the size
		// goes as the string "200", not as an int.
		Intent request = new Intent().putExtra("act", "onQRWrite").putExtra("data", "http://x/y")
				.putExtra("saveFile", png.getPath()).putExtra("wh", "200");
		MBarCodeAct act = Robolectric.buildActivity(MBarCodeAct.class, request).setup().get();
		// No user step is needed: the activity must already be finishing after setup, with
		// RESULT_OK and the saved path under "result".
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(png.getPath(), shadowOf(act).getResultIntent().getStringExtra("result"));
		// The written file must decode as a 200 by 200 image that holds the data text.
		Bitmap saved = BitmapFactory.decodeFile(png.getPath());
		assertEquals(200, saved.getWidth());
		assertEquals(200, saved.getHeight());
		assertEquals("http://x/y", decode(saved));
	}

	@Test
	public void viewsAndRunsAScript() throws Exception {
		File script = write(root("scripts/hi.py"), "print('viewed')\n", 1000000);
		OViewerAct act = Robolectric.buildActivity(OViewerAct.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(script))).setup().get();
		// The title is built from the file name, so hi.py gives "Source of hi.py", and the log
		// shows the content unchanged, including the newline.
		assertEquals("Source of hi.py", text(act, R.id.about_title));
		assertEquals("print('viewed')\n", text(act, R.id.about_log));

		act.findViewById(R.id.play_btn).performClick();
		// Running asks first. The positive button confirms, and the output kept under the script's
		// name must be exactly what it printed.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("viewed\n", awaitOutput("hi.py"));
		act.findViewById(R.id.detail_btn).performClick();
		assertOpened(Intent.ACTION_EDIT, script, "text/plain");
	}

	@Test
	public void viewerTellsOfAMissingScript() {
		// Here the script comes by the CONTENT_URL1 extra as a plain path, and the file does not
		// exist.
		OViewerAct act = Robolectric.buildActivity(OViewerAct.class, new Intent()
				.putExtra("com.ixrolor.yd2.extra.CONTENT_URL1", root("scripts/gone.py").getPath()))
				.setup().get();
		assertEquals(act.getString(R.string.no_src_info), text(act, R.id.about_log));
		// A second viewer with no intent at all must toast that the file is missing. act is used
		// here only to look up the string.
		Robolectric.setupActivity(OViewerAct.class);
		assertEquals(act.getString(R.string.file_not_exits), ShadowToast.getTextOfLatestToast());
	}

	static TextView textView(Activity act, int id) {
		return (TextView) act.findViewById(id);
	}

	static String text(Activity act, int id) {
		return textView(act, id).getText().toString();
	}
}
