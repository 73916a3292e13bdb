/*
 * Drives conversations in HomeScreenActivity, signed in as alice against a StandInServer, and
 * checks what the chat fragment shows and sends. Tests seed MessageStore or tap rows in the
 * conversation list; open and tapRow both end by waiting for the chat list to fill. Views are
 * found in the "chat" child fragment of the ChatContainerFragment shown in home_content, and every
 * check polls through TestSupport.waitFor because loading, sending and fetching finish
 * asynchronously. The as helper signs other users in over HTTP, so a test can read a queue or
 * inject messages the app must pick up. MessageStore is a shared singleton, so stop clears it
 * after each test.
 */
package org.belrito.iris;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.UCETB.Android.R;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.conversation.ChatContainerFragment;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ChatMember;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

import static org.belrito.iris.TestSupport.texts;
import static org.belrito.iris.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations opened from the list as alice, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	private static final String ME = "alice@iris.example", BOB = "bob@iris.example", CAROL = "carol@iris.example";
	/**
	 * The same singleton the app reads, so messages added here appear in its lists.
	 */
	private final MessageStore store = MessageStore.getInstance();
	private StandInServer server;
	private HomeScreenActivity home;

	@Before
	public void start() {
		// Each test gets a fresh server and a signed-in home screen.
		server = TestSupport.server("alice");
		home = TestSupport.launch();
	}

	@After
	public void stop() {
		server.stop();
		// Without clearing, stored messages would leak into the next test's counts and rows.
		store.clear();
	}

	@Test
	public void openScrollsToBottomOrSearchHitAndMarksRead() {
		for (int i = 0; i < 30; i++) {
			store.addMessage(msg("chat", BOB, ME, "old " + i, i));
		}
		tapRow("Bob Baker");
		assertEquals(31, list().getAdapter().getItemCount());
		waitFor(() -> lm().findLastCompletelyVisibleItemPosition() == 30);
		assertEquals(0, store.getUnreadCount(BOB));
		// A queryString bundle opens at the search hit instead, so the view must stay near
		// position 2 and must not reach the bottom.
		Bundle search = new Bundle();
		search.putString("queryString", "old 2");
		open(store.getMessages(BOB).get(2), search);
		waitFor(() -> lm().findFirstVisibleItemPosition() <= 2 && lm().findLastVisibleItemPosition() < 30);
	}

	@Test
	public void titleAndFooterPerChatType() {
		tapRow("Bob Baker");
		assertShown("Bob Baker");
		assertEquals(0xFF6A1B9A, ((ColorDrawable) toolbar().getBackground()).getColor()); // the server's branding
		assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
		open(msg("SMS", "+15550102", ME, "Text me", 0), null);
		assertShown("+15550102", "SMS message");
		open(group(BOB, "bc-1", false, ME, CAROL), null);
		assertShown("Bob Baker", "One-way", "Reply to Bob Baker");
		open(group(ME, "bc-2", true, BOB, CAROL, ME), null);
		assertShown("Broadcast", "Broadcast with reply", "Bob, Carol");
		assertEquals(View.VISIBLE, view(R.id.composeView).getVisibility());
		open(room(), null);
		assertShown("Bob Baker's room", "Join Room");
		open(msg("headline", BOB, ME, "News", 0), null);
		assertShown("Read only");
		view(R.id.readOnlyView).performClick();
		assertTrue(dialogTexts().contains("You cannot reply in this conversation."));
	}

	@Test
	public void sendByButtonAndEnterReachesBob() throws Exception {
		tapRow("Bob Baker");
		EditText input = (EditText) view(R.id.messageComposeEdtText);
		// Whitespace only must not be sent, so Bob ends with three messages: two sent here plus
		// one already in the conversation.
		input.setText("  ");
		view(R.id.sendMessage).performClick();
		input.setText("Noon works");
		view(R.id.sendMessage).performClick();
		input.setText("See you");
		// Pressing Enter sends just as the send button does.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertShown("Noon works", "See you");
		assertEquals(3, store.getMessages(BOB).size());
		String queue = bob("GET", null);
		assertTrue(queue, queue.contains("Noon works") && queue.contains("See you"));
		// a group reply, then one more after reopening the group from its row, reaches every member
		home.onBackPressed();
		open(group(ME, "bc-2", true, BOB, CAROL, ME), null);
		input = (EditText) view(R.id.messageComposeEdtText);
		input.setText("To all");
		view(R.id.sendMessage).performClick();
		home.onBackPressed();
		assertShown("bc-2", "To all");
		tapRow("bc-2");
		input = (EditText) view(R.id.messageComposeEdtText);
		input.setText("Again to all");
		view(R.id.sendMessage).performClick();
		// Index 2 is the third message in bc-2: the opening message, "To all", then this one.
		waitFor(() -> store.getMessages("bc-2").get(2).getStatus() == MessageBean.STATUS_SENT);
		assertTrue(as("carol", "GET", null).contains("Again to all"));
		// With the IM service preference off, the send button stays disabled even with text
		// entered.
		PreferenceStore.putBoolean("IM_SERVICE_ENABLED", false);
		home.onBackPressed();
		tapRow("Carol Clark");
		((EditText) view(R.id.messageComposeEdtText)).setText("Hello");
		assertFalse(view(R.id.sendMessage).isEnabled());
	}

	@Test
	public void failedSendTryAgainResendsSameId() throws Exception {
		tapRow("Bob Baker");
		// The port is kept so a new server can come back at the same URL the app already uses.
		int port = new URL(server.url()).getPort();
		server.stop();
		((EditText) view(R.id.messageComposeEdtText)).setText("Are you there?");
		view(R.id.sendMessage).performClick();
		waitFor(() -> errorMark() != null);
		// The error mark's tag holds the failed message, whose id must survive the retry.
		String id = ((MessageBean) errorMark().getTag()).getMsgId();
		// The server comes back (a fresh stand-in on the same port, where alice signs in again).
		server = StandInServer.start(port);
		assertTrue(HttpClientManager.getInstance().signIn());
		errorMark().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A resend must keep the same id and clear the error mark once it is sent.
		waitFor(() -> store.getMessage(id).getStatus() == MessageBean.STATUS_SENT && errorMark() == null);
		// Bob's queue must contain the original id.
		assertTrue(bob("GET", null).contains(id));
	}

	@Test
	public void presenceThenHiddenWhenOffline() {
		tapRow("Bob Baker");
		TextView subtitle = (TextView) toolbar().findViewById(R.id.toolbar_subtitle);
		View dot = toolbar().findViewById(R.id.toolbar_presence);
		waitFor(() -> "Away - Working from home".equals(subtitle.getText().toString()));
		// The presence dot takes the away colour that matches the subtitle.
		assertEquals(home.getColor(R.color.presence_away_color), ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor());
		// Clearing the active network and broadcasting the change makes the app treat itself as
		// offline.
		shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> dot.getVisibility() == View.GONE && subtitle.getVisibility() == View.GONE);
	}

	@Test
	public void oneToOneMenuActions() {
		// The attachment title is what the shared-content view must list.
		MessageBean photo = msg("chat", BOB, ME, "[attachment]", 0);
		AttachmentBean a = new AttachmentBean();
		a.setTitle("photo.jpg");
		photo.setAttachments(new ArrayList<>(asList(a)));
		store.addMessage(photo);
		tapRow("Bob Baker");
		menu(R.id.view_profile);
		waitFor(() -> dialogTexts().containsAll(asList("Bob Baker", "+15550102", "Away - Working from home")));
		view(R.id.voiceCommandMsg).performClick();
		Intent speech = shadowOf(home).peekNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		// Of the two recognition results, only the first goes into the input.
		shadowOf(home).receiveResult(speech, Activity.RESULT_OK,
				new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("best", "next"))));
		assertEquals("best", ((EditText) view(R.id.messageComposeEdtText)).getText().toString());
		menu(R.id.shared_content);
		assertShown("photo.jpg");
	}

	@Test
	public void groupMenuActions() throws Exception {
		open(group(ME, "bc-2", true, BOB, CAROL, ME), null);
		menu(R.id.action_user);
		// The participant list names every member except alice herself.
		assertEquals(asList("View participants", "Bob Baker", "Carol Clark", "OK"), dialogTexts());
		String news = "{'type':'groupbroadcast','to':'bc-1','contactId':'bc-1','body':'Fresh news','members':[{'jid':'" + ME + "'}]}";
		bob("POST", news);
		// This menu action fetches the broadcast Bob posted.
		menu(R.id.get_new_msg);
		waitFor(() -> store.getMessages("bc-1").size() == 1);
		open(store.getMessages("bc-1").get(0), null);
		assertShown("Bob Baker", "Fresh news", "Reply to Bob Baker");
		// Replying to a one-way broadcast opens the one-to-one chat with its sender.
		view(R.id.replyTo).performClick();
		assertShown("Bob Baker", "Hi Alice, lunch at noon?");
		home.onBackPressed();
		// This second post appears without a menu action, added to the text already shown.
		bob("POST", news.replace("Fresh", "More"));
		assertShown("Fresh news", "More news");
		open(msg("SMS", "+15550102", ME, "Text me", 0), null);
		// The SMS profile matches the number to Bob's contact.
		menu(R.id.menu_sms_action_profile);
		assertEquals(asList("Profile", "Bob Baker", "+15550102", "OK"), dialogTexts());
		MessageBean guest = room();
		guest.setParticipant("Guest1");
		guest.setGuestFirst("Gus");
		open(guest, null);
		// The room's last row is the guest's message; its profile shows the guest's first name.
		list().getChildAt(list().getChildCount() - 1).findViewById(R.id.chatProfile).performClick();
		assertTrue(dialogTexts().contains("Gus (guest)"));
		menu(R.id.menu_chat);
		assertShown("Bob Baker", "Hi Alice, lunch at noon?");
	}

	@Test
	public void newMessageReloadsAndPlaysSound() throws Exception {
		int[] players = {0};
		// Counts media players created, each one standing for a notification sound played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
		tapRow("Bob Baker");
		// no menu action: the home screen fetches new messages while started
		bob("POST", "{'type':'chat','to':'" + ME + "','body':'Live one'}");
		assertShown("Live one");
		// Exactly one sound plays, and no sound is left pending.
		assertTrue(players[0] == 1 && !AppUtils.pendingMessageSound);
		// a roster update (as sign-in fills it) retitles the open window
		Contact bob = new Gson().fromJson("{'impId':'" + BOB + "','firstName':'Robert','lastName':'Baker'}", Contact.class);
		// Replacing the contacts with a renamed Bob must retitle the open window.
		ContactManager.getInstance().setContacts(asList(bob));
		assertShown("Robert Baker");
	}

	private static MessageBean msg(String type, String from, String to, String body, long ts) {
		MessageBean m = new MessageBean();
		m.setType(type);
		m.setFrom(from);
		m.setTo(to);
		m.setBody(body);
		m.setCreatedTs(ts);
		return m;
	}

	private static MessageBean group(String from, String to, boolean mine, String... members) {
		// The body is set to the group id, and members carry no second value.
		MessageBean m = msg("groupbroadcast", from, to, to, 0);
		m.setIsSender(mine);
		List<ChatMember> list = new ArrayList<>();
		for (String jid : members) {
			list.add(new ChatMember(jid, null));
		}
		m.setMemberList(list);
		return m;
	}

	private static MessageBean room() {
		// Room messages share the window id "room-" plus Bob's address.
		MessageBean m = msg("groupchat", BOB, "room-" + BOB, "Hi all", System.currentTimeMillis());
		m.setWindowId("room-" + BOB);
		return m;
	}

	/**
	 * Polls until a row showing the title is present and clicked; performClick reports whether a
	 * click listener ran, so the wait ends only after a handled click.
	 */
	private void tapRow(String title) {
		RecyclerView rows = (RecyclerView) home.findViewById(R.id.conversation_recycler);
		waitFor(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (texts(rows.getChildAt(i)).contains(title)) {
					return rows.getChildAt(i).performClick();
				}
			}
			return false;
		});
		loaded();
	}

	/**
	 * The message is stored first so that the opened window can load it.
	 */
	private void open(MessageBean m, Bundle window) {
		store.addMessage(m);
		home.openMessage(m, window);
		loaded();
	}

	private void loaded() {
		// Waits until the chat list exists, has an adapter and holds at least one item.
		waitFor(() -> list() != null && list().getAdapter().getItemCount() > 0);
	}

	private Fragment top() {
		return home.getSupportFragmentManager().findFragmentById(R.id.home_content);
	}

	private Toolbar toolbar() {
		return ((ChatContainerFragment) top()).getToolbar();
	}

	private View view(int id) {
		// Returns null unless a ChatContainerFragment is on top and its "chat" child has a view.
		Fragment chat = top() instanceof ChatContainerFragment ? top().getChildFragmentManager().findFragmentByTag("chat") : null;
		return chat == null || chat.getView() == null ? null : chat.getView().findViewById(id);
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) view(R.id.chat_listView);
		// Null until the adapter is set, so callers can poll on it.
		return list == null || list.getAdapter() == null ? null : list;
	}

	private LinearLayoutManager lm() {
		return (LinearLayoutManager) list().getLayoutManager();
	}

	private View errorMark() {
		// Only the last row is checked, and the mark counts only while it is visible.
		View mark = list().getChildAt(list().getChildCount() - 1).findViewById(R.id.msgSendErrorImg);
		return mark != null && mark.getVisibility() == View.VISIBLE ? mark : null;
	}

	private void menu(int id) {
		toolbar().getMenu().performIdentifierAction(id, 0);
		// The condition is already true, so this returns on its first check in
		// TestSupport.waitFor.
		waitFor(() -> true);
	}

	private static List<String> dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private void assertShown(String... shown) {
		waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(asList(shown)));
	}

	private String bob(String method, String json) throws Exception {
		return as("bob", method, json);
	}

	/** As user at the stand-in: signs in, then GETs their queue or POSTs a message. */
	private String as(String user, String method, String json) throws Exception {
		// Each call signs in afresh and sends the session it gets back in the X-Session header.
		OkHttpClient client = new OkHttpClient();
		MediaType type = MediaType.parse("application/json");
		String signIn = client.newCall(new Request.Builder().url(server.url() + "signin")
				.post(RequestBody.create(type, "{'userId':'" + user + "'}")).build()).execute().body().string();
		// The sign-in reply must contain a "session" field; its string value is the session.
		String session = new JsonParser().parse(signIn).getAsJsonObject().get("session").getAsString();
		// A null body is passed for GET, and the JSON body for POST.
		return client.newCall(new Request.Builder().url(server.url() + "messages").header("X-Session", session)
				.method(method, json == null ? null : RequestBody.create(type, json)).build()).execute().body().string();
	}
}
