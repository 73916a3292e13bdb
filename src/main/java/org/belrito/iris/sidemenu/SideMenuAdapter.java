/*
 * Feeds the home screen's side menu, a RecyclerView list built from SliderListItem entries. Each
 * entry's id is compared against integer resources to pick one of seven row kinds, and that same
 * number then selects the layout to inflate, the child views the holder looks up and the branch of
 * bindHolder that fills them. The first row is normally a presence header whose holder is kept, so
 * callers can later update the name, avatar, notifications and presence. Binding the header reads
 * connectivity, room, configuration and notification singletons. The click listeners must be set
 * before the header is created, because the header copies them when it is built.
 */
package org.belrito.iris.sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.AppConfig;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.SliderListItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.image.AvatarLoader;
import org.belrito.iris.manager.ConnectivityChecker;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.GoogleApiManager;
import org.belrito.iris.manager.MessageStore;
import org.belrito.iris.manager.MucManager;
import org.belrito.iris.manager.SessionManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.text.StatusTextFormatter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.DateFormatUtils;

/**
 * The item list is kept by reference rather than copied, so a caller that changes it must notify
 * the adapter itself. Row numbers are 0 divider, 1 plain item, 2 item with switch, 3 presence
 * header, 4 section label, 5 item with sub label and 6 item with a count badge.
 */
public class SideMenuAdapter extends RecyclerView.Adapter implements ItemLongPressFilter {

    /**
     * Handed only to the presence header when its holder is built. Plain menu rows get no listener
     * from this adapter.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Replaced each time a header holder is created, and null until the first one exists.
     */
    private PresenceHeaderHolder headerHolder;
    /**
     * One of three conditions that hide the pull-call shortcut. The new value takes effect the
     * next time the header is bound.
     */
    private boolean callPullDisabled = false;
    /**
     * Attached to switch rows on every bind. The listener can read the row's position from the
     * switch's tag.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Application context, used for resource ids, integers and branding colours. No layout is
     * inflated from it.
     */
    private Context context = AppUtils.getAppContext();

    private ArrayList<SliderListItem> items;
    /**
     * Held weakly so the adapter does not keep the activity alive. It is dereferenced when a
     * header is created and again when one is bound.
     */
    private final WeakReference<HomeScreenActivity> activityRef;

    public SideMenuAdapter(HomeScreenActivity activity, ArrayList<SliderListItem> list) {
        activityRef = new WeakReference<>(activity);
        items = list;
    }

    public void setCallPullDisabled(boolean disabled) {
        callPullDisabled = disabled;
    }

    /**
     * Must be set before switch rows bind, because bindHolder attaches whatever value the field
     * holds at that moment.
     */
    public void setCheckedListener(CompoundButton.OnCheckedChangeListener slideListener) {
        checkedListener = slideListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in a fixed order: divider, then VoIP switch, then position 0, then
        // section label, then badge, then call type, and anything left is a plain item. A divider
        // or VoIP id therefore wins even at position 0. Example: an item at position 0 with an
        // ordinary id becomes the header (3), and the same id at position 4 becomes a plain row
        // (1).
        return isDividerItem(position) ? 0 : isVoipItem(position) ? 2 : position == 0 ? 3 : (isAppsDividerItem(position)) ? 4 : isBadgeItem(position) ? 6 : isCallTypeItem(position) ? 5 : 1;
    }

    /**
     * Voicemail, messages and call history rows show a count. bindHolder uses the same three ids
     * to decide which counter to read.
     */
    private boolean isBadgeItem(int pos) {
        return (items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_voicemail) ||
                items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_message_id) ||
                items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_call_history_id));
    }

    private boolean isCallTypeItem(int pos) {
        return (items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_call_type_id));
    }

    private boolean isVoipItem(int pos) {
        return (items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_use_voip));
    }

    /**
     * Four separate resource ids all render as the same divider row.
     */
    private boolean isDividerItem(int pos) {
        return (items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_divider_id_1) || items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_divider_id_2) || items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_divider_id_3) || items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_divider_id_4));
    }

    private boolean isAppsDividerItem(int pos) {
        return (items.get(pos).getId() == context.getResources().getInteger(R.integer.menu_divider_apps_id));
    }

    /**
     * Null until the header row has been created.
     */
    public PresenceHeaderHolder getHeaderHolder() {
        return headerHolder;
    }

    @Override
    public BaseMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolderForType(parent, viewType);
    }

    /**
     * Every type maps to a layout. Only type 3 gets its own holder class; all others share
     * MenuItemHolder, which looks up child views by type. An unlisted type returns null.
     */
    public BaseMenuHolder createViewHolderForType(ViewGroup parent, int viewType) {
        View v = null;

        BaseMenuHolder holder = null;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_item, parent, false);
            holder = new MenuItemHolder(v, viewType);
        } else if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_divider, parent, false);
            holder = new MenuItemHolder(v, viewType);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_item_with_switch, parent, false);
            holder = new MenuItemHolder(v, viewType);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sliding_list_header_presence_view, parent, false);
            // The listeners are copied at this point, so setting them on the adapter later does
            // not reach a header that already exists.
            headerHolder = new PresenceHeaderHolder(activityRef.get(), v, clickListener, longClickListener, viewType);
            holder = headerHolder;

        } else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_slider_header, parent, false);
            holder = new MenuItemHolder(v, viewType);
        } else if (viewType == 5) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_item_with_sublabel, parent, false);
            holder = new MenuItemHolder(v, viewType);
        } else if (viewType == 6) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_item_with_indicator, parent, false);
            holder = new MenuItemHolder(v, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a BaseMenuHolder, so the cast holds for its own
        // holders.
        bindHolder((BaseMenuHolder) holder, position);
    }

    public void bindHolder(BaseMenuHolder holder, int position) {

        // The header is rebuilt from live state on each bind: theme colours, presence, room
        // shortcuts, the pull-call shortcut and finally the visibility of the shortcut bar.
        if (holder.viewType == 3) {
            PresenceHeaderHolder viewHolder = (PresenceHeaderHolder) holder;
            AppUtils.tintImage(viewHolder.callRoomIcon, R.color.PrimaryButton);
            viewHolder.divider.setBackgroundColor(Branding.getColor(context, R.color.PrimaryBackground));
            Branding.applyGradient(context, viewHolder.sliderHeader, R.color.SecondaryGradient, R.color.SecondaryBackground, 0.5f, 0.25f);
            // Asks the hosting activity to refresh the header's own content.
            activityRef.get().updateSliderHeader();
            boolean showPresence = AppUtils.isPresenceEnabled();
            if (showPresence) {
                viewHolder.presence.setVisibility(View.VISIBLE);
                viewHolder.presenceIcon.setVisibility(View.VISIBLE);
                PresenceBean userPresence = GoogleApiManager.getInstance().getOwnPresence();
                // With no connection, the stored presence is turned into an offline one before it
                // is shown, so a disconnected device never shows its last online status.
                if (!ConnectivityChecker.getInstance().isConnected(context)) {
                    userPresence = AppUtils.toOfflinePresence(userPresence);
                }
                viewHolder.bindPresence(userPresence);
            } else {
                viewHolder.presence.setVisibility(View.GONE);
                viewHolder.presenceIcon.setVisibility(View.GONE);
                viewHolder.location.setVisibility(View.GONE);
                viewHolder.freeText.setVisibility(View.GONE);
                if (viewHolder.presenceExp != null) {
                    viewHolder.presenceExp.setVisibility(View.GONE);
                }
                if (viewHolder.presenceArrow != null) {
                    viewHolder.presenceArrow.setVisibility(View.GONE);
                }
                if (viewHolder.presenceDivider != null) {
                    viewHolder.presenceDivider.setVisibility(View.GONE);
                }

            }
            // The configuration may be null. In that case it does not hide the pull-call shortcut.
            ConfigDetailsBean configDetailsBean = HttpClientManager.getInstance().getConfigDetails();
            // Default room selection. It is replaced only when platform selection is enabled, the
            // user's vCard exists and its platform selection is not empty.
            String roomSelection = "ucone";
            if (AppUtils.isPlatformSelectionEnabled()) {

                VCardBean vCardBean = ContactManager.getInstance().getVCard(HttpClientManager.getInstance().getUserId());
                if (vCardBean != null) {
                    roomSelection = TextUtils.isEmpty(vCardBean.getPlatformSelection()) ? roomSelection : vCardBean.getPlatformSelection();
                }

            }
            // Compared ignoring case. This platform shows only the join-room shortcut, with a join
            // label and icon, and hides the call-room and more shortcuts.
            if ("webex".equalsIgnoreCase(roomSelection)) {
                viewHolder.callRoomRoot.setVisibility(View.GONE);
                viewHolder.joinRoomRoot.setVisibility(View.VISIBLE);
                viewHolder.moreRoot.setVisibility(View.GONE);
                viewHolder.joinRoomLabel.setText(R.string.join_room);
                viewHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
                AppUtils.tintImage(viewHolder.joinRoomIcon, R.color.PrimaryButton);


            } else {
                // Join-room needs both the feature flag and room access for the current user id.
                // The more shortcut is hidden in both cases.
                if (AppUtils.isJoinRoomEnabled() && AppUtils.isRoomEnabledForUser(HttpClientManager.getInstance().getUserId())) {
                    viewHolder.joinRoomRoot.setVisibility(View.VISIBLE);
                    viewHolder.moreRoot.setVisibility(View.GONE);
                } else {
                    viewHolder.joinRoomRoot.setVisibility(View.GONE);
                    viewHolder.moreRoot.setVisibility(View.GONE);
                }
                UserProfileData userProfileData = SessionManager.getInstance().getUserProfileData();
                if (userProfileData != null) {
                    // The room id is derived from the profile's user id and IMP id. The label and
                    // icon switch to leave while the user is in that room.
                    String roomId = AppUtils.getRoomId(userProfileData.getUserId(), userProfileData.getImpId());
                    if (MucManager.getInstance().isInRoom(roomId)) {
                        viewHolder.joinRoomLabel.setText(R.string.menu_leave_room);
                        viewHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_leave_my_room);
                    } else {
                        viewHolder.joinRoomLabel.setText(R.string.join_room);
                        viewHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
                    }
                    AppUtils.tintImage(viewHolder.joinRoomIcon, R.color.PrimaryButton);
                }
                // Call-room uses the same per-user room check as join-room, but its own feature
                // flag.
                if (AppUtils.isCallRoomEnabled() && AppUtils.isRoomEnabledForUser(HttpClientManager.getInstance().getUserId())) {
                    viewHolder.callRoomRoot.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.callRoomRoot.setVisibility(View.GONE);
                }
            }
            // The shortcut is hidden if the resource flag in the holder, the adapter flag or the
            // configuration disables it. Example: with both flags false and a null configuration,
            // it stays visible.
            if (viewHolder.pullDisabled || callPullDisabled || (configDetailsBean != null && !configDetailsBean.isCallPullEnabled())) {
                viewHolder.pullCallRoot.setVisibility(View.GONE);
            } else {
                viewHolder.pullCallRoot.setVisibility(View.VISIBLE);
            }

            // Must run after every shortcut root has been set above, because it reads their
            // current visibility to decide whether to show the whole bar.
            viewHolder.updateShortcutsVisibility();
        } else if (holder.viewType == 1) {
            MenuItemHolder viewHolder = (MenuItemHolder) holder;
            // The title comes from the resource id when that is non-zero, otherwise from the
            // attached menu item's title. If there is neither, the text is left as it was.
            if (items.get(position).getTitleResId() == 0 && items.get(position).getMenuItem() != null) {
                viewHolder.title.setText(items.get(position).getMenuItem().getTitle());
            } else if (items.get(position).getTitleResId() != 0) {
                viewHolder.title.setText(items.get(position).getTitleResId());
            }
            AppUtils.setTintedImage(viewHolder.menuImage, items.get(position).getIconResId(), R.color.PrimaryButton);
        } else if (holder.viewType == 2) {
            MenuItemHolder viewHolder = (MenuItemHolder) holder;
            viewHolder.title.setText(items.get(position).getTitleResId());
            if (items.get(position).getHintResId() != 0) {
                viewHolder.hint.setText(items.get(position).getHintResId());
            } else {
                viewHolder.hint.setVisibility(View.GONE);
            }
            AppUtils.setTintedImage(viewHolder.menuImage, items.get(position).getIconResId(), R.color.PrimaryButton);

            // The position is stored under a resource key so the shared checked listener can tell
            // which item was toggled.
            viewHolder.slideSwitch.setTag(R.id.preference_slideswitch, position);
            // The listener is removed before setChecked. Otherwise, restoring the item's state on
            // a reused view would fire the listener as if the user had flipped the switch.
            viewHolder.slideSwitch.setOnCheckedChangeListener(null);
            viewHolder.slideSwitch.setChecked(items.get(position).isChecked());
            viewHolder.slideSwitch.setOnCheckedChangeListener(checkedListener);
        } else if (holder.viewType == 4) {
            MenuItemHolder viewHolder = (MenuItemHolder) holder;
            // Section labels take the primary button colour instead of an icon.
            viewHolder.label.setTextColor(Branding.getColor(context, R.color.PrimaryButton));
            viewHolder.label.setText(items.get(position).getTitleResId());

        } else if (holder.viewType == 5) {
            MenuItemHolder viewHolder = (MenuItemHolder) holder;
            viewHolder.label.setText(items.get(position).getTitleResId());
            // A zero sub title id hides the sub label. A reused view must be set visible again
            // when a later item has a sub title.
            int subTitleId = items.get(position).getSubTitleResId();
            if (subTitleId != 0) {
                viewHolder.subLabel.setText(subTitleId);
                viewHolder.subLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subLabel.setVisibility(View.GONE);
            }
            AppUtils.setTintedImage(viewHolder.menuImage, items.get(position).getIconResId(), R.color.PrimaryButton);
        } else if (holder.viewType == 6) {
            MenuItemHolder viewHolder = (MenuItemHolder) holder;
            viewHolder.label.setText(items.get(position).getTitleResId());
            // Each badge row reads its own counter. An id that matches none of the three leaves
            // the count at 0, which hides the badge.
            int count = 0;

            if (items.get(position).getId() == context.getResources().getInteger(R.integer.menu_voicemail)) {
                count = AppConfig.getInstance().getVoicemailCount();
            } else if (items.get(position).getId() == context.getResources().getInteger(R.integer.menu_message_id)) {
                count = MessageStore.getInstance().getUnreadCount();
            } else if (items.get(position).getId() == context.getResources().getInteger(R.integer.menu_call_history_id)) {
                count = AppConfig.getInstance().getCallHistoryCount();
            }
            if (count > 0) {
                // Example: an unread count of 3 shows "3". A count of 0 or less hides the
                // indicator.
                viewHolder.countIndicator.setText("" + count);
                viewHolder.countIndicator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countIndicator.setVisibility(View.GONE);
            }
            AppUtils.setTintedImage(viewHolder.menuImage, items.get(position).getIconResId(), R.color.PrimaryButton);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pos) {
        // The id is simply the position, so it changes whenever items move in the list.
        return pos;
    }

    /**
     * Set a click listener
     *
     * @param clickListener a click listener
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Set a long click listener
     *
     * @param longClickListener a long click listener
     */
    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Returns the index of the first item with the given id. With a null list or no match the
     * result is -1.
     */
    public int findPositionById(int id) {
        int counter = 0;
        if (items != null) {
            for (SliderListItem sliderListItem : items) {
                if (sliderListItem.getId() == id) {
                    return counter;
                }
                counter++;
            }
        }
        return -1;
    }

    /**
     * Same search as findPositionById, but returns the item itself, or null.
     */
    public SliderListItem findItemById(int id) {
        if (items != null) {
            for (SliderListItem sliderListItem : items) {
                if (sliderListItem.getId() == id) {
                    return sliderListItem;
                }
            }
        }
        return null;
    }

    /**
     * A ViewHolder type class which holds the child Views of each List Item.
     */
    public static class MenuItemHolder extends BaseMenuHolder {
        TextView title;
        ImageView menuImage;
        TextView hint;
        /**
         * Used instead of title by types 4, 5 and 6. bindHolder writes to label for those types.
         */
        TextView label;
        TextView subLabel;
        TextView countIndicator;
        SwitchCompat slideSwitch;

        /**
         * Only the views for the given type are looked up; the rest stay null. Type 0 looks up
         * nothing, so bindHolder has no branch for dividers.
         */
        public MenuItemHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                title = (TextView) itemView.findViewById(R.id.title);
                menuImage = (ImageView) itemView.findViewById(R.id.menu_image);

            } else if (viewType == 2) {
                title = (TextView) itemView.findViewById(R.id.title);
                hint = (TextView) itemView.findViewById(R.id.hint);
                menuImage = (ImageView) itemView.findViewById(R.id.menu_image);
                slideSwitch = (SwitchCompat) itemView.findViewById(R.id.slideswitch);
                // Switch tinting is applied once here, not on every bind.
                Branding.tintSwitch(slideSwitch, Branding.getColor(itemView.getContext(), R.color.PrimaryButton));
            } else if (viewType == 4) {
                label = (TextView) itemView.findViewById(R.id.label);
            } else if (viewType == 5) {
                // Types 5 and 6 store their R.id.title view in label, which is why their bind
                // branches call label and not title.
                label = (TextView) itemView.findViewById(R.id.title);
                menuImage = (ImageView) itemView.findViewById(R.id.menu_image);
                subLabel = (TextView) itemView.findViewById(R.id.subLabel);
            } else if (viewType == 6) {
                label = (TextView) itemView.findViewById(R.id.title);
                menuImage = (ImageView) itemView.findViewById(R.id.menu_image);
                countIndicator = (TextView) itemView.findViewById(R.id.countIndicator);
            }
            // Must run so that bindHolder's dispatch on viewType picks this holder's branch.
            setViewType(viewType);
        }
    }

    /**
     * A ViewHolder type class which holds the child Views of the presence header.
     */
    public static class PresenceHeaderHolder extends BaseMenuHolder {

        TextView userName;
        TextView location;
        TextView freeText;
        TextView presence, presenceExp;
        View presenceIcon, presenceDivider, presenceArrow;
        View presenceContainer;
        ImageView userPhoto;
        View sliderHeader;
        View divider;
        TextView notification;
        TextView notificationCount;
        View notificationPanel;
        View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;
        RelativeLayout callShortcuts;
        View callRoomShortcut, joinRoomShortcut, pullCallShortcut, moreShortcut;
        ImageView callRoomIcon, joinRoomIcon;
        TextView callRoomLabel, joinRoomLabel;
        View callRoomRoot, joinRoomRoot, pullCallRoot, moreRoot;
        /**
         * Read from a boolean resource in the constructor, and checked again on every header bind.
         */
        boolean pullDisabled = false;

        /**
         * The click listener is wired to the presence area, the shortcuts, the notification panel
         * and the whole row. Only the call-room shortcut also gets the long-click listener.
         */
        public PresenceHeaderHolder(HomeScreenActivity activity, View itemView, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, int viewType) {
            super(itemView);
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            userName = (TextView) itemView.findViewById(R.id.userName);
            location = (TextView) itemView.findViewById(R.id.location);
            freeText = (TextView) itemView.findViewById(R.id.freetext);
            userPhoto = (ImageView) itemView.findViewById(R.id.userPhoto);
            presence = (TextView) itemView.findViewById(R.id.presence);
            presenceExp = (TextView) itemView.findViewById(R.id.presence_exp);
            presenceIcon = (itemView.findViewById(R.id.slide_presence_icon));
            presenceDivider = (itemView.findViewById(R.id.presence_divider));
            presenceArrow = (itemView.findViewById(R.id.presence_arrow));
            presenceContainer = (itemView.findViewById(R.id.presence_container));
            if (presenceContainer != null) {
                presenceContainer.setOnClickListener(clickListener);
            }
            callShortcuts = (RelativeLayout) itemView.findViewById(R.id.call_shortcuts);
            callRoomShortcut = itemView.findViewById(R.id.shortcut_call_room_layout);
            callRoomIcon = (ImageView) itemView.findViewById(R.id.callRoom);
            callRoomLabel = (TextView) itemView.findViewById(R.id.callRoomLabel);
            // The call-room label reads either join or call, depending on an app setting.
            callRoomLabel.setText(AppUtils.useJoinRoomLabel() ? R.string.join_room : R.string.call_room);
            AppUtils.tintImage(callRoomIcon, R.color.PrimaryButton);
            callRoomShortcut.setOnClickListener(clickListener);
            callRoomShortcut.setOnLongClickListener(longClickListener);
            joinRoomShortcut = itemView.findViewById(R.id.shortcut_join_room_layout);
            AppUtils.tintImage(((ImageView) itemView.findViewById(R.id.joinRoom)), R.color.PrimaryButton);
            joinRoomShortcut.setOnClickListener(clickListener);
            joinRoomLabel = (TextView) itemView.findViewById(R.id.joinRoomLabel);
            joinRoomIcon = (ImageView) itemView.findViewById(R.id.joinRoom);
            // When this resource flag is set, the pull-call root is hidden right away, and the
            // header bind keeps it hidden.
            pullDisabled = itemView.getContext().getResources().getBoolean(R.bool.callpulldisabled);
            pullCallShortcut = itemView.findViewById(R.id.shortcut_pull_call_layout);
            AppUtils.tintImage(((ImageView) itemView.findViewById(R.id.pullCall)), R.color.PrimaryButton);
            pullCallShortcut.setOnClickListener(clickListener);
            moreShortcut = itemView.findViewById(R.id.shortcut_more_layout);
            AppUtils.tintImage(((ImageView) itemView.findViewById(R.id.more_icon)), R.color.PrimaryButton);
            moreShortcut.setOnClickListener(clickListener);
            callRoomRoot = itemView.findViewById(R.id.shortcut_call_room_root_layout);
            joinRoomRoot = itemView.findViewById(R.id.shortcut_join_room_root_layout);
            pullCallRoot = itemView.findViewById(R.id.shortcut_pull_call_root_layout);
            if (pullDisabled) {
                pullCallRoot.setVisibility(View.GONE);
            }
            // Setting a null listener still makes a view clickable on Android. Taps on these
            // containers and the divider are therefore consumed there and do not reach the row's
            // own click listener.
            pullCallRoot.setOnClickListener(null);
            callRoomRoot.setOnClickListener(null);
            moreRoot = itemView.findViewById(R.id.shortcut_more_root_layout);
            moreRoot.setOnClickListener(null);
            notification = (TextView) itemView.findViewById(R.id.sliderNotification);
            notificationCount = (TextView) itemView.findViewById(R.id.sliderNotificationCount);
            notificationPanel = itemView.findViewById(R.id.sliderNotificationPanel);
            notificationPanel.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
            sliderHeader = itemView.findViewById(R.id.slider_header);
            divider = itemView.findViewById(R.id.divider);
            divider.setOnClickListener(null);
            setViewType(viewType);
        }

        /**
         * Loads the current user's avatar into userPhoto. The two drawables are the frames for the
         * with-photo and no-photo cases.
         */
        public void loadAvatar(Context context, AvatarDrawable avatarDrawable) {
            AvatarLoader.getInstance(context).loadAvatar(HttpClientManager.getInstance().getUserId(), avatarDrawable, userPhoto, R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
        }

        public void setNotificationVisibility(int visibility) {
            notificationPanel.setVisibility(visibility);
        }

        /**
         * Fills location, status text and presence from the bean. A null bean, or one with no show
         * value, is shown as offline.
         */
        public void bindPresence(PresenceBean presenceBean) {
            String locationTxt = null;
            String statusMsg = null;
            String showPresence = null;
            if (presenceBean != null) {
                locationTxt = GoogleApiManager.getInstance().getLocationText(presenceBean);
                statusMsg = presenceBean.getStatus();
                showPresence = presenceBean.getShow();
            }
            // Location and status each hide, and lose their drawables, when their text is empty. A
            // reused header therefore never keeps an old value.
            location.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(locationTxt)) {
                location.setVisibility(View.VISIBLE);
                location.setText(locationTxt);
                // The location icon is tinted with the content background colour and placed at the
                // start of the text.
                Drawable locationIcon = AppUtils.getTintedDrawable(R.drawable.location_icon, R.color.ContentBackground);
                location.setCompoundDrawablesWithIntrinsicBounds(locationIcon, null, null, null);
            } else {
                location.setVisibility(View.GONE);
                location.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (!TextUtils.isEmpty(statusMsg)) {
                // The status message is passed through StatusTextFormatter before it is displayed.
                freeText.setText(StatusTextFormatter.format(statusMsg));
                freeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                freeText.setVisibility(View.VISIBLE);
            } else {
                freeText.setVisibility(View.GONE);
                freeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (!TextUtils.isEmpty(showPresence)) {

                GoogleApiManager.getInstance().setPresenceIcon(presenceIcon, presenceBean, 2);
                GoogleApiManager.getInstance().setPresenceText(presence, presenceBean, false);
                if (presenceContainer != null) {
                    if (presenceArrow != null) {
                        presenceArrow.setVisibility(View.VISIBLE);
                    }
                    if (presenceExp != null) {
                        presenceExp.setVisibility(View.GONE);
                        // The expiry line appears only when the layout has the presence container
                        // and the expiry view, and the bean carries a non-empty expiry time.
                        if (!TextUtils.isEmpty(presenceBean.getExpTime())) {
                            presenceExp.setVisibility(View.VISIBLE);
                            presenceExp.setText(DateFormatUtils.formatExpiryTime(AppUtils.getAppContext(), presenceBean.getExpTime()));
                        }
                    }
                }
            } else {
                // No presence shown: display the offline state
                String presenceOfflineLabel = GoogleApiManager.getInstance().getPresenceLabel(PresenceBean.PresenceType.PRESENCE_OFFLINE);
                // A new bean built from the offline label replaces the missing or empty presence,
                // so the same text and icon setters render the offline state.
                presenceBean = new PresenceBean(presenceOfflineLabel);
                GoogleApiManager.getInstance().setPresenceText(presence, presenceBean, false);
                GoogleApiManager.getInstance().setPresenceIcon(presenceIcon, presenceBean, 2);
                if (presenceArrow != null) {
                    presenceArrow.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setUserName(String name) {
            userName.setText(name);
        }

        /**
         * Shows the count formatted with the notification_count string when it is above zero, and
         * hides it otherwise.
         */
        public void updateNotificationCount(Context context) {
            if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
                notificationCount.setVisibility(View.VISIBLE);
                notificationCount.setText(String.format(context.getString(R.string.notification_count), SystemNotificationManager.getInstance().getNotificationCount()));
            } else {
                notificationCount.setVisibility(View.GONE);
            }
        }

        /**
         * Always shows the panel and the given message. The count follows the same rule as
         * updateNotificationCount.
         */
        public void showSystemNotification(Context context, SystemNotificationBean systemNotificationBean) {
            notificationPanel.setVisibility(View.VISIBLE);
            notification.setText(systemNotificationBean.getMessage());
            if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
                notificationCount.setVisibility(View.VISIBLE);
                notificationCount.setText(String.format(context.getString(R.string.notification_count), SystemNotificationManager.getInstance().getNotificationCount()));
            } else {
                notificationCount.setVisibility(View.GONE);
            }
        }

        /**
         * The bar is shown if any one of the four shortcut roots is visible, and hidden when all
         * four are gone or invisible.
         */
        public void updateShortcutsVisibility() {
            if (pullCallRoot.getVisibility() == View.VISIBLE ||
                    callRoomRoot.getVisibility() == View.VISIBLE ||
                    joinRoomRoot.getVisibility() == View.VISIBLE ||
                    moreRoot.getVisibility() == View.VISIBLE) {
                callShortcuts.setVisibility(View.VISIBLE);
            } else {
                callShortcuts.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Common base that carries the row type. bindHolder dispatches on this field, not on
     * getItemViewType.
     */
    public static class BaseMenuHolder extends RecyclerView.ViewHolder {
        /**
         * Defaults to 0, the divider type, until setViewType is called.
         */
        int viewType;

        public BaseMenuHolder(View itemView) {
            super(itemView);
        }

        public void setViewType(int holderId) {
            viewType = holderId;
        }


    }

    @Override
    public boolean isLongPressAllowed(View view, int position) {
        if (position > -1 && position < items.size()) {
            SliderListItem sliderListItem = items.get(position);
            if (sliderListItem != null && sliderListItem.getId() == context.getResources().getInteger(R.integer.menu_signout_id)) {
                return false;
            }
        }
        return true;
    }
}
