/*
 * Reports whether the device's active network, as ConnectivityManager sees it, is connected, or
 * both available and connected. Both checks share one lookup, which yields null for a null context
 * or a missing service, and null reads as not connected.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a usable network (ConnectivityManager's active network). */
public class ConnectivityChecker {
	private static final ConnectivityChecker INSTANCE = new ConnectivityChecker();

	public static ConnectivityChecker getInstance() {
		return INSTANCE;
	}

	public boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isAvailable() && info.isConnected();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
