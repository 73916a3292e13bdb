/*
 * Hosts one conversation: a toolbar, a two-tab strip, the ChatFragment2 child under CHAT_TAG, and
 * a list of the conversation's attachment titles. The toolbar's main_menu clicks are forwarded to
 * the child chat. refreshMenu rebuilds the menu and lets the chat prepare it, at start and when
 * the menu is invalidated. selectTab toggles the chat pane and the shared pane, and reloads the
 * shared list from MessageStore whenever tab 1 is chosen. On tablets the same view runs as a
 * full-screen dialog, and on phones it is embedded.
 */
package org.belrito.iris.conversation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.UCETB.Android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.attachments.AttachmentConstants;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

/**
 * Hosts one conversation: its toolbar (title, subtitle, presence; main_menu clicks go to the chat), a Chat /
 * Shared content tab strip, ChatFragment2 as tab 0 and the conversation's attachments as tab 1. In the content
 * area on phones, a dialog on tablets.
 */
public class ChatContainerFragment extends BaseDialogFragment {

	public static final String TAG = ChatContainerFragment.class.getSimpleName();
	/**
	 * The only key used to find the child chat, in both getChat and onCreateView.
	 */
	private static final String CHAT_TAG = "chat";

	private Toolbar toolbar;
	private TextView chatTab;
	private TextView sharedTab;
	private View chatPane;
	private View sharedPane;
	private ListView sharedList;
	/**
	 * 0 is Chat and 1 is Shared, as set by selectTab.
	 */
	private int selectedTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No dialog title bar, because the layout has its own toolbar.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_container, container, false);
		toolbar = (Toolbar) view.findViewById(R.id.chat_container_toolbar);
		toolbar.setBackgroundColor(Branding.getColor(view.getContext(), R.color.PrimaryBackground));
		toolbar.inflateMenu(R.menu.main_menu);
		// A click is reported unhandled when no chat child is attached.
		toolbar.setOnMenuItemClickListener(item -> getChat() != null && getChat().onOptionsItemSelected(item));
		// A null listener makes the arrow close this container.
		setupNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
		chatPane = view.findViewById(R.id.chat_container_content);
		sharedPane = view.findViewById(R.id.chat_shared_pane);
		sharedList = (ListView) view.findViewById(R.id.chat_shared_list);
		sharedList.setEmptyView(view.findViewById(R.id.chat_shared_empty));
		chatTab = (TextView) view.findViewById(R.id.chat_tab_chat);
		sharedTab = (TextView) view.findViewById(R.id.chat_tab_shared);
		chatTab.setOnClickListener(v -> selectTab(0));
		sharedTab.setOnClickListener(v -> selectTab(1));
		// After recreation the child fragment manager restores the chat, so it is added only when
		// none exists. This avoids a second copy.
		if (getChildFragmentManager().findFragmentByTag(CHAT_TAG) == null) {
			ChatFragment2 chat = new ChatFragment2();
			// The chat gets a copy of the container's arguments, including "messageBean".
			chat.setArguments(getArguments() == null ? null : new Bundle(getArguments()));
			getChildFragmentManager().beginTransaction().add(R.id.chat_container_content, chat, CHAT_TAG).commit();
		}
		// Each new view starts on the Chat tab. selectedTab is not restored.
		selectTab(0);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null && getDialog().getWindow() != null) {
			// As a dialog the window is stretched to fill the screen, which is a no-op when
			// embedded.
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
		refreshMenu();
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void selectTab(int tab) {
		selectedTab = tab;
		// A value other than 0 or 1 hides both panes.
		chatPane.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
		sharedPane.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
		styleTab(chatTab, tab == 0);
		styleTab(sharedTab, tab == 1);
		// The shared list is rebuilt on every selection, so it reflects messages that arrived
		// since the last visit.
		if (tab == 1) {
			loadSharedContent();
		}
	}

	/**
	 * Re-sets the title of a one-to-one window from the other party's contact.
	 */
	public void onContactUpdated(MessageBean message) {
		// Only "chat" and "SMS" conversations, in any case, have a single other party whose name
		// can be the title.
		if (message == null || toolbar == null || !("chat".equalsIgnoreCase(message.getType()) || "SMS".equalsIgnoreCase(message.getType()))) {
			return;
		}
		// The other party is the recipient when this side sent the message, else the sender.
		Contact contact = ContactManager.getInstance().getContact(message.isSender() ? message.getTo() : message.getFrom());
		if (contact != null) {
			((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(AppUtils.getDisplayName(contact));
		}
	}

	/**
	 * Lets the chat prepare the toolbar menu again (at start and when the activity menu is invalidated). The chat shows
	 * some items without hiding them again (view participants, leave room), so it starts from a fresh main_menu, as an
	 * invalidated options menu does.
	 */
	public void refreshMenu() {
		ChatFragment2 chat = getChat();
		// The chat's view and arguments must exist, because its onPrepareOptionsMenu reads them.
		if (toolbar != null && chat != null && chat.getView() != null && chat.getArguments() != null) {
			toolbar.getMenu().clear();
			toolbar.inflateMenu(R.menu.main_menu);
			chat.onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	private ChatFragment2 getChat() {
		// The child fragment manager is touched only while added. Detached, it reports no chat.
		Fragment chat = isAdded() ? getChildFragmentManager().findFragmentByTag(CHAT_TAG) : null;
		return chat instanceof ChatFragment2 ? (ChatFragment2) chat : null;
	}

	private void styleTab(TextView tab, boolean selected) {
		tab.setTextColor(Branding.getColor(tab.getContext(), selected ? R.color.PrimaryButton : R.color.DimmedText));
		tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
	}

	/**
	 * Titles of the attachments in the conversation's window, oldest first.
	 */
	private void loadSharedContent() {
		List<String> titles = new ArrayList<>();
		MessageBean message = getArguments() == null ? null : (MessageBean) getArguments().getSerializable("messageBean");
		if (message != null) {
			// The stored copy's window id is preferred, and the argument's own window id is used
			// when the store has no copy.
			MessageBean stored = MessageStore.getInstance().getMessage(message.getMsgId());
			String windowId = stored != null ? stored.getWindowId() : message.getWindowId();
			// Without a window id, the list is shown empty.
			List<MessageBean> messages = windowId == null ? new ArrayList<>() : MessageStore.getInstance().getMessages(windowId);
			for (MessageBean m : messages) {
				if (m.getAttachments() != null) {
					// Attachment lists are iterated as plain objects and cast, so any element that
					// is not an AttachmentBean would throw here.
					for (Object a : m.getAttachments()) {
						String title = ((AttachmentBean) a).getTitle();
						// Untitled attachments are listed under
						// AttachmentConstants.ATTACHMENT_BODY.
						titles.add(title != null ? title : AttachmentConstants.ATTACHMENT_BODY);
					}
				}
			}
		}
		sharedList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
	}
}
