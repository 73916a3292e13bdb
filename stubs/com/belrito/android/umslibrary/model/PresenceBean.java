// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/** A user's presence: show word, status text, location and expiry (ISO-8601 string or null). */
public class PresenceBean implements Serializable {
	/** Presence states; the value is the show word. */
	public enum PresenceType {
		PRESENCE_ONLINE("online"), PRESENCE_AWAY("away"), PRESENCE_DND("dnd"), PRESENCE_OFFLINE("offline"), PRESENCE_PENDING("pending");

		private final String value;

		PresenceType(String value) {
			this.value = value;
		}

		public String getValue() { return value; }

		/** The type whose show word or constant name matches, ignoring case and spaces; null if none. */
		public static PresenceType fromValue(String value) {
			String v = value == null ? "" : value.trim();
			for (PresenceType t : values()) {
				if (t.value.equalsIgnoreCase(v) || t.name().equalsIgnoreCase(v)) {
					return t;
				}
			}
			return null;
		}
	}

	private String jid;
	private String show;
	private String status;
	private String location;
	private String expTime;

	public PresenceBean() {
	}

	/** From a PresenceType show word or label: a known one gives its show word, other text is kept. */
	public PresenceBean(String presence) {
		PresenceType type = PresenceType.fromValue(presence);
		show = type != null ? type.getValue() : presence;
	}

	public String getShowValue() { return show; }
	public String getJid() { return jid; }
	public void setJid(String jid) { this.jid = jid; }
	public String getShow() { return show; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public String getExpTime() { return expTime; }
}
