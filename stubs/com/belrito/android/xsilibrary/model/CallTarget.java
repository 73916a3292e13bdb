// Stand-in for the maker's XSI library (not served): only the members this app calls.
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

/** Who a call goes to: primary and secondary numbers, secondary id and display name. */
public class CallTarget implements Serializable {
	private String primaryNumber;
	private String secondaryNumber;
	private String secondaryId;
	private String name;

	public String getPrimaryNumber() { return primaryNumber; }
	public void setPrimaryNumber(String primaryNumber) { this.primaryNumber = primaryNumber; }
	public String getSecondaryNumber() { return secondaryNumber; }
	public void setSecondaryNumber(String secondaryNumber) { this.secondaryNumber = secondaryNumber; }
	public String getSecondaryId() { return secondaryId; }
	public void setSecondaryId(String secondaryId) { this.secondaryId = secondaryId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
