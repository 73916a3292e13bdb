// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/** A service shown (or hidden) on the call-settings page. */
public class ServiceSettings implements Serializable {
	private String name;
	private boolean visible;

	public String getName() { return name; }
	public boolean isVisible() { return visible; }
}
