/*
 * Holds the signed-in user's profile in a volatile field, read through two getters that return the
 * same value, and fetches a hub token on demand as a cold Observable.
 */
package org.belrito.iris.manager;

import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.http.HttpClientManager;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/** The signed-in user's profile and hub (single sign-on) tokens. */
public class SessionManager {
	private static final SessionManager INSTANCE = new SessionManager();
	private volatile UserProfileData userProfileData;

	public static SessionManager getInstance() {
		return INSTANCE;
	}

	public UserProfileData getUserProfileData() {
		return userProfileData;
	}

	/** The current user: the same profile as getUserProfileData(). */
	public UserProfileData getCurrentUser() {
		return userProfileData;
	}

	public void setUserProfileData(UserProfileData data) {
		userProfileData = data;
	}

	/** Asks the server for a fresh hub token (POST hub/token) and emits it; failures go to onError. */
	public Observable<String> authenticateHubUser() {
		// Subscribes on io but never switches back, so the token arrives on an io thread unless
		// the subscriber adds observeOn.
		return Observable.fromCallable(() -> {
			Response<Map<String, String>> response = HttpClientManager.getInstance().getApi().hubToken().execute();
			if (!response.isSuccessful() || response.body() == null) {
				throw new IOException("hub token refused: " + response.code());
			}
			// A successful body without a "token" entry yields null, and that null is emitted as
			// the value.
			return response.body().get("token");
		}).subscribeOn(Schedulers.io());
	}
}
