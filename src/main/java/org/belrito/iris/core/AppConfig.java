/*
 * Process-wide holder of two account counters that sign-in writes and sign-out resets to zero;
 * volatile fields let any thread read the latest value without locking.
 */
package org.belrito.iris.core;

/** Account counters delivered at sign-in (voicemails, call history entries). */
public class AppConfig {
	private static final AppConfig INSTANCE = new AppConfig();
	private volatile int voicemailCount;
	private volatile int callHistoryCount;

	public static AppConfig getInstance() {
		return INSTANCE;
	}

	public int getVoicemailCount() { return voicemailCount; }
	public void setVoicemailCount(int count) { voicemailCount = count; }
	public int getCallHistoryCount() { return callHistoryCount; }
	public void setCallHistoryCount(int count) { callHistoryCount = count; }
}
