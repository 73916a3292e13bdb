/*
 * Resolves an attachment uri's MIME type, from the content resolver for content: uris and from the
 * file extension otherwise; null means unknown.
 */
package org.belrito.iris.attachments;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.belrito.iris.util.AppUtils;

/** MIME type of an attachment uri. */
public final class MimeHelper {

	private MimeHelper() {
	}

	/** The content resolver's type for content: uris, else the type of the file extension; null if unknown. */
	public static String getMimeType(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("content".equals(uri.getScheme())) {
			return AppUtils.getAppContext().getContentResolver().getType(uri);
		}
		String name = uri.getLastPathSegment();
		// A name without a dot yields null. "photo.JPG" is looked up as "jpg".
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}
}
