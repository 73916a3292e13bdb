/*
 * Binds one conversation's messages to two row layouts, picked by whether AppUtils says the
 * message is mine. Each bind rebuilds the bubble background, hides a body that only stands for an
 * attachment, highlights search hits, and sets up the error mark or the sender line and avatar,
 * then the attachment frame. Clicks go to the caller's listener, which tells the views apart by
 * the tags set here. A broadcast receiver swaps in the stored copy of a message whose transfer
 * progressed and then redraws. Sender names are cached until reset.
 */
package org.belrito.iris.sidemenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.UCETB.Android.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.attachments.AttachmentConstants;
import org.belrito.iris.attachments.AttachmentConstants.AttachmentState;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.image.AvatarLoader;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.model.ChatItem;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

/**
 * Message bubbles of one conversation: mine on the right, theirs on the left with the sender.
 * Clicks on the sender, the error mark and the attachment views go to the given listener, with
 * the tags it reads (MessageBean, or the attachment id on the attachment frame).
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.RowHolder> {

	/**
	 * View types: getItemViewType returns them and onCreateViewHolder picks the layout from them.
	 */
	private static final int MINE = 0, THEIRS = 1;

	private final FragmentActivity activity;
	/**
	 * The caller's list itself; clearItems and addItems change it in place and neither notifies
	 * the adapter, so the caller must.
	 */
	private final ArrayList<ChatItem> items;
	private final String searchQuery;
	private final View.OnClickListener listener;
	/** Sender names resolved for this load; reset() drops them so contact changes show. */
	private final Map<String, String> senderNames = new HashMap<>();

	/** Refreshes the rows on "download_upload_progress", taking the stored copy of the message named in "msgId". */
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a msgId, or when the store has no such message, nothing is replaced, but the
			// list still redraws.
			String msgId = intent.getStringExtra("msgId");
			MessageBean stored = msgId == null ? null : MessageStore.getInstance().getMessage(msgId);
			for (int i = 0; stored != null && i < items.size(); i++) {
				// Every row carrying that id is replaced, so duplicate rows stay in step.
				if (items.get(i) instanceof MessageBean && msgId.equals(((MessageBean) items.get(i)).getMsgId())) {
					items.set(i, stored);
				}
			}
			notifyDataSetChanged();
		}
	};

	public ChatAdapter(FragmentActivity activity, int mode, ArrayList<ChatItem> items, String searchQuery,
			View.OnClickListener listener, RecyclerView list) {
		this.activity = activity;
		this.items = items;
		this.searchQuery = searchQuery;
		this.listener = listener;
	}

	public BroadcastReceiver getProgressReceiver() {
		return progressReceiver;
	}

	public void reset() {
		senderNames.clear();
	}

	public void clearItems() {
		items.clear();
	}

	public void addItems(List<ChatItem> newItems) {
		items.addAll(newItems);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every item must be a MessageBean; any other ChatItem throws ClassCastException here and
		// in onBindViewHolder.
		return AppUtils.isSentByMe((MessageBean) items.get(position)) ? MINE : THEIRS;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = viewType == MINE ? R.layout.chat_row_mine : R.layout.chat_row_theirs;
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder h, int position) {
		MessageBean m = (MessageBean) items.get(position);
		// Mine rows have no profile view, so findViewById left it null, and that tells the two
		// layouts apart.
		boolean mine = h.profile == null;
		GradientDrawable bubble = new GradientDrawable();
		// 12 dp in pixels, e.g. 36 px at density 3.
		bubble.setCornerRadius(12 * activity.getResources().getDisplayMetrics().density);
		bubble.setColor(Branding.getColor(activity, mine ? R.color.PrimaryButtonReverse : R.color.IncomingChatBalloonBackground));
		h.bubble.setBackground(bubble);

		AttachmentBean a = m.getAttachments() == null || m.getAttachments().isEmpty() ? null : m.getAttachments().get(0);
		String body = m.getBody();
		// The body is hidden when it is empty, or when it is just the attachment placeholder and
		// an attachment exists.
		boolean hideBody = TextUtils.isEmpty(body) || (a != null && AttachmentConstants.ATTACHMENT_BODY.equals(body));
		h.text.setVisibility(hideBody ? View.GONE : View.VISIBLE);
		h.text.setText(highlight(body));
		// A zero or negative timestamp shows no time.
		h.time.setText(m.getCreatedTs() > 0 ? DateFormat.getTimeFormat(activity).format(new Date(m.getCreatedTs())) : "");

		if (mine) {
			// A failed attachment is retried from its own icon; the mark resends text.
			boolean failed = m.getStatus() == MessageBean.STATUS_FAILED && a == null;
			h.error.setVisibility(failed ? View.VISIBLE : View.GONE);
			h.error.setTag(m);
			h.error.setOnClickListener(failed ? listener : null);
		} else {
			String name = senderName(m);
			// Any type other than chat or SMS, in any case, counts as a group, and only group rows
			// show the sender line.
			boolean group = !"chat".equalsIgnoreCase(m.getType()) && !"SMS".equalsIgnoreCase(m.getType());
			h.sender.setVisibility(group && !TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
			h.sender.setText(name);
			h.profile.setTag(m);
			h.profile.setOnClickListener(listener);
			AvatarLoader.getInstance(activity).loadAvatar(m.getFrom(), new AvatarDrawable(activity, name), h.profile,
					R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
		}
		bindAttachment(h, m, a);
	}

	/**
	 * The image opens on click once the file is here (my own file, or downloaded). The icon
	 * downloads a file that has a url, or retries a failed upload.
	 */
	private void bindAttachment(RowHolder h, MessageBean m, AttachmentBean a) {
		// Only the first attachment of a message is shown.
		h.attachment.setVisibility(a == null ? View.GONE : View.VISIBLE);
		if (a == null) {
			return;
		}
		int state = a.getState();
		String location = a.getFileLocation();
		// The file counts as here when it has a location and is either downloaded or sent by me;
		// only then does the image load and take clicks.
		boolean local = !TextUtils.isEmpty(location) && (state == AttachmentState.STATE_DOWNLOADED.ordinal() || AppUtils.isSentByMe(m));
		boolean hasUrl = a.getOriginal() != null && !TextUtils.isEmpty(a.getOriginal().getUrl());
		boolean retry = state == AttachmentState.STATE_UPLOAD_ERROR.ordinal();
		boolean busy = state == AttachmentState.STATE_UPLOAD_INPROGRESS.ordinal() || state == AttachmentState.STATE_DOWNLOAD_INPROGRESS.ordinal();
		h.attachment.setTag(a.getAttachmentId());
		h.image.setOnClickListener(local ? listener : null);
		h.image.setClickable(local);
		if (local) {
			Glide.with(activity.getApplicationContext()).load(location).into(h.image);
		} else {
			// Cancels any earlier load, so a recycled row doesn't show another message's image.
			Glide.with(activity.getApplicationContext()).clear(h.image);
			h.image.setImageDrawable(null);
		}
		h.download.setTag(m);
		h.download.setOnClickListener(listener);
		h.download.setImageResource(retry ? android.R.drawable.ic_popup_sync : android.R.drawable.stat_sys_download);
		// E.g. a received file with a url, not downloaded and not busy, shows the download icon;
		// an upload error always shows the retry icon; a busy transfer shows only progress.
		h.download.setVisibility(retry || (!local && hasUrl && !busy) ? View.VISIBLE : View.GONE);
		h.progress.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	/** Guest name, contact display name, or the sender id (room nickname or JID). */
	private String senderName(MessageBean m) {
		if (!TextUtils.isEmpty(m.getGuestFirst()) || !TextUtils.isEmpty(m.getGuestLast())) {
			return AppUtils.formatGuestName(m.getGuestFirst(), m.getGuestLast());
		}
		// The participant field, when set, names the sender instead of from.
		String id = TextUtils.isEmpty(m.getParticipant()) ? m.getFrom() : m.getParticipant();
		if (id == null) {
			return null;
		}
		// Cached per id, including the raw-id fallback, so the roster is scanned once per sender
		// until reset.
		String name = senderNames.get(id);
		if (name == null) {
			Contact c = ContactManager.getInstance().getContact(id);
			name = c != null ? AppUtils.getDisplayName(c) : id;
			senderNames.put(id, name);
		}
		return name;
	}

	/** The body with every case-insensitive hit of the search query on the highlight colour. */
	private CharSequence highlight(String body) {
		if (TextUtils.isEmpty(searchQuery) || TextUtils.isEmpty(body)) {
			return body;
		}
		SpannableString s = new SpannableString(body);
		int n = searchQuery.length();
		// Tries every start position; i + n <= length keeps regionMatches inside the body.
		for (int i = 0; i + n <= body.length(); i++) {
			if (body.regionMatches(true, i, searchQuery, 0, n)) {
				s.setSpan(new BackgroundColorSpan(Branding.getColor(activity, R.color.HighlightBackground)), i, i + n,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Jumps past a hit so spans never overlap: "aa" in "aaaa" marks 0 to 2 and 2 to 4.
				i += n - 1;
			}
		}
		return s;
	}

	/** Views of one row; profile and sender exist only on theirs, error only on mine. */
	static class RowHolder extends RecyclerView.ViewHolder {
		/**
		 * Views missing from a layout stay null; onBindViewHolder reads error only on mine rows
		 * and sender and profile only on theirs.
		 */
		final View bubble, attachment;
		final TextView text, time, sender;
		final ImageView profile, error, image, download;
		final ProgressBar progress;

		RowHolder(View v) {
			super(v);
			bubble = v.findViewById(R.id.chatBubble);
			attachment = v.findViewById(R.id.chatAttachment);
			text = (TextView) v.findViewById(R.id.chatText);
			time = (TextView) v.findViewById(R.id.chatTime);
			sender = (TextView) v.findViewById(R.id.chatSender);
			profile = (ImageView) v.findViewById(R.id.chatProfile);
			error = (ImageView) v.findViewById(R.id.msgSendErrorImg);
			image = (ImageView) v.findViewById(R.id.attachment_image);
			download = (ImageView) v.findViewById(R.id.attachment_download_icon);
			progress = (ProgressBar) v.findViewById(R.id.chatAttachmentProgress);
		}
	}
}
