/*
 * Holds one eagerly created instance whose check reads the messaging_available bool resource again
 * on every call.
 */
package org.belrito.iris.util;

import com.UCETB.Android.R;

/** Which services the deployment offers (bool resources). */
public class ServiceConfig {
	private static final ServiceConfig INSTANCE = new ServiceConfig();

	public static ServiceConfig getInstance() {
		return INSTANCE;
	}

	public boolean isMessagingAvailable() {
		return AppUtils.getAppContext().getResources().getBoolean(R.bool.messaging_available);
	}
}
