/*
 * Reads camera_supported from the application's resources on every call; nothing is cached, so
 * resource qualifiers decide the answer.
 */
package org.belrito.iris.manager;

import com.UCETB.Android.R;

import org.belrito.iris.util.AppUtils;

/** Device feature switches (bool resources). */
public class FeatureFlags {
	private static final FeatureFlags INSTANCE = new FeatureFlags();

	public static FeatureFlags getInstance() {
		return INSTANCE;
	}

	public boolean isCameraSupported() {
		return AppUtils.getAppContext().getResources().getBoolean(R.bool.camera_supported);
	}
}
