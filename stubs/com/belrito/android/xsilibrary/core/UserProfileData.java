// Stand-in for the maker's XSI library (not served): only the members this app calls.
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/** The signed-in user's profile: account id, IM JID, names and phone. */
public class UserProfileData implements Serializable {
	private String userId;
	private String impId;
	private String firstName;
	private String lastName;
	private String phone;

	public UserProfileData(String userId, String impId, String firstName, String lastName, String phone) {
		this.userId = userId;
		this.impId = impId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
	}

	public String getUserId() { return userId; }
	public String getImpId() { return impId; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getPhone() { return phone; }
}
