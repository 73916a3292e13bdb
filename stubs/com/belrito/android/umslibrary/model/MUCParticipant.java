// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/** A room participant; a guest has no JID and a nickname that is not a JID. */
public class MUCParticipant implements Serializable {
	private String jid;
	private String firstName;
	private String lastName;
	private String nickname;

	public boolean isGuest() {
		return (jid == null || jid.isEmpty()) && nickname != null && !nickname.contains("@");
	}

	public String getJid() { return jid; }
	public void setJid(String jid) { this.jid = jid; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
}
