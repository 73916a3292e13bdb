/*
 * Loader that reads one window's messages from MessageStore on a background thread and caches the
 * last result. setConversationId must be called before loading starts. On each start the cached
 * list is delivered again, and a reload runs only when there is no cache or a content change was
 * flagged.
 */
package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.model.ChatItem;

import java.util.ArrayList;
import java.util.List;

/** Loads the bubble (non-empty) messages of one conversation window, oldest first. */
public class ConversationLoader extends AsyncTaskLoader<List<ChatItem>> {
	private String conversationId;
	private List<ChatItem> data;

	public ConversationLoader(Context context) {
		super(context);
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	@Override
	public List<ChatItem> loadInBackground() {
		List<ChatItem> items = new ArrayList<>();
		for (MessageBean m : MessageStore.getInstance().getMessages(conversationId)) {
			// Messages whose body is null or empty are left out.
			if (!TextUtils.isEmpty(m.getBody())) {
				items.add(m);
			}
		}
		return items;
	}

	@Override
	public void deliverResult(List<ChatItem> result) {
		// Cached even while stopped, so the next onStartLoading can hand the list back.
		data = result;
		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		// takeContentChanged also clears the flag, so one change signal causes one reload.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Cancels any running load; the cache is kept until onReset.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		// Dropping the cache forces a fresh load on the next start.
		data = null;
	}
}
