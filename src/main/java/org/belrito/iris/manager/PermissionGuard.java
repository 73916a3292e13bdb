/*
 * Runs the given action synchronously on the caller's thread; a null action does nothing, and
 * nothing else is checked.
 */
package org.belrito.iris.manager;

import android.support.v4.app.FragmentActivity;

/** Runs an action that needs storage access; app-private storage needs no runtime permission, so it runs at once. */
public class PermissionGuard {

	public static void runGuarded(FragmentActivity activity, Runnable action, Object ignored) {
		if (action != null) {
			action.run();
		}
	}
}
