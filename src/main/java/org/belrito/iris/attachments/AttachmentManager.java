/*
 * Uploads a message attachment on a background thread and sends the message once the server
 * returns a url. It also creates thumbnail data from an image's bounds and prepares stored
 * attachments for a retry. Each state change is written to the bean as an ordinal, set on the
 * message and sent as a local broadcast, so chat rows can follow upload progress.
 * getAttachmentForMessage hands back file: uris, which upload turns back into plain paths before
 * storing; openStream reads both forms.
 */
package org.belrito.iris.attachments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.request.SendMessageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.belrito.iris.attachments.AttachmentConstants.AttachmentState;
import org.belrito.iris.attachments.AttachmentConstants.ThumbnailOptions;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentData;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.util.AppUtils;
import org.json.JSONObject;

/** Uploads attachments to the server and sends the message that carries them. */
public final class AttachmentManager {

	private static final String TAG = "AttachmentManager";
	private static final AttachmentManager INSTANCE = new AttachmentManager();

	private AttachmentManager() {
	}

	public static AttachmentManager getInstance() {
		return INSTANCE;
	}

	/** Image size without decoding the pixels: ratio width / height, thumbnail = the uri; null if not an image. */
	public ThumbnailOptions createThumbnailOptions(Uri uri) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded, so large images cost no pixel memory.
		o.inJustDecodeBounds = true;
		try (InputStream in = openStream(uri)) {
			BitmapFactory.decodeStream(in, null, o);
		} catch (IOException e) {
			Logger.error(TAG, "Cannot read " + uri, e);
		}
		// An unreadable stream or a non-image leaves the sizes non-positive and gives null; a
		// 1920x1080 image gives a ratio of about 1.78.
		return o.outWidth > 0 && o.outHeight > 0 ? new ThumbnailOptions(uri.toString(), (float) o.outWidth / o.outHeight) : null;
	}

	/** For a retry, which decodes Uri.parse(location) through the resolver: a stored path is handed back as a file: uri. */
	public AttachmentBean getAttachmentForMessage(String msgId) {
		MessageBean m = MessageStore.getInstance().getMessage(msgId);
		AttachmentBean a = m == null || m.getAttachments() == null || m.getAttachments().isEmpty() ? null : m.getAttachments().get(0);
		if (a != null && a.getFileLocation() != null && a.getFileLocation().startsWith("/")) {
			a.setFileLocation(Uri.fromFile(new File(a.getFileLocation())).toString());
		}
		return a;
	}

	/**
	 * Shows the message as uploading, then off the main thread POSTs the bytes to
	 * attachments?name=&allowed= and sends the message with the returned url. A failure marks the
	 * attachment STATE_UPLOAD_ERROR and the message failed (retried from the chat row).
	 */
	public void upload(final AttachmentBean bean, final SendMessageRequest request, String fileName, final Uri stream,
			List<String> allowedUsers, String contentType) {
		final MessageBean message = (MessageBean) request.getMessage();
		final String name = TextUtils.isEmpty(fileName) ? "attachment" : fileName;
		final String type = TextUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
		List<String> allowed = new ArrayList<>();
		// Empty and repeated jids are dropped while the order is kept: ["a", "", "a", "b"] gives
		// "a,b".
		for (String jid : allowedUsers) {
			if (!TextUtils.isEmpty(jid) && !allowed.contains(jid)) {
				allowed.add(jid);
			}
		}
		final String allowedParam = TextUtils.join(",", allowed);
		// Kept as a plain path, as a new pick stores it (the viewer opens it as a file); a retry hands in a file: uri.
		if (bean.getFileLocation() != null && bean.getFileLocation().startsWith("file:")) {
			bean.setFileLocation(Uri.parse(bean.getFileLocation()).getPath());
		}
		bean.setContentType(type);
		// The message is stored as sending before the network work starts, so the chat shows it at
		// once.
		setState(bean, message, AttachmentState.STATE_UPLOAD_INPROGRESS);
		message.setIsSender(true);
		message.setStatus(MessageBean.STATUS_SENDING);
		MessageStore.getInstance().addMessage(message);
		new Thread(() -> {
			try (InputStream in = openStream(stream)) {
				// The whole file is read into memory before the request is built.
				byte[] bytes = Okio.buffer(Okio.source(in)).readByteArray();
				HttpClientManager http = HttpClientManager.getInstance();
				HttpUrl url = HttpUrl.get(http.getServerUrl() + "attachments").newBuilder()
						.addQueryParameter("name", name).addQueryParameter("allowed", allowedParam).build();
				Request post = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse(type), bytes)).build();
				try (Response response = http.getClient().newCall(post).execute()) {
					if (!response.isSuccessful()) {
						throw new IOException("Upload failed: HTTP " + response.code());
					}
					AttachmentData data = new AttachmentData();
					// The url comes from the "url" field of the JSON reply; a missing field throws
					// and takes the failure path below.
					data.setUrl(new JSONObject(response.body().string()).getString("url"));
					bean.setOriginal(data);
				}
				// The state becomes uploaded before the message is sent, so a failed send is
				// handled by sendMessage, not by this catch.
				setState(bean, message, AttachmentState.STATE_UPLOADED);
				http.sendMessage(request);
			} catch (Exception e) {
				Logger.error(TAG, "Upload of " + name + " failed", e);
				setState(bean, message, AttachmentState.STATE_UPLOAD_ERROR);
				message.setStatus(MessageBean.STATUS_FAILED);
				MessageStore.getInstance().addMessage(message);
			}
		}, "attachment-upload").start();
	}

	/** Sets the state, puts the attachment on its message and tells the chat rows. */
	private static void setState(AttachmentBean bean, MessageBean message, AttachmentState state) {
		bean.setState(state.ordinal());
		List<AttachmentBean> list = new ArrayList<>();
		list.add(bean);
		// The message's attachment list is replaced by this single bean on every state change.
		message.setAttachments(list);
		broadcastProgress(message.getMsgId(), state);
	}

	/** LocalBroadcast "download_upload_progress" with the message id and state ordinal. */
	static void broadcastProgress(String msgId, AttachmentState state) {
		// Receivers match the message by id and read the state as an ordinal of AttachmentState.
		Intent intent = new Intent("download_upload_progress").putExtra("msgId", msgId).putExtra("state", state.ordinal());
		LocalBroadcastManager.getInstance(AppUtils.getAppContext()).sendBroadcast(intent);
	}

	/** Reads content:, file: and plain path uris (retries carry a stored path without scheme). */
	static InputStream openStream(Uri uri) throws IOException {
		// A plain path has no scheme and is opened as a file; any other scheme goes through the
		// content resolver.
		if (uri.getScheme() == null) {
			return new FileInputStream(uri.getPath());
		}
		InputStream in = AppUtils.getAppContext().getContentResolver().openInputStream(uri);
		// The resolver can return null, so null is turned into an IOException and callers handle a
		// single failure path.
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		return in;
	}
}
