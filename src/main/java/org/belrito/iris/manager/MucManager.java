/*
 * Caches room info from the server keyed by lower-cased room id, and derives from it whether the
 * user is in a room, who takes part and the user's own room links. joinRoom runs on an Rx io
 * thread, while leaveRoom and fetchRoomInfo run one at a time on a private single-thread executor.
 * Answers pass through store, which tells observers only when the active flag or the participant
 * list changed. Every notification is posted to the main thread as a room-list Uri and a
 * participant-list Uri. clear ends a session by dropping both rooms and observers.
 */
package org.belrito.iris.manager;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.UCETB.Android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.google.gson.Gson;

import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.http.IrisApi;
import org.belrito.iris.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Rooms (multi-user chats): join, leave, info, participants and links; observers hear of room and participant changes. */
public class MucManager {
	private static final String TAG = "MucManager";
	private static final MucManager INSTANCE = new MucManager();
	private final Map<String, IrisApi.RoomInfo> rooms = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so the main-thread loop in notifyObservers can iterate while other threads
	 * add or remove observers.
	 */
	private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
	/**
	 * One worker thread, so a leave and a fetch finish in the order they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static MucManager getInstance() {
		return INSTANCE;
	}

	public void registerObserver(ContentObserver observer) {
		// An observer that is already present is not added again, so it hears each change once.
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregisterObserver(ContentObserver observer) {
		observers.remove(observer);
	}

	/** Drops the rooms and the observers of a session that ends (sign-out). */
	public void clear() {
		rooms.clear();
		observers.clear();
	}

	/** Whether the user is in the room and the room is active. */
	public boolean isRoomActive(String roomId) {
		IrisApi.RoomInfo room = rooms.get(key(roomId));
		// Needs both the server's active flag and the user's JID among the participants.
		return room != null && room.active && isInRoom(roomId);
	}

	/** Whether the user's own JID is among the room's participants. */
	public boolean isInRoom(String roomId) {
		String me = HttpClientManager.getInstance().getLoggedInUserId();
		for (MUCParticipant p : getParticipants(roomId)) {
			// JIDs compare case-insensitively; with no logged-in user nothing matches.
			if (p != null && me != null && me.equalsIgnoreCase(p.getJid())) {
				return true;
			}
		}
		return false;
	}

	public List<MUCParticipant> getParticipants(String roomId) {
		IrisApi.RoomInfo room = rooms.get(key(roomId));
		// An unknown room gives a fresh empty list; a known room gives its cached list itself.
		return room == null || room.participants == null ? new ArrayList<>() : room.participants;
	}

	/** Joins the room at the server (on an io thread, answering on the main thread) and emits the room id. */
	public Observable<String> joinRoom(FragmentActivity activity, String contactJid, final String roomId, String nickname) {
		// fromCallable defers the request until subscription, and an IOException thrown inside
		// reaches the subscriber's onError.
		return Observable.fromCallable(() -> {
			if (TextUtils.isEmpty(roomId)) {
				throw new IOException("no room to join");
			}
			Response<IrisApi.RoomInfo> response = HttpClientManager.getInstance().getApi().joinRoom(roomId).execute();
			if (!response.isSuccessful() || response.body() == null) {
				throw new IOException("join " + roomId + " refused: " + response.code());
			}
			// The join answer is marked active before it is stored, so isRoomActive holds right
			// after joining if the user is listed.
			response.body().active = true;
			store(roomId, response.body());
			return roomId;
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	/** Leaves the room in the background; observers are told afterwards unless silent. */
	public void leaveRoom(final String roomId, final boolean silent) {
		executor.execute(() -> {
			try {
				Response<IrisApi.RoomInfo> response = HttpClientManager.getInstance().getApi().leaveRoom(roomId).execute();
				if (response.isSuccessful() && response.body() != null) {
					// Put directly rather than through store, so only the notification below,
					// which ignores whether anything changed, tells observers.
					rooms.put(key(roomId), response.body());
				}
			} catch (Exception e) {
				Logger.error(TAG, "leave " + roomId + " failed: " + e.getMessage(), e);
			}
			// Observers are told even when the request failed, unless silent is set.
			if (!silent) {
				notifyObservers(R.string.mucroomlistupdate);
				notifyObservers(R.string.mucparticipantlistupdate);
			}
		});
	}

	/** Fetches the room's info and participants in the background, then runs onLoaded (if any) on the main thread. */
	public void fetchRoomInfo(final String roomId, final Runnable onLoaded) {
		executor.execute(() -> {
			try {
				Response<IrisApi.RoomInfo> response = HttpClientManager.getInstance().getApi().getRoom(roomId).execute();
				if (response.isSuccessful() && response.body() != null) {
					store(roomId, response.body());
				}
			} catch (Exception e) {
				Logger.error(TAG, "room info of " + roomId + " failed: " + e.getMessage(), e);
			}
			// onLoaded runs whether the fetch succeeded or not.
			if (onLoaded != null) {
				new Handler(Looper.getMainLooper()).post(onLoaded);
			}
		});
	}

	/** Guest join link of the user's own room. */
	public String getGuestJoinLink() {
		IrisApi.RoomInfo room = rooms.get(key(ownRoomId()));
		return room == null ? null : room.guestJoinLink;
	}

	/** Invitation link of the user's own room. */
	public String getMyRoomInvitationLink() {
		IrisApi.RoomInfo room = rooms.get(key(ownRoomId()));
		return room == null ? null : room.invitationLink;
	}

	private static String ownRoomId() {
		HttpClientManager http = HttpClientManager.getInstance();
		// No logged-in user gives a null room id, so the link getters look up key(null).
		return http.getLoggedInUserId() == null ? null : AppUtils.getRoomId(http.getUserId(), http.getLoggedInUserId());
	}

	/** Observers hear only of a changed active state or participant list (an open room answers each with a fetch). */
	private void store(String roomId, IrisApi.RoomInfo room) {
		IrisApi.RoomInfo old = rooms.put(key(roomId), room);
		Gson gson = new Gson();
		// Participant lists are compared by their Gson JSON, so the same content in the same order
		// counts as unchanged; a room's first store always notifies.
		if (old == null || old.active != room.active || !gson.toJson(old.participants).equals(gson.toJson(room.participants))) {
			notifyObservers(R.string.mucroomlistupdate);
			notifyObservers(R.string.mucparticipantlistupdate);
		}
	}

	private static String key(String roomId) {
		// Lower-casing makes room ids case-insensitive across all lookups.
		return roomId == null ? "" : roomId.toLowerCase(Locale.ROOT);
	}

	private void notifyObservers(int uriRes) {
		// The Uri is built from the string resource before posting; observers get it on the main
		// thread.
		final Uri uri = Uri.parse(AppUtils.getAppContext().getString(uriRes));
		new Handler(Looper.getMainLooper()).post(() -> {
			for (ContentObserver observer : observers) {
				observer.onChange(false, uri);
			}
		});
	}
}
