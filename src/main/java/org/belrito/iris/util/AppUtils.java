/*
 * Collects static helpers that the rest of the app calls directly. Resource and service lookups go
 * through getAppContext, the IrisApp instance, so most helpers need no caller context; only
 * dialogs, menus and toasts take an Activity or Fragment. The only shared mutable state is the one
 * tracked progress dialog and the pendingMessageSound flag. Feature switches are read from bool
 * resources on every call, colours go through Branding.getColor, room ids are "room-" plus a JID,
 * and the HTTP helper adds the session header when each request is sent.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.UCETB.Android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpClientConfig;
import org.belrito.iris.http.HttpClientManager;
import org.belrito.iris.manager.SessionManager;

/** Static helpers shared across the app: context, feature switches, names, rooms, dialogs, media and HTTP. */
public final class AppUtils {

	private static final String TAG = "AppUtils";

	/** Set when new messages arrived; the open conversation plays the receive sound once and clears it. */
	public static boolean pendingMessageSound;

	/**
	 * The one progress dialog this class tracks: showProgressDialog replaces it and
	 * dismissProgressDialog clears it, so two screens never each hold one.
	 */
	private static ProgressDialog progressDialog;

	private AppUtils() {
	}

	public static Context getAppContext() {
		return IrisApp.getInstance();
	}

	/**
	 * Reads the bool resource on each call, so the value follows the current resource
	 * configuration and nothing is cached.
	 */
	private static boolean flag(int boolRes) {
		return getAppContext().getResources().getBoolean(boolRes);
	}

	// Feature switches: bool resources in media_values.xml.
	public static boolean isPresenceEnabled() { return flag(R.bool.utils_presence_enabled); }
	public static boolean isPlatformSelectionEnabled() { return flag(R.bool.utils_platform_selection_enabled); }
	public static boolean isJoinRoomEnabled() { return flag(R.bool.utils_join_room_enabled); }
	public static boolean isCallRoomEnabled() { return flag(R.bool.utils_call_room_enabled); }
	public static boolean useJoinRoomLabel() { return flag(R.bool.utils_use_join_room_label); }
	public static boolean isJoinRoomMode() { return flag(R.bool.utils_join_room_mode); }
	public static boolean isRoomDialingRestricted() { return flag(R.bool.utils_room_dialing_restricted); }
	public static boolean isSharedContentSupported() { return flag(R.bool.utils_shared_content_supported); }
	public static boolean isMyRoomEnabled() { return flag(R.bool.utils_my_room_enabled); }
	public static boolean isEnterToSendEnabled() { return flag(R.bool.utils_enter_to_send_enabled); }
	public static boolean isSelfVCardEnabled() { return flag(R.bool.utils_self_vcard_enabled); }
	public static boolean isNavigationArrowHidden() { return flag(R.bool.utils_navigation_arrow_hidden); }
	public static boolean isLocalConfigEnabled() { return flag(R.bool.utils_local_config_enabled); }

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** All bytes of the stream (the caller closes it); what was read before an I/O error is returned. */
	public static byte[] readStream(InputStream in) {
		// Reads in 8 KiB chunks until read returns -1; an empty stream yields a zero-length array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			Logger.error(TAG, "readStream failed", e);
		}
		return out.toByteArray();
	}

	public static void createDirectory(String parent, String child) {
		File dir = new File(parent, child);
		// An existing directory is left alone. When mkdirs fails, for example because a plain file
		// already has that name, only a warning is logged and the caller gets no error.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Logger.warn(TAG, "Cannot create " + dir);
		}
	}

	// Tinting: tintDrawable takes a colour value, the others a colour resource (branded through Branding.getColor).
	public static void tintDrawable(Drawable d, int colorValue) {
		if (d != null) {
			// mutate gives the drawable its own state, so the colour filter does not spread to
			// other drawables loaded from the same resource. SRC_IN keeps the shape and replaces
			// its colours.
			d.mutate().setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintImage(ImageView view, int colorRes) {
		if (view != null) {
			view.setColorFilter(Branding.getColor(view.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
		}
	}

	public static void setTintedImage(ImageView view, int drawableRes, int colorRes) {
		// A drawable id of 0 clears the image instead of loading a resource; the view itself must
		// not be null.
		view.setImageDrawable(drawableRes == 0 ? null : getTintedDrawable(drawableRes, colorRes));
	}

	public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
		Context c = getAppContext();
		// Loaded and branded with the application context, not the view's context.
		Drawable d = ContextCompat.getDrawable(c, drawableRes);
		tintDrawable(d, Branding.getColor(c, colorRes));
		return d;
	}

	/** A copy of the presence that shows offline (an offline bean for null); the expiry no longer applies. */
	public static PresenceBean toOfflinePresence(PresenceBean p) {
		// Only the JID, status text and location are carried over; every other field keeps the
		// defaults of the new offline bean.
		PresenceBean offline = new PresenceBean(PresenceBean.PresenceType.PRESENCE_OFFLINE.getValue());
		if (p != null) {
			offline.setJid(p.getJid());
			offline.setStatus(p.getStatus());
			offline.setLocation(p.getLocation());
		}
		return offline;
	}

	// Rooms: a user's room id is "room-" + IM JID.
	public static boolean isRoomEnabledForUser(String userId) {
		// Needs a non-empty user id and a user profile already loaded in the session.
		return !TextUtils.isEmpty(userId) && SessionManager.getInstance().getUserProfileData() != null;
	}

	public static String getRoomId(String userId, String impId) {
		return "room-" + impId;
	}

	/** A room id is returned unchanged; a user JID (completed with the domain when it has none) maps to that user's room. */
	public static String extractRoomId(String domain, String jid) {
		if (jid == null || jid.startsWith("room-")) {
			return jid;
		}
		return "room-" + (jid.contains("@") || TextUtils.isEmpty(domain) ? jid : jid + "@" + domain);
	}

	// Messages and contacts.
	public static boolean isSentByMe(MessageBean m) {
		return m != null && m.isSender();
	}

	public static ConfigDetailsBean getConfigDetails() {
		return HttpClientManager.getInstance().getConfigDetails();
	}

	/** Send action or Enter in the box clicks the enabled send button (R.id.sendMessage) of the same screen. */
	public static TextView.OnEditorActionListener createEditorActionListener(final EditText input) {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hardware Enter arrives as a key event, while an IME send action comes with a
				// null event.
				boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				// Returning false for any other action leaves that action to the default handling.
				if (actionId != EditorInfo.IME_ACTION_SEND && !enter) {
					return false;
				}
				View send = input.getRootView().findViewById(R.id.sendMessage);
				// A hardware key delivers both a down and an up event. Clicking only on down, or
				// on the null-event IME action, sends once per press.
				if (send != null && send.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
					send.performClick();
				}
				// Returns true even when the button is missing or disabled, so the event is always
				// consumed and the default handling does not run.
				return true;
			}
		};
	}

	/** Addresses of the company-wide broadcast start with the configured prefix. */
	public static boolean isCompanyAddress(String address) {
		String prefix = getAppContext().getString(R.string.utils_company_address_prefix);
		// The comparison ignores case, and regionMatches returns false when the address is shorter
		// than the prefix.
		return address != null && address.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * The number to dial: the address, and for type 2 also the secondary id. With digitsOnly the
	 * separators are removed and a candidate counts only if what is left is dialable.
	 */
	public static String getDialableAddress(Contact c, int type, boolean digitsOnly) {
		if (c == null) {
			return null;
		}
		// Type 2 tries the address first and then the secondary id; every other type tries only
		// the address.
		String[] candidates = type == 2 ? new String[] { c.getAddress(), c.getSecondaryId() } : new String[] { c.getAddress() };
		for (String a : candidates) {
			if (TextUtils.isEmpty(a)) {
				continue;
			}
			// Example: "(12) 34-56" becomes "123456" and is accepted. "ext. 12" becomes "ext12",
			// fails the check, and the next candidate is tried.
			String cleaned = digitsOnly ? a.replaceAll("[\\s()./-]", "") : a;
			// A plus is allowed only in front, and star and hash count as dialable. Without
			// digitsOnly the first non-empty candidate is returned unchanged.
			if (!digitsOnly || cleaned.matches("\\+?[0-9*#]+")) {
				return cleaned;
			}
		}
		return null;
	}

	public static String getFallbackAddress(Contact c) {
		if (c == null) {
			return null;
		}
		// The IM id wins over the address when both are set.
		return !TextUtils.isEmpty(c.getImpId()) ? c.getImpId() : c.getAddress();
	}

	public static String getDisplayName(Contact c) {
		if (c == null) {
			return null;
		}
		String name = formatName(null, c.getFirstName(), c.getLastName(), null, true);
		// When both names are empty this falls back to the IM id or the address, and it can still
		// be null.
		return !TextUtils.isEmpty(name) ? name : getFallbackAddress(c);
	}

	/** "First Last" (or "Last, First" when firstLast is false); else the nickname, else the JID. */
	public static String formatName(String jid, String first, String last, String nick, boolean firstLast) {
		boolean f = !TextUtils.isEmpty(first), l = !TextUtils.isEmpty(last);
		if (f && l) {
			// Each part is trimmed, so "Ann " and "Lee" give "Ann Lee", or "Lee, Ann" when
			// firstLast is false.
			return firstLast ? first.trim() + " " + last.trim() : last.trim() + ", " + first.trim();
		}
		if (f || l) {
			// With only one name known, that name alone is returned, whatever firstLast says.
			return (f ? first : last).trim();
		}
		// Returns null when no name, nickname or JID is given.
		return !TextUtils.isEmpty(nick) ? nick : jid;
	}

	/** The first name when firstNameOnly and known, else the display name. */
	public static String getShortName(Contact c, boolean firstNameOnly) {
		if (c != null && firstNameOnly && !TextUtils.isEmpty(c.getFirstName())) {
			return c.getFirstName().trim();
		}
		return getDisplayName(c);
	}

	public static String formatGuestName(String first, String last) {
		String name = formatName(null, first, last, null, true);
		// The combined name is inserted into utils_guest_name. With no names at all the result is
		// null rather than an empty guest label.
		return TextUtils.isEmpty(name) ? null : getAppContext().getString(R.string.utils_guest_name, name);
	}

	// Attachments and media.
	public static String decodeUrl(String url) {
		try {
			// URLDecoder performs form decoding, so a plus also becomes a space.
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// Malformed percent sequences throw IllegalArgumentException; the input is then
			// returned undecoded.
			return url;
		}
	}

	/**
	 * Asks for a runtime permission when the attachment needs one and returns true only then.
	 * Downloads are written to app storage (AttachmentUploader), which needs none, so nothing is asked.
	 */
	public static boolean requestPermissionIfNeeded(Fragment fragment, View view, AttachmentBean attachment) {
		return false;
	}

	/** Opens the send-media context menu (camera / gallery) of the fragment on the sendMedia view. */
	public static void openMediaPicker(Fragment fragment, View sendMediaView) {
		if (sendMediaView != null) {
			// Registering makes the fragment the view's context-menu creator, so the fragment's
			// menu callbacks build and handle the items. A null view shows nothing.
			fragment.registerForContextMenu(sendMediaView);
			sendMediaView.showContextMenu();
		}
	}

	/** Opens the voice / video context menu on the view; the fragment reads the bundle from tag R.id.data. */
	public static void showDialingMenu(Fragment fragment, View view, Bundle data) {
		// The tag is set before the menu opens, so the fragment's menu callbacks can read the
		// bundle from the view.
		view.setTag(R.id.data, data);
		fragment.registerForContextMenu(view);
		view.showContextMenu();
	}

	/** True (with a toast) when the file cannot be read or is larger than the attachment limit. */
	public static boolean isAttachmentRejected(Activity activity, Uri uri) {
		try {
			if (uri == null) {
				throw new IOException("no uri");
			}
			// A uri with no scheme or with file: is checked on the file system; any other scheme
			// is opened through the content resolver.
			if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
				File f = new File(uri.getPath());
				if (!f.isFile() || !f.canRead()) {
					throw new IOException("unreadable " + f);
				}
			} else {
				InputStream in = activity.getContentResolver().openInputStream(uri);
				if (in == null) {
					throw new IOException("unreadable " + uri);
				}
				// The stream is opened only to prove the content can be read, and is closed at
				// once.
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including a null uri, a missing file or a refused permission, rejects
			// the attachment and shows the unreadable toast.
			Logger.error(TAG, "Attachment rejected: " + uri, e);
			Toast.makeText(activity, R.string.utils_attachment_unreadable, Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	public static void playSound(int rawRes) {
		try {
			// MediaPlayer.create returns null when the resource cannot be prepared. Each call gets
			// its own player, so sounds may overlap.
			MediaPlayer player = MediaPlayer.create(getAppContext(), rawRes);
			if (player != null) {
				// Releasing on completion frees the player without the caller keeping a reference.
				player.setOnCompletionListener(MediaPlayer::release);
				player.start();
			}
		} catch (RuntimeException e) {
			Logger.error(TAG, "playSound failed", e);
		}
	}

	// UI helpers.
	public static void showProgressDialog(Activity activity, String message) {
		// Any dialog still shown is closed first, so at most one is tracked.
		dismissProgressDialog();
		if (activity != null && !activity.isFinishing()) {
			// The dialog is indeterminate and not cancelable, so the user cannot dismiss it; each
			// show needs a matching dismissProgressDialog.
			progressDialog = ProgressDialog.show(activity, null, message, true, false);
		}
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Dismissing after the owning activity's window is gone throws
				// IllegalArgumentException. The reference is dropped in either case.
				Logger.warn(TAG, "Progress dialog already detached");
			}
			progressDialog = null;
		}
	}

	public static void showConfirmDialog(Activity activity, String title, String message, String positive, String negative,
			DialogInterface.OnClickListener positiveListener) {
		// Skipped for a null or finishing activity, whose window can no longer host a dialog.
		if (activity != null && !activity.isFinishing()) {
			// The negative button has no listener and only closes the dialog.
			new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
					.setPositiveButton(positive, positiveListener).setNegativeButton(negative, null).show();
		}
	}

	public static void openUrl(String url) {
		// Started from the application context, so startFromApp adds FLAG_ACTIVITY_NEW_TASK.
		startFromApp(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getAppContext());
	}

	private static void startFromApp(Intent intent, Context context) {
		// Starting an activity from a context that is not an Activity requires a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the intent, the failure is only logged and the caller is not
			// told.
			Logger.error(TAG, "No app for " + intent, e);
		}
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			// The clip has no label, and a missing clipboard service is ignored.
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}

	/** Mail chooser: a mailto: compose without a MIME type, else ACTION_SEND of that type. */
	public static void sendEmail(Context context, String subject, String body, String[] to, String type) {
		Intent intent;
		if (TextUtils.isEmpty(type)) {
			// SENDTO with a mailto: uri limits the choice to mail apps. With a type, any app that
			// accepts ACTION_SEND of that type is offered.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		} else {
			intent = new Intent(Intent.ACTION_SEND).setType(type);
		}
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
		// The subject also serves as the chooser title.
		startFromApp(Intent.createChooser(intent, subject), context);
	}

	// Web call settings.
	/** OkHttp builder with the config's timeouts and the X-Session header of the current session. */
	public static OkHttpClient.Builder newHttpClientBuilder(final HttpClientConfig config) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		if (config != null) {
			// Timeouts come from the config in milliseconds. Without a config the builder keeps
			// OkHttp's defaults and adds no header.
			builder.connectTimeout(config.getConnectTimeoutMs(), TimeUnit.MILLISECONDS)
					.readTimeout(config.getReadTimeoutMs(), TimeUnit.MILLISECONDS)
					.addInterceptor(chain -> {
						Request request = chain.request();
						// The session is read when each request is sent, so a client built before
						// sign-in uses the later session. An empty session sends no header, and
						// header replaces any X-Session already on the request.
						String session = config.getSession();
						if (!TextUtils.isEmpty(session)) {
							request = request.newBuilder().header("X-Session", session).build();
						}
						return chain.proceed(request);
					});
		}
		return builder;
	}

	public static String getUserAgent() {
		Context c = getAppContext();
		// Format: app name/app version (Android release; device model).
		return c.getString(R.string.internal_app_name) + "/" + c.getString(R.string.internal_app_version)
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The branded colour as "#RRGGBB". */
	public static String getColorValue(int colorRes) {
		// Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC gives "#3366CC".
		return String.format(Locale.US, "#%06X", 0xFFFFFF & Branding.getColor(getAppContext(), colorRes));
	}
}
