/*
 * Serializable JID and name pair. The no-argument constructor leaves both fields null, and the
 * other constructor sets both fields once; there are no setters.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/** A member of a group message (groupalias, groupbroadcast, groupalert). */
public class ChatMember implements Serializable {
	private String jid;
	private String name;

	public ChatMember() {
	}

	public ChatMember(String jid, String name) {
		this.jid = jid;
		this.name = name;
	}

	public String getJid() { return jid; }
	public String getName() { return name; }
}
