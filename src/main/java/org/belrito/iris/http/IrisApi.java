/*
 * HTTP endpoints that Retrofit turns into Call objects, which do nothing until they are executed
 * or enqueued. Request and response bodies are mapped to JSON by the Gson converter that
 * HttpClientManager installs. The paths have no leading slash, so they resolve beneath the base
 * URL's own path.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit interface for the server's JSON endpoints (paths relative to the server URL). */
public interface IrisApi {
	@POST("signin")
	Call<SignInResponse> signIn(@Body Map<String, String> body);

	@POST("signout")
	Call<Void> signOut();

	/** Answers {"token": ...}. */
	@POST("hub/token")
	Call<Map<String, String>> hubToken();

	/** Answers {"msgId": ...}. */
	@POST("messages")
	Call<Map<String, String>> sendMessage(@Body MessageBean message);

	/**
	 * Returns the messages waiting for this user; fetchNewMessages treats an empty list as nothing
	 * new.
	 */
	@GET("messages")
	Call<List<MessageBean>> getMessages();

	@GET("presence")
	Call<PresenceInfoResponse> getPresence(@Query("jid") String jid);

	@GET("rooms/{roomId}")
	Call<RoomInfo> getRoom(@Path("roomId") String roomId);

	@POST("rooms/{roomId}/join")
	Call<RoomInfo> joinRoom(@Path("roomId") String roomId);

	@POST("rooms/{roomId}/leave")
	Call<RoomInfo> leaveRoom(@Path("roomId") String roomId);

	/** Body of a successful sign-in. */
	class SignInResponse {
		/**
		 * Gson fills the public fields by name; any key missing from the JSON leaves null, false
		 * or 0, so both counters become 0.
		 */
		public String session, userId, impId, firstName, lastName, phone;
		public PresenceBean presence;
		public int voicemailCount, callHistoryCount;
		public List<SystemNotificationBean> notifications;
		public List<Contact> contacts;
		public DynamicBrandingResponse branding;
		public Map<String, VCardBean> vcards;
		public ConfigDetailsBean config;
	}

	/** A room: owner, state, participants and its links. */
	class RoomInfo {
		public String roomId, owner, guestJoinLink, invitationLink;
		public boolean active;
		public List<MUCParticipant> participants;
	}
}
