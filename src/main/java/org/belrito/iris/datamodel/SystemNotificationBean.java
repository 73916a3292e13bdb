/*
 * Holds a single message string that is filled from the sign-in body; it has no setter.
 */
package org.belrito.iris.datamodel;

import java.io.Serializable;

/** A system notification delivered at sign-in and shown in the side-menu header. */
public class SystemNotificationBean implements Serializable {
	private String message;

	public String getMessage() { return message; }
}
