/*
 * Drives the home screen against a StandInServer to check room joining and leaving, participants,
 * room links and dialing from a conversation. Each test sets up a server and activity, through
 * start() or directly. open() taps a conversation row and caches that conversation's toolbar menu
 * in the menu field, and pick() fires items from that cached menu, so open() must run before
 * pick() or any menu assertion. The @After hook stops the shared server field, so every test must
 * assign it. assertCall consumes the next started activity and closes the call dialog, so each
 * dial needs its own assertCall.
 */
package org.belrito.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.UCETB.Android.R;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ChatContainerFragment;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.CallManager2;
import org.belrito.iris.manager.MessageStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rooms and calls from a conversation, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomsCallsTest {

	/**
	 * Set by every test, then stopped in stop() after each one.
	 */
	private StandInServer server;
	private HomeScreenActivity activity;
	/**
	 * Toolbar menu of the conversation last opened by open(). It goes stale after back navigation
	 * until open() runs again.
	 */
	private Menu menu;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void joinViewParticipantsAndLeave() {
		start();
		View root = open("Bob Baker's room");
		// Before joining, the leave item is hidden and the join button is the way in.
		assertFalse(menu.findItem(R.id.action_leave_room).isVisible());
		root.findViewById(R.id.joinRoomButton).performClick();
		// The send button appearing is taken as the sign that the join went through.
		TestSupport.waitFor(() -> root.findViewById(R.id.sendMessage).isShown());
		assertTrue(TestSupport.texts(root).contains("Bob Baker, Alice Archer"));
		// the open room, left idle for 3 s, does not keep asking the server for its info
		long idle = System.currentTimeMillis() + 3000;
		// The looper is driven with real time for the whole 3 s, so any repeating room request
		// would have run several times.
		TestSupport.waitFor(() -> System.currentTimeMillis() > idle);
		// The message carries the actual count, so a failure shows how many room requests were
		// made.
		assertTrue(server.hits("rooms/room-bob@iris.example") + " room requests", server.hits("rooms/room-bob@iris.example") <= 2);
		pick(R.id.action_view_participants);
		// Reads the participant names from the latest dialog's window.
		List<String> names = TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(names.toString(), names.contains("Bob Baker") && names.contains("Alice Archer"));
		// Closes the participants dialog before the next menu action.
		ShadowDialog.getLatestDialog().dismiss();
		pick(R.id.action_leave_room);
		TestSupport.waitFor(() -> root.findViewById(R.id.joinRoomButton).isShown());
		assertFalse(menu.findItem(R.id.action_leave_room).isVisible());
		// the one-to-one window's item joins and leaves the other party's room
		activity.onBackPressed();
		open("Bob Baker");
		pick(R.id.action_new_broadcast);
		// The same item toggles: after the first pick joins the room, its title reads Leave Room,
		// and after the second pick it reads Join Room again.
		TestSupport.waitFor(() -> "Leave Room".contentEquals(menu.findItem(R.id.action_new_broadcast).getTitle()));
		pick(R.id.action_new_broadcast);
		TestSupport.waitFor(() -> "Join Room".contentEquals(menu.findItem(R.id.action_new_broadcast).getTitle()));
	}

	@Test
	public void joinActionFailsWhileServerIsDown() {
		start();
		// Stopped after sign-in, so the message store already holds the room's messages but the
		// join request fails.
		server.stop();
		Bundle window = new Bundle();
		window.putString("actionString", "join");
		// The "join" actionString asks openMessage to join right away. get(0) needs at least one
		// stored message for the room.
		activity.openMessage(MessageStore.getInstance().getMessages("room-bob@iris.example").get(0), window);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to process the request.", ShadowToast.getTextOfLatestToast());
		View root = activity.getWindow().getDecorView();
		// After the failure the screen stays in the not-joined state: join button shown, send
		// button hidden.
		assertEquals("Join Room", ((TextView) root.findViewById(R.id.joinRoomButton)).getText().toString());
		assertTrue(root.findViewById(R.id.joinRoomButton).isShown() && !root.findViewById(R.id.sendMessage).isShown());
	}

	@Test
	public void roomLinks() throws Exception {
		// Uses TestSupport directly instead of start(), because the joins and messages must exist
		// on the server before launch so that sign-in fetches them.
		server = TestSupport.server("alice");
		// The signed-in user joins their own room, then another user posts into it so it gets a
		// conversation row.
		post("alice", "rooms/room-alice@iris.example/join");
		post("bob", "messages", "{type:groupchat,to:'room-alice@iris.example',body:'Hi'}");
		post("alice", "rooms/room-carol@iris.example/join");
		post("carol", "messages", "{type:groupchat,to:'room-carol@iris.example',body:'Webex'}");
		activity = TestSupport.launch();
		open("My room");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		pick(R.id.action_copy_guest_join_link);
		// The guest link is the server URL followed by "guest/" and the room id.
		assertEquals(server.url() + "guest/room-alice@iris.example", clipboard.getPrimaryClip().getItemAt(0).getText());
		pick(R.id.action_copy_my_room_invitation);
		String invitation = server.url() + "invite/room-alice@iris.example";
		assertEquals(invitation, clipboard.getPrimaryClip().getItemAt(0).getText());
		pick(R.id.action_email_my_room_invitation);
		// The started intent carries the email intent in EXTRA_INTENT, as a chooser does, so the
		// text is read from that inner intent.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(invitation, email.getStringExtra(Intent.EXTRA_TEXT));
		// opened again from my own message there: still my room
		View root = activity.getWindow().getDecorView();
		((TextView) root.findViewById(R.id.messageComposeEdtText)).setText("Mine");
		root.findViewById(R.id.sendMessage).performClick();
		activity.onBackPressed();
		// Reopens the room through the row now showing the just-sent message.
		open("Mine");
		assertTrue(TestSupport.texts(root).contains("My room"));
		// pick() asserts the item is visible, so this checks the guest link is still offered when
		// the room is reached this way.
		pick(R.id.action_copy_guest_join_link);
		activity.onBackPressed();
		open("Carol Clark's room");
		assertTrue(TestSupport.texts(root).contains("Join Carol Clark's meeting: My personal room"));
		// In this room, join opens the meeting's web address instead of joining in the app.
		root.findViewById(R.id.joinRoomButton).performClick();
		// The web intent is started through the application, so it is read from the application's
		// shadow, not the activity's.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://meet.iris.example/carol", web.getDataString());
	}

	@Test
	public void callsOfEachKind() {
		start();
		open("Bob Baker");
		// The call item has an action view, so taps and long taps go to that view and not through
		// performIdentifierAction.
		View call = menu.findItem(R.id.action_call).getActionView();
		call.performClick();
		assertCall(false);
		call.performLongClick();
		assertCall(false);
		pick(R.id.action_video_call);
		assertCall(true);
		// action_mark opens the dialing menu, where position 1 is video.
		pick(R.id.action_mark);
		menuChoice(1);
		assertCall(true);
		activity.onBackPressed();
		// a room is called at its owner's number, also when my own message there opens it
		View root = open("Bob Baker's room");
		root.findViewById(R.id.joinRoomButton).performClick();
		TestSupport.waitFor(() -> root.findViewById(R.id.sendMessage).isShown());
		((TextView) root.findViewById(R.id.messageComposeEdtText)).setText("Hi all");
		root.findViewById(R.id.sendMessage).performClick();
		activity.onBackPressed();
		// Reopening through the row showing the user's own sent message must still give the room
		// conversation.
		open("Hi all");
		assertTrue(TestSupport.texts(root).contains("Bob Baker's room"));
		menu.findItem(R.id.action_call).getActionView().performClick();
		assertCall(false);
		// The menu_call item also offers the dialing menu; position 0 is voice.
		pick(R.id.menu_call);
		menuChoice(0);
		assertCall(false);
		// Leaves the room again, and waits until the screen is back in the not-joined state.
		pick(R.id.action_leave_room);
		TestSupport.waitFor(() -> root.findViewById(R.id.joinRoomButton).isShown());
	}

	/** Room video calls switched off, as a deployment may have them. */
	@Implements(CallManager2.class)
	public static class NoRoomVideo {
		/**
		 * With this shadow in a test's Config and CallManager2 instrumented, every CallManager2
		 * reports room video calls as off.
		 */
		@Implementation
		protected boolean isRoomVideoCallEnabled() {
			return false;
		}
	}

	@Test
	@Config(shadows = NoRoomVideo.class, instrumentedPackages = "org.belrito.iris.manager.CallManager2")
	public void callRoomOfSomeoneNotInContacts() {
		start();
		// A chat from a number with no contact entry, put straight into the store without the
		// server.
		MessageBean m = new MessageBean();
		m.setType("chat");
		m.setFrom("+15550199");
		m.setTo("alice@iris.example");
		m.setBody("Call me");
		MessageStore.getInstance().addMessage(m);
		open("Call me");
		// With room video off, action_mark dials the sender's number directly, with no dialing
		// menu shown first.
		pick(R.id.action_mark);
		assertEquals("+15550199", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	/**
	 * The server comes first, because it writes the preferences that launch() signs in with.
	 */
	private void start() {
		server = TestSupport.server("alice");
		activity = TestSupport.launch();
	}

	/** Taps the conversation row showing {@code text}; returns the screen once the conversation is set up. */
	private View open(String text) {
		View root = activity.getWindow().getDecorView();
		TestSupport.waitFor(() -> find(root, text) != null);
		View row = find(root, text);
		// The matched TextView sits inside the row, so parents are climbed up to the view that
		// takes the click.
		while (!row.isClickable()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Waits for the chat container, the join button, and a "Chat" text that is shown but not
		// as the first text on screen.
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ChatContainerFragment.TAG) != null
				&& root.findViewById(R.id.joinRoomButton) != null && TestSupport.texts(root).indexOf("Chat") > 0);
		// The menu is cached here, so pick() and the assertions work on this conversation's
		// toolbar.
		menu = ((ChatContainerFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatContainerFragment.TAG)).getToolbar().getMenu();
		return root;
	}

	private static View find(View view, String text) {
		// contentEquals compares the characters only, so styled text still matches.
		return TestSupport.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** Picks a shown item of the conversation's toolbar menu. */
	private void pick(int id) {
		// Fails on a hidden item instead of firing it, so every pick also checks the item is
		// offered.
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		// An always-true condition just idles the looper once, running the work the action posted.
		TestSupport.waitFor(() -> true);
	}

	/** Taps an entry of the shown dialing menu (0 voice, 1 video). */
	private void menuChoice(int position) {
		// Clicks the list row of the latest dialog, which must be an AlertDialog.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
	}

	/** The dialer was started for Bob's number and the call dialog shows it; its Close button hides it again. */
	private void assertCall(boolean video) {
		// getNextStartedActivity removes the intent it returns, so each dial is checked exactly
		// once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("+15550102", intent.getData().getSchemeSpecificPart());
		// For voice the extra is absent and the -1 default comes back; for video it must be 3.
		assertEquals(video ? 3 : -1, intent.getIntExtra("android.telecom.extra.START_CALL_WITH_VIDEO_STATE", -1));
		// The call dialog is found through its fragment tag.
		Dialog dialog = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment")).getDialog();
		assertTrue(dialog.isShowing() && TestSupport.texts(dialog.getWindow().getDecorView()).contains("Calling +15550102"));
		// Closes the dialog so the next call shows a fresh one.
		dialog.findViewById(R.id.call_dialog_close).performClick();
	}

	/** Signs {@code user} in at the stand-in and posts {@code json} (none: empty) to {@code path}. */
	private void post(String user, String path, String... json) throws Exception {
		OkHttpClient client = new OkHttpClient();
		MediaType type = MediaType.parse("application/json");
		// Signs in as the user. The regex keeps only the session value: a body of
		// {"session":"abc","x":1} gives abc. If the pattern does not match, replaceAll leaves the
		// whole body unchanged.
		String session = client.newCall(new Request.Builder().url(server.url() + "signin")
				.post(RequestBody.create(type, "{\"userId\":\"" + user + "\"}")).build()).execute().body().string()
				.replaceAll(".*\"session\":\"([^\"]*)\".*", "$1");
		// Posts with that session header. With no json argument the body is an empty string. Any
		// non-2xx reply fails the test.
		assertTrue(client.newCall(new Request.Builder().url(server.url() + path).header("X-Session", session)
				.post(RequestBody.create(type, json.length > 0 ? json[0] : "")).build()).execute().isSuccessful());
	}
}
