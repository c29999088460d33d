package com.ixrolor.qpyplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.TextItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class UProfileActTest extends AppTest {

	static List<String> rows(ItemAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TextItem) adapter.getItem(i)).text);
		}
		return rows;
	}

	@Test
	public void browsesScriptsAndProjects() throws Exception {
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

		tap(act.scriptView, 1);
		assertEquals("[" + root("scripts/tools") + ", t.py]", rows(act.scriptAdapter).toString());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(4, act.scriptAdapter.getCount());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
	}
}
