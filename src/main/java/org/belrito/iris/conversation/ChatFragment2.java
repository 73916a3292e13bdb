/*
 * Shows one conversation and lets the user send into it. onViewCreated reads the opening message
 * from the arguments and derives the conversation address, window id and chat type. About 210 ms
 * later it builds the views from the parent's toolbar and this layout, then starts a loader that
 * fills the message list. The chat type drives most branches: it picks the input area (compose
 * box, read-only banner or join-room button), the toolbar title and subtitle, and which menu items
 * show. A content observer registered with the message store and the room manager refreshes member
 * names, contact details, the menu or the room UI for each change URI, then asks the loader to
 * reload. Outgoing text goes to HttpClientManager and attachments to AttachmentManager, and
 * one-to-one presence arrives through the Retrofit callback this class implements.
 */
package org.belrito.iris.conversation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.UCETB.Android.R;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.CallTarget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentConstants;
import org.belrito.iris.attachments.AttachmentConstants.AttachmentState;
import org.belrito.iris.attachments.AttachmentConstants.ThumbnailOptions;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.attachments.AttachmentUploader;
import org.belrito.iris.attachments.ImageResizer;
import org.belrito.iris.attachments.MimeHelper;
import org.belrito.iris.call.ui.CallDialogFragment;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.customviews.ChatDividerDecoration;
import org.belrito.iris.datamodel.db.AttachmentData;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ChatMember;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.loader.ConversationLoader;
import org.belrito.iris.manager.CallManager2;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.FeatureFlags;
import org.belrito.iris.manager.GoogleApiManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.manager.MucManager;
import org.belrito.iris.manager.PermissionGuard;
import org.belrito.iris.manager.RoomFeatureGate;
import org.belrito.iris.model.ChatItem;
import org.belrito.iris.sidemenu.ChatAdapter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.ProviderAuthority;
import org.belrito.iris.util.ServiceConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;

/**
 * Serves four roles at once: loader callbacks for the message list, click handling for
 * context-menu items, click handling for views, and the presence response callback. The fragment
 * is handed to ChatAdapter as its listener, so onClick also receives ids such as attachment_image,
 * attachment_download_icon, chatProfile and msgSendErrorImg, which none of this class's own setup
 * wires up.
 */
public class ChatFragment2 extends BaseChatFragment implements LoaderManager.LoaderCallbacks<List<ChatItem>>,
		MenuItem.OnMenuItemClickListener, View.OnClickListener, Callback<PresenceInfoResponse> {

	public static final String LOG_TAG = ChatFragment2.class.getSimpleName();

	private Toolbar toolbar;
	private TextView titleView;
	private TextView subtitleView;
	private View presenceIndicator;

	private View groupNameContainer;
	private TextView groupMemberNames;
	private View groupDivider;
	/**
	 * Rebuilt by updateGroupMemberNames for the non-room group types. It holds every member except
	 * the logged-in user, with a placeholder contact for unknown ids. It is the list handed to the
	 * participants views from the action_user menu item.
	 */
	private ArrayList<Contact> participants;

	private ImageView broadcastIcon;
	private ImageView sendMediaIcon;
	private TextView replyToView;
	/**
	 * Created once, on the first setupNavigation call, and reused on later calls, so the host
	 * activity always receives the same listener instance.
	 */
	private View.OnClickListener navClickListener;
	private String contactDisplayName;
	/**
	 * The latest presence, either as returned by fetchPresence or as the first user of a presence
	 * response.
	 */
	private PresenceBean presence;

	private Button joinRoomButton;
    private ProgressBar joinRoomProgress;
	private View joinRoomParent;

	/**
	 * Written by the background lookup started in onViewCreated. It stays null until that thread
	 * finishes, and menu code such as the action_mark visibility check tests it for null.
	 */
	private CallTarget callTarget;
	/**
	 * Set by the same background lookup. It is null when the contact id is not in the contact
	 * store, in which case callTarget comes from lookupCallTarget instead.
	 */
	private Contact contact;

	private View rootView;

	private RecyclerView chatList;
	private LinearLayoutManager chatLayoutManager;
	private ChatAdapter chatAdapter;
	private ArrayList<ChatItem> chatItems;

	private EditText messageInput;
	private TextView sendButton;
	private ImageView helpIcon;
	private TextView readOnlyMessage;
	private View composeView;
	private View readOnlyView;

	private TextView lastSeenView;
	private MessageBean message;
	private MessageStore messageStore;
	private String conversationJid;
	private String windowId;
	/**
	 * Set only when the chat was opened with a search query. scrollToMessage consumes it on the
	 * first non-empty load and then clears it, so later reloads scroll to the bottom.
	 */
	private String pendingScrollMsgId;
	private String domain;
	private String searchQuery;
	/**
	 * When this equals "join" (case-insensitive), the delayed setup clicks the join-room button
	 * once the views exist.
	 */
	private String actionString;
	private ContentObserver contentObserver = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment. It carries the delayed
	 * setup, the observer's delayed reloads and the delayed attachment sends, and onDestroyView
	 * drops everything still queued on it.
	 */
	private Handler handler = new Handler();
	private boolean pagingEnabled = false;
	/**
	 * Stays true only if the config details validate the message gateway, the IM_SERVICE_ENABLED
	 * preference (default true) is set and messaging is available. While it is false the text
	 * watcher keeps the send button disabled whatever is typed.
	 */
	private boolean imServiceEnabled = true;
	/**
	 * Non-null only for groupalias, groupalert and groupbroadcast chats. When set, outgoing text
	 * and attachments carry these members as the message's member list.
	 */
	private List<ChatMember> groupMembers;
	private String chatType;
	private String displayName;
	private String statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the host menu call onPrepareOptionsMenu and onOptionsItemSelected here. setupViews
		// turns this off again when the fragment is hosted as a dialog and drives the toolbar menu
		// itself.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat_layout, null, false);
		// The observer and the store are obtained here so that onStart, which runs after view
		// creation, has both to register.
		contentObserver = new ChatContentObserver(handler);
		messageStore = MessageStore.getInstance();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered under the class's simple name. onStop removes it with the same key, so the
		// two calls must keep using the same string.
		if (messageStore != null) {
			messageStore.registerObserver(ChatFragment2.class.getSimpleName(), contentObserver);
		}
		MucManager.getInstance().registerObserver(contentObserver);
		// joinRoomButton is only set by setupViews. A null button means the delayed setup has not
		// run yet, and the room UI is then left to setupViews.
		if (joinRoomButton != null) {
			updateGroupChatUi();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (messageStore != null) {
			messageStore.unregisterObserver(ChatFragment2.class.getSimpleName());
		}
		// The MUC observer stays registered when the activity is finishing or signing out, until
		// onDestroy; in every other stop it is removed.
		if (getActivity() != null && !getActivity().isFinishing() && !((HomeScreenActivity) getActivity()).isSigningOut()) {
			MucManager.getInstance().unregisterObserver(contentObserver);
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		Analytics.getInstance().trackScreen("Conversation Details");
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			pagingEnabled = bundle.getBoolean("pagingEnabled", false);
			message = (MessageBean) bundle.getSerializable("messageBean");
			// The stored copy of the message replaces the argument copy when the store has it. If
			// the argument copy was marked with the custom type "SMS", that type is carried onto
			// the stored copy. When the store has no copy, a new bean is built from the argument
			// one.
			final MessageBean msg = messageStore.getMessage(message.getMsgId());
			if (msg != null) {
				if ("SMS".equalsIgnoreCase(message.getCustomType())) {
					msg.setType(message.getCustomType());
				}
				message = msg;
			} else {
				message = new MessageBean(message);
			}
			// These three values drive the rest of the screen. The window id keys the loader and
			// outgoing messages, the domain is copied onto outgoing messages, and chatType selects
			// the UI branches.
			windowId = message.getWindowId();
			domain = message.getDomain();
			chatType = message.getType();
			// Set conversation jid
			if (AppUtils.isSentByMe(message)) {
				conversationJid = message.getTo();
			} else {
				conversationJid = message.getFrom();
			}

			// If message type is groupchat then pull out the roomID from the
			// MUC JID(conversationJID). If no roomID can be extracted then the
			// window ID is used as roomID.
			if ("groupchat".equalsIgnoreCase(chatType)) {
				String roomID = AppUtils.extractRoomId(null, conversationJid);
				conversationJid = (roomID != null) ? roomID : message.getWindowId();
			}

			// The arguments must carry a "chatwindowBundle". A non-empty queryString in it makes
			// the list scroll to the opening message once that message has loaded.
			Bundle b = bundle.getBundle("chatwindowBundle");
			searchQuery = (String) b.get("queryString");
			actionString = (String) b.get("actionString");
			if (!TextUtils.isEmpty(searchQuery)) {
				pendingScrollMsgId = message.getMsgId();
			}

			// Only these three group types keep the message's member list. Groupchat messages go
			// to the room address instead.
			if (!TextUtils.isEmpty(chatType)
					&& ("groupalias".equalsIgnoreCase(chatType)
							|| "groupalert".equalsIgnoreCase(chatType)
							|| "groupbroadcast".equalsIgnoreCase(chatType))) {
				groupMembers = message.getMemberList();
			}
		}

		if (message != null) {
			// Resolves the contact and call target off the main thread. For groupchat it uses the
			// room-side address, taken the same way as conversationJid before room extraction. For
			// other types it uses the contact id. If the contact is unknown, a call target is
			// looked up from the raw id instead.
			new Thread(new Runnable() {
				public void run() {
					String contactId;
					if ("groupchat".equalsIgnoreCase(chatType)) {
						if (message.isSender()) {
							contactId = message.getTo();
						} else {
							contactId = message.getFrom();
						}
					} else {
						contactId = message.getContactId();
					}

					contact = ContactManager.getInstance().getContact(contactId);
					if (contact == null) {
						callTarget = ContactManager.getInstance().lookupCallTarget(contactId);
					} else {
						callTarget = ContactManager.getInstance().getCallTarget(contact);
					}
				}
			}).start();
		}

		// The views and loader are set up 210 ms later, and only if the fragment still has
		// arguments and an activity. triggerJoinRoom has to follow setupViews because it reads the
		// join-room area's visibility, which setupViews and updateGroupChatUi decide.
		// onDestroyView removes this callback if the view goes away first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = getArguments();
				if (bundle != null && getActivity() != null) {
					setupViews(view);
					initLoader();
					if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
						triggerJoinRoom();
					}
				}
			}
		}, 210);

		checkPaging();
		// Runs immediately, before the delayed setup, and only asks for room info when the room is
		// already active.
		refreshRoomStatus();
	}

	/**
	 * Fetches fresh room info for the conversation's room, with no callback, and does nothing for
	 * an inactive room. It is called again by updateGroupChatUi whenever an active room is shown.
	 */
	private void refreshRoomStatus() {
		if (MucManager.getInstance().isRoomActive(conversationJid)) {
			MucManager.getInstance().fetchRoomInfo(conversationJid, null);
		}
	}

	/**
	 * Sets up views.
	 */
	@SuppressWarnings("deprecation")
	public void setupViews(final View view) {
		Bundle arguments = getArguments();
		boolean isChatDialogFragment = false;
		if (arguments != null) {
			// A fragmentId of 2009 in the chat window bundle selects the dialog-hosted path. Any
			// other value, or a missing one (default -1), keeps the normal path. The bundle must
			// be present here as well.
			isChatDialogFragment = arguments.getBundle("chatwindowBundle").getInt("fragmentId", -1) == 2009;
		}
		// The parent must be a ChatContainerFragment. Its toolbar supplies the title, subtitle and
		// presence views used throughout this class.
		ChatContainerFragment containerFragment = (ChatContainerFragment) getParentFragment();
		toolbar = containerFragment.getToolbar();
		if (isChatDialogFragment) {
			// Separate menu items for DialogFragment and normal fragment.
			setHasOptionsMenu(false);
			toolbar.dismissPopupMenus();
			if (toolbar.getMenu() != null) {
				toolbar.getMenu().clear();
			}
			toolbar.inflateMenu(R.menu.main_menu);

			onPrepareOptionsMenu(toolbar.getMenu());
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
		}
		titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
		titleView.setOnClickListener(this);
		subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
		// Uses 16sp with middle ellipsis by default. The SMS branch below shrinks the subtitle to
		// 12sp.
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		presenceIndicator = toolbar.findViewById(R.id.toolbar_presence);

		groupNameContainer = view.findViewById(R.id.grpNameListId);
		groupMemberNames = (TextView) view.findViewById(R.id.groupMemberListNames);
		groupMemberNames.setTextColor(
				Branding.getColor(getContext(), R.color.ChatPrimaryText));
		groupDivider = view.findViewById(R.id.groupDivider);

		sendButton = (TextView) view.findViewById(R.id.sendMessage);
		sendButton.setOnClickListener(this);
		// Starts disabled. Only the text watcher enables it, once there is text and messaging is
		// available.
		sendButton.setEnabled(false);

		((HomeScreenActivity) getActivity()).setTitleTextSize(subtitleView, titleView);

		// The media button appears only when the camera is supported and the chat is not SMS. The
		// send button is made visible here, and the text watcher then hides it again whenever the
		// input is empty.
		if (FeatureFlags.getInstance().isCameraSupported() && !"SMS".equalsIgnoreCase(chatType)) {
			sendMediaIcon = (ImageView) rootView.findViewById(R.id.sendMedia);
			AppUtils.tintImage(sendMediaIcon, R.color.PrimaryBackground);
			sendMediaIcon.setOnClickListener(this);
			rootView.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
			rootView.findViewById(R.id.sendMediaLayout).setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}

		rootView.setBackgroundColor(Branding.getColor(getContext(), R.color.ChatBackground));

		composeView = view.findViewById(R.id.composeView);
		readOnlyView = view.findViewById(R.id.readOnlyView);
		readOnlyView.setOnClickListener(this);
		Branding.applyViewFill(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);
		helpIcon = (ImageView) view.findViewById(R.id.help);
		AppUtils.tintImage(helpIcon, R.color.PrimaryBackground);
		readOnlyMessage = (TextView) view.findViewById(R.id.readOnlyMessage);

		messageInput = (EditText) view.findViewById(R.id.messageComposeEdtText);
		messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		joinRoomParent = view.findViewById(R.id.joinRoomParent);
		joinRoomButton = (Button) view.findViewById(R.id.joinRoomButton);
		joinRoomButton.setText(R.string.join_room);
        joinRoomProgress = (ProgressBar) view.findViewById(R.id.joinRoomspinner);
		joinRoomButton.setOnClickListener(this);
		Branding.applyButtonFillAndStroke(getContext(), joinRoomButton);

		// If no config details exist, imServiceEnabled keeps its current value and only the
		// preference and service checks below apply. For example, a validated config with
		// IM_SERVICE_ENABLED stored as false ends as false.
		ConfigDetailsBean configurationDetails = AppUtils.getConfigDetails();
		if (configurationDetails != null) {
			imServiceEnabled = configurationDetails.validateMessageGatewayParam();
		}

		if (imServiceEnabled) {
			imServiceEnabled = PreferenceStore.getBoolean("IM_SERVICE_ENABLED", true)
					&& ServiceConfig.getInstance().isMessagingAvailable();
		}

		messageInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			// Empty input, or messaging unavailable, disables send. With camera support the button
			// is also hidden while disabled, so it appears only once there is text. Without camera
			// support it stays visible and only its enabled state changes.
			@Override
			public void afterTextChanged(Editable s) {
				String textString = s.toString();
				boolean isCameraSupported = FeatureFlags.getInstance().isCameraSupported();
				if (TextUtils.isEmpty(textString) || !imServiceEnabled) {
					sendButton.setEnabled(false);
					if (isCameraSupported) {
						sendButton.setVisibility(View.GONE);
					}
				} else {
					sendButton.setEnabled(true);
					if (isCameraSupported) {
						sendButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		chatList = (RecyclerView) view.findViewById(R.id.chat_listView);
		chatList.setBackgroundColor(Branding.getColor(getContext(), R.color.ChatBackground));
		lastSeenView = (TextView) view.findViewById(R.id.lastSeenTime);
		broadcastIcon = (ImageView) rootView.findViewById(R.id.broadcast);

		// The adapter gets the search query and this fragment as its click listener. Loads replace
		// its items through reset, clearItems and addItems rather than through this list.
		chatItems = new ArrayList<>();
		chatAdapter = new ChatAdapter(getActivity(), 0, chatItems, searchQuery, this, chatList);
		chatLayoutManager = new LinearLayoutManager(getContext());
		// Stacking from the end fills the list from the bottom, so a short conversation sits just
		// above the compose area.
		chatLayoutManager.setStackFromEnd(true);
		chatList.setLayoutManager(chatLayoutManager);
		chatList.setItemAnimator(new DefaultItemAnimator());

		// Unregistered in onDestroyView through the adapter's receiver instance, so chatAdapter
		// must still be set at that point.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				chatAdapter.getProgressReceiver(), new IntentFilter("download_upload_progress"));
		ChatDividerDecoration divider = new ChatDividerDecoration(getContext(), R.drawable.chat_list_divider);
		chatList.addItemDecoration(divider);
		chatList.setAdapter(chatAdapter);
		// disable default animator
		RecyclerView.ItemAnimator animator = chatList.getItemAnimator();
		// Only change and move animations are turned off, so rows updated in place by reloads or
		// progress broadcasts redraw without a cross-fade. Add and remove animations keep their
		// defaults.
		if (animator instanceof SimpleItemAnimator) {
			SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) animator;
			simpleItemAnimator.setSupportsChangeAnimations(false);
			simpleItemAnimator.setChangeDuration(0);
			simpleItemAnimator.setMoveDuration(0);
		}

		replyToView = (TextView) view.findViewById(R.id.replyTo);
		replyToView.setTextColor(Branding.getColor(getContext(), R.color.PrimaryButton));

		checkPaging();
		// Runs after every view it touches exists. It relies on message and chatType from
		// onViewCreated. updateTitle also fills displayName, which the broadcast reply link below
		// reads.
		updateTitle(message);
		updateGroupMemberNames(message);
		AppUtils.tintImage(broadcastIcon, R.color.DimmedText);

		// An empty chat type skips every branch and leaves the layout's default visibility for the
		// compose and read-only areas.
		if (!TextUtils.isEmpty(chatType)) {
			AppLogger.info(LOG_TAG, "Chat Type " + chatType);
			// UC-One or generic message type
			if ("SMS".equalsIgnoreCase(chatType)) {
				if (sendMediaIcon != null) {
					sendMediaIcon.setVisibility(View.GONE);
				}
				presenceIndicator.setVisibility(View.GONE);
				messageInput.setHint(R.string.new_sms_message_hint);
				titleView.setText(conversationJid);
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(getString(R.string.sms_message));
				subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
			} else if (chatType.equalsIgnoreCase("chat")
					|| chatType.equalsIgnoreCase("groupalias")) {
				readOnlyView.setVisibility(View.GONE);
				composeView.setVisibility(View.VISIBLE);
				messageInput.setHint(getString(R.string.chat_hint));
				broadcastIcon.setVisibility(View.GONE);
			} else if (chatType.equalsIgnoreCase("groupbroadcast")) {
				if (AppUtils.isSentByMe(message)) {
					readOnlyView.setVisibility(View.GONE);
					composeView.setVisibility(View.VISIBLE);
					messageInput.setHint(getString(R.string.broadcast_hint));
					broadcastIcon.setVisibility(View.VISIBLE);
				} else {
					composeView.setVisibility(View.GONE);
					readOnlyView.setVisibility(View.VISIBLE);
					readOnlyView.setOnClickListener(null);
					readOnlyMessage.setText(getString(R.string.one_way));
					readOnlyMessage.setTextColor(Branding.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
					helpIcon.setVisibility(View.GONE);

					if (message != null && !TextUtils.isEmpty(message.getFrom())) {
						replyToView.setText(String.format(getString(R.string.reply_to), (!TextUtils.isEmpty(displayName) ? displayName : message.getFrom())));
						replyToView.setVisibility(View.VISIBLE);
						replyToView.setOnClickListener(this);
					}
				}
			} else if (chatType.equalsIgnoreCase("groupalert")) {
				if (AppUtils.isSentByMe(message)) {
					readOnlyView.setVisibility(View.GONE);
					composeView.setVisibility(View.VISIBLE);
					messageInput.setHint(getString(R.string.broadcast_hint));
					broadcastIcon.setVisibility(View.VISIBLE);
				} else {
					composeView.setVisibility(View.GONE);
					readOnlyView.setVisibility(View.VISIBLE);
					readOnlyMessage.setText(R.string.one_way);
					readOnlyView.setOnClickListener(null);
					readOnlyMessage.setTextColor(Branding.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
					helpIcon.setVisibility(View.GONE);
				}
			} else if (chatType.equalsIgnoreCase("groupchat")) {
				updateGroupChatUi();
			} else {
				composeView.setVisibility(View.GONE);
				readOnlyView.setVisibility(View.VISIBLE);
				readOnlyView.setOnClickListener(this);
				readOnlyMessage.setText(getString(R.string.read_only));
				readOnlyMessage.setTextColor(Branding.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
				helpIcon.setVisibility(View.VISIBLE);

			}
		}

		// Send the message when Enter is pressed
		if (AppUtils.isEnterToSendEnabled()) {
			messageInput.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// The listener does not check the key action. After the first Enter sends,
					// sendTextMessage clears the input, and the watcher then disables the button,
					// so a further event for the same key falls through and returns false.
					if (sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {
						sendButton.performClick();
						return true;
					}
					return false;
				}
			});
			messageInput.setOnEditorActionListener(AppUtils.createEditorActionListener(messageInput));
		}
	}

	/**
	 * Applies only to "chat" conversations. When connected it fetches presence again; when offline
	 * it hides the presence dot and subtitle.
	 */
	private void updatePresenceVisibility() {
		if (getActivity() != null && !TextUtils.isEmpty(chatType)
				&& "chat".equalsIgnoreCase(chatType)) {
			if (ConnectivityChecker.getInstance().isConnected(getActivity())) {
				subscribePresence();
			} else {
				presenceIndicator.setVisibility(View.GONE);
				subtitleView.setVisibility(View.GONE);
			}
		}
	}

	private void initLoader() {
		Bundle arguments = new Bundle();
		arguments.putString("conversationId", windowId);
		// Loader id 9002 is looked up again by the content observer to force a reload, and
		// onCreateLoader reads the "conversationId" key set here. initLoader reuses an existing
		// loader with that id instead of creating a new one.
		getLoaderManager().initLoader(9002, arguments, this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		// Long-pressing the media button gets a media-source menu built from user_profile_menu,
		// with its clear item hidden. Its camera and gallery items are handled at the end of
		// onMenuItemClick.
		if (v.getId() == R.id.sendMedia) {
			menu.setHeaderTitle(getString(R.string.send_media));
			inflater.inflate(R.menu.user_profile_menu, menu);
			menu.findItem(R.id.clear).setVisible(false);
		}

		Bundle buttonData = null;
		// For the root view or the call action, the dialing menu is shown. The bundle stored in
		// the view's R.id.data tag is attached to every item's intent, and onMenuItemClick reads
		// its "dialRoom" flag from there.
		if (v == rootView || v.getId() == R.id.action_call) {
			inflater.inflate(R.menu.dialing_service_menu, menu);
			buttonData = (Bundle) v.getTag(R.id.data);
		}

		int menuSize = menu.size();
		for (int i = 0; i < menuSize; i++) {
			if (buttonData != null) {
				Intent intent = new Intent();
				intent.putExtra("menuItemView", buttonData);
				menu.getItem(i).setIntent(intent);
			}
			menu.getItem(i).setOnMenuItemClickListener(this);
		}
	}

	private void checkPaging() {
		if (!pagingEnabled) {
		}
	}

	/**
	 * Resolves the other party's contact and fills displayName, contactDisplayName and statusText.
	 * It sets the toolbar texts only when paging is disabled. It does nothing while the fragment
	 * is being removed or has no activity or chat type.
	 */
	private void updateTitle(MessageBean message) {
		Activity activity = getActivity();
		if (activity != null && !isRemoving() && !TextUtils.isEmpty(chatType)) {
			
			Contact contactObject = null;
			String contactIdentifier;
			if ("groupchat".equalsIgnoreCase(chatType)) {
				// For group chats the title contact is the room's owner: the sender of a received
				// message, the room a sent one went to; for other types it is the contact id.
				contactIdentifier = message.isSender() ? message.getTo() : message.getFrom();
			} else {
				contactIdentifier = message.getContactId();
			}

			if (!TextUtils.isEmpty(contactIdentifier)) {
				ContactManager contactManager = ContactManager.getInstance();
				contactObject = contactManager.getContact(contactIdentifier);
			}

			// SMS conversations fall back to the SMS contact lookup. statusText is taken only from
			// a contact found by the regular lookup, so a fallback contact leaves the previous
			// statusText in place.
			if (contactObject == null) {
				if (chatType.equalsIgnoreCase("SMS")) {
					contactObject = ContactManager.getInstance().getSmsContact(message.getContactId());
				}
			} else {
				statusText = contactObject.getPresenceInfo() != null
						? contactObject.getPresenceInfo().getStatusMessage() : null;
			}

			if (contactObject != null) {
				// contactDisplayName is the address later passed to CallManager2.dial. It is the
				// dialable address, or the fallback address when that is empty.
				contactDisplayName = AppUtils.getDialableAddress(contactObject, 2, true);
				if (TextUtils.isEmpty(contactDisplayName)) {
					contactDisplayName = AppUtils.getFallbackAddress(contactObject);
				}
				displayName = AppUtils.getDisplayName(contactObject);
			}
			// displayName is a field, so a name resolved on an earlier call survives later calls
			// that find no contact. Only when it is empty does it fall back to the raw contact id.
			if (TextUtils.isEmpty(displayName)) {
				displayName = message.getContactId();
			}

			// The subtitle and presence dot start hidden, and each branch below turns on only what
			// it needs.
			if (!pagingEnabled) {
				subtitleView.setVisibility(View.GONE);
				presenceIndicator.setVisibility(View.GONE);

				if (chatType.equalsIgnoreCase("groupalias")) {
					titleView.setText(getString(R.string.group_messaging));
					subtitleView.setVisibility(View.GONE);
				} else if (chatType.equalsIgnoreCase("groupbroadcast")
						|| chatType.equalsIgnoreCase("groupalert")) {
					// As sender, the title tells a company broadcast from an ordinary one by the
					// recipient address. The subtitle says whether replies are possible: a
					// groupbroadcast allows them, a groupalert is one-way. As recipient, the title
					// is the sender's name, with the status message as subtitle when there is one.
					if (AppUtils.isSentByMe(message)) {
						if (AppUtils.isCompanyAddress(message.getTo())) {
							titleView.setText(getString(R.string.company_broadcast));
						} else {
							titleView.setText(getString(R.string.broadcast));
						}
						subtitleView.setVisibility(View.VISIBLE);
						if (message.getType().equalsIgnoreCase("groupbroadcast")) {
							subtitleView.setText(R.string.broadcast_with_reply);
						} else {
							subtitleView.setText(R.string.broadcast_one_way_message);
						}
					} else {
						titleView.setText(displayName);
						if (!TextUtils.isEmpty(statusText)) {
							subtitleView.setText(statusText);
							subtitleView.setVisibility(View.VISIBLE);
						}
					}
				} else if (message.getType().equalsIgnoreCase("groupchatad")) {
					titleView.setText(getString(R.string.group_chat));
					subtitleView.setVisibility(View.GONE);
				} else if ("groupchat".equalsIgnoreCase(chatType)) {
					// A room owned by the logged-in user is shown as our own room.
					if (AppUtils.extractRoomId(null, contactIdentifier).equalsIgnoreCase(AppUtils.extractRoomId(null, HttpClientManager.getInstance().getLoggedInUserId()))) {
						titleView.setText(getString(R.string.my_room));
					} else {
						titleView.setText(String.format(
								getString(R.string.others_room),
								displayName));
					}
				} else {
					// set title to name
					titleView.setText(displayName);
					// One-to-one and other chats show a pending presence first. subscribePresence
					// then replaces it with the cached or fetched result.
					updatePresenceType(PresenceBean.PresenceType.PRESENCE_PENDING);
					subscribePresence();
				}
			}
		}
	}

	private void subscribePresence() {
		// The value returned now is shown at once. Passing this as the callback lets onResponse or
		// onFailure update the view again when the request completes.
		presence = GoogleApiManager.getInstance().fetchPresence(conversationJid, this);
		updatePresence(presence);
	}

	/**
	 * Builds a member line such as "Ann, Bob and 3 more" (the exact wording comes from
	 * group_name_more_user) for group aliases, active rooms and broadcasts or alerts sent by me.
	 * The line is shown above the list, or hidden when empty.
	 */
	private void updateGroupMemberNames(MessageBean message) {
		if (!TextUtils.isEmpty(chatType)) {
			String groupDisplayName = "";
			boolean isGroupAlias = false;

			// Group aliases and active rooms always list members. Broadcasts and alerts list them
			// only when addressed to a non-company address and sent by me. An inactive room or a
			// received broadcast lists none.
			if (chatType.equalsIgnoreCase("groupalias")
					|| (chatType.equalsIgnoreCase("groupchat") && MucManager.getInstance().isRoomActive(conversationJid))) {
				isGroupAlias = true;
			}

			if (!isGroupAlias) {
				if (chatType.equalsIgnoreCase("groupbroadcast")
						|| chatType.equalsIgnoreCase("groupalert")) {
					isGroupAlias = !AppUtils.isCompanyAddress(message.getTo());
				}

				if (isGroupAlias && !AppUtils.isSentByMe(message)) {
					isGroupAlias = false;
				}
			}

			if (isGroupAlias) {
				if (chatType.equalsIgnoreCase("groupchat")) {
					List<MUCParticipant> groupMemberList = MucManager.getInstance().getParticipants(conversationJid);
					if (groupMemberList != null && groupMemberList.size() > 0) {
						int count = 0;
						for (MUCParticipant mucParticipant : groupMemberList) {
							if (mucParticipant != null) {
								String name = AppUtils.formatName(null, mucParticipant.getFirstName(), mucParticipant.getLastName(), mucParticipant.getNickname(), true);

								// Commas are removed from each name because the names are joined
								// with ", ".
								if (!TextUtils.isEmpty(name) && name.contains(",")) {
									name = name.replace(",", "");

								}

								// Up to two non-empty names are collected, and the next non-null
								// participant ends the loop with a summary. For participants A, B,
								// C and D: "A" is added, then "A, B", then C triggers the format
								// with "A, B" and 4 - 2 = 2. With exactly two participants no
								// summary is added.
								if (count < 2) {
									if (!TextUtils.isEmpty(name)) {
										if (count > 0) {
											groupDisplayName += ", ";
										}

										groupDisplayName += name;
										count++;
									}
								} else {
									groupDisplayName = String.format(getString(R.string.group_name_more_user), groupDisplayName, String.valueOf(groupMemberList.size() - 2));
									break;
								}
							}
						}
					}
				} else {
					List<ChatMember> memberList = message.getMemberList();

					// The participants list is reused and rebuilt on every call, so repeated
					// observer updates do not add duplicates.
					if (participants == null) {
						participants = new ArrayList<Contact>();
					} else {
						participants.clear();
					}

					if (memberList != null) {
						int count = 0;

						for (int i = 0; i < memberList.size(); i++) {
							ChatMember chatMember = memberList.get(i);
							String contactId = chatMember.getJid();

							// The logged-in user is skipped by a case-insensitive id match. It is
							// neither named nor counted.
							if (!contactId.equalsIgnoreCase(HttpClientManager.getInstance().getLoggedInUserId())) {
								Contact contact = ContactManager.getInstance().getContact(contactId);

								// Only the first two other members are named, using a short name
								// or the raw id for unknown contacts. Every other member is still
								// added to participants below.
								if (count < 2) {
									if (count > 0) {
										groupDisplayName += ", ";
									}
									if (contact != null) {
										groupDisplayName += AppUtils.getShortName(contact, true);
									} else {
										groupDisplayName += contactId;
									}
									count++;
								}

								// An id that is neither stored nor found by search becomes a
								// placeholder contact whose address and imp id are the raw id, so
								// each other member appears in participants.
								if (contact == null) {
									contact = ContactManager.getInstance().searchContact(contactId);
								}
								if (contact == null) {
									contact = new Contact();
									contact.setAddress(contactId);
									contact.setImpId(contactId);
								}
								participants.add(contact);

							}
						}

						// The summary counts every other member beyond the two named. For members
						// me, a, b and c, participants holds three, so the line becomes the two
						// names plus 3 - 2 = 1 more.
						if ((participants.size() - 2) > 0) {
							groupDisplayName = String.format(getString(R.string.group_name_more_user), groupDisplayName, String.valueOf(participants.size() - 2));
						}
					}
				}
			}

			// A non-empty line shows the container, the names and the divider. An empty one hides
			// the names and the divider but leaves the container's visibility as it was.
			if (!TextUtils.isEmpty(groupDisplayName)) {
				groupNameContainer.setVisibility(View.VISIBLE);
				groupMemberNames.setVisibility(View.VISIBLE);
				groupDivider.setVisibility(View.VISIBLE);
				groupMemberNames.setText(groupDisplayName);
			} else {
				groupMemberNames.setVisibility(View.GONE);
				groupDivider.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called by onLoadFinished, only when the load returned items, just before they are added to
	 * the adapter.
	 */
	public void onConversationLoaded(){
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// Re-evaluates presence for one-to-one chats whenever connectivity changes.
		updatePresenceVisibility();
	}

	/**
	 * Overridden method from LoaderCallbacks class.
	 */
	@Override
	public Loader<List<ChatItem>> onCreateLoader(int id, Bundle args) {
		// The conversation id comes from the arguments built in initLoader, which hold the window
		// id.
		ConversationLoader loader = new ConversationLoader(getActivity());
		String conversationId = args.getString("conversationId");
		loader.setConversationId(conversationId);
		return loader;
	}

	/**
	 * Overridden method from LoaderCallbacks class.
	 */
	@Override
	public void onLoadFinished(Loader<List<ChatItem>> loader,
			final List<ChatItem> data) {
		// A null adapter, after onDestroy, makes a late load a no-op. The adapter is reset and
		// cleared first, so each load replaces the whole list, and a null or empty result leaves
		// it empty.
		if (chatAdapter != null) {
			chatAdapter.reset();
			chatAdapter.clearItems();
			if (data != null && data.size() > 0) {
				onConversationLoaded();
				chatAdapter.addItems(data);
				chatAdapter.notifyDataSetChanged();

				// The scroll is posted to the list so it runs after the adapter change has been
				// applied.
				chatList.post(new Runnable() {
					@Override
					public void run() {
						scrollToMessage(data);
					}});
				

				// Marking as read happens only when a fragment tagged "calldialogfragment" exists
				// and its dialog is not showing. Then any unread messages of this window are
				// marked in the store and in the ChatFragment list, if that fragment exists.
				CallDialogFragment callDialog = (CallDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
						"calldialogfragment");
				if (getActivity() != null && !getActivity().isFinishing() && callDialog != null) {
					if (callDialog.getDialog() != null && !callDialog.getDialog().isShowing()) {
						int unreadMsgCount = MessageStore.getInstance().getUnreadCount(
								message.getWindowId());
						if (message != null && unreadMsgCount > 0) {
							messageStore.markAsRead(message.getWindowId(), 2);
							ChatFragment messagesFragment = (ChatFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
							if (messagesFragment != null) {
								messagesFragment.markAsRead(message.getWindowId(), 2);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<ChatItem>> loader) {
		if (chatAdapter != null) {
			// Clears the rows when the loader's data becomes unavailable. A destroyed adapter
			// makes this a no-op as well.
			chatAdapter.clearItems();
			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * With a pending id, the list scrolls to the first MessageBean with that id. The id is cleared
	 * even when it is not found, so later loads fall through to the bottom. Otherwise it scrolls
	 * to the last row: 40 items scroll to position 39. An empty list does nothing.
	 */
	private void scrollToMessage(final List<ChatItem> data) {
		if (data.size() > 0) {
			// scroll specified position
			if (pendingScrollMsgId != null) {
				// see if it is there
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i) instanceof MessageBean) {
						MessageBean msg = (MessageBean) data.get(i);
						if (msg.getMsgId().equals(pendingScrollMsgId)) {
							chatList.scrollToPosition(i);
							break;
						}
					}
				}

				pendingScrollMsgId = null;
			} else {
				// scroll to bottom
				chatList.scrollToPosition(data.size() - 1);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.toolbar_title:
			openContactDetail(message.isSender() ? message.getTo() : message.getFrom());
			break;
		case R.id.attachment_image:
			String attachmentId = (String) ((View) v.getParent()).getTag();
			String filePath = ((IrisApp) getActivity().getApplicationContext()).getDataStore()
					.getAttachment(attachmentId).getFileLocation();
			try {
				if (filePath.contains("%20")) {
					filePath = AppUtils.decodeUrl(filePath);
				}
				String type = getMimeType(filePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);

				if (filePath.startsWith("content")) {
					if (!TextUtils.isEmpty(type) && type.startsWith("image")) {
						intent.setDataAndType(Uri.parse(filePath), "image/*");
					} else {
						intent.setData(Uri.parse(filePath));
					}
				} else {
					Uri fileUri = FileProvider.getUriForFile(getContext(), ProviderAuthority.getAuthority(getContext()),
							new File(filePath));
					if (!TextUtils.isEmpty(type) && type.startsWith("image")) {
						intent.setDataAndType(fileUri, "image/*");
					} else {
						intent.setData(fileUri);
					}
				}
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getActivity().startActivity(intent);
			} catch (Exception e) {
				AppLogger.error(LOG_TAG, e.getMessage(), e);
			}
			break;
		case R.id.attachment_download_icon:
			final MessageBean messageBean = (MessageBean) v.getTag();
			// Only the first attachment is acted on. After an upload error it is sent again with
			// the message's own id, which makes sendAttachment reuse the stored attachment.
			// Otherwise its original is downloaded, and only when requestPermissionIfNeeded
			// returns false inside the permission guard.
			if (messageBean.getAttachments() != null && messageBean.getAttachments().size() > 0) {
				final AttachmentBean attachmentBean = messageBean.getAttachments().get(0);
				if (attachmentBean.getState() == AttachmentState.STATE_UPLOAD_ERROR.ordinal()) {
					sendAttachment(Uri.parse(attachmentBean.getFileLocation()), messageBean.getMsgId());
				} else {
				AttachmentData attachmentData = attachmentBean.getOriginal();
				if(attachmentData!=null){
					PermissionGuard.runGuarded(getActivity(), () -> {
						if (!AppUtils.requestPermissionIfNeeded(ChatFragment2.this, v, attachmentBean)) {
							AttachmentUploader.getInstance().download(attachmentBean, attachmentData.getUrl(), false);
						}
					}, null);
				}
				}
			}
			break;
		case R.id.chatProfile:
			MessageBean bean = (MessageBean) v.getTag();
			openSenderProfile(bean);
			break;
		case R.id.sendMediaLayout:
			// The outer layout forwards to the picker using its inner sendMedia view, the same
			// view a direct tap on the icon passes.
			AppUtils.openMediaPicker(this, v.findViewById(R.id.sendMedia));
			break;
		case R.id.sendMedia:
			AppLogger.debug(LOG_TAG, "Onclick of Camera Icon");
			AppUtils.openMediaPicker(this, v);
			break;
		case R.id.voiceCommandMsg:
			AppLogger.debug(LOG_TAG, "Onclick of Voice Icon");
			// Asks the recognizer for up to five free-form results in en-US. Request code 1234 is
			// matched in onActivityResult, which puts the first result into the input.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
			startActivityForResult(intent, 1234);
			break;
		case R.id.sendMessage:
			String composedText = messageInput.getText().toString();
			// Text that is only whitespace is not sent. Other text is sent untrimmed.
			if (composedText != null && composedText.trim().length() > 0) {
				sendTextMessage(composedText, null);
			} else {
				AppLogger.debug(LOG_TAG, "Empty chat messages are ignored.");
			}
			break;
		case R.id.readOnlyView:
			((BaseActivity) getActivity()).showAlert(getString(R.string.read_only_chat), getString(R.string.read_only_message));
			break;
		case R.id.joinRoomButton:
			AppLogger.debug(LOG_TAG, "Onclick of Join Room");
			// On the "ucone" platform the button shows progress and joins the room through an
			// observable. Success only dismisses the progress dialog. Failure shows a toast and,
			// if the room is still inactive, restores the join button and hides the compose area.
			// Other platforms open the contact's meetings URL from the vCard, or show a toast when
			// it is empty.
			if ("ucone".equalsIgnoreCase(getRoomPlatform())) {
				joinRoomProgress.setVisibility(View.VISIBLE);
				joinRoomButton.setText(R.string.joining_room);

                String contactJid = message.isSender() ? message.getTo() : message.getFrom();
                Observable<String> joinRoomObservable = MucManager.getInstance().joinRoom(getActivity(), contactJid, conversationJid, null);
                AppUtils.showProgressDialog(getActivity(), "");
                joinRoomObservable.subscribe(status -> {
                    AppUtils.dismissProgressDialog();
                    }, error -> {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                    AppUtils.dismissProgressDialog();
                    if (!MucManager.getInstance().isRoomActive(conversationJid)) {
                        joinRoomProgress.setVisibility(View.GONE);
                        composeView.setVisibility(View.GONE);
                        setJoinRoomVisibility(View.VISIBLE);
                        joinRoomButton.setText(R.string.join_room);
                    }
                });
			} else {
			VCardBean vCard = lookupVCard();
			String webexMeetingsUrl = vCard != null ? vCard.getWebexMeetingsUrl() : null;
			if (!TextUtils.isEmpty(webexMeetingsUrl)) {
				AppUtils.openUrl(webexMeetingsUrl);
			} else {
				AppLogger.debug(LOG_TAG, "Webex url is empty");
				Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
						Toast.LENGTH_LONG).show();
			}
			}
			break;
		case R.id.replyTo:
			startReply();
			break;
		case R.id.msgSendErrorImg:
			showSendErrorDialog(v);
			break;
		case R.id.action_call:
			// A tap on the call action dials the room's call target for groupchat and the resolved
			// dialable address otherwise. A long press on the same action view dials with type
			// 4097 instead of 1.
			if (chatType.equalsIgnoreCase("groupchat")) {
				CallManager2.getInstance().dialRoom(getActivity(), callTarget, 1);
			} else {
				CallManager2.getInstance().dial(getActivity(), contactDisplayName, 1);
			}
			break;
		}
	}

	@Override
	public int[] getToolbarActionIds() {
		return new int[] { R.id.action_call };
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The platform is taken once per menu pass. It is "ucone" unless the my-room feature is on
		// and the vCard names another platform.
		String roomPlatform = getRoomPlatform();
		MenuItem callItem = menu.findItem(R.id.action_call);
		MenuItemCompat.setContentDescription(callItem, getString(R.string.call));

		// Rooms swap in the room-call icon and description, and the action view built at the end
		// uses the same description.
		if (!TextUtils.isEmpty(chatType)
				&& chatType.equalsIgnoreCase("groupchat")) {
			callItem.setIcon(R.drawable.side_menu_call_my_room);
			MenuItemCompat.setContentDescription(callItem, getString(R.string.call_room));
		}

		super.onPrepareOptionsMenu(menu);
		MenuItem participantsItem = menu.findItem(R.id.action_user);
		MenuItemCompat.setContentDescription(participantsItem, getString(R.string.view_participants));

		MenuItem senderProfileItem = menu.findItem(R.id.action_profile);
		senderProfileItem.setVisible(false);
		MenuItemCompat.setContentDescription(senderProfileItem, getString(R.string.profile));

		String personalId = HttpClientManager.getInstance().getLoggedInUserId();

		if (!TextUtils.isEmpty(chatType)) {
			// For a company room the call item shows only when room calling is enabled on "ucone".
			// A null sender counts as not me.
			if (chatType.equalsIgnoreCase("groupchatad")
					&& (message.getFrom() == null || !message.getFrom().equalsIgnoreCase(personalId))) { // Dont show option on sender side for company room
				callItem.setVisible(AppUtils.isCallRoomEnabled() && "ucone".equalsIgnoreCase(roomPlatform));
			} else if (chatType.equalsIgnoreCase("chat")) {
				MenuItem item = menu.findItem(R.id.action_mark);
				item.setTitle(AppUtils.isJoinRoomMode() ? getString(R.string.join_room) : getString(R.string.call_room));

				if (AppUtils.isCallRoomEnabled() && "ucone".equalsIgnoreCase(roomPlatform)) {
					if (!AppUtils.isRoomDialingRestricted() && callTarget != null
							&& TextUtils.isEmpty(callTarget.getSecondaryNumber())
							&& TextUtils.isEmpty(callTarget.getPrimaryNumber())) {
						item.setVisible(false);
					} else {
						item.setVisible(true);
					}
				} else {
					item.setVisible(false);
				}

				if (CallManager2.getInstance().isVideoCallEnabled()) {
					item = menu.findItem(R.id.action_video_call);
					item.setVisible(true);
				} else {
					item = menu.findItem(R.id.action_video_call);
					item.setVisible(false);
				}

				item = menu.findItem(R.id.view_profile);
				item.setVisible(true);
				item = menu.findItem(R.id.get_new_msg);
				item.setVisible(false);
				item = menu.findItem(R.id.cancel);
				item.setVisible(false);

				callItem.setVisible(true);

				// Shared content needs support for it, the room feature gate, the first tab
				// selected and the HUB_ENABLED preference (default true). This code only ever
				// makes that item visible.
				if (AppUtils.isSharedContentSupported() && RoomFeatureGate.getInstance().isEnabled()
						&& ((ChatContainerFragment) getParentFragment()).getSelectedTab() == 0) {
					boolean isHubEnabled = PreferenceStore.getBoolean("HUB_ENABLED", true);
					if (isHubEnabled) {
						menu.findItem(R.id.shared_content).setVisible(true);
					}
				}
				// action_new_broadcast is reused as the room entry. On "webex" it always reads
				// Join Room. Otherwise it reads Leave Room or Join Room depending on whether the
				// room taken from the other party's address is active.
				item = menu.findItem(R.id.action_new_broadcast);
				if (AppUtils.isMyRoomEnabled()) {
					if ("webex".equalsIgnoreCase(roomPlatform)) {
						item.setTitle(getString(R.string.join_room));
					} else {
						AppLogger.debug(LOG_TAG, "MyRoom is enabled showing Join Room option");

						String contactJid = message.isSender() ? message.getTo() : message.getFrom();
						String roomId = AppUtils.extractRoomId(null, contactJid);

						if (MucManager.getInstance().isRoomActive(roomId)) {
							AppLogger.debug(LOG_TAG, "Room is Active setting menu item name to - Leave Room");
							item.setTitle(getString(R.string.menu_leave_room));
						} else {
							AppLogger.debug(LOG_TAG, "Room is not Active setting menu item name to - Join Room");
							item.setTitle(getString(R.string.join_room));
						}
					}
					item.setVisible(true);
				} else {
					AppLogger.debug(LOG_TAG, "MyRoom is disabled hiding Join Room option");
					item.setVisible(false);
				}

			} else if (chatType.equalsIgnoreCase("groupbroadcast")
					|| chatType.equalsIgnoreCase("groupalert")) {

				// Participants are offered only to the sender of a broadcast or alert to a
				// non-company address, and profiles only to recipients. Calls are hidden for both
				// types.
				if (!AppUtils.isCompanyAddress(conversationJid) && AppUtils.isSentByMe(message)) { // Dont show participant option for company broadcast
					participantsItem.setVisible(true);
				}

				if (!AppUtils.isSentByMe(message)) {
					senderProfileItem.setVisible(true);
				}

				callItem.setVisible(false);
			} else if (chatType.equalsIgnoreCase("groupchat")) {
				// Rooms allow calls under the same rule as company rooms: room calling enabled and
				// the "ucone" platform.
				callItem.setVisible(AppUtils.isCallRoomEnabled() && "ucone".equalsIgnoreCase(roomPlatform));
			} else{
				callItem.setVisible(true);
			}

			// Group aliases list their participants and never offer a call, overriding the call
			// visibility set just above.
			if (chatType.equalsIgnoreCase("groupalias")) {
				participantsItem.setVisible(true);
				callItem.setVisible(false);
			} else if (chatType.equalsIgnoreCase("groupchat")) {
				// Inside rooms, the extra items depend on whose room it is: the guest link for my
				// own room, or profile, call and chat entries for someone else's.
				MenuItem item = menu.findItem(R.id.get_new_msg);
				item.setVisible(false);
				String contactJid;

				if ("groupchat".equalsIgnoreCase(chatType)) {
					if (message.isSender()) {
						contactJid = message.getTo();
					} else {
						contactJid = message.getFrom();
					}
				} else {
					contactJid = message.getContactId();
				}

				// In our own room (addressed by its id when we sent the message) the guest-link item
				// depends on the config details.
				if (!TextUtils.isEmpty(contactJid) && AppUtils.extractRoomId(null, contactJid).equalsIgnoreCase(AppUtils.extractRoomId(null, HttpClientManager.getInstance().getLoggedInUserId()))) {
					// The guest-link item needs the my-room feature, config details with the guest
					// client enabled, a non-empty link and the "ucone" platform. Missing any one
					// hides it.
					String guestJoinLink = MucManager.getInstance().getGuestJoinLink();
					MenuItem copyGuestJoinLink = menu.findItem(R.id.action_copy_guest_join_link);
					ConfigDetailsBean configurationDetails = AppUtils.getConfigDetails();
					if (AppUtils.isMyRoomEnabled() && configurationDetails != null && configurationDetails.isGuestClientEnabled() && !TextUtils.isEmpty(guestJoinLink) && "ucone".equalsIgnoreCase(roomPlatform)) {
						AppLogger.debug(LOG_TAG, "Rooms support is enabled");
						copyGuestJoinLink.setVisible(true);
					} else {
						copyGuestJoinLink.setVisible(false);
					}
				} else {
					// The owner is looked up in the store, then by search. Call and chat titles
					// gain "First Last" only when both names are present.
					Contact contact = null;
					if (contactJid != null) {
						contact = ContactManager.getInstance().getContact(contactJid);
						if (contact == null) {
							contact = ContactManager.getInstance().searchContact(contactJid);
						}
					}

					MenuItem profileItem = menu.findItem(R.id.view_profile);
					profileItem.setVisible(true);
					MenuItem contactItem = menu.findItem(R.id.menu_call);
					if (contact != null && !TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
						contactItem.setTitle(getString(R.string.menu_call) + " " + contact.getFirstName() + " " + contact.getLastName());
					} else {
						contactItem.setTitle(getString(R.string.menu_call));
					}
					contactItem.setVisible(true);

					contactItem = menu.findItem(R.id.menu_chat);
					if (contact != null && !TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
						contactItem.setTitle(getString(R.string.chat) + " " + contact.getFirstName() + " " + contact.getLastName());
					} else {
						contactItem.setTitle(getString(R.string.chat));
					}
					contactItem.setVisible(true);
				}

				// Viewing participants and leaving are offered only for an active room on "ucone".
				if (MucManager.getInstance().isRoomActive(conversationJid) && "ucone".equalsIgnoreCase(roomPlatform)) {
					MenuItem viewItem = menu.findItem(R.id.action_view_participants);
					viewItem.setVisible(true);
					MenuItem leaveItem = menu.findItem(R.id.action_leave_room);
					leaveItem.setVisible(true);
				}
			}

			if (chatType.equalsIgnoreCase("SMS")) {
				MenuItem viewProfileItem = menu.findItem(R.id.menu_sms_action_profile);
				viewProfileItem.setVisible(true);
			}

			// A visible call item with an icon is given an ImageView as its action view so it can
			// take long presses. The view's id is set to the item id so that a tap reaches the
			// action_call case of onClick. A long press dials with type 4097; for a room it does
			// nothing while room dialing is restricted.
			if (callItem.isVisible() && callItem.getIcon() != null) {
				ImageView iv = new ImageView(getActivity());
				iv.setId(callItem.getItemId());
				iv.setImageDrawable(callItem.getIcon());
				iv.setContentDescription(getString(R.string.call));
				if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
					iv.setContentDescription(getString(R.string.call_room));
				}
				callItem.setActionView(iv);

				callItem.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (!chatType.equalsIgnoreCase("groupchat")) {
							CallManager2.getInstance().dial(getActivity(), contactDisplayName, 4097);
						} else if (!AppUtils.isRoomDialingRestricted()) {
							CallManager2.getInstance().dialRoom(getActivity(),
									callTarget, 4097);
						}
						return true;
					}
				});

				callItem.getActionView().setOnClickListener(this);
			}
		}
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment containerFragment,
			Toolbar.OnMenuItemClickListener navClickListener) {

	}

	@Override
	protected boolean handleToolbarMenuItem(MenuItem item) {
		return false;
	}

	@Override
	protected void setupNavigation(boolean hasMenu, int icon, View.OnClickListener navClickListener) {
		// The back handler is created once. On tablets it first tells ChatFragment that the chat
		// closed, then pops the back stack without the flag.
		if (this.navClickListener == null) {
			this.navClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getResources().getBoolean(R.bool.isTablet)) {
						ChatFragment messagesFragment =
								(ChatFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
						if (messagesFragment != null) {
							messagesFragment.onChatClosed(true);
						}
					}
					((HomeScreenActivity) getActivity()).popBackStack(false);
				}
			};
		}
		// Hiding the arrow passes -1 as the icon; otherwise the top navigation arrow drawable is
		// used.
		if (AppUtils.isNavigationArrowHidden()) {
			((HomeScreenActivity) getActivity()).setHomeNavigation(hasMenu, this.navClickListener,
					-1);
		} else {
			((HomeScreenActivity) getActivity()).setHomeNavigation(hasMenu, this.navClickListener,
					R.drawable.action_top_nav_arrow);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case below handles its item and returns true. Any other id falls through to the
		// superclass.
		boolean isNeedToCallsuper = true;
		switch (item.getItemId()) {
		case R.id.action_video_call:
			CallManager2.getInstance().call(getActivity(), callTarget, 2);
			isNeedToCallsuper = false;
			break;
		case R.id.action_mark:
			// With room video calls enabled, a dialing menu flagged as a room call is shown, and
			// onMenuItemClick places the call. Otherwise the contact's secondary id, if known, is
			// copied onto the call target and a voice room call is placed.
			if (CallManager2.getInstance().isRoomVideoCallEnabled()) {
				Bundle b = new Bundle();
				b.putBoolean("dialRoom", true);
				AppUtils.showDialingMenu(this, rootView, b);
			} else {
				if (contact != null && !TextUtils.isEmpty(contact.getSecondaryId())) {
					callTarget.setSecondaryId(contact.getSecondaryId());
				}
				CallManager2.getInstance().dialRoom(getActivity(), callTarget, 1);
			}
			isNeedToCallsuper = false;
			break;
		case R.id.action_new_broadcast:
			VCardBean vCard = lookupVCard();
			// On the "webex" platform the meetings URL is opened, or a toast is shown when it is
			// empty. Otherwise the item toggles the other party's room: leave when active, join
			// when a room id exists. A failed join restores the join button if the room is still
			// inactive.
			if (AppUtils.isMyRoomEnabled() && vCard != null && "webex".equalsIgnoreCase(vCard.getPlatformSelection())) {
				String webexMeetingsUrl = vCard.getWebexMeetingsUrl();

				if (!TextUtils.isEmpty(webexMeetingsUrl)) {
					AppUtils.openUrl(webexMeetingsUrl);
				} else {
					AppLogger.debug(LOG_TAG, "Webex url is empty");
					Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
							Toast.LENGTH_LONG).show();
				}
			} else {

				String contactJid = message.isSender() ? message.getTo() : message.getFrom();
				String roomId = AppUtils.extractRoomId(null, contactJid);

				if (MucManager.getInstance().isRoomActive(roomId)) { //meaning Leave Room action
					AppLogger.debug(LOG_TAG, "Onclick of Leave Room from option menu");
					MucManager.getInstance().leaveRoom(roomId, false);
				} else if (roomId != null) { // Join Room
					AppLogger.debug(LOG_TAG, "Onclick of Join Room from option menu");

					Observable<String> joinRoomObservable = MucManager.getInstance().joinRoom(getActivity(), contactJid, roomId, null);
					AppUtils.showProgressDialog(getActivity(), "");
					joinRoomObservable.subscribe(status -> {
						AppUtils.dismissProgressDialog();
					}, error -> {
						Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
						AppUtils.dismissProgressDialog();
						if (!MucManager.getInstance().isRoomActive(conversationJid)) {
							joinRoomProgress.setVisibility(View.GONE);
							composeView.setVisibility(View.GONE);
							setJoinRoomVisibility(View.VISIBLE);
							joinRoomButton.setText(R.string.join_room);
						}
					});
				} else {
					AppLogger.debug(LOG_TAG, "RoomId is null failed to Join Room");
					Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
							Toast.LENGTH_LONG).show();
				}
			}
			isNeedToCallsuper = false;
			break;
		case R.id.get_new_msg:
			HttpClientManager.getInstance().fetchNewMessages();
			isNeedToCallsuper = false;
			break;
		case R.id.action_user:
			// Tablets show the participant list in the main dialog, with fragmentId 2001 and the
			// list as its argument. Phones open the member list directly. Both use the
			// participants built by updateGroupMemberNames.
			if (getResources().getBoolean(R.bool.isTablet)) {
				Bundle dialogArgs = new Bundle();
				dialogArgs.putInt("fragmentId", 2001);
				dialogArgs.putSerializable("participantList", participants);
				((HomeScreenActivity) getActivity()).showMainDialog(dialogArgs);
			} else {
				((HomeScreenActivity) getActivity()).showGroupMembersFromList(participants, null);
			}
			isNeedToCallsuper = false;
			break;
		case R.id.action_profile:
		case R.id.view_profile:
			openContactDetail(message.isSender() ? message.getTo() : message.getFrom());
			isNeedToCallsuper = false;
			break;
		case R.id.action_view_participants:
			AppLogger.debug(LOG_TAG, "Onclick of View Room Participants");
			showParticipants();
			isNeedToCallsuper = false;
			break;
		case R.id.menu_call:
			AppLogger.debug(LOG_TAG, "Onclick of Call");
			// The target is the room owner for rooms and the contact id otherwise. It is resolved
			// from the store, then by search. With video calling enabled, a non-room dialing menu
			// lets the user pick the call type. Otherwise a voice call is placed. An unknown
			// contact does nothing.
			String callTargetId;
			if ("groupchat".equalsIgnoreCase(chatType)) {
				if (message.isSender()) {
					callTargetId = message.getTo();
				} else {
					callTargetId = message.getFrom();
				}
			} else {
				callTargetId = message.getContactId();
			}

			Contact callTargetContact = null;
			if (callTargetId != null) {
				callTargetContact = ContactManager.getInstance().getContact(callTargetId);
				if (callTargetContact == null) {
					callTargetContact = ContactManager.getInstance().searchContact(callTargetId);
				}
			}

			if (callTargetContact != null) {
				if (CallManager2.getInstance().isVideoCallEnabled()) {
					Bundle b = new Bundle();
					b.putBoolean("dialRoom", false);
					AppUtils.showDialingMenu(this, rootView, b);
				} else {
					CallManager2.getInstance().dialContact(getActivity(), callTargetContact, 1);
				}

			}
			isNeedToCallsuper = false;
			break;
		case R.id.menu_chat:
			AppLogger.debug(LOG_TAG, "Onclick of Chat");
			// Opens a one-to-one chat with the resolved contact, using its imp id or, when that is
			// empty, its display name. An unknown contact does nothing.
			String contactId;
			if ("groupchat".equalsIgnoreCase(chatType)) {
				if (message.isSender()) {
					contactId = message.getTo();
				} else {
					contactId = message.getFrom();
				}
			} else {
				contactId = message.getContactId();
			}

			Contact contact = null;
			if (contactId != null) {
				contact = ContactManager.getInstance().getContact(contactId);
				if (contact == null) {
					contact = ContactManager.getInstance().searchContact(contactId);
				}
			}

			if (contact != null) {
				if (TextUtils.isEmpty(contact.getImpId())) {
					openChatWith(AppUtils.getDisplayName(contact));
				} else {
					openChatWith(contact.getImpId());
				}
			}
			isNeedToCallsuper = false;
			break;
		case R.id.action_leave_room:
			AppLogger.debug(LOG_TAG, "Onclick of Leave Room");
			String impId = message.isSender() ? message.getTo() : message.getFrom();
			String roomId = AppUtils.extractRoomId(null, impId);
			// The progress dialog shown here is dismissed by updateGroupChatUi, which the observer
			// runs when a room-list update arrives.
			AppUtils.showProgressDialog(getActivity(), "");
			MucManager.getInstance().leaveRoom(roomId, false);
			isNeedToCallsuper = false;
			break;
		// The braces give each invitation case its own scope, since both declare
		// myRoomInvitationLink. Inside the email block, message is a local holding the link, not
		// the field.
		case R.id.action_copy_my_room_invitation: {
			AppLogger.debug(LOG_TAG, "Onclick of copy my room invitation");
			String myRoomInvitationLink = MucManager.getInstance().getMyRoomInvitationLink();
			if (!TextUtils.isEmpty(myRoomInvitationLink)) {
				AppUtils.copyToClipboard(getContext(), myRoomInvitationLink);
			} else {
				Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
			}
			isNeedToCallsuper = false;
			break;
		}
		case R.id.action_email_my_room_invitation: {
			AppLogger.debug(LOG_TAG, "Onclick of email my room invitation");
			String myRoomInvitationLink = MucManager.getInstance().getMyRoomInvitationLink();
			if (!TextUtils.isEmpty(myRoomInvitationLink)) {
				String msgType = null;
				String subject = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
				String message = myRoomInvitationLink;
				String[] email = null;
				AppUtils.sendEmail(getContext(), subject, message, email, msgType);
			} else {
				Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
			}
			isNeedToCallsuper = false;
			break;
		}
		case R.id.action_copy_guest_join_link:
			AppLogger.debug(LOG_TAG, "Onclick of copy guest join link");
			String guestJoinLink = MucManager.getInstance().getGuestJoinLink();
			if (!TextUtils.isEmpty(guestJoinLink)) {
				AppUtils.copyToClipboard(getContext(), guestJoinLink);
			} else {
				Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
			}
			isNeedToCallsuper = false;
			break;
		case R.id.menu_sms_action_profile:
			AppLogger.debug(LOG_TAG, "Onclick of menu SMS profile");
			openContactDetail(message.getContactId());
			isNeedToCallsuper = false;
			break;
		case R.id.shared_content:
			// Selecting tab 1 of the container shows the shared content.
			if (getParentFragment() != null && getParentFragment() instanceof ChatContainerFragment) {
				((ChatContainerFragment) getParentFragment()).selectTab(1);
			}
			isNeedToCallsuper = false;
			break;
		}
		return isNeedToCallsuper ? super.onOptionsItemSelected(item) : true;
	}

	private void updatePresence(final PresenceBean presenceBean) {
		// The update is posted with runOnUiThread, so it can be called from any thread, including
		// the presence callback. Nothing happens once the fragment has no activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null) {
					// A presence bean with a show value is drawn as it is. A null bean or an empty
					// show value is drawn as offline. With presence disabled or no connection, the
					// dot and subtitle are hidden.
					if (AppUtils.isPresenceEnabled()
							&& ConnectivityChecker.getInstance().isConnected(getActivity())) {

						if (presenceBean != null && !TextUtils.isEmpty(presenceBean.getShowValue())) {
							presenceIndicator.setVisibility(View.VISIBLE);
							subtitleView.setVisibility(View.VISIBLE);
							GoogleApiManager.getInstance().showStatusText(subtitleView, presenceBean, true);
							GoogleApiManager.getInstance().showPresenceIcon(presenceIndicator, presenceBean, 1);
						} else {
							updatePresenceType(PresenceBean.PresenceType.PRESENCE_OFFLINE);
						}
					} else {
						presenceIndicator.setVisibility(View.GONE);
						subtitleView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Builds a bean from the type's string to draw a fixed state such as pending or offline. It is
	 * drawn only while connected; otherwise both views are hidden.
	 */
	private void updatePresenceType(PresenceBean.PresenceType presenceType) {
		if (ConnectivityChecker.getInstance().isConnected(getActivity())) {
			subtitleView.setVisibility(View.VISIBLE);
			presenceIndicator.setVisibility(View.VISIBLE);
			String status = GoogleApiManager.toPresenceString(presenceType);
			PresenceBean presenceBean = new PresenceBean(status);
			GoogleApiManager.getInstance().showStatusText(subtitleView, presenceBean, false);
			GoogleApiManager.getInstance().showPresenceIcon(presenceIndicator, presenceBean, 1);
		} else {
			subtitleView.setVisibility(View.GONE);
			presenceIndicator.setVisibility(View.GONE);
		}
	}

	private void showSendErrorDialog(View view) {
		final MessageBean messageBean = (MessageBean) view.getTag();
		AppUtils.showConfirmDialog(getActivity(), getActivity().getString(R.string.error),
				getActivity().getString(R.string.unable_to_deliver_message),
				getActivity().getString(R.string.try_again),
				getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trying again resends the failed message's body under its original id
						// rather than a new one.
						if (messageBean != null) {
							sendTextMessage(messageBean.getBody(), messageBean.getMsgId());
						}
					}
				});
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// Room calls are chosen by the "dialRoom" flag that onCreateContextMenu or showDialingMenu
		// attached. The video item gives type 2 and any other handled item type 1. Without the
		// flag, rooms call the room target and other chats dial the resolved address.
		int callType = 1;
		Intent intent = menuItem.getIntent();
		boolean dialToCallRoom = false;
		if (intent != null) {
			Bundle buttonData = intent.getBundleExtra("menuItemView");
			if (buttonData != null) {
				dialToCallRoom = buttonData.getBoolean("dialRoom");
			}
		}

		if (dialToCallRoom) {
			switch (menuItem.getItemId()) {
			case R.id.voice_call:
			case R.id.video_call:
				AppLogger.debug(LOG_TAG, "Establishing voice call");
				if (menuItem.getItemId() != R.id.voice_call) {
					callType = 2;
				}
				CallManager2.getInstance().dialRoom(getActivity(), callTarget, callType);
				break;
			default:
				break;
			}
		} else {
			switch (menuItem.getItemId()) {
			case R.id.voice_call:
			case R.id.video_call:
				AppLogger.debug(LOG_TAG, "Launching voice or video call");
				if (menuItem.getItemId() != R.id.voice_call) {
					callType = 2;
				}
				if (chatType.equalsIgnoreCase("groupchat")) {
					CallManager2.getInstance().call(getActivity(), callTarget, callType);
				} else {
					CallManager2.getInstance().dial(getActivity(), contactDisplayName, callType);
				}
				break;
			default:
				break;
			}
		}

		// Camera and gallery come from the media menu. Every item, handled or not, is passed on to
		// onOptionsItemSelected, and its result is returned.
		switch (menuItem.getItemId()) {
		case R.id.camera:
			ImageCropper.openCamera(this);
			break;
		case R.id.gallery:
			ImageCropper.openGallery(this);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private void updateGroupChatUi() {
		// Applies only to groupchat. It runs from setupViews, from onStart once the views exist,
		// and on room-list updates. Any progress dialog is dismissed first, which closes the one
		// shown when leaving a room.
		if (chatType.equalsIgnoreCase("groupchat")) {
			AppUtils.dismissProgressDialog();
			String meetingUrl = null;
			VCardBean vCard = lookupVCard();
			if (vCard != null && !TextUtils.isEmpty(vCard.getWebexMeetingsUrl())) {
				// The meetings URL is wrapped in an anchor. The webex_join_room text, rendered as
				// HTML, combines it with the display name.
				meetingUrl = "<a href='" + vCard.getWebexMeetingsUrl() + "'> "
						+ getString(R.string.webex_my_personal_room) + "</a>";
			}

			// On "ucone" an active room shows the compose area and refreshes room info; an
			// inactive one shows the join button and hides the member line. On "webex" with a
			// meetings URL the button shows the HTML join text with link colors. Any other case is
			// read-only.
			if ("ucone".equalsIgnoreCase(getRoomPlatform())) {
				if (MucManager.getInstance().isRoomActive(conversationJid)) {
					setJoinRoomVisibility(View.GONE);
					composeView.setVisibility(View.VISIBLE);
					joinRoomButton.setText(R.string.join_room);
					refreshRoomStatus();
					readOnlyView.setVisibility(View.GONE);
				} else {
					joinRoomProgress.setVisibility(View.GONE);
					composeView.setVisibility(View.GONE);
					setJoinRoomVisibility(View.VISIBLE);
					joinRoomButton.setText(R.string.join_room);
					groupMemberNames.setVisibility(View.GONE);
					groupDivider.setVisibility(View.GONE);
					readOnlyView.setVisibility(View.GONE);
				}
			} else if ("webex".equalsIgnoreCase(getRoomPlatform()) && !TextUtils.isEmpty(meetingUrl)) {
				joinRoomProgress.setVisibility(View.GONE);
				composeView.setVisibility(View.GONE);
				setJoinRoomVisibility(View.VISIBLE);
				joinRoomButton.setText(Html.fromHtml(getString(R.string.webex_join_room, displayName, meetingUrl)));
				joinRoomButton.setTextColor(getResources().getColor(R.color.PrimaryContentText));
				joinRoomButton.setLinkTextColor(getResources().getColor(R.color.HighlightBackground));
				groupMemberNames.setVisibility(View.GONE);
				groupDivider.setVisibility(View.GONE);
				readOnlyView.setVisibility(View.GONE);
			} else {
				composeView.setVisibility(View.GONE);
				setJoinRoomVisibility(View.GONE);
				readOnlyView.setVisibility(View.VISIBLE);
				readOnlyMessage.setText(getString(R.string.read_only));
				readOnlyMessage.setTextColor(Branding.getColor(readOnlyMessage.getContext(), R.color.DimmedText));
				helpIcon.setVisibility(View.VISIBLE);
			}

			// With my-room disabled, the read-only banner is shown in addition to whatever the
			// branch above chose.
			if (!AppUtils.isMyRoomEnabled()) {
				readOnlyView.setVisibility(View.VISIBLE);
			}
			refreshOptionsMenu();
		}
	}

	/**
	 * Receives change notices from the message store and the room manager. It is registered in
	 * onStart, the store side is removed in onStop, and the room side is removed in onStop or
	 * onDestroy.
	 */
	class ChatContentObserver extends ContentObserver {
		public ChatContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, final Uri uri) {
			super.onChange(selfChange, uri);
			Activity activity = getActivity();
			if (activity != null) {

				// A participant-list update only rebuilds the member line and returns without a
				// reload. The groupDivider check skips it until setupViews has run.
				if (uri != null) {
					if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
						if (groupDivider != null) {
							updateGroupMemberNames(message);
						}
						return;
					}

					// Play the receive sound for message updates while the chat is shown
					if (AppUtils.pendingMessageSound && !isHidden()) {
						if (uri.toString().startsWith(getString(R.string.messageupdate))) {
							AppUtils.playSound(R.raw.receive_sound);
						}
					}
					// Contact updates come in two forms. If the first path segment matches, only a
					// change whose contactId query matches the other party notifies the container.
					// A URI that merely starts with the contacts-update string always notifies it.
					List<String> pathSegments = uri.getPathSegments();
					if (pathSegments != null && pathSegments.size() > 0 && pathSegments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
						String contactId = uri.getQueryParameter("contactId");
						if (message != null && contactId.equalsIgnoreCase(AppUtils
								.isSentByMe(message) ? message.getTo() : message.getFrom())) {
							if (getParentFragment() != null && getParentFragment() instanceof ChatContainerFragment) {
								((ChatContainerFragment) getParentFragment()).onContactUpdated(message);
							}
						}
					} else if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
						if (message != null) {
							((ChatContainerFragment) getParentFragment()).onContactUpdated(message);
						}
					} else if (uri.toString().equals(getString(R.string.vcardupdate))) {
						// A vCard change can alter the room platform, so the menu is prepared
						// again.
						refreshOptionsMenu();
					}
				}

				// Cleared after any change that reaches an attached fragment, so the receive sound
				// plays at most once for each time the flag is set.
				AppUtils.pendingMessageSound = false;

				// The reload waits 500 ms and is dropped if onDestroyView clears the handler
				// first.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						LoaderManager loaderManager = null;
						try {
							// getLoaderManager can throw once the fragment is no longer attached,
							// and the delayed runnable may fire then. The exception is logged and
							// the reload skipped.
							loaderManager = getLoaderManager();
						} catch (Exception e) {
							AppLogger.error(LOG_TAG, e.getMessage(), e);
						}

						if (loaderManager != null) {
							Loader<Object> loader = loaderManager.getLoader(9002);
							// let the loader refresh on db updates
							if (loader != null) {
								// Tells loader 9002 that its data changed; a started loader loads
								// again and delivers the result to onLoadFinished.
								loader.onContentChanged();
							}
						}
						if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
							updateGroupChatUi();
						}
					}
				}, 500);
			}

		}
	}

	private void refreshOptionsMenu() {
		if (getActivity() != null) {
			// On phones that land on messaging, the activity menu is invalidated so the framework
			// calls onPrepareOptionsMenu again. Otherwise the toolbar's own menu is prepared
			// directly, which also covers the dialog-hosted case.
			boolean isMessagingLanding = ((HomeScreenActivity) getActivity()).getLandingPage() == DeploymentModel.TargetType.MESSAGING;
			if (isMessagingLanding && !getResources().getBoolean(R.bool.isTablet)) {
				getActivity().invalidateOptionsMenu();
			} else {
				if (toolbar != null) {
					onPrepareOptionsMenu(toolbar.getMenu());
				}
			}
		}
	}

	@Override
	public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
		// Only the first user is used. An empty list or a missing body shows offline.
		PresenceInfoResponse presenceInfoResponse = response.body();
		if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null
				&& presenceInfoResponse.getUsers().size() > 0) {
			presence = presenceInfoResponse.getUsers().get(0);
			if (presence != null) {
				updatePresence(presence);
			} else {
				updatePresence(null);
			}
		} else {
			updatePresence(null);
		}
	}

	@Override
	public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
		// Any request failure is drawn as offline while presence is enabled and connected.
		updatePresence(null);
	}


	private void sendAttachment(Uri attachmentUri, final String msgId) {
		// Rejected attachments are dropped without sending. The message mirrors a text message; a
		// null msgId gets a new UUID, and a retry keeps the old id.
		if(!AppUtils.isAttachmentRejected(getActivity(), attachmentUri)){
		MessageBean messageBean = new MessageBean();
		messageBean.setTo(conversationJid);
		messageBean.setType(chatType);
		messageBean.setLang(AppUtils.getLanguage());
		messageBean.setBody(AttachmentConstants.ATTACHMENT_BODY);
		if (msgId != null) {
			messageBean.setMsgId(msgId);
		} else {
			messageBean.setMsgId(UUID.randomUUID().toString());
		}

		messageBean.setWindowId(windowId);
		// The allowed users are the group members, or the contact id when there are none, plus me.
		// Members a and b give a, b and me; a one-to-one chat gives the contact id and me.
		ArrayList<String> allowedUserList = new ArrayList<>();
		if (groupMembers != null) {
			ArrayList<JID> list = new ArrayList<>();
			for (ChatMember msgMember : groupMembers) {
				JID jid = new JID(msgMember.getJid());
				list.add(jid);
				allowedUserList.add(msgMember.getJid());
			}
			messageBean.setMembers(list);
		} else {
			allowedUserList.add(message.getContactId());
		}
		allowedUserList.add(HttpClientManager.getInstance().getLoggedInUserId());
		messageBean.setDomain(domain);
		messageBean.setFrom(HttpClientManager.getInstance().getLoggedInUserId());
		messageBean.setContactId(conversationJid);
		messageBean.setCreatedTs(System.currentTimeMillis());
		SendMessageRequest sendMsgReq = new SendMessageRequest();
		sendMsgReq.setMessage(messageBean);

		trackMessageSent(messageBean);

        String fileName = null;
		AttachmentBean attachmentBean;
		// A new send creates an in-progress attachment with its own UUID and a thumbnail when one
		// can be made. A retry reuses the stored attachment and its file location instead of the
		// passed URI.
		if (msgId == null) {
			attachmentBean = new AttachmentBean();
			String attachmentId = UUID.randomUUID().toString();

			attachmentBean.setState(AttachmentState.STATE_UPLOAD_INPROGRESS.ordinal());
			attachmentBean.setMsgId(messageBean.getMsgId());
			attachmentBean.setAttachmentId(attachmentId);
			String uriString = attachmentUri.toString();
			if (uriString != null && uriString.startsWith("file://")) {
				uriString = uriString.substring("file://".length());
			}
			attachmentBean.setFileLocation(uriString);

			ThumbnailOptions opt = AttachmentManager.getInstance().createThumbnailOptions(attachmentUri);
			if (opt != null) {
				attachmentBean.setThumbnail(opt.getThumbnail());
				attachmentBean.setImageRatio(opt.getImageRatio());
			}
		} else {
			attachmentBean = AttachmentManager.getInstance().getAttachmentForMessage(msgId);
			if (attachmentBean != null) {
				attachmentUri = Uri.parse(attachmentBean.getFileLocation());
			}
		}

        String contentType;
		// For content URIs the file name comes from the DISPLAY_NAME column of the first row, and
		// the type from the content resolver. Other URIs use the last path segment and MimeHelper.
		if (attachmentUri.toString().startsWith("content:")) {
			Cursor cursor = null;
			try {
				ContentResolver cr = getActivity().getContentResolver();
				cursor = cr.query(attachmentUri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
				}
                contentType = cr.getType(attachmentUri);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			fileName = attachmentUri.getLastPathSegment();
            contentType = MimeHelper.getMimeType(attachmentUri);
		}
		attachmentBean.setTitle(fileName);

		try {
            //Get bitmap object of original image to check if it needs to be resized before uploading
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), attachmentUri);
            if (bitmap != null) {
                Uri stream;
                // Either side over 1920 triggers a resize: 4032x3024 is resized, 1920x1080 is sent
                // as is. A file that is no image is sent as it is.
                if (bitmap.getWidth() > 1920 || bitmap.getHeight() > 1920) {
                    stream = resizeBitmapUri(bitmap, fileName, attachmentUri);
                } else {
                    stream = attachmentUri;
                }
                AttachmentManager.getInstance().upload(attachmentBean, sendMsgReq, fileName, stream, allowedUserList, contentType);
            } else {
                AttachmentManager.getInstance().upload(attachmentBean, sendMsgReq, fileName, attachmentUri, allowedUserList, contentType);
            }
		} catch (IOException e) {
			AppLogger.error(LOG_TAG, e.getMessage(), e);
			// Not decodable as an image: sent as it is; an unreadable file fails the upload and
			// shows the error mark.
			AttachmentManager.getInstance().upload(attachmentBean, sendMsgReq, fileName, attachmentUri, allowedUserList, contentType);
		}

		// The input is cleared after an attachment is handed off, as it is after a text send.
		messageInput.setText("");
		}
	}

	public Uri resizeBitmapUri(Bitmap bitmap, String filename, Uri attachmentUri) {
		// If resizing yields no URI, the original attachment is uploaded instead.
		Uri resizedUri = ImageResizer.resize(bitmap, filename);
		if (resizedUri == null) {
			resizedUri = attachmentUri;
		}
		return resizedUri;
	}

	/**
	 * The message parameter holds the body text and hides the field of the same name within this
	 * method. A null msgId gets a new UUID, and a retry keeps the failed message's id. Members are
	 * attached only for the three group types that keep groupMembers.
	 */
	private void sendTextMessage(String message, String msgId) {
		MessageBean messageBean = new MessageBean();
		messageBean.setTo(conversationJid);
		messageBean.setType(chatType);
		messageBean.setLang(AppUtils.getLanguage());
		messageBean.setBody(message);
		if (msgId != null) {
			messageBean.setMsgId(msgId);
		} else {
			messageBean.setMsgId(UUID.randomUUID().toString());
		}
		messageBean.setWindowId(windowId);

		if (groupMembers != null) {
			ArrayList<JID> list = new ArrayList<>();
			for (ChatMember msgMember : groupMembers) {
				JID jid = new JID(msgMember.getJid());
				list.add(jid);
			}
			messageBean.setMembers(list);
		}
		messageBean.setDomain(domain);
		messageBean.setFrom(HttpClientManager.getInstance().getLoggedInUserId());
		messageBean.setContactId(conversationJid);
		messageBean.setCreatedTs(System.currentTimeMillis());
		final SendMessageRequest sendMsgReq = new SendMessageRequest();
		sendMsgReq.setMessage(messageBean);
		trackMessageSent(messageBean);
		HttpClientManager.getInstance().sendMessage(sendMsgReq);

		messageInput.setText("");
	}

	private void trackMessageSent(MessageBean message) {
		String msgType = message.getType();
		// Integer.MIN_VALUE marks a message with no member list, so it reports differently from a
		// list with zero members.
		int numGroupMembers = Integer.MIN_VALUE;
		if (message.getMembers() != null) {
			numGroupMembers = message.getMembers().size();
		}
		Analytics.getInstance().trackMessageSent(msgType, numGroupMembers);
	}

	/*
	 * (non-Javadoc) Android lifecycle method.
	 */
	@Override
	public void onDestroyView() {
		// Removing every queued callback cancels a pending delayed setup, observer reloads and
		// delayed attachment sends, so none of them runs against a destroyed view.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (chatAdapter != null) {
			LocalBroadcastManager
					.getInstance(getActivity()).unregisterReceiver(chatAdapter.getProgressReceiver());
		}
		hideKeyboard();
		super.onDestroyView();
	}

	/*
	 * (non-Javadoc) Android lifecycle method.
	 */
	@Override
	public void onDestroy() {
		// The adapter's receiver is unregistered and the adapter dropped, which turns later loader
		// callbacks into no-ops. The room observer that onStop kept during finishing or sign-out
		// is removed here.
		if (chatAdapter != null) {
			LocalBroadcastManager
					.getInstance(getActivity()).unregisterReceiver(chatAdapter.getProgressReceiver());
			chatAdapter = null;
		}
		MucManager.getInstance().unregisterObserver(contentObserver);
		super.onDestroy();
		((HomeScreenActivity)getActivity()).showMessagesAccessible();
	}


	/**
	 * Hide Keyboard.
	 */
	private void hideKeyboard() {
		// When setupViews never ran, messageInput is null; the catch logs that along with any
		// other failure.
		try {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);

		} catch (Exception e) {
			AppLogger.error(LOG_TAG, e.getMessage(), e);
		}

	}

	/**
	 * An empty id does nothing. The current message's type goes along as msgType.
	 */
	private void openContactDetail(String sendersJID) {
		if (!TextUtils.isEmpty(sendersJID)) {
			Bundle bundle = new Bundle();
			bundle.putString("contactId", sendersJID);
			bundle.putString("msgType", message.getType());
			((HomeScreenActivity) getBaseActivity())
					.showContactDetails(bundle);
		}
	}

	/**
	 * In rooms the sender is the participant nickname when present, otherwise the from address.
	 * For a guest nickname the guest's first and last names are formatted into a display name for
	 * the details screen.
	 */
	private void openSenderProfile(MessageBean messageBean) {
		String type = messageBean.getType();
		String sendersJID = null;
		if (type.equalsIgnoreCase("groupchat")
				|| type.equalsIgnoreCase("groupchatad")) {
			if (TextUtils.isEmpty(messageBean.getParticipant())) {
				sendersJID = messageBean.getFrom();
			} else {
				sendersJID = messageBean.getParticipant();
			}
		} else {
			sendersJID = messageBean.getFrom();
		}

		if (!TextUtils.isEmpty(sendersJID)) {
			Bundle bundle = new Bundle();
			bundle.putString("msgType", message.getType());
			bundle.putString("contactId", sendersJID);
			if (type.equalsIgnoreCase("groupchat")
					|| type.equalsIgnoreCase("groupchatad")) {
				MUCParticipant mucParticipant = new MUCParticipant();
				mucParticipant.setNickname(messageBean.getParticipant());
				if (mucParticipant.isGuest()) {
					String guestName = AppUtils.formatGuestName(messageBean.getGuestFirst(), messageBean.getGuestLast());
					bundle.putString("guestDisplayName", guestName);
				}
			}
			((HomeScreenActivity) getBaseActivity())
					.showContactDetails(bundle);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void startReply() {

		// Opens a one-to-one chat with the broadcast's sender by storing an empty outgoing chat
		// message and opening it.
		MessageBean messageBean = new MessageBean();
		messageBean.setBody("");
		messageBean.setFrom(HttpClientManager.getInstance().getLoggedInUserId());
		messageBean.setTo(message.getFrom());
		messageBean.setType("chat");
		messageBean.setLang(AppUtils.getLanguage());
		messageBean.setCreatedTs(System.currentTimeMillis());
		messageBean.setIsSender(true);
		MessageStore.getInstance().addMessage(messageBean);
		((HomeScreenActivity) getActivity()).openMessage(messageBean);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Codes above 65536 are reduced modulo 65536: 131072 + 1234 = 132306 becomes 1234. A code
		// of exactly 65536 is left as it is.
		if (requestCode > 65536) {
			requestCode %= 65536;
		}
		if (requestCode == 1234 &&
				resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			if (matches != null && matches.size() > 0) {
				// Recognizer results come best first: the first one fills the input.
				messageInput.setText(matches.get(0));
			} else if (matches != null) {
				matches.clear();
			}

		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// A camera capture is sent 300 ms later straight from the camera output path, with no
			// preview.
			case 1200:
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Uri outputUri = Uri.fromFile(new File(ImageCropper.getCameraOutputPath()));
						sendAttachment(outputUri, null);
					}
				}, 300);
				break;
			case 9162:
			case 9163:
				// Pickers return either a "uris" list or a single data URI. For 9163 a persistable
				// read permission is taken first. Each URI is previewed 300 ms later, and a
				// failure on one URI is logged without stopping the rest.
				if (data != null) {
					List<Uri> list = data.getParcelableArrayListExtra("uris");
					if (list == null) {
						Uri uri = data.getData();
						if (uri != null) {
							list = new ArrayList<>();
							list.add(uri);
						}
					}
					if (list != null) {
						for (final Uri outputUri : list) {
							if (outputUri != null) {
								try {
									if (requestCode == 9163) {
										final int mode = Intent.FLAG_GRANT_READ_URI_PERMISSION;
										getContext().getContentResolver().takePersistableUriPermission(outputUri, mode);
									}
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											showAttachmentPreview(outputUri.toString(), null);
										}
									}, 300);
								} catch (Exception e) {
									AppLogger.error(LOG_TAG, e.getMessage(), e);
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks mimetype for a file url.
	 * @param url
	 *            as String.
	 * @return mimetype as String.
	 */
	public static String getMimeType(String url) {
		String resultMimeType = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			resultMimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
		}
		return resultMimeType;
	}

	/**
	 * An empty or rejected URI shows nothing. The attachment is sent as a new message only when
	 * the preview is dismissed without being cancelled.
	 */
	public void showAttachmentPreview(final String attachmentUri, final String msgId) {
		if (!TextUtils.isEmpty(attachmentUri)) {
			if(!AppUtils.isAttachmentRejected(getActivity(), Uri.parse(attachmentUri))){
			AppLogger.debug(LOG_TAG, "Launching Attachment Preview Fragment");
			final AttachmentPreviewFragment attachmentPreviewFragment = new AttachmentPreviewFragment();
			Bundle bundle = new Bundle();
			bundle.putString("attachment_image_path", attachmentUri);
			attachmentPreviewFragment.setArguments(bundle);
			attachmentPreviewFragment.setDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!attachmentPreviewFragment.wasCancelled()) {
						sendAttachment(Uri.parse(attachmentUri), null);
					}
				}
			});
			BaseActivity context = getBaseActivity();
			if (context != null) {
				context.getDialogHelper().show(attachmentPreviewFragment, getChildFragmentManager(), AttachmentPreviewFragment.TAG);
			}
		}
		}
	}

	public void showParticipants() {
		AppLogger.debug(LOG_TAG, "Launching Participants Fragment");
		final ParticipantsFragment participantsFragment = new ParticipantsFragment();
		Bundle bundle = new Bundle();
		// The dialog is keyed by this conversation's room id, and its dismissal clears any
		// progress dialog.
		bundle.putString("roomId", conversationJid);

		participantsFragment.setArguments(bundle);
		participantsFragment.setDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				AppUtils.dismissProgressDialog();
			}
		});
		BaseActivity activityContext = getBaseActivity();
		if (activityContext != null) {
			activityContext.getDialogHelper().show(participantsFragment, getChildFragmentManager(), ParticipantsFragment.TAG);
		}
	}

	private void openChatWith(String id) {
		// Opening a chat with someone works like startReply: an empty outgoing chat message is
		// stored and then opened.
		MessageBean messageBean = new MessageBean();
		messageBean.setBody("");
		messageBean.setFrom(HttpClientManager.getInstance().getLoggedInUserId());
		messageBean.setTo(id);
		messageBean.setType("chat");
		messageBean.setLang(AppUtils.getLanguage());
		messageBean.setCreatedTs(System.currentTimeMillis());
		messageBean.setIsSender(true);
		MessageStore.getInstance().addMessage(messageBean);
		((HomeScreenActivity) getActivity()).openMessage(messageBean);
	}

	public void triggerJoinRoom() {
		// Clicks only while the join-room area is visible, so an auto-join does nothing in an
		// active room or a read-only chat.
		if (joinRoomParent.getVisibility() == View.VISIBLE) {
			joinRoomButton.callOnClick();
		}
	}

	/**
	 * Defaults to "ucone". With my-room enabled and a vCard naming "webex", it returns "webex".
	 * With my-room disabled, no vCard or an empty selection, it returns "ucone".
	 */
	private String getRoomPlatform() {
		String roomPlatform = null;
		if (AppUtils.isMyRoomEnabled()) {
			VCardBean vCard = lookupVCard();
			roomPlatform = vCard != null ? vCard.getPlatformSelection() : null;
		}
		if (TextUtils.isEmpty(roomPlatform)) {
			roomPlatform = "ucone";
		}
		return roomPlatform;
	}

	/**
	 * The vCard belongs to the room owner for rooms and to the contact otherwise. My own vCard is
	 * read only when self vCards are enabled. The handle is the contact's imp id, or its secondary
	 * id when that is empty. A contact not in the store gives null.
	 */
	private VCardBean lookupVCard() {
		VCardBean vCardBean = null;

		String contactId;
		if ("groupchat".equalsIgnoreCase(message.getType())) {
			if (message.isSender()) {
				contactId = message.getTo();
			} else {
				contactId = message.getFrom();
			}
		} else {
			contactId = message.getContactId();
		}

		boolean isOwnContact = !TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(HttpClientManager.getInstance().getLoggedInUserId());
		if (!isOwnContact || AppUtils.isSelfVCardEnabled()) {
			Contact contact = ContactManager.getInstance().getContact(contactId);
			if (contact != null) {
				String handle;
				if (!TextUtils.isEmpty(contact.getImpId())) {
					handle = contact.getImpId();
				} else {
					handle = contact.getSecondaryId();
				}
				if (!TextUtils.isEmpty(handle)) {
					vCardBean = ContactManager.getInstance().getVCard(handle);
				}
			}
		}
		return vCardBean;
	}


	private void setJoinRoomVisibility(int visible) {
		// With my-room disabled the join area stays hidden whatever is requested.
		if (AppUtils.isMyRoomEnabled()) {
			joinRoomParent.setVisibility(visible);
		} else {
			joinRoomParent.setVisibility(View.GONE);
		}
	}

}
