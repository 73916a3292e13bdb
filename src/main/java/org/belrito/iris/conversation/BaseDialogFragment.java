/*
 * Base dialog fragment offering toolbar menu and navigation helpers, a close that works whether it
 * is shown as a dialog or embedded, and a dismiss listener that is skipped for
 * configuration-change teardowns.
 */
package org.belrito.iris.conversation;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Base of the conversation container and the small dialogs: toolbar menu and navigation helpers and an optional
 * dismiss listener.
 */
public class BaseDialogFragment extends DialogFragment {

	/**
	 * At most one listener. Setting another replaces it, and null removes it.
	 */
	private DialogInterface.OnDismissListener dismissListener;

	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dialog torn down by a configuration change was not closed by the user.
		if (dismissListener != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
			dismissListener.onDismiss(dialog);
		}
	}

	public void setupToolbarMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
		// The menu is cleared first, so calling this again does not duplicate the items.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(menuRes);
		toolbar.setOnMenuItemClickListener(listener);
	}

	/**
	 * Without a listener the icon closes this fragment.
	 */
	public void setupNavigationIcon(Toolbar toolbar, int drawableRes, View.OnClickListener listener) {
		toolbar.setNavigationIcon(drawableRes);
		toolbar.setNavigationOnClickListener(listener != null ? listener : v -> close());
	}

	/**
	 * Dismisses when shown as a dialog, else pops the back stack entry that added it.
	 */
	protected void close() {
		// Returns early once the fragment has been removed, so repeated taps on the navigation
		// icon do nothing more.
		if (!isAdded()) {
			return;
		}
		if (getShowsDialog()) {
			// The state-loss variant still dismisses after the activity has saved its state.
			dismissAllowingStateLoss();
		} else {
			// Embedded use assumes the fragment was added with a back stack entry.
			getFragmentManager().popBackStack();
		}
	}
}
