/*
 * Base activity for the app's screens. showAlert builds a one-button alert, but only while the
 * activity is not finishing. Each activity holds one DialogHelper for showing dialog fragments.
 * Once the manager has saved its state, the helper commits the add itself with state loss allowed,
 * because DialogFragment.show would throw there.
 */
package org.belrito.iris.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: simple alerts and a helper that shows dialog fragments.
 */
public class BaseActivity extends AppCompatActivity {

	private final DialogHelper dialogHelper = new DialogHelper();

	public void showAlert(String title, String message) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	public DialogHelper getDialogHelper() {
		return dialogHelper;
	}

	/**
	 * Shows dialog fragments; once the manager has saved its state the dialog is still added, with state loss allowed.
	 */
	public static class DialogHelper {

		public void show(DialogFragment fragment, FragmentManager fm, String tag) {
			if (fm.isStateSaved()) {
				fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
			} else {
				fragment.show(fm, tag);
			}
		}
	}
}
