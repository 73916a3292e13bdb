/*
 * Base for the conversation and call-settings fragments, built around a chain of overridable
 * toolbar hooks. initToolbar finds a toolbar, first the parent ChatContainerFragment's, else the
 * activity's home toolbar. It passes it through setupToolbar to configureToolbar and installs
 * onToolbarItemSelected, which defers to handleToolbarMenuItem. It then calls setupHomeNavigation,
 * which defers to setupNavigation. The found toolbar is cached in a field. initToolbar runs from
 * onActivityCreated if a subclass has not already set it up, or lazily from setToolbarTitle. A
 * connectivity receiver is registered only between onStart and onStop and forwards changes to
 * onConnectivityChanged.
 */
package org.belrito.iris.conversation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.UCETB.Android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.manager.ConnectivityChecker;

/**
 * Base of the conversation and call-settings screens: toolbar hooks (run from initToolbar), a connectivity
 * callback and small helpers.
 */
public class BaseChatFragment extends Fragment {

	/**
	 * Null until initToolbar finds a toolbar. While it stays null, initToolbar is retried by
	 * onActivityCreated and setToolbarTitle.
	 */
	private Toolbar toolbar;

	/**
	 * Registered in onStart and unregistered in onStop, so callbacks reach the fragment only while
	 * it is started.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sticky broadcast delivered on registration is the current state, not a change.
			if (!isInitialStickyBroadcast() && getView() != null) {
				// getView() is checked first so subclasses can update views without a null check.
				onConnectivityChanged(ConnectivityChecker.getInstance().isConnected(context));
			}
		}
	};

	/**
	 * The voice-input icon of the conversation layout goes to the fragment's own click handler.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View voice = view.findViewById(R.id.voiceCommandMsg);
		// Only subclasses that implement View.OnClickListener get the voice icon wired, and
		// layouts without the icon are skipped.
		if (voice != null && this instanceof View.OnClickListener) {
			voice.setOnClickListener((View.OnClickListener) this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Subclasses that did not set up their toolbar in onViewCreated get it here.
		if (toolbar == null) {
			initToolbar();
		}
	}

	/**
	 * Several picks come back in the result's ClipData; they are handed on as "uris", where the subclass reads them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ClipData clip = data == null ? null : data.getClipData();
		// A single pick usually comes back as the intent's data without ClipData, so no "uris"
		// extra is added in that case.
		if (clip != null) {
			ArrayList<Uri> uris = new ArrayList<>();
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
			data.putParcelableArrayListExtra("uris", uris);
		}
		// The super call comes after the extra is added, so the subclass sees the filled list.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop. Registering twice without stopping would make that
		// later unregister fail to balance.
		getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(connectivityReceiver);
		super.onStop();
	}

	/**
	 * A fragment that declares no toolbar actions (such as call settings) shows none of the shared main_menu items.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// With the default empty id list, every item of the menu is hidden.
		if (getToolbarActionIds().length == 0) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(false);
			}
		}
	}

	/**
	 * Takes the toolbar of the parent ChatContainerFragment, else the activity's, and runs the toolbar hooks; the
	 * navigation hooks run only outside a dialog.
	 */
	public void initToolbar() {
		Fragment parent = getParentFragment();
		if (parent instanceof ChatContainerFragment) {
			toolbar = ((ChatContainerFragment) parent).getToolbar();
		} else if (getActivity() != null) {
			toolbar = (Toolbar) getActivity().findViewById(R.id.home_toolbar);
		}
		if (toolbar == null) {
			return;
		}
		// Without a container the helper is a detached BaseDialogFragment: its toolbar helpers need no host.
		BaseDialogFragment container = parent instanceof BaseDialogFragment ? (BaseDialogFragment) parent : new BaseDialogFragment();
		setupToolbar(toolbar, container, this::onToolbarItemSelected);
		// The navigation hooks run when there is no dialog parent, or when the BaseDialogFragment
		// parent is embedded rather than shown as a dialog.
		if (!(parent instanceof BaseDialogFragment) || !container.getShowsDialog()) {
			setupHomeNavigation(true, R.drawable.action_top_nav_arrow, null);
		}
	}

	/**
	 * Title on the toolbar's toolbar_title view when it has one, else as the toolbar title; null subtitle and logo
	 * clear those; the description defaults to the title.
	 */
	public void setToolbarTitle(String title, CharSequence subtitle, Drawable logo, View.OnClickListener titleListener,
			CharSequence description) {
		// Lets a subclass set a title before onActivityCreated has resolved the toolbar. Without
		// any toolbar the call does nothing.
		if (toolbar == null) {
			initToolbar();
		}
		if (toolbar == null) {
			return;
		}
		TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
		if (titleView != null) {
			titleView.setText(title);
		} else {
			toolbar.setTitle(title);
		}
		toolbar.setSubtitle(subtitle);
		toolbar.setLogo(logo);
		// A null listener leaves any earlier listener in place. Otherwise it goes on the custom
		// title view when there is one, else on the whole toolbar.
		if (titleListener != null) {
			(titleView != null ? titleView : toolbar).setOnClickListener(titleListener);
		}
		// For example, a title "Alice" with no description is announced as "Alice".
		toolbar.setContentDescription(description != null ? description : title);
	}

	/**
	 * Toolbar set-up; by default configureToolbar.
	 */
	protected void setupToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
		// Subclasses override this or configureToolbar. The default only forwards.
		configureToolbar(toolbar, dialog, listener);
	}

	/**
	 * Toolbar set-up hook; nothing by default.
	 */
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment containerFragment, Toolbar.OnMenuItemClickListener navClickListener) {
	}

	/**
	 * Toolbar menu clicks; by default handleToolbarMenuItem.
	 */
	protected boolean onToolbarItemSelected(MenuItem item) {
		// Installed as the toolbar's item listener by initToolbar, so returning false leaves the
		// click unhandled.
		return handleToolbarMenuItem(item);
	}

	protected boolean handleToolbarMenuItem(MenuItem item) {
		return false;
	}

	/**
	 * Home navigation; by default setupNavigation.
	 */
	protected void setupHomeNavigation(boolean useExit, int navUpDrawable, View.OnClickListener showMenu) {
		setupNavigation(useExit, navUpDrawable, showMenu);
	}

	/**
	 * Puts the navigation icon and listener on the home screen's toolbar.
	 */
	protected void setupNavigation(boolean hasMenu, int icon, View.OnClickListener navClickListener) {
		// On other hosts no navigation icon or listener is set.
		if (getActivity() instanceof HomeScreenActivity) {
			((HomeScreenActivity) getActivity()).setHomeNavigation(hasMenu, navClickListener, icon);
		}
	}

	/**
	 * Ids of the main_menu items this fragment shows as toolbar actions; none by default.
	 */
	public int[] getToolbarActionIds() {
		return new int[0];
	}

	/**
	 * Called on connectivity changes while started; nothing by default.
	 */
	public void onConnectivityChanged(boolean isConnected) {
	}

	/**
	 * Runs on the activity's UI thread; dropped once detached.
	 */
	public void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		// Once detached the runnable is dropped silently, so callers need not check getActivity().
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	public BaseActivity getBaseActivity() {
		// Null when the host is not a BaseActivity.
		return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
	}
}
