/*
 * Every entry point reduces its target to one number and passes it to start. start opens the
 * dialer with that number filled in and, if a CallDialogFragment tagged "calldialogfragment" is
 * present, tells it which number was dialled. The video switches come from boolean resources.
 */
package org.belrito.iris.manager;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.UCETB.Android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.model.CallTarget;

import org.belrito.iris.call.ui.CallDialogFragment;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

/** Places calls through the device dialer (ACTION_DIAL tel:, no permission needed) and shows the in-call dialog; type 2 is video. */
public class CallManager2 {
	private static final String TAG = "CallManager2";
	private static final CallManager2 INSTANCE = new CallManager2();

	public static CallManager2 getInstance() {
		return INSTANCE;
	}

	public boolean isVideoCallEnabled() {
		return AppUtils.getAppContext().getResources().getBoolean(R.bool.video_call_enabled);
	}

	public boolean isRoomVideoCallEnabled() {
		return AppUtils.getAppContext().getResources().getBoolean(R.bool.room_video_call_enabled);
	}

	/** Calls a room: its owner's number, else the room id. */
	public void dialRoom(FragmentActivity activity, CallTarget target, int callType) {
		// Tries the primary number, then the secondary, then secondaryId.
		start(activity, target == null ? null : first(target.getPrimaryNumber(), target.getSecondaryNumber(), target.getSecondaryId()), callType);
	}

	public void dial(FragmentActivity activity, String address, int callType) {
		start(activity, address, callType);
	}

	public void call(FragmentActivity activity, CallTarget target, int callType) {
		// The same chain without the id, so a target with no number ends in "nothing to call".
		start(activity, target == null ? null : first(target.getPrimaryNumber(), target.getSecondaryNumber(), null), callType);
	}

	public void dialContact(FragmentActivity activity, Contact contact, int callType) {
		// A null contact passes a null target, which start rejects.
		call(activity, contact == null ? null : ContactManager.getInstance().getCallTarget(contact), callType);
	}

	private static String first(String a, String b, String c) {
		// An empty string counts as missing: first("", "555", null) gives "555", and when a and b
		// are both empty, c is returned even if it is empty or null.
		return !TextUtils.isEmpty(a) ? a : !TextUtils.isEmpty(b) ? b : c;
	}

	private void start(FragmentActivity activity, String number, int callType) {
		// A null activity or an empty number is logged and ignored.
		if (activity == null || TextUtils.isEmpty(number)) {
			Logger.warn(TAG, "nothing to call");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		// The extra is added only for callType 2; every other type dials without it.
		if (callType == 2) {
			intent.putExtra("android.telecom.extra.START_CALL_WITH_VIDEO_STATE", 3);
		}
		try {
			activity.startActivity(intent);
		} catch (RuntimeException e) {
			Logger.error(TAG, "no dialer for " + number, e);
		}
		CallDialogFragment dialog = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
		if (dialog != null) {
			dialog.showCall(number);
		}
	}
}
