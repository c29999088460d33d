/*
 * Name and extension helpers on slash-separated strings, plus making folders and clearing them
 * recursively on disk.
 */
package com.taldeza.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileHelper {

	public static String getFileName(String path) {
		// Takes the part after the last slash. With no slash, lastIndexOf gives -1 and the whole
		// path comes back; "a/b.py" gives "b.py".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The extension without its dot, or def when the name has none. */
	public static String getExt(String name, String def) {
		int dot = name.lastIndexOf('.');
		// Uses the last dot, so "a.tar.gz" gives "gz" and a trailing dot gives "".
		return dot < 0 ? def : name.substring(dot + 1);
	}

	/** The folder at path (relative paths under external storage), made when missing. */
	public static File getABSPath(String path) throws IOException {
		File dir = path.startsWith("/") ? new File(path)
				: new File(Environment.getExternalStorageDirectory(), path);
		// mkdirs also makes missing parents. If the folder still can't be made, this throws
		// instead of returning a missing folder.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir.getPath());
		}
		return dir;
	}

	public static File getBasePath(String root, String sub) throws IOException {
		return getABSPath(root + "/" + sub);
	}

	/**
	 * depth is only passed down and never checked, so recursion reaches the bottom of the tree.
	 * Failed deletes are ignored.
	 */
	public static void clearDir(String path, int depth, boolean deleteSelf) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles gives null when the path is not a readable folder; then only deleteSelf acts.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders always delete themselves after their contents, because a folder
					// can only be deleted once it is empty.
					clearDir(file.getPath(), depth + 1, true);
				} else {
					file.delete();
				}
			}
		}
		if (deleteSelf) {
			dir.delete();
		}
	}
}
