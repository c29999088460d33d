/*
 * Checks the SL4A and FTP setting screens and the tab bar they share with the other main screens.
 * Starts and stops are read from the application shadow. Which services count as running is set by
 * reportRunning, and a screen is created after that call so it sees the change. The FTP test goes
 * further: it builds the started service itself, talks to it with a real FTP client over a free
 * local port, then checks that stopping it clears its notification and closes the port.
 */
package com.ixrolor.qpyplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.ixrolor.sl4alib.PyScriptService;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ServersTest extends AppTest {

	/**
	 * Shared by every test here; its shadow records the services and activities started and
	 * stopped.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** Plays the system's report of what services run. */
	void reportRunning(Class<?>... services) {
		// The shadow's whole list is replaced, so any service left out counts as not running; with
		// no arguments, nothing runs.
		ActivityManager.RunningServiceInfo[] infos = new ActivityManager.RunningServiceInfo[services.length];
		for (int i = 0; i < services.length; i++) {
			infos[i] = new ActivityManager.RunningServiceInfo();
			// Only the component is filled in, naming the app's package and the given class.
			infos[i].service = new ComponentName(app, services[i]);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Arrays.asList(infos));
	}

	@Test
	public void startsAndStopsTheSl4aServer() {
		MSL4ASettingAct act = Robolectric.setupActivity(MSL4ASettingAct.class);
		// With no running service reported, the screen shows the stopped state, and its button
		// starts PyScriptService.
		assertEquals(act.getString(R.string.sl4a_stoped), ScreensTest.text(act, R.id.sl4a_root_value));
		act.findViewById(R.id.sl4a_op_btn).performClick();
		assertEquals(PyScriptService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The first activity is not refreshed. A new one is set up so it reads the running list,
		// after which the button reads stop and stops the service.
		reportRunning(PyScriptService.class);
		act = Robolectric.setupActivity(MSL4ASettingAct.class);
		assertEquals(act.getString(R.string.sl4a_running), ScreensTest.text(act, R.id.sl4a_root_value));
		assertEquals(act.getString(R.string.sl4a_stop), ScreensTest.text(act, R.id.sl4a_op_btn));
		act.findViewById(R.id.sl4a_op_btn).performClick();
		assertEquals(PyScriptService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void sl4aPortTakesOnlyANumberOrNothing() {
		MSL4ASettingAct act = Robolectric.setupActivity(MSL4ASettingAct.class);
		act.findViewById(R.id.sl4a_port_row).performClick();
		((EditText) dialog().findViewById(R.id.editText_prompt)).setText("abc");
		// A value that is not a number is refused with a toast.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.err_need_int), ShadowToast.getTextOfLatestToast());

		// Both the stored port and the shown label are set, so the test can see each of them
		// cleared.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("proxy_port", "9").commit();
		ScreensTest.textView(act, R.id.sl4a_port_value).setText("9");
		act.findViewById(R.id.sl4a_port_row).performClick();
		((EditText) dialog().findViewById(R.id.editText_prompt)).setText("");
		press(AlertDialog.BUTTON_POSITIVE);
		// An empty entry is accepted: the label goes blank, and the key is stored as an empty
		// string rather than removed, since getString with a null default returns "".
		assertEquals("", ScreensTest.text(act, R.id.sl4a_port_value));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("proxy_port", null));
	}

	@Test
	public void servesExternalStorageOverFtp() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed at once so the FTP server
		// can bind that port, which it reads from the portNum preference.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("portNum", String.valueOf(port)).commit();
		// note.txt is written at the top of external storage, where the listing below must find
		// it.
		write(new File(Environment.getExternalStorageDirectory(), "note.txt"), "over ftp", 1000000);

		MFTPSettingAct act = Robolectric.setupActivity(MFTPSettingAct.class);
		act.findViewById(R.id.ftp_op_btn).performClick();
		// The screen only asks for the service. The recorded intent is used here to build and
		// create it, and startCommand then delivers that intent.
		ServiceController<FTPServerService> service = Robolectric.buildService(
				FTPServerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port);
		assertTrue(ftp.login("anonymous", "me@localhost"));
		// In passive mode the client opens the data connections to the server, so listing and
		// download need no connection back to the client.
		ftp.enterLocalPassiveMode();
		assertTrue(Arrays.asList(ftp.listNames()).contains("note.txt"));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("note.txt", got));
		assertEquals("over ftp", got.toString("UTF-8"));
		ftp.disconnect();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The running server must have posted a notification whose tap opens the FTP settings
		// screen; get(0) fails if none was posted.
		Notification ongoing = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(MFTPSettingAct.class.getName(), shadowOf(ongoing.contentIntent)
				.getSavedIntent().getComponent().getClassName());

		// Once the service is reported as running, the same button stops it.
		reportRunning(FTPServerService.class);
		act.findViewById(R.id.ftp_op_btn).performClick();
		assertEquals(FTPServerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stop request, so the service is destroyed by hand. That
		// must cancel the notification and shut the listener.
		service.destroy();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Only a refused connection passes; a successful connect fails the test.
		try {
			new Socket("127.0.0.1", port).close();
			throw new AssertionError("the port is still open");
		} catch (java.net.ConnectException closed) {
		}
	}

	@Test
	public void tabsMarkTheScreenAndOpenTheOthers() {
		// Screens and their tab tags are paired by index; no screen here uses tag "3".
		Class<?>[] screens = { MFTPSettingAct.class, MBarCodeAct.class, MSL4ASettingAct.class,
				UProfileAct.class };
		String[] tabs = { "1", "2", "4", "5" };
		for (int i = 0; i < screens.length; i++) {
			Activity act = Robolectric.setupActivity(screens[i].asSubclass(Activity.class));
			View bar = act.findViewById(R.id.widget_tab);
			for (int t = 0; t < tabs.length; t++) {
				// Only the tab of the current screen is selected.
				assertEquals(t == i, bar.findViewWithTag(tabs[t]).isSelected());
			}
			bar.findViewWithTag(tabs[i]).performClick();
			// Tapping the current screen's own tab starts nothing.
			assertNull(shadowOf(app).getNextStartedActivity());
			// The next screen in the ring: for UProfileAct (i = 3) it is (3 + 1) % 4 = 0,
			// MFTPSettingAct under tag "1".
			int other = (i + 1) % screens.length;
			bar.findViewWithTag(tabs[other]).performClick();
			assertEquals(screens[other].getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
