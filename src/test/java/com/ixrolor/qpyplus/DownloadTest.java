/*
 * Tests library downloads end to end against a local HTTP server. UProfileAct is opened with an
 * install link or extras; the service start it asks for is run by hand as MyDownloader, and the
 * test waits for the broadcast with action ".UProfileAct" that marks the task's end. The server
 * answers hello.py with a small body, slow.py in two halves held apart by the resume latch, and
 * whole.py in full while ignoring ranges (cut short the first time); anything else gets 404.
 * Assertions cover the file under scripts, the toast, notification 10001, UserLog and the
 * DownloadLog row.
 */
package com.ixrolor.qpyplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taldeza.db.DownloadLog;
import com.taldeza.db.UserLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends AppTest {

	/**
	 * Same prefix as _ABaseAct.EXTRA; the index suffix picks a positional extra.
	 */
	static final String EXTRA = "com.ixrolor.yd2.extra.CONTENT_URL";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * volatile because the server thread awaits it while a test may replace it between tasks.
	 */
	volatile CountDownLatch resume = new CountDownLatch(1);
	/**
	 * Body of whole.py: zeros unless a test fills it first.
	 */
	final byte[] whole = new byte[12288];
	/**
	 * Counts whole.py requests so that only the first one is cut short.
	 */
	int requests;
	HttpServer server;
	String base;
	UProfileAct act;

	@Before
	public void serve() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = "print('new')\n".getBytes("UTF-8");
				// slow.py is 12288 zero bytes; hello.py gets a one-line Python body.
				if (path.equals("/slow.py")) {
					body = new byte[12288];
				} else if (path.equals("/whole.py")) {
					// the whole file each time, whatever range is asked; the first time it breaks off
					exchange.sendResponseHeaders(200, whole.length);
					// The first request sends 4096 of the declared 12288 bytes, so the download
					// breaks off; every later request sends all of them.
					exchange.getResponseBody().write(whole, 0, requests++ == 0 ? 4096 : whole.length);
					exchange.close();
					return;
				} else if (!path.equals("/hello.py")) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				// Only slow.py is over 4096 bytes. The first 4096 are flushed, and the rest waits
				// for the latch.
				if (body.length > 4096) {
					// the slow file: the rest comes once the test has done its part meanwhile
					out.write(body, 0, 4096);
					out.flush();
					try {
						// Waits at most 20 seconds, so a test that never counts down still ends.
						resume.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					out.write(body, 4096, body.length - 4096);
				} else {
					out.write(body);
				}
				exchange.close();
			}
		});
		// A pool lets other requests be served while a slow.py response is held.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		// Releases any held slow.py response before the server stops.
		resume.countDown();
		server.stop(0);
	}

	/** Opens UProfileAct with an install link; returns the service start it asked for. */
	Intent install(String file, String target) {
		Uri link = new Uri.Builder().scheme("qpy").authority("install")
				.appendQueryParameter("url", base + file).appendQueryParameter("cat", "script")
				.appendQueryParameter("target", target).build();
		act = Robolectric.buildActivity(UProfileAct.class, new Intent(Intent.ACTION_VIEW, link))
				.setup().get();
		// Consumes the next service start Robolectric recorded; null when the activity started
		// none.
		return shadowOf(app).getNextStartedService();
	}

	/** Plays the system: runs the started service until its task ends (its broadcast). */
	void run(Intent started) throws InterruptedException {
		start(started);
		awaitEnd();
	}

	void start(Intent started) {
		// Old broadcasts are cleared first so that awaitEnd sees only this task's end.
		shadowOf(app).clearBroadcastIntents();
		// Runs onCreate and then onStartCommand with start id 1, as the system would.
		Robolectric.buildService(MyDownloader.class, started).create().startCommand(0, 1);
	}

	void awaitEnd() throws InterruptedException {
		// Up to 400 rounds 50 ms apart, about 20 seconds.
		for (int i = 0; i < 400; i++) {
			idle();
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (sent.getAction().equals(".UProfileAct")) {
					// One more idle lets the screen react to the end broadcast before the
					// assertions.
					idle();
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the task did not end");
	}

	CharSequence notified() {
		// Text of notification 10001, or null when none is posted.
		Notification n = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void installsFromALinkAndReloadsTheList() throws Exception {
		// The query string stays in the url; the target is the plain name.
		Intent started = install("hello.py?v=1", "hello.py");
		assertEquals(MyDownloader.class.getName(), started.getComponent().getClassName());
		assertEquals(root("scripts").getPath(), started.getStringExtra(EXTRA + "0"));
		// The row exists with stat 10 as soon as the install is asked for, before the service
		// runs.
		assertEquals(10, new DownloadLog(app).getInfoByPath("_hello.py").getStat());

		run(started);
		File target = root("scripts/hello.py");
		assertEquals("print('new')\n", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		assertEquals("hello downloaded and ready", ShadowToast.getTextOfLatestToast());
		assertEquals(act.getString(R.string.up_soft_done), notified());
		assertTrue(new UserLog(app).checkIfLogExists(target.getAbsolutePath()));
		// After a successful install the task's row is gone.
		assertNull(new DownloadLog(app).getInfoByPath("_hello.py"));
		assertTrue(UProfileActTest.rows(act.scriptAdapter).contains("hello.py"));
	}

	@Test
	public void asksBeforeInstallingAgain() throws Exception {
		// An existing target makes the install wait: no service starts until the positive button
		// of the already-installed dialog is pressed.
		write(root("scripts/hello.py"), "old", 1000000);
		Intent request = new Intent(app, UProfileAct.class).putExtra(EXTRA + "0", "install")
				.putExtra(EXTRA + "1", "script").putExtra(EXTRA + "2", base + "hello.py")
				.putExtra(EXTRA + "3", "hello.py");
		act = Robolectric.buildActivity(UProfileAct.class, request).setup().get();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(act.getString(R.string.plugin_had_installed),
				shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		run(shadowOf(app).getNextStartedService());
		assertEquals("print('new')\n",
				new String(Files.readAllBytes(root("scripts/hello.py").toPath()), "UTF-8"));
	}

	@Test
	public void reportsFailuresAndRefusesPathsOutsideTheRoot() throws Exception {
		// A 404 ends in the download error toast and notification, with nothing written at the
		// target.
		run(install("missing.py", "missing.py"));
		assertEquals(act.getString(R.string.download_exception), ShadowToast.getTextOfLatestToast());
		assertEquals(act.getString(R.string.download_exception), notified());
		assertFalse(root("scripts/missing.py").exists());

		Intent started = install("hello.py", "hello.py");
		// Deleting the task's row before the run makes it end as up_soft_failed.
		new DownloadLog(app).delete(base + "hello.py", "_hello.py");
		run(started);
		assertEquals(act.getString(R.string.up_soft_failed), notified());
		assertFalse(root("scripts/hello.py").exists());

		started = install("hello.py", "hello.py");
		// A title that climbs out of its folder through .. must fail, leaving nothing outside the
		// root and no target.
		run(started.putExtra(EXTRA + "3", "a/../../../evil"));
		assertEquals(act.getString(R.string.up_soft_failed), notified());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.py").exists());
		assertFalse(root("scripts/hello.py").exists());
	}

	@Test
	public void pausesAndCancelsWhenAskedMeanwhile() throws Exception {
		File temp = root("tmp/_slow.py");
		start(install("slow.py", "slow.py"));
		awaitLength(temp);
		// Sets stat 0 (pause asked) while slow.py is held. Once resumed, the task ends paused and
		// the row holds stat 2.
		new DownloadLog(app).updateInfos(0, 12288, 0, base + "slow.py", "_slow.py", 0, 0);
		resume.countDown();
		awaitEnd();
		assertEquals("slow paused", ShadowToast.getTextOfLatestToast());
		assertEquals(2, new DownloadLog(app).getInfoByPath("_slow.py").getStat());

		// Second round: deleting the temp file mid-download ends as cancelled, with no
		// notification and stat 1.
		temp.delete();
		// A fresh latch is needed because the first one is already counted down.
		resume = new CountDownLatch(1);
		start(install("slow.py", "slow.py"));
		awaitLength(temp);
		temp.delete();
		resume.countDown();
		awaitEnd();
		assertEquals("slow cancelled", ShadowToast.getTextOfLatestToast());
		assertNull(notified());
		assertEquals(1, new DownloadLog(app).getInfoByPath("_slow.py").getStat());
		assertFalse(root("scripts/slow.py").exists());
	}

	@Test
	public void runsASecondTaskBesideTheFirst() throws Exception {
		Intent hello = install("hello.py", "hello.py");
		// slow.py holds the first task while hello.py starts on the same service as start id 2.
		ServiceController<MyDownloader> service = Robolectric
				.buildService(MyDownloader.class, install("slow.py", "slow.py")).create();
		service.startCommand(0, 1);
		awaitLength(root("tmp/_slow.py"));
		shadowOf(app).clearBroadcastIntents();
		service.withIntent(hello).startCommand(0, 2);
		// The first end seen is hello's, since slow.py is still held; slow.py is then released and
		// its end awaited.
		awaitEnd();
		resume.countDown();
		shadowOf(app).clearBroadcastIntents();
		awaitEnd();
		assertEquals("print('new')\n",
				new String(Files.readAllBytes(root("scripts/hello.py").toPath()), "UTF-8"));
		assertArrayEquals(new byte[12288], Files.readAllBytes(root("scripts/slow.py").toPath()));
	}

	@Test
	public void startsOverWhenTheServerIgnoresTheRange() throws Exception {
		for (int i = 0; i < whole.length; i++) {
			// Byte i is i / 7, so the content changes along the file (byte 7 is 1) and bytes
			// written at the wrong offset show up.
			whole[i] = (byte) (i / 7);
		}
		run(install("whole.py", "whole.py"));
		// The first response broke off at 4096 bytes. The file matches whole only if the second,
		// full response is written from offset 0 rather than appended after those first bytes.
		assertArrayEquals(whole, Files.readAllBytes(root("scripts/whole.py").toPath()));
	}

	static void awaitLength(File temp) throws InterruptedException {
		// Up to 400 checks 25 ms apart, about ten seconds; it returns without failing when the
		// length is never reached.
		for (int i = 0; i < 400 && temp.length() != 12288; i++) {
			Thread.sleep(25);
		}
	}
}
