// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Presence lookup result: the users' presences (an ArrayList). */
public class PresenceInfoResponse implements Serializable {
	private ArrayList<PresenceBean> users;

	public List<PresenceBean> getUsers() { return users; }
}
