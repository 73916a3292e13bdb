/*
 * Derives the FileProvider authority from the package name; it must match the provider declared in
 * the manifest.
 */
package org.belrito.iris.util;

import android.content.Context;

/** Authority of the app's FileProvider (declared in the manifest). */
public final class ProviderAuthority {

	private ProviderAuthority() {
	}

	public static String getAuthority(Context context) {
		return context.getPackageName() + ".fileprovider";
	}
}
