/*
 * Drives the launcher's Scripts and Projects lists under Robolectric. Each test writes files under
 * the app's folders with write, whose third argument sets the order the lists show (largest
 * first), then sets up UProfileAct and checks the lists through rows. Row 0 of each list is the
 * folder being shown. Picking a row opens a quick-action dialog; judging by these tests, its
 * entries are run (0), edit or open (1), rename (2) and delete (3). rows is also used by Start.
 */
package com.ixrolor.qpyplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.TextItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UProfileActTest extends AppTest {

	/**
	 * Returns each row's text in adapter order. Every item must be a TextItem, or the cast fails.
	 */
	static List<String> rows(ItemAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TextItem) adapter.getItem(i)).text);
		}
		return rows;
	}

	/** Taps the row, then picks the action in the quick-action dialog. */
	static void pick(ListView list, int row, int action) {
		// The tap opens the quick-action dialog, and the action index is passed as both position
		// and id.
		tap(list, row);
		dialog().getListView().performItemClick(null, action, action);
		idle();
	}

	static void back(UProfileAct act) {
		// Calls the key handler directly instead of dispatching the event, so only onKeyDown's
		// back handling is exercised.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void browsesScriptsAndProjects() throws Exception {
		// Expected order: the folder path as a header, then folders, then files by write's
		// argument, largest first, so new.py (2000000) comes before old.py (1000000). The hidden
		// file and the empty folder are left out.
		write(root("scripts/old.py"), "", 1000000);
		write(root("scripts/new.py"), "", 2000000);
		write(root("scripts/.hidden.py"), "", 3000000);
		write(root("scripts/tools/t.py"), "", 1000000);
		root("scripts/empty").mkdirs();
		write(root("projects/game/main.py"), "", 1000000);

		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);
		assertEquals("[" + root("scripts") + ", tools, new.py, old.py]",
				rows(act.scriptAdapter).toString());
		assertEquals("[" + root("projects") + ", game]", rows(act.projectAdapter).toString());

		// Row 1 is tools. Tapping a folder lists it in place, with its own path as row 0.
		tap(act.scriptView, 1);
		assertEquals("[" + root("scripts/tools") + ", t.py]", rows(act.scriptAdapter).toString());
		// Back climbs to the parent, which shows four rows again; back at the top finishes the
		// activity.
		back(act);
		assertEquals(4, act.scriptAdapter.getCount());
		back(act);
		assertTrue(act.isFinishing());
	}

	@Test
	public void runsScriptsAndProjectsInTheirFolders() throws Exception {
		write(root("scripts/data.txt"), "from data", 1000000);
		// hi.py opens data.txt by a relative path, so it prints "from data" only when run with its
		// own folder as the working directory. Its stderr must reach the same captured output.
		write(root("scripts/hi.py"), "import sys\nprint(open('data.txt').read())\n"
				+ "sys.stderr.write('to stderr')\n", 3000000);
		write(root("scripts/bad.py"), "1/0\n", 2000000);
		write(root("projects/game/main.py"), "print('game on')\n", 1000000);
		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);

		// With hi.py at 3000000, bad.py at 2000000 and data.txt at 1000000, rows 1 and 2 are hi.py
		// and bad.py.
		pick(act.scriptView, 1, 0);
		String out = awaitOutput("hi.py");
		assertTrue(out, out.contains("from data") && out.contains("to stderr"));
		pick(act.scriptView, 2, 0);
		// A failing script still reports its output, here a traceback naming ZeroDivisionError.
		assertTrue(awaitOutput("bad.py").contains("ZeroDivisionError"));
		// Running a project folder runs its main.py.
		pick(act.projectView, 1, 0);
		assertEquals("game on\n", awaitOutput("main.py"));
	}

	@Test
	public void editsScriptsAndOpensProjectFilesByType() throws Exception {
		File script = write(root("scripts/hi.py"), "", 1000000);
		write(root("projects/game/main.py"), "", 4000000);
		File image = write(root("projects/game/logo.png"), "", 3000000);
		write(root("projects/game/data.bin"), "", 2000000);
		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);

		// Edit on a script hands it to an editor as plain text.
		pick(act.scriptView, 1, 1);
		assertOpened(Intent.ACTION_EDIT, script, "text/plain");

		// On a project folder, action 1 opens it and lists its files by write's argument, largest
		// first: main.py, logo.png, data.bin.
		pick(act.projectView, 1, 1);
		assertEquals("[" + root("projects/game") + ", main.py, logo.png, data.bin]",
				rows(act.projectAdapter).toString());
		pick(act.projectView, 2, 0);
		assertOpened(Intent.ACTION_VIEW, image, "image/*");
		pick(act.projectView, 3, 0);
		assertEquals(act.getString(R.string.open_app_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void renamesAndAsksAgainForATakenName() throws Exception {
		write(root("scripts/a.py"), "", 2000000);
		write(root("scripts/b.py"), "", 1000000);
		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);

		// a.py (2000000) is row 1, and the rename prompt starts with its current name.
		pick(act.scriptView, 1, 2);
		EditText name = (EditText) dialog().findViewById(R.id.editText_prompt);
		assertEquals("a.py", name.getText().toString());
		name.setText("b.py");
		// A taken name is refused with a toast and the prompt stays open. The field is looked up
		// again from dialog() before the second try.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(act.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		name = (EditText) dialog().findViewById(R.id.editText_prompt);
		assertTrue(dialog().isShowing());
		name.setText("c.py");
		press(AlertDialog.BUTTON_POSITIVE);
		// The file is renamed on disk, and the list is refreshed to show the new name.
		assertFalse(root("scripts/a.py").exists());
		assertTrue(root("scripts/c.py").exists());
		assertTrue(rows(act.scriptAdapter).contains("c.py"));
	}

	@Test
	public void deletesAFileAndAFolderWithItsContent() throws Exception {
		write(root("scripts/a.py"), "", 1000000);
		write(root("projects/game/lib/util.py"), "", 1000000);
		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);

		pick(act.scriptView, 1, 3);
		// Delete asks for confirmation; afterwards only the header row is left.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(root("scripts/a.py").exists());
		assertEquals(1, act.scriptAdapter.getCount());

		((ViewPager) act.findViewById(R.id.viewpager)).setCurrentItem(1);
		// The pager is moved to the projects page before acting on that list. Deleting the game
		// folder must also remove lib/util.py inside it.
		pick(act.projectView, 1, 3);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(root("projects/game").exists());
		assertEquals(1, act.projectAdapter.getCount());
	}

	@Test
	public void putsDesktopShortcutsThatOpenTheViewer() throws Exception {
		File script = write(root("scripts/hi.py"), "", 1000000);
		write(root("projects/game/main.py"), "", 1000000);
		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);

		// Pairs of expected shortcut name and viewer path, one pair per list: a script gives its
		// own name and path, and a project gives its folder name and the path of its main.py.
		String[] expected = { "hi.py", script.getPath(), "game", root("projects/game/main.py").getPath() };
		ListView[] lists = { act.scriptView, act.projectView };
		for (int i = 0; i < 2; i++) {
			// A long press on row 1 asks whether to add a shortcut, and the positive button sends
			// it as a broadcast.
			lists[i].getOnItemLongClickListener().onItemLongClick(lists[i], null, 1, 1);
			press(AlertDialog.BUTTON_POSITIVE);
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			// Only the last broadcast is checked, since earlier ones stay in the shadow's list.
			Intent shortcut = sent.get(sent.size() - 1);
			assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
			assertEquals(expected[2 * i], shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(OViewerAct.class.getName(), open.getComponent().getClassName());
			assertEquals(expected[2 * i + 1], open.getStringExtra("com.ixrolor.yd2.extra.CONTENT_URL1"));
		}
	}
}
