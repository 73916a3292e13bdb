// Stand-in for the maker's logging library (not served): only the members this app calls.
package com.belrito.android.logging;

import android.util.Log;

/** App-level logging; debug and error go through Logger, info to android.util.Log. */
public final class AppLogger {
	private AppLogger() {
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Logger.debug(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Logger.error(tag, msg, t);
	}
}
