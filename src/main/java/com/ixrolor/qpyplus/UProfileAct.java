/*
 * Shows two swipeable file browser pages, one for scripts and one for projects, each rooted in a
 * folder on external storage whose name depends on whether Python 3 mode is on. Each page keeps a
 * stack of directory paths: myloadContentL pushes a subfolder when given a name and then rebuilds
 * that page's adapter from the top of the stack, and the back key pops the stack. Tapping a file
 * row stores it in curTextItem and opens a quick-action bar whose entries act on that row, while a
 * long press offers a desktop shortcut. On creation the activity also starts a plugin install when
 * the launching intent carries a data URI or an install extra, and it keeps a broadcast receiver
 * registered until it is destroyed.
 */
package com.ixrolor.qpyplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;
import com.taldeza.base.MyApp;
import com.taldeza.db.CacheLog;
import com.taldeza.util.FileHelper;
import com.taldeza.util.NAction;
import com.taldeza.util.NUtil;
import com.taldeza.view.MPageAdapter;
import com.taldeza.widget.AsyncImageView;

import greendroid.widget.ItemAdapter;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;
import greendroid.widget.item.DrawableItem;
import greendroid.widget.item.LongTextItem;
import greendroid.widget.item.TextItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class UProfileAct extends _ABaseAct {

	/**
	 * Used as the log tag, and also passed to initAD and onNotify.
	 */
	protected static final String TAG = "profile";

	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	static final int PICK_EXISTING_PHOTO_RESULT_CODE = 1;
	/**
	 * Row index of the last row opened or acted on; reloads after back and rename pass it on so
	 * the list scrolls back to that row.
	 */
	private int curPosition = 0;

	String[] permissions = new String[] { "offline_access", "read_stream",
			"publish_stream" };

	ListView scriptView;
	ListView projectView;
	ListView mainView2;

	protected ItemAdapter scriptAdapter;
	protected ItemAdapter projectAdapter;
	protected ItemAdapter spareAdapter;

	/**
	 * The bottom entry is the root pushed in onCreate, and onBack never pops it, so a size of 1
	 * means the page is at its root; several branches below test exactly that.
	 */
	protected Stack<String> scriptDirStack;
	protected Stack<String> projectDirStack;

	protected static final int FLING_MIN_DISTANCE = 50;
	protected static final int FLING_MIN_VELOCITY = 0;

	GestureDetector mGestureDetector;

	/**
	 * Both bars are rebuilt on every tap, because their entry count depends on the current page or
	 * depth.
	 */
	private QuickActionWidget mBarL;
	private QuickActionWidget mBarP;

	/**
	 * Set by a tap or long press just before a bar or dialog is shown, and read later by the bar
	 * listeners, so it always refers to the row touched last.
	 */
	TextItem curTextItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.u_profile);
		setTitle(R.string.my_qpy);
		initWidgetTabItem(5);
		initAD(TAG);

		// Picks the "scripts3"/"projects3" roots instead of "scripts"/"projects" below.
		boolean isQpy3 = NAction.isQPy3(getApplicationContext());

		// viewpager stuff
		scriptAdapter = new ItemAdapter(this);
		projectAdapter = new ItemAdapter(this);

		scriptView = (ListView) getLayoutInflater().inflate(
				R.layout.md_paged_task, null);
		projectView = (ListView) getLayoutInflater().inflate(
				R.layout.md_paged_task, null);

		scriptDirStack = new Stack<String>();
		projectDirStack = new Stack<String>();

		// Each stack starts with one absolute root, e.g. in Python 3 mode the script root is the
		// external storage path followed by /com.ixrolor.qpyplus/scripts3.
		scriptDirStack.push(Environment.getExternalStorageDirectory() + "/"
				+ "com.ixrolor.qpyplus" + "/" + (isQpy3 ? "scripts3" : "scripts"));
		projectDirStack.push(Environment.getExternalStorageDirectory() + "/"
				+ "com.ixrolor.qpyplus" + "/" + (isQpy3 ? "projects3" : "projects"));

		scriptView.setAdapter(scriptAdapter);
		scriptView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cgrey6)));
		scriptView.setDividerHeight(1);
		scriptView.setCacheColorHint(Color.TRANSPARENT);
		scriptView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The bar is rebuilt before each use, so its entries match the page that is
				// current now; mActionListenerL reads actions by position.
				prepareQuickActionBarL();
				final TextItem textItem = (TextItem) parent.getAdapter().getItem(
						pos);
				if (textItem != null) {
					Object tagobj = textItem.getTag(0);
					if (tagobj != null) {
						String tag = tagobj.toString();
						// myloadContentL gives file rows an empty tag 0 and folder rows their
						// folder name, so an empty tag opens the bar and a name descends into that
						// folder; rows with a null tag 0 are ignored.
						if (tag.equals("")) {
							// show bar
							curTextItem = textItem;
							mBarL.show(view);
						} else {
							// reload
							curPosition = pos;
							myloadContentL(tag, 0, 0);
						}
					}

				}
			}
		});

		scriptView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {
						final TextItem textItem = (TextItem) parent.getAdapter()
								.getItem(pos);
						// The dialog text and OK handler are set first and then shown under a
						// fresh id; dialogIndex is bumped after each showDialog because
						// Activity.showDialog reuses a dialog already built for the same id.
						WBase.setTxtDialogParam(
								R.drawable.alert_dialog_icon,
								getResources().getString(
										R.string.confirm_install_shortcut),
								getResources().getString(
										R.string.confirm_install_shortcut_desc),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int whichButton) {
										curTextItem =textItem;
										final String path = (String) textItem
												.getTag(1);
										// The first argument is the page: 0 for scripts, 1 for
										// projects; tag 1 holds the row's full path.
										createDeskShortCut(0, path);

									}
								}, null);
						UProfileAct.this.showDialog(dialogIndex + 12000);
						dialogIndex++;
						return true;
					}
				});

		projectView.setAdapter(projectAdapter);
		projectView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cgrey6)));
		projectView.setDividerHeight(1);
		projectView.setCacheColorHint(Color.TRANSPARENT);
		projectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				TextItem textItem = (TextItem) parent.getAdapter().getItem(pos);

				if (textItem != null) {
					Object tagobj = textItem.getTag(0);
					if (tagobj != null) {
						String tag = tagobj.toString();
						if (tag.equals("")) {
							// show bar
							curTextItem = textItem;
							prepareQuickActionBarP(R.drawable.ic_foword1);
							mBarP.show(view);
						} else {
							prepareQuickActionBarP(R.drawable.ic_foword1);
							// At the project root each folder is a project, so tapping it shows
							// the bar with a run entry instead of descending; deeper down, a
							// folder tap descends.
							if (projectDirStack.size() == 1) {
								// project main
								curTextItem = textItem;
								curPosition = pos;
								mBarP.show(view);
							} else {

								// reload
								curPosition = pos;
								myloadContentL(tag, 0, 1);
							}
						}
					}
				}
			}
		});

		projectView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {
						final TextItem textItem = (TextItem) parent.getAdapter()
								.getItem(pos);
						WBase.setTxtDialogParam(
								R.drawable.alert_dialog_icon,
								getResources().getString(
										R.string.confirm_install_shortcut),
								getResources().getString(
										R.string.confirm_install_shortcut_desc),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int whichButton) {
										curTextItem = textItem;
										final String path = (String) textItem
												.getTag(1);
										createDeskShortCut(1, path);

									}
								}, null);
						UProfileAct.this.showDialog(dialogIndex + 12000);
						dialogIndex++;
						return true;
					}
				});

		// Page order here sets the index: scripts are 0 and projects are 1, the same seq values
		// used by getDirStack, getAdapter and getCurPager.
		ArrayList<View> mListViews = new ArrayList<View>();

		mListViews.add(scriptView);
		mListViews.add(projectView);

		String[] mdTitles = getResources()
				.getStringArray(R.array.titles_array);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		MPageAdapter mPageAdapter = new MPageAdapter(this, mListViews,
				mdTitles);
		viewPager.setAdapter(mPageAdapter);
		mIndicator.setViewPager(viewPager);

		loadBar();
		prepareQuickActionBarL();

		// Fills both pages from their roots; -1 means no scroll position is restored.
		myloadContentL("", -1, 0);
		myloadContentL("", -1, 1);

		Intent tIntent = getIntent();

		if (tIntent != null) {
			Uri myURI = tIntent.getData();
			if (myURI != null) {
				// The category falls back to "script" unless it is user, lib or component.
				final String plugin = myURI.getQueryParameter("url");
				String cat = myURI.getQueryParameter("cat");
				if (cat == null
						|| (!cat.equals("user") && !cat.equals("lib") && !cat
								.equals("component"))) {
					cat = "script";
				}
				cat3rd = cat;
				// The target is reduced to its last path part; if that leaves null or "", the name
				// comes from the url instead, e.g. a url path ending in /x/lib.py gives "lib.py".
				target = installFileName(myURI.getQueryParameter("target"));
				if (target == null || target.equals("")) {
					target = NUtil.getPathFromUrl(plugin);
					target = installFileName(FileHelper.getFileName(target));
				}
				libInstall(target, plugin, cat3rd, ".UProfileAct");
			} else {
				String action = tIntent
						.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL0");
				// The numbered extras carry the action (0), category (1), url (2) and target name
				// (3).
				if (action != null && action.equals("install")) {
					final String plugin = tIntent
							.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL2");
					cat3rd = tIntent
							.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL1");
					target = installFileName(tIntent
							.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL3"));
					// An already installed plugin needs a confirmation before it is reinstalled;
					// otherwise the install starts at once.
					if (libCheckIfInstall(target, cat3rd)) {

						WBase.setTxtDialogParam(
								R.drawable.alert_dialog_icon,
								R.string.plugin_had_installed,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int whichButton) {
										libInstall(target, plugin, cat3rd,
												".UProfileAct");
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int whichButton) {
									}
								});
						this.showDialog(dialogIndex + 1);
						dialogIndex++;
					} else {
						libInstall(target, plugin, cat3rd, ".UProfileAct");
					}
				}
			}
		}

		// Registered here and unregistered in onDestroy, so both calls must stay paired.
		IntentFilter intentFilter = new IntentFilter(".UProfileAct");
		registerReceiver(mReceiver, intentFilter);

		// track page view
		MNApp application = (MNApp) getApplication();
		application.trackPageView("/" + NAction.getCode(getApplicationContext())
				+ "/uprofile");

		MyApp.getInstance().addActivity(this);

		// "from" set to "user" opens the project page (index 1) first.
		String from = getIntent().getStringExtra("from");
		if (from != null && from.equals("user")) {
			viewPager.setCurrentItem(1);
		}

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onResume");
		// Only the script page is refreshed, in whatever folder it is showing, since an empty name
		// pushes nothing.
		myloadContentL("", -1, 0);
		super.onResume();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is passed to onBack first, and is consumed only when onBack returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = this.onBack();
			if (result) {
				return result;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * At a root (stack size 1) it finishes and returns false, so onKeyDown still hands the key to
	 * the superclass. Deeper, it pops one level and reloads the parent, e.g. [root, root/a]
	 * becomes [root] and root is listed again, scrolled to curPosition.
	 */
	public boolean onBack() {
		boolean result = true;
		if (getDirStack(getCurPager()).size() == 1) {
			finish();
			result = false;
		} else {
			getDirStack(getCurPager()).pop();
			myloadContentL("", curPosition, getCurPager());
		}
		return result;
	}

	/**
	 * Hides the nav bar and user header, and shows the page title indicator in their place.
	 */
	public void loadBar() {
		final LinearLayout navBar = (LinearLayout) findViewById(R.id.nav_bar);
		final TitlePageIndicator indicatorBar = (TitlePageIndicator) findViewById(R.id.indicator);
		final View uHeadView = findViewById(R.id.u_user_head);
		navBar.setVisibility(View.GONE);
		indicatorBar.setVisibility(View.VISIBLE);
		uHeadView.setVisibility(View.GONE);

	}

	public void onNotify(View target) {
		super.onNotify(TAG);
	}

	protected void updatePositionHandler() {

	}

	@Override
	protected Context getContext() {
		return null;
	}

	/**
	 * At the project root the bar has four entries (run, edit, rename, delete), and deeper it has
	 * three (edit, rename, delete); mActionListenerP branches on the same size test, so the entry
	 * order and the switch cases must change together.
	 */
	private void prepareQuickActionBarP(int runImg) {

		mBarP = new QuickActionBar(this);

		if (projectDirStack.size() == 1) {
			// project main
			mBarP.addQuickAction(new MyQuickAction(this, R.drawable.ic_go,
					R.string.info_run));
		}

		mBarP.addQuickAction(new MyQuickAction(this, runImg,
				R.string.info_edit));
		mBarP.addQuickAction(new MyQuickAction(this, R.drawable.ic_edit_b,
				R.string.info_rename));
		mBarP.addQuickAction(new MyQuickAction(this, R.drawable.ic_delete,
				R.string.info_delete));
		mBarP.setOnQuickActionClickListener(mActionListenerP);
	}

	private QuickActionWidget.OnQuickActionClickListener mActionListenerP = new QuickActionWidget.OnQuickActionClickListener() {
		@SuppressLint("DefaultLocale")
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			if (projectDirStack.size() == 1) {
				// project main
				switch (position) {
				case 0:
					String filename = curTextItem.getTag(1).toString();
					playProject(filename, true);
					break;
				case 1:
					// Opens the project folder by its last path part, e.g. ".../projects/demo"
					// gives "demo", which myloadContentL pushes onto the project stack.
					String filePath = curTextItem.getTag(1).toString();
					String dirname = filePath.substring(filePath
							.lastIndexOf("/") + 1);
					myloadContentL(dirname, 0, 1);
					break;
				case 2:
					renameItem(curTextItem);
					break;
				case 3:
					deleteCurItem(curTextItem);
					break;
				default:
					break;
				}
			} else {
				// Deeper in a project the bar has no run entry, so every position is one lower
				// than at the root.
				switch (position) {
				case 0:
					multiOpen(curTextItem);
					break;
				case 1:
					renameItem(curTextItem);
					break;
				case 2:
					deleteCurItem(curTextItem);
					break;
				default:
					break;
				}
			}
		}
	};

	@SuppressLint("DefaultLocale")
	public void multiOpen(TextItem textItem) {
		String filePath = textItem.getTag(1).toString();
		String lname = filePath.toLowerCase();
		if (lname.endsWith(".py") || lname.endsWith(".kv")
				|| lname.endsWith(".txt") || lname.endsWith(".ini")
				|| lname.endsWith(".xml") || lname.endsWith(".html")
				|| lname.endsWith(".htm")) {
			onScriptDetail(filePath);
		} else {
			boolean ok = true;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(new File(filePath));
			if (lname.endsWith(".png") || lname.endsWith(".jpg")
					|| lname.endsWith(".jpeg") || lname.endsWith(".gif")) {
				// 图片
				intent.setDataAndType(uri, "image/*");
			} else if (lname.endsWith(".wav") || lname.endsWith(".mp3")
					|| lname.endsWith(".mid")) {
				// 音频
				intent.setDataAndType(uri, "audio/*");
			} else if (lname.endsWith(".flv") || lname.endsWith(".wmv")
					|| lname.endsWith(".mp4")) {
				// 视频
				intent.setDataAndType(uri, "video/*");
			} else if (lname.endsWith(".kv") || lname.endsWith(".txt") || lname.endsWith(".ini")) {
				// 文本
				intent.setDataAndType(uri, "text/plain");
			} else {
				ok = false;
			}
			if (!ok) {
				Toast.makeText(getApplicationContext(),
						R.string.open_app_not_found, Toast.LENGTH_SHORT).show();
			} else {
				startActivity(intent);
			}
		}
	}

	/**
	 * The prompt is prefilled with the current name, and the new name is trimmed and kept in the
	 * same parent folder. If that name already exists, a toast is shown and the prompt opens
	 * again; otherwise the file is renamed and the current page is reloaded at curPosition.
	 */
	public void renameItem(final TextItem textItem) {
		String fullname = textItem.getTag(1).toString();
		final File oldFile = new File(fullname);
		WBase.setTxtDialogParam(R.drawable.ic_setting, R.string.info_rename,
				oldFile.getName(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final EditText t = (EditText) ((AlertDialog) dialog)
								.findViewById(R.id.editText_prompt);
						String filename = t.getText().toString().trim();
						File newFile = new File(oldFile.getParent() + "/"
								+ filename);
						if (newFile.exists()) {
							Toast.makeText(getApplicationContext(),
									R.string.file_exists, Toast.LENGTH_SHORT)
									.show();
							renameItem(textItem);
							return;
						} else {
							oldFile.renameTo(newFile);
							myloadContentL("", curPosition, getCurPager());
						}
					}
				}, null);
		showDialog(dialogIndex + 8000);
		dialogIndex++;
	}

	/**
	 * The run entry is added only when page 0 is current, and mActionListenerL reads positions as
	 * 0 run, 1 edit, 2 rename, 3 delete.
	 */
	private void prepareQuickActionBarL() {
		mBarL = new QuickActionBar(this);
		if (getCurPager() == 0) {
			// script
			mBarL.addQuickAction(new MyQuickAction(this, R.drawable.ic_go,
					R.string.info_run));
		}

		mBarL.addQuickAction(new MyQuickAction(this, R.drawable.ic_foword1,
				R.string.info_edit));
		mBarL.addQuickAction(new MyQuickAction(this, R.drawable.ic_edit_b,
				R.string.info_rename));
		mBarL.addQuickAction(new MyQuickAction(this, R.drawable.ic_delete,
				R.string.info_delete));
		mBarL.setOnQuickActionClickListener(mActionListenerL);
	}

	private QuickActionWidget.OnQuickActionClickListener mActionListenerL = new QuickActionWidget.OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			switch (position) {
			case 0:
				String filename = curTextItem.getTag(1).toString();
				playScript(filename, true);
				break;
			case 1:
				String filePath = curTextItem.getTag(1).toString();
				onScriptDetail(filePath);
				break;
			case 2:
				renameItem(curTextItem);
				break;
			case 3:
				deleteCurItem(curTextItem);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * seq 0 selects the script stack; any other value selects the project stack.
	 */
	Stack<String> getDirStack(int seq) {
		Stack<String> curStack;
		if (seq == 0) {
			curStack = scriptDirStack;
		} else {
			curStack = projectDirStack;
		}
		return curStack;
	}

	/**
	 * Same mapping as getDirStack: 0 for scripts, anything else for projects.
	 */
	ItemAdapter getAdapter(int seq) {
		ItemAdapter curAdapter;
		if (seq == 0) {
			curAdapter = scriptAdapter;
		} else {
			curAdapter = projectAdapter;
		}
		return curAdapter;
	}

	@Override
	protected void onAPIEnd() {
		// reload
		myloadContentL("", -1, 0);
		myloadContentL("", -1, 1);
	}

	@Override
	protected void libUninstallReload() {
		myloadContentL("", -1, 0);
		myloadContentL("", -1, 1);
	}

	/**
	 * After confirmation, a file is deleted and a folder is cleared through FileHelper.clearDir.
	 * The row is then removed from the current page's adapter in place, without listing the folder
	 * again.
	 */
	public void deleteCurItem(final TextItem textItem) {
		final String filename = textItem.getTag(1).toString();
		WBase.setTxtDialogParam(R.drawable.alert_dialog_icon,
				R.string.confirm_delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						File file = new File(filename);
						if (file.isFile()) {
							file.delete();
						} else if (file.isDirectory()) {
							FileHelper.clearDir(filename, 0, true);
						}
						getAdapter(getCurPager()).remove(textItem);
						getAdapter(getCurPager()).notifyDataSetChanged();
					}
				});
		this.showDialog(dialogIndex + 2000);
		dialogIndex++;
	}

	/**
	 * A non-empty dirname is pushed as a child of the current top, e.g. top ".../projects" with
	 * "demo" pushes ".../projects/demo". The adapter is then cleared, a header row with the full
	 * current path is added, and the entries are added in the order of sortTypeByTime.
	 */
	@SuppressLint({ "DefaultLocale", "HandlerLeak" })
	public void myloadContentL(String dirname, int position, int seq) {

		// dirname
		if (dirname != null && !dirname.equals("")) {
			getDirStack(seq).push(
					getDirStack(seq).peek() + "/" + dirname);
		}

		ImageButton backBtn = ((ImageButton) findViewById(R.id.back_btn));
		if (backBtn != null) {
			// The up icon is shown right after descending and the home icon at a root; after a pop
			// that is not at the root, the icon stays as it was.
			if (dirname != null && !dirname.equals("")) {
				backBtn.setImageResource(R.drawable.ic_up_a);
			} else if (getDirStack(seq).size() == 1) {
				backBtn.setImageResource(R.drawable.ic_main_a);
			}
		}

		// path
		CacheLog cacheLog = new CacheLog(getApplicationContext());
		String curDir = getCurrentDir(seq);
		getAdapter(seq).clear();
		getAdapter(seq).add(new LongTextItem(curDir));

		try {
			// If an IOException is thrown, it is printed and the page keeps only the header row
			// added above.
			File[] files = FileHelper.getABSPath(curDir).listFiles();
			Arrays.sort(files, sortTypeByTime);
			for (File file : files) {
				String fullPath = file.getPath();
				String filename = file.getName();
				if (file.isDirectory()) {
					// Folders are listed only if they are not hidden, not named "cache" and not
					// empty.
					if (!filename.startsWith(".")
							&& !filename.equals("cache")
							&& file.listFiles().length > 0) {
						int imgId = R.drawable.path_none;
						DrawableItem sItem;
						// Folders at the project root are the projects, so they get the home icon.
						if (seq == 1 && getDirStack(seq).size() == 1) {
							imgId = R.drawable.path_home;
						}

						sItem = new DrawableItem(filename, imgId);

						sItem.setTag(0, filename);
						sItem.setTag(1, fullPath);
						getAdapter(seq).add(sItem);
					}

				} else {// file
					String fname = file.getName();
					if (!fname.startsWith(".")) {
						String[] mCover = cacheLog.get(
								new File(fullPath).getName(), 20);
						int icon = 0;
						String lname = fname.toLowerCase();
						if (lname.endsWith(".py")) {
							icon = R.drawable.file_qpy;
						} else if (lname.endsWith(".kv") || lname.endsWith(".ini")) {
							icon = R.drawable.file_text;
						} else if (lname.endsWith(".png")
								|| lname.endsWith(".jpg")
								|| lname.endsWith(".jpeg")
								|| lname.endsWith(".gif")) {
							icon = R.drawable.file_bin;
						} else if (lname.endsWith(".wav")
								|| lname.endsWith(".mp3")
								|| lname.endsWith(".mid")) {
							icon = R.drawable.file_bin;
						} else if (lname.endsWith(".flv")
								|| lname.endsWith(".wmv")
								|| lname.endsWith(".mp4")) {
							icon = R.drawable.file_bin;
						} else if (lname.endsWith(".txt")) {
							icon = R.drawable.file_text;
						} else if (lname.endsWith(".version")) {
							// An icon of 0 means the row is skipped, so ".version" files are never
							// listed.
							icon = 0;
						} else {
							icon = R.drawable.file_unknown;
						}

						DrawableItem sItem;
						if (icon != 0) {
							if (!mCover[0].equals("")) {
								sItem = new DrawableItem(filename, icon);
							} else {
								sItem = new DrawableItem(filename, icon);
							}
							// An empty tag 0 marks the row as a file for the click handlers; tag 1
							// is the full path every action uses.
							sItem.setTag(0, "");
							sItem.setTag(1, fullPath);
							getAdapter(seq).add(sItem);
						}
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		getAdapter(seq).notifyDataSetChanged();

		// -1 keeps the current scroll; any other value selects that row on the matching page.
		if (position != -1) {
			if (seq == 0) {
				scriptView.setSelection(position);
			} else {
				projectView.setSelection(position);
			}
		}

	}

	public String getCurrentDir(int seq) {
		return getDirStack(seq).peek();
	}

	/**
	 * Keeps only the last path part, e.g. "dir/sub/lib.py" gives "lib.py". "." or ".." gives "",
	 * which callers treat as no name, and null stays null.
	 */
	private static String installFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Returns the ViewPager page, 0 or 1, which is also the seq value for getDirStack and
	 * getAdapter.
	 */
	public int getCurPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		return viewPager.getCurrentItem();
	}

	
	/**
	 * The quick-action icons are drawn black: a LightingColorFilter with black as both the
	 * multiply and add color sets every pixel's RGB to 0 while keeping its alpha.
	 */
	protected static class MyQuickAction extends QuickAction {

		private static final ColorFilter BLACK_CF = new LightingColorFilter(
				Color.BLACK, Color.BLACK);

		public MyQuickAction(Context ctx, int drawableId, int titleId) {
			super(ctx, buildDrawable(ctx, drawableId), titleId);
		}

		private static Drawable buildDrawable(Context ctx, int drawableId) {
			Drawable d = ctx.getResources().getDrawable(drawableId);
			d.setColorFilter(BLACK_CF);
			return d;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		// msg.what is read as an adapter position and msg.obj as a Bitmap. The position becomes a
		// child index by subtracting the first visible position, e.g. 12 with row 10 first visible
		// gives child 2; a row that is not on screen throws, and the exception is caught and
		// logged.
		public void handleMessage(Message msg) {

			ListView listView = (ListView) findViewById(android.R.id.list);
			int visiblePosition = listView.getFirstVisiblePosition();
			View targetView = listView.getChildAt(msg.what
					- visiblePosition);
			try {
				AsyncImageView thumb = (AsyncImageView) targetView
						.findViewById(R.id.item_thumbnail);
				thumb.setImageBitmap((Bitmap) msg.obj);
			} catch (Exception e) {
				Log.d(TAG, "handleMessage err:" + e.getMessage());
			}
		}
	};

	/**
	 * Set in onCreate before libInstall, and read again by the reinstall dialog's OK handler after
	 * onCreate has returned.
	 */
	String cat3rd;
	String target;

	Handler mHandler = new Handler();
	ProgressDialog dialog;
}
