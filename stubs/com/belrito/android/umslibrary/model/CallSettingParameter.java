// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/** A typed call-settings parameter from the server config (type: boolean, integer, decimal or string). */
public class CallSettingParameter implements Serializable {
	private String key;
	private String value;
	private String type;

	public String getKey() { return key; }
	public String getValue() { return value; }
	public String getType() { return type; }
}
