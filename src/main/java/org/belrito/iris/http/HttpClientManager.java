/*
 * Singleton owning the session state and all server calls. signIn blocks the caller, rebuilds the
 * client for the new session and pushes the sign-in answer into the other managers. signOut clears
 * those managers and queues the server request on a single worker, which also runs sends and
 * fetches one at a time in submission order. The client and Retrofit API are built lazily under
 * the instance lock and dropped by setSession, so code that keeps an old API keeps the old
 * session.
 */
package org.belrito.iris.http;

import android.content.Context;

import com.UCETB.Android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.core.AppConfig;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.GoogleApiManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.manager.MucManager;
import org.belrito.iris.manager.SessionManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PreferenceStore;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Every server call: sign-in/out, sending and fetching messages, the session's OkHttp client and Retrofit API. */
public class HttpClientManager {
	private static final String TAG = "HttpClientManager";
	private static final HttpClientManager INSTANCE = new HttpClientManager();
	/**
	 * A single worker means background calls never overlap and finish in the order they were
	 * queued.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile so the worker thread sees values written by signIn and signOut.
	 */
	private volatile String serverUrl;
	private volatile String session;
	private volatile String userId;
	private volatile String loggedInUserId;
	private volatile ConfigDetailsBean configDetails;
	/**
	 * Guarded by the instance lock through getClient, getApi and setSession.
	 */
	private OkHttpClient client;
	private IrisApi api;

	public static HttpClientManager getInstance() {
		return INSTANCE;
	}

	/** Signs in the configured user (settings serverUrl, userId) and fills the managers; blocking. */
	public boolean signIn() {
		Context context = AppUtils.getAppContext();
		// A stored setting takes precedence over the resource default.
		String url = PreferenceStore.getString("serverUrl", context.getString(R.string.server_url));
		String user = PreferenceStore.getString("userId", context.getString(R.string.default_user_id));
		// Adds the trailing slash Retrofit needs on a base URL ("…/api" becomes "…/api/") and
		// clears the session, so the sign-in request goes without one.
		setSession(url.endsWith("/") ? url : url + "/", null);
		try {
			// A blocking execute, so signIn holds the calling thread until the server answers and
			// belongs off the main thread.
			Response<IrisApi.SignInResponse> response = getApi().signIn(Collections.singletonMap("userId", user)).execute();
			IrisApi.SignInResponse s = response.body();
			// On an HTTP error or empty body it returns false and keeps the session-less client.
			if (!response.isSuccessful() || s == null) {
				Logger.warn(TAG, "sign-in of " + user + " refused: " + response.code());
				return false;
			}
			// Keeps the URL but swaps in the server's session, discarding the client used for
			// sign-in so later requests carry the new session.
			setSession(serverUrl, s.session);
			userId = s.userId;
			loggedInUserId = s.impId;
			SessionManager.getInstance().setUserProfileData(new UserProfileData(s.userId, s.impId, s.firstName, s.lastName, s.phone));
			// The phone is stored only when present, so a number stored earlier survives a sign-in
			// that has none.
			if (s.phone != null) {
				PreferenceStore.putString("uPhoneNo", s.phone);
			}
			ContactManager.getInstance().setContacts(s.contacts);
			ContactManager.getInstance().setVCards(s.vcards);
			GoogleApiManager.getInstance().setOwnPresence(s.presence);
			AppConfig.getInstance().setVoicemailCount(s.voicemailCount);
			AppConfig.getInstance().setCallHistoryCount(s.callHistoryCount);
			SystemNotificationManager.getInstance().setNotifications(s.notifications);
			configDetails = s.config;
			Branding.setBrandingResponse(s.branding);
			MucManager.getInstance().fetchRoomInfo(AppUtils.getRoomId(userId, loggedInUserId), null);
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "sign-in failed: " + e.getMessage(), e);
			return false;
		}
	}

	/** Drops the session and the local state, then tells the server in the background. */
	public void signOut() {
		// Captured before setSession drops it, so the sign-out request still goes through the
		// client that carries the session; with no session nothing is sent.
		final IrisApi old = session != null ? getApi() : null;
		setSession(serverUrl, null);
		userId = null;
		loggedInUserId = null;
		configDetails = null;
		SessionManager.getInstance().setUserProfileData(null);
		ContactManager.getInstance().setContacts(null);
		ContactManager.getInstance().setVCards(null);
		GoogleApiManager.getInstance().setOwnPresence(null);
		AppConfig.getInstance().setVoicemailCount(0);
		AppConfig.getInstance().setCallHistoryCount(0);
		SystemNotificationManager.getInstance().setNotifications(null);
		Branding.setBrandingResponse(null);
		Branding.clearColorOverrides();
		MessageStore.getInstance().clear();
		MucManager.getInstance().clear();
		if (old != null) {
			// Runs after local state is cleared, so the app is signed out even if this request
			// fails or never returns.
			executor.execute(() -> {
				try {
					old.signOut().execute();
				} catch (Exception e) {
					Logger.error(TAG, "sign-out failed: " + e.getMessage(), e);
				}
			});
		}
	}

	/** Stores the message as sent by me (sending), posts it off the main thread, then stores it as sent or failed. */
	public void sendMessage(SendMessageRequest request) {
		// The request must carry a MessageBean; anything else throws ClassCastException here.
		final MessageBean message = (MessageBean) request.getMessage();
		message.setIsSender(true);
		message.setRead(true);
		message.setStatus(MessageBean.STATUS_SENDING);
		final MessageStore store = MessageStore.getInstance();
		// Stored first as STATUS_SENDING so it shows at once; the same object is added again once
		// the post has finished.
		store.addMessage(message);
		// Captured on the caller's thread, so the post uses the client that was current when
		// sendMessage was called.
		final IrisApi api = getApi();
		executor.execute(() -> {
			// FAILED is the default, so both a non-2xx answer and an exception end as failed.
			int status = MessageBean.STATUS_FAILED;
			try {
				if (api.sendMessage(message).execute().isSuccessful()) {
					status = MessageBean.STATUS_SENT;
				}
			} catch (Exception e) {
				Logger.error(TAG, "send failed: " + e.getMessage(), e);
			}
			// The status is changed on the worker thread, on the same object that is already in
			// the store.
			message.setStatus(status);
			store.addMessage(message);
		});
	}

	/** Fetches the user's queued messages in the background and stores each one unread. */
	public void fetchNewMessages() {
		final IrisApi api = getApi();
		executor.execute(() -> {
			try {
				Response<List<MessageBean>> response = api.getMessages().execute();
				List<MessageBean> messages = response.body();
				// A failed, null or empty answer returns without touching the store or the sound
				// flag.
				if (!response.isSuccessful() || messages == null || messages.isEmpty()) {
					return;
				}
				// Set once for each non-empty batch, before any message is stored.
				AppUtils.pendingMessageSound = true;
				for (MessageBean m : messages) {
					m.setIsSender(false);
					m.setRead(false);
					m.setStatus(MessageBean.STATUS_SENT);
					// one-to-one windows are named after the other party (the sender), group windows keep theirs;
					// the contact is the sender either way (a group message comes with the group as its contact)
					if (m.getType() == null || !m.getType().toLowerCase(Locale.ROOT).startsWith("group")) {
						m.setWindowId(null);
					}
					m.setContactId(m.getFrom());
					MessageStore.getInstance().addMessage(m);
				}
			} catch (Exception e) {
				Logger.error(TAG, "fetching messages failed: " + e.getMessage(), e);
			}
		});
	}

	public ConfigDetailsBean getConfigDetails() {
		return configDetails;
	}

	/** Account id, e.g. "alice". */
	public String getUserId() {
		return userId;
	}

	/** Own IM JID, e.g. "alice@iris.example". */
	public String getLoggedInUserId() {
		return loggedInUserId;
	}

	public String getServerUrl() {
		// When nothing has set the URL yet, it is read lazily from the setting; a later setSession
		// overwrites it.
		if (serverUrl == null) {
			String url = PreferenceStore.getString("serverUrl", AppUtils.getAppContext().getString(R.string.server_url));
			serverUrl = url.endsWith("/") ? url : url + "/";
		}
		return serverUrl;
	}

	public HttpClientConfig getHttpClientConfig() {
		// Built fresh on each call, carrying the session that is current at that moment.
		return new HttpClientConfig(getServerUrl(), session, 10000, 20000);
	}

	/**
	 * Shares the instance lock with setSession, so a reset cannot interleave with a build.
	 */
	public synchronized OkHttpClient getClient() {
		if (client == null) {
			client = AppUtils.newHttpClientBuilder(getHttpClientConfig()).build();
		}
		return client;
	}

	public synchronized IrisApi getApi() {
		if (api == null) {
			api = new Retrofit.Builder().baseUrl(getServerUrl()).client(getClient())
					.addConverterFactory(GsonConverterFactory.create()).build().create(IrisApi.class);
		}
		return api;
	}

	/** A new server or session needs a new client (its interceptor carries the session). */
	private synchronized void setSession(String url, String newSession) {
		serverUrl = url;
		session = newSession;
		client = null;
		api = null;
	}
}
