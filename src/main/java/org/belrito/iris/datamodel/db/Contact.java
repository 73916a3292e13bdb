/*
 * Serializable roster record. Only impId and address have setters, so the names, secondaryId and
 * presence are filled only when the object is deserialised, for example from the sign-in contacts
 * list. Any field may be null, including presenceInfo.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/** A roster entry: IM JID, dialable address (phone), name and presence status text. */
public class Contact implements Serializable {
	private String impId;
	private String address;
	private String firstName;
	private String lastName;
	private String secondaryId;
	private PresenceInfo presenceInfo;

	/** The contact's published status text. */
	public static class PresenceInfo implements Serializable {
		private String statusMessage;

		public String getStatusMessage() { return statusMessage; }
	}

	public String getImpId() { return impId; }
	public void setImpId(String impId) { this.impId = impId; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getSecondaryId() { return secondaryId; }
	public PresenceInfo getPresenceInfo() { return presenceInfo; }
}
