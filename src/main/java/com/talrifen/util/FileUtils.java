package com.talrifen.util;

import com.talrifen.TalrifenUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for the device API plugins.
 */
public class FileUtils {

	/**
	 * Returns null when the file cannot be opened.
	 */
	public static InputStream getInputStream(String path) {
		try {
			return new FileInputStream(path);
		} catch (IOException e) {
			Log.e("FileUtils", "getInputStream " + path, e);
			return null;
		}
	}

	/**
	 * Accepts null.
	 */
	public static void closeInputStream(InputStream is) {
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			Log.e("FileUtils", "closeInputStream", e);
		}
	}

	/**
	 * Gives everyone read, write and execute on the file.
	 */
	public static void chmod(String absolutePath) {
		TalrifenUtils.changeFilePermission(absolutePath, false);
	}
}
