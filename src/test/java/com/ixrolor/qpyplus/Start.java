/*
 * Runs as a manual entry point rather than a check. It asserts nothing and fails only if copying
 * or setting up the launcher throws.
 */
package com.ixrolor.qpyplus;

import greendroid.widget.item.TextItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * Starts the app in its host: copies the folder named by -Dscripts into the app's scripts folder,
 * launches UProfileAct (the launcher) and prints what its Scripts page lists.
 */
public class Start extends AppTest {

	@Test
	public void launch() throws Exception {
		String from = System.getProperty("scripts");
		if (from != null) {
			Path source = Paths.get(from);
			// Files.walk returns the source folder first, and it relativizes to an empty path, so
			// its target is the scripts folder itself. Folders come before their contents, so each
			// copy's parent folder already exists.
			for (Iterator<Path> it = Files.walk(source).iterator(); it.hasNext();) {
				Path path = it.next();
				File target = new File(root("scripts"), source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					target.mkdirs();
				} else {
					// No replace option is given, so a file that already exists in the scripts
					// folder makes the copy throw.
					Files.copy(path, target.toPath());
				}
			}
		}
		UProfileAct act = Robolectric.setupActivity(UProfileAct.class);
		System.out.println("Scripts:");
		for (String row : UProfileActTest.rows(act.scriptAdapter)) {
			System.out.println("  " + row);
		}
	}
}
