/*
 * Lazy singleton that puts an initials avatar into an ImageView. When the caller passes no
 * drawable, it resolves a display name from the session profile or the contact list. Nothing is
 * cached, so every such call builds a new drawable on the calling thread.
 */
package org.belrito.iris.image;

import android.content.Context;
import android.widget.ImageView;

import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.manager.ContactManager;
import org.belrito.iris.manager.SessionManager;
import org.belrito.iris.util.AppUtils;

/** Shows user avatars. There is no photo service, so every avatar is the initials drawable on the non-photo frame. */
public final class AvatarLoader {

	private static AvatarLoader instance;
	private final Context context;

	private AvatarLoader(Context context) {
		// Keeps only the application context, so the singleton never holds on to an Activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * The first caller's context is the one kept; later arguments are ignored.
	 */
	public static synchronized AvatarLoader getInstance(Context context) {
		if (instance == null) {
			instance = new AvatarLoader(context);
		}
		return instance;
	}

	/**
	 * Puts the avatar (built from the user's name when none is given) into the view on the
	 * non-avatar frame; avatarFrameRes would frame a photo.
	 */
	public void loadAvatar(String userId, AvatarDrawable avatar, ImageView view, int avatarFrameRes, int nonAvatarFrameRes) {
		if (view == null) {
			return;
		}
		if (avatar == null) {
			avatar = new AvatarDrawable(context, nameOf(userId));
		}
		// The frame is set as the background and the initials are drawn on top of it.
		view.setBackgroundResource(nonAvatarFrameRes);
		view.setImageDrawable(avatar);
	}

	/** The signed-in user's name, a contact's display name, or the id itself. */
	private static String nameOf(String userId) {
		UserProfileData me = SessionManager.getInstance().getUserProfileData();
		// Matches the signed-in user by account id or JID, ignoring case, so "ALICE" matches
		// "alice".
		if (me != null && userId != null && (userId.equalsIgnoreCase(me.getUserId()) || userId.equalsIgnoreCase(me.getImpId()))) {
			return AppUtils.formatName(userId, me.getFirstName(), me.getLastName(), null, true);
		}
		Contact c = userId == null ? null : ContactManager.getInstance().getContact(userId);
		// Falls back to the raw id, which AvatarDrawable cuts at '@'; a null id gives a circle
		// with no initials.
		return c != null ? AppUtils.getDisplayName(c) : userId;
	}
}
