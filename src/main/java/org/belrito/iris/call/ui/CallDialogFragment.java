/*
 * Keeps an in-call dialog whose window is hidden and shown rather than dismissed. callShown
 * records whether it should be visible, and onStart re-hides the window that DialogFragment shows
 * on every start. showCall stores the target and shows the window. Close calls hideCall, which
 * hides it again while the fragment stays added.
 */
package org.belrito.iris.call.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.UCETB.Android.R;

/**
 * The in-call dialog. The home screen keeps it added under TAG with its dialog hidden; CallManager2 shows it with
 * the call target while a call is handed to the dialer, and Close hides it again.
 */
public class CallDialogFragment extends DialogFragment {

	public static final String TAG = "calldialogfragment";

	private TextView targetView;
	/**
	 * Kept across view recreation so bindTarget can apply it once the view exists.
	 */
	private String target;
	/**
	 * Read in onStart so a call that is being shown is not hidden on return from the background.
	 */
	private boolean callShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelling would dismiss and so remove the fragment; only Close hides it.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_dialog, container, false);
		targetView = (TextView) view.findViewById(R.id.call_dialog_target);
		view.findViewById(R.id.call_dialog_close).setOnClickListener(v -> hideCall());
		bindTarget();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// DialogFragment shows its dialog on start; it stays hidden until a call is shown.
		if (!callShown && getDialog() != null) {
			getDialog().hide();
		}
	}

	/**
	 * May be called before the view exists: the target is stored and onCreateView binds it later.
	 */
	public void showCall(String target) {
		this.target = target;
		callShown = true;
		bindTarget();
		if (getDialog() != null) {
			getDialog().show();
		}
	}

	/**
	 * Hides rather than dismisses, so the fragment stays added under TAG for the next call.
	 */
	private void hideCall() {
		callShown = false;
		if (getDialog() != null) {
			getDialog().hide();
		}
	}

	private void bindTarget() {
		// Before the view is created or after detach, nothing is set, and a null target shows as
		// an empty string.
		if (targetView != null && isAdded()) {
			targetView.setText(getString(R.string.ui_calling, target == null ? "" : target));
		}
	}
}
