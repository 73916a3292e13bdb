// Stand-in for PersistentCookieJar (not served): own code, only what this app uses.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** A CookieJar over an in-memory cache, filled from and written through to a persistor (persistent cookies only). */
public class PersistentCookieJar implements CookieJar {
	private final CookieCache cache;
	private final CookiePersistor persistor;

	public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
		this.cache = cache;
		this.persistor = persistor;
		cache.addAll(persistor.loadAll());
	}

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		cache.addAll(cookies);
		List<Cookie> persistent = new ArrayList<>();
		for (Cookie c : cookies) {
			if (c.persistent()) {
				persistent.add(c);
			}
		}
		persistor.saveAll(persistent);
	}

	/** Cookies matching the URL; expired ones are dropped from the cache and the persistor. */
	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		long now = System.currentTimeMillis();
		List<Cookie> expired = new ArrayList<>();
		List<Cookie> matching = new ArrayList<>();
		for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
			Cookie c = it.next();
			if (c.expiresAt() < now) {
				expired.add(c);
				it.remove();
			} else if (c.matches(url)) {
				matching.add(c);
			}
		}
		persistor.removeAll(expired);
		return matching;
	}
}
