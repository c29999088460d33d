/*
 * Base of the Robolectric tests. It writes files with set times under the app's folder on external
 * storage, taps list rows, runs queued main-looper work, and reads or presses the latest alert
 * dialog. awaitOutput polls because script output arrives from a worker thread.
 */
package com.ixrolor.qpyplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** What the app's tests share: files under the app's folder, taps, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static File root(String sub) {
		// Matches MyApp.getFullRoot when the package is com.ixrolor.qpyplus.
		return new File(Environment.getExternalStorageDirectory(), "com.ixrolor.qpyplus/" + sub);
	}

	static File write(File file, String text, long time) throws IOException {
		// Makes missing parent folders before writing.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		// The time is set after writing, since writing would change it.
		file.setLastModified(time);
		return file;
	}

	static void tap(ListView list, int position) {
		// Builds the row's view, clicks it, then runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static void idle() {
		// Runs every task queued on the main looper, such as the runOnUiThread step of playScript.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Waits for the worker thread's dialog titled title (the script's output). */
	static String awaitOutput(String title) throws InterruptedException {
		// Up to 200 tries 50 ms apart, about ten seconds, before failing.
		for (int i = 0; i < 200; i++) {
			idle();
			// Checks the latest dialog's title on each try, so a dialog with another title is
			// passed over.
			ShadowAlertDialog shown = shadowOf(dialog());
			if (title.equals(String.valueOf(shown.getTitle()))) {
				return shown.getMessage().toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no output of " + title);
	}

	/** The activity the app started last: action, file and type. */
	static void assertOpened(String action, File file, String type) {
		// getNextStartedActivity consumes the intent, so each call checks the next started
		// activity.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(Uri.fromFile(file), started.getData());
		assertEquals(type, started.getType());
	}

	static void press(int button) {
		// button is one of the AlertDialog.BUTTON_ constants; idle then runs what the listener
		// posted.
		dialog().getButton(button).performClick();
		idle();
	}
}
