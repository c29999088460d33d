/*
 * Shared base of the app's screens: tab switching, running scripts, opening them for editing,
 * launcher shortcuts and library downloads. Subclasses supply onAPIEnd, which mReceiver calls for
 * any broadcast it receives, plus libUninstallReload and getContext. playScript runs the
 * interpreter on a worker thread and hands its output back to the UI thread as a WBase dialog.
 * libInstall records the task in DownloadLog and starts MyDownloader with positional extras; their
 * folder comes from getCatDir.
 */
package com.ixrolor.qpyplus;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.taldeza.base.MyApp;
import com.taldeza.db.DownloadLog;
import com.taldeza.util.FileHelper;
import com.taldeza.util.NAction;
import com.taldeza.util.NUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Comparator;

public abstract class _ABaseAct extends WBase {

	/**
	 * Extras are keyed by this prefix plus an index: for example, EXTRA + "0" holds the folder in
	 * libInstall and EXTRA + "1" the script path in createDeskShortCut.
	 */
	protected static final String EXTRA = "com.ixrolor.yd2.extra.CONTENT_URL";

	/** The screens of the tab bar, by the tab's tag; 3, the source viewer, has no tab. */
	private static final Class<?>[] TAB_SCREENS = { null, MFTPSettingAct.class,
			MBarCodeAct.class, null, MSL4ASettingAct.class, UProfileAct.class };

	/**
	 * Tag of this screen's own tab, set by initWidgetTabItem; onTab ignores taps on it.
	 */
	private int tabIndex;

	protected abstract void onAPIEnd();

	protected abstract void libUninstallReload();

	protected abstract Context getContext();

	/**
	 * Calls onAPIEnd for every intent it receives, without looking at the action; nothing in this
	 * class registers it.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onAPIEnd();
		}
	};

	/** Folders first, then the newest modified first. */
	protected Comparator<File> sortTypeByTime = new Comparator<File>() {
		public int compare(File a, File b) {
			// A folder always sorts before a file, whatever their times.
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			// Comparing b to a puts newer files first. With a at time 1000 and b at 2000, the
			// result is 1, so a goes after b.
			return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
		}
	};

	protected void initWidgetTabItem(int index) {
		tabIndex = index;
		// Tabs are found by their tag, which is the index as text; if no view has that tag,
		// nothing is selected.
		View tab = findViewById(R.id.widget_tab).findViewWithTag(String.valueOf(index));
		if (tab != null) {
			tab.setSelected(true);
		}
	}

	public void onTab(View view) {
		// The tapped view's tag indexes TAB_SCREENS; for example, tag "2" starts MBarCodeAct.
		int index = Integer.parseInt(view.getTag().toString());
		// Tapping the current screen's tab starts nothing.
		if (index != tabIndex) {
			startActivity(new Intent(this, TAB_SCREENS[index]));
		}
	}

	/** Stand-in for the ad service, which is not rebuilt: logs only. */
	protected void initAD(String tag) {
		Log.d(tag, "initAD");
	}

	/** Stand-in for the ad service's notice, which is not rebuilt: logs only. */
	public void onNotify(String tag) {
		Log.d(tag, "onNotify");
	}

	/** Runs the interpreter on the script in its folder; live shows what it printed. */
	public void playScript(String script, final boolean live) {
		final File file = new File(script);
		// The qpy3 preference picks python3 over python.
		final String python = NAction.isQPy3(getApplicationContext()) ? "python3" : "python";
		new Thread(new Runnable() {
			public void run() {
				String output;
				try {
					// Passes only the file name and uses the script's folder as the working
					// directory, so relative paths in the script resolve there. stderr is merged
					// into the same stream.
					Process process = new ProcessBuilder(python, file.getName())
							.directory(file.getParentFile()).redirectErrorStream(true).start();
					InputStream in = process.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Reads to end of stream before waitFor, so the process never stalls on a full
					// output pipe.
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					process.waitFor();
					// Decodes only after every byte is collected, so multi-byte UTF-8 characters
					// split across 4096-byte reads stay whole.
					output = out.toString("UTF-8");
				} catch (Exception e) {
					// Any failure to start, read or wait shows the exception text in place of the
					// output.
					output = e.toString();
				}
				final String message = output;
				// Without live, the output is dropped once the run ends.
				if (live) {
					// Dialogs must be shown on the UI thread, so this step is posted there.
					runOnUiThread(new Runnable() {
						public void run() {
							WBase.setTxtDialogParam(0, file.getName(), message, null, null);
							// Each run takes the next id from 12000 up (12000, then 12001, and so
							// on), so every output gets a fresh dialog outside the prompt range.
							showDialog(dialogIndex + 12000);
							dialogIndex++;
						}
					});
				}
			}
		}).start();
	}

	public void playProject(String dir, boolean live) {
		// A project runs through the main.py in its folder, which also makes that folder the
		// working directory.
		playScript(dir + "/main.py", live);
	}

	public void onScriptDetail(String path) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		// Asks any app that edits plain text; if none is installed, a toast says so.
		intent.setDataAndType(Uri.fromFile(new File(path)), "text/plain");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.open_app_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	/** Type 0: a script; type 1: a project, opened by its main.py. */
	public void createDeskShortCut(int type, String path) {
		Intent open = new Intent(getApplicationContext(), OViewerAct.class);
		// For a project, /main.py is appended: /x/proj is sent as /x/proj/main.py.
		open.putExtra(EXTRA + "1", type == 0 ? path : path + "/main.py");
		// Launcher broadcast that adds a home-screen shortcut named after the last part of the
		// path.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, new File(path).getName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.file_qpy));
		sendBroadcast(shortcut);
	}

	/**
	 * Category folder under MyApp's full root. "user" maps to projects, "lib" and "component" to
	 * folders of their own name, and anything else to scripts; projects and scripts get a 3 suffix
	 * when qpy3 is on. For example, "script" with qpy3 off gives root/scripts.
	 */
	private String getCatDir(String cat) {
		boolean isQpy3 = NAction.isQPy3(getApplicationContext());
		String dir = isQpy3 ? "scripts3" : "scripts";
		if ("user".equals(cat)) {
			dir = isQpy3 ? "projects3" : "projects";
		} else if ("lib".equals(cat) || "component".equals(cat)) {
			dir = cat;
		}
		return MyApp.getInstance().getFullRoot() + "/" + dir;
	}

	public boolean libCheckIfInstall(String target, String cat) {
		// Checks only that the name exists in the category folder, not what it contains.
		return new File(getCatDir(cat), target).exists();
	}

	/** Downloads url as target into the folder of cat through MyDownloader. */
	public void libInstall(String target, String url, String cat, String act) {
		// Splits the target at its last dot: "hello.py" gives ext ".py" and title "hello";
		// "a.b.py" gives ".py" and "a.b"; "hello" gives ext "" and keeps the whole name.
		String ext = FileHelper.getExt(target, "");
		ext = ext.equals("") ? "" : "." + ext;
		String title = target.substring(0, target.length() - ext.length());
		// Row keyed by the temp name, such as "_hello.py", with stat 10. Any older row of that
		// name is replaced.
		new DownloadLog(getApplicationContext()).insert("_" + NUtil.sescape(title) + ext, url,
				url, 10);
		// By index: 0 is the folder, 2 the url, 3 the title, 5 the category, 8 the ext and 11 the
		// http.agent property. Slot 1 is null and is left out.
		String[] extras = { getCatDir(cat), null, url, title, "", cat, "0", "0", ext, "", "",
				System.getProperty("http.agent") };
		Intent intent = new Intent(getApplicationContext(), MyDownloader.class);
		for (int i = 0; i < extras.length; i++) {
			// Null entries get no extra; the others are keyed EXTRA plus their index.
			if (extras[i] != null) {
				intent.putExtra(EXTRA + i, extras[i]);
			}
		}
		startService(intent);
		Log.d("libInstall", act + " " + url);
	}
}
