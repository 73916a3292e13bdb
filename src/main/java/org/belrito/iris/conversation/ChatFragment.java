/*
 * Shows one row per conversation, taken from MessageStore.getConversations, each with its title,
 * body and unread badge; tapping a row asks HomeScreenActivity to open that message. A store
 * observer registered between onStart and onStop re-posts reload to the main thread. reload
 * replaces the rows, toggles the empty view, clears the pending receive-sound flag, and refreshes
 * the side menu's unread badge. markAsRead and onChatClosed are entry points for other screens to
 * refresh a row or the whole list.
 */
package org.belrito.iris.conversation;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.UCETB.Android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.sidemenu.SideMenuAdapter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

/**
 * The conversation list (landing page): the latest message of each window, newest first, with its unread count;
 * a tap opens the conversation. Reloads on message store changes.
 */
public class ChatFragment extends Fragment {

	public static final String TAG = ChatFragment.class.getSimpleName();

	/**
	 * Main-thread handler shared by the observer's callbacks and its re-posted reloads.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced wholesale by reload. The adapter reads it by position.
	 */
	private final List<MessageBean> rows = new ArrayList<>();
	private RecyclerView list;
	private TextView emptyView;
	private final ContentObserver observer = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Re-posting rather than reloading inline lets the store's other observers for the
			// same change run first.
			handler.post(ChatFragment.this::reload);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_list, container, false);
		emptyView = (TextView) view.findViewById(R.id.conversation_empty);
		list = (RecyclerView) view.findViewById(R.id.conversation_recycler);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(new RowAdapter());
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered under TAG, which is also the key that onStop uses to remove it.
		MessageStore.getInstance().registerObserver(TAG, observer);
		// Reloads on every start, so changes made while stopped are picked up.
		reload();
	}

	@Override
	public void onStop() {
		MessageStore.getInstance().unregisterObserver(TAG);
		super.onStop();
	}

	/**
	 * The store has already marked the window read (mode is the store's); this refreshes its row.
	 */
	public void markAsRead(String windowId, int mode) {
		// Every row of the window is refreshed, and window ids compare ignoring case.
		for (int i = 0; list != null && i < rows.size(); i++) {
			if (windowId != null && windowId.equalsIgnoreCase(rows.get(i).getWindowId())) {
				list.getAdapter().notifyItemChanged(i);
			}
		}
		refreshBadge();
	}

	public void onChatClosed(boolean refresh) {
		if (refresh) {
			reload();
		}
	}

	private void reload() {
		// Calls that arrive before the view exists or after detach are ignored.
		if (list == null || getActivity() == null) {
			return;
		}
		// Posted after the store's observers ran: an open conversation has played the receive sound by now, and
		// messages that came with none open are seen here, so the sound is not left pending for the next opened one.
		AppUtils.pendingMessageSound = false;
		rows.clear();
		rows.addAll(MessageStore.getInstance().getConversations());
		list.getAdapter().notifyDataSetChanged();
		emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		refreshBadge();
	}

	/**
	 * The side menu's unread-messages badge follows the list.
	 */
	private void refreshBadge() {
		if (getActivity() instanceof HomeScreenActivity) {
			SideMenuAdapter adapter = ((HomeScreenActivity) getActivity()).getSideMenuAdapter();
			// A missing adapter or an absent messages item gives -1, and then nothing is
			// refreshed.
			int pos = adapter == null ? -1 : adapter.findPositionById(getResources().getInteger(R.integer.menu_message_id));
			if (pos >= 0) {
				adapter.notifyItemChanged(pos);
			}
		}
	}

	private void onRowClick(View row) {
		if (getActivity() instanceof HomeScreenActivity) {
			((HomeScreenActivity) getActivity()).openMessage((MessageBean) row.getTag());
		}
	}

	/**
	 * The other party's name; for a group chat the room's owner (own room: "My room").
	 */
	private String titleOf(MessageBean m) {
		// The other party is the recipient for sent messages, else the sender.
		String other = m.isSender() ? m.getTo() : m.getFrom();
		if (!"groupchat".equalsIgnoreCase(m.getType())) {
			return nameOf(other);
		}
		String room = m.getWindowId() != null ? m.getWindowId() : other;
		// A "room-" prefix is stripped, so window "room-alice" has owner "alice". Other ids are
		// used as they are.
		String owner = room != null && room.startsWith("room-") ? room.substring(5) : room;
		// The owner is compared with the logged-in user id ignoring case.
		if (owner != null && owner.equalsIgnoreCase(HttpClientManager.getInstance().getLoggedInUserId())) {
			return getString(R.string.my_room);
		}
		return String.format(getString(R.string.others_room), nameOf(owner));
	}

	private String nameOf(String jid) {
		Contact contact = jid == null ? null : ContactManager.getInstance().getContact(jid);
		// Without a known contact the raw id is shown.
		return contact != null ? AppUtils.getDisplayName(contact) : jid;
	}

	/**
	 * Rows of the conversation list.
	 */
	private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
			row.setOnClickListener(ChatFragment.this::onRowClick);
			// The badge colour is set once per created row. Binding only changes its text and
			// visibility.
			row.findViewById(R.id.conversation_unread).setBackgroundColor(Branding.getColor(parent.getContext(), R.color.PrimaryButton));
			return new RecyclerView.ViewHolder(row) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			MessageBean m = rows.get(position);
			View row = holder.itemView;
			row.setTag(m);
			((TextView) row.findViewById(R.id.conversation_title)).setText(titleOf(m));
			((TextView) row.findViewById(R.id.conversation_body)).setText(m.getBody());
			// Counted per window at bind time, and a count of 0 hides the badge.
			int unread = MessageStore.getInstance().getUnreadCount(m.getWindowId());
			TextView badge = (TextView) row.findViewById(R.id.conversation_unread);
			badge.setText(String.valueOf(unread));
			badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}
	}
}
