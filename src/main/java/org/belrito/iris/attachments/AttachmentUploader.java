/*
 * Downloads an attachment over HTTP into the app's files directory on a background thread and
 * records each state change on the attachment and on its stored message. download marks the
 * attachment in progress on the caller's thread. It then starts a thread that calls fetch unless
 * the file is already there, records the path, and marks the attachment downloaded or failed.
 * fetch streams the body into a ".part" sibling and renames it only after a successful, fully
 * written response, so the final name appears only for a complete body. update is the single place
 * state is persisted and broadcast.
 */
package org.belrito.iris.attachments;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.belrito.iris.attachments.AttachmentConstants.AttachmentState;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.util.AppUtils;

/** Downloads attachments into app storage. */
public final class AttachmentUploader {

	private static final String TAG = "AttachmentUploader";
	private static final AttachmentUploader INSTANCE = new AttachmentUploader();

	private AttachmentUploader() {
	}

	public static AttachmentUploader getInstance() {
		return INSTANCE;
	}

	/**
	 * Off the main thread GETs the url with the session client into files/attachments/<id>_<title>,
	 * then stores the message again so the conversation shows the file. A file already there is
	 * reused unless force is set.
	 */
	public void download(final AttachmentBean bean, final String url, final boolean force) {
		// An empty or null title falls back to "file", so the name never ends in a bare
		// underscore.
		String title = TextUtils.isEmpty(bean.getTitle()) ? "file" : bean.getTitle();
		// Every character outside letters, digits, underscore, dot and hyphen becomes "_", so id
		// 42 with title "my report.pdf" gives "42_my_report.pdf".
		final File file = new File(new File(AppUtils.getAppContext().getFilesDir(), "attachments"),
				(bean.getAttachmentId() + "_" + title).replaceAll("[^\\w.-]", "_"));
		// Runs on the caller's thread before the worker starts, so observers see the in-progress
		// state at once.
		update(bean, AttachmentState.STATE_DOWNLOAD_INPROGRESS);
		new Thread(() -> {
			try {
				// An existing file of the same name counts as already downloaded unless force is
				// set.
				if (force || !file.isFile()) {
					fetch(url, file);
				}
				// The path is recorded only after the file exists, whether it was fetched now or
				// reused.
				bean.setFileLocation(file.getAbsolutePath());
				update(bean, AttachmentState.STATE_DOWNLOADED);
			} catch (IOException e) {
				Logger.error(TAG, "Download of " + url + " failed", e);
				update(bean, AttachmentState.STATE_DOWNLOAD_ERROR);
			}
		}, "attachment-download").start();
	}

	private static void fetch(String url, File file) throws IOException {
		File dir = file.getParentFile();
		// The attachments directory is created on first use, and a failure to create it aborts
		// before any request.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// Writing to a temporary name keeps a half-written body from being mistaken for a finished
		// file by the isFile check in download.
		File part = new File(dir, file.getName() + ".part");
		Request get = new Request.Builder().url(url).build();
		try (Response response = HttpClientManager.getInstance().getClient().newCall(get).execute()) {
			// A non-2xx status fails before the ".part" file is opened, so nothing is written.
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code());
			}
			try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
				sink.writeAll(response.body().source());
			}
		}
		// The rename is the step that makes the download visible under its final name, and a
		// failed rename is treated as a failed download.
		if (!part.renameTo(file)) {
			throw new IOException("Cannot write " + file);
		}
	}

	/** Sets the state, saves the message with this attachment and broadcasts the state. */
	private static void update(AttachmentBean bean, AttachmentState state) {
		bean.setState(state.ordinal());
		// Without a message id, nothing is saved, but the state is still broadcast, with a null
		// id.
		MessageBean m = bean.getMsgId() == null ? null : MessageStore.getInstance().getMessage(bean.getMsgId());
		if (m != null) {
			List<AttachmentBean> list = new ArrayList<>();
			list.add(bean);
			// The message's attachment list is replaced by a list holding only this attachment
			// before it is stored again.
			m.setAttachments(list);
			MessageStore.getInstance().addMessage(m);
		}
		AttachmentManager.broadcastProgress(bean.getMsgId(), state);
	}
}
