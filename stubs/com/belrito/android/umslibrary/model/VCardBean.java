// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/** A user's vCard: names, phone and room platform ("ucone" or "webex", with its meetings URL). */
public class VCardBean implements Serializable {
	private String jid;
	private String firstName;
	private String lastName;
	private String platformSelection;
	private String webexMeetingsUrl;
	private String phone;

	public String getJid() { return jid; }
	public void setJid(String jid) { this.jid = jid; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getPlatformSelection() { return platformSelection; }
	public String getWebexMeetingsUrl() { return webexMeetingsUrl; }
	public String getPhone() { return phone; }
}
