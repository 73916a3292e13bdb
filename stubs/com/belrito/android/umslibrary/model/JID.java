// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/** An IM address, e.g. alice@iris.example. */
public class JID implements Serializable {
	private String jid;

	public JID() {
	}

	public JID(String jid) {
		this.jid = jid;
	}

	public String getJid() { return jid; }
}
