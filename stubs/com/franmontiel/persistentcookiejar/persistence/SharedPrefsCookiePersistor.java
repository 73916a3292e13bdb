// Stand-in for PersistentCookieJar (not served): own code, only what this app uses.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/** Keeps cookies in SharedPreferences "CookiePersistence", one small JSON object per cookie. */
public class SharedPrefsCookiePersistor implements CookiePersistor {
	private final SharedPreferences prefs;

	public SharedPrefsCookiePersistor(Context context) {
		prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
	}

	private static String key(Cookie c) {
		return c.domain() + c.path() + "|" + c.name();
	}

	@Override
	public List<Cookie> loadAll() {
		List<Cookie> cookies = new ArrayList<>();
		for (Object value : prefs.getAll().values()) {
			try {
				// Entries are JSON here; the library stores hex-encoded Java-serialized cookies,
				// which this loop skips.
				JSONObject o = new JSONObject(String.valueOf(value));
				Cookie.Builder b = new Cookie.Builder().name(o.getString("name")).value(o.getString("value"))
						.path(o.getString("path")).expiresAt(o.getLong("expiresAt"));
				if (o.getBoolean("hostOnly")) {
					b.hostOnlyDomain(o.getString("domain"));
				} else {
					b.domain(o.getString("domain"));
				}
				if (o.getBoolean("secure")) {
					b.secure();
				}
				if (o.getBoolean("httpOnly")) {
					b.httpOnly();
				}
				cookies.add(b.build());
			} catch (JSONException | IllegalArgumentException e) {
				// A damaged entry is skipped.
			}
		}
		return cookies;
	}

	@Override
	public void saveAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Cookie c : cookies) {
			try {
				JSONObject o = new JSONObject().put("name", c.name()).put("value", c.value()).put("domain", c.domain())
						.put("path", c.path()).put("expiresAt", c.expiresAt()).put("secure", c.secure())
						.put("httpOnly", c.httpOnly()).put("hostOnly", c.hostOnly());
				editor.putString(key(c), o.toString());
			} catch (JSONException e) {
				// Cannot happen for these value types.
			}
		}
		editor.apply();
	}

	@Override
	public void removeAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Cookie c : cookies) {
			editor.remove(key(c));
		}
		editor.apply();
	}
}
