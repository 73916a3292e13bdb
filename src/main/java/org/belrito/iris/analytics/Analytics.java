/*
 * Keeps a per-process singleton of usage counts. Each tracked screen view or sent message bumps a
 * counter and writes one log line; nothing is persisted.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.AppLogger;

/** Usage tracking kept in memory and logged (no network). */
public class Analytics {
	private static final String TAG = "Analytics";
	private static final Analytics INSTANCE = new Analytics();
	private String lastScreen;
	private int screenViews;
	private int messagesSent;

	public static Analytics getInstance() {
		return INSTANCE;
	}

	public synchronized void trackScreen(String screen) {
		lastScreen = screen;
		screenViews++;
		AppLogger.info(TAG, "screen " + lastScreen + " (" + screenViews + " views)");
	}

	/** numGroupMembers is Integer.MIN_VALUE for a message without members. */
	public synchronized void trackMessageSent(String msgType, int numGroupMembers) {
		messagesSent++;
		AppLogger.info(TAG, "message sent #" + messagesSent + " type " + msgType
				+ (numGroupMembers == Integer.MIN_VALUE ? "" : " to " + numGroupMembers + " members"));
	}
}
