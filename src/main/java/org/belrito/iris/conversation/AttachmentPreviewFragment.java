/*
 * Shows a picked image from the "attachment_image_path" argument with Send and Cancel buttons.
 * Both buttons dismiss, and only Cancel or a dialog cancel sets the flag that wasCancelled reports
 * to the dismiss listener.
 */
package org.belrito.iris.conversation;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.UCETB.Android.R;
import com.bumptech.glide.Glide;

/**
 * Dialog previewing a picked image ("attachment_image_path") with Send and Cancel; the caller's dismiss listener
 * sends unless it was cancelled.
 */
public class AttachmentPreviewFragment extends BaseDialogFragment {

	public static final String TAG = AttachmentPreviewFragment.class.getSimpleName();

	/**
	 * Stays false when Send closes the dialog. That is how the dismiss listener tells a send from
	 * a cancel.
	 */
	private boolean cancelled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attachment_preview, container, false);
		String path = getArguments() == null ? null : getArguments().getString("attachment_image_path");
		// Without a path the image view is left empty, but Send and Cancel still work.
		if (path != null) {
			Glide.with(this).load(Uri.parse(path)).into((ImageView) view.findViewById(R.id.attachment_preview_image));
		}
		view.findViewById(R.id.attachment_preview_send).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.attachment_preview_cancel).setOnClickListener(v -> {
			cancelled = true;
			dismiss();
		});
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled = true;
		super.onCancel(dialog);
	}

	public boolean wasCancelled() {
		return cancelled;
	}
}
