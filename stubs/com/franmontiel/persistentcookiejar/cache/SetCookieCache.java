// Stand-in for PersistentCookieJar (not served): own code, only what this app uses.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/** A CookieCache keyed by cookie identity (name, domain, path); its iterator supports remove. */
public class SetCookieCache implements CookieCache {
	private final Map<String, Cookie> cookies = new LinkedHashMap<>();

	/**
	 * Keys ignore secure and hostOnly, which the library's cookie identity also compares.
	 */
	private static String key(Cookie c) {
		return c.domain() + c.path() + "|" + c.name();
	}

	@Override
	public void addAll(Collection<Cookie> newCookies) {
		for (Cookie c : newCookies) {
			cookies.put(key(c), c);
		}
	}

	@Override
	public Iterator<Cookie> iterator() {
		return cookies.values().iterator();
	}
}
