package com.talrifen.util;

/**
 * Logging facade shaped like android.util.Log. Once util.FileLog exists (it writes a file only
 * when the config's file-logging is on), each line goes through it, which also writes logcat.
 */
public class Log {

	public static void v(String tag, String msg) {
		if (FileLog.getInstance() != null) {
			FileLog.d(tag, msg);
		} else {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (FileLog.getInstance() != null) {
			FileLog.d(tag, msg, tr);
		} else {
			android.util.Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (FileLog.getInstance() != null) {
			FileLog.d(tag, msg);
		} else {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (FileLog.getInstance() != null) {
			FileLog.w(tag, msg);
		} else {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (FileLog.getInstance() != null) {
			FileLog.e(tag, msg, tr);
		} else {
			android.util.Log.e(tag, msg, tr);
		}
	}
}
