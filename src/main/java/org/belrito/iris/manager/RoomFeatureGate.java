/*
 * Reads room_feature_enabled from the application's resources on every call; nothing is cached, so
 * resource qualifiers decide the answer.
 */
package org.belrito.iris.manager;

import com.UCETB.Android.R;

import org.belrito.iris.util.AppUtils;

/** Switch for the room features of a conversation (bool resource room_feature_enabled). */
public class RoomFeatureGate {
	private static final RoomFeatureGate INSTANCE = new RoomFeatureGate();

	public static RoomFeatureGate getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return AppUtils.getAppContext().getResources().getBoolean(R.bool.room_feature_enabled);
	}
}
