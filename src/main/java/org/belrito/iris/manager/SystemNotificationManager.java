/*
 * Keeps the system notifications in a volatile field; setNotifications replaces them with a copy,
 * and null becomes an empty list.
 */
package org.belrito.iris.manager;

import org.belrito.iris.datamodel.SystemNotificationBean;

import java.util.ArrayList;
import java.util.List;

/** System notifications received at sign-in. */
public class SystemNotificationManager {
	private static final SystemNotificationManager INSTANCE = new SystemNotificationManager();
	private volatile List<SystemNotificationBean> notifications = new ArrayList<>();

	public static SystemNotificationManager getInstance() {
		return INSTANCE;
	}

	public int getNotificationCount() {
		return notifications.size();
	}

	public List<SystemNotificationBean> getNotifications() {
		// Returns the stored list itself, so a caller that changes it changes the held
		// notifications.
		return notifications;
	}

	public void setNotifications(List<SystemNotificationBean> list) {
		notifications = list == null ? new ArrayList<>() : new ArrayList<>(list);
	}
}
