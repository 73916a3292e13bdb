// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.request;

import java.io.Serializable;

/** Wraps a message to send; the library takes any Serializable (the app's MessageBean). */
public class SendMessageRequest implements Serializable {
	private Serializable message;

	public Serializable getMessage() { return message; }
	public void setMessage(Serializable message) { this.message = message; }
}
