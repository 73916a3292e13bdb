/*
 * Dialog listing the participants of the room given by the "roomId" argument. The list is rebuilt
 * when the dialog is created, on each start, and on every MucManager change while started.
 */
package org.belrito.iris.conversation;

import android.app.Dialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.MUCParticipant;

import org.belrito.iris.manager.MucManager;
import org.belrito.iris.util.AppUtils;

/**
 * Dialog listing the participants of the room "roomId", refreshed on room updates.
 */
public class ParticipantsFragment extends BaseDialogFragment {

	public static final String TAG = ParticipantsFragment.class.getSimpleName();

	private ArrayAdapter<String> adapter;
	/**
	 * Callbacks arriving after detach are ignored, and others reload on the UI thread.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(ParticipantsFragment.this::reload);
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The adapter exists only from onCreateDialog on. Until then reload returns early.
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		reload();
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.view_participants).setView(list)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so no updates arrive while stopped.
		MucManager.getInstance().registerObserver(observer);
		reload();
	}

	@Override
	public void onStop() {
		MucManager.getInstance().unregisterObserver(observer);
		super.onStop();
	}

	private void reload() {
		if (adapter == null) {
			return;
		}
		// The list is rebuilt from scratch, so participants who left disappear.
		adapter.clear();
		String roomId = getArguments() == null ? null : getArguments().getString("roomId");
		for (MUCParticipant p : MucManager.getInstance().getParticipants(roomId)) {
			// Each participant's name is formatted from its id, first name, last name and
			// nickname.
			adapter.add(String.valueOf(AppUtils.formatName(p.getJid(), p.getFirstName(), p.getLastName(), p.getNickname(), true)));
		}
	}
}
