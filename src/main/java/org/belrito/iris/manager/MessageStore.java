/*
 * Keeps every message in memory keyed by msg id, assigns each to a conversation window, and
 * answers window, conversation-list, unread and attachment queries by scanning that map. All reads
 * and writes lock on the store. Notifications are sent after the lock is left and are posted to
 * the main thread, where every registered ContentObserver gets the Uri, whatever key it registered
 * under. Observers are kept per key as stacks, so the newest registration under a key is dropped
 * first. ContactManager also calls notifyChange to announce contact and vCard updates.
 */
package org.belrito.iris.manager;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.JID;

import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ChatMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** In-memory message store: messages by id, grouped by window id; observers hear of every change. */
public class MessageStore {
	private static final MessageStore INSTANCE = new MessageStore();
	/**
	 * Insertion order, so scans see messages in the order first stored; replacing an id keeps its
	 * original slot.
	 */
	private final Map<String, MessageBean> messages = new LinkedHashMap<>();
	/**
	 * A stack per key: registerObserver pushes on the front and unregisterObserver polls from the
	 * front.
	 */
	private final Map<String, LinkedList<ContentObserver>> observers = new LinkedHashMap<>();

	public static MessageStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the message (replacing one with the same id), filling a missing msg id, window id and contact id (the
	 * other party: the conversation reads its name, profile and call target from it), and a missing member list from
	 * the members (sending fills only these; the conversation reads the member list).
	 */
	public void addMessage(MessageBean message) {
		// Defaults are filled under the lock and before the put, so readers never see a stored
		// message without its id.
		synchronized (this) {
			if (TextUtils.isEmpty(message.getMsgId())) {
				message.setMsgId(UUID.randomUUID().toString());
			}
			if (TextUtils.isEmpty(message.getWindowId())) {
				// Derived from type and direction by windowIdOf; it stays null when the other
				// party is null, and window queries then skip the message.
				message.setWindowId(windowIdOf(message));
			}
			if (TextUtils.isEmpty(message.getContactId())) {
				// The other party: the recipient of a sent message, the sender of a received one.
				message.setContactId(message.isSender() ? message.getTo() : message.getFrom());
			}
			// Only when no member list was given: each JID of getMembers becomes a ChatMember with
			// null as its second argument.
			if (message.getMemberList() == null && message.getMembers() != null) {
				List<ChatMember> members = new ArrayList<>();
				for (JID jid : message.getMembers()) {
					members.add(new ChatMember(jid.getJid(), null));
				}
				message.setMemberList(members);
			}
			// A message with the same msg id replaces the earlier entry.
			messages.put(message.getMsgId(), message);
		}
		// Called outside the lock; the post reaches observers later, on the main thread.
		notifyObservers();
	}

	public synchronized MessageBean getMessage(String msgId) {
		return msgId == null ? null : messages.get(msgId);
	}

	/** Messages of a window, oldest first. */
	public synchronized List<MessageBean> getMessages(String windowId) {
		List<MessageBean> list = new ArrayList<>();
		for (MessageBean m : messages.values()) {
			// Window ids compare case-insensitively; a null windowId gives an empty list.
			if (windowId != null && windowId.equalsIgnoreCase(m.getWindowId())) {
				list.add(m);
			}
		}
		// Collections.sort is stable, so messages with equal timestamps keep insertion order.
		Collections.sort(list, (a, b) -> Long.compare(a.getCreatedTs(), b.getCreatedTs()));
		return list;
	}

	/** The latest bubble (non-empty) message of each window, newest first. */
	public synchronized List<MessageBean> getConversations() {
		Map<String, MessageBean> latest = new HashMap<>();
		for (MessageBean m : messages.values()) {
			// A message with an empty body never stands for its window in the list.
			if (!TextUtils.isEmpty(m.getBody()) && m.getWindowId() != null) {
				String key = m.getWindowId().toLowerCase(Locale.ROOT);
				MessageBean last = latest.get(key);
				// Using >= lets the message seen later in insertion order win a timestamp tie.
				if (last == null || m.getCreatedTs() >= last.getCreatedTs()) {
					latest.put(key, m);
				}
			}
		}
		List<MessageBean> list = new ArrayList<>(latest.values());
		// Newest first, because b is compared with a.
		Collections.sort(list, (a, b) -> Long.compare(b.getCreatedTs(), a.getCreatedTs()));
		return list;
	}

	public synchronized int getUnreadCount() {
		return getUnreadCount(null);
	}

	/** Unread received messages of a window (all windows when windowId is null). */
	public synchronized int getUnreadCount(String windowId) {
		int count = 0;
		for (MessageBean m : messages.values()) {
			// My own messages never count as unread.
			if (!m.isRead() && !m.isSender() && (windowId == null || windowId.equalsIgnoreCase(m.getWindowId()))) {
				count++;
			}
		}
		return count;
	}

	/** Marks every message of the window read (mode 2, the only one used, means all). */
	public void markAsRead(String windowId, int mode) {
		// Stays false when nothing was unread, so observers then hear nothing.
		boolean changed = false;
		synchronized (this) {
			for (MessageBean m : messages.values()) {
				if (!m.isRead() && windowId != null && windowId.equalsIgnoreCase(m.getWindowId())) {
					m.setRead(true);
					changed = true;
				}
			}
		}
		if (changed) {
			notifyObservers();
		}
	}

	/** The attachment with this id, from whichever message carries it. */
	public synchronized AttachmentBean getAttachment(String attachmentId) {
		for (MessageBean m : messages.values()) {
			if (m.getAttachments() != null) {
				for (AttachmentBean a : m.getAttachments()) {
					if (a != null && attachmentId != null && attachmentId.equals(a.getAttachmentId())) {
						return a;
					}
				}
			}
		}
		return null;
	}

	public synchronized void registerObserver(String key, ContentObserver observer) {
		// The same observer pushed twice under one key, or under two keys, is notified once per
		// push.
		observers.computeIfAbsent(key, k -> new LinkedList<>()).push(observer);
	}

	/** Drops the latest observer registered under key: a window opened over another of its kind stops first. */
	public synchronized void unregisterObserver(String key) {
		if (observers.containsKey(key)) {
			// poll removes the head, the most recent push; an empty stack does nothing, and an
			// unknown key is skipped.
			observers.get(key).poll();
		}
	}

	/** Empties the store at sign-out; its observers hear of it once, then are dropped with the session. */
	public void clear() {
		synchronized (this) {
			messages.clear();
		}
		notifyObservers();
		synchronized (this) {
			observers.clear();
		}
	}

	/** One-to-one windows are named after the other party, group windows after their address; lower-cased. */
	private static String windowIdOf(MessageBean m) {
		// A type starting with "group" in any case, e.g. "groupchat", names the window after the
		// recipient even for a received message.
		boolean group = m.getType() != null && m.getType().toLowerCase(Locale.ROOT).startsWith("group");
		String other = group || m.isSender() ? m.getTo() : m.getFrom();
		return other == null ? null : other.toLowerCase(Locale.ROOT);
	}

	/** Tells every observer, on the main thread, with the messageupdate Uri. */
	private void notifyObservers() {
		notifyChange(Uri.parse(AppUtils.getAppContext().getString(R.string.messageupdate)));
	}

	/** Tells every observer of the store, on the main thread, of a change named by {@code uri} (messages, contacts, vCards). */
	public void notifyChange(final Uri uri) {
		// Always posted, never run inline, so observers hear of a change only after the current
		// main-thread work finishes.
		new Handler(Looper.getMainLooper()).post(() -> {
			// The observers are copied under the lock and called outside it, so an observer may
			// register or unregister inside onChange.
			List<ContentObserver> list = new ArrayList<>();
			synchronized (MessageStore.this) {
				for (List<ContentObserver> registered : observers.values()) {
					list.addAll(registered);
				}
			}
			for (ContentObserver observer : list) {
				observer.onChange(false, uri);
			}
		});
	}
}
