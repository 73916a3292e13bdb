/*
 * Keeps the user's own presence and a cache of other users' presence keyed by lower-cased JID, and
 * maps presence types to labels and coloured dots. fetchPresence answers at once from the cache,
 * or with a pending presence, while a Retrofit call runs. Its callback fills the cache before
 * passing the response on, so a later fetch or redraw sees the fresh value. The display helpers
 * resolve a presence to a type through typeOf, which accepts either the show word or a localised
 * label and defaults to offline.
 */
package org.belrito.iris.manager;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.PresenceBean.PresenceType;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Presence: the user's own, other users' (fetched and cached), and its label and coloured dot. */
public class GoogleApiManager {
	private static final GoogleApiManager INSTANCE = new GoogleApiManager();
	/**
	 * A concurrent map, so writes from the request's callback and reads from fetchPresence need no
	 * extra locking.
	 */
	private final Map<String, PresenceBean> cache = new ConcurrentHashMap<>();
	private volatile PresenceBean ownPresence;

	public static GoogleApiManager getInstance() {
		return INSTANCE;
	}

	/** The show word of a presence type, as PresenceBean(String) takes it. */
	public static String toPresenceString(PresenceType type) {
		return type.getValue();
	}

	public PresenceBean getOwnPresence() {
		return ownPresence;
	}

	public void setOwnPresence(PresenceBean presence) {
		ownPresence = presence;
	}

	/**
	 * Returns the cached presence of jid (or a pending one) and asks the server; the answer updates the cache, then
	 * reaches callback. A phone number (no JID: an SMS window) has no presence to ask for, and no answer comes.
	 */
	public PresenceBean fetchPresence(String jid, final Callback<PresenceInfoResponse> callback) {
		// String.valueOf turns a null jid into "null", which has no "@", so a null jid takes the
		// path that sends no request.
		final String key = String.valueOf(jid).toLowerCase(Locale.ROOT);
		PresenceBean cached = cache.get(key);
		// Without a "@" no request is sent and callback is never called.
		if (!key.contains("@")) {
			return cached != null ? cached : new PresenceBean(toPresenceString(PresenceType.PRESENCE_PENDING));
		}
		HttpClientManager.getInstance().getApi().getPresence(jid).enqueue(new Callback<PresenceInfoResponse>() {
			@Override
			public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
				PresenceInfoResponse body = response.body();
				// Only the first user of the answer is cached; an empty or missing list keeps the
				// old entry, but callback still gets the response.
				if (body != null && body.getUsers() != null && !body.getUsers().isEmpty() && body.getUsers().get(0) != null) {
					cache.put(key, body.getUsers().get(0));
				}
				if (callback != null) {
					callback.onResponse(call, response);
				}
			}

			@Override
			public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
				if (callback != null) {
					callback.onFailure(call, t);
				}
			}
		});
		// The value returned is the state before this request; the fresh one arrives later through
		// callback and the cache.
		return cached != null ? cached : new PresenceBean(toPresenceString(PresenceType.PRESENCE_PENDING));
	}

	public String getLocationText(PresenceBean presence) {
		return presence == null ? null : presence.getLocation();
	}

	public String getPresenceLabel(PresenceType type) {
		int res;
		switch (type) {
		case PRESENCE_ONLINE: res = R.string.presence_online; break;
		case PRESENCE_AWAY: res = R.string.presence_away; break;
		case PRESENCE_DND: res = R.string.presence_dnd; break;
		case PRESENCE_PENDING: res = R.string.presence_pending; break;
		default: res = R.string.presence_offline; break;
		}
		return AppUtils.getAppContext().getString(res);
	}

	/** Sets the view's background to a dot coloured by the presence; style 2 (side menu) is larger than style 1 (toolbar). */
	public void setPresenceIcon(View view, PresenceBean presence, int style) {
		int color;
		switch (typeOf(presence)) {
		case PRESENCE_ONLINE: color = R.color.presence_online_color; break;
		case PRESENCE_AWAY: color = R.color.presence_away_color; break;
		case PRESENCE_DND: color = R.color.presence_dnd_color; break;
		case PRESENCE_PENDING: color = R.color.presence_pending_color; break;
		default: color = R.color.presence_offline_color; break;
		}
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Branding.getColor(view.getContext(), color));
		// Size in pixels from dp: at density 2.0, style 2 gives round(2.0*14) = 28 px, and any
		// other style gives 10 dp, i.e. 20 px.
		int size = Math.round(view.getResources().getDisplayMetrics().density * (style == 2 ? 14 : 10));
		dot.setSize(size, size);
		view.setBackground(dot);
	}

	public void showPresenceIcon(View view, PresenceBean presence, int style) {
		setPresenceIcon(view, presence, style);
	}

	/** Shows the presence label, followed by the status text when withStatus is set. */
	public void setPresenceText(TextView view, PresenceBean presence, boolean withStatus) {
		String text = getPresenceLabel(typeOf(presence));
		if (withStatus && presence != null && !TextUtils.isEmpty(presence.getStatus())) {
			text += " - " + presence.getStatus();
		}
		view.setText(text);
	}

	public void showStatusText(TextView view, PresenceBean presence, boolean withStatus) {
		setPresenceText(view, presence, withStatus);
	}

	/** The type of a presence whose show value is a show word or a label; offline when unknown. */
	private PresenceType typeOf(PresenceBean presence) {
		String show = presence == null ? null : presence.getShow();
		if (!TextUtils.isEmpty(show)) {
			for (PresenceType type : PresenceType.values()) {
				// Each type is tried against its show word and its localised label, so a label
				// stored as the show value still maps back; the first match in enum order wins.
				if (show.equalsIgnoreCase(type.getValue()) || show.equalsIgnoreCase(getPresenceLabel(type))) {
					return type;
				}
			}
		}
		// A null presence, an empty show value or unmatched text all count as offline.
		return PresenceType.PRESENCE_OFFLINE;
	}
}
