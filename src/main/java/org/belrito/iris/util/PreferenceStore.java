/*
 * Wraps the default SharedPreferences, obtained through AppUtils.getAppContext, for boolean and
 * string settings; each call looks the preferences up again.
 */
package org.belrito.iris.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** App settings in the default SharedPreferences of the application context. */
public class PreferenceStore {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext());
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static void putBoolean(String key, boolean value) {
		// apply updates the in-memory values at once, so a following get sees them, and writes to
		// disk in the background.
		prefs().edit().putBoolean(key, value).apply();
	}

	public static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}
}
