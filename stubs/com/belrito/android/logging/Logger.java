// Stand-in for the maker's logging library (not served): only the members this app calls.
package com.belrito.android.logging;

import android.util.Log;

/** Static logging over android.util.Log; a null message is logged as "null". */
public final class Logger {
	private Logger() {
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
