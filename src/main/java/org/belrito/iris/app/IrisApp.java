/*
 * Application subclass that stores itself on creation for static access. getInstance is null until
 * onCreate runs, and the message store is the shared MessageStore singleton.
 */
package org.belrito.iris.app;

import android.app.Application;

import org.belrito.iris.manager.MessageStore;

/**
 * The application: reachable statically for code without a context; holds the message store.
 */
public class IrisApp extends Application {

	private static IrisApp instance;

	public static IrisApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public MessageStore getDataStore() {
		return MessageStore.getInstance();
	}
}
