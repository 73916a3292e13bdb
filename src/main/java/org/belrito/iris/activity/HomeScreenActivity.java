/*
 * Runs the main screen. onCreate builds the toolbar, the drawer and the side menu, adds the
 * headless call fragment, and signs in on a background thread unless a session survives a
 * recreation. onSignedIn then brands the screen, adds the conversation list and attaches the menu
 * adapter, so the menu is empty until sign-in ends. While the activity is started, a main-thread
 * handler polls for new messages and a room observer rebinds the drawer header. Conversations and
 * settings are stacked over the list in the content area through showInContent. Each back stack
 * change resets the toolbar through showMessagesAccessible, so an empty stack always shows the
 * list again.
 */
package org.belrito.iris.activity;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.call.ui.CallDialogFragment;
import org.belrito.iris.conversation.ChatContainerFragment;
import org.belrito.iris.conversation.ChatFragment;
import org.belrito.iris.conversation.WebCallSettingsFragment;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.SliderListItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.CallManager2;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.GoogleApiManager;
import org.belrito.iris.manager.MucManager;
import org.belrito.iris.manager.SessionManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.sidemenu.SideMenuAdapter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PreferenceStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: toolbar, side-menu drawer and content area. Signs the configured user in, then shows the
 * conversation list; opens conversations (content area on phones, dialog on tablets), call settings, contact
 * details and member lists, and runs the side menu's actions.
 */
public class HomeScreenActivity extends BaseActivity {

	/**
	 * Preference key shared by buildMenu, which reads it with a default of true, and
	 * onVoipChecked, which writes it.
	 */
	private static final String PREF_USE_VOIP = "USE_VOIP";
	/**
	 * Used both as the delay before the first poll after onStart and as the gap between polls.
	 */
	private static final long FETCH_INTERVAL_MS = 3000;

	private Toolbar toolbar;
	private DrawerLayout drawer;
	private RecyclerView sideMenu;
	private DrawerArrowDrawable drawerIcon;
	private SideMenuAdapter sideMenuAdapter;
	private ArrayList<SliderListItem> menuItems;
	/**
	 * Set only by the sign-out menu item, just before finish, and read through isSigningOut.
	 */
	private boolean signingOut;
	/**
	 * These ids are filled from integer resources by buildMenu and compared with the row item ids
	 * in onMenuClick, so buildMenu must run before any click can arrive.
	 */
	private int messagesId;
	private int callSettingsId;
	private int voipId;
	private int callTypeId;
	private int signOutId;
	/**
	 * Tied to the main looper, so fetchMessages runs on the UI thread, and removeCallbacks in
	 * onStop can stop it.
	 */
	private final Handler fetchHandler = new Handler(Looper.getMainLooper());
	/** While started, signed in and the IM service is on, new messages are fetched every few seconds. */
	private final Runnable fetchMessages = new Runnable() {
		@Override
		public void run() {
			if (PreferenceStore.getBoolean("IM_SERVICE_ENABLED", true) && SessionManager.getInstance().getUserProfileData() != null) {
				HttpClientManager.getInstance().fetchNewMessages();
			}
			// Reposts itself on every run, even when the fetch is skipped, so the loop lasts from
			// onStart until onStop removes it.
			fetchHandler.postDelayed(this, FETCH_INTERVAL_MS);
		}
	};
	/** Room joins and leaves change the header's join / leave shortcut and an open conversation's join / leave item. */
	private final ContentObserver roomObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			runOnUiThread(() -> {
				// Position 0 of the menu is the header, which holds the join / leave shortcut.
				refreshHeader();
				invalidateOptionsMenu();
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		toolbar = (Toolbar) findViewById(R.id.home_toolbar);
		drawer = (DrawerLayout) findViewById(R.id.home_drawer);
		sideMenu = (RecyclerView) findViewById(R.id.home_side_menu);
		// Drawer listener: presence can change while the drawer is closed, so the header is
		// rebound each time it opens.
		drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View view) {
				// The header shows presence as it is now: offline once the network is gone.
				refreshHeader();
			}
		});
		// Created once and reused each time setHomeNavigation returns to the drawer icon;
		// onSignedIn recolours it after branding.
		drawerIcon = new DrawerArrowDrawable(this);
		drawerIcon.setColor(Branding.getColor(this, R.color.PrimaryText));
		toolbar.setTitle(R.string.ui_messages);
		// Must follow the creation of drawerIcon and the lookup of drawer, because it installs
		// that icon and a listener that opens that drawer.
		setHomeNavigation(false, null, -1);

		// buildMenu also fills the id fields that the click handlers below compare against.
		menuItems = buildMenu();
		sideMenuAdapter = new SideMenuAdapter(this, menuItems);
		sideMenuAdapter.setClickListener(this::onMenuClick);
		sideMenuAdapter.setLongClickListener(this::onMenuLongClick);
		sideMenuAdapter.setCheckedListener(this::onVoipChecked);
		// No adapter is set here; onSignedIn attaches it once the sign-in result is known.
		sideMenu.setLayoutManager(new LinearLayoutManager(this));
		sideMenu.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				// Rows take the menu clicks; dividers, the apps label and the header (wired by the adapter) do not.
				int type = sideMenu.getChildViewHolder(view).getItemViewType();
				// Listeners go on each attached row view, so a tap anywhere on the row reaches
				// onMenuClick, which finds the item by adapter position.
				if (type != 0 && type != 3 && type != 4) {
					view.setOnClickListener(HomeScreenActivity.this::onMenuClick);
					view.setOnLongClickListener(HomeScreenActivity.this::onMenuLongClick);
				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(this::onBackStackChanged);
		// After a recreation the fragment manager restores the call fragment itself, so the tag
		// check keeps a second copy from being added; commitNow makes it present before onCreate
		// goes on.
		if (fm.findFragmentByTag(CallDialogFragment.TAG) == null) {
			fm.beginTransaction().add(new CallDialogFragment(), CallDialogFragment.TAG).commitNow();
		}
		// Recreated with a live session: sign-in is skipped and the screen is rebuilt at once,
		// which also fetches messages again.
		if (savedInstanceState != null && SessionManager.getInstance().getUserProfileData() != null) {
			onSignedIn(true);
			return;
		}
		// signIn blocks, so it runs off the main thread; the result comes back through
		// runOnUiThread, where onSignedIn checks that the activity is still alive.
		new Thread(() -> {
			boolean signedIn = HttpClientManager.getInstance().signIn();
			runOnUiThread(() -> onSignedIn(signedIn));
		}).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop: the observer and the polling exist only while the activity is
		// visible. The first poll comes 3000 ms after the start.
		MucManager.getInstance().registerObserver(roomObserver);
		fetchHandler.postDelayed(fetchMessages, FETCH_INTERVAL_MS);
	}

	@Override
	protected void onStop() {
		MucManager.getInstance().unregisterObserver(roomObserver);
		fetchHandler.removeCallbacks(fetchMessages);
		super.onStop();
	}

	/**
	 * The dialing menu's items carry the chat's data in an Intent that is no activity; the chat has placed the call by
	 * now, so the item is handled here rather than left for the menu to start that Intent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The && binds tighter than ||: an item whose intent has no component is consumed by
		// returning true, so super never tries to handle it; every other item goes to super.
		return item.getIntent() != null && item.getIntent().getComponent() == null || super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and only pops or finishes once the drawer is closed.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Also lets a conversation shown in the content area prepare its toolbar menu again.
	 */
	@Override
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();
		// Only the fragment shown in the content area is refreshed; a conversation open as a
		// tablet dialog is not reached here.
		Fragment top = getSupportFragmentManager().findFragmentById(R.id.home_content);
		if (top instanceof ChatContainerFragment) {
			((ChatContainerFragment) top).refreshMenu();
		}
	}

	private void onSignedIn(boolean signedIn) {
		// The sign-in thread can finish after the user has left, so a late result on a dead
		// activity is dropped.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		if (signedIn) {
			// The server's branding, fetched with sign-in, colours what is shown from here on.
			Branding.applyBranding(this);
			toolbar.setBackgroundColor(Branding.getColor(this, R.color.PrimaryBackground));
			drawerIcon.setColor(Branding.getColor(this, R.color.PrimaryText));
			// Fetched now rather than waiting for the next 3000 ms poll.
			HttpClientManager.getInstance().fetchNewMessages();
		} else {
			// A failed sign-in still falls through, so the list and the menu are shown anyway
			// behind the alert.
			showAlert(getString(R.string.error), getString(R.string.ui_sign_in_failed));
		}
		FragmentManager fm = getSupportFragmentManager();
		// On a recreated activity the list fragment is restored by the manager, and the tag check
		// avoids adding a duplicate.
		if (fm.findFragmentByTag(ChatFragment.TAG) == null) {
			// The result can arrive after the state is saved, so the commit allows state loss
			// rather than throwing.
			fm.beginTransaction().add(R.id.home_content, new ChatFragment(), ChatFragment.TAG).commitAllowingStateLoss();
		}
		// The first call attaches the adapter; a later call only rebinds the rows.
		if (sideMenu.getAdapter() == null) {
			sideMenu.setAdapter(sideMenuAdapter);
		} else {
			sideMenuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The order of the list is the order of the rows. The header must stay first, because
	 * refreshHeader rebinds position 0. Items built with title 0 are dividers.
	 */
	private ArrayList<SliderListItem> buildMenu() {
		messagesId = getResources().getInteger(R.integer.menu_message_id);
		callSettingsId = getResources().getInteger(R.integer.menu_call_settings_id);
		voipId = getResources().getInteger(R.integer.menu_use_voip);
		callTypeId = getResources().getInteger(R.integer.menu_call_type_id);
		signOutId = getResources().getInteger(R.integer.menu_signout_id);
		// One read of the preference drives both the switch state and the call-type subtitle, so
		// the two always start in agreement.
		boolean voip = PreferenceStore.getBoolean(PREF_USE_VOIP, true);
		ArrayList<SliderListItem> items = new ArrayList<>();
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_header_id), 0, 0));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_divider_id_1), 0, 0));
		items.add(new SliderListItem(messagesId, R.string.ui_messages, android.R.drawable.sym_action_chat));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_call_history_id), R.string.ui_call_history, android.R.drawable.ic_menu_recent_history));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_voicemail), R.string.ui_voicemail, android.R.drawable.stat_notify_voicemail));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_divider_id_2), 0, 0));
		items.add(new SliderListItem(voipId, R.string.ui_use_voip, android.R.drawable.ic_menu_call).setHintResId(R.string.ui_use_voip_hint).setChecked(voip));
		items.add(new SliderListItem(callTypeId, R.string.ui_call_type, android.R.drawable.sym_action_call)
				.setSubTitleResId(voip ? R.string.ui_call_type_voip : R.string.ui_call_type_cellular));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_divider_apps_id), R.string.ui_apps, 0));
		items.add(new SliderListItem(callSettingsId, R.string.call_settings, android.R.drawable.ic_menu_preferences));
		items.add(new SliderListItem(getResources().getInteger(R.integer.menu_divider_id_4), 0, 0));
		items.add(new SliderListItem(signOutId, R.string.ui_sign_out, android.R.drawable.ic_lock_power_off));
		return items;
	}

	private void onMenuClick(View v) {
		// Header shortcuts are told apart by view id; every other view is matched to its row item
		// by adapter position.
		int viewId = v.getId();
		if (viewId == R.id.shortcut_join_room_layout) {
			toggleMyRoom();
		} else if (viewId == R.id.shortcut_call_room_layout) {
			callMyRoom(1);
		} else if (viewId == R.id.shortcut_pull_call_layout) {
			ConfigDetailsBean config = HttpClientManager.getInstance().getConfigDetails();
			// The config is null until the server has supplied it, and then the tap does nothing
			// except close the drawer.
			if (config != null) {
				CallManager2.getInstance().dial(this, config.getCallPullNumber(), 1);
			}
		} else {
			int position = positionOf(v);
			// A view outside any row gives NO_POSITION; it falls back to id 0 instead of indexing
			// the list with -1.
			int id = position == RecyclerView.NO_POSITION ? 0 : menuItems.get(position).getId();
			if (id == messagesId) {
				openConversationList();
			} else if (id == callSettingsId) {
				openCallSettings();
			} else if (id == voipId) {
				((CompoundButton) v.findViewById(R.id.slideswitch)).toggle();
			} else if (id == signOutId) {
				// Set before signOut and finish, so code that checks isSigningOut during teardown
				// already sees true.
				signingOut = true;
				HttpClientManager.getInstance().signOut();
				finish();
			}
		}
		// Reached for every click, shortcuts included, so any menu action also closes the drawer.
		drawer.closeDrawers();
	}

	/**
	 * Long press on the call-room shortcut dials the room with the long-press call type; on a row it shows the
	 * row's title. Rows the adapter refuses (sign out) are not long-pressable.
	 */
	private boolean onMenuLongClick(View v) {
		int position = positionOf(v);
		// The adapter decides which rows take a long press; returning false lets the view treat
		// the press as not consumed.
		if (position == RecyclerView.NO_POSITION || !sideMenuAdapter.isLongPressAllowed(v, position)) {
			return false;
		}
		if (v.getId() == R.id.shortcut_call_room_layout) {
			// Same room call as a tap, but with a different call type passed to dialRoom.
			callMyRoom(4097);
			drawer.closeDrawers();
		} else if (menuItems.get(position).getTitleResId() != 0) {
			// Rows without a title, such as dividers, show nothing but still report the press as
			// consumed.
			Toast.makeText(this, menuItems.get(position).getTitleResId(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	private int positionOf(View v) {
		// Walks up from a nested view, such as a shortcut inside the header, to its row; null
		// means the view is not in the list.
		View row = sideMenu.findContainingItemView(v);
		return row == null ? RecyclerView.NO_POSITION : sideMenu.getChildAdapterPosition(row);
	}

	private void onVoipChecked(CompoundButton button, boolean checked) {
		// The model items are updated before the preference is saved. Only the call-type row is
		// rebound, because the switch already shows its own new state.
		sideMenuAdapter.findItemById(voipId).setChecked(checked);
		sideMenuAdapter.findItemById(callTypeId).setSubTitleResId(checked ? R.string.ui_call_type_voip : R.string.ui_call_type_cellular);
		PreferenceStore.putBoolean(PREF_USE_VOIP, checked);
		sideMenuAdapter.notifyItemChanged(sideMenuAdapter.findPositionById(callTypeId));
	}

	/**
	 * Webex users open their meeting; otherwise the own room is left when in it, else joined.
	 */
	private void toggleMyRoom() {
		// Nothing can be joined before sign-in, so the tap is ignored.
		UserProfileData profile = SessionManager.getInstance().getUserProfileData();
		if (profile == null) {
			return;
		}
		VCardBean vCard = ContactManager.getInstance().getVCard(profile.getUserId());
		// A Webex user never joins the room: the method returns here even when no meeting URL is
		// set.
		if (AppUtils.isPlatformSelectionEnabled() && vCard != null && "webex".equalsIgnoreCase(vCard.getPlatformSelection())) {
			if (!TextUtils.isEmpty(vCard.getWebexMeetingsUrl())) {
				AppUtils.openUrl(vCard.getWebexMeetingsUrl());
			}
			return;
		}
		// The room id is derived from the user id and the IMP id, so the same user always toggles
		// the same room.
		String roomId = AppUtils.getRoomId(profile.getUserId(), profile.getImpId());
		if (MucManager.getInstance().isInRoom(roomId)) {
			MucManager.getInstance().leaveRoom(roomId, false);
			// Leaving is treated as immediate, so the header is rebound at once; the room observer
			// may rebind it again.
			refreshHeader();
		} else {
			// Joining is asynchronous: the header changes only when the join succeeds, and an
			// error shows a generic alert.
			MucManager.getInstance().joinRoom(this, profile.getImpId(), roomId, null).subscribe(id -> refreshHeader(),
					error -> showAlert(getString(R.string.error), getString(R.string.unable_to_process)));
		}
	}

	private void callMyRoom(int callType) {
		String me = HttpClientManager.getInstance().getLoggedInUserId();
		// The own user id is resolved to a call target, so the user dials their own room.
		CallManager2.getInstance().dialRoom(this, ContactManager.getInstance().lookupCallTarget(me), callType);
	}

	/**
	 * Re-binds the header: shortcuts and join / leave label, then updateSliderHeader.
	 */
	private void refreshHeader() {
		// Before onSignedIn attaches the adapter there is no header to rebind.
		if (sideMenu.getAdapter() != null) {
			sideMenuAdapter.notifyItemChanged(0);
		}
	}

	public SideMenuAdapter getSideMenuAdapter() {
		return sideMenuAdapter;
	}

	/**
	 * Name and avatar of the signed-in user and the first system notification with the count.
	 */
	public void updateSliderHeader() {
		// Null while the adapter is not created or the header row is not bound yet; the method
		// then does nothing.
		SideMenuAdapter.PresenceHeaderHolder header = sideMenuAdapter == null ? null : sideMenuAdapter.getHeaderHolder();
		if (header == null) {
			return;
		}
		UserProfileData profile = SessionManager.getInstance().getUserProfileData();
		// Without a profile the header shows an empty name, and the avatar is built from that
		// empty name.
		String name = profile == null ? "" : AppUtils.formatName(profile.getImpId(), profile.getFirstName(), profile.getLastName(), null, true);
		header.setUserName(name);
		header.loadAvatar(this, new AvatarDrawable(this, name));
		List<SystemNotificationBean> notifications = SystemNotificationManager.getInstance().getNotifications();
		// Only the first notification of the list is passed to the header.
		if (notifications != null && !notifications.isEmpty()) {
			header.showSystemNotification(this, notifications.get(0));
		} else {
			header.setNotificationVisibility(View.GONE);
		}
	}

	public boolean isSigningOut() {
		return signingOut;
	}

	public void setTitleTextSize(TextView subtitle, TextView title) {
		boolean tablet = getResources().getBoolean(R.bool.isTablet);
		// Text sizes in sp: 20 for the title and 16 for the subtitle on tablets, 18 and 14
		// elsewhere.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, tablet ? 20 : 18);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, tablet ? 16 : 14);
	}

	/**
	 * Pops the whole back stack, or its top entry.
	 */
	public void popBackStack(boolean all) {
		FragmentManager fm = getSupportFragmentManager();
		// Popping after the state is saved would throw, so the request is dropped instead.
		if (fm.isStateSaved()) {
			return;
		}
		if (all) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, down to the list.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			fm.popBackStack();
		}
	}

	/**
	 * asUp false: the drawer icon opening the side menu. Otherwise drawableRes (-1: no icon) with the listener,
	 * by default popping the back stack.
	 */
	public void setHomeNavigation(boolean asUp, View.OnClickListener listener, int drawableRes) {
		if (!asUp) {
			toolbar.setNavigationIcon(drawerIcon);
			toolbar.setNavigationContentDescription(R.string.ui_open_menu);
			toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
		} else if (drawableRes == -1) {
			// With -1 only the icon is removed; the content description and the listener are left
			// as they were.
			toolbar.setNavigationIcon(null);
		} else {
			toolbar.setNavigationIcon(drawableRes);
			// Cleared so the drawer's "open menu" description does not stay on a back or up icon.
			toolbar.setNavigationContentDescription((CharSequence) null);
			toolbar.setNavigationOnClickListener(listener != null ? listener : v -> popBackStack(false));
		}
	}

	/**
	 * fragmentId 2001: the group member list in "participantList"; 2009: the conversation container as a dialog.
	 */
	@SuppressWarnings("unchecked")
	public void showMainDialog(Bundle data) {
		// A missing key gives -1, which matches neither case, and nothing is shown.
		int fragmentId = data.getInt("fragmentId", -1);
		if (fragmentId == 2001) {
			showGroupMembersFromList((ArrayList<Contact>) data.getSerializable("participantList"), null);
		} else if (fragmentId == 2009) {
			// Only one conversation dialog is kept: an earlier one is dismissed first. A container
			// shown in the content area is not a DialogFragment and stays.
			Fragment old = getSupportFragmentManager().findFragmentByTag(ChatContainerFragment.TAG);
			if (old instanceof DialogFragment) {
				((DialogFragment) old).dismissAllowingStateLoss();
			}
			ChatContainerFragment container = new ChatContainerFragment();
			container.setArguments(data);
			// Goes through DialogHelper, so opening still works after the state has been saved.
			getDialogHelper().show(container, getSupportFragmentManager(), ChatContainerFragment.TAG);
		}
	}

	/**
	 * A list dialog of the members' names; the title defaults to "View participants".
	 */
	public void showGroupMembersFromList(ArrayList<Contact> members, String title) {
		List<String> names = new ArrayList<>();
		if (members != null) {
			for (Contact c : members) {
				// String.valueOf turns a null display name into the text "null" rather than
				// failing.
				names.add(String.valueOf(AppUtils.getDisplayName(c)));
			}
		}
		new AlertDialog.Builder(this).setTitle(title != null ? title : getString(R.string.view_participants))
				.setItems(names.toArray(new String[0]), null).setPositiveButton(android.R.string.ok, null).show();
	}

	public DeploymentModel.TargetType getLandingPage() {
		return DeploymentModel.TargetType.MESSAGING;
	}

	/**
	 * Name ("guestDisplayName" when given), address and presence of "contactId"; no presence for guests and SMS.
	 */
	public void showContactDetails(Bundle data) {
		String jid = data.getString("contactId");
		String guestName = data.getString("guestDisplayName");
		// Looked up first among the known contacts, then by search; with no jid there is no
		// contact and no presence.
		Contact contact = jid == null ? null : ContactManager.getInstance().getContact(jid);
		if (contact == null && jid != null) {
			contact = ContactManager.getInstance().searchContact(jid);
		}
		View view = getLayoutInflater().inflate(R.layout.contact_details, null);
		((TextView) view.findViewById(R.id.contact_details_name)).setText(guestName != null ? guestName : contact != null ? AppUtils.getDisplayName(contact) : jid);
		((TextView) view.findViewById(R.id.contact_details_address)).setText(contact != null && contact.getAddress() != null ? contact.getAddress() : jid);
		final TextView presenceText = (TextView) view.findViewById(R.id.contact_details_presence);
		final View presenceIcon = view.findViewById(R.id.contact_details_presence_icon);
		if (guestName == null && jid != null && !"SMS".equalsIgnoreCase(data.getString("msgType"))) {
			// fetchPresence returns the cached presence at once and answers later through the
			// callback; the cached value is shown first, and a server reply replaces it.
			PresenceBean cached = GoogleApiManager.getInstance().fetchPresence(jid, new Callback<PresenceInfoResponse>() {
				@Override
				public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
					PresenceInfoResponse body = response.body();
					// Only the first user in the reply is shown, since the request is for one jid.
					if (body != null && body.getUsers() != null && !body.getUsers().isEmpty()) {
						showPresence(presenceText, presenceIcon, body.getUsers().get(0));
					}
				}

				@Override
				public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
					// The cached presence stays shown.
				}
			});
			showPresence(presenceText, presenceIcon, cached);
		} else {
			presenceText.setVisibility(View.GONE);
			presenceIcon.setVisibility(View.GONE);
		}
		new AlertDialog.Builder(this).setTitle(R.string.profile).setView(view).setPositiveButton(android.R.string.ok, null).show();
	}

	private void showPresence(final TextView text, final View icon, final PresenceBean presence) {
		// The callback can run off the main thread, so the views are updated on the UI thread.
		runOnUiThread(() -> {
			GoogleApiManager.getInstance().showStatusText(text, presence, true);
			GoogleApiManager.getInstance().showPresenceIcon(icon, presence, 1);
		});
	}

	public void openMessage(MessageBean message) {
		openMessage(message, null);
	}

	/**
	 * Opens the conversation of message; queryString, actionString and fragmentId are taken from chatwindowBundle.
	 * Phones show it in the content area on the back stack, tablets as a dialog (fragmentId 2009).
	 */
	public void openMessage(MessageBean message, Bundle chatwindowBundle) {
		// Only these three keys are copied, so other extras in chatwindowBundle do not reach the
		// conversation.
		Bundle window = new Bundle();
		if (chatwindowBundle != null) {
			window.putString("queryString", chatwindowBundle.getString("queryString"));
			window.putString("actionString", chatwindowBundle.getString("actionString"));
			window.putInt("fragmentId", chatwindowBundle.getInt("fragmentId", -1));
		}
		// A tablet always gets a dialog. A phone gets one only when the caller asked for
		// fragmentId 2009; a phone with no bundle gets -1 and the content area.
		boolean asDialog = getResources().getBoolean(R.bool.isTablet) || window.getInt("fragmentId", -1) == 2009;
		if (asDialog) {
			// Written into both the window bundle and the arguments; showMainDialog switches on
			// the copy in args.
			window.putInt("fragmentId", 2009);
		}
		Bundle args = new Bundle();
		args.putSerializable("messageBean", message);
		args.putBundle("chatwindowBundle", window);
		args.putBoolean("pagingEnabled", false);
		if (asDialog) {
			args.putInt("fragmentId", 2009);
			showMainDialog(args);
			return;
		}
		ChatContainerFragment container = new ChatContainerFragment();
		container.setArguments(args);
		// Goes on the back stack, so onBackStackChanged hides the home toolbar while the
		// conversation is on top.
		showInContent(container, ChatContainerFragment.TAG);
	}

	/**
	 * Shows the conversation list; on the phone the list stays below, so clearing the back stack reveals it.
	 */
	public void showMessagesAccessible() {
		FragmentManager fm = getSupportFragmentManager();
		// Returns while anything is stacked, so the toolbar is reset only when the list is the
		// visible content.
		if (isFinishing() || fm.getBackStackEntryCount() > 0) {
			return;
		}
		toolbar.setVisibility(View.VISIBLE);
		// Removes the menu items a conversation or settings screen left on the shared toolbar.
		toolbar.getMenu().clear();
		toolbar.setTitle(R.string.ui_messages);
		toolbar.setSubtitle(null);
		toolbar.setLogo(null);
		setHomeNavigation(false, null, -1);
		Fragment list = fm.findFragmentByTag(ChatFragment.TAG);
		if (list instanceof ChatFragment) {
			((ChatFragment) list).onChatClosed(true);
		}
	}

	public void openCallSettings() {
		Fragment top = getSupportFragmentManager().findFragmentById(R.id.home_content);
		// Opening settings again while they are on top does not stack a second copy.
		if (!(top instanceof WebCallSettingsFragment)) {
			showInContent(new WebCallSettingsFragment(), WebCallSettingsFragment.TAG);
		}
	}

	public void openConversationList() {
		// The pop runs asynchronously, so the check below may still find entries;
		// onBackStackChanged calls showMessagesAccessible again once the pop is done.
		popBackStack(true);
		showMessagesAccessible();
	}

	/**
	 * Adds fragment over the current content (hidden meanwhile) on the back stack.
	 */
	private void showInContent(Fragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment top = fm.findFragmentById(R.id.home_content);
		if (top != null) {
			// The previous content is hidden rather than removed; popping this entry reverses the
			// hide and shows it again.
			ft.hide(top);
		}
		// The tag doubles as the back stack entry name.
		ft.add(R.id.home_content, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
	}

	/**
	 * A conversation brings its own toolbar, so the home toolbar is hidden under it; an empty back stack is the list.
	 */
	private void onBackStackChanged() {
		Fragment top = getSupportFragmentManager().findFragmentById(R.id.home_content);
		// Runs after each change, so the home toolbar is hidden only while a conversation
		// container is in the content area.
		toolbar.setVisibility(top instanceof ChatContainerFragment ? View.GONE : View.VISIBLE);
		showMessagesAccessible();
	}
}
