/*
 * Checks the home screen's side menu through its drawer: row titles and counts, the header for
 * different users and connectivity, and the effects of clicks. start(user) builds the activity
 * against a fresh server. open() closes and reopens the drawer and returns its shown texts, and
 * row() and header() then look up views among the rows currently laid out, so open() normally runs
 * first. assertShows retries open() until a run of texts appears. The tall screen qualifier gives
 * the drawer room for more rows at once.
 */
package org.belrito.iris;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.UCETB.Android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ChatFragment;
import org.belrito.iris.conversation.WebCallSettingsFragment;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.MessageStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's rows and counts, its header, and its clicks, through the drawer of the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SideMenuTest {

	/**
	 * Stopped after each test; a test that switches user stops the old one before start() replaces
	 * it.
	 */
	private StandInServer server;
	private HomeScreenActivity activity;

	@After
	public void stop() {
		server.stop();
	}

	private void start(String user) {
		server = TestSupport.server(user);
		// Builds the activity directly and waits only for the menu adapter, not for sign-in, so a
		// start whose sign-in fails still works.
		activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		TestSupport.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.home_side_menu)).getAdapter() != null);
	}

	/**
	 * Closes the drawer if shown, then opens it with the toolbar's menu button (or, where a page shows an up arrow
	 * instead, as a swipe from the edge does); returns the texts shown in it.
	 */
	private List<String> open() {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.home_drawer);
		// Back closes an open drawer. The wait then slides it until it is fully gone, so the
		// opening below starts from closed.
		if (drawer.isDrawerVisible(GravityCompat.START)) {
			activity.onBackPressed();
		}
		TestSupport.waitFor(() -> slide(drawer) && !drawer.isDrawerVisible(GravityCompat.START));
		ArrayList<View> button = new ArrayList<>();
		// The toolbar's menu button is found by its content description.
		activity.findViewById(R.id.home_toolbar).findViewsWithText(button, activity.getString(R.string.ui_open_menu),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// No menu button means the page shows an up arrow instead, so the drawer is opened
		// directly.
		if (button.isEmpty()) {
			drawer.openDrawer(GravityCompat.START);
		} else {
			button.get(0).performClick();
		}
		TestSupport.waitFor(() -> slide(drawer) && drawer.isDrawerOpen(GravityCompat.START));
		// The returned texts come from the rows laid out at this moment.
		return TestSupport.texts(activity.findViewById(R.id.home_side_menu));
	}

	/** Moves the drawer's slide on, as drawing frames do on a device. */
	private static boolean slide(DrawerLayout drawer) {
		// Settles the drawer animation one step. It always returns true, so it can sit inside the
		// wait conditions joined with &&.
		drawer.computeScroll();
		return true;
	}

	private View row(String title) {
		RecyclerView menu = (RecyclerView) activity.findViewById(R.id.home_side_menu);
		// Searches only children currently laid out. A row matches on its first shown text;
		// otherwise an AssertionError names the missing row.
		for (int i = 0; i < menu.getChildCount(); i++) {
			List<String> texts = TestSupport.texts(menu.getChildAt(i));
			if (!texts.isEmpty() && texts.get(0).equals(title)) {
				return menu.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private View header(int id) {
		// The header lives in the adapter's header holder, not among the rows row() searches.
		return activity.getSideMenuAdapter().getHeaderHolder().itemView.findViewById(id);
	}

	/** Waits until the open drawer shows the texts in a row. */
	private void assertShows(String... texts) {
		try {
			// indexOfSubList needs the texts consecutive and in order, e.g. "Messages", "3" as
			// neighbours. Each poll reopens the drawer so the texts are fresh.
			TestSupport.waitFor(() -> Collections.indexOfSubList(open(), Arrays.asList(texts)) >= 0);
		} catch (AssertionError e) {
			// On timeout, fails with the texts shown at that moment as the message.
			throw new AssertionError(open().toString(), e);
		}
	}

	@Test
	public void rowsShowTitlesCountsAndTheVoipSwitch() {
		start("alice");
		// Each counted row shows its title followed by its count.
		assertShows("Messages", "3", "Call history", "3", "Voicemail", "2", "Use VoIP", "Calls go over the data connection",
				"Call type", "VoIP", "Apps", "Call Settings", "Sign out");
		MessageBean message = new MessageBean();
		message.setType("chat");
		message.setFrom("bob@iris.example");
		message.setTo("alice@iris.example");
		message.setBody("Still on for lunch?");
		message.setCreatedTs(System.currentTimeMillis());
		MessageStore.getInstance().addMessage(message);
		// A new chat added to the store raises the Messages count from 3 to 4.
		TestSupport.waitFor(() -> TestSupport.texts(row("Messages")).contains("4"));

		row("Use VoIP").performClick();
		// Switching VoIP off changes the Call type row and unchecks the row's switch.
		TestSupport.waitFor(() -> TestSupport.texts(row("Call type")).contains("Mobile network"));
		assertFalse(((CompoundButton) row("Use VoIP").findViewById(R.id.slideswitch)).isChecked());
	}

	@Test
	public void headerShowsUserPresenceNotificationsAndShortcutsByPlatform() {
		start("alice");
		assertShows("Alice Archer", "Available", "Berlin", "In the office", "Call Room", "Join Room",
				"Scheduled maintenance tonight at 22:00", "1", "Messages");
		assertTrue(((ImageView) header(R.id.userPhoto)).getDrawable() instanceof AvatarDrawable);
		// This user's header offers the pull-call shortcut.
		assertEquals(View.VISIBLE, header(R.id.shortcut_pull_call_root_layout).getVisibility());
		server.stop();
		start("carol"); // a webex user: her meeting, no call-room shortcut; no notifications; call history 0 hidden
		assertShows("Carol Clark", "Busy");
		// Index 2 of the drawer texts must contain 2030.
		assertTrue(open().get(2).contains("2030"));
		assertShows("Lisbon", "In a meeting", "Join Room", "Messages", "Call history", "Voicemail", "1");
		// Checks the call-room shortcut is absent for this user.
		assertFalse(open().contains("Call Room"));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected active network makes the header presence read Offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertShows("Carol Clark", "Offline", "Lisbon", "In a meeting", "Join Room");
	}

	@Test
	public void clicksActOnRoomsCallsPagesAndSignOut() {
		start("alice");
		open();
		header(R.id.shortcut_join_room_layout).performClick();
		// The join shortcut toggles its own label between Join Room and Leave Room.
		TestSupport.waitFor(() -> open().contains("Leave Room"));
		header(R.id.shortcut_join_room_layout).performClick();
		TestSupport.waitFor(() -> open().contains("Join Room"));

		header(R.id.shortcut_call_room_layout).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		// Action and number are compared as one string, so a failure shows both.
		assertEquals(Intent.ACTION_DIAL + " +15550101", call.getAction() + " " + call.getData().getSchemeSpecificPart());
		open();
		// The drawer is reopened before each header click.
		header(R.id.shortcut_pull_call_layout).performClick();
		assertEquals("*11", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

		open();
		row("Call Settings").performClick();
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof WebCallSettingsFragment);
		open();
		row("Messages").performClick();
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ChatFragment);

		server.stop(); // a join the server cannot take is told
		open();
		header(R.id.shortcut_join_room_layout).performClick();
		TestSupport.waitFor(() -> TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(activity.getString(R.string.unable_to_process)));

		open();
		// The row does not handle long clicks, so performLongClick returns false.
		assertFalse(row("Sign out").performLongClick());
		row("Sign out").performClick();
		// Signing out finishes the activity.
		assertTrue(activity.isSigningOut() && activity.isFinishing());
		activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get(); // a sign-in that fails
		TestSupport.waitFor(() -> ((RecyclerView) activity.findViewById(R.id.home_side_menu)).getAdapter() != null);
		// After a failed sign-in the drawer starts with Offline followed by the three counted
		// rows, with no counts shown.
		assertEquals(Arrays.asList("Offline", "Messages", "Call history", "Voicemail"), open().subList(0, 4));
	}
}
